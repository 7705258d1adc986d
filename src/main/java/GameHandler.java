import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 *  What the framework calls on the game.
 */
public interface GameHandler {

    /**
     *  Advances the game by the elapsed milliseconds; events holds the keys held down.
     */
    void advance(int time, int events);

    void paint(Graphics g, boolean fromMenu);

    void onKeyPressed(int keyCode, int gameAction);

    void onKeyReleased(int keyCode, int gameAction);

    void onCommand(Command command);

    /**
     *  Called after the game is entered from the main menu.
     */
    void onStart();

    /**
     *  Called after each advance, to carry out a pending action.
     */
    void onPause();

    /**
     *  Formats a value of a score table.
     */
    String formatValue(int index, int column, int value);

    /**
     *  Removes the game's commands before the main menu shows.
     */
    void clearCommands();
}
