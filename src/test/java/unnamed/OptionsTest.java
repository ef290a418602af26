/*
 * Cycles difficulty, toggles sound and leaves through the main menu, then builds a second
 * DotcCanvas on the same midlet and checks that it reads back difficulty 0 and sound off, so the
 * settings outlive the first canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void difficultyCyclesSoundTogglesAndMainMenuSavesThem() throws Exception {
        DotcCanvas c = Game.start();
        Game.choose(2);
        assertEquals(10, DotcCanvas.screenState);
        Game.step();
        assertEquals(true, Game.shows("Normal"));

        Game.fire();
        // Fire raises difficulty and wraps from 2, Hard, to 0, Easy.
        assertEquals(2, c.difficulty);
        assertEquals("Hard", GameText.optionsMenuItems[0][1]);
        Game.fire();
        assertEquals(0, c.difficulty);
        assertEquals("Easy", GameText.optionsMenuItems[0][1]);

        // Sounds.state reads the theme's state by reflection; it plays until sound is switched
        // off.
        assertEquals(Sound.SOUND_PLAYING, Sounds.state(c));
        Game.choose(1);
        assertEquals(0, DotcCanvas.soundOn);
        assertEquals(Sound.SOUND_STOPPED, Sounds.state(c));
        Game.fire();
        assertEquals(1, DotcCanvas.soundOn);
        assertEquals(Sound.SOUND_PLAYING, Sounds.state(c));
        // A third press leaves sound off, the value the new canvas must load.
        Game.fire();
        assertEquals("OFF", GameText.optionsMenuItems[1][1]);

        Game.choose(2);
        assertEquals(4, DotcCanvas.screenState);

        // A new canvas, as after a restart, reads the settings back.
        DotcCanvas fresh = new DotcCanvas(DotcCanvas.midlet);
        assertNotSame(c, fresh);
        Game.canvas = fresh;
        while (DotcCanvas.screenState != 4) {
            Game.fire();
        }
        assertEquals(0, fresh.difficulty);
        assertEquals(0, DotcCanvas.soundOn);
    }
}
