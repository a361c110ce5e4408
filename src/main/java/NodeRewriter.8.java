public final class NodeRewriter {

	/**
	 * Checks a node recursively by its type. Each case names which child slots must be present and
	 * must pass the same check.
	 */
	public static boolean checkOperands(Node nR) {
		switch (nR.type) {
		case 9:
			// While a skip flag is set, this node type always fails the check, whatever its
			// children are.
			if (NodeOps.skipGroup) return false;
			// Slots read without a null test must be non-null, since the recursive call reads
			// their type.
			return checkOperands((Node)nR.slots[1]);
		case 10:
		case 36:
			if (checkOperands((Node)nR.slots[3]) && checkOperands((Node)nR.slots[5])) {
				return true;
			}
			return false;
		case 12:
			if (NodeOps.skipList) return false;
			// Slot 1 is optional here. A null child passes, and a present one must pass too.
			if (nR.slots[1] != null && !checkOperands((Node)nR.slots[1])) {
				return false;
			}
			return true;
		case 14:
		case 144:
		case 214:
			if ((nR.slots[2] != null)&&checkOperands((Node)nR.slots[2])) {
				return true;
			}
			return false;
		case 18:
			return checkOperands((Node)nR.slots[1]);
		case 21:
			if (NodeOps.skipCall) return false;
			// Only a first byte of 102 makes slot 9 matter. Any other value passes without looking
			// at slot 9.
			if (102 != ((byte[]) nR.slots[2])[0]) {
				return true;
			}
			return nR.slots[9] != null && checkOperands((Node)nR.slots[9]);
		case 31:
			return (byte) nR.kind == 6;
		case 38:
		case 74:
		case 115:
		case 124:
		case 155:
		case 167:
		case 239:
			return NodeOps.hasArgs(nR);
		case 41:
		case 66:
		case 142:
		case 176:
		case 177:
		case 241:
			if (NodeOps.hasArgs(nR) && checkOperands((Node)nR.slots[16]))
				return true;
			return false;
		case 44:
		case 93:
		case 139:
		case 215:
			return isResolved(nR);
		case 46:
		case 228:
			if ((nR.slots[5] != null) && (nR.slots[6] != null)) {
				if (checkOperands((Node)nR.slots[6]) && checkOperands((Node)nR.slots[5])) {
					return true;
				}
			}
			return false;
		case 54:
		case 84:
			if ((nR.slots[2] != null)&&checkOperands((Node)nR.slots[2])) {
				return true;
			}
			return false;
		case 62:
			// Slot 20 is optional. Slot 17 must be present and must pass.
			if (NodeOps.hasArgs(nR) && (nR.slots[20] == null 
						|| checkOperands((Node)nR.slots[20]))&&nR.slots[17]!=null && checkOperands((Node)nR.slots[17]))
				return true;
			return false;
		case 68:
		case 110:
		case 121:
			return true;
		case 71:
			if (nR.slots[0] != null && checkOperands((Node)nR.slots[0]))
				return true;
			return false;
		case 76:
			if (NodeOps.skipLookup) return false;
			if (nR.slots[19]!=null && checkOperands((Node)nR.slots[19]) && NodeOps.hasArgs(nR))
				return true;
			return false;
		case 78:
			if ((nR.slots[2] != null)&&checkOperands((Node)nR.slots[2])) {
				return true;
			}
			return false;
		case 79:
			if(nR.slots[14]!=null  && checkOperands((Node)nR.slots[14]))return true;
			return false;
		case 80:
			if (NodeOps.skipField) return false;
			
			Node p = root();
			if (isResolved(nR)) {
				Node lD = (Node) NodeOps.scopeOf(p).slots[1];
				if (lD.slots[0] != null && checkOperands((Node)lD.slots[0])
					&& checkOperands((Node)nR.slots[14])
					&& isActive((Node)nR.slots[12])
					&& NodeOps.hasRange(editorOf(p)))
					return true;
			}
			return false;
		case 90:
			if ((nR.slots[0])!=null&&checkOperands((Node)nR.slots[0])) {
				return true;
			}
			return false;
		case 92:
			return (nR.slots[3] != null && checkOperands((Node)nR.slots[3]));
		case 96:
			if (isResolved(nR)) {
				Node lD = (Node) NodeOps.scopeOf(root()).slots[1];
				if (lD.slots[1] != null && checkOperands((Node)lD.slots[1])) {
					return true;
				}
			}
			return false;
		case 97:
			if (NodeOps.isDrawable(nR) && checkOperands((Node)nR.slots[12]) && checkOperands((Node)nR.slots[8])
						&& checkOperands((Node)nR.slots[9]) && checkOperands((Node)nR.slots[14])) 
				return true;
			return false;
		case 111:
			if ((nR.slots[8])!=null&&checkOperands((Node)nR.slots[8])) {
				return true;
			}
			return false;
		case 152:
			return (nR.slots[1] != null && checkOperands((Node)nR.slots[1]));
		case 172:
			if ((nR.slots[4] != null)&&checkOperands((Node)nR.slots[4])) {
				return true;
			}
			return false;
		case 181:
		case 193:
			if ((nR.slots[2] != null)&&checkOperands((Node)nR.slots[2])) {
				return true;
			}
			return false;
		case 189:
			return NodeOps.isDrawable(nR);
		case 192:
			return nR.slots[5] != null && checkOperands((Node)nR.slots[5])
					&& nR.slots[4] != null && checkOperands((Node)nR.slots[4]);
		case 195:
			if (NodeOps.skipSlice) return false;
			
			// Slots 1, 3 and 2 are optional and pass when null. Slot 5 is required.
			if (	(nR.slots[1] == null || checkOperands((Node)nR.slots[1]))
					&& (nR.slots[5] != null && checkOperands((Node)nR.slots[5]))
					&& (nR.slots[3] == null || checkOperands((Node)nR.slots[3]))
					&& (nR.slots[2] == null || checkOperands((Node)nR.slots[2])))
				return true;
			return false;
		case 198:
			// Slot 3's kind must also equal the kind of the root's slot 19.
			if (nR.slots[4] != null && checkOperands((Node)nR.slots[4]) 
					&& checkOperands((Node)nR.slots[3])
					&& kindOf((Node)nR.slots[3]) == kindOf((Node)root().slots[19]))
				return true;
			return false;
		case 201:
			if (nR.slots[4] != null && checkOperands((Node)nR.slots[4])
					&& nR.slots[3] != null && checkOperands((Node)nR.slots[3]))
				return true;
			return false;
		case 208:
			return(nR.slots[4] != null && checkOperands((Node)nR.slots[4]));
		case 210:
			if (NodeOps.skipTable) return false;
			if (NodeOps.isDrawable(nR)) {
				return checkOperands((Node)nR.slots[19]);
			}
			return false;
		case 216:
			return (nR.slots[1] != null && checkOperands((Node)nR.slots[1]));
		case 224:
			if (isResolved(nR) && checkOperands((Node)nR.slots[10])) {
				return true;
			}
			return false;
		case 227:
			if (NodeOps.isComplete(nR) && editorOf(root()).slots[5] != null) {
				return true;
			}
			return false;
		case 235:
			return isBalanced(nR);
		case 240:
			if(nR.slots[9]!=null&&checkOperands((Node)nR.slots[9]))
				return true;
			return false;
		default:
			// Unlisted types fall back to NodeOps.isComplete.
			return NodeOps.isComplete(nR);
		}
	}

	// Returns whether the key was consumed by the node.
	public static boolean handleKey(int key, Node node) {
		switch (node.type) {
		case 49:
			if (isVisible(node) && isActive(node)) {
				Node target = NodeOps.targetOf(editorOf(root()));
				switch (key) {
				case 5:
					NodeOps.commit(target);
					NodeOps.close(node);
					break;
				case 17:
					if (hasSelection(owner(target))) {
						// Key 17 acts as key 5 only when the target's owner has a selection.
						// Otherwise it is consumed without effect.
						handleKey(5, node);
					}
					break;
				default:
					break;
				}
			}
			return true;
		case 52:
			if (isVisible(node) && isActive(node) && (byte) ((short[]) node.slots[3])[0] == 0) {
				if ((byte) node.mode == 1) {
					boolean handled = true;
					int next = 9;
					switch (key) {
					case 3:
						next = 1;
						break;
					case 4:
						next = 2;
						break;
					case 5:
						next = 0;
						break;
					default:
						handled = false;
						break;
					}
					// 9 marks "no state change". Keys outside the switch leave the state as it is.
					if (next != 9) {
						NodeOps.setState(next, node);
					}
					// Keys 3, 4 and 5 stop here. Other keys fall through to the shared arrow and
					// close handling below.
					if (handled) {
						return true;
					}
				} else {
					boolean handled = true;
					int next = 9;
					switch (key) {
					case 3:
						next = 5;
						break;
					case 4:
						// Key 4 is still consumed when the state is 0, but then the state does not
						// change.
						if (node.state != 0) {
							next = 7;
						}
						break;
					case 5:
						next = 6;
						break;
					default:
						handled = false;
						break;
					}
					if (next != 9) {
						NodeOps.setState(next, node);
					}
					if (handled) {
						return true;
					}
				}
				int next = 9;
				switch (key) {
				case 1:
					next = 4;
					break;
				case 2:
					next = 3;
					break;
				case 6:
					NodeOps.setOpen(false, node);
					NodeOps.signal((byte) 0, (Node) node.slots[1]);
					NodeOps.redraw(root());
					return true;
				default:
					break;
				}
				if (next != 9) {
					NodeOps.setState(next, node);
				}
			}
			// This returns true even when the node is hidden or inactive, so this node consumes
			// every key it is offered.
			return true;
		case 80:
			{
				if (NodeOps.skipField) return false;
				// The optional child in slot 10 gets the key before slot 17. Once it consumes the
				// key, slot 17 never sees it.
				boolean consumed = (node.slots[10] != null && handleKey(key, (Node) node.slots[10]))
						|| handleKey(key, (Node) node.slots[17]);
				boolean used;
				if (!consumed) {
					Node bank = (Node) node.slots[12];
					if (isEmpty(bank)) {
						used = false;
					} else {
						used = true;
						switch (key) {
						case 8:
						case 9:
						case 10:
							{
								// Keys 8, 9 and 10 select bank index 0, 1 and 2. For example, key
								// 9 gives index 1.
								int index = key - 8;
								// Picking a new index collapses the bank before selecting. Picking
								// the current index toggles expansion instead.
								if (index != indexAt(0, (Node) bank.slots[1])) {
									setExpanded(false, bank);
									NodeOps.setIndex(index, (Node) bank.slots[1]);
									NodeOps.setCell(0, index, gridOf(root()));
								} else {
									setExpanded(!NodeOps.isExpanded(bank), bank);
								}
								// This runs after either branch, so slot 2 of the bank is
								// signalled whenever the bank ends up collapsed.
								if (!NodeOps.isExpanded(bank)) {
									NodeOps.signal((byte) 8, (Node) bank.slots[2]);
								}
								break;
							}
						default:
							used = false;
							break;
						}
					}
				} else {
					used = true;
				}
				Node cell = (Node) node.slots[15];
				Node cursor = cursorOf(cell);
				Node target = NodeOps.targetOf(cell);
				Node board = NodeOps.boardOf(target);
				Node palette = NodeOps.paletteOf(board);
				Node pointer = pointerOf(cell);
				// A key already used above, a locked target or a busy node ends here as consumed,
				// with no cursor action.
				if (!used && !isLocked(target) && !isBusy(node)) {
					boolean result = true;
					switch (key) {
					case 1:
					case 2:
					case 3:
					case 4:
						((Node) ((Node) node.slots[14]).slots[7]).value = 0;
						NodeOps.moveCursor(NodeOps.directionOf(key), pointer);
						setFocused(false, node);
						NodeOps.finish(node);
						break;
					case 5:
						if (NodeOps.isHolding(cursor)) {
							if (NodeOps.canDrop(pointer)) {
								clearMarks(target);
								short slot = slotOf(palette);
								NodeOps.place(slot, NodeOps.columnOf(pointer), NodeOps.rowOf(pointer), board);
								NodeOps.release(cursor);
								if (isLinked(NodeOps.linkOf(cell))) {
									NodeOps.setFlag(true, (Node) node.slots[20]);
								}
								Node layout = layoutOf(cell);
								if (NodeOps.matches(slot, (byte) 0, layout)) {
									NodeOps.setResult((byte) 3, node);
								} else if (NodeOps.matches(slot, (byte) 1, layout)) {
									NodeOps.setResult((byte) 4, node);
								} else {
									NodeOps.setResult((byte) 5, node);
								}
								NodeOps.finish(node);
								showMessage((byte) 3, node);
							} else {
								showMessage((byte) 4, node);
							}
						} else {
							((Node) ((Node) node.slots[14]).slots[7]).value = 0;
							NodeOps.signal((byte) 1, node);
						}
						NodeOps.setChanged(true, root());
						NodeOps.redraw(root());
						break;
					case 6:
						if (NodeOps.isHolding(cursor)) {
							NodeOps.release(cursor);
							if (isLinked(NodeOps.linkOf(cell))) {
								NodeOps.setFlag(true, (Node) node.slots[20]);
							}
							NodeOps.setChanged(true, root());
						} else {
							result = NodeOps.undo(node);
						}
						NodeOps.finish(node);
						if (result) {
							NodeOps.redraw(root());
						}
						break;
					case 17:
						if (isLinked(NodeOps.linkOf(cell)) && !NodeOps.isHolding(cursor)) {
							refresh(NodeOps.scopeOf(root()));
							NodeOps.reset(target);
						}
						break;
					default:
						result = false;
						break;
					}
					return result;
				}
				return true;
			}
		case 85:
			{
				boolean result = true;
				if (isVisible(node) && isActive(node) && 1 != (byte) node.mode) {
					if (key == 6) {
						NodeOps.close(node);
						NodeOps.signal((byte) 11, (Node) node.slots[1]);
						return true;
					}
					// Only key 5 in state 2 is left unconsumed. Every other key reports true,
					// including when the node is hidden.
					if (key == 5 && 2 == (byte) node.state) {
						result = false;
					}
				}
				return result;
			}
		case 88:
		case 127:
		case 186:
		case 211:
		case 223:
			if (isVisible(node) && isActive(node)) {
				switch (key) {
				case 5:
					if (node.type != 88) {
						NodeOps.commit(NodeOps.targetOf(editorOf(root())));
					} else {
						NodeOps.commit(NodeOps.targetOf(editorOf(root())));
					}
					NodeOps.close(node);
					break;
				default:
					break;
				}
			}
			return true;
		case 107:
		case 175:
			return NodeOps.handleDefault(node);
		case 148:
			// Children are offered the key in order, and the first one to consume it stops the
			// loop. countOf must not exceed the array length.
			for (int i = 0; i < countOf(0, node); i++) {
				if (handleKey(key, ((Node[]) node.slots[1])[i])) {
					return true;
				}
			}
			return false;
		case 150:
			if (isVisible(node) && isActive(node) && isReady((Node) node.slots[2])) {
				boolean handled = true;
				int closeKey = 6;
				int statusKey = 5;
				// Modes 0 to 8 swap the two keys, so 5 closes and 6 posts status. In other modes 6
				// closes, and 5 is reported as handled without any effect.
				if ((byte) node.mode >= 0 && (byte) node.mode <= 8) {
					closeKey = 5;
					statusKey = 6;
				}
				if (key == closeKey) {
					NodeOps.setOpen(false, node);
					NodeOps.signal((byte) 7, (Node) node.slots[1]);
				} else if (key == statusKey) {
					if ((byte) node.mode >= 0 && (byte) node.mode <= 8) {
						post(-11, NodeOps.statusOf(root()));
					}
				} else {
					handled = false;
				}
				return handled || NodeOps.handleDefault(node);
			}
			return true;
		case 181:
		case 193:
			if (key == 6) {
				NodeOps.setPressed(true, (Node) node.slots[3]);
			} else if (key == 5) {
				NodeOps.setPressed(true, (Node) node.slots[4]);
			}
			// The child button is pressed but false is returned, so the key stays unconsumed.
			return false;
		case 191:
		case 203:
			return true;
		case 202:
			if (isVisible(node) && isActive(node)) {
				switch (key) {
				case 6:
					send(18, (Node) node.slots[1]);
					break;
				default:
					break;
				}
			}
			return true;
		case 224:
			{
				// The child in slot 11 is offered the key first.
				if (handleKey(key, (Node) node.slots[11])) {
					return true;
				}
				boolean handled = true;
				Node pointer = NodeOps.cursorFor((Node) node.slots[10]);
				switch (key) {
				case 1:
				case 2:
				case 3:
				case 4:
					NodeOps.moveCursor(NodeOps.directionOf(key), pointer);
					NodeOps.setVisible(false, (Node) node.slots[10]);
					node.mode = 1;
					break;
				case 5:
					{
						int column = NodeOps.columnOf(pointer);
						int row = NodeOps.rowOf(pointer);
						if (NodeOps.contains(column, row, (Node) node.slots[9])) {
							// A link is made only once. While slot 8 holds one, or the pointer is
							// outside slot 9's area, the press cancels and sends -104.
							if (node.slots[8] == null) {
								Node cell = cellAt(column, row, (Node) node.slots[9]);
								// An empty cell cancels without sending -104. A blocked cell
								// consumes the key and does nothing.
								if (NodeOps.isEmptyCell(cell)) {
									cancel(node);
									break;
								}
								if (!isBlocked(cell)) {
									setMode(19, node);
									// The new link is stored in slot 8 before attaching, so later
									// presses take the cancel path.
									Node link = new Node(node, (byte) 2, NodeOps.paletteOf(current()), cell);
									node.slots[8] = link;
									attach((Node) node.slots[8], (Node) node.slots[11]);
								}
								break;
							}
						}
						cancel(node);
						send(-104, node);
						break;
					}
				default:
					handled = false;
					break;
				}
				return handled;
			}
		default:
			return false;
		}
	}
	
}
