/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members
 * that Widget and ChoiceBox call, drawn through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation: a flip flag or a counter-clockwise rotation in degrees. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
            case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
            case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
            default: transform = Sprite.TRANS_NONE; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
