import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    /** App makes Game current; the first paint loads the texts and starts the splash (42). */
    @Test
    public void gameStartsOnItsSplash() throws Exception {
        Emulator.start("game.jad");
        assertEquals(Emulator.game, Display.getDisplay(App.instance).getCurrent());
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.screen() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(42, Emulator.screen());
    }
}
