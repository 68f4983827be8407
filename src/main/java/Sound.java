import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds through MMAPI, each read from the resource /s<number>.wav: number 0 is the tune, which
 * loops, and 1 to 9 are the effects. Where the machine has no audio device a player cannot be
 * made or started; that is no fault, and the game goes on silent.
 */
public class Sound {
    static Player player;
    static Player effect;

    static final void init(MazeCanvas canvas) {
        // Only the tune is made ahead of time; each effect gets a new player when it is played.
        player = create(0);
    }

    private static Player create(int sound) {
        try {
            return Manager.createPlayer(Sound.class.getResourceAsStream("/s" + sound + ".wav"), "audio/x-wav");
        } catch (Exception e) {
            return null;
        }
    }

    static final void play(int sound) {
        try {
            if (sound == 0) {
                // In MMAPI a loop count of -1 repeats without end.
                player.setLoopCount(-1);
                player.start();
                return;
            }
            // Only one effect player exists at a time, so a new effect cuts off the one still
            // playing.
            if (effect != null) {
                effect.close();
            }
            effect = create(sound);
            // If create gave null, start throws and the catch leaves the effect silent.
            effect.start();
        } catch (Exception e) {}
    }

    static final void stop() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    static final void close() {
        try {
            player.close();
            effect.close();
        } catch (Exception e) {}
        player = null;
        effect = null;
    }
}
