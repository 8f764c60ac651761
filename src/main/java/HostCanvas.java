import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The 800x480 canvas a screen of the framework runs on: it passes keys, taps and commands to the
 * screen, ticks it every 100 ms and paints it. Its fonts are the device's, by small ids; 0 is
 * the default font.
 */
public final class HostCanvas extends Canvas implements CommandListener, Runnable {

    public BaseCanvas screen;
    public int displayWidth;
    public int displayHeight;
    /** Line height of each font id. */
    public int[] fontHeights = new int[4];
    /** Passed with each request the screen makes. */
    public int requestId;
    /** The stored settings: the game's own. */
    public LicenseManager settings = LicenseManager.instance;

    private Font[] fonts;
    private int fontCount;
    private Timer timer;

    public HostCanvas() {
        setFullScreenMode(true);
        resetBuffers();
    }

    /**
     * A new font id, set up from the first of ids that names a font, else from fallback.
     */
    public byte findFont(int[] ids, int fallback) {
        setFont(ids, fallback, ++fontCount);
        return (byte) fontCount;
    }

    /**
     * Sets font id from a text such as "large bold": the size small, medium or large and the
     * style plain or bold.
     */
    public void setFont(int[] ids, int fallback, int id) {
        String name = null;
        for (int i = 0; i < ids.length && name == null; i++) {
            name = (String) AppResources.getResource(ids[i], false);
        }
        if (name == null) {
            name = (String) AppResources.getResource(fallback, false);
        }
        int size = name.indexOf("large") != -1 ? Font.SIZE_LARGE
                : name.indexOf("small") != -1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL,
                name.indexOf("bold") != -1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
        fontHeights[id] = fonts[id].getHeight();
    }

    public int stringWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    /**
     * Breaks s into lines no wider than width, between words and at each '\n'.
     */
    public String[] wrapText(String s, int width, int font) {
        Vector lines = new Vector();
        Vector paragraphs = AppResources.splitList(s, '\n');
        for (int p = 0; p < paragraphs.size(); p++) {
            Vector words = AppResources.splitList((String) paragraphs.elementAt(p), ' ');
            String line = (String) words.elementAt(0);
            for (int i = 1; i < words.size(); i++) {
                String word = (String) words.elementAt(i);
                if (fonts[font].stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line + " " + word;
                }
            }
            lines.addElement(line);
        }
        return AppResources.toArray(lines);
    }

    /**
     * Draws s in the colour set, clipped to the rectangle given. Anchor 1 centres it on x, else
     * x is its left; y is its top. Mode 1 (text on a coloured ground) draws alike with device
     * fonts.
     */
    public void drawText(Graphics g, int font, int mode, String s, int x, int y, int anchor,
            int clipX, int clipY, int clipWidth, int clipHeight) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setFont(fonts[font]);
        g.drawString(s, x, y, Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT));
    }

    public void show(Displayable d) {
        Game.getDisplay().setCurrent(d);
    }

    /**
     * The screen asks to close (0): it is released and the game is shown again.
     */
    public void notifyAction(int action) {
        screen.releaseResources();
        show(LicenseManager.instance.game);
    }

    /**
     * Sends the text message args[2] to the number args[1] (request 2, the only one); the outcome
     * reaches the screen through setPendingAction.
     */
    public boolean runRequest(int type, Object[] args, boolean option) {
        return TextMessages.send((String) args[1], (String) args[2], screen);
    }

    /**
     * Nothing to keep: the screen's language is read from the game, which saves its own.
     */
    public void saveSettings() {
    }

    /** Drops the fonts but id 0, the device's default font; ids start again from 1. */
    public void resetBuffers() {
        fonts = new Font[4];
        fonts[0] = Font.getDefaultFont();
        fontHeights[0] = fonts[0].getHeight();
        fontCount = 0;
    }

    public void commandAction(Command c, Displayable d) {
        screen.onCommand(c);
    }

    protected void paint(Graphics g) {
        screen.paintScreen(g);
    }

    /**
     * The left soft key and fire select (1), the right soft key goes back (2); the arrows and
     * '0' are passed as the screen's keys: right 3, left 4, up 5, down 6, '0' 48.
     */
    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == KEY_NUM0) {
            screen.handleKey(48);
        } else if (keyCode == -6 || action == FIRE) {
            screen.handleAction(1);
        } else if (keyCode == -7 && screen.allowsBackKey()) {
            screen.handleAction(2);
        } else if (action == RIGHT) {
            screen.handleKey(3);
        } else if (action == LEFT) {
            screen.handleKey(4);
        } else if (action == UP) {
            screen.handleKey(5);
        } else if (action == DOWN) {
            screen.handleKey(6);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        screen.onPointerPressed(x, y);
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        screen.onPointerDragged(x, y);
        repaint();
    }

    /**
     * While shown, the screen ticks every 100 ms on the display's event thread, in turn with
     * keys and paints.
     */
    protected void showNotify() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Game.getDisplay().callSerially(HostCanvas.this);
            }
        }, 100, 100);
    }

    protected void hideNotify() {
        timer.cancel();
    }

    /** One tick. */
    public void run() {
        displayWidth = getWidth();
        displayHeight = getHeight();
        screen.tick();
        repaint();
    }
}
