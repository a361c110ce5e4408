import javax.microedition.rms.RecordStore;

public final class NodeRewriter {
    public static int setTileFlags(byte code, int index, Node statusPanelA) {
        if(isValidLink(code, CityLogic.getNextSibling(CityLogic.getHandler(getStatusPanel(getCurrentContext()))))) {
            Node statusPanel = getStatusPanel(getCurrentContext());
            Node linkedNode = CityLogic.getNextSibling(CityLogic.getHandler(statusPanel));
            Node imageNode = CityLogic.getImage(statusPanel);
            boolean notType2 = CityLogic.isNotType2(linkedNode);
            boolean validLink = CityLogic.isActionAllowed(code, linkedNode);
            // Two-part codes (small codes and 6) write their flags three slots further along.
            int flagIndex = index;
            // Each row uses two consecutive entries of slots[17] or slots[24]: the max value
            // first, the stored value second.
            int miscIndex = index * 2;
            int maxVal = computeRatio(code, imageNode);
            int currentVal = maxVal;
            int storedVal = 0;
            if(CityLogic.isSmallCode(code)) {
                storedVal = CityLogic.getAt((code + 15) - 0, linkedNode);
            } else if(isMidRange(code)) {
                storedVal = getLevelStat((byte) (code + -5), linkedNode);
            }
            int storedValIdx = storedVal;
            int frameIdx = computeRatio((byte) 5, imageNode);
            if(CityLogic.isSmallCode(code) || code == 6) {
                Node source;
                if(CityLogic.isSmallCode(code)) {
                    source = (Node) statusPanelA.slots[14];
                } else {
                    source = (Node) statusPanelA.slots[15];
                }
                Node tempNode = source;
                if(code == 6) {
                    // Guards the division. A zero frame ratio shows 0 instead of throwing.
                    if(frameIdx != 0) {
                        currentVal /= frameIdx;
                    } else {
                        currentVal = 0;
                    }
                } else {
                    storedValIdx = CityLogic.findIndexOf(source, storedVal);
                }
                selectFrame(CityLogic.findIndexOf(tempNode, currentVal), ((Node[]) statusPanelA.slots[17])[miscIndex + 0]);
                selectFrame(storedValIdx, ((Node[]) statusPanelA.slots[17])[miscIndex + 1]);
                flagIndex += 3;
            } else {
                // Here storedValIdx still equals storedVal, because only small codes convert it to
                // an index.
                Node progressBar = new Node(storedValIdx, 163);
                Node progressMax;
                if(code == 5) {
                    progressMax = new Node(currentVal, 163);
                } else {
                    CityLogic.findByKey(createFromByte((byte) 37), progressBar);
                    // A positive frame ratio shows a bar scaled to 100. Otherwise a fixed node is
                    // used.
                    if(frameIdx > 0) {
                        progressMax = CityLogic.createProgressBar(currentVal, 100);
                    } else {
                        progressMax = new Node(48, 163);
                    }
                }
                linkNode(progressMax, ((Node[]) statusPanelA.slots[24])[miscIndex + 0]);
                linkNode(progressBar, ((Node[]) statusPanelA.slots[24])[miscIndex + 1]);
            }
            int flagVal;
            // A valid link always gives 1. The upgrade and access checks run only when notType2 is
            // false.
            if(notType2) {
                if(validLink) {
                    flagVal = 1;
                } else {
                    flagVal = 2;
                }
            } else if(validLink) {
                flagVal = 1;
            } else if(hasUpgradeAvailable(code, imageNode)) {
                flagVal = 4;
            } else {
                if(CityLogic.isAccessible(code, imageNode)) {
                    flagVal = 3;
                } else {
                    flagVal = 0;
                }
            }
            selectFrame(flagVal, ((Node[]) statusPanelA.slots[19])[flagIndex]);
            selectFrame((code - 0), ((Node[]) statusPanelA.slots[18])[flagIndex]);
            CityLogic.setFlag(true, ((Node[]) statusPanelA.slots[27])[flagIndex]);
            index++;
        }
        // index advances by one only when a row was filled, so callers can pack rows.
        return index;
    }

    public static void loadFromStore(Node nameB, byte modeA, int lengthA, boolean versionCheck, Node taskA) {
        boolean versionValid;
        taskA.slots[2] = new byte[4];
        taskA.flags = modeA;
        CityLogic.setInt(3, -1, taskA);
        taskA.slots[3] = new Node(nameB, 163);
        switch((byte)taskA.flags) {
            case 0:
                if(getIntSlot0(3, taskA) < 0) {
                    Node nameRec = (Node) taskA.slots[3];
                    RecordStore record = null;
                    int i = 0;
                    try {
                        record = RecordStore.openRecordStore(CityLogic.bytesToString(nameRec), true);
                        // The size of the record with the highest ID handed out so far is used. A
                        // missing store or record leaves i at 0.
                        i = record.getRecordSize(record.getNextRecordID() - 1);
                    } catch(Throwable _ex) { }
                    // Closing sits in its own try so a failed close still keeps the size already
                    // read.
                    try {
                        if(record != null) {
                            record.closeRecordStore();
                        }
                    } catch(Throwable _ex) { }
                    CityLogic.setInt(3, i, taskA);
                }
                CityLogic.setInt(0, getIntSlot0(3, taskA), taskA);
                taskA.slots[1] = new byte[getIntSlot0(0, taskA)];
                taskA.slots[1] = CityLogic.loadRecord((Node) taskA.slots[3], null, 0, false);
                int result = -1;
                // A failed load leaves result at -1 and depth 0. After a load, slots 0, 2 and 3
                // all hold the data length and slot 1 holds the header size.
                if((byte[]) taskA.slots[1] != null) {
                    CityLogic.setInt(0, ((byte[]) taskA.slots[1]).length, taskA);
                    CityLogic.setInt(3, getIntSlot0(0, taskA), taskA);
                    result = getIntSlot0(0, taskA);
                    CityLogic.setInt(2, result, taskA);
                    CityLogic.setInt(1, getDefaultSize(), taskA);
                }
                if(result == -1) {
                    taskA.depth = 0;
                } else {
                    versionValid = false;
                    // A record no longer than its header has no payload to check and gets depth 0.
                    if(getIntSlot0(3, taskA) > getDefaultSize()) {
                        // The CRC32 covers only the bytes after the header, from getDefaultSize()
                        // up to the data end in slot 2. It is compared with the int stored at
                        // offset 0. The cursor in slot 1 is moved to 0 for that read and then put
                        // back at the header end.
                        int computedCrc = (int)CityLogic.crc32((byte[]) taskA.slots[1], getDefaultSize(), getIntSlot0(2, taskA) - getDefaultSize());
                        CityLogic.setInt(1, 0, taskA);
                        int storedCrc = readInt(taskA);
                        CityLogic.setInt(1, getDefaultSize(), taskA);
                        versionValid = computedCrc == storedCrc;
                    }
                    taskA.depth = (short) (versionValid ? 1 : 0);
                }
            break;
            // Write modes start with an empty buffer of lengthA plus header, with every cursor at
            // the header end. Modes other than 0, 1 and 2 leave depth unchanged.
            case 1:
            case 2:
                int defaultSize = getDefaultSize();
                CityLogic.setInt(0, lengthA + defaultSize, taskA);
                taskA.slots[1] = new byte[getIntSlot0(0, taskA)];
                CityLogic.setInt(3, defaultSize, taskA);
                CityLogic.setInt(1, defaultSize, taskA);
                CityLogic.setInt(2, defaultSize, taskA);
                taskA.depth = 1;
            break;
        }
    }

    /**
     * Opcode 70 lists use the marked children. Other nodes need slots[7] and a positive count, and
     * compare the scroll offsets of the first and last index against slots[9].
     */
    public static void updateScrollBounds(Node taskA) {
        if(taskA.opcode != 70) {
            if((Node) taskA.slots[7] == null || CityLogic.getIntValue(1, taskA) <= 0) {
                return;
            }
            short aboveBelow[] = new short[2];
            Node topBound = (Node) taskA.slots[9];
            CityLogic.computeScrollOffset(aboveBelow, getFirstIndex(taskA), false, topBound);
            Node l = (Node) taskA.slots[8];
            setFlagState(aboveBelow[1] < 0, l);
            Node bottomBound = (Node) taskA.slots[9];
            CityLogic.computeScrollOffset(aboveBelow, getLastIndex(taskA), true, bottomBound);
            l = (Node) taskA.slots[7];
            setFlagState(aboveBelow[1] > 0, l);
        } else if((Node) taskA.slots[7] != null) {
            if(getShortSlot0(7, taskA) == 0) {
                int i = CityLogic.getIntValue(2, taskA);
                int j = CityLogic.getIntValue(1, taskA) - 1;
                int k = -1;
                int l = -1;
                for(int i1 = 0; i1 < CityLogic.getIntValue(1, taskA); i1++) {
                    if(l == -1 && getShortSlot0(5, ((Node[]) taskA.slots[6])[i1]) != 0) {
                        l = i1;
                    }
                    if(k == -1 && getShortSlot0(5, ((Node[]) taskA.slots[6])[j - i1]) != 0) {
                        k = j - i1;
                    }
                    // -1 OR'd with anything is -1, so this is only true once both ends have been
                    // found. Both ends are scanned at once, from the front into l and from the
                    // back into k.
                    if((l | k) != -1) {
                        break;
                    }
                }

                Node j2 = (Node) taskA.slots[7];
                // slots[7] is lit when the current position is before the last marked child, and
                // slots[8] when it is after the first one. If no child is marked, k and l stay -1,
                // so slots[7] is off and slots[8] is on for any non-negative position.
                setFlagState(i < k, j2);
                Node k2 = (Node) taskA.slots[8];
                setFlagState(i > l, k2);
            } else {
                setFlagState(true, (Node) taskA.slots[7]);
                Node l1 = (Node) taskA.slots[8];
                setFlagState(true, l1);
            }
        }
    }

    public static void applyModifiers(Task definitions) {
        byte modA;
        if(definitions.slots == null) {
            modA = 4;
        } else {
            modA = CityLogic.readMode(definitions.slots);
        }
        boolean invertB = modA == 2;
        // The base count is 3, or 1 or 2 when flags are present, depending on bit 24 of the
        // opcode. The level lookup is added on top of it.
        int i = 3;
        if(definitions.flags != null) {
            if(CityLogic.testBit(24, definitions.opcode)) {
                i = 1;
            } else {
                i = 2;
            }
        }
        int modCount = i + CityLogic.lookupLevel((byte) 6, findTarget(CityLogic.getImage(getStatusPanel(getCurrentContext()))));
        Node tracker = null;
        for(int v = 0; v < modCount; v++) {
                Node target = CityLogic.findAvailableBuilding(invertB, CityLogic.getPrevious(CityLogic.getSprite(CityLogic.getImage(getStatusPanel(getCurrentContext())))));
                // A null pick still uses up one of the modCount attempts.
                if(target == null) {
                    continue;
                }
                if(tracker == null) {
                    tracker = target;
                    bumpSlot(target);
                } else {
                    bumpSlot(target);
                    // Each new target is inserted right after the first one, through slots[7].
                    // clearChain at the end walks this chain.
                    target.slots[7] = (Node) tracker.slots[7];
                    tracker.slots[7] = target;
                }
                int targetCount = countNeighbors(target);
                if(CityLogic.hasValue(target)) {
                    byte index = (byte) targetCount;
                    int modifier;
                    if(1 == index) {
                        modifier = 49152;
                    } else if(2 == index) {
                        modifier = 32768;
                    } else if(3 == index) {
                        modifier = 16384;
                    } else {
                        modifier = 0;
                    }
                    // Rate is scaled in 16.16 fixed point: 49152, 32768 and 16384 are 0.75, 0.5
                    // and 0.25 of 65536, and any other neighbour count sets the rate to 0. For
                    // example, rate 200 with one neighbour becomes 150. Each qualifying target
                    // scales it again, so two such targets give 200, then 150, then 112. The
                    // product must fit in an int, so with 49152 the rate must stay at or below
                    // 43690.
                    definitions.rate = modifier * definitions.rate >> 16;
                    boolean invertA = definitions.flags != null;
                    if(!invertA) {
                        CityLogic.clampDirection(definitions);
                    }
                    if(definitions.slots == null) {
                        clampCode(definitions);
                    }
                } else {
                    // Targets with no value adjust the level instead of scaling the rate.
                    CityLogic.adjustLevel(targetCount, definitions);
                }
        }
        if(tracker != null) {
            clearChain(tracker);
        }
    }

    public static void processCommand(Node nodeA) {
        short opcodeA = nodeA.opcode;
        if(opcodeA != 85) {
            if(opcodeA == 106) {
                CityLogic.processNode((Node) nodeA.slots[1]);
                refreshStatus(false, nodeA);
                CityLogic.setInt(1, 3000, nodeA);
                initTable(nodeA);
                CityLogic.refreshState(nodeA);
            } else if(opcodeA == 202) {
                Node controller = (Node) nodeA.slots[2];
                syncFromNode(CityLogic.getTargetNode(CityLogic.getLinkedNode((Node) nodeA.slots[1])), controller);
                CityLogic.setInt(1, 3, nodeA);
                byte targetKind = 0;
                int recordA = 0;
                // An unknown kind leaves both the target kind and the record at 0.
                switch((byte)nodeA.kind) {
                    case 0: // '\0'
                        targetKind = 57;
                        recordA = 17;
                    break;

                    case 1: // '\001'
                        targetKind = 59;
                        recordA = 20;
                    break;

                    case 2: // '\002'
                        targetKind = 58;
                        recordA = 19;
                    break;
                }
                Node stateTask = (Node) controller.slots[10];
                Node menuA = (Node) CityLogic.getObject(55, stateTask);
                Node menuB = (Node) CityLogic.getObject(56, stateTask);
                setSpeed((byte) recordA, menuA);
                setSpeed((byte) 18, menuB);
                Node tempA = new Node(11);
                syncFromNode((Node) controller.slots[13], tempA);
                Node target = (Node) CityLogic.getObject(targetKind, (Node) controller.slots[10]);
                Node targetRecord = (Node) controller.slots[15];
                linkNode(new Node(target, 163), targetRecord);
                CityLogic.adjustPosition((Node) controller.slots[12]);
            } else {
                Node selection = (Node) nodeA.slots[2];
                syncFromNode(CityLogic.getTargetNode(CityLogic.getLinkedNode((Node) nodeA.slots[1])), selection);
                CityLogic.setInt(1, 3, nodeA);
            }
        } else {
            Node command = (Node) nodeA.slots[2];
            syncFromNode(CityLogic.getTargetNode(CityLogic.getLinkedNode((Node) nodeA.slots[1])), command);
            CityLogic.setInt(1, 3, nodeA);
            CityLogic.updateState(nodeA);
        }
    }

    public static boolean drawSelection(Node frameDefs, Node entry, int originXA, int originYA, Node self) {
        short code = getCode(entry);
        // The origin is shifted by (-81, -231) before both the clipping and the drawing below.
        originXA = originXA - 81;
        originYA = originYA - 231;
        boolean isPlainKind = false;
        if(getKindByte(entry) == 0) {
            isPlainKind = true;
        }
        // Plain kinds, or entries that are not special, draw a single frame. Special entries of
        // any other kind draw the grid at the end.
        if(isPlainKind || !isSpecial(entry)) {
            refreshBounds(frameDefs);
            // Kind 1 special entries are drawn without narrowing the clip.
            if(getKindByte(entry) != 1 || !isSpecial(entry)) {
                int startX = originXA + 90;
            short spanWidth = 176;
            short boundsX = 0;
            short boundsY = 0;
            if(startX < 0) {
                startX = 0;
            }
            // Kind 1 clips from startX to x = 176. Other kinds clip from 0 to startX, capped at
            // 176. For example, input x 100 gives startX 109: kind 1 gets 109 with width 67, other
            // kinds get width 109.
            if(getKindByte(entry) == 1) {
                boundsX = (short) startX;
                int width = 176 - startX;
                if(width < 0) {
                    width = 0;
                }
                spanWidth = (short) width;
                } else if(startX < 0xb0) {
                    spanWidth = (short) startX;
                }
                Node quad = (Node) self.slots[7];
                short left = CityLogic.getShortC(quad);
                short top = CityLogic.getShortA(quad);
                int right = left + CityLogic.getShort0(quad);
                int bottom = top + CityLogic.getShortF(quad);
                // The quad from slots[7] is intersected with the span horizontally and with 0 to
                // 208 vertically.
                left = left > boundsX ? left : boundsX;
                top = top > boundsY ? top : boundsY;
                right = right >= spanWidth + boundsX ? boundsX + spanWidth : right;
                bottom = bottom >= 208 ? 208 : bottom;
                setQuad(left, top, (short)(right - left), (short)(bottom - top), frameDefs);
            }
            FrameData frames = ((FrameData[]) self.slots[2])[code];
            boolean result = drawFrame(frameDefs, frames, originXA, originYA, self);
            // The full quad is restored as the clip so later drawing is not limited to this span.
            Node quadBackup = (Node) self.slots[7];
            setQuad(CityLogic.getShortC(quadBackup), CityLogic.getShortA(quadBackup), CityLogic.getShort0(quadBackup), CityLogic.getShortF(quadBackup), frameDefs);
            refreshBounds(frameDefs);
            return result;
        }
        int stateIdx = getPriority(entry);
        FrameData stateFrames = (FrameData) self.slots[0];
        // A stateIdx by stateIdx grid is drawn, and each sprite frame is (depth*11 + row*7) & 3,
        // so it stays in 0 to 3.
        for(int depth = 0; depth < stateIdx; depth++) {
            for(int row = 0; row < stateIdx; row++) {
                int cellWidth = row * 7;
                int cellStep = depth * 11;
                int cellSkip = row * 16;
                int cellHeight = row * 4 + depth * 14;
                drawSprite(((cellStep + cellWidth) & 3), frameDefs, (short)(originXA - (cellSkip - depth * 7)), (short)(originYA - cellHeight), (short)0, (short)0, false, false, stateFrames);
            }
        }
        return true;
    }


    public static void chooseAction(Node nodeA) {
        nodeA.flags = 5;
        Node statusPanel = getStatusPanel(getCurrentContext());
        Node nodeB = CityLogic.getHandler(statusPanel);
        // Every branch below overwrites flags, so the 5 above never survives.
        if(nodeA.depth != 0) {
            nodeA.flags = 4;
            nodeA.kind = 15;
            nodeA.argCount = 12;
        } else if(isAssigned(nodeB) && CityLogic.isNotType2(CityLogic.getNextSibling(nodeB))) {
            nodeA.flags = 4;
            nodeA.kind = 12;
            nodeA.argCount = 12;
        } else {
            Node image = CityLogic.getImage(getStatusPanel(getCurrentContext()));
            int hA = 12;
            int hB = 6;
            int hC = 0;
            // Codes 0 to 10 are tried. hA starts at 12 and hB at 6, so an option must cost less
            // than 6 to be taken.
            for(int i = 0; i < 11; i++) {
                byte rawCode = (byte) i;
                int point = evaluateDelta(rawCode, image);
                int costOption = scoreOption(rawCode, image);
                // A lower cost wins. On equal cost, a lower point wins unless the cost is 6. Also,
                // while the current best equals the previous choice kept in argCount and its cost
                // is not 0, any option costing other than 6 replaces it. A code whose cost stays 6
                // can never be chosen.
                if (costOption < hB || costOption == hB && point < hC && costOption != 6 || costOption != 6 && hB != 0 && (byte)nodeA.argCount == hA) {
                    hB = costOption;
                    hC = point;
                    hA = i;
                }
            }
            byte bestCode = (byte) hA;
            byte resultCode;
            // 12 means no code scored below 6.
            if(12 == bestCode) {
                nodeA.flags = 0;
                nodeA.kind = 1;
                resultCode = bestCode;
            } else {
                int bestCost = scoreOption(bestCode, CityLogic.getImage(statusPanel));
                // Repeating the previous choice sets flags 1 and a kind from the cost band. A new
                // choice sets flags 2 and a kind offset by the code: 27+code, 16+code, 3+code for
                // small codes, or 8+(code-6). For example, code 4 at cost 1 gives kind 20.
                if(bestCode == (byte) nodeA.argCount) {
                    nodeA.flags = 1;
                    byte opcodeC;
                    if(bestCost == 0) {
                        opcodeC = 14;
                    } else if(2 >= bestCost) {
                        opcodeC = 13;
                    } else {
                        opcodeC = 2;
                    }
                    nodeA.kind = opcodeC;
                } else {
                    nodeA.flags = 2;
                    byte idx;
                    if(bestCost == 0) {
                        idx = (byte)(27 + bestCode);
                    } else if(2 >= bestCost) {
                        idx = (byte)(16 + bestCode);
                    } else if(CityLogic.isSmallCode(bestCode)) {
                        idx = 3;
                        int i1 = bestCode * 1;
                        idx += i1;
                        idx += 0;
                    } else {
                        idx = 8;
                        int k = (bestCode - 6) * 1;
                        idx += k;
                        idx += 0;
                    }
                    nodeA.kind = idx;
                }
                resultCode = bestCode;
            }
            // Stored so the next call can tell a repeated choice from a new one.
            nodeA.argCount = resultCode;
        }
    }

    /**
     * The expected version text is assembled from fixed parts joined by "." and checked against
     * the MIDlet-Version application property.
     */
    public static void buildVersionInfo(Node menu) {
        Node infoNodesA = new Node(163);
        Node nodeX = (Node) CityLogic.getObject(4, (Node)menu.slots[4]);
        CityLogic.findByKey(nodeX, infoNodesA);
        nodeX = (Node) CityLogic.getObject(5, (Node) menu.slots[4]);
        CityLogic.findByKey(nodeX, infoNodesA);
        Node nodeY = CityLogic.fromString(" ");
        CityLogic.findByKey(nodeY, infoNodesA);
        Node nodeB = CityLogic.fromString(".");
        Node dotNode = new Node(nodeB, 163);
        Node nodeB3 = new Node((byte) 1, 163);
        CityLogic.findByKey(dotNode, nodeB3);
        Node nodeB2 = new Node((byte) 12, 163);
        CityLogic.findByKey(nodeB2, nodeB3);
        CityLogic.findByKey(dotNode, nodeB3);
        nodeB2 = new Node((short) 8);
        CityLogic.findByKey(nodeB2, nodeB3);
        Node nodeC2 = new Node(nodeB3, 163);
        Node nodeC3 = CityLogic.fromString("MIDlet-Version");
        // A missing active task or property falls back to the text "NULL".
        String nodeC5 = "NULL";
        try {
            nodeC5 = (((simcitysocieties) CityLogic.activeTask.slots[4]).getAppProperty(CityLogic.bytesToString(nodeC3)));
        } catch(NullPointerException exceptionN) { }
        if(nodeC5 == null) {
            nodeC5 = "NULL";
        }
        Node nodeC4 = CityLogic.fromString(nodeC5);
        nodeC4 = new Node(nodeC4, 163);
        // On a mismatch, "-Error" is appended to the shown version.
        if(!CityLogic.bytesEqual(nodeC2, nodeC4)) {
            nodeC3 = CityLogic.fromString("-Error");
            CityLogic.findByKey(nodeC3, nodeC2);
        }
        CityLogic.findByKey(nodeC2, infoNodesA);
        nodeB2 = createFromByte((byte) 13);
        CityLogic.findByKey(nodeB2, infoNodesA);
        nodeB2 = createFromByte((byte) 13);
        CityLogic.findByKey(nodeB2, infoNodesA);
        nodeX = (Node) CityLogic.getObject(6, (Node)menu.slots[4]);
        CityLogic.findByKey(nodeX, infoNodesA);
        nodeX = (Node) CityLogic.getObject(7, (Node) menu.slots[4]);
        CityLogic.findByKey(nodeX, infoNodesA);
        linkChildren((Node) menu.slots[7], infoNodesA, true, (Node) menu.slots[8]);
    }

    /**
     * A lower score is better, and 6 or more is treated as unavailable by chooseAction. While
     * finished, every code scores 8.
     */
    private static byte scoreOption(byte code, Node ctxImage) {
        byte defaultA = 0;
        if(CityLogic.finished) {
            defaultA = 8;
        } else if(CityLogic.isSmallCode(code)) {
            Node imageNodeA = (Node) ctxImage.slots[1];
            defaultA = 8;
            Node statusPanel = getStatusPanel(getCurrentContext());
            Node nodeD = CityLogic.getHandler(statusPanel);
            if(isAssigned(nodeD) && isValidLink(code, CityLogic.getNextSibling(nodeD))) {
                Node curLink = CityLogic.getNextSibling(nodeD);
                int curVal = computeEfficiency(code, curLink);
                int curRatio = computeTier(curLink);
                int delta = curVal - curRatio;
                // Each difficulty level has its own three thresholds. Other levels keep 8, which
                // falls through to the clampValue score of 3 to 6 below.
                switch(getDifficultyLevel(curLink)) {
                    case 2:
                        defaultA = CityLogic.selectByte(delta, -30, -20, -10, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;

                    case 3:
                        defaultA = CityLogic.selectByte(delta, -25, -15, -10, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;

                    case 4:
                        defaultA = CityLogic.selectByte(delta, -20, -10, -5, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;

                    case 5:
                        defaultA = CityLogic.selectByte(delta, -10, -5, 0, (byte) 0, (byte) 1, (byte) 2, (byte) 8);
                        break;
                }
            }
            if(8 == defaultA) {
                defaultA = CityLogic.selectByte(clampValue(code, imageNodeA), -55, -85, -20, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
            }
        } else if(isMidRange(code)) {
            Node parentNodeA = CityLogic.getParentRoot(ctxImage);
            defaultA = computeWeight((byte) (code + -5), parentNodeA);
        } else {
            Node linkedNodeA = CityLogic.getHandler((Node) ctxImage.slots[6]);
            if(isAssigned(linkedNodeA)) {
                Node linkedNodeB = CityLogic.getNextSibling(linkedNodeA);
                int diffCost = (CityLogic.getAvailableCount(CityLogic.getImage(getStatusPanel(getCurrentContext()))) - CityLogic.computeUpkeep(linkedNodeB));
                int lowThreshold = 0;
                int midThreshold = 0;
                int highThreshold = 0;
                int distance = (CityLogic.getBaseStat(linkedNodeB) - CityLogic.getWidthValue(CityLogic.getImage(getStatusPanel(getCurrentContext()))));
                int level;
                // A distance over 6 gives level 0, which returns 6 at once. Level 5 compares
                // against thresholds of all 0.
                if(1 >= distance) {
                    level = 5;
                } else if(2 >= distance) {
                    level = 4;
                } else if(3 >= distance) {
                    level = 3;
                } else if(4 >= distance) {
                    level = 2;
                } else if(6 >= distance) {
                    level = 1;
                } else {
                    level = 0;
                }
                switch(level) {
                    case 1:
                        lowThreshold = -3000;
                        midThreshold = -2750;
                        highThreshold = -2500;
                        break;

                    case 2:
                        lowThreshold = -2500;
                        midThreshold = -2250;
                        highThreshold = -2000;
                        break;

                    case 3:
                        lowThreshold = -2000;
                        midThreshold = -1500;
                        highThreshold = -1000;
                        break;

                    case 4:
                        lowThreshold = -1000;
                        midThreshold = -250;
                        highThreshold = -500;
                        break;

                    case 5:
                        break;

                    default:
                        return 6;
                }
                int scoreA = diffCost;
                defaultA = CityLogic.selectByte(scoreA, lowThreshold, midThreshold, highThreshold, (byte) 0, (byte) 1, (byte) 2, (byte) 6);
            } else {
                defaultA = 6;
            }
        }
        return defaultA;
    }

    public static int countScore(Node requestGroupA) {
        int sum = 0;
        if(requestGroupA.opcode != 226) {
            // While frozen, the children's depths are left in place.
            if(CityLogic.frozen) {
                sum = 0;
            } else {
                // Each child's depth is consumed: it is added and reset to 0, so a second call
                // without new depth adds nothing.
                for(int i = 0; i < getIntSlot0(7, requestGroupA); i++) {
                    Task requestA = getChildAt(i, requestGroupA);
                    int tempStatus = requestA.depth;
                    requestA.depth = 0;
                    sum += tempStatus;
                }
                // Only the two percentage bonuses remain, each divided separately. For example,
                // sum 50 with level 20 and slot 2 at 10 gives 10 + 5 = 15.
                sum = (sum * CityLogic.lookupLevel((byte) 1, findTarget(CityLogic.getImage(getStatusPanel(getCurrentContext()))))) / 100 + sum * getIntSlot0(2, requestGroupA) / 100;
            }
        } else if(CityLogic.flipped) {
            sum = 0;
        } else {
            // Three groups, each holding as many nodes in slots[4] as slots[5] gives for that
            // group.
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < ((short[]) requestGroupA.slots[5])[i]; j++) {
                    Node requestB = ((Node[][]) requestGroupA.slots[4])[i][j];
                    int level = 0;
                    switch(requestB.opcode) {
                        default:
                            if(!CityLogic.isIdle(requestB)) {
                                level = 0;
                            } else {
                                if(CityLogic.hasValue(requestB) || countNeighbors(requestB) < 0) {
                                    level = 2;
                                } else {
                                    level = 2;
                                    level += CityLogic.lookupLevel((byte) 5, findTarget(CityLogic.getImage(getStatusPanel(getCurrentContext()))));
                                }
                                // The lookup can push the level below zero, so it is floored at 0.
                                // Only opcode 27 contributes a negative -1.
                                if(level < 0) {
                                    level = 0;
                                }
                            }
                            break;

                        case 75: // 'K'
                            if(CityLogic.isIdle(requestB)) {
                                level = 0;
                            } else {
                                level = 0;
                                level += 2 * CityLogic.getInt2(1, requestB);
                            }
                            break;

                        case 27: // '\033'
                            level = -1;
                            break;

                        case 199:
                            if(!CityLogic.isIdle(requestB)) {
                                level = 0;
                            } else {
                                level = 3;
                            }
                            break;
                    }
                    sum += level;
                }

            }

        }
        return sum;
    }

    /**
     * The result follows a chain of nodes through a slot that depends on the opcode, so the chain
     * must be acyclic or the recursion never ends. The visible, finished and cancelled flags cut
     * the chain short with false.
     */
    public static boolean hasPendingAction(Node n) {
        boolean actionBool = false;
        switch(n.opcode) {
            case 12: // '\f'
                if(CityLogic.visible) {
                    actionBool = false;
                } else if((Node) n.slots[1] != null) {
                    actionBool = hasPendingAction((Node) n.slots[1]);
                }
            break;

            case 9: // '\t'
                if(CityLogic.finished) {
                    actionBool = false;
                } else if((Node) n.slots[1] != null) {
                    actionBool = hasPendingAction((Node) n.slots[1]);
                }
            break;

            case 92: // '\\'
                if((Node) n.slots[3] != null) {
                    actionBool = hasPendingAction((Node) n.slots[3]);
                }
            break;

            default:
                if(CityLogic.cancelled) {
                    actionBool = false;
                } else if((Node) n.slots[9] != null) {
                    actionBool = hasPendingAction((Node) n.slots[9]);
                }
            break;

            case 31: // '\037'
                // Pending for any depth except 0 and 6.
                if((byte)n.depth != 6 && (byte)n.depth != 0) {
                    actionBool = true;
                }
            break;

            case 160: // '\240'
                if((Node) n.slots[1] != null) {
                    actionBool = true;
                }
            break;

            case 208:
                if((Node) n.slots[4] != null) {
                    actionBool = hasPendingAction((Node) n.slots[4]);
                }
            break;

            case 198:
                if((Node) n.slots[4] != null) {
                    actionBool = hasPendingAction((Node) n.slots[4]);
                }
            break;
        }
        return actionBool;
    }
}
