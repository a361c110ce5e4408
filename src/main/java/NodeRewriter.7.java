/**
 * Opcode-driven hooks for attaching child nodes and routing input to nodes.
 */
public final class NodeRewriter {

    /**
     * Wires a newly attached node into its parent according to the parent's opcode. It places and
     * sizes the parent's parts as needed. Unlisted opcodes use the default attach.
     */
    public static void onChildAttached(Node node, Node parent) {
        switch (parent.opcode) {
            case 10:
            case 36:
                parent.slots[6] = node;
                return;
            case 11: {
                Node first = CityLogic.getChild(0, node);
                Node second = CityLogic.getChild(1, node);
                Node leftSide = CityLogic.getChild(0, second);
                Node rightSide = CityLogic.getChild(1, second);
                short width = CityLogic.getWidth(node);
                short height = CityLogic.getHeight(node);
                short sideWidth = CityLogic.getWidth(leftSide);
                short sideY = CityLogic.getY(leftSide);
                // Two side pieces plus a one-pixel gap on each side are reserved. For example,
                // width 200 and sideWidth 20 give itemWidth 158, with the first child starting at
                // x 21 and the right side at x 180.
                int itemWidth = width - 2 * sideWidth - 2;
                CityLogic.setPosition((short) (sideWidth + 1), (short) 0, first);
                CityLogic.setSize((short) itemWidth, height, first);
                node.slots[7] = rightSide;
                node.slots[8] = leftSide;
                node.slots[9] = first;
                CityLogic.setSize(width, height, second);
                CityLogic.setPosition((short) 0, (short) 0, second);
                CityLogic.setPosition((short) 0, sideY, leftSide);
                CityLogic.setPosition((short) (width - sideWidth), sideY, rightSide);
                int count = CityLogic.getValue(1, node);
                int x = 0;
                // lay the items out side by side, vertically centred in the first child
                for (int i = 0; i < count; i++) {
                    Node item = getTarget(i, node);
                    CityLogic.setSize((short) itemWidth, CityLogic.getHeight(item), item);
                    // Integer division rounds the centring down. An item taller than the first
                    // child gets a negative y.
                    CityLogic.setPosition((short) x, (short) ((CityLogic.getHeight(first) - CityLogic.getHeight(item)) / 2), item);
                    addChild(first, item);
                    Node inner = CityLogic.getChild(0, item);
                    CityLogic.setSize((short) itemWidth, CityLogic.getHeight(item), inner);
                    // Items sit at x 0, itemWidth, 2*itemWidth and so on. The x value is narrowed
                    // to short when set.
                    x += itemWidth;
                }
                CityLogic.invalidate(node);
                // Focus returns to the first item after the items are laid out.
                setFocusIndex(0, node);
                return;
            }
            case 21: {
                // While the grid is locked, nothing is stored or attached.
                if (CityLogic.gridLocked) {
                    return;
                }
                parent.slots[3] = node;
                boolean found = false;
                // first free cell of the grid, scanned row by row
                for (int row = 13; row < 58 && !found; row++) {
                    for (int col = 23; col < 73 && !found; col++) {
                        if (!found && isCellFree(col, row, parent)) {
                            // The stored position is the free cell offset by 4. For example, col
                            // 23 and row 13 store 27 and 17. If no cell is free, values 1 and 2
                            // keep whatever they held before.
                            CityLogic.setIntValue(1, col + 5 - 1, parent);
                            CityLogic.setIntValue(2, row + 5 - 1, parent);
                            found = true;
                        }
                    }
                }
                CityLogic.reset((Node) parent.slots[5]);
                // The popup reads the column and row written just above, so the scan must run
                // first.
                attachOverlay(CityLogic.createPopup((Node) parent.slots[4], (short) 50, getColumn(parent), getRow(parent), false), true, parent);
                if (parent.flags != 0) {
                    // The mode is applied to the node stored in slots[3] just above.
                    CityLogic.setMode((byte) 0, (Node) parent.slots[3]);
                }
                return;
            }
            case 38: {
                Node panel = (Node) parent.slots[16];
                short panelWidth = scaleDimensions(CityLogic.getWidth(panel), CityLogic.getHeight(panel))[0];
                // The heights depend on short slot 5. Panel and footer grow by 36, and the list
                // and frame grow by 32. Sizes are set before centerIn so the centring uses them.
                int panelHeight = getShortSlot0(5, parent) != 0 ? 164 : 128;
                CityLogic.setSize(panelWidth, (short) panelHeight, panel);
                Node list = (Node) parent.slots[13];
                short listWidth = scaleDimensions(CityLogic.getWidth(list), CityLogic.getHeight(list))[0];
                int listHeight = getShortSlot0(5, parent) != 0 ? 112 : 80;
                CityLogic.setSize(listWidth, (short) listHeight, list);
                Node frame = (Node) CityLogic.getItem(4, (Node) parent.slots[10]);
                short frameWidth = scaleDimensions(CityLogic.getWidth(frame), CityLogic.getHeight(frame))[0];
                int frameHeight = getShortSlot0(5, parent) != 0 ? 112 : 80;
                CityLogic.setSize(frameWidth, (short) frameHeight, frame);
                Node footer = (Node) CityLogic.getItem(3, (Node) parent.slots[10]);
                short footerX = CityLogic.getX(footer);
                int footerY = getShortSlot0(5, parent) != 0 ? 148 : 112;
                CityLogic.setPosition(footerX, (short) footerY, footer);
                centerIn((short) 0, (short) 0, CityLogic.getWidth((Node) parent.slots[11]), CityLogic.getHeight((Node) parent.slots[11]), panel);
                attachDefault(node, parent);
                Node target = (Node) parent.slots[12];
                populateList(CityLogic.getContent((Node) parent.slots[15]), (Node) parent.slots[13], target);
                CityLogic.invalidate((Node) parent.slots[13]);
                Node arrow = (Node) parent.slots[14];
                // The arrow is hidden once the list cannot scroll further. This is read after
                // repopulating and invalidating, so it reflects the new content.
                boolean atEnd = CityLogic.getOffset((Node) parent.slots[13]) >= CityLogic.getMaxOffset((Node) parent.slots[13]);
                CityLogic.setHidden(atEnd, arrow);
                return;
            }
            case 41:
                CityLogic.addToParent(node, parent);
                return;
            case 62: {
                bindSource((Node) parent.slots[27], (Node) parent.slots[15]);
                // The previous three-entry array is emptied before a fresh one is built.
                if ((Node[]) parent.slots[22] != null) {
                    for (int i = 0; i < 3; i++) {
                        ((Node[]) parent.slots[22])[i] = null;
                    }
                    parent.slots[22] = null;
                }
                parent.slots[22] = new Node[3];
                for (int i = 0; i < 2; i++) {
                    Node choices = (Node) parent.slots[17];
                    // getChoice is 1-based, while item indices are 0-based.
                    Node choice = (Node) CityLogic.getItem(getChoice((byte) i, parent) - 1, choices);
                    ((Node[]) parent.slots[22])[i] = new Node(choice, 163);
                }
                Node extra = (Node) CityLogic.getItem(9, (Node) parent.slots[10]);
                ((Node[]) parent.slots[22])[2] = new Node(extra, 163);
                CityLogic.clearItems((Node) parent.slots[13]);
                Node menu = (Node) parent.slots[19];
                buildMenu((Node[]) parent.slots[22], 3, menu, -109, (Node) parent.slots[13]);
                for (int i = 0; i < 2; i++) {
                    Node limits = (Node) parent.slots[20];
                    // An entry stays enabled only while the frame's layer level is at least the
                    // negated offset for that entry. Otherwise it is disabled.
                    boolean reachable = CityLogic.getLevel(CityLogic.getLayer(getActiveFrame(getCurrentContext()))) >= -computeOffset((byte) i, limits);
                    if (!reachable) {
                        // The menu must be built first so that getTarget finds these entries.
                        setState((byte) 0, getTarget(i, menu));
                    }
                }
                setFocusIndex(0, menu);
                setDirection2Placeholder(5, (short) 2, parent);
                Node scroller = (Node) parent.slots[25];
                Node scrollTarget = (Node) parent.slots[26];
                Node content = CityLogic.getContent(scroller);
                CityLogic.measure(scroller);
                // When the content is no wider than the scroller, the scroller is centred and
                // scrolling is off. Otherwise the scroller sits at the origin and scrolls the
                // content. The measure call must come before this comparison.
                if (CityLogic.getWidth(scroller) <= CityLogic.getWidth(content)) {
                    centerIn((short) 0, (short) 0, CityLogic.getWidth(content), CityLogic.getHeight(content), scroller);
                    CityLogic.setTarget(null, scrollTarget);
                } else {
                    CityLogic.setPosition((short) 0, (short) 0, scroller);
                    CityLogic.setTarget(content, scrollTarget);
                }
                attachDefault(node, parent);
                CityLogic.layout(parent);
                return;
            }
            case 66:
                CityLogic.attachNode(node, parent);
                finishFrame(CityLogic.getController(getCurrentContext()));
                return;
            case 74:
            case 115:
                attachDefault(node, parent);
                CityLogic.layout(parent);
                return;
            case 76: {
                // While the view is locked, the node is not attached at all.
                if (CityLogic.viewLocked) {
                    return;
                }
                attachDefault(node, parent);
                Node label = new Node((Node) CityLogic.getItem(46, (Node) parent.slots[10]), 33);
                parent.slots[30] = label;
                Node holder = (Node) parent.slots[28];
                CityLogic.setTarget(CityLogic.getContent(((Node[]) parent.slots[29])[1]), holder);
                CityLogic.setActive(false, (Node) parent.slots[20]);
                Node group = (Node) parent.slots[21];
                Node registry = (Node) parent.slots[34];
                Node entries = (Node) group.slots[2];
                // Entries are registered in the order 2, 0, 1.
                registerChild(registry, ((Node[]) entries.slots[2])[2]);
                registerChild(registry, ((Node[]) entries.slots[2])[0]);
                registerChild(registry, ((Node[]) entries.slots[2])[1]);
                return;
            }
            case 111:
                parent.slots[6] = node;
                CityLogic.setActive(true, parent);
                return;
            case 142:
                CityLogic.attachNode(node, parent);
                return;
            case 155:
                attachDefault(node, parent);
                if (parent.opcode != 106) {
                    CityLogic.refreshLayout(parent);
                    return;
                }
                CityLogic.refreshContent(parent);
                return;
            case 176: {
                CityLogic.addToParent(node, parent);
                Node container = (Node) parent.slots[19];
                short x = (short) (CityLogic.getWidth((Node) parent.slots[19]) - CityLogic.getWidth((Node) parent.slots[23]));
                // The child is pinned to the container's bottom-right corner, one pixel above the
                // bottom edge. For example, a 100x50 container and a 20x10 child give (80, 39).
                short y = (short) (CityLogic.getHeight((Node) parent.slots[19]) - CityLogic.getHeight((Node) parent.slots[23]) - 1);
                addChild(container, (Node) parent.slots[23]);
                CityLogic.setPosition(x, y, (Node) parent.slots[23]);
                return;
            }
            case 177:
                CityLogic.addToParent(node, parent);
                // This moves slots[17] down 4 from its current y, so each call shifts it further.
                CityLogic.setPosition(CityLogic.getX((Node) parent.slots[17]), (short) (CityLogic.getY((Node) parent.slots[17]) + 4), (Node) parent.slots[17]);
                applyWithDefault((byte) 11, false, CityLogic.getController(getCurrentContext()));
                return;
            case 239: {
                attachDefault(node, parent);
                Node probe = (Node) parent.slots[14];
                linkNode(new Node((Node) parent.slots[13], 163), probe);
                probe = (Node) parent.slots[14];
                centerIn((short) 0, (short) 0, CityLogic.getWidth(CityLogic.getContent((Node) parent.slots[14])), CityLogic.getHeight(CityLogic.getContent((Node) parent.slots[14])), probe);
                return;
            }
            case 241: {
                Node ctx = getCurrentContext();
                // Flags equal to 4 select direction 0 and entry 1 without consulting the overlay.
                if ((byte) ((Node) parent.slots[21]).flags != 4) {
                    Node ns = getOverlay(ctx);
                    setDirection2Placeholder(5, (short) 1, parent);
                    setIntEntry(2, CityLogic.getIndex(5, ns), parent);
                    if (CityLogic.getIndex(5, ns) == -1) {
                        Node mc = (Node) parent.slots[21];
                        // When the overlay has no index 5 (-1), one is derived from the rank plus
                        // 21. It is written back so later calls find it.
                        setIntEntry(2, CityLogic.getRank(CityLogic.getSlotIndex(mc), mc) + 21, parent);
                        CityLogic.setIndex(5, getIntSlot6(2, parent), ns);
                    }
                } else {
                    setDirection2Placeholder(5, (short) 0, parent);
                    setIntEntry(2, 1, parent);
                }
                CityLogic.attachNode(node, parent);
                return;
            }
            default:
                attachDefault(node, parent);
                return;
        }
    }

    public static void markDepthOne(Node n) {
        n.depth = 1;
    }

    /**
     * Offers key or command ch to n according to n's opcode. Returns true when it was consumed.
     * Most cases fall back to the current context's dispatcher.
     */
    public static boolean matchesOp(int ch, Node n) {
        switch (n.opcode) {
            case 30:
            case 89: {
                boolean done;
                // The dispatcher gets first chance. Selection handling runs only when it declines.
                if (!(done = dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext())))) {
                    Node ctx = getCurrentContext();
                    Node panel = getSidePanel(ctx);
                    byte index = (byte) CityLogic.toSelectionIndex(ch);
                    byte selected = getSelection((Node) getCurrentContext().slots[19]);
                    // Index 1 leaves the selection and panel untouched and keeps the dispatcher's
                    // result.
                    if (index != 1) {
                        // Changing the selection clears the active frame and sets the panel's
                        // flags to 1. Re-selecting the same index skips both.
                        if (index != selected) {
                            clearFrame(getActiveFrame(ctx));
                            setSelection(index, (Node) getCurrentContext().slots[19]);
                            panel.flags = 1;
                        }
                        panel.depth = 1;
                        if (CityLogic.getFlag(0, n) != 0) {
                            done = dispatchCommand(-96, CityLogic.getDispatcher(getCurrentContext()));
                        } else {
                            done = dispatchCommand(-106, CityLogic.getDispatcher(getCurrentContext()));
                        }
                    }
                }
                return done;
            }
            case 49:
            case 88:
            case 127:
            case 186:
            case 191:
            case 211:
            case 223: {
                return false;
            }
            case 80: {
                if (CityLogic.inputLocked) {
                    return false;
                }
                // Child slots 11, 16 and 18 are tried in that order, and the first one that
                // consumes ch stops the search.
                boolean handled = n.slots[11] != null && matchesOp(ch, (Node) n.slots[11]);
                if (!handled && (n.slots[16] != null && matchesOp(ch, (Node) n.slots[16]))) {
                    handled = true;
                }
                if (!handled && (n.slots[18] != null && matchesOp(ch, (Node) n.slots[18]))) {
                    handled = true;
                }
                boolean consumed = handled;
                if (!handled) {
                    Node owner = CityLogic.getOwner(CityLogic.getLayer((Node) n.slots[15]));
                    // Keys 17 to 22 are handled here, except 21. Any other key goes to
                    // handleDefault, whose result decides consumption.
                    switch (ch) {
                        case 17: {
                            CityLogic.setHandled(true, n);
                            int state = CityLogic.getState(owner);
                            if (state != 2 && isTerminal(getSidePanel(getCurrentContext()))) {
                                // A nonzero state uses timeout kind 5, and state 0 uses kind 6.
                                // State 2 applies no timeout.
                                int caseKind = state != 0 ? 5 : 6;
                                applyTimeout((byte) caseKind, n);
                            }
                            break;
                        }
                        case 18: {
                            CityLogic.setHandled(true, n);
                            CityLogic.sendEvent((byte) 1, n);
                            break;
                        }
                        case 19: {
                            CityLogic.setHandled(true, n);
                            CityLogic.setIntValue(4, 22, n);
                            CityLogic.setActive(true, (Node) getCurrentContext().slots[18]);
                            n.depth = 1;
                            break;
                        }
                        case 20: {
                            // This is the only local key that marks n as not handled.
                            CityLogic.setHandled(false, n);
                            Node typeNode = CityLogic.getTypeNode(CityLogic.getTypeId(getPrimaryTarget((Node) n.slots[15])));
                            short opc = getCode(typeNode);
                            Node clone = CityLogic.getEditor(owner);
                            CityLogic.configure(opc, CityLogic.getFirstParam(typeNode), CityLogic.getSecondParam(typeNode), clone);
                            byte t = (byte) CityLogic.indexOf(opc, 0, getFirstChild2((Node) n.slots[15]));
                            ((int[]) getOverlay(getCurrentContext()).slots[8])[t] = 0;
                            CityLogic.setAction((byte) 0, null, n);
                            CityLogic.commit(n);
                            break;
                        }
                        case 22: {
                            n.argCount = 0;
                            runLoop(CityLogic.getLayer(getActiveFrame(getCurrentContext())));
                            ((Node) n.slots[12]).depth = 0;
                            break;
                        }
                        default: {
                            consumed = CityLogic.handleDefault(n);
                            break;
                        }
                    }
                }
                // Anything not consumed locally still goes to the dispatcher.
                if (consumed || dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext()))) {
                    return true;
                }
                return false;
            }
            case 85: {
                boolean doNext = false;
                if (ch == 16) {
                    Node overlay2 = CityLogic.getLayer(getActiveFrame(getCurrentContext()));
                    // Events 12 and 13 bracket the dismiss. Key 16 returns true even when no
                    // dismiss happens.
                    if ((byte) n.kind != 0 || tryMerge(overlay2)) {
                        CityLogic.sendEvent((byte) 12, (Node) n.slots[1]);
                        CityLogic.dismiss(n);
                        CityLogic.sendEvent((byte) 13, (Node) n.slots[1]);
                    }
                    doNext = true;
                }
                return doNext;
            }
            case 153:
            case 234: {
                int albedo = ch;
                if (ch == -82) {
                    Node source = (Node) CityLogic.getItem(2, (Node) n.slots[4]);
                    // Command -82 is replaced by the value stored on the selected target, narrowed
                    // to a byte.
                    albedo = (byte) getShortSlot0(8, getTarget(CityLogic.getValue(2, source), source));
                }
                boolean handled = dispatchCommand(albedo, CityLogic.getDispatcher(getCurrentContext()));
                Node n2 = CityLogic.getController(getCurrentContext());
                if (ch == -82) {
                    // After -82, a replacement of -83 applies mode 1. Any other replacement
                    // finishes the frame.
                    if (albedo == -83) {
                        applyWithDefault((byte) 1, false, n2);
                    } else {
                        finishFrame(n2);
                    }
                }
                return handled;
            }
            case 173: {
                boolean doNext = false;
                if (ch == -83 || ch == -84) {
                    // The result of this dispatch is ignored. If -106 is not consumed, ch is
                    // dispatched again below.
                    dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext()));
                    doNext = dispatchCommand(-106, CityLogic.getDispatcher(getCurrentContext()));
                }
                if (doNext || dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext()))) {
                    return true;
                }
                return false;
            }
            case 202: {
                switch (ch) {
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        CityLogic.setPending(false, n);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Always returns false, so keys 17 to 20 only clear the pending mark and still
                // travel on.
                return false;
            }
            case 203: {
                boolean wrp = false;
                // Only command -109 on a ready node is acted on. Anything else returns false with
                // no dispatcher fallback.
                if (isReady(n) && ch == -109) {
                    Node linked = CityLogic.getLinked(n);
                    Node tstf = CityLogic.getLayer(getActiveFrame(getCurrentContext()));
                    Node rstf = getSecondarySource(tstf);
                    Node movi = n.kind != 0 ? (Node) getSource(rstf).slots[0] : (Node) CityLogic.getAlternateSource(rstf).slots[0];
                    byte slot = CityLogic.getSlotIndex(linked);
                    // The linked node's slot index is recorded on the source before either branch
                    // runs.
                    movi.flags = slot;
                    linked.slots[20] = null;
                    if (movi.opcode != 144) {
                        Node pgrm = movi;
                        Node tsf = CityLogic.getLayer(getActiveFrame(getCurrentContext()));
                        if (2 != slot) {
                            fillGridPositive(computeOffset(slot, movi), tsf);
                            Node lengthEstim = movi;
                            Node ofp = CityLogic.getLayer(getActiveFrame(getCurrentContext()));
                            int hyp = getCell(computeBase(slot, movi) + 1, movi);
                            // Step i reads the cell at base + i + 1, so steps 1 to 11 cover cells
                            // base+2 through base+12. Cell base+1 holds hyp, which is shared by
                            // every inserted node. Steps whose depth is zero insert nothing.
                            for (int i = 1; i <= 11; ++i) {
                                byte step = (byte) i;
                                byte depth = (byte) getCell(computeBase(slot, lengthEstim) + 2 + step - 1, lengthEstim);
                                if (depth != 0) {
                                    Node origin;
                                    if (CityLogic.unparented) {
                                        origin = null;
                                    } else {
                                        origin = (Node) ofp.slots[8];
                                    }
                                    CityLogic.insertNode(new Node(ofp, step, depth, hyp, true, false), origin);
                                }
                            }
                            // Stats value 1 moves by 10, downward when the slot matches parity and
                            // upward otherwise.
                            int direc = matchesParity(slot, pgrm) ? -10 : 10;
                            Node cameraStructure = CityLogic.getStats(tsf);
                            CityLogic.setIntValue(1, getIntSlot0(1, cameraStructure) + direc, cameraStructure);
                        }
                    } else {
                        Node pgrm = movi;
                        Node tsf = CityLogic.getLayer(getActiveFrame(getCurrentContext()));
                        if (2 == slot) {
                            // For opcode 144, slot 2 only emits -5 and adds no score.
                            emitAll(-5, CityLogic.getEmitter(tsf));
                        } else {
                            int bonus;
                            if (slot != 2) {
                                // Rank 1, 2 and 3 give bonuses of 5, 10 and 15. Any other rank
                                // gives 0.
                                switch (CityLogic.getRank(slot, movi)) {
                                    case 1: {
                                        bonus = 5;
                                        break;
                                    }
                                    case 2: {
                                        bonus = 10;
                                        break;
                                    }
                                    case 3: {
                                        bonus = 15;
                                        break;
                                    }
                                    default: {
                                        bonus = 0;
                                        break;
                                    }
                                }
                            } else {
                                bonus = 0;
                            }
                            Node confirmKey = getCounterNode(tsf);
                            fillGridPositive(computeOffset(slot, pgrm), tsf);
                            CityLogic.addScore((byte) pgrm.kind, bonus, confirmKey);
                            int jitz = matchesParity(slot, pgrm) ? -10 : 10;
                            Node cameraStructure = CityLogic.getStats(tsf);
                            CityLogic.setIntValue(1, getIntSlot0(1, cameraStructure) + jitz, cameraStructure);
                        }
                        pgrm.flags = slot;
                    }
                    CityLogic.refresh(tstf);
                    CityLogic.dismiss(n);
                    wrp = true;
                }
                return wrp;
            }
            case 224: {
                // The child in slot 8 gets first chance before the dispatcher.
                if (n.slots[8] != null && matchesOp(ch, (Node) n.slots[8]) || dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext()))) {
                    return true;
                }
                return false;
            }
            case 227: {
                boolean handled = false;
                if (ch == 7) {
                    Node frame = getActiveFrame(getCurrentContext());
                    Node grid = CityLogic.getGrid(frame);
                    Node ctx = CityLogic.getDispatcher(getCurrentContext());
                    // Key 7 counts as handled even when sym is not a grid cell, so it never
                    // reaches the fallback dispatch.
                    handled = true;
                    int sym = CityLogic.getValue(2, (Node) n.slots[16]);
                    if (CityLogic.containsCell(sym, grid)) {
                        if (!CityLogic.keepSelection) {
                            CityLogic.setIntValue(0, sym, frame);
                        }
                        if (CityLogic.isAvailable()) {
                            // When available, re-choosing the selected value sends -100, and a
                            // different value sends 8. When unavailable, -98 is sent.
                            if (CityLogic.getSelectedValue(frame) == sym) {
                                dispatchCommand(-100, ctx);
                            } else {
                                dispatchCommand(8, ctx);
                            }
                        } else {
                            dispatchCommand(-98, ctx);
                        }
                    }
                }
                if (!handled && !dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext()))) {
                    return false;
                }
                return true;
            }
            default: {
                return dispatchCommand(ch, CityLogic.getDispatcher(getCurrentContext()));
            }
        }
    }

}
