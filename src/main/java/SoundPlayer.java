/*
 * Plays one tone sound at a time: the static playing field remembers the player last started, and
 * stopPlaying halts and forgets it. play does nothing when sound is disabled or the player has no
 * sound; otherwise it replaces the current one unless that one is still playing with a higher
 * priority. Players made from data alone get priority 0, so they interrupt each other.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer {

    private static boolean enabled = true;
    private Sound sound = null;
    private int priority;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean e) {
        stopPlaying();
        enabled = e;
    }

    public SoundPlayer() {
    }

    public SoundPlayer(byte[] data) {
        this(data, 0);
    }

    public SoundPlayer(byte[] data, int priority) {
        sound = new Sound(data, Sound.FORMAT_TONE);
        this.priority = priority;
    }

    private static SoundPlayer playing = null;

    public static final void stopPlaying() {
        if (playing != null) {
            playing.sound.stop();
            playing = null;
        }
    }

    public final void play() {
        if (!enabled || sound == null) {
            return;
        }
        if (playing == null || playing.sound.getState() != Sound.SOUND_PLAYING || playing.priority <= priority) {
            stopPlaying();
            sound.play(1);
            playing = this;
        }
    }
}
