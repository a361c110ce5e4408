/**
 * Several boolean flags here make encodeNode skip whole records.
 */
public final class CityLogic {

    public static Node activeTask;
    public static boolean paused;
    public static boolean enabled = true;
    public static Settings renderer;
    public static simcitysocieties city;
    public static boolean dirty;
    public static int[] cellCounts;
    public static int[] buffer;
    public static boolean dirty2;
    public static Node rootNode;
    public static boolean dirty3;
    public static Node rootNode2;
    public static boolean locked;
    public static boolean locked2;
    public static boolean flipped;
    public static boolean frozen;
    public static boolean muted;
    public static simcitysocieties activeApp;
    public static boolean visible;
    public static short[] shortBuffer;
    public static boolean finished;
    public static int count;
    public static boolean flagZ;

	/**
	 * Fills display nodes from node.slots according to the opcode. Cases 74 and 62 position their
	 * nodes directly and never call updateProgress. Every other path, including unknown opcodes,
	 * ends with it.
	 */
	public static void encodeInstruction(Node node) {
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
				setFlagged(false, (Node) node.slots[23]);
			} else {
				// a value of 12 means there is nothing to show
				byte rate = (byte) item.argCount;
				if (rate != 12) {
					NodeRewriter.selectFrame(rate, (Node) node.slots[21]);
					setFlagged(true, (Node) node.slots[23]);
				} else {
					setFlagged(false, (Node) node.slots[23]);
				}
			}
			NodeRewriter.updateProgress(node);
			break;
		}

		case 177: {
			Node panel = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
			Node image_2 = getImage(panel);
			Node statusPanel;
			if (finished) {
				statusPanel = null;
			} else {
				statusPanel = (Node) image_2.slots[5];
			}
			kindNode = (Node) getObject(20, (Node) node.slots[10]);
			NodeRewriter.attachChild(new Node(kindNode, 163), (Node) node.slots[13]);
			NodeRewriter.linkNode(new Node((Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[16]), 163), (Node) node.slots[18]);

			Node icon = (Node) node.slots[23];
			setFlagged(true, icon);

			FrameData frame = null;
			Node mode = (Node) node.slots[22];
			switch ((byte) mode.depth) {
			case 0:
			case 1:
			case 2:
				int idx2 = NodeRewriter.getLength(getHandler(panel));
				frame = ((FrameData[]) node.slots[21])[idx2];
				break;
			case 3:
				setFlagged(false, icon);
				break;
			case 4:
				byte count = NodeRewriter.getCountByte(statusPanel);
				frame = ((FrameData[]) node.slots[20])[count];
				break;
			case 6:
			case 7:
				setFlagged(false, icon);
				break;
			default:
				boolean isGm2 = (byte) mode.depth == 8;
				// Only depths 5 and 8 pick a frame here. Index 13 is used only when the parent's
				// depth is nonzero and hasAlternate holds.
				if (isGm2 || (byte) mode.depth == 5) {
					Node sizeNode = getParentNode(getImage(panel));
					int index;
					if (sizeNode.depth != 0) {
						if (hasAlternate(sizeNode)) {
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
				setAnimationFrame(frame, icon);

				NodeRewriter.selectFrame(1, icon);
			}
			NodeRewriter.updateProgress(node);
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

			NodeRewriter.updateProgress(node);
			break;
		}

		case 74: {
			Node trafStatus = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
			Node statusImage = getNextSibling(getHandler(trafStatus));
			Node trafNode = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
			Node trafHandler = getNextSibling(getHandler(trafNode));
			int trafX = getWidthValue(getImage(trafNode));
			int trafY = getBaseStat(trafHandler);

			Node subject;
			// The zero test runs first, so trafX 0 with trafY 1 takes template 0 when isNotType2
			// is false. Otherwise template 2 covers trafX one below trafY (4 of 5), and an equal
			// pair gets an empty node.
			if (trafX == 0 && !isNotType2(trafHandler)) {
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
				setFlagged(false, ((Node[]) node.slots[27])[i]);
			}

			// Slots 5..9 first, then 0..4 without 3, which goes last
			int t = 0;
			for (int si = 5; si <= 9; si++) {
				t = NodeRewriter.setTileFlags((byte) si, t, node);
			}

			for (int si = 0; si <= 4; si++) {
				if (si == 3) {
					continue;
				}
				t = NodeRewriter.setTileFlags((byte) si, t, node);
			}
			// Each setTileFlags call starts from the value the previous call returned, so this
			// order changes the result. The value after slot 3 is the first row for the list
			// below.
			int brightness = NodeRewriter.setTileFlags((byte) 3, t, node);

			if (NodeRewriter.hasValidIndex(statusImage)) {
				Node avlNode = NodeRewriter.getFirstChild(statusImage);
				for (int i = 0; i < getStatValue(avlNode); i++) {
					short priority = (short) ((int[]) avlNode.slots[1])[i];

					int row = brightness;

					Node _panel1 = NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext());
					Node _panel2 = getNextSibling(getHandler(_panel1));

					// Marker and frame index is row + 6: starting at row 1 with two entries uses
					// markers 7 and 8. The row must stay low enough for that index to fit
					// slots[27] and slots[19].
					int cell = brightness + 6;
					setFlagged(true, ((Node[]) node.slots[27])[cell]);

					boolean allowed = isActionAllowed((byte) 10, _panel2);
					int i3;
					if (isNotType2(_panel2)) {
						i3 = 2;
					} else {
						i3 = 0;
					}
					// A permitted action overrides the type test. The frame is 1, otherwise 2 when
					// isNotType2 holds, otherwise 0.
					if (allowed) {
						i3 = 1;
					}

					NodeRewriter.selectFrame(i3, ((Node[]) node.slots[19])[cell]);

					kindNode = new Node(NodeRewriter.createAt(priority, NodeRewriter.getChildAt2(_panel1)), 163);
					Node target = ((Node[]) node.slots[23])[row];

					NodeRewriter.linkNode(kindNode, target);

					// Center the label horizontally
					short ny = (short) ((getShortF(getSelectedChild(target)) - getShortF(target)) / 2);
					setCoordinates(getShortC(target), ny, target);
					brightness++;
				}
			}
			// Height grows by 31 per row, so four rows give 124.
			setTwoValues((short) 144, (short) (brightness * 31), (Node) node.slots[25]);
			NodeRewriter.arrangeNodes((Node) node.slots[26], (Node) node.slots[20], (Node) node.slots[16]);

			adjustPosition((Node) node.slots[20]);

			// Both values are read after adjustPosition has run; slots[13] is flagged only when
			// computeOffset2 reaches getPriority.
			boolean visible = computeOffset2((Node) node.slots[20]) >= getPriority((Node) node.slots[20]);
			applyFlag(visible, (Node) node.slots[13]);

			break;
		}

		case 62: {
			NodeRewriter.decrementCounter(5, (byte) getSlotInt(2, (Node) node.slots[19]), node);

			Node textTemplate = (Node) node.slots[23];

			int manaCount = NodeRewriter.computeOffset((byte) NodeRewriter.getShortSlot0(5, node), (Node) node.slots[20]);
			int amount = manaCount;
			boolean negative = false;
			if (manaCount < 0) {
				negative = true;
			}
			if (manaCount < 0) {
				amount = -manaCount;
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
			Node image2 = (Node) node.slots[24];
			NodeRewriter.linkNode(new Node(bmpNode, 163), image2);

			short colIdx = getShort0((Node) node.slots[18]);
			setTwoValues(colIdx, getShortF(image2), image2);

			int textWidth = NodeRewriter.getHandle((FontData) image2.slots[3]) * NodeRewriter.getShortSlot0(4, image2);
			setTwoValues(colIdx, (short) textWidth, image2);

			Node v24 = (Node) node.slots[14];

			NodeRewriter.arrangeNodes(getSelectedChild(image2), (Node) node.slots[18], v24);

			adjustPosition((Node) node.slots[18]);
			// slots[13] is flagged when the text is wider than the F value of slots[18].
			boolean visible2 = textWidth > getShortF((Node) node.slots[18]);
			applyFlag(visible2, (Node) node.slots[13]);

			Node cur21 = (Node) node.slots[21];
			Node cur19 = (Node) node.slots[19];
			// slots[21] is flagged when the low byte of the target's short slot 8 is zero.
			boolean shouldClose = (byte) NodeRewriter.getShortSlot0(8, NodeRewriter.getTarget(getSlotInt(2, (Node) node.slots[19]), cur19)) == 0;
			setFlagged(shouldClose, cur21);

			layoutBars((Node) node.slots[13]);
			break;
		}

		case 66: {
			Node district = (Node) getObject(25, (Node) node.slots[10]);
			NodeRewriter.attachChild(new Node(district, 163), (Node) node.slots[13]);

			Node typeName = (Node) getObject(NodeRewriter.getIntSlot6(2, node), (Node) node.slots[16]);
			NodeRewriter.linkNode(new Node(typeName, 163), (Node) node.slots[18]);

			NodeRewriter.updateProgress(node);
			break;
		}

		default:
			NodeRewriter.updateProgress(node);
			break;
		}
	}

	/**
	 * Writes the node to bs as a fixed field sequence per opcode, and child records by recursion.
	 * Opcodes 9, 12, 101, 114 and 226 write nothing at all while finished, visible, locked, frozen
	 * or flipped is set, in that order.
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
			if (visible) {
				return;
			}
			boolean hasBase = NodeRewriter.hasBase(node);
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
			boolean bankrupt = NodeRewriter.isTerminal(getExtra(NodeRewriter.getCurrentContext()));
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
			// setFlagAll runs only after the whole record is written.
			node.flags = 0;
			setFlagAll(true, bs);
			break;

		case 156:
		case 168:
			NodeRewriter.refreshBoth(bs, node);
			break;

		case 164:
			boolean ptr5 = (Node) node.slots[0] != null;
			if (ptr5) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (ptr5) {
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
			boolean ptr7 = (Node) node.slots[0] != null;
			if (ptr7) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (ptr7) {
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
			NodeRewriter.appendBytes((byte[]) node.slots[1], NodeRewriter.getIntSlot0(0, node), bs);
			node.depth = 0;
			break;

		case 37:
			boolean ptr3 = (Node) node.slots[2] != null;
			boolean ptr3_backup = ptr3;
			if (ptr3) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (ptr3_backup) {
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
			int nonEmpty2 = NodeRewriter.getIntSlot0(0, node);
			NodeRewriter.writeByte((byte) nonEmpty2, bs);
			int j = 0;
			// Scans at most 240 tiles, skips empty ones and stops at the stored count. The count
			// byte is that stored value, not the number actually encoded.
			for (int i = 0; i < 240 && j < nonEmpty2; i++) {
				Node _default5 = ((Node[]) node.slots[1])[i];
				if (isNotEmptyTile(_default5)) {
					encodeNode(bs, _default5);
					j++;
				}
			}
			// Pad the table to a fixed 40 entries of 3 bytes
			for (int cur10 = j; cur10 < 40; cur10++) {
				for (int cur11 = 0; cur11 < 3; cur11++) {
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
				byte par3 = (byte) i;
				int total;
				if (frozen) {
					total = 0;
				} else {
					int matches = 0;
					// Each of the seven groups rescans every child, so the children are walked
					// seven times.
					for (int j = 0; j < NodeRewriter.getIntSlot0(7, node); j++) {
						if (isOtherType(NodeRewriter.getChildAt(j, node).kind) == par3) {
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
			if (flipped) {
				return;
			}
			int j2 = 0;
			for (int i = 0; i < 3; i++) {
				byte par4 = (byte) i;
				int k;
				if (flipped) {
					k = 0;
				} else {
					k = 0;
					// Non-empty entries are counted in a first pass because the count short must
					// come before them. The second pass encodes those same entries.
					for (int i4 = 0; i4 < ((short[]) node.slots[5])[par4]; i4++) {
						Node recipe = ((Node[][]) node.slots[4])[par4][i4];
						if (isNotEmptyTile(recipe)) {
							k++;
						}
					}
				}
				writeShort((short) k, bs);
				int k2 = 0;
				for (int i5 = 0; i5 < ((short[]) node.slots[5])[i]; i5++) {
					Node recipe2 = ((Node[][]) node.slots[4])[i][i5];
					if (isNotEmptyTile(recipe2)) {
						encodeNode(bs, recipe2);
						k2++;
					}
				}
				j2 += k2;
			}
			// Pad to a fixed 200 entries of 6 bytes
			for (int cur13 = j2; cur13 < 200; cur13++) {
				for (int cur14 = 0; cur14 < 6; cur14++) {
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
			boolean ptr2 = (Node) node.slots[0] != null;
			boolean ptr2_backup = ptr2;
			if (ptr2) {
				NodeRewriter.writeByte((byte) 1, bs);
			} else {
				NodeRewriter.writeByte((byte) 0, bs);
			}
			if (ptr2_backup) {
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
}
