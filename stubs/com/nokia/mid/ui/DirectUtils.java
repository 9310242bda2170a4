/*
 * Stand-in for Nokia's device API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Written from this game's callers and handed on to MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable w x h image filled with the colour (MIDP 2.0 mutable images are opaque). */
    public static Image createImage(int w, int h, int argb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // Nokia's createImage keeps the alpha byte; this stub masks it off.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }
}
