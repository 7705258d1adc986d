/*
 * Switches sound from the main menu, writes and reads back progress through saveProgress and
 * loadProgress, checks the stage list opens stage 4, then resets progress and exits.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 *  The main menu's sound switch, saved progress with its reset, and exit.
 */
class MainMenuTest {

    @Test
    void soundProgressResetAndExit() {
        Phone phone = Phone.startAtMenu();
        JohnnyCrashTexas game = phone.game;

        // Choosing the item sets setting 3 to 1 and soundState to 3, and the item then reads
        // Sound: off.
        phone.choose("Sound: on");
        phone.waitFor(() -> (Integer) phone.get("soundState") == 3, 1000);
        assertEquals(1, Services.getSetting(3));
        phone.choose("Sound: off");
        phone.waitFor(() -> (Integer) phone.get("soundState") == 1, 1000);
        assertEquals(0, Services.getSetting(3));

        // progress is written and read back through the game's own record layout
        int[] stars = {5, 8, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // A clone goes to the game so the expected array stays untouched for the comparison after
        // reloading.
        phone.set("stageStars", stars.clone());
        phone.set("highestStage", 3);
        ((boolean[]) phone.get("carUnlocked"))[2] = true;
        Services.setSetting(7, 0);
        game.saveProgress();
        // Clearing these fields first means the asserts below can pass only from the saved record.
        phone.set("stageStars", new int[12]);
        phone.set("highestStage", 0);
        game.loadProgress();
        assertArrayEquals(stars, (int[]) phone.get("stageStars"));
        assertEquals(3, phone.get("highestStage"));
        assertEquals(true, ((boolean[]) phone.get("carUnlocked"))[2]);

        phone.choose("Play");
        // Node 16 in scene 8 is the stage list.
        phone.waitFor(() -> Services.getCommandId() == 16 && phone.scene() == 8, 5000);
        // highestStage 3 leaves the fourth stage entry unlocked.
        assertFalse(((boolean[]) phone.get("menuLocked"))[4], "stage 4 is open");
        phone.command("backCommand");
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 2000);

        phone.choose("Reset progress");
        // Reset progress returns to the menu at node 2.
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU && Services.getCommandId() == 2, 2000);
        assertArrayEquals(new int[12], (int[]) phone.get("stageStars"));
        assertEquals(0, phone.get("highestStage"));
        assertEquals(1, Services.getSetting(7), "no saved progress: Play starts a new game");

        phone.choose("Exit");
        // The canvas stops running and the emulator no longer holds this game as its current
        // MIDlet.
        phone.waitFor(() -> !phone.canvas.running, 2000);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
