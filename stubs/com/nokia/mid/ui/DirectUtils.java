/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: draws through the MIDP 2.0
 * Graphics it is given. MicroEmulator's Graphics drops alpha, so an ARGB colour comes out opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(image, x, y, anchor);
                }
            }

            public void setARGBColor(int argbColor) {
                g.setColor(argbColor);
            }
        };
    }
}
