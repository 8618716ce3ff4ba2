/*
 * Shows six entries in turn, each a ship image with a line of text, and starts a round for the
 * chosen entry on FIRE. Left and up step back, right and down step forward, wrapping between 0 and
 * 5, and each step forces a full redraw and lights that side's arrow for a few paints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends Screen {

    public static int selectedIndex = 0;

    public static int leftArrowTimer;
    public static int rightArrowTimer;

    /**
     * Evaluates as (100 + contentTop) / 2, since + binds tighter than >>.
     */
    private static final int arrowX = 100 + contentTop >> 1;

    /**
     * -7 leaves and -6 acts as FIRE.
     */
    public void handleKey(int keyCode, int action) {
        switch (keyCode) {
            case -7:
                GameCanvas.switchScreen(GameCanvas.menuScreen);
                return;
            case -6:
                action = Canvas.FIRE;
                break;
        }
        switch (action) {
            case Canvas.LEFT:
            case Canvas.UP:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 5;
                }
                // The left arrow stays lit for three paints: drawArrows pre-decrements, seeing 3,
                // 2 and 1 before 0.
                leftArrowTimer = 4;
                fullRedraw = true;
                break;
            case Canvas.DOWN:
            case Canvas.RIGHT:
                selectedIndex++;
                if (selectedIndex >= 6) {
                    selectedIndex = 0;
                }
                rightArrowTimer = 4;
                fullRedraw = true;
                break;
            case Canvas.FIRE:
                // selectedIndex is static and onEnter keeps it, so the last entry viewed comes
                // back on the next visit.
                SeaGame.startRound(selectedIndex);
                break;
        }
    }

    public void onEnter(Screen from) {
        rightArrowTimer = 0;
        leftArrowTimer = 0;
    }

    public void drawArrows(Graphics g) {
        // A held key skips the decrement by short-circuit; otherwise the timer drops on every
        // paint, past zero, until a step back or onEnter resets it.
        if (leftHeld || --leftArrowTimer > 0) {
            drawImageClipped(g, MenuScreen.arrowImage, 3, arrowX, 0, 0, 8, 14);
        } else {
            drawImageClipped(g, MenuScreen.arrowImage, 3, arrowX, 8, 0, 8, 14);
        }
        if (rightHeld || --rightArrowTimer > 0) {
            drawImageClipped(g, MenuScreen.arrowImage, 117, arrowX, 24, 0, 8, 14);
        } else {
            drawImageClipped(g, MenuScreen.arrowImage, 117, arrowX, 16, 0, 8, 14);
        }
    }

    public void paint(Graphics g) {
        // With fullRedraw false only the arrows are repainted; screen switches and key handlers
        // set it true to force a full redraw.
        if (!fullRedraw) {
            drawArrows(g);
            return;
        }
        drawTopBar(g);
        drawShadowText(g, strings[30]);
        drawFooter(g, strings[37], strings[15]);
        drawArrows(g);
        resetClip(g);

        g.drawImage(SeaGame.shipImages[selectedIndex], 64, 100, Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0x00FFFFFF);
        g.setFont(smallFont);
        g.drawString(strings[31 + selectedIndex], 64, 104, Graphics.TOP | Graphics.HCENTER);
    }
}
