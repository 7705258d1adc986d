/*
 * Runs a two-run tournament from the main menu, checking the run dialog text, the post-run
 * choices, that a replay adds no run, and the ranking. It then checks that both run scores head
 * the high-score table and that fire leaves that table.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 *  A tournament of two runs ends with the ranking, and its scores show in the high scores.
 */
class TournamentTest {

    @Test
    void twoRunsRankAndEnterTheHighScores() {
        Phone phone = Phone.startAtMenu();
        phone.choose("Tournament");
        phone.choose("2 runs");
        phone.waitFor(() -> phone.scene() == 9, 10000);
        assertEquals("TOURNAMENT\\n\\nRun 1", Dialog.savedText);

        phone.playRun();
        assertEquals(26, Services.getCommandId());
        phone.next();
        assertArrayEquals(new String[] {"Next run", "Replay"}, phone.labels());
        phone.choose("Next run");
        phone.waitFor(() -> phone.scene() == 9, 10000);
        assertEquals("TOURNAMENT\\n\\nRun 2", Dialog.savedText);

        phone.playRun();
        phone.next();
        phone.choose("Replay");
        // Command id 26 returns after the replay, and runScores[2] staying 0 shows no third run
        // was recorded.
        phone.waitFor(() -> Services.getCommandId() == 26, 20000);
        assertEquals(0, ((int[]) phone.get("runScores"))[2], "a replay is no new run");
        phone.next();
        phone.choose("Show ranking");
        phone.waitFor(() -> Services.getCommandId() == 27, 2000);
        int[] runs = (int[]) phone.get("runScores");
        assertTrue(runs[0] > 0 && runs[1] > 0);

        phone.command("menuCommand");
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 2000);
        phone.choose("High scores");
        // Wrapping at width 1000 keeps each score entry on its own line.
        String[] lines = Dialog.wrap(phone.game.scores.getText(phone.game), 1000, javax.microedition.lcdui.Font.getDefaultFont());
        assertEquals("1. " + Math.max(runs[0], runs[1]), lines[0]);
        assertEquals("2. " + Math.min(runs[0], runs[1]), lines[1]);
        assertEquals(4, Services.getCommandId());
        // Fire leaves the high scores for command id 2, the id the main menu shows at start.
        phone.tap(Phone.FIRE, 300);
        assertEquals(2, Services.getCommandId());
    }
}
