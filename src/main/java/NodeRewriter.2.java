import javax.microedition.lcdui.Graphics;

public final class NodeRewriter {
    public static void refreshBoth(Node target, Node source) {
        // Depth is written before flags, and each is cut to its low 8 bits.
        writeByte((byte) source.depth, target);
        writeByte((byte) source.flags, target);
    }

    public static void attachChild(Node parent, Node child) {
        CityLogic.setInt(0, 1, child);
        child.slots[7] = parent;
        expandLoop(child);
    }

    public static void applyRootSettings(Node self) {
        addUnique(self, (Node) getCurrentContext().slots[8]);
    }

    public static Node getActiveChild() {
        return CityLogic.getSprite(CityLogic.getImage(getStatusPanel(getCurrentContext())));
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
        initArrays(self);
        self.kind = 1;
        CityLogic.setInt(5, newState, self);
    }

    private static int lookupIndex(Node self) {
        Node child = (Node) self.slots[4];
        return CityLogic.setRow(getCode(self), child);
    }

    public static boolean isReady(Node node) {
        boolean b = node.flags != 0 && 3 == getIntSlot0(1, node);
        return b;
    }

    public static void releaseChildren(Node self) {
        if (CityLogic.finished) {
            return;
        }
        Node screen = (Node) self.slots[1];
        saveCounters(screen);
        saveCounters(CityLogic.getParentRoot(self));
    }

    public static void enterPhaseTwo(Node object) {
        initArrays(object);
        object.kind = 2;
        object.argCount = 1;
    }

    public static Node createAt(short index, Node root) {
        return tryEmit(index, 79, root);
    }

    public static int getSlotValue(byte index, Node node) {
        // While flipped, this returns 0 without reading the array, so the index is not checked.
        if (CityLogic.flipped) {
            return 0;
        }
        short[] arr = (short[]) node.slots[5];
        return arr[index];
    }

    public static short getSpan(Node node) {
        // Last position of a run that starts at argCount and holds flags items. For example,
        // argCount 5 and flags 3 give 7, and flags 0 gives argCount - 1.
        return (short) (node.argCount + node.flags - 1);
    }

    public static void initPrimary(byte type, Node parent) {
        // The handle is closed before slot 0 is overwritten with the new node.
        CityLogic.closeHandle(parent);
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
        boolean b = isInRange(x, y) && CityLogic.isThirty(getTile(x, y, self));
        return b;
    }

    public static void setClipRect(int x, int y, int w, int h, Node node) {
        Graphics graphics = (Graphics) node.slots[2];
        graphics.setClip(x, y, w, h);
    }

    public static Task getChildAt(int index, Node node) {
        if (CityLogic.frozen) {
            return null;
        }
        Task[] array = (Task[]) node.slots[1];
        return array[index];
    }

    public static boolean hasFirstChild(Node node) {
        if (CityLogic.visible) {
            return false;
        }
        boolean b = (Node) node.slots[1] != null;
        return b;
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

    public static void initInventory(Node thiz) {
        CityLogic.createChildPanel(thiz);
        Node child = new Node(232);
        thiz.slots[13] = child;
    }

    public static boolean isSecondaryActive(Node node) {
        if (CityLogic.finished) {
            return false;
        }
        // Only the low 8 bits of argCount count here, so a value of 256 reads as inactive.
        boolean b = (byte) node.argCount != 0;
        return b;
    }

    private static int getHighWord(Node root) {
        int value = getIntSlot0(4, root);
        // The arithmetic shift keeps the sign. 0x00030005 gives 3, while a negative slot value
        // gives a negative high word.
        return value >> 16;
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
        boolean b = (byte) node.depth == 1;
        return b;
    }

    public static void triggerEvent(int type, Node node) {
        CityLogic.setInt(10, type, node);
    }

    public static int getHandle(Layout layout) {
        return layout.metrics.values[0];
    }

    public static boolean isInRange(int x, int y) {
        if (CityLogic.cancelled) {
            return false;
        }
        // Lower bounds are inclusive and upper bounds are exclusive: x runs 23 to 72 (50 columns)
        // and y runs 13 to 57 (45 rows).
        boolean b = 23 <= x && x < 73 && 13 <= y && y < 58;
        return b;
    }

    public static Node createFromByte(byte value) {
        byte[] arr = new byte[2];
        arr[0] = value;
        arr[1] = 0;
        return new Node(arr);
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
        boolean b = isReady(self) && hasLinkedChild(self);
        return b;
    }

    public static Node getFooter(Node self) {
        return (Node) self.slots[15];
    }

    private static void applyTimeout(byte type, Node node) {
        CityLogic.addEntry(type, 2000, node);
    }

    public static Node getPrimaryTarget(Node node) {
        if (CityLogic.dirty) {
            return null;
        }

        return (Node) node.slots[2];
    }

    // Reads two bytes as a big-endian short.
    public static short readShort(Node node) {
        short value1 = (short) (CityLogic.readByte(node) << 8 & 0xff00);
        short hi = value1;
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

    public static Node getFirstChild2(Node self) {
        if (CityLogic.dirty) {
            return null;
        }

        return (Node) self.slots[1];
    }

    public static void setSlotValue(byte index, int value, Node node) {
        int[] arr = (int[]) node.slots[5];
        arr[index] = value;
    }

    public static void clampCode(Task task) {
        // Only codes whose level exceeds 2 are replaced. All others are left untouched.
        if (CityLogic.getLevelFor(task.code) > 2) {
            byte min = 0;
            byte max = 2;
            task.code = CityLogic.interpolate(min, max);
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
        boolean b = !CityLogic.isBasic(type) && !CityLogic.isSpecial(type);
        return b;
    }

    public static Node getCurrentContext() {
        return (Node) CityLogic.activeTask.slots[1];
    }

    public static boolean hasType(Node node) {
        boolean b = node.depth != 0;
        return b;
    }

    public static void initSprites(Node thiz) {
        CityLogic.clearPending(thiz);
        Node child = new Node(240);
        thiz.slots[6] = child;
    }

    public static Node resolveTarget(Node node) {
        if (CityLogic.dirty) {
            return null;
        }
        Node t = getPrimaryTarget(node);

        return CityLogic.getSibling(t);
    }

    private static int getLastIndex(Node node) {
        if (CityLogic.cancelled) {
            return 0;
        }
        int mode = CityLogic.getField2(node);
        return mode - 1;
    }

    public static boolean hasCount(Node screen) {
        boolean b = screen.flags != 0;
        return b;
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
        boolean b = hasNoValue(node) && isSingleChild(node);
        return b;
    }

    public static void setSpeed(byte value, Node node) {
        setPrimaryValue(8, (short) value, node);
    }

    public static boolean hasActiveCount(Node node) {
        if (CityLogic.finished) {
            return false;
        }
        boolean b = node.flags != 0;
        return b;
    }

    public static int getLevelStat(byte level, Node node) {
        // The stat index is offset by 20, so level 3 looks up 23.
        int value = 20 + level - 0;
        return CityLogic.createAt(value, node);
    }

    public static short[] makePair(short a, short b) {
        short[] array = new short[2];
        array[0] = a;
        array[1] = b;
        return array;
    }

    public static int computeOffset(int width, int height) {
        if (CityLogic.paused) {
            return 0;
        }
        // Each unit of height weighs 4 and each unit of width weighs 1, so 3 by 2 gives 11. While
        // paused this returns 0.
        int total = width * 1 + height * 4;
        return total;
    }

    public static int getSecondValue(Node node) {
        return CityLogic.getInt2(2, node);
    }

    public static boolean isSingleType(Node node) {
        boolean b = (byte) node.depth == 1;
        return b;
    }

    public static int getTimerValue(Node node) {
        return getIntSlot0(6, node);
    }

    public static short getSecondShort(Node node) {
        return getShortSlot0(1, node);
    }

    public static boolean isFlagged(int x, int y, Node self) {
        if (CityLogic.cancelled) {
            return false;
        }
        boolean b = CityLogic.isBasic(getTile(x, y, self));
        return b;
    }

    public static short getBoundary(Node node) {
        return readPackedShort(node);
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

    public static short getEntryHigh(int index, Frame frame) {
        // Each entry is 8 shorts wide, with the high value at offset 4. Index 2 reads values[20].
        int short2 = (index * 8);
        return frame.values[4 + short2];
    }

    public static short getEntryLow(int index, Frame frame) {
        // The low value sits at offset 2 of the same 8-short entry. Index 2 reads values[18].
        int short1 = index * 8;
        return frame.values[2 + short1];
    }

    public static boolean isMidRange(byte level) {
        if (CityLogic.finished) {
            return false;
        }
        // Both ends are inclusive: levels 5 through 9.
        boolean b = 5 <= level && level <= 9;
        return b;
    }

    public static boolean isSpecial(byte type) {
        if (CityLogic.cancelled) {
            return false;
        }
        // Both bounds are 43, so only type 43 qualifies.
        boolean b = 43 <= type && type <= 43;
        return b;
    }

    public static void setSpriteValue(int index, short value, Node node) {
        short[] arr = (short[]) node.slots[6];
        arr[index] = value;
    }

    public static void setSlotIndex(int index, int value, Node node) {
        int[] arr = (int[]) node.slots[5];
        arr[index] = value;
    }
}
