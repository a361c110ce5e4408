public final class CityLogic {
   public static Node activeTask;
   public static boolean paused;
   public static boolean enabled = true;
   public static Settings renderer;
   public static simcitysocieties city;
   public static boolean dirty;
   public static int[] table;
   public static boolean dirty2;
   public static boolean paused2;
   public static boolean dirty3;
   public static simcitysocieties activeApp;
   public static int count;
   public static boolean flagZ;

   public static int copyStreamBytes(Node node, int length, byte[] buffer, int offset) {
      NodeRewriter.readStream(buffer, offset, length, (Node)node.slots[2]);
	   return length + offset;
   }

   private static short[] copyShorts(short[] source, short[] target) {
      target[0] = source[0];
      target[1] = source[1];
      target[2] = source[2];
      target[3] = source[3];
	   return target;
   }

   public static boolean overlapsView(FrameData frame, int index, Node view, int x, int y) {
      x += NodeRewriter.getEntryHigh(index, frame);
      y += getShortAt(index, frame);
      // Right and bottom edges are inclusive. For example, x 10 with width 4 ends at 13.
      int right = x + NodeRewriter.getEntryLow(index, frame) - 1;
      int bottom = y + getShortAt2(index, frame) - 1;
      // All bounds are inclusive, so rectangles sharing only an edge still count as overlapping.
      return x <= NodeRewriter.getEndIndex(view) && y <= NodeRewriter.getSpan(view) && right >= getShortC(view) && bottom >= getShortA(view);
   }

   public static void clearOverlay(Node node) {
      if (paused2) {
         return;
      }

      if ((Node)node.slots[9] != null) {
         NodeRewriter.removeChild2((Node)node.slots[9], node);
         resetCounters((Node)node.slots[9]);
         // Nulling the slot makes a repeated call do nothing.
         node.slots[9] = null;
      }
   }

   public static void applyFlag(boolean value, Node node) {
      if (node.opcode != 212) {
         applyFlag(value, (Node)node.slots[2]);
      } else {
         setFlag(value, ((Node[])node.slots[2])[1]);
      }
   }

   public static void incrementByteAt(int code, byte group, Node node) {
      Node block = selectBlock(code, group, node);
      // The block is chosen from the raw code before normalizing it.
      code = normalizeCode(code);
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
      NodeRewriter.closeChain(((Node[])node.slots[2])[1]);
   }

   public static short randomShort(short min, short max) {
      // An empty range returns early without advancing the shared seed.
      if (max == min) {
         return min;
      }

      // linear congruential step on the shared seed
      int seed = NodeRewriter.getIntSlot0(0, activeTask) * 214013 + 2531011;
      setInt(0, seed, activeTask);
      // Keeps bits 16 to 30 of the new seed, giving 0 to 32767, then folds it into the inclusive
      // range. For example, min 2 and max 5 use modulo 4 and return 2 to 5.
      return (short)(min + (seed >> 16 & 32767) % (max - min + 1));
   }

   public static void releaseEntries(Node node, int amount) {
      if (dirty3) {
         return;
      }

      for (int i = 0; i < amount; i++) {
         // Walks from the last child backwards, so i 0 is index countLocals - 1.
         Task task = NodeRewriter.getChildAt(NodeRewriter.countLocals(node) - i - 1, node);
         if (task.target != null) {
            setBit24(true, task);
         }
      }
   }

   public static int computeIndex(Node node) {
      int value = node.flags;
      // Subtraction binds tighter than the shift, so this is (flags - (priority - 1)) * 8. For
      // example, flags 3, priority 2 and depth 4 give 16 + 3 = 19.
      int shifted = value - (NodeRewriter.getPriority(node) - 1) << 3;
      value = node.depth;
      return shifted + (value - (NodeRewriter.getPriority(node) - 1));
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
      return hasUnlockedTile(node.kind, 7 + offset, (Node)node.slots[4]);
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
      Node table = (Node)node.slots[4];
      byte mode;
      // Any result other than 0, 1 or 2 maps to mode 4, so mode 3 is never returned.
      switch(addEntry(NodeRewriter.getCode(node), 12, table)) {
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
      if (flagZ) {
         return;
      }

      for (int i = 0; i < NodeRewriter.getIntSlot6(2, node); i++) {
         ((Node[])node.slots[27])[i] = null;
      }

      node.slots[27] = null;
      NodeRewriter.setIntEntry(2, 0, node);
   }
}
