/*
 * Runs the main menu: seven items, 0 to 6, cycled with direction keys, titled by strings[6 +
 * selectedIndex] and shown over two randomly chosen ships. FIRE starts or resumes play, opens the
 * help or score screen, or shows one of three LCDUI forms; starting a new game, saving options and
 * quitting are recorded with setState and carried out later by update on the paint thread. The
 * options form writes sound and difficulty back through commandAction.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen implements CommandListener {

    public Midlet midlet;

    /**
     * False while an arrow timer was still running after the last paint; the next paint then clips
     * to the bottom strip from titleY down.
     */
    private static boolean clipSettled = true;
    private static MenuItem[] ships = new MenuItem[]{new MenuItem(), new MenuItem()};
    /**
     * When set, the next paint picks two new ships; paths leaving for another screen or form set
     * it.
     */
    public static boolean layoutDirty = true;
    public static Image background;
    public static Image arrowImage;

    /**
     * Places the title 4 pixels above the bottom edge; arrowY then centres a 14-pixel arrow on the
     * title's middle, so with mediumFontHeight 14 titleY is 110 and arrowY 111.
     */
    private static final int titleY = (128 - mediumFontHeight) - 4;
    private static final int arrowY = (titleY + (mediumFontHeight >> 1) + 1) - 7;

    public int firstItem;
    public int selectedIndex;

    private static Form optionsForm;
    private static Form aboutForm;
    private static Form instructionsForm;
    private static ChoiceGroup levelChoice;
    private static ChoiceGroup soundToggle;
    private static Command optionsBackCommand;
    private static Command closeCommand;
    private static SoundPlayer menuSound;

    public int arrowLeftTimer;
    public int arrowRightTimer;

    private static final int clipHeight = 128 - titleY;

    public MenuScreen(Midlet m) {
        layoutDirty = true;
        menuSound = new SoundPlayer(SoundData.titleSong);
        midlet = m;

        try {
            background = Image.createImage("/menu.png");
            arrowImage = Image.createImage("/arrows.png");
        } catch (IOException e) {
        }

        optionsBackCommand = new Command(strings[18], Command.CANCEL, 1);
        String[] levels = new String[]{strings[21], strings[22], strings[23]};
        levelChoice = new ChoiceGroup(strings[27], ChoiceGroup.EXCLUSIVE, levels, null);
        String[] soundLabel = new String[]{strings[24]};
        soundToggle = new ChoiceGroup("", ChoiceGroup.MULTIPLE, soundLabel, null);
        optionsForm = new Form(strings[20]);
        optionsForm.append(levelChoice);
        optionsForm.append(soundToggle);
        optionsForm.addCommand(optionsBackCommand);
        optionsForm.setCommandListener(this);

        closeCommand = new Command(strings[28], Command.CANCEL, 1);
        aboutForm = new Form(strings[26]);
        aboutForm.append(strings[3] + "\n");
        aboutForm.append(strings[4] + "\n");
        aboutForm.append(strings[5] + "\n");
        aboutForm.append(strings[0] + "\n");
        aboutForm.append(strings[1] + "\n");
        aboutForm.append(strings[2]);
        aboutForm.addCommand(closeCommand);
        aboutForm.setCommandListener(this);

        instructionsForm = new Form(strings[29]);
        instructionsForm.append(strings[43]);
        instructionsForm.addCommand(closeCommand);
        instructionsForm.setCommandListener(this);
    }

    public void update() {
        // Runs from the paint thread once state is set: 1 saves options, 2 loads the saved game
        // and enters play, 3 saves a running game and then ends the program.
        switch (state) {
            case 1:
                saveOptions();
                break;
            case 2:
                SeaGame.loadGame();
                layoutDirty = true;
                SoundPlayer.stopPlaying();
                GameCanvas.switchScreen(GameCanvas.gameScreen);
                break;
            case 3:
                if (SeaGame.started) {
                    SeaGame.saveGame();
                }
                try {
                    midlet.destroyApp(false);
                } catch (Exception e) {
                }
                break;
        }
    }

    public final void handleKey(int keyCode, int action) {
        if (keyCode == -6 || keyCode == -7) {
            action = Canvas.FIRE;
        }
        switch (action) {
            case Canvas.LEFT:
            case Canvas.UP:
                selectedIndex--;
                // Wrapping uses firstItem, so when it is 1 item 0 can never be reached; up from
                // firstItem lands on 6 and down from 6 on firstItem.
                if (selectedIndex < firstItem) {
                    selectedIndex = 6;
                }
                fullRedraw = true;
                // Set to 4 and decremented after each paint, so the arrow stays lit for four
                // paints.
                arrowLeftTimer = 4;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                selectedIndex++;
                if (selectedIndex > 6) {
                    selectedIndex = firstItem;
                }
                fullRedraw = true;
                arrowRightTimer = 4;
                break;
            case Canvas.FIRE:
                switch (selectedIndex) {
                    case 0:
                        // A new start is deferred through state 2 to update; a running game is
                        // resumed at once.
                        if (!SeaGame.started) {
                            setState(2);
                        } else {
                            layoutDirty = true;
                            SoundPlayer.stopPlaying();
                            GameCanvas.switchScreen(GameCanvas.gameScreen);
                        }
                        break;
                    case 1:
                        layoutDirty = true;
                        GameCanvas.switchScreen(GameCanvas.helpScreen);
                        break;
                    case 2:
                        layoutDirty = true;
                        GameCanvas.switchScreen(GameCanvas.scoresScreen);
                        break;
                    case 3:
                        // The form's controls are loaded from the current difficulty and sound
                        // setting each time, so the form always opens showing the live values.
                        levelChoice.setSelectedIndex(difficulty, true);
                        soundToggle.setSelectedIndex(0, SoundPlayer.isEnabled());
                        layoutDirty = true;
                        Midlet.display.setCurrent(optionsForm);
                        break;
                    case 4:
                        layoutDirty = true;
                        Midlet.display.setCurrent(instructionsForm);
                        break;
                    case 5:
                        layoutDirty = true;
                        Midlet.display.setCurrent(aboutForm);
                        break;
                    case 6:
                        setState(3);
                        break;
                }
                break;
        }
    }

    public final void onEnter(Screen from) {
        // Item 0 is hidden only when there is neither a running game nor a saved one, and a
        // selection on it moves to 1; coming back from play puts the cursor on item 0.
        if (!SeaGame.started && !recordStoreExists("sea_save")) {
            firstItem = 1;
            if (selectedIndex == 0) {
                selectedIndex = 1;
            }
        } else {
            firstItem = 0;
            if (from == GameCanvas.gameScreen) {
                selectedIndex = 0;
            }
        }
        arrowLeftTimer = 0;
        arrowRightTimer = 0;
        menuSound.play();
    }

    private static void drawShips(Graphics g) {
        for (int i = 0; i < 2; i++) {
            SeaGame.drawShip(g, ships[i], 0);
        }
    }

    public final void paint(Graphics g) {
        if (!clipSettled) {
            g.setClip(0, 128 - clipHeight, 128, clipHeight);
        }
        if (layoutDirty) {
            // The second type is raised when it meets or passes the first, so the two ships never
            // share a type: first 2 and raw second 2 give 2 and 3.
            int[] types = new int[]{0, 0};
            types[0] = SeaGame.randomInt(6);
            types[1] = SeaGame.randomInt(5);
            if (types[1] >= types[0]) {
                types[1]++;
            }
            for (int i = 0; i < 2; i++) {
                SeaGame.initShip(ships[i], types[i]);
                switch (i) {
                    case 0:
                        ships[i].x = 21;
                        break;
                    case 1:
                        ships[i].x = 106;
                        break;
                }
                layoutDirty = false;
            }
        }
        drawTopBar(g);
        // Black copy one pixel right, then white on top, giving the title a shadow.
        g.setColor(0);
        g.drawString(strings[6 + selectedIndex], 65, titleY + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x00FFFFFF);
        g.drawString(strings[6 + selectedIndex], 64, titleY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(strings[45], 64, 0, Graphics.TOP | Graphics.HCENTER);
        drawShips(g);
        for (int i = 0; i < 2; i++) {
            SeaGame.drawBurnMarks(g, ships[i]);
        }
        if (leftHeld || arrowLeftTimer > 0) {
            drawImageClipped(g, arrowImage, 3, arrowY, 0, 0, 8, 14);
        } else {
            drawImageClipped(g, arrowImage, 3, arrowY, 8, 0, 8, 14);
        }
        if (rightHeld || arrowRightTimer > 0) {
            drawImageClipped(g, arrowImage, 117, arrowY, 24, 0, 8, 14);
        } else {
            drawImageClipped(g, arrowImage, 117, arrowY, 16, 0, 8, 14);
        }
        if (arrowLeftTimer > 0) {
            arrowLeftTimer--;
        }
        if (arrowRightTimer > 0) {
            arrowRightTimer--;
        }
        // clipSettled turns true on the paint that brings both timers to zero, so the following
        // paint is unclipped again.
        clipSettled = arrowLeftTimer == 0 && arrowRightTimer == 0;
    }

    public void commandAction(Command c, Displayable d) {
        // Only the options form applies its controls, on its single back command, and setState(1)
        // leaves the save to update; every form then returns through showDisplay.
        if (d == optionsForm) {
            SoundPlayer.setEnabled(soundToggle.isSelected(0));
            difficulty = levelChoice.getSelectedIndex();
            setState(1);
        }
        showDisplay();
    }
}
