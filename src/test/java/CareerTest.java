import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** Job 3 (career) from the title, and the unlock and lock rules it rests on. */
public class CareerTest {
    /** Starts the game once per JVM and puts progress back to the first start's defaults. */
    static void fresh() throws Exception {
        title();
        Emulator.call("resetProgress");
        ((Vector) Emulator.get("pendingPopups")).removeAllElements();
        ((Vector) Emulator.get("pendingAwards")).removeAllElements();
    }

    static void title() throws Exception {
        if (Emulator.game == null) {
            Emulator.startToTitle("game.jad");
        }
    }

    static Object call(String name, int arg) throws Exception {
        Method method = Game.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(null, new Integer(arg));
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Emulator.get(name);
    }

    static boolean[] flags(String name) throws Exception {
        return (boolean[]) Emulator.get(name);
    }

    /** The {type, index} or {image, text} pairs of one of Game's queues, as "a:b" strings. */
    static String pairs(String queue) throws Exception {
        Vector v = (Vector) Emulator.get(queue);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            int[] p = (int[]) v.elementAt(i);
            s.append(p[0]).append(':').append(p[1]).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Level select shows level 2 locked (no confirm), level 1 races; the win opens track 6, cars
     * 3..5 and level 2 with their popups, then the awards whose counters cross a threshold in this
     * race, the results and the after-race menu whose "next level" opens level 2.
     */
    @Test
    public void careerWinUnlocksAndOpensTheNextLevel() throws Exception {
        fresh();
        int[] counters = ints("progressCounters");
        counters[0] = 2;               // no-hit races: 3 fires 482
        counters[1] = 10;              // wins: 10 was reached before, nothing fires again
        counters[2] = 1000 * 60300 - 1; // distance: crosses 1000 units (488), 500 was passed
        counters[4] = 49;              // races: 50 fires 493
        Emulator.choose("titleMenu", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(22);
        assertNotNull(Emulator.field(Emulator.get("levelMenu"), "softKeyLeft"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(22, Emulator.screen());
        assertEquals(1, ((Integer) Emulator.get("levelSelection")).intValue());
        assertNull(Emulator.field(Emulator.get("levelMenu"), "softKeyLeft"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(6);
        Emulator.pressUntil(Emulator.FIRE, 2);
        Game.cheatFlags[0] = true;
        Emulator.waitScreen(23);
        assertEquals(1, GameScene.playerIndex);
        assertEquals("1:6 0:3 0:4 0:5 2:1", pairs("pendingPopups"));
        assertEquals(0, GameScene.hits);
        assertEquals("319:482 319:488 318:493", pairs("pendingAwards"));
        Emulator.pressUntil(Emulator.LEFT_SOFT, 19);
        Emulator.pressUntil(Emulator.LEFT_SOFT, 14);
        Emulator.pressUntil(Emulator.LEFT_SOFT, 24);
        assertEquals(1, ((Integer) Emulator.get("unlockedLevel")).intValue());
        Emulator.choose("afterRaceMenu", 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(22);
        assertEquals(1, ((Integer) Emulator.get("levelSelection")).intValue());
        assertNotNull(Emulator.field(Emulator.get("levelMenu"), "softKeyLeft"));
        Emulator.pressUntil(Emulator.RIGHT_SOFT, 5);
    }

    /**
     * unlockRewards: a level's next slot grants its tracks, courses and, on the last slot, the
     * next level; a replay grants nothing; the last level ends the career; the counters of open
     * tracks and courses give their awards at 7 and 18.
     */
    @Test
    public void unlockRules() throws Exception {
        fresh();
        Emulator.set("gameMode", new Integer(1));
        Emulator.set("unlockedLevel", new Integer(1));
        Emulator.set("playedLevel", new Integer(1));
        Emulator.set("courseIndex", new Integer(4));
        Emulator.set("trackIndex", new Integer(1));
        Emulator.call("unlockRewards");
        assertEquals("1:1 0:6", pairs("pendingPopups"));
        assertFalse(flags("trackLocked")[1]);
        assertFalse(flags("courseLocked")[6]);
        assertEquals(1, ints("levelClears")[1]);
        assertEquals(2, ints("progressCounters")[6]);
        assertEquals(4, ints("progressCounters")[5]);
        // Replaying the cleared slot grants nothing.
        ((Vector) Emulator.get("pendingPopups")).removeAllElements();
        Emulator.call("unlockRewards");
        assertEquals("", pairs("pendingPopups"));
        assertEquals(1, ints("levelClears")[1]);
        // The last slot opens level 2, which starts on the course just used.
        Emulator.set("trackIndex", new Integer(2));
        Emulator.call("unlockRewards");
        assertEquals("1:2 0:7 2:2", pairs("pendingPopups"));
        assertEquals(2, ((Integer) Emulator.get("unlockedLevel")).intValue());
        assertEquals(4, ints("savedLevelCourse")[2]);
        // The last level: unlockedLevel reaches the level count, and the 7th track and 18th
        // course give their awards once.
        ((Vector) Emulator.get("pendingPopups")).removeAllElements();
        Emulator.set("unlockedLevel", new Integer(4));
        Emulator.set("playedLevel", new Integer(4));
        ints("levelClears")[4] = 1;
        ints("progressCounters")[6] = 6;
        ints("progressCounters")[5] = 17;
        Emulator.set("trackIndex", new Integer(5));
        Emulator.call("unlockRewards");
        assertEquals("1:5 0:14 2:5", pairs("pendingPopups"));
        assertEquals("317:497 317:496", pairs("pendingAwards"));
        assertEquals(5, ((Integer) Emulator.get("unlockedLevel")).intValue());
        assertEquals(4, ints("savedLevelCourse")[4]);
        // Its level popup is the career's final message.
        ((Vector) Emulator.get("pendingPopups")).removeElementAt(0);
        ((Vector) Emulator.get("pendingPopups")).removeElementAt(0);
        Emulator.set("unlockPopupMenu", new MenuScreen("", 0));
        Emulator.call("prepareUnlockPopup");
        assertEquals("Congratulations! You", ((Vector) Emulator.get("popupLines")).elementAt(0));
        ((Vector) Emulator.get("pendingPopups")).removeAllElements();
        ((Vector) Emulator.get("pendingAwards")).removeAllElements();
        Emulator.call("unlockRewards");
        assertEquals("", pairs("pendingPopups") + pairs("pendingAwards"));
        assertEquals(5, ((Integer) Emulator.get("unlockedLevel")).intValue());
    }

    /**
     * isTrackLocked: quick race reads the saved track locks; in the career slot k opens after k
     * clears and a track outside the level stays locked.
     */
    @Test
    public void trackLockRules() throws Exception {
        fresh();
        Emulator.set("gameMode", new Integer(0));
        assertFalse(((Boolean) call("isTrackLocked", 0)).booleanValue());
        assertTrue(((Boolean) call("isTrackLocked", 1)).booleanValue());
        Emulator.set("gameMode", new Integer(1));
        Emulator.set("playedLevel", new Integer(1));
        assertFalse(((Boolean) call("isTrackLocked", 1)).booleanValue());
        assertTrue(((Boolean) call("isTrackLocked", 2)).booleanValue());
        assertTrue(((Boolean) call("isTrackLocked", 0)).booleanValue());
        ints("levelClears")[1] = 1;
        assertFalse(((Boolean) call("isTrackLocked", 2)).booleanValue());
        Emulator.set("gameMode", new Integer(0));
    }
}
