/**
 * Static helpers over Node trees; every field is static, so all callers share one set of flags and
 * buffers.
 */
public final class CityLogic {
    public static boolean enabled = true;

    public static simcitysocieties city;
    public static int count;
    public static boolean paused;
    public static boolean paused2;
    public static boolean flipped;
    public static boolean muted;
    public static boolean visible;
    public static boolean locked;
    public static boolean finished;
    public static boolean locked2;
    public static boolean ready;

    public static boolean dirty;
    public static boolean dirty3;

    public static int[] buffer;
    public static short[] codes;
    public static Object handle;

    public static Render renderer;

    /**
     * Decodes one block from src in strict stream order: every readByte and readShort consumes
     * input, so reordering, adding or dropping any read shifts every later field. Returns null
     * without reading anything once finished is set.
     */
    public static Node readBlock(Node src, Node parent, Node grandParent) {
        if (finished) return null;
        // Field values are written as they are read, so the setInt slot numbers follow stream
        // order rather than slot order.
        Node result = new Node(parent, false, 9);
        setInt(1, combineBytes(src), result);
        setInt(2, readByte(src), result);
        setInt(3, combineBytes(src), result);
        // A byte of 1 becomes depth 1; any other value becomes 0.
        result.depth = (short) (readByte(src) == 1 ? 1 : 0);
        setInt(0, readByte(src), result);
        result.argCount = readByte(src);
        Node secondary = new Node(92);
        // Five tile records, each a short followed by two bytes.
        for (int tile = 0; tile < 5; tile++) {
            ((int[])secondary.slots[5])[tile] = NodeRewriter.readShort(src);
            ((int[])secondary.slots[8])[tile] = readByte(src);
            ((int[])secondary.slots[7])[tile] = readByte(src);
        }
        NodeRewriter.saveCounters(secondary);
        result.slots[1] = secondary;
        Node routine = new Node(59);
        setInt(1, NodeRewriter.readShort(src), routine);
        routine.flags = readByte(src);
        routine.depth = (short) (readByte(src) == 1 ? 1 : 0);
        setInt(0, readByte(src), routine);
        result.slots[7] = routine;
        Node third = new Node(196);
        // typeCount is a signed byte. If it is zero or negative, all forty entries below take the
        // skip branch.
        byte typeCount = readByte(src);
        // Always walks all forty slots, three bytes each, so this section consumes 1 + 40 * 3 =
        // 121 bytes whatever typeCount is.
        for (int scoreSlot = 0; scoreSlot < 40; scoreSlot++) {
            if (scoreSlot < typeCount) {
                ((Node[])third.slots[1])[scoreSlot] = new Node(
                    result,
                    readByte(src),
                    readByte(src),
                    readByte(src),
                    true,
                    true
                );
                setInt(1, NodeRewriter.getIntSlot0(1, third) + 1, third);
            } else {
                // unused entries are still present in the stream
                for (int label = 0; label < 3; label++) {
                    readByte(src);
                }
            }
        }
        // Both counters end equal to typeCount, which replaces the running count kept in slot 1 by
        // the loop.
        setInt(0, typeCount, third);
        setInt(1, typeCount, third);
        result.slots[8] = third;
        Node branchA = new Node(37);
        // A leading 1 means a timer record follows. Otherwise exactly ten bytes are skipped so the
        // fields after it line up the same way in both branches.
        if (readByte(src) == 1) {
            Node timer = new Node(readByte(src), 34);
            setInt(4, NodeRewriter.readShort(src), timer);
            setInt(5, NodeRewriter.readShort(src), timer);
            timer.depth = readByte(src);
            setInt(2, readByte(src), timer);
            setInt(3, readByte(src), timer);
            setInt(1, readByte(src), timer);
            setInt(0, readByte(src), timer);
            branchA.slots[2] = timer;
        } else {
            for (int flag = 0; flag < 10; flag++) {
                readByte(src);
            }
        }
        // Reads a single byte into element 0.
        for (int idx = 0; idx < 1; idx++) {
            ((byte[])branchA.slots[1])[idx] = readByte(src);
        }
        branchA.flags = readByte(src);
        branchA.kind = readByte(src);
        setInt(1, readByte(src), branchA);
        branchA.depth = (short) (readByte(src) == 1 ? 1 : 0);
        setInt(0, readByte(src), branchA);
        result.slots[5] = branchA;
        Node nav = new Node(parent, false, 2);
        // generateItems must run before createSprite, which reads the stream after it and takes
        // the generated node as input.
        nav.slots[0] = generateItems(src, result, grandParent);
        nav.slots[1] = NodeRewriter.createSprite(src, (Node) nav.slots[0]);
        result.slots[2] = nav;
        // The tail is read last because it follows everything above in the stream.
        result.slots[3] = readTail(src);
        return result;
    }

    /**
     * Moves a node to variant (base + offset), with the base chosen by opcode. Opcode 10 is
     * applied to both children, 228 uses bases 14 and 18, 84 uses 22, and every other opcode uses
     * 7. Example: offset 2 on an ordinary node selects variant 9.
     */
    public static void applyVariantOffset(byte offset, Node node) {
        short opcode = node.opcode;
        if (opcode != 10) {
            if (opcode != 228) {
                if (opcode != 84) {
                    int variant = 7 + offset;
                    Node context = NodeRewriter.getCurrentContext();
                    Node variants = NodeRewriter.getVariantTable(context);
                    // Nothing is unloaded or rebuilt when the table already holds this variant, so
                    // a repeated call is a no-op.
                    if (variant != NodeRewriter.getIntSlot0(3, variants)) {
                        // The old entry is unloaded before the variant number changes, then the
                        // new one is loaded under the new number. Swapping these steps would act
                        // on the wrong entry.
                        NodeRewriter.unloadEntry(6, variants);
                        NodeRewriter.clearResources(node);
                        setInt(3, variant, variants);
                        Node loaded = NodeRewriter.loadEntry(6, variants);
                        node.slots[7] = loaded;
                        // slots[8] is derived from the entry just stored in slots[7], so it must
                        // be assigned after it.
                        node.slots[8] = (Node) ((Node) node.slots[7]).slots[1];
                        commitEntry(6, variants);
                        markChanged(true, (Node) context.slots[18]);
                        markChanged(false, node);
                        NodeRewriter.rebuild(node);
                    }
                    return;
                }
                int variant = 22 + offset;
                Node variants = NodeRewriter.getVariantTable(NodeRewriter.getCurrentContext());
                // Same rule as above: sprites are detached and reattached only on an actual
                // change.
                if (variant != NodeRewriter.getIntSlot0(1, variants)) {
                    NodeRewriter.unloadEntry(21, variants);
                    NodeRewriter.detachSprites(node);
                    setInt(1, variant, variants);
                    NodeRewriter.attachSprites(node);
                    commitEntry(21, variants);
                    markChanged(true, (Node) NodeRewriter.getCurrentContext().slots[18]);
                    node.depth = 0;
                }
                return;
            }
            Node variants = NodeRewriter.getVariantTable(NodeRewriter.getCurrentContext());
            int variant = 14 + offset;
            // Opcode 228 holds two independent variants, 14 + offset in slot 0 and 18 + offset in
            // slot 2. Each one is reloaded only if it differs.
            if (variant != NodeRewriter.getIntSlot0(0, variants)) {
                NodeRewriter.resetEntries(node);
                NodeRewriter.unloadEntry(11, variants);
                releaseInto((Node) node.slots[3], variants);
                setInt(0, variant, variants);
                Node loaded = NodeRewriter.loadEntry(11, variants);
                node.slots[3] = loaded;
                // slots[5] is derived from the freshly loaded slots[3]. In the same way, slots[6]
                // below comes from slots[4].
                node.slots[5] = (Node) ((Node) node.slots[3]).slots[1];
                commitEntry(11, variants);
            }
            int secondVariant = 18 + offset;
            if (secondVariant != NodeRewriter.getIntSlot0(2, variants)) {
                node.slots[1] = null;
                NodeRewriter.unloadEntry(17, variants);
                releaseInto((Node) node.slots[4], variants);
                setInt(2, secondVariant, variants);
                Node loaded = NodeRewriter.loadEntry(17, variants);
                node.slots[4] = loaded;
                node.slots[6] = (Node) ((Node) node.slots[4]).slots[1];
                commitEntry(17, variants);
            }
            return;
        }
        // composite node: apply to both children
        applyVariantOffset(offset, (Node) node.slots[3]);
        applyVariantOffset(offset, (Node) node.slots[5]);
    }

    /**
     * Returns 2 when nothing may be done, 0 when a value was picked on a depth-0 item, and 1 when
     * a picked value was applied on a depth-1 item. The call toggles depth between 0 and 1, so
     * successive calls alternate between picking and applying.
     */
    private static byte chooseMode(Node item) {
        Node table = NodeRewriter.getCurrentContext();
        Node popup = getHandler(NodeRewriter.getStatusPanel(table));
        boolean secondary = NodeRewriter.hasDeferredHandler(popup);
        int result = 2;
        if (item.depth == 0) {
            short attr = ((Node[])table.slots[13])[4].depth;
            // With attr zero, the item must also pass hasEnough(20) and later hasEnough(50). With
            // attr set, the thresholds are skipped and hasEnough(100) is used instead.
            boolean okA = (attr != 0) || NodeRewriter.hasEnough(20);
            boolean okB = okA;

            if (secondary && okA) {
                Node other = NodeRewriter.getStatusPanel(table);
                Node targetNode = getImage(other);
                int targetValue = getWidthValue(targetNode);
                Node search = getTarget(popup);
                // Under a deferred handler, the target's width must also be more than 5 below the
                // search node's base stat. Example: a base stat of 30 allows widths up to 24.
                okB = targetValue < getBaseStat(search) - 5;
            }
            if (okB) {
                int threshold = (attr != 0) ? 100 : 50;
                // A nonzero attr forces slot 0 to -1, so the "slot 0 <= 0" test below always
                // passes in that case.
                setInt(0, (attr != 0) ? -1 : NodeRewriter.getIntSlot0(0, item), item);
                boolean ok = true;
                if (secondary) {
                    // 1 - count < 1 holds exactly when count > 0.
                    ok = 1 - NodeRewriter.getIntSlot0(1, item) < 1;
                }
                if (ok
                        && NodeRewriter.getIntSlot0(1, item) > 0
                        && NodeRewriter.getIntSlot0(0, item) <= 0
                        && NodeRewriter.hasEnough(threshold)) {
                    item.depth = 1;
                    short index = randomShort((short) 0, (short) (NodeRewriter.getIntSlot0(1, item) - 1));
                    byte value = ((byte[])item.slots[1])[index];
                    short it = (short) (index + 1);
                    for (int i = index; i < 0; i++) {
                        ((byte[])item.slots[1])[i] = ((byte[])item.slots[1])[it++];
                    }
                    ((byte[])item.slots[1])[0] = 2;
                    setInt(1, NodeRewriter.getIntSlot0(1, item) - 1, item);
                    item.kind = value;
                } else {
                    item.kind = (byte) randomShort((short) 0, (short) 0);
                }
                result = 0;
            }
        } else {
            item.depth = 0;
            // Kind 2 marks "nothing pending". Any other kind is turned into a node in slots[2],
            // stored in flags, and then reset to 2.
            if ((byte) item.kind != 2) {
                item.slots[2] = new Node((byte) item.kind, 34);
                processNode((Node) item.slots[2]);
                item.flags = (byte) item.kind;
                item.kind = 2;
            }
            resetWithFlag(true, getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
            setInt(0, 7, item);
            result = 1;
        }
        return (byte) result;
    }

    /**
     * Reads fields into target according to its opcode. Opcodes not listed read two bytes, depth
     * then flags.
     */
    public static void readBlockInto(Node src, Node target) {
        switch (target.opcode) {
            case 144:
                NodeRewriter.copyFlags(src, target);
                target.kind = readByte(src);
                return;
            case 14:
            case 214:
                NodeRewriter.copyFlags(src, target);
                return;
            // Slot-int 1 of src is its read position. The raw copy takes target's slot-0 count of
            // bytes from there and then advances the position past them.
            case 51: {
                if (NodeRewriter.getIntSlot0(1, target) != 0) {
                    setInt(1, 0, target);
                }
                NodeRewriter.clearBuffer(0, target);
                setToggle(readByte(src) == 1, target);
                byte[] dst = (byte[])target.slots[1];
                int len = NodeRewriter.getIntSlot0(0, target);
                System.arraycopy((byte[])src.slots[1], NodeRewriter.getIntSlot0(1, src), dst, 0, len);
                setInt(1, NodeRewriter.getIntSlot0(1, src) + len, src);
                target.depth = 0;
                return;
            }
            case 136:
                for (int idx = 0; idx < 9; idx++) {
                    ((boolean[])target.slots[0])[idx] = readByte(src) == 1;
                }
                target.depth = (short) (readByte(src) == 1 ? 1 : 0);
                return;
            case 29: {
                // A src with flags 0 consumes nothing here, including the nested block.
                if (src.flags == 0) return;
                boolean timeA = readByte(src) == 1;
                // This byte is read only to keep the stream aligned.
                readByte(src);
                int code = combineBytes(src);
                boolean flag = readByte(src) == 1;
                readBlockInto(src, (Node) target.slots[0]);
                setFlag2(timeA, getExtra(NodeRewriter.getCurrentContext()));
                NodeRewriter.setDirection((byte) code, (Node) NodeRewriter.getCurrentContext().slots[19]);
                target.flags = (short) 1;
                target.depth = (short) (flag ? 1 : 0);
                target.flags = (short) 0;
                return;
            }
            case 12:
                // While visible is set, nothing is consumed for this opcode.
                if (visible) return;
                if (readByte(src) == 1) {
                    target.slots[1] = new Node(target, (int) readByte(src), 208);
                } else {
                    // Skips the single byte that a node id would otherwise occupy.
                    for (int i = 0; i < 1; i++) {
                        readByte(src);
                    }
                }
                target.depth = (short) (readByte(src) == 1 ? 1 : 0);
                for (int index = 0; index < 8; index++) {
                    ((boolean[])target.slots[0])[index] = readByte(src) == 1;
                }
                return;
        }
        target.depth = (short) readByte(src);
        target.flags = (short) readByte(src);
    }

    public static int getInt2(int index, Node node) {
        return ((int[]) node.slots[2])[index];
    }

    /**
     * Runs one step for node according to its state held in flags. States 4, 5, 6, 7, 9, 11 and
     * unlisted ones do nothing.
     */
    public static void process(Node node) {
        if (locked) return;
        Node table = NodeRewriter.getCurrentContext();
        Node popup = NodeRewriter.getOverlay(table);
        Node status = NodeRewriter.getStatusPanel(table);
        Node image = getImage(status);
        // targetImg stays null once finished is set.
        Node targetImg = finished ? null : (Node) image.slots[5];
        switch((byte)node.flags) {
                case 1:
                    // States 7 and 6 stand for an entry already claimed, so they are left
                    // unchanged.
                    if ((byte)node.depth != 7 && NodeRewriter.hasDeferredHandler(getHandler(status))) {
                        ((Node)node.slots[0]).depth = (short) ((byte)node.depth == 0 ? 1 : 0);
                    }
                    NodeRewriter.chooseAction((Node) node.slots[0]);
                    break;
                case 3:
                    if ((byte)node.depth != 7 && (byte)node.depth != 6) {
                        if (!NodeRewriter.hasPending(node)) {
                            NodeRewriter.setState((byte) 19, node);
                        } else if (((Node)((Node)node.slots[1]).slots[0]) != null) {
                            NodeRewriter.setState((byte) 4, node);
                        } else if (((Node)((Node)node.slots[3]).slots[0]) != null) {
                            node.depth = (short) 7;
                            NodeRewriter.setState((byte) 1, node);
                        }
                    }
                    break;
                case 6:
                case 7:
                case 11:
                case 4:
                    break;
                case 5:
                case 9:
                    break;
                case 14:
                    if (chooseMode(targetImg) == 1) {
                       NodeRewriter.initPrimary((byte) 4, (Node) node.slots[2]);
                    }
                    if (!finished) NodeRewriter.setState((byte) 0, image);
                    advanceState(node);
                    break;
                case 13:
                    if (chooseMode(targetImg) == 0 && canAdvance(image)) {
                        NodeRewriter.initPrimary((byte) 3, (Node) node.slots[2]);
                        NodeRewriter.setState((byte) 0, node);
                    } else {
                        if (!finished) NodeRewriter.setState((byte) 0, image);
                        advanceState(node);
                    }
                    break;
                case 10:
                    NodeRewriter.chooseAction((Node) node.slots[0]);
                    break;
                case 12:
                    NodeRewriter.setAuxFlag(false, popup);
                    advanceState(node);
                    break;
                case 8:
                    NodeRewriter.setAuxFlag(true, popup);
                    advanceState(node);
                    break;
                case 0:
                    if (((Node)((Node)node.slots[2]).slots[0]) == null) {
                        advanceState(node);
                    }
                    break;
                case 16:
                    if (NodeRewriter.isThreatened(node)) {
                        finishStep(node);
                        NodeRewriter.setState((byte) 0, node);
                    } else {
                        advanceState(node);
                    }
                    break;
                case 15:
                    Node subset = getNext(node);
                    boolean ok = true;
                    // Depth 6 means there is no slot to mark, so the node only advances.
                    if ((byte)subset.depth == 6) {
                        ok = false;
                    } else {
                        ((int[])subset.slots[2])[(byte)subset.depth] = 4;
                    }
                    if (ok) {
                        NodeRewriter.initPrimary((byte) 5, (Node) node.slots[2]);
                        NodeRewriter.flushAll();
                        NodeRewriter.setState((byte) 0, node);
                    } else {
                        advanceState(node);
                    }
                    break;
        }
    }

    public static int getSlotInt(int index, Node node) {
        return ((int[]) node.slots[5])[index];
    }

    public static int getTableInt(int index, Node node) {
        return ((int[]) node.slots[1])[index];
    }

    /**
     * Picks two operands for item. The first non-null source wins, in the order slots 19, 10, 16,
     * 9, 11, then target checks. If nothing matches, the defaults 60 and 68 are kept.
     */
    public static void emitOperands(Node item) {
        if (paused2) return;
        Node target = NodeRewriter.resolveTarget((Node) item.slots[15]);
        int firstOp = 60, secondOp = 68;
        if ((Node) item.slots[19] != null) {
            firstOp = getCodeForType((Node) item.slots[19]);
            secondOp = pickFrame((Node) item.slots[19]);
        } else if ((Node) item.slots[10] != null) {
            firstOp = getCodeForType((Node) item.slots[10]);
            secondOp = pickFrame((Node) item.slots[10]);
        } else if ((Node) item.slots[16] != null) {
            firstOp = getCodeForType((Node) item.slots[16]);
            secondOp = pickFrame((Node) item.slots[16]);
        } else if ((Node) item.slots[9] != null) {
            Node exclude = target;
            firstOp = NodeRewriter.isSingleChild(exclude) ? 63 : 65;
            secondOp = 66;
        } else if ((Node) item.slots[11] != null) {

            if ((byte)((Node) item.slots[11]).kind == 0) {
                Node targetImg = getImage((Node) item.slots[15]);
                boolean invalid = finished ? false : NodeRewriter.isActive(targetImg) && NodeRewriter.isInRange(targetImg);
                firstOp = invalid ? 69 : 67;
                secondOp = 66;
            } else {
                firstOp = 67;
                secondOp = 66;
            }
        } else if (NodeRewriter.isSingleChild(target)) {
            firstOp = 69;
            if ((Node) item.slots[18] != null) secondOp = 66;
        } else if (isReady3(NodeRewriter.getPrimaryTarget((Node) item.slots[15]))) {
            firstOp = canPlace(target) ? 62 : 67;
            secondOp = 61;
        } else if ((Node) item.slots[18] != null) {
            firstOp = 69;
            secondOp = 66;
        }
        // The first operand goes to child 4 with mode -109, and the second to child 3 with mode
        // -11.
        NodeRewriter.linkNode((Node) getObject(firstOp, (Node) item.slots[4]), (Node) ((Node) item.slots[13]).slots[4]);
        NodeRewriter.setMode(-109, (Node) ((Node) item.slots[13]).slots[4]);
        NodeRewriter.linkNode((Node) getObject(secondOp, (Node) item.slots[4]), (Node) ((Node) item.slots[13]).slots[3]);
        NodeRewriter.setMode(-11, (Node) ((Node) item.slots[13]).slots[3]);
    }

    private static int getIntValue(int index, Node node) {
        return ((int[]) node.slots[8])[index];
    }

    public static short getCode(int index, Node node) {
        return ((short[]) node.slots[9])[index];
    }

    /**
     * Builds the operation node for id. Unknown ids return null.
     */
    public static Node createOp(int id, Node node) {
        Node result = null;
        switch (id) {
            case -17: {
                Node solveChain = new Node(119);
                emitPair((byte) 15, 113, -100, -98, 57, solveChain);
                result = solveChain;
                break;
            }

            case -8: {
                Node placeV = new Node(96);
                result = placeV;
                setInt(1, 106, placeV);
                placeV.flags = (short) 3;
                break;
            }
            case -3: {
                Node table = NodeRewriter.getCurrentContext();
                Node popup = NodeRewriter.getSidePanel(table);
                boolean handled = false;

                // When -3 is handled here, result stays null and the call returns null.
                if (popup.depth != 0) handled = true;
                else {
                    byte newDir = findLeastUsedCode((Node) table.slots[19]);
                    if (newDir != 2) {
                        handled = true;
                        NodeRewriter.setDirection(newDir, (Node) NodeRewriter.getCurrentContext().slots[19]);
                        popup.flags = (short) 1;
                    }
                }
                if (handled) {
                    popup.depth = (short) 1;
                    break;
                }
            }
            // falls through to -4 when no free direction was found
            case -4: {
                // Reached from -3 only when no free direction was found. In that case enb is
                // false, and for a direct -4 it is true.
                boolean enb = (id == -4);
                Node moveX = new Node(enb, 30);
                setInt(1, 139, moveX);
                moveX.flags = (short) 5;
                NodeRewriter.setAuxValue(0, (short) (enb ? 1 : 0), moveX);
                result = moveX;
                break;
            }
            case -9: {
                Node military = new Node(243);
                result = military;
                setInt(1, 107, military);
                military.flags = (short) 6;
                break;
            }
            case -10: {
                Node rcl = new Node(80);
                result = rcl;
                setInt(1, 114, rcl);
                rcl.flags = (short) 28;
                break;
            }
            case -11: {
                Node popSpawn = new Node(95);
                result = popSpawn;
                setInt(1, 111, popSpawn);
                popSpawn.flags = (short) 10;
                break;
            }
            case -12: {
                Node engine = new Node(false, 153);
                result = engine;
                setInt(1, 110, engine);
                engine.flags = (short) 9;
                break;
            }
            case -13: {
                Node terrain = new Node(230);
                result = terrain;
                setInt(1, 108, terrain);
                terrain.flags = (short) 8;
                break;
            }

            case -14: {
                Node idleSim = new Node(53);
                result = idleSim;
                setInt(1, 109, idleSim);
                idleSim.flags = (short) 7;
                break;
            }
            case -16: {
                Node globalChain = new Node(119);
                emitPair((byte) 14, 113, -99, -96, 56, globalChain);
                result = globalChain;
                break;
            }
            case 2: {
                Node main = new Node(3000, 93);
                result = main;
                setInt(1, 119, main);
                main.flags = (short) 2;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Tries three dispatch tables in turn. A table's default case clears handled so the next table
     * is tried, and false is returned only when all three decline the id.
     */
    public static boolean applyAction(int id, Node action) {
        boolean handled = true;
        Node target = (Node) action.slots[1];
        switch (id) {

            case -97: {
                Node p = getParent(target);
                if (p != null) NodeRewriter.refreshNode(p);
                boolean showProductList = false;
                Node t2 = (Node) action.slots[1];
                Node p2 = getParent(t2);
                boolean eligibleProducer = false;
                // The product list is added only when the parent's type byte is 28.
                if (p2 != null && NodeRewriter.getTypeByte(p2) == 28) eligibleProducer = true;
                if (eligibleProducer) {

                    Node o = NodeRewriter.buildMenuEntry(-11, action);
                    appendItem(o, t2);
                    showProductList = true;
                }

                if (showProductList) addToList(getParent(target), (Node) action.slots[2]);
                break;
            }

            default:
                handled = false;
        }
        if (!handled) {
            handled = true;
            target = (Node) action.slots[1];
            switch (id) {
                case -101: {

                    Node parent = getParent((Node) action.slots[1]);
                    if (parent != null) addToList(parent, (Node) action.slots[2]);
                    break;
                }
                case -106:
                    NodeRewriter.advanceChain(action);
                    break;
                case -105: {
                    // zero-terminated list of menu entry ids
                    int[] entryIds = new int[6];
                    entryIds[0] = -9;
                    entryIds[1] = -8;
                    entryIds[2] = 2;
                    entryIds[3] = -5;
                    entryIds[4] = -3;
                    entryIds[5] = 0;
                    // Stops at the 0 sentinel, so the list builds the ids -9, -8, 2, -5 and -3 in
                    // that order. Ids whose entry comes back null are skipped.
                    for (int idx = 0; entryIds[idx] != 0; idx++) {
                        Node item = NodeRewriter.buildMenuEntry(entryIds[idx], action);
                        if (item != null) appendItem(item, (Node) action.slots[1]);
                    }
                    addToList(getParent((Node) action.slots[1]), (Node) action.slots[2]);
                    break;
                }
                case -104:
                    updateAll(target);
                    NodeRewriter.copyLinks(NodeRewriter.buildMenuEntry(-10, action), action);
                    break;
                case -103:
                    updateAll(target);
                    NodeRewriter.copyLinks(NodeRewriter.buildMenuEntry(-9, action), action);
                    break;
                case -96:
                    NodeRewriter.advanceChain(action);
                    break;
                default: {
                    Node resultItem = NodeRewriter.buildMenuEntry(id, action);
                    // A null entry leaves id unhandled, so it falls through to the third table.
                    if (resultItem != null) NodeRewriter.copyLinks(resultItem, action);
                    else handled = false;
                    break;
                }
            }
        }

        if (!handled) {
            handled = true;
            Node context = NodeRewriter.getCurrentContext();
            Node statusPanel = NodeRewriter.getStatusPanel(context);
            Node side = NodeRewriter.getSidePanel(context);
            switch (id) {
                case -112: {
                    Node h = getChild(2, (Node) ((Node) context.slots[10]).slots[1]);
                    if (h.flags != 0) NodeRewriter.dispatchCommand(-17, action);
                    else NodeRewriter.dispatchCommand(-98, action);
                    break;
                }
                case -83:
                    setFlag2(true, side);
                    break;
                case -84:
                    setFlag2(false, side);
                    break;
                case -95: {
                    int level = getResultIndex((Node) context.slots[10]);
                    // The label is propagated only for result index 1 with a status panel present,
                    // and this happens before quitting.
                    if (level == 1 && statusPanel != null) {
                        NodeRewriter.propagateLabel(statusPanel);
                    }
                    NodeRewriter.quitGame(context);
                    break;
                }
                case -99: {
                    NodeRewriter.refreshComplete((Node) side.slots[0]);
                    NodeRewriter.applyPendingMove(context);
                    NodeRewriter.dispatchCommand(-103, action);
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

}
