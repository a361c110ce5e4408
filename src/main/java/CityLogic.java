import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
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

  public static int dataSelect(int col, int row, Node node) {
    if (node.opcode != 83) return col * 4 + row * 14;
    return NodeRewriter.computeOffset(col, row);
  }

  private static void cellOp(short code, Node node) {
    setItemCode(code, (Node) node.slots[6]);
    showItemInfo(code, getFocusParent(node));
    NodeRewriter.setShortEntry(0, code, node);
    runOpcode((byte) 10, (Node) node.slots[1]);
  }

  public static void slotDispatch(int n, Node node) {
    // When dirty, the slot entries and enabled states are left untouched.
    if (dirty) return;
    Node[] entries = (Node[]) node.slots[29];
    Node slot = entries[3];
    NodeRewriter.linkNode(new Node(n, 163), slot);
    setVisible(true, entries[3]);
    setVisible(false, entries[2]);
    setVisible(false, entries[4]);
    setVisible(false, (Node) node.slots[22]);
  }

  private static int axisOffset(int col, int row, Node node) {
    if (node.opcode != 83) return (col * 16 - row * 7);
    return scale(col, row);
  }

  public static void applyPendingState(Node node) {
    if (node.slots[0] != null) {
      Node footer = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
      applyState((Node) node.slots[0], footer);
      // The slot is cleared so the pending state is applied only once.
      node.slots[0] = null;
    }
  }

  public static void updateAndNotify(Node node, Node other) {
    NodeRewriter.copyState(node, other);
    fillPanel(other);
    NodeRewriter.completeNode((Node) other.slots[13]);
    if (other.slots[19] != null) setEnabled(true, (Node) other.slots[19]);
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

  public static int getAvailableFunds(Node node) {
    if (finished) {
      return 0;
    }

    int income = 0;

    // slots[6] is the city's loader (195): its map (21) is ready while its pointer holds a type,
    // whose price the funds shown leave out until it is placed (NodeRewriter.clearMarks).
    if (isUsable(NodeRewriter.getPrimaryTarget((Node) node.slots[6]))) {
      income = computeIncome(getSprite(node));
    }

    // Income is subtracted only when the sibling is ready, and the result can go below zero.
    return NodeRewriter.getIntSlot0(1, node) - income;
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
    int word = NodeRewriter.getIntSlot0(0, node);
    int bits = ~mask & word;
    setInt(0, bits, node);
    word = NodeRewriter.getIntSlot0(0, node);
    // Masking with 0xFF stops a negative byte from sign-extending and setting every higher bit.
    bits = b & 0xFF;
    bits = bits << shift;
    bits = word | bits;
    setInt(0, bits, node);
  }

  public static void syncPalette(boolean b, Node node) {
    // When locked, neither the primary mode nor the flags change.
    if (!locked) {
      byte mode = b ? (byte) 2 : (byte) 1;
      NodeRewriter.initPrimary(mode, (Node) node.slots[2]);
      node.flags = b ? (short) 5 : (short) 9;
    }
  }

  public static boolean isShort5Set(Node node) {
    if (node.opcode != 106) return NodeRewriter.getShortSlot0(5, node) != 0;
    return isShort5Set((Node) node.slots[1]);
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
    Node child = layout.owner;
    if (child.opcode != 117) NodeRewriter.startPlayback(child);
    else startLayoutPlayback(child);
  }

  private static boolean anyCellMatches(int x, int y, int scale, Node node) {
    if (cancelled) return false;

    int i = 0;

    // Checks a scale by scale block of positions from (x, y) and stops at the first free one. A
    // scale of zero or less always gives false.
    while (i < scale) {
      int j = 0;
      while (j < scale) {
        if (NodeRewriter.isAreaFree(x + i, y + j, scale, node)) return true;
        j++;
      }
      i++;
    }

    return false;
  }

  // Patches the data length and chunk tag into the image header, appends the data and decodes it.
  public static void loadImageInto(byte[] stream, byte[] from, ImageAsset codec) {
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
    NodeRewriter.scrollBy(shorts[0], shorts[1], args);
  }

  public static int getIntFromArray(short index, int n, Node node) {
    // Slot 1 holds nodes, and each keeps its int array in its own slot 1.
    Node[] array = (Node[]) node.slots[1];
    int[] ints = (int[]) array[index].slots[1];
    return ints[n];
  }

  public static void addFundsFromFirstGroup(Node node) {
    if (finished) return;
    Node base = (Node) getSprite(node).slots[0];
    NodeRewriter.addCapped(NodeRewriter.countScore(base), node);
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

  public static void addFundsFromSecondGroup(Node node) {
    if (finished) return;
    Node base = (Node) getSprite(node).slots[1];
    NodeRewriter.addCapped(NodeRewriter.countScore(base), node);
  }

  public static void setCounts(Node node, int[] counts) {
    if (frozen) return;
    int pos = 0;

    for (int type = 0; type < 7; type++) {
      // Children are filled in order: counts[0] children get type 0, the next counts[1] get type
      // 1, and so on. The counts must not add up to more than the node has children.
      for (int k = 0; k < counts[type]; k++) {
        byte tb = (byte) type;
        Node c = getChildAt(pos++, node);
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

      case 64:
      case 67:
        // A map's pointer keeps its cell in ints 0 and 1 (moveCursor).
        return NodeRewriter.getIntSlot0(0, node);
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

  public static void setTwoValues(short width, short height, Node node) {
    // The screen is marked for painting both before and after the change.
    markDirty(true, NodeRewriter.getCurrentContext());
    NodeRewriter.setPrimaryValue(0, width, node);
    node.flags = height;
    relayout(node);
    markDirty(true, NodeRewriter.getCurrentContext());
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
      a[i] = NodeRewriter.readVarShort(node);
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

      case 64:
      case 67:
        val = NodeRewriter.getIntSlot0(1, node);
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
      int state = b ? 1 : 0;
      dispatch(node, -127, state, node);
    }
  }

  public static void setCoordinates(short x, short y, Node node) {
    // The screen is marked for painting both before and after the change.
    markDirty(true, NodeRewriter.getCurrentContext());
    node.kind = x;
    node.argCount = y;
    relayout(node);
    markDirty(true, NodeRewriter.getCurrentContext());
  }

  public static int getBaseStat(Node node) {
    if (node.opcode != 208) return (NodeRewriter.getIntSlot0(0, node));
    return (getStat(7, node));
  }

  public static void resetCounter(Node node) {
    node.depth = 0;
    int idx = 0;
    Node[] children = (Node[]) node.slots[2];
    Node child = children[idx];
    NodeRewriter.applyRootSettings(child);
    NodeRewriter.replayFromStart(child);
  }

  // The sims a town gains come in (114): each one past the count takes a free home of the town's
  // buildings (226, pickAvailable counts it there) before the count is raised.
  public static void process(int n, Node node) {
    Node houses = getChildrenNode(getSprite(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))));
    for (int i = 0; i < n && NodeRewriter.getIntSlot0(7, node) < 500; i++) {
      NodeRewriter.getChildAt(NodeRewriter.getIntSlot0(7, node), node).zone = pickAvailable(houses);
      addCount(1, node);
    }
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

  public static boolean hasUnlockedTile(int x, int y, Node node) {
    if (cancelled) return false;

    Node building = NodeRewriter.findAt(x, y, node);
    if (building != null) {
      if (NodeRewriter.getKindByte(building) == 1) {
        if (!CityLogic.isSpecial(building)) return true;
      }
    }
    return false;
  }

  public static void applyMode(boolean first, Node node) {
    switch (node.opcode) {
      default:
        setActive(first, 3, node);
        return;

      case 52:
        setActive(first, 3, node);
        return;

      case 150:
        setActive(first, 3, node);
        return;
    }
  }

  public static void releaseSubobject(Node node) {
    if (skipRelease) return;
    if (node.slots[2] != null) {
      NodeRewriter.releaseNode((Node) node.slots[2]);
      // The slot is cleared so the same node is never released twice.
      node.slots[2] = null;
    }
  }

  public static boolean hasNoWorkers(Node node) {
    // When suspended, the answer is always false, whatever the count is.
    if (suspended) return false;

    Node n14 = (Node) node.slots[14];

    if (NodeRewriter.getShortSlot0(7, n14) == 0) return true;
    return false;
  }

  public static void syncChildren(Node parent, Node dst) {
    if ((Node) dst.slots[3] != (Node) dst.slots[4]) {
      unlink(parent, dst);
      NodeRewriter.onChildAttached(parent, dst);
    }
  }

  public static int getStatValue(Node node) {
    if (node.opcode != 130) return NodeRewriter.getIntSlot0(1, node);
    return NodeRewriter.getIntSlot0(1, node);
  }

  public static void addEntry(byte type, int n, Node node) {
    if (suspended) return;
    Node current = NodeRewriter.getCurrentContext();
    boolean flag = false;
    Node v = getRef20(current);
    NodeRewriter.applyWithDefault(type, flag, v);
    setInt(5, n, node);
  }

  public static void linkToSlot(byte index, Node src, Node dest) {
    Node[] array = (Node[]) dest.slots[16];
    // Indexes above 1 shift down by one, so index 1 and index 2 both use array slot 1.
    int slot = index > 1 ? index - 1 : index;
    Node target = array[slot];
    NodeRewriter.linkNode(src, target);
  }

  public static void createSubnode(byte b, Node node, Node owner) {
    if (suspended) return;
    Node z = getRef0(NodeRewriter.getActiveChild());
    Node sub = new Node(owner, b, z, node);
    owner.slots[11] = sub;
    NodeRewriter.addToList((Node) owner.slots[11], owner);
  }

  public static short getPriority(Node node) {
    if (NodeRewriter.getShortSlot0(5, node) != 0) return (getParam((Node) node.slots[9]));
    return (getFirstShort((Node) node.slots[9]));
  }

  public static int getIndexValue(Node node) {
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
  public static int findFirstAbove(Node node, int n) {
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
    setVisible(true, slot33);
  }

  public static boolean isConnectable(Node node) {
    switch (node.opcode) {
      default:
        return CityLogic.isSpecial(node);

      case 146:
      case 156:
      case 168:
        return CityLogic.isSpecial(node);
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
  private static void setArrayCell(int row, int column, int id, int value, Node node) {
    int[] arr = (int[]) node.slots[4];
    int offset = row * NodeRewriter.getIntSlot0(3, node) * 2;
    offset = offset + column * 2;
    int idx = offset + id;
    arr[idx] = value;
  }

  private static void updateBothChildren(int time, int delta, Node node) {
    Node child = (Node) node.slots[5];
    update(time, delta, child);

    child = (Node) node.slots[6];
    update(time, delta, child);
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
      okay = NodeRewriter.hasNoValue(getChildAt(i++, node));
    }

    return okay;
  }

  public static boolean checkAndCount(int n, Node node) {
    if (frozen) return false;
    // The count must be raised first, because allSatisfied checks as many children as int slot 7
    // holds.
    addCount(n, node);
    boolean allDone = NodeRewriter.allLoaded(node);
    return allSatisfied(node) && allDone;
  }

  public static boolean isReadyToOperate(Node node) {
    if (NodeRewriter.canActivate(node)) {
      boolean ok = true;
      if (node.argCount != 0) {
        ok = NodeRewriter.isLiteralArray(NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()));
      }
      if (ok) return true;
    }
    return false;
  }

  public static boolean matchesByte(short index, byte b, Node node) {
    if ((byte) getIntFromArray(index, 0, node) == b) return true;
    return false;
  }
    // Index -1 takes the next free index and advances it.
    public static Object getObject(int index, Node node) {
        if (index == -1) {
            int next = NodeRewriter.getIntSlot0(1, node);
            setInt(1, next + 1, node);
            index = next;
        }
        // slots[4] must hold an Object[]. An index outside it throws ArrayIndexOutOfBoundsException
        // after int slot 1 may already have advanced.
        return ((Object[]) node.slots[4])[index];
    }

    private static void resetStateIfChanged(boolean flag, Node node) {
        boolean idle;
        // Only the low 8 bits of state are compared, so a state of 256 counts as 0. A flag that
        // disagrees with that idle test resets state to 1 and clears the code.
        if ((byte) node.depth == 0) {
            idle = true;
        } else {
            idle = false;
        }
        if (flag != idle) {
            node.depth = 1;
            node.kind = 0;
        }
    }

    public static int getLengthOrDefault(Node node) {
        if (skipRelease) {
            return 0;
        }
        // skipRelease gives 0 and a node that is not extended gives 8, ahead of any read of
        // slots[5].
        if (NodeRewriter.isReadyFor(node)) {
            return NodeRewriter.getLength((Node) node.slots[5]);
        }
        return 8;
    }

    public static void placeIfValid(Node target, FrameData drawable, int id, int x, int y, Node area) {
        if (overlapsView(drawable, id, area, x, y)) {
            NodeRewriter.drawFrame(id, target, (short) x, (short) y, (short) 0, (short) 0, false, false, drawable);
        }
    }

    public static int getAdjustedHigh(Node node) {
        short type = node.opcode;
        // Only types 20 and 60 add int 13 to the high half.
        if (type != 20 && type != 60) {
            return getHigh(node);
        }
        return getHigh(node) + NodeRewriter.getIntSlot0(13, node);
    }

    public static void applyToAll(Node target, Node list) {
        for (Node item = (Node) list.slots[4]; item != null; item = (Node) item.slots[1]) {
            if (NodeRewriter.isActive(item)) {
                attach(target, item);
            }
        }
    }

    public static boolean isNegativeEntry(short id, Node table) {
        // The byte cast reads stored values 128 to 255 as negative. 200 becomes -56, so it counts
        // as negative.
        if ((byte) getIntFromArray(id, 4, table) < 0) {
            return true;
        }
        return false;
    }

    public static boolean isValidCell(int x, int y, Node node) {
        Node grid = (Node) node.slots[1];
        if (NodeRewriter.isInRange(x, y) && NodeRewriter.isFree(x, y, grid)) {
            return true;
        }
        return false;
    }

    public static int getCellValue(Node node) {
        Node target = NodeRewriter.getTarget((Node) node.slots[2]);
        return getAt(getPrimaryValue(target), getValueOrDefault(target), node);
    }

    public static void copyEntry(Node source, Node target) {
        if (source != null) {
            NodeRewriter.store(NodeRewriter.getIntSlot0(0, source), NodeRewriter.getId(source), target);
        }
    }

    private static Node findById(byte id, Node node) {
        for (int i = 0; i < 6; i++) {
            // Scans exactly six slots, so the array needs at least six entries. Returns null when
            // no id matches.
            Node child = ((Node[]) node.slots[3])[i];
            if (id == NodeRewriter.getId(child)) {
                return child;
            }
        }
        return null;
    }

    // data[1] holds the first key, data[2] the entry count, the values start at data[3].
    public static int lookup(byte key, Layout table) {
        // The key and bounds are read as unsigned bytes, so the offset can go negative. With first
        // key 10 and count 5, key 12 reads data[5], and keys 9 or 15 fall outside.
        short offset = (short) ((key & 0xff) - (table.table[1] & 0xff));
        if (offset >= 0 && offset < (table.table[2] & 0xff)) {
            return table.table[3 + offset] & 0xff;
        }
        // 255 signals a key outside the table, so a stored value of 255 cannot be told apart from
        // a miss.
        return 255;
    }

    public static Node getRoot(Node node) {
        if (node == null) {
            return null;
        }
        for (; node.slots[0] != null; node = (Node) node.slots[0]) {}
        return node;
    }

    public static int getPlayerState(Node node) {
        // Each NodeRewriter.acquireLock here is matched by the unlock below. A return between the
        // two would leave this thread's count raised.
        NodeRewriter.acquireLock();
        int state = 0;
        if (node.slots[2] != null) {
            state = ((Player) node.slots[2]).getState();
        }
        unlock();
        return state;
    }

    public static void setRectOffset(short x, short y, short width, short height, Node node) {
        NodeRewriter.setQuad((short) (x + NodeRewriter.getX(node)), (short) (y + NodeRewriter.getY(node)), width, height, node);
    }

    public static void resetChild(Node node) {
        NodeRewriter.clear(node);
        Node child = new Node(node, 201);
        node.slots[8] = child;
        addChild((Node) node.slots[8], node);
    }

    public static Node getChildAt(int index, Node node) {
        Node child = (Node) node.slots[4];
        // Follows slots[1] links from the first child in slots[4]. Index 0 returns the first child,
        // and an index past the end throws NullPointerException.
        for (int i = 0; i < index; i++) {
            child = (Node) child.slots[1];
        }
        return child;
    }

    public static void release(Task handle) {
        Node node = handle.occupant;
        // The counter is lowered while the node is still reachable through the handle. The link is
        // cleared only then, before the handle is recycled.
        setArrayEntry(1, getInt2(1, node) - 1, node);
        handle.occupant = null;
        NodeRewriter.clampCode(handle);
    }

    // Copies up to length bytes, stopping after the terminating zero.
    public static void copyString(byte[] dest, byte[] source, int destStart, int sourceStart, int length) {
        for (int i = 0; i < length; i++) {
            // The terminating zero is copied too. With no zero within length, dest gets exactly
            // length bytes and no terminator.
            dest[destStart + i] = source[sourceStart + i];
            if (source[sourceStart + i] == 0) {
                return;
            }
        }
    }

    public static void closeStream(Node node) {
        try {
            ((InputStream) node.slots[3]).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so a later close on this node finds slots[3] null.
        node.slots[3] = null;
    }

    private static void dispose(Node node) {
        // A city screen's panel (three slots; runOpcode 4, 6, 11, 13 and releaseSlot) lets go of
        // the screen it built (attachChild: slots[2], whose slots[5] points back at it), which
        // leaves the view it was put in (transferTo) with its children and pack.
        switch (node.opcode) {
        case 49:
        case 52:
        case 85:
        case 88:
        case 107:
        case 127:
        case 150:
        case 175:
        case 186:
        case 191:
        case 202:
        case 203:
        case 211:
        case 223:
            NodeRewriter.releaseNode((Node) node.slots[2]);
            node.slots[2] = null;
            return;
        default:
            break;
        }
        NodeRewriter.setOwner(null, node);
        NodeRewriter.link(null, node);
        NodeRewriter.setMode(0, node);
        node.slots[5] = null;
        NodeRewriter.refresh(node);
    }

    public static boolean matchesCode(Node node) {
        return matchesByte(node.kind, (byte) 1, (Node) node.slots[4]);
    }

    public static void setParent(Node parent, Node node) {
        node.slots[1] = parent;
        setInt(1, 0, node);
        setInt(0, 3, node);
    }

    public static int normalizeIndex(int index) {
        // Shifts 105..219 down to 0..114 and leaves other values as they are. 5 and 110 both give
        // 5.
        if (index >= 105 && index <= 219) {
            return index - 105;
        }
        return index;
    }

    public static boolean isChildReady(Node node) {
        if (node.slots[6] != null && NodeRewriter.isReady((Node) node.slots[6])) {
            return true;
        }
        return false;
    }

    private static void applyEntry(Node node) {
        Node source = (Node) node.slots[7];
        NodeRewriter.apply(NodeRewriter.createNode(NodeRewriter.getIntSlot0(5, node), source));
    }

    public static void refreshCurrent() {
        if (pending) {
            return;
        }
        setVisible(true, getLayer(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
    }

    public static void resetSelection(Node node) {
        NodeRewriter.stop(node);
        NodeRewriter.setPrimaryValue(2, (short) -1, node);
        node.slots[6] = null;
        NodeRewriter.setPrimaryValue(5, (short) 1, node);
    }

    public static void setPosition(int x, int y, Node node) {
        setInt(0, x, node);
        setInt(1, y, node);
        // Only visible nodes need a redraw.
        if (NodeRewriter.isFlagged(node)) {
            NodeRewriter.invalidate(node);
        }
    }

    public static boolean isSpecial(Node node) {
        if (NodeRewriter.getKindByte(node) == 1 && 50 == NodeRewriter.getCode(node)) {
            return true;
        }
        return false;
    }

    public static void setTriple(int third, int first, int second, Node node) {
        NodeRewriter.setIntEntry(2, third, node);
        NodeRewriter.setIntEntry(0, first, node);
        NodeRewriter.setIntEntry(1, second, node);
    }

    // The grid is 96 cells wide.
    public static void setCell(int x, int y, boolean value, Node node) {
        if (cancelled) {
            return;
        }
        ((boolean[]) node.slots[1])[x + y * 96] = value;
    }

    public static void addToSlot(byte slot, int amount, Node node) {
        NodeRewriter.setSlotValue(slot, ((int[]) node.slots[5])[slot] + amount, node);
    }

    public static void setResource(FrameData drawable, Node node) {
        node.slots[5] = drawable;
        NodeRewriter.link(NodeRewriter.getItem(0, node), node);
    }

    private static void writeInt(int value, Node node) {
        // Writes the high half first, big-endian. The cast to short keeps only 16 bits, so the
        // sign carried by the arithmetic shift is dropped. 0x12345678 writes 0x1234, then 0x5678.
        writeShort((short) ((value & ~0xffff) >> 16), node);
        writeShort((short) (value & 0xffff), node);
    }

    public static void init(Node owner, short code, int state, int param, Node node) {
        // setup writes state, param and code first, and the owner and a zeroed count follow.
        setup(code, state, param, node);
        node.slots[4] = owner;
        node.argCount = 0;
    }

    public static void setIndex(int index, Node node) {
        if (node.opcode != 79) {
            updateIndex(index, node);
            return;
        }
        // Kind 79 also disables the node after the update.
        updateIndex(index, node);
        NodeRewriter.setEnabled(false, node);
    }

    public static void setByIndex(byte slot, int index, Node node) {
        if (busy) {
            return;
        }
        assign(slot, NodeRewriter.getNode(index, node));
    }

    public static byte pickByThreshold(int value, int limit1, int limit2, int limit3, byte first, byte second, byte third, byte fourth) {
        // Bounds are inclusive and tested in order, so they must ascend. With limits 10, 20, 30, a
        // value of 10 gives first, 11 gives second, and 31 gives fourth.
        if (value <= limit1) {
            return first;
        }
        if (value <= limit2) {
            return second;
        }
        if (value <= limit3) {
            return third;
        }
        return fourth;
    }

    public static short[] copy3(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    public static byte toGroupIndex(byte type) {
        if (cancelled) {
            return 5;
        }
        byte group = 5;
        // Both ranges map onto 0..2, so 96 and 99 both give 1. Any other type gives 5.
        if (95 <= type && type <= 97) {
            group = (byte) (type - 95);
        } else if (98 <= type && type <= 100) {
            group = (byte) (type - 98);
        }
        return group;
    }

    public static Node createPercent(int part, int total) {
        // Integer division truncates, so 1 of 3 gives 33. A total of zero throws
        // ArithmeticException. part * 100 overflows once part passes about 21 million.
        Node node = new Node(part * 100 / total, 163);
        appendChar(NodeRewriter.getStyle((byte) 37), node);
        return node;
    }

    public static Node getQueued(Node node) {
        return (Node) node.slots[2];
    }

    private static void addSpriteFrom(Node target, int id, int x, int y, Node source) {
        NodeRewriter.drawFrame(id, target, (short) x, (short) y, (short) 0, (short) 0, false, false, (FrameData) source.slots[4]);
    }

    public static void linkToMain(Node node) {
        NodeRewriter.link(node, (Node) NodeRewriter.getCurrentContext().slots[8]);
    }

    public static void addValue(int amount, Node node) {
        if (busy) {
            return;
        }
        setValue(2, getSlotInt(2, node) + amount, node);
    }

    private static int getLimit(Node node) {
        if (node.opcode != 83) {
            return 128;
        }
        return 84;
    }

    // Moves the offset to a multiple of 16, upwards or downwards.
    private static void alignTo16(boolean up, Node node) {
        // The step is 16 minus the remainder upwards, or minus the remainder downwards. Offset 37
        // has remainder 5, so it moves +11 to 48 or -5 to 32. Offsets already on a multiple of 16
        // do not move.
        int remainder = NodeRewriter.getY(node) % 16;
        if (remainder != 0) {
            int step = 0;
            if (up) {
                step = 16;
            }
            NodeRewriter.scrollBy(0, step - remainder, node);
        }
    }

    private static void updateIndex(int index, Node node) {
        // Reloads only on a change, so setting the same index twice costs nothing.
        if (index != NodeRewriter.getIntSlot6(0, node)) {
            NodeRewriter.setIntEntry(0, index, node);
            NodeRewriter.updateEntries(node);
        }
    }

    public static void syncPosition(Node node, Node owner) {
        if (cancelled) {
            return;
        }
        setPosition(getPrimaryValue(node), getValueOrDefault(node), (Node) owner.slots[6]);
    }

    public static void unlock() {
        int[] counts = pair;
        int slot;
        if (Thread.currentThread() == midlet.gameThread) {
            slot = 1;
        } else {
            slot = 0;
        }
        // Decrements without a check, so it must pair with a prior lock on the same thread, or the
        // count goes below zero.
        counts[slot]--;
    }

    public static boolean isUnclassified(byte type) {
        // The helpers also return false while locked, but this returns false before calling them.
        // Without that, every type would count as unclassified.
        if (cancelled) {
            return false;
        }
        if (!isLowType(type) && !isHighType(type) && !NodeRewriter.isSpecial(type) && !isMidType(type)) {
            return true;
        }
        return false;
    }

    public static void startWith(int value, Node node) {
        NodeRewriter.setPrimaryValue(6, (short) 1, node);
        NodeRewriter.setIntEntry(3, value, node);
        NodeRewriter.applyRootSettings(node);
    }

    public static void setStateParam(int state, int param, Node node) {
        node.depth = (short) state;
        node.flags = (short) param;
    }

    // Offers the event to each handler in the chain until one takes it.
    public static void dispatch(Node event, int x, int y, Node handler) {
        // The handler is used before any null check, so the first one must not be null. Each
        // handler gets the direct attempt before the fallback, and only then does the next handler
        // get a turn.
        do {
            if (handleEvent(event, x, y, handler)) {
                return;
            }
            if (routeEvent(event, x, y, handler)) {
                return;
            }
            handler = getSelectedChild(handler);
        } while (handler != null);
    }

    private static int packPair(Node node) {
        // Java evaluates operands left to right, so the first readShort fills the high 16 bits and
        // the second the low 16. Values 3 then 5 give 0x00030005.
        return NodeRewriter.readShort(node) << 16 & ~0xffff | NodeRewriter.readShort(node) & 0xffff;
    }

    public static boolean matchesKind(Node node) {
        Node table = (Node) node.slots[4];
        return isNegativeEntry(NodeRewriter.getCode(node), table);
    }

    public static Node fromBytes(Node source, Node target) {
        return append((byte[]) source.slots[0], target);
    }

    public static Node fromString(String text) {
        byte[] bytes = text.getBytes();
        Node node = new Node(163);
        NodeRewriter.setBytes(bytes, 0, bytes.length, node);
        return node;
    }

    public static Node[] getGroup(byte index, Node node) {
        if (busy) {
            return null;
        }
        return ((Node[][]) node.slots[4])[index];
    }

    public static boolean isSet(int index, Node node) {
        if (pending) {
            return false;
        }
        return ((boolean[]) node.slots[0])[index];
    }

    public static int getPrimary(short id, Node node) {
        return getIntFromArray(id, 1, node);
    }

    public static void setShortAt(int index, int value, Node node) {
        ensureShorts(node);
        ((short[]) node.slots[9])[index] = (short) value;
    }

    private static int getTertiary(short id, Node node) {
        return getIntFromArray(id, 3, node);
    }

    public static int getSideStat(boolean first, Node node) {
        int index;
        if (first) {
            index = 3;
        } else {
            index = 4;
        }
        return getStat(index, node);
    }

    public static byte nextLevel(byte type, Node node) {
        int level = 0;
        if (type != 2) {
            level = NodeRewriter.clampLevel(NodeRewriter.getLevel(type, node) + 1, node);
        }
        return (byte) level;
    }

    public static int getExtra(short id, Node node) {
        return getIntFromArray(id, 14, node);
    }

    private static Node findEntry(short id, Node node) {
        return NodeRewriter.find(id, 80, node);
    }

    public static short[] copy2(short[] source) {
        short[] copy = new short[2];
        copy[0] = source[0];
        copy[1] = source[1];
        return copy;
    }

    public static byte levelFor(int value) {
        if (frozen) {
            // When frozen, the level is fixed at 3 without reading any threshold.
            return 3;
        }
        int level;
        // Counts down from 6 and stops at the first level whose threshold (row 0 of lookupRating,
        // -100 to 86) the value reaches. The result is the highest level reached.
        for (level = 6; value < lookupRating((byte) 0, (byte) level); level--) {}
        return (byte) level;
    }

    public static void resume(Node node) {
        if (dirty) {
            return;
        }
        setVisible(false, (Node) node.slots[33]);
    }

    public static boolean hasBit(int bit, Node node) {
        // Bit numbers wrap modulo 32 as well. Bit 31 reads the sign bit, since the arithmetic
        // shift is masked with 1.
        if ((NodeRewriter.getIntSlot0(0, node) >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    public static void resetDepth(Node node) {
        if (busy) {
            return;
        }
        node.depth = 0;
        update(0, 0, node);
    }

    private static void clearAll(Node node) {
        cleanup(node);
        setShortAt(25, 0, NodeRewriter.getCurrentContext());
    }

    public static void resetWithData(Node node) {
        NodeRewriter.clear(node);
        Node data = new Node(100);
        node.slots[8] = data;
    }

    public static void setParamFlag(boolean flag, Node node) {
        if (finished) {
            return;
        }
        node.flags = (short) (flag ? 1 : 0);
    }

    private static int getHigh(Node node) {
        // The arithmetic shift keeps the sign, so a negative packed value gives a negative high
        // half.
        return NodeRewriter.getIntSlot0(3, node) >> 16;
    }

    public static byte mapDirection(byte direction) {
        // Directions outside 0..3 give 5.
        int mapped = 5;
        switch (direction) {
            case 0:
                mapped = 2;
                break;
            case 1:
                mapped = 3;
                break;
            case 2:
                mapped = 0;
                break;
            case 3:
                mapped = 1;
                break;
            default:
                break;
        }
        return (byte) mapped;
    }

    public static byte mapCode(int code) {
        // Codes outside 1..4 give 5.
        int mapped = 5;
        switch (code) {
            case 1:
                mapped = 0;
                break;
            case 2:
                mapped = 2;
                break;
            case 3:
                mapped = 3;
                break;
            case 4:
                mapped = 1;
                break;
            default:
                break;
        }
        return (byte) mapped;
    }

    // Mode 0 keeps the start, mode 1 centres, any other mode aligns to the end.
    private static short alignOffset(byte mode, short size, short available) {
        int offset = 0;
        if (mode != 0) {
            // A size smaller than the space available gives a negative offset. The shift halves it
            // rounding down, so size 10 in space 4 gives 3, and size 3 in space 10 gives -4.
            offset = (short) (size - available);
            if (mode == 1) {
                offset >>= 1;
            }
        }
        return (short) offset;
    }

    public static Node getRef3(Node node) {
        if (skipRelease) {
            return null;
        }
        return (Node) node.slots[3];
    }

    public static Node getRef2(Node node) {
        if (finished) {
            return null;
        }
        return (Node) node.slots[2];
    }

    private static void setShorts(short[] shorts, Node node) {
        node.slots[3] = shorts;
    }

    public static Node getRef20(Node node) {
        return (Node) node.slots[20];
    }

    public static void deselect(Node node) {
        clearSelection(node);
        NodeRewriter.setPrimaryValue(6, (short) 0, node);
        NodeRewriter.setPrimaryValue(5, (short) 1, node);
    }

    public static Node getRef5(Node node) {
        if (skipRelease) {
            return null;
        }
        return (Node) node.slots[5];
    }

    public static Node getRef14(Node node) {
        return (Node) node.slots[14];
    }

    public static byte getByteAt(int index, Node node) {
        // index << 3 is the bit position, so index 0 is the lowest byte. For 0x11223344, index 1
        // gives 0x33. Java takes int shift counts modulo 32, so index 4 reads the lowest byte
        // again.
        return (byte) (NodeRewriter.getIntSlot0(0, node) >> (index << 3) & 0xff);
    }

    public static void setChild(Node child, int index, Node node) {
        ((Node[]) node.slots[1])[index] = child;
    }

    public static void clearSelection(Node node) {
        NodeRewriter.stop(node);
        NodeRewriter.setPrimaryValue(2, (short) -1, node);
    }

    public static Node getRef0(Node node) {
        return (Node) node.slots[0];
    }

    public static Node getRef1(Node node) {
        if (locked) {
            return null;
        }
        return (Node) node.slots[1];
    }

    public static Node getPeer(Node node) {
        if (pending) {
            return null;
        }
        return (Node) node.slots[1];
    }

    public static boolean canMove(Node node) {
        if (NodeRewriter.isMovable(node) && isIdle(node)) {
            return true;
        }
        return false;
    }

    public static void ensureState(Node node) {
        if (finished) {
            return;
        }
        if (!NodeRewriter.isLoaded(node)) {
            NodeRewriter.setState((byte) 4, node);
        }
    }

    public static void setSelected(boolean selected, Node node) {
        NodeRewriter.setPrimaryValue(6, (short) (selected ? 1 : 0), node);
    }

    public static void capLevel(Task handle) {
        if (levelFor(handle.level) > 3) {
            // A value past level 3 is lowered to exactly the level 3 threshold.
            handle.level = lookupRating((byte) 0, (byte) 3);
        }
    }

    // Follows the parent links from the start until the target or the end of the chain.
    public static boolean isAncestor(short start, short target) {
        short[] links = shortBuffer;
        // The target is compared before the -1 check, so a start equal to the target is true, even
        // when both are -1. The loop ends only once the chain reaches the target or -1.
        for (; start != target; start = links[start]) {
            if (start == -1) {
                return false;
            }
        }
        return true;
    }

    private static void setup(short code, int state, int param, Node node) {
        setStateParam(state, param, node);
        node.kind = code;
    }

    public static void reset(Node node) {
        resetChild(node);
        NodeRewriter.setPrimaryValue(0, (short) 0, node);
    }

    public static void setPrimaryShort(short value, Node node) {
        if (busy) {
            return;
        }
        NodeRewriter.setPrimaryValue(0, value, node);
    }

    public static void allocInts(Node node) {
        node.slots[2] = new int[12];
    }

    public static boolean hasParam(Node node) {
        return node.flags != 0;
    }

    private static void putNumber(int value, Node node) {
        linkToSlot((byte) 0, new Node(value, 163), node);
    }

    public static void restart(Node node) {
        resetChild(node);
        NodeRewriter.setPrimaryValue(0, (short) 0, node);
    }

    private static void writeShort(short value, Node node) {
        // High byte first, matching the order in writeInt.
        NodeRewriter.writeByte((byte) ((value & 0xff00) >> 8), node);
        NodeRewriter.writeByte((byte) (value & 0xff), node);
    }

    public static boolean hasCode(Node node) {
        if (finished) {
            return false;
        }
        return node.kind != 0;
    }

    public static void reload(Node node) {
        resetChild(node);
        NodeRewriter.setPrimaryValue(0, (short) 0, node);
    }

    public static void resetToOne(Node node) {
        resetChild(node);
        NodeRewriter.setPrimaryValue(1, (short) 0, node);
    }

    public static void markPrimary(boolean flag, Task handle) {
        setBitFlag(24, flag, handle.state);
    }

    public static void markSecondary(boolean flag, Task handle) {
        setBitFlag(28, flag, handle.state);
    }

    private static int weigh(int first, int second) {
        if (visible) {
            return 0;
        }
        // First counts twice as much as second, so 3 and 4 give 4.
        return first * 4 - second * 2;
    }

    public static boolean isIncomplete(Node node) {
        if ((byte) NodeRewriter.getShortSlot0(6, node) != 4) {
            return true;
        }
        return false;
    }

    public static boolean hasByteFlag(Node node) {
        if (readByte(node) != 0) {
            return true;
        }
        return false;
    }

    public static short getCount(Node node) {
        return node.argCount;
    }

    public static short getFirstShort(Node node) {
        return NodeRewriter.getShortSlot0(0, node);
    }

    public static boolean isUnfinished(Node node) {
        if ((byte) node.depth != 2) {
            return true;
        }
        return false;
    }

    public static short getCode(Node node) {
        return node.kind;
    }

    private static int getExtraValue(Node node) {
        return NodeRewriter.getIntSlot0(7, node);
    }

    public static int weightFor(int code) {
        switch (code) {
            case -119:
                return 8;
            case -118:
                return 5;
            case -117:
                return 3;
            case -116:
                return 4;
            case -115:
                return 7;
            default:
                // Codes outside -119..-115 weigh 1.
                return 1;
        }
    }

    public static int getPacked(Node node) {
        return NodeRewriter.getIntSlot0(3, node);
    }

    public static short getParam(Node node) {
        return node.flags;
    }

    public static int getAmount(Node node) {
        if (cancelled) {
            return 0;
        }
        return NodeRewriter.getIntSlot0(2, node);
    }

    // Each frame takes 8 shorts.
    public static short getFrameOffset(int frame, FrameData set) {
        // frame << 3 is frame * 8. The offset is the sixth short of the frame, so frame 2 reads
        // index 21.
        return set.frames[(frame << 3) + 5];
    }

    private static short getFrameSize(int frame, FrameData set) {
        // The size is the fourth short of the frame's 8.
        return set.frames[(frame << 3) + 3];
    }

    public static byte getSecondByte(Task handle) {
        return getByteAt(1, handle.state);
    }

    public static boolean isBasicType(byte type) {
        if (finished) {
            return false;
        }
        if (type >= 0 && type <= 4) {
            return true;
        }
        return false;
    }

    public static boolean isHighType(byte type) {
        if (cancelled) {
            return false;
        }
        if (31 <= type && type <= 42) {
            return true;
        }
        return false;
    }

    public static boolean isLowType(byte type) {
        if (cancelled) {
            return false;
        }
        if (type >= 0 && type <= 27) {
            return true;
        }
        return false;
    }

    public static boolean isMidType(byte type) {
        if (cancelled) {
            return false;
        }
        // The range holds the single type 30.
        if (30 <= type && type <= 30) {
            return true;
        }
        return false;
    }

    public static void drain(Node node) {
        do {
            // Steps at least once, even when nothing is queued.
            NodeRewriter.step(node);
        } while (getQueued(node) != null);
    }

    public static void setShortSlot(int index, short value, Node node) {
        ((short[]) node.slots[8])[index] = value;
    }

    public static boolean hasItems(Node node) {
        if (getItemCount((byte) 0, node) > 0) {
            return true;
        }
        return false;
    }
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
                Node parent = getSelectedChild(node);
                if (parent != null) {
                    short[] point = NodeRewriter.makePair(anchorX(parent), anchorY(parent));
                    setCoordinates(point[0], point[1], node);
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

                // This is a two-step pulse. Nonzero flags raise the flag on slots[0] (its short 5,
                // a map view's redraw request) and clear flags, so the next step lowers it and
                // calls removeFromUpdates.
                if (node.flags != 0) {
                    NodeRewriter.setPrimaryValue(5, (short) 1, (Node)node.slots[0]);
                    node.flags = (short)(node.flags == 0 ? 1 : 0);
                } else {
                    NodeRewriter.setPrimaryValue(5, (short) 0, (Node)node.slots[0]);
                    removeFromUpdates(node);
                }
                break;
            }
            case 160: {
                // slots[3] holds a node being torn down. Stage 4 releases its children, and once
                // they are all terminal, a queued slots[2] replaces slots[1], whose count is
                // dropped first.
                if (node.slots[3] != null) {
                    Node outgoing = (Node)node.slots[3];
                    if (getIndexValue(outgoing) == 4) {
                        NodeRewriter.startHideTracks(outgoing);
                        NodeRewriter.setSlot(5, outgoing);
                    }

                    if (getIndexValue(outgoing) == 5 && NodeRewriter.allChildrenTerminal(outgoing)) {
                        if (node.slots[2] != null) {
                            NodeRewriter.decrementSlot((Node)node.slots[1]);
                            node.slots[1] = node.slots[2];
                            node.slots[2] = null;
                        }

                        Node next = (Node)node.slots[1];
                        Node loadingScreen = (Node)NodeRewriter.getCurrentContext().slots[18];
                        // slots[3] is cleared only when the next node is absent, passes
                        // checkOperands, or the context's slots[18] is ready. While slots[3] stays
                        // set, nothing below starts.
                        if (next == null ||
                                NodeRewriter.checkOperands(next) ||
                                NodeRewriter.isLoadingScreenUp(loadingScreen)) {
                            discard((Node)node.slots[3]);
                            node.slots[3] = null;
                        } else {
                            setVisible(true, loadingScreen);
                        }
                    }
                }

                if (NodeRewriter.hasPendingAction(node) && node.slots[3] == null) {
                    Node incoming = (Node)node.slots[1];
                    Node context = NodeRewriter.getCurrentContext();
                    // The stage tests are separate ifs, so incoming can move through several stages
                    // in one step when each one is ready.
                    if (getIndexValue(incoming) == 0) {
                        Node footer = NodeRewriter.getFooter(context);
                        // Footer depth is held at 1 only while the entries are switched and incoming
                        // is rewritten, and it returns to 0 afterwards.
                        footer.depth = 1;

                        Node groups = (Node)NodeRewriter.getCurrentContext().slots[24];
                        if (getEndIndex(incoming) != 3) {
                            // groups records which entry groups are enabled. Flags 1 covers the
                            // seven entries 125, 126, 135, 202, 136, 128 and 117, and kind 1 covers 3,
                            // 142 and 116. Each group is flipped together with its marker, so an
                            // enable is undone by decrementCount exactly once. End index 3 selects
                            // the seven; any other value selects the three.
                            if (groups.flags != 0) {
                                Node groupFooter = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                NodeRewriter.decrementCount(125, groupFooter);
                                NodeRewriter.decrementCount(126, groupFooter);
                                NodeRewriter.decrementCount(135, groupFooter);
                                NodeRewriter.decrementCount(202, groupFooter);
                                NodeRewriter.decrementCount(136, groupFooter);
                                NodeRewriter.decrementCount(128, groupFooter);
                                NodeRewriter.decrementCount(117, groupFooter);
                                groups.flags = 0;
                            }

                            if (groups.kind == 0) {
                                Node groupFooter = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                spreadUpdate(3, groupFooter);
                                spreadUpdate(142, groupFooter);
                                spreadUpdate(116, groupFooter);
                                groups.kind = 1;
                            }
                        } else {
                            if (groups.kind != 0) {
                                Node currentContext = NodeRewriter.getCurrentContext();
                                Node groupFooter = NodeRewriter.getFooter(currentContext);
                                NodeRewriter.finishFrame(getRef20(currentContext));
                                NodeRewriter.decrementCount(3, groupFooter);
                                Node stateHolder = (Node)getRef20(currentContext).slots[1];
                                if (stateHolder.slots[1] != null) {
                                    Node stateFooter = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                    applyState((Node)stateHolder.slots[1], stateFooter);
                                    stateHolder.slots[1] = null;
                                }
                                NodeRewriter.decrementCount(142, groupFooter);
                                NodeRewriter.decrementCount(116, groupFooter);
                                groups.kind = 0;
                            }

                            if (groups.flags == 0) {
                                Node groupFooter = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                                spreadUpdate(125, groupFooter);
                                spreadUpdate(126, groupFooter);
                                spreadUpdate(135, groupFooter);
                                spreadUpdate(202, groupFooter);
                                spreadUpdate(136, groupFooter);
                                spreadUpdate(128, groupFooter);
                                spreadUpdate(117, groupFooter);
                                groups.flags = 1;
                            }
                        }
                        NodeRewriter.rewriteNode(incoming);
                        NodeRewriter.setSlot(1, incoming);
                        footer.depth = 0;
                    }

                    if (getIndexValue(incoming) == 1) {
                        if (NodeRewriter.checkOperands(incoming)) {
                            NodeRewriter.buildChildNode(incoming);
                            frameOf(incoming).slots[5] = incoming;
                            Node frame = frameOf(incoming);
                            NodeRewriter.setBounds(NodeRewriter.getQuad(NodeRewriter.getCurrentContext()), frame);
                            NodeRewriter.rewrite(incoming);
                            // The screen's frame goes into the context's display list, and is
                            // the screen's parent (getSelectedChild).
                            CityLogic.replaceChild(NodeRewriter.getCurrentContext(), frame);
                            incoming.slots[6] = frame;
                            processNode(incoming);
                            NodeRewriter.setSlot(2, incoming);
                        }
                    }

                    if (getIndexValue(incoming) == 2) {
                        NodeRewriter.setSlot(3, incoming);
                        NodeRewriter.startShowTracks(incoming);
                        setVisible(false, (Node)context.slots[18]);
                    }

                    // Once placed, incoming becomes the current node in slots[0]. A queued slots[2]
                    // is passed to enqueue with it and then cleared; only when nothing is queued is
                    // incoming shown.
                    if (getIndexValue(incoming) == 3 && isStatic(incoming)) {
                        closeMenus(context);
                        node.slots[0] = incoming;
                        node.slots[1] = null;
                        NodeRewriter.setSlot(4, incoming);
                        if (node.slots[2] != null) {
                            NodeRewriter.enqueue((Node)node.slots[2], incoming, node);
                            node.slots[2] = null;
                        } else {
                            showNode(incoming);
                        }
                    }
                }

                if (!NodeRewriter.isEmptyRef(node)) {
                    removeFromUpdates((Node)node.slots[4]);
                }
                break;
            }
            case 195: {
                // This returns rather than breaks; both leave update with nothing done.
                if (skipRelease) {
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
                    processNode(node);
                    removeFromUpdates((Node)node.slots[4]);
                    break;
                }

                if ((byte)node.flags == 0) {
                    NodeRewriter.rewrite((Node)node.slots[5]);

                    int targetSlot = 0;
                    if (NodeRewriter.hasResult((Node)node.slots[5])) {
                        // targetSlot stays 0 unless slots[5] produced a result.
                        targetSlot = getStat(1, getNextSibling((Node)node.slots[5]));
                    }

                    if (node.opcode != 195) {
                        resetTiles(node);
                    } else {
                        releaseSubobject(node);
                    }

                    Node map = new Node(targetSlot, (Node)node.slots[1], true);
                    node.slots[2] = map;
                    NodeRewriter.rewriteNode(node);
                    node.flags = 1;
                } else if (1 == (byte)node.flags) {
                    NodeRewriter.rewrite((Node)node.slots[1]);
                    NodeRewriter.rewrite((Node)node.slots[2]);

                    if (node.depth != 0) {
                        NodeRewriter.refreshBuffer(node);
                    } else {
                        Node town = new Node(node, true, 9);
                        node.slots[3] = town;
                    }
                    NodeRewriter.rewriteNode(node);
                    node.flags = 2;
                } else {
                    if (2 == (byte)node.flags) {
                        NodeRewriter.rewrite((Node)node.slots[3]);
                        Node map = (Node)node.slots[2];
                        NodeRewriter.onChildAttached(getRef0(getSprite((Node)node.slots[3])), map);
                        // A new city's town takes the map's pre-placed buildings (tiles 44..94);
                        // a loaded one has them from its save.
                        if (node.depth == 0) {
                            updateTiles(true, map);
                        }

                        // slots[3] and slots[5] get opposite depth tests, so depth must be read
                        // for both before it is cleared below.
                        NodeRewriter.refreshLayers(node.depth != 0, (Node)node.slots[3]);

                        Node n5 = (Node)node.slots[5];
                        NodeRewriter.refreshLayers(node.depth==0, n5);
                        node.depth = 0;
                        node.flags = 4;
                        removeFromUpdates((Node)node.slots[4]);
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
                setInt(3, NodeRewriter.getIntSlot0(3, node) - delta, node);
                if (NodeRewriter.getIntSlot0(3, node) <= 0) {
                    setInt(3, 0, node);
                    expire(node);
                }
                break;
            }
            case 244: {
                Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());

                boolean reachedTarget;
                // Blending only happens on steps where the movement in the overlay's slot 7
                // reports true. Otherwise the overlay is flagged, this node and its sequence
                // (slots[8]) leave the update lists and the pair in slots[7] (152) plays its
                // second sequence.
                if (NodeRewriter.advanceMovement(delta, (Node)overlay.slots[7])) {
                    markDirty(true, NodeRewriter.getCurrentContext());
                    markDirty(true, NodeRewriter.getCurrentContext());
                    reachedTarget = true;
                } else {
                    overlay.flags = 1;
                    reachedTarget = false;
                }

                if (!reachedTarget) {
                    NodeRewriter.finalizeNode(node);
                    flushPending((Node)node.slots[7]);
                    break;
                }

                final int startValue = NodeRewriter.getIntSlot6(1, node);
                final int endValue = NodeRewriter.getIntSlot6(0, node);
                Node movement = (Node)overlay.slots[7];
                int diff = NodeRewriter.getIntSlot0(7, movement) - NodeRewriter.getIntSlot0(5, movement);
                if (diff < 0) diff = -diff;
                final int diffScaledFloat;
                // The fraction f = |s7 - s3| / |s7 - s5| is kept in 16.16. When slots 5 and 7 are
                // equal, f is 0 instead of a division by zero.
                if (diff == 0) {
                    diffScaledFloat = 0;
                } else{
                    int remaining = NodeRewriter.getIntSlot0(7, movement) - NodeRewriter.getIntSlot0(3, movement);
                    if (remaining < 0) remaining = -remaining;
                    diffScaledFloat = (int)(((long)remaining << 16)/diff);
                }

                // 16.16 fixed-point blend between the two values
                final int blended = (int)(((long)(65536 - diffScaledFloat) * startValue) >> 16) + (int)(((long)endValue * diffScaledFloat) >> 16);
                // The result is (1 - f) * int slot 1 + f * int slot 0. Slots 3, 5 and 7 at 25, 0
                // and 100 give f = 49152 (0.75), and values 200 and 400 blend to 50 + 300 = 350. f
                // is not clamped, so it exceeds 1.0 when slot 3 lies further from slot 7 than slot
                // 5 does.
                setInt(1, blended, (Node)node.slots[8]);
                break;
            }
            case 111: {
                if (NodeRewriter.checkOperands(node)) {
                    NodeRewriter.rewrite(node);

                    Node context = NodeRewriter.getCurrentContext();
                    Node loadingScreen = (Node)context.slots[18];
                    setVisible(false, loadingScreen);

                    Node self = node;
                    setVisible(true, self);
                    removeFromUpdates(node);
                }
                break;
            }
            case 106: {
                // The countdown in int slot 1 pauses while the node is held.
                if (!isHeld(node)) {
                    setInt(1, NodeRewriter.getIntSlot0(1, node) - delta, node);
                    if (NodeRewriter.getIntSlot0(1, node) <= 0) {
                        NodeRewriter.setTabsHidden(true, node);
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
                        long scaled = (long)(delta << 16) * NodeRewriter.getIntSlot0(1, node);
                        int accumulated = (int)(scaled >> 16) + NodeRewriter.getIntSlot0(0, node);
                        setInt(0, accumulated - ((step = accumulated >> 16) << 16), node);
                    }
                    // Int slot 2 is the scaled clock, and every child receives it as its time.
                    setInt(2, NodeRewriter.getIntSlot0(2, node) + step, node);
                    Vector children = (Vector)node.slots[1];
                    int size = children.size();
                    int i = 0;

                    // The bound re-reads the size, so entries a child appends during this pass are
                    // still visited in the same pass.
                    for (int clock = NodeRewriter.getIntSlot0(2, node); i < children.size(); i++) {
                        Object o = children.elementAt(i);

                        if (o != null) {
                            // entries added during this pass get no time step
                            if (i >= size) {
                                step = 0;
                            }
                            update(clock, step, (Node)o);
                        }
                    }
                }

                // A nonzero depth marks holes left by removed children. Each null is filled with
                // the last entry and the tail is dropped, so child order is not kept. This runs
                // even while the node is suspended.
                if (node.depth != 0) {
                    Vector children = (Vector)node.slots[1];
                    int hole = children.indexOf(null);

                    while (hole != -1) {
                        children.setElementAt(children.elementAt(children.size() - 1), hole);
                        children.removeElementAt(children.size() - 1);
                        hole = children.indexOf(null);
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
                setInt(5, NodeRewriter.getIntSlot0(5, node) - delta, node);
                if (NodeRewriter.getIntSlot0(5, node) <= 0) {
                    removeFromUpdates((Node)node.slots[5]);
                    setInt(5, 0, node);
                    NodeRewriter.clearEntry(-106, node);
                }
                break;
            }
            case 135: {
                if (node.slots[1] == null) {
                    break;
                }

                final short[] sequence = (short[])node.slots[3];
                final int[] working = (int[])node.slots[2];
                // sequence[5] is the loop length, and 0 means no wrap. Java's % keeps the sign of
                // time, so a negative remainder is moved back into range: length 1000 and time
                // -250 give 750.
                final int uTime = sequence[5] != 0 ? time % sequence[5] : time;
                final int timeInAnim = uTime < 0 ? uTime + sequence[5] : uTime;
                final int sampleCount = sequence[1];
                final int[] sequenceWorkspace = values;
                // Samples of the keyframe chosen by findIndex go to workspace 0 onward. A blend
                // reads the following keyframe into 4 onward, so the workspace needs at least 4 +
                // sequence[1] entries.
                final int nextKeyframeIndex = NodeRewriter.findIndex(timeInAnim, sequence);
                NodeRewriter.readSamples(nextKeyframeIndex, sequenceWorkspace, 0, sequence);
                if (sequence[4] == 1) {
                    // blend with the following keyframe
                    NodeRewriter.readSamples(nextKeyframeIndex + 1, sequenceWorkspace, 4, sequence);

                    final int k0 = clampIndex(nextKeyframeIndex, sequence);
                    final int k1 = clampIndex(nextKeyframeIndex + 1, sequence);
                    final int t0 = sequence[7 + k0];
                    int t1 = sequence[7 + k1];
                    int now = timeInAnim;
                    // When wrapping from the last keyframe back to the first, the later time is
                    // pushed one loop length forward. The current time is pushed too when it lies
                    // before that keyframe, so the span stays positive.
                    if (k0 > k1) {
                        if (now < t1) now += sequence[5];
                        t1 += sequence[5];
                    }
                    final int range = t1 - t0;
                    // When both keyframes share a time, the first sample is kept unblended, which
                    // avoids a division by zero.
                    if (range != 0) {
                        int halfRange = range >> 1;
                        if (halfRange < 0) halfRange = -halfRange;
                        for (int i = 0; i < sampleCount; i++) {
                            // This is a linear blend rounded to nearest. Half the span is added
                            // before the truncating division, mirrored for negative sums, so
                            // halves round upward. For times 100 and 300, time 150 and samples 10
                            // and 20: 150*10 + 50*20 = 2500, and (2500 + 100) / 200 = 13.
                            int acc = ((t1 - now) * sequenceWorkspace[i]) + ((now - t0) * sequenceWorkspace[4 + i]);
                            sequenceWorkspace[i] = (acc + (acc < 0 ? -halfRange + 1 : halfRange)) / range;
                        }
                    }
                }

                for (int i = 0; i < sampleCount; i++) {
                    working[i] = sequenceWorkspace[i];
                }

                if (node.slots[1] == null) {
                    break;
                }

                // The call with false runs once, the first time this node has a target, and kind
                // records that it has happened.
                if ((byte)node.kind == 0) {
                    Node target = (Node)node.slots[1];
                    NodeRewriter.transformOperand(NodeRewriter.getIntSlot0(0, node), false, node, target);
                    node.kind = 1;
                }

                boolean valueChanged;
                // Flags 0 forces the first apply. After that, channels 0..3 are compared with the
                // copy kept in 8..11, and the target is touched only when one differs. The check
                // covers four channels whatever sequence[1] is, so the working array needs at least
                // twelve entries.
                if ((byte)node.flags != 0) {
                    valueChanged = false;
                    for (int i = 0; i < 4; i++) {
                        if (((int[])node.slots[2])[8 + i] != ((int[])node.slots[2])[i]) {
                            valueChanged = true;
                            break;
                        }
                    }
                } else {
                    valueChanged = true;
                }
                if (valueChanged) {
                    Node target = (Node)node.slots[1];
                    NodeRewriter.transformOperand(NodeRewriter.getIntSlot0(0, node), true, node, target);

                    for (int i = 0; i < 4; i++) {
                        ((int[])node.slots[2])[8 + i] = ((int[])node.slots[2])[0 + i];
                    }
                    node.flags = 1;
                }
                break;
            }
            case 185: {
                if (loaded) {
                    break;
                }

                Node job;
                job = null;
                if (node.slots[11] != null) {
                    job = (Node)node.slots[11];
                }
                // Opcode 218 skips the stage steps and leaves only the depth check below.
                if (job.opcode != 218) {
                    Node stagedJob = job;
                    Node context = NodeRewriter.getCurrentContext();
                    Node loadingScreen = (Node)context.slots[18];
                    Node sidePanel = NodeRewriter.getSidePanel(context);
                    if (getIndexValue(job) == 0 && hasPendingWork(NodeRewriter.getFooter(context))) {
                        NodeRewriter.rewriteNode(loadingScreen);
                        NodeRewriter.setSlot(1, job);
                    }
                    if (getIndexValue(stagedJob) == 1) {
                        if (NodeRewriter.checkOperands(loadingScreen)) {
                            setVisible(true, loadingScreen);
                            NodeRewriter.setSlot(2, stagedJob);
                        }
                    } else if (getIndexValue(stagedJob) == 2) {
                        Node saves = (Node)context.slots[10];
                        Node firstStore = (Node)saves.slots[1];
                        Node secondStore = (Node)saves.slots[2];
                        // Pattern 3 restarts both children with values 1 and 4, steps each once at
                        // time 0, and moves on to pattern 2.
                        if (NodeRewriter.getIntSlot0(0, saves) == 3) {
                            resetBlocks(firstStore);
                            setInt(1, 1, firstStore);
                            setInt(2, 4, firstStore);
                            update(0, 0, (Node)firstStore.slots[1]);
                            resetBlocks(secondStore);
                            setInt(1, 1, secondStore);
                            setInt(2, 4, secondStore);
                            update(0, 0, (Node)secondStore.slots[1]);
                            setInt(0, 2, saves);
                        }
                        if (NodeRewriter.getIntSlot0(0, saves) == 2) {
                            int outcome1 = getResultIndex(firstStore);
                            int outcome2 = getResultIndex(secondStore);
                            // Any child in state 4 waits for a later step, and any 0 resets the
                            // pattern to 0. A pair of 3s, or any 2, merges the children. Otherwise
                            // children in state 1 are restarted with values 2 and 4.
                            if (outcome1 == 4 || outcome2 == 4) {
                                // do nothing
                            } else {
                                if (outcome1 != 0 && outcome2 != 0) {
                                    if (outcome1 == 3 && outcome2 == 3 || outcome1 == 2 || outcome2 == 2) {
                                        Node first = (Node)saves.slots[1];
                                        Node second = (Node)saves.slots[2];
                                        Node winner = first;
                                        Node loser = second;
                                        outcome1 = getResultIndex(first);
                                        outcome2 = getResultIndex(second);
                                        // With both children in state 3, the larger int slot 4
                                        // wins, and the first wins a tie. A state-3 child beats a
                                        // state-2 one; otherwise the first wins. The loser's
                                        // slots[4] is merged into the winner's, and the winner
                                        // stays in slots[1].
                                        if (outcome1 == 3 && outcome2 == 3) {
                                            if (NodeRewriter.getIntSlot0(4, first) < NodeRewriter.getIntSlot0(4, second)) {
                                                winner = second;
                                                loser = first;
                                            }
                                        } else if (outcome1 == 2 && outcome2 == 3) {
                                            winner = second;
                                            loser = first;
                                        }
                                        mergeInto((Node)loser.slots[4], (Node)winner.slots[4]);
                                        saves.slots[1] = winner;
                                        saves.slots[2] = loser;
                                        saves.slots[2] = null;
                                        setInt(0, 1, saves);
                                    } else {
                                        if (outcome1 == 1) {
                                            resetBlocks(firstStore);
                                            setInt(1, 2, firstStore);
                                            setInt(2, 4, firstStore);
                                            update(0, 0, (Node)firstStore.slots[1]);
                                        }
                                        if (outcome2 == 1) {
                                            resetBlocks(secondStore);
                                            setInt(1, 2, secondStore);
                                            setInt(2, 4, secondStore);
                                            update(0, 0, (Node)secondStore.slots[1]);
                                        }
                                    }
                                } else {
                                    setInt(0, 0, saves);
                                }
                            }
                        }
                        // Pattern 1 copies the first child's data into the side panel before stage
                        // 3, and pattern 0 goes to stage 3 directly. Any other pattern stays in
                        // stage 2.
                        int patternId = NodeRewriter.getIntSlot0(0, saves);
                        if (patternId == 1) {
                            readBlockInto(childAt(0, (Node)((Node)context.slots[10]).slots[1]), sidePanel);
                            // The block is written from its start again when the settings are
                            // saved.
                            NodeRewriter.seekInputStream(0, childAt(0, (Node)((Node)context.slots[10]).slots[1]));
                            NodeRewriter.setSlot(3, stagedJob);
                        } else if (patternId == 0) {
                            NodeRewriter.setSlot(3, stagedJob);
                        }
                    }
                    // Setting depth here makes the check below detach this node and drop slots[11]
                    // in the same step.
                    if (getIndexValue(stagedJob) == 3) {
                        NodeRewriter.resetPlay((Node)context.slots[24]);
                        NodeRewriter.dispatchCommand(-105, getRef14(context));
                        stagedJob.depth = 1;
                    }
                }
                if (job.depth != 0) {
                    removeFromUpdates(node);
                    node.slots[11] = null;
                }
                break;
            }
            case 97: {
                if (NodeRewriter.checkOperands((Node)node.slots[8])) {
                    updateBothChildren(time, delta, node);
                }
                Node animation = (Node)node.slots[8];
                advanceAnimation(delta, NodeRewriter.getShortSlot0(7, node)!=0, animation);
                markDirty(true, NodeRewriter.getCurrentContext());
                if (NodeRewriter.getShortSlot0(7, node) != 0) {
                    Node context = NodeRewriter.getCurrentContext();
                    Node town = getRef3(NodeRewriter.getStatusPanel(context));
                    Node selector = (Node)town.slots[5];
                    Node selectorRef = selector;
                    Node objectSelected = (Node)node.slots[7];

                    if (NodeRewriter.isSecondaryActive(town) || !NodeRewriter.isMovable(town) ||
                            selector.slots[2] == null || getEndIndex((Node)selectorRef.slots[2]) != 0) {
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
                                setInt(15, 0, objectSelected);
                            }

                            Node table = getRef0(getSprite(town));
                            Node found = null;
                            // take the first entry whose argCount is 1
                            search:
                            if (!busy) {
                                // The three rows of table.slots[4] are scanned using the per-row
                                // counts in slots[5], and the labelled break leaves both loops.
                                // Nothing is searched while busy.
                                for (int row = 0; row < 3; row++) {
                                    short sz = ((short[])table.slots[5])[row];
                                    for (int col = 0; col < sz; col++) {
                                        if ((byte)((Node[][])table.slots[4])[row][col].argCount == 1) {
                                            found = ((Node[][])table.slots[4])[row][col];
                                            break search;
                                        }
                                    }
                                }
                            }
                            if (found != null) {
                                NodeRewriter.emitWithFlag(getPrimaryValue(found), getValueOrDefault(found), NodeRewriter.sizeOf(found), true, objectSelected);
                                objectSelected.flags = 1;
                            }

                            if (NodeRewriter.isTerminal(NodeRewriter.getSidePanel(context))) {
                                Node numvar = (Node)node.slots[11];
                                // The value is int slot 1 of the selected entry times 4000, so 3
                                // gives 12000. It is 0 when nothing is selected.
                                addEntry((byte)7, 
                                        selectorRef.slots[2] != null 
                                                ? NodeRewriter.getIntSlot0(1, (Node)selectorRef.slots[2]) * 4000 : 0,
                                        numvar);
                            }
                        }

                    }
                    NodeRewriter.refreshSelection(node);
                    if (NodeRewriter.advanceMovement(delta, (Node)node.slots[7])) {
                        markDirty(true, NodeRewriter.getCurrentContext());
                        markDirty(true, NodeRewriter.getCurrentContext());
                        cancelNode(node);
                    }

                    Node blinker = (Node)node.slots[10];
                    ((int[])blinker.slots[3])[0] += delta;
                    // Every 250 units, short slot 1 flips between 0 and 1. The counter restarts at
                    // 0, so any excess over 250 is dropped.
                    if (((int[])blinker.slots[3])[0] >= 250) {
                        int selection = NodeRewriter.getShortSlot0(1, blinker)==0 ? 1 : 0;
                        NodeRewriter.setPrimaryValue(1, (short)selection, blinker);
                        ((int[]) blinker.slots[3])[0] = 0;
                    }
                }

                Node movers = (Node)node.slots[9];
                short zscore = NodeRewriter.getShortSlot0(7, node);
                Node moverList = (Node)movers.slots[2];
                int adjustedHigh = getAdjustedHigh((Node)movers.slots[1]);
                int sizeWithPad = NodeRewriter.getSizeWithPad((Node) movers.slots[1]);
                if (zscore != 0) {
                    boolean animate;
                    if (NodeRewriter.isMovable(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                        setInt(0, NodeRewriter.getIntSlot0(0, movers) + delta, movers);
                        // animate is true for a single step each time more than 75 units have built
                        // up, and only while the town is movable.
                        if (NodeRewriter.getIntSlot0(0, movers) > 75) {
                            setInt(0, 0, movers);
                            animate = true;
                        } else {
                            animate = false;
                        }
                    } else {
                        animate = false;
                    }

                    for (int i = 0; i < NodeRewriter.getIntSlot0(1, moverList); i++) {
                        Node mover = (Node)((Node[])moverList.slots[3])[i].slots[5];
                        if (!hasPendingWork(mover)) {
                            Node frameSource = (Node)movers.slots[4];
                            if (mover.opcode != 94) {
                                initPlayer(frameSource, 5, 7, mover);
                            } else {
                                initPlayer(frameSource, 0 + (byte)NodeRewriter.getShortSlot0(0, (Node)mover.slots[1]) - 0, -1, mover);
                            }
                            processNode(mover);
                        }
                        if (mover.opcode != 65) {
                            moveTo(animate, delta, adjustedHigh, sizeWithPad, mover);
                        } else {
                            setInt(11, NodeRewriter.getIntSlot0(11, mover) - delta, mover);

                            int gapX = NodeRewriter.getIntSlot0(9, mover) - NodeRewriter.getIntSlot0(3, mover);
                            if (gapX < 0) gapX = -gapX;

                            int gapY = NodeRewriter.getIntSlot0(10, mover) - NodeRewriter.getIntSlot0(4, mover);
                            if (gapY < 0) gapY = -gapY;

                            // Opcode 65 children make slots 9 and 10 trail slots 3 and 4. A
                            // Manhattan gap of 25 or more snaps at once. A smaller gap closes by
                            // one unit per axis each time the timer in slot 11 runs out, and the
                            // timer restarts at 100 only after such a step.
                            if (gapX + gapY >= 25) {
                                setInt(9, NodeRewriter.getIntSlot0(3, mover), mover);
                                setInt(10, NodeRewriter.getIntSlot0(4, mover), mover);
                            } else if (NodeRewriter.getIntSlot0(11, mover) <= 0) {
                                if (NodeRewriter.getIntSlot0(9, mover) < NodeRewriter.getIntSlot0(3, mover)) {
                                    setInt(9, NodeRewriter.getIntSlot0(9, mover) + 1, mover);
                                } else if (NodeRewriter.getIntSlot0(9, mover) > NodeRewriter.getIntSlot0(3, mover)) {
                                    setInt(9, NodeRewriter.getIntSlot0(9, mover) - 1, mover);
                                }

                                if (NodeRewriter.getIntSlot0(10, mover) < NodeRewriter.getIntSlot0(4, mover)) {
                                    setInt(10, NodeRewriter.getIntSlot0(10, mover) + 1, mover);
                                } else if (NodeRewriter.getIntSlot0(10, mover) > NodeRewriter.getIntSlot0(4, mover)) {
                                    setInt(10, NodeRewriter.getIntSlot0(10, mover) - 1, mover);
                                }

                                setInt(11, 100, mover);
                            }
                            moveTo(animate, delta, adjustedHigh, sizeWithPad, mover);
                        }
                    }
                }
                break;
            }
            case 80: {
                int step = delta;
                if (suspended) {
                    break;
                }

                if (((short[])node.slots[8])[1]==0) {
                    break;
                }

                // Delta is capped at 500 for everything in this case, so a long stall advances
                // this node and its child by at most 500 in one step.
                if (delta > 500) {
                    step = 500;
                }

                Node statusPanel = (Node)node.slots[15];
                NodeRewriter.tickTimer(step, node);

                // slots[10] is tried before slots[17], and only a match on slots[17] commits the
                // entry.
                if (node.slots[10] != null && matchesCell(time, step, (Node)node.slots[10])) {
                    NodeRewriter.setActive(true, node);
                    if (isModified((Node)node.slots[10])) {
                        NodeRewriter.setFlagIf(false, (Node)node.slots[21]);
                        cancelNode((Node)node.slots[14]);
                    }
                } else if (matchesCell(time, step, (Node)node.slots[17])) {
                    NodeRewriter.setActive(true, node);
                    if (isModified((Node)node.slots[17])) {
                        NodeRewriter.setFlagIf(false, (Node)node.slots[21]);
                        cancelNode((Node)node.slots[14]);
                    }
                    NodeRewriter.commitEntry(node);
                } else {
                    update(time, step, (Node)node.slots[12]);
                    Node town = getRef3(statusPanel);
                    NodeRewriter.openPanels(node);

                    if (NodeRewriter.isSecondaryActive(town)) {
                        NodeRewriter.getSecondNode(statusPanel).depth = 5;
                        ((Node)((Node)node.slots[14]).slots[7]).flags = 0;
                    } else {
                        boolean hasEntries = NodeRewriter.getIntSlot0(0, (Node)node.slots[17]) > 0;
                        if ((!hasEntries && node.argCount != 0 || NodeRewriter.hasActiveCount(town))
                                && !tryShowHint((byte)((short[])node.slots[8])[2], node)) {
                            if (NodeRewriter.hasActiveCount(town)) {
                                refreshState((Node)node.slots[12]);
                                node.argCount = 1;
                                setVisible(false, town);
                            }

                            NodeRewriter.setActive(false, node);
                            NodeRewriter.selectUnderPointer(node);
                        }
                    }

                    // Width is read before addToScore, so a change made inside that call resets
                    // argCount and the child's depth before the state refresh.
                    int keyOld = getIndexValue(town);
                    if (NodeRewriter.addToScore(step, statusPanel)) {
                        if (getIndexValue(town) != keyOld) {
                            node.argCount = 0;
                            ((Node)node.slots[12]).depth = 0;
                        }
                        refreshState((Node)node.slots[12]);
                    }

                    if (NodeRewriter.advanceMovement(step, NodeRewriter.getSecondNode((Node)node.slots[15]))) {
                        NodeRewriter.scanDirections(false, node);
                    }
                    // A command held back (int 4, matchesOp 19) goes after the step that drew the
                    // wait box (its depth).
                    NodeRewriter.consumePending(node);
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
                updateBothChildren(time, delta, node);
                break;
            }
            case 224: {
                // A cell match skips the whole step, including decrementPending.
                if (matchesCell(time, delta, (Node)node.slots[11])) {
                    break;
                }

                Node mapView = (Node)node.slots[10];
                if (NodeRewriter.advanceMovement(delta, cursorOf((Node)node.slots[9]))) {
                    updateSlotPosition(false, mapView);
                }

                // A nonzero argCount forces one evaluation and is cleared afterwards. Later steps
                // evaluate only while short slot 5 of mapView is set.
                if (node.argCount != 0 || NodeRewriter.getShortSlot0(5, mapView) != 0) {
                    Node pointer = cursorOf(mapView);
                    int x = getPrimaryValue(pointer);
                    int y = getValueOrDefault(pointer);

                    if (hasCell(x, y, (Node)node.slots[9])) {
                        Node building = NodeRewriter.findAt(x, y, (Node)node.slots[9]);
                        if (isBlocked(building)) {
                            NodeRewriter.addSlotPair(null, null, mapView);
                        } else {
                            Node typeName = NodeRewriter.buildingTypeName(building.kind, (Node)building.slots[4]);
                            Node label = new Node(((Node[])node.slots[13])[NodeRewriter.getCodeByte(building)], 163);
                            // Cost defaults to countLocals unless usesAltCost selects
                            // getCostValue. Cost and upkeep are inserted under tag 37, in that
                            // order.
                            int cost = NodeRewriter.countLocals(building);
                            if (usesAltCost(building)) {
                                cost = NodeRewriter.getCostValue(building);
                            }
                            NodeRewriter.insertAt(label, (byte)37, cost);
                            NodeRewriter.insertAt(label, (byte)37, upkeepOf(building));
                            NodeRewriter.addSlotPair(typeName, label, mapView);
                        }
                    } else {
                        NodeRewriter.addSlotPair(null, null, mapView);
                    }

                    if (NodeRewriter.isSingleChild(pointer)) {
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
                    Node storeName = (Node)node.slots[4];
                    RecordStore rs = null;
                    int b = 1;
                    try {
                        // The store is opened without creating it, so a missing store throws. Any
                        // failure to open or close counts as no store.
                        rs = RecordStore.openRecordStore(bytesToString(storeName), false);
                    } catch (Throwable oops) {
                        b = 0;
                    }

                    try {
                        if (rs != null) rs.closeRecordStore();
                    } catch (Throwable oops) {
                        b = 0;
                    }

                    if (b != 0) {
                        setInt(1, 3, node);
                        // Mode byte 0 is used for handles that are read; the writing path from
                        // state 2 uses 1.
                        Node handle = new Node((Node)node.slots[4], (byte)0, getDelayFor(node), 42);
                        node.slots[3] = handle;
                    } else {
                        // Int slot 2 holds the outcome. It is 1 here for no store, 2 when the
                        // stamp does not match, and 0 after the store is deleted; a 4 becomes 3 on
                        // finishing.
                        setInt(2, 1, node);
                        setInt(1, 0, node);
                        removeFromUpdates((Node)node.slots[1]);
                    }
                }
                if (NodeRewriter.getIntSlot0(1, node) == 2) {
                    setInt(1, 4, node);
                    Node handle = new Node((Node)node.slots[4], (byte)1, getDelayFor(node), 42);
                    node.slots[3] = handle;
                }
                if (NodeRewriter.getIntSlot0(1, node) == 3 && NodeRewriter.checkReady((Node)node.slots[3])) {
                    setInt(1, 8, node);
                }
                if (NodeRewriter.getIntSlot0(1, node) == 8) {
                    if (((Node)node.slots[3]).depth != 0) {
                        // The header is a stamp, checked against int slot 3, followed by a version
                        // that is kept in int slot 4. Only a matching stamp reads int slot 0
                        // blocks, in order, into the entries of slots[2].
                        int i = NodeRewriter.readInt((Node)node.slots[3]);
                        setInt(4, NodeRewriter.readInt((Node)node.slots[3]), node);
                        if (i == NodeRewriter.getIntSlot0(3, node)) {
                            int j = 0;
                            while (j < NodeRewriter.getIntSlot0(0, node)) {
                                readBlockInto((Node)node.slots[3], ((Node[])node.slots[2])[j]);
                                j++;
                            }
                        } else {
                            resetBlocks(node);
                            setInt(2, 2, node);
                        }
                    } else {
                        resetBlocks(node);
                        setInt(2, 2, node);
                    }
                    releasePlayer((Node)node.slots[3]);
                    setInt(1, 6, node);
                }
                if (NodeRewriter.getIntSlot0(1, node) == 4 && NodeRewriter.checkReady((Node)node.slots[3])) {
                    setInt(1, 7, node);
                }
                if (NodeRewriter.getIntSlot0(1, node) == 7) {
                    CityLogic.writeInt(NodeRewriter.getIntSlot0(3, node), (Node)node.slots[3]);
                    Node record = (Node)node.slots[3];
                    // The version is bumped on every save: a stored 7 is written back as 8. The
                    // write order of stamp, version, then blocks must match what state 8 reads.
                    int version = NodeRewriter.getIntSlot0(4, node) + 1;
                    setInt(4, version, node);
                    CityLogic.writeInt(version, record);
                    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
                        encodeNode((Node)node.slots[3], ((Node[])node.slots[2])[i]);
                    }
                    releasePlayer((Node)node.slots[3]);
                    setInt(1, 6, node);

                    node.slots[3] = null;
                    // After writing, the store is reopened for reading. If that handle's depth is
                    // 0, the store is deleted and the save reports outcome 0.
                    Node handle = new Node((Node)node.slots[4], (byte)0, getDelayFor(node), 42);
                    node.slots[3] = handle;

                    short handleDepth = ((Node)node.slots[3]).depth;
                    releasePlayer((Node)node.slots[3]);
                    if (handleDepth == 0) {
                        Node storeName = (Node)node.slots[4];
                        try {
                            RecordStore.deleteRecordStore(bytesToString(storeName));
                        } catch (Throwable ignored) {}

                        node.slots[3] = null;
                        setInt(2, 0, node);
                        setInt(1, 0, node);
                        removeFromUpdates((Node)node.slots[1]);
                    }
                }
                if (NodeRewriter.getIntSlot0(1, node) == 6 && !NodeRewriter.checkReady((Node)node.slots[3])) {
                    // Finishing waits until the handle has no data left, then drops the handle and
                    // returns to idle.
                    if (NodeRewriter.getIntSlot0(2, node) == 4) {
                        setInt(2, 3, node);
                    }
                    node.slots[3] = null;
                    setInt(1, 0, node);
                    removeFromUpdates((Node)node.slots[1]);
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
                        NodeRewriter.completeNode(node);
                        if (node.slots[1] != null) {
                            Node target = (Node)node.slots[1];
                            dispatch(null, 1, NodeRewriter.getIntSlot0(0, node), target);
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
                Node map = (Node)node.slots[3];
                Node n4 = (Node)node.slots[6];
                Node n5 = (Node)node.slots[4];
                // Short slot 0 steps from 1 to 4. Stage 3 waits until all four operands pass
                // checkOperands, and stage 4 attaches slots[5] on every call that reaches it.
                switch ((byte)NodeRewriter.getShortSlot0(0, node)) {
                    case 1:
                        if (node.depth != 0) {
                            Node newMap = new Node(0, n2, false);
                            node.slots[3] = newMap;
                        } else {
                            Node newMap = NodeRewriter.getPrimaryTarget(panel);
                            node.slots[3] = newMap;
                        }
                        NodeRewriter.setPrimaryValue(0, (short)2, node);
                        break;
                    case 2:
                        NodeRewriter.rewriteNode(n2);
                        if (node.depth != 0) {
                            NodeRewriter.rewriteNode(map);
                        }
                        NodeRewriter.rewriteNode(n5);
                        NodeRewriter.rewriteNode(n4);
                        NodeRewriter.setPrimaryValue(0, (short)3, node);
                        break;
                    case 3:
                        if (NodeRewriter.checkOperands(map) && NodeRewriter.checkOperands(n4)
                                && NodeRewriter.checkOperands(n5) && NodeRewriter.checkOperands(n2)) {
                            NodeRewriter.rewrite(n2);
                            if (node.depth != 0) {
                                NodeRewriter.rewrite(map);
                                NodeRewriter.onChildAttached(null, map);
                                setOpen(false, map);
                            } else {
                                Node selected = cursorOf((Node)node.slots[3]);
                                setIntAt(2, getPrimaryValue(selected), node);
                                setIntAt(3, getValueOrDefault(selected), node);
                                focusOn(cursorOf(map));
                            }
                            NodeRewriter.rewrite(n5);
                            NodeRewriter.rewrite(n4);
                            Node cursor = cursorOf(map);
                            Node marker = (Node)node.slots[7];
                            NodeRewriter.emitWithFlag(getPrimaryValue(cursor), getValueOrDefault(cursor), 1, true, marker);
                            NodeRewriter.setPrimaryValue(0, (short)4, node);
                        }
                        break;
                    case 4:
                        removeFromUpdates((Node)node.slots[5]);
                        break;
                }
                break;
            }
            case 120: {
                if (NodeRewriter.checkOperands((Node)node.slots[1])) {
                    // Icons change only when the level, month or period differs from the copy kept
                    // in int slot 0, 2 or 1.
                    int level = levelOf(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
                    if (level != NodeRewriter.getIntSlot0(0, node)) {
                        Node icon = (Node)((Node)node.slots[1]).slots[14];
                        NodeRewriter.selectFrame(iconFor(level), icon);
                        setInt(0, level, node);
                    }
                    Node stats = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                    // The width value modulo 12 picks the month icon from panel.slots[10], which
                    // needs at least twelve entries; 27 gives 3.
                    int month = getIndexValue(stats) % 12;
                    int period = NodeRewriter.getPeriod(stats);
                    if (month != NodeRewriter.getIntSlot0(2, node)) {
                        Node panel = (Node)node.slots[1];
                        Node monthIcon = (Node)panel.slots[12];
                        NodeRewriter.linkNode(((Node[])panel.slots[10])[month], monthIcon);
                        setInt(2, month, node);
                    }
                    if (period != NodeRewriter.getIntSlot0(1, node)) {
                        showPeriod(period, (Node)node.slots[1]);
                        setInt(1, period, node);
                    }
                }
                break;
            }
            case 190: {
                // There are two 3000-unit phases. With int slot 0 at 7, the first phase counts in
                // int slot 1 and then sets depth; after that, int slot 2 counts until reset.
                // If slot 0 is not 7 before the first phase ends, slots[1] is attached instead.
                if (NodeRewriter.getIntSlot0(0, node) == 7 && node.depth == 0) {
                    setInt(1, NodeRewriter.getIntSlot0(1, node) + delta, node);
                    if (NodeRewriter.getIntSlot0(1, node) >= 3000) {
                        node.depth = 1;
                        setInt(3, 0, node);
                        setInt(2, 0, node);
                    }
                } else {
                    if (NodeRewriter.getIntSlot0(0, node) != 7 && node.depth == 0) {
                        removeFromUpdates((Node)node.slots[1]);
                        break;
                    }
                    setInt(2, NodeRewriter.getIntSlot0(2, node) + delta, node);
                    if (NodeRewriter.getIntSlot0(2, node) >= 3000) {
                        NodeRewriter.reset(node);
                    }
                }
                break;
            }
            case 210: {
                if (visible) {
                    break;
                }
                updateBothChildren(time, delta, node);
                // Short slot 5 is a per-step flag: it is cleared first and set only if the
                // slots[18] movement reports true in this step.
                NodeRewriter.setPrimaryValue(5, (short)0, node);
                if (NodeRewriter.advanceMovement(delta, (Node)node.slots[18])) {
                    updateSlotPosition(false, node);
                    NodeRewriter.setPrimaryValue(5, (short)1, node);
                }
                if (NodeRewriter.advanceMovement(delta, (Node)node.slots[17])) {
                    updateSlotPosition(false, node);
                    markDirty(true, NodeRewriter.getCurrentContext());
                }
                break;
            }
        }
    }
    public static void applyDefaultFrame(Node node) {
        NodeRewriter.setIntEntry(1, 0, node);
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
                addSpriteFrom(canvas, 0, 0, 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 1, 5, 0, NodeRewriter.getShortSlot0(3, cmd), 16, true, false, cmd);
                addSpriteFrom(canvas, 2, NodeRewriter.getShortSlot0(4, cmd), 0, cmd);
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
                    if (NodeRewriter.getShortSlot0(1, cmd) != 0 && NodeRewriter.getShortSlot0(4, cmd) > 1) {
                        // multi-line text: draw only the lines that fall inside the clip rows
                        short[] breakindexes = (short[]) cmd.slots[5];
                        short breakCount = NodeRewriter.getShortSlot0(4, cmd);
                        short startX = cmd.kind;
                        short startY = cmd.argCount;
                        short width = NodeRewriter.getShortSlot0(0, cmd);
                        short height = cmd.flags;
                        short startLineIndex = NodeRewriter.getShortSlot0(3, cmd);
                        byte alignType = (byte) NodeRewriter.getShortSlot0(2, cmd);
                        short[] breakx = (short[]) cmd.slots[6];
                        if (layout == null) {
                            return;
                        }
                        int fontHeight = NodeRewriter.getHandle(layout);
                        int firstLineHeight = fontHeight;
                        int lineHeight = fontHeight + layout.lineSpacing;
                        short x = (short) (startX + NodeRewriter.getShortSlot0(1, canvas));
                        short offsetY = NodeRewriter.getShortSlot0(2, canvas);
                        short y = (short) (startY + offsetY);
                        // This horizontal fit test uses 16-bit arithmetic, so it wraps the same
                        // way as the stored coordinates.
                        boolean insideX = x >= canvas.kind
                                && (short) (x + width - 1) <= (short) (canvas.kind + NodeRewriter.getShortSlot0(0, canvas) - 1);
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
                        short lineY = (short) (y - NodeRewriter.getShortSlot0(2, canvas) + yOffset);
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
                            NodeRewriter.renderString(canvas, textNode, (short) (startX + alignOffset(alignType, width, breakx[index])), lineY, breakindexes[index], length, layout);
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
                    short width = NodeRewriter.getShortSlot0(0, cmd);
                    short height = cmd.flags;
                    byte alignType = (byte) NodeRewriter.getShortSlot0(2, cmd);
                    int length = cStringLength((byte[]) ((Node) cmd.slots[4]).slots[0]);
                    short xPos = ((short[]) cmd.slots[6])[0];
                    // A leading zero byte means empty text, and nothing is drawn.
                    if (((byte[]) textNode.slots[0])[0] == 0) {
                        return;
                    }
                    short startx = (short) (startX + NodeRewriter.getShortSlot0(1, canvas));
                    short starty = (short) (startY + NodeRewriter.getShortSlot0(2, canvas));
                    short rectX = canvas.kind;
                    short rectY = canvas.argCount;
                    short rectWidth = NodeRewriter.getShortSlot0(0, canvas);
                    short rectHeight = canvas.flags;
                    // Text wholly inside the clip draws with depth 1.
                    if (startx >= rectX && starty >= rectY && (short) (startx + width - 1) <= (short) (rectX + rectWidth - 1)
                            && (short) (starty + height - 1) <= (short) (rectY + rectHeight - 1)) {
                        canvas.depth = 1;
                    } else {
                        // This overlap test uses int arithmetic and >=, so text that only touches
                        // the clip edge still draws.
                        boolean overlaps = startx + width >= rectX && starty + height >= rectY
                                && rectX + rectWidth >= startx && rectY + rectHeight >= starty;
                        if (!overlaps) {
                            return;
                        }
                    }
                    // The unshifted startY is passed here, not starty.
                    NodeRewriter.renderString(canvas, textNode, (short) (startX + alignOffset(alignType, width, xPos)), startY, 0, length, layout);
                    canvas.depth = 0;
                }
                return;
            }
            case 10: {
                NodeRewriter.renderBase(canvas, cmd);
                // Sprites and footprints are drawn only when the screen's argCount is 0.
                if (NodeRewriter.screenOf(NodeRewriter.getCurrentContext()).argCount == 0) {
                    Node scene = (Node) cmd.slots[3];
                    Node camera = (Node) scene.slots[9];
                    int offsetX = getAdjustedHigh(camera);
                    int offsetY = NodeRewriter.getSizeWithPad(camera);
                    for (int i = 0; i < getIntValue(0, scene); i++) {
                        Node item = ((Node[]) scene.slots[12])[i];
                        Node sprite = ((Node[]) scene.slots[14])[i];
                        if (NodeRewriter.isFlagged(sprite)) {
                            short spriteIndex = ((short[]) scene.slots[15])[i];
                            int screenX = getCode(sprite) - offsetX;
                            int screenY = getCount(sprite) - offsetY + 249 - getParam(sprite);
                            short spriteWidth = getFirstShort(sprite);
                            short spriteHeight = getParam(sprite);
                            int left = screenX - 81;
                            int top = screenY - 231;
                            int clipLeft;
                            // The clip's left edge is clamped to 0.
                            if ((clipLeft = left + 96) < 0) {
                                clipLeft = 0;
                            }
                            // Each sprite is drawn in two passes with different clip rectangles:
                            // first the part 96 pixels right of left, then the leftmost 96 pixels.
                            // The heights are reduced by the type's size (cells a side) times
                            // 14 and times 4 respectively.
                            NodeRewriter.clampViewport(canvas, clipLeft, top, spriteWidth - 96,
                                    spriteHeight - getTypeSize(spriteIndex, NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))) * 14, scene);
                            boolean drawn = NodeRewriter.tryInsertRecord(canvas, ((FrameData[]) scene.slots[2])[spriteIndex], left, top, scene);
                            NodeRewriter.clampViewport(canvas, left, top, 96,
                                    spriteHeight - getTypeSize(spriteIndex, NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))) * 4, scene);
                            if (!NodeRewriter.tryInsertRecord(canvas, ((FrameData[]) scene.slots[2])[spriteIndex], left, top, scene) && drawn) {}
                        } else {
                            // A sprite that is not visible marks its item with depth 1.
                            item.depth = 1;
                        }
                        Node clip = (Node) scene.slots[7];
                        // The scene clip is restored before the footprint tiles are drawn.
                        NodeRewriter.setQuad(getCode(clip), getCount(clip), getFirstShort(clip), getParam(clip), canvas);
                        for (int row = 0; row < NodeRewriter.getIntSlot0(3, item); row++) {
                            for (int col = 0; col < NodeRewriter.getIntSlot0(3, item); col++) {
                                // isometric tile offset within the item's footprint
                                short tileX = (short) (NodeRewriter.getIntSlot0(4, item) - offsetX + (-col * 16 - -row * 7));
                                // Each column step moves a tile 16 left and 4 up, and each row
                                // step moves it 7 right and 14 up. Row 1, column 1 lands 9 left
                                // and 18 up.
                                short tileY = (short) (NodeRewriter.getIntSlot0(5, item) - offsetY + (-col * 4 + -row * 14));
                                // A frame index of -1 means the item has no frame in that layer.
                                if (NodeRewriter.getIntSlot0(1, item) != -1) {
                                    FrameData frames = (FrameData) item.slots[1];
                                    NodeRewriter.drawFrame(NodeRewriter.getIntSlot0(1, item), canvas, tileX, tileY, (short) 0, (short) 0, false, false, frames);
                                }
                                if (NodeRewriter.getIntSlot0(2, item) != -1) {
                                    FrameData frames = (FrameData) item.slots[1];
                                    NodeRewriter.drawFrame(NodeRewriter.getIntSlot0(2, item), canvas, tileX, tileY, (short) 0, (short) 0, false, false, frames);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 35:
                // The panel fill comes first so the border tiles drawn after it lie on top.
                paintRect((short) 12, (short) 14, NodeRewriter.getShortSlot0(12, cmd), NodeRewriter.getShortSlot0(10, cmd), true, 107, 162, 239, canvas);
                NodeRewriter.drawStretchedTile(canvas, 10, 0, 14, 12, NodeRewriter.getShortSlot0(8, cmd), false, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 12, NodeRewriter.getShortSlot0(9, cmd), 14, 12, NodeRewriter.getShortSlot0(8, cmd), false, true, cmd);
                addSpriteFrom(canvas, 15, 0, 0, cmd);
                addSpriteFrom(canvas, 19, NodeRewriter.getShortSlot0(11, cmd), 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 17, 12, 0, NodeRewriter.getShortSlot0(12, cmd), 14, true, false, cmd);
                addSpriteFrom(canvas, 21, 0, 7, cmd);
                addSpriteFrom(canvas, 23, NodeRewriter.getShortSlot0(7, cmd), 7, cmd);
                addSpriteFrom(canvas, 4, 0, NodeRewriter.getShortSlot0(3, cmd), cmd);
                addSpriteFrom(canvas, 8, NodeRewriter.getShortSlot0(4, cmd), NodeRewriter.getShortSlot0(3, cmd), cmd);
                NodeRewriter.drawStretchedTile(canvas, 6, 12, NodeRewriter.getShortSlot0(6, cmd), NodeRewriter.getShortSlot0(5, cmd), 20, true, false, cmd);
                return;
            case 36:
                NodeRewriter.renderBase(canvas, cmd);
                return;
            case 40:
                NodeRewriter.drawStretchedTile(canvas, 9, 0, 14, 3, NodeRewriter.getShortSlot0(8, cmd), false, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 11, NodeRewriter.getShortSlot0(9, cmd), 14, 3, NodeRewriter.getShortSlot0(8, cmd), false, true, cmd);
                addSpriteFrom(canvas, 14, 0, 0, cmd);
                addSpriteFrom(canvas, 18, NodeRewriter.getShortSlot0(10, cmd), 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 16, 12, 0, NodeRewriter.getShortSlot0(11, cmd), 3, true, false, cmd);
                addSpriteFrom(canvas, 20, 0, 7, cmd);
                addSpriteFrom(canvas, 22, NodeRewriter.getShortSlot0(7, cmd), 7, cmd);
                addSpriteFrom(canvas, 3, 0, NodeRewriter.getShortSlot0(3, cmd), cmd);
                addSpriteFrom(canvas, 7, NodeRewriter.getShortSlot0(4, cmd), NodeRewriter.getShortSlot0(3, cmd), cmd);
                NodeRewriter.drawStretchedTile(canvas, 5, 12, NodeRewriter.getShortSlot0(6, cmd), NodeRewriter.getShortSlot0(5, cmd), 3, true, false, cmd);
                return;
            case 81:
                // slots[3] must hold at least three shorts.
                paintRect(cmd.kind, cmd.argCount, NodeRewriter.getShortSlot0(0, cmd), cmd.flags, NodeRewriter.getShortSlot0(1, cmd) != 0,
                        ((short[]) cmd.slots[3])[0], ((short[]) cmd.slots[3])[1], ((short[]) cmd.slots[3])[2], canvas);
                return;
            case 97: {
                if (!NodeRewriter.isActive(cmd))
                    return;
                // The map's depth asks for a full redraw (1 when it is read, and when it changes).
                Node map = NodeRewriter.getPrimaryTarget(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                short viewHeight = getParam((Node) cmd.slots[19]);
                boolean heightChanged = viewHeight != NodeRewriter.getShortSlot0(8, cmd);
                // The view height is stored so the next frame can detect a change by comparing
                // against it.
                NodeRewriter.setPrimaryValue(8, viewHeight, cmd);
                boolean hasShapes = getIntValue(0, (Node) ((Node) cmd.slots[8]).slots[3]) > 0;
                // A full redraw is needed when any of these holds: a pending request in short
                // param 5, a nonzero depth on the world's redraw-flag node, a changed view height,
                // a nonzero count under slots[8], or a zero first int param on slots[9].
                boolean fullRedraw = NodeRewriter.getShortSlot0(5, cmd) != 0 || map.depth != 0 || heightChanged || hasShapes || NodeRewriter.getIntSlot0(0, (Node) cmd.slots[9]) == 0;
                // Both redraw requests are cleared every frame, whether or not they triggered a
                // full redraw.
                NodeRewriter.setPrimaryValue(5, (short) 0, cmd);
                map.depth = 0;
                Node outline = (Node) cmd.slots[10];
                Node grid = (Node) outline.slots[6];
                int height = getPrimaryValue(grid);
                int width = getValueOrDefault(grid);
                int levH = estimateSize((Node) outline.slots[6]) - 1;
                int[][] levX = (int[][]) outline.slots[7];
                int[][] levY = (int[][]) outline.slots[8];
                int baseX = height * 16 - width * 7 - getAdjustedHigh((Node) outline.slots[5]) - 81;
                int baseY = width * 14 + height * 4 - NodeRewriter.getSizeWithPad((Node) outline.slots[5]) - 231;
                FrameData frames = (FrameData) outline.slots[4];
                short gridX = (short) (baseX + levX[levH][0] + NodeRewriter.getEntryHigh(2, frames));
                short gridY = (short) (baseY + levY[levH][levH] + getFrameOffset(1, frames));
                short gridW = (short) (baseX + levX[0][levH] + NodeRewriter.getEntryHigh(0, frames) + NodeRewriter.getEntryLow(0, frames) - gridX);
                short gridH = (short) (baseY + levY[0][0] + getFrameOffset(3, frames) + getFrameSize(3, frames) - gridY);
                // This is the bounding rectangle of the grid's outer corners, taken from the last
                // row and column of the level offset tables.
                short[] minMax = copyFirstFour(NodeRewriter.packQuad(gridX, gridY, gridW, gridH));
                Node selected = findRootNode((Node) cmd.slots[10]);
                // In state 1 the rectangle grows to cover the selected sprite, so a moving
                // selection is repainted too.
                if (selected != null && NodeRewriter.getState(selected) == 1) {
                    Node currentShape = (Node) cmd.slots[8];
                    int offsetX = getAdjustedHigh((Node) currentShape.slots[4]);
                    int offsetY = NodeRewriter.getSizeWithPad((Node) currentShape.slots[4]);
                    int wv = getPrimaryValue(selected);
                    int hv = getValueOrDefault(selected);
                    int basex = wv * 16 - hv * 7 - offsetX - 81;
                    int basey = wv * 4 + hv * 14 - offsetY - 231;
                    Node shapes = (Node) currentShape.slots[3];
                    short zIndex = NodeRewriter.getCode(selected);
                    FrameData shape = ((FrameData[]) shapes.slots[2])[zIndex];

                    short[] result = copyFirstFour(NodeRewriter.packQuad((short) (basex + NodeRewriter.getEntryHigh(0, shape)), (short) (basey + getFrameOffset(0, shape)), NodeRewriter.getEntryLow(0, shape), getFrameSize(0, shape)));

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
                    copyShorts(NodeRewriter.packQuad(rx, ry, r2W, (short) (r2Y - ry)), minMax);
                }
                short[] oldBounds = copyFirstFour(minMax);
                // The current bounds are saved before they are narrowed, so they can be put back
                // after drawing.
                short[] newBounds = copyFirstFour(NodeRewriter.getQuad((Node) cmd.slots[19]));
                // On a partial redraw, the bounds for this frame are this frame's rectangle joined
                // with the previous one and clipped to the view. This repaints both where the
                // content is and where it was.
                if (!fullRedraw) {
                    Node viewNode = (Node) cmd.slots[19];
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
                    short viewX = getCode(toCompare);
                    short viewY = getCount(toCompare);
                    int viewRight = viewX + getFirstShort(toCompare);
                    int right = rx + r2W;
                    int viewBottom = viewY + getParam(toCompare);
                    // This always equals r2Y.
                    int bottom = ry + (short) (r2Y - ry);
                    // Each edge is clamped to the view: left and top move inward, right and bottom
                    // move inward.
                    if (viewX > rx) rx = viewX;
                    if (viewY > ry) ry = viewY;
                    if (viewRight < right) right = viewRight;
                    if (viewBottom < bottom) bottom = viewBottom;
                    NodeRewriter.setBounds(NodeRewriter.packQuad(rx, ry, (short) (right - rx), (short) (bottom - ry)), viewNode);
                }
                // This frame's rectangle, taken before the union, is stored for the next frame's
                // union. It is stored even on a full redraw.
                copyShorts(oldBounds, (short[]) cmd.slots[20]);
                Node viewNode = (Node) cmd.slots[19];
                NodeRewriter.setQuad(getCode(viewNode), getCount(viewNode), getFirstShort(viewNode), getParam(viewNode), canvas);
                // The draw order sets overlap: slots[12], layers 0 and 1, slots[8], slots[10], the
                // selected sprite, then layer 2 on top.
                NodeRewriter.beginFrame(canvas);
                renderCommand(canvas, (Node) cmd.slots[12]);
                NodeRewriter.paintLayerSprites(canvas, (byte) 0, (Node) cmd.slots[9]);
                NodeRewriter.paintLayerSprites(canvas, (byte) 1, (Node) cmd.slots[9]);
                renderCommand(canvas, (Node) cmd.slots[8]);
                renderCommand(canvas, (Node) cmd.slots[10]);
                Node selectedSprite = findRootNode((Node) cmd.slots[10]);
                if (selectedSprite != null && NodeRewriter.getState(selectedSprite) == 1) {
                    drawAtTile(canvas, selectedSprite, (Node) cmd.slots[8]);
                    // A selection that is not single also draws the sprite held in its slots[3].
                    if (!NodeRewriter.isSingle(selectedSprite))
                        drawAtTile(canvas, (Node) selectedSprite.slots[3], (Node) cmd.slots[8]);
                }
                NodeRewriter.paintLayerSprites(canvas, (byte) 2, (Node) cmd.slots[9]);
                // The full 176x208 clip is restored before the default rendering.
                NodeRewriter.setQuad((short) 0, (short) 0, (short) 176, (short) 208, canvas);
                // The bounds narrowed above are restored to their full value.
                if (!fullRedraw)
                    NodeRewriter.setBounds(newBounds, (Node) cmd.slots[19]);
                NodeRewriter.renderDefault(canvas, cmd);
                return;
            }
            case 109: {
                Node grid = (Node) cmd.slots[6];
                int height = getPrimaryValue(grid);
                int width = getValueOrDefault(grid);
                int size = estimateSize((Node) cmd.slots[6]);
                int last = size - 1;
                int[][] levX = (int[][]) cmd.slots[7];
                int[][] levY = (int[][]) cmd.slots[8];
                int baseX = height * 16 - width * 7 - getAdjustedHigh((Node) cmd.slots[5]) - 81;
                int baseY = height * 4 + width * 14 - NodeRewriter.getSizeWithPad((Node) cmd.slots[5]) - 231;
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
                FrameData listener = (FrameData) cmd.slots[4];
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
                    if (NodeRewriter.getShortSlot0(1, cmd) != 0) {
                        borderFrame += 4;
                    }
                }
                // The four border frames trace the last column, last row, first column and first
                // row. levX and levY must be at least size by size.
                for (int i = 0; i < size; i++) {
                    NodeRewriter.drawFrame(borderFrame, canvas, (short) (baseX + levX[i][last]), (short) (baseY + levY[i][last]), (short) 0, (short) 0, false,
                            false, listener);
                    NodeRewriter.drawFrame(borderFrame + 1, canvas, (short) (baseX + levX[last][i]), (short) (baseY + levY[last][i]), (short) 0, (short) 0,
                            false, false, listener);
                    NodeRewriter.drawFrame(borderFrame + 2, canvas, (short) (baseX + levX[i][0]), (short) (baseY + levY[i][0]), (short) 0, (short) 0,
                            false, false, listener);
                    NodeRewriter.drawFrame(borderFrame + 3, canvas, (short) (baseX + levX[0][i]), (short) (baseY + levY[0][i]), (short) 0, (short) 0,
                            false, false, listener);
                    if (fillFrame != 23) {
                        for (int j = 0; j < size; j++) {
                            NodeRewriter.drawFrame(fillFrame, canvas, (short) (baseX + levX[i][j]), (short) (baseY + levY[i][j]), (short) 0, (short) 0,
                                    false, false, listener);
                        }
                    }
                }
                return;
            }
            case 111: {
                int offsetX = getAdjustedHigh((Node) cmd.slots[5]);
                int offsetY = NodeRewriter.getSizeWithPad((Node) cmd.slots[5]);
                Node area = (Node) cmd.slots[9];
                short left = getCode(area);
                short top = getCount(area);
                short right = NodeRewriter.getEndIndex(area);
                short bottom = NodeRewriter.getSpan(area);
                // The visible tile range comes from projecting the view's corners, widened by one
                // tile on each side.
                int startH = projectY(offsetX + left, offsetY + top, cmd) - 1;
                int startW = projectX(offsetX + right, offsetY + top, cmd) - 1;
                int endW = projectY(offsetX + right, offsetY + bottom, cmd) + 1;
                int endH = projectX(offsetX + left, offsetY + bottom, cmd) + 1;
                // The range is clamped so that x stays in 0 to 94 and y stays in 0 to 69.
                if(startH < 0) startH = 0;
                if(startW < 0) startW = 0;
                if (95 < endW) endW = 95;
                if (70 < endH) endH = 70;
                // ground tiles first, everything else on top
                for (int y = startW; y < endH; y++) {
                    for (int x = startH; x < endW; x++) {
                        byte tile = NodeRewriter.tileAt(x, y, (Node) cmd.slots[6]);
                        if (NodeRewriter.isGroundTile(tile))
                            drawTileAt(canvas, x, y, offsetX, offsetY, cmd);
                    }
                }
                // The first pass drew only ground tiles, so every other tile is drawn over all the
                // ground.
                for (int y = startW; y < endH; y++) {
                    for (int x = startH; x < endW; x++) {
                        byte tile = NodeRewriter.tileAt(x, y, (Node) cmd.slots[6]);
                        if (NodeRewriter.isGroundTile(tile))
                            continue;

                        drawTileAt(canvas, x, y, offsetX, offsetY, cmd);
                    }
                }
                return;
            }
            case 170: {
                ImageAsset image = (ImageAsset) cmd.slots[3];
                if (image == null)
                    return;
                // With short params 1 and 2 both zero, the whole blob is drawn at the command's
                // rectangle. Otherwise the full source region is drawn into the command's
                // rectangle.
                if (NodeRewriter.getShortSlot0(1, cmd) == 0 && NodeRewriter.getShortSlot0(2, cmd) == 0)
                    drawClipped(image, getCode(cmd), getCount(cmd), (short) 0, (short) 0, getFirstShort(cmd), getParam(cmd), canvas);
                else
                    paintTiles(image, image.width, image.height, (short) 0, (short) 0, (short) 0, (short) 0, image.width, image.height, cmd.kind, cmd.argCount, NodeRewriter.getShortSlot0(0, cmd), cmd.flags, canvas);
                return;
            }
            case 184: {
                if (cmd.slots[5] == null)
                    return;
                FrameData frames = (FrameData) cmd.slots[5];
                NodeRewriter.drawFrame(NodeRewriter.getIntSlot4(0, cmd), canvas, cmd.kind, cmd.argCount, NodeRewriter.getShortSlot0(0, cmd), cmd.flags, NodeRewriter.getShortSlot0(1, cmd) != 0, NodeRewriter.getShortSlot0(2, cmd) != 0, frames);
                return;
            }
            case 210: {
                if(visible) return;
                // The map clip leaves out the top 15 rows.
                NodeRewriter.setQuad((short) 0, (short) 15, (short) 176, (short) 193, canvas);
                Node camera = (Node) cmd.slots[17];
                // The map is 50 columns by 45 rows, so the byte array in slots[8] needs at least
                // 2250 entries, indexed by column + row * 50.
                for(int row = 0; row < 45; row++) {
                    for(int col = 0; col < 50; col++) {
                        int screenX = scale(col, row) - getAdjustedHigh(camera);
                        int screenY = NodeRewriter.computeOffset(col, row) - NodeRewriter.getSizeWithPad(camera);
                        NodeRewriter.drawAt(canvas, NodeRewriter.tileAt(col, row, cmd), screenX, screenY, (visible ? 0 : ((byte[]) cmd.slots[8])[col + row * 50]), cmd);
                    }
                }
                // The full 176x208 clip is restored before the default rendering.
                NodeRewriter.setQuad((short) 0, (short) 0, (short) 176, (short) 208, canvas);
                NodeRewriter.renderDefault(canvas, cmd);
                return;
            }
            case 221:
                addSpriteFrom(canvas, 24, 0, 0, cmd);
                addSpriteFrom(canvas, 25, 4, 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 26, 8, 0, NodeRewriter.getShortSlot0(4, cmd), 22, true, false, cmd);
                addSpriteFrom(canvas, 27, NodeRewriter.getShortSlot0(3, cmd), 0, cmd);
                addSpriteFrom(canvas, 28, NodeRewriter.getShortSlot0(5, cmd), 0, cmd);
                return;
            case 236:
                addSpriteFrom(canvas, 0, 0, 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 1, 4, 0, NodeRewriter.getShortSlot0(11, cmd), 4, true, false, cmd);
                addSpriteFrom(canvas, 2, NodeRewriter.getShortSlot0(10, cmd), 0, cmd);
                NodeRewriter.drawStretchedTile(canvas, 3, 0, 4, 4, NodeRewriter.getShortSlot0(7, cmd), false, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 4, 4, 4, NodeRewriter.getShortSlot0(11, cmd), NodeRewriter.getShortSlot0(9, cmd), true, true, cmd);
                NodeRewriter.drawStretchedTile(canvas, 5, NodeRewriter.getShortSlot0(8, cmd), 4, 4, NodeRewriter.getShortSlot0(7, cmd), false, true, cmd);
                addSpriteFrom(canvas, 6, 0, NodeRewriter.getShortSlot0(3, cmd), cmd);
                NodeRewriter.drawStretchedTile(canvas, 7, 4, NodeRewriter.getShortSlot0(6, cmd), NodeRewriter.getShortSlot0(5, cmd), 4, true, false, cmd);
                addSpriteFrom(canvas, 8, NodeRewriter.getShortSlot0(4, cmd), NodeRewriter.getShortSlot0(3, cmd), cmd);
                return;
            default:
                NodeRewriter.renderDefault(canvas, cmd);
                return;
        }
    }
    /**
     * This dispatches on the node's opcode. Several cases call processNode again on a child or
     * sibling node, so one call can work through a nested set of nodes.
     */
    public static void processNode(Node node) {
        switch (node.opcode) {
            case 5:
            case 16:
                NodeRewriter.rewindSlot(node);
                return;
            case 23:
            case 48:
                NodeRewriter.updateSelection(node);
                return;

            case 30: {
                rebuildChildren(node);
                NodeRewriter.addUnique(NodeRewriter.getDirection((Node) NodeRewriter.getCurrentContext().slots[19]),
                        node);
                Node scoreNode = (Node) node.slots[13];
                applyFlag(getCode(1, node) != 0, scoreNode);
                Node flagNode = (Node) node.slots[14];
                boolean noArgs;
                // noArgs is true only when the node has no arguments.
                if (node.argCount == 0) {
                    noArgs = true;
                } else {
                    noArgs = false;
                }

                setVisible(noArgs, flagNode);

                return;
            }


            case 34: {
                setInt(0, 0, node);
                // The cast keeps only the low 8 bits, so any flags value whose low byte is zero
                // also starts the earthquake setup.
                if ((byte) node.flags == 0) {
                    System.out.println("Disaster.InitializeEarthquake");
                    setInt(1, 2, node);
                    // Multiplying before dividing keeps small counts from rounding to zero early.
                    // For example, 57 locals give 570 / 100 = 5 in slot 4 and 5 / 2 = 2 in slot 5.
                    setInt(4,
                            NodeRewriter.countLocals(getParentRoot(NodeRewriter.getActiveChild())) * 10
                                    / 100,
                            node);
                    setInt(5, NodeRewriter.getIntSlot0(4, node) / 2, node);
                    node.depth = 3;
                    setInt(2, -8, node);
                    NodeRewriter.scaleAndStore((byte) 1, 10, (byte) 13,
                            getRef0(NodeRewriter.getActiveChild()));
                }

                return;
            }

            case 44:
            case 139:
                rewind(node);
                return;
            case 45:
                NodeRewriter.setupLayers(node);
                return;
            case 53: {
                rewind(node);
                updateScroll((Node) node.slots[7]);
                NodeRewriter.buildVersionInfo(node);
                applyFlag(((Node) node.slots[8]).depth != 0, (Node) node.slots[12]);
                return;
            }

            case 65:
            case 94:
            case 147: {
                NodeRewriter.layoutCellPosition(node);
                if (((Node) node.slots[1]).slots[4] != null) {
                    NodeRewriter.updateSprite(node);
                }

                return;
            }

            // These opcodes are deliberately no-ops, unlike unlisted ones, which reach the default
            // update.
            case 68:
            case 90:
            case 110:
            case 121:
            case 201:
                return;
            case 73: {
                setInt(0, 0, node);
                setInt(6, 0, node);
                node.depth = 0;
                setInt(1, -1, node);
                setInt(2, -1, node);
                // This uses the value in slot 3, n, to give 2 * n * n entries. For example, 4
                // clears 32 entries, so the array in slots[4] must be at least that long.
                int cellCount = NodeRewriter.getIntSlot0(3, node) * NodeRewriter.getIntSlot0(3, node) * 2;

                for (int index = 0; index < cellCount; index++) {
                    ((int[]) node.slots[4])[index] = 0;
                }

                return;
            }

            case 78: {
                Node child = new Node((Node) node.slots[3], (FrameData) node.slots[0], 236);
                node.slots[1] = child;
                // Neither scan changes any slot when no cell in the range is flagged, so slots 2
                // to 7 keep whatever values they held before.
                processNode((Node) node.slots[1]);
                return;
            }

            case 79: {
                setRow(getTableInt(0, NodeRewriter.getOverlay(NodeRewriter.getCurrentContext())), node);
                NodeRewriter.refreshStatus(true, node);

                for (int index = 0; index < NodeRewriter.getIntSlot6(2, node); index++) {
                    NodeRewriter.selectFrame(0, ((Node[]) node.slots[10])[index]);
                }

                NodeRewriter.adjustSlot(0, node);
                addEntry(0, node);
                NodeRewriter.updateEntries(node);
                return;
            }

            case 80: {
                // These early returns skip the whole step while the guarding static flag is set,
                // leaving the node unchanged.
                if (suspended) {
                    return;
                }
                NodeRewriter.commitEntry(node);
                setShortSlot(1, (short) 0, node);
                node.argCount = 1;
                // The city's step runs again (short 1, which releaseResources sets back to 1).
                releaseResources(node);
                // The 44 screen's refresh: its children, its soft-key bar (193) among them.
                rewind(node);
                Node child = (Node) node.slots[14];
                // The child is processed before it is visited and moved to the front, so those
                // calls see its initialized state.
                processNode(child);
                CityLogic.replaceChild((Node) node.slots[5], child);
                moveToFront(child);
                NodeRewriter.scanDirections(true, node);
                setMode((byte) 5, NodeRewriter.resolveTarget((Node) node.slots[15]));
                // The ready result is computed once and used both for the stored flag and to
                // decide whether the second selection update runs, so the two always agree.
                boolean ready = NodeRewriter.isReady(getRef5((Node) node.slots[15]));
                setReadyFlag(ready, node);
                applyState(hasPendingState(node), child);
                NodeRewriter.processCommand((Node) node.slots[12]);
                if (!ready) {
                    NodeRewriter.selectUnderPointer(node);
                }

                Node sideEntry = (Node) NodeRewriter.getSidePanel(NodeRewriter.getCurrentContext()).slots[0];
                // A side entry whose low byte is 10 is handled the same as a missing one, because
                // 10 is the value meaning "leave short 2 unchanged".
                byte mode;
                if (isDirty(sideEntry)) {
                    mode = (byte) sideEntry.flags;
                } else {
                    mode = 10;
                }

                if (mode != 10) {
                    setShortSlot(2, (short) mode, node);
                }

                NodeRewriter.applyRootSettings(child);
                NodeRewriter.syncPosition(node);
                if (!NodeRewriter.isSecondaryActive(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                    playSoundFor(node);
                }

                emitOperands(node);
                return;
            }

            case 82: {
                Node layout = new Node(11);
                NodeRewriter.onChildAttached((Node) node.slots[7], layout);
                NodeRewriter.rewindSlot(node);
                NodeRewriter.setMode(-109, (Node) ((Node) node.slots[13]).slots[4]);
                NodeRewriter.linkNode((Node) node.slots[14], (Node) ((Node) node.slots[13]).slots[4]);
                Node source = (Node) getObject(0, (Node) ((Node) node.slots[10]).slots[1]);
                Node target = (Node) node.slots[12];
                NodeRewriter.attachChild(new Node(source, 163), target);
                Node linked = (Node) getObject(7, (Node) node.slots[4]);
                Node owner = (Node) node.slots[15];
                layoutList((Node) node.slots[11], new Node(linked, 163), true, owner);
                getObject(10, (Node) node.slots[4]);
                Node container = (Node) node.slots[4];
                Node first = (Node) getObject(4, container);
                Node second = (Node) getObject(5, container);
                NodeRewriter.setSpeed((byte) -98, first);
                NodeRewriter.setSpeed((byte) 11, second);
                applyFlag(((Node) node.slots[15]).depth != 0, (Node) node.slots[12]);
                return;
            }

            case 87:
                rewind(node);
                return;
            case 89:
                rebuildChildren(node);
                return;
            case 92:
                // Only the first five ints of slots[5] are cleared; any entries after them are
                // kept.
                for (int index = 0; index < 5; index++) {
                    ((int[]) node.slots[5])[index] = 0;
                }

                return;

            case 93:
                rewind(node);
                NodeRewriter.applyRootSettings((Node) node.slots[5]);
                return;
            case 95: {
                short code = getCode(0, node);
                // The row that sends 10 opens the scenario screen, which reads the city's scenario
                // (NodeRewriter.buildMenuEntry 6): a free city (an empty holder, replaceSlot 8) does
                // not offer it: it is hidden and goes to the end of the list, as the main menu's
                // -18 row does (NodeRewriter.resetAndRelayout).
                Node rows = (Node) node.slots[7];
                if (!NodeRewriter.hasResult(getRef5(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                    int rowCount = getSlotInt(1, rows);
                    for (int i = 0; i < rowCount - 1; i++) {
                        Node row = NodeRewriter.getTarget(i, rows);
                        if (NodeRewriter.getShortSlot0(8, row) == 10) {
                            NodeRewriter.setEnabled(false, row);
                            setVisible(false, row);
                            NodeRewriter.addSlotAt(i, NodeRewriter.getTarget(i + 1, rows), rows);
                            NodeRewriter.addSlotAt(i + 1, row, rows);
                        }
                    }
                }
                layoutItems((Node) node.slots[7], 7, 7, code != 0);
                NodeRewriter.rewindSlot(node);
                Node flagNode = (Node) node.slots[11];
                applyFlag(getCode(0, node) != 0, flagNode);
                return;
            }

            case 96:
                rewind(node);
                NodeRewriter.applyRootSettings((Node) node.slots[5]);
                NodeRewriter.applyWithDefault((byte) 0, false, getRef20(NodeRewriter.getCurrentContext()));
                return;
            case 97: {
                processNode((Node) node.slots[6]);
                Node statusPanel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
                Node primary = NodeRewriter.getPrimaryTarget(statusPanel);
                NodeRewriter.onChildAttached(primary, (Node) node.slots[12]);
                NodeRewriter.onChildAttached(primary, (Node) node.slots[8]);
                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[12]);
                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[8]);
                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[9]);
                Node holder = (Node) node.slots[9];
                Node image = getRef3(statusPanel);
                Node imageEntry;
                // When finished is set, the image entry is not read and the holder's slot 2 is
                // cleared.
                if (finished) {
                    imageEntry = null;
                } else {
                    imageEntry = (Node) image.slots[4];
                }

                holder.slots[2] = imageEntry;
                setVisible(false, (Node) node.slots[18]);
                setVisible(false, (Node) node.slots[17]);
                // Slot 16 now refers to the same node as slot 18, not a copy, so later changes
                // through either slot affect both.
                node.slots[16] = (Node) node.slots[18];
                Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
                // The sibling is moved when either overlay value differs from -1, so one set
                // coordinate is enough to apply both.
                if (getTableInt(2, overlay) != -1 || getTableInt(3, overlay) != -1) {
                    Node sibling = getSibling(NodeRewriter.getPrimaryTarget(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
                    setPosition(getTableInt(2, overlay), getTableInt(3, overlay), sibling);
                }

                NodeRewriter.setLink((Node) node.slots[19], (Node) node.slots[7]);
                return;
            }

            case 113:
                NodeRewriter.updateEntries(node);
                return;
            case 119:
                // A dialog built on the base screen (createOp, -16 and -17) refreshes its children.
                rewind(node);
                return;
            case 129: {
                // Finds the first flagged row from the top and from the bottom, storing its leftmost and rightmost flagged columns.
                int found = 0;
                Node grid = (Node) node.slots[1];
                // Checking found in both loop conditions stops the whole search at the first
                // flagged cell, so slot 4 gets the leftmost flagged column of the topmost flagged
                // row.
                for (int row = 13; row < 58 && found == 0; row++) {
                    for (int column = 23; column < 73 && found == 0; column++) {
                        if (found == 0 && NodeRewriter.isBasicTileAt(column, row, grid)) {
                            setInt(4, column, node);
                            setInt(2, row, node);
                            found = 1;
                            int right;
                            // The rightward search starts at column 73, one past the left scan's
                            // range, and stops no later than the column just found, because that
                            // column is flagged.
                            for (right = 73; !NodeRewriter.isBasicTileAt(right, row, grid); right--) {}
                            setInt(3, right, node);
                        }
                    }
                }

                int foundBottom = 0;
                // The bottom scan starts at row 58, which the top scan never reaches, and both
                // scans read columns 23 to 72 only.
                for (int row = 58; row >= 13 && foundBottom == 0; row--) {
                    for (int column = 23; column < 73 && foundBottom == 0; column++) {
                        if (NodeRewriter.isBasicTileAt(column, row, grid)) {
                            setInt(7, column, node);
                            setInt(5, row, node);
                            foundBottom = 1;
                            int right;
                            for (right = 73; !NodeRewriter.isBasicTileAt(right, row, grid); right--) {}
                            setInt(6, right, node);
                        }
                    }
                }

                return;
            }

            case 133: {
                NodeRewriter.resetAndRelayout(node);
                linkOverlay(node);
                Node flagNode = (Node) node.slots[13];
                applyFlag(getCode(0, node) != 0, flagNode);
                if (NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).flags == 0) {
                    Node panel = (Node) node.slots[5];
                    NodeRewriter.addUnique(panel, (Node) panel.slots[8]);
                    NodeRewriter.applyRootSettings((Node) panel.slots[8]);
                }

                return;
            }

            case 152:
                // Slots 0 and 2 must each hold at least two entries; only the first new node is
                // updated after the loop.
                for (int index = 0; index < 2; index++) {
                    Node entry = ((Node[]) node.slots[0])[index];
                    initNode((Node) node.slots[3], NodeRewriter.getIntSlot0(0, entry), entry);
                    NodeRewriter.setPrimaryValue(1, (short) 1, getSelectedChild((Node) node.slots[3]));
                    ((Node[]) node.slots[2])[index] = new Node(149);
                    NodeRewriter.addUnique(((Node[]) node.slots[0])[index], ((Node[]) node.slots[2])[index]);
                }

                update(0, 0, ((Node[]) node.slots[2])[0]);
                return;

            case 153: {
                if (getCode(1, node) != 0) {
                    Node item = (Node) getObject(7, (Node) node.slots[4]);
                    NodeRewriter.setEnabled(false, item);
                    setVisible(false, item);
                }

                NodeRewriter.setupLayout(node);
                Node flagNode = (Node) node.slots[13];
                applyFlag(getCode(0, node) != 0, flagNode);
                return;
            }

            case 173:
                NodeRewriter.updateSelection(node);
                NodeRewriter.linkNode((Node) getObject(7, (Node) node.slots[4]), (Node) ((Node) node.slots[12]).slots[3]);
                NodeRewriter.setMode(-95, (Node) ((Node) node.slots[12]).slots[3]);
                setVisible(true, (Node) node.slots[14]);
                return;

            case 174:
                rewind(node);
                updateScroll((Node) node.slots[7]);
                return;
            case 181:
            case 193: {
                Node pane = (Node) node.slots[7];
                // The vertical offset is the selected child's short value minus the pane's own
                // value, which places the pane relative to that child.
                setCoordinates((short) 0, (short) (getParam(getSelectedChild((Node) node.slots[0])) - getParam((Node) node.slots[7])), pane);
                Node firstHolder = (Node) node.slots[4];
                Node firstChild = getChildAt(1, (Node) node.slots[7]);
                firstHolder.slots[0] = firstChild;
                Node firstLeaf = getChildAt(0, firstChild);
                firstHolder.slots[2] = firstLeaf;
                Node secondHolder = (Node) node.slots[3];
                Node secondChild = getChildAt(2, (Node) node.slots[7]);
                secondHolder.slots[0] = secondChild;
                Node secondLeaf = getChildAt(0, secondChild);
                secondHolder.slots[2] = secondLeaf;
                Node firstTarget = (Node) node.slots[4];
                NodeRewriter.setMode(getTableInt(0, node), firstTarget);
                Node secondTarget = (Node) node.slots[3];
                NodeRewriter.setMode(getTableInt(2, node), secondTarget);
                NodeRewriter.linkNode((Node) node.slots[5], (Node) node.slots[4]);
                NodeRewriter.linkNode((Node) node.slots[6], (Node) node.slots[3]);
                // Slots 5 and 6 are cleared once their nodes have been linked into the two
                // holders, so a second pass has nothing left to link.
                node.slots[5] = null;
                node.slots[6] = null;
                Node visited = (Node) node.slots[7];
                CityLogic.replaceChild(getSelectedChild((Node) node.slots[0]), visited);
                Node panel = (Node) node.slots[7];
                linkParent(panel, (Node) panel.slots[2]);
                markDirty(true, NodeRewriter.getCurrentContext());
                setVisible(true, (Node) node.slots[7]);
                node.depth = 1;
                return;
            }

            case 183: {
                short code = getCode(0, node);
                layoutItems((Node) node.slots[7], 7, 7, code != 0);
                NodeRewriter.rewindSlot(node);
                return;
            }

            case 185: {
                if (loaded) {
                    return;
                }

                node.slots[19] = new Node(47);
                node.slots[20] = new Node(117);
                node.slots[23] = new Node(29);
                node.slots[15] = new Node(24);
                node.slots[18] = new Node(71);
                node.slots[11] = new Node(13);
                node.slots[16] = new Node(195);
                node.slots[25] = new Node(77);
                node.slots[10] = new Node(3);
                node.slots[21] = new Node(436, 91);
                node.slots[17] = new Node(4);
                node.slots[24] = new Node(61);
                node.slots[14] = new Node(229);
                // This reads slot 1 of the node just stored in slot 14, so it must stay after that
                // assignment.
                node.slots[22] = (Node) ((Node) node.slots[14]).slots[1];
                // Slot 13 gets an empty array of 8 entries, not a node; the code that fills it has
                // to treat it as an array.
                node.slots[13] = new Node[8];
                node.slots[12] = new Node(190);
                // Panels and controls are built only after every slot above is filled, because
                // they may read any of them.
                initSprites(node);
                initTiles(node);
                NodeRewriter.prepareList((Node) node.slots[24]);
                NodeRewriter.applyRootSettings(node);
                NodeRewriter.setPrimaryValue(11, (short) 1, node);
                return;
            }

            case 189:
                processNode(((Node) node.slots[6]));
                return;
            case 192:
                // The frame is built only while slot 2 is empty, so repeated calls leave the first
                // frame and its expansion in place.
                if (node.slots[2] == null) {
                    Node frame = new Node((Node) node.slots[9], (FrameData) node.slots[1], node.flags != 0, node.depth != 0, 212);
                    node.slots[2] = frame;
                    NodeRewriter.fillTargetList(node);
                }

                return;
            case 195: {
                if (skipRelease) {
                    return;
                }

                Node target = (Node) node.slots[2];
                NodeRewriter.onChildAttached(getRef0(getSprite((Node) node.slots[3])), target);
                // The old depth is passed to refreshLayers before it is reset to zero below, so
                // this call must stay ahead of the reset.
                NodeRewriter.refreshLayers(node.depth != 0, (Node) node.slots[3]);
                NodeRewriter.refreshLayers(true, (Node) node.slots[5]);
                node.depth = 0;
                node.flags = 4;
                return;
            }

            case 210: {
                if (visible) {
                    return;
                }

                Node frame = new Node((Node) node.slots[22], (FrameData) node.slots[11], false, false, 212);
                node.slots[13] = frame;
                Node panel = new Node((Node) node.slots[23], (FrameData) node.slots[11], 35);
                node.slots[9] = panel;
                processNode((Node) node.slots[9]);
                processNode((Node) node.slots[6]);
                updateMinimap(node);
                NodeRewriter.applyRootSettings((Node) node.slots[15]);

                Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
                // These -1 values are the "no position" marks that the opcode 97 case tests before
                // moving the sibling, so clearing both here stops the next 97 from repositioning
                // it.
                setIntAt(2, -1, overlay);
                setIntAt(3, -1, overlay);
                updateSlotPosition(true, node);
                return;
            }

            case 215:
                rewind(node);
                return;
            case 216: {
                Node child = getChildAt(1, (Node) node.slots[2]);
                setHandler((FrameData) node.slots[0], child);
                return;
            }

            case 220:
                rewind(node);
                updateScroll((Node) node.slots[7]);
                NodeRewriter.buildVersionInfo(node);
                return;
            case 224: {
                rewind(node);
                processNode((Node) node.slots[10]);
                CityLogic.replaceChild((Node) node.slots[6], (Node) node.slots[10]);
                Node footerEntry = NodeRewriter.createNode(131, NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
                Node anchor = (Node) getObject(9, (Node) footerEntry.slots[1]);
                Node moved = (Node) node.slots[10];
                Node list = (Node) moved.slots[2];
                // Moves the entry right behind the anchor, making it the list's tail when nothing follows.
                if ((Node) list.slots[3] != (Node) list.slots[4] && moved != anchor) {
                    unlink(moved, list);
                    // The anchor's successor is read only after unlink, so the entry is linked
                    // in at the anchor's position once it has been moved.
                    Node next = (Node) anchor.slots[1];
                    if (next == null) {
                        list.slots[3] = moved;
                    }

                    moved.slots[1] = next;
                    anchor.slots[1] = moved;
                }

                markDirty(true, NodeRewriter.getCurrentContext());
                applyState(footerEntry, NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
                node.argCount = 1;
                NodeRewriter.applyRootSettings((Node) node.slots[10]);
                return;
            }

            case 227: {
                NodeRewriter.rewindSlot(node);
                Node statusPanel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
                Node layout = new Node(11);
                NodeRewriter.onChildAttached((Node) node.slots[16], layout);
                if (hasSecondBudget()) {
                    // The default size is 8 unless the panel cannot be inlined. When the overlay
                    // kind is also nonzero, the length-based call below runs after this one and is
                    // applied last.
                    int size = 8;
                    if (!NodeRewriter.canInline(statusPanel)) {
                        size = getLengthOrDefault(statusPanel);
                    }

                    NodeRewriter.clearFlag(size, (Node) node.slots[16]);
                    NodeRewriter.setRangeEnd(size, node);
                }

                if (NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).kind != 0) {
                    int length = NodeRewriter.getLength(getRef5(statusPanel));
                    NodeRewriter.clearFlag(length, (Node) node.slots[16]);
                    NodeRewriter.setRangeEnd(length, node);
                    NodeRewriter.applyPath(false, 49, node);
                    NodeRewriter.replayFromStart((Node) node.slots[25]);
                    NodeRewriter.setAuxFlag(false, NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()));
                }

                NodeRewriter.updateScreen(node);
                return;
            }

            case 230:
                NodeRewriter.rewindSlot(node);
                NodeRewriter.clearFlag(0, (Node) node.slots[7]);
                layoutList((Node) node.slots[12], ((Node[]) node.slots[15])[0], true, (Node) node.slots[17]);
                layoutSelectedEntry(node);
                return;

            case 234:
                NodeRewriter.setupLayout(node);
                return;
            case 235:
                rewind(node);
                return;
            case 237:
                NodeRewriter.setupLayers(node);
                NodeRewriter.attachChild((Node) node.slots[8], (Node) node.slots[12]);
                applyFlag(((Node) node.slots[9]).depth != 0, (Node) node.slots[12]);
                return;
            case 240: {
                NodeRewriter.setQuad((short) 0, (short) 0, getFirstShort((Node) node.slots[15]), getParam((Node) node.slots[15]), node);
                Node image = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                // The remainder picks one of 12 entries in slots[10], so slots[10] needs at least
                // 12 entries. A negative width gives a negative remainder in Java and would fail
                // as an index; for example, 26 gives entry 2.
                int frameIndex = getIndexValue(image) % 12;
                NodeRewriter.linkNode(((Node[]) node.slots[10])[frameIndex], (Node) node.slots[12]);
                layoutRow(NodeRewriter.getHighestIndex(image), node);
                int available = getAvailableFunds(image);
                Node label = (Node) node.slots[11];
                NodeRewriter.linkNode(formatNumber(available), label);
                return;
            }

            case 243:
                NodeRewriter.resetAndRelayout(node);
                return;
            // Every opcode without its own case, including the child created for opcode 78, gets
            // the plain update(0, 0) pass.
            default:
                update(0, 0, node);
                return;
        }
    }

    /**
     * slots[0] must hold an int array long enough for index; the value is written directly into
     * that array.
     */
    public static void setInt(int index, int value, Node node) {
        ((int[]) node.slots[0])[index] = value;
    }

    /**
     * This follows selected children from current until it reaches target or runs out. A null
     * target always returns false, and a chain that loops back without reaching target never ends.
     */
    public static boolean isInChain(Node current, Node target) {
        while (current != null) {
            if (current == target) {
                return true;
            }
            current = getSelectedChild(current);
        }
        return false;
    }
	/**
	 * Fills display nodes from node.slots according to the opcode. Cases 74 and 62 position their
	 * nodes directly and never call updateProgress. Every other path, including unknown opcodes,
	 * ends with it.
	 */
	public static void fillPanel(Node node) {
		Node kindNode;

		switch (node.opcode) {
		case 176: {
			Node item = (Node) node.slots[20];
			Node price;
			if (NodeRewriter.getShortSlot0(5, node) != 0) {
				price = (Node) getObject(0, (Node) node.slots[16]);
			} else {
				price = (Node) getObject(0, (Node) node.slots[16]);
			}
			Node cell = (Node) node.slots[13];
			NodeRewriter.attachChild(new Node(price, 163), cell);

			Node costPtr = (Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[16]);
			NodeRewriter.linkNode(new Node(costPtr, 163), (Node) node.slots[18]);

			if (NodeRewriter.getShortSlot0(5, node) != 0) {
				setVisible(false, (Node) node.slots[23]);
			} else {
				// a value of 12 means there is nothing to show
				byte rate = (byte) item.argCount;
				if (rate != 12) {
					NodeRewriter.selectFrame(rate, (Node) node.slots[21]);
					setVisible(true, (Node) node.slots[23]);
				} else {
					setVisible(false, (Node) node.slots[23]);
				}
			}
			updateProgress(node);
			break;
		}

		case 177: {
			Node panel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
			Node city = getRef3(panel);
			Node chooser;
			if (finished) {
				chooser = null;
			} else {
				chooser = (Node) city.slots[5];
			}
			kindNode = (Node) getObject(20, (Node) node.slots[10]);
			NodeRewriter.attachChild(new Node(kindNode, 163), (Node) node.slots[13]);
			NodeRewriter.linkNode(new Node((Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[16]), 163), (Node) node.slots[18]);

			Node icon = (Node) node.slots[23];
			setVisible(true, icon);

			FrameData frame = null;
			Node mode = (Node) node.slots[22];
			switch ((byte) mode.depth) {
			case 0:
			case 1:
			case 2:
				int frameIndex = NodeRewriter.getLength(getRef5(panel));
				frame = ((FrameData[]) node.slots[21])[frameIndex];
				break;
			case 3:
				setVisible(false, icon);
				break;
			case 4:
				byte count = NodeRewriter.getCountByte(chooser);
				frame = ((FrameData[]) node.slots[20])[count];
				break;
			case 6:
			case 7:
				setVisible(false, icon);
				break;
			default:
				boolean modeIs8 = (byte) mode.depth == 8;
				// Only depths 5 and 8 pick a frame here. Index 13 is used only when the parent's
				// depth is nonzero and hasCode holds.
				if (modeIs8 || (byte) mode.depth == 5) {
					Node sizeNode = getRef2(getRef3(panel));
					int index;
					if (sizeNode.depth != 0) {
						if (hasCode(sizeNode)) {
							index = 13;
						} else {
							index = 12;
						}
					} else {
						index = 12;
					}
					frame = (FrameData) getObject(index, (Node) node.slots[10]);
				}
				break;
			}
			// Depths 3, 6 and 7 clear the icon's flag, so both the frame and selectFrame are
			// skipped for them.
			if (NodeRewriter.isFlagged(icon)) {
				setFrame(frame, icon);

				NodeRewriter.selectFrame(1, icon);
			}
			updateProgress(node);
			break;
		}

		case 241: {
			kindNode = (Node) getObject(25, (Node) node.slots[10]);
			NodeRewriter.attachChild(new Node(kindNode, 163), (Node) node.slots[13]);

			Node args;
			if (NodeRewriter.getShortSlot0(5, node) != 0) {
				args = (Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[10]);
			} else {
				args = (Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[16]);
			}
			NodeRewriter.linkNode(new Node(args, 163), (Node) node.slots[18]);

			updateProgress(node);
			break;
		}

		case 74: {
			Node trafStatus = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
			Node statusImage = getNextSibling(getRef5(trafStatus));
			Node trafNode = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
			Node trafHandler = getNextSibling(getRef5(trafNode));
			int trafX = getIndexValue(getRef3(trafNode));
			int trafY = getBaseStat(trafHandler);

			Node subject;
			// The zero test runs first, so trafX 0 with trafY 1 takes template 0 when isDecided
			// is false. Otherwise template 2 covers trafX one below trafY (4 of 5), and an equal
			// pair gets an empty node.
			if (trafX == 0 && !isDecided(trafHandler)) {
				subject = new Node(((Node[]) node.slots[21])[0], 163);
				NodeRewriter.insertAt(subject, (byte) 37, trafY);
			} else if (trafX == trafY - 1) {
				subject = new Node(((Node[]) node.slots[21])[2], 163);
			} else if (trafX == trafY) {
				subject = new Node(163);
			} else {
				// Any other pair, e.g. 3 of 7, uses template 1 and inserts trafX, then trafY.
				subject = new Node(((Node[]) node.slots[21])[1], 163);
				NodeRewriter.insertAt(subject, (byte) 37, trafX);
				NodeRewriter.insertAt(subject, (byte) 37, trafY);
			}
			NodeRewriter.linkNode(subject, (Node) node.slots[22]);

			// Hide all nine row markers before filling them again
			for (int i = 0; i < 9; i++) {
				setVisible(false, ((Node[]) node.slots[27])[i]);
			}

			// Slots 5..9 first, then 0..4 without 3, which goes last
			int t = 0;
			for (int si = 5; si <= 9; si++) {
				t = NodeRewriter.fillStatRow((byte) si, t, node);
			}

			for (int si = 0; si <= 4; si++) {
				if (si == 3) {
					continue;
				}
				t = NodeRewriter.fillStatRow((byte) si, t, node);
			}
			// Each fillStatRow call starts from the value the previous call returned, so this
			// order changes the result. The value after slot 3 is the first row for the list
			// below.
			int rows = NodeRewriter.fillStatRow((byte) 3, t, node);

			if (NodeRewriter.hasValidIndex(statusImage)) {
				Node priorities = NodeRewriter.getFirstChild(statusImage);
				for (int i = 0; i < getStatValue(priorities); i++) {
					short priority = (short) ((int[]) priorities.slots[1])[i];

					int row = rows;

					Node rowStatus = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
					Node rowHandler = getNextSibling(getRef5(rowStatus));

					// Marker and frame index is row + 6: starting at row 1 with two entries uses
					// markers 7 and 8. The row must stay low enough for that index to fit
					// slots[27] and slots[19].
					int cell = rows + 6;
					setVisible(true, ((Node[]) node.slots[27])[cell]);

					boolean allowed = isRequirementMet((byte) 10, rowHandler);
					int frameIndex;
					if (isDecided(rowHandler)) {
						frameIndex = 2;
					} else {
						frameIndex = 0;
					}
					// A permitted action overrides the type test. The frame is 1, otherwise 2 when
					// isDecided holds, otherwise 0.
					if (allowed) {
						frameIndex = 1;
					}

					NodeRewriter.selectFrame(frameIndex, ((Node[]) node.slots[19])[cell]);

					kindNode = new Node(NodeRewriter.getTypeName(priority, NodeRewriter.getSlot1Node(rowStatus)), 163);
					Node target = ((Node[]) node.slots[23])[row];

					NodeRewriter.linkNode(kindNode, target);

					// Center the label horizontally
					short ny = (short) ((getParam(getSelectedChild(target)) - getParam(target)) / 2);
					setCoordinates(getCode(target), ny, target);
					rows++;
				}
			}
			// Height grows by 31 per row, so four rows give 124.
			setTwoValues((short) 144, (short) (rows * 31), (Node) node.slots[25]);
			NodeRewriter.attachChild((Node) node.slots[26], (Node) node.slots[20], (Node) node.slots[16]);

			updateScroll((Node) node.slots[20]);

			// Both values are read after adjustPosition has run; slots[13] is flagged only when
			// scrollExtent reaches getPriority.
			applyFlag(scrollExtent((Node) node.slots[20]) >= getPriority((Node) node.slots[20]), (Node) node.slots[13]);

			break;
		}

		case 62: {
			// The choice its list shows (short 5) is the list's row (NodeRewriter.decrementCounter
			// counts a renderer's uses down).
			NodeRewriter.setPrimaryValue(5, (byte) getSlotInt(2, (Node) node.slots[19]), node);

			Node textTemplate = (Node) node.slots[23];

			int signedAmount = NodeRewriter.computeOffset((byte) NodeRewriter.getShortSlot0(5, node), (Node) node.slots[20]);
			int amount = signedAmount;
			boolean negative = false;
			if (signedAmount < 0) {
				negative = true;
			}
			if (signedAmount < 0) {
				amount = -signedAmount;
			}
			Node numStr = formatNumber(amount);

			int startIdx = cStringLength((byte[]) numStr.slots[0]) - 1;
			int endIdx = cStringLength((byte[]) numStr.slots[0]);

			Node trimmed;
			// A formatted number of at most one byte gives an empty node. Otherwise startIdx is
			// kept within 0..length-1 before the cut.
			if (1 >= endIdx) {
				trimmed = new Node(163);
			} else {
				int e = endIdx - 1;
				if (startIdx < 0 || startIdx > e) {
					startIdx = e;
				}
				trimmed = new Node(numStr, 1, startIdx, 163);
			}
			Node trimmedNode = new Node(trimmed, 163);
			Node labeled = new Node(trimmedNode, 163);
			// Only a nonzero amount gets a sign byte in front, so zero is shown unsigned. Byte 36
			// is then appended after the last byte.
			if (amount != 0) {
				NodeRewriter.insertByte(0, (byte) (negative ? '-' : '+'), labeled);
			}
			NodeRewriter.insertByte(cStringLength((byte[]) labeled.slots[0]), (byte) 36, labeled);

			NodeRewriter.linkNode(labeled, textTemplate);

			Node bmpNode;
			// Values of 2 and above all share entry 10 of slots[10]. Smaller values pick from
			// slots[17] through getWidth.
			if ((byte) NodeRewriter.getShortSlot0(5, node) >= 2) {
				bmpNode = (Node) getObject(10, (Node) node.slots[10]);
			} else {
				bmpNode = (Node) getObject(NodeRewriter.getWidth((byte) NodeRewriter.getShortSlot0(5, node), node), (Node) node.slots[17]);
			}
			Node caption = (Node) node.slots[24];
			NodeRewriter.linkNode(new Node(bmpNode, 163), caption);

			short colIdx = getFirstShort((Node) node.slots[18]);
			setTwoValues(colIdx, getParam(caption), caption);

			int textWidth = NodeRewriter.getHandle((Layout) caption.slots[3]) * NodeRewriter.getShortSlot0(4, caption);
			setTwoValues(colIdx, (short) textWidth, caption);

			Node scroller = (Node) node.slots[14];

			NodeRewriter.attachChild(getSelectedChild(caption), (Node) node.slots[18], scroller);

			updateScroll((Node) node.slots[18]);
			// slots[13] is flagged when the text is wider than the F value of slots[18].
			boolean textTooWide = textWidth > getParam((Node) node.slots[18]);
			applyFlag(textTooWide, (Node) node.slots[13]);

			Node marker = (Node) node.slots[21];
			Node list = (Node) node.slots[19];
			// slots[21] is flagged when the low byte of the target's short slot 8 is zero.
			boolean shouldClose = (byte) NodeRewriter.getShortSlot0(8, NodeRewriter.getTarget(getSlotInt(2, (Node) node.slots[19]), list)) == 0;
			setVisible(shouldClose, marker);

			refreshBars((Node) node.slots[13]);
			break;
		}

		case 66: {
			Node district = (Node) getObject(25, (Node) node.slots[10]);
			NodeRewriter.attachChild(new Node(district, 163), (Node) node.slots[13]);

			Node typeName = (Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[16]);
			NodeRewriter.linkNode(new Node(typeName, 163), (Node) node.slots[18]);

			updateProgress(node);
			break;
		}

		default:
			updateProgress(node);
			break;
		}
	}

	/**
	 * Writes the node to bs as a fixed field sequence per opcode, and child records by recursion.
	 * Opcodes 9, 12, 101, 114 and 226 write nothing at all while finished, pending, locked, frozen
	 * or busy is set, in that order.
	 */
	public static void encodeNode(Node bs, Node node) {
		switch (node.opcode) {
		case 9:
			if (finished) {
				return;
			}
			writeInt(NodeRewriter.getIntSlot0(1, node), bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(2, node), bs);
			writeInt(NodeRewriter.getIntSlot0(3, node), bs);
			if (node.depth != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(0, node), bs);
			NodeRewriter.writeByte((byte) node.argCount, bs);
			// Children go out in slot order 1, 7, 8, 5, 2, 3, not ascending.
			encodeNode(bs, (Node) node.slots[1]);
			encodeNode(bs, (Node) node.slots[7]);
			encodeNode(bs, (Node) node.slots[8]);
			encodeNode(bs, (Node) node.slots[5]);
			encodeNode(bs, (Node) node.slots[2]);
			encodeNode(bs, (Node) node.slots[3]);
			break;

		case 12:
			if (pending) {
				return;
			}
			boolean hasBase = NodeRewriter.checkReady(node);
			if (hasBase) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			// An absent child is replaced by a fixed run of zero bytes. The run is 1 here, 1 for
			// 164, 4 for 213, 10 for 37 and 3 for 206, and each length is part of that record's
			// layout.
			if (hasBase) {
				encodeNode(bs, (Node) node.slots[1]);
			} else {
				// Placeholder byte for the missing child
				for (int i = 0; i < 1; i++) {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			if (node.depth != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			for (int j = 0; j < 8; j++) {
				if (((boolean[]) node.slots[0])[j]) {
					NodeRewriter.writeByte((byte) 1, bs);
				} else {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			break;

		case 187:
			NodeRewriter.writeByte((byte) node.kind, bs);
			NodeRewriter.writeByte((byte) node.flags, bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(0, node), bs);
			break;

		case 14:
		case 214:
			writeState(bs, node);
			break;

		case 59:
			writeShort((short) NodeRewriter.getIntSlot0(1, node), bs);
			NodeRewriter.writeByte((byte) node.flags, bs);
			if (node.depth != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(0, node), bs);
			break;

		case 29:
			// Written only once; the flag is cleared afterwards
			if (node.flags == 0) {
				return;
			}
			boolean bankrupt = NodeRewriter.isTerminal(getRef20(NodeRewriter.getCurrentContext()));
			short dir = node.depth;
			if (bankrupt) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			NodeRewriter.writeByte((byte) 0, bs);
			writeInt(NodeRewriter.getDirection((Node) NodeRewriter.getCurrentContext().slots[19]), bs);
			if (dir != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			encodeNode(bs, (Node) node.slots[0]);

			// With flags cleared, later calls return at the check above until flags is set again.
			// setParamFlag runs only after the whole record is written.
			node.flags = 0;
			setParamFlag(true, bs);
			break;

		case 156:
		case 168:
			NodeRewriter.refreshBoth(bs, node);
			break;

		case 164:
			boolean hasPage = node.slots[0] != null;
			if (hasPage) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (hasPage) {
				encodeNode(bs, (Node) node.slots[0]);
				break;
			}
			for (int j = 0; j < 1; j++) {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			break;
		case 34:
			NodeRewriter.writeByte((byte) node.flags, bs);
			writeShort((short) NodeRewriter.getIntSlot0(4, node), bs);
			writeShort((short) NodeRewriter.getIntSlot0(5, node), bs);
			NodeRewriter.writeByte((byte) node.depth, bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(2, node), bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(3, node), bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(1, node), bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(0, node), bs);
			break;

		case 92:
			// Five entries of four bytes each: a short from slots[5], then one byte each from
			// slots[8] and slots[7], 20 bytes in all.
			for (int i = 0; i < 5; i++) {
				writeShort((short) ((int[]) node.slots[5])[i], bs);
				NodeRewriter.writeByte((byte) ((int[]) node.slots[8])[i], bs);
				NodeRewriter.writeByte((byte) ((int[]) node.slots[7])[i], bs);
			}
			break;

		case 101:
			if (locked) {
				return;
			}
			NodeRewriter.writeByte((byte) node.depth, bs);
			NodeRewriter.writeByte((byte) node.flags, bs);
			// Children go out in slot order 0, 3, 1, 2.
			encodeNode(bs, (Node) node.slots[0]);
			encodeNode(bs, (Node) node.slots[3]);
			encodeNode(bs, (Node) node.slots[1]);
			encodeNode(bs, (Node) node.slots[2]);
			break;

		case 136:
			for (int j = 0; j < 9; j++) {
				if (((boolean[]) node.slots[0])[j]) {
					NodeRewriter.writeByte((byte) 1, bs);
				} else {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			if (node.depth != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			break;

		case 144:
			writeState(bs, node);
			NodeRewriter.writeByte((byte) node.kind, bs);
			break;

		case 146:
			NodeRewriter.refreshBoth(bs, node);
			// The byte cast keeps the low eight bits sign-extended, so kind 200 is written as the
			// int -56.
			writeInt((byte) node.kind, bs);
			break;

		case 151:
			NodeRewriter.writeByte((byte) node.kind, bs);
			NodeRewriter.writeByte((byte) node.flags, bs);
			NodeRewriter.writeByte((byte) node.argCount, bs);
			if (node.depth != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			break;

		case 213:
			boolean hasIndex = node.slots[0] != null;
			if (hasIndex) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (hasIndex) {
				encodeNode(bs, (Node) node.slots[0]);
			} else {
				for (int j = 0; j < 4; j++) {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			NodeRewriter.writeByte((byte) node.depth, bs);
			// Twenty bytes from slots[3], then five triples taken in turn from slots[4], slots[2]
			// and slots[1].
			for (int j = 0; j < 20; j++) {
				NodeRewriter.writeByte((byte) ((int[]) node.slots[3])[j], bs);
			}
			for (int j = 0; j < 5; j++) {
				NodeRewriter.writeByte((byte) ((int[]) node.slots[4])[j], bs);
				NodeRewriter.writeByte((byte) ((int[]) node.slots[2])[j], bs);
				NodeRewriter.writeByte(((byte[]) node.slots[1])[j], bs);
			}
			break;

		case 51:
			if (1 != NodeRewriter.getIntSlot0(1, node)) {
				setInt(1, 1, node);
			}
			// Int slot 1 is forced to 1 and the stream rewound to 0 before writing. After the flag
			// byte come getIntSlot0(0) bytes of slots[1], and depth is then reset to 0.
			NodeRewriter.seekInputStream(0, node);
			int nonEmpty = node.flags != 0 ? 1 : 0;
			NodeRewriter.writeByte((byte) nonEmpty, bs);
			NodeRewriter.write((byte[]) node.slots[1], NodeRewriter.getIntSlot0(0, node), bs);
			node.depth = 0;
			break;

		case 37:
			boolean hasTimer = node.slots[2] != null;
			boolean hasTimerCopy = hasTimer;
			if (hasTimer) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (hasTimerCopy) {
				encodeNode(bs, (Node) node.slots[2]);
			} else {
				for (int j = 0; j < 10; j++) {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			for (int j = 0; j < 1; j++) {
				NodeRewriter.writeByte(((byte[]) node.slots[1])[j], bs);
			}
			NodeRewriter.writeByte((byte) node.flags, bs);
			NodeRewriter.writeByte((byte) node.kind, bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(1, node), bs);
			if (node.depth != 0) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(0, node), bs);
			break;

		case 196: {
			int storedCount = NodeRewriter.getIntSlot0(0, node);
			NodeRewriter.writeByte((byte) storedCount, bs);
			int j = 0;
			// Scans at most 240 tiles, skips empty ones and stops at the stored count. The count
			// byte is that stored value, not the number actually encoded.
			for (int i = 0; i < 240 && j < storedCount; i++) {
				Node tile = ((Node[]) node.slots[1])[i];
				if (isNotEmptyTile(tile)) {
					encodeNode(bs, tile);
					j++;
				}
			}
			// Pad the table to a fixed 40 entries of 3 bytes
			for (int pad = j; pad < 40; pad++) {
				for (int b = 0; b < 3; b++) {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			break;
		}

		case 208:
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(0, node), bs);
			break;

		case 209:
			NodeRewriter.writeByte((byte) node.depth, bs);
			break;

		case 114: {
			if (frozen) {
				return;
			}
			writeShort((short) NodeRewriter.getIntSlot0(7, node), bs);
			writeShort((short) ((int[]) node.slots[3])[2], bs);
			writeShort((short) ((int[]) node.slots[3])[3], bs);
			// Count of children per type group, for each of the seven groups
			for (int i = 0; i < 7; i++) {
				byte group = (byte) i;
				int total;
				if (frozen) {
					total = 0;
				} else {
					int matches = 0;
					// Each of the seven groups rescans every child, so the children are walked
					// seven times.
					for (int j = 0; j < NodeRewriter.getIntSlot0(7, node); j++) {
						if (getLotType(NodeRewriter.getChildAt(j, node).level) == group) {
							matches++;
						}
					}
					total = matches;
				}
				writeShort((short) total, bs);
			}
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(4, node), bs);
			NodeRewriter.writeByte((byte) NodeRewriter.getIntSlot0(3, node), bs);
			break;
		}

		case 226: {
			if (busy) {
				return;
			}
			int written = 0;
			for (int i = 0; i < 3; i++) {
				byte group = (byte) i;
				int k;
				if (busy) {
					k = 0;
				} else {
					k = 0;
					// Non-empty entries are counted in a first pass because the count short must
					// come before them. The second pass encodes those same entries.
					for (int idx = 0; idx < ((short[]) node.slots[5])[group]; idx++) {
						Node recipe = ((Node[][]) node.slots[4])[group][idx];
						if (isNotEmptyTile(recipe)) {
							k++;
						}
					}
				}
				writeShort((short) k, bs);
				int encoded = 0;
				for (int idx = 0; idx < ((short[]) node.slots[5])[i]; idx++) {
					Node recipe = ((Node[][]) node.slots[4])[i][idx];
					if (isNotEmptyTile(recipe)) {
						encodeNode(bs, recipe);
						encoded++;
					}
				}
				written += encoded;
			}
			// Pad to a fixed 200 entries of 6 bytes
			for (int pad = written; pad < 200; pad++) {
				for (int b = 0; b < 6; b++) {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			break;
		}

		case 2:
			encodeNode(bs, (Node) node.slots[0]);
			encodeNode(bs, (Node) node.slots[1]);
			break;

		case 206:
			boolean hasStats = node.slots[0] != null;
			boolean hasStatsCopy = hasStats;
			if (hasStats) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (hasStatsCopy) {
				encodeNode(bs, (Node) node.slots[0]);
			} else {
				for (int j = 0; j < 3; j++) {
					NodeRewriter.writeByte((byte) 0, bs);
				}
			}
			NodeRewriter.writeByte((byte) getTableInt(0, node), bs);
			for (int j = 0; j < 39; j++) {
				NodeRewriter.writeByte((byte) ((int[]) node.slots[2])[j], bs);
			}
			break;
		default:
			NodeRewriter.refreshBoth(bs, node);
			NodeRewriter.writeByte((byte) getInt2(1, node), bs);
			NodeRewriter.writeByte((byte) node.kind, bs);
			NodeRewriter.writeByte((byte) node.argCount, bs);
			NodeRewriter.writeByte((byte) getInt2(0, node), bs);
			break;
		}
	}

    public static void setIntAt(int idx, int val, Node node) {
        ((int[]) node.slots[1])[idx] = val;
    }
    private static boolean applyAction(Node node, int code, int arg, Node context) {
        // For these codes, each child with opcode 201 whose slot 5 lists node as a target is
        // updated before the rule runs. Only the first matching target per child is handled.
        if (code == -127 || code == -126 || code == -128 || code == -125 || code == -123) {
            for (int i = 0; i < NodeRewriter.getIntSlot0(0, context); i++) {
                Node child = ((Node[]) context.slots[2])[i];
                // The instanceof test also rejects a null node.
                if (child.opcode == 201 && child.slots[5] != null && node instanceof Node && isAncestor(node.opcode, (short) 134)) {
                    for (int j = 0; j < getSlotInt(1, (Node) child.slots[5]); j++) {
                        if (NodeRewriter.getTarget(j, (Node) child.slots[5]) == node) {
                            Node content = getChildAt(0, node);
                            // An alias of kind 145 is followed one more level.
                            if (content instanceof Node && isAncestor(content.opcode, (short) 145)) {
                                content = getChildAt(0, content);
                            }
                            Node contentCopy = content;
                            if (NodeRewriter.getShortSlot0(5, node) != 0) {
                                if (NodeRewriter.getShortSlot0(7, node) != 0) {
                                    CityLogic.replaceChild(null, (Node) child.slots[6]);
                                    short oldX = NodeRewriter.makePair(getFirstShort(node), getParam(node))[0];
                                    // width sits 72 left of the first value of node's pair. The
                                    // alias at index 2 is then placed that far right of the first
                                    // alias's own first value.
                                    short width = (short) (oldX - 72);
                                    short height = getParam(getChildAt(0, (Node) child.slots[6]));
                                    setTwoValues(width, height, getChildAt(1, (Node) child.slots[6]));
                                    Node third = getChildAt(2, (Node) child.slots[6]);
                                    Node first = getChildAt(0, (Node) child.slots[6]);
                                    setCoordinates((short) (width + NodeRewriter.makePair(getFirstShort(first), getParam(first))[0]), (short) 0, third);
                                    setTwoValues(oldX, height, (Node) child.slots[6]);
                                    CityLogic.replaceChild(getChildAt(0, (Node) child.slots[5]), (Node) child.slots[6]);
                                    // The vertical offset is half the distance of F from 17, in
                                    // either direction. F of 9 or 25 both give gap 8, so the y
                                    // coordinate is A - 4.
                                    int gap = getParam(node) - 17;
                                    if (gap < 0)
                                        gap = -gap;
                                    setCoordinates(getCode(node), (short) (getCount(node) - gap / 2), (Node) child.slots[6]);
                                    moveToFront((Node) child.slots[6]);
                                    setAttribute((Layout) child.slots[2], contentCopy);
                                    break;
                                }
                                setAttribute((Layout) child.slots[1], content);
                                break;
                            }
                            // Without a power flag on node, slots[6] is visited with null only if
                            // no target of slots[5] has the flag either.
                            if (NodeRewriter.isRoot((Node) child.slots[6])) {
                                boolean noPowers = true;
                                if (child.slots[5] != null)
                                    for (int k = 0; k < getSlotInt(1, (Node) child.slots[5]); k++) {
                                        if (NodeRewriter.getShortSlot0(5, NodeRewriter.getTarget(k, (Node) child.slots[5])) != 0) {
                                            noPowers = false;
                                            break;
                                        }
                                    }
                                if (noPowers)
                                    CityLogic.replaceChild(null, (Node) child.slots[6]);
                            }
                            break;
                        }
                    }
                }
            }
            handleLinkedNode(node, code, arg, (Node) NodeRewriter.getCurrentContext().slots[17]);
        }
        if (NodeRewriter.checkOperands(context)) {
            switch (code) {
                case -127:
                    switch (context.opcode) {
                        case 230:
                            // Only arg 1 confirms. Any other arg is reported as not handled.
                            if (arg == 1) {
                                layoutSelectedEntry(context);
                                return true;
                            }
                            return false;
                        case 153:
                            byte b = (byte) NodeRewriter.getShortSlot0(2, node);
                            if (b == -1 && code == -127) {
                                Node display = (Node) ((Node) context.slots[14]).slots[4];
                                NodeRewriter.linkNode(fromString(""), (Node) display.slots[2]);
                                releaseHandles((Node) display.slots[1]);
                                Node list = getChildAt(1, node);
                                setFlag((arg == 1), (Node) list.slots[7]);
                                setFlag((arg == 1), (Node) list.slots[8]);
                                handleLinkedNode(NodeRewriter.getTarget(getSlotInt(2, list), list), -127, arg, (Node) NodeRewriter.getCurrentContext().slots[17]);
                                return true;
                            }
                            if (b == 0)
                                NodeRewriter.linkNode((Node) getObject(5, (Node) context.slots[4]), (Node) ((Node) context.slots[14]).slots[4]);
                            return false;
                    }
                    return false;
                case -125:
                    // Only arg 0 clears. The entry index comes from short slot 8 of node.
                    return ((arg == 0) ? NodeRewriter.clearEntry((byte) NodeRewriter.getShortSlot0(8, node), context) : false);
                case -122:
                case -121:
                case -120:
                    break;
                default:
                    return false;
            }
            // A nonzero slot 4 blocks these key codes and reports them as not handled.
            if (NodeRewriter.getIntSlot0(4, context) != 0)
                return false;
            // Code -122 goes through handleAction and clears slot 0 of the key state. Codes -121 and
            // -120 use NodeRewriter.handleKey.
            int useAction = (code == -122) ? 1 : 0;
            boolean handled = false;
            // Code -120 skips key handling and the rule on the context itself, but its children
            // are still tried below.
            if (code != -120) {
                Node keyState = (Node) NodeRewriter.getCurrentContext().slots[12];
                handled = false;
                if (useAction == 0) {
                    if (keyState.depth != 0) {
                        setInt(2, 0, keyState);
                        boolean resetKeys = true;
                        matching: {
                            // key codes 7..16 stand for the digits 0..9
                            if (arg >= 7 && arg <= 16) {
                                int[] keys = (int[]) keyState.slots[2];
                                int keyCount = NodeRewriter.getIntSlot0(3, keyState);
                                setInt(3, keyCount + 1, keyState);
                                keys[keyCount] = arg;
                                Node[] entries = (Node[]) NodeRewriter.getCurrentContext().slots[13];
                                for (int k = 0; k < 8; k++) {
                                    Node entry = entries[(byte) k];
                                    if (entry != null) {
                                        int[] typed = (int[]) keyState.slots[2];
                                        int typedCount = NodeRewriter.getIntSlot0(3, keyState);
                                        int[] pattern = (int[]) entry.slots[1];
                                        int prefixLength = NodeRewriter.getIntSlot0(0, entry);
                                        int digitCount = NodeRewriter.getIntSlot0(1, entry);
                                        // Comparing at most the typed length lets a short buffer
                                        // report a partial match without reading past the typed
                                        // keys.
                                        int compareLength = prefixLength;
                                        if (typedCount < prefixLength)
                                            compareLength = typedCount;
                                        // 0: mismatch, 1: typed keys so far match, 2: complete entry typed
                                        int match;
                                        int m = 0;
                                        while (true) {
                                            if (m >= compareLength) {
                                                // Only the prefix is compared with the pattern. The
                                                // digitCount keys typed after it are free and become
                                                // the value, so a complete entry needs exactly
                                                // prefixLength + digitCount keys.
                                                match = (typedCount == prefixLength + digitCount) ? 2 : 1;
                                                break;
                                            }
                                            if (typed[m] != pattern[m]) {
                                                match = 0;
                                                break;
                                            }
                                            m++;
                                        }
                                        // The first complete entry in slot order wins. The buffer
                                        // is cleared and later entries are not checked.
                                        if (match == 2) {
                                            if (entry.depth != 0) {
                                                NodeRewriter.runCode(entry);
                                            } else {
                                                int[] digits = (int[]) keyState.slots[2];
                                                int end = NodeRewriter.getIntSlot0(3, keyState);
                                                int length = NodeRewriter.getIntSlot0(1, entry);
                                                int value = 0;
                                                // This reads the last length keys typed, oldest
                                                // first, as a decimal number. Keys 8 then 10 give
                                                // digits 1 and 3, so value is 13. A non-digit key
                                                // would add -1 at its place.
                                                for (int n = length - 1; n >= 0; n--) {
                                                    int key = digits[end - 1 - n];
                                                    value = value * 10 + ((key >= 7 && key <= 16) ? key - 7 : -1);
                                                }
                                                if (entry.opcode == 118) {
                                                    if (isLoaded(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))) {
                                                        Node target = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                                                        applyEffect(NodeRewriter.getTypeByte(entry), value, target);
                                                    }
                                                } else if (entry.opcode == 165) {
                                                    Node current = NodeRewriter.getCurrentContext();
                                                    // The value indexes a byte table in slot 19, so only
                                                    // values below 5 are used.
                                                    if (value < 5) {
                                                        Node selected = NodeRewriter.getSidePanel(current);
                                                        NodeRewriter.setDirection(((byte[]) ((Node) current.slots[19]).slots[0])[value], (Node) NodeRewriter.getCurrentContext().slots[19]);
                                                        selected.flags = 1;
                                                        NodeRewriter.dispatchCommand(-101, getRef14(current));
                                                    }
                                                } else {
                                                    entry.depth = 1;
                                                }
                                            }
                                            NodeRewriter.reset(keyState);
                                            break matching;
                                        }
                                        // A partial match keeps the buffer for the next key. If no
                                        // entry matches, or the key is not a digit, the buffer is
                                        // cleared.
                                        if (match == 1)
                                            resetKeys = false;
                                    }
                                }
                            }
                            if (resetKeys)
                                NodeRewriter.reset(keyState);
                        }
                        // Once typed-key handling has run, the key is consumed and no rule is
                        // applied to the context or its children.
                        handled = true;
                    } else {
                        // Code 7 is the 0 digit key. It is stored only while slot 0 is still 0, so
                        // a repeat does not apply the root settings again.
                        if (arg == 7 && NodeRewriter.getIntSlot0(0, keyState) == 0) {
                            setInt(0, arg, keyState);
                            setInt(1, 0, keyState);
                            NodeRewriter.applyRootSettings((Node) keyState.slots[1]);
                        }
                    }
                } else {
                    setInt(0, 0, keyState);
                }
            }
            if (!handled)
                if (useAction != 0) {
                    handled = handleAction(arg, context);
                } else if (code == -120) {
                    handled = false;
                } else {
                    handled = NodeRewriter.handleKey(arg, context);
                }
            // Children are tried in order, and the loop stops at the first one that reports a hit.
            if (!handled)
                for (int j = 0; j < NodeRewriter.getIntSlot0(0, context) && !handled; j++) {
                    if (useAction != 0) {
                        handled = handleAction(arg, ((Node[]) context.slots[2])[j]);
                    } else {
                        handled = NodeRewriter.handleKey(arg, ((Node[]) context.slots[2])[j]);
                    }
                }
            // Reaching here means the code was handled, even if no rule matched.
            return true;
        }
        return false;
    }

    /**
     * Moves each per-type count in node slot 4 up or down toward a target derived from the local
     * count. Additions stop once 125 slots are in use.
     */
    public static void rebalanceSlots(Node node) {
        int localCount = NodeRewriter.countLocals((Node) node.slots[2]);
        int[] targets = new int[6];
        // The split uses a third of the local count, capped at 25. Targets 3 and 4 start at zero
        // and only get the busy bonus below. Example: count 90 gives total 25 and limit 30.
        int total = localCount / 3;
        if (total > 25)
            total = 25;
        // about 40% of the amount, rounded up (16.16 fixed point)
        int first = -(-(655 * (total * 40)) >> 16 << 16) >> 16;
        int rest = total - first;
        // The same rounding is applied to what is left. With rest 15, 393000 / 65536 = 5.997 gives
        // 6, so third is 9 and the three targets add up to total.
        int second = -(-(rest * 40 * 655) >> 16 << 16) >> 16;
        int third = rest - second;
        targets[0] = first;
        targets[1] = second;
        targets[2] = third;
        // Index 5 has its own cap of 100 instead of the 25 above.
        int limit = localCount / 3;
        if (limit > 100)
            limit = 100;
        targets[5] = limit;
        for (byte typeIndex = 0; typeIndex < targets.length; typeIndex++) {
            int base = targets[typeIndex];
            Node virtualNode = getRef0(NodeRewriter.getActiveChild());
            int busyCount = 0;
            // When busy is set, busyCount stays 0 and no bonus is added.
            if (!CityLogic.busy)
                for (int k = 0; k < 3; k++) {
                    for (int m = 0; m < ((short[]) virtualNode.slots[5])[k]; m++) {
                        Node member = ((Node[][]) virtualNode.slots[4])[k][m];
                        Node memberTable = (Node) member.slots[4];
                        int type;
                        // Tile results map to types 4, 3 or 7. Type 7 never equals an index below
                        // 6, so only indexes 3 and 4 can count busy nodes.
                        switch (getIntFromArray(NodeRewriter.getCode(member), 13, memberTable)) {
                            case 0:
                                type = 4;
                                break;
                            case 2:
                                type = 3;
                                break;
                            default:
                                type = 7;
                                break;
                        }
                        if (type == typeIndex && isIdle(member))
                            busyCount++;
                    }
                }
            int bonusOne = 0;
            int bonusTwo = 0;
            int bonus = 0;
            switch (typeIndex) {
                case 3:
                    bonusOne = 1;
                    bonusTwo = 2;
                    bonus = 2;
                    break;
                case 4:
                    bonusOne = 1;
                    bonusTwo = 2;
                    bonus = 3;
                    break;
                default:
                    break;
            }
            // The bonus grows with busy nodes. One busy node adds 1, two add 2, and three or more
            // add the full bonus: 2 for index 3 and 3 for index 4. Other indexes never get a
            // bonus.
            if (busyCount <= 0) {
                bonus = 0;
            } else if (1 == busyCount) {
                bonus = bonusOne;
            } else if (2 == busyCount) {
                bonus = bonusTwo;
            }
            targets[typeIndex] = base + bonus;
            int current = ((int[]) node.slots[4])[typeIndex];
            if (targets[typeIndex] < current) {
                // removeByType is called once for each unit above the target.
                for (int j = ((int[]) node.slots[4])[typeIndex]; j > targets[typeIndex]; j--)
                    NodeRewriter.removeByType(typeIndex, node);
            } else if (targets[typeIndex] > current) {
                // current advances on every attempt, including attempts dropped as duplicates or
                // skipped at the cap, so a call can end below its target.
                for (; current < targets[typeIndex]; current++) {
                    // Once 125 slots are in use, the remaining attempts add nothing.
                    if (NodeRewriter.getIntSlot0(1, node) < 125) {
                        Node added = null;
                        // Index 5 is built with 43 and indexes 0 to 4 with 138. No other index
                        // occurs, so added is never null at the switch.
                        if (5 <= typeIndex && typeIndex <= 5) {
                            added = new Node(node, (Node) node.slots[1], typeIndex, 43);
                        } else if (typeIndex >= 0 && typeIndex <= 4) {
                            added = new Node(node, (Node) node.slots[1], typeIndex, 138);
                        }
                        switch (added.opcode) {
                            case 197:
                                added.kind = 1;
                                break;
                            default:
                                // argCount selects the placement below. Each placement sets both
                                // pairs of values, 1 with 3 and 2 with 4, to the same point, and
                                // offset moves that point along one axis.
                                added.argCount = (byte) randomShort((short) 0, (short) 3);
                                short offset = randomShort((short) 0, (short) 3);
                                int x = cancelled ? 0 : NodeRewriter.getIntSlot0(1, (Node) added.slots[2]);
                                // The inner coordinates sit 4 units below x and y. When cancelled
                                // is set, x is taken as 0.
                                int xInner = (cancelled ? 0 : NodeRewriter.getIntSlot0(1, (Node) added.slots[2])) - 4;
                                int y = getAmount((Node) added.slots[2]);
                                int yInner = getAmount((Node) added.slots[2]) - 4;
                                switch ((byte) added.argCount) {
                                    case 0:
                                        NodeRewriter.setPrimaryValue(1, (short) (xInner - 1), added);
                                        NodeRewriter.setPrimaryValue(3, (short) (xInner - 1), added);
                                        NodeRewriter.setPrimaryValue(2, (short) (yInner + offset), added);
                                        NodeRewriter.setPrimaryValue(4, (short) (yInner + offset), added);
                                        break;
                                    case 1:
                                        NodeRewriter.setPrimaryValue(1, (short) (xInner + offset), added);
                                        NodeRewriter.setPrimaryValue(3, (short) (xInner + offset), added);
                                        NodeRewriter.setPrimaryValue(2, (short) (y + 1), added);
                                        NodeRewriter.setPrimaryValue(4, (short) (y + 1), added);
                                        break;
                                    case 2:
                                        NodeRewriter.setPrimaryValue(1, (short) (x + 1), added);
                                        NodeRewriter.setPrimaryValue(3, (short) (x + 1), added);
                                        NodeRewriter.setPrimaryValue(2, (short) (y - offset), added);
                                        NodeRewriter.setPrimaryValue(4, (short) (y - offset), added);
                                        break;
                                    case 3:
                                        NodeRewriter.setPrimaryValue(1, (short) (x - offset), added);
                                        NodeRewriter.setPrimaryValue(3, (short) (x - offset), added);
                                        NodeRewriter.setPrimaryValue(2, (short) (yInner - 1), added);
                                        NodeRewriter.setPrimaryValue(4, (short) (yInner - 1), added);
                                        break;
                                }
                                // When slot 3 is active, the point is moved one unit, in a
                                // direction chosen by argCount.
                                if (NodeRewriter.isActive((Node) added.slots[3])) {
                                    short shifted;
                                    switch ((byte) added.argCount) {
                                        case 0:
                                            shifted = (short) (NodeRewriter.getShortSlot0(1, added) + 1);
                                            NodeRewriter.setPrimaryValue(1, shifted, added);
                                            NodeRewriter.setPrimaryValue(3, shifted, added);
                                            break;
                                        case 1:
                                            shifted = (short) (NodeRewriter.getShortSlot0(2, added) - 1);
                                            NodeRewriter.setPrimaryValue(2, shifted, added);
                                            NodeRewriter.setPrimaryValue(4, shifted, added);
                                            break;
                                        case 2:
                                            shifted = (short) (NodeRewriter.getShortSlot0(1, added) - 1);
                                            NodeRewriter.setPrimaryValue(1, shifted, added);
                                            NodeRewriter.setPrimaryValue(3, shifted, added);
                                            break;
                                        case 3:
                                            shifted = (short) (NodeRewriter.getShortSlot0(2, added) + 1);
                                            NodeRewriter.setPrimaryValue(2, shifted, added);
                                            NodeRewriter.setPrimaryValue(4, shifted, added);
                                            break;
                                    }
                                }
                                added.kind = 1;
                                break;
                            case 138:
                                byte side = (byte) randomShort((short) 0, (short) 3);
                                int flip = 0;
                                // For each side, flip chooses between two argCount values and two
                                // sets of coordinates from anchor.
                                if (randomShort((short) 0, (short) 1) == 0)
                                    flip = 1;
                                Node anchor = (Node) added.slots[3];
                                switch (side) {
                                    case 0:
                                        added.argCount = (short) ((flip != 0) ? 1 : 3);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? getField7(anchor) : NodeRewriter.getFarSideX(anchor) - 1), added);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? NodeRewriter.getFifthValue(anchor) : (NodeRewriter.getFifthValue(anchor) - 1)), added);
                                        break;
                                    case 1:
                                        added.argCount = (short) ((flip != 0) ? 2 : 0);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? NodeRewriter.getFarSideX(anchor) : (NodeRewriter.getIntSlot0(3, anchor) - 1)), added);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? NodeRewriter.getFifthValue(anchor) : (NodeRewriter.getIntSlot0(2, anchor) + 1)), added);
                                        break;
                                    case 2:
                                        added.argCount = (short) ((flip != 0) ? 1 : 3);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? (NodeRewriter.getIntSlot0(4, anchor) + 1) : NodeRewriter.getIntSlot0(3, anchor)), added);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? (NodeRewriter.getIntSlot0(2, anchor) + 1) : NodeRewriter.getIntSlot0(2, anchor)), added);
                                        break;
                                    case 3:
                                        added.argCount = (short) ((flip != 0) ? 2 : 0);
                                        NodeRewriter.setPrimaryValue(1, (short) ((flip != 0) ? (getField7(anchor) + 1) : NodeRewriter.getIntSlot0(4, anchor)), added);
                                        NodeRewriter.setPrimaryValue(2, (short) ((flip != 0) ? (NodeRewriter.getFifthValue(anchor) - 1) : NodeRewriter.getIntSlot0(2, anchor)), added);
                                        break;
                                }
                                added.kind = 1;
                                break;
                        }
                        {
                            int primary = getPrimaryValue(added);
                            int secondary = getValueOrDefault(added);
                            {
                                boolean duplicate = false;
                                // A new node with the same primary value and value-or-default as
                                // an existing slot node is dropped instead of stored.
                                for (byte b = 0; b < NodeRewriter.getIntSlot0(1, node) && !duplicate; b++) {
                                    Node existing = ((Node[]) node.slots[3])[b];
                                    duplicate = (getPrimaryValue(existing) == primary && getValueOrDefault(existing) == secondary) ? true : false;
                                }
                                if (duplicate)
                                    added = null;
                            }
                        }
                        {
                            Node stored = added;
                            if (added != null) {
                                // The child built for the added node uses 94 when the opcode is 138 and 65
                                // otherwise.
                                if (added.opcode != 138) {
                                    Node child = new Node(added, 65);
                                    added.slots[5] = child;
                                } else {
                                    Node child = new Node(added, 94);
                                    added.slots[5] = child;
                                }
                                Node[] slotNodes = (Node[]) node.slots[3];
                                int slotCount = NodeRewriter.getIntSlot0(1, node);
                                // The slot count and the per-type count in slot 4 rise together,
                                // so slot 4 stays in step with the nodes actually stored.
                                setInt(1, slotCount + 1, node);
                                slotNodes[slotCount] = stored;
                                ((int[]) node.slots[4])[typeIndex]++;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Updates one node by opcode and recurses into child nodes held in slots. Unlisted opcodes
     * fall through to the counter logic in default.
     */
    public static void tick(Node node) {
        switch (node.opcode) {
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
                addToSlot(slot, amount, node);
            }
            break;
        case 37:
            if (node.slots[2] != null) {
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
                removeRandomSims(amount, node);
                setInt(4, amount + NodeRewriter.getIntSlot0(4, node), node);
                break;
            }
            // At most slot 3 sims come per tick (addCount), e.g. 10 pending at rate 4 adds 4 and
            // leaves 6.
            if (NodeRewriter.getIntSlot0(4, node) > 0) {
                int pending = NodeRewriter.getIntSlot0(4, node);
                int rate;
                if (pending < (rate = NodeRewriter.getIntSlot0(3, node))) {
                    rate = pending;
                }
                addCount(rate, node);
                setInt(4, NodeRewriter.getIntSlot0(4, node) - rate, node);
            }
            break;
        case 196:
            if (node.opcode != 187) {
                NodeRewriter.applyToChildren(node);
                break;
            }
            applyAdjustment(node);
            break;
        case 34: {
            Node panel = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
            Node budget = getBudget(panel);
            setInt(0, NodeRewriter.getIntSlot0(0, node) + 1, node);
            // A depth of 6 skips all resource changes for this node.
            if (6 != (byte) node.depth && NodeRewriter.getIntSlot0(2, node) != 0) {
                Node target = NodeRewriter.getStats(panel);
                addToSlot((byte) node.depth, NodeRewriter.getIntSlot0(2, node), target);
            }
            // Once the counter reaches slot 1, the whole remainder of slot 4 is spawned and slot 3
            // is taken back. Example: slot 4 = 10, slot 5 = 3, slot 1 = 3 spawns 3, 3, then 4.
            if (NodeRewriter.getIntSlot0(0, node) >= NodeRewriter.getIntSlot0(1, node)) {
                removeRandomSims(NodeRewriter.getIntSlot0(4, node), budget);
                if (6 != (byte) node.depth && NodeRewriter.getIntSlot0(3, node) != 0) {
                    Node target = NodeRewriter.getStats(panel);
                    addToSlot((byte) node.depth, -NodeRewriter.getIntSlot0(3, node), target);
                }
            } else {
                setInt(4, NodeRewriter.getIntSlot0(4, node) - NodeRewriter.getIntSlot0(5, node), node);
                removeRandomSims(NodeRewriter.getIntSlot0(5, node), budget);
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
                if (busy) {
                    available = 0;
                } else {
                    int sum = 0;
                    for (int index = 0; index < ((short[]) group.slots[5])[0]; index++) {
                        Node member = ((Node[][]) group.slots[4])[0][index];
                        int free;
                        if (isIdle(member)) {
                            free = getCapacity(member) - NodeRewriter.countLocals(member);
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
                    if (busy) {
                        jobs = 0;
                    } else {
                        jobs = 0;
                        for (int index = 0; index < ((short[]) workGroup.slots[5])[2]; index++) {
                            Node member = ((Node[][]) workGroup.slots[4])[2][index];
                            int free;
                            if (isIdle(member)) {
                                free = getCapacity(member) - NodeRewriter.countLocals(member);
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
                            if (NodeRewriter.getChildAt(index, town).occupant != null) {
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
                    int penalty = 100 - percentage((byte) 3, (Node) node.slots[1]);
                    Node target = NodeRewriter.getStats(node);
                    // The five ratings add at most their doubled sum / 500, e.g. each at 250 gives
                    // 2500 / 500 = 5. With percentage returning 90 the penalty is 10, so chance =
                    // 20 + 5 + 10 - 10 = 25.
                    chance = 20 + (0 + (NodeRewriter.getIntSlot6((byte) 0, target) * 2 + NodeRewriter.getIntSlot6((byte) 1, target) * 2
                            + NodeRewriter.getIntSlot6((byte) 2, target) * 2 + NodeRewriter.getIntSlot6((byte) 4, target) * 2
                            + NodeRewriter.getIntSlot6((byte) 3, target) * 2))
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
                    if (chance > 0 && NodeRewriter.rollBelow(chance)) {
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
            // The town's counters of the last step are cleared (resetTallies) before the
            // children tick; after the sims' income its sims' pass starts again (clearTree).
            NodeRewriter.resetTallies(getSprite(node));
            tick((Node) node.slots[8]);
            tick((Node) node.slots[1]);
            tick((Node) node.slots[5]);
            tick(getSprite(node));
            addFundsFromSecondGroup(node);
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
            // At step 15 the month ends (pruneNode) and the next one counts its steps from 0
            // (resetNode).
            if (NodeRewriter.getIntSlot0(2, node) >= 15) {
                NodeRewriter.pruneNode(node);
                NodeRewriter.resetNode(node);
            }
            Node handler = getRef5((Node) node.slots[6]);
            if (NodeRewriter.isAssigned(handler)) {
                Node owner = getNextSibling(handler);
                int level = NodeRewriter.getIntSlot0(3, node);
                int index = 0;
                int complete;
                // complete stays 1 only if all 11 entries pass
                while (true) {
                    if (index >= 11) {
                        complete = 1;
                        break;
                    }
                    if (!isRequirementMet((byte) index, owner)) {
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
            if (NodeRewriter.isRunning(node) || 2 == (byte) node.flags || 1 == (byte) node.flags) {
                setArrayEntry(0, getInt2(0, node) + 1, node);
            }
            Node panel = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
            // The panel sprite keeps following this node on every tick after the counter passes
            // a threshold drawn at each tick (0 to 2) while stage is 1.
            if (1 == (byte) node.flags && getInt2(0, node) >= randomShort((short) 0, (short) 2)) {
                Node sprite = getSprite(panel);
                moveTo(getPrimaryValue(node), getValueOrDefault(node), sprite);
            }
            // Only a running node switches to phase 4, once its counter reaches 45.
            if (NodeRewriter.isRunning(node) && 45 <= getInt2(0, node)) {
                NodeRewriter.setPhase((byte) 4, node);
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
                setVisible(false, (Node) NodeRewriter.getCurrentContext().slots[18]);
            }
            break;
        case 228:
            // Depth works as a once flag here too, this time for loading the asset from slots[6].
            if ((byte) node.depth == 0 && NodeRewriter.checkOperands((Node) node.slots[6])) {
                ImageAsset asset = (ImageAsset) getObject(0, (Node) node.slots[6]);
                node.slots[1] = asset;
                node.depth = 1;
                setVisible(false, (Node) NodeRewriter.getCurrentContext().slots[18]);
            }
            if (!NodeRewriter.hasValidHandler(node) && NodeRewriter.checkOperands(node)) {
                NodeRewriter.rewrite(node);
            }
            // New effects are only spawned when playSound is true. Existing effects below advance
            // either way.
            if (playSound) {
                Node children = getChildrenNode(NodeRewriter.getActiveChild());
                int count;
                if (busy) {
                    count = 0;
                } else {
                    count = getTableInt(0, children);
                }
                int total = count;
                if (count > 0) {
                    Node[] entries = takeItems(children);
                    if (NodeRewriter.isMovable(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                        for (int index = 0; index < total; index++) {
                            Node entry = entries[index];
                            int tileX = getPrimaryValue(entry);
                            int tileY = getValueOrDefault(entry);
                            // isometric screen position of the tile
                            int screenX = tileX * 16 - tileY * 7;
                            int screenY = tileX * 4 + tileY * 14;
                            short typeId = getCount(entry);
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
                                setShorts(firstShape, first);
                                initNode(bounds, NodeRewriter.getIntSlot0(0, first), first);
                                initNode((Node) first.slots[1], 2, first);
                                NodeRewriter.linkNode(first, group);
                                short[] secondShape = (short[]) getObject(1, shapes);
                                Node second = new Node(135);
                                setShorts(secondShape, second);
                                initNode(bounds, NodeRewriter.getIntSlot0(0, second), second);
                                initNode((Node) second.slots[1], 5, second);
                                NodeRewriter.linkNode(second, group);
                                short[] thirdShape = (short[]) getObject(2, shapes);
                                Node third = new Node(135);
                                setShorts(thirdShape, third);
                                initNode(bounds, NodeRewriter.getIntSlot0(0, third), third);
                                // Of the three shapes sharing one bounds node, only the third
                                // starts hidden.
                                setVisible(false, third);
                                initNode((Node) third.slots[1], 1, third);
                                NodeRewriter.linkNode(third, group);
                                setInt(2, 0, group);
                                NodeRewriter.completeNode(group);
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
                if (NodeRewriter.isMovable(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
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
                                            if (NodeRewriter.lookupTable(row, column, 0, effect) <= frame) {
                                                setArrayCell(row, column, 0, frame, effect);
                                            } else {
                                                setArrayCell(row, column, 0, 6, effect);
                                                front = -1;
                                            }
                                            if (NodeRewriter.lookupTable(row, column, 1, effect) <= back) {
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
                            update(elapsed, tick, group);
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
    private static boolean routeEvent(Node node, int threadId, int triggerType, Node currentNode) {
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
            return applyAction(node, threadId, triggerType, currentNode);
        case 23:
        case 48:
        case 173:
            // The child in slots[10] is offered the event before the node itself. A true from it
            // short-circuits applyAction.
            if (currentNode.slots[10] != null && routeEvent(node, threadId, triggerType, (Node) currentNode.slots[10])
                    || applyAction(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 30:
        case 89: {
            boolean handled = applyAction(node, threadId, triggerType, currentNode);
            // This fallback runs only when applyAction declined. Choice 5 marks opcode 30 as selected,
            // and any other choice clears it.
            if (!handled && node instanceof Node && isAncestor(node.opcode, (short) 134) && threadId == -128 && triggerType == 1) {
                int choice = toSelectionIndex((byte) NodeRewriter.getShortSlot0(8, node));
                // The highlighted language is kept in int 4 (setSlot, int 3, is the stage that the
                // screen switcher builds and tears the screen down by).
                setInt(4, choice, currentNode);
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
            return hitsAny(node, threadId, triggerType, currentNode);
        case 52: {
            boolean handled;
            if (1 == threadId && triggerType == 0) {
                Node picker = (Node) currentNode.slots[4];
                picker.slots[1] = null;
                setInt(0, -1, picker);
                setVisible(false, currentNode);
                // Choice 9 clears the picker and disables the node but opens nothing. It is still
                // reported as handled.
                if (NodeRewriter.getIntSlot0(2, currentNode) != 9) {
                    int choice = NodeRewriter.getIntSlot0(2, currentNode);
                    Node layer = NodeRewriter.getPrimaryTarget(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                    switch (choice) {
                    // Choices 0 to 2 only set a mode and open page 2. The rest flush the layer
                    // first.
                    case 0:
                        setCode((short) 2, getChildrenNode(NodeRewriter.getActiveChild()));
                        runOpcode((byte) 2, (Node) currentNode.slots[1]);
                        break;
                    case 1:
                        setCode((short) 0, getChildrenNode(NodeRewriter.getActiveChild()));
                        runOpcode((byte) 2, (Node) currentNode.slots[1]);
                        break;
                    case 2:
                        setCode((short) 1, getChildrenNode(NodeRewriter.getActiveChild()));
                        runOpcode((byte) 2, (Node) currentNode.slots[1]);
                        break;
                    case 3:
                        flushLayer(layer);
                        runOpcode((byte) 14, (Node) currentNode.slots[1]);
                        break;
                    // Command 4 is dispatched before the layer is flushed.
                    case 4:
                        NodeRewriter.dispatchCommand(4, getOwner(NodeRewriter.getCurrentContext()));
                        flushLayer(layer);
                        break;
                    case 5:
                        flushLayer(layer);
                        runOpcode((byte) 15, (Node) currentNode.slots[1]);
                        break;
                    case 6:
                        flushLayer(layer);
                        runOpcode((byte) 3, (Node) currentNode.slots[1]);
                        break;
                    case 7:
                        flushLayer(layer);
                        runOpcode((byte) 16, (Node) currentNode.slots[1]);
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
            if (currentNode.slots[14] != null && routeEvent(node, threadId, triggerType, (Node) currentNode.slots[14])
                    || hitsAny(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 79:
            // Thread 1 (its timer 33 ran out) puts the bank panel back to idle first (resetSlot:
            // state 4), and the event then goes to slots[5] whatever the thread.
            if (threadId == 1) {
                NodeRewriter.resetSlot(currentNode);
            }
            return routeEvent(node, threadId, triggerType, (Node) currentNode.slots[5]);
        case 85:
            // Acts only on thread -127 with trigger 1 while kind is 0, but always returns false,
            // so the event is never reported as handled here.
            // The list's selection moved while the list is up (its stage 3, isReady; isReadyFor
            // reads a loader's scenario, which a 85 has not).
            if (threadId == -127 && 1 == triggerType && NodeRewriter.isReady(currentNode) && (byte) currentNode.kind == 0) {
                int index = NodeRewriter.getSelectedIndex(getFocusParent(currentNode));
                short state = ((short[]) ((Node) currentNode.slots[4]).slots[1])[index];
                Node owner = (Node) currentNode.slots[6];
                if (!NodeRewriter.isHidden(owner)) {
                    byte kind = (byte) owner.kind;
                    ((int[]) NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).slots[8])[kind] = index;
                }
                if (state != ((short[]) currentNode.slots[3])[0]) {
                    cellOp(state, currentNode);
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
            return routeEvent(node, threadId, triggerType, (Node) currentNode.slots[5]);
        case 121: {
            boolean handled;
            // With no child in slots[1], the target is left untouched as well.
            if (currentNode.slots[1] == null) {
                handled = false;
            } else {
                Node target = (Node) currentNode.slots[0];
                if ((threadId == -120 || threadId == -125) && target.slots[7] != null) {
                    // Trigger 2 sets the target's state (short 6) to 0 and trigger 1 to 1
                    // (setSelected). Both then clear the link and slots[8]; other triggers change
                    // nothing.
                    if (triggerType == 2) {
                        setSelected(false, target);
                        attachChild(null, target);
                        target.slots[8] = null;
                    } else if (triggerType == 1) {
                        setSelected(true, target);
                        attachChild(null, target);
                        target.slots[8] = null;
                    }
                }
                if (!routeEvent(node, threadId, triggerType, (Node) currentNode.slots[1])) {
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
                setVisible(true, (Node) currentNode.slots[2]);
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
            // Always returns false, even after applying the selection. The panel is up at its stage
            // 3 (NodeRewriter.isReady, as its handleKey asks; isReadyFor asks a loader's slots[5]).
            if (NodeRewriter.isReady(currentNode) && NodeRewriter.hasLinkedChild(currentNode)) {
                if (threadId == -128 && triggerType == 1) {
                    fillPanel(getFocusParent(currentNode));
                    currentNode.depth = 1;
                }
            }
            return false;
        case 227:
            if (threadId == -128 && triggerType == 1) {
                NodeRewriter.updateScreen(currentNode);
            }
            if (currentNode.slots[10] != null && routeEvent(node, threadId, triggerType, (Node) currentNode.slots[10])
                    || applyAction(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 230:
            if (currentNode.slots[12] != null && routeEvent(node, threadId, triggerType, (Node) currentNode.slots[12])
                    || applyAction(node, threadId, triggerType, currentNode)) {
                return true;
            }
            return false;
        case 237:
            if (currentNode.slots[11] != null && routeEvent(node, threadId, triggerType, (Node) currentNode.slots[11])
                    || applyAction(node, threadId, triggerType, currentNode)) {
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
        int length = 0;

        while (bytes[length] != 0) {
            ++length;
        }

        return length;
    }
    // ========================================================
    // Opcode dispatch
    // ========================================================

    public static void runOpcode(byte opcode, Node node) {
        // Only opcode 80 nodes take the full dispatch. Others react only to 11, 12 and 13, and
        // opcode 44 ignores all of them.
        if (node.opcode != 80) {
            if (node.opcode != 44) {
                switch (opcode) {

                case 11: // '\013'
                case 13: // '\r'
                    if (node.slots[8] != null) {
                        NodeRewriter.removeFromOwner((Node) node.slots[8],
                                (Node) node.slots[11]);
                        dispose((Node) node.slots[8]);
                        node.slots[8] = null;
                        NodeRewriter.setMode(20, node);
                    }
                    break;

                default:
                    break;

                case 12: // '\f'
                    NodeRewriter.refresh(node);
                    NodeRewriter.dispatchCommand(-104, node);
                    break;
                }
            }
            return;
        }
        // While suspended is set, opcode 80 nodes drop every opcode. This also means the suspended
        // test in the 14–16 branch never sees it set.
        if (suspended)
            return;
        Node status = (Node) node.slots[15];
        Node layer = NodeRewriter.getPrimaryTarget(status);
        Node target = NodeRewriter.resolveTarget(status);
        // emit defers emitOperands to the end so each call emits at most once. Case 10 emits
        // directly, and case 11 relies on the nested opcode 1 call to emit.
        boolean emit = false;
        switch (opcode) {

        case 0: // '\0'
            clearOverlay(node);
            emit = true;
            break;

        case 1: // '\001'
            node.slots[9] = new Node(node,
                    NodeRewriter.isSingleChild(target), 52);
            NodeRewriter.addToList((Node) node.slots[9], node);
            emit = true;
            break;

        case 2: // '\002'
            clearOverlay(node);
            createSubnode((byte) 0, null, node);
            emit = true;
            break;

        case 3: // '\003'
            clearOverlay(node);
            createSubnode((byte) 1, findRootNode(target), node);
            emit = true;
            break;

        case 4: // '\004'
            // Detach comes before dispose, and the slot is cleared last so later opcodes see no
            // stale child.
            NodeRewriter.removeFromOwner((Node) node.slots[16], node);
            dispose((Node) node.slots[16]);
            node.slots[16] = null;
            if (!NodeRewriter.isLocked(getRef3(status))) {
                if (!checkFlag((byte) 0, NodeRewriter.getSidePanel(NodeRewriter.getCurrentContext())))
                    emit = true;
                // The city's state 0 (its argCount, as NodeRewriter.setState keeps it) with its
                // state machine (101, getZone) back in state 0 triggers the opcode 5 teardown
                // inside this call. The machine is ready as a panel is by its flags alone; it
                // holds no ints for isReady's stage.
                if (getCount(getRef3(status)) == 0
                        && (byte) ((Node) getRef3(status).slots[3]).flags == 0)
                    runOpcode((byte) 5, node);
                Node scenario = getRef5(NodeRewriter.getStatusPanel(NodeRewriter
                        .getCurrentContext()));
                // A decided scenario leaves the city once its state machine has shown the
                // scenario's panels (syncPalette: states 5 to 8 or 9 to 12) and ended (19).
                if (NodeRewriter.hasResult(scenario)
                        && isDecided(getNextSibling(scenario))
                        && (byte) ((Node) getRef3(status).slots[3]).flags == 19)
                    NodeRewriter
                            .forwardCommand(
                                    CityLogic.isLarge(getNextSibling(scenario)) ? 5
                                            : 10,
                                    getOwner(NodeRewriter.getCurrentContext()));
            }
            if (NodeRewriter.isComplete(getRef3((Node) node.slots[15])))
                NodeRewriter.finish(true, node);
            break;

        case 5: // '\005'
            Node root = findRoot(getRef3((Node) node.slots[15]));
            root.flags = NodeRewriter.computeFlags(root);
            NodeRewriter.rebuild(node);
            Node zone = NodeRewriter.getZone(getRef3(
                    (Node) node.slots[15]));
            releaseRef(getNext(zone));
            releaseRef(NodeRewriter.getBuffer(zone));
            clearFirst(NodeRewriter.getHandle(zone));
            break;

        case 6: // '\006'
            if (!NodeRewriter.isLocked(getRef3(status)))
                runOpcode((byte) 5, node);
            NodeRewriter.removeFromOwner((Node) node.slots[19], node);
            dispose((Node) node.slots[19]);
            node.slots[19] = null;
            emit = true;
            break;

        case 7: // '\007'
            NodeRewriter
                    .confirm((Node) NodeRewriter.getSidePanel(NodeRewriter.getCurrentContext()).slots[0]);
            NodeRewriter.dismiss(node);
            releaseHandles((Node) node.slots[12]);
            emit = true;
            break;

        case 8: // '\b'
            // The hint of the bank closed: 6 + the bank's row, int 0 of the context's table
            // (77), which the bank (79) shows.
            tryShowHint((byte) (6 + getTableInt(0,
                    NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()))), node);
            break;

        case 9: // '\t'
            tryShowHint(
                    (byte) (NodeRewriter.isActive(getSibling(NodeRewriter
                            .getPrimaryTarget((Node) node.slots[15]))) ? 2 : 1),
                    node);
            break;

        case 10: // '\n'
            emitOperands(node);
            break;

        case 11: // '\013'
            NodeRewriter.cancel(node);
            runOpcode((byte) 1, node);
            break;

        case 12: // '\f'
            if (NodeRewriter.isSingleChild(target)) {
                Node sprite = getSprite(getRef3(status));
                Node mover = getRef0(sprite);
                if (NodeRewriter.canMove(mover)) {
                    Node rootCell = findRootNode(target);
                    // The cell coordinates are read before computeValue and addBuilding run.
                    // Slot 2 of target and its ints 0 and 1 are then reset from the cell at those
                    // coordinates.
                    int cellX = getPrimaryValue(rootCell);
                    int cellY = getValueOrDefault(rootCell);
                    computeValue(sprite);
                    addBuilding(NodeRewriter.getFirstShort(getRef0(sprite)),
                            cellX, cellY, sprite);
                    updateSprite(mover);
                    Node cell = NodeRewriter.cellAt(cellX, cellY, layer);
                    target.slots[2] = cell;
                    setInt(0, getPrimaryValue((Node) target.slots[2]),
                            target);
                    setInt(1, getValueOrDefault((Node) target.slots[2]),
                            target);
                }
            } else {
                findFreeSpot(layer);
                NodeRewriter.finish(false, node);
            }
            break;

        case 13: // '\r'
            NodeRewriter.cancel(node);
            emit = true;
            break;

        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
            clearOverlay(node);
            byte variant = 2;
            if (!suspended)
                switch (opcode) {

                // Opcode 16 maps to 1, 15 to 0 and 14 to 2 before the child is built.
                case 16: // '\020'
                    variant = 1;
                    break;

                default:
                    variant = 3;
                    break;

                case 14: // '\016'
                    variant = 2;
                    break;

                case 15: // '\017'
                    variant = 0;
                    break;
                }
            node.slots[18] = new Node(node, variant, 202);
            NodeRewriter.addToList((Node) node.slots[18], node);
            emit = true;
            break;
        }
        if (emit)
            emitOperands(node);
    }

    // ========================================================
    // State refresh
    // ========================================================

    public static void refreshState(Node node) {
        // slots[3] caches the last shown value of stats 0–9, and only changed stats are redrawn.
        boolean framesChanged = false;
        int barsChanged = 0;
        for (int j = 0; j <= 4; j++) {
            int value = NodeRewriter
                    .getStat((byte) j, getRef3(NodeRewriter
                            .getStatusPanel(NodeRewriter.getCurrentContext())));
            if (value != ((int[]) node.slots[3])[j]) {
                Node display = (Node) node.slots[1];
                NodeRewriter.selectFrame(findFirstAbove(((Node[]) display.slots[9])[0],
                        value), ((Node[]) display.slots[10])[j]);
                ((int[]) node.slots[3])[j] = value;
                framesChanged = true;
            }
        }

        if (framesChanged)
            releaseHandles(node);
        Node city = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
        int stat5 = NodeRewriter.getStat((byte) 5, city);
        boolean stat5Changed = false;
        if (stat5 != ((int[]) node.slots[3])[5]) {
            addEntry(stat5, (Node) node.slots[1]);
            ((int[]) node.slots[3])[5] = stat5;
            stat5Changed = true;
        }
        int stat6 = NodeRewriter.getStat((byte) 6, city);
        if (stat5Changed
                || stat6 != ((int[]) node.slots[3])[6]) {
            Node display = (Node) node.slots[1];
            // Stat 6 is divided by stat 5, for example 250 / 5 = 50. A zero divisor shows 0
            // instead of failing.
            int ratio = stat5 == 0 ? 0 : stat6 / stat5;
            int frameSlot = NodeRewriter.getIntSlot6(3, display);
            NodeRewriter
                    .selectFrame(
                            findFirstAbove(((Node[]) display.slots[9])[1], ratio),
                            ((Node[]) display.slots[10])[frameSlot]);
            ((int[]) node.slots[3])[6] = stat6;
            barsChanged = 1;
        }
        // Stats 7–9 go to bars 2–4. While stat 5 is 0 the bars are redrawn every call and forced
        // to 0.
        for (int stat = 7; stat <= 9; stat++) {
            int value = NodeRewriter.getStat((byte) stat, city);
            if (stat5Changed
                    || value != ((int[]) node.slots[3])[stat]
                    || stat5 == 0) {
                if (stat5 > 0)
                    NodeRewriter.setBar((byte) (stat - 5), value,
                            (Node) node.slots[1]);
                else
                    NodeRewriter.setBar((byte) (stat - 5), 0,
                            (Node) node.slots[1]);
                ((int[]) node.slots[3])[stat] = value;
                barsChanged = 1;
            }
        }

        if (barsChanged != 0)
            releaseHandles(node);
        int level = NodeRewriter
                .getIntSlot0(1,
                        findRoot(getRef3(NodeRewriter
                                .getStatusPanel(NodeRewriter.getCurrentContext()))));
        // The level is clamped to -100..100 before it is compared with the stored value, so
        // out-of-range stats do not cause repeated redraws.
        if (level < -100)
            level = -100;
        else if (level > 100)
            level = 100;
        if (level != NodeRewriter.getIntSlot0(0, node)) {
            NodeRewriter.setLevel(level, (Node) node.slots[1]);
            setInt(0, level, node);
            releaseHandles(node);
        }
        // A nonzero depth marks the front as done, and the rest runs only until depth is set to 1.
        if (node.depth != 0)
            return;
        Node currentCity = getRef3(
                NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
        Node zoneNext = getNext(NodeRewriter.getZone(currentCity));
        Node root = findRoot(currentCity);
        Node display = (Node) node.slots[1];
        if (!isIncomplete(display)) {
            Node chooser = (Node) currentCity.slots[5];
            if (chooser.slots[2] != null) {
                byte entryId = (byte) ((Node) chooser.slots[2]).depth;
                if (entryId == 6)
                    node.depth = 1;
                else
                    applyEntry(entryId, display);
            } else if ((byte) zoneNext.depth != 6) {
                applyEntry((byte) zoneNext.depth, display);
            } else if (findRoot(currentCity).depth != 0) {
                byte index = (byte) (hasPendingWork(root) ? 0 : 1);
                NodeRewriter.onChildAttached(((Node[]) display.slots[13])[index],
                        (Node) display.slots[17]);
                // Short 6 is capped at 2 here.
                if (2 < (byte) NodeRewriter.getShortSlot0(6, display))
                    NodeRewriter.setPrimaryValue(6, (short) 2, display);
            }
        }
        if (isIncomplete(display)) {
            node.depth = 1;
            NodeRewriter.show((Node) display.slots[18]);
            setRow((byte) NodeRewriter.getShortSlot0(6, display), display);
            Node context = NodeRewriter.getCurrentContext();
            update(0, (byte) NodeRewriter.getShortSlot0(6, display), context);
            NodeRewriter.hide((Node) display.slots[18]);
            NodeRewriter.setEnabled(false, node);
        }
    }

    // ========================================================
    // Value reading
    // ========================================================

    /**
     * Reads a value from the stream node: 0 introduces a new value of the
     * given (or read) kind, 1 stands for null, anything else refers back to
     * an earlier value.
     */
    public static Object readValue(byte type, boolean readType, boolean flag,
            Node node) {
        // Ref 0 reads a new value, 1 means null, and 2 or more refers back to a value already
        // read.
        short ref = NodeRewriter.readShort(node);
        Object value;
        if (ref == 0) {
            byte kind = type;
            if (readType)
                kind = readByte(node);
            // The table index is reserved before the contents are read. Nested values (shape
            // coords, binding ids and target) therefore get later indexes than their container,
            // and the container is stored only after they return.
            int index = NodeRewriter.getIntSlot0(2, node);
            setInt(2, index + 1, node);
            Object[] values = (Object[]) node.slots[5];
            Object created;
            switch (kind) {

            case -4:
                created = new Short(NodeRewriter.readShort(node));
                break;

            case -3:
                created = new Byte(readByte(node));
                break;

            case -2:
                created = new Boolean(hasByteFlag(node));
                break;

            case 1: {
                Node child = new Node(170);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 2: {
                ImageAsset block = new ImageAsset();
                created = block;
                block.read(node);
                break;
            }

            case 3:
                // The length is derived from the count read here: a count of 10 reads 10 * 3 + 4 =
                // 34 bytes.
                created = readBytes(NodeRewriter.readShort(node) * 3 + 4, node);
                break;

            case 4: {
                Layout shape = new Layout(0);
                created = shape;
                shape.coords = (short[]) readValue((byte) 5, false, false, node);
                shape.table = new short[NodeRewriter.readInt(node)];
                shape.table[0] = NodeRewriter.readShort(node);
                break;
            }

            case 5:
                // The count is multiplied by 8, so a count of 4 reads 32 shorts. Kind 18 below
                // reads the count unscaled.
                created = readShortArray(NodeRewriter.readShort(node) << 3, node);
                break;

            case 6: {
                DataTable table = new DataTable();
                created = table;
                table.read(node);
                break;
            }

            case 7: {
                Node child = new Node(145);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 8: {
                Node child = new Node(184);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 9: {
                Node child = new Node(32);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 10: {
                Node child = new Node(134);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 11: {
                Node child = new Node(7);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 12: {
                FrameData binding = new FrameData();
                created = binding;
                binding.frames = (short[]) readValue((byte) 5, false, false, node);
                binding.image = (ImageAsset) readValue((byte) -21, true, false, node);
                break;
            }

            case 13: {
                Node child = new Node(81);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 14: {
                Layout shape = new Layout(4);
                created = shape;
                if (shape.kind != 4)
                    setMimeType(node, shape);
                else
                    loadLayout(node, shape);
                break;
            }

            case 15: {
                Node child = new Node(70);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 16: {
                Node child = new Node(149);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 17: {
                Node child = new Node(135);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 18:
                created = readShortArray(NodeRewriter.readShort(node), node);
                break;

            case 19: {
                Node child = new Node(207);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 20: {
                Node child = new Node(163);
                created = child;
                NodeRewriter.prepareOperands(node, child);
                break;
            }

            case 21:
                created = new Integer(NodeRewriter.readInt(node));
                break;

            case 22: {
                Layout shape = new Layout(3);
                created = shape;
                if (shape.kind != 4)
                    setMimeType(node, shape);
                else
                    loadLayout(node, shape);
                break;
            }

            case 23:
                created = readBytes(NodeRewriter.readInt(node), node);
                break;

            // An unknown kind still uses up a table index, and that slot holds null.
            default:
                created = null;
                break;
            }
            values[index] = created;
            value = created;
        } else if (ref == 1) {
            value = null;
        } else {
            // A back-reference counts from 2, so ref 5 means offset 3. The parts in slots[3] are
            // searched in order, each holding getIntSlot0(3) values. With a first part of 2 values,
            // offset 3 becomes offset 1 in the next part. Only after every part is passed does the
            // offset index this node's own table.
            short offset = (short) (ref - 2);
            int count = NodeRewriter.getIntSlot0(5, node);
            for (int i = 0; i < count; i++) {
                Node part = ((Node[]) node.slots[3])[i];
                if (part != null) {
                    if (offset < NodeRewriter.getIntSlot0(3, part))
                        return ((Object[]) part.slots[4])[offset];
                    offset -= NodeRewriter.getIntSlot0(3, part);
                }
            }
            if (offset < NodeRewriter.getIntSlot0(4, node))
                value = ((Object[]) node.slots[5])[offset];
            else
                value = null;
        }
        return value;
    }

    // ========================================================
    // Event processing
    // ========================================================

    /**
     * Handle events on a node.
     */
    private static boolean handleEvent(Node node, int code, int arg,
            Node context) {
        switch (context.opcode) {

        case 217:
            switch (code) {

            case -119:
                NodeRewriter.setAttachment(null, node);
                return true;

            case -118:
                Node current = NodeRewriter.getCurrentContext();
                byte mode = (byte) NodeRewriter.getShortSlot0(9, current);
                // Mode 1 in short 9 takes the chain head from the current node's slot 7; other
                // modes use context's own link.
                Node head = mode != 1 ? (Node) context.slots[5]
                        : (Node) current.slots[7];
                if (head != null) {
                    Node carried = null;
                    // An attachment is carried over to context only when context has none, and it
                    // is taken from head before head is processed.
                    if (getAttachment(context) == null)
                        carried = getAttachment(head);
                    if (mode == 1) {
                        dispatch(head, -117, -1, context);
                        current.slots[7] = context;
                    } else if (mode == 2)
                        NodeRewriter.setAttachment(null, head);
                    if (carried != null)
                        NodeRewriter.setAttachment(carried, context);
                }
                refreshLink(current);
                NodeRewriter.invalidate(context);
                // Short 9 is reset so the next -118 starts from mode 0.
                NodeRewriter.setPrimaryValue(9, (short) 0, current);
                return true;

            case -116:
                if (context.slots[5] != null) {
                    NodeRewriter.setAttachment(null, context);
                    dispatch(node, code, arg,
                            (Node) context.slots[5]);
                } else {
                    Node ctx = NodeRewriter.getCurrentContext();
                    dispatch((Node) ctx.slots[7], -117, -1, context);
                    ctx.slots[7] = context;
                    NodeRewriter.setPrimaryValue(9, (short) 0, ctx);
                    Node ctxAfter = NodeRewriter.getCurrentContext();
                    Node chainHead = (Node) ctxAfter.slots[7];
                    Node chainLink = (Node) chainHead.slots[5];
                    if (chainLink != null) {
                        Node ctxAgain = NodeRewriter.getCurrentContext();
                        NodeRewriter.setPrimaryValue(9, (short) 1, ctxAgain);
                        NodeRewriter.invalidate(ctxAgain);
                        dispatch((Node) ctxAgain.slots[7], -118, -3, chainLink);
                    } else {
                        NodeRewriter.invalidate(ctxAfter);
                        ctxAfter.slots[7] = null;
                        NodeRewriter.setAttachment(null, chainHead);
                    }
                }
                return true;

            case -117:
                Node next;
                // Each link in slots[5] is cleared before -119 is passed along, so the chain from
                // node up to context is taken apart one step at a time.
                for (Node link = node; link != context; link = next) {
                    next = (Node) link.slots[5];
                    link.slots[5] = null;
                    dispatch(link, -119, -1, next);
                }
                return true;
            }
            break;

        case 32:
        case 70:
            if (code == -115) {
                selectItem(context);
                return true;
            }
            if (code == -128) {
                if (context.slots[7] != null) {
                    setHighlighted(arg != 0, (Node) context.slots[7]);
                    setHighlighted(arg != 0, (Node) context.slots[8]);
                }
            } else if (code >= -122 && code <= -120) {
                byte step = 0;
                // With short 5 set, params 1 and 2 step back and forward; otherwise params 3 and 4
                // do.
                if (NodeRewriter.getShortSlot0(5, context) != 0) {
                    if (arg == 1)
                        step = -1;
                    else if (arg == 2)
                        step = 1;
                } else if (arg == 3)
                    step = -1;
                else if (arg == 4)
                    step = 1;
                if (step != 0) {
                    // An empty list (getSlotInt(1) <= 0) still consumes the event.
                    if (getSlotInt(1, context) <= 0)
                        return true;
                    if (context.slots[7] != null) {
                        Node indicator = step != 1 ? (Node) context.slots[8]
                                : (Node) context.slots[7];
                        // -122 passes false, while -121 and -120 pass true. Only -120 scrolls.
                        setPressed(code != -122, indicator);
                    }
                    if (code == -120)
                        if (context.opcode != 70)
                            NodeRewriter.moveSelection(
                                    step, true, context);
                        else
                            NodeRewriter.moveSelection(
                                    step, true, context);
                    return true;
                }
                boolean found = false;
                if (context.opcode == 70)
                    for (int i = 0; i < getSlotInt(1, context) && !found; i++) {
                        Node item = ((Node[]) context.slots[6])[i];
                        // Items are matched by their short 9 against arg. The first match wins
                        // and ends the search.
                        if (((NodeRewriter.getShortSlot0(5, item) != 0) || (NodeRewriter.getShortSlot0(8, context) == 0))
                                && arg == (byte) NodeRewriter.getShortSlot0(9, item)) {
                            setMode(i, true, context);
                            setPressed(code != -122, item);
                            found = true;
                        }
                    }
                if (found)
                    return true;
            }
            break;

        case 134:
            if (code >= -122 && code <= -120 && arg == 5) {
                setPressed(code != -122, context);
                return true;
            }
            break;
        }
        return false;
    }

    // ========================================================
    // Layout computation
    // ========================================================

    public static void layoutNode(int velocityX, int velocityY,
            int optimizedPass, boolean snap, Node node) {
        // The four calls give the screen extent of the footprint. optimizedPass widens it from
        // (velocityX, velocityY) back toward lower indexes.
        int outerScreenX = axisOffset(velocityX - (optimizedPass - 1),
                velocityY + 1, node);
        int outerScreenY = dataSelect(velocityX - (optimizedPass - 1),
                (velocityY - optimizedPass) + 1, node);
        int outerScreenMaxX = axisOffset((velocityX + 1),
                (velocityY - optimizedPass) + 1, node);
        int outerScreenMaxY = dataSelect((velocityX + 1), velocityY + 1,
                node);

        int extentHeight = outerScreenMaxY - outerScreenY;
        // centreX is the horizontal centre and centreY below is the vertical centre of that extent.
        int centreX = outerScreenX + ((outerScreenMaxX - outerScreenX) / 2);

        int worldW = 88;
        if (node.opcode == 20 || node.opcode == 60) {
            // getIntSlot0(11) scales 176 as a 16.16 fraction: 0x8000 (0.5) gives 88, the same as the
            // default.
            worldW = ((NodeRewriter.getIntSlot0(11, node) * 176) >> 16);
        }
        // The result is kept in 16.16 fixed point, so screen values must stay within about ±32767
        // to survive the shift.
        int targetX = (centreX - worldW) << 16;

        int centreY = outerScreenY + (extentHeight / 2);
        int worldH = 0;
        if (node.opcode == 20 || node.opcode == 60) {
            worldH = ((NodeRewriter.getIntSlot0(12, node) * computeOffsetY(node)) >> 16);
        } else {
            worldH = (computeOffsetY(node) / 2);
        }
        // Opcode 83 is lifted by 79 instead of 15.
        int localH = 15;
        if (node.opcode == 83) {
            localH = 79;
        }
        int targetY = (centreY - worldH - localH) << 16;

        boolean needsMove = true;

        if (node.opcode == 20) {
            // For opcode 20 a move is needed only once the box leaves the margins: x must stay
            // between 8 and 168 of the view, and y must stay 7 inside the top and bottom bounds.
            needsMove = !((outerScreenMaxX - getAdjustedHigh(node)) < 168
                    && (outerScreenX - getAdjustedHigh(node)) > 8
                    && (outerScreenMaxY - NodeRewriter.getSizeWithPad(node)) < (NodeRewriter.getSpan((Node) node.slots[1]) - 7)
                    && (outerScreenY - NodeRewriter.getSizeWithPad(node)) > (getCount((Node) node.slots[1]) + 7));
        }

        // snap jumps straight to the target without starting a move.
        if (snap) {
            setInt(3, targetX, node);
            setInt(4, targetY, node);
        } else if (needsMove) {
            int dx = targetX - NodeRewriter.getIntSlot0(3, node);
            if (dx < 0)
                dx = -dx;
            int dy = targetY - NodeRewriter.getIntSlot0(4, node);
            if (dy < 0)
                dy = -dy;
            int distance = dx + dy;
            // A move starts only when the Manhattan distance to the new target exceeds getIntSlot0(9).
            // Smaller changes leave the stored velocity and target as they are.
            if (distance > NodeRewriter.getIntSlot0(9, node)) {
                // The step budget getIntSlot0(10) is split between the axes in proportion to their
                // distance. With a budget of 2.0 (0x20000), dx 3.0 and dy 1.0, the sum is 4.0,
                // giving x 1.5 and y 0.5. Both results are non-negative because dx and dy were
                // made absolute.
                setInt(1, (int) (((long) (int) ((long) NodeRewriter.getIntSlot0(10, node)
                                * dx >> 16) << 16) / distance), node);
                setInt(2, (int) (((long) (int) ((long) NodeRewriter.getIntSlot0(10, node)
                                * dy >> 16) << 16) / distance), node);
                setInt(7, targetX, node);
                setInt(8, targetY, node);
                setMode((byte) 1, node);
            }
        }
    }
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
        setInt(1, packPair(src), result);
        setInt(2, readByte(src), result);
        setInt(3, packPair(src), result);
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
        NodeRewriter.restoreCounters(secondary);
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
                for (int i = 0; i < 3; i++) {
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
            for (int i = 0; i < 10; i++) {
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
        // loadCatalog must run before readSimPool, which reads the stream after it and takes
        // the generated node as input.
        nav.slots[0] = loadCatalog(src, result, grandParent);
        nav.slots[1] = NodeRewriter.readSimPool(src, (Node) nav.slots[0]);
        result.slots[2] = nav;
        // The tail is read last because it follows everything above in the stream.
        result.slots[3] = readNode(src);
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
                    Node variants = NodeRewriter.getFooter(context);
                    // Nothing is unloaded or rebuilt when the table already holds this variant, so
                    // a repeated call is a no-op.
                    if (variant != NodeRewriter.getIntSlot0(3, variants)) {
                        // The old entry is unloaded before the variant number changes, then the
                        // new one is loaded under the new number. Swapping these steps would act
                        // on the wrong entry.
                        NodeRewriter.unloadEntry(6, variants);
                        NodeRewriter.clearResources(node);
                        setInt(3, variant, variants);
                        Node loaded = NodeRewriter.createNode(6, variants);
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
                Node variants = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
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
            Node variants = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
            int variant = 14 + offset;
            // Opcode 228 holds two independent variants, 14 + offset in slot 0 and 18 + offset in
            // slot 2. Each one is reloaded only if it differs.
            if (variant != NodeRewriter.getIntSlot0(0, variants)) {
                NodeRewriter.resetEntries(node);
                NodeRewriter.unloadEntry(11, variants);
                releaseInto((Node) node.slots[3], variants);
                setInt(0, variant, variants);
                Node loaded = NodeRewriter.createNode(11, variants);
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
                Node loaded = NodeRewriter.createNode(17, variants);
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
        Node context = NodeRewriter.getCurrentContext();
        Node popup = getRef5(NodeRewriter.getStatusPanel(context));
        boolean secondary = NodeRewriter.isAssigned(popup);
        int result = 2;
        if (item.depth == 0) {
            short attr = ((Node[])context.slots[13])[4].depth;
            // With attr zero, the item must also pass rollBelow(20) and later rollBelow(50). With
            // attr set, the thresholds are skipped and rollBelow(100) is used instead.
            boolean okA = (attr != 0) || NodeRewriter.rollBelow(20);
            boolean okB = okA;

            if (secondary && okA) {
                Node other = NodeRewriter.getStatusPanel(context);
                Node targetNode = getRef3(other);
                int targetValue = getIndexValue(targetNode);
                Node search = getTarget(popup);
                // Under a deferred handler, the target's width must also be more than 5 below the
                // search node's base stat. Example: a base stat of 30 allows widths up to 24.
                okB = targetValue < getBaseStat(search) - 5;
            }
            if (okB) {
                int threshold = (attr != 0) ? 100 : 50;
                // The cooldown (slot 0, 3 at the start, 7 after an event) counts down by one on
                // each such pass; a nonzero attr forces it to -1, so the "slot 0 <= 0" test below
                // always passes in that case.
                setInt(0, (attr != 0) ? -1 : NodeRewriter.getIntSlot0(0, item) - 1, item);
                boolean ok = true;
                if (secondary) {
                    // 1 - count < 1 holds exactly when count > 0.
                    ok = 1 - NodeRewriter.getIntSlot0(1, item) < 1;
                }
                if (ok
                        && NodeRewriter.getIntSlot0(1, item) > 0
                        && NodeRewriter.getIntSlot0(0, item) <= 0
                        && NodeRewriter.rollBelow(threshold)) {
                    item.depth = 1;
                    short index = randomShort((short) 0, (short) (NodeRewriter.getIntSlot0(1, item) - 1));
                    byte value = ((byte[])item.slots[1])[index];
                    short from = (short) (index + 1);
                    for (int i = index; i < NodeRewriter.getIntSlot0(1, item) - 1; i++) {
                        ((byte[])item.slots[1])[i] = ((byte[])item.slots[1])[from++];
                    }
                    ((byte[])item.slots[1])[NodeRewriter.getIntSlot0(1, item) - 1] = 2;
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
            setParamFlag(true, getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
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
                NodeRewriter.seekInputStream(0, target);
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
                int code = packPair(src);
                boolean flag = readByte(src) == 1;
                readBlockInto(src, (Node) target.slots[0]);
                setEnabled(timeA, getRef20(NodeRewriter.getCurrentContext()));
                NodeRewriter.setDirection((byte) code, (Node) NodeRewriter.getCurrentContext().slots[19]);
                target.flags = (short) 1;
                target.depth = (short) (flag ? 1 : 0);
                target.flags = (short) 0;
                return;
            }
            case 12:
                // While pending is set, nothing is consumed for this opcode.
                if (pending) return;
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
        Node context = NodeRewriter.getCurrentContext();
        Node popup = NodeRewriter.getOverlay(context);
        Node status = NodeRewriter.getStatusPanel(context);
        Node city = getRef3(status);
        Node chooser = (Node) city.slots[5];
        switch((byte)node.flags) {
                case 1:
                    // States 7 and 6 stand for an entry already claimed, so they are left
                    // unchanged.
                    if ((byte)node.depth != 7 && (byte)node.depth != 6 && NodeRewriter.isAssigned(getRef5(status))) {
                        ((Node)node.slots[0]).depth = (short) ((byte)node.depth == 0 ? 1 : 0);
                    }
                    NodeRewriter.chooseAction((Node) node.slots[0]);
                    break;
                case 3:
                    if ((byte)node.depth != 7 && (byte)node.depth != 6) {
                        if (!NodeRewriter.hasPending(node)) {
                            NodeRewriter.setState((byte) 19, node);
                        } else if (((Node)node.slots[1]).slots[0] != null) {
                            NodeRewriter.setState((byte) 4, node);
                        } else if (((Node)node.slots[3]).slots[0] != null) {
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
                    if (chooseMode(chooser) == 1) {
                       NodeRewriter.initPrimary((byte) 4, (Node) node.slots[2]);
                    }
                    if (!finished) NodeRewriter.setState((byte) 0, city);
                    advanceState(node);
                    break;
                case 13:
                    if (chooseMode(chooser) == 0 && canAdvance(city)) {
                        NodeRewriter.initPrimary((byte) 3, (Node) node.slots[2]);
                        NodeRewriter.setState((byte) 0, node);
                    } else {
                        if (!finished) NodeRewriter.setState((byte) 0, city);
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
                    if (((Node)node.slots[2]).slots[0] == null) {
                        advanceState(node);
                    }
                    break;
                case 16:
                    if (NodeRewriter.isEitherBlocked(node)) {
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
        if (suspended) return;
        Node target = NodeRewriter.resolveTarget((Node) item.slots[15]);
        int firstOp = 60, secondOp = 68;
        if (item.slots[19] != null) {
            firstOp = codeForType((Node) item.slots[19]);
            secondOp = pickFrame((Node) item.slots[19]);
        } else if (item.slots[10] != null) {
            firstOp = codeForType((Node) item.slots[10]);
            secondOp = pickFrame((Node) item.slots[10]);
        } else if (item.slots[16] != null) {
            firstOp = codeForType((Node) item.slots[16]);
            secondOp = pickFrame((Node) item.slots[16]);
        } else if (item.slots[9] != null) {
            firstOp = NodeRewriter.isSingleChild(target) ? 63 : 65;
            secondOp = 66;
        } else if (item.slots[11] != null) {

            if ((byte)((Node) item.slots[11]).kind == 0) {
                Node city = getRef3((Node) item.slots[15]);
                boolean invalid = finished ? false : NodeRewriter.isActive(city) && NodeRewriter.isInRange(city);
                firstOp = invalid ? 69 : 67;
                secondOp = 66;
            } else {
                firstOp = 67;
                secondOp = 66;
            }
        } else if (NodeRewriter.isSingleChild(target)) {
            firstOp = 69;
            if (item.slots[18] != null) secondOp = 66;
        } else if (isUsable(NodeRewriter.getPrimaryTarget((Node) item.slots[15]))) {
            firstOp = canPlace(target) ? 62 : 67;
            secondOp = 61;
        } else if (item.slots[18] != null) {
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

    public static int getIntValue(int index, Node node) {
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
                setHeader((byte) 15, 113, -100, -98, 57, solveChain);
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
                Node context = NodeRewriter.getCurrentContext();
                Node popup = NodeRewriter.getSidePanel(context);
                boolean handled = false;

                // When -3 is handled here, result stays null and the call returns null.
                if (popup.depth != 0) handled = true;
                else {
                    byte newDir = detectLocaleCode((Node) context.slots[19]);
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
                // Reached from -3 only when no free direction was found. In that case direct is
                // false, and for a direct -4 it is true.
                boolean direct = (id == -4);
                Node moveX = new Node(direct, 30);
                setInt(1, 139, moveX);
                moveX.flags = (short) 5;
                NodeRewriter.setAuxValue(0, (short) (direct ? 1 : 0), moveX);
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
                setHeader((byte) 14, 113, -99, -96, 56, globalChain);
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
     * The screen on top of a screen list (opcode 148, see appendItem), or null when the list is
     * empty.
     */
    public static Node topScreen(Node list) {
        int count = NodeRewriter.getIntSlot0(0, list);
        if (count == 0) {
            return null;
        }
        return ((Node[]) list.slots[1])[count - 1];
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
                Node top = topScreen(target);
                if (top != null) NodeRewriter.rewindSlot(top);
                boolean showProductList = false;
                Node screens = (Node) action.slots[1];
                Node parentScreen = topScreen(screens);
                boolean eligibleProducer = false;
                // The product list is added only when the parent's type byte is 28.
                if (parentScreen != null && NodeRewriter.getTypeByte(parentScreen) == 28) eligibleProducer = true;
                if (eligibleProducer) {

                    Node entry = NodeRewriter.buildMenuEntry(-11, action);
                    appendItem(entry, screens);
                    showProductList = true;
                }

                if (showProductList) addToList(topScreen(target), (Node) action.slots[2]);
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

                    Node parent = topScreen((Node) action.slots[1]);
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
                    addToList(topScreen((Node) action.slots[1]), (Node) action.slots[2]);
                    break;
                }
                case -104:
                    updateAll(target);
                    NodeRewriter.openScreen(NodeRewriter.buildMenuEntry(-10, action), action);
                    break;
                case -103:
                    updateAll(target);
                    NodeRewriter.openScreen(NodeRewriter.buildMenuEntry(-9, action), action);
                    break;
                case -96:
                    NodeRewriter.advanceChain(action);
                    break;
                default: {
                    Node resultItem = NodeRewriter.buildMenuEntry(id, action);
                    // A null entry leaves id unhandled, so it falls through to the third table.
                    if (resultItem != null) NodeRewriter.openScreen(resultItem, action);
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
                    setEnabled(true, side);
                    break;
                case -84:
                    setEnabled(false, side);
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
                    NodeRewriter.checkComplete((Node) side.slots[0]);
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
    public static void syncProperties(int mode, boolean fromSource, Node destOrSource, Node srcOrDest) {
        if (fromSource) {
            short x = 0;
            short y = 0;
            if (mode == 1 || mode == 2 || mode == 3) {
                int[] coords = (int[]) destOrSource.slots[2];
                // When depth is non-zero, entries 4 and 5 are added as offsets to the base values
                // in entries 0 and 1. These are the same entries the reverse direction writes.
                x = ((byte) destOrSource.depth != 0) ? (short) (coords[0] + coords[4]) : (short) coords[0];
                int[] coordsForY = (int[]) destOrSource.slots[2];
                y = ((byte) destOrSource.depth != 0) ? (short) (coordsForY[1] + coordsForY[5]) : (short) coordsForY[1];
            }
            switch (mode) {
                case 1: setCoordinates(x, y, srcOrDest); break;
                case 2: setTwoValues(x, y, srcOrDest); break;
                // Keeps the midpoint fixed while applying the new size. With 10 + (40>>1) -
                // (20>>1) the new offset is 20.
                case 3: NodeRewriter.setQuad((short) (getCode(srcOrDest) + (getFirstShort(srcOrDest) >> 1) - (x >> 1)), (short) (getCount(srcOrDest) + (getParam(srcOrDest) >> 1) - (y >> 1)), x, y, srcOrDest); break;
                case 4: {
                    short[] r = NodeRewriter.bounds(destOrSource);
                    NodeRewriter.setQuad(r[0], r[1], r[2], r[3], srcOrDest);
                break; }
                case 5: {
                    int[] coords = (int[]) destOrSource.slots[2];
                    int v = ((byte) destOrSource.depth != 0) ? (coords[0] + coords[4]) : coords[0];
                    // Only the lowest bit of the value decides the flag.
                    setFlag((v & 1) != 0, srcOrDest);
                break; }
            }
        } else {
            switch (mode) {
                case 1: {
                    ((int[]) destOrSource.slots[2])[4] = srcOrDest.kind;
                    ((int[]) destOrSource.slots[2])[5] = srcOrDest.argCount;
                break; }
                case 2: case 3 : {
                    ((int[]) destOrSource.slots[2])[4] = NodeRewriter.getShortSlot0(0, srcOrDest);
                    ((int[]) destOrSource.slots[2])[5] = srcOrDest.flags;
                break; }
                case 4: NodeRewriter.setBounds(srcOrDest.kind, srcOrDest.argCount,
                        NodeRewriter.getShortSlot0(0, srcOrDest), srcOrDest.flags, destOrSource); break;
                case 5 :
                        ((int[]) destOrSource.slots[2])[4] = NodeRewriter.isFlagged(srcOrDest) ? 1 : 0; break;
            }
        }
    }

    public static void wrapText(Node textNode) {
        short maxWidth = getFirstShort(textNode);
        Layout layoutNode = (Layout) textNode.slots[3];
        // With no width or no layout, any earlier line data is left unchanged.
        if (maxWidth == 0 || layoutNode == null) {
            return;
        }
        // A zero in this field skips wrapping and reports a single line.
        if (NodeRewriter.getShortSlot0(1, textNode) == 0) {
            NodeRewriter.setPrimaryValue(4, (short) 1, textNode);
            return;
        }
        Node label = (Node) textNode.slots[4];
        short scanIndex = 0;
        short lastWordEnd = -1;
        int currentLineWidth = 0;
        int wordEndWidth = 0;
        // Line arrays hold one entry per eight bytes plus 32 spare entries. A 200-byte label
        // allows 57 lines, and the line count must stay below that.
        int capacity = (cStringLength((byte[]) label.slots[0]) >> 3) + 32;
        short[] lineStarts = new short[capacity];
        short[] lineWidths = new short[capacity];
        short lastLineBreak = -1;
        int lastLineBreakWidth = 0;
        short lineCount = 1;
        lineStarts[0] = 0;

        while (true) {
            byte ch = ((byte[]) label.slots[0])[scanIndex];
            // A zero byte ends the label, so the byte array must contain one.
            if (ch == 0) {
                break;
            }
            // These characters are preferred break points. 0x1f is used only when no such
            // character occurred on the current line.
            if (ch == '\r' || ch == ' ' || ch == '\u001d') {
                lastWordEnd = scanIndex;
                wordEndWidth = currentLineWidth;
            } else if (ch == '\u001f') {
                lastLineBreak = scanIndex;
                lastLineBreakWidth = currentLineWidth;
            }

            // A carriage return skips the width test, so it always forces a line break.
            if (ch != '\r') {
                // Measuring passes true and advancing passes false. The difference is the extra
                // width a character takes when it ends a line.
                int charWidth = lookup(ch, currentLineWidth == 0, true, layoutNode);
                if (currentLineWidth + charWidth <= maxWidth) {
                    currentLineWidth += lookup(ch, currentLineWidth == 0, false, (Layout) textNode.slots[3]);
                    scanIndex++;
                    continue;
                }
            }

            // Line break needed
            byte breakChar = 0;
            if (lastWordEnd == -1 && lastLineBreak != -1) {
                lastWordEnd = lastLineBreak;
                wordEndWidth = lastLineBreakWidth;
            }
            if (lastWordEnd == -1) {
                // With no break point, the line ends just before the character that did not fit,
                // and that character starts the next line.
                lastWordEnd = (short) (scanIndex - 1);
                wordEndWidth = currentLineWidth;
                breakChar = ((byte[]) label.slots[0])[lastWordEnd];
            } else if (lastWordEnd > 0) {
                breakChar = ((byte[]) label.slots[0])[lastWordEnd - 1];
            }
            lastLineBreak = -1;
            lastLineBreakWidth = 0;

            int fullWidth = lookup(breakChar, wordEndWidth == 0, true, layoutNode);
            int reducedWidth = lookup(breakChar, wordEndWidth == 0, false, layoutNode);
            // Adds the trailing extra width of the last character on the line. A full width of 7
            // against a reduced width of 5 adds 2.
            wordEndWidth = wordEndWidth + (fullWidth - reducedWidth);

            lineWidths[lineCount - 1] = (short) wordEndWidth;
            lineStarts[lineCount++] = (short) (lastWordEnd + 1);
            // Scanning resumes just after the break. Characters measured beyond it are measured
            // again on the new line.
            scanIndex = lastWordEnd;
            lastWordEnd = -1;
            currentLineWidth = 0;
            scanIndex++;
        }

        // Finalize last line
        short[] finalEnds = new short[lineCount + 1];
        short[] finalWidths = new short[lineCount];
        for (int j = 0; j < lineCount; j++) {
            finalEnds[j] = lineStarts[j];
            finalWidths[j] = lineWidths[j];
        }

        if (scanIndex > 0) {
            byte finalChar = ((byte[]) label.slots[0])[scanIndex - 1];
            currentLineWidth = currentLineWidth + (lookup(finalChar, currentLineWidth == 0, true, layoutNode)
                    - lookup(finalChar, currentLineWidth == 0, false, layoutNode));
        }
        finalEnds[lineCount] = scanIndex;
        finalWidths[lineCount - 1] = (short) currentLineWidth;

        textNode.slots[5] = finalEnds;
        textNode.slots[6] = finalWidths;
        NodeRewriter.setPrimaryValue(4, lineCount, textNode);
        NodeRewriter.setPrimaryValue(5, maxWidth, textNode);
        // Height is lineCount lines with a gap between each pair. Three lines of height 10 with
        // gap 2 give 2*12+10 = 34.
        setTwoValues(maxWidth, (short) (((lineCount - 1) * (NodeRewriter.getHandle(layoutNode) + layoutNode.lineSpacing)) + NodeRewriter.getHandle(layoutNode)), textNode);
    }

    public static void releaseNode(Node node) {
        short type = node.opcode;
        if (type == 0x75) {
            // While paused is set, a 0x75 node is neither finished nor followed to its child.
            if (!paused) {
                NodeRewriter.finishFrame(node);
                releaseNode((Node) node.slots[1]);
            }
            return;
        }
        if (type == 0xa0) {
            removeFromUpdates((Node) node.slots[4]);
            if (node.slots[1] != null) {
                resetNode((Node) node.slots[1]);
                node.slots[1] = null;
            }
            if (node.slots[3] != null) {
                resetNode((Node) node.slots[3]);
                node.slots[3] = null;
                // Slot 0 is cleared together with slot 3, so the slot 0 reset below runs only when
                // slot 3 was already empty.
                node.slots[0] = null;
            }
            if (node.slots[2] != null) {
                NodeRewriter.decrementSlot((Node) node.slots[2]);
                node.slots[2] = null;
            }
            if (node.slots[0] != null) {
                resetNode((Node) node.slots[0]);
                node.slots[0] = null;
            }
            node.depth = 1;
            return;
        }
        if (type == 0x19) {
            if (node.slots[1] != null) {
                removeFromUpdates((Node) node.slots[1]);
            }
            if (node.slots[3] != null) {
                prepareLayout((Node) node.slots[3]);
            }
            return;
        }
        if (type == 0xbe) {
            removeFromUpdates((Node) node.slots[1]);
            return;
        }
        if (type == 0xab) {
            if (node.slots[1] != null) {
                Node headerNode = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                applyState((Node) node.slots[1], headerNode);
                node.slots[1] = null;
            }
            NodeRewriter.releaseLink(node);
            clearSlot(node);
            return;
        }
        if (type == 0x03) {
            if (node.slots[1] != null) {
                releaseNode((Node) node.slots[1]);
            }
            if (node.slots[2] != null) {
                releaseNode((Node) node.slots[2]);
            }
            return;
        }
        // The fallback does not check for null, so slot 2 must hold a node for any opcode not
        // handled above.
        updateAll((Node) node.slots[1]);
        releaseNode((Node) node.slots[2]);
    }

    public static void restoreState(Node node) {
        Node inner = (Node) node.slots[1];
        readIntArray(inner);
        Node nextSource = (Node) inner.slots[0];
        // Depth is the resume stage. Stage 1 seeks the stream, stage 3 reads the header, stage 4
        // reads the values, and stage 6 means done.
        if ((byte) node.depth == 1) {
            NodeRewriter.seekInputStream(((int[]) inner.slots[2])[node.flags], nextSource);
        }
        node.slots[2] = nextSource;
        if ((byte) node.depth == 1) {
            node.depth = (hasByteFlag(node)) ? (short) 2 : (short) 3;
        }
        int count = NodeRewriter.getIntSlot0(3, node);
        if ((byte) node.depth == 3) {
            // Boundaries in the header are read and discarded so that the stream lands on the
            // count.
            for (int i = 0, x = NodeRewriter.readInt(node); i < x; ++i) {
                NodeRewriter.getBoundary(node);
            }
            count = NodeRewriter.readInt(node);
            setInt(3, count, node);
            node.slots[4] = new Object[count];
            setInt(4, NodeRewriter.readInt(node), node);
            node.slots[5] = new Object[NodeRewriter.getIntSlot0(4, node)];
            setInt(2, 0, node);
            setInt(0, 0, node);
            node.depth = 4;
        }
        // A call that starts at stage 4 reads up to the count that stage 3 kept in int 3.
        if ((byte) node.depth == 4) {
            while (NodeRewriter.getIntSlot0(0, node) < count) {
                ((Object[]) node.slots[4])[NodeRewriter.getIntSlot0(0, node)] = readValue((byte) 0, true, true, node);
                setInt(0, NodeRewriter.getIntSlot0(0, node) + 1, node);
            }
            setInt(1, 0, node);
            node.slots[5] = null;
            node.depth = 6;
        }
        // The source stream is held in slot 2 only while this call runs.
        node.slots[2] = null;
        if (active) {
            Runtime.getRuntime().gc();
        }
    }

    public static void adjustStat(byte statId, int delta, Node statsNode) {
        if (statsNode.opcode == 0x5c) {
            ((int[]) statsNode.slots[8])[statId] += delta;
            // Scales the stat to 16.16 fixed point divided by 15, since shifting left by 32 and
            // dividing by 15<<16 leaves value*65536/15. For example, 20 gives 87381, which is
            // about 1.33. The first shift is done in int, so the stat must stay in the signed
            // 16-bit range.
            int ticks = (int) (((long) (((int[]) statsNode.slots[8])[statId] << 16) << 16) / 0xf0000);
            // Rounds away from zero. Negative values floor and positive values take the ceiling,
            // so 20 stores 2 and -20 stores -2.
            if (((int[]) statsNode.slots[8])[statId] < 0) {
                ((int[]) statsNode.slots[7])[statId] = ticks >> 16 << 16 >> 16;
            } else {
                ((int[]) statsNode.slots[7])[statId] = -(-ticks >> 16 << 16) >> 16;
            }
        } else if (!frozen) {
            switch (statId) {
                case 7: {
                    // Slot 7 acts as a percentage of delta, and integer division truncates. A rate
                    // of 150 with delta 10 adds 15.
                    setInt(4, NodeRewriter.getIntSlot0(4, statsNode) + NodeRewriter.getIntSlot0(7, statsNode) * delta / 100, statsNode);
                    // Uses the same divide-by-15 fixed-point step as the per-stat branch. Slot 4
                    // must also fit in 16 bits for the int shift.
                    int hourScaled = (int) (((long) (NodeRewriter.getIntSlot0(4, statsNode) << 16) << 16) / 0xf0000);
                    if (NodeRewriter.getIntSlot0(4, statsNode) < 0) {
                        setInt(3, hourScaled >> 16 << 16 >> 16, statsNode);
                    } else {
                        setInt(3, -(-hourScaled >> 16 << 16) >> 16, statsNode);
                    }
                break; }
            }
        }
    }

    public static Node readNode(Node input) {
        // Nothing is consumed from the input while locked.
        if (locked) {
            return null;
        }
        Node entry = new Node(false, 101);
        entry.depth = (short) readByte(input);
        entry.flags = (short) readByte(input);
        Node key = new Node(151);
        key.kind = readByte(input);
        key.flags = readByte(input);
        key.argCount = readByte(input);
        key.depth = (short) ((readByte(input) == 1) ? 1 : 0);
        entry.slots[0] = key;
        Node stats = new Node(206);
        if (readByte(input) == 1) {
            Node statsStream = new Node(221, 214);
            readBlockInto(input, statsStream);
            stats.slots[0] = statsStream;
        } else {
            // When a block is absent, its placeholder bytes are still read so the fixed layout
            // stays aligned. That is 3 bytes here, 4 for the index block and 1 for the page block.
            for (int k = 0; k < 3; ++k) {
                readByte(input);
            }
        }
        setIntAt(0, readByte(input), stats);
        // Reads exactly 39 stat bytes, then 20 index bytes, then 5 triples.
        for (int i = 0; i < 39; ++i) {
            ((int[]) stats.slots[2])[i] = readByte(input);
        }
        entry.slots[3] = stats;
        Node idxNode = new Node(213);
        if (readByte(input) == 1) {
            Node idxStream = new Node((byte) 6, 221, 144);
            readBlockInto(input, idxStream);
            idxNode.slots[0] = idxStream;
        } else {
            for (int k = 0; k < 4; ++k) {
                readByte(input);
            }
        }
        idxNode.depth = (short) readByte(input);
        for (int i = 0; i < 20; ++i) {
            ((int[]) idxNode.slots[3])[i] = readByte(input);
        }
        for (int i = 0; i < 5; ++i) {
            ((int[]) idxNode.slots[4])[i] = readByte(input);
            ((int[]) idxNode.slots[2])[i] = readByte(input);
            ((byte[]) idxNode.slots[1])[i] = readByte(input);
        }
        entry.slots[1] = idxNode;
        Node pages = new Node(164);
        if (readByte(input) == 1) {
            Node pageStream = new Node(readByte(input), 209);
            pages.slots[0] = pageStream;
        } else {
            for (int k = 0; k < 1; ++k) {
                readByte(input);
            }
        }
        entry.slots[2] = pages;
        return entry;
    }

    private static void moveTo(boolean animate, int delta, int targetX, int targetY, Node node) {
        setInt(1, targetX, node);
        setInt(2, targetY, node);
        // The targets above are stored even when the node is not movable. Only the position
        // updates are skipped.
        if (NodeRewriter.isMovable(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
            Node track = (Node) node.slots[1];
            if (node.slots[3] != null) {
                setInt(0, NodeRewriter.getIntSlot0(0, node) + delta, node);
                Node source = (Node) node.slots[3];
                update(NodeRewriter.getIntSlot0(0, node), delta, source);
            }
            if (track.kind != 0) {
                NodeRewriter.layoutCellPosition(node);
            }
            if (track.depth != 0) {
                NodeRewriter.updateSprite(node);
            }
            if (isAnimating(track) && animate) {
                Node input = (Node) node.slots[1];
                // Elapsed over delay in 16.16 fixed point. For example, 5 of 10 gives 0x8000,
                // which is one half.
                int numerator = (getTableInt(0, input) << 16) / getDelayFor(input);
                int offsetX = NodeRewriter.getIntSlot0(7, node);
                int deltaX = NodeRewriter.getIntSlot0(5, node) - NodeRewriter.getIntSlot0(7, node);
                // Interpolates from slot 7 toward slot 5. With a half fraction, deltaX 40 and
                // start 100, the result is 120. deltaX is shifted in int, so it must stay within
                // the signed 16-bit range.
                setInt(3, ((int) ((long) numerator * (deltaX << 16) >> 16) >> 16) + offsetX, node);
                int offsetY = NodeRewriter.getIntSlot0(8, node);
                int deltaY = NodeRewriter.getIntSlot0(6, node) - NodeRewriter.getIntSlot0(8, node);
                setInt(4, ((int) ((long) numerator * (deltaY << 16) >> 16) >> 16) + offsetY, node);
            }
        }
    }

    public static boolean advanceState(Node node) {
        if (locked) {
            return false;
        }
        // Flags hold the state, and 19 is the terminal state. process runs after every transition.
        switch ((byte) node.flags) {
            case 0: {
                if ((byte) node.depth == 7) {
                    NodeRewriter.setState((byte) 19, node);
                } else if ((byte) node.depth == 2 || (byte) node.depth == 4) {
                    clearFirst(NodeRewriter.getTarget(node));
                    NodeRewriter.setState((byte) 19, node);
                } else {
                    NodeRewriter.setState((byte) 1, node);
                }
            break; }
            case 1: {
                if ((byte) node.depth == 7) {
                    NodeRewriter.setState((byte) 3, node);
                } else if (NodeRewriter.hasResult(getRef5(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                    NodeRewriter.setState((byte) 2, node);
                } else {
                    NodeRewriter.setState((byte) 3, node);
                }
            break; }
            case 2: {
                if ((byte) node.depth == 0) {
                    NodeRewriter.setState((byte) 19, node);
                } else if ((byte) node.depth == 1) {
                    NodeRewriter.setState((byte) 19, node);
                } else {
                    NodeRewriter.setState((byte) 3, node);
                }
            break; }
            case 3: {
                if ((byte) node.depth == 6) {
                    NodeRewriter.setState((byte) 4, node);
                } else if ((byte) node.depth == 7) {
                    Node srcNode = (Node) ((Node) node.slots[3]).slots[0];
                    byte result = getFlagByte(srcNode);
                    if (result == 2) {
                        NodeRewriter.setState((byte) 19, node);
                    } else {
                        NodeRewriter.initPrimary(NodeRewriter.matchesParity(result, srcNode) ? (byte) 6 : (byte) 7, (Node) node.slots[2]);
                        NodeRewriter.setState((byte) 0, node);
                    }
                } else {
                    NodeRewriter.setState((byte) 19, node);
                }
            break; }
            // Outside depth 6 this returns to state 3 with depth set to 6. State 3 then moves to
            // 4, and state 4 then ends at 19.
            case 4: {
                if ((byte) node.depth == 6) {
                    NodeRewriter.setState((byte) 19, node);
                } else {
                    NodeRewriter.setState((byte) 3, node);
                    node.depth = 6;
                }
            break; }
            case 5: NodeRewriter.setState((byte) 6, node); break;
            case 6: NodeRewriter.setState((byte) 7, node); break;
            case 7: NodeRewriter.setState((byte) 8, node); break;
            case 8: {
                clearFirst(NodeRewriter.getTarget(node));
                NodeRewriter.setState((byte) 19, node);
            break; }
            case 9: NodeRewriter.setState((byte) 10, node); break;
            case 10: NodeRewriter.setState((byte) 11, node); break;
            case 11: NodeRewriter.setState((byte) 12, node); break;
            case 12: {
                clearFirst(NodeRewriter.getTarget(node));
                NodeRewriter.setState((byte) 19, node);
            break; }
            case 13: NodeRewriter.setState((byte) 19, node); break;
            case 14: NodeRewriter.setState((byte) 19, node); break;
            case 15: NodeRewriter.setState((byte) 16, node); break;
            // Ends this node and, unless finished is set, restarts the current frame at state 0.
            case 16: {
                NodeRewriter.setState((byte) 19, node);
                Node currentFrame = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                if (!finished) {
                    NodeRewriter.setState((byte) 0, currentFrame);
                }
            break; }
        }
        process(node);
        // Returns false once the node has reached the terminal state.
        return (byte) node.flags != 19;
    }

    public static void initTiles(Node node) {
        // Registration is skipped entirely while loaded is set.
        if (loaded) {
            return;
        }
        Node tile = new Node(0xa5);
        int[] tiles = new int[4];
        tiles[0] = 15;
        tiles[1] = 14;
        tiles[2] = 15;
        tiles[3] = 16;
        NodeRewriter.setData((byte) 5, tiles, 4, 2, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
        tile = new Node(0x9d);
        tiles = new int[4];
        tiles[0] = 10;
        tiles[1] = 11;
        tiles[2] = 10;
        tiles[3] = 11;
        NodeRewriter.setData((byte) 4, tiles, 4, 0, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
        tile = new Node(0x76);
        tiles = new int[4];
        tiles[0] = 8;
        tiles[1] = 9;
        tiles[2] = 8;
        tiles[3] = 9;
        NodeRewriter.setData((byte) 0, tiles, 4, 0, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
        tile = new Node(0x76);
        tiles = new int[4];
        tiles[0] = 14;
        tiles[1] = 15;
        tiles[2] = 16;
        tiles[3] = 13;
        NodeRewriter.setData((byte) 3, tiles, 4, 2, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
        tile = new Node(0x76);
        tiles = new int[4];
        tiles[0] = 11;
        tiles[1] = 11;
        tiles[2] = 12;
        tiles[3] = 13;
        NodeRewriter.setData((byte) 1, tiles, 4, 2, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
        tile = new Node(0x76);
        tiles = new int[4];
        tiles[0] = 13;
        tiles[1] = 13;
        tiles[2] = 12;
        tiles[3] = 11;
        NodeRewriter.setData((byte) 2, tiles, 4, 2, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
        tile = new Node(0xcc);
        tiles = new int[4];
        tiles[0] = 8;
        tiles[1] = 9;
        tiles[2] = 10;
        tiles[3] = 11;
        NodeRewriter.setData((byte) 7, tiles, 4, 0, tile);
        ((Node[]) node.slots[13])[NodeRewriter.getTypeByte(tile)] = tile;
    }

    public static void paintTiles(ImageAsset dest, short tileWidth, short tileHeight, short insetX, short insetY,
                                  short srcX, short srcY, short maxDrawW, short maxDrawH,
                                  short offsetX, short offsetY, short areaW, short areaH, Node node) {
        short scrollX = NodeRewriter.getShortSlot0(1, node);
        short scrollY = NodeRewriter.getShortSlot0(2, node);
        short clipMinX = (short) (offsetX + scrollX);
        short clipMinY = (short) (offsetY + scrollY);
        // The node's visible limits are its x plus the width in slot 0, and its y plus flags.
        int clipLimitX = node.kind + NodeRewriter.getShortSlot0(0, node);
        int clipLimitX2 = clipMinX + areaW;
        int clipLimitY = node.argCount + node.flags;
        int clipLimitY2 = clipMinY + areaH;
        // Clip the tiled area against the node's visible bounds
        if (node.kind > clipMinX) {
            clipMinX = node.kind;
        }
        if (node.argCount > clipMinY) {
            clipMinY = node.argCount;
        }
        if (clipLimitX < clipLimitX2) {
            clipLimitX2 = clipLimitX;
        }
        if (clipLimitY < clipLimitY2) {
            clipLimitY2 = clipLimitY;
        }
        short clampedW = (short) (clipLimitX2 - clipMinX);
        short clampedH = (short) (clipLimitY2 - clipMinY);
        // Nothing is drawn when the clipped area is empty in either direction.
        if (clampedW > 0) {
            if (clampedH <= 0) {
                return;
            }
            int startX = clipMinX - scrollX;
            int endX = startX + clampedW;
            int startY = clipMinY - scrollY;
            int endY = startY + clampedH;

            int stepY;
            for (int y = startY; y < endY; y += stepY) {
                // startY is never below offsetY after clipping, so this remainder is never
                // negative. tileHeight must be non-zero. For example, with tileHeight 16 and y 5
                // the row offset is 5.
                int rowOffset = (y - offsetY) % tileHeight;
                int rowEnd = endY - y + rowOffset;
                if (tileHeight < rowEnd) {
                    rowEnd = tileHeight;
                }
                // Advances to the next tile boundary or to the end of the area. In the example
                // above the step is 11.
                stepY = rowEnd - rowOffset;
                // Rows of the tile above insetY are not drawn, and at most maxDrawH rows of each
                // tile are drawn.
                int rowStart = insetY - rowOffset;
                if (rowStart < 0) {
                    rowStart = 0;
                }
                int rowSkip = rowOffset - insetY;
                if (rowSkip < 0) {
                    rowSkip = 0;
                }
                int rowDraw = rowEnd - insetY;
                if (maxDrawH < rowDraw) {
                    rowDraw = maxDrawH;
                }
                rowDraw -= rowSkip;
                if (rowDraw < 0) {
                    rowDraw = 0;
                }

                int stepX;
                for (int x = startX; x < endX; x += stepX) {
                    int colOffset = (x - offsetX) % tileWidth;
                    int colEnd = endX - x + colOffset;
                    if (tileWidth < colEnd) {
                        colEnd = tileWidth;
                    }
                    stepX = colEnd - colOffset;

                    int colStart = insetX - colOffset;
                    if (colStart < 0) {
                        colStart = 0;
                    }

                    int colSkip = colOffset - insetX;
                    if (colSkip < 0) {
                        colSkip = 0;
                    }

                    int colDraw = colEnd - insetX;
                    if (maxDrawW < colDraw) {
                        colDraw = maxDrawW;
                    }

                    colDraw -= colSkip;
                    if (colDraw < 0) {
                        colDraw = 0;
                    }

                    // Depth is 1 during each sprite draw and is reset to 0 after the loop. An
                    // early return leaves it unchanged.
                    node.depth = 1;
                    drawClipped(dest, (short) (x + colStart), (short) (y + rowStart), (short) (srcX + colSkip),
                            (short) (srcY + rowSkip), (short) colDraw, (short) rowDraw, node);
                }
            }
            node.depth = 0;
        }
    }
    // Walks the border around a square of the given size and adds or removes zone tiles
    // where the wanted state differs from the map, spreading from every changed tile.
    public static void updateEdges(int x, int y, int size, Node node) {
        if (frozen) {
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
                NodeRewriter.emitPair((byte) 3, x1, y1, true, node);
                // A size of 1 checks only the four direct neighbours of the changed tile, so a
                // change spreads through connected tiles. Spreading continues only from tiles that
                // changed. Diagonal neighbours and the square's four outer corners are never
                // checked.
                updateEdges(x1, y1, 1, node);
            } else if (!wanted && present) {
                removeAt((Node) node.slots[6], x1, y1);
                updateEdges(x1, y1, 1, node);
            }
            int x2 = x - offset;
            int y2 = y - size;
            boolean wanted2 = isZoneTile(x2, y2, node);
            boolean present2 = NodeRewriter.hasZoneAt(x2, y2, node);
            if (wanted2 && !present2) {
                NodeRewriter.emitPair((byte) 3, x2, y2, true, node);
                updateEdges(x2, y2, 1, node);
            } else if (!wanted2 && present2) {
                removeAt((Node) node.slots[6], x2, y2);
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
                NodeRewriter.emitPair((byte) 3, x1, y1, true, node);
                updateEdges(x1, y1, 1, node);
            } else if (!wanted && present) {
                removeAt((Node) node.slots[6], x1, y1);
                updateEdges(x1, y1, 1, node);
            }
            int x2 = x - size;
            int y2 = y - offset;
            boolean wanted2 = isZoneTile(x2, y2, node);
            boolean present2 = NodeRewriter.hasZoneAt(x2, y2, node);
            if (wanted2 && !present2) {
                NodeRewriter.emitPair((byte) 3, x2, y2, true, node);
                updateEdges(x2, y2, 1, node);
            } else if (!wanted2 && present2) {
                removeAt((Node) node.slots[6], x2, y2);
                updateEdges(x2, y2, 1, node);
            }
        }
    }

    public static boolean handleAction(int action, Node node) {
        switch (node.opcode) {
            case 49:
            case 88:
            case 127:
            case 186:
            case 191:
            case 203:
            case 211:
            case 223:
                // These types report the action as handled whether or not they are open (shown at
                // their stage 3, as handleKey asks).
                if (NodeRewriter.isReady(node)) {
                    switch (action) {
                        case 6:
                            // Action 6 opens the dialog during the tutorial and shows a message
                            // otherwise.
                            if (NodeRewriter.isTutorial(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                                openDialog(node);
                                break;
                            }
                            setActive(false, 1, node);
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
                    if (suspended) {
                        handled = false;
                    } else {
                        int found;
                        if (node.slots[10] != null && handleAction(action, (Node) node.slots[10])) {
                            found = 1;
                        } else {
                            found = 0;
                        }
                        // slots[10] is optional and is asked before slots[17]. When neither handles
                        // the action, focus goes to the first item of slots[15] and false is
                        // returned.
                        if (found == 0 && !handleAction(action, (Node) node.slots[17])) {
                            NodeRewriter.requestFocus(NodeRewriter.getFirstItem((Node) node.slots[15]));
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
                        if (childIndex >= NodeRewriter.getIntSlot0(0, node)) {
                            handled = false;
                            return handled;
                        }
                        if (handleAction(action, ((Node[]) node.slots[1])[childIndex])) {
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
                    // Only actions 6 and 5 are handled: a soft key let go lets its button go
                    // (the button pressed by NodeRewriter.handleKey), which sends its command.
                    if (action == 6) {
                        setPressed(false, (Node) node.slots[3]);
                        handled = true;
                    } else if (action == 5) {
                        setPressed(false, (Node) node.slots[4]);
                        handled = true;
                    }
                    return handled;
                }
            case 224:
                {
                    boolean handled;
                    if (handleAction(action, (Node) node.slots[11])) {
                        handled = true;
                    } else {
                        // A failed delegation still moves focus to the default item, then reports
                        // false.
                        NodeRewriter.requestFocus(getDefaultItem((Node) node.slots[10]));
                        handled = false;
                    }
                    return handled;
                }
            default:
                return false;
        }
    }

    public static boolean handleDefault(Node node) {
        // A panel of the city screen (107, and the hint 150 and the panel 175 built on it) keeps
        // a key it has no case for while it is up (its stage 3), as the picker and the tools do:
        // nothing behind it gets it. The screen (80) hands a command it has no case for on.
        return node.opcode != 80 && NodeRewriter.isReady(node);
    }

    public static void showItemInfo(short itemId, Node node) {
        if (pending) {
            return;
        }
        Node game = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
        Node city = getRef3(game);
        Node catalog = NodeRewriter.getSlot1Node(game);
        // The list is cleared before the new item's text is appended.
        clearList((Node) node.slots[21]);
        NodeRewriter.setItemId(itemId, node);
        updateSlot(getFunds(getOwner(city)), node);
        // A locked city shows one of two messages depending on the sign of value 4. Only an
        // unlocked and available city shows the item name.
        if (!NodeRewriter.isUnlocked(city)) {
            if ((byte) getIntFromArray(itemId, 4, catalog) > 0) {
                NodeRewriter.appendText(new Node((Node) node.slots[25], 163), node);
            } else {
                NodeRewriter.appendText(new Node((Node) node.slots[26], 163), node);
            }
        } else if (!NodeRewriter.isAvailable(city)) {
            NodeRewriter.appendText(new Node((Node) node.slots[24], 163), node);
        } else {
            addEntry(new Node(getItemName(itemId, catalog), 163), node);
        }
        byte category = (byte) getIntFromArray(itemId, 0, catalog);
        slotDispatch(getIntFromArray(itemId, 5, catalog), node);
        // Categories outside 0 to 2 leave the icon unchanged.
        switch (category) {
            case 0:
                NodeRewriter.setIcon(9, (Node) node.slots[14]);
                return;
            case 1:
                NodeRewriter.setIcon(12, (Node) node.slots[14]);
                break;
            case 2:
                NodeRewriter.setIcon(11, (Node) node.slots[14]);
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
        short width = getFirstShort(container);
        short height = getParam(container);
        short secondHeight = getParam(barSecond);
        short barHeight = getParam(bar);
        short itemWidth = getFirstShort(NodeRewriter.getTarget(0, container));
        int available = height - top - barHeight;
        // Bar parts and list are stored in slots 7 to 9 of the container for later use.
        container.slots[7] = barFirst;
        container.slots[8] = barSecond;
        container.slots[9] = list;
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
        int rowHeight = getParam(NodeRewriter.getTarget(0, container)) + spacing;
        // the items do not all fit into the available height
        boolean overflow = available / rowHeight < visibleCount;
        // Centres the second bar part within 16 pixels. A height of 10 gives a margin of 3.
        int margin = (16 - secondHeight) / 2;
        if (overflow) {
            // Rounds the list height down to whole rows. For available 100 and rowHeight 30 this
            // gives 90, or three rows.
            available = rowHeight * (available / rowHeight);
            // On overflow the bar is moved to the bottom edge, and only its y changes.
            setCoordinates(getCode(bar), (short) (height - barHeight - margin), bar);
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
            CityLogic.replaceChild(list, item);
            y += rowHeight;
        }
        updateScroll(container);
    }

    public static void applyAdjustment(Node node) {
        switch ((byte) node.kind) {
            case 1:
                {
                    int delta = 0;
                    // Amounts -3 to 3 map to symmetric steps. 0 or any other value gives delta 0,
                    // and addStat is still called.
                    switch ((byte) node.flags) {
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
                    NodeRewriter.addStat((byte) 1, delta, getBudget(getOwner((Node) node.slots[1])));
                    return;
                }
            case 8:
                {
                    int delta = 0;
                    switch ((byte) node.flags) {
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
                    NodeRewriter.addStat((byte) 8, delta, getBudget(getOwner((Node) node.slots[1])));
                    return;
                }
            case 9:
                {
                    int delta = 0;
                    switch ((byte) node.flags) {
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
                    NodeRewriter.addStat((byte) 9, delta, getBudget(getOwner((Node) node.slots[1])));
                    return;
                }
            case 10:
                {
                    int delta = 0;
                    switch ((byte) node.flags) {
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
                    NodeRewriter.addStat((byte) 10, delta, getBudget(getOwner((Node) node.slots[1])));
                    return;
                }
            case 12:
                // Case 12 ignores amount: one sim comes into the town (its 114), as a step's gain
                // brings them (process).
                process(1, getBudget(getOwner((Node) node.slots[1])));
                break;
            default:
                break;
        }
    }

    public static int computeAmount(Node node) {
        short type = node.opcode;
        if (type != 163) {
            if (type != 130) {
                if (type != 207) {
                    Node catalog = (Node) node.slots[4];
                    short itemId = node.kind;
                    int base = getIntFromArray(itemId, 5, catalog);
                    byte grade = (byte) getIntFromArray(itemId, 4, catalog);
                    byte rating = NodeRewriter.getRating(getDifficulty(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))));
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
                    if (matchesByte(itemId, (byte) 1, catalog)) {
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
                if (node.slots[1] == null) {
                    length = 0;
                } else {
                    length = ((int[]) node.slots[1]).length;
                }
                return length;
            }
            int length;
            if (node.slots[1] == null) {
                length = 0;
            } else {
                length = ((short[]) node.slots[1]).length;
            }
            return length;
        }
        return ((byte[]) node.slots[0]).length;
    }

    public static void releaseResources(Node node) {
        switch (node.opcode) {
            case 30:
                releaseNode(node);
                // The image is released after releaseNode, from the node held in slot 10.
                NodeRewriter.hide((Node) ((Node) node.slots[10]).slots[1]);
                return;
            case 44:
            case 87:
            case 93:
            case 96:
            case 139:
            case 215:
            case 224:
            case 235:
                NodeRewriter.releaseNode((Node) node.slots[5]);
                return;
            case 45:
            case 174:
            case 220:
            case 237:
                NodeRewriter.releaseNode((Node) node.slots[5]);
                NodeRewriter.releaseNode((Node) node.slots[7]);
                return;
            case 53:
                NodeRewriter.releaseNode((Node) node.slots[5]);
                NodeRewriter.releaseNode((Node) node.slots[7]);
                NodeRewriter.hide((Node) ((Node) node.slots[9]).slots[1]);
                return;
            case 80:
                // A locked menu keeps its resources. Otherwise it frees slot 5 and resets counter
                // 1 to 1.
                if (suspended) {
                    return;
                }
                NodeRewriter.releaseNode((Node) node.slots[5]);
                setShortSlot(1, (short) 1, node);
                return;
            case 133:
                releaseNode(node);
                NodeRewriter.hide((Node) ((Node) node.slots[10]).slots[1]);
                return;
            case 153:
                releaseNode(node);
                NodeRewriter.hide((Node) ((Node) node.slots[10]).slots[1]);
                return;
            case 230:
                releaseNode(node);
                NodeRewriter.hide((Node) ((Node) node.slots[9]).slots[1]);
                return;
            default:
                releaseNode(node);
                return;
        }
    }

    public static void drawAtTile(Node target, Node tileNode, Node view) {
        int scrollX = getAdjustedHigh((Node) view.slots[4]);
        int scrollY = NodeRewriter.getSizeWithPad((Node) view.slots[4]);
        int column = getPrimaryValue(tileNode);
        int depth = getValueOrDefault(tileNode);
        // isometric tile position on screen
        int screenX = column * 16 - depth * 7 - scrollX;
        // Example: column 2, depth 3, no scroll gives screenX 32 - 21 = 11 and screenY 8 + 42 =
        // 50.
        int screenY = column * 4 + depth * 14 - scrollY;
        Node layer = (Node) view.slots[3];
        if (NodeRewriter.getKindByte(tileNode) == 2) {
            Node spriteHolder = (Node) view.slots[5];
            byte direction = getDirection(tileNode);
            FrameData sprite = (FrameData) spriteHolder.slots[0];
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
            if (overlapsView(sprite, frame, (Node) spriteHolder.slots[3], spriteX, spriteY)) {
                // The target is marked dirty only when the frame will actually be drawn.
                NodeRewriter.markDepthOne(target);
                NodeRewriter.drawFrame(frame, target, (short) spriteX, (short) spriteY, (short) 0, (short) 0, false, false, sprite);
            }
            return;
        }
        if (isSpecial(tileNode)) {
            NodeRewriter.tryInsertRecord(target, (FrameData) layer.slots[1], screenX - 81, screenY - 231, layer);
            return;
        }
        if (layer.opcode != 228) {
            NodeRewriter.drawSelection(target, tileNode, screenX, screenY, layer);
            return;
        }
        NodeRewriter.drawSelection(target, tileNode, screenX, screenY, layer);
    }

    public static void updateMinimap(Node node) {
        if (visible) {
            return;
        }
        // The minimap is 50 by 45 cells. Cell (0,0) shows tile (23,13), so tiles 23 to 72 by 13 to
        // 57 are covered.
        for (int row = 0; row < 45; row++) {
            for (int col = 0; col < 50; col++) {
                int tileX = col + 23;
                int tileY = row + 13;
                int corner = 0;
                Node building = NodeRewriter.getBuildingAt(tileX, tileY, (Node) node.slots[12]);
                int color;
                if (building != null && NodeRewriter.getKindByte(building) == 1 && !isSpecial(building)) {
                    if (visible) {
                        color = 9;
                    } else {
                        // The first matching test wins: damaged beats flag 0, which beats powered.
                        switch (NodeRewriter.getKindByte(building)) {
                            case 1:
                                if (NodeRewriter.isDamaged(building)) {
                                    color = 4;
                                    break;
                                }
                                if (visible) {
                                    color = 9;
                                    break;
                                }
                                if (matchesByte(building.kind, (byte) 0, (Node) building.slots[4])) {
                                    color = 1;
                                    break;
                                }
                                if (matchesCode(building)) {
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
                    if (visible) {
                        corner = 0;
                    } else {
                        int onColumn;
                        if (tileX == getPrimaryValue(building)) {
                            onColumn = 1;
                        } else {
                            onColumn = 0;
                        }
                        int onDepth;
                        if (tileY == getValueOrDefault(building)) {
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
                    byte terrain = NodeRewriter.tileAt(tileX, tileY, (Node) node.slots[12]);
                    if (visible) {
                        color = 9;
                    } else if (isWaterTile(terrain)) {
                        color = 3;
                    } else if (isTerminal(terrain)) {
                        color = 6;
                    } else if (NodeRewriter.isRoadTile(terrain)) {
                        color = 5;
                    } else if (isMidType(terrain)) {
                        color = 7;
                    } else {
                        color = 4;
                    }
                }
                NodeRewriter.storeBytePair(col, row, (byte) color, (byte) corner, node);
            }
        }
    }

    public static void setupPanel(Node node) {
        Node config = (Node) node.slots[4];
        Node firstSelector = (Node) getObject(3, config);
        Node secondSelector = (Node) getObject(4, config);
        NodeRewriter.setSelectedIndex((byte) NodeRewriter.getIntSlot0(8, node), firstSelector);
        NodeRewriter.setSelectedIndex((byte) NodeRewriter.getIntSlot0(6, node), secondSelector);
        Node copy = new Node(11);
        NodeRewriter.onChildAttached((Node) node.slots[7], copy);
        // Type 119 uses slot 7 and binds config slot 6 without the flag. Other types use slot 9
        // and bind into slots[10].
        if (node.opcode != 119) {
            Node source = (Node) node.slots[4];
            getObject(2, source);
            Node entry = findChild(NodeRewriter.getIntSlot0(9, node), node);
            // A missing child falls back to the config entry of the same index.
            if (entry == null) {
                entry = (Node) getObject(NodeRewriter.getIntSlot0(9, node), source);
            }
            layoutList((Node) node.slots[10], entry, true, (Node) node.slots[13]);
        } else {
            Node source = (Node) node.slots[4];
            Node entry = findChild(NodeRewriter.getIntSlot0(7, node), node);
            if (entry == null) {
                entry = (Node) getObject(NodeRewriter.getIntSlot0(7, node), source);
            }
            layoutList((Node) getObject(6, (Node) node.slots[4]), entry, false, new Node(100));
        }
        NodeRewriter.completeNode(node);
    }

    /**
     * The build picker (52) takes the choice its keys made (int 2; 9 is none) and reports it at
     * the next step: its timer (the 33 in slots[4]) is started with no delay, and when it ends it
     * sends the picker thread 1, which carries the choice out (routeEvent, case 52).
     */
    public static void choose(byte choice, Node node) {
        setInt(2, choice, node);
        Node timer = (Node) node.slots[4];
        timer.slots[1] = node;
        setInt(0, 0, timer);
        setInt(1, 0, timer);
        NodeRewriter.applyRootSettings((Node) timer.slots[2]);
    }

    public static void refreshSelection(Node node) {
        // Types other than 85 are just marked with state 1 and shown.
        if (node.opcode != 85) {
            node.depth = 1;
            setHidden(false, (Node) node.slots[0]);
            return;
        }
        Node selection = getFocusParent(node);
        node.argCount = 0;
        if ((byte) node.kind == 0) {
            Node owner = (Node) node.slots[6];
            Node list;
            // While selection is disabled the list slot is set to null.
            if (busy) {
                list = null;
            } else {
                list = (Node) owner.slots[2];
            }
            node.slots[4] = list;
            byte slot = (byte) owner.kind;
            // The row chosen comes from config slot 8, indexed by the owner's index; the list gets
            // a row for each type of the owner's category, its name (rebuildArguments).
            int limit = ((int[]) NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).slots[8])[slot];
            NodeRewriter.rebuildArguments((Node) node.slots[4], limit, selection);
            Node filled = (Node) node.slots[4];
            int cursor = NodeRewriter.getSelectedIndex(selection);
            // The cursor must lie inside the filled list, since its entry becomes the owner's item
            // code.
            setItemCode(((short[]) filled.slots[1])[cursor], owner);
            cellOp(NodeRewriter.getFirstShort(owner), node);
            return;
        }
        showDetails((Node) node.slots[5], selection);
        // Slot 0 is set to -1 after the selection is shown.
        NodeRewriter.setShortEntry(0, (short) -1, node);
    }

    public static void attachChild(Node child, Node parent) {
        short type = parent.opcode;
        if (type != 166) {
            if (type != 137) {
                if (parent.slots[7] != null) {
                    // Moves the old child back to the start position saved when it was attached.
                    // This must happen before slots 7 and 8 are overwritten below.
                    NodeRewriter.applyShortRight(NodeRewriter.getShortSlot0(7, parent), parent);
                    NodeRewriter.applyShort(NodeRewriter.getShortSlot0(8, parent), parent);
                }
                int hadChild;
                if (parent.slots[7] != null) {
                    hadChild = 1;
                } else {
                    hadChild = 0;
                }
                // When both the old and the new child are null, nothing is detached.
                if (hadChild != 0 || child != null) {
                    removeFromUpdates(parent);
                    parent.slots[7] = child;
                }
                if (child != null) {
                    NodeRewriter.setPrimaryValue(7, getAltitude(parent), parent);
                    NodeRewriter.setPrimaryValue(8, NodeRewriter.getValue(parent), parent);
                    setTriple(25, -1, 0, parent);
                    if (!isShort5Set(parent)) {
                        startWith(1000, parent);
                    }
                }
                return;
            }
            int hadChild;
            if (parent.slots[7] != null) {
                hadChild = 1;
            } else {
                hadChild = 0;
            }
            if (hadChild != 0 || child != null) {
                removeFromUpdates(parent);
                parent.slots[7] = child;
            }
            if (child != null) {
                // Type 137 resets slot 7 to 0 and keeps the first child's x while putting its y at
                // 0.
                NodeRewriter.setPrimaryValue(7, (short) 0, parent);
                Node first = getChildAt(0, child);
                setCoordinates(getCode(first), (short) 0, first);
                startWith(4000, parent);
            }
            return;
        }
        // Type 166 always detaches, even when child is null, and saves no position.
        removeFromUpdates(parent);
        parent.slots[7] = child;
    }

    // Picks up to count random items whose category is not the given one and changes them.
    public static void applyRandomChanges(byte change, int count, byte category, Node node) {
        if (busy) {
            return;
        }
        int total = getItemCount((byte) 0, node);
        int remaining = total;
        int matching;
        if (busy) {
            matching = 0;
        } else {
            matching = 0;
            // Only the three groups are scanned, each up to its own count in slots[5].
            for (int group = 0; group < 3; group++) {
                for (int slot = 0; slot < ((short[]) node.slots[5])[group]; slot++) {
                    Node item = ((Node[][]) node.slots[4])[group][slot];
                    Node info = (Node) item.slots[4];
                    if (getCategory(item.kind, info) == category) {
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
                short pick = randomShort((short) 0, (short) (remaining - 1));
                Node item = NodeRewriter.getItem((short) order[pick], node);
                if (isEligible(item) && getCategory(item.kind, (Node) item.slots[4]) != category) {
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
        if (node instanceof Node && isAncestor(node.opcode, (short) 134)) {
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
                Node world = NodeRewriter.getSlot1Node(NodeRewriter.getCurrentContext());
                Node holder = NodeRewriter.findByType(140, world);
                Node groups = (Node) holder.slots[1];
                NodeGroup primary = (NodeGroup) getObject(6, groups);
                NodeGroup secondary = (NodeGroup) getObject(9, groups);
                Node first = getChildAt(0, node);
                Node entry = first;
                // A first child of kind 145 is a wrapper, and its own first child is registered
                // instead.
                if (first instanceof Node && isAncestor(first.opcode, (short) 145)) {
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
    /**
     * Decides whether the code's requirement is met. Stat codes must not exceed the city's cap,
     * and resource codes must reach the required amount. For code 10, every required item must be
     * held.
     */
    public static boolean isRequirementMet(byte code, Node node) {
        if (isBasicType(code)) {
            int value = getStat(15 + code - 0, node);
            // -127 marks a missing value and always passes. The city's stat is read from its
            // stats (92, slots[6]) as lookupLevel reads it.
            if (-127 != value && value > NodeRewriter.getIntSlot6(code, NodeRewriter.getStats(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))))) {
                return false;
            }
            return true;
        }
        if (NodeRewriter.isMidRange(code)) {
            byte resource = (byte) (code - 5);
            int required = NodeRewriter.getLevelStat(resource, node);
            Node modifiers = getModifiers(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
            int available = NodeRewriter.resolveIndex(resource, modifiers);
            int value = available;
            if (resource == 1) {
                // Resource 1 is compared after conversion through the per-unit ratio of resource 1
                // to resource 0, not as a raw amount.
                int perUnit = available / NodeRewriter.resolveIndex((byte) 0, modifiers);
                value = convertAmount((Node) node.slots[1], perUnit);
            }
            if (value != -127 && value < required) {
                return false;
            }
            return true;
        }
        if (code == 10) {
            // The buildings the goal asks for, and the types of the city's buildings, as
            // computeUpkeep reads them.
            Node items = NodeRewriter.getFirstChild(node);
            Node store = refreshSpriteSet(getRef0(getSprite(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))));
            if (NodeRewriter.hasValidIndex(node)) {
                // Items are consumed as they are found, so a false result can come after earlier
                // items were already consumed.
                for (int i = 0; i < getField14Count(items); i++) {
                    int index = NodeRewriter.indexOfValue(((int[]) items.slots[1])[i], store);
                    if (index < 0) {
                        return false;
                    }
                    removeIntAt(index, store);
                }
            }
            return true;
        }
        return false;
    }

    public static void updateScroll(Node panel) {
        if (getSlotInt(1, panel) > 0) {
            Node content = NodeRewriter.resolveCount(panel);
            Node viewport = NodeRewriter.getViewport(panel);
            Node scroller = (Node) panel.slots[9];
            int overflow;
            if (NodeRewriter.getShortSlot0(5, panel) != 0) {
                if (NodeRewriter.getSpan(viewport) - getCount(content) > getParam(scroller)) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            } else if (NodeRewriter.getEndIndex(viewport) - getCode(content) > getFirstShort(scroller)) {
                overflow = 1;
            } else {
                overflow = 0;
            }
            short offsetX = NodeRewriter.getShortSlot0(3, scroller);
            short offsetY = NodeRewriter.getShortSlot0(4, scroller);
            // content that fits is centred, otherwise it starts at the content origin
            if (NodeRewriter.getShortSlot0(6, panel) != 0 && overflow == 0) {
                if (NodeRewriter.getShortSlot0(5, panel) != 0) {
                    // With a scroller height of 100, a content top of 0 and a viewport bottom of
                    // 60, offsetY is -20, which moves the content half the spare space down.
                    offsetY = (short) (-(getParam(scroller) + getCount(content) - NodeRewriter.getSpan(viewport)) / 2);
                } else {
                    offsetX = (short) (-(getFirstShort(scroller) + getCode(content) - NodeRewriter.getEndIndex(viewport)) / 2);
                }
            } else if (NodeRewriter.getShortSlot0(5, panel) != 0) {
                offsetY = getCount(content);
            } else {
                offsetX = getCode(content);
            }
            NodeRewriter.setPrimaryValue(3, offsetX, scroller);
            NodeRewriter.setPrimaryValue(4, offsetY, scroller);
            markDirty(true, NodeRewriter.getCurrentContext());
        }
        NodeRewriter.updateScrollBounds(panel);
        relayout(panel);
    }

    /**
     * When muted, the link is not recorded either.
     */
    public static void bindSound(Layout link, Node node) {
        if (paused) {
            return;
        }
        Layout holder = (Layout) node.slots[0];
        holder.linked = link;
        Node channel = holder.owner;
        Node sound;
        if (link != null) {
            sound = link.sound;
        } else {
            sound = null;
        }
        // Every return path after this point releases the audio lock.
        NodeRewriter.acquireLock();
        if (channel.slots[0] != null) {
            if (NodeRewriter.checkTarget(channel) || isEmptyStep(channel)) {
                NodeRewriter.stop(channel);
            }
            // The same sound with a player already present is only stopped and kept, not released
            // or prefetched again.
            if (channel.slots[0] == sound && ((Node) channel.slots[0]).slots[2] != null) {
                unlock();
                return;
            }
            if (getPlayerState((Node) channel.slots[0]) != Player.PREFETCHED) {
                releasePlayer((Node) channel.slots[0]);
            }
        }
        channel.slots[0] = sound;
        if (channel.slots[0] != null) {
            if (sound.slots[2] == null) {
                NodeRewriter.startPlayer((Node) channel.slots[0]);
            }
            setLooping(channel.depth != 0, channel);
            setVolume(channel.argCount, channel);
        }
        unlock();
    }

    /**
     * Clamps are nested. Code 0 lies in 0..500, code 1 lies within ±100 times the clamped code 0,
     * and other codes lie in 0..clamped code 0. Recursion only reaches code 0, so it stops there.
     */
    public static int clampValue(byte code, Node node) {
        if (frozen) {
            return 0;
        }
        int delta;
        int min;
        int max;
        if (code == 0) {
            // Rate and base are 16.16 fixed point. With a rate of 32768 (0.5) and a base of 200,
            // delta is 100 and the value is 300.
            delta = ((int[]) node.slots[2])[code] * ((int[]) node.slots[3])[0] >> 16;
            min = 0;
            max = 500;
        } else if (code == 1) {
            delta = ((int[]) node.slots[2])[code] * (NodeRewriter.getIntSlot0(7, node) * 200) >> 16;
            min = -100 * clampValue((byte) 0, node);
            max = 100 * clampValue((byte) 0, node);
        } else {
            delta = ((int[]) node.slots[2])[code] * NodeRewriter.getIntSlot0(7, node) >> 16;
            min = 0;
            max = clampValue((byte) 0, node);
        }
        int value;
        if (min > (value = ((int[]) node.slots[3])[code] + delta)) {
            value = min;
        }
        int result = value;
        if (max < value) {
            result = max;
        }
        return result;
    }

    /**
     * The three child widgets must be stored before updateScroll runs, because it reads slots[9].
     */
    public static void initScrollPanel(Node source, Node panel) {
        copyStats(source, panel);
        Node contentArea = (Node) readValue((byte) 10, true, false, source);
        panel.slots[7] = contentArea;
        Node viewArea = (Node) readValue((byte) 10, true, false, source);
        panel.slots[8] = viewArea;
        Node scroller = (Node) readValue((byte) 7, true, false, source);
        panel.slots[9] = scroller;
        NodeRewriter.setPrimaryValue(5, (short) (hasByteFlag(source) ? 1 : 0), panel);
        NodeRewriter.setPrimaryValue(6, (short) (hasByteFlag(source) ? 1 : 0), panel);
        NodeRewriter.setSlotIndex(1, NodeRewriter.getBoundary(source), panel);
        NodeRewriter.setSlotIndex(0, NodeRewriter.getBoundary(source), panel);
        // Counts 0 and 1 were both set to the item count just above, so the loop fills the whole
        // array.
        Node[] rows = new Node[getSlotInt(0, panel)];
        panel.slots[6] = rows;
        for (int i = 0; i < getSlotInt(1, panel); i++) {
            Node row = (Node) readValue((byte) -58, true, false, source);
            ((Node[]) panel.slots[6])[i] = row;
        }
        updateScroll(panel);
    }

    public static void layoutList(Node panel, Node text, boolean includeFooter, Node result) {
        Node header = getChildAt(0, panel);
        Node footer = getChildAt(1, panel);
        Node row = ((Node[]) panel.slots[6])[0];
        NodeRewriter.link(header, row);
        NodeRewriter.linkNode(text, row);
        setSize(getFirstShort(panel), getParam(panel), row);
        short width = getFirstShort(panel);
        short height = getParam(panel);
        short footerHeight = getParam(footer);
        short reserved;
        if (includeFooter) {
            reserved = footerHeight;
        } else {
            reserved = 0;
        }
        int available = height - reserved;
        int rowHeight = NodeRewriter.getRowHeight((Layout) row.slots[3]);
        // With a height of 200, no footer reserved and a row height of 30, 6 rows fit. If rows
        // overflow, the footer's 20 is subtracted, still leaving 6 rows, and the header becomes
        // 180 tall, a whole number of rows.
        int visibleRows = available / rowHeight;
        short rowCount = NodeRewriter.getShortSlot0(4, row);
        setSize(width, (short) (rowCount * rowHeight), row);
        int overflow;
        if (rowCount > visibleRows) {
            overflow = 1;
        } else {
            overflow = 0;
        }
        // result.depth reports the overflow flag to the caller.
        result.depth = (short) overflow;
        if (result.depth != 0) {
            if (!includeFooter) {
                visibleRows = (available - footerHeight) / rowHeight;
            }
            available = rowHeight * visibleRows;
            setPosition(getCode(footer), (short) (height - footerHeight), footer);
        }
        setSize(width, (short) available, header);
        updateScroll(panel);
    }

    public static Node loadCatalog(Node stream, Node parent, Node registry) {
        if (busy) {
            return null;
        }
        // Records are read in three kinds, and each kind is preceded by its count. Every record is
        // a header followed by four bytes.
        Node catalog = new Node(226);
        int total = 0;
        for (int kind = 0; kind < 3; kind++) {
            short count = NodeRewriter.readShort(stream);
            ((short[]) catalog.slots[5])[kind] = count;
            for (int i = 0; i < count; i++) {
                Node entry = null;
                switch ((byte) kind) {
                    case 0:
                        entry = new Node(NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())), 75);
                        break;
                    case 1:
                        entry = new Node(NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())), 8);
                        break;
                    case 2:
                        entry = new Node(NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())), 199);
                        break;
                    default:
                        break;
                }
                readBlockInto(stream, entry);
                setArrayEntry(1, readByte(stream), entry);
                entry.kind = readByte(stream);
                entry.argCount = readByte(stream);
                setArrayEntry(0, readByte(stream), entry);
                NodeRewriter.attachView(parent, true, entry);
                ((Node[][]) catalog.slots[4])[kind][i] = entry;
                NodeRewriter.placeOn(entry, registry);
            }
            total += count;
        }
        // skip the unused records of the fixed 200-entry table
        for (; total < 200; total++) {
            for (int i = 0; i < 6; i++) {
                readByte(stream);
            }
        }
        return catalog;
    }

    /**
     * Places the image so that source point (srcX, srcY) lands on (left, top) in target space,
     * then clips the drawing to a width × height window. Clipping to the target's area only
     * happens when target.depth is 0.
     */
    public static void drawClipped(ImageAsset asset, short left, short top, short srcX, short srcY, short width, short height, Node target) {
        short destX = (short) (left + NodeRewriter.getShortSlot0(1, target));
        short destY = (short) (top + NodeRewriter.getShortSlot0(2, target));
        short clipX = destX;
        short clipY = destY;
        short clipWidth = width;
        short clipHeight = height;
        if (target.depth == 0) {
            short areaX = target.kind;
            short areaY = target.argCount;
            int areaRight = areaX + NodeRewriter.getShortSlot0(0, target);
            int right = destX + width;
            int areaBottom = areaY + target.flags;
            int bottom = destY + height;
            if (areaX > destX) {
                clipX = areaX;
            }
            if (areaY > destY) {
                clipY = areaY;
            }
            if (areaRight < right) {
                right = areaRight;
            }
            if (areaBottom < bottom) {
                bottom = areaBottom;
            }
            clipWidth = (short) (right - clipX);
            clipHeight = (short) (bottom - clipY);
        }
        // Nothing is drawn once clipping leaves no width or no height.
        if (clipWidth > 0) {
            if (clipHeight <= 0) {
                return;
            }
            Image image = asset.image;
            NodeRewriter.setClipRect(clipX, clipY, clipWidth, clipHeight, target);
            ((Graphics) target.slots[2]).drawImage(image, clipX - (srcX + (clipX - destX)), clipY - (srcY + (clipY - destY)), Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void applyEffect(byte type, int amount, Node target) {
        if (finished) {
            return;
        }
        switch (type) {
            case 0:
                NodeRewriter.addCapped(20000, target);
                return;
            case 1:
            case 2:
                {
                    // The amount packs a stat index and a step of 5. For example, 23 gives stat 2
                    // and change 15, and type 2 turns that into -15. A change of 0 resets the stat
                    // instead.
                    int stat = amount / 10;
                    int change = amount % 10 * 5;
                    if (type == 2) {
                        change = -change;
                    }
                    if (stat < 5) {
                        if (change != 0) {
                            NodeRewriter.addToCounter((byte) stat, change, (Node) target.slots[1]);
                            return;
                        }
                        NodeRewriter.resetStat((byte) stat, (Node) target.slots[1]);
                        return;
                    }
                    // Stats from 5 up address the modifier node, indexed from 0.
                    int modifier = stat - 5;
                    Node modifiers = getModifiers(target);
                    if (change != 0) {
                        // Turns a percentage into 16.16 fixed point by computing change × 65536 /
                        // 100, since 6553600 = 100 × 65536. For example, 15 becomes 9830.
                        NodeRewriter.addToCounter((byte) modifier, (int) (((long) (change << 16) << 16) / 6553600), modifiers);
                        return;
                    }
                    NodeRewriter.resetStat((byte) modifier, modifiers);
                    break;
                }
            case 3:
                {
                    Node mood = (Node) target.slots[7];
                    // maps 0..99 onto -100..100
                    setInt(1, -100 + ((amount - 0) * 200 + 49) / 99, mood);
                    return;
                }
            default:
                break;
        }
    }

    public static void showDetails(Node building, Node panel) {
        if (dirty) {
            return;
        }
        short type = CityLogic.getCode(building);
        Node world = NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
        if (matchesByte(building.kind, (byte) 2, (Node) building.slots[4])) {
            NodeRewriter.setIcon(11, (Node) panel.slots[14]);
        } else if (isSpecial(building)) {
            NodeRewriter.setIcon(12, (Node) panel.slots[14]);
        } else {
            NodeRewriter.setIcon(9, (Node) panel.slots[14]);
        }
        NodeRewriter.setItemId(type, panel);
        Node title = new Node(NodeRewriter.getTitle(type, world), 163);
        if (!dirty) {
            NodeRewriter.addLabel(title, (Node) panel.slots[21]);
        }
        refreshDetails(panel);
        int occupied = NodeRewriter.countLocals(building);
        if (isSpecial(building)) {
            occupied = NodeRewriter.getSpecialCount(building);
        }
        showCounters(occupied, getCapacity(building), panel);
        setSubtitle(new Node(getDescription(type, world), 163), panel);
    }

    /**
     * Scans kind 0 in a circle from a random start. Any open entry with room becomes the
     * candidate, and the scan stops at the first one in category 0. The entry that is picked has
     * its value 1 incremented.
     */
    public static Node pickAvailable(Node catalog) {
        if (busy) {
            return null;
        }
        Node found = null;
        int done = 0;
        short start = 0;
        if (((short[]) catalog.slots[5])[0] > 0) {
            start = randomShort((short) 0, (short) (((short[]) catalog.slots[5])[0] - 1));
        }
        for (int i = 0; i < ((short[]) catalog.slots[5])[0] && done == 0; i++) {
            Node entry = ((Node[][]) catalog.slots[4])[0][(i + start) % ((short[]) catalog.slots[5])[0]];
            byte category = NodeRewriter.getCodeByte(entry);
            int free;
            if (isOpen(entry)) {
                free = getCapacity(entry) - NodeRewriter.countLocals(entry);
            } else {
                free = 0;
            }
            if (free > 0) {
                found = entry;
                if (category == 0) {
                    done = 1;
                }
            }
        }
        if (found != null) {
            setArrayEntry(1, getInt2(1, found) + 1, found);
        }
        return found;
    }

    public static byte readByte(Node source) {
        short type = source.opcode;
        // Sources with opcode 98 stream bytes from an InputStream, opcode 31 delegates to the node
        // in slots[2], opcode 51 reads at the int in slot 2, and every other kind reads at the int
        // in slot 1. Each in-memory position advances by one per call.
        if (type != 98) {
            if (type != 31) {
                if (type != 51) {
                    byte[] buffer = (byte[]) source.slots[1];
                    int position = NodeRewriter.getIntSlot0(1, source);
                    setInt(1, position + 1, source);
                    return buffer[position];
                }
                byte[] buffer = (byte[]) source.slots[1];
                int position = NodeRewriter.getIntSlot0(2, source);
                setInt(2, position + 1, source);
                return buffer[position];
            }
            return readByte((Node) source.slots[2]);
        }
        // streamed source: move on to the next chunk when the current one is used up
        if (NodeRewriter.getIntSlot0(2, source) >= NodeRewriter.getIntSlot0(4, source)) {
            closeStream(source);
            setInt(0, NodeRewriter.getIntSlot0(0, source) + 1, source);
            selectFrame(NodeRewriter.getIntSlot0(0, source), source);
        }
        byte[] buffer = (byte[]) source.slots[1];
        done: {
            try {
                int read;
                // A read that returns zero bytes is retried, and only a positive count leaves the
                // block early. Any exception is swallowed, and buffer[0] is returned as it stands.
                do {
                    read = ((InputStream) source.slots[3]).read(buffer, 0, 1);
                    if (read >= 1) {
                        break done;
                    }
                } while (read >= 0);
                throw new IOException();
            } catch (Exception ignored) {}
        }
        // The chunk position is counted per call, so it stays comparable with the chunk limit
        // checked above.
        setInt(2, NodeRewriter.getIntSlot0(2, source) + 1, source);
        return buffer[0];
    }

    public static void initScreen(Node screen) {
        NodeRewriter.initDefaults(screen);
        NodeRewriter.setPrimaryValue(2, (short) -1, screen);
        screen.slots[9] = new short[26];
        NodeRewriter.setPrimaryValue(10, (short) 0, screen);
        NodeRewriter.setPrimaryValue(6, (short) 1, screen);
        NodeRewriter.setSlotIndex(1, 0, screen);
        NodeRewriter.setPrimaryValue(8, (short) 1, screen);
        NodeRewriter.setPrimaryValue(9, (short) 0, screen);
        Node overlay = new Node(149);
        screen.slots[8] = overlay;
        // The screen is registered on root before its bounds are copied from currentNode's four
        // shorts.
        activeNode.slots[1] = screen;
        screen.slots[6] = screen;
        short[] bounds = (short[]) currentNode.slots[1];
        NodeRewriter.setQuad(bounds[0], bounds[1], bounds[2], bounds[3], screen);
        setShortAt(22, 6, screen);
        setShortAt(23, 6, screen);
        setShortAt(20, 5, screen);
        setShortAt(24, 5, screen);
        setShortAt(25, 6, screen);
    }

    private static void setActive(boolean activate, int value, Node node) {
        short type = node.opcode;
        if (type != 150) {
            if (type != 52) {
                setFlagState(activate, value, node);
                return;
            }
            if (activate) {
                runOpcode((byte) 9, (Node) node.slots[1]);
            }
            setFlagState(activate, value, node);
            return;
        }
        setFlagState(activate, value, node);
        // Only the active transition with y in 0..8 restarts the timer. The timer aims at the
        // hidden node and starts again from 0.
        if (activate && (byte) node.argCount >= 0 && (byte) node.argCount <= 8) {
            setVisible(false, (Node) node.slots[2]);
            setInt(1, 1000, (Node) node.slots[3]);
            Node timer = (Node) node.slots[3];
            timer.slots[1] = node.slots[2];
            setInt(0, 0, timer);
            NodeRewriter.start((Node) node.slots[3]);
        }
    }

    /**
     * Writes the scroll delta that brings the item into the view. Each ancestor adds its position
     * minus its own scroll offset.
     */
    public static void scrollDeltaToShow(short[] offset, Node item, boolean alignEnd, Node view) {
        int offsetX = 0;
        int offsetY = 0;
        int x = 0;
        int y = 0;
        Node parent;
        for (parent = getSelectedChild(item); parent != null && parent != view; parent = getSelectedChild(parent)) {
            x += getCode(parent) - NodeRewriter.getShortSlot0(3, parent);
            y += getCount(parent) - NodeRewriter.getShortSlot0(4, parent);
        }
        // the item is not inside the view
        if (parent == null) {
            offset[0] = 0;
            offset[1] = 0;
            return;
        }
        int left = x + getCode(item) - NodeRewriter.getShortSlot0(3, view);
        int top = y + getCount(item) - NodeRewriter.getShortSlot0(4, view);
        int right = left + getFirstShort(item) - NodeRewriter.getShortSlot0(0, view);
        int bottom = top + getParam(item) - view.flags;
        int wider;
        if (getFirstShort(item) > NodeRewriter.getShortSlot0(0, view)) {
            wider = 1;
        } else {
            wider = 0;
        }
        int taller;
        if (getParam(item) > view.flags) {
            taller = 1;
        } else {
            taller = 0;
        }
        // An item larger than the view is aligned at its start edge, or at its end edge when
        // alignEnd is set.
        if (wider != 0) {
            int chosen;
            if (alignEnd) {
                chosen = right;
            } else {
                chosen = left;
            }
            offsetX = chosen;
        } else {
            // A fitting item cannot overflow both edges, so at most one of these applies. In a
            // view 100 wide, an item at 90 that is 30 wide gives right = 20, a scroll of 20.
            if (left < 0) {
                offsetX = left;
            }
            if (right > 0) {
                offsetX = right;
            }
        }
        if (taller != 0) {
            int chosen;
            if (alignEnd) {
                chosen = bottom;
            } else {
                chosen = top;
            }
            offsetY = chosen;
        } else {
            if (top < 0) {
                offsetY = top;
            }
            if (bottom > 0) {
                offsetY = bottom;
            }
        }
        offset[0] = (short) offsetX;
        offset[1] = (short) offsetY;
    }

    public static void updateStatusBar(Node screen) {
        if (suspended) {
            return;
        }
        Node bar = (Node) getObject(1, (Node) screen.slots[4]);
        int closeAfter = 0;
        int bottom;
        if (NodeRewriter.isFull((Node) screen.slots[12])) {
            bottom = 195;
        } else if (isWarning((Node) screen.slots[12])) {
            bottom = 178;
            NodeRewriter.setHighlighted(true, (Node) screen.slots[14]);
        } else {
            bottom = 142;
            NodeRewriter.setHighlighted(false, (Node) screen.slots[14]);
            closeAfter = 1;
        }
        short right = NodeRewriter.getEndIndex(bar);
        markDirty(true, NodeRewriter.getCurrentContext());
        // The edges are inclusive, hence the +1. Width is rebuilt so the right edge stays put.
        NodeRewriter.setPrimaryValue(0, (short) (right + 1 - bar.kind), bar);
        bar.flags = (short) (bottom + 1 - bar.argCount);
        relayout(bar);
        markDirty(true, NodeRewriter.getCurrentContext());
        // The screen's entry box (slots[18]) is closed only after the bar has been resized.
        if (closeAfter != 0) {
            releaseSlot(false, screen);
        }
    }

    /**
     * Returns 2 when nothing was removed, 1 for a tile of size 4 or more, and 0 for a smaller
     * tile.
     */
    public static int tryDemolish(int column, int row, Node city) {
        Node tile = NodeRewriter.findAt(column, row, NodeRewriter.getPrimaryTarget((Node) city.slots[2]));
        // Only a building (kind byte 1) of a type that is not locked (matchesKind: its grade is
        // negative) goes.
        if (tile != null && NodeRewriter.getKindByte(tile) == 1 && !matchesKind(tile) && !isProtected(tile)) {
            // A building of type 1 gets no refund.
            if (NodeRewriter.getCode(tile) != 1) {
                Node ledger = (Node) city.slots[1];
                detachTasks(tile, NodeRewriter.countLocals(tile), ledger);
            }
            for (int i = 0; i < 5; i++) {
                Node stats = NodeRewriter.getStats(city);
                addToSlot((byte) i, -lookupCode((byte) i, tile), stats);
            }
            int large;
            if (NodeRewriter.getSize(tile) >= 4) {
                large = 1;
            } else {
                large = 0;
            }
            NodeRewriter.unlinkNode(tile, NodeRewriter.getPrimaryTarget((Node) city.slots[2]));
            // The city's level record (59) loses the amount that addBuilding added for it.
            Node budget = findRoot(city);
            int change = -NodeRewriter.getPopulation(tile);
            setInt(1, NodeRewriter.getIntSlot0(1, budget) + change, budget);
            return large;
        }
        return 2;
    }

    public static void balanceValue(int slot, Node node) {
        if (frozen) {
            return;
        }
        int bestSlot = -1;
        int bestLevel = -1;
        int found = 0;
        // Starts at a random slot so that ties do not always favour the same slot. Among the other
        // slots, the lowest level wins, but any ready slot overrides, and a ready slot at level 0
        // ends the search.
        short start = randomShort((short) 0, (short) (NodeRewriter.getIntSlot0(7, node) - 1));
        for (int i = 0; i < NodeRewriter.getIntSlot0(7, node) && found == 0; i++) {
            int candidate = (i + start) % NodeRewriter.getIntSlot0(7, node);
            if (candidate != slot) {
                Task task = NodeRewriter.getChildAt(candidate, node);
                int level = task.level;
                if (bestLevel == -1 || level < bestLevel || task.ready != null) {
                    bestSlot = candidate;
                    bestLevel = level;
                    if (task.ready != null && level == 0) {
                        found = 1;
                    }
                }
            }
        }
        if (bestSlot != -1) {
            Task old = NodeRewriter.getChildAt(slot, node);
            Task next = NodeRewriter.getChildAt(bestSlot, node);
            setBitFlag(26, false, old.state);
            setSlotState(3, old);
            if (next.progress >= -30) {
                setSlotState(-1, next);
            }
        }
    }

    public static void setMode(byte mode, Node node) {
        short type = node.opcode;
        if (type != 67 && type != 64) {
            node.depth = mode;
            setInt(0, 0, node);
            setInt(5, NodeRewriter.getIntSlot0(3, node), node);
            setInt(6, NodeRewriter.getIntSlot0(4, node), node);
            return;
        }
        if (node.opcode == 64) {
            setInt(3, 0, node);
        }
        node.depth = mode;
        setInt(2, 500, node);
        int steps;
        // Opcode 64 advances once when flipped and twice otherwise. The loop also stops as soon as
        // the flip state changes.
        if (node.opcode != 64) {
            steps = 1;
        } else {
            int flippedSteps;
            if (NodeRewriter.isFlipped(node)) {
                flippedSteps = 1;
            } else {
                flippedSteps = 2;
            }
            steps = flippedSteps;
        }
        boolean flipped = NodeRewriter.isFlipped(node);
        // Mode 5 sets state without advancing.
        if (mode != 5) {
            for (int i = 0; i < steps && flipped == NodeRewriter.isFlipped(node); i++) {
                moveCursor(mode, node);
            }
        }
    }

    public static void showCounters(int used, int total, Node panel) {
        if (dirty) {
            return;
        }
        Node[] labels = (Node[]) panel.slots[29];
        Node usedLabel = labels[2];
        Node separator = labels[3];
        Node totalLabel = labels[4];
        NodeRewriter.linkNode(new Node(used, 163), usedLabel);
        fitToText(usedLabel);
        NodeRewriter.linkNode(new Node(total, 163), totalLabel);
        fitToText(totalLabel);
        short frameWidth = getFirstShort((Node) panel.slots[22]);
        short usedWidth = getFirstShort(usedLabel);
        short width;
        if (usedWidth > (width = getFirstShort(totalLabel))) {
            width = usedWidth;
        }
        // keep the frame's right edge where it was
        short left = (short) (getCode((Node) panel.slots[22]) + frameWidth - width);
        Node frame = (Node) panel.slots[22];
        setSize(width, getParam((Node) panel.slots[22]), frame);
        Node movedFrame = (Node) panel.slots[22];
        // Widgets keep their place in kind and argCount (setCoordinates); setPosition sets a
        // node's ints.
        setCoordinates(left, getCount((Node) panel.slots[22]), movedFrame);
        setCoordinates((short) (left + (width - getFirstShort(usedLabel)) / 2), getCount(usedLabel), usedLabel);
        setCoordinates((short) (left + (width - getFirstShort(totalLabel)) / 2), getCount(totalLabel), totalLabel);
        setVisible(false, separator);
        setVisible(true, usedLabel);
        setVisible(true, totalLabel);
        setVisible(true, (Node) panel.slots[22]);
    }

    /**
     * Opcode 79 forwards to slots[19], and opcode 71 attaches or detaches the main model. Every
     * other kind marks the display dirty only when the state really changes.
     */
    public static void setVisible(boolean shown, Node node) {
        short type = node.opcode;
        if (type != 71) {
            if (type != 79) {
                if (node.depth != (shown ? 1 : 0)) {
                    node.depth = (short) (shown ? 1 : 0);
                    if (node.opcode == 7 && NodeRewriter.isFlagged(node) && NodeRewriter.getShortSlot0(1, node) != 0) {
                        markDirty(true, NodeRewriter.getCurrentContext());
                    }
                    markDirty(true, NodeRewriter.getCurrentContext());
                }
                return;
            }
            setVisible(shown, (Node) node.slots[19]);
            return;
        }
        Node target = (Node) getObject(0, (Node) ((Node) node.slots[0]).slots[1]);
        if (shown) {
            NodeRewriter.link(NodeRewriter.getCurrentContext(), target);
        } else {
            NodeRewriter.link(null, target);
        }
        node.depth = (short) (shown ? 1 : 0);
    }

    /**
     * Scans kind 1 in a circle from a random start and returns the first open entry with room
     * whose slots[6][0] is 0. Category 2 is excluded unless anyCategory is set.
     */
    public static Node pickIdle(boolean anyCategory, Node catalog) {
        if (busy) {
            return null;
        }
        short start = 0;
        if (((short[]) catalog.slots[5])[1] > 0) {
            start = randomShort((short) 0, (short) (((short[]) catalog.slots[5])[1] - 1));
        }
        for (int i = 0; i < ((short[]) catalog.slots[5])[1]; i++) {
            Node entry = ((Node[][]) catalog.slots[4])[1][(i + start) % ((short[]) catalog.slots[5])[1]];
            if (((short[]) entry.slots[6])[0] == 0 && isOpen(entry) && (anyCategory || 2 != NodeRewriter.getCodeByte(entry)) && NodeRewriter.countLocals(entry) < getCapacity(entry)) {
                return entry;
            }
        }
        return null;
    }
	
	private static Node fillTemplateText(int textIndex, Node node)
	{
		// Only opcode 48 nodes build a frame; others return null.
		if (node.opcode != 48)
			return null;

		byte delimiter= 0x25;
		int pos;
		Node word;
		Node text= new Node(163);

		fromBytes((Node)getObject(textIndex, (Node)node.slots[4]), text);

		// The chosen word is pasted at the first '%' (0x25) in the text.
		pos= indexOfByte(delimiter, 0, text);

		// Get word to be shown
		if (NodeRewriter.isReadyFor(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))
			word= (Node)getObject(23+getLengthOrDefault(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))*3, (Node)node.slots[4]);
		else
			word= (Node)getObject(47, (Node)node.slots[4]);

		// Paste both
		NodeRewriter.copyBytes(pos, word, 1, text);

		return text;
	}
	
	public static void updateTask(Task task)
	{
		short rand;
		markPrimary(true, task);
		
		// Random value from 1 to 100
		rand= randomShort((short)1, (short)100);
		
		// rand is 1..100, so "rand<=N" passes N% of the time and "rand<N" passes N-1%.
		byte grade= getGrade(task.level);
		// Only grade 2 can get modifiers (20%). For grades 1 and 0, rand<=0 never holds.
		if (( (grade==2) && (rand<=20) )|| ( (grade==1) && (rand<=0) ) || ( (grade==0) && (rand<=0) ))
			NodeRewriter.applyModifiers(task);

		// First level stuff
		Node tasks= getParentRoot(NodeRewriter.getActiveChild());

		// Chances are 30% for grade 2, 80% for grade 1 and always for grade 0. A true
		// stepPosition(false) forces the branch, while a true stepPosition(true) blocks the level gain.
		if (( (grade==2) && (rand<=30) )|| ( (grade==1) && (rand<=80) ) || ( (grade==0) && (rand<=100) ) || (stepPosition(false, tasks)))
		{
			if (!stepPosition(true, tasks))
			{
				if (NodeRewriter.pickLeastUsed(getChildNode(getSprite(getTypeNode(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))))) != null)
				{
					markSecondary(true, task);
					adjustAmount(1, task);
				}
			}
		}

		// Chances are never for grade 2 (rand<0), 49% for grade 1 and 99% for grade 0.
		if (( (grade==2) && (rand<0) )|| ( (grade==1) && (rand<50) ) || ( (grade==0) && (rand<100) ) || (stepPosition(false, tasks)))
		{
			if (!stepPosition(true, tasks))
			{
				setBitFlag(26, true,task.state);
				markSecondary(true, task);
			}
		}
	}
	
	/**
	 * Runs only once per node, while slots[0] is still null. The array gets count+1 ints, and the
	 * last one is left 0.
	 */
	public static void readIntArray(Node node)
	{
		Node source;
		int size;
		int j,value;
		
		if (node.slots[0]!=null)
			return;
		
		source= new Node((Node)node.slots[1], 98);
		node.slots[0] = source;
		
		// Reader over the new node
		source= new Node(31);
		source.slots[2] = (Node)node.slots[0];

		// These two reads are skipped before the count.
		NodeRewriter.readInt(source);
		NodeRewriter.readInt(source);

		// Read the size of the array and allocate it
		size= NodeRewriter.getBoundary(source);

		node.slots[2] = new int[size+1];

		for (j=0; j<size;j++)
		{
			value=NodeRewriter.readInt(source);
			((int[])node.slots[2])[j]=value;
		}
	}
	
	public static void updateAndRefresh(Node node1, Node node2)
	{					
		int animation;
		boolean picked;
		Node animNode;
		Node overlay;

		updateAndNotify(node1, node2);
		
		overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
				
		animation = getTableInt(4, overlay);
		// -1 in table int 4 means no animation has been picked yet. Once one is picked and stored,
		// later calls keep using it.
		if (getTableInt(4, overlay) != -1)
			picked=true;
		else 
			picked=false;
		
		// If first time -> Select an animation randomly
		if (! picked )
		{
			// The random index ranges over the segment count, frames.length>>3, minus one.
			animation = randomShort((short)0, (short)((((FrameData)((Node)node2.slots[20]).slots[5]).frames.length>>3)-1));
			setIntAt(4, animation, overlay);					
		}

		animNode=(Node)node2.slots[20];
		NodeRewriter.selectFrame(animation, animNode);
	}
	
	/**
	 * Returns the summed pixel width of len bytes from idx. Trailing -1 bytes, newlines and glyphs
	 * whose lookup is 255 are not counted.
	 */
	public static int measureTextWidth(Node text, int idx, int len, boolean chk, Layout layout)
	{
		FrameData frameData;
		byte ch;
		int width= 0;

		Layout textLayout = layout.charset;
		frameData = layout.metrics;

		// A negative len means measure up to the end of the C string.
		if (len<0)
			len= cStringLength((byte[])text.slots[0])-idx;
		
		if (len > 0)
		{
			// The trimming loop stops at len 0, so a run made only of blanks measures 0.
			boolean isFirst= true;

			// Skip trailing blanks
			do
				ch= ((byte[])text.slots[0])[idx+len-1];
			while ((ch == -1 || ch == '\n' || lookup(ch, textLayout) == 255) && --len > 0);
			
			while (len-- > 0)
			{
				ch= ((byte[])text.slots[0])[idx++];
				boolean isLast = false;
				// First and last flags go to lookupWidth so edge glyphs can be measured
				// differently.
				if (len <= 0)
					isLast = true;
				width+=NodeRewriter.lookupWidth(frameData, ch, isFirst, isLast, chk, textLayout);
				isFirst= false;
			}
		}
		
		return width;
	}
	
	/**
	 * Fills the five counters in slots[3] (needs length >= 5) and derives two percentages into int
	 * slots 5 and 6.
	 */
	public static void refreshCounts(boolean reset, Node tasks)
	{
		if (frozen)
			return;
		
		int taskCount, i;
		Task task;
		int[] counts;
		
		// Get the children's count
		taskCount = NodeRewriter.getIntSlot0(7, tasks);
		
		int totalLevel = 0;
		int unmarked = 0;
		int occupied = 0;
		int markedCount = 0;
		int zoned = 0;
		
		// Count the numbers
		for (i=0; i<taskCount;i++)
		{
			// Get child
			task= NodeRewriter.getChildAt(i,tasks);
			
			// Add his level
			totalLevel+=task.level;
			
			if (task.occupant != null)
				occupied++;
			
			if (hasBit(28, task.state))
				markedCount++;

			if (task.zone != null)
				zoned++;
		}
		
		counts= (int[])tasks.slots[3];
		
		// Total children count
		counts[0] = taskCount;
		// Total aggregate level
		counts[1] = totalLevel;
		// Total linked children count
		counts[2] = occupied;
		// Total children without bit 28
		counts[3] = (taskCount - markedCount);
		// Total children with parts
		counts[4] = zoned;
		
		occupied = 0;
		unmarked=0;
		
		if (taskCount>0)
		{
			// Integer percentages truncate, e.g. 3 linked of 8 children gives 37. With no children
			// both stay 0 instead of dividing by zero.
			occupied=(counts[2] * 100 )/taskCount;
			unmarked=(counts[3] * 100 ) /taskCount;
		}
		
		// Unless reset, new percentages are passed through NodeRewriter.stepToward with the previous stored
		// value.
		if (!reset)
		{
			occupied=NodeRewriter.stepToward(NodeRewriter.getIntSlot0(6, tasks), occupied, tasks);
			unmarked=NodeRewriter.stepToward(NodeRewriter.getIntSlot0(5, tasks), unmarked, tasks);
		}
		
		setInt(6, occupied, tasks);
		setInt(5, unmarked, tasks);
	}
	
	/**
	 * Projects map cell (x,y) to an isometric screen position, offset by the scroll values. For
	 * cell (1,1), screenX = 9-offsetX and screenY = 18-offsetY.
	 */
	private static void drawTileAt(Node canvas, int x, int y, int offsetX, int offsetY, Node mapView)
	{
		// Calculate where does (x,y) map to the screen
		int screenX=(16*x) - (7*y)- offsetX;
		int screenY=(4*x) + (14*y)-offsetY;
		
		// Get the tile in cartesian coordinates
		byte tile=NodeRewriter.tileAt(x, y, (Node)mapView.slots[6]);
		
		// sheet picks the sprite sheet in slots[4]. Sheet 6 means an unclassified tile and yields
		// frame=-1, so nothing is drawn.
		int sheet;
		
		switch (tileCategory(tile))
		{
		case 0:
			sheet=0;
			break;
		case 1:
			sheet=1;
			break;
		case 2:
			sheet=2;
			break;
		case 3:
			sheet=3;
			break;
		case 4:
			sheet=4;
			break;
		default:
			sheet=6;
			break;
		}
		
		// Now we trunk the tile to get a range that is drawable
		int frame;
		// Subtracts each sheet's base code to get a frame index local to that sheet. For sheet 2,
		// isOtherType tiles map to frame 0.
		if (sheet==0)
			frame=tile-0;
		else if (sheet==2)
			frame=(isOtherType(tile) ? 28 : tile)-28;
		else if (sheet==4)
			frame=tile -43;
		else if (sheet==1)
			frame=tile -30;
		else if (sheet==3)
			frame=tile -31;
		else
			frame=-1;
		
		// Did we get a nice one?
		if (-1 != frame)
		{
			NodeRewriter.drawFrame(frame, canvas, (short)screenX, (short)screenY, (short)0, (short)0, false, false, (FrameData)((FrameData[])mapView.slots[4])[sheet]);
		}
	}
	
	public static void selectTrack(int trackIndex, Node node)
	{
			Node root = findRootNode(node);
			
			Node target = (Node)root.slots[12];
			
			int index= NodeRewriter.getIntSlot0(0, target);
				
			Node track = ((Node[])root.slots[13])[trackIndex];
			
			initNode(track, index, target);
					
			NodeRewriter.replayFromStart((Node)root.slots[14]);
			setInt(1, 300, (Node)node.slots[4]);
			
			((Node)node.slots[4]).slots[1]= (Node)node.slots[2];
			setInt(0, 0, (Node)node.slots[4]);
			
			NodeRewriter.replayFromStart((Node)node.slots[4]);
			setInt(2, trackIndex, node);
			
			NodeRewriter.setShortEntry(0, (short)1, node);
	}
	
	public static void releaseLinks(Node node)
	{
		if (node.slots[7] != null)
		{
			attachChild(null, (Node)node.slots[7]);
			node.slots[7] = null;
		}
		
		if (node.slots[6] != null)
		{
			CityLogic.replaceChild(null,(Node)node.slots[6]);
			node.slots[6] = null;
		}
		
		if (node.slots[5] != null)
		{
			for (int i=0; i<getSlotInt(1, (Node)node.slots[5]);i++)
				CityLogic.replaceChild(null, NodeRewriter.getTarget(i ,(Node)node.slots[5]));
			
			// Targets are visited before the count in slot 1 is zeroed, because the loop bound
			// reads that count.
			NodeRewriter.setSlotIndex(1,0, (Node)node.slots[5]);
			node.slots[5] = null;
		}
	}
	
	public static void releasePlayer(Node node)
	{
		int checksum;
				
			// Opcode 42 nodes are record buffers. All other opcodes are treated as holding a
			// Player in slots[2].
			if (node.opcode != 42)
			{
					// The node leaves the root list under the lock before close. Close errors are
					// swallowed so unlock always runs.
					NodeRewriter.acquireLock();
					
					NodeRewriter.removeChild(node, (Node)NodeRewriter.getRoot().slots[0]);

					try
					{
						((Player)node.slots[2]).close();
					} catch (Exception e){}
				
					node.slots[2] = null;
					
					unlock();
			}
			else
			{
				// Do we have to store ourselves?
				if ((byte)node.flags != 0)
				{
					// Calculate checksum
					checksum=(int)crc32((byte[])node.slots[1] ,NodeRewriter.getDefaultSize(), NodeRewriter.getIntSlot0(2, node)-NodeRewriter.getDefaultSize());
					
					// Reset
					setInt(1, 0, node);
					
					CityLogic.writeInt(checksum, node);
					
					// Write
					loadRecord((Node)node.slots[3] , (byte[])node.slots[1], NodeRewriter.getIntSlot0(2, node), true);
				}
				// A nonzero low flag byte triggers a write-back. The CRC covers bytes from
				// getDefaultSize() up to the used length in int slot 2, so the leading header
				// bytes are excluded.
				node.slots[1] = null;
					
				// Release stream
				node.slots[3] = null;
			}
	}
	
	public static void releaseNodes(Node node)
	{
		int i;
		
		switch (node.opcode)
		{
		case 148:
			for (i=0; i< NodeRewriter.getIntSlot0(0, node); i++)
				releaseNodes(((Node[])node.slots[1])[i]);
			break;
		case 106:
			NodeRewriter.releaseNode((Node)node.slots[1]);
			// -101 marks a released 106 node in int slot 0.
			setInt(0, -101, node);
			break;
		case 202:
			if (node.slots[2] != null)
			{
				NodeRewriter.releaseNode((Node)node.slots[2]);
				node.slots[2] = null;
			}
			setInt(1, 0, node);
			break;
		default:
			if (node.slots[2] != null)
			{
				NodeRewriter.releaseNode((Node)node.slots[2]);
				node.slots[2] = null;
			}
			setInt(1, 0, node);
			break;
		}
	}
	
	/**
	 * Container (25) is 8 plus the sum of its children, 51 is its length plus 1, and 98 is int
	 * slot 1. Other nodes use a level-based size when ready (0 while flipped), a priority when
	 * completed, else 1.
	 */
	public static int estimateSize(Node node)
	{
		int total, i;
		
		switch (node.opcode)
		{
		case 25:
			total=8;
			for (i=0;i< NodeRewriter.getIntSlot0(0, node);i++)
				total+= estimateSize( ((Node[])node.slots[2])[i]);
						
			return total;
		case 51:
			return 1+NodeRewriter.getIntSlot0(0, node);
			
		case 98:
			return NodeRewriter.getIntSlot0(1, node);
			
		default:
			break;
		}

		int size;
		
		if (isUsable(node))
		{
			Node selection = getChildNode(NodeRewriter.getActiveChild());
			int tileSize;
			
			if (busy)
				tileSize = 0;
			else
			{
				Node types=NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
				tileSize =getTypeSize(NodeRewriter.getShortSlot0(0, selection), types);
			}
			size = tileSize;
		}
		else if (NodeRewriter.isCompleted(node))
			size = NodeRewriter.sizeOf((Node)node.slots[2]);
		else
			size = 1;
		
		return size;
	}
	
	public static void resetNode(Node node)
	{
		setInt(3, 0, node);
		setInt(4, 0, node);
		setInt(7, 0, node);
		setInt(8, 0, node);
		setInt(10, 0, node);
		setInt(9, 1 << 16, node);
		
		setInt(5, 0, node);
		setInt(6, 0, node);
		
		setInt(1, 0, node);
		setInt(2, 0, node);

		node.depth=0;
	}
	
	public static void removeItem(int positionToRemove, Node tasks)
	{
		if (frozen)
			return;
		
		// Removal shifts later entries down one place and refills the freed last slot with a new
		// Task, so slots up to the old count stay non-null. The caret in int slot 1 steps back
		// when the removed entry was at or past caret-1.
		Task itemToRemove= NodeRewriter.getChildAt(positionToRemove, tasks);
		
		// Unlink it
		if (itemToRemove.occupant!= null)
			NodeRewriter.removeLabel(itemToRemove);
		
		// Destroy
		if (itemToRemove.zone != null)
			dispose(itemToRemove);

		// Clear the slot
		((Task[])tasks.slots[1])[positionToRemove] = null;
		
		// Decrement the children counter
		setInt(7,  NodeRewriter.getIntSlot0(7, tasks) - 1, tasks);
				
		// Squeeze them closer
		for (int i=positionToRemove; i<NodeRewriter.getIntSlot0(7, tasks); i++)
			((Task[])tasks.slots[1])[i] = ((Task[])tasks.slots[1])[i+1];
		
		// Put a new object in the freed last slot
		((Task[])tasks.slots[1])[NodeRewriter.getIntSlot0(7, tasks)] = new Task();
		
		// Move the caret back if it is past the end
		if ((positionToRemove+1)>= NodeRewriter.getIntSlot0(1, tasks))
			setInt(1, NodeRewriter.getIntSlot0(1, tasks) -1, tasks);
	}

	/**
	 * Builds a lookup from character code to glyph segment. Each segment is 8 shorts, and the low
	 * byte of its eighth short is the character code.
	 */
	private static void loadLayout(Node source, Layout layout)
	{
		FrameData frameData;
		int segmentCount, minByte, maxByte, b;
		short[] frames;
		short[] codeTable;

		layout.charset = ((Layout)readValue((byte)4, false, false, source));
		layout.metrics = (FrameData)readValue((byte)12, true, false, source);
		
		frameData = layout.metrics;
		layout.lineSpacing=readByte(source);				
		frameData.frames = layout.charset.coords;
		frames= frameData.frames;
		// frames.length>>3 is the segment count, e.g. 760 shorts give 95 glyphs.
		segmentCount = frameData.frames.length>>3;
		// A zero count in table[2] means the lookup is not built yet, so this runs only once per
		// table.
		if (layout.charset.table[2] == (short)0)
		{
			// Takes the first and last segments as the lowest and highest codes, so segments must
			// be sorted by code.
			minByte=frames[(0 << 3)+ 0x07]& 0xFF;
			maxByte=frames[((segmentCount-1) << 3)+ 0x07]& 0xFF;
			codeTable=layout.charset.table;

			// Codes with no glyph map to -1. The table needs at least 3+(maxByte-minByte+1)
			// entries; codes 32..126 need 98.
			for (b=minByte;b<=maxByte;b++)
				codeTable[3+b-minByte]=-1;
			
			// table[3+code-minByte] holds the segment index, e.g. with minByte 32, 'A' (65) goes
			// to table[36].
			for (b=0;b<segmentCount;b++)
				codeTable[3+(frames[(b << 3)+ 0x07]& 0xFF)-minByte]=(short)b;
			
			// The first character code
			codeTable[1]= (short) minByte;
			// The number of character codes
			codeTable[2]=(short)(maxByte-minByte+1);
		}
	}
	
	public static void updateSlotPosition(boolean notifyIt, Node nodeController)
	{
		// Don't calculate positions
		if (visible)
			return;
		
		int column;
		column=cellCountX((Node)nodeController.slots[18]) -23;
		int row = cellCountY((Node)nodeController.slots[18]) -13;
		int adjustX = -2;
		int adjustY= -17;

		Node map= (Node)nodeController.slots[18];
		// A single child with even priority uses offsets 0/-15 instead of -2/-17.
		if (NodeRewriter.isSingleChild(map) &&  (NodeRewriter.sizeOf((Node)map.slots[2])&1) == 0x00)
		{
			adjustX=0;
			adjustY=-15;
		}
		
		Node emitter= (Node)nodeController.slots[17];
		NodeRewriter.emitWithFlag(column, row, 1, notifyIt, emitter);
		
		setCoordinates((short)(getWidthValue(column, row)- offsetY(emitter) +adjustX), (short)(NodeRewriter.computeOffset(column, row) - NodeRewriter.getSizeWithPad(emitter) +adjustY), (Node)nodeController.slots[14]);
		markDirty(true, NodeRewriter.getCurrentContext());
	}
	
	/**
	 * Works out a language code once per context, keeps it in short slot 10, and returns it only
	 * if languages has it (findCode); otherwise it returns FALLBACK (2). A "menu" result goes straight
	 * to FALLBACK.
	 */
	public static byte detectLocaleCode(Node languages)
	{
		final byte DEFAULT=1;
		final byte FALLBACK = 2;
		
		byte[] languageIds;
		String locale;
		int offset;
		byte code;
		
		Node context = NodeRewriter.getCurrentContext();
		
		languageIds=(byte[])languages.slots[0];

		// Only if not already done
		if ((byte)NodeRewriter.getShortSlot0(10,  context) == 0)
		{
			locale = new String(resolveLocale(languageIds, 5, midlet));
		
			if (locale.equals("menu"))
				code=FALLBACK;
			else
			{
				locale = locale.toLowerCase();
			
				// Each code in this list takes three characters, two letters and a dash, so the
				// match offset divided by 3 gives its position. "fr" at offset 6 becomes 3+2=5, so
				// supported languages get codes from 3 up, 1 means unknown and 2 is the fallback.
				offset=new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc-ru").indexOf(locale);
				// Invalid?
				if (offset==-1)
					code=DEFAULT;
				else
					code=(byte)(3+offset/3);
			}
			
			NodeRewriter.setPrimaryValue(10, code, context);
		}
		
		// Re-read from slot 10 so a code stored on an earlier call is honoured without resolving
		// the locale again.
		code= (byte)NodeRewriter.getShortSlot0(10, context);

		// Is the language supported by the version?
		if (code != DEFAULT)
		{
			if (NodeRewriter.findCode(code, languages) != -1)
				return code;
		}
		
		return FALLBACK;
	}
	
	public static void rebuildChildren(Node node)
	{
		rewind(node);
		// With argCount 0 the children are refreshed and nothing is rebuilt; stage.argCount is set
		// to 1 only after both layers are linked.
		if (node.argCount == 0)
			return;

		linkOverlay(node);
	}

	public static void linkOverlay(Node node)
	{
		// The background city's (the overlay's) two layers go into the screen's frame, behind
		// what the frame shows: the language screen opened from Options (rebuildChildren) and the
		// main menu (processNode 133, whose frame, a 244, moves the city's view).
		Node parent;

		Node stage = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
		Node frame=getSelectedChild(node);

		NodeRewriter.setLink(frame, (Node)stage.slots[4]);
		CityLogic.replaceChild(frame, (Node)stage.slots[4]);
		
		Node worldLayer = (Node)stage.slots[4];
		moveToFront(worldLayer);

		NodeRewriter.setLink(frame, (Node)stage.slots[6]);
		CityLogic.replaceChild(frame, (Node)stage.slots[6]);
		
		parent = (Node)stage.slots[3];

		Node tileContainerLayer = (Node)stage.slots[6];
		NodeRewriter.linkChildNode(parent, tileContainerLayer);
		
		NodeRewriter.linkChildNode(parent, (Node)stage.slots[4]);
		
		moveToFront((Node)stage.slots[6]);
		
		stage.argCount= 1;
	}
	
	public static void refreshSelectionState(boolean expression, Node cityView)
	{				
		if (suspended)
			return;
				
		Node cityManager = (Node)cityView.slots[14];
		
		setFlag(expression,(Node)cityManager.slots[15]);
		
		cancelNode(cityManager);
		
		NodeRewriter.setPrimaryValue(7, (short)(( !expression)? 1: 0), (Node)cityView.slots[14]);
		NodeRewriter.refreshSelection((Node)cityView.slots[14]);
		
		Node target= NodeRewriter.getPrimaryTarget((Node)cityView.slots[15]);

		if ( (!expression) && (NodeRewriter.isUnlocked(getStatusPanelRef(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) && (!isUsable(target)))
			setFlag(true,(Node)cityView.slots[20]);
		else
			setFlag(false,(Node)cityView.slots[20]);
	}
	
	public static void setTaskKind(byte taskKind, Node parts)
	{
		setValue(0, 0, parts);
		
		parts.argCount=taskKind;
		
		if (3 == taskKind)
		{
			Node ministersNode = getTypeNode(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
			
			setValue(0, NodeRewriter.getHighestIndex(ministersNode), parts);
			
			// Remove any previous entry
			if (parts.slots[5] != null)
			{
				Node entries=(Node)ministersNode.slots[8];
				
				Node entry = (Node)parts.slots[5];
				int found=-1;
				
				for (int i=0; i< NodeRewriter.getIntSlot0(1, entries); i++)
					if (((Node[])entries.slots[1])[i] == entry)
					{
						found=i;
						// Setting i to the bound ends the search at the first match.
						i= NodeRewriter.getIntSlot0(1, entries);
					}

				removeAt(found, entries);
				parts.slots[5] = null;
			}
		}
	}
	
	public static boolean tryShowHint(byte hint, Node node)
	{
		boolean needWidth=false;
		Node settings;
		Node sidePanel=NodeRewriter.getSidePanel(NodeRewriter.getCurrentContext());
		
		if (getRegisterAllowed(hint, sidePanel))
		{
			// Codes 6, 7 and 8 register without commitEntry and with needWidth false.
			if ( (6!=hint) && (7!=hint) && (8!=hint))
			{
				needWidth = true;
				NodeRewriter.commitEntry(node);
			}
			
			settings = ((Node)sidePanel.slots[0]);
			
			// Select it
			settings.flags= hint;
			((boolean[])settings.slots[0])[hint]=true;
			
			Node hintNode = new Node(node, (byte)(0+hint), needWidth);
			
			node.slots[10] = hintNode;
			
			refreshSelection((Node)node.slots[21]);
			NodeRewriter.setFlagIf(false, (Node)node.slots[21]);
			
			emitOperands(node);
			
			return true;
		}

		return false;
	}
	
	public static boolean toggleSlot(int id, boolean signal, Node node)
	{
		int alias;
		
		// Id 0 means no slot. Calls with id 0 return false and change nothing, including recursive
		// ones with an empty caret.
		if (id == 0)
			return false;
		
		alias = NodeRewriter.resolveAlias(id, node);
		
		int caret = getSlotInt(1, node);

		Node selfNode=(Node)node.slots[6];
		
		// Signal on
		if (signal)
		{
			if (caret == id)
			{
				NodeRewriter.setSlotIndex(1, 0, node);
				dispatch(selfNode, -122, alias, selfNode);
			}
			else
			{
				// Turning on a different slot while short 8 is nonzero first switches off the
				// current one by re-entering with its id.
				if ( NodeRewriter.getShortSlot0(8, node) != 0 )
				{
					toggleSlot(caret, true, node);
				}
			}
		}
		// Signal off
		else
		{
			if (caret == 0)
			{
				NodeRewriter.setSlotIndex(1, id, node);
				NodeRewriter.setSlotIndex(0, Integer.MAX_VALUE, node);
				dispatch(selfNode, -121, alias, selfNode);
				
				if ((Node)node.slots[6] == selfNode)
					dispatch(selfNode, -120, alias, selfNode);
			}
			else
			{
				// Switching off with a slot already held releases that one first. When short 8 is
				// 0, the call then repeats for id, which now finds the caret empty.
				toggleSlot(caret, true, node);
					
				if ( NodeRewriter.getShortSlot0(8, node) == 0)
				{
					toggleSlot(id, false, node);
				}
			}
		}
		
		// We toggled it
		return true;
	}
	
	public static void updateStatusRecursive(Node node)
	{
		Node selected, first;
		
		if (node.opcode != 212)
		{
			updateStatusRecursive((Node)node.slots[2]);
			return;
		}
		
		first=((Node[])node.slots[0])[0];

		if (first.opcode != 221)
			return;
		
		if (first.slots[5] != null)
		{
			selected = NodeRewriter.getTarget(getSlotInt(2, (Node)first.slots[5]), (Node)first.slots[5]);
			setArrayEntryNode(getNestedChild(0, getNestedChild(0, selected)), first);
		}
	}
	
	/**
	 * slots[0] and slots[1] are the neighbour links. slots[1] must be non-null. In mode 1 the
	 * attached node in slots[3] is unlinked too.
	 */
	public static void unlinkChild(Node node)
	{
		Node next=(Node)node.slots[1];
		Node previousNode=(Node)node.slots[0];
		
		// Point to him
		next.slots[0] = previousNode;
		
		// Or connect with us
		if (previousNode != null)
			previousNode.slots[1] = next;
		
		if (NodeRewriter.getKindByte(node) == 1)
		{
			if (node.slots[3] != null)
			{
				unlinkChild((Node)node.slots[3]);
				node.slots[3] = null;
			}
		}
		
		// Unlink from wherever
		node.slots[0] = null;
		node.slots[1] = null;
	}
	
	private static void buildTable(Node bsParent, int[] sizeArray, int arraySize, int maxSize, Node str)
	{
		Node messageName;
		
		messageName=new Node(bsParent, 163);

		str.slots[4] = messageName;
		setInt(0, (byte)arraySize, str);
		setInt(3, maxSize, str);
					
		str.slots[1] = new Node(159);
		((Node)str.slots[1]).slots[5] = str;
		
		str.slots[2] = new Node[arraySize];
		for (int i=0;i<arraySize;i++)
		{
			((Node[])str.slots[2])[i]=new Node(51);
			int itemSize = sizeArray[i];
			Node tileNode;
			
			tileNode=((Node[])str.slots[2])[i];
				
			setInt(0, itemSize, tileNode);
			tileNode.slots[1] = new byte[itemSize];
		}
	}
	
	public static boolean moveCursor(byte direction, Node pointer)
	{
		Node occupant;
		int column = NodeRewriter.getIntSlot0(0, pointer);
		int row = NodeRewriter.getIntSlot0(1, pointer);
		int itemSize;
		boolean moved;
				
		moved=false;
		occupant= null;
		
		// Keep moving while we stay on the same node and inside bounds
		do
		{
			// Directions: 0 up, 1 right, 2 down, 3 left.
			switch (direction)
			{
			case 0:row--;break;
			case 1:column++;break;
			case 2:row++;break;
			case 3:column--;break;
			default:break;
			}
			
			// While completed, cells covered by the same node are skipped, so one press leaves a
			// multi-cell item. Otherwise only one step is taken.
			if (NodeRewriter.isCompleted(pointer))
				occupant=NodeRewriter.findAt(column, row, (Node)pointer.slots[1]);
		}
		while (NodeRewriter.isCompleted(pointer) && occupant == (Node)pointer.slots[2] && NodeRewriter.isInBounds(column, row, pointer));
		
		// Fixed-size items need a single free cell; others need estimateSize cells.
		itemSize= estimateSize(pointer);
		if (NodeRewriter.hasNoValue(pointer))
			itemSize = 1;

		// Move there if inbounds and there is room
		if ((NodeRewriter.isInBounds(column, row, pointer) && areaFits(column, row, itemSize, (Node)pointer.slots[1])))
		{
			moveTo(column, row, pointer);
			moved=true;
		}
		
		return moved;
	}
	
	public static void renderView(short type, Node panel)
	{
		Node[][] grid;
		int i, level ;
		
		if (dirty)
			return;
		
		setArrayOwner((FrameData)getObject((int)type, (Node)panel.slots[19]), (Node)panel.slots[12]);
					
		NodeRewriter.startHideTracks(panel);
					
	    	// Level must be 2..6. Rows 0 and 2 show the first level-1 entries of five, and rows 1
	    	// and 3 show only entry level-2. Level 3 shows entries 0 and 1, plus entry 1 in rows 1
	    	// and 3.
	    	level=getTypeSize(type, NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));

	    	grid = (Node[][])panel.slots[17];

	    	// Show the levels below the current one, hide the rest
	    	for (i=0;i<level-1;i++)
	    	{
	    		setFlag(true,grid[0][i]);
	    		setFlag(true,grid[2][i]);
	    	}
	    	
	    	for (;i<5;i++)
	    	{
	    		setFlag(false,grid[0][i]);
	    		setFlag(false,grid[2][i]);
	    	}
	    	
	    	for (i=0;i<5;i++)
	    	{
	    		setFlag(false,grid[1][i]);
	    		setFlag(false,grid[3][i]);
	    	}
	    	
	    	setFlag(true,grid[1][level-2]);
	    	setFlag(true,grid[3][level-2]);
	}
	
	public static Node buildSnapshot(Node node)
	{
		if (busy)
			return null;
		
		int i,j, n, totalObjects;
		Node snapshot;
		
		// Sums the object counts of the three groups in slots[5].
		totalObjects=0;
		for (i=0;i<3;i++)
			totalObjects+= ((short[])node.slots[5])[i];
		snapshot=new Node(207);
		
		n = totalObjects;
		if( snapshot.opcode != 130)
			NodeRewriter.ensureCodeCapacity(totalObjects, snapshot);
		else
			ensureCapacity(totalObjects, snapshot);
		
		setInt(1, n, snapshot);
		n=0;
		for (i=0;i<3;i++)
			for (j=0; j< ((short[])node.slots[5])[i]; j++)
			{
				Node item=((Node[][])node.slots[4])[i][j];
				
				if ( (!isConnectable(item)))
					((int[])snapshot.slots[1])[n++]= NodeRewriter.getCode(item);
			}
		
		return snapshot;
	}
	
	public static void rebuildListeners(Node node)
	{
		if (node.opcode != 149)
		{
			rebuildListeners((Node)node.slots[3]);
			
			return;
		}
		
		Vector nodes = (Vector)node.slots[1];
		Vector otherNodes=new Vector(nodes.capacity(), 32);
		Vector copy= new Vector(nodes.size(), 32);
		
		Node[] array= new Node[nodes.size()];

		nodes.copyInto(array);
		
		for (int i=0;i<array.length;i++)
			copy.addElement(array[i]);
		
		otherNodes.removeAllElements();
		for (int i=0;i<copy.size();i++)
		{
			Node listener= (Node)copy.elementAt(i);
			NodeRewriter.removeFromList(listener, node);
		}
	}
	
	public static void clearNode(Node node)
	{
		if (node.slots[5] != null)
			removeFromUpdates((Node)node.slots[5]);
		
		if (node.slots[6] != null)
		{
			CityLogic.replaceChild(null, (Node)node.slots[6]);
			node.slots[6] = null;
		}
		
		Node context=NodeRewriter.getCurrentContext();
		int i;
		
		// Children nodes
		for (i=0; i< NodeRewriter.getIntSlot0(0, node); i++)
			NodeRewriter.releaseNode(((Node[])node.slots[2])[i]);
		
		// Side panel?
		if (node.slots[4] != null)
		{
			Node footer= NodeRewriter.getFooter(context);
			applyState((Node)node.slots[3], footer);
			node.slots[3] = null;
			node.slots[4] = null;
		}
	}
    /**
	 * Draws a rectangle in the given colour, either filled or as the outline edges that lie inside the node's area.
	 * @param filled Whether to fill (true) or to draw the outline (false)
	 */
	private static void paintRect(short left, short top, short width, short height, boolean filled, int r, int g, int b, Node node)
	{
		((Graphics)node.slots[2]).setColor(r, g, b);
		// Shifts the rectangle by the node's offsets in shorts 1 and 2 before any edge test.
		left = (short)(left + NodeRewriter.getShortSlot0(1, node));
		top = (short)(top + NodeRewriter.getShortSlot0(2, node));
		if (!filled)
		{
			// In outline mode, each edge is drawn only when it lies inside the node's area. The
			// bottom and right edges sit on the last row and column of the rectangle.
			if (node.argCount <= top)
				fillClip(left, top, width, (short)1, node);
			if (node.kind <= left)
				fillClip(left, top, (short)1, height, node);
			if (node.argCount + node.flags >= top + height)
				fillClip(left, (short)(top + height - 1), width, (short)1, node);
			// Short 0 of the node is used as the width of its area.
			if (node.kind + NodeRewriter.getShortSlot0(0, node) >= left + width)
				fillClip((short)(left + width - 1), top, (short)1, height, node);
		}
		else
			fillClip(left, top, width, height, node);
	}

	public static boolean isAccessible(byte code, Node node)
	{
		switch (node.opcode)
		{
			case 114:
				// Kind 114 is accessible while the slot 4 count for the code is below the slot 3
				// limit. It is never accessible while frozen.
				return frozen ? false : ((int[]) node.slots[4])[code] < ((int[]) node.slots[3])[code];
			case 92:
				return ((int[]) node.slots[6])[code] < ((int[]) node.slots[5])[code];
			default:
                if (finished)
                    return false;
				else
				{
					boolean accessible = false;
					// Small codes ask the node in slot 1. Shifted codes ask the parent root with
					// the code reduced by 5, so 7 becomes 2. Other codes are not accessible.
					if (isBasicType(code))
						accessible = isAccessible(code, (Node) node.slots[1]);
					else if (NodeRewriter.isMidRange(code))
						accessible = isAccessible((byte)(code - 5), getParentRoot(node));
					return accessible;
				}
		}
	}

	public static void layoutSelectedEntry(Node node)
	{
		int i = getSlotInt(2, (Node) node.slots[7]);
		// The new index is stored before the rearranging, so calling again with no change does
		// nothing.
		if (i != NodeRewriter.getIntSlot0(6, node))
		{
			setInt(6, i, node);
			layoutList((Node)node.slots[12], ((Node[]) node.slots[15])[i], true, (Node) node.slots[17]);
			applyFlag(((Node) node.slots[17]).depth != 0, (Node)node.slots[14]);
			refreshBars((Node)node.slots[14]);
		}
	}

	public static void findFreeSpot(Node node)
	{
		if (cancelled)
		{
			return;
		}
		Node area = (Node)node.slots[5];
		area.slots[2] = null;
		area.flags = 1;
		int row = 0;
		int span = estimateSize(area);
		int col;
		boolean found;
		// Scans the span x span square for the first position that checks out
		do
		{
			col = 0;
			do
			{
				Node map = (Node)area.slots[1];
				// Scans row by row, and within a row by column. If nothing fits, both loops stop
				// with col and row equal to span, so the area is still moved span cells along each
				// axis.
				found = areaFits(NodeRewriter.getIntSlot0(0, area) + col, NodeRewriter.getIntSlot0(1, area) + row, span, map);
			}
			while (!found && ++col < span);
		}
		while (!found && ++row < span);
		setInt(0, NodeRewriter.getIntSlot0(0, area) + col, area);
		setInt(1, NodeRewriter.getIntSlot0(1, area) + row, area);
	}

	/**Applies the stat changes caused by a direction.*/
	public static void applyDirectionBonus(Node node)
	{
		switch ((byte)node.kind)
		{
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                int change = 0;
                // Height steps -3 to 3 become -30 to 30 in tens. Any other height adds 0.
                switch((byte)node.flags)
                {
                    case -3:
                        change = -30;
                        break;
                    case -2:
                        change = -20;
                        break;
                    case -1:
                        change = -10;
                        break;
                    case 1:
                        change = 10;
                        break;
                    case 2:
                        change = 20;
                        break;
                    case 3:
                        change = 30;
                        break;
                }
                Node stats = NodeRewriter.getStats((Node)node.slots[1]);
                // Directions 2 to 6 adjust stats 0 to 4.
                adjustStat((byte)((byte)node.kind - 2), change, stats);
                break;
            case 7:
                int stat7Change = 0;
                // Direction 7 uses steps of 8, 16 and 35 instead of the linear tens above.
                switch((byte)node.flags)
                {
                    case -3:
                        stat7Change = -7 * 5;
                        break;
                    case -2:
                        stat7Change = -4 * 4;
                        break;
                    case -1:
                        stat7Change = -2 * 4;
                        break;
                    case 1:
                        stat7Change = 2 * 4;
                        break;
                    case 2:
                        stat7Change = 4 * 4;
                        break;
                    case 3:
                        stat7Change = 7 * 5;
                        break;
                }
                Node target = getParentRoot(getSprite((Node)node.slots[1]));
                adjustStat((byte)7, stat7Change, target);
                break;
        }
	}

	public static int lookupLevel(byte index, Node node)
	{
        Node entry = ((Node[]) node.slots[1])[index];
        int statIndex = 6;
		// Maps the index to the value that is read: 0 to 0, 1 to 3 to 1, 4 to 2, 5 to 3, 6 to 4,
		// and anything else to 6.
		switch (index)
		{
			case 0:
				statIndex = 0;
				break;
			case 4:
				statIndex = 2;
				break;
			case 5:
				statIndex = 3;
				break;
			case 6:
				statIndex = 4;
				break;
            case 1:
            case 2:
            case 3:
				statIndex = 1;
				break;
		}
        int level;
        // Finds the first of the six thresholds that the value reaches or exceeds. If none
        // matches, level ends at 6, so each entry's table needs seven values.
        for (level = 0; 6 != level; level++)
		{
			if (NodeRewriter.getIntSlot6((byte)statIndex, node) < ((int[]) ((Node)node.slots[0]).slots[1])[level])
				continue;
			break;
		}
		return ((int[]) entry.slots[1])[(byte)level];
	}

	public static void initTables(Node node)
	{
		Node first = NodeRewriter.createNode(11, NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
		node.slots[3] = first;
		// Slots 5 and 6 cache slot 1 of the entries stored just before, so slots 3 and 4 must be
		// set first.
		node.slots[5] = (Node) ((Node)node.slots[3]).slots[1];
		Node second = NodeRewriter.createNode(17, NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
		node.slots[4] = second;
		node.slots[6] = (Node) ((Node)node.slots[4]).slots[1];
	}

	public static void setState(byte newState, Node node)
	{
        if (locked)
        {
            return;
        }

		// The new state is stored before the count check, so it stays set even when the screen-0
		// branch returns early.
		node.depth = newState;
		Node city = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
		if (NodeRewriter.countOf((byte) 5, city) <= 0 && newState != 0 && newState != 1)
		{
			if (finished)
			{
				return;
			}
			else
			{
				NodeRewriter.setState((byte) 0, city);
				return;
			}
		}
		if (newState == 5)
			NodeRewriter.resetView(node);
		setCityPaused(false, city);
        findRoot(city).depth = 0;
		if (newState == 0)
			NodeRewriter.initPrimary((byte) 0, (Node)node.slots[2]);
		byte screen;
        screen = 0;
        // States 1 to 4 map to screens 2, 13, 14 and 15. State 0, state 5 and any other state show
        // screen 0.
        switch(newState)
        {
            case 1:
                screen = 2;
                break;
            case 2:
                screen = 13;
                break;
            case 3:
                screen = 14;
                break;
            case 4:
                screen = 15;
                break;
        }
		NodeRewriter.setState((byte) screen, node);
		process(node);
	}

	public static void addToList(Node item, Node list)
	{
        if (list.depth == 0)
        {
            // Int 2 of the item is raised before it is stored or queued. A busy list keeps just
            // one pending item in slot 2 and releases the one it replaces.
            setInt(2, NodeRewriter.getIntSlot0(2, item) + 1, item);
            if (NodeRewriter.isBusy(list))
            {
				if (list.slots[2] != null)
			    {
			     	NodeRewriter.decrementSlot((Node)list.slots[2]);
					list.slots[2] = item;
			    }
				else
				{
					list.slots[2] = item;
				}
            }
            else
            {
                NodeRewriter.enqueue(item, (Node)list.slots[0], list);
            }
        }
        else
        {
            // Items offered to a list whose state is not 0 are released, not kept.
            NodeRewriter.decrementSlot(item);
        }
	}

	/**Picks the locale code from the supported language ids and the Force-Locale property.*/
	private static String resolveLocale(byte[] languageIds, int localesCount, simcitysocieties midlet)
	{
		String[] locales = new String[localesCount];
		for (int i = 0; i < localesCount; i++)
		{
			switch (languageIds[i])
			{
				case 3:
					locales[i] = "en";
					break;
				case 4:
					locales[i] = "es";
					break;
				case 5:
					locales[i] = "fr";
					break;
				case 6:
					locales[i] = "da";
					break;
				case 7:
					locales[i] = "de";
					break;
				case 8:
					locales[i] = "it";
					break;
				case 9:
					locales[i] = "pt";
					break;
				case 10:
					locales[i] = "nl";
					break;
				case 11:
					locales[i] = "zh";
					break;
				case 12:
					locales[i] = "jp";
					break;
				case 13:
					locales[i] = "no";
					break;
				case 14:
					locales[i] = "sv";
					break;
				case 15:
					locales[i] = "fi";
					break;
				case 16:
					locales[i] = "sc";
					break;
				case 17:
					locales[i] = "tc";
					break;
				case 18:
					locales[i] = "ru";
					break;
				default:
                    // Unknown language ids fall back to English, so every slot of the array is
                    // filled.
                    locales[i] = "en";
            }
        }
        String forced = midlet.getAppProperty("Force-Locale");
        if ((forced == null) || (forced.equals("auto")))
        {
            String detected = NodeRewriter.detectLocale(locales, midlet);
            if (detected.equals("fail"))
            {
                return "menu";
            }
            return detected;
        }
        if (forced.startsWith("auto-"))
        {
            String detected = NodeRewriter.detectLocale(locales, midlet);
            if (detected.equals("fail"))
            {
                // Needs a value of at least seven characters such as "auto-xx", or substring
                // throws. The two letters after "auto-" are the fallback when detection fails.
                return forced.substring(5, 7);
            }
            // A detected locale is accepted only if it is one of the supported codes; otherwise
            // the forced fallback is used. The plain "auto" path above does not apply this check.
            for (int k = 0; k < locales.length; k++)
            {
                if (locales[k].equals(detected))
                {
						return detected;
                }
            }
            return forced.substring(5, 7);
        }
        // Any other Force-Locale value is returned as is, without checking it against the
        // supported list.
        return forced;
    }

	/**Sets the zone level frame for the given area from its rating.*/
	public static void applyZoneLevel(int area, byte frame, int rating, Node node)
	{
        if (dirty)
            return;
		int frameIndex;
		// Frame 6 only clears the area's flag and sets no frames.
		if (frame != 6)
		{
			frameIndex = (byte)(frame + 0) - 0;
		}
		else
		{
			setFlag(false, ((Node[]) node.slots[35])[area]);
			return;
		}
		int level;
		Node levelNode = ((Node[]) node.slots[15])[area];
		if (dirty)
		{
			level = 0;
		}
		else
		{
			// Ratings of 15 or more give level 7, 6 to 14 give 6, and 1 to 5 give 5. Ratings of -5
			// to 0 give 2, -14 to -6 give 3, and lower ratings give 4. For example, a rating of 0
			// gives level 2.
			if (rating >= 15)
			{
				level = 7;
			}
			else
			{
				if (rating >= 6)
				{
					level = 6;
				}
				else
				{
					if (rating >= 1)
					{
						level = 5;
					}
					else
					{
						if (rating >= -5)
						{
							level = 2;
						}
						else
						{
							if (rating >= -14)
							{
								level = 3;
							}
							else
							{
								level = 4;
							}
						}
					}
				}
			}
		}
		NodeRewriter.selectFrame(level, levelNode);
		NodeRewriter.selectFrame(frameIndex, ((Node[]) node.slots[16])[area]);
		setFlag(true, ((Node[]) node.slots[35])[area]);
	}

	public static void rebuildCache(Node node, Node holder)
	{
		if (holder.slots[7] != null)
		{
			attachChild(null, (Node)holder.slots[7]);
			holder.slots[7] = null;
		}
		Node link = new Node(false, 104);
		holder.slots[7] = link;
		Node footer = getFooterOf(node);
        fitToFirstLine(node);
        short width = getFirstShort(node);
        short height = getParam(node);
        // Makes the first value even
        setTwoValues((short)(width + width % 2), height, node);
        if (width > getFirstShort(footer))
        {
                setCoordinates((short)0, (short)0, node);
                attachChild(footer, (Node)holder.slots[7]);
                return;
        }
        NodeRewriter.setQuad((short)0, (short)0, getFirstShort(footer), getParam(footer), node);
        attachChild(null, (Node)holder.slots[7]);
	}

	public static void spreadUpdate(int index, Node node)
	{
		byte visits = ((byte[]) node.slots[1])[index];
		((byte[]) node.slots[1])[index] = (byte)(visits + 1);
		if (visits == 0)
		{
			// Indices 105 to 219 spread to the type bytes of entries 1 to 5 of slot 3. All others
			// spread to type 1.
			if (index >= 105 && index <= 219)
			{
				int k = 1;
				while (true)
				{
					if (k >= 6)
						break;
					incrementByteAt(index, NodeRewriter.getDirection(((Node[]) node.slots[3])[k]), node);
					k++;
				}
			}
			else
				incrementByteAt(index, (byte) 1, node);
		}
		int maxLinks = 9;
		int[] linked = new int[maxLinks];
		int linkCount = NodeRewriter.fillOpcodeSequence(index, linked, maxLinks, node);
		// Every call recurses into all linked indices, not only the first visit. The counter is
		// raised on each visit, but spreading to other types happens only when it was 0.
		for (int k = 0; k < linkCount; k++)
			spreadUpdate(linked[k], node);
	}

	/**
	 * Copies one node's stats and children to another.
	 * @param source The node to copy from.
	 */
	public static void copyStats(Node source, Node target)
	{
		NodeRewriter.readBase(source, target);
		NodeRewriter.setPrimaryValue(3, NodeRewriter.readShort(source), target);
		NodeRewriter.setPrimaryValue(4, NodeRewriter.readShort(source), target);
		{
			NodeRewriter.setPrimaryValue(1, (short)(hasByteFlag(source) ? 1 : 0), target);
		}
		{
			NodeRewriter.setPrimaryValue(2, readByte(source), target);
		}
		short childCount = NodeRewriter.readShort(source);
		for (int i = 0; i < childCount; i++)
		{
			NodeRewriter.link(target, (Node) readValue((byte)198, true, false, source));
		}
	}

	/**Pauses the node (and resumes it when value is false).*/
	public static void setCityPaused(boolean value, Node node)
	{
        if (finished) {return;}
        if ((value ? 1 : 0) != node.depth)
		{
			Node queue = (Node)node.slots[4];
            queue.depth = (short)(value ? 1 : 0);
            if (value)
            {
                // Pausing drains counter 5 of the queue one entry at a time until it is zero, then
                // rebalances.
                while (((int[]) queue.slots[4])[5] != 0)
                    NodeRewriter.removeByType((byte)5, queue);
                rebalanceSlots(queue);
            }

			setGroupFlag(value, getRef0(getSprite(node)));
			Node stats = NodeRewriter.getStats(node);
			// Pausing subtracts 100 and resuming adds 100, so a matched pause and resume leaves
			// the stat unchanged. This is guarded by the state check above, so repeated calls with
			// the same value do nothing.
			addToSlot((byte)4, value ? -100 : 100, stats);
            // The state is updated last, after the queue, flags and stat changes.
            node.depth = (short)(value ? 1 : 0);
		}
	}

	public static void releaseHandles(Node node)
	{
		switch (node.opcode)
		{
            case 79:
				if (node.slots[20] != null)
				{
					NodeRewriter.setFlagIf(true, (Node)node.slots[20]);
				}
				return;
			case 193:
				if (node.slots[8] != null)
				{
					NodeRewriter.setFlagIf(false, (Node)node.slots[8]);
				}
				return;
			case 106:
				// Kind 106 passes the release on to slot 1 only when height is 0.
				if (node.flags == 0)
				{
					releaseHandles((Node)node.slots[1]);
				}
		}
    }

	/**Calculates a value from the node's kind and its first int.*/
	public static int computeOffset(Node node)
	{
		switch (node.opcode)
		{
			case 208:
				return 203 + NodeRewriter.getIntSlot0(0, node);
			case 144:
				// This equals 109 plus the value, the same as the default case.
				return 143 + NodeRewriter.getIntSlot0(0, node) - 34;
			case 151:
				int offset;
				if (NodeRewriter.isActive(getRef5(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))))
				{
					offset = 211 + NodeRewriter.getLength(getRef5(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
				}
				else
				{
					offset = 202;
				}
				return offset;
			default:
				return 163 + NodeRewriter.getIntSlot0(0, node) - 54;
		}
	}

	/**Sets up the "a1" and "a2" entries of the node's slot 10.*/
	public static void initSprites(Node node)
	{
        if (loaded)
            return;
        Node names = new Node(163);
		Node first = NodeRewriter.append(fromString("a1"), names);
        Node second = NodeRewriter.append(fromString("a2"), names);
		int[] counts = new int[3];
		// Both entries share the same array, in the order 17, 11, 1496.
		counts[2] = 1496;
		counts[1] = 11;
		counts[0] = 17;
		Node holder = (Node)node.slots[10];
        buildTable(first, counts, 3, 1124335230, (Node)holder.slots[1]);
        buildTable(second, counts, 3, 1124335230, (Node)holder.slots[2]);
	}

	/**
	 * Checks that the node's parts in slots 1, 5, 2 and 3 are loaded and its value is 4.
	 * @param node The node to check.
	 * @return Whether or not the node is in a usable state.
	 */
	public static boolean isUsable(Node node)
	{
		if (skipRelease)
		{
			return false;
		}
		// A map (21) is ready when its pointer (67, slots[5]) holds something to place.
		if (node.opcode == 21)
		{
			node = (Node) node.slots[5];
		}
		if (node.opcode == 64 || node.opcode == 67)
		{
			return (byte) node.flags != 0;
		}
		if (node.slots[1] != null && NodeRewriter.isLoaded((Node)node.slots[1]))
		{
			if (node.slots[5] != null && NodeRewriter.isLoaded((Node)node.slots[5]))
			{
				if (node.slots[2] != null && NodeRewriter.isLoaded((Node)node.slots[2]))
				{
					if (node.slots[3] != null && NodeRewriter.isLoaded((Node)node.slots[3]))
					{
						// Only the low byte of height is compared. A dirty state forces false
						// whatever the slots hold.
						if (4 == (byte)node.flags)
							return true;
						else
							return false;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Call to find out how much income is generated by a zone.
	 * @param node The node for which to calculate income
	 */
	public static int computeIncome(Node node)
	{
		if (node.opcode != 226)
		{
			Node stats = NodeRewriter.getStats(node);
			// Other kinds take the income of slot 0 and scale it by a percentage level,
			// truncating. A base of 200 at level 150 gives 300.
			return computeIncome((Node) node.slots[0]) * lookupLevel((byte) 0, stats) / 100;
		}
		else
		{
			if (busy)
				return 0;
			Node prices = NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
			int type = NodeRewriter.getShortSlot0(0, node);
			int income = getPriceAt(type, prices);
			if (NodeRewriter.isDamaged(node))
			{
				// A damaged zone loses 30% of the price at its y index, floored at 0. With a price
				// of 100 and a y price of 50, the income is 100 - 15 = 85.
				int reduced = income - getPriceAt(node.argCount, prices) * 30 / 100;
				if (reduced > 0)
					income = reduced;
				else
					income = 0;
			}
			return income;
		}
	}

	/**
	 * Calculate the rating of a lot type at a level.
	 * @param level Level enum (0,1,2) of the rating
	 * @param lotType LotType enum ({0-6}) to look up
	 */
	public static int lookupRating(byte level, byte lotType)
	{
		if (frozen)
		{
			return 0;
		}
        int rating;
        rating = -1;
        // Lot types outside 0 to 6 give -1. Any level other than 0 or 1 is rated as level 2.
        switch (lotType)
        {
            case 0:
                if (level == 0)
                {
                    rating = -100;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 0;
                    }
                    else
                    {
                        rating = 0;
                    }
                }
                break;

            case 1:
            {
                if (level == 0)
                {
                    rating = -85;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 50;
                    }
                    else
                    {
                        rating = 5;
                    }
                }
                break;
            }
            case 2:
            {
                if (level == 0)
                {
                    rating = -55;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 70;
                    }
                    else
                    {
                        rating = 10;
                    }
                }
                break;
            }

            case 3:
            {
                if (level == 0)
                {
                    rating = -20;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 90;
                    }
                    else
                    {
                        rating = 90;
                    }
                }
                break;
            }

            case 4:
            {
                if (level == 0)
                {
                    rating = 21;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 100;
                    }
                    else
                    {
                        rating = 100;
                    }
                }
                break;
            }
            case 5:
            {
                if (level == 0)
                {
                    rating = 56;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 100;
                    }
                    else
                    {
                        rating = 100;
                    }
                }
                break;
            }
            case 6:
            {
                if (level == 0)
                {
                    rating = 86;
                }
                else
                {
                    if (level == 1)
                    {
                        rating = 100;
                    }
                    else
                    {
                        rating = 100;
                    }
                }
                break;
            }
        }
        return rating;
    }

	/**Loads commonly used handles.*/
	public static void initHandles(Node node)
	{
		Node table = (Node)((Node)node.slots[2]).slots[1];
		Node g = (Node)getObject(0, table);
		node.slots[7] = g;
		Node e = (Node) getObject(getTableInt(1, node), table);
		node.slots[5] = e;
		Node f = (Node) getObject(getTableInt(3, node), table);
		node.slots[6] = f;
	}

	/**Sets the connected flag.*/
	public static void setPressed(boolean connected, Node container)
	{
		switch (container.opcode)
		{
			case 99:
				// Kind 99 forwards to slot 0 only when that node's short 5 is non-zero; otherwise
				// the call does nothing.
				if (container.slots[0] != null && NodeRewriter.getShortSlot0(5, ((Node)container.slots[0])) != 0)
				{
					setPressed(connected, (Node) container.slots[0]);
					return;
				}
				else
					return;
		}
		// Setting the flag to its current value skips the relayout.
		if (((connected) ? 1 : 0) == (int) NodeRewriter.getShortSlot0(6, container))
		{
			return;
		}
		else
		{
			NodeRewriter.setPrimaryValue(6, (short) ((connected) ? 1 : 0), container);
			dispatch(container, -125, (connected) ? 1 : 0, container);
			return;
		}
	}

	/**
	 * Creates the layout's sound node with the MIME type of the node's format.
	 * @param layout The layout that receives the sound node
	 * @param node The node holding the sound data
	 */
	private static void setMimeType(Node node, Layout layout)
	{
		String str;
		switch (CityLogic.readByte(node))
		{
			case 0:
				str = "audio/x-wav";
				break;
			case 1:
				str = "audio/midi";
				break;
			case 2:
				// Formats without a known MIME type are given "Undefined".
				str = "Undefined";
				break;
			case 3:
				str = "audio/vnd.qcelp";
				break;
			case 4:
				str = "audio/aac";
				break;
			case 5:
				str = "audio/x-tone-seq";
				break;
			case 6:
				str = "application/x-smaf";
				break;
			case 7:
				str = "text/x-imelody";
				break;
			case 8:
				str = "audio/mpeg";
				break;
			case 9:
				str = "Undefined";
				break;
			case 10:
				str = "audio/amr";
				break;
			case 11:
				str = "Undefined";
				break;
			case 12:
				str = "Undefined";
				break;
			default:
				str = "Undefined";
		}
		layout.sound = new Node(126);
		layout.sound.slots[1] = str;
		NodeRewriter.prepareOperands(node, layout.sound);
	}

	/**Releases the node's subcomponents.*/
	public static void releasePanelScreen(Node container)
	{
		int i = 0;
		for (; i < NodeRewriter.getIntSlot6(0, container); i++)
		{
			NodeRewriter.releaseNode(((Node[]) container.slots[8])[i]);
		}
		// The slot 11 link is cleared before the container's own link.
		if (container.slots[11] != null)
		{
			NodeRewriter.link(null, (Node) container.slots[11]);
			container.slots[11] = null;
		}
		NodeRewriter.link(null, container);
		Node manager = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
		applyState((Node) container.slots[9], manager);
		container.slots[9] = null;
		container.slots[10] = null;
		container.slots[7] = null;
	}

	/**
	 * Goes over the map's tile area and places the tiles that can be placed.
	 * @param flag Passed on to each placement
	 * @param node The map node
	 */
	public static void updateTiles(boolean flag, Node node)
	{
		if (cancelled)
		{
			return;
		}
		// Scans rows 57 down to 13 and columns 72 down to 23, both inclusive. A cancel during the
		// scan stops further placement, but the loops still run to the end.
		for (int i = 57; i >= 13; i--)
		{
			for (int j = 72; j >= 23; j--)
			{
				byte tile = NodeRewriter.tileAt(j, i, node);
				int buildingTile;
				if (cancelled)
				{
					buildingTile = 0; //false
				}
				else
				{
					buildingTile = ((44 <= tile && tile <= 94) ? 1 : 0);
				}
				if (buildingTile != 0)
				{
					// Tiles 44 to 94 give type from 0 to 50, but type 50 is never placed, so tile 94
					// is skipped.
					short type = (short) (tile - 44);
					boolean placeable;
					if (type >= 50)
					{
						placeable = false;
					}
					else
					{
						if (cancelled)
						{
							placeable = false;
						}
						else
						{
							placeable = NodeRewriter.isAreaFree(j, i, getShortValue(type, (Node) node.slots[4]), node);
						}
					}
					if (placeable)
					{
						NodeRewriter.placeBuilding(type, j, i, flag, node);
					}
				}
			}
		}
	}

	/**Increment the tick by a certain amount.*/
	public static void addTicks(int amount, Node node)
	{
		setIntAt(0, getTableInt(0, node) + amount, node);
		// A non-zero kind moves slot 4 one step along its chain through slot 0 and is then cleared,
		// so this happens once per set.
		if (node.kind != 0)
		{
			Node current = (Node) node.slots[4];
			Node next;
			if (current == null)
				next = null;
			else
				next = (Node) current.slots[0];
			node.slots[4] = next;
			node.kind = 0;
		}
		node.depth = 0;
		// When the tick reaches the delay it restarts at 0, so any overshoot is dropped. With a
		// delay of 10, a tick of 13 becomes 0, not 3.
		if (node.flags != 0 && getTableInt(0, node) >= getDelayFor(node))
		{
			setIntAt(0, 0, node);
			NodeRewriter.advance(node);
		}
	}

	public static void selectFrame(int frame, Node node)
	{
		int chunk = NodeRewriter.getIntSlot0(3, node);
		if (chunk > 0)
		{
			int fullChunks = NodeRewriter.getIntSlot0(1, node) / chunk;
			// Splits the total in int 1 into chunks of int 3. With a total of 25 and a chunk of
			// 10, fullChunks is 2, frames 0 and 1 get 10, and later frames get the remainder, 5. A chunk of
			// 0 or less skips this and avoids dividing by zero.
			setInt(4, (frame < fullChunks) ? chunk : ((NodeRewriter.getIntSlot0(1, node) - fullChunks * chunk)), node);
		}
		setInt(2, 0, node);
		Node names = (Node) node.slots[2];
		String resourceName = bytesToString(NodeRewriter.append(new Node(frame, 163), names));
		InputStream resourceStream = System.out.getClass().getResourceAsStream(resourceName);
		// A missing resource leaves slot 3 null.
		if (resourceStream == null)
			node.slots[3] = null;
		else
			node.slots[3] = resourceStream;
	}

	private static void initPlayer(Node source, int frameIndex, int dataIndex, Node target)
	{
		FrameData frameData = (FrameData) getObject(frameIndex, source);
		setFrame(frameData, (Node) target.slots[2]);
		// A data index of -1 means there are no values and no holder is created.
		if (dataIndex != -1)
		{
			short[] values = (short[]) getObject(dataIndex, source);
			Node holder = new Node(135);
			target.slots[3] = holder;
			setShorts(values, (Node) target.slots[3]);
			initNode((Node)target.slots[2], 7, (Node) target.slots[3]);
		}
	}

	/**
	 * Call to find the upkeep for a zone.
	 * @return The amount of the upkeep, or 0 if no up-take is to be made.
	 * @param node The node for which to calculate upkeep.
	 */
	public static int computeUpkeep(Node node)
	{
		Node city = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
		int upkeep = 0;
		Node requirements = NodeRewriter.getFirstChild(node);
		Node spriteSet = refreshSpriteSet(getRef0(getSprite(getRef3(city))));
		if (NodeRewriter.hasValidIndex(node))
		{
			for (int j = 0; j < getField14Count(requirements); j++)
			{
				// The requirement id is cut to a short before the lookup.
				int requirement = (short) ((int[]) requirements.slots[1])[j];
				int index = NodeRewriter.indexOfValue(requirement, spriteSet);
				// Only requirements missing from the sprite set add their price to the upkeep.
				if (index < 0)
				{
					upkeep += getPriceAt(requirement, NodeRewriter.getSlot1Node(city));
				}
				removeIntAt(index, spriteSet);
			}
		}
		return upkeep;
	}

	/**Frees the node's loaded parts and resets it.*/
	public static void resetTiles(Node node)
	{
		if (node.slots[3] != null)
		{
			NodeRewriter.releaseNode((Node) node.slots[6]);
			NodeRewriter.releaseNode((Node) node.slots[4]);
			NodeRewriter.releaseNode((Node) node.slots[2]);
			// The slot 3 part is freed only when the state is non-zero, but the slot is cleared
			// below either way.
			if (node.depth != 0)
			{
				NodeRewriter.releaseNode((Node) node.slots[3]);
				node.slots[3] = null;
			}
		}
		removeFromUpdates((Node) node.slots[5]);
		node.slots[3] = null;
		NodeRewriter.setPrimaryValue(0, (short) 0, node);
	}

	/**Places a building at the given position and adds its effects to the node's counters.*/
	public static void addBuilding(short type, int x, int y, Node node)
	{
        Node building = NodeRewriter.placeBuilding(type, x, y, true, NodeRewriter.getPrimaryTarget((Node) node.slots[2]));
		// Adds each of counters 0 to 4 from the new building. Its population goes to int 1 of the
		// root.
		for (int i = 0; i < 5; i++)
		{
			Node stats = NodeRewriter.getStats(node);
			addToSlot((byte) i, lookupCode((byte) i, building), stats);
		}
		Node root = findRoot(node);
		int population = NodeRewriter.getPopulation(building);
		setInt(1, NodeRewriter.getIntSlot0(1, root) + population, root);
	}
    private static boolean isModified(Node node) {
        if (node.opcode != 148) {
            // The depth is read and then reset to 0, so a second call on the same node reports a
            // change only if int slot 1 is 2 or 4.
            short depth = node.depth;
            node.depth = 0;
            if (depth == 0 && NodeRewriter.getIntSlot0(1, node) != 2 && NodeRewriter.getIntSlot0(1, node) != 4) {
                return false;
            }
            return true;
        }
        boolean changed = false;
        // Every child is visited even after one reports a change, because isModified also clears
        // each child's depth; stopping early would leave later children's depth set.
        for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
            if (isModified(((Node[])node.slots[1])[i])) changed = true;
        }
        return changed;
    }

    public static void layoutSprites(Node node) {
        int column = getPrimaryValue((Node)node.slots[1]);
        int row = getValueOrDefault((Node)node.slots[1]);
        byte kind = getByteValue((Node)node.slots[1]);
        // For example, column 1, row 2 and kind 0 (plain node, flag false) give x = 16 - 14 + 20 =
        // 22 and y = 4 + 28 + 0 = 32. The same x goes into slots 5, 7 and 3, and the same y into
        // 6, 8 and 4.
        int x = column * 16 + -7 * row + getOffsetX(kind, false, node);
        setInt(5, x, node);
        setInt(7, x, node);
        setInt(3, x, node);
        int y = column * 4 + 14 * row + getOffsetY(kind, false, node);
        setInt(6, y, node);
        setInt(8, y, node);
        setInt(4, y, node);
    }

    public static void applyState(boolean isApply, Node node) {
        if (!isApply && NodeRewriter.isMovable(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) NodeRewriter.replayFromStart((Node)((Node)node.slots[6]).slots[13]);
        else
            NodeRewriter.completeNode((Node)((Node)node.slots[6]).slots[13]);
    }

    public static void updateButtons(Node node) {
        for (int i = 0; i <= 2; i++) {
            Node btn = ((Node[])node.slots[13])[i];
            setFlag(NodeRewriter.getShortSlot0(5, node) == 0, btn);
        }
        for (int i = 5; i <= 7; i++) {
            Node btn = ((Node[])node.slots[13])[i];
            setFlag(NodeRewriter.getShortSlot0(5, node) != 0, btn);
        }
        // This runs after the loop and overrides the value it gave button 7: that button needs
        // both short slots 5 and 6 nonzero. Buttons 3 and 4 are never touched.
        Node btn = ((Node[])node.slots[13])[7];
        setFlag(NodeRewriter.getShortSlot0(5, node) != 0 && NodeRewriter.getShortSlot0(6, node) != 0, btn);
    }

    public static void createBuffer(boolean flag, Node node) {
        Layout layout = (Layout)node.slots[3];
        Node container = (Node)node.slots[4];
        if (container == null || layout == null) return;
        // In both early returns slots[6] keeps its old value.
        if (NodeRewriter.getShortSlot0(1, node) != 0 && node.slots[5] == null) return;
        // Only element 0 is filled, so short slot 4 must be at least 1.
        short[] result = new short[NodeRewriter.getShortSlot0(4, node)];
        result[0] = (short)measureTextWidth(container, 0, cStringLength((byte[])container.slots[0]), flag, layout);
        node.slots[6] = result;
    }

    public static void resetState(Node node) {
        clearLayout(node);
        node.kind = 0;
        setInt(17, 32768, node);
        setInt(16, 49152, node);
        setInt(18, 49152, node);
        setInt(19, 16384, node);
        setInt(11, 0, node);
        setInt(12, 0, node);
        NodeRewriter.triggerEvent(13107, node);
        resetLimits(node);
    }

    public static void updateSelection(Node node, Node panel) {
        if (dirty) return;
        Node line = ((Node[])panel.slots[29])[1];
        NodeRewriter.linkNode(node, line);
        recalcBounds(line);
        Layout layout = (Layout)line.slots[3];
        setTwoValues((short)NodeRewriter.lookupIn(node, 0, cStringLength((byte[])node.slots[0]), layout), getParam(line), line);
        setFlag(false, (Node)panel.slots[23]);
    }

    // Builds the value as text with ',' between groups of three digits and a leading '$'.
    private static Node formatNumber(int value) {
        Node result = new Node(163);
        // Only values of 1000 or more get separators. A negative value skips the loop and gets
        // just the '$' prefix.
        while (value >= 1000) {
            Node part = new Node(value % 1000, 163);
            // Each inner group is padded to three digits with leading '0', so 1005 gives "$1,005"
            // and not "$1,5".
            while (cStringLength((byte[])part.slots[0]) < 3) {
                NodeRewriter.insertByte(0, (byte)48, part);
            }
            cloneState(NodeRewriter.copyData(result, part), result);
            NodeRewriter.insertByte(0, (byte)44, result);
            value /= 1000;
        }
        Node last = new Node(value, 163);
        cloneState(NodeRewriter.copyData(result, last), result);
        NodeRewriter.insertByte(0, (byte)36, result);
        return result;
    }

    public static boolean canPlace(Node node) {
        Node positions = (Node)node.slots[1];
        if (!NodeRewriter.isAreaFree(NodeRewriter.getIntSlot0(0, node), NodeRewriter.getIntSlot0(1, node), estimateSize(node), positions)) return false;
        Node field = getRef0(NodeRewriter.getActiveChild());
        return !busy && NodeRewriter.isAreaFree(NodeRewriter.getShortSlot0(0, field), NodeRewriter.getIntSlot0(0, node), NodeRewriter.getIntSlot0(1, node), field);
    }

    public static void setMode(int mode, boolean flag, Node node) {
        int oldMode = getSlotInt(2, node);
        // Selecting the current mode again does nothing, not even the scroll update or relink.
        if (oldMode == mode) return;
        NodeRewriter.setSlotIndex(2, mode, node);
        // A negative old mode means nothing was selected, so there is no option to switch off.
        if (oldMode >= 0) setSwitchState(false, ((Node[])node.slots[6])[oldMode]);
        Node newOpt = ((Node[])node.slots[6])[mode];
        applyShortsAndRun(newOpt, false, (Node)node.slots[9]);
        setSwitchState(true, newOpt);
        NodeRewriter.updateScrollBounds(node);
        if (flag) NodeRewriter.relinkChain(newOpt);
        // Slot 3 is always set to the new mode last.
        NodeRewriter.setSlotIndex(3, getSlotInt(2, node), node);
    }

    private static void layoutRow(int row, Node node) {
        // (row + 1) * 30 / 15 is exactly 2 * (row + 1). Row 0 puts slot 7 at 0, slot 6 at 1 and
        // slot 14 at 2.
        int x = (row + 1) * 30 / 15;
        setTwoValues((short)(x - 2), getParam((Node)node.slots[7]), (Node)node.slots[7]);
        setCoordinates((short)(x - 1), getCount((Node)node.slots[6]), (Node)node.slots[6]);
        setTwoValues((short)x, (short)3, (Node)node.slots[14]);
    }

    public static void setFlagState(boolean flag, int idx, Node node) {
        // Indexes 0 and 1 skip the flag and child handling entirely.
        if (idx == 0 || idx == 1) {
            NodeRewriter.startHideTracks(node);
            setInt(1, 4, node);
            setInt(0, idx, node);
            return;
        }
        node.flags = (short)(flag ? 1 : 0);
        setVisible(flag, (Node)node.slots[2]);
        if (flag) NodeRewriter.relinkChain((Node)node.slots[2]);
        else {
            Node child = (Node)node.slots[2];
            // The chain in child.slots[7] is relinked before the reference is dropped.
            NodeRewriter.relinkChain((Node)child.slots[7]);
            child.slots[7] = null;
        }
    }

    // Fills the given rectangle, clipped to the node's own bounds.
    private static void fillClip(short x, short y, short width, short height, Node node) {
        // The node's bounds are left kind, top argCount, width short slot 0 and height flags. The
        // rectangle is given by its width and height, not by its corners.
        int nodeRight = node.kind + NodeRewriter.getShortSlot0(0, node);
        int right = x + width;
        int nodeBottom = node.argCount + node.flags;
        int bottom = y + height;
        if (node.kind > x) x = node.kind;
        if (node.argCount > y) y = node.argCount;
        if (nodeRight < right) right = nodeRight;
        if (nodeBottom < bottom) bottom = nodeBottom;
        // If the rectangle lies wholly outside the node's bounds, w or h comes out zero or
        // negative. For example, left 10 and width 50 give nodeRight 60; x 40 with width 30 gives
        // right 70, which is cut to 60, so w is 20.
        short w = (short)(right - x);
        short h = (short)(bottom - y);
        NodeRewriter.setClipRect(x, y, w, h, node);
        ((Graphics)node.slots[2]).fillRect(x, y, w, h);
    }

    public static void replaceChild(Node newChild, Node node) {
        Node old = (Node)node.slots[2];
        // The old child is moved out before slots[2] is overwritten. Passing null only detaches.
        if (old != null) {
            // Marking the screen for painting and flag propagation happen only for a root node,
            // once for the removal and once for the insertion.
            if (NodeRewriter.isRoot(node)) {
                markDirty(true, NodeRewriter.getCurrentContext());
                NodeRewriter.propagateFlag(false, node);
            }
            unlink(node, old);
        }
        node.slots[2] = newChild;
        if (newChild != null) {
            NodeRewriter.onChildAttached(node, newChild);
            if (NodeRewriter.isRoot(node)) {
                markDirty(true, NodeRewriter.getCurrentContext());
                NodeRewriter.propagateFlag(true, node);
            }
        }
    }

    public static Node createNode(Node parent, short type, int x, int y, boolean flag) {
        Node node = null;
        if (50 == type) {
            node = new Node(parent, type, x, y, 27);
        } else if (matchesByte(type, (byte)0, parent)) {
            node = new Node(parent, type, x, y, 75);
        } else if (matchesByte(type, (byte)1, parent)) {
            node = new Node(parent, type, x, y, 8);
        } else if (matchesByte(type, (byte)2, parent)) {
            node = new Node(parent, type, x, y, 199);
        }
        // When type is not 50 and matches none of the bytes 0 to 2, node stays null, and null is
        // what gets returned.
        if (flag) NodeRewriter.attachView(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())), false, node);
        return node;
    }

    public static void updateSlots(Node node) {
        if (pending) return;
        for (int i = 0; i < 4; i++) {
            byte idx = (byte)i;
            byte slotIndex = (byte)i;
            Node target = NodeRewriter.getStats(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
            Node src = (Node)node.slots[1];
            int stat = 0;
            // Only indexes that pass isBasicType copy slot 10+idx. The rest get 0.
            if (isBasicType(idx)) stat = getStat(10 + idx - 0, src);
            NodeRewriter.setSlotValue(slotIndex, stat, target);
        }
    }

    public static void linkNode(Node node, Node other) {
        // Int slot 2 of node goes up every time it is linked, even into the same list again.
        setInt(2, NodeRewriter.getIntSlot0(2, node) + 1, node);
        if (other.slots[1] == null) {
            other.slots[1] = node;
            other.slots[2] = node;
        } else {
            // Appends at the tail: node.slots[1] points back to the old tail, while other.slots[1]
            // stays the head and other.slots[2] becomes the new tail.
            node.slots[1] = (Node)other.slots[2];
            other.slots[2] = node;
        }
        setInt(0, NodeRewriter.getIntSlot0(0, other) + 1, other);
    }

    public static void ensureChild(Node node) {
        short opcode = node.opcode;
        // Opcodes 45 and 237 are left alone. Every other opcode except 171 forwards to the
        // context's extra node.
        if (opcode == 45 || opcode == 237) return;
        if (opcode != 171) {
            ensureChild((Node)getRef20(NodeRewriter.getCurrentContext()).slots[1]);
            return;
        }
        Node child = (Node)node.slots[2];
        // The child is created once and reused after that.
        if (child == null) {
            Node panel = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
            child = NodeRewriter.createNode(3, panel);
            node.slots[2] = child;
        }
    }

    public static void shuffleItems(int amount, Node node) {
        if (frozen) return;
        int size = NodeRewriter.getIntSlot0(7, node);
        int dir = 1;
        if (amount < 0) {
            dir = -1;
            amount = -amount;
        }
        // amount is a percentage of the item count with its sign as the direction. Size 40 and
        // amount -25 give dir -1 and 10 moves. When the result rounds down to 0, nothing moves.
        int moves = size * amount / 100;
        if (moves > 0) {
            Object temp = null;
            short start = randomShort((short)0, (short)(size - 1));
            for (int i = 0; i < moves; i++) {
                // Items are taken in a row from a random start and wrap with the modulo, so no
                // index goes past size-1.
                adjustAmount(dir, NodeRewriter.getChildAt((i + start) % size, node));
            }
        }
    }

    public static boolean hasPendingWork(Node node) {
        switch (node.opcode) {
            case 24:
                return true;
            case 181:
            case 193:
                return node.depth != 0;
            case 185:
                return NodeRewriter.getShortSlot0(11, node) != 0;
            default:
                return ((Node)node.slots[2]).slots[5] != null;
        }
    }

    public static void clearState(Node node) {
        Node footer = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
        // The node in slot 15 is detached from the footer before its reference is cleared.
        applyState((Node)node.slots[15], footer);
        node.slots[16] = null;
        node.slots[15] = null;
        if (node.slots[19] != null) {
            setFlag(false, (Node)node.slots[19]);
            node.slots[19] = null;
        }
        node.slots[17] = null;
        node.slots[18] = null;
        releasePanelScreen(node);
    }

    public static void initLinks(Node node) {
        assignChild(node);
        Node src = (Node)node.slots[4];
        Node entry = (Node)getObject(6, src);
        node.slots[10] = entry;
        entry = (Node)getObject(5, src);
        NodeRewriter.setOperand(entry, (Node)node.slots[11]);
        ((Node)node.slots[9]).slots[3] = entry;
    }

    // Removes the entry at index by moving the last entry into its place.
    public static void removeAt(int index, Node node) {
        Node removed = ((Node[])node.slots[1])[index];
        ((Node[])node.slots[1])[index] = ((Node[])node.slots[1])[NodeRewriter.getIntSlot0(1, node) - 1];
        ((Node[])node.slots[1])[NodeRewriter.getIntSlot0(1, node) - 1] = null;
        setInt(1, NodeRewriter.getIntSlot0(1, node) - 1, node);
        // Int slot 0 counts only entries that pass isNotEmptyTile, so it drops only when such an
        // entry goes.
        if (isNotEmptyTile(removed)) setInt(0, NodeRewriter.getIntSlot0(0, node) - 1, node);
    }

    public static void recalcBounds(Node node) {
        Layout layout = (Layout)node.slots[3];
        Node data = (Node)node.slots[4];
        setTwoValues((short)NodeRewriter.lookupIn(data, 0, cStringLength((byte[])data.slots[0]), layout), getParam(node), node);
    }

    private static boolean checkFlag(byte idx, Node node) {
        if (!isIdle((Node)node.slots[0])) return false;
        Node child = (Node)node.slots[0];
        // True when the child's flags equal idx, or when the child's flag entry for idx is false.
        return !((byte)child.flags != idx && ((boolean[])child.slots[0])[idx]);
    }

    public static void initRect(short idx, int x, int y, Node node) {
        if (busy) return;
        setCode((byte)getIntFromArray(idx, 0, NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))), node);
        node.depth = 1;
        node.argCount = idx;
        setIntAt(3, x, node);
        setIntAt(4, y, node);
        flushRecord(node);
    }

    public static void releaseRef(Node node) {
        if (node.slots[0] != null) {
            NodeRewriter.releaseNode((Node)node.slots[0]);
            node.slots[0] = null;
            Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
            // The overlay entries are reset to -1 only when there was a node to release.
            setIntAt(4, -1, overlay);
            setIntAt(5, -1, overlay);
        }
    }

    public static String bytesToString(Node node) {
        char[] chars = new char[cStringLength((byte[])node.slots[0])];
        for (int i = 0; i < cStringLength((byte[])node.slots[0]); i++) {
            short byteValue = ((byte[])node.slots[0])[i];
            // Each byte maps to one char from 0 to 255, with no multi-byte decoding. Length comes
            // from cStringLength, not from the array length.
            chars[i] = (char)(byteValue & 255);
        }
        return new String(chars);
    }

    public static void resetCounts(Node node) {
        setInt(0, cancelled ? 0 : NodeRewriter.getIntSlot0(1, (Node)node.slots[1]), node);
        setInt(1, getAmount((Node)node.slots[1]), node);
        node.slots[2] = null;
        node.flags = 0;
    }

    public static boolean isEmptyStep(Node node) {
        if (node.opcode != 149) {
            NodeRewriter.acquireLock();
            // kind is read while the lock is held, and the lock is released before the test.
            short kind = node.kind;
            unlock();
            return kind != 0;
        }
        return node.flags != 0 || NodeRewriter.getIntSlot0(1, node) == 0;
    }

    public static void moveToFront(Node node) {
        Node other = (Node)node.slots[2];
        if ((Node)other.slots[3] != (Node)other.slots[4]) {
            unlink(node, other);
            node.slots[1] = (Node)other.slots[4];
            other.slots[4] = node;
        }
        // The context is paused even when nothing moved.
        markDirty(true, NodeRewriter.getCurrentContext());
    }

    public static Node getFocusParent(Node node) {
        short opcode = node.opcode;
        if (opcode == 85) {
            return (Node)node.slots[2];
        }

        if (opcode == 203) {
            return (Node)node.slots[2];
        }

        if (opcode == 52) {
            return (Node)node.slots[2];
        }

        return (Node)node.slots[5];
    }

    private static void updateRangeView(Node node) {
        short flag = getShortValue(1, node);
        layoutItems((Node)node.slots[7], 7, 14, flag != 0);
        NodeRewriter.rewindSlot(node);
        NodeRewriter.setOwner(findEntry(NodeRewriter.resolveEntry((Node)NodeRewriter.getCurrentContext().slots[19]), node), node);
    }

    public static boolean bytesEqual(Node node, Node other) {
        // Only the first cStringLength bytes are compared, so bytes after the end never count.
        int len = cStringLength((byte[])other.slots[0]);
        if (cStringLength((byte[])node.slots[0]) != len) return false;
        for (int i = 0; i < len; i++) {
            if (((byte[])other.slots[0])[i] != ((byte[])node.slots[0])[i]) return false;
        }
        return true;
    }

    public static Node pickRenderer(int value, byte type, Node root) {
        // At 105 only types 11, 12, 16 and 17 keep their own type; others use type 3. Values from
        // 106 to 219 use their own type, and anything else uses type 1.
        if (value == 105) {
            Node node = null;
            if (type != 11 && type != 12 && type != 16 && type != 17) node = findById((byte)3, root);
            else node = findById(type, root);
            return node;
        }

        if (value >= 105 && value <= 219) return findById(type, root);

        return findById((byte)1, root);
    }

    private static boolean canPlaceAt(int x, int y, Node node) {
        if (cancelled) return false;
        if (!NodeRewriter.isInRange(x, y) || !isCellFree(x, y, node)) return false;
        if (anyCellMatches(x, y, 2, node)) return false;
        if (anyCellMatches(x, y, 3, node)) return false;
        if (anyCellMatches(x, y, 4, node)) return false;
        if (anyCellMatches(x, y, 5, node)) return false;
        return true;
    }

    public static boolean needsRedraw(int opcode, Node node) {
        if (pending) return false;
        if (opcode == 0 || 8 == opcode || node.depth != 0 || ((Node[])NodeRewriter.getCurrentContext().slots[13])[7].depth != 0) return true;
        return false;
    }

    public static boolean hasFirstBudget() {
        if (skipRelease) return false;
        return getChild(1, (Node)((Node)NodeRewriter.getCurrentContext().slots[10]).slots[1]).flags != 0;
    }

    public static boolean hasSecondBudget() {
        if (skipRelease) return false;
        return getChild(2, (Node)((Node)NodeRewriter.getCurrentContext().slots[10]).slots[1]).flags != 0;
    }

    public static void attachChild(Node node) {
        if (node.opcode != 106) {
            NodeRewriter.buildChildNode(node);
            ((Node)node.slots[2]).slots[5] = node;
            NodeRewriter.rewriteNode((Node)node.slots[2]);
            setInt(1, 1, node);
        } else NodeRewriter.rewriteNode((Node)node.slots[1]);
    }

    // The cell grid is 96 cells wide.
    public static boolean isCellFree(int x, int y, Node node) {
        if (cancelled) return false;
        // The grid is indexed row by row, so (3, 2) is entry 195. isInRange is checked before the
        // array is read.
        if (!NodeRewriter.isInRange(x, y) || NodeRewriter.isBasicTileAt(x, y, node) || NodeRewriter.canOccupy(x, y, node) || !(cancelled ? false : ((boolean[])node.slots[1])[x + y * 96])) return false;
        return true;
    }

    public static void flushLayer(Node node) {
        if (cancelled) return;
        Node clip = (Node)node.slots[3];
        if (!busy) NodeRewriter.setPrimaryValue(0, (short)51, clip);
        Node accum = (Node)node.slots[5];
        accum.slots[2] = null;
        accum.flags = 0;
        NodeRewriter.selectAtCell(accum);
    }

    private static boolean matchesCell(int x, int y, Node node) {
        short opcode = node.opcode;
        if (opcode != 107 && opcode != 52 && opcode != 85 && opcode != 175 && opcode != 202) {
            if (opcode != 148) {
                NodeRewriter.applyRule(x, y, node);
                return true;
            }
            for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
                if (matchesCell(x, y, ((Node[])node.slots[1])[i])) return true;
            }
            return false;
        }
        return NodeRewriter.applyRule(x, y, node);
    }

    public static boolean isStatic(Node node) {
        switch (node.opcode) {
            case 41:
            case 62:
            case 66:
            case 74:
            case 115:
            case 142:
            case 176:
            case 177:
            case 241:
                return isReady((Node)node.slots[12]);
            case 38:
            case 76:
            case 124:
            case 155:
            case 167:
            case 239:
                return true;
        }
        boolean ok = true;
        for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
            // isReady runs for every child because it comes before ok. An empty node is
            // static.
            ok = isReady(((Node[])node.slots[2])[i]) && ok ? true : false;
        }
        return ok;
    }

    public static void addChild(Node child, Node node) {
        switch (node.opcode) {
            case 41:
            case 62:
            case 66:
            case 74:
            case 115:
            case 142:
            case 176:
            case 177:
            case 241:
            case 38:
            case 76:
            case 124:
            case 155:
            case 167:
            case 239:
                // The array is not grown, so the caller must leave room for one more entry. These
                // opcodes count in slot 6 and store in slots[8]; all others use slot 0 and
                // slots[2].
                Node[] arr = (Node[])node.slots[8];
                int x = NodeRewriter.getIntSlot6(0, node);
                NodeRewriter.setIntEntry(0, x + 1, node);
                arr[x] = child; break;
            default:
                arr = (Node[])node.slots[2];
                x = NodeRewriter.getIntSlot0(0, node);
                setInt(0, x + 1, node);
                arr[x] = child;
                break;
        }
    }

    private static void removeIntAt(int index, Node node) {
        if (index < 0 || index >= NodeRewriter.getIntSlot0(1, node)) return;
        // The count is lowered before shifting, so the loop reads at most index count-1 of the old
        // array. Order is kept, and an index out of range is ignored.
        if (NodeRewriter.getIntSlot0(1, node) > 0) setInt(1, NodeRewriter.getIntSlot0(1, node) - 1, node);
        while (index < NodeRewriter.getIntSlot0(1, node)) {
            ((int[])node.slots[1])[index] = ((int[])node.slots[1])[index + 1];
            index++;
        }
    }

    public static void initNode(Node content, int val0, int val1, int size, int offset, Node parent) {
        parent.slots[0] = content;
        setIntAt(0, val0, parent);
        setIntAt(2, val1, parent);
        setIntAt(1, size, parent);
        setIntAt(3, offset, parent);
        // Slot 4 is created before slot 3.
        parent.slots[4] = new Node(parent, 99);
        parent.slots[3] = new Node(parent, 99);
    }

    public static void removeRandomSims(int amount, Node node) {
        if (frozen) return;
        for (int i = 0; i < amount; i++) {
            // Each pick is a sim at random among those left (int 7), who leaves the town.
            removeItem(randomShort((short)0, (short)(NodeRewriter.getIntSlot0(7, node) - 1)), node);
        }
    }

    public static void copyTriple(int[] src, Node node) {
        int[] arr = new int[3];
        // src needs at least three entries, though only the first two reach the pair.
        arr[0] = src[0];
        arr[1] = src[1];
        arr[2] = src[2];
        short[] result = NodeRewriter.packQuad((short)0, (short)0, (short)arr[0], (short)arr[1]);
        node.slots[1] = result;
    }

    public static void finishStep(Node node) {
        if (locked) return;
        Node root = findRoot(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
        root.depth = 1;
        setInt(0, 4, root);
        NodeRewriter.initPrimary((byte)8, (Node)node.slots[2]);
        NodeRewriter.flushAll();
    }

    public static int getOffsetX(byte type, boolean flag, Node node) {
        if (node.opcode == 147) return 0;
        if (node.opcode == 94) return 1;
        int offset = 0;
        // With the flag set, the two offsets add up. For example, type 0 gives -7 + 20 = 13.
        // Opcodes 147 and 94 always get fixed values.
        if (flag) switch (type) {
            case 0:
                offset += -7; break;
            case 1:
                offset += 16; break;
            case 2:
                offset += 7; break;
            case 3:
                offset += -16; break;
        }
        switch (type) {
            case 0:
                offset += 20; break;
            case 1:
                offset += 4; break;
            case 2:
                offset += 0; break;
            case 3:
                offset += 15; break;
        }
        return offset;
    }

    public static void playSoundFor(Node node) {
        if (suspended) return;
        if (!NodeRewriter.hasValidHandler((Node)node.slots[14])) return;
        Node ctx = getRef20(NodeRewriter.getCurrentContext());
        byte level = (byte)findRoot(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))).flags;
        // The sign of the root's flags picks the cue: positive 10, negative 9, zero 8.
        if (level > 0) NodeRewriter.applyWithDefault((byte)10, true, ctx);
        else if (level < 0) NodeRewriter.applyWithDefault((byte)9, true, ctx);
        else NodeRewriter.applyWithDefault((byte)8, true, ctx);
    }

    public static int getOffsetY(byte type, boolean flag, Node node) {
        if (node.opcode == 147) return 0;
        if (node.opcode == 94) return -1;
        int offset = 0;
        // For example, type 2 with the flag gives -14 + 12 = -2.
        if (flag) switch (type) {
            case 0:
                offset += 14; break;
            case 1:
                offset += 4; break;
            case 2:
                offset += -14; break;
            case 3:
                offset += -4; break;
        }
        switch (type) {
            case 0:
                offset += 0; break;
            case 1:
                offset += 0; break;
            case 2:
                offset += 12; break;
            case 3:
                offset += 12; break;
        }
        return offset;
    }

    public static void updateBudget(Node node) {
        if (skipRelease) return;
        Node block = getChild(1, (Node)((Node)NodeRewriter.getCurrentContext().slots[10]).slots[1]);
        readBlockInto(block, (Node)node.slots[5]);
        // Rewound, so the next save writes the scenario from the block's start.
        NodeRewriter.seekInputStream(0, block);
    }
    public static void resetTypeState(Node node) {
        short type = node.opcode;
        if (type != 85) {
            if (type != 175) {
                setActiveBase(false, 0, node);
                return;
            }
            updateNode(false, node);
            propagateState((byte) node.kind, (Node) node.slots[1]);
            return;
        }
        updateNode(false, node);
        node.slots[4] = null;
        node.argCount = 3;
        node.kind = 4;
    }

    public static void linkNode(Node source, int value, Node target) {
        // Value 0 is set to -1 before the source is attached. The new link node points back to
        // target through slots[5].
        setInt(0, -1, target);
        target.slots[3] = source;
        setInt(1, value, target);
        Node link = new Node(159);
        target.slots[2] = link;
        ((Node) target.slots[2]).slots[5] = target;
    }

    public static byte stateByte(Node node) {
        short type = node.opcode;
        if (type != 146) {
            if (type != 34) {
                if (type != 169) {
                    return (byte) node.kind;
                }
                return (byte) node.flags;
            }
            return (byte) node.flags;
        }
        return (byte) node.kind;
    }

    public static Node ownerOf(Node node) {
        short type = node.opcode;
        if (type != 97) {
            if (type != 210) {
                Node owner;
                if (cancelled) {
                    owner = null;
                } else {
                    owner = (Node) node.slots[5];
                }
                return owner;
            }
            return (Node) node.slots[18];
        }
        return (Node) node.slots[10];
    }

    public static void refreshLink(Node node) {
        NodeRewriter.prepare(node);
        if (NodeRewriter.getShortSlot0(5, (Node) node.slots[7]) != 0) {
            ((Node) node.slots[8]).slots[5] = (Node) node.slots[7];
        }
    }

    public static void initAllNodeSlots(Node node) {
        initNodeSlots(node);
        Node first = (Node) getObject(16, (Node) node.slots[10]);
        node.slots[19] = first;
        Node second = (Node) getObject(18, (Node) node.slots[10]);
        node.slots[20] = second;
    }

    // Checks every tile of a size x size square ending at (x, y).
    public static boolean areaFits(int x, int y, int size, Node map) {
        if (cancelled) {
            return false;
        }
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int tileX = x - col;
                int tileY = y - row;
                int fits;
                if (cancelled) {
                    fits = 0;
                } else if (!NodeRewriter.isInRange(tileX, tileY)) {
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
        if (busy) {
            return 0;
        }
        int count = 0;
        for (int group = 0; group < 3; group++) {
            // slots[5] holds the member count of each of the three groups stored in slots[4].
            for (int index = 0; index < ((short[]) node.slots[5])[group]; index++) {
                if ((byte) ((Node[][]) node.slots[4])[group][index].argCount == level) {
                    count++;
                }
            }
        }
        return count;
    }

    public static void initNodeSlots(Node node) {
        // The event panels' screens (66, 142, 241) start as the other panel screens do: their root
        // widget in slots[11] (transferTo puts it in the view), the part they wait for in slots[12].
        initCollections(node);
        Node first = (Node) getObject(-1, (Node) node.slots[10]);
        node.slots[17] = first;
        Node second = (Node) getObject(-1, (Node) node.slots[10]);
        node.slots[18] = second;
    }

    public static void unlink(Node node, Node list) {
        Node next = (Node) node.slots[1];
        Node previous = NodeRewriter.findPredecessor(node, list);
        // The list keeps its head in slots[4], its tail in slots[3] and each node's next in slots[1].
        // Removing the tail moves the tail back to previous, and removing the head moves the head
        // to next.
        if (next == null) {
            list.slots[3] = previous;
        }
        if (previous != null) {
            previous.slots[1] = next;
        } else {
            list.slots[4] = next;
        }
        // The removed node's next link is cleared so that it no longer points into the list.
        node.slots[1] = null;
        markDirty(true, NodeRewriter.getCurrentContext());
    }

    public static byte tileCategory(byte tile) {
        if (cancelled) {
            return 7;
        }
        if (isLowType(tile)) {
            return 0;
        }
        int inRange;
        if (cancelled) {
            inRange = 0;
        } else if (28 > tile || tile > 29) {
            int inUpperRange;
            if (cancelled) {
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
        if (isMidType(tile)) {
            return 1;
        }
        if (isHighType(tile)) {
            return 3;
        }
        if (NodeRewriter.isBlockedTile(tile)) {
            return 4;
        }
        // Tiles matching no rule, and every tile while cancelled, fall into category 7.
        return 7;
    }

    public static void attachFirst(Node source, Node target) {
        Node entry = (Node) readValue((byte) -1, true, false, source);
        target.slots[1] = entry;
        setInt(0, CityLogic.readByte(source), target);
        applyIndex(readByte(source), target);
    }

    public static void setVolume(short level, Node node) {
        try {
            NodeRewriter.acquireLock();
            node.argCount = level;
            if (node.slots[0] != null) {
                VolumeControl control = (VolumeControl) ((Player) ((Node) node.slots[0]).slots[2]).getControl("VolumeControl");
                if (control != null) {
                    // Maps the stored 0..255 level onto the 0..100 range VolumeControl takes.
                    // Example: 128 * 100 / 255 = 50.
                    control.setLevel(level * 100 / 255);
                }
            }
            unlock();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int resourceId(Node node) {
        short type = node.opcode;
        if (type != 150) {
            if (type != 175) {
                int id;
                if (NodeRewriter.stepState(true, NodeRewriter.getZone(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))))) {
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
        NodeRewriter.acquireLock();
        node.depth = (short) (looping ? 1 : 0);
        if (node.slots[0] != null) {
            Player player = (Player) ((Node) node.slots[0]).slots[2];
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
        unlock();
    }

    public static void ensureCapacity(int size, Node node) {
        if (computeAmount(node) >= size) {
            return;
        }
        // Growth is at least the step held in value 0. Example: capacity 10, step 8 and a request
        // of 12 grow the array to 18. Only the first getIntSlot0(1) entries are copied, so that
        // count must not exceed the old capacity.
        if (size - computeAmount(node) < NodeRewriter.getIntSlot0(0, node)) {
            size = computeAmount(node) + NodeRewriter.getIntSlot0(0, node);
        }
        short[] values = new short[size];
        for (int index = 0; index < NodeRewriter.getIntSlot0(1, node); index++) {
            values[index] = ((short[]) node.slots[1])[index];
        }
        node.slots[1] = values;
    }

    public static void rebuild(Node node) {
        if (busy) {
            return;
        }
        resetChildren((Node) node.slots[2]);
        NodeRewriter.insertCandidate((Node) node.slots[2], (byte) node.kind, node.depth != 0, node.argCount, getTableInt(3, node), getTableInt(4, node), node);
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
        if (pending) {
            return;
        }
        Node city = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
        NodeRewriter.addCapped(statAt(6, (Node) node.slots[1]) - getFunds(city), city);
    }

    public static void setGroupFlag(boolean enabled, Node node) {
        if (busy) {
            return;
        }
        for (int index = 0; index < ((short[]) node.slots[5])[2]; index++) {
            Node member = ((Node[][]) node.slots[4])[2][index];
            int value;
            if (enabled) {
                value = 1;
            } else {
                value = 0;
            }
            NodeRewriter.setPrimaryValue(0, (short) value, member);
        }
    }

    // Adds delta to the task's level, clamped to [-100, 100].
    public static void adjustAmount(int delta, Task task) {
        short amount;
        // The sum is narrowed to short before clamping, so the clamp only holds while task.level
        // + delta stays within -32768..32767. Example: amount 90 and delta 30 give 120, which is
        // stored as 100.
        if (-100 > (amount = (short) (task.level + delta))) {
            amount = -100;
        }
        short clamped = amount;
        if (100 < amount) {
            clamped = 100;
        }
        task.level = clamped;
        int hasTarget;
        if (task.occupant != null) {
            hasTarget = 1;
        } else {
            hasTarget = 0;
        }
        if (hasTarget == 0) {
            capLevel(task);
        }
        if (task.zone == null) {
            NodeRewriter.clampCode(task);
        }
    }

    public static void assignSources(Node tasks, Node source) {
        if (frozen) {
            return;
        }
        Node[] items = getGroup((byte) 0, source);
        int count = NodeRewriter.countOf((byte) 0, source);
        int taskIndex = 0;
        for (int index = 0; index < count; index++) {
            Node item = items[index];
            // Each item takes unitsOf(item) consecutive task slots. Example: units 2 and 3 fill
            // slots 0-1 and then 2-4, so tasks must hold at least the sum of all units.
            for (int unit = 0; unit < NodeRewriter.unitsOf(item); unit++) {
                NodeRewriter.getChildAt(taskIndex++, tasks).zone = item;
            }
        }
    }

    public static boolean matchesCategory(byte category, Node node) {
        if ((byte) NodeRewriter.getShortSlot0(0, node) == category) {
            return true;
        }
        switch (category) {
            case 8:
                // Category 8 also matches flag values 0..4. Category 10 also matches value 5.
                if ((byte) NodeRewriter.getShortSlot0(0, node) >= 0 && (byte) NodeRewriter.getShortSlot0(0, node) <= 4) {
                    return true;
                }
                return false;
            case 10:
                if (5 <= (byte) NodeRewriter.getShortSlot0(0, node) && (byte) NodeRewriter.getShortSlot0(0, node) <= 5) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static boolean anyFlagged(Node node) {
        if (node.opcode != 25) {
            return node.depth != 0;
        }
        int index = 0;
        boolean found;
        while (true) {
            if (index >= NodeRewriter.getIntSlot0(0, node)) {
                found = false;
                return found;
            }
            // Type-25 nodes are composites. They report true as soon as any child, checked
            // recursively, has its flag set.
            if (anyFlagged(((Node[]) node.slots[2])[index])) {
                break;
            }
            index++;
        }
        found = true;
        return found;
    }

    public static short computeLimitOffset(Node node) {
        if (NodeRewriter.getShortSlot0(5, node) != 0) {
            return (short) (NodeRewriter.upperOf(NodeRewriter.kindOf(node)) - upperOffset(NodeRewriter.codeOf(node)));
        }
        return (short) (NodeRewriter.lowerOf(NodeRewriter.kindOf(node)) - lowerOffset(NodeRewriter.codeOf(node)));
    }

    public static boolean allReady(Node node) {
        int allDone = 1;
        for (int index = 0; index < NodeRewriter.getIntSlot6(0, node); index++) {
            if (!NodeRewriter.isReady(((Node[]) node.slots[8])[index])) {
                allDone = 0;
                break;
            }
        }
        // slots[10] must be non-null and ready as well. An empty slots[8] list alone does not make
        // this true.
        if (allDone != 0 && node.slots[10] != null && NodeRewriter.isReady((Node) node.slots[10])) {
            return true;
        }
        return false;
    }

    public static int percentage(byte kind, Node node) {
        if (frozen) {
            return 0;
        }
        int value = clampValue(kind, node);
        int result = value;
        int total = clampValue((byte) 0, node);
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
                result = NodeRewriter.getIntSlot0(6, node);
                break;
            case 3:
                result = NodeRewriter.getIntSlot0(5, node);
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
        for (int index = 0; index < NodeRewriter.getIntSlot6(0, group); index++) {
            hit = routeEvent(node, x, y, ((Node[]) group.slots[8])[index]);
        }
        if (!hit && !routeEvent(node, x, y, (Node) group.slots[5])) {
            return false;
        }
        return true;
    }

    public static void setKindMode(byte mode, Node node) {
        if (busy) {
            return;
        }
        node.kind = mode;
        rebuild(node);
        NodeRewriter.setPrimaryValue(0, ((short[]) ((Node) node.slots[2]).slots[1])[0], node);
    }

    public static void setAttribute(Layout attribute, Node node) {
        // The attribute is compared by reference. Setting the same object again triggers no redraw
        // or invalidation.
        if ((Layout) node.slots[3] != attribute) {
            node.slots[3] = attribute;
            wrapText(node);
            if (NodeRewriter.getShortSlot0(1, node) == 0) {
                createBuffer(true, node);
            }
            markDirty(true, NodeRewriter.getCurrentContext());
        }
    }

    private static void refreshChildren(Node node) {
        if (node.slots[6] != null) {
            NodeRewriter.removeFromOwner((Node) node.slots[5], (Node) node.slots[6]);
        }
        for (int index = 0; index < NodeRewriter.getIntSlot0(0, node); index++) {
            NodeRewriter.dispatchCommand(((Node[]) node.slots[2])[index]);
        }
    }

    public static int indexOfKind(int kind, Node node) {
        for (int index = 0; index < 5; index++) {
            if (kind == kindIndex((byte) NodeRewriter.getShortSlot0(8, childAt(index, (Node) node.slots[7])))) {
                return index;
            }
        }
        // No match also returns 0, which cannot be told apart from a match at index 0.
        return 0;
    }

    public static void applyRating(int rating, Node node) {
        if (dirty) {
            return;
        }
        Node face = (Node) node.slots[13];
        int level;
        if (dirty) {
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
        NodeRewriter.selectFrame(level, face);
    }

    public static boolean stepPosition(boolean down, Node node) {
        if (frozen) {
            return false;
        }
        // The value moves one step toward zero and never crosses it. Down only decrements a
        // positive value, and up only increments a negative one. The result says whether anything
        // moved.
        if (down && NodeRewriter.getIntSlot0(0, node) > 0) {
            setInt(0, NodeRewriter.getIntSlot0(0, node) - 1, node);
            return true;
        }
        if (!down && NodeRewriter.getIntSlot0(0, node) < 0) {
            setInt(0, NodeRewriter.getIntSlot0(0, node) + 1, node);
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
        if (node.opcode != 169) {
            return lowerOffset(elementAt(0, (Node) node.slots[7]));
        }
        return node.kind;
    }

    public static int secondaryValue(Node node) {
        if (node.opcode != 64) {
            int value;
            if (NodeRewriter.isComposite(node)) {
                value = getValueOrDefault((Node) node.slots[2]);
            } else {
                value = NodeRewriter.getIntSlot0(1, node);
            }
            return value;
        }
        return NodeRewriter.getIntSlot0(1, node);
    }

    public static Node[] takeItems(Node node) {
        if (busy) {
            return null;
        }
        // The caller receives the items and the node keeps none. Each slot is nulled and the count
        // is reset to 0. While halted this returns null, not an empty array.
        Node[] items = new Node[getTableInt(0, node)];
        for (int index = 0; index < getTableInt(0, node); index++) {
            items[index] = ((Node[]) node.slots[3])[index];
            ((Node[]) node.slots[3])[index] = null;
        }
        setIntAt(0, 0, node);
        return items;
    }

    public static int primaryValue(Node node) {
        if (node.opcode != 64) {
            int value;
            if (NodeRewriter.isComposite(node)) {
                value = getPrimaryValue((Node) node.slots[2]);
            } else {
                value = NodeRewriter.getIntSlot0(0, node);
            }
            return value;
        }
        return NodeRewriter.getIntSlot0(0, node);
    }

    public static int lookup(byte kind, boolean first, boolean second, Layout attribute) {
        return NodeRewriter.lookupWidth(attribute.metrics, kind, first, second, true, attribute.charset);
    }

    private static void resetChildren(Node node) {
        if (node.opcode != 130) {
            for (int index = 0; index < NodeRewriter.getIntSlot0(0, node); index++) {
                setMarked(false, ((Node[]) node.slots[2])[index]);
            }
            return;
        }
        setInt(1, 0, node);
    }

    public static Node findTarget(Node node) {
        if (node.opcode != 2) {
            Node target;
            if (finished) {
                target = null;
            } else {
                target = (Node) node.slots[7];
            }
            return target;
        }
        // Type-2 nodes forward to the node they resolve from slots[2]. Other nodes hold the target
        // directly in slots[7].
        return findTarget(getRef3((Node) node.slots[2]));
    }

    private static void applyEntry(byte index, Node node) {
        NodeRewriter.onChildAttached(((Node[]) node.slots[11])[index], (Node) node.slots[17]);
        // Flag 6 is capped at 1 after the copy.
        if (1 < (byte) NodeRewriter.getShortSlot0(6, node)) {
            NodeRewriter.setPrimaryValue(6, (short) 1, node);
        }
    }

    public static void checkState(Node node) {
        if (finished) {
            return;
        }
        if (!hasPendingWork((Node) node.slots[3])) {
            NodeRewriter.setPhase((byte) 0, node);
            if (NodeRewriter.isEnabledFor(settingsOf(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))) && NodeRewriter.pendingCount(node) == 0) {
                NodeRewriter.startAction(node);
            }
        }
    }

    public static void releaseSlot(boolean relayout, Node node) {
        if (suspended) {
            return;
        }
        if (node.slots[18] != null) {
            // The city screen's tool (202) leaves its list of panels (removeFromOwner, as addToList put
            // it there) before it is disposed, and the reference is then cleared so a second call
            // does nothing.
            NodeRewriter.removeFromOwner((Node) node.slots[18], node);
            dispose((Node) node.slots[18]);
            node.slots[18] = null;
        }
        // The screen's bar then takes its height back (updateStatusBar, which calls this without
        // relayout).
        if (relayout) {
            updateStatusBar(node);
        }
    }

    public static boolean secondBeyondLimit(Node node) {
        if (node.opcode != 152) {
            return true;
        }
        if (NodeRewriter.getIntSlot0(2, ((Node[]) node.slots[2])[1]) > 594) {
            return true;
        }
        return false;
    }

    // Scales by the 16.16 fixed-point factor held in slots[3][0].
    private static int projectX(int col, int row, Node view) {
        // Example: with a factor of 65536 (1.0), col 1 and row 2 give 2 * 16 - 1 * 4 = 28. The
        // arithmetic >> 16 rounds negative results toward minus infinity.
        return ((int[]) view.slots[3])[0] * (row * 16 - col * 4) >> 16;
    }

    /**
     * Uses the same 16.16 factor as projectX. Example: factor 65536, col 1 and row 2 give 2 * 7 +
     * 1 * 14 = 28.
     */
    private static int projectY(int col, int row, Node view) {
        return ((int[]) view.slots[3])[0] * (row * 7 + col * 14) >> 16;
    }

    public static void releaseChild(Node node) {
        if (node.slots[7] != null) {
            setInt(5, pickValue(2, (Node) node.slots[7]), node);
            node.slots[7] = null;
        }
        NodeRewriter.releaseNode(node);
    }

    public static void setEnabled(boolean enabled, Node node) {
        if (node.opcode != 117) {
            setEnabled(enabled, getRef20(NodeRewriter.getCurrentContext()));
            node.flags = 1;
            return;
        }
        if (paused) {
            return;
        }
        node.depth = (short) (enabled ? 1 : 0);
    }

    public static Node append(byte[] text, Node node) {
        NodeRewriter.resize(cStringLength((byte[]) node.slots[0]) + cStringLength(text), node);
        byte[] buffer = (byte[]) node.slots[0];
        // This copies cStringLength(text) + 1 bytes, so text must hold one byte beyond its measured
        // length.
        copyString(buffer, text, cStringLength(buffer), 0, cStringLength(text) + 1);
        return node;
    }

    private static boolean firstBeyondLimit(Node node) {
        if (node.opcode != 152) {
            return true;
        }
        if (NodeRewriter.getIntSlot0(2, ((Node[]) node.slots[2])[0]) > 627) {
            return true;
        }
        return false;
    }

    private static void removeAt(Node list, int x, int y) {
        Node current = (Node) list.slots[0];
        while (current != null) {
            if (NodeRewriter.containsPoint(x, y, current)) {
                Node removed = current;
                // The successor is read before remove is called, so the walk continues from there
                // whatever remove does to the removed node.
                current = (Node) current.slots[0];
                unlinkChild(removed);
                continue;
            }
            current = (Node) current.slots[0];
        }
    }

    public static void setMarked(boolean marked, Node node) {
        int unmarking;
        if (node.flags == 1 && !marked) {
            unmarking = 1;
        } else {
            unmarking = 0;
        }
        int changed;
        // The flag is sticky. It becomes 1 when a marked node is unmarked and is never reset to 0
        // here.
        if (unmarking == 0 && node.depth == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        node.depth = (short) changed;
        node.flags = (short) (marked ? 1 : 0);
    }

    public static void setup(short type, int slotCount, int shortLength, int shortSlot, int intLength, int intSlot, int longLength, int longSlot, Node node) {
        node.opcode = type;
        // With slotCount 0 the existing data array is kept, so the slot indices that follow must
        // fit it. A typed array is only created when its length is nonzero.
        if (slotCount != 0) {
            node.slots = new Object[slotCount];
        }
        if (shortLength != 0) {
            node.slots[shortSlot] = new short[shortLength];
        }
        if (intLength != 0) {
            node.slots[intSlot] = new int[intLength];
        }
        if (longLength != 0) {
            node.slots[longSlot] = new long[longLength];
        }
    }

    public static int statAt(int index, Node node) {
        return ((int[]) ((Node) getObject(0, (Node) node.slots[4])).slots[1])[index];
    }

    public static void refreshIfChanged(Node node) {
        if (node.opcode != 7) {
            return;
        }
        if (NodeRewriter.getShortSlot0(1, node) != 0 && NodeRewriter.getShortSlot0(5, node) != getLimit(node)) {
            wrapText(node);
        }
    }

    public static boolean isMarked(Node node) {
        if (node.opcode != 21) {
            if (1 == (byte) node.flags) {
                return true;
            }
            return false;
        }
        boolean marked;
        if (cancelled) {
            marked = false;
        } else {
            marked = isMarked((Node) node.slots[5]);
        }
        return marked;
    }

    public static int clampedCount(short id, Node node) {
        int count = getIntFromArray(id, 6, node);
        int result = count;
        // The count is clamped to 1..3 only for type-1, unlocked ids. Example: 0 becomes 1 and 5
        // becomes 3. Otherwise the raw count is returned.
        if (matchesByte(id, (byte) 1, node) && isUnlocked(id, node)) {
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
        if (node.opcode != 136) {
            if ((byte) node.argCount != 0 && 1 != (byte) node.argCount) {
                return false;
            }
            return true;
        }
        return node.depth != 0;
    }

    public static Node deselect(int index, Node node) {
        Node item = ((Node[]) node.slots[2])[index];
        if (NodeRewriter.getIntSlot0(1, item) != 0) {
            setInt(1, 0, item);
        }
        NodeRewriter.resetAt(0, item);
        return ((Node[]) node.slots[2])[index];
    }

    public static void resetPairs(boolean enabled, Node node) {
        node.slots[0] = null;
        node.slots[2] = null;
        node.depth = (short) (enabled ? 1 : 0);
        // Both slots are replaced with fresh two-element arrays, so earlier contents are not kept.
        node.slots[0] = new Node[2];
        node.slots[2] = new Node[2];
    }

    public static void clearFirst(Node node) {
        // The pages of a city's state machine (164) let go of the page they hold (a 209 that
        // initPrimary put there), and the page text that the context's table (77) kept for the
        // page's screen (177, its int 1) goes with it.
        if (node.slots[0] != null) {
            setIntAt(1, -1, NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()));
            node.slots[0] = null;
        }
    }

    public static Node select(int index, Node node) {
        Node item = ((Node[]) node.slots[2])[index];
        if (1 != NodeRewriter.getIntSlot0(1, item)) {
            setInt(1, 1, item);
        }
        NodeRewriter.resetAt(0, item);
        return ((Node[]) node.slots[2])[index];
    }

    public static void markDirty(Node node) {
        short type = node.opcode;
        if (type != 97) {
            if (type != 80) {
                return;
            }
            if (suspended) {
                return;
            }
            markDirty((Node) node.slots[14]);
            return;
        }
        NodeRewriter.setPrimaryValue(5, (short) 1, node);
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
        if (frozen) {
            return;
        }
        int index = 0;
        // The loop only stops after count matching tasks are found. tasks must hold at least that
        // many tasks whose source or target is node, or index keeps climbing past the last task.
        while (count > 0) {
            Task task = NodeRewriter.getChildAt(index, tasks);
            int matched;
            if (task.zone == node) {
                cancelSource(task);
                matched = 1;
            } else if (task.occupant == node) {
                NodeRewriter.removeLabel(task);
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
        if (node.opcode != 2) {
            Node source;
            if (finished) {
                source = null;
            } else {
                source = findSource((Node) node.slots[2]);
            }
            return source;
        }
        return (Node) node.slots[1];
    }

    public static boolean withinLimit(Node node) {
        if (NodeRewriter.lowerOf(elementAt(0, (Node) node.slots[7])) <= getLimit((Node) node.slots[7])) {
            return true;
        }
        return false;
    }
   public static int copyStreamBytes(Node node, int length, byte[] buffer, int offset) {
      NodeRewriter.readStream(buffer, offset, length, (Node)node.slots[2]);
	   return length + offset;
   }

   public static short[] copyShorts(short[] source, short[] target) {
      target[0] = source[0];
      target[1] = source[1];
      target[2] = source[2];
      target[3] = source[3];
	   return target;
   }

   public static boolean overlapsView(FrameData frame, int index, Node view, int x, int y) {
      x += NodeRewriter.getEntryHigh(index, frame);
      y += getFrameOffset(index, frame);
      // Right and bottom edges are inclusive. For example, x 10 with width 4 ends at 13.
      int right = x + NodeRewriter.getEntryLow(index, frame) - 1;
      int bottom = y + getFrameSize(index, frame) - 1;
      // All bounds are inclusive, so rectangles sharing only an edge still count as overlapping.
      return x <= NodeRewriter.getEndIndex(view) && y <= NodeRewriter.getSpan(view) && right >= getCode(view) && bottom >= getCount(view);
   }

   public static void clearOverlay(Node node) {
      if (suspended) {
         return;
      }

      if (node.slots[9] != null) {
         NodeRewriter.removeFromOwner((Node)node.slots[9], node);
         releasePicker((Node)node.slots[9]);
         // Nulling the slot makes a repeated call do nothing.
         node.slots[9] = null;
      }
   }

   public static void applyFlag(boolean value, Node node) {
      if (node.opcode != 212) {
         applyFlag(value, (Node)node.slots[2]);
      } else {
         setVisible(value, ((Node[])node.slots[2])[1]);
      }
   }

   public static void incrementByteAt(int code, byte group, Node node) {
      Node block = pickRenderer(code, group, node);
      // The block is chosen from the raw code before normalizing it.
      code = normalizeIndex(code);
	  ((byte[])block.slots[0])[code]++;
   }

   public static void setHeader(byte flags, int first, int second, int third, int fourth, Node node) {
      setInt(1, first, node);
      node.flags = flags;
      setInt(8, second, node);
      setInt(6, third, node);
      setInt(7, fourth, node);
   }

   public static void flushPending(Node node) {
      if (node.opcode != 152) {
         return;
      }

      NodeRewriter.applyRootSettings(((Node[])node.slots[2])[1]);
      NodeRewriter.replayFromStart(((Node[])node.slots[2])[1]);
   }

   public static short randomShort(short min, short max) {
      // An empty range returns early without advancing the shared seed.
      if (max == min) {
         return min;
      }

      // linear congruential step on the shared seed
      int seed = NodeRewriter.getIntSlot0(0, activeNode) * 214013 + 2531011;
      setInt(0, seed, activeNode);
      // Keeps bits 16 to 30 of the new seed, giving 0 to 32767, then folds it into the inclusive
      // range. For example, min 2 and max 5 use modulo 4 and return 2 to 5.
      return (short)(min + (seed >> 16 & 32767) % (max - min + 1));
   }

   public static void releaseEntries(Node node, int amount) {
      if (locked) {
         return;
      }

      for (int i = 0; i < amount; i++) {
         // Walks from the last child backwards, so i 0 is index countLocals - 1.
         Task task = NodeRewriter.getChildAt(NodeRewriter.countLocals(node) - i - 1, node);
         if (task.occupant != null) {
            markPrimary(true, task);
         }
      }
   }

   public static int computeIndex(Node node) {
      int value = node.flags;
      // Subtraction binds tighter than the shift, so this is (flags - (sizeOf - 1)) * 8. For
      // example, flags 3, sizeOf 2 and depth 4 give 16 + 3 = 19.
      int shifted = value - (NodeRewriter.sizeOf(node) - 1) << 3;
      value = node.depth;
      return shifted + (value - (NodeRewriter.sizeOf(node) - 1));
   }

   public static void append(Node child, Node list) {
      if (isNotEmptyTile(child)) {
         setInt(0, NodeRewriter.getIntSlot0(0, list) + 1, list);
      }

      Node[] items = (Node[])list.slots[1];
      int size = NodeRewriter.getIntSlot0(1, list);
      setInt(1, size + 1, list);
      items[size] = child;
   }

   public static void setBitFlag(int bit, boolean set, Node node) {
      // The bit is cleared before it is ORed back, so clearing works even when the bit was already
      // set.
      setInt(0, NodeRewriter.getIntSlot0(0, node) & ~(1 << bit), node);
      int current = NodeRewriter.getIntSlot0(0, node);
      int bitValue;
      if (set) {
         bitValue = 1;
      } else {
         bitValue = 0;
      }

      setInt(0, current | bitValue << bit, node);
   }

   private static int lookupCode(byte offset, Node node) {
      return getIntFromArray(node.kind, 7 + offset, (Node)node.slots[4]);
   }

   private static void writeState(Node out, Node source) {
      NodeRewriter.writeByte((byte)NodeRewriter.getIntSlot0(0, source), out);
      NodeRewriter.writeByte((byte)source.flags, out);
      if (source.depth != 0) {
         NodeRewriter.writeByte((byte)1, out);
      } else {
         NodeRewriter.writeByte((byte)0, out);
      }
   }

   public static byte readMode(Node node) {
      Node values = (Node)node.slots[4];
      byte mode;
      // Any result other than 0, 1 or 2 maps to mode 4, so mode 3 is never returned.
      switch(getIntFromArray(NodeRewriter.getCode(node), 12, values)) {
      case 0:
         mode = 0;
         break;
      case 1:
         mode = 1;
         break;
      case 2:
         mode = 2;
         break;
      default:
         mode = 4;
      }

	   return mode;
   }

   public static int indexOfByte(byte value, int start, Node node) {
      int length = cStringLength((byte[])node.slots[0]);

      // Stops at the string terminator rather than the array end, and returns -1 when start is
      // already past it.
      while (start < length) {
         if (((byte[])node.slots[0])[start] == value) {
            return start;
         }

         start++;
      }

	   return -1;
   }

   public static void resetLimits(Node node) {
      setInt(11, 32768, node);
      setInt(12, 32768, node);
   }

   public static void clearSlots(Node node) {
      if (dirty) {
         return;
      }

      for (int i = 0; i < NodeRewriter.getIntSlot6(2, node); i++) {
         ((Node[])node.slots[27])[i] = null;
      }

      node.slots[27] = null;
      NodeRewriter.setIntEntry(2, 0, node);
   }

  public static void addAmount(int value, Node node) {
    if (frozen) {
      return;
    }
    // The sims a change brings (or takes, below 0) wait in the town's int 4 (114): its tick lets
    // them come in at its rate (int 3, addCount) or go (removeRandomSims).
    setInt(4, NodeRewriter.getIntSlot0(4, node) + value, node);
  }

  public static boolean addCapped(short value, byte value2, Node node) {
    // Reached only through NodeRewriter.applyItem, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (dirty) {
      return false;
    }
    return false;
  }

  public static void addCount(Node node) {
    if (frozen) {
      return;
    }
  }

  public static void addEntry(Object object, Node node) {
    if (dirty) {
      return;
    }
    // A building's panel (76) shows a text among its window's lines (appendText).
    if (node.opcode == 76) {
      NodeRewriter.appendText((Node) object, node);
      return;
    }
    // A bank panel (79) shows a number (stat 5) in its label (slots[15]).
    NodeRewriter.linkNode(formatNumber(((Integer) object).intValue()), (Node) node.slots[15]);
  }

  public static void addScore(byte stat, int amount, Node node) {
    // A change to a stat (Node 92) that the steps carry out (tick): it is pending, and its rate
    // (signed as it is) lets the next step move all of it.
    ((int[]) node.slots[8])[stat] += amount;
    ((int[]) node.slots[7])[stat] = amount;
  }

  public static void addToGroup(NodeGroup nodeGroup, Node node) {
    // A control confirmed (handleLinkedNode) registers what it shows in a group of the world's
    // group table, once.
    if (!nodeGroup.nodes.contains(node)) {
      nodeGroup.nodes.addElement(node);
    }
  }

  public static boolean adjustValue(int value, Node node) {
    // Only the 226's warm-up (runInstruction, busy set) calls this: nothing runs past this guard.
    if (busy) {
      return false;
    }
    return false;
  }

  public static short anchorX(Node node) {
    // The point of a panel where its children's coordinates start to show: its scroll in x
    // (short 3), as NodeRewriter.renderDefault offsets them.
    return NodeRewriter.getShortSlot0(3, node);
  }

  public static short anchorY(Node node) {
    // The same in y (short 4).
    return NodeRewriter.getShortSlot0(4, node);
  }

  public static void appendItem(Node screen, Node list) {
    // list is a screen list (opcode 148): its count in int 0, its screens in slots[1]. The new
    // screen goes on top.
    int count = NodeRewriter.getIntSlot0(0, list);
    ((Node[]) list.slots[1])[count] = screen;
    setInt(0, count + 1, list);
  }

  public static void applyAsset(FrameData frameData, Node node) {
    // An image widget (170 and its kinds) shows the image of frameData (its slots[3], as the
    // game data gives it).
    node.slots[3] = frameData.image;
    markDirty(true, NodeRewriter.getCurrentContext());
  }

  public static void applyIndex(int value, Node node) {
    // The track's depth: nonzero makes the animated values offsets from the values taken at the
    // first apply (transformOperand adds ints 4 to 6).
    node.depth = (short) value;
  }

  public static void appendChar(int value, Node node) {
    // A text (163) gets the character value at its end (createPercent: '%' after the number).
    byte[] character = new byte[2];
    character[0] = (byte) value;
    append(character, node);
  }

  public static void arrangeThree(int value, int value2, Node node) {
    if (dirty) {
      return;
    }
  }

  public static void assign(byte value, int value2) {
    // Reached only through setByIndex, which only the 226's warm-up
    // (runInstruction, busy set) calls: nothing runs past this guard.
    if (busy) {
      return;
    }
  }

  public static void assign(short chosen, int current, Node node) {
    // The node takes the value chosen (selectEntry) when it differs from the one it holds
    // (currentOf: its int 0).
    if (chosen != current) {
      setInt(0, chosen, node);
    }
  }

  public static void attach(Node parent, Node child) {
    // child joins the shown list of parent (NodeRewriter.link: its parent in slots[2]).
    NodeRewriter.link(parent, child);
  }

  public static void attachNode(Node widget, Node screen) {
    // A panel's screen (66, 142, 241) takes its root widget at the end of its display list, as
    // the other screens do (NodeRewriter.attachDefault), and lays its parts out again.
    NodeRewriter.attachDefault(widget, screen);
    layout(screen);
  }

  public static void fitToFirstLine(Node node) {
    // A one-line label (rebuildCache) takes the width of its text, as createBuffer measured it
    // into its line widths (slots[6]); its height stays.
    setTwoValues(((short[]) node.slots[6])[0], getParam(node), node);
  }

  public static void removeFromUpdates(Node node) {
    // Takes the node out of the current context's update list (the Node 149 in slots[8]).
    NodeRewriter.removeFromList(node, (Node) NodeRewriter.getCurrentContext().slots[8]);
  }

  public static Node attributesOf(Node node) {
    // The attributes of a city (9): its stats (92), whose values statPercent reads.
    return NodeRewriter.getStats(node);
  }

  public static void balanceSlots(Object object, Node node) {
    if (dirty) {
      return;
    }
  }

  public static void bind(Node entry, Node parent) {
    // The first entry of a bar (212) is shown again in its parent (its slots[2]).
    NodeRewriter.link(parent, entry);
  }

  public static Node boardOf(Node node) {
    // A city's (9) town (2), where buildings are placed.
    return getSprite(node);
  }

  public static boolean canAdvance(Node node) {
    // An event was chosen for the city this month (its scheduler's depth, chooseMode).
    return ((Node) node.slots[5]).depth != 0;
  }

  public static boolean canScroll(Node node) {
    // A ticker (104) scrolls back only while its content (the first child of the list in its
    // slots[7]) is wider than the list, as clampToBounds measures them.
    return getFirstShort(getChildAt(0, (Node) node.slots[7])) > getFirstShort((Node) node.slots[7]);
  }

  public static void cancelNode(Node node) {
    if (suspended) {
      return;
    }
    // The city view (97; the city screen 80 names its own) is painted again in full (short 5),
    // as NodeRewriter.syncPosition asks.
    NodeRewriter.setPrimaryValue(5, (short) 1, node.opcode != 80 ? node : (Node) node.slots[14]);
  }

  public static void cancelSource(Task task) {
    // A sim's home (zone) is removed: the sim has none (processBlocks reads it as homeless).
    task.zone = null;
  }

  public static int cellCountX(Node node) {
    // The map column of a pointer (64, 67): its int 0 (getPrimaryValue).
    return getPrimaryValue(node);
  }

  public static int cellCountY(Node node) {
    // The map row of a pointer (64, 67): its int 1 (getValueOrDefault).
    return getValueOrDefault(node);
  }

  public static void changeItem(byte state, int index, Node node) {
    // The town's (226) building takes the new state (1: damaged, as computeIncome reads it).
    NodeRewriter.getItem(index, node).argCount = state;
  }

  public static Node childAt(int index, Node node) {
    return ((Node[]) node.slots[2])[index];
  }

  public static void cleanup(Node node) {
    // Every node of the shown list (head in slots[4]) leaves it; a null parent only takes it
    // out (NodeRewriter.link).
    while (node.slots[4] != null) {
      NodeRewriter.link(null, (Node) node.slots[4]);
    }
  }

  public static void clearItems(Node node) {
    // A window (192) lets go of the lines it laid out (slots[8], their count in int 0) before
    // NodeRewriter.setArrays gives it new ones.
    node.slots[8] = null;
    setInt(0, 0, node);
  }

  public static void clearLayout(Node node) {
    // Opcode 63 part of the camera nodes (63, 83, 20, 60): no motion, and ints 0..10 (elapsed
    // time, rates, position, start, target, move threshold, step budget) at 0.
    node.kind = 0;
    for (int i = 0; i <= 10; i++) {
      setInt(i, 0, node);
    }
  }

  public static void clearList(Node node) {
    // The window (192) of a building's panel drops its lines (slots[8], int 0 their count).
    node.slots[8] = null;
    setInt(0, 0, node);
  }

  public static void clearPending(Node node) {
    // Base of the containers 79, 113, 128, 240 and 244, as for 159 and 217: a widget, shown, with
    // short 2 at -1.
    NodeRewriter.initDefaults(node);
    NodeRewriter.setPrimaryValue(2, (short) -1, node);
  }

  public static void clearSlot(Node node) {
    // The context's sound (171) lets go of the pack that ensureChild asked for (slots[2]).
    if (node.slots[2] != null) {
      applyState((Node) node.slots[2], NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
      node.slots[2] = null;
    }
  }

  public static void clearTarget(Node node) {
    // Base of the scroll panels (32) and lists (70): a panel (145), shown, with short 2 at -1.
    NodeRewriter.initDefaults(node);
    NodeRewriter.setPrimaryValue(2, (short) -1, node);
  }

  public static void close(Node node) {
    // A city screen's panel (85, and the state machine's 49, 88, 127, 186, 211, 223) is let go
    // as the hint's key lets it go: its stage 4 (mode 0), which has the screen dispose of it
    // (applyRule, runOpcode 4).
    setFlagState(false, 0, node);
  }

  public static void closeMenus(Node node) {
    // Keys go to the context itself again (its slots[6], as initScreen sets it; toggleSlot sends
    // them there), not to what the screen that is leaving showed.
    node.slots[6] = node;
  }

  public static int columnOf(Node node) {
    // The column of the map's pointer (67), its int 0 (canPlace, moveCursor).
    return NodeRewriter.getIntSlot0(0, node);
  }

  public static void commit(Node node) {
    // A city (9) takes the answer to the panel its state machine (101, slots[3]) showed: the
    // machine goes on from that state (openPanels then opens the next state's panel).
    if (node.opcode == 9) {
      advanceState((Node) node.slots[3]);
    }
  }

  public static void commitEntry(int value, Node node) {
    // An entry of the variant table was loaded in place of the old one: the old one's memory
    // is collected, as after a pack is loaded.
    if (active) {
      Runtime.getRuntime().gc();
    }
  }

  public static int scrollExtent(Node node) {
    // A scrolling panel's content extent along its axis (short 5: vertical), measured as
    // updateScroll measures it against its scroller.
    if (getSlotInt(1, node) <= 0) {
      return 0;
    }
    Node content = NodeRewriter.resolveCount(node);
    Node viewport = NodeRewriter.getViewport(node);
    if (NodeRewriter.getShortSlot0(5, node) != 0) {
      return NodeRewriter.getSpan(viewport) - getCount(content);
    }
    return NodeRewriter.getEndIndex(viewport) - getCode(content);
  }

  public static int computeOffsetY(Node node) {
    // The height the camera (layoutNode) centres in, as 176 is its width: the screen's height
    // (the bounds in currentNode's slots[1]). The map view's camera (83) puts its pointer on the
    // line that layoutNode lifts it to (79), which leaves the map view's labels below free.
    if (node.opcode == 83) {
      return 0;
    }
    return ((short[]) currentNode.slots[1])[3];
  }

  public static void computeScrollOffset(short[] shorts, Object object, boolean flag, Node node) {
    // How far the panel node (its size in short 0 and flags, its scroll in shorts 3 and 4) has to
    // scroll for the widget object (its rectangle in the panel's content) to show: in x into
    // shorts[0] and in y into shorts[1], negative back, positive forward, 0 when it shows.
    Node item = (Node) object;
    shorts[0] = scrollNeeded(item.kind, NodeRewriter.getShortSlot0(0, item), NodeRewriter.getShortSlot0(3, node), NodeRewriter.getShortSlot0(0, node));
    shorts[1] = scrollNeeded(item.argCount, item.flags, NodeRewriter.getShortSlot0(4, node), node.flags);
  }

  private static short scrollNeeded(int start, int length, int scroll, int view) {
    if (start < scroll) {
      return (short) (start - scroll);
    }
    if (start + length > scroll + view) {
      return (short) (start + length - (scroll + view));
    }
    return 0;
  }

  public static void computeValue(Node node) {
    // A type of the build list goes where the map's pointer stands on a building (runOpcode 12,
    // the list of command 20): that building first leaves the town (node, 2) and the map, as the
    // clearing tool removes one (tryDemolish), so its cell was read before.
    Node pointer = getSibling(NodeRewriter.getPrimaryTarget((Node) node.slots[2]));
    Node building = findRootNode(pointer);
    tryDemolish(getPrimaryValue(building), getValueOrDefault(building), node);
  }

  public static void configure(short type, int column, int row, Node node) {
    // The town's list (226) that the build list shows takes the category of the building type
    // (field 0 of the types), as the picker's categories set it (setCode); the building's place
    // (column, row) changes nothing in it.
    setCode((short) indexOf(type, 0, NodeRewriter.getSlot1Node(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))), node);
  }

  public static boolean contains(Node shown, Node text) {
    // Whether the text a label shows (shown, null for none) already is text: texts (163) compare
    // by their bytes (Node.equals).
    return shown != null && shown.equals(text);
  }

  public static boolean contains(int x, int y, Node node) {
    // The cell lies in the part of the map (21) that the map view (210) shows.
    return NodeRewriter.isInRange(x, y);
  }

  public static boolean containsCell(int scenario, Node node) {
    // The scenario holder (12) offers the scenario: one of its eight scenarios (its flags in
    // slots[0]) or the ninth, the free city.
    return scenario >= 0 && scenario <= ((boolean[]) node.slots[0]).length;
  }

  public static int convertAmount(Node node, int amount) {
    // The level (0..6) of a per-sim amount against a scenario's thresholds (an int table, 207:
    // pack 124, entry 5), as levelFor reads the city's: the highest level whose threshold the
    // value reaches.
    int level;
    for (level = 6; amount < getTableInt(level, node); level--) {}
    return level;
  }

  public static Node create(Node template, Node owner, Node parent) {
    // The child that a template gives its owner: a panel (85) linked to the
    // owner's parent that keeps the template (slots[6]) and the owner (slots[5]).
    return new Node(parent, (byte) 0, template, owner);
  }

  public static void createBuffer(Node node) {
    // Base of the screens 53 and 220: their children go in slots[2] (as createChildPanel), and the
    // Node 100 in slots[8] is told whether their text overflows its box (layoutList, from
    // NodeRewriter.buildVersionInfo).
    createChildPanel(node);
    node.slots[8] = new Node(100);
  }

  public static void createChildPanel(Node node) {
    // Base of the screens 44, 80, 82, 93/96, 139, 173, 215, 224, 227, 230 and 235: their children
    // go in slots[2], counted in int 0 (see addChild).
    node.slots[2] = new Node[node.slots.length];
  }

  public static int currentOf(Node node) {
    // The value a node holds (its int 0), as assign sets it.
    return NodeRewriter.getIntSlot0(0, node);
  }

  public static Node cursorFor(Node node) {
    // The map view's (210) pointer, which the overview's (224) arrow keys move.
    return cursorOf(node);
  }

  public static Node cursorOf(Node node) {
    // A map's (Node 21) cursor: the Node 67 in its slots[5], which moves over the map
    // (NodeRewriter.advanceMovement) and whose position the views follow. The map view (210)
    // has its own pointer (a 64) in slots[18]; its slots[5] is the overview (224) it is shown in.
    if (node.opcode == 210) {
      return (Node) node.slots[18];
    }
    return (Node) node.slots[5];
  }

  public static short[] decodePair(int packed) {
    // x and y of a cell packed by NodeRewriter.makePair (x high, y low).
    return NodeRewriter.makePair((short) (packed >> 16), (short) packed);
  }

  public static void discard(Node node) {
    // The screen that has left is released (NodeRewriter.releaseNode: its children and its pack)
    // and its frame leaves the context. Its node stays in the list of open screens (148) and goes
    // back to stage 0, so that when it is queued again (advanceChain) the switcher builds it
    // again from its pack (update, case 160).
    NodeRewriter.releaseNode(node);
    replaceChild(null, frameOf(node));
    NodeRewriter.setSlot(0, node);
  }

  public static void dismiss(Node node) {
    // A city screen's panel (85) bought from goes at once: its screen is hidden and the keys go
    // back where they were (applyMode, as NodeRewriter.dismiss ends the hint); the city screen
    // then lets go of it (runOpcode 13).
    applyMode(false, node);
  }

  public static int elementAt(int index, Node node) {
    // The entry at index of a node's int table (slots[1]), as getTableInt reads it.
    return getTableInt(index, node);
  }

  public static Node ensureChildOf(Node node) {
    // The key (151) of a city's (9) state machine (101, slots[0]): the 177 takes its text pack
    // from it (computeOffset: the scenario's, or the free city's).
    return (Node) NodeRewriter.getSecondarySource(node).slots[0];
  }

  public static void ensureShorts(Node node) {
    // The short table in slot 9 is made on first use, with the 26 entries of the context's table
    // (initScreen).
    if (node.slots[9] == null) {
      node.slots[9] = new short[26];
    }
  }

  public static void expire(Node node) {
    // The time a city screen's note (its 175 in slots[19], addEntry) is shown has run out, on the
    // screen's timer (int 5, NodeRewriter.tickTimer) or the note's own (int 3): it closes (6).
    if (node.opcode != 80) {
      node = (Node) node.slots[1];
    }
    if (node.slots[19] != null) {
      runOpcode((byte) 6, node);
    }
  }

  public static Node findChild(int index, Node node) {
    // The entry of that index that the panel laid out before in its list (slots[10]; a 119 lays
    // out in its config's entry 6), following the list from its head (slots[4]) through each
    // next (slots[1]); null past its end, where setupPanel takes the config's entry.
    Node list;
    if (node.opcode != 119) {
      list = (Node) node.slots[10];
    } else {
      list = (Node) getObject(6, (Node) node.slots[4]);
    }
    Node child = (Node) list.slots[4];
    for (int i = 0; i < index && child != null; i++) {
      child = (Node) child.slots[1];
    }
    return child;
  }

  public static void findNextTarget(Node node) {
    if (busy) {
      return;
    }
  }

  public static Node findRoot(Node node) {
    // The type 59 record in slot 7 of a type 9 image. A type 2 city node reaches its image
    // through its parent panel (slot 2) and the panel's slot 3.
    if (node.opcode == 2) {
      node = (Node) ((Node) node.slots[2]).slots[3];
    }
    return (Node) node.slots[7];
  }

  public static int findSlot(int value, Node node) {
    // The place of a parent id among the two ids of a link frame (30, its shorts in slots[9]):
    // updateChildSlot takes the pair of entries there; an unknown id gives the first.
    short[] ids = (short[]) node.slots[9];
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == value) {
        return i;
      }
    }
    return 0;
  }

  public static void finish(Node node) {
    // The city screen (80) after its cursor moved: the camera glides after it
    // (scanDirections, as when the pointer steps) and the soft keys say what can be done there.
    NodeRewriter.scanDirections(false, node);
    emitOperands(node);
  }

  public static void finishUpdate(Node node, Node world) {
    // After a confirmed control (handleLinkedNode) the holder of the world's groups (node, found
    // in world) is shown again.
    NodeRewriter.invalidate(node);
  }

  public static void fitToText(Node node) {
    // A label (7) takes the width of its text on one line in its font, as wrapText measures a
    // line: each character's advance, and the last one's full width.
    byte[] text = (byte[]) ((Node) node.slots[4]).slots[0];
    Layout font = (Layout) node.slots[3];
    int width = 0;
    int before = 0;
    for (int i = 0; text[i] != 0; i++) {
      before = width;
      width += lookup(text[i], before == 0, false, font);
      if (text[i + 1] == 0) {
        width += lookup(text[i], before == 0, true, font) - lookup(text[i], before == 0, false, font);
      }
    }
    setTwoValues((short) width, getParam(node), node);
  }

  public static void flushRecord(Node node) {
    // Only the 226's warm-up (runInstruction, busy set) reaches this, itself and through initRect,
    // whose guard returns first: nothing runs past this guard.
    if (busy) {
      return;
    }
  }

  public static void focusOn(Node node) {
    // The menu's background shows the open city from the cell where a map's pointer starts, as
    // it shows a city of its own: the pointer starts again (its cell is kept in the overlay's ints
    // 2 and 3, which the city screen puts back).
    newTimerState((Node) node.slots[1], node);
  }

  public static Node frameOf(Node node) {
    // The node NodeRewriter.buildChildNode just built: slot 2 for the opcodes it lists, slot 5
    // for 133 and every other opcode.
    switch (node.opcode) {
      case 49:
      case 52:
      case 85:
      case 88:
      case 127:
      case 150:
      case 175:
      case 186:
      case 202:
      case 203:
      case 211:
        return (Node) node.slots[2];
      default:
        return (Node) node.slots[5];
    }
  }

  public static short getAltitude(Node node) {
    // A path node (169) keeps its cell x in kind. A scrolling canvas (104, 137, 166) reports the
    // x of the first child of its content list in slots[7].
    if (node.opcode == 169) {
      return node.kind;
    }
    return getChildAt(0, (Node) node.slots[7]).kind;
  }

  public static int getAt(int x, int y, Node node) {
    // The value of the cell (x, y) of a node's grid: its int table (slots[1]) in rows
    // 96 cells wide, as the city's maps are.
    return ((int[]) node.slots[1])[x + y * 96];
  }

  public static Node getAttachment(Node node) {
    // What a focus holder (217) carries along its chain (handleEvent -118) is the widget last
    // shown in it (NodeRewriter.setAttachment links it at the tail of its list, slots[3]).
    return (Node) node.slots[3];
  }

  public static Node getBudget(Node node) {
    // The type 114 block pool: slot 1 of a type 2 city node, or slot 1 of the type 2 node in
    // slot 2 of a type 9 image.
    if (node.opcode == 2) {
      return (Node) node.slots[1];
    }
    return (Node) ((Node) node.slots[2]).slots[1];
  }

  public static int getCapacity(Node node) {
    // How many sims a building houses or employs: the second amount of its type in its tile set
    // (slots[4], field 3, getTertiary; field 1 is the population it adds, getPopulation).
    return getTertiary(node.kind, (Node) node.slots[4]);
  }

  public static int getCategory(short type, Node node) {
    return (byte) getIntFromArray(type, 0, node);
  }

  public static Node getChild(int index, Node node) {
    switch (node.opcode) {
      case 41:
      case 62:
      case 66:
      case 74:
      case 115:
      case 142:
      case 176:
      case 177:
      case 241:
      case 38:
      case 76:
      case 124:
      case 155:
      case 167:
      case 239:
        return ((Node[]) node.slots[8])[index];
      default:
        return ((Node[]) node.slots[2])[index];
    }
  }

  public static Node getChildNode(Node node) {
    // Slot 0 of a type 2 city node holds its type 226 catalog.
    return (Node) node.slots[0];
  }

  public static int getOutcome(Node node) {
    // The outcome of the scenario holder's (12) scenario (its 208's depth: 1 met, 0 failed).
    return ((Node) node.slots[1]).depth;
  }

  public static Node getChildrenNode(Node node) {
    // Slot 0 of a type 2 city node holds its type 226 catalog.
    return (Node) node.slots[0];
  }

  public static int getCodeValue(short value, Node node) {
    // Reached only through NodeRewriter.applyItem, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (dirty) {
      return 0;
    }
    return 0;
  }

  public static int getDefaultItem(Node node) {
    // The map view's (210) item: the map cell under its pointer, indexed as the map's tiles
    // (column + row * 96).
    Node pointer = cursorOf(node);
    return getPrimaryValue(pointer) + getValueOrDefault(pointer) * 96;
  }

  public static int getDescription(short type, Node node) {
    // The line under a building's panel's title (its type's name, NodeRewriter.getTitle): an
    // amount of its type (field 3 of the city's types, 198).
    return getIntFromArray(type, 3, node);
  }

  public static int getDifficulty(Node node) {
    // A city's (9) level: int 1 of its level record (59, -100..100), which placing and removing
    // buildings move.
    return NodeRewriter.getIntSlot0(1, findRoot(node));
  }

  public static byte getDirection(Node node) {
    // A tile marker (146) keeps its code in kind; walkers keep their direction 0..3 in argCount.
    if (node.opcode == 146) {
      return (byte) node.kind;
    }
    return (byte) node.argCount;
  }

  public static Node getEditor(Node node) {
    // What the build list (85) edits: the town's list of a category's types (226), as the
    // picker's categories set it (getChildrenNode of getActiveChild).
    return getChildrenNode(NodeRewriter.getActiveChild());
  }

  public static Node getEmitter(Node node) {
    return (Node) ((Node) node.slots[2]).slots[1];
  }

  public static int getEndIndex(Node node) {
    // A screen's kind: 3 for the screens of a running city (80, 224), which need the city's packs
    // (update, case 160); the menu screens keep a lower kind.
    return (byte) node.kind;
  }

  public static int getField14Count(Node node) {
    return NodeRewriter.getIntSlot0(1, node);
  }

  public static int getField7(Node node) {
    // The walker list's (129) int 7: the other x of the rectangle's far side (rebalanceSlots).
    return NodeRewriter.getIntSlot0(7, node);
  }

  public static int getFirstParam(Node node) {
    // A building's column (its depth, as placed).
    return getPrimaryValue(node);
  }

  public static boolean getFlag(int index, Node node) {
    return ((boolean[]) node.slots[0])[index];
  }

  public static int getFlagValue(int index, Node node) {
    return ((short[]) node.slots[9])[index];
  }

  public static Node getFooter(Node node) {
    return (Node) node.slots[1];
  }

  public static Node getFooterOf(Node node) {
    return (Node) node.slots[2];
  }

  public static byte getGrade(int mood) {
    // A sim's grade from its level (levelFor, 0..6): 0 below level 3, where a sim without a job
    // is held (capLevel), 1 at level 3, 2 above.
    byte level = levelFor(mood);
    return (byte) (level < 3 ? 0 : (level == 3 ? 1 : 2));
  }

  public static Node getGrid(Node node) {
    // The city loader's (195) scenario holder (12).
    return getRef5(node);
  }

  public static int getIntValue(Node node) {
    return NodeRewriter.getIntSlot0(1, node);
  }

  public static int getItemCount(byte firstRow, Node node) {
    // The buildings of a town (226) in its rows from the given one on (0: all of them), in the
    // order getItem numbers them.
    int count = 0;
    for (int row = firstRow; row < 3; row++) {
      count += ((short[]) node.slots[5])[row];
    }
    return count;
  }

  public static Node getItemName(short type, Node node) {
    // The name of the type, as the build list's rows show it (NodeRewriter.rebuildArguments:
    // getTypeName, the tile set's texts).
    return NodeRewriter.getTypeName(type, node);
  }

  public static Node getLayer(Node node) {
    return (Node) node.slots[3];
  }

  public static int getTypeSize(short type, Node node) {
    // The size (field 6, 1..3 cells a side) of the building type in the types (198).
    return getIntFromArray(type, 6, node);
  }

  public static byte getLotType(int mood) {
    // A sim's lot type, 0..6 (lookupRating's columns, the save's counts per type), is the level
    // its mood (-100..100) reaches (levelFor; row 0 of lookupRating holds the thresholds).
    return levelFor(mood);
  }

  public static int getMaxOffset(Node node) {
    // A list (70) goes no further than its last row (its int 1 counts them).
    return getSlotInt(1, node) - 1;
  }

  public static Node getModifiers(Node node) {
    return (Node) ((Node) node.slots[2]).slots[1];
  }

  public static int getNestedChild(int index, Node node) {
    // The int at index of a list's selected entry (its int slot 0).
    return NodeRewriter.getIntSlot0(index, node);
  }

  public static int getNestedChild(int index, int packed) {
    // The byte at index of a packed id (byte 0 the lowest).
    return packed >> (index << 3) & 255;
  }

  public static Node getNext(Node node) {
    return (Node) node.slots[1];
  }

  public static Node getNextSibling(Node node) {
    return (Node) node.slots[1];
  }

  public static int getOffset(Node node) {
    // A list's (70) row, its int 2 (NodeRewriter.updateScrollBounds lights its arrows by it).
    return getSlotInt(2, node);
  }

  public static Node getOwner(Node node) {
    // What takes the commands of the context's screens (NodeRewriter.dispatchCommand): the holder
    // of the open screens (the context's slots[14], getRef14), whatever part asks.
    return getRef14(NodeRewriter.getCurrentContext());
  }

  public static Node getParentRoot(Node node) {
    // Opcode 2 (the nav node of a city image) keeps its 114 task list in slot 1; a city image
    // (opcode 9) reaches it through its nav node in slot 2.
    if (node.opcode != 2) {
      return getParentRoot((Node) node.slots[2]);
    }
    return (Node) node.slots[1];
  }

  public static int getPendingMove(Node node) {
    // The cells a side of what the map's pointer (67) covers, which the camera centres on: one
    // while it holds nothing (flags 0, NodeRewriter.hasNoValue), else the size of what it holds.
    // What it holds: a type to place, or a building it moves (estimateSize).
    return (byte) node.flags == 0 ? 1 : estimateSize(node);
  }

  public static int getPriceAt(int type, Node node) {
    // The price of a building type: entry 5 of its table in the types (198).
    return getIntFromArray((short) type, 5, node);
  }

  public static int getRank(byte choice, Node node) {
    // How well the choice met a stat's event (144): the second of the choice's cells in its
    // table (NodeRewriter.computeBase; the first is the funds it gives), 0 to 3.
    return NodeRewriter.getCell(NodeRewriter.computeBase(choice, node) + 1, node);
  }

  public static boolean getRegisterAllowed(byte hint, Node node) {
    // The hint (0..8; 10 is none) has not been shown yet (the settings' Node 136, its
    // slots[0]).
    return hint >= 0 && hint < 9 && !((boolean[]) ((Node) node.slots[0]).slots[0])[hint];
  }

  public static int getSecondParam(Node node) {
    // A building's row (its flags, as placed).
    return getValueOrDefault(node);
  }

  public static int getSelectedValue(Node node) {
    // The scenario of the city loader's saved city (Node 195): the 208 of its scenario holder
    // (slots[5], read from the store by initSlot), which encodeNode case 208 saved.
    return NodeRewriter.getIntSlot0(0, getNextSibling((Node) node.slots[5]));
  }

  public static short getShortValue(int value, Node node) {
    // A city's tile set (198): the size of its building type value (its field 6), as updateTiles
    // places a pre-placed one; other nodes: their short value.
    if (node.opcode == 198) {
      return (short) getIntFromArray((short) value, 6, node);
    }
    return NodeRewriter.getShortSlot0(value, node);
  }

  public static Node getSibling(Node node) {
    // A map's (21) pointer: its Node 67 (slots[5]), whose cell the cursor shows and the arrow
    // keys move (moveCursor).
    return (Node) node.slots[5];
  }

  public static Node getAnchor(Node node) {
    // The node a person (notifyChildren's slots[6]) hangs from: its slots[6], which
    // findRootNode follows to the root.
    return (Node) node.slots[6];
  }

  public static Node getSprite(Node node) {
    return (Node) node.slots[2];
  }

  public static int getStat(int index, Node node) {
    // The value at index of a scenario (208): its pack's (93 + scenario, slots[4]) int table, entry 0.
    return getTableInt(index, (Node) getObject(0, (Node) node.slots[4]));
  }

  public static int getStatusPanelRef(Node node) {
    // Reached only through refreshSelectionState, which only the 80's warm-up
    // (runInstruction, suspended set) calls: nothing runs past this guard.
    if (suspended) {
      return 0;
    }
    return 0;
  }

  public static Node getTarget(Node node) {
    return (Node) node.slots[1];
  }

  public static int getFunds(Node node) {
    // The funds (int 1) of a city (9); any other node has the current city's, as
    // NodeRewriter.getStats.
    if (node.opcode != 9) {
      node = getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
    }
    return NodeRewriter.getIntSlot0(1, node);
  }

  public static int getTotal(Node node) {
    return NodeRewriter.getIntSlot0(1, node);
  }

  public static int getTypeId(Node node) {
    // The map's (21) cell under its pointer (67, getSibling), indexed as the map's tiles
    // (column + row * 96), as getDefaultItem has it.
    Node pointer = getSibling(node);
    return getPrimaryValue(pointer) + getValueOrDefault(pointer) * 96;
  }

  public static Node getTypeNode(Node node) {
    return (Node) node.slots[3];
  }

  public static Node getTypeNode(int cell) {
    // What stands on the current city's map cell (column + row * 96): the building there
    // (its kind is its type), null for nothing.
    return NodeRewriter.getBuildingAt(cell % 96, cell / 96, NodeRewriter.getPrimaryTarget(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
  }

  public static Node getTypeOf(Node node) {
    return (Node) node.slots[3];
  }

  public static int getWidthValue(int column, int row) {
    // The x of a map view (210) cell, as renderCommand 210 places its cells.
    return scale(column, row);
  }

  public static int groupOf(short type, Node node) {
    // A building type's group (field 2 of its entry in the tile set, 198): the build picker
    // offers the types of a building's group that can take its place (NodeRewriter.tryEmit).
    // The map's large object (type 50, isLarge) has no entry among the types and is in no group.
    return 50 == type ? -1 : getIntFromArray(type, 2, node);
  }

  public static boolean hasActive(Node node) {
    // A save store (Node 25) has something to write when one of its blocks (Node 51) was written
    // to since the store was last read or written (writeByte sets a block's depth, and the
    // store's reading and writing clear it).
    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
      if (((Node[]) node.slots[2])[i].depth != 0) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasActiveCount(short value, Node node) {
    // Reached only through NodeRewriter.applyItem, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (dirty) {
      return false;
    }
    return false;
  }

  public static boolean hasArgs(Node node) {
    // What NodeRewriter.initSubTreeA asked for is there: a panel's pack (handle in slots[9]) and
    // everything its children need (as isComplete for the menu screens).
    if (node.slots[9] == null || !NodeRewriter.checkOperands((Node) node.slots[9])) {
      return false;
    }
    for (int i = 0; i < NodeRewriter.getIntSlot6(0, node); i++) {
      if (!NodeRewriter.checkOperands(((Node[]) node.slots[8])[i])) {
        return false;
      }
    }
    return true;
  }

  public static boolean hasCell(int x, int y, Node node) {
    // Something stands on the map's (21) cell (NodeRewriter.findAt).
    return NodeRewriter.isInRange(x, y) && NodeRewriter.findAt(x, y, node) != null;
  }

  public static boolean hasPendingState(Node node) {
    // The city screen (80) is ready (setReadyFlag).
    return ((short[]) node.slots[8])[0] != 0;
  }

  public static boolean hasValue(Node node) {
    // A building whose type has an extra amount (field 14, getExtra): its visitors scale a sim's
    // level (NodeRewriter.applyModifiers) and its month's income takes no stat level (countScore).
    return getExtra(node.kind, (Node) node.slots[4]) != 0;
  }

  public static int iconFor(int level) {
    // The frame (0..4) of the status bar's level icon for a level of -100..100 (levelOf).
    return (level + 100) * 4 / 200;
  }

  public static int indexOf(short type, int field, Node node) {
    // A field of a building type in the types (198): field 0 is its category, the row of
    // the context's table (77, slots[8]) that keeps the build list's place for it.
    return getIntFromArray(type, field, node);
  }

  public static void initCollections(Node node) {
    // A panel's screen (41, 176, 177; NodeRewriter.rewrite) has its children (slots[8], counted
    // in its int 0) read their objects again, as the other screens' rewriteChildren does, and
    // takes its root widget (entry 0 of its pack, slots[10]), which transferTo puts in the view,
    // and the part it waits for (entry 1, isStatic).
    for (int i = 0; i < NodeRewriter.getIntSlot6(0, node); i++) {
      NodeRewriter.rewrite(((Node[]) node.slots[8])[i]);
    }
    node.slots[11] = (Node) getObject(0, (Node) node.slots[10]);
    node.slots[12] = (Node) getObject(1, (Node) node.slots[10]);
  }

  public static void initList(Node node) {
    // A track (135): its working values in slots[2], the animated values 0..3, the offsets 4..7
    // taken at its first apply and the last applied values 8..11 (update, case 135).
    node.slots[2] = new int[12];
  }

  public static void initPanels(Node node) {
    if (loaded) {
      return;
    }
  }

  public static int upkeepOf(Node node) {
    // A building's upkeep, as the minimap shows it beside its price: field 15 of its type in its
    // tile set (slots[4]).
    return getIntFromArray(node.kind, 15, (Node) node.slots[4]);
  }

  public static int interpolate(byte fromLevel, byte toLevel) {
    // A sim's level somewhere from the threshold of level fromLevel to that of level toLevel (row 0
    // of lookupRating, as levelFor reads it).
    return randomShort((short) lookupRating((byte) 0, fromLevel), (short) lookupRating((byte) 0, toLevel));
  }


  public static boolean isAnimating(Node node) {
    // A nonzero flags marks a track whose step timer is running (set to 1 when a move starts,
    // 0 when blocked; addTicks only compares the elapsed time with the delay while it is set).
    return node.flags != 0;
  }

  public static boolean isAvailable() {
    // A saved city exists (the second save store, as hasSecondBudget reads it).
    return hasSecondBudget();
  }

  public static boolean isAvailable(Node node) {
    // A workplace (199) takes sims while it works (isIdle: whole, not hit by a disaster).
    return isIdle(node);
  }

  public static boolean isAvailable(int x, int y, Node node) {
    // A walker of the list (129) may step on a cell of its map (slots[1]) that is open ground:
    // no road, water, building or map object on it (isInRangeFlag).
    return isInRangeFlag(x, y, (Node) node.slots[1]);
  }

  public static boolean isBlocked(Node node) {
    // A map object that is no building (a tile marker, a prop: getKindByte not 1) has no panel,
    // no price and no upkeep.
    return NodeRewriter.getKindByte(node) != 1;
  }

  public static boolean isComplete(Node node) {
    // What NodeRewriter.processFrame asked for is there: the screen's pack (handle in slots[3])
    // and everything its children need.
    if (node.slots[3] == null || !NodeRewriter.checkOperands((Node) node.slots[3])) {
      return false;
    }
    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
      if (!NodeRewriter.checkOperands(((Node[]) node.slots[2])[i])) {
        return false;
      }
    }
    return true;
  }

  public static boolean isDirty(Node node) {
    // flags holds the last registered level code; 10 is the "nothing pending" value that the
    // constructor, the reset and checkComplete store.
    return (byte) node.flags != 10;
  }

  public static boolean isDrawable(Node node) {
    // A view (97, 189, 210) or a walker is shown (its depth, as initDefaults sets for widgets).
    return node.depth != 0;
  }

  public static boolean isEligible(Node node) {
    // A building that is still whole (its state 0, the ones countWithLevel(0) counts) can be hit.
    return (byte) node.argCount == 0;
  }

  public static boolean isEmptyCell(Node node) {
    // Nothing stands on the cell (NodeRewriter.cellAt found none).
    return node == null;
  }

  public static boolean isEnabled(Node node) {
    // A city keeps running past a month's end while its kind is set (1 from its start); else
    // pruneNode pauses it (setVisible).
    return node.kind != 0;
  }

  public static boolean isExpired(Node node) {
    // A child whose state (depth) reached 2 is done (isUnfinished is the opposite test).
    return !isUnfinished(node);
  }

  public static boolean isFinished(Node node) {
    // The map's pointer (67) holds what can be placed where it stands (canPlace): the cursor
    // (109) shows its footprint with the fill and border frames that say so.
    return canPlace(node);
  }

  public static boolean isHeld(Node node) {
    // The bank panel holder (106) keeps its tabs while its bank is open.
    return isShort5Set(node);
  }

  public static boolean isHolding(Node node) {
    // A map's pointer (67) holds something to place (its flags, NodeRewriter.hasNoValue).
    return !NodeRewriter.hasNoValue(node);
  }

  public static boolean isIdle(Node node) {
    // A building works while it is whole: its state (argCount) is 0, as placed or built; a
    // disaster sets 1 (changeItem, isEligible).
    return (byte) node.argCount == 0;
  }

  public static boolean isInRangeFlag(int x, int y, Node node) {
    // A cell a building may take: free ground of the map (isCellFree) that no map object covers.
    return isCellFree(x, y, node) && !NodeRewriter.isOccupied(x, y, node);
  }

  public static boolean isLarge(Node node) {
    // The building of type 50 (the tile set's entry in slots[0], not one of its 50 types in
    // slots[1]) is the large one, 3 cells a side (NodeRewriter.sizeOf).
    return node.kind == 50;
  }

  public static boolean isLoaded(Node node) {
    // The city loader (Node 195) has a city: its step counter (low byte of flags, update case
    // 195) has reached 4. It starts at 3, before any city is loaded.
    return (byte) node.flags == 4;
  }

  public static boolean isDecided(Node node) {
    // A goal (208) starts at depth 2, still open; any other depth has decided it (isTypeOne: 1).
    return (byte) node.depth != 2;
  }

  public static boolean isOpen(Node node) {
    // A home or a service of the town takes sims while it works (isIdle).
    return isIdle(node);
  }

  public static boolean isOtherType(byte tile) {
    // A pre-placed building's tile (44..94): the terrain draws the first frame of its sheet
    // there, under the building (drawTileAt).
    return 44 <= tile && tile <= 94;
  }

  public static boolean isProtected(Node node) {
    // The map's large object (type 50, which the map puts on its first free cell,
    // NodeRewriter.onChildAttached) is not removed.
    return isLarge(node);
  }

  public static boolean isReady(Node node) {
    // A screen's part is ready unless it is a 152 whose show track (track 0 in slots[0], played
    // by the 149 in slots[2][0]) has not yet reached its last keyframe (keyframe times from
    // short 7 on, their count in short 0).
    if (node.opcode == 152) {
      short[] keys = (short[]) ((Node[]) node.slots[0])[0].slots[3];
      return NodeRewriter.getIntSlot0(2, ((Node[]) node.slots[2])[0]) >= keys[7 + keys[0] - 1];
    }
    // A building on the map (75, 8, 199: categories 0 to 2, createNode) is not: the map's pointer
    // keeps it as what it points at (NodeRewriter.selectAtCell), for the picker's panel and tools.
    if (node.opcode == 75 || node.opcode == 8 || node.opcode == 199) {
      return false;
    }
    return true;
  }

  public static boolean isSolid(byte tile) {
    // A map tile that can be built on (the map's flags, Node 21 slots[1], read by isCellFree):
    // the ground tiles 0..27 (tileCategory 0), and the tiles of a pre-placed building (44..94),
    // which updateTiles puts there (its cells are then taken, fillGridNegative).
    return isLowType(tile) || isOtherType(tile);
  }

  public static boolean isSuspended(Node node) {
    // flags is the stop flag of a 149 clock: completeNode sets it (with the clock reset) and
    // the stored state restores it.
    return node.flags != 0;
  }

  public static boolean isTerminal(byte tile) {
    // A blocked tile (category 4: the map's edge and rocks).
    return NodeRewriter.isBlockedTile(tile);
  }

  public static boolean isUnlocked(short type, Node node) {
    // A building type of the tile set is unlocked unless its grade (field 4) is negative
    // (isNegativeEntry).
    return !isNegativeEntry(type, node);
  }

  public static boolean isVisible(Node node) {
    // What setVisible set: the node's depth.
    return node.depth != 0;
  }

  public static boolean isWarning(Node node) {
    // The bank panel holder (106) shows its bank folded, its tabs alone (isShort5Set: its panel's
    // short 5, which refreshStatus sets with the 17 rows high tabs, and clears with the 53 rows
    // high open bank).
    return isShort5Set(node);
  }

  public static boolean isWaterTile(byte tile) {
    // Water (tile category 3).
    return isHighType(tile);
  }

  public static boolean isZoneTile(int x, int y, Node node) {
    // A zone tile (a 146 of kind 3, emitPair) lies on free ground (isCellFree) beside a building: one
    // of the eight cells around it holds a map object that is not a tile marker (146).
    if (!isCellFree(x, y, node)) {
      return false;
    }
    for (int row = -1; row <= 1; row++) {
      for (int col = -1; col <= 1; col++) {
        Node found = NodeRewriter.findAt(x + col, y + row, node);
        if (found != null && found.opcode != 146) {
          return true;
        }
      }
    }
    return false;
  }

  public static int kindIndex(int kind) {
    // A child's flag 8 holds its kind as the index indexOfKind compares.
    return kind;
  }

  public static void layout(Node node) {
    // A panel's screen (62, 74, 115) that has taken its root widget (slots[11]) lays it out: the
    // widget's change goes to it and up through its parents (relayout).
    relayout((Node) node.slots[11]);
  }

  public static int levelOf(Node node) {
    // A city's (9) level: int 1 of its record (59, findRoot), kept within -100..100 as
    // refreshState keeps it.
    int level = NodeRewriter.getIntSlot0(1, findRoot(node));
    return level < -100 ? -100 : level > 100 ? 100 : level;
  }

  public static int linkOf(Node node) {
    // The scenario a city's holder (195) runs: its int 0 (8, as it starts, is none).
    return NodeRewriter.getIntSlot0(0, node);
  }

  public static void linkParent(Node node, Node parent) {
    // The counterpart of moveToFront: node goes to the end of its parent's display list,
    // so it is drawn last, over its siblings.
    unlink(node, parent);
    NodeRewriter.attachDefault(node, parent);
    markDirty(true, NodeRewriter.getCurrentContext());
  }

  public static short lowerOffset(int packed) {
    // The low half of a packed code (two shorts, high one first, as readInt packs them).
    return (short) packed;
  }

  public static void markChanged(boolean flag, Node node) {
    // A changed node keeps the mark in depth (applyVariantOffset clears it there itself).
    node.depth = (short) (flag ? 1 : 0);
  }

  public static void markDirty(boolean flag, Node node) {
    // The context's content changed: the screen is painted again.
    if (flag) {
      view.repaint();
    }
  }

  public static boolean matches(Node node, Node container) {
    // Whether node is container or lies inside it, following parents (getSelectedChild) up.
    for (Node n = node; n != null; n = getSelectedChild(n)) {
      if (n == container) {
        return true;
      }
    }
    return false;
  }

  public static short measureText(int value, Layout layout) {
    // Reached only through NodeRewriter.updateTextScroll, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (dirty) {
      return 0;
    }
    return 0;
  }

  public static void mergeInto(Node node, Node target) {
    // Copies the text of node into target, as the Node(Node, 163) constructor copies a text.
    NodeRewriter.setBytes((byte[]) node.slots[0], 0, cStringLength((byte[]) node.slots[0]), target);
  }

  public static void moveTo(Object object, int value, Node node) {
    // A map's pointer (67) goes to the cell (object, value) and selects what stands there.
    setPosition(((Integer) object).intValue(), value, node);
    node.slots[2] = NodeRewriter.findAt(((Integer) object).intValue(), value, (Node) node.slots[1]);
  }

  public static int offsetY(Node node) {
    // The x scroll of the map view's camera (83), as renderCommand 210 takes it off its cells.
    return getAdjustedHigh(node);
  }

  public static void openDialog(Node node) {
    // A state machine's panel that the right soft key asks for the in-game menu while the
    // city's hints are still to be shown: the menu opens over it and the panel stays, as a
    // hint's does (NodeRewriter.handleKey, case 150).
    NodeRewriter.dispatchCommand(-11, getRef14(NodeRewriter.getCurrentContext()));
  }

  public static Node paletteOf(Node node) {
    // A town's (2) object table (226), the building types it offers.
    return getRef0(node);
  }

  public static int pickFrame(Node node) {
    // The text of the right soft key (pack 114) while the city screen has a tool or a hint open
    // (emitOperands; codeForType gives the left one): the one that closes it.
    return 66;
  }

  public static int pickValue(int index, Node node) {
    // The int at index of a node's int slot 0.
    return NodeRewriter.getIntSlot0(index, node);
  }

  public static void prepareLayout(Node node) {
    if (loaded) {
      return;
    }
    // A store (25) let go while it has a record open (42): the record goes unwritten, its
    // buffer and its store's name dropped (releasePlayer would write a record being written).
    node.slots[1] = null;
    node.slots[3] = null;
  }

  public static int priority(Node node) {
    // The rank of a queued entry (its kind); insertSorted keeps the queue in ascending rank,
    // an equal one after those already there.
    return node.kind;
  }

  public static void propagateState(byte kind, Node node) {
    // A state (175) hands its kind on to the node it is linked to, and that one to the next
    // it names in slots[1] of the same type.
    node.kind = kind;
    if (node.opcode == 175 && node.slots[1] != null) {
      propagateState(kind, (Node) node.slots[1]);
    }
  }


  public static void refreshBars(Node node) {
    // After applyFlag has shown or hidden a bar: a 192 passes to its frame (the 212 in slots[2]),
    // which lays its four bars out again and builds each bar's picture again, as when it was made.
    if (node.opcode != 212) {
      refreshBars((Node) node.slots[2]);
      return;
    }
    NodeRewriter.layoutBars(node);
    for (int i = 0; i < 4; i++) {
      processNode(((Node[]) node.slots[0])[i]);
    }
  }

  public static void refreshContent(Node node) {
    // Its only call (NodeRewriter.onChildAttached, case 155) asks for a parent that is at once a
    // picker (155) and not other than a bank holder (106): no parent is both, so nothing reaches
    // this and it changes nothing.
  }

  public static void refreshDetails(Node node) {
    // A building's panel (76) shows no list of types (slots[20]), which the build list shows.
    setVisible(false, (Node) node.slots[20]);
  }

  public static void refreshLayout(Node node) {
    // The build picker (155) shows the choices of its mode (short 5, set over a building): there
    // its tools and info panel (choices 3 to 7), else the three building categories (0 to 2).
    boolean building = NodeRewriter.getShortSlot0(5, node) != 0;
    for (int i = 0; i < 8; i++) {
      setVisible(building == (i >= 3), ((Node[]) node.slots[13])[i]);
    }
  }

  public static void refreshNodes(Node node) {
    if (busy) {
      return;
    }
  }

  public static Node refreshSpriteSet(Node node) {
    // The types (kind) of a town's (226) buildings, those of its three rows that stand
    // (isNotEmptyTile), in a new int table (207) that the goal check and computeUpkeep take
    // them from as they are matched (removeIntAt).
    Node set = new Node(207);
    int total = ((short[]) node.slots[5])[0] + ((short[]) node.slots[5])[1] + ((short[]) node.slots[5])[2];
    set.slots[1] = new int[total];
    for (int row = 0; row < 3; row++) {
      for (int i = 0; i < ((short[]) node.slots[5])[row]; i++) {
        Node building = ((Node[][]) node.slots[4])[row][i];
        if (isNotEmptyTile(building)) {
          ((int[]) set.slots[1])[NodeRewriter.getIntSlot0(1, set)] = building.kind;
          setInt(1, NodeRewriter.getIntSlot0(1, set) + 1, set);
        }
      }
    }
    return set;
  }

  public static void refreshSprites(Node node) {
    if (busy) {
      return;
    }
  }

  public static void registerEffect(Node node) {
    // An effect (73) is drawn in the context's view (slots[18]) until advanceAnimation
    // releases it.
    NodeRewriter.link((Node) NodeRewriter.getCurrentContext().slots[18], node);
  }

  public static void registerNode(Node node) {
    // Reached only through NodeRewriter.flushPending, which only the 80's warm-up
    // (runInstruction, suspended set) calls: nothing runs past this guard.
    if (suspended) {
      return;
    }
  }

  public static void relayout(Node node) {
    // The widget's position or size changed (setCoordinates, setTwoValues): event -123 goes to it
    // and up through its parents, as the other widget changes do (-126 enabled, -125 connected).
    dispatch(node, -123, 0, node);
  }

  public static void releaseBuffer(Node node) {
    // A building's construction site (the 156 that refreshTiles put in its slots[3], none once it is
    // ready) leaves the map's object list.
    if (node != null) {
      unlinkChild(node);
    }
  }

  public static void releaseGeneric(Node node) {
    // The common part of releasing a screen (NodeRewriter.releaseNode, after the screen's own
    // part): each child (slots[2], counted in int 0) is released, then the screen's pack (the
    // handle in slots[3]) is let go.
    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
      NodeRewriter.releaseNode(((Node[]) node.slots[2])[i]);
    }
    applyState((Node) node.slots[3], NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
    node.slots[3] = null;
    node.slots[4] = null;
  }

  public static void releaseInto(Node node, Node variants) {
    // The old entry of a variant table lets go of what it holds before the table loads the new
    // one.
    if (node != null) {
      NodeRewriter.releaseNode(node);
    }
  }

  public static void releaseResource(Node node) {
    // The context's sound (171) lets go of the pack it plays from (slots[1]), as when a sound
    // ends (update).
    if (node.slots[1] != null) {
      applyState((Node) node.slots[1], NodeRewriter.getFooter(NodeRewriter.getCurrentContext()));
      node.slots[1] = null;
    }
  }

  public static void resetContent(Node node) {
    // A title bar (221) lets go of the title it shows (slots[6], built by
    // NodeRewriter.fillTargetList).
    node.slots[6] = null;
  }

  public static void releasePicker(Node node) {
    // The city screen lets go of its picker (52): its panel is hidden, the keys go back where
    // they were, as the hint's do (NodeRewriter.dismiss), and its screen (155) leaves the view.
    applyMode(false, node);
    releaseSubobject(node);
  }

  public static void resetPlay(Node node) {
    // Base of the 166 and its subclasses 104 and 137: a 128 container (clearPending), shown, with
    // short 2 at -1; its state (short 6) and its counts (ints) start at 0.
    clearPending(node);
  }

  public static void rewind(Node node) {
    // The common part of refreshing a screen, the base screen 139's (processNode of the screens
    // 44, 80, 93, 96, 139, 215, 224 and 235, and through NodeRewriter.rewindSlot of the screens
    // 5 and 16 and those built on them): each child (slots[2], counted in int 0) is refreshed.
    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
      processNode(((Node[]) node.slots[2])[i]);
    }
  }

  public static int scale(int column, int row) {
    // The x of a map cell (column, row) at the scale of the map view (210, 83), a quarter of the
    // city view's 16 * column - 7 * row, as its y is NodeRewriter.computeOffset's column + 4 * row.
    return column * 4 - row * 2;
  }

  public static void selectItem(Node node) {
    // A list (70) picked as a whole (-115) presses its chosen row (int 2), as a key naming a row
    // does (handleEvent); a scroll panel (32) has no chosen row.
    if (node.opcode == 70 && getSlotInt(2, node) >= 0) {
      setPressed(true, ((Node[]) node.slots[6])[getSlotInt(2, node)]);
    }
  }

  public static void setAction(byte value, Object object, Node node) {
    // The city screen (80) opens the build list (85) of kind value on the building object (null
    // for a category's list), as runOpcode 2 and 3 open it.
    createSubnode(value, (Node) object, node);
  }

  public static void setActiveBase(boolean flag, int value, Node node) {
    // A panel (52, 85, 150, ...) is shown or hidden (setFlagState: its flags, its screen flagged
    // and first in the key chain) and marked changed (its depth, which the city screen's isModified
    // takes back).
    node.depth = 1;
    setFlagState(flag, value, node);
  }

  public static void setArrayEntryNode(int index, Node node) {
    // A bar (221) shows the entry of that index of its list (slots[5], its int 2 as
    // updateStatusRecursive reads it).
    setValue(2, index, (Node) node.slots[5]);
  }

  public static void setArrayOwner(FrameData frameData, Node node) {
    node.slots[5] = frameData;
  }

  public static void setBoolFlag(boolean flag, Task task) {
    // Reached only through NodeRewriter.emitRepeated, which only the 114's warm-up
    // (runInstruction, frozen set) calls: nothing runs past this guard.
    if (frozen) {
      return;
    }
  }

  public static void setBounds(int left, short height, Node node) {
    // A widget's left edge (kind, as setCoordinates keeps it) and height (flags, getParam), as a
    // page's screen (177) leaves its part when it goes (NodeRewriter.releaseNode).
    markDirty(true, NodeRewriter.getCurrentContext());
    node.kind = (short) left;
    node.flags = height;
    relayout(node);
    markDirty(true, NodeRewriter.getCurrentContext());
  }

  public static void setCode(short value, Node node) {
    setKindMode((byte) value, node);
  }

  public static void setDirection(byte value, Node node) {
    // As getDirection reads it: a tile marker's (146) code in kind, a walker's direction in argCount.
    if (node.opcode == 146) {
      node.kind = value;
    } else {
      node.argCount = value;
    }
  }

  public static void setFlagIf(short value, Node node) {
    if (dirty) {
      return;
    }
  }

  public static void setFrame(FrameData frameData, Node node) {
    node.slots[5] = frameData;
  }

  public static void setHandled(boolean flag, Node node) {
    // The city screen (80) has taken a tool's command: once its panels are gone it comes back to
    // rest (update, case 80: its argCount) and selects what stands under the cursor again.
    node.argCount = (short) (flag ? 1 : 0);
  }

  public static void setHandler(FrameData frameData, Node node) {
    node.slots[5] = frameData;
  }

  public static void setHidden(boolean flag, Node node) {
    setVisible(!flag, node);
  }

  public static void setHighlighted(boolean flag, Node node) {
    // A control (134) looks on or off: its short 7, as setSwitchState keeps it (event -127).
    setSwitchState(flag, node);
  }

  public static void setItemCode(short value, Node node) {
    // The town's buildings (226) hold the type chosen in the build list ready in short 0 (51: none),
    // the type that FIRE then places (NodeRewriter.getFirstShort).
    NodeRewriter.setPrimaryValue(0, value, node);
  }

  public static void setLevel(byte value, int value2, Node node) {
    if (frozen) {
      return;
    }
  }

  public static void setLink(Node child, Node chainNode, Node node3) {
    // Each node of the person's chain (chainNode) is pointed at the new child.
    NodeRewriter.setLink(child, chainNode);
  }

  public static void setOpen(boolean flag, Node node) {
    // A map (Node 21) keeps in flags whether it is the open city, the one the player runs (the
    // city loader makes its map with true; the menu's background city is not).
    node.flags = (short) (flag ? 1 : 0);
  }

  public static void setPaused(byte value, Node node) {
    // A building leaving its map (NodeRewriter.unlinkNode) takes the state given (2; 0 whole,
    // 1 damaged, as changeItem sets them).
    node.argCount = value;
  }

  public static void dismissTool(boolean flag, Node node) {
    // A tool of the city screen (202) sends its command and goes at once, as the build list goes
    // (NodeRewriter.cancel): the keys go back first (its screen's slots[7], the head relinkChain
    // kept), else the key that sent the command goes on to the city's soft keys (the right one
    // opens the menu), and the screen lets go of it (releaseSlot), else, done, it stays first in
    // the screen's list and the picker that command 18 opens never comes up.
    Node screen = (Node) node.slots[2];
    if (screen.slots[7] != null) {
      NodeRewriter.relinkChain((Node) screen.slots[7]);
      screen.slots[7] = null;
    }
    releaseSlot(false, (Node) node.slots[1]);
  }

  public static void setRange(Object object, Node node) {
    // Reached only through NodeRewriter.applyItem, which only the 76's warm-up
    // (runInstruction, dirty set) calls: nothing runs past this guard.
    if (dirty) {
      return;
    }
  }

  public static void setRange(int value, int value2, int value3, Node node) {
    if (cancelled) {
      return;
    }
  }

  public static void setRangeEnd(int value, Node node) {
    if (frozen) {
      return;
    }
  }

  public static void setRank(int value, Node node) {
    if (dirty) {
      return;
    }
  }

  public static void setRankValue(int value, Node node) {
    if (frozen) {
      return;
    }
  }

  public static void setReadyFlag(boolean flag, Node node) {
    // The city screen (80) keeps whether its scenario is ready in its short 0 (hasPendingState).
    setShortSlot(0, (short) (flag ? 1 : 0), node);
  }

  public static int setRow(int bank, Node node) {
    // A bank panel (79) shows the bank (its int 0 of slots[6], as updateIndex sets it).
    NodeRewriter.setIntEntry(0, bank, node);
    return bank;
  }

  public static void setSize(int width, int height, Node node) {
    switch (node.opcode) {
      case 146:
      case 156:
      case 168:
        // These two-slot nodes have no short array; their two values are depth and flags.
        node.depth = (short) width;
        node.flags = (short) height;
        return;
      default:
        // Widget box: width in short 0, height in flags.
        NodeRewriter.setPrimaryValue(0, (short) width, node);
        node.flags = (short) height;
        return;
    }
  }

  public static void setSlotState(int amount, Task task) {
    // A sim's progress moves by amount when two sims trade places (balanceValue: the one that
    // asked gains 3, the other loses 1 while its progress is -30 or more).
    task.progress += amount;
  }

  public static void setSubtitle(Node text, Node panel) {
    // A building's panel (76) shows text (163) in its first line (slots[29][0], the line the
    // build list gives the city's funds, updateSlot).
    NodeRewriter.linkNode(text, ((Node[]) panel.slots[29])[0]);
    setVisible(true, (Node) panel.slots[33]);
  }

  public static void setToggle(boolean flag, Node node) {
    node.flags = (short) (flag ? 1 : 0);
  }

  public static void setValue(int index, int value, Node node) {
    // The int slots in slots[5], as getSlotInt reads them.
    ((int[]) node.slots[5])[index] = value;
  }

  public static int settingsOf(Node node) {
    // The setting of the city holder (195): its one int, which its constructor sets to 8.
    return NodeRewriter.getIntSlot0(0, node);
  }

  public static void showNode(Node node) {
    // The placed screen gets the keys (toggleSlot sends them to the context's slots[6], and they
    // go up through the parents from there; NodeRewriter.relinkChain moves it): the screens built
    // on 5 at the chosen row of their list (slots[7], see rewindSlot), the others at their frame,
    // from where the keys reach the screen (routeEvent). The dialogs 23 and 48 are placed at
    // their frame too, so that their keys reach their soft keys, which send the commands their
    // builder gives (the question 173 answers with its rows, its right soft key quits).
    if (isAncestor(node.opcode, (short) 5) && node.opcode != 23 && node.opcode != 48) {
      NodeRewriter.relinkChain((Node) node.slots[7]);
    } else {
      NodeRewriter.relinkChain(frameOf(node));
    }
  }

  public static void showPeriod(int year, Node node) {
    // The status bar (240) shows the year (from 0) in its label slots[7].
    NodeRewriter.linkNode(new Node(year + 1, 163), (Node) node.slots[7]);
  }

  public static int skillValue(byte value, Node node) {
    // Skill value of stats (92): its count value (slots[4]), as NodeRewriter.getStat reads
    // stats 5 to 9.
    return ((int[]) node.slots[4])[value];
  }

  public static void syncBoard(Node node) {
    if (pending) {
      return;
    }
  }

  public static Node targetOf(Node node) {
    // The city (9) of a loader (195).
    return getRef3(node);
  }

  public static int toSelectionIndex(int command) {
    // A row of the language screen (30) sends 100 plus the code of its language (3 and up, as
    // detectLocaleCode gives them; the commands below 100 open screens or act); any other command
    // (0, the list's arrows) stands for no language, 1.
    return command > 100 ? command - 100 : 1;
  }

  public static void tryFinish(Node node) {
    if (finished) {
      return;
    }
  }

  public static boolean undo(Node node) {
    // The city screen (80) with nothing in its cursor's hold: it keeps no step to take back, so
    // the right soft key goes on to its soft-key bar (193), which opens the in-game menu (-11).
    return false;
  }

  public static void updateAll(Node node) {
    if (loaded) {
      return;
    }
    // node is a list of open screens (148, see appendItem): it is emptied, so that the screen
    // opened next is the only one (the switcher lets the one shown go when it is replaced).
    for (int i = 0; i < NodeRewriter.getIntSlot0(0, node); i++) {
      ((Node[]) node.slots[1])[i] = null;
    }
    setInt(0, 0, node);
  }

  public static void updateCounters(int value, Node node) {
    if (frozen) {
      return;
    }
  }

  public static void updateLayout(Node node) {
    // Only the 76's warm-up (runInstruction, dirty set) calls this: nothing runs past this guard.
    if (dirty) {
      return;
    }
  }

  public static void updateNode(boolean flag, Node node) {
    // A panel (85, 175) is shown or hidden as setActiveBase does for the others.
    setActiveBase(flag, 0, node);
  }

  public static void updateSprite(Node node) {
    // The town's list (226) whose type was placed (runOpcode 12): the city pays for it and the
    // list's paid mark is cleared, as placing a held type does (NodeRewriter.clearMarks).
    NodeRewriter.clearMarks(getRef3(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));
  }

  public static void updateState(Node node) {
    // A pulse (108) starts again from its first step, which raises the flag (update, case 108).
    node.flags = 1;
  }

  public static void updateTileKind(short value, Node node) {
    if (dirty) {
      return;
    }
  }

  public static void updateTileState(Node node) {
    if (suspended || loaded || skipRelease || visible) {
      return;
    }
  }

  public static int upperOffset(int packed) {
    // The high half of a packed code (lowerOffset is the low half).
    return packed >> 16;
  }

  public static boolean usesAltCost(Node node) {
    // The buildings of category 2 house no sims (the sims pass them over), so their panel shows
    // their price (getCostValue) where the others show their occupants (countLocals).
    return NodeRewriter.getCodeByte(node) == 2;
  }

  public static void applyState(Node handle, Node footer) {
    // Releases a pack handle from createNode: the references that compileNode added to the pack
    // and to each of its dependencies in the table of the handle's language are dropped again.
    // A handle already let go (a 241 lets go of its text pack before clearState) holds none.
    if (handle == null) {
      return;
    }
    NodeRewriter.expandRange(NodeRewriter.getIntSlot0(0, handle), (byte) handle.depth, footer);
  }

  public static void dispose(Task task) {
    // A sim leaves its home (zone): the home counts one sim less (as removeLabel for a job).
    Node home = task.zone;
    setArrayEntry(1, getInt2(1, home) - 1, home);
    task.zone = null;
    NodeRewriter.clampCode(task);
  }

  public static void setSwitchState(int value, Node node) {
    if (frozen) {
      return;
    }
  }

  public static void setOwner(int value, Node node) {
    // Called only by the stat counters' (114) warm-up (runInstruction, frozen set): nothing runs
    // past this guard.
    if (frozen) {
      return;
    }
  }

  public static void resetBlocks(Node store) {
    // A save store (Node 25) starts over: each of its data blocks (Node 51) is cleared and its
    // cursor goes back to the start.
    for (int index = 0; index < NodeRewriter.getIntSlot0(0, store); index++) {
      Node block = ((Node[]) store.slots[2])[index];
      byte[] bytes = (byte[]) block.slots[1];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = 0;
      }
      block.flags = 0;
      setInt(2, 0, block);
    }
  }

  public static void initMenuScreen(Node screen) {
    // A screen of the menus is shown and keeps its children in slots[2], with their count in
    // int 0 (see addChild); it has no rectangle of its own.
    screen.depth = 1;
    screen.slots[2] = new Node[screen.slots.length];
  }
}
