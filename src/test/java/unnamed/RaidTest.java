/*
 * Raids a lord's castle through campaign entry 4 and checks the duel's two outcomes and the
 * refused raids. Each test starts a new campaign with dice seed 11; raid picks the county with the
 * map cursor and duel plays the guard fight, which PassTest's rescue reuses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class RaidTest {

    private DotcCanvas c;

    @Before
    public void inACampaign() {
        c = Game.start();
        Game.newCampaign();
        Dice.seed(11);
    }

    /** Opens the raid on the map and picks a county. */
    private void raid(int node) {
        Game.choose(4);
        // An opened raid waits at subState 3, phaseKind 0, for a county.
        assertEquals(3, DotcCanvas.subState);
        assertEquals(0, DotcCanvas.phaseKind);
        Game.cursorTo(node);
        Game.fire();
    }

    /**
     * Fights the guard: walks up, lunges whenever he is in reach, and walks off past the right
     * edge once his strength is gone.
     */
    static void duel() {
        Game.fire();
        assertEquals(2, DotcCanvas.phaseKind);
        while (DotcCanvas.phaseKind == 2) {
            // FIRE is released each frame, so each lunge is a new press.
            Game.up(Game.code(Canvas.FIRE));
            int gap = Game.canvas.xPos - Game.canvas.ptX;
            // Out of strength or more than 15 apart it walks right; 8 to 15 apart it lunges;
            // closer than 8 it stands.
            if (Game.canvas.barWidth <= 0 || gap > 15) {
                Game.down(Game.code(Canvas.RIGHT));
            } else if (gap >= 8) {
                Game.down(Game.code(Canvas.FIRE));
            }
            Game.step();
        }
        Game.up(Game.code(Canvas.FIRE));
    }

    @Test
    public void winningTheDuelTakesTheLordsGold() {
        int lord = 4;
        c.gold[lord] = 33;
        c.gold[0] = 6;
        // The Friar's men make the raider last longer.
        Game.choose(6);
        Game.fire();
        raid(c.homeNode[lord]);
        assertEquals(1, DotcCanvas.phaseKind);
        assertEquals(lord, DotcCanvas.raidSide);
        assertTrue(Game.shows("castle walls..."));
        duel();
        assertEquals(4, DotcCanvas.phaseKind);
        assertEquals(0, c.gold[lord]);
        // The win takes all the lord's gold: 6 + 33 = 39.
        assertEquals(39, c.gold[0]);
        Game.step();
        assertTrue(Game.shows("33 gold."));
        Game.fire();
        assertEquals(27, DotcCanvas.subState);
    }

    @Test
    public void losingTheDuelGivesAwayThePlayersGold() {
        int lord = 5;
        c.gold[lord] = 2;
        c.gold[0] = 9;
        raid(c.homeNode[lord]);
        // The duel starts and no key is pressed, so the player loses it.
        Game.fire();
        Game.until(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.phaseKind != 2;
            }
        });
        assertEquals(3, DotcCanvas.phaseKind);
        assertEquals(0, c.gold[0]);
        // The player's 9 gold goes to the lord: 2 + 9 = 11.
        assertEquals(11, c.gold[lord]);
        Game.step();
        assertTrue(Game.shows("9 gold"));
        assertTrue(Game.shows("ransom of"));
    }

    @Test
    public void onlyAnotherLordsCastleCanBeRaided() {
        c.gold[0] = 5;
        raid(Game.neighbourOf(c.homeNode[0]));
        // subState 45 refuses a county with no castle; fire returns to subState 1.
        assertEquals(45, DotcCanvas.subState);
        assertTrue(Game.shows("No castle to"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);

        // A castle that both sides left stands on a county no lord holds.
        int lordless = Game.neighbourOf(c.homeNode[0]);
        DotcCanvas.hasCastle[lordless] = true;
        raid(lordless);
        assertEquals(45, DotcCanvas.subState);
        assertTrue(Game.shows("No castle to"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);

        raid(c.homeNode[0]);
        assertEquals(45, DotcCanvas.subState);
        assertTrue(Game.shows("own castle."));
        Game.fire();
        // A refused raid costs nothing: gold stays 5.
        assertEquals(5, c.gold[0]);

        c.gold[0] = 4;
        Game.step();
        // At 4 gold a step marks the raid entry 0; with 5 the raids above went ahead.
        assertEquals("0", GameText.campaignMenuItems[4][2]);
    }
}
