/*
 * Abstract base for the game's 128x128 screens, with static helpers that all screens share.
 * Subclasses override paint, handleKey, update and the enter/leave hooks, and setState makes a
 * screen current while setting GameCanvas.showWait. Static fields hold layout metrics derived from
 * system font heights, the held-direction flags, the loaded string table and a single RecordStore
 * handle used by the persistence helpers. Options are stored as a two-byte record in "sea_opt":
 * saveOptions rewrites the store from scratch, and loadOptions reads it back through readRecord,
 * then closes it in a finally block.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class Screen {

    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int mediumFontHeight = mediumFont.getHeight();
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int smallFontHeight = smallFont.getHeight();

    public static final int titleHeight = mediumFontHeight + 2;
    public static final int statusHeight = smallFontHeight + 2;
    public static final int smallFontHalfHeight = smallFontHeight / 2;

    /**
     * Title height plus a gap and a one-pixel rule. Example: a medium font height of 14 gives
     * titleHeight 16 and contentTop 19.
     */
    public static final int contentTop = titleHeight + 2 + 1;
    /**
     * Measured up from the 128-pixel screen bottom. Example: a small font height of 12 gives
     * statusHeight 14, contentBottom 113 and, with contentTop 19, contentHeight 94.
     */
    public static final int contentBottom = 128 - statusHeight - 1;
    public static final int contentHeight = contentBottom - contentTop;

    public static final int contentTopAlt = contentTop;
    public static final int contentHeightAlt = contentBottom - contentTopAlt;

    /**
     * Each open overwrites this handle, so closeRecordStore closes whichever store was opened
     * last.
     */
    private static RecordStore recordStore;
    public static int state = 0;

    public static int difficulty = 1;
    public static boolean downHeld;
    public static boolean upHeld;
    public static boolean rightHeld;
    public static boolean leftHeld;
    public static boolean fullRedraw;

    public static Screen currentScreen;
    public static int centerX;

    private static int stringCount;
    public static String[] strings;

    public abstract void paint(Graphics graphics);

    public void onEnter(Screen previous) {
    }

    public void onLeave(Screen next) {
    }

    public static final void releaseKeys() {
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
    }

    public void update() {
    }

    /**
     * Sets the shared static state and makes this instance currentScreen.
     */
    public final void setState(int newState) {
        state = newState;
        currentScreen = this;
        GameCanvas.showWait = true;
    }

    public void handleKey(int key, int gameAction) {
        // -6 and -7 are the soft keys
        if (key == -6 || key == -7) {
            // Subclasses that override handleKey must call super to keep this return to the menu.
            GameCanvas.switchScreen(GameCanvas.menuScreen);
        }
    }

    /**
     * The clip limits drawing to the width-by-height destination box, and shifting the image by
     * the offsets shows the part of the sheet at (offsetX, offsetY). Example: an offset of (16, 0)
     * draws the sheet's second 16-pixel frame. The clip stays set, so callers restore it with
     * resetClip.
     */
    public static final void drawImageClipped(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, 0);
    }

    /**
     * Converts the MIDP anchor bits BOTTOM, VCENTER, RIGHT and HCENTER to a
     * top-left corner, because the clip and drawImage work from top-left. Example: width 16,
     * HCENTER, x 64 gives left edge 56.
     */
    public static final void drawImageAnchored(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, 0);
    }

    public static void clearScreen(Graphics graphics) {
        graphics.setColor(136);
        graphics.fillRect(0, 0, 128, 128);
    }

    public static void drawTopBar(Graphics graphics) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // Three strips sit side by side at x 0, 42 and 85. The last one is mirrored through the
        // Nokia DirectGraphics wrapper.
        graphics.drawImage(SeaGame.leftImage, 0, 0, 0);
        graphics.drawImage(SeaGame.sunImage, 42, 0, 0);
        dg.drawImage(SeaGame.waterImage, 85, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    public static final boolean recordStoreExists(String name) {
        try {
            // With createIfNecessary false, a missing store throws, and the catch turns that into
            // false.
            recordStore = RecordStore.openRecordStore(name, false);
            recordStore.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    // Leaves the store open; callers close it with closeRecordStore()
    public static final byte[] readRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            // Record id 1 is the first record of a freshly created store, which is the only record
            // that saveRecord adds.
            return recordStore.getRecord(1);
        } catch (Exception exception) {
            return null;
        }
    }

    public static final void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void saveRecord(String name, byte[] data, int length) {
        try {
            // Deleting first means the new store holds its single record at id 1, where readRecord
            // looks. Any failure is swallowed, so the save is silently skipped.
            deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(data, 0, length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    public static final void loadOptions() {
        try {
            byte[] data = readRecord("sea_opt");
            // A missing store makes data null, and the exception is caught. Difficulty then keeps
            // its default of 1 and the sound setting is left unchanged.
            difficulty = data[0];
            SoundPlayer.setEnabled(data[1] != 0);
        } catch (Exception exception) {
        } finally {
            closeRecordStore();
        }
    }

    public static final void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
    }

    public static final void drawShadowText(Graphics graphics, String text) {
        graphics.setColor(0);
        // The black copy is drawn one pixel right and down, then the white copy over it, both
        // centred on x 64.
        graphics.drawString(text, 65, 3, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(text, 64, 2, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawFooter(Graphics graphics, String left, String right) {
        resetClip(graphics);
        graphics.setColor(4500172);
        graphics.setFont(smallFont);
        graphics.drawString(left, 3, 126, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(right, 125, 126, Graphics.BOTTOM | Graphics.RIGHT);
        // Midpoint of the free space between the two labels. Example: a left width of 20 and a
        // right width of 30 give (128 + 20 - 30) >> 1 = 59.
        centerX = (128 + smallFont.stringWidth(left) - smallFont.stringWidth(right)) >> 1;
    }

    public static void drawCenteredText(Graphics graphics, String text, Font font, int y) {
        graphics.setFont(font);
        // Half the font height comes off the top, so y acts as the vertical centre. Example:
        // height 12 and y 64 give top 57.
        graphics.drawString(text, 64, (y - 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawPauseScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(6737151);
        // Indices 13 and 14 come from the table read by loadStrings, so loadStrings must run
        // before this.
        drawCenteredText(graphics, strings[13], mediumFont, 64);
        drawFooter(graphics, strings[14], "");
    }

    // Resource layout: unsigned short count followed by that many UTF strings
    public static void loadStrings(Object owner, String fileName) throws IOException {
        InputStream stream = owner.getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(stream);
        try {
            // A count of zero yields an empty array. A stream that ends early throws, and the
            // finally block still closes it.
            stringCount = dis.readUnsignedShort();
            strings = new String[stringCount];

            for (int i = 0; i < stringCount; i++) {
                strings[i] = dis.readUTF();
            }
        } finally {
            dis.close();
        }
        System.gc();
    }

    public static final void saveOptions() {
        // difficulty is cast to a byte, so it must stay within -128..127 to load back unchanged.
        saveRecord("sea_opt", new byte[]{(byte) difficulty, (byte) (SoundPlayer.isEnabled() ? 1 : 0)}, 2);
    }

    public static final void showDisplay() {
        // The resume flag is set before the canvas is made current.
        GameCanvas.resumeRequested = true;
        Midlet.display.setCurrent(Midlet.gameCanvas);
    }

    // Fills with half-transparent black
    public static final void fillRectAlpha(Graphics g, int x, int y, int width, int height) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The alpha colour is set on the DirectGraphics wrapper of the same Graphics, which is
        // what the plain fillRect after it paints with.
        dg.setARGBColor(0x80000000);
        g.fillRect(x, y, width, height);
    }

}
