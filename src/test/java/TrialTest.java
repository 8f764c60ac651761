/*
 * Starts the game from game-trial.jad and checks the title menu in trial mode. Items 1, 2 and 3
 * have state -1, and Down from the first item jumps straight to item 6. Opening item 7 and
 * pressing the right soft key goes back to screen 5 with item 7 still selected. The left soft key
 * instead opens the trial URL and quits the game.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Trial mode: game-trial.jad names a trial page (NAMCO-TRIAL-HTML). Helpers are MenusTest's. */
public class TrialTest {
    @Test
    public void job9_trialDisablesItemsAndItsPageOpensTheUrlAndQuits() throws Exception {
        Emulator.startToTitle("game-trial.jad");
        MenuScreen title = MenusTest.menu("titleMenu");
        Vector ids = (Vector) Emulator.field(title, "itemIds");
        Vector states = (Vector) Emulator.field(title, "itemStates");
        int[] disabled = {1, 2, 3};
        for (int i = 0; i < disabled.length; i++) {
            // An item's state array sits at the same index in itemStates as its id in itemIds; its
            // first cell is -1 for a disabled item.
            assertEquals(-1, ((int[]) states.elementAt(ids.indexOf(new Integer(disabled[i]))))[0]);
        }
        // Down from the first item skips the disabled ones.
        MenusTest.settle();
        Emulator.press(Emulator.DOWN);
        // The selection changes on the game's thread, so the test polls for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.selected("titleMenu") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(6, Emulator.selected("titleMenu"));

        MenusTest.open("titleMenu", 7, 50);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(5);
        assertEquals(7, Emulator.selected("titleMenu"));
        MenusTest.open("titleMenu", 7, 50);
        Emulator.press(Emulator.LEFT_SOFT);
        MenusTest.waitUrl("http://localhost:8080/trial.html");
        MenusTest.waitQuit();
    }
}
