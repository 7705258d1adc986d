import javax.microedition.lcdui.Canvas;

/**
 *  Menus and text panels drawn by Dialog: the keys of the game's own screens, and the framework's
 *  main menu, tournament choice and high scores.
 */
public class MenuScreen {

    // actions of the framework's items
    private static final int CONTINUE = 0;
    private static final int PLAY = 1;
    private static final int TOURNAMENT = 2;
    private static final int SCORES = 3;
    private static final int SOUND = 4;
    private static final int RESET = 5;
    private static final int EXIT = 6;
    private static final int RUNS = 7;
    private static final int BACK = 11;

    // text keys of the main menu items, by action
    private static final int[] labelKeys = {2, 3, 4, 5, 6, 11, 14};

    // held up or down keys repeat after this many milliseconds
    private static final int REPEAT_DELAY = 400;
    private static final int REPEAT_TIME = 120;

    private GameMIDlet midlet;

    // 0 menu, 1 text panel
    private int kind;
    private int count;

    // actions of the items of a framework screen, null on the game's screens
    private int[] actions;

    private int repeatTimer;

    /**
     *  Constructor.
     */
    public MenuScreen(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     *  Sets up a menu (kind 0) of count items or a text panel (kind 1).
     */
    public void setup(int kind, int count, int[] actions) {
        this.kind = kind;
        this.count = count;
        this.actions = actions;
        repeatTimer = 0;
    }

    /**
     *  Up and down move the highlighted item or the page; fire picks a framework item.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            int step = gameAction == Canvas.UP ? -1 : 1;

            if (kind == 0) {
                Services.selection = (Services.selection + step + count) % count;
                Dialog.advance(0);
            } else {
                Dialog.advance(step);
            }
        } else if (gameAction == Canvas.FIRE && actions != null) {
            if (kind == 0) {
                choose(actions[Services.selection]);
            } else if (Dialog.isFinished()) {
                choose(actions[0]);
            } else {
                Dialog.advance(1);
            }
        }
    }

    /**
     *  Repeats the step of a held up or down key.
     */
    public void advance(int time, int events) {
        int held = events & (1 << Canvas.UP | 1 << Canvas.DOWN);

        if (held == 0) {
            repeatTimer = 0;
            return;
        }

        repeatTimer += time;

        if (repeatTimer > REPEAT_DELAY) {
            repeatTimer -= REPEAT_TIME;
            keyPressed(0, held == 1 << Canvas.UP ? Canvas.UP : Canvas.DOWN);
        }
    }

    /**
     *  Makes a node current.
     */
    public void select(int id) {
        Services.setScene(id);
    }

    /**
     *  Shows the current node's screen (1) or the main menu (2).
     */
    public void show(int which) {
        if (which == 2 || Services.getCommandId() == 13) {
            showMainMenu(0);
        } else {
            midlet.menu.mode = MainCanvas.GAME;
        }
    }

    private void showMainMenu(int selected) {
        ((GameHandler) midlet).clearCommands();

        Services.setScene(2);

        int[] items = new int[labelKeys.length];
        int itemCount = 0;

        for (int action = 0; action < labelKeys.length; action++) {
            if (action != CONTINUE || Services.getFlag(6) == 0) {
                items[itemCount++] = action;
            }
        }

        setup(0, itemCount, items);

        Dialog.initMenu(itemCount, null, Resources.getText(1), 0, 0, 0, -1, -1, null);

        for (int i = 0; i < itemCount; i++) {
            int key = labelKeys[items[i]];

            if (items[i] == SOUND && Services.getSetting(3) != 0) {
                key = 10;
            }

            Dialog.addItem(i, null, Resources.getText(key), 0);
        }

        Services.selection = Math.min(selected, itemCount - 1);
        Dialog.advance(0);

        midlet.menu.mode = MainCanvas.MENU;
    }

    /**
     *  Carries out a framework item.
     */
    private void choose(int action) {
        switch (action) {
            case CONTINUE:
                enter(19, 3);
                break;
            case PLAY:
                // a new game while there is no saved progress, else the stage menu
                if (Services.getSetting(7) == 1) {
                    Services.setSetting(12, 0);
                    enter(19, 4);
                } else {
                    enter(16, 0);
                }
                break;
            case TOURNAMENT:
                Services.setScene(3);
                setup(0, 4, new int[] {RUNS, RUNS + 1, RUNS + 2, RUNS + 3});
                Dialog.initMenu(4, null, Resources.getText(15), 0, 0, 0, -1, -1, null);

                for (int i = 0; i < 4; i++) {
                    Dialog.addItem(i, null, Resources.getText(16 + i), 0);
                }

                Services.selection = 0;
                Dialog.advance(0);
                break;
            case SCORES:
                Services.setScene(4);
                setup(1, 0, new int[] {BACK});
                Dialog.initPanel(null, Resources.getText(5), 1, 0, 0, -1, -1, null);
                Dialog.showText(midlet.scores.getText((GameHandler) midlet));
                break;
            case SOUND:
                Services.setSetting(3, Services.getSetting(3) == 0 ? 1 : 0);
                showMainMenu(Services.selection);
                break;
            case RESET:
                enter(13, 0);
                break;
            case EXIT:
                Services.exitApp(0);
                break;
            case BACK:
                showMainMenu(0);
                break;
            default:
                // the tournament runs
                Services.setSetting(13, action - RUNS + 1);
                Services.setSetting(12, 12);
                enter(19, 5);
                break;
        }
    }

    /**
     *  Enters the game at a node; setting 10 says how a run is entered.
     */
    private void enter(int node, int how) {
        Services.setSetting(10, how);
        Services.setScene(node);
        midlet.menu.mode = MainCanvas.GAME;
        ((GameHandler) midlet).onStart();
    }
}
