/**
 * Joins the more-games screen to the game: the title menu shows its entry (id 6) when the screen
 * has a catalogue, and selecting the entry opens it on the host canvas. Closing it shows the
 * game again, on the title.
 */
public final class LicenseManager {

    public static final LicenseManager instance = new LicenseManager();

    /** The game, shown again when the screen closes. */
    Game game;
    private MoreGamesScreen screen;

    /** Called by the game's first-start loader. */
    public void register(Game game) {
        this.game = game;
        AppResources.display = new HostCanvas();
        screen = new MoreGamesScreen();
        AppResources.display.screen = screen;
    }

    /** Whether the more-games screen has a catalogue to show. */
    public boolean isAvailable(int feature) {
        return screen.isMoreGamesEnabled();
    }

    /** Starts the screen and shows it. */
    public void open() {
        screen.startScreen(null);
        AppResources.display.show(AppResources.display);
    }

    /** The language of the screen's texts: the game's own. */
    public String readLanguage() {
        return game.getLanguageCode();
    }
}
