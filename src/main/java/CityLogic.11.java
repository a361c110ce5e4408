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

    public static boolean paused2;

    public static boolean locked;

    public static boolean locked2;

    public static Object lock;

    public static boolean flipped;

    public static boolean frozen;

    public static boolean muted;

    public static boolean finished;

    public static void syncProperties(int mode, boolean fromSource, Node destOrSource, Node srcOrDest) {
        if (fromSource) {
            short x = 0;
            short y = 0;
            if (mode == 1 || mode == 2 || mode == 3) {
                int[] slot2 = (int[]) destOrSource.slots[2];
                // When depth is non-zero, entries 4 and 5 are added as offsets to the base values
                // in entries 0 and 1. These are the same entries the reverse direction writes.
                x = ((byte) destOrSource.depth != 0) ? (short) (slot2[0] + slot2[4]) : (short) slot2[0];
                int[] slot2b = (int[]) destOrSource.slots[2];
                y = ((byte) destOrSource.depth != 0) ? (short) (slot2b[1] + slot2b[5]) : (short) slot2b[1];
            }
            switch (mode) {
                case 1 -> setCoordinates(x, y, srcOrDest);
                case 2 -> setTwoValues(x, y, srcOrDest);
                // Keeps the midpoint fixed while applying the new size. With 10 + (40>>1) -
                // (20>>1) the new offset is 20.
                case 3 -> NodeRewriter.setBounds2((short) (getShortC(srcOrDest) + (getShort0(srcOrDest) >> 1) - (x >> 1)), (short) (getShortA(srcOrDest) + (getShortF(srcOrDest) >> 1) - (y >> 1)), x, y, srcOrDest);
                case 4 -> {
                    short[] r = NodeRewriter.getRect(destOrSource);
                    NodeRewriter.setBounds2(r[0], r[1], r[2], r[3], srcOrDest);
                }
                case 5 -> {
                    int[] slot2c = (int[]) destOrSource.slots[2];
                    int v = ((byte) destOrSource.depth != 0) ? (slot2c[0] + slot2c[4]) : slot2c[0];
                    // Only the lowest bit of the value decides the flag.
                    setFlag((v & 1) != 0, srcOrDest);
                }
            }
        } else {
            switch (mode) {
                case 1 -> {
                    ((int[]) destOrSource.slots[2])[4] = srcOrDest.kind;
                    ((int[]) destOrSource.slots[2])[5] = srcOrDest.argCount;
                }
                case 2, 3 -> {
                    ((int[]) destOrSource.slots[2])[4] = NodeRewriter.getShortSlot0(0, srcOrDest);
                    ((int[]) destOrSource.slots[2])[5] = srcOrDest.flags;
                }
                case 4 -> NodeRewriter.setBounds(srcOrDest.kind, srcOrDest.argCount,
                        NodeRewriter.getShortSlot0(0, srcOrDest), srcOrDest.flags, destOrSource);
                case 5 ->
                        ((int[]) destOrSource.slots[2])[4] = NodeRewriter.isFlagged(srcOrDest) ? 1 : 0;
            }
        }
    }

    public static void wrapText(Node textNode) {
        short maxWidth = getShort0(textNode);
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
                int charWidth = computeGroup(ch, currentLineWidth == 0, true, layoutNode);
                if (currentLineWidth + charWidth <= maxWidth) {
                    currentLineWidth += computeGroup(ch, currentLineWidth == 0, false, (Layout) textNode.slots[3]);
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

            int fullWidth = computeGroup(breakChar, wordEndWidth == 0, true, layoutNode);
            int reducedWidth = computeGroup(breakChar, wordEndWidth == 0, false, layoutNode);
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
            currentLineWidth = currentLineWidth + (computeGroup(finalChar, currentLineWidth == 0, true, layoutNode)
                    - computeGroup(finalChar, currentLineWidth == 0, false, layoutNode));
        }
        finalEnds[lineCount] = scanIndex;
        finalWidths[lineCount - 1] = (short) currentLineWidth;

        textNode.slots[5] = finalEnds;
        textNode.slots[6] = finalWidths;
        NodeRewriter.setPrimaryValue(4, lineCount, textNode);
        NodeRewriter.setPrimaryValue(5, maxWidth, textNode);
        // Height is lineCount lines with a gap between each pair. Three lines of height 10 with
        // gap 2 give 2*12+10 = 34.
        setTwoValues(maxWidth, (short) (((lineCount - 1) * (NodeRewriter.getHandle(layoutNode) + layoutNode.lineGap)) + NodeRewriter.getHandle(layoutNode)), textNode);
    }

    public static void releaseNode(Node node) {
        short type = node.opcode;
        if (type == 0x75) {
            // While dirty2 is set, a 0x75 node is neither finished nor followed to its child.
            if (!dirty2) {
                NodeRewriter.finishFrame(node);
                releaseNode((Node) node.slots[1]);
            }
            return;
        }
        if (type == 0xa0) {
            attachToRoot((Node) node.slots[4]);
            if ((Node) node.slots[1] != null) {
                resetNode((Node) node.slots[1]);
                node.slots[1] = null;
            }
            if ((Node) node.slots[3] != null) {
                resetNode((Node) node.slots[3]);
                node.slots[3] = null;
                // Slot 0 is cleared together with slot 3, so the slot 0 reset below runs only when
                // slot 3 was already empty.
                node.slots[0] = null;
            }
            if ((Node) node.slots[2] != null) {
                NodeRewriter.decrementSlot((Node) node.slots[2]);
                node.slots[2] = null;
            }
            if ((Node) node.slots[0] != null) {
                resetNode((Node) node.slots[0]);
                node.slots[0] = null;
            }
            node.depth = 1;
            return;
        }
        if (type == 0x19) {
            if ((Node) node.slots[1] != null) {
                attachToRoot((Node) node.slots[1]);
            }
            if ((Node) node.slots[3] != null) {
                prepareLayout((Node) node.slots[3]);
            }
            return;
        }
        if (type == 0xbe) {
            attachToRoot((Node) node.slots[1]);
            return;
        }
        if (type == 0xab) {
            if ((Node) node.slots[1] != null) {
                Node headerNode = NodeRewriter.getFooter(NodeRewriter.getCurrentContext());
                applyState((Node) node.slots[1], headerNode);
                node.slots[1] = null;
            }
            NodeRewriter.releaseLink(node);
            clearSlot(node);
            return;
        }
        if (type == 0x03) {
            if ((Node) node.slots[1] != null) {
                releaseNode((Node) node.slots[1]);
            }
            if ((Node) node.slots[2] != null) {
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
        refreshSelectionState(inner);
        Node nextSource = (Node) inner.slots[0];
        // Depth is the resume stage. Stage 1 seeks the stream, stage 3 reads the header, stage 4
        // reads the values, and stage 6 means done.
        if ((byte) node.depth == 1) {
            NodeRewriter.seekInputStream(((int[]) inner.slots[2])[node.flags], nextSource);
        }
        node.slots[2] = nextSource;
        if ((byte) node.depth == 1) {
            node.depth = (hasByte(node)) ? (short) 2 : (short) 3;
        }
        int count = 0;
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
        // The count is set only by the stage-3 block, so a call that starts at stage 4 reads no
        // values.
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
        if (locked2) {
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
                case 7 -> {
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
                }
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
            ((byte[]) idxNode.slots[1])[i] = (byte) readByte(input);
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
        if (NodeRewriter.isMovable(getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
            Node track = (Node) node.slots[1];
            if ((Node) node.slots[3] != null) {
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
            case 0 -> {
                if ((byte) node.depth == 7) {
                    NodeRewriter.setState((byte) 19, node);
                } else if ((byte) node.depth == 2 || (byte) node.depth == 4) {
                    closeHandle(NodeRewriter.getTarget(node));
                    NodeRewriter.setState((byte) 19, node);
                } else {
                    NodeRewriter.setState((byte) 1, node);
                }
            }
            case 1 -> {
                if ((byte) node.depth == 7) {
                    NodeRewriter.setState((byte) 3, node);
                } else if (NodeRewriter.isHandlerReady(getHandler(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) {
                    NodeRewriter.setState((byte) 2, node);
                } else {
                    NodeRewriter.setState((byte) 3, node);
                }
            }
            case 2 -> {
                if ((byte) node.depth == 0) {
                    NodeRewriter.setState((byte) 19, node);
                } else if ((byte) node.depth == 1) {
                    NodeRewriter.setState((byte) 19, node);
                } else {
                    NodeRewriter.setState((byte) 3, node);
                }
            }
            case 3 -> {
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
            }
            // Outside depth 6 this returns to state 3 with depth set to 6. State 3 then moves to
            // 4, and state 4 then ends at 19.
            case 4 -> {
                if ((byte) node.depth == 6) {
                    NodeRewriter.setState((byte) 19, node);
                } else {
                    NodeRewriter.setState((byte) 3, node);
                    node.depth = 6;
                }
            }
            case 5 -> NodeRewriter.setState((byte) 6, node);
            case 6 -> NodeRewriter.setState((byte) 7, node);
            case 7 -> NodeRewriter.setState((byte) 8, node);
            case 8 -> {
                closeHandle(NodeRewriter.getTarget(node));
                NodeRewriter.setState((byte) 19, node);
            }
            case 9 -> NodeRewriter.setState((byte) 10, node);
            case 10 -> NodeRewriter.setState((byte) 11, node);
            case 11 -> NodeRewriter.setState((byte) 12, node);
            case 12 -> {
                closeHandle(NodeRewriter.getTarget(node));
                NodeRewriter.setState((byte) 19, node);
            }
            case 13 -> NodeRewriter.setState((byte) 19, node);
            case 14 -> NodeRewriter.setState((byte) 19, node);
            case 15 -> NodeRewriter.setState((byte) 16, node);
            // Ends this node and, unless finished is set, restarts the current frame at state 0.
            case 16 -> {
                NodeRewriter.setState((byte) 19, node);
                Node currentFrame = getImage(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
                if (!finished) {
                    NodeRewriter.setState((byte) 0, currentFrame);
                }
            }
        }
        process(node);
        // Returns false once the node has reached the terminal state.
        return (byte) node.flags != 19;
    }

    public static void initTiles(Node node) {
        // Registration is skipped entirely while dirty3 is set.
        if (dirty3) {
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

    public static void paintTiles(ByteBlob dest, short tileWidth, short tileHeight, short insetX, short insetY,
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
                    drawSprite(dest, (short) (x + colStart), (short) (y + rowStart), (short) (srcX + colSkip),
                            (short) (srcY + rowSkip), (short) colDraw, (short) rowDraw, node);
                }
            }
            node.depth = 0;
        }
    }
}
