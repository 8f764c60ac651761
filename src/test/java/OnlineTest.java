import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 5, online rankings: a name set in the online menu is carried by the upload after a race
 * with a new best time, and the track ranking then lists that time.
 */
public class OnlineTest {
    /** Canvas key codes of the digit keys 2..9 (multi-tap letters). */
    static final int K2 = 50, K4 = 52, K5 = 53, K6 = 54;

    @Test
    public void uploadedTimeIsListedInTheTrackRanking() throws Exception {
        Emulator.startToTitle("game.jad");
        login();
        // Player name (online item 3): J O H N by multi-tap.
        Emulator.choose("onlineMenu", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(36);
        keys(new int[] {K5, K6, K6, K6, K4, K4, K6, K6});
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(37);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(10);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);

        // Quick race, ended by the game's cheat once the countdown is over (set during the
        // countdown, the start puts the player back in the race and the finish runs again, which
        // then finds the time equal to the new best).
        Emulator.choose("titleMenu", 0);
        Emulator.pressUntil(Emulator.FIRE, 11);
        Emulator.press(Emulator.FIRE);
        Emulator.pressUntil(Emulator.FIRE, 2);
        long end = System.currentTimeMillis() + 20000;
        while (GameScene.raceClock < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Game.cheatFlags[0] = true;
        Emulator.pressUntil(Emulator.FIRE, 24);
        int time = GameScene.totalTime;

        // A new best time: upload is preselected; the name entry starts from the stored name.
        assertEquals(0, Emulator.selected("afterRaceMenu"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(35);
        assertEquals("JOHN", new String((char[]) Emulator.get("nameChars")).trim());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(38);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(24);
        Emulator.choose("afterRaceMenu", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(5);

        // Track ranking (online item 0) of the track just raced.
        login();
        assertEquals(0, Emulator.selected("onlineMenu"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(33);
        ScoreEntry[] list = (ScoreEntry[]) Emulator.get("rankingRecords");
        assertEquals(1, list.length);
        assertEquals(1, list[0].rank);
        assertEquals("JOHN", list[0].name.trim());
        assertEquals(time, list[0].score);
    }

    /** Title -> online (30) -> confirm -> waiting (31) -> online menu (10). */
    static void login() throws Exception {
        Emulator.choose("titleMenu", 3);
        Emulator.pressUntil(Emulator.FIRE, 30);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(10);
    }

    /**
     * Moves through one of Game's menus to the item id, turning back where the selection stops
     * (an end of the menu, or a press the title drops in its first frames).
     */
    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Emulator.press(codes[i]);
        }
    }
}
