package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host and drives the canvas
 * it shows with the key codes a phone sends. After launch the game's ticker is held (paused) and
 * the tests step it themselves, one updateState and one paint per tick, so that counts of ticks
 * are exact.
 */
public final class Game {

    public static final int SOFT_RIGHT = -7;
    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_STEPS = 5000;

    public static DotcCanvas canvas;
    /** What the last paint drew, one string per drawString. */
    public static final Vector drawn = new Vector();

    public interface Condition {
        boolean holds();
    }

    private Game() {
    }

    /** Starts the MIDlet and returns the canvas it shows, with its own ticker running. */
    public static synchronized DotcCanvas launch() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DOTC.DOTC_2"});
        waitFor(new Condition() {
            public boolean holds() {
                return DotcCanvas.midlet != null && DotcCanvas.midlet.display != null
                    && DotcCanvas.midlet.display.getCurrent() instanceof DotcCanvas;
            }
        });
        canvas = (DotcCanvas) DotcCanvas.midlet.display.getCurrent();
        return canvas;
    }

    /** The running game at its main menu, its ticker held for the test to step. */
    public static synchronized DotcCanvas start() {
        if (canvas == null) {
            launch();
        }
        // Holds the ticker again should showNotify have restarted it.
        synchronized (canvas) {
            DotcCanvas.paused = true;
        }
        while (DotcCanvas.screenState < 4) {
            tap(Canvas.FIRE);
        }
        return canvas;
    }

    /** Waits on the live ticker until c holds. */
    public static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            boolean ok;
            synchronized (canvas != null ? (Object) canvas : Game.class) {
                ok = c.holds();
            }
            if (ok) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One tick as the ticker runs it: the game logic, then the paint it asks for. */
    public static void step() {
        synchronized (canvas) {
            canvas.updateState();
            drawn.removeAllElements();
            canvas.paintScreen(new Recorder());
        }
    }

    public static void steps(int n) {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** Steps until c holds. */
    public static void until(Condition c) {
        for (int i = 0; i < MAX_STEPS; i++) {
            synchronized (canvas) {
                if (c.holds()) {
                    return;
                }
            }
            step();
        }
        throw new AssertionError("the game never reached the expected state");
    }

    /** Steps until the campaign reaches the given subState. */
    public static void untilSubState(final int s) {
        until(new Condition() {
            public boolean holds() {
                return DotcCanvas.subState == s;
            }
        });
    }

    public static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public static void down(int code) {
        synchronized (canvas) {
            canvas.keyPressed(code);
        }
    }

    public static void up(int code) {
        synchronized (canvas) {
            canvas.keyReleased(code);
        }
    }

    /** Holds a game action for the given number of ticks. */
    public static void hold(int gameAction, int ticks) {
        down(code(gameAction));
        steps(ticks);
        up(code(gameAction));
    }

    /** Presses and lets go of a game action within one tick. */
    public static void tap(int gameAction) {
        hold(gameAction, 1);
    }

    public static void fire() {
        tap(Canvas.FIRE);
    }

    /** Moves the menu selection down to the given row. */
    public static void select(int row) {
        for (int i = 0; i < 20 && DotcCanvas.menuSel != row; i++) {
            tap(Canvas.DOWN);
        }
        if (DotcCanvas.menuSel != row) {
            throw new AssertionError("row " + row + " cannot be selected");
        }
    }

    /** Picks a row of the menu on screen. */
    public static void choose(int row) {
        select(row);
        fire();
    }

    /** Moves the map cursor to a county by the shortest way the cursor keys allow. */
    public static void cursorTo(int node) {
        int[] actions = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
        int[] via = new int[18];
        int[] prev = new int[18];
        java.util.Arrays.fill(prev, -2);
        int[] queue = new int[18];
        int head = 0;
        int tail = 0;
        queue[tail++] = DotcCanvas.cursorNode;
        prev[DotcCanvas.cursorNode] = -1;
        while (head < tail) {
            int n = queue[head++];
            for (int d = 0; d < 4; d++) {
                int m = DotcCanvas.moveTable[n][d];
                if (m >= 0 && prev[m] == -2) {
                    prev[m] = n;
                    via[m] = d;
                    queue[tail++] = m;
                }
            }
        }
        Vector path = new Vector();
        for (int n = node; prev[n] != -1; n = prev[n]) {
            path.insertElementAt(new Integer(actions[via[n]]), 0);
        }
        for (int i = 0; i < path.size(); i++) {
            tap(((Integer) path.elementAt(i)).intValue());
        }
        if (DotcCanvas.cursorNode != node) {
            throw new AssertionError("cursor did not reach county " + node);
        }
    }

    /** A county beside the given one that is no side's home. */
    public static int neighbourOf(int node) {
        for (int n = 0; n < 18; n++) {
            boolean home = false;
            for (int s = 0; s < 6; s++) {
                home |= canvas.homeNode[s] == n;
            }
            for (int k = 0; k < 8 && !home; k++) {
                if (DotcCanvas.adjacency[n][k] == node) {
                    return n;
                }
            }
        }
        throw new AssertionError("no free neighbour of " + node);
    }

    /** Whether the last paint drew this string. */
    public static boolean shows(String s) {
        return drawn.contains(s);
    }

    /** Back to the main menu from wherever a test left the game. */
    public static void toMainMenu() {
        synchronized (canvas) {
            DotcCanvas.pauseOverlay = false;
            DotcCanvas.screenState = 4;
            canvas.menuItems = GameText.mainMenuItems;
            canvas.updateMenuBounds();
            DotcCanvas.keys = 0;
        }
        step();
    }

    /** Starts a new campaign from the main menu and stops at the campaign menu. */
    public static void newCampaign() {
        toMainMenu();
        choose(0);
        if (DotcCanvas.screenState == 8) {
            tap(Canvas.UP);
            fire();
        }
        fire();
        fire();
        if (DotcCanvas.subState != 1) {
            throw new AssertionError("no campaign menu");
        }
    }

    /** A Graphics that keeps the strings drawn and draws nothing. */
    static final class Recorder extends Graphics {
        public void setFont(Font font) {
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void fillArc(int x, int y, int w, int h, int start, int arc) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            drawn.addElement(s);
        }
    }
}
