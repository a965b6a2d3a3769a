/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage draws the
 * whole image flipped and rotated through MIDP 2.0 Graphics.drawRegion. The manipulation adds
 * FLIP_HORIZONTAL (8192) or FLIP_VERTICAL (16384) to a counter-clockwise rotation of 0, 90, 180
 * or 270 degrees; the image is turned first, then flipped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int rotation = manipulation & 0x1ff;
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        // A vertical flip is a horizontal flip turned half way round.
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            rotation += 180;
        }
        int transform;
        // MIDP turns clockwise, so a counter-clockwise 90 is its 270.
        switch (rotation % 360) {
            case 90:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
                break;
            default:
                transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
