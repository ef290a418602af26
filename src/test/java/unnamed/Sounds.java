package unnamed;

import java.lang.reflect.Field;

/** Reads the state SoundPlayer keeps of its theme, as the sound's listener last set it. */
final class Sounds {

    private Sounds() {
    }

    static int state(DotcCanvas c) throws Exception {
        Field idle = SoundPlayer.class.getDeclaredField("idle");
        idle.setAccessible(true);
        return idle.getInt(c.sound);
    }
}
