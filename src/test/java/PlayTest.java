import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 *  Play: a new game runs stage 1 from its message through launch, flight and landing to the
 *  results and the post-run menu.
 */
class PlayTest {

    @Test
    void newGamePlaysStageOneToThePostRunMenu() {
        Phone phone = Phone.startAtMenu();
        assertEquals(2, Services.getCommandId());

        phone.choose(Resources.getText(3));
        phone.waitFor(() -> phone.scene() == 9, 10000);
        System.out.println("stage message: " + Dialog.savedText);

        while (phone.scene() == 9) {
            phone.tap(Phone.FIRE, 200);
        }
        phone.waitFor(() -> phone.scene() == 1, 2000);

        phone.tap(Phone.FIRE, 100);
        phone.waitFor(() -> phone.scene() == 3, 2000);
        phone.waitFor(() -> phone.scene() == 10, 60000);
        System.out.println("result: " + Dialog.savedText + " total " + phone.get("totalScore"));
        while (phone.scene() == 10) {
            phone.tap(Phone.FIRE, 200);
        }
        phone.waitFor(() -> Services.getCommandId() == 20, 2000);
        while (Services.getCommandId() == 20) {
            phone.tap(Phone.FIRE, 200);
        }
        System.out.println("node " + Services.getCommandId() + " scene " + phone.scene());
    }
}
