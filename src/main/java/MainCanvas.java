import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  The canvas and its loop. Keys, commands and the MIDlet's pause and resume are queued and handed
 *  on by the loop thread, so the game runs in one thread.
 */
public class MainCanvas extends Canvas implements CommandListener, Runnable {

    // what is on screen
    static final int INTRO = 0;
    static final int MENU = 1;
    static final int GAME = 2;

    // kinds of queued events
    static final int PRESS = 0;
    static final int RELEASE = 1;
    static final int RESUME = 2;
    static final int HIDE = 3;

    // milliseconds per frame
    private static final int FRAME_TIME = 40;

    int mode = INTRO;

    volatile boolean running;

    private GameMIDlet midlet;
    private GameHandler handler;

    private Vector events = new Vector();

    // bit 1 << gameAction for each held key
    private int heldKeys;

    /**
     *  Constructor.
     */
    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        this.handler = (GameHandler) midlet;
        setCommandListener(this);
    }

    /**
     *  Starts the loop thread.
     */
    void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     *  Adds a command (once) to the canvas.
     */
    public void setCommand(Command command, Image image) {
        addCommand(command);
    }

    /**
     *  Removes a command; null does nothing, as MIDP has it.
     */
    public void removeCommand(Command command) {
        if (command != null) {
            super.removeCommand(command);
        }
    }

    void post(int kind, int keyCode) {
        events.addElement(new int[] {kind, keyCode});
    }

    protected void keyPressed(int keyCode) {
        post(PRESS, keyCode);
    }

    protected void keyReleased(int keyCode) {
        post(RELEASE, keyCode);
    }

    public void commandAction(Command command, Displayable displayable) {
        events.addElement(command);
    }

    /**
     *  Hands a queued event on.
     */
    private void dispatch(Object event) {
        if (event instanceof Command) {
            if (mode == GAME) {
                handler.onCommand((Command) event);
            }
            return;
        }

        int kind = ((int[]) event)[0];
        int keyCode = ((int[]) event)[1];

        if (kind == RESUME) {
            if (mode == GAME) {
                midlet.onResume();
            }
            return;
        }

        if (kind == HIDE) {
            midlet.onHide();
            return;
        }

        // the keypad's 2, 8 and 5 act as up, down and fire
        int gameAction = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM5 ? FIRE : 0;
        try {
            if (gameAction == 0) {
                gameAction = getGameAction(keyCode);
            }
        } catch (Exception e) {
        }

        if (kind == PRESS) {
            heldKeys |= 1 << gameAction;
        } else {
            heldKeys &= ~(1 << gameAction);
        }

        if (mode == MENU) {
            if (kind == PRESS) {
                midlet.screen.keyPressed(keyCode, gameAction);
            }
        } else if (kind == PRESS) {
            handler.onKeyPressed(keyCode, gameAction);
        } else {
            handler.onKeyReleased(keyCode, gameAction);
        }
    }

    /**
     *  The loop: the intro, then the game or the menu screens, about 25 frames a second.
     */
    public void run() {
        midlet.loadAssets();

        long start = System.currentTimeMillis();
        long last = start;

        while (running) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            last = now;

            while (!events.isEmpty()) {
                Object event = events.elementAt(0);
                events.removeElementAt(0);
                dispatch(event);
            }

            if (mode == INTRO) {
                if (!midlet.updateIntro(elapsed, (int) (now - start))) {
                    midlet.unloadAssets();
                    midlet.screen.show(2);
                }
            } else if (mode == GAME) {
                handler.advance(elapsed, heldKeys);
                handler.onPause();
            } else {
                midlet.onTick();
                midlet.screen.advance(elapsed, heldKeys);
            }

            repaint();
            serviceRepaints();

            try {
                Thread.sleep(Math.max(5, FRAME_TIME - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (mode == INTRO) {
            midlet.paintIntro(g);
        } else if (mode == GAME) {
            handler.paint(g, false);
        } else {
            Dialog.paint(g);
        }
    }
}
