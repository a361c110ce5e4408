public final class CityLogic {
    public static boolean paused;
    public static boolean enabled = true;
    public static Settings renderer;
    public static simcitysocieties city;
    public static boolean dirty;
    public static int[] cellCounts;
    public static int[] buffer;
    public static boolean dirty2;
    public static boolean dirty3;
    public static Node rootNode2;
    public static boolean locked;
    public static boolean locked2;
    public static Object lock;
    public static boolean flipped;
    public static boolean frozen;
    public static boolean muted;
    public static short[] shortBuffer;
    public static boolean finished;
    public static boolean flagZ;

    /**
     * Updates one node by opcode and recurses into child nodes held in slots. Unlisted opcodes
     * fall through to the counter logic in default.
     */
    public static void tick(Node node) {
        short opcode = node.opcode;
        switch (opcode) {
        case 92:
            for (int index = 0; index < 5; index++) {
                byte slot = (byte) index;
                int amount = 0;
                if (((int[]) node.slots[8])[slot] < 0) {
                    int pending = ((int[]) node.slots[8])[slot];
                    int limit;
                    if (pending > (limit = ((int[]) node.slots[7])[slot])) {
                        limit = pending;
                    }
                    amount = limit;
                } else if (((int[]) node.slots[8])[slot] > 0) {
                    // Positive pending moves toward zero by at most slot 7 per tick, e.g. pending
                    // 7 with limit 3 moves 3 and leaves 4.
                    int pending = ((int[]) node.slots[8])[slot];
                    int limit;
                    if (pending < (limit = ((int[]) node.slots[7])[slot])) {
                        limit = pending;
                    }
                    amount = limit;
                }
                ((int[]) node.slots[8])[slot] -= amount;
                addResource(slot, amount, node);
            }
            break;
        case 37:
            if ((Node) node.slots[2] != null) {
                tick((Node) node.slots[2]);
                Node child = (Node) node.slots[2];
                // The child is dropped once its counter in slot 0 reaches its limit in slot 1. It
                // still ticks on the tick it finishes.
                if (NodeRewriter.getIntSlot0(0, child) >= NodeRewriter.getIntSlot0(1, child)) {
                    node.slots[2] = null;
                }
            }
            break;
        case 114:
            // While frozen, blocks, spawning and consumption all stop for this node.
            if (frozen) {
                break;
            }
            if (NodeRewriter.getIntSlot0(1, node) < NodeRewriter.getIntSlot0(7, node)) {
                NodeRewriter.processBlocks(65536, node);
            }
            if (NodeRewriter.getIntSlot0(4, node) < 0) {
                int pending = NodeRewriter.getIntSlot0(4, node);
                int rate;
                if (pending > (rate = NodeRewriter.getIntSlot0(3, node))) {
                    rate = pending;
                }
                int amount = -rate;
                spawnMany(amount, node);
                setInt(4, amount + NodeRewriter.getIntSlot0(4, node), node);
                break;
            }
            // At most slot 3 is consumed per tick, e.g. 10 pending at rate 4 consumes 4 and leaves
            // 6.
            if (NodeRewriter.getIntSlot0(4, node) > 0) {
                int pending = NodeRewriter.getIntSlot0(4, node);
                int rate;
                if (pending < (rate = NodeRewriter.getIntSlot0(3, node))) {
                    rate = pending;
                }
                consume(rate, node);
                setInt(4, NodeRewriter.getIntSlot0(4, node) - rate, node);
            }
            break;
        case 196:
            if (node.opcode != 187) {
                NodeRewriter.applyToChildren(node);
                break;
            }
            applyStatModifier(node);
            break;
        case 34: {
            Node panel = getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
            Node budget = getBudget(panel);
            setInt(0, NodeRewriter.getIntSlot0(0, node) + 1, node);
            // A depth of 6 skips all resource changes for this node.
            if (6 != (byte) node.depth && NodeRewriter.getIntSlot0(2, node) != 0) {
                Node target = NodeRewriter.findTarget(panel);
                addResource((byte) node.depth, NodeRewriter.getIntSlot0(2, node), target);
            }
            // Once the counter reaches slot 1, the whole remainder of slot 4 is spawned and slot 3
            // is taken back. Example: slot 4 = 10, slot 5 = 3, slot 1 = 3 spawns 3, 3, then 4.
            if (NodeRewriter.getIntSlot0(0, node) >= NodeRewriter.getIntSlot0(1, node)) {
                spawnMany(NodeRewriter.getIntSlot0(4, node), budget);
                if (6 != (byte) node.depth && NodeRewriter.getIntSlot0(3, node) != 0) {
                    Node target = NodeRewriter.findTarget(panel);
                    addResource((byte) node.depth, -NodeRewriter.getIntSlot0(3, node), target);
                }
            } else {
                setInt(4, NodeRewriter.getIntSlot0(4, node) - NodeRewriter.getIntSlot0(5, node), node);
                spawnMany(NodeRewriter.getIntSlot0(5, node), budget);
            }
            break;
        }
        case 2: {
            tick((Node) node.slots[1]);
            NodeRewriter.updateTree((Node) node.slots[0]);
            boolean loaded = NodeRewriter.allLoaded((Node) node.slots[1]);
            int gained = 0;
            if (loaded) {
                int used = NodeRewriter.countLocals((Node) node.slots[1]);
                // At most 500 locals in total. If used exceeds 500, room goes negative, and so do
                // capped and attempts, so no roll is made.
                int room = 500 - used;
                Node group = (Node) node.slots[0];
                int available;
                if (flipped) {
                    available = 0;
                } else {
                    int sum = 0;
                    for (int index = 0; index < ((short[]) group.slots[5])[0]; index++) {
                        Node member = ((Node[][]) group.slots[4])[0][index];
                        int free;
                        if (isIdle(member)) {
                            free = computeCapacity(member) - NodeRewriter.countLocals(member);
                        } else {
                            free = 0;
                        }
                        sum += free;
                    }
                    available = sum;
                }
                int capped = available;
                if (room < available) {
                    capped = room;
                }
                int attempts = capped;
                int chance = 100;
                // Below 20 locals every attempt uses chance 100, and attempts are capped at 20 -
                // used. Division by used below is safe because this branch needs used >= 20.
                if (used >= 20) {
                    Node workGroup = (Node) node.slots[0];
                    int jobs;
                    if (flipped) {
                        jobs = 0;
                    } else {
                        jobs = 0;
                        for (int index = 0; index < ((short[]) workGroup.slots[5])[2]; index++) {
                            Node member = ((Node[][]) workGroup.slots[4])[2][index];
                            int free;
                            if (isIdle(member)) {
                                free = computeCapacity(member) - NodeRewriter.countLocals(member);
                            } else {
                                free = 0;
                            }
                            jobs += free;
                        }
                    }
                    Node town = (Node) node.slots[1];
                    int empty;
                    if (frozen) {
                        empty = 0;
                    } else {
                        int count = 0;
                        for (int index = 0; index < NodeRewriter.getIntSlot0(7, town); index++) {
                            int occupied;
                            if (NodeRewriter.getSlotEntry(index, town).occupant != null) {
                                occupied = 1;
                            } else {
                                occupied = 0;
                            }
                            if (occupied == 0) {
                                count++;
                            }
                        }
                        empty = count;
                    }
                    // The job surplus per local, in percent, is capped at 10 and may go negative.
                    // Example: 30 free jobs, 10 empty slots, 40 used gives 50, so the bonus is 10.
                    int jobRatio = (jobs - empty) * 100 / used;
                    int jobBonus = 10;
                    if (jobRatio < 10) {
                        jobBonus = jobRatio;
                    }
                    int penalty = 100 - percentOf((byte) 3, (Node) node.slots[1]);
                    Node target = NodeRewriter.findTarget(node);
                    // The five ratings add at most their doubled sum / 500, e.g. each at 250 gives
                    // 2500 / 500 = 5. With percentOf returning 90 the penalty is 10, so chance =
                    // 20 + 5 + 10 - 10 = 25.
                    chance = 20 + (0 + (NodeRewriter.getRating((byte) 0, target) * 2 + NodeRewriter.getRating((byte) 1, target) * 2
                            + NodeRewriter.getRating((byte) 2, target) * 2 + NodeRewriter.getRating((byte) 4, target) * 2
                            + NodeRewriter.getRating((byte) 3, target) * 2))
                            / 500 + jobBonus - penalty;
                } else {
                    int limit;
                    if (capped < (limit = 20 - used)) {
                        limit = capped;
                    }
                    attempts = limit;
                }
                gained = 0;
                for (int index = 0; index < attempts; index++) {
                    // A chance of zero or less skips the roll, so nothing is gained.
                    if (chance > 0 && NodeRewriter.isInRange(chance)) {
                        gained++;
                    }
                }
            }
            if (gained > 0) {
                process(gained, (Node) node.slots[1]);
            }
            // The sweep runs on every tick, even when the town is not loaded.
            NodeRewriter.sweepTree((Node) node.slots[0]);
            break;
        }
        case 9: {
            if (finished) {
                break;
            }
            setInt(2, NodeRewriter.getIntSlot0(2, node) + 1, node);
            // The sprite subtree is cleared before the children tick and cleared again after the
            // view update. Moving these calls changes what the children see.
            NodeRewriter.clearSubtree(getSprite(node));
            tick((Node) node.slots[8]);
            tick((Node) node.slots[1]);
            tick((Node) node.slots[5]);
            tick(getSprite(node));
            updateViewSecondary(node);
            NodeRewriter.clearTree(getSprite(node));
            // These checks run in order, so if slot 0 equals 5 or 10, setState is called twice on
            // one tick, and the later call comes second.
            if (NodeRewriter.getIntSlot0(2, node) == 5) {
                NodeRewriter.setState((byte) 6, node);
            }
            if (NodeRewriter.getIntSlot0(2, node) == NodeRewriter.getIntSlot0(0, node)) {
                NodeRewriter.setState((byte) 5, node);
            }
            if (NodeRewriter.getIntSlot0(2, node) == 10) {
                NodeRewriter.setState((byte) 7, node);
            }
            // From 15 onward the node is pruned and reset on every tick it reaches here.
            if (NodeRewriter.getIntSlot0(2, node) >= 15) {
                NodeRewriter.pruneNode(node);
                NodeRewriter.resetNode(node);
            }
            Node handler = getHandler((Node) node.slots[6]);
            if (NodeRewriter.hasOwner(handler)) {
                Node owner = getController(handler);
                int level = NodeRewriter.getIntSlot0(3, node);
                int index = 0;
                int complete;
                // complete stays 1 only if all 11 entries pass
                while (true) {
                    if (index >= 11) {
                        complete = 1;
                        break;
                    }
                    if (!process((byte) index, owner)) {
                        complete = 0;
                        break;
                    }
                    index++;
                }
                if (complete != 0) {
                    NodeRewriter.activate((Node) owner.slots[5]);
                    owner.depth = 1;
                } else if (level + 1 > getBaseStat(owner)) {
                    NodeRewriter.deactivate((Node) owner.slots[5]);
                    owner.depth = 0;
                }
                if ((byte) owner.depth != 2) {
                    NodeRewriter.setState((byte) 3, node);
                }
            }
            break;
        }
        default: {
            if (NodeRewriter.isRunning(node) || 2 == (byte) node.stage || 1 == (byte) node.stage) {
                setCounter(0, getCounter(0, node) + 1, node);
            }
            Node panel = getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
            // The panel sprite keeps following this node on every tick after the counter passes
            // the threshold while stage is 1.
            if (1 == (byte) node.stage && getCounter(0, node) >= getThreshold((short) 0, (short) 2)) {
                Node sprite = getSprite(panel);
                moveTo(getTileX(node), getTileY(node), sprite);
            }
            // Only a running node switches to phase 4, once its counter reaches 45.
            if (NodeRewriter.isRunning(node) && 45 <= getCounter(0, node)) {
                setPhase((byte) 4, node);
            }
            break;
        }
        }
    }

    /**
     * tick is added to each effect's frame accumulator. Opcodes 46 and 54 stop the recursion;
     * other unlisted opcodes recurse into slots[3] and slots[5].
     */
    private static void advanceAnimation(int tick, boolean playSound, Node node) {
        switch (node.opcode) {
        case 46:
        case 54:
            break;
        case 84:
            // Depth 0 marks work not yet done. Setting it to 1 makes the rewrite happen once.
            if ((byte) node.depth == 0 && NodeRewriter.checkOperands(node)) {
                NodeRewriter.rewrite(node);
                node.depth = 1;
                setFlag(false, (Node) NodeRewriter.getCurrentContext().slots[18]);
            }
            break;
        case 228:
            // Depth works as a once flag here too, this time for loading the asset from slots[6].
            if ((byte) node.depth == 0 && NodeRewriter.checkOperands((Node) node.slots[6])) {
                Asset asset = (Asset) getObject(0, (Node) node.slots[6]);
                node.slots[1] = asset;
                node.depth = 1;
                setFlag(false, (Node) NodeRewriter.getCurrentContext().slots[18]);
            }
            if (!NodeRewriter.hasValidHandler(node) && NodeRewriter.checkOperands(node)) {
                NodeRewriter.rewrite(node);
            }
            // New effects are only spawned when playSound is true. Existing effects below advance
            // either way.
            if (playSound) {
                Node children = getChildrenNode(NodeRewriter.getActiveChild());
                int count;
                if (flipped) {
                    count = 0;
                } else {
                    count = countEntries(0, children);
                }
                int total = count;
                if (count > 0) {
                    Node[] entries = drainNodes(children);
                    if (NodeRewriter.isMovable(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                        for (int index = 0; index < total; index++) {
                            Node entry = entries[index];
                            int tileX = getTileX(entry);
                            int tileY = getTileY(entry);
                            // isometric screen position of the tile
                            int screenX = tileX * 16 - tileY * 7;
                            int screenY = tileX * 4 + tileY * 14;
                            short typeId = NodeRewriter.getTypeId(entry);
                            int code = NodeRewriter.getCode(entry);
                            int slot = getIntValue(0, node);
                            // Only four effect slots exist. Entries that arrive while all four are
                            // in use are drained but get no effect.
                            if (slot < 4) {
                                // Tile (3, 2) maps to screen point (34, 40), and the effect is
                                // anchored 9 left of and 18 above that point.
                                Node effect = new Node(screenX - 9, screenY - 18, code, 73);
                                NodeRewriter.rewriteNode(effect);
                                NodeRewriter.rewrite(effect);
                                registerEffect(effect);
                                Node bounds = new Node(145);
                                NodeRewriter.setBounds((short) screenX, (short) screenY, (short) 140, (short) 249, bounds);
                                Node group = new Node(149);
                                Node shapes = (Node) node.slots[11];
                                short[] firstShape = (short[]) getObject(0, shapes);
                                Node first = new Node(135);
                                loadShape(firstShape, first);
                                initNode(bounds, NodeRewriter.getIntSlot0(0, first), first);
                                initNode((Node) first.slots[1], 2, first);
                                NodeRewriter.linkNode(first, group);
                                short[] secondShape = (short[]) getObject(1, shapes);
                                Node second = new Node(135);
                                loadShape(secondShape, second);
                                initNode(bounds, NodeRewriter.getIntSlot0(0, second), second);
                                initNode((Node) second.slots[1], 5, second);
                                NodeRewriter.linkNode(second, group);
                                short[] thirdShape = (short[]) getObject(2, shapes);
                                Node third = new Node(135);
                                loadShape(thirdShape, third);
                                initNode(bounds, NodeRewriter.getIntSlot0(0, third), third);
                                // Of the three shapes sharing one bounds node, only the third
                                // starts hidden.
                                setVisible(false, third);
                                initNode((Node) third.slots[1], 1, third);
                                NodeRewriter.linkNode(third, group);
                                setInt(2, 0, group);
                                NodeRewriter.commit(group);
                                ((short[]) node.slots[15])[slot] = typeId;
                                ((Node[]) node.slots[14])[slot] = bounds;
                                ((Node[]) node.slots[12])[slot] = effect;
                                ((Node[]) node.slots[13])[slot] = group;
                                // The new count is stored in slots[8][0], the same cell the expiry
                                // code below decrements.
                                int next = getIntValue(0, node) + 1;
                                ((int[]) node.slots[8])[0] = next;
                            }
                        }
                    }
                }
                if (NodeRewriter.isMovable(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                    int index = 0;
                    while (index < getIntValue(0, node)) {
                        Node group = ((Node[]) node.slots[13])[index];
                        int elapsed = NodeRewriter.getIntSlot0(2, group);
                        if (elapsed < 4000) {
                            Node effect = ((Node[]) node.slots[12])[index];
                            setInt(6, NodeRewriter.getIntSlot0(6, effect) + tick, effect);
                            // Only one frame step happens per call even if the accumulator holds
                            // 200 or more; the remainder carries over. Example: 90 stored plus a
                            // tick of 35 gives 125, one step, and 25 is kept.
                            if (100 <= NodeRewriter.getIntSlot0(6, effect)) {
                                setInt(6, NodeRewriter.getIntSlot0(6, effect) - 100, effect);
                                setInt(0, (NodeRewriter.getIntSlot0(0, effect) + 1) % 6, effect);
                                for (int row = 0; row < NodeRewriter.getIntSlot0(3, effect); row++) {
                                    for (int column = 0; column < NodeRewriter.getIntSlot0(3, effect); column++) {
                                        // Cell frames are staggered by row plus column, so a grid
                                        // shows a diagonal wave; the back layer runs three frames
                                        // behind or ahead, e.g. base 4, row 1, column 2 gives
                                        // front 1 and back 4.
                                        int frame = (NodeRewriter.getIntSlot0(0, effect) + row + column) % 6;
                                        int front = frame;
                                        int back = (frame + 3) % 6;
                                        // With a non-zero depth each cell only moves forward. Once
                                        // its stored value passes the current frame it is latched
                                        // at 6, which no frame in 0..5 can reach again, so the
                                        // cell then reports -1 on every later step.
                                        if (effect.depth != 0) {
                                            if (NodeRewriter.getArrayCell(row, column, 0, effect) <= frame) {
                                                setArrayCell(row, column, 0, frame, effect);
                                            } else {
                                                setArrayCell(row, column, 0, 6, effect);
                                                front = -1;
                                            }
                                            if (NodeRewriter.getArrayCell(row, column, 1, effect) <= back) {
                                                setArrayCell(row, column, 1, back, effect);
                                            } else {
                                                setArrayCell(row, column, 1, 6, effect);
                                                back = -1;
                                            }
                                        }
                                        int highest;
                                        if (-1 == front) {
                                            highest = back;
                                        } else {
                                            highest = back;
                                            if (front > back) {
                                                highest = front;
                                            }
                                        }
                                        // Slots 1 and 2 are rewritten for every cell, so after
                                        // both loops they hold the values of the last cell only.
                                        // If both layers are latched, both become -1.
                                        setInt(1, highest, effect);
                                        int lowest;
                                        if (-1 == front) {
                                            lowest = back;
                                        } else {
                                            lowest = back;
                                            if (front < back) {
                                                lowest = front;
                                            }
                                        }
                                        setInt(2, lowest, effect);
                                    }
                                }
                            }
                            advance(elapsed, tick, group);
                            // The index only advances for a live effect. An expired one is
                            // replaced by the last entry, which must then be checked in the same
                            // pass.
                            index++;
                            continue;
                        }
                        // expired: move the last entry into this slot
                        ((Node[]) node.slots[14])[index] = null;
                        ((Node[]) node.slots[13])[index] = null;
                        NodeRewriter.releaseNode(((Node[]) node.slots[12])[index]);
                        ((Node[]) node.slots[12])[index] = null;
                        // Swap-remove keeps the four parallel arrays dense. When the expired entry
                        // is itself the last, it is copied onto itself and then cleared. Unused
                        // type ids are marked -1.
                        int last = getIntValue(0, node) - 1;
                        ((int[]) node.slots[8])[0] = last;
                        ((short[]) node.slots[15])[index] = ((short[]) node.slots[15])[last];
                        ((short[]) node.slots[15])[last] = -1;
                        ((Node[]) node.slots[14])[index] = ((Node[]) node.slots[14])[last];
                        ((Node[]) node.slots[14])[last] = null;
                        ((Node[]) node.slots[13])[index] = ((Node[]) node.slots[13])[last];
                        ((Node[]) node.slots[13])[last] = null;
                        ((Node[]) node.slots[12])[index] = ((Node[]) node.slots[12])[last];
                        ((Node[]) node.slots[12])[last] = null;
                    }
                }
            }
            break;
        default:
            advanceAnimation(tick, playSound, (Node) node.slots[3]);
            advanceAnimation(tick, playSound, (Node) node.slots[5]);
            break;
        }
    }

    /**
     * Returns true only when this node, or a node it forwards to, handled the event. Unlisted
     * opcodes return false.
     */
    private static boolean checkTrigger(Node node, int threadId, int triggerType, Node currentNode) {
        switch (currentNode.opcode) {
        case 5:
        case 16:
        case 44:
        case 45:
        case 53:
        case 80:
        case 82:
        case 87:
        case 93:
        case 95:
        case 96:
        case 119:
        case 133:
        case 139:
        case 153:
        case 174:
        case 183:
        case 215:
        case 220:
        case 224:
        case 234:
        case 235:
        case 243:
            return tryNode(node, threadId, triggerType, currentNode);
        case 23:
        case 48:
        case 173:
            // The child in slots[10] is offered the event before the node itself. A true from it
            // short-circuits tryNode.
            if ((Node) currentNode.slots[10] != null && tryChild(node, threadId, triggerType, (Node) currentNode.slots[10])
                    || tryNode(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 30:
        case 89: {
            boolean handled = tryNode(node, threadId, triggerType, currentNode);
            // This fallback runs only when tryNode declined. Choice 5 marks opcode 30 as selected,
            // and any other choice clears it.
            if (!handled && node instanceof Node && isLinked(((Node) node).opcode, (short) 134) && threadId == -128 && triggerType == 1) {
                int choice = toChoice((int) (byte) NodeRewriter.getShortSlot0(8, node));
                NodeRewriter.setSlot(choice, currentNode);
                if (currentNode.opcode == 30) {
                    boolean selected;
                    if (choice == 5) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                    NodeRewriter.applyState(selected, (Node) currentNode.slots[12]);
                    NodeRewriter.applyState(selected, (Node) currentNode.slots[10]);
                }
                handled = true;
            }
            return handled;
        }
        case 38:
        case 41:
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
            return tryGroup(node, threadId, triggerType, currentNode);
        case 52: {
            boolean handled;
            if (1 == threadId && triggerType == 0) {
                Node picker = (Node) currentNode.slots[4];
                picker.slots[1] = null;
                setInt(0, -1, picker);
                setEnabled(false, currentNode);
                // Choice 9 clears the picker and disables the node but opens nothing. It is still
                // reported as handled.
                if (NodeRewriter.getIntSlot0(2, currentNode) != 9) {
                    int choice = NodeRewriter.getIntSlot0(2, currentNode);
                    Node layer = NodeRewriter.getLayer(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                    switch (choice) {
                    // Choices 0 to 2 only set a mode and open page 2. The rest flush the layer
                    // first.
                    case 0:
                        setMode((byte) 2, getChildrenNode(NodeRewriter.getActiveChild()));
                        openPage((byte) 2, (Node) currentNode.slots[1]);
                        break;
                    case 1:
                        setMode((byte) 0, getChildrenNode(NodeRewriter.getActiveChild()));
                        openPage((byte) 2, (Node) currentNode.slots[1]);
                        break;
                    case 2:
                        setMode((byte) 1, getChildrenNode(NodeRewriter.getActiveChild()));
                        openPage((byte) 2, (Node) currentNode.slots[1]);
                        break;
                    case 3:
                        flushLayer(layer);
                        openPage((byte) 14, (Node) currentNode.slots[1]);
                        break;
                    // Command 4 is dispatched before the layer is flushed.
                    case 4:
                        NodeRewriter.dispatchCommand(4, getOwner(NodeRewriter.getCurrentContext()));
                        flushLayer(layer);
                        break;
                    case 5:
                        flushLayer(layer);
                        openPage((byte) 15, (Node) currentNode.slots[1]);
                        break;
                    case 6:
                        flushLayer(layer);
                        openPage((byte) 3, (Node) currentNode.slots[1]);
                        break;
                    case 7:
                        flushLayer(layer);
                        openPage((byte) 16, (Node) currentNode.slots[1]);
                        break;
                    default:
                        break;
                    }
                }
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
        case 62:
            if ((Node) currentNode.slots[14] != null && checkTrigger(node, threadId, triggerType, (Node) currentNode.slots[14])
                    || tryGroup(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 79:
            // Thread 1 selects this node first, and the event then goes to slots[5] whatever the
            // thread.
            if (threadId == 1) {
                NodeRewriter.select(currentNode);
            }
            return checkTrigger(node, threadId, triggerType, (Node) currentNode.slots[5]);
        case 85:
            // Acts only on thread -127 with trigger 1 while kind is 0, but always returns false,
            // so the event is never reported as handled here.
            if (threadId == -127 && 1 == triggerType && NodeRewriter.isReadyFor(currentNode) && (byte) currentNode.kind == 0) {
                int index = NodeRewriter.toIndex(getSelection(currentNode));
                short state = ((short[]) ((Node) currentNode.slots[4]).slots[1])[index];
                Node owner = (Node) currentNode.slots[6];
                if (!NodeRewriter.isHidden(owner)) {
                    byte kind = (byte) owner.kind;
                    ((int[]) NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).slots[8])[kind] = index;
                }
                if (state != ((short[]) currentNode.slots[3])[0]) {
                    refreshFromState(state, currentNode);
                }
            }
            return false;
        case 97:
        case 104:
        case 113:
        case 128:
        case 137:
        case 159:
        case 166:
        case 189:
        case 210:
        case 240:
        case 244:
            return checkTrigger(node, threadId, triggerType, (Node) currentNode.slots[5]);
        case 121: {
            boolean handled;
            // With no child in slots[1], the target is left untouched as well.
            if ((Node) currentNode.slots[1] == null) {
                handled = false;
            } else {
                Node target = (Node) currentNode.slots[0];
                if ((threadId == -120 || threadId == -125) && (Node) target.slots[7] != null) {
                    // Trigger 2 applies false and trigger 1 applies true. Both then clear the link
                    // and slots[8]; other triggers change nothing.
                    if (triggerType == 2) {
                        applyChoice(false, target);
                        setLink(null, target);
                        target.slots[8] = null;
                    } else if (triggerType == 1) {
                        applyChoice(true, target);
                        setLink(null, target);
                        target.slots[8] = null;
                    }
                }
                if (!tryChild(node, threadId, triggerType, (Node) currentNode.slots[1])) {
                    handled = false;
                } else {
                    handled = true;
                }
            }
            return handled;
        }
        case 150: {
            boolean handled;
            if (1 == threadId && triggerType == 0) {
                Node picker = (Node) currentNode.slots[3];
                picker.slots[1] = null;
                setInt(0, -1, picker);
                setFlag(true, (Node) currentNode.slots[2]);
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
        case 185: {
            boolean handled;
            if (threadId == -110) {
                NodeRewriter.dismiss(currentNode);
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
        case 203:
            // Always returns false, even after applying the selection.
            if (NodeRewriter.isReadyFor(currentNode) && NodeRewriter.hasLinkedChild(currentNode)) {
                if (threadId == -128 && triggerType == 1) {
                    applySelection(getSelection(currentNode));
                    currentNode.depth = 1;
                }
            }
            return false;
        case 227:
            if (threadId == -128 && triggerType == 1) {
                NodeRewriter.updateScreen(currentNode);
            }
            if ((Node) currentNode.slots[15] != null && checkTrigger(node, threadId, triggerType, (Node) currentNode.slots[10])
                    || tryNode(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 230:
            if ((Node) currentNode.slots[12] != null && tryChild(node, threadId, triggerType, (Node) currentNode.slots[12])
                    || tryNode(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 237:
            if ((Node) currentNode.slots[11] != null && tryChild(node, threadId, triggerType, (Node) currentNode.slots[11])
                    || tryNode(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * Counts bytes before the first zero, e.g. {65, 66, 0} gives 2. An array without a zero, or an
     * empty one, throws ArrayIndexOutOfBoundsException.
     */
    public static int cStringLength(byte[] bytes) {
        int i1 = 0;

        while (bytes[i1] != 0) {
            ++i1;
        }

        return i1;
    }
}
