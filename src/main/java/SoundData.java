/**
 * Holds tone sequences as byte arrays, one per named sound or tune. SoundPlayer's constructor
 * wraps an array in a platform Sound of FORMAT_TONE, and MenuScreen builds its menu player from
 * titleSong, playing it each time the menu is entered. The fields are public, static and not
 * final, so any code can replace an array before a player is built from it. Nothing in this class
 * interprets the bytes.
 */
public class SoundData {

    public static byte[] volleySound = new byte[]{2, 74, 58, 64, 4, 0, 17, 24, -126, 52, 81, -118, 17, -94, -54, -48, 0};
    public static byte[] explodeSound = new byte[]{2, 74, 58, 64, 4, 0, 15, 28, -94, 52, 73, 24, -96, -115, 0, 0};
    public static byte[] fireSound = new byte[]{2, 74, 58, 64, 4, 0, 11, 24, -126, 52, 81, 22, -128, 0};
    public static byte[] smokeSound = new byte[]{2, 74, 58, 64, 4, 0, 13, 20, -126, 44, 33, 2, -80, 34, -128, 0};
    public static byte[] titleSong = new byte[]{2, 74, 58, 64, 4, 0, 95, 28, 94, -122, 40, 94,
        -122, 40, 94, -122, 40, 94, -122, 40, 94, -122, 40, 94, -122, 40, 94, -122, 40, 94, -122, 40, -125, 13, 33, 3, 12, 33, 2,
        -16, 48, -62, 12, 48, -62, 16, 47, 3, 12, 33, 2, -16, 48, -62, 16, 73,
        18, 16, -126, 12, 52, -124, 13, 52, -124, 12, 52, -124, 11, 52, -124, 11, 48, -86, 64, 0};
    public static byte[] turnSound = new byte[]{2, 74, 58, 64, 4, 0, 9, 20, -126, 52, 35, 16, 0};
    public static byte[] endSong = new byte[]{2, 74, 58, 64, 4, 0, 49, 28, -125, 72, 33, 2,
        20, 49, 82, 20, 53, 82, 20, 56, -126, 16, 33, 67, 85, 33, 67, -107, 33, 68, -111, 97, 6, 32, -60, 8, 48, -84, 8, -76, 0};
    public static byte[] hitSound = new byte[]{2, 74, 58, 64, 4, 0, 19, 34, -94, 52, 73, -102,
        21, -95, 26, 32, -51, 0, 0};
    public static byte[] sinkSound = new byte[]{2, 74, 58, 64, 4, 0, 31, 32, -78, 53,
        33, 66, 53, 33, 5, 17, -87, 8, 16, -94, 72, -44, -125, 16, 70, -96, 0};
    public static byte[] splashSound = new byte[]{2, 74, 58, 64, 4, 0, 15, 32, -125, 84,
        55, 67, -108, 73, 24, 0, 0};
}
