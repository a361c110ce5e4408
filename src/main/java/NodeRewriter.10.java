import java.util.Vector;

public final class NodeRewriter {

   /**
    * Advances the blocks by the given time step.
    */
   public static void processBlocks(int timeDelta, Node gameNode) {
      // While frozen nothing advances, and the elapsed time is dropped rather than carried over.
      if(CityLogic.frozen) {
         return;
      }
      int blockCount = getIntSlot0(7, gameNode);

      // First tick initialization
      if(gameNode.depth == 0) {
         // Depth marks the first tick. It is set first so that the status log and the start offset
         // happen only once.
         gameNode.depth = 1;
         logSimStatus(gameNode);
         // With no blocks the range would be 0 to -1, so the start offset is left unset.
         if(blockCount > 0) {
            int startBlock = CityLogic.randomShort((short)0, (short)(blockCount - 1));
            CityLogic.setInt(8, startBlock, gameNode);
         }
      }

      // 16.16 fixed-point product, rounded up to a whole number
      int advanceStepSize = -(-(timeDelta * getIntSlot0(7, gameNode)) >> 16 << 16) >> 16;
      // Blocks left in this pass are slot 7 minus slot 1, capped by the step size from the time
      // delta. For example, a product of 70000 gives ceil(70000 / 65536) = 2, so with 5 blocks
      // left only 2 are processed.
      int stepCount = getIntSlot0(7, gameNode) - getIntSlot0(1, gameNode);
      if(advanceStepSize < stepCount) {
         stepCount = advanceStepSize;
      }
      int step = 0;
      do {
         // Slot 1 is advanced only here, after the loop, because every index in the loop is
         // computed from its value at the start of the call.
         if(step >= stepCount) {
            CityLogic.setInt(1, getIntSlot0(1, gameNode) + stepCount, gameNode);
            return;
         }

         // Slot 8 is the random start offset chosen on the first tick, so a pass starts at a
         // random block and wraps. With slot 1 = 3, step 1, offset 5 and 8 blocks, the index is (3
         // + 1 + 5) % 8 = 1.
         int blockIndex = (getIntSlot0(1, gameNode) + step + getIntSlot0(8, gameNode)) % blockCount;
         Task blk = getChildAt(blockIndex, gameNode);
         CityLogic.setBit24(false, blk);
         CityLogic.setBit28(false, blk);

         int terrain = 0;
         if(blk.zone == null) {
            terrain = 1;
         }
         if(terrain == 0) {
            CityLogic.adjustLevel(countNeighbors(blk.zone), blk);
         }

         if(blk.occupant != null) {
            updateCounter(blk);

            // Percent roll against the block's rating
            int abandonPercent = CityLogic.lookupRating((byte)1, CityLogic.isOtherType(blk.category));
            // When bit 27 is set the roll is skipped and the else branch runs, so the age still
            // advances but the block is not refreshed.
            if(!CityLogic.testBit(27, blk.state) && CityLogic.randomShort((short)0, (short) 99) < abandonPercent && !CityLogic.testBit(27, blk.state)) {
               applyGrowth(blk);
            }
            else {
               // Byte 0 of the state counts visits without growth. The byte cast wraps 127 to
               // -128, after which none of the age thresholds below is met.
               CityLogic.setByteInWord(0, (byte)(CityLogic.readByteShift(0, blk.state) + 1), blk.state);

               int shouldRandomize = 0;
               byte age = CityLogic.readByteShift(0, blk.state);
               byte sidesMask8 = CityLogic.getTypeOf(blk);

               // Thresholds by type: up to 5 needs age 4, up to 30 needs age 7, and up to 50 needs
               // age 10. Types above 50 never reach removeLabel here.
               if(5 >= sidesMask8) {
                  if(4 <= age) {
                     shouldRandomize = 1;
                  }
               }
               else if(30 >= sidesMask8) {
                  if(7 <= age) {
                     shouldRandomize = 1;
                  }
               }
               else if(50 >= sidesMask8) {
                  if(10 <= age) {
                     shouldRandomize = 1;
                  }
               }
               if(shouldRandomize != 0) {
                  removeLabel(blk);
               }
               if(!CityLogic.testBit(27, blk.state)) {
                  CityLogic.refreshBlock(blk);
               }
            }
         }
         else {
            // Percent roll against the block's rating
            int ruinPercent = CityLogic.lookupRating((byte)2, CityLogic.isOtherType(blk.category));

            if(!CityLogic.testBit(27, blk.state) && CityLogic.randomShort((short)0, (short)99) < ruinPercent) {
               ensureLabel(blk);
            }

            // Occupancy is checked again after the roll. If the block now has an occupant, its
            // idle count in byte 2 resets and it gets the same counter and growth steps as an
            // occupied block.
            if(blk.occupant != null) {
               CityLogic.setByteInWord(2, (byte)0, blk.state);
               updateCounter(blk);
               applyGrowth(blk);
            }
            else {
               CityLogic.setByteInWord(2, (byte)(CityLogic.readByteShift(2, blk.state) + 1), blk.state);
               CityLogic.clampDirection(blk);

               terrain = 0;
               if(blk.zone == null) {
                  terrain = 1;
               }
               if(terrain == 0) {
                  byte idleAge = CityLogic.readByteShift(2, blk.state);
                  // Modes other than 0, 1 and 2 keep the limit at -1, so any non-negative idle age
                  // disposes the block.
                  byte limit = -1;
                  switch(CityLogic.readMode(blk.zone)) {
                  case 0:
                     limit = 12;
                     break;
                  case 1:
                     limit = 8;
                     break;
                  case 2:
                     limit = 5;
                     break;
                  }
                  // For example, in mode 1 a block is disposed once byte 2 reaches 8 idle visits.
                  if(idleAge >= limit) {
                     CityLogic.dispose(blk);
                  }
               }
               if(!CityLogic.testBit(27, blk.state)) {
                  CityLogic.refreshBlock(blk);
               }
            }
         }

         // Bit 24 was cleared at the start of this visit, so only something set during this visit
         // can block the modifiers.
         if(blk.occupant != null && !CityLogic.testBit(24, blk.state) && !CityLogic.testBit(27, blk.state)) {
            applyModifiers(blk);
         }

         // Every visit ends this way: the level drops by one, the counter resets, and bits 25 and
         // 27 clear. Bit 27 therefore only suppresses work in the visit where it is seen.
         CityLogic.adjustLevel(-1, blk);
         blk.counter = 0;
         CityLogic.setBitFlag(25, false, blk.state);
         CityLogic.setBitFlag(27, false, blk.state);
         // Bit 26 requests slot balancing at this block's index.
         if(CityLogic.testBit(26, blk.state)) {
            CityLogic.balanceSlots(blockIndex, gameNode);
         }
         ++step;
      } while(true);
   }

   /**
    * Returns the node cached in the renderer's slot table for this id, building it on first use.
    * It then compiles each operand id recursively and stores the results as children.
    */
   private static Node compileNode(int nodeId, byte depth, Node gameNode) {

      int[] args = new int[9];
      int args_length = fillOpcodeSequence(nodeId, args, 9, gameNode);

      Node renderer = CityLogic.pickRenderer(nodeId, depth, gameNode);

      int slotIndex = CityLogic.normalizeCode(nodeId);
      Node compiled;

      // A cached node skips the flag table and the allocation, but the operand loop below still
      // runs and overwrites its children on every call.
      if((compiled = ((Node[])renderer.slots[1])[slotIndex]) == null) {
         Node owner = (Node)gameNode.slots[2];
         // Offset for the code ranges that repeat in steps of 81
         int variant = 0;
         if(nodeId >= 105 && nodeId <= 219) {
            Node context = getCurrentContext();
            Node contextChild = (Node)context.slots[19];
            variant = findCode(depth, contextChild);
         }

         int flagValue = 0;
         switch(nodeId) {
         case 0:
            flagValue = 0;
            break;
         case 1:
            flagValue = 39;
            break;
         case 2:
            flagValue = 41;
            break;
         case 3:
            flagValue = 40;
            break;
         case 4:
            flagValue = 42;
            break;
         case 5:
            flagValue = 92;
            break;
         case 6:
            flagValue = 91;
            break;
         case 7:
            flagValue = 88;
            break;
         case 8:
            flagValue = 89;
            break;
         case 9:
            flagValue = 90;
            break;
         case 10:
            flagValue = 47;
            break;
         case 11:
            flagValue = 48;
            break;
         case 12:
            flagValue = 53;
            break;
         case 13:
            flagValue = 43;
            break;
         case 14:
            flagValue = 44;
            break;
         case 15:
            flagValue = 45;
            break;
         case 16:
            flagValue = 46;
            break;
         case 17:
            flagValue = 49;
            break;
         case 18:
            flagValue = 50;
            break;
         case 19:
            flagValue = 51;
            break;
         case 20:
            flagValue = 52;
            break;
         case 21:
            flagValue = 84;
            break;
         case 22:
            flagValue = 85;
            break;
         case 23:
            flagValue = 86;
            break;
         case 24:
            flagValue = 87;
            break;
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 79:
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         case 91:
         case 92:
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         default:
            // The ranges are disjoint, so the order of the checks does not matter. For example, id
            // 25 gives 75, and id 150 with variant 1 gives 227 + 81 + 1 + 7 = 316.
            if(nodeId >= 25 && nodeId <= 33) {
               flagValue = 75 + nodeId - 25;
            }
            else if(nodeId >= 143 && nodeId <= 162) {
               flagValue = 227 + 81 * variant + 1 + nodeId - 143;
            }
            else if(nodeId >= 34 && nodeId <= 53) {
               flagValue = 55 + nodeId - 34;
            }
            else if(nodeId >= 163 && nodeId <= 201) {
               flagValue = 248 + 81 * variant + nodeId - 163;
            }
            else if(nodeId >= 54 && nodeId <= 92) {
               flagValue = 93 + nodeId - 54;
            }
            else if(nodeId >= 93 && nodeId <= 100) {
               flagValue = 132 + nodeId - 93;
            }
            else if(nodeId >= 203 && nodeId <= 210) {
               flagValue = 295 + 81 * variant + nodeId - 203;
            }
            else if(nodeId >= 211 && nodeId <= 218) {
               flagValue = 287 + 81 * variant + nodeId - 211;
            }
            else {
               flagValue = 0;
            }
            break;
         case 101:
            flagValue = 140;
            break;
         case 102:
            flagValue = 29;
            break;
         case 103:
            flagValue = 30;
            break;
         case 104:
            flagValue = 31;
            break;
         case 105:
            // Only depth 2 gives 0; every other depth gives 1.
            switch(depth) {
            case 2:
               flagValue = 0;
               break;
            default:
               flagValue = 1;
            }
            break;
         case 106:
            flagValue = 34;
            break;
         case 107:
            flagValue = 28;
            break;
         case 108:
            flagValue = 35;
            break;
         case 109:
            flagValue = 2;
            break;
         case 110:
            flagValue = 23;
            break;
         case 111:
            flagValue = 24;
            break;
         case 112:
            flagValue = 37;
            break;
         case 113:
            flagValue = 25;
            break;
         case 114:
            flagValue = 33;
            break;
         case 115:
            flagValue = 27;
            break;
         case 116:
            flagValue = 26;
            break;
         case 117:
            flagValue = 32;
            break;
         case 118:
            flagValue = 4;
            break;
         case 119:
            flagValue = 14;
            break;
         case 120:
            flagValue = 38;
            break;
         case 121:
            flagValue = 22;
            break;
         case 122:
            flagValue = 8;
            break;
         case 123:
            flagValue = 9;
            break;
         case 124:
            flagValue = 6;
            break;
         case 125:
            flagValue = 15;
            break;
         case 126:
            flagValue = 5;
            break;
         case 127:
            flagValue = 7;
            break;
         case 128:
            flagValue = 10;
            break;
         case 129:
            flagValue = 11;
            break;
         case 130:
            flagValue = 13;
            break;
         case 131:
            flagValue = 16;
            break;
         case 132:
            flagValue = 18;
            break;
         case 133:
            flagValue = 19;
            break;
         case 134:
            flagValue = 3;
            break;
         case 135:
            flagValue = 12;
            break;
         case 136:
            flagValue = 17;
            break;
         case 137:
            flagValue = 20;
            break;
         case 138:
            flagValue = 21;
            break;
         case 139:
            flagValue = 36;
            break;
         case 140:
            flagValue = 222 + 81 * variant;
            break;
         case 141:
            flagValue = 223 + 81 * variant;
            break;
         case 142:
            flagValue = 224 + 81 * variant;
            break;
         case 202:
            flagValue = 226 + 81 * variant;
            break;
         case 219:
            flagValue = 225 + 81 * variant;
         }

         Node created = new Node(31);
         compiled = created;
         created.slots[1] = owner;
         compiled.flags = (short)flagValue;
         CityLogic.registerNode(compiled, slotIndex, renderer);
         CityLogic.setInt(5, args_length, compiled);
         // The children array is sized from the count stored in slot 5 just above, which is the
         // number of operand ids returned by fillOpcodeSequence.
         Node[] children = new Node[getIntSlot0(5, compiled)];
         compiled.slots[3] = children;
      }

      int i = 0;
      do {
         if(i >= args_length)
         {
            // The node is restored or queued only when both checkOperands and hasPendingAction are
            // false.
            if(!checkOperands(compiled) && !hasPendingAction(compiled)) {
               boolean firstPass = false;
               // Before the game node's first tick (depth 0), the node is queued on the active
               // task's pending vector instead of being restored now. In both paths its depth is
               // set to 1.
               if(gameNode.depth == 0) {
                  firstPass = true;
               }

               Node operand = compiled;
               boolean deferred = firstPass;
               if(CityLogic.locked2) {
                  Runtime.getRuntime().gc();
               }

               if(deferred) {
                  Vector pending = (Vector)CityLogic.activeTask.slots[3];
                  operand.depth = 1;
                  pending.addElement(operand);
               } else {
                  operand.depth = 1;
                  CityLogic.restoreState(operand);
               }
            }

            // The mode is set on every return, whether the node was cached or newly built.
            CityLogic.setMode(nodeId, depth, gameNode);
            return compiled;
         }

         Node operand = compileNode(args[i], depth, gameNode);
         Node[] operands = (Node[])compiled.slots[3];
         operands[i] = operand;
         ++i;
      } while(true);
   }

   public static void lowerNode(Node node) {
      // While paused2 is set the node is left unchanged.
      if(CityLogic.paused2) {
         return;
      }

      Node owner = (Node) node.slots[15];

      // An unused reference always gets a kind-0 child with opcode 175, one argument and timeout
      // 2, and the other cases are skipped.
      if(isUnusedRef(node)) {
         Node child = new Node(node, (byte)0, 175);
         node.slots[19] = child;
         addToList((Node)node.slots[19], node);
         node.argCount = 1;
         applyTimeout((byte) 2, node);
         CityLogic.emitOperands(node);
         return;
      } else if(((short[])node.slots[8])[0] == 0 && isHandlerReady(CityLogic.getHandler(owner)) && CityLogic.isNotType2(CityLogic.getNextSibling(CityLogic.getHandler(owner)))) {
         // Kind 1 is used when the handler's next sibling is type one; otherwise kind 2.
         byte kind = (byte)2;
         if(isTypeOne(CityLogic.getNextSibling(CityLogic.getHandler(owner)))) {
            kind = (byte) 1;
         }

         Node child = new Node(node, kind, 175);
         node.slots[19] = child;
         addToList((Node) (node.slots[19]), node);
         CityLogic.setValues(0, (short)1, node);
         CityLogic.emitOperands(node);
         return;
      }

      // This step is reached only when neither earlier case returned. A child already in slot 19
      // suppresses it.
      if((Node) node.slots[19] == null && hasImage(CityLogic.getImage(owner))) {
            Node focus = resolveImage(CityLogic.getImage(getFocusNode(getCurrentContext())));
            boolean isKind1Or10 = false;
            // Each flag test compares only the low byte of flags. While locked every test is
            // false, which leaves the result null.
            if(CityLogic.locked) {
               isKind1Or10 = false;
            } else {
                  if((byte) focus.flags != (byte) 1 && (byte) focus.flags != (byte) 10) {
                     isKind1Or10 = false;
                  } else {
                     isKind1Or10 = true;
                  }
            }

            boolean isKind6 = false;

            Node result;
            choose: {
               // Priority order: kinds 1 and 10, then 6, then 2, 11 and 7, then 4 with a footer,
               // then 3 with a footer before 3 with a source, then 0, 5 and 9 with a target.
               if(isKind1Or10) {
                  result = new Node(node, 211);
                  break choose;
               }

               if(CityLogic.locked) {
                  isKind6 = false;
               } else {
                  if((byte) (focus.flags) == (byte) 6) {
                     isKind6 = true;
                  } else {
                     isKind6 = false;
                  }
               }

               if(isKind6) {
                  result = new Node(node, 186);
                  break choose;
               }

               boolean isKind2Or11Or7 = false;
                        if(CityLogic.locked) {
                           isKind2Or11Or7 = false;
                        } else {
                           if((byte) (focus.flags) != (byte) (2) && (byte) focus.flags != (byte) (11) && (byte) focus.flags != (byte) (7)) {
                              isKind2Or11Or7 = false;
                           } else {
                              isKind2Or11Or7 = true;
                           }
                        }

               if(isKind2Or11Or7) {
                  result = new Node(node, 49);
                  break choose;
               }

                        if(CityLogic.getFooter(focus).slots[0] != null && (CityLogic.locked ? false : (byte) (focus
                              .flags) == (byte) 4)) {
                           result = new Node(node, 127);
                           break choose;
                        }

                        if(CityLogic.getFooter(focus).slots[0] != null && (CityLogic.locked ? false : (byte) (focus
                              .flags) == (byte) 3)) {
                           result = new Node(node, false, 203);
                           break choose;
                        }

                        if((getSource(focus).slots[0]) != null && (CityLogic.locked ? false : (byte) (focus
                              .flags) == (byte) 3)) {
                           result = new Node(node, true, 203);
                           break choose;
                        }

                        if((getTarget(focus).slots[0]) != null &&             (CityLogic.locked ? false : ((byte) (focus.flags) == (byte) 0 || (byte) (focus.flags) == (byte) 5 || (byte) (focus
                              .flags) == (byte) 9))) {
                           result = new Node(node, 88);
                           break choose;
                        }

                     result = null;
            }

            // The result is null when nothing matches, and it is still stored and added to the
            // list.
            node.slots[16] = result;
            addToList((Node) (node.slots[16]), node);
            CityLogic.emitOperands(node);
      }
   }

   public static void transformOperand(int spriteOpcode, boolean apply, Node node, Node operand) {
      switch (operand.opcode) {
      case 1:
      case 7:
      case 10:
      case 35:
      case 36:
      case 40:
      case 109:
      case 111:
      case 170:
      case 178:
      case 179:
      case 221:
      case 236:
         CityLogic.syncProperties(spriteOpcode, apply, node, operand);
         break;
      case 81:
         if (spriteOpcode == 8) {
            if (!apply) {
               short[] rgb4 = (short[]) operand.slots[3];
               int[] rgb3 = (int[]) node.slots[2];
               // Reading back stores the operand's three values as the offsets in slots 4 to 6 of
               // the node's int array.
               rgb3[4] = rgb4[0];
               rgb3[5] = rgb4[1];
               rgb3[6] = rgb4[2];
            }
            else {
               int[] rgb3 = (int[]) node.slots[2];
               short[] rgb2 = new short[3];
               // Nonzero depth adds the offsets in slots 4 to 6 to the base values. Each sum keeps
               // only its low 8 bits, so 200 + 100 becomes 44.
               if ((byte) node.depth != 0) {
                  rgb2[0] = (short) ((byte) (rgb3[0] + rgb3[4]) & 0xff);
                  rgb2[1] = (short) ((byte) (rgb3[1] + rgb3[5]) & 0xff);
                  rgb2[2] = (short) ((byte) (rgb3[2] + rgb3[6]) & 0xff);
               } else {
                  rgb2[0] = (short) ((byte) rgb3[0] & 0xff);
                  rgb2[1] = (short) ((byte) rgb3[1] & 0xff);
                  rgb2[2] = (short) ((byte) rgb3[2] & 0xff);
               }

               boolean unchanged = false;
               short[] rgb = ((short[]) operand.slots[3]);
               if (rgb[0] == rgb2[0] && rgb[1] == rgb2[1] && rgb[2] == rgb2[2])
                  unchanged = true;

               // The copy and the pause request happen only when a component actually changed.
               if (unchanged == false) {
                  CityLogic.copyShorts3(rgb2, (short[]) operand.slots[3]);
                  CityLogic.setPaused(true, getCurrentContext());
               }
            }
         } else {
            CityLogic.syncProperties(spriteOpcode, apply, node, operand);
         }
         break;
      case 108:
      case 135:
      case 140:
      case 149:
      case 212:
      case 219:// signaling no action required
         break;
      case 184:
         if (spriteOpcode == 7) {
            if (apply) {
               int[] result = (int[]) operand.slots[6];
               // This loop covers only index 0.
               for (int dimensionRotation = 0; 1 > dimensionRotation; dimensionRotation++) {
                  result[dimensionRotation] = ((int[])node.slots[2])[dimensionRotation];
                  if ((byte) node.depth != 0)
                     result[dimensionRotation] += ((int[])node.slots[2])[4 + dimensionRotation];
               }

               selectFrame(result[0], operand);
            } else {
               int[] result = new int[1];
               result[0] = getIntSlot4(0, operand);
               for (int dimensionRotation = 0; 1 > dimensionRotation; dimensionRotation++) {
                  int[] values = (int[])node.slots[2];
                  values[4 + dimensionRotation] = result[dimensionRotation];
               }
            }
         } else {
            CityLogic.syncProperties(spriteOpcode, apply, node, operand);
         }
         break;
      default:
         if(apply) {
            switch(spriteOpcode) {
            case 13:
               short[] rgb = getRect(node);
               short x = rgb[0];
               short y = rgb[1];
               short width = rgb[2];
               short height = rgb[3];
               // The old position is read before setBounds2 runs, so the offset passed on is the
               // distance moved. For example, x 10 with an old x of 4 shifts by 6.
               short oldX = operand.kind;
               short oldY = operand.argCount;
               setBounds2(x, y, width, height, operand);
               offsetPosition((short)(x - oldX), (short)(y - oldY), operand);

               break;
            default:
               CityLogic.syncProperties(spriteOpcode, apply, node, operand);
            }
         }
         else {
            switch(spriteOpcode) {
            case 13:
               // Reading back copies the operand's position, its slot-0 short and its flags into
               // the node's bounds.
               setBounds(operand.kind, operand.argCount, getShortSlot0(0, operand), operand.flags, node);
               break;
              default:
                 CityLogic.syncProperties(spriteOpcode, apply, node, operand);
            }
         }

      }
   }

   public static void expandLoop(Node tag) {

      // Nothing happens without a node in slot 2 and a positive count in slot 0. The first child
      // of the source must also have opcode 221.
      if((Node)tag.slots[2] != null && getIntSlot0(0, tag) > 0) {
            if((Node)tag.slots[7] != null) {
               Node source = (Node)tag.slots[2];
               Node label = (Node)tag.slots[7];
               Layout layout = (Layout)tag.slots[3];
               Node target = ((Node[])source.slots[0])[0];
               if(target.opcode != 221) {
                  return;
               }

               Node frame = new Node(CityLogic.getOwner(target), 145);
               // In the single-label case, the target's content becomes one 136 by 16 frame at 4,
               // 3.
               setBounds2((short)4, (short)3, (short)136, (short)16, frame);
               setPrimaryValue(1, (short)1, frame);
               CityLogic.resetContent(target);
               Node content = new Node(frame, layout, label, (short)0, (short)0, (short)136, (short)16, (byte)1);
               target.slots[6] = content;
               CityLogic.rebuildCache((Node)target.slots[6], target);
            } else {
               Node source = (Node)tag.slots[2];
               Node[] items = (Node[])tag.slots[8];
               int itemCount = getIntSlot0(0, tag);
               Layout layout = (Layout)tag.slots[3];
               Node list = (Node)tag.slots[6];
               int speed = getIntSlot0(1, tag);
               Node target = ((Node[])source.slots[0])[0];
               if(target.opcode != 221) {
                  return;
               } else {
                  CityLogic.resetContent(target);
                  target.slots[5] = list;
                  Node current = (Node)target.slots[5];
                  setSlotIndex(0, itemCount, current);
                  Node[] resized = new Node[CityLogic.getSlotInt(0, current)];
                  int i = 0;
                  // Only the first min(slot 0, slot 1) entries are copied, so the copy never runs
                  // past the new array or the old count.
                  int copyCount = CityLogic.getSlotInt(0, current) < CityLogic.getSlotInt(1, current)?CityLogic.getSlotInt(0, current):CityLogic.getSlotInt(1, current);

                  while(true) {
                     if(i >= copyCount) {
                        current.slots[6] = resized;
                        setSlotIndex(1, itemCount, (Node)target.slots[5]);
                        int row = 0;

                        while(true) {
                           if(row >= itemCount) {
                              // A node with opcode 11 is appended after all rows.
                              Node end = new Node(11);
                              appendNode((Node)target.slots[5], end);
                              return;
                           }

                           // Each row is a 108 by 16 entry holding one cell, which wraps its item
                           // in an opcode-163 node.
                           Node entry = new Node(134);
                           setFlagState(true, entry);
                           CityLogic.setTwoValues((short)108, (short)16, entry);
                           setSpeed((byte)speed, entry);
                           setPrimaryValue(2, (short)3, entry);
                           Node cell = new Node(entry, 145);
                           setBounds2((short)0, (short)0, (short)108, (short)16, cell);
                           setPrimaryValue(1, (short)1, cell);
                           new Node(cell, layout, new Node(items[row], 163), (short)0, (short)0, (short)108, (short)16, (byte)1);
                           storeChild(row, entry, (Node)target.slots[5]);
                           ++row;
                        }
                     }

                     resized[i] = ((Node[])current.slots[6])[i];
                     ++i;
                  }
               }
            }
         }
   }

   private static void clampToBounds(Node canvasNode) {
      short[] rect = CityLogic.copy4(getQuad(CityLogic.getChildAt(0, (Node)canvasNode.slots[7])));
      short border = CityLogic.getViewWidth((Node)canvasNode.slots[7]);
      short borderf = CityLogic.getViewHeight((Node)canvasNode.slots[7]);

      if(getShortSlot0(5, canvasNode) != 0) {
         // Wrap the rectangle around the view
         for(; (short)(rect[0] + rect[2] - 1) <= 0; addOffset(border + rect[2], 0, rect)) {
         }

         for(; rect[0] >= border; addOffset(-border - rect[2], 0, rect)) {
         }

         for(; (short)(rect[1] + rect[3] - 1) <= 0; addOffset(0, borderf + rect[3], rect)) {
         }

         for(; rect[1] >= borderf; addOffset(0, -borderf - rect[3], rect)) {
         }
      } else {
         // An axis counts as aligned when its slot 6 value is zero or has the sign that matches
         // the edge it was just clamped against.
         boolean xAligned = getIntSlot6(0, canvasNode) == 0;
         boolean yAligned = getIntSlot6(1, canvasNode) == 0;

         if (rect[0] + rect[2] < border)
         {
            rect[0] = (short)(border - rect[2]);
            xAligned = xAligned || getIntSlot6(0, canvasNode) <= 0;
         }

         // This check runs after the right-edge check, so a rectangle narrower than the view ends
         // up at x 0.
         if (rect[0] > 0)
         {
            rect[0] = 0;
            xAligned = xAligned || getIntSlot6(0, canvasNode) >= 0;
         }

         if (rect[1] + rect[3] < borderf)
         {
            rect[1] = (short)(borderf - rect[3]);
            yAligned = yAligned || getIntSlot6(1, canvasNode) <= 0;
         }

         if (rect[1] > 0)
         {
            rect[1] = 0;
            yAligned = yAligned || getIntSlot6(1, canvasNode) >= 0;
         }

         // The canvas is notified only when both axes are aligned. For opcode 104, motion 25 then
         // starts in direction -1 if child 0's position is non-negative, or else in direction 1 if
         // the canvas can scroll, each with counter 1000.
         if (xAligned && yAligned)
         {
            notifyClamped(canvasNode);
            if (canvasNode.opcode == 104)
            {
               if (CityLogic.getPosition(CityLogic.getChildAt(0, (Node)canvasNode.slots[7])) >= 0)
               {
                  CityLogic.startMotion(25, -1, 0, canvasNode);
                  CityLogic.setCounter(1000, canvasNode);
               }
               else if (CityLogic.canScroll(canvasNode))
               {
                  CityLogic.startMotion(25, 1, 0, canvasNode);
                  CityLogic.setCounter(1000, canvasNode);
               }
            }
         }
      }

      // The adjusted rectangle is written back to child 0 in both modes.
      setRect(rect, CityLogic.getChildAt(0, ( Node )canvasNode.slots[7]));
   }


}
