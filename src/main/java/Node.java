/*
 * Node is one general-purpose record: a few public short fields plus an Object slots array
 * describe every kind of object the program builds, from byte strings and fixed-size lists to
 * nested trees of children. Each constructor first hands CityLogic.setup a type code and layout
 * numbers, then fills the slots that code needs, mostly through CityLogic and NodeRewriter
 * helpers. Overloads are picked by argument types, and most then switch on a trailing type
 * argument, with several type values often sharing one layout. Construction nests: branches build
 * child Nodes, attach them with addChild, or store a back-reference in a child's slot 5, and
 * several read shared state through NodeRewriter.getCurrentContext, getRoot or
 * CityLogic.activeNode, which must be set beforehand. Only 163 nodes, which hold bytes in slot 0,
 * get value-based equals and hashCode.
 */
import java.util.Vector;

public final class Node {
  /**
   * Each constructor calls CityLogic.setup with a type code before it touches any slot or field;
   * equals and hashCode test this field against 163 to pick value semantics.
   */
  public short opcode;
  public short kind;
  public short depth;
  public short flags;
  public short argCount;
  /**
   * Per-type payload whose index meanings depend on the layout, so a cast such as (Node) slots[5]
   * holds only for types that put a Node there, as the 159 children of 77, 160, 190 and 195 nodes
   * do.
   */
  public Object[] slots;

  /**
   * Only a 163 compares by value: obj must be a Node whose opcode passes CityLogic.isAncestor
   * against 163, and then bytesEqual decides. Every other opcode falls back to Object identity, so
   * a non-163 equals only itself even when compared with a 163.
   */
  public final boolean equals(final Object obj) {
    if (opcode == 163) {
      return (obj instanceof Node && CityLogic.isAncestor(((Node) obj).opcode, (short) 163)) && CityLogic.bytesEqual((Node) obj, this);
    } else {
      return super.equals(obj);
    }
  }

  /** A 163 hashes the bytes that equals compares, so equal nodes give equal hashes. */
  public final int hashCode() {
    if (opcode != 163) {
      return super.hashCode();
    }
    // The hash runs over the first cStringLength bytes of slot 0 as signed values; with bytes 97
    // and 98 and a reported length of 2 it is 31 * 97 + 98 = 3105, a zero length gives 0, and
    // cStringLength is called again on every pass of the loop.
    int hash = 0;
    for (int i = 0; i < CityLogic.cStringLength((byte[]) slots[0]); i++) {
      hash = 31 * hash + ((byte[]) slots[0])[i];
    }
    return hash;
  }

  /**
   * Builds a 168 sized width by height through setSize; the 21 made by the (int, Node, boolean)
   * constructor uses it with -1 and -1 for its slots 6 and 7.
   */
  private Node(int width, int height, int type) {
    CityLogic.setup((short) 168, 2, 0, -1, 0, -1, 0, -1, this);
    CityLogic.setSize(width, height, this);
  }

  // Builds a node of the given type; several type codes share one layout.
  public Node(int type) {
    // Each case passes setup a code that may differ from type, so several inputs collapse to one
    // layout; any value not listed, negatives included, falls to the 128 layout in the default
    // branch.
    switch (type) {
      case 1:
      case 35:
      case 40:
      case 170:
      case 178:
      case 221:
      case 236:
        // All seven type values here get the single 170 layout, whereas the (Node, FrameData, int)
        // constructor gives 1, 35, 40, 221 and 236 codes of their own.
        CityLogic.setup((short) 170, 4, 3, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        break;
      case 3:
        // Int 0 becomes 3, and slots 1 and 2 get two separate 25 nodes, each starting from case 25
        // with int 1 at 0 and int 2 at 5.
        CityLogic.setup((short) 3, 3, 0, -1, 1, 0, 0, -1, this);
        CityLogic.setInt(0, 3, this);
        slots[1] = new Node(25);
        slots[2] = new Node(25);
        break;
      case 4:
        CityLogic.setup((short) 4, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 5:
      case 82:
        // Types 5 and 82 share this layout here; the (int, int) constructor builds a richer 82
        // that stores a caller value and adds children.
        CityLogic.setup((short) 5, 9, 0, -1, 6, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 6:
        CityLogic.setup((short) 6, 1, 0, -1, 1, 0, 0, -1, this);
        break;
      case 7:
        CityLogic.setup((short) 7, 7, 6, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        NodeRewriter.setPrimaryValue(2, (short) 0, this);
        slots[4] = new Node(163);
        NodeRewriter.setPrimaryValue(4, (short) 1, this);
        break;
      case 10:
      case 36:
      case 109:
      case 111:
      case 179:
        CityLogic.setup((short) 179, 3, 1, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        break;
      case 11:
        CityLogic.setup((short) 11, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 12:
        CityLogic.setup((short) 12, 2, 0, -1, 0, -1, 0, -1, this);
        // Slot 0 is null while runInstruction runs and receives its eight-entry boolean array only
        // afterwards. The same order, slots cleared, runInstruction, then new arrays, recurs in
        // several later branches, so runInstruction never sees those arrays.
        slots[0] = null;
        NodeRewriter.runInstruction(this);
        slots[0] = new boolean[8];
        break;
      case 13:
        CityLogic.setup((short) 13, 1, 0, -1, 1, 0, 0, -1, this);
        CityLogic.setInt(0, 0, this);
        break;
      case 16:
        CityLogic.setup((short) 16, 8, 0, -1, 6, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 17:
        CityLogic.setup((short) 17, 1, 0, -1, 0, -1, 0, -1, this);
        // argCount is written after setup returns, so 255 stands whatever setup left there.
        argCount = 255;
        break;
      case 19:
        CityLogic.setup((short) 19, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 20:
        // Types 20 and 60 are built the same way, with 20 ints and resetState, and differ only in
        // the code given to setup.
        CityLogic.setup((short) 20, 2, 0, -1, 20, 0, 0, -1, this);
        CityLogic.resetState(this);
        break;
      case 22:
        CityLogic.setup((short) 22, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 23:
        CityLogic.setup((short) 23, 14, 0, -1, 11, 0, 0, -1, this);
        // Types 23 and 48 share sizes and initInventory; the 173 below uses one more slot and also
        // zeroes argCount after initInventory.
        NodeRewriter.initInventory(this);
        break;
      case 24: {
        // Slots 3 and 1 are cleared, then ints 3, 0, 2 and 1 get 7, 14, 18 and 22; both slots are
        // refilled only after slot 2 holds its 205.
        CityLogic.setup((short) 24, 4, 0, -1, 4, 0, 0, -1, this);
        slots[3] = null;
        slots[1] = null;
        CityLogic.setInt(3, 7, this);
        CityLogic.setInt(0, 14, this);
        CityLogic.setInt(2, 18, this);
        CityLogic.setInt(1, 22, this);
        Node node = new Node(163);
        // The empty 163 built above is the copyData target for the fromString result; the returned
        // Node goes to case 205 of the (Node, int) constructor, which copies its bytes into a
        // further 163 in its own slot 1 and then calls readIntArray.
        slots[2] = new Node(NodeRewriter.copyData(CityLogic.fromString("gamelib"), node), 205);
        slots[3] = new Node[6];
        slots[1] = new byte[220];
        // firstList comes from the (int, int) constructor with type 123, so it owns parallel
        // arrays of 105 Node and 105 byte entries. The five later entries each own 115.
        Node firstList = new Node(105, 123);
        NodeRewriter.setDirection((byte) 1, firstList);
        ((Node[]) slots[3])[0] = firstList;
        // Precondition: slot 19 of the current context must hold a Node whose slot 0 is a byte
        // array of at least 5 entries. directions[0..4] give the directions of entries 1..5;
        // entry 0 always uses direction 1.
        byte[] directions = (byte[]) ((Node) NodeRewriter.getCurrentContext().slots[19]).slots[0];
        for (int j = 1; j < 6; j++) {
          Node list = new Node(115, 123);
          NodeRewriter.setDirection(directions[j - 1], list);
          ((Node[]) slots[3])[j] = list;
        }
        break;
      }
      case 25:
        // A fresh 25 starts with nothing in slot 2, int 1 at 0 and int 2 at 5.
        CityLogic.setup((short) 25, 5, 0, -1, 5, 0, 0, -1, this);
        slots[2] = null;
        CityLogic.setInt(1, 0, this);
        CityLogic.setInt(2, 5, this);
        break;
      case 29:
        CityLogic.setup((short) 29, 1, 0, -1, 0, -1, 0, -1, this);
        // The 136 in slot 0 comes from case 136, so it carries its own nine-entry boolean array,
        // depth 1 and flags 10.
        flags = 1;
        slots[0] = new Node(136);
        break;
      case 30:
      case 89:
        // new Node(30) lands here with the 89 layout; a node with code 30 comes only from the
        // default branch of the (boolean, int) constructor.
        CityLogic.setup((short) 89, 10, 2, 9, 6, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 31:
        CityLogic.setup((short) 31, 6, 0, -1, 6, 0, 0, -1, this);
        depth = 0;
        break;
      case 32:
        CityLogic.setup((short) 32, 10, 7, 0, 2, 5, 0, -1, this);
        CityLogic.clearTarget(this);
        break;
      case 33:
      case 132:
        // 33 and 132 both become a 132 with int 0 at -1; a 33 that links to a Node comes from the
        // (Node, int) or (Node, int, int) constructors instead.
        CityLogic.setup((short) 132, 2, 0, -1, 1, 0, 0, -1, this);
        CityLogic.setInt(0, -1, this);
        break;
      case 37:
        CityLogic.setup((short) 37, 3, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        flags = 2;
        kind = 2;
        CityLogic.setInt(0, 3, this);
        slots[1] = new byte[1];
        // Each entry receives its own index, so with a length of 1 slot 1 ends as the array {0};
        // int 1 is set to 1 after the loop.
        for (int i = 0; i < 1; i++) {
          ((byte[]) slots[1])[i] = (byte) i;
        }
        CityLogic.setInt(1, 1, this);
        break;
      case 39:
        CityLogic.setup((short) 39, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 42:
      case 98:
      case 238:
        // Three type values share the bare 238 layout here; passed with a Node, 98 instead gets
        // the byte-reading build of the (Node, int) constructor.
        CityLogic.setup((short) 238, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 44:
        CityLogic.setup((short) 44, 8, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 45:
        CityLogic.setup((short) 45, 10, 0, -1, 11, 0, 0, -1, this);
        NodeRewriter.initBuffers(this);
        break;
      case 46:
      case 228:
        // 46 and 228 here only gain 50 empty FrameData entries in slot 2; the (Node, int) 228
        // makes the same array and fills four further slots.
        CityLogic.setup((short) 46, 8, 0, -1, 0, -1, 0, -1, this);
        slots[2] = null;
        slots[2] = new FrameData[50];
        break;
      case 47: {
        CityLogic.setup((short) 47, 1, 0, -1, 0, -1, 0, -1, this);
        slots[0] = null;
        depth = 3;
        // The five values are copied one by one into a new array in slot 0, so the node does not
        // share the local initializer array.
        byte[] bytes = {7, 3, 4, 5, 8};
        slots[0] = new byte[5];
        for (int i = 0; i < 5; i++) {
          ((byte[]) slots[0])[i] = bytes[i];
        }
        break;
      }
      case 48:
        CityLogic.setup((short) 48, 14, 0, -1, 11, 0, 0, -1, this);
        NodeRewriter.initInventory(this);
        break;
      case 49:
      case 52:
      case 85:
      case 88:
      case 106:
      case 107:
      case 120:
      case 127:
      case 150:
      case 175:
      case 186:
      case 191:
      case 194:
      case 202:
      case 203:
      case 211:
      case 223:
        // Seventeen type values share the bare 194 layout. Passed with a Node to the (Node, int)
        // constructor, fourteen of them get a parent through setParent instead.
        CityLogic.setup((short) 194, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 51:
        CityLogic.setup((short) 51, 2, 0, -1, 3, 0, 0, -1, this);
        slots[1] = null;
        // A 51 starts with slot 1 empty, depth 1 and int 1 at 0.
        depth = 1;
        CityLogic.setInt(1, 0, this);
        break;
      case 53:
        CityLogic.setup((short) 53, 13, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createBuffer(this);
        // Children are added in a fixed sequence: a 192 with both flags true, a 181 given this
        // node and 0, -96, 2, 1 through initNode, then a 152, a 90 and a 216; case 230 repeats
        // exactly this sequence.
        slots[12] = new Node(true, true, 192);
        CityLogic.addChild((Node) slots[12], this);
        CityLogic.addChild(new Node(this, 0, -96, 2, 1, 181), this);
        slots[10] = new Node(152);
        CityLogic.addChild((Node) slots[10], this);
        slots[9] = new Node(90);
        CityLogic.addChild((Node) slots[9], this);
        slots[11] = new Node(216);
        CityLogic.addChild((Node) slots[11], this);
        break;
      case 54:
        CityLogic.setup((short) 54, 4, 0, -1, 0, -1, 0, -1, this);
        break;
      case 56:
        CityLogic.setup((short) 56, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 58:
        CityLogic.setup((short) 58, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 59:
        CityLogic.setup((short) 59, 1, 0, -1, 2, 0, 0, -1, this);
        // flags is cleared after setup and int 0 becomes 3.
        flags = 0;
        CityLogic.setInt(0, 3, this);
        break;
      case 60:
        CityLogic.setup((short) 60, 2, 0, -1, 20, 0, 0, -1, this);
        CityLogic.resetState(this);
        break;
      case 61:
        CityLogic.setup((short) 61, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 63:
        CityLogic.setup((short) 63, 1, 0, -1, 11, 0, 0, -1, this);
        // clearLayout runs on the new 63; case 83 below repeats this and then fires an event on
        // the node.
        CityLogic.clearLayout(this);
        break;
      case 66:
        CityLogic.setup((short) 66, 21, 5, 0, 4, 6, 0, -1, this);
        // 66 and the 142 built below share sizes and appendBlock(126); only the code passed to
        // setup differs.
        NodeRewriter.appendBlock(126, this);
        break;
      case 68:
      case 110:
      case 181:
      case 192:
      case 193:
      case 201:
        CityLogic.setup((short) 68, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 69:
        CityLogic.setup((short) 69, 3, 0, -1, 1, 0, 0, -1, this);
        // A 69 keeps a four-entry Node array and a matching four-entry int array; case 162 builds
        // one into its own slot 0.
        slots[1] = new Node[4];
        slots[2] = new int[4];
        break;
      case 70:
        CityLogic.setup((short) 70, 10, 9, 0, 4, 5, 0, -1, this);
        CityLogic.clearTarget(this);
        // After clearTarget, slot indexes 2 and 3 start at -1, primary value 8 at 1 and primary
        // value 5 at 0.
        NodeRewriter.setSlotIndex(2, -1, this);
        NodeRewriter.setSlotIndex(3, -1, this);
        NodeRewriter.setPrimaryValue(8, (short) 1, this);
        NodeRewriter.setPrimaryValue(5, (short) 0, this);
        break;
      case 71:
        CityLogic.setup((short) 71, 1, 0, -1, 0, -1, 0, -1, this);
        break;
      case 74:
        CityLogic.setup((short) 74, 28, 5, 0, 2, 6, 0, -1, this);
        // initFlags receives 136 before the seven Node arrays are made. Slot 16 holds a 121, which
        // through case 121 nests a 137, which in turn holds a 194 in its slot 5.
        NodeRewriter.initFlags(136, this);
        slots[21] = null;
        slots[27] = null;
        slots[19] = null;
        slots[18] = null;
        slots[24] = null;
        slots[17] = null;
        slots[23] = null;
        slots[21] = new Node[3];
        slots[27] = new Node[9];
        slots[19] = new Node[9];
        slots[18] = new Node[6];
        slots[24] = new Node[6];
        slots[17] = new Node[6];
        slots[23] = new Node[3];
        slots[16] = new Node(121);
        CityLogic.addChild((Node) slots[16], this);
        break;
      case 76:
        CityLogic.setup((short) 76, 37, 5, 0, 3, 6, 0, -1, this);
        NodeRewriter.resetTo(118, this);
        slots[17] = null;
        slots[35] = null;
        slots[16] = null;
        slots[15] = null;
        slots[29] = null;
        slots[27] = null;
        NodeRewriter.runInstruction(this);
        // Slot 17 becomes a 4-by-5 grid of Node references, 20 cells in all, every one null until
        // filled elsewhere.
        slots[17] = new Node[4][5];
        slots[35] = new Node[3];
        slots[16] = new Node[3];
        slots[15] = new Node[3];
        slots[29] = new Node[5];
        // The 192 in slot 21, flags true and false, is attached as a child, while the 104 in slot
        // 28 is only stored, after setFlag(true) from case 104.
        slots[21] = new Node(true, false, 192);
        CityLogic.addChild((Node) slots[21], this);
        slots[28] = new Node(104);
        break;
      case 77:
        CityLogic.setup((short) 77, 9, 1, 0, 6, 1, 0, -1, this);
        slots[8] = null;
        // Primary value 0 starts at 0 and ints 1 to 5 at -1 through setIntAt.
        NodeRewriter.setPrimaryValue(0, (short) 0, this);
        depth = 1;
        CityLogic.setIntAt(4, -1, this);
        CityLogic.setIntAt(5, -1, this);
        CityLogic.setIntAt(1, -1, this);
        CityLogic.setIntAt(2, -1, this);
        CityLogic.setIntAt(3, -1, this);
        // Slot 7, a 60, must exist before slots 6 and 4 are built, since both wrap it, as a 111
        // and a 10. Slot 5 is a 159 that points back to this node through its own slot 5, the link
        // case 133 follows to notify updates.
        slots[2] = new Node(198);
        slots[7] = new Node(60);
        slots[6] = new Node((Node) slots[7], 111);
        slots[4] = new Node((Node) slots[7], 10);
        slots[8] = new int[3];
        slots[5] = new Node(159);
        ((Node) slots[5]).slots[5] = this;
        break;
      case 78:
        CityLogic.setup((short) 78, 4, 0, -1, 0, -1, 0, -1, this);
        break;
      case 79:
        CityLogic.setup((short) 79, 21, 7, 0, 5, 6, 0, -1, this);
        CityLogic.clearPending(this);
        slots[7] = null;
        // Entry 1 becomes 3 before the array slots are cleared; entries 3, 2 and 4 then get 5, 6
        // and 4, and primary value 6 gets 4.
        NodeRewriter.setIntEntry(1, 3, this);
        slots[10] = null;
        slots[9] = null;
        slots[11] = null;
        slots[13] = null;
        slots[16] = null;
        slots[12] = null;
        NodeRewriter.setPrimaryValue(6, (short) 4, this);
        NodeRewriter.setIntEntry(3, 5, this);
        NodeRewriter.setIntEntry(2, 6, this);
        NodeRewriter.setIntEntry(4, 4, this);
        // Slots 10 and 16 are sized by getIntSlot6(2) and getIntSlot6(4), which are read only
        // after the setIntEntry calls above have run.
        slots[10] = new Node[NodeRewriter.getIntSlot6(2, this)];
        slots[16] = new Node[NodeRewriter.getIntSlot6(4, this)];
        slots[9] = new Node[3];
        slots[11] = new Node[5];
        slots[12] = new Node[5];
        slots[13] = new Node[2];
        break;
      case 80:
        CityLogic.setup((short) 80, 22, 3, 8, 6, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        // Short 2 is zeroed before runInstruction, and kind becomes 3 only after it.
        CityLogic.setShortSlot(2, (short) 0, this);
        NodeRewriter.runInstruction(this);
        kind = 3;
        // Slot 15 takes the status panel of the current context, so a context must be set before
        // an 80 is built. Slots 12 and 14 hold a 106 and a 97 that both keep this node.
        slots[15] = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
        slots[17] = new Node(148);
        slots[12] = new Node(this, 106);
        slots[14] = new Node(this, 97);
        // Slot 21 wraps slot 14, so slot 14 must already exist. stopPulse then receives that
        // wrapper.
        slots[21] = new Node((Node) slots[14], 108);
        NodeRewriter.stopPulse((Node) slots[21]);
        // The 193 in slot 13 is placed through initNode with this node and -109, -11, 9, 8, and is
        // the only child this branch attaches.
        slots[13] = new Node(this, -109, -11, 9, 8, 193);
        CityLogic.addChild((Node) slots[13], this);
        break;
      case 81:
        CityLogic.setup((short) 81, 4, 2, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        // After initDefaults, slot 3 is replaced by a three-entry short array.
        slots[3] = new short[3];
        break;
      case 83:
        CityLogic.setup((short) 83, 1, 0, -1, 11, 0, 0, -1, this);
        CityLogic.clearLayout(this);
        // An 83 is a 63 build followed by triggerEvent(32768) on the new node.
        NodeRewriter.triggerEvent(32768, this);
        break;
      case 84:
        CityLogic.setup((short) 84, 4, 0, -1, 0, -1, 0, -1, this);
        depth = 3;
        break;
      case 87:
        CityLogic.setup((short) 87, 7, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 90:
        CityLogic.setup((short) 90, 3, 0, -1, 0, -1, 0, -1, this);
        break;
      case 92:
        CityLogic.setup((short) 92, 9, 0, -1, 0, -1, 0, -1, this);
        // Six slots are cleared and refilled: five five-entry int arrays in slots 4 to 8 and a
        // seven-entry Node array in slot 1.
        slots[5] = null;
        slots[6] = null;
        slots[4] = null;
        slots[8] = null;
        slots[7] = null;
        slots[1] = null;
        slots[5] = new int[5];
        slots[6] = new int[5];
        slots[1] = new Node[7];
        slots[8] = new int[5];
        slots[7] = new int[5];
        slots[4] = new int[5];
        break;
      case 93:
      case 215:
        CityLogic.setup((short) 215, 7, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        // 93 and 215 become a 215 whose kind is set to 1 after createChildPanel.
        kind = 1;
        break;
      case 95:
        CityLogic.setup((short) 95, 12, 1, 9, 6, 0, 0, -1, this);
        // Like case 53 but after initMenuScreen, and with only three children: a 192 with both
        // flags true, a 181 at 0, -96, 9, 1 and a 152.
        CityLogic.initMenuScreen(this);
        slots[11] = new Node(true, true, 192);
        CityLogic.addChild((Node) slots[11], this);
        CityLogic.addChild(new Node(this, 0, -96, 9, 1, 181), this);
        slots[10] = new Node(152);
        CityLogic.addChild((Node) slots[10], this);
        break;
      case 96:
        CityLogic.setup((short) 96, 7, 0, -1, 6, 0, 0, -1, this);
        // A one-argument 96 starts its state with 3000; the (int, int) constructor lets the caller
        // choose that number and builds a 93 instead.
        NodeRewriter.startState(3000, this);
        break;
      case 97:
      case 189:
      case 210:
        // 97, 189 and 210 all get the plain 189 sprite layout here; passed with a Node, 97 and 210
        // get their larger builds in the (Node, int) constructor.
        CityLogic.setup((short) 189, 7, 5, 0, 0, -1, 0, -1, this);
        NodeRewriter.initSprites(this);
        break;
      case 100:
        CityLogic.setup((short) 100, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 101:
        CityLogic.setup((short) 101, 4, 0, -1, 0, -1, 0, -1, this);
        // The one-argument 101 always passes true to initState; the (boolean, int) constructor
        // passes the caller's flag.
        NodeRewriter.initState(true, this);
        break;
      case 102:
        CityLogic.setup((short) 102, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 103: {
        CityLogic.setup((short) 103, 5, 0, -1, 1, 0, 0, -1, this);
        // A Vector with capacity 0 and increment 32 grows in steps of 32: the first add makes room
        // for 32 elements and the 33rd grows it to 64.
        Vector vector = new Vector(0, 32);
        slots[3] = vector;
        break;
      }
      case 104:
        CityLogic.setup((short) 104, 8, 9, 0, 4, 6, 0, -1, this);
        // The one-argument 104 always calls setFlag(true); the (boolean, int) constructor passes
        // the caller's flag instead.
        CityLogic.setFlag(true, this);
        break;
      case 108:
      case 140:
      case 212:
        CityLogic.setup((short) 140, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 114: {
        CityLogic.setup((short) 114, 5, 0, -1, 10, 0, 0, -1, this);
        slots[1] = null;
        slots[3] = null;
        slots[4] = null;
        slots[2] = null;
        // runInstruction runs while slots 1 to 4 are all null; the arrays are created only after
        // it returns.
        NodeRewriter.runInstruction(this);
        slots[3] = new int[5];
        slots[4] = new int[5];
        int[] ints = new int[5];
        for (int j = 0; j < 5; j++) {
          ints[j] = 0;
        }
        slots[2] = ints;
        // Slot 1 holds 500 Task objects created up front, so no entry of the array starts null.
        slots[1] = new Task[500];
        for (int k = 0; k < 5; k++) {
          ((int[]) slots[2])[k] = 0;
        }
        for (int k = 0; k < 500; k++) {
          ((Task[]) slots[1])[k] = new Task();
        }
        break;
      }
      case 117: {
        CityLogic.setup((short) 117, 2, 0, -1, 0, -1, 0, -1, this);
        depth = 1;
        // runInstruction runs with depth already 1. Slot 0 then takes the first Layout of the
        // root's slot 1, so that slot must hold a Layout array with at least one entry, such as
        // the one-element array case 162 builds.
        NodeRewriter.runInstruction(this);
        slots[1] = new Node(171);
        Layout layout = ((Layout[]) NodeRewriter.getRoot().slots[1])[0];
        slots[0] = layout;
        // Slot 1 holds a fresh 171, and setEnabled(true) runs only once slots 0 and 1 are filled.
        CityLogic.setEnabled(true, this);
        break;
      }
      case 118:
        // 118, 157, 165 and 204 are built identically here, slot 1 cleared and flags 8, apart from
        // the code passed to setup.
        CityLogic.setup((short) 118, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        flags = 8;
        break;
      case 119:
        CityLogic.setup((short) 119, 9, 0, -1, 9, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 121:
        CityLogic.setup((short) 121, 2, 0, -1, 0, -1, 0, -1, this);
        // A 121 nests a 137 in slot 0, which carries its own 194 in slot 5.
        slots[0] = new Node(137);
        break;
      case 122:
        CityLogic.setup((short) 122, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 124:
        CityLogic.setup((short) 124, 16, 5, 0, 2, 6, 0, -1, this);
        // resetTo(114) runs before the 192 in slot 14, both flags false, is made and attached.
        NodeRewriter.resetTo(114, this);
        slots[14] = new Node(false, false, 192);
        CityLogic.addChild((Node) slots[14], this);
        break;
      case 125:
        CityLogic.setup((short) 125, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 126:
        CityLogic.setup((short) 126, 3, 0, -1, 0, -1, 0, -1, this);
        // Slot 1 starts as an empty String and slot 0 stays null.
        slots[1] = new String();
        slots[0] = null;
        break;
      case 130:
        CityLogic.setup((short) 130, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        // 130 and 207 are the same build: slot 1 cleared and int 0 set to 32.
        CityLogic.setInt(0, 32, this);
        break;
      case 133: {
        CityLogic.setup((short) 133, 14, 1, 9, 6, 0, 0, -1, this);
        CityLogic.initMenuScreen(this);
        slots[13] = new Node(false, true, 192);
        CityLogic.addChild(new Node(this, 0, -15, 9, 3, 181), this);
        CityLogic.addChild((Node) slots[13], this);
        boolean noFlags = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).flags == 0;
        // The menu's background city (the overlay, a Node 77) starts loading unless it already
        // has: stage 1, and a step on every update of the context (its 159 in slots[5]). The 244
        // that buildChildNode makes for this screen reads the city it builds.
        Node city = NodeRewriter.progressOf(NodeRewriter.getCurrentContext());
        if (noFlags && !NodeRewriter.isDone(city)) {
          NodeRewriter.setPrimaryValue(0, (short) 1, city);
          NodeRewriter.notifyUpdate((Node) city.slots[5]);
        }
        // noFlags is passed on to the 152, so resetPairs receives true exactly when the overlay's
        // flags were 0.
        slots[11] = new Node(noFlags, 152);
        CityLogic.addChild((Node) slots[11], this);
        slots[10] = new Node(90);
        CityLogic.addChild((Node) slots[10], this);
        slots[12] = new Node(216);
        CityLogic.addChild((Node) slots[12], this);
        break;
      }
      case 134:
        CityLogic.setup((short) 134, 6, 10, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        // After initDefaults, primary values 2 and 9 both start at -1.
        NodeRewriter.setPrimaryValue(2, (short) -1, this);
        NodeRewriter.setPrimaryValue(9, (short) -1, this);
        break;
      case 135:
        CityLogic.setup((short) 135, 4, 0, -1, 1, 0, 0, -1, this);
        // 135 and 219 both go through initList and differ in slot count, 4 against 3.
        CityLogic.initList(this);
        break;
      case 136:
        CityLogic.setup((short) 136, 1, 0, -1, 0, -1, 0, -1, this);
        slots[0] = null;
        depth = 1;
        flags = 10;
        // Slot 0 becomes a nine-entry boolean array after depth 1 and flags 10 are set.
        slots[0] = new boolean[9];
        break;
      case 137:
        CityLogic.setup((short) 137, 9, 8, 0, 4, 6, 0, -1, this);
        CityLogic.resetPlay(this);
        slots[5] = new Node(194);
        // resetPlay runs first, then slot 5 gets a 194, setTriple stores 75, 0 and -1, and primary
        // value 5 becomes 0.
        CityLogic.setTriple(75, 0, -1, this);
        NodeRewriter.setPrimaryValue(5, (short) 0, this);
        break;
      case 139:
        CityLogic.setup((short) 139, 7, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 141:
        CityLogic.setup((short) 141, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 142:
      case 241:
        CityLogic.setup((short) 142, 21, 5, 0, 4, 6, 0, -1, this);
        NodeRewriter.appendBlock(126, this);
        break;
      case 143:
        CityLogic.setup((short) 143, 1, 0, -1, 0, -1, 0, -1, this);
        break;
      case 145:
        CityLogic.setup((short) 145, 5, 5, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        NodeRewriter.setPrimaryValue(2, (short) -1, this);
        break;
      case 148:
        CityLogic.setup((short) 148, 2, 0, -1, 1, 0, 0, -1, this);
        // A 148 keeps a five-entry Node array in slot 1; cases 80 and 224 each build one.
        slots[1] = new Node[5];
        break;
      case 149: {
        CityLogic.setup((short) 149, 2, 0, -1, 3, 0, 0, -1, this);
        // Int 1 starts at 65536 and int 0 at 0, and slot 1 holds a Vector that grows 32 entries at
        // a time.
        CityLogic.setInt(1, 65536, this);
        CityLogic.setInt(0, 0, this);
        Vector vector = new Vector(0, 32);
        slots[1] = vector;
        break;
      }
      case 151:
        CityLogic.setup((short) 151, 0, 0, -1, 0, -1, 0, -1, this);
        // All three fields are overwritten after setup: argCount 12, flags 5 and kind 39.
        argCount = 12;
        flags = 5;
        kind = 39;
        break;
      case 152:
        CityLogic.setup((short) 152, 4, 0, -1, 0, -1, 0, -1, this);
        // The one-argument 152 always resets its pairs with false; the (boolean, int) constructor
        // passes the caller's flag.
        CityLogic.resetPairs(false, this);
        break;
      case 153:
      case 234:
        // 153 here gives a bare 234 menu; the (boolean, int) constructor builds a full 153 with
        // children.
        CityLogic.setup((short) 234, 10, 1, 9, 6, 0, 0, -1, this);
        CityLogic.initMenuScreen(this);
        break;
      case 154:
        CityLogic.setup((short) 154, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 157:
        CityLogic.setup((short) 157, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        flags = 8;
        break;
      case 158:
        CityLogic.setup((short) 158, 10, 11, 0, 2, 5, 0, -1, this);
        CityLogic.initScreen(this);
        break;
      case 159:
        CityLogic.setup((short) 159, 6, 5, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        NodeRewriter.setPrimaryValue(2, (short) -1, this);
        break;
      case 160:
        CityLogic.setup((short) 160, 5, 0, -1, 0, -1, 0, -1, this);
        // The 159 in slot 4 gets this node in its own slot 5, the same back-link that 77, 190 and
        // 195 set up.
        slots[4] = new Node(159);
        ((Node) slots[4]).slots[5] = this;
        break;
      case 162: {
        CityLogic.setup((short) 162, 2, 0, -1, 0, -1, 0, -1, this);
        slots[1] = null;
        slots[0] = new Node(69);
        // This writes into CityLogic.activeNode, so an active node with at least three slots must
        // exist before a 162 is built.
        CityLogic.activeNode.slots[2] = this;
        Layout[] layouts = new Layout[1];
        for (int i = 0; i < 1; i++) {
          // Slot 1 ends as a one-element Layout array; case 117 reads the first element of such an
          // array from the root.
          layouts[i] = new Layout(1);
        }
        slots[1] = layouts;
        break;
      }
      case 163: {
        CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
        byte[] bytes = {0};
        // setBytes gets offset 0 and length 0, so a new 163 holds no characters.
        NodeRewriter.setBytes(bytes, 0, 0, this);
        break;
      }
      case 164:
        CityLogic.setup((short) 164, 1, 0, -1, 0, -1, 0, -1, this);
        break;
      case 165:
        CityLogic.setup((short) 165, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        flags = 8;
        break;
      case 166:
        CityLogic.setup((short) 166, 8, 7, 0, 4, 6, 0, -1, this);
        // A 166 runs resetPlay like a 137 but keeps none of the 137's extra slots.
        CityLogic.resetPlay(this);
        break;
      case 171:
        CityLogic.setup((short) 171, 3, 0, -1, 0, -1, 0, -1, this);
        break;
      case 173:
        CityLogic.setup((short) 173, 15, 0, -1, 11, 0, 0, -1, this);
        NodeRewriter.initInventory(this);
        // argCount is zeroed after initInventory has run.
        argCount = 0;
        break;
      case 174:
        CityLogic.setup((short) 174, 8, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        break;
      case 182:
        CityLogic.setup((short) 182, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 183:
        CityLogic.setup((short) 183, 10, 1, 9, 6, 0, 0, -1, this);
        CityLogic.initMenuScreen(this);
        break;
      case 184:
        CityLogic.setup((short) 184, 7, 3, 0, 1, 4, 0, -1, this);
        NodeRewriter.initDefaults(this);
        // After initDefaults, slot 6 becomes a one-entry int array; 65, 94 and 147 keep a 184 in
        // their slot 2.
        slots[6] = new int[1];
        break;
      case 185:
        CityLogic.setup((short) 185, 26, 12, 0, 2, 5, 0, -1, this);
        CityLogic.initScreen(this);
        NodeRewriter.runInstruction(this);
        // loaded is cleared before processNode, so that call runs with it false.
        CityLogic.loaded = false;
        CityLogic.processNode(this);
        break;
      case 188:
        CityLogic.setup((short) 188, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 190:
        CityLogic.setup((short) 190, 3, 0, -1, 4, 0, 0, -1, this);
        slots[2] = null;
        CityLogic.setInt(0, 0, this);
        // Int 0 is zeroed, slot 1 holds a 159 linked back to this node, and slot 2 becomes a
        // twelve-entry int array.
        slots[1] = new Node(159);
        ((Node) slots[1]).slots[5] = this;
        slots[2] = new int[12];
        break;
      case 195:
        CityLogic.setup((short) 195, 6, 0, -1, 1, 0, 0, -1, this);
        flags = 3;
        // Int 0 becomes 8 and flags 3 before runInstruction; the 198 and the back-linked 159 are
        // created after it.
        CityLogic.setInt(0, 8, this);
        NodeRewriter.runInstruction(this);
        slots[1] = new Node(198);
        slots[4] = new Node(159);
        ((Node) slots[4]).slots[5] = this;
        break;
      case 196:
        CityLogic.setup((short) 196, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        // A 196 keeps 240 empty Node entries in slot 1, and a 198 below keeps 50.
        slots[1] = new Node[240];
        break;
      case 198:
        CityLogic.setup((short) 198, 5, 0, -1, 0, -1, 0, -1, this);
        slots[1] = null;
        slots[1] = new Node[50];
        break;
      case 200:
        CityLogic.setup((short) 200, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 204:
        CityLogic.setup((short) 204, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        flags = 8;
        break;
      case 206:
        CityLogic.setup((short) 206, 3, 0, -1, 1, 1, 0, -1, this);
        slots[2] = null;
        slots[2] = new int[39];
        // Each entry holds its own index, so entry 5 holds 5 and entry 38 holds 38, and int 0 is
        // then set through setIntAt to 39, the array's length.
        for (int i = 0; i < 39; i++) {
          ((int[]) slots[2])[i] = i;
        }
        CityLogic.setIntAt(0, 39, this);
        break;
      case 207:
        CityLogic.setup((short) 207, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        CityLogic.setInt(0, 32, this);
        break;
      case 213:
        CityLogic.setup((short) 213, 5, 0, -1, 0, -1, 0, -1, this);
        slots[3] = null;
        slots[4] = null;
        slots[2] = null;
        slots[1] = null;
        depth = 6;
        slots[3] = new int[20];
        slots[4] = new int[5];
        slots[2] = new int[5];
        slots[1] = new byte[5];
        // buildIndex runs once for each index 0 to 4, only after all four arrays are in place.
        for (int i = 0; i < 5; i++) {
          NodeRewriter.buildIndex((byte) i, this);
        }
        break;
      case 216:
        CityLogic.setup((short) 216, 3, 0, -1, 0, -1, 0, -1, this);
        break;
      case 217:
        CityLogic.setup((short) 217, 6, 5, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        NodeRewriter.setPrimaryValue(2, (short) -1, this);
        break;
      case 218:
        CityLogic.setup((short) 218, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 219:
        CityLogic.setup((short) 219, 3, 0, -1, 1, 0, 0, -1, this);
        CityLogic.initList(this);
        break;
      case 220:
        CityLogic.setup((short) 220, 9, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createBuffer(this);
        break;
      case 222:
        CityLogic.setup((short) 222, 3, 0, -1, 1, 0, 0, -1, this);
        break;
      case 224:
        CityLogic.setup((short) 224, 14, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        slots[13] = null;
        kind = 3;
        // Slot 9 holds the primary target of the current context's status panel, so a context must
        // be set first.
        slots[9] = NodeRewriter.getPrimaryTarget(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
        slots[11] = new Node(148);
        slots[12] = new Node(this, -104, -104, 9, 1, 181);
        CityLogic.addChild((Node) slots[12], this);
        slots[13] = new Node[3];
        break;
      case 226:
        CityLogic.setup((short) 226, 6, 1, 0, 5, 1, 0, -1, this);
        slots[4] = null;
        slots[5] = null;
        slots[3] = null;
        CityLogic.setIntAt(1, -1, this);
        flags = 0;
        kind = 3;
        // Primary value 0 becomes 51 between the setIntAt calls that set ints 1, 3 and 4 to -1.
        NodeRewriter.setPrimaryValue(0, (short) 51, this);
        CityLogic.setIntAt(3, -1, this);
        CityLogic.setIntAt(4, -1, this);
        NodeRewriter.runInstruction(this);
        slots[5] = new short[3];
        // Slot 4 is a 3-by-200 Node grid, 600 cells in all, and slot 5 a three-entry short array.
        slots[4] = new Node[3][200];
        slots[3] = new Node[4];
        slots[2] = new Node(130);
        break;
      case 227:
        CityLogic.setup((short) 227, 26, 0, -1, 6, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        slots[11] = null;
        slots[22] = null;
        slots[21] = null;
        slots[20] = null;
        kind = 2;
        // Slots 11 and 20 to 22 are four parallel nine-entry arrays whose entries all start null.
        slots[11] = new FrameData[9];
        slots[22] = new Node[9];
        slots[21] = new Node[9];
        slots[20] = new Node[9];
        for (int i = 0; i < 9; i++) {
          ((FrameData[]) slots[11])[i] = null;
          ((Node[]) slots[22])[i] = null;
          ((Node[]) slots[21])[i] = null;
          ((Node[]) slots[20])[i] = null;
        }
        // Four children follow: a 192 with both flags true, a 181 at -109, -103, 9, 1, a 152 and a
        // 121.
        slots[17] = new Node(true, true, 192);
        CityLogic.addChild((Node) slots[17], this);
        slots[18] = new Node(this, -109, -103, 9, 1, 181);
        CityLogic.addChild((Node) slots[18], this);
        slots[9] = new Node(152);
        CityLogic.addChild((Node) slots[9], this);
        slots[10] = new Node(121);
        CityLogic.addChild((Node) slots[10], this);
        break;
      case 229:
        CityLogic.setup((short) 229, 4, 0, -1, 0, -1, 0, -1, this);
        NodeRewriter.initChildren(this);
        slots[3] = new Node(154);
        break;
      case 230:
        CityLogic.setup((short) 230, 18, 0, -1, 7, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        slots[16] = null;
        slots[15] = null;
        // Int 6 starts at -1, and slot 16 gets six separate empty 163 nodes while slot 15's six
        // entries stay null.
        CityLogic.setInt(6, -1, this);
        slots[16] = new Node[6];
        slots[15] = new Node[6];
        slots[17] = new Node(100);
        for (int i = 0; i < 6; i++) {
          ((Node[]) slots[16])[i] = new Node(163);
        }
        slots[14] = new Node(true, true, 192);
        CityLogic.addChild((Node) slots[14], this);
        CityLogic.addChild(new Node(this, 0, -96, 2, 1, 181), this);
        slots[10] = new Node(152);
        CityLogic.addChild((Node) slots[10], this);
        slots[9] = new Node(90);
        CityLogic.addChild((Node) slots[9], this);
        slots[11] = new Node(216);
        CityLogic.addChild((Node) slots[11], this);
        break;
      case 231:
        CityLogic.setup((short) 231, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 232:
        CityLogic.setup((short) 232, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 233:
        CityLogic.setup((short) 233, 0, 0, -1, 0, -1, 0, -1, this);
        break;
      case 235:
        CityLogic.setup((short) 235, 7, 0, -1, 5, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        kind = 2;
        break;
      case 237:
        CityLogic.setup((short) 237, 14, 0, -1, 11, 0, 0, -1, this);
        NodeRewriter.initBuffers(this);
        break;
      case 240:
        CityLogic.setup((short) 240, 16, 5, 0, 0, -1, 0, -1, this);
        CityLogic.clearPending(this);
        slots[10] = null;
        slots[10] = new Node[12];
        // The cast picks the (Node, int) constructor; a bare null would match both (Node, int) and
        // (int[], int) and not compile. Case 33 then links the new node to null with value -1.
        slots[13] = new Node((Node) null, 33);
        break;
      case 242:
        CityLogic.setup((short) 242, 3, 0, -1, 0, -1, 0, -1, this);
        NodeRewriter.initChildren(this);
        break;
      case 243:
        CityLogic.setup((short) 243, 10, 1, 9, 6, 0, 0, -1, this);
        CityLogic.initMenuScreen(this);
        break;
      default:
        // Every type value not listed above gets the 128 layout and clearPending.
        CityLogic.setup((short) 128, 6, 5, 0, 0, -1, 0, -1, this);
        CityLogic.clearPending(this);
        break;
    }
  }

  /**
   * The code passed to initNode can differ from the argument. 144 is given 14; a real 144 comes
   * from the (byte, int, int) constructor. Types not listed fall to 41, with value passed to
   * appendBlock.
   */
  public Node(int value, int type) {
    switch (type) {
      case 14:
      case 144: {
        // Like the (byte, int, int) constructor, but here both 14 and 144 are built as a 14 and
        // kind is left as setup set it.
        CityLogic.setup((short) 14, 3, 0, -1, 1, 0, 0, -1, this);
        CityLogic.setInt(0, value, this);
        flags = 4;
        depth = 1;
        // depth is 1 when randomShort(0, 1) returns 0 and 0 otherwise, replacing the 1 set just
        // above.
        depth = (short) (CityLogic.randomShort((short) 0, (short) 1) == 0 ? 1 : 0);
        break;
      }
      case 38:
      case 76:
      case 124:
      case 155:
      case 167:
        // Five type values share the 167 layout, each passing value to resetTo; the one-argument
        // 76 and 124 build different nodes.
        CityLogic.setup((short) 167, 12, 5, 0, 2, 6, 0, -1, this);
        NodeRewriter.resetTo(value, this);
        break;
      case 62:
      case 74:
      case 115:
        // 62, 74 and 115 become a 115 whose flags start from initFlags(value); the one-argument 74
        // calls initFlags with 136 instead.
        CityLogic.setup((short) 115, 14, 5, 0, 2, 6, 0, -1, this);
        NodeRewriter.initFlags(value, this);
        break;
      case 79:
      case 113:
        CityLogic.setup((short) 113, 8, 5, 0, 2, 6, 0, -1, this);
        CityLogic.clearPending(this);
        slots[7] = null;
        // Entry 1 takes the caller's value; the one-argument 79 sets the same entry to 3 among
        // many other steps.
        NodeRewriter.setIntEntry(1, value, this);
        break;
      case 82:
        CityLogic.setup((short) 82, 16, 0, -1, 7, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        // Int 6 takes value before slot 15 gets a 232 and kind becomes 2; children follow as a
        // 192, a 181 at -109, 11, 9, 4 and a 152.
        CityLogic.setInt(6, value, this);
        slots[15] = new Node(232);
        kind = 2;
        slots[12] = new Node(true, true, 192);
        CityLogic.addChild((Node) slots[12], this);
        slots[13] = new Node(this, -109, 11, 9, 4, 181);
        CityLogic.addChild((Node) slots[13], this);
        slots[9] = new Node(152);
        CityLogic.addChild((Node) slots[9], this);
        break;
      case 91:
        CityLogic.setup((short) 91, 0, 0, -1, 0, -1, 0, -1, this);
        // value is written into the active task's int 0, not into this node.
        CityLogic.setInt(0, value, CityLogic.activeNode);
        break;
      case 93:
      case 96:
        // 93 and 96 become a 93 started with the caller's value, where the one-argument 96 always
        // uses 3000.
        CityLogic.setup((short) 93, 7, 0, -1, 6, 0, 0, -1, this);
        NodeRewriter.startState(value, this);
        break;
      case 123:
        CityLogic.setup((short) 123, 2, 0, -1, 0, -1, 0, -1, this);
        slots[1] = null;
        slots[0] = null;
        depth = 0;
        // These are parallel arrays of value entries. A negative value throws
        // NegativeArraySizeException.
        slots[1] = new Node[value];
        slots[0] = new byte[value];
        break;
      case 163: {
        CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
        byte[] wrappedBytes = new byte[16];
        // setBytes takes the tail of the 16-byte buffer from start to its end, 16 - start bytes; a
        // start of 14 gives 2 bytes.
        int start = NodeRewriter.writeDecimal(wrappedBytes, value);
        NodeRewriter.setBytes(wrappedBytes, start, 16 - start, this);
        break;
      }
      case 214: {
        CityLogic.setup((short) 214, 3, 0, -1, 1, 0, 0, -1, this);
        CityLogic.setInt(0, value, this);
        flags = 4;
        depth = 1;
        Object o = null;
        int coin;
        // Same random choice as case 14: depth ends as 1 when randomShort returns 0 and as 0
        // otherwise.
        if (CityLogic.randomShort((short) 0, (short) 1) == 0) {
          coin = 1;
        } else {
          coin = 0;
        }
        depth = (short) coin;
        break;
      }
      case 239:
        CityLogic.setup((short) 239, 15, 5, 0, 3, 6, 0, -1, this);
        // resetTo(120) runs before entry 2 takes value, and the 192 in slot 12, both flags false,
        // is attached last.
        NodeRewriter.resetTo(120, this);
        NodeRewriter.setIntEntry(2, value, this);
        slots[12] = new Node(false, false, 192);
        CityLogic.addChild((Node) slots[12], this);
        break;
      default:
        CityLogic.setup((short) 41, 20, 5, 0, 4, 6, 0, -1, this);
        NodeRewriter.appendBlock(value, this);
        break;
    }
  }

  public Node(int x, int y, int size, int type) {
    // Ints 4, 5 and 3 take x, y and size, ints 1 and 2 start at -1, and slot 4 becomes an int
    // array of size * size * 2 entries.
    CityLogic.setup((short) 73, 5, 0, -1, 7, 0, 0, -1, this);
    slots[4] = null;
    CityLogic.setInt(4, x, this);
    CityLogic.setInt(5, y, this);
    CityLogic.setInt(3, size, this);
    CityLogic.setInt(1, -1, this);
    CityLogic.setInt(2, -1, this);
    // size 10 gives 200 entries and size 0 an empty array; size 40000 overflows to -1094967296 and
    // the allocation throws NegativeArraySizeException.
    slots[4] = new int[size * size * 2];
  }

  public Node(byte kind, int value, int type) {
    // The only build with code 144; kind comes from the byte parameter, which shadows the field,
    // hence this.kind.
    CityLogic.setup((short) 144, 3, 0, -1, 1, 0, 0, -1, this);
    CityLogic.setInt(0, value, this);
    flags = 4;
    depth = 1;
    // depth ends as 1 when randomShort returns 0 and as 0 otherwise.
    depth = (short) (CityLogic.randomShort((short) 0, (short) 1) == 0 ? 1 : 0);
    this.kind = kind;
  }

  public Node(byte[] bytes) {
    CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
    // The node keeps the bytes up to cStringLength, so anything past that length is not stored.
    NodeRewriter.setBytes(bytes, 0, CityLogic.cStringLength(bytes), this);
  }

  public Node(byte value, int type) {
    // A 163 stores the decimal form of value; a 209 keeps value in depth; any other type becomes a
    // 34 with value in flags and depth 6.
    if (type != 163) {
      if (type != 209) {
        CityLogic.setup((short) 34, 1, 0, -1, 6, 0, 0, -1, this);
        this.flags = value;
        depth = 6;
        return;
      }
      CityLogic.setup((short) 209, 0, 0, -1, 0, -1, 0, -1, this);
      depth = value;
      return;
    }
    CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
    byte[] wrappedBytes = new byte[16];
    int start = NodeRewriter.writeDecimal(wrappedBytes, value);
    NodeRewriter.setBytes(wrappedBytes, start, 16 - start, this);
  }

  public Node(short kind, short argCount, byte depth, byte flags) {
    // A plain record: the parameters shadow the fields, so each is copied through this.
    CityLogic.setup((short) 169, 1, 0, -1, 0, -1, 0, -1, this);
    this.kind = kind;
    this.argCount = argCount;
    this.depth = depth;
    this.flags = flags;
  }

  public Node(
      final boolean flag,
      final int type) {
    switch (type) {
      // 101, 104 and 152 here mirror their one-argument builds but hand the caller's flag to
      // initState, setFlag or resetPairs.
      case 101:
        CityLogic.setup((short) 101, 4, 0, -1, 0, -1, 0, -1, this);
        NodeRewriter.initState(flag, this);
        break;
      case 153: {
        CityLogic.setup((short) 153, 15, 2, 9, 6, 0, 0, -1, this);
        CityLogic.initMenuScreen(this);
        slots[13] = new Node(true, true, 192);
        CityLogic.addChild((Node) slots[13], this);
        slots[14] = new Node(this, 0, -96, 9, 1, 181);
        CityLogic.addChild((Node) slots[14], this);
        // Aux value 1 becomes 1 for a true flag and 0 for false, set between the 181 and the 152.
        NodeRewriter.setAuxValue(1, (short) (flag ? 1 : 0), this);
        slots[11] = new Node(152);
        CityLogic.addChild((Node) slots[11], this);
        slots[10] = new Node(90);
        CityLogic.addChild((Node) slots[10], this);
        slots[12] = new Node(216);
        CityLogic.addChild((Node) slots[12], this);
        break;
      }
      case 104:
        CityLogic.setup((short) 104, 8, 9, 0, 4, 6, 0, -1, this);
        CityLogic.setFlag(flag, this);
        break;
      case 152:
        CityLogic.setup((short) 152, 4, 0, -1, 0, -1, 0, -1, this);
        CityLogic.resetPairs(flag, this);
        break;
      default:
        // Any other type, 30 included, gives a 30 whose argCount is 1 or 0 from flag; it adds a
        // 192, a 181 at 0, 0, 2, 2, a 152, a 90 and a 216.
        CityLogic.setup((short) 30, 16, 2, 9, 6, 0, 0, -1, this);
        CityLogic.createChildPanel(this);
        argCount = (short) (flag ? 1 : 0);
        slots[13] = new Node(false, true, 192);
        slots[15] = new Node(this, 0, 0, 2, 2, 181);
        CityLogic.addChild((Node) slots[13], this);
        CityLogic.addChild((Node) slots[15], this);
        slots[11] = new Node(152);
        CityLogic.addChild((Node) slots[11], this);
        slots[10] = new Node(90);
        CityLogic.addChild((Node) slots[10], this);
        slots[12] = new Node(216);
        CityLogic.addChild((Node) slots[12], this);
        break;
    }
  }

  public Node(
      final boolean flag,
      final boolean flag1,
      final int type) {
    // Every type but 192 gives a 155: resetTo(114), primary values 5 and 6 from the two flags, and
    // an eight-entry Node array in slot 13.
    switch (type) {
      default:
        CityLogic.setup((short) 155, 15, 7, 0, 2, 6, 0, -1, this);
        NodeRewriter.resetTo(114, this);
        slots[13] = null;
        NodeRewriter.setPrimaryValue(5, (short) (flag ? 1 : 0), this);
        NodeRewriter.setPrimaryValue(6, (short) (flag1 ? 1 : 0), this);
        slots[13] = new Node[8];
        break;
      case 192:
        // A 192 keeps its two flags in flags and depth, so new Node(true, false, 192) has flags 1
        // and depth 0, and starts with int 1 at 0.
        CityLogic.setup((short) 192, 10, 0, -1, 2, 0, 0, -1, this);
        slots[8] = null;
        flags = (short) (flag ? 1 : 0);
        depth = (short) (flag1 ? 1 : 0);
        CityLogic.setInt(1, 0, this);
    }
  }

  public Node(byte kind, int width, int height, int type) {
    // Like the private 168 build, sized through setSize, but with code 146 and kind taken from the
    // byte parameter.
    CityLogic.setup((short) 146, 2, 0, -1, 0, -1, 0, -1, this);
    CityLogic.setSize(width, height, this);
    this.kind = kind;
  }

  public Node(int[] values, int type) {
    // Type 0 gives a code-0 node with three slots; any other type gives a 28 with two, and both
    // copy values through copyTriple.
    if (type != 0) {
      CityLogic.setup((short) 28, 2, 3, 0, 0, -1, 0, -1, this);
      CityLogic.copyTriple(values, this);
      return;
    }
    CityLogic.setup((short) 0, 3, 3, 0, 0, -1, 0, -1, this);
    CityLogic.copyTriple(values, this);
  }

  public Node(byte value, boolean flag) {
    CityLogic.setup((short) 38, 17, 7, 0, 2, 6, 0, -1, this);
    // A 38 starts from resetTo(134), with primary value 6 from value and 5 from flag, and attaches
    // a 192 with both flags true and a 121.
    NodeRewriter.resetTo(134, this);
    NodeRewriter.setPrimaryValue(6, value, this);
    NodeRewriter.setPrimaryValue(5, (short) (flag ? 1 : 0), this);
    slots[14] = new Node(true, true, 192);
    CityLogic.addChild((Node) slots[14], this);
    slots[12] = new Node(121);
    CityLogic.addChild((Node) slots[12], this);
  }

  public Node(short value) {
    // A short argument selects this constructor and stores value as decimal bytes; new Node(5)
    // with an int literal instead runs case 5 of the one-argument switch.
    CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
    byte[] wrappedBytes = new byte[16];
    int start = NodeRewriter.writeDecimal(wrappedBytes, value);
    NodeRewriter.setBytes(wrappedBytes, start, 16 - start, this);
  }

  public Node(
      final int i,
      final Node node,
      final boolean flag) {
    CityLogic.setup((short) 21, 10, 0, -1, 3, 0, 0, -1, this);
    slots[2] = null;
    slots[1] = null;
    // Int 0 is 25 + i, so i of 3 gives 28; ints 1 and 2 start at -1 and flags mirrors flag.
    CityLogic.setInt(0, 25 + i, this);
    slots[4] = node;
    CityLogic.setInt(1, -1, this);
    CityLogic.setInt(2, -1, this);
    flags = (short) (flag ? 1 : 0);
    depth = 1;
    // runInstruction runs with slots 1 and 2 cleared, before the 6816-entry arrays exist.
    NodeRewriter.runInstruction(this);
    slots[2] = new byte[6816];
    slots[1] = new boolean[6816];
    for (int k = 0; k < 6816; k++) {
      ((byte[]) slots[2])[k] = 102;
    }
    for (int k = 0; k < ((boolean[]) slots[1]).length; k++) {
      ((boolean[]) slots[1])[k] = false;
    }
    // Slot 5 is a 67 timer state made from this node, and slots 6 and 7 are separate 168 nodes
    // from the private constructor.
    slots[5] = new Node(this, 67);
    slots[6] = new Node(-1, -1, 168);
    slots[7] = new Node(-1, -1, 168);
  }

  public Node(Node node, Node node1, FrameData item) {
    CityLogic.setup((short) 109, 9, 2, 0, 1, 3, 0, -1, this);
    NodeRewriter.initDefaults(this);
    slots[7] = null;
    slots[8] = null;
    slots[6] = node;
    slots[5] = node1;
    slots[4] = item;
    // Each cell of slot 7 is 7 * col - 16 * row and each cell of slot 8 is -4 * row - 14 * col;
    // row 2, col 3 gives -11 and -50.
    slots[7] = new int[5][5];
    slots[8] = new int[5][5];
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 5; col++) {
        ((int[][]) slots[7])[row][col] = -row * 16 - -col * 7;
        ((int[][]) slots[8])[row][col] = -row * 4 + -col * 14;
      }
    }
  }

  public Node(
      final Node node,
      final int i,
      final int j,
      final int k,
      final int l,
      final int type) {
    // Both codes pass the node and four numbers to initNode; a 193 gets nine slots where a 181
    // gets eight.
    switch (type) {
      default:
        CityLogic.setup((short) 181, 8, 0, -1, 4, 1, 0, -1, this);
        CityLogic.initNode(node, i, j, k, l, this);
        break;

      case 193:
        CityLogic.setup((short) 193, 9, 0, -1, 4, 1, 0, -1, this);
        CityLogic.initNode(node, i, j, k, l, this);
        break;
    }
  }

  public Node(
      final Node node,
      final FrameData frameData,
      final int type) {
    // Each branch calls attachTable the same way and differs only in the setup numbers; any
    // unlisted type gives a 178.
    switch (type) {
      case 221:
        CityLogic.setup((short) 221, 8, 6, 0, 0, -1, 0, -1, this);
        NodeRewriter.attachTable(node, frameData, this);
        break;
      case 35:
        CityLogic.setup((short) 35, 5, 13, 0, 0, -1, 0, -1, this);
        NodeRewriter.attachTable(node, frameData, this);
        break;
      case 40:
        CityLogic.setup((short) 40, 5, 12, 0, 0, -1, 0, -1, this);
        NodeRewriter.attachTable(node, frameData, this);
        break;
      case 1:
        CityLogic.setup((short) 1, 5, 5, 0, 0, -1, 0, -1, this);
        NodeRewriter.attachTable(node, frameData, this);
        break;
      case 236:
        CityLogic.setup((short) 236, 5, 12, 0, 0, -1, 0, -1, this);
        NodeRewriter.attachTable(node, frameData, this);
        break;
      default:
        CityLogic.setup((short) 178, 5, 3, 0, 0, -1, 0, -1, this);
        NodeRewriter.attachTable(node, frameData, this);
        break;
    }
  }

  public Node(
      final Node node,
      final boolean flag,
      final int type) {
    switch (type) {
      case 203:
        // A 203 keeps its parent through setParent and stores flag as kind, 1 or 0.
        CityLogic.setup((short) 203, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        kind = (short) (flag ? 1 : 0);
        break;
      case 2:
        CityLogic.setup((short) 2, 3, 0, -1, 0, -1, 0, -1, this);
        NodeRewriter.attachNodes(node, flag, this);
        break;
      case 9:
        // Slot 6 holds node, int 1 starts at 8000 and int 5 at 16, with argCount 9 and kind 1 set
        // before runInstruction.
        CityLogic.setup((short) 9, 9, 0, -1, 6, 0, 0, -1, this);
        slots[6] = node;
        CityLogic.setInt(1, 8000, this);
        argCount = 9;
        kind = 1;
        CityLogic.setInt(5, 16, this);
        NodeRewriter.runInstruction(this);
        // Only a true flag fills slots 1, 7, 8, 5, 2 and 3, with a 92, 59, 196, 37, a 2 built from
        // node, and a 101.
        if (flag) {
          slots[1] = new Node(92);
          slots[7] = new Node(59);
          slots[8] = new Node(196);
          slots[5] = new Node(37);
          slots[2] = new Node(node, 2);
          slots[3] = new Node(101);
        }
        break;
      default: {
        CityLogic.setup((short) 52, 5, 1, 3, 3, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        // Short entry 0 is zeroed, and flag sets argCount to 0 when true and 1 when false.
        NodeRewriter.setShortEntry(0, (short) 0, this);
        int mode;
        if (flag) {
          mode = 0;
        } else {
          mode = 1;
        }
        argCount = (short) mode;
        CityLogic.setInt(2, 9, this);
        Node context = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
        Node target = NodeRewriter.resolveTarget(context);
        // Slot 4 holds a 33 linked to a fresh 149 with value -1, the same pairing the 150 builds
        // in its slot 3.
        slots[4] = new Node(new Node(149), 33);
        // (byte) argCount is 0 exactly when flag was true; only then does kind take tryEmit's
        // result, 1 for true and 0 for false.
        if ((byte) argCount == 0) {
          Node base = CityLogic.findRootNode(target);
          Node next = CityLogic.getChildrenNode(CityLogic.getSprite(CityLogic.getRef3(context)));
          kind = (short) (NodeRewriter.tryEmit(NodeRewriter.getCode(base), CityLogic.getPrimaryValue(base), CityLogic.getValueOrDefault(base), next) ? 1 : 0);
        }
        break;
      }
    }
  }

  public Node(Node node, byte kind, int type) {
    if (type != 175) {
      // Any type but 175 gives a 202 with a parent and kind copied from the byte parameter.
      CityLogic.setup((short) 202, 3, 0, -1, 2, 0, 0, -1, this);
      CityLogic.setParent(node, this);
      this.kind = kind;
      return;
    }
    CityLogic.setup((short) 175, 3, 0, -1, 4, 0, 0, -1, this);
    CityLogic.setParent(node, this);
    this.kind = 18;
    CityLogic.setInt(2, -1, this);
    this.kind = 6;
    // The switch reads the kind parameter, not the field, which is now 6. Kind 0 gives int 3 =
    // 2000 and int 2 = 2, kinds 1 and 2 give 5000 with int 2 at 3 or 4, and any other kind leaves
    // int 2 at -1.
    switch (kind) {
      case 0:
        CityLogic.setInt(3, 2000, this);
        CityLogic.setInt(2, 2, this);
        return;
      case 1:
      case 2: {
        CityLogic.setInt(3, 5000, this);
        int level;
        if (kind == 1) {
          level = 3;
        } else {
          level = 4;
        }
        CityLogic.setInt(2, level, this);
        break;
      }
      default:
        break;
    }
  }

  public Node(
      final Node prev,
      final Node next,
      final int type) {
    if (type != 64) {
      // Any type but 64 gives a 129 holding prev in slot 2 and next in slot 1, with ints 2 to 7 at
      // -1, a six-entry int array and a 125-entry Node array.
      CityLogic.setup((short) 129, 5, 0, -1, 8, 0, 0, -1, this);
      slots[4] = null;
      slots[3] = null;
      slots[2] = prev;
      slots[1] = next;
      CityLogic.setInt(4, -1, this);
      CityLogic.setInt(3, -1, this);
      CityLogic.setInt(2, -1, this);
      CityLogic.setInt(7, -1, this);
      CityLogic.setInt(6, -1, this);
      CityLogic.setInt(5, -1, this);
      slots[4] = new int[6];
      slots[3] = new Node[125];
      return;
    }
    CityLogic.setup((short) 64, 3, 0, -1, 4, 0, 0, -1, this);
    // A 64 starts from newTimerState(prev), then ints 0 and 1 take next's primary value and
    // value-or-default, and initTimer runs only after both ints are set.
    CityLogic.newTimerState(prev, this);
    kind = 5;
    CityLogic.setInt(0, CityLogic.getPrimaryValue(next), this);
    CityLogic.setInt(1, CityLogic.getValueOrDefault(next), this);
    NodeRewriter.initTimer(this);
  }

  public Node(
      final Node target,
      final FrameData frameData,
      final boolean flag,
      final boolean flag1,
      final int type) {
    CityLogic.setup((short) 212, 3, 0, -1, 0, -1, 0, -1, this);
    slots[2] = null;
    slots[0] = null;
    slots[1] = target;
    flags = (short) (flag ? 1 : 0);
    depth = (short) (flag1 ? 1 : 0);
    slots[2] = new Node[4];
    slots[0] = new Node[4];
    // bars and tables alias the node's own slot arrays, so writes through them land in slots 2 and
    // 0.
    Node[] bars = (Node[]) slots[2];
    Node[] tables = (Node[]) slots[0];
    // Bars 0 and 1 are shown according to flag and flag1, while bars 2 and 3 keep their visibility
    // from case 145.
    Node bar0 = new Node(145);
    CityLogic.setVisible(flag, bar0);
    bars[0] = bar0;
    Node bar1 = new Node(145);
    CityLogic.setVisible(flag1, bar1);
    bars[1] = bar1;
    Node bar2 = new Node(145);
    bars[2] = bar2;
    Node bar3 = new Node(145);
    bars[3] = bar3;
    // layoutBars runs once all four bars are stored, before any table exists.
    NodeRewriter.layoutBars(this);
    // Bars 0 to 3 are wrapped by tables coded 221, 1, 40 and 35, each built through the (Node,
    // FrameData, int) constructor.
    tables[0] = new Node(bar0, frameData, 221);
    tables[1] = new Node(bar1, frameData, 1);
    tables[2] = new Node(bar2, frameData, 40);
    tables[3] = new Node(bar3, frameData, 35);
    // For each index in turn the table is processed, then its bar is placed under target with
    // replaceChild and moved to the front.
    for (int i = 0; i < 4; i++) {
      CityLogic.processNode(tables[i]);
      Node bar = bars[i];
      CityLogic.replaceChild(target, bar);
      CityLogic.moveToFront(bar);
    }
  }

  public Node(Node node, int offset, int length, int type) {
    CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
    // Copies length bytes starting at offset from node's slot 0; offset 2 and length 3 take bytes
    // 2, 3 and 4.
    NodeRewriter.setBytes((byte[]) node.slots[0], offset, length, this);
  }

  public Node(
      final Node node,
      final int type) {
    switch (type) {
      case 2:
        CityLogic.setup((short) 2, 3, 0, -1, 0, -1, 0, -1, this);
        // The one-argument form of type 2 always passes true to attachNodes.
        NodeRewriter.attachNodes(node, true, this);
        break;
      case 8:
        CityLogic.setup((short) 8, 8, 1, 6, 3, 2, 0, -1, this);
        // Same as the (Node, short, int, int, int) constructor with code -1 and state and param 0.
        CityLogic.init(node, (short) -1, 0, 0, this);
        break;
      case 10:
        // 10 and 36 get their own codes and keep node in slot 4, whereas the one-argument 10 and
        // 36 collapse to a 179.
        CityLogic.setup((short) 10, 7, 1, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        slots[4] = node;
        break;
      case 27:
      case 156:
        CityLogic.setup((short) 156, 2, 0, -1, 0, -1, 0, -1, this);
        // The new 156 takes its size from node's primary value and value-or-default and copies
        // node's kind.
        CityLogic.setSize(CityLogic.getPrimaryValue(node), CityLogic.getValueOrDefault(node), this);
        kind = node.kind;
        break;
      case 33:
        CityLogic.setup((short) 33, 4, 0, -1, 2, 0, 0, -1, this);
        // Same as the (Node, int, int) constructor with value -1 and a type other than 62 or 208.
        CityLogic.linkNode(node, -1, this);
        break;
      case 36:
        CityLogic.setup((short) 36, 7, 1, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        slots[4] = node;
        break;
      case 49:
        // 49, 88, 127, 186, 211 and 223 each keep their own code; 52, 85, 107, 150, 175 and 202
        // share 107, and 191 and 203 share 191.
        CityLogic.setup((short) 49, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 52:
      case 85:
      case 107:
      case 150:
      case 175:
      case 202:
        CityLogic.setup((short) 107, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 64:
      case 67:
        CityLogic.setup((short) 67, 3, 0, -1, 3, 0, 0, -1, this);
        // 64 and 67 both become a 67 from newTimerState alone; the (Node, Node, int) 64 adds ints
        // and initTimer.
        CityLogic.newTimerState(node, this);
        break;
      case 65:
        CityLogic.setup((short) 65, 4, 0, -1, 12, 0, 0, -1, this);
        // Slot 1 holds node and slot 2 a 184, and int 11 starts at 100; 94 and 147 below do the
        // same without int 11.
        slots[1] = node;
        slots[2] = new Node(184);
        CityLogic.setInt(11, 100, this);
        break;
      case 75:
        CityLogic.setup((short) 75, 6, 0, -1, 2, 2, 0, -1, this);
        CityLogic.init(node, (short) -1, 0, 0, this);
        break;
      case 88:
        CityLogic.setup((short) 88, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 94:
        CityLogic.setup((short) 94, 4, 0, -1, 9, 0, 0, -1, this);
        slots[1] = node;
        slots[2] = new Node(184);
        break;
      case 97:
        CityLogic.setup((short) 97, 21, 9, 0, 0, -1, 0, -1, this);
        NodeRewriter.initSprites(this);
        slots[11] = node;
        NodeRewriter.setPrimaryValue(7, (short) 1, this);
        NodeRewriter.setPrimaryValue(5, (short) 1, this);
        slots[20] = new short[4];
        // Slot 7, a 20, is built first because slots 12, 8 and 9 wrap it as a 111, a 10 and a 172.
        slots[7] = new Node(20);
        slots[12] = new Node((Node) slots[7], 111);
        slots[8] = new Node((Node) slots[7], 10);
        slots[9] = new Node((Node) slots[7], 172);
        break;
      case 98: {
        CityLogic.setup((short) 98, 4, 0, -1, 5, 0, 0, -1, this);
        slots[1] = new byte[4];
        slots[2] = new Node(163);
        Node target = (Node) slots[2];
        // path is node combined with a one-byte node from createFromByte; the 163 in slot 2 then
        // gets a state cloned from a further copyData of another one-byte node and path.
        Node path = NodeRewriter.copyData(node, NodeRewriter.createFromByte((byte) 47));
        CityLogic.cloneState(NodeRewriter.copyData(NodeRewriter.createFromByte((byte) 46), path), target);
        CityLogic.selectFrame(0, this);
        // The ints change only when isOpen reports true after frame 0 is selected.
        if (NodeRewriter.isOpen(this)) {
          // Int 1 becomes 4096 before int 4 is read back through getIntSlot0(1), and int 2
          // advances by 8 from its getIntSlot0(2) value after the two readInt calls.
          CityLogic.setInt(1, 4096, this);
          CityLogic.setInt(4, NodeRewriter.getIntSlot0(1, this), this);
          int first = NodeRewriter.readInt(this);
          int second = NodeRewriter.readInt(this);
          CityLogic.setInt(2, NodeRewriter.getIntSlot0(2, this) + 8, this);
          // first is replaced by second when it is 0 or larger: first 0 and second 40 give 40,
          // first 100 and second 60 give 60, and first 30 with second 50 keeps 30.
          if (first == 0 || second < first) {
            first = second;
          }
          CityLogic.setInt(4, first, this);
          CityLogic.setInt(1, second, this);
          CityLogic.setInt(3, first, this);
          // Ints 4 and 3 hold first and int 1 holds second before the stream is sought back to 0.
          NodeRewriter.seekInputStream(0, this);
        }
        break;
      }
      case 99:
        CityLogic.setup((short) 99, 3, 0, -1, 0, -1, 0, -1, this);
        slots[1] = node;
        break;
      case 106:
        CityLogic.setup((short) 106, 4, 0, -1, 2, 0, 0, -1, this);
        slots[3] = null;
        slots[2] = node;
        // Int 0 starts at -101 and flags at 1; the 79 in slot 1 links back to this node, and
        // register runs last, once every slot is filled.
        CityLogic.setInt(0, -101, this);
        flags = 1;
        slots[3] = new int[11];
        slots[1] = new Node(79);
        ((Node) slots[1]).slots[5] = this;
        NodeRewriter.register(this);
        break;
      case 108:
        CityLogic.setup((short) 108, 1, 0, -1, 0, -1, 0, -1, this);
        slots[0] = node;
        depth = 1;
        break;
      case 110:
      case 181:
      case 193:
        // 110, 181 and 193 here give a one-slot 110 holding node, unlike the 181 and 193 of the
        // six-argument constructor.
        CityLogic.setup((short) 110, 1, 0, -1, 0, -1, 0, -1, this);
        slots[0] = node;
        break;
      case 111:
        CityLogic.setup((short) 111, 10, 1, 0, 1, 3, 0, -1, this);
        NodeRewriter.initDefaults(this);
        slots[4] = null;
        slots[5] = node;
        ((int[]) slots[3])[0] = 260;
        CityLogic.setVisible(false, this);
        slots[4] = new FrameData[5];
        break;
      case 120:
        CityLogic.setup((short) 120, 2, 0, -1, 3, 0, 0, -1, this);
        CityLogic.setInt(0, -1, this);
        CityLogic.setInt(2, -1, this);
        CityLogic.setInt(1, -1, this);
        slots[1] = node;
        // The argument is changed as well: its slot 5 is pointed back at this node, so node needs
        // at least six slots.
        node.slots[5] = this;
        break;
      case 127:
        CityLogic.setup((short) 127, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 147:
        CityLogic.setup((short) 147, 4, 0, -1, 9, 0, 0, -1, this);
        slots[1] = node;
        slots[2] = new Node(184);
        break;
      case 163:
        CityLogic.setup((short) 163, 1, 0, -1, 0, -1, 0, -1, this);
        NodeRewriter.setBytes((byte[]) node.slots[0], 0, CityLogic.cStringLength((byte[]) node.slots[0]), this);
        break;
      case 172:
        CityLogic.setup((short) 172, 6, 0, -1, 1, 0, 0, -1, this);
        slots[1] = node;
        break;
      case 176:
        CityLogic.setup((short) 176, 24, 6, 0, 4, 6, 0, -1, this);
        // 176 and 177 both use 24 slots; 176 appends block 125 and keeps node in slot 20, while
        // 177 appends 130 and keeps it in slot 22.
        NodeRewriter.appendBlock(125, this);
        slots[20] = node;
        break;
      case 177: {
        CityLogic.setup((short) 177, 24, 5, 0, 4, 6, 0, -1, this);
        NodeRewriter.appendBlock(130, this);
        slots[21] = null;
        slots[20] = null;
        slots[22] = node;
        slots[21] = new FrameData[8];
        slots[20] = new FrameData[1];
        Node context = NodeRewriter.getCurrentContext();
        int index = -1;
        Node image = CityLogic.getRef3(NodeRewriter.getStatusPanel(context));
        Node owner;
        // owner is null when CityLogic.finished is set, so depths 3 and 4 below, which read owner,
        // need finished to be false.
        if (CityLogic.finished) {
          owner = null;
        } else {
          owner = (Node) image.slots[5];
        }
        Node overlay = NodeRewriter.getOverlay(context);
        // A table int 1 other than -1 on the overlay is used as the index directly; otherwise the
        // index is derived from node's depth and written back with setIntAt.
        if (CityLogic.getTableInt(1, overlay) != -1) {
          index = CityLogic.getTableInt(1, overlay);
        } else {
          // depth is read as a byte, so a depth of 256 wraps to 0. Unlisted depths leave index at
          // -1, which is still written to the overlay and to entry 2.
          switch ((byte) node.depth) {
            case 0:
              index = 1;
              break;
            case 1:
              index = 3;
              break;
            case 2:
              index = 2;
              break;
            case 3:
              // An owner kind of 2 gives 21 + 4 = 25; in case 4 a level of 2 gives 21 + 4 + 1 =
              // 26.
              index = 21 + (byte) owner.kind * 2;
              break;
            case 4:
              index = 21 + NodeRewriter.getLevel(owner) * 2 + 1;
              break;
            case 5:
              index = 23 + (byte) CityLogic.getNext(NodeRewriter.getZone(image)).depth;
              break;
            case 6:
              index = 6;
              break;
            case 7:
              index = 7;
              break;
            case 8:
              if (CityLogic.isEnabled(CityLogic.getOwner(image))) {
                index = 28;
              } else {
                index = 29;
              }
              break;
            default:
              break;
          }
          CityLogic.setIntAt(1, index, overlay);
        }
        NodeRewriter.setIntEntry(2, index, this);
        break;
      }
      case 186:
        CityLogic.setup((short) 186, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 191:
      case 203:
        CityLogic.setup((short) 191, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 199:
        CityLogic.setup((short) 199, 7, 1, 6, 4, 2, 0, -1, this);
        // Like the 8 and 75 builds, init receives code -1 with state and param 0; a 199 then also
        // zeroes sprite value 0.
        CityLogic.init(node, (short) -1, 0, 0, this);
        NodeRewriter.setSpriteValue(0, (short) 0, this);
        break;
      case 201:
        CityLogic.setup((short) 201, 7, 0, -1, 0, -1, 0, -1, this);
        slots[0] = node;
        break;
      case 205:
        CityLogic.setup((short) 205, 3, 0, -1, 0, -1, 0, -1, this);
        slots[2] = null;
        slots[1] = new Node(node, 163);
        CityLogic.readIntArray(this);
        break;
      case 210:
        CityLogic.setup((short) 210, 24, 6, 0, 0, -1, 0, -1, this);
        NodeRewriter.initSprites(this);
        slots[10] = null;
        slots[7] = null;
        slots[8] = null;
        slots[12] = node;
        // runInstruction runs with slots 10, 7 and 8 cleared; the FrameData array and both
        // 2250-byte arrays are created after it.
        NodeRewriter.runInstruction(this);
        slots[10] = new FrameData[8];
        slots[17] = new Node(83);
        // Slot 18 is a 64 timer made from node and its sibling, so node must have a sibling that
        // getSibling can supply.
        slots[18] = new Node(node, CityLogic.getSibling(node), 64);
        NodeRewriter.applyResources(NodeRewriter.getResources(NodeRewriter.getCurrentContext()), this);
        slots[7] = new byte[2250];
        slots[8] = new byte[2250];
        break;
      case 211:
        CityLogic.setup((short) 211, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 223:
        CityLogic.setup((short) 223, 3, 0, -1, 2, 0, 0, -1, this);
        CityLogic.setParent(node, this);
        break;
      case 228:
        // Like the one-argument 228, slot 2 gets 50 FrameData entries, plus node in slot 9, depth
        // 3 and four four-entry arrays.
        CityLogic.setup((short) 228, 16, 0, -1, 1, 8, 0, -1, this);
        slots[2] = null;
        slots[2] = new FrameData[50];
        slots[15] = null;
        slots[14] = null;
        slots[13] = null;
        slots[12] = null;
        slots[9] = node;
        depth = 3;
        slots[15] = new short[4];
        slots[14] = new Node[4];
        slots[13] = new Node[4];
        slots[12] = new Node[4];
        break;
      case 241:
        CityLogic.setup((short) 241, 22, 6, 0, 4, 6, 0, -1, this);
        // A 241 appends block 126 like the one-argument 142 and 241 builds, but takes 22 slots and
        // keeps node in slot 21.
        NodeRewriter.appendBlock(126, this);
        slots[21] = node;
        break;
      case 244:
        CityLogic.setup((short) 244, 9, 5, 0, 2, 6, 0, -1, this);
        CityLogic.clearPending(this);
        slots[7] = node;
        // Entry 1 is set to 16384 and entry 0 to 131072 before slot 8 gets a 149.
        NodeRewriter.setIntEntry(1, 16384, this);
        NodeRewriter.setIntEntry(0, 131072, this);
        slots[8] = new Node(149);
        if (NodeRewriter.getOverlay(NodeRewriter.getCurrentContext()).flags == 0) {
          Node overlay = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
          Node root = CityLogic.cursorOf((Node) overlay.slots[3]);
          final int heightValue = CityLogic.getPrimaryValue(root);
          final int widthY = CityLogic.getValueOrDefault(root);
          // Two emits go to the overlay's slot 7: a primary value of 50 and a value-or-default of
          // 20 give 60, 30 with true, then 50, 20 with false.
          NodeRewriter.emitWithFlag(heightValue + 10, widthY + 10, 1, true, (Node) overlay.slots[7]);
          NodeRewriter.emitWithFlag(heightValue, widthY, 1, false, (Node) overlay.slots[7]);
        }
        break;
      default:
        // Any other type gives a 145 like the one-argument 145, but also placed under node through
        // replaceChild.
        CityLogic.setup((short) 145, 5, 5, 0, 0, -1, 0, -1, this);
        NodeRewriter.initDefaults(this);
        NodeRewriter.setPrimaryValue(2, (short) -1, this);
        CityLogic.replaceChild(node, this);
        break;
    }
  }

  public Node(Node node, byte kind, Node node1, Node node2) {
    // An 85 keeps node1 in slot 6 and node2 in slot 5, the reverse of their argument order, with
    // argCount 3 and short entry 0 at -1.
    CityLogic.setup((short) 85, 7, 1, 3, 2, 0, 0, -1, this);
    CityLogic.setParent(node, this);
    argCount = 3;
    this.kind = kind;
    NodeRewriter.setShortEntry(0, (short) -1, this);
    slots[5] = node2;
    slots[6] = node1;
  }

  public Node(Node node, int value, int type) {
    if (type != 62) {
      if (type != 208) {
        // Any type but 62 or 208 gives a 33 linked to node with the caller's value.
        CityLogic.setup((short) 33, 4, 0, -1, 2, 0, 0, -1, this);
        CityLogic.linkNode(node, value, this);
        return;
      }
      CityLogic.setup((short) 208, 6, 0, -1, 1, 0, 0, -1, this);
      // A 208 keeps node in slot 5, depth 2 and value in int 0.
      slots[5] = node;
      depth = 2;
      CityLogic.setInt(0, value, this);
      return;
    }
    CityLogic.setup((short) 62, 28, 6, 0, 3, 6, 0, -1, this);
    // A 62 starts from initFlags(value), sets entry 2 to 221, keeps node in slot 20 and zeroes
    // primary value 5.
    NodeRewriter.initFlags(value, this);
    slots[22] = null;
    NodeRewriter.setIntEntry(2, 221, this);
    slots[20] = node;
    NodeRewriter.setPrimaryValue(5, (short) 0, this);
    new Node(100);
    new Node(11);
    // The 78 and 121 in slots 15 and 14 become children, while the 104 in slot 26, built with
    // setFlag(false), is only stored.
    slots[15] = new Node(78);
    CityLogic.addChild((Node) slots[15], this);
    slots[14] = new Node(121);
    CityLogic.addChild((Node) slots[14], this);
    slots[26] = new Node(false, 104);
  }

  public Node(
      final Node caller,
      final Node node,
      final byte walkerType,
      final int type) {
    switch (type) {
      case 197:
        // All three branches call linkNodes the same way; 197 and 138 differ only in setup
        // numbers, and the default 43 also sets primary value 6 to 5.
        CityLogic.setup((short) 197, 6, 5, 0, 1, 1, 0, -1, this);
        NodeRewriter.linkNodes(caller, node, walkerType, this);
        break;
      case 138:
        CityLogic.setup((short) 138, 6, 5, 0, 2, 1, 0, -1, this);
        NodeRewriter.linkNodes(caller, node, walkerType, this);
        break;
      default:
        CityLogic.setup((short) 43, 6, 7, 0, 1, 1, 0, -1, this);
        NodeRewriter.linkNodes(caller, node, walkerType, this);
        NodeRewriter.setPrimaryValue(6, (short) 5, this);
    }
  }

  public Node(
      final Node node,
      final Layout layout,
      final Node node1,
      final short x,
      final short y,
      final short width,
      final short height,
      final byte align) {
    CityLogic.setup((short) 7, 7, 6, 0, 0, -1, 0, -1, this);
    NodeRewriter.initDefaults(this);
    // Like the one-argument 7, primary value 4 starts at 1; placement, quad, layout and link
    // follow in that order before the alignment check.
    NodeRewriter.setPrimaryValue(4, (short) 1, this);
    CityLogic.replaceChild(node, this);
    NodeRewriter.setQuad(x, y, width, height, this);
    CityLogic.setAttribute(layout, this);
    NodeRewriter.linkNode(node1, this);
    // When the stored primary value 2 (the alignment), read as a byte, differs from align, it is
    // replaced and the current context is painted again. Equal values leave the context untouched.
    if ((byte) NodeRewriter.getShortSlot0(2, this) != align) {
      NodeRewriter.setPrimaryValue(2, align, this);
      CityLogic.markDirty(true, NodeRewriter.getCurrentContext());
    }
  }

  public Node(final int i, final Node node, final byte b) {
    // An 18 keeps node in slot 1, i in int 0 and b in depth.
    CityLogic.setup((short) 18, 2, 0, -1, 1, 0, 0, -1, this);
    slots[1] = node;
    CityLogic.setInt(0, i, this);
    depth = b;
  }

  public Node(
      final Node node,
      final byte kind,
      final byte flags,
      final int i,
      final boolean flag,
      final boolean deferApply) {
    CityLogic.setup((short) 187, 2, 0, -1, 1, 0, 0, -1, this);
    // A 187 keeps node in slot 1, i in int 0 and the byte kind and flags; depth records flag as 1
    // or 0.
    slots[1] = node;
    this.kind = kind;
    this.flags = flags;
    CityLogic.setInt(0, i, this);
    depth = (short) (flag ? 1 : 0);
    // With deferApply false, a 187 applies its direction bonus at once and any other node has its
    // children's applied (as NodeRewriter.processChildren does). With deferApply true neither runs.
    if (!deferApply) {
      if (opcode == 187) {
        CityLogic.applyDirectionBonus(this);
        return;
      }
      NodeRewriter.processChildren(this);
    }
  }

  public Node(
      final Node node,
      final byte argCount,
      final boolean flag) {
    CityLogic.setup((short) 150, 4, 0, -1, 2, 0, 0, -1, this);
    // A 150 keeps argCount from the byte parameter and flag as kind, and slot 3 holds a 33 linked
    // to a fresh 149 with value -1.
    CityLogic.setParent(node, this);
    this.argCount = argCount;
    kind = (short) (flag ? 1 : 0);
    slots[3] = new Node(new Node(149), 33);
  }

  public Node(
      final Node parent,
      final byte count,
      final int x,
      final int y) {
    CityLogic.setup((short) 42, 4, 0, -1, 4, 0, 0, -1, this);
    // A 42 is filled by loadFromStore from parent, count and x, with true passed as its fourth
    // argument.
    NodeRewriter.loadFromStore(parent, count, x, true, this);
  }

  public Node(
      final Node node,
      final short code,
      final int state,
      final int param,
      final int type) {
    // 75 and 27 share one layout. 199 also resets value 0. Codes not listed get 8. Every branch
    // passes node, code, state and param to init.
    switch (type) {
      case 75:
        CityLogic.setup((short) 75, 6, 0, -1, 2, 2, 0, -1, this);
        // A 75 passes the caller's code, state and param to init, where the (Node, int) 75 passes
        // -1, 0 and 0.
        CityLogic.init(node, code, state, param, this);
        break;
      case 27:
        CityLogic.setup((short) 27, 6, 0, -1, 2, 2, 0, -1, this);
        CityLogic.init(node, code, state, param, this);
        break;
      case 199:
        CityLogic.setup((short) 199, 7, 1, 6, 4, 2, 0, -1, this);
        CityLogic.init(node, code, state, param, this);
        NodeRewriter.setSpriteValue(0, (short) 0, this);
        break;
      default:
        CityLogic.setup((short) 8, 8, 1, 6, 3, 2, 0, -1, this);
        CityLogic.init(node, code, state, param, this);
        break;
    }
  }
}
