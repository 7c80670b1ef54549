/*
 * Wraps one MMAPI Player loaded from a resource and offers start, replay with optional endless
 * looping, rewind-and-release, and close. Each method does nothing when the player could not be
 * created. start overrides Thread.start without calling super.start, so it never launches a
 * thread; run, which plays with the looping flag, executes only when called directly.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {
    public Player player;
    public boolean looping = false;
    public boolean loopPending = true;

    public SoundPlayer(String path, String mimeType) {
        player = createPlayer(path, mimeType);
    }

    private static Player createPlayer(String path, String mimeType) {
        Player player = null;
        // Any media or I/O failure leaves the result null instead of throwing.
        try {
            (player = Manager.createPlayer("0".getClass().getResourceAsStream(path), mimeType)).realize();
        } catch (MediaException e) {
        } catch (IOException e) {
        }
        return player;
    }

    public final void start() {
        // musicOn 0 mutes only this method; play ignores it.
        if (GameScreen.musicOn == 0) return;
        if (player == null) return;
        try {
            player.start();
        } catch (MediaException e) {
        }
    }

    public final void play(boolean loop) {
        if (player == null) return;
        try {
            if (loop && loopPending) {
                // A loop count of -1 repeats without end. loopPending makes this setting happen
                // only once.
                player.setLoopCount(-1);
                loopPending = false;
            }
            player.stop();
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        play(looping);
    }

    public final void reset() {
        try {
            if (player == null) return;
            player.stop();
            player.setMediaTime(0L);
            player.deallocate();
            Thread.yield();
        } catch (MediaException e) {
        }
    }

    public final void close() {
        if (player == null) return;
        player.deallocate();
        player.close();
    }
}
