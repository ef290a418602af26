/*
 * Drives a fresh campaign through the campaign menu rows with the Game helpers and checks the
 * counters, states and drawn strings each row leaves: buying troops against gold, moving men
 * between army and garrison, marching across counties, reading the map and the friar row. JUnit
 * runs the setup before each test; home is side 0's home county and next a county beside it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ArmyTest {

    private DotcCanvas c;
    private int home;
    private int next;

    @Before
    public void inACampaign() {
        // Game.start launches the MIDlet only on its first call, so every test gets the same
        // canvas and its static fields, and then opens a new campaign from the main menu.
        c = Game.start();
        Game.newCampaign();
        home = c.homeNode[0];
        // neighbourOf skips every side's home, so next is a plain county whose adjacency list
        // holds home.
        next = Game.neighbourOf(home);
    }

    @Test
    public void buyingAtTheRowsPriceWithHoldAccelerationWithinTheGold() {
        c.gold[0] = 100;
        Game.choose(0);
        assertEquals(12, DotcCanvas.subState);
        // One tap moves one unit and costs the row's price: row 0 takes 1 gold, so 100 becomes 99,
        // and LEFT gives it back.
        Game.tap(Canvas.RIGHT);
        assertEquals(1, DotcCanvas.bought[0]);
        assertEquals(99, c.gold[0]);
        Game.tap(Canvas.LEFT);
        assertEquals(0, DotcCanvas.bought[0]);
        assertEquals(100, c.gold[0]);

        // One, a pause, then 1, 2 and 5 a tick: 1 + 5 + 20 + 30 in 25 ticks.
        Game.hold(Canvas.RIGHT, 25);
        // 56 units at 1 gold each leave 100 - 56 = 44.
        assertEquals(56, DotcCanvas.bought[0]);
        assertEquals(44, c.gold[0]);

        // Row 2 costs 8 a unit: 44 gold covers five (40) with 4 left, so the hold ends at 5, and
        // the LEFT refund of 8 brings the gold to 12.
        Game.select(2);
        Game.hold(Canvas.RIGHT, 25);
        assertEquals(5, DotcCanvas.bought[2]);
        assertEquals(4, c.gold[0]);
        Game.tap(Canvas.LEFT);
        assertEquals(4, DotcCanvas.bought[2]);
        assertEquals(12, c.gold[0]);

        int soldiers = DotcCanvas.garrison[home][0];
        // Row 5 closes the purchase at subState 1 and adds the bought units to the home garrison:
        // 56 more soldiers in column 0, and column 2 at 4.
        Game.choose(5);
        assertEquals(1, DotcCanvas.subState);
        assertEquals(soldiers + 56, DotcCanvas.garrison[home][0]);
        assertEquals(4, DotcCanvas.garrison[home][2]);
    }

    @Test
    public void castleRowBuildsOnOwnLandWithoutACastleOnly() {
        c.gold[0] = 45;
        DotcCanvas.owner[next] = 0;
        Game.choose(0);
        // On the home county the castle row opens at 21; fire there gives 24 and a second fire
        // returns to 12, taking no gold, as the later drop from 45 to 25 shows.
        Game.choose(4);
        assertEquals(21, DotcCanvas.subState);
        Game.fire();
        assertEquals(24, DotcCanvas.subState);
        Game.fire();
        assertEquals(12, DotcCanvas.subState);

        Game.choose(4);
        Game.cursorTo(next);
        // Firing on next, now side 0's, builds there: hasCastle turns true, 20 gold goes, and the
        // state is 23.
        Game.fire();
        assertEquals(23, DotcCanvas.subState);
        assertTrue(DotcCanvas.hasCastle[next]);
        assertEquals(25, c.gold[0]);
        Game.fire();

        Game.choose(4);
        // A neutral county.
        Game.cursorTo(Game.neighbourOf(next));
        Game.fire();
        assertEquals(24, DotcCanvas.subState);
        Game.fire();

        // 19 gold is below the 20 a castle took above, so the row goes straight to 22, draws a
        // message with "treasure to", and leaves the gold at 19.
        c.gold[0] = 19;
        Game.choose(4);
        assertEquals(22, DotcCanvas.subState);
        Game.step();
        assertTrue(Game.shows("treasure to"));
        assertEquals(19, c.gold[0]);
    }

    @Test
    public void transferMovesTroopsOnOwnLandAndSendsAnEmptyArmyHome() {
        // Row 1 opens subState 11 on the home county; each RIGHT tap moves one soldier from the
        // garrison of 15 into army 0, and LEFT moves it back.
        Game.choose(1);
        assertEquals(11, DotcCanvas.subState);
        Game.tap(Canvas.RIGHT);
        assertEquals(1, c.armies[0][0]);
        assertEquals(14, DotcCanvas.garrison[home][0]);
        Game.tap(Canvas.LEFT);
        assertEquals(0, c.armies[0][0]);
        assertEquals(15, DotcCanvas.garrison[home][0]);
        Game.choose(4);
        assertEquals(1, DotcCanvas.subState);

        // With the army standing on next before the test gives it to side 0, the row only draws
        // "transfer men" and fire returns to the menu.
        c.pos[0] = next;
        Game.choose(1);
        assertTrue(Game.shows("transfer men"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);

        // Once next is side 0's the transfer opens there; closing it with no soldiers moved asks
        // "home county?", and fire sends the army to home.
        DotcCanvas.owner[next] = 0;
        Game.choose(1);
        Game.choose(4);
        assertEquals(11, DotcCanvas.subState);
        assertTrue(Game.shows("home county?"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
        assertEquals(home, c.pos[0]);
    }

    @Test
    public void moveFollowsNeighboursAndCostsActions() {
        // Written under the canvas lock, as Game's helpers do, so no tick runs between the two
        // writes.
        synchronized (c) {
            c.armies[0][0] = 5;
            DotcCanvas.owner[next] = 0;
        }
        Game.choose(2);
        assertEquals(13, DotcCanvas.subState);
        assertEquals(home, DotcCanvas.cursorNode);
        // The cursor follows moveTable; index 2 is DOWN, matching the UP, RIGHT, DOWN, LEFT order
        // Game.cursorTo uses.
        Game.tap(Canvas.DOWN);
        assertEquals(DotcCanvas.moveTable[home][2], DotcCanvas.cursorNode);

        // far is the lowest-numbered county that is not home and whose adjacency list lacks home;
        // marching there gives subState 44, and fire returns to 1.
        int far = 0;
        while (far == home || isNeighbour(far, home)) {
            far++;
        }
        Game.cursorTo(far);
        Game.fire();
        assertEquals(44, DotcCanvas.subState);
        Game.fire();
        assertEquals(1, DotcCanvas.subState);

        Game.choose(2);
        // Marching to next moves the army there, leaves actions at 2 and keeps the cursor screen
        // (13) open.
        Game.cursorTo(next);
        Game.fire();
        Game.step();
        assertEquals(13, DotcCanvas.subState);
        assertEquals(next, c.pos[0]);
        assertEquals(2, c.actions[0]);

        // homeNode[3] is side 3's home; marching onto it from a county beside it that side 0 holds
        // stops at 15 with "a catapult!" drawn, and fire returns to the cursor.
        int enemyCastle = c.homeNode[3];
        c.pos[0] = Game.neighbourOf(enemyCastle);
        DotcCanvas.owner[c.pos[0]] = 0;
        Game.cursorTo(enemyCastle);
        Game.fire();
        Game.step();
        assertEquals(15, DotcCanvas.subState);
        assertTrue(Game.shows("a catapult!"));
        Game.fire();
        assertEquals(13, DotcCanvas.subState);

        // With actions at 0 the march ends at subState 7 with "exhausted and" drawn, and fire goes
        // back to menu 1.
        c.actions[0] = 0;
        Game.cursorTo(home);
        Game.fire();
        Game.step();
        assertEquals(7, DotcCanvas.subState);
        assertTrue(Game.shows("exhausted and"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
    }

    private static boolean isNeighbour(int a, int b) {
        // Scans the eight adjacency slots of a for b.
        for (int k = 0; k < 8; k++) {
            if (DotcCanvas.adjacency[a][k] == b) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void readMapShowsTheMapUntilFire() {
        // Row 5 keeps subState 9 through ticks and leaves it only on fire.
        Game.choose(5);
        assertEquals(9, DotcCanvas.subState);
        Game.steps(3);
        assertEquals(9, DotcCanvas.subState);
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
    }

    @Test
    public void friarHelpsOnceAMonthWhileHisFavourLastsAndJoinsTheNextAttack() {
        // Row 6 opens 25 with friarFavour 2 and friarSeen set; after a tick item 6's third field
        // reads "0", and one DOWN from row 5 lands on 7, skipping row 6.
        Game.choose(6);
        assertEquals(25, DotcCanvas.subState);
        assertEquals(2, DotcCanvas.friarFavour);
        assertTrue(DotcCanvas.friarSeen);
        Game.fire();
        Game.step();
        assertEquals("0", GameText.campaignMenuItems[6][2]);
        Game.select(5);
        Game.tap(Canvas.DOWN);
        assertEquals(7, DotcCanvas.menuSel);

        // His men join the next attack: half the soldiers.
        synchronized (c) {
            c.armies[0][0] = 30;
            DotcCanvas.garrison[next][0] = 2;
        }
        Game.choose(2);
        Game.cursorTo(next);
        Game.fire();
        Game.step();
        assertEquals(5, DotcCanvas.subState);
        Game.fire();
        assertEquals(4, DotcCanvas.battlePhase);
        // 30 soldiers plus the friar's 15, half of 30, give 45 in battleStats[0][0], with "sent
        // 15" drawn at battlePhase 4.
        assertEquals(45, DotcCanvas.battleStats[0][0]);
        assertTrue(Game.shows("sent 15"));

        // Clearing friarSeen and the favour and redoing the menu bounds brings row 6 back;
        // choosing it now gives 32 and leaves friarSeen false.
        synchronized (c) {
            DotcCanvas.friarSeen = false;
            DotcCanvas.friarFavour = 0;
            DotcCanvas.subState = 1;
            c.updateMenuBounds();
        }
        Game.choose(6);
        assertEquals(32, DotcCanvas.subState);
        assertFalse(DotcCanvas.friarSeen);
    }
}
