public final class CityLogic {
    public static boolean paused;

    public static Settings renderer;

    public static simcitysocieties city;

    public static boolean dirty;

    public static int[] cellCounts;

    public static int[] buffer;

    public static boolean dirty3;

    public static Node rootNode2;

    public static boolean paused2;

    public static boolean locked;

    public static boolean locked2;

    public static boolean flipped;

    public static boolean cancelled;

    public static simcitysocieties activeApp;

    public static boolean visible;

    private static boolean applyAction(Node node, int code, int arg, Node context) {
        // For these codes, each child with opcode 201 whose slot 5 lists node as a target is
        // updated before the rule runs. Only the first matching target per child is handled.
        if (code == -127 || code == -126 || code == -128 || code == -125 || code == -123) {
            for (int i = 0; i < NodeRewriter.getIntSlot0(0, context); i++) {
                Node child = ((Node[]) context.slots[2])[i];
                // The instanceof test also rejects a null node.
                if (child.opcode == 201 && (Node) child.slots[5] != null && node instanceof Node && isLinked(((Node) node).opcode, (short) 134)) {
                    for (int j = 0; j < getSlotInt(1, (Node) child.slots[5]); j++) {
                        if (NodeRewriter.getTarget(j, (Node) child.slots[5]) == node) {
                            Node node2 = resolveAlias(0, node);
                            // An alias of kind 145 is followed one more level.
                            if (node2 instanceof Node && isLinked(((Node) node2).opcode, (short) 145)) {
                                node2 = resolveAlias(0, node2);
                            }
                            Node node3 = node2;
                            if (NodeRewriter.getShortSlot0(5, node) != 0) {
                                if (NodeRewriter.getShortSlot0(7, node) != 0) {
                                    NodeRewriter.visitNode(null, (Node) child.slots[6]);
                                    short oldX = NodeRewriter.makePair(getShort0(node), getShortF(node))[0];
                                    // width sits 72 left of the first value of node's pair. The
                                    // alias at index 2 is then placed that far right of the first
                                    // alias's own first value.
                                    short width = (short) (oldX - 72);
                                    short height = getShortF(resolveAlias(0, (Node) child.slots[6]));
                                    setTwoValues(width, height, resolveAlias(1, (Node) child.slots[6]));
                                    Node third = resolveAlias(2, (Node) child.slots[6]);
                                    Node first = resolveAlias(0, (Node) child.slots[6]);
                                    setCoordinates((short) (width + NodeRewriter.makePair(getShort0(first), getShortF(first))[0]), (short) 0, third);
                                    setTwoValues(oldX, height, (Node) child.slots[6]);
                                    NodeRewriter.visitNode(resolveAlias(0, (Node) child.slots[5]), (Node) child.slots[6]);
                                    // The vertical offset is half the distance of F from 17, in
                                    // either direction. F of 9 or 25 both give gap 8, so the y
                                    // coordinate is A - 4.
                                    int gap = getShortF(node) - 17;
                                    if (gap < 0)
                                        gap = -gap;
                                    setCoordinates(getShortC(node), (short) (getShortA(node) - gap / 2), (Node) child.slots[6]);
                                    moveToFront((Node) child.slots[6]);
                                    setOwner((Layout) child.slots[2], node3);
                                    break;
                                }
                                setOwner((Layout) child.slots[1], node2);
                                break;
                            }
                            // Without a power flag on node, slots[6] is visited with null only if
                            // no target of slots[5] has the flag either.
                            if (NodeRewriter.isRoot((Node) child.slots[6])) {
                                boolean noPowers = true;
                                if ((Node) child.slots[5] != null)
                                    for (int k = 0; k < getSlotInt(1, (Node) child.slots[5]); k++) {
                                        if (NodeRewriter.getShortSlot0(5, NodeRewriter.getTarget(k, (Node) child.slots[5])) != 0) {
                                            noPowers = false;
                                            break;
                                        }
                                    }
                                if (noPowers)
                                    NodeRewriter.visitNode(null, (Node) child.slots[6]);
                            }
                            break;
                        }
                    }
                }
            }
            applyRule(node, code, arg, (Node) NodeRewriter.getCurrentContext().slots[17]);
        }
        if (NodeRewriter.checkOperands(context)) {
            switch (code) {
                case -127:
                    switch (context.opcode) {
                        case 230:
                            // Only arg 1 confirms. Any other arg is reported as not handled.
                            if (arg == 1) {
                                confirmEntry(context);
                                return true;
                            }
                            return false;
                        case 153:
                            byte b = (byte) NodeRewriter.getShortSlot0(2, node);
                            if (b == -1 && code == -127) {
                                Node node2 = (Node) ((Node) context.slots[14]).slots[4];
                                NodeRewriter.linkNode(fromString(""), (Node) node2.slots[2]);
                                releaseHandles((Node) node2.slots[1]);
                                Node node3 = resolveAlias(1, node);
                                setFlag((arg == 1), (Node) node3.slots[7]);
                                setFlag((arg == 1), (Node) node3.slots[8]);
                                applyRule(NodeRewriter.getTarget(getSlotInt(2, node3), node3), -127, arg, (Node) NodeRewriter.getCurrentContext().slots[17]);
                                return true;
                            }
                            if (b == 0)
                                NodeRewriter.linkNode((Node) getObject(5, (Node) context.slots[4]), (Node) ((Node) context.slots[14]).slots[4]);
                            return false;
                    }
                    return false;
                case -125:
                    // Only arg 0 clears. The entry index comes from short slot 8 of node.
                    return ((arg == 0) ? NodeRewriter.clearEntry((byte) NodeRewriter.getShortSlot0(8, node), context) : false);
                case -122:
                case -121:
                case -120:
                    break;
                default:
                    return false;
            }
            // A nonzero slot 4 blocks these key codes and reports them as not handled.
            if (NodeRewriter.getIntSlot0(4, context) != 0)
                return false;
            // Code -122 goes through isAffected and clears slot 0 of the key state. Codes -121 and
            // -120 use applyRule.
            int i = (code == -122) ? 1 : 0;
            boolean bool = false;
            // Code -120 skips key handling and the rule on the context itself, but its children
            // are still tried below.
            if (code != -120) {
                Node node2 = (Node) NodeRewriter.getCurrentContext().slots[12];
                bool = false;
                if (i == 0) {
                    if (node2.depth != 0) {
                        setInt(2, 0, node2);
                        boolean resetKeys = true;
                        matching: {
                            // key codes 7..16 stand for the digits 0..9
                            if (arg >= 7 && arg <= 16) {
                                int[] keys = (int[]) node2.slots[2];
                                int keyCount = NodeRewriter.getIntSlot0(3, node2);
                                setInt(3, keyCount + 1, node2);
                                keys[keyCount] = arg;
                                Node[] entries = (Node[]) NodeRewriter.getCurrentContext().slots[13];
                                for (int k = 0; k < 8; k++) {
                                    Node entry = entries[(byte) k];
                                    if (entry != null) {
                                        int[] typed = (int[]) node2.slots[2];
                                        int typedCount = NodeRewriter.getIntSlot0(3, node2);
                                        int[] pattern = (int[]) entry.slots[1];
                                        int prefixLength = NodeRewriter.getIntSlot0(0, entry);
                                        int digitCount = NodeRewriter.getIntSlot0(1, entry);
                                        // Comparing at most the typed length lets a short buffer
                                        // report a partial match without reading past the typed
                                        // keys.
                                        int compareLength = prefixLength;
                                        if (typedCount < prefixLength)
                                            compareLength = typedCount;
                                        // 0: mismatch, 1: typed keys so far match, 2: complete entry typed
                                        int match;
                                        int m = 0;
                                        while (true) {
                                            if (m >= compareLength) {
                                                // Only the prefix is compared with the pattern. The
                                                // digitCount keys typed after it are free and become
                                                // the value, so a complete entry needs exactly
                                                // prefixLength + digitCount keys.
                                                match = (typedCount == prefixLength + digitCount) ? 2 : 1;
                                                break;
                                            }
                                            if (typed[m] != pattern[m]) {
                                                match = 0;
                                                break;
                                            }
                                            m++;
                                        }
                                        // The first complete entry in slot order wins. The buffer
                                        // is cleared and later entries are not checked.
                                        if (match == 2) {
                                            if (entry.depth != 0) {
                                                NodeRewriter.runCode(entry);
                                            } else {
                                                int[] digits = (int[]) node2.slots[2];
                                                int end = NodeRewriter.getIntSlot0(3, node2);
                                                int length = NodeRewriter.getIntSlot0(1, entry);
                                                int value = 0;
                                                // This reads the last length keys typed, oldest
                                                // first, as a decimal number. Keys 8 then 10 give
                                                // digits 1 and 3, so value is 13. A non-digit key
                                                // would add -1 at its place.
                                                for (int n = length - 1; n >= 0; n--) {
                                                    int key = digits[end - 1 - n];
                                                    value = value * 10 + ((key >= 7 && key <= 16) ? key - 7 : -1);
                                                }
                                                if (entry.opcode == 118) {
                                                    if (isAvailable(NodeRewriter.getPlayer(NodeRewriter.getCurrentContext()))) {
                                                        Node target = findLinked(NodeRewriter.getPlayer(NodeRewriter.getCurrentContext()));
                                                        applyValue(NodeRewriter.getEntryId(entry), value, target);
                                                    }
                                                } else if (entry.opcode == 165) {
                                                    Node current = NodeRewriter.getCurrentContext();
                                                    // The value indexes a byte table in slot 19, so only
                                                    // values below 5 are used.
                                                    if (value < 5) {
                                                        Node selected = NodeRewriter.getSelected(current);
                                                        NodeRewriter.selectItem(((byte[]) ((Node) current.slots[19]).slots[0])[value], (Node) NodeRewriter.getCurrentContext().slots[19]);
                                                        selected.state = 1;
                                                        NodeRewriter.postEvent(-101, getOwnerNode(current));
                                                    }
                                                } else {
                                                    entry.depth = 1;
                                                }
                                            }
                                            NodeRewriter.reset(node2);
                                            break matching;
                                        }
                                        // A partial match keeps the buffer for the next key. If no
                                        // entry matches, or the key is not a digit, the buffer is
                                        // cleared.
                                        if (match == 1)
                                            resetKeys = false;
                                    }
                                }
                            }
                            if (resetKeys)
                                NodeRewriter.reset(node2);
                        }
                        // Once typed-key handling has run, the key is consumed and no rule is
                        // applied to the context or its children.
                        bool = true;
                    } else {
                        // Code 7 is the 0 digit key. It is stored only while slot 0 is still 0, so
                        // a repeat does not apply the root settings again.
                        if (arg == 7 && NodeRewriter.getIntSlot0(0, node2) == 0) {
                            setInt(0, arg, node2);
                            setInt(1, 0, node2);
                            NodeRewriter.applyRootSettings((Node) node2.slots[1]);
                        }
                    }
                } else {
                    setInt(0, 0, node2);
                }
            }
            if (!bool)
                if (i != 0) {
                    bool = isAffected(arg, context);
                } else if (code == -120) {
                    bool = false;
                } else {
                    bool = NodeRewriter.applyRule(arg, context);
                }
            // Children are tried in order, and the loop stops at the first one that reports a hit.
            if (!bool)
                for (int j = 0; j < NodeRewriter.getIntSlot0(0, context) && !bool; j++) {
                    if (i != 0) {
                        bool = isAffected(arg, ((Node[]) context.slots[2])[j]);
                    } else {
                        bool = NodeRewriter.applyRule(arg, ((Node[]) context.slots[2])[j]);
                    }
                }
            // Reaching here means the code was handled, even if no rule matched.
            return true;
        }
        return false;
    }

    /**
     * Moves each per-type count in node slot 4 up or down toward a target derived from the local
     * count. Additions stop once 125 slots are in use.
     */
    public static void rebalanceSlots(Node node) {
        int count = NodeRewriter.countLocals((Node) node.slots[2]);
        int[] targets = new int[6];
        // The split uses a third of the local count, capped at 25. Targets 3 and 4 start at zero
        // and only get the busy bonus below. Example: count 90 gives total 25 and limit 30.
        int total = count / 3;
        if (total > 25)
            total = 25;
        // about 40% of the amount, rounded up (16.16 fixed point)
        int first = -(-(655 * (total * 40)) >> 16 << 16) >> 16;
        int rest = total - first;
        // The same rounding is applied to what is left. With rest 15, 393000 / 65536 = 5.997 gives
        // 6, so third is 9 and the three targets add up to total.
        int second = -(-(rest * 40 * 655) >> 16 << 16) >> 16;
        int third = rest - second;
        targets[0] = first;
        targets[1] = second;
        targets[2] = third;
        // Index 5 has its own cap of 100 instead of the 25 above.
        int limit = count / 3;
        if (limit > 100)
            limit = 100;
        targets[5] = limit;
        for (byte b2 = 0; b2 < targets.length; b2++) {
            int base = targets[b2];
            Node virtualNode = getPrevious(NodeRewriter.getActiveChild());
            int busy = 0;
            // When flipped is set, busy stays 0 and no bonus is added.
            if (!flipped)
                for (int k = 0; k < 3; k++) {
                    for (int m = 0; m < ((short[]) virtualNode.slots[5])[k]; m++) {
                        Node node3 = ((Node[][]) virtualNode.slots[4])[k][m];
                        Node node2 = (Node) node3.slots[4];
                        int type;
                        // Tile results map to types 4, 3 or 7. Type 7 never equals an index below
                        // 6, so only indexes 3 and 4 can count busy nodes.
                        switch (hasUnlockedTile(NodeRewriter.getCode(node3), 13, node2)) {
                            case 0:
                                type = 4;
                                break;
                            case 2:
                                type = 3;
                                break;
                            default:
                                type = 7;
                                break;
                        }
                        if (type == b2 && isIdle(node3))
                            busy++;
                    }
                }
            int bonusOne = 0;
            int bonusTwo = 0;
            int bonus = 0;
            switch (b2) {
                case 3:
                    bonusOne = 1;
                    bonusTwo = 2;
                    bonus = 2;
                    break;
                case 4:
                    bonusOne = 1;
                    bonusTwo = 2;
                    bonus = 3;
                    break;
                default:
                    break;
            }
            // The bonus grows with busy nodes. One busy node adds 1, two add 2, and three or more
            // add the full bonus: 2 for index 3 and 3 for index 4. Other indexes never get a
            // bonus.
            if (busy <= 0) {
                bonus = 0;
            } else if (1 == busy) {
                bonus = bonusOne;
            } else if (2 == busy) {
                bonus = bonusTwo;
            }
            targets[b2] = base + bonus;
            int current = ((int[]) node.slots[4])[b2];
            if (targets[b2] < current) {
                // removeByType is called once for each unit above the target.
                for (int j = ((int[]) node.slots[4])[b2]; j > targets[b2]; j--)
                    NodeRewriter.removeByType(b2, node);
            } else if (targets[b2] > current) {
                // current advances on every attempt, including attempts dropped as duplicates or
                // skipped at the cap, so a call can end below its target.
                for (; current < targets[b2]; current++) {
                    // Once 125 slots are in use, the remaining attempts add nothing.
                    if (NodeRewriter.getIntSlot0(1, node) < 125) {
                        Node node2 = null;
                        // Index 5 is built with 43 and indexes 0 to 4 with 138. No other index
                        // occurs, so node2 is never null at the switch.
                        if (5 <= b2 && b2 <= 5) {
                            node2 = new Node(node, (Node) node.slots[1], b2, 43);
                        } else if (b2 >= 0 && b2 <= 4) {
                            node2 = new Node(node, (Node) node.slots[1], b2, 138);
                        }
                        switch (node2.opcode) {
                            case 197:
                                node2.kind = 1;
                                break;
                            default:
                                // argCount selects the placement below. Each placement sets both
                                // pairs of values, 1 with 3 and 2 with 4, to the same point, and
                                // offset moves that point along one axis.
                                node2.argCount = (byte) randomShort((short) 0, (short) 3);
                                short offset = randomShort((short) 0, (short) 3);
                                int x = cancelled ? 0 : NodeRewriter.getIntSlot0(1, (Node) node2.slots[2]);
                                // The inner coordinates sit 4 units below x and y. When cancelled
                                // is set, x is taken as 0.
                                int xInner = (cancelled ? 0 : NodeRewriter.getIntSlot0(1, (Node) node2.slots[2])) - 4;
                                int y = getField2((Node) node2.slots[2]);
                                int yInner = getField2((Node) node2.slots[2]) - 4;
                                switch ((byte) node2.argCount) {
                                    case 0:
                                        NodeRewriter.setPrimaryValue(1, (short) (xInner - 1), node2);
                                        NodeRewriter.setPrimaryValue(3, (short) (xInner - 1), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) (yInner + offset), node2);
                                        NodeRewriter.setPrimaryValue(4, (short) (yInner + offset), node2);
                                        break;
                                    case 1:
                                        NodeRewriter.setPrimaryValue(1, (short) (xInner + offset), node2);
                                        NodeRewriter.setPrimaryValue(3, (short) (xInner + offset), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) (y + 1), node2);
                                        NodeRewriter.setPrimaryValue(4, (short) (y + 1), node2);
                                        break;
                                    case 2:
                                        NodeRewriter.setPrimaryValue(1, (short) (x + 1), node2);
                                        NodeRewriter.setPrimaryValue(3, (short) (x + 1), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) (y - offset), node2);
                                        NodeRewriter.setPrimaryValue(4, (short) (y - offset), node2);
                                        break;
                                    case 3:
                                        NodeRewriter.setPrimaryValue(1, (short) (x - offset), node2);
                                        NodeRewriter.setPrimaryValue(3, (short) (x - offset), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) (yInner - 1), node2);
                                        NodeRewriter.setPrimaryValue(4, (short) (yInner - 1), node2);
                                        break;
                                }
                                // When slot 3 is active, the point is moved one unit, in a
                                // direction chosen by argCount.
                                if (NodeRewriter.isActive((Node) node2.slots[3])) {
                                    short shifted;
                                    switch ((byte) node2.argCount) {
                                        case 0:
                                            shifted = (short) (NodeRewriter.getShortSlot0(1, node2) + 1);
                                            NodeRewriter.setPrimaryValue(1, shifted, node2);
                                            NodeRewriter.setPrimaryValue(3, shifted, node2);
                                            break;
                                        case 1:
                                            shifted = (short) (NodeRewriter.getShortSlot0(2, node2) - 1);
                                            NodeRewriter.setPrimaryValue(2, shifted, node2);
                                            NodeRewriter.setPrimaryValue(4, shifted, node2);
                                            break;
                                        case 2:
                                            shifted = (short) (NodeRewriter.getShortSlot0(1, node2) - 1);
                                            NodeRewriter.setPrimaryValue(1, shifted, node2);
                                            NodeRewriter.setPrimaryValue(3, shifted, node2);
                                            break;
                                        case 3:
                                            shifted = (short) (NodeRewriter.getShortSlot0(2, node2) + 1);
                                            NodeRewriter.setPrimaryValue(2, shifted, node2);
                                            NodeRewriter.setPrimaryValue(4, shifted, node2);
                                            break;
                                    }
                                }
                                node2.kind = 1;
                                break;
                            case 138:
                                byte side = (byte) randomShort((short) 0, (short) 3);
                                int flip = 0;
                                // For each side, flip chooses between two argCount values and two
                                // sets of anchor coordinates from node3.
                                if (randomShort((short) 0, (short) 1) == 0)
                                    flip = 1;
                                Node node3 = (Node) node2.slots[3];
                                switch (side) {
                                    case 0:
                                        node2.argCount = (short) ((flip != 0) ? 1 : 3);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? getField7(node3) : NodeRewriter.getShortC(node3) - 1), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? NodeRewriter.getFifthValue(node3) : (NodeRewriter.getFifthValue(node3) - 1)), node2);
                                        break;
                                    case 1:
                                        node2.argCount = (short) ((flip != 0) ? 2 : 0);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? NodeRewriter.getShortC(node3) : (NodeRewriter.getIntSlot0(3, node3) - 1)), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? NodeRewriter.getFifthValue(node3) : (NodeRewriter.getIntSlot0(2, node3) + 1)), node2);
                                        break;
                                    case 2:
                                        node2.argCount = (short) ((flip != 0) ? 1 : 3);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? (NodeRewriter.getIntSlot0(4, node3) + 1) : NodeRewriter.getIntSlot0(3, node3)), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? (NodeRewriter.getIntSlot0(2, node3) + 1) : NodeRewriter.getIntSlot0(2, node3)), node2);
                                        break;
                                    case 3:
                                        node2.argCount = (short) ((flip != 0) ? 2 : 0);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? (getField7(node3) + 1) : NodeRewriter.getIntSlot0(4, node3)), node2);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? (NodeRewriter.getFifthValue(node3) - 1) : NodeRewriter.getIntSlot0(2, node3)), node2);
                                        break;
                                }
                                node2.kind = 1;
                                break;
                        }
                        {
                            int s1 = getPrimaryValue(node2);
                            int s2 = getValueOrDefault(node2);
                            {
                                boolean bool2 = false;
                                // A new node with the same primary value and value-or-default as
                                // an existing slot node is dropped instead of stored.
                                for (byte b = 0; b < NodeRewriter.getIntSlot0(1, node) && !bool2; b++) {
                                    Node node4 = ((Node[]) node.slots[3])[b];
                                    bool2 = (getPrimaryValue(node4) == s1 && getValueOrDefault(node4) == s2) ? true : false;
                                }
                                if (bool2)
                                    node2 = null;
                            }
                        }
                        {
                            Node node4 = node2;
                            if (node2 != null) {
                                // The child built for node2 uses 94 when the opcode is 138 and 65
                                // otherwise.
                                if (node2.opcode != 138) {
                                    Node node5 = new Node(node2, 65);
                                    node2.slots[5] = node5;
                                } else {
                                    Node node5 = new Node(node2, 94);
                                    node2.slots[5] = node5;
                                }
                                Node[] slotNodes = (Node[]) node.slots[3];
                                int slotCount = NodeRewriter.getIntSlot0(1, node);
                                // The slot count and the per-type count in slot 4 rise together,
                                // so slot 4 stays in step with the nodes actually stored.
                                setInt(1, slotCount + 1, node);
                                slotNodes[slotCount] = node4;
                                ((int[]) node.slots[4])[b2]++;
                            }
                        }
                    }
                }
            }
        }
    }
}
