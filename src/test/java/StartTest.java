import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** App makes Game current; the first paint loads the texts and starts the splash (42). */
    @Test
    public void a_gameStartsOnItsSplash() throws Exception {
        Emulator.start("game.jad");
        assertEquals(Emulator.game, Display.getDisplay(App.instance).getCurrent());
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.screen() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(42, Emulator.screen());
    }

    /**
     * The resource rules as the first start uses them: groups cover both ends of their range, a
     * release of a few ids of a group (the menu's masks) keeps the rest once committed, a
     * language change reloads the texts, and the splash after it is opaque.
     */
    @Test
    public void b_resourcesAsTheFirstStartLoadsThem() throws Exception {
        Emulator.waitScreen(40);
        assertEquals("/tracks/1.bin", ResourceCache.getString(352));
        assertEquals("", ResourceCache.getString(564));
        assertEquals("Main menu", ResourceCache.getString(372));
        assertNotNull(ResourceCache.getImage(7));
        assertNotNull(ResourceCache.getImage(16));
        assertNull(ResourceCache.getImage(17));
        assertNotNull(ResourceCache.getImage(29));
        assertNotNull(ResourceCache.getImage(56));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(41);
        // The splash after the sound prompt is opaque, so its black key prompt shows and blinks.
        int[] splash = new int[128 * 160];
        ResourceCache.getImage(21).getRGB(splash, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < splash.length; i++) {
            assertEquals(0xFF, splash[i] >>> 24);
        }
        assertEquals("Menu principal", ResourceCache.getString(372));
        assertEquals("/tracks/1.bin", ResourceCache.getString(352));
    }
}
