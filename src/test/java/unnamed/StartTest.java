/*
 * Launches the game and checks that the splash screens end in the main menu with continue marked 0
 * and the selection at 0. Game.waitFor polls state the game thread sets; hiding and showing the
 * canvas raises the pause overlay, which one FIRE press clears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensLeadToTheMainMenuWithContinueDisabled() {
        final DotcCanvas c = Game.launch();
        // Hidden and shown on the first splash screen, as by a call: fire closes the pause overlay.
        c.hideNotify();
        c.showNotify();
        assertTrue(DotcCanvas.pauseOverlay);
        Game.down(Game.code(Canvas.FIRE));
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !DotcCanvas.pauseOverlay;
            }
        });
        Game.up(Game.code(Canvas.FIRE));
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.screenState == 4;
            }
        });
        assertSame(GameText.mainMenuItems, c.menuItems);
        assertEquals("0", GameText.mainMenuItems[1][2]);
        assertEquals(0, DotcCanvas.menuSel);
    }
}
