/*
 * Leaves a run at its stage message through the Menu command and checks that Continue shows the
 * same message again, then pauses and restarts the MIDlet in flight and checks the menu, the
 * stopped sound and that the car moves on after Continue.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 *  Leaving a run with the Menu soft key, continuing it, and pausing and resuming the MIDlet.
 */
class ContinueTest {

    @Test
    void leftRunContinuesAndPauseLeavesForTheMenu() throws Exception {
        Phone phone = Phone.startAtMenu();
        // past stage 1, so no first-flight hint interrupts
        phone.set("highestStage", 1);
        phone.choose("Play");
        phone.waitFor(() -> phone.scene() == 9, 10000);
        // Kept to compare with the text shown after Continue.
        String message = Dialog.savedText;

        phone.command("menuCommand");
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 2000);
        assertEquals("Continue", phone.labels()[0]);
        phone.choose("Continue");
        phone.waitFor(() -> phone.scene() == 9, 5000);
        assertTrue(Dialog.restored);
        assertEquals(message, Phone.get(Dialog.class, null, "text"), "the open message is shown again");

        phone.launch();
        // The player sprite is held across the pause so its position can be compared afterwards.
        Sprite car = (Sprite) phone.get("player");
        Phone.sleep(300);
        // The emulator's MIDlet access calls the lifecycle methods directly, as a phone does when
        // the app is interrupted.
        MIDletBridge.getMIDletAccess(phone.game).pauseApp();
        MIDletBridge.getMIDletAccess(phone.game).startApp();
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 2000);
        assertEquals(-1, phone.get("soundState"), "the sound stopped");
        int leftAt = car.getX();

        phone.choose("Continue");
        phone.waitFor(() -> phone.scene() == 3, 5000);
        // Passes only if the flight resumes and carries the car forward.
        phone.waitFor(() -> car.getX() > leftAt, 2000);
    }
}
