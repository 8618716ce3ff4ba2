/*
 * Runs a two-ship artillery duel on a 450-pixel-wide sea seen through a 128-pixel view. paint is
 * the frame loop: it advances the static phase (0 move, 1 weapon menu, 2 aim, 3 shot in flight, 4
 * pause and message, 5 sinking, 6 end), then draws sea, ships, smoke, shells, health bars and
 * footer. handleKey moves the player from phase 0 to firing; updateAi, run at each turn start,
 * plans the enemy's target position, action and elevation for paint to carry out. All state is
 * static, and the two ships point at each other through next. Each turn start saves the game, and
 * sinking removes the save.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SeaGame extends Screen{
    /**
     * Final result, copied from the player's score in phase 6 only while the player still has
     * health, otherwise 0.
     */
    public static int score;

    /**
     * True from startRound or loadGame until phase 6 ends the round.
     */
    public static boolean started = false;

    /**
     * Indexed by ship type 0..5 and loaded from /ship1.png to /ship6.png by the constructor.
     */
    public static final Image[] shipImages = new Image[6];

    private static Random random;

    /**
     * One row per ship type, read by column: [0] rigging half-width and how far past its smoke the
     * enemy may move, [1] top of the rigging band, [2] image left offset from x, with 3 times it
     * giving the smoke radius, [3] hull half-width and gun offset, [4] hull height, [5] height of
     * the hull bottom above the waterline, [6] pixels of movement per turn, [7] maximum health,
     * [8..11] starting ammo for slots 1..4.
     */
    private static final int[][] shipStats =
    {
        {  7, 70, 19, 17, 17, 0, 60, 80, 3, 3, 1, 1 },
        {  6, 54, 20, 17, 15, 0, 80, 60, 1, 0, 5, 5 },
        { 16, 68, 27, 20, 26, 0, 30, 90, 10, 5, 5, 0 },
        {  8, 65, 25, 12, 11, 0, 80, 60, 1, 2, 3, 3 },
        { 21, 68, 23, 10, 27, 10, 50, 70, 5, 5, 0, 5 },
        {  8, 55, 13, 9, 15, 0, 120, 50, 1, 5, 3, 3 }
    };

    /**
     * These three tables are indexed by shotType 0..2; a hull hit uses hitDamage, or shellDamage
     * if the shell earlier passed over the target.
     */
    private static final int[] hitDamage = { 10,  8,  5 };
    private static final int[] riggingDamage = { 5,  3,  5 };
    private static final int[] shellDamage = { 15, 13, 10 };
    /**
     * Indexed by difficulty, as are the other AI tables below: half-width of the random noise
     * added to the enemy's attack threshold.
     */
    private static final int[] aiAttackNoise = { 10, 15, 20 };

    /**
     * Ship whose turn it is; activeShip.next is always its opponent.
     */
    private static MenuItem activeShip;
    private static int phase;
    /**
     * True from startRound until the first switchTurn; the opening turn eases the camera instead
     * of snapping it.
     */
    private static boolean openingTurn;
    private static final MenuItem playerShip = new MenuItem();
    private static final MenuItem enemyShip = new MenuItem();
    /**
     * Pixels the active ship may still move this turn, reset to stats[6] by updateAi and drawn as
     * a bar of that width in phase 0.
     */
    private static int fuel;

    public static Image leftImage;
    public static Image tileImage;
    public static Image sunImage;
    public static Image waterImage;
    /**
     * Nine 50-pixel columns cover the 450-pixel sea: column 0 is leftImage, 4 is sunImage, 8 is
     * the same left image mirrored, and the rest are tileImage.
     */
    private static final Image[] backgroundTiles = new Image[9];
    /**
     * The last tile is the left-edge image mirrored.
     */
    private static final int[] tileTransforms = { 0, 0, 0, 0, 0, 0, 0, 0, DirectGraphics.FLIP_HORIZONTAL };

    private static Image cloudsImage;
    /**
     * Width of cloudsImage, used to decide whether a second copy is needed to fill the view.
     */
    private static int cloudsWidth;

    /**
     * Footer label for each phase, indexed by phase in paint; phases 3 and 5 show nothing.
     */
    private static final String[] phaseLabels = new String[7];
    private static Image moveIcon;
    private static Image weaponsImage;
    private static Image pointerImage;
    /**
     * Top-left corner of the centred weapons panel and the x of its ammo column, set in
     * loadBackgrounds.
     */
    private static int weaponsX;
    private static int weaponsY;
    private static int weaponsTextX;

    /**
     * Time in milliseconds until which the current message stays; -1 means none, and setting it to
     * -1 dismisses the message at the next paint.
     */
    private static long messageUntil = -1;
    // Sine of i * 2.25 degrees, scaled by 2^18
    private static final int[] sineTable =
    {
        0, 10292, 20568, 30812, 41008, 51142, 61196, 71156, 81007, 90733, 100318, 109749,
        119011, 128089, 136970, 145639, 154084, 162292, 170249, 177944, 185364, 192498, 199336,
        205866, 212079, 217965, 223515, 228720, 233572, 238064, 242189, 245941, 249314, 252302,
        254901, 257107, 258917, 260327, 261336, 261942, 262144
    };

    // Gauge needle offsets: 30 * sine of i * 2.25 degrees
    private static final int[] needleOffsets =
    {
        0x000, 0x001, 0x002, 0x004, 0x005, 0x006, 0x007, 0x008, 0x009, 0x00A, 0x00B, 0x00D, 0x00E, 0x00F, 0x010,
        0x011, 0x012, 0x013, 0x013, 0x014, 0x015, 0x016, 0x017, 0x018, 0x018, 0x019, 0x01A, 0x01A, 0x01B, 0x01B,
        0x01C, 0x01C, 0x01D, 0x01D, 0x01D, 0x01D, 0x01E, 0x01E, 0x01E, 0x01E, 0x01E
    };

    /**
     * Elevation limits are indexed by action 0..2, and sineTable is read at both θ and 40 − θ.
     * Keeping the elevation within 0..40 keeps both reads in range.
     */
    private static final int[] minElevation = { 0,  6,  0 };
    private static final int[] maxElevation = { 37, 30, 37 };

    /**
     * Player's elevation index, in 2.25-degree steps; 13 is the start value for each new round.
     */
    private static int playerElevation = 13;
    /**
     * Selected action 0..4 in the weapons menu, also used as the ammo slot; slot 0 is never
     * decremented by fire.
     */
    private static int menuIndex;
    /**
     * Action of the shot in flight: 0 and 2 fire one shell, 1 fires three, 3 sends the boat and 4
     * lays smoke.
     */
    private static int shotType;
    private static Image ballImage;
    private static Image fireballImage;
    private static Image boatImage;
    private static Image smokeImage;
    private static Image fireImage;
    /**
     * Frames since fire; drives shell positions, the muzzle smoke and the smoke-screen delay.
     */
    private static int shotFrame;

    /**
     * Three source rectangles in smokeImage, from smallest to largest, indexed by animation frame.
     */
    private static final int[] smokeSrcX = { 27, 15, 0 };
    private static final int[] smokeSrcY = { 7, 3, 0 };
    private static final int[] smokeW = { 6, 12, 15 };
    private static final int[] smokeH = { 6, 12, 16 };

    /**
     * Two or three source rectangles in fireImage, all 28 pixels high; only indexes 0 and 1 are
     * picked by drawBurnMarks.
     */
    private static final int[] fireSrcX = { 0, 10, 17 };
    private static final int[] fireSrcY = { 0, 0, 0 };
    private static final int[] fireW = { 10, 7, 8 };
    private static final int[] fireH = { 28, 28, 28 };

    /**
     * Enemy plan for this turn, filled by updateAi: the x to steer to, the elevation index and the
     * action 0..4.
     */
    private static int aiTargetX;
    private static int aiElevation;
    private static int aiAction;

    /**
     * Indexed by difficulty: how far the AI's planned positions and volley-range check may stray
     * from the ideal.
     */
    private static final int[] aiMargin = { 20, 15, 10 };
    /**
     * Indexed by difficulty: the AI elevation error is random in plus or minus this many steps, so
     * the hardest level aims exactly.
     */
    private static final int[] aiAccuracy = { 3, 1, 0 };

    /**
     * Set by updateAi when the player's turn begins, so the turn sound plays once on the next
     * paint.
     */
    private static boolean turnSoundDue;
    private static SoundPlayer sndHit;
    private static SoundPlayer sndFire;
    private static SoundPlayer sndExplode;
    private static SoundPlayer sndTurn;
    private static SoundPlayer sndSmoke;
    private static SoundPlayer sndSplash;
    private static SoundPlayer sndSink;
    private static SoundPlayer sndEnd;
    private static SoundPlayer sndVolley;

    /**
     * Percent chance, by difficulty, that the AI chooses the high arc when the gap is over 80
     * pixels.
     */
    private static final int[] aiLoftChance = { 20, 40, 60 };

    /**
     * Text of the current message box: ownerLabel is the speaking ship's name with a colon or
     * empty; lineStarts and lineLengths hold the wrapped lines.
     */
    private static String ownerLabel;
    private static String messageText;
    private static final int[] lineStarts = new int[12];
    private static final int[] lineLengths = new int[12];
    private static int messageY;
    private static int lineCount;
    private static int messageHeight;
    /**
     * Vertical step between message lines: the small font height plus one pixel of spacing.
     */
    private static final int lineHeight = smallFontHeight + 1;
    private static final Font messageFont = smallFont;

    /**
     * World x the view centres on; the drawn left edge is cameraX minus 64, clamped to 0..322 so
     * the 128-pixel view stays inside 450.
     */
    private static int cameraX;
    /**
     * Per-shell data for up to three shells: velocity components in 2^18 fixed point, current
     * world x and height above the waterline, with height -1 marking a finished shell.
     */
    private static final int[] shellDx = new int[3];
    private static final int[] shellDy = new int[3];
    private static final int[] shellPosX = new int[3];
    private static final int[] shellPosY = new int[3];
    private static boolean[] shellHitRigging = new boolean[3];
    private static boolean[] shellPassedOver = new boolean[3];
    /**
     * Launch point shared by every shell of one shot: world x and height above the waterline.
     */
    private static int shellX0;
    private static int shellBaseY;
    private static Image shellImage;
    private static int shellCount;
    /**
     * Boat speed in pixels per frame, plus 6 or minus 6 toward the opponent.
     */
    private static int boatStep;
    /**
     * Frames left in the pause of phase 4 before the message and the turn switch.
     */
    private static int waitFrames;
    /**
     * Set by addDamage and cleared at each turn start; picks the hit or miss message in phase 4.
     */
    public static boolean damaged;
    /**
     * True when turn-start burn damage struck a ship still afloat; selects the end-of-round
     * message.
     */
    public static boolean enemyHit;
    public static boolean showingMessage = false;
    /**
     * Live effect particles, each an int[6]: world x, screen y, colour, kind, horizontal step and
     * vertical speed.
     */
    private static final Vector particles = new Vector();
    /**
     * Long.MIN_VALUE means the boat has not struck yet; otherwise the time of its first contact.
     */
    public static long boatHitTime = Long.MIN_VALUE;

    public SeaGame()
    {
        // A failed image load is ignored and leaves that slot null.
        try
        {
            for (int i = 0; i < 6; i++)
                shipImages[i] = Image.createImage((new StringBuffer()).append("/ship").append(i + 1).append(".png").toString());
        }
        catch (Exception ex) {}

        // Links the ships into a two-element ring and sets their x ranges: 20..338 for the player
        // and 112..430 for the enemy.
        playerShip.next = enemyShip;
        playerShip.minX = 20;
        playerShip.maxX = 338;
        enemyShip.next = playerShip;
        enemyShip.minX = 112;
        enemyShip.maxX = 430;
        random = new Random();
        // Fills the footer labels per phase; 4 and 6 share one string.
        phaseLabels[0] = strings[39];
        phaseLabels[1] = strings[40];
        phaseLabels[2] = strings[41];
        phaseLabels[3] = "";
        phaseLabels[4] = strings[42];
        phaseLabels[5] = "";
        phaseLabels[6] = strings[42];
    }

    public static final void loadBackgrounds()
    {
        try
        {
            leftImage = Image.createImage("/left.png");
            tileImage = Image.createImage("/tile.png");
            sunImage = Image.createImage("/sun.png");
            waterImage = leftImage;
            cloudsImage = Image.createImage("/clouds.png");
            cloudsWidth = cloudsImage.getWidth();
            moveIcon = Image.createImage("/move.png");
            weaponsImage = Image.createImage("/weapons.png");
            // Centres the weapons panel on the 128 by 128 screen; the ammo column sits 79 pixels
            // right of its left edge.
            weaponsX = (128 - weaponsImage.getWidth()) >> 1;
            weaponsY = (128 - weaponsImage.getHeight()) >> 1;
            weaponsTextX = weaponsX + 79;
        }
        catch (Exception ex) {}
        // Runs even after a load failure, so every column holds at least tileImage's value.
        for (int i = 0; i < 9; i++)
            backgroundTiles[i] = tileImage;

        backgroundTiles[0] = leftImage;
        backgroundTiles[4] = sunImage;
        backgroundTiles[8] = waterImage;
        System.gc();
    }

    public static final void loadSprites()
    {
        try
        {
            pointerImage = Image.createImage("/pointer.png");
            ballImage = Image.createImage("/ball.png");
            fireballImage = Image.createImage("/fireball.png");
            boatImage = Image.createImage("/boat.png");
            smokeImage = Image.createImage("/smoke.png");
            fireImage = Image.createImage("/fire.png");
            // Each SoundPlayer wraps one clip; loading stops at the first failure, leaving the
            // remaining fields null.
            sndHit = new SoundPlayer(SoundData.hitSound);
            sndTurn = new SoundPlayer(SoundData.turnSound);
            sndFire = new SoundPlayer(SoundData.fireSound);
            sndVolley = new SoundPlayer(SoundData.volleySound);
            sndExplode = new SoundPlayer(SoundData.explodeSound);
            sndSmoke = new SoundPlayer(SoundData.smokeSound);
            sndSplash = new SoundPlayer(SoundData.splashSound);
            sndSink = new SoundPlayer(SoundData.sinkSound);
            sndEnd = new SoundPlayer(SoundData.endSong);
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns a value from 0 to bound - 1 by taking the absolute value of a random int modulo the
     * bound.
     */
    public static final int randomInt(int bound)
    {
        int modulus;
        if (bound == 0)
            modulus = 1;
        else
            modulus = bound;
        // A bound of 0 is treated as 1, so randomInt(0) returns 0.
        return Math.abs(random.nextInt()) % modulus;
    }

    /**
     * Inclusive on both ends: randomRange(-6, 6) calls randomInt(13) and yields -6..6.
     */
    public static final int randomRange(int lo, int hi)
    {
        return lo + randomInt((hi - lo) + 1);
    }

    public static final void initShip(MenuItem ship, int type)
    {
        // Sets the ship to the fresh state of its type; loadGame relies on this before it
        // overwrites the saved fields.
        ship.icon = shipImages[type];
        ship.type = type;
        ship.stats = shipStats[type];
        // health starts at the type's maximum, stats[7]. Slots 1..4 take their ammo from
        // stats[8..11].
        ship.health = ship.stats[7];
        ship.label = strings[31 + type];
        ship.turns = 1;
        ship.burn = 0;
        ship.burnCount = 0;
        ship.smokeTurns = 0;
        ship.score = 0;
        for (int i = 1; i < 5; i++)
            ship.ammo[i] = ship.stats[7 + i];

        // Depth 2 is the resting draw offset; hits raise it to 5 and sinking grows it past the
        // image height.
        ship.depth = 2;
    }

    /**
     * Starts a new round with the player on the given type 0..5 and a random enemy, then shows the
     * game screen.
     */
    public static final void startRound(int type)
    {
        openingTurn = true;
        messageUntil = -1;
        particles.removeAllElements();
        boatHitTime = Long.MIN_VALUE;
        initShip(playerShip, type);
        // randomInt(5) gives 0..4 and values at or above the player's type shift up by one, so
        // every other type is equally likely; for type 2, 0 and 1 stay and 2..4 become 3..5.
        int ai = randomInt(5);
        if (ai >= type)
            ai++;
        // One chance in 24 of a mirror match against the same type.
        if (randomInt(24) == 0)
            ai = type;
        initShip(enemyShip, ai);
        // randomInt(136) gives 0..135, so the player starts at 20..155 and the enemy at 294..430.
        playerShip.x = playerShip.minX + randomInt(136);
        enemyShip.x = enemyShip.maxX - randomInt(136);
        if (randomInt(2) == 0)
            activeShip = playerShip;
        else
            activeShip = enemyShip;
        // Opens the first turn: it counts the turn, resets fuel, saves, and plans for the enemy if
        // it starts.
        updateAi();
        started = true;
        menuIndex = 0;
        playerElevation = 13;
        // Starting the camera on the enemy lets phase 0 ease it toward the player on the opening
        // turn.
        cameraX = enemyShip.x;
        GameCanvas.switchScreen(GameCanvas.gameScreen);
    }

    /**
     * Finds the enemy elevation index for a shot covering targetX pixels, where range is the
     * weapon's longest reach. Flight follows x = dx·t and y = dy·t − 79299·t²/2 in 2^18 units, so
     * the reach is v²·sin 2θ divided by that gravity: 400 pixels for 11 px/frame and about 135 for
     * the volley speed.
     */
    private static final int computeShot(int targetX, int range, boolean lofted)
    {
        // target is the needed fraction of the longest reach, scaled by 2^18, after removing the
        // gun offset stats[3] from the gap.
        int target = (int)(((long)(targetX - enemyShip.stats[3]) << 18) / range);
        int lo = 0;
        int hi = 40;
        // Binary search for the angle whose sine matches the required distance
        for (; lo < hi;)
        {
            // Finds the first index whose sine exceeds target; a target at or above 2^18 ends with
            // hi = 40.
            int mid = lo + hi >> 1;
            if (sineTable[mid] > target)
                hi = mid;
            else
                lo = mid + 1;
        }

        // hi indexes sin 2θ, so halving gives θ. Example: gap 200, offset 17 and range 400 give
        // target 119931; index 13 (128089) is the first larger entry, so shot is 6, about 13.5
        // degrees.
        int shot = hi >> 1;
        // With aiAccuracy 3, randomInt(7) gives 0..6 and the error is -3..+3.
        shot += aiAccuracy[difficulty] - randomInt(aiAccuracy[difficulty] * 2 + 1);
        // 40 − shot is the complementary angle, which lands at the same distance on a higher arc:
        // 6 becomes 34.
        if (lofted)
            shot = 40 - shot;
        return shot;
    }

    /**
     * Begins the turn of activeShip: it saves, applies burn damage to the opponent, and for the
     * enemy plans where to move and what to fire.
     */
    private static final void updateAi()
    {
        // phase is reset before saveGame so the saved turn byte names the ship about to play.
        phase = 0;
        saveGame();
        SoundPlayer.stopPlaying();
        // turns counts the ship's turns and divides the score in addDamage. initShip sets it to 1, so it is
        // at least 2 by then.
        activeShip.turns++;
        // The active ship's movement allowance for this turn is its stats[6].
        fuel = activeShip.stats[6];
        // A smoke screen lasts while smokeTurns counts down, one per own turn.
        if (activeShip.smokeTurns > 0)
        {
            activeShip.smokeTurns--;
            if (activeShip.smokeTurns == 0)
                activeShip.smokeRadius = 0;
        }
        if (activeShip.next.burn > 0)
        {
            // Burning hurts the opponent at the start of the attacker's turn, with credit to the
            // attacker. burn is decremented first: 3 becomes 2 and deals 5; 6 becomes 5 and
            // deals 10.
            int dmg = --activeShip.next.burn / 3 + 1;
            enemyHit = true;
            // enemyHit records whether the burning ship was still afloat before this damage.
            if (activeShip.next.health == 0)
                enemyHit = false;
            addDamage(5 * dmg);
            // A burn that sinks the opponent goes straight to the sinking phase, skipping the rest
            // of the turn start.
            if (activeShip.next.health == 0)
            {
                phase = 5;
                sndSink.play();
                return;
            }
        }
        damaged = false;
        phase = 0;
        // The player acts through handleKey, so only the turn sound is queued here.
        if (activeShip == playerShip)
        {
            turnSoundDue = true;
            return;
        }
        // The enemy may move left no farther than its minX, 40 pixels right of the player, its
        // fuel, and the left edge of its smoke.
        int moveMin = Math.max(Math.max(Math.max(enemyShip.minX, playerShip.x + 40), enemyShip.x - enemyShip.stats[6]), enemyShip.smokeX - enemyShip.smokeRadius);
        int moveMax = Math.min(enemyShip.maxX, enemyShip.x + enemyShip.stats[6]);
        if (enemyShip.smokeTurns > 0)
            moveMax = Math.min(moveMax, enemyShip.smokeX + enemyShip.stats[0]);
        // count is the enemy's health in 30-point units, for example 2 at 70. wantAttack needs at
        // least max(count, 1) volleys in slot 1 and requires the player's health to reach
        // topGun·30 + (count − topGun)·14 plus noise: with one player volley, topGun is 1 and the
        // base is 44.
        int count = enemyShip.health / 30;
        int midGun = Math.max(count, 1);
        int topGun = Math.min(count, playerShip.ammo[1]);
        boolean wantAttack = enemyShip.ammo[1] >= midGun && playerShip.health >= topGun * 30 + (count - topGun) * 14 + randomRange(-aiAttackNoise[difficulty], aiAttackNoise[difficulty]);
        // closeX lies 90..110 past the player and farX 135..155 past, at the hardest level
        // 100..110 and 135..145.
        int closeX = playerShip.x + 110 + randomRange(-aiMargin[difficulty], 0);
        int farX = playerShip.x + 135 + randomRange(0, aiMargin[difficulty]);
        boolean wantAttackClose = wantAttack && enemyShip.x < closeX;
        // Staying far is wanted while the player still has volleys or has smoke.
        boolean wantFar = playerShip.ammo[1] > 0 || playerShip.smokeTurns != 0;
        int bias = 0;
        // bias shifts the smoke chance below: +1 when the player is in smoke, −2 when the ships
        // are within 135 pixels.
        if (playerShip.smokeTurns > 0)
            bias = 1;
        if (enemyShip.x - playerShip.x < 135)
            bias -= 2;
        // laySmoke selects action 4 for this turn. It is only possible when not already in
        // smoke, when slot 4 has ammo, and when not closing in to attack. The random divisor runs
        // from 4 to 9: larger at higher difficulty, smaller when the player is in smoke, larger
        // when the ships are within 135.
        boolean laySmoke = enemyShip.smokeTurns == 0 && enemyShip.ammo[4] > 0 && randomInt(5 + difficulty - bias) == 0 && !wantAttackClose;
        if (laySmoke)
        {
            wantAttack = false;
            wantFar = false;
        }
        // An attack aims at moveMin..closeX; if the range is empty it picks between moveMin and
        // the midpoint of x and moveMin. + binds before >>, so that is (x + moveMin) / 2.
        if (wantAttack)
        {
            if (closeX > moveMax)
                closeX = moveMax;
            if (moveMin < closeX)
                aiTargetX = randomRange(moveMin, closeX);
            else
                aiTargetX = randomRange(moveMin, enemyShip.x + moveMin >> 1);
        }
        else
        if (wantFar)
        {
            // Staying far aims at farX..moveMax, or from the midpoint of x and moveMax up to
            // moveMax when that range is empty.
            if (farX < moveMin)
                farX = moveMin;
            if (moveMax > farX)
                aiTargetX = randomRange(farX, moveMax);
            else
                aiTargetX = randomRange(enemyShip.x + moveMax >> 1, moveMax);
        }
        else
        {
            aiTargetX = randomRange(moveMin, moveMax);
        }
        // Smoke needs no elevation, so the plan ends here with the chosen position.
        if (laySmoke)
        {
            aiAction = 4;
            return;
        }
        // Keeps the planned spot 80..89 pixels or more past the player, then clamps it to moveMax,
        // which may pull it back inside 80.
        if (aiTargetX - playerShip.x <= 80)
            aiTargetX = playerShip.x + 80 + randomInt(10);
        if (aiTargetX > moveMax)
            aiTargetX = moveMax;
        int dist = aiTargetX - playerShip.x;
        boolean lofted = false;
        // The high arc is considered only for gaps over 80 pixels.
        if (dist > 80)
            lofted = randomInt(100) < aiLoftChance[difficulty];
        if (playerShip.smokeTurns > 0 && playerShip.x > playerShip.smokeX - playerShip.smokeRadius && playerShip.x < playerShip.smokeX + playerShip.smokeRadius)
        {
            // Player hides in a smoke screen: aim blindly into it
            dist = enemyShip.x - randomRange(playerShip.smokeX - (playerShip.smokeRadius * 2) / 3, playerShip.smokeX + (playerShip.smokeRadius * 2) / 3);
            lofted = false;
        }
        // bias is reused: at the easiest level the volley range check may reach up to 10 pixels
        // beyond 135.
        bias = 0;
        if (difficulty == 0)
            bias = aiMargin[difficulty] / 2;
        // A volley is chosen when slot 1 has ammo and the gap is within about 135, the volley's
        // reach.
        if (enemyShip.ammo[1] > 0 && dist < 135 + randomRange(-aiMargin[difficulty], bias))
        {
            aiAction = 1;
            // At difficulty 0 randomInt(0) returns 0, so a lofted volley is kept; at 1 it is kept
            // one time in three, at 2 one in six.
            if (randomInt(3 * difficulty) != 0)
                lofted = false;
            aiElevation = computeShot(dist, 135, lofted);
        }
        else
        {
            // The boat attack is chosen only against a ship whose stats[5] is not positive. Phase
            // 3 can only hit a target with stats[5] of 0.
            if (enemyShip.ammo[3] > 0 && playerShip.stats[5] <= 0)
            {
                boolean sendBoat = false;
                // Without player smoke the boat goes one time in 3 + 2·difficulty; with smoke,
                // randomInt(10) + 1 below 3·(difficulty + 1) gives 20, 50 or 80 percent.
                if (playerShip.smokeTurns == 0)
                    sendBoat = randomInt(3 + 2 * difficulty) == 0;
                else
                    sendBoat = (randomInt(10) + 1) < (difficulty + 1) * 3;
                if (sendBoat)
                {
                    aiAction = 3;
                    return;
                }
            }
            aiAction = 0;
            // A fireball replaces the plain shot when slot 2 has ammo and the player has no smoke:
            // three times in four at difficulty 0 and always at 1 and 2, since randomInt(3) and
            // randomInt(2) never exceed 2.
            if (enemyShip.ammo[2] > 0 && playerShip.smokeTurns == 0 && randomInt(4 - difficulty) <= 2)
                aiAction = 2;
            // Actions 0 and 2 share the 11 px/frame speed and so the 400-pixel reach.
            aiElevation = computeShot(dist, 400, lofted);
        }
        // Only actions 0..2 have elevation limits; 3 and 4 ignore aiElevation. The inner if/else pair
        // clamps to one bound or the other.
        if (aiAction == 2 || aiAction == 0 || aiAction == 1)
            if (aiElevation < minElevation[aiAction])
                aiElevation = minElevation[aiAction];
            else
            if (aiElevation > maxElevation[aiAction])
                aiElevation = maxElevation[aiAction];
    }

    /**
     * Hands the turn to the other ship and starts it; this ends the opening turn for good.
     */
    private static final void switchTurn()
    {
        activeShip = activeShip.next;
        openingTurn = false;
        updateAi();
    }

    /**
     * Writes both ships and the menu state to the "sea_save" record in a fixed order that loadGame
     * reads back. During sinking the record is removed instead, and any write failure also removes
     * it.
     */
    public static final void saveGame()
    {
        if (phase == 5)
        {
            deleteRecordStore("sea_save");
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        int i = 1;
        try
        {
            out.writeShort(playerShip.type);
            out.writeShort(playerShip.health);
            out.writeShort(playerShip.x);
            out.writeShort(playerShip.burn);
            out.writeShort(playerShip.smokeTurns);
            out.writeShort(playerShip.smokeX);
            // Ammo counts and burn mark coordinates go out as single bytes, so each must fit in a
            // byte to read back unchanged.
            for (i = 1; i < 5; i++)
                out.writeByte(playerShip.ammo[i]);

            out.writeShort(playerShip.burnCount);
            for (i = 0; i < playerShip.burnCount; i++)
            {
                out.writeByte(playerShip.burnMarks[i][0]);
                out.writeByte(playerShip.burnMarks[i][1]);
            }

            out.writeShort(playerShip.score);
            out.writeShort(enemyShip.type);
            out.writeShort(enemyShip.health);
            out.writeShort(enemyShip.x);
            out.writeShort(enemyShip.burn);
            out.writeShort(enemyShip.smokeTurns);
            out.writeShort(enemyShip.smokeX);
            for (i = 1; i < 5; i++)
                out.writeByte(enemyShip.ammo[i]);

            out.writeShort(enemyShip.burnCount);
            for (i = 0; i < enemyShip.burnCount; i++)
            {
                out.writeByte(enemyShip.burnMarks[i][0]);
                out.writeByte(enemyShip.burnMarks[i][1]);
            }

            out.writeShort(enemyShip.score);
            out.writeByte(playerElevation);
            out.writeByte(menuIndex);
            i = 1;
            if (activeShip == playerShip)
                i = 0;
            // Turn byte is 0 for the player and 1 for the enemy, inverted when phase is past 3,
            // as on an exit in phase 4 while the shooter is still active. updateAi sets phase to 0
            // before it saves, so that save names the ship about to play.
            if (phase > 3)
                i ^= 1;
            out.writeByte(i);
            saveRecord("sea_save", buffer.toByteArray(), buffer.size());
        }
        catch (Exception ex)
        {
            deleteRecordStore("sea_save");
        }
    }

    /**
     * Restores a saved duel by reading fields in exactly saveGame's order, then starts the stored
     * turn. initShip resets each ship first, so unsaved fields such as turns, depth and
     * smokeRadius restart from their fresh values.
     */
    public static final void loadGame()
    {
        try
        {
            byte buf[] = readRecord("sea_save");
            ByteArrayInputStream buffer = new ByteArrayInputStream(buf);
            DataInputStream in = new DataInputStream(buffer);
            int i = 1;
            initShip(playerShip, in.readShort());
            playerShip.health = in.readShort();
            playerShip.x = in.readShort();
            playerShip.burn = in.readShort();
            playerShip.smokeTurns = in.readShort();
            playerShip.smokeX = in.readShort();
            for (i = 1; i < 5; i++)
                playerShip.ammo[i] = in.readByte();

            playerShip.burnCount = in.readShort();
            for (i = 0; i < playerShip.burnCount; i++)
            {
                playerShip.burnMarks[i][0] = in.readByte();
                playerShip.burnMarks[i][1] = in.readByte();
            }

            playerShip.score = in.readShort();
            initShip(enemyShip, in.readShort());
            enemyShip.health = in.readShort();
            enemyShip.stats = shipStats[enemyShip.type];
            enemyShip.icon = shipImages[enemyShip.type];
            enemyShip.x = in.readShort();
            enemyShip.burn = in.readShort();
            enemyShip.smokeTurns = in.readShort();
            enemyShip.smokeX = in.readShort();
            for (i = 1; i < 5; i++)
                enemyShip.ammo[i] = in.readByte();

            enemyShip.burnCount = in.readShort();
            for (i = 0; i < enemyShip.burnCount; i++)
            {
                enemyShip.burnMarks[i][0] = in.readByte();
                enemyShip.burnMarks[i][1] = in.readByte();
            }

            enemyShip.score = in.readShort();
            playerElevation = in.readByte();
            menuIndex = in.readByte();
            // Turn byte 0 means the player moves next, any other value the enemy.
            activeShip = in.readByte() != 0 ? enemyShip : playerShip;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // updateAi counts a turn, so a restored ship's turns restart at 2 and its score divisor
        // restarts with them.
        updateAi();
        started = true;
    }

    /**
     * Word-wraps msg into lines of at most 114 pixels, centres the block vertically and shows it
     * for 3 seconds; paint stops the game while it is up.
     */
    private static void showMessage(MenuItem ship, String msg)
    {
        // The trailing space gives the last word a break point and is removed again by the length
        // step below.
        String text = (new StringBuffer()).append(msg).append(" ").toString();
        fullRedraw = true;
        if (ship != null)
            ownerLabel = (new StringBuffer()).append(ship.label).append(":").toString();
        else
            ownerLabel = "";
        messageText = text;
        lineCount = 0;
        lineStarts[0] = 0;
        int i = text.length();
        int lastBreak = -1;
        // Word-wrap the text into lines at most 114 pixels wide
        for (int j = 0; j < i; j++)
            switch (text.charAt(j))
            {
            default:
                break;

            case ' ':
                // A space whose line so far fits becomes the latest break candidate; once a line
                // overflows, it breaks at the last candidate, or at this space if none existed.
                if (messageFont.substringWidth(text, lineStarts[lineCount], j - lineStarts[lineCount]) <= 114)
                {
                    lastBreak = j;
                    continue;
                }
                if (lastBreak < 0)
                    lastBreak = j;
                lineStarts[++lineCount] = lastBreak + 1;
                lastBreak = -1;
                break;

            case '\n':
                // A newline always ends a line, after first breaking at the last candidate if the
                // text before it overflows.
                if (lastBreak >= 0 && messageFont.substringWidth(text, lineStarts[lineCount], j - lineStarts[lineCount]) > 114)
                    lineStarts[++lineCount] = lastBreak + 1;
                lineStarts[++lineCount] = j + 1;
                lastBreak = -1;
                break;
            }

        // The text length is the final entry, so lineCount becomes the number of lines and each
        // line ends where the next starts.
        lineStarts[++lineCount] = i;
        for (int j = 0; j < lineCount; j++)
            lineLengths[j] = (lineStarts[j + 1] - lineStarts[j]) - 1;

        int h = lineCount * lineHeight;
        if (ownerLabel.length() > 0)
            h += lineHeight;
        // messageY is the top y of the text, centring the block vertically. The box adds
        // 10 px above and below, and the message lasts 3 s.
        messageY = (128 - h) >> 1;
        messageHeight = h + 20;
        messageUntil = System.currentTimeMillis() + 3000L;
        showingMessage = true;
    }

    /**
     * Draws the message box from 5 to 123 pixels wide, with the speaker's name left-aligned on top
     * and each line centred at x 64.
     */
    private static final void drawMessage(Graphics g)
    {
        resetClip(g);
        fillRectAlpha(g, 5, messageY - 10, 118, messageHeight);
        int y = messageY;
        g.setColor(6737151);
        if (ownerLabel.length() != 0)
        {
            g.drawString(ownerLabel, 10, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        g.setColor(16777062);
        for (int i = 0; i < lineCount; i++)
        {
            g.drawSubstring(messageText, lineStarts[i], lineLengths[i], 64, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

    }

    /**
     * Key -7 always returns to the menu screen. During the player's turn game actions drive the
     * phases; on the enemy's turn only key -6 acts, by dismissing the message.
     */
    public final void handleKey(int keyCode, int gameAction)
    {
        switch (keyCode)
        {
        default:
            if (activeShip == playerShip)
                switch (gameAction)
                {
                case Canvas.FIRE:
                    // FIRE first dismisses an open message without acting on the turn.
                    if (showingMessage)
                    {
                        messageUntil = -1;
                        return;
                    }
                    // Input waits until the camera has settled on the player, as during the
                    // opening-turn ease.
                    if (cameraX != playerShip.x)
                        return;
                    switch (phase)
                    {
                    case 0:
                        break;

                    case 1:
                        // Slot 0 never runs out; an empty slot shows one of three random refusal
                        // messages and keeps the menu open.
                        if (menuIndex != 0 && playerShip.ammo[menuIndex] <= 0)
                        {
                            showMessage(null, strings[121 + randomInt(3)]);
                            return;
                        }
                        // Actions 3 and 4 have no elevation and must return before the clamp, since
                        // minElevation and maxElevation have entries only for 0..2.
                        if (menuIndex == 3 || menuIndex == 4)
                        {
                            fire(0, menuIndex);
                            phase = 3;
                            return;
                        }
                        // Clamps the elevation to the chosen action's limits before aiming starts.
                        if (playerElevation < minElevation[menuIndex])
                            playerElevation = minElevation[menuIndex];
                        if (playerElevation > maxElevation[menuIndex])
                            playerElevation = maxElevation[menuIndex];
                        break;

                    case 2:
                        fire(playerElevation, menuIndex);
                        return;

                    case 4:
                        return;

                    default:
                        return;
                    }
                    // paint returns early in phase 1 while fullRedraw is false.
                    fullRedraw = true;
                    // Phase 0 becomes the menu, and the menu becomes aiming.
                    phase++;
                    return;

                case Canvas.UP:
                case Canvas.LEFT:
                    if (phase == 1)
                    {
                        // Up and left move the menu selection back, wrapping from 0 to 4; right
                        // and down move forward, wrapping from 4 to 0.
                        if (menuIndex == 0)
                            menuIndex = 4;
                        else
                            menuIndex--;
                        fullRedraw = true;
                    }
                    break;

                case Canvas.RIGHT:
                case Canvas.DOWN:
                    if (phase == 1)
                    {
                        if (menuIndex == 4)
                            menuIndex = 0;
                        else
                            menuIndex++;
                        fullRedraw = true;
                    }
                    break;
                }
            else
            if (keyCode == -6)
                messageUntil = -1;
            return;

        case -7:
            GameCanvas.switchScreen(GameCanvas.menuScreen);
            break;
        }
    }

    /**
     * Adds one shell to the shot with the given elevation index and speed, aimed toward the
     * opponent.
     */
    private static final void spawnShell(int elevation, int velocity, Image sprite)
    {
        shellImage = sprite;
        // sineTable[40 - e] is the cosine of angle e and sineTable[e] its sine. Velocities are in
        // 2^18 units: 2883584 is 11 px/frame and 1675211 about 6.39 px/frame.
        shellDx[shellCount] = (int)((long)velocity * sineTable[40 - elevation] >> 18);
        shellDy[shellCount] = (int)((long)velocity * sineTable[elevation] >> 18);
        // The muzzle height is the hull top stats[4] + stats[5], less 3 pixels.
        shellBaseY = activeShip.stats[4] - 3 + activeShip.stats[5];
        // The gun sits stats[3] from the ship's x on the side facing the opponent, and dx is
        // negated when firing left.
        if (activeShip.x < activeShip.next.x)
        {
            shellX0 = activeShip.x + activeShip.stats[3];
        }
        else
        {
            shellX0 = activeShip.x - activeShip.stats[3];
            shellDx[shellCount] = -shellDx[shellCount];
        }
        shellPosX[shellCount] = shellX0;
        shellPosY[shellCount] = shellBaseY;
        shellPassedOver[shellCount] = false;
        shellHitRigging[shellCount] = false;
        shellCount++;
    }

    /**
     * Starts the active ship's shot of the given action: it plays the sound, spends ammo, sets up
     * shells, the boat or smoke, and enters phase 3. The boat plays no launch sound.
     */
    private static final void fire(int elevation, int projType)
    {
        switch (projType)
        {
        case 0:
        case 2:
            sndFire.play();
            break;

        case 1:
            sndVolley.play();
            break;

        case 4:
            sndSmoke.play();
            break;
        }
        if (projType != 0)
            activeShip.ammo[projType]--;
        // Each shot starts a new set of shells and a new frame count.
        shellCount = 0;
        shotType = projType;
        shotFrame = 0;
        switch (projType)
        {
        default:
            break;

        case 4:
            // Smoke lasts three of the layer's own turns, centred on where it stands now.
            activeShip.smokeTurns = 3;
            activeShip.smokeX = activeShip.x;
            break;

        case 3:
            // The boat starts at the hull edge facing the opponent and moves 6 pixels per frame
            // toward it.
            if (activeShip.x < activeShip.next.x)
            {
                shellPosX[0] = activeShip.x + activeShip.stats[3];
                boatStep = 6;
            }
            else
            {
                shellPosX[0] = activeShip.x - activeShip.stats[3];
                boatStep = -6;
            }
            break;

        case 1:
            // Elevation gets ±6 jitter per shell. minElevation and maxElevation of 6..30 for this
            // action keep every elevation within 0..36, inside sineTable.
            spawnShell(elevation + randomRange(-6, 6), 1675211, ballImage);
            spawnShell(elevation + randomRange(-6, 6), 1675211, ballImage);
            spawnShell(elevation + randomRange(-6, 6), 1675211, ballImage);
            break;

        case 2:
            spawnShell(elevation, 2883584, fireballImage);
            break;

        case 0:
            spawnShell(elevation, 2883584, ballImage);
            break;
        }
        phase = 3;
        // Shooting from inside a smoke screen: skip the frames spent hidden
        if (activeShip == enemyShip && enemyShip.smokeTurns > 0 && projType <= 2)
            shotFrame = shellDy[0] / 79299;
    }

    /**
     * Applies dmg to the opponent of activeShip, credits the attacker's score and floors health at
     * 0.
     */
    private static final void addDamage(int dmg)
    {
        damaged = true;
        // Score for the attacker grows with its remaining health and difficulty, and shrinks with
        // the turn counter turns. For example, 10 damage at full health, difficulty 0, turns 2
        // gives 10·100/2 = 500. turns is at least 2 here, so the divisor is never zero.
        activeShip.score += (dmg * activeShip.health * 100 * (difficulty + 1)) / shipStats[activeShip.type][7] / activeShip.turns;
        activeShip.next.health -= dmg;
        if (activeShip.next.health < 0)
            activeShip.next.health = 0;
    }

    /**
     * Ends the shot: a sunk opponent starts sinking, with both smoke screens cleared so every ship
     * is drawn; otherwise a 20-frame pause precedes the message.
     */
    private static final void endTurn()
    {
        if (activeShip.next.health == 0)
        {
            enemyShip.smokeTurns = 0;
            playerShip.smokeTurns = 0;
            phase = 5;
            sndSink.play();
        }
        else
        {
            phase = 4;
            waitFrames = 20;
        }
    }

    /**
     * Moves the camera toward target by at most 10 pixels per frame, or jumps when over 64 pixels
     * away, half the view. From 100 toward 130 it goes to 110.
     */
    private static final void scrollTo(int target)
    {
        if (Math.abs(cameraX - target) > 64)
        {
            cameraX = target;
            return;
        }
        if (cameraX < target)
            cameraX += Math.min(target - cameraX, 10);
        else
            cameraX -= Math.min(cameraX - target, 10);
    }

    /**
     * Advances one frame of the state machine for the current phase, then redraws the whole view.
     */
    public final void paint(Graphics g)
    {
        // While a message is up, frames are skipped unless a full redraw was requested, which
        // freezes the duel; when it expires, one full redraw clears it. The static weapons menu
        // also redraws only on request.
        if (messageUntil > System.currentTimeMillis())
        {
            if (!fullRedraw)
                return;
            showingMessage = true;
        }
        else
        if (showingMessage)
        {
            fullRedraw = true;
            showingMessage = false;
        }
        else
        if (phase == 1 && !fullRedraw)
            return;
        if (turnSoundDue)
        {
            sndTurn.play();
            turnSoundDue = false;
        }
        switch (phase)
        {
        case 0:
            if (activeShip == playerShip)
            {
                if (leftHeld)
                {
                    // Moving left takes at most 4 pixels per frame, bounded by minX and the
                    // remaining fuel.
                    int dx = Math.min(Math.min(playerShip.x - playerShip.minX, 4), fuel);
                    playerShip.x -= dx;
                    fuel -= dx;
                }
                if (rightHeld)
                {
                    // Moving right also keeps the player 40 pixels short of the enemy: at x 100,
                    // enemy 150 and fuel 30, dx is min(10, 4) = 4.
                    int dx = Math.min(enemyShip.x - playerShip.x - 40, Math.min(Math.min(playerShip.maxX - playerShip.x, 4), fuel));
                    playerShip.x += dx;
                    fuel -= dx;
                }
            }
            else
            if (enemyShip.smokeTurns > 0)
            {
                // An enemy hidden in smoke jumps to its planned spot and fires at once.
                enemyShip.x = aiTargetX;
                fire(aiElevation, aiAction);
            }
            else
            {
                // Otherwise the enemy moves up to 4 pixels per frame; dx of 0 means it has arrived
                // and fires.
                int dx = Math.min(Math.abs(enemyShip.x - aiTargetX), 4);
                if (enemyShip.x > aiTargetX)
                {
                    enemyShip.x -= dx;
                    if (enemyShip.x < playerShip.x + 40)
                    {
                        // A blocked move moves the target to the ship's position, so the next
                        // frame fires from there.
                        enemyShip.x = playerShip.x + 40;
                        aiTargetX = enemyShip.x;
                    }
                }
                else
                {
                    enemyShip.x += dx;
                    if (enemyShip.x > enemyShip.maxX)
                    {
                        enemyShip.x = enemyShip.maxX;
                        aiTargetX = enemyShip.x;
                    }
                }
                if (dx == 0)
                    fire(aiElevation, aiAction);
            }
            break;

        case 2:
            // Up or left raises the elevation one step per frame, and down or right lowers it,
            // within the action's limits.
            if ((upHeld || leftHeld) && playerElevation < maxElevation[menuIndex])
                playerElevation++;
            if ((downHeld || rightHeld) && playerElevation > minElevation[menuIndex])
                playerElevation--;
            break;

        case 3:
            // Counted before use, so the first simulated frame is 1.
            shotFrame++;
            switch (shotType)
            {
            case 4:
                // Laying smoke only plays out 10 frames before the turn ends.
                if (shotFrame > 10)
                    endTurn();
                break;

            case 3:
                // The boat damages a target only when the target's stats[5] is 0 and the boat is
                // within its half-width, and never on the launch frame. The first contact deals
                // 10. After 1.2 s the turn ends and the timer resets.
                if (activeShip.next.stats[5] == 0 && shotFrame > 1 && Math.abs(shellPosX[0] - activeShip.next.x) < activeShip.next.stats[3])
                {
                    if (boatHitTime == Long.MIN_VALUE)
                    {
                        addDamage(10);
                        boatHitTime = System.currentTimeMillis();
                        spawnParticles(activeShip.next.x, 11 + activeShip.next.stats[5], 15, 5, 5,
                            16764057, 0);
                    }
                    else
                    if (System.currentTimeMillis() - boatHitTime > 1200L)
                    {
                        endTurn();
                        boatHitTime = Long.MIN_VALUE;
                    }
                }
                else
                {
                    // A boat out of range keeps sailing and ends the turn once it leaves 0..450.
                    shellPosX[0] += boatStep;
                    if (shellPosX[0] < 0 || shellPosX[0] > 450)
                        endTurn();
                }
                break;

            default:
                // finished stays true only when every shell is done, that is, has height -1.
                boolean finished = true;
                for (int i = 0; i < shellCount; i++)
                {
                    if (shellPosY[i] < 0)
                        continue;
                    finished = false;
                    // Positions are recomputed from the launch point each frame: x = x0 + t·dx and
                    // y = base + t·(dy − 79299·t/2), in 2^18 fixed point. At 45 degrees and 11
                    // px/frame dy is 2039004, so frame 1 is 7 pixels above base.
                    shellPosX[i] = shellX0 + (int)((long)shotFrame * shellDx[i] >> 18);
                    // A shell that leaves the 0..450 field is finished without effect.
                    if (shellPosX[i] < 0 || shellPosX[i] > 450)
                    {
                        shellPosY[i] = -1;
                        continue;
                    }
                    // Height 0 counts as below water, so a sign change marks the shell crossing
                    // the waterline and splashes.
                    int prevSign = shellPosY[i] > 0 ? 1 : -1;
                    shellPosY[i] = shellBaseY + (int)((long)shotFrame * (shellDy[i] - ((79299L * shotFrame) >> 1)) >> 18);
                    if (prevSign != (shellPosY[i] > 0 ? 1 : -1))
                    {
                        spawnParticles(shellPosX[i], 1, 40, 1, 10, 6711039, 1);
                        sndSplash.play();
                    }
                    int dist = Math.abs(shellPosX[i] - activeShip.next.x);
                    int stats[] = activeShip.next.stats;
                    // A hull hit needs the shell within the half-width stats[3] and between the
                    // hull bottom stats[5] and the hull top stats[4] + stats[5].
                    if (dist < stats[3])
                    {
                        if (stats[5] <= shellPosY[i] && shellPosY[i] <= stats[4] + stats[5])
                        {
                            shellPosY[i] = -1;
                            sndExplode.play();
                            // shellPassedOver is set once a shell has passed over the target's
                            // width outside the hull band. A later hull hit from such a shell deals
                            // shellDamage instead of hitDamage.
                            addDamage(shellPassedOver[i] ? shellDamage[shotType] : hitDamage[shotType]);
                            if (shotType == 2)
                            {
                                // Each fireball hull hit adds 3 burn, one more 5-point burn tick
                                // per 3 points at the start of each of the attacker's turns.
                                activeShip.next.burn += 3;
                                // At most five burn marks are stored per ship, matching the
                                // burnMarks rows drawn by drawBurnMarks.
                                if (activeShip.next.burnCount < 5)
                                {
                                    activeShip.next.burnMarks[activeShip.next.burnCount][0] = randomRange(-activeShip.next.stats[3] / 2, activeShip.next.stats[3] / 2);
                                    // Hull burn marks sit in the middle half of the hull and three
                                    // quarters up it.
                                    activeShip.next.burnMarks[activeShip.next.burnCount][1] = ((activeShip.next.stats[4] * 3) / 4 + activeShip.next.stats[5]);
                                    activeShip.next.burnCount++;
                                }
                            }
                            spawnParticles(activeShip.next.x, activeShip.next.stats[4] + activeShip.next.stats[5], 15, 5, 5, 16764057, 0);
                            // Depth 5 dips the struck ship; drawShip eases it back to 2.
                            activeShip.next.depth = 5;
                        }
                        else
                        {
                            shellPassedOver[i] = true;
                        }
                    }
                    // A shell in the band above the hull, within stats[0] of the centre, scores
                    // riggingDamage once per shell. shellHitRigging prevents repeats while it stays
                    // in the band.
                    if (!shellHitRigging[i] && dist <= stats[0] && shellPosY[i] > stats[4] + stats[5] && shellPosY[i] <= stats[1] + stats[5])
                    {
                        sndHit.play();
                        addDamage(riggingDamage[shotType]);
                        shellHitRigging[i] = true;
                        if (shotType == 2)
                        {
                            // A fireball in the rigging adds only 1 burn, and its mark is placed
                            // within the rigging band.
                            activeShip.next.burn++;
                            if (activeShip.next.burnCount < 5)
                            {
                                activeShip.next.burnMarks[activeShip.next.burnCount][0] = randomRange(-stats[0] / 2, stats[0] / 2);
                                activeShip.next.burnMarks[activeShip.next.burnCount][1] = randomRange(stats[4] + stats[5], (stats[1] * 3) / 4 + stats[5]);
                                activeShip.next.burnCount++;
                            }
                        }
                    }
                }

                if (finished)
                    endTurn();
                break;
            }
            break;

        case 4:
            waitFrames--;
            if (waitFrames == 0)
            {
                // The message depends on the action and on whether it did damage; smoke messages
                // are spoken by the opponent, the others by the shooter.
                switch (shotType)
                {
                case 4:
                    showMessage(activeShip.next, strings[80 + randomInt(6)]);
                    break;

                case 1:
                    showMessage(activeShip, strings[damaged ? 57 + randomInt(5) : 62 + randomInt(5)]);
                    break;

                case 2:
                    showMessage(activeShip, strings[damaged ? 67 + randomInt(6) : 73 + randomInt(7)]);
                    break;

                case 0:
                    showMessage(activeShip, strings[damaged ? 46 + randomInt(4) : 50 + randomInt(7)]);
                    break;

                case 3:
                    showMessage(activeShip, strings[damaged ? 86 + randomInt(7) : 93 + randomInt(7)]);
                    break;
                }
                // The message shows while the next turn starts, with the game frozen until it
                // closes.
                switchTurn();
            }
            break;

        case 5:
            // Sinking lowers the loser by 2 px per frame until past its own image height. Then the
            // save is removed, since the round is over.
            if ((activeShip.next.depth += 2) > activeShip.next.icon.getHeight())
            {
                deleteRecordStore("sea_save");
                phase = 6;
                sndEnd.play();
                // activeShip sank the other ship here, so the first branch means the player won.
                if (activeShip == playerShip)
                {
                    if (enemyHit)
                        showMessage(null, strings[108 + randomInt(5)]);
                    else
                        showMessage(null, strings[118 + randomInt(3)]);
                }
                else
                if (enemyHit)
                    showMessage(null, strings[100 + randomInt(8)]);
                else
                    showMessage(null, strings[113 + randomInt(5)]);
            }
            break;

        case 6:
            SoundPlayer.stopPlaying();
            // Leaves the duel for the score screen with name entry pending, scoring 0 when the
            // player sank.
            score = playerShip.health > 0 ? playerShip.score : 0;
            started = false;
            HighScores.nameEntryPending = true;
            GameCanvas.switchScreen(GameCanvas.scoresScreen);
            break;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (phase)
        {
        case 0:
            // openingTurn is true only until the first switchTurn. So the camera eases toward the
            // player on the opening turn and snaps to the active ship afterwards.
            if (!openingTurn || activeShip != playerShip)
            {
                // An enemy moving unseen in smoke does not move the camera, keeping its position
                // hidden.
                if (activeShip == playerShip || enemyShip.smokeTurns == 0)
                    cameraX = activeShip.x;
                break;
            }
            if (activeShip.x > cameraX)
                cameraX += Math.min(activeShip.x - cameraX, 10);
            else
                cameraX -= Math.min(cameraX - activeShip.x, 10);
            break;

        case 1:
        case 6:
        case 2:
            cameraX = activeShip.x;
            break;

        case 3:
            // In flight the camera follows the first shell or the boat, but not on the launch
            // frame or for smoke.
            if (shotFrame == 0 || shotType == 4)
                break;
            // It also holds still while the enemy's shot is inside the enemy's own smoke, so the
            // launch point stays hidden.
            if (activeShip != playerShip && enemyShip.smokeTurns != 0 && shellPosX[0] >= enemyShip.smokeX - enemyShip.smokeRadius && shellPosX[0] <= enemyShip.smokeX + enemyShip.smokeRadius)
                break;
            scrollTo(shellPosX[0]);
            break;

        case 5:
            scrollTo(activeShip.next.x);
            break;
        }
        // Left edge of the view in world pixels, clamped to 0..322 as in every drawing method.
        int camX = cameraX - 64;
        if (camX < 0)
            camX = 0;
        if (camX > 322)
            camX = 322;
        // Starts at the tile column under the left edge, drawn at minus the remainder. camX 120
        // gives tiles 2, 3 and 4 at -20, 30 and 80; at most 322 it reaches tile 8, the last.
        int j = camX / 50;
        int x = -(camX % 50);
        while (x < 128)
        {
            dg.drawImage(backgroundTiles[j], x, 0, Graphics.TOP | Graphics.LEFT, tileTransforms[j]);
            j++;
            x += 50;
        }
        // The clouds scroll with the camera and repeat every 128 pixels; a second copy fills the
        // left part while the offset is within the image width.
        int cloudOffset = camX & 0x7f;
        g.drawImage(cloudsImage, 128 - cloudOffset, 21, Graphics.TOP | Graphics.LEFT);
        if (cloudOffset < cloudsWidth)
            g.drawImage(cloudsImage, -cloudOffset, 21, Graphics.TOP | Graphics.LEFT);
        // drawShip clamps the raw camera offset itself.
        drawShip(g, playerShip, cameraX - 64);
        if (playerShip.smokeTurns > 0)
            drawSmokeScreen(g, playerShip);
        if (playerShip.burn > 0)
            drawBurnMarks(g, playerShip);
        // A smoking enemy is hidden, except on its own turn with smokeTurns 3, the turn it laid the
        // smoke.
        if (enemyShip.smokeTurns == 0 || enemyShip.smokeTurns == 3 && activeShip == enemyShip)
        {
            drawShip(g, enemyShip, cameraX - 64);
            if (enemyShip.burn > 0)
                drawBurnMarks(g, enemyShip);
        }
        if (enemyShip.smokeTurns > 0)
            drawSmokeScreen(g, enemyShip);
        resetClip(g);
        // Shells inside the enemy smoke on the enemy's turn are hidden, and finished shells with
        // height -1 are skipped; screen y is 107 minus height.
        if (phase == 3)
        {
            switch (shotType)
            {
            case 3:
                if (activeShip == playerShip || enemyShip.smokeTurns == 0 || shellPosX[0] < enemyShip.smokeX - enemyShip.smokeRadius || shellPosX[0] > enemyShip.smokeX + enemyShip.smokeRadius)
                    drawBoat(g);
                break;

            case 4:
                break;

            default:
                for (int i = 0; i < shellCount; i++)
                    if ((activeShip == playerShip || enemyShip.smokeTurns == 0 || shellPosX[i] < enemyShip.smokeX - enemyShip.smokeRadius || shellPosX[i] > enemyShip.smokeX + enemyShip.smokeRadius) && shellPosY[i] >= 0)
                        g.drawImage(shellImage, shellPosX[i] - camX, 107 - shellPosY[i], Graphics.VCENTER | Graphics.HCENTER);

                if (activeShip == enemyShip && enemyShip.smokeTurns > 0)
                    break;
                // The muzzle smoke shows three frames of two game frames each, rising one pixel
                // per frame, and is skipped when the enemy fires from smoke.
                int i = shotFrame / 2;
                if (i < 3)
                    drawImageAnchored(g, smokeImage, shellX0 - camX, (107 - shellBaseY) - shotFrame, smokeSrcX[i], smokeSrcY[i], smokeW[i], smokeH[i], Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
        }
        resetClip(g);
        g.setColor(0);
        g.fillRect(1, 1, 52, 6);
        g.fillRect(75, 1, 52, 6);
        g.setColor(16763904);
        // Bars are 50 px at full health and shrink in proportion to health over stats[7].
        g.fillRect(2, 2, (playerShip.health * 50) / playerShip.stats[7], 4);
        // The enemy bar is right-aligned, ending at x 126.
        int w = (enemyShip.health * 50) / enemyShip.stats[7];
        g.fillRect(126 - w, 2, w, 4);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        g.drawString(playerShip.label, 2, 9, Graphics.TOP | Graphics.LEFT);
        g.drawString(enemyShip.label, 126, 9, Graphics.TOP | Graphics.RIGHT);
        // The message overlay replaces the phase UI and returns early, so particles neither draw
        // nor move while it shows.
        if (showingMessage)
        {
            drawMessage(g);
            drawFooter(g, strings[42], strings[15]);
            return;
        }
        if (activeShip == playerShip)
        {
            switch (phase)
            {
            case 2:
                // The gauge is drawn from contentBottom − 4, with a vertical axis 35 pixels long
                // and a horizontal axis 35 pixels long.
                int footerY = contentBottom - 4;
                g.setColor(16755285);
                g.drawLine(3, footerY, 3, (footerY - 30) - 5);
                g.drawLine(3, footerY, 38, footerY);
                g.setColor(0xffffff);
                // The needle is 30 px long at playerElevation·2.25°. It uses the cosine for x and
                // the sine for y via the mirrored index.
                g.drawLine(3, footerY, 3 + needleOffsets[40 - playerElevation], footerY - needleOffsets[playerElevation]);
                break;

            case 0:
                if (fuel > 0)
                {
                    // The green bar below the move icon is as wide as the remaining fuel in
                    // pixels.
                    g.drawImage(moveIcon, 5, contentBottom - 5, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(4521796);
                    g.fillRect(5, contentBottom - 3, fuel, 2);
                }
                break;

            case 1:
                g.drawImage(weaponsImage, weaponsX, weaponsY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.setFont(smallFont);
                // Ammo counts for slots 1..4 sit in 16-pixel rows, and the pointer marks the row
                // of menuIndex; row 0 shows no count.
                for (int i = 1; i < 5; i++)
                    g.drawString((new StringBuffer()).append(playerShip.ammo[i]).toString(), weaponsTextX, weaponsY + 5 + 16 * i, Graphics.TOP | Graphics.HCENTER);

                drawImageClipped(g, pointerImage, weaponsX - 3, weaponsY + 5 + 16 * menuIndex, 0, 0, 7, 7);
                break;
            }
            drawFooter(g, phaseLabels[phase], strings[15]);
        } else
        {
            // On the enemy's turn the left footer label is empty.
            drawFooter(g, "", strings[15]);
        }
        // Drawn last so effects overlay the ships; this call also advances them one frame.
        drawParticles(g);
    }

    /**
     * Draws 20 random smoke puffs per frame over the ship's smoke area, up to the rigging top
     * stats[1] + stats[5], alternating two sprite sizes every 256 ms.
     */
    private static final void drawSmokeScreen(Graphics g, MenuItem ship)
    {
        // Smoke radius becomes nonzero only once this has drawn; smokeTurns reaching 0 in updateAi
        // resets it. The AI and the hiding checks read smokeRadius, so they see 0 before the
        // first smoke frame.
        ship.smokeRadius = shipStats[ship.type][2] * 3;
        int ofs = ship.stats[1] + ship.stats[5];
        int camX = cameraX - 64;
        if (camX < 0)
            camX = 0;
        if (camX > 322)
            camX = 322;
        int i = 0;
        while (i < 20) 
        {
            int x = randomRange(ship.smokeX - ship.smokeRadius, ship.smokeX + ship.smokeRadius);
            x -= camX;
            int y = randomRange(107 - ofs, 107);
            int idx = Math.abs(((int)System.currentTimeMillis() >> 8) % 2);
            drawImageAnchored(g, smokeImage, x, y, smokeSrcX[idx], smokeSrcY[idx], smokeW[idx], smokeH[idx], Graphics.VCENTER | Graphics.HCENTER);
            i++;
        }
    }

    /**
     * Draws a flame and a rising puff at each stored burn mark, offset from the ship's x and
     * height, with the sprite frame and the puff's 0..19 pixel drift changing every 256 ms.
     */
    public static final void drawBurnMarks(Graphics g, MenuItem ship)
    {
        int camX = cameraX - 64;
        if (camX < 0)
            camX = 0;
        if (camX > 322)
            camX = 322;
        for (int i = 0; i < ship.burnCount; i++)
        {
            int type = Math.abs(((int)System.currentTimeMillis() >> 8) % 2);
            int offsetY = Math.abs(((int)System.currentTimeMillis() >> 8) % 20);
            // A mark is drawn only while it sits at or above the waterline, that is, while its
            // height is at least depth, so marks vanish as the ship sinks.
            if (107 + ship.depth - ship.burnMarks[i] [1] <= 107)
            {
                drawImageAnchored(g, fireImage, (ship.x - camX) + ship.burnMarks[i][0], (107 + ship.depth) - ship.burnMarks[i][1], fireSrcX[type], fireSrcY[type], fireW[type], fireH[type], Graphics.BOTTOM | Graphics.HCENTER);
                drawImageAnchored(g, smokeImage, (ship.x - camX) + ship.burnMarks[i][0], ((107 + ship.depth) - 20 + offsetY) - ship.burnMarks[i][1], smokeSrcX[type], smokeSrcY[type], smokeW[type], smokeH[type], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

    }

    /**
     * Draws and advances each particle within the sea area. Kind 0 is a short random streak that
     * moves by its step; kind 1 is a 2 by 2 dot with random sideways jitter.
     */
    private static final void drawParticles(Graphics g)
    {
        int camX = cameraX - 64;
        if (camX < 0)
            camX = 0;
        if (camX > 322)
            camX = 322;
        g.setClip(0, 0, 128, 107);
        for (int i = 0; i < particles.size(); i++)
        {
            int p [] = (int[])particles.elementAt(i);
            g.setColor(p[2]);
            switch (p[3])
            {
            case 0:
                g.drawLine(p[0] - camX, p[1], (p[0] + randomRange(-3, 3)) - camX, p[1] + randomRange(-2, 2));
                p[0] += p[4];
                break;

            case 1:
                g.fillRect(p[0] - camX, p[1], 2, 2);
                p[0] += randomRange(-p[4], p[4]);
                break;
            }
            p[1] += p[5];
            // Vertical speed grows by one each frame as gravity, so particles rise, fall and are
            // removed below y 107.
            p[5]++;
            if (p[1] > 107)
                particles.removeElementAt(i--);
        }

    }

    private static void spawnParticles(int x, int y, int count, int spread, int lift, int color, int type)
    {
        // Spawns count/2..count particles. spread bounds the horizontal step, and lift sets the
        // initial upward speed between −lift and −lift/2. y is converted to screen
        // coordinates.
        int n = randomRange(count / 2, count);
        for (int i = 0; i < n; i++)
        {
            int p[] = new int[6];
            p[0] = x;
            p[1] = 107 - y;
            p[2] = color;
            p[3] = type;
            p[4] = randomRange(-spread, spread);
            p[5] = randomRange(-lift, -lift / 2);
            particles.addElement(p);
        }

    }

    /**
     * Draws the ship's image with its left edge stats[2] left of x and its bottom at the waterline
     * 107, shifted down by depth and up by stats[5].
     */
    public static void drawShip(Graphics g, MenuItem ship, int camX)
    {
        if (camX < 0)
            camX = 0;
        if (camX > 322)
            camX = 322;
        // rise is the downward draw offset, so a larger depth draws the ship lower.
        int rise = ship.depth;
        // Roughly every other 1024 ms the ship rises back one step toward 2 after a hit set depth
        // to 5. In the other interval it sits at 1 or its current offset, which makes it bob.
        // Phase 5 skips this so sinking proceeds.
        if (Math.abs(((int)System.currentTimeMillis() >> 10) % 2) == 1 && phase != 5)
            if (rise > 2)
                ship.depth = --rise;
            else
                rise = 1;
        g.setClip(0, 0, 128, 107);
        g.drawImage(ship.icon, ship.x - camX - ship.stats[2], 107 + rise - ship.stats[5], Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Before contact the boat alternates two 11 by 11 frames every 2 frames at y 96. After contact
     * it draws smoke over the struck hull and respawns sparks whenever none remain.
     */
    private static void drawBoat(Graphics g)
    {
        int camX = cameraX - 64;
        if (camX < 0)
            camX = 0;
        if (camX > 322)
            camX = 322;
        g.setClip(0, 0, 128, 107);
        if (boatHitTime == Long.MIN_VALUE)
        {
            drawImageClipped(g, boatImage, (shellPosX[0] - camX) - 5, 96, shotFrame % 4 < 2 ? 0 : 11, 0, 11, 11);
        } else
        {
            for (int i = 0; i < 5; i++)
            {
                int rx = randomRange(activeShip.next.x - activeShip.next.stats[3], activeShip.next.x + activeShip.next.stats[3]);
                rx -= camX;
                int ry = randomRange(107 - activeShip.next.stats[4], 107);
                int idx = Math.abs(((int)System.currentTimeMillis() >> 4) % 2);
                drawImageAnchored(g, smokeImage, rx, ry, smokeSrcX[idx], smokeSrcY[idx], smokeW[idx], smokeH[idx], Graphics.VCENTER | Graphics.HCENTER);
            }

            if (particles.size() == 0)
                spawnParticles(activeShip.next.x, 11 + activeShip.next.stats[5], 15, 5, 5, 16764057, 0);
            drawParticles(g);
        }
    }

}
