/**
 * Holds shared static render state and the renderCommand dispatcher, which draws one command node
 * according to its opcode.
 */
public final class CityLogic {
    public static boolean paused;
    public static Settings renderer;
    public static boolean dirty;
    public static int[] alpha;
    public static boolean dirty2;
    public static Node rootNode;
    public static boolean dirty3;
    public static Node rootNode2;
    public static boolean dirty4;
    public static boolean dirty5;
    public static boolean dirty6;

    public static void applyDefaultFrame(Node node) {
        NodeRewriter.setIntSlot(1, 0, node);
    }

    /**
     * slots[2] must hold an int array. An index outside it throws ArrayIndexOutOfBoundsException.
     */
    public static void setArrayEntry(int index, int value, Node node) {
        ((int[]) node.slots[2])[index] = value;
    }

    /**
     * Draws one command onto the canvas according to its opcode. Unknown opcodes fall back to
     * renderDefault, and opcode 97 renders some child commands recursively.
     */
    public static void renderCommand(Node canvas, Node cmd) {
        switch (cmd.opcode) {
            case 1:
                drawTile(canvas, 0, 0, 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 1, 5, 0, NodeRewriter.shortParam(3, cmd), 16, true, false, cmd);
                drawTile(canvas, 2, NodeRewriter.shortParam(4, cmd), 0, cmd);
                return;
            case 7: {
                Node textNode = (Node) cmd.slots[4];
                Layout layout = (Layout) cmd.slots[3];
                if (!NodeRewriter.isBlank(textNode)) {
                    if (layout == null) {
                        return;
                    }
                    // The line-by-line path runs only when short param 1 is nonzero and there is
                    // more than one break. breakindexes needs breakCount + 1 entries, and breakx
                    // needs breakCount entries.
                    if (NodeRewriter.shortParam(1, cmd) != 0 && NodeRewriter.shortParam(4, cmd) > 1) {
                        // multi-line text: draw only the lines that fall inside the clip rows
                        short[] breakindexes = (short[]) cmd.slots[5];
                        short breakCount = NodeRewriter.shortParam(4, cmd);
                        short startX = cmd.kind;
                        short startY = cmd.argCount;
                        short width = NodeRewriter.shortParam(0, cmd);
                        short height = cmd.flags;
                        short startLineIndex = NodeRewriter.shortParam(3, cmd);
                        byte alignType = (byte) NodeRewriter.shortParam(2, cmd);
                        short[] breakx = (short[]) cmd.slots[6];
                        if (layout == null) {
                            return;
                        }
                        int fontHeight = NodeRewriter.fontHeight(layout);
                        int firstLineHeight = fontHeight;
                        int lineHeight = fontHeight + layout.lineSpacing;
                        short x = (short) (startX + NodeRewriter.shortParam(1, canvas));
                        short offsetY = NodeRewriter.shortParam(2, canvas);
                        short y = (short) (startY + offsetY);
                        // This horizontal fit test uses 16-bit arithmetic, so it wraps the same
                        // way as the stored coordinates.
                        boolean insideX = x >= canvas.kind
                                && (short) (x + width - 1) <= (short) (canvas.kind + NodeRewriter.shortParam(0, canvas) - 1);
                        short clipTop = canvas.argCount;
                        short clipBottom = (short) (canvas.argCount + canvas.flags - 1);
                        short textBottom = (short) (y + height - 1);
                        // This counts the rows of the text block that lie above the clip top.
                        int hiddenRows = clipTop - y;
                        int startLine = startLineIndex;
                        int visibleTop = y;
                        if (hiddenRows > 0) {
                            visibleTop = y + hiddenRows;
                            // Whole lines hidden above the clip are skipped. For example, with
                            // fontHeight 10 and lineSpacing 2 (lineHeight 12) and 30 hidden rows,
                            // startLine is startLineIndex + 1 + 20 / 12, which is two lines on.
                            // Once lines are skipped, the first drawn line counts as a full
                            // lineHeight.
                            if (hiddenRows > fontHeight) {
                                startLine = startLineIndex + 1 + (hiddenRows - fontHeight) / lineHeight;
                                firstLineHeight = lineHeight;
                            }
                        }
                        // Nothing is drawn when the clip hides every line.
                        if (startLine > breakCount - 1) {
                            return;
                        }
                        short visibleBottom = textBottom;
                        if (textBottom > clipBottom) {
                            visibleBottom = clipBottom;
                        }
                        int yOffset = (startLine - startLineIndex) * lineHeight;
                        // Subtracting the canvas offset back makes lineY equal startY + yOffset.
                        // Text is drawn in command coordinates, as in the single-line path.
                        short lineY = (short) (y - NodeRewriter.shortParam(2, canvas) + yOffset);
                        int top = visibleTop - offsetY;
                        int bottom = visibleBottom - offsetY;
                        int index = startLine;
                        int lineTop = startY + yOffset;
                        int lineBottom = lineTop + firstLineHeight;
                        // At least one line is drawn. The loop stops after the last break, or once
                        // the next line starts below the visible bottom.
                        do {
                            // Depth is 1 only while drawing a line that lies wholly inside the
                            // clip. It is reset to 0 after the loop so later commands do not
                            // inherit it.
                            canvas.depth = (short) (insideX && lineTop >= top && lineBottom - 1 <= bottom ? 1 : 0);
                            int length = breakindexes[index + 1] - breakindexes[index];
                            NodeRewriter.drawTextRange(canvas, textNode, (short) (startX + interpolate(alignType, width, breakx[index])), lineY, breakindexes[index], length, layout);
                            lineY += lineHeight;
                            index++;
                            // Lines after the first advance by lineHeight, while the first may
                            // span only fontHeight.
                            lineTop = lineBottom;
                            lineBottom += lineHeight;
                        } while (index < breakCount && lineTop <= bottom);
                        canvas.depth = 0;
                        return;
                    }
                    short startX = cmd.kind;
                    short startY = cmd.argCount;
                    short width = NodeRewriter.shortParam(0, cmd);
                    short height = cmd.flags;
                    byte alignType = (byte) NodeRewriter.shortParam(2, cmd);
                    int length = cStringLength((byte[]) ((Node) cmd.slots[4]).slots[0]);
                    short xPos = ((short[]) cmd.slots[6])[0];
                    // A leading zero byte means empty text, and nothing is drawn.
                    if (((byte[]) textNode.slots[0])[0] == 0) {
                        return;
                    }
                    short startx = (short) (startX + NodeRewriter.shortParam(1, canvas));
                    short starty = (short) (startY + NodeRewriter.shortParam(2, canvas));
                    short rectX = canvas.kind;
                    short rectY = canvas.argCount;
                    short rectWidth = NodeRewriter.shortParam(0, canvas);
                    short rectHeight = canvas.flags;
                    // Text wholly inside the clip draws with depth 1.
                    if (startx >= rectX && starty >= rectY && (short) (startx + width - 1) <= (short) (rectX + rectWidth - 1)
                            && (short) (starty + height - 1) <= (short) (rectY + rectHeight - 1)) {
                        canvas.depth = 1;
                    } else {
                        // This overlap test uses int arithmetic and >=, so text that only touches
                        // the clip edge still draws.
                        boolean visible = startx + width >= rectX && starty + height >= rectY
                                && rectX + rectWidth >= startx && rectY + rectHeight >= starty;
                        if (!visible) {
                            return;
                        }
                    }
                    // The unshifted startY is passed here, not starty.
                    NodeRewriter.drawTextRange(canvas, textNode, (short) (startX + interpolate(alignType, width, xPos)), startY, 0, length, layout);
                    canvas.depth = 0;
                }
                return;
            }
            case 10: {
                NodeRewriter.renderBase(canvas, cmd);
                // Sprites and footprints are drawn only when the screen's argCount is 0.
                if (NodeRewriter.screenOf(NodeRewriter.currentContext()).argCount == 0) {
                    Node scene = (Node) cmd.slots[3];
                    Node view = (Node) scene.slots[9];
                    int offsetX = computeOffsetY(view);
                    int offsetY = NodeRewriter.getViewTop(view);
                    for (int i = 0; i < getIntValue(0, scene); i++) {
                        Node item = ((Node[]) scene.slots[12])[i];
                        Node sprite = ((Node[]) scene.slots[14])[i];
                        if (NodeRewriter.isVisible(sprite)) {
                            short spriteIndex = ((short[]) scene.slots[15])[i];
                            int screenX = getShortC(sprite) - offsetX;
                            int screenY = getShortA(sprite) - offsetY + 249 - getShortF(sprite);
                            short spriteWidth = getShort0(sprite);
                            short spriteHeight = getShortF(sprite);
                            int left = screenX - 81;
                            int top = screenY - 231;
                            int clipLeft;
                            // The clip's left edge is clamped to 0.
                            if ((clipLeft = left + 96) < 0) {
                                clipLeft = 0;
                            }
                            // Each sprite is drawn in two passes with different clip rectangles:
                            // first the part 96 pixels right of left, then the leftmost 96 pixels.
                            // The heights are reduced by rowCount times 14 and times 4
                            // respectively.
                            NodeRewriter.setLayerClip(canvas, clipLeft, top, spriteWidth - 96,
                                    spriteHeight - rowCount(spriteIndex, NodeRewriter.levelOf(NodeRewriter.worldOf(NodeRewriter.currentContext()))) * 14, scene);
                            boolean drawn = NodeRewriter.drawLayerSprite(canvas, ((FrameData[]) scene.slots[2])[spriteIndex], left, top, scene);
                            NodeRewriter.setLayerClip(canvas, left, top, 96,
                                    spriteHeight - rowCount(spriteIndex, NodeRewriter.levelOf(NodeRewriter.worldOf(NodeRewriter.currentContext()))) * 4, scene);
                            if (!NodeRewriter.drawLayerSprite(canvas, ((FrameData[]) scene.slots[2])[spriteIndex], left, top, scene) && drawn) {}
                        } else {
                            // A sprite that is not visible marks its item with depth 1.
                            item.depth = 1;
                        }
                        Node clip = (Node) scene.slots[7];
                        // The scene clip is restored before the footprint tiles are drawn.
                        NodeRewriter.setClip(getShortC(clip), getShortA(clip), getShort0(clip), getShortF(clip), canvas);
                        for (int row = 0; row < NodeRewriter.intParam(3, item); row++) {
                            for (int col = 0; col < NodeRewriter.intParam(3, item); col++) {
                                // isometric tile offset within the item's footprint
                                short tileX = (short) (NodeRewriter.intParam(4, item) - offsetX + (-col * 16 - -row * 7));
                                // Each column step moves a tile 16 left and 4 up, and each row
                                // step moves it 7 right and 14 up. Row 1, column 1 lands 9 left
                                // and 18 up.
                                short tileY = (short) (NodeRewriter.intParam(5, item) - offsetY + (-col * 4 + -row * 14));
                                // A frame index of -1 means the item has no frame in that layer.
                                if (NodeRewriter.intParam(1, item) != -1) {
                                    FrameData frames = (FrameData) item.slots[1];
                                    NodeRewriter.drawFrame(NodeRewriter.intParam(1, item), canvas, tileX, tileY, (short) 0, (short) 0, false, false, frames);
                                }
                                if (NodeRewriter.intParam(2, item) != -1) {
                                    FrameData frames = (FrameData) item.slots[1];
                                    NodeRewriter.drawFrame(NodeRewriter.intParam(2, item), canvas, tileX, tileY, (short) 0, (short) 0, false, false, frames);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 35:
                // The panel fill comes first so the border tiles drawn after it lie on top.
                fillPanel((short) 12, (short) 14, NodeRewriter.shortParam(12, cmd), NodeRewriter.shortParam(10, cmd), true, 107, 162, 239, canvas);
                NodeRewriter.drawStretchedTile(canvas, 10, 0, 14, 12, NodeRewriter.shortParam(8, cmd), false, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 12, NodeRewriter.shortParam(9, cmd), 14, 12, NodeRewriter.shortParam(8, cmd), false, true, cmd);
                drawTile(canvas, 15, 0, 0, cmd);
                drawTile(canvas, 19, NodeRewriter.shortParam(11, cmd), 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 17, 12, 0, NodeRewriter.shortParam(12, cmd), 14, true, false, cmd);
                drawTile(canvas, 21, 0, 7, cmd);
                drawTile(canvas, 23, NodeRewriter.shortParam(7, cmd), 7, cmd);
                drawTile(canvas, 4, 0, NodeRewriter.shortParam(3, cmd), cmd);
                drawTile(canvas, 8, NodeRewriter.shortParam(4, cmd), NodeRewriter.shortParam(3, cmd), cmd);
                NodeRewriter.drawStretchedTile(canvas, 6, 12, NodeRewriter.shortParam(6, cmd), NodeRewriter.shortParam(5, cmd), 20, true, false, cmd);
                return;
            case 36:
                NodeRewriter.renderBase(canvas, cmd);
                return;
            case 40:
                NodeRewriter.drawStretchedTile(canvas, 9, 0, 14, 3, NodeRewriter.shortParam(8, cmd), false, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 11, NodeRewriter.shortParam(9, cmd), 14, 3, NodeRewriter.shortParam(8, cmd), false, true, cmd);
                drawTile(canvas, 14, 0, 0, cmd);
                drawTile(canvas, 18, NodeRewriter.shortParam(10, cmd), 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 16, 12, 0, NodeRewriter.shortParam(11, cmd), 3, true, false, cmd);
                drawTile(canvas, 20, 0, 7, cmd);
                drawTile(canvas, 22, NodeRewriter.shortParam(7, cmd), 7, cmd);
                drawTile(canvas, 3, 0, NodeRewriter.shortParam(3, cmd), cmd);
                drawTile(canvas, 7, NodeRewriter.shortParam(4, cmd), NodeRewriter.shortParam(3, cmd), cmd);
                NodeRewriter.drawStretchedTile(canvas, 5, 12, NodeRewriter.shortParam(6, cmd), NodeRewriter.shortParam(5, cmd), 3, true, false, cmd);
                return;
            case 81:
                // slots[3] must hold at least three shorts.
                fillPanel(cmd.kind, cmd.argCount, NodeRewriter.shortParam(0, cmd), cmd.flags, NodeRewriter.shortParam(1, cmd) != 0,
                        ((short[]) cmd.slots[3])[0], ((short[]) cmd.slots[3])[1], ((short[]) cmd.slots[3])[2], canvas);
                return;
            case 97: {
                if (!NodeRewriter.isActive(cmd))
                    return;
                Node nn = NodeRewriter.redrawFlagOf(NodeRewriter.worldOf(NodeRewriter.currentContext()));
                short viewHeight = getShortF((Node) cmd.slots[19]);
                boolean flag2 = viewHeight != NodeRewriter.shortParam(8, cmd);
                // The view height is stored so the next frame can detect a change by comparing
                // against it.
                NodeRewriter.setShortParam(8, viewHeight, cmd);
                boolean flag3 = getIntValue(0, (Node) ((Node) cmd.slots[8]).slots[3]) > 0;
                // A full redraw is needed when any of these holds: a pending request in short
                // param 5, a nonzero depth on the world's redraw-flag node, a changed view height,
                // a nonzero count under slots[8], or a zero first int param on slots[9].
                boolean flag = NodeRewriter.shortParam(5, cmd) != 0 || nn.depth != 0 || flag2 || flag3 || NodeRewriter.intParam(0, (Node) cmd.slots[9]) == 0;
                // Both redraw requests are cleared every frame, whether or not they triggered a
                // full redraw.
                NodeRewriter.setShortParam(5, (short) 0, cmd);
                nn.depth = 0;
                Node n1 = (Node) cmd.slots[10];
                Node m1 = (Node) n1.slots[6];
                int height = getHeightValue(m1);
                int width = getWidthValue2(m1);
                int levH = gridSize((Node) n1.slots[6]) - 1;
                int[][] levX = (int[][]) n1.slots[7];
                int[][] levY = (int[][]) n1.slots[8];
                int baseX = height * 16 - width * 7 - computeOffsetY((Node) n1.slots[5]) - 81;
                int baseY = width * 14 + height * 4 - NodeRewriter.getViewTop((Node) n1.slots[5]) - 231;
                FrameData frames = (FrameData) (Listener) n1.slots[4];
                short gridX = (short) (baseX + levX[levH][0] + NodeRewriter.frameOffsetX(2, frames));
                short gridY = (short) (baseY + levY[levH][levH] + getEntryHigh(1, frames));
                short gridW = (short) (baseX + levX[0][levH] + NodeRewriter.frameOffsetX(0, frames) + NodeRewriter.frameWidth(0, frames) - gridX);
                short gridH = (short) (baseY + levY[0][0] + getEntryHigh(3, frames) + getEntryLow(3, frames) - gridY);
                // This is the bounding rectangle of the grid's outer corners, taken from the last
                // row and column of the level offset tables.
                short[] minMax = copy4(NodeRewriter.makeRect(gridX, gridY, gridW, gridH));
                Node nd2 = findRootNode((Node) cmd.slots[10]);
                // In state 1 the rectangle grows to cover the selected sprite, so a moving
                // selection is repainted too.
                if (nd2 != null && NodeRewriter.getState(nd2) == 1) {
                    Node cur_shape = (Node) cmd.slots[8];
                    int offsetX = computeOffsetY((Node) cur_shape.slots[4]);
                    int offsetY = NodeRewriter.getViewTop((Node) cur_shape.slots[4]);
                    int wv = getPrimaryValue(nd2);
                    int hv = getValueOrDefault(nd2);
                    int basex = wv * 16 - hv * 7 - offsetX - 81;
                    int basey = wv * 4 + hv * 14 - offsetY - 231;
                    Node city_shapes = (Node) cur_shape.slots[3];
                    short zIndex = NodeRewriter.spriteIndex(nd2);
                    FrameData cs = ((FrameData[]) city_shapes.slots[2])[zIndex];

                    short[] result = copy4(NodeRewriter.makeRect((short) (basex + NodeRewriter.frameOffsetX(0, cs)), (short) (basey + getEntryHigh(0, cs)), NodeRewriter.frameWidth(0, cs), getEntryLow(0, cs)));

                    // grow the dirty rectangle to also cover the selected sprite
                    short x1 = minMax[0];
                    short y1 = minMax[1];
                    short w1 = minMax[2];
                    short h1 = minMax[3];
                    short x2 = result[0];
                    short y2 = result[1];
                    short w2 = result[2];
                    short h2 = result[3];
                    // The union is computed in 16-bit arithmetic, so coordinates past the short
                    // range wrap.
                    short rx = x1 < x2 ? x1 : x2;
                    short ry = y1 < y2 ? y1 : y2;
                    short r2X = (short) (x1 + w1);
                    if ((short) (x2 + w2) > r2X) r2X = (short) (x2 + w2);
                    short r2W = (short) (r2X - rx);
                    short r2Y = (short) (y1 + h1);
                    if ((short) (y2 + h2) > r2Y) r2Y = (short) (y2 + h2);
                    copyShorts(NodeRewriter.makeRect(rx, ry, r2W, (short) (r2Y - ry)), minMax);
                }
                short[] oldBounds = copy4(minMax);
                // The current bounds are saved before they are narrowed, so they can be put back
                // after drawing.
                short[] newBounds = copy4(NodeRewriter.getBounds((Node) cmd.slots[19]));
                // On a partial redraw, the bounds for this frame are this frame's rectangle joined
                // with the previous one and clipped to the view. This repaints both where the
                // content is and where it was.
                if (!flag) {
                    Node nd_node = (Node) cmd.slots[19];
                    short[] boxFields = (short[]) cmd.slots[20];

                    // union with the previous dirty rectangle
                    short x1 = oldBounds[0];
                    short y1 = oldBounds[1];
                    short w1 = oldBounds[2];
                    short h1 = oldBounds[3];
                    short x2 = boxFields[0];
                    short y2 = boxFields[1];
                    short w2 = boxFields[2];
                    short h2 = boxFields[3];
                    short rx = x1 < x2 ? x1 : x2;
                    short ry = y1 < y2 ? y1 : y2;
                    short r2X = (short) (x1 + w1);
                    if ((short) (x2 + w2) > r2X) r2X = (short) (x2 + w2);
                    short r2W = (short) (r2X - rx);
                    short r2Y = (short) (y1 + h1);
                    if ((short) (y2 + h2) > r2Y) r2Y = (short) (y2 + h2);

                    // clip the union to the view
                    Node toCompare = (Node) cmd.slots[19];
                    short viewX = getShortC(toCompare);
                    short viewY = getShortA(toCompare);
                    int viewRight = viewX + getShort0(toCompare);
                    int right = rx + r2W;
                    int viewBottom = viewY + getShortF(toCompare);
                    // This always equals r2Y.
                    int bottom = ry + (short) (r2Y - ry);
                    // Each edge is clamped to the view: left and top move inward, right and bottom
                    // move inward.
                    if (viewX > rx) rx = viewX;
                    if (viewY > ry) ry = viewY;
                    if (viewRight < right) right = viewRight;
                    if (viewBottom < bottom) bottom = viewBottom;
                    NodeRewriter.setBounds(NodeRewriter.makeRect(rx, ry, (short) (right - rx), (short) (bottom - ry)), nd_node);
                }
                // This frame's rectangle, taken before the union, is stored for the next frame's
                // union. It is stored even on a full redraw.
                copyShorts(oldBounds, (short[]) cmd.slots[20]);
                Node k2 = (Node) cmd.slots[19];
                NodeRewriter.setClip(getShortC(k2), getShortA(k2), getShort0(k2), getShortF(k2), canvas);
                // The draw order sets overlap: slots[12], layers 0 and 1, slots[8], slots[10], the
                // selected sprite, then layer 2 on top.
                NodeRewriter.beginFrame(canvas);
                renderCommand(canvas, (Node) cmd.slots[12]);
                NodeRewriter.drawLayer(canvas, (byte) 0, (Node) cmd.slots[9]);
                NodeRewriter.drawLayer(canvas, (byte) 1, (Node) cmd.slots[9]);
                renderCommand(canvas, (Node) cmd.slots[8]);
                renderCommand(canvas, (Node) cmd.slots[10]);
                Node nd3 = findRootNode((Node) cmd.slots[10]);
                if (nd3 != null && NodeRewriter.getState(nd3) == 1) {
                    placeSprite(canvas, nd3, (Node) cmd.slots[8]);
                    // A selection that is not single also draws the sprite held in its slots[3].
                    if (!NodeRewriter.isSingle(nd3))
                        placeSprite(canvas, (Node) nd3.slots[3], (Node) cmd.slots[8]);
                }
                NodeRewriter.drawLayer(canvas, (byte) 2, (Node) cmd.slots[9]);
                // The full 176x208 clip is restored before the default rendering.
                NodeRewriter.setClip((short) 0, (short) 0, (short) 176, (short) 208, canvas);
                // The bounds narrowed above are restored to their full value.
                if (!flag)
                    NodeRewriter.setBounds(newBounds, (Node) cmd.slots[19]);
                NodeRewriter.renderDefault(canvas, cmd);
                return;
            }
            case 109: {
                Node grid = (Node) cmd.slots[6];
                int height = getHeightValue(grid);
                int width = getWidthValue2(grid);
                int size = gridSize((Node) cmd.slots[6]);
                int last = size - 1;
                int[][] levX = (int[][]) cmd.slots[7];
                int[][] levY = (int[][]) cmd.slots[8];
                int baseX = height * 16 - width * 7 - computeOffsetY((Node) cmd.slots[5]) - 81;
                int baseY = height * 4 + width * 14 - NodeRewriter.getViewTop((Node) cmd.slots[5]) - 231;
                int fillFrame;
                // A zero low byte in the grid flags selects frame 23, which means no fill.
                // Otherwise frame 20 is used when finished and 21 when not.
                if ((byte) grid.flags == 0) {
                    fillFrame = 23;
                } else if (isFinished(grid)) {
                    fillFrame = 20;
                } else {
                    fillFrame = 21;
                }
                Listener listener = (Listener) cmd.slots[4];
                byte borderFrame = 0;
                boolean empty = (byte) grid.flags == 0;
                // The border frames start at 12 for an unfinished grid and at 4 otherwise, plus 4
                // when short param 1 is set. For example, an unfinished grid with the param set
                // uses frames 16 to 19. An empty grid uses frames 0 to 3.
                if (!empty) {
                    if (fillFrame == 21) {
                        borderFrame = 12;
                    } else {
                        borderFrame = 4;
                    }
                    if (NodeRewriter.shortParam(1, cmd) != 0) {
                        borderFrame += 4;
                    }
                }
                // The four border frames trace the last column, last row, first column and first
                // row. levX and levY must be at least size by size.
                for (int i = 0; i < size; i++) {
                    NodeRewriter.drawFrame(borderFrame, canvas, (short) (baseX + levX[i][last]), (short) (baseY + levY[i][last]), (short) 0, (short) 0, false,
                            false, (FrameData) listener);
                    NodeRewriter.drawFrame(borderFrame + 1, canvas, (short) (baseX + levX[last][i]), (short) (baseY + levY[last][i]), (short) 0, (short) 0,
                            false, false, (FrameData) listener);
                    NodeRewriter.drawFrame(borderFrame + 2, canvas, (short) (baseX + levX[i][0]), (short) (baseY + levY[i][0]), (short) 0, (short) 0,
                            false, false, (FrameData) listener);
                    NodeRewriter.drawFrame(borderFrame + 3, canvas, (short) (baseX + levX[0][i]), (short) (baseY + levY[0][i]), (short) 0, (short) 0,
                            false, false, (FrameData) listener);
                    if (fillFrame != 23) {
                        for (int j = 0; j < size; j++) {
                            NodeRewriter.drawFrame(fillFrame, canvas, (short) (baseX + levX[i][j]), (short) (baseY + levY[i][j]), (short) 0, (short) 0,
                                    false, false, (FrameData) listener);
                        }
                    }
                }
                return;
            }
            case 111: {
                int offsetX = computeOffsetY((Node) cmd.slots[5]);
                int offsetY = NodeRewriter.getViewTop((Node) cmd.slots[5]);
                Node m2 = (Node) cmd.slots[9];
                short kind = getShortC(m2);
                short argCount = getShortA(m2);
                short height = NodeRewriter.getRight(m2);
                short flags = NodeRewriter.getBottom(m2);
                // The visible tile range comes from projecting the view's corners, widened by one
                // tile on each side.
                int startH = projectY(offsetX + kind, offsetY + argCount, cmd) - 1;
                int startW = projectX(offsetX + height, offsetY + argCount, cmd) - 1;
                int endW = projectY(offsetX + height, offsetY + flags, cmd) + 1;
                int endH = projectX(offsetX + kind, offsetY + flags, cmd) + 1;
                // The range is clamped so that x stays in 0 to 94 and y stays in 0 to 69.
                if(startH < 0) startH = 0;
                if(startW < 0) startW = 0;
                if (95 < endW) endW = 95;
                if (70 < endH) endH = 70;
                // ground tiles first, everything else on top
                for (int y = startW; y < endH; y++) {
                    for (int x = startH; x < endW; x++) {
                        byte wd = NodeRewriter.tileAt(x, y, (Node) cmd.slots[6]);
                        if (NodeRewriter.isGroundTile(wd))
                            setPairHelper(canvas, x, y, offsetX, offsetY, cmd);
                    }
                }
                // The first pass drew only ground tiles, so every other tile is drawn over all the
                // ground.
                for (int y = startW; y < endH; y++) {
                    for (int x = startH; x < endW; x++) {
                        byte wd = NodeRewriter.tileAt(x, y, (Node) cmd.slots[6]);
                        if (NodeRewriter.isGroundTile(wd))
                            continue;

                        setPairHelper(canvas, x, y, offsetX, offsetY, cmd);
                    }
                }
                return;
            }
            case 170: {
                ByteBlob brs = (ByteBlob) cmd.slots[3];
                if (brs == null)
                    return;
                // With short params 1 and 2 both zero, the whole blob is drawn at the command's
                // rectangle. Otherwise the full source region is drawn into the command's
                // rectangle.
                if (NodeRewriter.shortParam(1, cmd) == 0 && NodeRewriter.shortParam(2, cmd) == 0)
                    drawBlob(brs, getShortC(cmd), getShortA(cmd), (short) 0, (short) 0, getShort0(cmd), getShortF(cmd), canvas);
                else
                    drawBlobRegion(brs, brs.width, brs.height, (short) 0, (short) 0, (short) 0, (short) 0, brs.width, brs.height, cmd.kind, cmd.argCount, NodeRewriter.shortParam(0, cmd), cmd.flags, canvas);
                return;
            }
            case 184: {
                if ((Listener) cmd.slots[5] == null)
                    return;
                Listener lis = (Listener) cmd.slots[5];
                NodeRewriter.drawFrame(NodeRewriter.frameParam(0, cmd), canvas, cmd.kind, cmd.argCount, NodeRewriter.shortParam(0, cmd), cmd.flags, NodeRewriter.shortParam(1, cmd) != 0, NodeRewriter.shortParam(2, cmd) != 0, (FrameData) lis);
                return;
            }
            case 210: {
                if(paused) return;
                // The map clip leaves out the top 15 rows.
                NodeRewriter.setClip((short) 0, (short) 15, (short) 176, (short) 193, canvas);
                Node view = (Node) cmd.slots[17];
                // The map is 50 columns by 45 rows, so the byte array in slots[8] needs at least
                // 2250 entries, indexed by column + row * 50.
                for(int i1 = 0; i1 < 45; i1++) {
                    for(int i2 = 0; i2 < 50; i2++) {
                        int screenX = tileToScreenX(i2, i1) - computeOffsetY(view);
                        int screenY = NodeRewriter.tileToScreenY(i2, i1) - NodeRewriter.getViewTop(view);
                        NodeRewriter.drawMapTile(canvas, NodeRewriter.tileAt(i2, i1, cmd), screenX, screenY, (paused ? 0 : ((byte[]) cmd.slots[8])[i2 + i1 * 50]), cmd);
                    }
                }
                // The full 176x208 clip is restored before the default rendering.
                NodeRewriter.setClip((short) 0, (short) 0, (short) 176, (short) 208, canvas);
                NodeRewriter.renderDefault(canvas, cmd);
                return;
            }
            case 221:
                drawTile(canvas, 24, 0, 0, cmd);
                drawTile(canvas, 25, 4, 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 26, 8, 0, NodeRewriter.shortParam(4, cmd), 22, true, false, cmd);
                drawTile(canvas, 27, NodeRewriter.shortParam(3, cmd), 0, cmd);
                drawTile(canvas, 28, NodeRewriter.shortParam(5, cmd), 0, cmd);
                return;
            case 236:
                drawTile(canvas, 0, 0, 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 1, 4, 0, NodeRewriter.shortParam(11, cmd), 4, true, false, cmd);
                drawTile(canvas, 2, NodeRewriter.shortParam(10, cmd), 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 3, 0, 4, 4, NodeRewriter.shortParam(7, cmd), false, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 4, 4, 4, NodeRewriter.shortParam(11, cmd), NodeRewriter.shortParam(9, cmd), true, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 5, NodeRewriter.shortParam(8, cmd), 4, 4, NodeRewriter.shortParam(7, cmd), false, true, cmd);
                drawTile(canvas, 6, 0, NodeRewriter.shortParam(3, cmd), cmd);
                NodeRewriter.drawStretchedTile(canvas, 7, 4, NodeRewriter.shortParam(6, cmd), NodeRewriter.shortParam(5, cmd), 4, true, false, cmd);
                drawTile(canvas, 8, NodeRewriter.shortParam(4, cmd), NodeRewriter.shortParam(3, cmd), cmd);
                return;
            default:
                NodeRewriter.renderDefault(canvas, cmd);
                return;
        }
    }

}
