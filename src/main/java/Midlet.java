/*
 * Entry point: builds the canvas before fetching the Display, shows the canvas on start, mirrors
 * the canvas's own pause handling on pause, and saves options before being destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Midlet extends MIDlet {

    public static GameCanvas gameCanvas;
    public static Display display;

    public Midlet() {
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean terminate) throws MIDletStateChangeException {
        Screen.saveOptions();
        notifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameCanvas);
        Screen.fullRedraw = true;
    }

    public void pauseApp() {
        // run stops requesting repaints until key -6 or resumeRequested clears this.
        GameCanvas.paused = true;
        Screen.fullRedraw = true;
        Screen.releaseKeys();
        notifyPaused();
    }
}
