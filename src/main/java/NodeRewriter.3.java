public final class NodeRewriter {

  /**
   * Rewrites a node in place according to its opcode. It fills slots from CityLogic lookups and
   * recurses into child nodes held in slots. Every slot cast must match what the opcode stores
   * there, or a ClassCastException is thrown.
   */
  public static void rewrite(Node node) {
    switch (node.opcode) {
      case 9:
        // When finished is set, the child in slot 1 is not rewritten at all. The other flag checks
        // below skip their whole case in the same way.
        if (CityLogic.finished)
          break;
        rewrite((Node) node.slots[1]);
        break;
      case 10:
      case 36:
        rewrite((Node) node.slots[3]);
        rewrite((Node) node.slots[5]);
        break;
      case 12:
        if (CityLogic.visible)
          break;
        // The child is rewritten only when visible is false and checkReady accepts the node.
        if (checkReady(node))
          rewrite((Node) node.slots[1]);
        break;
      case 16:
        CityLogic.assignChildAlt(node);
        break;
      case 21: {
          if (CityLogic.cancelled)
            break;
          // scanTable reads the data behind slot 9 and updateAndNotify uses slot 8. Both slots are
          // nulled only afterwards, so a second pass over the same node finds them null.
          scanTable((byte[]) CityLogic.getObject(0, (Node) node.slots[9]), node);
          Node current = getFooter(getCurrentContext());
          CityLogic.updateAndNotify((Node) node.slots[8], current);
          node.slots[9] = null;
          node.slots[8] = null;
        }
        break;
      case 23:
      case 48:
        CityLogic.initLinks(node);
        break;
      case 30: {
          CityLogic.unlinkNode(node);
          setOperand((Node) CityLogic.getObject(2, (Node) node.slots[4]), (Node) node.slots[13]);
          Node o1 = (Node) CityLogic.getObject(14, (Node) node.slots[4]);
          Node walkTarget = (Node) node.slots[11];
          walkTarget.slots[3] = o1;
          // Following the same pattern as cases 53, 133 and 153, the object is first visited
          // against slot 2 of the node in slot 10, and only then stored into slot 2 of the node in
          // slot 12.
          Node o2 = (Node) CityLogic.getObject(15, (Node) node.slots[4]);
          Node walkVal = (Node) node.slots[10];
          walkVal = (Node) walkVal.slots[2];
          visitNode(o2, walkVal);
          Node walkTarget2 = (Node) node.slots[12];
          walkTarget2.slots[2] = o2;
          Node o3 = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          node.slots[14] = o3;
        }
        break;
      case 38: {
          releaseChildren3(node);
          node.slots[11] = (Node) CityLogic.getObject(0, (Node) node.slots[10]);
          node.slots[13] = (Node) CityLogic.getObject(2, (Node) node.slots[10]);
          node.slots[15] = (Node) CityLogic.getObject(5, (Node) node.slots[10]);
          Node l180 = (Node) node.slots[10];
          // The value from getShortSlot0 is cast to byte before the offset is added, so only its
          // low 8 bits count, as a signed value. A value of 3 reads index 10, while 200 becomes
          // -56 and gives index -49.
          Node l182 = (Node) CityLogic.getObject(7 + (byte) getShortSlot0(6, node), l180);
          Node l184 = (Node) node.slots[15];
          Node newNode = new Node(l182, 163);
          linkNode(newNode, l184);
          Node l188 = (Node) CityLogic.getObject(6, (Node) node.slots[10]);
          attachChild(l188, (Node) node.slots[14]);
          Node l190 = (Node) CityLogic.getObject(1, (Node) node.slots[10]);
          setOperand(l190, (Node) node.slots[14]);
          node.slots[16] = l190;
        }
        break;
      case 41:
        CityLogic.initCollections(node);
        break;
      case 44:
      case 93:
      case 139:
      case 215:
        hasLinkedChild(node);
        break;
      case 45:
      case 174:
      case 220:
        CityLogic.assignChild(node);
        break;
      case 46:
        initSlots(node);
        break;
      case 53: {
          CityLogic.assignChild(node);
          Node a6 = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          setOperand(a6, (Node) node.slots[12]);
          a6 = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          attachChild(a6, (Node) node.slots[12]);
          a6 = (Node) CityLogic.getObject(8, (Node) node.slots[4]);
          Node v3 = (Node) node.slots[10];
          v3.slots[3] = a6;
          a6 = (Node) CityLogic.getObject(9, (Node) node.slots[4]);
          v3 = (Node) node.slots[9];
          v3 = (Node) v3.slots[2];
          // Here the node in slot 9 provides the slot 2 value that is visited, and the result is
          // stored into the node in slot 11.
          visitNode(a6, v3);
          v3 = (Node) node.slots[11];
          v3.slots[2] = a6;
        }
        break;
      case 54:
      case 84: {
          Asset asset = (Asset) CityLogic.getObject(0, (Node) node.slots[2]);
          node.slots[0] = asset;
        }
        break;
      case 62: {
          Node source = (Node) node.slots[10];
          initNodes(node);
          node.slots[19] = (Node) CityLogic.getObject(2, source);
          node.slots[23] = (Node) CityLogic.getObject(4, source);
          node.slots[25] = (Node) CityLogic.getObject(3, source);
          node.slots[18] = (Node) CityLogic.getObject(5, source);
          node.slots[24] = (Node) CityLogic.getObject(6, source);
          node.slots[27] = (Node) CityLogic.getObject(7, source);
          node.slots[21] = (Node) CityLogic.getObject(8, source);
          Node node9 = (Node) CityLogic.getObject(0, (Node) node.slots[17]);
          Node left50 = (Node) node.slots[25];
          linkNode(new Node(node9, 163), left50);
        }
        break;
      case 66: {
          CityLogic.initPair(node);
          Node ov = getOverlay(getCurrentContext());
          setIntEntry(2, CityLogic.getTableInt(5, ov), node);
          // A table value of -1 counts as unset. Only in that case does entry 2 get the value 20,
          // and table slot 5 is then written from getIntSlot6(2, node), so later passes take the
          // first branch.
          boolean bool = false;
          if (CityLogic.getTableInt(5, ov) != -1)
            bool = true;
          if (!bool) {
            setIntEntry(2, 20, node);
            CityLogic.setIntAt(5, getIntSlot6(2, node), ov);
          }
        }
        break;
      // These opcodes are listed with an empty body so that they are left untouched instead of
      // reaching the default unlink.
      case 68:
      case 110:
      case 121:
        break;
      case 73: {
          FrameData frameData4 = (FrameData) CityLogic.getObject(3, (Node) node.slots[3]);
          node.slots[1] = frameData4;
        }
        break;
      case 74: {
          initNodes(node);
          Node a15 = (Node) CityLogic.getObject(2, (Node) node.slots[10]);
          node.slots[20] = a15;
          a15 = (Node) CityLogic.getObject(3, (Node) node.slots[10]);
          node.slots[26] = a15;
          a15 = (Node) CityLogic.getObject(4, (Node) node.slots[10]);
          node.slots[25] = a15;
          a15 = (Node) CityLogic.getObject(5, (Node) node.slots[10]);
          node.slots[22] = a15;
          // The arrays in slots 21, 27, 19, 18, 24, 17 and 23 are filled, not created, and must
          // already exist. Their ranges are 7..9, 13..21, 22..30, 31..36, 37..42, 43..48 and
          // 49..51 respectively.
          for (int index1 = 0; index1 < 3; ++index1) {
            ((Node[]) node.slots[21])[index1] = (Node) CityLogic.getObject(7 + index1, (Node) node.slots[10]);
          }
          for (int index1 = 0; index1 < 9; ++index1) {
            ((Node[]) node.slots[27])[index1] = (Node) CityLogic.getObject(13 + index1, (Node) node.slots[10]);
            ((Node[]) node.slots[19])[index1] = (Node) CityLogic.getObject(22 + index1, (Node) node.slots[10]);
          }
          for (int index1 = 0; index1 < 6; ++index1) {
            ((Node[]) node.slots[18])[index1] = (Node) CityLogic.getObject(31 + index1, (Node) node.slots[10]);
          }
          a15 = (Node) CityLogic.getObject(10, (Node) node.slots[10]);
          node.slots[14] = a15;
          a15 = (Node) CityLogic.getObject(11, (Node) node.slots[10]);
          node.slots[15] = a15;
          for (int index1 = 0; index1 < 6; ++index1) {
            ((Node[]) node.slots[24])[index1] = (Node) CityLogic.getObject(37 + index1, (Node) node.slots[10]);
            ((Node[]) node.slots[17])[index1] = (Node) CityLogic.getObject(43 + index1, (Node) node.slots[10]);
          }
          for (int index1 = 0; index1 < 3; ++index1) {
            ((Node[]) node.slots[23])[index1] = (Node) CityLogic.getObject(49 + index1, (Node) node.slots[10]);
          }
          // Index 6 is read last and attached to slot 13, which this case does not assign itself.
          attachChild((Node) CityLogic.getObject(6, (Node) node.slots[10]), (Node) node.slots[13]);
        }
        break;
      case 76: {
          // When locked is set the whole case is skipped, including releaseChildren3, so every
          // slot keeps its earlier value.
          if (CityLogic.locked)
            break;
          releaseChildren3(node);
          Node source = (Node) node.slots[10];
          node.slots[32] = (Node) CityLogic.getObject(0, source);
          node.slots[20] = (Node) CityLogic.getObject(2, source);
          node.slots[34] = (Node) CityLogic.getObject(1, source);
          node.slots[23] = (Node) CityLogic.getObject(4, source);
          node.slots[12] = (Node) CityLogic.getObject(6, source);
          node.slots[33] = (Node) CityLogic.getObject(7, source);
          node.slots[22] = (Node) CityLogic.getObject(13, source);
          node.slots[14] = (Node) CityLogic.getObject(24, source);
          for (int i = 0; i < 5; i++) {
            ((Node[]) node.slots[29])[i] = (Node) CityLogic.getObject(8 + i, source);
          }
          for (int i = 0; i < 4; i++) {
            // Row i, column j reads index 25 + i*5 + j. This covers 25..44, where i = 3 and j = 4
            // gives 44, and it ends just before index 45 is read into slot 11.
            for (int j = 0; j < 5; j++) {
              ((Node[][]) node.slots[17])[i][j] = (Node) CityLogic.getObject(25 + i * 5 + j, source);
            }
          }
          node.slots[13] = (Node) CityLogic.getObject(14, source);
          // Indices 15..23 are split three ways: 15 + i, 18 + i and 21 + i for i from 0 to 2.
          for (int i = 0; i < 3; i++) {
            ((Node[]) node.slots[35])[i] = (Node) CityLogic.getObject(15 + i, source);
            ((Node[]) node.slots[16])[i] = (Node) CityLogic.getObject(18 + i, source);
            ((Node[]) node.slots[15])[i] = (Node) CityLogic.getObject(21 + i, source);
          }
          node.slots[11] = (Node) CityLogic.getObject(45, source);
          node.slots[31] = (Node) CityLogic.getObject(5, source);
          // Slot 36 holds a short[], not a Node, so anything reading it must cast it to that type.
          short[] shorts = (short[]) CityLogic.getObject(47, source);
          node.slots[36] = shorts;
          node.slots[24] = (Node) CityLogic.getObject(50, source);
          node.slots[25] = (Node) CityLogic.getObject(49, source);
          node.slots[26] = (Node) CityLogic.getObject(48, source);
          // Slot 21 is not assigned in this case, so it must already hold the operand before this
          // call.
          setOperand((Node) node.slots[32], (Node) node.slots[21]);
        }
        break;
      case 78: {
          FrameData a14 = (FrameData) CityLogic.getObject(0, (Node) ((Node) node.slots[2]).slots[1]);
          node.slots[0] = a14;
        }
        break;
      case 79: {
          // The array is sized from getIntSlot6(1, node), and the loop below re-reads that count
          // on each iteration, so the two must agree. With a count of 3 it reads indices 15..17,
          // just below the range starting at 18.
          Node[] entries = new Node[getIntSlot6(1, node)];
          node.slots[7] = entries;
          Node source = (Node) ((Node) node.slots[14]).slots[1];
          for (int i = 0; i < getIntSlot6(1, node); i++) {
            ((Node[]) node.slots[7])[i] = (Node) CityLogic.getObject(15 + i, source);
          }
          // The arrays in slots 10 and 16 are filled, not created, so they must already hold at
          // least getIntSlot6(2, node) and getIntSlot6(4, node) entries.
          for (int i = 0; i < getIntSlot6(2, node); i++) {
            ((Node[]) node.slots[10])[i] = (Node) CityLogic.getObject(18 + i, source);
          }
          for (int i = 0; i < getIntSlot6(4, node); i++) {
            ((Node[]) node.slots[16])[i] = (Node) CityLogic.getObject(24 + i, source);
          }
          node.slots[15] = (Node) CityLogic.getObject(32, source);
          for (int i = 0; i < 3; i++) {
            ((Node[]) node.slots[9])[i] = (Node) CityLogic.getObject(28 + i, source);
          }
          node.slots[8] = (Node) CityLogic.getObject(33, source);
          node.slots[17] = (Node) CityLogic.getObject(34, source);
          // Slot 17 must be set before slot 18 is built from it. The new node gets a
          // back-reference to this node in its slot 1, with int 1 set to 3000 and int 0 set to 0.
          node.slots[18] = new Node((Node) node.slots[17], 33);
          CityLogic.setInt(1, 3000, (Node) node.slots[18]);
          Node timer = (Node) node.slots[18];
          timer.slots[1] = node;
          CityLogic.setInt(0, 0, timer);
          for (int i = 0; i < 5; i++) {
            ((Node[]) node.slots[11])[i] = (Node) CityLogic.getObject(35 + i, source);
          }
          for (int i = 0; i < 5; i++) {
            ((Node[]) node.slots[12])[i] = (Node) CityLogic.getObject(40 + i, source);
          }
          for (int i = 0; i < 2; i++) {
            ((Node[]) node.slots[13])[i] = (Node) CityLogic.getObject(45 + i, source);
          }
          node.slots[19] = (Node) CityLogic.getObject(31, (Node) ((Node) node.slots[14]).slots[1]);
          // The previous node in slot 20 has its slots cleared before it is replaced, so a
          // repeated rewrite leaves no populated leftover behind.
          if (((Node) node.slots[20]) != null) {
            clearSlots((Node) node.slots[20]);
            node.slots[20] = null;
          }
          node.slots[20] = new Node((Node) node.slots[19], 108);
        }
        break;
      case 80: {
          if (CityLogic.paused2)
            break;

          hasLinkedChild(node);
          Asset left = (Asset) CityLogic.getObject(14, (Node) node.slots[4]);
          Node obj23 = (Node) node.slots[14];
          Node val23 = getCurrentContext();
          val23 = getStatusPanel(val23);
          val23 = getPrimaryTarget(val23);
          val23 = CityLogic.getSibling(val23);

          // Slot 10 of the child in slot 14 is set before the recursive call. That child's own
          // rewrite, which in many cases reads slot 10 as its source, then sees the new node.
          Node var24 = new Node(val23, (Node) obj23.slots[7], left);
          obj23.slots[10] = var24;

          // The recursion happens between building the child's node and reading index 50, so that
          // read comes after the child is rewritten.
          rewrite((Node) node.slots[14]);
          descendToOperand((Node) node.slots[12]);

          Node val19 = (Node) CityLogic.getObject(50, (Node) node.slots[4]);
          node.slots[20] = val19;
        }
        break;
      case 82: {
          CityLogic.unlinkNode(node);
          node.slots[14] = (Node) CityLogic.getObject(9, (Node) node.slots[4]);
          Node val8 = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          node.slots[11] = (Node) CityLogic.getObject(6, (Node) node.slots[4]);
          setOperand(val8, (Node) node.slots[12]);
          ((Node) node.slots[9]).slots[3] = val8;
        }
        break;
      case 87:
      case 235:
        hasLinkedChild(node);
        break;
      case 90: {
          Node source = (Node) ((Node) node.slots[0]).slots[1];
          node.slots[1] = new Node((Node) CityLogic.getObject(1, source), 33);
          node.slots[2] = (Node) CityLogic.getObject(0, source);
          boolean b4 = false;
          // Direction 5 selects the variant passed to applyState. Cases 96 and 216 make the same
          // check.
          if (getDirection((Node) getCurrentContext().slots[19]) == 5)
            b4 = true;
          applyState(b4, node);
        }
        break;
      case 92: {
          for (int index1 = 0; index1 < 7; ++index1) {
            ((Node[]) node.slots[1])[index1] = (Node) CityLogic.getObject(0 + index1, (Node) node.slots[3]);
          }
          Node i6 = (Node) CityLogic.getObject(7, (Node) node.slots[3]);
          node.slots[0] = i6;
        }
        break;
      case 95: {
          CityLogic.unlinkNode(node);
          Node a13 = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          setOperand(a13, (Node) node.slots[11]);
          attachChild((Node) CityLogic.getObject(3, (Node) node.slots[4]), (Node) node.slots[11]);
          Node a16 = (Node) node.slots[10];
          a16.slots[3] = a13;
        }
        break;
      case 96: {
          hasLinkedChild(node);
          Node target = (Node) CityLogic.getObject(1, (Node) node.slots[4]);
          Asset asset;
          // Index 3 is used for direction 5 and index 2 for every other direction.
          if (getDirection((Node) getCurrentContext().slots[19]) == 5)
            asset = (Asset) CityLogic.getObject(3, (Node) node.slots[4]);
          else
            asset = (Asset) CityLogic.getObject(2, (Node) node.slots[4]);
          CityLogic.applyAsset(asset, target);
        }
        break;
      case 97:
        // The children in slots 6, 12 and 8 are rewritten, in that order, before any value is read
        // from slot 14.
        rewrite((Node) node.slots[6]);
        rewrite((Node) node.slots[12]);
        rewrite((Node) node.slots[8]);
        node.slots[19] = (Node) CityLogic.getObject(1, (Node) node.slots[14]);
        node.slots[15] = (Node) CityLogic.getObject(2, (Node) node.slots[14]);
        node.slots[18] = (Node) CityLogic.getObject(48, (Node) node.slots[14]);
        node.slots[17] = (Node) CityLogic.getObject(49, (Node) node.slots[14]);
        break;
      case 111:
        for (int i = 0; i < 5; i++)
          ((Asset[]) node.slots[4])[i] = (Asset) CityLogic.getObject(0 + i, (Node) node.slots[8]);
        break;
      case 115:
        initNodes(node);
        break;
      case 124: {
          releaseChildren3(node);
          Node i6 = (Node) CityLogic.getObject(51, (Node) node.slots[10]);
          node.slots[11] = i6;
          i6 = (Node) CityLogic.getObject(52, (Node) node.slots[10]);
          node.slots[12] = i6;
          i6 = (Node) CityLogic.getObject(54, (Node) node.slots[10]);
          node.slots[15] = i6;
          i6 = (Node) CityLogic.getObject(53, (Node) node.slots[10]);
          node.slots[13] = i6;
          setOperand((Node) node.slots[12], (Node) node.slots[14]);
        }
        break;
      case 133: {
          CityLogic.unlinkNode(node);
          Node obj = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          Node ev0 = (Node) node.slots[13];
          setOperand(obj, ev0);
          obj = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          Node v = (Node) node.slots[11];
          v.slots[3] = obj;

          obj = (Node) CityLogic.getObject(4, (Node) node.slots[4]);
          v = (Node) node.slots[10];
          v = (Node) v.slots[2];

          visitNode(obj, v);
          v = (Node) node.slots[12];
          v.slots[2] = obj;
        }
        break;
      case 142:
      case 241:
        CityLogic.initPair(node);
        break;
      case 152: {
          Node a2p = (Node) CityLogic.getObject(0, (Node) ((Node) node.slots[1]).slots[1]);
          ((Node[]) node.slots[0])[0] = a2p;
          a2p = (Node) CityLogic.getObject(1, (Node) ((Node) node.slots[1]).slots[1]);
          ((Node[]) node.slots[0])[1] = a2p;
        }
        break;
      case 153: {
          CityLogic.unlinkNode(node);
          Node a = (Node) CityLogic.getObject(3, (Node) node.slots[4]);
          setOperand(a, (Node) node.slots[13]);
          a = (Node) CityLogic.getObject(4, (Node) node.slots[4]);
          attachChild(a, (Node) node.slots[13]);
          a = (Node) CityLogic.getObject(6, (Node) node.slots[4]);
          ((Node) node.slots[11]).slots[3] = a;
          a = (Node) CityLogic.getObject(8, (Node) node.slots[4]);
          Node val3 = (Node) node.slots[10];
          val3 = (Node) val3.slots[2];
          visitNode(a, val3);
          ((Node) node.slots[12]).slots[2] = a;
        }
        break;
      case 155: {
          releaseChildren3(node);
          node.slots[11] = (Node) CityLogic.getObject(3, (Node) node.slots[10]);
          for (int l = 0; l < 8; ++l) {
            ((Node[]) node.slots[13])[l] = (Node) CityLogic.getObject(4 + l, (Node) node.slots[10]);
          }
          Node left3p = (Node) CityLogic.getObject(12, (Node) node.slots[10]);
          Node right3p = (Node) CityLogic.getObject(13, (Node) node.slots[10]);
          node.slots[12] = right3p;
          node.slots[14] = new Node(left3p, 300, 33);
        }
        break;
      case 167:
        releaseChildren3(node);
        break;
      case 173: {
          CityLogic.initLinks(node);
          Node obj = (Node) CityLogic.getObject(48, (Node) node.slots[4]);
          node.slots[14] = obj;
        }
        break;
      case 176: {
          CityLogic.initCollections(node);
          Node a = (Node) CityLogic.getObject(15, (Node) node.slots[10]);
          node.slots[19] = a;
          a = (Node) CityLogic.getObject(20, (Node) node.slots[10]);
          node.slots[23] = a;
          a = (Node) CityLogic.getObject(21, (Node) node.slots[10]);
          node.slots[21] = a;
        }
        break;
      case 177: {
          CityLogic.initCollections(node);
          Node n2 = (Node) CityLogic.getObject(17, (Node) node.slots[10]);
          node.slots[19] = n2;
          n2 = (Node) CityLogic.getObject(19, (Node) node.slots[10]);
          node.slots[23] = n2;
          for (int index1 = 0; index1 < 8; ++index1) {
            ((FrameData[]) node.slots[21])[index1] = (FrameData) CityLogic.getObject(4 + index1, (Node) node.slots[10]);
          }
          // This loop runs exactly once and reads only index 14 into element 0.
          for (int index1 = 0; index1 < 1; ++index1) {
            ((FrameData[]) node.slots[20])[index1] = (FrameData) CityLogic.getObject(14 + index1, (Node) node.slots[10]);
          }
        }
        break;
      case 181:
        CityLogic.initHandles(node);
        break;
      case 189:
        rewrite((Node) node.slots[6]);
        break;
      case 192: {
          FrameData frame = (FrameData) CityLogic.getObject(0, (Node) ((Node) node.slots[4]).slots[1]);
          node.slots[1] = frame;
          Resource resource = (Resource) CityLogic.getObject(12, (Node) ((Node) node.slots[5]).slots[1]);
          node.slots[3] = resource;
        }
        break;
      case 193: {
          CityLogic.initHandles(node);
          // The previous node in slot 8 is cleared in the same way before slot 7 is wrapped into a
          // new one.
          if (((Node) node.slots[8]) != null) {
            clearSlots((Node) node.slots[8]);
            node.slots[8] = null;
          }
          Node n = new Node(((Node) node.slots[7]), 108);
          node.slots[8] = n;
        }
        break;
      case 195:
        if (CityLogic.dirty)
          break;
        rewrite((Node) node.slots[5]);
        rewrite((Node) node.slots[3]);
        break;
      case 198: {
          // Indices 0..49 go into the array in slot 1, which needs at least 50 entries. Index 50
          // goes to slot 0 separately.
          for (int i = 0; i < 50; i++)
            ((Node[]) node.slots[1])[i] = (Node) CityLogic.getObject(i, (Node) node.slots[4]);
          Node last = (Node) CityLogic.getObject(50, (Node) node.slots[4]);
          node.slots[0] = last;
        }
        break;
      case 201: {
          Node a5 = (Node) CityLogic.getObject(0, (Node) ((Node) node.slots[4]).slots[1]);
          node.slots[6] = a5;
          Node val5 = (Node) ((Node) node.slots[3]).slots[1];
          Resource first = (Resource) CityLogic.getObject(6, val5);
          node.slots[1] = first;
          Resource second = (Resource) CityLogic.getObject(9, val5);
          node.slots[2] = second;
        }
        break;
      case 208: {
          Node a4 = (Node) CityLogic.getObject(5, (Node) ((Node) node.slots[2]).slots[1]);
          node.slots[1] = a4;
        }
        break;
      case 210: {
          if (CityLogic.paused)
            break;
          rewrite((Node) node.slots[6]);
          for (int index1 = 0; index1 < 8; ++index1) {
            ((Asset[]) node.slots[10])[index1] = (Asset) CityLogic.getObject(1 + index1, (Node) node.slots[19]);
          }
          Node obj28 = (Node) CityLogic.getObject(18, (Node) node.slots[19]);
          node.slots[22] = obj28;
          obj28 = (Node) CityLogic.getObject(10, (Node) node.slots[19]);
          node.slots[14] = obj28;
          obj28 = (Node) CityLogic.getObject(11, (Node) node.slots[19]);
          node.slots[15] = obj28;
          FrameData fd4 = (FrameData) CityLogic.getObject(21, (Node) node.slots[19]);
          node.slots[11] = fd4;
          obj28 = (Node) CityLogic.getObject(12, (Node) node.slots[19]);
          node.slots[23] = obj28;
          obj28 = (Node) CityLogic.getObject(13, (Node) node.slots[19]);
          node.slots[21] = obj28;
          obj28 = (Node) CityLogic.getObject(14, (Node) node.slots[19]);
          node.slots[20] = obj28;
        }
        break;
      case 216: {
          boolean bool3 = false;
          if (getDirection((Node) getCurrentContext().slots[19]) == 5)
            bool3 = true;

          setSource(bool3, node);
        }
        break;
      case 224:
        hasLinkedChild(node);
        rewrite((Node) node.slots[10]);
        for (int i = 0; i < 3; i++)
          ((Node[]) node.slots[13])[i] = (Node) CityLogic.getObject(15 + i, (Node) node.slots[4]);
        break;
      case 227: {
          CityLogic.unlinkNode(node);
          Node val6 = (Node) node.slots[4];
          Node a = (Node) CityLogic.getObject(1, val6);
          node.slots[16] = a;
          a = (Node) CityLogic.getObject(2, val6);
          node.slots[14] = a;
          a = (Node) CityLogic.getObject(11, val6);
          node.slots[12] = a;
          a = (Node) CityLogic.getObject(12, val6);
          node.slots[13] = a;
          a = (Node) CityLogic.getObject(13, val6);
          node.slots[19] = a;
          a = (Node) CityLogic.getObject(14, val6);
          node.slots[15] = a;
          a = (Node) CityLogic.getObject(16, val6);
          node.slots[23] = a;
          a = (Node) CityLogic.getObject(15, val6);
          node.slots[24] = a;
          // Each pass reads one FrameData from 3 + i and three nodes from 17 + 3*i, 17 + 3*i + 1
          // and 17 + 3*i + 2. For example, i = 0 reads 17..19 and i = 7 reads 38..40. Element 8 of
          // each array then comes from indices 41..44, so all four arrays need at least 9 entries.
          for (int i = 0; i < 8; ++i) {
            ((FrameData[]) node.slots[11])[i] = (FrameData) CityLogic.getObject(3 + i, val6);
            ((Node[]) node.slots[22])[i] = (Node) CityLogic.getObject(17 + 3 * i, val6);
            ((Node[]) node.slots[21])[i] = (Node) CityLogic.getObject(17 + 3 * i + 1, val6);
            ((Node[]) node.slots[20])[i] = (Node) CityLogic.getObject(17 + 3 * i + 2, val6);
          }
          ((FrameData[]) node.slots[11])[8] = (FrameData) CityLogic.getObject(41, val6);
          ((Node[]) node.slots[22])[8] = (Node) CityLogic.getObject(42, val6);
          ((Node[]) node.slots[21])[8] = (Node) CityLogic.getObject(43, val6);
          ((Node[]) node.slots[20])[8] = (Node) CityLogic.getObject(44, val6);
          a = (Node) CityLogic.getObject(45, val6);
          setOperand(a, (Node) node.slots[17]);
          // This must run after all nine entries of slot 22 are filled, because it is passed a
          // count of 9.
          setArrays((Node[]) node.slots[22], 9, (Node) node.slots[16], 7, (Node) node.slots[17]);
          a = (Node) CityLogic.getObject(46, val6);
          ((Node) node.slots[9]).slots[3] = a;
          a = (Node) CityLogic.getObject(47, val6);
          a = new Node(a, 1680, 33);
          node.slots[25] = a;
        }
        break;
      case 228:
        initSlots(node);
        break;
      case 230: {
          CityLogic.unlinkNode(node);
          node.slots[13] = (Node) CityLogic.getObject(1, (Node) node.slots[4]);
          node.slots[12] = (Node) CityLogic.getObject(2, (Node) node.slots[4]);
          Node template = (Node) CityLogic.getObject(4, (Node) node.slots[4]);
          // Each of the six entries is a new node from the same template, with " - " appended
          // first and then the text at 5 + i*2. Slot 15 gets the following index, so i = 5 uses 15
          // and 16, just before 17 and 18 are read below.
          for (int i = 0; i < 6; i++) {
            Node entry = new Node(template, 163);
            CityLogic.appendText(CityLogic.fromString(" - "), entry);
            CityLogic.appendText((Node) CityLogic.getObject(5 + i * 2, (Node) node.slots[4]), entry);
            CityLogic.bindText(entry, ((Node[]) node.slots[16])[i]);
            ((Node[]) node.slots[15])[i] = (Node) CityLogic.getObject(5 + i * 2 + 1, (Node) node.slots[4]);
          }
          setOperand((Node) CityLogic.getObject(3, (Node) node.slots[4]), (Node) node.slots[14]);
          Node val4 = (Node) CityLogic.getObject(17, (Node) node.slots[4]);
          ((Node) node.slots[10]).slots[3] = val4;
          Node val5 = (Node) CityLogic.getObject(18, (Node) node.slots[4]);
          visitNode(val5, (Node) ((Node) node.slots[9]).slots[2]);
          ((Node) node.slots[11]).slots[2] = val5;
          // This runs last so that all six entries of slot 16 are already bound.
          setArrays((Node[]) node.slots[16], 6, (Node) node.slots[13], 0, (Node) node.slots[14]);
        }
        break;
      case 237: {
          CityLogic.assignChild(node);
          Node source = (Node) node.slots[4];
          node.slots[11] = (Node) CityLogic.getObject(1, source);
          Node val3 = (Node) CityLogic.getObject(2, source);
          setOperand(val3, (Node) node.slots[12]);
          ((Node) node.slots[10]).slots[3] = val3;
        }
        break;
      case 239: {
          releaseChildren3(node);
          Node val = (Node) node.slots[10];
          // The index read into slot 13 comes from getIntSlot6(2, node) rather than being fixed,
          // so that value must be a valid index into the source.
          Node i6 = (Node) CityLogic.getObject(getIntSlot6(2, node), val);
          node.slots[13] = i6;
          i6 = (Node) CityLogic.getObject(1, val);
          node.slots[14] = i6;
          i6 = (Node) CityLogic.getObject(0, val);
          node.slots[11] = i6;
          Node o = (Node) node.slots[12];
          setOperand((Node) node.slots[11], o);
        }
        break;
      case 240: {
          node.slots[12] = (Node) CityLogic.getObject(2, (Node) node.slots[9]);
          node.slots[7] = (Node) CityLogic.getObject(3, (Node) node.slots[9]);
          node.slots[6] = (Node) CityLogic.getObject(5, (Node) node.slots[9]);
          for (int i = 0; i < 12; i++) {
            ((Node[]) node.slots[10])[i] = (Node) CityLogic.getObject(6 + i, (Node) node.slots[9]);
          }
          node.slots[11] = (Node) CityLogic.getObject(1, (Node) node.slots[9]);
          node.slots[15] = (Node) CityLogic.getObject(0, (Node) node.slots[9]);
          // Slot 15 is assigned just above, so the visit sees the freshly read node.
          visitNode(node, (Node) node.slots[15]);
          node.slots[14] = (Node) CityLogic.getObject(4, (Node) node.slots[9]);
          Node last = (Node) CityLogic.getObject(18, (Node) node.slots[9]);
          ((Node) node.slots[13]).slots[3] = last;
        }
        break;
      // Any opcode without its own case is unlinked. A new opcode therefore needs a case here, or
      // its nodes are unlinked on their first pass.
      default:
        CityLogic.unlinkNode(node);
        break;
    }
  }
}
