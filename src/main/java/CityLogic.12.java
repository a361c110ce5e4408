// Game logic of the city simulation: zone spreading, item panels, minimap and node layout.
// The class is split over several files; members used here may be declared in the others.
public final class CityLogic {
    public static boolean gameState;
    public static boolean gameState2 = true;
    public static GameCanvas canvas;
    public static simcitysocieties app;
    public static boolean soundEnabled;
    public static int[] counters;
    public static int[] limits;
    public static boolean loaded;
    public static Node rootNode;
    public static boolean dirty;
    public static Node currentNode;
    public static boolean menuLocked;
    public static boolean busy;
    public static Object lock;
    public static boolean selectionDisabled;
    public static boolean spreadDisabled;
    public static simcitysocieties instance;
    public static boolean infoDisabled;

    // Walks the border around a square of the given size and adds or removes zone tiles
    // where the wanted state differs from the map, spreading from every changed tile.
    public static void updateEdges(int x, int y, int size, Node node) {
        if (spreadDisabled) {
            return;
        }
        // Covers the rows just outside the square, y + 1 and y - size, for columns x - size + 1 to
        // x. Example: x=10, y=10, size=2 checks (10,11), (9,11), (10,8) and (9,8).
        for (int offset = 0; offset < size; offset++) {
            int x1 = x - offset;
            int y1 = y + 1;
            boolean wanted = isZoneTile(x1, y1, node);
            boolean present = NodeRewriter.hasZoneAt(x1, y1, node);
            if (wanted && !present) {
                NodeRewriter.setTile((byte) 3, x1, y1, true, node);
                // A size of 1 checks only the four direct neighbours of the changed tile, so a
                // change spreads through connected tiles. Spreading continues only from tiles that
                // changed. Diagonal neighbours and the square's four outer corners are never
                // checked.
                updateEdges(x1, y1, 1, node);
            } else if (!wanted && present) {
                clearTile((Node) node.data[6], x1, y1);
                updateEdges(x1, y1, 1, node);
            }
            int x2 = x - offset;
            int y2 = y - size;
            boolean wanted2 = isZoneTile(x2, y2, node);
            boolean present2 = NodeRewriter.hasZoneAt(x2, y2, node);
            if (wanted2 && !present2) {
                NodeRewriter.setTile((byte) 3, x2, y2, true, node);
                updateEdges(x2, y2, 1, node);
            } else if (!wanted2 && present2) {
                clearTile((Node) node.data[6], x2, y2);
                updateEdges(x2, y2, 1, node);
            }
        }
        // Covers the columns just outside the square, x + 1 and x - size, for rows y - size + 1 to
        // y. For the same example this is (11,10), (11,9), (8,10) and (8,9).
        for (int offset = 0; offset < size; offset++) {
            int x1 = x + 1;
            int y1 = y - offset;
            boolean wanted = isZoneTile(x1, y1, node);
            boolean present = NodeRewriter.hasZoneAt(x1, y1, node);
            if (wanted && !present) {
                NodeRewriter.setTile((byte) 3, x1, y1, true, node);
                updateEdges(x1, y1, 1, node);
            } else if (!wanted && present) {
                clearTile((Node) node.data[6], x1, y1);
                updateEdges(x1, y1, 1, node);
            }
            int x2 = x - size;
            int y2 = y - offset;
            boolean wanted2 = isZoneTile(x2, y2, node);
            boolean present2 = NodeRewriter.hasZoneAt(x2, y2, node);
            if (wanted2 && !present2) {
                NodeRewriter.setTile((byte) 3, x2, y2, true, node);
                updateEdges(x2, y2, 1, node);
            } else if (!wanted2 && present2) {
                clearTile((Node) node.data[6], x2, y2);
                updateEdges(x2, y2, 1, node);
            }
        }
    }

    public static boolean handleAction(int action, Node node) {
        switch (node.type) {
            case 49:
            case 88:
            case 127:
            case 186:
            case 191:
            case 203:
            case 211:
            case 223:
                // These types report the action as handled whether or not they are open and
                // focused.
                if (NodeRewriter.isOpen(node) && NodeRewriter.hasFocus(node)) {
                    switch (action) {
                        case 6:
                            // Action 6 opens the dialog during the tutorial and shows a message
                            // otherwise.
                            if (NodeRewriter.isTutorial(getCityState(NodeRewriter.getGame(NodeRewriter.getRoot())))) {
                                openDialog(node);
                                break;
                            }
                            showMessage(false, 1, node);
                            break;
                        default:
                            break;
                    }
                    int step = 0;
                } else {
                    int step = 0;
                }
                return true;
            case 52:
            case 107:
            case 150:
            case 175:
            case 202:
                return NodeRewriter.handleDefault(node);
            case 80:
                {
                    boolean handled;
                    // A locked menu reports nothing handled and does not move focus.
                    if (menuLocked) {
                        handled = false;
                    } else {
                        int found;
                        if ((Node) node.data[10] != null && handleAction(action, (Node) node.data[10])) {
                            found = 1;
                        } else {
                            found = 0;
                        }
                        // data[10] is optional and is asked before data[17]. When neither handles
                        // the action, focus goes to the first item of data[15] and false is
                        // returned.
                        if (found == 0 && !handleAction(action, (Node) node.data[17])) {
                            NodeRewriter.requestFocus(NodeRewriter.getFirstItem((Node) node.data[15]));
                            if (found == 0) {
                                handled = false;
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    }
                    return handled;
                }
            case 85:
                return true;
            case 93:
            case 96:
            case 215:
                return false;
            case 148:
                {
                    int childIndex = 0;
                    boolean handled;
                    while (true) {
                        // Children are asked in order, and the first one that handles the action
                        // stops the search.
                        if (childIndex >= NodeRewriter.getIntSlot(0, node)) {
                            handled = false;
                            return handled;
                        }
                        if (handleAction(action, ((Node[]) node.data[1])[childIndex])) {
                            break;
                        }
                        childIndex++;
                    }
                    handled = true;
                    return handled;
                }
            case 181:
            case 193:
                {
                    boolean handled = false;
                    // Only actions 6 and 5 are handled, and each hides a different slot.
                    if (action == 6) {
                        setVisible(false, (Node) node.data[3]);
                        handled = true;
                    } else if (action == 5) {
                        setVisible(false, (Node) node.data[4]);
                        handled = true;
                    }
                    return handled;
                }
            case 224:
                {
                    boolean handled;
                    if (handleAction(action, (Node) node.data[11])) {
                        handled = true;
                    } else {
                        // A failed delegation still moves focus to the default item, then reports
                        // false.
                        NodeRewriter.requestFocus(getDefaultItem((Node) node.data[10]));
                        handled = false;
                    }
                    return handled;
                }
            default:
                return false;
        }
    }

    public static void showItemInfo(short itemId, Node node) {
        if (infoDisabled) {
            return;
        }
        Node game = NodeRewriter.getGame(NodeRewriter.getRoot());
        Node city = getCityState(game);
        Node catalog = NodeRewriter.getCatalog(game);
        // The list is cleared before the new item's text is appended.
        clearList((Node) node.data[21]);
        NodeRewriter.setItemId(itemId, node);
        setCaption(getTitle(getOwner(city)), node);
        // A locked city shows one of two messages depending on the sign of value 4. Only an
        // unlocked and available city shows the item name.
        if (!NodeRewriter.isUnlocked(city)) {
            if ((byte) getItemValue(itemId, 4, catalog) > 0) {
                NodeRewriter.appendText(new Node((Node) node.data[25], 163), node);
            } else {
                NodeRewriter.appendText(new Node((Node) node.data[26], 163), node);
            }
        } else if (!NodeRewriter.isAvailable(city)) {
            NodeRewriter.appendText(new Node((Node) node.data[24], 163), node);
        } else {
            addEntry(new Node(getItemName(itemId, catalog), 163), node);
        }
        byte category = (byte) getItemValue(itemId, 0, catalog);
        initPanels(getItemValue(itemId, 5, catalog), node);
        // Categories outside 0 to 2 leave the icon unchanged.
        switch (category) {
            case 0:
                NodeRewriter.setIcon(9, (Node) node.data[14]);
                return;
            case 1:
                NodeRewriter.setIcon(12, (Node) node.data[14]);
                break;
            case 2:
                NodeRewriter.setIcon(11, (Node) node.data[14]);
                return;
            default:
                break;
        }
    }

    public static void layoutItems(final Node container, final int spacing, final int top, final boolean flag) {
        Node list = getChildAt(0, container);
        Node bar = getChildAt(1, container);
        Node barFirst = getChildAt(0, bar);
        Node barSecond = getChildAt(1, bar);
        short width = getShort0(container);
        short height = getShortF(container);
        short secondHeight = getShortF(barSecond);
        short barHeight = getShortF(bar);
        short itemWidth = getShort0(NodeRewriter.getTarget(0, container));
        int available = height - top - barHeight;
        // Bar parts and list are stored in slots 7 to 9 of the container for later use.
        container.data[7] = barFirst;
        container.data[8] = barSecond;
        container.data[9] = list;
        int visibleCount = 0;
        // Only items with a nonzero slot 5 count toward the overflow test, but every item below
        // still gets a row.
        for (int i = 0; i < getSlotInt(1, container); i++) {
            if (NodeRewriter.getShortSlot0(5, NodeRewriter.getTarget(i, container)) != 0) {
                visibleCount++;
            }
        }
        // rowHeight must be positive or the divisions below throw ArithmeticException. The height
        // is read from item 0, so the container needs at least one item.
        int rowHeight = getShortF(NodeRewriter.getTarget(0, container)) + spacing;
        // the items do not all fit into the available height
        boolean overflow = available / rowHeight < visibleCount;
        // Centres the second bar part within 16 pixels. A height of 10 gives a margin of 3.
        int margin = (16 - secondHeight) / 2;
        if (overflow) {
            // Rounds the list height down to whole rows. For available 100 and rowHeight 30 this
            // gives 90, or three rows.
            available = rowHeight * (available / rowHeight);
            // On overflow the bar is moved to the bottom edge, and only its y changes.
            setCoordinates(getShortC(bar), (short) (height - barHeight - margin), bar);
        }
        // The spacing after the last row is not part of the list height.
        setTwoValues(itemWidth, (short) (available - spacing), list);
        // Centres the list horizontally. Width 240 and itemWidth 200 put it at x 20.
        setCoordinates((short) ((width - itemWidth) / 2), (short) top, list);
        int y = 0;
        int count = getSlotInt(1, container);
        for (int i = 0; i < count; i++) {
            Node item = NodeRewriter.getTarget(i, container);
            setCoordinates((short) 0, (short) y, item);
            NodeRewriter.visitNode(list, item);
            y += rowHeight;
        }
        adjustPosition(container);
    }

    public static void applyAdjustment(Node node) {
        switch ((byte) node.index) {
            case 1:
                {
                    int delta = 0;
                    // Amounts -3 to 3 map to symmetric steps. 0 or any other value gives delta 0,
                    // and adjustStat is still called.
                    switch ((byte) node.amount) {
                        case -3:
                            delta = -40;
                            break;
                        case -2:
                            delta = -25;
                            break;
                        case -1:
                            delta = -15;
                            break;
                        case 1:
                            delta = 15;
                            break;
                        case 2:
                            delta = 25;
                            break;
                        case 3:
                            delta = 40;
                            break;
                        default:
                            break;
                    }
                    NodeRewriter.adjustStat((byte) 1, delta, getStats(getOwner((Node) node.data[1])));
                    return;
                }
            case 8:
                {
                    int delta = 0;
                    switch ((byte) node.amount) {
                        case -3:
                            delta = -100;
                            break;
                        case -2:
                            delta = -80;
                            break;
                        case -1:
                            delta = -50;
                            break;
                        case 1:
                            delta = 50;
                            break;
                        case 2:
                            delta = 80;
                            break;
                        case 3:
                            delta = 100;
                            break;
                        default:
                            break;
                    }
                    NodeRewriter.adjustStat((byte) 8, delta, getStats(getOwner((Node) node.data[1])));
                    return;
                }
            case 9:
                {
                    int delta = 0;
                    switch ((byte) node.amount) {
                        case -3:
                            delta = -25;
                            break;
                        case -2:
                            delta = -15;
                            break;
                        case -1:
                            delta = -10;
                            break;
                        case 1:
                            delta = 10;
                            break;
                        case 2:
                            delta = 15;
                            break;
                        case 3:
                            delta = 25;
                            break;
                        default:
                            break;
                    }
                    NodeRewriter.adjustStat((byte) 9, delta, getStats(getOwner((Node) node.data[1])));
                    return;
                }
            case 10:
                {
                    int delta = 0;
                    switch ((byte) node.amount) {
                        case -3:
                            delta = -9;
                            break;
                        case -2:
                            delta = -6;
                            break;
                        case -1:
                            delta = -3;
                            break;
                        case 1:
                            delta = 3;
                            break;
                        case 2:
                            delta = 6;
                            break;
                        case 3:
                            delta = 9;
                            break;
                        default:
                            break;
                    }
                    NodeRewriter.adjustStat((byte) 10, delta, getStats(getOwner((Node) node.data[1])));
                    return;
                }
            case 12:
                // Case 12 ignores amount and always applies a change of 1 to the budget.
                applyChange(1, getBudget(getOwner((Node) node.data[1])));
                break;
            default:
                break;
        }
    }

    public static int computeAmount(Node node) {
        short kind = node.type;
        if (kind != 163) {
            if (kind != 130) {
                if (kind != 207) {
                    Node catalog = (Node) node.data[4];
                    short itemId = node.index;
                    int base = getItemValue(itemId, 5, catalog);
                    byte grade = (byte) getItemValue(itemId, 4, catalog);
                    byte rating = NodeRewriter.getRating(getDifficulty(getCityState(NodeRewriter.getGame(NodeRewriter.getRoot()))));
                    // The bonus is never positive, so it can only lower the base. Negative grades
                    // subtract by how far rating lies above the grade, and positive grades by how
                    // far it lies below. A grade of 1 or -1 gets one step of slack.
                    int bonus;
                    switch (grade) {
                        case -3:
                        case -2:
                            {
                                int diff;
                                if ((diff = grade - rating) > 0) {
                                    diff = 0;
                                }
                                bonus = diff;
                                break;
                            }
                        case -1:
                            {
                                int diff;
                                if ((diff = grade - rating + 1) > 0) {
                                    diff = 0;
                                }
                                bonus = diff;
                                break;
                            }
                        case 1:
                            {
                                int diff;
                                if ((diff = rating - grade + 1) > 0) {
                                    diff = 0;
                                }
                                bonus = diff;
                                break;
                            }
                        case 2:
                        case 3:
                            {
                                int diff;
                                if ((diff = rating - grade) > 0) {
                                    diff = 0;
                                }
                                bonus = diff;
                                break;
                            }
                        default:
                            bonus = 0;
                            break;
                    }
                    if (hasFlag(itemId, (byte) 1, catalog)) {
                        // Flag 1 multiplies the reduction. Grade 2 with rating 0 gives -2, which
                        // becomes -40.
                        bonus *= 20;
                    }
                    int result = base + bonus;
                    // The result is at least 1. Base 30 with a bonus of -40 gives -10, which is
                    // raised to 1.
                    if (result < 1) {
                        result = 1;
                    }
                    return result;
                }
                int length;
                // For types 130 and 207 a missing array counts as 0. Type 163 has no such check.
                if ((int[]) node.data[1] == null) {
                    length = 0;
                } else {
                    length = ((int[]) node.data[1]).length;
                }
                return length;
            }
            int length;
            if ((short[]) node.data[1] == null) {
                length = 0;
            } else {
                length = ((short[]) node.data[1]).length;
            }
            return length;
        }
        return ((byte[]) node.data[0]).length;
    }

    public static void releaseResources(Node node) {
        switch (node.type) {
            case 30:
                releaseNode(node);
                // The image is released after releaseNode, from the node held in slot 10.
                NodeRewriter.releaseImage((Node) ((Node) node.data[10]).data[1]);
                return;
            case 44:
            case 87:
            case 93:
            case 96:
            case 139:
            case 215:
            case 224:
            case 235:
                NodeRewriter.freeNode((Node) node.data[5]);
                return;
            case 45:
            case 174:
            case 220:
            case 237:
                NodeRewriter.freeNode((Node) node.data[5]);
                NodeRewriter.freeNode((Node) node.data[7]);
                return;
            case 53:
                NodeRewriter.freeNode((Node) node.data[5]);
                NodeRewriter.freeNode((Node) node.data[7]);
                NodeRewriter.releaseImage((Node) ((Node) node.data[9]).data[1]);
                return;
            case 80:
                // A locked menu keeps its resources. Otherwise it frees slot 5 and resets counter
                // 1 to 1.
                if (menuLocked) {
                    return;
                }
                NodeRewriter.freeNode((Node) node.data[5]);
                setCounter(1, (short) 1, node);
                return;
            case 133:
                releaseNode(node);
                NodeRewriter.releaseImage((Node) ((Node) node.data[10]).data[1]);
                return;
            case 153:
                releaseNode(node);
                NodeRewriter.releaseImage((Node) ((Node) node.data[10]).data[1]);
                return;
            case 230:
                releaseNode(node);
                NodeRewriter.releaseImage((Node) ((Node) node.data[9]).data[1]);
                return;
            default:
                releaseNode(node);
                return;
        }
    }

    public static void drawAtTile(Node target, Node tileNode, Node view) {
        int scrollX = getScrollX((Node) view.data[4]);
        int scrollY = NodeRewriter.getScrollY((Node) view.data[4]);
        int column = getColumn(tileNode);
        int depth = getDepth(tileNode);
        // isometric tile position on screen
        int screenX = column * 16 - depth * 7 - scrollX;
        // Example: column 2, depth 3, no scroll gives screenX 32 - 21 = 11 and screenY 8 + 42 =
        // 50.
        int screenY = column * 4 + depth * 14 - scrollY;
        Node layer = (Node) view.data[3];
        if (NodeRewriter.getKind(tileNode) == 2) {
            Node spriteHolder = (Node) view.data[5];
            byte direction = getDirection(tileNode);
            Sprite sprite = (Sprite) (Drawable) spriteHolder.data[0];
            int frame = -1;
            // Directions 0 to 2 use the frame of the same number, direction 3 reuses frame 0, and
            // any other value passes -1.
            if (direction >= 0 && direction <= 2) {
                frame = direction - 0;
            } else if (3 == direction) {
                frame = 0;
            }
            int spriteX = screenX - 81;
            int spriteY = screenY - 231;
            if (canDrawFrame(sprite, frame, (Node) spriteHolder.data[3], spriteX, spriteY)) {
                // The target is marked dirty only when the frame will actually be drawn.
                NodeRewriter.markDirty(target);
                NodeRewriter.drawFrame(frame, target, (short) spriteX, (short) spriteY, (short) 0, (short) 0, false, false, sprite);
            }
            return;
        }
        if (isAnimated(tileNode)) {
            NodeRewriter.drawSprite(target, (Sprite) layer.data[1], screenX - 81, screenY - 231, layer);
            return;
        }
        if (layer.type != 228) {
            NodeRewriter.drawNode(target, tileNode, screenX, screenY, layer);
            return;
        }
        NodeRewriter.drawNode(target, tileNode, screenX, screenY, layer);
    }

    public static void updateMinimap(Node node) {
        if (gameState) {
            return;
        }
        // The minimap is 50 by 45 cells. Cell (0,0) shows tile (23,13), so tiles 23 to 72 by 13 to
        // 57 are covered.
        for (int row = 0; row < 45; row++) {
            for (int col = 0; col < 50; col++) {
                int tileX = col + 23;
                int tileY = row + 13;
                int corner = 0;
                Node building = NodeRewriter.getBuildingAt(tileX, tileY, (Node) node.data[12]);
                int color;
                if (building != null && NodeRewriter.getKind(building) == 1 && !isAnimated(building)) {
                    if (gameState) {
                        color = 9;
                    } else {
                        // The first matching test wins: damaged beats flag 0, which beats powered.
                        switch (NodeRewriter.getKind(building)) {
                            case 1:
                                if (NodeRewriter.isDamaged(building)) {
                                    color = 4;
                                    break;
                                }
                                if (gameState) {
                                    color = 9;
                                    break;
                                }
                                if (hasFlag(building.index, (byte) 0, (Node) building.data[4])) {
                                    color = 1;
                                    break;
                                }
                                if (isPowered(building)) {
                                    color = 2;
                                    break;
                                }
                                color = 0;
                                break;
                            default:
                                color = 4;
                                break;
                        }
                    }
                    if (gameState) {
                        corner = 0;
                    } else {
                        int onColumn;
                        if (tileX == getColumn(building)) {
                            onColumn = 1;
                        } else {
                            onColumn = 0;
                        }
                        int onDepth;
                        if (tileY == getDepth(building)) {
                            onDepth = 1;
                        } else {
                            onDepth = 0;
                        }
                        int onDepthCopy = onDepth;
                        int position = 0;
                        // corner marks where the cell lies in the building. It is 2 on the
                        // building's own column and depth, 3 on its column only, 1 on its depth
                        // only, and 0 elsewhere.
                        if (onColumn != 0 && onDepth != 0) {
                            position = 2;
                        } else if (onColumn != 0) {
                            position = 3;
                        } else if (onDepthCopy != 0) {
                            position = 1;
                        }
                        corner = position;
                    }
                } else {
                    // Used for empty tiles and for buildings that are not kind 1 or are animated.
                    // The terrain tests are ordered, so water wins over the others.
                    byte terrain = NodeRewriter.getTerrainAt(tileX, tileY, (Node) node.data[12]);
                    if (gameState) {
                        color = 9;
                    } else if (isWaterTile(terrain)) {
                        color = 3;
                    } else if (isTerminal(terrain)) {
                        color = 6;
                    } else if (NodeRewriter.isRoadTile(terrain)) {
                        color = 5;
                    } else if (isThirty(terrain)) {
                        color = 7;
                    } else {
                        color = 4;
                    }
                }
                NodeRewriter.setMinimapCell(col, row, (byte) color, (byte) corner, node);
            }
        }
    }

    public static void setupPanel(Node node) {
        Node config = (Node) node.data[4];
        Node firstSelector = (Node) getSlot(3, config);
        Node secondSelector = (Node) getSlot(4, config);
        NodeRewriter.setSelectedIndex((byte) NodeRewriter.getIntSlot(8, node), firstSelector);
        NodeRewriter.setSelectedIndex((byte) NodeRewriter.getIntSlot(6, node), secondSelector);
        Node copy = new Node(11);
        NodeRewriter.copyInto((Node) node.data[7], copy);
        // Type 119 uses slot 7 and binds config slot 6 without the flag. Other types use slot 9
        // and bind into data[10].
        if (node.type != 119) {
            Node source = (Node) node.data[4];
            getSlot(2, source);
            Node entry = findChild(NodeRewriter.getIntSlot(9, node), node);
            // A missing child falls back to the config entry of the same index.
            if (entry == null) {
                entry = (Node) getSlot(NodeRewriter.getIntSlot(9, node), source);
            }
            NodeRewriter.bindList((Node) node.data[10], entry, true, (Node) node.data[13]);
        } else {
            Node source = (Node) node.data[4];
            Node entry = findChild(NodeRewriter.getIntSlot(7, node), node);
            if (entry == null) {
                entry = (Node) getSlot(NodeRewriter.getIntSlot(7, node), source);
            }
            NodeRewriter.bindList((Node) getSlot(6, (Node) node.data[4]), entry, false, new Node(100));
        }
        NodeRewriter.commit(node);
    }

    public static void refreshSelection(Node node) {
        // Types other than 85 are just marked with state 1 and shown.
        if (node.type != 85) {
            node.state = 1;
            setHidden(false, (Node) node.data[0]);
            return;
        }
        Node selection = getSelection(node);
        node.flags = 0;
        if ((byte) node.index == 0) {
            Node owner = (Node) node.data[6];
            Node list;
            // While selection is disabled the list slot is set to null.
            if (selectionDisabled) {
                list = null;
            } else {
                list = (Node) owner.data[2];
            }
            node.data[4] = list;
            byte slot = (byte) owner.index;
            // The fill limit comes from config slot 8, indexed by the owner's index.
            int limit = ((int[]) NodeRewriter.getConfig(NodeRewriter.getRoot()).data[8])[slot];
            NodeRewriter.fillList((Node) node.data[4], limit, selection);
            Node filled = (Node) node.data[4];
            int cursor = NodeRewriter.getCursor(selection);
            // The cursor must lie inside the filled list, since its entry becomes the owner's item
            // code.
            setItemCode(((short[]) filled.data[1])[cursor], owner);
            applyChange(NodeRewriter.getAmount(owner), node);
            return;
        }
        showSelection((Node) node.data[5], selection);
        // Slot 0 is set to -1 after the selection is shown.
        NodeRewriter.storeShort(0, (short) -1, node);
    }

    public static void attachChild(Node child, Node parent) {
        short kind = parent.type;
        if (kind != 166) {
            if (kind != 137) {
                if ((Node) parent.data[7] != null) {
                    // Moves the old child back to the start position saved when it was attached.
                    // This must happen before slots 7 and 8 are overwritten below.
                    NodeRewriter.moveToX(NodeRewriter.getShortSlot0(7, parent), parent);
                    NodeRewriter.moveToY(NodeRewriter.getShortSlot0(8, parent), parent);
                }
                int hadChild;
                if ((Node) parent.data[7] != null) {
                    hadChild = 1;
                } else {
                    hadChild = 0;
                }
                // When both the old and the new child are null, nothing is detached.
                if (hadChild != 0 || child != null) {
                    NodeRewriter.detachChild(parent);
                    parent.data[7] = child;
                }
                if (child != null) {
                    NodeRewriter.putShort(7, getStartX(parent), parent);
                    NodeRewriter.putShort(8, NodeRewriter.getStartY(parent), parent);
                    setAnimation(25, -1, 0, parent);
                    if (!isStatic(parent)) {
                        startTimer(1000, parent);
                    }
                }
                return;
            }
            int hadChild;
            if ((Node) parent.data[7] != null) {
                hadChild = 1;
            } else {
                hadChild = 0;
            }
            if (hadChild != 0 || child != null) {
                NodeRewriter.detachChild(parent);
                parent.data[7] = child;
            }
            if (child != null) {
                // Type 137 resets slot 7 to 0 and keeps the first child's x while putting its y at
                // 0.
                NodeRewriter.putShort(7, (short) 0, parent);
                Node first = getChildAt(0, child);
                setCoordinates(getShortC(first), (short) 0, first);
                startTimer(4000, parent);
            }
            return;
        }
        // Type 166 always detaches, even when child is null, and saves no position.
        NodeRewriter.detachChild(parent);
        parent.data[7] = child;
    }

    // Picks up to count random items whose category is not the given one and changes them.
    public static void applyRandomChanges(byte change, int count, byte category, Node node) {
        if (selectionDisabled) {
            return;
        }
        int total = getItemCount((byte) 0, node);
        int remaining = total;
        int matching;
        if (selectionDisabled) {
            matching = 0;
        } else {
            matching = 0;
            // Only the three groups are scanned, each up to its own count in data[5].
            for (int group = 0; group < 3; group++) {
                for (int slot = 0; slot < ((short[]) node.data[5])[group]; slot++) {
                    Node item = ((Node[][]) node.data[4])[group][slot];
                    Node info = (Node) item.data[4];
                    if (getCategory(item.index, info) == category) {
                        matching++;
                    }
                }
            }
        }
        int available = total - matching;
        // Caps count to the items outside the category. With total 10 and 4 matching, at most 6
        // change. If matching exceeds total, the cap is negative and nothing changes.
        if (count > available) {
            count = available;
        }
        // order holds the item indices not yet drawn, so each item is drawn at most once.
        int[] order = new int[total];
        for (int i = 0; i < total; i++) {
            order[i] = i;
        }
        for (int done = 0; done < count; done++) {
            int changed = 0;
            // Each pass keeps drawing until one item is changed or the pool runs out. Draws of
            // ineligible items are used up too, so fewer than count items may change. remaining
            // drops after every draw, including the successful one, so a changed item is never
            // drawn again.
            for (; changed == 0 && remaining > 0; remaining--) {
                Object none = null;
                short pick = randomBetween((short) 0, (short) (remaining - 1));
                Node item = NodeRewriter.getItem((short) order[pick], node);
                if (isEligible(item) && getCategory(item.index, (Node) item.data[4]) != category) {
                    changeItem(change, order[pick], node);
                    changed = 1;
                }
                // drop the picked index from the remaining ones
                for (int k = pick; k < remaining - 1; k++) {
                    order[k] = order[k + 1];
                }
                // The freed last slot lies outside the remaining range and is never drawn.
                // Example: order [0,1,2,3,4] with pick 2 becomes [0,1,3,4,-1] and remaining
                // becomes 4.
                order[remaining - 1] = -1;
            }
        }
    }

    private static void handleLinkedNode(Node node, int code, int mode, Node target) {
        // Only nodes of kind 134 are handled. Other states and codes leave the node as it is.
        if (node instanceof Node && isKindOf(((Node) node).type, (short) 134)) {
            byte state = (byte) NodeRewriter.getShortSlot0(2, node);
            // States -4 to -7 remove the node from the target without touching any group.
            if (state == -5 || state == -6) {
                NodeRewriter.removeFrom(node, target);
                return;
            }
            if (state == -4 || state == -7) {
                NodeRewriter.removeFrom(node, target);
                return;
            }
            if ((state == -1 || state == 2) && code == -127) {
                Node world = NodeRewriter.getWorld(NodeRewriter.getRoot());
                Node holder = NodeRewriter.findByType(140, world);
                Node groups = (Node) holder.data[1];
                NodeGroup primary = (NodeGroup) getSlot(6, groups);
                NodeGroup secondary = (NodeGroup) getSlot(9, groups);
                Node first = getChildAt(0, node);
                Node entry = first;
                // A first child of kind 145 is a wrapper, and its own first child is registered
                // instead.
                if (first instanceof Node && isKindOf(((Node) first).type, (short) 145)) {
                    entry = getChildAt(0, first);
                }
                // Nodes with slot 5 at 0 are not added to any group, but finishUpdate still runs.
                // A nonzero slot 7 adds the node to the secondary group, plus the primary one when
                // mode is 0.
                if (NodeRewriter.getShortSlot0(5, node) != 0) {
                    if (NodeRewriter.getShortSlot0(7, node) != 0) {
                        addToGroup(secondary, entry);
                        if (mode == 0) {
                            addToGroup(primary, entry);
                        }
                    } else {
                        addToGroup(primary, entry);
                    }
                }
                finishUpdate(holder, world);
            }
        }
    }
}
