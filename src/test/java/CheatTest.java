import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cheat key sequences and the FPS counter (job 12) with a JAD that turns both on; a_ ends on the
 * results, b_ goes on from there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToTitle("src/test/resources/cheats.jad");
    }

    /** Presses the keys of Canvas key codes (49..57 are the digits 1..9). */
    static void type(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    static String firstTipLine() throws Exception {
        return (String) ((Vector) Emulator.get("messageLines")).elementAt(0);
    }

    /**
     * Job 12: the FPS counter is worked out every frame; on the title 7319 opens every track and
     * car and 9971 fixes the loading tip to the first, which UP steps on; in the race 1197 jumps
     * to the race's end.
     */
    @Test
    public void a_cheatSequencesAndFpsCounter() throws Exception {
        long frame = ((Long) Emulator.get("lastFrameTime")).longValue();
        assertTrue(System.currentTimeMillis() - frame < 1000);
        type(new int[]{55, 51, 49, 57});
        assertTrue(Game.cheatFlags[1]);
        boolean[] tracks = (boolean[]) Emulator.get("trackLocked");
        boolean[] cars = (boolean[]) Emulator.get("courseLocked");
        for (int i = 0; i < tracks.length; i++) {
            assertFalse(tracks[i]);
        }
        for (int i = 0; i < cars.length; i++) {
            assertFalse(cars[i]);
        }
        type(new int[]{57, 57, 55, 49});
        assertTrue(Game.cheatFlags[2]);
        String tip = ResourceCache.getString(468);
        String next = ResourceCache.getString(469);
        Emulator.pressUntil(Emulator.FIRE, 11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(6);
        assertTrue(tip.startsWith(firstTipLine()));
        Emulator.press(Emulator.UP);
        assertTrue(next.startsWith(firstTipLine()));
        Emulator.pressUntil(Emulator.FIRE, 2);
        RaceTest.waitState(2);
        type(new int[]{49, 49, 57, 55});
        RaceTest.waitResults();
        assertEquals(1, GameScene.playerIndex);
        assertTrue(GameScene.lapTimes[2] > 0);
    }

    /**
     * A sequence toggles its flag only on its own screen, and a key that fits no sequence at its
     * place starts the matching over.
     */
    @Test
    public void b_sequencesCountOnlyOnTheirScreen() throws Exception {
        type(new int[]{49, 49, 57, 55, 57, 57, 55, 49});
        assertFalse(Game.cheatFlags[0]);
        assertTrue(Game.cheatFlags[2]);
        Emulator.pressUntil(Emulator.FIRE, 24);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(5);
        type(new int[]{57, 57, 55, 53});
        assertTrue(Game.cheatFlags[2]);
        type(new int[]{57, 57, 55, 49});
        assertFalse(Game.cheatFlags[2]);
    }
}
