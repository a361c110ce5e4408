import java.io.InputStream;
import javax.microedition.media.Player;

public final class CityLogic {
    public static boolean quietMode;
    public static boolean enabled = true;
    public static Screen screen;
    public static simcitysocieties midlet;
    public static boolean offline;
    public static int[] values;
    // Open lock count per thread: slot 1 for the game thread, slot 0 for any other.
    public static int[] lockCounts;
    public static boolean ready;
    public static Node rootNode;
    public static boolean started;
    public static Node activeNode;
    public static boolean dirty;
    public static boolean hidden;
    public static boolean busy;
    public static boolean frozen;
    public static boolean simpleMode;
    public static boolean soundOn;
    public static boolean locked;
    public static boolean paused;
    // Parent links; -1 ends a chain.
    public static short[] parents;
    public static boolean muted;
    public static int counter;
    public static boolean suspended;

    // Index -1 takes the next free index and advances it.
    public static Object getObject(int index, Node node) {
        if (index == -1) {
            int next = Engine.getInt(1, node);
            setField(1, next + 1, node);
            index = next;
        }
        // refs[4] must hold an Object[]. An index outside it throws ArrayIndexOutOfBoundsException
        // after field 1 may already have advanced.
        return ((Object[]) node.refs[4])[index];
    }

    private static void resetStateIfChanged(boolean flag, Node node) {
        boolean idle;
        // Only the low 8 bits of state are compared, so a state of 256 counts as 0. A flag that
        // disagrees with that idle test resets state to 1 and clears the code.
        if ((byte) node.state == 0) {
            idle = true;
        } else {
            idle = false;
        }
        if (flag != idle) {
            node.state = 1;
            node.code = 0;
        }
    }

    public static int getDepthOrDefault(Node node) {
        if (offline) {
            return 0;
        }
        // Offline gives 0 and a node that is not extended gives 8, ahead of any read of refs[5].
        if (Engine.isExtended(node)) {
            return Engine.getDepth((Node) node.refs[5]);
        }
        return 8;
    }

    public static void placeIfValid(Node target, Drawable drawable, int id, int x, int y, Node area) {
        if (canPlace((FrameSet) drawable, id, area, x, y)) {
            Engine.addSprite(id, target, (short) x, (short) y, (short) 0, (short) 0, false, false, (FrameSet) drawable);
        }
    }

    private static int getAdjustedHigh(Node node) {
        short kind = node.kind;
        // Only kinds 20 and 60 add int 13 to the high half.
        if (kind != 20 && kind != 60) {
            return getHigh(node);
        }
        return getHigh(node) + Engine.getInt(13, node);
    }

    public static void applyToAll(Node target, Node list) {
        for (Node item = (Node) list.refs[4]; item != null; item = (Node) item.refs[1]) {
            if (Engine.isActive(item)) {
                attach(target, item);
            }
        }
    }

    public static boolean isNegativeEntry(short id, Node table) {
        // The byte cast reads stored values 128 to 255 as negative. 200 becomes -56, so it counts
        // as negative.
        if ((byte) getTableValue(id, 4, table) < 0) {
            return true;
        }
        return false;
    }

    public static boolean isValidCell(int x, int y, Node node) {
        Node grid = (Node) node.refs[1];
        if (Engine.inBounds(x, y) && Engine.isFree(x, y, grid)) {
            return true;
        }
        return false;
    }

    public static int getCellValue(Node node) {
        Node target = Engine.getTarget((Node) node.refs[2]);
        return getAt(getColumn(target), getRow(target), node);
    }

    public static void copyEntry(Node source, Node target) {
        if (source != null) {
            Engine.store(Engine.getInt(0, source), Engine.getId(source), target);
        }
    }

    private static Node findById(byte id, Node node) {
        for (int i = 0; i < 6; i++) {
            // Scans exactly six slots, so the array needs at least six entries. Returns null when
            // no id matches.
            Node child = ((Node[]) node.refs[3])[i];
            if (id == Engine.getId(child)) {
                return child;
            }
        }
        return null;
    }

    // data[1] holds the first key, data[2] the entry count, the values start at data[3].
    public static int lookup(byte key, LookupTable table) {
        // The key and bounds are read as unsigned bytes, so the offset can go negative. With first
        // key 10 and count 5, key 12 reads data[5], and keys 9 or 15 fall outside.
        short offset = (short) ((key & 0xff) - (table.data[1] & 0xff));
        if (offset >= 0 && offset < (table.data[2] & 0xff)) {
            return table.data[3 + offset] & 0xff;
        }
        // 255 signals a key outside the table, so a stored value of 255 cannot be told apart from
        // a miss.
        return 255;
    }

    public static Node getRoot(Node node) {
        if (node == null) {
            return null;
        }
        for (; (Node) node.refs[0] != null; node = (Node) node.refs[0]) {}
        return node;
    }

    public static int getPlayerState(Node node) {
        // Each Engine.lock here is matched by the unlock below. A return between the two would
        // leave this thread's count raised.
        Engine.lock();
        int state = 0;
        if ((Player) node.refs[2] != null) {
            state = ((Player) node.refs[2]).getState();
        }
        unlock();
        return state;
    }

    public static void setRectOffset(short x, short y, short width, short height, Node node) {
        Engine.setRect((short) (x + Engine.getX(node)), (short) (y + Engine.getY(node)), width, height, node);
    }

    public static void resetChild(Node node) {
        Engine.clear(node);
        Node child = new Node(node, 201);
        node.refs[8] = child;
        bindChild((Node) node.refs[8], node);
    }

    public static Node getChildAt(int index, Node node) {
        Node child = (Node) node.refs[4];
        // Follows refs[1] links from the first child in refs[4]. Index 0 returns the first child,
        // and an index past the end throws NullPointerException.
        for (int i = 0; i < index; i++) {
            child = (Node) child.refs[1];
        }
        return child;
    }

    public static void release(Handle handle) {
        Node node = handle.node;
        // The counter is lowered while the node is still reachable through the handle. The link is
        // cleared only then, before the handle is recycled.
        setCounter(1, getCounter(1, node) - 1, node);
        handle.node = null;
        Engine.recycle(handle);
    }

    // Copies up to length bytes, stopping after the terminating zero.
    public static void copyString(byte[] dest, byte[] source, int destStart, int sourceStart, int length) {
        for (int i = 0; i < length; i++) {
            // The terminating zero is copied too. With no zero within length, dest gets exactly
            // length bytes and no terminator.
            dest[destStart + i] = source[sourceStart + i];
            if (source[sourceStart + i] == 0) {
                return;
            }
        }
    }

    public static void closeStream(Node node) {
        try {
            ((InputStream) node.refs[3]).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so a later close on this node finds refs[3] null.
        node.refs[3] = null;
    }

    private static void dispose(Node node) {
        Engine.setOwner(null, node);
        Engine.detach(node);
        Engine.setMode(0, node);
        node.refs[5] = null;
        Engine.refresh(node);
    }

    public static boolean matchesCode(Node node) {
        return matches(node.code, (byte) 1, (Node) node.refs[4]);
    }

    public static void setParent(Node parent, Node node) {
        node.refs[1] = parent;
        setField(1, 0, node);
        setField(0, 3, node);
    }

    public static int normalizeIndex(int index) {
        // Shifts 105..219 down to 0..114 and leaves other values as they are. 5 and 110 both give
        // 5.
        if (index >= 105 && index <= 219) {
            return index - 105;
        }
        return index;
    }

    public static boolean isChildReady(Node node) {
        if ((Node) node.refs[6] != null && Engine.isReady((Node) node.refs[6])) {
            return true;
        }
        return false;
    }

    private static void applyEntry(Node node) {
        Node source = (Node) node.refs[7];
        Engine.apply(Engine.getEntry(Engine.getInt(5, node), source));
    }

    public static void refreshCurrent() {
        if (paused) {
            return;
        }
        setVisible(true, Engine.getLayer(Engine.getScene(Engine.getMain())));
    }

    public static void resetSelection(Node node) {
        Engine.stop(node);
        Engine.setShort(2, (short) -1, node);
        node.refs[6] = null;
        Engine.setShort(5, (short) 1, node);
    }

    public static void setPosition(int x, int y, Node node) {
        setField(0, x, node);
        setField(1, y, node);
        // Only visible nodes need a redraw.
        if (Engine.isVisible(node)) {
            Engine.invalidate(node);
        }
    }

    public static boolean isSpecial(Node node) {
        if (Engine.getType(node) == 1 && 50 == Engine.getKind(node)) {
            return true;
        }
        return false;
    }

    public static void setTriple(int third, int first, int second, Node node) {
        Engine.setInt(2, third, node);
        Engine.setInt(0, first, node);
        Engine.setInt(1, second, node);
    }

    // The grid is 96 cells wide.
    public static void setCell(int x, int y, boolean value, Node node) {
        if (locked) {
            return;
        }
        ((boolean[]) node.refs[1])[x + y * 96] = value;
    }

    public static void addToSlot(byte slot, int amount, Node node) {
        Engine.setSlot(slot, ((int[]) node.refs[5])[slot] + amount, node);
    }

    public static void setResource(Drawable drawable, Node node) {
        node.refs[5] = drawable;
        Engine.link(Engine.getItem(0, node), node);
    }

    private static void writeInt(int value, Node node) {
        // Writes the high half first, big-endian. The cast to short keeps only 16 bits, so the
        // sign carried by the arithmetic shift is dropped. 0x12345678 writes 0x1234, then 0x5678.
        writeShort((short) ((value & ~0xffff) >> 16), node);
        writeShort((short) (value & 0xffff), node);
    }

    public static void init(Node owner, short code, int state, int param, Node node) {
        // setup writes state, param and code first, and the owner and a zeroed count follow.
        setup(code, state, param, node);
        node.refs[4] = owner;
        node.count = 0;
    }

    public static void setIndex(int index, Node node) {
        if (node.kind != 79) {
            updateIndex(index, node);
            return;
        }
        // Kind 79 also disables the node after the update.
        updateIndex(index, node);
        Engine.setEnabled(false, node);
    }

    public static void setByIndex(byte slot, int index, Node node) {
        if (frozen) {
            return;
        }
        assign(slot, Engine.getNode(index, node));
    }

    public static byte pickByThreshold(int value, int limit1, int limit2, int limit3, byte first, byte second, byte third, byte fourth) {
        // Bounds are inclusive and tested in order, so they must ascend. With limits 10, 20, 30, a
        // value of 10 gives first, 11 gives second, and 31 gives fourth.
        if (value <= limit1) {
            return first;
        }
        if (value <= limit2) {
            return second;
        }
        if (value <= limit3) {
            return third;
        }
        return fourth;
    }

    public static short[] copy3(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    public static byte toGroupIndex(byte type) {
        if (locked) {
            return 5;
        }
        byte group = 5;
        // Both ranges map onto 0..2, so 96 and 99 both give 1. Any other type gives 5.
        if (95 <= type && type <= 97) {
            group = (byte) (type - 95);
        } else if (98 <= type && type <= 100) {
            group = (byte) (type - 98);
        }
        return group;
    }

    public static Node createPercent(int part, int total) {
        // Integer division truncates, so 1 of 3 gives 33. A total of zero throws
        // ArithmeticException. part * 100 overflows once part passes about 21 million.
        Node node = new Node(part * 100 / total, 163);
        applyStyle(Engine.getStyle((byte) 37), node);
        return node;
    }

    public static Node getQueued(Node node) {
        return (Node) node.refs[2];
    }

    private static void addSpriteFrom(Node target, int id, int x, int y, Node source) {
        Engine.addSprite(id, target, (short) x, (short) y, (short) 0, (short) 0, false, false, (FrameSet) source.refs[4]);
    }

    public static void linkToMain(Node node) {
        Engine.link(node, (Node) Engine.getMain().refs[8]);
    }

    public static void addValue(int amount, Node node) {
        if (frozen) {
            return;
        }
        setValue(2, getValue(2, node) + amount, node);
    }

    private static int getLimit(Node node) {
        if (node.kind != 83) {
            return 128;
        }
        return 84;
    }

    // Moves the offset to a multiple of 16, upwards or downwards.
    private static void alignTo16(boolean up, Node node) {
        // The step is 16 minus the remainder upwards, or minus the remainder downwards. Offset 37
        // has remainder 5, so it moves +11 to 48 or -5 to 32. Offsets already on a multiple of 16
        // do not move.
        int remainder = Engine.getOffset(node) % 16;
        if (remainder != 0) {
            int step = 0;
            if (up) {
                step = 16;
            }
            Engine.move(0, step - remainder, node);
        }
    }

    private static void updateIndex(int index, Node node) {
        // Reloads only on a change, so setting the same index twice costs nothing.
        if (index != Engine.getIndex(0, node)) {
            Engine.setInt(0, index, node);
            Engine.reload(node);
        }
    }

    public static void syncPosition(Node node, Node owner) {
        if (locked) {
            return;
        }
        moveTo((Node) owner.refs[6], getPosX(node), getPosY(node));
    }

    public static void unlock() {
        int[] counts = lockCounts;
        int slot;
        if (Thread.currentThread() == midlet.gameThread) {
            slot = 1;
        } else {
            slot = 0;
        }
        // Decrements without a check, so it must pair with a prior lock on the same thread, or the
        // count goes below zero.
        counts[slot]--;
    }

    public static boolean isUnclassified(byte type) {
        // The helpers also return false while locked, but this returns false before calling them.
        // Without that, every type would count as unclassified.
        if (locked) {
            return false;
        }
        if (!isLowType(type) && !isHighType(type) && !Engine.isExtraType(type) && !isMidType(type)) {
            return true;
        }
        return false;
    }

    public static void startWith(int value, Node node) {
        Engine.setShort(6, (short) 1, node);
        Engine.setInt(3, value, node);
        Engine.activate(node);
    }

    public static void setStateParam(int state, int param, Node node) {
        node.state = (short) state;
        node.param = (short) param;
    }

    // Offers the event to each handler in the chain until one takes it.
    public static void dispatch(Node event, int x, int y, Node handler) {
        // The handler is used before any null check, so the first one must not be null. Each
        // handler gets the direct attempt before the fallback, and only then does the next handler
        // get a turn.
        do {
            if (handleDirect(event, x, y, handler)) {
                return;
            }
            if (handleFallback(event, x, y, handler)) {
                return;
            }
            handler = getNextHandler(handler);
        } while (handler != null);
    }

    private static int packPair(Node node) {
        // Java evaluates operands left to right, so the first nextValue fills the high 16 bits and
        // the second the low 16. Values 3 then 5 give 0x00030005.
        return Engine.nextValue(node) << 16 & ~0xffff | Engine.nextValue(node) & 0xffff;
    }

    public static boolean matchesKind(Node node) {
        Node table = (Node) node.refs[4];
        return isNegativeEntry(Engine.getKind(node), table);
    }

    public static Node fromBytes(Node source, Node target) {
        return parse((byte[]) source.refs[0], target);
    }

    public static Node fromString(String text) {
        byte[] bytes = text.getBytes();
        Node node = new Node(163);
        Engine.write(bytes, 0, bytes.length, node);
        return node;
    }

    public static Node[] getGroup(byte index, Node node) {
        if (frozen) {
            return null;
        }
        return ((Node[][]) node.refs[4])[index];
    }

    public static boolean isSet(int index, Node node) {
        if (paused) {
            return false;
        }
        return ((boolean[]) node.refs[0])[index];
    }

    public static int getPrimary(short id, Node node) {
        return getTableValue(id, 1, node);
    }

    public static void setShortAt(int index, int value, Node node) {
        ensureShorts(node);
        ((short[]) node.refs[9])[index] = (short) value;
    }

    private static int getTertiary(short id, Node node) {
        return getTableValue(id, 3, node);
    }

    public static int getSideStat(boolean first, Node node) {
        int index;
        if (first) {
            index = 3;
        } else {
            index = 4;
        }
        return getStat(index, node);
    }

    public static byte nextLevel(byte type, Node node) {
        int level = 0;
        if (type != 2) {
            level = Engine.clampLevel(Engine.getLevel(type, node) + 1, node);
        }
        return (byte) level;
    }

    public static int getExtra(short id, Node node) {
        return getTableValue(id, 14, node);
    }

    private static Node findEntry(short id, Node node) {
        return Engine.find(id, 80, node);
    }

    public static short[] copy2(short[] source) {
        short[] copy = new short[2];
        copy[0] = source[0];
        copy[1] = source[1];
        return copy;
    }

    public static byte levelFor(int value) {
        if (simpleMode) {
            // simpleMode fixes the level at 3 without reading any threshold.
            return 3;
        }
        int level;
        // Counts down from 6 and stops at the first level whose threshold the value reaches. The
        // result is the highest level reached.
        for (level = 6; value < getThreshold((byte) 0, (byte) level); level--) {}
        return (byte) level;
    }

    public static void resume(Node node) {
        if (suspended) {
            return;
        }
        setActive(false, (Node) node.refs[33]);
    }

    public static boolean hasBit(int bit, Node node) {
        // Bit numbers wrap modulo 32 as well. Bit 31 reads the sign bit, since the arithmetic
        // shift is masked with 1.
        if ((Engine.getInt(0, node) >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    public static void resetState(Node node) {
        if (frozen) {
            return;
        }
        node.state = 0;
        update(node);
    }

    private static void clearAll(Node node) {
        cleanup(node);
        setShortAt(25, 0, Engine.getMain());
    }

    public static void resetWithData(Node node) {
        Engine.clear(node);
        Node data = new Node(100);
        node.refs[8] = data;
    }

    public static void setParamFlag(boolean flag, Node node) {
        if (muted) {
            return;
        }
        node.param = (short) (flag ? 1 : 0);
    }

    private static int getHigh(Node node) {
        // The arithmetic shift keeps the sign, so a negative packed value gives a negative high
        // half.
        return Engine.getInt(3, node) >> 16;
    }

    public static byte mapDirection(byte direction) {
        // Directions outside 0..3 give 5.
        int mapped = 5;
        switch (direction) {
            case 0:
                mapped = 2;
                break;
            case 1:
                mapped = 3;
                break;
            case 2:
                mapped = 0;
                break;
            case 3:
                mapped = 1;
                break;
            default:
                break;
        }
        return (byte) mapped;
    }

    public static byte mapCode(int code) {
        // Codes outside 1..4 give 5.
        int mapped = 5;
        switch (code) {
            case 1:
                mapped = 0;
                break;
            case 2:
                mapped = 2;
                break;
            case 3:
                mapped = 3;
                break;
            case 4:
                mapped = 1;
                break;
            default:
                break;
        }
        return (byte) mapped;
    }

    // Mode 0 keeps the start, mode 1 centres, any other mode aligns to the end.
    private static short alignOffset(byte mode, short size, short available) {
        int offset = 0;
        if (mode != 0) {
            // A size smaller than the space available gives a negative offset. The shift halves it
            // rounding down, so size 10 in space 4 gives 3, and size 3 in space 10 gives -4.
            offset = (short) (size - available);
            if (mode == 1) {
                offset >>= 1;
            }
        }
        return (short) offset;
    }

    public static Node getRef3(Node node) {
        if (offline) {
            return null;
        }
        return (Node) node.refs[3];
    }

    public static Node getRef2(Node node) {
        if (muted) {
            return null;
        }
        return (Node) node.refs[2];
    }

    private static void setShorts(short[] shorts, Node node) {
        node.refs[3] = shorts;
    }

    public static Node getRef20(Node node) {
        return (Node) node.refs[20];
    }

    public static void deselect(Node node) {
        clearSelection(node);
        Engine.setShort(6, (short) 0, node);
        Engine.setShort(5, (short) 1, node);
    }

    public static Node getRef5(Node node) {
        if (offline) {
            return null;
        }
        return (Node) node.refs[5];
    }

    public static Node getRef14(Node node) {
        return (Node) node.refs[14];
    }

    public static byte getByteAt(int index, Node node) {
        // index << 3 is the bit position, so index 0 is the lowest byte. For 0x11223344, index 1
        // gives 0x33. Java takes int shift counts modulo 32, so index 4 reads the lowest byte
        // again.
        return (byte) (Engine.getInt(0, node) >> (index << 3) & 0xff);
    }

    public static void setChild(Node child, int index, Node node) {
        ((Node[]) node.refs[1])[index] = child;
    }

    public static void clearSelection(Node node) {
        Engine.stop(node);
        Engine.setShort(2, (short) -1, node);
    }

    public static Node getRef0(Node node) {
        return (Node) node.refs[0];
    }

    public static Node getRef1(Node node) {
        if (hidden) {
            return null;
        }
        return (Node) node.refs[1];
    }

    public static Node getPeer(Node node) {
        if (paused) {
            return null;
        }
        return (Node) node.refs[1];
    }

    public static boolean canMove(Node node) {
        if (Engine.isMovable(node) && Engine.isIdle(node)) {
            return true;
        }
        return false;
    }

    public static void ensureState(Node node) {
        if (muted) {
            return;
        }
        if (!Engine.isLoaded(node)) {
            Engine.setState((byte) 4, node);
        }
    }

    public static void setSelected(boolean selected, Node node) {
        Engine.setShort(6, (short) (selected ? 1 : 0), node);
    }

    public static void capLevel(Handle handle) {
        if (levelFor(handle.level) > 3) {
            // A value past level 3 is lowered to exactly the level 3 threshold.
            handle.level = getThreshold((byte) 0, (byte) 3);
        }
    }

    // Follows the parent links from the start until the target or the end of the chain.
    public static boolean isAncestor(short start, short target) {
        short[] links = parents;
        // The target is compared before the -1 check, so a start equal to the target is true, even
        // when both are -1. The loop ends only once the chain reaches the target or -1.
        for (; start != target; start = links[start]) {
            if (start == -1) {
                return false;
            }
        }
        return true;
    }

    private static void setup(short code, int state, int param, Node node) {
        setStateParam(state, param, node);
        node.code = code;
    }

    public static void reset(Node node) {
        resetChild(node);
        Engine.putShort(0, (short) 0, node);
    }

    public static void setPrimaryShort(short value, Node node) {
        if (frozen) {
            return;
        }
        Engine.setShort(0, value, node);
    }

    public static void allocInts(Node node) {
        node.refs[2] = new int[12];
    }

    public static boolean hasParam(Node node) {
        return node.param != 0;
    }

    private static void putNumber(int value, Node node) {
        putChild((byte) 0, new Node(value, 163), node);
    }

    public static void restart(Node node) {
        resetChild(node);
        Engine.putShort(0, (short) 0, node);
    }

    private static void writeShort(short value, Node node) {
        // High byte first, matching the order in writeInt.
        Engine.writeByte((byte) ((value & 0xff00) >> 8), node);
        Engine.writeByte((byte) (value & 0xff), node);
    }

    public static boolean hasCode(Node node) {
        if (muted) {
            return false;
        }
        return node.code != 0;
    }

    public static void reload(Node node) {
        resetChild(node);
        Engine.putShort(0, (short) 0, node);
    }

    public static void resetToOne(Node node) {
        resetChild(node);
        Engine.putShort(1, (short) 0, node);
    }

    public static void markPrimary(boolean flag, Handle handle) {
        setBit(24, flag, handle.target);
    }

    public static void markSecondary(boolean flag, Handle handle) {
        setBit(28, flag, handle.target);
    }

    private static int weigh(int first, int second) {
        if (quietMode) {
            return 0;
        }
        // First counts twice as much as second, so 3 and 4 give 4.
        return first * 4 - second * 2;
    }

    public static boolean isIncomplete(Node node) {
        if ((byte) Engine.getShort(6, node) != 4) {
            return true;
        }
        return false;
    }

    public static boolean hasByteFlag(Node node) {
        if (getByteFlag(node) != 0) {
            return true;
        }
        return false;
    }

    public static short getCount(Node node) {
        return node.count;
    }

    public static short getFirstShort(Node node) {
        return Engine.getShort(0, node);
    }

    public static boolean isUnfinished(Node node) {
        if ((byte) node.state != 2) {
            return true;
        }
        return false;
    }

    public static short getCode(Node node) {
        return node.code;
    }

    private static int getExtraValue(Node node) {
        return Engine.getInt(7, node);
    }

    public static int weightFor(int code) {
        switch (code) {
            case -119:
                return 8;
            case -118:
                return 5;
            case -117:
                return 3;
            case -116:
                return 4;
            case -115:
                return 7;
            default:
                // Codes outside -119..-115 weigh 1.
                return 1;
        }
    }

    public static int getPacked(Node node) {
        return Engine.getInt(3, node);
    }

    public static short getParam(Node node) {
        return node.param;
    }

    public static int getAmount(Node node) {
        if (locked) {
            return 0;
        }
        return Engine.getInt(2, node);
    }

    // Each frame takes 8 shorts.
    public static short getFrameOffset(int frame, FrameSet set) {
        // frame << 3 is frame * 8. The offset is the sixth short of the frame, so frame 2 reads
        // index 21.
        return set.frames[(frame << 3) + 5];
    }

    private static short getFrameSize(int frame, FrameSet set) {
        // The size is the fourth short of the frame's 8.
        return set.frames[(frame << 3) + 3];
    }

    public static byte getSecondByte(Handle handle) {
        return getByteAt(1, handle.target);
    }

    public static boolean isBasicType(byte type) {
        if (muted) {
            return false;
        }
        if (type >= 0 && type <= 4) {
            return true;
        }
        return false;
    }

    public static boolean isHighType(byte type) {
        if (locked) {
            return false;
        }
        if (31 <= type && type <= 42) {
            return true;
        }
        return false;
    }

    public static boolean isLowType(byte type) {
        if (locked) {
            return false;
        }
        if (type >= 0 && type <= 27) {
            return true;
        }
        return false;
    }

    public static boolean isMidType(byte type) {
        if (locked) {
            return false;
        }
        // The range holds the single type 30.
        if (30 <= type && type <= 30) {
            return true;
        }
        return false;
    }

    public static void drain(Node node) {
        do {
            // Steps at least once, even when nothing is queued.
            Engine.step(node);
        } while (getQueued(node) != null);
    }

    public static void setShortSlot(int index, short value, Node node) {
        ((short[]) node.refs[8])[index] = value;
    }

    public static boolean hasItems(Node node) {
        if (Engine.getItemCount(node) > 0) {
            return true;
        }
        return false;
    }
}
