// Stand-in for the Nokia UI API's DirectGraphics, drawing through MIDP 2.0 Graphics: quarter turns
// (counter-clockwise) and the flip bits through drawRegion, 4444 ARGB pixels through drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics
{
    /**
     * MIDP transform per quarter turn (rows) and flips (columns: none, 8192, 16384, both); the
     * image is turned first, then flipped.
     */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 6, 7, 4, 5, 3, 1, 2, 0, 5, 4, 7, 6};
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public final void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform = TRANSFORMS[(manipulation & 8191) / 90 % 4 * 4 + (manipulation >> 13 & 3)];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Only the 4444 ARGB format is read: each nibble is widened to a byte.
     */
    public final void drawPixels(
        short[] pixels, boolean transparency, int offset, int scanlength,
        int x, int y, int width, int height, int manipulation, int format)
    {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                rgb[row * width + col] = ((p & 0xF000) << 12 | (p & 0x0F00) << 8
                    | (p & 0x00F0) << 4 | (p & 0x000F)) * 17;
            }
        }
        if (manipulation == 0) {
            g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
        } else {
            drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT, manipulation);
        }
    }
}
