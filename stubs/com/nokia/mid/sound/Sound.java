/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: only what the game
 * uses of it. The phone's tone player is a device, so this one makes no sound: it keeps the
 * state a player would be in and tells its listener when it stops.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * Loads a sequence to play; there is nothing to load into here.
     */
    public void init(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the loaded sequence; loop is how many times it plays.
     */
    public void play(int loop) {
        this.state = SOUND_PLAYING;
    }

    public void stop() {
        if (this.state == SOUND_PLAYING) {
            this.state = SOUND_STOPPED;
            if (this.listener != null) {
                this.listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}
