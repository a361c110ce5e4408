import java.util.Vector;
import javax.microedition.media.Player;

public final class CityLogic
{
	public static boolean paused;
	public static boolean enabled = true;
	public static MediaController activeMdiClient;
	public static simcitysocieties city;
	public static boolean changed;
	public static int[] valueTable;
	public static int[] indexTable;
	public static boolean visible;
	public static Node rootNode;
	public static boolean loaded;
	public static Node activeNode;
	public static boolean paused2;
	public static boolean busy;
	public static boolean blocked;
	public static boolean flipped;
	public static boolean frozen;
	public static boolean suspended;
	public static boolean ready;
	public static boolean hidden;
	public static short[] shortTable;
	public static boolean locked;
	public static int currentMapCode;
	public static boolean locked2;
	
	private static Node buildFrame(int textCount, Node textAt0Node)
	{
		// Only opcode 48 nodes build a frame; others return null.
		if (textAt0Node.opcode != 48)
			return null;

		byte delimiter= 0x25;
		int pos;
		Node textAt0_1Node;
		Node frameNode= new Node(163);

		text2short((Node)getObject(textCount, (Node)textAt0Node.slots[4]), frameNode);

		// The chosen word is pasted at the first '%' (0x25) in the text.
		pos= indexOfByte(delimiter, 0, frameNode);

		// Get word to be shown
		if (NodeRewriter.isReadyFor(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))
			textAt0_1Node= (Node)getObject(23+getSize(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))*3, (Node)textAt0Node.slots[4]);
		else
			textAt0_1Node= (Node)getObject(47, (Node)textAt0Node.slots[4]);

		// Paste both
		NodeRewriter.copyBytes(pos, textAt0_1Node, 1, frameNode);

		return frameNode;
	}
	
	public static void updateTask(Task task)
	{
		short rand;
		setBit24(true, task);
		
		// Random value from 1 to 100
		rand= randomShort((short)1, (short)100);
		
		// rand is 1..100, so "rand<=N" passes N% of the time and "rand<N" passes N-1%.
		byte grade= getGrade(task.level);
		// Only grade 2 can get modifiers (20%). For grades 1 and 0, rand<=0 never holds.
		if (( (grade==2) && (rand<=20) )|| ( (grade==1) && (rand<=0) ) || ( (grade==0) && (rand<=0) ))
			NodeRewriter.applyModifiers(task);

		// First level stuff
		Node leftNode= getParentRoot(NodeRewriter.getActiveChild());

		// Chances are 30% for grade 2, 80% for grade 1 and always for grade 0. A true
		// stepValue(false) forces the branch, while a true stepValue(true) blocks the level gain.
		if (( (grade==2) && (rand<=30) )|| ( (grade==1) && (rand<=80) ) || ( (grade==0) && (rand<=100) ) || (stepValue(false, leftNode)))
		{
			if (!stepValue(true, leftNode))
			{
				if (NodeRewriter.pickLeastUsed(getChildNode(getSprite(getTypeNode(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()))))) != null)
				{
					setBit28(true, task);
					adjustLevel(1, task);
				}
			}
		}

		// Chances are never for grade 2 (rand<0), 49% for grade 1 and 99% for grade 0.
		if (( (grade==2) && (rand<0) )|| ( (grade==1) && (rand<50) ) || ( (grade==0) && (rand<100) ) || (stepValue(false, leftNode)))
		{
			if (!stepValue(true, leftNode))
			{
				setBitFlag(26, true,task.stageValue);
				setBit28(true, task);
			}
		}
	}
	
	/**
	 * Runs only once per node, while slots[0] is still null. The array gets count+1 ints, and the
	 * last one is left 0.
	 */
	public static void readIntArray(Node node)
	{
		Node i0;
		int uniqueTileCount;
		int j,ch;
		
		if ((Node)node.slots[0]!=null)
			return;
		
		i0= new Node((Node)node.slots[1], 98);
		node.slots[0] = i0;
		
		// Reader over the new node
		i0= new Node(31);
		i0.slots[2] = (Node)node.slots[0];

		// These two reads are skipped before the count.
		NodeRewriter.readInt(i0);
		NodeRewriter.readInt(i0);

		// Read the size of the array and allocate it
		uniqueTileCount= NodeRewriter.getBoundary(i0);

		node.slots[2] = new int[uniqueTileCount+1];

		for (j=0; j<uniqueTileCount;j++)
		{
			ch=NodeRewriter.readInt(i0);
			((int[])node.slots[2])[j]=ch;
		}
	}
	
	public static void updateAndRefresh(Node node1, Node node2)
	{					
		int frameAnim;
		boolean animImNot;
		Node gameTriNode;
		Node currentNode;

		updateAndNotify(node1, node2);
		
		currentNode = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
				
		frameAnim = getTableInt(4, currentNode);
		// -1 in table int 4 means no animation has been picked yet. Once one is picked and stored,
		// later calls keep using it.
		if (getTableInt(4, currentNode) != -1)
			animImNot=true;
		else 
			animImNot=false;
		
		// If first time -> Select an animation randomly
		if (! animImNot )
		{
			// The random index ranges over the segment count, data.length>>3, minus one.
			frameAnim = randomShort((short)0, (short)((((FrameData)(Listener)((Node)node2.slots[20]).slots[5]).data.length>>3)-1));
			setIntAt(4, frameAnim, currentNode);					
		}

		gameTriNode=(Node)node2.slots[20];
		NodeRewriter.selectFrame(frameAnim, gameTriNode);
	}
	
	/**
	 * Returns the summed pixel width of len bytes from idx. Trailing -1 bytes, newlines and glyphs
	 * whose readByte is 255 are not counted.
	 */
	public static int countWrappedChars(Node node1, int idx, int len, boolean chk, Layout layout)
	{
		FrameData frameData;
		byte ch;
		int nePix= 0;

		Layout textLayout = layout.nested;
		frameData = layout.frame;

		// A negative len means measure up to the end of the C string.
		if (len<0)
			len= cStringLength((byte[])node1.slots[0])-idx;
		
		if (len > 0)
		{
			// The trimming loop stops at len 0, so a run made only of blanks measures 0.
			boolean caretIsFirst= true;

			// Skip trailing blanks
			do
				ch= ((byte[])node1.slots[0])[idx+len-1];
			while ((ch == -1 || ch == '\n' || readByte(ch, textLayout) == 255) && --len > 0);
			
			while (len-- > 0)
			{
				ch= ((byte[])node1.slots[0])[idx++];
				boolean isLast = false;
				// First and last flags go to lookupWidth so edge glyphs can be measured
				// differently.
				if (len <= 0)
					isLast = true;
				nePix+=NodeRewriter.lookupWidth(frameData, ch, caretIsFirst, isLast, chk, textLayout);
				caretIsFirst= false;
			}
		}
		
		return nePix;
	}
	
	/**
	 * Fills the five counters in slots[3] (needs length >= 5) and derives two percentages into int
	 * slots 5 and 6.
	 */
	public static void refreshCounts(boolean reset, Node node0)
	{
		if (frozen)
			return;
		
		int textCount, i;
		Task text_lineNode;
		int[] text_textSize;
		
		// Get the children's count
		textCount = NodeRewriter.getIntSlot0(7, node0);
		
		int frameAnim0 = 0;
		int nonWrappedWidth = 0;
		int nonWrappedHeight = 0;
		int markedCount = 0;
		int nonWrappedHeightY5 = 0;
		
		// Count the numbers
		for (i=0; i<textCount;i++)
		{
			// Get child
			text_lineNode= NodeRewriter.getChildAt(i,node0);
			
			// Add his level
			frameAnim0+=text_lineNode.level;
			
			if (text_lineNode.link != null)
				nonWrappedHeight++;
			
			if (testBit(28, text_lineNode.stageValue))
				markedCount++;

			if (text_lineNode.parts != null)
				nonWrappedHeightY5++;
		}
		
		text_textSize= (int[])node0.slots[3];
		
		// Total children count
		text_textSize[0] = textCount;
		// Total aggregate level
		text_textSize[1] = frameAnim0;
		// Total linked children count
		text_textSize[2] = nonWrappedHeight;
		// Total children without bit 28
		text_textSize[3] = (textCount - markedCount);
		// Total children with parts
		text_textSize[4] = nonWrappedHeightY5;
		
		nonWrappedHeight = 0;
		nonWrappedWidth=0;
		
		if (textCount>0)
		{
			// Integer percentages truncate, e.g. 3 linked of 8 children gives 37. With no children
			// both stay 0 instead of dividing by zero.
			nonWrappedHeight=(text_textSize[2] * 100 )/textCount;
			nonWrappedWidth=(text_textSize[3] * 100 ) /textCount;
		}
		
		// Unless reset, new percentages are passed through clampPercent with the previous stored
		// value.
		if (!reset)
		{
			nonWrappedHeight=NodeRewriter.clampPercent(NodeRewriter.getIntSlot0(6, node0), nonWrappedHeight, node0);
			nonWrappedWidth=NodeRewriter.clampPercent(NodeRewriter.getIntSlot0(5, node0), nonWrappedWidth, node0);
		}
		
		setInt(6, nonWrappedHeight, node0);
		setInt(5, nonWrappedWidth, node0);
	}
	
	/**
	 * Projects map cell (x,y) to an isometric screen position, offset by the scroll values. For
	 * cell (1,1), screenX = 9-screenWidth and screenY = 18-screenHeight.
	 */
	private static void drawTileAt(Node currentGraphics, int x_px, int y_px, int screenWidth, int screenHeight, Node this_)
	{
		// Calculate where does (x,y) map to the screen
		int screenX=(16*x_px) - (7*y_px)- screenWidth;
		int screenY=(4*x_px) + (14*y_px)-screenHeight;
		
		// Get the tile in cartesian coordinates
		byte tile=NodeRewriter.getTile(x_px, y_px, (Node)this_.slots[6]);
		
		// kind picks the sprite sheet in slots[4]. Kind 6 means an unclassified tile and yields
		// im=-1, so nothing is drawn.
		int kind;
		
		switch (classifyCode(tile))
		{
		case 0:
			kind=0;
			break;
		case 1:
			kind=1;
			break;
		case 2:
			kind=2;
			break;
		case 3:
			kind=3;
			break;
		case 4:
			kind=4;
			break;
		default:
			kind=6;
			break;
		}
		
		// Now we trunk the tile to get a range that is drawable
		int im;
		// Subtracts each sheet's base code to get a frame index local to that sheet. For kind 2,
		// isOtherType tiles map to frame 0.
		if (kind==0)
			im=tile-0;
		else if (kind==2)
			im=(isOtherType(tile) ? 28 : tile)-28;
		else if (kind==4)
			im=tile -43;
		else if (kind==1)
			im=tile -30;
		else if (kind==3)
			im=tile -31;
		else
			im=-1;
		
		// Did we get a nice one?
		if (-1 != im)
		{
			NodeRewriter.drawSprite(im, currentGraphics, (short)screenX, (short)screenY, (short)0, (short)0, false, false, (FrameData)((Listener[])this_.slots[4])[kind]);
		}
	}
	
	public static void selectTrack(int value_aspect, Node nodeTile)
	{
			Node this_ = getRootNode(nodeTile);
			
			Node currentNode = (Node)this_.slots[12];
			
			int index= NodeRewriter.getIntSlot0(0, currentNode);
				
			Node selectionNodeList = ((Node[])this_.slots[13])[value_aspect];
			
			initNode(selectionNodeList, index, currentNode);
					
			NodeRewriter.closeChain((Node)this_.slots[14]);
			setInt(1, 300, (Node)nodeTile.slots[4]);
			
			((Node)nodeTile.slots[4]).slots[1]= (Node)nodeTile.slots[2];
			setInt(0, 0, (Node)nodeTile.slots[4]);
			
			NodeRewriter.closeChain((Node)nodeTile.slots[4]);
			setInt(2, value_aspect, nodeTile);
			
			NodeRewriter.setShortEntry(0, (short)1, nodeTile);
	}
	
	public static void releaseResources(Node node)
	{
		if ((Node)node.slots[7] != null)
		{
			setLink(null, (Node)node.slots[7]);
			node.slots[7] = null;
		}
		
		if ((Node)node.slots[6] != null)
		{
			NodeRewriter.visitNode(null,(Node)node.slots[6]);
			node.slots[6] = null;
		}
		
		if ((Node)node.slots[5] != null)
		{
			for (int i=0; i<getSlotInt(1, (Node)node.slots[5]);i++)
				NodeRewriter.visitNode(null, NodeRewriter.getTarget(i ,(Node)node.slots[5]));
			
			// Targets are visited before the count in slot 1 is zeroed, because the loop bound
			// reads that count.
			NodeRewriter.setSlotIndex(1,0, (Node)node.slots[5]);
			node.slots[5] = null;
		}
	}
	
	public static void releasePlayer(Node node)
	{
		int realChecksum;
				
			// Opcode 42 nodes are record buffers. All other opcodes are treated as holding a
			// Player in slots[2].
			if (node.opcode != 42)
			{
					// The node leaves the root list under the lock before close. Close errors are
					// swallowed so releaseLock always runs.
					NodeRewriter.acquireLock();
					
					NodeRewriter.removeChild(node, (Node)NodeRewriter.getRoot().slots[0]);

					try
					{
						((Player)node.slots[2]).close();
					} catch (Exception e){}
				
					node.slots[2] = null;
					
					releaseLock();
			}
			else
			{
				// Do we have to store ourselves?
				if ((byte)node.flags != 0)
				{
					// Calculate checksum
					realChecksum=(int)crc32((byte[])node.slots[1] ,NodeRewriter.getDefaultSize(), NodeRewriter.getIntSlot0(2, node)-NodeRewriter.getDefaultSize());
					
					// Reset
					setInt(1, 0, node);
					
					NodeRewriter.writeInt(realChecksum, node);
					
					// Write
					loadRecord((Node)node.slots[3] , (byte[])node.slots[1], NodeRewriter.getIntSlot0(2, node), true);
				}
				// A nonzero low flag byte triggers a write-back. The CRC covers bytes from
				// getDefaultSize() up to the used length in int slot 2, so the leading header
				// bytes are excluded.
				node.slots[1] = null;
					
				// Release stream
				node.slots[3] = null;
			}
	}
	
	public static void releaseNodes(Node this0)
	{
		int i;
		
		switch (this0.opcode)
		{
		case 148:
			for (i=0; i< NodeRewriter.getIntSlot0(0, this0); i++)
				releaseNodes(((Node[])this0.slots[1])[i]);
			break;
		case 106:
			NodeRewriter.releaseNode((Node)this0.slots[1]);
			// -101 marks a released 106 node in int slot 0.
			setInt(0, -101, this0);
			break;
		case 202:
			if ((Node)this0.slots[2] != null)
			{
				NodeRewriter.releaseNode((Node)this0.slots[2]);
				this0.slots[2] = null;
			}
			setInt(1, 0, this0);
			break;
		default:
			if ((Node)this0.slots[2] != null)
			{
				NodeRewriter.releaseNode((Node)this0.slots[2]);
				this0.slots[2] = null;
			}
			setInt(1, 0, this0);
			break;
		}
	}
	
	/**
	 * Container (25) is 8 plus the sum of its children, 51 is its length plus 1, and 98 is int
	 * slot 1. Other nodes use a level-based size when ready (0 while flipped), a priority when
	 * completed, else 1.
	 */
	public static int estimateSize(Node likes)
	{
		int totalWordsWithSPlus1, i;
		
		switch (likes.opcode)
		{
		case 25:
			totalWordsWithSPlus1=8;
			for (i=0;i< NodeRewriter.getIntSlot0(0, likes);i++)
				totalWordsWithSPlus1+= estimateSize( ((Node[])likes.slots[2])[i]);
						
			return totalWordsWithSPlus1;
		case 51:
			return 1+NodeRewriter.getIntSlot0(0, likes);
			
		case 98:
			return NodeRewriter.getIntSlot0(1, likes);
			
		default:
			break;
		}

		int size;
		
		if (isReady(likes))
		{
			Node currentNode = getChildNode(NodeRewriter.getActiveChild());
			int tileSize;
			
			if (flipped)
				tileSize = 0;
			else
			{
				Node parent=NodeRewriter.getFirstChild2(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
				tileSize =getLevelFor(NodeRewriter.getShortSlot0(0, currentNode), parent);
			}
			size = tileSize;
		}
		else if (NodeRewriter.isCompleted(likes))
			size = NodeRewriter.getPriority((Node)likes.slots[2]);
		else
			size = 1;
		
		return size;
	}
	
	public static void resetNode(Node node)
	{
		setInt(3, 0, node);
		setInt(4, 0, node);
		setInt(7, 0, node);
		setInt(8, 0, node);
		setInt(10, 0, node);
		setInt(9, 1 << 16, node);
		
		setInt(5, 0, node);
		setInt(6, 0, node);
		
		setInt(1, 0, node);
		setInt(2, 0, node);

		node.depth=0;
	}
	
	public static void removeItem(int positionToRemove, Node nameList)
	{
		if (frozen)
			return;
		
		// Removal shifts later entries down one place and refills the freed last slot with a new
		// Task, so slots up to the old count stay non-null. The caret in int slot 1 steps back
		// when the removed entry was at or past caret-1.
		Task itemToRemove= NodeRewriter.getChildAt(positionToRemove, nameList);
		
		// 1- Unlink it
		if (itemToRemove.link!= null)
			NodeRewriter.markVisited(itemToRemove);
		
		// 2- Destroy
		if (itemToRemove.parts != null)
			dispose(itemToRemove);

		// Clear the slot
		((Task[])nameList.slots[1])[positionToRemove] = null;
		
		// Decrement the children counter
		setInt(7,  NodeRewriter.getIntSlot0(7, nameList) - 1, nameList);
				
		// Squeeze them closer
		for (int i=positionToRemove; i<NodeRewriter.getIntSlot0(7, nameList); i++)
			((Task[])nameList.slots[1])[i] = ((Task[])nameList.slots[1])[i+1];
		
		// Put a new object in the freed last slot
		((Task[])nameList.slots[1])[NodeRewriter.getIntSlot0(7, nameList)] = new Task();
		
		// Move the caret back if it is past the end
		if ((positionToRemove+1)>= NodeRewriter.getIntSlot0(1, nameList))
			setInt(1, NodeRewriter.getIntSlot0(1, nameList) -1, nameList);
	}

	/**
	 * Builds a lookup from character code to glyph segment. Each segment is 8 shorts, and the low
	 * byte of its eighth short is the character code.
	 */
	private static void loadLayout(Node height, Layout xOff)
	{
		FrameData frameData;
		int segmentCount, minByte, maxByte, b;
		short[] frames;
		short[] firstWith1;

		xOff.nested = ((Layout)readValue((byte)4, false, false, height));
		xOff.frame = (FrameData)readValue((byte)12, true, false, height);
		
		frameData = xOff.frame;
		xOff.extra=readExtra(height);				
		frameData.data = xOff.nested.data;
		frames= frameData.data;
		// data.length>>3 is the segment count, e.g. 760 shorts give 95 glyphs.
		segmentCount = frameData.data.length>>3;
		// A zero count in table[2] means the lookup is not built yet, so this runs only once per
		// table.
		if (xOff.nested.table[2] == (short)0)
		{
			// Takes the first and last segments as the lowest and highest codes, so segments must
			// be sorted by code.
			minByte=frames[(0 << 3)+ 0x07]& 0xFF;
			maxByte=frames[((segmentCount-1) << 3)+ 0x07]& 0xFF;
			firstWith1=xOff.nested.table;

			// Codes with no glyph map to -1. The table needs at least 3+(maxByte-minByte+1)
			// entries; codes 32..126 need 98.
			for (b=minByte;b<=maxByte;b++)
				firstWith1[3+b-minByte]=-1;
			
			// table[3+code-minByte] holds the segment index, e.g. with minByte 32, 'A' (65) goes
			// to table[36].
			for (b=0;b<segmentCount;b++)
				firstWith1[3+(frames[(b << 3)+ 0x07]& 0xFF)-minByte]=(short)b;
			
			// The first character code
			firstWith1[1]= (short) minByte;
			// The number of character codes
			firstWith1[2]=(short)(maxByte-minByte+1);
		}
	}
	
	public static void updateSlotPosition(boolean notifyIt, Node nodeController)
	{
		// Don't calculate positions
		if (paused)
			return;
		
		int xIAngles;
		xIAngles=cellCountX((Node)nodeController.slots[18]) -23;
		int yIAngles = cellCountY((Node)nodeController.slots[18]) -13;
		int x_off = -2;
		int y_off= -17;

		Node tsOverlay0= (Node)nodeController.slots[18];
		// A single child with even priority uses offsets 0/-15 instead of -2/-17.
		if (NodeRewriter.isSingleChild(tsOverlay0) &&  (NodeRewriter.getPriority((Node)tsOverlay0.slots[2])&1) == 0x00)
		{
			x_off=0;
			y_off=-15;
		}
		
		Node emitter= (Node)nodeController.slots[17];
		NodeRewriter.emit(xIAngles, yIAngles, 1, notifyIt, emitter);
		
		setPosition((short)(getWidthValue(xIAngles, yIAngles)- offsetY(emitter) +x_off), (short)(NodeRewriter.computeOffset(xIAngles, yIAngles) - NodeRewriter.getSizeWithPad(emitter) +y_off), (Node)nodeController.slots[14]);
		setPaused(true, NodeRewriter.getCurrentContext());
	}
	
	/**
	 * Works out a language code once per context, keeps it in short slot 10, and returns it only
	 * if node1 has it (findCode); otherwise it returns FALLBACK (2). A "menu" result goes straight
	 * to FALLBACK.
	 */
	public static byte detectLocaleCode(Node node1)
	{
		final byte DEFAULT=1;
		final byte FALLBACK = 2;
		
		byte[] m;
		String minute;
		int fileHandle;
		byte min;
		
		Node currentNode = NodeRewriter.getCurrentContext();
		
		m=(byte[])node1.slots[0];

		// Only if not already done
		if ((byte)NodeRewriter.getShortSlot0(10,  currentNode) == 0)
		{
			minute = new String(resolveLocale(m, 5, city));
		
			if (minute.equals("menu"))
				min=FALLBACK;
			else
			{
				minute = minute.toLowerCase();
			
				// Each code in this list takes three characters, two letters and a dash, so the
				// match offset divided by 3 gives its position. "fr" at offset 6 becomes 3+2=5, so
				// supported languages get codes from 3 up, 1 means unknown and 2 is the fallback.
				fileHandle=new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc-ru").indexOf(minute);
				// Invalid?
				if (fileHandle==-1)
					min=DEFAULT;
				else
					min=(byte)(3+fileHandle/3);
			}
			
			NodeRewriter.decrementCounter(10, min, currentNode);
		}
		
		// Re-read from slot 10 so a code stored on an earlier call is honoured without resolving
		// the locale again.
		min= (byte)NodeRewriter.getShortSlot0(10, currentNode);

		// Is the language supported by the version?
		if (min != DEFAULT)
		{
			if (NodeRewriter.findCode(min, node1) != -1)
				return min;
		}
		
		return FALLBACK;
	}
	
	public static void rebuildChildren(Node node)
	{
		Node parent;

		releaseChildren(node);
		// With argCount 0 the children are released and nothing is rebuilt; stage.argCount is set
		// to 1 only after both layers are linked.
		if (node.argCount == 0)
			return;

		Node stage = NodeRewriter.getOverlay(NodeRewriter.getCurrentContext());
		Node textPadding=attachToChildren(node);

		NodeRewriter.linkLayer(textPadding, (Node)stage.slots[4]);
		NodeRewriter.visitNode(textPadding, (Node)stage.slots[4]);
		
		Node worldLayer = (Node)stage.slots[4];
		moveToFront(worldLayer);

		NodeRewriter.linkLayer(textPadding, (Node)stage.slots[6]);
		NodeRewriter.visitNode(textPadding, (Node)stage.slots[6]);
		
		parent = (Node)stage.slots[3];

		Node tileContainerLayer = (Node)stage.slots[6];
		NodeRewriter.linkChildNode(parent, tileContainerLayer);
		
		NodeRewriter.linkChildNode(parent, (Node)stage.slots[4]);
		
		moveToFront((Node)stage.slots[6]);
		
		stage.argCount= 1;
	}
	
	public static void refreshSelectionState(boolean expression, Node cityView)
	{				
		if (paused2)
			return;
				
		Node cityManager = (Node)cityView.slots[14];
		
		setFlag(expression,(Node)cityManager.slots[15]);
		
		cancelNode(cityManager);
		
		NodeRewriter.setPrimaryValue(7, (short)(( !expression)? 1: 0), (Node)cityView.slots[14]);
		NodeRewriter.refreshSelection((Node)cityView.slots[14]);
		
		Node node2= NodeRewriter.getPrimaryTarget((Node)cityView.slots[15]);

		if ( (!expression) && (NodeRewriter.isUnlocked(getStatusPanelRef(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())))) && (!isReady(node2)))
			setFlag(true,(Node)cityView.slots[20]);
		else
			setFlag(false,(Node)cityView.slots[20]);
	}
	
	public static void setTaskKind(byte value_value, Node parts)
	{
		setValue(0, 0, parts);
		
		parts.argCount=value_value;
		
		if (3 == value_value)
		{
			Node ministersNode = getTypeNode(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext()));
			
			setValue(0, NodeRewriter.getHighestIndex(ministersNode), parts);
			
			// Remove any previous entry
			if ((Node)parts.slots[5] != null)
			{
				Node innerTriNode;
				if (locked)
					innerTriNode = null;
				else
					innerTriNode=(Node)ministersNode.slots[8];
				
				Node clantica = (Node)parts.slots[5];
				int found=-1;
				
				for (int i=0; i< NodeRewriter.getIntSlot0(1, innerTriNode); i++)
					if (((Node[])innerTriNode.slots[1])[i] == clantica)
					{
						found=i;
						// Setting i to the bound ends the search at the first match.
						i= NodeRewriter.getIntSlot0(1, innerTriNode);
					}

				removeAt(found, innerTriNode);
				parts.slots[5] = null;
			}
		}
	}
	
	public static boolean tryRegisterKind(byte levelCode, Node node1)
	{
		boolean needWidth=false;
		Node textureNode;
		Node currentNode=NodeRewriter.getSidePanel(NodeRewriter.getCurrentContext());
		
		if (getRegisterAllowed(levelCode, currentNode))
		{
			// Codes 6, 7 and 8 register without commitEntry and with needWidth false.
			if ( (6!=levelCode) && (7!=levelCode) && (8!=levelCode))
			{
				needWidth = true;
				NodeRewriter.commitEntry(node1);
			}
			
			textureNode = ((Node)currentNode.slots[0]);
			
			// Select it
			textureNode.flags= levelCode;
			((boolean[])textureNode.slots[0])[levelCode]=true;
			
			Node node2 = new Node(node1, (byte)(0+levelCode), needWidth);
			
			node1.slots[10] = (Node)node2;
			
			updateState((Node)node1.slots[21]);
			NodeRewriter.setFlagIf(false, (Node)node1.slots[21]);
			
			emitOperands(node1);
			
			return true;
		}

		return false;
	}
	
	public static boolean toggleSlot(int id, boolean signal, Node node1)
	{
		int comparaI;
		
		// Id 0 means no slot. Calls with id 0 return false and change nothing, including recursive
		// ones with an empty caret.
		if (id == 0)
			return false;
		
		comparaI = NodeRewriter.getSlotValueAt(id, node1);
		
		int fullCaret = getSlotInt(1, node1);

		Node selfNode=(Node)node1.slots[6];
		
		// Signal on
		if (signal)
		{
			if (fullCaret == id)
			{
				NodeRewriter.setSlotIndex(1, 0, node1);
				linkToSlot(selfNode, -122, comparaI, selfNode);
			}
			else
			{
				// Turning on a different slot while short 8 is nonzero first switches off the
				// current one by re-entering with its id.
				if ( NodeRewriter.getShortSlot0(8, node1) != 0 )
				{
					toggleSlot(fullCaret, true, node1);
				}
			}
		}
		// Signal off
		else
		{
			if (fullCaret == 0)
			{
				NodeRewriter.setSlotIndex(1, id, node1);
				NodeRewriter.setSlotIndex(0, Integer.MAX_VALUE, node1);
				linkToSlot(selfNode, -121, comparaI, selfNode);
				
				if ((Node)node1.slots[6] == selfNode)
					linkToSlot(selfNode, -120, comparaI, selfNode);
			}
			else
			{
				// Switching off with a slot already held releases that one first. When short 8 is
				// 0, the call then repeats for id, which now finds the caret empty.
				toggleSlot(fullCaret, true, node1);
					
				if ( NodeRewriter.getShortSlot0(8, node1) == 0)
				{
					toggleSlot(id, false, node1);
				}
			}
		}
		
		// We toggled it
		return true;
	}
	
	public static void updateStatusRecursive(Node textNode1)
	{
		Node nameRemNode, firstNode;
		
		if (textNode1.opcode != 212)
		{
			updateStatusRecursive((Node)textNode1.slots[2]);
			return;
		}
		
		firstNode=((Node[])textNode1.slots[0])[0];

		if (firstNode.opcode != 221)
			return;
		
		if ((Node)firstNode.slots[5] != null)
		{
			nameRemNode = NodeRewriter.getTarget(getSlotInt(2, (Node)firstNode.slots[5]), (Node)firstNode.slots[5]);
			setArrayEntryNode(getNestedChild(0, getNestedChild(0, nameRemNode)), firstNode);
		}
	}
	
	/**
	 * slots[0] and slots[1] are the neighbour links. slots[1] must be non-null. In mode 1 the
	 * attached node in slots[3] is unlinked too.
	 */
	public static void unlinkChild(Node node1)
	{
		Node node2=(Node)node1.slots[1];
		Node previousNode=(Node)node1.slots[0];
		
		// Point to him
		node2.slots[0] = previousNode;
		
		// Or connect with us
		if (previousNode != null)
			previousNode.slots[1] = node2;
		
		if (NodeRewriter.getMode(node1) == 1)
		{
			if ((Node)node1.slots[3] != null)
			{
				unlinkChild((Node)node1.slots[3]);
				node1.slots[3] = null;
			}
		}
		
		// Unlink from wherever
		node1.slots[0] = null;
		node1.slots[1] = null;
	}
	
	private static void buildTable(Node bsParent, int[] sizeArray, int arraySize, int maxSize, Node str)
	{
		Node messageName;
		
		messageName=new Node(bsParent, 163);

		str.slots[4] = messageName;
		setInt(0, (byte)arraySize, str);
		setInt(3, maxSize, str);
					
		str.slots[1] = new Node(159);
		((Node)str.slots[1]).slots[5] = str;
		
		str.slots[2] = new Node[arraySize];
		for (int i=0;i<arraySize;i++)
		{
			((Node[])str.slots[2])[i]=new Node(51);
			int itemSize = sizeArray[i];
			Node tileNode;
			
			tileNode=((Node[])str.slots[2])[i];
				
			setInt(0, itemSize, tileNode);
			tileNode.slots[1] = new byte[itemSize];
		}
	}
	
	public static boolean moveCursor(byte direction, Node imgSwitch)
	{
		Node tileNode;
		int num0 = NodeRewriter.getIntSlot0(0, imgSwitch);
		int topI = NodeRewriter.getIntSlot0(1, imgSwitch);
		int itemSize;
		boolean graphicsHeight;
				
		graphicsHeight=false;
		tileNode= null;
		
		// Keep moving while we stay on the same node and inside bounds
		do
		{
			// Directions: 0 up, 1 right, 2 down, 3 left.
			switch (direction)
			{
			case 0:topI--;break;
			case 1:num0++;break;
			case 2:topI++;break;
			case 3:num0--;break;
			default:break;
			}
			
			// While completed, cells covered by the same node are skipped, so one press leaves a
			// multi-cell item. Otherwise only one step is taken.
			if (NodeRewriter.isCompleted(imgSwitch))
				tileNode=NodeRewriter.findNodeAt(num0, topI, (Node)imgSwitch.slots[1]);
		}
		while (NodeRewriter.isCompleted(imgSwitch) && tileNode == (Node)imgSwitch.slots[2] && NodeRewriter.isInside(num0, topI, imgSwitch));
		
		// Fixed-size items need a single free cell; others need estimateSize cells.
		itemSize= estimateSize(imgSwitch);
		if (NodeRewriter.isFixedSize(imgSwitch))
			itemSize = 1;

		// Move there if inbounds and there is room
		if ((NodeRewriter.isInside(num0, topI, imgSwitch) && canPlaceAt(num0, topI, itemSize, (Node)imgSwitch.slots[1])))
		{
			moveTo(num0, topI, imgSwitch);
			graphicsHeight=true;
		}
		
		return graphicsHeight;
	}
	
	public static void renderView(short getCodePrototypeValue, Node nodeHost)
	{
		Node[][] i_rewardsGridNodeMatrix;
		int i, i_requiredAw ;
		
		if (locked2)
			return;
		
		setArrayOwner((Listener)getObject((int)getCodePrototypeValue, (Node)nodeHost.slots[19]), (Node)nodeHost.slots[12]);
					
		NodeRewriter.releaseChildren2(nodeHost);
					
	    	// Level must be 2..6. Rows 0 and 2 show the first level-1 entries of five, and rows 1
	    	// and 3 show only entry level-2. Level 3 shows entries 0 and 1, plus entry 1 in rows 1
	    	// and 3.
	    	i_requiredAw=getLevelFor(getCodePrototypeValue, NodeRewriter.getFirstChild2(NodeRewriter.getStatusPanel(NodeRewriter.getCurrentContext())));

	    	i_rewardsGridNodeMatrix = (Node[][])nodeHost.slots[17];

	    	// Show the levels below the current one, hide the rest
	    	for (i=0;i<i_requiredAw-1;i++)
	    	{
	    		setFlag(true,i_rewardsGridNodeMatrix[0][i]);
	    		setFlag(true,i_rewardsGridNodeMatrix[2][i]);
	    	}
	    	
	    	for (;i<5;i++)
	    	{
	    		setFlag(false,i_rewardsGridNodeMatrix[0][i]);
	    		setFlag(false,i_rewardsGridNodeMatrix[2][i]);
	    	}
	    	
	    	for (i=0;i<5;i++)
	    	{
	    		setFlag(false,i_rewardsGridNodeMatrix[1][i]);
	    		setFlag(false,i_rewardsGridNodeMatrix[3][i]);
	    	}
	    	
	    	setFlag(true,i_rewardsGridNodeMatrix[1][i_requiredAw-2]);
	    	setFlag(true,i_rewardsGridNodeMatrix[3][i_requiredAw-2]);
	}
	
	public static Node buildSnapshot(Node node)
	{
		if (flipped)
			return null;
		
		int i,j, n, totalObjects;
		Node messageNamesNameNode;
		
		// Sums the object counts of the three groups in slots[5].
		totalObjects=0;
		for (i=0;i<3;i++)
			totalObjects+= ((short[])node.slots[5])[i];
		messageNamesNameNode=new Node(207);
		
		n = totalObjects;
		if( messageNamesNameNode.opcode != 130)
			NodeRewriter.getSizeWithPadFor(totalObjects, messageNamesNameNode);
		else
			ensureCapacity(totalObjects, messageNamesNameNode);
		
		setInt(1, n, messageNamesNameNode);
		n=0;
		for (i=0;i<3;i++)
			for (j=0; j< ((short[])node.slots[5])[i]; j++)
			{
				Node imgNode=((Node[][])node.slots[4])[i][j];
				
				if ( (!isConnectable(imgNode)))
					((int[])messageNamesNameNode.slots[1])[n++]= NodeRewriter.getCode(imgNode);
			}
		
		return messageNamesNameNode;
	}
	
	public static void rebuildListeners(Node node)
	{
		if (node.opcode != 149)
		{
			rebuildListeners((Node)node.slots[3]);
			
			return;
		}
		
		Vector nodes = (Vector)node.slots[1];
		Vector otherNodes=new Vector(nodes.capacity(), 32);
		Vector uNodes= new Vector(nodes.size(), 32);
		
		Node[] array= new Node[nodes.size()];

		nodes.copyInto(array);
		
		for (int i=0;i<array.length;i++)
			uNodes.addElement(array[i]);
		
		otherNodes.removeAllElements();
		for (int i=0;i<otherNodes.size();i++)
		{
			Node curNode= (Node)otherNodes.elementAt(i);
			NodeRewriter.removeFromList(curNode, node);
		}
	}
	
	public static void clearNode(Node node)
	{
		if ( (Node)node.slots[5] != null)
			attachToRoot((Node)node.slots[5]);
		
		if ((Node)node.slots[6] != null)
		{
			NodeRewriter.visitNode(null, (Node)node.slots[6]);
			node.slots[6] = null;
		}
		
		Node gameNode=NodeRewriter.getCurrentContext();
		int i;
		
		// Children nodes
		for (i=0; i< NodeRewriter.getIntSlot0(0, node); i++)
			NodeRewriter.releaseNode(((Node[])node.slots[2])[i]);
		
		// Side panel?
		if ((Node)node.slots[4] != null)
		{
			Node tri2= NodeRewriter.getFooter(gameNode);
			removeChildRef((Node)node.slots[3], (Node)tri2);
			node.slots[3] = null;
			node.slots[4] = null;
		}
	}
}
