/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two members the
 * game calls. GraphicsDirectGraphics draws them.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
   /** Format 4444: 4 bits each of alpha, red, green, blue. Manipulation 8192 flips left-right, 16384 top-bottom. */
   void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

   /** Fills the triangle in an ARGB colour, blended by its alpha. */
   void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
