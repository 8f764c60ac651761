/*
 * Drives the running game through the Emulator helpers and checks the records screens, the award
 * badges and the saved progress. Each test first reaches the title through CareerTest.title(),
 * then writes into the arrays that Emulator.get returns, and the game then shows and saves those
 * values. record() reads record 1 of the store "parameters" as raw bytes so its layout can be
 * checked. The sound settings are static fields of Sound, which are read and set by reflection.
 * state, join, column and flags turn arrays into strings, so a whole saved state can be compared
 * with one assertEquals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4 (records and awards), job 13 (progress in the record store) and the record's layout. */
public class RecordsTest {
    static Object sound(String name) throws Exception {
        // getDeclaredField finds private fields too, and setAccessible lets them be read;
        // get(null) works because the field is static.
        Field f = Sound.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setSound(String name, Object value) throws Exception {
        Field f = Sound.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Opening with createIfNecessary false throws instead of making an empty store, so a test
     * fails if nothing was ever saved; the store is closed before the bytes are returned.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("parameters", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Records: each track's best time with the course it was set on, "no time" otherwise; the
     * awards list shows the badge of an earned award and image 320 for the others.
     */
    @Test
    public void recordsListBestTimesAndAwards() throws Exception {
        CareerTest.title();
        // Clears earlier progress, so only the values seeded below decide what the lists show.
        Emulator.call("resetProgress");
        int[][] progress = (int[][]) Emulator.get("trackProgress");
        // 174530 is shown as 02'54"53: 174530 / 1000 is 174.53 s, which is 2 min 54.53 s.
        progress[2][0] = 174530;
        progress[2][1] = 7;
        int[] counters = (int[]) Emulator.get("progressCounters");
        counters[0] = 1;
        // 1000 * 60300 is 60,300,000, which still fits in an int.
        counters[2] = 1000 * 60300;
        Emulator.choose("titleMenu", 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(16);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(17);
        StringBuffer rows = new StringBuffer();
        Vector list = (Vector) Emulator.field(Emulator.get("bestTimesMenu"), "entries");
        for (int i = 0; i < list.size(); i++) {
            // Each entry is an Object[] whose first cell is its label; only String labels are
            // joined with '|', so image cells are left out of rows.
            Object item = ((Object[]) list.elementAt(i))[0];
            if (item instanceof String) {
                rows.append(item).append('|');
            }
        }
        assertTrue(rows.toString(), rows.toString().startsWith("Harbour Loop|No time yet|--'--\"--|Pine Hills|"));
        // indexOf > 0 also requires that the Desert Run row is not the first one.
        assertTrue(rows.toString(), rows.toString().indexOf("|Desert Run|Tarsa Class 2|02'54\"53|Old Town|") > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(16);
        Emulator.choose("recordsMenu", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(18);
        // One badge per award row, 481..497 in order: 1 is earned after one race without a hit,
        // and 487, 488 (not 489) once counter 2 holds 1000 units of 60300.
        StringBuffer badges = new StringBuffer();
        list = (Vector) Emulator.field(Emulator.get("popupMenu"), "entries");
        for (int i = 0; i < list.size(); i++) {
            Object item = ((Object[]) list.elementAt(i))[0];
            if (item instanceof Image) {
                // The images are compared by reference, so an entry counts only if it is the very
                // object the cache returns for an id from 317 to 320. Any other image adds
                // nothing.
                for (int id = 317; id <= 320; id++) {
                    if (item == ResourceCache.getImage(id)) {
                        badges.append(id).append(' ');
                    }
                }
            }
        }
        // Seventeen entries: 318 at positions 1 and 7, 319 at position 8, and 320 everywhere else.
        assertEquals("318 320 320 320 320 320 318 319 320 320 320 320 320 320 320 320 320 ", badges.toString());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(16);
        // Backs out with the right soft key toward screen 5, so the game is left at the title.
        Emulator.pressUntil(Emulator.RIGHT_SOFT, 5);
    }

    /**
     * The first start saved language and sound; turning vibration off in the options saves it;
     * the next start's loadProgress brings both back.
     */
    @Test
    public void settingsAreSavedAndRestoredAtTheNextStart() throws Exception {
        CareerTest.title();
        Emulator.choose("titleMenu", 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(20);
        Emulator.choose("settingsMenu", 2);
        Emulator.press(Emulator.FIRE);
        // The key is handled on the game's thread, so the test waits before it reads the field.
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, sound("vibrationEnabled"));
        Emulator.pressUntil(Emulator.RIGHT_SOFT, 5);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
        // Skips 84 bytes, (7 * 2 + 7) ints of 4 bytes: the 7 time/course pairs of trackProgress
        // and 7 more ints. The boolean after them is the vibration flag.
        in.skip((7 * 2 + 7) * 4);
        assertFalse(in.readBoolean());
        assertEquals(0, in.readInt());
        // Skips 4 + 20 + 7 + 18 + 72 = 121 bytes to reach the last int. available() being 0 proves
        // the record ends there, so the whole record is 84 + 1 + 4 + 121 + 4 = 214 bytes.
        in.skip(4 + 5 * 4 + 7 + 18 + 18 * 4);
        assertEquals(0, in.readInt());
        assertEquals(0, in.available());
        // The next start: loadProgress reads the record over whatever memory holds.
        setSound("vibrationEnabled", Boolean.TRUE);
        Emulator.set("languageIndex", new Integer(3));
        Emulator.call("loadProgress");
        assertEquals(Boolean.FALSE, sound("vibrationEnabled"));
        assertEquals(0, ((Integer) Emulator.get("languageIndex")).intValue());
    }

    /**
     * saveProgress and loadProgress walk record 1 in the same order and types: every field comes
     * back. A record too short for the layout resets progress and settings to the defaults.
     */
    @Test
    public void recordLayoutRoundTripAndShortRecord() throws Exception {
        CareerTest.title();
        int[][] progress = (int[][]) Emulator.get("trackProgress");
        int[] counters = (int[]) Emulator.get("progressCounters");
        int[] clears = (int[]) Emulator.get("levelClears");
        boolean[] tracks = (boolean[]) Emulator.get("trackLocked");
        boolean[] courses = (boolean[]) Emulator.get("courseLocked");
        StringBuffer saved = new StringBuffer();
        // Each slot gets a value derived from its index, so a field that is swapped or shifted in
        // the record changes state() and fails the comparison.
        for (int i = 0; i < progress.length; i++) {
            progress[i][0] = 100 + i;
            progress[i][1] = 10 + i;
            tracks[i] = i % 3 == 1;
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 1000 + i;
        }
        for (int i = 0; i < clears.length; i++) {
            clears[i] = i % 3;
        }
        for (int i = 0; i < courses.length; i++) {
            courses[i] = i % 4 == 2;
            // carPaintRows is indexed like courseLocked, so both are filled over its 18 entries.
            GameScene.carPaintRows[i] = 20 + i;
        }
        Emulator.set("unlockedLevel", new Integer(3));
        Emulator.set("languageIndex", new Integer(1));
        setSound("vibrationEnabled", Boolean.FALSE);
        setSound("soundMode", new Integer(1));
        String before = state();
        Emulator.call("saveProgress");
        // Progress, language and sound are all wiped, so whatever matches afterwards must have
        // come from the record.
        Emulator.call("resetProgress");
        Emulator.set("languageIndex", new Integer(-1));
        Sound.resetSettings();
        Emulator.call("loadProgress");
        assertEquals(before, state());
        // Loading puts the saved sound mode (1 above) into savedMode.
        assertEquals(new Integer(1), sound("savedMode"));
        assertEquals(Boolean.FALSE, sound("vibrationEnabled"));

        RecordStore store = RecordStore.openRecordStore("parameters", false);
        // 20 zero bytes are far shorter than the 214-byte layout, so loadProgress must fall back
        // to defaults rather than read zeros.
        store.setRecord(1, new byte[20], 0, 20);
        store.closeRecordStore();
        Emulator.call("loadProgress");
        assertEquals(-1, ((Integer) Emulator.get("languageIndex")).intValue());
        assertEquals(0, ((Integer) Emulator.get("unlockedLevel")).intValue());
        assertEquals("-1 -1 -1 -1 -1 -1 -1 ", column(progress));
        // These expected values are the defaults that resetProgress leaves, not zeros read from
        // the record.
        assertEquals("0 0 0 0 0 3 1 ", join(counters));
        assertEquals("FTTTTTT", flags(tracks));
        assertEquals("FFFTTTTTTTTTTTTTTT", flags(courses));
        assertEquals(new Integer(2), sound("savedMode"));
        assertEquals(Boolean.TRUE, sound("vibrationEnabled"));
        // Saves again, so record 1 is left full length for whatever runs next.
        Emulator.set("languageIndex", new Integer(0));
        Emulator.call("saveProgress");
    }

    /**
     * Joins every field the record covers into one line: time/course pairs, counters, level
     * clears, both lock arrays, paint rows, unlocked level and language.
     */
    static String state() throws Exception {
        int[][] progress = (int[][]) Emulator.get("trackProgress");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < progress.length; i++) {
            s.append(progress[i][0]).append('/').append(progress[i][1]).append(' ');
        }
        s.append(join((int[]) Emulator.get("progressCounters")));
        s.append(join((int[]) Emulator.get("levelClears")));
        s.append(flags((boolean[]) Emulator.get("trackLocked")));
        s.append(flags((boolean[]) Emulator.get("courseLocked")));
        s.append(' ').append(join(GameScene.carPaintRows));
        s.append(Emulator.get("unlockedLevel")).append(' ').append(Emulator.get("languageIndex"));
        return s.toString();
    }

    /**
     * Puts a space after every value, so {1, 2} gives "1 2 " and an empty array gives "".
     */
    static String join(int[] values) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            s.append(values[i]).append(' ');
        }
        return s.toString();
    }

    /**
     * Only the first cell of each row is used, which is the time in trackProgress.
     */
    static String column(int[][] rows) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            s.append(rows[i][0]).append(' ');
        }
        return s.toString();
    }

    /**
     * One letter per flag with no separator, so {false, true} gives "FT".
     */
    static String flags(boolean[] values) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            s.append(values[i] ? 'T' : 'F');
        }
        return s.toString();
    }
}
