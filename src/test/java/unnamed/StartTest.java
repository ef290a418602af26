package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensLeadToTheMainMenuWithContinueDisabled() {
        final DotcCanvas c = Game.launch();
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
