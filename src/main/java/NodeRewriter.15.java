import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class NodeRewriter {

    public static void refreshStatus(boolean enabled, Node node) {
        if (node.opcode != 106) {
            // Nothing changes when short slot 5 already equals the new state, or when enabling a
            // node for which isTypeNot4 holds.
            if (!(enabled && CityLogic.isTypeNot4(node)) && (enabled ? 1 : 0) != getShortSlot0(5, node)) {
                Node child = CityLogic.getSelectedChild(((Node[]) node.slots[7])[0]);
                // The state is written before the child is resized.
                setPrimaryValue(5, (short) (enabled ? 1 : 0), node);
                short x = CityLogic.getShortC(child);
                short y = CityLogic.getShortA(child);
                short width = CityLogic.getShort0(child);
                short height = CityLogic.getShortF(child);
                byte offset;
                if (enabled) {
                    offset = 17;
                } else {
                    offset = 53;
                }

                CityLogic.setShortAt(width, (short) offset, child);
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
            // When the parent holds something in slot 2 and this node is its root, the parent
            // keeps the flag and free cell in int slots 0 and 1. Only then are slot 2 and flags
            // cleared.
            if (current != null && node == CityLogic.findRootNode(parent)) {
                CityLogic.setInt(0, CityLogic.getFlag(parent), parent);
                CityLogic.setInt(1, CityLogic.getCellFree(parent), parent);
                parent.slots[2] = null;
                parent.flags = 0;
            }

            // Java evaluates arguments left to right, so the primary value and tile flags are read
            // before removeFromSlotsHelper runs.
            CityLogic.setPosition(CityLogic.getPrimaryValue(node), CityLogic.getTileFlags(node), removeFromSlotsHelper(node), owner);
        }
    }

    public static void applyItem(short name, Node other) {
        if (!CityLogic.flagZ) {
            Node items = getCurrentContext();
            items = getStatusPanelHelper(items);
            items = getItemTable(items);
            // hasActiveCount is asked only when addCapped succeeds.
            if (CityLogic.addCapped(name, (byte) 1, items) && CityLogic.hasActiveCount(name, items)) {
                setDirection2((byte) CityLogic.getCodeValue(name, items), other);
            } else {
                CityLogic.markFlagAt(CityLogic.getCodeValue(name, items), other);
            }

            CityLogic.setRange(name, other);
            int count = 0;

            // Nonzero amounts from slots 7 to 11 are packed into consecutive entries, each with
            // its slot number.
            for (int slot = 0; slot < 5; slot++) {
                int amount = CityLogic.getSlotValue(name, 7 + (byte) slot, items);
                if (amount != 0) {
                    CityLogic.addEntry(count++, (byte) slot, amount, other);
                }
            }

            // At least three entries are always written; the empty ones use type 6 with amount 0.
            while (count < 3) {
                CityLogic.addEntry(count++, (byte) 6, 0, other);
            }

            dispatchCommand((Node) other.slots[28]);
        }
    }

    private static void removeFromSlots(Node target, Node entry) {
        if (!CityLogic.flipped) {
            byte group;
            // The first test that matches decides the group, so a target that passes several tests
            // goes to the lowest group.
            if (CityLogic.isSpecialPair(target.kind, (byte) 0, (Node) target.slots[4])) {
                group = 0;
            } else if (CityLogic.isActive(target)) {
                group = 1;
            } else if (CityLogic.isSpecialPair(target.kind, (byte) 2, (Node) target.slots[4])) {
                group = 2;
            } else {
                group = 3;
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
        CityLogic.resetState(node);
        CityLogic.releaseSubobject((Node) node.slots[7]);
        Node footer = getCurrentContext();
        footer = getFooterHelper(footer);
        Node holder = findNode(142, footer);
        Node layers = (Node) holder.slots[1];
        Node layer = (Node) CityLogic.getChildAt(getIntSlot0(10, node), layers);
        node.slots[8] = layer;
        layer = (Node) CityLogic.getChildAt(getIntSlot0(7, node), layers);
        linkChildren((Node) node.slots[7], layer, true, (Node) node.slots[9]);
        CityLogic.getSibling(holder, footer);
    }

    public static void clearTarget(Node node) {
        Node parent = (Node) node.slots[1];
        Node target = getTargetHelper(getIntSlot0(0, node), getIntSlot0(1, node), parent);
        node.slots[2] = target;
        // The target is kept only when it is neither special nor ready; a missing target stays
        // null.
        if ((((Node) node.slots[2] == null) || !isSpecial((Node) node.slots[2]))
                && (((Node) node.slots[2] == null) || !CityLogic.isReady((Node) node.slots[2]))) {
            return;
        }

        node.slots[2] = null;
    }

    public static void seekInputStream(int position, Node node) {
        if (node.opcode != 98) {
            CityLogic.setInt(2, (short) position, node);
        } else {
            int step = CityLogic.getTotal(node);
            int row = getIntSlot0(3, node);
            int col;
            // Int slot 3 is the chunk size and must not be zero. A position at or past the total
            // moves to the end of the last chunk: total 250 and size 100 give chunk 2, offset 50.
            if (position >= step) {
                col = (step - 1) / row;
                row = step - col * row;
            } else {
                col = position / row;
                row = position % row;
            }

            // The stream is reopened when the chunk changes or the target lies behind the offset
            // in int slot 2. Otherwise only the gap ahead is skipped.
            if (col != getIntSlot0(0, node) || row < getIntSlot0(2, node)) {
                CityLogic.setInt(0, col, node);
                CityLogic.closeStream(node);
                CityLogic.setOwner(getIntSlot0(0, node), node);
            } else {
                row -= getIntSlot0(2, node);
            }

            // From here col counts the bytes skipped.
            col = 0;
            int skipped = -1;

            try {
                // skip may return fewer bytes than asked, so it is repeated. A return of 0 ends
                // the loop, so the end of the stream cannot keep it spinning.
                while (col < row && skipped != 0) {
                    skipped = (int) ((InputStream) node.slots[3]).skip(row - col);
                    col += skipped;
                }
            } catch (Exception e) {
                // After an exception, the bytes skipped so far are still added to the offset
                // below.
                e.printStackTrace();
            }

            CityLogic.setInt(2, getIntSlot0(2, node) + col, node);
        }
    }

    public static void removeChild2(Node node, Node node1) {
        if (node1.opcode != 148) {
            if (!CityLogic.paused2) {
                // Other opcodes forward to the node in slot 17 before their own cleanup.
                removeChild2(node, (Node) node1.slots[17]);
                clearTree((Node) node1.slots[21]);
                CityLogic.cancelNode((Node) node1.slots[14]);
            }
        } else {
            for (int i = 0; i < getIntSlot0(0, node1); ++i) {
                if (node == ((Node[]) node1.slots[1])[i]) {
                    // Swap-remove: the count in int slot 0 drops first. Then the last live entry
                    // fills index i, and its old place is cleared.
                    CityLogic.setInt(0, getIntSlot0(0, node1) - 1, node1);
                    ((Node[]) node1.slots[1])[i] = ((Node[]) node1.slots[1])[getIntSlot0(0, node1)];
                    ((Node[]) node1.slots[1])[getIntSlot0(0, node1)] = null;
                }
            }
        }
    }

    public static void notifyChildren(Node child, Node node) {
        Node person = (Node) node.slots[6];
        // When cancelled, the first chain is skipped entirely. Both chains continue through slot
        // 0.
        Node first = CityLogic.cancelled ? null : (Node) ((Node) person.slots[7]).slots[0];

        for (Node prev = first; prev != null; prev = (Node) prev.slots[0]) {
            CityLogic.setLink(child, prev, node);
        }

        Node prev = getLinkedNode(person);
        Node root = CityLogic.findRootNode(CityLogic.getSibling2(person));

        while (prev != null) {
            // The root is skipped only when its kind byte is 1.
            if (!(prev == root && getKindByte(prev) == 1)) {
                CityLogic.setLink(child, prev, node);
            }

            prev = (Node) prev.slots[0];
        }

    }

    public static int computeRatio(byte code, Node node) {
        if (CityLogic.finished) {
            return 0;
        } else {
            byte index;
            if (CityLogic.isSmallCode(code)) {
                index = 0;
                Node prev = (Node) node.slots[1];
                return clampValue((byte) (code - index), prev);
            } else if (isMidRange(code)) {
                // Mid-range codes are shifted by 5, so code 5 reaches index 0.
                index = 5;
                Node prev = CityLogic.getParentRoot(node);
                return resolveIndex((byte) (code - index), prev);
            } else {
                Node person = (Node) node.slots[6];
                person = CityLogic.getHandler(person);
                if (isFlagged(person)) {
                    Node prev = CityLogic.getNextSibling(person);
                    int remaining = CityLogic.getIntValue(CityLogic.getTypeOf(getStatusPanelHelper(getCurrentContext())));
                    // An upkeep of 0 returns 100 without dividing. Remaining 150 against upkeep
                    // 200 gives 75; 300 would give 150, capped to 100; a negative remaining gives
                    // 0.
                    int upkeep = CityLogic.computeUpkeep(prev);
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
                        CityLogic.decrementCount(score, counter);
                    } else {
                        processChildren(score, counter);
                    }
                }

                collectMatches(CityLogic.getSecondValue((Node) node.slots[2]));
                processBlocks(getIntSlot0(5, node) * score, CityLogic.getParentRoot(node));
                // Crossing 4000 subtracts rather than resets, which keeps the surplus: 4300
                // becomes 300 and the call returns true. Only one crossing is taken per call.
                if (getIntSlot0(4, node) >= 4000) {
                    CityLogic.setInt(4, getIntSlot0(4, node) - 4000, node);
                    CityLogic.flushPending(node);
                    return true;
                }
            }

            return false;
        }
    }

    public static boolean isAreaFree(int center_x, int center_y, int radius, Node map) {
        if (CityLogic.cancelled) {
            return false;
        } else {
            boolean touching = false;
            if (!CityLogic.cancelled) {
                search: {
                    // The square has (center_x, center_y) as its corner with the largest x and y,
                    // and reaches radius cells toward smaller x and y. These probes check the
                    // columns just right and left of it.
                    for (int row = 0; row < radius; ++row) {
                        if (isOccupied(center_x + 1, center_y - row, map) || isOccupied(center_x - radius, center_y - row, map)) {
                            touching = true;
                            break search;
                        }
                    }

                    // These probes check the rows just below and above the square.
                    for (int col = 0; col < radius; ++col) {
                        if (isOccupied(center_x - col, center_y + 1, map) || isOccupied(center_x - col, center_y - radius, map)) {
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
                        if (!CityLogic.isInRangeFlag(center_x - col, center_y - row, map)) {
                            return false;
                        }
                    }
                }

                return true;
            }
        }
    }

    private static void applyGrowth(Task task) {
        byte base = 0;
        Node owner = task.owner;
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
        switch (CityLogic.getLevelFor(task.type)) {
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
        total = countNeighbors(task.owner);
        CityLogic.adjustLevel(total, task);
    }

    private static void initBuffers(byte t, int x, int y, int width, int height, int a, int b, int count, Node node) {
        if (node.opcode != 45) {
            // initSubNodes runs before the slot 13 node is built from int slots 8, 5, 9 and 6.
            // Opcode 45 gets no extra nodes.
            initSubNodes(t, x, y, width, height, a, b, count, node);
            Node buffer = new Node(true, true, 192);
            node.slots[12] = buffer;
            CityLogic.append((Node) node.slots[12], node);
            buffer = new Node(node, getIntSlot0(8, node), getIntSlot0(5, node), getIntSlot0(9, node), getIntSlot0(6, node), 181);
            node.slots[13] = buffer;
            CityLogic.append((Node) node.slots[13], node);
            buffer = new Node(152);
            node.slots[10] = buffer;
            CityLogic.append((Node) node.slots[10], node);
        } else {
            initSubNodes(t, x, y, width, height, a, b, count, node);
        }

    }

    public static void removeByType(byte type, Node node) {
        for (int i = 0; i < getIntSlot0(1, node); ++i) {
            Node entry = ((Node[]) node.slots[3])[i];
            if ((byte) getShortSlot0(0, entry) == type) {
                releaseChildren3((Node) entry.slots[5]);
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
        if ((Node) node.slots[7] != null) {
            computeEfficiencyHelper(null, (Node) node.slots[7]);
        }
        link = getCurrentContext();
        link = getFooterHelper(link);
        // Slot 2 is handed to getSibling before it is nulled.
        CityLogic.getSibling((Node) node.slots[2], link);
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
                if ((Listener) node.slots[0] != null) {
                    return true;
                }

                return false;
            case 97:
                if (isLoaded((Node) node.slots[12]) && hasValidHandler((Node) node.slots[8])) {
                    return true;
                }

                return false;
            default:
                if (((FrameData[]) node.slots[2])[0] != null && (FrameData) node.slots[1] != null) {
                    return true;
                }

                return false;
        }
    }

    private static void addSlot(Node target, Node entry) {
        if (!CityLogic.flipped) {
            byte group = 0;
            if (CityLogic.isSpecialPair(target.kind, (byte) 0, (Node) target.slots[4])) {
                group = 0;
            } else if (CityLogic.isActive(target)) {
                group = 1;
            } else if (CityLogic.isSpecialPair(target.kind, (byte) 2, (Node) target.slots[4])) {
                group = 2;
            }

            // Appends at the group's count, so the group array must have room for one more entry.
            short count = ((short[]) entry.slots[5])[group];
            ((Node[][]) entry.slots[4])[group][count] = target;
            ((short[]) entry.slots[5])[group] = (short) (count + 1);
        }
    }

    private static int computeEfficiency(byte code, Node stats) {
        if (CityLogic.isSmallCode(code)) {
            Node country = getCurrentContext();
            country = getStatusPanelHelper(country);
            country = CityLogic.getTypeOf(country);
            country = getCountryHelper(country);
            int value = clampValue(code, country);
            // Both sides are shifted by 100 so that -100 maps to 0: value 0 against a field of 100
            // gives 100 * 100 / 200 = 50. The field must not be -100.
            return (value - -100) * 100 / (CityLogic.getField14(15 + code, stats) - -100);
        } else if (isMidRange(code)) {
            byte index = (byte) (code - 5);
            Node root = getCurrentContext();
            root = getStatusPanelHelper(root);
            root = CityLogic.getTypeOf(root);
            root = CityLogic.getParentRoot(root);
            int value = resolveIndex(index, root);
            // Index 1 is turned into a level through the unit size before it is compared.
            if (1 == index) {
                value = CityLogic.getLevelFor(value / getUnitSize(root));
            }

            // getLevelStat must not return 0 here.
            return value * 100 / getLevelStat(index, stats);
        } else {
            return 0;
        }
    }

    public static void initNodes(Node node) {
        clearNodes(node);
        CityLogic.setInt(1, 0, (Node) node.slots[10]);
        Node first = (Node) CityLogic.getChildAt(-1, (Node) node.slots[10]);
        node.slots[11] = first;
        Node operand = (Node) CityLogic.getChildAt(-1, (Node) node.slots[10]);
        setOperand(operand, (Node) node.slots[13]);
        Node holder = (Node) node.slots[12];
        holder.slots[3] = (Node) node.slots[11];
    }

    public static void clampViewport(Node node, int x, int y, int width, int height, Node camera) {
        Node bounds = (Node) camera.slots[7];
        short minX = CityLogic.getShortC(bounds);
        int clampedX = x;
        // The upper limit is applied first, so minX wins when it exceeds 175. y is handled the
        // same way with 207.
        if (175 < x) {
            clampedX = 175;
        }

        if (minX > clampedX) {
            clampedX = minX;
        }

        short minY = CityLogic.getShortA(bounds);
        int clampedY = y;
        if (207 < y) {
            clampedY = 207;
        }

        if (minY > clampedY) {
            clampedY = minY;
        }

        int maxWidth = CityLogic.getShort0(bounds) - clampedX - 1;
        // The width shrinks by how far x moved: x -10 with minX 0 and width 50 gives 40. It is
        // then capped to stay inside the bounds and never goes below 0.
        int clampedWidth = width - (clampedX - x);
        if (maxWidth < clampedWidth) {
            clampedWidth = maxWidth;
        }

        if (clampedWidth < 0) {
            clampedWidth = 0;
        }

        int maxHeight = CityLogic.getShortF(bounds) - clampedY - 1;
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
                if (CityLogic.halted) {
                    return false;
                }

                if (((int[]) node.slots[4])[code] > ((int[]) node.slots[3])[code]) {
                    result = true;
                }

                return result;
            default:
                if (!CityLogic.finished) {
                    if (CityLogic.isSmallCode(code)) {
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
    public static int findIndex(int value, short[] right) {
        if (right[6] != -1) {
            short cached = right[6];
            short next;
            if (cached < right[0] - 1) {
                next = (short) (cached + 1);
            } else {
                next = 0;
            }

            // next is 0 only when cached is the last key, so that key has no upper bound to check
            // against.
            if (right[7 + cached] <= value && (next == 0 || right[7 + next] > value)) {
                return cached;
            }

            short afterNext;
            // The successor of next wraps to 0 in the same way; a hit here moves the cache forward
            // one place.
            if (next < right[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }

            if (right[7 + next] <= value && (afterNext == 0 || right[7 + afterNext] > value)) {
                right[6] = next;
                return next;
            }
        }

        // Binary search over the right[0] keys. With keys 10, 20, 30 and value 25: mid 1 holds 20
        // < 25, so low becomes 1 and mid 2; 30 > 25 drops high to 1, and index 1 is returned.
        int mid = right[0] >> 1;
        int high = right[0] - 1;
        int low = 0;
        while (high != low) {
            short key = right[7 + mid];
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
                right[6] = (short) mid;
                return mid;
            }

            high = mid - 1;
            mid = high - (high - low >> 1);
        }

        // Every key lies above value, so the cache is cleared. If right[5] is set, the lookup is
        // retried once with right[5]; that retry returns -1 at worst, because its value then
        // equals right[5].
        if (low == 0 && right[7] > value) {
            right[6] = -1;
            if (right[5] != 0 && right[5] != value) {
                return findIndex(right[5], right);
            }

            return -1;
        }

        right[6] = (short) low;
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
        int count = fillOpcodeSequenceHelper(index, dependents, 9, node);

        for (int i = 0; i < count; ++i) {
            decrementCount(dependents[i], node);
        }

    }

    private static Node resolveTarget2(Node node) {
        switch (node.opcode) {
            case 70:
                // Follows the selected child down for as long as one is selected.
                if (CityLogic.getChildIndex(2, node) != -1) {
                    int index = CityLogic.getChildIndex(2, node);
                    node = resolveTarget2(((Node[]) node.slots[6])[index]);
                }

                return node;
            case 134:
                // Redirects only when short slot 5 is set and slot 5 holds a node.
                if (getShortSlot0(5, node) != 0 && (Node) node.slots[5] != null) {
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

    public static int mapKeyToAction(int keyCode, Settings state) {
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
        if (keyCode == 42) {
            return 17;
        }
        // # key
        if (keyCode == 35) {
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
        if (keyCode == 42) {
            return 17;
        }
        // # key
        if (keyCode == 35) {
            return 18;
        }

        // Number keys
        if (keyCode == 48) {
            // The characters '0' to '9' (48 to 57) give actions 7 to 16 in order.
            return 7;
        }
        if (keyCode == 49) {
            return 8;
        }
        if (keyCode == 50) {
            return 9;
        }
        if (keyCode == 51) {
            return 10;
        }
        if (keyCode == 52) {
            return 11;
        }
        if (keyCode == 53) {
            return 12;
        }
        if (keyCode == 54) {
            return 13;
        }
        if (keyCode == 55) {
            return 14;
        }
        if (keyCode == 56) {
            return 15;
        }
        if (keyCode == 57) {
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
            // getGameAction throws for key codes it does not know, and the cast fails if state is
            // not a Canvas. Both cases return 0.
            switch (((Canvas) state).getGameAction(keyCode)) {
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
}
