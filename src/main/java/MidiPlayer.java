import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loops one sound resource through MMAPI. TycoonCanvas.soundOn set means the music is off, so
 * play() starts only while it is false. Where no player can be opened (no audio device) the game
 * goes on silently.
 */
final class MidiPlayer {

    private Player player;

    MidiPlayer(String resource, String contentType) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
            player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void play() {
        if (player == null || TycoonCanvas.soundOn) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
