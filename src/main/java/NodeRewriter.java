import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class NodeRewriter {

    public static boolean hasNoValue(Node node) {
        if (node.opcode != 64) {
            // The cast keeps only the low 8 bits, so flags of 256 count as zero here.
            if ((byte) node.flags == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static void applyShort(short value, Node node) {
        Node other = CityLogic.getChildAt(0, (Node) node.slots[7]);
        CityLogic.setCoordinates(CityLogic.getAltitude(node), value, other);
        clampToBounds(node);
    }

    public static void applyShortRight(short value, Node node) {
        Node other = CityLogic.getChildAt(0, (Node) node.slots[7]);
        CityLogic.setCoordinates(value, getValue(node), other);
        clampToBounds(node);
    }

    public static int resolveIndex(byte code, Node node) {
        // Returns 0 when frozen. Codes 0 and 1 go through clampValue and every other code through
        // percentage.
        return (CityLogic.frozen ? 0 : ((CityLogic.frozen ? 0 : (code == 0 || code == 1 ? 0 : 1)) != 0 ? CityLogic.percentage(code, node) : CityLogic.clampValue(code, node)));
    }

    // Moves a third of the distance toward the target, but at least one step.
    public static int stepToward(int from, int to, Node node) {
        // When frozen this returns 0, not from. The step is distance / 3 when that exceeds 1,
        // otherwise 1. From 0 toward 10 it gives 3, and from 10 toward 9 it gives 9. Since the
        // step never exceeds the distance, the result never passes the target, and equal inputs
        // return from unchanged.
        return (CityLogic.frozen ? 0 : (from + ((from == to ? 0 : (from < to ? ((to - from < 0 ? -(to - from) : to - from) / 3 > 1 ? (to - from < 0 ? -(to - from) : to - from) / 3 : 1) : -((to - from < 0 ? -(to - from) : to - from) / 3 > 1 ? (to - from < 0 ? -(to - from) : to - from) / 3 : 1))))));
    }

    public static void emitWithFlag(int a, int b, int c, boolean flag, Node node) {
        // Opcodes 20 and 60 are laid out only while flags is 0. All other opcodes are always laid
        // out.
        if (node.opcode != 20 && node.opcode != 60) {
            CityLogic.layoutNode(a, b, c, flag, node);
        } else if (node.flags == 0) {
            CityLogic.layoutNode(a, b, c, flag, node);
        }
    }

    public static void flushPending(Node node) {
        if (!CityLogic.suspended) {
            Node other = CityLogic.getRef0(CityLogic.getSprite(CityLogic.getRef3((Node) node.slots[15])));
            if (hasType(other)) CityLogic.registerNode(other);
            restartChild(node);
        }
    }

    private static boolean checkChainedFlag(Node node) {
        return (node.opcode != 162 ? getRoot().depth != 0 : checkChainedFlag((Node) node.slots[0]));
    }

    public static void applyToChildren(Node node) {
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            if (((Node[]) node.slots[1])[i].opcode != 187) applyToChildren(((Node[]) node.slots[1])[i]);
            else CityLogic.applyAdjustment(((Node[]) node.slots[1])[i]);
        }
    }

    public static void processChildren(Node node) {
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            if (((Node[]) node.slots[1])[i].opcode != 187) processChildren(((Node[]) node.slots[1])[i]);
            else CityLogic.applyDirectionBonus(((Node[]) node.slots[1])[i]);
        }
    }

    public static byte getTypeByte(Node node) {
        return (byte) node.flags;
    }

    public static boolean isEmptyRef(Node node) {
        return (node.slots[0] == null && (hasPendingAction(node) || node.slots[3] != null));
    }

    private static boolean tryMerge(Node node) {
        if (CityLogic.finished) return false;
        if (canFold(node) && isInRange(node)) {
            // Returns true once folding and range both pass, whether or not shiftBack ran.
            if (hasType(CityLogic.getRef0((Node) node.slots[2]))) shiftBack(node);
            return true;
        }
        return false;
    }

    public static void insertAt(Node node, byte code, int index) {
        attachAt(CityLogic.indexOfByte(code, 0, node), new Node(index, 163), 1, node);
    }

    public static void expandRange(int index, byte code, Node node) {
        decrementCounter(index, code, node);
        int[] buffer = new int[9];
        // Only the first n of the nine buffer entries are valid, and each one is expanded
        // recursively after this node's counter drops.
        int n = fillOpcodeSequence(index, buffer, buffer.length, node);
        for (int i = 0; i < n; i++) expandRange(buffer[i], code, node);
    }

    public static boolean checkTarget(Node node) {
        acquireLock();
        // Both fields are read before the lock is released, so the result reflects a single locked
        // view.
        boolean result = node.slots[0] != null && CityLogic.getPlayerState((Node) node.slots[0]) == Player.STARTED;
        CityLogic.unlock();
        return result;
    }

    public static byte getCodeByte(Node node) {
        return (byte) (CityLogic.getIntFromArray(node.kind, 0, (Node) node.slots[4]));
    }

    private static void clearChain(Node node) {
        setSpriteValue(0, (short) 0, node);
        if (node.slots[7] != null) {
            // Recursion depth equals the chain length. Each link is cut only after the node below
            // it has been cleared.
            clearChain((Node) node.slots[7]);
            node.slots[7] = null;
        }
    }

    private static void descendToOperand(Node node) {
        if (node.opcode != 106) rewrite((Node) node.slots[2]);
        else rewrite((Node) node.slots[1]);
    }

    public static void copyFlags(Node node, Node other) {
        CityLogic.setInt(0, CityLogic.readByte(node), other);
        other.flags = CityLogic.readByte(node);
        other.depth = (short) (CityLogic.readByte(node) == 1 ? 1 : 0);
    }

    private static short[] buildRange(byte code, int x, int y) {
        // Codes 0 to 3 give the neighbour one step away: 0 is y + 1, 1 is x + 1, 2 is y - 1 and 3
        // is x - 1. Any other code gives (0, 0). Results are cast to short and truncate outside
        // its range.
        return(code == 0 ? makePair(((short) (x)), ((short) (y + ((byte) (1))))) : (code == 1 ? makePair(((short) (x + ((byte) (1)))), ((short) (y))) : (code == 2 ? makePair(((short) (x)), ((short) (y - ((byte) (1))))) : (code == 3 ? makePair(((short) (x - ((byte) (1)))), ((short) (y))) : makePair(((short) (0)), ((short) (0)))))));
    }

    private static void setArrays(Node[] children, int a, Node node, int b, Node other) {
        CityLogic.setInt(0, a, other);
        other.slots[8] = children;
        other.slots[6] = node;
        CityLogic.setInt(1, b, other);
        fillTargetList(other);
    }

    public static boolean isTerminal(Node node) {
        return (node.opcode != 117 ? isTerminal(CityLogic.getRef20(getCurrentContext())) : node.depth != 0);
    }

    private static void fillGridNegative(Node node, Node other) {
        if (!CityLogic.cancelled) {
            for (int i = 0; i < sizeOf(node); i++) {
                // Clears a priority-by-priority square that extends toward lower coordinates.
                // Priority 2 at (10, 10) covers x 9..10 and y 9..10.
                for (int j = 0; j < sizeOf(node); j++) CityLogic.setCell(CityLogic.getPrimaryValue(node) + -j, CityLogic.getValueOrDefault(node) + -i, false, other);
            }
        }
    }

    private static void fillGridPositive(Node node, Node other) {
        if (!CityLogic.cancelled) {
            for (int i = 0; i < sizeOf(node); i++) {
                // Same square as fillGridNegative, but the cells are set instead of cleared.
                for (int j = 0; j < sizeOf(node); j++) CityLogic.setCell(CityLogic.getPrimaryValue(node) + -j, CityLogic.getValueOrDefault(node) + -i, true, other);
            }
        }
    }

    public static void setOperand(Node node, Node other) {
        if (other.opcode != 78) other.slots[9] = node;
        else other.slots[3] = node;
    }

    public static void resetSlot(Node node) {
        if ((byte) getShortSlot0(6, node) != 4) {
            completeNode((Node) node.slots[18]);
            hide((Node) node.slots[18]);
            setPrimaryValue(6, (short) 4, node);
        }
    }

    public static void updateEntries(Node node) {
        // Only the entry whose index equals slot 6 value 0 is flagged true. Every other entry is
        // set false, and an index out of range leaves all of them false.
        for (int i = 0; i < getIntSlot6(1, node); i++) CityLogic.setFlag(i == getIntSlot6(0, node), ((Node[]) node.slots[7])[i]);
    }

    private static Node appendTail(Node head, Node tail) {
        if (head == null) {
            return tail;
        } else {
            Node last = head;
            // The chain through slots[0] must end in null, or this loop never exits. A null head
            // returns the tail itself.
            while(last.slots[0] != null) {
                last = (Node) last.slots[0];
            }
            last.slots[0] = tail;
            return head;
        }
    }

    public static void storeBytePair(int x, int y, byte first, byte second, Node node) {
        // Rows are 50 wide, so (3, 2) is entry 103. An x outside 0..49 lands in a neighbouring row
        // rather than failing. Both arrays share the same index.
        if (!CityLogic.visible) {
            ((byte[]) node.slots[7])[x + y * 50] = first;
            ((byte[]) node.slots[8])[x + y * 50] = second;
        }
    }

    public static boolean hasValidIndex(Node node) {
        Node first = getFirstChild(node);
        return CityLogic.getStatValue(first) != 1 || ((int[]) first.slots[1])[0] != -1;
    }

    public static boolean canInline(Node node) {
        if (CityLogic.skipRelease) return false;
        if (CityLogic.hasSecondBudget() && !hasResult((Node) node.slots[5])) return true;
        return false;
    }

    public static boolean isInRange(Node node) {
        if (CityLogic.finished) return false;
        byte slope = findSlot(CityLogic.getSprite(node));
        byte level = classifyLevel(CityLogic.findRoot(node));
        // Slope 0 always passes. Slope 1 needs a non-negative level and -1 a non-positive one.
        // Steeper slopes need a level at least as far out in the same direction, so slope 3 needs
        // a level of 3 or more.
        if (slope == 0 || (slope == 1 && level >= 0) || (slope == -1 && level <= 0) || (slope < -1 && level <= slope) || (slope > 1 && level >= slope)) return true;

        return false;
    }

    public static boolean tryInsertRecord(Node node, FrameData frame, int x, int y, Node other) {
        boolean result = false;
        if (CityLogic.overlapsView(frame, 0, (Node) other.slots[7], x, y)) {
            drawFrame(0, node, (short) x, (short) y, (short) 0, (short) 0, false, false, frame);
            result = true;
        }
        return result;
    }

    public static void reset(Node node) {
        if (node.depth != 0) node.depth = 0;
        CityLogic.setInt(0, 0, node);
        CityLogic.removeFromUpdates((Node) node.slots[1]);
    }

    public static boolean isActive(Node node) {
        return (node.opcode != 129 ? node.depth != 0 : node.depth != 0);
    }

    public static byte getKindByte(Node node) {
        // Opcode 156 maps to 0, 146 to 2 and 168 to 3. Any other opcode maps to 1.
        return (byte) (node.opcode == 156 ? 0 : (node.opcode == 146 ? 2 : (node.opcode == 168 ? 3 : 1)));
    }

    public static boolean isFlagged(Node node) {
        return (node.opcode != 71 ? node.depth != 0 : node.depth != 0);
    }

    public static void removeChild(Node node, Node other) {
        acquireLock();
        // Only the first four entries are scanned, and only the first match is cleared.
        for (int i = 0; i < 4; i++) {
            if (((Node[]) other.slots[1])[i] == node) {
                ((Node[]) other.slots[1])[i] = null;
                break;
            }
        }
        CityLogic.unlock();
    }

    public static boolean ensureLabel(Task task) {
        // A node is picked only when none is set yet. The result tells whether one is now present.
        if ((task.occupant != null ? 1 : 0) == 0) task.occupant = pickMostAvailable(CityLogic.getRef0(getActiveChild()));
        if (task.occupant != null) return true;
        else return false;
    }

    public static void attachNodes(Node node, boolean flag, Node other) {
        other.slots[2] = node;
        if (flag) {
            Node first = new Node(226);
            other.slots[0] = first;
            Node second = new Node(114);
            other.slots[1] = second;
        }
    }

    public static void setFlagIf(boolean flag, Node node) {
        if (node.depth != 0) {
            if (flag) CityLogic.setFlag(true, (Node) node.slots[0]);
            applyRootSettings(node);
            node.flags = 1;
        }
    }

    public static boolean isMovable(Node node) {
        if (CityLogic.finished) return false;
        if (!CityLogic.isUsable(getPrimaryTarget((Node) node.slots[6])) && (byte) node.argCount == 0) return true;
        else return false;
    }

    private static boolean isUnusedRef(Node node) {
        if (CityLogic.suspended) return false;
        if (node.argCount == 0 && getHighestIndex(CityLogic.getRef3((Node) node.slots[15])) == 0) return true;
        else return false;
    }

    private static void releaseSlot(Node node) {
        if (!CityLogic.pending) {
            if (node.slots[1] != null) {
                releaseNode((Node) node.slots[1]);
                node.slots[1] = null;
            }
        }
    }

    public static boolean isLiteralArray(Node node) {
        if ((byte) getShortSlot0(0, node) == 4 && node.slots[6] != null && checkOperands((Node) node.slots[6])) return true;
        else return false;
    }

    public static void setSlot(int index, Node node) {
        if (node.opcode != 13) CityLogic.setInt(3, index, node);
        else CityLogic.setInt(0, index, node);
    }

    public static void initTable(Node node) {
        // Entries 0 to 4 become 101 and 5 to 9 become -1, so the array needs at least ten entries.
        for (int i = 0; i <= 4; i++) ((int[]) node.slots[3])[i] = 101;

        for (int i = 5; i <= 9; i++) ((int[]) node.slots[3])[i] = -1;
    }

    private static void replaceWithCopy(Node node) {
        initSubTreeB(node);
        Node copy = new Node((Node) CityLogic.getLinkedNode(node).slots[6], 120);
        node.slots[7] = copy;
    }

    private static void unlinkTarget(Node node) {
        CityLogic.clearTarget(node);
        releaseLink((Node) CityLogic.getRef20(getCurrentContext()).slots[1]);
    }

    public static void linkPair(Node node) {
        Node first = CityLogic.getSibling((Node) node.slots[10]);
        Node second = CityLogic.getSibling((Node) node.slots[9]);
        CityLogic.setPosition(CityLogic.getPrimaryValue(first), CityLogic.getValueOrDefault(first), second);
    }

    public static void setAuxFlag(boolean flag, Node node) {
        CityLogic.setIntAt(5, -1, node);
        node.kind = (short) (flag ? 1 : 0);
    }

    public static boolean matchesParity(byte code, Node node) {
        // True when exactly one of "code is 0" and "depth is 0" holds. Code 0 with depth 2 gives
        // true, and code 0 with depth 0 gives false.
        return (code == 0 ? true : false) ^ (node.depth == 0 ? true : false);
    }

    private static Node getLinkedNode(Node node) {
        return (CityLogic.cancelled ? null : (Node) ((Node) node.slots[6]).slots[0]);
    }

    public static int countLocals(Node node) {
        return (node.opcode != 114 ? CityLogic.getInt2(1, node) : getIntSlot0(7, node));
    }

    private static void emitRepeated(Node node, int count) {
        if (!CityLogic.frozen) {
            // Marks the last count children, counting down from countLocals - 1. With 5 locals and
            // a count of 2, children 4 and 3 are marked.
            for (int i = 0; i < count; i++) CityLogic.setBoolFlag(true, getChildAt(countLocals(node) - i + -1, node));
        }
    }

    public static boolean isReadyFor(Node node) {
        if (CityLogic.skipRelease) return false;
        if (hasResult((Node) node.slots[5]) && CityLogic.hasSecondBudget()) return true;
        else return false;
    }

    public static void markVisited(Node node) {
        if (!CityLogic.pending) {
            if (getLength(node) == 0) node.depth = 1;
            refreshDefaults();
        }
    }

    public static void setQuad(short kind, short argCount, short value, short flags, Node node) {
        node.kind = kind;
        node.argCount = argCount;
        setPrimaryValue(0, value, node);
        node.flags = flags;
    }

    public static void appendBlock(int index, Node node) {
        resetTo(index, node);
        setIntEntry(3, 221, node);
        Node block = new Node(121);
        node.slots[14] = block;
        CityLogic.addChild((Node) node.slots[14], node);
    }

    private static void maybeFlush(Node node) {
        if (node.opcode == 152) {
            if (node.depth == 0) CityLogic.resetCounter(node);
        }
    }

    public static void setRangeEnd(int index, Node node) {
        CityLogic.setInt(5, index, node);
        Node child = (Node) node.slots[7];
        CityLogic.setMode(getIntSlot0(5, node), false, child);
    }

    public static int lookupTable(int a, int b, int c, Node node) {
        // Flat index a * (slot 3 value * 2) + b * 2 + c. With a slot value of 3, a = 1, b = 2 and
        // c = 1 read entry 11.
        return ((int[]) node.slots[4])[a * getIntSlot0(3, node) * 2 + b * 2 + c];
    }

    public static int getSelectedIndex(Node node) {
        return (CityLogic.dirty ? 0 : CityLogic.getSlotInt(2, (Node) node.slots[20]));
    }

    public static void finalizeNode(Node node) {
        CityLogic.removeFromUpdates((Node) node.slots[8]);
        removeFromList(node, (Node) node.slots[8]);
    }

    public static int getLength(Node node) {
        return (CityLogic.pending ? 0 : getIntSlot0(0, (Node) node.slots[1]));
    }

    private static void applyFrame(Layout layout, Node node) {
        if (!CityLogic.paused) {
            CityLogic.bindSound(layout, node);
            if (node.opcode != 117) startPlayback(node);
            else CityLogic.startLayoutPlayback(node);
        }
    }

    public static void finishFrame(Node node) {
        if (!CityLogic.paused) {
            completeNode(((Layout) node.slots[0]).owner);
            CityLogic.bindSound((Layout) null, node);
        }
    }

    public static void scaleAndStore(byte change, int percent, byte category, Node node) {
        // Multiplies before dividing so the percentage keeps precision, and integer division
        // truncates. A count of 7 at 50 percent gives 3.
        if (!CityLogic.busy) CityLogic.applyRandomChanges(change, CityLogic.countWithLevel((byte) 0, node) * percent / 100, category, node);
    }

    private static void selectFrameFor(byte code, Node node) {
        if (!CityLogic.dirty) {
            // Code 1 selects frame 0, codes 2 and 3 select frame 1, and anything else selects -1.
            selectFrame((code == 1 ? 0 : ((code == 2 || code == 3) ? 1 : -1)), (Node) node.slots[13]);
        }
    }

    // Writes the digits right-aligned so that they end before index 15; returns the start index.
    public static int writeDecimal(byte[] bytes, int value) {
        boolean isNegative = value < 0 ? true : false;
        int pos = 15;
        if (isNegative) value = -value;
        bytes[pos] = 0;
        do {
            bytes[--pos] = (byte)('0' + value % 10);
        } while ((value /= 10) != 0);
        if (isNegative) bytes[--pos] = '-';
        return pos;
    }

    public static Node findPredecessor(Node target, Node root) {
        Node prev = null;
        Node cur = (Node) root.slots[4];
        // Returns null when the target is first or the list is empty. A target that is not in the
        // list yields the last node, not null.
        while (cur != null && target != cur) {
            prev = cur;
            cur = (Node) cur.slots[1];
        }
        return prev;
    }

    public static int getSizeWithPad(Node node) {
        // Only opcodes 20 and 60 add the slot 14 value to the high word.
        return (node.opcode != 20 && node.opcode != 60 ? getHighWord(node) : getHighWord(node) + getIntSlot0(14, node));
    }

    private static void initSlot(Node node) {
        if (!CityLogic.skipRelease) {
            Node bar = new Node(12);
            node.slots[5] = bar;
            if (CityLogic.hasFirstBudget()) CityLogic.updateBudget(node);
        }
    }

    private static void emitAll(int value, Node node) {
        if (!CityLogic.frozen) {
            for (int i = 0; i < getIntSlot0(7, node); i++) CityLogic.adjustAmount(value, getChildAt(i, node));
        }
    }

    private static int lastIndex(Node node) {
        // Returns 0 when cancelled. Otherwise it returns the slot 1 count minus one, which is -1
        // for an empty node.
        return (CityLogic.cancelled ? 0 : (CityLogic.cancelled ? 0 : getIntSlot0(1, node)) + -1);
    }

    public static int indexOfValue(int value, Node node) {
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            // Returns the first match among the counted entries only, or -1 when there is none.
            if (((int[]) node.slots[1])[i] == value) return i;
        }
        return -1;
    }

    public static void clearArray(Node node) {
        for (int i = 0; i < ((FrameData[]) node.slots[2]).length; i++) ((FrameData[]) node.slots[2])[i] = null;
    }

    public static int lookupIn(Node node, int x, int y, Layout layout) {
        return CityLogic.measureTextWidth(node, x, y, true, layout);
    }

    public static void emitOp(byte code, int value, Node node) {
        // -1 attaches a placeholder node. Any other value becomes a progress bar out of 100.
        if (value == -1) CityLogic.linkToSlot(code, new Node(163), node);
        else CityLogic.linkToSlot(code, CityLogic.createPercent(value, 100), node);
    }

    public static short[] getQuad(Node node) {
        return packQuad(node.kind, node.argCount, getShortSlot0(0, node), node.flags);
    }

    public static void resetTo(int value, Node node) {
        CityLogic.clearPending(node);
        // The old array is dropped, and a fresh 16-entry array replaces it after the entry update.
        node.slots[8] = null;
        setIntEntry(1, value, node);
        node.slots[8] = new Node[16];
    }

    public static void initFlags(int value, Node node) {
        // A panel's screen (62, 74, 115) reads pack value as resetTo has it, and holds its window
        // (a 192 in slots[13], which shows what setOperand gives it) and the 152 that shows and
        // hides its root widget (slots[12], isStatic), both among its children.
        resetTo(value, node);
        node.slots[13] = new Node(true, true, 192);
        CityLogic.addChild((Node) node.slots[13], node);
        node.slots[12] = new Node(152);
        CityLogic.addChild((Node) node.slots[12], node);
    }

    public static void markFlagAt(Node node) {
        if (!CityLogic.pending) {
            ((boolean[]) node.slots[0])[getLength(node)] = true;
            markVisited(node);
        }
    }

    public static void removeLabel(Task task) {
        Node node = task.occupant;
        // The count is decremented before the node reference is dropped.
        CityLogic.setArrayEntry(1, CityLogic.getInt2(1, node) + -1, node);
        task.occupant = null;
        CityLogic.capLevel(task);
    }

    public static int writeUtf16(String s, byte[] bytes, int pos) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            int ch = s.charAt(i);
            // Each char is written as two bytes, high byte first, so "A" becomes 0x00 0x41.
            // Surrogate pairs go out as two separate units. The caller must leave 2 * length bytes
            // from pos, and the returned value is the position after the last byte.
            bytes[pos++] = (byte)(ch >>> 8);
            bytes[pos++] = (byte)(ch & 0xff);
        }
        return pos;
    }

    public static boolean addToScore(int value, Node node) {
        if (CityLogic.skipRelease) return false;
        return addScore(value, false, (Node) node.slots[3]);
    }

    public static void rewindSlot(Node node) {
        CityLogic.rewind(node);
        Node child = (Node) node.slots[7];
        CityLogic.setMode(getIntSlot0(5, node), false, child);
    }

    public static int resolveAlias(int index, Node node) {
        // A stored 0 means no alias, so the index maps to itself.
        return (((short[]) node.slots[9])[index] != 0 ? ((short[]) node.slots[9])[index] : index);
    }

    public static Node getFirstChild(Node node) {
        return (Node) CityLogic.getObject(1, (Node) node.slots[4]);
    }

    private static void rewriteChildren(Node node) {
        for (int i = 0; i < getIntSlot6(0, node); i++) rewrite(((Node[]) node.slots[8])[i]);
    }

    public static boolean tryEmit(short a, int b, int c, Node node) {
        if (CityLogic.busy) return false;
        Node probe = new Node(130);
        insertCandidate(probe, (byte) 4, true, a, b, c, node);
        if (!isEmpty(probe)) return true;
        return false;
    }

    public static void adjustPosition(int x, int y, Node node) {
        applyShortRight(((short) (CityLogic.getAltitude(node) + x)), node);
        // getValue is read after the first call, so the y step starts from whatever the x step and
        // its clamp left.
        applyShort(((short) (getValue(node) + y)), node);
    }

    /** Scrolls the panel node by x and y: its scroll is in shorts 3 and 4. */
    public static void scrollBy(int x, int y, Node node) {
        setPrimaryValue(3, (short) (getShortSlot0(3, node) + x), node);
        setPrimaryValue(4, (short) (getShortSlot0(4, node) + y), node);
        CityLogic.markDirty(true, getCurrentContext());
    }

    public static void flushAll() {
        if (!CityLogic.locked) CityLogic.setCityPaused(true, CityLogic.getRef3(getStatusPanel(getCurrentContext())));
    }

    private static void replaceSlot(int index, Node node) {
        if (!CityLogic.pending) {
            // The old slot is released before the new one is made. Index 8 leaves the slot empty.
            releaseSlot(node);
            if (index != 8) {
                Node slot = new Node(node, index, 208);
                node.slots[1] = slot;
            }
        }
    }

    public static void copyState(Node node, Node other) {
        if (!CityLogic.dirty) {
            CityLogic.updateSelection(node, other);
            CityLogic.setFlag(true, (Node) other.slots[23]);
        }
    }

    public static void emitPair(byte a, int b, int c, boolean flag, Node node) {
        if (!CityLogic.cancelled) {
            refreshTiles(new Node(a, b, c, 146), flag, node);
        }
    }

    public static boolean isInBounds(int x, int y, Node node) {
        // Checks the given cell and the cell extent - 1 back on both axes, so extent 3 at (5, 5)
        // also checks (3, 3). Nodes for which hasNoValue holds skip the second check. The extent is
        // that of what the map's pointer (67) holds (CityLogic.estimateSize).
        return (isInRange(x, y) && (hasNoValue(node) || isInRange(x - CityLogic.estimateSize(node) + 1, y - CityLogic.estimateSize(node) + 1)) ? true : false);
    }

    public static int getWidth(byte code, Node node) {
        return (matchesParity(code, (Node) node.slots[20]) ? 3 : 5);
    }

    public static int findCode(byte code, Node node) {
        for (int i = 0; i < 5; i++) {
            // Only the first five codes are searched.
            if (code == ((byte[]) node.slots[0])[i]) return i;
        }
        return -1;
    }

    public static void setBounds(short a, short b, short c, short d, Node node) {
        int[] values = (int[]) node.slots[2];
        values[4] = a;
        values[5] = b;
        values[6] = c;
        values[7] = d;
    }

    public static boolean canFold(Node node) {
        if (CityLogic.finished) return false;
        int limit = CityLogic.computeIncome(CityLogic.getSprite(node));
        if (getIntSlot0(1, node) >= limit) return true;
        else return false;
    }

    public static void attachTable(Node node, FrameData frame, Node other) {
        initDefaults(other);
        other.slots[4] = frame;
        CityLogic.replaceChild(node, other);
        CityLogic.moveToFront(other);
    }

    public static short[] packQuad(short a, short b, short c, short d) {
        short[] values = new short[4];
        values[0] = a;
        values[1] = b;
        values[2] = c;
        values[3] = d;
        return values;
    }

    public static void decrementSlot(Node node) {
        CityLogic.setInt(2, getIntSlot0(2, node) + -1, node);
    }

    private static int computeRatio(Node node) {
        // A base stat of 0 throws ArithmeticException. A width of 40 over a base of 80 gives 50.
        return CityLogic.getIndexValue(CityLogic.getRef3(getStatusPanel(getCurrentContext()))) * 100 / CityLogic.getBaseStat(node);
    }

    private static void bumpSlot(Node node) {
        CityLogic.setArrayEntry(1, CityLogic.getInt2(1, node) + 1, node);
        setSpriteValue(0, (short) 1, node);
    }

    private static void shiftBack(Node node) {
        if (CityLogic.finished) return;
        addCapped(-CityLogic.computeIncome(CityLogic.getSprite(node)), node);
    }

    public static boolean hasPairAt(int x, int y, Node node) {
        if (!CityLogic.cancelled) {
            Node found = findAt(x, y, node);
            // Kind 2 here means opcode 146, the opcode emitPair creates.
            if (found != null && 2 == getKindByte(found) && 3 == CityLogic.stateByte(found)) return true;
            else return false;
        } else return false;
    }

    public static Node getTarget(int index, Node node) {
        return ((Node[]) node.slots[6])[index];
    }
    public static void refreshBoth(Node target, Node source) {
        // Depth is written before flags, and each is cut to its low 8 bits.
        writeByte((byte) source.depth, target);
        writeByte((byte) source.flags, target);
    }

    public static void attachChild(Node parent, Node child) {
        CityLogic.setInt(0, 1, child);
        child.slots[7] = parent;
        fillTargetList(child);
    }

    public static void applyRootSettings(Node self) {
        addUnique(self, (Node) getCurrentContext().slots[8]);
    }

    public static Node getActiveChild() {
        return CityLogic.getSprite(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
    }

    /**
     * Maps a ratio to a tier: 90 and up gives 5, 70 to 89 gives 4, 50 to 69 gives 3, 25 to 49
     * gives 2, and anything below 25 gives 0. Tier 1 is never returned here. For example, a ratio
     * of 69 gives 3.
     */
    private static byte computeTier(Node self) {
        int ratio = computeRatio(self);
        if (90 <= ratio) {
            return 5;
        } else if (70 <= ratio) {
            return 4;
        } else if (50 <= ratio) {
            return 3;
        } else if (25 <= ratio) {
            return 2;

        }
        return 0;
    }

    public static void applyWithDefault(byte key, boolean useFrame, Node node) {
        selectTable(key, useFrame, false, node);
    }

    public static void startState(int newState, Node self) {
        CityLogic.createChildPanel(self);
        self.kind = 1;
        CityLogic.setInt(5, newState, self);
    }

    private static int lookupIndex(Node self) {
        Node child = (Node) self.slots[4];
        return CityLogic.setRow(getCode(self), child);
    }

    public static boolean isReady(Node node) {
        return node.flags != 0 && 3 == getIntSlot0(1, node);
    }

    public static void releaseChildren(Node self) {
        if (CityLogic.finished) {
            return;
        }
        Node screen = (Node) self.slots[1];
        restoreCounters(screen);
        restoreCounters(CityLogic.getParentRoot(self));
    }

    public static void enterPhaseTwo(Node node) {
        CityLogic.createChildPanel(node);
        node.kind = 2;
        node.argCount = 1;
    }

    public static Node getTypeName(short index, Node root) {
        // The name of building type index among the tile set's (root, 198) texts.
        return buildingTypeName(index, root);
    }

    public static int getSlotValue(byte index, Node node) {
        // While busy, this returns 0 without reading the array, so the index is not checked.
        if (CityLogic.busy) {
            return 0;
        }
        return ((int[]) node.slots[5])[index];
    }

    public static short getSpan(Node node) {
        // Last position of a run that starts at argCount and holds flags items. For example,
        // argCount 5 and flags 3 give 7, and flags 0 gives argCount - 1.
        return (short) (node.argCount + node.flags - 1);
    }

    public static void initPrimary(byte type, Node parent) {
        // The handle is closed before slot 0 is overwritten with the new node.
        CityLogic.clearFirst(parent);
        Node node = new Node(type, 209);
        parent.slots[0] = node;
    }

    public static short getEndIndex(Node node) {
        // Same last-position rule, with kind as the start and the first short slot as the count.
        return (short) (node.kind + getShortSlot0(0, node) - 1);
    }

    public static boolean canOccupy(int x, int y, Node self) {
        if (CityLogic.cancelled) {
            return false;
        }
        // The range check runs first, so getTile is reached only for in-range coordinates.
        return isInRange(x, y) && CityLogic.isMidType(tileAt(x, y, self));
    }

    public static void setClipRect(int x, int y, int w, int h, Node node) {
        ((Graphics) node.slots[2]).setClip(x, y, w, h);
    }

    public static Task getChildAt(int index, Node node) {
        if (CityLogic.frozen) {
            return null;
        }
        return ((Task[]) node.slots[1])[index];
    }

    public static boolean hasFirstChild(Node node) {
        if (CityLogic.pending) {
            return false;
        }
        return node.slots[1] != null;
    }

    /**
     * Tier 1 is narrower (3) and tier 3 is wider (5); every other value, including out-of-range
     * ones, is 4.
     */
    private static int tierWidth(byte value) {
        switch (value) {
            case 0:
                return 4;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            default:
                return 4;
        }
    }

    public static void initInventory(Node node) {
        CityLogic.createChildPanel(node);
        Node child = new Node(232);
        node.slots[13] = child;
    }

    public static boolean isSecondaryActive(Node node) {
        if (CityLogic.finished) {
            return false;
        }
        // Only the low 8 bits of argCount count here, so a value of 256 reads as inactive.
        return (byte) node.argCount != 0;
    }

    private static int getHighWord(Node root) {
        // The arithmetic shift keeps the sign. 0x00030005 gives 3, while a negative slot value
        // gives a negative high word.
        return getIntSlot0(4, root) >> 16;
    }

    public static void initBuffers(Node node) {
        enterPhaseTwo(node);
        Node child = new Node(100);
        node.slots[9] = child;
    }

    public static boolean isTypeOne(Node node) {
        if (CityLogic.locked) {
            return false;
        }
        // The byte cast means depth 257 also matches 1.
        return (byte) node.depth == 1;
    }

    public static void triggerEvent(int type, Node node) {
        CityLogic.setInt(10, type, node);
    }

    public static int getHandle(Layout layout) {
        return layout.metrics.frames[0];
    }

    public static boolean isInRange(int x, int y) {
        if (CityLogic.cancelled) {
            return false;
        }
        // Lower bounds are inclusive and upper bounds are exclusive: x runs 23 to 72 (50 columns)
        // and y runs 13 to 57 (45 rows).
        return 23 <= x && x < 73 && 13 <= y && y < 58;
    }

    public static Node createFromByte(byte value) {
        byte[] bytes = new byte[2];
        bytes[0] = value;
        bytes[1] = 0;
        return new Node(bytes);
    }

    public static Node getSidePanel(Node self) {
        return (Node) self.slots[23];
    }

    public static Node getOverlay(Node self) {
        return (Node) self.slots[25];
    }

    public static Node getTarget(Node node) {
        if (CityLogic.locked) {
            return null;
        }
        return (Node) node.slots[2];
    }

    public static int getDefaultSize() {
        return 4;
    }

    public static void clearFlag(int flagIndex, Node node) {
        CityLogic.setMode(flagIndex, false, node);
    }

    public static Node getSource(Node node) {
        if (CityLogic.locked) {
            return null;
        }
        return (Node) node.slots[3];
    }

    public static boolean canActivate(Node self) {
        return isReady(self) && hasLinkedChild(self);
    }

    public static Node getFooter(Node self) {
        return (Node) self.slots[15];
    }

    private static void applyTimeout(byte type, Node node) {
        CityLogic.addEntry(type, 2000, node);
    }

    public static Node getPrimaryTarget(Node node) {
        if (CityLogic.skipRelease) {
            return null;
        }

        return (Node) node.slots[2];
    }

    // Reads two bytes as a big-endian short.
    public static short readShort(Node node) {
        short hi = (short) (CityLogic.readByte(node) << 8 & 0xff00);
        // The 0xff mask stops a negative byte from sign-extending over the high byte. With it,
        // 0x12 followed by 0x80 gives 0x1280.
        short lo = (short) (CityLogic.readByte(node) & 0xff);
        return (short) (hi | lo);
    }

    public static Node getSecondarySource(Node node) {
        if (CityLogic.finished) {
            return null;
        }
        return (Node) node.slots[3];
    }

    public static Node getStatusPanel(Node self) {
        return (Node) self.slots[16];
    }

    public static Node getSlot1Node(Node self) {
        if (CityLogic.skipRelease) {
            return null;
        }

        return (Node) self.slots[1];
    }

    public static void setSlotValue(byte index, int value, Node node) {
        ((int[]) node.slots[5])[index] = value;
    }

    public static void clampCode(Task task) {
        // Only codes whose level exceeds 2 are replaced. All others are left untouched.
        if (CityLogic.levelFor(task.level) > 2) {
            byte min = 0;
            byte max = 2;
            task.level = CityLogic.interpolate(min, max);
        }
    }

    /**
     * Adds the widths of all tiers below target, so target 0 gives 0 and target 3 gives 4 + 3 + 4
     * = 11. The loop stops on equality, so a negative target is reached only after the byte
     * counter wraps past 127.
     */
    private static int sumTiers(byte target) {
        int sum = 0;
        for (byte i = 0; i != target; i++) {
            sum += tierWidth(i);
        }
        return sum;
    }

    public static boolean isValidType(byte type) {
        if (CityLogic.cancelled) {
            return false;
        }
        return !CityLogic.isBasicType(type) && !isSpecial(type);
    }

    public static Node getCurrentContext() {
        return (Node) CityLogic.activeNode.slots[1];
    }

    public static boolean hasType(Node node) {
        return node.depth != 0;
    }

    public static void initSprites(Node node) {
        CityLogic.clearPending(node);
        Node child = new Node(240);
        node.slots[6] = child;
        // The status bar is shown in the view, which draws its children last (renderDefault).
        link(node, child);
    }

    public static Node resolveTarget(Node node) {
        if (CityLogic.skipRelease) {
            return null;
        }
        return CityLogic.getSibling(getPrimaryTarget(node));
    }

    private static int getLastIndex(Node node) {
        if (CityLogic.cancelled) {
            return 0;
        }
        return CityLogic.getAmount(node) - 1;
    }

    public static boolean hasCount(Node screen) {
        return screen.flags != 0;
    }

    // Walks up to the topmost ancestor and checks whether it is the current context.
    public static boolean isRoot(Node self) {
        // Because this is a do-while, a start node with no selected child is itself compared with
        // the current context.
        Node last;
        do {
            last = self;
            self = CityLogic.getSelectedChild(self);
        } while (self != null);
        return last == getCurrentContext();
    }

    public static byte getCountByte(Node screen) {
        return (byte) screen.flags;
    }

    public static boolean isCompleted(Node node) {
        return hasNoValue(node) && isSingleChild(node);
    }

    public static void setSpeed(byte value, Node node) {
        setPrimaryValue(8, (short) value, node);
    }

    public static boolean hasActiveCount(Node node) {
        if (CityLogic.finished) {
            return false;
        }
        return node.flags != 0;
    }

    public static int getLevelStat(byte level, Node node) {
        // The stat index is offset by 20, so level 3 looks up 23.
        return CityLogic.getStat(20 + level - 0, node);
    }

    public static short[] makePair(short a, short b) {
        short[] values = new short[2];
        values[0] = a;
        values[1] = b;
        return values;
    }

    public static int computeOffset(int width, int height) {
        if (CityLogic.visible) {
            return 0;
        }
        // Each unit of height weighs 4 and each unit of width weighs 1, so 3 by 2 gives 11. While
        // visible is set this returns 0.
        return width * 1 + height * 4;
    }

    public static int getSecondValue(Node node) {
        return CityLogic.getInt2(2, node);
    }

    public static boolean isSingleType(Node node) {
        return (byte) node.depth == 1;
    }

    public static int getTimerValue(Node node) {
        return getIntSlot0(6, node);
    }

    public static short getSecondShort(Node node) {
        return getShortSlot0(1, node);
    }

    public static boolean isBasicTileAt(int x, int y, Node self) {
        if (CityLogic.cancelled) {
            return false;
        }
        return CityLogic.isBasicType(tileAt(x, y, self));
    }

    public static short getBoundary(Node node) {
        return readVarShort(node);
    }

    public static int getHighestIndex(Node node) {
        return getIntSlot0(2, node);
    }

    public static short getThirdShort(Node node) {
        return getShortSlot0(2, node);
    }

    public static short getFirstShort(Node node) {
        return getShortSlot0(0, node);
    }

    public static short getCode(Node node) {
        return node.kind;
    }

    public static int getFifthValue(Node node) {
        return getIntSlot0(5, node);
    }

    public static short getEntryHigh(int index, FrameData frame) {
        // Each entry is 8 shorts wide, with the high value at offset 4. Index 2 reads values[20].
        int offset = (index * 8);
        return frame.frames[4 + offset];
    }

    public static short getEntryLow(int index, FrameData frame) {
        // The low value sits at offset 2 of the same 8-short entry. Index 2 reads values[18].
        int offset = index * 8;
        return frame.frames[2 + offset];
    }

    public static boolean isMidRange(byte level) {
        if (CityLogic.finished) {
            return false;
        }
        // Both ends are inclusive: levels 5 through 9.
        return 5 <= level && level <= 9;
    }

    public static boolean isSpecial(byte type) {
        if (CityLogic.cancelled) {
            return false;
        }
        // Both bounds are 43, so only type 43 qualifies.
        return 43 <= type && type <= 43;
    }

    public static void setSpriteValue(int index, short value, Node node) {
        ((short[]) node.slots[6])[index] = value;
    }

    public static void setSlotIndex(int index, int value, Node node) {
        ((int[]) node.slots[5])[index] = value;
    }
  /**
   * Rewrites a node in place according to its opcode. It fills slots from CityLogic lookups and
   * recurses into child nodes held in slots. Every slot cast must match what the opcode stores
   * there, or a ClassCastException is thrown.
   */
  public static void rewrite(Node node) {
    switch (node.opcode) {
      case 9:
        // When finished is set, the child in slot 1 is not rewritten at all. The other flag checks
        // below skip their whole case in the same way.
        if (CityLogic.finished)
          break;
        rewrite((Node) node.slots[1]);
        break;
      case 10:
      case 36:
        rewrite((Node) node.slots[3]);
        rewrite((Node) node.slots[5]);
        break;
      case 12:
        if (CityLogic.pending)
          break;
        // The child is rewritten only when pending is false and checkReady accepts the node.
        if (checkReady(node))
          rewrite((Node) node.slots[1]);
        break;
      case 16:
        CityLogic.assignChildAlt(node);
        break;
      case 21: {
          if (CityLogic.cancelled)
            break;
          // loadTiles reads the data behind slot 9 and applyState lets go of the pack in slot 8. Both
          // slots are nulled only afterwards, so a second pass over the same node finds them null.
          loadTiles((byte[]) CityLogic.getObject(0, (Node) node.slots[9]), node);
          // The pre-placed buildings of the map (tiles 44..94) stand on it; a player's city (its
          // flags) takes them into its town once the town is on the map (update 195, step 2).
          if (node.flags == 0) {
            CityLogic.updateTiles(false, node);
          }
          Node current = getFooter(getCurrentContext());
          CityLogic.applyState((Node) node.slots[8], current);
          node.slots[9] = null;
          node.slots[8] = null;
        }
        break;
      case 23:
      case 48:
        CityLogic.initLinks(node);
        break;
      case 30: {
          CityLogic.assignChild(node);
          setOperand((Node) CityLogic.getObject(2, (Node) node.slots[4]), (Node) node.slots[13]);
          Node item = (Node) CityLogic.getObject(14, (Node) node.slots[4]);
          Node walkTarget = (Node) node.slots[11];
          walkTarget.slots[3] = item;
          // Following the same pattern as cases 53, 133 and 153, the object is first visited
          // against slot 2 of the node in slot 10, and only then stored into slot 2 of the node in
          // slot 12.
          Node child = (Node) CityLogic.getObject(15, (Node) node.slots[4]);
          Node walkVal = (Node) node.slots[10];
          walkVal = (Node) walkVal.slots[2];
          CityLogic.replaceChild(child, walkVal);
          Node walkTarget2 = (Node) node.slots[12];
          walkTarget2.slots[2] = child;
          Node o3 = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          node.slots[14] = o3;
        }
        break;
      case 38: {
          rewriteChildren(node);
          node.slots[11] = (Node) CityLogic.getObject(0, (Node) node.slots[10]);
          node.slots[13] = (Node) CityLogic.getObject(2, (Node) node.slots[10]);
          node.slots[15] = (Node) CityLogic.getObject(5, (Node) node.slots[10]);
          Node source = (Node) node.slots[10];
          // The value from getShortSlot0 is cast to byte before the offset is added, so only its
          // low 8 bits count, as a signed value. A value of 3 reads index 10, while 200 becomes
          // -56 and gives index -49.
          Node text = (Node) CityLogic.getObject(7 + (byte) getShortSlot0(6, node), source);
          Node label = (Node) node.slots[15];
          Node newNode = new Node(text, 163);
          linkNode(newNode, label);
          Node parent = (Node) CityLogic.getObject(6, (Node) node.slots[10]);
          attachChild(parent, (Node) node.slots[14]);
          Node operand = (Node) CityLogic.getObject(1, (Node) node.slots[10]);
          setOperand(operand, (Node) node.slots[14]);
          node.slots[16] = operand;
        }
        break;
      case 41:
        CityLogic.initCollections(node);
        break;
      case 44:
      case 93:
      case 139:
      case 215:
        resetLinks(node);
        break;
      case 45:
      case 174:
      case 220:
        CityLogic.assignChild(node);
        break;
      case 46:
        initSlots(node);
        break;
      case 53: {
          CityLogic.assignChild(node);
          Node item = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          setOperand(item, (Node) node.slots[12]);
          item = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          attachChild(item, (Node) node.slots[12]);
          item = (Node) CityLogic.getObject(8, (Node) node.slots[4]);
          Node holder = (Node) node.slots[10];
          holder.slots[3] = item;
          item = (Node) CityLogic.getObject(9, (Node) node.slots[4]);
          holder = (Node) node.slots[9];
          holder = (Node) holder.slots[2];
          // Here the node in slot 9 provides the slot 2 value that is visited, and the result is
          // stored into the node in slot 11.
          CityLogic.replaceChild(item, holder);
          holder = (Node) node.slots[11];
          holder.slots[2] = item;
        }
        break;
      case 54:
      case 84: {
          FrameData asset = (FrameData) CityLogic.getObject(0, (Node) node.slots[2]);
          node.slots[0] = asset;
        }
        break;
      case 62: {
          Node source = (Node) node.slots[10];
          initNodes(node);
          node.slots[19] = (Node) CityLogic.getObject(2, source);
          node.slots[23] = (Node) CityLogic.getObject(4, source);
          node.slots[25] = (Node) CityLogic.getObject(3, source);
          node.slots[18] = (Node) CityLogic.getObject(5, source);
          node.slots[24] = (Node) CityLogic.getObject(6, source);
          node.slots[27] = (Node) CityLogic.getObject(7, source);
          node.slots[21] = (Node) CityLogic.getObject(8, source);
          Node text = (Node) CityLogic.getObject(0, (Node) node.slots[17]);
          Node label = (Node) node.slots[25];
          linkNode(new Node(text, 163), label);
        }
        break;
      case 66: {
          CityLogic.initAllNodeSlots(node);
          Node overlay = getOverlay(getCurrentContext());
          setIntEntry(2, CityLogic.getTableInt(5, overlay), node);
          // A table value of -1 counts as unset. Only in that case does entry 2 get the value 20,
          // and table slot 5 is then written from getIntSlot6(2, node), so later passes take the
          // first branch.
          boolean isSet = false;
          if (CityLogic.getTableInt(5, overlay) != -1)
            isSet = true;
          if (!isSet) {
            setIntEntry(2, 20, node);
            CityLogic.setIntAt(5, getIntSlot6(2, node), overlay);
          }
        }
        break;
      // These opcodes are listed with an empty body so that they are left untouched instead of
      // reaching the default unlink.
      case 68:
      case 110:
      case 121:
        break;
      case 73: {
          FrameData frame = (FrameData) CityLogic.getObject(3, (Node) node.slots[3]);
          node.slots[1] = frame;
        }
        break;
      case 74: {
          initNodes(node);
          Node item = (Node) CityLogic.getObject(2, (Node) node.slots[10]);
          node.slots[20] = item;
          item = (Node) CityLogic.getObject(3, (Node) node.slots[10]);
          node.slots[26] = item;
          item = (Node) CityLogic.getObject(4, (Node) node.slots[10]);
          node.slots[25] = item;
          item = (Node) CityLogic.getObject(5, (Node) node.slots[10]);
          node.slots[22] = item;
          // The arrays in slots 21, 27, 19, 18, 24, 17 and 23 are filled, not created, and must
          // already exist. Their ranges are 7..9, 13..21, 22..30, 31..36, 37..42, 43..48 and
          // 49..51 respectively.
          for (int i = 0; i < 3; ++i) {
            ((Node[]) node.slots[21])[i] = (Node) CityLogic.getObject(7 + i, (Node) node.slots[10]);
          }
          for (int i = 0; i < 9; ++i) {
            ((Node[]) node.slots[27])[i] = (Node) CityLogic.getObject(13 + i, (Node) node.slots[10]);
            ((Node[]) node.slots[19])[i] = (Node) CityLogic.getObject(22 + i, (Node) node.slots[10]);
          }
          for (int i = 0; i < 6; ++i) {
            ((Node[]) node.slots[18])[i] = (Node) CityLogic.getObject(31 + i, (Node) node.slots[10]);
          }
          item = (Node) CityLogic.getObject(10, (Node) node.slots[10]);
          node.slots[14] = item;
          item = (Node) CityLogic.getObject(11, (Node) node.slots[10]);
          node.slots[15] = item;
          for (int i = 0; i < 6; ++i) {
            ((Node[]) node.slots[24])[i] = (Node) CityLogic.getObject(37 + i, (Node) node.slots[10]);
            ((Node[]) node.slots[17])[i] = (Node) CityLogic.getObject(43 + i, (Node) node.slots[10]);
          }
          for (int i = 0; i < 3; ++i) {
            ((Node[]) node.slots[23])[i] = (Node) CityLogic.getObject(49 + i, (Node) node.slots[10]);
          }
          // Index 6 is read last and attached to slot 13, which this case does not assign itself.
          attachChild((Node) CityLogic.getObject(6, (Node) node.slots[10]), (Node) node.slots[13]);
        }
        break;
      case 76: {
          // When dirty is set the whole case is skipped, including rewriteChildren, so every
          // slot keeps its earlier value.
          if (CityLogic.dirty)
            break;
          rewriteChildren(node);
          Node source = (Node) node.slots[10];
          node.slots[32] = (Node) CityLogic.getObject(0, source);
          node.slots[20] = (Node) CityLogic.getObject(2, source);
          node.slots[34] = (Node) CityLogic.getObject(1, source);
          node.slots[23] = (Node) CityLogic.getObject(4, source);
          node.slots[12] = (Node) CityLogic.getObject(6, source);
          node.slots[33] = (Node) CityLogic.getObject(7, source);
          node.slots[22] = (Node) CityLogic.getObject(13, source);
          node.slots[14] = (Node) CityLogic.getObject(24, source);
          for (int i = 0; i < 5; i++) {
            ((Node[]) node.slots[29])[i] = (Node) CityLogic.getObject(8 + i, source);
          }
          for (int i = 0; i < 4; i++) {
            // Row i, column j reads index 25 + i*5 + j. This covers 25..44, where i = 3 and j = 4
            // gives 44, and it ends just before index 45 is read into slot 11.
            for (int j = 0; j < 5; j++) {
              ((Node[][]) node.slots[17])[i][j] = (Node) CityLogic.getObject(25 + i * 5 + j, source);
            }
          }
          node.slots[13] = (Node) CityLogic.getObject(14, source);
          // Indices 15..23 are split three ways: 15 + i, 18 + i and 21 + i for i from 0 to 2.
          for (int i = 0; i < 3; i++) {
            ((Node[]) node.slots[35])[i] = (Node) CityLogic.getObject(15 + i, source);
            ((Node[]) node.slots[16])[i] = (Node) CityLogic.getObject(18 + i, source);
            ((Node[]) node.slots[15])[i] = (Node) CityLogic.getObject(21 + i, source);
          }
          node.slots[11] = (Node) CityLogic.getObject(45, source);
          node.slots[31] = (Node) CityLogic.getObject(5, source);
          // Slot 36 holds a short[], not a Node, so anything reading it must cast it to that type.
          short[] shorts = (short[]) CityLogic.getObject(47, source);
          node.slots[36] = shorts;
          node.slots[24] = (Node) CityLogic.getObject(50, source);
          node.slots[25] = (Node) CityLogic.getObject(49, source);
          node.slots[26] = (Node) CityLogic.getObject(48, source);
          // Slot 21 is not assigned in this case, so it must already hold the operand before this
          // call.
          setOperand((Node) node.slots[32], (Node) node.slots[21]);
        }
        break;
      case 78: {
          FrameData frame = (FrameData) CityLogic.getObject(0, (Node) ((Node) node.slots[2]).slots[1]);
          node.slots[0] = frame;
        }
        break;
      case 79: {
          // The array is sized from getIntSlot6(1, node), and the loop below re-reads that count
          // on each iteration, so the two must agree. With a count of 3 it reads indices 15..17,
          // just below the range starting at 18.
          Node[] entries = new Node[getIntSlot6(1, node)];
          node.slots[7] = entries;
          Node source = (Node) ((Node) node.slots[14]).slots[1];
          for (int i = 0; i < getIntSlot6(1, node); i++) {
            ((Node[]) node.slots[7])[i] = (Node) CityLogic.getObject(15 + i, source);
          }
          // The arrays in slots 10 and 16 are filled, not created, so they must already hold at
          // least getIntSlot6(2, node) and getIntSlot6(4, node) entries.
          for (int i = 0; i < getIntSlot6(2, node); i++) {
            ((Node[]) node.slots[10])[i] = (Node) CityLogic.getObject(18 + i, source);
          }
          for (int i = 0; i < getIntSlot6(4, node); i++) {
            ((Node[]) node.slots[16])[i] = (Node) CityLogic.getObject(24 + i, source);
          }
          node.slots[15] = (Node) CityLogic.getObject(32, source);
          for (int i = 0; i < 3; i++) {
            ((Node[]) node.slots[9])[i] = (Node) CityLogic.getObject(28 + i, source);
          }
          node.slots[8] = (Node) CityLogic.getObject(33, source);
          node.slots[17] = (Node) CityLogic.getObject(34, source);
          // Slot 17 must be set before slot 18 is built from it. The new node gets a
          // back-reference to this node in its slot 1, with int 1 set to 3000 and int 0 set to 0.
          node.slots[18] = new Node((Node) node.slots[17], 33);
          CityLogic.setInt(1, 3000, (Node) node.slots[18]);
          Node timer = (Node) node.slots[18];
          timer.slots[1] = node;
          CityLogic.setInt(0, 0, timer);
          for (int i = 0; i < 5; i++) {
            ((Node[]) node.slots[11])[i] = (Node) CityLogic.getObject(35 + i, source);
          }
          for (int i = 0; i < 5; i++) {
            ((Node[]) node.slots[12])[i] = (Node) CityLogic.getObject(40 + i, source);
          }
          for (int i = 0; i < 2; i++) {
            ((Node[]) node.slots[13])[i] = (Node) CityLogic.getObject(45 + i, source);
          }
          node.slots[19] = (Node) CityLogic.getObject(31, (Node) ((Node) node.slots[14]).slots[1]);
          // The previous node in slot 20 has its slots cleared before it is replaced, so a
          // repeated rewrite leaves no populated leftover behind.
          if (node.slots[20] != null) {
            clearSlots((Node) node.slots[20]);
            node.slots[20] = null;
          }
          node.slots[20] = new Node((Node) node.slots[19], 108);
        }
        break;
      case 80: {
          if (CityLogic.suspended)
            break;

          resetLinks(node);
          FrameData left = (FrameData) CityLogic.getObject(14, (Node) node.slots[4]);
          Node child = (Node) node.slots[14];
          Node target = getCurrentContext();
          target = getStatusPanel(target);
          target = getPrimaryTarget(target);
          target = CityLogic.getSibling(target);

          // Slot 10 of the child in slot 14 is set before the recursive call. That child's own
          // rewrite, which in many cases reads slot 10 as its source, then sees the new node.
          Node source = new Node(target, (Node) child.slots[7], left);
          child.slots[10] = source;

          // The recursion happens between building the child's node and reading index 50, so that
          // read comes after the child is rewritten.
          rewrite((Node) node.slots[14]);
          descendToOperand((Node) node.slots[12]);

          Node item = (Node) CityLogic.getObject(50, (Node) node.slots[4]);
          node.slots[20] = item;
        }
        break;
      case 82: {
          CityLogic.assignChild(node);
          node.slots[14] = (Node) CityLogic.getObject(9, (Node) node.slots[4]);
          Node operand = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          node.slots[11] = (Node) CityLogic.getObject(6, (Node) node.slots[4]);
          setOperand(operand, (Node) node.slots[12]);
          ((Node) node.slots[9]).slots[3] = operand;
        }
        break;
      case 87:
      case 235:
        resetLinks(node);
        break;
      case 90: {
          Node source = (Node) ((Node) node.slots[0]).slots[1];
          node.slots[1] = new Node((Node) CityLogic.getObject(1, source), 33);
          node.slots[2] = (Node) CityLogic.getObject(0, source);
          boolean french = false;
          // Direction 5 selects the variant passed to applyState. Cases 96 and 216 make the same
          // check.
          if (getDirection((Node) getCurrentContext().slots[19]) == 5)
            french = true;
          applyState(french, node);
        }
        break;
      case 92: {
          for (int i = 0; i < 7; ++i) {
            ((Node[]) node.slots[1])[i] = (Node) CityLogic.getObject(0 + i, (Node) node.slots[3]);
          }
          Node item = (Node) CityLogic.getObject(7, (Node) node.slots[3]);
          node.slots[0] = item;
        }
        break;
      case 95: {
          CityLogic.assignChild(node);
          Node operand = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          setOperand(operand, (Node) node.slots[11]);
          attachChild((Node) CityLogic.getObject(3, (Node) node.slots[4]), (Node) node.slots[11]);
          Node holder = (Node) node.slots[10];
          holder.slots[3] = operand;
        }
        break;
      case 96: {
          resetLinks(node);
          Node target = (Node) CityLogic.getObject(1, (Node) node.slots[4]);
          FrameData asset;
          // Index 3 is used for direction 5 and index 2 for every other direction.
          if (getDirection((Node) getCurrentContext().slots[19]) == 5)
            asset = (FrameData) CityLogic.getObject(3, (Node) node.slots[4]);
          else
            asset = (FrameData) CityLogic.getObject(2, (Node) node.slots[4]);
          CityLogic.applyAsset(asset, target);
        }
        break;
      case 97:
        // The children in slots 6, 12 and 8 are rewritten, in that order, before any value is read
        // from slot 14.
        rewrite((Node) node.slots[6]);
        rewrite((Node) node.slots[12]);
        rewrite((Node) node.slots[8]);
        node.slots[19] = (Node) CityLogic.getObject(1, (Node) node.slots[14]);
        node.slots[15] = (Node) CityLogic.getObject(2, (Node) node.slots[14]);
        node.slots[18] = (Node) CityLogic.getObject(48, (Node) node.slots[14]);
        node.slots[17] = (Node) CityLogic.getObject(49, (Node) node.slots[14]);
        break;
      case 111:
        for (int i = 0; i < 5; i++)
          ((FrameData[]) node.slots[4])[i] = (FrameData) CityLogic.getObject(0 + i, (Node) node.slots[8]);
        break;
      case 115:
        initNodes(node);
        break;
      case 124: {
          rewriteChildren(node);
          Node item = (Node) CityLogic.getObject(51, (Node) node.slots[10]);
          node.slots[11] = item;
          item = (Node) CityLogic.getObject(52, (Node) node.slots[10]);
          node.slots[12] = item;
          item = (Node) CityLogic.getObject(54, (Node) node.slots[10]);
          node.slots[15] = item;
          item = (Node) CityLogic.getObject(53, (Node) node.slots[10]);
          node.slots[13] = item;
          setOperand((Node) node.slots[12], (Node) node.slots[14]);
        }
        break;
      case 133: {
          CityLogic.assignChild(node);
          Node item = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          Node target = (Node) node.slots[13];
          setOperand(item, target);
          item = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          Node holder = (Node) node.slots[11];
          holder.slots[3] = item;

          item = (Node) CityLogic.getObject(4, (Node) node.slots[4]);
          holder = (Node) node.slots[10];
          holder = (Node) holder.slots[2];

          CityLogic.replaceChild(item, holder);
          holder = (Node) node.slots[12];
          holder.slots[2] = item;
        }
        break;
      case 142:
      case 241:
        CityLogic.initAllNodeSlots(node);
        break;
      case 152: {
          Node item = (Node) CityLogic.getObject(0, (Node) ((Node) node.slots[1]).slots[1]);
          ((Node[]) node.slots[0])[0] = item;
          item = (Node) CityLogic.getObject(1, (Node) ((Node) node.slots[1]).slots[1]);
          ((Node[]) node.slots[0])[1] = item;
        }
        break;
      case 153: {
          CityLogic.assignChild(node);
          Node item = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          setOperand(item, (Node) node.slots[13]);
          item = (Node) CityLogic.getObject(4, (Node) node.slots[4]);
          attachChild(item, (Node) node.slots[13]);
          item = (Node) CityLogic.getObject(6, (Node) node.slots[4]);
          ((Node) node.slots[11]).slots[3] = item;
          item = (Node) CityLogic.getObject(8, (Node) node.slots[4]);
          Node holder = (Node) node.slots[10];
          holder = (Node) holder.slots[2];
          CityLogic.replaceChild(item, holder);
          ((Node) node.slots[12]).slots[2] = item;
        }
        break;
      case 155: {
          rewriteChildren(node);
          node.slots[11] = (Node) CityLogic.getObject(3, (Node) node.slots[10]);
          for (int i = 0; i < 8; ++i) {
            ((Node[]) node.slots[13])[i] = (Node) CityLogic.getObject(4 + i, (Node) node.slots[10]);
            // The choices are shown in the picker's box (refreshLayout shows those of its mode).
            if (node.opcode == 155) {
              CityLogic.replaceChild((Node) node.slots[11], ((Node[]) node.slots[13])[i]);
            }
          }
          // The picker draws its box (renderDefault draws a screen's children, slots[8]).
          if (node.opcode == 155 && getIntSlot6(0, node) == 0) {
            CityLogic.addChild((Node) node.slots[11], node);
          }
          Node left3p = (Node) CityLogic.getObject(12, (Node) node.slots[10]);
          Node right3p = (Node) CityLogic.getObject(13, (Node) node.slots[10]);
          node.slots[12] = right3p;
          node.slots[14] = new Node(left3p, 300, 33);
        }
        break;
      case 167:
        rewriteChildren(node);
        break;
      case 173: {
          CityLogic.initLinks(node);
          Node item = (Node) CityLogic.getObject(48, (Node) node.slots[4]);
          node.slots[14] = item;
        }
        break;
      case 176: {
          CityLogic.initCollections(node);
          Node item = (Node) CityLogic.getObject(15, (Node) node.slots[10]);
          node.slots[19] = item;
          item = (Node) CityLogic.getObject(20, (Node) node.slots[10]);
          node.slots[23] = item;
          item = (Node) CityLogic.getObject(21, (Node) node.slots[10]);
          node.slots[21] = item;
        }
        break;
      case 177: {
          CityLogic.initNodeSlots(node);
          Node item = (Node) CityLogic.getObject(17, (Node) node.slots[10]);
          node.slots[19] = item;
          item = (Node) CityLogic.getObject(19, (Node) node.slots[10]);
          node.slots[23] = item;
          for (int i = 0; i < 8; ++i) {
            ((FrameData[]) node.slots[21])[i] = (FrameData) CityLogic.getObject(4 + i, (Node) node.slots[10]);
          }
          // This loop runs exactly once and reads only index 14 into element 0.
          for (int i = 0; i < 1; ++i) {
            ((FrameData[]) node.slots[20])[i] = (FrameData) CityLogic.getObject(14 + i, (Node) node.slots[10]);
          }
        }
        break;
      case 181:
        CityLogic.initHandles(node);
        break;
      case 189:
        rewrite((Node) node.slots[6]);
        break;
      case 192: {
          FrameData frame = (FrameData) CityLogic.getObject(0, (Node) ((Node) node.slots[4]).slots[1]);
          node.slots[1] = frame;
          Layout resource = (Layout) CityLogic.getObject(12, (Node) ((Node) node.slots[5]).slots[1]);
          node.slots[3] = resource;
        }
        break;
      case 193: {
          CityLogic.initHandles(node);
          // The previous node in slot 8 is cleared in the same way before slot 7 is wrapped into a
          // new one.
          if (node.slots[8] != null) {
            clearSlots((Node) node.slots[8]);
            node.slots[8] = null;
          }
          Node n = new Node(((Node) node.slots[7]), 108);
          node.slots[8] = n;
        }
        break;
      case 195:
        if (CityLogic.skipRelease)
          break;
        rewrite((Node) node.slots[5]);
        rewrite((Node) node.slots[3]);
        break;
      case 198: {
          // Indices 0..49 go into the array in slot 1, which needs at least 50 entries. Index 50
          // goes to slot 0 separately.
          for (int i = 0; i < 50; i++)
            ((Node[]) node.slots[1])[i] = (Node) CityLogic.getObject(i, (Node) node.slots[4]);
          Node last = (Node) CityLogic.getObject(50, (Node) node.slots[4]);
          node.slots[0] = last;
        }
        break;
      case 201: {
          Node item = (Node) CityLogic.getObject(0, (Node) ((Node) node.slots[4]).slots[1]);
          node.slots[6] = item;
          Node source = (Node) ((Node) node.slots[3]).slots[1];
          Layout first = (Layout) CityLogic.getObject(6, source);
          node.slots[1] = first;
          Layout second = (Layout) CityLogic.getObject(9, source);
          node.slots[2] = second;
        }
        break;
      case 208: {
          Node item = (Node) CityLogic.getObject(5, (Node) ((Node) node.slots[2]).slots[1]);
          node.slots[1] = item;
        }
        break;
      case 210: {
          if (CityLogic.visible)
            break;
          rewrite((Node) node.slots[6]);
          for (int i = 0; i < 8; ++i) {
            ((FrameData[]) node.slots[10])[i] = (FrameData) CityLogic.getObject(1 + i, (Node) node.slots[19]);
          }
          Node item = (Node) CityLogic.getObject(18, (Node) node.slots[19]);
          node.slots[22] = item;
          item = (Node) CityLogic.getObject(10, (Node) node.slots[19]);
          node.slots[14] = item;
          item = (Node) CityLogic.getObject(11, (Node) node.slots[19]);
          node.slots[15] = item;
          FrameData frame = (FrameData) CityLogic.getObject(21, (Node) node.slots[19]);
          node.slots[11] = frame;
          item = (Node) CityLogic.getObject(12, (Node) node.slots[19]);
          node.slots[23] = item;
          item = (Node) CityLogic.getObject(13, (Node) node.slots[19]);
          node.slots[21] = item;
          item = (Node) CityLogic.getObject(14, (Node) node.slots[19]);
          node.slots[20] = item;
        }
        break;
      case 216: {
          boolean french = false;
          if (getDirection((Node) getCurrentContext().slots[19]) == 5)
            french = true;

          setSource(french, node);
        }
        break;
      case 224:
        resetLinks(node);
        rewrite((Node) node.slots[10]);
        for (int i = 0; i < 3; i++)
          ((Node[]) node.slots[13])[i] = (Node) CityLogic.getObject(15 + i, (Node) node.slots[4]);
        break;
      case 227: {
          CityLogic.assignChild(node);
          Node source = (Node) node.slots[4];
          Node item = (Node) CityLogic.getObject(1, source);
          node.slots[16] = item;
          item = (Node) CityLogic.getObject(2, source);
          node.slots[14] = item;
          item = (Node) CityLogic.getObject(11, source);
          node.slots[12] = item;
          item = (Node) CityLogic.getObject(12, source);
          node.slots[13] = item;
          item = (Node) CityLogic.getObject(13, source);
          node.slots[19] = item;
          item = (Node) CityLogic.getObject(14, source);
          node.slots[15] = item;
          item = (Node) CityLogic.getObject(16, source);
          node.slots[23] = item;
          item = (Node) CityLogic.getObject(15, source);
          node.slots[24] = item;
          // Each pass reads one FrameData from 3 + i and three nodes from 17 + 3*i, 17 + 3*i + 1
          // and 17 + 3*i + 2. For example, i = 0 reads 17..19 and i = 7 reads 38..40. Element 8 of
          // each array then comes from indices 41..44, so all four arrays need at least 9 entries.
          for (int i = 0; i < 8; ++i) {
            ((FrameData[]) node.slots[11])[i] = (FrameData) CityLogic.getObject(3 + i, source);
            ((Node[]) node.slots[22])[i] = (Node) CityLogic.getObject(17 + 3 * i, source);
            ((Node[]) node.slots[21])[i] = (Node) CityLogic.getObject(17 + 3 * i + 1, source);
            ((Node[]) node.slots[20])[i] = (Node) CityLogic.getObject(17 + 3 * i + 2, source);
          }
          ((FrameData[]) node.slots[11])[8] = (FrameData) CityLogic.getObject(41, source);
          ((Node[]) node.slots[22])[8] = (Node) CityLogic.getObject(42, source);
          ((Node[]) node.slots[21])[8] = (Node) CityLogic.getObject(43, source);
          ((Node[]) node.slots[20])[8] = (Node) CityLogic.getObject(44, source);
          item = (Node) CityLogic.getObject(45, source);
          setOperand(item, (Node) node.slots[17]);
          // This must run after all nine entries of slot 22 are filled, because it is passed a
          // count of 9.
          setArrays((Node[]) node.slots[22], 9, (Node) node.slots[16], 7, (Node) node.slots[17]);
          item = (Node) CityLogic.getObject(46, source);
          ((Node) node.slots[9]).slots[3] = item;
          item = (Node) CityLogic.getObject(47, source);
          item = new Node(item, 1680, 33);
          node.slots[25] = item;
        }
        break;
      case 228:
        initSlots(node);
        break;
      case 230: {
          CityLogic.assignChild(node);
          node.slots[13] = (Node) CityLogic.getObject(1, (Node) node.slots[4]);
          node.slots[12] = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          Node template = (Node) CityLogic.getObject(4, (Node) node.slots[4]);
          // Each of the six entries is a new node from the same template, with " - " appended
          // first and then the text at 5 + i*2. Slot 15 gets the following index, so i = 5 uses 15
          // and 16, just before 17 and 18 are read below.
          for (int i = 0; i < 6; i++) {
            Node entry = new Node(template, 163);
            CityLogic.fromBytes(CityLogic.fromString(" - "), entry);
            CityLogic.fromBytes((Node) CityLogic.getObject(5 + i * 2, (Node) node.slots[4]), entry);
            CityLogic.cloneState(entry, ((Node[]) node.slots[16])[i]);
            ((Node[]) node.slots[15])[i] = (Node) CityLogic.getObject(5 + i * 2 + 1, (Node) node.slots[4]);
          }
          setOperand((Node) CityLogic.getObject(3, (Node) node.slots[4]), (Node) node.slots[14]);
          Node item = (Node) CityLogic.getObject(17, (Node) node.slots[4]);
          ((Node) node.slots[10]).slots[3] = item;
          Node child = (Node) CityLogic.getObject(18, (Node) node.slots[4]);
          CityLogic.replaceChild(child, (Node) ((Node) node.slots[9]).slots[2]);
          ((Node) node.slots[11]).slots[2] = child;
          // This runs last so that all six entries of slot 16 are already bound.
          setArrays((Node[]) node.slots[16], 6, (Node) node.slots[13], 0, (Node) node.slots[14]);
        }
        break;
      case 237: {
          CityLogic.assignChild(node);
          Node source = (Node) node.slots[4];
          node.slots[11] = (Node) CityLogic.getObject(1, source);
          Node operand = (Node) CityLogic.getObject(2, source);
          setOperand(operand, (Node) node.slots[12]);
          ((Node) node.slots[10]).slots[3] = operand;
        }
        break;
      case 239: {
          rewriteChildren(node);
          Node source = (Node) node.slots[10];
          // The index read into slot 13 comes from getIntSlot6(2, node) rather than being fixed,
          // so that value must be a valid index into the source.
          Node item = (Node) CityLogic.getObject(getIntSlot6(2, node), source);
          node.slots[13] = item;
          item = (Node) CityLogic.getObject(1, source);
          node.slots[14] = item;
          item = (Node) CityLogic.getObject(0, source);
          node.slots[11] = item;
          Node target = (Node) node.slots[12];
          setOperand((Node) node.slots[11], target);
        }
        break;
      case 240: {
          node.slots[12] = (Node) CityLogic.getObject(2, (Node) node.slots[9]);
          node.slots[7] = (Node) CityLogic.getObject(3, (Node) node.slots[9]);
          node.slots[6] = (Node) CityLogic.getObject(5, (Node) node.slots[9]);
          for (int i = 0; i < 12; i++) {
            ((Node[]) node.slots[10])[i] = (Node) CityLogic.getObject(6 + i, (Node) node.slots[9]);
          }
          node.slots[11] = (Node) CityLogic.getObject(1, (Node) node.slots[9]);
          node.slots[15] = (Node) CityLogic.getObject(0, (Node) node.slots[9]);
          // Slot 15 is assigned just above, so the visit sees the freshly read node.
          CityLogic.replaceChild(node, (Node) node.slots[15]);
          node.slots[14] = (Node) CityLogic.getObject(4, (Node) node.slots[9]);
          Node last = (Node) CityLogic.getObject(18, (Node) node.slots[9]);
          ((Node) node.slots[13]).slots[3] = last;
        }
        break;
      // Any opcode without its own case is unlinked. A new opcode therefore needs a case here, or
      // its nodes are unlinked on their first pass.
      default:
        CityLogic.assignChild(node);
        break;
    }
  }
    /**
     * Releases what a node holds in its slots, depending on its opcode.
     * Nodes referenced from the slots are released recursively where needed.
     */
    public static void releaseNode(Node node) {
        // Each case ends with its own return, so no opcode falls into the next one's cleanup.
        switch (node.opcode) {
            case 1:
            case 35:
            case 40:
            case 178:
            case 236:
                // The node is unlinked from its parent before its slot 4 reference is dropped.
                CityLogic.replaceChild(null, node);
                node.slots[4] = null;
                return;
            case 9:
                // When this flag is set the node is left exactly as it is, and no slot is touched.
                if (CityLogic.finished) {
                    return;
                }
                // Unlike case 10, there is no null guard here. Slots 1 and 3 must both hold nodes
                // whenever finished is off.
                releaseNode((Node) node.slots[1]);
                releaseNode((Node) node.slots[3]);
                return;
            case 10:
            case 36:
                // releaseNode reads node.opcode, so passing null throws NullPointerException.
                // Every recursive call on an optional slot needs this guard.
                if (node.slots[3] != null) {
                    releaseNode((Node) node.slots[3]);
                }
                if (node.slots[5] != null) {
                    releaseNode((Node) node.slots[5]);
                }
                node.slots[3] = null;
                node.slots[5] = null;
                node.slots[6] = null;
                return;
            case 12:
                if (CityLogic.pending) {
                    return;
                }
                releaseSlot(node);
                return;
            case 14:
            case 144:
            case 214:
                if (node.slots[1] != null) {
                    // The footer of the current context is looked up right before each applyState
                    // call that uses it.
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[2] = null;
                    node.slots[1] = null;
                }
                return;
            case 21:
                if (CityLogic.cancelled) {
                    return;
                }
                // Each byte of the slot 2 buffer is overwritten with 0x66 before the node is
                // dropped. The array object itself stays in slot 2.
                for (int iter = 0; iter < ((byte[]) node.slots[2]).length; iter++) {
                    ((byte[]) node.slots[2])[iter] = 0x66;
                }
                // The presence of slot 9 decides whether slot 8 goes through applyState. Both
                // slots are cleared together.
                if (node.slots[9] != null) {
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[8], footer);
                    node.slots[9] = null;
                    node.slots[8] = null;
                }
                node.slots[3] = null;
                return;
            case 31:
                // A registered node is removed from the vector in slot 3 of the registry and keeps
                // its slot 4. An unregistered node loses slot 4 instead. Depth ends at 0 either
                // way.
                if (isRegistered(node)) {
                    ((Vector) CityLogic.activeNode.slots[3]).removeElement(node);
                    node.depth = 0;
                    return;
                }
                node.slots[4] = null;
                node.depth = 0;
                return;
            case 38:
                node.slots[13] = null;
                node.slots[15] = null;
                CityLogic.releasePanelScreen(node);
                return;
            case 41:
            case 142:
                CityLogic.clearState(node);
                return;
            case 44:
                node.slots[7] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 45:
            case 53:
            case 174:
            case 220:
                node.slots[7] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 46:
                releaseSection(node);
                return;
            case 54:
            case 84:
                {
                    node.slots[0] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[1] = null;
                    node.slots[2] = null;
                    return;
                }
            case 62:
                {
                    // Link and owner are reset through slots 26 and 15 before slot 15 is nulled.
                    // Moving the nulling first would hand setOwner a null instead of the owned
                    // node.
                    CityLogic.attachChild(null, (Node) node.slots[26]);
                    setOwner(null, (Node) node.slots[15]);
                    node.slots[17] = null;
                    node.slots[20] = null;
                    node.slots[18] = null;
                    node.slots[23] = null;
                    node.slots[25] = null;
                    node.slots[15] = null;
                    node.slots[14] = null;
                    node.slots[21] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[16], footer);
                    node.slots[16] = null;
                    CityLogic.releasePanelScreen(node);
                    return;
                }
            case 65:
            case 94:
            case 147:
                CityLogic.setHandler((FrameData) null, (Node) node.slots[2]);
                node.slots[3] = null;
                return;
            case 66:
                CityLogic.clearState(node);
                return;
            // Opcodes 68 and 110 release nothing and skip the generic release that unlisted
            // opcodes get.
            case 68:
            case 110:
                return;
            case 71:
                if (node.slots[0] != null) {
                    if (isAttached(node)) {
                        CityLogic.setVisible(false, node);
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[0], footer);
                    node.slots[0] = null;
                }
                return;
            case 73:
                {
                    node.slots[1] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[2] = null;
                    node.slots[3] = null;
                    return;
                }
            case 74:
                // Fixed bounds tie this case to array sizes. Slots 21 and 23 need at least 3
                // entries. Slots 27 and 19 need at least 9, slots 18, 24 and 17 at least 6. A
                // shorter array throws ArrayIndexOutOfBoundsException partway through, leaving the
                // node half cleared.
                for (int row = 0; row < 3; row++) {
                    ((Node[]) node.slots[21])[row] = null;
                }
                // Grid slots: 3x3 cells, 3x2 pairs and one entry per row
                for (int row = 0; row < 3; row++) {
                    // Cells are stored row-major with three per row, so row 2, column 1 maps to 3
                    // * 2 + 1 = 7. The highest index, row 2 column 2, is 8.
                    int cellBase = 3 * row;
                    for (int col = 0; col < 3; col++) {
                        Node[] cells = (Node[]) node.slots[27];
                        int index = cellBase + col;
                        cells[index] = null;
                        ((Node[]) node.slots[19])[index] = null;
                    }
                    // Pair and side arrays use two entries per row. Row 2, column 1 maps to 2 * 2
                    // + 1 = 5, the last index touched.
                    int pairBase = 2 * row;
                    for (int col = 0; col < 2; col++) {
                        ((Node[]) node.slots[18])[pairBase + col] = null;
                    }
                    int sideBase = 2 * row;
                    for (int col = 0; col < 2; col++) {
                        Node[] cells = (Node[]) node.slots[24];
                        int index = sideBase + col;
                        cells[index] = null;
                        ((Node[]) node.slots[17])[index] = null;
                    }
                    ((Node[]) node.slots[23])[row] = null;
                }
                node.slots[14] = null;
                node.slots[15] = null;
                node.slots[22] = null;
                node.slots[20] = null;
                node.slots[26] = null;
                node.slots[25] = null;
                CityLogic.releasePanelScreen(node);
                return;
            case 76:
                {
                    if (CityLogic.dirty) {
                        return;
                    }
                    // The count in slot 20 is reset only when it is above zero. The reference is
                    // dropped in both cases.
                    if (CityLogic.getSlotInt(1, (Node) node.slots[20]) > 0) {
                        setCount(0, (Node) node.slots[20]);
                    }
                    node.slots[20] = null;
                    CityLogic.attachChild(null, (Node) node.slots[28]);
                    node.slots[28] = null;
                    node.slots[32] = null;
                    node.slots[34] = null;
                    node.slots[23] = null;
                    // Each of the first four rows of slot 17 is cleared, and then the outer array
                    // itself is dropped. Slot 17 must hold at least four rows when this runs.
                    for (int iter = 0; iter < 4; iter++) {
                        ((Node[][]) node.slots[17])[iter] = null;
                    }
                    // The outer array is replaced by null only after its rows have been cleared.
                    node.slots[17] = (Node[][]) null;
                    node.slots[33] = null;
                    node.slots[22] = null;
                    node.slots[13] = null;
                    // These loops take their bound from the array length. Slots 35, 16, 15 and 29
                    // must therefore hold arrays, possibly empty, rather than null.
                    for (int iter = 0; iter < ((Node[]) node.slots[35]).length; iter++) {
                        ((Node[]) node.slots[35])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[16]).length; iter++) {
                        ((Node[]) node.slots[16])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[15]).length; iter++) {
                        ((Node[]) node.slots[15])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[29]).length; iter++) {
                        ((Node[]) node.slots[29])[iter] = null;
                    }
                    node.slots[24] = null;
                    node.slots[25] = null;
                    node.slots[26] = null;
                    if (node.slots[30] != null) {
                        clearSlots((Node) node.slots[30]);
                        node.slots[30] = null;
                    }
                    node.slots[36] = null;
                    node.slots[31] = null;
                    if (node.slots[12] != null) {
                        CityLogic.setHandler((FrameData) null, (Node) node.slots[12]);
                        node.slots[12] = null;
                    }
                    node.slots[14] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[18], footer);
                    node.slots[19] = null;
                    node.slots[18] = null;
                    CityLogic.releasePanelScreen(node);
                    return;
                }
            case 78:
                {
                    if (node.slots[1] != null) {
                        releaseNode((Node) node.slots[1]);
                        node.slots[1] = null;
                    }
                    node.slots[0] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[2] = null;
                    return;
                }
            case 79:
                {
                    node.slots[7] = null;
                    for (int iter = 0; iter < ((Node[]) node.slots[10]).length; iter++) {
                        ((Node[]) node.slots[10])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[16]).length; iter++) {
                        ((Node[]) node.slots[16])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[9]).length; iter++) {
                        ((Node[]) node.slots[9])[iter] = null;
                    }
                    node.slots[8] = null;
                    node.slots[15] = null;
                    if (node.slots[18] != null) {
                        // resetSlot runs while slot 18 is still set. The saved node then has slot
                        // 1 cleared and int 0 set to -1 before clearSlots empties it.
                        resetSlot(node);
                        Node saved = (Node) node.slots[18];
                        saved.slots[1] = null;
                        CityLogic.setInt(0, -1, saved);
                        clearSlots((Node) node.slots[18]);
                        node.slots[18] = null;
                    }
                    node.slots[17] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[14], footer);
                    node.slots[14] = null;
                    for (int iter = 0; iter < ((Node[]) node.slots[11]).length; iter++) {
                        ((Node[]) node.slots[11])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[12]).length; iter++) {
                        ((Node[]) node.slots[12])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[13]).length; iter++) {
                        ((Node[]) node.slots[13])[iter] = null;
                    }
                    // Slot 20 is emptied through clearSlots before its reference is dropped, as is
                    // done for slot 18 above.
                    if (node.slots[20] != null) {
                        clearSlots((Node) node.slots[20]);
                        node.slots[20] = null;
                    }
                    node.slots[19] = null;
                    return;
                }
            case 80:
                {
                    if (CityLogic.suspended) {
                        return;
                    }
                    // For the child in slot 14 the order is fixed. Visibility is switched off
                    // first, then the child is attached to root, then released, then unlinked.
                    // Slot 14 itself is left set.
                    if (node.slots[14] != null) {
                        if (isShown((Node) node.slots[14]) && CityLogic.isVisible((Node) node.slots[15])) {
                            // Hiding happens only when the child is shown and slot 15 is visible.
                            CityLogic.setVisible(false, node);
                        }
                        CityLogic.removeFromUpdates((Node) node.slots[14]);
                        releaseNode((Node) node.slots[14]);
                        CityLogic.replaceChild(null, (Node) node.slots[14]);
                    }
                    CityLogic.releaseResources(node);
                    releaseExtras(node);
                    if (node.slots[19] != null) {
                        removeFromOwner((Node) node.slots[19], node);
                        CityLogic.releaseNodes((Node) node.slots[19]);
                        node.slots[19] = null;
                    }
                    setActive(false, node);
                    CityLogic.releaseNodes((Node) node.slots[17]);
                    if (node.slots[16] != null) {
                        removeFromOwner((Node) node.slots[16], node);
                        node.slots[16] = null;
                    }
                    releaseBindings(node);
                    CityLogic.releaseNodes((Node) node.slots[12]);
                    node.slots[20] = null;
                    // The extra node of the current context is finished first. The resource in its
                    // slot 1 is released afterwards.
                    Node actor = CityLogic.getRef20(getCurrentContext());
                    finishFrame(actor);
                    CityLogic.releaseResource((Node) actor.slots[1]);
                    node.slots[7] = null;
                    CityLogic.releaseGeneric(node);
                    return;
                }
            case 82:
                {
                    node.slots[14] = null;
                    node.slots[11] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[10], footer);
                    CityLogic.releaseGeneric(node);
                    return;
                }
            case 87:
                CityLogic.releaseGeneric(node);
                return;
            case 90:
                {
                    if (node.slots[1] != null) {
                        clearSlots((Node) node.slots[1]);
                        node.slots[1] = null;
                    }
                    if (node.slots[2] != null) {
                        CityLogic.replaceChild(null, (Node) node.slots[2]);
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[0], footer);
                    node.slots[0] = null;
                    return;
                }
            case 92:
                {
                    for (int iter = 0; iter < ((Node[]) node.slots[1]).length; iter++) {
                        ((Node[]) node.slots[1])[iter] = null;
                    }
                    node.slots[0] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[3] = null;
                    node.slots[2] = null;
                    return;
                }
            case 93:
            case 96:
            case 215:
                CityLogic.releaseGeneric(node);
                // The context parameter is set only after the widget has been released.
                CityLogic.setShortAt(25, 6, getCurrentContext());
                return;
            case 97:
                {
                    releaseNode((Node) node.slots[6]);
                    releaseNode((Node) node.slots[12]);
                    releaseNode((Node) node.slots[8]);
                    releaseNode((Node) node.slots[9]);
                    node.slots[19] = null;
                    node.slots[15] = null;
                    node.slots[16] = null;
                    node.slots[18] = null;
                    node.slots[17] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[13], footer);
                    node.slots[14] = null;
                    node.slots[13] = null;
                    node.slots[10] = null;
                    // The link in slot 7 is released last, after the four child nodes and all
                    // other slots.
                    setLink(null, (Node) node.slots[7]);
                    return;
                }
            case 101:
                if (CityLogic.locked) {
                    return;
                }
                CityLogic.releaseRef((Node) node.slots[3]);
                CityLogic.releaseRef((Node) node.slots[1]);
                CityLogic.clearFirst((Node) node.slots[2]);
                return;
            case 111:
                releaseItem(node);
                node.slots[7] = null;
                node.slots[8] = null;
                node.slots[9] = null;
                node.slots[6] = null;
                CityLogic.replaceChild(null, node);
                // The node is unlinked first and then attached to root. Its item data is released
                // before any slot is cleared.
                CityLogic.removeFromUpdates(node);
                return;
            case 115:
            case 167:
                CityLogic.releasePanelScreen(node);
                return;
            case 121:
                {
                    // The holder in slot 0 is dereferenced unconditionally, so it must be
                    // non-null. Its own slot 8 is cleared here, not slot 8 of this node.
                    Node holder = (Node) node.slots[0];
                    CityLogic.attachChild(null, holder);
                    holder.slots[8] = null;
                    node.slots[1] = null;
                    return;
                }
            case 124:
                node.slots[12] = null;
                node.slots[15] = null;
                node.slots[13] = null;
                CityLogic.releasePanelScreen(node);
                return;
            case 133:
                if (node.slots[5] != null) {
                    finalizeNode((Node) node.slots[5]);
                }
                CityLogic.releaseGeneric(node);
                return;
            case 139:
                CityLogic.releaseGeneric(node);
                return;
            case 152:
                {
                    // Entry 1 of slot 2 is reset and updated before the loop clears it. Entry 0
                    // receives no such reset.
                    if (((Node[]) node.slots[2])[1] != null) {
                        CityLogic.setInt(2, 0, ((Node[]) node.slots[2])[1]);
                        CityLogic.update(0, 0, ((Node[]) node.slots[2])[1]);
                    }
                    // Both slot 0 and slot 2 need at least two entries. Each non-null slot 2 entry
                    // is attached to root before its reference is dropped.
                    for (int iter = 0; iter < 2; iter++) {
                        ((Node[]) node.slots[0])[iter] = null;
                        if (((Node[]) node.slots[2])[iter] != null) {
                            CityLogic.removeFromUpdates(((Node[]) node.slots[2])[iter]);
                            ((Node[]) node.slots[2])[iter] = null;
                        }
                    }
                    node.slots[3] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[1] = null;
                    return;
                }
            case 153:
            case 234:
                finishFrame(CityLogic.getRef20(getCurrentContext()));
                CityLogic.releaseGeneric(node);
                return;
            case 155:
                for (int iter = 0; iter < ((Node[]) node.slots[13]).length; iter++) {
                    ((Node[]) node.slots[13])[iter] = null;
                }
                // Its one child, the box it draws, is a widget of its pack: nothing to release.
                setIntEntry(0, 0, node);
                node.slots[12] = null;
                if (node.slots[14] != null) {
                    clearSlots((Node) node.slots[14]);
                    node.slots[14] = null;
                }
                CityLogic.releasePanelScreen(node);
                return;
            case 172:
                {
                    Node list = (Node) node.slots[2];
                    if (list != null) {
                        // The entry count comes from getIntSlot0(1, list). Every entry in the slot
                        // 3 array below that count must be non-null, since its slot 5 is read. The
                        // node in slot 5 of each entry is released recursively.
                        for (int iter = 0; iter < getIntSlot0(1, list); iter++) {
                            releaseNode((Node) ((Node[]) list.slots[3])[iter].slots[5]);
                        }
                        node.slots[2] = null;
                    }
                    node.slots[5] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[3], footer);
                    node.slots[3] = null;
                    node.slots[4] = null;
                    return;
                }
            case 173:
                // The question's marker, shown by CityLogic.processNode, is hidden again.
                if (node.slots[14] != null) {
                    CityLogic.setVisible(false, (Node) node.slots[14]);
                }
                CityLogic.releaseGeneric(node);
                return;
            case 176:
                CityLogic.replaceChild(null, (Node) node.slots[23]);
                node.slots[23] = null;
                node.slots[21] = null;
                node.slots[22] = null;
                CityLogic.clearState(node);
                return;
            case 177:
                // The bounds of the slot 17 node keep their left edge and shrink the height by 4,
                // narrowed to short. A height of 20 becomes 16.
                CityLogic.setBounds(CityLogic.getCode((Node) node.slots[17]), (short) (CityLogic.getParam((Node) node.slots[17]) - 4), (Node) node.slots[17]);
                // Slot 21 must hold at least 8 FrameData entries and slot 20 at least 1.
                for (int iter = 0; iter < 8; iter++) {
                    ((FrameData[]) node.slots[21])[iter] = null;
                }
                for (int iter = 0; iter < 1; iter++) {
                    ((FrameData[]) node.slots[20])[iter] = null;
                }
                node.slots[22] = null;
                node.slots[23] = null;
                CityLogic.clearState(node);
                return;
            case 181:
                releasePopup(node);
                return;
            case 189:
                releaseNode((Node) node.slots[6]);
                return;
            case 192:
                {
                    if (node.slots[2] != null) {
                        releaseNode((Node) node.slots[2]);
                        node.slots[2] = null;
                    }
                    node.slots[1] = null;
                    node.slots[3] = null;
                    node.slots[9] = null;
                    node.slots[6] = null;
                    node.slots[7] = null;
                    node.slots[8] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[5], footer);
                    node.slots[5] = null;
                    Node footer2 = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[4], footer2);
                    node.slots[4] = null;
                    return;
                }
            case 193:
                if (node.slots[8] != null) {
                    clearSlots((Node) node.slots[8]);
                    node.slots[8] = null;
                }
                releasePopup(node);
                return;
            case 198:
                {
                    for (int iter = 0; iter < ((Node[]) node.slots[1]).length; iter++) {
                        ((Node[]) node.slots[1])[iter] = null;
                    }
                    // One footer lookup serves both applyState calls. Slot 4 is cleared only when
                    // slot 2 was present.
                    Node footer = getFooter(getCurrentContext());
                    if (node.slots[2] != null) {
                        CityLogic.applyState((Node) node.slots[2], footer);
                        node.slots[2] = null;
                        node.slots[4] = null;
                    }
                    if (node.slots[3] != null) {
                        CityLogic.applyState((Node) node.slots[3], footer);
                        node.slots[3] = null;
                    }
                    node.slots[0] = null;
                    return;
                }
            case 201:
                {
                    if (node.slots[6] != null) {
                        CityLogic.replaceChild(null, (Node) node.slots[6]);
                    }
                    node.slots[6] = null;
                    node.slots[5] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[4], footer);
                    node.slots[4] = null;
                    Node footer2 = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[3], footer2);
                    node.slots[3] = null;
                    node.slots[1] = null;
                    node.slots[2] = null;
                    return;
                }
            case 208:
                {
                    // The footer fetched once here is reused for slot 2 after slots 3, 4 and 1 are
                    // dropped. Depth is set to 2 rather than 0.
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[3], footer);
                    node.slots[4] = null;
                    node.slots[3] = null;
                    node.depth = 2;
                    node.slots[1] = null;
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[2] = null;
                    return;
                }
            case 210:
                {
                    if (CityLogic.visible) {
                        return;
                    }
                    // Slots 13 and 9 are released only when present. Their companion slots 22 and
                    // 23 are cleared only in that case too.
                    if (node.slots[13] != null) {
                        releaseNode((Node) node.slots[13]);
                        node.slots[13] = null;
                        node.slots[22] = null;
                    }
                    if (node.slots[9] != null) {
                        releaseNode((Node) node.slots[9]);
                        node.slots[9] = null;
                        node.slots[23] = null;
                    }
                    node.slots[11] = null;
                    node.slots[14] = null;
                    node.slots[21] = null;
                    node.slots[20] = null;
                    if (node.slots[15] != null) {
                        CityLogic.removeFromUpdates((Node) node.slots[15]);
                        node.slots[15] = null;
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[16], footer);
                    node.slots[19] = null;
                    node.slots[16] = null;
                    // Slot 6 is released without a null check, so a node with this opcode must
                    // always carry a node there.
                    releaseNode((Node) node.slots[6]);
                    return;
                }
            case 212:
                // Both slot 0 and slot 2 need at least four entries. Children in slot 0 are
                // released recursively, while nodes in slot 2 are only unlinked.
                for (int iter = 0; iter < 4; iter++) {
                    Node child = ((Node[]) node.slots[0])[iter];
                    if (child != null) {
                        releaseNode(child);
                        ((Node[]) node.slots[0])[iter] = null;
                    }
                    Node linked = ((Node[]) node.slots[2])[iter];
                    if (linked != null) {
                        CityLogic.replaceChild(null, linked);
                        ((Node[]) node.slots[2])[iter] = null;
                    }
                }
                return;
            case 216:
                {
                    if (node.slots[2] != null) {
                        CityLogic.replaceChild(null, (Node) node.slots[2]);
                        node.slots[2] = null;
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[1] = null;
                    return;
                }
            case 221:
                // The node is reset before it is unlinked, and slot 4 is cleared afterwards.
                CityLogic.resetContent(node);
                CityLogic.replaceChild(null, node);
                node.slots[4] = null;
                return;
            case 224:
                // Same sequence as for the slot 14 child of case 80: attach to root, release,
                // unlink, then drop the reference. Slot 10 must be non-null, because releaseNode
                // reads its opcode.
                CityLogic.removeFromUpdates((Node) node.slots[10]);
                releaseNode((Node) node.slots[10]);
                CityLogic.replaceChild(null, (Node) node.slots[10]);
                node.slots[10] = null;
                CityLogic.releaseNodes((Node) node.slots[11]);
                for (int iter = 0; iter < ((Node[]) node.slots[13]).length; iter++) {
                    ((Node[]) node.slots[13])[iter] = null;
                }
                node.slots[7] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 227:
                // The four arrays in slots 11, 22, 21 and 20 each need at least 9 entries.
                for (int iter = 0; iter < 9; iter++) {
                    ((FrameData[]) node.slots[11])[iter] = null;
                    ((Node[]) node.slots[22])[iter] = null;
                    ((Node[]) node.slots[21])[iter] = null;
                    ((Node[]) node.slots[20])[iter] = null;
                }
                setOwner(null, (Node) node.slots[17]);
                node.slots[14] = null;
                node.slots[12] = null;
                node.slots[13] = null;
                node.slots[19] = null;
                if (node.slots[25] != null) {
                    clearSlots((Node) node.slots[25]);
                    node.slots[25] = null;
                }
                node.slots[24] = null;
                node.slots[23] = null;
                node.slots[15] = null;
                node.slots[16] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 228:
                {
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[10], footer);
                    node.slots[10] = null;
                    node.slots[11] = null;
                    releaseSection(node);
                    return;
                }
            case 230:
                node.slots[13] = null;
                node.slots[12] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 235:
                CityLogic.releaseGeneric(node);
                return;
            case 237:
                node.slots[7] = null;
                CityLogic.releaseGeneric(node);
                node.slots[11] = null;
                return;
            case 239:
                node.slots[14] = null;
                node.slots[13] = null;
                CityLogic.releasePanelScreen(node);
                return;
            case 128:
                // A screen's frame (buildChildNode) has nothing of its own to let go: what it
                // shows stays in it (the city screen's root widget, which its processNode keeps).
                return;
            case 240:
                node.slots[12] = null;
                node.slots[7] = null;
                node.slots[6] = null;
                node.slots[14] = null;
                // Slot 13 goes to clearSlots without a null check, unlike slot 15 below.
                clearSlots((Node) node.slots[13]);
                if (node.slots[15] != null) {
                    CityLogic.replaceChild(null, (Node) node.slots[15]);
                    node.slots[15] = null;
                }
                for (int iter = 0; iter < ((Node[]) node.slots[10]).length; iter++) {
                    ((Node[]) node.slots[10])[iter] = null;
                }
                // Slots 8 and 9 are cleared whether or not slot 8 held a state to apply.
                if (node.slots[8] != null) {
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[8], footer);
                }
                node.slots[9] = null;
                node.slots[8] = null;
                return;
            case 241:
                {
                    node.slots[16] = null;
                    // Entry 3 of the int table in slot 6 is set to 221 before the state in slot 15
                    // is applied.
                    setIntEntry(3, 221, node);
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[15], footer);
                    node.slots[15] = null;
                    CityLogic.clearState(node);
                    return;
                }
            // Every opcode not listed above falls back to the generic release.
            default:
                CityLogic.releaseGeneric(node);
                return;
        }
    }

    /**
     * Slot 6 must hold an int array, and idx must lie within its length, or the cast or store
     * throws.
     */
    public static void setIntEntry(int idx, int val, Node unitTable) {
        ((int[]) unitTable.slots[6])[idx] = val;
    }

    /**
     * Slot 3 must hold a short array, and idx must lie within its length, or the cast or store
     * throws.
     */
    public static void setShortEntry(int idx, short val, Node cell) {
        ((short[]) cell.slots[3])[idx] = val;
    }
    /**
     * Rewrites one node according to its kind and recurses into the child nodes that kind names.
     * Kinds with no case of their own go to processFrame. Several kinds return with no change
     * while a CityLogic flag is set.
     */
    public static void rewriteNode(Node node) {
        switch (node.opcode) {
            case 9:
                if (CityLogic.finished) return;
                rewriteNode((Node) node.slots[1]);
                return;

            case 10:
            case 36:
                // Kind 10 wraps slot 4 in a kind-228 node and adds a kind-84 node. Kind 36 gets a
                // kind-46 and a kind-54 node instead. Both children are then rewritten at once.
                if (node.opcode != 10) {
                    node.slots[3] = new Node(46);
                    node.slots[5] = new Node(54);
                } else {
                    node.slots[3] = new Node((Node) node.slots[4], 228);
                    node.slots[5] = new Node(84);
                }
                rewriteNode((Node) node.slots[3]);
                rewriteNode((Node) node.slots[5]);
                return;

            case 12:
                if (CityLogic.pending) return;
                if (hasResult(node)) {
                    rewriteNode((Node) node.slots[1]);
                }
                return;

            case 14:
            case 144:
            case 214:
                // This builds only when slot 1 is empty, so rewriting the node again keeps the
                // existing child.
                if (node.slots[1] == null) {
                    Node footer = getFooter(getCurrentContext());
                    node.slots[1] = createNode(getIntSlot0(0, node), footer);
                    // Slot 2 caches slot 1 of the new node. The cast requires that slot to hold a
                    // Node or null, else a ClassCastException is thrown. The same pairing recurs
                    // in most cases below.
                    node.slots[2] = (Node) ((Node) node.slots[1]).slots[1];
                }
                return;

            case 21:
                // Unlike kinds 14, 144 and 214, this replaces slots 8 and 9 on every call it is
                // not cancelled.
                if (CityLogic.cancelled) return;
                {
                    Node footer = getFooter(getCurrentContext());
                    node.slots[8] = createNode(getIntSlot0(0, node), footer);
                    node.slots[9] = (Node) ((Node) node.slots[8]).slots[1];
                }
                return;

            case 38:
            case 41:
            case 74:
            case 115:
            case 124:
            case 142:
            case 155:
            case 167:
            case 239:
                initSubTreeA(node);
                return;

            case 44:
                replaceWithCopy(node);
                return;

            case 46:
                CityLogic.initTables(node);
                return;

            case 54:
            case 84:
                {
                    node.slots[1] = createNode(21, getFooter(getCurrentContext()));
                    node.slots[2] = (Node) ((Node) node.slots[1]).slots[1];
                }
                return;

            case 62:
                {
                    initSubTreeA(node);
                    // Slot 20 is rewritten before its offset is taken, so the offset reflects the
                    // rewritten child.
                    rewriteNode((Node) node.slots[20]);
                    setIntEntry(2, CityLogic.computeOffset((Node) node.slots[20]), node);
                    Node footer = getFooter(getCurrentContext());
                    node.slots[16] = createNode(getIntSlot6(2, node), footer);
                    node.slots[17] = (Node) ((Node) node.slots[16]).slots[1];
                }
                return;

            case 66:
                {
                    initSubTreeA(node);
                    setIntEntry(3, 126, node);
                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot6(3, node), footer);
                    node.slots[16] = (Node) ((Node) node.slots[15]).slots[1];
                }
                return;

            // These kinds change nothing. Without this case they would fall to processFrame in the
            // default branch.
            case 68:
            case 110:
            case 121:
                return;

            case 71:
                node.slots[0] = createNode(0, getFooter(getCurrentContext()));
                return;

            case 73:
                {
                    node.slots[2] = createNode(12, getFooter(getCurrentContext()));
                    node.slots[3] = (Node) ((Node) node.slots[2]).slots[1];
                }
                return;

            case 76:
                if (CityLogic.dirty) return;
                initSubTreeA(node);
                {
                    node.slots[18] = createNode(11, getFooter(getCurrentContext()));
                    node.slots[19] = (Node) ((Node) node.slots[18]).slots[1];
                }
                return;

            case 78:
                node.slots[2] = createNode(117, getFooter(getCurrentContext()));
                return;

            case 79:
                node.slots[14] = createNode(114, getFooter(getCurrentContext()));
                return;

            case 80:
                if (CityLogic.suspended) return;
                {
                    Node context = getCurrentContext();
                    Node source = getOverlay(context);
                    // An overlay of kind 195 is released; any other overlay has its tiles reset.
                    if (source.opcode != 195) {
                        CityLogic.resetTiles(source);
                    } else {
                        CityLogic.releaseSubobject(source);
                    }

                    Node statusPanel = getStatusPanel(context);
                    // The status panel is rewritten only while it is not ready, which keeps it
                    // from being rebuilt again.
                    if (!CityLogic.isUsable(statusPanel)) {
                        rewriteNode(statusPanel);
                    }

                    Node extraChild = (Node) CityLogic.getRef20(context).slots[1];
                    // The kind-4 node is created lazily and only once.
                    if (extraChild.slots[0] == null) {
                        extraChild.slots[0] = createNode(4, getFooter(getCurrentContext()));
                    }

                    rewriteNode((Node) node.slots[14]);

                    // The state copy runs after the selector's own rewrite, so the rewrite does
                    // not run after the copy.
                    Node selector = (Node) node.slots[14];
                    setBounds(getQuad(context), selector);

                    ((Node) node.slots[14]).slots[5] = node;

                    CityLogic.attachChild((Node) node.slots[12]);

                    replaceWithCopy(node);
                }
                return;

            case 82:
                {
                    Node footer = getFooter(getCurrentContext());
                    node.slots[10] = createNode(getIntSlot0(6, node), footer);
                    processFrame(node);
                }
                return;

            case 90:
                node.slots[0] = createNode(102, getFooter(getCurrentContext()));
                return;

            case 92:
                {
                    node.slots[2] = createNode(5, getFooter(getCurrentContext()));
                    node.slots[3] = (Node) ((Node) node.slots[2]).slots[1];
                }
                return;

            case 93:
            case 139:
            case 215:
                initSubTreeB(node);
                return;

            case 96:
                {
                    initSubTreeB(node);
                    Node extraChild = (Node) CityLogic.getRef20(getCurrentContext()).slots[1];
                    // The kind-2 node is created only if slot 1 of the extra's child is empty.
                    if (extraChild.slots[1] == null) {
                        extraChild.slots[1] = createNode(2, getFooter(getCurrentContext()));
                    }
                }
                return;

            case 97:
                {
                    rewriteNode((Node) node.slots[6]);
                    rewriteNode((Node) node.slots[12]);
                    rewriteNode((Node) node.slots[8]);
                    rewriteNode((Node) node.slots[9]);
                    node.slots[13] = createNode(114, getFooter(getCurrentContext()));
                    node.slots[14] = (Node) ((Node) node.slots[13]).slots[1];
                }
                return;

            case 111:
                {
                    node.slots[7] = createNode(6, getFooter(getCurrentContext()));
                    node.slots[8] = (Node) ((Node) node.slots[7]).slots[1];
                }
                return;

            case 152:
                node.slots[1] = createNode(103, getFooter(getCurrentContext()));
                return;

            case 172:
                {
                    node.slots[3] = createNode(101, getFooter(getCurrentContext()));
                    node.slots[4] = (Node) ((Node) node.slots[3]).slots[1];
                }
                return;

            case 176:
                {
                    initSubTreeA(node);

                    Node source = getSecondarySource(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
                    int flag;
                    if (CityLogic.locked) {
                        flag = 0;
                    } else if ((byte) source.depth == 7) {
                        flag = 1;
                    } else {
                        flag = 0;
                    }
                    setPrimaryValue(5, (short) flag, node);

                    // Short slot 5 picks the source. When it is set, slot 22 is taken from the
                    // secondary source and int slot 2 is 1. When it is clear, slot 20 is used and
                    // int slot 2 gets the sign-extended low byte of its tag, so a tag of 200
                    // stores -56.
                    if (getShortSlot0(5, node) != 0) {
                        node.slots[22] = (Node) getSource(source).slots[0];
                        setIntEntry(3, CityLogic.computeOffset((Node) node.slots[22]), node);
                        setIntEntry(2, 1, node);
                    } else {
                        setIntEntry(3, CityLogic.computeOffset((Node) node.slots[20]), node);
                        setIntEntry(2, (byte) ((Node) node.slots[20]).flags, node);
                    }

                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot6(3, node), footer);
                    node.slots[16] = (Node) ((Node) node.slots[15]).slots[1];
                }
                return;

            case 177:
                {
                    Node base = (Node) node.slots[22];
                    int tile = 130;
                    // The two byte ranges, 0..2 and 6..7, do not overlap, so at most one of them
                    // overrides the tile. Any other magic keeps 130, including magics whose low
                    // byte is negative.
                    if ((byte) base.depth >= 0 && (byte) base.depth <= 2) {
                        tile = CityLogic.computeOffset(CityLogic.ensureChildOf(CityLogic.getLayer(getStatusPanel(getCurrentContext()))));
                    }
                    if ((byte) base.depth >= 6 && (byte) base.depth <= 7) {
                        tile = CityLogic.computeOffset((Node) getSource(getSecondarySource(CityLogic.getRef3(getStatusPanel(getCurrentContext())))).slots[0]);
                    }
                    setIntEntry(3, tile, node);

                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot6(3, node), footer);
                    node.slots[16] = (Node) ((Node) node.slots[15]).slots[1];
                    // Here initSubTreeA runs after slots 15 and 16 are built, while kinds 176, 62
                    // and 241 run it first.
                    initSubTreeA(node);
                }
                return;

            case 181:
            case 193:
                node.slots[2] = createNode(115, getFooter(getCurrentContext()));
                return;

            case 189:
                rewriteNode((Node) node.slots[6]);
                return;

            case 192:
                {
                    node.slots[5] = createNode(140, getFooter(getCurrentContext()));
                    node.slots[4] = createNode(127, getFooter(getCurrentContext()));
                }
                return;

            case 195:
                if (CityLogic.skipRelease) return;

                // Slots 1, 2 and 3 may be null; slot 5 has no null check and is expected to be
                // set. Children run in the order 1, 2, 5, 3. A child is skipped when it has a
                // pending action or its operands check true.
                if (node.slots[1] != null && !hasPendingAction((Node) node.slots[1]) && !checkOperands((Node) node.slots[1])) {
                    rewriteNode((Node) node.slots[1]);
                }
                if (node.slots[2] != null && !hasPendingAction((Node) node.slots[2]) && !checkOperands((Node) node.slots[2])) {
                    rewriteNode((Node) node.slots[2]);
                }
                if (!hasPendingAction((Node) node.slots[5]) && !checkOperands((Node) node.slots[5])) {
                    rewriteNode((Node) node.slots[5]);
                }
                if (node.slots[3] != null && !hasPendingAction((Node) node.slots[3]) && !checkOperands((Node) node.slots[3])) {
                    rewriteNode((Node) node.slots[3]);
                }
                // Root settings are applied on every call that skipRelease lets through, whether
                // or not any child was rewritten.
                applyRootSettings((Node) node.slots[4]);
                return;

            case 198:
                {
                    Node footer = getFooter(getCurrentContext());
                    // Slots 2 and 4 are built once. Slot 3 is rebuilt on each call, after the old
                    // one has been passed to applyState.
                    if (node.slots[2] == null) {
                        node.slots[2] = createNode(10, footer);
                        node.slots[4] = (Node) ((Node) node.slots[2]).slots[1];
                    }
                    if (node.slots[3] != null) {
                        CityLogic.applyState((Node) node.slots[3], footer);
                    }
                    node.slots[3] = createNode(219, footer);
                }
                return;

            case 201:
                {
                    node.slots[4] = createNode(116, getFooter(getCurrentContext()));
                    node.slots[3] = createNode(140, getFooter(getCurrentContext()));
                }
                return;

            case 208:
                {
                    Node footer = getFooter(getCurrentContext());
                    // The kind is offset by byte slot 0, so a value of 3 gives 96. A negative byte
                    // gives a kind below 93.
                    node.slots[3] = createNode(93 + getIntSlot0(0, node), footer);
                    node.slots[4] = (Node) ((Node) node.slots[3]).slots[1];
                    node.slots[2] = createNode(124, getFooter(getCurrentContext()));
                }
                return;

            case 210:
                if (CityLogic.visible) return;
                rewriteNode((Node) node.slots[6]);
                {
                    node.slots[16] = createNode(131, getFooter(getCurrentContext()));
                    node.slots[19] = (Node) ((Node) node.slots[16]).slots[1];
                }
                return;

            case 216:
                node.slots[1] = createNode(104, getFooter(getCurrentContext()));
                return;

            case 224:
                {
                    // The kind-210 node is rewritten before it gets its back link and before this
                    // node is replaced with a copy.
                    node.slots[10] = new Node((Node) node.slots[9], 210);
                    rewriteNode((Node) node.slots[10]);
                }
                ((Node) node.slots[10]).slots[5] = node;
                replaceWithCopy(node);
                return;

            case 227:
                processFrame(node);
                {
                    Node statusPanel = getStatusPanel(getCurrentContext());
                    boolean flag = statusPanel.slots[5] != null;
                    // initSlot runs only while status panel slot 5 is still empty.
                    if (!flag) {
                        initSlot(statusPanel);
                    }
                }
                return;

            case 228:
                CityLogic.initTables(node);
                {
                    node.slots[10] = createNode(12, getFooter(getCurrentContext()));
                    node.slots[11] = (Node) ((Node) node.slots[10]).slots[1];
                }
                return;

            case 235:
                initSubTreeB(node);
                // Type byte 4 skips ensureChild.
                if (getTypeByte(node) != 4) {
                    CityLogic.ensureChild(node);
                }
                return;

            case 240:
                {
                    node.slots[8] = createNode(121, getFooter(getCurrentContext()));
                    node.slots[9] = (Node) ((Node) node.slots[8]).slots[1];
                }
                return;

            case 241:
                {
                    initSubTreeA(node);
                    setIntEntry(3, CityLogic.computeOffset((Node) node.slots[21]), node);
                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot6(3, node), footer);
                    node.slots[16] = (Node) ((Node) node.slots[15]).slots[1];
                    setIntEntry(2, 1, node);
                }
                return;

            default:
                processFrame(node);
                return;
        }
    }
    /**
     * Counter 0 holds the remaining ticks and int 1 holds the child count. Slot 3 holds the
     * children array, which must have at least that many entries.
     */
    private static void processChildren(int amount, Node node) {
        // The counter is reset to 4000 rather than topped up, so any overshoot is dropped. For
        // example, counter 30 minus amount 50 gives -20, then rebalanceSlots runs and the counter
        // becomes 4000, not 3980.
        CityLogic.setInt(0, (getIntSlot0(0, node) - amount), node);
        if (getIntSlot0(0, node) <= 0) {
            CityLogic.rebalanceSlots(node);
            CityLogic.setInt(0, 4000, node);
        }
        // The child count is read again on every iteration rather than cached.
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            Node child = ((Node[]) node.slots[3])[i];
            if (child.opcode != 129) {
                CityLogic.addTicks(amount, child);
            } else {
                // nodes with opcode 129 hold children of their own
                processChildren(amount, child);
            }
        }
        // The second pass runs only after every child, including nested ones, has received its
        // ticks. Unlike the first pass, it does not descend into opcode 129 children.
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            Node child = ((Node[]) node.slots[3])[i];
            // Flagged children and children whose kind is not 0 are skipped in this pass.
            if (!CityLogic.anyFlagged(child) && (child.kind == 0)) {
                if (child.opcode != 138) {
                    // a new step is only planned while slot 4 is empty
                    if (child.slots[4] == null) {
                        short x = getShortSlot0(1, child);
                        short y = getShortSlot0(2, child);
                        byte direction = (byte) child.argCount;
                        Node target = (Node) child.slots[2];
                        Node context = (Node) child.slots[3];
                        int tileMatch = 0;
                        // Tiles 16 to 19 accept two directions each. Tiles 20 to 27 accept a
                        // single one. Any other tile leaves tileMatch at 0, which sends the child
                        // into the turn-around branch.
                        switch (tileAt(x, y, (Node) context.slots[1])) {
                            case 16:
                                if ((direction == 2) || (direction == 1)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 17:
                                if ((direction == 1) || (direction == 0)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 18:
                                if ((direction == 2) || (direction == 3)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 19:
                                if ((direction == 0) || (direction == 3)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 20:
                            case 24:
                                if (direction == 1) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 21:
                            case 27:
                                if (direction == 2) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 22:
                            case 25:
                                if (direction == 3) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 23:
                            case 26:
                                if (direction == 0) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                        }
                        int canContinue = tileMatch;
                        byte tile = tileAt(x, y, (Node) context.slots[1]);
                        int mayTurn = 0;
                        // Only tiles 20 to 23 can start a detour, and only when randomShort
                        // returns 0.
                        if (tile >= 20 && tile <= 23 && CityLogic.randomShort((short) 0, (short) 1) == 0) {
                            mayTurn = 1;
                        }
                        int hasSideOpening = 0;
                        Node map = (Node) context.slots[1];
                        // A neighbour counts only when direction is not its paired value: x+1 with
                        // 3, x-1 with 1, y+1 with 0, y-1 with 2.
                        if ((canOccupy(x + 1, y, map) && (3 != direction)) || (canOccupy(x - 1, y, map) && (1 != direction)) || (canOccupy(x, y + 1, map) && (direction != 0)) || (canOccupy(x, y - 1, map) && (2 != direction))) {
                            hasSideOpening = 1;
                        }
                        boolean occupied = canOccupy(x, y, target);
                        // The planning branch runs when the current cell can be occupied in the
                        // target, or when a side opening exists and rollBelow passes. rollBelow is
                        // given 75 when the context node is active and 5 otherwise.
                        if (occupied || ((hasSideOpening != 0) && rollBelow(isActive((Node) child.slots[3]) ? 75 : 5))) {
                            if (occupied) {
                                byte newDirection = (byte) CityLogic.randomShort((short) 0, (short) 3);
                                int directionOk = 1;
                                Node area = (Node) child.slots[2];
                                short posX = getShortSlot0(1, child);
                                short posY = getShortSlot0(2, child);
                                // While cancelled is set, the area's x origin is taken as 0.
                                int areaX = CityLogic.cancelled ? 0 : getIntSlot0(1, area);
                                int areaY = CityLogic.getAmount(area);
                                int minX = areaX - 4;
                                int maxX = areaX;
                                int minY = areaY - 4;
                                int edgeX = lastIndex(area);
                                int edgeY = getLastIndex(area);
                                int edgeYStart = edgeY - 2;
                                // Near the area edge on x (within 2 of edgeX), directions 2 and 0
                                // are rejected by the y bounds. Otherwise, near the edge on y,
                                // directions 1 and 3 are rejected by the x bounds.
                                if (((edgeX - 2) <= posX) && (posX <= edgeX)) {
                                    if (((areaY >= posY) && (2 == newDirection)) || ((minY <= posY) && (newDirection == 0))) {
                                        directionOk = 0;
                                    }
                                } else if ((edgeYStart <= posY) && (posY <= edgeY) && (((minX <= posX) && (1 == newDirection)) || ((maxX >= posX) && (3 == newDirection)))) {
                                    directionOk = 0;
                                }
                                // a rejected direction is rotated one step either way
                                if (directionOk == 0 && CityLogic.randomShort((short) 0, (short) 1) == 0) {
                                    newDirection = newDirection < 3 ? ++newDirection : (byte) 0;
                                } else if (directionOk == 0 && newDirection > 0) {
                                    newDirection--;
                                } else if (directionOk == 0) {
                                    newDirection = 3;
                                }
                                setPrimaryValue(6, (short) newDirection, child);
                            } else {
                                // While cancelled is set, the target's x is taken as 0, so dx
                                // becomes -x.
                                int targetX = CityLogic.cancelled ? 0 : getIntSlot0(1, target);
                                int targetY = CityLogic.getAmount(target);
                                int dx = targetX - x;
                                int dy = targetY - y;
                                if (dx < 0) {
                                    setPrimaryValue(6, (short) 3, child);
                                } else if (dy < 0) {
                                    setPrimaryValue(6, (short) 2, child);
                                } else {
                                    // Movement toward the target is checked in order: negative dx,
                                    // then negative dy, then dx of at least 5, then dy of at least
                                    // 5. If none holds, for example dx 2 and dy 3, slot 6 keeps
                                    // its previous value and that value drives the next step.
                                    if (5 - dx <= 0) {
                                        setPrimaryValue(6, (short) 1, child);
                                    } else if (5 - dy <= 0) {
                                        setPrimaryValue(6, (short) 0, child);
                                    }
                                }
                            }
                            // Slot 4 is known to be null here, so the new path starts from this
                            // single step. Type 4 marks a step whose cell can be occupied in the
                            // area, and type 0 marks any other step.
                            short[] next = CityLogic.copy2(buildRange((byte) getShortSlot0(6, child), x, y));
                            Node path = (Node) child.slots[4];
                            short nextX = next[0];
                            short nextY = next[1];
                            byte nextDirection = (byte) getShortSlot0(6, child);
                            int stepType = 0;
                            if (canOccupy(next[0], next[1], (Node) child.slots[2])) {
                                stepType = 4;
                            }
                            Node extended = appendTail(path, new Node(nextX, nextY, nextDirection, (byte) stepType));
                            child.slots[4] = extended;
                        } else if (canContinue == 0) {
                            // The direction turns one step up, wrapping 3 to 0. If argCount falls
                            // outside 0 to 3, slot 6 keeps its old value.
                            switch ((byte) child.argCount) {
                                case 0:
                                    setPrimaryValue(6, (short) 1, child);
                                    break;
                                case 1:
                                    setPrimaryValue(6, (short) 2, child);
                                    break;
                                case 2:
                                    setPrimaryValue(6, (short) 3, child);
                                    break;
                                case 3:
                                    setPrimaryValue(6, (short) 0, child);
                                    break;
                            }
                            short[] turnCell = CityLogic.copy2(buildRange((byte) getShortSlot0(6, child), x, y));
                            Node withTurn = appendTail((Node) child.slots[4], new Node(turnCell[0], turnCell[1], (byte) getShortSlot0(6, child), (byte) 3));
                            child.slots[4] = withTurn;
                        } else if (mayTurn != 0) {
                            // Slot 5 alternates, so a detour is planned on one visit and the
                            // position is resolved on the next.
                            if (getShortSlot0(5, child) != 0) {
                                setPrimaryValue(5, (short) 0, child);
                                resolvePosition(child);
                            } else {
                                setPrimaryValue(5, (short) 1, child);
                                // The pause step keeps the old direction at the current cell.
                                // Steps 6 and 7 mark the turned cell, and step 8 leads back from
                                // it along mapDirection(direction).
                                Node withPause = appendTail((Node) child.slots[4], new Node(getShortSlot0(1, child), getShortSlot0(2, child), direction, (byte) 5));
                                child.slots[4] = withPause;
                                // The detour direction is one step below the current one, wrapping
                                // 0 to 3.
                                switch (direction) {
                                    case 0:
                                        setPrimaryValue(6, (short) 3, child);
                                        break;
                                    case 1:
                                        setPrimaryValue(6, (short) 0, child);
                                        break;
                                    case 2:
                                        setPrimaryValue(6, (short) 1, child);
                                        break;
                                    case 3:
                                        setPrimaryValue(6, (short) 2, child);
                                        break;
                                }
                                short[] turnCell = CityLogic.copy2(buildRange((byte) getShortSlot0(6, child), x, y));
                                Node withTurn = appendTail((Node) child.slots[4], new Node(turnCell[0], turnCell[1], (byte) getShortSlot0(6, child), (byte) 6));
                                child.slots[4] = withTurn;
                                Node withTurnEnd = appendTail((Node) child.slots[4], new Node(turnCell[0], turnCell[1], (byte) getShortSlot0(6, child), (byte) 7));
                                child.slots[4] = withTurnEnd;
                                byte backDirection = CityLogic.mapDirection(direction);
                                short[] returnCell = CityLogic.copy2(buildRange(backDirection, turnCell[0], turnCell[1]));
                                Node withReturn = appendTail((Node) child.slots[4], new Node(returnCell[0], returnCell[1], CityLogic.mapDirection(direction), (byte) 8));
                                child.slots[4] = withReturn;
                            }
                        } else {
                            setPrimaryValue(5, (short) 0, child);
                            resolvePosition(child);
                        }
                    }
                    // This runs every pass for a qualifying child, whether or not a step was
                    // planned.
                    updateSprite(child);
                } else {
                    if (child.slots[4] == null) {
                        boolean isBlocked = false;
                        // This check looks three cells ahead: 0 is y+3, 1 is x+3, 2 is y-3, 3 is
                        // x-3. The stored flag is isAvailable's result for that cell.
                        switch ((byte) child.argCount) {
                            case 0:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child), getShortSlot0(2, child) + 3, (Node) child.slots[3]);
                                break;
                            case 1:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child) + 3, getShortSlot0(2, child), (Node) child.slots[3]);
                                break;
                            case 2:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child), getShortSlot0(2, child) - 3, (Node) child.slots[3]);
                                break;
                            case 3:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child) - 3, getShortSlot0(2, child), (Node) child.slots[3]);
                                break;
                        }
                        boolean blocked = isBlocked;
                        int firstSideOpen = 0;
                        // Each side is open only when both of its probe cells are available.
                        switch ((byte) child.argCount) {
                            case 0:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) + 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) + 2, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                            case 1:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) + 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) + 1, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                            case 2:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) - 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) - 2, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                            case 3:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) - 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) - 1, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                        }
                        int firstSide = firstSideOpen;
                        int secondSideOpen = 0;
                        switch ((byte) child.argCount) {
                            case 0:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) + 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) + 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                            case 1:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) - 2, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) - 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                            case 2:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) - 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) - 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                            case 3:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) + 2, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) + 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                        }
                        int secondSide = secondSideOpen;
                        boolean turn = false;
                        // A turn needs at least one open side. When the ahead check is false,
                        // rollBelow(50) must also pass.
                        if (((firstSide != 0) || (secondSideOpen != 0)) && ((!blocked) || rollBelow(50))) {
                            turn = true;
                        }
                        // This runs whether or not a turn follows, so the path root used below is
                        // the one resolvePosition leaves.
                        resolvePosition(child);
                        if (turn) {
                            int useFirstSide = firstSide;
                            // With both sides open, randomShort picks between them. Otherwise the
                            // open side is used.
                            if (firstSide != 0 && secondSide != 0 && CityLogic.randomShort((short) 0, (short) 1) == 0) {
                                useFirstSide = 0;
                            }
                            // The initial 5 stays only when argCount lies outside 0 to 3.
                            int turnDirection = 5;
                            switch ((byte) child.argCount) {
                                case 0:
                                    turnDirection = useFirstSide != 0 ? 3 : 1;
                                    break;
                                case 1:
                                    turnDirection = useFirstSide != 0 ? 0 : 2;
                                    break;
                                case 2:
                                    turnDirection = useFirstSide != 0 ? 1 : 3;
                                    break;
                                case 3:
                                    turnDirection = useFirstSide != 0 ? 2 : 0;
                                    break;
                            }
                            if (useFirstSide != 0) {
                                // The first side takes one step from the path root in
                                // turnDirection and is appended as type 0.
                                Node withTurn = appendTail((Node) child.slots[4], new Node(buildRange((byte) turnDirection, CityLogic.getAltitude(CityLogic.getRoot((Node) child.slots[4])), getValue(CityLogic.getRoot((Node) child.slots[4])))[0], buildRange((byte) turnDirection, CityLogic.getAltitude(CityLogic.getRoot((Node) child.slots[4])), getValue(CityLogic.getRoot((Node) child.slots[4])))[1], (byte) turnDirection, (byte) 0));
                                child.slots[4] = withTurn;
                            } else {
                                // The second side first steps from the root along the root's own
                                // direction, then turns, is appended as type 2, and is resolved
                                // again.
                                short[] tailCell = CityLogic.copy2(buildRange(CityLogic.getByteValue(CityLogic.getRoot((Node) child.slots[4])), CityLogic.getAltitude(CityLogic.getRoot((Node) child.slots[4])), getValue(CityLogic.getRoot((Node) child.slots[4]))));
                                Node withTurn = appendTail((Node) child.slots[4], new Node(buildRange((byte) turnDirection, tailCell[0], tailCell[1])[0], buildRange((byte) turnDirection, tailCell[0], tailCell[1])[1], (byte) turnDirection, (byte) 2));
                                child.slots[4] = withTurn;
                                resolvePosition(child);
                            }
                        }
                    }
                    updateSprite(child);
                }
            }
        }
    }

    /**
     * Writes into the short array held in slot 9. An index outside that array throws.
     */
    public static void setAuxValue(int index, short value, Node node) {
        ((short[]) node.slots[9])[index] = value;
    }

    /**
     * Writes into the short array held in slot 0. Index 5 is used as the detour toggle and index 6
     * as the planned direction.
     */
    public static void setPrimaryValue(int index, short value, Node node) {
        ((short[]) node.slots[0])[index] = value;
    }
    /**
     * Wires a newly attached node into its parent according to the parent's opcode. It places and
     * sizes the parent's parts as needed. Unlisted opcodes use the default attach.
     */
    public static void onChildAttached(Node node, Node parent) {
        switch (parent.opcode) {
            case 10:
            case 36:
                parent.slots[6] = node;
                return;
            case 11: {
                Node first = CityLogic.getChildAt(0, node);
                Node second = CityLogic.getChildAt(1, node);
                Node leftSide = CityLogic.getChildAt(0, second);
                Node rightSide = CityLogic.getChildAt(1, second);
                short width = CityLogic.getFirstShort(node);
                short height = CityLogic.getParam(node);
                short sideWidth = CityLogic.getFirstShort(leftSide);
                short sideY = CityLogic.getCount(leftSide);
                // Two side pieces plus a one-pixel gap on each side are reserved. For example,
                // width 200 and sideWidth 20 give itemWidth 158, with the first child starting at
                // x 21 and the right side at x 180.
                int itemWidth = width - 2 * sideWidth - 2;
                CityLogic.setCoordinates((short) (sideWidth + 1), (short) 0, first);
                CityLogic.setSize((short) itemWidth, height, first);
                node.slots[7] = rightSide;
                node.slots[8] = leftSide;
                node.slots[9] = first;
                CityLogic.setSize(width, height, second);
                CityLogic.setCoordinates((short) 0, (short) 0, second);
                CityLogic.setCoordinates((short) 0, sideY, leftSide);
                CityLogic.setCoordinates((short) (width - sideWidth), sideY, rightSide);
                int count = CityLogic.getSlotInt(1, node);
                int x = 0;
                // lay the items out side by side, vertically centred in the first child
                for (int i = 0; i < count; i++) {
                    Node item = getTarget(i, node);
                    CityLogic.setSize((short) itemWidth, CityLogic.getParam(item), item);
                    // Integer division rounds the centring down. An item taller than the first
                    // child gets a negative y.
                    CityLogic.setCoordinates((short) x, (short) ((CityLogic.getParam(first) - CityLogic.getParam(item)) / 2), item);
                    CityLogic.replaceChild(first, item);
                    Node inner = CityLogic.getChildAt(0, item);
                    CityLogic.setSize((short) itemWidth, CityLogic.getParam(item), inner);
                    // Items sit at x 0, itemWidth, 2*itemWidth and so on. The x value is narrowed
                    // to short when set.
                    x += itemWidth;
                }
                CityLogic.updateScroll(node);
                // Focus returns to the first item after the items are laid out.
                CityLogic.setMode(0, true, node);
                return;
            }
            case 21: {
                // While cancelled is set, nothing is stored or attached.
                if (CityLogic.cancelled) {
                    return;
                }
                parent.slots[3] = node;
                boolean found = false;
                // first free cell of the grid, scanned row by row
                for (int row = 13; row < 58 && !found; row++) {
                    for (int col = 23; col < 73 && !found; col++) {
                        if (!found && CityLogic.isCellFree(col, row, parent)) {
                            // The stored position is the free cell offset by 4. For example, col
                            // 23 and row 13 store 27 and 17. If no cell is free, values 1 and 2
                            // keep whatever they held before.
                            CityLogic.setInt(1, col + 5 - 1, parent);
                            CityLogic.setInt(2, row + 5 - 1, parent);
                            found = true;
                        }
                    }
                }
                // The map's scanner (its Node 67) starts again from column 23, row 13.
                CityLogic.newTimerState(parent, (Node) parent.slots[5]);
                // The popup reads the column and row written just above, so the scan must run
                // first.
                refreshTiles(CityLogic.createNode((Node) parent.slots[4], (short) 50, getColumn(parent), getRow(parent), false), true, parent);
                if (parent.flags != 0) {
                    // The object table stored in slots[3] just above is filled with the types of
                    // row 0.
                    CityLogic.setKindMode((byte) 0, (Node) parent.slots[3]);
                }
                return;
            }
            case 38: {
                Node panel = (Node) parent.slots[16];
                short panelWidth = makePair(CityLogic.getFirstShort(panel), CityLogic.getParam(panel))[0];
                // The heights depend on short slot 5. Panel and footer grow by 36, and the list
                // and frame grow by 32. Sizes are set before centerIn so the centring uses them.
                int panelHeight = getShortSlot0(5, parent) != 0 ? 164 : 128;
                CityLogic.setSize(panelWidth, (short) panelHeight, panel);
                Node list = (Node) parent.slots[13];
                short listWidth = makePair(CityLogic.getFirstShort(list), CityLogic.getParam(list))[0];
                int listHeight = getShortSlot0(5, parent) != 0 ? 112 : 80;
                CityLogic.setSize(listWidth, (short) listHeight, list);
                Node frame = (Node) CityLogic.getObject(4, (Node) parent.slots[10]);
                short frameWidth = makePair(CityLogic.getFirstShort(frame), CityLogic.getParam(frame))[0];
                int frameHeight = getShortSlot0(5, parent) != 0 ? 112 : 80;
                CityLogic.setSize(frameWidth, (short) frameHeight, frame);
                Node footer = (Node) CityLogic.getObject(3, (Node) parent.slots[10]);
                short footerX = CityLogic.getCode(footer);
                int footerY = getShortSlot0(5, parent) != 0 ? 148 : 112;
                CityLogic.setCoordinates(footerX, (short) footerY, footer);
                centerIn((short) 0, (short) 0, CityLogic.getFirstShort((Node) parent.slots[11]), CityLogic.getParam((Node) parent.slots[11]), panel);
                attachDefault(node, parent);
                Node target = (Node) parent.slots[12];
                // Its scroller (121) keeps the list the hint's text (a label, in its box) goes in, as
                // the 62's does (attachChild).
                attachChild(CityLogic.getFooterOf((Node) parent.slots[15]), (Node) parent.slots[13], target);
                CityLogic.updateScroll((Node) parent.slots[13]);
                Node arrow = (Node) parent.slots[14];
                // The arrow is hidden once the list cannot scroll further. This is read after
                // repopulating and invalidating, so it reflects the new content.
                boolean atEnd = CityLogic.getOffset((Node) parent.slots[13]) >= CityLogic.getMaxOffset((Node) parent.slots[13]);
                CityLogic.setHidden(atEnd, arrow);
                return;
            }
            case 41:
                attachDefault(node, parent);
                return;
            case 62: {
                // Its 78 draws in the widget of entry 7 (setOperand, as setOwner lets it go).
                setOperand((Node) parent.slots[27], (Node) parent.slots[15]);
                // The previous three-entry array is emptied before a fresh one is built.
                if (parent.slots[22] != null) {
                    for (int i = 0; i < 3; i++) {
                        ((Node[]) parent.slots[22])[i] = null;
                    }
                    parent.slots[22] = null;
                }
                parent.slots[22] = new Node[3];
                for (int i = 0; i < 2; i++) {
                    Node choices = (Node) parent.slots[17];
                    // The text of choice i stands just before its outcome (getWidth, 3 or 5 by the
                    // event's parity), so its index is one less.
                    Node choice = (Node) CityLogic.getObject(getWidth((byte) i, parent) - 1, choices);
                    ((Node[]) parent.slots[22])[i] = new Node(choice, 163);
                }
                Node extra = (Node) CityLogic.getObject(9, (Node) parent.slots[10]);
                ((Node[]) parent.slots[22])[2] = new Node(extra, 163);
                CityLogic.clearItems((Node) parent.slots[13]);
                Node menu = (Node) parent.slots[19];
                setArrays((Node[]) parent.slots[22], 3, menu, -109, (Node) parent.slots[13]);
                for (int i = 0; i < 2; i++) {
                    Node limits = (Node) parent.slots[20];
                    // An entry stays enabled only while the frame's layer level is at least the
                    // negated offset for that entry. Otherwise it is disabled.
                    boolean reachable = CityLogic.levelOf(CityLogic.getLayer(getStatusPanel(getCurrentContext()))) >= -computeOffset((byte) i, limits);
                    if (!reachable) {
                        // The menu must be built first so that getTarget finds these entries.
                        setState((byte) 0, getTarget(i, menu));
                    }
                }
                CityLogic.setMode(0, true, menu);
                setPrimaryValue(5, (short) 2, parent);
                Node scroller = (Node) parent.slots[25];
                Node scrollTarget = (Node) parent.slots[26];
                // The event's text (a one-line label) is measured and put in its box as
                // CityLogic.rebuildCache puts a label in its footer.
                Node content = CityLogic.getFooterOf(scroller);
                CityLogic.fitToFirstLine(scroller);
                // When the content is no wider than the scroller, the scroller is centred and
                // scrolling is off. Otherwise the scroller sits at the origin and scrolls the
                // content. The measure call must come before this comparison.
                if (CityLogic.getFirstShort(scroller) <= CityLogic.getFirstShort(content)) {
                    centerIn((short) 0, (short) 0, CityLogic.getFirstShort(content), CityLogic.getParam(content), scroller);
                    CityLogic.attachChild(null, scrollTarget);
                } else {
                    CityLogic.setCoordinates((short) 0, (short) 0, scroller);
                    CityLogic.attachChild(content, scrollTarget);
                }
                attachDefault(node, parent);
                CityLogic.layout(parent);
                return;
            }
            case 66:
                CityLogic.attachNode(node, parent);
                finishFrame(CityLogic.getRef20(getCurrentContext()));
                return;
            case 74:
            case 115:
                attachDefault(node, parent);
                CityLogic.layout(parent);
                return;
            case 76: {
                // While dirty is set, the node is not attached at all.
                if (CityLogic.dirty) {
                    return;
                }
                attachDefault(node, parent);
                Node label = new Node((Node) CityLogic.getObject(46, (Node) parent.slots[10]), 33);
                parent.slots[30] = label;
                Node holder = (Node) parent.slots[28];
                CityLogic.attachChild(NodeRewriter.resolveCount(((Node[]) parent.slots[29])[1]), holder);
                setActive(false, (Node) parent.slots[20]);
                Node group = (Node) parent.slots[21];
                Node registry = (Node) parent.slots[34];
                // Its window (192) builds its frame (212) here, before transferTo's pass over the
                // screen's children, which leaves a built frame as it is.
                CityLogic.processNode(group);
                Node entries = (Node) group.slots[2];
                // The frame's bars 2, 0 and 1 go, in that order, to the panel the soft keys are
                // registered in (replaceChild).
                CityLogic.replaceChild(registry, ((Node[]) entries.slots[2])[2]);
                CityLogic.replaceChild(registry, ((Node[]) entries.slots[2])[0]);
                CityLogic.replaceChild(registry, ((Node[]) entries.slots[2])[1]);
                return;
            }
            case 111:
                parent.slots[6] = node;
                setActive(true, parent);
                return;
            case 142:
                CityLogic.attachNode(node, parent);
                return;
            case 155:
                attachDefault(node, parent);
                if (parent.opcode != 106) {
                    CityLogic.refreshLayout(parent);
                    return;
                }
                CityLogic.refreshContent(parent);
                return;
            case 176: {
                attachDefault(node, parent);
                Node container = (Node) parent.slots[19];
                short x = (short) (CityLogic.getFirstShort((Node) parent.slots[19]) - CityLogic.getFirstShort((Node) parent.slots[23]));
                // The child is pinned to the container's bottom-right corner, one pixel above the
                // bottom edge. For example, a 100x50 container and a 20x10 child give (80, 39).
                short y = (short) (CityLogic.getParam((Node) parent.slots[19]) - CityLogic.getParam((Node) parent.slots[23]) - 1);
                CityLogic.replaceChild(container, (Node) parent.slots[23]);
                CityLogic.setCoordinates(x, y, (Node) parent.slots[23]);
                return;
            }
            case 177:
                attachDefault(node, parent);
                // This moves slots[17] down 4 from its current y, so each call shifts it further.
                CityLogic.setCoordinates(CityLogic.getCode((Node) parent.slots[17]), (short) (CityLogic.getCount((Node) parent.slots[17]) + 4), (Node) parent.slots[17]);
                applyWithDefault((byte) 11, false, CityLogic.getRef20(getCurrentContext()));
                return;
            case 239: {
                attachDefault(node, parent);
                Node label = (Node) parent.slots[14];
                linkNode(new Node((Node) parent.slots[13], 163), label);
                label = (Node) parent.slots[14];
                // The label (slots[14]) is its own content: it is put at the corner of its box.
                centerIn((short) 0, (short) 0, CityLogic.getFirstShort((Node) parent.slots[14]), CityLogic.getParam((Node) parent.slots[14]), label);
                return;
            }
            case 241: {
                Node context = getCurrentContext();
                // Flags equal to 4 select direction 0 and entry 1 without consulting the overlay.
                if ((byte) ((Node) parent.slots[21]).flags != 4) {
                    Node overlay = getOverlay(context);
                    setPrimaryValue(5, (short) 1, parent);
                    setIntEntry(2, CityLogic.getTableInt(5, overlay), parent);
                    if (CityLogic.getTableInt(5, overlay) == -1) {
                        Node mc = (Node) parent.slots[21];
                        // When the overlay has no index 5 (-1), one is derived from the rank plus
                        // 21. It is written back so later calls find it.
                        setIntEntry(2, CityLogic.getRank(CityLogic.getFlagByte(mc), mc) + 21, parent);
                        CityLogic.setIntAt(5, getIntSlot6(2, parent), overlay);
                    }
                } else {
                    setPrimaryValue(5, (short) 0, parent);
                    setIntEntry(2, 1, parent);
                }
                CityLogic.attachNode(node, parent);
                return;
            }
            default:
                attachDefault(node, parent);
                return;
        }
    }

    public static void markDepthOne(Node n) {
        n.depth = 1;
    }

    /**
     * Offers key or command ch to n according to n's opcode. Returns true when it was consumed.
     * Most cases fall back to the current context's dispatcher.
     */
    public static boolean matchesOp(int ch, Node n) {
        switch (n.opcode) {
            case 30:
            case 89: {
                boolean done;
                // The dispatcher gets first chance. Selection handling runs only when it declines.
                if (!(done = dispatchCommand(ch, CityLogic.getRef14(getCurrentContext())))) {
                    Node ctx = getCurrentContext();
                    Node panel = getSidePanel(ctx);
                    byte index = (byte) CityLogic.toSelectionIndex(ch);
                    byte selected = getDirection((Node) getCurrentContext().slots[19]);
                    // Index 1 leaves the selection and panel untouched and keeps the dispatcher's
                    // result.
                    if (index != 1) {
                        // Changing the selection clears the active frame and sets the panel's
                        // flags to 1. Re-selecting the same index skips both.
                        if (index != selected) {
                            clearFrame(getStatusPanel(ctx));
                            setDirection(index, (Node) getCurrentContext().slots[19]);
                            panel.flags = 1;
                        }
                        panel.depth = 1;
                        if (CityLogic.getFlagValue(0, n) != 0) {
                            done = dispatchCommand(-96, CityLogic.getRef14(getCurrentContext()));
                        } else {
                            done = dispatchCommand(-106, CityLogic.getRef14(getCurrentContext()));
                        }
                    }
                }
                return done;
            }
            case 49:
            case 88:
            case 127:
            case 186:
            case 191:
            case 211:
            case 223: {
                return false;
            }
            case 80: {
                if (CityLogic.suspended) {
                    return false;
                }
                // Child slots 11, 16 and 18 are tried in that order, and the first one that
                // consumes ch stops the search.
                boolean handled = n.slots[11] != null && matchesOp(ch, (Node) n.slots[11]);
                if (!handled && (n.slots[16] != null && matchesOp(ch, (Node) n.slots[16]))) {
                    handled = true;
                }
                if (!handled && (n.slots[18] != null && matchesOp(ch, (Node) n.slots[18]))) {
                    handled = true;
                }
                boolean consumed = handled;
                if (!handled) {
                    Node owner = CityLogic.getOwner(CityLogic.getLayer((Node) n.slots[15]));
                    // Keys 17 to 22 are handled here, except 21. Any other key goes to
                    // handleDefault, whose result decides consumption.
                    switch (ch) {
                        case 17: {
                            CityLogic.setHandled(true, n);
                            // The clearing tool (202, kind 0) removes the building under the
                            // pointer from the city's town (tryDemolish, as runOpcode 12 places
                            // one through addBuilding): 2 none, 1 a large one, 0 a small one.
                            Node pointer = getSecondNode((Node) n.slots[15]);
                            int state = CityLogic.tryDemolish(CityLogic.getPrimaryValue(pointer), CityLogic.getValueOrDefault(pointer), CityLogic.getSprite(CityLogic.getLayer((Node) n.slots[15])));
                            if (state != 2 && isTerminal(getSidePanel(getCurrentContext()))) {
                                // A nonzero state uses timeout kind 5, and state 0 uses kind 6.
                                // State 2 applies no timeout.
                                applyTimeout((byte) (state != 0 ? 5 : 6), n);
                            }
                            break;
                        }
                        case 18: {
                            CityLogic.setHandled(true, n);
                            CityLogic.runOpcode((byte) 1, n);
                            break;
                        }
                        case 19: {
                            CityLogic.setHandled(true, n);
                            CityLogic.setInt(4, 22, n);
                            setActive(true, (Node) getCurrentContext().slots[18]);
                            n.depth = 1;
                            break;
                        }
                        case 20: {
                            // This is the only local key that marks n as not handled.
                            CityLogic.setHandled(false, n);
                            Node typeNode = CityLogic.getTypeNode(CityLogic.getTypeId(getPrimaryTarget((Node) n.slots[15])));
                            short code = getCode(typeNode);
                            Node editor = CityLogic.getEditor(owner);
                            CityLogic.configure(code, CityLogic.getFirstParam(typeNode), CityLogic.getSecondParam(typeNode), editor);
                            byte index = (byte) CityLogic.indexOf(code, 0, getSlot1Node((Node) n.slots[15]));
                            ((int[]) getOverlay(getCurrentContext()).slots[8])[index] = 0;
                            CityLogic.setAction((byte) 0, null, n);
                            CityLogic.commit(n);
                            break;
                        }
                        case 22: {
                            n.argCount = 0;
                            runLoop(CityLogic.getLayer(getStatusPanel(getCurrentContext())));
                            ((Node) n.slots[12]).depth = 0;
                            break;
                        }
                        default: {
                            consumed = CityLogic.handleDefault(n);
                            break;
                        }
                    }
                }
                // Anything not consumed locally still goes to the dispatcher.
                if (consumed || dispatchCommand(ch, CityLogic.getRef14(getCurrentContext()))) {
                    return true;
                }
                return false;
            }
            case 85: {
                boolean consumed = false;
                if (ch == 16) {
                    Node layer = CityLogic.getLayer(getStatusPanel(getCurrentContext()));
                    // Events 12 and 13 bracket the dismiss. Key 16 returns true even when no
                    // dismiss happens.
                    if ((byte) n.kind != 0 || tryMerge(layer)) {
                        CityLogic.runOpcode((byte) 12, (Node) n.slots[1]);
                        CityLogic.dismiss(n);
                        CityLogic.runOpcode((byte) 13, (Node) n.slots[1]);
                    }
                    consumed = true;
                }
                return consumed;
            }
            case 153:
            case 234: {
                int command = ch;
                if (ch == -82) {
                    Node source = (Node) CityLogic.getObject(2, (Node) n.slots[4]);
                    // Command -82 is replaced by the value stored on the selected target, narrowed
                    // to a byte.
                    command = (byte) getShortSlot0(8, getTarget(CityLogic.getSlotInt(2, source), source));
                }
                boolean handled = dispatchCommand(command, CityLogic.getRef14(getCurrentContext()));
                Node n2 = CityLogic.getRef20(getCurrentContext());
                if (ch == -82) {
                    // After -82, a replacement of -83 applies mode 1. Any other replacement
                    // finishes the frame.
                    if (command == -83) {
                        applyWithDefault((byte) 1, false, n2);
                    } else {
                        finishFrame(n2);
                    }
                }
                return handled;
            }
            case 173: {
                boolean consumed = false;
                if (ch == -83 || ch == -84) {
                    // The result of this dispatch is ignored. If -106 is not consumed, ch is
                    // dispatched again below.
                    dispatchCommand(ch, CityLogic.getRef14(getCurrentContext()));
                    consumed = dispatchCommand(-106, CityLogic.getRef14(getCurrentContext()));
                }
                if (consumed || dispatchCommand(ch, CityLogic.getRef14(getCurrentContext()))) {
                    return true;
                }
                return false;
            }
            case 202: {
                switch (ch) {
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        CityLogic.dismissTool(false, n);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Always returns false, so keys 17 to 20 only clear the pending mark and still
                // travel on.
                return false;
            }
            case 203: {
                boolean handled = false;
                // Only command -109 on a ready node is acted on. Anything else returns false with
                // no dispatcher fallback.
                if (isReady(n) && ch == -109) {
                    Node linked = CityLogic.getFocusParent(n);
                    Node statusLayer = CityLogic.getLayer(getStatusPanel(getCurrentContext()));
                    Node secondary = getSecondarySource(statusLayer);
                    Node source = n.kind != 0 ? (Node) getSource(secondary).slots[0] : (Node) CityLogic.getRef1(secondary).slots[0];
                    byte slot = CityLogic.getFlagByte(linked);
                    // The linked node's slot index is recorded on the source before either branch
                    // runs.
                    source.flags = slot;
                    linked.slots[20] = null;
                    if (source.opcode != 144) {
                        Node sameSource = source;
                        Node layer = CityLogic.getLayer(getStatusPanel(getCurrentContext()));
                        if (2 != slot) {
                            addCapped(computeOffset(slot, source), layer);
                            Node cellSource = source;
                            Node insertLayer = CityLogic.getLayer(getStatusPanel(getCurrentContext()));
                            int sharedCell = getCell(computeBase(slot, source) + 1, source);
                            // Step i reads the cell at base + i + 1, so steps 1 to 11 cover cells
                            // base+2 through base+12. Cell base+1 holds sharedCell, which is shared
                            // by every inserted node. Steps whose depth is zero insert nothing.
                            for (int i = 1; i <= 11; ++i) {
                                byte step = (byte) i;
                                byte depth = (byte) getCell(computeBase(slot, cellSource) + 2 + step - 1, cellSource);
                                if (depth != 0) {
                                    Node origin;
                                    if (CityLogic.started) {
                                        origin = null;
                                    } else {
                                        origin = (Node) insertLayer.slots[8];
                                    }
                                    CityLogic.append(new Node(insertLayer, step, depth, sharedCell, true, false), origin);
                                }
                            }
                            // The city's level (int 1 of its record, 59: CityLogic.levelOf) moves
                            // by 10, downward when the slot matches parity and upward otherwise.
                            int levelChange = matchesParity(slot, sameSource) ? -10 : 10;
                            Node city = CityLogic.findRoot(layer);
                            CityLogic.setInt(1, getIntSlot0(1, city) + levelChange, city);
                        }
                    } else {
                        Node sameSource = source;
                        Node layer = CityLogic.getLayer(getStatusPanel(getCurrentContext()));
                        if (2 == slot) {
                            // For opcode 144, slot 2 only emits -5 and adds no score.
                            emitAll(-5, CityLogic.getEmitter(layer));
                        } else {
                            int bonus;
                            if (slot != 2) {
                                // Rank 1, 2 and 3 give bonuses of 5, 10 and 15. Any other rank
                                // gives 0.
                                switch (CityLogic.getRank(slot, source)) {
                                    case 1: {
                                        bonus = 5;
                                        break;
                                    }
                                    case 2: {
                                        bonus = 10;
                                        break;
                                    }
                                    case 3: {
                                        bonus = 15;
                                        break;
                                    }
                                    default: {
                                        bonus = 0;
                                        break;
                                    }
                                }
                            } else {
                                bonus = 0;
                            }
                            Node stats = getStats(layer);
                            addCapped(computeOffset(slot, sameSource), layer);
                            CityLogic.addScore((byte) sameSource.kind, bonus, stats);
                            int levelChange = matchesParity(slot, sameSource) ? -10 : 10;
                            Node city = CityLogic.findRoot(layer);
                            CityLogic.setInt(1, getIntSlot0(1, city) + levelChange, city);
                        }
                        sameSource.flags = slot;
                    }
                    // The answer goes to the city's state machine and the panel goes, as the
                    // machine's other panels go on FIRE (handleKey: commit, close).
                    CityLogic.commit(statusLayer);
                    CityLogic.close(n);
                    handled = true;
                }
                return handled;
            }
            case 224: {
                // The child in slot 8 gets first chance before the dispatcher.
                if (n.slots[8] != null && matchesOp(ch, (Node) n.slots[8]) || dispatchCommand(ch, CityLogic.getRef14(getCurrentContext()))) {
                    return true;
                }
                return false;
            }
            case 227: {
                boolean handled = false;
                if (ch == 7) {
                    Node frame = getStatusPanel(getCurrentContext());
                    Node grid = CityLogic.getGrid(frame);
                    Node ctx = CityLogic.getRef14(getCurrentContext());
                    // Key 7 counts as handled even when choice is not a grid cell, so it never
                    // reaches the fallback dispatch.
                    handled = true;
                    int choice = CityLogic.getSlotInt(2, (Node) n.slots[16]);
                    if (CityLogic.containsCell(choice, grid)) {
                        if (!CityLogic.started) {
                            CityLogic.setInt(0, choice, frame);
                        }
                        if (CityLogic.isAvailable()) {
                            // When available, re-choosing the selected value sends -100, and a
                            // different value sends 8. When unavailable, -98 is sent.
                            if (CityLogic.getLengthOrDefault(frame) == choice) {
                                dispatchCommand(-100, ctx);
                            } else {
                                dispatchCommand(8, ctx);
                            }
                        } else {
                            dispatchCommand(-98, ctx);
                        }
                    }
                }
                if (!handled && !dispatchCommand(ch, CityLogic.getRef14(getCurrentContext()))) {
                    return false;
                }
                return true;
            }
            default: {
                return dispatchCommand(ch, CityLogic.getRef14(getCurrentContext()));
            }
        }
    }
	/**
	 * Checks a node recursively by its type. Each case names which child slots must be present and
	 * must pass the same check.
	 */
	public static boolean checkOperands(Node node) {
		switch (node.opcode) {
		case 9:
			// While a skip flag is set, this node type always fails the check, whatever its
			// children are.
			if (CityLogic.finished) return false;
			// Slots read without a null test must be non-null, since the recursive call reads
			// their type.
			return checkOperands((Node)node.slots[1]);
		case 10:
		case 36:
			if (checkOperands((Node)node.slots[3]) && checkOperands((Node)node.slots[5])) {
				return true;
			}
			return false;
		case 12:
			if (CityLogic.pending) return false;
			// Slot 1 is optional here. A null child passes, and a present one must pass too.
			if (node.slots[1] != null && !checkOperands((Node)node.slots[1])) {
				return false;
			}
			return true;
		case 14:
		case 144:
		case 214:
			if ((node.slots[2] != null)&&checkOperands((Node)node.slots[2])) {
				return true;
			}
			return false;
		case 18:
			return checkOperands((Node)node.slots[1]);
		case 21:
			if (CityLogic.cancelled) return false;
			// Only a first byte of 102 makes slot 9 matter. Any other value passes without looking
			// at slot 9.
			if (102 != ((byte[]) node.slots[2])[0]) {
				return true;
			}
			return node.slots[9] != null && checkOperands((Node)node.slots[9]);
		case 31:
			return (byte) node.depth == 6;
		case 38:
		case 74:
		case 115:
		case 124:
		case 155:
		case 167:
		case 239:
			return CityLogic.hasArgs(node);
		case 41:
		case 66:
		case 142:
		case 176:
		case 177:
		case 241:
			if (CityLogic.hasArgs(node) && checkOperands((Node)node.slots[16]))
				return true;
			return false;
		case 44:
		case 93:
		case 139:
		case 215:
			return CityLogic.isComplete(node);
		case 46:
		case 228:
			if ((node.slots[5] != null) && (node.slots[6] != null)) {
				if (checkOperands((Node)node.slots[6]) && checkOperands((Node)node.slots[5])) {
					return true;
				}
			}
			return false;
		case 54:
		case 84:
			if ((node.slots[2] != null)&&checkOperands((Node)node.slots[2])) {
				return true;
			}
			return false;
		case 62:
			// Slot 20 is optional. Slot 17 must be present and must pass.
			if (CityLogic.hasArgs(node) && (node.slots[20] == null 
						|| checkOperands((Node)node.slots[20]))&&node.slots[17]!=null && checkOperands((Node)node.slots[17]))
				return true;
			return false;
		case 68:
		case 110:
		case 121:
			return true;
		case 71:
			if (node.slots[0] != null && checkOperands((Node)node.slots[0]))
				return true;
			return false;
		case 76:
			if (CityLogic.dirty) return false;
			if (node.slots[19]!=null && checkOperands((Node)node.slots[19]) && CityLogic.hasArgs(node))
				return true;
			return false;
		case 78:
			if ((node.slots[2] != null)&&checkOperands((Node)node.slots[2])) {
				return true;
			}
			return false;
		case 79:
			if(node.slots[14]!=null  && checkOperands((Node)node.slots[14]))return true;
			return false;
		case 80:
			if (CityLogic.suspended) return false;
			
			Node ctx = getCurrentContext();
			if (CityLogic.isComplete(node)) {
				Node lD = (Node) CityLogic.getRef20(ctx).slots[1];
				// The bank panel holder (106) is asked as CityLogic.isActive has it, not by its depth:
				// the depth marks its front done (refreshState), which a month's change takes back
				// until the state machine's panels, which need the keys, are gone.
				if (lD.slots[0] != null && checkOperands((Node)lD.slots[0])
					&& checkOperands((Node)node.slots[14])
					&& CityLogic.isActive((Node)node.slots[12])
					&& CityLogic.isUsable(getStatusPanel(ctx)))
					return true;
			}
			return false;
		case 90:
			if ((node.slots[0])!=null&&checkOperands((Node)node.slots[0])) {
				return true;
			}
			return false;
		case 92:
			return (node.slots[3] != null && checkOperands((Node)node.slots[3]));
		case 96:
			if (CityLogic.isComplete(node)) {
				Node lD = (Node) CityLogic.getRef20(getCurrentContext()).slots[1];
				if (lD.slots[1] != null && checkOperands((Node)lD.slots[1])) {
					return true;
				}
			}
			return false;
		case 97:
			if (CityLogic.isDrawable(node) && checkOperands((Node)node.slots[12]) && checkOperands((Node)node.slots[8])
						&& checkOperands((Node)node.slots[9]) && checkOperands((Node)node.slots[14])) 
				return true;
			return false;
		case 111:
			if ((node.slots[8])!=null&&checkOperands((Node)node.slots[8])) {
				return true;
			}
			return false;
		case 152:
			return (node.slots[1] != null && checkOperands((Node)node.slots[1]));
		case 172:
			if ((node.slots[4] != null)&&checkOperands((Node)node.slots[4])) {
				return true;
			}
			return false;
		case 181:
		case 193:
			if ((node.slots[2] != null)&&checkOperands((Node)node.slots[2])) {
				return true;
			}
			return false;
		case 189:
			return CityLogic.isDrawable(node);
		case 192:
			return node.slots[5] != null && checkOperands((Node)node.slots[5])
					&& node.slots[4] != null && checkOperands((Node)node.slots[4]);
		case 195:
			if (CityLogic.skipRelease) return false;
			
			// Slots 1, 3 and 2 are optional and pass when null. Slot 5 is required.
			if (	(node.slots[1] == null || checkOperands((Node)node.slots[1]))
					&& (node.slots[5] != null && checkOperands((Node)node.slots[5]))
					&& (node.slots[3] == null || checkOperands((Node)node.slots[3]))
					&& (node.slots[2] == null || checkOperands((Node)node.slots[2])))
				return true;
			return false;
		case 198:
			// Slot 3's kind must also equal the kind of the root's slot 19.
			if (node.slots[4] != null && checkOperands((Node)node.slots[4]) 
					&& checkOperands((Node)node.slots[3])
					&& getId((Node)node.slots[3]) == getId((Node)getCurrentContext().slots[19]))
				return true;
			return false;
		case 201:
			if (node.slots[4] != null && checkOperands((Node)node.slots[4])
					&& node.slots[3] != null && checkOperands((Node)node.slots[3]))
				return true;
			return false;
		case 208:
			return(node.slots[4] != null && checkOperands((Node)node.slots[4]));
		case 210:
			if (CityLogic.visible) return false;
			if (CityLogic.isDrawable(node)) {
				return checkOperands((Node)node.slots[19]);
			}
			return false;
		case 216:
			return (node.slots[1] != null && checkOperands((Node)node.slots[1]));
		case 224:
			if (CityLogic.isComplete(node) && checkOperands((Node)node.slots[10])) {
				return true;
			}
			return false;
		case 227:
			if (CityLogic.isComplete(node) && getStatusPanel(getCurrentContext()).slots[5] != null) {
				return true;
			}
			return false;
		case 235:
			return CityLogic.isComplete(node);
		case 240:
			if(node.slots[9]!=null&&checkOperands((Node)node.slots[9]))
				return true;
			return false;
		default:
			// Unlisted types fall back to CityLogic.isComplete.
			return CityLogic.isComplete(node);
		}
	}

	// Returns whether the key was consumed by the node.
	public static boolean handleKey(int key, Node node) {
		switch (node.opcode) {
		case 49:
			if (isReady(node)) {
				Node target = CityLogic.targetOf(getStatusPanel(getCurrentContext()));
				switch (key) {
				case 5:
					CityLogic.commit(target);
					CityLogic.close(node);
					break;
				case 17:
					if (hasSelection(owner(target))) {
						// Key 17 acts as key 5 only when the target's owner has a selection.
						// Otherwise it is consumed without effect.
						handleKey(5, node);
					}
					break;
				default:
					break;
				}
			}
			return true;
		case 52:
			// The picker is open: shown (its flags) at its stage 3 (isReady; its depth only marks a
			// change, which the city screen's isModified takes back).
			if (isReady(node) && (byte) ((short[]) node.slots[3])[0] == 0) {
				if ((byte) node.argCount == 1) {
					boolean handled = true;
					int next = 9;
					switch (key) {
					case 3:
						next = 1;
						break;
					case 4:
						next = 2;
						break;
					case 5:
						next = 0;
						break;
					default:
						handled = false;
						break;
					}
					// 9 marks "no state change". Keys outside the switch leave the state as it is.
					if (next != 9) {
						CityLogic.choose((byte) next, node);
					}
					// Keys 3, 4 and 5 stop here. Other keys fall through to the shared arrow and
					// close handling below.
					if (handled) {
						return true;
					}
				} else {
					boolean handled = true;
					int next = 9;
					switch (key) {
					case 3:
						next = 5;
						break;
					case 4:
						// Key 4 is still consumed when the state is 0, but then the state does not
						// change.
						if (node.kind != 0) {
							next = 7;
						}
						break;
					case 5:
						next = 6;
						break;
					default:
						handled = false;
						break;
					}
					if (next != 9) {
						CityLogic.choose((byte) next, node);
					}
					if (handled) {
						return true;
					}
				}
				int next = 9;
				switch (key) {
				case 1:
					next = 4;
					break;
				case 2:
					next = 3;
					break;
				case 6:
					CityLogic.setOpen(false, node);
					CityLogic.runOpcode((byte) 0, (Node) node.slots[1]);
					CityLogic.markDirty(true, getCurrentContext());
					return true;
				default:
					break;
				}
				if (next != 9) {
					CityLogic.choose((byte) next, node);
				}
			}
			// This returns true even when the node is hidden or inactive, so this node consumes
			// every key it is offered.
			return true;
		case 80:
			{
				if (CityLogic.suspended) return false;
				// The optional child in slot 10 gets the key before slot 17. Once it consumes the
				// key, slot 17 never sees it.
				boolean consumed = (node.slots[10] != null && handleKey(key, (Node) node.slots[10]))
						|| handleKey(key, (Node) node.slots[17]);
				boolean used;
				if (!consumed) {
					Node bank = (Node) node.slots[12];
					if (isEmpty(bank)) {
						used = false;
					} else {
						used = true;
						switch (key) {
						case 8:
						case 9:
						case 10:
							{
								// Keys 8, 9 and 10 select bank index 0, 1 and 2. For example, key
								// 9 gives index 1.
								int index = key - 8;
								// Picking a new index collapses the bank before selecting. Picking
								// the current index toggles expansion instead.
								if (index != getIntSlot6(0, (Node) bank.slots[1])) {
									setExpanded(false, bank);
									CityLogic.setIndex(index, (Node) bank.slots[1]);
									CityLogic.setIntAt(0, index, getOverlay(getCurrentContext()));
								} else {
									setExpanded(!CityLogic.isShort5Set(bank), bank);
								}
								// This runs after either branch, so slot 2 of the bank is
								// signalled whenever the bank ends up collapsed.
								if (!CityLogic.isShort5Set(bank)) {
									CityLogic.runOpcode((byte) 8, (Node) bank.slots[2]);
								}
								break;
							}
						default:
							used = false;
							break;
						}
					}
				} else {
					used = true;
				}
				Node cell = (Node) node.slots[15];
				Node cursor = getSecondNode(cell);
				Node target = CityLogic.targetOf(cell);
				Node board = CityLogic.boardOf(target);
				Node palette = CityLogic.paletteOf(board);
				Node pointer = getSecondNode(cell);
				// A key already used above, a locked target or a busy node ends here as consumed,
				// with no cursor action.
				if (!used && !isLocked(target) && !isActive(node)) {
					boolean result = true;
					switch (key) {
					case 1:
					case 2:
					case 3:
					case 4:
						((Node) ((Node) node.slots[14]).slots[7]).flags = 0;
						CityLogic.moveCursor(CityLogic.mapCode(key), pointer);
						setFocused(false, node);
						CityLogic.finish(node);
						break;
					case 5:
						if (CityLogic.isHolding(cursor)) {
							if (CityLogic.canPlace(pointer)) {
								clearMarks(target);
								short slot = getFirstShort(palette);
								CityLogic.addBuilding(slot, CityLogic.columnOf(pointer), CityLogic.getValueOrDefault(pointer), board);
								CityLogic.flushLayer(getPrimaryTarget(cell));
								if (isLinked(CityLogic.linkOf(cell))) {
									CityLogic.setFlag(true, (Node) node.slots[20]);
								}
								Node layout = getSlot1Node(cell);
								if (CityLogic.matchesByte(slot, (byte) 0, layout)) {
									CityLogic.tryShowHint((byte) 3, node);
								} else if (CityLogic.matchesByte(slot, (byte) 1, layout)) {
									CityLogic.tryShowHint((byte) 4, node);
								} else {
									CityLogic.tryShowHint((byte) 5, node);
								}
								CityLogic.finish(node);
								applyTimeout((byte) 3, node);
							} else {
								applyTimeout((byte) 4, node);
							}
						} else {
							((Node) ((Node) node.slots[14]).slots[7]).flags = 0;
							CityLogic.runOpcode((byte) 1, node);
						}
						CityLogic.markDirty(true, getCurrentContext());
						CityLogic.markDirty(true, getCurrentContext());
						break;
					case 6:
						if (CityLogic.isHolding(cursor)) {
							CityLogic.flushLayer(getPrimaryTarget(cell));
							if (isLinked(CityLogic.linkOf(cell))) {
								CityLogic.setFlag(true, (Node) node.slots[20]);
							}
							CityLogic.markDirty(true, getCurrentContext());
						} else {
							result = CityLogic.undo(node);
						}
						CityLogic.finish(node);
						if (result) {
							CityLogic.markDirty(true, getCurrentContext());
						}
						break;
					case 17:
						if (isLinked(CityLogic.linkOf(cell)) && !CityLogic.isHolding(cursor)) {
							refresh(CityLogic.getRef20(getCurrentContext()));
							reset(target);
						}
						break;
					default:
						result = false;
						break;
					}
					return result;
				}
				return true;
			}
		case 85:
			{
				boolean result = true;
				// Up at its stage 3 (isReady, as the other panels: setFlagState keeps it in flags).
				if (isReady(node) && 1 != (byte) node.argCount) {
					if (key == 6) {
						CityLogic.close(node);
						CityLogic.runOpcode((byte) 11, (Node) node.slots[1]);
						return true;
					}
					// Only key 5 in state 2 is left unconsumed. Every other key reports true,
					// including when the node is hidden.
					if (key == 5 && 2 == (byte) node.kind) {
						result = false;
					}
				}
				return result;
			}
		case 88:
		case 127:
		case 186:
		case 211:
		case 223:
			// Shown at its stage 3 (isReady, as the tool's: its depth only marks a change, which the
			// city screen's isModified takes back).
			if (isReady(node)) {
				switch (key) {
				case 5:
					if (node.opcode != 88) {
						CityLogic.commit(CityLogic.targetOf(getStatusPanel(getCurrentContext())));
					} else {
						CityLogic.commit(CityLogic.targetOf(getStatusPanel(getCurrentContext())));
					}
					CityLogic.close(node);
					break;
				default:
					break;
				}
			}
			return true;
		case 107:
		case 175:
			return CityLogic.handleDefault(node);
		case 148:
			// Children are offered the key in order, and the first one to consume it stops the
			// loop. getIntSlot0(0, node) must not exceed the array length.
			for (int i = 0; i < getIntSlot0(0, node); i++) {
				if (handleKey(key, ((Node[]) node.slots[1])[i])) {
					return true;
				}
			}
			return false;
		case 150:
			// The hint is up: shown (its flags, CityLogic.setFlagState) at its stage 3 (isReady; its
			// depth only marks a change, CityLogic.isModified), and its popup has come in.
			if (isReady(node) && CityLogic.isReady((Node) node.slots[2])) {
				boolean handled = true;
				int closeKey = 6;
				int statusKey = 5;
				// Modes 0 to 8 swap the two keys, so 5 closes and 6 posts status. In other modes 6
				// closes, and 5 is reported as handled without any effect.
				if ((byte) node.argCount >= 0 && (byte) node.argCount <= 8) {
					closeKey = 5;
					statusKey = 6;
				}
				if (key == closeKey) {
					CityLogic.setFlagState(false, 0, node);
					CityLogic.runOpcode((byte) 7, (Node) node.slots[1]);
				} else if (key == statusKey) {
					if ((byte) node.argCount >= 0 && (byte) node.argCount <= 8) {
						dispatchCommand(-11, CityLogic.getRef14(getCurrentContext()));
					}
				} else {
					handled = false;
				}
				return handled || CityLogic.handleDefault(node);
			}
			return true;
		case 181:
		case 193:
			if (key == 6) {
				CityLogic.setPressed(true, (Node) node.slots[3]);
			} else if (key == 5) {
				CityLogic.setPressed(true, (Node) node.slots[4]);
			}
			// The child button is pressed but false is returned, so the key stays unconsumed.
			return false;
		case 191:
		case 203:
			return true;
		case 202:
			// The tool is open: shown at its stage 3 (isReady, as the picker; its depth only marks a
			// change, which the city screen's isModified takes back).
			if (isReady(node)) {
				switch (key) {
				case 6:
					send(18, (Node) node.slots[1]);
					break;
				default:
					break;
				}
			}
			return true;
		case 224:
			{
				// The child in slot 11 is offered the key first.
				if (handleKey(key, (Node) node.slots[11])) {
					return true;
				}
				boolean handled = true;
				Node pointer = CityLogic.cursorFor((Node) node.slots[10]);
				switch (key) {
				case 1:
				case 2:
				case 3:
				case 4:
					CityLogic.moveCursor(CityLogic.mapCode(key), pointer);
					CityLogic.updateSlotPosition(false, (Node) node.slots[10]);
					node.argCount = 1;
					break;
				case 5:
					{
						int column = CityLogic.columnOf(pointer);
						int row = CityLogic.getValueOrDefault(pointer);
						if (CityLogic.contains(column, row, (Node) node.slots[9])) {
							// A link is made only once. While slot 8 holds one, or the pointer is
							// outside slot 9's area, the press cancels and sends -104.
							if (node.slots[8] == null) {
								Node cell = cellAt(column, row, (Node) node.slots[9]);
								// An empty cell cancels without sending -104. A blocked cell
								// consumes the key and does nothing.
								if (CityLogic.isEmptyCell(cell)) {
									cancel(node);
									break;
								}
								if (!CityLogic.isBlocked(cell)) {
									setMode(19, node);
									// The new link is stored in slot 8 before attaching, so later
									// presses take the cancel path.
									Node link = new Node(node, (byte) 2, CityLogic.paletteOf(getCurrentContext()), cell);
									node.slots[8] = link;
									addToList((Node) node.slots[8], (Node) node.slots[11]);
								}
								break;
							}
						}
						cancel(node);
						send(-104, node);
						break;
					}
				default:
					handled = false;
					break;
				}
				return handled;
			}
		default:
			return false;
		}
	}
    /**
     * Runs a fixed sequence of calls chosen by node.opcode, and unlisted types take the default
     * sequence.
     */
    public static void runInstruction(Node node) {
        switch (node.opcode) {
            case 9: {
                // Each case sets one CityLogic flag at its start and clears it at its end, so
                // every call in between sees it set.
                CityLogic.finished = true;
                addScore(0, false, node);
                rewriteNode(node);
                rewrite(node);
                refreshLayers(false, node);
                releaseNode(node);
                runLoop(node);
                CityLogic.setVisible(false, node);
                tryMerge(node);
                shiftBack(node);
                CityLogic.applyEffect((byte) 1, 0, node);
                addCapped(0, node);
                resetNode(node);
                CityLogic.tryFinish(node);
                isReady2(node);
                // This runs only if one of the calls above cleared finished.
                if (!CityLogic.finished) {
                    setState((byte) 0, node);
                }
                CityLogic.setCityPaused(false, node);
                computeRatio((byte) 0, node);
                evaluateDelta((byte) 0, node);
                scoreOption((byte) 0, node);
                releaseChildren(node);
                CityLogic.ensureState(node);
                CityLogic.readBlock((Node) null, (Node) null, (Node) null);
                CityLogic.encodeNode(null, node);
                CityLogic.tick(node);
                pruneNode(node);
                CityLogic.addFundsFromSecondGroup(node);
                CityLogic.addFundsFromFirstGroup(node);
                setState((byte) 9, node);
                CityLogic.finished = false;
                break;
            }

            case 12:
                CityLogic.pending = true;
                rewriteNode(node);
                rewrite(node);
                refreshLayers(false, node);
                releaseNode(node);
                replaceSlot(0, node);
                markVisited(node);
                markFlagAt(node);
                dispatchCommand(node);
                propagateLabel(node);
                CityLogic.readBlockInto(null, node);
                CityLogic.encodeNode(null, node);
                releaseSlot(node);
                CityLogic.syncBoard(node);
                CityLogic.refreshCurrent();
                updateLayout(node);
                CityLogic.updateSlots(node);
                updateStatus(node);
                CityLogic.pending = false;
                break;

            case 21: {
                CityLogic.cancelled = true;
                rewriteNode(node);
                rewrite(node);
                initHandler(null, node);
                releaseNode(node);
                CityLogic.updateTiles(false, node);
                createAt((short) 51, 0, 0, false, node);
                renderSection(null, node);
                unlinkNode(null, node);
                CityLogic.attachChild(null, node);
                CityLogic.flushLayer(node);
                CityLogic.findFreeSpot(node);
                node.kind = 0;
                CityLogic.setCell(0, 0, false, node);
                setAllMatches(null, node);
                setDelta(null, node);
                CityLogic.setRange(0, 0, 0, node);
                emitPair((byte) 5, 0, 0, false, node);
                loadTiles((byte[]) null, node);
                refreshTiles(null, false, node);
                CityLogic.cancelled = false;
                break;
            }

            case 76:
                CityLogic.dirty = true;
                rewriteNode(node);
                rewrite(node);
                initHandler(null, node);
                releaseNode(node);
                CityLogic.updateTileKind((short) 51, node);
                CityLogic.showDetails(null, node);
                rebuildArguments((Node) null, 0, node);
                applyItem((short) 51, node);
                // This runs only if a call above cleared dirty, and slot 21 must then hold a Node.
                if (!CityLogic.dirty) {
                    attachChild(null, (Node) node.slots[21]);
                }
                CityLogic.setFlagIf((short) 51, node);
                copyState((Node) null, node);
                CityLogic.updateSlot(0, node);
                CityLogic.updateLayout(node);
                CityLogic.addEntry(0, node);
                CityLogic.arrangeThree(0, 0, node);
                CityLogic.setRank(0, node);
                selectFrameFor((byte) 1, node);
                CityLogic.applyZoneLevel(0, (byte) 6, 0, node);
                CityLogic.balanceSlots(null, node);
                updateTextScroll(node);
                CityLogic.clearSlots(node);
                CityLogic.dirty = false;
                break;

            case 80: {
                CityLogic.suspended = true;
                CityLogic.updateTileState(node);
                rewriteNode(node);
                releaseNode(node);
                rewrite(node);
                processNode(node);
                CityLogic.update(0, 0, node);
                CityLogic.runOpcode((byte) 18, node);
                handleKey(0, node);
                CityLogic.handleAction(0, node);
                lookupNodeSame(0, node);
                scanDirections(false, node);
                CityLogic.releaseSlot(false, node);
                CityLogic.releaseResources(node);
                discardNode(node);
                selectUnderPointer(node);
                commitEntry(node);
                CityLogic.updateStatusBar(node);
                setActive(false, node);
                CityLogic.refreshSelectionState(false, node);
                removeFromOwner(null, node);
                removeFromOwner(null, node);
                CityLogic.emitOperands(node);
                syncPosition(node);
                CityLogic.clearOverlay(node);
                CityLogic.createSubnode((byte) 0, null, node);
                restartChild(node);
                flushPending(node);
                CityLogic.cancelNode(node);
                CityLogic.addEntry((byte) 1, 0, node);
                addScore(0, node);
                CityLogic.playSoundFor(node);
                clearPending(node);
                CityLogic.suspended = false;
                break;
            }

            case 101: {
                CityLogic.locked = true;
                releaseNode(node);
                CityLogic.syncPalette(false, node);
                CityLogic.advanceState(node);
                stepState(false, node);
                CityLogic.setState((byte) 5, node);
                CityLogic.readNode(null);
                CityLogic.encodeNode(null, node);
                setState((byte) 18, node);
                CityLogic.applyDirectionBonus(node);
                countMatchingNodes(node);
                processSelection(node);
                clearTreeRoot(node);
                CityLogic.getRef1(node);
                resetSelection();
                CityLogic.locked = false;
                break;
            }

            case 114: {
                CityLogic.frozen = true;
                CityLogic.addCount(1, node);
                CityLogic.setRangeEnd(1, node);
                clearSubtree(node);
                clearTreeNode(node);
                pruneNode(node);
                CityLogic.tick(node);
                processBlocks(0, node);
                allLoaded(node);
                CityLogic.updateProgress(node);
                countScore(node);
                CityLogic.detachTasks(null, 0, node);
                CityLogic.updateCounters(0, node);
                addCount((byte) 0, 0, node);
                clearEntry((byte) 0, node);
                computeWeight((byte) 0, node);
                fillRange((byte) 3, (byte) 3, node);
                CityLogic.addCount(node);
                readSimPool(null, null);
                CityLogic.encodeNode(null, node);
                emitAll(0, node);
                CityLogic.setSwitchState(0, node);
                restoreCounters(node);
                CityLogic.refreshCounts(true, node);
                CityLogic.setOwner(0, node);
                makeSimsSick(node);
                linkChildren(null, null);
                CityLogic.assignSources(null, null);
                CityLogic.setCounts((Node) null, (int[]) null);
                CityLogic.releaseEntries(null, 0);
                emitRepeated((Node) null, 0);
                applyBonus((byte) 1, 0, node);
                CityLogic.setLevel((byte) 1, 0, node);
                CityLogic.setRankValue(0, node);
                CityLogic.stepPosition(false, node);
                CityLogic.frozen = false;
                break;
            }

            case 185:
                CityLogic.loaded = true;
                CityLogic.updateTileState(node);
                CityLogic.initPanels(node);
                CityLogic.prepareLayout(node);
                CityLogic.update(0, 0, node);
                // This runs only if a call above cleared loaded and hasPendingWork reports pending
                // work. Slots 10, 12, 14, 18, 20 and 22 must then hold Nodes.
                if (!CityLogic.loaded && CityLogic.hasPendingWork(node)) {
                    CityLogic.removeFromUpdates(node);
                    CityLogic.releaseNode((Node) node.slots[10]);
                    CityLogic.releaseNode((Node) node.slots[20]);
                    CityLogic.updateAll((Node) node.slots[22]);
                    releaseNode((Node) node.slots[18]);
                    CityLogic.releaseNode((Node) node.slots[14]);
                    CityLogic.releaseNode((Node) node.slots[12]);
                }
                updateLevelScreen(node);
                processNode(node);
                applyPendingMove(node);
                CityLogic.loaded = false;
                break;

            case 195: {
                CityLogic.skipRelease = true;
                rewrite(node);
                CityLogic.updateTileState(node);
                // skipRelease is set true at the start of this case, so this branch runs only if a
                // call in between cleared it.
                if (!CityLogic.skipRelease) {
                    layoutStatusBars(node);
                    node.flags = 0;
                }
                layoutStatusBars(node);
                // node.opcode is 195 on entry to this case, so resetTiles runs only if a call above
                // changed it.
                if (node.opcode != 195) {
                    CityLogic.resetTiles(node);
                } else {
                    CityLogic.releaseSubobject(node);
                }
                rewriteNode(node);
                setMode2(false, node);
                computeSize(node);
                propagateLabel(node);
                updateRowsDefault();
                initSlot(node);
                if (!CityLogic.skipRelease) {
                    CityLogic.setInt(0, 0, node);
                }
                CityLogic.updateBudget(node);
                processRow(node);
                CityLogic.getLengthOrDefault(node);
                CityLogic.hasFirstBudget();
                CityLogic.update(0, 0, node);
                CityLogic.hasSecondBudget();
                finishRows(node);
                addToScore(0, node);
                CityLogic.skipRelease = false;
                break;
            }

            case 210:
                CityLogic.visible = true;
                CityLogic.renderCommand(null, node);
                CityLogic.update(0, 0, node);
                rewrite(node);
                CityLogic.updateTileState(node);
                rewriteNode(node);
                releaseNode(node);
                CityLogic.updateSlotPosition(false, node);
                addSlotPair((Node) null, (Node) null, node);
                CityLogic.updateMinimap(node);
                storeBytePair(0, 0, (byte) 9, (byte) 0, node);
                drawAt(null, (byte) 9, 0, 0, (byte) 0, node);
                CityLogic.visible = false;
                break;

            case 226: {
                CityLogic.busy = true;
                addSlot(null, node);
                removeFromSlots(null, node);
                CityLogic.findNextTarget(node);
                pickMostAvailable(node);
                pickLeastUsed(node);
                CityLogic.pickIdle(false, node);
                CityLogic.adjustValue(0, node);
                updateTree(node);
                sweepTree(node);
                clearSubtree(node);
                CityLogic.refreshSprites(node);
                scaleAndStore((byte) 0, 0, (byte) 13, node);
                CityLogic.applyRandomChanges((byte) 0, 0, (byte) 13, node);
                CityLogic.setGroupFlag(false, node);
                CityLogic.loadCatalog(null, null, null);
                CityLogic.encodeNode(null, node);
                tryEmit(getShortSlot0(0, node), 0, 0, node);
                probeCell(getShortSlot0(0, node), 0, 0, node);
                CityLogic.initRect(getShortSlot0(0, node), 0, 0, node);
                CityLogic.refreshNodes(node);
                CityLogic.setCode((byte) 4, node);
                // This runs only if a call above cleared busy.
                if (!CityLogic.busy) {
                    setPrimaryValue(0, (short) 51, node);
                }
                CityLogic.setPrimaryShort(getShortSlot0(0, node), node);
                CityLogic.flushRecord(node);
                collectMatches(node);
                CityLogic.takeItems(node);
                pickFromRing(1, node);
                lookupNode(0, node);
                CityLogic.setByIndex((byte) 0, 0, node);
                CityLogic.busy = false;
                break;
            }

            default:
                CityLogic.paused = true;
                CityLogic.setEnabled(false, node);
                CityLogic.bindSound((Layout) null, node);
                applyFrame((Layout) null, node);
                selectTable((byte) 1, false, false, node);
                finishFrame(node);
                // Type 117 starts the playback of its layout's channel.
                if (node.opcode != 117) {
                    startPlayback(node);
                } else {
                    CityLogic.startLayoutPlayback(node);
                }
                CityLogic.releaseNode(node);
                CityLogic.paused = false;
                break;
        }
    }

    /**
     * Fills other from data read through node, chosen by other's type. Unlisted types get
     * copyStats.
     */
    public static void prepareOperands(Node node, Node other) {
        switch (other.opcode) {
            case 1:
            case 35:
            case 40:
            case 170:
            case 178:
            case 221:
            case 236:
                readEntry(node, other);
                break;

            case 7: {
                readBase(node, other);
                other.slots[4] = null;
                Node child = (Node) CityLogic.readValue((byte) 20, false, false, node);
                other.slots[4] = child;
                Layout layout = (Layout) CityLogic.readValue((byte) 14, false, false, node);
                other.slots[3] = layout;
                setPrimaryValue(2, (short) CityLogic.readByte(node), other);
                getBoundary(node);
                setPrimaryValue(1, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                CityLogic.wrapText(other);
                // Slot 1 was set from the flag read two lines up, and when it reads 0 a buffer is
                // created.
                if (getShortSlot0(1, other) == 0) {
                    CityLogic.createBuffer(true, other);
                }
                break;
            }

            case 10:
            case 36:
            case 109:
            case 111:
            case 179:
                readBase(node, other);
                break;

            case 32:
                CityLogic.initScrollPanel(node, other);
                break;

            case 70: {
                CityLogic.initScrollPanel(node, other);
                // The fields are read in this order, and moving a read changes which value lands
                // in which slot. A negative count skips clearFlag.
                int count = readInt(node);
                setPrimaryValue(8, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                setPrimaryValue(7, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                if (count >= 0) {
                    clearFlag(count, other);
                }
                break;
            }

            case 81: {
                readBase(node, other);
                setPrimaryValue(1, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                short value = getBoundary(node);
                short[] shorts = (short[]) other.slots[3];
                // split a packed 5-6-5 colour into its three 8-bit components
                short[] rgb = new short[3];
                // The short is widened with sign extension, but the masks keep only the low 16
                // bits, so negative values split the same way. The low bits of each component are
                // filled with ones: 0xFFFF gives 255, 255, 255 and 0 gives 7, 3, 7.
                rgb[0] = (short) ((value & 0xF800) >> 8 | 7);
                rgb[1] = (short) ((value & 0x7E0) >> 3 | 3);
                rgb[2] = (short) ((value & 0x1F) << 3 | 7);
                CityLogic.copy3(rgb, shorts);
                break;
            }

            case 126: {
                Object marker = null;
                byte[] bytes = CityLogic.readBytes(readInt(node), node);
                other.slots[0] = bytes;
                break;
            }

            case 134: {
                CityLogic.copyStats(node, other);
                Node child = (Node) CityLogic.readValue((byte) -58, true, false, node);
                other.slots[5] = child;
                setPrimaryValue(5, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                setPrimaryValue(7, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                setPrimaryValue(6, (short) (CityLogic.hasByteFlag(node) ? 1 : 0), other);
                // Slot 9 is read before slot 8, so swapping these lines swaps the values.
                setPrimaryValue(9, (short) CityLogic.readByte(node), other);
                setPrimaryValue(8, (short) CityLogic.readByte(node), other);
                break;
            }

            case 135: {
                CityLogic.attachFirst(node, other);
                short[] shorts = (short[]) CityLogic.readValue((byte) 18, false, false, node);
                other.slots[3] = shorts;
                break;
            }

            case 149: {
                CityLogic.setInt(2, readInt(node), other);
                other.flags = (short) (CityLogic.hasByteFlag(node) ? 1 : 0);
                CityLogic.setInt(1, readInt(node), other);
                Vector vector = (Vector) other.slots[1];
                int count = readInt(node);
                // The vector is emptied before refilling so no entries from an earlier read
                // remain. A count of 0 or less leaves it empty.
                vector.removeAllElements();
                vector.ensureCapacity(count);
                for (int i = 0; i < count; i++) {
                    vector.addElement((Node) CityLogic.readValue((byte) -1, true, false, node));
                }
                other.kind = 0;
                break;
            }

            case 163: {
                short value = getBoundary(node);
                other.slots[0] = null;
                // The byte count comes from getBoundary, read just before.
                byte[] bytes = CityLogic.readBytes((int) value, node);
                other.slots[0] = bytes;
                break;
            }

            // The char literal is case value 184.
            case '\u00b8': {
                other.slots[3] = null;
                readEntry(node, other);
                FrameData listener = (FrameData) CityLogic.readValue((byte) -57, true, false, node);
                other.slots[5] = listener;
                int count = readInt(node);
                ((int[]) other.slots[4])[0] = count;
                selectFrame(getIntSlot4(0, other), other);
                break;
            }

            case 207: {
                CityLogic.setInt(1, readInt(node), other);
                int i = getIntSlot0(1, other);
                // Each value takes four bytes. A count of 0 yields empty arrays and the loop is
                // skipped, and a negative count throws NegativeArraySizeException here.
                byte[] bytes = new byte[i * 4];
                readStream(bytes, 0, i * 4, (Node) node.slots[2]);
                // assemble big-endian 32-bit values from the raw bytes
                int[] ints = new int[i];
                int index = 0;
                int pos = 0;
                // This equals i * 4. Each pass consumes exactly four bytes and fills ints in
                // order, so index ends at i.
                int end = i << 2;
                while (pos < end) {
                    int p1 = pos + 1;
                    int p2 = p1 + 1;
                    // Only bytes[pos] is left unmasked because its sign-extended high bits are
                    // shifted out by << 24. The other three bytes must be masked with 0xFF, or a
                    // negative byte would set every bit above it. Example: 0x12, 0x34, 0x56, 0x78
                    // gives 0x12345678, and 0x80, 0, 0, 0x01 gives 0x80000001.
                    int word = (bytes[p1] & 0xFF) << 16 | bytes[pos] << 24 | (bytes[p2] & 0xFF) << 8;
                    int p3 = p2 + 1;
                    pos = p3 + 1;
                    ints[index] = word | bytes[p3] & 0xFF;
                    index++;
                }
                other.slots[1] = ints;
                break;
            }

            case 219:
                CityLogic.attachFirst(node, other);
                break;

            default:
                CityLogic.copyStats(node, other);
                break;
        }
    }

    /**
     * Advances the node by delta and reports whether anything changed. Types 64 and 67 end with
     * refillQueue.
     */
    public static boolean advanceMovement(int delta, Node node) {
        int op = node.opcode;
        if (op == 64) {
            // The slot 3 countdown is decreased only while it is positive. When it reaches zero or
            // below, a successful seekNearestTarget returns true at once; otherwise the queue
            // refill decides the result.
            if (getIntSlot0(3, node) > 0) {
                CityLogic.setInt(3, getIntSlot0(3, node) - delta, node);
                if (getIntSlot0(3, node) <= 0) {
                    if (seekNearestTarget(node)) {
                        return true;
                    }
                }
            }
            return refillQueue(delta, node);
        } else if (op == 67) {
            return refillQueue(delta, node);
        } else {
            boolean changed = false;
            // Only the low eight bits of status decide whether motion is active. The city's camera
            // (20) keeps it in depth (CityLogic.setMode, from layoutNode) and its shake mode in kind,
            // and the map view's camera (83), which layoutNode moves too, its motion in depth.
            int status = op != 20 && op != 83 ? node.kind : node.depth;
            int mode = op != 20 ? node.depth : node.kind;
            if ((byte) (status & 0xFF) != 0) {
                // Slot 0 accumulates elapsed time and slots 1 and 2 are per-unit rates. The offset
                // grows linearly from the start point in slots 5 and 6 toward the target in slots
                // 7 and 8. Example: start 10, target 40, rate 3 and elapsed 4 give 22, while
                // elapsed 11 gives 43, which is clamped to 40.
                CityLogic.setInt(0, getIntSlot0(0, node) + delta, node);
                int dx = getIntSlot0(1, node) * getIntSlot0(0, node);
                int dy = getIntSlot0(2, node) * getIntSlot0(0, node);
                // The direction of travel comes from comparing the current value with the target,
                // so the rate acts as a magnitude. It is added when below the target and
                // subtracted when above it.
                if (getIntSlot0(3, node) < getIntSlot0(7, node)) {
                    CityLogic.setInt(3, getIntSlot0(5, node) + dx, node);
                    if (getIntSlot0(3, node) >= getIntSlot0(7, node)) {
                        CityLogic.setInt(3, getIntSlot0(7, node), node);
                    }
                } else if (getIntSlot0(3, node) > getIntSlot0(7, node)) {
                    CityLogic.setInt(3, getIntSlot0(5, node) - dx, node);
                    if (getIntSlot0(3, node) <= getIntSlot0(7, node)) {
                        CityLogic.setInt(3, getIntSlot0(7, node), node);
                    }
                }
                if (getIntSlot0(4, node) < getIntSlot0(8, node)) {
                    CityLogic.setInt(4, getIntSlot0(6, node) + dy, node);
                    if (getIntSlot0(4, node) >= getIntSlot0(8, node)) {
                        CityLogic.setInt(4, getIntSlot0(8, node), node);
                    }
                } else if (getIntSlot0(4, node) > getIntSlot0(8, node)) {
                    CityLogic.setInt(4, getIntSlot0(6, node) - dy, node);
                    if (getIntSlot0(4, node) <= getIntSlot0(8, node)) {
                        CityLogic.setInt(4, getIntSlot0(8, node), node);
                    }
                }
                // Reaching both targets ends the motion. Types 20 and 60 go through
                // CityLogic.setMode instead of having status cleared directly.
                if (getIntSlot0(3, node) == getIntSlot0(7, node) && getIntSlot0(4, node) == getIntSlot0(8, node)) {
                    op = node.opcode;
                    if (op != 20 && op != 60 && op != 83) {
                        node.kind = 0;
                    } else {
                        CityLogic.setMode((byte) 0, node);
                    }
                }
                changed = true;
            }
            boolean moved = false;
            op = node.opcode;
            if (op != 20 && op != 60) {
                moved = false;
            } else if ((byte) (mode & 0xFF) != 0) {
                switch ((byte) (mode & 0xFF)) {
                    case 1:
                        // Slot 15 is a countdown. When it runs out, slots 13 and 14 get fresh
                        // random values between -8 and 8 and the countdown restarts at 50.
                        CityLogic.setInt(15, getIntSlot0(15, node) - delta, node);
                        if (getIntSlot0(15, node) <= 0) {
                            Object marker = null;
                            CityLogic.setInt(13, CityLogic.randomShort((short) -8, (short) 8), node);
                            CityLogic.setInt(14, CityLogic.randomShort((short) -8, (short) 8), node);
                            CityLogic.setInt(15, 50, node);
                        }
                        break;
                    default:
                        break;
                }
                // For types 20 and 60 with a nonzero mode, the start point moves to the current
                // position and elapsed time resets on every call. The next step is therefore
                // measured from here rather than from the original start.
                CityLogic.setInt(0, 0, node);
                CityLogic.setInt(5, getIntSlot0(3, node), node);
                CityLogic.setInt(6, getIntSlot0(4, node), node);
                moved = true;
            }
            if (moved) {
                changed = true;
            }
            // This is true when the interpolation step ran or the start point was rebased.
            return changed;
        }
    }

    /**
     * Sets the node's position and direction according to its type. Type 197 only marks status,
     * and a failed placement leaves flags at 0.
     */
    public static void updateSprite(Node node) {
        short op = node.opcode;
        if (op == 197) {
            node.kind = 1;
            return;
        } else if (op == 138) {
            Node other = (Node) node.slots[4];
            byte dir = CityLogic.getByteValue(other);
            short x = CityLogic.getAltitude(other);
            short y = getValue(other);
            boolean keepDirection;
            if (2 == CityLogic.stateByte(other)) {
                keepDirection = true;
            } else {
                keepDirection = false;
            }
            short[] shorts = CityLogic.copy2(buildRange(dir, x, y));
            Node child = (Node) node.slots[3];
            boolean retrying;
            // The counter grows by one on each failed attempt, so retrying becomes true from the
            // 41st attempt on.
            if (CityLogic.getTableInt(1, node) > 40) {
                retrying = true;
            } else {
                retrying = false;
            }
            // Both this position and the second position from buildRange must be free. On success
            // the counter is cleared and the node takes the position and direction.
            if (isPositionFree(x, y, true, retrying, child) && isPositionFree(shorts[0], shorts[1], false, false, (Node) node.slots[3])) {
                CityLogic.setIntAt(1, 0, node);
                setPrimaryValue(3, x, node);
                setPrimaryValue(4, y, node);
                node.argCount = dir;
                CityLogic.setIntAt(0, 0, node);
                node.flags = 1;
                node.kind = 1;
                return;
            }
            node.flags = 0;
            CityLogic.setIntAt(0, 0, node);
            // On failure the direction is still taken when the other node's kind is 2.
            if (keepDirection) {
                node.argCount = dir;
            }
            // count failed attempts
            CityLogic.setIntAt(1, CityLogic.getTableInt(1, node) + 1, node);
            return;
        } else if (op == 94) {
            short sx = getShortSlot0(3, (Node) node.slots[1]);
            short sy = getShortSlot0(4, (Node) node.slots[1]);
            byte dir = CityLogic.getByteValue((Node) node.slots[1]);
            // Example: sx 2 and sy 1 give 32 - 7 = 25 and 8 + 14 = 22 before the offsets are
            // added.
            CityLogic.setInt(5, sx * 16 - sy * 7 + CityLogic.getOffsetX(dir, true, node), node);
            CityLogic.setInt(6, sx * 4 + sy * 14 + CityLogic.getOffsetY(dir, true, node), node);
            return;
        } else if (op != 65) {
            Node other = (Node) node.slots[4];
            byte kind = CityLogic.stateByte(other);
            byte dir = CityLogic.getByteValue(other);
            // Kinds 6 and 7 check placement with the direction turned one step back, wrapping 0 to
            // 3.
            if (kind == 6 || kind == 7) {
                byte turned;
                if (dir > 0) {
                    turned = (byte) (dir - 1);
                } else {
                    turned = 3;
                }
                short[] shorts = CityLogic.copy2(buildRange(turned, getShortSlot0(1, node), getShortSlot0(2, node)));
                Node child = (Node) node.slots[3];
                if (!isPositionFree(getShortSlot0(1, node), getShortSlot0(2, node), false, false, child) || !isPositionFree(shorts[0], shorts[1], false, false, (Node) node.slots[3])) {
                    node.flags = 0;
                    CityLogic.setIntAt(0, 0, node);
                    return;
                }
            }
            setPrimaryValue(3, CityLogic.getAltitude(other), node);
            setPrimaryValue(4, getValue(other), node);
            node.argCount = dir;
            // Kinds 5 and 8 start the timer at half the delay, and all other kinds start at 0.
            if (kind != 5 && kind != 8) {
                CityLogic.setIntAt(0, 0, node);
            } else {
                CityLogic.setIntAt(0, CityLogic.getDelayFor(node) / 2, node);
            }
            node.flags = 1;
            node.kind = 1;
            if (kind == 3) {
                layoutCellPosition(node);
            }
            return;
        } else {
            Node other = (Node) node.slots[1];
            Node frameData = (Node) other.slots[4];
            byte dir = CityLogic.getByteValue(other);
            int level = CityLogic.getPrimaryValue(other);
            int quality = CityLogic.getValueOrDefault(other);
            short sx = getShortSlot0(3, other);
            short sy = getShortSlot0(4, other);
            // Kind 4 uses the node's own sx and sy with fixed offsets 8 and 7. Every other kind
            // uses level and quality with offsets that depend on direction.
            switch (CityLogic.stateByte(frameData)) {
                case 4:
                    CityLogic.setInt(5, sx * 16 - sy * 7 + 8, node);
                    CityLogic.setInt(6, sx * 4 + sy * 14 + 7, node);
                    break;
                case 5:
                    // The two offsets are averaged with integer division, so an odd sum rounds
                    // toward zero.
                    CityLogic.setInt(5, level * 16 - quality * 7
                             + (CityLogic.getOffsetX(dir, true, node) + CityLogic.getOffsetX(dir, false, node)) / 2, node);
                    CityLogic.setInt(6, level * 4 + quality * 14
                             + (CityLogic.getOffsetY(dir, true, node) + CityLogic.getOffsetY(dir, false, node)) / 2, node);
                    break;
                case 6:
                case 7:
                    // This is the same one-step turn as above. Values outside 0 to 3 are left
                    // unchanged.
                    switch (dir) {
                        case 0:
                            dir = 3;
                            break;
                        case 1:
                            dir = 0;
                            break;
                        case 2:
                            dir = 1;
                            break;
                        case 3:
                            dir = 2;
                            break;
                        default:
                            break;
                    }
                    CityLogic.setInt(5, level * 16 - quality * 7
                             + (CityLogic.getOffsetX(dir, true, node) + CityLogic.getOffsetX(dir, false, node)) / 2, node);
                    CityLogic.setInt(6, level * 4 + quality * 14
                             + (CityLogic.getOffsetY(dir, true, node) + CityLogic.getOffsetY(dir, false, node)) / 2, node);
                    break;
                default:
                    CityLogic.setInt(5, level * 16 - quality * 7 + CityLogic.getOffsetX(dir, true, node), node);
                    CityLogic.setInt(6, level * 4 + quality * 14 + CityLogic.getOffsetY(dir, true, node), node);
                    break;
            }
            return;
        }
    }
   /**
    * Advances the blocks by the given time step.
    */
   public static void processBlocks(int timeDelta, Node gameNode) {
      // While frozen nothing advances, and the elapsed time is dropped rather than carried over.
      if(CityLogic.frozen) {
         return;
      }
      int blockCount = getIntSlot0(7, gameNode);

      // First tick initialization
      if(gameNode.depth == 0) {
         // Depth marks the first tick. It is set first so that the status log and the start offset
         // happen only once.
         gameNode.depth = 1;
         makeSimsSick(gameNode);
         // With no blocks the range would be 0 to -1, so the start offset is left unset.
         if(blockCount > 0) {
            int startBlock = CityLogic.randomShort((short)0, (short)(blockCount - 1));
            CityLogic.setInt(8, startBlock, gameNode);
         }
      }

      // 16.16 fixed-point product, rounded up to a whole number
      int advanceStepSize = -(-(timeDelta * getIntSlot0(7, gameNode)) >> 16 << 16) >> 16;
      // Blocks left in this pass are slot 7 minus slot 1, capped by the step size from the time
      // delta. For example, a product of 70000 gives ceil(70000 / 65536) = 2, so with 5 blocks
      // left only 2 are processed.
      int stepCount = getIntSlot0(7, gameNode) - getIntSlot0(1, gameNode);
      if(advanceStepSize < stepCount) {
         stepCount = advanceStepSize;
      }
      int step = 0;
      do {
         // Slot 1 is advanced only here, after the loop, because every index in the loop is
         // computed from its value at the start of the call.
         if(step >= stepCount) {
            CityLogic.setInt(1, getIntSlot0(1, gameNode) + stepCount, gameNode);
            return;
         }

         // Slot 8 is the random start offset chosen on the first tick, so a pass starts at a
         // random block and wraps. With slot 1 = 3, step 1, offset 5 and 8 blocks, the index is (3
         // + 1 + 5) % 8 = 1.
         int blockIndex = (getIntSlot0(1, gameNode) + step + getIntSlot0(8, gameNode)) % blockCount;
         Task blk = getChildAt(blockIndex, gameNode);
         CityLogic.markPrimary(false, blk);
         CityLogic.markSecondary(false, blk);

         int noZone = 0;
         if(blk.zone == null) {
            noZone = 1;
         }
         if(noZone == 0) {
            CityLogic.adjustAmount(countLocals(blk.zone), blk);
         }

         if(blk.occupant != null) {
            updateCounter(blk);

            // Percent roll against the block's rating
            int abandonPercent = CityLogic.lookupRating((byte)1, CityLogic.getLotType(blk.level));
            // When bit 27 is set the roll is skipped and the else branch runs, so the age still
            // advances but the block is not refreshed.
            if(!CityLogic.hasBit(27, blk.state) && CityLogic.randomShort((short)0, (short) 99) < abandonPercent && !CityLogic.hasBit(27, blk.state)) {
               applyGrowth(blk);
            }
            else {
               // Byte 0 of the state counts visits without growth. The byte cast wraps 127 to
               // -128, after which none of the age thresholds below is met.
               CityLogic.setByteInWord(0, (byte)(CityLogic.getByteAt(0, blk.state) + 1), blk.state);

               int oldEnough = 0;
               byte age = CityLogic.getByteAt(0, blk.state);
               byte type = CityLogic.getSecondByte(blk);

               // Thresholds by type: up to 5 needs age 4, up to 30 needs age 7, and up to 50 needs
               // age 10. Types above 50 never reach removeLabel here.
               if(5 >= type) {
                  if(4 <= age) {
                     oldEnough = 1;
                  }
               }
               else if(30 >= type) {
                  if(7 <= age) {
                     oldEnough = 1;
                  }
               }
               else if(50 >= type) {
                  if(10 <= age) {
                     oldEnough = 1;
                  }
               }
               if(oldEnough != 0) {
                  removeLabel(blk);
               }
               if(!CityLogic.hasBit(27, blk.state)) {
                  CityLogic.updateTask(blk);
               }
            }
         }
         else {
            // Percent roll against the block's rating
            int ruinPercent = CityLogic.lookupRating((byte)2, CityLogic.getLotType(blk.level));

            if(!CityLogic.hasBit(27, blk.state) && CityLogic.randomShort((short)0, (short)99) < ruinPercent) {
               ensureLabel(blk);
            }

            // Occupancy is checked again after the roll. If the block now has an occupant, its
            // idle count in byte 2 resets and it gets the same counter and growth steps as an
            // occupied block.
            if(blk.occupant != null) {
               CityLogic.setByteInWord(2, (byte)0, blk.state);
               updateCounter(blk);
               applyGrowth(blk);
            }
            else {
               CityLogic.setByteInWord(2, (byte)(CityLogic.getByteAt(2, blk.state) + 1), blk.state);
               CityLogic.capLevel(blk);

               noZone = 0;
               if(blk.zone == null) {
                  noZone = 1;
               }
               if(noZone == 0) {
                  byte idleAge = CityLogic.getByteAt(2, blk.state);
                  // Modes other than 0, 1 and 2 keep the limit at -1, so any non-negative idle age
                  // disposes the block.
                  byte limit = -1;
                  switch(CityLogic.readMode(blk.zone)) {
                  case 0:
                     limit = 12;
                     break;
                  case 1:
                     limit = 8;
                     break;
                  case 2:
                     limit = 5;
                     break;
                  }
                  // For example, in mode 1 a block is disposed once byte 2 reaches 8 idle visits.
                  if(idleAge >= limit) {
                     CityLogic.dispose(blk);
                  }
               }
               if(!CityLogic.hasBit(27, blk.state)) {
                  CityLogic.updateTask(blk);
               }
            }
         }

         // Bit 24 was cleared at the start of this visit, so only something set during this visit
         // can block the modifiers.
         if(blk.occupant != null && !CityLogic.hasBit(24, blk.state) && !CityLogic.hasBit(27, blk.state)) {
            applyModifiers(blk);
         }

         // Every visit ends this way: the level drops by one, the counter resets, and bits 25 and
         // 27 clear. Bit 27 therefore only suppresses work in the visit where it is seen.
         CityLogic.adjustAmount(-1, blk);
         blk.counter = 0;
         CityLogic.setBitFlag(25, false, blk.state);
         CityLogic.setBitFlag(27, false, blk.state);
         // Bit 26 requests slot balancing at this block's index.
         if(CityLogic.hasBit(26, blk.state)) {
            CityLogic.balanceValue(blockIndex, gameNode);
         }
         ++step;
      } while(true);
   }

   /**
    * Returns the node cached in the renderer's slot table for this id, building it on first use.
    * It then compiles each operand id recursively and stores the results as children.
    */
   private static Node compileNode(int nodeId, byte depth, Node gameNode) {

      int[] args = new int[9];
      int operandCount = fillOpcodeSequence(nodeId, args, 9, gameNode);

      Node renderer = CityLogic.pickRenderer(nodeId, depth, gameNode);

      int slotIndex = CityLogic.normalizeIndex(nodeId);
      Node compiled;

      // A cached node skips the flag table and the allocation, but the operand loop below still
      // runs and overwrites its children on every call.
      if((compiled = ((Node[])renderer.slots[1])[slotIndex]) == null) {
         Node owner = (Node)gameNode.slots[2];
         // Offset for the code ranges that repeat in steps of 81
         int variant = 0;
         if(nodeId >= 105 && nodeId <= 219) {
            Node context = getCurrentContext();
            Node contextChild = (Node)context.slots[19];
            variant = findCode(depth, contextChild);
         }

         int flagValue = 0;
         switch(nodeId) {
         case 0:
            flagValue = 0;
            break;
         case 1:
            flagValue = 39;
            break;
         case 2:
            flagValue = 41;
            break;
         case 3:
            flagValue = 40;
            break;
         case 4:
            flagValue = 42;
            break;
         case 5:
            flagValue = 92;
            break;
         case 6:
            flagValue = 91;
            break;
         case 7:
            flagValue = 88;
            break;
         case 8:
            flagValue = 89;
            break;
         case 9:
            flagValue = 90;
            break;
         case 10:
            flagValue = 47;
            break;
         case 11:
            flagValue = 48;
            break;
         case 12:
            flagValue = 53;
            break;
         case 13:
            flagValue = 43;
            break;
         case 14:
            flagValue = 44;
            break;
         case 15:
            flagValue = 45;
            break;
         case 16:
            flagValue = 46;
            break;
         case 17:
            flagValue = 49;
            break;
         case 18:
            flagValue = 50;
            break;
         case 19:
            flagValue = 51;
            break;
         case 20:
            flagValue = 52;
            break;
         case 21:
            flagValue = 84;
            break;
         case 22:
            flagValue = 85;
            break;
         case 23:
            flagValue = 86;
            break;
         case 24:
            flagValue = 87;
            break;
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 79:
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         case 91:
         case 92:
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         default:
            // The ranges are disjoint, so the order of the checks does not matter. For example, id
            // 25 gives 75, and id 150 with variant 1 gives 227 + 81 + 1 + 7 = 316.
            if(nodeId >= 25 && nodeId <= 33) {
               flagValue = 75 + nodeId - 25;
            }
            else if(nodeId >= 143 && nodeId <= 162) {
               flagValue = 227 + 81 * variant + 1 + nodeId - 143;
            }
            else if(nodeId >= 34 && nodeId <= 53) {
               flagValue = 55 + nodeId - 34;
            }
            else if(nodeId >= 163 && nodeId <= 201) {
               flagValue = 248 + 81 * variant + nodeId - 163;
            }
            else if(nodeId >= 54 && nodeId <= 92) {
               flagValue = 93 + nodeId - 54;
            }
            else if(nodeId >= 93 && nodeId <= 100) {
               flagValue = 132 + nodeId - 93;
            }
            else if(nodeId >= 203 && nodeId <= 210) {
               flagValue = 295 + 81 * variant + nodeId - 203;
            }
            else if(nodeId >= 211 && nodeId <= 218) {
               flagValue = 287 + 81 * variant + nodeId - 211;
            }
            else {
               flagValue = 0;
            }
            break;
         case 101:
            flagValue = 140;
            break;
         case 102:
            flagValue = 29;
            break;
         case 103:
            flagValue = 30;
            break;
         case 104:
            flagValue = 31;
            break;
         case 105:
            // Only depth 2 gives 0; every other depth gives 1.
            switch(depth) {
            case 2:
               flagValue = 0;
               break;
            default:
               flagValue = 1;
            }
            break;
         case 106:
            flagValue = 34;
            break;
         case 107:
            flagValue = 28;
            break;
         case 108:
            flagValue = 35;
            break;
         case 109:
            flagValue = 2;
            break;
         case 110:
            flagValue = 23;
            break;
         case 111:
            flagValue = 24;
            break;
         case 112:
            flagValue = 37;
            break;
         case 113:
            flagValue = 25;
            break;
         case 114:
            flagValue = 33;
            break;
         case 115:
            flagValue = 27;
            break;
         case 116:
            flagValue = 26;
            break;
         case 117:
            flagValue = 32;
            break;
         case 118:
            flagValue = 4;
            break;
         case 119:
            flagValue = 14;
            break;
         case 120:
            flagValue = 38;
            break;
         case 121:
            flagValue = 22;
            break;
         case 122:
            flagValue = 8;
            break;
         case 123:
            flagValue = 9;
            break;
         case 124:
            flagValue = 6;
            break;
         case 125:
            flagValue = 15;
            break;
         case 126:
            flagValue = 5;
            break;
         case 127:
            flagValue = 7;
            break;
         case 128:
            flagValue = 10;
            break;
         case 129:
            flagValue = 11;
            break;
         case 130:
            flagValue = 13;
            break;
         case 131:
            flagValue = 16;
            break;
         case 132:
            flagValue = 18;
            break;
         case 133:
            flagValue = 19;
            break;
         case 134:
            flagValue = 3;
            break;
         case 135:
            flagValue = 12;
            break;
         case 136:
            flagValue = 17;
            break;
         case 137:
            flagValue = 20;
            break;
         case 138:
            flagValue = 21;
            break;
         case 139:
            flagValue = 36;
            break;
         case 140:
            flagValue = 222 + 81 * variant;
            break;
         case 141:
            flagValue = 223 + 81 * variant;
            break;
         case 142:
            flagValue = 224 + 81 * variant;
            break;
         case 202:
            flagValue = 226 + 81 * variant;
            break;
         case 219:
            flagValue = 225 + 81 * variant;
         }

         Node created = new Node(31);
         compiled = created;
         created.slots[1] = owner;
         compiled.flags = (short)flagValue;
         CityLogic.setChild(compiled, slotIndex, renderer);
         CityLogic.setInt(5, operandCount, compiled);
         // The children array is sized from the count stored in slot 5 just above, which is the
         // number of operand ids returned by fillOpcodeSequence.
         Node[] children = new Node[getIntSlot0(5, compiled)];
         compiled.slots[3] = children;
      }

      int i = 0;
      do {
         if(i >= operandCount)
         {
            // The node is restored or queued only when both checkOperands and hasPendingAction are
            // false.
            if(!checkOperands(compiled) && !hasPendingAction(compiled)) {
               boolean firstPass = false;
               // Before the game node's first tick (depth 0), the node is queued on the active
               // task's pending vector instead of being restored now. In both paths its depth is
               // set to 1.
               if(gameNode.depth == 0) {
                  firstPass = true;
               }

               Node operand = compiled;
               boolean deferred = firstPass;
               if(CityLogic.active) {
                  Runtime.getRuntime().gc();
               }

               if(deferred) {
                  Vector pending = (Vector)CityLogic.activeNode.slots[3];
                  operand.depth = 1;
                  pending.addElement(operand);
               } else {
                  operand.depth = 1;
                  CityLogic.restoreState(operand);
               }
            }

            // The mode is set on every return, whether the node was cached or newly built.
            CityLogic.incrementByteAt(nodeId, depth, gameNode);
            return compiled;
         }

         Node operand = compileNode(args[i], depth, gameNode);
         Node[] operands = (Node[])compiled.slots[3];
         operands[i] = operand;
         ++i;
      } while(true);
   }

   public static void openPanels(Node node) {
      // While CityLogic.suspended is set the node is left unchanged.
      if(CityLogic.suspended) {
         return;
      }

      Node owner = (Node) node.slots[15];

      // An unused reference always gets a kind-0 child with opcode 175, one argument and timeout
      // 2, and the other cases are skipped.
      if(isUnusedRef(node)) {
         Node child = new Node(node, (byte)0, 175);
         node.slots[19] = child;
         addToList((Node)node.slots[19], node);
         node.argCount = 1;
         applyTimeout((byte) 2, node);
         CityLogic.emitOperands(node);
         return;
      } else if(((short[])node.slots[8])[0] == 0 && hasResult(CityLogic.getRef5(owner)) && CityLogic.isDecided(CityLogic.getNextSibling(CityLogic.getRef5(owner)))) {
         // Kind 1 is used when the handler's next sibling is type one; otherwise kind 2.
         byte kind = (byte)2;
         if(isTypeOne(CityLogic.getNextSibling(CityLogic.getRef5(owner)))) {
            kind = (byte) 1;
         }

         Node child = new Node(node, kind, 175);
         node.slots[19] = child;
         addToList((Node) (node.slots[19]), node);
         CityLogic.setShortSlot(0, (short)1, node);
         CityLogic.emitOperands(node);
         return;
      }

      // This step is reached only when neither earlier case returned. A child already in slot 19
      // suppresses it.
      if(node.slots[19] == null && isSecondaryActive(CityLogic.getRef3(owner))) {
            Node focus = resolveImage(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
            boolean isKind1Or10 = false;
            // Each flag test compares only the low byte of flags. While locked every test is
            // false, which leaves the result null.
            if(CityLogic.locked) {
               isKind1Or10 = false;
            } else {
                  if((byte) focus.flags != (byte) 1 && (byte) focus.flags != (byte) 10) {
                     isKind1Or10 = false;
                  } else {
                     isKind1Or10 = true;
                  }
            }

            boolean isKind6 = false;

            Node result;
            choose: {
               // Priority order: kinds 1 and 10, then 6, then 2, 11 and 7, then 4 with a footer,
               // then 3 with a footer before 3 with a source, then 0, 5 and 9 with a target.
               if(isKind1Or10) {
                  result = new Node(node, 211);
                  break choose;
               }

               if(CityLogic.locked) {
                  isKind6 = false;
               } else {
                  if((byte) (focus.flags) == (byte) 6) {
                     isKind6 = true;
                  } else {
                     isKind6 = false;
                  }
               }

               if(isKind6) {
                  result = new Node(node, 186);
                  break choose;
               }

               boolean isKind2Or11Or7 = false;
                        if(CityLogic.locked) {
                           isKind2Or11Or7 = false;
                        } else {
                           if((byte) (focus.flags) != (byte) (2) && (byte) focus.flags != (byte) (11) && (byte) focus.flags != (byte) (7)) {
                              isKind2Or11Or7 = false;
                           } else {
                              isKind2Or11Or7 = true;
                           }
                        }

               if(isKind2Or11Or7) {
                  result = new Node(node, 49);
                  break choose;
               }

                        if(CityLogic.getFooter(focus).slots[0] != null && (CityLogic.locked ? false : (byte) (focus
                              .flags) == (byte) 4)) {
                           result = new Node(node, 127);
                           break choose;
                        }

                        if(CityLogic.getFooter(focus).slots[0] != null && (CityLogic.locked ? false : (byte) (focus
                              .flags) == (byte) 3)) {
                           result = new Node(node, false, 203);
                           break choose;
                        }

                        if((getSource(focus).slots[0]) != null && (CityLogic.locked ? false : (byte) (focus
                              .flags) == (byte) 3)) {
                           result = new Node(node, true, 203);
                           break choose;
                        }

                        if((getTarget(focus).slots[0]) != null &&             (CityLogic.locked ? false : ((byte) (focus.flags) == (byte) 0 || (byte) (focus.flags) == (byte) 5 || (byte) (focus
                              .flags) == (byte) 9))) {
                           result = new Node(node, 88);
                           break choose;
                        }

                     result = null;
            }

            // The result is null when nothing matches, and it is still stored and added to the
            // list.
            node.slots[16] = result;
            addToList((Node) (node.slots[16]), node);
            CityLogic.emitOperands(node);
      }
   }

   public static void transformOperand(int spriteOpcode, boolean apply, Node node, Node operand) {
      switch (operand.opcode) {
      case 1:
      case 7:
      case 10:
      case 35:
      case 36:
      case 40:
      case 109:
      case 111:
      case 170:
      case 178:
      case 179:
      case 221:
      case 236:
         CityLogic.syncProperties(spriteOpcode, apply, node, operand);
         break;
      case 81:
         if (spriteOpcode == 8) {
            if (!apply) {
               short[] components = (short[]) operand.slots[3];
               int[] nodeValues = (int[]) node.slots[2];
               // Reading back stores the operand's three values as the offsets in slots 4 to 6 of
               // the node's int array.
               nodeValues[4] = components[0];
               nodeValues[5] = components[1];
               nodeValues[6] = components[2];
            }
            else {
               int[] nodeValues = (int[]) node.slots[2];
               short[] updated = new short[3];
               // Nonzero depth adds the offsets in slots 4 to 6 to the base values. Each sum keeps
               // only its low 8 bits, so 200 + 100 becomes 44.
               if ((byte) node.depth != 0) {
                  updated[0] = (short) ((byte) (nodeValues[0] + nodeValues[4]) & 0xff);
                  updated[1] = (short) ((byte) (nodeValues[1] + nodeValues[5]) & 0xff);
                  updated[2] = (short) ((byte) (nodeValues[2] + nodeValues[6]) & 0xff);
               } else {
                  updated[0] = (short) ((byte) nodeValues[0] & 0xff);
                  updated[1] = (short) ((byte) nodeValues[1] & 0xff);
                  updated[2] = (short) ((byte) nodeValues[2] & 0xff);
               }

               boolean unchanged = false;
               short[] current = ((short[]) operand.slots[3]);
               if (current[0] == updated[0] && current[1] == updated[1] && current[2] == updated[2])
                  unchanged = true;

               // The copy and the pause request happen only when a component actually changed.
               if (unchanged == false) {
                  CityLogic.copy3(updated, (short[]) operand.slots[3]);
                  CityLogic.markDirty(true, getCurrentContext());
               }
            }
         } else {
            CityLogic.syncProperties(spriteOpcode, apply, node, operand);
         }
         break;
      case 108:
      case 135:
      case 140:
      case 149:
      case 212:
      case 219:// signaling no action required
         break;
      case 184:
         if (spriteOpcode == 7) {
            if (apply) {
               int[] result = (int[]) operand.slots[6];
               // This loop covers only index 0.
               for (int i = 0; 1 > i; i++) {
                  result[i] = ((int[])node.slots[2])[i];
                  if ((byte) node.depth != 0)
                     result[i] += ((int[])node.slots[2])[4 + i];
               }

               selectFrame(result[0], operand);
            } else {
               int[] result = new int[1];
               result[0] = getIntSlot4(0, operand);
               for (int i = 0; 1 > i; i++) {
                  ((int[])node.slots[2])[4 + i] = result[i];
               }
            }
         } else {
            CityLogic.syncProperties(spriteOpcode, apply, node, operand);
         }
         break;
      default:
         if(apply) {
            switch(spriteOpcode) {
            case 13:
               short[] rect = bounds(node);
               short x = rect[0];
               short y = rect[1];
               short width = rect[2];
               short height = rect[3];
               // The old position is read before setQuad runs, so the offset passed on is the
               // distance moved. For example, x 10 with an old x of 4 shifts by 6.
               short oldX = operand.kind;
               short oldY = operand.argCount;
               setQuad(x, y, width, height, operand);
               adjustPosition((short)(x - oldX), (short)(y - oldY), operand);

               break;
            default:
               CityLogic.syncProperties(spriteOpcode, apply, node, operand);
            }
         }
         else {
            switch(spriteOpcode) {
            case 13:
               // Reading back copies the operand's position, its slot-0 short and its flags into
               // the node's bounds.
               setBounds(operand.kind, operand.argCount, getShortSlot0(0, operand), operand.flags, node);
               break;
              default:
                 CityLogic.syncProperties(spriteOpcode, apply, node, operand);
            }
         }

      }
   }

   public static void fillTargetList(Node tag) {

      // Nothing happens without a node in slot 2 and a positive count in slot 0. The first child
      // of the source must also have opcode 221.
      if(tag.slots[2] != null && getIntSlot0(0, tag) > 0) {
            if(tag.slots[7] != null) {
               Node source = (Node)tag.slots[2];
               Node label = (Node)tag.slots[7];
               Layout layout = (Layout)tag.slots[3];
               Node target = ((Node[])source.slots[0])[0];
               if(target.opcode != 221) {
                  return;
               }

               Node frame = new Node(CityLogic.getSelectedChild(target), 145);
               // In the single-label case, the target's content becomes one 136 by 16 frame at 4,
               // 3.
               setQuad((short)4, (short)3, (short)136, (short)16, frame);
               setPrimaryValue(1, (short)1, frame);
               CityLogic.resetContent(target);
               Node content = new Node(frame, layout, label, (short)0, (short)0, (short)136, (short)16, (byte)1);
               target.slots[6] = content;
               CityLogic.rebuildCache((Node)target.slots[6], target);
            } else {
               Node source = (Node)tag.slots[2];
               Node[] items = (Node[])tag.slots[8];
               int itemCount = getIntSlot0(0, tag);
               Layout layout = (Layout)tag.slots[3];
               Node list = (Node)tag.slots[6];
               int speed = getIntSlot0(1, tag);
               Node target = ((Node[])source.slots[0])[0];
               if(target.opcode != 221) {
                  return;
               } else {
                  CityLogic.resetContent(target);
                  target.slots[5] = list;
                  Node current = (Node)target.slots[5];
                  setSlotIndex(0, itemCount, current);
                  Node[] resized = new Node[CityLogic.getSlotInt(0, current)];
                  int i = 0;
                  // Only the first min(slot 0, slot 1) entries are copied, so the copy never runs
                  // past the new array or the old count.
                  int copyCount = CityLogic.getSlotInt(0, current) < CityLogic.getSlotInt(1, current)?CityLogic.getSlotInt(0, current):CityLogic.getSlotInt(1, current);

                  while(true) {
                     if(i >= copyCount) {
                        current.slots[6] = resized;
                        setSlotIndex(1, itemCount, (Node)target.slots[5]);
                        int row = 0;

                        while(true) {
                           if(row >= itemCount) {
                              // A node with opcode 11 lays the list out, its rows side by side
                              // (onChildAttached).
                              Node end = new Node(11);
                              onChildAttached((Node)target.slots[5], end);
                              return;
                           }

                           // Each row is a 108 by 16 entry holding one cell, which wraps its item
                           // in an opcode-163 node.
                           Node entry = new Node(134);
                           setEnabled(true, entry);
                           CityLogic.setTwoValues((short)108, (short)16, entry);
                           setSpeed((byte)speed, entry);
                           setPrimaryValue(2, (short)3, entry);
                           Node cell = new Node(entry, 145);
                           setQuad((short)0, (short)0, (short)108, (short)16, cell);
                           setPrimaryValue(1, (short)1, cell);
                           new Node(cell, layout, new Node(items[row], 163), (short)0, (short)0, (short)108, (short)16, (byte)1);
                           storeChild(row, entry, (Node)target.slots[5]);
                           ++row;
                        }
                     }

                     resized[i] = ((Node[])current.slots[6])[i];
                     ++i;
                  }
               }
            }
         }
   }

   private static void clampToBounds(Node canvasNode) {
      short[] rect = CityLogic.copyFirstFour(getQuad(CityLogic.getChildAt(0, (Node)canvasNode.slots[7])));
      short viewWidth = CityLogic.getFirstShort((Node)canvasNode.slots[7]);
      short viewHeight = CityLogic.getParam((Node)canvasNode.slots[7]);

      if(getShortSlot0(5, canvasNode) != 0) {
         // Wrap the rectangle around the view
         for(; (short)(rect[0] + rect[2] - 1) <= 0; addOffset(viewWidth + rect[2], 0, rect)) {
         }

         for(; rect[0] >= viewWidth; addOffset(-viewWidth - rect[2], 0, rect)) {
         }

         for(; (short)(rect[1] + rect[3] - 1) <= 0; addOffset(0, viewHeight + rect[3], rect)) {
         }

         for(; rect[1] >= viewHeight; addOffset(0, -viewHeight - rect[3], rect)) {
         }
      } else {
         // An axis counts as aligned when its slot 6 value is zero or has the sign that matches
         // the edge it was just clamped against.
         boolean xAligned = getIntSlot6(0, canvasNode) == 0;
         boolean yAligned = getIntSlot6(1, canvasNode) == 0;

         if (rect[0] + rect[2] < viewWidth)
         {
            rect[0] = (short)(viewWidth - rect[2]);
            xAligned = xAligned || getIntSlot6(0, canvasNode) <= 0;
         }

         // This check runs after the right-edge check, so a rectangle narrower than the view ends
         // up at x 0.
         if (rect[0] > 0)
         {
            rect[0] = 0;
            xAligned = xAligned || getIntSlot6(0, canvasNode) >= 0;
         }

         if (rect[1] + rect[3] < viewHeight)
         {
            rect[1] = (short)(viewHeight - rect[3]);
            yAligned = yAligned || getIntSlot6(1, canvasNode) <= 0;
         }

         if (rect[1] > 0)
         {
            rect[1] = 0;
            yAligned = yAligned || getIntSlot6(1, canvasNode) >= 0;
         }

         // The canvas is notified only when both axes are aligned. For opcode 104, motion 25 then
         // starts in direction -1 if child 0's position is non-negative, or else in direction 1 if
         // the canvas can scroll, each with counter 1000.
         if (xAligned && yAligned)
         {
            CityLogic.removeFromUpdates(canvasNode);
            if (canvasNode.opcode == 104)
            {
               if (CityLogic.getCode(CityLogic.getChildAt(0, (Node)canvasNode.slots[7])) >= 0)
               {
                  CityLogic.setTriple(25, -1, 0, canvasNode);
                  CityLogic.startWith(1000, canvasNode);
               }
               else if (CityLogic.canScroll(canvasNode))
               {
                  CityLogic.setTriple(25, 1, 0, canvasNode);
                  CityLogic.startWith(1000, canvasNode);
               }
            }
         }
      }

      // The adjusted rectangle is written back to child 0 in both modes.
      setBounds(rect, CityLogic.getChildAt(0, ( Node )canvasNode.slots[7]));
   }
    /**
     * Allocates and links a child node for {@code n} based on its opcode. The opcode selects the branch; each branch instantiates a child of the appropriate type with fields derived from {@code n}.
     */
    public static void buildChildNode(Node n) {
        switch (n.opcode) {
            case 49:
                n.slots[2] = new Node(74);
                return;
            case 52: {
                boolean isZeroArg;
                // The byte cast keeps only the low 8 bits, so an argCount of 256 counts as zero.
                if ((byte) n.argCount == 0) {
                    isZeroArg = true;
                } else {
                    isZeroArg = false;
                }
                Node child = new Node(isZeroArg, n.kind != 0, 155);
                n.slots[2] = child;
                return;
            }
            case 88: {
                Node ctx = getCurrentContext();
                Node statusPanel = getStatusPanel(ctx);
                Node secondary = getSecondarySource(CityLogic.getRef3(statusPanel));
                Node target = getTarget(secondary);
                Node operand = (Node) target.slots[0];
                Node child = new Node(operand, 177);
                n.slots[2] = child;
                return;
            }
            case 211: {
                Node ctx = getCurrentContext();
                Node statusPanel = getStatusPanel(ctx);
                Node secondary = getSecondarySource(CityLogic.getRef3(statusPanel));

                // While CityLogic.locked is set, the node is built with a null operand and slot 0
                // of secondary is not read.
                Node operand = CityLogic.locked ? null : (Node) secondary.slots[0];
                Node child = new Node(operand, 176);
                n.slots[2] = child;
                return;
            }
            case 133: {
                // This case and the default write slot 5, while all others write slot 2.
                Node child = new Node((Node) n.slots[11], 244);
                n.slots[5] = child;
                return;
            }
            case 203: {
                Node ctx = getCurrentContext();
                Node statusPanel = getStatusPanel(ctx);
                Node secondary = getSecondarySource(CityLogic.getRef3(statusPanel));
                // A nonzero kind reads through getSource with op 132; zero reads through
                // CityLogic.getNext with op 128.
                if (n.kind != 0) {
                    Node source = getSource(secondary);
                    Node child = new Node((Node) source.slots[0], 132, 62);
                    n.slots[2] = child;
                } else {
                    Node next = CityLogic.getNext(secondary);
                    Node child = new Node((Node) next.slots[0], 128, 62);
                    n.slots[2] = child;
                }
                return;
            }
            case 186: {
                Node child = new Node(66);
                n.slots[2] = child;
                return;
            }
            case 85: {
                Node child = new Node(76);
                n.slots[2] = child;
                return;
            }
            case 150: {
                // This applies the same 8-bit truncation of argCount as case 52.
                Node child = new Node((byte) n.argCount, n.kind != 0);
                n.slots[2] = child;
                return;
            }
            case 127: {
                Node ctx = getCurrentContext();
                Node statusPanel = getStatusPanel(ctx);
                Node secondary = getSecondarySource(CityLogic.getRef3(statusPanel));
                Node next = CityLogic.getNext(secondary);
                Node operand = (Node) next.slots[0];
                Node child = new Node(operand, 241);
                n.slots[2] = child;
                return;
            }
            case 175: {
                int tokenId = getIntSlot0(2, n);
                Node child = new Node(tokenId, 239);
                n.slots[2] = child;
                return;
            }
            case 202: {
                Node child = new Node(124);
                n.slots[2] = child;
                return;
            }
            default: {
                Node child = new Node(128);
                n.slots[5] = child;
                return;
            }
        }
    }

    /**
     * Reads element {@code index} of the int[] stored in slot 0 of {@code n}.
     */
    public static int getIntSlot0(int index, Node n) {
        return ((int[]) n.slots[0])[index];
    }

    /**
     * Reads an int element from the int[] stored at slot 6 of {@code n}.
     */
    public static int getIntSlot6(int index, Node n) {
        return ((int[]) n.slots[6])[index];
    }

    /**
     * Draws the drawable sprite entities of {@code canvas} whose direction falls on the given
     * {@code layer}: directions 0 and 3 belong to layer 1, all others to layer 0.
     *
     * @param graphics the drawing context passed through to each sprite draw call
     * @param layer    the layer to draw
     * @param canvas   the {@link Node} whose sprite children and draw target are used
     */
    public static void paintLayerSprites(Node graphics, byte layer, Node canvas) {
        Node sprites = (Node) canvas.slots[2];
        // The count is value 1 of the sprite node, and it is read again on every pass.
        for (int i = 0; i < getIntSlot0(1, sprites); i++) {
            Node entity = (Node) ((Node[]) sprites.slots[3])[i].slots[5];
            byte rotation = CityLogic.getDirection((Node) entity.slots[1]);
            int spriteLayer;
            // Directions 0 and 3 go to layer 1, and every other direction goes to layer 0.
            if (rotation != 0 && rotation != 3) {
                spriteLayer = 0;
            } else {
                spriteLayer = 1;
            }
            if (layer == spriteLayer && CityLogic.isDrawable(entity)) {
                Node target = (Node) canvas.slots[5];
                int x;
                if (entity.opcode != 65) {
                    x = getIntSlot0(3, entity);
                } else {
                    x = getIntSlot0(9, entity);
                }
                // The anchor in values 1 and 2 is subtracted from the position. Example: x 100
                // with anchor 8 draws at 92.
                x -= getIntSlot0(1, entity);
                int y;
                if (entity.opcode != 65) {
                    y = getIntSlot0(4, entity);
                } else {
                    y = getIntSlot0(10, entity);
                }
                y -= getIntSlot0(2, entity);
                FrameData sprite = (FrameData) ((Node) entity.slots[2]).slots[5];
                markDepthOne(graphics);
                int frame;
                if (entity.opcode != 94) {
                    frame = getIntSlot4(0, (Node) entity.slots[2]);
                } else {
                    // Opcode 94 takes its frame from the direction, two frames per direction. It
                    // steps one forward for state 1 and one back for state 2. Example: direction 2
                    // with state 2 gives frame 3, and direction 0 with state 2 gives -1, which
                    // wraps to 7.
                    frame = CityLogic.getDirection((Node) entity.slots[1]) * 2;
                    Node owner = (Node) entity.slots[1];
                    if (owner.slots[4] != null
                            && (CityLogic.stateByte((Node) owner.slots[4]) == 1
                                || CityLogic.stateByte((Node) owner.slots[4]) == 2)) {
                        int step;
                        if (owner.slots[4] != null && CityLogic.stateByte((Node) owner.slots[4]) == 2) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        frame += step;
                        if (frame < 0) {
                            frame = 7;
                        }
                    }
                }
                CityLogic.placeIfValid(graphics, sprite, frame, x, y, target);
            }
        }
    }

    public static Node buildMenuEntry(int menuId, Node context) {
        // Contexts with opcode 242 bypass the table and always get CityLogic.createOp.
        if (context.opcode == 242) {
            return CityLogic.createOp(menuId, context);
        }
        Node menuItem = null;
        switch (menuId) {
            case -102: {
                simcitysocieties midlet = CityLogic.midlet;
                if ((CityLogic.moreGamesMode(midlet) == 2) ||
                        (CityLogic.moreGamesMode(midlet) == 3)) {
                    ((MIDlet) midlet).getAppProperty("MoreGames-WAP-URI");
                }
                break;
            }
            case -18: {
                // Mode 1 builds the same entry as case 13, and any other mode the same as case 12.
                if (CityLogic.moreGamesMode(CityLogic.midlet) == 1) {
                    Node item = new Node(237);
                    initBuffers((byte) 11, 112, 64, 63, 0, 2, -96, 1, item);
                    menuItem = item;
                } else {
                    Node item = new Node(23);
                    initSubNodes((byte) 19, 113, -102, -96, 22, 21, item);
                    menuItem = item;
                }
                break;
            }
            case 12: {
                Node item = new Node(23);
                initSubNodes((byte) 19, 113, -102, -96, 22, 21, item);
                menuItem = item;
                break;
            }
            case 13: {
                Node item = new Node(237);
                initBuffers((byte) 11, 112, 64, 63, 0, 2, -96, 1, item);
                menuItem = item;
                break;
            }
            case 10: {
                CityLogic.updateAll((Node) context.slots[1]);
                // The nested entry only feeds openScreen. menuItem stays null, so this id still
                // falls through to CityLogic.createOp below.
                openScreen(buildMenuEntry(6, context), context);
                break;
            }
            case 11: {
                CityLogic.updateAll((Node) context.slots[1]);
                openScreen(buildMenuEntry(5, context), context);
                break;
            }
            case 4: {
                Node item = new Node(224);
                CityLogic.setInt(1, 131, item);
                item.flags = 17;
                menuItem = item;
                break;
            }
            case 8: {
                Node item = new Node(48);
                initSubNodes((byte) 23, 113, -98, -96, 16, 9, item);
                menuItem = item;
                break;
            }
            case 5: {
                Node item = new Node(227);
                CityLogic.setInt(1, 137, item);
                item.flags = 21;
                menuItem = item;
                break;
            }
            case 9: {
                Node item = new Node(23);
                initSubNodes((byte) 26, 113, -98, -96, 10, 11, item);
                menuItem = item;
                break;
            }
            case -16: {
                Node item = new Node(23);
                initSubNodes((byte) 14, 113, -99, -96, 13, 9, item);
                menuItem = item;
                break;
            }
            case -15: {
                Node item = new Node(23);
                initSubNodes((byte) 13, 113, -95, -96, 12, 7, item);
                menuItem = item;
                break;
            }
            case -20: {
                Node item = new Node(23);
                initSubNodes((byte) 27, 113, -114, -96, 15, 9, item);
                menuItem = item;
                break;
            }
            case -5: {
                Node item = new Node(173);
                initSubNodes((byte) 4, 113, -83, -84, 18, 19, item);
                menuItem = item;
                break;
            }
            case 6: {
                Node handler = CityLogic.getRef5(getStatusPanel(getCurrentContext()));
                Node sibling = CityLogic.getNextSibling(handler);
                Node item = new Node(CityLogic.computeOffset(sibling), 82);
                menuItem = item;
                CityLogic.setInt(1, 138, menuItem);
                item.flags = 24;
                break;
            }
            case -9: {
                Node item = new Node(133);
                CityLogic.setInt(1, 107, item);
                item.flags = 6;
                menuItem = item;
                break;
            }
            case -21: {
                Node item = new Node(true, 153);
                CityLogic.setInt(1, 110, item);
                item.flags = 9;
                menuItem = item;
                break;
            }
            case -17: {
                Node item = new Node(23);
                initSubNodes((byte) 15, 113, -100, -98, 14, 8, item);
                menuItem = item;
                break;
            }
        }
        // Ids without a case, and cases that leave menuItem null, get CityLogic.createOp.
        if (menuItem == null) {
            menuItem = CityLogic.createOp(menuId, context);
        }
        return menuItem;
    }

    /**
     * Reads an int element from the int[] stored at slot 4 of {@code n}.
     */
    public static int getIntSlot4(int index, Node n) {
        return ((int[]) n.slots[4])[index];
    }

    /**
     * Reads element {@code index} of the short[] stored in slot 0 of {@code n}.
     */
    public static short getShortSlot0(int index, Node n) {
        return ((short[]) n.slots[0])[index];
    }

    /**
     * Picks at random one of the five entries whose value in the current target is below -20 and
     * whose counter in slot 2 is not positive, and stores a new node for it in slot 0. Returns
     * {@code true} if slot 0 was already set or a node was built, {@code false} otherwise.
     */
    private static boolean tryAssignToken(Node node) {
        // An existing node in slot 0 is kept. Nothing is recalculated and depth is left as it was.
        if (node.slots[0] != null) {
            return true;
        }
        node.depth = 6;          // 6: no entry picked yet
        byte[] tokens = new byte[5];
        int count = 0;
        Node stats = getStats(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
        for (int i = 0; i < 5; i++) {
            byte idx = (byte) i;
            // Only values strictly below -20 qualify: -21 is a candidate, -20 is not.
            if (getIntSlot6(idx, stats) < -20) {
                tokens[count++] = idx;
            }
        }
        if (count > 0) {
            byte[] eligible = new byte[5];
            int eligibleCount = 0;
            for (int i = 0; i < count; i++) {
                byte idx = tokens[i];
                // A pick sets this counter to 3, so an entry stays ineligible until its counter is
                // 0 or less again.
                if (((int[]) node.slots[2])[idx] <= 0) {
                    eligible[eligibleCount++] = idx;
                }
            }
            if (eligibleCount > 0) {
                byte picked = eligible[CityLogic.randomShort((short) 0, (short) (eligibleCount - 1))];
                // An entry whose count in slot 1 is already 2 gets no new node. Its index is kept
                // in depth and the method returns false.
                if (2 == ((byte[]) node.slots[1])[picked]) {
                    if ((byte) node.depth == 6) {
                        node.depth = picked;
                    }
                } else {
                    ((int[]) node.slots[2])[picked] = 3;
                    ((byte[]) node.slots[1])[picked]++;
                    // The slot is drawn from this entry's tier, which starts at sumTiers(picked)
                    // and holds as many live ids as slot 4 counts. Example: a tier start of 10
                    // with 3 ids left gives a slot among 10, 11 and 12.
                    int slot = CityLogic.randomShort((short) 0, (short) (((int[]) node.slots[4])[picked] - 1)) + sumTiers(picked);
                    int id = ((int[]) node.slots[3])[slot];
                    int tierStart = sumTiers(picked);
                    int width = tierWidth(picked);
                    // the last entry of the tier takes the place of the picked one
                    ((int[]) node.slots[3])[slot] = ((int[]) node.slots[3])[tierStart + width - 1];
                    ((int[]) node.slots[3])[tierStart + width - 1] = -1;
                    ((int[]) node.slots[4])[picked]--;
                    // When the tier runs out, buildIndex is called for this entry.
                    if (((int[]) node.slots[4])[picked] <= 0) {
                        buildIndex(picked, node);
                    }
                    // The id is offset by 34 plus the tier start. Example: a tier start of 10 and
                    // id 5 give 49.
                    Node built = new Node(picked, 34 + sumTiers(picked) + id, 144);
                    node.slots[0] = built;
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Refreshes the screen for the entry selected in slot 16 of {@code view}: sets its frame,
     * links its content, updates the flag widgets and rebuilds the child view in slot 15.
     * Entry 8 is handled separately from the others.
     */
    public static void updateScreen(Node view) {
        Node ctx = getCurrentContext();
        Node statusPanel = getStatusPanel(ctx);

        int selected = CityLogic.getSlotInt(2, (Node) view.slots[16]);

        CityLogic.setFrame(((FrameData[]) view.slots[11])[selected], (Node) view.slots[14]);
        selectFrame(0, (Node) view.slots[14]);
        linkNode(((Node[]) view.slots[20])[selected], (Node) view.slots[23]);

        if (selected != 8 && CityLogic.getFlag(selected, CityLogic.getRef5(statusPanel))) {
            Node content = (Node) CityLogic.getObject(52, (Node) view.slots[4]);
            linkNode(new Node(content, 163), (Node) view.slots[23]);
        }

        Node handler = CityLogic.getRef5(statusPanel);
        boolean active;
        boolean flagged;
        boolean redraw;
        // Entry 8 is never flagged and always counts as needing a redraw. It therefore always
        // takes path 51, and the widget in slot 19 gets false.
        if (selected != 8) {
            active = isReadyFor(statusPanel) && CityLogic.getLengthOrDefault(statusPanel) == selected;
            flagged = CityLogic.getFlag(selected, handler);
            redraw = CityLogic.needsRedraw(selected, handler);
        } else {
            active = canInline(statusPanel);
            flagged = false;
            redraw = true;
        }

        // Unflagged entries finalize the node in slot 25 before the widgets are set.
        if (!flagged) {
            completeNode((Node) view.slots[25]);
        }
        CityLogic.setFlag(active, (Node) view.slots[13]);
        CityLogic.setFlag(flagged, (Node) view.slots[12]);
        CityLogic.setFlag(!redraw, (Node) view.slots[19]);
        applyPath(true, redraw ? 51 : 50, view);

        // layoutList fills result. Its depth, read after the layout steps, decides the flag on
        // slot 17.
        Node result = new Node(100);
        CityLogic.layoutList((Node) view.slots[15], ((Node[]) view.slots[21])[selected], true, result);
        attachChild(CityLogic.getSelectedChild((Node) view.slots[24]), (Node) view.slots[15], (Node) view.slots[10]);
        CityLogic.updateScroll((Node) view.slots[15]);

        CityLogic.applyFlag(result.depth != 0, (Node) view.slots[17]);
        CityLogic.refreshBars((Node) view.slots[17]);
    }

    /**
     * Moves the selection of a list widget by {@code delta}. Lists of opcode 70 step through their
     * entries, optionally wrapping and skipping disabled entries; other lists scroll to the next
     * item in the given direction. Notifies the widget via {@link CityLogic#dispatch} when the
     * selection changes.
     */
    public static void moveSelection(int delta, boolean commit, Node list) {
        if (list.opcode == 70) {
            int start = CityLogic.getSlotInt(2, list);
            int index = start;
            int count = CityLogic.getSlotInt(1, list);
            short wrap = getShortSlot0(7, list);
            short skipDisabled = getShortSlot0(8, list);

            // Each step moves by delta and wraps at both ends. Wrapping to exactly 0 or count-1
            // assumes delta is 1 or -1.
            do {
                index += delta;
                int unwrapped = index;
                if (index < 0) {
                    index = count - 1;
                }

                if (index >= count) {
                    index = 0;
                }

                // With wrap on, coming back round to the start index stops the search, so the loop
                // ends even when every entry is disabled.
                if (wrap != 0) {
                    if (index == start) {
                        break;
                    }
                } else if (index != unwrapped) {
                    // With wrap off, crossing an end undoes the step. Example: with 5 entries at
                    // index 4, delta 1 gives 5, which wraps to 0 and is put back to 4. If skipping
                    // is on and that entry is disabled, the current selection from value 2 is used
                    // instead.
                    index = unwrapped - delta;
                    if (skipDisabled != 0 && getShortSlot0(5, ((Node[]) list.slots[6])[index]) == 0) {
                        index = CityLogic.getSlotInt(2, list);
                    }
                    break;
                }
            } while (skipDisabled != 0 && getShortSlot0(5, ((Node[]) list.slots[6])[index]) == 0);

            if (commit) {
                // Value 2 is first reset to value 3 when they differ, and then setMode gets the
                // new index. Only this path notifies through dispatch.
                if (CityLogic.getSlotInt(3, list) != CityLogic.getSlotInt(2, list)) {
                    setSlotIndex(2, CityLogic.getSlotInt(3, list), list);
                }

                CityLogic.setMode(index, true, list);
                CityLogic.dispatch(list, -112, 0, list);
            } else {
                // Without commit, only value 2 moves and nothing is notified.
                setSlotIndex(2, index, list);
            }
        } else {
            int found = -1;
            short[] offset = new short[2];
            Node[] items = (Node[]) list.slots[6];
            int i;
            // Any delta other than 1 scans backwards from the last item. The first flagged item
            // with a positive offset (forward scan) or a negative offset (backward scan) is taken.
            if (delta == 1) {
                for (i = 0; i < CityLogic.getSlotInt(1, list); ++i) {
                    CityLogic.computeScrollOffset(offset, items[i], true, (Node) list.slots[9]);
                    if (offset[1] > 0 && isFlagged(items[i])) {
                        found = i;
                        break;
                    }
                }
            } else {
                for (i = CityLogic.getSlotInt(1, list) - 1; i >= 0; --i) {
                    CityLogic.computeScrollOffset(offset, items[i], false, (Node) list.slots[9]);
                    if (offset[1] < 0 && isFlagged(items[i])) {
                        found = i;
                        break;
                    }
                }
            }

            if (found >= 0) {
                if (items[found] instanceof Node && CityLogic.isAncestor(items[found].opcode, (short) 7)) {
                    Layout layout = (Layout) items[found].slots[3];
                    Node scroller = (Node) list.slots[9];
                    int handle = getHandle(layout);
                    // Example: size 20, handle 4 and delta -1 scroll by -24. The result is cast to
                    // short.
                    scrollBy((short) 0, (short) (delta * (layout.lineSpacing + handle)), scroller);
                } else {
                    CityLogic.applyShortsAndRun(items[found], delta == 1, (Node) list.slots[9]);
                }

                updateScrollBounds(list);
                CityLogic.dispatch(list, -112, 0, list);
            }
        }

    }

    /**
     * Updates the position slots of {@code entity}. Opcodes 94 and 147 only lay out their sprites;
     * opcode 65 also places itself on its grid cell according to its frame data and direction;
     * all other entities copy their short values 3 and 4 into their primary values.
     */
    public static void layoutCellPosition(Node entity) {
        switch (entity.opcode) {
            case 94:
            case 147:
                CityLogic.layoutSprites(entity);
                break;
            case 65: {
                CityLogic.layoutSprites(entity);
                Node frameData = (Node) ((Node) entity.slots[1]).slots[4];
                byte angle = CityLogic.getDirection((Node) entity.slots[1]);
                int gridX = CityLogic.getPrimaryValue((Node) entity.slots[1]);
                int gridY = CityLogic.getValueOrDefault((Node) entity.slots[1]);
                // Without frame data the method returns after laying out sprites, so values 3 to 6
                // keep their old contents. The grid lookups above still run.
                if (frameData == null) {
                    return;
                }
                switch (CityLogic.stateByte(frameData)) {
                    case 5: {
                        // Grid to screen is x = 16*gridX - 7*gridY and y = 4*gridX + 14*gridY.
                        // Example: cell (2, 3) gives x 11 and y 50 before the offset is added.
                        // Here the offset is the mean of both variants, truncated toward zero, so
                        // 3 and -6 give -1.
                        CityLogic.setInt(7, gridX * 16 - gridY * 7 + (CityLogic.getOffsetX(angle, true, entity) + CityLogic.getOffsetX(angle, false, entity)) / 2, entity);
                        CityLogic.setInt(8, gridX * 4 + gridY * 14 + (CityLogic.getOffsetY(angle, true, entity) + CityLogic.getOffsetY(angle, false, entity)) / 2, entity);
                        break;
                    }
                    case 4: {
                        // Type 4 adds a fixed 8 and 7 instead of direction offsets.
                        CityLogic.setInt(7, gridX * 16 - gridY * 7 + 8, entity);
                        CityLogic.setInt(8, gridX * 4 + gridY * 14 + 7, entity);
                        break;
                    }
                    case 6: {
                        // Type 6 turns the direction one step forward, with 3 wrapping to 0,
                        // before reading offsets. Type 7 below turns it one step back.
                        switch (angle) {
                            case 0:
                                angle = 1;
                                break;
                            case 1:
                                angle = 2;
                                break;
                            case 2:
                                angle = 3;
                                break;
                            case 3:
                                angle = 0;
                                break;
                            default:
                                break;
                        }
                        CityLogic.setInt(7, gridX * 16 - gridY * 7 + (CityLogic.getOffsetX(angle, true, entity) + CityLogic.getOffsetX(angle, false, entity)) / 2, entity);
                        CityLogic.setInt(8, gridX * 4 + gridY * 14 + (CityLogic.getOffsetY(angle, true, entity) + CityLogic.getOffsetY(angle, false, entity)) / 2, entity);
                        break;
                    }

                    case 8: {
                        // Type 8 uses only the false variant of the offsets, not the mean.
                        CityLogic.setInt(7, gridX * 16 - gridY * 7 + CityLogic.getOffsetX(angle, false, entity), entity);
                        CityLogic.setInt(8, gridX * 4 + gridY * 14 + CityLogic.getOffsetY(angle, false, entity), entity);
                        break;
                    }
                    case 7: {
                        switch (angle) {
                            case 0:
                                angle = 3;
                                break;
                            case 1:
                                angle = 0;
                                break;
                            case 2:
                                angle = 1;
                                break;
                            case 3:
                                angle = 2;
                                break;
                            default:
                                break;
                        }
                        CityLogic.setInt(7, gridX * 16 - gridY * 7 + (CityLogic.getOffsetX(angle, true, entity) + CityLogic.getOffsetX(angle, false, entity)) / 2, entity);
                        CityLogic.setInt(8, gridX * 4 + gridY * 14 + (CityLogic.getOffsetY(angle, true, entity) + CityLogic.getOffsetY(angle, false, entity)) / 2, entity);
                        break;
                    }

                }
                // Values 7 and 8 are copied to 5 and 3 and to 6 and 4 for every frame type. Types
                // not handled above copy whatever 7 and 8 held before.
                int screenX = getIntSlot0(7, entity);
                CityLogic.setInt(5, screenX, entity);
                CityLogic.setInt(3, screenX, entity);

                int screenY = getIntSlot0(8, entity);
                CityLogic.setInt(6, screenY, entity);
                CityLogic.setInt(4, screenY, entity);
                break;
            }
            default: {
                entity.flags = 0;
                setPrimaryValue(1, getShortSlot0(3, entity), entity);
                setPrimaryValue(2, getShortSlot0(4, entity), entity);
                entity.kind = 1;
                break;
            }
        }
    }

    /**
     * Starts the media player held in slot 0 of {@code n}.
     * <p/>
     * If the player is in state 200, it is first prefetched into one of the four slots of the
     * shared player pool: an empty slot is taken if allowed, otherwise the occupied slot with the
     * lowest score (its use counter, plus a large penalty for a different source) is freed. After a
     * failure, empty slots are no longer taken. The player is then started if it is in state 300,
     * its flags are 0 and the root's chained flag is not set.
     */
    public static void startPlayback(Node n) {
        if (CityLogic.getPlayerState((Node) n.slots[0]) == Player.REALIZED) {
            Node sound = (Node) n.slots[0];
            // The code below casts slot 2 to Player and calls getState on it. startPlayer is
            // called only when that slot is null.
            if (sound.slots[2] == null) {
                startPlayer(sound);
            }
            Node root = getRoot();
            int allowEmptySlot = 1;
            boolean success = false;
            while (!success) {
                acquireLock();
                attempt: {
                    try {
                        // A player that is already prefetched skips the pool entirely, and the pass
                        // counts as a success.
                        if (((Player) sound.slots[2]).getState() != Player.PREFETCHED) {
                            Node poolNode = (Node) root.slots[0];
                            String url = (String) sound.slots[1];
                            int useEmpty = allowEmptySlot;
                            int bestScore = Integer.MAX_VALUE;
                            int bestSlot = -1;
                            Node[] pool = (Node[]) poolNode.slots[1];
                            acquireLock();
                            int slot = 0;
                            // Scans the four pool slots. The first empty slot is taken at once if
                            // empty slots are allowed; otherwise the occupied slot with the lowest
                            // score is chosen after the scan. Every exit from pick releases
                            // exactly the lock taken just before the scan.
                            while (true) {
                                int chosen;
                                pick: {
                                    if (slot < 4) {
                                        if (pool[slot] != null) {
                                            int score = ((int[]) poolNode.slots[2])[slot];
                                            int urlPenalty;
                                            if ((String) pool[slot].slots[1] == url) {
                                                urlPenalty = 0;
                                            } else {
                                                // The penalty is 0x70000000, so a slot holding a
                                                // different source only wins when no same-source
                                                // slot scores lower. Example: a same-source slot
                                                // stamped 900 scores 900, and a different-source
                                                // slot stamped 5 scores 1879048197. This ordering
                                                // holds while stamps stay below 268435455, where the
                                                // sum reaches Integer.MAX_VALUE.
                                                urlPenalty = 1879048192;
                                            }
                                            int totalScore = score + urlPenalty;
                                            if (totalScore < bestScore) {
                                                bestScore = totalScore;
                                                bestSlot = slot;
                                            }
                                            slot++;
                                            continue;
                                        }
                                        if (useEmpty == 0) {
                                            slot++;
                                            continue;
                                        }
                                        // An empty slot needs no eviction, and this release
                                        // matches the acquire before the scan.
                                        CityLogic.unlock();
                                        chosen = slot;
                                    } else if (bestSlot != -1) {
                                        Node victim = pool[bestSlot];
                                        // Only entry 0 of the root's layout array is checked. When
                                        // its owner is the victim, the victim is detached and its
                                        // player deallocated under an extra lock. Both that lock
                                        // and the scan lock are then released, and any Throwable
                                        // is ignored so the slot is still reused.
                                        for (int i = 0; i < 1; i++) {
                                            if (((Layout[]) getRoot().slots[1])[i].linked.sound == victim) {
                                                acquireLock();
                                                try {
                                                    removeChild(victim, (Node) getRoot().slots[0]);
                                                    ((Player) victim.slots[2]).deallocate();
                                                } catch (Throwable ignored) {
                                                }
                                                CityLogic.unlock();
                                                CityLogic.unlock();
                                                chosen = bestSlot;
                                                break pick;
                                            }
                                        }
                                        // A victim not owned by entry 0 is handed to
                                        // CityLogic.releasePlayer instead.
                                        CityLogic.releasePlayer(victim);
                                        CityLogic.unlock();
                                        chosen = bestSlot;
                                    } else {
                                        CityLogic.unlock();
                                        chosen = bestSlot;
                                    }
                                }
                                // The result is -1 only when there is no usable occupied slot and
                                // empty slots are not allowed. The pass then ends as a success
                                // without prefetching, so the start at the end is skipped unless
                                // the player already reports state 300.
                                if (chosen == -1) {
                                    break;
                                }
                                ((Player) sound.slots[2]).prefetch();
                                // Write the player into the chosen slot, then bump the use counter.
                                Node target = (Node) root.slots[0];
                                acquireLock();
                                ((Node[]) target.slots[1])[chosen] = sound;
                                // The slot is stamped with the global counter before it is
                                // incremented, so a lower stamp means an earlier placement.
                                // Example: counter 7 gives the slot 7 and leaves the counter at 8.
                                final int[] counters = (int[]) target.slots[2];
                                int stamp = getIntSlot0(0, target);
                                CityLogic.setInt(0, stamp + 1, target);
                                counters[chosen] = stamp;
                                CityLogic.unlock();
                                break attempt;
                            }
                        }
                        success = true;
                    } catch (Throwable failure) {
                        // A failed prefetch or eviction forbids empty slots, so every retry must
                        // evict an occupied slot. The loop repeats until a pass runs without
                        // throwing.
                        allowEmptySlot = 0;
                    }
                }

                // Releases the lock taken at the start of this pass, on success and on failure
                // alike.
                CityLogic.unlock();
            }
        }

        acquireLock();
        try {
            // Starting requires state 300, flags 0 and no chained flag on the root. A Throwable
            // from start is ignored, and the lock is released either way.
            if (CityLogic.getPlayerState((Node) n.slots[0]) == Player.PREFETCHED && n.flags == 0 && !checkChainedFlag(getRoot())) {
                ((Player) ((Node) n.slots[0]).slots[2]).start();
            }
        } catch (Throwable ignored) {
        }
        CityLogic.unlock();
    }
    public static int fillStatRow(byte code, int index, Node panel) {
        if(isValidLink(code, CityLogic.getNextSibling(CityLogic.getRef5(getStatusPanel(getCurrentContext()))))) {
            Node statusPanel = getStatusPanel(getCurrentContext());
            Node linkedNode = CityLogic.getNextSibling(CityLogic.getRef5(statusPanel));
            Node imageNode = CityLogic.getRef3(statusPanel);
            boolean decided = CityLogic.isDecided(linkedNode);
            boolean validLink = CityLogic.isRequirementMet(code, linkedNode);
            // Two-part codes (small codes and 6) write their flags three slots further along.
            int flagIndex = index;
            // Each row uses two consecutive entries of slots[17] or slots[24]: the max value
            // first, the stored value second.
            int entryIndex = index * 2;
            int maxVal = computeRatio(code, imageNode);
            int currentVal = maxVal;
            int storedVal = 0;
            if(CityLogic.isBasicType(code)) {
                storedVal = CityLogic.getStat((code + 15) - 0, linkedNode);
            } else if(isMidRange(code)) {
                storedVal = getLevelStat((byte) (code + -5), linkedNode);
            }
            int storedValIdx = storedVal;
            int frameRatio = computeRatio((byte) 5, imageNode);
            if(CityLogic.isBasicType(code) || code == 6) {
                Node source;
                if(CityLogic.isBasicType(code)) {
                    source = (Node) panel.slots[14];
                } else {
                    source = (Node) panel.slots[15];
                }
                Node valueTable = source;
                if(code == 6) {
                    // Guards the division. A zero frame ratio shows 0 instead of throwing.
                    if(frameRatio != 0) {
                        currentVal /= frameRatio;
                    } else {
                        currentVal = 0;
                    }
                } else {
                    storedValIdx = CityLogic.findFirstAbove(source, storedVal);
                }
                selectFrame(CityLogic.findFirstAbove(valueTable, currentVal), ((Node[]) panel.slots[17])[entryIndex + 0]);
                selectFrame(storedValIdx, ((Node[]) panel.slots[17])[entryIndex + 1]);
                flagIndex += 3;
            } else {
                // Here storedValIdx still equals storedVal, because only small codes convert it to
                // an index.
                Node progressBar = new Node(storedValIdx, 163);
                Node progressMax;
                if(code == 5) {
                    progressMax = new Node(currentVal, 163);
                } else {
                    CityLogic.fromBytes(createFromByte((byte) 37), progressBar);
                    // A positive frame ratio shows a bar scaled to 100. Otherwise a fixed node is
                    // used.
                    if(frameRatio > 0) {
                        progressMax = CityLogic.createPercent(currentVal, 100);
                    } else {
                        progressMax = new Node(48, 163);
                    }
                }
                linkNode(progressMax, ((Node[]) panel.slots[24])[entryIndex + 0]);
                linkNode(progressBar, ((Node[]) panel.slots[24])[entryIndex + 1]);
            }
            int flagVal;
            // A valid link always gives 1. The upgrade and access checks run only when decided is
            // false.
            if(decided) {
                if(validLink) {
                    flagVal = 1;
                } else {
                    flagVal = 2;
                }
            } else if(validLink) {
                flagVal = 1;
            } else if(hasUpgradeAvailable(code, imageNode)) {
                flagVal = 4;
            } else {
                if(CityLogic.isAccessible(code, imageNode)) {
                    flagVal = 3;
                } else {
                    flagVal = 0;
                }
            }
            selectFrame(flagVal, ((Node[]) panel.slots[19])[flagIndex]);
            selectFrame((code - 0), ((Node[]) panel.slots[18])[flagIndex]);
            CityLogic.setFlag(true, ((Node[]) panel.slots[27])[flagIndex]);
            index++;
        }
        // index advances by one only when a row was filled, so callers can pack rows.
        return index;
    }

    public static void loadFromStore(Node name, byte mode, int length, boolean versionCheck, Node node) {
        boolean versionValid;
        node.slots[2] = new byte[4];
        node.flags = mode;
        CityLogic.setInt(3, -1, node);
        node.slots[3] = new Node(name, 163);
        switch((byte)node.flags) {
            case 0:
                if(getIntSlot0(3, node) < 0) {
                    Node nameRec = (Node) node.slots[3];
                    RecordStore record = null;
                    int size = 0;
                    try {
                        record = RecordStore.openRecordStore(CityLogic.bytesToString(nameRec), true);
                        // The size of the record with the highest ID handed out so far is used. A
                        // missing store or record leaves size at 0.
                        size = record.getRecordSize(record.getNextRecordID() - 1);
                    } catch(Throwable ignored) { }
                    // Closing sits in its own try so a failed close still keeps the size already
                    // read.
                    try {
                        if(record != null) {
                            record.closeRecordStore();
                        }
                    } catch(Throwable ignored) { }
                    CityLogic.setInt(3, size, node);
                }
                CityLogic.setInt(0, getIntSlot0(3, node), node);
                node.slots[1] = new byte[getIntSlot0(0, node)];
                node.slots[1] = CityLogic.loadRecord((Node) node.slots[3], null, 0, false);
                int result = -1;
                // A failed load leaves result at -1 and depth 0. After a load, slots 0, 2 and 3
                // all hold the data length and slot 1 holds the header size.
                if(node.slots[1] != null) {
                    CityLogic.setInt(0, ((byte[]) node.slots[1]).length, node);
                    CityLogic.setInt(3, getIntSlot0(0, node), node);
                    result = getIntSlot0(0, node);
                    CityLogic.setInt(2, result, node);
                    CityLogic.setInt(1, getDefaultSize(), node);
                }
                if(result == -1) {
                    node.depth = 0;
                } else {
                    versionValid = false;
                    // A record no longer than its header has no payload to check and gets depth 0.
                    if(getIntSlot0(3, node) > getDefaultSize()) {
                        // The CRC32 covers only the bytes after the header, from getDefaultSize()
                        // up to the data end in slot 2. It is compared with the int stored at
                        // offset 0. The cursor in slot 1 is moved to 0 for that read and then put
                        // back at the header end.
                        int computedCrc = (int)CityLogic.crc32((byte[]) node.slots[1], getDefaultSize(), getIntSlot0(2, node) - getDefaultSize());
                        CityLogic.setInt(1, 0, node);
                        int storedCrc = readInt(node);
                        CityLogic.setInt(1, getDefaultSize(), node);
                        versionValid = computedCrc == storedCrc;
                    }
                    node.depth = (short) (versionValid ? 1 : 0);
                }
            break;
            // Write modes start with an empty buffer of length plus header, with every cursor at
            // the header end. Modes other than 0, 1 and 2 leave depth unchanged.
            case 1:
            case 2:
                int defaultSize = getDefaultSize();
                CityLogic.setInt(0, length + defaultSize, node);
                node.slots[1] = new byte[getIntSlot0(0, node)];
                CityLogic.setInt(3, defaultSize, node);
                CityLogic.setInt(1, defaultSize, node);
                CityLogic.setInt(2, defaultSize, node);
                node.depth = 1;
            break;
        }
    }

    /**
     * Opcode 70 lists use the marked children. Other nodes need slots[7] and a positive count, and
     * compare the scroll offsets of the first and last index against slots[9].
     */
    public static void updateScrollBounds(Node node) {
        if(node.opcode != 70) {
            if(node.slots[7] == null || CityLogic.getSlotInt(1, node) <= 0) {
                return;
            }
            short aboveBelow[] = new short[2];
            Node topBound = (Node) node.slots[9];
            CityLogic.computeScrollOffset(aboveBelow, getTarget(0, node), false, topBound);
            Node arrow = (Node) node.slots[8];
            setEnabled(aboveBelow[1] < 0, arrow);
            Node bottomBound = (Node) node.slots[9];
            CityLogic.computeScrollOffset(aboveBelow, getTarget(CityLogic.getSlotInt(1, node) - 1, node), true, bottomBound);
            arrow = (Node) node.slots[7];
            setEnabled(aboveBelow[1] > 0, arrow);
        } else if(node.slots[7] != null) {
            if(getShortSlot0(7, node) == 0) {
                int position = CityLogic.getSlotInt(2, node);
                int last = CityLogic.getSlotInt(1, node) - 1;
                int lastMarked = -1;
                int firstMarked = -1;
                for(int i = 0; i < CityLogic.getSlotInt(1, node); i++) {
                    if(firstMarked == -1 && getShortSlot0(5, ((Node[]) node.slots[6])[i]) != 0) {
                        firstMarked = i;
                    }
                    if(lastMarked == -1 && getShortSlot0(5, ((Node[]) node.slots[6])[last - i]) != 0) {
                        lastMarked = last - i;
                    }
                    // -1 OR'd with anything is -1, so this is only true once both ends have been
                    // found. Both ends are scanned at once, from the front into firstMarked and
                    // from the back into lastMarked.
                    if((firstMarked | lastMarked) != -1) {
                        break;
                    }
                }

                Node nextArrow = (Node) node.slots[7];
                // slots[7] is lit when the current position is before the last marked child, and
                // slots[8] when it is after the first one. If no child is marked, lastMarked and
                // firstMarked stay -1, so slots[7] is off and slots[8] is on for any non-negative
                // position.
                setEnabled(position < lastMarked, nextArrow);
                Node prevArrow = (Node) node.slots[8];
                setEnabled(position > firstMarked, prevArrow);
            } else {
                setEnabled(true, (Node) node.slots[7]);
                Node prevArrow = (Node) node.slots[8];
                setEnabled(true, prevArrow);
            }
        }
    }

    public static void applyModifiers(Task task) {
        byte mode;
        if(task.zone == null) {
            mode = 4;
        } else {
            mode = CityLogic.readMode(task.zone);
        }
        boolean anyCategory = mode == 2;
        // The base count is 3, or 1 or 2 when flags are present, depending on bit 24 of the
        // opcode. The level lookup is added on top of it.
        int baseCount = 3;
        if(task.occupant != null) {
            if(CityLogic.hasBit(24, task.state)) {
                baseCount = 1;
            } else {
                baseCount = 2;
            }
        }
        int modCount = baseCount + CityLogic.lookupLevel((byte) 6, getStats(CityLogic.getRef3(getStatusPanel(getCurrentContext()))));
        Node tracker = null;
        for(int v = 0; v < modCount; v++) {
                Node target = CityLogic.pickIdle(anyCategory, CityLogic.getRef0(CityLogic.getSprite(CityLogic.getRef3(getStatusPanel(getCurrentContext())))));
                // A null pick still uses up one of the modCount attempts.
                if(target == null) {
                    continue;
                }
                if(tracker == null) {
                    tracker = target;
                    bumpSlot(target);
                } else {
                    bumpSlot(target);
                    // Each new target is inserted right after the first one, through slots[7].
                    // clearChain at the end walks this chain.
                    target.slots[7] = (Node) tracker.slots[7];
                    tracker.slots[7] = target;
                }
                int targetCount = countLocals(target);
                if(CityLogic.hasValue(target)) {
                    byte index = (byte) targetCount;
                    int modifier;
                    if(1 == index) {
                        modifier = 49152;
                    } else if(2 == index) {
                        modifier = 32768;
                    } else if(3 == index) {
                        modifier = 16384;
                    } else {
                        modifier = 0;
                    }
                    // The sim's level is scaled in 16.16 fixed point: 49152, 32768 and 16384 are
                    // 0.75, 0.5 and 0.25 of 65536, and any other neighbour count sets it to 0. For
                    // example, level 80 with one neighbour becomes 60. Each qualifying target
                    // scales it again, so two such targets give 80, then 60, then 45.
                    task.level = modifier * task.level >> 16;
                    boolean hasOccupant = task.occupant != null;
                    if(!hasOccupant) {
                        CityLogic.capLevel(task);
                    }
                    if(task.zone == null) {
                        clampCode(task);
                    }
                } else {
                    // Targets with no value adjust the level by their count instead of scaling it.
                    CityLogic.adjustAmount(targetCount, task);
                }
        }
        if(tracker != null) {
            clearChain(tracker);
        }
    }

    public static void processCommand(Node node) {
        short op = node.opcode;
        if(op != 85) {
            if(op == 106) {
                CityLogic.processNode((Node) node.slots[1]);
                refreshStatus(false, node);
                CityLogic.setInt(1, 3000, node);
                initTable(node);
                CityLogic.refreshState(node);
            } else if(op == 202) {
                Node panel = (Node) node.slots[2];
                transferTo(CityLogic.getTargetNode(CityLogic.getLinkedNode((Node) node.slots[1])), panel);
                CityLogic.setInt(1, 3, node);
                byte targetKind = 0;
                int recordA = 0;
                // An unknown kind leaves both the target kind and the record at 0.
                switch((byte)node.kind) {
                    case 0: // '\0'
                        targetKind = 57;
                        recordA = 17;
                    break;

                    case 1: // '\001'
                        targetKind = 59;
                        recordA = 20;
                    break;

                    case 2: // '\002'
                        targetKind = 58;
                        recordA = 19;
                    break;
                }
                Node pack = (Node) panel.slots[10];
                Node menuA = (Node) CityLogic.getObject(55, pack);
                Node menuB = (Node) CityLogic.getObject(56, pack);
                setSpeed((byte) recordA, menuA);
                setSpeed((byte) 18, menuB);
                Node listLayout = new Node(11);
                onChildAttached((Node) panel.slots[13], listLayout);
                Node target = (Node) CityLogic.getObject(targetKind, (Node) panel.slots[10]);
                Node label = (Node) panel.slots[15];
                linkNode(new Node(target, 163), label);
                CityLogic.updateScroll((Node) panel.slots[12]);
            } else {
                Node panel = (Node) node.slots[2];
                transferTo(CityLogic.getTargetNode(CityLogic.getLinkedNode((Node) node.slots[1])), panel);
                CityLogic.setInt(1, 3, node);
            }
        } else {
            // The building's panel is put in the city view's viewport as the other panels are
            // (transferTo).
            Node panel = (Node) node.slots[2];
            transferTo(CityLogic.getTargetNode(CityLogic.getLinkedNode((Node) node.slots[1])), panel);
            CityLogic.setInt(1, 3, node);
            CityLogic.refreshSelection(node);
        }
    }

    public static boolean drawSelection(Node frameDefs, Node entry, int originX, int originY, Node self) {
        short code = getCode(entry);
        // The origin is shifted by (-81, -231) before both the clipping and the drawing below.
        originX = originX - 81;
        originY = originY - 231;
        boolean isPlainKind = false;
        if(getKindByte(entry) == 0) {
            isPlainKind = true;
        }
        // Plain kinds, or entries that are not special, draw a single frame. Special entries of
        // any other kind draw the grid at the end.
        if(isPlainKind || !CityLogic.isSpecial(entry)) {
            refreshBounds(frameDefs);
            // Kind 1 special entries are drawn without narrowing the clip.
            if(getKindByte(entry) != 1 || !CityLogic.isSpecial(entry)) {
                int startX = originX + 90;
            short spanWidth = 176;
            short boundsX = 0;
            short boundsY = 0;
            if(startX < 0) {
                startX = 0;
            }
            // Kind 1 clips from startX to x = 176. Other kinds clip from 0 to startX, capped at
            // 176. For example, input x 100 gives startX 109: kind 1 gets 109 with width 67, other
            // kinds get width 109.
            if(getKindByte(entry) == 1) {
                boundsX = (short) startX;
                int width = 176 - startX;
                if(width < 0) {
                    width = 0;
                }
                spanWidth = (short) width;
                } else if(startX < 0xb0) {
                    spanWidth = (short) startX;
                }
                Node quad = (Node) self.slots[7];
                short left = CityLogic.getCode(quad);
                short top = CityLogic.getCount(quad);
                int right = left + CityLogic.getFirstShort(quad);
                int bottom = top + CityLogic.getParam(quad);
                // The quad from slots[7] is intersected with the span horizontally and with 0 to
                // 208 vertically.
                left = left > boundsX ? left : boundsX;
                top = top > boundsY ? top : boundsY;
                right = right >= spanWidth + boundsX ? boundsX + spanWidth : right;
                bottom = bottom >= 208 ? 208 : bottom;
                setQuad(left, top, (short)(right - left), (short)(bottom - top), frameDefs);
            }
            FrameData frames = ((FrameData[]) self.slots[2])[code];
            boolean result = tryInsertRecord(frameDefs, frames, originX, originY, self);
            // The full quad is restored as the clip so later drawing is not limited to this span.
            Node quadBackup = (Node) self.slots[7];
            setQuad(CityLogic.getCode(quadBackup), CityLogic.getCount(quadBackup), CityLogic.getFirstShort(quadBackup), CityLogic.getParam(quadBackup), frameDefs);
            refreshBounds(frameDefs);
            return result;
        }
        int gridSize = sizeOf(entry);
        FrameData stateFrames = (FrameData) self.slots[0];
        // A gridSize by gridSize grid is drawn, and each sprite frame is (depth*11 + row*7) & 3,
        // so it stays in 0 to 3.
        for(int depth = 0; depth < gridSize; depth++) {
            for(int row = 0; row < gridSize; row++) {
                int cellWidth = row * 7;
                int cellStep = depth * 11;
                int cellSkip = row * 16;
                int cellHeight = row * 4 + depth * 14;
                drawFrame(((cellStep + cellWidth) & 3), frameDefs, (short)(originX - (cellSkip - depth * 7)), (short)(originY - cellHeight), (short)0, (short)0, false, false, stateFrames);
            }
        }
        return true;
    }


    public static void chooseAction(Node node) {
        node.flags = 5;
        Node statusPanel = getStatusPanel(getCurrentContext());
        Node holder = CityLogic.getRef5(statusPanel);
        // Every branch below overwrites flags, so the 5 above never survives.
        if(node.depth != 0) {
            node.flags = 4;
            node.kind = 15;
            node.argCount = 12;
        } else if(hasResult(holder) && CityLogic.isDecided(CityLogic.getNextSibling(holder))) {
            node.flags = 4;
            node.kind = 12;
            node.argCount = 12;
        } else {
            Node city = CityLogic.getRef3(getStatusPanel(getCurrentContext()));
            int bestIndex = 12;
            int lowestCost = 6;
            int lowestPoint = 0;
            // Codes 0 to 10 are tried. bestIndex starts at 12 and lowestCost at 6, so an option must
            // cost less than 6 to be taken.
            for(int i = 0; i < 11; i++) {
                byte rawCode = (byte) i;
                int point = evaluateDelta(rawCode, city);
                int costOption = scoreOption(rawCode, city);
                // A lower cost wins. On equal cost, a lower point wins unless the cost is 6. Also,
                // while the current best equals the previous choice kept in argCount and its cost
                // is not 0, any option costing other than 6 replaces it. A code whose cost stays 6
                // can never be chosen.
                if (costOption < lowestCost || costOption == lowestCost && point < lowestPoint && costOption != 6 || costOption != 6 && lowestCost != 0 && (byte)node.argCount == bestIndex) {
                    lowestCost = costOption;
                    lowestPoint = point;
                    bestIndex = i;
                }
            }
            byte bestCode = (byte) bestIndex;
            byte resultCode;
            // 12 means no code scored below 6.
            if(12 == bestCode) {
                node.flags = 0;
                node.kind = 1;
                resultCode = bestCode;
            } else {
                int bestCost = scoreOption(bestCode, CityLogic.getRef3(statusPanel));
                // Repeating the previous choice sets flags 1 and a kind from the cost band. A new
                // choice sets flags 2 and a kind offset by the code: 27+code, 16+code, 3+code for
                // small codes, or 8+(code-6). For example, code 4 at cost 1 gives kind 20.
                if(bestCode == (byte) node.argCount) {
                    node.flags = 1;
                    byte newKind;
                    if(bestCost == 0) {
                        newKind = 14;
                    } else if(2 >= bestCost) {
                        newKind = 13;
                    } else {
                        newKind = 2;
                    }
                    node.kind = newKind;
                } else {
                    node.flags = 2;
                    byte newKind;
                    if(bestCost == 0) {
                        newKind = (byte)(27 + bestCode);
                    } else if(2 >= bestCost) {
                        newKind = (byte)(16 + bestCode);
                    } else if(CityLogic.isBasicType(bestCode)) {
                        newKind = 3;
                        int offset = bestCode * 1;
                        newKind += offset;
                        newKind += 0;
                    } else {
                        newKind = 8;
                        int offset = (bestCode - 6) * 1;
                        newKind += offset;
                        newKind += 0;
                    }
                    node.kind = newKind;
                }
                resultCode = bestCode;
            }
            // Stored so the next call can tell a repeated choice from a new one.
            node.argCount = resultCode;
        }
    }

    /**
     * The expected version text is assembled from fixed parts joined by "." and checked against
     * the MIDlet-Version application property.
     */
    public static void buildVersionInfo(Node menu) {
        Node infoNodesA = new Node(163);
        Node nodeX = (Node) CityLogic.getObject(4, (Node)menu.slots[4]);
        CityLogic.fromBytes(nodeX, infoNodesA);
        nodeX = (Node) CityLogic.getObject(5, (Node) menu.slots[4]);
        CityLogic.fromBytes(nodeX, infoNodesA);
        Node nodeY = CityLogic.fromString(" ");
        CityLogic.fromBytes(nodeY, infoNodesA);
        Node nodeB = CityLogic.fromString(".");
        Node dotNode = new Node(nodeB, 163);
        Node nodeB3 = new Node((byte) 1, 163);
        CityLogic.fromBytes(dotNode, nodeB3);
        Node nodeB2 = new Node((byte) 12, 163);
        CityLogic.fromBytes(nodeB2, nodeB3);
        CityLogic.fromBytes(dotNode, nodeB3);
        nodeB2 = new Node((short) 8);
        CityLogic.fromBytes(nodeB2, nodeB3);
        Node nodeC2 = new Node(nodeB3, 163);
        Node nodeC3 = CityLogic.fromString("MIDlet-Version");
        // A missing active task or property falls back to the text "NULL".
        String nodeC5 = "NULL";
        try {
            nodeC5 = (((simcitysocieties) CityLogic.activeNode.slots[4]).getAppProperty(CityLogic.bytesToString(nodeC3)));
        } catch(NullPointerException ignored) { }
        if(nodeC5 == null) {
            nodeC5 = "NULL";
        }
        Node nodeC4 = CityLogic.fromString(nodeC5);
        nodeC4 = new Node(nodeC4, 163);
        // On a mismatch, "-Error" is appended to the shown version.
        if(!CityLogic.bytesEqual(nodeC2, nodeC4)) {
            nodeC3 = CityLogic.fromString("-Error");
            CityLogic.fromBytes(nodeC3, nodeC2);
        }
        CityLogic.fromBytes(nodeC2, infoNodesA);
        nodeB2 = createFromByte((byte) 13);
        CityLogic.fromBytes(nodeB2, infoNodesA);
        nodeB2 = createFromByte((byte) 13);
        CityLogic.fromBytes(nodeB2, infoNodesA);
        nodeX = (Node) CityLogic.getObject(6, (Node)menu.slots[4]);
        CityLogic.fromBytes(nodeX, infoNodesA);
        nodeX = (Node) CityLogic.getObject(7, (Node) menu.slots[4]);
        CityLogic.fromBytes(nodeX, infoNodesA);
        CityLogic.layoutList((Node) menu.slots[7], infoNodesA, true, (Node) menu.slots[8]);
    }

    /**
     * A lower score is better, and 6 or more is treated as unavailable by chooseAction. While
     * finished, every code scores 8.
     */
    private static byte scoreOption(byte code, Node city) {
        byte score = 0;
        if(CityLogic.finished) {
            score = 8;
        } else if(CityLogic.isBasicType(code)) {
            Node stats = (Node) city.slots[1];
            score = 8;
            Node statusPanel = getStatusPanel(getCurrentContext());
            Node holder = CityLogic.getRef5(statusPanel);
            if(hasResult(holder) && isValidLink(code, CityLogic.getNextSibling(holder))) {
                Node scenario = CityLogic.getNextSibling(holder);
                int curVal = computeEfficiency(code, scenario);
                int curRatio = computeTier(scenario);
                int delta = curVal - curRatio;
                // Each difficulty level has its own three thresholds. Other levels keep 8, which
                // falls through to the stat's score of 3 to 6 below.
                switch(computeTier(scenario)) {
                    case 2:
                        score = CityLogic.pickByThreshold(delta, -30, -20, -10, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;

                    case 3:
                        score = CityLogic.pickByThreshold(delta, -25, -15, -10, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;

                    case 4:
                        score = CityLogic.pickByThreshold(delta, -20, -10, -5, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;

                    case 5:
                        score = CityLogic.pickByThreshold(delta, -10, -5, 0, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;
                }
            }
            if(8 == score) {
                score = CityLogic.pickByThreshold(attributeValue(code, stats), -85, -55, -20, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
            }
        } else if(isMidRange(code)) {
            Node root = CityLogic.getParentRoot(city);
            score = computeWeight((byte) (code + -5), root);
        } else {
            Node holder = CityLogic.getRef5((Node) city.slots[6]);
            if(hasResult(holder)) {
                Node scenario = CityLogic.getNextSibling(holder);
                int diffCost = (CityLogic.getAvailableFunds(CityLogic.getRef3(getStatusPanel(getCurrentContext()))) - CityLogic.computeUpkeep(scenario));
                int lowThreshold = 0;
                int midThreshold = 0;
                int highThreshold = 0;
                int distance = (CityLogic.getBaseStat(scenario) - CityLogic.getIndexValue(CityLogic.getRef3(getStatusPanel(getCurrentContext()))));
                int level;
                // A distance over 6 gives level 0, which returns 6 at once. Level 5 compares
                // against thresholds of all 0.
                if(1 >= distance) {
                    level = 5;
                } else if(2 >= distance) {
                    level = 4;
                } else if(3 >= distance) {
                    level = 3;
                } else if(4 >= distance) {
                    level = 2;
                } else if(6 >= distance) {
                    level = 1;
                } else {
                    level = 0;
                }
                switch(level) {
                    case 1:
                        lowThreshold = -3000;
                        midThreshold = -2750;
                        highThreshold = -2500;
                        break;

                    case 2:
                        lowThreshold = -2500;
                        midThreshold = -2250;
                        highThreshold = -2000;
                        break;

                    case 3:
                        lowThreshold = -2000;
                        midThreshold = -1500;
                        highThreshold = -1000;
                        break;

                    case 4:
                        lowThreshold = -1000;
                        midThreshold = -500;
                        highThreshold = -250;
                        break;

                    case 5:
                        break;

                    default:
                        return 6;
                }
                score = CityLogic.pickByThreshold(diffCost, lowThreshold, midThreshold, highThreshold, (byte) 0, (byte) 1, (byte) 2, (byte) 6);
            } else {
                score = 6;
            }
        }
        return score;
    }

    public static int countScore(Node group) {
        int sum = 0;
        if(group.opcode != 226) {
            // While frozen, the children's depths are left in place.
            if(CityLogic.frozen) {
                sum = 0;
            } else {
                // Each child's progress (what applyGrowth adds at its job) is consumed: it is added
                // and reset to 0, so a second call without new progress adds nothing.
                for(int i = 0; i < getIntSlot0(7, group); i++) {
                    Task task = getChildAt(i, group);
                    int progress = task.progress;
                    task.progress = 0;
                    sum += progress;
                }
                // Only the two percentage bonuses remain, each divided separately. For example,
                // sum 50 with level 20 and slot 2 at 10 gives 10 + 5 = 15.
                sum = (sum * CityLogic.lookupLevel((byte) 1, getStats(CityLogic.getRef3(getStatusPanel(getCurrentContext()))))) / 100 + sum * getIntSlot0(2, group) / 100;
            }
        } else if(CityLogic.busy) {
            sum = 0;
        } else {
            // Three groups, each holding as many nodes in slots[4] as slots[5] gives for that
            // group.
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < ((short[]) group.slots[5])[i]; j++) {
                    Node member = ((Node[][]) group.slots[4])[i][j];
                    int level = 0;
                    switch(member.opcode) {
                        default:
                            if(!CityLogic.isIdle(member)) {
                                level = 0;
                            } else {
                                if(CityLogic.hasValue(member) || countLocals(member) < 0) {
                                    level = 2;
                                } else {
                                    level = 2;
                                    level += CityLogic.lookupLevel((byte) 5, getStats(CityLogic.getRef3(getStatusPanel(getCurrentContext()))));
                                }
                                // The lookup can push the level below zero, so it is floored at 0.
                                // Only opcode 27 contributes a negative -1.
                                if(level < 0) {
                                    level = 0;
                                }
                            }
                            break;

                        case 75: // 'K'
                            if(CityLogic.isIdle(member)) {
                                level = 0;
                            } else {
                                level = 0;
                                level += 2 * CityLogic.getInt2(1, member);
                            }
                            break;

                        case 27: // '\033'
                            level = -1;
                            break;

                        case 199:
                            if(!CityLogic.isIdle(member)) {
                                level = 0;
                            } else {
                                level = 3;
                            }
                            break;
                    }
                    sum += level;
                }

            }

        }
        return sum;
    }

    /**
     * The result follows a chain of nodes through a slot that depends on the opcode, so the chain
     * must be acyclic or the recursion never ends. The pending, finished and cancelled flags cut
     * the chain short with false.
     */
    public static boolean hasPendingAction(Node node) {
        boolean result = false;
        switch(node.opcode) {
            case 12: // '\f'
                if(CityLogic.pending) {
                    result = false;
                } else if(node.slots[1] != null) {
                    result = hasPendingAction((Node) node.slots[1]);
                }
            break;

            case 9: // '\t'
                if(CityLogic.finished) {
                    result = false;
                } else if(node.slots[1] != null) {
                    result = hasPendingAction((Node) node.slots[1]);
                }
            break;

            case 92: // '\\'
                if(node.slots[3] != null) {
                    result = hasPendingAction((Node) node.slots[3]);
                }
            break;

            default:
                if(CityLogic.cancelled) {
                    result = false;
                } else if(node.slots[9] != null) {
                    result = hasPendingAction((Node) node.slots[9]);
                }
            break;

            case 31: // '\037'
                // Pending for any depth except 0 and 6.
                if((byte)node.depth != 6 && (byte)node.depth != 0) {
                    result = true;
                }
            break;

            case 160: // '\240'
                if(node.slots[1] != null) {
                    result = true;
                }
            break;

            case 208:
                if(node.slots[4] != null) {
                    result = hasPendingAction((Node) node.slots[4]);
                }
            break;

            case 198:
                if(node.slots[4] != null) {
                    result = hasPendingAction((Node) node.slots[4]);
                }
            break;
        }
        return result;
    }
    /**
     * Fills slot 0 of the node with a new node made from a randomly picked entry of its int table.
     * The last entry of the table takes the picked entry's place and is then cleared.
     *
     * @param node the node to fill
     * @return {@code true} if slot 0 of the node is set, {@code false} otherwise
     */
    private static boolean takeFromSlot(Node node) {
        // An already filled slot 0 counts as success and consumes no table entry.
        if (node.slots[0] != null) {
            return true;
        }
        boolean result;
        if (!rollBelow(66)) {
            result = false;
        } else {
            Node context = getCurrentContext();

            if (CityLogic.getTableInt(0, node) > 0) {
                Node city = CityLogic.getRef3(getStatusPanel(context));

                Node cityChild;
                if (CityLogic.finished) {
                    cityChild = null;
                } else {
                    cityChild = (Node) city.slots[8];
                }

                // Slot 0 is filled only while the int at 0 of the city child plus 2 stays within
                // 40. For example, 38 + 2 = 40 passes and 39 + 2 = 41 returns false.
                if (40 >= getIntSlot0(0, cityChild) + 2) {
                    // Picks within [0, count - 1]. This line is only reached with count > 0, so a
                    // single entry always yields index 0.
                    short picked = CityLogic.randomShort((short) 0, (short) (CityLogic.getTableInt(0, node) - 1));

                    // The picked value is read before its cell is overwritten. This way the
                    // swap-remove also works when the last entry itself is picked: it copies onto
                    // itself and is then cleared to -1.
                    int value = ((int[]) node.slots[2])[picked];
                    // Example: table {5, 9, 7} with 3 entries, picked 0. The value is 5, the table
                    // becomes {7, 9, -1} and 2 is written into int 0.
                    int last = ((int[]) node.slots[2])[CityLogic.getTableInt(0, node) - 1];
                    ((int[]) node.slots[2])[picked] = last;

                    int lastIndex = CityLogic.getTableInt(0, node) - 1;
                    CityLogic.setIntAt(0, lastIndex, node);
                    ((int[]) node.slots[2])[lastIndex] = -1;

                    // The new node's first argument is offset from the taken value: value 3 gives
                    // 57.
                    Node created = new Node(54 + value, 214);
                    node.slots[0] = created;
                    return true;
                }
            }
            result = false;
        }

        return result;
    }


    /**
     * For the listed opcodes, passes the call on to one of the node's child nodes. For any other opcode,
     * makes the node's resolved target the head of the current context's chain and moves between the
     * old and the new chain by their difference in length.
     *
     * @param node the node to relink
     */
    public static void relinkChain(Node node) {
        Node target;

        switch (node.opcode) {

            case 38:
            case 41:
            case 62:
            case 66:
            case 74:
            case 76:
            case 115:
            case 124:
            case 142:
            case 155:
            case 167:
            case 176:
            case 177:
            case 239:
            case 241:

                // Only the first recorded chain head is kept. Later calls do not overwrite it.
                if (node.slots[7] == null) {
                    Node head = (Node) getCurrentContext().slots[6];
                    node.slots[7] = head;
                }

                switch (node.opcode) {
                    case 76:
                        if (CityLogic.dirty) {
                            target = null;
                        } else if (CityLogic.getSlotInt(1, (Node) node.slots[20]) > 0) {
                            target = (Node) node.slots[20];
                        } else {
                            target = (Node) node.slots[32];
                        }
                        break;
                    case 62:
                        target = (Node) node.slots[19];
                        break;
                    case 74:
                        target = (Node) node.slots[20];
                        break;
                    case 124:
                        target = (Node) node.slots[13];
                        break;
                    default:
                        target = (Node) node.slots[11];
                }

                // Recurses until it reaches a node whose opcode is not listed, which then does the
                // relink.
                relinkChain(target);
                break;

            default:
                Node context = getCurrentContext();
                target = resolveSelected(node);
                // The old head is kept so the old chain can still be measured after the head is
                // replaced.
                Node previous = (Node) context.slots[6];
                context.slots[6] = target;

                int newLength = 0;
                Node link = target;
                // Both lengths count the start node and each selected child after it. A new chain
                // of 3 and an old one of 5 give -2.
                do {
                    ++newLength;
                    link = CityLogic.getSelectedChild(link);
                } while (link != null);

                int oldLength = 0;
                link = previous;
                do {
                    ++oldLength;
                    link = CityLogic.getSelectedChild(link);
                } while (link != null);

                moveBetween(previous, target, newLength - oldLength);
        }
    }

    // Inserts at the node's current position each of the first 50 entries that matches the sub index or,
    // when byGroup is set, shares a group with the given candidate and passes the cell probe.
    public static void insertCandidate(Node list, byte subIndex, boolean byGroup, short candidateIndex, int x, int y, Node model) {

        Node entries = getSlot1Node(getStatusPanel(getCurrentContext()));

        for (int index = 0; index < 50; index++) {

            short candidate = (short) ((int[]) ((Node) entries.slots[0]).slots[1])[index];

            // Without byGroup an entry goes in only if it matches the sub index. With
            // byGroup the match is ignored and only the group test and the probe decide.
            if (!CityLogic.matchesByte(candidate, subIndex, entries) || byGroup) {
                if (!byGroup) {
                    continue;
                }

                boolean sameGroup;
                if (CityLogic.busy) {
                    sameGroup = false;
                } else {
                    Node panel = getSlot1Node(getStatusPanel(getCurrentContext()));
                    // A candidate equal to candidateIndex never counts as the same group.
                    sameGroup = candidateIndex != candidate
                            && CityLogic.groupOf(candidateIndex, panel) == CityLogic.groupOf(candidate, panel);
                }

                // Short-circuit: probeCell runs only for candidates of the same group.
                if (!sameGroup || !probeCell(candidate, x, y, model)) {
                    continue;
                }
            }

            int insertAt = CityLogic.getStatValue(list);
            // The position must lie in [0, count], where count means append. Outside that range
            // the candidate is dropped.
            if (insertAt >= 0 && insertAt <= getIntSlot0(1, list)) {
                // Room for one more entry is made before shifting. Opcode 130 reserves instead of
                // growing.
                int needed = getIntSlot0(1, list) + 1;
                if (list.opcode != 130) {
                    ensureCapacity(needed, list);
                } else {
                    CityLogic.ensureCapacity(needed, list);
                }

                // Shifts from the end backwards so nothing is overwritten before it moves. With
                // count 3 and insertAt 1, this moves [2] to [3], then [1] to [2].
                for (int pos = getIntSlot0(1, list); pos > insertAt; pos--) {
                    ((short[]) list.slots[1])[pos] = ((short[]) list.slots[1])[pos - 1];
                }

                CityLogic.setInt(1, getIntSlot0(1, list) + 1, list);
                ((short[]) list.slots[1])[insertAt] = candidate;
            }
        }
    }

    /*
     * Resets or counts down the node's values depending on its opcode, recursing into child nodes.
     */
    public static void pruneNode(Node node) {

        switch (node.opcode) {

            case 187:
                // Counts down but never below 0.
                if (getIntSlot0(0, node) > 0) {
                    CityLogic.setInt(0, getIntSlot0(0, node) - 1, node);
                }
                break;

            case 92:
                // Both arrays must hold at least 5 ints.
                for (int i = 0; i < 5; ++i) {
                    ((int[]) node.slots[8])[i] = 0;
                    ((int[]) node.slots[7])[i] = 0;
                }
                break;

            case 196:
                int index = 0;

                // The index advances only for kept children, because removeAt moves the next child
                // into the same index. The count is re-read on every pass.
                while (index < getIntSlot0(1, node)) {
                    Node child = ((Node[]) node.slots[1])[index];

                    // A child is pruned before its base stat is tested, so one pruned down to 0 is
                    // removed in the same pass.
                    pruneNode(child);

                    boolean remove = CityLogic.getBaseStat(child) == 0;

                    if (remove) {
                        CityLogic.removeAt(index, node);
                    } else {
                        ++index;
                    }
                }
                break;

            case 114:
                if (CityLogic.frozen) {
                    return;
                }

                CityLogic.setInt(4, 0, node);
                CityLogic.setInt(3, 0, node);
                break;

            case 2:
                pruneNode((Node) node.slots[1]);
                break;

            case 59:

                int amount = getIntSlot0(1, node) * 0 / 100;

                CityLogic.setInt(1, getIntSlot0(1, node) - amount, node);
                break;

            default:

                // When finished, the node is left entirely unchanged.
                if (CityLogic.finished) {
                    return;
                }

                CityLogic.addFundsFromFirstGroup(node);

                // Children and the root are pruned before this node's int 3 is raised and its
                // state set to 1.
                pruneNode((Node) node.slots[8]);
                pruneNode((Node) node.slots[1]);
                pruneNode((Node) node.slots[2]);
                pruneNode(CityLogic.findRoot(node));

                CityLogic.setInt(3, getIntSlot0(3, node) + 1, node);

                setState((byte) 1, node);

                if (!CityLogic.isEnabled(node)) {
                    CityLogic.setVisible(true, node);
                }
                break;
        }
    }


    /**
     * Advances the node's rule through its stages, which are kept in int 1 of the node. In a stage that
     * is not handled here, both arguments are passed on to {@code CityLogic.update}.
     *
     * @param time
     * @param delta
     * @param node
     * @return always {@code true}
     */
    public static boolean applyRule(int time, int delta, Node node) {
        Node parent = (Node) getCurrentContext().slots[18];
        Node operand = (Node) node.slots[2];

        // Stage 0 prepares but does not advance the stage here. The parent is flagged only when
        // there is no linked child.
        if (getIntSlot0(1, node) == 0) {
            CityLogic.attachChild(node);
            if (hasLinkedChild(node) == false) {
                CityLogic.setVisible(true, parent);
            }
        } else if (1 == getIntSlot0(1, node) && hasLinkedChild(node) == true
                || 2 == getIntSlot0(1, node) && CityLogic.isStatic(operand) == true) {
            if (1 == getIntSlot0(1, node)) {
                descendToOperand(node);
                processCommand(node);
                CityLogic.setVisible(true, operand);
                CityLogic.setVisible(false, parent);

                Node command = (Node) node.slots[1];

                CityLogic.cancelNode(command);
                startShowTracks(operand);

                CityLogic.setInt(1, 2, node);
            }

            // No return follows stage 1, so a static operand lets stage 2 reach stage 3 in the
            // same call.
            if (2 == getIntSlot0(1, node) && CityLogic.isStatic(operand) == true) {
                CityLogic.applyMode(true, node);
                CityLogic.setInt(1, 3, node);
            }
        } else if (4 == getIntSlot0(1, node)) {

            // The mode is read before int 0 is overwritten with 3, so the branches below see the
            // old mode.
            int mode = getIntSlot0(0, node);

            if ((mode == 0 || mode == 1) && allChildrenTerminal(operand) == true) {
                CityLogic.applyMode(false, node);
                CityLogic.setInt(1, 5, node);

                CityLogic.setInt(0, 3, node);

                if (mode == 0) {

                    // The listed opcodes finish stage 4 without a follow-up command.
                    switch (node.opcode) {
                        case 85:
                            break;

                        case 52:
                            break;

                        case 175:
                            break;

                        case 107:
                            break;

                        case 150:
                            break;

                        case 202:
                            break;

                        default:
                            Node command = (Node) node.slots[1];

                            CityLogic.runOpcode((byte) 4, command);
                            break;
                    }

                    return true;
                }

                if (mode == 1) {

                    switch (node.opcode) {
                        case 85:
                            break;

                        case 52:
                            break;

                        case 175:
                            break;

                        case 107:
                            break;

                        case 150:
                            break;

                        case 202:
                            break;

                        default:
                            Node context = getCurrentContext();
                            Node owner = CityLogic.getOwner(context);
                            dispatchCommand(-11, owner);
                    }

                    return true;
                }
            }
        } else {
            // Stage 3, and stage 1 or 2 when its condition fails, end up here.
            CityLogic.update(time, delta, node);
        }

        return true;
    }

    // Attaches the right node to the left one while the left one is moved by the right one's offset.
    // When the right node has a region, the left node's region is narrowed to the overlap meanwhile.
    public static void intersectRegions(Node left, Node right) {

        short dx = (short) (right.kind - getShortSlot0(3, right));
        short dy = (short) (right.argCount - getShortSlot0(4, right));

        adjustPosition(dx, dy, left);

        if (getShortSlot0(1, right) != 0) {
            short leftX = (short) (left.kind - getX(left));
            short leftY = (short) (left.argCount - getY(left));

            short leftWidth = getShortSlot0(0, left);
            short leftHeight = left.flags;
            short rightX = getShortSlot0(3, right);
            short clipX = rightX;
            short rightY = getShortSlot0(4, right);
            short clipY = rightY;
            short rightWidth = getShortSlot0(0, right);

            // Ends are summed as int, so two shorts cannot wrap before the comparison.
            int leftEnd = leftX + leftWidth;
            int clipEnd = rightX + rightWidth;
            int leftBottom = leftY + leftHeight;
            int clipBottom = rightY + right.flags;

            // The overlap is the larger start and the smaller end on each axis. Left x 0 width 100
            // and right x 40 width 100 give clipX 40, end 100, width 60.
            if (leftX > rightX) {
                clipX = leftX;
            }

            if (leftY > rightY) {
                clipY = leftY;
            }

            if (leftEnd < clipEnd) {
                clipEnd = leftEnd;
            }

            if (leftBottom < clipBottom) {
                clipBottom = leftBottom;
            }

            short clipWidth = (short) (clipEnd - clipX);
            short clipHeight = (short) (clipBottom - clipY);

            // Without a positive overlap nothing is attached at all.
            if (clipWidth > 0 && clipHeight > 0) {
                CityLogic.setRectOffset(clipX, clipY, clipWidth, clipHeight, left);
                CityLogic.renderCommand(left, right);
                // Restores the left node's own rectangle after the attach.
                CityLogic.setRectOffset(leftX, leftY, leftWidth, leftHeight, left);
            }
        } else {
            CityLogic.renderCommand(left, right);
        }

        // Undoes the offset from the start on every path.
        adjustPosition((short) -dx, (short) -dy, left);
    }

    /**
     * Handles the commands -114, -100 and -98 for the current context and passes any other command,
     * and every command for opcode 242, on to {@code CityLogic.applyAction}.
     *
     * @param command
     * @param node
     * @return {@code false} if a command not handled here was not applied; otherwise {@code true}
     */
    public static boolean dispatchCommand(int command, Node node) {
        // Opcode 242 skips local handling entirely.
        if (node.opcode != 242) {

            Node context = getCurrentContext();
            Node statusPanel = getStatusPanel(context);
            boolean handled = true;

            switch (command) {
                case -114:

                    refreshDefaults();
                    releaseTarget(statusPanel);

                    if (statusPanel.slots[5] != null) {
                        dispatchCommand(CityLogic.getRef5(statusPanel));
                    }

                    Node sidePanel = getSidePanel(context);
                    dispatchCommand((Node) sidePanel.slots[0]);
                    sidePanel.flags = 1;

                    // After its own work, -114 continues as -96. Likewise -100 and -98 continue as
                    // -104 below.
                    dispatchCommand(-96, node);
                    break;

                case -100:
                case -98:

                    // -100 activates and -98 deactivates. Only deactivation resets ints 2 and 3 of
                    // the overlay to -1.
                    boolean active = -100 == command;
                    startCityLoad(active, statusPanel);

                    Node overlay = getOverlay(context);
                    CityLogic.setIntAt(0, 0, overlay);

                    if (active == false) {
                        CityLogic.setIntAt(2, -1, overlay);
                        CityLogic.setIntAt(3, -1, overlay);
                    }

                    for (int index = 0; index < ((int[]) overlay.slots[8]).length; index++) {
                        ((int[]) overlay.slots[8])[index] = 0;
                    }

                    checkComplete((Node) getSidePanel(context).slots[0]);

                    dispatchCommand(-104, node);
                    break;

                default:
                    handled = false;
            }

            // Commands handled here return true whatever the follow-up returned.
            if (handled == false && !CityLogic.applyAction(command, node)) {
                return false;
            }
            return true;
        }

        return CityLogic.applyAction(command, node);
    }

    // Writes the opcodes that the given opcode expands to into target and returns how many were written.
    public static int fillOpcodeSequence(int opcode, int[] target, int start, Node source) {
        int count = 0;

        // Opcodes not listed and outside 211 to 218 write nothing and return 0.
        switch (opcode) {
            case 104:
                target[0] = 123;
                count = 1;
                break;

            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 116:
            case 119:
            case 137:
            case 138:
            case 139:
                target[0] = 140;
                target[1] = 142;
                target[2] = 123;

                count = 3;
                break;

            case 136:
                target[0] = 140;
                target[1] = 219;
                target[2] = 124;
                target[3] = 127;
                target[4] = 1;
                count = 5;

                break;

            case 114:
                target[0] = 140;
                target[1] = 219;
                target[2] = 124;
                target[3] = 127;
                target[4] = 1;
                count = 5;

                break;

            case 120:
            case 121:
                target[0] = 140;
                target[1] = 219;
                count = 2;
                break;

            case 115:
                target[0] = 140;
                target[1] = 141;
                count = 2;
                break;

            case 131:
                target[0] = 140;
                target[1] = 142;
                target[2] = 124;
                target[3] = 127;
                count = 4;

                break;

            case 142:
                target[0] = 141;
                count = 1;
                break;

            case 219:
                target[0] = 141;
                count = 1;
                break;

            case 140:
                target[0] = 105;
                count = 1;
                break;

            case 125:
                target[0] = 124;
                target[1] = 135;
                count = 2;
                break;

            case 122:
                target[0] = 127;
                count = 1;
                break;

            case 123:
            case 124:
                target[0] = 122;
                count = 1;
                break;

            // Only these four opcodes read from source.
            case 17:
                target[0] = getIntSlot0(2, source);
                count = 1;
                break;

            case 11:
                target[0] = getIntSlot0(0, source);
                count = 1;
                break;

            case 6:
                target[0] = getIntSlot0(3, source);
                count = 1;
                break;

            case 21:
                target[0] = getIntSlot0(1, source);
                count = 1;
                break;

            // Opcode 118 writes 5 entries and then the 4-entry tail at 5 to 8, giving 9. So target
            // needs at least 9 ints.
            case 118:
                target[0] = 117;
                target[1] = 1;
                target[2] = 140;
                target[3] = 124;
                target[4] = 11;
                count = 5;
                // falls through: the common tail follows the five entries above

            case 128:
            case 132:
            case 133:
            case 134:
            case 135:

                target[count] = 140;
                int next = count + 1;

                target[next] = 219;
                next = next + 1;
                target[next] = 124;
                next = next + 1;
                target[next] = 127;
                count = next + 1;

                break;

            case 126:
                target[0] = 135;
                target[1] = 219;
                count = 2;
                break;

            case 130:
                target[0] = 135;
                target[1] = 219;
                count = 2;
                break;

            case 129:
                target[0] = 135;
                count = 1;
                break;

            case 15:
            case 14:
            case 16:
                target[0] = 13;
                count = 1;
                break;

            default:
                boolean isInRange = 211 <= opcode && opcode <= 218;

                if (isInRange) {
                    target[0] = 202;
                    count = 1;
                }
                break;
        }

        return count;
    }

    private static void selectTable(byte index, boolean flip, boolean sub, Node node) {
        if (CityLogic.paused) {
            return;
        }

        // Only terminal nodes get a frame. Others are left as they are.
        if (isTerminal(node)) {
            finishFrame(node);

            Node tables = (Node) node.slots[1];
            Node table = null;
            int entry;

            switch (index) {
                case 6:
                    entry = 4;
                    break;

                case 8:
                    entry = 5;
                    break;

                case 9:
                    entry = 6;
                    break;

                case 3:
                    entry = 1;
                    break;

                case 0:
                case 1:
                case 2:
                    entry = 0;
                    break;

                case 10:
                    entry = 7;
                    break;

                case 11:
                    entry = 8;
                    break;

                case 4:
                    entry = 2;
                    break;

                case 5:
                    entry = 3;
                    break;

                case 7:
                    entry = 9;
                    break;

                default:
                    entry = -1;
            }

            // Index 0 uses tables slot 1, index 1 uses slot 2 and 2 to 11 use slot 0. Within each
            // group, slot 1 holds the table.
            boolean inRange = index >= 0 && index < 1;

            if (inRange) {
                Node group = (Node) tables.slots[1];
                table = (Node) group.slots[1];
            } else {
                inRange = 1 <= index && index < 2;

                if (inRange) {
                    Node group = (Node) tables.slots[2];
                    table = (Node) group.slots[1];
                } else {
                    inRange = 2 <= index && index < 12;

                    if (inRange) {
                        Node group = (Node) tables.slots[0];
                        table = (Node) group.slots[1];
                    }
                }
            }

            Layout sound = (Layout) CityLogic.getObject(entry, table);
            applyFrame(sound, node);
        }
    }

    public static void copyBytes(int count, Node source, int capacity, Node destination) {
        int length = CityLogic.cStringLength((byte[]) source.slots[0]);

        // A shorter source replaces `capacity` bytes at `count` with `length` bytes and pulls the
        // tail left by the difference. Example: count 2, capacity 5, length 3 copies into 2..4,
        // then moves bytes from 7 onward to 5 onward.
        if (length < capacity) {
            int offset = 0;

            while (offset < length) {
                ((byte[]) destination.slots[0])[count + offset] = ((byte[]) source.slots[0])[offset];
                ++offset;
            }

            // Closes the gap left by the shorter text, up to and including the terminating zero.
            int skip = capacity - length;
            int insertAt = count + length;

            // The terminating zero is copied too, and copying stops right after it.
            do {
                ((byte[]) destination.slots[0])[insertAt] = ((byte[]) destination.slots[0])[insertAt + skip];
            } while (((byte[]) destination.slots[0])[insertAt++] != 0);
        } else {
            int index = 0;

            while (index < capacity) {
                ((byte[]) destination.slots[0])[count + index] = ((byte[]) source.slots[0])[index];
                ++index;
            }

            // A longer source overwrites the first `capacity` bytes in place and inserts the rest
            // one by one, each after the previous. With equal lengths only the overwrite runs.
            index = capacity;

            while (index < length) {
                insertByte(count + index, ((byte[]) source.slots[0])[index], destination);
                ++index;
            }
        }
    }

    public static void scanDirections(boolean flag, Node model) {
        if (CityLogic.suspended) {
            return;
        }

        Node target = resolveTarget((Node) model.slots[15]);

        Node slotNode = (Node) model.slots[14];
        Node limits = (Node) slotNode.slots[7];

        int sourceY = CityLogic.getPrimaryValue(target);
        int sourceX = CityLogic.getValueOrDefault(target);

        Node primaryTarget = getPrimaryTarget((Node) model.slots[15]);

        // Limits are reset first, so only blocks found in this scan move them.
        CityLogic.resetLimits(limits);

        for (int i = 0; i < 4; ++i) {
            byte direction = (byte) i;
            int y = sourceY;
            int x = sourceX;
            int steps;

            // When cancelled, steps is 0, which is below 8, so every direction takes its limit.
            if (CityLogic.cancelled) {
                steps = 0;
            } else {
                int stepY = 0;
                int stepX = 0;

                // Direction 0 steps x by -1, 1 steps y by +1, 2 steps x by +1 and 3 steps y by -1.
                if (direction == 1) {
                    stepY = 1;
                }
                if (direction == 3) {
                    stepY = -1;
                }
                if (direction == 0) {
                    stepX = -1;
                }
                if (direction == 2) {
                    stepX = 1;
                }

                int count = 0;
                // Counts the free tiles passed before the first blocked one. A blocked starting
                // tile gives 0 steps.
                while (!isBlockedTile(tileAt(y, x, primaryTarget))) {
                    y += stepY;
                    x += stepX;
                    count++;
                }
                steps = count;
            }

            // A blocking tile within 8 steps takes over the limit for that direction.
            if (steps < 8) {
                // Directions 0 and 2 both write int 12, and 1 and 3 both write int 11. When both
                // opposite directions qualify, the later one (2 or 3) wins.
                switch (direction) {
                    case 0:
                        CityLogic.setInt(12, getIntSlot0(17, limits), limits);
                        break;

                    case 1:
                        CityLogic.setInt(11, getIntSlot0(16, limits), limits);
                        break;

                    case 2:
                        CityLogic.setInt(12, getIntSlot0(18, limits), limits);
                        break;

                    case 3:
                        CityLogic.setInt(11, getIntSlot0(19, limits), limits);
                        break;

                    default:
                        break;
                }
            }
        }

        emitWithFlag(sourceY, sourceX, CityLogic.getPendingMove(target), flag, limits);

        CityLogic.markDirty(true, getCurrentContext());
    }

    /**
     * Works out the next state and depth of a node from its current ones.
     *
     * @param dryRun when {@code false} the new depth and state are written back into {@code node}
     * @param node   the node whose state should be normalized
     * @return {@code true} if a new combination was found; {@code false} otherwise
     */
    public static boolean stepState(boolean dryRun, Node node) {

        if (CityLogic.locked) {
            return false;
        }

        // The current values are the defaults, so cases that only set the state keep the depth.
        byte newState = (byte) node.flags;
        byte newDepth = (byte) node.depth;
        boolean changed = true;

        // States 6, 7, 10 and 11 step down by one (7 to 6 to 5, 11 to 10 to 9) whatever the depth.
        switch ((byte) node.flags) {

            case 1:
                if ((byte) node.depth == 7) {
                    newDepth = 5;
                    Node holder = CityLogic.getRef5(getStatusPanel(getCurrentContext()));
                    newState = isAssigned(holder) ? (byte) 2 : (byte) 1;
                    break;
                }

                Node operand = (Node) node.slots[2];

                if (operand.slots[0] != null) {
                    newState = 0;
                    break;
                }
                changed = false;
                break;

            case 2:
                if ((byte) node.depth == 1) {
                    changed = false;
                } else {
                    newState = 1;
                }
                break;

            // A depth other than 6 or 7 still reports true while leaving depth and state as they
            // are.
            case 3:
                if ((byte) node.depth == 6) {
                    newDepth = 5;
                    newState = 4;
                } else if ((byte) node.depth == 7) {
                    newDepth = 7;
                    newState = 1;
                }
                break;

            case 4:
                if ((byte) node.depth != 6) {
                    newDepth = 5;
                    Node holder = CityLogic.getRef5(getStatusPanel(getCurrentContext()));
                    newState = isAssigned(holder) ? (byte) 2 : (byte) 1;
                } else {
                    changed = false;
                }
                break;

            case 6:
                newState = 5;
                break;

            case 7:
                newState = 6;
                break;

            case 10:
                newState = 9;
                break;

            case 11:
                newState = 10;
                break;

            default:
                changed = false;
        }

        // A dry run gives the same answer without writing anything.
        if (changed && !dryRun) {
            node.depth = newDepth;
            setState(newState, node);
        }

        return changed;
    }

    public static void rebuildArguments(Node model, int type, Node node) {
        if (CityLogic.dirty) {
            return;
        }

        Node entries = getSlot1Node(getStatusPanel(getCurrentContext()));

        Node chain = (Node) node.slots[20];
        // Chain membership is taken before slots are cleared and rebuilt. Only a node already in
        // the chain is relinked afterwards.
        boolean inChain = CityLogic.isInChain((Node) getCurrentContext().slots[6], chain);

        CityLogic.clearSlots(node);
        setIntEntry(2, CityLogic.getStatValue(model), node);

        // The model's short table must hold at least this many entries.
        int count = getIntSlot6(2, node);
        node.slots[27] = new Node[count];

        for (int index = 0; index < count; index++) {
            ((Node[]) node.slots[27])[index] = new Node(getTypeName(((short[]) model.slots[1])[index], entries), 163);
        }

        setArrays((Node[]) node.slots[27], count, (Node) node.slots[20], 16, (Node) node.slots[21]);

        clearFlag(type, (Node) node.slots[20]);

        // The list, which the screen hid as it took its root (onChildAttached, case 76), is shown.
        setActive(true, (Node) node.slots[20]);

        if (inChain) {
            relinkChain((Node) node.slots[20]);
        }
    }

    private static boolean isPositionFree(int x, int y, boolean exactMatch, boolean excludeWithCondition, Node container) {
        for (int index = 0; index < getIntSlot0(1, container); index++) {
            Node child = ((Node[]) container.slots[3])[index];

            if (CityLogic.matchesCategory((byte) 8, child)) {
                boolean samePosition = CityLogic.getPrimaryValue(child) == x && CityLogic.getValueOrDefault(child) == y
                        || CityLogic.anyFlagged(child) && getShortSlot0(3, child) == x && getShortSlot0(4, child) == y;

                if (samePosition) {
                    // A matching kind-8 child with table int 1 above 40 does not block (41 is
                    // skipped, 40 blocks).
                    if (excludeWithCondition) {
                        boolean over = CityLogic.getTableInt(1, child) > 40;

                        if (over) {
                            continue;
                        }
                    }
                    return false;
                }
            } else if (exactMatch && CityLogic.anyFlagged(child) && CityLogic.matchesCategory((byte) 10, child)
                    && (CityLogic.getPrimaryValue(child) == x && CityLogic.getValueOrDefault(child) == y
                            || getShortSlot0(3, child) == x && getShortSlot0(4, child) == y)
                    && CityLogic.stateByte((Node) child.slots[4]) != 0
                    && CityLogic.stateByte((Node) child.slots[4]) != 3) {
                return false;
            }
        }

        // An empty container is always free.
        return true;
    }

    // Finishes the node's pending work depending on its opcode.
    public static void completeNode(Node node) {

        switch (node.opcode) {

            case 17:

                if (node.slots[0] == null) {
                    return;
                }

                // The lock is released on both paths below. The commit happens only when
                // checkTarget holds or the step is empty.
                acquireLock();

                if (!checkTarget(node) && !CityLogic.isEmptyStep(node)) {
                    CityLogic.unlock();
                    return;
                }

                dispatchCommand(node);
                CityLogic.unlock();
                break;

            case 33:

                Node target = (Node) node.slots[3];

                // The target's int 2 is set before it is updated and finalized.
                CityLogic.setInt(2, getIntSlot0(1, node), target);
                CityLogic.update(0, 0, target);

                completeNode(target);
                CityLogic.removeFromUpdates((Node) node.slots[2]);
                break;

            case 149:
                CityLogic.setInt(2, 0, node);
                node.flags = 1;
                break;

            default:
                if ((byte) getShortSlot0(6, node) != 0) {
                    // Clearing stat 6 first makes a repeated call skip this branch.
                    setPrimaryValue(6, (short) 0, node);

                    CityLogic.removeFromUpdates(node);

                    // Only opcode 137 goes on to its visible child.
                    if (node.opcode != 137) {
                        return;
                    }

                    // if this node has a visible child
                    if (node.slots[8] != null) {
                        Node visibleNode = (Node) node.slots[8];

                        updateFlags(visibleNode);
                        updateScrollBounds(visibleNode);
                    }
                }
                break;
        }
    }

    public static void propagateLabel(Node model) {
        if (model.opcode == 12) {
            if (CityLogic.pending) {
                return;
            }

            Node entry = CityLogic.getChild(1, (Node) ((Node) getCurrentContext().slots[10]).slots[1]);
            CityLogic.encodeNode(entry, model);
            CityLogic.setMarked(true, entry);
        } else {
            if (CityLogic.skipRelease) {
                return;
            }

            Node entries = (Node) ((Node) getCurrentContext().slots[10]).slots[1];

            if (CityLogic.isUsable(model)) {
                Node left = (Node) model.slots[5];

                if (left != null) {
                    // The left side is handled first, so a left node of opcode 12 fills entry 1
                    // before the right one fills entry 2.
                    propagateLabel(left);
                }

                Node right = (Node) model.slots[3];

                if (right != null) {
                    boolean shouldLink = true;

                    // When the scenario holder has a goal (its next sibling, a 208), the city is
                    // saved only while that goal is still open.
                    if (hasResult(left)) {
                        shouldLink = !CityLogic.isDecided(CityLogic.getNextSibling(left));
                    }

                    if (shouldLink) {
                        Node entry = CityLogic.getChild(2, entries);
                        CityLogic.encodeNode(entry, right);
                        CityLogic.setMarked(true, entry);
                    }
                }
            }
        }
    }
  
  /** Select a node from the ring sections
    *
    * Advances the running index of `ring` by `amount`. It then walks
    * forward through the ring's three sections (sizes in slot 5),
    * wrapping around, until the running index falls inside the
    * current section. Finally, it returns the node at that position
    * from the table in slot 4.
    *
    * @param amount The amount to add to the running ring index
    * @param ring A `Node` representing the ring state used for selection
    * @return The selected node or `null` if the ring is empty
    */
   private static Node pickFromRing(int amount, Node ring)
   {
     if(CityLogic.busy)
       return null;
     
     // Sum the section sizes across the 3 sections
     int availableCount = 0;
     if(!CityLogic.busy)
       for(int i = 0; i < 3; i++)
         availableCount += !CityLogic.busy ? ((short[])ring.slots[5])[(byte)i] : 0;
       
     // Empty ring -> nothing can be selected
     if(availableCount <= 0)
       return null;
     
       // Advance the running cursor for this ring by 'amount'
       CityLogic.setIntAt(
         1,
         CityLogic.getTableInt(1, ring) + amount,
         ring
       );
     
     // Walk forward through the sections until the cursor falls inside one
     while(CityLogic.getTableInt(1, ring) >= ((short[])ring.slots[5])[(byte)ring.flags])
     {
       // Subtract the current section size from the cursor and move to next
       CityLogic.setIntAt(1, CityLogic.getTableInt(1, ring) - ((short[])ring.slots[5])[(byte)ring.flags], ring);
       // Move to next section (wraps around)
       ring.flags = (byte)((byte)ring.flags + 1);
       // Only three sections exist, so the section number wraps from 3 back to 0 and the walk can
       // cycle until the index fits.
       if(3 <= (byte)ring.flags)
       {
         ring.flags = 0;
       }
     }

     // Return the node at the resolved position
     return ((Node[][])ring.slots[4])[(byte)ring.flags][CityLogic.getTableInt(1, ring)];
   }

  /** Refresh selection indicator on status panel
    *
    * Shows or hides the flag on the panel's linked object (slot 16)
    * depending on the pending request of the panel and on whether the
    * current status node is movable.
    *
    * @param panel The `Node` panel driving the selection logic
    */
   public static void refreshSelection(Node panel)
   {
     // Obtain status node/state from the cached status image
     Node city = CityLogic.getRef3(getStatusPanel(getCurrentContext()));
     Node statusSource = (Node) city.slots[5];

     // Start with no refresh needed; turn on if conditions meet
     boolean requiresUpdate = false;

     // If there is an active status source and the operation is movable
     // then an update is required
     if(statusSource.slots[2] != null && !isSecondaryActive(city) && isMovable(city))
       requiresUpdate = true;

     // If the panel indicates we have a pending request to perform a selection
     // and (either the linked object isn't flagged or an update is required)
     if(getShortSlot0(7, panel) != 0 && (!isFlagged((Node)panel.slots[16]) || requiresUpdate))
     {
       // If the flag isn't set on the linked object but an update is required, set it
       if(!isFlagged((Node)panel.slots[16]) && requiresUpdate)
         CityLogic.setVisible(true, (Node)panel.slots[16]);
       return;
     }

     // Otherwise clear any flag the panel might have on its linked object
     if(panel.slots[16] != null)
       CityLogic.setVisible(false, (Node)panel.slots[16]);
   }

  
  /** Dispatch commands based on node opcode
    *
    * Handles special-case initialization and quick bookkeeping for
    * various node opcodes. Each case sets related properties or
    * performs small counter/flag updates and delegates to other
    * utility methods as needed.
    *
    * @param node The `Node` command node whose opcode determines
    *             which dispatch behavior to perform.
    */
   public static void dispatchCommand(Node node)
   {
     switch(node.opcode)
     {
       case 12:
         // Short-circuit if UI currently visible
         if(CityLogic.pending)
           return;
         // Clear slot and specific flags, reset depth and propagate label
         releaseSlot(node);
         // Only the first 8 flags are cleared here, while case 136 clears the whole array.
         for(int i = 0; i < 8; i++)
           ((boolean[])node.slots[0])[i] = false;
         node.depth = 0;
         propagateLabel(node);
         break;

       case 104:
         // Apply the values stored at indices 7 and 8
         applyShortRight(getShortSlot0(7, node), node);
         applyShort(getShortSlot0(8, node), node);
         // The counter is set after both values are applied.
         CityLogic.startWith(1000, node);
         break;

       case 136:
         // Reset a set of boolean flags and mark a special local state
         for(int i = 0; i < ((boolean[])node.slots[0]).length; i++)
           ((boolean[])node.slots[0])[i] = false;
         node.depth = 1;
         node.flags = 10;
         break;

       default:
         // Locks are taken twice and released twice, so the pairs nest. Keep each acquire matched
         // if a step is moved.
         acquireLock();
         node.kind = 0;
         Node channel = (Node)node.slots[0];
         acquireLock();
         // A sound channel (17) that plays or is paused lets its sound's Player go and makes a new
         // one (finishFrame's stop), so the sound starts again from its beginning.
         CityLogic.releasePlayer(channel);
         startPlayer(channel);
         CityLogic.unlock();
         CityLogic.setVolume(node.argCount, node);
         CityLogic.setLooping(node.depth != 0, node);
         CityLogic.unlock();
         break;
     }
   }

  /** Seek the nearest target within the target box
    *
    * Searches a box defined by per-side margins (based on current
    * `node.kind`) around the current index values and picks the
    * closest valid tile. When one is found, the adjusted x/y
    * positions are written back into the node and its target is
    * cleared.
    *
    * @param node The current seek `Node`
    * @return `true` if a tile was found
    */
  public static boolean seekNearestTarget(Node node)
   {
     // margins holds per-side padding values used to search in
     int[] margins = new int[4];

     // Start with a default of 1 in every slot
     for(int k = 0; k < 4; k++)
       margins[k] = 1;

     // When `node.kind` is not 5, clear the slot corresponding to
     // the current side so the search doesn't extend beyond that edge.
     if((byte) node.kind != 5)
     {
       // The margin cleared is the one opposite each kind: 0 clears the right column margin, 1 the
       // lower row margin, 2 the left column margin, and 3 the upper row margin. Example: with
       // kind 0, col runs only from -1 to 0.
       byte side = (byte) node.kind;
       int  opposite = 5;
       switch(side)
       {
         case 0: opposite = 2; break;
         case 1: opposite = 3; break;
         case 2: opposite = 0; break;
         case 3: opposite = 1; break;
         default: break;
       }
       margins[opposite] = 0;
     }

     // Reset direction indicator to center
     node.kind = 5;

     // Track closest distance and the best candidate node
     int    nearestDistance = 2;
     Node nearest     = null;

     // Scan over the rectangular region defined by the margins.
     for(int row = -margins[3]; row <= margins[1]; row++)
     {
       for(int col = -margins[0]; col <= margins[2]; col++)
       {
         Node tile = (Node) node.slots[1];
         if(CityLogic.hasUnlockedTile(getIntSlot0(0, node) + row, getIntSlot0(1, node) + col, tile))
         {
           int dr = (row < 0) ? -row : row;
           int dc = (col < 0) ? -col : col;
           // Use Manhattan distance as the comparator
           int distance = dr + dc;

           // A strict comparison keeps the first tile found at the smallest distance, in
           // row-then-column scan order.
           if(distance < nearestDistance)
           {
             nearestDistance = distance;
             Node containerTiles = (Node) node.slots[1];
             nearest = findAt(getIntSlot0(0, node) + row, getIntSlot0(1, node) + col, containerTiles);
           }
         }
       }
     }

     // If a nearest tile was found, move the node onto it
     if(nearest != null)
     {
       // Center the position on the tile
       CityLogic.setInt(0, CityLogic.getPrimaryValue(nearest) - sizeOf(nearest) / 2, node);
       CityLogic.setInt(1, CityLogic.getValueOrDefault(nearest) - sizeOf(nearest) / 2, node);
       selectAtCell(node);
     }

     // Return true, when the nearest node is found
     return nearest != null;
   }

  /** Initialize panel layout for the current context
    *
    * Configures the chart widget of the panel based on whether the
    * current side panel is a terminal, hides its two child widgets
    * and lays out the panel items.
    *
    * @param panel The root `Node` panel to setup
    */
  public static void setupLayout(Node panel)
   {
     
     // Determine the current context and source values
     Node sidePanel = getSidePanel(getCurrentContext());
     Node chartPanel = CityLogic.getRef20(getCurrentContext());
     
     // Grab the chart widget
     Node chart = (Node)CityLogic.getObject(2, (Node)panel.slots[4]);
     
     int terminal = isTerminal(sidePanel) ? 1 : 0;

     onChildAttached(chart, new Node(11));
     
     clearFlag(terminal, chart);
     
     // Both child widgets get the same speed and are then hidden.
     setSpeed((byte)0xAE, (Node)chart.slots[7]);
     setSpeed((byte)0xAE, (Node)chart.slots[8]);
     CityLogic.setVisible(false, (Node)chart.slots[7]);
     CityLogic.setVisible(false, (Node)chart.slots[8]);
     
     finishFrame(chartPanel);

     CityLogic.layoutItems((Node)panel.slots[7], 7, 14, CityLogic.getCode(0, panel) != 0); 
     
     // Final refresh of the panel
     rewindSlot(panel);
   }

   /** Update or tick simple timers on a node
    *
    * Depending on the opcode, decrements a single counter, ticks the
    * linked nodes recursively, or decrements each of the node's five
    * timers, guarding against going below zero.
    *
    * @param node  The `Node` containing the counters
    */
   public static void tickCounters(Node node)
   {
     // Branch: behavior depends on the node opcode.
     switch(node.opcode)
     {
         // - 0x25: decrement the first integer counter.
         // - 0x65: tick the linked nodes and decrement the root counter.
         case 0x25: 
          // The counter is decremented only while positive, so it never drops below zero.
          if(getIntSlot0(0, node) > 0) { CityLogic.setInt(0, getIntSlot0(0, node)-1, node); }
           break; // Done.

         case 0x65:
           // When locked, neither the linked nodes nor the root counter are ticked.
           if(CityLogic.locked) return;
          
           // Recursively tick the next node
           tickCounters(CityLogic.getNext(node));
          
           Node statusSource = CityLogic.getRef3(getStatusPanel(getCurrentContext()));
           if(CityLogic.finished) statusSource = null;
           else statusSource = (Node)statusSource.slots[5];
          
           tickCounters(statusSource);
          
           // Find the root of the status image and reduce its counter if >0.
           Node root = CityLogic.findRoot(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
           if(getIntSlot0(0, root) > 0) CityLogic.setInt(0, getIntSlot0(0, root)-1, root);
           break; // Done.

         default:
           // Each of the five timers stops at zero independently.
           for(int i = 0; i < 5; i++)
           {
             // if slots[2][i] (timers[i]) > 0 then decrement it.
             if( ((int[])node.slots[2])[i] > 0 )
               ((int[])node.slots[2])[i]--;
           }
           break;
     } // end switch

   }
  
  /** Link the slots of a parent id into the other side
    *
    * Maps the parent id to a pair of entries in slot 4 of `node` and
    * links them to the containers of the node held in slot 15.
    *
    * @param parentId The parent id to look up
    * @param node The node containing the pair entries
    */
   public static void updateChildSlot(int parentId, Node node)
   {
     if(node.opcode != 0x1E) return;

     // Convert the parent id into the index of its pair; each pair holds
     // two consecutive entries, starting at index 4.
     int pairIndex = 4 + 2*CityLogic.findSlot(parentId, node);

     Node leftPairA  = (Node)CityLogic.getObject(pairIndex, (Node)node.slots[4]);

     // Resolve the corresponding container on the other end.
     Node rightPairA = (Node)((Node)node.slots[15]).slots[4];

     // Link A-ends together.
     linkNode(leftPairA, rightPairA);
     // If there is a non-zero secondary value
     if(CityLogic.getCode(0, node) != 0)
     {
       // The B ends are linked only when the code value is non-zero. Otherwise only the A pair is
       // connected.
       Node leftPairB  = (Node)CityLogic.getObject(pairIndex + 1, (Node)node.slots[4]);
       Node rightPairB = (Node)((Node)node.slots[15]).slots[3];
       // Link B-ends together.
       linkNode(leftPairB, rightPairB);
       setMode((byte)0xA0, rightPairB);
     }
   }
   
  /** Apply draw/clear on a linked object
    *
    * Depending on `clearArea` either appends the node to one list or
    * releases all tiles of a square area anchored at the node's
    * position and appends it to another list.
    *
    * @param node The node to place
    * @param clearArea A flag indicating plain append vs area clearing
    * @param panel The root reference for the operation
    */
  private static void refreshTiles(Node node, boolean clearArea, Node panel)
  {
    if(CityLogic.cancelled) return;

    if(!clearArea)
    {
        appendNode((Node)panel.slots[7], node);
    }
    else
    {
        // Grid (n * n) visit; coordinates relative to the node's position.
        for(int i = 0; i < sizeOf(node) ; i++) 
        {
          for(int j = 0; j < sizeOf(node); j++)
          {
            // Locate candidate node at offset (i, j); may return null.
            Node flaggedNode = findAt(CityLogic.getPrimaryValue(node)-i, CityLogic.getValueOrDefault(node)-j, panel);
            if(flaggedNode != null)
            {
              // Only nodes of type 1 are removed from slot 3.
              if(getKindByte(flaggedNode) == 1)
              {
                // Type 1 nodes must leave the slot 3 list before their slots are released.
                removeFromSlots(flaggedNode, (Node)panel.slots[3]);
              }
              CityLogic.unlinkChild(flaggedNode);
            }
          }
        }

        appendNode((Node)panel.slots[6], node);
    }

    // Attach a new child node for type 1 nodes that are not ready
    if (getKindByte(node) == 1 && !CityLogic.isReady(node) && (byte)node.argCount != 3 && (byte)node.argCount != 4)
    {
      Node newNode = new Node(node, 0x9C); // 0x9C

      appendNode((Node)panel.slots[6], newNode);
      node.slots[3] = newNode; // Link the new node
      
    }
  }

   /** Move the target's data into the side panel
    *
    * When the current context matches, transfers the target node's
    * data to the side panel and resets the target's pending state.
    *
    * @param node The node which holds the target
    */
   public static void applyPendingMove(Node node)
   {
     if(node.opcode != 0xB9)
       return;

     if(CityLogic.loaded)
       return;

     // Nothing is moved unless the context's result index is exactly 1.
     boolean isMatch = CityLogic.getResultIndex((Node)getCurrentContext().slots[10]) == 1;
     
     if(!isMatch)
       return;

     Node targetNode     = (Node)((Node)node.slots[10]).slots[1];
     if(CityLogic.getResultIndex(targetNode) != 0)
     {
       Node buffer = getSidePanel(node);

       CityLogic.encodeNode(
         CityLogic.getChild(0, targetNode),
         buffer
       );

       propagateLabel(getStatusPanel(node));

       // Reset the pending indices of the target
       if(CityLogic.hasActive(targetNode))
       {
         // The active case sets both indices to 4, installs a new slot 3 entry and returns.
         // Otherwise only index 2 is set, to 3.
         CityLogic.setInt(2,4, targetNode);
         CityLogic.setInt(1,4, targetNode);
         Node newEntry = new Node((Node)targetNode.slots[4], (byte)1, CityLogic.getDelayFor(targetNode), 0x2A);
         targetNode.slots[3] = newEntry;
         CityLogic.update(
           0, 0,
           (Node)targetNode.slots[1]
         );
         return;
       }
       CityLogic.setInt(2,3, targetNode);
     }
   }

   /** Reorder the chart items and relayout
    *
    * Unless the slot check reports otherwise, moves the item marked
    * with -18 to the end of the chart list, then lays out the items
    * and refreshes the node.
    *
    * @param node The presenter node responsible for rendering the interface
    */
   public static void resetAndRelayout(Node node)
   {
     if(CityLogic.moreGamesMode(CityLogic.midlet) == 0)
     {
       Node chartSelf = (Node)node.slots[7];
       Node chartSelfCopy = (Node)node.slots[7];
       int  chartSize = CityLogic.getSlotInt(1, chartSelfCopy);
       int magicNumber = 0x0;

       // Find the index of the marked item
       for(magicNumber = 0; magicNumber < chartSize; magicNumber++)
       {
         if((byte)getShortSlot0(8, getTarget(magicNumber, chartSelfCopy)) == -18 )
           break;
       }
       // Not found: nothing is moved
       if(magicNumber >= chartSize)
         magicNumber = -1;

       if(magicNumber != -1)
       {
         chartSize = CityLogic.getSlotInt(1, chartSelf);

         // Take the marked item out so it can be moved to the last position.
         Node chartItem = getTarget(magicNumber, chartSelf);
         setEnabled(false, chartItem );
         CityLogic.setVisible(false, chartItem);

         // Shift the following items back by one
         for(;magicNumber < chartSize-1; magicNumber++)
         {
           // Example: size 5 with the marked item at 1 moves items 2, 3 and 4 down to 1, 2 and 3,
           // and the marked item goes to 4.
           addSlotAt( magicNumber, getTarget(magicNumber+1, chartSelf), chartSelf);
         }
         addSlotAt( chartSize-1, chartItem, chartSelf); // Reposition the marked item at the end
       }
     }

     CityLogic.layoutItems((Node)node.slots[7], 7, 2*7, CityLogic.getCode(0, node) != 0); 

     // Final refresh of the presenter
     rewindSlot( node );
     
   }

  /** Rebuild the layers of a node
    *
    * For nodes other than 0x0C, creates a new layer node in slot 4 and,
    * unless `initialFlushed` is set, processes slot 1 and resets the
    * state. For 0x0C nodes of a single type, refreshes the layout and
    * activates the root of the current status image.
    *
    * @param initialFlushed A boolean that selects the refresh path
    * @param node The node to refresh
    */
  
   public static void refreshLayers( boolean initialFlushed, Node node
   )
   {
     if(node.opcode != 0x0C)
     {
       if(CityLogic.finished) return;

         Node layer = new Node(CityLogic.getParentRoot(node), CityLogic.getSprite((Node)node.slots[6]), 0x81);

         node.slots[4] = layer;

         // The new layer in slot 4 is processed before slot 1, and this happens even when
         // initialFlushed is set.
         CityLogic.processNode((Node) node.slots[4]);
         
       if(!initialFlushed)
       {
         CityLogic.processNode((Node) node.slots[1]);

         setState((byte)0, node);

         if( isSingleType( CityLogic.getRef5((Node) node.slots[6]) ) )
         {
           // A single-type handler overrides the state 0 set just above with state 2.
           setState((byte)2, node);
         }
       }

       return;
     }
   
    if(CityLogic.pending) return;
    
     if( isSingleType(node) && initialFlushed )
     {
       CityLogic.syncBoard(node);
       
       // Pending work is flushed before the prepare, apply and finalize steps, which then run in
       // that order.
       CityLogic.refreshCurrent();
       updateLayout( node );
       CityLogic.updateSlots( node );
       updateStatus( node );

       // Activate the root of the current status image
       Node city = CityLogic.getRef3(getStatusPanel(getCurrentContext()));
       Node root = CityLogic.getParentRoot(city);
       CityLogic.refreshCounts(true, root);
       applyRootSettings( root );
       releaseChildren(
         city
       );
     }
   }  

   

   /** Link a child node to its parent
    *
    * For 0x63 parents the child is forwarded, wrapped in a new node, to
    * the parent's container unless it is already there. Otherwise the
    * child is stored in slot 4 of the parent and the parent is reset.
    *
    * @param child The child `Node` to link
    * @param parent The parent node containing linkage slots
    */
  
   public static void linkNode(Node child, Node parent)
   {
     if(parent.opcode != 0x63)
     {
       // Attach child to the parent slot
       parent.slots[4] = child;

       // The label lays out its new text, as it does when it is read (prepareOperands).
       CityLogic.wrapText( parent );

       if( getShortSlot0(1, parent) == 0 )
       {
         CityLogic.createBuffer(true, parent);
       }
       
       short value;
       if( 0 >= getShortSlot0(4, parent) && getShortSlot0(4, parent) > 0 )
       {
         value = (short)(getShortSlot0(4, parent)-1);
       }
       else
       {
         value = 0;
       }
       
       setPrimaryValue(3, value, parent);
       
       CityLogic.markDirty(true, getCurrentContext());
       return;
     }

     // The containment check keeps a child from being wrapped and added to the same container
     // twice.
     if(!CityLogic.contains((Node)((Node)parent.slots[2]).slots[4], child))
     {
       Node container = ((Node)parent.slots[2]); // Grab the container of the parent
       // The wrapped child goes through linkNode again, so a container that is itself 0x63
       // forwards it one more level.
       linkNode(new Node( child, 0xA3), container);
       CityLogic.releaseHandles((Node)parent.slots[1]);
     }
   }
   
  /** Determine a node's grid position
    *
    * Determines the x,y/z grid coordinates from the node or from the
    * sibling of its slot 4 entry and writes the new position back into
    * slot 4.
    *
    * @param node The `Node` to position
    */
   private static void resolvePosition(Node node)
   {
     // When slot 4 is empty the node's own values are used. Otherwise all three come from the
     // sibling of the slot 4 entry.
     short x = (node.slots[4] == null) ? getShortSlot0(1, node) : CityLogic.getAltitude(CityLogic.getRoot( (Node)node.slots[4] ));
     short y = (node.slots[4] == null) ? getShortSlot0(2, node) : getValue(CityLogic.getRoot( (Node)node.slots[4]));
     byte  z = (node.slots[4] == null) ? (byte)node.argCount   : CityLogic.getByteValue(CityLogic.getRoot( (Node)node.slots[4] ));
     short decoded[] = CityLogic.decodePair(makePair(z, x, y));
     x = decoded[0];
     // Only x and y go through the pair decoding, and z is kept as read.
     y = decoded[1];
     
     Node newPoint = appendTail( (Node)node.slots[4], new Node(x,y,z, (byte)0) );
     node.slots[4] = newPoint;
   }

  
  /** Decrement a per-kind counter in state
    *
    * Decrements the kind-specific counter and releases the stored
    * node when the counter runs out.
    *
    * @param kind The kind index
    * @param owner The owner value of the counter
    * @param state The state holding the counters
    */
   public static void decrementCounter(int kind, byte owner, Node state)
   {
     Node tracker   = CityLogic.pickRenderer(kind, owner, state);
     int    index       = CityLogic.normalizeIndex(kind);
     Node stored = ((Node[])tracker.slots[1])[index];
     byte[] counts = (byte[])tracker.slots[0];
     // The count is a byte, and the release below runs only when it reaches exactly 0, or in the
     // case of 1 just below.
     byte remaining = (byte)(counts[index] - 1);
     counts[index] = remaining;
     boolean                isZero  = remaining == 0;
     
     // For kinds 0x69..0xDB of another owner, one remaining counts as zero
     if( kind >= 0x69 && kind <= 0xDB && getOwnerByte((Node)getCurrentContext().slots[19]) != owner && remaining == 1 && ((byte[])state.slots[1])[kind] > 0 )
     {
       isZero = true;
     }

     if(isZero && stored != null)
     {
       if(checkOperands(stored) || hasPendingAction(stored))
       {
         releaseNode(stored);
       }
       // The entry is cleared whenever the count is done, even when the stored node was not
       // released above.
       CityLogic.setChild(null, index, tracker);
     }
   }

  /** Render a text string using a loaded font
    *
    * Looks up each character's glyph and draws it, advancing the x
    * position by the glyph's offset and width. Control characters are
    * skipped.
    *
    * @param node The rendering node
    * @param visual The node holding the text bytes
    * @param x The start x position
    * @param y The y position
    * @param start Index of the first character
    * @param length Number of characters; negative renders to the end
    * @param font The font to use
    */
   public static void renderString( Node node, Node visual, short x, short y, int start, int length, Layout font )
   {
     Layout    glyphTable = font.charset;
     FrameData atlas   = font.metrics;
     boolean      first;

     // Zero-length draws are no-op
     if(length == 0) return;
     
     // When negative, render from start to the end of the text
     if(length<0) length = CityLogic.cStringLength((byte[])visual.slots[0])-start;

     first = true;
     do // For each glyph
     {
       // Skipped control bytes and bytes without a glyph still count towards length.
       byte glyph = ((byte[])visual.slots[0])[ start++ ];
       // Do not print control chars
       if( glyph != 10 && glyph != 13 && glyph != 31 && glyph != 29 )
       {
         // Decode character to glyph index
         int c = CityLogic.lookup(glyph, glyphTable);
         
         if( c != 255 ) // Valid glyph.
         {
           short sx = x;
           short[]     glyphData = atlas.frames;
           int   base   = c<<3;
           
           // The first glyph is shifted back by its offset
           if(first)
           {
             // Only the first drawn glyph is pulled back by its own offset. Glyph data holds 8
             // shorts per glyph, with the offset at +4 and the width at +6.
             sx = (short)(x - glyphData[base+4]);
           }
           
           drawFrame( c, node, sx, y, glyphData[base+6], glyphData[base+7], false, false, atlas );
           
           // Advance by glyph width and offset
           x = (short)( sx + glyphData[base+6] + glyphData[base+4] );
           
           // A byte without a glyph (255) leaves this set, so the next drawable glyph still gets
           // the offset shift.
           first = false;
         }
       }
     }
     while( --length != 0 );
   }

  
  /** Pick the least used target of the chart
    *
    * Starting at a random position, walks the third section of the
    * chart and picks the available entry with the lowest usage count.
    *
    * @param chart The chart state
    * @return Return the chart node or null
    */
   public static Node pickLeastUsed(Node chart)
   {
     // Bail early
     if(CityLogic.busy)
       return null;
     
     Node candidate, pick = null;
     int      min  = -1, usage, size, i;
     short     start;
     boolean    done = false;

     // Random start for a circular walk
     start = (((short[])chart.slots[5])[2]<=0 ?
                 0 :
                 CityLogic.randomShort((short)0, (short)(((short[])chart.slots[5])[2]-1)));
     size   = ((short[])chart.slots[5])[2];

     for(i = 0; i < size && !done; i++)
     {
       // Because start lies below max and i lies below max, the sum stays under 2*max and one
       // modulo is enough to wrap it.
       candidate = ((Node[][])chart.slots[4])[2][(((short)i+start)%size)];
       usage = CityLogic.getInt2(2, candidate);
       if(CityLogic.isAvailable(candidate) && (-1 == min || usage < min) )
       {
         min = usage;
         pick = candidate;
         // The walk stops at the first available entry with usage 0. Otherwise it keeps the lowest
         // count seen, and on ties the earlier one in walk order wins.
         done = usage==0;
       }
     }

     // Count the use of the picked entry
     if(pick != null) CityLogic.setArrayEntry(2, CityLogic.getInt2(2, pick)+1, pick);

     return pick;
   }


  /** Update visibility of the transform's child widgets
    *
    * Measures both ranges of the transform and shows the widgets in
    * slots 7 and 8 unless all measured values are zero.
    *
    * @param transform The transform node
    */
   public static void updateFlags(Node transform)
   {
    if(transform.slots[7] != null)
    {
      boolean show      = false;
      
      if(CityLogic.getSlotInt(1, transform) > 0)
      {
        short[]     offsets  = new short[2];
        boolean    allZero   = true;
        Node metrics    = (Node)transform.slots[9];
        
        CityLogic.scrollDeltaToShow(
          offsets, 
          resolveCount(transform), 
          false, metrics
        );
        // The checks run straight after each measurement, because the second call reuses and
        // overwrites offsets.
        allZero = allZero && offsets[0]==0;
        allZero = allZero && offsets[1]==0;

        metrics = (Node)transform.slots[9];

        CityLogic.scrollDeltaToShow(
          offsets, 
          getViewport(transform), 
          true,  metrics
        );
        allZero = allZero && offsets[0]==0;
        allZero = allZero && offsets[1]==0;

        // The widgets are shown when any measured value is non-zero. When the count is 0 or less
        // they stay hidden.
        show = !allZero;
      }

      // Update the visibility
      CityLogic.setFlag(show, (Node)transform.slots[7]);
      CityLogic.setFlag(show, (Node)transform.slots[8]);
    }
   }

  
  /** Pick a chart entry that has capacity left
    *
    * Starting at a random position, walks the third section of the
    * chart and picks the first available entry whose capacity exceeds
    * its second value.
    *
    * @param chart The chart state
    * @return Resolved chart entry or null
    */
   private static Node pickMostAvailable(Node chart)
   {
     // Bail early
     if(CityLogic.busy)
       return null;
     
     Node candidate, pick = null;
     int      capacity, i;
     short        start;

     // Random start for a circular walk
     start = (((short[])chart.slots[5])[2]<=0 ?
                 0 :
                 CityLogic.randomShort((short)0, (short)(((short[])chart.slots[5])[2]-1)));
     
     // Unlike pickLeastUsed, this stops at the first entry with spare capacity, not at the best
     // one. The random start spreads which entry wins.
     for(i = 0; i < ((short[])chart.slots[5])[2] && pick == null; i++)
     {
       candidate = ((Node[][])chart.slots[4])[2][(((short)i+start)%((short[])chart.slots[5])[2])];
       
       boolean over = false;
       if(CityLogic.isAvailable(candidate) )
       {
         capacity = CityLogic.getCapacity(candidate);
         // Ensure that the candidate has unused space remaining: fewer sims work there
         // (countLocals, the count the pick raises below) than it employs
         over = capacity > countLocals(candidate);
       }
       if(over) pick = candidate;
     }

     // Count the use of the picked entry
     if(pick != null) CityLogic.setArrayEntry(1, CityLogic.getInt2(1, pick)+1, pick);

     return pick;
   }

  /** Compute simple layout bounds for a widget
    *
    * Computes the bounds of the top bar, the bottom button and the two
    * content panes from the size of the graph's data node.
    *
    * @param graph The graph node containing the widget
    */
   public static void layoutBars(Node graph )
   {
     Node data = (Node)graph.slots[1];
     short dw = CityLogic.getFirstShort(data), dh = CityLogic.getParam(data);
     int x = 0;
     short w = 0;
     int h = 0;

     // Top bar
     if(graph.flags != 0)
     {
       CityLogic.setCoordinates(CityLogic.getCode(data), CityLogic.getCount(data), data);
       x = 12;
       // Example: dw 200 gives a bar at x 12 with width 176, leaving 12 pixels on each side.
       w = (short)(dw-24);
       h = 22;
     }

     // Bottom button
     int rw = 0;
     int rh = 0;
     short rx = 0;
     short ryy = 0;
     if(graph.depth != 0)
     {
       rw = 44;
       rh = 16;
       // Example: dw 200 and dh 120 centre a 44x16 button at x 78 and y 104.
       rx  = (short)((dw-44)/2);
       ryy = (short)(dh-16);
     }

     // Content panes
     short gy = (short)(h / 2);
     // This subtracts only half of the combined bar heights. Example: dh 120, top bar 22 and
     // button 16 give gy = 11 and gh = 120 - 38/2 = 101.
     short gh = (short)(dh - (h + rh) / 2);

     setQuad((short)x, (short)0, w, (short)h, ((Node[])graph.slots[2])[0]);
     setQuad(rx, ryy, (short)rw, (short)rh, ((Node[])graph.slots[2])[1]);
     setQuad((short)0, gy, dw, gh, ((Node[])graph.slots[2])[2]);
     setQuad((short)0, gy, dw, gh, ((Node[])graph.slots[2])[3]);
   }

  /** Assign logical state to a widget based on kind
    *
    * For 0x65 nodes stores the kind in the flags. Otherwise stores it
    * as the argument count and updates the widget in slot 3.
    *
    * @param kind The symbolic kind
    * @param host The host widget node
    */
   public static void setState(byte kind, Node host)
   {
     if(host.opcode != 0x65)
     {
       if(CityLogic.finished) return;

       Node           target = (Node)     host.slots[3];
       // The kind is stored before the switch, so it is kept even for kinds without a status
       // change.
       host.argCount = kind;
       Node             handler     = CityLogic.getRef5((Node)host.slots[6]);

       switch( kind )
       {
         case 0:
           if(host.depth != 0)
           {
             CityLogic.resetCounts( CityLogic.getSibling(getPrimaryTarget((Node)host.slots[6])) );
             return;
           }
           break;

         case 1:
           CityLogic.setState((byte) 5, target );
           return;

         case 2:
           CityLogic.setState((byte) 0, target );
           return;

         case 3:
           CityLogic.syncPalette( wasMet(CityLogic.getOutcome(handler)), target );
           return;

         case 4:
           CityLogic.setState((byte) 1, target );
           return;

         case 5:
           CityLogic.setState((byte) 4, target );
           break;

         case 6:
           CityLogic.setState((byte) 2, target );
           return;

         case 7:
           CityLogic.setState((byte) 3, target );
           return;

         default:
           break;
       }
       return;
     }

     if(CityLogic.locked) return;

     // For 0x65 hosts the kind goes into flags, and only when not locked.
     host.flags = kind;
   }

  /** Reset counters of a node and its children
    *
    * Clears the counters that belong to the node's opcode and recurses
    * into the child nodes where the node holds them.
    *
    * @param node The node to reset
    */
   public static void resetTallies(Node node)
   {
     Node second, first;
     
     switch(node.opcode)
     {
       case 226:
       {
         if(CityLogic.busy)
           return;
         
         // Reset the cursor and every entry of all three sections
         CityLogic.setIntAt(2, 0, node);
         // Every entry of all three sections is reset recursively, up to each section's current
         // size.
         for(int i = 0; i < 3; i++) // 0..2
           for(int j = 0; j < ((short[])node.slots[5])[i]; j++)
           {
             resetTallies(((Node[][])node.slots[4])[i][j]);
           }
         return;
       }

       // Both children are reset, slot 0 first, then slot 1.
       case 2: // Node holding two children
       {
         first = (Node)node.slots[0];
         second = (Node)node.slots[1];

         resetTallies(first);
         resetTallies(second);
         return;
       }

       case 8:
       {
         // The order matters: stat 1 is copied into stat 2 before stat 1 is cleared.
         CityLogic.setArrayEntry(2, CityLogic.getInt2(1, node), node);
         CityLogic.setArrayEntry(1,  0, node);
         return;
       }

       case 114:
       {
         if(CityLogic.frozen)
           return;
         CityLogic.setInt(9, 0, node);
         CityLogic.setInt( 0, 0, node);
         return;
       }
       
       case 199:
       {
         CityLogic.setArrayEntry(2, 0, node);
         CityLogic.setArrayEntry(3,  0, node);
         return;
       }
     }
   }

   /** Update the scrolling of a text item
    *
    * Positions the item according to the measured text height and,
    * when it doesn't fit, sets up the scroll tracks and restarts them.
    *
    * @param node The node containing the text item state
    */
   public static void updateTextScroll(Node node)
   {
     if(CityLogic.dirty) return;
     Node fontNode = (Node)node.slots[12];
     Layout metrics    = (Layout)fontNode.slots[5];
     Node item   = ((Node)node.slots[31]);
     Node host     = ((Node)node.slots[30]);
     short[]       tracks  = (short[])node.slots[36];
     short  textHeight    = CityLogic.measureText(getTile( 0, fontNode), metrics);
     short  height     = CityLogic.getParam(item);
     // Example: height 150 and measured text 20 give rem = 29, which exceeds 5, so the text
     // scrolls and scrolly is 101 - 150 = -49.
     int    rem     = height-textHeight-101; // Amount that doesn't fit
     short  left    = CityLogic.getCode(item);
     short  scrolly = (short)(101-height);           // Y scroll position
     
     releaseSubobjectSafe(host);

     // If the text doesn't fit, scroll it
     if( rem > 5 )
     {
       CityLogic.setPosition( left, scrolly, item );
       // With rem 29 this becomes 31, so duration = 31*200 + 1000 = 7200. The tracks then sit at 0,
       // 500, 3600, 4100 and 7200, and tracks[5] holds the total of 7200.
       rem += 2;
       int duration = rem*200+1000;
       int[] top = new int[]{ 0, 0 },
               fill = new int[]{ 0, rem },
                    bot = new int[]{ 0, 0 };

       setTrack( 0,     (short)0,     top,  tracks );
       setTrack( 1,     (short)500,   top,  tracks );
       setTrack( 2,     (short)(duration/2),      fill, tracks );
       setTrack( 3,     (short)(duration/2+500),  fill, tracks );
       setTrack( 4,     (short)duration,      bot,  tracks );
       tracks[5] = (short)duration;

       restartAnimation( host );
       return;
     }
     // Reached only when rem is 5 or less, so the item is offset by half of rem from scrolly and
     // no track is set up.
     CityLogic.setPosition( left, (short)(rem/2+scrolly), item );
   }

   /** Make a share of the children sick
    *
    * Computes how many children become sick from the city's rate and
    * the node's values, logs it, and triggers that many children
    * starting at a random position.
    *
    * @param group The node holding the children
    */
   private static void makeSimsSick(Node group)
   {
     if(CityLogic.frozen) return;
     
     Node context = getCurrentContext();
     
     int childCount     = getIntSlot0(7, group);
     // Each term is divided by 100 on its own, so each truncates separately. Example: childCount
     // 50, rate 30 and slot 9 value 10 give 15 - 5 = 10 sick children.
     int share    = childCount*  CityLogic.lookupLevel((byte)4, getStats(CityLogic.getRef3(getStatusPanel(context))))/100
                     - childCount* getIntSlot0(9, group)        /100;
     // The result is capped at the number of children, so the loop below never triggers the same
     // child twice.
     int sick      = share < childCount ? share : childCount;
     
     Node message = new Node(CityLogic.fromString("sim sick :"), 163);
     CityLogic.fromBytes(new Node(sick, 163), message);
     
     System.out.println(message);

     // Only if there is something
     if(sick>0)
     {
   // Start at a random child
   short start = CityLogic.randomShort((short)0, (short)(childCount-1));
   for(int i = 0; i < sick; i++ )
   {
     // The modulo wraps the index, so the affected children are consecutive from the random start.
     // Example: childCount 10, start 8 and sick 3 trigger children 8, 9 and 0.
     CityLogic.setBitFlag( 0x1B, true, getChildAt((i+start)%childCount, group).state );
   }
     }
   }
    public static void refreshStatus(boolean enabled, Node node) {
        if (node.opcode != 106) {
            // Nothing changes when short slot 5 already equals the new state, or when enabling a
            // node for which isIncomplete holds.
            if (!(enabled && CityLogic.isIncomplete(node)) && (enabled ? 1 : 0) != getShortSlot0(5, node)) {
                Node child = CityLogic.getSelectedChild(((Node[]) node.slots[7])[0]);
                // The state is written before the child is resized.
                setPrimaryValue(5, (short) (enabled ? 1 : 0), node);
                short x = CityLogic.getCode(child);
                short y = CityLogic.getCount(child);
                short width = CityLogic.getFirstShort(child);
                short height = CityLogic.getParam(child);
                byte offset;
                if (enabled) {
                    offset = 17;
                } else {
                    offset = 53;
                }

                CityLogic.setSize(width, (short) offset, child);
                // The new y is y + height - offset, so y + offset still equals the old bottom
                // edge. For example, y 100 and height 53 with enabling give y 136.
                CityLogic.setCoordinates(x, (short) (y + height - offset), child);
                setPrimaryValue(1, (short) (enabled ? 1 : 0), child);
            }
        } else {
            // Opcode 106 wraps another node in slot 1, and that node takes the state change
            // itself.
            refreshStatus(enabled, (Node) node.slots[1]);
            CityLogic.releaseHandles(node);
            CityLogic.updateStatusBar((Node) node.slots[2]);
            if (!enabled) {
                CityLogic.setInt(1, 30000, node);
            }
        }
    }

    public static void unlinkNode(Node node, Node owner) {
        if (!CityLogic.cancelled) {
            CityLogic.setPaused((byte) 2, node);
            fillGridPositive(node, owner);
            // Slot 3 is nulled right after release, so nothing later reaches the released buffer.
            CityLogic.releaseBuffer((Node) node.slots[3]);
            node.slots[3] = null;
            Node parent = (Node) owner.slots[5];
            Node current = (Node) parent.slots[2];
            // When the map's pointer (67) selects this node, it keeps its cell (ints 0 and 1, as
            // moveCursor keeps them) and selects nothing.
            if (current != null && node == CityLogic.findRootNode(parent)) {
                CityLogic.setInt(0, CityLogic.getPrimaryValue(parent), parent);
                CityLogic.setInt(1, CityLogic.getValueOrDefault(parent), parent);
                parent.slots[2] = null;
                parent.flags = 0;
            }

            // Java evaluates arguments left to right, so the primary value and tile flags are read
            // before removeFromSlotsHelper runs.
            CityLogic.updateEdges(CityLogic.getPrimaryValue(node), CityLogic.getValueOrDefault(node), removeFromSlotsHelper(node), owner);
        }
    }

    public static void applyItem(short name, Node other) {
        if (!CityLogic.dirty) {
            Node items = getCurrentContext();
            items = getStatusPanel(items);
            items = getItemTable(items);
            // hasActiveCount is asked only when addCapped succeeds.
            if (CityLogic.addCapped(name, (byte) 1, items) && CityLogic.hasActiveCount(name, items)) {
                selectFrameFor((byte) CityLogic.getCodeValue(name, items), other);
            } else {
                CityLogic.applyRating(CityLogic.getCodeValue(name, items), other);
            }

            CityLogic.setRange(name, other);
            int count = 0;

            // Nonzero amounts from slots 7 to 11 are packed into consecutive entries, each with
            // its slot number.
            for (int slot = 0; slot < 5; slot++) {
                int amount = CityLogic.getIntFromArray(name, 7 + (byte) slot, items);
                if (amount != 0) {
                    CityLogic.applyZoneLevel(count++, (byte) slot, amount, other);
                }
            }

            // At least three entries are always written; the empty ones use type 6 with amount 0.
            while (count < 3) {
                CityLogic.applyZoneLevel(count++, (byte) 6, 0, other);
            }

            dispatchCommand((Node) other.slots[28]);
        }
    }

    private static void removeFromSlots(Node target, Node entry) {
        if (!CityLogic.busy) {
            byte group;
            // The group is the target's category, as addSlot put it there.
            if (CityLogic.matchesByte(target.kind, (byte) 0, (Node) target.slots[4])) {
                group = 0;
            } else if (CityLogic.matchesByte(target.kind, (byte) 1, (Node) target.slots[4])) {
                group = 1;
            } else if (CityLogic.matchesByte(target.kind, (byte) 2, (Node) target.slots[4])) {
                group = 2;
            } else {
                group = 0;
            }

            short last = (short) (((short[]) entry.slots[5])[group] - 1);
            Node[][] groups = (Node[][]) entry.slots[4];
            int index = 0;

            // The target must be in its group, or the scan runs off the array and throws. Order
            // within the group is not kept.
            while (groups[group][index] != target) {
                ++index;
            }

            // Move the last entry of the group into the freed place
            groups[group][index] = groups[group][last];
            // Clearing the old last place drops the stale reference. When the target was itself
            // last, index equals last and the place ends up cleared.
            groups[group][last] = null;
            ((short[]) entry.slots[5])[group] = last;
        }
    }

    public static void setupLayers(Node node) {
        CityLogic.rewind(node);
        CityLogic.releaseHandles((Node) node.slots[7]);
        Node footer = getCurrentContext();
        footer = getFooter(footer);
        Node holder = createNode(142, footer);
        Node layers = (Node) holder.slots[1];
        Node layer = (Node) CityLogic.getObject(getIntSlot0(10, node), layers);
        node.slots[8] = layer;
        layer = (Node) CityLogic.getObject(getIntSlot0(7, node), layers);
        CityLogic.layoutList((Node) node.slots[7], layer, true, (Node) node.slots[9]);
        CityLogic.applyState(holder, footer);
    }

    public static void selectAtCell(Node node) {
        Node parent = (Node) node.slots[1];
        Node target = getTargetHelper(getIntSlot0(0, node), getIntSlot0(1, node), parent);
        node.slots[2] = target;
        // The target is kept only when it is neither special nor ready; a missing target stays
        // null.
        if (((node.slots[2] == null) || !CityLogic.isSpecial((Node) node.slots[2]))
                && ((node.slots[2] == null) || !CityLogic.isReady((Node) node.slots[2]))) {
            return;
        }

        node.slots[2] = null;
    }

    public static void seekInputStream(int position, Node node) {
        if (node.opcode != 98) {
            CityLogic.setInt(2, (short) position, node);
        } else {
            int total = CityLogic.getTotal(node);
            int offset = getIntSlot0(3, node);
            int chunk;
            // Int slot 3 is the chunk size and must not be zero. A position at or past the total
            // moves to the end of the last chunk: total 250 and size 100 give chunk 2, offset 50.
            if (position >= total) {
                chunk = (total - 1) / offset;
                offset = total - chunk * offset;
            } else {
                chunk = position / offset;
                offset = position % offset;
            }

            // The stream is reopened when the chunk changes or the target lies behind the offset
            // in int slot 2. Otherwise only the gap ahead is skipped.
            if (chunk != getIntSlot0(0, node) || offset < getIntSlot0(2, node)) {
                CityLogic.setInt(0, chunk, node);
                CityLogic.closeStream(node);
                CityLogic.selectFrame(getIntSlot0(0, node), node);
            } else {
                offset -= getIntSlot0(2, node);
            }

            // From here chunk counts the bytes skipped.
            chunk = 0;
            int skipped = -1;

            try {
                // skip may return fewer bytes than asked, so it is repeated. A return of 0 ends
                // the loop, so the end of the stream cannot keep it spinning.
                while (chunk < offset && skipped != 0) {
                    skipped = (int) ((InputStream) node.slots[3]).skip(offset - chunk);
                    chunk += skipped;
                }
            } catch (Exception e) {
                // After an exception, the bytes skipped so far are still added to the offset
                // below.
                e.printStackTrace();
            }

            CityLogic.setInt(2, getIntSlot0(2, node) + chunk, node);
        }
    }

    public static void removeFromOwner(Node node, Node owner) {
        if (owner.opcode != 148) {
            if (!CityLogic.suspended) {
                // Other opcodes forward to the node in slot 17 before their own cleanup.
                removeFromOwner(node, (Node) owner.slots[17]);
                clearTree((Node) owner.slots[21]);
                CityLogic.cancelNode((Node) owner.slots[14]);
            }
        } else {
            for (int i = 0; i < getIntSlot0(0, owner); ++i) {
                if (node == ((Node[]) owner.slots[1])[i]) {
                    // Swap-remove: the count in int slot 0 drops first. Then the last live entry
                    // fills index i, and its old place is cleared.
                    CityLogic.setInt(0, getIntSlot0(0, owner) - 1, owner);
                    ((Node[]) owner.slots[1])[i] = ((Node[]) owner.slots[1])[getIntSlot0(0, owner)];
                    ((Node[]) owner.slots[1])[getIntSlot0(0, owner)] = null;
                }
            }
        }
    }

    public static void notifyChildren(Node child, Node node) {
        Node person = (Node) node.slots[6];
        // When cancelled, the first chain is skipped entirely. Both chains continue through slot
        // 0.
        Node first = CityLogic.cancelled ? null : (Node) ((Node) person.slots[7]).slots[0];

        for (Node link = first; link != null; link = (Node) link.slots[0]) {
            CityLogic.setLink(child, link, node);
        }

        Node link = getLinkedNode(person);
        Node root = CityLogic.findRootNode(CityLogic.getAnchor(person));

        while (link != null) {
            // The root is skipped only when its kind byte is 1.
            if (!(link == root && getKindByte(link) == 1)) {
                CityLogic.setLink(child, link, node);
            }

            link = (Node) link.slots[0];
        }

    }

    public static int computeRatio(byte code, Node node) {
        if (CityLogic.finished) {
            return 0;
        } else {
            byte index;
            if (CityLogic.isBasicType(code)) {
                index = 0;
                Node root = CityLogic.getParentRoot(node);
                return CityLogic.clampValue((byte) (code - index), root);
            } else if (isMidRange(code)) {
                // Mid-range codes are shifted by 5, so code 5 reaches index 0.
                index = 5;
                Node root = CityLogic.getParentRoot(node);
                return resolveIndex((byte) (code - index), root);
            } else {
                Node holder = (Node) node.slots[6];
                holder = CityLogic.getRef5(holder);
                if (isFlagged(holder)) {
                    Node scenario = CityLogic.getNextSibling(holder);
                    int remaining = CityLogic.getIntValue(CityLogic.getTypeOf(getStatusPanel(getCurrentContext())));
                    // An upkeep of 0 returns 100 without dividing. Remaining 150 against upkeep
                    // 200 gives 75; 300 would give 150, capped to 100; a negative remaining gives
                    // 0.
                    int upkeep = CityLogic.computeUpkeep(scenario);
                    // Percentage of the upkeep covered, kept within 0..100
                    return upkeep == 0 ? 100 : (upkeep = remaining * 100 / upkeep) < 0 ? 0 : (100 < upkeep ? 100 : upkeep);
                } else {
                    return 100;
                }
            }
        }
    }

    private static boolean addScore(int score, boolean multi, Node node) {
        if (CityLogic.finished) {
            return false;
        } else {
            if (isSpecialNode(node)) {
                CityLogic.setInt(4, getIntSlot0(4, node) + score, node);
                // With multi set, the counter in slot 4 is left alone. Counters with opcode 129
                // take the score through processChildren.
                if (!multi) {
                    Node counter = (Node) node.slots[4];
                    if (counter.opcode != 129) {
                        CityLogic.addTicks(score, counter);
                    } else {
                        processChildren(score, counter);
                    }
                }

                collectMatches(CityLogic.getChildNode((Node) node.slots[2]));
                processBlocks(getIntSlot0(5, node) * score, CityLogic.getParentRoot(node));
                // Crossing 4000 subtracts rather than resets, which keeps the surplus: 4300
                // becomes 300 and the call returns true. Only one crossing is taken per call.
                if (getIntSlot0(4, node) >= 4000) {
                    CityLogic.setInt(4, getIntSlot0(4, node) - 4000, node);
                    CityLogic.tick(node);
                    return true;
                }
            }

            return false;
        }
    }

    public static boolean isAreaFree(int centerX, int centerY, int radius, Node map) {
        if (CityLogic.cancelled) {
            return false;
        } else {
            boolean touching = false;
            if (!CityLogic.cancelled) {
                search: {
                    // The square has (centerX, centerY) as its corner with the largest x and y,
                    // and reaches radius cells toward smaller x and y. These probes check the
                    // columns just right and left of it.
                    for (int row = 0; row < radius; ++row) {
                        if (isOccupied(centerX + 1, centerY - row, map) || isOccupied(centerX - radius, centerY - row, map)) {
                            touching = true;
                            break search;
                        }
                    }

                    // These probes check the rows just below and above the square.
                    for (int col = 0; col < radius; ++col) {
                        if (isOccupied(centerX - col, centerY + 1, map) || isOccupied(centerX - col, centerY - radius, map)) {
                            touching = true;
                            break search;
                        }
                    }
                }
            }

            // True only when something occupied lies beside the square and every cell inside
            // passes isInRangeFlag.
            if (!touching) {
                return false;
            } else {
                for (int row = 0; row < radius; ++row) {
                    for (int col = 0; col < radius; ++col) {
                        if (!CityLogic.isInRangeFlag(centerX - col, centerY - row, map)) {
                            return false;
                        }
                    }
                }

                return true;
            }
        }
    }

    /**
     * Whether building type type fits with its corner at (x, y) of the city's map: its square
     * (the type's size) holds no blocked tile (CityLogic.areaFits). The town's object table (226)
     * asks it for the type it holds (CityLogic.canPlace).
     */
    public static boolean isAreaFree(short type, int x, int y, Node node) {
        Node loader = getStatusPanel(getCurrentContext());
        return CityLogic.areaFits(x, y, CityLogic.getTypeSize(type, getSlot1Node(loader)), (Node) loader.slots[2]);
    }

    private static void applyGrowth(Task task) {
        byte base = 0;
        Node owner = task.occupant;
        // The base of 2 applies only when the owner is idle and neither counter below needs
        // adjusting. A tick that moves a counter grows by 0.
        if (!CityLogic.isIdle(owner)) {
            base = 0;
        } else if ((byte) ((short[]) owner.slots[6])[0] == 1 && CityLogic.getInt2(3, owner) < 1) {
            CityLogic.setArrayEntry(3, CityLogic.getInt2(3, owner) + 1, owner);
            base = 0;
        } else if (CityLogic.getInt2(2, owner) > 0) {
            CityLogic.setArrayEntry(2, CityLogic.getInt2(2, owner) - 1, owner);
            base = 0;
        } else {
            base = 2;
        }

        int growth = base;
        int total = task.progress;
        byte bonus = 0;
        // Levels 0 to 3, and any unlisted level, give no bonus. The bonus is a percentage of base.
        switch (CityLogic.levelFor(task.level)) {
            case 0:
                bonus = 0;
                break;
            case 1:
                bonus = 0;
                break;
            case 2:
                bonus = 0;
                break;
            case 3:
                bonus = 0;
                break;
            case 4:
                bonus = 5;
                break;
            case 5:
                bonus = 10;
                break;
            case 6:
                bonus = 20;
                break;
        }

        total += growth + bonus * base / 100;
        task.progress = total;
        // total is reused to hold the neighbour count.
        total = countLocals(task.occupant);
        CityLogic.adjustAmount(total, task);
    }

    private static void initBuffers(byte t, int x, int y, int width, int height, int a, int b, int count, Node node) {
        if (node.opcode != 45) {
            // configure runs before the slot 13 node is built from int slots 8, 5, 9 and 6.
            // Opcode 45 gets no extra nodes.
            configure(t, x, y, width, height, a, b, count, node);
            Node buffer = new Node(true, true, 192);
            node.slots[12] = buffer;
            CityLogic.addChild((Node) node.slots[12], node);
            buffer = new Node(node, getIntSlot0(8, node), getIntSlot0(5, node), getIntSlot0(9, node), getIntSlot0(6, node), 181);
            node.slots[13] = buffer;
            CityLogic.addChild((Node) node.slots[13], node);
            buffer = new Node(152);
            node.slots[10] = buffer;
            CityLogic.addChild((Node) node.slots[10], node);
        } else {
            configure(t, x, y, width, height, a, b, count, node);
        }

    }

    public static void removeByType(byte type, Node node) {
        for (int i = 0; i < getIntSlot0(1, node); ++i) {
            Node entry = ((Node[]) node.slots[3])[i];
            if ((byte) getShortSlot0(0, entry) == type) {
                releaseNode((Node) entry.slots[5]);
                // The same swap-remove, using the count in int slot 1.
                CityLogic.setInt(1, getIntSlot0(1, node) - 1, node);
                ((Node[]) node.slots[3])[i] = ((Node[]) node.slots[3])[getIntSlot0(1, node)];
                ((Node[]) node.slots[3])[getIntSlot0(1, node)] = null;
            }
        }

        int[] counts = (int[]) node.slots[4];
        counts[type]--;
    }

    // Reads a big-endian 32-bit value
    public static int readInt(Node node) {
        switch (node.opcode) {
            case 31:
                Node source = (Node) node.slots[2];
                return readInt(source);
            case 98:
                byte[] buffer = (byte[]) node.slots[1];
                // Opcode 98 reads the next four bytes of the stream into the scratch array in slot
                // 1.
                readStream(buffer, 0, 4, node);
                // The & 255 masks stop negative bytes from sign-extending; bytes 0, 0, 1, 2 give
                // 258.
                return (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16 | (buffer[2] & 255) << 8 | buffer[3] & 255;
            default:
                byte[] data = (byte[]) node.slots[1];
                // The offset in int slot 1 must leave four bytes in the array, and it advances by
                // 4 after the read.
                int offset = getIntSlot0(1, node);
                int value = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                CityLogic.setInt(1, getIntSlot0(1, node) + 4, node);
                return value;
        }
    }

    private static void clearLinks(Node node) {
        Node link = (Node) node.slots[4];
        link.slots[0] = null;
        link.slots[2] = null;
        link = (Node) node.slots[3];
        link.slots[0] = null;
        link.slots[2] = null;
        if (node.slots[7] != null) {
            setOwner(null, (Node) node.slots[7]);
        }
        link = getCurrentContext();
        link = getFooter(link);
        // Slot 2 is handed to CityLogic.unlink before it is nulled.
        CityLogic.unlink((Node) node.slots[2], link);
        node.slots[2] = null;
        node.slots[7] = null;
        node.depth = 0;
    }

    public static boolean hasValidHandler(Node node) {
        switch (node.opcode) {
            case 10:
            case 36:
                // Composite opcodes 10 and 36 are valid only when both halves, in slots 3 and 5,
                // are valid.
                if (hasValidHandler((Node) node.slots[3]) && hasValidHandler((Node) node.slots[5])) {
                    return true;
                }

                return false;
            case 54:
            case 84:
                if (node.slots[0] != null) {
                    return true;
                }

                return false;
            case 97:
                if (isLoaded((Node) node.slots[12]) && hasValidHandler((Node) node.slots[8])) {
                    return true;
                }

                return false;
            default:
                if (((FrameData[]) node.slots[2])[0] != null && node.slots[1] != null) {
                    return true;
                }

                return false;
        }
    }

    private static void addSlot(Node target, Node entry) {
        if (!CityLogic.busy) {
            byte group = 0;
            if (CityLogic.matchesByte(target.kind, (byte) 0, (Node) target.slots[4])) {
                group = 0;
            } else if (CityLogic.matchesByte(target.kind, (byte) 1, (Node) target.slots[4])) {
                group = 1;
            } else if (CityLogic.matchesByte(target.kind, (byte) 2, (Node) target.slots[4])) {
                group = 2;
            }

            // Appends at the group's count, so the group array must have room for one more entry.
            short count = ((short[]) entry.slots[5])[group];
            ((Node[][]) entry.slots[4])[group][count] = target;
            ((short[]) entry.slots[5])[group] = (short) (count + 1);
        }
    }

    private static int computeEfficiency(byte code, Node stats) {
        if (CityLogic.isBasicType(code)) {
            Node country = getCurrentContext();
            country = getStatusPanel(country);
            country = CityLogic.getTypeOf(country);
            country = getStats(country);
            int value = attributeValue(code, country);
            // Both sides are shifted by 100 so that -100 maps to 0: value 0 against a field of 100
            // gives 100 * 100 / 200 = 50. The field must not be -100.
            return (value - -100) * 100 / (CityLogic.getStat(15 + code, stats) - -100);
        } else if (isMidRange(code)) {
            byte index = (byte) (code - 5);
            Node root = getCurrentContext();
            root = getStatusPanel(root);
            root = CityLogic.getTypeOf(root);
            root = CityLogic.getParentRoot(root);
            int value = resolveIndex(index, root);
            // Index 1 is turned into a level through the unit size before it is compared.
            if (1 == index) {
                value = CityLogic.levelFor(value / resolveIndex((byte) 0, root));
            }

            // getLevelStat must not return 0 here.
            return value * 100 / getLevelStat(index, stats);
        } else {
            return 0;
        }
    }

    public static void initNodes(Node node) {
        // Its children (slots[8]) are rewritten first, as rewrite does for the 167 screens.
        rewriteChildren(node);
        // Int 1 of the pack is the cursor that getObject(-1) reads its entries 0 and 1 by.
        CityLogic.setInt(1, 0, (Node) node.slots[10]);
        Node first = (Node) CityLogic.getObject(-1, (Node) node.slots[10]);
        node.slots[11] = first;
        Node operand = (Node) CityLogic.getObject(-1, (Node) node.slots[10]);
        setOperand(operand, (Node) node.slots[13]);
        Node holder = (Node) node.slots[12];
        holder.slots[3] = (Node) node.slots[11];
    }

    public static void clampViewport(Node node, int x, int y, int width, int height, Node camera) {
        Node bounds = (Node) camera.slots[7];
        short minX = CityLogic.getCode(bounds);
        int clampedX = x;
        // The upper limit is applied first, so minX wins when it exceeds 175. y is handled the
        // same way with 207.
        if (175 < x) {
            clampedX = 175;
        }

        if (minX > clampedX) {
            clampedX = minX;
        }

        short minY = CityLogic.getCount(bounds);
        int clampedY = y;
        if (207 < y) {
            clampedY = 207;
        }

        if (minY > clampedY) {
            clampedY = minY;
        }

        int maxWidth = CityLogic.getFirstShort(bounds) - clampedX - 1;
        // The width shrinks by how far x moved: x -10 with minX 0 and width 50 gives 40. It is
        // then capped to stay inside the bounds and never goes below 0.
        int clampedWidth = width - (clampedX - x);
        if (maxWidth < clampedWidth) {
            clampedWidth = maxWidth;
        }

        if (clampedWidth < 0) {
            clampedWidth = 0;
        }

        int maxHeight = CityLogic.getParam(bounds) - clampedY - 1;
        int clampedHeight = height - (clampedY - y);
        if (maxHeight < clampedHeight) {
            clampedHeight = maxHeight;
        }

        if (clampedHeight < 0) {
            clampedHeight = 0;
        }

        setBounds((short) clampedX, (short) clampedY, (short) clampedWidth, (short) clampedHeight, node);
        refreshBounds(node);
    }

    private static boolean hasUpgradeAvailable(byte code, Node node) {
        boolean result = false;
        switch (node.opcode) {
            case 92:
                // An upgrade exists when the entry for code in slot 6 is above the one in slot 5.
                // code must index both arrays.
                if (((int[]) node.slots[6])[code] > ((int[]) node.slots[5])[code]) {
                    result = true;
                }

                return result;
            case 114:
                if (CityLogic.frozen) {
                    return false;
                }

                if (((int[]) node.slots[4])[code] > ((int[]) node.slots[3])[code]) {
                    result = true;
                }

                return result;
            default:
                if (!CityLogic.finished) {
                    if (CityLogic.isBasicType(code)) {
                        result = hasUpgradeAvailable(code, (Node) node.slots[1]);
                    } else if (isMidRange(code)) {
                        result = hasUpgradeAvailable((byte) (code - 5), CityLogic.getParentRoot(node));
                    }
                }

                return result;
        }
    }

    // Finds the last key at or below value in the sorted keys from index 7 (count in [0]),
    // trying the index cached in [6] and its successor first
    public static int findIndex(int value, short[] table) {
        if (table[6] != -1) {
            short cached = table[6];
            short next;
            if (cached < table[0] - 1) {
                next = (short) (cached + 1);
            } else {
                next = 0;
            }

            // next is 0 only when cached is the last key, so that key has no upper bound to check
            // against.
            if (table[7 + cached] <= value && (next == 0 || table[7 + next] > value)) {
                return cached;
            }

            short afterNext;
            // The successor of next wraps to 0 in the same way; a hit here moves the cache forward
            // one place.
            if (next < table[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }

            if (table[7 + next] <= value && (afterNext == 0 || table[7 + afterNext] > value)) {
                table[6] = next;
                return next;
            }
        }

        // Binary search over the table[0] keys. With keys 10, 20, 30 and value 25: mid 1 holds 20
        // < 25, so low becomes 1 and mid 2; 30 > 25 drops high to 1, and index 1 is returned.
        int mid = table[0] >> 1;
        int high = table[0] - 1;
        int low = 0;
        while (high != low) {
            short key = table[7 + mid];
            if (key < value) {
                low = mid;
                // The step is at least 1, so mid always moves toward high and the loop ends.
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }

            if (key <= value) {
                table[6] = (short) mid;
                return mid;
            }

            high = mid - 1;
            mid = high - (high - low >> 1);
        }

        // Every key lies above value, so the cache is cleared. If table[5] is set, the lookup is
        // retried once with table[5]; that retry returns -1 at worst, because its value then
        // equals table[5].
        if (low == 0 && table[7] > value) {
            table[6] = -1;
            if (table[5] != 0 && table[5] != value) {
                return findIndex(table[5], table);
            }

            return -1;
        }

        table[6] = (short) low;
        return low;
    }

    public static void decrementCount(int index, Node node) {
        byte[] counts = (byte[]) node.slots[1];
        counts[index]--;
        if (((byte[]) node.slots[1])[index] == 0) {
            // Indices 105 to 219 are decremented on sides 1 to 5; all others on side 1 only.
            if (index >= 105 && index <= 219) {
                for (int side = 1; side < 6; ++side) {
                    decrementCounter(index, getDirection(((Node[]) node.slots[3])[side]), node);
                }
            } else {
                decrementCounter(index, (byte) 1, node);
            }
        }

        // Up to nine dependents of the index are decremented in turn, each recursively.
        int[] dependents = new int[9];
        int count = fillOpcodeSequence(index, dependents, 9, node);

        for (int i = 0; i < count; ++i) {
            decrementCount(dependents[i], node);
        }

    }

    private static Node resolveSelected(Node node) {
        switch (node.opcode) {
            case 70:
                // Follows the selected child down for as long as one is selected.
                if (CityLogic.getSlotInt(2, node) != -1) {
                    int index = CityLogic.getSlotInt(2, node);
                    node = resolveSelected(((Node[]) node.slots[6])[index]);
                }

                return node;
            case 134:
                // Redirects only when short slot 5 is set and slot 5 holds a node.
                if (getShortSlot0(5, node) != 0 && node.slots[5] != null) {
                    node = (Node) node.slots[5];
                }

                return node;
            default:
                return node;
        }
    }

    public static void setLink(Node link, Node node) {
        switch (node.opcode) {
            case 20:
            case 60:
                node.slots[1] = link;
                break;
            case 10:
            case 36:
                // Composite opcodes pass the link on to both halves.
                setLink(link, (Node) node.slots[3]);
                setLink(link, (Node) node.slots[5]);
                break;
            case 54:
            case 84:
                node.slots[3] = link;
                break;
            case 111:
                node.slots[9] = link;
                break;
            case 172:
                node.slots[5] = link;
                break;
            default:
                node.slots[7] = link;
        }

    }

    public static int mapKeyToAction(int keyCode, GameView state) {
        // The values 1, 6, 2 and 5 equal Canvas.UP, DOWN, LEFT and RIGHT, and give the same
        // actions as the fallback below.
        if (keyCode == 1) {
            return 1;
        }
        if (keyCode == 6) {
            return 2;
        }
        if (keyCode == 2) {
            return 3;
        }
        if (keyCode == 5) {
            return 4;
        }
        if (keyCode == 99999) {
            return 22;
        }
        if (keyCode == -8) {
            return 23;
        }

        // * key
        if (keyCode == Canvas.KEY_STAR) {
            return 17;
        }
        // # key
        if (keyCode == Canvas.KEY_POUND) {
            return 18;
        }

        if (keyCode == -5) {
            return 20;
        }
        if (keyCode == -6) {
            return 24;
        }
        if (keyCode == -9996) {
            return 24;
        }
        if (keyCode == -7) {
            return 25;
        }
        if (keyCode == -9997) {
            return 25;
        }

        // * key
        if (keyCode == Canvas.KEY_STAR) {
            return 17;
        }
        // # key
        if (keyCode == Canvas.KEY_POUND) {
            return 18;
        }

        // Number keys
        if (keyCode == Canvas.KEY_NUM0) {
            // The characters '0' to '9' (48 to 57) give actions 7 to 16 in order.
            return 7;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 9;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 10;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 11;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return 12;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 13;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 14;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 15;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 16;
        }

        if (keyCode == -10) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 0) {
            return 0;
        }

        // Fallback to game action
        try {
            // getGameAction throws for key codes it does not know, and the call fails if state is
            // null. Both cases return 0.
            switch (state.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 1;
                case Canvas.LEFT:
                    return 3;
                case Canvas.RIGHT:
                    return 4;
                case Canvas.DOWN:
                    return 2;
                case Canvas.FIRE:
                    // FIRE gives 20, the same action as key code -5.
                    break;
                default:
                    return 0;
            }
            return 20;
        } catch (Exception e) {
            return 0;
        }
    }
    public static void relink(Node node) {
        Node game = getCurrentContext();
        Node child = (Node) node.slots[1];
        prepare(child);
        Node target = CityLogic.getRef3(child);
        if (target != null) {
            // This retries the whole sequence, including prepare, until the target leaves stage 5
            // or the game state becomes 2.
            if (stageOf(target) == 5 && CityLogic.getResultIndex((Node) game.slots[19]) != 2) {
                relink(node);
                return;
            }
            CityLogic.attach(target, (Node) node.slots[2]);
        }
    }

    public static Node findAt(int x, int y, Node node) {
        // For other types, this walks the slots[0] chain and returns the first node that holds the
        // point, or null at the end.
        if (node.opcode != 21) {
            if (!containsPoint(x, y, node)) {
                if (node.slots[0] == null) {
                    node = null;
                } else {
                    node = findAt(x, y, (Node) node.slots[0]);
                }
            }
            return node;
        }
        Node found;
        if (CityLogic.cancelled) {
            found = null;
        } else {
            Node linked = getLinkedNode(node);
            if (linked != null) {
                found = findAt(x, y, linked);
            } else {
                found = null;
            }
        }
        return found;
    }

    public static void addToCounter(byte index, int amount, Node node) {
        // Type 92 keeps its counters in slot 4, other types in slot 2.
        if (node.opcode != 92) {
            if (CityLogic.frozen) {
                return;
            }
            ((int[]) node.slots[2])[index] = ((int[]) node.slots[2])[index] + amount;
            return;
        }
        ((int[]) node.slots[4])[index] += amount;
    }

    public static void setEnabled(boolean enabled, Node node) {
        // This acts only on a real change, so the event is sent once per transition.
        if ((enabled ? 1 : 0) != getShortSlot0(5, node)) {
            setPrimaryValue(5, (short) (enabled ? 1 : 0), node);
            int flag;
            if (enabled) {
                flag = 1;
            } else {
                flag = 0;
            }
            CityLogic.dispatch(node, -126, flag, node);
            // Deactivation happens only when disabling a node that matches root slot 6.
            if (getShortSlot0(5, node) == 0 && CityLogic.matches((Node) getCurrentContext().slots[6], node)) {
                deactivate(node);
            }
        }
    }

    public static void transferTo(Node source, Node target) {
        CityLogic.setVisible(false, target);
        CityLogic.setCoordinates(CityLogic.getCode((Node) target.slots[11]), CityLogic.getCount((Node) target.slots[11]), target);
        moveTo((short) 0, (short) 0, CityLogic.getCode(source), CityLogic.getCount(source), target);
        // The target takes its root widget (slot 11) before the source takes the target; the
        // widget joins it as a child (replaceChild), so the screen's own attach runs
        // (onChildAttached: a 62 lists its choices, a 241 picks its text, a 177 plays its cue).
        CityLogic.replaceChild(target, (Node) target.slots[11]);
        link(source, target);
        for (int i = 0; i < getIntSlot6(0, target); i++) {
            CityLogic.processNode(((Node[]) target.slots[8])[i]);
        }
    }

    // The low bit of each byte tells whether another byte follows.
    public static short readVarShort(Node node) {
        byte first = CityLogic.readByte(node);
        // The shift on the signed byte is arithmetic, so a first byte at or above 0x80 gives a
        // negative start value.
        int value = first >> 1;
        if ((first & 1) != 0) {
            byte second = CityLogic.readByte(node);
            // The second byte's seven value bits land at bits 7..13, and its continuation bit,
            // shifted to bit 6, is masked off. For example, bytes 5 then 4 give 5>>1 = 2, then
            // 4<<6 = 256, so the result is 258.
            value = second << 6 & ~0x7f | value & 0x7f;
            if ((second & 1) != 0) {
                // A third byte fills bits 14 and up, with its continuation bit at bit 13 cleared;
                // the short cast keeps only the low 16 bits.
                value = CityLogic.readByte(node) << 13 & ~0x3fff | value & 0x3fff;
            }
        }
        return (short) value;
    }

    public static boolean rollEncounter(Node node) {
        if (CityLogic.started) {
            return false;
        }
        Node stats = getStats(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
        int busy;
        // A positive value here skips the roll entirely.
        if (getIntSlot0(0, stats) > 0) {
            busy = 1;
        } else {
            busy = 0;
        }
        if (busy == 0) {
            int chance = 0;
            // The chance depends only on the size of the tendency: 15, 25 or 33. A neutral
            // tendency passes 0.
            switch (tendency(stats)) {
                case -3:
                case 3:
                    chance = 33;
                    break;
                case -2:
                case 2:
                    chance = 25;
                    break;
                case -1:
                case 1:
                    chance = 15;
                    break;
                default:
                    break;
            }
            if (rollChance(chance)) {
                return true;
            }
        }
        return false;
    }

    // Marker tiles spawn an object and are then replaced by a plain tile.
    private static void loadTiles(byte[] data, Node node) {
        if (CityLogic.cancelled) {
            return;
        }
        // The grid is 71 rows by 96 columns, so data and both target arrays need at least 6816
        // entries.
        for (int row = 0; row < 71; row++) {
            int rowStart = row * 96;
            for (int col = 0; col < 96; col++) {
                int index = rowStart + col;
                byte tile = data[index];
                if (95 <= tile && tile <= 97) {
                    emitPair(CityLogic.toGroupIndex(tile), col, row, true, node);
                    tile = 28;
                } else if (98 <= tile && tile <= 100) {
                    emitPair(CityLogic.toGroupIndex(tile), col, row, false, node);
                    tile = 43;
                }
                ((byte[]) node.slots[2])[index] = tile;
                ((boolean[]) node.slots[1])[index] = CityLogic.isSolid(tile);
            }
        }
    }

    // Each frame takes eight shorts in the sheet's frame table.
    public static void drawFrame(int frame, Node target, short x, short y, short width, short height, boolean flipH, boolean flipV, FrameData sheet) {
        // Eight shorts per frame, so frame 3 starts at index 24. Entries 0..3 are the source
        // region, 4..5 the draw offset, and 6..7 are read only for flipped drawing.
        int base = frame << 3;
        short[] frames = sheet.frames;
        short drawX = (short) (x + frames[base + 4]);
        short drawY = (short) (y + frames[base + 5]);
        if (!flipH && !flipV) {
            CityLogic.drawClipped(sheet.image, drawX, drawY, frames[base + 0], frames[base + 1], frames[base + 2], frames[base + 3], target);
            return;
        }
        // The offsets are passed relative to x and y, so the clipped call gets the raw frame
        // offsets after short truncation.
        CityLogic.paintTiles(sheet.image, frames[base + 6], frames[base + 7], (short) (drawX - x), (short) (drawY - y), frames[base + 0], frames[base + 1], frames[base + 2],
                frames[base + 3], x, y, width, height, target);
    }

    private static byte zoneOf(Node node) {
        if (node.opcode != 226) {
            return zoneOf((Node) node.slots[0]);
        }
        byte result;
        if (CityLogic.busy) {
            result = 0;
        } else {
            Node map = getSlot1Node(getStatusPanel(getCurrentContext()));
            result = (byte) CityLogic.getIntFromArray(getShortSlot0(0, node), 4, map);
        }
        return result;
    }

    public static void writeByte(byte value, Node node) {
        if (node.opcode != 51) {
            ((byte[]) node.slots[2])[0] = value;
            write((byte[]) node.slots[2], 1, node);
            return;
        }
        // The cursor in int 2 advances before the store, with no bounds check against the
        // buffer.
        byte[] buffer = (byte[]) node.slots[1];
        int position = getIntSlot0(2, node);
        CityLogic.setInt(2, position + 1, node);
        buffer[position] = value;
        node.depth = 1;
    }

    private static boolean hasStat(byte stat, Node node) {
        if (CityLogic.isBasicType(stat)) {
            // -127 marks an absent stat; skill ids are shifted down by 5 before lookup.
            if (-127 != CityLogic.getStat(15 + stat - 0, node)) {
                return true;
            }
            return false;
        }
        if (isMidRange(stat)) {
            if (-127 != getLevelStat((byte) (stat - 5), node)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void applyStats(Node node) {
        if (CityLogic.started) {
            return;
        }
        Node attributes = CityLogic.attributesOf(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
        Node source = (Node) node.slots[1];
        CityLogic.addValue(CityLogic.getStat(8, source), attributes);
        setRange((byte) CityLogic.getSideStat(true, source), (byte) CityLogic.getSideStat(false, source), attributes);
    }

    private static int baseOffset(byte level, byte tier) {
        if (CityLogic.frozen) {
            return 0;
        }
        int offset = -1;
        // Levels outside 0..4, and level 0, give -1. Tiers other than 3 or 4 take the level's
        // default.
        switch (level) {
            case 0:
                offset = -1;
                break;
            case 1:
                if (tier == 3) {
                    offset = -85;
                    break;
                }
                if (tier == 4) {
                    offset = -55;
                    break;
                }
                offset = -20;
                break;
            case 2:
                if (tier == 3) {
                    offset = 40;
                    break;
                }
                if (tier == 4) {
                    offset = 60;
                    break;
                }
                offset = 75;
                break;
            case 3:
                if (tier == 3) {
                    offset = 50;
                    break;
                }
                if (tier == 4) {
                    offset = 65;
                    break;
                }
                offset = 80;
                break;
            case 4:
                if (tier == 3) {
                    offset = 50;
                    break;
                }
                if (tier == 4) {
                    offset = 70;
                    break;
                }
                offset = 85;
                break;
            default:
                break;
        }
        return offset;
    }

    public static void restoreCounters(Node node) {
        // Type 92 copies slot 5 into slot 6, other types copy slot 3 into slot 4, five entries
        // each.
        if (node.opcode != 92) {
            if (CityLogic.frozen) {
                return;
            }
            for (int i = 0; i < 5; i++) {
                ((int[]) node.slots[4])[i] = ((int[]) node.slots[3])[i];
            }
            return;
        }
        for (int i = 0; i < 5; i++) {
            ((int[]) node.slots[6])[i] = ((int[]) node.slots[5])[i];
        }
    }

    private static void updateFacing(byte delta, Node node) {
        short type = node.opcode;
        if (type != 10) {
            if (type != 97) {
                int direction = 0;
                if (delta <= -2) {
                    direction = 2;
                } else if (delta >= 2) {
                    direction = 1;
                }
                CityLogic.setDirection((byte) direction, node);
                return;
            }
            // This type has no facing of its own and forwards to both parts.
            updateFacing(delta, (Node) node.slots[12]);
            updateFacing(delta, (Node) node.slots[8]);
            return;
        }
        int direction = 0;
        // Type 10 turns on any nonzero delta, other types only at a magnitude of 2 or more; 0
        // means no turn.
        if (delta <= -1) {
            direction = 2;
        } else if (delta >= 1) {
            direction = 1;
        }
        CityLogic.setDirection((byte) direction, node);
    }

    /**
     * Advances from the front with event 0 when balance <= 0 and from the back when balance >= 0.
     * A zero balance advances both, and the count stays at zero. Back-side events fire after the
     * recursion returns, so they come in reverse order of visiting. Stopping relies on the two
     * walks meeting.
     */
    private static void walkPaths(Node from, Node to, int balance) {
        if (from == to) {
            return;
        }
        int remaining = balance;
        Node marked = null;
        if (balance <= 0) {
            CityLogic.dispatch(from, -128, 0, from);
            from = CityLogic.getFocusParent(from);
            remaining = balance + 1;
        }
        if (balance >= 0) {
            marked = to;
            to = CityLogic.getFocusParent(to);
            remaining--;
        }
        walkPaths(from, to, remaining);
        if (marked != null) {
            CityLogic.dispatch(marked, -128, 1, marked);
        }
    }

    public static void selectEntry(int choice, Node node) {
        Node target = (Node) node.slots[15];
        Node table = (Node) node.slots[8];
        int index = CityLogic.findFirstAbove(((Node[]) node.slots[9])[2], choice);
        CityLogic.assign((short) ((int[]) table.slots[1])[index], CityLogic.currentOf((Node) node.slots[15]), target);
    }

    public static void createChild(Node node) {
        if (CityLogic.started) {
            return;
        }
        Node child = CityLogic.create(CityLogic.childAt(2, (Node) ((Node) getCurrentContext().slots[10]).slots[1]), node, (Node) node.slots[2]);
        node.slots[3] = child;
    }

    private static void insertSorted(Node head, Node entry) {
        Node previous = head;
        Node current = (Node) head.slots[0];
        int priority = CityLogic.priority(entry);
        // Using >= puts the new entry after every entry of equal priority, so equal priorities
        // keep their insertion order. The head itself is never compared.
        for (; current != null && priority >= CityLogic.priority(current); current = (Node) current.slots[0]) {
            previous = current;
        }
        // slots[0] is the forward link and slots[1] the back link. The entry's forward link is set
        // only when a successor exists.
        previous.slots[0] = entry;
        entry.slots[1] = previous;
        if (current != null) {
            current.slots[1] = entry;
            entry.slots[0] = current;
        }
    }

    private static int statPercent(byte stat, Node node) {
        if (CityLogic.started) {
            return 0;
        }
        int percent;
        if (CityLogic.isBasicType(stat)) {
            // This maps -100..100 onto 0..100, so 0 gives 50 and -100 gives 0.
            percent = (attributeValue((byte) (stat - 0), (Node) node.slots[1]) - -100) * 100 / 200;
        } else if (isMidRange(stat)) {
            percent = CityLogic.skillValue((byte) (stat - 5), CityLogic.attributesOf(node));
        } else {
            percent = traitValue(stat, node);
        }
        return percent;
    }

    public static int write(byte[] data, int length, Node node) {
        System.arraycopy(data, 0, (byte[]) node.slots[1], getIntSlot0(1, node), length);
        CityLogic.setInt(1, getIntSlot0(1, node) + length, node);
        // Ints 2 and 3 track the highest cursor reached and never move back. arraycopy
        // throws if the destination array is too short.
        if (getIntSlot0(1, node) > getIntSlot0(2, node)) {
            CityLogic.setInt(2, getIntSlot0(1, node), node);
            CityLogic.setInt(3, getIntSlot0(1, node), node);
        }
        return length;
    }

    public static boolean hasActiveChild(Node node) {
        if (node.opcode != 106) {
            if (node.slots[2] != null && isActive((Node) node.slots[2])) {
                return true;
            }
            return false;
        }
        if (node.slots[1] != null && isActive((Node) node.slots[1])) {
            return true;
        }
        return false;
    }

    public static void insertByte(int position, byte value, Node node) {
        int last = CityLogic.cStringLength((byte[]) node.slots[0]);
        // Positions past the last index are ignored. Capacity is ensured before the shift writes
        // to last + 1.
        if (position <= last) {
            ensureCapacity(last + 1, node);
            for (int i = last + 1; i > position; i--) {
                ((byte[]) node.slots[0])[i] = ((byte[]) node.slots[0])[i - 1];
            }
            ((byte[]) node.slots[0])[position] = value;
        }
    }

    public static void resetAll(Node node) {
        switch (node.opcode) {
            case 38:
            case 76:
            case 124:
            case 155:
            case 167:
            case 239:
                return;
            case 41:
            case 62:
            case 66:
            case 74:
            case 115:
            case 142:
            case 176:
            case 177:
            case 241:
                CityLogic.reset((Node) node.slots[12]);
                return;
            case 49:
            case 52:
            case 85:
            case 88:
            case 107:
            case 127:
            case 150:
            case 175:
            case 186:
            case 191:
            case 202:
            case 203:
            case 211:
            case 223:
                // These types delegate to the node in slot 2 rather than resetting a list.
                resetAll((Node) node.slots[2]);
                return;
            default:
                for (int i = 0; i < getIntSlot0(0, node); i++) {
                    CityLogic.reset(((Node[]) node.slots[2])[i]);
                }
                return;
        }
    }

    public static void rebuild(Node node) {
        Node list = (Node) node.slots[4];
        CityLogic.setInt(1, 0, list);
        Node first = (Node) CityLogic.getObject(-1, list);
        node.slots[6] = first;
        // Each child reads its objects again (rewrite), from the pack now in slots[4].
        for (int i = 0; i < getIntSlot0(0, node); i++) {
            rewrite(((Node[]) node.slots[2])[i]);
        }
    }

    public static boolean allReady(Node node) {
        switch (node.opcode) {
            case 38:
            case 76:
            case 124:
            case 155:
            case 167:
            case 239:
                return true;
            case 41:
            case 62:
            case 66:
            case 74:
            case 115:
            case 142:
            case 176:
            case 177:
            case 241:
                return CityLogic.isReady((Node) node.slots[12]);
            default:
                {
                    boolean ready = true;
                    // An empty list counts as ready; one unready child makes the result false.
                    for (int i = 0; i < getIntSlot0(0, node); i++) {
                        if (CityLogic.isReady(((Node[]) node.slots[2])[i]) && ready) {
                            ready = true;
                        } else {
                            ready = false;
                        }
                    }
                    return ready;
                }
        }
    }

    public static void updateMode(Node node, Node context) {
        Node child = CityLogic.getChild(0, node);
        if (getShortSlot0(5, node) != 0) {
            if (getShortSlot0(6, node) != 0) {
                setMode(1, child);
                return;
            }
            setMode(0, child);
            return;
        }
        setMode(2, child);
    }

    public static byte tileAt(int x, int y, Node node) {
        // Type 210 uses rows 50 wide, others 96 wide; neither checks bounds.
        if (node.opcode != 210) {
            byte tile;
            if (CityLogic.cancelled) {
                tile = 102;
            } else {
                tile = ((byte[]) node.slots[2])[x + y * 96];
            }
            return tile;
        }
        byte tile;
        if (CityLogic.visible) {
            tile = 9;
        } else {
            tile = ((byte[]) node.slots[7])[x + y * 50];
        }
        return tile;
    }

    public static void tickTimer(int elapsed, Node node) {
        if (CityLogic.suspended) {
            return;
        }
        if (isFlagged(CityLogic.getRef3(getStatusPanel(getCurrentContext())))) {
            // While the city is flagged, the timer is held at 2000 and never counts down.
            CityLogic.setInt(5, 2000, node);
            return;
        }
        if (getIntSlot0(5, node) > 0) {
            // Expiry fires once, on the tick that takes the timer to zero or below; later ticks
            // skip because the timer is no longer positive.
            CityLogic.setInt(5, getIntSlot0(5, node) - elapsed, node);
            if (getIntSlot0(5, node) <= 0) {
                CityLogic.expire(node);
            }
        }
    }

    public static Node findLastMatch(Node node) {
        Node[] entries = (Node[]) node.slots[6];
        for (int i = CityLogic.getSlotInt(1, node) - 1; i >= 0; i--) {
            if (isFlagged(entries[i])) {
                Node filter = (Node) node.slots[9];
                if (CityLogic.matches(CityLogic.getSelectedChild(entries[i]), filter)) {
                    return entries[i];
                }
            }
        }
        // This falls back to the last entry when nothing matches, so at least one entry is
        // required.
        return ((Node[]) node.slots[6])[CityLogic.getSlotInt(1, node) - 1];
    }

    public static void bindFirst(Node node) {
        if (node.opcode != 212) {
            bindFirst((Node) node.slots[2]);
            return;
        }
        Node first = ((Node[]) node.slots[2])[0];
        CityLogic.bind(first, (Node) first.slots[2]);
        CityLogic.setEnabled(true, getCurrentContext());
    }

    private static void readEntry(Node input, Node entry) {
        readBase(input, entry);
        ImageAsset asset = (ImageAsset) CityLogic.readValue((byte) -21, true, false, input);
        entry.slots[3] = asset;
        // Bit 0 and bit 1 of this byte become the two flag shorts.
        byte bits = CityLogic.readByte(input);
        int firstFlag;
        if ((bits & 1) != 0) {
            firstFlag = 1;
        } else {
            firstFlag = 0;
        }
        setPrimaryValue(1, (short) firstFlag, entry);
        int secondFlag;
        if ((bits & 2) != 0) {
            secondFlag = 1;
        } else {
            secondFlag = 0;
        }
        setPrimaryValue(2, (short) secondFlag, entry);
    }

    public static boolean isEitherBlocked(Node node) {
        if (CityLogic.started) {
            return false;
        }
        Node left = (Node) node.slots[1];
        boolean leftBlocked;
        if (left.opcode != 213) {
            leftBlocked = isBlocked(left);
        } else {
            leftBlocked = isBlockedSpecial(left);
        }
        // The right side is checked only when the left is not blocked.
        if (!leftBlocked) {
            Node right = (Node) node.slots[3];
            boolean rightBlocked;
            if (right.opcode != 213) {
                rightBlocked = isBlocked(right);
            } else {
                rightBlocked = isBlockedSpecial(right);
            }
            if (!rightBlocked) {
                return false;
            }
        }
        return true;
    }

    public static void checkComplete(Node node) {
        if (CityLogic.isDirty(node)) {
            node.flags = 10;
            int complete = 1;
            // Any one of the nine flags being false makes the node incomplete.
            for (int i = 0; i < 9; i++) {
                if (!((boolean[]) node.slots[0])[i]) {
                    complete = 0;
                }
            }
            int incomplete;
            if (complete == 0) {
                incomplete = 1;
            } else {
                incomplete = 0;
            }
            // onChanged runs only when the state goes from complete to incomplete, not on every
            // dirty pass.
            if (incomplete != node.depth) {
                node.depth = (short) incomplete;
                if (incomplete != 0) {
                    onChanged(node);
                }
            }
        }
    }

    private static void configure(byte param, int value1, int value10, int value7, int value8, int value9, int value5, int value6, Node node) {
        CityLogic.setInt(1, value1, node);
        node.flags = param;
        CityLogic.setInt(10, value10, node);
        CityLogic.setInt(7, value7, node);
        CityLogic.setInt(8, value8, node);
        CityLogic.setInt(5, value5, node);
        CityLogic.setInt(9, value9, node);
        CityLogic.setInt(6, value6, node);
    }

    public static void consumePending(Node node) {
        // A nonzero state consumes one call without applying anything.
        if (node.depth != 0) {
            node.depth = 0;
            return;
        }
        if (getIntSlot0(4, node) != 0) {
            applyPending(getIntSlot0(4, node), node);
            CityLogic.setInt(4, 0, node);
            CityLogic.setVisible(false, (Node) getCurrentContext().slots[18]);
        }
    }

    private static void applyLevel(Node node) {
        if (CityLogic.started) {
            return;
        }
        Node stats = getStats(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
        int level = CityLogic.getStat(9, (Node) node.slots[1]);
        // An absent level (-127) is stored as 0.
        if (level == -127) {
            level = 0;
        }
        CityLogic.setInt(1, level, stats);
    }

    public static int sizeOf(Node node) {
        short type = node.opcode;
        // Types 156 and 146 have size 1 and type 168 has -1; large nodes have 3.
        if (type != 156) {
            if (type != 146) {
                if (type != 168) {
                    int size;
                    if (CityLogic.isLarge(node)) {
                        size = 3;
                    } else {
                        size = CityLogic.clampedCount(node.kind, (Node) node.slots[4]);
                    }
                    return size;
                }
                return -1;
            }
            return 1;
        }
        return 1;
    }

    public static void restartChild(Node node) {
        if (CityLogic.suspended) {
            return;
        }
        Node child = (Node) node.slots[12];
        link(null, (Node) child.slots[1]);
        CityLogic.setVisible(false, (Node) child.slots[1]);
        child.flags = 1;
        CityLogic.restart((Node) child.slots[2]);
    }

    public static void addScore(int amount, Node node) {
        if (CityLogic.started) {
            return;
        }
        int current = getIntSlot0(1, node);
        // Thresholds test the score before the gain is added. At 45000, a gain of 100 becomes 50;
        // at 60000 or more, a gain of 3 truncates to 0.
        if (current >= 60000) {
            amount = amount * 25 / 100;
        } else if (current >= 40000) {
            amount = amount * 50 / 100;
        } else if (current >= 20000) {
            amount = amount * 75 / 100;
        }
        CityLogic.setInt(1, getIntSlot0(1, node) + amount, node);
        int capped;
        // The total never exceeds 99999.
        if (99999 < (capped = getIntSlot0(1, node))) {
            capped = 99999;
        }
        CityLogic.setInt(1, capped, node);
    }

    public static boolean hasPendingChild(Node node) {
        if (node.slots[2] != null && getKindByte((Node) node.slots[2]) == 1 && !CityLogic.isExpired((Node) node.slots[2])) {
            return true;
        }
        return false;
    }

    public static byte tendency(Node node) {
        int level = 0;
        // Higher values give more negative levels. Bounds are exclusive, so 70 gives -2, and
        // anything in -15..15 gives 0.
        if (getIntSlot0(1, node) > 70) {
            level = -3;
        } else if (getIntSlot0(1, node) > 30) {
            level = -2;
        } else if (getIntSlot0(1, node) > 15) {
            level = -1;
        } else if (getIntSlot0(1, node) < -70) {
            level = 3;
        } else if (getIntSlot0(1, node) < -30) {
            level = 2;
        } else if (getIntSlot0(1, node) < -15) {
            level = 1;
        }
        return (byte) level;
    }

    public static void suspend(Node node) {
        if (node.opcode != 64) {
            node.depth = 5;
            return;
        }
        // The earlier depth is saved into kind only on the first suspend; repeated calls do not
        // overwrite it.
        if ((byte) node.depth == 5) {
            return;
        }
        CityLogic.setInt(3, 250, node);
        node.kind = (byte) node.depth;
        node.depth = 5;
    }

    public static void swapView(boolean useFirst, Node node) {
        // The old view's visibility carries over to the new view.
        boolean visible = isFlagged((Node) node.slots[16]);
        CityLogic.setVisible(false, (Node) node.slots[16]);
        Node view;
        if (useFirst) {
            view = (Node) node.slots[17];
        } else {
            view = (Node) node.slots[18];
        }
        node.slots[16] = view;
        CityLogic.setVisible(visible, (Node) node.slots[16]);
    }

    public static void placeOn(Node item, Node target) {
        if (CityLogic.cancelled) {
            return;
        }
        // A building (item) goes back on its map (target), as placeBuilding puts a new one: on the
        // map's object list, its cells no longer free (not for state 3), and the zones around it.
        refreshTiles(item, true, target);
        if ((byte) item.argCount != 3) {
            fillGridNegative(item, target);
        }
        CityLogic.updateEdges(CityLogic.getPrimaryValue(item), CityLogic.getValueOrDefault(item), sizeOf(item), target);
        target.depth = 1;
    }

    public static int moodBonus(Node node) {
        byte direction = (byte) CityLogic.getIntFromArray(node.kind, 4, (Node) node.slots[4]);
        int bonus = 0;
        // Negative directions give +5 and positive ones give -5; 0 and out-of-range values give 0.
        switch (direction) {
            case -3:
                bonus = 5;
                break;
            case -2:
                bonus = 5;
                break;
            case -1:
                bonus = 5;
                break;
            case 1:
                bonus = -5;
                break;
            case 2:
                bonus = -5;
                break;
            case 3:
                bonus = -5;
                break;
            default:
                break;
        }
        return bonus;
    }

    public static void addStat(byte stat, int amount, Node node) {
        if (CityLogic.frozen) {
            return;
        }
        switch (stat) {
            case 1:
                CityLogic.setInt(2, getIntSlot0(2, node) + amount, node);
                return;
            case 8:
                CityLogic.addAmount(amount, node);
                return;
            case 9:
                CityLogic.setInt(9, getIntSlot0(9, node) + amount, node);
                return;
            case 10:
                CityLogic.setInt(0, getIntSlot0(0, node) + amount, node);
                break;
            default:
                break;
        }
    }

    private static void disableEntry() {
        if (CityLogic.started) {
            return;
        }
        CityLogic.setParamFlag(false, CityLogic.childAt(2, (Node) ((Node) getCurrentContext().slots[10]).slots[1]));
    }

    public static short[] bounds(Node node) {
        int[] values = (int[]) node.slots[2];
        // A nonzero state adds the offsets in entries 4..7 to the base rectangle in 0..3.
        if ((byte) node.depth != 0) {
            return packQuad((short) (values[0] + values[4]), (short) (values[1] + values[5]), (short) (values[2] + values[6]), (short) (values[3] + values[7]));
        }
        return packQuad((short) values[0], (short) values[1], (short) values[2], (short) values[3]);
    }

    private static void finish(Node node) {
        cleanup(node);
        // Nodes at stage 4 are cleaned up but not released.
        if (stageOf(node) != 4) {
            releaseNode(node);
        }
        Node progress = progressOf(getCurrentContext());
        if (node.argCount != 0 && !isDone(progress)) {
            setPrimaryValue(0, (short) 1, progress);
            notifyUpdate((Node) progress.slots[5]);
        }
    }

    public static boolean containsPoint(int x, int y, Node node) {
        if (getKindByte(node) == 0) {
            return false;
        }
        // depth and flags are the inclusive bottom-right corner, and the box reaches sizeOf cells
        // up and left. With depth 10 and size 3, x matches 8..10.
        if (x > node.depth - sizeOf(node) && x <= node.depth && y > node.flags - sizeOf(node) && y <= node.flags) {
            return true;
        }
        return false;
    }

    public static void grow(int size, Node node) {
        if (CityLogic.computeAmount(node) >= size) {
            return;
        }
        // Growth is at least the increment in int 0. With capacity 10, increment 8 and a
        // request of 12, the new size is 18. Only the first int 1 elements are copied.
        if (size - CityLogic.computeAmount(node) < getIntSlot0(0, node)) {
            size = CityLogic.computeAmount(node) + getIntSlot0(0, node);
        }
        int[] grown = new int[size];
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            grown[i] = ((int[]) node.slots[1])[i];
        }
        node.slots[1] = grown;
    }

  public static void acquireLock() {
    // The game thread counts in slot 1 and every other thread in slot 0 (see CityLogic.unlock).
    // A thread waits while the other one holds the lock; its own locks nest.
    int slot = Thread.currentThread() == CityLogic.midlet.gameThread ? 1 : 0;
    while (true) {
      synchronized (CityLogic.lock) {
        if (CityLogic.pair[1 - slot] == 0) {
          CityLogic.pair[slot]++;
          return;
        }
      }
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
      }
    }
  }

  public static void activate(Node node) {
    if (node.opcode == 12) {
      // The scenario holder (12, CityLogic.tick): its scenario (the 208 in slots[1]) is met; the
      // chooser marks it won (getFlag) and, with its depth set, opens the others (needsRedraw).
      ((boolean[]) node.slots[0])[getIntSlot0(0, (Node) node.slots[1])] = true;
      node.depth = 1;
      return;
    }
    // Any other node is put in the context's update list (its slots[8], the scheduler), as
    // applyRootSettings does for a loader that starts (startCityLoad).
    applyRootSettings(node);
  }

  public static void forwardCommand(int command, Node node) {
    // A decided scenario's note is let go (CityLogic.runOpcode): the dispatcher of the context's
    // screens (node, CityLogic.getOwner) gets the command, 10 the scenario screen or 5 the
    // chooser, as the hint posts -11.
    dispatchCommand(command, node);
  }

  public static void addCapped(int amount, Node node) {
    if (CityLogic.finished) {
      return;
    }
    // The city's funds (int 1) never exceed 99999, as the totals in addScore.
    int funds = getIntSlot0(1, node) + amount;
    CityLogic.setInt(1, funds > 99999 ? 99999 : funds, node);
  }

  public static void addCount(byte value, int value2, Node node) {
    if (CityLogic.frozen) {
      return;
    }
  }

  public static void addLabel(Node text, Node window) {
    // A building's panel's window (192) shows the text (163) as its title, as the other screens
    // title theirs (attachChild).
    attachChild(text, window);
  }

  public static void addOffset(int dx, int dy, short[] rect) {
    rect[0] = (short) (rect[0] + dx);
    rect[1] = (short) (rect[1] + dy);
  }

  public static void addSlotAt(int index, Node item, Node container) {
    ((Node[]) container.slots[6])[index] = item;
  }

  public static void addSlotPair(Node name, Node costs, Node mapView) {
    if (CityLogic.visible) {
      return;
    }
    // The map view (210) shows what stands under its pointer: name in its label of entry 13
    // (slots[21]), costs, its price and upkeep, in that of entry 14 (slots[20]); null for none.
    showText(name, (Node) mapView.slots[21]);
    showText(costs, (Node) mapView.slots[20]);
    CityLogic.markDirty(true, getCurrentContext());
  }

  private static void showText(Node text, Node label) {
    // A label always shows a text: none is the empty text.
    linkNode(text != null ? text : new Node(163), label);
  }

  public static void addToList(Node panel, Node list) {
    // The city screen (80) gives keys to the panels in its list (slots[17], a 148), and removeFromOwner
    // takes them out again. A panel that is not there (null) is not listed.
    if (list.opcode != 148) {
      if (!CityLogic.suspended) {
        addToList(panel, (Node) list.slots[17]);
      }
      return;
    }
    if (panel != null) {
      ((Node[]) list.slots[1])[getIntSlot0(0, list)] = panel;
      CityLogic.setInt(0, getIntSlot0(0, list) + 1, list);
    }
  }

  public static void addUnique(Node node, Node group) {
    java.util.Vector members = (java.util.Vector) group.slots[1];
    if (!members.contains(node)) {
      members.addElement(node);
    }
  }

  public static void adjustSlot(int icon, Node node) {
    // A bank panel (79) picks the icon (of its slots[10]) that its numbers go beside (int 3 of
    // slots[6], read by CityLogic's status update).
    setIntEntry(3, icon, node);
  }

  public static void advance(Node node) {
    // A walker (138, 43, 197) has taken its step's time (CityLogic.getDelayFor): it stands on
    // the cell it was going to (shorts 3 and 4, updateSprite) and waits for its next step.
    setPrimaryValue(1, getShortSlot0(3, node), node);
    setPrimaryValue(2, getShortSlot0(4, node), node);
    node.flags = 0;
  }

  public static void advanceChain(Node node) {
    // The action node (229, 242) closes the screen on top of its list of open screens (slots[1],
    // see CityLogic.appendItem) and queues the one below, now on top, on its screen switcher
    // (slots[2]).
    Node list = (Node) node.slots[1];
    int count = getIntSlot0(0, list);
    ((Node[]) list.slots[1])[count - 1] = null;
    CityLogic.setInt(0, count - 1, list);
    Node top = CityLogic.topScreen(list);
    if (top != null) {
      CityLogic.addToList(top, (Node) node.slots[2]);
    }
  }

  private static boolean isPanelScreen(Node node) {
    // A panel's screen (38, 62, 76, 124, 155, ...) counts its children in slot 6 and keeps them in
    // slots[8] (CityLogic.addChild); the other screens use slot 0 and slots[2].
    switch (node.opcode) {
      case 38: case 41: case 62: case 66: case 74: case 76: case 115: case 124:
      case 142: case 155: case 167: case 176: case 177: case 239: case 241:
        return true;
    }
    return false;
  }

  public static boolean allChildrenTerminal(Node node) {
    // The hide track of each of the screen's 152s (track 1, played by slots[2][1]) has reached
    // its last keyframe. A hint's popup (38) has no 152.
    if (node.opcode == 38) {
      return true;
    }
    boolean panel = isPanelScreen(node);
    for (int i = 0; i < (panel ? getIntSlot6(0, node) : getIntSlot0(0, node)); i++) {
      Node child = ((Node[]) node.slots[panel ? 8 : 2])[i];
      if (child.opcode == 152) {
        short[] keys = (short[]) ((Node[]) child.slots[0])[1].slots[3];
        if (getIntSlot0(2, ((Node[]) child.slots[2])[1]) < keys[7 + keys[0] - 1]) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean allLoaded(Node node) {
    if (CityLogic.frozen) {
      return false;
    }
    // The sims' pass of this step (int 1 of int 7, processBlocks) is done.
    return getIntSlot0(1, node) >= getIntSlot0(7, node);
  }

  public static Node append(Node tailText, Node headText) {
    byte[] head = (byte[]) headText.slots[0];
    byte[] tail = (byte[]) tailText.slots[0];
    int headLength = CityLogic.cStringLength(head);
    int tailLength = CityLogic.cStringLength(tail);
    byte[] joined = new byte[headLength + tailLength];
    System.arraycopy(head, 0, joined, 0, headLength);
    System.arraycopy(tail, 0, joined, headLength, tailLength);
    Node result = new Node(163);
    setBytes(joined, 0, headLength + tailLength, result);
    return result;
  }

  public static void appendNode(Node node, Node item) {
    // node ends a list of the map's objects (a 168 in the map's slots[6] or slots[7]): each
    // object keeps the one before it in slots[0] and the one after it in slots[1] (see
    // CityLogic.unlinkChild), and node's slots[0] holds the last one (findAt walks back from it).
    // item goes last, just before node.
    Node last = (Node) node.slots[0];
    item.slots[0] = last;
    item.slots[1] = node;
    if (last != null) {
      last.slots[1] = item;
    }
    node.slots[0] = item;
  }

  public static void appendText(Node text, Node list) {
    // The build list (76) shows the text (163) as the title of its window (slots[21], 192), as
    // the other screens title theirs (attachChild); its list (slots[20]) keeps its rows.
    attachChild(text, (Node) list.slots[21]);
  }

  public static void apply(Node node) {
    // A pack handle (createNode) whose pack is in takes effect at once, as advanceAnimation
    // rewrites its handles once checkOperands passes.
    if (checkOperands(node)) {
      rewrite(node);
    }
  }

  public static void applyBonus(byte value, int value2, Node node) {
    if (CityLogic.frozen) {
      return;
    }
  }

  public static void applyPath(boolean flag, int textId, Node node) {
    // The scenario chooser (227) says what FIRE does with the chosen scenario: text textId of its
    // pack in its label slots[24].
    linkNode((Node) CityLogic.getObject(textId, (Node) node.slots[4]), (Node) node.slots[24]);
  }

  public static void applyPending(int command, Node node) {
    // The command a city screen (80) held back (int 4, consumePending) is sent to it, as a tool's
    // command is (the third tool's 19 holds 22 until the wait box is drawn).
    matchesOp(command, node);
  }

  public static void applyResources(int language, Node node) {
    // The map view (210) keeps the language its pack is read in (short 0).
    setPrimaryValue(0, (short) language, node);
  }

  public static void applyState(boolean french, Node node) {
    // A 216 shows the picture of the French variant (french) or the other one (setSource), as its
    // rewrite does for the language.
    if (node.opcode == 216) {
      setSource(french, node);
      CityLogic.processNode(node);
      return;
    }
    // A bound 90 starts its animation: the 33 in slots[1] steps its sequence once it is on the
    // context's update list (through its 159 in slots[2]). french (the French variant, as in 96
    // and 216) changes nothing here.
    applyRootSettings((Node) ((Node) node.slots[1]).slots[2]);
  }

  public static void attachAt(int offset, Node partNode, int removed, Node textNode) {
    // The text textNode (163) takes partNode's text in place of its removed bytes at offset (insertAt: a
    // number for its mark).
    byte[] text = (byte[]) textNode.slots[0];
    byte[] part = (byte[]) partNode.slots[0];
    int textLength = CityLogic.cStringLength(text);
    int partLength = CityLogic.cStringLength(part);
    byte[] joined = new byte[textLength - removed + partLength + 1];
    System.arraycopy(text, 0, joined, 0, offset);
    System.arraycopy(part, 0, joined, offset, partLength);
    System.arraycopy(text, offset + removed, joined, offset + partLength, textLength - offset - removed);
    textNode.slots[0] = joined;
  }

  public static void attachChild(Node screen, Node textBox, Node scroller) {
    // A screen's scroller (121) keeps the text box it scrolls (textBox, shown in screen).
    scroller.slots[1] = textBox;
  }

  public static void attachDefault(Node node, Node parent) {
    // node, now a child of parent (CityLogic.replaceChild), goes at the end of parent's
    // display list (head in slots[4], tail in slots[3], each node's next in slots[1]; see link).
    if (parent.slots[3] == null) {
      parent.slots[4] = node;
    } else {
      ((Node) parent.slots[3]).slots[1] = node;
    }
    parent.slots[3] = node;
  }

  public static void stopPulse(Node node) {
    // The city view's pulse (108) stays idle (depth 0; update, case 108): the view keeps its
    // screen in slots[5], where flagging it would put a Node 194 (CityLogic.setFlag).
    node.depth = 0;
  }

  public static void attachSprites(Node node) {
    // Opcode 84 (the only caller's type): load entry 21 and cache its payload, as rewriteNode does.
    node.slots[1] = createNode(21, getFooter(getCurrentContext()));
    node.slots[2] = (Node) ((Node) node.slots[1]).slots[1];
  }

  public static void attachView(Node city, boolean fromSave, Node building) {
    // A new building joins the groups of its city's (city, a 9) town list, the 226 of its
    // town, by its category (addSlot; removeFromSlots takes it out again). One read back from a
    // save (fromSave) is already in the table that CityLogic.loadCatalog builds.
    if (!fromSave) {
      addSlot(building, CityLogic.getChildrenNode(CityLogic.getSprite(city)));
    }
  }

  public static int attributeValue(byte stat, Node node) {
    // A city's stat (0..4, CityLogic.isBasicType) in its stats (92, slots[6]), -100..100, as
    // CityLogic.isRequirementMet reads it for a scenario's goal.
    return getIntSlot6(stat, node);
  }

  public static void beginFrame(Node node) {
    // Called on the canvas right after setQuad has set its rectangle (its clip area) to the city
    // view's (possibly narrowed) one: that area is cleared to black before the world is drawn
    // into it again.
    refreshBounds(node);
    Graphics graphics = (Graphics) node.slots[2];
    graphics.setColor(0, 0, 0);
    graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
  }

  public static void buildIndex(byte tier, Node node) {
    // Refills the given tier of the type-213 id pool: ids 0..width-1 in int[] slots[3] from the
    // tier start, and the live count in int[] slots[4].
    int start = sumTiers(tier);
    int width = tierWidth(tier);
    int[] ids = (int[]) node.slots[3];
    for (int i = 0; i < width; i++) {
      ids[start + i] = i;
    }
    ((int[]) node.slots[4])[tier] = width;
  }

  public static void cancel(Node node) {
    if (node.opcode == 224) {
      // The overview lets go of the panel that fire opened over a building (slots[8], an 85 in
      // its panel list, slots[11]), as a panel is let go of (CityLogic.dispose); with none open
      // nothing changes.
      Node panel = (Node) node.slots[8];
      if (panel != null) {
        removeFromOwner(panel, (Node) node.slots[11]);
        releaseNode((Node) panel.slots[2]);
        node.slots[8] = null;
      }
      return;
    }
    // The city screen (80) lets go of its panel (slots[11], the 85 that runOpcode 2 and 3 open:
    // the build list or a building's panel) as runOpcode 4 and 6 let go of theirs: out of its
    // list, its screen released (CityLogic.dispose).
    // Keys it still holds (its screen's slots[7], the head relinkChain kept: a panel closed by
    // CityLogic.close) go back first, as setFlagState gives them back.
    Node panel = (Node) node.slots[11];
    if (panel != null) {
      removeFromOwner(panel, node);
      Node screen = (Node) panel.slots[2];
      if (screen.slots[7] != null) {
        relinkChain((Node) screen.slots[7]);
        screen.slots[7] = null;
      }
      releaseNode(screen);
      panel.slots[2] = null;
      node.slots[11] = null;
    }
  }

  public static boolean canMove(Node node) {
    // The town's list (226) holds a type to go where the pointer's building stands (runOpcode
    // 12): the build list's choice (CityLogic.setItemCode), 51 for none, as the picker leaves it
    // before it opens a building's own panel (CityLogic.flushLayer).
    return getShortSlot0(0, node) != 51;
  }

  public static Node cellAt(int x, int y, Node node) {
    // What stands on the map's (21) cell, null for nothing.
    return findAt(x, y, node);
  }

  public static void centerIn(short x, short y, int width, int height, Node node) {
    // The widget (x in kind, y in argCount, width in short 0, height in flags) is put in the
    // middle of the box at (x, y) of the given width and height.
    CityLogic.setCoordinates((short) (x + (width - CityLogic.getFirstShort(node)) / 2),
        (short) (y + (height - CityLogic.getParam(node)) / 2), node);
  }

  public static boolean checkReady(Node node) {
    return node.slots[1] != null;
  }

  public static int clampLevel(int level, Node node) {
    // A level (CityLogic.nextLevel) goes no higher than the node's top level (int 0).
    int top = getIntSlot0(0, node);
    return level > top ? top : level;
  }

  public static byte classifyLevel(Node node) {
    // The class of a city's level record (59), which runOpcode 5 keeps in its flags
    // (computeFlags; its sign picks the cue, CityLogic.playSoundFor).
    return (byte) node.flags;
  }

  public static void cleanup(Node node) {
    // A finished node (finish) lets go of what it points at; the node itself stays for
    // CityLogic.release.
    for (int i = 1; i < node.slots.length; i++) {
      node.slots[i] = null;
    }
  }

  public static void clear(Node node) {
    // A screen starts over with no children (CityLogic.reset, as createBuffer and
    // createChildPanel give a new one its array): a new array, the count (int 0) at 0.
    CityLogic.createChildPanel(node);
    CityLogic.setInt(0, 0, node);
  }

  public static boolean clearEntry(int command, Node node) {
    if (CityLogic.frozen) {
      return false;
    }
    // The command (a button let go, a screen's timer run out) is offered to the screen
    // node, and from there to the context's dispatcher.
    return matchesOp(command, node);
  }

  public static void clearFrame(Node node) {
    // The language changes (matchesOp, case 30): a city that the loader (195) has read was read in
    // the old language's packs, so the loader goes back to its first step and reads it again.
    // From the menus it holds none (the language row is hidden in a game, Node(true, 153)).
    if (CityLogic.isLoaded(node)) {
      node.flags = 0;
    }
  }

  public static void clearMarks(Node node) {
    // A city (9) pays for the type it places as it goes down (shiftBack, the price canFold
    // weighs), unless its town's list (226) was marked as paid when the type was taken (its depth,
    // tryMerge); the mark is cleared.
    Node types = CityLogic.getRef0((Node) node.slots[2]);
    if (!hasType(types)) {
      shiftBack(node);
    }
    types.depth = 0;
  }

  public static void startShowTracks(Node node) {
    // The built screen is shown: the show track of each of its 152s (played by the 149 in
    // slots[2][0]) runs from now on with the context's frames (CityLogic.isReady waits for it).
    boolean panel = isPanelScreen(node);
    for (int i = 0; i < (panel ? getIntSlot6(0, node) : getIntSlot0(0, node)); i++) {
      Node child = ((Node[]) node.slots[panel ? 8 : 2])[i];
      if (child.opcode == 152) {
        applyRootSettings(((Node[]) child.slots[2])[0]);
      }
    }
  }

  public static void clearPending(Node node) {
    if (CityLogic.suspended) {
      return;
    }
  }

  public static void clearResources(Node node) {
    // The variant's entry (slots[7]) and its picture (slots[8]) go before the next variant is
    // loaded in their place (CityLogic.applyVariantOffset).
    node.slots[7] = null;
    node.slots[8] = null;
  }

  public static void clearSlots(Node node) {
    // A 33 that is let go stops playing: its 159 (slots[2]) leaves the context's update list. A
    // pulse (108) leaves it itself, as at the end of its pulse (CityLogic.update, case 108).
    CityLogic.removeFromUpdates(node.opcode == 33 ? (Node) node.slots[2] : node);
  }

  public static void clearSubtree(Node node) {
    // Only the warm-ups of 114 and 226 (runInstruction, frozen or busy set) call this: nothing
    // runs past this guard.
    if (CityLogic.frozen || CityLogic.busy) {
      return;
    }
  }

  public static void clearTree(Node node) {
    // A step ends: the sims' counts of the pass are taken (refreshCounts, its shares moving
    // toward them), and the pass (114, int 1 of int 7 visited, processBlocks) starts again, its
    // first visit rolling the sickness and the start anew (depth 0).
    if (node.opcode == 2) {
      clearTree((Node) node.slots[1]);
    } else if (node.opcode == 114) {
      CityLogic.refreshCounts(false, node);
      CityLogic.setInt(1, 0, node);
      node.depth = 0;
    }
  }

  public static void clearTreeNode(Node node) {
    if (CityLogic.frozen) {
      return;
    }
  }

  public static void clearTreeRoot(Node node) {
    if (CityLogic.locked) {
      return;
    }
  }

  public static void replayFromStart(Node node) {
    // A player (33) or a sequence (149) plays again from its start: the sequence's clock (int 2)
    // goes back to 0 and the player joins the context's update list.
    Node sequence = node.opcode == 33 ? (Node) node.slots[3] : node;
    CityLogic.setInt(2, 0, sequence);
    applyRootSettings(node);
  }

  public static int codeOf(Node node) {
    // The code the limit's offsets are read by (CityLogic.computeLimitOffset).
    return node.argCount;
  }

  public static void collectMatches(Node node) {
    if (CityLogic.busy) {
      return;
    }
  }

  public static void commitEntry(Node node) {
    if (CityLogic.suspended) {
      return;
    }
    // The city screen (80) lets go of its tool (slots[10]), the mode that a registered kind
    // (CityLogic.tryShowHint) set up, before it starts afresh or takes another: a tool that
    // was shown (its flags) is hidden and the keys go back where they were (CityLogic.applyMode),
    // and the screen it built (its stage 1 on; a hint's popup 38) leaves the view.
    Node tool = (Node) node.slots[10];
    if (tool != null) {
      if (tool.flags != 0) {
        CityLogic.applyMode(false, tool);
      }
      if (getIntSlot0(1, tool) != 0) {
        CityLogic.releaseSubobject(tool);
      }
      // A hint whose popup has not come in yet lets go of its timer (slots[3]), as its own end
      // does (CityLogic.routeEvent, case 150).
      if (tool.opcode == 150) {
        Node timer = (Node) tool.slots[3];
        timer.slots[1] = null;
        CityLogic.setInt(0, -1, timer);
      }
    }
    node.slots[10] = null;
  }

  public static void completeTask(Node node) {
    // A timer (33) has run out: it leaves the context's frames (start).
    CityLogic.removeFromUpdates(node);
  }

  public static int computeBase(byte choice, Node node) {
    // An event's choices take 13 cells each: the funds, the modifiers' value and the depths of
    // the 11 modifier steps (matchesOp, case 203).
    return choice * 13;
  }

  public static short computeFlags(Node node) {
    // The city's mood (59): the sign of its level (int 1, -100..100), which picks the cue played
    // on entering the city (CityLogic.playSoundFor).
    int level = getIntSlot0(1, node);
    return (short) (level > 0 ? 1 : level < 0 ? -1 : 0);
  }

  public static void computeSize(Node node) {
    if (CityLogic.skipRelease) {
      return;
    }
  }

  public static byte computeWeight(byte code, Node node) {
    if (CityLogic.frozen) {
      return 0;
    }
    // The cost of advice on the sims' (114) measure (resolveIndex, as scoreOption's 3 to 6 band
    // for the stats): the lower its percentage, the more the advice is wanted; 6 is never chosen.
    return CityLogic.pickByThreshold(CityLogic.percentage(code, node), 25, 50, 75, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
  }

  public static void confirm(Node node) {
    // The settings' hint record (136): the hint shown (its flags, CityLogic.tryShowHint) has
    // been read, and none is showing (10).
    node.flags = 10;
  }

  public static Node copyData(Node tailText, Node headText) {
    // New text node holding headText's text followed by tailText's text (both zero-terminated byte[]
    // in slot 0, as CityLogic.bytesEqual/cStringLength read them).
    byte[] head = (byte[]) headText.slots[0];
    byte[] tail = (byte[]) tailText.slots[0];
    int headLength = CityLogic.cStringLength(head);
    int tailLength = CityLogic.cStringLength(tail);
    byte[] joined = new byte[headLength + tailLength + 1];
    System.arraycopy(head, 0, joined, 0, headLength);
    System.arraycopy(tail, 0, joined, headLength, tailLength);
    joined[headLength + tailLength] = 0;
    return new Node(joined);
  }

  public static void openScreen(Node screen, Node action) {
    // The action node (229, 242) opens screen on top of its list of open screens
    // (slots[1], see CityLogic.appendItem) and queues it on its screen switcher (slots[2]), as
    // the boot action -105 does with its top screen.
    CityLogic.appendItem(screen, (Node) action.slots[1]);
    CityLogic.addToList(screen, (Node) action.slots[2]);
  }

  public static void countMatchingNodes(Node node) {
    if (CityLogic.locked) {
      return;
    }
  }

  public static int countOf(int index, Node node) {
    // The buildings of a town's row (226, shorts in slots[5]); the count in an int of others.
    if (node.opcode == 226) {
      return ((short[]) node.slots[5])[index];
    }
    return getIntSlot0(index, node);
  }

  public static void createAt(short value, int value2, int value3, boolean flag, Node node) {
    if (CityLogic.cancelled) {
      return;
    }
  }

  public static Node createNode(int id, Node node) {
    // A pack is asked for in the current language, the depth of the context's language node in
    // slot 19. compileNode builds or finds the pack (node is the manager, type 24) and loads or
    // queues it; the handle keeps the id in int 0 and the language in depth, so checkOperands
    // case 198 can compare it with the language and applyState can release the same entry.
    byte language = (byte) getOwnerByte((Node) getCurrentContext().slots[19]);
    return new Node(id, compileNode(id, language, node), language);
  }

  public static Object readSimPool(Node input, Node buildingTable) {
    if (CityLogic.frozen) {
      return null;
    }
    // The sims of a saved city (Node 114), read from input as CityLogic.encodeNode (case 114)
    // wrote them after the building table (buildingTable): their count, two of its counters, the count of
    // each of the seven lot types (its sims' lot types are not kept), then ints 4 and 3.
    Node pool = new Node(114);
    CityLogic.addCount(readShort(input), pool);
    ((int[]) pool.slots[3])[2] = readShort(input);
    ((int[]) pool.slots[3])[3] = readShort(input);
    for (int i = 0; i < 7; i++) {
      readShort(input);
    }
    CityLogic.setInt(4, CityLogic.readByte(input), pool);
    CityLogic.setInt(3, CityLogic.readByte(input), pool);
    return pool;
  }

  public static void deactivate(Node node) {
    if (node.opcode == 12) {
      // The scenario holder (12, CityLogic.tick): its scenario's months ran out before its goal
      // was met, so the chooser does not mark it won.
      ((boolean[]) node.slots[0])[getIntSlot0(0, (Node) node.slots[1])] = false;
      return;
    }
    // A node disabled while the focus (the context's slots[6], setEnabled) lies inside it: the
    // focus goes to its parent, as relinkChain moves it.
    Node parent = CityLogic.getSelectedChild(node);
    if (parent != null) {
      relinkChain(parent);
    }
  }

  public static void decrementPending(Node node) {
    // The common part of a screen's step (CityLogic.update): its children (slots[2], counted in
    // int 0) take a step without time passing, as processNode's default does.
    for (int i = 0; i < getIntSlot0(0, node); i++) {
      CityLogic.update(0, 0, ((Node[]) node.slots[2])[i]);
    }
  }

  public static void detachSprites(Node node) {
    // Opcode 84 (the only caller's type): drop the frame set and release entry 21, as releaseNode does.
    node.slots[0] = null;
    CityLogic.applyState((Node) node.slots[1], getFooter(getCurrentContext()));
    node.slots[1] = null;
    node.slots[2] = null;
  }

  public static String detectLocale(String[] codes, simcitysocieties application) {
    // The phone's language (the first two letters of microedition.locale), if it is one of the
    // given codes; "fail" otherwise.
    String locale = System.getProperty("microedition.locale");
    if (locale != null && locale.length() >= 2) {
      String language = locale.substring(0, 2).toLowerCase();
      for (int i = 0; i < codes.length; i++) {
        if (codes[i].equals(language)) {
          return language;
        }
      }
    }
    return "fail";
  }

  public static void discardNode(Node node) {
    if (CityLogic.suspended) {
      return;
    }
  }

  public static void dismiss(Node node) {
    // The city screen (80) ends its hint (slots[10]): the hint's popup is hidden and the keys go
    // back where they were (CityLogic.applyMode), and the screen lets go of it (commitEntry).
    CityLogic.applyMode(false, (Node) node.slots[10]);
    commitEntry(node);
  }

  public static void drawAt(Object target, byte colour, int x, int y, byte frame, Node node) {
    if (CityLogic.visible) {
      return;
    }
    // A cell of the map view (210): the frame (where the cell lies in its building,
    // updateMinimap) of the sheet of its colour (pack 131 entries 1..8, slots[10]) at
    // (x, y).
    FrameData sheet = ((FrameData[]) node.slots[10])[colour];
    if (sheet != null) {
      drawFrame(frame, (Node) target, (short) x, (short) y, (short) 0, (short) 0, false, false, sheet);
    }
  }

  public static void drawStretchedTile(Node target, int frame, int x, int y, int width, int height, boolean alongX, boolean alongY, Node widget) {
    // The border and fill parts of the frame widgets (1, 35, 40, 221, 236): the frame of the
    // widget's sheet in slots[4] (as CityLogic.addSpriteFrom draws the corners) is repeated over
    // width x height at (x, y), along x when alongX and along y when alongY. drawFrame
    // does the repeating when either flag is set, as for the tiled sprites of opcode 184.
    drawFrame(frame, target, (short) x, (short) y, (short) width, (short) height, alongX, alongY, (FrameData) widget.slots[4]);
  }

  public static void enqueue(Node next, Node current, Node switcher) {
    // Starts the switch of the screen switcher (opcode 160) from current, the screen it
    // shows, to next: current goes to slots[3] to be torn down, next to slots[1] to be built, and
    // the switcher is stepped (its 159 in slots[4] on the context's update list) until next is
    // placed (CityLogic.update, case 160). The keys leave current at once (CityLogic.closeMenus):
    // the key that asked for the switch goes on no further into it (toggleSlot), and none
    // reaches it while it is torn down; next shows and takes them (CityLogic.showNode).
    if (current != null) {
      switcher.slots[3] = current;
      switcher.slots[0] = null;
      CityLogic.closeMenus(getCurrentContext());
    }
    switcher.slots[1] = next;
    applyRootSettings((Node) switcher.slots[4]);
  }

  public static void ensureCapacity(int capacity, Node node) {
    // A text (163) has room for capacity bytes and its terminating 0 (insertByte).
    byte[] text = (byte[]) node.slots[0];
    if (text.length < capacity + 1) {
      byte[] grown = new byte[capacity + 1];
      System.arraycopy(text, 0, grown, 0, text.length);
      node.slots[0] = grown;
    }
  }

  public static int evaluateDelta(byte code, Node node) {
    if (CityLogic.finished) {
      return 0;
    }
    // The city's measure of an advice code (computeRatio): between two codes of one cost,
    // chooseAction takes the one whose measure is lower.
    return computeRatio(code, node);
  }

  public static void fillRange(byte value, byte value2, Node node) {
    if (CityLogic.frozen) {
      return;
    }
  }

  public static Node find(short index, int type, Node node) {
    // Entry index of the node's objects (CityLogic.getObject) when it is a node of the given type
    // (CityLogic.findEntry asks for a city screen, 80), else none.
    Object entry = CityLogic.getObject(index, node);
    return entry instanceof Node && ((Node) entry).opcode == type ? (Node) entry : null;
  }

  public static Node findByType(int type, Node node) {
    // The first widget shown in node (its list: head slots[4], next slots[1]) that is of the
    // given type or built on it (CityLogic.isAncestor); null when there is none.
    for (Node child = (Node) node.slots[4]; child != null; child = (Node) child.slots[1]) {
      if (CityLogic.isAncestor(child.opcode, (short) type)) {
        return child;
      }
    }
    return null;
  }

  public static Node buildingTypeName(short type, Node node) {
    // The name of the building type: entry type of the tile set's (198) texts in the
    // context's language (pack 219, its slots[3]).
    return (Node) CityLogic.getObject(type, (Node) ((Node) node.slots[3]).slots[1]);
  }

  public static byte findSlot(Node node) {
    // The grade (field 4, -3..3) of the building type that a town (2) holds to place (its
    // object table's short 0) in the city's types (198).
    return (byte) CityLogic.getIntFromArray(getShortSlot0(0, (Node) node.slots[0]), 4, getSlot1Node(getStatusPanel(getCurrentContext())));
  }

  public static void finish(boolean flag, Node node) {
    // The city screen (80) after its pointer took or let go of something: the camera goes after
    // it (scanDirections) and the soft keys say what can be done (CityLogic.finish).
    scanDirections(flag, node);
    CityLogic.emitOperands(node);
  }

  public static void finishRows(Node node) {
    if (CityLogic.skipRelease) {
      return;
    }
  }

  public static Node getBuffer(Node node) {
    // A city's state machine (101): its 206 (slots[3]), which keeps the 214 it drew.
    return (Node) node.slots[3];
  }

  public static Node getBuildingAt(int x, int y, Node node) {
    // The map object (building or other) on the map's (21) cell, null for none.
    return findAt(x, y, node);
  }

  public static int getCell(int index, Node node) {
    // Cell index of an event's (214, 144) table: the int table first in its pack (slots[2]).
    return CityLogic.getTableInt(index, (Node) CityLogic.getObject(0, (Node) node.slots[2]));
  }

  public static int getColumn(Node node) {
    return getIntSlot0(1, node);
  }

  public static int getCostValue(Node node) {
    // A building's price, that of its type in its tile set (slots[4]).
    return CityLogic.getPriceAt(node.kind, (Node) node.slots[4]);
  }

  public static byte getDirection(Node node) {
    // What setDirection stored: the language code of the context's Node 47 and of the pack
    // manager's per-language tables.
    return (byte) node.depth;
  }

  public static boolean wasMet(int outcome) {
    // Whether a decided scenario (CityLogic.getOutcome) was met: the city's state machine (101,
    // CityLogic.syncPalette) then takes state 5 on page 2, else state 9 on page 1.
    return outcome == 1;
  }

  public static int getFirstItem(Node node) {
    // The city loader's (195) chosen scenario (int 0).
    return getIntSlot0(0, node);
  }

  public static int getId(Node node) {
    return (byte) node.depth;
  }

  public static Node getItem(int number, Node node) {
    // A town's (226) building by its number over the rows in turn (row 0 first).
    int row = 0;
    while (number >= ((short[]) node.slots[5])[row]) {
      number -= ((short[]) node.slots[5])[row];
      row++;
    }
    return ((Node[][]) node.slots[4])[row][number];
  }

  public static Node getItemTable(Node node) {
    // Reached only through applyItem, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (CityLogic.dirty) {
      return null;
    }
    return null;
  }

  public static int getLevel(Node node) {
    return (byte) node.flags;
  }

  public static int getLevel(byte levelKind, Node node) {
    // The level of kind levelKind (CityLogic.nextLevel): the node's int of that index.
    return getIntSlot0(levelKind, node);
  }

  public static int getNode(int value, Node node) {
    // Reached only through CityLogic.setByIndex, which only the 226's warm-up
    // (runInstruction, busy set) calls: nothing runs past this guard.
    if (CityLogic.busy) {
      return 0;
    }
    return 0;
  }

  public static int getOwnerByte(Node node) {
    return (byte) node.depth;
  }

  public static int getPeriod(Node node) {
    // A city's (9) year, from its month count (int 3, CityLogic.getIndexValue).
    return CityLogic.getIndexValue(node) / 12;
  }

  public static int getPopulation(Node node) {
    // A building's (its type in kind, the types in slots[4]) first amount, field 1 of its type
    // (CityLogic.getPrimary, which nothing else called).
    return CityLogic.getPrimary(node.kind, (Node) node.slots[4]);
  }

  public static Node getPrices(Node node) {
    // The building types (198) of a city's loader (195, slots[1]), whose entries hold the prices
    // (CityLogic.getPriceAt); a city (9) reaches them through its loader (slots[6]).
    if (node.opcode == 9) {
      node = (Node) node.slots[6];
    }
    return (Node) node.slots[1];
  }

  public static byte getRating(int level) {
    // A city's level (-100..100, CityLogic.getDifficulty) on the scale of the types' grades
    // (-3..3): a third of the way is one step.
    return (byte) (level * 3 / 100);
  }

  public static int getResources(Node node) {
    // The language the context's packs are asked for in (createNode).
    return getOwnerByte((Node) node.slots[19]);
  }

  public static Node getRoot() {
    return (Node) CityLogic.activeNode.slots[2];
  }

  public static Object getRoot(Node node) {
    // The city holder's (195) map (21), which the overview screen (224) shows and walks.
    return getPrimaryTarget(node);
  }

  public static int getRow(Node node) {
    return getIntSlot0(2, node);
  }

  public static int getRowHeight(Layout layout) {
    return getHandle(layout) + layout.lineSpacing;
  }

  public static Node getSecondNode(Node node) {
    // The city loader's (195) pointer: its map's Node 67 (CityLogic.getSibling).
    return CityLogic.getSibling(getPrimaryTarget(node));
  }

  public static int getFarSideX(Node node) {
    // The walker list's (129) int 6: the x of the rectangle's far side (rebalanceSlots).
    return getIntSlot0(6, node);
  }

  public static int getSize(Node node) {
    // The cells a map object covers (its side, sizeOf, squared): 4 or more for a large one.
    return sizeOf(node) * sizeOf(node);
  }

  public static void ensureCodeCapacity(int capacity, Node node) {
    // A list of codes (207) holds at least capacity ints in slots[1], growing by at least its step
    // (int 0) and keeping its first int 1 entries, as CityLogic.ensureCapacity grows a 130.
    int[] old = (int[]) node.slots[1];
    int size = old == null ? 0 : old.length;
    if (size >= capacity) {
      return;
    }
    if (capacity - size < getIntSlot0(0, node)) {
      capacity = size + getIntSlot0(0, node);
    }
    int[] grown = new int[capacity];
    for (int index = 0; index < getIntSlot0(1, node); index++) {
      grown[index] = old[index];
    }
    node.slots[1] = grown;
  }

  public static int getSpecialCount(Node node) {
    // The map's large object (type 50, CityLogic.isSpecial) houses no sims of its own: its panel
    // counts the sims of the current city's town (its 114, int 7, as countLocals reads it).
    Node town = CityLogic.getSprite(CityLogic.getRef3(getStatusPanel(getCurrentContext())));
    return countLocals((Node) town.slots[1]);
  }

  public static int getStat(byte stat, Node node) {
    // The stat of a city (9): 0..4 the five values of its stats node (92, slots[6], as
    // CityLogic.lookupLevel reads them), 5..9 the five counts in its slots[4].
    Node stats = getStats(node);
    if (stat < 5) {
      return getIntSlot6(stat, stats);
    }
    return ((int[]) stats.slots[4])[stat - 5];
  }

  public static int getState(Node node) {
    // The state of what a map's pointer (67) selects: a building (CityLogic.createNode) starts at
    // 0 (CityLogic.init); the view draws one in state 1 over the others (renderCommand).
    return (byte) node.argCount;
  }

  public static Node getStats(Node node) {
    // The stats (92) of a city (9, in its slots[1]); any other node (its town, the context) has
    // the current city's.
    if (node.opcode != 9) {
      node = CityLogic.getRef3(getStatusPanel(getCurrentContext()));
    }
    return (Node) node.slots[1];
  }

  public static int getStyle(byte code) {
    // The text style of a code (CityLogic.createPercent: 37, a percent); the code serves as
    // its style.
    return code;
  }

  public static Node getTargetHelper(int x, int y, Node node) {
    // What stands on cell (x, y) of a city's map (21): the first of its objects that
    // holds the cell (findAt), for the map's pointer to select (selectAtCell).
    return findAt(x, y, node);
  }

  public static int getTile(int value, Node node) {
    // Reached only through updateTextScroll, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (CityLogic.dirty) {
      return 0;
    }
    return 0;
  }

  public static Node getTitle(short type, Node node) {
    // The title of a building's panel: the name the build list shows for its type
    // (CityLogic.getItemName).
    return CityLogic.getItemName(type, node);
  }

  public static short getValue(Node node) {
    // The second coordinate, as CityLogic.getAltitude gives the first: a path node (169) keeps its
    // cell y there (its x in kind), as setCoordinates sets both. A scrolling canvas (104, 137, 166)
    // reports the y of the first child of its content list in slots[7].
    if (node.opcode == 169) {
      return node.argCount;
    }
    return CityLogic.getChildAt(0, (Node) node.slots[7]).argCount;
  }

  public static Node getViewport(Node node) {
    return ((Node[]) node.slots[6])[CityLogic.getSlotInt(1, node) - 1];
  }

  public static int getX(Node node) {
    return getShortSlot0(3, node);
  }

  public static int getY(Node node) {
    return getShortSlot0(4, node);
  }

  public static Node getZone(Node node) {
    // A city's (9) state machine (101, slots[3]), whose 213 (getNext) holds the stat that fell low.
    return (Node) node.slots[3];
  }

  public static boolean handleDefault(Node node) {
    // A tool or hint of the city screen (52, 107, 150, 175, 202) takes no action of its own on a
    // key let go; the screen's list gets it (CityLogic.handleAction, case 80).
    return false;
  }

  public static boolean rollBelow(int chance) {
    // A roll of 0..99 under the chance in percent.
    return CityLogic.randomShort((short) 0, (short) 99) < chance;
  }

  public static boolean hasLinkedChild(Node node) {
    // The screen a panel built (CityLogic.attachChild, slots[2]) has what it asked for.
    return node.slots[2] != null && checkOperands((Node) node.slots[2]);
  }

  public static boolean hasPending(Node node) {
    // A city's state machine (101) has a pop-up to show when its 213 (slots[1]) draws a 144 for a
    // stat that has fallen low, or else its 206 (slots[3]) a 214 (each keeps it in its slots[0];
    // process looks at them in this order).
    return tryAssignToken((Node) node.slots[1]) || takeFromSlot((Node) node.slots[3]);
  }

  public static boolean hasResult(Node node) {
    // The scenario holder (12) has a scenario (208, slots[1]; see replaceSlot).
    return node.slots[1] != null;
  }

  public static boolean hasSelection(int scenario) {
    // The scenario of that index (owner; -1: none) is marked won in the chooser's list (the
    // context's scenario holder 12, its slots[0], as activate marks it).
    return scenario != -1 && CityLogic.getFlag(scenario, CityLogic.getRef5(getStatusPanel(getCurrentContext())));
  }

  public static boolean hasZoneAt(int x, int y, Node node) {
    // The map object on the cell is a zone tile: a tile marker (146) of kind 3 (updateEdges).
    Node found = findAt(x, y, node);
    return found != null && found.opcode == 146 && found.kind == 3;
  }

  public static void hide(Node node) {
    // A timer (33: the bank panel's, a 90's) stops: its entry (slots[2]) leaves the context's
    // update list, as when it ends (completeNode).
    CityLogic.removeFromUpdates((Node) node.slots[2]);
  }

  public static void initChildren(Node node) {
    // Opcode 242 (and 229): slot 1 is the list of open screens (opcode 148, the top one is shown;
    // CityLogic.appendItem, topScreen), slot 2 the screen switcher (opcode 160) that the screen
    // to show is queued on (CityLogic.addToList from applyAction).
    node.slots[1] = new Node(148);
    node.slots[2] = new Node(160);
  }

  public static void initDefaults(Node node) {
    // Base of every widget (opcode 179 and its subclasses 7, 10, 36, 109, 111, 145, 170, ...): a
    // new widget is visible. Its rectangle (kind, argCount, short 0, flags) and its links (slot 1
    // next sibling, slot 2 parent) start empty.
    node.depth = 1;
  }

  public static void initHandler(Object object, Node node) {
    if (CityLogic.cancelled || CityLogic.dirty) {
      return;
    }
  }

  public static void initSlot(byte index, Node node) {
    // The indices of a city's state machine (213): triple index (slots[4], [2] and [1]) starts
    // empty.
    ((int[]) node.slots[4])[index] = 0;
    ((int[]) node.slots[2])[index] = 0;
    ((byte[]) node.slots[1])[index] = 0;
  }

  public static void initSlots(Node node) {
    // A city's scene (46, 228; CityLogic.initTables asked for its packs): the sprite sheets of the
    // 50 building types, entries 0..49 of pack 11 (in slots[5]), go in slots[2], and the sheet
    // of pack 17 (in slots[6]) in slots[1]; hasValidHandler checks both.
    for (int i = 0; i < 50; i++) {
      ((FrameData[]) node.slots[2])[i] = (FrameData) CityLogic.getObject(i, (Node) node.slots[5]);
    }
    node.slots[1] = (FrameData) CityLogic.getObject(0, (Node) node.slots[6]);
  }

  public static void initState(boolean flag, Node node) {
    // A 101 starts in state 0 (flags, see setState), its flag kept in depth (both are saved).
    node.depth = (short) (flag ? 1 : 0);
    node.flags = 0;
    // Its parts, as CityLogic.readNode makes them from a saved city: the key (151), the stats
    // (206), the indices (213) and the pages (164).
    node.slots[0] = new Node(151);
    node.slots[3] = new Node(206);
    node.slots[1] = new Node(213);
    node.slots[2] = new Node(164);
  }

  public static void initSubNodes(byte id, int pack, int firstCommand, int secondCommand, int firstLabel, int secondLabel, Node node) {
    // A dialog screen (23, 48, 173): its id in flags, its pack in int 1, and its children: the
    // frame (slots[11], CityLogic.initLinks gives it the dialog's panel), in slots[12] the
    // soft-key bar with the two commands and the pack objects that label them, and the 152 in
    // slots[9].
    CityLogic.setInt(1, pack, node);
    node.flags = id;
    node.slots[11] = new Node(true, true, 192);
    CityLogic.addChild((Node) node.slots[11], node);
    node.slots[12] = new Node(node, firstCommand, secondCommand, firstLabel, secondLabel, 181);
    CityLogic.addChild((Node) node.slots[12], node);
    node.slots[9] = new Node(152);
    CityLogic.addChild((Node) node.slots[9], node);
  }

  public static void initSubTreeA(Node node) {
    // A panel's screen (38, 62, 76, 124, 155, ...: its ints in slots[6], its children in slots[8])
    // asks for its pack (int 1, resetTo): the handle goes to slots[9], the pack whose objects its
    // rewrite reads to slots[10]. Its children ask for theirs too (as processFrame for the menus).
    Node footer = getFooter(getCurrentContext());
    node.slots[9] = createNode(getIntSlot6(1, node), footer);
    node.slots[10] = (Node) ((Node) node.slots[9]).slots[1];
    for (int i = 0; i < getIntSlot6(0, node); i++) {
      rewriteNode(((Node[]) node.slots[8])[i]);
    }
  }

  public static void initSubTreeB(Node node) {
    // A screen asks for its pack (int 1): the handle goes to slots[3], the pack whose objects the
    // screen reads to slots[4]. Its children (slots[2], counted in int 0) are rewritten too.
    Node footer = getFooter(getCurrentContext());
    node.slots[3] = createNode(getIntSlot0(1, node), footer);
    node.slots[4] = (Node) ((Node) node.slots[3]).slots[1];
    for (int i = 0; i < getIntSlot0(0, node); i++) {
      rewriteNode(((Node[]) node.slots[2])[i]);
    }
  }

  public static void initTimer(Node node) {
    // A minimap's pointer (64) starts with no countdown (int 3): it seeks no target until a key
    // moves it (advanceMovement).
    CityLogic.setInt(3, 0, node);
  }

  public static void invalidate(Node node) {
    // What node shows has moved: the screen is painted again.
    CityLogic.markDirty(true, getCurrentContext());
  }

  public static boolean isAssigned(Node node) {
    // A city's scenario holder (12) has a goal when its slots[1] holds one (a 208; replaceSlot leaves
    // it empty for index 8).
    return node.slots[1] != null;
  }

  public static boolean isAttached(Node node) {
    // A 71 is attached while it links its target to the context (CityLogic.setVisible: its
    // depth); any other node while it sits in its parent's list (link: its parent in slots[2]).
    if (node.opcode == 71) return node.depth != 0;
    return node.slots[2] instanceof Node;
  }

  public static boolean isAvailable(Node node) {
    // The city (9) has the price of the type its town holds (canFold, as its build list's FIRE
    // asks before buying, tryMerge); the list shows the type's line, else its text for a type
    // it cannot pay for (CityLogic.showItemInfo).
    return canFold(node);
  }

  public static boolean isBlank(Node node) {
    // A text node (163) ends at the first zero byte, so a zero first byte is the empty text.
    return ((byte[]) node.slots[0])[0] == 0;
  }

  public static boolean isBlocked(Object side) {
    // A side (isEitherBlocked) is blocked while it is set (its depth).
    return ((Node) side).depth != 0;
  }

  public static boolean isBlockedSpecial(Node node) {
    // A 213 side starts at depth 6 (Node), its free state; any other depth blocks it.
    return node.depth != 6;
  }

  public static boolean isBlockedTile(byte tile) {
    // Tile category 4 (CityLogic.tileCategory): tile 43, the first frame of the terrain's fifth
    // sheet (CityLogic.drawTileAt), which a spawn tile (95..100) may become.
    return tile == 43;
  }

  public static boolean isBusy(Node node) {
    // A screen switcher (opcode 160) is busy while a screen is being built (slots[1]) or torn
    // down (slots[3]).
    return hasPendingAction(node) || node.slots[3] != null;
  }

  public static boolean isComplete(Node node) {
    // A city (9) has shown what its state machine (101, slots[3]) had to show: back in its
    // state 0 (its argCount, NodeRewriter.setState), so the city screen takes the keys back.
    return !isSecondaryActive(node);
  }

  public static boolean isComposite(Node node) {
    // A composite node holds its part in slots[2] (CityLogic.primaryValue reads it there).
    return node.slots[2] instanceof Node;
  }

  public static boolean isDamaged(Node node) {
    // A building or the object table (226) is damaged while its flags are set (a disaster's
    // mark); a new one has none. A building on the map (8, 27, 75) keeps its cell in depth and
    // flags and its state in argCount (CityLogic.changeItem: 1 damaged, isEligible: 0 whole).
    if (node.opcode == 8 || node.opcode == 27 || node.opcode == 75) {
      return (byte) node.argCount != 0;
    }
    return (byte) node.flags != 0;
  }

  public static boolean isDone(Node node) {
    // The context's background city (Node 77) has been started: its stage (short 0) leaves 0 at
    // the start and goes back to 0 only when it is torn down (CityLogic.resetTiles).
    return getShortSlot0(0, node) != 0;
  }

  public static boolean isEmpty(Node node) {
    // The bank panel holder (106) has no tabs yet (its 79's slots[7], rewrite); a list of
    // candidates (130) has no entries (int 1).
    if (node.opcode == 106) {
      return ((Node) node.slots[1]).slots[7] == null;
    }
    return getIntSlot0(1, node) == 0;
  }

  public static boolean isEnabledFor(int setting) {
    // A setting (CityLogic.settingsOf) enables what it guards unless it is 0.
    return setting != 0;
  }

  public static boolean isFlipped(Node node) {
    // A map's pointer (64, 67) is flipped while its flags are set (hasNoValue: it holds a
    // value), which advance changes.
    return (byte) node.flags != 0;
  }

  public static boolean isFree(int x, int y, Node node) {
    // The grid is 96 cells wide; a set cell is free to build on (CityLogic.canPlaceAt).
    return CityLogic.cancelled ? false : ((boolean[]) node.slots[1])[x + y * 96];
  }

  public static boolean isFull(Node node) {
    // The city screen's bank panel holder (106) shows no bank (its flags, 1 from the start):
    // the view takes the whole height (CityLogic.updateStatusBar).
    return node.flags == 0;
  }

  public static boolean isGroundTile(byte tile) {
    // Buildable ground (tile category 0), which the terrain (111) draws before the other tiles.
    return CityLogic.tileCategory(tile) == 0;
  }

  public static boolean isHidden(Node node) {
    // A town's list of types (226) is hidden while it shows no category: kind 3, as it is made
    // (the picker's categories set 0 to 2, setCode).
    return (byte) node.kind > 2;
  }

  public static boolean isLinked(int scenario) {
    // A city runs a scenario unless its index is 8, the one with no goal (replaceSlot).
    return scenario != 8;
  }

  /** A part of a city (tile set, map, scenario holder, city) whose resources are all read. */
  public static boolean isLoaded(Node node) {
    return checkOperands(node);
  }

  public static boolean isLocked(Node node) {
    // A city (9) is held (its depth, isFlagged, as tickTimer reads it).
    return isFlagged(node);
  }

  public static boolean isOccupied(int x, int y, Node node) {
    // A cell of the build area is occupied when it is not free ground in the map's flags (roads,
    // water, the cells of its buildings: fillGridNegative) or one of the map's objects covers it.
    if (!isInRange(x, y)) {
      return false;
    }
    return !((boolean[]) node.slots[1])[x + y * 96] || findAt(x, y, node) != null;
  }

  public static boolean isOpen(Node node) {
    // A stream reader (98) is open when selectFrame found its chunk; a missing resource leaves
    // slot 3 null.
    return node.slots[3] != null;
  }

  public static void isReady2(Node node) {
    if (CityLogic.finished) {
      return;
    }
  }

  public static boolean isLoadingScreenUp(Node node) {
    // The context's loading screen (71) is up (CityLogic.setVisible keeps it in depth).
    return node.depth != 0;
  }

  public static boolean isRegistered(Node node) {
    // A pack (31) at depth 1 is still waiting in the active task's queue (compileNode sets depth 1
    // when it queues it; restoreState moves it on at once when it loads it directly).
    return (byte) node.depth == 1;
  }

  public static boolean isRoadTile(byte tile) {
    // A road (28..29, tile category 2).
    return 28 <= tile && tile <= 29;
  }

  public static boolean isRunning(Node node) {
    // A node's phase (its flags, setPhase) between 2 and 4: CityLogic.tick counts its steps in
    // phases 1 to 3 and ends a running one (phase 4) after 45 of them.
    return (byte) node.flags == 3;
  }

  public static boolean isShown(Node node) {
    // The city view (97) is shown while its short 7 is set (its constructor sets it).
    return getShortSlot0(7, node) != 0;
  }

  public static boolean isSingle(Node node) {
    // What the map's pointer selects stands alone unless it holds a second object in slots[3],
    // which the city view then draws with it (CityLogic.renderCommand, case 97).
    return node.slots[3] == null;
  }

  public static boolean isSingleChild(Node node) {
    // A map's pointer (67) has selected what stands on its cell (slots[2], selectUnderPointer).
    return node.slots[2] != null;
  }

  public static boolean isSpecialNode(Node node) {
    // A city's time runs while it is not paused (its depth, CityLogic.setCityPaused).
    return node.depth == 0;
  }

  public static boolean isTutorial(Node node) {
    // A city is in its tutorial while the settings' hints (the 136 of the context's settings,
    // getSidePanel) are not all shown: its depth, which checkComplete keeps.
    return ((Node) getSidePanel(getCurrentContext()).slots[0]).depth != 0;
  }

  public static boolean isUnlocked(Node node) {
    // A city (9) offers the type its town holds (slots[2], findSlot: its grade, -3..3) while its
    // rating (getRating of its level) reaches the grade, as computeAmount weighs them: a positive
    // grade asks for a rating as high, a negative one for a rating as low; grade 0 always.
    byte grade = findSlot((Node) node.slots[2]);
    byte rating = getRating(CityLogic.getDifficulty(node));
    return grade > 0 ? rating >= grade : grade == 0 || rating <= grade;
  }

  public static boolean isUnlocked(int value) {
    // Reached only through CityLogic.refreshSelectionState, which only the 80's warm-up
    // (runInstruction, suspended set) calls: nothing runs past this guard.
    if (CityLogic.suspended) {
      return false;
    }
    return false;
  }

  public static boolean isValidLink(byte code, Node node) {
    // Whether a scenario's (208) goal sets the code: its cap of that stat (15 + code, codes 0
    // to 4) or its amount of resource code - 5 (20 + code - 5, codes 5 to 9) is not -127, the
    // mark of none (CityLogic.isRequirementMet).
    if (CityLogic.isBasicType(code)) {
      return CityLogic.getStat(15 + code, node) != -127;
    }
    return isMidRange(code) && getLevelStat((byte) (code - 5), node) != -127;
  }

  public static void link(Node parent, Node node) {
    // A shown node sits in its parent's list: the head in slots[4], the tail in slots[3], each
    // node's next in slots[1] and its parent in slots[2]. It leaves the list it is in first; a
    // null parent only takes it out.
    Node old = (Node) node.slots[2];
    if (old != null) {
      CityLogic.unlink(node, old);
    }
    node.slots[2] = parent;
    if (parent != null) {
      if (parent.slots[3] == null) {
        parent.slots[4] = node;
      } else {
        ((Node) parent.slots[3]).slots[1] = node;
      }
      parent.slots[3] = node;
    }
  }

  public static void linkChildNode(Node map, Node layer) {
    // A layer of a city view or of the background city gets the map it draws (Node 21) in
    // slots[6]: the terrain (111) its tiles, the scene (10, 36) the map's objects (renderBase).
    // The terrain then takes update steps until its sprite sheets are loaded and shows itself
    // (CityLogic.update, case 111).
    layer.slots[6] = map;
    if (layer.opcode == 111) {
      notifyUpdate(layer);
    }
  }

  public static void linkChildren(Object object, Object object2) {
    if (CityLogic.frozen) {
      return;
    }
  }

  public static void linkNodes(Node walkers, Node map, byte type, Node walker) {
    // A walker (138, 43, 197) of the city's walker list (129, walkers) keeps its type in short 0
    // (removeByType), the map in slots[2] and the list, whose slots[1] is the map and
    // whose ints 2..7 are the roads' rectangle, in slots[3] (processChildren, rebalanceSlots).
    setPrimaryValue(0, type, walker);
    walker.slots[2] = map;
    walker.slots[3] = walkers;
  }

  public static void lookupNode(int value, Node node) {
    if (CityLogic.busy) {
      return;
    }
  }

  public static void lookupNodeSame(int value, Node node) {
    if (CityLogic.suspended) {
      return;
    }
  }

  public static int lookupWidth(FrameData frameData, byte character, boolean flag, boolean measuring, boolean flag3, Layout layout) {
    // The width of the character's glyph in the font (layout is its glyph map, frameData its
    // frames): its advance (short 6), 0 for a character without a glyph. Measuring a
    // glyph that reaches past its advance (offset x, short 4, plus width, short 2) counts up to
    // its right edge.
    int index = CityLogic.lookup(character, layout);
    if (index == 255) {
      return 0;
    }
    int at = index << 3;
    int width = frameData.frames[at + 6];
    if (measuring && frameData.frames[at + 4] + frameData.frames[at + 2] > width) {
      width = frameData.frames[at + 4] + frameData.frames[at + 2];
    }
    return width;
  }

  public static int lowerOf(int value) {
    // The lower limit of kind value (CityLogic.computeLimitOffset, withinLimit): 16 a kind.
    return value * 16;
  }

  public static int makePair(byte direction, short x, short y) {
    // The cell one step from (x, y) in the given direction (buildRange), x in the high 16
    // bits and y in the low 16 (CityLogic.decodePair).
    short[] cell = buildRange(direction, x, y);
    return cell[0] << 16 | cell[1] & 0xffff;
  }

  public static void moveBetween(Node previous, Node current, int deeper) {
    // The keys moved from previous to current (relinkChain; deeper is how much deeper the new chain
    // is): event -128 goes up from previous with 0 (lost) and up from current with 1 (gained), as the
    // lists and buttons handle it.
    if (previous != null) {
      CityLogic.dispatch(previous, -128, 0, previous);
    }
    CityLogic.dispatch(current, -128, 1, current);
  }

  public static void moveTo(short dx, short dy, int x, int y, Node node) {
    // A part of the city screen (transferTo) goes to (x, y), the place of what it is
    // shown in, moved by (dx, dy).
    CityLogic.setCoordinates((short) (x + dx), (short) (y + dy), node);
  }

  public static void notifyUpdate(Node node) {
    // The node takes a step on every update of the context (its Node 149 in slots[8]).
    applyRootSettings(node);
  }

  public static void onChanged(Node node) {
    // The settings' hint record (136) is no longer all seen: the settings (29, getSidePanel) that
    // hold it are written again at the next save (CityLogic.encodeNode case 29 writes them while
    // their flags are set), as -114 marks them after resetting the hints.
    getSidePanel(getCurrentContext()).flags = 1;
  }

  public static int owner(Node node) {
    // The index of a city's (9) scenario: the 208 of its loader's (slots[6]) holder (12), its
    // int 0; -1 for the free city, whose holder has none.
    Node holder = CityLogic.getRef5((Node) node.slots[6]);
    if (!hasResult(holder)) {
      return -1;
    }
    return getIntSlot0(0, CityLogic.getNextSibling(holder));
  }

  public static int pendingCount(Node node) {
    // The steps still pending on a node (CityLogic.checkState), counted in its argCount.
    return node.argCount;
  }

  public static Node placeBuilding(short type, int x, int y, boolean flag, Node node) {
    if (CityLogic.cancelled) {
      return null;
    }
    // The building of the map's tile set (slots[4]) goes on the map's object list, the cells it
    // covers are no longer free and the zones around it spread (unlinkNode undoes both).
    Node building = CityLogic.createNode((Node) node.slots[4], type, x, y, flag);
    refreshTiles(building, true, node);
    fillGridNegative(building, node);
    CityLogic.updateEdges(x, y, sizeOf(building), node);
    return building;
  }

  public static void prepare(Node node) {
    // A node is given its layout (rewrite) before its target is resolved (relink,
    // CityLogic.refreshLink).
    rewrite(node);
  }

  public static void prepareList(Node node) {
    // The context's pack-group marker (opcode 61, context slot 24): flags 1 = the seven packs 125,
    // 126, 135, 202, 136, 128 and 117 are held, kind 1 = the three packs 3, 142 and 116 are held
    // (CityLogic.update, case 160). At the start neither group is held.
    node.flags = 0;
    node.kind = 0;
  }

  public static boolean probeCell(short type, int x, int y, Node node) {
    if (CityLogic.busy) {
      return false;
    }
    // A type can take the place of the town's (226) building whose corner is (x, y):
    // it is not locked (its grade) and its square holds no blocked tile there (areaFits).
    Node types = getSlot1Node(getStatusPanel(getCurrentContext()));
    return CityLogic.isUnlocked(type, types) && CityLogic.areaFits(x, y, CityLogic.getShortValue(type, types), getPrimaryTarget(getStatusPanel(getCurrentContext())));
  }

  public static void processFrame(Node node) {
    // The request of the 235 screens (the menus, dialogs and the city's panels built on it, as
    // its case in rewriteNode): the 139 screen's (initSubTreeB), then the front end's sound pack
    // (pack 3, cue 1's, CityLogic.ensureChild), except for the sound question (type byte 4).
    initSubTreeB(node);
    if (getTypeByte(node) != 4) {
      CityLogic.ensureChild(node);
    }
  }

  public static void processNode(Node node) {
    if (CityLogic.suspended || CityLogic.loaded) {
      return;
    }
  }

  public static void processRow(Node node) {
    if (CityLogic.skipRelease) {
      return;
    }
  }

  public static void processSelection(Node node) {
    if (CityLogic.locked) {
      return;
    }
  }

  public static Node progressOf(Node node) {
    // The context's background city (Node 77, slots[25]; getOverlay).
    return getOverlay(node);
  }

  public static void propagateFlag(boolean entered, Node node) {
    // The widget entered (true) or left (false) the context's display tree: a control that
    // leaves it (the 134 kind) is let go (setPressed keeps whether it is held down in short 6;
    // one let go after being held sends its command), down through the panels' display lists
    // (the 145 kind: head in slots[4], each node's next in slots[1]).
    if (!entered && CityLogic.isAncestor(node.opcode, (short) 134)) {
      CityLogic.setPressed(false, node);
    }
    if (CityLogic.isAncestor(node.opcode, (short) 145)) {
      for (Node child = (Node) node.slots[4]; child != null; child = (Node) child.slots[1]) {
        propagateFlag(entered, child);
      }
    }
  }

  public static void quitGame(Node node) {
    // The frame loop ends, and the MIDlet is destroyed after its last frame.
    CityLogic.midlet.destroyApp(true);
  }

  public static void readBase(Node input, Node widget) {
    // The widget base: x, y, width and height as fixed shorts (kind, argCount, short 0 and flags),
    // then a boolean byte for whether the widget is shown (depth).
    short x = readShort(input);
    short y = readShort(input);
    short width = readShort(input);
    short height = readShort(input);
    setQuad(x, y, width, height, widget);
    widget.depth = (short) (CityLogic.hasByteFlag(input) ? 1 : 0);
  }

  public static void readSamples(int keyframe, int[] samples, int start, short[] keys) {
    // The values of the keyframe (CityLogic.clampIndex keeps it in range) go to samples from
    // start on. The keyframes: keys[0] of them, keys[1] values each, their times from
    // keys[7] on, then their values, keyframe after keyframe.
    int key = CityLogic.clampIndex(keyframe, keys);
    int at = 7 + keys[0] + key * keys[1];
    for (int i = 0; i < keys[1]; i++) {
      samples[start + i] = keys[at + i];
    }
  }

  public static void readStream(byte[] bytes, int offset, int length, Node node) {
    // Reads length bytes in order, exactly as that many CityLogic.readByte calls would, so every
    // reader kind keeps its own position (98 streams chunks, 31 delegates to slots[2], 51 uses
    // int 2, the rest int 1). A 98 reader returns each byte through its scratch array slots[1],
    // which readInt also passes as the destination, so the bytes are gathered first.
    byte[] read = new byte[length];
    for (int i = 0; i < length; i++) {
      read[i] = CityLogic.readByte(node);
    }
    System.arraycopy(read, 0, bytes, offset, length);
  }

  public static boolean refillQueue(int elapsed, Node node) {
    // A map's pointer (64, 67) counts its period (int 2, 500 from CityLogic.setMode) down by
    // elapsed; each time it runs out it starts again and the pointer's step is due (true).
    CityLogic.setInt(2, getIntSlot0(2, node) - elapsed, node);
    if (getIntSlot0(2, node) > 0) {
      return false;
    }
    CityLogic.setInt(2, getIntSlot0(2, node) + 500, node);
    return true;
  }

  public static void refresh(Node node) {
    // The sound holder (117) stops the cue it plays (finishFrame); any other node (a screen that
    // goes back, a node let go) has the context's holder stop it, as isTerminal asks it.
    if (node.opcode != 117) {
      refresh(CityLogic.getRef20(getCurrentContext()));
      return;
    }
    finishFrame(node);
  }

  public static void refreshBounds(Node node) {
    // The canvas's rectangle (kind, argCount, short 0, flags: its clip area, set by setQuad or
    // setBounds) becomes the Graphics clip.
    setClipRect(node.kind, node.argCount, getShortSlot0(0, node), node.flags, node);
  }

  public static void refreshBuffer(Node node) {
    // The city loader (Node 195) continues the saved city: its city is read from block 2 of the
    // store read at the start (the context's slots[10]), its buildings registered on its map, and
    // the block is rewound, so the next save writes it from its start.
    Node block = CityLogic.getChild(2, (Node) ((Node) getCurrentContext().slots[10]).slots[1]);
    node.slots[3] = CityLogic.readBlock(block, node, (Node) node.slots[2]);
    seekInputStream(0, block);
  }

  public static void refreshDefaults() {
    // The saved city is let go: its block of the save (2) is unmarked (and so written), so Play
    // starts a new city (-112 takes -98) and no saved one is continued.
    CityLogic.setMarked(false, CityLogic.getChild(2, (Node) ((Node) getCurrentContext().slots[10]).slots[1]));
  }


  public static void register(Node node) {
    // The city screen's bank panel holder (106) starts with its front done (its depth, which
    // CityLogic.refreshState reads).
    node.depth = 1;
  }

  public static void releaseBindings(Node node) {
    // The city screen (80) keeps no binding of its own past its children: its soft-key bar's
    // labels and its frame go with them and its pack (CityLogic.releaseGeneric).
  }

  public static void startHideTracks(Node node) {
    // The screen that is leaving is hidden: the hide track of each of its 152s (played by the
    // 149 in slots[2][1]) runs from its start with the context's frames (allChildrenTerminal
    // waits for it), as startShowTracks runs the show track. A hint (150) hides its popup (38), and
    // a tool (202) its panel (124), which have no 152.
    if (node.opcode == 150 || node.opcode == 202) {
      return;
    }
    // A panel of the city's state machine (CityLogic.close), a decision (203) or the build list
    // hides the screen it built (slots[2]).
    switch (node.opcode) {
      case 49: case 85: case 88: case 127: case 186: case 203: case 211: case 223:
        startHideTracks((Node) node.slots[2]);
        return;
    }
    boolean panel = isPanelScreen(node);
    for (int i = 0; i < (panel ? getIntSlot6(0, node) : getIntSlot0(0, node)); i++) {
      Node child = ((Node[]) node.slots[panel ? 8 : 2])[i];
      if (child.opcode == 152) {
        CityLogic.setInt(2, 0, ((Node[]) child.slots[2])[1]);
        applyRootSettings(((Node[]) child.slots[2])[1]);
      }
    }
  }

  public static void releaseExtras(Node node) {
    // The city screen (80) lets go of its overlays: the mark in slots[9] and the 202 in slots[18].
    CityLogic.clearOverlay(node);
    CityLogic.releaseSlot(false, node);
  }

  public static void releaseItem(Node node) {
    // A terrain layer (111) lets go of its pack (slots[7], from rewriteNode).
    if (node.slots[7] != null) {
      CityLogic.applyState((Node) node.slots[7], getFooter(getCurrentContext()));
    }
  }

  public static void releaseLink(Node node) {
    // The context's sound (171) lets go of the city screen's sounds (slots[0], the pack that the
    // city screen's rewrite asked for), as releaseResource lets go of slots[1].
    if (node.slots[0] != null) {
      CityLogic.applyState((Node) node.slots[0], getFooter(getCurrentContext()));
      node.slots[0] = null;
    }
  }

  public static void releasePopup(Node node) {
    // A soft-key bar (181, 193) takes its bar out of the screen's frame and lets go of its pack
    // (slots[2]).
    CityLogic.replaceChild(null, (Node) node.slots[7]);
    node.slots[7] = null;
    CityLogic.applyState((Node) node.slots[2], getFooter(getCurrentContext()));
    node.slots[2] = null;
  }

  public static void releaseSection(Node node) {
    // A scene (228) lets go of the two packs that CityLogic.initTables gave it (slots[3], [4]).
    Node footer = getFooter(getCurrentContext());
    CityLogic.applyState((Node) node.slots[3], footer);
    CityLogic.applyState((Node) node.slots[4], footer);
    node.slots[3] = null;
    node.slots[4] = null;
    node.slots[5] = null;
    node.slots[6] = null;
  }

  public static void releaseSubobjectSafe(Node node) {
    // Reached only through updateTextScroll, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (CityLogic.dirty) {
      return;
    }
  }

  public static void releaseTarget(Node node) {
    // The city loader (195) lets its city go: it starts again from its first step (flags) with a
    // new city (depth 0), which it builds when the city screen asks for it.
    node.depth = 0;
    node.flags = 0;
  }

  public static void removeFrom(Node node, Node node2) {
    // A control whose state (short 2) is -4 to -7 leaves the panel it is shown in when an event
    // reaches it (CityLogic.handleLinkedNode; node2 is the context's Node 4, which holds nothing).
    link(null, node);
  }

  public static void removeFromList(Node node, Node group) {
    // group is a type 149 listener list (Vector in slots[1]). The entry is left as a hole and
    // depth is set, so CityLogic.update case 149 compacts the Vector after its pass; this keeps a
    // removal during that pass from shifting the entries still to be visited.
    java.util.Vector members = (java.util.Vector) group.slots[1];
    int index = members.indexOf(node);
    if (index != -1) {
      members.setElementAt(null, index);
      group.depth = 1;
    }
  }

  public static int removeFromSlotsHelper(Node node) {
    // A building leaves its town's groups (the 226 in the map's slots[3]) and the map's object list,
    // as refreshTiles takes off what a new object covers; unlinkNode spreads the zones around the
    // square it covered, as many cells a side as this returns.
    Node map = getPrimaryTarget(getStatusPanel(getCurrentContext()));
    if (getKindByte(node) == 1) {
      removeFromSlots(node, (Node) map.slots[3]);
    }
    CityLogic.unlinkChild(node);
    return sizeOf(node);
  }

  public static void renderBase(Node canvas, Node scene) {
    // A scene (10, 36) draws the objects of its map (slots[6]) on the grid: the list in the map's
    // slots[6] (appendNode: each object keeps the one before it in slots[0] and the one after it
    // in slots[1], the last one the list itself; the list's slots[0] is the last object), first
    // to last, each at its tile (CityLogic.drawAtTile). It does so once both its halves hold
    // their sheets (hasValidHandler): the background city's scene is linked to the menu's frame
    // (CityLogic.linkOverlay) before the city's stage 3 has read them in (rewrite).
    if (!hasValidHandler(scene)) {
      return;
    }
    Node list = (Node) ((Node) scene.slots[6]).slots[6];
    Node first = null;
    for (Node item = (Node) list.slots[0]; item != null; item = (Node) item.slots[0]) {
      first = item;
    }
    for (Node item = first; item != null && item != list; item = (Node) item.slots[1]) {
      CityLogic.drawAtTile(canvas, item, scene);
    }
  }

  public static void renderDefault(Node canvas, Node container) {
    // The canvas: its Graphics is in slots[2], its rectangle (kind, argCount, short 0,
    // flags) is the clip area on the screen, and shorts 1 and 2 are the origin that every drawn
    // position is offset by. The children of container that are shown (depth != 0, as setVisible and
    // copyFlags set it) are drawn in list order, so later children lie on top.
    switch (container.opcode) {
      case 38:
      case 41:
      case 62:
      case 66:
      case 74:
      case 76:
      case 115:
      case 124:
      case 142:
      case 155:
      case 167:
      case 176:
      case 177:
      case 239:
      case 241:
        // The panel screens that have no window (appendBlock: 41, 66, 142, 176, 177, 241) draw
        // their root widget (slots[11], which transferTo made their child) under their children.
        if (container.slots[11] != null && (container.opcode == 41 || container.opcode == 66 || container.opcode == 142
            || container.opcode == 176 || container.opcode == 177 || container.opcode == 241)) {
          CityLogic.renderCommand(canvas, (Node) container.slots[11]);
        }
        // Screens hold the children CityLogic.addChild gave them in slots[8], counted in int 6[0].
        // A window (192) is drawn whatever its depth: it keeps there whether its frame's second
        // bar shows (CityLogic.processNode), as the build list's (76) and a tool panel's (124).
        for (int i = 0; i < getIntSlot6(0, container); i++) {
          Node child = ((Node[]) container.slots[8])[i];
          if (child.depth != 0 || child.opcode == 192) {
            CityLogic.renderCommand(canvas, child);
          }
        }
        return;
      case 192:
        // A title bar draws what it shows (its operand, setOperand), which its frame (212,
        // CityLogic.processNode) moves.
        if (container.slots[9] != null) {
          CityLogic.renderCommand(canvas, (Node) container.slots[9]);
        }
        return;
      case 5:
      case 16:
      case 23:
      case 30:
      case 44:
      case 45:
      case 48:
      case 53:
      case 80:
      case 82:
      case 87:
      case 89:
      case 93:
      case 95:
      case 96:
      case 119:
      case 133:
      case 139:
      case 153:
      case 173:
      case 174:
      case 183:
      case 215:
      case 220:
      case 224:
      case 227:
      case 230:
      case 234:
      case 235:
      case 237:
      case 243:
        // These keep their parent in slots[6] (CityLogic.getSelectedChild) and an int array in
        // slot 0, so CityLogic.addChild put their children in slots[2], counted in int 0[0].
        // They have no rectangle of their own, so the origin and clip area stay as they are.
        for (int i = 0; i < getIntSlot0(0, container); i++) {
          Node child = ((Node[]) container.slots[2])[i];
          if (child.depth != 0) {
            CityLogic.renderCommand(canvas, child);
          }
        }
        return;
      default: {
        // Widget containers and the context list their children from slots[4] on through each
        // child's slots[1] (CityLogic.getChildAt, unlink). Children lie in the container's own
        // coordinates: the origin moves by its position less its scroll in shorts 3 and 4, and
        // with short 1 set the clip area narrows to the part of the container that shows, as
        // intersectRegions does. Both are put back afterwards.
        short originX = getShortSlot0(1, canvas);
        short originY = getShortSlot0(2, canvas);
        short clipX = canvas.kind;
        short clipY = canvas.argCount;
        short clipWidth = getShortSlot0(0, canvas);
        short clipHeight = canvas.flags;
        setPrimaryValue(1, (short) (originX + container.kind - getShortSlot0(3, container)), canvas);
        setPrimaryValue(2, (short) (originY + container.argCount - getShortSlot0(4, container)), canvas);
        boolean shown = true;
        if (getShortSlot0(1, container) != 0) {
          // The container's own rectangle on the screen, cut to the current clip area. Ends are
          // summed as int, as in intersectRegions.
          int left = originX + container.kind;
          int top = originY + container.argCount;
          int right = left + getShortSlot0(0, container);
          int bottom = top + container.flags;
          if (clipX > left) {
            left = clipX;
          }
          if (clipY > top) {
            top = clipY;
          }
          if (clipX + clipWidth < right) {
            right = clipX + clipWidth;
          }
          if (clipY + clipHeight < bottom) {
            bottom = clipY + clipHeight;
          }
          // Without a positive overlap no child is drawn.
          shown = right - left > 0 && bottom - top > 0;
          if (shown) {
            setQuad((short) left, (short) top, (short) (right - left), (short) (bottom - top), canvas);
          }
        }
        if (shown) {
          for (Node child = (Node) container.slots[4]; child != null; child = (Node) child.slots[1]) {
            if (child.depth != 0) {
              CityLogic.renderCommand(canvas, child);
            }
          }
        }
        setQuad(clipX, clipY, clipWidth, clipHeight, canvas);
        setPrimaryValue(1, originX, canvas);
        setPrimaryValue(2, originY, canvas);
        return;
      }
    }
  }

  public static void renderSection(Object object, Node node) {
    if (CityLogic.cancelled) {
      return;
    }
  }

  public static void requestFocus(int action) {
    // An action that nothing on the city screen took: the screen is painted again as it is.
    CityLogic.markDirty(true, getCurrentContext());
  }

  public static void resetAt(int index, Node node) {
    // A list item picked or let go (CityLogic.select, deselect) starts its int index again.
    CityLogic.setInt(index, 0, node);
  }

  public static void resetEntries(Node node) {
    // A 228 drops the picture (slots[5]) it took from its first entry (slots[3]) before that
    // entry is unloaded (CityLogic.applyVariantOffset).
    node.slots[5] = null;
  }

  public static void resetLinks(Node node) {
    // The common part of binding a screen to its loaded packs (rewrite; CityLogic.assignChild):
    // the pack's next value (the first, for a pack just loaded) is the screen's root widget and
    // goes into the screen's frame (slots[5]), and each child (slots[2], counted in int 0) is
    // bound too.
    CityLogic.replaceChild((Node) node.slots[5], (Node) CityLogic.getObject(-1, (Node) node.slots[4]));
    for (int i = 0; i < getIntSlot0(0, node); i++) {
      rewrite(((Node[]) node.slots[2])[i]);
    }
  }

  public static void resetNode(Node node) {
    if (CityLogic.finished) {
      return;
    }
    // A new month: its steps (int 2) count from 0 again.
    CityLogic.setInt(2, 0, node);
  }

  public static void resetPlay(Node node) {
    // ctx.slots[24] (Node 61): flags marks the entry group 125/126/135/202/136/128/117 as held,
    // kind the group 3/142/116 (see CityLogic.update case 160). Both start cleared.
    node.flags = 0;
    node.kind = 0;
  }

  public static void resetSelection() {
    if (CityLogic.locked) {
      return;
    }
  }

  public static void resetStat(byte index, Node node) {
    // A key code (CityLogic.applyEffect) with a change of 0 sets the counter back to 0: the
    // city's stats (92) keep their counters in slot 4, the modifiers in slot 2 (addToCounter).
    if (node.opcode != 92) {
      ((int[]) node.slots[2])[index] = 0;
      return;
    }
    ((int[]) node.slots[4])[index] = 0;
  }

  public static void resetView(Node node) {
    // A month's end: the page its state machine (101) shows (its 164, slots[2], as readNode reads
    // it) is let go, so the month's advice is chosen next (process, state 0).
    CityLogic.clearFirst((Node) node.slots[2]);
  }

  public static void resize(int capacity, Node node) {
    byte[] old = (byte[]) node.slots[0];
    if (old.length < capacity + 1) {
      byte[] grown = new byte[capacity + 1];
      for (int i = 0; i < old.length; i++) {
        grown[i] = old[i];
      }
      node.slots[0] = grown;
    }
  }

  public static Node resolveCount(Node node) {
    // List widgets keep their item count in ((int[]) slots[5])[1] and the items in Node[]
    // slots[6]; slots[9] is the view the items scroll in. This is the first shown item that sits
    // in that view, mirroring findLastMatch, and falls back to the first item.
    Node[] entries = (Node[]) node.slots[6];
    for (int i = 0; i < CityLogic.getSlotInt(1, node); i++) {
      if (isFlagged(entries[i])) {
        Node filter = (Node) node.slots[9];
        if (CityLogic.matches(CityLogic.getSelectedChild(entries[i]), filter)) {
          return entries[i];
        }
      }
    }
    return ((Node[]) node.slots[6])[0];
  }

  public static short resolveEntry(Node node) {
    // The entry of the context's language node (CityLogic.updateRangeView): its language.
    return (short) getOwnerByte(node);
  }

  public static Node resolveImage(Node node) {
    // A city's (9) state machine (101, slots[3]): its state (flags) picks the panel openPanels opens.
    return (Node) node.slots[3];
  }

  public static void restartAnimation(Node node) {
    // Reached only through updateTextScroll, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (CityLogic.dirty) {
      return;
    }
  }

  public static boolean rollChance(int chance) {
    // A roll of 1..100 (as updateTask rolls) passes chance percent of the time.
    return CityLogic.randomShort((short) 1, (short) 100) <= chance;
  }

  public static void runCode(Node node) {
    // A key code that is on (its depth: 157, which lets CityLogic.chooseMode skip its
    // thresholds, and 204, which needsRedraw reads; applyAction turned it on when it was typed)
    // is typed again: it goes off.
    node.depth = 0;
  }

  public static void runLoop(Node node) {
    if (CityLogic.finished) {
      return;
    }
    // The city (9) runs the steps left in its month (CityLogic.tick) at once: at step 15 the
    // month ends and resetNode counts the next one from 0.
    for (int step = getIntSlot0(2, node); step < 15; step++) {
      CityLogic.tick(node);
    }
  }

  public static Node screenOf(Node node) {
    // The context's screen on top of its open screens (slots[22], a 148).
    return CityLogic.topScreen((Node) node.slots[22]);
  }

  public static void selectFrame(int frame, Node node) {
    // An animated sprite (184) shows the frame of its sprite sheet (slots[5]): the frame is its
    // int 0 (slots[4]), which painting reads, and the screen is marked for painting.
    ((int[]) node.slots[4])[0] = frame;
    CityLogic.markDirty(true, getCurrentContext());
  }

  public static void send(int command, Node node) {
    // A command handed to a screen node (a tool's 18 back to the picker, the overview's -104),
    // which offers it to its parts and then to the context's dispatcher (matchesOp).
    matchesOp(command, node);
  }

  public static void setActive(boolean flag, Node node) {
    if (CityLogic.suspended) {
      return;
    }
    // The city screen (80) is busy with a tool or a list entry (isActive: its depth), and the
    // arrow keys leave its cursor alone meanwhile (handleKey). A map (21) is made active so when
    // a city view's layer (111) is attached to it (onChildAttached).
    node.depth = (short) (flag ? 1 : 0);
  }

  /**
   * Starts loading a city on the loader 195: a saved one (saved) or a new one. Play reaches it
   * without the chooser, so the scenario holder is made here when the chooser has not.
   */
  public static void startCityLoad(boolean saved, Node node) {
    node.depth = (short) (saved ? 1 : 0);
    if (node.slots[5] == null) initSlot(node);
    // A new city takes the scenario chosen (int 0, matchesOp 227; 8, the free city, has none).
    if (!saved) replaceSlot(getIntSlot0(0, node), (Node) node.slots[5]);
    node.flags = 0;
  }

  public static void setAllMatches(Object object, Node node) {
    if (CityLogic.cancelled) {
      return;
    }
  }

  public static void setAttachment(Node widget, Node holder) {
    // A focus holder (217) carries widget, the widget last shown in it (CityLogic.getAttachment);
    // null lets the one it carries go.
    if (widget == null) {
      if (CityLogic.getAttachment(holder) != null) {
        link(null, CityLogic.getAttachment(holder));
      }
      return;
    }
    link(holder, widget);
  }

  public static void setBar(byte index, int requested, Node node) {
    // A bank panel's (79) bar index (slots[11]) fills requested percent of its frame (slots[12]).
    Node bar = ((Node[]) node.slots[11])[index];
    Node frame = ((Node[]) node.slots[12])[index];
    int percent = requested < 0 ? 0 : requested > 100 ? 100 : requested;
    CityLogic.setSize(CityLogic.getFirstShort(frame) * percent / 100, CityLogic.getParam(frame), bar);
  }

  public static void setBounds(short[] rect, Node node) {
    setQuad(rect[0], rect[1], rect[2], rect[3], node);
  }

  public static void setBytes(byte[] bytes, int offset, int length, Node node) {
    byte[] text = new byte[length + 1];
    for (int i = 0; i < length; i++) {
      text[i] = bytes[offset + i];
    }
    text[length] = 0;
    node.slots[0] = text;
  }

  public static void setCount(int itemCount, Node node) {
    ((int[]) node.slots[5])[1] = itemCount;
  }

  public static void setData(byte type, int[] pattern, int length, int digits, Node node) {
    // Key-code entry: flags is its type (getTypeByte, the index in the context's slots[13]),
    // slots[1] the key pattern, int 0 the pattern length and int 1 the number of digit keys
    // typed after it.
    node.flags = type;
    node.slots[1] = pattern;
    CityLogic.setInt(0, length, node);
    CityLogic.setInt(1, digits, node);
  }

  public static void setDelta(Object object, Node node) {
    if (CityLogic.cancelled) {
      return;
    }
  }

  public static void setDirection(byte value, Node node) {
    node.depth = value;
  }

  public static void setExpanded(boolean folded, Node node) {
    // The bank panel holder (106) shows its tabs again, folded to the tabs alone (folded) or with
    // the bank open.
    node.flags = 1;
    CityLogic.setVisible(true, CityLogic.getSelectedChild(((Node[]) ((Node) node.slots[1]).slots[7])[0]));
    refreshStatus(folded, node);
  }

  public static void setTabsHidden(boolean hide, Node node) {
    // The bank panel holder (106) hides its tabs (hide) once its countdown ends: the timer stops
    // and the city view takes their room (CityLogic.pauseTimer), and the bank panel (the tabs'
    // parent, which refreshStatus moves) is no longer drawn over the view.
    CityLogic.pauseTimer(node);
    CityLogic.setVisible(!hide, CityLogic.getSelectedChild(((Node[]) ((Node) node.slots[1]).slots[7])[0]));
  }


  public static void setFocused(boolean focused, Node node) {
    // The city screen's (80) view is painted again in full (its short 5) once the cursor has
    // moved (focused false) or taken focus.
    setPrimaryValue(5, (short) 1, (Node) node.slots[14]);
  }

  public static void setHighlighted(boolean tabsShown, Node node) {
    // The city view (97) shows the bank's tabs below it (tabsShown) or not: either way it is painted
    // again in full (its short 5, CityLogic.renderCommand), as its height changes.
    setPrimaryValue(5, (short) 1, node);
  }

  public static void setIcon(Object frame, Node node) {
    // The category icon (184) of a building's panel (76, slots[14]) shows the frame (frame) of its
    // sprite sheet (9, 11 or 12, as showItemInfo and showDetails pick it).
    selectFrame(((Integer) frame).intValue(), node);
  }

  public static void setItemId(short type, Node node) {
    // The build list (76) keeps the type it shows in int 1 (int 0 counts its children).
    setIntEntry(1, type, node);
  }

  public static void setLevel(int level, Node node) {
    // A bank panel's (79) gauge (slots[13][0]) shows a level of -100..100 by where its marker
    // (slots[13][1]) stands along it.
    Node gauge = ((Node[]) node.slots[13])[0];
    Node marker = ((Node[]) node.slots[13])[1];
    int room = CityLogic.getFirstShort(gauge) - CityLogic.getFirstShort(marker);
    CityLogic.setCoordinates((short) (CityLogic.getCode(gauge) + (level + 100) * room / 200), CityLogic.getCount(marker), marker);
  }

  public static void setMode(int command, Node node) {
    // The command a button sends when it is let go (short 8; CityLogic.applyAction, event -125).
    // A soft-key holder (99) passes it on to its button in slots[0], as setPressed does.
    if (node.opcode == 99) {
      setMode(command, (Node) node.slots[0]);
      return;
    }
    // The overview (224) shows on its left soft key (its 181's label, table int 1) the text of
    // that number in the soft keys' pack: 20 when its pointer's cell holds something, 19 when not.
    if (node.opcode == 224) {
      Node bar = (Node) node.slots[12];
      if (CityLogic.getTableInt(1, bar) != command) {
        CityLogic.setIntAt(1, command, bar);
        CityLogic.initHandles(bar);
        CityLogic.processNode(bar);
        CityLogic.markDirty(true, getCurrentContext());
      }
      return;
    }
    setPrimaryValue(8, (short) command, node);
  }

  public static void setMode2(boolean flag, Node node) {
    if (CityLogic.skipRelease) {
      return;
    }
  }


  public static void setOwner(Object operand, Node node) {
    // A bar (192) or a frame takes operand as what it shows (setOperand); null lets it go.
    setOperand((Node) operand, node);
  }

  public static void setPhase(byte phase, Node node) {
    // A node's phase is its flags (CityLogic.checkState starts it at 0).
    node.flags = phase;
  }

  public static void setRange(byte lower, byte upper, Node node) {
    // The attributes' lower and upper bound (applyStats) in ints 1 and 2.
    CityLogic.setInt(1, lower, node);
    CityLogic.setInt(2, upper, node);
  }

  public static void setSelectedIndex(byte index, Node node) {
    // A selector's chosen entry, int 2 of its slots[5] (as resolveSelected reads a 70's).
    ((int[]) node.slots[5])[2] = index;
  }

  public static void setSource(boolean french, Node node) {
    // A 216 takes its sprite sheet from its pack (the handle in slots[1]): entry 1 in French
    // (french), entry 0 otherwise; processNode gives it to the picture of its widget.
    node.slots[0] = (FrameData) CityLogic.getObject(french ? 1 : 0, (Node) ((Node) node.slots[1]).slots[1]);
  }

  public static void setTrack(int value, short value2, int[] ints, short[] shorts) {
    // Reached only through updateTextScroll, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (CityLogic.dirty) {
      return;
    }
  }

  public static void show(Node node) {
    // A timer (33, the bank panel's) runs: its entry (slots[2]) joins the context's update list,
    // as a 90 (applyState) and the build picker (CityLogic.choose) start theirs.
    applyRootSettings((Node) node.slots[2]);
  }

  public static int stageOf(Node node) {
    if (node.opcode != 13) {
      return getIntSlot0(3, node);
    }
    return getIntSlot0(0, node);
  }

  public static void start(Node node) {
    // A timer (33) counts again from 0 on its clock (the 149 in slots[3]) and takes steps with
    // the context's frames (CityLogic.update, case 33) until completeTask.
    CityLogic.setInt(2, 0, (Node) node.slots[3]);
    applyRootSettings(node);
  }

  public static void startAction(Node node) {
    // A node with nothing pending (CityLogic.checkState) goes from phase 0 to phase 1.
    setPhase((byte) 1, node);
  }

  public static void startPlayer(Node node) {
    // A sound (Node 126) gets a Player made from its bytes (slots[0]) and MIME type (slots[1]),
    // realized (state 200), which startPlayback then prefetches into the pool and starts.
    acquireLock();
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) node.slots[0]), (String) node.slots[1]);
      player.realize();
      node.slots[2] = player;
    } catch (Exception e) {
    }
    CityLogic.unlock();
  }

  public static int statusOf(Node node) {
    // A building stands on its map (1) while it has its types (slots[4], CityLogic.init), else 0.
    return node.slots[4] != null ? 1 : 0;
  }

  public static void step(Node node) {
    // The node's first queued node (slots[2], CityLogic.getQueued) leaves the queue, the next one
    // taking its place, and takes its step.
    Node queued = (Node) node.slots[2];
    if (queued != null) {
      node.slots[2] = queued.slots[2];
      CityLogic.processNode(queued);
    }
  }

  public static void stop(Node node) {
    // A sound channel (Node 17) stops the Player of its sound; a stop that fails is ignored.
    acquireLock();
    try {
      ((Player) ((Node) node.slots[0]).slots[2]).stop();
    } catch (Exception e) {
    }
    CityLogic.unlock();
  }

  public static void store(int value, int id, Node node) {
    // A copied entry (CityLogic.copyEntry) keeps its value (int 0) and its id (depth, getId).
    CityLogic.setInt(0, value, node);
    node.depth = (short) id;
  }

  public static void storeChild(int index, Node item, Node container) {
    ((Node[]) container.slots[6])[index] = item;
  }

  public static void sweepTree(Node node) {
    if (CityLogic.busy) {
      return;
    }
  }

  public static void syncPosition(Node node) {
    if (CityLogic.suspended) {
      return;
    }
    // The city screen (80): its view (97) is painted again in full (short 5) where the camera
    // now stands.
    setPrimaryValue(5, (short) 1, (Node) node.slots[14]);
  }

  public static int traitValue(byte trait, Node node) {
    // A trait (past the skills, statPercent) is a percent in the node's ints, from 10 on.
    return getIntSlot0(trait - 10, node);
  }

  public static int unitsOf(Node node) {
    // Reached only through CityLogic.assignSources, which only the 114's warm-up
    // (runInstruction, frozen set) calls: nothing runs past this guard.
    if (CityLogic.frozen) {
      return 0;
    }
    return 0;
  }

  public static void unloadEntry(int index, Node node) {
    // Entry index of the variants (the context's pack manager) is let go of in the context's
    // language, as CityLogic.applyState releases a handle.
    expandRange(index, (byte) getOwnerByte((Node) getCurrentContext().slots[19]), node);
  }

  public static void updateCounter(Task task) {
    // A sim with a job counts the visit at it (its counter, which processBlocks clears when the
    // visit ends).
    task.counter++;
  }

  public static void updateLayout(Node node) {
    if (CityLogic.pending) {
      return;
    }
  }

  public static void updateRowsDefault() {
    if (CityLogic.skipRelease) {
      return;
    }
  }

  public static void updateSelection(Node node) {
    // Refreshing a dialog (23, 48, 173) starts with the part of the screens it is built on (5):
    // its children, and the list in slots[7] set to the choice in int 5.
    rewindSlot(node);
  }

  public static void selectUnderPointer(Node node) {
    if (CityLogic.suspended) {
      return;
    }
    // The city screen (80) at rest: its map's pointer (67) selects what stands on its cell as
    // selectAtCell keeps it (slots[2]; null on open ground and over the large object, isSpecial).
    selectAtCell(CityLogic.getSibling(getPrimaryTarget((Node) node.slots[15])));
  }

  public static void updateStatus(Node node) {
    if (CityLogic.pending) {
      return;
    }
  }

  public static void updateTree(Node node) {
    if (CityLogic.busy) {
      return;
    }
  }

  public static int upperOf(int value) {
    // The upper limit of kind value (CityLogic.computeLimitOffset), 16 above its lower one.
    return lowerOf(value) + 16;
  }

  public static void addUnique(byte language, Node node) {
    // The language screen (30) chooses the row of the language code (language) in its list (slots[7]):
    // the row whose command stands for it (CityLogic.toSelectionIndex).
    Node list = (Node) node.slots[7];
    for (int i = 0; i < CityLogic.getSlotInt(1, list); i++) {
      if (CityLogic.toSelectionIndex((byte) getShortSlot0(8, ((Node[]) list.slots[6])[i])) == language) {
        CityLogic.setMode(i, false, list);
      }
    }
  }

  public static int computeOffset(byte choice, Node node) {
    // What the choice of an event (214, or a stat's 144) does to the funds: the first cell of
    // the choice's row (computeBase).
    return getCell(computeBase(choice, node), node);
  }

  public static Node getHandle(Node node) {
    // A city's state machine (101): its pages (164, slots[2]), as releaseNode closes them.
    return (Node) node.slots[2];
  }

  public static int kindOf(Node node) {
    // The kind whose limits CityLogic.computeLimitOffset reads.
    return node.kind;
  }

  public static void updateLevelScreen(Node node) {
    if (CityLogic.loaded) {
      return;
    }
  }

  public static void layoutStatusBars(Node node) {
    if (CityLogic.skipRelease) {
      return;
    }
  }
}
