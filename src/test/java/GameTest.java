/*
 * Plays the game MIDlet through MicroEmulator's headless host and checks its screens, sounds and
 * records. waitFor polls static game fields until a condition holds. clocked drains the host's
 * pending paints before handing the canvas to the test. frames, play, key and hold drive the game
 * one painted frame at a time. The read, write, save and readSave helpers build and parse the
 * record stores in the byte layouts the game uses. Later tests rely on state left by earlier ones:
 * the options record from t03, the name box from t12 and the save from t10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * The jobs of ../shared/jobs.md, played through MicroEmulator's headless host. The game is one
 * MIDlet with static state, started once; the tests run in name order and each sets up what it
 * needs. Where a test must see whole frames, it takes the canvas's lock, so that the game's two
 * repaint threads wait, and paints the canvas itself into a Recorder, one frame at a time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Raw key codes, passed unchanged to the canvas's keyPressed and keyReleased, just as the host
     * delivers them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    // Fields of a ship in sea_save: type, health, x, burn, smoke turns, smoke column, the four
    // ammo slots (slot i at AMMO + i - 1), score.
    static final int TYPE = 0, HEALTH = 1, X = 2, AMMO = 6, SCORE = 10;
    /**
     * Colours are compared with Recorder.color after its 24-bit mask. They pick out the spark
     * lines and the health and fuel bars from everything a frame draws.
     */
    static final int SPARKS = 16764057, HEALTH_BAR = 16763904, FUEL_BAR = 4521796;

    /**
     * Replaced by frames() on each painted frame, so after a paint it holds only the last frame's
     * drawing.
     */
    static Recorder frame = new Recorder();
    /**
     * Set in t12 and put back on screen by t13, so the two tests depend on running in name order.
     */
    static TextBox nameBox;

    /** Records what a frame draws: texts, images at their anchor point, lines and boxes with their colour. */
    static class Recorder extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<Object[]> images = new ArrayList<Object[]>();
        final List<int[]> lines = new ArrayList<int[]>();
        final List<int[]> rects = new ArrayList<int[]>();
        int color;

        /**
         * Drops the top byte so a colour set with alpha still matches the 24-bit constants.
         */
        public void setColor(int c) { color = c & 0xFFFFFF; }
        public void setFont(Font font) { }
        public void setClip(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
        /**
         * Only the image instance and its anchor point are kept; the anchor flags are dropped.
         */
        public void drawImage(Image i, int x, int y, int anchor) { images.add(new Object[]{i, x, y}); }
        /**
         * Recorded like drawImage, so a mirrored ship drawn through the DirectUtils stub is still
         * found by image(); the transform and source region are lost.
         */
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { images.add(new Object[]{i, x, y}); }
        /**
         * Each line keeps the colour current at the call, so the setColor that precedes a draw
         * decides which lookup matches it.
         */
        public void drawLine(int x1, int y1, int x2, int y2) { lines.add(new int[]{color, x1, y1, x2, y2}); }
        public void fillRect(int x, int y, int w, int h) { rects.add(new int[]{color, x, y, w, h}); }

        /**
         * Matches by identity and returns the first draw of that Image as {image, x, y}, or null
         * if the frame never drew it. Later draws of the same image are not seen.
         */
        Object[] image(Image i) {
            for (Object[] drawn : images) {
                if (drawn[0] == i) {
                    return drawn;
                }
            }
            return null;
        }

        /**
         * Matches colour and left edge, and returns {colour, x, y, w, h}. Tests read index 3, the
         * width, as a bar's length.
         */
        int[] rect(int c, int x) {
            for (int[] r : rects) {
                if (r[0] == c && r[1] == x) {
                    return r;
                }
            }
            return null;
        }

        /** The elevation needle of phase 2 as {dx, dy}. */
        int[] needle() {
            for (int[] l : lines) {
                if (l[0] == 0xFFFFFF) {
                    // dy is y1 minus y2, because screen y grows downward; an upward needle
                    // therefore gives a positive dy, as needle(elevation) does.
                    return new int[]{l[3] - l[1], l[2] - l[4]};
                }
            }
            return null;
        }
    }

    @BeforeClass
    public static void startHost() {
        // Loads the MIDlet through the system class loader, so its static fields are the same ones
        // these tests read and set.
        Headless.main(new String[]{"--appclassloader", "system", "Midlet"});
        // Both statics being set marks the menu as ready to take keys.
        waitFor("the main menu", () -> GameCanvas.scoresScreen != null && Screen.strings != null);
        // Waits for one whole host paint, so the first test starts from a drawn menu.
        hostPaints();
    }

    // ---- driving the game as its host and a user do

    static void waitFor(String what, BooleanSupplier done) {
        // A 20-second deadline; the loop spins with yield rather than sleeping, so it reacts as
        // soon as the game thread changes the field.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.yield();
        }
    }

    /**
     * Waits until the host has run the update that a screen deferred with setState, such as a
     * save; until then the records are the game's to write.
     */
    static void updated() {
        // Screen.state goes back to 0 once the host has run the deferred update. Reading records
        // before then could see the old contents.
        waitFor("the deferred update", () -> Screen.state == 0);
    }

    /** Waits until the host's repaint loop paints the canvas again. */
    static void hostPaints() {
        // Setting the flag and waiting for a paint to clear it proves that at least one full paint
        // ran after this call.
        Screen.fullRedraw = true;
        waitFor("the canvas to paint", () -> !Screen.fullRedraw);
    }

    /** Runs body with the host's repaint loop held, once the host has finished its pending paints. */
    static void clocked(Runnable body) {
        // The game's repaint threads wait on this same monitor, so while the test holds it only
        // the test paints the canvas.
        synchronized (Midlet.gameCanvas) {
            AtomicBoolean served = new AtomicBoolean();
            // callSerially runs only after the host has served the repaints already queued. Once
            // served is true, none of the host's paints are pending.
            Midlet.display.callSerially(() -> served.set(true));
            waitFor("the host's pending paints", served::get);
            // body runs still holding the lock, so its frames are the only ones painted until it
            // returns.
            body.run();
        }
    }

    /** Paints n frames as the host does; the last one stays in the recorder. Only inside clocked. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A fresh Recorder for each frame, so lookups never see shapes drawn in earlier
            // frames.
            frame = new Recorder();
            Midlet.gameCanvas.paint(frame);
        }
    }

    /** Paints frames, closing each message with the left soft key, until done. Only inside clocked. */
    static void play(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out playing until " + what);
            }
            // An open message would halt the round, so it is closed before the next frame. When
            // done already holds on entry, no frame is painted and frame keeps its old contents.
            if (SeaGame.showingMessage) {
                key(SOFT_LEFT);
            }
            frames(1);
        }
    }

    static void key(int code) {
        // Press and release with no frame between them: good for menu steps. Movement or aiming
        // that acts while a key is down needs hold.
        Midlet.gameCanvas.keyPressed(code);
        Midlet.gameCanvas.keyReleased(code);
    }

    static void hold(int code, int n) {
        Midlet.gameCanvas.keyPressed(code);
        // The key stays down for exactly n painted frames. For example, hold(RIGHT, 10) in t08
        // moves the ship 40 px, 4 px per frame.
        frames(n);
        Midlet.gameCanvas.keyReleased(code);
    }

    static void select(int item) {
        // The menu wraps (t02: LEFT from item 1 reaches item 6), so at most seven RIGHT steps
        // reach any of the items 0 to 6. The assertion fails when the item is not offered, such as
        // item 0 without a save.
        for (int i = 0; i < 7 && GameCanvas.menuScreen.selectedIndex != item; i++) {
            key(RIGHT);
        }
        assertEquals(item, GameCanvas.menuScreen.selectedIndex);
        key(FIRE);
    }

    /** As the host does when the soft key under a form's command is pressed. */
    static void command(Displayable d) {
        ((CommandListener) GameCanvas.menuScreen).commandAction(null, d);
    }

    static Displayable current() {
        // The displayable the host currently shows, which is the canvas or one of the game's forms
        // and boxes.
        return Midlet.display.getCurrent();
    }

    /** Waits until a form or box is on the screen and the canvas is hidden behind it. */
    static Displayable shown(Class<?> type) {
        // Requiring GameCanvas.paused as well means the canvas has stopped before the test works
        // the form.
        waitFor("a " + type.getSimpleName(), () -> type.isInstance(current()) && GameCanvas.paused);
        return current();
    }

    /**
     * After a restart, only the record is left of a round: back at the menu from another screen,
     * item 0 loads it.
     */
    static void loadRound(byte[] save) {
        // The record is written first, because item 0 on the menu loads a round from sea_save.
        write("sea_save", save);
        // Cleared so that the wait below can only succeed once this load has set it again.
        SeaGame.started = false;
        // The right soft key returns to the menu from whichever screen is showing.
        key(SOFT_RIGHT);
        select(0);
        // Screen.state must also be back to 0, so the load's deferred update has finished before
        // keys are sent.
        waitFor("the saved round", () -> SeaGame.started && Screen.state == 0);
    }

    /** Loads a saved round; then the opening message is closed and the camera settles on the ship. */
    static void continueRound(byte[] save) {
        loadRound(save);
        clocked(() -> {
            play("no message", () -> !SeaGame.showingMessage);
            frames(50);
        });
    }

    static void seed(long seed) throws Exception {
        // Swaps the game's private static Random for a seeded one, so the enemy's type and both
        // start positions repeat from run to run.
        Field random = SeaGame.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(seed));
    }

    static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // target is null for static fields, as for MenuScreen.menuSound.
        return f.get(target);
    }

    static boolean playing(Object player) throws Exception {
        // Reads the player's private Sound and asks the stub Sound whether it was started and not
        // yet stopped.
        return ((Sound) field(SoundPlayer.class, player, "sound")).getState() == Sound.SOUND_PLAYING;
    }

    // ---- the records, in the layouts that the game writes

    static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // The game keeps each store in a single record, so record id 1 holds all of it.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a missing store, yields null. Tests use null to mean that the
            // game deleted or never wrote the record.
            return null;
        }
    }

    static void write(String name, byte[] data) {
        try {
            try {
                // Deleting first makes the new record get id 1 again. A failed delete of a missing
                // store is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            // With null data the store is left deleted; this is how t04 and t18 simulate a missing
            // record.
            if (data != null) {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int[] ship(int type, int health, int x, int burn, int s1, int s2, int s3, int s4) {
        // The 11 fields in the order of the constants TYPE to SCORE; smoke turns, smoke column and
        // score start at 0.
        return new int[]{type, health, x, burn, 0, 0, s1, s2, s3, s4, 0};
    }

    static byte[] save(int[] player, int[] enemy, int playerElevation, int turn) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Per ship: six shorts, four ammo bytes, a short count of burn marks and a short
            // score, 20 bytes. Two ships plus elevation, weapon and turn make 43 bytes.
            for (int[] s : new int[][]{player, enemy}) {
                for (int i = 0; i < 6; i++) {
                    out.writeShort(s[i]);
                }
                for (int i = 6; i < 10; i++) {
                    out.writeByte(s[i]);
                }
                // No burn marks are written; readSave skips two bytes for each mark this count
                // declares.
                out.writeShort(0);
                out.writeShort(s[10]);
            }
            // The selected weapon byte is always 0 here; elevation and the side to play are given
            // by the caller.
            out.writeByte(playerElevation);
            out.writeByte(0);
            out.writeByte(turn);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** sea_save as {player, enemy, {elevation, weapon, turn}}; burn marks are skipped. */
    static int[][] readSave() {
        try {
            // A missing record makes read return null and the stream throw NullPointerException,
            // which is not caught here. Callers that poll use turn() instead.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("sea_save")));
            int[][] r = new int[3][];
            for (int s = 0; s < 2; s++) {
                r[s] = new int[11];
                for (int i = 0; i < 6; i++) {
                    r[s][i] = in.readShort();
                }
                for (int i = 6; i < 10; i++) {
                    r[s][i] = in.readByte();
                }
                // The mark count is read and its marks are skipped, so the score that follows
                // lines up.
                in.skipBytes(2 * in.readShort());
                r[s][SCORE] = in.readShort();
            }
            // Row 2 is {elevation, weapon, turn}, and turn 0 is the player's side.
            r[2] = new int[]{in.readByte(), in.readByte(), in.readByte()};
            return r;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static int turn() {
        // Returns -1 when the round has ended and its save is gone, so play() can keep polling
        // without readSave failing.
        return read("sea_save") == null ? -1 : readSave()[2][2];
    }

    static String hallOfFame() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("sea_hof")));
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                // Each row is a UTF name followed by an int score. The result reads "name score, "
                // for eight rows, with no separator after the last.
                rows.append(in.readUTF()).append(' ').append(in.readInt()).append(i < 7 ? ", " : "");
            }
            return rows.toString();
        } catch (Exception e) {
            // A missing or short record gives null, and the startsWith and equals checks then
            // fail.
            return null;
        }
    }

    static int[] needle(int elevation) {
        // One elevation step is 2.25 degrees and the needle is 30 px long. Elevation 0 gives {30,
        // 0}; elevation 30 is 67.5 degrees and gives {11, 28}; elevation 6 is 13.5 degrees and
        // gives {29, 7}.
        double a = Math.toRadians(elevation * 2.25);
        return new int[]{(int) Math.round(30 * Math.cos(a)), (int) Math.round(30 * Math.sin(a))};
    }

    // ---- the jobs, in the order that they set up for each other

    @Test
    public void t01Start() throws Exception {
        // The string table is loaded before the menu shows; the tests index into it by number.
        assertEquals(124, Screen.strings.length);
        assertEquals(1, Screen.difficulty);
        assertTrue(SoundPlayer.isEnabled());
        assertTrue("title tune", playing(field(MenuScreen.class, null, "menuSound")));
        clocked(() -> frames(1));
        assertTrue(frame.texts.contains(Screen.strings[45]));
        assertTrue(frame.texts.contains(Screen.strings[7]));
        // Counts how many of the ship images appear on the title frame, each counted once however
        // often it is drawn.
        int ships = 0;
        for (Image i : SeaGame.shipImages) {
            ships += frame.image(i) != null ? 1 : 0;
        }
        assertEquals(2, ships);
    }

    @Test
    public void t02MainMenu() {
        // With no game and no save the menu starts at item 1, so select(0) is impossible until a
        // save exists.
        assertEquals("no game and no save: item 0 is left out", 1, GameCanvas.menuScreen.firstItem);
        assertEquals(1, GameCanvas.menuScreen.selectedIndex);
        clocked(() -> {
            key(LEFT);
            frames(1);
            // LEFT from item 1 wraps round to item 6, the last item, whose label is strings[12].
            assertEquals(6, GameCanvas.menuScreen.selectedIndex);
            assertTrue(frame.texts.contains(Screen.strings[12]));
            assertEquals("pressed left arrow", 3, frame.image(MenuScreen.arrowImage)[1]);
            frames(4);
            // The pressed arrow is drawn at x 3 and sits back at x -5 four frames later.
            assertEquals(-5, frame.image(MenuScreen.arrowImage)[1]);
            key(DOWN);
            // DOWN from item 6 lands on item 1, the first item offered while item 0 is left out.
            assertEquals(1, GameCanvas.menuScreen.selectedIndex);
            key(RIGHT);
            key(UP);
            // RIGHT then UP leaves the selection where it was.
            assertEquals(1, GameCanvas.menuScreen.selectedIndex);
        });
    }

    @Test
    public void t03Options() throws Exception {
        select(3);
        Form form = (Form) shown(Form.class);
        assertEquals(Screen.strings[20], form.getTitle());
        ChoiceGroup level = (ChoiceGroup) form.get(0);
        ChoiceGroup sound = (ChoiceGroup) form.get(1);
        assertEquals(1, level.getSelectedIndex());
        assertTrue(sound.isSelected(0));
        // Picks the hardest level and turns sound off; later tests expect difficulty 2 and
        // silence.
        level.setSelectedIndex(2, true);
        sound.setSelectedIndex(0, false);
        command(form);
        updated();
        // The options record is two bytes: the level index, then 1 or 0 for sound.
        assertArrayEquals(new byte[]{2, 0}, read("sea_opt"));
        assertSame(Midlet.gameCanvas, current());
        hostPaints();
        assertEquals(2, Screen.difficulty);
        assertFalse(SoundPlayer.isEnabled());
        assertFalse("title tune stopped", playing(field(MenuScreen.class, null, "menuSound")));
    }

    @Test
    public void t04OptionsLoadKeepsWhatAMissingOrShortRecordLacks() {
        // With no record, loading changes nothing.
        write("sea_opt", null);
        Screen.loadOptions();
        assertEquals(2, Screen.difficulty);
        assertFalse(SoundPlayer.isEnabled());
        // A one-byte record sets the level and leaves sound as it was.
        write("sea_opt", new byte[]{0});
        Screen.loadOptions();
        assertEquals(0, Screen.difficulty);
        assertFalse(SoundPlayer.isEnabled());
        // Restored for the tests after this one, which expect level 2 and t18's exit check.
        write("sea_opt", new byte[]{2, 0});
        Screen.loadOptions();
        assertEquals(2, Screen.difficulty);
    }

    @Test
    public void t05InstructionsAndAbout() {
        int[] items = {4, 5};
        // Menu items 4 and 5 open forms whose titles are strings 29 and 26.
        int[] titles = {29, 26};
        for (int i = 0; i < 2; i++) {
            select(items[i]);
            shown(Form.class);
            assertEquals(Screen.strings[titles[i]], ((Form) current()).getTitle());
            command(current());
            waitFor("the canvas", () -> current() == Midlet.gameCanvas);
            hostPaints();
        }
    }

    @Test
    public void t06HighScores() {
        select(2);
        clocked(() -> {
            // Forces a full redraw inside the test's own paint, so the whole table lands in this
            // recorder.
            Screen.fullRedraw = true;
            frames(1);
        });
        assertTrue(frame.texts.contains(Screen.strings[19]));
        // An empty table shows ranks 1 to 8, each with the default name strings[38] and score 0.
        for (int i = 0; i < 8; i++) {
            assertTrue(frame.texts.contains("" + (i + 1)));
        }
        assertEquals(8, frame.texts.stream().filter(s -> s.equals(Screen.strings[38])).count());
        assertEquals(8, frame.texts.stream().filter(s -> s.equals("0")).count());
        key(SOFT_RIGHT);
    }

    @Test
    public void t07ChooseShip() throws Exception {
        select(1);
        clocked(() -> {
            // LEFT from the first ship wraps to index 5, so there are six ships to choose from.
            key(LEFT);
            frames(1);
            assertEquals(5, HelpScreen.selectedIndex);
            assertTrue(frame.texts.contains(Screen.strings[30]));
            assertTrue(frame.texts.contains(Screen.strings[36]));
            assertTrue(frame.image(SeaGame.shipImages[5]) != null);
            key(RIGHT);
            frames(1);
            assertTrue(frame.texts.contains(Screen.strings[31]));
            key(SOFT_RIGHT);
            frames(1);
            assertTrue("back at the menu", frame.texts.contains(Screen.strings[45]));
        });
        select(1);
        key(RIGHT);
        assertEquals(1, HelpScreen.selectedIndex);
        // Seeded just before FIRE, because confirming the ship is what draws the enemy and the
        // positions.
        seed(1);
        key(FIRE);
        assertTrue(SeaGame.started);
        // Starting a round writes sea_save at once.
        int[][] s = readSave();
        assertEquals(1, s[0][TYPE]);
        assertEquals(60, s[0][HEALTH]);
        assertTrue(java.util.Arrays.deepToString(s), s[1][TYPE] != 1);
        assertTrue(s[0][X] >= 20 && s[0][X] <= 155);
        assertTrue(s[1][X] >= 295 && s[1][X] <= 430);
    }

    @Test
    public void t08PlayersTurn() {
        // Brig against a ship with a 26 px hull, 100 px apart; the shot at elevation 0 after
        // closing in 40 px strikes the hull on its third frame.
        continueRound(save(ship(1, 60, 100, 0, 1, 0, 5, 5), ship(2, 90, 200, 0, 10, 5, 5, 0), 13, 0));
        clocked(() -> {
            // Moving 40 px, from x 100 to 140, brings the fuel bar down from the full 120 seen in
            // t11 to 40, which is 2 fuel per pixel.
            hold(RIGHT, 10);
            frames(50);
            assertEquals("fuel left", 40, frame.rect(FUEL_BAR, 5)[3]);
            key(FIRE);
            frames(1);
            assertTrue("weapons menu", frame.texts.contains(Screen.strings[40]));
            key(FIRE);
            // Twenty frames of DOWN take the elevation from the saved 13 to 0.
            hold(DOWN, 20);
            assertTrue("elevation", frame.texts.contains(Screen.strings[41]));
            assertArrayEquals(needle(0), frame.needle());
            key(FIRE);
            play("the hull hit", () -> SeaGame.damaged);
            boolean sparks = false;
            for (int[] l : frame.lines) {
                if (l[0] == SPARKS) {
                    // 107 is the waterline y and 26 the target's hull height, so the sparks start
                    // at y 81.
                    assertEquals("sparks start on the target's deck", 107 - 26, l[2]);
                    sparks = true;
                }
            }
            assertTrue(sparks);
            play("the remark", () -> SeaGame.showingMessage);
            // The remark is captioned with the player's name, strings[32], followed by a colon.
            assertTrue(frame.texts.contains(Screen.strings[32] + ":"));
        });
        int[][] s = readSave();
        assertEquals("the enemy's turn", 1, s[2][2]);
        assertEquals(140, s[0][X]);
        assertEquals(80, s[1][HEALTH]);
        // 10 * 60 * 100 * 3 / 60 / 2 = 1500.
        assertEquals("10 damage x 60 health x 100 x (hard + 1) / 60 / turn 2", 1500, s[0][SCORE]);
        // The saved elevation is the 0 that the shot used.
        assertEquals(0, s[2][0]);
    }

    @Test
    public void t09WeaponsElevationLimitsAndEmptyWeapon() {
        continueRound(save(ship(1, 60, 100, 0, 1, 0, 5, 5), ship(2, 90, 300, 0, 10, 5, 5, 0), 37, 0));
        clocked(() -> {
            key(FIRE);
            key(RIGHT);
            key(RIGHT);
            key(FIRE);
            frames(1);
            // The weapon reached after two RIGHT steps has no ammunition in this save, so a
            // message appears instead of aiming.
            assertTrue("no fireball left", SeaGame.showingMessage);
            assertTrue(frame.texts.contains(Screen.strings[121]) || frame.texts.contains(Screen.strings[122])
                || frame.texts.contains(Screen.strings[123]));
            // FIRE closes the message; LEFT then FIRE choose the volley and start aiming.
            key(FIRE);
            frames(1);
            key(LEFT);
            key(FIRE);
            frames(1);
            assertArrayEquals("the volley's top elevation", needle(30), frame.needle());
            // UP is held at the top, so the needle stays at 30.
            hold(UP, 5);
            assertArrayEquals(needle(30), frame.needle());
            // Forty frames of DOWN would pass the floor, which stops the needle at 6.
            hold(DOWN, 40);
            assertArrayEquals("the volley's lowest elevation", needle(6), frame.needle());
        });
    }

    @Test
    public void t10EnemysTurn() {
        // The player lays smoke, then stays in it; the enemy is 170 px off, within its fuel of
        // closing to volley range, so an aim at the hidden ship itself would take the volley.
        continueRound(save(ship(5, 50, 150, 0, 1, 5, 3, 3), ship(1, 20, 320, 0, 1, 0, 0, 0), 13, 0));
        clocked(() -> {
            // UP from the first weapon wraps to the last slot, the smoke screen, which has 3 uses
            // in this save.
            key(FIRE);
            key(UP);
            key(FIRE);
            play("the enemy's turn", () -> turn() == 1);
            // The enemy moves and fires during its turn; back on the player's turn, the save holds
            // the result.
            play("the player's turn", () -> turn() == 0);
        });
        int[][] s = readSave();
        assertEquals("one smoke screen used", 2, s[0][AMMO + 3]);
        // The enemy started at 320, so it closed 60 to 80 px.
        assertTrue("moved in within its fuel: " + s[1][X], s[1][X] >= 240 && s[1][X] <= 260);
        assertEquals("aimed blindly into the smoke, out of volley range", 1, s[1][AMMO]);
    }

    @Test
    public void t11SaveAndContinue() {
        int[][] before = readSave();
        assertEquals("the saved turn names the side about to play", 0, before[2][2]);
        continueRound(read("sea_save"));
        clocked(() -> {
            assertTrue(frame.texts.contains(Screen.strings[36]));
            assertTrue(frame.texts.contains(Screen.strings[32]));
            // The player's bar is 1 px per health point here, matching its saved health of 50.
            assertEquals("the player's health bar", before[0][HEALTH], frame.rect(HEALTH_BAR, 2)[3]);
            // The enemy's 20 of 60 health becomes 16 px on the same 50-px scale, drawn from x 110
            // so that it ends at x 126.
            assertEquals("the enemy's health bar", 20 * 50 / 60, frame.rect(HEALTH_BAR, 126 - 20 * 50 / 60)[3]);
            // The enemy's image sits at the gap between the ships plus 44 px, so a gap of 100 puts
            // it at x 144.
            assertEquals("the distance between the ships", before[1][X] - before[0][X] + 64 - 20,
                frame.image(SeaGame.shipImages[1])[1]);
            // Fuel is refilled to the full 120 px at the start of each player turn.
            assertEquals("the player's fuel: it is the player's turn", 120, frame.rect(FUEL_BAR, 5)[3]);
            key(FIRE);
            frames(1);
            // The weapons menu shows the count of each of the four ammo slots.
            for (int i = 1; i < 5; i++) {
                assertTrue(frame.texts.contains("" + before[0][AMMO + i - 1]));
            }
        });
    }

    @Test
    public void t12RoundEnd() {
        // Brig (54 px) sinks a ship that is 70 px tall with its last shot.
        continueRound(save(ship(1, 60, 140, 0, 1, 0, 5, 5), ship(0, 5, 200, 0, 3, 3, 1, 1), 0, 0));
        clocked(() -> {
            // Menu, first weapon and fire, at the saved elevation 0.
            key(FIRE);
            key(FIRE);
            key(FIRE);
            play("the closing message", () -> SeaGame.showingMessage);
            Object[] loser = frame.image(SeaGame.shipImages[0]);
            // The image is anchored at its bottom edge, so y minus the 70 px height is the top,
            // and it must be at or below the waterline at 107.
            assertTrue("the loser's top is under water", (Integer) loser[2] - 70 >= 107);
            key(SOFT_LEFT);
            frames(1);
        });
        assertEquals(1500, SeaGame.score);
        // A finished round deletes its save, so item 0 disappears from the menu again.
        assertNull(read("sea_save"));
        nameBox = (TextBox) shown(TextBox.class);
        nameBox.setString("Tester");
        ((CommandListener) GameCanvas.scoresScreen).commandAction(null, nameBox);
        updated();
        assertTrue(hallOfFame().startsWith("Tester 1500, " + Screen.strings[38] + " 0"));
        hostPaints();
    }

    @Test
    public void t13HighScoreOrder() {
        String[] names = {"Equal", "Top", "Low"};
        // An equal score goes below the older entry, a higher one goes above it, and a low one
        // takes the next free row.
        int[] scores = {1500, 2000, 1};
        for (int i = 0; i < 3; i++) {
            // The box saved in t12 is shown again, so each pass enters one more name.
            Midlet.display.setCurrent(nameBox);
            shown(TextBox.class);
            nameBox.setString(names[i]);
            SeaGame.score = scores[i];
            ((CommandListener) GameCanvas.scoresScreen).commandAction(null, nameBox);
            updated();
            hostPaints();
        }
        String d = Screen.strings[38] + " 0";
        assertEquals("Top 2000, Tester 1500, Equal 1500, Low 1, " + d + ", " + d + ", " + d + ", " + d, hallOfFame());
    }

    @Test
    public void t14BurningSinksThePlayer() {
        // The enemy's turn starts with the player burning (5 damage) on 3 health: the floor at 0
        // sinks it, and a sunk player scores 0.
        loadRound(save(ship(1, 3, 140, 3, 1, 0, 5, 5), ship(0, 80, 300, 0, 3, 3, 1, 1), 13, 1));
        clocked(() -> {
            play("the round's end", () -> !SeaGame.started);
            frames(1);
        });
        // The sunk player's score is 0, too low for a name entry, so the game goes straight to the
        // table.
        assertEquals(0, SeaGame.score);
        assertNull(read("sea_save"));
        assertSame("no name box", Midlet.gameCanvas, current());
        assertTrue("the high scores table", frame.texts.contains(Screen.strings[19]));
        // The table's eighth rank is drawn.
        assertTrue(frame.texts.contains("8"));
    }

    @Test
    public void t15HighScoresReadTheirRecord() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 8; i++) {
            out.writeUTF("Row" + i);
            // Scores 80 down to 73, so the last row shows Row7 and 73.
            out.writeInt(80 - i);
        }
        write("sea_hof", bytes.toByteArray());
        // A fresh HighScores reads the record written just above.
        new HighScores();
        clocked(() -> {
            Screen.fullRedraw = true;
            frames(1);
        });
        assertTrue(frame.texts.contains("Row7"));
        assertTrue(frame.texts.contains("73"));
        key(SOFT_RIGHT);
    }

    @Test
    public void t16PauseAndResume() throws Exception {
        Midlet midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        // Pausing and then restarting leaves the game on its pause screen instead of resuming by
        // itself.
        midlet.pauseApp();
        midlet.startApp();
        assertTrue(GameCanvas.paused);
        int item = GameCanvas.menuScreen.selectedIndex;
        clocked(() -> {
            frames(1);
            assertTrue(frame.texts.contains(Screen.strings[13]));
            assertTrue(frame.texts.contains(Screen.strings[14]));
            key(RIGHT);
            // While paused, RIGHT does not move the menu selection.
            assertEquals("keys wait while paused", item, GameCanvas.menuScreen.selectedIndex);
            // The left soft key resumes play.
            key(SOFT_LEFT);
        });
        assertFalse(GameCanvas.paused);
        hostPaints();
    }

    @Test
    public void t17SoundOneTuneAtATimeAndSilentWhenOff() throws Exception {
        SoundPlayer.setEnabled(true);
        // The stub Sound only tracks state, so playing reports whether each player was started and
        // not yet stopped.
        SoundPlayer first = new SoundPlayer(SoundData.hitSound);
        SoundPlayer second = new SoundPlayer(SoundData.endSong);
        first.play();
        assertTrue(playing(first));
        second.play();
        assertFalse("a new tune stops the last", playing(first));
        assertTrue(playing(second));
        // Turning sound off stops the tune that is playing, and later play calls do nothing.
        SoundPlayer.setEnabled(false);
        assertFalse(playing(second));
        first.play();
        assertFalse(playing(first));
    }

    @Test
    public void t18Exit() {
        // Opens the ship choice so that SOFT_RIGHT below has a screen to leave.
        select(1);
        continueRound(save(ship(1, 60, 140, 0, 1, 0, 5, 5), ship(2, 90, 300, 0, 10, 5, 5, 0), 13, 0));
        // Five frames at 4 px per frame move the player from 140 to 120.
        clocked(() -> hold(LEFT, 5));
        key(SOFT_RIGHT);
        // The options record is deleted so the exit has to write it again.
        write("sea_opt", null);
        // With a round in progress, returning to the menu selects item 0.
        assertEquals(0, GameCanvas.menuScreen.selectedIndex);
        // LEFT from item 0 wraps to item 6, the last item, whose FIRE ends the MIDlet.
        key(LEFT);
        key(FIRE);
        // The exit's deferred update saves the round, still on the player's turn, and the options.
        updated();
        assertEquals(120, readSave()[0][X]);
        assertEquals(0, readSave()[2][2]);
        assertArrayEquals(new byte[]{2, 0}, read("sea_opt"));
        // The test ends once the host no longer runs this MIDlet.
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
    }
}
