/*
 * Part of the Nokia UI API stand-in: DirectGraphics drawn through MIDP's Graphics, as an RGB image
 * with alpha, so that the pixels blend and keep to the clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GraphicsDirectGraphics implements DirectGraphics {
   private final Graphics g;

   GraphicsDirectGraphics(Graphics g) {
      this.g = g;
   }

   /**
    * The format argument is ignored and every pixel is read as 4444, and only the two flip bits of
    * manipulation are applied, unlike the Nokia API, which also rotates by 90, 180 or 270.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
      int[] argb = new int[width * height];
      for (int row = 0; row < height; ++row) {
         for (int col = 0; col < width; ++col) {
            int p = pixels[offset + row * scanlength + col];
            int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
            int destCol = (manipulation & 8192) != 0 ? width - 1 - col : col;
            int destRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
            argb[destRow * width + destCol] = alpha << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
         }
      }
      g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
   }

   public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
      int left = Math.min(x1, Math.min(x2, x3));
      int top = Math.min(y1, Math.min(y2, y3));
      int width = Math.max(x1, Math.max(x2, x3)) - left + 1;
      int height = Math.max(y1, Math.max(y2, y3)) - top + 1;
      int[][] edges = {{x1, y1, x2, y2}, {x2, y2, x3, y3}, {x3, y3, x1, y1}};
      int[] argb = new int[width * height];
      for (int y = top; y < top + height; ++y) {
         int from = Integer.MAX_VALUE;
         int to = Integer.MIN_VALUE;
         for (int i = 0; i < 3; ++i) {
            int[] e = edges[i];
            if (y < Math.min(e[1], e[3]) || y > Math.max(e[1], e[3])) {
               continue;
            }
            int xa = e[1] == e[3] ? e[0] : e[0] + (y - e[1]) * (e[2] - e[0]) / (e[3] - e[1]);
            int xb = e[1] == e[3] ? e[2] : xa;
            from = Math.min(from, Math.min(xa, xb));
            to = Math.max(to, Math.max(xa, xb));
         }
         for (int x = from; x <= to; ++x) {
            argb[(y - top) * width + x - left] = argbColor;
         }
      }
      g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
   }
}
