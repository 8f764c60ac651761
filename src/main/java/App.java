/*
 * Entry point: startApp stores the instance for quit and AppResources.openUrl, creates the Game
 * canvas once, and shows it whenever the MIDlet starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas once and shows it.
 */
public final class App extends MIDlet {
    public static App instance;
    private Game game;

    protected void startApp() {
        instance = this;
        // startApp runs again after a pause, so the existing game is kept rather than rebuilt.
        if (game == null) {
            game = new Game();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.notifyDestroyed();
    }
}
