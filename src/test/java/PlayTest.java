import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/**
 *  Start and Play: the intro leads to the main menu; a new game runs stage 1 from its message
 *  through launch, flight and landing to the results and the post-run menu.
 */
class PlayTest {

    @Test
    void newGamePlaysStageOneToThePostRunMenu() {
        Phone phone = Phone.start();
        phone.waitFor(() -> (Integer) phone.get("introState") == 1, 5000);
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 30000);
        assertEquals(2, Services.getCommandId());
        assertEquals(0, phone.get("soundState"), "the intro music plays on");
        assertArrayEquals(new String[] {"Play", "Tournament", "High scores", "Sound: on", "Reset progress", "Exit"},
                phone.labels());

        phone.choose("Play");
        phone.waitFor(() -> phone.scene() == 9, 10000);
        assertTrue(Dialog.savedText.startsWith("STORM CLOUDS\\n\\nGOAL"));

        phone.launch();
        Sprite car = (Sprite) phone.get("player");
        int startY = car.getY();
        phone.waitFor(() -> car.getY() > startY + 100, 3000);

        phone.flyUntil(5);
        assertEquals(10, car.getY(), "landed");
        phone.waitFor(() -> car.vx == 0, 5000);

        phone.flyUntil(10);
        assertTrue(Dialog.savedText.endsWith("Goal missed. Try again!"));
        // the centre key of the direction pad fires too
        phone.tap(phone.canvas.getKeyCode(Canvas.FIRE), 300);
        assertEquals(20, Services.getCommandId());
        assertTrue(Dialog.isFinished());

        phone.next();
        assertEquals(21, Services.getCommandId());
        assertArrayEquals(new String[] {"Next stage", "Retry", "Replay", "Car collection", "Stage menu"}, phone.labels());
        assertEquals(1, Services.selection, "the next stage stays locked");
        assertEquals(2, ((int[]) phone.get("stageStars"))[0], "stars of stage 1");
    }
}
