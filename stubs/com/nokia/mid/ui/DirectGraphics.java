// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): 4444 ARGB
// pixels drawn with Graphics.drawRGB and read from the image behind the Graphics, which
// MicroEmulator hands out through DisplayGraphics.getImage().
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Only manipulation 0 (none) is used.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * Unlike the Nokia class, this stub ignores manipulation and format: every short is read as
     * 4444 ARGB and drawn without flips or rotation.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int p = pixels[offset + row * scanlength + col];
                int colour = 0;
                for (int shift = 12; shift >= 0; shift -= 4)
                    colour = (colour << 8) | ((p >> shift) & 0xf) * 0x11;
                argb[row * width + col] = transparency ? colour : colour | 0xff000000;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }

    /**
     * format is ignored here too, so pixels always come back as 4444 ARGB.
     */
    public void getPixels(short[] pixels, int offset, int scanlength,
                          int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xf000)
                    | ((c >>> 12) & 0xf00) | ((c >>> 8) & 0xf0) | ((c >>> 4) & 0xf));
            }
        }
    }
}
