import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Paged message boxes, full-screen menus and text panels, and the text wrapping they use. Texts
 *  break at spaces and at the two characters backslash and n.
 */
public final class Dialog {

    // screen size, set by GameMIDlet
    static int width;
    static int height;

    // true while a message box is open
    public static boolean restored = false;

    // arguments of the last message box
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static int savedColor;
    public static int savedStyle;
    public static String savedText;

    // what is shown: 0 nothing, 1 message box, 2 menu, 3 text panel
    private static final int NONE = 0;
    private static final int BOX = 1;
    private static final int MENU = 2;
    private static final int PANEL = 3;

    private static final int MARGIN = 4;
    private static final int BACKGROUND = 0x8E0606;
    private static final int LOCKED = 0x969696;

    private static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font TITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static int kind = NONE;

    // area and colour
    private static int x;
    private static int y;
    private static int w;
    private static int h;
    private static int color;

    private static Font font = SMALL_FONT;
    private static String title;

    // paged text
    private static String text;
    private static String[][] pages;
    private static int page;

    // menu items
    private static Image[] icons;
    private static String[] labels;
    private static int[] states;
    private static int highlighted;
    private static int firstItem;

    private Dialog() {
    }

    /**
     *  Opens a message box; showText gives its text.
     */
    public static void open(int x, int y, int width, int height, int color, int style, Image image) {
        setArea(BOX, x, y, width, height, null);
        Dialog.color = color;

        savedX = x;
        savedY = y;
        savedWidth = width;
        savedHeight = height;
        savedColor = color;
        savedStyle = style;
        restored = true;
    }

    /**
     *  Sets the text of the message box or panel and shows its first page.
     */
    public static void showText(String text) {
        Dialog.text = text;
        page = 0;

        if (kind == BOX) {
            savedText = text;
        }

        advance(0);
    }

    /**
     *  Starts a full-screen menu of count items; addItem fills them in. A width or height of -1
     *  takes the screen's.
     */
    public static void initMenu(int count, Image icon, String title, int style, int x, int y, int width, int height,
            Font font) {
        setArea(MENU, x, y, width, height, font);
        Dialog.title = title;

        icons = new Image[count];
        labels = new String[count];
        states = new int[count];
        firstItem = 0;
    }

    /**
     *  Sets a menu item; state 2 is a locked item, drawn greyed.
     */
    public static void addItem(int index, Image icon, String label, int state) {
        icons[index] = icon;
        labels[index] = label;
        states[index] = state;
    }

    /**
     *  Starts a full-screen text panel with a title; showText gives its text.
     */
    public static void initPanel(Image icon, String title, int style, int x, int y, int width, int height, Font font) {
        setArea(PANEL, x, y, width, height, font);
        Dialog.title = title;
    }

    private static void setArea(int kind, int x, int y, int width, int height, Font font) {
        Dialog.kind = kind;
        Dialog.x = x;
        Dialog.y = y;
        Dialog.w = width < 0 ? Dialog.width : width;
        Dialog.h = height < 0 ? Dialog.height : height;
        Dialog.font = font == null ? SMALL_FONT : font;
        text = null;
        pages = null;
        page = 0;
    }

    /**
     *  Step 0 lays the text out again and follows Services.selection; 1 and -1 show the next and
     *  previous page.
     */
    public static void advance(int step) {
        if (step == 0) {
            if (text != null) {
                pages = wrapPages(text, h - 2 * MARGIN - titleHeight(), w - 2 * MARGIN, font);
                page = Math.min(page, pages.length - 1);
            }

            if (kind == MENU && labels.length > 0) {
                highlighted = Math.min(Math.max(Services.selection, 0), labels.length - 1);

                int rows = (h - titleHeight()) / rowHeight();
                firstItem = Math.max(Math.min(firstItem, highlighted), highlighted - rows + 1);
            }
        } else if (pages != null) {
            page = Math.min(Math.max(page + step, 0), pages.length - 1);
        }
    }

    /**
     *  True when the last page is shown.
     */
    public static boolean isFinished() {
        return pages == null || page >= pages.length - 1;
    }

    /**
     *  Closes the message box.
     */
    public static void close() {
        kind = NONE;
        restored = false;
    }

    private static int titleHeight() {
        return kind == BOX ? 0 : TITLE_FONT.getHeight() + MARGIN;
    }

    private static int rowHeight() {
        return font.getHeight() + 2;
    }

    /**
     *  Draws the message box, menu or panel.
     */
    public static void paint(Graphics g) {
        if (kind == NONE) {
            return;
        }

        g.setClip(0, 0, width, height);
        g.setColor(kind == BOX ? color : BACKGROUND);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);

        if (kind == BOX) {
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.setFont(TITLE_FONT);
            g.drawString(title, x + w / 2, y + MARGIN / 2, Graphics.HCENTER | Graphics.TOP);
        }

        g.setFont(font);
        int top = y + titleHeight() + MARGIN;

        if (kind == MENU) {
            int rows = (h - titleHeight()) / rowHeight();

            for (int i = firstItem; i < labels.length && i < firstItem + rows; i++) {
                int rowY = top + (i - firstItem) * rowHeight();

                if (i == highlighted) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(x + 2, rowY - 1, w - 4, rowHeight());
                }

                int textX = x + MARGIN + 2;
                if (icons[i] != null) {
                    g.drawImage(icons[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
                    textX += icons[i].getWidth() + 2;
                }

                g.setColor(states[i] == 2 ? LOCKED : i == highlighted ? BACKGROUND : 0xFFFFFF);
                g.drawString(labels[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
            }

            return;
        }

        if (pages != null) {
            for (int i = 0; i < pages[page].length; i++) {
                g.drawString(pages[page][i], x + w / 2, top + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }

        // page state: a mark while more pages follow
        if ((kind == PANEL || Services.showState) && !isFinished()) {
            g.fillTriangle(x + w - 12, y + h - 8, x + w - 4, y + h - 8, x + w - 8, y + h - 4);
        }

        Services.showState = false;
    }

    /**
     *  Breaks a text into lines no wider than width.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;

        while (true) {
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }

            // words of one paragraph
            String line = null;
            int pos = start;

            while (pos <= end) {
                int space = text.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }

                String word = text.substring(pos, space);

                if (line != null && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = null;
                }

                line = line == null ? word : line + " " + word;
                pos = space + 1;
            }

            lines.addElement(line);

            if (end == text.length()) {
                break;
            }

            start = end + 2;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     *  Breaks a text into pages of lines that fit pageHeight.
     */
    public static String[][] wrapPages(String text, int pageHeight, int width, Font font) {
        String[] lines = wrap(text, width, font);
        int perPage = Math.max(1, pageHeight / font.getHeight());
        String[][] result = new String[Math.max(1, (lines.length + perPage - 1) / perPage)][];

        for (int i = 0; i < result.length; i++) {
            int count = Math.max(0, Math.min(perPage, lines.length - i * perPage));
            result[i] = new String[count];
            System.arraycopy(lines, i * perPage, result[i], 0, count);
        }

        return result;
    }
}
