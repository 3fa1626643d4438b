/**
 * The music player: play(n) starts track n (0 map, 1 title, 2 battle), play(-1) resumes the last
 * track, stop() stops it.
 */
public interface SoundPlayer {
    void play(int track);

    void stop();
}
