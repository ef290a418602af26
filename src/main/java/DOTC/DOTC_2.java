package DOTC;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DotcCanvas;

/**
 * The MIDlet the phone starts. It hands itself to the canvas, which shows its screens through
 * display and ends the game through quit.
 */
public class DOTC_2 extends MIDlet {

    public Display display;
    private DotcCanvas canvas = null;

    protected void startApp() {
        this.display = Display.getDisplay(this);
        // startApp runs again after a pause, so the game is created only once.
        if (this.canvas == null) {
            this.canvas = new DotcCanvas(this);
        }
        this.display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
