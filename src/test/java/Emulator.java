import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the game (App) in MicroEmulator without a window, as the tests' player, and
 * drives Game with the key codes a phone sends. Each test class runs in a JVM of its own.
 */
final class Emulator {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Game game;

    /** Runs event on the display's event thread, between paints and keys, and waits for it. */
    static void onEvents(final Runnable event) throws Exception {
        final Vector done = new Vector();
        Display.getDisplay(App.instance).callSerially(new Runnable() {
            public void run() {
                event.run();
                done.addElement(event);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (done.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Starts App with the properties of jad and a record store kept in memory. */
    static Game start(String jad) throws Exception {
        final String[] args = {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "800", "480", "--propertiesjad", jad, "App"};
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        // Display is not asked before App has made its Game: MicroEmulator's Display.getDisplay
        // makes a Display when it finds none, without a lock, and one made by this thread while
        // startApp runs would leave the game on a Display that is never current.
        Field field = App.class.getDeclaredField("game");
        field.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (App.instance == null || field.get(App.instance) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("App never made its Game");
            }
            Thread.sleep(50);
        }
        Thread.sleep(500);
        game = (Game) field.get(App.instance);
        return game;
    }

    /** Starts the game and answers the first start: language 0, sound off, the title. */
    static Game startToTitle(String jad) throws Exception {
        start(jad);
        waitScreen(40);
        press(FIRE);
        waitScreen(41);
        press(RIGHT_SOFT);
        waitScreen(42);
        pressUntil(FIRE, 5);
        return game;
    }

    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses keyCode every half second until the screen is state (a splash takes a while). */
    static void pressUntil(int keyCode, int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " never became " + state);
            }
            press(keyCode);
            Thread.sleep(350);
        }
        waitScreen(state);
    }

    /** Game's current screen (screenState). */
    static int screen() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    static void waitScreen(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (screen() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " never became " + state);
            }
            Thread.sleep(50);
        }
        // The title drops every key for its first four frames.
        while (state == 5 && ((Integer) get("idleFrames")).intValue() < 4) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** A static or instance field of Game, whatever its access. */
    static Object get(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static void set(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    /** Calls a private method of Game without arguments. */
    static Object call(String name) throws Exception {
        Method method = Game.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(game);
    }

    /** A field of object, whatever its access. */
    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Moves the selection of one of Game's menus to item id with up and down. */
    static void choose(String menu, int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (selected(menu) != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no item " + id + " in " + menu);
            }
            Vector ids = (Vector) field(get(menu), "itemIds");
            int from = ids.indexOf(new Integer(selected(menu)));
            press(from < ids.indexOf(new Integer(id)) ? DOWN : UP);
            Thread.sleep(100);
        }
    }

    /** The selected id of one of Game's menus. */
    static int selected(String menu) throws Exception {
        return ((MenuScreen) get(menu)).getSelectedId();
    }
}
