public final class GameLogic {

    public static void relink(Node node) {
        Node game = root();
        Node child = (Node) node.slots[1];
        prepare(child);
        Node target = Engine.resolve(child);
        if (target != null) {
            // This retries the whole sequence, including prepare, until the target leaves stage 5
            // or the game state becomes 2.
            if (stageOf(target) == 5 && Engine.stateOf((Node) game.slots[19]) != 2) {
                relink(node);
                return;
            }
            Engine.attach(target, (Node) node.slots[2]);
        }
    }

    public static Node findAt(int x, int y, Node node) {
        // For other types, this walks the slots[0] chain and returns the first node that holds the
        // point, or null at the end.
        if (node.type != 21) {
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
        if (Engine.halted) {
            found = null;
        } else {
            Node linked = linkedOf(node);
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
        if (node.type != 92) {
            if (Engine.frozen) {
                return;
            }
            ((int[]) node.slots[2])[index] = ((int[]) node.slots[2])[index] + amount;
            return;
        }
        ((int[]) node.slots[4])[index] += amount;
    }

    public static void setEnabled(boolean enabled, Node node) {
        // This acts only on a real change, so the event is sent once per transition.
        if ((enabled ? 1 : 0) != shortAt(5, node)) {
            setShortAt(5, (short) (enabled ? 1 : 0), node);
            int flag;
            if (enabled) {
                flag = 1;
            } else {
                flag = 0;
            }
            Engine.sendEvent(node, -126, flag, node);
            // Deactivation happens only when disabling a node that matches root slot 6.
            if (shortAt(5, node) == 0 && Engine.matches((Node) root().slots[6], node)) {
                deactivate(node);
            }
        }
    }

    public static void transferTo(Node source, Node target) {
        Engine.setVisible(false, target);
        Engine.setPosition(Engine.posX((Node) target.slots[11]), Engine.posY((Node) target.slots[11]), target);
        moveTo((short) 0, (short) 0, Engine.posX(source), Engine.posY(source), target);
        // The target is linked under its slot 11 node before the source is linked to it.
        link(target, (Node) target.slots[11]);
        link(source, target);
        for (int i = 0; i < valueAt(0, target); i++) {
            Engine.refresh(((Node[]) target.slots[8])[i]);
        }
    }

    // The low bit of each byte tells whether another byte follows.
    public static short readVarShort(Node node) {
        byte first = Engine.readByte(node);
        // The shift on the signed byte is arithmetic, so a first byte at or above 0x80 gives a
        // negative start value.
        int value = first >> 1;
        if ((first & 1) != 0) {
            byte second = Engine.readByte(node);
            // The second byte's seven value bits land at bits 7..13, and its continuation bit,
            // shifted to bit 6, is masked off. For example, bytes 5 then 4 give 5>>1 = 2, then
            // 4<<6 = 256, so the result is 258.
            value = second << 6 & ~0x7f | value & 0x7f;
            if ((second & 1) != 0) {
                // A third byte fills bits 14 and up, with its continuation bit at bit 13 cleared;
                // the short cast keeps only the low 16 bits.
                value = Engine.readByte(node) << 13 & ~0x3fff | value & 0x3fff;
            }
        }
        return (short) value;
    }

    public static boolean rollEncounter(Node node) {
        if (Engine.suspended) {
            return false;
        }
        Node stats = Engine.statsOf(Engine.playerOf(worldOf(root())));
        int busy;
        // A positive value here skips the roll entirely.
        if (intAt(0, stats) > 0) {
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
        if (Engine.halted) {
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
                    spawnAt(Engine.tileKind(tile), col, row, true, node);
                    tile = 28;
                } else if (98 <= tile && tile <= 100) {
                    spawnAt(Engine.tileKind(tile), col, row, false, node);
                    tile = 43;
                }
                ((byte[]) node.slots[2])[index] = tile;
                ((boolean[]) node.slots[1])[index] = Engine.isSolid(tile);
            }
        }
    }

    // Each frame takes eight shorts in the sheet's frame table.
    public static void drawFrame(int frame, Node target, short x, short y, short width, short height, boolean flipH, boolean flipV, SpriteSheet sheet) {
        // Eight shorts per frame, so frame 3 starts at index 24. Entries 0..3 are the source
        // region, 4..5 the draw offset, and 6..7 are read only for flipped drawing.
        int base = frame << 3;
        short[] frames = sheet.frames;
        short drawX = (short) (x + frames[base + 4]);
        short drawY = (short) (y + frames[base + 5]);
        if (!flipH && !flipV) {
            Engine.drawRegion(sheet.image, drawX, drawY, frames[base + 0], frames[base + 1], frames[base + 2], frames[base + 3], target);
            return;
        }
        // The offsets are passed relative to x and y, so the clipped call gets the raw frame
        // offsets after short truncation.
        Engine.drawRegionClipped(sheet.image, frames[base + 6], frames[base + 7], (short) (drawX - x), (short) (drawY - y), frames[base + 0], frames[base + 1], frames[base + 2],
                frames[base + 3], x, y, width, height, target);
    }

    private static byte zoneOf(Node node) {
        if (node.type != 226) {
            return zoneOf((Node) node.slots[0]);
        }
        byte result;
        if (Engine.idle) {
            result = 0;
        } else {
            Node map = mapOf(worldOf(root()));
            result = (byte) Engine.lookup(shortAt(0, node), 4, map);
        }
        return result;
    }

    public static void writeByte(byte value, Node node) {
        if (node.type != 51) {
            ((byte[]) node.slots[2])[0] = value;
            write((byte[]) node.slots[2], 1, node);
            return;
        }
        // The cursor in intAt(2) advances before the store, with no bounds check against the
        // buffer.
        byte[] buffer = (byte[]) node.slots[1];
        int position = intAt(2, node);
        Engine.setIntAt(2, position + 1, node);
        buffer[position] = value;
        node.state = 1;
    }

    private static boolean hasStat(byte stat, Node node) {
        if (Engine.isAttribute(stat)) {
            // -127 marks an absent stat; skill ids are shifted down by 5 before lookup.
            if (-127 != Engine.getStat(15 + stat - 0, node)) {
                return true;
            }
            return false;
        }
        if (isSkill(stat)) {
            if (-127 != skillLevel((byte) (stat - 5), node)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void applyStats(Node node) {
        if (Engine.locked) {
            return;
        }
        Node attributes = Engine.attributesOf(Engine.playerOf(worldOf(root())));
        Node source = (Node) node.slots[1];
        Engine.applyValue(Engine.getStat(8, source), attributes);
        setRange((byte) Engine.boundOf(true, source), (byte) Engine.boundOf(false, source), attributes);
    }

    private static int baseOffset(byte level, byte tier) {
        if (Engine.frozen) {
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
        if (node.type != 92) {
            if (Engine.frozen) {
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
        short type = node.type;
        if (type != 10) {
            if (type != 97) {
                int direction = 0;
                if (delta <= -2) {
                    direction = 2;
                } else if (delta >= 2) {
                    direction = 1;
                }
                Engine.setDirection((byte) direction, node);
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
        Engine.setDirection((byte) direction, node);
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
            Engine.sendEvent(from, -128, 0, from);
            from = Engine.next(from);
            remaining = balance + 1;
        }
        if (balance >= 0) {
            marked = to;
            to = Engine.next(to);
            remaining--;
        }
        walkPaths(from, to, remaining);
        if (marked != null) {
            Engine.sendEvent(marked, -128, 1, marked);
        }
    }

    public static void selectEntry(int choice, Node node) {
        Node target = (Node) node.slots[15];
        Node table = (Node) node.slots[8];
        int index = Engine.indexOf(((Node[]) node.slots[9])[2], choice);
        Engine.assign((short) ((int[]) table.slots[1])[index], Engine.currentOf((Node) node.slots[15]), target);
    }

    public static void createChild(Node node) {
        if (Engine.blocked) {
            return;
        }
        Node child = Engine.create(Engine.childAt(2, (Node) ((Node) root().slots[10]).slots[1]), node, (Node) node.slots[2]);
        node.slots[3] = child;
    }

    private static void insertSorted(Node head, Node entry) {
        Node previous = head;
        Node current = (Node) head.slots[0];
        int priority = Engine.priority(entry);
        // Using >= puts the new entry after every entry of equal priority, so equal priorities
        // keep their insertion order. The head itself is never compared.
        for (; current != null && priority >= Engine.priority(current); current = (Node) current.slots[0]) {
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
        if (Engine.stopped) {
            return 0;
        }
        int percent;
        if (Engine.isAttribute(stat)) {
            // This maps -100..100 onto 0..100, so 0 gives 50 and -100 gives 0.
            percent = (attributeValue((byte) (stat - 0), (Node) node.slots[1]) - -100) * 100 / 200;
        } else if (isSkill(stat)) {
            percent = Engine.skillValue((byte) (stat - 5), Engine.attributesOf(node));
        } else {
            percent = traitValue(stat, node);
        }
        return percent;
    }

    public static int write(byte[] data, int length, Node node) {
        System.arraycopy(data, 0, (byte[]) node.slots[1], intAt(1, node), length);
        Engine.setIntAt(1, intAt(1, node) + length, node);
        // intAt(2) and intAt(3) track the highest cursor reached and never move back. arraycopy
        // throws if the destination array is too short.
        if (intAt(1, node) > intAt(2, node)) {
            Engine.setIntAt(2, intAt(1, node), node);
            Engine.setIntAt(3, intAt(1, node), node);
        }
        return length;
    }

    public static boolean hasActiveChild(Node node) {
        if (node.type != 106) {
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
        int last = Engine.lastIndex((byte[]) node.slots[0]);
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
        switch (node.type) {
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
                Engine.reset((Node) node.slots[12]);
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
                for (int i = 0; i < intAt(0, node); i++) {
                    Engine.reset(((Node[]) node.slots[2])[i]);
                }
                return;
        }
    }

    public static void rebuild(Node node) {
        Node list = (Node) node.slots[4];
        Engine.setIntAt(1, 0, list);
        Node first = (Node) Engine.fetch(-1, list);
        node.slots[6] = first;
        for (int i = 0; i < intAt(0, node); i++) {
            resetItem(((Node[]) node.slots[2])[i]);
        }
    }

    public static boolean allReady(Node node) {
        switch (node.type) {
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
                return Engine.isReady((Node) node.slots[12]);
            default:
                {
                    boolean ready = true;
                    // An empty list counts as ready; one unready child makes the result false.
                    for (int i = 0; i < intAt(0, node); i++) {
                        if (Engine.isReady(((Node[]) node.slots[2])[i]) && ready) {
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
        Node child = Engine.getChild(0, node);
        if (shortAt(5, node) != 0) {
            if (shortAt(6, node) != 0) {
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
        if (node.type != 210) {
            byte tile;
            if (Engine.halted) {
                tile = 102;
            } else {
                tile = ((byte[]) node.slots[2])[x + y * 96];
            }
            return tile;
        }
        byte tile;
        if (Engine.muted) {
            tile = 9;
        } else {
            tile = ((byte[]) node.slots[7])[x + y * 50];
        }
        return tile;
    }

    public static void tickTimer(int elapsed, Node node) {
        if (Engine.paused) {
            return;
        }
        if (isFlagged(Engine.playerOf(worldOf(root())))) {
            // While the player is flagged, the timer is held at 2000 and never counts down.
            Engine.setIntAt(5, 2000, node);
            return;
        }
        if (intAt(5, node) > 0) {
            // Expiry fires once, on the tick that takes the timer to zero or below; later ticks
            // skip because the timer is no longer positive.
            Engine.setIntAt(5, intAt(5, node) - elapsed, node);
            if (intAt(5, node) <= 0) {
                Engine.expire(node);
            }
        }
    }

    public static Node findLastMatch(Node node) {
        Node[] entries = (Node[]) node.slots[6];
        for (int i = Engine.count(1, node) - 1; i >= 0; i--) {
            if (isVisible(entries[i])) {
                Node filter = (Node) node.slots[9];
                if (Engine.matches(Engine.next(entries[i]), filter)) {
                    return entries[i];
                }
            }
        }
        // This falls back to the last entry when nothing matches, so at least one entry is
        // required.
        return ((Node[]) node.slots[6])[Engine.count(1, node) - 1];
    }

    public static void bindFirst(Node node) {
        if (node.type != 212) {
            bindFirst((Node) node.slots[2]);
            return;
        }
        Node first = ((Node[]) node.slots[2])[0];
        Engine.bind(first, (Node) first.slots[2]);
        Engine.setActive(true, root());
    }

    private static void readEntry(Node input, Node entry) {
        readBase(input, entry);
        Asset asset = (Asset) Engine.readAsset((byte) -21, true, false, input);
        entry.slots[3] = asset;
        // Bit 0 and bit 1 of this byte become the two flag shorts.
        byte bits = Engine.readByte(input);
        int firstFlag;
        if ((bits & 1) != 0) {
            firstFlag = 1;
        } else {
            firstFlag = 0;
        }
        setShortAt(1, (short) firstFlag, entry);
        int secondFlag;
        if ((bits & 2) != 0) {
            secondFlag = 1;
        } else {
            secondFlag = 0;
        }
        setShortAt(2, (short) secondFlag, entry);
    }

    public static boolean isEitherBlocked(Node node) {
        if (Engine.suspended) {
            return false;
        }
        Node left = (Node) node.slots[1];
        boolean leftBlocked;
        if (left.type != 213) {
            leftBlocked = isBlocked(left);
        } else {
            leftBlocked = isBlockedSpecial(left);
        }
        // The right side is checked only when the left is not blocked.
        if (!leftBlocked) {
            Node right = (Node) node.slots[3];
            boolean rightBlocked;
            if (right.type != 213) {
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
        if (Engine.isDirty(node)) {
            node.param = 10;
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
            if (incomplete != node.state) {
                node.state = (short) incomplete;
                if (incomplete != 0) {
                    onChanged(node);
                }
            }
        }
    }

    private static void configure(byte param, int value1, int value10, int value7, int value8, int value9, int value5, int value6, Node node) {
        Engine.setIntAt(1, value1, node);
        node.param = param;
        Engine.setIntAt(10, value10, node);
        Engine.setIntAt(7, value7, node);
        Engine.setIntAt(8, value8, node);
        Engine.setIntAt(5, value5, node);
        Engine.setIntAt(9, value9, node);
        Engine.setIntAt(6, value6, node);
    }

    public static void flushPending(Node node) {
        // A nonzero state consumes one call without applying anything.
        if (node.state != 0) {
            node.state = 0;
            return;
        }
        if (intAt(4, node) != 0) {
            applyPending(intAt(4, node), node);
            Engine.setIntAt(4, 0, node);
            Engine.setVisible(false, (Node) root().slots[18]);
        }
    }

    private static void applyLevel(Node node) {
        if (Engine.locked) {
            return;
        }
        Node stats = Engine.statsOf(Engine.playerOf(worldOf(root())));
        int level = Engine.getStat(9, (Node) node.slots[1]);
        // An absent level (-127) is stored as 0.
        if (level == -127) {
            level = 0;
        }
        Engine.setIntAt(1, level, stats);
    }

    public static int sizeOf(Node node) {
        short type = node.type;
        // Types 156 and 146 have size 1 and type 168 has -1; large nodes have 3.
        if (type != 156) {
            if (type != 146) {
                if (type != 168) {
                    int size;
                    if (Engine.isLarge(node)) {
                        size = 3;
                    } else {
                        size = Engine.sizeFor(node.mode, (Node) node.slots[4]);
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
        if (Engine.paused) {
            return;
        }
        Node child = (Node) node.slots[12];
        detach((Node) child.slots[1]);
        Engine.setVisible(false, (Node) child.slots[1]);
        child.param = 1;
        Engine.restart((Node) child.slots[2]);
    }

    public static void addScore(int amount, Node node) {
        if (Engine.stopped) {
            return;
        }
        int current = intAt(1, node);
        // Thresholds test the score before the gain is added. At 45000, a gain of 100 becomes 50;
        // at 60000 or more, a gain of 3 truncates to 0.
        if (current >= 60000) {
            amount = amount * 25 / 100;
        } else if (current >= 40000) {
            amount = amount * 50 / 100;
        } else if (current >= 20000) {
            amount = amount * 75 / 100;
        }
        Engine.setIntAt(1, intAt(1, node) + amount, node);
        int capped;
        // The total never exceeds 99999.
        if (99999 < (capped = intAt(1, node))) {
            capped = 99999;
        }
        Engine.setIntAt(1, capped, node);
    }

    public static boolean hasPendingChild(Node node) {
        if (node.slots[2] != null && statusOf((Node) node.slots[2]) == 1 && !Engine.isExpired((Node) node.slots[2])) {
            return true;
        }
        return false;
    }

    public static byte tendency(Node node) {
        int level = 0;
        // Higher values give more negative levels. Bounds are exclusive, so 70 gives -2, and
        // anything in -15..15 gives 0.
        if (intAt(1, node) > 70) {
            level = -3;
        } else if (intAt(1, node) > 30) {
            level = -2;
        } else if (intAt(1, node) > 15) {
            level = -1;
        } else if (intAt(1, node) < -70) {
            level = 3;
        } else if (intAt(1, node) < -30) {
            level = 2;
        } else if (intAt(1, node) < -15) {
            level = 1;
        }
        return (byte) level;
    }

    public static void suspend(Node node) {
        if (node.type != 64) {
            node.state = 5;
            return;
        }
        // The earlier state is saved into mode only on the first suspend; repeated calls do not
        // overwrite it.
        if ((byte) node.state == 5) {
            return;
        }
        Engine.setIntAt(3, 250, node);
        node.mode = (byte) node.state;
        node.state = 5;
    }

    public static void swapView(boolean useFirst, Node node) {
        // The old view's visibility carries over to the new view.
        boolean visible = isVisible((Node) node.slots[16]);
        Engine.setVisible(false, (Node) node.slots[16]);
        Node view;
        if (useFirst) {
            view = (Node) node.slots[17];
        } else {
            view = (Node) node.slots[18];
        }
        node.slots[16] = view;
        Engine.setVisible(visible, (Node) node.slots[16]);
    }

    public static void placeOn(Node item, Node target) {
        if (Engine.halted) {
            return;
        }
        attachTo(item, true, target);
        // Alignment is skipped for flag value 3.
        if ((byte) item.flags != 3) {
            alignTo(item, target);
        }
        Engine.place(Engine.cellX(item), Engine.cellY(item), sizeOf(item), target);
        target.state = 1;
    }

    public static int moodBonus(Node node) {
        byte direction = (byte) Engine.lookup(node.mode, 4, (Node) node.slots[4]);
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
        if (Engine.frozen) {
            return;
        }
        switch (stat) {
            case 1:
                Engine.setIntAt(2, intAt(2, node) + amount, node);
                return;
            case 8:
                Engine.addAmount(amount, node);
                return;
            case 9:
                Engine.setIntAt(9, intAt(9, node) + amount, node);
                return;
            case 10:
                Engine.setIntAt(0, intAt(0, node) + amount, node);
                break;
            default:
                break;
        }
    }

    private static void disableEntry() {
        if (Engine.blocked) {
            return;
        }
        Engine.enable(false, Engine.entryAt(2, (Node) ((Node) root().slots[10]).slots[1]));
    }

    public static short[] bounds(Node node) {
        int[] values = (int[]) node.slots[2];
        // A nonzero state adds the offsets in entries 4..7 to the base rectangle in 0..3.
        if ((byte) node.state != 0) {
            return rect((short) (values[0] + values[4]), (short) (values[1] + values[5]), (short) (values[2] + values[6]), (short) (values[3] + values[7]));
        }
        return rect((short) values[0], (short) values[1], (short) values[2], (short) values[3]);
    }

    private static void finish(Node node) {
        cleanup(node);
        // Nodes at stage 4 are cleaned up but not released.
        if (stageOf(node) != 4) {
            Engine.release(node);
        }
        Node progress = progressOf(root());
        if (node.flags != 0 && !isDone(progress)) {
            setShortAt(0, (short) 1, progress);
            notifyUpdate((Node) progress.slots[5]);
        }
    }

    public static boolean containsPoint(int x, int y, Node node) {
        if (statusOf(node) == 0) {
            return false;
        }
        // state and param are the inclusive bottom-right corner, and the box reaches sizeOf cells
        // up and left. With state 10 and size 3, x matches 8..10.
        if (x > node.state - sizeOf(node) && x <= node.state && y > node.param - sizeOf(node) && y <= node.param) {
            return true;
        }
        return false;
    }

    public static void grow(int size, Node node) {
        if (Engine.capacity(node) >= size) {
            return;
        }
        // Growth is at least the increment in intAt(0). With capacity 10, increment 8 and a
        // request of 12, the new size is 18. Only the first intAt(1) elements are copied.
        if (size - Engine.capacity(node) < intAt(0, node)) {
            size = Engine.capacity(node) + intAt(0, node);
        }
        int[] grown = new int[size];
        for (int i = 0; i < intAt(1, node); i++) {
            grown[i] = ((int[]) node.slots[1])[i];
        }
        node.slots[1] = grown;
    }
}
