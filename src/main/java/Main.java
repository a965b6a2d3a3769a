import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The canvas is created once, on the first start, and shown again on every resume.
 */
public final class Main extends MIDlet {

    static TycoonCanvas instance;
    private static Main midlet;

    protected void startApp() {
        midlet = this;
        if (instance == null) {
            instance = new TycoonCanvas();
        }
        Display.getDisplay(this).setCurrent(instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}
