import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class CityLogic {
    public static boolean ready;
    public static boolean active = true;
    public static Engine engine;
    public static simcitysocieties midlet;
    public static boolean dirty;
    public static int[] intTable;
    public static int[] intBuffer;
    public static boolean readOnly;
    public static Node currentNode;
    public static boolean busy;
    public static boolean pending;
    public static boolean visible;
    public static Object lock;
    public static boolean halted;
    public static boolean locked;
    public static boolean started;
    public static boolean suspended;
    public static simcitysocieties instance;
    public static boolean paused;
    public static short[] shortTable;
    public static boolean detached;
    public static boolean frozen;

    public static void resetState(Node node) {
        short type = node.type;
        if (type != 85) {
            if (type != 175) {
                applyDefault(false, 0, node);
                return;
            }
            updateNode(false, node);
            propagateState((byte) node.param, (Node) node.data[1]);
            return;
        }
        updateNode(false, node);
        node.data[4] = null;
        node.level = 3;
        node.param = 4;
    }

    public static void linkNode(Node source, int value, Node target) {
        // Value 0 is set to -1 before the source is attached. The new link node points back to
        // target through data[5].
        writeValue(0, -1, target);
        target.data[3] = source;
        writeValue(1, value, target);
        Node link = new Node(159);
        target.data[2] = link;
        ((Node) target.data[2]).data[5] = target;
    }

    public static byte stateByte(Node node) {
        short type = node.type;
        if (type != 146) {
            if (type != 34) {
                if (type != 169) {
                    return (byte) node.param;
                }
                return (byte) node.marker;
            }
            return (byte) node.marker;
        }
        return (byte) node.param;
    }

    public static Node ownerOf(Node node) {
        short type = node.type;
        if (type != 97) {
            if (type != 210) {
                Node owner;
                if (suspended) {
                    owner = null;
                } else {
                    owner = (Node) node.data[5];
                }
                return owner;
            }
            return (Node) node.data[18];
        }
        return (Node) node.data[10];
    }

    public static void refreshLink(Node node) {
        prepare(node);
        if (NodeRewriter.readFlag(5, (Node) node.data[7]) != 0) {
            ((Node) node.data[8]).data[5] = (Node) node.data[7];
        }
    }

    public static void initAllNodeSlots(Node node) {
        initNodeSlots(node);
        Node first = (Node) entryAt(16, (Node) node.data[10]);
        node.data[19] = first;
        Node second = (Node) entryAt(18, (Node) node.data[10]);
        node.data[20] = second;
    }

    // Checks every tile of a size x size square ending at (x, y).
    private static boolean areaFits(int x, int y, int size, Node map) {
        if (suspended) {
            return false;
        }
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int tileX = x - col;
                int tileY = y - row;
                int fits;
                if (suspended) {
                    fits = 0;
                } else if (!NodeRewriter.inBounds(tileX, tileY)) {
                    fits = 0;
                } else if (tileCategory(NodeRewriter.tileAt(tileX, tileY, map)) == 4) {
                    fits = 0;
                } else {
                    fits = 1;
                }
                if (fits == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int countWithLevel(byte level, Node node) {
        if (halted) {
            return 0;
        }
        int count = 0;
        for (int group = 0; group < 3; group++) {
            // data[5] holds the member count of each of the three groups stored in data[4].
            for (int index = 0; index < ((short[]) node.data[5])[group]; index++) {
                if ((byte) ((Node[][]) node.data[4])[group][index].level == level) {
                    count++;
                }
            }
        }
        return count;
    }

    public static void initNodeSlots(Node node) {
        NodeRewriter.initBase(node);
        Node first = (Node) entryAt(-1, (Node) node.data[10]);
        node.data[17] = first;
        Node second = (Node) entryAt(-1, (Node) node.data[10]);
        node.data[18] = second;
    }

    public static void unlink(Node node, Node list) {
        Node next = (Node) node.data[1];
        Node previous = NodeRewriter.findPrevious(node, list);
        // The list keeps its head in data[4], its tail in data[3] and each node's next in data[1].
        // Removing the tail moves the tail back to previous, and removing the head moves the head
        // to next.
        if (next == null) {
            list.data[3] = previous;
        }
        if (previous != null) {
            previous.data[1] = next;
        } else {
            list.data[4] = next;
        }
        // The removed node's next link is cleared so that it no longer points into the list.
        node.data[1] = null;
        invalidate(true, NodeRewriter.currentRoot());
    }

    private static byte tileCategory(byte tile) {
        if (suspended) {
            return 7;
        }
        if (isFreeTile(tile)) {
            return 0;
        }
        int inRange;
        if (suspended) {
            inRange = 0;
        } else if (28 > tile || tile > 29) {
            int inUpperRange;
            if (suspended) {
                inUpperRange = 0;
            } else if (44 <= tile && tile <= 94) {
                inUpperRange = 1;
            } else {
                inUpperRange = 0;
            }
            if (inUpperRange == 0) {
                inRange = 0;
            } else {
                inRange = 1;
            }
        } else {
            inRange = 1;
        }
        // The ranges 28..29 and 44..94 are tested before the link, special and blocked checks. A
        // tile in these ranges is therefore always category 2, even if those later tests would
        // match it.
        if (inRange != 0) {
            return 2;
        }
        if (isLinkTile(tile)) {
            return 1;
        }
        if (isSpecialTile(tile)) {
            return 3;
        }
        if (NodeRewriter.isBlockedTile(tile)) {
            return 4;
        }
        // Tiles matching no rule, and every tile while suspended, fall into category 7.
        return 7;
    }

    public static void attachFirst(Node source, Node target) {
        Node entry = (Node) selectEntry((byte) -1, true, false, source);
        target.data[1] = entry;
        writeValue(0, NodeRewriter.positionOf(source), target);
        applyIndex(baseIndex(source), target);
    }

    public static void setVolume(short level, Node node) {
        try {
            NodeRewriter.beginUpdate();
            node.level = level;
            if ((Node) node.data[0] != null) {
                VolumeControl control = (VolumeControl) ((Player) ((Node) node.data[0]).data[2]).getControl("VolumeControl");
                if (control != null) {
                    // Maps the stored 0..255 level onto the 0..100 range VolumeControl takes.
                    // Example: 128 * 100 / 255 = 50.
                    control.setLevel(level * 100 / 255);
                }
            }
            endUpdate();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int resourceId(Node node) {
        short type = node.type;
        if (type != 150) {
            if (type != 175) {
                int id;
                if (NodeRewriter.hasFeature(true, NodeRewriter.featureOf(resolve(NodeRewriter.parentOf(NodeRewriter.currentRoot()))))) {
                    id = 66;
                } else {
                    id = 68;
                }
                return id;
            }
            return 67;
        }
        return 68;
    }

    public static void setLooping(boolean looping, Node node) {
        NodeRewriter.beginUpdate();
        node.flag = (short) (looping ? 1 : 0);
        if ((Node) node.data[0] != null) {
            Player player = (Player) ((Node) node.data[0]).data[2];
            int loopCount;
            if (looping) {
                // In MMAPI a loop count of -1 repeats playback indefinitely, and 1 plays the media
                // once.
                loopCount = -1;
            } else {
                loopCount = 1;
            }
            player.setLoopCount(loopCount);
        }
        endUpdate();
    }

    public static void ensureCapacity(int size, Node node) {
        if (capacityOf(node) >= size) {
            return;
        }
        // Growth is at least the step held in value 0. Example: capacity 10, step 8 and a request
        // of 12 grow the array to 18. Only the first readValue(1) entries are copied, so that
        // count must not exceed the old capacity.
        if (size - capacityOf(node) < NodeRewriter.readValue(0, node)) {
            size = capacityOf(node) + NodeRewriter.readValue(0, node);
        }
        short[] values = new short[size];
        for (int index = 0; index < NodeRewriter.readValue(1, node); index++) {
            values[index] = ((short[]) node.data[1])[index];
        }
        node.data[1] = values;
    }

    public static void rebuild(Node node) {
        if (halted) {
            return;
        }
        resetChildren((Node) node.data[2]);
        NodeRewriter.rebuildNode((Node) node.data[2], (byte) node.param, node.flag != 0, node.level, valueAt(3, node), valueAt(4, node), node);
    }

    public static int moreGamesMode(simcitysocieties app) {
        String appProperty = ((MIDlet) app).getAppProperty("MoreGames-Impl");
        if (appProperty == null) {
            return 0;
        }
        String mode = appProperty.toLowerCase();
        // Matching is case-insensitive. "static" and "wapstatic" give 1. "wap", any other value
        // and a missing property give 0.
        if (!mode.equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
            return 0;
        }
        if (mode.equals("static")) {
            return 1;
        }
        ((MIDlet) app).getAppProperty("MoreGames-WAP-URI");
        if (mode.equals("wap")) {
            return 0;
        }
        if (mode.equals("wapstatic")) {
            return 1;
        }
        return 2;
    }

    public static void updateBalance(Node node) {
        if (paused) {
            return;
        }
        Node city = resolve(NodeRewriter.parentOf(NodeRewriter.currentRoot()));
        NodeRewriter.adjust(statAt(6, (Node) node.data[1]) - baseValue(city), city);
    }

    public static void setGroupFlag(boolean enabled, Node node) {
        if (halted) {
            return;
        }
        for (int index = 0; index < ((short[]) node.data[5])[2]; index++) {
            Node member = ((Node[][]) node.data[4])[2][index];
            int value;
            if (enabled) {
                value = 1;
            } else {
                value = 0;
            }
            NodeRewriter.putShort(0, (short) value, member);
        }
    }

    // Adds delta to the task's amount, clamped to [-100, 100].
    public static void adjustAmount(int delta, Task task) {
        short amount;
        // The sum is narrowed to short before clamping, so the clamp only holds while task.amount
        // + delta stays within -32768..32767. Example: amount 90 and delta 30 give 120, which is
        // stored as 100.
        if (-100 > (amount = (short) (task.amount + delta))) {
            amount = -100;
        }
        short clamped = amount;
        if (100 < amount) {
            clamped = 100;
        }
        task.amount = clamped;
        int hasTarget;
        if (task.target != null) {
            hasTarget = 1;
        } else {
            hasTarget = 0;
        }
        if (hasTarget == 0) {
            onNoTarget(task);
        }
        if (task.source == null) {
            NodeRewriter.onNoSource(task);
        }
    }

    public static void assignSources(Node tasks, Node source) {
        if (locked) {
            return;
        }
        Node[] items = itemsOf((byte) 0, source);
        int count = NodeRewriter.countOf((byte) 0, source);
        int taskIndex = 0;
        for (int index = 0; index < count; index++) {
            Node item = items[index];
            // Each item takes unitsOf(item) consecutive task slots. Example: units 2 and 3 fill
            // slots 0-1 and then 2-4, so tasks must hold at least the sum of all units.
            for (int unit = 0; unit < NodeRewriter.unitsOf(item); unit++) {
                NodeRewriter.taskAt(taskIndex++, tasks).source = item;
            }
        }
    }

    public static boolean matchesCategory(byte category, Node node) {
        if ((byte) NodeRewriter.readFlag(0, node) == category) {
            return true;
        }
        switch (category) {
            case 8:
                // Category 8 also matches flag values 0..4. Category 10 also matches value 5.
                if ((byte) NodeRewriter.readFlag(0, node) >= 0 && (byte) NodeRewriter.readFlag(0, node) <= 4) {
                    return true;
                }
                return false;
            case 10:
                if (5 <= (byte) NodeRewriter.readFlag(0, node) && (byte) NodeRewriter.readFlag(0, node) <= 5) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static boolean anyFlagged(Node node) {
        if (node.type != 25) {
            return node.flag != 0;
        }
        int index = 0;
        boolean found;
        while (true) {
            if (index >= NodeRewriter.readValue(0, node)) {
                found = false;
                return found;
            }
            // Type-25 nodes are composites. They report true as soon as any child, checked
            // recursively, has its flag set.
            if (anyFlagged(((Node[]) node.data[2])[index])) {
                break;
            }
            index++;
        }
        found = true;
        return found;
    }

    public static short computeOffset(Node node) {
        if (NodeRewriter.readFlag(5, node) != 0) {
            return (short) (NodeRewriter.upperOf(NodeRewriter.kindOf(node)) - upperOffset(NodeRewriter.codeOf(node)));
        }
        return (short) (NodeRewriter.lowerOf(NodeRewriter.kindOf(node)) - lowerOffset(NodeRewriter.codeOf(node)));
    }

    public static boolean allReady(Node node) {
        int allDone = 1;
        for (int index = 0; index < NodeRewriter.readSize(0, node); index++) {
            if (!NodeRewriter.isReady(((Node[]) node.data[8])[index])) {
                allDone = 0;
                break;
            }
        }
        // data[10] must be non-null and ready as well. An empty data[8] list alone does not make
        // this true.
        if (allDone != 0 && (Node) node.data[10] != null && NodeRewriter.isReady((Node) node.data[10])) {
            return true;
        }
        return false;
    }

    public static int percentage(byte kind, Node node) {
        if (locked) {
            return 0;
        }
        int value = tally(kind, node);
        int result = value;
        int total = tally((byte) 0, node);
        // Returning early here keeps cases 1 and 4 from dividing by zero. It applies to every
        // kind, including 2 and 3, which do not divide.
        if (total == 0) {
            return 0;
        }
        switch (kind) {
            case 0:
                result = 100;
                break;
            case 1:
                // This maps a value in [-100 * total, 100 * total] onto 0..100. Example: total 2
                // and value 0 give (0 + 200) * 100 / 400 = 50, and value -200 gives 0.
                result = (value - -100 * total) * 100 / (total * 200);
                break;
            case 2:
                result = NodeRewriter.readValue(6, node);
                break;
            case 3:
                result = NodeRewriter.readValue(5, node);
                break;
            case 4:
                // Plain ratio as a percentage. Example: value 3 and total 4 give 75.
                result = value * 100 / total;
                break;
            default:
                break;
        }
        return result;
    }

    private static boolean hitsAny(Node node, int x, int y, Node group) {
        boolean hit = false;
        for (int index = 0; index < NodeRewriter.readSize(0, group); index++) {
            hit = hits(node, x, y, ((Node[]) group.data[8])[index]);
        }
        if (!hit && !hits(node, x, y, (Node) group.data[5])) {
            return false;
        }
        return true;
    }

    public static void setMode(byte mode, Node node) {
        if (halted) {
            return;
        }
        node.param = mode;
        rebuild(node);
        NodeRewriter.writeFlag(0, ((short[]) ((Node) node.data[2]).data[1])[0], node);
    }

    public static void setAttribute(Attribute attribute, Node node) {
        // The attribute is compared by reference. Setting the same object again triggers no redraw
        // or invalidation.
        if ((Attribute) node.data[3] != attribute) {
            node.data[3] = attribute;
            updateAppearance(node);
            if (NodeRewriter.readFlag(1, node) == 0) {
                setQueued(true, node);
            }
            invalidate(true, NodeRewriter.currentRoot());
        }
    }

    private static void refreshChildren(Node node) {
        if ((Node) node.data[6] != null) {
            NodeRewriter.detach((Node) node.data[5], (Node) node.data[6]);
        }
        for (int index = 0; index < NodeRewriter.readValue(0, node); index++) {
            refreshChild(((Node[]) node.data[2])[index]);
        }
    }

    public static int indexOfKind(int kind, Node node) {
        for (int index = 0; index < 5; index++) {
            if (kind == kindIndex((int) (byte) NodeRewriter.readFlag(8, NodeRewriter.childAt(index, (Node) node.data[7])))) {
                return index;
            }
        }
        // No match also returns 0, which cannot be told apart from a match at index 0.
        return 0;
    }

    public static void applyRating(int rating, Node node) {
        if (frozen) {
            return;
        }
        Node face = (Node) node.data[13];
        int level;
        if (frozen) {
            level = 0;
        } else if (rating >= 5) {
            level = 7;
        } else if (rating >= 3) {
            level = 6;
        } else if (rating >= 1) {
            level = 5;
        } else if (rating >= -2) {
            level = 2;
        } else if (rating >= -4) {
            level = 3;
        } else {
            level = 4;
        }
        NodeRewriter.showLevel(level, face);
    }

    public static boolean stepPosition(boolean down, Node node) {
        if (locked) {
            return false;
        }
        // The value moves one step toward zero and never crosses it. Down only decrements a
        // positive value, and up only increments a negative one. The result says whether anything
        // moved.
        if (down && NodeRewriter.readValue(0, node) > 0) {
            writeValue(0, NodeRewriter.readValue(0, node) - 1, node);
            return true;
        }
        if (!down && NodeRewriter.readValue(0, node) < 0) {
            writeValue(0, NodeRewriter.readValue(0, node) + 1, node);
            return true;
        }
        return false;
    }

    // Standard CRC-32 (reflected polynomial 0xEDB88320) over data[offset .. offset + length).
    public static long crc32(byte[] data, int offset, int length) {
        // The 256-entry table is rebuilt on every call, at 8 shift steps per entry, before any
        // data is read.
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long entry = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((entry & 1L) != 0L) {
                    entry = 0xedb88320L ^ entry >> 1;
                } else {
                    entry >>= 1;
                }
            }
            table[n] = entry;
        }
        // The register starts at all ones and is inverted on return, so a zero length gives
        // 0xFFFFFFFF ^ 0xFFFFFFFF = 0.
        long crc = 4294967295L;
        // offset + length must not exceed data.length, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int index = offset; index < length + offset; index++) {
            // data[index] is a signed byte and sign-extends into the long, but only the low 8 bits
            // reach the table index after the & 0xff, so the sign does not matter.
            crc = table[(int) (crc ^ data[index]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    public static short typeCode(Node node) {
        if (node.type != 169) {
            return lowerOffset(elementAt(0, (Node) node.data[7]));
        }
        return node.param;
    }

    public static int secondaryValue(Node node) {
        if (node.type != 64) {
            int value;
            if (NodeRewriter.isComposite(node)) {
                value = secondaryOf((Node) node.data[2]);
            } else {
                value = NodeRewriter.readValue(1, node);
            }
            return value;
        }
        return NodeRewriter.readValue(1, node);
    }

    public static Node[] takeItems(Node node) {
        if (halted) {
            return null;
        }
        // The caller receives the items and the node keeps none. Each slot is nulled and the count
        // is reset to 0. While halted this returns null, not an empty array.
        Node[] items = new Node[valueAt(0, node)];
        for (int index = 0; index < valueAt(0, node); index++) {
            items[index] = ((Node[]) node.data[3])[index];
            ((Node[]) node.data[3])[index] = null;
        }
        writeSlot(0, 0, node);
        return items;
    }

    public static int primaryValue(Node node) {
        if (node.type != 64) {
            int value;
            if (NodeRewriter.isComposite(node)) {
                value = primaryOf((Node) node.data[2]);
            } else {
                value = NodeRewriter.readValue(0, node);
            }
            return value;
        }
        return NodeRewriter.readValue(0, node);
    }

    private static int lookup(byte kind, boolean first, boolean second, Attribute attribute) {
        return NodeRewriter.resolveAttribute(attribute.kind, kind, first, second, true, attribute.variant);
    }

    private static void resetChildren(Node node) {
        if (node.type != 130) {
            for (int index = 0; index < NodeRewriter.readValue(0, node); index++) {
                setMarked(false, ((Node[]) node.data[2])[index]);
            }
            return;
        }
        writeValue(1, 0, node);
    }

    public static Node findTarget(Node node) {
        if (node.type != 2) {
            Node target;
            if (detached) {
                target = null;
            } else {
                target = (Node) node.data[7];
            }
            return target;
        }
        // Type-2 nodes forward to the node they resolve from data[2]. Other nodes hold the target
        // directly in data[7].
        return findTarget(resolve((Node) node.data[2]));
    }

    private static void applyEntry(byte index, Node node) {
        NodeRewriter.copyInto(((Node[]) node.data[11])[index], (Node) node.data[17]);
        // Flag 6 is capped at 1 after the copy.
        if (1 < (byte) NodeRewriter.readFlag(6, node)) {
            NodeRewriter.writeFlag(6, (short) 1, node);
        }
    }

    public static void checkState(Node node) {
        if (detached) {
            return;
        }
        if (!isBusy((Node) node.data[3])) {
            NodeRewriter.setPhase((byte) 0, node);
            if (NodeRewriter.isEnabledFor(settingsOf(NodeRewriter.parentOf(NodeRewriter.currentRoot()))) && NodeRewriter.pendingCount(node) == 0) {
                NodeRewriter.startAction(node);
            }
        }
    }

    public static void releaseSlot(boolean relayout, Node node) {
        if (busy) {
            return;
        }
        if ((Node) node.data[18] != null) {
            // The child is removed from the node before it is disposed, and the reference is then
            // cleared so a second call does nothing.
            NodeRewriter.removeChild((Node) node.data[18], node);
            dispose((Node) node.data[18]);
            node.data[18] = null;
        }
        if (relayout) {
            rebuildLayout(node);
        }
    }

    public static boolean secondBeyondLimit(Node node) {
        if (node.type != 152) {
            return true;
        }
        if (NodeRewriter.readValue(2, ((Node[]) node.data[2])[1]) > 594) {
            return true;
        }
        return false;
    }

    // Scales by the 16.16 fixed-point factor held in data[3][0].
    private static int projectX(int col, int row, Node view) {
        // Example: with a factor of 65536 (1.0), col 1 and row 2 give 2 * 16 - 1 * 4 = 28. The
        // arithmetic >> 16 rounds negative results toward minus infinity.
        return ((int[]) view.data[3])[0] * (row * 16 - col * 4) >> 16;
    }

    /**
     * Uses the same 16.16 factor as projectX. Example: factor 65536, col 1 and row 2 give 2 * 7 +
     * 1 * 14 = 28.
     */
    private static int projectY(int col, int row, Node view) {
        return ((int[]) view.data[3])[0] * (row * 7 + col * 14) >> 16;
    }

    public static void releaseChild(Node node) {
        if ((Node) node.data[7] != null) {
            writeValue(5, pickValue(2, (Node) node.data[7]), node);
            node.data[7] = null;
        }
        NodeRewriter.finishRelease(node);
    }

    public static void setEnabled(boolean enabled, Node node) {
        if (node.type != 117) {
            setEnabled(enabled, toggleTarget(NodeRewriter.currentRoot()));
            node.marker = 1;
            return;
        }
        if (readOnly) {
            return;
        }
        node.flag = (short) (enabled ? 1 : 0);
    }

    public static Node append(byte[] text, Node node) {
        NodeRewriter.resize(textLength((byte[]) node.data[0]) + textLength(text), node);
        byte[] buffer = (byte[]) node.data[0];
        // This copies textLength(text) + 1 bytes, so text must hold one byte beyond its measured
        // length.
        copyBytes(buffer, text, textLength(buffer), 0, textLength(text) + 1);
        return node;
    }

    private static boolean firstBeyondLimit(Node node) {
        if (node.type != 152) {
            return true;
        }
        if (NodeRewriter.readValue(2, ((Node[]) node.data[2])[0]) > 627) {
            return true;
        }
        return false;
    }

    private static void removeAt(Node list, int x, int y) {
        Node current = (Node) list.data[0];
        while (current != null) {
            if (NodeRewriter.contains(x, y, current)) {
                Node removed = current;
                // The successor is read before remove is called, so the walk continues from there
                // whatever remove does to the removed node.
                current = (Node) current.data[0];
                remove(removed);
                continue;
            }
            current = (Node) current.data[0];
        }
    }

    public static void setMarked(boolean marked, Node node) {
        int unmarking;
        if (node.marker == 1 && !marked) {
            unmarking = 1;
        } else {
            unmarking = 0;
        }
        int changed;
        // The flag is sticky. It becomes 1 when a marked node is unmarked and is never reset to 0
        // here.
        if (unmarking == 0 && node.flag == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        node.flag = (short) changed;
        node.marker = (short) (marked ? 1 : 0);
    }

    public static void setup(short type, int slotCount, int shortLength, int shortSlot, int intLength, int intSlot, int longLength, int longSlot, Node node) {
        node.type = type;
        // With slotCount 0 the existing data array is kept, so the slot indices that follow must
        // fit it. A typed array is only created when its length is nonzero.
        if (slotCount != 0) {
            node.data = new Object[slotCount];
        }
        if (shortLength != 0) {
            node.data[shortSlot] = new short[shortLength];
        }
        if (intLength != 0) {
            node.data[intSlot] = new int[intLength];
        }
        if (longLength != 0) {
            node.data[longSlot] = new long[longLength];
        }
    }

    public static int statAt(int index, Node node) {
        return ((int[]) ((Node) entryAt(0, (Node) node.data[4])).data[1])[index];
    }

    public static void refreshIfChanged(Node node) {
        if (node.type != 7) {
            return;
        }
        if (NodeRewriter.readFlag(1, node) != 0 && NodeRewriter.readFlag(5, node) != limitOf(node)) {
            updateAppearance(node);
        }
    }

    public static boolean isMarked(Node node) {
        if (node.type != 21) {
            if (1 == (byte) node.marker) {
                return true;
            }
            return false;
        }
        boolean marked;
        if (suspended) {
            marked = false;
        } else {
            marked = isMarked((Node) node.data[5]);
        }
        return marked;
    }

    public static int clampedCount(short id, Node node) {
        int count = countFor(id, 6, node);
        int result = count;
        // The count is clamped to 1..3 only for type-1, unlocked ids. Example: 0 becomes 1 and 5
        // becomes 3. Otherwise the raw count is returned.
        if (hasType(id, (byte) 1, node) && isUnlocked(id, node)) {
            int capped = count;
            if (3 < count) {
                capped = 3;
            }
            int bounded = capped;
            if (1 > capped) {
                bounded = 1;
            }
            result = bounded;
        }
        return result;
    }

    public static boolean isActive(Node node) {
        if (node.type != 136) {
            if ((byte) node.level != 0 && 1 != (byte) node.level) {
                return false;
            }
            return true;
        }
        return node.flag != 0;
    }

    public static Node deselect(int index, Node node) {
        Node item = ((Node[]) node.data[2])[index];
        if (NodeRewriter.readValue(1, item) != 0) {
            writeValue(1, 0, item);
        }
        NodeRewriter.resetAt(0, item);
        return ((Node[]) node.data[2])[index];
    }

    public static void resetPairs(boolean enabled, Node node) {
        node.data[0] = null;
        node.data[2] = null;
        node.flag = (short) (enabled ? 1 : 0);
        // Both slots are replaced with fresh two-element arrays, so earlier contents are not kept.
        node.data[0] = new Node[2];
        node.data[2] = new Node[2];
    }

    public static void clearFirst(Node node) {
        if ((Node) node.data[0] != null) {
            writeSlot(1, -1, NodeRewriter.slotsOf(NodeRewriter.currentRoot()));
            node.data[0] = null;
        }
    }

    public static Node select(int index, Node node) {
        Node item = ((Node[]) node.data[2])[index];
        if (1 != NodeRewriter.readValue(1, item)) {
            writeValue(1, 1, item);
        }
        NodeRewriter.resetAt(0, item);
        return ((Node[]) node.data[2])[index];
    }

    public static void markDirty(Node node) {
        short type = node.type;
        if (type != 97) {
            if (type != 80) {
                return;
            }
            if (busy) {
                return;
            }
            markDirty((Node) node.data[14]);
            return;
        }
        NodeRewriter.writeFlag(5, (short) 1, node);
    }

    public static short[] copyFirstFour(short[] values) {
        // values must have at least four elements.
        short[] copy = new short[4];
        copy[0] = values[0];
        copy[1] = values[1];
        copy[2] = values[2];
        copy[3] = values[3];
        return copy;
    }

    public static void detachTasks(Node node, int count, Node tasks) {
        if (locked) {
            return;
        }
        int index = 0;
        // The loop only stops after count matching tasks are found. tasks must hold at least that
        // many tasks whose source or target is node, or index keeps climbing past the last task.
        while (count > 0) {
            Task task = NodeRewriter.taskAt(index, tasks);
            int matched;
            if (task.source == node) {
                cancelSource(task);
                matched = 1;
            } else if (task.target == node) {
                NodeRewriter.cancelTarget(task);
                matched = 1;
            } else {
                matched = 0;
            }
            if (matched != 0) {
                count--;
            }
            index++;
        }
    }

    public static Node findSource(Node node) {
        if (node.type != 2) {
            Node source;
            if (detached) {
                source = null;
            } else {
                source = findSource((Node) node.data[2]);
            }
            return source;
        }
        return (Node) node.data[1];
    }

    public static boolean withinLimit(Node node) {
        if (NodeRewriter.lowerOf(elementAt(0, (Node) node.data[7])) <= limitOf((Node) node.data[7])) {
            return true;
        }
        return false;
    }
}
