import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 *  The best tournament totals, kept in the record store "Scores".
 */
public class ScoreTable {

    private static final int SIZE = 5;

    private int[] best = new int[SIZE];
    private int count;

    /**
     *  Constructor; loads the saved scores.
     */
    public ScoreTable() {
        try {
            DataInputStream dis = Services.openReader("Scores");
            count = dis.readInt();

            for (int i = 0; i < count; i++) {
                best[i] = dis.readInt();
            }
        } catch (Exception e) {
            count = 0;
        }
    }

    /**
     *  Adds the first value of an entry to the table when it is among the best, and saves it.
     */
    public void add(int table, int[] values, String name) {
        int i = Math.min(count, SIZE - 1);

        if (count == SIZE && values[0] <= best[i]) {
            return;
        }

        for (; i > 0 && best[i - 1] < values[0]; i--) {
            best[i] = best[i - 1];
        }

        best[i] = values[0];
        count = Math.min(count + 1, SIZE);

        try {
            DataOutputStream dos = Services.openWriter("Scores");
            dos.writeInt(count);

            for (int j = 0; j < count; j++) {
                dos.writeInt(best[j]);
            }

            Services.closeStore();
        } catch (Exception e) {
        }
    }

    /**
     *  The table as text, one line per entry, formatted by the game.
     */
    String getText(GameHandler handler) {
        if (count == 0) {
            return Resources.getText(20);
        }

        StringBuffer text = new StringBuffer();

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                text.append("\\n");
            }

            text.append(i + 1).append(". ").append(handler.formatValue(i, 0, best[i]));
        }

        return text.toString();
    }
}
