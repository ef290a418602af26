/*
 * Plays a tone-format byte sequence once through the Nokia Sound API and tracks whether playback
 * is running. A single Sound object is created on the first play, registered with this listener,
 * and reused afterwards. The stop callback and the play path both update one shared state field.
 * Before each new play, any running playback is stopped and the sound is re-initialised with the
 * data.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public class SoundPlayer implements SoundListener {
   
   /**
    * Stays null until the first playSound, so calling stop() before that does nothing.
    */
   private Sound sound = null;
   /**
    * Holds Sound.SOUND_PLAYING or Sound.SOUND_STOPPED. It is volatile so that a write made from
    * the listener callback is seen by the read in playSound.
    */
   private volatile int idle = Sound.SOUND_STOPPED;

   public void soundStateChanged(Sound sound, int event) {
      // Only the stop event from this instance's own Sound clears the state. Events from any other
      // Sound, and other event kinds, are ignored.
      if (sound == this.sound && event == Sound.SOUND_STOPPED) {
         this.setIdle(Sound.SOUND_STOPPED);
      }
   }

   private synchronized void setIdle(int value) {
      idle = value;
   }

   public void stop() {
      if (sound != null) {
         sound.stop();
      }
   }
   
   private void playSound(byte[] soundData) {
      try {
         if (sound == null) {
            sound = new Sound(soundData, Sound.FORMAT_TONE);
            sound.setSoundListener(this);
         }
         // A running tone is stopped before init replaces its data.
         if (idle == Sound.SOUND_PLAYING) {
            sound.stop();
         }
         // Runs on every call, so on the first call the data given to the constructor is
         // initialised a second time. play(1) then plays the sequence once.
         sound.init(soundData, Sound.FORMAT_TONE);
         sound.play(1);
         this.setIdle(Sound.SOUND_PLAYING);
      } 
      catch (Exception e) {
         // On any failure the state falls back to stopped, so the next call does not try to stop a
         // sound that never started.
         this.setIdle(Sound.SOUND_STOPPED);
      }
   }
   
   /**
    * Tone-format data passed unchanged to the Sound by playTheme.
    */
   public byte[] soundData = {
         2, 74, 58, 64, 4, 1, -1, 24, -125, 77, 52, -61, 117, 52, -108, -107, 105, 86, 22, -87, 84,
         -109, 105, 22, -96, -37, 77, 52, -85, 77, 48, -43, 77, 36, -45, 77, 48, -35, 77, 37, 37, 90, 85, -123, -86,
         85, 36, -30, 70, 40, 55, 19, 81, 73, 56, -111, -118, 13, -60, -44, 74, -76, -45, 13, 84, -46, 77, 16, -124,
         8, 80, -83, 73, -44, -107, 73, -44, -79, 10, -60, -76, 76, 68, -45, 77, 48, -35, 77, 36, -61, 76, 48, -59,
         76, 36, -45, 77, 48, -35, 77, 85, 36, 106, 90, -90, -86, 90, -90, -86, -94, 53, 45, 84, -107, 105, 86, 22,
         -87, 90, -104, -86, -120, -43, 37, 106, 106, -91, 106, 110, -90, -86, 78, 37, -94, 70, 37, -94, -125, 113,
         73, 104, -96, -44, 82, 90, 36, -102, 73, -120, 37, 82, 85, 43, 83, 85, 37, 82, -75, 53, 84, -107, -87, -86,
         -96, -45, 77, 48, -35, 82, 90, -92, 106, 90, -86, 35, 84, -106, -87, -86, -88, -115, 75, 85, 37, 90, 85,
         -123, -86, -94, -75, 73, -118, -88, -115, 82, 86, -90, -86, 86, -90, -22, 106, -92, -30, 90, 36, 98, 90, 40,
         55, 20, -106, -118, 13, 69, 37, -94, 105, 40, 37, 82, -75, 53, 82, -75, 53, 84, -110, -87, 90, -102, -87,
         102, 26, -87, 58, -102, -87, 58, 18, -95, 58, 18, -95, 58, 18, -95, 54, -106, -87, -118, -102, -87, -74,
         -88, -99, 82, 90, -86, 39, 82, -43, 73, 104, -107, -119, 104, -104, -118, 13, 52, -45, 13, -44, -44, 77, 68,
         -36, 82, 70, 37, 98, 90, 38, 16, 66, -124, 40, -94, 53, 73, -86, -101, -87, -86, -104, -87, 106, -106, 97,
         -86, -109, -87, -86, -109, -95, 42, 19, -95, 42, 19, -95, 42, 19, 98, 10, -44, -99, 73, 84, -99, 73, -75,
         36, -22, -126, -43, 73, 58, -101, -86, 11, 53, 37, -94, 98, 37, -102, 89, -123, -86, 90, 40, 53, 19, 113, 0};

   /**
    * Each call restarts the theme from the beginning and plays it once.
    */
   public void playTheme() {
      this.playSound(soundData);
   }
   
   

}
