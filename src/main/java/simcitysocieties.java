import javax.microedition.midlet.MIDlet;

/** The MIDlet: owns the game thread. */
public final class simcitysocieties extends MIDlet {
    public Thread gameThread;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
