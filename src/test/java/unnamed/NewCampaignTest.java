/*
 * Checks what a new campaign sets up: the intro pages and first save, the side kinds each
 * difficulty picks with the player's name on his kind, and neutral garrisons reset from a previous
 * campaign. The tests share DotcCanvas's static fields within one JVM, hence the fixed name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first test needs the empty store of a new JVM.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewCampaignTest {

    @Test
    public void campaignIntroLeadsToSummaryAndMenuSavesAndNewWithASaveAsksFirst() {
        DotcCanvas c = Game.start();
        Game.choose(0);
        // Main menu entry 0 opens screen 5 at subState 42, the page whose text starts with In the
        // year.
        assertEquals(5, DotcCanvas.screenState);
        assertEquals(42, DotcCanvas.subState);
        assertTrue(Game.shows("In the year"));
        Game.fire();
        assertEquals(43, DotcCanvas.subState);
        Game.step();
        assertTrue(Game.shows("April 1149"));
        // Normal gives the player kind 3, which takes the player's name.
        assertEquals(3, c.kindTable[0]);
        assertEquals("Robin", GameText.characterNamesShort[c.kindTable[0]]);
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
        // Reaching subState 1 has left a save that loadGame(true) reads back.
        assertTrue(c.loadGame(true));

        Game.choose(8);
        assertEquals(4, DotcCanvas.screenState);
        assertEquals("1", GameText.mainMenuItems[1][2]);
        Game.choose(0);
        // With a save present, entry 0 first opens screen 8 at selection 1; firing there returns
        // to the main menu and keeps the save.
        assertEquals(8, DotcCanvas.screenState);
        assertEquals(1, DotcCanvas.menuSel);
        Game.fire();
        assertEquals(4, DotcCanvas.screenState);
        assertEquals("1", GameText.mainMenuItems[1][2]);
        assertTrue(c.loadGame(true));

        Game.choose(0);
        Game.tap(Canvas.UP);
        Game.fire();
        assertEquals(42, DotcCanvas.subState);
    }

    @Test
    public void difficultyDecidesTheKindsAndThePlayersName() {
        DotcCanvas c = Game.start();
        // Row d gives sides 0 to 2 their kinds for difficulty d: at d = 1, side 0 gets 3, side 1
        // gets 0 and side 2 gets 2.
        int[][] kinds = {{2, 3, 1}, {3, 0, 2}, {0, 1, 2}};
        for (int d = 0; d < 3; d++) {
            c.difficulty = d;
            Game.newCampaign();
            for (int s = 0; s < 3; s++) {
                assertEquals(kinds[d][s], c.kindTable[s]);
            }
            for (int s = 3; s < 6; s++) {
                assertTrue(c.kindTable[s] >= 4);
            }
            assertEquals("Robin", GameText.characterNamesShort[c.kindTable[0]]);
            assertEquals("Robin of Locksley", GameText.characterNamesLong[c.kindTable[0]]);
        }
    }

    @Test
    public void neutralCountiesOfASecondCampaignHoldOnlyTheirNeutralGarrison() {
        Game.start();
        Game.newCampaign();
        // What the last campaign left: troops of every type in every county.
        for (int n = 0; n < 18; n++) {
            for (int t = 0; t < 4; t++) {
                DotcCanvas.garrison[n][t] = 7;
            }
        }
        Game.newCampaign();
        for (int n = 0; n < 18; n++) {
            // A negative owner marks a county no side holds: its type 0 must equal its
            // neutralGarrison, and types 1 to 3 must be back to 0 from the 7s written above.
            if (DotcCanvas.owner[n] < 0) {
                assertEquals(DotcCanvas.neutralGarrison[n], DotcCanvas.garrison[n][0]);
                for (int t = 1; t < 4; t++) {
                    assertEquals(0, DotcCanvas.garrison[n][t]);
                }
            }
        }
    }
}
