/*
 * Drives the running game through the emulator, by key codes and by reflection into Game's private
 * fields, and checks the start, the options, help, the more-games screen, the language list, the
 * sound prompt and the exit. Each check reads the state the game itself uses: menu item lists,
 * screen numbers, MoreGamesScreen's state, and the bytes Game wrote to record 1 of the
 * "parameters" store. The tests run in name order on one emulator, which the first test starts.
 * Most tests start from the title (screen 5) and go back to it before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The start, the options, help, more games and exit, driven from App's start with the key codes
 * of a phone. The tests share one emulator and run in name order: the start comes first, the
 * exit (which ends the MIDlet) last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /** Every URL the MIDlet asked the platform to open, as the emulator reports them. */
    static final Vector urls = new Vector();

    static {
        // The listener keeps only the last space-separated word of each message, so waitUrl can
        // compare whole URLs; a text with no space is kept whole, since lastIndexOf gives -1.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.addElement(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
    }

    @Test
    public void a_job1_firstStartAsksTheLanguageSecondStartDoesNot() throws Exception {
        // start rather than startToTitle, so this test answers the language and sound questions
        // itself.
        Emulator.start("game.jad");
        Emulator.waitScreen(40);
        // Only the languages of NAMCO-LANG-PACK (en,fr) are offered.
        assertEquals("[0, 1]", Emulator.field(menu("languageMenu"), "itemIds").toString());
        Emulator.choose("languageMenu", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(41);
        // The left soft key answers the sound question the other way from startToTitle's right
        // soft key, which gives label 430 here against 428 on the second start.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(42);
        Emulator.pressUntil(Emulator.FIRE, 5);
        assertEquals(430, Sound.getSoundLabel());
        assertEquals("Course rapide", text("titleMenu", 0));
        assertEquals("Plus de jeux", text("titleMenu", 6));

        // The start again, on the same record store: the saved language skips the choice.
        Emulator.set("languageIndex", new Integer(-1));
        // Clearing languageIndex and going back to screen 0 runs the start again on the same
        // in-memory store.
        Emulator.set("screenState", new Integer(0));
        long end = System.currentTimeMillis() + 30000;
        while (Emulator.screen() != 41 && System.currentTimeMillis() < end) {
            // The language list (40) must never show while the game heads for the sound question
            // (41).
            assertTrue(Emulator.screen() != 40);
            Thread.sleep(20);
        }
        // The saved index 1, French, is read back from the store.
        assertEquals(new Integer(1), Emulator.get("languageIndex"));
        Emulator.waitScreen(41);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(42);
        Emulator.pressUntil(Emulator.FIRE, 5);
        assertEquals(428, Sound.getSoundLabel());
    }

    @Test
    public void b_job6_optionsChangeLanguageSoundVibrationAndReset() throws Exception {
        open("titleMenu", 4, 20);
        chooseLanguage(0);
        assertEquals("Language", text("settingsMenu", 0));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
        assertEquals("Quick race", text("titleMenu", 0));

        open("titleMenu", 4, 20);
        // On the options menu, each FIRE on item 1 steps the sound mode in the order the loop
        // checks.
        Emulator.choose("settingsMenu", 1);
        String[] modes = {"Effects only", "All", "Off"};
        for (int i = 0; i < modes.length; i++) {
            Emulator.press(Emulator.FIRE);
            waitText("settingsMenu", 1, "Sound: " + modes[i]);
            if (i == 0) {
                // After the first step, the int at byte 85 of the saved record reads 1, so the
                // change is saved at once.
                assertEquals(1, record().readInt(85));
            }
        }
        Emulator.choose("settingsMenu", 2);
        Emulator.press(Emulator.FIRE);
        waitText("settingsMenu", 2, "Vibration: Off");
        // Turning vibration off leaves 0 in byte 84 of the record.
        assertEquals(0, record().bytes[84]);

        // Reset asks first: back keeps the progress, OK restores the defaults and saves them.
        int[][] best = (int[][]) Emulator.get("trackProgress");
        int[] counters = (int[]) Emulator.get("progressCounters");
        boolean[] tracks = (boolean[]) Emulator.get("trackLocked");
        boolean[] cars = (boolean[]) Emulator.get("courseLocked");
        best[0][0] = 5000;
        Arrays.fill(counters, 9);
        Arrays.fill(tracks, false);
        Arrays.fill(cars, false);
        Emulator.set("unlockedLevel", new Integer(3));
        // Options item 3 opens the confirmation (21); its right soft key cancels and its left soft
        // key confirms.
        open("settingsMenu", 3, 21);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(20);
        assertEquals(5000, best[0][0]);
        open("settingsMenu", 3, 21);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(20);
        // These checks read the arrays fetched before the reset, so they rely on the reset writing
        // into those same arrays rather than replacing them.
        for (int i = 0; i < best.length; i++) {
            assertEquals(-1, best[i][0]);
        }
        // After the reset only track 0 is open, and only courses 0..2 are open.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 3, 1}, counters);
        assertEquals(new Integer(0), Emulator.get("unlockedLevel"));
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(i != 0, tracks[i]);
        }
        for (int i = 0; i < cars.length; i++) {
            assertEquals(i > 2, cars[i]);
        }
        // The int at byte 52 of the saved record is -1 again, so the defaults reached the store.
        assertEquals(-1, record().readInt(52));

        // French is chosen again, so the title is left as the first test set it.
        chooseLanguage(1);
        assertEquals("Langue", text("settingsMenu", 0));
        assertEquals("Son: Désactivé", text("settingsMenu", 1));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
        assertEquals("Course rapide", text("titleMenu", 0));
    }

    @Test
    public void c_job7_helpHasSevenPagesTheLastWithTheVersion() throws Exception {
        open("titleMenu", 5, 7);
        // The resource string ids of the seven page titles; the version page, 6, is the only one
        // whose first line is "V1.0.0".
        int[] titles = {453, 454, 455, 456, 457, 377, 458};
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", Emulator.field(menu("helpMenu"), "itemIds").toString());
        for (int id = 0; id < 7; id++) {
            open("helpMenu", id, 8);
            assertEquals(ResourceCache.getString(titles[id]), Emulator.field(menu("helpTextMenu"), "title"));
            Vector lines = (Vector) Emulator.field(menu("helpTextMenu"), "lines");
            assertEquals(id == 6, "V1.0.0".equals(lines.elementAt(0)));
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitScreen(7);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
        // Leaving help brings back the title with item 5 still selected.
        assertEquals(5, Emulator.selected("titleMenu"));
    }

    @Test
    public void d_job8_moreGamesOpensFromTheTitleAndGoesBack() throws Exception {
        final MoreGamesScreen screen = openMoreGames();
        final HostCanvas host = AppResources.display;
        assertEquals("own", group(screen));
        // Groups wrap: from g1, two LEFT presses pass "own" and reach g3, the last group.
        key(host, Emulator.RIGHT);
        assertEquals("g1", group(screen));
        key(host, Emulator.LEFT);
        key(host, Emulator.LEFT);
        assertEquals("g3", group(screen));
        assertEquals(3, screen.state);
        // Two RIGHT presses go from g3 back to g1, and DOWN moves to its next item.
        key(host, Emulator.RIGHT);
        key(host, Emulator.RIGHT);
        key(host, Emulator.DOWN);
        String longText = "Small karts, big races.";
        // Each round gives 2n+1 characters, so 23 grows to 3071 after seven rounds, far more than
        // the text area shows.
        for (int i = 0; i < 7; i++) {
            longText = longText + " " + longText;
        }
        ((Object[]) screen.gameEntries.get("a3"))[2] = longText;
        key(host, Emulator.FIRE);
        assertEquals(3, screen.state);
        assertEquals("a3", screen.menuGroups[screen.selectedGroup][screen.selectedItem]);
        // Its long text scrolls by each drag's own move, not by the whole move since the press.
        final int y = (((Integer) Emulator.field(screen, "textTop")).intValue()
                + ((Integer) Emulator.field(screen, "textBottom")).intValue()) / 2;
        int top = ((Integer) Emulator.field(screen, "scrollY")).intValue();
        // Two drags of 10 pixels each: scrolling by each drag's own move gives 20, while scrolling
        // by the whole move since the press would give 10 + 20 = 30.
        Emulator.onEvents(new Runnable() {
            public void run() {
                host.pointerPressed(400, y);
                host.pointerDragged(400, y + 10);
                host.pointerDragged(400, y + 20);
            }
        });
        assertEquals(top - 20, ((Integer) Emulator.field(screen, "scrollY")).intValue());
        // Its launch page asks the platform to open the game's page.
        key(host, Emulator.FIRE);
        assertEquals(4, screen.state);
        key(host, Emulator.FIRE);
        waitUrl("http://localhost:8642/games/a3");
        key(host, Emulator.RIGHT_SOFT);
        key(host, Emulator.RIGHT_SOFT);
        assertEquals(2, screen.state);
        // A downloaded list without the shown group (g1) replaces the list, on its first group.
        Emulator.onEvents(new Runnable() {
            public void run() {
                // The merge and the state change run on the event thread, so they do not
                // interleave with a paint or a key.
                screen.mergeGameLists(null, null, "g2", new Object[] {"g2,a4,a5"});
                screen.changeState((byte) 2);
            }
        });
        assertEquals(1, screen.menuGroups.length);
        assertEquals("g2", group(screen));
        key(host, Emulator.RIGHT_SOFT);
        // The right soft key on the list leaves the more-games screen, and the game's own canvas
        // becomes current again.
        waitCurrent(Emulator.game);
        Emulator.waitScreen(5);
        Emulator.choose("titleMenu", 3);
    }

    /** Wrapping takes a text that starts with a space, and one that ends with a carriage return. */
    @Test
    public void h_wrapTextTakesALeadingSpaceAndALastReturn() throws Exception {
        Vector lines = new Vector();
        // Both calls add to the same vector; the leading space is dropped, and the trailing
        // carriage return adds an empty line.
        MenuScreen.wrapText(" Go", lines, 100, Font.normal);
        MenuScreen.wrapText("Go\r", lines, 100, Font.normal);
        assertEquals("[Go, Go, ]", lines.toString());
    }

    @Test
    public void e_languageListKeepsOnlyThePackedLanguages() throws Exception {
        // Each case is a language pack value and the ids offered for it. "en, fr" offers only 0
        // because " fr" with its space matches nothing. "xx" matches nothing at all and falls back
        // to all seven languages. The last case restores the list of game.jad.
        String[][] cases = {{"fr", "[1]"}, {"en, fr", "[0]"}, {"xx", "[0, 1, 2, 3, 4, 5, 6]"}, {"en,fr", "[0, 1]"}};
        for (int i = 0; i < cases.length; i++) {
            invoke("loadEnabledLanguages", String.class, cases[i][0]);
            // Built with 41 the list has no right soft key; built with 20, the options screen, it
            // has one.
            invoke("buildLanguageMenu", int.class, new Integer(41));
            assertEquals(cases[i][0], cases[i][1], Emulator.field(menu("languageMenu"), "itemIds").toString());
            assertNull(Emulator.field(menu("languageMenu"), "softKeyRight"));
        }
        invoke("buildLanguageMenu", int.class, new Integer(20));
        assertNotNull(Emulator.field(menu("languageMenu"), "softKeyRight"));
    }

    /** The saved mode comes back with the sound prompt's yes; all sound when it was off. */
    @Test
    public void f_soundPromptRestoresTheSavedMode() throws Exception {
        // Step until the mode is 429, save it, then step away to 428, so that load has a real
        // change to bring back.
        while (Sound.getSoundLabel() != 429) {
            Sound.toggleSound();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Sound.save(new DataOutputStream(bytes));
        while (Sound.getSoundLabel() != 428) {
            Sound.toggleSound();
        }
        Sound.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Sound.enableSound();
        assertEquals(429, Sound.getSoundLabel());
        Sound.disableSound();
        assertEquals(428, Sound.getSoundLabel());
        Sound.enableSound();
        assertEquals(429, Sound.getSoundLabel());
        // Two disables in a row make the remembered mode off, so the next enable falls back to
        // 430.
        Sound.disableSound();
        Sound.disableSound();
        Sound.enableSound();
        assertEquals(430, Sound.getSoundLabel());
    }

    /** An empty number sends nothing; a longer one is cut to 12 digits; the result is shown. */
    @Test
    public void g_moreGamesRewardSendsTwelveDigitsAndShowsTheResult() throws Exception {
        MoreGamesScreen screen = openMoreGames();
        HostCanvas host = AppResources.display;
        // FIRE, then the key '0', leads to state 13; FIRE again opens the number box (state 10).
        key(host, Emulator.FIRE);
        key(host, '0');
        assertEquals(13, screen.state);
        key(host, Emulator.FIRE);
        assertEquals(10, screen.state);
        TextBox box = (TextBox) Emulator.field(screen, "numberInputBox");
        waitCurrent(box);
        final Command ok = (Command) Emulator.field(screen, "okCommand");
        int sent = TextMessages.sent.size();
        Runnable submit = new Runnable() {
            public void run() {
                AppResources.display.commandAction(ok, null);
            }
        };
        // With the box empty, OK leaves the state at 10, and the count check at the end shows
        // nothing was sent.
        Emulator.onEvents(submit);
        assertEquals(10, screen.state);
        // Thirteen digits go in, and the message must start with only the first twelve,
        // "123456789012".
        box.setString("1234567890123");
        Emulator.onEvents(submit);
        waitCurrent(host);
        // The send finishes later, so state 12, the shown result, is polled for.
        long end = System.currentTimeMillis() + 10000;
        while (screen.state != 12 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(12, screen.state);
        assertEquals(sent + 1, TextMessages.sent.size());
        String message = (String) TextMessages.sent.lastElement();
        assertTrue(message, message.startsWith("123456789012: ") && message.endsWith("/games/a1"));
        key(host, Emulator.RIGHT_SOFT);
        key(host, Emulator.RIGHT_SOFT);
        key(host, Emulator.RIGHT_SOFT);
        waitCurrent(Emulator.game);
        Emulator.waitScreen(5);
    }

    @Test
    public void z_job10_exitAsksNoReturnsYesQuits() throws Exception {
        // The exit menu (9) opens with item 1 selected, so FIRE alone returns to the title.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(9);
        assertEquals(1, Emulator.selected("exitMenu"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(5);
        settle();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(9);
        // Item 0 ends the MIDlet, which is why this test runs last.
        Emulator.choose("exitMenu", 0);
        Emulator.press(Emulator.FIRE);
        waitQuit();
    }

    static void waitQuit() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the emulator's current MIDlet is no longer
        // App.instance.
        while (MIDletBridge.getCurrentMIDlet() == App.instance && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != App.instance);
    }

    static MoreGamesScreen openMoreGames() throws Exception {
        // Title item 6 makes the host canvas current; the screen then loads until it reaches state
        // 2, its game list.
        Emulator.choose("titleMenu", 6);
        Emulator.press(Emulator.FIRE);
        waitCurrent(AppResources.display);
        MoreGamesScreen screen = (MoreGamesScreen) AppResources.display.screen;
        long end = System.currentTimeMillis() + 10000;
        while (screen.state != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, screen.state);
        return screen;
    }

    static String group(MoreGamesScreen screen) {
        // Item 0 of the selected group's row names that group.
        return screen.menuGroups[screen.selectedGroup][0];
    }

    /** A key press on the host canvas, on the display's event thread as the emulator sends it. */
    static void key(final HostCanvas host, final int keyCode) throws Exception {
        Emulator.onEvents(new Runnable() {
            public void run() {
                host.keyPressed(keyCode);
            }
        });
    }

    static void waitCurrent(Object displayable) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, then fails if displayable is still not current.
        while (Display.getDisplay(App.instance).getCurrent() != displayable && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(Display.getDisplay(App.instance).getCurrent() == displayable);
    }

    static void waitUrl(String url) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!urls.contains(url) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(urls.toString(), urls.contains(url));
    }

    /** From the options (20): the language list (40), a language, the loader (27), back on 20. */
    static void chooseLanguage(int index) throws Exception {
        open("settingsMenu", 0, 40);
        Emulator.choose("languageMenu", index);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(20);
        assertEquals(new Integer(index), Emulator.get("languageIndex"));
        // The language index is saved as the last four bytes of the record.
        assertEquals(index, record().readInt(record().bytes.length - 4));
    }

    /** Moves a menu's selection to id with up and down, then selects it and waits for screen. */
    static void open(String menu, int id, int screen) throws Exception {
        Emulator.choose(menu, id);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(screen);
    }

    /** The title drops the keys of its first four frames. */
    static void settle() throws Exception {
        while (Emulator.screen() == 5 && ((Integer) Emulator.get("idleFrames")).intValue() < 4) {
            Thread.sleep(20);
        }
    }

    static void waitText(String menu, int id, String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds, since the menu text changes after the key is handled.
        while (!text.equals(text(menu, id)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(text, text(menu, id));
    }

    static MenuScreen menu(String name) throws Exception {
        return (MenuScreen) Emulator.get(name);
    }

    static String text(String menu, int id) throws Exception {
        MenuScreen m = menu(menu);
        // An id that is not in itemIds gives index -1, and elementAt then throws.
        int index = ((Vector) Emulator.field(m, "itemIds")).indexOf(new Integer(id));
        return (String) ((Vector) Emulator.field(m, "items")).elementAt(index);
    }

    static Object invoke(String name, Class type, Object arg) throws Exception {
        // Only private one-argument methods of Game are looked up, and they are called on the
        // running game.
        Method m = Game.class.getDeclaredMethod(name, new Class[]{type});
        m.setAccessible(true);
        return m.invoke(Emulator.game, new Object[]{arg});
    }

    /** Record 1 of the store "parameters", as Game saved it. */
    static Record record() throws Exception {
        // false keeps the store from being made, so the call throws if Game never saved it.
        RecordStore store = RecordStore.openRecordStore("parameters", false);
        Record r = new Record();
        r.bytes = store.getRecord(1);
        store.closeRecordStore();
        return r;
    }

    static final class Record {
        byte[] bytes;

        int readInt(int offset) throws Exception {
            // Reads the four bytes at offset as one big-endian int, the order DataOutputStream
            // writes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, 4));
            return in.readInt();
        }
    }
}
