/*
 * Plays battles opened from the campaign and checks how they end: who owns the county, where
 * armies stand, what is left of them and the score. Setup opens a campaign and gives the game a
 * Random seeded with 7, so each run rolls the same. attack marches side 0's army onto a county,
 * untilPhase steps ticks until battlePhase reaches a value, and closeResult waits out the result
 * page; tests set armies and garrisons under the canvas lock before attacking.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

    private DotcCanvas c;
    private int home;
    private int next;

    @Before
    public void inACampaign() {
        c = Game.start();
        Game.newCampaign();
        home = c.homeNode[0];
        next = Game.neighbourOf(home);
        Dice.seed(7);
    }

    private void army(int soldiers, int knights, int catapults) {
        // Sets army columns 0, 2 and 3 under the canvas lock; column 1 keeps its value.
        synchronized (c) {
            c.armies[0][0] = soldiers;
            c.armies[0][2] = knights;
            c.armies[0][3] = catapults;
        }
    }

    /** Marches the army from where it stands onto a county and opens the battle. */
    private void attack(int node) {
        // choose(2) opens the cursor on the army's county; the tick after fire plays the march and
        // opens the battle.
        Game.choose(2);
        Game.cursorTo(node);
        Game.fire();
        Game.step();
    }

    /**
     * Game.until steps at most MAX_STEPS ticks and fails if the phase never comes.
     */
    private static void untilPhase(final int phase) {
        Game.until(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.battlePhase == phase;
            }
        });
    }

    /** Waits out the result page and closes it. */
    private static void closeResult() {
        // Phase 3 comes before the page can be closed; 40 more ticks pass before fire is sent.
        untilPhase(3);
        Game.steps(40);
        Game.fire();
    }

    @Test
    public void theWinnerHoldsTheCountyWithItsSurvivorsAndScores() {
        // 40 soldiers and 20 knights meet 6 soldiers; DOWN then fire picks battleMove 2 for side
        // 0, and the seeded rolls end at battleResult 1.
        army(40, 20, 0);
        DotcCanvas.garrison[next][0] = 6;
        attack(next);
        assertEquals(5, DotcCanvas.subState);
        assertTrue(Game.shows("You attack the"));
        Game.fire();
        assertEquals(1, DotcCanvas.battlePhase);
        Game.tap(Canvas.DOWN);
        Game.fire();
        assertEquals(2, DotcCanvas.battleMove[0]);
        untilPhase(3);
        assertEquals(1, DotcCanvas.battleResult);
        // After the win next is side 0's, the army stands on it with its four columns equal to
        // battleStats[0], and the score is 50; closing the page leads to subState 27.
        assertEquals(0, DotcCanvas.owner[next]);
        assertEquals(next, c.pos[0]);
        for (int t = 0; t < 4; t++) {
            assertEquals(DotcCanvas.battleStats[0][t], c.armies[0][t]);
        }
        assertEquals(50, c.score);
        Game.steps(40);
        assertTrue(Game.shows("Victory!"));
        Game.fire();
        assertEquals(27, DotcCanvas.subState);
    }

    @Test
    public void retreatLosesTheBattleAndTheScoreStopsAtZero() {
        // UP then fire picks move 0, and battleResult 2 comes at phase 2 with "Retreat!" drawn.
        army(10, 0, 0);
        c.score = 10;
        DotcCanvas.garrison[next][0] = 6;
        attack(next);
        Game.fire();
        Game.tap(Canvas.UP);
        Game.fire();
        assertEquals(0, DotcCanvas.battleMove[0]);
        untilPhase(2);
        assertEquals(2, DotcCanvas.battleResult);
        Game.step();
        assertTrue(Game.shows("Retreat!"));
        closeResult();
        // The loss leaves next unowned (-1) with its 6 soldiers, sends the army home with
        // battleStats[0][0] soldiers, and the score ends at 0 from 10.
        assertEquals(-1, DotcCanvas.owner[next]);
        assertEquals(6, DotcCanvas.garrison[next][0]);
        assertEquals(home, c.pos[0]);
        assertEquals(DotcCanvas.battleStats[0][0], c.armies[0][0]);
        assertEquals(0, c.score);
    }

    /**
     * The side that defends next in the lord retreat tests.
     */
    private static final int LORD = 3;

    /**
     * Side 3 holds the county with a garrison and, when army is more than 0, his army on it. The
     * player attacks and he retreats. Returns his home garrison of soldiers before the battle.
     */
    private int lordRetreats(int garrison, int army) {
        army(60, 30, 0);
        synchronized (c) {
            // Side 3 owns next; when army is above 0, side 3's army is put on next with that many
            // soldiers.
            DotcCanvas.owner[next] = LORD;
            DotcCanvas.garrison[next][0] = garrison;
            if (army > 0) {
                c.pos[LORD] = next;
                c.armies[LORD][0] = army;
            }
        }
        // Read before the battle so a test can measure what the retreat adds to side 3's home
        // garrison.
        int atHome = DotcCanvas.garrison[c.homeNode[LORD]][0];
        attack(next);
        // The first fire leaves the opening page; the second picks side 0's move with the
        // selection where it opens.
        Game.fire();
        Game.fire();
        untilPhase(2);
        // The defender takes move 0, the move that made side 0 retreat above, and next passes to
        // side 0.
        assertEquals(0, DotcCanvas.battleMove[1]);
        Game.step();
        assertTrue(Game.shows("Enemy retreats!"));
        untilPhase(3);
        assertEquals(0, DotcCanvas.owner[next]);
        return atHome;
    }

    @Test
    public void aLordThatRetreatsBanksItsSurvivorsAtHome() {
        // With only a garrison of 5, the survivors in battleStats[1][0] are added to side 3's home
        // garrison.
        int atHome = lordRetreats(5, 0);
        assertEquals(atHome + DotcCanvas.battleStats[1][0], DotcCanvas.garrison[c.homeNode[LORD]][0]);
    }

    @Test
    public void aLordsArmyThatRetreatsFromTheCountyComesHomeOnce() {
        // With no garrison and a 10-soldier army, that army goes home with battleStats[1][0]
        // soldiers and the home garrison keeps its count, so the survivors are not added twice.
        int atHome = lordRetreats(0, 10);
        assertEquals(c.homeNode[LORD], c.pos[LORD]);
        assertEquals(DotcCanvas.battleStats[1][0], c.armies[LORD][0]);
        assertEquals(atHome, DotcCanvas.garrison[c.homeNode[LORD]][0]);
    }

    @Test
    public void undefendedLandIsTakenOnFire() {
        // A county with no soldiers opens at battlePhase 5 with "It had no" drawn; ownership
        // changes only on fire, which puts the army of 5 there at subState 27.
        army(5, 0, 0);
        DotcCanvas.garrison[next][0] = 0;
        attack(next);
        assertEquals(5, DotcCanvas.battlePhase);
        assertTrue(Game.shows("It had no"));
        Game.step();
        assertEquals(-1, DotcCanvas.owner[next]);
        Game.fire();
        assertEquals(0, DotcCanvas.owner[next]);
        assertEquals(next, c.pos[0]);
        assertEquals(5, c.armies[0][0]);
        assertEquals(27, DotcCanvas.subState);
    }

    @Test
    public void siegeShotsSetTheDefendersLuckAndTakingAHomeTakesAllHisLand() {
        final int lord = 4;
        // castle is side 4's home county.
        int castle = c.homeNode[lord];
        int extra = Game.neighbourOf(castle);
        synchronized (c) {
            DotcCanvas.owner[extra] = lord;
            c.pos[0] = Game.neighbourOf(castle);
            DotcCanvas.owner[c.pos[0]] = 0;
        }
        // 100 knights and one catapult against a home county open a siege at subState 20 instead
        // of the battle.
        army(0, 100, 1);
        attack(castle);
        assertEquals(20, DotcCanvas.subState);
        assertTrue(Game.shows("You lay siege to"));
        Game.fire();
        // Held fire: the first tick arms the shot, each further tick adds one power.
        int[] held = {8, 8, 2, 8, 14, 8};
        // Outcome each shot must give, read once minigameState reaches 5: the eight-tick holds
        // give 0, the two-tick hold -1, the fourteen-tick hold 1.
        int[] outcome = {0, 0, -1, 0, 1, 0};
        for (int i = 0; i < 6; i++) {
            Game.hold(Canvas.FIRE, held[i]);
            Game.until(new Game.Condition() {
                public boolean holds() {
                    return DotcCanvas.minigameState == 5;
                }
            });
            assertEquals(outcome[i], DotcCanvas.outcome);
            Game.fire();
        }
        // After six shots minigameState is 6, streak 4 and the score 40; leaving the siege sets
        // luck to 2 and opens the battle at subState 5.
        assertEquals(6, DotcCanvas.minigameState);
        assertEquals(4, DotcCanvas.streak);
        assertEquals(40, c.score);
        Game.step();
        assertTrue(Game.shows("lots of"));
        Game.fire();
        assertEquals(5, DotcCanvas.subState);
        assertEquals(2, DotcCanvas.luck);

        Game.fire();
        untilPhase(3);
        // Taking the home castle leaves side 4 owning no county.
        assertEquals(1, DotcCanvas.battleResult);
        assertEquals(0, DotcCanvas.owner[castle]);
        assertEquals(0, DotcCanvas.owner[extra]);
        assertEquals(0, c.countOwned(lord));
    }

    @Test
    public void seekPassageMovesWithoutABattleUntilThePlayerAttacks() {
        // next belongs to side 1 with 3 soldiers; marching there asks "Seek Passage?" at 16, and
        // fire moves the army onto next with no battle, side 1 still owning it and actions at 2.
        army(20, 0, 0);
        synchronized (c) {
            DotcCanvas.owner[next] = 1;
            DotcCanvas.garrison[next][0] = 3;
        }
        attack(next);
        assertEquals(16, DotcCanvas.subState);
        assertTrue(Game.shows("Seek Passage?"));
        Game.fire();
        assertEquals(13, DotcCanvas.subState);
        assertEquals(next, c.pos[0]);
        assertEquals(1, DotcCanvas.owner[next]);
        assertEquals(2, c.actions[0]);

        // Back home and marching again asks once more; DOWN then fire refuses passage and opens
        // the battle at 5, after which offersPassage[1] is false and offersPassage[2] true.
        Game.cursorTo(home);
        Game.fire();
        Game.step();
        Game.choose(2);
        Game.cursorTo(next);
        Game.fire();
        Game.step();
        assertEquals(16, DotcCanvas.subState);
        Game.tap(Canvas.DOWN);
        Game.fire();
        assertEquals(5, DotcCanvas.subState);
        assertFalse(c.offersPassage[1]);
        assertTrue(c.offersPassage[2]);
    }

    @Test
    public void anAiSideDrawsItsTacticByItsOwnClass() {
        // Kind 3's class, side 3's 2 soldiers and an unowned county 6 with 4 soldiers are set and
        // the battle started under the lock, so no tick runs in between.
        int node = 6;
        synchronized (c) {
            // Kind 3 fights as class 1, where slot 0 would stand for class 3.
            c.kindTable[3] = 3;
            c.sideClass[3] = DotcCanvas.kindClasses[3];
            c.armies[3][0] = 2;
            DotcCanvas.owner[node] = -1;
            DotcCanvas.garrison[node][0] = 4;
            c.startBattle(node, 3, 1);
            // Class 1 takes its second choice on 50..79, class 3 its first.
            Dice.script(new int[] {60});
            c.computeBattle();
        }
        // The scripted 60 reaches random(max) as itself, giving rankOrder[0][0] 1 and
        // battleMove[0] 2.
        assertEquals(1, DotcCanvas.rankOrder[0][0]);
        assertEquals(2, DotcCanvas.battleMove[0]);
    }
}
