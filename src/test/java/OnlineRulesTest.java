import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the online screens rest on, driven through Game from the title: the list fetched at
 * login (best first, ten of them), the filters' '%' patterns, the error screen, the multi-tap
 * name entry and its more-than-3-characters rule. The methods share one emulator and run in name
 * order (the name entry, last, changes the player name the friends list depends on).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineRulesTest {
    @BeforeClass
    public static void startAndSendScores() throws Exception {
        Emulator.startToTitle("game.jad");
        // Other players' earlier uploads, sent while Game shows the title (it ignores the answers).
        Connection server = new Connection(Emulator.game);
        server.login();
        idle(server);
        // Eleven Harbour Classic times (Track7), 100 s .. 110 s in a shuffled order.
        for (int i = 1; i <= 11; i++) {
            send(server, "P" + i, "Track7/Zephra3", 100000 + i * 7 % 11 * 1000);
        }
        send(server, "DAVID", "Track3/Kestro3", 80000);
        send(server, "BRUNO", "Track2/Kestro3", 90000);
        send(server, "CLARA", "Track2/Zephra3", 99000);
        // The last name sent stays the player name: ALICE.
        send(server, "ALICE", "Track2/Zephra3", 95000);
    }

    /** A failed request shows the error screen (32); confirm returns to where it came from. */
    @Test
    public void failuresShowTheErrorScreenAndReturn() throws Exception {
        Emulator.choose("titleMenu", 3);
        Emulator.pressUntil(Emulator.FIRE, 30);
        fail(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(5);
        assertEquals(3, Emulator.selected("titleMenu"));

        OnlineTest.login();
        Emulator.choose("onlineMenu", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(34);
        fail(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(10);
        assertEquals(1, Emulator.selected("onlineMenu"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
    }

    /** Car, track and list options pick the scores by their paths and names, best first. */
    @Test
    public void filtersListTheMatchingScoresBestFirst() throws Exception {
        OnlineTest.login();
        Emulator.choose("onlineMenu", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(34);
        // Track option 1 asks for "Track2/%".
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertList(new String[] {"BRUNO", "ALICE", "CLARA"}, new int[] {90000, 95000, 99000});
        // Car option 1 (Zephra) asks for "Track2/Zephra%", option 3 (Kestro) for "Track2/Kestro%".
        Emulator.press(Emulator.RIGHT);
        assertList(new String[] {"ALICE", "CLARA"}, new int[] {95000, 99000});
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertList(new String[] {"BRUNO"}, new int[] {90000});
        // Friends (list option 1): everyone's but the player's (ALICE) on Track2, any car.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertList(new String[] {"BRUNO", "CLARA"}, new int[] {90000, 99000});

        // With the friends list still chosen, the track ranking (item 0, track 0 with a best time)
        // of a track nobody sent a time for is an empty table, not the no-friends message.
        int[][] progress = (int[][]) Emulator.get("trackProgress");
        progress[0][0] = 100000;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(10);
        Emulator.choose("onlineMenu", 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(33);
        assertEquals(0, ((ScoreEntry[]) Emulator.get("rankingRecords")).length);
        progress[0][0] = -1;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(10);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
    }

    /**
     * Login fetches the best ten Track7 times, best first, even after a login cut short by back
     * between its two steps; the online menu's item 2 lists them.
     */
    @Test
    public void loginKeepsTheClassicTopTenAfterALoginCutShort() throws Exception {
        Emulator.choose("titleMenu", 3);
        Emulator.pressUntil(Emulator.FIRE, 30);
        Emulator.press(Emulator.LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        while (!((Boolean) Emulator.get("confirmPending")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);

        OnlineTest.login();
        ScoreEntry[] top = (ScoreEntry[]) Emulator.get("savedRecords");
        assertEquals(10, top.length);
        for (int i = 0; i < 10; i++) {
            assertEquals(i + 1, top[i].rank);
            assertEquals(100000 + i * 1000, top[i].score);
        }
        assertEquals("P11", top[0].name.trim());
        Emulator.choose("onlineMenu", 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(33);
        assertEquals(top, Emulator.get("rankingRecords"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(10);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
    }

    /**
     * Player name (online item 3): delete, multi-tap cycling, a new cell for another digit or
     * after two seconds; confirm is refused with 3 characters and stores 4 or more.
     */
    @Test
    public void nameEntryTypesByMultiTapAndNeedsFourCharacters() throws Exception {
        OnlineTest.login();
        Emulator.choose("onlineMenu", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(36);
        assertEquals("ALICE", name());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("ALI", name());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(36, Emulator.screen());

        OnlineTest.keys(new int[] {OnlineTest.K2, OnlineTest.K2, OnlineTest.K5});
        assertEquals("ALIBJ", name());
        OnlineTest.keys(new int[] {OnlineTest.K2, OnlineTest.K2, OnlineTest.K2, OnlineTest.K2, OnlineTest.K2});
        assertEquals("ALIBJA", name());
        Thread.sleep(2300);
        Emulator.press(OnlineTest.K2);
        assertEquals("ALIBJAA", name());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(37);
        assertEquals("ALIBJAA   ", ((Connection) Emulator.get("storeSession")).getPlayerName());
    }

    static String name() throws Exception {
        return new String((char[]) Emulator.get("nameChars")).trim();
    }

    /** Shows the filter's list (34 -> 31 -> 33), checks it and goes back to the filters. */
    static void assertList(String[] names, int[] times) throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(33);
        ScoreEntry[] list = (ScoreEntry[]) Emulator.get("rankingRecords");
        assertEquals(names.length, list.length);
        for (int i = 0; i < list.length; i++) {
            assertEquals(i + 1, list[i].rank);
            assertEquals(names[i], list[i].name.trim());
            assertEquals(times[i], list[i].score);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(34);
    }

    /** Presses key, which sends a request, and answers it with a failure as a server would. */
    static void fail(int key) throws Exception {
        Emulator.game.keyPressed(key);
        Emulator.game.keyReleased(key);
        while (Emulator.screen() != 31) {
            Thread.sleep(5);
        }
        Game.onRequestResult(2);
        Emulator.waitScreen(32);
    }

    static void send(Connection server, String name, String path, int time) throws Exception {
        server.setPlayerName(name);
        server.submitScore(time, path, "param");
        idle(server);
    }

    static void idle(Connection server) throws Exception {
        while (server.isBusy()) {
            Thread.sleep(10);
        }
    }
}
