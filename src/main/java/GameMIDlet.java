import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 *  Base of the game MIDlet: loads settings and resources, owns the canvas, the sound, the menu
 *  screens and the score table, and calls the game's hooks.
 */
public abstract class GameMIDlet extends MIDlet {

    // size of the canvas
    protected int screenWidth;
    protected int screenHeight;

    protected Audio audio;

    // the canvas, which also holds the commands
    protected MainCanvas menu;

    protected MenuScreen screen;
    protected ScoreTable scores;

    private boolean started = false;

    /**
     *  Constructor.
     */
    public GameMIDlet() {
        Services.loadSettings(this);
        Resources.init();

        menu = new MainCanvas(this);
        screenWidth = menu.getWidth();
        screenHeight = menu.getHeight();
        Dialog.width = screenWidth;
        Dialog.height = screenHeight;

        audio = new Audio();
        screen = new MenuScreen(this);
        scores = new ScoreTable();
    }

    /**
     *  Shows the canvas; the first start runs the intro, a later one resumes the game.
     */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(menu);

        if (!started) {
            started = true;
            loadProgress();
            menu.start();
        } else {
            menu.post(MainCanvas.RESUME, 0);
        }
    }

    protected void pauseApp() {
        menu.post(MainCanvas.HIDE, 0);
    }

    protected void destroyApp(boolean unconditional) {
        Services.saveSettings();
        stop();
    }

    /**
     *  Stops the loop and the sound.
     */
    void stop() {
        menu.running = false;
        audio.stop();
    }

    /**
     *  Paints the canvas at once.
     */
    protected void refreshScreen() {
        menu.repaint();
        menu.serviceRepaints();
    }

    protected abstract void onHide();

    protected abstract void onResume();

    protected abstract void loadProgress();

    protected abstract void loadAssets();

    protected abstract void unloadAssets();

    protected abstract boolean updateIntro(int time, int now);

    protected abstract void paintIntro(Graphics graphics);

    protected abstract void onTick();
}
