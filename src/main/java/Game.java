/*
 * Runs the whole game on one full-screen canvas as a state machine keyed by screenState. paint
 * draws the current screen, lets it consume the Integer codes that the key and pointer callbacks
 * queued in pendingKeys, and then calls repaint, so paint is the game loop. Slow work runs through
 * run on a new thread: first start, race start, post-race accounting, language change and leaving
 * a race. That thread raises loadSteps while the paint side animates a bar and moves on once
 * progressTarget is reached. Best times, counters, unlocks, paint colours and the language sit in
 * static fields that saveProgress writes as one record and loadProgress reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game.
 *
 * <p>Drives the loading screens, all menus, the race screen, award popups and
 * the online score screens, and persists progress in a record store.</p>
 */
public final class Game extends Canvas implements Drawable, Runnable {
    /**
     * The single canvas, set by the constructor. run is an instance method, so static code that
     * must start a loader thread passes this object to new Thread, as finishRace and the quit-race
     * confirmation do.
     */
    private static Game instance;
    /** Whether cheat features are enabled via app properties. */
    private static boolean cheatsEnabled;
    /** Placeholder shown where no best time exists. */
    public static String blankText = "--'--\"--";
    /**
     * Whether the loading background draws its backdrop and the bar its status text; set by
     * beginLoading.
     */
    private static boolean showBackdrop;
    private static boolean showStatus;
    /**
     * Text under the loading bar while showStatus is set. beginLoading and prepareRaceLoading set
     * it to string 539, and drawLoadingScreen sets it to null once a load completes. It is public,
     * so code outside this class can read it.
     */
    public static String statusText;
    /**
     * Current screen number. paint dispatches on it, run reads it when the thread starts to choose
     * its job, and onRequestResult, pauseGame and resumeGame test it. Changes go through
     * setScreen, except in finishRace, which assigns it directly so that queued keys survive.
     */
    private static int screenState = 0;
    /**
     * Index 0..6 into languageCodes and into the language names 435..441, or -1 while no language
     * has been chosen. drawLoadingScreen asks for a language when it is -1. saveProgress stores it
     * as the last int of the record, and getLanguageCode must not run while it is -1.
     */
    private static int languageIndex = -1;
    /**
     * 0 after title item 0, 1 after title item 1, which opens the level list. In mode 1 the level
     * tables decide which tracks and courses may be picked, which value scoreFor passes to the
     * race and whether a race can unlock rewards. Mode 0 uses the saved free selection.
     */
    private static int gameMode;
    /**
     * Input queue shared by the event callbacks, which append Integer codes, and the draw methods,
     * which remove codes from the front during paint. The low bits of a code hold the mapped key.
     * 0x100 marks a press, 0x200 a release, 0x400 a repeat and 0x800 a second press within 500 ms.
     * 0x1000 is the pause signal, 0x4000 a touch zone hit and 0x80FF a drag step.
     */
    private static Vector pendingKeys = new Vector();
    /** Shared ARGB buffer of screen size. */
    public static int[] framePixels;
    /** Pointer drag distance in pixels, consumed by MenuScreen with key 0x80FF (33023). */
    public static int scrollDelta;
    /**
     * Touch zones {x, y, width, height, code} registered by the menu being drawn; see
     * pointerReleased.
     */
    private static Vector touchZones = new Vector();
    /**
     * Last y seen by pointerPressed or pointerDragged, so each drag event adds only the movement
     * since the previous event to scrollDelta.
     */
    private static int pointerY;
    /**
     * Pause menu used by the race paths. drawRace and resumeGame call selectItemById(0) on it
     * before showing screen 4, so buildPauseMenu has to have run before a race is played. Job 28
     * sets it to null when the race is abandoned.
     */
    private static MenuScreen pauseMenu;
    /**
     * Restart confirmation opened from pause item 1 and shown as screen 26. drawRestartConfirm
     * sets it to null on either answer.
     */
    private static MenuScreen restartMenu;
    /**
     * Title menu. buildTitleMenu builds it fresh whenever the title is shown, and it is set to
     * null when a title item leads to another screen.
     */
    private MenuScreen titleMenu;

    static {
        // Cheats start off. The constructor turns them on only when the Cheats-Enabled property
        // reads TRUE, in any letter case.
        cheatsEnabled = false;
    }

    /** Loading progress step count. */
    public static int loadSteps;
    /**
     * Bar position actually shown; it chases loadSteps one step per frame until both reach
     * progressTarget.
     */
    private static int shownProgress;
    /**
     * Step count at which a load counts as complete. Callers set it after beginLoading or
     * prepareRaceLoading: 12 for first start and race end, 100 for race start, 10 for a language
     * change and 30 for leaving a race.
     */
    private static int progressTarget;
    /**
     * Tip text for the race loading screen, wrapped to 110 pixels. The first-start job creates it
     * and prepareRaceLoading refills it. drawRaceLoading shows it page by page and empties it when
     * the race begins.
     */
    private static Vector messageLines;
    /**
     * Help topic list, screen 7. Leaving the title for help builds it.
     */
    private MenuScreen helpMenu;
    /**
     * Text of one help topic, screen 8, built by drawHelpMenu for the chosen item.
     */
    private MenuScreen helpTextMenu;
    /**
     * Exit confirmation, screen 9, with item 0 quitting and item 1 returning to the title.
     */
    private MenuScreen exitMenu;
    /**
     * Online menu, screen 10. buildOnlineMenu rebuilds it every time the screen is entered, so its
     * items follow the current records and flags.
     */
    private MenuScreen onlineMenu;
    /**
     * Track detail menu, screen 11. It shows the chosen course and track and leads to the race or
     * to either picker.
     */
    private MenuScreen detailMenu;
    /** Last selected course per level. */
    private static int[] savedLevelCourse;
    /**
     * In level mode, the track the detail screen opens on. Choosing a level sets it to the first
     * track not yet cleared, or to the first track when all are cleared. The track picker
     * overwrites it on confirm.
     */
    private static int nextLevelTrack = 0;
    /**
     * Course chosen in mode 0. buildDetailMenu restores it, the course picker updates it on
     * confirm, and the track picker may replace it when the new track bars it.
     */
    private static int savedCourse = 0;
    /**
     * Track row chosen in mode 0, restored by buildDetailMenu and updated by the track picker when
     * it commits.
     */
    private static int savedTrack = 0;
    /** Selected course index. */
    private static int courseIndex;
    /** Selected track index. */
    private static int trackIndex;
    /**
     * Level list, screen 22. The menu has no items; drawLevelSelect draws the panel of the
     * selected level over it.
     */
    private MenuScreen levelMenu;
    /**
     * Six lines for the level panel: difficulty, a heading, then two lines for each of up to two
     * track names. An entry is an empty string when a name fits on one line or when there is no
     * second track.
     */
    private String[] levelInfoLines;
    /**
     * Pairs of ints read from resource 334, one pair per track row except the last, filled by
     * loadLevelSelect.
     */
    private int[][] rankTable;
    /**
     * 92 x 25 ARGB gradient built by loadLevelSelect and released together with the level list.
     */
    private int[] shadowBuffer;
    /** Pixel buffer for locked/dim overlays. */
    private int[] pixelBuffer;
    /** Level shown in the level list. */
    private static int levelSelection;
    /**
     * Level being played in mode 1. scoreFor, isCourseBarred, isTrackLocked, buildAfterRaceMenu,
     * drawTrackPicker and unlockRewards index the level tables with it.
     */
    private static int playedLevel;
    /**
     * Course picker, screen 12, opened from detail item 1.
     */
    private MenuScreen coursePickerMenu;
    /** Cached stats array for the selected course. */
    private static int[] courseStats;
    /**
     * Course group text, such as string 417 followed by the group number, built by
     * loadCoursePreview and drawn by the picker.
     */
    private String courseGroup;
    /**
     * Difficulty line: string 418 followed by one of 526, 527 or 528 chosen by entry 6 of the
     * course data.
     */
    private String courseDifficulty;
    /**
     * Detail line: string 419, entry 0 of the course data shifted right by 10 bits, and unit
     * string 416.
     */
    private String courseDetail;
    /**
     * Set to -1 or 1 by a left or right step, which shifts the matching arrow image by one pixel.
     * Each drawing frame moves it one step back toward 0.
     */
    private int scrollOffset;
    /**
     * Course index at the moment the course picker opened. Back restores it.
     */
    private int savedCourseChoice;
    /**
     * Course image tinted with the course's colour index, rebuilt by loadCoursePreview on every
     * change of course or colour.
     */
    private Image courseImage;
    /**
     * Per-course colour index edited in the course preview; copied to and from
     * GameScene.carPaintRows.
     */
    private static int[] courseColors;
    /**
     * Track picker, screen 15, opened from detail item 2.
     */
    private MenuScreen trackPickerMenu;
    /**
     * Track row at the moment the track picker opened. Back restores it.
     */
    private int savedTrackChoice;
    /**
     * Quit-race confirmation, screen 13, opened from pause item 3.
     */
    private MenuScreen quitRaceMenu;
    /**
     * Results screen 14, built by prepareResults together with resultLabel and resultRows.
     */
    private static MenuScreen resultMenu;
    /**
     * Course group and course name shown as the first line of the results panel.
     */
    private static String resultLabel;
    /**
     * Four rows of {label, time, points}: rows 0..2 for the lap times and row 3 for the team
     * total.
     */
    private static String[][] resultRows;
    /** True when the last race set a new best time. */
    private static boolean newBestTime;
    /**
     * Track length taken by job 25 before the race resources are released. prepareResults and
     * distance counter 2 both use it.
     */
    private static int trackLength;
    /** Timing and stage of the results reveal animation. */
    private static long resultStartTime;
    /**
     * Reveal stage of the results screen, from -1 (the first 1000 ms pause) up to 11 (finished).
     */
    private static int resultStage;
    /**
     * Visibility of the blinking new-record label. It flips every resultTimings[11] ms once the
     * reveal has finished.
     */
    private static boolean resultBlink;
    /**
     * Milliseconds each reveal stage lasts, indexed by resultStage. Entry 6 also sets how long the
     * separator line takes to grow.
     */
    private static final int[] resultTimings = {50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500};
    /**
     * Menu after the results, screen 24, built by buildAfterRaceMenu.
     */
    private MenuScreen afterRaceMenu;
    /**
     * Records submenu, screen 16, leading to the best times and the achievements.
     */
    private MenuScreen recordsMenu;
    /**
     * Best times list, screen 17.
     */
    private MenuScreen bestTimesMenu;
    /**
     * Login prompt, screen 30, opened from title item 3.
     */
    private MenuScreen loginMenu;
    /**
     * Key receiver for the wait screen 31. setShowAlt creates it empty, and drawWaitScreen passes
     * queued keys to it.
     */
    private MenuScreen dialogMenu;
    /**
     * Selects the wait caption: string 540 when true, as for a score upload, and 503 otherwise.
     */
    private boolean showAlt = false;
    /**
     * Error dialog, screen 32, shown after a failed server request.
     */
    private MenuScreen errorMenu;
    /**
     * Ranking list, screen 33. buildRankingList builds it and drawRankingList draws the rows.
     */
    private MenuScreen rankingListMenu;
    /**
     * Message screen 39 for a friends list that came back empty.
     */
    private MenuScreen emptyListMenu;
    /**
     * Sort and filter options, screen 34.
     */
    private MenuScreen sortMenu;
    /**
     * The three sort-menu choices packed into one int. Bits 0..7 hold the name filter index into
     * sortLabelIds, bits 8..15 the track row and bits 16..23 the category index into
     * scoreListTypes. For example, filter 3, track 2 and category 0 give 0x000203.
     */
    private int sortSelection = 0;
    /**
     * trackTable row whose name heads the ranking list.
     */
    private int rankingTrack = 0;
    /**
     * Server list type per sort category: 0 for scores, 2 for friends. It is parallel to
     * scoreListLabels, and both are built from the NAMCO-HISCORE-VIEW property.
     */
    private Vector scoreListTypes;
    /**
     * Label string id per sort category, in the same order as scoreListTypes.
     */
    private Vector scoreListLabels;
    /**
     * Set when the property lists friends. It adds online item 3 and widens the range of loading
     * tips to 480.
     */
    private static boolean friendsAvailable = false;
    /**
     * Pixel offset into the ranking list. It moves in steps of one row height and stays within
     * 0..maxScroll.
     */
    private int scrollPosition = 0;
    /**
     * String ids of the name filters. Index 0 means no filter and sends %; any other index sends
     * its string followed by %.
     */
    private static final int[] sortLabelIds = {548, 388, 389, 387, 390, 392, 391, 393, 394, 395};
    /**
     * Name entry before a score upload, screen 35.
     */
    private MenuScreen nameEntryMenu;
    /** Editable name buffer (10 chars) and cursor. */
    private char[] nameChars = null;
    /**
     * Cell 0..9 of nameChars that the next typed character goes into.
     */
    private int nameCursor = 0;
    /** Cursor/caret state for multi-tap text entry. */
    private boolean cursorMoved = false;
    /**
     * Press code (267..276) of the last digit key, or -1 before the first digit. handleNameKey
     * uses it to tell a repeated tap from a new key.
     */
    private int lastKey = -1;
    /**
     * Position of the character being cycled within its keypadChars entry, or -1 when no character
     * is pending.
     */
    private int charIndex = -1;
    /**
     * Cursor blink state, flipped every 500 ms by updateCursor.
     */
    private boolean cursorBlink = false;
    /**
     * Time of the last digit press. After 2000 ms without input, updateCursor commits the pending
     * character.
     */
    private long lastKeyTime = 0L;
    /**
     * Multi-tap letters per digit key 0..9. Repeated taps of one key cycle through its string: key
     * 7 gives P, Q, R, S, 7 and then P again.
     */
    private String[] keypadChars = {"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    /**
     * Which request the wait screen is waiting for and where back or an error returns to. 655360
     * is 10 << 16 with 0 in the low half. The error and ranking screens reselect that low half as
     * the online menu item.
     */
    private int pendingState;
    /**
     * True while the second step of a login is outstanding, after the first step reported success.
     */
    private boolean confirmPending = false;
    /**
     * Records returned by the follow-up request after login. The first entry's name heads the
     * online menu, and online item 2 shows the list.
     */
    private ScoreEntry[] savedRecords = null;
    /** Score list currently displayed. */
    private ScoreEntry[] rankingRecords = null;
    /**
     * Confirmation after a name was stored, screen 37, which shows the name and the session code.
     */
    private MenuScreen nameSavedMenu;
    /**
     * Name prompt from online item 3, screen 36.
     */
    private MenuScreen namePromptMenu;
    /**
     * Upload confirmation, screen 38.
     */
    private MenuScreen scoreSaveMenu;
    /**
     * Language list, screen 40. Job 27 sets it to null after the switch.
     */
    private MenuScreen languageMenu;
    /** Screen to return to after the language choice. */
    private int choiceReturnScreen;
    /**
     * Language codes allowed by NAMCO-LANG-PACK, or null when all seven are allowed.
     */
    private Vector enabledLanguages;
    /**
     * The seven language codes read from strings 358..364 on the first paint, in the same order as
     * languageIndex.
     */
    private Vector languageCodes;
    /**
     * Sound question on first start, screen 41.
     */
    private MenuScreen soundMenu;
    /**
     * Timestamp shared by the splash phases and the blinking cursor of name entry. setTransition
     * sets it to -1, which marks a splash that has not started yet.
     */
    private long screenTimer = -1L;
    /** Splash image id, which screen 43 also dispatches on when the splash ends. */
    private int transitionImageId = -1;
    /** True when the splash waits for a key press. */
    private boolean skipAllowed = false;
    /** Fade colour of the splash. */
    private int transitionFadeColor;
    /** Background colour of the splash. */
    private int transitionColor = 0;
    /** Splash phase: fade in, hold, fade out, done. */
    private byte transitionPhase = -1;
    /**
     * Splash image, fetched by setTransition. Screen 43 sets it to null when splash 21 ends.
     */
    private Image transitionImage = null;
    /** Trial mode flag. */
    private boolean trialMode = false;
    /**
     * Trial page address from NAMCO-TRIAL-HTML. A non-empty value turns trialMode on, and
     * drawTermsMenu opens it.
     */
    private String trialHtmlUrl;
    /**
     * Trial terms screen 50, opened from title item 7 or after a race in trial mode.
     */
    private MenuScreen termsMenu;
    /**
     * Popup/Reward overlay state.
     */
    private static MenuScreen popupMenu;
    /**
     * Text lines of the current popup, reused by achievement rows, unlock popups and award popups.
     * Each user clears it first.
     */
    private static Vector popupLines = new Vector();
    /**
     * Unlock popup, screen 23. Job 25 creates it when unlocks are pending.
     */
    private static MenuScreen unlockPopupMenu;
    /**
     * Image of the unlocked item, loaded by prepareUnlockPopup.
     */
    private static Image rewardImage;
    /**
     * Corner badge for course rewards in groups 1 and 2. A non-null badge also selects the
     * row-by-row slide-in in drawUnlockPopup.
     */
    private static Image rewardBadge;
    /**
     * 20 while a course reward popup waits for its slide-in and 0 once the slide has finished or
     * was skipped. Confirm is refused while it is non-zero.
     */
    private static int slideInPending;
    /** Per-row slide offsets for the reward image. */
    private static int[] rowOffsets;
    /**
     * Settings, screen 20.
     */
    private static MenuScreen settingsMenu;
    /**
     * Screen that back leaves settings for: 5 for the title or 4 for the pause menu.
     */
    private int returnScreen;
    /**
     * Reset confirmation, screen 21, reachable only from the title's settings.
     */
    private MenuScreen resetConfirmMenu;
    /**
     * One row per track: column 1 is its image, 4 its name string, 5 its title image. Row 6 equals
     * row 0 except column 4 (413), which isCourseBarred and the summary screens treat specially.
     */
    public static int[][] trackTable = {{352, 322, -2048, 171520, 407, 328}, {353, 323, 1024, 203776, 408, 329},
            {354, 324, -1024, 325120, 409, 330}, {355, 325, -2048, 265216, 410, 331},
            {356, 326, -2048, 170496, 411, 332}, {357, 327, -2048, 180224, 412, 333},
            {352, 322, -2048, 171520, 413, 328}};
    /**
     * Lock flag per course, indexed like GameState.frameDataA. It is saved with progress, and the
     * picker refuses locked courses.
     */
    private static boolean[] courseLocked;
    /**
     * Courses unlocked by the first clear of a level's track, indexed [level][track slot]. Level
     * 0, slot 0 unlocks courses 3, 4 and 5.
     */
    private static int[][][] rewardCourses = {{{3, 4, 5}}, {{6}, {7}}, {{8}, {9, 10, 11}}, {{12, 15}, {16}}, {{17, 13}, {14}}};
    /**
     * Lock flag per trackTable row for mode 0, saved with progress.
     */
    private static boolean[] trackLocked;
    /**
     * Track rows unlocked by the first clear of a level's track, indexed like rewardCourses. An
     * empty array unlocks nothing.
     */
    private static int[][][] rewardTracks = {{{6}}, {{1}, {2}}, {{3}, new int[0]}, {new int[0], {4}}, {new int[0], {5}}};
    /**
     * Track rows of each level in play order. Level 1 plays track 1 and then track 2.
     */
    private static int[][] levelTracks = {{0}, {1, 2}, {3, 1}, {3, 4}, {2, 5}};
    /**
     * Per level and track slot, the value that scoreFor scales for GameScene.startRace.
     */
    private static int[][] levelScores = {{-10}, {-10, -10}, {-10, -10}, {-5, -5}, {-5, -5}};
    /**
     * 1..3 per level; limits the courses isCourseBarred lets through.
     */
    private static int[] levelDifficulty = {3, 2, 2, 1, 1};
    /**
     * Highest level open in the list. It can reach levelTracks.length after the last level is
     * cleared, so code that indexes with it clamps it first.
     */
    private static int unlockedLevel;
    /**
     * Number of each level's tracks cleared in slot order, from 0 up to the track count. Slot k
     * counts as cleared when the value is greater than k.
     */
    private static int[] levelClears;
    /**
     * Per track row: {best total time or -1 for none, course index that set it}.
     */
    private static int[][] trackProgress = new int[trackTable.length][2];
    /**
     * Lifetime counters behind the achievements. 0 counts races with no hits, 1 races ending with
     * playerIndex 1, 2 the summed track length, 3 the summed misses, 4 races ended through job 25,
     * 5 courses unlocked and 6 tracks unlocked.
     */
    private static int[] progressCounters = new int[7];
    /**
     * Award popups queued by job 25 and unlockRewards as {image id, string id}. The first element
     * is the one on screen.
     */
    private static Vector pendingAwards = new Vector();
    /**
     * {type, index} unlock popups; see prepareUnlockPopup.
     */
    private static Vector pendingPopups = new Vector();
    /**
     * Score server session. It is created on demand and is closed and set to null when an online
     * flow ends with back or an error.
     */
    private static Connection storeSession = null;
    /** Result code reported by the score server while waiting. */
    private static int requestResult = -1;
    /** Index of the shown loading tip. */
    private static int tipIndex = 0;
    /**
     * Cheat flags toggled by key sequences.
     */
    public static boolean[] cheatFlags = new boolean[3];
    /**
     * Position within the cheat key sequence.
     */
    private static int cheatKeyIndex = 0;
    /**
     * Raw key codes of digit keys, compared before mapping.
     */
    private static final int[][] cheatSequences = {
            {Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7},
            {Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM9},
            {Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM1}
    };
    /**
     * Set by pauseGame and cleared by resumeGame, so repeated hide or show events are handled
     * once.
     */
    private static boolean paused = false;
    /**
     * Stops paint from running inside itself. A call that arrives while a frame is drawn returns
     * at once.
     */
    private static boolean painting = false;
    /** The screen the last paint drew; a change clears the whole 800x480 screen once. */
    private static int paintedScreen = -1;
    /**
     * Time at which job 6 finished. drawRaceLoading times the blinking start label from it.
     */
    private static long raceLoadStart;
    /**
     * Start time of the current tip page on the race loading screen.
     */
    private static long messagePageStart;
    /**
     * Index of the tip page shown.
     */
    private static int messagePage;
    /**
     * Frames since the last setScreen. The title ignores keys during its first four frames.
     */
    private static int idleFrames;
    /**
     * Screen that job 25 hands over to when loading ends: 23 for unlocks, 19 for awards or 14 for
     * results.
     */
    private static int nextScreen;
    /**
     * Set when the canvas is shown again. The next paint resumes the game, picks the music and
     * clears it.
     */
    public static boolean needsRefresh;
    /**
     * Time of the previous frame, used by the FPS readout.
     */
    private static long lastFrameTime;
    private static boolean showFps = false;
    /**
     * Pairs of (raw key code, mapped code), checked first by mapKey. Codes -5, -6, -7, -8 and -10
     * map to 5, 6, 7, 8 and 10, and the digit, star and pound keys map to 11..22. A press of
     * KEY_NUM5 is therefore queued as 0x100 | 16 = 272.
     */
    private static final int[] keyMap = {
            -5, 5, -6, 6, -7, 7, -8, 8, -10, 10,
            Canvas.KEY_NUM0, 11, Canvas.KEY_NUM1, 12, Canvas.KEY_NUM2, 13, Canvas.KEY_NUM3, 14, Canvas.KEY_NUM4, 15,
            Canvas.KEY_NUM5, 16, Canvas.KEY_NUM6, 17, Canvas.KEY_NUM7, 18, Canvas.KEY_NUM8, 19, Canvas.KEY_NUM9, 20,
            Canvas.KEY_STAR, 21, Canvas.KEY_POUND, 22
    };
    /**
     * Pairs of (Canvas game action, mapped code), used only for keys not found in keyMap. LEFT,
     * RIGHT, UP, DOWN and FIRE become 1..5.
     */
    private static final int[] gameActionMap = {Canvas.LEFT, 1, Canvas.RIGHT, 2, Canvas.UP, 3, Canvas.DOWN, 4, Canvas.FIRE, 5};
    /**
     * Pairs of (game action, code), queued as a second event next to the keyMap code. FIRE becomes
     * 132, so its press arrives as 388. Confirm checks therefore test 388 together with 262.
     */
    private static final int[] actionCodeMap = {Canvas.LEFT, 128, Canvas.RIGHT, 129, Canvas.UP, 130, Canvas.DOWN, 131, Canvas.FIRE, 132};
    /**
     * Raw code of the previous press, compared in keyPressed to detect a quick second press.
     */
    private int lastKeyCode;
    /**
     * Time of the previous press. A second press of the same raw key within 500 ms adds an extra
     * event.
     */
    private long lastKeyPressTime;

    /**
     * Publishes the instance, switches to full-screen mode and reads two optional application
     * properties. A missing or empty value leaves that feature off.
     */
    public Game() {
        instance = this;
        setFullScreenMode(true);
        String prop = null;
        if ((prop = App.instance.getAppProperty("Cheats-Enabled")) != null &&
                prop != "") {
            cheatsEnabled = "TRUE".equals(prop.toUpperCase());
        }
        prop = null;
        if ((prop = App.instance.getAppProperty("FPS-Enabled")) != null &&
                prop != "") {
            showFps = "TRUE".equals(prop.toUpperCase());
        }
    }

    /**
     * Loader run on a new thread; screenState at start picks the job. Each job raises loadSteps
     * as it goes and finally sets it to progressTarget, which the paint side takes as completion. Job
     * 1 is the first start, 6 the race start, 25 the post-race work, 27 the language change and 28
     * the return to the title.
     */
    public final void run() {
        switch (screenState) {
            case 1: {
                Game loader = this;
                // Sound is initialised first. The remaining steps raise loadSteps one by one, so
                // the bar advances while properties, progress, fonts, images and menu assets load.
                Sound.init();
                String hiScoreProp = App.instance.getAppProperty("NAMCO-HISCORE-VIEW");
                Game dev = loader;
                int segStart = 0;
                int segEnd = 0;
                String segment = null;
                dev.scoreListTypes = new Vector();
                dev.scoreListLabels = new Vector();
                // The high-score view property is a comma list. "scores" is inserted at the front
                // so its list type 0 is always category 0; "friends" is appended as type 2.
                // scoreListTypes and scoreListLabels stay parallel and are indexed by the category option of
                // the sort menu. Unknown or empty segments add nothing, and a repeated word is
                // added twice. An empty property skips the loop, because segEnd already equals its
                // length.
                if (hiScoreProp != null) {
                    while (segEnd != hiScoreProp.length()) {
                        segEnd = hiScoreProp.indexOf(",", segStart);
                        if (segEnd == -1) {
                            segEnd = hiScoreProp.length();
                        }
                        segment = hiScoreProp.substring(segStart, segEnd).trim();
                        if (segment.equals("scores")) {
                            dev.scoreListTypes.insertElementAt(new Integer(0), 0);
                            dev.scoreListLabels.insertElementAt(new Integer(543), 0);
                        }
                        if (segment.equals("friends")) {
                            dev.scoreListTypes.addElement(new Integer(2));
                            dev.scoreListLabels.addElement(new Integer(542));
                            friendsAvailable = true;
                        }
                        segStart = segEnd + 1;
                    }
                }
                String langPackProp = App.instance.getAppProperty("NAMCO-LANG-PACK");
                dev.loadEnabledLanguages(langPackProp);
                // Reading the trial page property here means buildTitleMenu and drawResults see
                // trialMode from the first title onwards.
                dev.trialHtmlUrl = ((MIDlet) App.instance).getAppProperty("NAMCO-TRIAL-HTML");
                dev.trialMode = dev.trialHtmlUrl != null &&
                        !dev.trialHtmlUrl.equals("");
                loadSteps = loadSteps + 1;
                // These arrays need their final lengths before loadProgress runs. loadProgress
                // reads one stored value per element, so these lengths fix the layout of the
                // record.
                savedLevelCourse = new int[levelTracks.length];
                levelClears = new int[levelTracks.length];
                trackLocked = new boolean[trackTable.length];
                courseLocked = new boolean[GameState.frameDataA.length];
                loadSteps = loadSteps + 1;
                // GameScene.init runs before loadProgress, which reads into GameScene.carPaintRows
                // and copies the values into courseColors.
                GameScene.init();
                courseColors = new int[GameState.frameDataA.length];
                loadProgress();
                loadSteps = loadSteps + 1;
                Font.load();
                loadSteps = loadSteps + 1;
                LicenseManager.instance.register(dev);
                loadSteps = loadSteps + 1;
                messageLines = new Vector();
                GameState.loadAllImages();
                loadSteps = loadSteps + 1;
                loadSteps = loadSteps + 1;
                Font.unload();
                loadSteps = loadSteps + 1;
                Font.load();
                loadSteps = loadSteps + 1;
                try {
                    // Random is seeded from resource data before the cache loads. A failure in
                    // either is ignored and loading continues.
                    Random.seed(ResourceCache.getData(6, 0));
                    ResourceCache.load();
                } catch (Exception e) {
                }
                loadSteps = loadSteps + 1;
                MenuScreen.loadAssets();
                loadSteps = loadSteps + 1;
                MenuScreen.loadTiles();
                LicenseManager.instance.isAvailable(0);
                // The steps counted above are fewer than progressTarget (12), so jumping to it lets
                // the bar finish.
                loadSteps = progressTarget;
                break;
            }
            case 6: {
                // Mode 0 passes the course's group from GameState.levelGroup, mode 1 the level
                // difficulty 1..3. scoreFor gives the third argument.
                GameScene.startRace(trackIndex, courseIndex, scoreFor(playedLevel, trackIndex),
                        gameMode == 0 ? GameState.levelGroup(courseIndex) : levelDifficulty[playedLevel]);
                raceLoadStart = System.currentTimeMillis();
                loadSteps = progressTarget;
                break;
            }
            case 25: {
                // Stored for prepareResults and counter 2, used after the race resources below are
                // released.
                trackLength = TrackSegment.getTotalLength();
                // Race graphics are released before menu sounds, font and tiles are swapped back
                // in. Each step moves the bar.
                GameScene.releaseResources();
                loadSteps = loadSteps + 1;
                MenuScreen.clearParticles();
                loadSteps = loadSteps + 1;
                Sound.releaseSounds();
                loadSteps = loadSteps + 1;
                Sound.loadMenuSounds();
                loadSteps = loadSteps + 1;
                Font.unload();
                loadSteps = loadSteps + 1;
                MenuScreen.loadTiles();
                loadSteps = loadSteps + 1;
                // Both popup queues are emptied, so only what this race earns is shown.
                pendingAwards.removeAllElements();
                pendingPopups.removeAllElements();
                // Each award check compares a counter before and after this race, so an award is
                // queued only on the race that reaches its threshold. Counter 0 counts races with
                // GameScene.hits 0, and the first, third and sixth such race queue the three
                // tiers.
                if (GameScene.hits == 0) {
                    progressCounters[0]++;
                    if (progressCounters[0] == 1) {
                        pendingAwards.addElement(new int[]{318, 481});
                    }
                    if (progressCounters[0] == 3) {
                        pendingAwards.addElement(new int[]{319, 482});
                    }
                    if (progressCounters[0] == 6) {
                        pendingAwards.addElement(new int[]{317, 483});
                    }
                }
                // Counter 1 counts races ending with playerIndex 1. Counts of 1, 5 and 10 queue
                // its tiers.
                if (GameScene.playerIndex == 1) {
                    progressCounters[1]++;
                    if (progressCounters[1] == 1) {
                        pendingAwards.addElement(new int[]{318, 484});
                    }
                    if (progressCounters[1] == 5) {
                        pendingAwards.addElement(new int[]{319, 485});
                    }
                    if (progressCounters[1] == 10) {
                        pendingAwards.addElement(new int[]{317, 486});
                    }
                }
                // Counter 2 adds the track length, and the tests compare quotients by 60300. An
                // old quotient of 499 and a new one of 500 queue the first tier on this race only.
                int prevDistance = progressCounters[2];
                progressCounters[2] = progressCounters[2] + trackLength;
                if (prevDistance / 60300 < 500 && progressCounters[2] / 60300 >= 500) {
                    pendingAwards.addElement(new int[]{318, 487});
                }
                if (prevDistance / 60300 < 1000 && progressCounters[2] / 60300 >= 1000) {
                    pendingAwards.addElement(new int[]{319, 488});
                }
                if (prevDistance / 60300 < 3000 && progressCounters[2] / 60300 >= 3000) {
                    pendingAwards.addElement(new int[]{317, 489});
                }
                // Misses are added only while counter 3 is below 3015000, so it stops growing
                // after the top tier, possibly slightly above it. The before-and-after tests queue
                // each tier once.
                if (GameScene.misses > 0 && progressCounters[3] < 3015000) {
                    int prevMiss = progressCounters[3];
                    progressCounters[3] = progressCounters[3] + GameScene.misses;
                    if (progressCounters[3] >= 301500 && prevMiss < 301500) {
                        pendingAwards.addElement(new int[]{318, 490});
                    }
                    if (progressCounters[3] >= 1507500 && prevMiss < 1507500) {
                        pendingAwards.addElement(new int[]{319, 491});
                    }
                    if (progressCounters[3] >= 3015000 && prevMiss < 3015000) {
                        pendingAwards.addElement(new int[]{317, 492});
                    }
                }
                // Counter 4 counts every race that ends here. 50, 100 and 300 queue its tiers.
                progressCounters[4]++;
                if (progressCounters[4] == 50) {
                    pendingAwards.addElement(new int[]{318, 493});
                }
                if (progressCounters[4] == 100) {
                    pendingAwards.addElement(new int[]{319, 494});
                }
                if (progressCounters[4] == 300) {
                    pendingAwards.addElement(new int[]{317, 495});
                }
                loadSteps = loadSteps + 1;
                MenuScreen.initSnow();
                loadSteps = loadSteps + 1;
                // Rewards unlock only in level mode and only when the race ended with playerIndex
                // 1.
                if (gameMode == 1 && GameScene.playerIndex == 1) {
                    unlockRewards();
                }
                loadSteps = loadSteps + 1;
                // Saved once counters, unlocks and level progress for this race are final, before
                // any popup is shown.
                saveProgress();
                loadSteps = loadSteps + 1;
                // unlockPopupMenu must exist before prepareUnlockPopup, which sets its labels and
                // caption.
                if (pendingPopups.size() > 0) {
                    unlockPopupMenu = new MenuScreen(ResourceCache.getString(369), 0);
                    unlockPopupMenu.setLeftLabel(ResourceCache.getString(520));
                    prepareUnlockPopup();
                    nextScreen = 23;
                    loadSteps = progressTarget;
                    break;
                }
                loadSteps = loadSteps + 1;
                // Without unlocks, pending awards come next. The award screen moves on to the
                // results after the last award.
                if (pendingAwards.size() > 0) {
                    try {
                        // Award images are loaded before the first award popup. drawAwardPopup
                        // releases the group after the last one.
                        ResourceCache.load();
                        ResourceCache.queueGroup(196925, 3);
                        ResourceCache.load();
                    } catch (Exception e) {
                    }
                    popupMenu = new MenuScreen(ResourceCache.getString(532), 0);
                    popupMenu.setLeftLabel(ResourceCache.getString(520));
                    prepareAwardPopup();
                    nextScreen = 19;
                    loadSteps = progressTarget;
                    break;
                }
                loadSteps = loadSteps + 1;
                // With neither unlocks nor awards, the results are prepared here and shown
                // directly.
                prepareResults();
                nextScreen = 14;
                loadSteps = progressTarget;
                break;
            }
            case 27: {
                try {
                    ResourceCache.releaseGroup(13893984, 3);
                    ResourceCache.load();
                    loadSteps = 9;
                    // The language is switched between releasing and re-queueing the text group,
                    // so strings reload in the new language. loadSteps 9 of the progressTarget 10
                    // set by drawLanguageMenu shows the bar mostly full.
                    ResourceCache.selectLanguage(languageIndex);
                    ResourceCache.queueGroup(13893984, 3);
                    ResourceCache.load();
                } catch (Exception e) {
                }
                // Persists languageIndex, the last field of the record.
                saveProgress();
                languageMenu = null;
                loadSteps = progressTarget;
                break;
            }
            case 28: {
                // Return to the title from the pause menu. drawQuitRaceConfirm set progressTarget 30, and
                // the steps here reach 24 before the final jump.
                pauseMenu = null;
                loadSteps = loadSteps + 1;
                GameScene.releaseResources();
                loadSteps = loadSteps + 1;
                Font.unload();
                loadSteps = loadSteps + 10;
                MenuScreen.loadTiles();
                loadSteps = loadSteps + 10;
                buildTitleMenu();
                loadSteps = loadSteps + 1;
                loadSteps = progressTarget;
                break;
            }
        }
    }

    /**
     * Value handed to GameScene.startRace. Mode 0 always gets -3276. Mode 1 takes the level's
     * levelScores entry for the slot holding trackId and scales it by 2^14/25. -10 gives
     * -163840/25 = -6553 and -5 gives -81920/25 = -3276, since integer division truncates toward
     * zero. A trackId outside the level uses slot 0.
     */
    private static int scoreFor(int level, int trackId) {
        if (gameMode == 0) {
            return -3276;
        }
        // Slots are searched from the last down, and each match overwrites slot, so the lowest
        // matching slot wins.
        int slot = 0;
        int i = levelTracks[playedLevel].length;
        while (i-- > 0) {
            if (levelTracks[playedLevel][i] == trackId) {
                slot = i;
            }
        }
        return (levelScores[level][slot] << 14) / 25;
    }

    /**
     * Every screen change drops queued keys, so the press that opened a screen is not handled
     * again by the next one. It also restarts the frame count drawTitleMenu uses.
     */
    private static void setScreen(int state) {
        pendingKeys.removeAllElements();
        clearTouchZones();
        screenState = state;
        idleFrames = 0;
    }

    /**
     * Resets the loading bar to 0 and loads its images. Callers set progressTarget after this call.
     */
    private static void beginLoading(boolean withBackdrop, boolean withStatus) {
        showBackdrop = withBackdrop;
        showStatus = withStatus;
        // Loads the bar images, the optional backdrop and the loading group. Load failures are
        // swallowed.
        try {
            ResourceCache.queue(7, 2);
            if (withBackdrop) {
                ResourceCache.queue(43, 2);
            }
            ResourceCache.queueGroup(327702, 2);
            ResourceCache.load();
        } catch (Exception e) {
        }
        statusText = ResourceCache.getString(539);
        shownProgress = 0;
        loadSteps = 0;
    }

    /**
     * Item ids are fixed because drawTitleMenu dispatches on them and returning screens reselect
     * them by id. Trial mode disables 1, 2 and 3 and adds 7, which opens the trial screen.
     */
    private void buildTitleMenu() {
        titleMenu = new MenuScreen(ResourceCache.getString(372), 3);
        titleMenu.addItem(ResourceCache.getString(373), 0);
        titleMenu.addItem(ResourceCache.getString(374), 1);
        titleMenu.addItem(ResourceCache.getString(375), 2);
        // The heading is added only when LicenseManager reports feature 0 available.
        if (LicenseManager.instance.isAvailable(0)) {
            titleMenu.addHeading(ResourceCache.getString(376));
        }
        if (trialMode) {
            titleMenu.disableItem(1, false);
            titleMenu.disableItem(2, false);
        }
        // The session is created on first use and kept. The online screens reached from the title
        // reuse it.
        if (storeSession == null) {
            storeSession = new Connection(this);
        }
        // Online item 3 appears only where Connection.isSupported is true. In trial mode it is
        // shown disabled.
        if (Connection.isSupported()) {
            titleMenu.addItem(ResourceCache.getString(377), 3);
            if (trialMode) {
                titleMenu.disableItem(3, false);
            }
        }
        titleMenu.addItem(ResourceCache.getString(378), 4);
        titleMenu.addItem(ResourceCache.getString(379), 5);
        if (trialMode) {
            titleMenu.addItem(ResourceCache.getString(380), 7);
        }
        titleMenu.setLeftLabel(ResourceCache.getString(524));
        titleMenu.setRightLabel(ResourceCache.getString(525));
        // Starts looping sound 14 and the snow effect that the menus draw behind themselves.
        Sound.play(14, true);
        MenuScreen.initSnow();
    }

    /**
     * Builds screen 11 for the current mode. Mode 0 restores the saved course and track. Mode 1
     * restores the level's saved course and nextLevelTrack and uses the level name as title. Item
     * 2, the track choice, is disabled on a one-track level. The course preview is refreshed, then
     * the track image and image 321 are loaded; a load failure returns with the menu already
     * built.
     */
    private void buildDetailMenu() {
        int titleId = 381;
        if (gameMode == 0) {
            courseIndex = savedCourse;
            trackIndex = savedTrack;
        } else {
            titleId = 397 + playedLevel;
            courseIndex = savedLevelCourse[playedLevel];
            trackIndex = nextLevelTrack;
        }
        detailMenu = new MenuScreen(ResourceCache.getString(titleId), 0);
        detailMenu.addItem(ResourceCache.getString(382), 0);
        detailMenu.addItem(ResourceCache.getString(383), 1);
        detailMenu.addItem(ResourceCache.getString(384), 2);
        if (gameMode == 1 && levelTracks[playedLevel].length < 2) {
            detailMenu.disableItem(2, false);
        }
        detailMenu.setLeftLabel(ResourceCache.getString(524));
        detailMenu.setRightLabel(ResourceCache.getString(521));
        MenuScreen.resetAnimTimer();
        loadCoursePreview();
        try {
            ResourceCache.load();
            ResourceCache.queue(trackTable[trackIndex][1], 2);
            ResourceCache.queue(321, 2);
            ResourceCache.load();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds the pause menu. The item ids match drawPauseMenu: 0 continues the race, 1 asks to
     * restart, 2 opens settings and 3 asks to quit.
     */
    public static void buildPauseMenu() {
        pauseMenu = new MenuScreen(ResourceCache.getString(421), 3);
        pauseMenu.addItem(ResourceCache.getString(422), 0);
        pauseMenu.addItem(ResourceCache.getString(513), 1);
        pauseMenu.addItem(ResourceCache.getString(378), 2);
        pauseMenu.addItem(ResourceCache.getString(423), 3);
        pauseMenu.setLeftLabel(ResourceCache.getString(524));
        pauseMenu.setRightLabel(ResourceCache.getString(521));
    }

    /**
     * Fills width x height pixels row by row with the low 24 bits of color under a fixed alpha of
     * 92 out of 255, which gives a translucent panel. dest must hold at least width * height
     * entries.
     */
    private static void fillArgb(int[] dest, int width, int height, int color, byte alpha) {
        int row = -1;
        while (++row < height) {
            int col = -1;
            while (++col < width) {
                dest[col + width * row] = 92 << 24 | 0xffffff & color;
            }
        }
    }

    /**
     * Opens the level list on selectedLevel. It loads the list images and resource 334 and fills
     * rankTable from it; a short resource stops the read without an error. It then builds the menu
     * and panel texts and prepares the two ARGB buffers that drawLevelSelect uses.
     */
    private void loadLevelSelect(int selectedLevel) {
        try {
            ResourceCache.queueGroup(852289, 2);
            ResourceCache.queue(334, 1);
            ResourceCache.load();
        } catch (Exception e) {
        }
        rankTable = new int[trackTable.length - 1][2];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(334)));
        try {
            int i = -1;
            while (++i < trackTable.length - 1) {
                rankTable[i][0] = in.readInt();
                rankTable[i][1] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
        }
        levelMenu = new MenuScreen(ResourceCache.getString(396), 0);
        levelMenu.setLeftLabel(ResourceCache.getString(524));
        levelMenu.setRightLabel(ResourceCache.getString(521));
        levelSelection = selectedLevel;
        // unlockedLevel can equal the level count after the last level, so the selection is
        // clamped to the last index: 5 becomes 4.
        if (selectedLevel >= levelTracks.length) {
            levelSelection = levelTracks.length - 1;
        }
        buildLevelInfo();
        shadowBuffer = new int[2300];
        int row = -1;
        while (++row < 25) {
            int col = -1;
            while (++col < 92) {
                // Alpha rises with the row and falls toward the right, as row * (92 - col) * 256 /
                // 2300. Row 0 is fully clear, and row 24 at column 0 gives 245.
                shadowBuffer[row * 92 + col] = (row * (92 - col) << 8) / 2300 << 24 | 10485760;
            }
        }
        // Same height as the level panel in drawLevelSelect without its header: six text lines, 14
        // pixels of spacing and the 25-pixel icon row.
        int panelH = (Font.normal.height + 1) * 6 + 14 + 25;
        pixelBuffer = new int[panelH * 120];
        fillArgb(pixelBuffer, 120, panelH, -1602945024, (byte) 92);
    }

    /**
     * Builds screen 10. The header shows the first name in savedRecords, or -/- when there are
     * none. Item 1 needs at least one list type and item 3 the friends list. Without a best time
     * on track row 0, item 0 is disabled and item 1 selected instead.
     */
    private void buildOnlineMenu() {
        onlineMenu = new MenuScreen(ResourceCache.getString(498), 6);
        String headerName = "-/-";
        if (savedRecords != null && savedRecords.length > 0) {
            headerName = savedRecords[0].name;
        }
        onlineMenu.addText(ResourceCache.getString(505) + "|" + headerName);
        onlineMenu.addItem(ResourceCache.getString(508), 0);
        if (scoreListTypes != null && scoreListTypes.size() > 0) {
            onlineMenu.addItem(ResourceCache.getString(367), 1);
        }
        onlineMenu.addItem(ResourceCache.getString(509), 2);
        if (friendsAvailable) {
            onlineMenu.addItem(ResourceCache.getString(507), 3);
        }
        onlineMenu.setLeftLabel(ResourceCache.getString(524));
        onlineMenu.setRightLabel(ResourceCache.getString(521));
        if (trackProgress[0][0] < 0) {
            onlineMenu.disableItem(0, false);
            onlineMenu.selectItemById(1);
        }
    }

    /**
     * Appends one achievement to popupMenu: a divider, then the icon and the wrapped text side by
     * side. Text wraps to 115 minus the width of image 320 minus 2. Heights are measured from
     * image 320 too, so the layout does not depend on which icon is passed. A taller icon gets the
     * text centred beside it, with half the difference above and below.
     */
    private static void addAchievementRow(Image icon, String message) {
        Font font = Font.normal;
        int contentW = 115 - ResourceCache.getImage(320).getWidth() - 2;
        int iconH = ResourceCache.getImage(320).getHeight() + 1;
        popupLines.removeAllElements();
        MenuScreen.wrapText(message, popupLines, contentW, font);
        int textH = popupLines.size() * (font.height + 1);
        popupMenu.addDivider();
        popupMenu.addSpacing(2);
        if (iconH > textH) {
            popupMenu.addImage(icon);
            popupMenu.addSpacing((iconH - textH) / 2);
            for (int i = 0; i < popupLines.size(); i++) {
                popupMenu.addTextRow((String) popupLines.elementAt(i), 115 - contentW, Font.normal);
                popupMenu.addSpacing(Font.normal.height + 1);
            }
            popupMenu.addSpacing((iconH - textH) / 2);
        } else {
            // When the text is taller, the icon goes beside the line that offset falls in. With 3
            // lines of height 9, textH is 30. An icon height of 21 gives offset 4, so the first
            // line gets 4 pixels, the icon and 6 pixels, and offset is negative for later lines.
            int offset = (textH - iconH) / 2;
            for (int i = 0; i < popupLines.size(); i++) {
                popupMenu.addTextRow((String) popupLines.elementAt(i), 115 - contentW, Font.normal);
                if (offset >= 0 && offset < Font.normal.height + 1) {
                    popupMenu.addSpacing(offset);
                    popupMenu.addImage(icon);
                    popupMenu.addSpacing(Font.normal.height + 1 - offset);
                } else {
                    popupMenu.addSpacing(Font.normal.height + 1);
                }
                offset -= Font.normal.height + 1;
            }
        }
        popupMenu.addSpacing(2);
    }

    /**
     * Builds screen 20 and records where back leads. Language (item 0) and reset (item 3) appear
     * only when opened from the title (5). From the pause menu (4) only sound and vibration are
     * offered. The labels show the current state as reported by Sound.
     */
    private void buildSettingsMenu(int returnStatus) {
        returnScreen = returnStatus;
        settingsMenu = new MenuScreen(ResourceCache.getString(424), 3);
        if (returnStatus == 5) {
            settingsMenu.addItem(ResourceCache.getString(434), 0);
        }
        settingsMenu.addItem(ResourceCache.getString(425) + ": " + ResourceCache.getString(Sound.getSoundLabel()), 1);
        settingsMenu.addItem(ResourceCache.getString(426) + " " + ResourceCache.getString(Sound.getVibraLabel()), 2);
        if (returnStatus == 5) {
            settingsMenu.addItem(ResourceCache.getString(442), 3);
        }
        settingsMenu.setLeftLabel(ResourceCache.getString(524));
        settingsMenu.setRightLabel(ResourceCache.getString(521));
    }

    /**
     * Chooses the wait caption and gives the wait screen a fresh, empty dialogMenu to pass keys
     * to. Callers call it right before switching to screen 31.
     */
    private void setShowAlt(boolean flag) {
        showAlt = flag;
        dialogMenu = new MenuScreen("", -1);
    }

    /**
     * track is the trackTable row whose name heads the list.
     */
    private void buildRankingList(int titleId, int track) {
        scrollPosition = 0;
        rankingTrack = track;
        rankingListMenu = new MenuScreen(ResourceCache.getString(titleId), -1);
        rankingListMenu.setRightLabel(ResourceCache.getString(521));
        rankingListMenu.selectItemById(1);
        MenuScreen.resetAnimTimer();
    }

    /**
     * Builds screen 34 with three option rows whose starting values come from the bytes of
     * sortSelection, so the last filter, track and category reappear. The category labels follow
     * scoreListLabels, so its size limits the third option.
     */
    private void buildSortMenu() {
        sortMenu = new MenuScreen(ResourceCache.getString(368), 5);
        String[] sortNames = new String[sortLabelIds.length];
        int i = sortNames.length;
        while (--i >= 0) {
            sortNames[i] = ResourceCache.getString(sortLabelIds[i]);
        }
        sortMenu.addOption(ResourceCache.getString(546), sortNames, sortSelection & 255);
        String[] trackNamesOption = new String[trackTable.length];
        int j = trackNamesOption.length;
        while (--j >= 0) {
            trackNamesOption[j] = ResourceCache.getString(trackTable[j][4]);
        }
        sortMenu.addOption(ResourceCache.getString(547), trackNamesOption, sortSelection >> 8 & 255);
        String[] categoryNames = new String[scoreListLabels.size()];
        int k = categoryNames.length;
        while (--k >= 0) {
            categoryNames[k] = ResourceCache.getString(((Integer) scoreListLabels.elementAt(k)).intValue());
        }
        sortMenu.addOption(ResourceCache.getString(545), categoryNames, sortSelection >> 16 & 255);
        sortMenu.setLeftLabel(ResourceCache.getString(522));
        sortMenu.setRightLabel(ResourceCache.getString(521));
    }

    /**
     * Keeps comma-separated entries that exactly match a languageCodes entry. There is no trimming,
     * so a space after a comma prevents a match, and languageCodes must be filled first. A null,
     * blank or unmatched list leaves enabledLanguages null, which buildLanguageMenu treats as all
     * seven enabled.
     */
    private void loadEnabledLanguages(String langPack) {
        if (langPack == null || langPack.trim().length() == 0) {
            return;
        }
        enabledLanguages = new Vector();
        int pos = 0;
        int end = 0;
        String key = null;
        // Each pass takes the text up to the next comma, or up to the end after the last comma.
        // With a pack of "a,b" where both codes are known, both are kept; with "a, b" only "a" is
        // kept, because " b" keeps its space.
        while (end != -1) {
            end = langPack.indexOf(",", pos);
            key = langPack.substring(pos, end == -1 ? langPack.length() : end);
            if (languageCodes.indexOf(key) != -1) {
                enabledLanguages.addElement(key);
            }
            pos = end + 1;
        }
        if (enabledLanguages.size() == 0) {
            enabledLanguages = null;
        }
    }

    /**
     * Starts the online name prompt. It resets the multi-tap state and copies the session's stored
     * name into ten cells padded with blanks. The cursor goes after the trimmed name, or on cell 9
     * when all ten are used, so a stored name of BOB puts it on cell 3. The prompt menu has
     * confirm and back labels.
     */
    private void buildNamePrompt() {
        lastKey = -1;
        charIndex = -1;
        cursorMoved = false;
        cursorBlink = false;
        lastKeyTime = 0L;
        screenTimer = System.currentTimeMillis();
        if (nameChars != null) {
            nameChars = null;
        }
        nameChars = new char[10];
        if (storeSession == null) {
            storeSession = new Connection(this);
        }
        String saved = storeSession != null ? storeSession.getPlayerName() : new String("          ");
        nameCursor = saved.trim().length() == 10 ? saved.trim().length() - 1 : saved.trim().length();
        int i = 0;
        while (i < 10) {
            nameChars[i] = i > saved.length() - 1 ? ' ' : saved.charAt(i);
            i++;
        }
        namePromptMenu = new MenuScreen(ResourceCache.getString(507), -1);
        namePromptMenu.setLeftLabel(ResourceCache.getString(520));
        namePromptMenu.setRightLabel(ResourceCache.getString(521));
    }

    /**
     * Lists languages 0..6 with item ids equal to the index, so the selected id goes straight into
     * languageIndex. Only a return to the settings (20) offers back; on first start (41) a choice
     * is required.
     */
    private void buildLanguageMenu(int returnScreen) {
        languageMenu = new MenuScreen(ResourceCache.getString(434), 0);
        int i = -1;
        while (++i < 7) {
            // A non-null enabledLanguages drops languages whose code it lacks. Item ids stay equal
            // to the language index even when some are skipped.
            if (enabledLanguages != null && enabledLanguages.indexOf(languageCodes.elementAt(i)) == -1) {
                continue;
            }
            languageMenu.addItem(ResourceCache.getString(i + 435), i);
        }
        languageMenu.selectItemById(languageIndex);
        languageMenu.setLeftLabel(ResourceCache.getString(524));
        if (returnScreen == 20) {
            languageMenu.setRightLabel(ResourceCache.getString(521));
        }
        choiceReturnScreen = returnScreen;
    }

    /**
     * Builds screen 41. drawSoundQuestion treats 262 as enabling sound and 263 as disabling it,
     * matching the left and right labels.
     */
    private void buildSoundQuestion() {
        soundMenu = new MenuScreen(ResourceCache.getString(425), 4);
        soundMenu.addText(ResourceCache.getString(370));
        soundMenu.setLeftLabel(ResourceCache.getString(445));
        soundMenu.setRightLabel(ResourceCache.getString(446));
    }

    /**
     * Builds the trial terms screen 50 from strings 537 and 538 joined by ||, with the same two
     * labels as the sound question.
     */
    private void buildTermsMenu() {
        termsMenu = new MenuScreen(ResourceCache.getString(380), 1);
        termsMenu.addText(ResourceCache.getString(537) + "||" + ResourceCache.getString(538));
        termsMenu.setLeftLabel(ResourceCache.getString(445));
        termsMenu.setRightLabel(ResourceCache.getString(446));
    }

    /**
     * The points column is trackLength*60 / time; trackLength 6000 and a time of 3600 give 100. The
     * team row uses trackLength*180 / total. Lane times and the total must be non-zero. lapTimes
     * must have at most 3 entries, because row 3 is the team row.
     */
    private static void prepareResults() {
        resultMenu = new MenuScreen(ResourceCache.getString(gameMode == 0 ? 381 : 374), 3);
        resultRows = new String[4][3];
        courseStats = GameState.loadIntArray(GameState.frameDataA[courseIndex][0]);
        resultLabel = ResourceCache.getString(417);
        // Only group values 1..3 are appended to the label. Any other value leaves string 417 as
        // it is.
        switch (courseStats[7]) {
            case 1:
            case 2:
            case 3:
                resultLabel = resultLabel + courseStats[7];
                break;
        }
        resultLabel = resultLabel + " / ";
        resultLabel = resultLabel + ResourceCache.getString(GameState.frameDataA[courseIndex][5]);
        int i = 0;
        while (i < GameScene.lapTimes.length) {
            int laneTime = GameScene.lapTimes[i];
            int lanePoints = (trackLength * 30 << 1) / laneTime;
            resultRows[i][0] = ResourceCache.getString(414) + " " + (i + 1);
            resultRows[i][1] = GameScene.formatTime(laneTime).toString();
            resultRows[i][2] = lanePoints + ResourceCache.getString(416);
            i++;
        }
        // Team points use three times the track length over the total time. 6000 * 180 / 10800 =
        // 100, the same as three lanes of 3600.
        int teamPoints = (trackLength * 3 * 30 << 1) / GameScene.totalTime;
        resultRows[3][0] = ResourceCache.getString(415);
        resultRows[3][1] = GameScene.formatTime(GameScene.totalTime).toString();
        resultRows[3][2] = teamPoints + ResourceCache.getString(416);
        MenuScreen.resetAnimTimer();
        // Starts the reveal at stage -1, which waits 1000 ms before the first row appears.
        resultStartTime = System.currentTimeMillis();
        resultStage = -1;
        resultBlink = true;
    }

    /**
     * Builds screen 24. Item 0 uploads and exists only where online is supported, item 1 repeats
     * the race and item 3 returns to the title. In level mode, item 2 (next track) is added when
     * the track is not the level's last, and item 4 (next level) when it is and playedLevel < 4.
     * Both are disabled when playerIndex > 1. Without a new best time, upload is disabled and
     * repeat is preselected.
     */
    private void buildAfterRaceMenu() {
        if (storeSession == null) {
            storeSession = new Connection(this);
        }
        if (gameMode != 0) {
            afterRaceMenu = new MenuScreen(ResourceCache.getString(396), 3);
            if (Connection.isSupported()) {
                afterRaceMenu.addItem(ResourceCache.getString(512), 0);
            }
            afterRaceMenu.addItem(ResourceCache.getString(513), 1);
            int i = 0;
            while (i < levelTracks[playedLevel].length) {
                if (levelTracks[playedLevel][i] == trackIndex) {
                    if (i < levelTracks[playedLevel].length - 1) {
                        afterRaceMenu.addItem(ResourceCache.getString(518), 2);
                    } else if (playedLevel < 4) {
                        afterRaceMenu.addItem(ResourceCache.getString(550), 4);
                    }
                    break;
                }
                i++;
            }
            if (GameScene.playerIndex > 1) {
                afterRaceMenu.disableItem(2, false);
                afterRaceMenu.disableItem(4, false);
            }
            if (!newBestTime) {
                if (Connection.isSupported()) {
                    afterRaceMenu.disableItem(0, false);
                }
                afterRaceMenu.selectItemById(1);
            }
        } else {
            afterRaceMenu = new MenuScreen(ResourceCache.getString(381), 3);
            if (Connection.isSupported()) {
                afterRaceMenu.addItem(ResourceCache.getString(512), 0);
            }
            afterRaceMenu.addItem(ResourceCache.getString(513), 1);
            if (!newBestTime) {
                if (Connection.isSupported()) {
                    afterRaceMenu.disableItem(0, false);
                }
                afterRaceMenu.selectItemById(1);
            }
        }
        afterRaceMenu.addItem(ResourceCache.getString(423), 3);
        afterRaceMenu.setLeftLabel(ResourceCache.getString(524));
    }

    /**
     * Draws one frame of the current screen, lets that screen process its queued keys and then
     * calls repaint, so paint runs continuously as the game loop. After a show event it first
     * resumes the game and restarts the fitting music.
     */
    protected final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        if (needsRefresh) {
            resumeGame();
            // Menu music restarts except on the race, race loading, splash and pause screens. A
            // race whose player is in state 2 gets music 15 instead.
            if (screenState != 2 && screenState != 6 && screenState != 42 && screenState != 4) {
                Sound.playMusic(14, true);
            }
            if (screenState == 2 && GameScene.player.getState() == 2) {
                Sound.playMusic(15, true);
            }
            needsRefresh = false;
        }
        // The race and the splash draw only their 128x160 area and the menus leave row 0 (the
        // blank top bar) as it was, so a new screen starts on a plain black screen.
        if (paintedScreen != screenState) {
            paintedScreen = screenState;
            g.setClip(0, 0, 800, 480);
            g.setColor(0);
            g.fillRect(0, 0, 800, 480);
        }
        switch (screenState) {
            // The first paint bootstraps: it loads language 0 and the text group so the splash can
            // show, and fills languageCodes from string ids 358..364. Splash image 20 then runs, and
            // screen 43 starts the first-start loader.
            case 0: {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 160);
                loadSteps = 0;
                shownProgress = 0;
                progressTarget = 12;
                ResourceCache.init();
                ResourceCache.selectLanguage(0);
                try {
                    ResourceCache.queue(20, 2);
                    ResourceCache.queue(21, 2);
                    ResourceCache.queueGroup(13893984, 3);
                    ResourceCache.load();
                } catch (Exception e) {
                }
                // 128 x 160 pixels, for the full-screen splash overlay and the two 128-wide bands
                // of a reward image. MenuScreen fills 800 x 16 of it for its stripes and 600 x
                // rowHeight for the shimmer of a selected row, which fits while image 15 is at
                // most 34 rows tall.
                framePixels = new int[20480];
                try {
                    ResourceCache.queueGroup(13893984, 3);
                    ResourceCache.load();
                    languageCodes = new Vector();
                    int i = -1;
                    while (++i < 7) {
                        languageCodes.addElement(ResourceCache.getString(i + 358));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                beginLoading(true, false);
                setTransition(20, 16777215, 16777215, false);
                setScreen(42);
                break;
            }
            case 1: {
                drawLoadingScreen(g);
                break;
            }
            case 2: {
                drawRace(g);
                break;
            }
            case 3: {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 160);
                g.setFont(javax.microedition.lcdui.Font.getDefaultFont());
                g.setColor(0);
                g.drawString(null, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                drawPauseMenu(g);
                break;
            }
            case 5: {
                drawTitleMenu(g);
                break;
            }
            case 6: {
                drawRaceLoading(g);
                break;
            }
            case 7: {
                drawHelpMenu(g);
                break;
            }
            case 8: {
                drawHelpText(g);
                break;
            }
            case 9: {
                drawExitConfirm(g);
                break;
            }
            case 10: {
                drawOnlineMenu(g);
                break;
            }
            case 11: {
                drawTrackDetail(g);
                break;
            }
            case 12: {
                drawCoursePicker(g);
                break;
            }
            case 13: {
                drawQuitRaceConfirm(g);
                break;
            }
            case 14: {
                drawResults(g);
                break;
            }
            case 15: {
                drawTrackPicker(g);
                break;
            }
            case 16: {
                drawRecordsMenu(g);
                break;
            }
            case 17: {
                drawBestTimes(g);
                break;
            }
            case 18: {
                drawAchievements(g);
                break;
            }
            case 19: {
                drawAwardPopup(g);
                break;
            }
            case 20: {
                drawSettingsMenu(g);
                break;
            }
            case 21: {
                drawResetConfirm(g);
                break;
            }
            case 22: {
                drawLevelSelect(g);
                break;
            }
            case 23: {
                drawUnlockPopup(g);
                break;
            }
            case 24: {
                drawAfterRaceMenu(g);
                break;
            }
            case 25: {
                drawLoadingScreen(g);
                break;
            }
            case 26: {
                drawRestartConfirm(g);
                break;
            }
            case 27: {
                drawLoadingScreen(g);
                break;
            }
            case 28: {
                drawLoadingScreen(g);
                break;
            }
            case 30: {
                drawLoginPrompt(g);
                break;
            }
            case 31: {
                drawWaitScreen(g);
                break;
            }
            case 32: {
                drawErrorScreen(g);
                break;
            }
            case 33: {
                drawRankingList(g);
                break;
            }
            case 34: {
                drawSortOptions(g);
                break;
            }
            case 35: {
                drawScoreNameEntry(g);
                break;
            }
            case 36: {
                drawNamePrompt(g);
                break;
            }
            case 37: {
                drawNameSaved(g);
                break;
            }
            case 38: {
                drawScoreSaved(g);
                break;
            }
            case 39: {
                drawEmptyList(g);
                break;
            }
            case 40: {
                drawLanguageMenu(g);
                break;
            }
            case 41: {
                drawSoundQuestion(g);
                break;
            }
            case 42: {
                drawSplash(g);
                break;
            }
            case 43: {
                // Screen 43 runs once after a splash ends. After splash 20 it starts the
                // first-start loader on screen 1. After splash 21 it frees both splash images and
                // opens the title.
                switch (transitionImageId) {
                    case 20: {
                        setScreen(1);
                        new Thread(this).start();
                        break;
                    }
                    case 21: {
                        try {
                            ResourceCache.release(20, 2);
                            ResourceCache.release(21, 2);
                            ResourceCache.load();
                        } catch (Exception e) {
                        }
                        transitionImage = null;
                        buildTitleMenu();
                        pendingKeys.removeAllElements();
                        setScreen(5);
                        break;
                    }
                }
                break;
            }
            case 50: {
                // Sound is stopped on every frame while the trial terms are shown.
                Sound.stop();
                drawTermsMenu(g);
                break;
            }
        }
        // FPS from the last frame time: a 40 ms frame gives 1000 / 41 = 24. The +1 keeps a zero
        // interval from dividing by zero.
        if (showFps) {
            long now = System.currentTimeMillis();
            int frameTime = (int) (now - lastFrameTime);
            lastFrameTime = now;
            String fpsText = Integer.toString(1000 / (frameTime + 1));
            if (Font.label != null) {
                Font.label.draw(fpsText, 4, 0, g);
            }
        }
        // Collects garbage and yields to other threads, such as a running loader, on each frame.
        // The guard is then cleared and the next frame is requested.
        System.gc();
        Thread.yield();
        painting = false;
        repaint();
    }

    /**
     * shownProgress follows loadSteps one step per frame, so the bar moves smoothly even when the
     * loader jumps. The screen finishes only when both have reached progressTarget. The loading images
     * are then released and the loader's follow-up screen opens.
     */
    private void drawLoadingScreen(Graphics g) {
        MenuScreen.drawBackground(g, showBackdrop);
        int barY = 143 - ResourceCache.getImage(23).getHeight();
        if (shownProgress < loadSteps) {
            shownProgress++;
        }
        MenuScreen.drawProgressBar(g, 16, barY, shownProgress, progressTarget, showStatus);
        if (shownProgress == loadSteps && loadSteps == progressTarget) {
            ResourceCache.release(23, 2);
            ResourceCache.release(22, 2);
            ResourceCache.release(24, 2);
            ResourceCache.release(26, 2);
            ResourceCache.release(25, 2);
            ResourceCache.release(27, 2);
            statusText = null;
            switch (screenState) {
                case 1: {
                    // languageIndex -1 means no saved language, so a language is asked for first.
                    // Otherwise the text group is reloaded in the saved language.
                    if (languageIndex == -1) {
                        buildLanguageMenu(41);
                        setScreen(40);
                        return;
                    }
                    try {
                        ResourceCache.selectLanguage(languageIndex);
                        ResourceCache.queueGroup(13893984, 3);
                        ResourceCache.load();
                    } catch (Exception e) {
                    }
                    buildSoundQuestion();
                    setScreen(41);
                    return;
                }
                // Job 25 already chose the next screen: unlocks, awards or results.
                case 25: {
                    setScreen(nextScreen);
                    return;
                }
                // After a language change, first start continues with the sound question, and
                // otherwise settings is rebuilt in the new language.
                case 27: {
                    pendingKeys.removeAllElements();
                    setScreen(choiceReturnScreen);
                    if (choiceReturnScreen == 41) {
                        buildSoundQuestion();
                        return;
                    }
                    buildSettingsMenu(5);
                    return;
                }
                // Leaving a race ends on the title, which job 28 built.
                case 28: {
                    setScreen(5);
                    return;
                }
            }
        }
    }

    /**
     * Prepares the race loading screen. It picks one tip (ids 468..477, or 468..480 when the
     * friends list exists, always 468 while cheat flag 2 is on), wraps it to 110 pixels and swaps
     * in the race sounds. progressTarget 100 is reached when job 6 finishes.
     */
    private static void prepareRaceLoading() {
        try {
            ResourceCache.load();
            tipIndex = 0;
            // With the friends list off this is 468 + Random.next() % 10, one of the ten ids
            // 468..477.
            int messageId = cheatFlags[2] ? 468 : 468 + Random.next() % ((friendsAvailable ? 480 : 477) - 468 + 1);
            ResourceCache.queueGroup(327702, 2);
            ResourceCache.queue(messageId, 2);
            ResourceCache.load();
            MenuScreen.wrapText(ResourceCache.getString(messageId), messageLines, 110, Font.normal);
            ResourceCache.release(messageId, 3);
            statusText = ResourceCache.getString(539);
            shownProgress = 0;
            loadSteps = 0;
            progressTarget = 100;
            // Menu sounds are released and race sounds loaded before the race screen starts.
            Sound.releaseSounds();
            Sound.loadGameSounds();
        } catch (Exception e) {
        }
    }

    /**
     * Title screen 5. Keys are dropped during its first four frames, then each key goes to the
     * menu. Confirm (388 or 262) acts on the selected id: 0 track detail in mode 0, 1 level list
     * in mode 1, 2 records, 3 login, 4 settings, 5 help, 6 the license feature and 7 trial terms.
     * 263 opens the exit confirmation with item 1 preselected.
     */
    private void drawTitleMenu(Graphics g) {
        if (idleFrames < 4) {
            pendingKeys.removeAllElements();
            idleFrames++;
        }
        titleMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            titleMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (titleMenu.getSelectedId()) {
                    case 0: {
                        titleMenu = null;
                        gameMode = 0;
                        buildDetailMenu();
                        Sound.play(9, false);
                        setScreen(11);
                        return;
                    }
                    case 1: {
                        titleMenu = null;
                        gameMode = 1;
                        loadLevelSelect(unlockedLevel);
                        Sound.play(9, false);
                        setScreen(22);
                        return;
                    }
                    case 2: {
                        titleMenu = null;
                        recordsMenu = new MenuScreen(ResourceCache.getString(375), 3);
                        recordsMenu.addItem(ResourceCache.getString(367), 0);
                        recordsMenu.addItem(ResourceCache.getString(529), 1);
                        recordsMenu.setLeftLabel(ResourceCache.getString(524));
                        recordsMenu.setRightLabel(ResourceCache.getString(521));
                        Sound.play(9, false);
                        setScreen(16);
                        return;
                    }
                    case 3: {
                        titleMenu = null;
                        loginMenu = new MenuScreen(ResourceCache.getString(499), 4);
                        loginMenu.addText(ResourceCache.getString(500));
                        loginMenu.setLeftLabel(ResourceCache.getString(520));
                        loginMenu.setRightLabel(ResourceCache.getString(521));
                        loginMenu.selectItemById(1);
                        setScreen(30);
                        return;
                    }
                    case 4: {
                        titleMenu = null;
                        buildSettingsMenu(5);
                        Sound.play(9, false);
                        setScreen(20);
                        return;
                    }
                    case 5: {
                        titleMenu = null;
                        helpMenu = new MenuScreen(ResourceCache.getString(452), 3);
                        helpMenu.addItem(ResourceCache.getString(453), 0);
                        helpMenu.addItem(ResourceCache.getString(454), 1);
                        helpMenu.addItem(ResourceCache.getString(455), 2);
                        helpMenu.addItem(ResourceCache.getString(456), 3);
                        helpMenu.addItem(ResourceCache.getString(457), 4);
                        helpMenu.addItem(ResourceCache.getString(377), 5);
                        helpMenu.addItem(ResourceCache.getString(458), 6);
                        helpMenu.setLeftLabel(ResourceCache.getString(524));
                        helpMenu.setRightLabel(ResourceCache.getString(521));
                        Sound.play(9, false);
                        setScreen(7);
                        return;
                    }
                    case 6: {
                        if (LicenseManager.instance.isAvailable(0)) {
                            LicenseManager.instance.open();
                        }
                        return;
                    }
                    case 7: {
                        titleMenu = null;
                        Sound.stop();
                        buildTermsMenu();
                        setScreen(50);
                        return;
                    }
                }
            }
            if (key == 263) {
                exitMenu = new MenuScreen(ResourceCache.getString(459), 3);
                exitMenu.addItem(ResourceCache.getString(445), 0);
                exitMenu.addItem(ResourceCache.getString(446), 1);
                exitMenu.setLeftLabel(ResourceCache.getString(524));
                exitMenu.setRightLabel(ResourceCache.getString(521));
                exitMenu.selectItemById(1);
                Sound.play(10, false);
                setScreen(9);
                return;
            }
        }
    }

    /**
     * Fills levelInfoLines for levelSelection. Track names are wrapped to 116 pixels and keep at
     * most two lines each. A level above unlockedLevel loses its confirm label, so it cannot be
     * chosen.
     */
    private void buildLevelInfo() {
        if (levelInfoLines == null) {
            levelInfoLines = new String[6];
        }
        levelInfoLines[0] = ResourceCache.getString(556) + " " + levelDifficulty[levelSelection];
        levelInfoLines[1] = ResourceCache.getString(557);
        levelInfoLines[2] = ResourceCache.getString(558) + " 1: " + ResourceCache.getString(trackTable[levelTracks[levelSelection][0]][4]);
        Vector wrapped = new Vector();
        MenuScreen.wrapText(levelInfoLines[2], wrapped, 116, Font.normal);
        levelInfoLines[2] = (String) wrapped.elementAt(0);
        if (wrapped.size() > 1) {
            levelInfoLines[3] = (String) wrapped.elementAt(1);
        } else {
            levelInfoLines[3] = "";
        }
        wrapped.removeAllElements();
        if (levelTracks[levelSelection].length > 1) {
            levelInfoLines[4] = ResourceCache.getString(558) + " 2: " + ResourceCache.getString(trackTable[levelTracks[levelSelection][1]][4]);
            MenuScreen.wrapText(levelInfoLines[4], wrapped, 116, Font.normal);
            levelInfoLines[4] = (String) wrapped.elementAt(0);
            if (wrapped.size() > 1) {
                levelInfoLines[5] = (String) wrapped.elementAt(1);
            } else {
                levelInfoLines[5] = "";
            }
        } else {
            levelInfoLines[4] = levelInfoLines[5] = "";
        }
        if (levelSelection > unlockedLevel) {
            levelMenu.setLeftLabel(null);
            return;
        }
        levelMenu.setLeftLabel(ResourceCache.getString(524));
    }

    /**
     * Level list frame. It draws the panel with the level's texts and track icons, a dim overlay
     * and lock on a locked level, trophies on cleared tracks, a lock on the track not yet open,
     * and the two arrows. Left (384) and right (385) cycle the levels with wrap-around, confirm
     * picks an open level and back (263) returns to the title.
     */
    private void drawLevelSelect(Graphics g) {
        levelMenu.paint(g);
        int menuTop = MenuScreen.rowY(0);
        int panelH = (Font.normal.height + 1) * 6 + 14 + 25 +
                MenuScreen.getHeaderHeight();
        // Centres the panel between the top of the menu and y 145.
        int panelTop = menuTop + (145 - menuTop - panelH) / 2;
        int panelBottom = panelTop + panelH;
        MenuScreen.drawDialog(g, ResourceCache.getString(397 + levelSelection), null, 2, panelTop, 124, panelH);
        g.setClip(0, 0, 128, 160);
        int labelWidth = Font.normal.stringWidth(new StringBuffer().append(ResourceCache.getString(558)).append(" 2: ").toString());
        int infoY = panelTop + MenuScreen.getHeaderHeight() + 2;
        int i = 0;
        while (i < levelInfoLines.length) {
            if (i == 3 || i == 5) {
                Font.normal.draw(levelInfoLines[i], labelWidth + 5, infoY, g);
            } else {
                Font.normal.draw(levelInfoLines[i], 5, infoY, g);
            }
            infoY += Font.normal.height + 1;
            i++;
        }
        Image trackA = ResourceCache.getImage(levelTracks[levelSelection][0] + 322);
        Image trackB = null;
        int trackIndex = levelTracks[levelSelection].length > 1 ? levelTracks[levelSelection][1] : -1;
        if (trackIndex != -1) {
            trackB = ResourceCache.getImage(trackIndex + 322);
        }
        int iconY = panelBottom - 25 - 10;
        // A single icon is centred. Two icons sit on either side of x 64.
        g.drawImage(trackA, trackB == null ? (128 - trackA.getWidth()) / 2 : 64 - trackA.getWidth() - 2, iconY, 0);
        if (trackB != null) {
            g.drawImage(trackB, 66, iconY, 0);
        }
        g.setClip(0, 0, 128, 160);
        int offsetLeft = scrollOffset < 0 ? scrollOffset : 0;
        int offsetRight = scrollOffset > 0 ? scrollOffset : 0;
        if (levelSelection > unlockedLevel) {
            drawRGB(g, pixelBuffer, 0, 120, 4, panelTop + MenuScreen.getHeaderHeight(), 120, panelH - MenuScreen.getHeaderHeight());
            Image lock = ResourceCache.getImage(40);
            g.drawImage(lock, 123 - lock.getWidth(), panelTop + MenuScreen.getHeaderHeight() + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            // On a two-track level, levelClears 0 draws a lock on the second track, 1 a trophy on
            // the first and 2 trophies on both.
            int k = levelTracks[levelSelection].length;
            while (--k >= 0) {
                if (levelClears[levelSelection] > k) {
                    Image trophy = ResourceCache.getImage(46);
                    if (k == 0) {
                        g.drawImage(trophy, trackB == null
                                ? (128 - trackA.getWidth()) / 2 + (trackA.getWidth() - trophy.getWidth()) / 2
                                : 64 - trackA.getWidth() - 2 + (trackA.getWidth() - trophy.getWidth()) / 2,
                                iconY + (trackA.getHeight() - trophy.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(trophy, 66 + (trackB.getWidth() - trophy.getWidth()) / 2, iconY + (trackB.getHeight() - trophy.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (levelClears[levelSelection] < k) {
                    Image lock = ResourceCache.getImage(40);
                    g.drawImage(lock, 66 + (trackB.getWidth() - lock.getWidth()) / 2, iconY + (trackB.getHeight() - lock.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.drawImage(ResourceCache.getImage(35), offsetLeft + 11, panelBottom - 12 - 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(ResourceCache.getImage(36), offsetRight + 116, panelBottom - 12 - 2, Graphics.VCENTER | Graphics.HCENTER);
        if (scrollOffset < 0) {
            scrollOffset++;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key == 388 || key == 262) {
                if (levelSelection <= unlockedLevel) {
                    playedLevel = levelSelection;
                    // Starts on the first track not yet cleared, or on slot 0 when all are
                    // cleared.
                    if (levelClears[playedLevel] < levelTracks[playedLevel].length) {
                        nextLevelTrack = levelTracks[playedLevel][levelClears[playedLevel]];
                    } else {
                        nextLevelTrack = levelTracks[playedLevel][0];
                    }
                    levelMenu = null;
                    pixelBuffer = null;
                    shadowBuffer = null;
                    levelInfoLines = null;
                    rankTable = null;
                    try {
                        ResourceCache.releaseGroup(852289, 3);
                        ResourceCache.release(334, 1);
                        ResourceCache.load();
                    } catch (Exception e) {
                    }
                    Sound.play(9, false);
                    buildDetailMenu();
                    setScreen(11);
                    return;
                }
            }
            if (key == 263) {
                try {
                    ResourceCache.releaseGroup(852289, 3);
                    ResourceCache.release(334, 1);
                    ResourceCache.load();
                } catch (Exception e) {
                }
                pixelBuffer = null;
                levelMenu = null;
                shadowBuffer = null;
                levelInfoLines = null;
                rankTable = null;
                buildTitleMenu();
                titleMenu.selectItemById(1);
                pendingKeys.removeAllElements();
                Sound.play(10, false);
                setScreen(5);
                return;
            }
            if (key == 384) {
                // Wraps to the left: with 5 levels, 0 becomes 4.
                levelSelection = (levelTracks.length + levelSelection - 1) % levelTracks.length;
                buildLevelInfo();
                scrollOffset = -1;
            }
            if (key == 385) {
                levelSelection = ++levelSelection % levelTracks.length;
                buildLevelInfo();
                scrollOffset = 1;
            }
        }
    }

    /**
     * Track detail screen 11. The left half shows the course name and image, the right half the
     * track name and image, plus a badge for name 413 and a trophy for a cleared level track. Item
     * 0 starts the race on a loader thread (job 6), item 1 opens the course picker and item 2 the
     * track picker. Back returns to the title or to the level list.
     */
    private void drawTrackDetail(Graphics g) {
        detailMenu.paint(g);
        int menuTop = MenuScreen.rowY(3) + 1;
        int panelH = 145 - menuTop;
        int headerH = MenuScreen.getHeaderHeight();
        MenuScreen.fillPanel(g, 0, menuTop + headerH, 128, panelH - headerH, true);
        g.setClip(0, 0, 128, 160);
        MenuScreen.drawHeader(g, 0, menuTop, 63);
        MenuScreen.drawHeader(g, 65, menuTop, 63);
        g.setClip(0, 0, 128, 160);
        MenuScreen.drawScrollingText(g, ResourceCache.getString(GameState.frameDataA[courseIndex][5]), 1, menuTop, 62);
        MenuScreen.drawScrollingText(g, ResourceCache.getString(trackTable[trackIndex][4]), 65, menuTop, 62);
        g.setClip(0, 0, 128, 160);
        g.setColor(5570560);
        g.fillRect(63, menuTop, 2, panelH);
        g.drawImage(courseImage, 32 - courseImage.getWidth() / 2, menuTop + headerH + (panelH - headerH) / 2 - courseImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        Image overlay = ResourceCache.getImage(trackTable[trackIndex][1]);
        g.drawImage(overlay, 96 - overlay.getWidth() / 2, menuTop + headerH + (panelH - headerH) / 2 - overlay.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        if (trackTable[trackIndex][4] == 413) {
            g.drawImage(ResourceCache.getImage(321), 66, menuTop + 7 + 3 + 4, Graphics.TOP | Graphics.LEFT);
        }
        if (gameMode == 1) {
            int i = levelTracks[playedLevel].length;
            while (--i >= 0) {
                if (trackIndex == levelTracks[playedLevel][i] &&
                        levelClears[playedLevel] > i) {
                    g.drawImage(ResourceCache.getImage(46), 66, menuTop + 7 + 3 + 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        MenuScreen.updateAnimTimer();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            detailMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (detailMenu.getSelectedId()) {
                    case 0: {
                        // Preview data and detail images are freed and the menu resources released
                        // before job 6 loads the race.
                        clearCoursePreview();
                        ResourceCache.release(trackTable[trackIndex][1], 3);
                        ResourceCache.release(321, 3);
                        MenuScreen.releaseResources();
                        Sound.stop();
                        prepareRaceLoading();
                        detailMenu = null;
                        messagePageStart = System.currentTimeMillis();
                        messagePage = 0;
                        setScreen(6);
                        new Thread(this).start();
                        return;
                    }
                    case 1: {
                        coursePickerMenu = new MenuScreen(ResourceCache.getString(386), 0);
                        coursePickerMenu.setLeftLabel(ResourceCache.getString(524));
                        coursePickerMenu.setRightLabel(ResourceCache.getString(521));
                        savedCourseChoice = courseIndex;
                        // Snapshots the paint rows into courseColors. The preview edits
                        // courseColors; confirm copies them back, and back restores them from
                        // carPaintRows.
                        System.arraycopy(GameScene.carPaintRows, 0, courseColors, 0, GameScene.carPaintRows.length);
                        loadCoursePreview();
                        // The dim overlay for locked courses is built only while counter 5 is
                        // below 18.
                        if (progressCounters[5] < 18) {
                            int panelHeight = 142 - (MenuScreen.rowY(0) + 1) - (2 + Font.normal.height) - 2;
                            pixelBuffer = new int[panelHeight * 122];
                            fillArgb(pixelBuffer, 122, panelHeight, -1602945024, (byte) 92);
                        }
                        Sound.play(9, false);
                        setScreen(12);
                        return;
                    }
                    case 2: {
                        trackPickerMenu = new MenuScreen(ResourceCache.getString(385), 0);
                        trackPickerMenu.setLeftLabel(ResourceCache.getString(524));
                        trackPickerMenu.setRightLabel(ResourceCache.getString(521));
                        try {
                            ResourceCache.queueGroup(852289, 2);
                            ResourceCache.load();
                        } catch (Exception e) {
                        }
                        savedTrackChoice = trackIndex;
                        MenuScreen.resetAnimTimer();
                        if (isTrackLocked(trackIndex)) {
                            trackPickerMenu.setLeftLabel(null);
                        } else {
                            trackPickerMenu.setLeftLabel(ResourceCache.getString(524));
                        }
                        // The track overlay is built only while counter 6 is below 7, at the size
                        // of the track's title image.
                        if (progressCounters[6] < 7) {
                            int panelW = ResourceCache.getImage(trackTable[trackIndex][5]).getWidth();
                            int panelHeight = ResourceCache.getImage(trackTable[trackIndex][5]).getHeight();
                            pixelBuffer = new int[panelW * panelHeight];
                            fillArgb(pixelBuffer, panelW, panelHeight, -1602945024, (byte) 92);
                        }
                        Sound.play(9, false);
                        setScreen(15);
                        return;
                    }
                }
            }
            if (key == 263) {
                Sound.play(10, false);
                clearCoursePreview();
                detailMenu = null;
                ResourceCache.release(852289 + trackIndex, 3);
                if (gameMode == 0) {
                    buildTitleMenu();
                    titleMenu.selectItemById(0);
                    setScreen(5);
                    return;
                }
                loadLevelSelect(playedLevel);
                levelMenu.selectItemById(playedLevel);
                setScreen(22);
                return;
            }
        }
    }

    /**
     * Course chooser. Left and right (384, 385) step to the previous or next course isCourseBarred
     * does not bar. Up and down (386, 387) cycle the colour index of an unlocked course. Confirm keeps
     * the choice, and back (263) restores the course and colours.
     */
    private void drawCoursePicker(Graphics g) {
        coursePickerMenu.paint(g);
        int menuTop = MenuScreen.rowY(0) + 1;
        MenuScreen.drawDialog(g, ResourceCache.getString(GameState.frameDataA[courseIndex][5]), null, 1, menuTop, 126, 142 - menuTop);
        int panelTop = menuTop + 2 + Font.normal.height + 4;
        int panelBottom = 142;
        int labelY = panelTop + (panelBottom - panelTop) / 4 - Font.normal.height * 3 / 2 - 1;
        Font.normal.drawAnchored(courseGroup, 64, labelY, g, Graphics.TOP | Graphics.HCENTER);
        int difficultyY = labelY + (Font.normal.height + 1);
        Font.normal.drawAnchored(courseDifficulty, 64, difficultyY, g, Graphics.TOP | Graphics.HCENTER);
        int detailY = difficultyY + (Font.normal.height + 1);
        Font.normal.drawAnchored(courseDetail, 64, detailY, g, Graphics.TOP | Graphics.HCENTER);
        int imageMiddle = panelTop + (panelBottom - panelTop) * 3 / 4 - 1;
        g.drawImage(courseImage, 64, imageMiddle, Graphics.VCENTER | Graphics.HCENTER);
        int imageWidth = courseImage.getWidth();
        int arrowWidth = ResourceCache.getImage(35).getWidth();
        int offsetLeft = scrollOffset < 0 ? scrollOffset : 0;
        int offsetRight = scrollOffset > 0 ? scrollOffset : 0;
        if (scrollOffset < 0) {
            scrollOffset++;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
        Image barTop = ResourceCache.getImage(37);
        Image barBottom = ResourceCache.getImage(38);
        int barWidth = barTop.getWidth();
        // Colour cells are two thirds of the strip width tall, so an 18-pixel strip gives 12.
        int cellHeight = (barWidth << 1) / 3;
        int stripX = 124 - barWidth;
        int stripTop = menuTop + 2 + Font.normal.height + 4;
        stripTop -= 2;
        stripTop++;
        int stripBottomY = 140 - barBottom.getHeight();
        g.drawImage(barTop, stripX, stripTop, Graphics.TOP | Graphics.LEFT);
        stripTop += barTop.getHeight() + 1;
        // offset is half the number of whole cells that fit, which puts the current colour in the
        // middle. A 60-pixel strip with 14 pixels per cell fits 4 cells, giving offset 2, a start
        // 2 pixels down and colour indices c+2, c+1, c and c-1 from top to bottom.
        int offset = (stripBottomY - stripTop) / (cellHeight + 2) / 2;
        g.setClip(stripX, stripTop, barWidth, stripBottomY - stripTop);
        int y = stripTop + (stripBottomY - stripTop) % (cellHeight + 2) / 2;
        // Starts offset entries ahead and steps back one per cell, wrapping. The cell where offset
        // reaches 0 shows courseColors[courseIndex].
        int colorIndex = (courseColors[courseIndex] + offset) % GameScene.paintTable.length;
        while (y + cellHeight < stripBottomY) {
            g.setColor(Random.blend(16711680, GameScene.paintTable[colorIndex][0], GameScene.paintTable[colorIndex][1], GameScene.paintTable[colorIndex][2]));
            g.fillRect(stripX + 1, y + 1, barWidth - 2, cellHeight - 2);
            if (offset == 0) {
                g.setColor(0);
                g.drawRect(stripX + 1, y + 1, barWidth - 2, cellHeight - 2);
                g.setColor(16777215);
                g.drawRect(stripX, y, barWidth - 2, cellHeight - 2);
            }
            colorIndex = (colorIndex + GameScene.paintTable.length - 1) % GameScene.paintTable.length;
            y += cellHeight + 2;
            offset--;
        }
        g.setClip(0, 0, 128, 160);
        g.drawImage(barBottom, stripX, stripBottomY - 2, Graphics.TOP | Graphics.LEFT);
        // A locked course is dimmed with pixelBuffer and marked with the lock image.
        if (courseLocked[courseIndex]) {
            int overlayY = menuTop + 2 + Font.normal.height;
            drawRGB(g, pixelBuffer, 0, 122, 3, overlayY, 122, 142 - overlayY - 2);
            Image lock = ResourceCache.getImage(40);
            g.drawImage(lock, 5, 141 - lock.getHeight() - 2 - 1, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(ResourceCache.getImage(35), (128 - imageWidth - arrowWidth) / 2 - 2 + offsetLeft, imageMiddle, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(ResourceCache.getImage(36), (imageWidth + 128 + arrowWidth) / 2 + 2 + offsetRight, imageMiddle, Graphics.VCENTER | Graphics.HCENTER);
        MenuScreen.updateAnimTimer();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key == 388 || key == 262) {
                // Confirm on a locked course is ignored.
                if (courseLocked[courseIndex]) {
                    continue;
                }
                pixelBuffer = null;
                courseStats = null;
                coursePickerMenu = null;
                pendingKeys.removeAllElements();
                Sound.play(9, false);
                if (gameMode == 0) {
                    // Mode 0 stores the course as savedCourse, mode 1 per level in
                    // savedLevelCourse.
                    savedCourse = courseIndex;
                } else {
                    savedLevelCourse[playedLevel] = courseIndex;
                }
                System.arraycopy(courseColors, 0, GameScene.carPaintRows, 0, GameScene.carPaintRows.length);
                setScreen(11);
                return;
            }
            if (key == 384) {
                // Loops until an allowed course is found, so at least one course must not be
                // barred by isCourseBarred or this never ends.
                while (true) {
                    courseIndex = (courseIndex +
                            GameState.frameDataA.length - 1) % GameState.frameDataA.length;
                    if (!isCourseBarred(courseIndex)) {
                        break;
                    }
                }
                if (courseLocked[courseIndex]) {
                    coursePickerMenu.setLeftLabel(null);
                } else {
                    coursePickerMenu.setLeftLabel(ResourceCache.getString(524));
                }
                loadCoursePreview();
                scrollOffset = -1;
                Sound.play(9, false);
            }
            if (key == 385) {
                while (true) {
                    courseIndex = (courseIndex + 1) %
                            GameState.frameDataA.length;
                    if (!isCourseBarred(courseIndex)) {
                        break;
                    }
                }
                if (courseLocked[courseIndex]) {
                    coursePickerMenu.setLeftLabel(null);
                } else {
                    coursePickerMenu.setLeftLabel(ResourceCache.getString(524));
                }
                loadCoursePreview();
                scrollOffset = 1;
                Sound.play(10, false);
            }
            // Up and down wrap the colour index over GameScene.paintTable and redraw the tinted
            // preview. Locked courses keep their colour.
            if (key == 386 && !courseLocked[courseIndex]) {
                courseColors[courseIndex] = (courseColors[courseIndex] + 1) % GameScene.paintTable.length;
                loadCoursePreview();
                Sound.play(9, false);
            }
            if (key == 387 && !courseLocked[courseIndex]) {
                courseColors[courseIndex] = (courseColors[courseIndex] - 1 + GameScene.paintTable.length) % GameScene.paintTable.length;
                loadCoursePreview();
                Sound.play(10, false);
            }
            if (key == 263) {
                System.arraycopy(GameScene.carPaintRows, 0, courseColors, 0, GameScene.carPaintRows.length);
                courseIndex = savedCourseChoice;
                loadCoursePreview();
                courseStats = null;
                pixelBuffer = null;
                coursePickerMenu = null;
                pendingKeys.removeAllElements();
                Sound.play(10, false);
                setScreen(11);
                return;
            }
        }
    }

    /**
     * Decides whether the course picker skips a course. Mode 1 compares frameDataA[course][0] with
     * the level difficulty: above 200 at difficulty 1, above 194 at 2 and above 188 at 3 is
     * barred. A value of 196 therefore passes at 1 but not at 2 or 3, and mode 1 returns before
     * the track check. In mode 0 the track named 413 allows only courses 0..5 and 9..11.
     */
    private static boolean isCourseBarred(int courseIndex) {
        if (gameMode == 1) {
            int courseSkill = GameState.frameDataA[courseIndex][0];
            switch (levelDifficulty[playedLevel]) {
                case 1: {
                    if (courseSkill > 200) {
                        return true;
                    }
                    return false;
                }
                case 2: {
                    if (courseSkill > 194) {
                        return true;
                    }
                    return false;
                }
                case 3: {
                    if (courseSkill > 188) {
                        return true;
                    }
                    return false;
                }
            }
        }
        if (trackTable[trackIndex][4] == 413) {
            switch (courseIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11: {
                    return false;
                }
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Track picker screen 15. It draws the title image, track image, badge, lock and trophy, and
     * arrows in mode 0 or on two-track levels. Left and right step through the rows, in mode 1
     * only through the level's tracks. Confirm on an open track and back both end through
     * refreshTrack, which reloads the detail images and stores the track.
     */
    private void drawTrackPicker(Graphics g) {
        trackPickerMenu.paint(g);
        int menuTop = MenuScreen.rowY(0) + 1;
        Image trackImg = ResourceCache.getImage(trackTable[trackIndex][1]);
        Image titleImg = ResourceCache.getImage(trackTable[trackIndex][5]);
        int panelW = titleImg.getWidth();
        int panelH = menuTop + titleImg.getHeight() + MenuScreen.getHeaderHeight();
        int panelLeft = (128 - panelW) / 2;
        MenuScreen.drawDialog(g, ResourceCache.getString(trackTable[trackIndex][4]), null, panelLeft - 2, menuTop, panelW + 4, panelH - menuTop + 2);
        g.setClip(0, 0, 128, 160);
        int imageY = menuTop + MenuScreen.getHeaderHeight();
        g.drawImage(titleImg, panelLeft, imageY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(trackImg, (128 - trackImg.getWidth()) / 2, panelH - 10 - trackImg.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (trackTable[trackIndex][4] == 413) {
            g.drawImage(ResourceCache.getImage(321), panelLeft + 1, imageY + titleImg.getHeight() - 1 - ResourceCache.getImage(321).getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        int offsetLeft = scrollOffset < 0 ? scrollOffset : 0;
        int offsetRight = scrollOffset > 0 ? scrollOffset : 0;
        if (isTrackLocked(trackIndex)) {
            drawRGB(g, pixelBuffer, 0, titleImg.getWidth(), panelLeft, imageY, titleImg.getWidth(), titleImg.getHeight());
            Image lock = ResourceCache.getImage(40);
            g.drawImage(lock, panelLeft + panelW - 1 - lock.getWidth(), imageY + titleImg.getHeight() - 1 - lock.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (gameMode == 0 || levelTracks[playedLevel].length > 1) {
            g.drawImage(ResourceCache.getImage(35), panelLeft + panelW / 8 + offsetLeft, panelH - titleImg.getHeight() / 3, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(ResourceCache.getImage(36), panelLeft + panelW * 7 / 8 + offsetRight, panelH - titleImg.getHeight() / 3, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (scrollOffset < 0) {
            scrollOffset++;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
        if (gameMode == 1) {
            int i = levelTracks[playedLevel].length;
            while (--i >= 0) {
                if (trackIndex == levelTracks[playedLevel][i] &&
                        levelClears[playedLevel] > i) {
                    Image trophy = ResourceCache.getImage(46);
                    g.drawImage(trophy, panelLeft + 1, imageY + titleImg.getHeight() - 1 - trophy.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        MenuScreen.updateAnimTimer();
        boolean refreshTrack = false;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key == 388 || key == 262) {
                if (!isTrackLocked(trackIndex)) {
                    pendingKeys.removeAllElements();
                    // If the saved course is barred on the new track, course 9 is chosen, or
                    // course 3 while 9 is locked.
                    if (isCourseBarred(savedCourse)) {
                        if (courseLocked[9]) {
                            savedCourse = 3;
                            courseIndex = 3;
                        } else {
                            savedCourse = 9;
                            courseIndex = 9;
                        }
                    }
                    loadCoursePreview();
                    refreshTrack = true;
                }
            }
            if (key == 384) {
                while (true) {
                    trackIndex = (trackIndex + trackTable.length - 1) % trackTable.length;
                    // In mode 1, rows outside the level are skipped, so the level must list at
                    // least one track for this loop to end.
                    if (gameMode != 1 || !isTrackMissing(playedLevel, trackIndex)) {
                        break;
                    }
                }
                if (isTrackLocked(trackIndex)) {
                    trackPickerMenu.setLeftLabel(null);
                } else {
                    trackPickerMenu.setLeftLabel(ResourceCache.getString(524));
                }
                MenuScreen.resetAnimTimer();
                scrollOffset = -1;
                Sound.play(9, false);
            }
            if (key == 385) {
                while (true) {
                    trackIndex = (trackIndex + 1) % trackTable.length;
                    if (gameMode != 1 || !isTrackMissing(playedLevel, trackIndex)) {
                        break;
                    }
                }
                if (isTrackLocked(trackIndex)) {
                    trackPickerMenu.setLeftLabel(null);
                } else {
                    trackPickerMenu.setLeftLabel(ResourceCache.getString(524));
                }
                MenuScreen.resetAnimTimer();
                scrollOffset = 1;
                Sound.play(10, false);
            }
            if (key == 263) {
                trackIndex = savedTrackChoice;
                pendingKeys.removeAllElements();
                refreshTrack = true;
            }
        }
        // Commit path for both confirm and back. The picker images are swapped for the detail
        // images, and the index is saved as savedTrack or nextLevelTrack by mode.
        if (refreshTrack) {
            try {
                ResourceCache.releaseGroup(852289, 3);
                ResourceCache.queue(trackTable[trackIndex][1], 2);
                ResourceCache.queue(321, 2);
                ResourceCache.load();
            } catch (Exception e) {
            }
            if (gameMode == 0) {
                savedTrack = trackIndex;
            } else {
                nextLevelTrack = trackIndex;
            }
            trackPickerMenu = null;
            pixelBuffer = null;
            Sound.play(10, false);
            setScreen(11);
            return;
        }
    }

    /**
     * True when the track row is not one of the level's tracks.
     */
    private static boolean isTrackMissing(int level, int track) {
        int j = levelTracks[level].length;
        while (--j >= 0) {
            if (levelTracks[level][j] == track) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 0 uses the saved flag. In mode 1 a level track is open when its slot is at most
     * levelClears, that is every cleared slot plus the next one. With clears 1 on a two-track
     * level both tracks are open, with 0 only slot 0. Rows outside the level count as locked.
     */
    private static boolean isTrackLocked(int track) {
        if (gameMode == 0) {
            return trackLocked[track];
        }
        int k = levelTracks[playedLevel].length;
        while (--k >= 0) {
            if (track == levelTracks[playedLevel][k] &&
                    levelClears[playedLevel] >= k) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the preview texts, stats and image. loadCoursePreview rebuilds them when the preview
     * is needed again.
     */
    private void clearCoursePreview() {
        courseStats = null;
        courseGroup = null;
        courseDifficulty = null;
        courseDetail = null;
        courseImage = null;
    }

    /**
     * Refreshes the course texts and the course image tinted with courseColors[courseIndex].
     */
    private void loadCoursePreview() {
        int[] courseData = courseStats = GameState.loadIntArray(GameState.frameDataA[courseIndex][0]);
        courseGroup = ResourceCache.getString(417);
        switch (courseData[7]) {
            case 1:
            case 2:
            case 3: {
                courseGroup = courseGroup + courseData[7];
                break;
            }
        }
        courseDifficulty = ResourceCache.getString(418);
        switch (courseData[6]) {
            case 0: {
                courseDifficulty = courseDifficulty + ResourceCache.getString(526);
                break;
            }
            case 1: {
                courseDifficulty = courseDifficulty + ResourceCache.getString(527);
                break;
            }
            case 2: {
                courseDifficulty = courseDifficulty + ResourceCache.getString(528);
                break;
            }
        }
        courseDetail = ResourceCache.getString(419);
        // The number is entry 0 shifted right by 10 bits, so 204800 gives 200, followed by unit
        // string 416.
        courseDetail = courseDetail + (courseData[0] >> 10);
        courseDetail = courseDetail + ResourceCache.getString(416);
        try {
            ResourceCache.load();
            // The course image is loaded, tinted, and its source released straight away. On
            // failure the method returns and courseImage keeps its previous value.
            ResourceCache.queue(GameState.frameDataA[courseIndex][6], 1);
            ResourceCache.load();
            courseImage = GameState.loadImage(GameState.frameDataA[courseIndex][6], courseColors[courseIndex]);
            ResourceCache.release(GameState.frameDataA[courseIndex][6], 3);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Exit confirmation screen 9. Item 0 quits the application. Item 1 or back returns to the
     * title menu that is still built.
     */
    private void drawExitConfirm(Graphics g) {
        exitMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            exitMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (exitMenu.getSelectedId()) {
                    case 0: {
                        App.quit();
                        return;
                    }
                    case 1: {
                        exitMenu = null;
                        Sound.play(9, false);
                        setScreen(5);
                        return;
                    }
                }
            }
            if (key == 263) {
                exitMenu = null;
                Sound.play(10, false);
                setScreen(5);
                return;
            }
        }
    }

    /**
     * Shows one help text on screen 8. Every key goes to the menu for scrolling, and back returns
     * to the help list.
     */
    private void drawHelpText(Graphics g) {
        helpTextMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            helpTextMenu.handleKey(key);
            if (key == 263) {
                helpTextMenu = null;
                Sound.play(10, false);
                setScreen(7);
                return;
            }
        }
    }

    /**
     * Online menu screen 10. Item 0 requests the top 50 scores for the current track and waits.
     * Item 1 opens the sort options, item 2 shows savedRecords without a request and item 3 opens
     * the name prompt. Back returns to title item 3. Sound 14 is started on every frame.
     */
    private void drawOnlineMenu(Graphics g) {
        onlineMenu.paint(g);
        MenuScreen.updateAnimTimer();
        Sound.play(14, true);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            onlineMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (onlineMenu.getSelectedId()) {
                    case 0: {
                        if (storeSession == null) {
                            storeSession = new Connection(this);
                        }
                        // Track paths are 1-based, so trackIndex 0 asks for "Track1".
                        storeSession.requestScores(1, new StringBuffer().append("Track").append(trackIndex + 1).append("/%").toString(), "%", 1, 50);
                        setShowAlt(false);
                        pendingState = 655360;
                        setScreen(31);
                        return;
                    }
                    case 1: {
                        buildSortMenu();
                        setScreen(34);
                        return;
                    }
                    case 2: {
                        dialogMenu = null;
                        if (rankingRecords != null) {
                            rankingRecords = null;
                        }
                        rankingRecords = savedRecords;
                        buildRankingList(509, 6);
                        System.gc();
                        pendingKeys.removeAllElements();
                        pendingState = 655362;
                        setScreen(33);
                        return;
                    }
                    case 3: {
                        buildNamePrompt();
                        setScreen(36);
                        return;
                    }
                }
            }
            if (key == 263) {
                helpMenu = null;
                buildTitleMenu();
                titleMenu.selectItemById(3);
                pendingKeys.removeAllElements();
                Sound.play(10, false);
                setScreen(5);
                return;
            }
        }
    }

    /**
     * Login prompt screen 30. Confirm stops sound, starts storeSession.login and waits on screen
     * 31 with pendingState 327683. Back returns to title item 3 and closes the session.
     */
    private void drawLoginPrompt(Graphics g) {
        loginMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            loginMenu.handleKey(key);
            if (key == 388 || key == 262) {
                Sound.stop();
                if (storeSession == null) {
                    storeSession = new Connection(this);
                }
                storeSession.login();
                // A login cut short (back or a failure) may have left the second step pending.
                confirmPending = false;
                loginMenu = null;
                setShowAlt(false);
                pendingState = 327683;
                setScreen(31);
                return;
            }
            if (key == 263) {
                loginMenu = null;
                buildTitleMenu();
                titleMenu.selectItemById(3);
                pendingKeys.removeAllElements();
                if (storeSession != null) {
                    storeSession.close();
                    storeSession = null;
                }
                setScreen(5);
                return;
            }
        }
    }

    /**
     * Waiting screen for server requests. onRequestResult stores a result only while this screen
     * is shown. Result 1 continues according to pendingState, and 2 or 3 show the error screen.
     * Back (263) cancels and returns where pendingState points. requestResult goes back to -1
     * once handled.
     */
    private void drawWaitScreen(Graphics g) {
        MenuScreen.drawPlainBackground(g);
        Font.title.draw(ResourceCache.getString(showAlt ? 540 : 503).toUpperCase(),
                1 + (126 - Font.label.stringWidth(ResourceCache.getString(showAlt ? 540 : 503).toUpperCase()) >> 1), 120, g);
        int labelWidth = Font.label.stringWidth(ResourceCache.getString(521));
        Font.label.draw(ResourceCache.getString(521), 128 - MenuScreen.margin - labelWidth, 160 - MenuScreen.margin - Font.label.height, g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            dialogMenu.handleKey(key);
            if (key == 263) {
                // Back cancels according to pendingState. A login returns to the title, a track
                // list to the online menu, an upload to the after-race menu and a filtered list to
                // the sort options.
                switch (pendingState) {
                    case 327683: {
                        dialogMenu = null;
                        buildTitleMenu();
                        titleMenu.selectItemById(3);
                        pendingKeys.removeAllElements();
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(5);
                        break;
                    }
                    case 655360: {
                        dialogMenu = null;
                        buildOnlineMenu();
                        onlineMenu.selectItemById(0);
                        pendingKeys.removeAllElements();
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(10);
                        break;
                    }
                    case 1572864:
                    case 2031616: {
                        dialogMenu = null;
                        buildAfterRaceMenu();
                        afterRaceMenu.selectItemById(0);
                        pendingKeys.removeAllElements();
                        setScreen(24);
                        break;
                    }
                    case 2228224: {
                        dialogMenu = null;
                        buildSortMenu();
                        pendingKeys.removeAllElements();
                        setScreen(34);
                        break;
                    }
                }
                pendingState = -1;
            }
        }
        if (requestResult == -1) {
            return;
        }
        switch (requestResult) {
            case 1: {
                switch (pendingState) {
                    case 327683: {
                        // Login takes two steps. The first success sends a list request for
                        // Track7, which is row 6, and sets confirmPending. The second success
                        // keeps the results as savedRecords and opens the online menu. While the
                        // session is busy the request is not sent, and a later result tries again.
                        if (confirmPending) {
                            if (savedRecords == null) {
                                savedRecords = storeSession.getResults();
                            }
                            dialogMenu = null;
                            confirmPending = false;
                            pendingKeys.removeAllElements();
                            buildOnlineMenu();
                            setScreen(10);
                            break;
                        }
                        if (!storeSession.isBusy()) {
                            storeSession.requestScores(1, "Track7/%", "%", 1, 10);
                            confirmPending = true;
                            if (savedRecords != null) {
                                savedRecords = null;
                            }
                        }
                        break;
                    }
                    case 655360:
                    case 2228224: {
                        if (rankingRecords != null) {
                            rankingRecords = null;
                            System.gc();
                        }
                        if (storeSession != null) {
                            rankingRecords = storeSession.getResults();
                        }
                        dialogMenu = null;
                        pendingKeys.removeAllElements();
                        // An empty friends list (type 2) gets its own message screen instead of an
                        // empty ranking list.
                        if (pendingState == 2228224 && 2 == ((Integer) scoreListTypes.elementAt(sortSelection >> 16)).intValue() &&
                                rankingRecords.length == 0) {
                            emptyListMenu = new MenuScreen(ResourceCache.getString(499), 1);
                            emptyListMenu.addText(ResourceCache.getString(555));
                            emptyListMenu.setLeftLabel(ResourceCache.getString(520));
                            setScreen(39);
                            break;
                        }
                        // Lists opened from the online menu (high half 10) are titled by the name
                        // of track trackIndex. Filter lists use the chosen track option.
                        buildRankingList((pendingState >> 16 & 65535) == 10 ? 508 : 368, (pendingState >> 16 & 65535) == 10 ? trackIndex : sortSelection >> 8 & 255);
                        setScreen(33);
                        break;
                    }
                    case 1572864: {
                        dialogMenu = null;
                        scoreSaveMenu = new MenuScreen(ResourceCache.getString(551), 4);
                        scoreSaveMenu.addText(ResourceCache.getString(552));
                        scoreSaveMenu.setLeftLabel(ResourceCache.getString(549));
                        pendingKeys.removeAllElements();
                        Sound.play(14, true);
                        setScreen(38);
                        break;
                    }
                    case 2031616: {
                        // Deferred upload: the first success submits the score and switches to
                        // 1572864, so the next success shows the saved screen.
                        storeSession.submitScore(GameScene.totalTime, new StringBuffer().append("Track").append(trackIndex + 1).append("/").append(ResourceCache.getString(GameState.frameDataA[courseIndex][5])).append(GameState.levelGroup(courseIndex)).toString(), "param");
                        pendingState = 1572864;
                        break;
                    }
                }
                break;
            }
            case 2:
            case 3: {
                // A failure (2 or 3) in any of these states closes the session and opens the error
                // screen, which returns according to pendingState.
                switch (pendingState) {
                    case 327683:
                    case 655360:
                    case 1572864:
                    case 2031616:
                    case 2228224: {
                        dialogMenu = null;
                        pendingKeys.removeAllElements();
                        errorMenu = new MenuScreen(ResourceCache.getString(502), 4);
                        errorMenu.addText(ResourceCache.getString(501));
                        errorMenu.setLeftLabel(ResourceCache.getString(520));
                        errorMenu.selectItemById(1);
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(32);
                        Sound.play(14, true);
                        break;
                    }
                }
                break;
            }
        }
        requestResult = -1;
    }

    /**
     * Error screen 32. Confirm (262) returns where pendingState points, closes the session and
     * resets pendingState to -1. For 655360 and 655361 the low half is the online item selected on
     * return.
     */
    private void drawErrorScreen(Graphics g) {
        errorMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            errorMenu.handleKey(key);
            if (key == 262) {
                switch (pendingState) {
                    case 327683: {
                        errorMenu = null;
                        buildTitleMenu();
                        titleMenu.selectItemById(3);
                        pendingKeys.removeAllElements();
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(5);
                        break;
                    }
                    case 655360:
                    case 655361: {
                        errorMenu = null;
                        buildOnlineMenu();
                        onlineMenu.selectItemById(pendingState & 65535);
                        pendingKeys.removeAllElements();
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(10);
                        break;
                    }
                    case 1572864:
                    case 2031616: {
                        errorMenu = null;
                        buildAfterRaceMenu();
                        afterRaceMenu.selectItemById(0);
                        pendingKeys.removeAllElements();
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(24);
                        break;
                    }
                    case 2228224: {
                        errorMenu = null;
                        buildOnlineMenu();
                        onlineMenu.selectItemById(1);
                        pendingKeys.removeAllElements();
                        if (storeSession != null) {
                            storeSession.close();
                            storeSession = null;
                        }
                        setScreen(10);
                        break;
                    }
                }
                pendingState = -1;
            }
        }
    }

    /**
     * Ranking list screen 33. It draws seven visible rows of rankingRecords with rank, name and
     * time, and a scroll bar when there are more than seven. Up and down scroll by one row, and
     * back returns according to pendingState.
     */
    private void drawRankingList(Graphics g) {
        rankingListMenu.paint(g);
        rankingListMenu.drawTitle(g);
        MenuScreen.updateAnimTimer();
        int menuTop = MenuScreen.rowY(0) + 1;
        // Row height is 1.5 font heights rounded down to an even number: height 9 gives 13 & ~1 =
        // 12.
        int rowH = Font.normal.height * 3 / 2 & 0xfffe;
        int headerH = MenuScreen.getHeaderHeight();
        int panelH = headerH + 1 + rowH * 7;
        MenuScreen.drawDialog(g, ResourceCache.getString(trackTable[rankingTrack][4]), null, 2, menuTop, 124, panelH);
        g.setClip(0, 0, 128, 160);
        int listTop = menuTop + headerH;
        int listH = panelH - (headerH + 1);
        boolean scrollable = false;
        // 50 records with 12-pixel rows give maxScroll 12 * 43 = 516.
        int maxScroll = rankingRecords.length > 7 ? rowH * (rankingRecords.length - 7) : 0;
        if (rankingRecords.length > 7) {
            scrollable = true;
            // scroll bar
            g.setColor(5570560);
            g.drawRect(120, listTop, 6, listH);
            g.setColor(16777215);
            g.fillRect(121, listTop + 1, 4, listH - 1);
            g.setColor(5570560);
            // The thumb is 24 pixels tall. Its top moves over listH - 27 pixels in proportion to
            // scrollPosition / maxScroll.
            g.fillRect(122, listTop + 2 + (listH - 24 - 3) * scrollPosition / maxScroll, 2, 24);
        }
        g.drawLine(Font.normal.charWidth * 3 + 1 + 2, listTop, Font.normal.charWidth * 3 + 1 + 2, listTop + rowH * 7 - 1);
        g.drawLine(122 - Font.normal.stringWidth(blankText) - (scrollable ? 6 : 0), listTop,
                122 - Font.normal.stringWidth(blankText) - (scrollable ? 6 : 0), listTop + rowH * 7 - 1);
        int nameWidth = 128 - (8 + Font.normal.charWidth * 3 + Font.normal.stringWidth(blankText) + (scrollable ? 6 : 0));
        int ellipsisWidth = Font.normal.stringWidth("...");
        int firstRow = scrollPosition / rowH;
        int y = listTop + (1 + (rowH - Font.normal.height >> 1));
        for (int row = firstRow; row < firstRow + 7; row++) {
            if (rankingRecords != null && row < rankingRecords.length) {
                Font.normal.draw(new StringBuffer().append("").append(rankingRecords[row].rank).append(".").toString(), 5, y - 1, g);
                String name = rankingRecords[row].name.trim();
                if (Font.normal.stringWidth(name) > nameWidth) {
                    int cut;
                    // Drops characters from the end until the rest leaves room for the ellipsis
                    // plus 2 pixels.
                    for (cut = name.length() - 1; Font.normal.stringWidth(name.substring(0, cut)) >= nameWidth - (ellipsisWidth + 2); cut--) {
                    }
                    name = name.substring(0, cut) + "...";
                }
                Font.normal.draw("" + name, Font.normal.charWidth * 3 + 2 + 2, y - 1, g);
                String score = GameScene.formatTime(rankingRecords[row].score).toString();
                Font.normal.draw(score, 125 - Font.normal.stringWidth(score) - (scrollable ? 6 : 0), y - 1, g);
            }
            if (row != firstRow + 7 - 1) {
                g.drawLine(2, y + Font.normal.height, 126 - (scrollable ? 6 : 1), y + Font.normal.height);
            }
            y += rowH;
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            rankingListMenu.handleKey(key);
            if (key == 263) {
                switch (pendingState) {
                    case 655360:
                    case 655362: {
                        rankingListMenu = null;
                        buildOnlineMenu();
                        // Returns to the online item that opened the list, 0 or 2, taken from the
                        // low byte.
                        onlineMenu.selectItemById(pendingState & 0xff);
                        pendingKeys.removeAllElements();
                        setScreen(10);
                        return;
                    }
                    case 2228224: {
                        rankingListMenu = null;
                        buildSortMenu();
                        pendingKeys.removeAllElements();
                        setScreen(34);
                        return;
                    }
                    default:
                        pendingState = -1;
                        break;
                }
            }
            // Up press or repeat (386, 1154) and down (387, 1155) move one row, kept within
            // 0..maxScroll.
            if (key == 386 || key == 1154) {
                if (scrollPosition > 0) {
                    scrollPosition -= rowH;
                }
                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }
            }
            if (key != 387 && key != 1155) {
                continue;
            }
            if (scrollPosition < maxScroll) {
                scrollPosition += rowH;
            }
            if (scrollPosition > maxScroll) {
                scrollPosition = maxScroll;
            }
        }
    }

    /**
     * Sort options screen 34. Confirm stores the three choices in sortSelection and sends a
     * request by category type: up to 50 scores for type 0, or the friends list for type 2. It
     * then waits with pendingState 2228224. Back returns to online item 1.
     */
    private void drawSortOptions(Graphics g) {
        sortMenu.paint(g);
        MenuScreen.updateAnimTimer();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            sortMenu.handleKey(key);
            if (key == 262) {
                sortSelection = sortSelection & ~0xff | sortMenu.getOptionValue(0);
                sortSelection = sortSelection & ~0xff00 | sortMenu.getOptionValue(1) << 8;
                sortSelection = sortSelection & ~0xff0000 | sortMenu.getOptionValue(2) << 16;
                if (storeSession == null) {
                    storeSession = new Connection(this);
                }
                int listType = ((Integer) scoreListTypes.elementAt(sortSelection >> 16)).intValue();
                // Filter 3 and track 2 give the path Track3/, then string 387, then %.
                String filter = (sortSelection & 0xff) == 0 ? "%"
                        : ResourceCache.getString(sortLabelIds[sortSelection & 0xff]) + "%";
                switch (listType) {
                    case 0: {
                        storeSession.requestScores(1, "Track" + ((sortSelection >> 8 & 0xff) + 1) + "/" + filter, "%", 0, 50);
                        break;
                    }
                    case 2: {
                        storeSession.requestFriendScores("Track" + ((sortSelection >> 8 & 0xff) + 1) + "/" + filter, "");
                        break;
                    }
                }
                sortMenu = null;
                setShowAlt(false);
                pendingKeys.removeAllElements();
                pendingState = 2228224;
                setScreen(31);
                return;
            }
            if (key == 263) {
                sortMenu = null;
                buildOnlineMenu();
                onlineMenu.selectItemById(1);
                pendingKeys.removeAllElements();
                setScreen(10);
                return;
            }
        }
    }

    /**
     * Name entry before an upload, screen 35. Digits and delete edit the name. Confirm (262 or
     * 261) submits only when the trimmed name is longer than three characters. Status 0 waits for
     * the upload result (1572864); any other status waits for a connection result and submits then
     * (2031616). Back returns to the after-race menu.
     */
    private void drawScoreNameEntry(Graphics g) {
        nameEntryMenu.paint(g);
        updateCursor();
        int y = MenuScreen.rowY(0) + 1;
        Vector lines = new Vector();
        MenuScreen.wrapText(ResourceCache.getString(514).toUpperCase(), lines, 124, Font.label);
        for (int i = 0; i < lines.size(); i++) {
            Font.title.draw((String) lines.elementAt(i), 128 - Font.title.stringWidth((String) lines.elementAt(i)) >> 1, y, g);
            y += 7;
        }
        int boxH = (Font.normal.height << 1) + 14 + Font.normal.height;
        MenuScreen.fillPanel(g, 2, y, 124, boxH, true);
        g.setColor(5570560);
        g.setClip(0, 0, 128, 160);
        g.drawRect(2, y, 124, boxH);
        g.drawRect(3, y + 1, 122, boxH - 2);
        int cellW = Font.normal.height + 1;
        // Centres ten cells of width cellW, plus their 2-pixel gaps counted as 18, within 126
        // pixels.
        int fieldX = 1 + (126 - (cellW * 10 + 18)) >> 1;
        y += 2;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            handleNameKey(key);
            if (key != 262 && key != 261 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    nameEntryMenu = null;
                    buildAfterRaceMenu();
                    afterRaceMenu.selectItemById(0);
                    pendingKeys.removeAllElements();
                    setScreen(24);
                    return;
                }
                continue;
            }
            storeSession.setPlayerName(new String(nameChars));
            int status = storeSession.submitScore(GameScene.totalTime,
                    "Track" + (trackIndex + 1) + "/" + ResourceCache.getString(GameState.frameDataA[courseIndex][5])
                    + GameState.levelGroup(courseIndex), "param");
            nameEntryMenu = null;
            setShowAlt(true);
            pendingKeys.removeAllElements();
            setScreen(31);
            Sound.stop();
            if (status == 0) {
                pendingState = 1572864;
                return;
            }
            pendingState = 2031616;
            return;
        }
        if (new String(nameChars).trim().length() > 3) {
            // The confirm label shows only once the name is long enough.
            nameEntryMenu.setLeftLabel(ResourceCache.getString(523));
        } else {
            nameEntryMenu.setLeftLabel("");
        }
        String prompt = ResourceCache.getString(516).toUpperCase();
        Font.label.draw(prompt, 128 - Font.label.stringWidth(prompt) >> 1, y, g);
        drawNameField(g, y + (Font.label.height + 2), fieldX, cellW, 2);
    }

    /**
     * Shown after a name was stored. 261 or 262 returns to online item 3 and closes the session.
     */
    private void drawNameSaved(Graphics g) {
        nameSavedMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            nameSavedMenu.handleKey(key);
            if (key != 261 && key != 262) {
                continue;
            }
            nameSavedMenu = null;
            buildOnlineMenu();
            onlineMenu.selectItemById(3);
            pendingKeys.removeAllElements();
            if (storeSession != null) {
                storeSession.close();
                storeSession = null;
            }
            setScreen(10);
            return;
        }
    }

    /**
     * Online name prompt screen 36. Keys edit the name. 261 or 262 with more than three characters
     * stores it in the session and shows it with the session code on screen 37. Back returns to
     * online item 3 and closes the session.
     */
    private void drawNamePrompt(Graphics g) {
        namePromptMenu.paint(g);
        namePromptMenu.drawTitle(g);
        if (storeSession == null) {
            storeSession = new Connection(this);
        }
        updateCursor();
        int cellW = Font.normal.height + 1;
        int fieldX = 1 + (126 - (cellW * 10 + 18)) >> 1;
        int menuTop = MenuScreen.rowY(0) + 1;
        int panelH = ResourceCache.getImage(32).getHeight() + (Font.normal.height << 2) + 4;
        int panelTop = menuTop + (144 - menuTop - panelH) / 2;
        MenuScreen.drawDialog(g, ResourceCache.getString(515), null, 2, panelTop, 124, panelH);
        g.setClip(0, 0, 128, 160);
        int fieldY = panelTop + (ResourceCache.getImage(32).getHeight() + 2);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            handleNameKey(key);
            namePromptMenu.handleKey(key);
            if (key != 261 && key != 262 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    namePromptMenu = null;
                    buildOnlineMenu();
                    onlineMenu.selectItemById(3);
                    if (storeSession != null) {
                        storeSession.close();
                        storeSession = null;
                    }
                    setScreen(10);
                    return;
                }
                continue;
            }
            storeSession.setPlayerName(new String(nameChars));
            namePromptMenu = null;
            nameSavedMenu = new MenuScreen(ResourceCache.getString(507), 1);
            nameSavedMenu.addText(ResourceCache.getString(510));
            nameSavedMenu.addText("");
            nameSavedMenu.addText(ResourceCache.getString(515) + ":");
            nameSavedMenu.addText(storeSession.getPlayerName());
            nameSavedMenu.addText("");
            nameSavedMenu.addText(ResourceCache.getString(511));
            nameSavedMenu.addText(storeSession.getCode().toUpperCase());
            nameSavedMenu.setLeftLabel(ResourceCache.getString(520));
            setScreen(37);
            return;
        }
        if (new String(nameChars).trim().length() > 3) {
            namePromptMenu.setLeftLabel(ResourceCache.getString(520));
        } else {
            namePromptMenu.setLeftLabel("");
        }
        drawNameField(g, fieldY, fieldX, cellW, 2);
    }

    /**
     * Draws ten character cells with underlines, each cellW wide with 2-pixel gaps. The cursor
     * cell shows a blinking bar instead of an underline. Cells 0..3 use a different underline
     * colour from the rest. Hint string 553 is centred below.
     */
    private void drawNameField(Graphics g, int y, int x, int cellW, int spacing) {
        y += 2;
        int lineY = y + Font.normal.height + 2;
        for (int i = 0; i < nameChars.length; i++) {
            int cellX = x + i * (cellW + 2);
            String ch = "" + nameChars[i];
            Font.normal.draw(ch, cellX + (cellW - Font.normal.stringWidth(ch) >> 1), y, g);
            if (i == nameCursor) {
                if (cursorBlink) {
                    g.setColor(5570560);
                    g.fillRect(cellX, lineY - 1, cellW, 3);
                }
                continue;
            }
            g.setColor(i > 3 ? 5570560 : 16711680);
            g.drawLine(cellX, lineY, cellX + cellW, lineY);
        }
        String hint = ResourceCache.getString(553);
        Font.normal.draw(hint, 128 - Font.normal.stringWidth(hint) >> 1, lineY + 2, g);
    }

    /**
     * Flips the blink every 500 ms. After 2000 ms without a digit it commits the cycled character
     * by moving the cursor one cell, never past cell 9, and sets cursorMoved so that handleNameKey
     * does not advance again.
     */
    private void updateCursor() {
        long now = System.currentTimeMillis();
        if (now - screenTimer > 500L) {
            cursorBlink = !cursorBlink;
            screenTimer = System.currentTimeMillis();
        }
        // commit the pending character after two seconds without input
        if (charIndex != -1 && now - lastKeyTime > 2000L && !cursorMoved) {
            charIndex = -1;
            if (nameCursor < nameChars.length - 1) {
                nameCursor++;
            }
            cursorMoved = true;
        }
    }

    /**
     * Multi-tap editing. Digit presses 267..276 map to keys 0..9 as key - 267. A new key, or any
     * key after a commit, first moves to the next cell, clamped at 9. Repeated taps of one key
     * cycle its letters in place, so three quick taps of 2 (268) write A, then B, then C into one
     * cell.
     */
    private void handleNameKey(int key) {
        int digit = key - 256 - 11;
        if (key >= 267 && key <= 276) {
            lastKeyTime = System.currentTimeMillis();
            if ((lastKey != -1 || cursorMoved) && (key != lastKey || cursorMoved)) {
                if (!cursorMoved && ++nameCursor > nameChars.length - 1) {
                    nameCursor = nameChars.length - 1;
                } else {
                    cursorMoved = false;
                }
                charIndex = -1;
            }
            charIndex = ++charIndex % keypadChars[digit].length();
            nameChars[nameCursor] = keypadChars[digit].charAt(charIndex);
            lastKey = key;
        }
        // 264 or 257 deletes. On a blank cell it steps back and blanks that cell. Otherwise it
        // blanks the current cell when the next cell is blank or the cursor is on the last cell.
        if (key == 264 || key == 257) {
            if (nameCursor <= nameChars.length - 1 && nameChars[nameCursor] == ' ') {
                if (nameCursor > 0) {
                    nameCursor--;
                }
                nameChars[nameCursor] = ' ';
                charIndex = -1;
            } else if (nameCursor < nameChars.length - 1 && nameChars[nameCursor + 1] == ' ') {
                nameChars[nameCursor] = ' ';
                charIndex = -1;
            } else if (nameCursor == nameChars.length - 1) {
                nameChars[nameCursor] = ' ';
                charIndex = -1;
            }
            cursorMoved = true;
        }
    }

    /**
     * Upload confirmation screen 38. 262 returns to the after-race menu with upload disabled and
     * repeat selected.
     */
    private void drawScoreSaved(Graphics g) {
        scoreSaveMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            scoreSaveMenu.handleKey(key);
            if (key == 262) {
                scoreSaveMenu = null;
                pendingKeys.removeAllElements();
                buildAfterRaceMenu();
                afterRaceMenu.disableItem(0, false);
                afterRaceMenu.selectItemById(1);
                setScreen(24);
                return;
            }
        }
    }

    /**
     * Message for an empty friends list. 262 returns to online item 1.
     */
    private void drawEmptyList(Graphics g) {
        emptyListMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            emptyListMenu.handleKey(key);
            if (key == 262) {
                emptyListMenu = null;
                pendingKeys.removeAllElements();
                buildOnlineMenu();
                onlineMenu.selectItemById(1);
                setScreen(10);
            }
        }
    }

    /**
     * A chosen language reloads texts on a loader thread (job 27, progressTarget 10), which then
     * returns to choiceReturnScreen.
     */
    private void drawLanguageMenu(Graphics g) {
        languageMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            languageMenu.handleKey(key);
            if (key != 388 && key != 262) {
                // Back exists only when opened from settings. On first start, keys other than
                // confirm are ignored.
                if (choiceReturnScreen == 20 && key == 263) {
                    languageMenu = null;
                    pendingKeys.removeAllElements();
                    buildSettingsMenu(5);
                    setScreen(choiceReturnScreen);
                }
                continue;
            }
            languageIndex = languageMenu.getSelectedId();
            beginLoading(true, true);
            progressTarget = 10;
            setScreen(27);
            new Thread(this).start();
        }
    }

    /**
     * Sound question on first start. 262 enables sound and 263 disables it. The choice is saved,
     * and splash 21 starts and waits for a key.
     */
    private void drawSoundQuestion(Graphics g) {
        soundMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            soundMenu.handleKey(key);
            if (key != 263 && key != 262) {
                continue;
            }
            if (key == 263) {
                Sound.disableSound();
            } else {
                Sound.enableSound();
            }
            saveProgress();
            soundMenu = null;
            setTransition(21, 0, 0, true);
            setScreen(42);
        }
    }

    /**
     * Splash phases. -1 starts the timer. 0 fades the image in over 1500 ms under a
     * transitionFadeColor overlay whose alpha drops from 255 to 0; at 750 ms it is 255*750/1500 = 127.
     * 1 holds for 3000 ms, or until a key press when skipAllowed. 2 darkens to black over 1500 ms.
     * 3 moves to screen 43.
     */
    private void drawSplash(Graphics g) {
        switch (transitionPhase) {
            case -1:
                screenTimer = System.currentTimeMillis();
                transitionPhase++;
                return;
            case 0:
            case 2:
                if (System.currentTimeMillis() - screenTimer < 1500L) {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(transitionColor);
                    g.fillRect(0, 0, 128, 160);
                    if (transitionImage != null) {
                        g.drawImage(transitionImage, 128 - transitionImage.getWidth() >> 1, 160 - transitionImage.getHeight() >> 1, 0);
                        int fadeColor = transitionPhase == 0 ? transitionFadeColor : 0;
                        int elapsed = (int) (System.currentTimeMillis() - screenTimer);
                        for (int i = 0; i < framePixels.length; i++) {
                            if (transitionPhase == 0) {
                                // Fade-in alpha falls in a straight line over 1500 ms. Fade-out
                                // alpha rises from 0 to 255 with black as the colour.
                                framePixels[i] = 255 * (1500 - elapsed) / 1500 << 24 | fadeColor;
                                continue;
                            }
                            framePixels[i] = elapsed * 255 / 1500 << 24 | fadeColor;
                        }
                        drawRGB(g, framePixels, 0, 128, 0, 0, 128, 160);
                        return;
                    }
                    break;
                }
                // The end of the fade-out leaves a black screen.
                if (transitionPhase == 2) {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                // Keys pressed during a fade are dropped before the next phase starts.
                pendingKeys.removeAllElements();
                transitionPhase++;
                screenTimer = System.currentTimeMillis();
                return;
            case 1:
                if (!skipAllowed && System.currentTimeMillis() - screenTimer >= 3000L) {
                    transitionPhase++;
                    screenTimer = System.currentTimeMillis();
                    return;
                }
                if (transitionImage != null) {
                    g.drawImage(transitionImage, 128 - transitionImage.getWidth() >> 1, 160 - transitionImage.getHeight() >> 1, 0);
                    if (skipAllowed) {
                        // With skipping allowed, prompt 541 shows for the first 750 ms of every
                        // 1500 ms, so it blinks.
                        if (System.currentTimeMillis() - screenTimer < 750L) {
                            Vector lines = new Vector();
                            MenuScreen.wrapText(ResourceCache.getString(541), lines, 126, Font.label);
                            int y = 146 - (lines.size() - 1) * Font.label.height;
                            for (int i = 0; i < lines.size(); i++) {
                                Font.label.draw((String) lines.elementAt(i),
                                        128 - Font.label.stringWidth((String) lines.elementAt(i)) >> 1, y, g);
                                y += Font.label.height + 1;
                            }
                        } else if (System.currentTimeMillis() - screenTimer > 1500L) {
                            screenTimer = System.currentTimeMillis();
                        }
                        while (pendingKeys.size() > 0) {
                            int key = ((Integer) pendingKeys.firstElement()).intValue();
                            pendingKeys.removeElementAt(0);
                            // Any press (bit 0x100) ends the hold.
                            if ((key & 0x100) > 0) {
                                transitionPhase++;
                                screenTimer = System.currentTimeMillis();
                            }
                        }
                    }
                }
                break;
            case 3:
                setScreen(43);
                break;
        }
    }

    /**
     * Sets up a splash: image, background colour, fade colour and whether a key ends the hold.
     * Phase -1 makes drawSplash start its timer on the next frame. Screen 43 later dispatches on
     * imageId.
     */
    private void setTransition(int imageId, int background, int fadeColor, boolean waitForKey) {
        transitionImageId = imageId;
        transitionColor = background;
        skipAllowed = waitForKey;
        transitionFadeColor = fadeColor;
        screenTimer = -1L;
        transitionPhase = -1;
        transitionImage = ResourceCache.getImage(imageId);
    }

    /**
     * Trial terms screen 50. 261, 262 or 272 open the trial page, after which openUrl quits the
     * application. Back returns to title item 7.
     */
    private void drawTermsMenu(Graphics g) {
        termsMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            termsMenu.handleKey(key);
            if (key == 261 || key == 262 || key == 272) {
                pendingKeys.removeAllElements();
                openUrl(trialHtmlUrl);
            }
            if (key == 263) {
                termsMenu = null;
                buildTitleMenu();
                Sound.play(14, true);
                titleMenu.selectItemById(7);
                pendingKeys.removeAllElements();
                setScreen(5);
                return;
            }
        }
    }

    /**
     * Records screen 16. Item 0 builds the best times list: per track its name, then the course
     * name with group label and the best time, or string 366 and the blank placeholder when there
     * is none. Item 1 loads the award images and builds the achievement list, one row per award,
     * with the earned tier image or placeholder 320. Back returns to title item 2.
     */
    private void drawRecordsMenu(Graphics g) {
        recordsMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            recordsMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (recordsMenu.getSelectedId()) {
                    case 0: {
                        bestTimesMenu = new MenuScreen(ResourceCache.getString(368), 2);
                        bestTimesMenu.setRightLabel(ResourceCache.getString(521));
                        for (int i = 0; i < trackProgress.length; i++) {
                            int[] best = trackProgress[i];
                            bestTimesMenu.addDivider();
                            bestTimesMenu.addSpacing(2);
                            bestTimesMenu.addTextRow(ResourceCache.getString(trackTable[i][4]), 0, Font.normal);
                            bestTimesMenu.addSpacing(Font.normal.height + 1 + 2);
                            if (best[0] < 0) {
                                bestTimesMenu.addTextRow(ResourceCache.getString(366), 0, Font.normal);
                                bestTimesMenu.addSpacing(Font.normal.height + 1 + 2);
                                bestTimesMenu.addTextRow(blankText, 74, Font.normal);
                            } else {
                                int[] stats = GameState.loadIntArray(GameState.frameDataA[best[1]][0]);
                                String groupLabel = ResourceCache.getString(417);
                                switch (stats[7]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        groupLabel = groupLabel + stats[7];
                                        break;
                                }
                                bestTimesMenu.addTextRow(ResourceCache.getString(GameState.frameDataA[best[1]][5]) + " " + groupLabel, 0, Font.normal);
                                bestTimesMenu.addSpacing(Font.normal.height + 1);
                                bestTimesMenu.addTextRow(GameScene.formatTime(best[0]).toString(), 74, Font.normal);
                            }
                            bestTimesMenu.addSpacing(Font.normal.height + 2 + 2);
                        }
                        Sound.play(9, false);
                        setScreen(17);
                        return;
                    }
                    case 1: {
                        popupMenu = new MenuScreen(ResourceCache.getString(530), 2);
                        popupMenu.setRightLabel(ResourceCache.getString(521));
                        try {
                            ResourceCache.load();
                            ResourceCache.queueGroup(196925, 2);
                            ResourceCache.load();
                        } catch (Exception e) {
                        }
                        // These thresholds match those at which job 25 and unlockRewards queue the
                        // awards.
                        addAchievementRow(progressCounters[0] >= 1 ? ResourceCache.getImage(318) : ResourceCache.getImage(320), ResourceCache.getString(481));
                        addAchievementRow(progressCounters[0] >= 3 ? ResourceCache.getImage(319) : ResourceCache.getImage(320), ResourceCache.getString(482));
                        addAchievementRow(progressCounters[0] >= 6 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(483));
                        addAchievementRow(progressCounters[1] >= 1 ? ResourceCache.getImage(318) : ResourceCache.getImage(320), ResourceCache.getString(484));
                        addAchievementRow(progressCounters[1] >= 5 ? ResourceCache.getImage(319) : ResourceCache.getImage(320), ResourceCache.getString(485));
                        addAchievementRow(progressCounters[1] >= 10 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(486));
                        addAchievementRow(progressCounters[2] / 60300 >= 500 ? ResourceCache.getImage(318) : ResourceCache.getImage(320), ResourceCache.getString(487));
                        addAchievementRow(progressCounters[2] / 60300 >= 1000 ? ResourceCache.getImage(319) : ResourceCache.getImage(320), ResourceCache.getString(488));
                        addAchievementRow(progressCounters[2] / 60300 >= 3000 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(489));
                        addAchievementRow(progressCounters[3] >= 301500 ? ResourceCache.getImage(318) : ResourceCache.getImage(320), ResourceCache.getString(490));
                        addAchievementRow(progressCounters[3] >= 1507500 ? ResourceCache.getImage(319) : ResourceCache.getImage(320), ResourceCache.getString(491));
                        addAchievementRow(progressCounters[3] >= 3015000 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(492));
                        addAchievementRow(progressCounters[4] >= 50 ? ResourceCache.getImage(318) : ResourceCache.getImage(320), ResourceCache.getString(493));
                        addAchievementRow(progressCounters[4] >= 100 ? ResourceCache.getImage(319) : ResourceCache.getImage(320), ResourceCache.getString(494));
                        addAchievementRow(progressCounters[4] >= 300 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(495));
                        addAchievementRow(progressCounters[5] >= 18 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(496));
                        addAchievementRow(progressCounters[6] >= 7 ? ResourceCache.getImage(317) : ResourceCache.getImage(320), ResourceCache.getString(497));
                        popupLines.removeAllElements();
                        Sound.play(9, false);
                        setScreen(18);
                        return;
                    }
                }
            }
            if (key == 263) {
                helpMenu = null;
                buildTitleMenu();
                titleMenu.selectItemById(2);
                pendingKeys.removeAllElements();
                Sound.play(10, false);
                setScreen(5);
                return;
            }
        }
    }

    /**
     * Scrollable best times list, screen 17. Back returns to records item 0.
     */
    private void drawBestTimes(Graphics g) {
        bestTimesMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            bestTimesMenu.handleKey(key);
            if (key == 263) {
                bestTimesMenu = null;
                recordsMenu.selectItemById(0);
                pendingKeys.removeAllElements();
                Sound.play(10, false);
                setScreen(16);
                return;
            }
        }
    }

    /**
     * Achievement list, screen 18. Back releases the award image group and returns to records item
     * 1.
     */
    private void drawAchievements(Graphics g) {
        popupMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            popupMenu.handleKey(key);
            if (key == 263) {
                try {
                    ResourceCache.releaseGroup(196925, 3);
                    ResourceCache.load();
                } catch (Exception e) {
                }
                popupMenu = null;
                recordsMenu.selectItemById(1);
                pendingKeys.removeAllElements();
                Sound.play(9, false);
                setScreen(16);
                return;
            }
        }
    }

    /**
     * Help list screen 7. Confirm maps the item to a title string and a text string, for example
     * item 0 to 453 and 461, and opens screen 8. Item 6 puts the MIDlet-Version property in front
     * when it is set. Back returns to title item 5.
     */
    private void drawHelpMenu(Graphics g) {
        helpMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            helpMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    helpMenu = null;
                    buildTitleMenu();
                    titleMenu.selectItemById(5);
                    pendingKeys.removeAllElements();
                    Sound.play(10, false);
                    setScreen(5);
                    return;
                }
                continue;
            }
            int titleId = -1;
            int textId = -1;
            switch (helpMenu.getSelectedId()) {
                case 0:
                    titleId = 453;
                    textId = 461;
                    break;
                case 1:
                    titleId = 454;
                    textId = 462;
                    break;
                case 2:
                    titleId = 455;
                    textId = 463;
                    break;
                case 3:
                    titleId = 456;
                    textId = 464;
                    break;
                case 4:
                    titleId = 457;
                    textId = 465;
                    break;
                case 5:
                    titleId = 377;
                    textId = 466;
                    break;
                case 6:
                    titleId = 458;
                    textId = 467;
                    break;
            }
            try {
                helpTextMenu = new MenuScreen(ResourceCache.getString(titleId), 1);
                helpTextMenu.setRightLabel(ResourceCache.getString(521));
                ResourceCache.load();
                if (helpMenu.getSelectedId() == 6) {
                    String version = App.instance.getAppProperty("MIDlet-Version");
                    String prefix;
                    if (version == null) {
                        prefix = "";
                    } else {
                        prefix = "V" + version + "||";
                    }
                    helpTextMenu.addText(prefix + ResourceCache.getString(textId));
                } else {
                    helpTextMenu.addText(ResourceCache.getString(textId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Sound.play(9, false);
            setScreen(8);
            return;
        }
    }

    /**
     * Settings. Sound and vibration toggles are saved immediately. Back goes to returnScreen: the
     * title with item 4 reselected, or the pause menu, where the preview music stops.
     */
    private void drawSettingsMenu(Graphics g) {
        settingsMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            settingsMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (settingsMenu.getSelectedId()) {
                    case 0:
                        settingsMenu = null;
                        buildLanguageMenu(20);
                        setScreen(40);
                        return;
                    case 1:
                        Sound.toggleSound();
                        settingsMenu.setItemText(1, ResourceCache.getString(425) + ": " + ResourceCache.getString(Sound.getSoundLabel()));
                        Sound.play(14, true);
                        Sound.play(9, false);
                        saveProgress();
                        break;
                    case 2:
                        Sound.toggleVibra();
                        settingsMenu.setItemText(2, ResourceCache.getString(426) + " " + ResourceCache.getString(Sound.getVibraLabel()));
                        saveProgress();
                        break;
                    // Reset is reachable only when settings was opened from the title, since item
                    // 3 is added only then.
                    case 3: {
                        resetConfirmMenu = new MenuScreen(ResourceCache.getString(443), 4);
                        resetConfirmMenu.addText(ResourceCache.getString(444));
                        resetConfirmMenu.setLeftLabel(ResourceCache.getString(520));
                        resetConfirmMenu.setRightLabel(ResourceCache.getString(521));
                        resetConfirmMenu.selectItemById(1);
                        setScreen(21);
                        return;
                    }
                }
            }
            if (key == 263) {
                settingsMenu = null;
                if (returnScreen == 5) {
                    buildTitleMenu();
                    titleMenu.selectItemById(4);
                } else if (returnScreen == 4) {
                    Sound.stopSound(14);
                }
                Sound.play(10, false);
                setScreen(returnScreen);
                return;
            }
        }
    }

    /**
     * Reset confirmation screen 21. 262 resets all progress, resets the session and saves the
     * defaults, while back keeps progress. Both return to settings.
     */
    private void drawResetConfirm(Graphics g) {
        resetConfirmMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            resetConfirmMenu.handleKey(key);
            if (key == 262) {
                resetProgress();
                if (storeSession == null) {
                    storeSession = new Connection(this);
                }
                storeSession.reset(true);
                saveProgress();
                resetConfirmMenu = null;
                setScreen(20);
                return;
            }
            if (key == 263) {
                resetConfirmMenu = null;
                setScreen(20);
                return;
            }
        }
    }

    private void drawResults(Graphics g) {
        resultMenu.paint(g);
        int menuTop = MenuScreen.rowY(0) + 1;
        // The panel holds seven text lines, plus one more when a new best time adds the record
        // label.
        int panelH = MenuScreen.getHeaderHeight() + 2 + (Font.normal.height + 2) * 7;
        if (newBestTime) {
            panelH += Font.normal.height + 2;
        }
        int panelTop = menuTop + (144 - menuTop - panelH) / 2;
        int panelBottom = panelTop + panelH;
        MenuScreen.drawDialog(g, ResourceCache.getString(trackTable[trackIndex][4]), null, 1, panelTop, 126, panelBottom - panelTop);
        int y = panelTop + (MenuScreen.getHeaderHeight() + 2);
        Font.normal.drawAnchored(resultLabel, 64, y, g, Graphics.TOP | Graphics.HCENTER);
        y += Font.normal.height + 1 << 1;
        long elapsed = System.currentTimeMillis() - resultStartTime;
        // Stage -1 only waits 1000 ms. Later stages advance when elapsed exceeds
        // resultTimings[stage], and from stage 10 on the timer flips the blink instead.
        if (resultStage == -1) {
            if (elapsed > 1000L) {
                resultStartTime = System.currentTimeMillis();
                resultStage++;
            }
        } else {
            if ((int) elapsed > resultTimings[resultStage]) {
                resultStartTime = System.currentTimeMillis();
                elapsed = 0L;
                if (resultStage < 10) {
                    resultStage++;
                } else {
                    resultBlink = !resultBlink;
                }
            }
            int step = 0;
            int row = 0;
            // Lane row k appears at stage 2k and is drawn 2 pixels to the right during that stage.
            // At stage 5, rows 0..2 are shown.
            while (step <= (resultStage < 5 ? resultStage : 5)) {
                if (resultStage - step == 0) {
                    Font.normal.drawAnchored(resultRows[row][0], 8, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[row][1], 42, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[row][2], 85, y, g, Graphics.TOP | Graphics.LEFT);
                } else {
                    Font.normal.drawAnchored(resultRows[row][0], 6, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[row][1], 40, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[row][2], 83, y, g, Graphics.TOP | Graphics.LEFT);
                }
                y += Font.normal.height + 2;
                step += 2;
                row++;
            }
            if (resultStage >= 6) {
                // From stage 6 the separator grows over resultTimings[6] = 250 ms. At 125 ms the
                // clip is 122 * 125 / 250 = 61 pixels wide.
                g.setClip(3, y, 122 * (resultStage > 6 ? resultTimings[6] : (int) elapsed) / resultTimings[6], 2);
                g.setColor(5570560);
                g.fillRect(3, y, 122, 2);
            }
            g.setClip(0, 0, 128, 160);
            // The team row appears at stage 8 and is offset during that stage only.
            if (resultStage >= 8) {
                y += Font.normal.height + 2;
                if (8 == resultStage) {
                    Font.normal.drawAnchored(resultRows[3][0], 8, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[3][1], 42, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[3][2], 85, y, g, Graphics.TOP | Graphics.LEFT);
                } else {
                    Font.normal.drawAnchored(resultRows[3][0], 6, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[3][1], 40, y, g, Graphics.TOP | Graphics.LEFT);
                    Font.normal.drawAnchored(resultRows[3][2], 83, y, g, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (resultStage > 9 && newBestTime && resultBlink) {
                int recordY = y + (Font.normal.height + 4);
                int recordWidth = Font.title.stringWidth(ResourceCache.getString(531));
                Font.title.drawAnchored(ResourceCache.getString(531), 128 - recordWidth >> 1, recordY, g, Graphics.TOP | Graphics.LEFT);
            }
            // Stage 10 shows the confirm label, drops queued keys and moves to 11 in the same
            // frame.
            if (resultStage == 10) {
                resultMenu.setLeftLabel(ResourceCache.getString(520));
                pendingKeys.removeAllElements();
                resultStage++;
            }
        }
        MenuScreen.updateAnimTimer();
        if (GameScene.playerIndex == 1) {
            MenuScreen.drawCelebration(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // any key press skips the reveal animation
            if ((key & 0x100) == 256 && resultStage < 10) {
                resultStage = 10;
                return;
            }
            if (key != 262 && key != 388) {
                continue;
            }
            MenuScreen.clearParticles();
            resultMenu = null;
            courseStats = null;
            resultLabel = null;
            resultRows = null;
            MenuScreen.loadTiles();
            // In trial mode a finished race leads to the terms screen instead of the after-race
            // menu.
            if (trialMode) {
                buildTermsMenu();
                pendingKeys.removeAllElements();
                Sound.play(9, false);
                setScreen(50);
                return;
            }
            buildAfterRaceMenu();
            pendingKeys.removeAllElements();
            Sound.play(9, false);
            setScreen(24);
            return;
        }
    }

    /**
     * Dispatches the after-race menu. Item 0 opens name entry before upload. 2 moves trackIndex to
     * the level's next track, and items 1 and 2 fall through to the race start below. 3 returns to
     * the title on the item of the current mode, and 4 opens the level list at the newest open
     * level.
     */
    private void drawAfterRaceMenu(Graphics g) {
        afterRaceMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            afterRaceMenu.handleKey(key);
            if (key != 262 && key != 388) {
                continue;
            }
            switch (afterRaceMenu.getSelectedId()) {
                case 0: {
                    afterRaceMenu = null;
                    // Same name setup as buildNamePrompt, here for the upload name entry screen.
                    lastKey = -1;
                    charIndex = -1;
                    cursorMoved = false;
                    cursorBlink = false;
                    lastKeyTime = 0L;
                    screenTimer = System.currentTimeMillis();
                    if (nameChars != null) {
                        nameChars = null;
                    }
                    nameChars = new char[10];
                    if (storeSession == null) {
                        storeSession = new Connection(this);
                    }
                    String saved = storeSession != null ? storeSession.getPlayerName() : new String("          ");
                    nameCursor = saved.trim().length() == 10 ? saved.trim().length() - 1 : saved.trim().length();
                    for (int i = 0; i < 10; i++) {
                        nameChars[i] = i > saved.length() - 1 ? ' ' : saved.charAt(i);
                    }
                    nameEntryMenu = new MenuScreen(ResourceCache.getString(515), 0);
                    nameEntryMenu.setRightLabel(ResourceCache.getString(521));
                    nameEntryMenu.selectItemById(1);
                    pendingKeys.removeAllElements();
                    setScreen(35);
                    return;
                }
                case 1:
                    break;
                case 2: {
                    int i = 0;
                    // Moves to the slot after the current track. Nothing changes when the track is
                    // the level's last.
                    while (i < levelTracks[playedLevel].length) {
                        if (levelTracks[playedLevel][i] == trackIndex && i < levelTracks[playedLevel].length - 1) {
                            trackIndex = levelTracks[playedLevel][i + 1];
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 3:
                    afterRaceMenu = null;
                    buildTitleMenu();
                    titleMenu.selectItemById(gameMode == 0 ? 0 : 1);
                    pendingKeys.removeAllElements();
                    Sound.play(9, false);
                    setScreen(5);
                    return;
                case 4:
                    afterRaceMenu = null;
                    pendingKeys.removeAllElements();
                    loadLevelSelect(unlockedLevel);
                    setScreen(22);
                    return;
                default:
                    pendingKeys.removeAllElements();
                    continue;
            }
            // Items 1 and 2 reload the race through job 6 with the current trackIndex.
            MenuScreen.releaseResources();
            Sound.stop();
            prepareRaceLoading();
            setScreen(6);
            new Thread(this).start();
            return;
        }
    }

    /**
     * Pause menu. Keys are handled before painting, so a selection that leaves returns before the
     * menu is drawn. Back reloads the race sounds and returns without calling resetTimer; item 0
     * calls it.
     */
    private void drawPauseMenu(Graphics g) {
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            pauseMenu.handleKey(key);
            if (key == 263) {
                Sound.releaseSounds();
                Sound.loadGameSounds();
                if (GameScene.player.getState() == 2) {
                    Sound.play(15, true);
                }
                setScreen(2);
                return;
            }
            if (key != 388 && key != 262) {
                continue;
            }
            switch (pauseMenu.getSelectedId()) {
                case 0:
                    Sound.stop();
                    Sound.releaseSounds();
                    Sound.loadGameSounds();
                    if (GameScene.player.getState() == 2) {
                        Sound.play(15, true);
                    }
                    GameScene.resetTimer();
                    setScreen(2);
                    return;
                case 1:
                    restartMenu = new MenuScreen(ResourceCache.getString(513), 3);
                    restartMenu.addItem(ResourceCache.getString(445), 0);
                    restartMenu.addItem(ResourceCache.getString(446), 1);
                    restartMenu.setLeftLabel(ResourceCache.getString(524));
                    restartMenu.setRightLabel(ResourceCache.getString(521));
                    restartMenu.selectItemById(1);
                    setScreen(26);
                    return;
                case 2:
                    buildSettingsMenu(4);
                    setScreen(20);
                    return;
                case 3: {
                    quitRaceMenu = new MenuScreen(ResourceCache.getString(460), 3);
                    quitRaceMenu.addItem(ResourceCache.getString(445), 0);
                    quitRaceMenu.addItem(ResourceCache.getString(446), 1);
                    quitRaceMenu.setLeftLabel(ResourceCache.getString(524));
                    quitRaceMenu.setRightLabel(ResourceCache.getString(521));
                    quitRaceMenu.selectItemById(1);
                    Sound.play(9, false);
                    setScreen(13);
                    return;
                }
                default:
                    continue;
            }
        }
        pauseMenu.paint(g);
    }

    /**
     * Restart confirmation screen 26. Item 0, confirmed with 388, 262 or 272, reloads the race
     * sounds, resets the race state and returns to the race. Item 1 or back returns to the pause
     * menu.
     */
    private static void drawRestartConfirm(Graphics g) {
        restartMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            restartMenu.handleKey(key);
            if (key == 388 || key == 262 || key == 272) {
                switch (restartMenu.getSelectedId()) {
                    case 0:
                        restartMenu = null;
                        Sound.stop();
                        Sound.releaseSounds();
                        Sound.loadGameSounds();
                        GameScene.resetState();
                        setScreen(2);
                        break;
                    case 1:
                        restartMenu = null;
                        setScreen(4);
                        break;
                }
            }
            if (key == 263) {
                restartMenu = null;
                setScreen(4);
            }
        }
    }

    /**
     * Quit-race confirmation. Item 0 unloads the race on a loader thread (job 28, progressTarget 30)
     * and then shows the title.
     */
    private void drawQuitRaceConfirm(Graphics g) {
        quitRaceMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            quitRaceMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (quitRaceMenu.getSelectedId()) {
                    case 0:
                        beginLoading(false, true);
                        progressTarget = 30;
                        Sound.play(9, false);
                        setScreen(28);
                        new Thread(instance).start();
                        return;
                    case 1:
                        quitRaceMenu = null;
                        Sound.play(9, false);
                        setScreen(4);
                        return;
                }
            }
            if (key == 263) {
                quitRaceMenu = null;
                Sound.play(10, false);
                setScreen(4);
                return;
            }
        }
    }

    /**
     * Race loading screen 6. It shows tips page by page every 2000 ms, the progress bar and a
     * blinking start label once loaded. Only 261, 263 or 272 start the race, and only after a full
     * load; other keys are dropped.
     */
    private static void drawRaceLoading(Graphics g) {
        MenuScreen.drawPlainBackground(g);
        g.setColor(7763578);
        g.fillRect(4, 30, 120, 86);
        g.setColor(5570560);
        g.drawRect(4, 30, 120, 86);
        g.drawRect(3, 29, 122, 88);
        // With font height 9 a page holds 80 / 11 = 7 lines.
        int linesPerPage = 80 / (Font.normal.height + 2);
        int page = (int) (System.currentTimeMillis() - messagePageStart) / 2000;
        // After the last page the page timer restarts, so page 0 returns on the next frame. With
        // 10 lines, page 0 shows for 2 s, page 1 for 2 s and then page 0 again.
        if (linesPerPage * page < messageLines.size()) {
            messagePage = page;
        } else {
            messagePageStart = System.currentTimeMillis();
        }
        if (linesPerPage >= messageLines.size()) {
            messagePage = 0;
        }
        for (int line = 0; linesPerPage * messagePage + line < messageLines.size(); line++) {
            String text = (String) messageLines.elementAt(linesPerPage * messagePage + line);
            Font.normal.draw(text, 10, 36 + line * (Font.normal.height + 2), g);
            if (line + 1 == linesPerPage) {
                break;
            }
        }
        int barY = 143 - ResourceCache.getImage(23).getHeight();
        if (shownProgress < loadSteps) {
            shownProgress++;
        }
        MenuScreen.drawProgressBar(g, 16, barY, shownProgress, progressTarget, true);
        // The label is visible unless bits 8 and 9 of the elapsed time are both zero, which hides
        // it for 256 ms of every 1024 ms.
        if (shownProgress == progressTarget && (System.currentTimeMillis() - raceLoadStart & 0x300L) > 0L) {
            String label = ResourceCache.getString(549);
            int labelWidth = Font.label.stringWidth(label);
            Font.label.draw(label, 128 - MenuScreen.margin - labelWidth, 160 - MenuScreen.margin - Font.label.height, g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key != 261 && key != 263 && key != 272 || shownProgress != progressTarget) {
                // With cheat flag 2 on, 259 steps to the next tip and wraps over the tip range.
                if (cheatFlags[2] && key == 259) {
                    try {
                        messagePage = 0;
                        messagePageStart = System.currentTimeMillis();
                        messageLines = null;
                        messageLines = new Vector();
                        tipIndex = ++tipIndex % ((friendsAvailable ? 480 : 477) - 468 + 1);
                        ResourceCache.queue(468 + tipIndex, 2);
                        ResourceCache.load();
                        MenuScreen.wrapText(ResourceCache.getString(468 + tipIndex), messageLines, 110, Font.normal);
                        ResourceCache.release(468 + tipIndex, 3);
                        ResourceCache.load();
                    } catch (Exception e) {
                    }
                }
                pendingKeys.removeAllElements();
                continue;
            }
            // Before the race the tip lines and the normal font are dropped, and the loading group
            // is swapped for the race group.
            try {
                messageLines.removeAllElements();
                Font.normal = null;
                ResourceCache.releaseGroup(327702, 3);
                ResourceCache.queueGroup(327860, 2);
                ResourceCache.load();
            } catch (Exception e) {
            }
            setScreen(2);
            return;
        }
    }

    /**
     * Race screen. 262 opens the pause menu with menu sounds loaded, unless the player is in state
     * 3, where it sets GameScene.finishTimer to 3000 instead. Every key is also passed to
     * GameScene.handleKey.
     */
    private static void drawRace(Graphics g) {
        Player player = GameScene.player;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key == 262) {
                if (player.getState() != 3) {
                    Sound.stop();
                    player.pause();
                    Sound.releaseSounds();
                    Sound.loadMenuSounds();
                    pauseMenu.selectItemById(0);
                    setScreen(4);
                    return;
                }
                GameScene.finishTimer = 3000;
            }
            GameScene.handleKey(key);
        }
        GameScene.paint(g);
    }

    /**
     * Called after a race. A lower score than the stored one, or no stored one (-1), becomes the
     * best for trackIndex together with its course. An equal score does not. newBestTime records
     * which case happened.
     */
    public static void updateBestTime() {
        int[] best;
        // With a stored 5000, a new 4999 is a best time but a new 5000 is not.
        if ((best = trackProgress[trackIndex])[0] >= 0 && best[0] <= GameScene.totalTime) {
            Sound.stop();
            Sound.play(16, false);
            Sound.playMusic(14, true);
            newBestTime = false;
            return;
        }
        newBestTime = true;
        best[0] = GameScene.totalTime;
        best[1] = courseIndex;
        Sound.stop();
        Sound.play(16, false);
        Sound.play(0, false);
        Sound.playMusic(14, true);
    }

    /**
     * Ends a race. It sets screenState directly instead of calling setScreen, so queued keys are
     * kept, then starts job 25 on a loader thread that reaches progressTarget 12.
     */
    public static void finishRace() {
        GameScene.restoreImages();
        try {
            ResourceCache.queueGroup(327702, 2);
            ResourceCache.load();
        } catch (Exception e) {
        }
        beginLoading(false, true);
        progressTarget = 12;
        screenState = 25;
        new Thread(instance).start();
    }

    /**
     * Prepares the popup for the first pendingPopups entry {type, index}. Type 0 is a course with
     * its name, group text, a badge for groups 1 and 2 and the slide-in counter. Type 1 is a track
     * with its name. Type 2 is a level, or the final text and caption once unlockedLevel has
     * passed the last level. The image is then loaded, framePixels cleared and rowOffsets reset.
     */
    private static void prepareUnlockPopup() {
        int[] popup = (int[]) pendingPopups.firstElement();
        int imageId = -1;
        rewardImage = null;
        rewardBadge = null;
        popupLines.removeAllElements();
        switch (popup[0]) {
            case 0:
                imageId = GameState.frameDataA[popup[1]][6];
                MenuScreen.wrapText(ResourceCache.getString(533), popupLines, 113, Font.normal);
                popupLines.addElement(ResourceCache.getString(GameState.frameDataA[popup[1]][5]) + " / " + ResourceCache.getString(417)
                        + GameState.levelGroup(popup[1]));
                switch (GameState.levelGroup(popup[1])) {
                    case 1:
                        rewardBadge = ResourceCache.getImage(48);
                        break;
                    case 2:
                        rewardBadge = ResourceCache.getImage(47);
                        break;
                }
                unlockPopupMenu.setLeftLabel(null);
                slideInPending = 20;
                break;
            case 1:
                imageId = trackTable[popup[1]][1];
                MenuScreen.wrapText(ResourceCache.getString(534), popupLines, 115, Font.normal);
                popupLines.addElement(ResourceCache.getString(trackTable[popup[1]][4]));
                break;
            case 2:
                if (unlockedLevel == levelTracks.length) {
                    imageId = 42;
                    MenuScreen.wrapText(ResourceCache.getString(536), popupLines, 115, Font.normal);
                    unlockPopupMenu.setCaption(ResourceCache.getString(374));
                    break;
                }
                imageId = 41;
                MenuScreen.wrapText(ResourceCache.getString(535), popupLines, 115, Font.normal);
                popupLines.addElement(ResourceCache.getString(397 + unlockedLevel));
                break;
        }
        if (imageId >= 0) {
            try {
                ResourceCache.load();
                // Clears height x 256 pixels: one 128-wide band of height rows holds the source
                // image and the band after it holds the composed rows. drawUnlockPopup reads the
                // composed band from offset 128 * height. This needs the image to be at most 80
                // rows tall to fit framePixels.
                int count = (rewardImage = ResourceCache.loadResource(imageId, 0)).getHeight() << 1 << 7;
                while (count-- > 0) {
                    framePixels[count] = 0;
                }
                if (rewardBadge != null) {
                    // Only badge popups copy the image into the source band of framePixels for the
                    // slide-in.
                    rewardImage.getRGB(framePixels, 0, 128, 0, 0, rewardImage.getWidth(), rewardImage.getHeight());
                }
                int row = (rowOffsets = new int[rewardImage.getHeight()]).length;
                while (row-- > 0) {
                    // -1 marks rows whose slide has not started yet.
                    rowOffsets[row] = -1;
                }
                ResourceCache.load();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the unlock popup. Without a badge the image is drawn directly. With one, rows slide in
     * from the right: each frame starts two random rows and halves every moving row's offset until
     * it reaches the centre. Confirm is accepted once sliding finished, and shows the next unlock
     * or moves on to awards or results.
     */
    private static void drawUnlockPopup(Graphics g) {
        unlockPopupMenu.paint(g);
        int menuTop = MenuScreen.rowY(0) + 1;
        int panelH = 142 - menuTop;
        MenuScreen.fillPanel(g, 2, menuTop, 124, panelH, true);
        g.setColor(5570560);
        g.drawRect(2, menuTop, 124, panelH);
        g.drawRect(3, menuTop + 1, 122, panelH - 2);
        int contentH = rewardImage.getHeight() + popupLines.size() * (Font.normal.height + 2);
        if (rewardBadge == null) {
            g.drawImage(rewardImage, (128 - rewardImage.getWidth()) / 2, menuTop + (142 - menuTop) * 9 / 24 - rewardImage.getHeight() / 2 + 2, Graphics.TOP | Graphics.LEFT);
        } else if (rewardBadge != null) {
            g.drawImage(rewardBadge, 126 - rewardBadge.getWidth() - 2, menuTop + 2, Graphics.TOP | Graphics.LEFT);
            // start sliding two more random rows in per frame
            int starts = 2;
            while (starts-- > 0) {
                int origin;
                int row;
                // Searches forward from a random origin for a row not yet started. Coming back
                // round to the origin means every row has started.
                for (row = ((origin = Random.next() % rowOffsets.length) + 1) % rowOffsets.length;
                     rowOffsets[row] >= 0 && origin != row; row++, row %= rowOffsets.length) {
                }
                if (origin != row) {
                    rowOffsets[row] = 128;
                    continue;
                }
                // Every row has started, so the slide counts as finished and the confirm label is
                // shown.
                slideInPending = 0;
                unlockPopupMenu.setLeftLabel(ResourceCache.getString(520));
            }
            int target = 128 * rewardImage.getHeight();
            int row = rowOffsets.length;
            while (row-- > 0) {
                if (rowOffsets[row] > 0) {
                    // Halving from 128 gives 64, 32, 16, 8, 4, 2, 1 and 0, so a row settles after
                    // eight frames.
                    rowOffsets[row] /= 2;
                    int x = (128 - rewardImage.getWidth()) / 2 + rowOffsets[row];
                    int rowStart = row << 7;
                    if (x < 128) {
                        // Copies 128 - x pixels, up to the end of the band, so earlier positions
                        // are overwritten and leave no trail.
                        System.arraycopy(framePixels, rowStart, framePixels, target + rowStart + x, 128 - x);
                    }
                }
            }
            drawRGB(g, framePixels, target, 128, 0, menuTop + (142 - menuTop - contentH) / 2, 128, rewardImage.getHeight());
        } else {
            g.drawImage(rewardImage, (128 - rewardImage.getWidth()) / 2, menuTop + (142 - menuTop - contentH) / 2, Graphics.TOP | Graphics.LEFT);
        }
        int y = menuTop + rewardImage.getHeight() + (142 - menuTop - contentH) / 2 + Font.normal.height;
        for (int i = 0; i < popupLines.size(); i++) {
            String line = (String) popupLines.elementAt(i);
            Font.normal.drawAnchored(line, 64, y, g, Graphics.TOP | Graphics.HCENTER);
            y += Font.normal.height + 2;
        }
        if (GameScene.playerIndex == 1) {
            MenuScreen.drawCelebration(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // A press during the slide skips straight to the finished state.
            if (slideInPending > 0 && (key & 0x100) > 0) {
                slideInPending = 0;
                unlockPopupMenu.setLeftLabel(ResourceCache.getString(520));
                continue;
            }
            if (key != 262 && key != 388 || slideInPending != 0) {
                continue;
            }
            pendingPopups.removeElementAt(0);
            if (pendingPopups.size() == 0) {
                rewardImage = null;
                rowOffsets = null;
                popupLines.removeAllElements();
                unlockPopupMenu = null;
                if (pendingAwards.size() > 0) {
                    try {
                        ResourceCache.load();
                        ResourceCache.queueGroup(196925, 3);
                        ResourceCache.load();
                    } catch (Exception e) {
                    }
                    popupMenu = new MenuScreen(ResourceCache.getString(532), 0);
                    popupMenu.setLeftLabel(ResourceCache.getString(520));
                    prepareAwardPopup();
                    setScreen(19);
                    return;
                }
                prepareResults();
                setScreen(14);
                return;
            }
            prepareUnlockPopup();
            Sound.play(9, false);
            pendingKeys.removeAllElements();
        }
    }

    /**
     * Wraps the text of the first pending award to 64 pixels for drawAwardPopup.
     */
    private static void prepareAwardPopup() {
        int[] award = (int[]) pendingAwards.firstElement();
        String text = ResourceCache.getString(award[1]);
        popupLines.removeAllElements();
        MenuScreen.wrapText(text, popupLines, 64, Font.normal);
    }

    /**
     * Award popup screen 19 with the badge and text centred in the panel. Confirm drops the shown
     * award and prepares the next. After the last one it releases the award images and prepares
     * the results.
     */
    private static void drawAwardPopup(Graphics g) {
        popupMenu.paint(g);
        int menuTop = MenuScreen.rowY(0) + 1;
        int panelH = 142 - menuTop;
        MenuScreen.fillPanel(g, 2, menuTop, 124, panelH, true);
        g.setColor(5570560);
        g.drawRect(2, menuTop, 124, panelH);
        g.drawRect(3, menuTop + 1, 122, panelH - 2);
        int[] award = (int[]) pendingAwards.firstElement();
        Image badge = ResourceCache.getImage(award[0]);
        int offset = (142 - menuTop - (badge.getHeight() + 2 + popupLines.size() * Font.normal.height + 1)) / 2;
        g.drawImage(badge, (128 - badge.getWidth()) / 2, menuTop + offset, Graphics.TOP | Graphics.LEFT);
        int y = menuTop + offset + 2 + badge.getHeight();
        for (int i = 0; i < popupLines.size(); i++) {
            String line = (String) popupLines.elementAt(i);
            Font.normal.drawAnchored(line, 64, y, g, Graphics.TOP | Graphics.HCENTER);
            y += Font.normal.height + 1;
        }
        if (GameScene.playerIndex == 1) {
            MenuScreen.drawCelebration(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key != 262 && key != 388) {
                continue;
            }
            pendingAwards.removeElementAt(0);
            if (pendingAwards.size() == 0) {
                try {
                    ResourceCache.releaseGroup(196925, 3);
                    ResourceCache.load();
                } catch (Exception e) {
                }
                popupLines.removeAllElements();
                popupMenu = null;
                prepareResults();
                setScreen(14);
            } else {
                prepareAwardPopup();
            }
            Sound.play(9, false);
            pendingKeys.removeAllElements();
        }
    }

    /**
     * Applies the first clear of the raced slot, only when levelClears <= slot. It queues the
     * slot's track and course unlocks with their counters; counter 6 reaching 7 and counter 5
     * reaching 18 queue an award. It then raises levelClears, and after the level's last slot
     * opens the next level and queues a level popup. When level 0's only track clears, courses 3,
     * 4 and 5 unlock and counter 5 goes from 3 to 6.
     */
    private static void unlockRewards() {
        for (int i = 0; i < levelTracks[playedLevel].length; i++) {
            if (levelTracks[playedLevel][i] == trackIndex && levelClears[playedLevel] <= i) {
                for (int r = 0; r < rewardTracks[playedLevel][i].length; r++) {
                    int track = rewardTracks[playedLevel][i][r];
                    pendingPopups.addElement(new int[]{1, track});
                    trackLocked[track] = false;
                    progressCounters[6]++;
                    if (progressCounters[6] == 7) {
                        pendingAwards.addElement(new int[]{317, 497});
                    }
                }
                for (int r = 0; r < rewardCourses[playedLevel][i].length; r++) {
                    int course = rewardCourses[playedLevel][i][r];
                    pendingPopups.addElement(new int[]{0, course});
                    courseLocked[course] = false;
                    progressCounters[5]++;
                    if (progressCounters[5] == 18) {
                        pendingAwards.addElement(new int[]{317, 496});
                    }
                }
                levelClears[playedLevel]++;
                if (levelClears[playedLevel] >= levelTracks[playedLevel].length && unlockedLevel < levelTracks.length) {
                    // Past the last level, unlockedLevel equals the level count and the course is
                    // stored for the last level: going from 4 to 5 stores into index 4.
                    int next = ++unlockedLevel < levelTracks.length ? unlockedLevel : levelTracks.length - 1;
                    savedLevelCourse[next] = courseIndex;
                    pendingPopups.addElement(new int[]{2, unlockedLevel});
                }
            }
        }
    }

    /**
     * Maps a raw key code: keyMap first, then the game action through gameActionMap (LEFT, RIGHT,
     * UP, DOWN and FIRE to 1..5), else 0. If getGameAction throws, the action counts as 0.
     */
    private int mapKey(int keyCode) {
        for (int i = keyMap.length - 2; i >= 0; i -= 2) {
            if (keyMap[i] == keyCode) {
                return keyMap[i + 1];
            }
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int i = gameActionMap.length - 2; i >= 0; i -= 2) {
            if (gameActionMap[i] == action) {
                return gameActionMap[i + 1];
            }
        }
        return 0;
    }

    /**
     * Maps a key's game action to 128..132 through actionCodeMap. A key without an action, or one
     * for which getGameAction throws, gives 0.
     */
    private int mapGameAction(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int i = actionCodeMap.length - 2; i >= 0; i -= 2) {
            if (actionCodeMap[i] == action) {
                return actionCodeMap[i + 1];
            }
        }
        return 0;
    }

    /**
     * Queues a press: the keyMap or game-action code with 0x100, plus the action code with 0x100
     * unless the key maps to 10. A second press of the same raw key within 500 ms also adds the
     * action code with 0x800. With cheats enabled, the press first moves the cheat sequence index.
     */
    protected final void keyPressed(int keyCode) {
        if (cheatsEnabled) {
            boolean matched = false;
            int seq = 0;
            // The index is shared by the three sequences. The first sequence whose next key
            // matches moves it on, and a key that matches none resets it to 0.
            while (seq < 3) {
                if (cheatSequences[seq][cheatKeyIndex] != keyCode) {
                    seq++;
                    continue;
                }
                if (++cheatKeyIndex == cheatSequences[seq].length) {
                    cheatKeyIndex = 0;
                    // Sequence 0 flips its flag only during a race, sequences 1 and 2 only on the
                    // title. Flag 1, outside trial mode, unlocks every track and course.
                    if (seq == 0 && screenState == 2 || seq != 0 && screenState == 5) {
                        cheatFlags[seq] = !cheatFlags[seq];
                        if (cheatFlags[1] && !trialMode) {
                            int i = trackLocked.length;
                            while (--i >= 0) {
                                trackLocked[i] = false;
                            }
                            trackLocked[0] = false;
                            int j = courseLocked.length;
                            while (--j >= 0) {
                                courseLocked[j] = false;
                            }
                        }
                    }
                }
                matched = true;
                break;
            }
            if (!matched) {
                cheatKeyIndex = 0;
            }
        }
        int key = mapKey(keyCode);
        pendingKeys.addElement(new Integer(key | 0x100));
        int action;
        if ((action = mapGameAction(keyCode)) != 0 && key != 10) {
            pendingKeys.addElement(new Integer(action | 0x100));
        }
        long now = System.currentTimeMillis();
        if (lastKeyCode == keyCode && now - lastKeyPressTime < 500L) {
            // action may be 0 here, which queues a bare 0x800 code.
            pendingKeys.addElement(new Integer(action | 0x800));
        }
        lastKeyPressTime = now;
        lastKeyCode = keyCode;
    }

    /**
     * Queues release codes (0x200) as the same pair keyPressed queues for presses.
     */
    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        pendingKeys.addElement(new Integer(key | 0x200));
        int action;
        if ((action = mapGameAction(keyCode)) != 0 && key != 10) {
            pendingKeys.addElement(new Integer(action | 0x200));
        }
    }

    /**
     * Queues repeat codes (0x400). The ranking list scrolls on 0x400 | 130 and 0x400 | 131, that
     * is 1154 and 1155.
     */
    protected final void keyRepeated(int keyCode) {
        int key = mapKey(keyCode);
        pendingKeys.addElement(new Integer(key | 0x400));
        int action;
        if ((action = mapGameAction(keyCode)) != 0 && key != 10) {
            pendingKeys.addElement(new Integer(action | 0x400));
        }
    }

    /**
     * Records where a drag starts, so the first drag step is measured from here.
     */
    protected final void pointerPressed(int x, int y) {
        pointerY = y;
    }

    /**
     * Dragging up by n pixels scrolls a text menu down by n (key 0x80FF with scrollDelta).
     */
    protected final void pointerDragged(int x, int y) {
        scrollDelta += pointerY - y;
        pointerY = y;
        pendingKeys.addElement(new Integer(33023));
    }

    /**
     * A tap queues 0x4000 | code of the last registered zone under it: MenuScreen.handleKey then
     * selects the item with that id, or steps option code / 2.
     */
    protected final void pointerReleased(int x, int y) {
        int i = touchZones.size();
        while (--i >= 0) {
            int[] zone = (int[]) touchZones.elementAt(i);
            if (x >= zone[0] && y >= zone[1] && x < zone[0] + zone[2] && y < zone[1] + zone[3]) {
                pendingKeys.addElement(new Integer(0x4000 | zone[4]));
                return;
            }
        }
    }

    /**
     * Registers a touch zone. pointerReleased searches from the newest zone, so a later zone wins
     * where zones overlap.
     */
    public static void addTouchZone(int x, int y, int width, int height, int code) {
        touchZones.addElement(new int[]{x, y, width, height, code});
    }

    /**
     * Builds a zone from its edges: left 10 and right 50 give width 40.
     */
    public static void addTouchBand(int left, int top, int right, int bottom, int code) {
        addTouchZone(left, top, right - left, bottom - top, code);
    }

    /**
     * Drops the touch zones, on a screen change or a menu scroll; the menu drawn next registers
     * its zones again.
     */
    public static void clearTouchZones() {
        touchZones.removeAllElements();
        MenuScreen.requestTouchZones();
    }

    /**
     * Draws a menu's soft-key labels in white in its bottom bar (y 434..480), MenuScreen.margin in
     * from the corners. A null label is not drawn.
     */
    public static void drawSoftLabels(Graphics g, String left, String right) {
        g.setColor(16777215);
        g.setFont(javax.microedition.lcdui.Font.getDefaultFont());
        if (left != null) {
            g.drawString(left, MenuScreen.margin, 480 - MenuScreen.margin, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, 800 - MenuScreen.margin, 480 - MenuScreen.margin, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws ARGB pixels blended by their alpha and within the clip, as drawRGB does on the phone;
     * the emulator's drawRGB copies them over the screen unblended and unclipped.
     */
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Copies the requested window into a compact width x height array, one row of width pixels
        // per scan-long source row, as Image.createRGBImage expects. Offset 128 * h reads the
        // second band of framePixels.
        int[] rows = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(rgb, offset + row * scan, rows, row * width, width);
        }
        g.drawImage(Image.createRGBImage(rows, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hands the address to the platform and then quits the application. It also quits when the
     * request fails with ConnectionNotFoundException or SecurityException.
     */
    public static void openUrl(String url) {
        try {
            App.instance.platformRequest(url);
            App.quit();
            return;
        } catch (ConnectionNotFoundException e) {
            App.quit();
            return;
        } catch (SecurityException e) {
            App.quit();
            return;
        }
    }

    /**
     * Display of the running application.
     */
    public static Display getDisplay() {
        return Display.getDisplay(App.instance);
    }

    /**
     * Reads an application property of the running MIDlet.
     */
    public static String getAppProperty(String key) {
        return App.instance.getAppProperty(key);
    }

    /**
     * The value without leading and trailing blanks; null stays null.
     */
    public static String normalize(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * languageIndex must be 0..6 here; it is -1 until a language is chosen.
     */
    public final String getLanguageCode() {
        return (String) languageCodes.elementAt(languageIndex);
    }

    /**
     * Receives a server result. It is kept only while the wait screen (31) is shown, so a result
     * arriving on any other screen is dropped.
     */
    public static void onRequestResult(int result) {
        switch (screenState) {
            case 31:
                requestResult = result;
                break;
            default:
                break;
        }
    }

    /**
     * Quits the application through App.quit.
     */
    public static void exit() {
        App.quit();
    }

    /**
     * Restores default progress: no best times, counters at 0 except counter 5 = 3 and counter 6 =
     * 1, which match courses 0..2 and track 0 staying open. It also resets level 0, all clears and
     * every saved selection to 0.
     */
    private static void resetProgress() {
        int i = trackProgress.length;
        while (--i >= 0) {
            trackProgress[i][0] = -1;
        }
        int counter = 7;
        while (--counter >= 0) {
            progressCounters[counter] = 0;
        }
        progressCounters[5] = 3;
        progressCounters[6] = 1;
        unlockedLevel = 0;
        int clears = levelClears.length;
        while (--clears >= 0) {
            levelClears[clears] = 0;
        }
        int tracks = trackLocked.length;
        while (--tracks >= 0) {
            trackLocked[tracks] = true;
        }
        trackLocked[0] = false;
        int courses = courseLocked.length;
        while (--courses >= 0) {
            courseLocked[courses] = true;
        }
        courseLocked[1] = false;
        courseLocked[2] = false;
        courseLocked[0] = false;
        int saved = savedLevelCourse.length;
        while (--saved >= 0) {
            savedLevelCourse[saved] = 0;
        }
        nextLevelTrack = 0;
        savedCourse = 0;
        savedTrack = 0;
        courseIndex = 0;
        trackIndex = 0;
        playedLevel = 0;
        int colors = GameScene.carPaintRows.length;
        while (--colors >= 0) {
            // Paint rows and their preview copy restart from column 7 of each course's frame data.
            // Since this indexes frameDataA by course index, carPaintRows must not be longer than
            // frameDataA.
            courseColors[colors] = GameScene.carPaintRows[colors] = GameState.frameDataA[colors][7];
        }
    }

    /**
     * Reads record 1 of store parameters, in saveProgress's order, into the progress fields, Sound
     * and languageIndex. Any failure resets everything and leaves languageIndex -1. If the store
     * could not even be opened, store is null, and the exception from the close attempt is
     * absorbed.
     */
    private static void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int i = trackProgress.length;
            while (--i >= 0) {
                int j = trackProgress[i].length;
                while (--j >= 0) {
                    trackProgress[i][j] = stream.readInt();
                }
            }
            for (int c = 0; c < 7; c++) {
                progressCounters[c] = stream.readInt();
            }
            Sound.load(stream);
            unlockedLevel = stream.readInt();
            int clears = levelClears.length;
            while (--clears >= 0) {
                levelClears[clears] = stream.readInt();
            }
            int tracks = trackLocked.length;
            while (--tracks >= 0) {
                trackLocked[tracks] = stream.readBoolean();
            }
            int courses = courseLocked.length;
            while (--courses >= 0) {
                courseLocked[courses] = stream.readBoolean();
            }
            int colors = GameScene.carPaintRows.length;
            while (--colors >= 0) {
                // courseColors starts as an exact copy of the saved paint rows, so the course
                // preview opens on the stored colours.
                courseColors[colors] = GameScene.carPaintRows[colors] = stream.readInt();
            }
            languageIndex = stream.readInt();
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            // A missing store, a missing record or a short record all end here. Progress and sound
            // settings return to defaults, and languageIndex -1 makes the first loader ask for a
            // language.
            resetProgress();
            Sound.resetSettings();
            languageIndex = -1;
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /**
     * Record 1 layout, which loadProgress must read with the same types in the same order.
     * trackProgress comes first, with rows and entries both walked from the last index down. Then
     * the 7 counters, Sound settings, unlockedLevel, levelClears, trackLocked, courseLocked, the
     * paint rows and languageIndex. Any change of an array length changes the layout. An old
     * record is then misread or, when too short, makes loading throw and reset all progress.
     */
    private static void saveProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            int i = trackProgress.length;
            while (--i >= 0) {
                int j = trackProgress[i].length;
                while (--j >= 0) {
                    stream.writeInt(trackProgress[i][j]);
                }
            }
            for (int c = 0; c < 7; c++) {
                stream.writeInt(progressCounters[c]);
            }
            Sound.save(stream);
            stream.writeInt(unlockedLevel);
            int clears = levelClears.length;
            while (--clears >= 0) {
                stream.writeInt(levelClears[clears]);
            }
            int tracks = trackLocked.length;
            while (--tracks >= 0) {
                stream.writeBoolean(trackLocked[tracks]);
            }
            int courses = courseLocked.length;
            while (--courses >= 0) {
                stream.writeBoolean(courseLocked[courses]);
            }
            int colors = GameScene.carPaintRows.length;
            while (--colors >= 0) {
                stream.writeInt(GameScene.carPaintRows[colors]);
            }
            stream.writeInt(languageIndex);
            byte[] data = bytes.toByteArray();
            // The first save adds the record, which gets id 1 in a new store. Later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            stream.close();
            bytes.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            // Any failure abandons the save silently, and closing the store is still attempted.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /**
     * Marks the canvas for resumption. The next paint calls resumeGame.
     */
    protected final void showNotify() {
        needsRefresh = true;
        super.showNotify();
    }

    /**
     * Pauses the game whenever the canvas is hidden.
     */
    protected final void hideNotify() {
        pauseGame();
        super.hideNotify();
    }

    /**
     * paused makes repeated hide events suspend sound and queue the pause code only once. 4096
     * (0x1000) lies outside the press, release and repeat bits, so handlers that test those ignore
     * it.
     */
    public static void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        // A running race also passes 640 to the player's signal method.
        if (screenState == 2) {
            GameScene.player.signal(640);
        }
        Sound.suspend();
        pendingKeys.addElement(new Integer(4096));
    }

    /**
     * Resumes only when this canvas is current and pauseGame ran. A race whose player is in state
     * 1 or 2 opens the pause menu with menu sounds loaded. Other screens, except race loading,
     * splash, pause, restart and quit confirmation, restart sound and music 14.
     */
    public final void resumeGame() {
        if (Display.getDisplay(App.instance).getCurrent() != this) {
            return;
        }
        if (!paused) {
            return;
        }
        paused = false;
        Sound.resume();
        if (screenState == 2) {
            if (GameScene.player.getState() == 1 || GameScene.player.getState() == 2) {
                Sound.stop();
                Sound.releaseSounds();
                Sound.loadMenuSounds();
                pauseMenu.selectItemById(0);
                setScreen(4);
                return;
            }
        } else if (screenState != 6 && screenState != 42 && screenState != 4 && screenState != 26 && screenState != 13) {
            Sound.play(14, true);
            Sound.playMusic(14, true);
        }
    }
}
