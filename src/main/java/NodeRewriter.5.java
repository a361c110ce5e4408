public final class NodeRewriter {

    /**
     * Rewrites one node according to its kind and recurses into the child nodes that kind names.
     * Kinds with no case of their own go to processFrame. Several kinds return with no change
     * while a CityLogic flag is set.
     */
    public static void rewriteNode(Node node) {
        switch (node.kind) {
            case 9:
                if (CityLogic.finished) return;
                rewriteNode((Node) node.slots[1]);
                return;

            case 10:
            case 36:
                // Kind 10 wraps slot 4 in a kind-228 node and adds a kind-84 node. Kind 36 gets a
                // kind-46 and a kind-54 node instead. Both children are then rewritten at once.
                if (node.kind != 10) {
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
                if (CityLogic.visible) return;
                if (isBranchActive(node)) {
                    rewriteNode((Node) node.slots[1]);
                }
                return;

            case 14:
            case 144:
            case 214:
                // This builds only when slot 1 is empty, so rewriting the node again keeps the
                // existing child.
                if (node.slots[1] == null) {
                    Node parent = getFooter(getCurrentContext());
                    node.slots[1] = createNode(getByteSlot(0, node), parent);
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
                    node.slots[8] = createNode(getByteSlot(0, node), footer);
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
                    setIntSlot(2, CityLogic.computeOffset((Node) node.slots[20]), node);
                    Node footer = getFooter(getCurrentContext());
                    node.slots[16] = createNode(getIntSlot(2, node), footer);
                    node.slots[17] = (Node) ((Node) node.slots[16]).slots[1];
                }
                return;

            case 66:
                {
                    initSubTreeA(node);
                    setIntSlot(3, 126, node);
                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot(3, node), footer);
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
                if (CityLogic.suspended) return;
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
                if (CityLogic.frozen) return;
                {
                    Node node0 = getCurrentContext();
                    Node source = getOverlay(node0);
                    // An overlay of kind 195 is released; any other overlay has its tiles reset.
                    if (source.kind != 195) {
                        CityLogic.resetTiles(source);
                    } else {
                        CityLogic.releaseSubobject(source);
                    }

                    Node parent = getStatusPanel(node0);
                    // The status panel is rewritten only while it is not ready, which keeps it
                    // from being rebuilt again.
                    if (!CityLogic.isReady(parent)) {
                        rewriteNode(parent);
                    }

                    Node node1 = (Node) CityLogic.getExtra(node0).slots[1];
                    // The kind-4 node is created lazily and only once.
                    if (node1.slots[0] == null) {
                        node1.slots[0] = createNode(4, getFooter(getCurrentContext()));
                    }

                    rewriteNode((Node) node.slots[14]);

                    // The state copy runs after the selector's own rewrite, so the rewrite does
                    // not run after the copy.
                    Node selector = (Node) node.slots[14];
                    copyState(getQuad(node0), selector);

                    ((Node) node.slots[14]).slots[5] = node;

                    CityLogic.attachChild((Node) node.slots[12]);

                    replaceWithCopy(node);
                }
                return;

            case 82:
                {
                    Node footer = getFooter(getCurrentContext());
                    node.slots[10] = createNode(getByteSlot(6, node), footer);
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
                    Node node1 = (Node) CityLogic.getExtra(getCurrentContext()).slots[1];
                    // The kind-2 node is created only if slot 1 of the extra's child is empty.
                    if (node1.slots[1] == null) {
                        node1.slots[1] = createNode(2, getFooter(getCurrentContext()));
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

                    Node source = getSecondarySource(CityLogic.getImage(getStatusPanel(getCurrentContext())));
                    int flag;
                    if (CityLogic.locked) {
                        flag = 0;
                    } else if ((byte) source.magic == 7) {
                        flag = 1;
                    } else {
                        flag = 0;
                    }
                    setShortSlot(5, (short) flag, node);

                    // Short slot 5 picks the source. When it is set, slot 22 is taken from the
                    // secondary source and int slot 2 is 1. When it is clear, slot 20 is used and
                    // int slot 2 gets the sign-extended low byte of its tag, so a tag of 200
                    // stores -56.
                    if (getShortSlot(5, node) != 0) {
                        node.slots[22] = (Node) getSource(source).slots[0];
                        setIntSlot(3, CityLogic.computeOffset((Node) node.slots[22]), node);
                        setIntSlot(2, 1, node);
                    } else {
                        setIntSlot(3, CityLogic.computeOffset((Node) node.slots[20]), node);
                        setIntSlot(2, (byte) ((Node) node.slots[20]).tag, node);
                    }

                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot(3, node), footer);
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
                    if ((byte) base.magic >= 0 && (byte) base.magic <= 2) {
                        tile = CityLogic.computeOffset(CityLogic.ensureChildOf(CityLogic.getLayer(getStatusPanel(getCurrentContext()))));
                    }
                    if ((byte) base.magic >= 6 && (byte) base.magic <= 7) {
                        tile = CityLogic.computeOffset((Node) getSource(getSecondarySource(CityLogic.getImage(getStatusPanel(getCurrentContext())))).slots[0]);
                    }
                    setIntSlot(3, tile, node);

                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot(3, node), footer);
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
                if (CityLogic.dirty) return;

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
                // Root settings are applied on every call that is not dirty, whether or not any
                // child was rewritten.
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
                    node.slots[3] = createNode(93 + getByteSlot(0, node), footer);
                    node.slots[4] = (Node) ((Node) node.slots[3]).slots[1];
                    node.slots[2] = createNode(124, getFooter(getCurrentContext()));
                }
                return;

            case 210:
                if (CityLogic.paused) return;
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
                    Node node0 = getStatusPanel(getCurrentContext());
                    boolean flag = node0.slots[5] != null;
                    // initSlot runs only while status panel slot 5 is still empty.
                    if (!flag) {
                        initSlot(node0);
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
                    setIntSlot(3, CityLogic.computeOffset((Node) node.slots[21]), node);
                    Node footer = getFooter(getCurrentContext());
                    node.slots[15] = createNode(getIntSlot(3, node), footer);
                    node.slots[16] = (Node) ((Node) node.slots[15]).slots[1];
                    setIntSlot(2, 1, node);
                }
                return;

            default:
                processFrame(node);
                return;
        }
    }
}
