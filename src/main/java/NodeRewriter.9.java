import java.util.Vector;

public final class NodeRewriter {

    /**
     * Runs a fixed sequence of calls chosen by node.type, and unlisted types take the default
     * sequence.
     */
    public static void runInstruction(Node node) {
        switch (node.type) {
            case 9: {
                // Each case sets one CityLogic flag at its start and clears it at its end, so
                // every call in between sees it set.
                CityLogic.finished = true;
                addScore(0, false, node);
                rewriteNode(node);
                rewrite(node);
                refreshLayers(false, node);
                releaseNode(node);
                runLoop(node);
                CityLogic.setVisible(false, node);
                tryMerge(node);
                shiftBack(node);
                CityLogic.setAudioLevel((byte) 1, 0, node);
                addCapped(0, node);
                resetNode(node);
                CityLogic.tryFinish(node);
                isReady2(node);
                // This runs only if one of the calls above cleared finished.
                if (!CityLogic.finished) {
                    setState((byte) 0, node);
                }
                CityLogic.setPaused2(false, node);
                computeRatio((byte) 0, node);
                evaluateDelta((byte) 0, node);
                scoreOption((byte) 0, node);
                releaseChildren(node);
                CityLogic.ensureVisible(node);
                CityLogic.readBlock((Node) null, (Node) null, (Node) null);
                CityLogic.encodeNode(null, node);
                CityLogic.tick(node);
                pruneNode(node);
                CityLogic.updateViewSecondary(node);
                CityLogic.updateView(node);
                setState((byte) 9, node);
                CityLogic.finished = false;
                break;
            }

            case 12:
                CityLogic.visible = true;
                rewriteNode(node);
                rewrite(node);
                refreshLayers(false, node);
                releaseNode(node);
                replaceSlot(0, node);
                markVisited(node);
                markFlagAt(node);
                dispatchCommand(node);
                propagateLabel(node);
                CityLogic.applyPauseState(null, node);
                CityLogic.encodeNode(null, node);
                releaseSlot(node);
                CityLogic.syncBoard(node);
                CityLogic.flushAll();
                updateLayout(node);
                CityLogic.updateSlots(node);
                updateStatus(node);
                CityLogic.visible = false;
                break;

            case 21: {
                CityLogic.cancelled = true;
                rewriteNode(node);
                rewrite(node);
                initHandler(null, node);
                releaseNode(node);
                CityLogic.updateTiles(false, node);
                createAt((short) 51, 0, 0, false, node);
                renderSection(null, node);
                unlinkNode(null, node);
                CityLogic.setTarget(null, node);
                CityLogic.flushLayer(node);
                CityLogic.findFreeSpot(node);
                node.status = 0;
                CityLogic.setBitFlag(0, 0, false, node);
                setAllMatches(null, node);
                setDelta(null, node);
                CityLogic.setRange(0, 0, 0, node);
                spawnAt((byte) 5, 0, 0, false, node);
                scanTable((byte[]) null, node);
                refreshTiles(null, false, node);
                CityLogic.cancelled = false;
                break;
            }

            case 76:
                CityLogic.flagZ = true;
                rewriteNode(node);
                rewrite(node);
                initHandler(null, node);
                releaseNode(node);
                CityLogic.updateTileKind((short) 51, node);
                CityLogic.refreshDisplay(null, node);
                rebuildArguments((Node) null, 0, node);
                applyItem((short) 51, node);
                // This runs only if a call above cleared flagZ, and slot 21 must then hold a Node.
                if (!CityLogic.flagZ) {
                    attachChild(null, (Node) node.slots[21]);
                }
                CityLogic.setFlagIf((short) 51, node);
                copyState(null, node);
                CityLogic.updateSlot(0, node);
                CityLogic.updateLayout(node);
                CityLogic.addEntry(0, node);
                CityLogic.arrangeThree(0, 0, node);
                CityLogic.setRank(0, node);
                setDirection2((byte) 1, node);
                CityLogic.addEntryAt(0, (byte) 6, 0, node);
                CityLogic.balanceSlots(null, node);
                updateSprites(node);
                CityLogic.clearSlots(node);
                CityLogic.flagZ = false;
                break;

            case 80: {
                CityLogic.paused2 = true;
                CityLogic.updateTileState(node);
                rewriteNode(node);
                releaseNode(node);
                rewrite(node);
                processNode(node);
                CityLogic.update(0, 0, node);
                CityLogic.setIndex((byte) 18, node);
                applyRule(0, node);
                CityLogic.getTableInt(0, node);
                lookupNodeSame(0, node);
                refreshBuffer(false, node);
                CityLogic.releaseBuffer(false, node);
                CityLogic.releaseReferences(node);
                discardNode(node);
                updateSelection2(node);
                commitEntry(node);
                CityLogic.updateStatusBar(node);
                setActive(false, node);
                CityLogic.setActive(false, node);
                removeChild2(null, node);
                detachChild(null, node);
                CityLogic.emitOperands(node);
                syncPosition(node);
                CityLogic.clearOverlay(node);
                CityLogic.createSubnode((byte) 0, null, node);
                releaseResource(node);
                flushPending(node);
                CityLogic.cancelNode(node);
                CityLogic.addEntryFor((byte) 1, 0, node);
                addScore2(0, node);
                CityLogic.playSoundFor(node);
                clearPending(node);
                CityLogic.paused2 = false;
                break;
            }

            case 101: {
                CityLogic.locked = true;
                releaseNode(node);
                CityLogic.setFlagState(false, node);
                CityLogic.advanceState(node);
                normalizeKind(false, node);
                CityLogic.setTimeout((byte) 5, node);
                CityLogic.clearLinks(null);
                CityLogic.encodeNode(null, node);
                setState((byte) 18, node);
                CityLogic.processChildren(node);
                countMatchingNodes(node);
                processSelection(node);
                clearTreeRoot(node);
                CityLogic.isSingleChild(node);
                resetSelection();
                CityLogic.locked = false;
                break;
            }

            case 114: {
                CityLogic.frozen = true;
                CityLogic.addCapped(1, node);
                CityLogic.setRangeEnd(1, node);
                clearSubtree(node);
                clearTreeNode(node);
                pruneNode(node);
                CityLogic.tick(node);
                processBlocks(0, node);
                allLoaded(node);
                CityLogic.getBarHeight(node);
                countScore(node);
                CityLogic.setLinkFlagTwo(null, 0, node);
                CityLogic.updateCounters(0, node);
                addCount((byte) 0, 0, node);
                clearEntry((byte) 0, node);
                computeWeight((byte) 0, node);
                fillRange((byte) 3, (byte) 3, node);
                CityLogic.addCount(node);
                createSprite(null, null);
                CityLogic.encodeNode(null, node);
                emitAll(0, node);
                CityLogic.setSwitchState(0, node);
                saveCounters(node);
                CityLogic.setFlagStateAll(true, node);
                CityLogic.setOwner(0, node);
                logSimStatus(node);
                linkChildren(null, null);
                CityLogic.setBit24(null, null);
                CityLogic.readIntBlock((Node) null, (int[]) null);
                CityLogic.readBlockAt(null, 0);
                emitRepeated((Node) null, 0);
                applyBonus((byte) 1, 0, node);
                CityLogic.setLevel((byte) 1, 0, node);
                CityLogic.setRankValue(0, node);
                CityLogic.updateFlag(false, node);
                CityLogic.frozen = false;
                break;
            }

            case 185:
                CityLogic.locked2 = true;
                CityLogic.updateTileState(node);
                CityLogic.initPanels(node);
                CityLogic.prepareLayout(node);
                CityLogic.update(0, 0, node);
                // This runs only if a call above cleared locked2 and hasPending2 reports pending
                // work. Slots 10, 12, 14, 18, 20 and 22 must then hold Nodes.
                if (!CityLogic.locked2 && CityLogic.hasPending2(node)) {
                    CityLogic.attachToRoot(node);
                    CityLogic.releaseNode((Node) node.slots[10]);
                    CityLogic.releaseNode((Node) node.slots[20]);
                    CityLogic.updateAll((Node) node.slots[22]);
                    releaseNode((Node) node.slots[18]);
                    CityLogic.releaseNode((Node) node.slots[14]);
                    CityLogic.releaseNode((Node) node.slots[12]);
                }
                updateScreen(node);
                processNode(node);
                applyPendingMove(node);
                CityLogic.locked2 = false;
                break;

            case 195: {
                CityLogic.dirty = true;
                rewrite(node);
                CityLogic.updateTileState(node);
                // dirty is set true at the start of this case, so this branch runs only if a call
                // in between cleared it.
                if (!CityLogic.dirty) {
                    layoutBars(node);
                    node.flags = 0;
                }
                layoutBars(node);
                // node.type is 195 on entry to this case, so resetTiles runs only if a call above
                // changed it.
                if (node.type != 195) {
                    CityLogic.resetTiles(node);
                } else {
                    CityLogic.releaseSubobject(node);
                }
                rewriteNode(node);
                setMode2(false, node);
                computeSize(node);
                propagateLabel(node);
                updateRowsDefault();
                initSlots(node);
                if (!CityLogic.dirty) {
                    CityLogic.setInt(0, 0, node);
                }
                CityLogic.updateBudget(node);
                processRow(node);
                CityLogic.getSize(node);
                CityLogic.hasFirstBudget();
                CityLogic.update(0, 0, node);
                CityLogic.hasSecondBudget();
                finishRows(node);
                hasBranch(0, node);
                CityLogic.dirty = false;
                break;
            }

            case 210:
                CityLogic.paused = true;
                CityLogic.renderCommand(null, node);
                CityLogic.update(0, 0, node);
                rewrite(node);
                CityLogic.updateTileState(node);
                rewriteNode(node);
                releaseNode(node);
                CityLogic.setFlagState2(false, node);
                addSlotPair((Node) null, (Node) null, node);
                CityLogic.updateOverlay(node);
                storeBytePair(0, 0, (byte) 9, (byte) 0, node);
                drawAt(null, (byte) 9, 0, 0, (byte) 0, node);
                CityLogic.paused = false;
                break;

            case 226: {
                CityLogic.flipped = true;
                addSlot(null, node);
                removeFromSlots(null, node);
                CityLogic.findNextTarget(node);
                pickMostAvailable(node);
                pickLeastUsed(node);
                CityLogic.findAvailableBuilding(false, node);
                CityLogic.adjustValue(0, node);
                updateTree(node);
                sweepTree(node);
                clearSubtree(node);
                CityLogic.refreshSprites(node);
                scaleAndStore((byte) 0, 0, (byte) 13, node);
                CityLogic.assignTiles((byte) 0, 0, (byte) 13, node);
                CityLogic.setAllFlags(false, node);
                CityLogic.generateItems(null, null, null);
                CityLogic.encodeNode(null, node);
                insertCandidate(null, (byte) 4, false, getShortSlot0(0, node), 0, 0, node);
                lookupTable(getShortSlot0(0, node), 0, 0, node);
                CityLogic.spreadZone(getShortSlot0(0, node), 0, 0, node);
                CityLogic.refreshNodes(node);
                CityLogic.setCode((byte) 4, node);
                // This runs only if a call above cleared flipped.
                if (!CityLogic.flipped) {
                    setPrimaryValue(0, (short) 51, node);
                }
                CityLogic.updateSlot(getShortSlot0(0, node), node);
                CityLogic.flushRecord(node);
                collectMatches(node);
                CityLogic.drainNodes(node);
                pickFromRing(1, node);
                lookupNode(0, node);
                CityLogic.setMode((byte) 0, 0, node);
                CityLogic.flipped = false;
                break;
            }

            default:
                CityLogic.dirty2 = true;
                CityLogic.setFlag2(false, node);
                CityLogic.assignSprite((Layout) null, node);
                applyFrame((Layout) null, node);
                selectTable((byte) 1, false, false, node);
                finishFrame(node);
                // Type 117 is notified of the change instead of starting playback.
                if (node.type != 117) {
                    startPlayback(node);
                } else {
                    CityLogic.notifyChange(node);
                }
                CityLogic.releaseNode(node);
                CityLogic.dirty2 = false;
                break;
        }
    }

    /**
     * Fills other from data read through node, chosen by other's type. Unlisted types get
     * copyStats.
     */
    public static void prepareOperands(Node node, Node other) {
        switch (other.type) {
            case 1:
            case 35:
            case 40:
            case 170:
            case 178:
            case 221:
            case 236:
                initFrom(node, other);
                break;

            case 7: {
                copyFields(node, other);
                other.slots[4] = null;
                Node child = (Node) CityLogic.readValue((byte) 20, false, false, node);
                other.slots[4] = child;
                Layout layout = (Layout) CityLogic.readValue((byte) 14, false, false, node);
                other.slots[3] = layout;
                setPrimaryValue(2, (short) CityLogic.readByte(node), other);
                getBoundary(node);
                setPrimaryValue(1, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                CityLogic.wrapText(other);
                // Slot 1 was set from the flag read two lines up, and when it reads 0 a buffer is
                // created.
                if (getShortSlot0(1, other) == 0) {
                    CityLogic.createBuffer(true, other);
                }
                break;
            }

            case 10:
            case 36:
            case 109:
            case 111:
            case 179:
                copyFields(node, other);
                break;

            case 32:
                CityLogic.initChildren(node, other);
                break;

            case 70: {
                CityLogic.initChildren(node, other);
                // The fields are read in this order, and moving a read changes which value lands
                // in which slot. A negative count skips clearFlag.
                int count = readInt(node);
                setPrimaryValue(8, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                setPrimaryValue(7, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                if (count >= 0) {
                    clearFlag(count, other);
                }
                break;
            }

            case 81: {
                copyFields(node, other);
                setPrimaryValue(1, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                short value = getBoundary(node);
                short[] shorts = (short[]) other.slots[3];
                // split a packed 5-6-5 colour into its three 8-bit components
                short[] shorts1 = new short[3];
                // The short is widened with sign extension, but the masks keep only the low 16
                // bits, so negative values split the same way. The low bits of each component are
                // filled with ones: 0xFFFF gives 255, 255, 255 and 0 gives 7, 3, 7.
                shorts1[0] = (short) (short) ((value & 0xF800) >> 8 | 7);
                shorts1[1] = (short) ((value & 0x7E0) >> 3 | 3);
                shorts1[2] = (short) (short) ((value & 0x1F) << 3 | 7);
                CityLogic.copyShorts(shorts1, shorts);
                break;
            }

            case 126: {
                Object marker = null;
                byte[] bytes = CityLogic.readBytes(readInt(node), node);
                other.slots[0] = bytes;
                break;
            }

            case 134: {
                CityLogic.copyStats(node, other);
                Node child = (Node) CityLogic.readValue((byte) -58, true, false, node);
                other.slots[5] = child;
                setPrimaryValue(5, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                setPrimaryValue(7, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                setPrimaryValue(6, (short) (CityLogic.hasByte(node) ? 1 : 0), other);
                // Slot 9 is read before slot 8, so swapping these lines swaps the values.
                setPrimaryValue(9, (short) CityLogic.readByte(node), other);
                setPrimaryValue(8, (short) CityLogic.readByte(node), other);
                break;
            }

            case 135: {
                CityLogic.attachChild(node, other);
                short[] shorts = (short[]) CityLogic.readValue((byte) 18, false, false, node);
                other.slots[3] = shorts;
                break;
            }

            case 149: {
                CityLogic.setInt(2, readInt(node), other);
                other.flags = (short) (CityLogic.hasByte(node) ? 1 : 0);
                CityLogic.setInt(1, readInt(node), other);
                Vector vector = (Vector) other.slots[1];
                int count = readInt(node);
                // The vector is emptied before refilling so no entries from an earlier read
                // remain. A count of 0 or less leaves it empty.
                vector.removeAllElements();
                vector.ensureCapacity(count);
                for (int i = 0; i < count; i++) {
                    vector.addElement((Node) CityLogic.readValue((byte) -1, true, false, node));
                }
                other.status = 0;
                break;
            }

            case 163: {
                short value = getBoundary(node);
                other.slots[0] = null;
                // The byte count comes from getBoundary, read just before.
                byte[] bytes = CityLogic.readBytes((int) value, node);
                other.slots[0] = bytes;
                break;
            }

            // The char literal is case value 184.
            case '\u00b8': {
                other.slots[3] = null;
                initFrom(node, other);
                Listener listener = (Listener) CityLogic.readValue((byte) -57, true, false, node);
                other.slots[5] = listener;
                int count = readInt(node);
                ((int[]) other.slots[4])[0] = count;
                selectFrame(getIntSlot4(0, other), other);
                break;
            }

            case 207: {
                CityLogic.setInt(1, readInt(node), other);
                int i = getIntSlot0(1, other);
                // Each value takes four bytes. A count of 0 yields empty arrays and the loop is
                // skipped, and a negative count throws NegativeArraySizeException here.
                byte[] bytes = new byte[i * 4];
                appendBytes(bytes, 0, i * 4, (Node) node.slots[2]);
                // assemble big-endian 32-bit values from the raw bytes
                int[] ints = new int[i];
                int index = 0;
                int pos = 0;
                // This equals i * 4. Each pass consumes exactly four bytes and fills ints in
                // order, so index ends at i.
                int end = i << 2;
                while (pos < end) {
                    int p1 = pos + 1;
                    int p2 = p1 + 1;
                    // Only bytes[pos] is left unmasked because its sign-extended high bits are
                    // shifted out by << 24. The other three bytes must be masked with 0xFF, or a
                    // negative byte would set every bit above it. Example: 0x12, 0x34, 0x56, 0x78
                    // gives 0x12345678, and 0x80, 0, 0, 0x01 gives 0x80000001.
                    int word = (bytes[p1] & 0xFF) << 16 | bytes[pos] << 24 | (bytes[p2] & 0xFF) << 8;
                    int p3 = p2 + 1;
                    pos = p3 + 1;
                    ints[index] = word | bytes[p3] & 0xFF;
                    index++;
                }
                other.slots[1] = ints;
                break;
            }

            case 219:
                CityLogic.attachChild(node, other);
                break;

            default:
                CityLogic.copyStats(node, other);
                break;
        }
    }

    /**
     * Advances the node by delta and reports whether anything changed. Types 64 and 67 end with
     * refillQueue.
     */
    public static boolean advanceMovement(int delta, Node node) {
        int op = node.type;
        if (op == 64) {
            // The slot 3 countdown is decreased only while it is positive. When it reaches zero or
            // below, a successful seekNearestTarget returns true at once; otherwise the queue
            // refill decides the result.
            if (getIntSlot0(3, node) > 0) {
                CityLogic.setInt(3, getIntSlot0(3, node) - delta, node);
                if (getIntSlot0(3, node) <= 0) {
                    if (seekNearestTarget(node)) {
                        return true;
                    }
                }
            }
            return refillQueue(delta, node);
        } else if (op == 67) {
            return refillQueue(delta, node);
        } else {
            boolean changed = false;
            // Only the low eight bits of status decide whether motion is active.
            if ((byte) (node.status & 0xFF) != 0) {
                // Slot 0 accumulates elapsed time and slots 1 and 2 are per-unit rates. The offset
                // grows linearly from the start point in slots 5 and 6 toward the target in slots
                // 7 and 8. Example: start 10, target 40, rate 3 and elapsed 4 give 22, while
                // elapsed 11 gives 43, which is clamped to 40.
                CityLogic.setInt(0, getIntSlot0(0, node) + delta, node);
                int dx = getIntSlot0(1, node) * getIntSlot0(0, node);
                int dy = getIntSlot0(2, node) * getIntSlot0(0, node);
                // The direction of travel comes from comparing the current value with the target,
                // so the rate acts as a magnitude. It is added when below the target and
                // subtracted when above it.
                if (getIntSlot0(3, node) < getIntSlot0(7, node)) {
                    CityLogic.setInt(3, getIntSlot0(5, node) + dx, node);
                    if (getIntSlot0(3, node) >= getIntSlot0(7, node)) {
                        CityLogic.setInt(3, getIntSlot0(7, node), node);
                    }
                } else if (getIntSlot0(3, node) > getIntSlot0(7, node)) {
                    CityLogic.setInt(3, getIntSlot0(5, node) - dx, node);
                    if (getIntSlot0(3, node) <= getIntSlot0(7, node)) {
                        CityLogic.setInt(3, getIntSlot0(7, node), node);
                    }
                }
                if (getIntSlot0(4, node) < getIntSlot0(8, node)) {
                    CityLogic.setInt(4, getIntSlot0(6, node) + dy, node);
                    if (getIntSlot0(4, node) >= getIntSlot0(8, node)) {
                        CityLogic.setInt(4, getIntSlot0(8, node), node);
                    }
                } else if (getIntSlot0(4, node) > getIntSlot0(8, node)) {
                    CityLogic.setInt(4, getIntSlot0(6, node) - dy, node);
                    if (getIntSlot0(4, node) <= getIntSlot0(8, node)) {
                        CityLogic.setInt(4, getIntSlot0(8, node), node);
                    }
                }
                // Reaching both targets ends the motion. Types 20 and 60 go through
                // setStateAndRefresh instead of having status cleared directly.
                if (getIntSlot0(3, node) == getIntSlot0(7, node) && getIntSlot0(4, node) == getIntSlot0(8, node)) {
                    op = node.type;
                    if (op != 20 && op != 60) {
                        node.status = 0;
                    } else {
                        CityLogic.setStateAndRefresh((byte) 0, node);
                    }
                }
                changed = true;
            }
            boolean moved = false;
            op = node.type;
            if (op != 20 && op != 60) {
                moved = false;
            } else if ((byte) (node.mode & 0xFF) != 0) {
                switch ((byte) (node.mode & 0xFF)) {
                    case 1:
                        // Slot 15 is a countdown. When it runs out, slots 13 and 14 get fresh
                        // random values between -8 and 8 and the countdown restarts at 50.
                        CityLogic.setInt(15, getIntSlot0(15, node) - delta, node);
                        if (getIntSlot0(15, node) <= 0) {
                            Object marker = null;
                            CityLogic.setInt(13, CityLogic.randomShort((short) -8, (short) 8), node);
                            CityLogic.setInt(14, CityLogic.randomShort((short) -8, (short) 8), node);
                            CityLogic.setInt(15, 50, node);
                        }
                        break;
                    default:
                        break;
                }
                // For types 20 and 60 with a nonzero mode, the start point moves to the current
                // position and elapsed time resets on every call. The next step is therefore
                // measured from here rather than from the original start.
                CityLogic.setInt(0, 0, node);
                CityLogic.setInt(5, getIntSlot0(3, node), node);
                CityLogic.setInt(6, getIntSlot0(4, node), node);
                moved = true;
            }
            if (moved) {
                changed = true;
            }
            // This is true when the interpolation step ran or the start point was rebased.
            return changed;
        }
    }

    /**
     * Sets the node's position and direction according to its type. Type 197 only marks status,
     * and a failed placement leaves flags at 0.
     */
    public static void updateSprite(Node node) {
        short op = node.type;
        if (op == 197) {
            node.status = 1;
            return;
        } else if (op == 138) {
            Node other = (Node) node.slots[4];
            byte dir = CityLogic.getByteValue(other);
            short x = CityLogic.getAltitude(other);
            short y = getValue(other);
            boolean keepDirection;
            if (2 == CityLogic.readByteField(other)) {
                keepDirection = true;
            } else {
                keepDirection = false;
            }
            short[] shorts = CityLogic.copyShorts2(buildRange(dir, x, y));
            Node child = (Node) node.slots[3];
            boolean retrying;
            // The counter grows by one on each failed attempt, so retrying becomes true from the
            // 41st attempt on.
            if (CityLogic.getIntAt(1, node) > 40) {
                retrying = true;
            } else {
                retrying = false;
            }
            // Both this position and the second position from buildRange must be free. On success
            // the counter is cleared and the node takes the position and direction.
            if (isPositionFree(x, y, true, retrying, child) && isPositionFree(shorts[0], shorts[1], false, false, (Node) node.slots[3])) {
                CityLogic.setIntAt(1, 0, node);
                setPrimaryValue(3, x, node);
                setPrimaryValue(4, y, node);
                node.direction = dir;
                CityLogic.setIntAt(0, 0, node);
                node.flags = 1;
                node.status = 1;
                return;
            }
            node.flags = 0;
            CityLogic.setIntAt(0, 0, node);
            // On failure the direction is still taken when the other node's kind is 2.
            if (keepDirection) {
                node.direction = dir;
            }
            // count failed attempts
            CityLogic.setIntAt(1, CityLogic.getIntAt(1, node) + 1, node);
            return;
        } else if (op == 94) {
            short sx = getShortSlot0(3, (Node) node.slots[1]);
            short sy = getShortSlot0(4, (Node) node.slots[1]);
            byte dir = CityLogic.getByteValue((Node) node.slots[1]);
            // Example: sx 2 and sy 1 give 32 - 7 = 25 and 8 + 14 = 22 before the offsets are
            // added.
            CityLogic.setInt(5, sx * 16 - sy * 7 + CityLogic.getOffsetX(dir, true, node), node);
            CityLogic.setInt(6, sx * 4 + sy * 14 + CityLogic.getOffsetY(dir, true, node), node);
            return;
        } else if (op != 65) {
            Node other = (Node) node.slots[4];
            byte kind = CityLogic.readByteField(other);
            byte dir = CityLogic.getByteValue(other);
            // Kinds 6 and 7 check placement with the direction turned one step back, wrapping 0 to
            // 3.
            if (kind == 6 || kind == 7) {
                byte dir2;
                if (dir > 0) {
                    dir2 = (byte) (dir - 1);
                } else {
                    dir2 = 3;
                }
                short[] shorts = CityLogic.copyShorts2(buildRange(dir2, getShortSlot0(1, node), getShortSlot0(2, node)));
                Node child = (Node) node.slots[3];
                if (!isPositionFree(getShortSlot0(1, node), getShortSlot0(2, node), false, false, child) || !isPositionFree(shorts[0], shorts[1], false, false, (Node) node.slots[3])) {
                    node.flags = 0;
                    CityLogic.setIntAt(0, 0, node);
                    return;
                }
            }
            setPrimaryValue(3, CityLogic.getAltitude(other), node);
            setPrimaryValue(4, getValue(other), node);
            node.direction = dir;
            // Kinds 5 and 8 start the timer at half the delay, and all other kinds start at 0.
            if (kind != 5 && kind != 8) {
                CityLogic.setIntAt(0, 0, node);
            } else {
                CityLogic.setIntAt(0, CityLogic.getDelayFor(node) / 2, node);
            }
            node.flags = 1;
            node.status = 1;
            if (kind == 3) {
                layoutCellPosition(node);
            }
            return;
        } else {
            Node other = (Node) node.slots[1];
            Node other2 = (Node) other.slots[4];
            byte dir = CityLogic.getByteValue(other);
            int level = CityLogic.getPrimaryValue(other);
            int quality = CityLogic.getValueOrDefault(other);
            short sx = getShortSlot0(3, other);
            short sy = getShortSlot0(4, other);
            // Kind 4 uses the node's own sx and sy with fixed offsets 8 and 7. Every other kind
            // uses level and quality with offsets that depend on direction.
            switch (CityLogic.readByteField(other2)) {
                case 4:
                    CityLogic.setInt(5, sx * 16 - sy * 7 + 8, node);
                    CityLogic.setInt(6, sx * 4 + sy * 14 + 7, node);
                    break;
                case 5:
                    // The two offsets are averaged with integer division, so an odd sum rounds
                    // toward zero.
                    CityLogic.setInt(5, level * 16 - quality * 7
                             + (CityLogic.getOffsetX(dir, true, node) + CityLogic.getOffsetX(dir, false, node)) / 2, node);
                    CityLogic.setInt(6, level * 4 + quality * 14
                             + (CityLogic.getOffsetY(dir, true, node) + CityLogic.getOffsetY(dir, false, node)) / 2, node);
                    break;
                case 6:
                case 7:
                    // This is the same one-step turn as above. Values outside 0 to 3 are left
                    // unchanged.
                    switch (dir) {
                        case 0:
                            dir = 3;
                            break;
                        case 1:
                            dir = 0;
                            break;
                        case 2:
                            dir = 1;
                            break;
                        case 3:
                            dir = 2;
                            break;
                        default:
                            break;
                    }
                    CityLogic.setInt(5, level * 16 - quality * 7
                             + (CityLogic.getOffsetX(dir, true, node) + CityLogic.getOffsetX(dir, false, node)) / 2, node);
                    CityLogic.setInt(6, level * 4 + quality * 14
                             + (CityLogic.getOffsetY(dir, true, node) + CityLogic.getOffsetY(dir, false, node)) / 2, node);
                    break;
                default:
                    CityLogic.setInt(5, level * 16 - quality * 7 + CityLogic.getOffsetX(dir, true, node), node);
                    CityLogic.setInt(6, level * 4 + quality * 14 + CityLogic.getOffsetY(dir, true, node), node);
                    break;
            }
            return;
        }
    }
}
