// Stand-in for the Nokia UI API's DirectUtils (not served by any registry).
// MicroEmulator's mutable images hold no alpha: createImage fills the image with an opaque
// colour, and a fully transparent colour leaves it blank white, so that the black text
// drawn on it stays readable.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xffffff);
            g.fillRect(0, 0, width, height);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
