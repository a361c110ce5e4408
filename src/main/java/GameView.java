import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's screen. */
public final class GameView extends Canvas {
    protected void paint(Graphics g) {
    }
}
