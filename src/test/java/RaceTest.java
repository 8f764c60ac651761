import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Quick race (job 2) and its pause menu (job 11), from App's start with game.jad, and the rules
 * they rest on. The methods run in name order on one game: a_ ends in a replayed race, b_ to d_
 * go on in it, d_ ends on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToTitle("game.jad");
    }

    /** Waits until the player's car is in state (1 grid, 2 racing, 3 finished). */
    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (GameScene.player.getState() != state) {
            assertTrue("player state " + GameScene.player.getState(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Skips the wait after the finish with the left soft key and answers the award and unlock
     * popups until the results (14) show.
     */
    static void waitResults() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.screen() != 14) {
            assertTrue("screen " + Emulator.screen(), System.currentTimeMillis() < end);
            Player player = GameScene.player;
            if (Emulator.screen() == 2 && player != null && player.getState() == 3) {
                Emulator.press(Emulator.LEFT_SOFT);
            }
            if (Emulator.screen() == 19 || Emulator.screen() == 23) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(200);
        }
    }

    /** Nothing but one plain colour is drawn beside the race's 128x160 area. */
    static void assertPlainBesideTheRace() {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
        int[] pixels = screen.getRGB(0, 0, 800, 480, null, 0, 800);
        for (int i = 0; i < pixels.length; i++) {
            if (i % 800 >= 128 || i >= 160 * 800) {
                assertEquals("pixel " + i % 800 + "," + i / 800, pixels[799], pixels[i]);
            }
        }
    }

    /**
     * Job 2: course 1 with another colour (locked course 3 and track 1 can't be taken), the
     * countdown, the car speeding up through the gears, the race's end, the results with the
     * lap times, the best time kept for track 0 with its course, and replay from the after-race
     * menu.
     */
    @Test
    public void a_quickRaceFromTheChoicesToResultsAndReplay() throws Exception {
        Emulator.pressUntil(Emulator.FIRE, 11);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(12);
        int[] colours = (int[]) Emulator.get("courseColors");
        int colour = colours[1];
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, ((Integer) Emulator.get("courseIndex")).intValue());
        Emulator.press(Emulator.FIRE);
        assertEquals(12, Emulator.screen());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(11);
        assertEquals(1, ((Integer) Emulator.get("courseIndex")).intValue());
        assertEquals((colour + 1) % GameScene.paintTable.length, GameScene.carPaintRows[1]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(15);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(15, Emulator.screen());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(11);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(6);
        Emulator.pressUntil(Emulator.FIRE, 2);
        assertTrue(GameScene.raceClock < 0);
        waitState(2);
        Emulator.game.keyPressed(Emulator.UP);
        Thread.sleep(2000);
        Emulator.game.keyReleased(Emulator.UP);
        assertTrue(GameScene.player.speed > 0);
        assertTrue(GameScene.player.gear >= 2);
        Game.cheatFlags[0] = true;
        waitResults();
        int total = 0;
        String[][] rows = (String[][]) Emulator.get("resultRows");
        for (int lap = 0; lap < 3; lap++) {
            assertTrue(GameScene.lapTimes[lap] > 0);
            assertEquals(GameScene.formatTime(GameScene.lapTimes[lap]).toString(), rows[lap][1]);
            total += GameScene.lapTimes[lap];
        }
        assertEquals(total, GameScene.totalTime);
        int[][] best = (int[][]) Emulator.get("trackProgress");
        assertEquals(total, best[0][0]);
        assertEquals(1, best[0][1]);
        Emulator.pressUntil(Emulator.FIRE, 24);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.selected("afterRaceMenu"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(6);
        Emulator.pressUntil(Emulator.FIRE, 2);
        assertEquals(1, GameScene.player.getState());
        assertTrue(GameScene.raceClock < 0);
        assertEquals(0, GameScene.lapTimes[2]);
    }

    /**
     * The race keys through Game's queue: RIGHT and LEFT steer while held, DOWN brakes, FIRE
     * accelerates like UP, and the pause menu lets go of a key still held.
     */
    @Test
    public void b_keysDriveThePlayersCar() throws Exception {
        waitState(2);
        Player player = GameScene.player;
        Emulator.game.keyPressed(Emulator.UP);
        Thread.sleep(1500);
        int lateral = player.lateral;
        Emulator.game.keyPressed(Emulator.RIGHT);
        Thread.sleep(400);
        Emulator.game.keyReleased(Emulator.RIGHT);
        assertTrue(player.lateral > lateral + 30);
        lateral = player.lateral;
        Emulator.game.keyPressed(Emulator.LEFT);
        Thread.sleep(600);
        Emulator.game.keyReleased(Emulator.LEFT);
        assertTrue(player.lateral < lateral - 30);
        Emulator.game.keyReleased(Emulator.UP);
        int speed = player.speed;
        Emulator.game.keyPressed(Emulator.DOWN);
        Thread.sleep(300);
        Emulator.game.keyReleased(Emulator.DOWN);
        assertTrue(player.speed < speed - 5000);
        speed = player.speed;
        Emulator.game.keyPressed(Emulator.FIRE);
        Thread.sleep(400);
        assertTrue(player.speed > speed);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(2);
        speed = player.speed;
        Thread.sleep(400);
        assertTrue(player.speed < speed);
        Emulator.game.keyReleased(Emulator.FIRE);
    }

    /**
     * A rival blocked by the car ahead moves aside on its own side, even when that car sways
     * across the middle of the road (checked step by step while the race is paused).
     */
    @Test
    public void c_rivalPassesOnItsOwnSide() throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        java.lang.reflect.Field field = GameScene.class.getDeclaredField("rivals");
        field.setAccessible(true);
        Rival rival = ((Rival[]) field.get(null))[0];
        Player ahead = GameScene.player;
        rival.distance = 2000;
        rival.lateral = -300;
        rival.speed = 40000;
        ahead.distance = 2500;
        for (int step = 0; step < 20; step++) {
            ahead.lateral = (step & 1) == 0 ? 2 : -2;
            rival.update(ahead, ahead);
        }
        assertTrue(rival.lateral < -380);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(2);
    }

    /**
     * Job 11: continue goes on where the race stopped, options offer sound and vibration only,
     * restart goes back to the countdown, quit confirms and unloads the race for the title; the
     * pause menu and the restart's question are not left beside the race.
     */
    @Test
    public void d_pauseMenuContinueOptionsRestartQuit() throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        int clock = GameScene.raceClock;
        Thread.sleep(2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(2);
        assertTrue(GameScene.raceClock - clock < 1000);
        assertPlainBesideTheRace();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(20);
        assertEquals(1, Emulator.selected("settingsMenu"));
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.selected("settingsMenu"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(26);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(2);
        assertTrue(GameScene.raceClock < -6000);
        assertEquals(1, GameScene.player.getState());
        assertEquals(512, GameScene.player.distance);
        assertPlainBesideTheRace();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(13);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(5);
        assertNull(GameScene.player);
    }

    /**
     * A race's total becomes the track's best, with its course, only when the track has none
     * or the total is lower; newBestTime tells the results whether it did.
     */
    @Test
    public void e_bestTimeOnlyReplacedByALowerTotal() throws Exception {
        int[][] best = (int[][]) Emulator.get("trackProgress");
        Emulator.set("trackIndex", new Integer(2));
        Emulator.set("courseIndex", new Integer(4));
        best[2][0] = -1;
        GameScene.totalTime = 90000;
        Game.updateBestTime();
        assertEquals(90000, best[2][0]);
        assertEquals(4, best[2][1]);
        assertTrue(((Boolean) Emulator.get("newBestTime")).booleanValue());
        Emulator.set("courseIndex", new Integer(5));
        GameScene.totalTime = 90000;
        Game.updateBestTime();
        GameScene.totalTime = 95000;
        Game.updateBestTime();
        assertEquals(90000, best[2][0]);
        assertEquals(4, best[2][1]);
        assertFalse(((Boolean) Emulator.get("newBestTime")).booleanValue());
        GameScene.totalTime = 89990;
        Game.updateBestTime();
        assertEquals(89990, best[2][0]);
        assertEquals(5, best[2][1]);
    }

    /** Without Cheats-Enabled the title's unlock sequence does nothing. */
    @Test
    public void f_cheatSequencesNeedTheProperty() throws Exception {
        int[] keys = {55, 51, 49, 57};
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        assertFalse(Game.cheatFlags[1]);
        assertTrue(((boolean[]) Emulator.get("trackLocked"))[1]);
    }

    /**
     * A car frame scaled to half takes every second row, also when its width and height round
     * differently (3x10 to 1x5); the minimap samples a track of any length, 1000 included.
     */
    @Test
    public void g_scaledFrameRowsAndMinimapOfAnyLength() throws Exception {
        int[] rows = new int[30];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = 0xFF000000 | i / 3;
        }
        final Method scale = GameState.class.getDeclaredMethod("scaleImage", new Class[] {Image.class, int.class});
        scale.setAccessible(true);
        final Image source = Image.createRGBImage(rows, 3, 10, true);
        final int[] pixels = new int[5];
        // On the event thread, as the menus' paints share scaleImage's buffer, Game.framePixels.
        Emulator.onEvents(new Runnable() {
            public void run() {
                try {
                    Image half = (Image) scale.invoke(null, new Object[] {source, new Integer(512)});
                    half.getRGB(pixels, 0, 1, 0, 0, 1, 5);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        for (int i = 0; i < 5; i++) {
            assertEquals(0xFF000000 | 2 * i, pixels[i]);
        }

        TrackSegment.reset();
        TrackSegment.addSegment(new TrackSegment(1000, 0, 0));
        assertNotNull(TrackSegment.buildMinimap(0));
        assertNotNull(TrackSegment.getMapPosition(999));
        TrackSegment.reset();
    }
}
