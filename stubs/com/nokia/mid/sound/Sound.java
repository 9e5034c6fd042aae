/*
 * Device stand-in for the Nokia UI API's Sound, which no registry serves: the emulator has no tone
 * player, so a tune is silent. It counts as playing (state 0) from play until stop, or until as
 * many 10 ms ticks have passed as the tune has bytes, times the loop count.
 */
package com.nokia.mid.sound;

public class Sound {
   private final byte[] data;
   private long endTime;

   public Sound(byte[] data, int type) {
      this.data = data;
   }

   public void play(int loop) {
      endTime = System.currentTimeMillis() + 10L * data.length * Math.max(loop, 1);
   }

   public void stop() {
      endTime = 0L;
   }

   /** 0 while playing, 1 when stopped. */
   public int getState() {
      return System.currentTimeMillis() < endTime ? 0 : 1;
   }
}
