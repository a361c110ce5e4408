/**
 * All state here is static and shared, so every call to processNode reads and changes the same
 * flags and buffers.
 */
public final class CityLogic {

    public static Node activeTask;
    public static boolean paused;
    public static boolean enabled = true;
    public static Settings renderer;
    public static simcitysocieties city;
    public static boolean dirty;
    public static int[] cellCounts;
    public static int[] buffer;
    public static boolean dirty2;
    public static Node rootNode;
    public static boolean dirty3;
    public static Node rootNode2;
    public static boolean paused2;
    public static boolean locked2;
    public static Object lock;

    public static boolean flipped;
    public static boolean frozen;
    public static simcitysocieties activeApp;
    public static boolean visible;
    public static short[] shortBuffer;
    public static boolean finished;
    public static int count;
    public static boolean flagZ;

    /**
     * This dispatches on the node's opcode. Several cases call processNode again on a child or
     * sibling node, so one call can work through a nested set of nodes.
     */
    public static void processNode(Node node) {
        switch (node.opcode) {
            case 5:
            case 16:
                NodeRewriter.rewindSlot(node);
                return;
            case 23:
            case 48:
                NodeRewriter.updateSelection(node);
                return;

            case 30: {
                refreshScore(node);
                NodeRewriter.addUnique(NodeRewriter.getDirection((Node) NodeRewriter.getCurrentContext().slots[19]),
                        node);
                Node scoreNode = (Node) node.slots[13];
                applyFlag(getCode(1, node) != 0, scoreNode);
                Node flagNode = (Node) node.slots[14];
                boolean noArgs;
                // noArgs is true only when the node has no arguments.
                if (node.argCount == 0) {
                    noArgs = true;
                } else {
                    noArgs = false;
                }

                setFlag(noArgs, flagNode);

                return;
            }


            case 34: {
                setInt(0, 0, node);
                // The cast keeps only the low 8 bits, so any flags value whose low byte is zero
                // also starts the earthquake setup.
                if ((byte) node.flags == 0) {
                    System.out.println("Disaster.InitializeEarthquake");
                    setInt(1, 2, node);
                    // Multiplying before dividing keeps small counts from rounding to zero early.
                    // For example, 57 locals give 570 / 100 = 5 in slot 4 and 5 / 2 = 2 in slot 5.
                    setInt(4,
                            NodeRewriter.countLocals(getParentRoot(NodeRewriter.getActiveChild())) * 10
                                    / 100,
                            node);
                    setInt(5, NodeRewriter.getIntSlot0(4, node) / 2, node);
                    node.depth = 3;
                    setInt(2, -8, node);
                    NodeRewriter.scaleAndStore((byte) 1, 10, (byte) 13,
                            getPrevious(NodeRewriter.getActiveChild()));
                }

                return;
            }

            case 44:
            case 139:
                releaseChildren(node);
                return;
            case 45:
                NodeRewriter.setupLayers(node);
                return;
            case 53: {
                refreshFlags(node);
                adjustPosition((Node) node.slots[7]);
                NodeRewriter.buildVersionInfo(node);
                applyFlag(((Node) node.slots[8]).depth != 0, (Node) node.slots[12]);
                return;
            }

            case 65:
            case 94:
            case 147: {
                NodeRewriter.layoutCellPosition(node);
                if ((Node) ((Node) node.slots[1]).slots[4] != null) {
                    NodeRewriter.updateSprite(node);
                }

                return;
            }

            // These opcodes are deliberately no-ops, unlike unlisted ones, which reach the default
            // update.
            case 68:
            case 90:
            case 110:
            case 121:
            case 201:
                return;
            case 73: {
                setInt(0, 0, node);
                setInt(6, 0, node);
                node.depth = 0;
                setInt(1, -1, node);
                setInt(2, -1, node);
                // This uses the value in slot 3, n, to give 2 * n * n entries. For example, 4
                // clears 32 entries, so the array in slots[4] must be at least that long.
                int cellCount = NodeRewriter.getIntSlot0(3, node) * NodeRewriter.getIntSlot0(3, node) * 2;

                for (int index = 0; index < cellCount; index++) {
                    ((int[]) node.slots[4])[index] = 0;
                }

                return;
            }

            case 78: {
                Node child = new Node((Node) node.slots[3], (FrameData) node.slots[0], 236);
                node.slots[1] = child;
                // Neither scan changes any slot when no cell in the range is flagged, so slots 2
                // to 7 keep whatever values they held before.
                processNode((Node) node.slots[1]);
                return;
            }

            case 79: {
                setRow(getTableInt(0, NodeRewriter.getOverlay(NodeRewriter.getCurrentContext())), node);
                NodeRewriter.refreshStatus(true, node);

                for (int index = 0; index < NodeRewriter.getIntSlot6(2, node); index++) {
                    NodeRewriter.selectFrame(0, ((Node[]) node.slots[10])[index]);
                }

                NodeRewriter.adjustSlot(0, node);
                addEntry(0, node);
                NodeRewriter.updateEntries(node);
                return;
            }

            case 80: {
                // These early returns skip the whole step while the guarding static flag is set,
                // leaving the node unchanged.
                if (paused2) {
                    return;
                }
                NodeRewriter.commitEntry(node);
                setShortAt(1, (short) 0, node);
                node.argCount = 1;
                releaseChildren(node);
                Node child = (Node) node.slots[14];
                // The child is processed before it is visited and moved to the front, so those
                // calls see its initialized state.
                processNode(child);
                NodeRewriter.visitNode((Node) node.slots[5], child);
                moveToFront(child);
                NodeRewriter.scanDirections(true, node);
                setStateAndRefresh((byte) 5, NodeRewriter.getStateTarget((Node) node.slots[15]));
                // The ready result is computed once and used both for the stored flag and to
                // decide whether the second selection update runs, so the two always agree.
                boolean ready = NodeRewriter.isReady(getHandler((Node) node.slots[15]));
                setReadyFlag(ready, node);
                applyState(hasPendingState(node), child);
                NodeRewriter.processCommand((Node) node.slots[12]);
                if (!ready) {
                    NodeRewriter.updateSelection2(node);
                }

                Node sideEntry = (Node) NodeRewriter.getSidePanel(NodeRewriter.getCurrentContext()).slots[0];
                // A side entry whose low byte is 10 is handled the same as a missing one, because
                // 10 is the value meaning "leave short 2 unchanged".
                byte mode;
                if (isPresent(sideEntry)) {
                    mode = (byte) sideEntry.flags;
                } else {
                    mode = 10;
                }

                if (mode != 10) {
                    setShortAt(2, (short) mode, node);
                }

                NodeRewriter.applyRootSettings(child);
                NodeRewriter.syncPosition(node);
                if (!NodeRewriter.isSecondaryActive(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                    playSoundFor(node);
                }

                emitOperands(node);
                return;
            }

            case 82: {
                Node layout = new Node(11);
                NodeRewriter.copyLayout((Node) node.slots[7], layout);
                NodeRewriter.rewindSlot(node);
                NodeRewriter.setMode(-109, (Node) ((Node) node.slots[13]).slots[4]);
                NodeRewriter.linkNode((Node) node.slots[14], (Node) ((Node) node.slots[13]).slots[4]);
                Node source = (Node) getObject(0, (Node) ((Node) node.slots[10]).slots[1]);
                Node target = (Node) node.slots[12];
                NodeRewriter.attachChild(new Node(source, 163), target);
                Node linked = (Node) getObject(7, (Node) node.slots[4]);
                Node owner = (Node) node.slots[15];
                NodeRewriter.linkChildren((Node) node.slots[11], new Node(linked, 163), true, owner);
                getObject(10, (Node) node.slots[4]);
                Node container = (Node) node.slots[4];
                Node first = (Node) getObject(4, container);
                Node second = (Node) getObject(5, container);
                NodeRewriter.setSpeed((byte) -98, first);
                NodeRewriter.setSpeed((byte) 11, second);
                applyFlag(((Node) node.slots[15]).depth != 0, (Node) node.slots[12]);
                return;
            }

            case 87:
                refreshFlags(node);
                return;
            case 89:
                refreshScore(node);
                return;
            case 92:
                // Only the first five ints of slots[5] are cleared; any entries after them are
                // kept.
                for (int index = 0; index < 5; index++) {
                    ((int[]) node.slots[5])[index] = 0;
                }

                return;

            case 93:
                initState(node);
                NodeRewriter.applyRootSettings((Node) node.slots[5]);
                return;
            case 95: {
                short code = getCode(0, node);
                layoutItems((Node) node.slots[7], 7, 7, code != 0);
                NodeRewriter.rewindSlot(node);
                Node flagNode = (Node) node.slots[11];
                applyFlag(getCode(0, node) != 0, flagNode);
                return;
            }

            case 96:
                initState(node);
                NodeRewriter.applyRootSettings((Node) node.slots[5]);
                NodeRewriter.applyWithDefault((byte) 0, false, getExtra(NodeRewriter.getCurrentContext()));
                return;
            case 97: {
                processNode((Node) node.slots[6]);
                Node statusPanel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
                Node primary = NodeRewriter.getPrimaryTarget(statusPanel);
                NodeRewriter.copyLayout(primary, (Node) node.slots[12]);
                NodeRewriter.copyLayout(primary, (Node) node.slots[8]);
                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[12]);
                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[8]);
                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[9]);
                Node holder = (Node) node.slots[9];
                Node image = getImage(statusPanel);
                Node imageEntry;
                // When finished is set, the image entry is not read and the holder's slot 2 is
                // cleared.
                if (finished) {
                    imageEntry = null;
                } else {
                    imageEntry = (Node) image.slots[4];
                }

                holder.slots[2] = imageEntry;
                setFlag(false, (Node) node.slots[18]);
                setFlag(false, (Node) node.slots[17]);
                // Slot 16 now refers to the same node as slot 18, not a copy, so later changes
                // through either slot affect both.
                node.slots[16] = (Node) node.slots[18];
                Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
                // The sibling is moved when either overlay value differs from -1, so one set
                // coordinate is enough to apply both.
                if (getTableInt(2, overlay) != -1 || getTableInt(3, overlay) != -1) {
                    Node sibling = getSibling(NodeRewriter.getPrimaryTarget(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
                    setPosition(getTableInt(2, overlay), getTableInt(3, overlay), sibling);
                }

                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[7]);
                return;
            }

            case 113:
                NodeRewriter.updateEntries(node);
                return;
            case 119:
                initSubTiles(node);
                return;
            case 129: {
                // Finds the first flagged row from the top and from the bottom, storing its leftmost and rightmost flagged columns.
                int found = 0;
                Node grid = (Node) node.slots[1];
                // Checking found in both loop conditions stops the whole search at the first
                // flagged cell, so slot 4 gets the leftmost flagged column of the topmost flagged
                // row.
                for (int row = 13; row < 58 && found == 0; row++) {
                    for (int column = 23; column < 73 && found == 0; column++) {
                        if (found == 0 && NodeRewriter.isFlagged(column, row, grid)) {
                            setInt(4, column, node);
                            setInt(2, row, node);
                            found = 1;
                            int right;
                            // The rightward search starts at column 73, one past the left scan's
                            // range, and stops no later than the column just found, because that
                            // column is flagged.
                            for (right = 73; !NodeRewriter.isFlagged(right, row, grid); right--) {}
                            setInt(3, right, node);
                        }
                    }
                }

                int foundBottom = 0;
                // The bottom scan starts at row 58, which the top scan never reaches, and both
                // scans read columns 23 to 72 only.
                for (int row = 58; row >= 13 && foundBottom == 0; row--) {
                    for (int column = 23; column < 73 && foundBottom == 0; column++) {
                        if (NodeRewriter.isFlagged(column, row, grid)) {
                            setInt(7, column, node);
                            setInt(5, row, node);
                            foundBottom = 1;
                            int right;
                            for (right = 73; !NodeRewriter.isFlagged(right, row, grid); right--) {}
                            setInt(6, right, node);
                        }
                    }
                }

                return;
            }

            case 133: {
                NodeRewriter.resetAndRelayout(node);
                Node flagNode = (Node) node.slots[13];
                applyFlag(getCode(0, node) != 0, flagNode);
                if (NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).flags == 0) {
                    Node panel = (Node) node.slots[5];
                    NodeRewriter.addUnique(panel, (Node) panel.slots[8]);
                    NodeRewriter.applyRootSettings((Node) panel.slots[8]);
                }

                return;
            }

            case 152:
                // Slots 0 and 2 must each hold at least two entries; only the first new node is
                // updated after the loop.
                for (int index = 0; index < 2; index++) {
                    Node entry = ((Node[]) node.slots[0])[index];
                    initNode((Node) node.slots[3], NodeRewriter.getIntSlot0(0, entry), entry);
                    NodeRewriter.setPrimaryValue(1, (short) 1, getSelectedChild((Node) node.slots[3]));
                    ((Node[]) node.slots[2])[index] = new Node(149);
                    NodeRewriter.addUnique(((Node[]) node.slots[0])[index], ((Node[]) node.slots[2])[index]);
                }

                update(0, 0, ((Node[]) node.slots[2])[0]);
                return;

            case 153: {
                if (getCode(1, node) != 0) {
                    Node item = (Node) getObject(7, (Node) node.slots[4]);
                    NodeRewriter.setFlagState(false, item);
                    setFlag(false, item);
                }

                NodeRewriter.setupLayout(node);
                Node flagNode = (Node) node.slots[13];
                applyFlag(getCode(0, node) != 0, flagNode);
                return;
            }

            case 173:
                NodeRewriter.updateSelection(node);
                NodeRewriter.linkNode((Node) getObject(7, (Node) node.slots[4]), (Node) ((Node) node.slots[12]).slots[3]);
                NodeRewriter.setMode(-95, (Node) ((Node) node.slots[12]).slots[3]);
                setFlag(true, (Node) node.slots[14]);
                return;

            case 174:
                refreshFlags(node);
                adjustPosition((Node) node.slots[7]);
                return;
            case 181:
            case 193: {
                Node pane = (Node) node.slots[7];
                // The vertical offset is the selected child's short value minus the pane's own
                // value, which places the pane relative to that child.
                setOffset((short) 0, (short) (getShortF(getSelectedChild((Node) node.slots[0])) - getShortF((Node) node.slots[7])), pane);
                Node firstHolder = (Node) node.slots[4];
                Node firstChild = getChildAt(1, (Node) node.slots[7]);
                firstHolder.slots[0] = firstChild;
                Node firstLeaf = getChildAt(0, firstChild);
                firstHolder.slots[2] = firstLeaf;
                Node secondHolder = (Node) node.slots[3];
                Node secondChild = getChildAt(2, (Node) node.slots[7]);
                secondHolder.slots[0] = secondChild;
                Node secondLeaf = getChildAt(0, secondChild);
                secondHolder.slots[2] = secondLeaf;
                Node firstTarget = (Node) node.slots[4];
                NodeRewriter.setMode(getTableInt(0, node), firstTarget);
                Node secondTarget = (Node) node.slots[3];
                NodeRewriter.setMode(getTableInt(2, node), secondTarget);
                NodeRewriter.linkNode((Node) node.slots[5], (Node) node.slots[4]);
                NodeRewriter.linkNode((Node) node.slots[6], (Node) node.slots[3]);
                // Slots 5 and 6 are cleared once their nodes have been linked into the two
                // holders, so a second pass has nothing left to link.
                node.slots[5] = null;
                node.slots[6] = null;
                Node visited = (Node) node.slots[7];
                NodeRewriter.visitNode(getSelectedChild((Node) node.slots[0]), visited);
                Node panel = (Node) node.slots[7];
                linkParent(panel, (Node) panel.slots[2]);
                setPaused(true, NodeRewriter.getCurrentContext());
                setFlag(true, (Node) node.slots[7]);
                node.depth = 1;
                return;
            }

            case 183: {
                short code = getCode(0, node);
                layoutItems((Node) node.slots[7], 7, 7, code != 0);
                NodeRewriter.rewindSlot(node);
                return;
            }

            case 185: {
                if (dirty3) {
                    return;
                }

                node.slots[19] = new Node(47);
                node.slots[20] = new Node(117);
                node.slots[23] = new Node(29);
                node.slots[15] = new Node(24);
                node.slots[18] = new Node(71);
                node.slots[11] = new Node(13);
                node.slots[16] = new Node(195);
                node.slots[25] = new Node(77);
                node.slots[10] = new Node(3);
                node.slots[21] = new Node(436, 91);
                node.slots[17] = new Node(4);
                node.slots[24] = new Node(61);
                node.slots[14] = new Node(229);
                // This reads slot 1 of the node just stored in slot 14, so it must stay after that
                // assignment.
                node.slots[22] = (Node) ((Node) node.slots[14]).slots[1];
                // Slot 13 gets an empty array of 8 entries, not a node; the code that fills it has
                // to treat it as an array.
                node.slots[13] = new Node[8];
                node.slots[12] = new Node(190);
                // Panels and controls are built only after every slot above is filled, because
                // they may read any of them.
                buildPanels(node);
                initControls(node);
                NodeRewriter.prepareList((Node) node.slots[24]);
                NodeRewriter.applyRootSettings(node);
                NodeRewriter.setPrimaryValue(11, (short) 1, node);
                return;
            }

            case 189:
                processNode(((Node) node.slots[6]));
                return;
            case 192:
                // The frame is built only while slot 2 is empty, so repeated calls leave the first
                // frame and its expansion in place.
                if (((Node) node.slots[2]) == null) {
                    Node frame = new Node((Node) node.slots[9], (FrameData) node.slots[1], node.flags != 0, node.depth != 0, 212);
                    node.slots[2] = frame;
                    NodeRewriter.expandLoop(node);
                }

                return;
            case 195: {
                if (dirty) {
                    return;
                }

                Node target = (Node) node.slots[2];
                NodeRewriter.copyLayout(getPrevious(getSprite((Node) node.slots[3])), target);
                // The old depth is passed to refreshLayers before it is reset to zero below, so
                // this call must stay ahead of the reset.
                NodeRewriter.refreshLayers(node.depth != 0, (Node) node.slots[3]);
                NodeRewriter.refreshLayers(true, (Node) node.slots[5]);
                node.depth = 0;
                node.flags = 4;
                return;
            }

            case 210: {
                if (paused) {
                    return;
                }

                Node frame = new Node((Node) node.slots[22], (FrameData) node.slots[11], false, false, 212);
                node.slots[13] = frame;
                Node view = new Node((Node) node.slots[23], (FrameData) node.slots[11], 35);
                node.slots[9] = view;
                processNode((Node) node.slots[9]);
                processNode((Node) node.slots[6]);
                updateOverlay(node);
                NodeRewriter.applyRootSettings((Node) node.slots[15]);

                Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
                // These -1 values are the "no position" marks that the opcode 97 case tests before
                // moving the sibling, so clearing both here stops the next 97 from repositioning
                // it.
                setIntAt(2, -1, overlay);
                setIntAt(3, -1, overlay);
                setActiveFlag(true, node);
                return;
            }

            case 215:
                initState(node);
                return;
            case 216: {
                Node child = getChildAt(1, (Node) node.slots[2]);
                setHandler((Listener) node.slots[0], child);
                return;
            }

            case 220:
                refreshFlags(node);
                adjustPosition((Node) node.slots[7]);
                NodeRewriter.buildVersionInfo(node);
                return;
            case 224: {
                releaseChildren(node);
                processNode((Node) node.slots[10]);
                NodeRewriter.visitNode((Node) node.slots[6], (Node) node.slots[10]);
                Node footerEntry = NodeRewriter.createNode(131, NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
                Node anchor = (Node) getObject(9, (Node) footerEntry.slots[1]);
                Node moved = (Node) node.slots[10];
                Node list = (Node) moved.slots[2];
                // Moves the entry right behind the anchor, making it the list's tail when nothing follows.
                if ((Node) list.slots[3] != (Node) list.slots[4] && moved != anchor) {
                    moveNode(moved, list);
                    // The anchor's successor is read only after moveNode, so the entry is linked
                    // in at the anchor's position once it has been moved.
                    Node next = (Node) anchor.slots[1];
                    if (next == null) {
                        list.slots[3] = moved;
                    }

                    moved.slots[1] = next;
                    anchor.slots[1] = moved;
                }

                setPaused(true, NodeRewriter.getCurrentContext());
                insertInto(footerEntry, NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
                node.argCount = 1;
                NodeRewriter.applyRootSettings((Node) node.slots[10]);
                return;
            }

            case 227: {
                NodeRewriter.rewindSlot(node);
                Node statusPanel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
                Node layout = new Node(11);
                NodeRewriter.copyLayout((Node) node.slots[16], layout);
                if (hasSecondBudget()) {
                    // The default size is 8 unless the panel cannot be inlined. When the overlay
                    // kind is also nonzero, the length-based call below runs after this one and is
                    // applied last.
                    int size = 8;
                    if (!NodeRewriter.canInline(statusPanel)) {
                        size = getSize(statusPanel);
                    }

                    NodeRewriter.clearFlag(size, (Node) node.slots[16]);
                    NodeRewriter.setRangeEnd(size, node);
                }

                if (NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).kind != 0) {
                    int length = NodeRewriter.getLength(getHandler(statusPanel));
                    NodeRewriter.clearFlag(length, (Node) node.slots[16]);
                    NodeRewriter.setRangeEnd(length, node);
                    NodeRewriter.applyPath(false, 49, node);
                    NodeRewriter.closeChain((Node) node.slots[25]);
                    NodeRewriter.setAuxFlag(false, NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()));
                }

                NodeRewriter.updateScreen(node);
                return;
            }

            case 230:
                NodeRewriter.rewindSlot(node);
                NodeRewriter.clearFlag(0, (Node) node.slots[7]);
                NodeRewriter.linkChildren((Node) node.slots[12], ((Node[]) node.slots[15])[0], true, (Node) node.slots[17]);
                refreshLayout2(node);
                return;

            case 234:
                NodeRewriter.setupLayout(node);
                return;
            case 235:
                releaseChildren(node);
                return;
            case 237:
                NodeRewriter.setupLayers(node);
                NodeRewriter.attachChild((Node) node.slots[8], (Node) node.slots[12]);
                applyFlag(((Node) node.slots[9]).depth != 0, (Node) node.slots[12]);
                return;
            case 240: {
                NodeRewriter.setBounds2((short) 0, (short) 0, getShort0((Node) node.slots[15]), getShortF((Node) node.slots[15]), node);
                Node image = getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                // The remainder picks one of 12 entries in slots[10], so slots[10] needs at least
                // 12 entries. A negative width gives a negative remainder in Java and would fail
                // as an index; for example, 26 gives entry 2.
                int frameIndex = getWidthValue(image) % 12;
                NodeRewriter.linkNode(((Node[]) node.slots[10])[frameIndex], (Node) node.slots[12]);
                layoutRow(NodeRewriter.getHighestIndex(image), node);
                int available = getAvailableCount(image);
                Node label = (Node) node.slots[11];
                NodeRewriter.linkNode(formatNumber(available), label);
                return;
            }

            case 243:
                NodeRewriter.resetAndRelayout(node);
                return;
            // Every opcode without its own case, including the child created for opcode 78, gets
            // the plain update(0, 0) pass.
            default:
                update(0, 0, node);
                return;
        }
    }

    /**
     * slots[0] must hold an int array long enough for index; the value is written directly into
     * that array.
     */
    public static void setInt(int index, int value, Node node) {
        ((int[]) node.slots[0])[index] = value;
    }

    /**
     * This follows selected children from current until it reaches target or runs out. A null
     * target always returns false, and a chain that loops back without reaching target never ends.
     */
    public static boolean isInChain(Node current, Node target) {
        while (current != null) {
            if (current == target) {
                return true;
            }
            current = getSelectedChild(current);
        }
        return false;
    }

}
