import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music tracks /music/<n>.mid through the phone's media API, looped. It plays only
 * while GameScreen.soundOn is set; the title, map and battle ask for their track with the music
 * off too, so play(-1) from the sound setting starts the right one. Every media error is
 * swallowed, so a phone without sound still runs the game.
 */
public class MidiPlayer implements SoundPlayer {
    GameCanvas canvas;
    Player player = null;
    // The last track asked for; play(-1) starts it again.
    int track = -1;

    public MidiPlayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void play(int id) {
        if (id != -1) {
            track = id;
        }
        stop();
        if (!GameScreen.soundOn || track == -1) {
            return;
        }
        try {
            InputStream in = canvas.getClass().getResourceAsStream("/music/" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            stop();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }
}
