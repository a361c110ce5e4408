import javax.microedition.lcdui.Graphics;

public final class CityLogic {
    public static boolean paused;
    public static boolean enabled = true;
    public static Settings renderer = null;
    public static simcitysocieties city = null;
    public static boolean dirty = false;
    public static int[] cellCounts = null;
    public static int[] buffer = null;
    public static boolean dirty2 = false;
    public static boolean dirty3 = false;
    public static Node rootNode2 = null;
    public static boolean paused2 = false;
    public static boolean locked = false;
    public static Object lock = null;
    public static boolean flipped = false;
    public static boolean frozen = false;
    public static boolean muted = false;
    public static boolean cancelled = false;
    public static simcitysocieties activeApp = null;
    public static boolean visible = false;
    public static short[] shortBuffer = null;
    public static boolean finished = false;
    public static int count;
    public static boolean selectionLocked = false;

    private static boolean isModified(Node node) {
        if (node.opcode != 148) {
            // The depth is read and then reset to 0, so a second call on the same node reports a
            // change only if int slot 1 is 2 or 4.
            short depth = node.depth;
            node.depth = 0;
            if (depth == 0 && NodeRewriter.getIntSlot0(1, node) != 2 && NodeRewriter.getIntSlot0(1, node) != 4) {
                return false;
            }
            return true;
        }
        boolean changed = false;
        // Every child is visited even after one reports a change, because isModified also clears
        // each child's depth; stopping early would leave later children's depth set.
        for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
            if (isModified(((Node[])(Node[])node.slots[1])[i])) changed = true;
        }
        return changed;
    }

    public static void layoutSprites(Node node) {
        int idx = getPrimaryValue((Node)node.slots[1]);
        int prim = getValueOrDefault((Node)node.slots[1]);
        byte kind = getByteValue((Node)node.slots[1]);
        // For example, idx 1, prim 2 and kind 0 (plain node, flag false) give x = 16 - 14 + 20 =
        // 22 and y = 4 + 28 + 0 = 32. The same x goes into slots 5, 7 and 3, and the same y into
        // 6, 8 and 4.
        int x = idx * 16 + -7 * prim + getOffsetX(kind, false, node);
        setInt(5, x, node);
        setInt(7, x, node);
        setInt(3, x, node);
        int y = idx * 4 + 14 * prim + getOffsetY(kind, false, node);
        setInt(6, y, node);
        setInt(8, y, node);
        setInt(4, y, node);
    }

    public static void applyState(boolean isApply, Node node) {
        if (!isApply && NodeRewriter.isMovable(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) NodeRewriter.closeChain((Node)((Node)node.slots[6]).slots[13]);
        else
            NodeRewriter.finalizeNode2((Node)((Node)node.slots[6]).slots[13]);
    }

    public static void updateButtons(Node node) {
        for (int i = 0; i <= 2; i++) {
            Node btn = ((Node[])(Node[])node.slots[13])[i];
            setFlag(NodeRewriter.getShortSlot0(5, node) == 0, btn);
        }
        for (int i = 5; i <= 7; i++) {
            Node btn = ((Node[])(Node[])node.slots[13])[i];
            setFlag(NodeRewriter.getShortSlot0(5, node) != 0, btn);
        }
        // This runs after the loop and overrides the value it gave button 7: that button needs
        // both short slots 5 and 6 nonzero. Buttons 3 and 4 are never touched.
        Node btn = ((Node[])(Node[])node.slots[13])[7];
        setFlag(NodeRewriter.getShortSlot0(5, node) != 0 && NodeRewriter.getShortSlot0(6, node) != 0, btn);
    }

    public static void createBuffer(boolean flag, Node node) {
        Layout layout = (Layout)node.slots[3];
        Node container = (Node)node.slots[4];
        if (container == null || layout == null) return;
        // In both early returns slots[6] keeps its old value.
        if (NodeRewriter.getShortSlot0(1, node) != 0 && (short[])node.slots[5] == null) return;
        // Only element 0 is filled, so short slot 4 must be at least 1.
        short[] result = new short[NodeRewriter.getShortSlot0(4, node)];
        result[0] = (short)computeLayoutValue(container, 0, cStringLength((byte[])container.slots[0]), flag, layout);
        node.slots[6] = result;
    }

    public static void resetState(Node node) {
        clearLayout(node);
        node.kind = 0;
        setInt(17, 32768, node);
        setInt(16, 49152, node);
        setInt(18, 49152, node);
        setInt(19, 16384, node);
        setInt(11, 0, node);
        setInt(12, 0, node);
        NodeRewriter.triggerEvent(13107, node);
        resetLimits(node);
    }

    public static void updateSelection(Node node, Node node1) {
        if (selectionLocked) return;
        Node slot = ((Node[])(Node[])node1.slots[29])[1];
        NodeRewriter.linkNode(node, slot);
        recalcBounds(slot);
        Layout layout = (Layout)slot.slots[3];
        setTwoValues((short)NodeRewriter.lookupIn(node, 0, cStringLength((byte[])node.slots[0]), layout), getShortF(slot), slot);
        setFlag(false, (Node)node1.slots[23]);
    }

    // Builds the value as text with ',' between groups of three digits and a leading '$'.
    private static Node formatNumber(int value) {
        Node result = new Node(163);
        // Only values of 1000 or more get separators. A negative value skips the loop and gets
        // just the '$' prefix.
        while (value >= 1000) {
            Node part = new Node(value % 1000, 163);
            // Each inner group is padded to three digits with leading '0', so 1005 gives "$1,005"
            // and not "$1,5".
            while (cStringLength((byte[])part.slots[0]) < 3) {
                NodeRewriter.insertByte(0, (byte)48, part);
            }
            readBytes(NodeRewriter.copyData(result, part), result);
            NodeRewriter.insertByte(0, (byte)44, result);
            value /= 1000;
        }
        Node last = new Node(value, 163);
        readBytes(NodeRewriter.copyData(result, last), result);
        NodeRewriter.insertByte(0, (byte)36, result);
        return result;
    }

    public static boolean canPlace(Node node) {
        Node positions = (Node)node.slots[1];
        if (!NodeRewriter.isAreaFree(NodeRewriter.getIntSlot0(0, node), NodeRewriter.getIntSlot0(1, node), getBoundsLimit(node), positions)) return false;
        Node field = getPrevious(NodeRewriter.getActiveChild());
        return !flipped && NodeRewriter.isAreaFree(NodeRewriter.getShortSlot0(0, field), NodeRewriter.getIntSlot0(0, node), NodeRewriter.getIntSlot0(1, node), field);
    }

    public static void setMode(int mode, boolean flag, Node node) {
        int oldMode = getSlotInt(2, node);
        // Selecting the current mode again does nothing, not even the scroll update or relink.
        if (oldMode == mode) return;
        NodeRewriter.setSlotIndex(2, mode, node);
        // A negative old mode means nothing was selected, so there is no option to switch off.
        if (oldMode >= 0) setSwitchState(false, ((Node[])(Node[])node.slots[6])[oldMode]);
        Node newOpt = ((Node[])(Node[])node.slots[6])[mode];
        applyShortsAndRun(newOpt, false, (Node)node.slots[9]);
        setSwitchState(true, newOpt);
        NodeRewriter.updateScrollBounds(node);
        if (flag) NodeRewriter.relinkChain(newOpt);
        // Slot 3 is always set to the new mode last.
        NodeRewriter.setSlotIndex(3, getSlotInt(2, node), node);
    }

    private static void layoutRow(int row, Node node) {
        // (row + 1) * 30 / 15 is exactly 2 * (row + 1). Row 0 puts slot 7 at 0, slot 6 at 1 and
        // slot 14 at 2.
        int x = (row + 1) * 30 / 15;
        setTwoValues((short)(x - 2), getShortF((Node)node.slots[7]), (Node)node.slots[7]);
        setCoordinates((short)(x - 1), getShortA((Node)node.slots[6]), (Node)node.slots[6]);
        setTwoValues((short)x, (short)3, (Node)node.slots[14]);
    }

    private static void setFlagState(boolean flag, int idx, Node node) {
        // Indexes 0 and 1 skip the flag and child handling entirely.
        if (idx == 0 || idx == 1) {
            NodeRewriter.releaseChildren2(node);
            setInt(1, 4, node);
            setInt(0, idx, node);
            return;
        }
        node.flags = (short)(flag ? 1 : 0);
        setFlag(flag, (Node)node.slots[2]);
        if (flag) NodeRewriter.relinkChain((Node)node.slots[2]);
        else {
            Node child = (Node)node.slots[2];
            // The chain in child.slots[7] is relinked before the reference is dropped.
            NodeRewriter.relinkChain((Node)child.slots[7]);
            child.slots[7] = null;
        }
    }

    // Fills the given rectangle, clipped to the node's own bounds.
    private static void fillClip(short x1, short y1, short x2, short y2, Node node) {
        // The node's bounds are left kind, top argCount, width short slot 0 and height flags. x2
        // and y2 are a width and a height, not corners.
        int right1 = node.kind + NodeRewriter.getShortSlot0(0, node);
        int right2 = x1 + x2;
        int bottom1 = node.argCount + node.flags;
        int bottom2 = y1 + y2;
        if (node.kind > x1) x1 = (short)node.kind;
        if (node.argCount > y1) y1 = (short)node.argCount;
        if (right1 < right2) right2 = right1;
        if (bottom1 < bottom2) bottom2 = bottom1;
        // If the rectangle lies wholly outside the node's bounds, w or h comes out zero or
        // negative. For example, left 10 and width 50 give right1 60; x1 40 with x2 30 gives
        // right2 70, which is cut to 60, so w is 20.
        short w = (short)(right2 - x1);
        short h = (short)(bottom2 - y1);
        NodeRewriter.setClipRect(x1, y1, w, h, node);
        ((Graphics)node.slots[2]).fillRect(x1, y1, w, h);
    }

    public static void replaceChild(Node newChild, Node node) {
        Node old = (Node)node.slots[2];
        // The old child is moved out before slots[2] is overwritten. Passing null only detaches.
        if (old != null) {
            // Pausing and flag propagation happen only for a root node, once for the removal and
            // once for the insertion.
            if (NodeRewriter.isRoot(node)) {
                setPaused(true, NodeRewriter.getCurrentContext());
                NodeRewriter.propagateFlag(false, node);
            }
            moveNode(node, old);
        }
        node.slots[2] = newChild;
        if (newChild != null) {
            NodeRewriter.insertChild(node, newChild);
            if (NodeRewriter.isRoot(node)) {
                setPaused(true, NodeRewriter.getCurrentContext());
                NodeRewriter.propagateFlag(true, node);
            }
        }
    }

    public static Node createNode(Node parent, short type, int x, int y, boolean flag) {
        Node node = null;
        if (50 == type) {
            node = new Node(parent, type, x, y, 27);
        } else if (matchesByte(type, (byte)0, parent)) {
            node = new Node(parent, type, x, y, 75);
        } else if (matchesByte(type, (byte)1, parent)) {
            node = new Node(parent, type, x, y, 8);
        } else if (matchesByte(type, (byte)2, parent)) {
            node = new Node(parent, type, x, y, 199);
        }
        // When type is not 50 and matches none of the bytes 0 to 2, node stays null, and null is
        // what gets returned.
        if (flag) NodeRewriter.attachView(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())), false, node);
        return node;
    }

    public static void updateSlots(Node node) {
        if (visible) return;
        for (int i = 0; i < 4; i++) {
            byte idx = (byte)i;
            byte val = (byte)i;
            Node target = NodeRewriter.findTarget(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
            Node src = (Node)node.slots[1];
            int v = 0;
            // Only indexes that pass isSmallCode copy slot 10+idx. The rest get 0.
            if (isSmallCode(idx)) v = getAt(10 + idx - 0, src);
            NodeRewriter.setSlotValue(val, v, target);
        }
    }

    public static void linkNode(Node node, Node other) {
        // Int slot 2 of node goes up every time it is linked, even into the same list again.
        setInt(2, NodeRewriter.getIntSlot0(2, node) + 1, node);
        if ((Node)other.slots[1] == null) {
            other.slots[1] = node;
            other.slots[2] = node;
        } else {
            // Appends at the tail: node.slots[1] points back to the old tail, while other.slots[1]
            // stays the head and other.slots[2] becomes the new tail.
            node.slots[1] = (Node)other.slots[2];
            other.slots[2] = node;
        }
        setInt(0, NodeRewriter.getIntSlot0(0, other) + 1, other);
    }

    public static void ensureChild(Node node) {
        short opcode = node.opcode;
        // Opcodes 45 and 237 are left alone. Every other opcode except 171 forwards to the
        // context's extra node.
        if (opcode == 45 || opcode == 237) return;
        if (opcode != 171) {
            ensureChild((Node)getExtra(NodeRewriter.getCurrentContext()).slots[1]);
            return;
        }
        Node child = (Node)node.slots[2];
        // The child is created once and reused after that.
        if (child == null) {
            Node panel = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
            child = NodeRewriter.createNode(3, panel);
            node.slots[2] = child;
        }
    }

    public static void shuffleItems(int amount, Node node) {
        if (frozen) return;
        int size = NodeRewriter.getIntSlot0(7, node);
        int dir = 1;
        if (amount < 0) {
            dir = -1;
            amount = -amount;
        }
        // amount is a percentage of the item count with its sign as the direction. Size 40 and
        // amount -25 give dir -1 and 10 moves. When the result rounds down to 0, nothing moves.
        int moves = size * amount / 100;
        if (moves > 0) {
            Object temp = null;
            short start = randomShort((short)0, (short)(size - 1));
            for (int i = 0; i < moves; i++) {
                // Items are taken in a row from a random start and wrap with the modulo, so no
                // index goes past size-1.
                initPanels(dir, NodeRewriter.getChildAt((i + start) % size, node));
            }
        }
    }

    public static boolean hasPending2(Node node) {
        switch (node.opcode) {
            case 24:
                return true;
            case 181:
            case 193:
                return node.depth != 0;
            case 185:
                return NodeRewriter.getShortSlot0(11, node) != 0;
            default:
                return ((Listener)((Node)node.slots[2]).slots[5]) != null;
        }
    }

    public static void clearState(Node node) {
        Node footer = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
        // The node in slot 15 is detached from the footer before its reference is cleared.
        detachNode((Node)node.slots[15], footer);
        node.slots[16] = null;
        node.slots[15] = null;
        if ((Node)node.slots[19] != null) {
            setFlag(false, (Node)node.slots[19]);
            node.slots[19] = null;
        }
        node.slots[17] = null;
        node.slots[18] = null;
        clearState2(node);
    }

    public static void initLinks(Node node) {
        unlinkNode(node);
        Node src = (Node)node.slots[4];
        Node tmp1 = (Node)getObject(6, src);
        node.slots[10] = tmp1;
        tmp1 = (Node)getObject(5, src);
        NodeRewriter.setOperand(tmp1, (Node)node.slots[11]);
        ((Node)node.slots[9]).slots[3] = tmp1;
    }

    // Removes the entry at index by moving the last entry into its place.
    public static void removeAt(int index, Node node) {
        Node removed = ((Node[])(Node[])node.slots[1])[index];
        ((Node[])(Node[])node.slots[1])[index] = ((Node[])(Node[])node.slots[1])[NodeRewriter.getIntSlot0(1, node) - 1];
        ((Node[])(Node[])node.slots[1])[NodeRewriter.getIntSlot0(1, node) - 1] = null;
        setInt(1, NodeRewriter.getIntSlot0(1, node) - 1, node);
        // Int slot 0 counts only entries that pass isNotEmptyTile, so it drops only when such an
        // entry goes.
        if (isNotEmptyTile(removed)) setInt(0, NodeRewriter.getIntSlot0(0, node) - 1, node);
    }

    public static void recalcBounds(Node node) {
        Layout layout = (Layout)node.slots[3];
        Node data = (Node)node.slots[4];
        setTwoValues((short)NodeRewriter.lookupIn(data, 0, cStringLength((byte[])data.slots[0]), layout), getShortF(node), node);
    }

    private static boolean checkFlag(byte idx, Node node) {
        if (!isIdle((Node)node.slots[0])) return false;
        Node child = (Node)node.slots[0];
        // True when the child's flags equal idx, or when the child's flag entry for idx is false.
        return !((byte)child.flags != idx && ((boolean[])(boolean[])child.slots[0])[idx]);
    }

    public static void initRect(short idx, int x, int y, Node node) {
        if (flipped) return;
        setCode((byte)getIntFromArray(idx, 0, NodeRewriter.getFirstChild2(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))), node);
        node.depth = 1;
        node.argCount = idx;
        setIntAt(3, x, node);
        setIntAt(4, y, node);
        flushRecord(node);
    }

    public static void releaseRef(Node node) {
        if ((Node)node.slots[0] != null) {
            NodeRewriter.releaseNode((Node)node.slots[0]);
            node.slots[0] = null;
            Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
            // The overlay entries are reset to -1 only when there was a node to release.
            setIntAt(4, -1, overlay);
            setIntAt(5, -1, overlay);
        }
    }

    public static String bytesToString(Node node) {
        char[] chars = new char[cStringLength((byte[])node.slots[0])];
        for (int i = 0; i < cStringLength((byte[])node.slots[0]); i++) {
            short val = ((byte[])(byte[])node.slots[0])[i];
            // Each byte maps to one char from 0 to 255, with no multi-byte decoding. Length comes
            // from cStringLength, not from the array length.
            chars[i] = (char)(val & 255);
        }
        return new String(chars);
    }

    public static void resetCounts(Node node) {
        setInt(0, cancelled ? 0 : NodeRewriter.getIntSlot0(1, (Node)node.slots[1]), node);
        setInt(1, getField2((Node)node.slots[1]), node);
        node.slots[2] = null;
        node.flags = 0;
    }

    public static boolean isEmptyStep(Node node) {
        if (node.opcode != 149) {
            NodeRewriter.acquireLock();
            // kind is read while the lock is held, and the lock is released before the test.
            short kind = node.kind;
            releaseLock();
            return kind != 0;
        }
        return node.flags != 0 || NodeRewriter.getIntSlot0(1, node) == 0;
    }

    public static void moveToFront(Node node) {
        Node other = (Node)node.slots[2];
        if ((Node)other.slots[3] != (Node)other.slots[4]) {
            moveNode(node, other);
            node.slots[1] = (Node)other.slots[4];
            other.slots[4] = node;
        }
        // The context is paused even when nothing moved.
        setPaused(true, NodeRewriter.getCurrentContext());
    }

    public static Node getNext2(Node node) {
        short opcode = node.opcode;
        if (opcode == 85) {
            return (Node)node.slots[2];
        }

        if (opcode == 203) {
            return (Node)node.slots[2];
        }

        if (opcode == 52) {
            return (Node)node.slots[2];
        }

        return (Node)node.slots[5];
    }

    private static void updateRangeView(Node node) {
        short flag = getShortValue(1, node);
        applyRange((Node)node.slots[7], 7, 14, flag != 0);
        NodeRewriter.refreshNode(node);
        NodeRewriter.setContent(findEntry(NodeRewriter.resolveEntry((Node)NodeRewriter.getCurrentContext().slots[19]), node), node);
    }

    public static boolean bytesEqual(Node node, Node other) {
        // Only the first cStringLength bytes are compared, so bytes after the end never count.
        int len = cStringLength((byte[])other.slots[0]);
        if (cStringLength((byte[])node.slots[0]) != len) return false;
        for (int i = 0; i < len; i++) {
            if (((byte[])(byte[])other.slots[0])[i] != ((byte[])(byte[])node.slots[0])[i]) return false;
        }
        return true;
    }

    public static Node pickRenderer(int value, byte type, Node root) {
        // At 105 only types 11, 12, 16 and 17 keep their own type; others use type 3. Values from
        // 106 to 219 use their own type, and anything else uses type 1.
        if (value == 105) {
            Node node = null;
            if (type != 11 && type != 12 && type != 16 && type != 17) node = findChildByType((byte)3, root);
            else node = findChildByType(type, root);
            return node;
        }

        if (value >= 105 && value <= 219) return findChildByType(type, root);

        return findChildByType((byte)1, root);
    }

    private static boolean canPlaceAt(int x, int y, Node node) {
        if (cancelled) return false;
        if (!NodeRewriter.isInRange(x, y) || !isCellFree(x, y, node)) return false;
        if (anyCellMatches(x, y, 2, node)) return false;
        if (anyCellMatches(x, y, 3, node)) return false;
        if (anyCellMatches(x, y, 4, node)) return false;
        if (anyCellMatches(x, y, 5, node)) return false;
        return true;
    }

    public static boolean needsRedraw(int opcode, Node node) {
        if (visible) return false;
        if (opcode == 0 || 8 == opcode || node.depth != 0 || ((Node[])(Node[])NodeRewriter.getCurrentContext().slots[13])[7].depth != 0) return true;
        return false;
    }

    public static boolean hasFirstBudget() {
        if (dirty) return false;
        return getChild(1, (Node)((Node)NodeRewriter.getCurrentContext().slots[10]).slots[1]).flags != 0;
    }

    public static boolean hasSecondBudget() {
        if (dirty) return false;
        return getChild(2, (Node)((Node)NodeRewriter.getCurrentContext().slots[10]).slots[1]).flags != 0;
    }

    public static void attachChild(Node node) {
        if (node.opcode != 106) {
            NodeRewriter.buildChildNode(node);
            ((Node)node.slots[2]).slots[5] = node;
            NodeRewriter.rewriteNode((Node)node.slots[2]);
            setInt(1, 1, node);
        } else NodeRewriter.rewriteNode((Node)node.slots[1]);
    }

    // The cell grid is 96 cells wide.
    public static boolean isCellFree(int x, int y, Node node) {
        if (cancelled) return false;
        // The grid is indexed row by row, so (3, 2) is entry 195. isInRange is checked before the
        // array is read.
        if (!NodeRewriter.isInRange(x, y) || NodeRewriter.isFlagged(x, y, node) || NodeRewriter.canOccupy(x, y, node) || !(cancelled ? false : ((boolean[])(boolean[])node.slots[1])[x + y * 96])) return false;
        return true;
    }

    public static void flushLayer(Node node) {
        if (cancelled) return;
        Node clip = (Node)node.slots[3];
        if (!flipped) NodeRewriter.setPrimaryValue(0, (short)51, clip);
        Node accum = (Node)node.slots[5];
        accum.slots[2] = null;
        accum.flags = 0;
        NodeRewriter.clearTarget(accum);
    }

    private static boolean matchesCell(int x, int y, Node node) {
        short opcode = node.opcode;
        if (opcode != 107 && opcode != 52 && opcode != 85 && opcode != 175 && opcode != 202) {
            if (opcode != 148) {
                NodeRewriter.applyRule(x, y, node);
                return true;
            }
            for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
                if (matchesCell(x, y, ((Node[])(Node[])node.slots[1])[i])) return true;
            }
            return false;
        }
        return NodeRewriter.applyRule(x, y, node);
    }

    public static boolean isStatic(Node node) {
        switch (node.opcode) {
            case 41:
            case 62:
            case 66:
            case 74:
            case 115:
            case 142:
            case 176:
            case 177:
            case 241:
                return isAboveLimit((Node)node.slots[12]);
            case 38:
            case 76:
            case 124:
            case 155:
            case 167:
            case 239:
                return true;
        }
        boolean ok = true;
        for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
            // isAboveLimit runs for every child because it comes before ok. An empty node is
            // static.
            ok = isAboveLimit(((Node[])(Node[])node.slots[2])[i]) && ok ? true : false;
        }
        return ok;
    }

    public static void addChild(Node child, Node node) {
        switch (node.opcode) {
            case 41:
            case 62:
            case 66:
            case 74:
            case 115:
            case 142:
            case 176:
            case 177:
            case 241:
            case 38:
            case 76:
            case 124:
            case 155:
            case 167:
            case 239:
                // The array is not grown, so the caller must leave room for one more entry. These
                // opcodes count in slot 6 and store in slots[8]; all others use slot 0 and
                // slots[2].
                Node[] arr = (Node[])node.slots[8];
                int x = NodeRewriter.getIntSlot6(0, node);
                NodeRewriter.setIntEntry(0, x + 1, node);
                arr[x] = child; break;
            default:
                arr = (Node[])node.slots[2];
                x = NodeRewriter.getIntSlot0(0, node);
                setInt(0, x + 1, node);
                arr[x] = child;
                break;
        }
    }

    private static void removeIntAt(int index, Node node) {
        if (index < 0 || index >= NodeRewriter.getIntSlot0(1, node)) return;
        // The count is lowered before shifting, so the loop reads at most index count-1 of the old
        // array. Order is kept, and an index out of range is ignored.
        if (NodeRewriter.getIntSlot0(1, node) > 0) setInt(1, NodeRewriter.getIntSlot0(1, node) - 1, node);
        while (index < NodeRewriter.getIntSlot0(1, node)) {
            ((int[])(int[])node.slots[1])[index] = ((int[])(int[])node.slots[1])[index + 1];
            index++;
        }
    }

    public static void initNode(Node content, int val0, int val1, int size, int offset, Node parent) {
        parent.slots[0] = content;
        setIntAt(0, val0, parent);
        setIntAt(2, val1, parent);
        setIntAt(1, size, parent);
        setIntAt(3, offset, parent);
        // Slot 4 is created before slot 3.
        parent.slots[4] = new Node(parent, 99);
        parent.slots[3] = new Node(parent, 99);
    }

    public static void spawnMany(int amount, Node node) {
        if (frozen) return;
        for (int i = 0; i < amount; i++) {
            // Each pick is independent, so one item may be spawned into more than once.
            spawnItem(randomShort((short)0, (short)(NodeRewriter.getIntSlot0(7, node) - 1)), node);
        }
    }

    public static void copyTriple(int[] src, Node node) {
        int[] arr = new int[3];
        // src needs at least three entries, though only the first two reach the pair.
        arr[0] = src[0];
        arr[1] = src[1];
        arr[2] = src[2];
        short[] result = NodeRewriter.makePair((short)0, (short)0, (short)arr[0], (short)arr[1]);
        node.slots[1] = result;
    }

    public static void finishStep(Node node) {
        if (locked) return;
        Node root = findRoot(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
        root.depth = 1;
        setInt(0, 4, root);
        NodeRewriter.initPrimary((byte)8, (Node)node.slots[2]);
        NodeRewriter.flushAll();
    }

    public static int getOffsetX(byte type, boolean flag, Node node) {
        if (node.opcode == 147) return 0;
        if (node.opcode == 94) return 1;
        int offset = 0;
        // With the flag set, the two offsets add up. For example, type 0 gives -7 + 20 = 13.
        // Opcodes 147 and 94 always get fixed values.
        if (flag) switch (type) {
            case 0:
                offset += -7; break;
            case 1:
                offset += 16; break;
            case 2:
                offset += 7; break;
            case 3:
                offset += -16; break;
        }
        switch (type) {
            case 0:
                offset += 20; break;
            case 1:
                offset += 4; break;
            case 2:
                offset += 0; break;
            case 3:
                offset += 15; break;
        }
        return offset;
    }

    public static void playSoundFor(Node node) {
        if (paused2) return;
        if (!NodeRewriter.hasValidHandler((Node)node.slots[14])) return;
        Node ctx = getExtra(NodeRewriter.getCurrentContext());
        byte level = (byte)findRoot(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))).flags;
        // The sign of the root's flags picks the cue: positive 10, negative 9, zero 8.
        if (level > 0) NodeRewriter.applyWithDefault((byte)10, true, ctx);
        else if (level < 0) NodeRewriter.applyWithDefault((byte)9, true, ctx);
        else NodeRewriter.applyWithDefault((byte)8, true, ctx);
    }

    public static int getOffsetY(byte type, boolean flag, Node node) {
        if (node.opcode == 147) return 0;
        if (node.opcode == 94) return -1;
        int offset = 0;
        // For example, type 2 with the flag gives -14 + 12 = -2.
        if (flag) switch (type) {
            case 0:
                offset += 14; break;
            case 1:
                offset += 4; break;
            case 2:
                offset += -14; break;
            case 3:
                offset += -4; break;
        }
        switch (type) {
            case 0:
                offset += 0; break;
            case 1:
                offset += 0; break;
            case 2:
                offset += 12; break;
            case 3:
                offset += 12; break;
        }
        return offset;
    }

    public static void updateBudget(Node node) {
        if (dirty) return;
        readBlockInto(getChild(1, (Node)((Node)NodeRewriter.getCurrentContext().slots[10]).slots[1]), (Node)node.slots[5]);
    }

}
