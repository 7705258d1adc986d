/*
 * Seeds progress so the last stage is open, flies it with the cheat digits entered on the launcher
 * and checks the cheat message, the boost refill, the stage counted as passed and the two
 * completion texts, then the return to the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/**
 *  The cheat code on the launcher, its keys, and the messages for passing the last stage with all
 *  stars held.
 */
class CheatTest {

    @Test
    void cheatFinishesTheLastStageAndTheCompletionMessagesShow() {
        Phone phone = Phone.startAtMenu();
        // Twelve star counts, one per stage; highestStage 11 leaves the twelfth stage open.
        phone.set("stageStars", new int[] {5, 8, 9, 10, 10, 10, 10, 10, 9, 8, 7, 4});
        phone.set("highestStage", 11);
        // Setting 7 at 0 means saved progress exists, so Play leads to the stage list rather than
        // a new game.
        Services.setSetting(7, 0);

        phone.choose("Play");
        phone.choose("Billboards");
        phone.waitFor(() -> phone.scene() == 9, 10000);
        while (phone.scene() == 9) {
            phone.tap(Phone.FIRE, 200);
        }
        phone.waitFor(() -> phone.scene() == 1, 2000);
        // Each char widens to its character code, which is the MIDP key code of that number key
        // (KEY_NUM0 is 48).
        for (char digit : "8392727274".toCharArray()) {
            phone.tap(digit, 50);
        }
        phone.waitFor(() -> phone.scene() == 9, 2000);
        // Dialog.savedText holds the text of the message box opened by the cheat.
        assertTrue(Dialog.savedText.startsWith("CHEATS ON"));
        assertEquals(true, phone.get("cheatActivated"));
        while (phone.scene() == 9) {
            phone.tap(Phone.FIRE, 200);
        }

        phone.tap(Phone.FIRE, 100);
        phone.waitFor(() -> phone.scene() == 3, 2000);
        // Fuel is lowered first so the rise past 3000 can only come from key 1.
        phone.set("fuel", 100);
        phone.tap(Canvas.KEY_NUM1, 100);
        assertTrue((Integer) phone.get("fuel") > 3000, "1 refills the boost");

        phone.tap(Canvas.KEY_POUND, 100);
        phone.waitFor(() -> phone.scene() == 10, 5000);
        // Pound ends the flight at the results panel with the stage counted as passed, raising
        // highestStage to 12.
        assertEquals(30000, phone.get("totalScore"));
        assertEquals(12, phone.get("highestStage"));

        phone.tap(Phone.FIRE, 300);
        phone.next();
        // next taps fire until the node changes; node 24 is the panel with the all-stages text.
        assertEquals(24, Services.getCommandId());
        assertEquals("You have finished all the stages! Now try to beat your best in the tournament.",
                (String) Phone.get(Dialog.class, null, "text"));
        phone.command("nextCommand");
        phone.waitFor(() -> Services.getCommandId() == 25, 2000);
        assertTrue(((String) Phone.get(Dialog.class, null, "text")).startsWith("You have collected all the stars"));
        phone.command("nextCommand");
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 2000);
    }
}
