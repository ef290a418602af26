package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensLeadToTheMainMenuWithContinueDisabled() {
        DotcCanvas c = Game.start();
        assertEquals(4, DotcCanvas.screenState);
        assertSame(GameText.mainMenuItems, c.menuItems);
        assertEquals("0", GameText.mainMenuItems[1][2]);
        assertEquals(0, DotcCanvas.menuSel);
    }
}
