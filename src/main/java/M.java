import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It shows GameCanvas and starts its game thread once.
 */
public final class M extends MIDlet {

    public static M instance;
    /** Ends GameCanvas.run's loop. */
    public static volatile boolean stopped = false;
    /** The game's version, which replaces the -3 byte in texts. */
    public static String placeholderText = "1.0";
    public static String checkTag = "M";
    private boolean started = false;

    public M() {
        // Game reaches the Display through this.
        instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        // startApp runs again after a pause; the flag keeps the game to one thread.
        if (!started) {
            started = true;
            GameCanvas.runOnGameThread(-1);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Set before notifyDestroyed so that GameCanvas.run's loop ends.
        stopped = true;
        notifyDestroyed();
    }
}
