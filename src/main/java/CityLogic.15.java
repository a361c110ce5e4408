import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class CityLogic
{

	public static boolean paused;
	public static boolean enabled = true;
	public static Engine engine;
	public static simcitysocieties game;
	public static boolean dirty;
	public static int[] primaryValues;
	public static int[] secondaryValues;
	public static boolean ready;
	public static Node currentNode;
	public static boolean locked2;
	public static Node selectedNode;
	public static boolean active;
	public static boolean locked;
	public static boolean visible;
	public static boolean flipped;
	public static boolean frozen;
	public static boolean muted;
	public static boolean cancelled;
	public static simcitysocieties instance;
	public static boolean loaded;
	public static boolean finished;
	public static int counter;
	public static boolean flagZ;

    /**
	 * Draws a rectangle in the given colour, either filled or as the outline edges that lie inside the node's area.
	 * @param filled Whether to fill (true) or to draw the outline (false)
	 */
	private static void fillRect2(short left, short top, short width, short height, boolean filled, int r, int g, int b, Node node)
	{
		((Graphics)node.slots[2]).setColor(r, g, b);
		// Shifts the rectangle by the node's offsets in shorts 1 and 2 before any edge test.
		left = (short)(left + NodeRewriter.getShort(1, node));
		top = (short)(top + NodeRewriter.getShort(2, node));
		if (!filled)
		{
			// In outline mode, each edge is drawn only when it lies inside the node's area. The
			// bottom and right edges sit on the last row and column of the rectangle.
			if (node.y <= top)
				fillClip(left, top, width, (short)1, node);
			if (node.x <= left)
				fillClip(left, top, (short)1, height, node);
			if (node.y + node.height >= top + height)
				fillClip(left, (short)(top + height - 1), width, (short)1, node);
			// Short 0 of the node is used as the width of its area.
			if (node.x + NodeRewriter.getShort(0, node) >= left + width)
				fillClip((short)(left + width - 1), top, (short)1, height, node);
		}
		else
			fillClip(left, top, width, height, node);
	}

	public static boolean isAccessible(byte code, Node node)
	{
		switch (node.kind)
		{
			case 114:
				// Kind 114 is accessible while the slot 4 count for the code is below the slot 3
				// limit. It is never accessible while frozen.
				return frozen ? false : ((int[]) node.slots[4])[code] < ((int[]) node.slots[3])[code];
			case 92:
				return ((int[]) node.slots[6])[code] < ((int[]) node.slots[5])[code];
			default:
                if (finished)
                    return false;
				else
				{
					boolean bool = false;
					// Small codes ask the node in slot 1. Shifted codes ask the parent root with
					// the code reduced by 5, so 7 becomes 2. Other codes are not accessible.
					if (isSmallCode(code))
						bool = isAccessible(code, (Node) node.slots[1]);
					else if (NodeRewriter.isShiftedCode(code))
						bool = isAccessible((byte)(code - 5), getParentRoot(node));
					return bool;
				}
		}
	}

	private static void refreshLayout2(Node node)
	{
		int i = getSlotInt(2, (Node) node.slots[7]);
		// The new index is stored before the rearranging, so calling again with no change does
		// nothing.
		if (i != NodeRewriter.getInt(6, node))
		{
			setInt(6, i, node);
			arrangeItems((Node)node.slots[12], ((Node[]) node.slots[15])[i], true, (Node) node.slots[17]);
			applyFlag(((Node) node.slots[17]).state != 0, (Node)node.slots[14]);
			refreshBars((Node)node.slots[14]);
		}
	}

	public static void findFreeSpot(Node node)
	{
		if (cancelled)
		{
			return;
		}
		Node area = (Node)node.slots[5];
		area.slots[2] = null;
		area.height = 1;
		int row = 0;
		int span = getSpan(area);
		int col;
		boolean found;
		// Scans the span x span square for the first position that checks out
		do
		{
			col = 0;
			do
			{
				Node map = (Node)area.slots[1];
				// Scans row by row, and within a row by column. If nothing fits, both loops stop
				// with col and row equal to span, so the area is still moved span cells along each
				// axis.
				found = checkArea(NodeRewriter.getInt(0, area) + col, NodeRewriter.getInt(1, area) + row, span, map);
			}
			while (!found && ++col < span);
		}
		while (!found && ++row < span);
		setInt(0, NodeRewriter.getInt(0, area) + col, area);
		setInt(1, NodeRewriter.getInt(1, area) + row, area);
	}

	/**Applies the stat changes caused by a direction.*/
	public static void applyDirectionBonus(Node node)
	{
		switch ((byte)node.x)
		{
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                int i = 0;
                // Height steps -3 to 3 become -30 to 30 in tens. Any other height adds 0.
                switch((byte)node.height)
                {
                    case -3:
                        i = -30;
                        break;
                    case -2:
                        i = -20;
                        break;
                    case -1:
                        i = -10;
                        break;
                    case 1:
                        i = 10;
                        break;
                    case 2:
                        i = 20;
                        break;
                    case 3:
                        i = 30;
                        break;
                }
                Node stats = NodeRewriter.getStats((Node)node.slots[1]);
                // Directions 2 to 6 adjust stats 0 to 4.
                adjustStat((byte)((byte)node.x - 2), i, stats);
                break;
            case 7:
                int j = 0;
                // Direction 7 uses steps of 8, 16 and 35 instead of the linear tens above.
                switch((byte)node.height)
                {
                    case -3:
                        j = -7 * 5;
                        break;
                    case -2:
                        j = -4 * 4;
                        break;
                    case -1:
                        j = -2 * 4;
                        break;
                    case 1:
                        j = 2 * 4;
                        break;
                    case 2:
                        j = 4 * 4;
                        break;
                    case 3:
                        j = 7 * 5;
                        break;
                }
                Node source = (Node)node.slots[1];
                Node target = getParentRoot(getSprite(source));
                adjustStat((byte)7, j, target);
                break;
        }
	}

	public static int lookupLevel(byte index, Node node)
	{
        Node entry = ((Node[]) node.slots[1])[index];
        int i = 6;
		// Maps the index to the value that is read: 0 to 0, 1 to 3 to 1, 4 to 2, 5 to 3, 6 to 4,
		// and anything else to 6.
		switch (index)
		{
			case 0:
				i = 0;
				break;
			case 4:
				i = 2;
				break;
			case 5:
				i = 3;
				break;
			case 6:
				i = 4;
				break;
            case 1:
            case 2:
            case 3:
				i = 1;
				break;
		}
        int j;
        // Finds the first of the six thresholds that the value reaches or exceeds. If none
        // matches, j ends at 6, so each entry's table needs seven values.
        for (j = 0; 6 != j; j++)
		{
			if (NodeRewriter.valueAt((byte)i, node) < ((int[]) ((Node)node.slots[0]).slots[1])[j])
				continue;
			break;
		}
		return ((int[]) entry.slots[1])[(byte)j];
	}

	public static void initTables(Node node)
	{
		Node first = NodeRewriter.getEntry(11, NodeRewriter.getManager(NodeRewriter.getRoot()));
		node.slots[3] = first;
		// Slots 5 and 6 cache slot 1 of the entries stored just before, so slots 3 and 4 must be
		// set first.
		node.slots[5] = (Node) ((Node)node.slots[3]).slots[1];
		Node second = NodeRewriter.getEntry(17, NodeRewriter.getManager(NodeRewriter.getRoot()));
		node.slots[4] = second;
		node.slots[6] = (Node) ((Node)node.slots[4]).slots[1];
	}

	public static void setState(byte newState, Node node)
	{
        if (locked)
        {
            return;
        }

		// The new state is stored before the count check, so it stays set even when the screen-0
		// branch returns early.
		node.state = newState;
		Node image = getImage(NodeRewriter.getCity(NodeRewriter.getRoot()));
		if (NodeRewriter.countOf((byte) 5, image) <= 0 && newState != 0 && newState != 1)
		{
			if (finished)
			{
				return;
			}
			else
			{
				NodeRewriter.showScreen((byte) 0, image);
				return;
			}
		}
		if (newState == 5)
			NodeRewriter.resetView(node);
		setPaused2(false, image);
        findRoot(image).state = 0;
		if (newState == 0)
			NodeRewriter.selectTab((byte) 0, (Node)node.slots[2]);
		byte screen;
        screen = 0;
        // States 1 to 4 map to screens 2, 13, 14 and 15. State 0, state 5 and any other state show
        // screen 0.
        switch(newState)
        {
            case 1:
                screen = 2;
                break;
            case 2:
                screen = 13;
                break;
            case 3:
                screen = 14;
                break;
            case 4:
                screen = 15;
                break;
        }
		NodeRewriter.showScreen((byte) screen, node);
		process(node);
	}

	public static void addToList(Node item, Node list)
	{
        if (list.state == 0)
        {
            // Int 2 of the item is raised before it is stored or queued. A busy list keeps just
            // one pending item in slot 2 and releases the one it replaces.
            setInt(2, NodeRewriter.getInt(2, item) + 1, item);
            if (NodeRewriter.isBusy(list))
            {
				if ((Node)list.slots[2] != null)
			    {
			     	NodeRewriter.release((Node)list.slots[2]);
					list.slots[2] = item;
			    }
				else
				{
					list.slots[2] = item;
				}
            }
            else
            {
                NodeRewriter.enqueue(item, (Node)list.slots[0], list);
            }
        }
        else
        {
            // Items offered to a list whose state is not 0 are released, not kept.
            NodeRewriter.release(item);
        }
	}

	/**Picks the locale code from the supported language ids and the Force-Locale property.*/
	private static String resolveLocale(byte[] languageIds, int localesCount, simcitysocieties midlet)
	{
		String[] locales = new String[localesCount];
		for (int i = 0; i < localesCount; i++)
		{
			switch (languageIds[i])
			{
				case 3:
					locales[i] = "en";
					break;
				case 4:
					locales[i] = "es";
					break;
				case 5:
					locales[i] = "fr";
					break;
				case 6:
					locales[i] = "da";
					break;
				case 7:
					locales[i] = "de";
					break;
				case 8:
					locales[i] = "it";
					break;
				case 9:
					locales[i] = "pt";
					break;
				case 10:
					locales[i] = "nl";
					break;
				case 11:
					locales[i] = "zh";
					break;
				case 12:
					locales[i] = "jp";
					break;
				case 13:
					locales[i] = "no";
					break;
				case 14:
					locales[i] = "sv";
					break;
				case 15:
					locales[i] = "fi";
					break;
				case 16:
					locales[i] = "sc";
					break;
				case 17:
					locales[i] = "tc";
					break;
				case 18:
					locales[i] = "ru";
					break;
				default:
                    // Unknown language ids fall back to English, so every slot of the array is
                    // filled.
                    locales[i] = "en";
            }
        }
        String forced = ((MIDlet) midlet).getAppProperty("Force-Locale");
        if ((forced == null) || (forced.equals("auto")))
        {
            String detected = NodeRewriter.detectLocale(locales, midlet);
            if (detected.equals("fail"))
            {
                return "menu";
            }
            return detected;
        }
        if (forced.startsWith("auto-"))
        {
            String detected = NodeRewriter.detectLocale(locales, midlet);
            if (detected.equals("fail"))
            {
                // Needs a value of at least seven characters such as "auto-xx", or substring
                // throws. The two letters after "auto-" are the fallback when detection fails.
                return forced.substring(5, 7);
            }
            // A detected locale is accepted only if it is one of the supported codes; otherwise
            // the forced fallback is used. The plain "auto" path above does not apply this check.
            for (int k = 0; k < locales.length; k++)
            {
                if (locales[k].equals(detected))
                {
						return detected;
                }
            }
            return forced.substring(5, 7);
        }
        // Any other Force-Locale value is returned as is, without checking it against the
        // supported list.
        return forced;
    }

	/**Sets the zone level frame for the given area from its rating.*/
	public static void applyZoneLevel(int area, byte frame, int rating, Node node)
	{
        if (flagZ)
            return;
		int i;
		// Frame 6 only clears the area's flag and sets no frames.
		if (frame != 6)
		{
			i = (byte)(frame + 0) - 0;
		}
		else
		{
			setFlag(false, ((Node[]) node.slots[35])[area]);
			return;
		}
		int level;
		Node levelNode = ((Node[]) node.slots[15])[area];
		if (flagZ)
		{
			level = 0;
		}
		else
		{
			// Ratings of 15 or more give level 7, 6 to 14 give 6, and 1 to 5 give 5. Ratings of -5
			// to 0 give 2, -14 to -6 give 3, and lower ratings give 4. For example, a rating of 0
			// gives level 2.
			if (rating >= 15)
			{
				level = 7;
			}
			else
			{
				if (rating >= 6)
				{
					level = 6;
				}
				else
				{
					if (rating >= 1)
					{
						level = 5;
					}
					else
					{
						if (rating >= -5)
						{
							level = 2;
						}
						else
						{
							if (rating >= -14)
							{
								level = 3;
							}
							else
							{
								level = 4;
							}
						}
					}
				}
			}
		}
		NodeRewriter.setFrame(level, levelNode);
		NodeRewriter.setFrame(i, ((Node[]) node.slots[16])[area]);
		setFlag(true, ((Node[]) node.slots[35])[area]);
	}

	public static void rebuildCache(Node node, Node holder)
	{
		if ((Node)holder.slots[7] != null)
		{
			setLink(null, (Node)holder.slots[7]);
			holder.slots[7] = null;
		}
		Node link = new Node(false, 104);
		holder.slots[7] = link;
		Node footer = getFooterOf(node);
        attachNodesStub(node);
        short s1 = getShort0(node);
        short s3 = getShortF(node);
        // Makes the first value even
        setTwoValues((short)(s1 + s1 % 2), s3, node);
        if (s1 > getShort0(footer))
        {
                setCoordinates((short)0, (short)0, node);
                setLink(footer, (Node)holder.slots[7]);
                return;
        }
        NodeRewriter.setBounds((short)0, (short)0, getShort0(footer), getShortF(footer), node);
        setLink(null, (Node)holder.slots[7]);
	}

	public static void spreadUpdate(int index, Node node)
	{
		byte b1 = ((byte[]) node.slots[1])[index];
		((byte[]) node.slots[1])[index] = (byte)(b1 + 1);
		if (b1 == 0)
		{
			// Indices 105 to 219 spread to the type bytes of entries 1 to 5 of slot 3. All others
			// spread to type 1.
			if (index >= 105 && index <= 219)
			{
				int k = 1;
				while (true)
				{
					if (k >= 6)
						break;
					incrementByteAt(index, NodeRewriter.getTypeByte(((Node[]) node.slots[3])[k]), node);
					k++;
				}
			}
			else
				incrementByteAt(index, (byte) 1, node);
		}
		int i = 9;
		int[] linked = new int[i];
		int j = NodeRewriter.collectLinked(index, linked, i, node);
		// Every call recurses into all linked indices, not only the first visit. The counter is
		// raised on each visit, but spreading to other types happens only when it was 0.
		for (int k = 0; k < j; k++)
			spreadUpdate(linked[k], node);
	}

	/**
	 * Copies one node's stats and children to another.
	 * @param source The node to copy from.
	 */
	public static void copyStats(Node source, Node target)
	{
		NodeRewriter.copyBase(source, target);
		NodeRewriter.setShort(3, NodeRewriter.getChildCount(source), target);
		NodeRewriter.setShort(4, NodeRewriter.getChildCount(source), target);
		{
			NodeRewriter.setShort(1, (short)(isFlagged(source) ? 1 : 0), target);
		}
		{
			NodeRewriter.setShort(2, readByte(source), target);
		}
		short s1 = NodeRewriter.getChildCount(source);
		for (int i = 0; i < s1; i++)
		{
			NodeRewriter.link(target, (Node) readValue((byte)198, true, false, source));
		}
	}

	/**Pauses the node (and resumes it when value is false).*/
	public static void setPaused2(boolean value, Node node)
	{
        if (finished) {return;}
        if ((value ? 1 : 0) != node.state)
		{
			Node queue = (Node)node.slots[4];
            queue.state = (short)(value ? 1 : 0);
            if (value)
            {
                // Pausing drains counter 5 of the queue one entry at a time until it is zero, then
                // rebalances.
                while (((int[]) queue.slots[4])[5] != 0)
                    NodeRewriter.removeOne((byte)5, queue);
                rebalanceSlots(queue);
            }

			setAllFlags(value, getPrevious(getSprite(node)));
			Node stats = NodeRewriter.getStats(node);
			// Pausing subtracts 100 and resuming adds 100, so a matched pause and resume leaves
			// the stat unchanged. This is guarded by the state check above, so repeated calls with
			// the same value do nothing.
			addToCounter((byte)4, value ? -100 : 100, stats);
            // The state is updated last, after the queue, flags and stat changes.
            node.state = (short)(value ? 1 : 0);
		}
	}

	public static void releaseHandles(Node node)
	{
		switch (node.kind)
		{
            case 79:
				if ((Node)node.slots[20] != null)
				{
					NodeRewriter.stopHandle(true, (Node)node.slots[20]);
				}
				return;
			case 193:
				if ((Node)node.slots[8] != null)
				{
					NodeRewriter.stopHandle(false, (Node)node.slots[8]);
				}
				return;
			case 106:
				// Kind 106 passes the release on to slot 1 only when height is 0.
				if (node.height == 0)
				{
					releaseHandles((Node)node.slots[1]);
				}
		}
    }

	/**Calculates a value from the node's kind and its first int.*/
	public static int computeOffset(Node node)
	{
		switch (node.kind)
		{
			case 208:
				return 203 + NodeRewriter.getInt(0, node);
			case 144:
				// This equals 109 plus the value, the same as the default case.
				return 143 + NodeRewriter.getInt(0, node) - 34;
			case 151:
				int i;
				if (NodeRewriter.isActive(getHandler(NodeRewriter.getCity(NodeRewriter.getRoot()))))
				{
					i = 211 + NodeRewriter.getIndex(getHandler(NodeRewriter.getCity(NodeRewriter.getRoot())));
				}
				else
				{
					i = 202;
				}
				return i;
			default:
				return 163 + NodeRewriter.getInt(0, node) - 54;
		}
	}

	/**Sets up the "a1" and "a2" entries of the node's slot 10.*/
	public static void initSprites(Node node)
	{
        if (locked2)
            return;
        Node names = new Node(163);
		Node first = NodeRewriter.append(fromString("a1"), names);
        Node second = NodeRewriter.append(fromString("a2"), names);
		int[] counts = new int[3];
		// Both entries share the same array, in the order 17, 11, 1496.
		counts[2] = 1496;
		counts[1] = 11;
		counts[0] = 17;
		Node holder = (Node)node.slots[10];
        setCountsWith(first, counts, 3, 1124335230, (Node)holder.slots[1]);
        setCountsWith(second, counts, 3, 1124335230, (Node)holder.slots[2]);
	}

	/**
	 * Checks that the node's parts in slots 1, 5, 2 and 3 are loaded and its value is 4.
	 * @param node The node to check.
	 * @return Whether or not the node is in a usable state.
	 */
	public static boolean isReady2(Node node)
	{
		if (dirty)
		{
			return false;
		}
		if ((Node)node.slots[1] != null && NodeRewriter.isLoaded((Node)node.slots[1]))
		{
			if ((Node)node.slots[5] != null && NodeRewriter.isLoaded((Node)node.slots[5]))
			{
				if ((Node)node.slots[2] != null && NodeRewriter.isLoaded((Node)node.slots[2]))
				{
					if ((Node)node.slots[3] != null && NodeRewriter.isLoaded((Node)node.slots[3]))
					{
						// Only the low byte of height is compared. A dirty state forces false
						// whatever the slots hold.
						if (4 == (byte)node.height)
							return true;
						else
							return false;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Call to find out how much income is generated by a zone.
	 * @param node The node for which to calculate income
	 */
	public static int computeIncome(Node node)
	{
		if (node.kind != 226)
		{
			Node stats = NodeRewriter.getStats(node);
			// Other kinds take the income of slot 0 and scale it by a percentage level,
			// truncating. A base of 200 at level 150 gives 300.
			return computeIncome((Node) node.slots[0]) * lookupLevel((byte) 0, stats) / 100;
		}
		else
		{
			if (flipped)
				return 0;
			Node prices = NodeRewriter.getPrices(NodeRewriter.getCity(NodeRewriter.getRoot()));
			int j = NodeRewriter.getShort(0, node);
			int kk = getChildAt(j, prices);
			if (NodeRewriter.isDamaged(node))
			{
				// A damaged zone loses 30% of the price at its y index, floored at 0. With a price
				// of 100 and a y price of 50, the income is 100 - 15 = 85.
				int k = kk - getChildAt(node.y, prices) * 30 / 100;
				if (k > 0)
					kk = k;
				else
					kk = 0;
			}
			return kk;
		}
	}

	/**
	 * Calculate the rating of a lot as compared to a desiredLevel.
	 * @param level Level enum (0,1,2) of the rating
	 * @param lotType LotType enum ({0-6}) to look up
	 */
	public static int lookupRating(byte level, byte lotType)
	{
		if (frozen)
		{
			return 0;
		}
        int val;
        val = -1;
        // Lot types outside 0 to 6 give -1. Any level other than 0 or 1 is rated as level 2.
        switch (lotType)
        {
            case 0:
                if (level == 0)
                {
                    val = -100;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 0;
                    }
                    else
                    {
                        val = 0;
                    }
                }
                break;

            case 1:
            {
                if (level == 0)
                {
                    val = -85;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 50;
                    }
                    else
                    {
                        val = 5;
                    }
                }
                break;
            }
            case 2:
            {
                if (level == 0)
                {
                    val = -55;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 70;
                    }
                    else
                    {
                        val = 10;
                    }
                }
                break;
            }

            case 3:
            {
                if (level == 0)
                {
                    val = -20;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 90;
                    }
                    else
                    {
                        val = 90;
                    }
                }
                break;
            }

            case 4:
            {
                if (level == 0)
                {
                    val = 21;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 100;
                    }
                    else
                    {
                        val = 100;
                    }
                }
                break;
            }
            case 5:
            {
                if (level == 0)
                {
                    val = 56;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 100;
                    }
                    else
                    {
                        val = 100;
                    }
                }
                break;
            }
            case 6:
            {
                if (level == 0)
                {
                    val = 86;
                }
                else
                {
                    if (level == 1)
                    {
                        val = 100;
                    }
                    else
                    {
                        val = 100;
                    }
                }
                break;
            }
        }
        return val;
    }

	/**Loads commonly used handles.*/
	public static void initHandles(Node node)
	{
		Node table = (Node)((Node)node.slots[2]).slots[1];
		Node g = (Node)getObject(0, table);
		node.slots[7] = g;
		Node e = (Node) getObject(getTableInt(1, node), table);
		node.slots[5] = e;
		Node f = (Node) getObject(getTableInt(3, node), table);
		node.slots[6] = f;
	}

	/**Sets the connected flag.*/
	public static void setConnected(boolean connected, Node container)
	{
		switch (container.kind)
		{
			case 99:
				// Kind 99 forwards to slot 0 only when that node's short 5 is non-zero; otherwise
				// the call does nothing.
				if ((Node) container.slots[0] != null && NodeRewriter.getShort(5, ((Node)container.slots[0])) != 0)
				{
					setConnected(connected, (Node) container.slots[0]);
					return;
				}
				else
					return;
		}
		// Setting the flag to its current value skips the relayout.
		if ((int) ((connected) ? 1 : 0) == (int) NodeRewriter.getShort(6, (Node)container))
		{
			return;
		}
		else
		{
			NodeRewriter.setShort(6, (short) ((connected) ? 1 : 0), (Node)container);
			layoutItems((Node)container, -125, (connected) ? 1 : 0, (Node)container);
			return;
		}
	}

	/**
	 * Creates the layout's sound node with the MIME type of the node's format.
	 * @param layout The layout that receives the sound node
	 * @param node The node holding the sound data
	 */
	private static void setMimeType(Node node, Layout layout)
	{
		String str;
		switch (NodeRewriter.getFormat(node))
		{
			case 0:
				str = "audio/x-wav";
				break;
			case 1:
				str = "audio/midi";
				break;
			case 2:
				// Formats without a known MIME type are given "Undefined".
				str = "Undefined";
				break;
			case 3:
				str = "audio/vnd.qcelp";
				break;
			case 4:
				str = "audio/aac";
				break;
			case 5:
				str = "audio/x-tone-seq";
				break;
			case 6:
				str = "application/x-smaf";
				break;
			case 7:
				str = "text/x-imelody";
				break;
			case 8:
				str = "audio/mpeg";
				break;
			case 9:
				str = "Undefined";
				break;
			case 10:
				str = "audio/amr";
				break;
			case 11:
				str = "Undefined";
				break;
			case 12:
				str = "Undefined";
				break;
			default:
				str = "Undefined";
		}
		layout.sound = new Node(126);
		layout.sound.slots[1] = str;
		NodeRewriter.loadSound(node, layout.sound);
	}

	/**Releases the node's subcomponents.*/
	public static void clearState2(Node container)
	{
		int i = 0;
		for (; i < NodeRewriter.valueAt(0, container); i++)
		{
			NodeRewriter.free(((Node[]) container.slots[8])[i]);
		}
		// The slot 11 link is cleared before the container's own link.
		if ((Node) container.slots[11] != null)
		{
			NodeRewriter.link(null, (Node) container.slots[11]);
			container.slots[11] = null;
		}
		NodeRewriter.link(null, (Node)container);
		Node manager = NodeRewriter.getManager(NodeRewriter.getRoot());
		applyState((Node) container.slots[9], manager);
		container.slots[9] = null;
		container.slots[10] = null;
		container.slots[7] = null;
	}

	/**
	 * Goes over the map's tile area and places the tiles that can be placed.
	 * @param flag Passed on to each placement
	 * @param node The map node
	 */
	public static void updateTiles(boolean flag, Node node)
	{
		if (cancelled)
		{
			return;
		}
		// Scans rows 57 down to 13 and columns 72 down to 23, both inclusive. A cancel during the
		// scan stops further placement, but the loops still run to the end.
		for (int i = 57; i >= 13; i--)
		{
			for (int j = 72; j >= 23; j--)
			{
				byte tile = NodeRewriter.getTile(j, i, node);
				int i2;
				if (cancelled)
				{
					i2 = 0; //false
				}
				else
				{
					i2 = ((44 <= tile && tile <= 94) ? 1 : 0);
				}
				if (i2 != 0)
				{
					// Tiles 44 to 94 give n from 0 to 50, but n of 50 is never placed, so tile 94
					// is skipped.
					short n = (short) (tile - 44);
					boolean placeable;
					if (n >= 50)
					{
						placeable = false;
					}
					else
					{
						if (cancelled)
						{
							placeable = false;
						}
						else
						{
							placeable = NodeRewriter.canPlace(j, i, getShortValue(n, (Node) node.slots[4]), node);
						}
					}
					if (placeable)
					{
						NodeRewriter.placeBuilding(n, j, i, flag, node);
					}
				}
			}
		}
	}

	/**Increment the tick by a certain amount.*/
	public static void addTicks(int amount, Node node)
	{
		setIntAt(0, getTableInt(0, node) + amount, node);
		// A non-zero x moves slot 4 one step along its chain through slot 0 and is then cleared,
		// so this happens once per set.
		if (node.x != 0)
		{
			Node current = (Node) node.slots[4];
			Node next;
			if (current == null)
				next = null;
			else
				next = (Node) current.slots[0];
			node.slots[4] = next;
			node.x = 0;
		}
		node.state = 0;
		// When the tick reaches the delay it restarts at 0, so any overshoot is dropped. With a
		// delay of 10, a tick of 13 becomes 0, not 3.
		if (node.height != 0 && getTableInt(0, node) >= getDelayFor(node))
		{
			setIntAt(0, 0, node);
			NodeRewriter.advance(node);
		}
	}

	public static void selectFrame(int frame, Node node)
	{
		int i = NodeRewriter.getInt(3, node);
		if (i > 0)
		{
			int j = NodeRewriter.getInt(1, node) / i;
			// Splits the total in int 1 into chunks of int 3. With a total of 25 and a chunk of
			// 10, j is 2, frames 0 and 1 get 10, and later frames get the remainder, 5. A chunk of
			// 0 or less skips this and avoids dividing by zero.
			setInt(4, (frame < j) ? i : ((NodeRewriter.getInt(1, node) - j * i)), node);
		}
		setInt(2, 0, node);
		Node names = (Node) node.slots[2];
		String resourceName = bytesToString(NodeRewriter.append(new Node(frame, 163), names));
		InputStream resourceStream = System.out.getClass().getResourceAsStream(resourceName);
		// A missing resource leaves slot 3 null.
		if (resourceStream == null)
			node.slots[3] = null;
		else
			node.slots[3] = resourceStream;
	}

	private static void initPlayer(Node source, int frameIndex, int dataIndex, Node target)
	{
		FrameData frameData = (FrameData) getObject(frameIndex, source);
		assignFrame(frameData, (Node) target.slots[2]);
		// A data index of -1 means there are no values and no holder is created.
		if (dataIndex != -1)
		{
			short[] values = (short[]) getObject(dataIndex, source);
			Node holder = new Node(135);
			target.slots[3] = holder;
			setArray3(values, (Node) target.slots[3]);
			initNode((Node)target.slots[2], 7, (Node) target.slots[3]);
		}
	}

	/**
	 * Call to find the upkeep for a zone.
	 * @return The amount of the upkeep, or 0 if no up-take is to be made.
	 * @param node The node for which to calculate upkeep.
	 */
	public static int computeUpkeep(Node node)
	{
		Node city = NodeRewriter.getCity(NodeRewriter.getRoot());
		int i = 0;
		Node requirements = NodeRewriter.getRequirements(node);
		Node spriteSet = refreshSpriteSet(getPrevious(getSprite(getImage(city))));
		if (NodeRewriter.isOperating(node))
		{
			for (int j = 0; j < getField14Count(requirements); j++)
			{
				// The requirement id is cut to a short before the lookup.
				int n = (short) ((int[]) requirements.slots[1])[j];
				int m = NodeRewriter.indexOf(n, spriteSet);
				// Only requirements missing from the sprite set add their price to the upkeep.
				if (m < 0)
				{
					i += getChildAt(n, NodeRewriter.getPrices(city));
				}
				releaseEntry(m, spriteSet);
			}
		}
		return i;
	}

	/**Frees the node's loaded parts and resets it.*/
	public static void resetTiles(Node node)
	{
		if ((Node)node.slots[3] != null)
		{
			NodeRewriter.free((Node) node.slots[6]);
			NodeRewriter.free((Node) node.slots[4]);
			NodeRewriter.free((Node) node.slots[2]);
			// The slot 3 part is freed only when the state is non-zero, but the slot is cleared
			// below either way.
			if (node.state != 0)
			{
				NodeRewriter.free((Node) node.slots[3]);
				node.slots[3] = null;
			}
		}
		attachToRoot((Node) node.slots[5]);
		node.slots[3] = null;
		NodeRewriter.setShort(0, (short) 0, node);
	}

	/**Places a building at the given position and adds its effects to the node's counters.*/
	public static void renderOverlay(short type, int x, int y, Node node)
	{
        Node building = NodeRewriter.placeBuilding(type, x, y, true, NodeRewriter.getMap((Node) node.slots[2]));
		// Adds each of counters 0 to 4 from the new building. Its population goes to int 1 of the
		// root.
		for (int i = 0; i < 5; i++)
		{
			Node stats = NodeRewriter.getStats(node);
			addToCounter((byte) i, lookupCode((byte) i, building), stats);
		}
		Node root = findRoot(node);
		int population = NodeRewriter.getPopulation(building);
		setInt(1, NodeRewriter.getInt(1, root) + population, root);
	}
}
