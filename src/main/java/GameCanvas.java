/*
 * Drives the program from paint calls: startupStep counts down from 8, one loading job per paint
 * while a logo and progress bar are shown, and afterwards each paint serves the current screen.
 * Two threads share the run loop, which requests and waits for repaints unless paused, so screen
 * painting and deferred Screen.state actions all run inside paint. Key events set Screen's
 * held-direction flags and reach the current screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static Screen screen;

    public static MenuScreen menuScreen;
    public static SeaGame gameScreen;
    public static HighScores scoresScreen;
    public static HelpScreen helpScreen;

    private final Midlet midlet;

    private static Image logoImage;
    private static Image waitImage;

    /**
     * 0 means startup is over; each higher value selects one loading job in paint.
     */
    private int startupStep = 8;

    private final Thread paintThread;
    private final Thread backgroundThread;

    private int progressX = 11;

    public static boolean showWait;
    public static volatile boolean paused = false;
    public static boolean resumeRequested = false;

    public GameCanvas(Midlet m) {
        midlet = m;
        try {
            logoImage = Image.createImage("/logo.png");
            waitImage = Image.createImage("/wait.png");
        } catch (IOException e) {
        }
        paintThread = new Thread(this);
        backgroundThread = new Thread(this);
    }

    /**
     * showNotify leaves paused set, so play resumes only through key -6 or resumeRequested.
     */
    public void hideNotify() {
        Screen.releaseKeys();
        Screen.fullRedraw = true;
        paused = true;
        super.hideNotify();
    }

    public void showNotify() {
        super.showNotify();
        Screen.fullRedraw = true;
        Screen.releaseKeys();
    }

    /**
     * onLeave receives the incoming screen and onEnter the outgoing one, so screen is reassigned
     * last.
     */
    public static final void switchScreen(Screen newScreen) {
        if (screen != null) {
            screen.onLeave(newScreen);
        }
        Screen.fullRedraw = true;
        Screen.releaseKeys();
        newScreen.onEnter(screen);
        screen = newScreen;
    }

    /**
     * -6 counts as FIRE; an unknown code makes getGameAction throw IllegalArgumentException,
     * giving 0, which matches no direction.
     */
    private int mapKey(int keyCode) {
        if (keyCode == -6) {
            return Canvas.FIRE;
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public void keyPressed(int keyCode) {
        // While paused every key except -6 is dropped, and -6 only resumes without reaching the
        // screen.
        if (paused) {
            if (keyCode == -6) {
                paused = false;
            }
            return;
        }
        // Keys are also dropped while a deferred action in Screen.state is pending.
        if (screen == null || Screen.state != 0) {
            return;
        }

        // Clearing first leaves at most one direction flag set.
        Screen.releaseKeys();
        int action = mapKey(keyCode);

        switch (action) {
            case Canvas.UP:
                Screen.upHeld = true;
                break;
            case Canvas.LEFT:
                Screen.leftHeld = true;
                break;
            case Canvas.RIGHT:
                Screen.rightHeld = true;
                break;
            case Canvas.DOWN:
                Screen.downHeld = true;
                break;
        }

        screen.handleKey(keyCode, action);
    }

    public void keyReleased(int keyCode) {
        Screen.releaseKeys();
    }

    /**
     * Auto-repeat acts as fresh presses, so a held direction keeps stepping.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * progressX starts at 11, so the five calls fill x 11 to 115 in 21-pixel segments inside the
     * frame from x 9 to 118 drawn at step 7.
     */
    private void drawProgressStep(Graphics g) {
        g.setColor(0x0066AAFF);
        g.fillRect(progressX, 117, 21, 7);
        progressX += 21;
    }

    public void paint(Graphics g) {
        switch (startupStep) {
            case 8:
                Screen.drawImageClipped(g, logoImage, 0, 0, 0, 0, 128, 128);
                logoImage = null;
                System.gc();
                startupStep--;
                paintThread.start();
                backgroundThread.start();
                break;
            // The 1.5 second sleep holds the logo before the menu background and an empty progress
            // frame replace it.
            case 7:
                try {
                    Screen.loadStrings(this, "/sea.str");
                } catch (Exception e) {
                }
                startupStep--;
                Screen.loadOptions();
                try {
                    Thread.sleep(1500L);
                } catch (Exception e) {
                }
                menuScreen = new MenuScreen(midlet);
                Screen.drawImageClipped(g, MenuScreen.background, 0, 0, 0, 0, 128, 128);
                MenuScreen.background = null;
                System.gc();

                g.setColor(0x00FFFFFF);
                g.drawRect(9, 115, 109, 11);
                break;
            // Steps 6 to 2 never clear, so each segment adds to what step 7 drew.
            case 6:
                helpScreen = new HelpScreen();
                startupStep--;
                drawProgressStep(g);
                break;
            case 5:
                gameScreen = new SeaGame();
                drawProgressStep(g);
                startupStep--;
                break;
            case 4:
                SeaGame.loadBackgrounds();
                drawProgressStep(g);
                startupStep--;
                break;
            case 3:
                SeaGame.loadSprites();
                drawProgressStep(g);
                startupStep--;
                break;
            case 2:
                scoresScreen = new HighScores();
                drawProgressStep(g);
                startupStep--;
                break;
            case 1:
                System.gc();
                switchScreen(menuScreen);
                startupStep--;
                break;
            case 0:
                if (resumeRequested) {
                    paused = false;
                    resumeRequested = false;
                } else if (paused) {
                    Screen.drawPauseScreen(g);
                } else if (Screen.state != 0) {
                    if (showWait) {
                        // Subtraction binds before >>, so each axis is (128 - size) / 2: a
                        // 40-pixel-wide image lands at x 44.
                        g.drawImage(waitImage, 128 - waitImage.getWidth() >> 1, 128 - waitImage.getHeight() >> 1, 0);
                        showWait = false;
                    } else {
                        Screen.currentScreen.update();
                        Screen.state = 0;
                    }
                } else {
                    Screen painted = screen;
                    screen.paint(g);
                    // Later paints redraw only what each screen draws when fullRedraw is false; a
                    // screen switched to during this paint keeps the flag for its first paint.
                    if (screen == painted) {
                        Screen.fullRedraw = false;
                    }
                }
                break;
        }
    }

    /**
     * Synchronizing on the canvas keeps the two threads from overlapping request-and-wait cycles;
     * while paused nothing is requested, so the pause screen appears only on paints the host asks
     * for.
     */
    public void run() {
        // Loops without sleeping, requesting a repaint whenever not paused and waiting until it
        // is painted: a new request while the host still holds the last one can fail in the host.
        while (true) {
            if (!paused) {
                synchronized (this) {
                    repaint();
                    serviceRepaints();
                }
            }
        }
    }
}
