/*
 * Plays one run from the main menu, then works through the post-run menu: a replay, the car
 * collection and the stage menu, returning to the post-run menu after each. The test waits on
 * scene numbers and command ids that the game sets, reading game fields through Phone.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 *  The post-run menu: the replay follows the recorded flight, the car collection pages through
 *  and returns, and the stage menu lists the stages with the unpassed ones locked.
 */
class RunMenuTest {

    @Test
    void replayCollectionAndStageMenu() {
        Phone phone = Phone.startAtMenu();
        phone.choose("Play");
        phone.playRun();
        phone.next();
        Sprite car = (Sprite) phone.get("player");
        // The distance score after landing serves as the landing x for the replay check.
        int landedAt = (Integer) phone.get("distanceScore");

        phone.choose("Replay");
        phone.waitFor(() -> phone.scene() == 3 && (Boolean) phone.get("isReplay"), 5000);
        // A one-element array so the lambda can store the car's last x.
        int[] lastInFlight = new int[1];
        // Records the car's x while the scene is 3 and stops once it reaches 5.
        phone.waitFor(() -> {
            if (phone.scene() == 3) {
                lastInFlight[0] = car.getX();
            }
            return phone.scene() == 5;
        }, 10000);
        assertTrue(lastInFlight[0] <= landedAt && lastInFlight[0] > landedAt - 1000, "the replay follows the flight");
        phone.waitFor(() -> Services.getCommandId() == 20, 10000);
        phone.next();

        phone.choose("Car collection");
        phone.waitFor(() -> phone.scene() == 7, 5000);
        assertEquals(22, Services.getCommandId());
        // Taps fire until the scene leaves 7, paging through every car.
        while (phone.scene() == 7) {
            phone.tap(Phone.FIRE, 100);
        }
        phone.waitFor(() -> Services.getCommandId() == 21, 2000);

        phone.choose("Stage menu");
        phone.waitFor(() -> Services.getCommandId() == 17 && phone.scene() == 8, 5000);
        assertEquals(13, phone.labels().length);
        assertEquals("Car collection", phone.labels()[0]);
        // Row 0 is the car collection entry, so stage 1 sits at index 1.
        boolean[] locked = (boolean[]) phone.get("menuLocked");
        assertTrue(!locked[1] && locked[2], "stage 1 open, stage 2 locked");

        phone.command("backCommand");
        phone.waitFor(() -> Services.getCommandId() == 21, 2000);
    }
}
