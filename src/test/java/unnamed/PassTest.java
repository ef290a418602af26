/*
 * Ends the player's turn with campaign entry 7 and follows the pass that comes after: the lords
 * move and may attack, besiege, challenge or raid, events strike, and the month's end pays income
 * and turns the date. Each test begins a new campaign; most call onlyLords so only the named lords
 * act, then fix the dice with Dice.seed or Dice.script, whose draws follow the order the comments
 * list. Game.untilSubState runs the game on to the screen each step checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PassTest {

    private DotcCanvas c;
    /**
     * The player's home county, taken once the campaign exists.
     */
    private int home;

    @Before
    public void inACampaign() {
        c = Game.start();
        Game.newCampaign();
        home = c.homeNode[0];
    }

    /**
     * The player holds every county but the homes of the given lords, and castles stand
     * everywhere, so lords without a catapult attack nobody.
     */
    private void onlyLords(int[] lords) {
        // The map is rewritten under the canvas's lock, so code that locks the canvas sees it
        // whole.
        synchronized (c) {
            for (int n = 0; n < 18; n++) {
                DotcCanvas.owner[n] = 0;
                DotcCanvas.hasCastle[n] = true;
            }
            // Sides 1 to 5 start with no gold; the player's, at index 0, is kept.
            for (int s = 1; s < 6; s++) {
                c.gold[s] = 0;
            }
            for (int i = 0; i < lords.length; i++) {
                DotcCanvas.owner[c.homeNode[lords[i]]] = lords[i];
            }
        }
    }

    /**
     * Sums nodeValues over the counties side 0 owns, the amount the month's end is expected to
     * pay.
     */
    private int income() {
        int sum = 0;
        for (int n = 0; n < 18; n++) {
            if (DotcCanvas.owner[n] == 0) {
                sum += DotcCanvas.nodeValues[n];
            }
        }
        return sum;
    }

    @Test
    public void theLordsMoveThenTheBannerPaysIncomeAndTurnsTheMonth() {
        Dice.seed(5);
        int[] land = new int[6];
        for (int s = 1; s < 6; s++) {
            land[s] = c.countOwned(s);
        }
        int gold = c.gold[0];
        Game.choose(7);
        // subState 26 comes after the lords have moved and before the pay, so land is compared and
        // income measured there.
        Game.untilSubState(26);
        boolean grew = false;
        for (int s = 1; s < 6; s++) {
            grew |= c.countOwned(s) > land[s];
        }
        assertTrue(grew);
        int pay = income();
        Game.untilSubState(43);
        assertEquals(gold + pay, c.gold[0]);
        // month counts from 0: April was 3, so 4 is May, as the screen then shows; the player's
        // actions are back to 3.
        assertEquals(4, DotcCanvas.month);
        assertEquals(1149, DotcCanvas.year);
        assertEquals(3, c.actions[0]);
        Game.step();
        assertTrue(Game.shows("May 1149"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
    }

    @Test
    public void theYearTurnsAfterDecember() {
        onlyLords(new int[] {3});
        // December is month 11; the pass sets 0 and adds one to the year.
        DotcCanvas.month = 11;
        // Purchase, pickSide, then 5s for no event, no challenge and no raid.
        Dice.script(new int[] {0, 0, 5, 5, 5});
        Game.choose(7);
        Game.untilSubState(43);
        assertEquals(0, DotcCanvas.month);
        assertEquals(1150, DotcCanvas.year);
    }

    /** Side 3's knights, in his army and at home, where his turn shares them out. */
    private int lordKnights() {
        return c.armies[3][2] + DotcCanvas.garrison[c.homeNode[3]][2];
    }

    @Test
    public void eventsDoWhatTheySay() {
        onlyLords(new int[] {3});
        // One catapult for the player, which only event 3 takes away.
        c.armies[0][3] = 1;
        int[] screen = {35, 36, 37, 38};
        String[] line = {"your income.", "from France", "from Germany", "engines."};
        for (int e = 0; e < 4; e++) {
            int knights = c.armies[0][2];
            int lordKnights = lordKnights();
            int gold = c.gold[0];
            // The lord's purchase, pickSide, the event roll, the event, the lord it picks (for the
            // knights from France), then no challenge and no raid.
            Dice.script(e == 1 ? new int[] {0, 0, 0, e, 0, 5, 5} : new int[] {0, 0, 0, e, 5, 5});
            Game.choose(7);
            Game.untilSubState(screen[e]);
            Game.step();
            assertTrue(Game.shows(line[e]));
            Game.fire();
            Game.untilSubState(43);
            // Event 0 pays half the income by a shift, so income 31 gives 15; the other events pay
            // it whole.
            assertEquals(e == 0 ? gold + (income() >> 1) : gold + income(), c.gold[0]);
            assertEquals(e == 1 ? lordKnights + 3 : lordKnights, lordKnights());
            assertEquals(e == 2 ? knights + 3 : knights, c.armies[0][2]);
            assertEquals(e == 3 ? 0 : 1, c.armies[0][3]);
            Game.fire();
        }
    }

    @Test
    public void anArmyOnLandThePlayerLostIsSentHome() {
        onlyLords(new int[] {3});
        // The army stands on a county side 3 now holds, so the pass sends it back home.
        int lost = Game.neighbourOf(home);
        DotcCanvas.owner[lost] = 3;
        c.pos[0] = lost;
        Dice.seed(2);
        Game.choose(7);
        Game.untilSubState(30);
        assertTrue(Game.shows("been sent home"));
        Game.fire();
        assertEquals(home, c.pos[0]);
        Game.untilSubState(26);
    }

    @Test
    public void thePlayerDefendsHisCountyAgainstALord() {
        onlyLords(new int[] {3});
        // Only target lacks a castle, so it is the one county side 3 can attack; he brings 5 men
        // against 40 defenders.
        final int target = Game.neighbourOf(c.homeNode[3]);
        synchronized (c) {
            DotcCanvas.hasCastle[target] = false;
            DotcCanvas.garrison[target][0] = 40;
            c.armies[3][0] = 5;
            c.pos[0] = home;
        }
        Dice.seed(4);
        Game.choose(7);
        Game.untilSubState(29);
        assertEquals(target, DotcCanvas.battleNode);
        assertEquals(3, DotcCanvas.battleSide[0]);
        assertTrue(DotcCanvas.inBattle);
        assertTrue(Game.shows("is attacked"));
        Game.fire();
        Game.tap(Canvas.DOWN);
        // DOWN then fire picks the next move, stored as 2 in battleMove[1].
        Game.fire();
        assertEquals(2, DotcCanvas.battleMove[1]);
        Game.until(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.battlePhase == 3;
            }
        });
        // Result 2 keeps the county with side 0; the score ends at 50.
        assertEquals(2, DotcCanvas.battleResult);
        assertEquals(0, DotcCanvas.owner[target]);
        Game.steps(40);
        Game.fire();
        assertEquals(28, DotcCanvas.subState);
        assertEquals(50, c.score);
    }

    @Test
    public void aLordsSiegeReportsTheDamageThatLeftTheCastlesStrength() {
        // The luck roll 3 gives a castle at full strength (luck 4), 0 the weakest (luck 1).
        int[] roll = {3, 0};
        String[] damage = {"no", "massive"};
        for (int i = 0; i < 2; i++) {
            // A new campaign each round, so nothing from the first siege carries into the second.
            Game.newCampaign();
            onlyLords(new int[] {3});
            // His turn keeps half his catapults in the army.
            c.armies[3][3] = 2;
            // The lord's purchase, his target, the castle's luck.
            Dice.script(new int[] {0, 0, roll[i]});
            Game.choose(7);
            Game.untilSubState(29);
            assertEquals(roll[i] + 1, DotcCanvas.luck);
            Game.fire();
            // Fire opens subState 20, the siege report, whose wording follows luck.
            assertEquals(20, DotcCanvas.subState);
            Game.step();
            assertTrue(Game.shows("They did"));
            assertTrue(Game.shows(damage[i]));
        }
    }

    @Test
    public void aLordsChallengeCallsThePlayerToTheTournament() {
        onlyLords(new int[] {3});
        c.gold[3] = 60;
        Dice.script(new int[] {0, 0, 5, 0, 0});
        Game.choose(7);
        Game.untilSubState(2);
        // From 60 gold, side 3 ends at 40 plus his home county's value.
        assertEquals(40 + DotcCanvas.nodeValues[c.homeNode[3]], c.gold[3]);
        // menuState 10 is the summons; fire goes on to menuState 1, where TournamentTest's
        // tournaments also begin.
        assertEquals(10, DotcCanvas.menuState);
        Game.step();
        assertTrue(Game.shows("requires your"));
        Game.fire();
        assertEquals(1, DotcCanvas.menuState);
    }

    @Test
    public void rescuingAKidnappedLadyHandsOverHerLordsLand() {
        onlyLords(new int[] {1, 3});
        c.gold[0] = 5;
        // A second county for side 1 shows that the rescue hands over all his land, not only his
        // home.
        int extra = Game.neighbourOf(c.homeNode[1]);
        DotcCanvas.owner[extra] = 1;
        // Two purchases, pickSide, no event, no challenge, a raid, its raider, its victim, the lady.
        Dice.script(new int[] {0, 0, 0, 5, 5, 0, 0, 0, 1});
        Game.choose(7);
        Game.untilSubState(3);
        // phaseKind 7 is the kidnap offer; Yes leads to the raid at phaseKind 1 and then to the
        // duel.
        assertEquals(7, DotcCanvas.phaseKind);
        Game.step();
        assertTrue(Game.shows("has kidnapped"));
        assertTrue(Game.shows("Katharine"));
        assertTrue(Game.shows("< Yes >"));
        Game.fire();
        assertEquals(1, DotcCanvas.phaseKind);
        RaidTest.duel();
        assertEquals(6, DotcCanvas.phaseKind);
        Game.step();
        assertTrue(Game.shows("You rescue"));
        assertTrue(Game.shows("Katharine."));
        assertEquals(0, c.countOwned(1));
        assertEquals(0, DotcCanvas.owner[extra]);
        Game.fire();
        assertEquals(27, DotcCanvas.subState);
    }
}
