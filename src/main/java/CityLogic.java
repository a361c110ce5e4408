import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CityLogic {
  public static Node activeNode;

  public static boolean visible;

  public static boolean enabled = true;

  public static GameView view;

  public static simcitysocieties midlet;

  public static boolean skipRelease;

  public static int[] values = new int[8];

  public static int[] pair = new int[2];

  public static boolean paused;

  public static Node currentNode;

  public static boolean loaded;

  public static Node lastNode;

  public static boolean suspended;

  public static boolean locked;

  public static boolean active = true;

  public static Object lock = new Object();

  public static boolean busy;

  public static boolean frozen;

  public static boolean started;

  public static boolean cancelled;

  public static simcitysocieties app;

  public static boolean pending;

  public static short[] shortBuffer = new short[]{0x1C, 0xB2, -1, -1, -1, 0x10, -1, 0xB3, 0x1B, -1, 0x24, -1, -1, 0xDA, -1, -1, 0x57, -1, -1, -1, 0x3F, -1, -1, 0x77, -1, 0xC2, -1, 0x9C, -1, -1, 0x59, -1, 0x91, 0x84, -1, 0xB2, 0xB3, -1, 0xA7, -1, 0xB2, 0x73, 0xEE, 0xC5, 0x8B, 0xAE, -1, -1, 0x17, 0xBF, -1, -1, 0x6B, 0xDC, -1, -1, -1, -1, -1, -1, 0x14, -1, 0x73, -1, 0x43, 0x93, 0x8E, -1, -1, -1, 0x20, -1, -1, -1, 0x73, 0x1B, 0xA7, 0xC2, 0x44, 0x71, 0x2C, 0xB3, 0x5, 0x3F, 0x36, 0x6B, -1, 0xEB, 0xDF, 0x5, 0x44, -1, -1, 0xD7, 0x93, 0xB7, 0x5D, 0xBD, 0xEE, -1, -1, -1, -1, -1, 0xA6, -1, 0xC2, 0xC2, 0x8C, 0xB3, 0x44, 0xB3, -1, 0x80, -1, 0xA7, -1, -1, 0xCC, 0x5, 0xC2, 0x44, -1, -1, 0xA7, -1, -1, 0xDF, 0x9F, -1, -1, -1, 0xC2, 0xF3, 0x91, 0xDB, -1, 0xA6, 0xC5, 0xC2, -1, -1, 0x29, -1, 0xE, 0xB3, 0xA8, -1, -1, 0x8C, 0x6B, -1, 0x44, 0xEA, -1, 0xA7, 0xA8, 0xCC, 0x91, 0x91, 0xC2, -1, -1, -1, -1, 0xCC, 0x80, 0x80, -1, -1, 0xB3, -1, -1, 0x17, 0x57, 0x6B, 0x29, 0x29, 0xAA, 0x8C, -1, 0x6E, -1, 0x5, 0xAA, 0x9E, 0xDF, -1, -1, 0x80, 0xC2, 0x6B, 0x44, 0xB5, -1, 0xC2, -1, -1, -1, 0x1B, -1, 0x6E, 0x6B, 0xBF, -1, -1, 0x8F, -1, -1, -1, 0xBD, 0xDF, 0x8C, 0x8F, 0xE, 0x8B, 0x44, 0x91, -1, 0x8C, 0xAE, 0xB2, -1, 0xBF, 0x2C, -1, -1, 0x5, 0x2E, 0xF2, 0x5, -1, 0x64, -1, 0x5, 0x8B, 0xB2, 0x2D, -1, 0xA7, 0x80, 0x8E, -1, 0x5, 0x80};

  public static boolean finished;

  public static int count = 1;

  public static boolean dirty;

  private static int dataSelect(int n, int off, Node node) {
    if (node.opcode != 83) return n * 4 + off * 14;
    return NodeRewriter.computeOffset(n, off);
  }

  private static void cellOp(short s, Node node) {
    setCode(s, (Node) node.slots[6]);
    updateTileState(s, getNext2(node));
    NodeRewriter.setShortEntry(0, s, node);
    runOpcode((byte) 10, (Node) node.slots[1]);
  }

  public static void slotDispatch(int n, Node node) {
    // When dirty, the slot entries and enabled states are left untouched.
    if (dirty) return;
    Node[] entries = (Node[]) (Node[]) node.slots[29];
    Node slot = entries[3];
    Node val = new Node(n, 163);
    NodeRewriter.linkNode(val, slot);
    setEnabled(true, (Node) (Node) entries[3]);
    setEnabled(false, (Node) (Node) entries[2]);
    setEnabled(false, (Node) (Node) entries[4]);
    setEnabled(false, (Node) (Node) node.slots[22]);
  }

  private static int axisOffset(int n, int off, Node node) {
    if (node.opcode != 83) return (n * 16 - off * 7);
    return scale(n, off);
  }

  public static void applyPendingState(Node node) {
    if ((Node) node.slots[0] != null) {
      Node curr = NodeRewriter.getCurrentContext();
      Node footer = NodeRewriter.getFooter(curr);
      applyState((Node) node.slots[0], footer);
      // The slot is cleared so the pending state is applied only once.
      node.slots[0] = null;
    }
  }

  public static void updateAndNotify(Node node, Node n) {
    NodeRewriter.resetState(node, n);
    encodeInstruction(n);
    NodeRewriter.finishRoot((Node) n.slots[13]);
    if ((Node) n.slots[19] != null) setEnabled(true, (Node) (Node) n.slots[19]);
  }

  public static Node cloneState(Node node, Node target) {
    NodeRewriter.setBytes((byte[]) node.slots[0], 0, cStringLength((byte[]) node.slots[0]), target);
    return target;
  }

  public static byte[] readBytes(int n, Node node) {
    byte[] bytes = new byte[n];
    NodeRewriter.readStream(bytes, 0, n, (Node) node.slots[2]);
    return bytes;
  }

  public static void setFlag(boolean b, Node node) {
    resetPlay(node);
    Node val = new Node(194);
    node.slots[5] = val;
    NodeRewriter.setPrimaryValue(5, (short) (b ? 1 : 0), node);
  }

  public static int getAvailableCount(Node node) {
    if (finished) {
      return 0;
    }

    int income = 0;

    boolean condition = isReady3((Node) NodeRewriter.getNextSibling((Node) node.slots[6]));

    if (condition) {
      income = computeIncome(getSprite(node));
    }

    // Income is subtracted only when the sibling is ready, and the result can go below zero.
    int remaining = NodeRewriter.getIntSlot0(1, node) - income;
    return remaining;
  }

  private static boolean isNotEmptyTile(Node node) {
    if (node.opcode != 187) {
      if ((byte) node.argCount != 4) return true;
      return false;
    }
    return node.depth != 0;
  }

  public static void pauseTimer(Node node) {
    if (node.flags != 0) {
      // Nonzero flags mark the timer as running. Zeroing them makes a second call do nothing.
      releaseHandles((Node) node.slots[1]);
      node.flags = 0;
      updateStatusBar((Node) node.slots[2]);
    }
  }

  public static Node findRootNode(Node node) {
    // Follows slot 6 through opcode-109 nodes until it reaches another opcode.
    if (node.opcode != 109) return (Node) node.slots[2];
    return findRootNode((Node) node.slots[6]);
  }

  public static void newTimerState(Node dst, Node slot) {
    slot.slots[1] = dst;
    setInt(0, 0x17, slot);
    setInt(1, 0xD, slot);
    slot.flags = 0;
    slot.depth = 5;
    setInt(2, 500, slot);
  }

  /**
   * With create set, any existing store of that name is deleted first, so the new store holds only
   * this record. Otherwise the newest record is read back. Every RecordStore failure is swallowed,
   * and the bytes passed in are returned unchanged.
   */
  public static byte[] loadRecord(Node node, byte[] bytes, int flag, boolean create) {
    String name = bytesToString(node);
    RecordStore store = null;
    name.length();
    if (create) {
      try {
        // Deletion fails when no store exists yet; that case is expected and ignored.
        RecordStore.deleteRecordStore(name);
      } catch (Throwable ign) {
      }
    }
    try {
      store = RecordStore.openRecordStore(name, create);
      if (create) {
        // A flag of -1 means the whole array is stored.
        if (flag == -1) flag = bytes.length;
        store.addRecord(bytes, 0, flag);
      } else {
        // Record IDs increase by one per add, so getNextRecordID() - 1 is the last record added.
        bytes = store.getRecord(store.getNextRecordID() - 1);
      }
    } catch (Throwable ign) {
    }
    // Closing sits in its own try so it still runs after a failed add or read.
    try {
      if (store != null) store.closeRecordStore();
    } catch (Throwable ign) {
    }
    return bytes;
  }

  /**
   * shift is a byte index, 0 to 3, turned into a bit offset. For example, shift 1, b 0xAB and a
   * slot of 0x11223344 give 0x1122AB44.
   */
  public static void setByteInWord(int shift, byte b, Node node) {
    shift <<= 3;
    int mask = 0xFF << shift;
    int val0 = NodeRewriter.getIntSlot0(0, node);
    int val1 = ~mask & val0;
    setInt(0, val1, node);
    val0 = NodeRewriter.getIntSlot0(0, node);
    // Masking with 0xFF stops a negative byte from sign-extending and setting every higher bit.
    val1 = b & 0xFF;
    val1 = val1 << shift;
    val1 = val0 | val1;
    setInt(0, val1, node);
  }

  public static void syncPalette(boolean b, Node node) {
    // When locked, neither the primary mode nor the flags change.
    if (!locked) {
      byte mode = b ? (byte) 2 : (byte) 1;
      NodeRewriter.initPrimary(mode, (Node) node.slots[2]);
      node.flags = b ? (short) 5 : (short) 9;
    }
  }

  public static boolean isActive2(Node node) {
    if (node.opcode != 106) return NodeRewriter.getShortSlot0(5, node) != 0;
    return isActive2((Node) node.slots[1]);
  }

  public static int getDelayFor(Node node) {
    int delay;
    if (node.opcode != 138) delay = 3000;
    else {
      // The stored short is cut to a byte before the switch. Unknown values give -1, and nodes
      // other than opcode 138 always get 3000.
      short op = (byte) NodeRewriter.getShortSlot0(0, node);
      switch (op) {
        case 0:
        case 1:
        case 2:

          delay = 500;
          break;

        case 3:
          delay = 400;
          break;

        case 4:
          delay = 400;
          break;

        default:
          delay = -1;
          break;
      }
    }
    return delay;
  }

  public static Node getLinkedNode(Node node) {
    if (node.opcode != 80) return (Node) node.slots[10];
    return (Node) node.slots[14];
  }

  public static void startLayoutPlayback(Node node) {
    if (paused) return;
    Layout layout = (Layout) node.slots[0];
    Node child = layout.root;
    if (child.opcode != 117) NodeRewriter.startPlayback(child);
    else startLayoutPlayback(child);
  }

  private static boolean anyCellMatches(int n, int off, int scale, Node node) {
    if (cancelled) return false;

    int i = 0;

    // Checks a scale by scale block of positions from (n, off) and stops at the first free one. A
    // scale of zero or less always gives false.
    while (i < scale) {
      int j = 0;
      while (j < scale) {
        if (NodeRewriter.isAreaFree(n + i, off + j, scale, node)) return true;
        j++;
      }
      i++;
    }

    return false;
  }

  // Patches the data length and chunk tag into the image header, appends the data and decodes it.
  public static void loadImageInto(byte[] stream, byte[] from, Codec codec) {
    // The last four bytes of from are not counted in the length. The stream must hold at least 41
    // + from.length bytes.
    int len = from.length - 4;
    // The length is four bytes big-endian, and the top two are always zero, so len must fit in 16
    // bits.
    stream[33] = (byte) 0;
    stream[34] = (byte) 0;
    stream[35] = (byte) (len >>> 8);
    stream[36] = (byte) (len & 0xFF);

    NodeRewriter.writeUtf16("\u504c\u5445", stream, 37);
    System.arraycopy(from, 0, stream, 41, from.length);

    Image image = Image.createImage(stream, 0, stream.length);

    // Image dimensions are narrowed to short here.
    codec.width = (short) image.getWidth();
    codec.height = (short) image.getHeight();
    codec.image = image;
  }

  public static void applyShortsAndRun(Node node, boolean dontCare, Node args) {
    short[] shorts = new short[2];
    computeScrollOffset(shorts, node, dontCare, args);
    NodeRewriter.offsetPosition(shorts[0], shorts[1], args);
  }

  public static int getIntFromArray(short index, int n, Node node) {
    // Slot 1 holds nodes, and each keeps its int array in its own slot 1.
    Node[] array = (Node[]) node.slots[1];
    int[] ints = (int[]) array[index].slots[1];
    return ints[n];
  }

  public static void updateView(Node node) {
    if (finished) return;
    Node b = getSprite(node);
    Node base = (Node) ((Node) b).slots[0];
    int deltaA = NodeRewriter.countScore(base);
    NodeRewriter.addCapped(deltaA, node);
  }

  public static Node getSelectedChild(Node node) {
    switch (node.opcode) {
      default:
        return (Node) node.slots[2];
      case 80:
      case 82:
      case 87:
      case 89:
      case 93:
      case 95:
      case 96:
      case 5:
      case 16:
      case 48:
      case 23:
      case 30:
      case 215:
      case 220:
      case 224:
      case 227:
      case 230:
      case 45:
      case 234:
      case 235:
      case 237:
      case 183:
      case 243:
      case 44:
      case 139:
      case 53:
      case 153:
      case 119:
      case 133:
      case 173:
      case 174:
        return (Node) node.slots[6];
    }
  }

  public static void updateViewSecondary(Node node) {
    if (finished) return;
    Node b = getSprite(node);
    Node base = (Node) ((Node) b).slots[1];
    int deltaB = NodeRewriter.countScore(base);
    NodeRewriter.addCapped(deltaB, node);
  }

  public static void setCounts(Node node, int[] counts) {
    if (frozen) return;
    int pos = 0;

    for (int type = 0; type < 7; type++) {
      // Children are filled in order: counts[0] children get type 0, the next counts[1] get type
      // 1, and so on. The counts must not add up to more than the node has children.
      for (int k = 0; k < counts[type]; k++) {
        byte tb = (byte) type;
        Node c = NodeRewriter.getChildAt(pos++, node);
        NodeRewriter.resolveIndex(tb, c);
      }
    }
  }

  public static int getPrimaryValue(Node node) {
    switch (node.opcode) {
      default:
        return node.depth;

      case 197:
      case 43:
      case 138:
        return NodeRewriter.getShortSlot0(1, node);
    }
  }

  private static int codeForType(Node node) {
    switch (node.opcode) {
      default:
        return 0x48;

      case 203:
        return 0x45;

      case 175:
        return 0x43;

      case 150:
        return 0x49;
    }
  }

  public static void assignChild(Node node) {
    NodeRewriter.resetLinks(node);
    int index = -1;
    Node src = (Node) node.slots[4];
    Node obj = (Node) getObject(index, src);
    node.slots[7] = obj;
  }

  public static void setTwoValues(short a, short b, Node node) {
    // Paused is set both before and after the change, so the refresh runs while paused.
    setPaused(true, NodeRewriter.getCurrentContext());
    NodeRewriter.setPrimaryValue(0, a, node);
    node.flags = b;
    refreshState2(node);
    setPaused(true, NodeRewriter.getCurrentContext());
  }

  public static byte getByteValue(Node node) {
    if (node.opcode != 169) {
      return (byte) node.argCount;
    }
    return (byte) node.depth;
  }

  public static void assignChildAlt(Node node) {
    NodeRewriter.resetLinks(node);
    int index = -1;
    Node src = (Node) node.slots[4];
    Node obj = (Node) getObject(index, src);
    node.slots[7] = obj;
  }

  private static short[] readShortArray(int n, Node node) {
    short[] a = new short[n];

    for (int i = 0; i < n; i++) {
      a[i] = NodeRewriter.readPackedShort(node);
    }

    return a;
  }

  public static byte getFlagByte(Node node) {
    if (node.opcode != 62) return (byte) node.flags;
    return (byte) NodeRewriter.getShortSlot0(5, node);
  }

  public static int getValueOrDefault(Node node) {
    int val;
    switch (node.opcode) {
      default:
        val = node.flags;
        break;

      case 197:
      case 43:
      case 138:
        val = NodeRewriter.getShortSlot0(2, node);
        break;
    }

    return val;
  }

  public static void setSwitchState(boolean b, Node node) {
    int flag = b ? 1 : 0;

    // The chain runs only when the stored switch value actually changes, so a repeated call does
    // nothing.
    if (flag != NodeRewriter.getShortSlot0(7, node)) {
      short sflag = (short) flag;
      NodeRewriter.setPrimaryValue(7, sflag, node);
      boolean active = b;
      int state = active ? 1 : 0;
      processChain(node, -127, state, node);
    }
  }

  public static void setCoordinates(short a, short b, Node node) {
    // Paused is set both before and after the change, so the refresh runs while paused.
    setPaused(true, NodeRewriter.getCurrentContext());
    node.kind = a;
    node.argCount = b;
    refreshState2(node);
    setPaused(true, NodeRewriter.getCurrentContext());
  }

  public static int getBaseStat(Node node) {
    if (node.opcode != 208) return (NodeRewriter.getIntSlot0(0, node));
    return (getAt(7, node));
  }

  public static void resetCounter(Node node) {
    node.depth = 0;
    int idx = 0;
    Node[] children = (Node[]) node.slots[2];
    Node child = children[idx];
    NodeRewriter.applyRootSettings(child);
    NodeRewriter.closeChain(child);
  }

  // Raises the counter in int slot 7 by n, capped at 500.
  public static void addCount(int n, Node node) {
    // The loop runs all n times even after the cap is reached. An n of zero or less changes
    // nothing.
    if (frozen) return;

    for (int i = 0; i < n; i++) {
      if (500 <= NodeRewriter.getIntSlot0(7, node)) continue;
      int v = NodeRewriter.getIntSlot0(7, node);
      v++;
      setInt(7, v, node);
    }
  }

  public static boolean hasUnlockedTile(int n, int off, Node node) {
    if (cancelled) return false;

    Node t = NodeRewriter.findNodeAt(n, off, node);
    if (t != null) {
      byte kb = NodeRewriter.getKindByte(t);
      if (kb == 1) {
        if (!NodeRewriter.isSpecial(t)) return true;
      }
    }
    return false;
  }

  public static void applyMode(boolean first, Node node) {
    switch (node.opcode) {
      default:
        updateState(first, 3, node);
        return;

      case 52:
        updateState(first, 3, node);
        return;

      case 150:
        updateState(first, 3, node);
        return;
    }
  }

  public static void releaseSubobject(Node node) {
    if (skipRelease) return;
    if ((Node) node.slots[2] != null) {
      NodeRewriter.releaseNode((Node) node.slots[2]);
      // The slot is cleared so the same node is never released twice.
      node.slots[2] = null;
    }
  }

  public static boolean hasNoWorkers(Node node) {
    // When suspended, the answer is always false, whatever the count is.
    if (suspended) return false;

    Node n14 = (Node) node.slots[14];
    int val = NodeRewriter.getShortSlot0(7, n14);

    if (val == 0) return true;
    return false;
  }

  public static void syncChildren(Node parent, Node dst) {
    if ((Node) dst.slots[3] != (Node) dst.slots[4]) {
      moveNode(parent, dst);
      NodeRewriter.insertChild(parent, dst);
    }
  }

  public static int getStatValue(Node node) {
    if (node.opcode != 130) return NodeRewriter.getIntSlot0(1, node);
    return NodeRewriter.getIntSlot0(1, node);
  }

  public static void addEntry(byte b, int n, Node node) {
    if (suspended) return;
    Node current = NodeRewriter.getCurrentContext();
    boolean flag = false;
    Node v = getExtra(current);
    NodeRewriter.applyWithDefault(b, flag, v);
    setInt(5, n, node);
  }

  public static void linkToSlot(byte index, Node src, Node dest) {
    Node[] array = (Node[]) dest.slots[16];
    // Indexes above 1 shift down by one, so index 1 and index 2 both use array slot 1.
    int slot = index > 1 ? index - 1 : index;
    Node target = array[slot];
    NodeRewriter.linkNode(src, target);
  }

  public static void createSubnode(byte b, Node node, Node t) {
    if (suspended) return;
    Node c = NodeRewriter.getActiveChild();
    Node z = getPrevious(c);
    Node n = new Node(t, b, z, node);
    t.slots[11] = n;
    NodeRewriter.addToList((Node) t.slots[11], t);
  }

  public static short getPriority(Node node) {
    if (NodeRewriter.getShortSlot0(5, node) != 0) return (getShortF((Node) node.slots[9]));
    return (getShort0((Node) node.slots[9]));
  }

  private static int getIndexValue(Node node) {
    if (node.opcode != 13) {
      return (NodeRewriter.getIntSlot0(3, node));
    }
    return (NodeRewriter.getIntSlot0(0, node));
  }

  public static int getResultIndex(Node node) {
    if (node.opcode != 25) return (NodeRewriter.getIntSlot0(0, node));
    return (NodeRewriter.getIntSlot0(2, node));
  }

  // Out-of-range indexes wrap around when trip[5] is set, else they are clamped.
  public static int clampIndex(int number, short[] trip) {
    int order = trip[0];

    if (number < 0) {
      number = trip[5] != 0 ? order - 1 : 0;
    } else {

      if (number >= order) {
        number = trip[5] != 0 ? 0 : order - 1;
      }
    }

    return number;
  }

  /**
   * Returns the first index whose value is greater than n, for example 2 for {10, 20, 30} and n =
   * 20. There is no bounds check, so the array must contain a value above n.
   */
  public static int findIndexOf(Node node, int n) {
    int i = 0;

    int[] arr = (int[]) node.slots[1];

    while (arr[i] <= n) {
      i++;
    }

    return i;
  }

  public static void updateSlot(int val, Node node) {
    // When dirty, the slot entries and enabled states are left untouched.
    if (dirty) return;
    Node[] array = (Node[]) node.slots[29];
    Node target = array[0];
    Node formatted = formatNumber(val);
    NodeRewriter.linkNode(formatted, target);
    Node slot33 = (Node) node.slots[33];
    setEnabled(true, slot33);
  }

  public static boolean isConnectable(Node node) {
    switch (node.opcode) {
      default:
        return NodeRewriter.isSpecial(node);

      case 146:
      case 156:
      case 168:
        return NodeRewriter.isSpecial(node);
    }
  }

  public static Node getTargetNode(Node node) {
    if (node.opcode != 97) return (getSelectedChild(node));
    return (Node) node.slots[19];
  }

  /**
   * The array is row-major with two ints per cell, and int slot 3 is the row width. For example,
   * width 10, row 2, column 3 and id 1 give index 2*10*2 + 3*2 + 1 = 47.
   */
  private static void setArrayCell(int val, int n, int id, int v, Node node) {
    int[] arr = (int[]) node.slots[4];
    int row = val * NodeRewriter.getIntSlot0(3, node) * 2;
    row = row + n * 2;
    int idx = row + id;
    arr[idx] = v;
  }

  private static void updateBothChildren(int a, int off, Node node) {
    Node child = (Node) node.slots[5];
    update(a, off, child);

    child = (Node) node.slots[6];
    update(a, off, child);
  }

  public static void updateProgress(Node node) {
    if (frozen) return;

    int level = NodeRewriter.getIntSlot0(7, node);
    // The counter is scaled to 75 percent with truncation, so 500 gives 375 and 3 gives 2.
    level = level * 75;
    level /= 100;

    int[] bars = (int[]) node.slots[3];
    bars[3] = level;
    int max = 75;
    setInt(5, max, node);
  }

  private static void initNode(Node node, int value, Node to) {
    to.slots[1] = node;
    setInt(0, value, to);
    to.kind = (short) 0;
    to.flags = (short) 0;
  }

  public static boolean allSatisfied(Node node) {
    // When frozen, the check always passes.
    if (frozen) return true;

    int i = 0;
    boolean okay = true;

    // Only the first int-slot-7 children are checked, and the scan stops at the first failure.
    while (i < NodeRewriter.getIntSlot0(7, node) && okay) {
      Node x = NodeRewriter.getChildAt(i++, node);
      okay = NodeRewriter.hasNoValue(x);
    }

    return okay;
  }

  public static boolean checkAndCount(int n, Node node) {
    if (frozen) return false;
    // The count must be raised first, because allSatisfied checks as many children as int slot 7
    // holds.
    addCount(n, node);
    boolean n5 = NodeRewriter.allLoaded(node);
    return allSatisfied(node) && n5;
  }

  public static boolean isReadyToOperate(Node node) {
    if (NodeRewriter.canActivate2(node)) {
      boolean ok = true;
      if (node.argCount != 0) {
        Node x = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
        ok = NodeRewriter.isLiteralArray(x);
      }
      if (ok) return true;
    }
    return false;
  }

  public static boolean matchesByte(short index, byte b, Node node) {
    byte a = (byte) getIntFromArray(index, 0, node);

    byte x = a;
    if (x == b) return true;
    return false;
  }

}
