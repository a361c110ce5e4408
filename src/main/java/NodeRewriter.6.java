/**
 * Advances a tree of nodes by a tick amount and plans the next path steps for eligible children.
 */
public final class NodeRewriter {

    /**
     * Counter 0 holds the remaining ticks and int 1 holds the child count. Slot 3 holds the
     * children array, which must have at least that many entries.
     */
    private static void processChildren(int amount, Node node) {
        // The counter is reset to 4000 rather than topped up, so any overshoot is dropped. For
        // example, counter 30 minus amount 50 gives -20, then rebalanceSlots runs and the counter
        // becomes 4000, not 3980.
        CityLogic.setInt(0, (getIntSlot0(0, node) - amount), node);
        if (getIntSlot0(0, node) <= 0) {
            CityLogic.rebalanceSlots(node);
            CityLogic.setInt(0, 4000, node);
        }
        // The child count is read again on every iteration rather than cached.
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            Node child = ((Node[]) node.slots[3])[i];
            if (child.opcode != 129) {
                CityLogic.addTicks(amount, child);
            } else {
                // nodes with opcode 129 hold children of their own
                processChildren(amount, child);
            }
        }
        // The second pass runs only after every child, including nested ones, has received its
        // ticks. Unlike the first pass, it does not descend into opcode 129 children.
        for (int i = 0; i < getIntSlot0(1, node); i++) {
            Node child = ((Node[]) node.slots[3])[i];
            // Flagged children and children whose kind is not 0 are skipped in this pass.
            if (!CityLogic.isFlagged(child) && (child.kind == 0)) {
                if (child.opcode != 138) {
                    // a new step is only planned while slot 4 is empty
                    if (((Node) child.slots[4]) == null) {
                        short x = getShortSlot0(1, child);
                        short y = getShortSlot0(2, child);
                        byte direction = (byte) child.argCount;
                        Node target = (Node) child.slots[2];
                        Node context = (Node) child.slots[3];
                        int tileMatch = 0;
                        // Tiles 16 to 19 accept two directions each. Tiles 20 to 27 accept a
                        // single one. Any other tile leaves tileMatch at 0, which sends the child
                        // into the turn-around branch.
                        switch (getTile(x, y, (Node) context.slots[1])) {
                            case 16:
                                if ((direction == 2) || (direction == 1)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 17:
                                if ((direction == 1) || (direction == 0)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 18:
                                if ((direction == 2) || (direction == 3)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 19:
                                if ((direction == 0) || (direction == 3)) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 20:
                            case 24:
                                if (direction == 1) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 21:
                            case 27:
                                if (direction == 2) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 22:
                            case 25:
                                if (direction == 3) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                            case 23:
                            case 26:
                                if (direction == 0) {
                                    tileMatch = 1;
                                    break;
                                }
                                break;
                        }
                        int canContinue = tileMatch;
                        byte tile = getTile(x, y, (Node) context.slots[1]);
                        int mayTurn = 0;
                        // Only tiles 20 to 23 can start a detour, and only when randomShort
                        // returns 0.
                        if (tile >= 20 && tile <= 23 && CityLogic.randomShort((short) 0, (short) 1) == 0) {
                            mayTurn = 1;
                        }
                        int hasSideOpening = 0;
                        Node map = (Node) context.slots[1];
                        // A neighbour counts only when direction is not its paired value: x+1 with
                        // 3, x-1 with 1, y+1 with 0, y-1 with 2.
                        if ((canOccupy(x + 1, y, map) && (3 != direction)) || (canOccupy(x - 1, y, map) && (1 != direction)) || (canOccupy(x, y + 1, map) && (direction != 0)) || (canOccupy(x, y - 1, map) && (2 != direction))) {
                            hasSideOpening = 1;
                        }
                        boolean occupied = canOccupy(x, y, target);
                        // The planning branch runs when the current cell can be occupied in the
                        // target, or when a side opening exists and hasEnough passes. hasEnough is
                        // given 75 when the context node is active and 5 otherwise.
                        if (occupied || ((hasSideOpening != 0) && hasEnough(isActive((Node) child.slots[3]) ? 75 : 5))) {
                            if (occupied) {
                                byte newDirection = (byte) CityLogic.randomShort((short) 0, (short) 3);
                                int directionOk = 1;
                                Node area = (Node) child.slots[2];
                                short posX = getShortSlot0(1, child);
                                short posY = getShortSlot0(2, child);
                                // While cancelled is set, the area's x origin is taken as 0.
                                int areaX = CityLogic.cancelled ? 0 : getIntSlot0(1, area);
                                int areaY = CityLogic.getField2(area);
                                int minX = areaX - 4;
                                int maxX = areaX;
                                int minY = areaY - 4;
                                int edgeX = lastIndex(area);
                                int edgeY = getLastIndex(area);
                                int edgeYStart = edgeY - 2;
                                // Near the area edge on x (within 2 of edgeX), directions 2 and 0
                                // are rejected by the y bounds. Otherwise, near the edge on y,
                                // directions 1 and 3 are rejected by the x bounds.
                                if (((edgeX - 2) <= posX) && (posX <= edgeX)) {
                                    if (((areaY >= posY) && (2 == newDirection)) || ((minY <= posY) && (newDirection == 0))) {
                                        directionOk = 0;
                                    }
                                } else if ((edgeYStart <= posY) && (posY <= edgeY) && (((minX <= posX) && (1 == newDirection)) || ((maxX >= posX) && (3 == newDirection)))) {
                                    directionOk = 0;
                                }
                                // a rejected direction is rotated one step either way
                                if (directionOk == 0 && CityLogic.randomShort((short) 0, (short) 1) == 0) {
                                    newDirection = newDirection < 3 ? ++newDirection : (byte) 0;
                                } else if (directionOk == 0 && newDirection > 0) {
                                    newDirection--;
                                } else if (directionOk == 0) {
                                    newDirection = 3;
                                }
                                setPrimaryValue(6, (short) newDirection, child);
                            } else {
                                // While cancelled is set, the target's x is taken as 0, so dx
                                // becomes -x.
                                int targetX = CityLogic.cancelled ? 0 : getIntSlot0(1, target);
                                int targetY = CityLogic.getField2(target);
                                int dx = targetX - x;
                                int dy = targetY - y;
                                if (dx < 0) {
                                    setPrimaryValue(6, (short) 3, child);
                                } else if (dy < 0) {
                                    setPrimaryValue(6, (short) 2, child);
                                } else {
                                    // Movement toward the target is checked in order: negative dx,
                                    // then negative dy, then dx of at least 5, then dy of at least
                                    // 5. If none holds, for example dx 2 and dy 3, slot 6 keeps
                                    // its previous value and that value drives the next step.
                                    if (5 - dx <= 0) {
                                        setPrimaryValue(6, (short) 1, child);
                                    } else if (5 - dy <= 0) {
                                        setPrimaryValue(6, (short) 0, child);
                                    }
                                }
                            }
                            // Slot 4 is known to be null here, so the new path starts from this
                            // single step. Type 4 marks a step whose cell can be occupied in the
                            // area, and type 0 marks any other step.
                            short[] next = CityLogic.copyShorts2(buildRange((byte) getShortSlot0(6, child), x, y));
                            Node path = (Node) child.slots[4];
                            short nextX = next[0];
                            short nextY = next[1];
                            byte nextDirection = (byte) getShortSlot0(6, child);
                            int stepType = 0;
                            if (canOccupy(next[0], next[1], (Node) child.slots[2])) {
                                stepType = 4;
                            }
                            Node extended = appendTail(path, new Node(nextX, nextY, nextDirection, (byte) stepType));
                            child.slots[4] = extended;
                        } else if (canContinue == 0) {
                            // The direction turns one step up, wrapping 3 to 0. If argCount falls
                            // outside 0 to 3, slot 6 keeps its old value.
                            switch ((byte) child.argCount) {
                                case 0:
                                    setPrimaryValue(6, (short) 1, child);
                                    break;
                                case 1:
                                    setPrimaryValue(6, (short) 2, child);
                                    break;
                                case 2:
                                    setPrimaryValue(6, (short) 3, child);
                                    break;
                                case 3:
                                    setPrimaryValue(6, (short) 0, child);
                                    break;
                            }
                            short[] turnCell = CityLogic.copyShorts2(buildRange((byte) getShortSlot0(6, child), x, y));
                            Node withTurn = appendTail((Node) child.slots[4], new Node(turnCell[0], turnCell[1], (byte) getShortSlot0(6, child), (byte) 3));
                            child.slots[4] = withTurn;
                        } else if (mayTurn != 0) {
                            // Slot 5 alternates, so a detour is planned on one visit and the
                            // position is resolved on the next.
                            if (getShortSlot0(5, child) != 0) {
                                setPrimaryValue(5, (short) 0, child);
                                resolvePosition(child);
                            } else {
                                setPrimaryValue(5, (short) 1, child);
                                // The pause step keeps the old direction at the current cell.
                                // Steps 6 and 7 mark the turned cell, and step 8 leads back from
                                // it along mapDirection(direction).
                                Node withPause = appendTail((Node) child.slots[4], new Node(getShortSlot0(1, child), getShortSlot0(2, child), direction, (byte) 5));
                                child.slots[4] = withPause;
                                // The detour direction is one step below the current one, wrapping
                                // 0 to 3.
                                switch (direction) {
                                    case 0:
                                        setPrimaryValue(6, (short) 3, child);
                                        break;
                                    case 1:
                                        setPrimaryValue(6, (short) 0, child);
                                        break;
                                    case 2:
                                        setPrimaryValue(6, (short) 1, child);
                                        break;
                                    case 3:
                                        setPrimaryValue(6, (short) 2, child);
                                        break;
                                }
                                short[] turnCell = CityLogic.copyShorts2(buildRange((byte) getShortSlot0(6, child), x, y));
                                Node withTurn = appendTail((Node) child.slots[4], new Node(turnCell[0], turnCell[1], (byte) getShortSlot0(6, child), (byte) 6));
                                child.slots[4] = withTurn;
                                Node withTurnEnd = appendTail((Node) child.slots[4], new Node(turnCell[0], turnCell[1], (byte) getShortSlot0(6, child), (byte) 7));
                                child.slots[4] = withTurnEnd;
                                byte backDirection = CityLogic.mapDirection(direction);
                                short[] returnCell = CityLogic.copyShorts2(buildRange(backDirection, turnCell[0], turnCell[1]));
                                Node withReturn = appendTail((Node) child.slots[4], new Node(returnCell[0], returnCell[1], CityLogic.mapDirection(direction), (byte) 8));
                                child.slots[4] = withReturn;
                            }
                        } else {
                            setPrimaryValue(5, (short) 0, child);
                            resolvePosition(child);
                        }
                    }
                    // This runs every pass for a qualifying child, whether or not a step was
                    // planned.
                    updateSprite(child);
                } else {
                    if (((Node) child.slots[4]) == null) {
                        boolean isBlocked = false;
                        // This check looks three cells ahead: 0 is y+3, 1 is x+3, 2 is y-3, 3 is
                        // x-3. The stored flag is isAvailable's result for that cell.
                        switch ((byte) child.argCount) {
                            case 0:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child), getShortSlot0(2, child) + 3, (Node) child.slots[3]);
                                break;
                            case 1:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child) + 3, getShortSlot0(2, child), (Node) child.slots[3]);
                                break;
                            case 2:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child), getShortSlot0(2, child) - 3, (Node) child.slots[3]);
                                break;
                            case 3:
                                isBlocked = CityLogic.isAvailable(getShortSlot0(1, child) - 3, getShortSlot0(2, child), (Node) child.slots[3]);
                                break;
                        }
                        boolean blocked = isBlocked;
                        int firstSideOpen = 0;
                        // Each side is open only when both of its probe cells are available.
                        switch ((byte) child.argCount) {
                            case 0:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) + 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) + 2, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                            case 1:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) + 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) + 1, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                            case 2:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) - 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) - 2, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                            case 3:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) - 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) - 1, (Node) child.slots[3])) {
                                    firstSideOpen = 1;
                                    break;
                                }
                                break;
                        }
                        int firstSide = firstSideOpen;
                        int secondSideOpen = 0;
                        switch ((byte) child.argCount) {
                            case 0:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) + 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) + 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                            case 1:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) + 1, getShortSlot0(2, child) - 2, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) + 2, getShortSlot0(2, child) - 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                            case 2:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) - 1, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) - 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                            case 3:
                                if (CityLogic.isAvailable(getShortSlot0(1, child) - 1, getShortSlot0(2, child) + 2, (Node) child.slots[3]) && CityLogic.isAvailable(getShortSlot0(1, child) - 2, getShortSlot0(2, child) + 2, (Node) child.slots[3])) {
                                    secondSideOpen = 1;
                                    break;
                                }
                                break;
                        }
                        int secondSide = secondSideOpen;
                        boolean turn = false;
                        // A turn needs at least one open side. When the ahead check is false,
                        // hasEnough(50) must also pass.
                        if (((firstSide != 0) || (secondSideOpen != 0)) && ((!blocked) || hasEnough(50))) {
                            turn = true;
                        }
                        // This runs whether or not a turn follows, so the path root used below is
                        // the one resolvePosition leaves.
                        resolvePosition(child);
                        if (turn) {
                            int useFirstSide = firstSide;
                            // With both sides open, randomShort picks between them. Otherwise the
                            // open side is used.
                            if (firstSide != 0 && secondSide != 0 && CityLogic.randomShort((short) 0, (short) 1) == 0) {
                                useFirstSide = 0;
                            }
                            // The initial 5 stays only when argCount lies outside 0 to 3.
                            int turnDirection = 5;
                            switch ((byte) child.argCount) {
                                case 0:
                                    turnDirection = useFirstSide != 0 ? 3 : 1;
                                    break;
                                case 1:
                                    turnDirection = useFirstSide != 0 ? 0 : 2;
                                    break;
                                case 2:
                                    turnDirection = useFirstSide != 0 ? 1 : 3;
                                    break;
                                case 3:
                                    turnDirection = useFirstSide != 0 ? 2 : 0;
                                    break;
                            }
                            if (useFirstSide != 0) {
                                // The first side takes one step from the path root in
                                // turnDirection and is appended as type 0.
                                Node withTurn = appendTail((Node) child.slots[4], new Node((short) buildRange((byte) turnDirection, CityLogic.getAltitude(CityLogic.getRoot((Node) child.slots[4])), getValue(CityLogic.getRoot((Node) child.slots[4])))[0], (short) buildRange((byte) turnDirection, CityLogic.getAltitude(CityLogic.getRoot((Node) child.slots[4])), getValue(CityLogic.getRoot((Node) child.slots[4])))[1], (byte) turnDirection, (byte) 0));
                                child.slots[4] = withTurn;
                            } else {
                                // The second side first steps from the root along the root's own
                                // direction, then turns, is appended as type 2, and is resolved
                                // again.
                                short[] tailCell = CityLogic.copyShorts2(buildRange(CityLogic.getByteValue(CityLogic.getRoot((Node) child.slots[4])), CityLogic.getAltitude(CityLogic.getRoot((Node) child.slots[4])), getValue(CityLogic.getRoot((Node) child.slots[4]))));
                                Node withTurn = appendTail((Node) child.slots[4], new Node((short) buildRange((byte) turnDirection, tailCell[0], tailCell[1])[0], (short) buildRange((byte) turnDirection, tailCell[0], tailCell[1])[1], (byte) turnDirection, (byte) 2));
                                child.slots[4] = withTurn;
                                resolvePosition(child);
                            }
                        }
                    }
                    updateSprite(child);
                }
            }
        }
    }

    /**
     * Writes into the short array held in slot 9. An index outside that array throws.
     */
    public static void setAuxValue(int index, short value, Node node) {
        ((short[]) node.slots[9])[index] = value;
    }

    /**
     * Writes into the short array held in slot 0. Index 5 is used as the detour toggle and index 6
     * as the planned direction.
     */
    public static void setPrimaryValue(int index, short value, Node node) {
        ((short[]) node.slots[0])[index] = value;
    }

}
