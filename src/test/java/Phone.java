import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 *  Starts the game in MicroEmulator, headless and in this JVM, and plays it through the canvas's
 *  keys and commands as the emulator hands them on.
 */
class Phone {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;

    final JohnnyCrashTexas game;
    final MainCanvas canvas;

    private Phone(JohnnyCrashTexas game) {
        this.game = game;
        this.canvas = game.menu;
    }

    /**
     *  Starts the MIDlet the way the emulator's headless start does.
     */
    static Phone start() {
        Headless.main(new String[] {"--appclassloader", "system", "JohnnyCrashTexas"});
        return new Phone((JohnnyCrashTexas) MIDletBridge.getCurrentMIDlet());
    }

    /**
     *  Starts the MIDlet and skips the intro to the main menu.
     */
    static Phone startAtMenu() {
        Phone phone = start();
        for (int i = 0; i < 100 && phone.canvas.mode != MainCanvas.MENU; i++) {
            phone.tap(FIRE, 300);
        }
        phone.waitFor(() -> phone.canvas.mode == MainCanvas.MENU, 1000);
        return phone;
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /**
     *  Presses and releases a key, then waits a while; returns true.
     */
    boolean tap(int keyCode, int wait) {
        press(keyCode);
        release(keyCode);
        sleep(wait);
        return true;
    }

    /**
     *  Gives one of the game's commands, as its soft key does.
     */
    void command(String field) {
        canvas.commandAction((Command) get(field), canvas);
    }

    /**
     *  Picks the item of the current menu with the given label.
     */
    void choose(String label) {
        waitFor(() -> indexOf(label) >= 0, 5000);
        int target = indexOf(label);
        while (Services.selection != target) {
            tap(Services.selection < target ? DOWN : UP, 80);
        }
        tap(FIRE, 200);
    }

    private int indexOf(String label) {
        String[] labels = labels();
        for (int i = 0; labels != null && i < labels.length; i++) {
            if (label.equals(labels[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     *  Waits for the flight to end in the given scene, closing the hints shown on the way.
     */
    void flyUntil(int endScene) {
        long end = System.currentTimeMillis() + 60000;
        while (scene() != endScene && System.currentTimeMillis() < end) {
            if (scene() == 11) {
                tap(FIRE, 300);
            }
            sleep(20);
        }
        waitFor(() -> scene() == endScene, 100);
    }

    /**
     *  From the stage message: closes it, fires from the launcher and waits for the flight.
     */
    void launch() {
        waitFor(() -> scene() == 9, 10000);
        while (scene() == 9) {
            tap(FIRE, 200);
        }
        waitFor(() -> scene() == 1, 2000);
        // fires at 10 to 20 degrees, a short flight of 6000 to 12000 px
        waitFor(() -> Math.abs((Integer) get("launcherAngle") - 11000) < 4000, 10000);
        tap(FIRE, 100);
        waitFor(() -> scene() == 3, 2000);
    }

    /**
     *  Plays a run from its message to the results panel.
     */
    void playRun() {
        launch();
        flyUntil(10);
        while (scene() == 10) {
            tap(FIRE, 200);
        }
        waitFor(() -> scene() == 8, 2000);
    }

    /**
     *  Taps fire on a text panel until the node changes.
     */
    void next() {
        int node = Services.getCommandId();
        while (Services.getCommandId() == node) {
            tap(FIRE, 200);
        }
    }

    String[] labels() {
        return (String[]) get(Dialog.class, null, "labels");
    }

    int scene() {
        return (Integer) get("scene");
    }

    Object get(String field) {
        return get(JohnnyCrashTexas.class, game, field);
    }

    void set(String field, Object value) {
        set(JohnnyCrashTexas.class, game, field, value);
    }

    static void set(Class<?> type, Object owner, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Class<?> type, Object owner, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     *  Waits until the condition holds, failing after timeout milliseconds.
     */
    void waitFor(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; scene " + scene() + ", node " + Services.getCommandId());
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
