package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host and drives the canvas
 * it shows with the key codes a phone sends.
 */
public final class Game {

    public static final int TIMEOUT_MS = 30000;
    public static final int SOFT_RIGHT = -7;

    public static DotcCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    private Game() {
    }

    /** The running game, started and brought past the splash screens on first use. */
    public static synchronized DotcCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DOTC.DOTC_2"});
            waitFor(new Condition() {
                public boolean holds() {
                    return DotcCanvas.midlet != null && DotcCanvas.midlet.display != null
                        && DotcCanvas.midlet.display.getCurrent() instanceof DotcCanvas;
                }
            });
            canvas = (DotcCanvas) DotcCanvas.midlet.display.getCurrent();
            waitFor(new Condition() {
                public boolean holds() {
                    return DotcCanvas.screenState == 4;
                }
            });
        }
        return canvas;
    }

    public static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            boolean ok;
            Object lock = canvas != null ? (Object) canvas : Game.class;
            synchronized (lock) {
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

    /** Lets the given number of game ticks pass. */
    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            final int[] seen = new int[1];
            final Object before = new Object();
            waitFor(new Condition() {
                public boolean holds() {
                    return !DotcCanvas.repaintPending;
                }
            });
            waitFor(new Condition() {
                public boolean holds() {
                    return DotcCanvas.repaintPending;
                }
            });
        }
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

    /** Presses a game action, waits until the game has reached c, then lets go. */
    public static void press(int gameAction, Condition c) {
        int k = code(gameAction);
        down(k);
        waitFor(c);
        up(k);
    }

    /** Presses a game action for one tick. */
    public static void tap(int gameAction) {
        int k = code(gameAction);
        down(k);
        ticks(2);
        up(k);
    }

    public static void fire() {
        tap(Canvas.FIRE);
    }
}
