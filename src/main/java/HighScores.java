/*
 * Keeps an eight-row score table stored as name and int pairs in the record "sea_hof". Entering
 * the screen with nameEntryPending set and a score above the last row opens a text box; its
 * command inserts the score, then sets state 1 so the paint thread's update call writes the table
 * back. paint draws only when fullRedraw is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class HighScores extends Screen implements CommandListener {

    private static final String[] names = new String[8];
    private static final int[] scores = new int[8];

    /**
     * -1 means no highlighted row; onEnter resets it and commandAction sets it to the new entry.
     */
    private static int selectedRow = -1;

    public static boolean nameEntryPending = false;

    private static TextBox nameBox;

    /**
     * Rows split contentHeight evenly and topY centres the leftover: with contentHeight 100, rows
     * are 12 high and the 4 spare pixels put topY at contentTop + 2.
     */
    private static final int rowHeight = contentHeight / 8;
    private static final int topY = contentTop + (contentHeight - rowHeight * 8 >> 1);
    private static final int highlightHeight = Math.min(rowHeight - 1, statusHeight);

    public HighScores() {
        nameBox = new TextBox(strings[25], strings[38], 9, TextField.ANY);
        nameBox.addCommand(new Command(strings[18], Command.OK, 1));
        nameBox.setCommandListener(this);
        try {
            // A missing or short record throws here, and the catch then refills every row with
            // strings[38] and zero, including rows already read.
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(readRecord("sea_hof")));
            for (int i = 0; i < 8; i++) {
                names[i] = dataIn.readUTF();
                scores[i] = dataIn.readInt();
            }
        } catch (Exception e) {
            for (int i = 0; i < 8; i++) {
                names[i] = strings[38];
                scores[i] = 0;
            }
        } finally {
            closeRecordStore();
        }
    }

    public void update() {
        System.gc();
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < 8; i++) {
                dataOut.writeUTF(names[i]);
                dataOut.writeInt(scores[i]);
            }
            saveRecord("sea_hof", byteOut.toByteArray(), byteOut.size());
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        if (fullRedraw) {
            clearScreen(g);

            if (selectedRow >= 0) {
                g.setColor(0x000088AA);
                g.fillRect(0, selectedRow * rowHeight + topY, 128, highlightHeight);
            }

            drawShadowText(g, strings[19]);

            g.setFont(smallFont);
            for (int i = 0; i < 8; i++) {
                int y = i * rowHeight + topY;
                if (i == selectedRow) {
                    g.setColor(0x00FFFFFF);
                } else {
                    g.setColor(0x0066CCFF);
                }
                g.drawString("" + (i + 1), 3, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(names[i], 18, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(scores[i] + "", 125, y, Graphics.TOP | Graphics.RIGHT);
            }

            drawFooter(g, "", strings[15]);
        }
    }

    private static boolean isNewHighScore() {
        // Strictly greater, so tying the last row does not qualify.
        return SeaGame.score > scores[7];
    }

    public final void onEnter(Screen from) {
        if (isNewHighScore() && nameEntryPending) {
            Midlet.display.setCurrent(nameBox);
        }
        selectedRow = -1;
    }

    public final void onLeave(Screen to) {
        nameEntryPending = false;
    }

    public void commandAction(Command c, Displayable d) {
        selectedRow = 7;
        // Walks up from row 7 copying each lower score down while the new score beats the row
        // above, dropping the old last entry. With scores 90 to 20 in steps of 10 and a new 75,
        // rows 2 to 6 move down and 75 lands in row 2; equal scores stay above the new entry.
        for (int i = 7; i > 0 && SeaGame.score > scores[i - 1]; i--) {
            selectedRow--;
            names[i] = names[selectedRow];
            scores[i] = scores[selectedRow];
        }

        scores[selectedRow] = SeaGame.score;
        names[selectedRow] = nameBox.getString();

        setState(1);
        showDisplay();
    }
}
