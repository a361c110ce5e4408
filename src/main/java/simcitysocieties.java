/*
 * MIDlet that owns the game thread: startApp installs the GameView once and starts run, which
 * builds the screen and context nodes and then steps the game about every 50 ms. running and
 * paused are volatile because the lifecycle calls, the canvas callbacks and the game thread all
 * touch them. Each frame first drains the queued packs, then updates, both under the lock, and
 * paints only after unlocking.
 */
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the root, the display and the game context, then runs the frames. */
public final class simcitysocieties extends MIDlet implements Runnable {
    public Thread gameThread;

    private GameView view;

    private volatile boolean running;

    volatile boolean paused;

    public simcitysocieties() {
        CityLogic.midlet = this;
        CityLogic.app = this;
    }

    protected void startApp() {
        paused = false;
        // Only the first start builds the view and thread; a resume after pauseApp just clears
        // paused.
        if (view == null) {
            view = new GameView();
            CityLogic.view = view;
            Display.getDisplay(this).setCurrent(view);
            running = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The loop sees this on its next pass and calls notifyDestroyed itself.
        running = false;
    }

    public void run() {
        NodeRewriter.acquireLock();
        // The screen: its bounds in slot 1 are what every screen copies (CityLogic.initScreen),
        // and it is the target that paint draws on.
        Node screen = new Node(new int[] {view.getWidth(), view.getHeight(), 0}, 0);
        NodeRewriter.setQuad((short) 0, (short) 0, (short) view.getWidth(), (short) view.getHeight(), screen);
        CityLogic.currentNode = screen;
        CityLogic.activeNode = new Node(103);
        CityLogic.activeNode.slots[4] = this;
        // Created without keeping a reference.
        new Node(162);
        new Node(185);
        CityLogic.unlock();
        long last = System.currentTimeMillis();
        int time = 0;
        while (running) {
            long now = System.currentTimeMillis();
            // Measured on every pass, paused or not, so the first frame after a resume gets about
            // one pass of time, not the whole pause; time only advances while running.
            int delta = (int) (now - last);
            last = now;
            if (!paused) {
                time += delta;
                NodeRewriter.acquireLock();
                // Packs requested before the context's first frame were queued; they load now.
                Vector queued = (Vector) CityLogic.activeNode.slots[3];
                // Drained from the front, so packs load in the order they were queued.
                while (!queued.isEmpty()) {
                    Node pack = (Node) queued.elementAt(0);
                    queued.removeElementAt(0);
                    CityLogic.restoreState(pack);
                }
                // The context's scheduler (slot 8) steps everything registered on it, the context too.
                CityLogic.update(time, delta, (Node) ((Node) CityLogic.activeNode.slots[1]).slots[8]);
                CityLogic.unlock();
                // serviceRepaints waits for paint, which takes the lock itself, so each frame is
                // drawn before the sleep.
                view.repaint();
                view.serviceRepaints();
            }
            // Aims at 50 ms a pass: a 20 ms step sleeps 30, and an overrun still sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        notifyDestroyed();
    }
}
