// This class mixes several different small tasks
public final class NodeRewriter {
  
  /** Select a node from the ring sections
    *
    * Advances the running index of `ring` by `amount`. It then walks
    * forward through the ring's three sections (sizes in slot 5),
    * wrapping around, until the running index falls inside the
    * current section. Finally, it returns the node at that position
    * from the table in slot 4.
    *
    * @param amount The amount to add to the running ring index
    * @param ring A `Node` representing the ring state used for selection
    * @return The selected node or `null` if the ring is empty
    */
   private static Node pickFromRing(int amount, Node ring)
   {
     if(Engine.flipped)
       return null;
     
     // Sum the section sizes across the 3 sections
     int availableCount = 0;
     if(!Engine.flipped)
       for(int i = 0; i < 3; i++)
         availableCount += !Engine.flipped ? ((short[])ring.slots[5])[(byte)i] : 0;
       
     // Empty ring -> nothing can be selected
     if(availableCount <= 0)
       return null;
     
       // Advance the running cursor for this ring by 'amount'
       Engine.setIntAt(
         1,
         Engine.getTableInt(1, ring) + amount,
         ring
       );
     
     // Walk forward through the sections until the cursor falls inside one
     while(Engine.getTableInt(1, ring) >= ((short[])ring.slots[5])[(byte)ring.flags])
     {
       // Subtract the current section size from the cursor and move to next
       Engine.setIntAt(1, Engine.getTableInt(1, ring) - ((short[])ring.slots[5])[(byte)ring.flags], ring);
       // Move to next section (wraps around)
       ring.flags = (byte)((byte)ring.flags + 1);
       // Only three sections exist, so the section number wraps from 3 back to 0 and the walk can
       // cycle until the index fits.
       if(3 <= (byte)ring.flags)
       {
         ring.flags = 0;
       }
     }

     // Return the node at the resolved position
     return ((Node[][])ring.slots[4])[(byte)ring.flags][Engine.getTableInt(1, ring)];
   }

  /** Refresh selection indicator on status panel
    *
    * Shows or hides the flag on the panel's linked object (slot 16)
    * depending on the pending request of the panel and on whether the
    * current status node is movable.
    *
    * @param panel The `Node` panel driving the selection logic
    */
   public static void refreshSelection(Node panel)
   {
     // Obtain status node/state from the cached status image
     Node statusImage = Engine.getImage(getStatusPanel(getCurrentContext()));
     Node statusSource = Engine.finished ? null : (Node) statusImage.slots[5];

     // Start with no refresh needed; turn on if conditions meet
     boolean requiresUpdate = false;

     // If there is an active status source and the operation is movable
     // then an update is required
     if((Node)statusSource.slots[2] != null && !isSecondaryActive(statusImage) && isMovable(statusImage))
       requiresUpdate = true;

     // If the panel indicates we have a pending request to perform a selection
     // and (either the linked object isn't flagged or an update is required)
     if(getShortSlot0(7, panel) != 0 && (!isFlagged((Node)panel.slots[16]) || requiresUpdate))
     {
       // If the flag isn't set on the linked object but an update is required, set it
       if(!isFlagged((Node)panel.slots[16]) && requiresUpdate)
         Engine.setFlag(true, (Node)panel.slots[16]);
       return;
     }

     // Otherwise clear any flag the panel might have on its linked object
     if((Node)panel.slots[16] != null)
       Engine.setFlag(false, (Node)panel.slots[16]);
   }

  
  /** Dispatch commands based on node opcode
    *
    * Handles special-case initialization and quick bookkeeping for
    * various node opcodes. Each case sets related properties or
    * performs small counter/flag updates and delegates to other
    * utility methods as needed.
    *
    * @param node The `Node` command node whose opcode determines
    *             which dispatch behavior to perform.
    */
   private static void dispatchCommand(Node node)
   {
     switch(node.opcode)
     {
       case 12:
         // Short-circuit if UI currently visible
         if(Engine.visible)
           return;
         // Clear slot and specific flags, reset depth and propagate label
         releaseSlot(node);
         // Only the first 8 flags are cleared here, while case 136 clears the whole array.
         for(int i = 0; i < 8; i++)
           ((boolean[])node.slots[0])[i] = false;
         node.depth = 0;
         propagateLabel(node);
         break;

       case 104:
         // Apply the values stored at indices 7 and 8
         applyShortRight(getShortSlot0(7, node), node);
         applyShort(getShortSlot0(8, node), node);
         // The counter is set after both values are applied.
         Engine.setCounter(1000, node);
         break;

       case 136:
         // Reset a set of boolean flags and mark a special local state
         for(int i = 0; i < ((boolean[])node.slots[0]).length; i++)
           ((boolean[])node.slots[0])[i] = false;
         node.depth = 1;
         node.flags = 10;
         break;

       default:
         // Locks are taken twice and released twice, so the pairs nest. Keep each acquire matched
         // if a step is moved.
         acquireLock();
         node.kind = 0;
         Node defaultTarget = (Node)node.slots[0];
         acquireLock();
         Engine.refreshLayout(defaultTarget);
         startPlayer(defaultTarget);
         Engine.releaseLock();
         Engine.applyArgCount(node.argCount, node);
         Engine.setRange(node.depth != 0, node);
         Engine.releaseLock();
         break;
     }
   }

  /** Seek the nearest target within the target box
    *
    * Searches a box defined by per-side margins (based on current
    * `node.kind`) around the current index values and picks the
    * closest valid tile. When one is found, the adjusted x/y
    * positions are written back into the node and its target is
    * cleared.
    *
    * @param node The current seek `Node`
    * @return `true` if a tile was found
    */
  public static boolean seekNearestTarget(Node node)
   {
     // Marg holds per-side padding values used to search in
     int[] marg = new int[4];

     // Start with a default of 1 in every slot
     for(int k = 0; k < 4; k++)
       marg[k] = 1;

     // When `node.kind` is not 5, clear the slot corresponding to
     // the current side so the search doesn't extend beyond that edge.
     if((byte) node.kind != 5)
     {
       // The margin cleared is the one opposite each kind: 0 clears the right column margin, 1 the
       // lower row margin, 2 the left column margin, and 3 the upper row margin. Example: with
       // kind 0, col runs only from -1 to 0.
       byte mk = (byte) node.kind;
       int  sl = 5;
       switch(mk)
       {
         case 0: sl = 2; break;
         case 1: sl = 3; break;
         case 2: sl = 0; break;
         case 3: sl = 1; break;
         default: break;
       }
       marg[sl] = 0;
     }

     // Reset direction indicator to center
     node.kind = 5;

     // Track closest distance and the best candidate node
     int    nearestDistance = 2;
     Node nearest     = null;

     // Scan over the rectangular region defined by the margins.
     for(int row = -marg[3]; row <= marg[1]; row++)
     {
       for(int col = -marg[0]; col <= marg[2]; col++)
       {
         Node tile = (Node) node.slots[1];
         if(Engine.hasUnlockedTile(getIntSlot0(0, node) + row, getIntSlot0(1, node) + col, tile))
         {
           int dr = (row < 0) ? -row : row;
           int dc = (col < 0) ? -col : col;
           // Use Manhattan distance as the comparator
           int distance = dr + dc;

           // A strict comparison keeps the first tile found at the smallest distance, in
           // row-then-column scan order.
           if(distance < nearestDistance)
           {
             nearestDistance = distance;
             Node containerTiles = (Node) node.slots[1];
             nearest = findNodeAt(getIntSlot0(0, node) + row, getIntSlot0(1, node) + col, containerTiles);
           }
         }
       }
     }

     // If a nearest tile was found, move the node onto it
     if(nearest != null)
     {
       // Center the position on the tile
       Engine.setInt(0, Engine.getPrimaryValue(nearest) - getPriority(nearest) / 2, node);
       Engine.setInt(1, Engine.getValueOrDefault(nearest) - getPriority(nearest) / 2, node);
       clearTarget(node);
     }

     // Return true, when the nearest node is found
     return nearest != null;
   }

  /** Initialize panel layout for the current context
    *
    * Configures the chart widget of the panel based on whether the
    * current side panel is a terminal, hides its two child widgets
    * and lays out the panel items.
    *
    * @param panel The root `Node` panel to setup
    */
  public static void setupLayout(Node panel)
   {
     
     // Determine the current context and source values
     Node ctx = getSidePanel(getCurrentContext());
     Node chartPanel = Engine.getExtra(getCurrentContext());
     
     // Grab the chart widget
     Node chart = (Node)Engine.getObject(2, (Node)panel.slots[4]);
     
     int isT = isTerminal(ctx) ? 1 : 0;

     linkTo(chart, new Node(11));
     
     clearFlag(isT, chart);
     
     // Both child widgets get the same speed and are then hidden.
     setSpeed((byte)0xAE, (Node)chart.slots[7]);
     setSpeed((byte)0xAE, (Node)chart.slots[8]);
     Engine.setFlag(false, (Node)chart.slots[7]);
     Engine.setFlag(false, (Node)chart.slots[8]);
     
     finishFrame(chartPanel);

     Engine.layoutItems((Node)panel.slots[7], 7, 14, Engine.getCode(0, panel) != 0); 
     
     // Final refresh of the panel
     rewindSlot(panel);
   }

   /** Update or tick simple timers on a node
    *
    * Depending on the opcode, decrements a single counter, ticks the
    * linked nodes recursively, or decrements each of the node's five
    * timers, guarding against going below zero.
    *
    * @param node  The `Node` containing the counters
    */
   public static void tickCounters(Node node)
   {
     // Branch: behavior depends on the node opcode.
     switch(node.opcode)
     {
         // - 0x25: decrement the first integer counter.
         // - 0x65: tick the linked nodes and decrement the root counter.
         case 0x25: 
          // The counter is decremented only while positive, so it never drops below zero.
          if(getIntSlot0(0, node) > 0) { Engine.setInt(0, getIntSlot0(0, node)-1, node); }
           break; // Done.

         case 0x65:
           // When locked, neither the linked nodes nor the root counter are ticked.
           if(Engine.locked) return;
          
           // Recursively tick the next node
           tickCounters(Engine.getNext(node));
          
           Node pending = Engine.getImage(getStatusPanel(getCurrentContext()));
           if(Engine.finished) pending = null;
           else pending = (Node)pending.slots[5];
          
           tickCounters(pending);
          
           // Find the root of the status image and reduce its counter if >0.
           Node root = Engine.findRoot(Engine.getImage(getStatusPanel(getCurrentContext())));
           if(getIntSlot0(0, root) > 0) Engine.setInt(0, getIntSlot0(0, root)-1, root);
           break; // Done.

         default:
           // Each of the five timers stops at zero independently.
           for(int i = 0; i < 5; i++)
           {
             // if slots[2][i] (timers[i]) > 0 then decrement it.
             if( ((int[])node.slots[2])[i] > 0 )
               ((int[])node.slots[2])[i]--;
           }
           break;
     } // end switch

   }
  
  /** Link the slots of a parent id into the other side
    *
    * Maps the parent id to a pair of entries in slot 4 of `node` and
    * links them to the containers of the node held in slot 15.
    *
    * @param parentId The parent id to look up
    * @param node The node containing the pair entries
    */
   public static void updateChildSlot(int parentId, Node node)
   {
     if(node.opcode != 0x1E) return;

     // Convert the parent id into the index of its pair; each pair holds
     // two consecutive entries, starting at index 4.
     int pairIndex = 4 + 2*Engine.findSlot(parentId, node);

     Node leftPairA  = (Node)Engine.getObject(pairIndex, (Node)node.slots[4]);

     // Resolve the corresponding container on the other end.
     Node rightPairA = (Node)((Node)node.slots[15]).slots[4];

     // Link A-ends together.
     linkNode(leftPairA, rightPairA);
     // If there is a non-zero secondary value
     if(Engine.getCode(0, node) != 0)
     {
       // The B ends are linked only when the code value is non-zero. Otherwise only the A pair is
       // connected.
       Node leftPairB  = (Node)Engine.getObject(pairIndex + 1, (Node)node.slots[4]);
       Node rightPairB = (Node)((Node)node.slots[15]).slots[3];
       // Link B-ends together.
       linkNode(leftPairB, rightPairB);
       setMode((byte)0xA0, rightPairB);
     }
   }
   
  /** Apply draw/clear on a linked object
    *
    * Depending on `cellValue` either appends the node to one list or
    * releases all tiles of a square area anchored at the node's
    * position and appends it to another list.
    *
    * @param node The node to place
    * @param cellValue A flag indicating plain append vs area clearing
    * @param panel The root reference for the operation
    */
  private static void refreshTiles(Node node, boolean cellValue, Node panel)
  {
    if(Engine.cancelled) return;

    if(!cellValue)
    {
        appendNode((Node)panel.slots[7], node);
    }
    else
    {
        // Grid (n * n) visit; coordinates relative to the node's position.
        for(int i = 0; i < getPriority(node) ; i++) 
        {
          for(int j = 0; j < getPriority(node); j++)
          {
            // Locate candidate node at offset (i, j); may return null.
            Node flaggedNode = findNodeAt(Engine.getPrimaryValue(node)-i, Engine.getValueOrDefault(node)-j, panel);
            if(flaggedNode != null)
            {
              // Only nodes of type 1 are removed from slot 3.
              if(getKindByte(flaggedNode) == 1)
              {
                // Type 1 nodes must leave the slot 3 list before their slots are released.
                removeFromSlots(flaggedNode, (Node)panel.slots[3]);
              }
              Engine.releaseNodeSlots(flaggedNode);
            }
          }
        }

        appendNode((Node)panel.slots[6], node);
    }

    // Attach a new child node for type 1 nodes that are not ready
    if (getKindByte(node) == 1 && !Engine.isReady(node) && (byte)node.argCount != 3 && (byte)node.argCount != 4)
    {
      Node newNode = new Node(node, 0x9C); // 0x9C

      appendNode((Node)panel.slots[6], newNode);
      node.slots[3] = newNode; // Link the new node
      
    }
  }

   /** Move the target's data into the side panel
    *
    * When the current context matches, transfers the target node's
    * data to the side panel and resets the target's pending state.
    *
    * @param node The node which holds the target
    */
   public static void applyPendingMove(Node node)
   {
     if(node.opcode != 0xB9)
       return;

     if(Engine.dirty3)
       return;

     // Nothing is moved unless the context's result index is exactly 1.
     boolean isMatch = Engine.getResultIndex((Node)getCurrentContext().slots[10]) == 1;
     
     if(!isMatch)
       return;

     Node targetNode     = (Node)((Node)node.slots[10]).slots[1];
     if(Engine.getResultIndex(targetNode) != 0)
     {
       Node buffer = getSidePanel(node);

       Engine.encodeNode(
         Engine.getSecondChild(0, targetNode),
         buffer
       );

       propagateLabel(getStatusPanel(node));

       // Reset the pending indices of the target
       if(Engine.hasActive(targetNode))
       {
         // The active case sets both indices to 4, installs a new slot 3 entry and returns.
         // Otherwise only index 2 is set, to 3.
         Engine.setInt(2,4, targetNode);
         Engine.setInt(1,4, targetNode);
         Node newEntry = new Node((Node)targetNode.slots[4], (byte)1, Engine.getDelayFor(targetNode), 0x2A);
         targetNode.slots[3] = newEntry;
         Engine.update(
           0, 0,
           (Node)targetNode.slots[1]
         );
         return;
       }
       Engine.setInt(2,3, targetNode);
     }
   }

   /** Reorder the chart items and relayout
    *
    * Unless the slot check reports otherwise, moves the item marked
    * with -18 to the end of the chart list, then lays out the items
    * and refreshes the node.
    *
    * @param node The presenter node responsible for rendering the interface
    */
   public static void resetAndRelayout(Node node)
   {
     if(Engine.clearSlot(Engine.city) == 0)
     {
       Node chartSelf = (Node)node.slots[7];
       Node chartSelfCopy = (Node)node.slots[7];
       int  chartSize = Engine.getCount(1, chartSelfCopy);
       int magicNumber = 0x0;

       // Find the index of the marked item
       for(magicNumber = 0; magicNumber < chartSize; magicNumber++)
       {
         if((byte)getShortSlot0(8, getIntSlot0Node(magicNumber, chartSelfCopy)) == -18 )
           break;
       }
       // Not found
       if(magicNumber >= chartSize)
         magicNumber = -1;

       chartSize = Engine.getCount(1, chartSelf);
       
       // Take the marked item out so it can be moved to the last position.
       Node chartItem = getIntSlot0Node(magicNumber, chartSelf);
       setEnabled(false, chartItem );
       Engine.setFlag( false, chartItem );
       
       // Shift the following items back by one
       for(;magicNumber < chartSize-1; magicNumber++)
       {
         // Example: size 5 with the marked item at 1 moves items 2, 3 and 4 down to 1, 2 and 3,
         // and the marked item goes to 4.
         addSlotAt( magicNumber, getIntSlot0Node(magicNumber+1, chartSelf), chartSelf);
       }
       addSlotAt( chartSize-1, chartItem, chartSelf); // Reposition the marked item at the end
     }

     Engine.layoutItems((Node)node.slots[7], 7, 2*7, Engine.getCode(0, node) != 0); 

     // Final refresh of the presenter
     rewindSlot( node );
     
   }

  /** Rebuild the layers of a node
    *
    * For nodes other than 0x0C, creates a new layer node in slot 4 and,
    * unless `initialFlushed` is set, processes slot 1 and resets the
    * state. For 0x0C nodes of a single type, refreshes the layout and
    * activates the root of the current status image.
    *
    * @param initialFlushed A boolean that selects the refresh path
    * @param node The node to refresh
    */
  
   public static void refreshLayers( boolean initialFlushed, Node node
   )
   {
     if(node.opcode != 0x0C)
     {
       if(Engine.finished) return;

         Node ctx = new Node(Engine.getParentRoot(node), getTypeByte((Node)node.slots[6]), 0x81);

         node.slots[4] = ctx;

         // The new layer in slot 4 is processed before slot 1, and this happens even when
         // initialFlushed is set.
         Engine.processChildren( (Node)node.slots[4] );
         
       if(!initialFlushed)
       {
         Engine.processChildren((Node) node.slots[1]);

         setState((byte)0, node);

         if( isSingleType( Engine.getHandler((Node) node.slots[6]) ) )
         {
           // A single-type handler overrides the state 0 set just above with state 2.
           setState((byte)2, node);
         }
       }

       return;
     }
   
    if(Engine.visible) return;
    
     if( isSingleType(node) && initialFlushed )
     {
       Engine.updateLayout((Node) node);
       
       // Pending work is flushed before the prepare, apply and finalize steps, which then run in
       // that order.
       Engine.flushPending();
       prepareLayout( (Node) node );
       Engine.applyLayout( (Node) node );
       finalizeLayout( (Node) node );

       // Activate the root of the current status image
       Node statusSelf = Engine.getImage(getStatusPanel(getCurrentContext()));
       Node pending = Engine.getParentRoot(statusSelf);
       Engine.setActive2(true, pending);
       Engine.activate( pending );
       notifyStatus(
         statusSelf
       );
     }
   }  

   

   /** Link a child node to its parent
    *
    * For 0x63 parents the child is forwarded, wrapped in a new node, to
    * the parent's container unless it is already there. Otherwise the
    * child is stored in slot 4 of the parent and the parent is reset.
    *
    * @param child The child `Node` to link
    * @param parent The parent node containing linkage slots
    */
  
   public static void linkNode(Node child, Node parent)
   {
     if(parent.opcode != 0x63)
     {
       // Attach child to the parent slot
       parent.slots[4] = child;

       Engine.refreshDefaults( parent );

       if( getShortSlot0(1, parent) == 0 )
       {
         Engine.setAllFlags(true, parent);
       }
       
       short value;
       if( 0 >= getShortSlot0(4, parent) && getShortSlot0(4, parent) > 0 )
       {
         value = (short)(getShortSlot0(4, parent)-1);
       }
       else
       {
         value = 0;
       }
       
       setShortSlot0(3, value, parent);
       
       Engine.markChanged(true, getCurrentContext());
       return;
     }

     // The containment check keeps a child from being wrapped and added to the same container
     // twice.
     if(!Engine.contains((Node)((Node)parent.slots[2]).slots[4], child))
     {
       Node distant = ((Node)parent.slots[2]); // Grab the container of the parent
       // The wrapped child goes through linkNode again, so a container that is itself 0x63
       // forwards it one more level.
       linkNode(new Node( child, 0xA3), distant);
       Engine.releaseHandles((Node)parent.slots[1]);
     }
   }
   
  /** Determine a node's grid position
    *
    * Determines the x,y/z grid coordinates from the node or from the
    * sibling of its slot 4 entry and writes the new position back into
    * slot 4.
    *
    * @param node The `Node` to position
    */
   private static void resolvePosition(Node node)
   {
     // When slot 4 is empty the node's own values are used. Otherwise all three come from the
     // sibling of the slot 4 entry.
     short x = (node.slots[4] == null) ? getShortSlot0(1, node) : Engine.getAltitude(Engine.getSibling( (Node)node.slots[4] ));
     short y = (node.slots[4] == null) ? getShortSlot0(2, node) : getBoundary(Engine.getSibling( (Node)node.slots[4]));
     byte  z = (node.slots[4] == null) ? (byte)node.argCount   : Engine.getLevel(Engine.getSibling( (Node)node.slots[4] ));
     short index[] = Engine.decodePair(makePair(z, x, y));
     x = index[0];
     // Only x and y go through the pair decoding, and z is kept as read.
     y = index[1];
     
     Node newPoint = createAt( (Node)node.slots[4], new Node(x,y,z, (byte)0) );
     node.slots[4] = newPoint;
   }

  
  /** Decrement a per-kind counter in state
    *
    * Decrements the kind-specific counter and releases the stored
    * node when the counter runs out.
    *
    * @param kind The kind index
    * @param delta The owner value of the counter
    * @param state The state holding the counters
    */
   private static void decrementCounter(int kind, byte delta, Node state)
   {
     Node tracker   = Engine.getTracker(kind, delta, state);
     int    index       = Engine.slotIndex(kind);
     Node stored = ((Node[])tracker.slots[1])[index];
     byte[] counts = (byte[])tracker.slots[0];
     // The count is a byte, and the release below runs only when it reaches exactly 0, or in the
     // case of 1 just below.
     byte remaining = (byte)(counts[index] - 1);
     counts[index] = remaining;
     boolean                isZero  = remaining == 0;
     
     // For kinds 0x69..0xDB of another owner, one remaining counts as zero
     if( kind >= 0x69 && kind <= 0xDB && getOwnerByte((Node)getCurrentContext().slots[19]) != delta && remaining == 1 && ((byte[])state.slots[1])[kind] > 0 )
     {
       isZero = true;
     }

     if(isZero && stored != null)
     {
       if(isDirectionReady(stored) || isPendingFlag(stored))
       {
         releaseNode(stored);
       }
       // The entry is cleared whenever the count is done, even when the stored node was not
       // released above.
       Engine.setEntry(null, index, tracker);
     }
   }

  /** Render a text string using a loaded font
    *
    * Looks up each character's glyph and draws it, advancing the x
    * position by the glyph's offset and width. Control characters are
    * skipped.
    *
    * @param node The rendering node
    * @param visual The node holding the text bytes
    * @param x The start x position
    * @param y The y position
    * @param collection Index of the first character
    * @param photos Number of characters; negative renders to the end
    * @param state The font to use
    */
   public static void renderString( Node node, Node visual, short x, short y, int collection, int photos, Font state )
   {
     Font    texts = state.charset;
     FontMetrics atlas   = state.metrics;
     boolean      hasPhoto;

     // Zero-length draws are no-op
     if(photos == 0) return;
     
     // When negative, render from start to the end of the text
     if(photos<0) photos = Engine.textLength((byte[])visual.slots[0])-collection;

     hasPhoto = true;
     do // For each glyph
     {
       // Skipped control bytes and bytes without a glyph still use up one of the photos count.
       byte glyph = ((byte[])visual.slots[0])[ collection++ ];
       // Do not print control chars
       if( glyph != 10 && glyph != 13 && glyph != 31 && glyph != 29 )
       {
         // Decode character to glyph index
         int c = Engine.glyphIndex(glyph, texts);
         
         if( c != 255 ) // Valid glyph.
         {
           short sx = x;
           short[]     locals = atlas.glyphData;
           int   id   = c<<3;
           
           // The first glyph is shifted back by its offset
           if(hasPhoto)
           {
             // Only the first drawn glyph is pulled back by its own offset. Glyph data holds 8
             // shorts per glyph, with the offset at +4 and the width at +6.
             sx = (short)(x - locals[id+4]);
           }
           
           drawGlyph( c, node, sx, y, locals[id+6], locals[id+7], false, false, atlas );
           
           // Advance by glyph width and offset
           x = (short)( sx + locals[id+6] + locals[id+4] );
           
           // A byte without a glyph (255) leaves this set, so the next drawable glyph still gets
           // the offset shift.
           hasPhoto = false;
         }
       }
     }
     while( --photos != 0 );
   }

  
  /** Pick the least used target of the chart
    *
    * Starting at a random position, walks the third section of the
    * chart and picks the available entry with the lowest usage count.
    *
    * @param chart The chart state
    * @return Return the chart node or null
    */
   public static Node pickLeastUsed(Node chart)
   {
     // Bail early
     if(Engine.flipped)
       return null;
     
     Node candidate, pick = null;
     int      min  = -1, umin, max, i;
     short     start;
     boolean    done = false;

     // Random start for a circular walk
     start = (((short[])chart.slots[5])[2]<=0 ?
                 0 :
                 Engine.randomBetween((short)0, (short)(((short[])chart.slots[5])[2]-1)));
     max   = ((short[])chart.slots[5])[2];

     for(i = 0; i < max && !done; i++)
     {
       // Because start lies below max and i lies below max, the sum stays under 2*max and one
       // modulo is enough to wrap it.
       candidate = ((Node[][])chart.slots[4])[2][(((short)i+start)%max)];
       umin = Engine.getStat(2, candidate);
       if(Engine.isAvailable(candidate) && (-1 == min || umin < min) )
       {
         min = umin;
         pick = candidate;
         // The walk stops at the first available entry with usage 0. Otherwise it keeps the lowest
         // count seen, and on ties the earlier one in walk order wins.
         done = umin==0;
       }
     }

     // Count the use of the picked entry
     if(pick != null) Engine.setStat(2, Engine.getStat(2, pick)+1, pick);

     return pick;
   }


  /** Update visibility of the transform's child widgets
    *
    * Measures both ranges of the transform and shows the widgets in
    * slots 7 and 8 unless all measured values are zero.
    *
    * @param transform The transform node
    */
   public static void updateFlags(Node transform)
   {
    if(transform.slots[7] != null)
    {
      boolean mode      = false;
      
      if(Engine.getCount(1, transform) > 0)
      {
        short[]     tiled  = new short[2];
        boolean    flag   = true;
        Node metrics    = (Node)transform.slots[9];
        
        Engine.measureRange(
          tiled, 
          resolveCount(transform), 
          false, metrics
        );
        // The checks run straight after each measurement, because the second call reuses and
        // overwrites tiled.
        flag = flag && tiled[0]==0;
        flag = flag && tiled[1]==0;

        metrics = (Node)transform.slots[9];

        Engine.measureRange(
          tiled, 
          getBoundaryFor(transform), 
          true,  metrics
        );
        flag = flag && tiled[0]==0;
        flag = flag && tiled[1]==0;

        // The widgets are shown when any measured value is non-zero. When the count is 0 or less
        // they stay hidden.
        mode = !flag;
      }

      // Update the visibility
      Engine.setFlag(mode, (Node)transform.slots[7]);
      Engine.setFlag(mode, (Node)transform.slots[8]);
    }
   }

  
  /** Pick a chart entry that has capacity left
    *
    * Starting at a random position, walks the third section of the
    * chart and picks the first available entry whose capacity exceeds
    * its second value.
    *
    * @param chart The chart state
    * @return Resolved chart entry or null
    */
   private static Node pickMostAvailable(Node chart)
   {
     // Bail early
     if(Engine.flipped)
       return null;
     
     Node candidate, pick = null;
     int      umax, i;
     short        start;

     // Random start for a circular walk
     start = (((short[])chart.slots[5])[2]<=0 ?
                 0 :
                 Engine.randomBetween((short)0, (short)(((short[])chart.slots[5])[2]-1)));
     
     // Unlike pickLeastUsed, this stops at the first entry with spare capacity, not at the best
     // one. The random start spreads which entry wins.
     for(i = 0; i < ((short[])chart.slots[5])[2] && pick == null; i++)
     {
       candidate = ((Node[][])chart.slots[4])[2][(((short)i+start)%((short[])chart.slots[5])[2])];
       
       boolean over = false;
       if(Engine.isAvailable(candidate) )
       {
         umax = Engine.getCapacity(candidate);
         // Ensure that the candidate has unused space remaining
         over = umax > getSecondValue(candidate);
       }
       if(over) pick = candidate;
     }

     // Count the use of the picked entry
     if(pick != null) Engine.setStat(1, Engine.getStat(1, pick)+1, pick);

     return pick;
   }

  /** Compute simple layout bounds for a widget
    *
    * Computes the bounds of the top bar, the bottom button and the two
    * content panes from the size of the graph's data node.
    *
    * @param graph The graph node containing the widget
    */
   public static void layoutBars(Node graph )
   {
     Node data = (Node)graph.slots[1];
     short dw = Engine.getWidth(data), dh = Engine.getHeight(data);
     int x = 0;
     short w = 0;
     int h = 0;

     // Top bar
     if(graph.flags != 0)
     {
       Engine.setPosition(Engine.getLeft(data), Engine.getTop(data), data);
       x = 12;
       // Example: dw 200 gives a bar at x 12 with width 176, leaving 12 pixels on each side.
       w = (short)(dw-24);
       h = 22;
     }

     // Bottom button
     int rw = 0;
     int rh = 0;
     short rx = 0;
     short ryy = 0;
     if(graph.depth != 0)
     {
       rw = 44;
       rh = 16;
       // Example: dw 200 and dh 120 centre a 44x16 button at x 78 and y 104.
       rx  = (short)((dw-44)/2);
       ryy = (short)(dh-16);
     }

     // Content panes
     short gy = (short)(h / 2);
     // This subtracts only half of the combined bar heights. Example: dh 120, top bar 22 and
     // button 16 give gy = 11 and gh = 120 - 38/2 = 101.
     short gh = (short)(dh - (h + rh) / 2);

     setBounds((short)x, (short)0, w, (short)h, ((Node[])graph.slots[2])[0]);
     setBounds(rx, ryy, (short)rw, (short)rh, ((Node[])graph.slots[2])[1]);
     setBounds((short)0, gy, dw, gh, ((Node[])graph.slots[2])[2]);
     setBounds((short)0, gy, dw, gh, ((Node[])graph.slots[2])[3]);
   }

  /** Assign logical state to a widget based on kind
    *
    * For 0x65 nodes stores the kind in the flags. Otherwise stores it
    * as the argument count and updates the widget in slot 3.
    *
    * @param kind The symbolic kind
    * @param host The host widget node
    */
   public static void setState(byte kind, Node host)
   {
     if(host.opcode != 0x65)
     {
       if(Engine.finished) return;

       Node           target = (Node)     host.slots[3];
       // The kind is stored before the switch, so it is kept even for kinds without a status
       // change.
       host.argCount = kind;
       Node             dx     = Engine.getHandler((Node)host.slots[6]);

       switch( kind )
       {
         case 0:
           if(host.depth != 0)
           {
             Engine.resetCounts( Engine.getParent(getTypeByte((Node)host.slots[6])) );
             return;
           }
           break;

         case 1:
           Engine.setStatus( (byte)5, target );
           return;

         case 2:
           Engine.setStatus((byte)0, target );
           return;

         case 3:
           Engine.assignLabel( getFieldFor(Engine.getChildren(dx)), target );
           return;

         case 4:
           Engine.setStatus( (byte)1, target );
           return;

         case 5:
           Engine.setStatus( (byte)4, target );
           break;

         case 6:
           Engine.setStatus( (byte)2, target );
           return;

         case 7:
           Engine.setStatus( (byte)3, target );
           return;

         default:
           break;
       }
       return;
     }

     if(Engine.locked) return;

     // For 0x65 hosts the kind goes into flags, and only when not locked.
     host.flags = kind;
   }

  /** Reset counters of a node and its children
    *
    * Clears the counters that belong to the node's opcode and recurses
    * into the child nodes where the node holds them.
    *
    * @param node The node to reset
    */
   public static void layoutBarsPair(Node node)
   {
     Node line1, line2;
     
     switch(node.opcode)
     {
       case 226:
       {
         if(Engine.flipped)
           return;
         
         // Reset the cursor and every entry of all three sections
         Engine.setIntAt(2, 0, node);
         // Every entry of all three sections is reset recursively, up to each section's current
         // size.
         for(int i = 0; i < 3; i++) // 0..2
           for(int j = 0; j < ((short[])node.slots[5])[i]; j++)
           {
             layoutBarsPair(((Node[][])node.slots[4])[i][j]);
           }
         return;
       }

       // Both children are reset, slot 0 first, then slot 1.
       case 2: // Node holding two children
       {
         line2 = (Node)node.slots[0];
         line1 = (Node)node.slots[1];

         layoutBarsPair(line2);
         layoutBarsPair(line1);
         return;
       }

       case 8:
       {
         // The order matters: stat 1 is copied into stat 2 before stat 1 is cleared.
         Engine.setStat(2, Engine.getStat(1, node), node);
         Engine.setStat(1,  0, node);
         return;
       }

       case 114:
       {
         if(Engine.frozen)
           return;
         Engine.setInt(9, 0, node);
         Engine.setInt( 0, 0, node);
         return;
       }
       
       case 199:
       {
         Engine.setStat(2, 0, node);
         Engine.setStat(3,  0, node);
         return;
       }
     }
   }

   /** Update the scrolling of a text item
    *
    * Positions the item according to the measured text height and,
    * when it doesn't fit, sets up the scroll tracks and restarts them.
    *
    * @param barsPair The node containing the text item state
    */
   public static void updateSprites(Node barsPair)
   {
     if(Engine.flagZ) return;
     Node fontNode = (Node)barsPair.slots[12];
     FontMetrics metrics    = (FontMetrics)(Resource)fontNode.slots[5];
     Node item   = ((Node)barsPair.slots[31]);
     Node host     = ((Node)barsPair.slots[30]);
     short[]       tiled  = (short[])barsPair.slots[36];
     short  ofst    = Engine.measureText(getTile( 0, fontNode), metrics);
     short  cnt     = Engine.getHeight(item);
     // Example: height 150 and measured text 20 give rem = 29, which exceeds 5, so the text
     // scrolls and scrolly is 101 - 150 = -49.
     int    rem     = cnt-ofst-101; // Amount that doesn't fit
     short  left    = Engine.getLeft(item);
     short  scrolly = (short)(101-cnt);           // Y scroll position
     
     releaseSubobjectSafe(host);

     // If the text doesn't fit, scroll it
     if( rem > 5 )
     {
       Engine.setPosition( left, scrolly, item );
       // With rem 29 this becomes 31, so notsize = 31*200 + 1000 = 7200. The tracks then sit at 0,
       // 500, 3600, 4100 and 7200, and tiled[5] holds the total of 7200.
       rem += 2;
       int notsize = rem*200+1000;
       int[] top = new int[]{ 0, 0 },
               fill = new int[]{ 0, rem },
                    bot = new int[]{ 0, 0 };

       setTrack( 0,     (short)0,     top,  tiled );
       setTrack( 1,     (short)500,   top,  tiled );
       setTrack( 2,     (short)(notsize/2),      fill, tiled );
       setTrack( 3,     (short)(notsize/2+500),  fill, tiled );
       setTrack( 4,     (short)notsize,      bot,  tiled );
       tiled[5] = (short)notsize;

       restartAnimation( host );
       return;
     }
     // Reached only when rem is 5 or less, so the item is offset by half of rem from scrolly and
     // no track is set up.
     Engine.setPosition( left, (short)(rem/2+scrolly), item );
   }

   /** Make a share of the children sick
    *
    * Computes how many children become sick from the city's rate and
    * the node's values, logs it, and triggers that many children
    * starting at a random position.
    *
    * @param trunk The node holding the children
    */
   private static void logSimStatus(Node trunk)
   {
     if(Engine.frozen) return;
     
     Node chart = getCurrentContext();
     
     int ary     = getIntSlot0(7, trunk);
     // Each term is divided by 100 on its own, so each truncates separately. Example: ary 50, rate
     // 30 and slot 9 value 10 give 15 - 5 = 10 sick children.
     int nAry    = ary*  Engine.getRate((byte)4, getValueOfCity(Engine.getImage(getStatusPanel(chart))))/100
                     - ary* getIntSlot0(9, trunk)        /100;
     // The result is capped at the number of children, so the loop below never triggers the same
     // child twice.
     int sick      = nAry < ary ? nAry : ary;
     
     Node sickAsStr = new Node(Engine.toText("sim sick :"), 163);
     Engine.append(new Node(sick, 163), sickAsStr);
     
     System.out.println(sickAsStr);

     // Only if there is something
     if(sick>0)
     {
   // Start at a random child
   short str = Engine.randomBetween((short)0, (short)(ary-1));
   for(int i = 0; i < sick; i++ )
   {
     // The modulo wraps the index, so the affected children are consecutive from the random start.
     // Example: ary 10, start 8 and sick 3 trigger children 8, 9 and 0.
     Engine.trigger( 0x1B, true, getChildAt((i+str)%ary, trunk).opcode );
   }
     }
   }

}
