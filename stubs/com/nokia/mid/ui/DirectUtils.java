/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * getDirectGraphics wraps a MIDP 2.0 Graphics: 4444 ARGB pixels become an RGB image, and the Nokia
 * manipulation (flips, then a counter-clockwise rotation in degrees) becomes a Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0)
                    return;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // The format argument is ignored, so every pixel is read as 4444 ARGB.
                        // Nokia's drawPixels honours the format it is given.
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                                | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                Image img = Image.createRGBImage(argb, width, height, true);
                g.drawRegion(img, 0, 0, width, height, toTransform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int old = g.getColor();
                // The alpha byte is masked off, so the triangle is always drawn opaque. Nokia's
                // fillTriangle takes the colour as ARGB, including alpha.
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(old);
            }
        };
    }

    /** Flips first, then the counter-clockwise rotation, as one clockwise Sprite transform. */
    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int degrees = manipulation & 0x1fff;
        int clockwise = ((flipV ? 180 : 0) + 360 - degrees % 360) % 360;
        return (flipH != flipV ? MIRRORED : PLAIN)[clockwise / 90];
    }
}
