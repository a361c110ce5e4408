import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class CityLogic {
    public static Node root;
    public static boolean lockTaken;
    public static boolean lockFlag = true;
    public static Settings settings;
    public static simcitysocieties midlet;
    public static boolean pauseRequested;
    public static int[] primaryTable;
    public static int[] secondaryTable;
    public static boolean soundMuted;
    public static Node screenNode;
    public static boolean resumeRequested;
    public static boolean statusFrozen;
    public static boolean drawSuspended;
    public static boolean cancelRequested;
    public static Object syncLock;
    public static boolean catalogDisabled;
    public static boolean statsFrozen;
    public static boolean paintOnly;
    public static boolean repaintRequested;
    public static simcitysocieties app;
    public static boolean heavyChange;
    public static boolean effectsDisabled;
    public static boolean detailsHidden;

    /**
     * Decides whether the code's requirement is met. Stat codes must not exceed the city's cap,
     * and resource codes must reach the required amount. For code 10, every required item must be
     * held.
     */
    public static boolean hasCodePriority(byte code, Node node) {
        if (isStatCode(code)) {
            int value = getStatValue(15 + code - 0, node);
            // -127 marks a missing value and always passes.
            if (-127 != value && value > Engine.getStatCap(code, Engine.getStats(getEconomy(Engine.getCity(Engine.getMain()))))) {
                return false;
            }
            return true;
        }
        if (Engine.isResourceCode(code)) {
            byte resource = (byte) (code - 5);
            int required = Engine.getRequirement(resource, node);
            Node modifiers = getModifiers(getEconomy(Engine.getCity(Engine.getMain())));
            int available = Engine.getResource(resource, modifiers);
            int value = available;
            if (resource == 1) {
                // Resource 1 is compared after conversion through the per-unit ratio of resource 1
                // to resource 0, not as a raw amount.
                int perUnit = available / Engine.getResource((byte) 0, modifiers);
                value = convertAmount((Node) node.slots[1], perUnit);
            }
            if (value != -127 && value < required) {
                return false;
            }
            return true;
        }
        if (code == 10) {
            Node items = Engine.getRequiredItems(node);
            Node store = getItemStore(getHoldings(Engine.getPlayer()));
            if (Engine.hasRequirements(node)) {
                // Items are consumed as they are found, so a false result can come after earlier
                // items were already consumed.
                for (int i = 0; i < countOf(items); i++) {
                    int index = Engine.findItem(((int[]) items.slots[1])[i], store);
                    if (index < 0) {
                        return false;
                    }
                    consumeItem(index, store);
                }
            }
            return true;
        }
        return false;
    }

    public static void updateScroll(Node panel) {
        if (getCount(1, panel) > 0) {
            Node content = Engine.getContent(panel);
            Node viewport = Engine.getViewport(panel);
            Node scroller = (Node) panel.slots[9];
            int overflow;
            if (Engine.getShort(5, panel) != 0) {
                if (Engine.getBottom(viewport) - getTop(content) > getHeight(scroller)) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            } else if (Engine.getRight(viewport) - getLeft(content) > getWidth(scroller)) {
                overflow = 1;
            } else {
                overflow = 0;
            }
            short offsetX = Engine.getShort(3, scroller);
            short offsetY = Engine.getShort(4, scroller);
            // content that fits is centred, otherwise it starts at the content origin
            if (Engine.getShort(6, panel) != 0 && overflow == 0) {
                if (Engine.getShort(5, panel) != 0) {
                    // With a scroller height of 100, a content top of 0 and a viewport bottom of
                    // 60, offsetY is -20, which moves the content half the spare space down.
                    offsetY = (short) (-(getHeight(scroller) + getTop(content) - Engine.getBottom(viewport)) / 2);
                } else {
                    offsetX = (short) (-(getWidth(scroller) + getLeft(content) - Engine.getRight(viewport)) / 2);
                }
            } else if (Engine.getShort(5, panel) != 0) {
                offsetY = getTop(content);
            } else {
                offsetX = getLeft(content);
            }
            Engine.setShort(3, offsetX, scroller);
            Engine.setShort(4, offsetY, scroller);
            markDirty(true, Engine.getMain());
        }
        Engine.refreshScrollbar(panel);
        Engine.invalidateLayout(panel);
    }

    /**
     * When muted, the link is not recorded either.
     */
    public static void bindSound(Link link, Node node) {
        if (soundMuted) {
            return;
        }
        Link holder = (Link) node.slots[0];
        holder.linked = link;
        Node channel = holder.owner;
        Node sound;
        if (link != null) {
            sound = link.node;
        } else {
            sound = null;
        }
        // Every return path after this point releases the audio lock.
        Engine.lockAudio();
        if (channel.slots[0] != null) {
            if (Engine.isPlaying(channel) || isPaused(channel)) {
                Engine.stop(channel);
            }
            // The same sound with a player already present is only stopped and kept, not released
            // or prefetched again.
            if (channel.slots[0] == sound && (Player) ((Node) channel.slots[0]).slots[2] != null) {
                unlockAudio();
                return;
            }
            if (getState((Node) channel.slots[0]) != 300) {
                release((Node) channel.slots[0]);
            }
        }
        channel.slots[0] = sound;
        if (channel.slots[0] != null) {
            if ((Player) sound.slots[2] == null) {
                Engine.prefetch((Node) channel.slots[0]);
            }
            setLooping(channel.state != 0, channel);
            setVolume(channel.y, channel);
        }
        unlockAudio();
    }

    /**
     * Clamps are nested. Code 0 lies in 0..500, code 1 lies within ±100 times the clamped code 0,
     * and other codes lie in 0..clamped code 0. Recursion only reaches code 0, so it stops there.
     */
    public static int clampValue(byte code, Node node) {
        if (statsFrozen) {
            return 0;
        }
        int delta;
        int min;
        int max;
        if (code == 0) {
            // Rate and base are 16.16 fixed point. With a rate of 32768 (0.5) and a base of 200,
            // delta is 100 and the value is 300.
            delta = ((int[]) node.slots[2])[code] * ((int[]) node.slots[3])[0] >> 16;
            min = 0;
            max = 500;
        } else if (code == 1) {
            delta = ((int[]) node.slots[2])[code] * (Engine.getIntAt(7, node) * 200) >> 16;
            min = -100 * clampValue((byte) 0, node);
            max = 100 * clampValue((byte) 0, node);
        } else {
            delta = ((int[]) node.slots[2])[code] * Engine.getIntAt(7, node) >> 16;
            min = 0;
            max = clampValue((byte) 0, node);
        }
        int value;
        if (min > (value = ((int[]) node.slots[3])[code] + delta)) {
            value = min;
        }
        int result = value;
        if (max < value) {
            result = max;
        }
        return result;
    }

    /**
     * The three child widgets must be stored before updateScroll runs, because it reads slots[9].
     */
    public static void initScrollPanel(Node source, Node panel) {
        initPanel(source, panel);
        Node contentArea = (Node) createWidget((byte) 10, true, false, source);
        panel.slots[7] = contentArea;
        Node viewArea = (Node) createWidget((byte) 10, true, false, source);
        panel.slots[8] = viewArea;
        Node scroller = (Node) createWidget((byte) 7, true, false, source);
        panel.slots[9] = scroller;
        Engine.setShort(5, (short) (isVertical(source) ? 1 : 0), panel);
        Engine.setShort(6, (short) (isVertical(source) ? 1 : 0), panel);
        Engine.setParam(1, Engine.getItemCount(source), panel);
        Engine.setParam(0, Engine.getItemCount(source), panel);
        // Counts 0 and 1 were both set to the item count just above, so the loop fills the whole
        // array.
        Node[] rows = new Node[getCount(0, panel)];
        panel.slots[6] = rows;
        for (int i = 0; i < getCount(1, panel); i++) {
            Node row = (Node) createWidget((byte) -58, true, false, source);
            ((Node[]) panel.slots[6])[i] = row;
        }
        updateScroll(panel);
    }

    public static void layoutList(Node panel, Node text, boolean includeFooter, Node result) {
        Node header = getChild(0, panel);
        Node footer = getChild(1, panel);
        Node row = ((Node[]) panel.slots[6])[0];
        Engine.setModel(header, row);
        Engine.setText(text, row);
        setSize(getWidth(panel), getHeight(panel), row);
        short width = getWidth(panel);
        short height = getHeight(panel);
        short footerHeight = getHeight(footer);
        short reserved;
        if (includeFooter) {
            reserved = footerHeight;
        } else {
            reserved = 0;
        }
        int available = height - reserved;
        int rowHeight = Engine.getRowHeight((Link) row.slots[3]);
        // With a height of 200, no footer reserved and a row height of 30, 6 rows fit. If rows
        // overflow, the footer's 20 is subtracted, still leaving 6 rows, and the header becomes
        // 180 tall, a whole number of rows.
        int visibleRows = available / rowHeight;
        short rowCount = Engine.getShort(4, row);
        setSize(width, (short) (rowCount * rowHeight), row);
        int overflow;
        if (rowCount > visibleRows) {
            overflow = 1;
        } else {
            overflow = 0;
        }
        // result.state reports the overflow flag to the caller.
        result.state = (short) overflow;
        if (result.state != 0) {
            if (!includeFooter) {
                visibleRows = (available - footerHeight) / rowHeight;
            }
            available = rowHeight * visibleRows;
            setPosition(getLeft(footer), (short) (height - footerHeight), footer);
        }
        setSize(width, (short) available, header);
        updateScroll(panel);
    }

    public static Node loadCatalog(Node stream, Node parent, Node registry) {
        if (catalogDisabled) {
            return null;
        }
        // Records are read in three kinds, and each kind is preceded by its count. Every record is
        // a header followed by four bytes.
        Node catalog = new Node(226);
        int total = 0;
        for (int kind = 0; kind < 3; kind++) {
            short count = Engine.readShort(stream);
            ((short[]) catalog.slots[5])[kind] = count;
            for (int i = 0; i < count; i++) {
                Node entry = null;
                switch ((byte) kind) {
                    case 0:
                        entry = new Node(Engine.getWorld(Engine.getCity(Engine.getMain())), 75);
                        break;
                    case 1:
                        entry = new Node(Engine.getWorld(Engine.getCity(Engine.getMain())), 8);
                        break;
                    case 2:
                        entry = new Node(Engine.getWorld(Engine.getCity(Engine.getMain())), 199);
                        break;
                    default:
                        break;
                }
                readHeader(stream, entry);
                setValueAt(1, readByte(stream), entry);
                entry.x = readByte(stream);
                entry.y = readByte(stream);
                setValueAt(0, readByte(stream), entry);
                Engine.attach(parent, true, entry);
                ((Node[][]) catalog.slots[4])[kind][i] = entry;
                Engine.register(entry, registry);
            }
            total += count;
        }
        // skip the unused records of the fixed 200-entry table
        for (; total < 200; total++) {
            for (int i = 0; i < 6; i++) {
                readByte(stream);
            }
        }
        return catalog;
    }

    /**
     * Places the image so that source point (srcX, srcY) lands on (left, top) in target space,
     * then clips the drawing to a width × height window. Clipping to the target's area only
     * happens when target.state is 0.
     */
    public static void drawClipped(Asset asset, short left, short top, short srcX, short srcY, short width, short height, Node target) {
        short destX = (short) (left + Engine.getShort(1, target));
        short destY = (short) (top + Engine.getShort(2, target));
        short clipX = destX;
        short clipY = destY;
        short clipWidth = width;
        short clipHeight = height;
        if (target.state == 0) {
            short areaX = target.x;
            short areaY = target.y;
            int areaRight = areaX + Engine.getShort(0, target);
            int right = destX + width;
            int areaBottom = areaY + target.height;
            int bottom = destY + height;
            if (areaX > destX) {
                clipX = areaX;
            }
            if (areaY > destY) {
                clipY = areaY;
            }
            if (areaRight < right) {
                right = areaRight;
            }
            if (areaBottom < bottom) {
                bottom = areaBottom;
            }
            clipWidth = (short) (right - clipX);
            clipHeight = (short) (bottom - clipY);
        }
        // Nothing is drawn once clipping leaves no width or no height.
        if (clipWidth > 0) {
            if (clipHeight <= 0) {
                return;
            }
            Image image = ((ImageAsset) asset).image;
            Engine.clip(clipX, clipY, clipWidth, clipHeight, target);
            ((Graphics) target.slots[2]).drawImage(image, clipX - (srcX + (clipX - destX)), clipY - (srcY + (clipY - destY)), 20);
        }
    }

    public static void applyEffect(byte type, int amount, Node target) {
        if (effectsDisabled) {
            return;
        }
        switch (type) {
            case 0:
                Engine.grant(20000, target);
                return;
            case 1:
            case 2:
                {
                    // The amount packs a stat index and a step of 5. For example, 23 gives stat 2
                    // and change 15, and type 2 turns that into -15. A change of 0 resets the stat
                    // instead.
                    int stat = amount / 10;
                    int change = amount % 10 * 5;
                    if (type == 2) {
                        change = -change;
                    }
                    if (stat < 5) {
                        if (change != 0) {
                            Engine.adjustStat((byte) stat, change, (Node) target.slots[1]);
                            return;
                        }
                        Engine.resetStat((byte) stat, (Node) target.slots[1]);
                        return;
                    }
                    // Stats from 5 up address the modifier node, indexed from 0.
                    int modifier = stat - 5;
                    Node modifiers = getModifiers(target);
                    if (change != 0) {
                        // Turns a percentage into 16.16 fixed point by computing change × 65536 /
                        // 100, since 6553600 = 100 × 65536. For example, 15 becomes 9830.
                        Engine.adjustStat((byte) modifier, (int) (((long) (change << 16) << 16) / 6553600), modifiers);
                        return;
                    }
                    Engine.resetStat((byte) modifier, modifiers);
                    break;
                }
            case 3:
                {
                    Node mood = (Node) target.slots[7];
                    // maps 0..99 onto -100..100
                    setIntAt(1, -100 + ((amount - 0) * 200 + 49) / 99, mood);
                    return;
                }
            default:
                break;
        }
    }

    public static void showDetails(Node building, Node panel) {
        if (detailsHidden) {
            return;
        }
        short type = Engine.getBuildingType(building);
        Node world = Engine.getWorld(Engine.getCity(Engine.getMain()));
        if (hasFlag(building.x, (byte) 2, (Node) building.slots[4])) {
            Engine.setIcon(11, (Node) panel.slots[14]);
        } else if (isSpecial(building)) {
            Engine.setIcon(12, (Node) panel.slots[14]);
        } else {
            Engine.setIcon(9, (Node) panel.slots[14]);
        }
        Engine.setBuildingType(type, panel);
        Node title = new Node(Engine.getTitle(type, world), 163);
        if (!detailsHidden) {
            Engine.addLabel(title, (Node) panel.slots[21]);
        }
        refreshDetails(panel);
        int occupied = Engine.getOccupancy(building);
        if (isSpecial(building)) {
            occupied = Engine.getSpecialCount(building);
        }
        showCounters(occupied, getCapacity(building), panel);
        setSubtitle(new Node(getDescription(type, world), 163), panel);
    }

    /**
     * Scans kind 0 in a circle from a random start. Any open entry with room becomes the
     * candidate, and the scan stops at the first one in category 0. The entry that is picked has
     * its value 1 incremented.
     */
    public static Node pickAvailable(Node catalog) {
        if (catalogDisabled) {
            return null;
        }
        Node found = null;
        int done = 0;
        short start = 0;
        if (((short[]) catalog.slots[5])[0] > 0) {
            start = randomBetween((short) 0, (short) (((short[]) catalog.slots[5])[0] - 1));
        }
        for (int i = 0; i < ((short[]) catalog.slots[5])[0] && done == 0; i++) {
            Node entry = ((Node[][]) catalog.slots[4])[0][(i + start) % ((short[]) catalog.slots[5])[0]];
            byte category = getCategory(entry);
            int free;
            if (isOpen(entry)) {
                free = getCapacity(entry) - Engine.getOccupancy(entry);
            } else {
                free = 0;
            }
            if (free > 0) {
                found = entry;
                if (category == 0) {
                    done = 1;
                }
            }
        }
        if (found != null) {
            setValueAt(1, getValueAt(1, found) + 1, found);
        }
        return found;
    }

    public static byte readByte(Node source) {
        short kind = source.opcode;
        // Sources with opcode 98 stream bytes from an InputStream, opcode 31 delegates to the node
        // in slots[2], opcode 51 reads at the int in slot 2, and every other kind reads at the int
        // in slot 1. Each in-memory position advances by one per call.
        if (kind != 98) {
            if (kind != 31) {
                if (kind != 51) {
                    byte[] buffer = (byte[]) source.slots[1];
                    int position = Engine.getIntAt(1, source);
                    setIntAt(1, position + 1, source);
                    return buffer[position];
                }
                byte[] buffer = (byte[]) source.slots[1];
                int position = Engine.getIntAt(2, source);
                setIntAt(2, position + 1, source);
                return buffer[position];
            }
            return readByte((Node) source.slots[2]);
        }
        // streamed source: move on to the next chunk when the current one is used up
        if (Engine.getIntAt(2, source) >= Engine.getIntAt(4, source)) {
            closeStream(source);
            setIntAt(0, Engine.getIntAt(0, source) + 1, source);
            openStream(Engine.getIntAt(0, source), source);
        }
        byte[] buffer = (byte[]) source.slots[1];
        done: {
            try {
                int read;
                // A read that returns zero bytes is retried, and only a positive count leaves the
                // block early. Any exception is swallowed, and buffer[0] is returned as it stands.
                do {
                    read = ((InputStream) source.slots[3]).read(buffer, 0, 1);
                    if (read >= 1) {
                        break done;
                    }
                } while (read >= 0);
                throw new IOException();
            } catch (Exception ignored) {}
        }
        // The chunk position is counted per call, so it stays comparable with the chunk limit
        // checked above.
        setIntAt(2, Engine.getIntAt(2, source) + 1, source);
        return buffer[0];
    }

    public static void initScreen(Node screen) {
        Engine.initBase(screen);
        Engine.setShort(2, (short) -1, screen);
        screen.slots[9] = new short[26];
        Engine.setShort(10, (short) 0, screen);
        Engine.setShort(6, (short) 1, screen);
        Engine.setParam(1, 0, screen);
        Engine.setShort(8, (short) 1, screen);
        Engine.setShort(9, (short) 0, screen);
        Node overlay = new Node(149);
        screen.slots[8] = overlay;
        // The screen is registered on root before its bounds are copied from screenNode's four
        // shorts.
        root.slots[1] = screen;
        screen.slots[6] = screen;
        short[] bounds = (short[]) screenNode.slots[1];
        Engine.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], screen);
        setFont(22, 6, screen);
        setFont(23, 6, screen);
        setFont(20, 5, screen);
        setFont(24, 5, screen);
        setFont(25, 6, screen);
    }

    private static void setActive(boolean active, int value, Node node) {
        short kind = node.opcode;
        if (kind != 150) {
            if (kind != 52) {
                setActiveBase(active, value, node);
                return;
            }
            if (active) {
                sendEvent((byte) 9, (Node) node.slots[1]);
            }
            setActiveBase(active, value, node);
            return;
        }
        setActiveBase(active, value, node);
        // Only the active transition with y in 0..8 restarts the timer. The timer aims at the
        // hidden node and starts again from 0.
        if (active && (byte) node.y >= 0 && (byte) node.y <= 8) {
            setVisible(false, (Node) node.slots[2]);
            setIntAt(1, 1000, (Node) node.slots[3]);
            Node timer = (Node) node.slots[3];
            timer.slots[1] = node.slots[2];
            setIntAt(0, 0, timer);
            Engine.start((Node) node.slots[3]);
        }
    }

    /**
     * Writes the scroll delta that brings the item into the view. Each ancestor adds its position
     * minus its own scroll offset.
     */
    public static void backActivity(short[] offset, Node item, boolean alignEnd, Node view) {
        int offsetX = 0;
        int offsetY = 0;
        int x = 0;
        int y = 0;
        Node parent;
        for (parent = getParent(item); parent != null && parent != view; parent = getParent(parent)) {
            x += getLeft(parent) - Engine.getShort(3, parent);
            y += getTop(parent) - Engine.getShort(4, parent);
        }
        // the item is not inside the view
        if (parent == null) {
            offset[0] = 0;
            offset[1] = 0;
            return;
        }
        int left = x + getLeft(item) - Engine.getShort(3, view);
        int top = y + getTop(item) - Engine.getShort(4, view);
        int right = left + getWidth(item) - Engine.getShort(0, view);
        int bottom = top + getHeight(item) - view.height;
        int wider;
        if (getWidth(item) > Engine.getShort(0, view)) {
            wider = 1;
        } else {
            wider = 0;
        }
        int taller;
        if (getHeight(item) > view.height) {
            taller = 1;
        } else {
            taller = 0;
        }
        // An item larger than the view is aligned at its start edge, or at its end edge when
        // alignEnd is set.
        if (wider != 0) {
            int chosen;
            if (alignEnd) {
                chosen = right;
            } else {
                chosen = left;
            }
            offsetX = chosen;
        } else {
            // A fitting item cannot overflow both edges, so at most one of these applies. In a
            // view 100 wide, an item at 90 that is 30 wide gives right = 20, a scroll of 20.
            if (left < 0) {
                offsetX = left;
            }
            if (right > 0) {
                offsetX = right;
            }
        }
        if (taller != 0) {
            int chosen;
            if (alignEnd) {
                chosen = bottom;
            } else {
                chosen = top;
            }
            offsetY = chosen;
        } else {
            if (top < 0) {
                offsetY = top;
            }
            if (bottom > 0) {
                offsetY = bottom;
            }
        }
        offset[0] = (short) offsetX;
        offset[1] = (short) offsetY;
    }

    public static void updateStatusBar(Node screen) {
        if (statusFrozen) {
            return;
        }
        Node bar = (Node) getItem(1, (Node) screen.slots[4]);
        int closeAfter = 0;
        int bottom;
        if (Engine.isFull((Node) screen.slots[12])) {
            bottom = 195;
        } else if (isWarning((Node) screen.slots[12])) {
            bottom = 178;
            Engine.setHighlighted(true, (Node) screen.slots[14]);
        } else {
            bottom = 142;
            Engine.setHighlighted(false, (Node) screen.slots[14]);
            closeAfter = 1;
        }
        short right = Engine.getRight(bar);
        markDirty(true, Engine.getMain());
        // The edges are inclusive, hence the +1. Width is rebuilt so the right edge stays put.
        Engine.setShort(0, (short) (right + 1 - bar.x), bar);
        bar.height = (short) (bottom + 1 - bar.y);
        relayout(bar);
        markDirty(true, Engine.getMain());
        // The screen is closed only after the bar has been resized.
        if (closeAfter != 0) {
            Engine.close(false, screen);
        }
    }

    /**
     * Returns 2 when nothing was removed, 1 for a tile of size 4 or more, and 0 for a smaller
     * tile.
     */
    private static int tryDemolish(int column, int row, Node city) {
        Node tile = Engine.tileAt(column, row, Engine.getMap((Node) city.slots[2]));
        if (tile != null && Engine.getStatus(tile) == 1 && !Engine.isLocked(tile) && !isProtected(tile)) {
            // Tiles of kind 1 get no refund.
            if (Engine.getKind(tile) != 1) {
                Node ledger = (Node) city.slots[1];
                refund(tile, Engine.getOccupancy(tile), ledger);
            }
            for (int i = 0; i < 5; i++) {
                Node stats = Engine.getStats(city);
                addStat((byte) i, -getUpkeep((byte) i, tile), stats);
            }
            int large;
            if (Engine.getSize(tile) >= 4) {
                large = 1;
            } else {
                large = 0;
            }
            Engine.remove(tile, Engine.getMap((Node) city.slots[2]));
            Node budget = getBudget(city);
            int change = -Engine.getValue(tile);
            setIntAt(1, Engine.getIntAt(1, budget) + change, budget);
            return large;
        }
        return 2;
    }

    public static void balanceValue(int slot, Node node) {
        if (statsFrozen) {
            return;
        }
        int bestSlot = -1;
        int bestLevel = -1;
        int found = 0;
        // Starts at a random slot so that ties do not always favour the same slot. Among the other
        // slots, the lowest level wins, but any ready slot overrides, and a ready slot at level 0
        // ends the search.
        short start = randomBetween((short) 0, (short) (Engine.getIntAt(7, node) - 1));
        for (int i = 0; i < Engine.getIntAt(7, node) && found == 0; i++) {
            int candidate = (i + start) % Engine.getIntAt(7, node);
            if (candidate != slot) {
                Game game = Engine.getGame(candidate, node);
                int level = game.level;
                if (bestLevel == -1 || level < bestLevel || game.ready != null) {
                    bestSlot = candidate;
                    bestLevel = level;
                    if (game.ready != null && level == 0) {
                        found = 1;
                    }
                }
            }
        }
        if (bestSlot != -1) {
            Game old = Engine.getGame(slot, node);
            Game next = Engine.getGame(bestSlot, node);
            postEvent(26, false, old.target);
            setSlotState(3, old);
            if (next.progress >= -30) {
                setSlotState(-1, next);
            }
        }
    }

    public static void setMode(byte mode, Node node) {
        short kind = node.opcode;
        if (kind != 67 && kind != 64) {
            node.state = mode;
            setIntAt(0, 0, node);
            setIntAt(5, Engine.getIntAt(3, node), node);
            setIntAt(6, Engine.getIntAt(4, node), node);
            return;
        }
        if (node.opcode == 64) {
            setIntAt(3, 0, node);
        }
        node.state = mode;
        setIntAt(2, 500, node);
        int steps;
        // Opcode 64 advances once when flipped and twice otherwise. The loop also stops as soon as
        // the flip state changes.
        if (node.opcode != 64) {
            steps = 1;
        } else {
            int flippedSteps;
            if (Engine.isFlipped(node)) {
                flippedSteps = 1;
            } else {
                flippedSteps = 2;
            }
            steps = flippedSteps;
        }
        boolean flipped = Engine.isFlipped(node);
        // Mode 5 sets state without advancing.
        if (mode != 5) {
            for (int i = 0; i < steps && flipped == Engine.isFlipped(node); i++) {
                advance(mode, node);
            }
        }
    }

    public static void showCounters(int used, int total, Node panel) {
        if (detailsHidden) {
            return;
        }
        Node[] labels = (Node[]) panel.slots[29];
        Node usedLabel = labels[2];
        Node separator = labels[3];
        Node totalLabel = labels[4];
        Engine.setText(new Node(used, 163), usedLabel);
        fitToText(usedLabel);
        Engine.setText(new Node(total, 163), totalLabel);
        fitToText(totalLabel);
        short frameWidth = getWidth((Node) panel.slots[22]);
        short usedWidth = getWidth(usedLabel);
        short width;
        if (usedWidth > (width = getWidth(totalLabel))) {
            width = usedWidth;
        }
        // keep the frame's right edge where it was
        short left = (short) (getLeft((Node) panel.slots[22]) + frameWidth - width);
        Node frame = (Node) panel.slots[22];
        setSize(width, getHeight((Node) panel.slots[22]), frame);
        Node movedFrame = (Node) panel.slots[22];
        setPosition(left, getTop((Node) panel.slots[22]), movedFrame);
        setPosition((short) (left + (width - getWidth(usedLabel)) / 2), getTop(usedLabel), usedLabel);
        setPosition((short) (left + (width - getWidth(totalLabel)) / 2), getTop(totalLabel), totalLabel);
        setVisible(false, separator);
        setVisible(true, usedLabel);
        setVisible(true, totalLabel);
        setVisible(true, (Node) panel.slots[22]);
    }

    /**
     * Opcode 79 forwards to slots[19], and opcode 71 attaches or detaches the main model. Every
     * other kind marks the display dirty only when the state really changes.
     */
    public static void setVisible(boolean visible, Node node) {
        short kind = node.opcode;
        if (kind != 71) {
            if (kind != 79) {
                if (node.state != (visible ? 1 : 0)) {
                    node.state = (short) (visible ? 1 : 0);
                    if (node.opcode == 7 && Engine.isAttached(node) && Engine.getShort(1, node) != 0) {
                        markDirty(true, Engine.getMain());
                    }
                    markDirty(true, Engine.getMain());
                }
                return;
            }
            setVisible(visible, (Node) node.slots[19]);
            return;
        }
        Node target = (Node) getItem(0, (Node) ((Node) node.slots[0]).slots[1]);
        if (visible) {
            Engine.setModel(Engine.getMain(), target);
        } else {
            Engine.setModel(null, target);
        }
        node.state = (short) (visible ? 1 : 0);
    }

    /**
     * Scans kind 1 in a circle from a random start and returns the first open entry with room
     * whose slots[6][0] is 0. Category 2 is excluded unless anyCategory is set.
     */
    public static Node pickIdle(boolean anyCategory, Node catalog) {
        if (catalogDisabled) {
            return null;
        }
        short start = 0;
        if (((short[]) catalog.slots[5])[1] > 0) {
            start = randomBetween((short) 0, (short) (((short[]) catalog.slots[5])[1] - 1));
        }
        for (int i = 0; i < ((short[]) catalog.slots[5])[1]; i++) {
            Node entry = ((Node[][]) catalog.slots[4])[1][(i + start) % ((short[]) catalog.slots[5])[1]];
            if (((short[]) entry.slots[6])[0] == 0 && isOpen(entry) && (anyCategory || 2 != getCategory(entry)) && Engine.getOccupancy(entry) < getCapacity(entry)) {
                return entry;
            }
        }
        return null;
    }
}
