/*
 * Stand-in for Nokia's device API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Written from this game's callers: drawImage with a flip or rotation, handed on to MIDP 2.0's
 * drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            // Combined values, such as a flip ORed with a rotation, land here and draw unchanged
            // in this stub; Nokia's DirectGraphics applies them together.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
