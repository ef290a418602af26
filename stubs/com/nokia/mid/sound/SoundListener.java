/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: only what the game
 * uses of it.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
