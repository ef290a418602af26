/*
 * Plays tournaments from campaign entry 3: three won jousts for fame, a joust for land against
 * side 1 with a staked county, and the refusals. setUp gives the player 20 gold and seeds the dice
 * with 3; joust holds lance keys until menuState reaches 9 for a strike or 6 for a miss, and
 * landAgainstSideOne sets up the map and the menus a land bout needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class TournamentTest {

    private DotcCanvas c;
    /**
     * A county beside the player's home, his second county in the land bouts.
     */
    private int next;

    @Before
    public void inACampaign() {
        c = Game.start();
        Game.newCampaign();
        next = Game.neighbourOf(c.homeNode[0]);
        c.gold[0] = 20;
        Dice.seed(3);
    }

    /** Rides one bout: the lance held low and left strikes, held right it misses. */
    private static void joust(boolean strike) {
        Game.fire();
        assertEquals(4, DotcCanvas.menuState);
        // LEFT with DOWN strikes; RIGHT alone misses.
        int[] keys = strike ? new int[] {Canvas.LEFT, Canvas.DOWN} : new int[] {Canvas.RIGHT};
        for (int i = 0; i < keys.length; i++) {
            Game.down(Game.code(keys[i]));
        }
        Game.until(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.menuState == 9 || DotcCanvas.menuState == 6;
            }
        });
        Game.up(Game.code(keys[0]));
        assertEquals(strike ? 9 : 6, DotcCanvas.menuState);
    }

    @Test
    public void joustsForFameWinFriarFavourAndThreeWinsMakeAChampion() {
        Game.choose(3);
        // Entering costs 5 gold: 20 - 5 = 15.
        assertEquals(15, c.gold[0]);
        assertEquals(2, DotcCanvas.subState);
        assertTrue(Game.shows("Ashby to"));
        Game.fire();
        assertEquals(1, DotcCanvas.menuState);
        assertEquals(5, DotcCanvas.opponentCount);
        for (int bout = 0; bout < 3; bout++) {
            Game.fire();
            assertEquals(7, DotcCanvas.menuState);
            assertTrue(Game.shows("for fame."));
            joust(true);
            Game.fire();
        }
        // After three strikes for fame: friarFavour 5, score 60, and menuState 5 names him
        // champion.
        assertEquals(5, DotcCanvas.friarFavour);
        assertEquals(60, c.score);
        assertEquals(5, DotcCanvas.menuState);
        Game.step();
        assertTrue(Game.shows("champion."));
        Game.fire();
        assertTrue(DotcCanvas.subState != 2);
    }

    /**
     * Each side holding two counties, opens the tournament against side 1 for land and stakes a
     * county of his. Returns that county.
     */
    private int landAgainstSideOne() {
        // stake borders side 1's home; with it his and next the player's, each side holds two
        // counties, which the land offer needs.
        int stake = Game.neighbourOf(c.homeNode[1]);
        synchronized (c) {
            DotcCanvas.owner[next] = 0;
            DotcCanvas.owner[stake] = 1;
        }
        Game.choose(3);
        Game.fire();
        Game.fire();
        // menuState 2 asks land or fame; Land opens the map pick at menuState 3.
        assertEquals(2, DotcCanvas.menuState);
        assertTrue(Game.shows("land or fame?"));
        assertTrue(Game.shows("< Land >"));
        Game.fire();
        assertEquals(3, DotcCanvas.menuState);
        Game.cursorTo(stake);
        Game.fire();
        assertEquals(7, DotcCanvas.menuState);
        return stake;
    }

    @Test
    public void aStrikeForLandWinsTheCountyAndAMissForFameLosesFriarFavour() {
        int stake = landAgainstSideOne();
        assertEquals(stake, DotcCanvas.targetNode);
        // bestNode is the player's county at stake, next.
        assertEquals(next, DotcCanvas.bestNode);
        joust(true);
        // The strike hands stake to the player.
        assertEquals(0, DotcCanvas.owner[stake]);
        Game.fire();

        // Side 1 has jousted; side 2 holds one county, so only fame is at stake.
        assertEquals(1, DotcCanvas.menuState);
        assertEquals(2, DotcCanvas.opponentSides[0]);
        Game.fire();
        assertEquals(7, DotcCanvas.menuState);
        joust(false);
        assertEquals(2, DotcCanvas.friarFavour);
        Game.step();
        assertTrue(Game.shows("tournament."));
    }

    @Test
    public void aMissForLandLosesThePlayersBestCounty() {
        int stake = landAgainstSideOne();
        joust(false);
        // The miss hands next to side 1, and stake stays his.
        assertEquals(1, DotcCanvas.owner[next]);
        assertEquals(1, DotcCanvas.owner[stake]);
        Game.fire();
        assertTrue(DotcCanvas.subState != 2);
    }

    @Test
    public void refusedWithoutGoldOrTooSoonAfterTheLast() {
        // turnDelay 1 marks the last tournament as too recent: subState 4 refuses and the 20 gold
        // is kept.
        DotcCanvas.turnDelay = 1;
        Game.choose(3);
        assertEquals(4, DotcCanvas.subState);
        assertTrue(Game.shows("a tournament!"));
        assertEquals(20, c.gold[0]);
        Game.fire();

        c.gold[0] = 4;
        Game.step();
        // With 4 gold the tournament entry reads 0, as for raiding.
        assertEquals("0", GameText.campaignMenuItems[3][2]);
        // Moving (empty army), the tournament and raiding (too little gold) are skipped.
        Game.select(1);
        Game.tap(Canvas.DOWN);
        // DOWN from entry 1 therefore lands on 5.
        assertEquals(5, DotcCanvas.menuSel);
    }
}
