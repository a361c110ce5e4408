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
        // percentOf.
        return (CityLogic.frozen ? 0 : ((CityLogic.frozen ? 0 : (code == 0 || code == 1 ? 0 : 1)) != 0 ? CityLogic.percentOf(code, node) : CityLogic.clampValue(code, node)));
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
        if (!CityLogic.paused2) {
            Node other = CityLogic.getPrevious(CityLogic.getSprite(CityLogic.getImage((Node) node.slots[15])));
            if (hasType(other)) CityLogic.registerNode(other);
            releaseResource(node);
        }
    }

    private static boolean checkChainedFlag(Node node) {
        return (node.opcode != 162 ? getRoot().depth != 0 : checkChainedFlag((Node) node.slots[0]));
    }

    public static void applyToChildren(Node node) {
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            if (((Node[]) node.slots[1])[i].opcode != 187) applyToChildren(((Node[]) node.slots[1])[i]);
            else CityLogic.applyStatModifier(((Node[]) node.slots[1])[i]);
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
        return ((Node) node.slots[0] == null && (hasPendingAction(node) || (Node) node.slots[3] != null));
    }

    private static boolean tryMerge(Node node) {
        if (CityLogic.finished) return false;
        if (canFold(node) && isInRange(node)) {
            // Returns true once folding and range both pass, whether or not shiftBack ran.
            if (hasType(CityLogic.getPrevious((Node) node.slots[2]))) shiftBack(node);
            return true;
        }
        return false;
    }

    public static void insertAt(Node node, byte code, int index) {
        attachAt(CityLogic.lookupEntry(code, 0, node), new Node(index, 163), 1, node);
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
        boolean result = (Node) node.slots[0] != null && CityLogic.getPlayerState((Node) node.slots[0]) == 400;
        CityLogic.releaseLock();
        return result;
    }

    public static byte getCodeByte(Node node) {
        return (byte) (CityLogic.getIntFromArray(node.kind, 0, (Node) node.slots[4]));
    }

    private static void clearChain(Node node) {
        setSpriteValue(0, (short) 0, node);
        if ((Node) node.slots[7] != null) {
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
        expandLoop(other);
    }

    public static boolean isTerminal(Node node) {
        return (node.opcode != 117 ? isTerminal(CityLogic.getExtra(getCurrentContext())) : node.depth != 0);
    }

    private static void fillGridNegative(Node node, Node other) {
        if (!CityLogic.cancelled) {
            for (int i = 0; i < getPriority(node); i++) {
                // Clears a priority-by-priority square that extends toward lower coordinates.
                // Priority 2 at (10, 10) covers x 9..10 and y 9..10.
                for (int j = 0; j < getPriority(node); j++) CityLogic.setCellFlag(CityLogic.getPrimaryValue(node) + -j, CityLogic.getValueOrDefault(node) + -i, false, other);
            }
        }
    }

    private static void fillGridPositive(Node node, Node other) {
        if (!CityLogic.cancelled) {
            for (int i = 0; i < getPriority(node); i++) {
                // Same square as fillGridNegative, but the cells are set instead of cleared.
                for (int j = 0; j < getPriority(node); j++) CityLogic.setCellFlag(CityLogic.getPrimaryValue(node) + -j, CityLogic.getValueOrDefault(node) + -i, true, other);
            }
        }
    }

    public static void setOperand(Node node, Node other) {
        if (other.opcode != 78) other.slots[9] = node;
        else other.slots[3] = node;
    }

    public static void resetSlot(Node node) {
        if ((byte) getShortSlot0(6, node) != 4) {
            finalizeNode2((Node) node.slots[18]);
            CityLogic.detachNode((Node) node.slots[18]);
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
            while((Node) last.slots[0] != null) {
                last = (Node) last.slots[0];
            }
            last.slots[0] = tail;
            return head;
        }
    }

    public static void storeBytePair(int x, int y, byte first, byte second, Node node) {
        // Rows are 50 wide, so (3, 2) is entry 103. An x outside 0..49 lands in a neighbouring row
        // rather than failing. Both arrays share the same index.
        if (!CityLogic.storageLocked) {
            ((byte[]) node.slots[7])[x + y * 50] = first;
            ((byte[]) node.slots[8])[x + y * 50] = second;
        }
    }

    public static boolean hasValidIndex(Node node) {
        Node first = getFirstChild(node);
        return CityLogic.getStatValue(first) != 1 || ((int[]) first.slots[1])[0] != -1;
    }

    public static boolean canInline(Node node) {
        if (CityLogic.dirty) return false;
        if (CityLogic.hasSecondBudget() && !isReserved((Node) node.slots[5])) return true;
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
            drawSprite(0, node, (short) x, (short) y, (short) 0, (short) 0, false, false, frame);
            result = true;
        }
        return result;
    }

    public static void reset(Node node) {
        if (node.depth != 0) node.depth = 0;
        CityLogic.setInt(0, 0, node);
        CityLogic.attachToRoot((Node) node.slots[1]);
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
        CityLogic.releaseLock();
    }

    public static boolean ensureLabel(Task task) {
        // A node is picked only when none is set yet. The result tells whether one is now present.
        if ((task.node != null ? 1 : 0) == 0) task.node = pickMostAvailable(CityLogic.getPrevious(getActiveChild()));
        if (task.node != null) return true;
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
        if (!CityLogic.isReady3(getPrimaryTarget((Node) node.slots[6])) && (byte) node.argCount == 0) return true;
        else return false;
    }

    private static boolean isUnusedRef(Node node) {
        if (CityLogic.paused2) return false;
        if (node.argCount == 0 && getHighestIndex(CityLogic.getImage((Node) node.slots[15])) == 0) return true;
        else return false;
    }

    private static void releaseSlot(Node node) {
        if (!CityLogic.visible) {
            if ((Node) node.slots[1] != null) {
                releaseNode((Node) node.slots[1]);
                node.slots[1] = null;
            }
        }
    }

    public static boolean isLiteralArray(Node node) {
        if ((byte) getShortSlot0(0, node) == 4 && (Node) node.slots[6] != null && checkOperands((Node) node.slots[6])) return true;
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
        releaseLink((Node) CityLogic.getExtra(getCurrentContext()).slots[1]);
    }

    public static void linkPair(Node node) {
        Node first = CityLogic.getSibling((Node) node.slots[10]);
        Node second = CityLogic.getSibling((Node) node.slots[9]);
        CityLogic.setPosition(CityLogic.getHeightValue(first), CityLogic.getWidthValue2(first), second);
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
        if (CityLogic.dirty) return false;
        if (isReserved((Node) node.slots[5]) && CityLogic.hasSecondBudget()) return true;
        else return false;
    }

    public static void markVisited(Node node) {
        if (!CityLogic.visible) {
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
        initFlags(index, node);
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

    public static int getIndex2(Node node) {
        return (CityLogic.flagZ ? 0 : CityLogic.getSlotInt(2, (Node) node.slots[20]));
    }

    public static void finalizeNode(Node node) {
        CityLogic.attachToRoot((Node) node.slots[8]);
        removeFromList(node, (Node) node.slots[8]);
    }

    public static int getLength(Node node) {
        return (CityLogic.visible ? 0 : getIntSlot0(0, (Node) node.slots[1]));
    }

    private static void applyFrame(Layout layout, Node node) {
        if (!CityLogic.dirty2) {
            CityLogic.assignSprite(layout, node);
            if (node.opcode != 117) startPlayback(node);
            else CityLogic.notifyChange(node);
        }
    }

    public static void finishFrame(Node node) {
        if (!CityLogic.dirty2) {
            finalizeNode2(((Layout) node.slots[0]).node);
            CityLogic.assignSprite((Layout) null, node);
        }
    }

    public static void scaleAndStore(byte a, int b, byte c, Node node) {
        // Multiplies before dividing so the percentage keeps precision, and integer division
        // truncates. A count of 7 at 50 percent gives 3.
        if (!CityLogic.flipped) CityLogic.assignTiles(a, CityLogic.countMatching((byte) 0, node) * b / 100, c, node);
    }

    private static void setDirection2(byte code, Node node) {
        if (!CityLogic.flagZ) {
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
        if (!CityLogic.dirty) {
            Node bar = new Node(12);
            node.slots[5] = bar;
            if (CityLogic.hasFirstBudget()) CityLogic.updateBudget(node);
        }
    }

    private static void emitAll(int value, Node node) {
        if (!CityLogic.frozen) {
            for (int i = 0; i < getIntSlot0(7, node); i++) CityLogic.initPanels(value, getChildAt(i, node));
        }
    }

    private static int lastIndex(Node node) {
        // Returns 0 when cancelled. Otherwise it returns the slot 1 count minus one, which is -1
        // for an empty node.
        return (CityLogic.cancelled ? 0 : (CityLogic.cancelled ? 0 : getIntSlot0(1, node)) + -1);
    }

    public static int indexOf2(int value, Node node) {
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
        return CityLogic.layoutItems(node, x, y, true, layout);
    }

    public static void emitOp(byte code, int value, Node node) {
        // -1 attaches a placeholder node. Any other value becomes a progress bar out of 100.
        if (value == -1) CityLogic.linkToSlot(code, new Node(163), node);
        else CityLogic.linkToSlot(code, CityLogic.createProgressBar(value, 100), node);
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

    public static void markFlagAt(Node node) {
        if (!CityLogic.visible) {
            ((boolean[]) node.slots[0])[getLength(node)] = true;
            markVisited(node);
        }
    }

    public static void removeLabel(Task task) {
        Node node = task.node;
        // The count is decremented before the node reference is dropped.
        CityLogic.setArrayEntry(1, CityLogic.getInt2(1, node) + -1, node);
        task.node = null;
        CityLogic.clearDirection(task);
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

    public static boolean hasBranch(int value, Node node) {
        if (CityLogic.dirty) return false;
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

    private static void releaseChildren3(Node node) {
        for (int i = 0; i < getIntSlot6(0, node); i++) rewrite(((Node[]) node.slots[8])[i]);
    }

    public static boolean tryEmit(short a, int b, int c, Node node) {
        if (CityLogic.flipped) return false;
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

    public static void flushAll() {
        if (!CityLogic.locked) CityLogic.setPaused2(true, CityLogic.getImage(getParentNode(getCurrentContext())));
    }

    private static void replaceSlot(int index, Node node) {
        if (!CityLogic.visible) {
            // The old slot is released before the new one is made. Index 8 leaves the slot empty.
            releaseSlot(node);
            if (index != 8) {
                Node slot = new Node(node, index, 208);
                node.slots[1] = slot;
            }
        }
    }

    public static void copyState(Node node, Node other) {
        if (!CityLogic.flagZ) {
            CityLogic.updateSelection(node, other);
            CityLogic.setFlag(true, (Node) other.slots[23]);
        }
    }

    public static void emitPair(byte a, int b, int c, boolean flag, Node node) {
        if (!CityLogic.cancelled) {
            Node other = new Node(a, b, c, 146);
            refreshTiles(other, flag, node);
        }
    }

    public static boolean isInBounds(int x, int y, Node node) {
        // Checks the given cell and the cell extent - 1 back on both axes, so extent 3 at (5, 5)
        // also checks (3, 3). Nodes for which hasNoValue holds skip the second check.
        return (isInsideGrid(x, y) && (hasNoValue(node) || isInsideGrid(x - CityLogic.getExtent(node) + 1, y - CityLogic.getExtent(node) + 1)) ? true : false);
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
        prepareNode(other);
        other.slots[4] = frame;
        visitNode(node, other);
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
        return CityLogic.getWidthValue(CityLogic.getImage(getParentNode(getCurrentContext()))) * 100 / CityLogic.getBaseStat(node);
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
            Node found = findNodeAt(x, y, node);
            // Kind 2 here means opcode 146, the opcode emitPair creates.
            if (found != null && 2 == getKindByte(found) && 3 == CityLogic.readByteField(found)) return true;
            else return false;
        } else return false;
    }

    public static Node getTarget(int index, Node node) {
        return ((Node[]) node.slots[6])[index];
    }

}
