/*
 * MIDlet whose constructor creates a RaceCanvas, shows it and starts its thread; startApp and
 * pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSTRC extends MIDlet {
    /**
     * Static fields give other classes access to the single MIDlet, canvas and display.
     */
    public static GloftSTRC midlet = null;

    public static RaceCanvas canvas = null;

    public static Display display = null;


    public GloftSTRC() {
        midlet = this;
        canvas = new RaceCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // canvas is set in the constructor, so it is non-null by the time destroyApp runs.
        canvas.stop();

        notifyDestroyed();
    }
}
