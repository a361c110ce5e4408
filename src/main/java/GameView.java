/*
 * Full-screen canvas that draws, and takes keys for, the context CityLogic.activeNode holds in
 * slot 1; with none, painting and keys do nothing. Painting and key handling each run between
 * acquireLock and unlock, as the game thread's frame step does, and hide and show notifications
 * pause and resume that thread's stepping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's screen: paints the current context and hands keys to it. */
public final class GameView extends Canvas {
    public GameView() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        Node context = CityLogic.activeNode == null ? null : (Node) CityLogic.activeNode.slots[1];
        if (context == null) {
            return;
        }
        // The screen node is the drawing target, with the Graphics in slot 2.
        Node target = CityLogic.currentNode;
        NodeRewriter.acquireLock();
        try {
            // The Graphics is stored on the target node before renderCommand, so drawing code
            // finds it there.
            target.slots[2] = g;
            CityLogic.renderCommand(target, context);
        } finally {
            // Released in finally, so an exception while drawing still unlocks.
            CityLogic.unlock();
        }
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, false);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, true);
    }

    /** Pressing a key turns its slot on (signal false), releasing turns it off. */
    private void key(int keyCode, boolean released) {
        Node context = CityLogic.activeNode == null ? null : (Node) CityLogic.activeNode.slots[1];
        if (context == null) {
            return;
        }
        // Key codes become actions before the lock is taken.
        int action = NodeRewriter.mapKeyToAction(keyCode, this);
        NodeRewriter.acquireLock();
        try {
            CityLogic.toggleSlot(action, released, context);
        } finally {
            CityLogic.unlock();
        }
        // Repaints after both presses and releases.
        repaint();
    }

    /** A tap on the soft-key bar (the bottom 15 rows) is the soft key of that side. */
    protected void pointerPressed(int x, int y) {
        if (y >= getHeight() - 15) {
            // -9996 for the left half, -9997 for the right, mapped through mapKeyToAction like
            // device key codes.
            key(x < getWidth() / 2 ? -9996 : -9997, false);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (y >= getHeight() - 15) {
            key(x < getWidth() / 2 ? -9996 : -9997, true);
        }
    }

    /**
     * The run loop keeps going but skips frame steps while paused.
     */
    protected void hideNotify() {
        ((simcitysocieties) CityLogic.midlet).paused = true;
    }

    protected void showNotify() {
        ((simcitysocieties) CityLogic.midlet).paused = false;
    }
}
