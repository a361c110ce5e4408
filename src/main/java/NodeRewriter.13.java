public final class NodeRewriter {

    /**
     * Fills slot 0 of the node with a new node made from a randomly picked entry of its int table.
     * The last entry of the table takes the picked entry's place and is then cleared.
     *
     * @param node the node to fill
     * @return {@code true} if slot 0 of the node is set, {@code false} otherwise
     */
    private static boolean takeFromSlot(Node node) {
        // An already filled slot 0 counts as success and consumes no table entry.
        if ((Node) node.slots[0] != null) {
            return true;
        }
        boolean result;
        if (!hasEnough(66)) {
            result = false;
        } else {
            Node context = getCurrentContext();

            if (Layout.getTableInt(0, node) > 0) {
                Node image = Layout.getImage(getStatusPanel(context));

                Node imageChild;
                if (Layout.finished) {
                    imageChild = null;
                } else {
                    imageChild = (Node) image.slots[8];
                }

                // Slot 0 is filled only while the int at 0 of the image child plus 2 stays within
                // 40. For example, 38 + 2 = 40 passes and 39 + 2 = 41 returns false.
                if (40 >= getIntSlot0(0, imageChild) + 2) {
                    // Picks within [0, count - 1]. This line is only reached with count > 0, so a
                    // single entry always yields index 0.
                    short picked = Layout.randomShort((short) 0, (short) (Layout.getTableInt(0, node) - 1));

                    // The picked value is read before its cell is overwritten. This way the
                    // swap-remove also works when the last entry itself is picked: it copies onto
                    // itself and is then cleared to -1.
                    int value = ((int[]) node.slots[2])[picked];
                    // Example: table {5, 9, 7} with 3 entries, picked 0. The value is 5, the table
                    // becomes {7, 9, -1} and 2 is written into int 0.
                    int last = ((int[]) node.slots[2])[Layout.getTableInt(0, node) - 1];
                    ((int[]) node.slots[2])[picked] = last;

                    int lastIndex = Layout.getTableInt(0, node) - 1;
                    Layout.setIntAt(0, lastIndex, node);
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
                if ((Node) node.slots[7] == null) {
                    Node head = (Node) getCurrentContext().slots[6];
                    node.slots[7] = head;
                }

                switch (node.opcode) {
                    case 76:
                        if (Layout.halted) {
                            target = null;
                        } else if (Layout.getSlotInt(1, (Node) node.slots[20]) > 0) {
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
                target = resolveTarget2(node);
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
                    link = Layout.getSelectedChild(link);
                } while (link != null);

                int oldLength = 0;
                link = previous;
                do {
                    ++oldLength;
                    link = Layout.getSelectedChild(link);
                } while (link != null);

                moveBetween(previous, target, newLength - oldLength);
        }
    }

    // Inserts at the node's current position each of the first 50 entries that matches the sub index or,
    // when compareBool is set, shares a group with the given candidate and passes the cell probe.
    public static void insertCandidate(Node code, byte subIndex, boolean compareBool, short candidateIndex, int contextA, int contextB, Node model) {

        Node entries = getFirstChild2(getStatusPanel(getCurrentContext()));

        for (int index = 0; index < 50; index++) {

            short candidate = (short) ((int[]) ((Node) entries.slots[0]).slots[1])[index];

            // Without compareBool an entry goes in only if it matches the sub index. With
            // compareBool the match is ignored and only the group test and the probe decide.
            if (!Layout.matchesByte(candidate, subIndex, entries) || compareBool) {
                if (!compareBool) {
                    continue;
                }

                boolean sameGroup;
                if (Layout.groupsDisabled) {
                    sameGroup = false;
                } else {
                    Node panel = getFirstChild2(getStatusPanel(getCurrentContext()));
                    // A candidate equal to candidateIndex never counts as the same group.
                    sameGroup = candidateIndex != candidate
                            && Layout.groupOf(candidateIndex, panel) == Layout.groupOf(candidate, panel);
                }

                // Short-circuit: probeCell runs only for candidates of the same group.
                if (!sameGroup || !probeCell(candidate, contextA, contextB, model)) {
                    continue;
                }
            }

            int insertAt = Layout.getStatValue(code);
            // The position must lie in [0, count], where count means append. Outside that range
            // the candidate is dropped.
            if (insertAt >= 0 && insertAt <= getIntSlot0(1, code)) {
                // Room for one more entry is made before shifting. Opcode 130 reserves instead of
                // growing.
                int needed = getIntSlot0(1, code) + 1;
                if (code.opcode != 130) {
                    ensureCapacity(needed, code);
                } else {
                    Layout.reserve(needed, code);
                }

                // Shifts from the end backwards so nothing is overwritten before it moves. With
                // count 3 and insertAt 1, this moves [2] to [3], then [1] to [2].
                for (int pos = getIntSlot0(1, code); pos > insertAt; pos--) {
                    ((short[]) code.slots[1])[pos] = ((short[]) code.slots[1])[pos - 1];
                }

                Layout.setInt(1, getIntSlot0(1, code) + 1, code);
                ((short[]) code.slots[1])[insertAt] = candidate;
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
                    Layout.setInt(0, getIntSlot0(0, node) - 1, node);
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

                    boolean remove = Layout.getBaseStat(child) == 0;

                    if (remove) {
                        Layout.removeAt(index, node);
                    } else {
                        ++index;
                    }
                }
                break;

            case 114:
                if (Layout.resetsLocked) {
                    return;
                }

                Layout.setInt(4, 0, node);
                Layout.setInt(3, 0, node);
                break;

            case 2:
                pruneNode((Node) node.slots[1]);
                break;

            case 59:

                int amount = getIntSlot0(1, node) * 0 / 100;

                Layout.setInt(1, getIntSlot0(1, node) - amount, node);
                break;

            default:

                // When finished, the node is left entirely unchanged.
                if (Layout.finished) {
                    return;
                }

                Layout.updateView(node);

                // Children and the root are pruned before this node's int 3 is raised and its
                // state set to 1.
                pruneNode((Node) node.slots[8]);
                pruneNode((Node) node.slots[1]);
                pruneNode((Node) node.slots[2]);
                pruneNode(Layout.findRoot(node));

                Layout.setInt(3, getIntSlot0(3, node) + 1, node);

                setState((byte) 1, node);

                if (!Layout.isEnabled(node)) {
                    Layout.setVisible(true, node);
                }
                break;
        }
    }


    /**
     * Advances the node's rule through its stages, which are kept in int 1 of the node. In a stage that
     * is not handled here, both arguments are passed on to {@code Layout.update}.
     *
     * @param argA
     * @param argB
     * @param node
     * @return always {@code true}
     */
    public static boolean applyRule(int argA, int argB, Node node) {
        Node parent = (Node) getCurrentContext().slots[18];
        Node operand = (Node) node.slots[2];

        // Stage 0 prepares but does not advance the stage here. The parent is flagged only when
        // there is no linked child.
        if (getIntSlot0(1, node) == 0) {
            Layout.prepare(node);
            if (hasLinkedChild(node) == false) {
                Layout.setFlag(true, parent);
            }
        } else if (1 == getIntSlot0(1, node) && hasLinkedChild(node) == true
                || 2 == getIntSlot0(1, node) && Layout.isStatic(operand) == true) {
            if (1 == getIntSlot0(1, node)) {
                descendToOperand(node);
                processCommand(node);
                Layout.setFlag(true, operand);
                Layout.setFlag(false, parent);

                Node command = (Node) node.slots[1];

                Layout.cancelNode(command);
                clearOperands(operand);

                Layout.setInt(1, 2, node);
            }

            // No return follows stage 1, so a static operand lets stage 2 reach stage 3 in the
            // same call.
            if (2 == getIntSlot0(1, node) && Layout.isStatic(operand) == true) {
                Layout.applyMode(true, node);
                Layout.setInt(1, 3, node);
            }
        } else if (4 == getIntSlot0(1, node)) {

            // The mode is read before int 0 is overwritten with 3, so the branches below see the
            // old mode.
            int mode = getIntSlot0(0, node);

            if ((mode == 0 || mode == 1) && allChildrenTerminal(operand) == true) {
                Layout.applyMode(false, node);
                Layout.setInt(1, 5, node);

                Layout.setInt(0, 3, node);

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

                            Layout.runOpcode((byte) 4, command);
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
                            Node owner = Layout.getOwner(context);
                            dispatchCommand(-11, owner);
                    }

                    return true;
                }
            }
        } else {
            // Stage 3, and stage 1 or 2 when its condition fails, end up here.
            Layout.update(argA, argB, node);
        }

        return true;
    }

    // Attaches the right node to the left one while the left one is moved by the right one's offset.
    // When the right node has a region, the left node's region is narrowed to the overlap meanwhile.
    public static void intersectRegions(Node left, Node right) {

        short dx = (short) (right.kind - getShortSlot0(3, right));
        short dy = (short) (right.argCount - getShortSlot0(4, right));

        offsetPosition(dx, dy, left);

        if (getShortSlot0(1, right) != 0) {
            short leftX = (short) (left.kind - getOffsetX(left));
            short leftY = (short) (left.argCount - getOffsetY(left));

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
                Layout.translate(clipX, clipY, clipWidth, clipHeight, left);
                Layout.attachChildren(left, right);
                // Restores the left node's own rectangle after the attach.
                Layout.translate(leftX, leftY, leftWidth, leftHeight, left);
            }
        } else {
            Layout.attachChildren(left, right);
        }

        // Undoes the offset from the start on every path.
        offsetPosition((short) -dx, (short) -dy, left);
    }

    /**
     * Handles the commands -114, -100 and -98 for the current context and passes any other command,
     * and every command for opcode 242, on to {@code Layout.applyAction}.
     *
     * @param command
     * @param node
     * @return {@code false} if a command not handled here was not applied; otherwise {@code true}
     */
    public static boolean dispatchCommand(int command, Node node) {
        // Opcode 242 skips local handling entirely.
        if (node.opcode != 242) {

            Node context = getCurrentContext();
            Node statusPanelNode = getStatusPanel(context);
            boolean handled = true;

            switch (command) {
                case -114:

                    refreshDefaults();
                    releaseTarget(statusPanelNode);

                    if ((Node) statusPanelNode.slots[5] != null) {
                        commitNode(Layout.getHandler(statusPanelNode));
                    }

                    Node sidePanel = getSidePanel(context);
                    commitNode((Node) sidePanel.slots[0]);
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
                    setActive2(active, statusPanelNode);

                    Node overlay = getOverlay(context);
                    Layout.setIntAt(0, 0, overlay);

                    if (active == false) {
                        Layout.setIntAt(2, -1, overlay);
                        Layout.setIntAt(3, -1, overlay);
                    }

                    for (int index = 0; index < ((int[]) overlay.slots[8]).length; index++) {
                        ((int[]) overlay.slots[8])[index] = 0;
                    }

                    refreshComplete((Node) getSidePanel(context).slots[0]);

                    dispatchCommand(-104, node);
                    break;

                default:
                    handled = false;
            }

            // Commands handled here return true whatever the follow-up returned.
            if (handled == false && !Layout.applyAction(command, node)) {
                return false;
            }
            return true;
        }

        return Layout.applyAction(command, node);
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
                int pos3 = count;
                int next = pos3 + 1;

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
        if (Layout.dirty2) {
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
                inRange = 1 <= (int) index && index < 2;

                if (inRange) {
                    Node group = (Node) tables.slots[2];
                    table = (Node) group.slots[1];
                } else {
                    inRange = 2 <= (int) index && (int) index < 12;

                    if (inRange) {
                        Node group = (Node) tables.slots[0];
                        table = (Node) group.slots[1];
                    }
                }
            }

            Frame frame = (Frame) Layout.getObject(entry, table);
            applyFrame(frame, node);
        }
    }

    public static void copyBytes(int count, Node source, int capacity, Node destination) {
        int length = Layout.cStringLength((byte[]) source.slots[0]);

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
        if (Layout.paused2) {
            return;
        }

        Node target = resolveTarget((Node) model.slots[15]);

        Node slotNode = (Node) model.slots[14];
        Node limits = (Node) slotNode.slots[7];

        int sourceY = Layout.getHeightValue(target);
        int sourceX = Layout.getWidthValue2(target);

        Node primaryTarget = getPrimaryTarget((Node) model.slots[15]);

        // Limits are reset first, so only blocks found in this scan move them.
        Layout.resetLimits(limits);

        for (int i = 0; i < 4; ++i) {
            byte direction = (byte) i;
            int y = sourceY;
            int x = sourceX;
            int steps;

            // When cancelled, steps is 0, which is below 8, so every direction takes its limit.
            if (Layout.cancelled) {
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
                while (!isBlocked(getTile(y, x, primaryTarget))) {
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
                        Layout.setInt(12, getIntSlot0(17, limits), limits);
                        break;

                    case 1:
                        Layout.setInt(11, getIntSlot0(16, limits), limits);
                        break;

                    case 2:
                        Layout.setInt(12, getIntSlot0(18, limits), limits);
                        break;

                    case 3:
                        Layout.setInt(11, getIntSlot0(19, limits), limits);
                        break;

                    default:
                        break;
                }
            }
        }

        emitWithFlag(sourceY, sourceX, Layout.getPendingMove(target), flag, limits);

        Layout.setPaused(true, getCurrentContext());
    }

    /**
     * Works out the next state and depth of a node from its current ones.
     *
     * @param dryRun when {@code false} the new depth and state are written back into {@code node}
     * @param node   the node whose state should be normalized
     * @return {@code true} if a new combination was found; {@code false} otherwise
     */
    public static boolean normalizeKind(boolean dryRun, Node node) {

        if (Layout.locked) {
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
                    Node handler = Layout.getHandler(getStatusPanel(getCurrentContext()));
                    newState = hasOperator(handler) ? (byte) 2 : (byte) 1;
                    break;
                }

                Node operand = (Node) node.slots[2];

                if ((Node) operand.slots[0] != null) {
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
                    Node handler = Layout.getHandler(getStatusPanel(getCurrentContext()));
                    newState = hasOperator(handler) ? (byte) 2 : (byte) 1;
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
        if (Layout.halted) {
            return;
        }

        Node entries = getFirstChild2(getStatusPanel(getCurrentContext()));

        Node chain = (Node) node.slots[20];
        // Chain membership is taken before slots are cleared and rebuilt. Only a node already in
        // the chain is relinked afterwards.
        boolean inChain = Layout.isInChain((Node) getCurrentContext().slots[6], chain);

        Layout.clearSlots(node);
        setIntEntry(2, Layout.getStatValue(model), node);

        // The model's short table must hold at least this many entries.
        int count = getIntSlot6(2, node);
        node.slots[27] = new Node[count];

        for (int index = 0; index < count; index++) {
            ((Node[]) node.slots[27])[index] = new Node(createAt(((short[]) model.slots[1])[index], entries), 163);
        }

        setArrays((Node[]) node.slots[27], count, (Node) node.slots[20], 16, (Node) node.slots[21]);

        clearFlag(type, (Node) node.slots[20]);

        Layout.setFlag(true, (Node) node.slots[20]);

        if (inChain) {
            relinkChain((Node) node.slots[20]);
        }
    }

    private static boolean isPositionFree(int x, int y, boolean exactMatch, boolean excludeWithCondition, Node container) {
        for (int index = 0; index < getIntSlot0(1, container); index++) {
            Node child = ((Node[]) container.slots[3])[index];

            if (Layout.isKind((byte) 8, child)) {
                boolean samePosition = Layout.getPrimaryValue(child) == x && Layout.getValueOrDefault(child) == y
                        || Layout.isFlagged(child) && getShortSlot0(3, child) == x && getShortSlot0(4, child) == y;

                if (samePosition) {
                    // A matching kind-8 child with table int 1 above 40 does not block (41 is
                    // skipped, 40 blocks).
                    if (excludeWithCondition) {
                        boolean over = Layout.getTableInt(1, child) > 40;

                        if (over) {
                            continue;
                        }
                    }
                    return false;
                }
            } else if (exactMatch && Layout.isFlagged(child) && Layout.isKind((byte) 10, child)
                    && (Layout.getPrimaryValue(child) == x && Layout.getValueOrDefault(child) == y
                            || getShortSlot0(3, child) == x && getShortSlot0(4, child) == y)
                    && Layout.readByteField((Node) child.slots[4]) != 0
                    && Layout.readByteField((Node) child.slots[4]) != 3) {
                return false;
            }
        }

        // An empty container is always free.
        return true;
    }

    // Finishes the node's pending work depending on its opcode.
    public static void finalizeNode2(Node node) {

        switch (node.opcode) {

            case 17:

                if ((Node) node.slots[0] == null) {
                    return;
                }

                // The lock is released on both paths below. The commit happens only when
                // checkTarget holds or the step is empty.
                acquireLock();

                if (!checkTarget(node) && !Layout.isEmptyStep(node)) {
                    Layout.releaseLock();
                    return;
                }

                commitNode(node);
                Layout.releaseLock();
                break;

            case 33:

                Node target = (Node) node.slots[3];

                // The target's int 2 is set before it is updated and finalized.
                Layout.setInt(2, getIntSlot0(1, node), target);
                Layout.update(0, 0, target);

                finalizeNode2(target);
                Layout.attachToRoot((Node) node.slots[2]);
                break;

            case 149:
                Layout.setInt(2, 0, node);
                node.flags = 1;
                break;

            default:
                if ((byte) getShortSlot0(6, node) != 0) {
                    // Clearing stat 6 first makes a repeated call skip this branch.
                    setStat(6, (short) 0, node);

                    Layout.attachToRoot(node);

                    // Only opcode 137 goes on to its visible child.
                    if (node.opcode != 137) {
                        return;
                    }

                    // if this node has a visible child
                    if ((Node) node.slots[8] != null) {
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
            if (Layout.visible) {
                return;
            }

            Node entry = Layout.getSecondChild(1, (Node) ((Node) getCurrentContext().slots[10]).slots[1]);
            Layout.encodeNode(entry, model);
            Layout.markVisited(true, entry);
        } else {
            if (Layout.dirty) {
                return;
            }

            Node entries = (Node) ((Node) getCurrentContext().slots[10]).slots[1];

            if (Layout.isReady2(model)) {
                Node left = (Node) model.slots[5];

                if (left != null) {
                    // The left side is handled first, so a left node of opcode 12 fills entry 1
                    // before the right one fills entry 2.
                    propagateLabel(left);
                }

                Node right = (Node) model.slots[3];

                if (right != null) {
                    boolean shouldLink = true;
                    boolean hasParentOp = hasOperator(left);

                    // When the left side has an operator, the right side is linked only if the
                    // left's next sibling is not of type 2.
                    if (hasParentOp) {
                        boolean nextNotOpOfType = Layout.isNotType2(Layout.getNextSibling(left));
                        shouldLink = !nextNotOpOfType;
                    }

                    if (shouldLink) {
                        Node entry = Layout.getSecondChild(2, entries);
                        Layout.encodeNode(entry, right);
                        Layout.markVisited(true, entry);
                    }
                }
            }
        }
    }
}
