/*
 * Goes through the main menu's screens, high scores, credits, about and help, and checks pausing
 * by the right soft key and by hiding the canvas. Each test starts at the main menu with the
 * ticker held, except the last, which lets the game's own ticker run and holds it again before it
 * ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private DotcCanvas c;

    @Before
    public void atMainMenu() {
        c = Game.start();
        Game.toMainMenu();
    }

    @Test
    public void hiScoresShowStoredNamesAndZeroPaddedScores() {
        // Row 3 shows the stored table: names as stored and scores padded to six digits, 100 as
        // "000100".
        Game.choose(3);
        assertEquals(11, DotcCanvas.screenState);
        Game.step();
        assertTrue(Game.shows("nas"));
        assertTrue(Game.shows("000100"));
        assertTrue(Game.shows("jas"));
        assertTrue(Game.shows("000005"));
        Game.fire();
        assertEquals(4, DotcCanvas.screenState);
    }

    @Test
    public void creditsScrollToTheirEndAndReturn() {
        Game.choose(4);
        assertEquals(6, DotcCanvas.screenState);
        assertTrue(Game.shows("@ Copyright"));
        int before = DotcCanvas.scrollPos;
        Game.step();
        assertTrue(DotcCanvas.scrollPos > before);
        // The credits move on each tick and leave by themselves for screen 4 with textDone set.
        Game.until(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.screenState != 6;
            }
        });
        assertEquals(4, DotcCanvas.screenState);
        assertTrue(DotcCanvas.textDone);
    }

    @Test
    public void aboutScrollsAndFireReturns() {
        Game.choose(6);
        assertEquals(9, DotcCanvas.screenState);
        assertTrue(Game.shows("Produced by"));
        Game.steps(5);
        assertEquals(9, DotcCanvas.screenState);
        Game.fire();
        assertEquals(4, DotcCanvas.screenState);
    }

    @Test
    public void helpPagesScrollWithinBoundsAndReturn() {
        Game.choose(5);
        assertEquals(12, DotcCanvas.screenState);
        Game.choose(0);
        assertEquals(13, DotcCanvas.screenState);
        assertEquals(0, DotcCanvas.selectedIdx);
        assertTrue(Game.shows("Use 2 & 8"));
        // 20 ticks of UP end at scrollPos 16, the top bound.
        Game.hold(Canvas.UP, 20);
        assertEquals(16, DotcCanvas.scrollPos);
        Game.hold(Canvas.DOWN, 80);
        // Twelve lines of 10 px stop with three lines left on screen.
        assertEquals(-90, DotcCanvas.scrollPos);
        Game.fire();
        assertEquals(12, DotcCanvas.screenState);
        Game.choose(9);
        assertEquals(4, DotcCanvas.screenState);
    }

    @Test
    public void softKeyPausesAndStopsTheThemeAndFireResumes() throws Exception {
        // The theme plays first so the test can see the soft key stop it and fire start it again.
        c.sound.playTheme();
        // SOFT_RIGHT is sent as a raw key code, since the soft key has no game action.
        Game.down(Game.SOFT_RIGHT);
        Game.up(Game.SOFT_RIGHT);
        assertTrue(DotcCanvas.pauseOverlay);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_STOPPED, Sounds.state(c));
        Game.step();
        assertTrue(Game.shows("PAUSED"));
        Game.fire();
        assertFalse(DotcCanvas.pauseOverlay);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, Sounds.state(c));
    }

    @Test
    public void hidingTheCanvasStopsTheTickerAndShowingItResumesPaused() {
        // Run on the game's own ticker for this one.
        synchronized (c) {
            DotcCanvas.paused = false;
        }
        // Showing another screen hides the canvas, and the game sets paused; showing the canvas
        // again restarts the ticker with the pause overlay up.
        DotcCanvas.midlet.display.setCurrent(new Form("other"));
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.paused;
            }
        });
        DotcCanvas.midlet.display.setCurrent(c);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !DotcCanvas.paused && DotcCanvas.pauseOverlay;
            }
        });
        // The live ticker reads the held key, so FIRE stays down until the overlay clears.
        Game.down(Game.code(Canvas.FIRE));
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !DotcCanvas.pauseOverlay;
            }
        });
        Game.up(Game.code(Canvas.FIRE));
        // Holds the ticker again so later tests can step it by hand.
        synchronized (c) {
            DotcCanvas.paused = true;
        }
    }
}
