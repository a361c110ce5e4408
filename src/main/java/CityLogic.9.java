public final class CityLogic {

    public static boolean paused;

    public static boolean enabled = true;

    public static gl16 renderer;

    public static simcitysocieties city;

    public static boolean dirty;
    public static int[] cellCounts;
    public static int[] buffer;
    public static boolean dirty2;

    public static Node rootNode;
    public static boolean dirty3;

    public static Node rootNode2;

    public static boolean paused2;

    // ========================================================
    // Static flags
    // ========================================================

    public static boolean locked;
    public static boolean locked2;
    public static boolean flipped;
    public static boolean muted;
    public static boolean cancelled;
    public static boolean finished;

    // ========================================================
    // Opcode dispatch
    // ========================================================

    public static void runOpcode(byte opcode, Node node) {
        // Only opcode 80 nodes take the full dispatch. Others react only to 11, 12 and 13, and
        // opcode 44 ignores all of them.
        if (node.opcode != 80) {
            if (node.opcode != 44) {
                switch (opcode) {

                case 11: // '\013'
                case 13: // '\r'
                    if ((Node) node.slots[8] != null) {
                        NodeRewriter.detach((Node) node.slots[8],
                                (Node) node.slots[11]);
                        dispose((Node) node.slots[8]);
                        node.slots[8] = null;
                        NodeRewriter.schedule(20, node);
                    }
                    break;

                default:
                    break;

                case 12: // '\f'
                    NodeRewriter.refresh(node);
                    NodeRewriter.postEvent(-104, node);
                    break;
                }
            }
            return;
        }
        // While paused2 is set, opcode 80 nodes drop every opcode. This also means the paused2
        // test in the 14–16 branch never sees it set.
        if (paused2)
            return;
        Node node2 = (Node) node.slots[15];
        Node node3 = NodeRewriter.getMap(node2);
        Node node4 = NodeRewriter.getSelection(node2);
        // flag defers emitOperands to the end so each call emits at most once. Case 10 emits
        // directly, and case 11 relies on the nested opcode 1 call to emit.
        boolean flag = false;
        switch (opcode) {

        case 0: // '\0'
            clearOverlay(node);
            flag = true;
            break;

        case 1: // '\001'
            node.slots[9] = new Node(node,
                    NodeRewriter.isActive(node4), 52);
            NodeRewriter.attach((Node) node.slots[9], node);
            flag = true;
            break;

        case 2: // '\002'
            clearOverlay(node);
            createSubnode((byte) 0, null, node);
            flag = true;
            break;

        case 3: // '\003'
            clearOverlay(node);
            createSubnode((byte) 1, findRootNode(node4), node);
            flag = true;
            break;

        case 4: // '\004'
            // Detach comes before dispose, and the slot is cleared last so later opcodes see no
            // stale child.
            NodeRewriter.detach((Node) node.slots[16], node);
            dispose((Node) node.slots[16]);
            node.slots[16] = null;
            if (!NodeRewriter.isLocked(getImage(node2))) {
                if (!checkFlag((byte) 0, NodeRewriter.getMenu(NodeRewriter.current())))
                    flag = true;
                // An empty count on a zone that is not ready triggers the opcode 5 teardown inside
                // this call.
                if (NodeRewriter.getCount(getImage(node2)) == 0
                        && !NodeRewriter.isReady(NodeRewriter.getZone(getImage(node2))))
                    runOpcode((byte) 5, node);
                Node node5 = getHandler(NodeRewriter.getPlayer(NodeRewriter
                        .current()));
                if (NodeRewriter.isValid(node5)
                        && isNotType2(getNextSibling(node5)))
                    NodeRewriter
                            .addAmount(
                                    NodeRewriter.isLarge(getNextSibling(node5)) ? 5
                                            : 10,
                                    getOwner(NodeRewriter.current()));
            }
            if (NodeRewriter.isComplete(getImage((Node) node.slots[15])))
                NodeRewriter.finish(true, node);
            break;

        case 5: // '\005'
            Node node7 = findRoot(getImage((Node) node.slots[15]));
            node7.flags = NodeRewriter.computeFlags(node7);
            NodeRewriter.rebuild(node);
            Node node8 = NodeRewriter.getZone(getImage(
                    (Node) node.slots[15]));
            releaseRef(getNext(node8));
            releaseRef(NodeRewriter.getBuffer(node8));
            closeHandle(NodeRewriter.getHandle(node8));
            break;

        case 6: // '\006'
            if (!NodeRewriter.isLocked(getImage(node2)))
                runOpcode((byte) 5, node);
            NodeRewriter.detach((Node) node.slots[19], node);
            dispose((Node) node.slots[19]);
            node.slots[19] = null;
            flag = true;
            break;

        case 7: // '\007'
            NodeRewriter
                    .confirm((Node) NodeRewriter.getMenu(NodeRewriter.current()).slots[0]);
            NodeRewriter.dismiss(node);
            releaseHandles((Node) node.slots[12]);
            flag = true;
            break;

        case 8: // '\b'
            adjustValue((byte) (6 + getTableInt(0,
                    NodeRewriter.getStats(NodeRewriter.current()))), node);
            break;

        case 9: // '\t'
            adjustValue(
                    (byte) (NodeRewriter.isActive(getSibling(NodeRewriter
                            .getMap((Node) node.slots[15]))) ? 2 : 1),
                    node);
            break;

        case 10: // '\n'
            emitOperands(node);
            break;

        case 11: // '\013'
            NodeRewriter.cancel(node);
            runOpcode((byte) 1, node);
            break;

        case 12: // '\f'
            if (NodeRewriter.isActive(node4)) {
                Node node9 = getSprite(getImage(node2));
                Node node10 = getPrevious(node9);
                if (NodeRewriter.canMove(node10)) {
                    Node node11 = findRootNode(node4);
                    // The cell coordinates are read before computeValue and renderOverlay run.
                    // Slot 2 of node4 and its ints 0 and 1 are then reset from the cell at those
                    // coordinates.
                    int i = getPrimaryValue(node11);
                    int j = getValueOrDefault(node11);
                    computeValue(node9);
                    renderOverlay(NodeRewriter.getAnchor(getPrevious(node9)),
                            i, j, node9);
                    updateSprite(node10);
                    Node node12 = NodeRewriter.cellAt(i, j, node3);
                    node4.slots[2] = node12;
                    setInt(0, getPrimaryValue((Node) node4.slots[2]),
                            node4);
                    setInt(1, getValueOrDefault((Node) node4.slots[2]),
                            node4);
                }
            } else {
                findFreeSpot(node3);
                NodeRewriter.finish(false, node);
            }
            break;

        case 13: // '\r'
            NodeRewriter.cancel(node);
            flag = true;
            break;

        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
            clearOverlay(node);
            byte byte1 = 2;
            if (!paused2)
                switch (opcode) {

                // Opcode 16 maps to 1, 15 to 0 and 14 to 2 before the child is built.
                case 16: // '\020'
                    byte1 = 1;
                    break;

                default:
                    byte1 = 3;
                    break;

                case 14: // '\016'
                    byte1 = 2;
                    break;

                case 15: // '\017'
                    byte1 = 0;
                    break;
                }
            node.slots[18] = new Node(node, byte1, 202);
            NodeRewriter.attach((Node) node.slots[18], node);
            flag = true;
            break;
        }
        if (flag)
            emitOperands(node);
    }

    // ========================================================
    // State refresh
    // ========================================================

    public static void refreshState(Node node) {
        // slots[3] caches the last shown value of stats 0–9, and only changed stats are redrawn.
        boolean flag = false;
        int i = 0;
        for (int j = 0; j <= 4; j++) {
            int k = NodeRewriter
                    .getStat((byte) j, getImage(NodeRewriter
                            .getPlayer(NodeRewriter.current())));
            if (k != ((int[]) node.slots[3])[j]) {
                Node node1 = (Node) node.slots[1];
                NodeRewriter.setContent(findIndex(((Node[]) node1.slots[9])[0],
                        k), ((Node[]) node1.slots[10])[j]);
                ((int[]) node.slots[3])[j] = k;
                flag = true;
            }
        }

        if (flag)
            releaseHandles(node);
        Node node2 = getImage(NodeRewriter.getPlayer(NodeRewriter.current()));
        int l = NodeRewriter.getStat((byte) 5, node2);
        boolean flag1 = false;
        if (l != ((int[]) node.slots[3])[5]) {
            addEntry(l, (Node) node.slots[1]);
            ((int[]) node.slots[3])[5] = l;
            flag1 = true;
        }
        int i1 = NodeRewriter.getStat((byte) 6, node2);
        if (flag1
                || i1 != ((int[]) node.slots[3])[6]) {
            Node node3 = (Node) node.slots[1];
            // Stat 6 is divided by stat 5, for example 250 / 5 = 50. A zero divisor shows 0
            // instead of failing.
            int j1 = l == 0 ? 0 : i1 / l;
            int k1 = NodeRewriter.getIndex(3, node3);
            NodeRewriter
                    .setContent(
                            findIndex(((Node[]) node3.slots[9])[1], j1),
                            ((Node[]) node3.slots[10])[k1]);
            ((int[]) node.slots[3])[6] = i1;
            i = 1;
        }
        // Stats 7–9 go to bars 2–4. While stat 5 is 0 the bars are redrawn every call and forced
        // to 0.
        for (int l1 = 7; l1 <= 9; l1++) {
            int i2 = NodeRewriter.getStat((byte) l1, node2);
            if (flag1
                    || i2 != ((int[]) node.slots[3])[l1]
                    || l == 0) {
                if (l > 0)
                    NodeRewriter.setBar((byte) (l1 - 5), i2,
                            (Node) node.slots[1]);
                else
                    NodeRewriter.setBar((byte) (l1 - 5), 0,
                            (Node) node.slots[1]);
                ((int[]) node.slots[3])[l1] = i2;
                i = 1;
            }
        }

        if (i != 0)
            releaseHandles(node);
        int j2 = NodeRewriter
                .getInt(1,
                        findRoot(getImage(NodeRewriter
                                .getPlayer(NodeRewriter.current()))));
        // The level is clamped to -100..100 before it is compared with the stored value, so
        // out-of-range stats do not cause repeated redraws.
        if (j2 < -100)
            j2 = -100;
        else if (j2 > 100)
            j2 = 100;
        if (j2 != NodeRewriter.getInt(0, node)) {
            NodeRewriter.setLevel(j2, (Node) node.slots[1]);
            setInt(0, j2, node);
            releaseHandles(node);
        }
        // A nonzero depth marks the front as done, and the rest runs only until depth is set to 1.
        if (node.depth != 0)
            return;
        Node node4 = getImage(
                NodeRewriter.getPlayer(NodeRewriter.current()));
        Node node5 = getNext(NodeRewriter.getZone(node4));
        Node node6 = findRoot(node4);
        Node node7 = (Node) node.slots[1];
        if (!isTypeNot4(node7)) {
            Node node8 = finished ? null
                    : (Node) node4.slots[5];
            if ((Node) node8.slots[2] != null) {
                byte byte1 = (byte) ((Node) node8.slots[2]).depth;
                if (byte1 == 6)
                    node.depth = 1;
                else
                    rebuildFront(byte1, node7);
            } else if ((byte) node5.depth != 6) {
                rebuildFront((byte) node5.depth, node7);
            } else if (findRoot(node4).depth != 0) {
                byte byte2 = (byte) (hasPending(node6) ? 0 : 1);
                NodeRewriter.setIcon(((Node[]) node7.slots[13])[byte2],
                        (Node) node7.slots[17]);
                // Short 6 is capped at 2 here.
                if (2 < (byte) NodeRewriter.getShort(6, node7))
                    NodeRewriter.setShort(6, (short) 2, node7);
            }
        }
        if (isTypeNot4(node7)) {
            node.depth = 1;
            NodeRewriter.show((Node) node7.slots[18]);
            setRow((byte) NodeRewriter.getShort(6, node7), node7);
            Node node10 = NodeRewriter.current();
            update(0, (byte) NodeRewriter.getShort(6, node7), node10);
            NodeRewriter.hide((Node) node7.slots[18]);
            NodeRewriter.setEnabled(false, node);
        }
    }

    // ========================================================
    // Value reading
    // ========================================================

    /**
     * Reads a value from the stream node: 0 introduces a new value of the
     * given (or read) kind, 1 stands for null, anything else refers back to
     * an earlier value.
     */
    public static Object readValue(byte type, boolean readType, boolean flag,
            Node node) {
        // Ref 0 reads a new value, 1 means null, and 2 or more refers back to a value already
        // read.
        short ref = NodeRewriter.readShort(node);
        Object value;
        if (ref == 0) {
            byte kind = type;
            if (readType)
                kind = readByte(node);
            // The table index is reserved before the contents are read. Nested values (shape
            // coords, binding ids and target) therefore get later indexes than their container,
            // and the container is stored only after they return.
            int index = NodeRewriter.getInt(2, node);
            setInt(2, index + 1, node);
            Object[] values = (Object[]) node.slots[5];
            Object created;
            switch (kind) {

            case -4:
                created = new Short(NodeRewriter.readShort(node));
                break;

            case -3:
                created = new Byte(readByte(node));
                break;

            case -2:
                created = new Boolean(readBoolean(node));
                break;

            case 1: {
                Node child = new Node(170);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 2: {
                DataBlock block = new DataBlock();
                created = block;
                block.read(node);
                break;
            }

            case 3:
                // The length is derived from the count read here: a count of 10 reads 10 * 3 + 4 =
                // 34 bytes.
                created = readBytes(NodeRewriter.readShort(node) * 3 + 4, node);
                break;

            case 4: {
                Shape shape = new Shape(0);
                created = shape;
                shape.coords = (short[]) readValue((byte) 5, false, false, node);
                shape.offsets = new short[NodeRewriter.readInt(node)];
                shape.offsets[0] = NodeRewriter.readShort(node);
                break;
            }

            case 5:
                // The count is multiplied by 8, so a count of 4 reads 32 shorts. Kind 18 below
                // reads the count unscaled.
                created = readShortArray(NodeRewriter.readShort(node) << 3, node);
                break;

            case 6: {
                DataTable table = new DataTable();
                created = table;
                table.read(node);
                break;
            }

            case 7: {
                Node child = new Node(145);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 8: {
                Node child = new Node(184);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 9: {
                Node child = new Node(32);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 10: {
                Node child = new Node(134);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 11: {
                Node child = new Node(7);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 12: {
                Binding binding = new Binding();
                created = binding;
                binding.ids = (short[]) readValue((byte) 5, false, false, node);
                binding.target = (Action) readValue((byte) -21, true, false, node);
                break;
            }

            case 13: {
                Node child = new Node(81);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 14: {
                Shape shape = new Shape(4);
                created = shape;
                if (shape.kind != 4)
                    readShapeGeneric(node, shape);
                else
                    readShape(node, shape);
                break;
            }

            case 15: {
                Node child = new Node(70);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 16: {
                Node child = new Node(149);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 17: {
                Node child = new Node(135);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 18:
                created = readShortArray(NodeRewriter.readShort(node), node);
                break;

            case 19: {
                Node child = new Node(207);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 20: {
                Node child = new Node(163);
                created = child;
                NodeRewriter.readNode(node, child);
                break;
            }

            case 21:
                created = new Integer(NodeRewriter.readInt(node));
                break;

            case 22: {
                Shape shape = new Shape(3);
                created = shape;
                if (shape.kind != 4)
                    readShapeGeneric(node, shape);
                else
                    readShape(node, shape);
                break;
            }

            case 23:
                created = readBytes(NodeRewriter.readInt(node), node);
                break;

            // An unknown kind still uses up a table index, and that slot holds null.
            default:
                created = null;
                break;
            }
            values[index] = created;
            value = created;
        } else if (ref == 1) {
            value = null;
        } else {
            // A back-reference counts from 2, so ref 5 means offset 3. The parts in slots[3] are
            // searched in order, each holding getInt(3) values. With a first part of 2 values,
            // offset 3 becomes offset 1 in the next part. Only after every part is passed does the
            // offset index this node's own table.
            short offset = (short) (ref - 2);
            int count = NodeRewriter.getInt(5, node);
            for (int i = 0; i < count; i++) {
                Node part = ((Node[]) node.slots[3])[i];
                if (part != null) {
                    if (offset < NodeRewriter.getInt(3, part))
                        return ((Object[]) part.slots[4])[offset];
                    offset -= NodeRewriter.getInt(3, part);
                }
            }
            if (offset < NodeRewriter.getInt(4, node))
                value = ((Object[]) node.slots[5])[offset];
            else
                value = null;
        }
        return value;
    }

    // ========================================================
    // Event processing
    // ========================================================

    /**
     * Handle events on a node.
     */
    private static boolean handleEvent(Node node, int nodeIdx, int param,
            Node context) {
        switch (context.opcode) {

        case 217:
            switch (nodeIdx) {

            case -119:
                NodeRewriter.setAttachment(null, node);
                return true;

            case -118:
                Node node1 = NodeRewriter.current();
                byte byte0 = (byte) NodeRewriter.getShort(9, node1);
                // Mode 1 in short 9 takes the chain head from the current node's slot 7; other
                // modes use context's own link.
                Node node2 = byte0 != 1 ? (Node) context.slots[5]
                        : (Node) node1.slots[7];
                if (node2 != null) {
                    Node node3 = null;
                    // An attachment is carried over to context only when context has none, and it
                    // is taken from node2 before node2 is processed.
                    if (getAttachment(context) == null)
                        node3 = getAttachment(node2);
                    if (byte0 == 1) {
                        processChain(node2, -117, -1, context);
                        node1.slots[7] = context;
                    } else if (byte0 == 2)
                        NodeRewriter.setAttachment(null, node2);
                    if (node3 != null)
                        NodeRewriter.setAttachment(node3, context);
                }
                refreshContext(node1);
                NodeRewriter.invalidate(context);
                // Short 9 is reset so the next -118 starts from mode 0.
                NodeRewriter.setShort(9, (short) 0, node1);
                return true;

            case -116:
                if ((Node) context.slots[5] != null) {
                    NodeRewriter.setAttachment(null, context);
                    processChain(node, nodeIdx, param,
                            (Node) context.slots[5]);
                } else {
                    Node node4 = NodeRewriter.current();
                    processChain((Node) node4.slots[7], -117, -1, context);
                    node4.slots[7] = context;
                    NodeRewriter.setShort(9, (short) 0, node4);
                    Node node5 = NodeRewriter.current();
                    Node node6 = (Node) node5.slots[7];
                    Node node7 = (Node) node6.slots[5];
                    if (node7 != null) {
                        Node node8 = NodeRewriter.current();
                        NodeRewriter.setShort(9, (short) 1, node8);
                        NodeRewriter.invalidate(node8);
                        processChain((Node) node8.slots[7], -118, -3, node7);
                    } else {
                        NodeRewriter.invalidate(node5);
                        node5.slots[7] = null;
                        NodeRewriter.setAttachment(null, node6);
                    }
                }
                return true;

            case -117:
                Node node10;
                // Each link in slots[5] is cleared before -119 is passed along, so the chain from
                // node up to context is taken apart one step at a time.
                for (Node node9 = node; node9 != context; node9 = node10) {
                    node10 = (Node) node9.slots[5];
                    node9.slots[5] = null;
                    processChain(node9, -119, -1, node10);
                }
                return true;
            }
            break;

        case 32:
        case 70:
            if (nodeIdx == -115) {
                selectItem(context);
                return true;
            }
            if (nodeIdx == -128) {
                if ((Node) context.slots[7] != null) {
                    setHighlighted(param != 0, (Node) context.slots[7]);
                    setHighlighted(param != 0, (Node) context.slots[8]);
                }
            } else if (nodeIdx >= -122 && nodeIdx <= -120) {
                byte byte1 = 0;
                // With short 5 set, params 1 and 2 step back and forward; otherwise params 3 and 4
                // do.
                if (NodeRewriter.getShort(5, context) != 0) {
                    if (param == 1)
                        byte1 = -1;
                    else if (param == 2)
                        byte1 = 1;
                } else if (param == 3)
                    byte1 = -1;
                else if (param == 4)
                    byte1 = 1;
                if (byte1 != 0) {
                    // An empty list (getValue(1) <= 0) still consumes the event.
                    if (getValue(1, context) <= 0)
                        return true;
                    if ((Node) context.slots[7] != null) {
                        Node node11 = byte1 != 1 ? (Node) context.slots[8]
                                : (Node) context.slots[7];
                        // -122 passes false, while -121 and -120 pass true. Only -120 scrolls.
                        setPressed(nodeIdx != -122, node11);
                    }
                    if (nodeIdx == -120)
                        if (context.opcode != 70)
                            NodeRewriter.scroll(
                                    byte1, true, context);
                        else
                            NodeRewriter.scroll(
                                    byte1, true, context);
                    return true;
                }
                boolean flag = false;
                if (context.opcode == 70)
                    for (int i = 0; i < getValue(1, context) && !flag; i++) {
                        Node node12 = ((Node[]) context.slots[6])[i];
                        // Items are matched by their short 9 against param. The first match wins
                        // and ends the search.
                        if (((NodeRewriter.getShort(5, node12) != 0) || (NodeRewriter.getShort(8, context) == 0))
                                && param == (byte) NodeRewriter.getShort(9, node12)) {
                            setMode(i, true, context);
                            setPressed(nodeIdx != -122, node12);
                            flag = true;
                        }
                    }
                if (flag)
                    return true;
            }
            break;

        case 134:
            if (nodeIdx >= -122 && nodeIdx <= -120 && param == 5) {
                setPressed(nodeIdx != -122, context);
                return true;
            }
            break;
        }
        return false;
    }

    // ========================================================
    // Layout computation
    // ========================================================

    public static void layoutNode(int velocityX, int velocityY,
            int optimizedPass, boolean flag, Node node) {
        // The four calls give the screen extent of the footprint. optimizedPass widens it from
        // (velocityX, velocityY) back toward lower indexes.
        int outerScreenX = computeSpacing(velocityX - (optimizedPass - 1),
                velocityY + 1, node);
        int outerScreenY = computeOffset(velocityX - (optimizedPass - 1),
                (velocityY - optimizedPass) + 1, node);
        int outerScreenMaxX = computeSpacing((velocityX + 1),
                (velocityY - optimizedPass) + 1, node);
        int outerScreenMaxY = computeOffset((velocityX + 1), velocityY + 1,
                node);

        int i1 = outerScreenMaxY - outerScreenY;
        // i2 is the horizontal centre and j3 below is the vertical centre of that extent.
        int i2 = outerScreenX + ((outerScreenMaxX - outerScreenX) / 2);

        int worldW = 88;
        if (node.opcode == 20 || node.opcode == 60) {
            // getInt(11) scales 176 as a 16.16 fraction: 0x8000 (0.5) gives 88, the same as the
            // default.
            worldW = ((NodeRewriter.getInt(11, node) * 176) >> 16);
        }
        // The result is kept in 16.16 fixed point, so screen values must stay within about ±32767
        // to survive the shift.
        int i3 = (i2 - worldW) << 16;

        int j3 = outerScreenY + (i1 / 2);
        int worldH = 0;
        if (node.opcode == 20 || node.opcode == 60) {
            worldH = ((NodeRewriter.getInt(12, node) * computeOffsetY(node)) >> 16);
        } else {
            worldH = (computeOffsetY(node) / 2);
        }
        // Opcode 83 is lifted by 79 instead of 15.
        int localH = 15;
        if (node.opcode == 83) {
            localH = 79;
        }
        int k3 = (j3 - worldH - localH) << 16;

        boolean flag1 = true;

        if (node.opcode == 20) {
            // For opcode 20 a move is needed only once the box leaves the margins: x must stay
            // between 8 and 168 of the view, and y must stay 7 inside the top and bottom bounds.
            flag1 = !((outerScreenMaxX - getViewX(node)) < 168
                    && (outerScreenX - getViewX(node)) > 8
                    && (outerScreenMaxY - NodeRewriter.getViewY(node)) < (NodeRewriter.getBottom((Node) node.slots[1]) - 7)
                    && (outerScreenY - NodeRewriter.getViewY(node)) > (computeOffsetX((Node) node.slots[1]) + 7));
        }

        // flag snaps straight to the target without starting a move.
        if (flag) {
            setInt(3, i3, node);
            setInt(4, k3, node);
        } else if (flag1) {
            int i4 = i3 - NodeRewriter.getInt(3, node);
            if (i4 < 0)
                i4 = -i4;
            int k4 = k3 - NodeRewriter.getInt(4, node);
            if (k4 < 0)
                k4 = -k4;
            int i5 = i4 + k4;
            // A move starts only when the Manhattan distance to the new target exceeds getInt(9).
            // Smaller changes leave the stored velocity and target as they are.
            if (i5 > NodeRewriter.getInt(9, node)) {
                // The step budget getInt(10) is split between the axes in proportion to their
                // distance. With a budget of 2.0 (0x20000), dx 3.0 and dy 1.0, the sum is 4.0,
                // giving x 1.5 and y 0.5. Both results are non-negative because i4 and k4 were
                // made absolute.
                setInt(1, (int) (((long) (int) ((long) NodeRewriter.getInt(10, node)
                                * i4 >> 16) << 16) / i5), node);
                setInt(2, (int) (((long) (int) ((long) NodeRewriter.getInt(10, node)
                                * k4 >> 16) << 16) / i5), node);
                setInt(7, i3, node);
                setInt(8, k3, node);
                setStateAndRefresh((byte) 1, node);
            }
        }
    }
}
