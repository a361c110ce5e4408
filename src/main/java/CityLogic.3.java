import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * All state here is static, so it is shared by every caller of update.
 */
public final class CityLogic {
    public static Node activeTask;
    public static boolean paused;
    public static boolean enabled = true;
    public static Settings renderer;
    public static simcitysocieties city;
    public static boolean dirty;
    /**
     * Scratch space for keyframe sampling in update: the current keyframe's samples go at 0 and
     * the following keyframe's at 4.
     */
    public static int[] cellCounts;
    public static int[] buffer;
    public static boolean dirty2;
    public static Node rootNode;
    public static boolean dirty3;
    public static Node rootNode2;
    public static boolean paused2;
    public static boolean locked;
    public static boolean locked2;
    public static boolean flipped;
    public static boolean frozen;
    public static boolean muted;
    public static boolean cancelled;
    public static simcitysocieties activeApp;
    public static boolean visible;
    public static short[] shortBuffer;
    public static boolean finished;
    public static int count;

    // Steps a node through the behaviour that belongs to its opcode.
    public static void update(int time, int delta, Node node) {
        // Opcodes with no case do nothing. Several cases step their children by calling update
        // recursively, and most subtract delta from countdown slots.
        switch (node.opcode) {
            case 1:
            case 35:
            case 40:
            case 178:
            case 221:
            case 236: {
                // The node is moved to the parent's anchor first; without a parent it stays where
                // it is.
                Node parent = parentOf(node);
                if (parent != null) {
                    short[] point = NodeRewriter.pointAt(anchorX(parent), anchorY(parent));
                    placeAt(point[0], point[1], node);
                }
                short opcode = node.opcode;
                // The nested tests exclude 221, 35, 40 and 1 in turn. The innermost block serves
                // 178 and 236, and each later block serves the opcode its test excluded: 1, 40,
                // 35, then 221.
                if (opcode != 221) {
                    if (opcode != 35) {
                        if (opcode != 40) {
                            if (opcode != 1) {
                                short[] bounds = NodeRewriter.getQuad(node);
                                short sizeX = bounds[2];
                                short sizeY = bounds[3];
                                // These are insets from the bounds. Width 100 and height 60 give
                                // 96 in slots 10, 4 and 8, 92 in slots 11 and 5, and 56 in slots 3
                                // and 6. Slots 7 and 9 read slots 3 and 6 back, so they must be
                                // written after them; both become 52.
                                NodeRewriter.setPrimaryValue(10, (short)(sizeX - 4), node);
                                NodeRewriter.setPrimaryValue(11, (short)(sizeX - 8), node);
                                NodeRewriter.setPrimaryValue(3, (short)(sizeY - 4), node);
                                NodeRewriter.setPrimaryValue(4, (short)(sizeX - 4), node);
                                NodeRewriter.setPrimaryValue(6, (short)(sizeY - 4), node);
                                NodeRewriter.setPrimaryValue(5, (short)(sizeX - 8), node);
                                NodeRewriter.setPrimaryValue(7, (short)(NodeRewriter.getShortSlot0(3, node) - 4), node);
                                NodeRewriter.setPrimaryValue(8, (short)(sizeX - 4), node);
                                NodeRewriter.setPrimaryValue(9, (short)(NodeRewriter.getShortSlot0(6, node) - 4), node);
                                break;
                            }
                            // For opcode 1, width 100 gives slot 4 = 95 and slot 3 = 90.
                            short sizeX = NodeRewriter.getQuad(node)[2];
                            NodeRewriter.setPrimaryValue(4, (short)(sizeX - 5), node);
                            NodeRewriter.setPrimaryValue(3, (short)(sizeX - 10), node);
                            break;
                        }
                        // For opcode 40, height 60 gives slot 3 = 40, and then slot 8 = 40 - 14 =
                        // 26, so slot 3 must be written first.
                        short[] bounds = NodeRewriter.getQuad(node);
                        short sizeX = bounds[2];
                        short sizeY = bounds[3];
                        NodeRewriter.setPrimaryValue(10, (short)(sizeX - 12), node);
                        NodeRewriter.setPrimaryValue(11, (short)(sizeX - 24), node);
                        NodeRewriter.setPrimaryValue(3, (short)(sizeY - 20), node);
                        NodeRewriter.setPrimaryValue(4, (short)(sizeX - 12), node);
                        NodeRewriter.setPrimaryValue(6, (short)(sizeY - 3), node);
                        NodeRewriter.setPrimaryValue(5, (short)(sizeX - 24), node);
                        NodeRewriter.setPrimaryValue(7, (short)(sizeX - 3), node);
                        NodeRewriter.setPrimaryValue(8, (short)(NodeRewriter.getShortSlot0(3, node) - 14), node);
                        NodeRewriter.setPrimaryValue(9, (short)(sizeX - 3), node);
                        break;
                    }
                    // For opcode 35, slots 8 and 10 read slots 3 and 6 back. Height 60 puts 40 in
                    // both of those and 26 in both derived slots.
                    short[] bounds = NodeRewriter.getQuad(node);
                    short sizeX = bounds[2];
                    short sizeY = bounds[3];
                    NodeRewriter.setPrimaryValue(11, (short)(sizeX - 12), node);
                    NodeRewriter.setPrimaryValue(12, (short)(sizeX - 24), node);
                    NodeRewriter.setPrimaryValue(3, (short)(sizeY - 20), node);
                    NodeRewriter.setPrimaryValue(4, (short)(sizeX - 12), node);
                    NodeRewriter.setPrimaryValue(5, (short)(sizeX - 24), node);
                    NodeRewriter.setPrimaryValue(6, (short)(sizeY - 20), node);
                    NodeRewriter.setPrimaryValue(7, (short)(sizeX - 12), node);
                    NodeRewriter.setPrimaryValue(8, (short)(NodeRewriter.getShortSlot0(3, node) - 14), node);
                    NodeRewriter.setPrimaryValue(9, (short)(sizeX - 12), node);
                    NodeRewriter.setPrimaryValue(10, (short)(NodeRewriter.getShortSlot0(6, node) - 14), node);
                    break;
                }
                // For opcode 221, each value builds on the one before: width 100 gives slot 5 =
                // 96, slot 3 = 92 and slot 4 = 84.
                NodeRewriter.setPrimaryValue(5, (short)(NodeRewriter.getQuad(node)[2] - 4), node);
                NodeRewriter.setPrimaryValue(3, (short)(NodeRewriter.getShortSlot0(5, node) - 4), node);
                NodeRewriter.setPrimaryValue(4, (short)(NodeRewriter.getShortSlot0(3, node) - 8), node);
                break;
            }
            case 5:
            case 16:
            case 23:
            case 30:
            case 44:
            case 45:
            case 48:
            case 53:
            case 82:
            case 87:
            case 89:
            case 95:
            case 119:
            case 133:
            case 139:
            case 153:
            case 173:
            case 174:
            case 183:
            case 215:
            case 220:
            case 227:
            case 230:
            case 234:
            case 235:
            case 237:
            case 243: {
                NodeRewriter.decrementPending(node);
                break;
            }
            case 108: {
                // Depth 0 leaves the node idle.
                if (node.depth == 0) {
                    break;
                }

                // This is a two-step pulse. Nonzero flags raise the flag on slots[0] and clear
                // flags, so the next step lowers it and calls attachToRoot.
                if (node.flags != 0) {
                    setFlag(true, (Node)node.slots[0]);
                    node.flags = (short)(node.flags == 0 ? 1 : 0);
                } else {
                    setFlag(false, (Node)node.slots[0]);
                    attachToRoot(node);
                }
                break;
            }
            case 160: {
                // slots[3] holds a node being torn down. Stage 4 releases its children, and once
                // they are all terminal, a queued slots[2] replaces slots[1], whose count is
                // dropped first.
                if (node.slots[3] != null) {
                    Node n5 = (Node)node.slots[3];
                    if (stageOf(n5) == 4) {
                        NodeRewriter.releaseChildren2(n5);
                        NodeRewriter.setSlot(5, n5);
                    }

                    if (stageOf(n5) == 5 && NodeRewriter.allChildrenTerminal(n5)) {
                        if (node.slots[2] != null) {
                            NodeRewriter.decrementSlot((Node)node.slots[1]);
                            node.slots[1] = node.slots[2];
                            node.slots[2] = null;
                        }

                        Node n6 = (Node)node.slots[1];
                        Node n7 = (Node)NodeRewriter.getCurrentContext().slots[18];
                        // slots[3] is cleared only when the next node is absent, passes
                        // checkOperands, or the context's slots[18] is ready. While slots[3] stays
                        // set, nothing below starts.
                        if (n6 == null ||
                                NodeRewriter.checkOperands(n6) ||
                                NodeRewriter.isReady2Ref(n7)) {
                            discard((Node)node.slots[3]);
                            node.slots[3] = null;
                        } else {
                            setFlag(true, n7);
                        }
                    }
                }

                if (NodeRewriter.hasPendingAction(node) && node.slots[3] == null) {
                    Node n8 = (Node)node.slots[1];
                    Node n9 = NodeRewriter.getCurrentContext();
                    // The stage tests are separate ifs, so n8 can move through several stages in
                    // one step when each one is ready.
                    if (stageOf(n8) == 0) {
                        Node n10 = NodeRewriter.getFooter(n9);
                        // Footer depth is held at 1 only while the entries are switched and n8 is
                        // rewritten, and it returns to 0 afterwards.
                        n10.depth = 1;

                        Node n11 = (Node)NodeRewriter.getCurrentContext().slots[24];
                        if (getEndIndex(n8) != 3) {
                            // n11 records which entry groups are enabled. Flags 1 covers the seven
                            // entries 125, 126, 135, 202, 136, 128 and 117, and kind 1 covers 3,
                            // 142 and 116. Each group is flipped together with its marker, so an
                            // enable is undone by decrementCount exactly once. End index 3 selects
                            // the seven; any other value selects the three.
                            if (n11.flags != 0) {
                                Node n12 = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                NodeRewriter.decrementCount(125, n12);
                                NodeRewriter.decrementCount(126, n12);
                                NodeRewriter.decrementCount(135, n12);
                                NodeRewriter.decrementCount(202, n12);
                                NodeRewriter.decrementCount(136, n12);
                                NodeRewriter.decrementCount(128, n12);
                                NodeRewriter.decrementCount(117, n12);
                                n11.flags = 0;
                            }

                            if (n11.kind == 0) {
                                Node n13 = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                enableEntry(3, n13);
                                enableEntry(142, n13);
                                enableEntry(116, n13);
                                n11.kind = 1;
                            }
                        } else {
                            if (n11.kind != 0) {
                                Node n14 = NodeRewriter.getCurrentContext();
                                Node n15 = NodeRewriter.getFooter(n14);
                                NodeRewriter.finishFrame(panelOf(n14));
                                NodeRewriter.decrementCount(3, n15);
                                Node n16 = (Node)panelOf(n14).slots[1];
                                if (n16.slots[1] != null) {
                                    Node n17 = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                    transfer((Node)n16.slots[1], n17);
                                    n16.slots[1] = null;
                                }
                                NodeRewriter.decrementCount(142, n15);
                                NodeRewriter.decrementCount(116, n15);
                                n11.kind = 0;
                            }

                            if (n11.flags == 0) {
                                Node n18 = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                enableEntry(125, n18);
                                enableEntry(126, n18);
                                enableEntry(135, n18);
                                enableEntry(202, n18);
                                enableEntry(136, n18);
                                enableEntry(128, n18);
                                enableEntry(117, n18);
                                n11.flags = 1;
                            }
                        }
                        NodeRewriter.rewriteNode(n8);
                        NodeRewriter.setSlot(1, n8);
                        n10.depth = 0;
                    }

                    if (stageOf(n8) == 1) {
                        if (NodeRewriter.checkOperands(n8)) {
                            NodeRewriter.buildChildNode(n8);
                            frameOf(n8).slots[5] = n8;
                            Node n19 = frameOf(n8);
                            NodeRewriter.copyFlags(NodeRewriter.getQuad(NodeRewriter.getCurrentContext()), n19);
                            NodeRewriter.rewrite(n8);
                            NodeRewriter.visitNode(NodeRewriter.getCurrentContext(), n8);
                            resetAnim(n8);
                            NodeRewriter.setSlot(2, n8);
                        }
                    }

                    if (stageOf(n8) == 2) {
                        NodeRewriter.setSlot(3, n8);
                        NodeRewriter.clearOperands(n8);
                        setFlag(false, (Node)n9.slots[18]);
                    }

                    // Once placed, n8 becomes the current node in slots[0]. A queued slots[2] is
                    // passed to setSlot3 with it and then cleared; only when nothing is queued is
                    // n8 shown.
                    if (stageOf(n8) == 3 && isPlaced(n8)) {
                        closeMenus(n9);
                        node.slots[0] = n8;
                        node.slots[1] = null;
                        NodeRewriter.setSlot(4, n8);
                        if (node.slots[2] != null) {
                            NodeRewriter.setSlot3((Node)node.slots[2], n8, node);
                            node.slots[2] = null;
                        } else {
                            showNode(n8);
                        }
                    }
                }

                if (!NodeRewriter.isEmptyRef(node)) {
                    attachToRoot((Node)node.slots[4]);
                }
                break;
            }
            case 195: {
                // This returns rather than breaks; both leave update with nothing done.
                if (dirty) {
                    return;
                }

                if (!NodeRewriter.checkOperands(node)) {
                    break;
                }

                // The low byte of flags is a step counter. Step 0 builds slots[2], 1 builds or
                // refreshes slots[3], and 2 links them and moves to 4, which does nothing further.
                // Step 3 rewrites and finishes at once. Every step waits for checkOperands.
                if (3 == (byte)node.flags) {
                    NodeRewriter.rewrite(node);
                    resetAnim(node);
                    attachToRoot((Node)node.slots[4]);
                    break;
                }

                if ((byte)node.flags == 0) {
                    NodeRewriter.rewrite((Node)node.slots[5]);

                    int targetSlot = 0;
                    if (NodeRewriter.hasResult((Node)node.slots[5])) {
                        // targetSlot stays 0 unless slots[5] produced a result.
                        targetSlot = getAt(1, getNextSibling((Node)node.slots[5]));
                    }

                    if (node.opcode != 195) {
                        resetTiles(node);
                    } else {
                        initTiles(node);
                    }

                    Node n2 = new Node(targetSlot, (Node)node.slots[1], true);
                    node.slots[2] = n2;
                    NodeRewriter.rewriteNode(node);
                    node.flags = 1;
                } else if (1 == (byte)node.flags) {
                    NodeRewriter.rewrite((Node)node.slots[1]);
                    NodeRewriter.rewrite((Node)node.slots[2]);

                    if (node.depth != 0) {
                        NodeRewriter.refreshBuffer(node);
                    } else {
                        Node n3 = new Node(node, true, 9);
                        node.slots[3] = n3;
                    }
                    NodeRewriter.rewriteNode(node);
                    node.flags = 2;
                } else {
                    if (2 == (byte)node.flags) {
                        NodeRewriter.rewrite((Node)node.slots[3]);
                        Node n4;
                        n4 = (Node)node.slots[2];
                        NodeRewriter.assignTarget(layoutOf(ownerOf((Node)node.slots[3])), n4);

                        // slots[3] and slots[5] get opposite depth tests, so depth must be read
                        // for both before it is cleared below.
                        NodeRewriter.refreshLayers(node.depth != 0, (Node)node.slots[3]);

                        Node n5 = (Node)node.slots[5];
                        NodeRewriter.refreshLayers(node.depth==0, n5);
                        node.depth = 0;
                        node.flags = 4;
                        attachToRoot((Node)node.slots[4]);
                    }
                }
                break;
            }
            case 166:
            case 137:
            case 104: {
                switch ((byte)NodeRewriter.getShortSlot0(6, node)) {
                    case 0:
                    case 1: {
                        // States 0 and 1 count down int slot 3. When the count would not stay
                        // positive, the state becomes 2 and control falls through, so state 2
                        // subtracts this same delta and no time is lost at the switch.
                        if (NodeRewriter.getIntSlot6(3, node) <= delta) {
                            NodeRewriter.setPrimaryValue(6, (short)2, node);
                        } else {
                            NodeRewriter.setIntEntry(3, NodeRewriter.getIntSlot6(3, node) - delta, node);
                            break;
                        }
                    }
                    case 2: {
                        NodeRewriter.setIntEntry(3, NodeRewriter.getIntSlot6(3, node) - delta, node);

                        // Catch-up loop: one position step runs per elapsed period held in int
                        // slot 2, and slot 2 must be positive for the loop to end. Period 100, a
                        // remaining 10 and delta 250 give -240, then three steps, leaving 60.
                        while (NodeRewriter.getIntSlot6(3, node) <= 0) {
                            NodeRewriter.adjustPosition(NodeRewriter.getIntSlot6(0, node), NodeRewriter.getIntSlot6(1, node), node);
                            NodeRewriter.setIntEntry(3, NodeRewriter.getIntSlot6(3, node) + NodeRewriter.getIntSlot6(2, node), node);

                            // Short slot 7 makes the owner update happen only once; after it is
                            // set to 1, later periods skip it.
                            if (node.opcode == 137 && node.slots[8] != null) {
                                if (NodeRewriter.getShortSlot0(7, node) == 0) {
                                    Node owningObj = (Node)node.slots[8];
                                    NodeRewriter.updateFlags(owningObj);
                                    NodeRewriter.updateScrollBounds(owningObj);
                                    NodeRewriter.setPrimaryValue(7, (short)1, node);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 175: {
                setIntValue(3, NodeRewriter.getIntSlot0(3, node) - delta, node);
                if (NodeRewriter.getIntSlot0(3, node) <= 0) {
                    setIntValue(3, 0, node);
                    expire(node);
                }
                break;
            }
            case 244: {
                Node n14 = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());

                boolean reachedTarget;
                // Blending only happens on steps where the movement in the overlay's slot 7
                // reports true. Otherwise the overlay is flagged and this node's slot 7 is
                // stopped.
                if (NodeRewriter.advanceMovement(delta, (Node)n14.slots[7])) {
                    refresh(true, NodeRewriter.getCurrentContext());
                    refresh(true, NodeRewriter.getCurrentContext());
                    reachedTarget = true;
                } else {
                    n14.flags = 1;
                    reachedTarget = false;
                }

                if (!reachedTarget) {
                    NodeRewriter.setFlag2Node(node);
                    stopNode((Node)node.slots[7]);
                    break;
                }

                final int val31 = NodeRewriter.getIntSlot6(1, node);
                final int val30 = NodeRewriter.getIntSlot6(0, node);
                Node n15 = (Node)n14.slots[7];
                int diff = NodeRewriter.getIntSlot0(7, n15) - NodeRewriter.getIntSlot0(5, n15);
                if (diff < 0) diff = -diff;
                final int diffScaledFloat;
                // The fraction f = |s7 - s3| / |s7 - s5| is kept in 16.16. When slots 5 and 7 are
                // equal, f is 0 instead of a division by zero.
                if (diff == 0) {
                    diffScaledFloat = 0;
                } else{
                    int diff2 = NodeRewriter.getIntSlot0(7, n15) - NodeRewriter.getIntSlot0(3, n15);
                    if (diff2 < 0) diff2 = -diff2;
                    diffScaledFloat = (int)(((long)diff2 << 16)/diff);
                }

                // 16.16 fixed-point blend between the two values
                final int val33 = (int)(((long)(65536 - diffScaledFloat) * val31) >> 16) + (int)(((long)val30 * diffScaledFloat) >> 16);
                // The result is (1 - f) * int slot 1 + f * int slot 0. Slots 3, 5 and 7 at 25, 0
                // and 100 give f = 49152 (0.75), and values 200 and 400 blend to 50 + 300 = 350. f
                // is not clamped, so it exceeds 1.0 when slot 3 lies further from slot 7 than slot
                // 5 does.
                setIntValue(1, val33, (Node)node.slots[8]);
                break;
            }
            case 111: {
                if (NodeRewriter.checkOperands(node)) {
                    NodeRewriter.rewrite(node);

                    Node n16 = NodeRewriter.getCurrentContext();
                    Node n17 = (Node)n16.slots[18];
                    setFlag(false, n17);

                    Node n18 = node;
                    setFlag(true, n18);
                    attachToRoot(node);
                }
                break;
            }
            case 106: {
                // The countdown in int slot 1 pauses while the node is held.
                if (!isHeld(node)) {
                    setIntValue(1, NodeRewriter.getIntSlot0(1, node) - delta, node);
                    if (NodeRewriter.getIntSlot0(1, node) <= 0) {
                        NodeRewriter.setFlag2(true, node);
                    }
                }
                break;
            }
            case 149: {
                int step = delta;
                // While suspended, neither the scaled clock nor any child advances.
                if (!isSuspended(node)) {
                    if (NodeRewriter.getIntSlot0(1, node) != 65536) {
                        // Int slot 1 is a 16.16 time scale, where 65536 passes delta through
                        // unchanged. The scaled delta plus the fraction carried in int slot 0
                        // splits into a whole step and a new fraction. At scale 32768 and delta
                        // 33, the first step is 16 with 32768 carried, and the next is 17 with 0
                        // carried, so no time is lost across steps.
                        long n19 = (long)(delta << 16) * NodeRewriter.getIntSlot0(1, node);
                        int accumulator0 = (int)(n19 >> 16) + NodeRewriter.getIntSlot0(0, node);
                        setIntValue(0, accumulator0 - ((step = accumulator0 >> 16) << 16), node);
                    }
                    // Int slot 2 is the scaled clock, and every child receives it as its time.
                    setIntValue(2, NodeRewriter.getIntSlot0(2, node) + step, node);
                    Vector v2 = (Vector)node.slots[1];
                    int size = v2.size();
                    int i2 = 0;

                    // The bound re-reads the size, so entries a child appends during this pass are
                    // still visited in the same pass.
                    for (int i3 = NodeRewriter.getIntSlot0(2, node); i2 < v2.size(); i2++) {
                        Object o = v2.elementAt(i2);

                        if (o != null) {
                            // entries added during this pass get no time step
                            if (i2 >= size) {
                                step = 0;
                            }
                            update(i3, step, (Node)o);
                        }
                    }
                }

                // A nonzero depth marks holes left by removed children. Each null is filled with
                // the last entry and the tail is dropped, so child order is not kept. This runs
                // even while the node is suspended.
                if (node.depth != 0) {
                    Vector v2 = (Vector)node.slots[1];
                    int i4 = v2.indexOf(null);

                    while (i4 != -1) {
                        v2.setElementAt(v2.elementAt(v2.size() - 1), i4);
                        v2.removeElementAt(v2.size() - 1);
                        i4 = v2.indexOf(null);
                    }
                    node.depth = 0;
                }
                break;
            }
            case 93:
            case 96: {
                NodeRewriter.decrementPending(node);
                // Int slot 5 counts down. On reaching zero, slots[5] is attached, the count is
                // held at 0 and entry -106 is cleared.
                setIntValue(5, NodeRewriter.getIntSlot0(5, node) - delta, node);
                if (NodeRewriter.getIntSlot0(5, node) <= 0) {
                    attachToRoot((Node)node.slots[5]);
                    setIntValue(5, 0, node);
                    NodeRewriter.clearEntry(-106, node);
                }
                break;
            }
            case 135: {
                if (node.slots[1] == null) {
                    break;
                }

                final short[] arg1 = (short[])node.slots[3];
                final int[] working = (int[])node.slots[2];
                // arg1[5] is the loop length, and 0 means no wrap. Java's % keeps the sign of
                // time, so a negative remainder is moved back into range: length 1000 and time
                // -250 give 750.
                final int uTime = arg1[5] != 0 ? time % arg1[5] : time;
                final int timeInAnim = uTime < 0 ? uTime + arg1[5] : uTime;
                final int arg3Num = arg1[1];
                final int[] sequenceWorkspace = cellCounts;
                // Samples of the keyframe chosen by findIndex go to workspace 0 onward. A blend
                // reads the following keyframe into 4 onward, so the workspace needs at least 4 +
                // arg1[1] entries.
                final int nextKeyframeIndex = NodeRewriter.findIndex(timeInAnim, arg1);
                NodeRewriter.readSamples(nextKeyframeIndex, sequenceWorkspace, 0, arg1);
                if (arg1[4] == 1) {
                    // blend with the following keyframe
                    NodeRewriter.readSamples(nextKeyframeIndex + 1, sequenceWorkspace, 4, arg1);

                    final int k0 = clampIndex(nextKeyframeIndex, arg1);
                    final int k1 = clampIndex(nextKeyframeIndex + 1, arg1);
                    final int t0 = arg1[7 + k0];
                    int t1 = arg1[7 + k1];
                    int val24 = timeInAnim;
                    // When wrapping from the last keyframe back to the first, the later time is
                    // pushed one loop length forward. The current time is pushed too when it lies
                    // before that keyframe, so the span stays positive.
                    if (k0 > k1) {
                        if (val24 < t1) val24 += arg1[5];
                        t1 += arg1[5];
                    }
                    final int range = t1 - t0;
                    // When both keyframes share a time, the first sample is kept unblended, which
                    // avoids a division by zero.
                    if (range != 0) {
                        int absRdiv2 = range >> 1;
                        if (absRdiv2 < 0) absRdiv2 = -absRdiv2;
                        for (int i = 0; i < arg3Num; i++) {
                            // This is a linear blend rounded to nearest. Half the span is added
                            // before the truncating division, mirrored for negative sums, so
                            // halves round upward. For times 100 and 300, time 150 and samples 10
                            // and 20: 150*10 + 50*20 = 2500, and (2500 + 100) / 200 = 13.
                            int acc = ((t1 - val24) * sequenceWorkspace[i]) + ((val24 - t0) * sequenceWorkspace[4 + i]);
                            sequenceWorkspace[i] = (acc + (acc < 0 ? -absRdiv2 + 1 : absRdiv2)) / range;
                        }
                    }
                }

                for (int i1 = 0; i1 < arg3Num; i1++) {
                    working[i1] = sequenceWorkspace[i1];
                }

                if (node.slots[1] == null) {
                    break;
                }

                // The call with false runs once, the first time this node has a target, and kind
                // records that it has happened.
                if ((byte)node.kind == 0) {
                    Node n20 = (Node)node.slots[1];
                    NodeRewriter.transformOperand(NodeRewriter.getIntSlot0(0, node), false, node, n20);
                    node.kind = 1;
                }

                boolean valueChanged;
                // Flags 0 forces the first apply. After that, channels 0..3 are compared with the
                // copy kept in 8..11, and the target is touched only when one differs. The check
                // covers four channels whatever arg1[1] is, so the working array needs at least
                // twelve entries.
                if ((byte)node.flags != 0) {
                    valueChanged = false;
                    for (int i2 = 0; i2 < 4; i2++) {
                        if (((int[])node.slots[2])[8 + i2] != ((int[])node.slots[2])[i2]) {
                            valueChanged = true;
                            break;
                        }
                    }
                } else {
                    valueChanged = true;
                }
                if (valueChanged) {
                    Node n21 = (Node)node.slots[1];
                    NodeRewriter.transformOperand(NodeRewriter.getIntSlot0(0, node), true, node, n21);

                    for (int i3 = 0; i3 < 4; i3++) {
                        ((int[])node.slots[2])[8 + i3] = ((int[])node.slots[2])[0 + i3];
                    }
                    node.flags = 1;
                }
                break;
            }
            case 185: {
                if (dirty3) {
                    break;
                }

                Node n25;
                n25 = null;
                if (node.slots[11] != null) {
                    n25 = (Node)node.slots[11];
                }
                // Opcode 218 skips the stage steps and leaves only the depth check below.
                if (n25.opcode != 218) {
                    Node n26 = n25;
                    Node n27 = NodeRewriter.getCurrentContext();
                    Node n28 = (Node)n27.slots[18];
                    Node n29 = NodeRewriter.getSidePanel(n27);
                    if (stageOf(n25) == 0 && isBusy(NodeRewriter.getFooter(n27))) {
                        NodeRewriter.rewriteNode(n28);
                        NodeRewriter.setSlot(1, n25);
                    }
                    if (stageOf(n26) == 1) {
                        if (NodeRewriter.checkOperands(n28)) {
                            setFlag(true, n28);
                            NodeRewriter.setSlot(2, n26);
                        }
                    } else if (stageOf(n26) == 2) {
                        Node n37 = (Node)n27.slots[10];
                        Node n38 = (Node)n37.slots[1];
                        Node n39 = (Node)n37.slots[2];
                        // Pattern 3 restarts both children with values 1 and 4, steps each once at
                        // time 0, and moves on to pattern 2.
                        if (NodeRewriter.getIntSlot0(0, n37) == 3) {
                            refreshChildren(n38);
                            setIntValue(1, 1, n38);
                            setIntValue(2, 4, n38);
                            update(0, 0, (Node)n38.slots[1]);
                            refreshChildren(n39);
                            setIntValue(1, 1, n39);
                            setIntValue(2, 4, n39);
                            update(0, 0, (Node)n39.slots[1]);
                            setIntValue(0, 2, n37);
                        }
                        if (NodeRewriter.getIntSlot0(0, n37) == 2) {
                            int objectType1 = stateOf(n38);
                            int objectType2 = stateOf(n39);
                            // Any child in state 4 waits for a later step, and any 0 resets the
                            // pattern to 0. A pair of 3s, or any 2, merges the children. Otherwise
                            // children in state 1 are restarted with values 2 and 4.
                            if (objectType1 == 4 || objectType2 == 4) {
                                // do nothing
                            } else {
                                if (objectType1 != 0 && objectType2 != 0) {
                                    if (objectType1 == 3 && objectType2 == 3 || objectType1 == 2 || objectType2 == 2) {
                                        Node n48 = (Node)n37.slots[1];
                                        Node n49 = (Node)n37.slots[2];
                                        Node n50 = n48;
                                        Node n51 = n49;
                                        objectType1 = stateOf(n48);
                                        objectType2 = stateOf(n49);
                                        // With both children in state 3, the larger int slot 4
                                        // wins, and the first wins a tie. A state-3 child beats a
                                        // state-2 one; otherwise the first wins. The loser's
                                        // slots[4] is merged into the winner's, and the winner
                                        // stays in slots[1].
                                        if (objectType1 == 3 && objectType2 == 3) {
                                            if (NodeRewriter.getIntSlot0(4, n48) < NodeRewriter.getIntSlot0(4, n49)) {
                                                n50 = n49;
                                                n51 = n48;
                                            }
                                        } else if (objectType1 == 2 && objectType2 == 3) {
                                            n50 = n49;
                                            n51 = n48;
                                        }
                                        mergeInto((Node)n51.slots[4], (Node)n50.slots[4]);
                                        n37.slots[1] = n50;
                                        n37.slots[2] = n51;
                                        n37.slots[2] = null;
                                        setIntValue(0, 1, n37);
                                    } else {
                                        if (objectType1 == 1) {
                                            refreshChildren(n38);
                                            setIntValue(1, 2, n38);
                                            setIntValue(2, 4, n38);
                                            update(0, 0, (Node)n38.slots[1]);
                                        }
                                        if (objectType2 == 1) {
                                            refreshChildren(n39);
                                            setIntValue(1, 2, n39);
                                            setIntValue(2, 4, n39);
                                            update(0, 0, (Node)n39.slots[1]);
                                        }
                                    }
                                } else {
                                    setIntValue(0, 0, n37);
                                }
                            }
                        }
                        // Pattern 1 copies the first child's data into the side panel before stage
                        // 3, and pattern 0 goes to stage 3 directly. Any other pattern stays in
                        // stage 2.
                        int patternId = NodeRewriter.getIntSlot0(0, n37);
                        if (patternId == 1) {
                            readBlockInto(childAt(0, (Node)((Node)n27.slots[10]).slots[1]), n29);
                            NodeRewriter.setSlot(3, n26);
                        } else if (patternId == 0) {
                            NodeRewriter.setSlot(3, n26);
                        }
                    }
                    // Setting depth here makes the check below detach this node and drop slots[11]
                    // in the same step.
                    if (stageOf(n26) == 3) {
                        NodeRewriter.resetPlay((Node)n27.slots[24]);
                        NodeRewriter.postEvent(-105, hudOf(n27));
                        n26.depth = 1;
                    }
                }
                if (n25.depth != 0) {
                    attachToRoot(node);
                    node.slots[11] = null;
                }
                break;
            }
            case 97: {
                if (NodeRewriter.checkOperands((Node)node.slots[8])) {
                    animate(time, delta, node);
                }
                Node n12 = (Node)node.slots[8];
                tick(delta, NodeRewriter.getShortSlot0(7, node)!=0, n12);
                refresh(true, NodeRewriter.getCurrentContext());
                if (NodeRewriter.getShortSlot0(7, node) != 0) {
                    Node n13 = NodeRewriter.getCurrentContext();
                    Node n2 = getImage(NodeRewriter.getStatusPanel(n13));
                    Node n3 = finished ? null : (Node)n2.slots[5];
                    Node n4 = n3;
                    Node objectSelected = (Node)node.slots[7];

                    if (NodeRewriter.isSecondaryActive(n2) || !NodeRewriter.isMovable(n2) ||
                            (Node)n3.slots[2] == null || getEndIndex((Node)n4.slots[2]) != 0) {
                        NodeRewriter.setPrimaryValue(6, (short)0, node);
                        objectSelected.kind = 0;
                    } else {
                        // Short slot 6 makes this setup run once per selection. It is reset to 0
                        // whenever the conditions above fail, so the next valid selection runs it
                        // again.
                        if (NodeRewriter.getShortSlot0(6, node) == 0) {
                            NodeRewriter.setPrimaryValue(6, (short)1, node);
                            if (1 != (byte)objectSelected.kind) {
                                objectSelected.kind = 1;
                                setIntValue(15, 0, objectSelected);
                            }

                            Node n5 = layoutOf(ownerOf(n2));
                            Node n6 = null;
                            // take the first entry whose argCount is 1
                            search:
                            if (!flipped) {
                                // The three rows of n5.slots[4] are scanned using the per-row
                                // counts in slots[5], and the labelled break leaves both loops.
                                // Nothing is searched while flipped.
                                for (int i2 = 0; i2 < 3; i2++) {
                                    short sz = ((short[])n5.slots[5])[i2];
                                    for (int i3 = 0; i3 < sz; i3++) {
                                        if ((byte)((Node[][])n5.slots[4])[i2][i3].argCount == 1) {
                                            n6 = ((Node[][])n5.slots[4])[i2][i3];
                                            break search;
                                        }
                                    }
                                }
                            }
                            if (n6 != null) {
                                NodeRewriter.emitWithFlag(posX(n6), posY(n6), NodeRewriter.getPriority(n6), true, objectSelected);
                                objectSelected.flags = 1;
                            }

                            if (NodeRewriter.isTerminal(NodeRewriter.getSidePanel(n13))) {
                                Node numvar = (Node)node.slots[11];
                                // The value is int slot 1 of the selected entry times 4000, so 3
                                // gives 12000. It is 0 when nothing is selected.
                                addEntry((byte)7, 
                                        (Node)n4.slots[2] != null 
                                                ? NodeRewriter.getIntSlot0(1, (Node)n4.slots[2]) * 4000 : 0,
                                        numvar);
                            }
                        }

                    }
                    NodeRewriter.refreshSelection(node);
                    if (NodeRewriter.advanceMovement(delta, (Node)node.slots[7])) {
                        refresh(true, NodeRewriter.getCurrentContext());
                        refresh(true, NodeRewriter.getCurrentContext());
                        cancelNode(node);
                    }

                    Node n11 = (Node)node.slots[10];
                    ((int[])n11.slots[3])[0] += delta;
                    // Every 250 units, short slot 1 flips between 0 and 1. The counter restarts at
                    // 0, so any excess over 250 is dropped.
                    if (((int[])n11.slots[3])[0] >= 250) {
                        int selection = NodeRewriter.getShortSlot0(1, n11)==0 ? 1 : 0;
                        NodeRewriter.setPrimaryValue(1, (short)selection, n11);
                        ((int[]) n11.slots[3])[0] = 0;
                    }
                }

                Node n7 = (Node)node.slots[9];
                short zscore = NodeRewriter.getShortSlot0(7, node);
                Node n8 = (Node)n7.slots[2];
                int f2 = computeOffsetY((Node)n7.slots[1]);
                int sizeWithPad = NodeRewriter.getSizeWithPad((Node) n7.slots[1]);
                if (zscore != 0) {
                    boolean b0;
                    if (NodeRewriter.isMovable(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                        setIntValue(0, NodeRewriter.getIntSlot0(0, n7) + delta, n7);
                        // b0 is true for a single step each time more than 75 units have built up,
                        // and only while the image is movable.
                        if (NodeRewriter.getIntSlot0(0, n7) > 75) {
                            setIntValue(0, 0, n7);
                            b0 = true;
                        } else {
                            b0 = false;
                        }
                    } else {
                        b0 = false;
                    }

                    for (int i5 = 0; i5 < NodeRewriter.getIntSlot0(1, n8); i5++) {
                        Node n9 = (Node)((Node[])n8.slots[3])[i5].slots[5];
                        if (!isBusy(n9)) {
                            Node n10 = (Node)n7.slots[4];
                            if (n9.opcode != 94) {
                                applyFrame(n10, 5, 7, n9);
                            } else {
                                applyFrame(n10, 0 + (byte)NodeRewriter.getShortSlot0(0, (Node)n9.slots[1]) - 0, -1, n9);
                            }
                            resetAnim(n9);
                        }
                        if (n9.opcode != 65) {
                            moveTo(b0, delta, f2, sizeWithPad, n9);
                        } else {
                            setIntValue(11, NodeRewriter.getIntSlot0(11, n9) - delta, n9);

                            int val26 = NodeRewriter.getIntSlot0(9, n9) - NodeRewriter.getIntSlot0(3, n9);
                            if (val26 < 0) val26 = -val26;

                            int val27 = NodeRewriter.getIntSlot0(10, n9) - NodeRewriter.getIntSlot0(4, n9);
                            if (val27 < 0) val27 = -val27;

                            // Opcode 65 children make slots 9 and 10 trail slots 3 and 4. A
                            // Manhattan gap of 25 or more snaps at once. A smaller gap closes by
                            // one unit per axis each time the timer in slot 11 runs out, and the
                            // timer restarts at 100 only after such a step.
                            if (val26 + val27 >= 25) {
                                setIntValue(9, NodeRewriter.getIntSlot0(3, n9), n9);
                                setIntValue(10, NodeRewriter.getIntSlot0(4, n9), n9);
                            } else if (NodeRewriter.getIntSlot0(11, n9) <= 0) {
                                if (NodeRewriter.getIntSlot0(9, n9) < NodeRewriter.getIntSlot0(3, n9)) {
                                    setIntValue(9, NodeRewriter.getIntSlot0(9, n9) + 1, n9);
                                } else if (NodeRewriter.getIntSlot0(9, n9) > NodeRewriter.getIntSlot0(3, n9)) {
                                    setIntValue(9, NodeRewriter.getIntSlot0(9, n9) - 1, n9);
                                }

                                if (NodeRewriter.getIntSlot0(10, n9) < NodeRewriter.getIntSlot0(4, n9)) {
                                    setIntValue(10, NodeRewriter.getIntSlot0(10, n9) + 1, n9);
                                } else if (NodeRewriter.getIntSlot0(10, n9) > NodeRewriter.getIntSlot0(4, n9)) {
                                    setIntValue(10, NodeRewriter.getIntSlot0(10, n9) - 1, n9);
                                }

                                setIntValue(11, 100, n9);
                            }
                            moveTo(b0, delta, f2, sizeWithPad, n9);
                        }
                    }
                }
                break;
            }
            case 80: {
                int val28 = delta;
                if (paused2) {
                    break;
                }

                if (((short[])node.slots[8])[1]==0) {
                    break;
                }

                // Delta is capped at 500 for everything in this case, so a long stall advances
                // this node and its child by at most 500 in one step.
                if (delta > 500) {
                    val28 = 500;
                }

                Node e5 = (Node)node.slots[15];
                NodeRewriter.tickTimer(val28, node);

                // slots[10] is tried before slots[17], and only a match on slots[17] commits the
                // entry.
                if ((Node)node.slots[10] != null && matchesCell(time, val28, (Node)node.slots[10])) {
                    NodeRewriter.setActive(true, node);
                    if (isModified((Node)node.slots[10])) {
                        NodeRewriter.setEnabledFlag(false, (Node)node.slots[21]);
                        cancelNode((Node)node.slots[14]);
                    }
                } else if (matchesCell(time, val28, (Node)node.slots[17])) {
                    NodeRewriter.setActive(true, node);
                    if (isModified((Node)node.slots[17])) {
                        NodeRewriter.setEnabledFlag(false, (Node)node.slots[21]);
                        cancelNode((Node)node.slots[14]);
                    }
                    NodeRewriter.commitEntry(node);
                } else {
                    update(time, val28, (Node)node.slots[12]);
                    Node spriteHandle1 = getImage(e5);
                    NodeRewriter.lowerNode(node);

                    if (NodeRewriter.isSecondaryActive(spriteHandle1)) {
                        NodeRewriter.getSecondValue(e5).depth = 5;
                        ((Node)((Node)node.slots[14]).slots[7]).flags = 0;
                    } else {
                        boolean hasEntries = NodeRewriter.getIntSlot0(0, (Node)node.slots[17]) > 0;
                        if ((!hasEntries && node.argCount != 0 || NodeRewriter.hasActiveCount(spriteHandle1))
                                && !adjustValue((byte)((short[])node.slots[8])[2], node)) {
                            if (NodeRewriter.hasActiveCount(spriteHandle1)) {
                                refreshState((Node)node.slots[12]);
                                node.argCount = 1;
                                setVisible(false, spriteHandle1);
                            }

                            NodeRewriter.setActive(false, node);
                            NodeRewriter.updateSelection2(node);
                        }
                    }

                    // Width is read before hasBranch, so a change made inside that call resets
                    // argCount and the child's depth before the state refresh.
                    int keyOld = getWidthValue(spriteHandle1);
                    if (NodeRewriter.hasBranch(val28, e5)) {
                        if (getWidthValue(spriteHandle1) != keyOld) {
                            node.argCount = 0;
                            ((Node)node.slots[12]).depth = 0;
                        }
                        refreshState((Node)node.slots[12]);
                    }

                    if (NodeRewriter.advanceMovement(val28, NodeRewriter.getSecondValue((Node)node.slots[15]))) {
                        NodeRewriter.scanDirections(false, node);
                    }
                    NodeRewriter.decrementPending(node);
                }
                break;
            }
            case 212: {
                NodeRewriter.setupLayout(node);

                // slots[0] must hold at least four non-null children.
                for (int i = 0; i < 4; i++) {
                    update(time, delta, ((Node[])node.slots[0])[i]);
                }
                break;
            }
            case 159:
            case 128:
            case 113:
            case 79:
            case 240: {
                update(time, delta, (Node)node.slots[5]);
                break;
            }
            case 189: {
                animate(time, delta, node);
                break;
            }
            case 224: {
                // A cell match skips the whole step, including decrementPending.
                if (matchesCell(time, delta, (Node)node.slots[11])) {
                    break;
                }

                Node ally1 = (Node)node.slots[10];
                if (NodeRewriter.advanceMovement(delta, cursorOf((Node)node.slots[9]))) {
                    resetFlagState(false, ally1);
                }

                // A nonzero argCount forces one evaluation and is cleared afterwards. Later steps
                // evaluate only while short slot 5 of ally1 is set.
                if (node.argCount != 0 || NodeRewriter.getShortSlot0(5, ally1) != 0) {
                    Node ally2 = cursorOf(ally1);
                    int value = cellX(ally2);
                    int value0 = cellY(ally2);

                    if (hasCell(value, value0, (Node)node.slots[9])) {
                        Node ally3 = NodeRewriter.findNodeAt(value, value0, (Node)node.slots[9]);
                        if (isBlocked(ally3)) {
                            NodeRewriter.connectPair(null, null, ally1);
                        } else {
                            Node ally4 = NodeRewriter.setRangeEnd(ally3.kind, (Node)ally3.slots[4]);
                            Node ally5 = new Node(((Node[])node.slots[13])[NodeRewriter.getCodeByte(ally3)], 163);
                            // Cost defaults to countLocals unless usesAltCost selects
                            // getCostValue. Cost and upkeep are inserted under tag 37, in that
                            // order.
                            int aLong0 = NodeRewriter.countLocals(ally3);
                            if (usesAltCost(ally3)) {
                                aLong0 = NodeRewriter.getCostValue(ally3);
                            }
                            NodeRewriter.insertAt(ally5, (byte)37, aLong0);
                            NodeRewriter.insertAt(ally5, (byte)37, upkeepOf(ally3));
                            NodeRewriter.connectPair(ally4, ally5, ally1);
                        }
                    } else {
                        NodeRewriter.connectPair(null, null, ally1);
                    }

                    if (NodeRewriter.isSingleChild(ally2)) {
                        NodeRewriter.setMode(20, node);
                    } else {
                        NodeRewriter.setMode(19, node);
                    }
                    node.argCount = 0;
                }

                NodeRewriter.decrementPending(node);
                break;
            }
            case 25: {
                // Int slot 1 is a store state: 1 check, 2 start a write, 3 wait to read, 8 read, 4
                // wait to write, 7 write, 6 finish, 0 idle. The tests run in sequence, so one call
                // can move through several states, such as 3, 8 and 6.
                if (NodeRewriter.getIntSlot0(1, node) == 1) {
                    Node n3 = (Node)node.slots[4];
                    RecordStore rs = null;
                    int b = 1;
                    try {
                        // The store is opened without creating it, so a missing store throws. Any
                        // failure to open or close counts as no store.
                        rs = RecordStore.openRecordStore(storeName(n3), false);
                    } catch (Throwable oops) {
                        b = 0;
                    }

                    try {
                        if (rs != null) rs.closeRecordStore();
                    } catch (Throwable oops) {
                        b = 0;
                    }

                    if (b != 0) {
                        setIntValue(1, 3, node);
                        // Mode byte 0 is used for handles that are read; the writing path from
                        // state 2 uses 1.
                        Node obj = new Node((Node)node.slots[4], (byte)0, buildArgs(node), 42);
                        node.slots[3] = obj;
                    } else {
                        // Int slot 2 holds the outcome. It is 1 here for no store, 2 when the
                        // stamp does not match, and 0 after the store is deleted; a 4 becomes 3 on
                        // finishing.
                        setIntValue(2, 1, node);
                        setIntValue(1, 0, node);
                        attachToRoot((Node)node.slots[1]);
                    }
                }
                if (NodeRewriter.getIntSlot0(1, node) == 2) {
                    setIntValue(1, 4, node);
                    Node n4 = new Node((Node)node.slots[4], (byte)1, buildArgs(node), 42);
                    node.slots[3] = n4;
                }
                if (NodeRewriter.getIntSlot0(1, node) == 3 && NodeRewriter.hasData((Node)node.slots[3])) {
                    setIntValue(1, 8, node);
                }
                if (NodeRewriter.getIntSlot0(1, node) == 8) {
                    if (((Node)node.slots[3]).depth != 0) {
                        // The header is a stamp, checked against int slot 3, followed by a version
                        // that is kept in int slot 4. Only a matching stamp reads int slot 0
                        // blocks, in order, into the entries of slots[2].
                        int i = NodeRewriter.readInt((Node)node.slots[3]);
                        setIntValue(4, NodeRewriter.readInt((Node)node.slots[3]), node);
                        if (i == NodeRewriter.getIntSlot0(3, node)) {
                            int j = 0;
                            while (j < NodeRewriter.getIntSlot0(0, node)) {
                                readBlockInto((Node)node.slots[3], ((Node[])node.slots[2])[j]);
                                j++;
                            }
                        } else {
                            refreshChildren(node);
                            setIntValue(2, 2, node);
                        }
                    } else {
                        refreshChildren(node);
                        setIntValue(2, 2, node);
                    }
                    finalizeLayout((Node)node.slots[3]);
                    setIntValue(1, 6, node);
                }
                if (NodeRewriter.getIntSlot0(1, node) == 4 && NodeRewriter.hasData((Node)node.slots[3])) {
                    setIntValue(1, 7, node);
                }
                if (NodeRewriter.getIntSlot0(1, node) == 7) {
                    NodeRewriter.writeInt(NodeRewriter.getIntSlot0(3, node), (Node)node.slots[3]);
                    Node record = (Node)node.slots[3];
                    // The version is bumped on every save: a stored 7 is written back as 8. The
                    // write order of stamp, version, then blocks must match what state 8 reads.
                    int version = NodeRewriter.getIntSlot0(4, node) + 1;
                    setIntValue(4, version, node);
                    NodeRewriter.writeInt(version, record);
                    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
                        encodeNode((Node)node.slots[3], ((Node[])node.slots[2])[i]);
                    }
                    finalizeLayout((Node)node.slots[3]);
                    setIntValue(1, 6, node);

                    node.slots[3] = null;
                    // After writing, the store is reopened for reading. If that handle's depth is
                    // 0, the store is deleted and the save reports outcome 0.
                    Node n5 = new Node((Node)node.slots[4], (byte)0, buildArgs(node), 42);
                    node.slots[3] = n5;

                    short val29 = ((Node)node.slots[3]).depth;
                    finalizeLayout((Node)node.slots[3]);
                    if (val29 == 0) {
                        Node n6 = (Node)node.slots[4];
                        try {
                            RecordStore.deleteRecordStore(storeName(n6));
                        } catch (Throwable oops2) {}

                        node.slots[3] = null;
                        setIntValue(2, 0, node);
                        setIntValue(1, 0, node);
                        attachToRoot((Node)node.slots[1]);
                    }
                }
                if (NodeRewriter.getIntSlot0(1, node) == 6 && !NodeRewriter.hasData((Node)node.slots[3])) {
                    // Finishing waits until the handle has no data left, then drops the handle and
                    // returns to idle.
                    if (NodeRewriter.getIntSlot0(2, node) == 4) {
                        setIntValue(2, 3, node);
                    }
                    node.slots[3] = null;
                    setIntValue(1, 0, node);
                    attachToRoot((Node)node.slots[1]);
                }
                break;
            }
            case 33: {
                Node child = (Node)node.slots[3];
                update(0, delta, child);
                // A value of -1 in int slot 1 disables the threshold. Otherwise the task completes
                // once the child's int slot 2 reaches it while the child's int slot 1 is not
                // negative. The child is always stepped with time 0.
                if (-1 != NodeRewriter.getIntSlot0(1, node)) {
                    boolean negative = NodeRewriter.getIntSlot0(1, child) < 0;
                    if (!negative && NodeRewriter.getIntSlot0(2, child) >= NodeRewriter.getIntSlot0(1, node)) {
                        NodeRewriter.completeTask(node);
                        if ((Node)node.slots[1] != null) {
                            Node target = (Node)node.slots[1];
                            sendEvent(null, 1, NodeRewriter.getIntSlot0(0, node), target);
                        }
                    }
                }
                break;
            }
            case 77: {
                Node panel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
                // Depth is recomputed on every call, so a panel that loads between steps switches
                // the later stages to the other branch.
                node.depth = (short)(!isLoaded(panel) ? 1 : 0);
                Node n2 = (Node)node.slots[2];
                Node n3 = (Node)node.slots[3];
                Node n4 = (Node)node.slots[6];
                Node n5 = (Node)node.slots[4];
                // Short slot 0 steps from 1 to 4. Stage 3 waits until all four operands pass
                // checkOperands, and stage 4 attaches slots[5] on every call that reaches it.
                switch ((byte)NodeRewriter.getShortSlot0(0, node)) {
                    case 1:
                        if (node.depth != 0) {
                            Node n6 = new Node(0, n2, false);
                            node.slots[3] = n6;
                        } else {
                            Node n6 = NodeRewriter.cloneSelection(panel);
                            node.slots[3] = n6;
                        }
                        NodeRewriter.setPrimaryValue(0, (short)2, node);
                        break;
                    case 2:
                        NodeRewriter.rewriteNode(n2);
                        if (node.depth != 0) {
                            NodeRewriter.rewriteNode(n3);
                        }
                        NodeRewriter.rewriteNode(n5);
                        NodeRewriter.rewriteNode(n4);
                        NodeRewriter.setPrimaryValue(0, (short)3, node);
                        break;
                    case 3:
                        if (NodeRewriter.checkOperands(n3) && NodeRewriter.checkOperands(n4)
                                && NodeRewriter.checkOperands(n5) && NodeRewriter.checkOperands(n2)) {
                            NodeRewriter.rewrite(n2);
                            if (node.depth != 0) {
                                NodeRewriter.rewrite(n3);
                                NodeRewriter.assignTarget(null, n3);
                                setOpen(false, n3);
                            } else {
                                Node selected = cursorOf((Node)node.slots[3]);
                                storeCoord(2, cellX(selected), node);
                                storeCoord(3, cellY(selected), node);
                                focusOn(cursorOf(n3));
                            }
                            NodeRewriter.rewrite(n5);
                            NodeRewriter.rewrite(n4);
                            Node cursor = cursorOf(n3);
                            Node marker = (Node)node.slots[7];
                            NodeRewriter.emitWithFlag(cellX(cursor), cellY(cursor), 1, true, marker);
                            NodeRewriter.setPrimaryValue(0, (short)4, node);
                        }
                        break;
                    case 4:
                        attachToRoot((Node)node.slots[5]);
                        break;
                }
                break;
            }
            case 120: {
                if (NodeRewriter.checkOperands((Node)node.slots[1])) {
                    // Icons change only when the level, month or period differs from the copy kept
                    // in int slot 0, 2 or 1.
                    int level = levelOf(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
                    if (level != NodeRewriter.getIntSlot0(0, node)) {
                        Node icon = (Node)((Node)node.slots[1]).slots[11];
                        NodeRewriter.setImage(iconFor(level), icon);
                        setIntValue(0, level, node);
                    }
                    Node stats = getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                    // The width value modulo 12 picks the month icon from panel.slots[10], which
                    // needs at least twelve entries; 27 gives 3.
                    int month = getWidthValue(stats) % 12;
                    int period = NodeRewriter.getPeriod(stats);
                    if (month != NodeRewriter.getIntSlot0(2, node)) {
                        Node panel = (Node)node.slots[1];
                        Node monthIcon = (Node)panel.slots[12];
                        NodeRewriter.setImage(((Node[])panel.slots[10])[month], monthIcon);
                        setIntValue(2, month, node);
                    }
                    if (period != NodeRewriter.getIntSlot0(1, node)) {
                        showPeriod(period, (Node)node.slots[1]);
                        setIntValue(1, period, node);
                    }
                }
                break;
            }
            case 190: {
                // There are two 3000-unit phases. With int slot 0 at 7, the first phase counts in
                // int slot 1 and then sets depth; after that, int slot 2 counts until finishNode.
                // If slot 0 is not 7 before the first phase ends, slots[1] is attached instead.
                if (NodeRewriter.getIntSlot0(0, node) == 7 && node.depth == 0) {
                    setIntValue(1, NodeRewriter.getIntSlot0(1, node) + delta, node);
                    if (NodeRewriter.getIntSlot0(1, node) >= 3000) {
                        node.depth = 1;
                        setIntValue(3, 0, node);
                        setIntValue(2, 0, node);
                    }
                } else {
                    if (NodeRewriter.getIntSlot0(0, node) != 7 && node.depth == 0) {
                        attachToRoot((Node)node.slots[1]);
                        break;
                    }
                    setIntValue(2, NodeRewriter.getIntSlot0(2, node) + delta, node);
                    if (NodeRewriter.getIntSlot0(2, node) >= 3000) {
                        NodeRewriter.finishNode(node);
                    }
                }
                break;
            }
            case 210: {
                if (paused) {
                    break;
                }
                animate(time, delta, node);
                // Short slot 5 is a per-step flag: it is cleared first and set only if the
                // slots[18] movement reports true in this step.
                NodeRewriter.setPrimaryValue(5, (short)0, node);
                if (NodeRewriter.advanceMovement(delta, (Node)node.slots[18])) {
                    resetFlagState(false, node);
                    NodeRewriter.setPrimaryValue(5, (short)1, node);
                }
                if (NodeRewriter.advanceMovement(delta, (Node)node.slots[17])) {
                    resetFlagState(false, node);
                    refresh(true, NodeRewriter.getCurrentContext());
                }
                break;
            }
        }
    }
}
