/*
 * Covers the campaign's save, exit, victory and defeat paths: a campaign saved at one subState and
 * read back by Continue, the exit row, a win that asks for a name and writes the high-score
 * record, and the loss of the home castle. The canvas and its fields are static and shared, so
 * each test edits them under its lock, then reads them back through the menus, the name form and
 * the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class CampaignTest {

    private static DotcCanvas c;

    @Before
    public void inACampaign() {
        c = Game.start();
        Game.newCampaign();
    }

    @Test
    public void continueReadsTheSavedCampaignBack() {
        // far is a county other than home: 3 when home is 0, else 0.
        int far = c.homeNode[0] == 0 ? 3 : 0;
        synchronized (c) {
            c.gold[0] = 77;
            DotcCanvas.owner[far] = 0;
            DotcCanvas.garrison[far][2] = 9;
            DotcCanvas.hasCastle[far] = true;
            DotcCanvas.month = 11;
            DotcCanvas.year = 1151;
            c.score = 120;
            DotcCanvas.subState = 43;
        }
        // Fire at subState 43 saves the campaign and returns to menu 1.
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
        // Set to other values so the asserts below can only pass by reading the saved record back.
        synchronized (c) {
            c.gold[0] = 1;
            DotcCanvas.owner[far] = -1;
            DotcCanvas.garrison[far][2] = 0;
            DotcCanvas.hasCastle[far] = false;
            DotcCanvas.month = 0;
            DotcCanvas.year = 0;
            c.score = 0;
        }
        Game.toMainMenu();
        // Row 1 of the main menu restores screen 5 and subState 43 with every field set before;
        // the next tick draws "December 1151" from month 11.
        Game.choose(1);
        assertEquals(5, DotcCanvas.screenState);
        assertEquals(43, DotcCanvas.subState);
        assertEquals(77, c.gold[0]);
        assertEquals(0, DotcCanvas.owner[far]);
        assertEquals(9, DotcCanvas.garrison[far][2]);
        assertTrue(DotcCanvas.hasCastle[far]);
        assertEquals(1151, DotcCanvas.year);
        assertEquals(120, c.score);
        Game.step();
        assertTrue(Game.shows("December 1151"));
        Game.fire();
        assertEquals(1, DotcCanvas.subState);
    }

    @Test
    public void exitFromTheCampaignMenuReturnsToTheMainMenu() {
        // Row 8 of the campaign menu leads to screen 4 with the main menu items shown.
        Game.choose(8);
        assertEquals(4, DotcCanvas.screenState);
        assertSame(GameText.mainMenuItems, c.menuItems);
    }

    @Test
    public void victoryAsksForTheNameAndStoresTheScore() throws Exception {
        synchronized (c) {
            // Side 0 owns all 18 counties, so stepping after row 7 reaches subState 19 and "peace.
            // THE END.".
            for (int n = 0; n < 18; n++) {
                DotcCanvas.owner[n] = 0;
            }
            c.score = 300;
        }
        Game.choose(7);
        Game.untilSubState(19);
        assertTrue(Game.shows("peace. THE END."));
        Game.fire();
        assertEquals(4, DotcCanvas.screenState);
        // The name Form replaces the canvas some time after fire, so the test polls the live
        // display.
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return DotcCanvas.midlet.display.getCurrent() == c.form;
            }
        });

        c.nameField.setString("ZED");
        // okCommand is private, so reflection fetches it to call commandAction as the OK key
        // would.
        Field ok = DotcCanvas.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        synchronized (c) {
            c.commandAction((Command) ok.get(c), c.form);
        }
        assertEquals(11, DotcCanvas.screenState);
        // Back on the canvas, showNotify restarts the ticker behind the pause overlay.
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !DotcCanvas.paused;
            }
        });
        // 300 goes first and pushes the stored 100 down to second place; the record holds each
        // entry as a six-digit score and then the name.
        assertEquals(300, DotcCanvas.scoreTable[0]);
        assertEquals("ZED", DotcCanvas.nameTable[0]);
        assertEquals(100, DotcCanvas.scoreTable[1]);
        RecordStore rs = RecordStore.openRecordStore("dotcset.sav", false);
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals("000300ZED000100nas", new String(record, 0, 18));
        assertEquals("0", GameText.mainMenuItems[1][2]);
    }

    @Test
    public void losingTheHomeCastleEndsTheCampaign() {
        final int home = c.homeNode[0];
        synchronized (c) {
            // Side 3 holds every other county and has a catapult, so the home is its only target.
            for (int n = 0; n < 18; n++) {
                DotcCanvas.owner[n] = n == home ? 0 : 3;
            }
            for (int t = 0; t < 4; t++) {
                DotcCanvas.garrison[home][t] = 0;
                c.armies[0][t] = 0;
            }
            c.armies[3][0] = 30;
            c.armies[3][3] = 1;
            c.score = 0;
        }
        // Ending the turn lets side 3 attack home; at subState 29 the battle stands at phase 5,
        // the phase an empty county opens at, and fire gives home to side 3 at subState 18.
        Game.choose(7);
        Game.untilSubState(29);
        assertEquals(home, DotcCanvas.battleNode);
        assertEquals(5, DotcCanvas.battlePhase);
        Game.fire();
        assertEquals(18, DotcCanvas.subState);
        assertEquals(3, DotcCanvas.owner[home]);
        Game.step();
        assertTrue(Game.shows("Your men fought"));
        Game.fire();
        // The loss ends on screen 11, where row 3 of the main menu shows the high scores.
        assertEquals(11, DotcCanvas.screenState);
        assertEquals("0", GameText.mainMenuItems[1][2]);
    }
}
