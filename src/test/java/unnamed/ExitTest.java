/*
 * Checks the main menu's row 7: it opens screen 7 with row 1 selected, fire there returns to the
 * menu, and UP then fire leaves the emulator running a MIDlet other than the game's.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() {
        Game.start();
        Game.choose(7);
        assertEquals(7, DotcCanvas.screenState);
        assertEquals(1, DotcCanvas.menuSel);
        Game.fire();
        assertEquals(4, DotcCanvas.screenState);

        Game.choose(7);
        Game.tap(javax.microedition.lcdui.Canvas.UP);
        assertEquals(0, DotcCanvas.menuSel);
        Game.fire();
        assertNotSame(DotcCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
