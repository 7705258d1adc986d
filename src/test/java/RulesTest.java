/*
 * Checks the rules under play on one phone started once for the whole class, so state left by one
 * test, such as setting 12 or the stage fields, carries into the next. Private game methods run
 * through call, which invokes them by reflection on the phone's game, and fields are set and read
 * through Phone. Resources, Dialog, Services and ScoreTable are checked by calling them directly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 *  Rules the game rests on: resources, level building, combos, text wrapping and paging, record
 *  stores and the score table.
 */
class RulesTest {

    private static Phone phone;

    @BeforeAll
    static void startPhone() {
        phone = Phone.start();
    }

    /**
     * Looks the method up by the runtime classes of the arguments, so an argument whose class
     * differs from the declared parameter type is not matched, and a null argument fails at
     * getClass.
     */
    private static void call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Boxed Integer arguments map to int.class, so call("buildTrack", 1, 0) finds
            // buildTrack(int, int).
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        Method m = JohnnyCrashTexas.class.getDeclaredMethod(method, types);
        // Needed because the game's methods may be private.
        m.setAccessible(true);
        m.invoke(phone.game, args);
    }

    @Test
    void resourcesGiveTextsPicturesAndLevels() throws Exception {
        assertEquals("Run 2: 500", Resources.formatText(110, new String[] {"2", "500"}));
        assertEquals("Target: 3000", Resources.formatText(88, new String[] {"3000"}));
        Image digits = Resources.loadImage(16);
        assertEquals(44, digits.getWidth());
        assertEquals(18, digits.getHeight());

        // a packed stream that gives fewer bytes a read than asked, as a compressed jar entry may
        InputStream packed = Resources.class.getResourceAsStream("r0");
        // Wraps resource r0 so each read returns at most 16 bytes, which forces loadImage to cope
        // with short reads to still get the full 44-pixel width.
        Phone.set(Resources.class, null, "stream", new DataInputStream(new FilterInputStream(packed) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        }));
        // Points the static stream fields of Resources at the wrapped r0 from position 0.
        Phone.set(Resources.class, null, "streamName", "r0");
        Phone.set(Resources.class, null, "streamPos", 0);
        Image[] images = (Image[]) Phone.get(Resources.class, null, "images");
        // Drops the cached image 16 so loadImage must read it again through the throttled stream
        // rather than return the cache.
        images[16] = null;
        assertEquals(44, Resources.loadImage(16).getWidth());
        // Restores the first image so later code sees it unchanged.
        images[16] = digits;

        // Game images are loaded before any track is built.
        call("loadGameImages");
        Services.setSetting(12, 0);
        call("buildTrack", 1, 0);
        Sprite[] objects = (Sprite[]) phone.get("trackObjects");
        // Left edge is x minus half the width, and it must never decrease from one object to the
        // next.
        for (int i = 1; i < objects.length; i++) {
            assertTrue(objects[i - 1].getX() - objects[i - 1].width / 2 <= objects[i].getX() - objects[i].width / 2,
                    "objects sorted by left edge");
        }
        int clouds = 0;
        for (Sprite object : objects) {
            clouds += object.type == 12 ? 1 : 0;
        }
        // With, for example, three clouds, markerX[0..2] must be positive and markerX[3] zero.
        int[] markers = (int[]) phone.get("markerX");
        assertTrue(clouds > 0 && markers[clouds - 1] > 0 && markers[clouds] == 0, "a marker per storm cloud");

        // every stage's level holds its goal, which buildTrack marks
        for (int stage = 1; stage < 12; stage++) {
            Services.setSetting(12, stage);
            call("buildTrack", 1 + stage / 4, stage);
            assertTrue(markers[0] > 0, "goal of stage " + stage);
        }
    }

    @Test
    void combosBuildOnceStageThreeIsPassed() throws Exception {
        // With highestStage 4 and the goal not reached, two calls leave the multiplier at 2.
        phone.set("highestStage", 4);
        phone.set("goalReached", false);
        call("updateMultiplier");
        call("updateMultiplier");
        assertEquals(2, phone.get("multiplier"), "stage 4's goal needs a combo before it is met");

        // With highestStage 3 the multiplier drops to 1 until goalReached is set, when one more
        // call raises it to 2.
        phone.set("highestStage", 3);
        call("updateMultiplier");
        assertEquals(1, phone.get("multiplier"));
        phone.set("goalReached", true);
        call("updateMultiplier");
        assertEquals(2, phone.get("multiplier"));
    }

    @Test
    void textsWrapAtSpacesAndLineBreaksAndPageToTheEnd() {
        Font font = Font.getDefaultFont();
        // One pixel wider than "one two", so "three" moves to its own line and the double break
        // leaves an empty line.
        int width = font.stringWidth("one two") + 1;
        assertArrayEquals(new String[] {"one two", "three", "", "four"}, Dialog.wrap("one two three\\n\\nfour", width, font));

        // Pages two lines high and one letter wide hold one word per line, so five words make
        // pages of 2, 2 and 1.
        String[][] pages = Dialog.wrapPages("a b c d e", font.getHeight() * 2, font.stringWidth("a"), font);
        assertEquals(3, pages.length);
        assertArrayEquals(new String[] {"e"}, pages[2]);

        Dialog.open(10, 20, 100, 10 + font.getHeight(), 255, 1, null);
        Dialog.showText("first\\nsecond");
        assertTrue(Dialog.restored);
        assertFalse(Dialog.isFinished());
        Dialog.advance(1);
        assertTrue(Dialog.isFinished());
        // Advancing past the end keeps the dialog finished.
        Dialog.advance(1);
        assertTrue(Dialog.isFinished());
        Dialog.close();
        assertFalse(Dialog.restored);
    }

    @Test
    void recordStoresAndScores() throws Exception {
        assertThrows(Exception.class, () -> Services.openReader("Missing"));
        // A store created and closed with no records still fails to open for reading, just as a
        // missing one does.
        Services.openWriter("Empty");
        Services.closeStore();
        assertThrows(Exception.class, () -> Services.openReader("Empty"));

        ScoreTable scores = new ScoreTable();
        // Seven scores are added but only the best five are kept, highest first, so 200 and 100
        // drop out.
        for (int score : new int[] {300, 900, 100, 500, 700, 800, 200}) {
            scores.add(0, new int[] {score}, "");
        }
        assertEquals("1. 900\\n2. 800\\n3. 700\\n4. 500\\n5. 300", scores.getText(phone.game));
        // A fresh ScoreTable reads back the same five, so the added scores outlive the instance.
        assertEquals("1. 900\\n2. 800\\n3. 700\\n4. 500\\n5. 300", new ScoreTable().getText(phone.game));
    }
}
