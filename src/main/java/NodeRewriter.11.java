import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class NodeRewriter {

    /**
     * Allocates and links a child node for {@code n} based on its opcode. The opcode selects the branch; each branch instantiates a child of the appropriate type with fields derived from {@code n}.
     */
    public static void buildChildNode(Node n) {
        switch (n.opcode) {
            case 49:
                n.slots[2] = new Node(74);
                return;
            case 52: {
                boolean isZeroArg;
                // The byte cast keeps only the low 8 bits, so an argCount of 256 counts as zero.
                if ((byte) n.argCount == 0) {
                    isZeroArg = true;
                } else {
                    isZeroArg = false;
                }
                Node notKind = new Node(isZeroArg, n.kind != 0, 155);
                n.slots[2] = notKind;
                return;
            }
            case 88: {
                Node st = getCurrentContext();
                Node sp = getStatusPanel(st);
                Node sec = getSecondarySource(Engine.getImage(sp));
                Node src = getTarget(sec);
                Node expr = (Node) src.slots[0];
                Node neg = new Node(expr, 177);
                n.slots[2] = neg;
                return;
            }
            case 211: {
                Node st = getCurrentContext();
                Node sp = getStatusPanel(st);
                Node sec = getSecondarySource(Engine.getImage(sp));

                // While Engine.locked is set, the node is built with a null operand and slot 0 of
                // sec is not read.
                Node lhs = Engine.locked ? null : (Node) sec.slots[0];
                Node refRef = new Node(lhs, 176);
                n.slots[2] = refRef;
                return;
            }
            case 133: {
                // This case and the default write slot 5, while all others write slot 2.
                Node unlockOp = new Node((Node) n.slots[11], 244);
                n.slots[5] = unlockOp;
                return;
            }
            case 203: {
                Node st = getCurrentContext();
                Node sp = getStatusPanel(st);
                Node sec = getSecondarySource(Engine.getImage(sp));
                // A nonzero kind reads through getSource with op 132; zero reads through
                // Engine.getNext with op 128.
                if (n.kind != 0) {
                    Node src = getSource(sec);
                    Node dblNeg = new Node((Node) src.slots[0], 132, 62);
                    n.slots[2] = dblNeg;
                } else {
                    Node nxt = Engine.getNext(sec);
                    Node rev = new Node((Node) nxt.slots[0], 128, 62);
                    n.slots[2] = rev;
                }
                return;
            }
            case 186: {
                Node typeCast = new Node(66);
                n.slots[2] = typeCast;
                return;
            }
            case 85: {
                Node nullCheck = new Node(76);
                n.slots[2] = nullCheck;
                return;
            }
            case 150: {
                // This applies the same 8-bit truncation of argCount as case 52.
                Node valueOf = new Node((byte) n.argCount, n.kind != 0);
                n.slots[2] = valueOf;
                return;
            }
            case 127: {
                Node st = getCurrentContext();
                Node sp = getStatusPanel(st);
                Node sec = getSecondarySource(Engine.getImage(sp));
                Node nxt = Engine.getNext(sec);
                Node expr = (Node) nxt.slots[0];
                Node neg = new Node(expr, 241);
                n.slots[2] = neg;
                return;
            }
            case 175: {
                int tokenId = getIntSlot0(2, n);
                Node typeChk = new Node(tokenId, 239);
                n.slots[2] = typeChk;
                return;
            }
            case 202: {
                Node cast = new Node(124);
                n.slots[2] = cast;
                return;
            }
            default: {
                Node dflt = new Node(128);
                n.slots[5] = dflt;
                return;
            }
        }
    }

    /**
     * Reads element {@code index} of the int[] stored in slot 0 of {@code n}.
     */
    public static int getIntSlot0(int index, Node n) {
        int[] arr = (int[]) n.slots[0];
        return arr[index];
    }

    /**
     * Reads an int element from the int[] stored at slot 6 of {@code n}.
     */
    public static int getIntSlot6(int index, Node n) {
        int[] arr = (int[]) n.slots[6];
        return arr[index];
    }

    /**
     * Draws the drawable sprite entities of {@code canvas} whose direction falls on the given
     * {@code layer}: directions 0 and 3 belong to layer 1, all others to layer 0.
     *
     * @param graphics the drawing context passed through to each sprite draw call
     * @param layer    the layer to draw
     * @param canvas   the {@link Node} whose sprite children and draw target are used
     */
    public static void paintLayerSprites(Node graphics, byte layer, Node canvas) {
        Node sprites = (Node) canvas.slots[2];
        // The count is value 1 of the sprite node, and it is read again on every pass.
        for (int sceneIdx = 0; sceneIdx < getIntSlot0(1, sprites); sceneIdx++) {
            Node entity = (Node) ((Node[]) sprites.slots[3])[sceneIdx].slots[5];
            byte rotation = Engine.getDirection((Node) entity.slots[1]);
            int layer1;
            // Directions 0 and 3 go to layer 1, and every other direction goes to layer 0.
            if (rotation != 0 && rotation != 3) {
                layer1 = 0;
            } else {
                layer1 = 1;
            }
            if (layer == layer1 && Engine.isDrawable(entity)) {
                Node target = (Node) canvas.slots[5];
                int x;
                if (entity.opcode != 65) {
                    x = getIntSlot0(3, entity);
                } else {
                    x = getIntSlot0(9, entity);
                }
                // The anchor in values 1 and 2 is subtracted from the position. Example: x 100
                // with anchor 8 draws at 92.
                x -= getIntSlot0(1, entity);
                int y;
                if (entity.opcode != 65) {
                    y = getIntSlot0(4, entity);
                } else {
                    y = getIntSlot0(10, entity);
                }
                y -= getIntSlot0(2, entity);
                Sprite sprite = (Sprite) ((Node) entity.slots[2]).slots[5];
                beginPaint(graphics);
                int frame;
                if (entity.opcode != 94) {
                    frame = getIntSlot4(0, (Node) entity.slots[2]);
                } else {
                    // Opcode 94 takes its frame from the direction, two frames per direction. It
                    // steps one forward for state 1 and one back for state 2. Example: direction 2
                    // with state 2 gives frame 3, and direction 0 with state 2 gives -1, which
                    // wraps to 7.
                    frame = Engine.getDirection((Node) entity.slots[1]) * 2;
                    Node owner = (Node) entity.slots[1];
                    if ((Node) owner.slots[4] != null
                            && (Engine.readByteField((Node) owner.slots[4]) == 1
                                || Engine.readByteField((Node) owner.slots[4]) == 2)) {
                        int step;
                        if ((Node) owner.slots[4] != null && Engine.readByteField((Node) owner.slots[4]) == 2) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        frame += step;
                        if (frame < 0) {
                            frame = 7;
                        }
                    }
                }
                Engine.drawSprite(graphics, sprite, frame, x, y, target);
            }
        }
    }

    public static Node buildMenuEntry(int menuId, Node context) {
        // Contexts with opcode 242 bypass the table and always get Engine.createOp.
        if (context.opcode == 242) {
            return Engine.createOp(menuId, context);
        }
        Node menuItem = null;
        switch (menuId) {
            case -102: {
                simcitysocieties midlet = Engine.city;
                if ((Engine.getMoreGamesMode(midlet) == 2) ||
                        (Engine.getMoreGamesMode(midlet) == 3)) {
                    ((MIDlet) midlet).getAppProperty("MoreGames-WAP-URI");
                }
                break;
            }
            case -18: {
                // Mode 1 builds the same entry as case 13, and any other mode the same as case 12.
                if (Engine.getMoreGamesMode(Engine.city) == 1) {
                    Node menuItem2 = new Node(237);
                    initBuffers((byte) 11, 112, 64, 63, 0, 2, -96, 1, menuItem2);
                    menuItem = menuItem2;
                } else {
                    Node menuItem3 = new Node(23);
                    initSubNodes((byte) 19, 113, -102, -96, 22, 21, menuItem3);
                    menuItem = menuItem3;
                }
                break;
            }
            case 12: {
                Node menuItem4 = new Node(23);
                initSubNodes((byte) 19, 113, -102, -96, 22, 21, menuItem4);
                menuItem = menuItem4;
                break;
            }
            case 13: {
                Node menuItem5 = new Node(237);
                initBuffers((byte) 11, 112, 64, 63, 0, 2, -96, 1, menuItem5);
                menuItem = menuItem5;
                break;
            }
            case 10: {
                Engine.updateAll((Node) context.slots[1]);
                // The nested entry only feeds copyLinks. menuItem stays null, so this id still
                // falls through to Engine.createOp below.
                Node nav = buildMenuEntry(6, context);
                copyLinks(nav, context);
                break;
            }
            case 11: {
                Engine.updateAll((Node) context.slots[1]);
                Node op = buildMenuEntry(5, context);
                copyLinks(op, context);
                break;
            }
            case 4: {
                Node menuItem6 = new Node(224);
                Engine.setInt(1, 131, menuItem6);
                menuItem6.flags = 17;
                menuItem = menuItem6;
                break;
            }
            case 8: {
                Node menuItem7 = new Node(48);
                initSubNodes((byte) 23, 113, -98, -96, 16, 9, menuItem7);
                menuItem = menuItem7;
                break;
            }
            case 5: {
                Node menuItem8 = new Node(227);
                Engine.setInt(1, 137, menuItem8);
                menuItem8.flags = 21;
                menuItem = menuItem8;
                break;
            }
            case 9: {
                Node menuItem9 = new Node(23);
                initSubNodes((byte) 26, 113, -98, -96, 10, 11, menuItem9);
                menuItem = menuItem9;
                break;
            }
            case -16: {
                Node menuItem10 = new Node(23);
                initSubNodes((byte) 14, 113, -99, -96, 13, 9, menuItem10);
                menuItem = menuItem10;
                break;
            }
            case -15: {
                Node menuItem11 = new Node(23);
                initSubNodes((byte) 13, 113, -95, -96, 12, 7, menuItem11);
                menuItem = menuItem11;
                break;
            }
            case -20: {
                Node menuItem12 = new Node(23);
                initSubNodes((byte) 27, 113, -114, -96, 15, 9, menuItem12);
                menuItem = menuItem12;
                break;
            }
            case -5: {
                Node menuItem13 = new Node(173);
                initSubNodes((byte) 4, 113, -83, -84, 18, 19, menuItem13);
                menuItem = menuItem13;
                break;
            }
            case 6: {
                Node h = Engine.getHandler(getStatusPanel(getCurrentContext()));
                Node nodeRef = Engine.getNextSibling(h);
                Node menuItem14 = new Node(Engine.computeOffset(nodeRef), 82);
                menuItem = menuItem14;
                Engine.setInt(1, 138, menuItem);
                menuItem14.flags = 24;
                break;
            }
            case -9: {
                Node menuItem15 = new Node(133);
                Engine.setInt(1, 107, menuItem15);
                menuItem15.flags = 6;
                menuItem = menuItem15;
                break;
            }
            case -21: {
                Node menuItem16 = new Node(true, 153);
                Engine.setInt(1, 110, menuItem16);
                menuItem16.flags = 9;
                menuItem = menuItem16;
                break;
            }
            case -17: {
                Node menuItem17 = new Node(23);
                initSubNodes((byte) 15, 113, -100, -98, 14, 8, menuItem17);
                menuItem = menuItem17;
                break;
            }
        }
        // Ids without a case, and cases that leave menuItem null, get Engine.createOp.
        if (menuItem == null) {
            menuItem = Engine.createOp(menuId, context);
        }
        return menuItem;
    }

    /**
     * Reads an int element from the int[] stored at slot 4 of {@code n}.
     */
    public static int getIntSlot4(int index, Node n) {
        int[] arr = (int[]) n.slots[4];
        return arr[index];
    }

    /**
     * Reads element {@code index} of the short[] stored in slot 0 of {@code n}.
     */
    public static short getShortSlot0(int index, Node n) {
        short[] arr = (short[]) n.slots[0];
        return arr[index];
    }

    /**
     * Picks at random one of the five entries whose value in the current target is below -20 and
     * whose counter in slot 2 is not positive, and stores a new node for it in slot 0. Returns
     * {@code true} if slot 0 was already set or a node was built, {@code false} otherwise.
     */
    private static boolean tryAssignToken(Node node) {
        // An existing node in slot 0 is kept. Nothing is recalculated and depth is left as it was.
        if ((Node) node.slots[0] != null) {
            return true;
        }
        node.depth = 6;          // 6: no entry picked yet
        byte[] tokens = new byte[5];
        int count = 0;
        Node ctx = findTarget(Engine.getImage(getStatusPanel(getCurrentContext())));
        for (int i = 0; i < 5; i++) {
            byte idx = (byte) i;
            // Only values strictly below -20 qualify: -21 is a candidate, -20 is not.
            if (getIntSlot6(idx, ctx) < -20) {
                tokens[count++] = idx;
            }
        }
        if (count > 0) {
            byte[] eligible = new byte[5];
            int eCount = 0;
            for (int i = 0; i < count; i++) {
                byte idx = tokens[i];
                // A pick sets this counter to 3, so an entry stays ineligible until its counter is
                // 0 or less again.
                if (((int[]) node.slots[2])[idx] <= 0) {
                    eligible[eCount++] = idx;
                }
            }
            if (eCount > 0) {
                byte picked = eligible[Engine.randomShort((short) 0, (short) (eCount - 1))];
                // An entry whose count in slot 1 is already 2 gets no new node. Its index is kept
                // in depth and the method returns false.
                if (2 == ((byte[]) node.slots[1])[picked]) {
                    if ((byte) node.depth == 6) {
                        node.depth = picked;
                    }
                } else {
                    ((int[]) node.slots[2])[picked] = 3;
                    ((byte[]) node.slots[1])[picked]++;
                    // The slot is drawn from this entry's tier, which starts at sumTiers(picked)
                    // and holds as many live ids as slot 4 counts. Example: a tier start of 10
                    // with 3 ids left gives a slot among 10, 11 and 12.
                    int slot = Engine.randomShort((short) 0, (short) (((int[]) node.slots[4])[picked] - 1)) + sumTiers(picked);
                    int id = ((int[]) node.slots[3])[slot];
                    int tierStart = sumTiers(picked);
                    int width = tierWidth(picked);
                    // the last entry of the tier takes the place of the picked one
                    ((int[]) node.slots[3])[slot] = ((int[]) node.slots[3])[tierStart + width - 1];
                    ((int[]) node.slots[3])[tierStart + width - 1] = -1;
                    ((int[]) node.slots[4])[picked]--;
                    // When the tier runs out, buildIndex is called for this entry.
                    if (((int[]) node.slots[4])[picked] <= 0) {
                        buildIndex(picked, node);
                    }
                    // The id is offset by 34 plus the tier start. Example: a tier start of 10 and
                    // id 5 give 49.
                    Node built = new Node(picked, 34 + sumTiers(picked) + id, 144);
                    node.slots[0] = built;
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Refreshes the screen for the entry selected in slot 16 of {@code view}: sets its frame,
     * links its content, updates the flag widgets and rebuilds the child view in slot 15.
     * Entry 8 is handled separately from the others.
     */
    public static void updateScreen(Node view) {
        Node st = getCurrentContext();
        Node sp = getStatusPanel(st);

        int selected = Engine.getSlotInt(2, (Node) view.slots[16]);

        Engine.setFrame(((FrameData[]) view.slots[11])[selected], (Node) view.slots[14]);
        selectFrame(0, (Node) view.slots[14]);
        Node slot = ((Node[]) view.slots[20])[selected];
        linkNode(slot, (Node) view.slots[23]);

        if (selected != 8 && Engine.getFlag(selected, Engine.getHandler(sp))) {
            Node content = (Node) Engine.getObject(52, (Node) view.slots[4]);
            linkNode(new Node(content, 163), (Node) view.slots[23]);
        }

        Node handler = Engine.getHandler(sp);
        boolean active;
        boolean flagged;
        boolean redraw;
        // Entry 8 is never flagged and always counts as needing a redraw. It therefore always
        // takes path 51, and the widget in slot 19 gets false.
        if (selected != 8) {
            active = isReadyFor(sp) && Engine.getSize(sp) == selected;
            flagged = Engine.getFlag(selected, handler);
            redraw = Engine.needsRedraw(selected, handler);
        } else {
            active = canInline(sp);
            flagged = false;
            redraw = true;
        }

        // Unflagged entries finalize the node in slot 25 before the widgets are set.
        if (!flagged) {
            finalizeNode2((Node) view.slots[25]);
        }
        Engine.setFlag(active, (Node) view.slots[13]);
        Engine.setFlag(flagged, (Node) view.slots[12]);
        Engine.setFlag(!redraw, (Node) view.slots[19]);
        applyPath(true, redraw ? 51 : 50, view);

        // linkChildren fills result. Its depth, read after the layout steps, decides the flag on
        // slot 17.
        Node result = new Node(100);
        linkChildren((Node) view.slots[15], ((Node[]) view.slots[21])[selected], true, result);
        attachChild(Engine.getSelectedChild((Node) view.slots[24]), (Node) view.slots[15], (Node) view.slots[10]);
        Engine.adjustPosition((Node) view.slots[15]);

        Engine.applyFlag(result.depth != 0, (Node) view.slots[17]);
        Engine.refreshBars((Node) view.slots[17]);
    }

    /**
     * Moves the selection of a list widget by {@code delta}. Lists of opcode 70 step through their
     * entries, optionally wrapping and skipping disabled entries; other lists scroll to the next
     * item in the given direction. Notifies the widget via {@link Engine#processChain} when the
     * selection changes.
     */
    public static void moveSelection(int delta, boolean commit, Node list) {
        if (list.opcode == 70) {
            int start = Engine.getSlotInt(2, list);
            int index = start;
            int count = Engine.getSlotInt(1, list);
            short wrap = getShortSlot0(7, list);
            short skipDisabled = getShortSlot0(8, list);

            // Each step moves by delta and wraps at both ends. Wrapping to exactly 0 or count-1
            // assumes delta is 1 or -1.
            do {
                index += delta;
                int unwrapped = index;
                if (index < 0) {
                    index = count - 1;
                }

                if (index >= count) {
                    index = 0;
                }

                // With wrap on, coming back round to the start index stops the search, so the loop
                // ends even when every entry is disabled.
                if (wrap != 0) {
                    if (index == start) {
                        break;
                    }
                } else if (index != unwrapped) {
                    // With wrap off, crossing an end undoes the step. Example: with 5 entries at
                    // index 4, delta 1 gives 5, which wraps to 0 and is put back to 4. If skipping
                    // is on and that entry is disabled, the current selection from value 2 is used
                    // instead.
                    index = unwrapped - delta;
                    if (skipDisabled != 0 && getShortSlot0(5, ((Node[]) list.slots[6])[index]) == 0) {
                        index = Engine.getSlotInt(2, list);
                    }
                    break;
                }
            } while (skipDisabled != 0 && getShortSlot0(5, ((Node[]) list.slots[6])[index]) == 0);

            if (commit) {
                // Value 2 is first reset to value 3 when they differ, and then setMode gets the
                // new index. Only this path notifies through processChain.
                if (Engine.getSlotInt(3, list) != Engine.getSlotInt(2, list)) {
                    setSlotIndex(2, Engine.getSlotInt(3, list), list);
                }

                Engine.setMode(index, true, list);
                Engine.processChain(list, -112, 0, list);
            } else {
                // Without commit, only value 2 moves and nothing is notified.
                setSlotIndex(2, index, list);
            }
        } else {
            int found = -1;
            short[] offset = new short[2];
            Node[] items = (Node[]) list.slots[6];
            int i;
            // Any delta other than 1 scans backwards from the last item. The first flagged item
            // with a positive offset (forward scan) or a negative offset (backward scan) is taken.
            if (delta == 1) {
                for (i = 0; i < Engine.getSlotInt(1, list); ++i) {
                    Engine.computeScrollOffset(offset, items[i], true, (Node) list.slots[9]);
                    if (offset[1] > 0 && isFlagged(items[i])) {
                        found = i;
                        break;
                    }
                }
            } else {
                for (i = Engine.getSlotInt(1, list) - 1; i >= 0; --i) {
                    Engine.computeScrollOffset(offset, items[i], false, (Node) list.slots[9]);
                    if (offset[1] < 0 && isFlagged(items[i])) {
                        found = i;
                        break;
                    }
                }
            }

            if (found >= 0) {
                if (items[found] instanceof Node && Engine.isLinked(((Node) items[found]).opcode, (short) 7)) {
                    Layout layout = (Layout) items[found].slots[3];
                    Node scroller = (Node) list.slots[9];
                    int handle = getHandle(layout);
                    // Example: size 20, handle 4 and delta -1 scroll by -24. The result is cast to
                    // short.
                    offsetPosition((short) 0, (short) (delta * (layout.size + handle)), scroller);
                } else {
                    Engine.applyShortsAndRun(items[found], delta == 1, (Node) list.slots[9]);
                }

                updateSelection(list);
                Engine.processChain(list, -112, 0, list);
            }
        }

    }

    /**
     * Updates the position slots of {@code entity}. Opcodes 94 and 147 only lay out their sprites;
     * opcode 65 also places itself on its grid cell according to its frame data and direction;
     * all other entities copy their short values 3 and 4 into their primary values.
     */
    public static void layoutCellPosition(Node entity) {
        switch (entity.opcode) {
            case 94:
            case 147:
                Engine.layoutSprites(entity);
                break;
            case 65: {
                Engine.layoutSprites(entity);
                Node frameData = (Node) ((Node) entity.slots[1]).slots[4];
                byte angle = Engine.getDirection((Node) entity.slots[1]);
                int gridX = Engine.getColumn((Node) entity.slots[1]);
                int gridY = Engine.getValueOrDefault((Node) entity.slots[1]);
                // Without frame data the method returns after laying out sprites, so values 3 to 6
                // keep their old contents. The grid lookups above still run.
                if (frameData == null) {
                    return;
                }
                switch (Engine.readByteField(frameData)) {
                    case 5: {
                        // Grid to screen is x = 16*gridX - 7*gridY and y = 4*gridX + 14*gridY.
                        // Example: cell (2, 3) gives x 11 and y 50 before the offset is added.
                        // Here the offset is the mean of both variants, truncated toward zero, so
                        // 3 and -6 give -1.
                        Engine.setInt(7, gridX * 16 - gridY * 7 + (Engine.getOffsetX(angle, true, entity) + Engine.getOffsetX(angle, false, entity)) / 2, entity);
                        Engine.setInt(8, gridX * 4 + gridY * 14 + (Engine.getOffsetY(angle, true, entity) + Engine.getOffsetY(angle, false, entity)) / 2, entity);
                        break;
                    }
                    case 4: {
                        // Type 4 adds a fixed 8 and 7 instead of direction offsets.
                        Engine.setInt(7, gridX * 16 - gridY * 7 + 8, entity);
                        Engine.setInt(8, gridX * 4 + gridY * 14 + 7, entity);
                        break;
                    }
                    case 6: {
                        // Type 6 turns the direction one step forward, with 3 wrapping to 0,
                        // before reading offsets. Type 7 below turns it one step back.
                        switch (angle) {
                            case 0:
                                angle = 1;
                                break;
                            case 1:
                                angle = 2;
                                break;
                            case 2:
                                angle = 3;
                                break;
                            case 3:
                                angle = 0;
                                break;
                            default:
                                break;
                        }
                        Engine.setInt(7, gridX * 16 - gridY * 7 + (Engine.getOffsetX(angle, true, entity) + Engine.getOffsetX(angle, false, entity)) / 2, entity);
                        Engine.setInt(8, gridX * 4 + gridY * 14 + (Engine.getOffsetY(angle, true, entity) + Engine.getOffsetY(angle, false, entity)) / 2, entity);
                        break;
                    }

                    case 8: {
                        // Type 8 uses only the false variant of the offsets, not the mean.
                        Engine.setInt(7, gridX * 16 - gridY * 7 + Engine.getOffsetX(angle, false, entity), entity);
                        Engine.setInt(8, gridX * 4 + gridY * 14 + Engine.getOffsetY(angle, false, entity), entity);
                        break;
                    }
                    case 7: {
                        switch (angle) {
                            case 0:
                                angle = 3;
                                break;
                            case 1:
                                angle = 0;
                                break;
                            case 2:
                                angle = 1;
                                break;
                            case 3:
                                angle = 2;
                                break;
                            default:
                                break;
                        }
                        Engine.setInt(7, gridX * 16 - gridY * 7 + (Engine.getOffsetX(angle, true, entity) + Engine.getOffsetX(angle, false, entity)) / 2, entity);
                        Engine.setInt(8, gridX * 4 + gridY * 14 + (Engine.getOffsetY(angle, true, entity) + Engine.getOffsetY(angle, false, entity)) / 2, entity);
                        break;
                    }

                }
                // Values 7 and 8 are copied to 5 and 3 and to 6 and 4 for every frame type. Types
                // not handled above copy whatever 7 and 8 held before.
                int i1 = getIntSlot0(7, entity);
                Engine.setInt(5, i1, entity);
                Engine.setInt(3, i1, entity);

                int i2 = getIntSlot0(8, entity);
                Engine.setInt(6, i2, entity);
                Engine.setInt(4, i2, entity);
                break;
            }
            default: {
                entity.flags = 0;
                setPrimaryValue(1, getShortSlot0(3, entity), entity);
                setPrimaryValue(2, getShortSlot0(4, entity), entity);
                entity.kind = 1;
                break;
            }
        }
    }

    /**
     * Starts the media player held in slot 0 of {@code n}.
     * <p/>
     * If the player is in state 200, it is first prefetched into one of the four slots of the
     * shared player pool: an empty slot is taken if allowed, otherwise the occupied slot with the
     * lowest score (its use counter, plus a large penalty for a different source) is freed. After a
     * failure, empty slots are no longer taken. The player is then started if it is in state 300,
     * its flags are 0 and the root's chained flag is not set.
     */
    public static void startPlayback(Node n) {
        Node state = (Node) n.slots[0];
        if (Engine.getPlayerState(state) == 200) {
            Node mp = (Node) n.slots[0];
            // The code below casts slot 2 to Player and calls getState on it. startPlayer is
            // called only when that slot is null.
            if ((Player) mp.slots[2] == null) {
                startPlayer(mp);
            }
            Node snap = getRoot();
            int allowEmptySlot = 1;
            boolean success = false;
            while (!success) {
                acquireLock();
                attempt: {
                    try {
                        // 300 is Player.PREFETCHED. A player that is already prefetched skips the
                        // pool entirely, and the pass counts as a success.
                        if (((Player) mp.slots[2]).getState() != 300) {
                            Node ctx = (Node) snap.slots[0];
                            String url = (String) mp.slots[1];
                            int useEmpty = allowEmptySlot;
                            int bestScore = Integer.MAX_VALUE;
                            int bestSlot = -1;
                            Node[] pool = (Node[]) ctx.slots[1];
                            acquireLock();
                            int pi = 0;
                            // Scans the four pool slots. The first empty slot is taken at once if
                            // empty slots are allowed; otherwise the occupied slot with the lowest
                            // score is chosen after the scan. Every exit from pick releases
                            // exactly the lock taken just before the scan.
                            while (true) {
                                int chosen;
                                pick: {
                                    if (pi < 4) {
                                        if (pool[pi] != null) {
                                            int score = ((int[]) ctx.slots[2])[pi];
                                            int urlPenalty;
                                            if ((String) pool[pi].slots[1] == url) {
                                                urlPenalty = 0;
                                            } else {
                                                // The penalty is 0x70000000, so a slot holding a
                                                // different source only wins when no same-source
                                                // slot scores lower. Example: a same-source slot
                                                // stamped 900 scores 900, and a different-source
                                                // slot stamped 5 scores 1879048197. This ordering
                                                // holds while stamps stay below 268435455, where the
                                                // sum reaches Integer.MAX_VALUE.
                                                urlPenalty = 1879048192;
                                            }
                                            int totalScore = score + urlPenalty;
                                            if (totalScore < bestScore) {
                                                bestScore = totalScore;
                                                bestSlot = pi;
                                            }
                                            pi++;
                                            continue;
                                        }
                                        if (useEmpty == 0) {
                                            pi++;
                                            continue;
                                        }
                                        // An empty slot needs no eviction, and this release
                                        // matches the acquire before the scan.
                                        Engine.releaseLock();
                                        chosen = pi;
                                    } else if (bestSlot != -1) {
                                        Node victim = pool[bestSlot];
                                        // Only entry 0 of the root's layout array is checked. When
                                        // its owner is the victim, the victim is detached and its
                                        // player deallocated under an extra lock. Both that lock
                                        // and the scan lock are then released, and any Throwable
                                        // is ignored so the slot is still reused.
                                        for (int ctIdx = 0; ctIdx < 1; ctIdx++) {
                                            if (((Layout[]) getRoot().slots[1])[ctIdx].owner.node == victim) {
                                                acquireLock();
                                                try {
                                                    removeChild(victim, (Node) getRoot().slots[0]);
                                                    ((Player) victim.slots[2]).deallocate();
                                                } catch (Throwable ignored) {
                                                }
                                                Engine.releaseLock();
                                                Engine.releaseLock();
                                                chosen = bestSlot;
                                                break pick;
                                            }
                                        }
                                        // A victim not owned by entry 0 is handed to
                                        // Engine.releaseVictim instead.
                                        Engine.releaseVictim(victim);
                                        Engine.releaseLock();
                                        chosen = bestSlot;
                                    } else {
                                        Engine.releaseLock();
                                        chosen = bestSlot;
                                    }
                                }
                                // The result is -1 only when there is no usable occupied slot and
                                // empty slots are not allowed. The pass then ends as a success
                                // without prefetching, so the start at the end is skipped unless
                                // the player already reports state 300.
                                if (chosen == -1) {
                                    break;
                                }
                                ((Player) mp.slots[2]).prefetch();
                                // Write the player into the chosen slot, then bump the use counter.
                                Node dp2 = (Node) snap.slots[0];
                                acquireLock();
                                ((Node[]) dp2.slots[1])[chosen] = mp;
                                // The slot is stamped with the global counter before it is
                                // incremented, so a lower stamp means an earlier placement.
                                // Example: counter 7 gives the slot 7 and leaves the counter at 8.
                                final int[] counters = (int[]) dp2.slots[2];
                                int tc = getIntSlot0(0, dp2);
                                Engine.setInt(0, tc + 1, dp2);
                                counters[chosen] = tc;
                                Engine.releaseLock();
                                break attempt;
                            }
                        }
                        success = true;
                    } catch (Throwable throwable2) {
                        // A failed prefetch or eviction forbids empty slots, so every retry must
                        // evict an occupied slot. The loop repeats until a pass runs without
                        // throwing.
                        allowEmptySlot = 0;
                    }
                }

                // Releases the lock taken at the start of this pass, on success and on failure
                // alike.
                Engine.releaseLock();
            }
        }

        acquireLock();
        try {
            // Starting requires state 300, flags 0 and no chained flag on the root. A Throwable
            // from start is ignored, and the lock is released either way.
            if (Engine.getPlayerState((Node) n.slots[0]) == 300 && n.flags == 0 && !checkChainedFlag(getRoot())) {
                ((Player) ((Node) n.slots[0]).slots[2]).start();
            }
        } catch (Throwable ignored) {
        }
        Engine.releaseLock();
    }

}
