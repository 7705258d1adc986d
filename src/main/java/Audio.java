import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *  Music and sound effects: MMAPI players made from the resource bytes. A device that cannot play
 *  them leaves the game silent.
 */
public class Audio {

    // players by resource id
    private Player[] players = new Player[40];

    private boolean enabled = true;

    /**
     *  Makes the player of a sound resource; -1 does nothing.
     */
    public void load(int id) {
        if (id < 0 || players[id] != null) {
            return;
        }

        try {
            byte[] data = Resources.loadBytes(id);
            players[id] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            players[id].realize();
        } catch (Throwable t) {
        }
    }

    /**
     *  Plays a sound; loops -1 repeats it until stopped.
     */
    public void play(int id, int loops) {
        load(id);

        if (!enabled || id < 0 || players[id] == null) {
            return;
        }

        try {
            Player player = players[id];
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
        }
    }

    /**
     *  Plays a music track in place of the one playing.
     */
    public void playMusic(int id, int loops) {
        stop();
        play(id, loops);
    }

    /**
     *  Stops all sounds.
     */
    public void stop() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable t) {
                }
            }
        }
    }

    public void setEnabled(boolean on) {
        if (!on) {
            stop();
        }

        enabled = on;
    }
}
