/*
 * Runs a full-screen games catalogue on an 800x480 canvas. Entry records come from a packed
 * resource table and can later be merged with downloaded lists. They are indexed into groups of
 * item ids and shown as a scrolling group list, a detail page per item with an image and wrapped
 * text, and several message pages. A byte state selects what paintScreen draws and how
 * handleAction reacts, and changeState rebuilds the layout fields each state reads. startScreen
 * starts the worker thread and the intro bar, layoutScreen loads images and chooses the language,
 * and tick advances timers and polls worker and input results. releaseResources tears everything
 * down, and pointer presses are mapped onto the same action codes as keys.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Displays more games information
public final class MoreGamesScreen extends BaseCanvas {

    // result of the reward request (1, 2), -1 when none
    private int pendingAction = -1;

    /**
     * Set once in the constructor: true when the mode is not "off" and at least one group survived
     * indexing. startScreen refuses to run while it is false.
     */
    private boolean moreGamesAvailable;
    /**
     * Padding around list frames: a quarter of the line height when that height is above 10
     * pixels, half of it otherwise. For example, 24 gives 6 and 8 gives 4.
     */
    private int margin;

    // fonts
    private byte bodyFontId = 0;
    /**
     * Font ids stay 0 until reloadLayout or the language list looks them up. A value of 0 means
     * not yet resolved, which is why releaseResources resets them to force a fresh lookup.
     */
    private byte titleFontId = 0;
    private byte altFontId = 0;
    /**
     * Font used for the header and the row labels in states 1 and 2: the alternate font for the
     * language list, the body font for a group list.
     */
    private byte currentFontId;

    /**
     * Counts milliseconds of the sending animation in steps of 100 per tick and restarts at 500,
     * so the dot frame advances every fifth tick.
     */
    private int sendingTimer;

    /**
     * Monitor held while the worker's screen and running fields are cleared in releaseResources,
     * followed by a notify on the same object.
     */
    private final Object lock = new Object();

    // current viewing item
    int selectedGroup = -1;
    /**
     * Index into the current menuGroups row. Index 0 is the group entry itself and 1 upward are
     * its sub-items, so list row r shows item r + 1.
     */
    int selectedItem = 0;

    // direction of the last group change
    private boolean movingForward = true;
    /**
     * Set by selectNextGroup and selectPrevGroup and cleared by a direct pick. changeState(3)
     * reads these flags to skip empty entries in the same direction instead of stopping on them,
     * and back and next also read them.
     */
    private boolean movingBackward = false;

    // game entries
    public Hashtable gameEntries;

    /**
     * Value handed to AppResources.openUrl by select in state 4. It is copied from rec[3] of the
     * group (link row) or of the item (popup) that was picked.
     */
    private String launchUrl;

    // common commands
    private Command okCommand, backCommand;

    // service info
    private boolean useRemoteList = false;
    private String serverUrl = null;
    /**
     * When the URL is missing, blank or "off", or the path is empty, the constructor clears
     * serverUrl and turns the remote list off.
     */
    private String serverPath = null;

    // thread
    private RenderThread renderThread;

    // loading progress
    private int introStepCount;
    /**
     * Advanced once per finished stage of layoutScreen. Against introStepCount of 13 it sets how
     * much of the intro bar is filled in state 0.
     */
    private int introStep;

    // first entry is groupId, following are gameIds
    String[][] menuGroups;

    // text input for rewarding
    private TextBox numberInputBox;

    /**
     * The constructor overwrites this default: only a resource 29 value equal to "y" in any letter
     * case enables the reward flow of states 10 to 13.
     */
    private boolean rewardEnabled = true;

    // sending animation
    private int dotFrame;
    /**
     * Width of one "." in the body font. The sending animation moves text in whole dots, so
     * shadowX takes the values 0, 1, 2 and 3 dot widths.
     */
    private int dotWidth;
    private int shadowX;
    /**
     * Pixel width of sendingText, measured once when state 11 is first entered.
     */
    private int sendingTextWidth;
    private String sendingText;

    // banner below the item image
    private int bannerY;
    /**
     * The banner's size and the centred x of each of its lines are computed once on the first
     * detail page and kept until releaseResources.
     */
    private int bannerWidth;
    private int bannerHeight;
    private int[] bannerXs;
    private String[] bannerLines;

    /**
     * Becomes true once the notice of state 9 is confirmed. Until then the exit row and
     * description downloads go through that notice, with pendingState naming the real target.
     * Reset on release.
     */
    private boolean noticeSeen = false;

    /**
     * Trimmed text of resource 51, read only when the remote list is on. listContains checks a
     * group id against it to add the exit row and to keep local records.
     */
    private String ownGameId;
    /**
     * Recomputed for each group list. The exit row follows all game rows, and the link row, when
     * present, is the last row.
     */
    private boolean hasExitItem;
    private boolean hasLinkItem;

    // pop-up game info fields
    private String[] popupLines;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int[] popupXs;
    /**
     * True on a detail page when the item has rec[3] and either the mode is not static or a link
     * URL is set. The popup then blinks, and tapping it or select opens rec[3].
     */
    private boolean hasPopup;

    /**
     * tick flips blinkOn when blinkTick passes 8, so the popup shows and hides every ninth tick. A
     * new detail page restarts it visible.
     */
    private boolean blinkOn = false;
    private int blinkTick = 0;

    // list layout data
    private String[][] itemLines;
    /**
     * Parallel per-row arrays for the list: icon, label x, and row height. Each is sized to the
     * row count, including the exit and link rows.
     */
    private Image[] itemIcons;
    private int[] itemLineX;
    private int[] itemHeights;
    /**
     * Highlighted list row. In the language list it also indexes the fixed language code list,
     * which is drawn in the same order.
     */
    private int selectedRow;
    /**
     * First row drawn. scrollDown advances it, and scroll-up lowers it when the selection sits on
     * the top visible row.
     */
    private int scrollTop;
    /**
     * Vertical band in which list rows are drawn. A row whose bottom would pass viewBottom is not
     * drawn.
     */
    private int viewBottom;
    private int viewTop;
    private int rowY;

    // text layout data
    private int[] titleXs;
    /**
     * Wrapped lines of the text the current state shows: the list header in states 1 and 2, title
     * plus description in state 3, or a message. titleXs holds the left x of each line.
     */
    private String[] descLines;
    /**
     * Wrap width of the detail text. It shrinks by the cursor room when the text scrolls, and
     * showMessage sets it to 0.
     */
    private int textAreaWidth;
    private int textFrameWidth;
    private int textTop;
    private int textBottom;
    private int textLeft;
    /**
     * scrollY is the y of the first text line. It stays between scrollMin, where the last line
     * ends at textBottom, and scrollMax, the starting position. Lines above scrollMax are not
     * drawn.
     */
    private int scrollMax;
    private int scrollY;
    private int scrollMin;
    /**
     * Vertical gap between list rows, three quarters of the line height. Taps within half a gap of
     * a row still hit that row.
     */
    private int rowGap;
    /**
     * Extra pixels between wrapped lines: 2 on the detail page, a quarter of the line height in
     * lists, and the spacing passed to showMessage for messages.
     */
    private int lineSpacing;
    private int listTop;
    private int listHeight;
    private int lineHeight;
    private int titleLineHeight;
    /**
     * Horizontal inset of the list area: the side-arrow half width for groups, and a narrower
     * value plus one row gap for the language list.
     */
    private int sideMargin;
    /**
     * Left x of the icon column. When icons exist, labels start maxIconWidth plus one line height
     * to its right.
     */
    private int itemTextX;
    private int maxIconWidth;
    private int maxIconHeight;

    /**
     * Reset by every changeState and updated by each scroll step. They decide which scroll arrows
     * or cursors are drawn and whether drags move the text.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    private boolean scrollable;

    // states
    private byte returnState;
    /**
     * State to restore when the display turns from portrait back to landscape.
     */
    private byte savedState;
    /**
     * Where a confirmed notice (state 9) or reward prompt (state 13) leads: select in those states
     * calls changeState with it.
     */
    private byte pendingState = -1;

    // input
    public byte inputState = -1;
    /**
     * Written from outside this class. tick consumes them when state 7, 8 or 3 meets inputState 0,
     * 1 or 2 respectively, then resets both to -1.
     */
    public byte inputAction = -1;

    // images
    private Image arrowImage;
    private Image backImage;
    private Image okImage;
    private Image scrollArrowImage;

    /**
     * Flips every fifth tick. Scroll arrows, cursors and side arrows move by a fraction of their
     * size while it is set, which makes them pulse.
     */
    private boolean pulseOn = false;
    private int pulseTick = 0;

    /**
     * arrowImage holds the left and right arrows side by side. Each is arrowHalfWidth wide and is
     * picked out by the clip.
     */
    private int arrowHalfWidth;
    private int arrowHeight;
    private int cursorSize;
    /**
     * scrollArrowImage stacks two arrows vertically, and scrollArrowHeight is one of them. The
     * down arrow is drawn one height higher so the clip shows the lower half.
     */
    private int scrollArrowWidth;
    private int scrollArrowHeight;

    private Image textBoxImage;
    /**
     * Strip of seven equal tiles, each segmentWidth wide, for drawProgressBar. Tiles 0 to 2 make
     * the empty bar and tiles 3 to 6 make the fill.
     */
    private Image segmentImage;
    public Image placeholderImage;
    /**
     * Holds four rounded corners in quadrants of frameBorder size, cut out by clips in drawFrame.
     * selectedFrameImage is laid out the same way for the highlighted row.
     */
    private Image frameImage;
    private Image selectedFrameImage;

    /**
     * textBoxImage holds the rounded corners of the detail text box, in quadrants of this size.
     */
    private int textBoxHalfWidth;
    private int frameBorder;
    private int segmentWidth;
    private int segmentHeight;

    private Image itemImage;
    private int itemImageX;
    private int itemImageY;

    // item image box
    private int imageBoxX;
    /**
     * Detail image box. Width and height come from resource 35 written as "WxH", and the box sits
     * 10 pixels from the top, centred.
     */
    private int imageBoxTop;
    private int imageBoxWidth;
    private int imageBoxHeight;

    /**
     * Passed to drawProgressBar for the image download bar. tick drops the item's cached image
     * data on input action 1 only while it is set.
     */
    boolean hasProgress;
    /**
     * True while changeState(3) has asked the worker for the item image. paintScreen then draws
     * the worker's progress bar instead of a picture.
     */
    private boolean awaitingImage;

    // buttons
    private int okX;
    /**
     * Top of the button strip, set in layoutScreen. Taps below it hit the buttons, and layouts
     * treat it as the bottom of the usable area.
     */
    private int bottomY;
    /**
     * The wider button image times 1.5, used as the touch width of each button zone.
     */
    private int buttonWidth;
    /**
     * Top of the side arrows. It is normally just above bottomY, but on detail pages it moves
     * above the reward banner when the two would overlap.
     */
    private int arrowY;

    /**
     * x of the detail-page scroll cursors, just right of the narrowed text area.
     */
    private int cursorX;

    /**
     * Normalized to exactly "wap", "static" or "off". "off" disables the screen, and "static"
     * shows a link message (state 5) instead of opening a URL.
     */
    private String gsMode;
    private String linkUrl = null;

    /**
     * y of the last press or drag, used as the reference for the next drag offset.
     */
    private int touchY;

    /**
     * Builds gameEntries and menuGroups, each only while null. Later calls leave existing tables
     * alone, so releaseResources must null them to force a rebuild. Records are Object arrays
     * keyed by rec[0].
     */
    private void loadEntries() {

        //
        // Load owner's application id
        //

        if (useRemoteList && ownGameId == null) {

            // Resolved lazily, so the id is read only when the remote list is on. A null result
            // stays null.
            ownGameId = AppResources.resolveText(
                    AppResources.getResource(51, true));
            if (ownGameId != null)
                ownGameId = ownGameId.trim();
        }

        //
        // Build games table from resource
        //

        if (gameEntries == null) {

            // Built-in records go in first so that the local pass can check sub-items against
            // them.
            gameEntries = new Hashtable();

            // built-in resources
            Object[] resourceTable = (Object[])AppResources.loadArray(1, "/gs_moregames.bin", "common");

            // Built-in table: with the remote list on every record is kept, otherwise only records
            // whose rec[7] is "1".
            for (int i = 0; i < resourceTable.length; ++i) {
                Object[] rec = (Object[])resourceTable[i];

                // an empty description becomes null
                if ("".equals(rec[2]))
                    rec[2] = null;

                // fix popup message
                rec[3] = AppResources.resolveText(rec[3]);

                // Later records with the same id replace earlier ones.
                if (useRemoteList || "1".equals(rec[7]))
                    gameEntries.put(rec[0], rec);

            } // of for

            // local resources
            Object[] localResources =
                (Object[]) AppResources.loadArray(2, "/gs_moregames.bin", "common");

            // A local record is kept when ownGameId lists its id or at least one of its sub-items
            // is already in the table. The sub-list text is resolved from resource 31 followed by
            // the record id.
            for (int i = 0; i < localResources.length; i++) {
                Object[] rec = (Object[])localResources[i];

                // an empty description becomes null
                if ("".equals(rec[2]))
                    rec[2] = null;

                // fix popup message
                rec[3] = AppResources.resolveText(rec[3]);

                String srcId = (String)rec[0];

                // keep only sub-games present in the table
                String subList = AppResources.resolveText(
                        (String)AppResources.getResource(31, true) + srcId);

                Vector subIds = new Vector();
                if (subList != null) {
                    Vector subIdsAll = AppResources.splitList(subList, ',');

                    for (int k = 0; k < subIdsAll.size(); ++k)
                        if (gameEntries.containsKey(subIdsAll.elementAt(k)))
                            subIds.addElement(subIdsAll.elementAt(k));
                }

                // A record that fails both tests is dropped, and so is an earlier record with the
                // same id is not replaced.
                if (AppResources.listContains(ownGameId, (String)rec[0]) ||
                        subIds.size() > 0)
                {
                    gameEntries.put(rec[0], rec);
                }

            } // of for

        } // of if

        //
        // Build resource index from groups and sub-lists information
        //

        if (menuGroups == null) {

            // Resource 50 gives the group order as a comma-separated list. Ids absent from the
            // table are removed before the index is built.
            String groupList = AppResources.resolveText(
                    AppResources.getResource(50, true));

            if (groupList != null) {
                Vector groups = AppResources.splitList(groupList, ',');

                // clean-up not matching records
                for (int i = 0; i < groups.size(); )
                    if (!gameEntries.containsKey(groups.elementAt(i)))
                        groups.removeElementAt(i);
                    else
                        i += 1;

                for (int i = 0; i < groups.size(); ++i) {
                    if (!gameEntries.containsKey(groups.elementAt(i)))
                        groups.removeElementAt(i);
                }

                // Each menuGroups row starts with its group id. For example, group "g" with
                // sub-list "a,x,b", where x is not in the table, becomes {"g","a","b"}.
                menuGroups = new String[groups.size()][];

                // build index
                for (int i = 0; i < groups.size(); ++i) {
                    String groupId = (String)groups.elementAt(i);

                    // A group whose rec[6] is "1" gets a one-element row, so stepping onto it
                    // opens its detail page directly with selectedItem 0.
                    if ("1".equals(((Object[])gameEntries.get(groupId))[6])) { // disabled sub-list
                        menuGroups[i] = new String[1];
                        menuGroups[i][0] = groupId;
                        continue;
                    }

                    // Sub-lists use the same resource 31 lookup as above, and ids missing from the
                    // table are skipped.
                    String subList = AppResources.resolveText(
                            (String)AppResources.getResource(31, true) + groupId);
                    Vector subIds = new Vector();

                    // validate against table
                    if (subList != null) {
                        Vector subIdsAll = AppResources.splitList(subList, ',');

                        for (int k = 0; k < subIdsAll.size(); ++k) {
                            if (gameEntries.containsKey(subIdsAll.elementAt(k)))
                                subIds.addElement(subIdsAll.elementAt(k));
                        }
                    }

                    // fill index
                    menuGroups[i] = new String[subIds.size() + 1];
                    menuGroups[i][0] = groupId; // parent
                    for (int k = 0; k < subIds.size(); ++k)
                        menuGroups[i][k + 1] = (String)subIds.elementAt(k);

                } // of for
            } // of if

        } // of if
    }

    /**
     * Reads configuration resources, decides between remote and local-only mode, builds the entry
     * table and index, and derives the availability and reward flags. Fonts, images and language
     * are left for layoutScreen.
     */
    public MoreGamesScreen() {

        gsMode = Game.normalize(((String)
                AppResources.getResource(34, true)));

        if (gsMode != null && gsMode.length() != 0) {

            // Comparison ignores letter case. Any value other than wap or static, and a missing or
            // empty one, becomes "off".
            if ("wap".toLowerCase().equals(gsMode.toLowerCase())) {
                gsMode = "wap";
            } else if ("static".toLowerCase().equals(gsMode.toLowerCase())) {
                gsMode = "static";
            } else
                gsMode = "off";

        } else // default mode
            gsMode = "off";

        // other parameters
        String value;

        // serverUrl is set only when resource 28 exists, so it can stay null.
        if ((value = (String)AppResources.getResource(28, true)) != null) {
            serverUrl = Game.normalize(value);
        }

        serverPath = Game.normalize(((String)
                AppResources.getResource(37, true)));

        // Remote mode needs both a usable URL and a non-empty path. Otherwise the URL is dropped
        // as well.
        if (serverUrl == null || serverUrl.trim().length() == 0 ||
                serverUrl.toLowerCase().equals("off".toLowerCase()) ||
                serverPath == null || serverPath.length() == 0)
        {
            serverUrl = null;
            useRemoteList = false;
        } else
            useRemoteList = true;

        // Must come after useRemoteList is decided, because that flag selects which built-in
        // records loadEntries keeps.
        loadEntries();

        // Availability is computed once here and is not revised by later merges.
        moreGamesAvailable =
            !"off".equals(gsMode) &&
            menuGroups != null &&
            menuGroups.length > 0;

        if ((value = Game.normalize((String)AppResources.getResource(29, true))) != null &&
                "Y".toLowerCase().equals(value.toLowerCase())) {
            rewardEnabled = true;
        } else
            rewardEnabled = false;

        // Used by the static-mode link message and by the popup rule in changeState(3).
        linkUrl = AppResources.resolveText(
                AppResources.getResource(52, true));
    }

    public final boolean isMoreGamesEnabled() {

        return moreGamesAvailable;
    }

    /**
     * Each loaded resource advances introStep, which drives the intro bar in state 0. Any
     * exception ends the layout silently, leaving later steps undone.
     */
    public final void layoutScreen() {

        // Rebuilds the tables that releaseResources cleared, so a screen can be restarted after
        // release.
        loadEntries();

        introStep += 1;

        try {

            String boxSize = (String)AppResources.getResource(35, true);

            try {

                // For example, "240x160" gives width 240 and height 160. A missing or malformed
                // value is ignored and the previous size stays.
                imageBoxWidth = Integer.parseInt(boxSize.substring(0, boxSize.indexOf('x')));
                imageBoxHeight = Integer.parseInt(boxSize.substring(boxSize.indexOf('x') + 1, boxSize.length()));

            } catch (Exception e) {}

            introStep += 1;

            if (arrowImage == null)
                arrowImage = (Image)AppResources.getResource(39, true);

            // The arrow image holds both arrows, so half its width is one arrow.
            arrowHalfWidth = arrowImage.getWidth() / 2;
            arrowHeight = arrowImage.getHeight();

            introStep += 1;

            if (scrollArrowImage == null)
                scrollArrowImage = (Image)AppResources.getResource(38, true);

            scrollArrowWidth = scrollArrowImage.getWidth();
            // Half the strip height, because the image stacks up and down arrows.
            scrollArrowHeight = scrollArrowImage.getHeight() / 2;

            introStep += 1;

            if (backImage == null)
                backImage = (Image)AppResources.getResource(36, true);

            introStep += 1;

            if (okImage == null)
                okImage = (Image)AppResources.getResource(43, true);

            introStep += 1;

            if (frameImage == null) {

                frameImage = (Image)AppResources.getResource(33, true);
                // Corners are square quadrants, so half the corner image width is the border size.
                frameBorder = frameImage.getWidth() / 2;
            } // of if

            introStep += 1;

            if (selectedFrameImage == null)
                selectedFrameImage = (Image)AppResources.getResource(44, true);

            introStep += 1;

            if (textBoxImage == null) {
                textBoxImage = (Image)AppResources.getResource(26, true);
                textBoxHalfWidth = textBoxImage.getWidth() / 2;
            }

            introStep += 1;

            int buttonHeight;

            // Buttons share one strip height, taken from the taller of the two images.
            if (backImage.getHeight() > okImage.getHeight()) {
                buttonHeight = backImage.getHeight();
            } else
                buttonHeight = okImage.getHeight();

            if (backImage.getWidth() > okImage.getWidth()) {
                buttonWidth = backImage.getWidth();
            } else
                buttonWidth = okImage.getWidth();

            bottomY = 480 - buttonHeight;
            buttonWidth = buttonWidth * 3 / 2;
            // The strip top sits one and a half button heights above the bottom edge. For example,
            // a 40-pixel button gives 420.
            bottomY = 480 - buttonHeight * 3 / 2;
            // The second button image is right-aligned against the 800-pixel edge.
            okX = 800 - okImage.getWidth();

            introStep += 1;

            // renderThread is created by startScreen. Without it the call throws and the catch
            // below ends the layout silently.
            if (useRemoteList) {
                renderThread.setServerPath(serverPath);
            }

            String releaseCode = (String)AppResources.getResource(47, true);
            renderThread.setServerUrl(serverUrl);
            renderThread.setTitle(releaseCode);

            if (okCommand == null)
                okCommand = new Command("Ok", Command.OK, 1);

            if (backCommand == null)
                backCommand = new Command("Back", Command.BACK, 1);

            introStep += 1;

            String oldLanguage = AppResources.language;
            String newLanguage;

            if (null != (newLanguage =
                AppResources.display.settings.readLanguage()))
            {
                // A stored language different from the current one is accepted only when it
                // appears in the fixed code list. Otherwise state 1 lets the user choose.
                if (!newLanguage.equals(oldLanguage)) {

                    String languageCode = "en,fr,it,de,es,br,ru";
                    String[] languageCodes = AppResources.toArray(
                            AppResources.splitList(languageCode, ','));

                    int newIndex = -1;

                    for (int i = 0; i < languageCodes.length; ++i)
                        if (languageCodes[i].equals(newLanguage)) {
                            newIndex = i;
                            break;
                        }

                    if (newIndex == -1) {
                        // unknown language, let the user choose
                        returnState = 1;
                        changeState((byte)1);
                        return;

                    } else {

                        AppResources.language = languageCodes[newIndex];

                        // selectedGroup starts at -1, so selectNextGroup opens group 0 after the
                        // texts are reloaded.
                        reloadLayout();
                        selectNextGroup();
                    }
                } else {

                    reloadLayout();
                    selectNextGroup();
                }
            } else {

                // With no stored language the current one is kept when set. When there is none,
                // the language list is shown.
                if (oldLanguage != null) {

                    reloadLayout();
                    selectNextGroup();

                } else {

                    returnState = 1;
                    changeState((byte)1);
                }
            }


        } catch (Exception err) {
            // Any failure, such as a missing image resource, ends the layout at the current intro
            // step.
            return;
        }
    }

    /**
     * Returns false and does nothing when the screen is unavailable. Otherwise it loads the bar
     * tiles, starts a new worker, asks it for action 4 and enters intro state 0, where
     * layoutScreen's steps fill the bar.
     */
    public final boolean startScreen(Object[] arguments) {

        if (!moreGamesAvailable)
            return false;

        System.gc();

        if (segmentImage == null) {
            segmentImage = (Image)AppResources.getResource(48, true);
            // The strip holds seven tiles side by side.
            segmentWidth = segmentImage.getWidth() / 7;
            segmentHeight = segmentImage.getHeight();
        }

        // Each start creates a new worker. releaseResources shuts it down and drops the reference.
        renderThread = new RenderThread(this);
        renderThread.start();

        // The intro bar fills as introStep approaches 13.
        introStepCount = 13;
        introStep = 0;

        renderThread.requestAction((byte)4, null);

        state = 0;
        return true;
    }

    /**
     * Detaches and stops the worker, drops the tables, images and layout arrays, frees display
     * buffers and enters state 15, in which paintScreen draws only the white background. A later
     * layoutScreen rebuilds tables and texts through loadEntries and reloadLayout.
     */
    public final void releaseResources() {

        // release thread

        synchronized (lock)
        {
            // The worker's fields are cleared while holding the lock, and the notify wakes
            // anything waiting on it.
            renderThread.screen = null;
            renderThread.running = false;

            lock.notify();
        }

        noticeSeen = false;

        renderThread.shutdown();
        renderThread = null;

        // dispose games hashtable
        if (gameEntries != null) {

            gameEntries.clear();
            gameEntries = null;
        }

        // menus

        if (menuGroups != null) {

            for (int i = 0; i < menuGroups.length; i++) {

                for (int k = 0; k < menuGroups[i].length; ++k)
                    menuGroups[i][k] = null;
            }

            menuGroups = null;
        }

        // icons

        if (itemIcons != null)
        {
            for (int i = 0; i < itemIcons.length; ++i)
                itemIcons[i] = null;
            itemIcons = null;
        }

        itemHeights = null;

        // desc
        if (descLines != null) {
            for (int i = 0; i < descLines.length; i++)
                descLines[i] = null;

            descLines = null;
        }

        // images
        okImage = null;
        segmentImage = null;
        frameImage = null;
        textBoxImage = null;
        selectedFrameImage = null;
        backImage = null;
        scrollArrowImage = null;
        arrowImage = null;
        placeholderImage = null;
        itemImage = null;

        // labels
        if (bannerLines != null) {
            for (int i = 0; i < bannerLines.length; i++)
                bannerLines[i] = null;

            bannerLines = null;
        }

        if (popupLines != null) {
            for (int i = 0; i < popupLines.length; i++)
                popupLines[i] = null;

            popupLines = null;
        }

        popupXs = null;

        // free up drawing buffers
        AppResources.display.resetBuffers();

        // Zero ids make reloadLayout and the language list look the fonts up again.
        titleFontId = 0;
        bodyFontId = 0;
        altFontId = 0;

        // -1 makes the next selectNextGroup start at group 0.
        selectedGroup = -1;
        System.gc();

        state = 15;
    }

    /**
     * Called periodically, with steps counted as 100 per call for both the worker timeout and the
     * sending timer. It handles rotation, polls request results and external input, runs the
     * sending animation, and flips the pulse and blink flags.
     */
    public final void tick() {

        //
        // Check for orientation change
        //

        if ((AppResources.display.displayWidth - AppResources.display.displayHeight) * 320 < 0) {

            // Width smaller than height means portrait: the current state is remembered and
            // message state 6 is shown. Turning back to landscape restores the remembered state.
            if (state != 6) {

                savedState = state;
                changeState((byte)6);
            }

        } else if (state == 6)
            changeState(savedState);

        //
        // Request handling
        //

        if (RenderThread.lastResult >= 0)
            if ((renderThread.timeout -= 100) < 0) {
                // Reached once a result exists and the countdown, lowered by 100 per tick, drops
                // below zero.
                renderThread.skipWait = true;
            }

        // A finished request whose timeout ran out leaves progress states 7 and 8 for returnState.
        if (RenderThread.lastResult >= 0 && renderThread.timeout < 0 &&
                (state == 7 || state == 8))
            changeState(returnState);

        // Input action 1 leads to message state 14 and any other action returns. Both input fields
        // are reset after use so one action is handled once.
        if (state == 7 && inputState == 0 && inputAction >= 0) {

            if (inputAction == 1)
                changeState((byte)14);
            else
                changeState(returnState);

            inputAction = -1;
            inputState = -1;

        } else if (state == 8 && inputState == 1 && inputAction >= 0) {

            // In state 8, action 1 goes to message 14, action 2 returns, and any other action
            // opens the detail page.
            if (inputAction == 1)
                changeState((byte)14);
            else if (inputAction == 2)
                changeState(returnState);
            else
                changeState((byte)3);

            inputAction = -1;
            inputState = -1;

        } else if (state == 3 && inputState == 2 && inputAction >= 0) {

            // Only while hasProgress is set: action 1 drops the focused item's rec[5], so the
            // rebuilt detail page falls back to the placeholder.
            if (hasProgress) {

                // clear cached image data

                if (inputAction == 1) {

                    Object[] rec = null;

                    // A selection outside menuGroups is tolerated; rec then stays null and nothing
                    // is cleared.
                    try {
                        rec = (Object[])gameEntries
                            .get(menuGroups[selectedGroup][selectedItem]);

                    } catch (Exception err) {}

                    if (rec != null)
                        rec[5] = null;
                }

                changeState((byte)3);
            }

            inputAction = -1;
            inputState = -1;
        }

        //
        // Rewarding specific code
        //

        if (rewardEnabled && (state == 11)) {

            // setPendingAction reports a positive outcome. The result state is requested once, and
            // the value is reset so it does not fire again.
            if (pendingAction > 0) {

                requestState((byte)12);
                pendingAction = -1;
            }

            // adjust semi-shadow effect position

            sendingTimer += 100;
            // sendingTimer reaches 500 every fifth tick. dotFrame then cycles 0, 1, 2, 3, and
            // shadowX follows as that many dot widths.
            if (sendingTimer % 500 == 0) {

                dotFrame += 1;
                if (dotFrame == 4)
                    dotFrame = 0;

                sendingTimer = 0;
            }

            shadowX = dotFrame * dotWidth;
        }

        //
        // Do effects
        //

        pulseTick += 1;

        // pulseTick passes 4 on every fifth tick, flipping the pulse.
        if (pulseTick > 4) {

            pulseOn = !pulseOn;
            pulseTick = 0;
        }

        blinkTick += 1;

        if (blinkTick > 8) {

            blinkOn = !blinkOn;
            blinkTick = 0;
        }
    }

    /**
     * Handles action codes: 1 select, 2 back, 3 next, 4 previous, 5 and 6 scroll, and KEY_NUM0 for
     * the reward prompt. Keys, commands and pointer zones all end here, and each code's effect
     * depends on the current state.
     */
    public final void handleAction(int key) {

        switch (key) {

        // select
        case 1: {

            switch (state) {

            // The list order matches the language rows built for state 1, so selectedRow picks the
            // language. The choice is saved before texts are reloaded and the first group opens.
            case 1: {

                String languageCodes = "en,fr,it,de,es,br,ru";
                String[] availableLanguages = AppResources
                    .toArray(AppResources.splitList(languageCodes, ','));

                // set language

                AppResources.language = availableLanguages[selectedRow];
                AppResources.display.saveSettings();

                // populate new list contents
                reloadLayout();
                selectNextGroup();
                return;
            }

            case 2: {

                // Remember the list so back from the next page returns here, and clear the
                // direction so the next page is treated as a direct pick.
                returnState = state;
                movingBackward = false;
                movingForward = false;

                // Check for specials (exit and link)
                if ((hasExitItem && hasLinkItem &&
                    selectedRow == itemLines.length - 2) ||

                    (hasExitItem && !hasLinkItem &&
                    selectedRow == itemLines.length - 1))
                {

                    // The exit row is second to last when a link row follows, otherwise last. It
                    // leads to state 7, first through notice state 9 until noticeSeen is set.
                    if (!noticeSeen)
                    {
                        pendingState = 7;
                        changeState((byte)9);
                        return;
                    }

                    changeState((byte)7);
                    return;
                }

                // The link row opens the group's rec[3]. Static mode shows the link message of
                // state 5 instead of state 4.
                if (hasLinkItem &&
                    selectedRow == itemLines.length - 1)
                {
                    launchUrl = (String)
                        ((Object[])gameEntries.get(menuGroups[selectedGroup][0]))[3];

                    if (gsMode != null &&
                            "static".toLowerCase().equals(gsMode.toLowerCase()))
                    {
                        changeState((byte)5);
                        return;
                    }

                    changeState((byte)4);
                    return;
                }

                // Any other row r shows item r + 1. Clearing the direction flags makes
                // changeState(3) stop on this item even when it is empty.
                selectedItem = selectedRow + 1;
                movingBackward = false;
                movingForward = false;

                changeState((byte)3);
                return;
            }

            case 3:

                // Select on a detail page acts only when the popup is shown, following the same
                // static-mode rule as the link row.
                if (hasPopup)
                {
                    returnState = state;

                    launchUrl = (String)(
                        (Object[])gameEntries.get(
                        menuGroups[selectedGroup][selectedItem]))[3];

                    if (gsMode != null &&
                        "static".toLowerCase().equals(gsMode.toLowerCase()))
                    {
                        changeState((byte)5);
                        return;
                    }

                    changeState((byte)4);
                    return;
                }
                break;

            case 4:

                try
                {
                    // Opening the URL keeps the current state. Any throwable switches to the link
                    // message of state 5.
                    AppResources.openUrl(launchUrl);
                    return;
                }
                catch (Throwable err)
                {
                    // notify about network failure
                    changeState((byte)5);
                    return;
                }

            // Confirming the notice sets noticeSeen, then continues to pendingState just like the
            // reward prompt.
            case 9:
                noticeSeen = true;
                // fall through

            case 13:
                changeState(pendingState);
                break;

            case 10: {

                // The text is cut to 12 characters and written back. An empty entry stays in the
                // text box.
                String enteredNumber = numberInputBox.getString();

                if (numberInputBox.getString().length() > 12)
                    enteredNumber = enteredNumber.substring(0, 12);

                numberInputBox.setString(enteredNumber);

                if (numberInputBox.getString().length() > 0)
                {
                    // progress screen, commit
                    requestState((byte)11);

                    // Hands the screen back from the text box to the canvas while state 11 starts
                    // sending.
                    AppResources.display.show(AppResources.display);
                }

                return;
            }

            default:
                break;
            }

            return;
        }

        // back
        case 2: {

            // In lists, and on a detail page reached by group stepping, back is handed to
            // notifyAction(0) at the end. All other states are handled here.
            if (state != 1 &&
                    state != 2 &&
                    (state != 3 ||
                            (!movingForward && !movingBackward)))
            {

                // A detail page opened from a list returns to it with that item's row selected.
                if (state == 3) {

                    selectedRow = selectedItem - 1;

                    changeState((byte)2);
                    return;
                }

                // Declining the notice while stepping groups keeps stepping in the same direction.
                // Otherwise it returns to returnState.
                if (state == 9) {

                    if (movingForward) {

                        selectNextGroup();
                        return;
                    }

                    if (movingBackward) {

                        selectPrevGroup();
                        return;
                    }

                    changeState(returnState);
                    return;
                }

                if (state != 7 && state != 8) {

                    if (state == 14) {

                        if (movingForward) {

                            selectNextGroup();
                            return;
                        }

                        if (movingBackward) {

                            selectPrevGroup();
                            return;
                        }

                        changeState(returnState);
                        return;
                    }

                    // Back from the number text box returns and also hands the screen back to the
                    // canvas.
                    if (state == 10) {

                        changeState(returnState);
                        AppResources.display.show(AppResources.display);
                        return;
                    }

                    // Back has no effect in the portrait message state 6.
                    if (state != 6) {

                        changeState(returnState);
                        return;
                    }

                    break;
                }

                // Back in a progress state works only while lastResult matches its request: 0 for
                // state 7 and 1 for state 8. The worker is then told to stop waiting and the list
                // is shown.
                if (state == 7 &&
                        RenderThread.lastResult == 0)
                {

                    renderThread.skipWait = true;
                    selectedItem = selectedRow + 1;
                    changeState((byte)2);
                    return;
                }

                if (state == 8 &&
                        RenderThread.lastResult == 1)
                {

                    renderThread.skipWait = true;

                    // A group without a list (selectedItem 0) has no list to return to, so the
                    // next group opens instead.
                    if (selectedItem == 0) {

                        selectNextGroup();
                        return;
                    }

                    selectedItem = selectedRow + 1;
                    changeState((byte)2);
                    return;
                }

                break;
            }

            AppResources.display.notifyAction(0);
            return;
        }

        // next
        case 3: {

            // In a group list, and on a detail page reached by stepping, next moves to the next
            // group. On a detail page opened from a list, it cycles through that group's items.
            if (state != 2 &&
                    (state != 3 ||
                            (!movingForward && !movingBackward)))
            {

                if (state == 3) {

                    // Wraps from the last item back to item 1. For example, in {"g","a","b","c"}
                    // item 3 goes to item 1.
                    if (selectedItem < menuGroups[selectedGroup].length - 1)
                        selectedItem += 1;
                    else
                        selectedItem = 1;

                    selectedRow = selectedItem - 1;
                    changeState((byte)3);
                    return;
                }

                break;
            }

            selectNextGroup();
            return;
        }

        // previous
        case 4: {

            // Mirrors next: it steps to the previous group or cycles items backwards, wrapping
            // from item 1 to the last item.
            if (state != 2 &&
                    (state != 3 ||
                            (!movingForward && !movingBackward)))
            {

                if (state == 3) {

                    if (selectedItem > 1)
                        selectedItem -= 1;
                    else
                        selectedItem = menuGroups[selectedGroup].length - 1;

                    selectedRow = selectedItem - 1;
                    changeState((byte)3);
                    return;
                }

                break;
            }

            selectPrevGroup();
            return;
        }

        // scroll up
        case 5: {

            // On text pages this moves the text down one line pitch, clamped to scrollMax. In
            // lists it moves the selection up one row.
            if (state != 1 &&
                    state != 2)
            {

                if (canScrollUp) {

                    if (state == 3) {

                        // The detail page uses title-font lines. For example, with height 20 and
                        // spacing 2, each step is 22 pixels.
                        scrollY += titleLineHeight + lineSpacing;

                    } else
                        scrollY += lineHeight + lineSpacing;

                    // At scrollMax the first line is back at its starting position, so there is
                    // nothing more above.
                    if (scrollY >= scrollMax) {

                        scrollY = scrollMax;
                        canScrollUp = false;
                    } else
                        canScrollUp = true;

                    if (scrollY <= scrollMin) {

                        scrollY = scrollMin;
                        canScrollDown = false;
                        return;
                    }

                    canScrollDown = true;
                    return;
                }

                break;
            }

            // Moving off the top visible row also scrolls the list by one row.
            if (selectedRow > 0) {

                if (selectedRow == scrollTop)
                    scrollTop -= 1;

                selectedRow -= 1;

                // Down stays possible while scrolling is on. This compares against the row count
                // rather than the last index, unlike scrollDown.
                canScrollUp = scrollable && selectedRow > 0;
                canScrollDown = scrollable && selectedRow < itemHeights.length;

                return;
            }

            break;
        }

        // scroll down
        case 6: {

            // Same as scroll up with the sign reversed. Lists go through scrollDown.
            if (state != 1 &&
                    state != 2)
            {

                if (canScrollDown) {

                    if (state == 3) {

                        scrollY -= (titleLineHeight + lineSpacing);

                    } else
                        scrollY -= (lineHeight + lineSpacing);

                    if (scrollY >= scrollMax) {

                        scrollY = scrollMax;
                        canScrollUp = false;

                    } else
                        canScrollUp = true;

                    if (scrollY <= scrollMin) {

                        scrollY = scrollMin;
                        canScrollDown = false;
                        return;
                    }

                    canScrollDown = true;
                    return;
                }

                break;
            }

            scrollDown();
            return;
        }

        // rewarding
        case Canvas.KEY_NUM0: {

            // Only from a detail page: the prompt of state 13 is shown first, and its confirmation
            // leads on to the number text box (state 10).
            if (rewardEnabled &&
                    state == 3)
            {
                returnState = state;

                pendingState = 10;
                changeState((byte)13);
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Draws a rounded two-tone panel. Corners are clipped quadrants of img, and the body is a top
     * colour above the midline, a 2-pixel band, and a bottom colour. Shaded edge lines and a drop
     * shadow line the bottom. Afterwards the clip is the full 800x480 screen.
     */
    private void drawFrame(Graphics g,
        int x, int y, int width, int height,
        int colorTopOnWhite, int colorTop, int colorFrameOnWhite,
        int colorBottom, int colorBottomOnWhite, int colorBottomOnRed,
        Image img)
    {
        // draw rounded border

        y += 1;

        // Each corner clip is frameBorder square, and the image is offset so the matching quadrant
        // falls inside. For example, the bottom-right corner draws img at width - 2*frameBorder.
        g.setClip(x, y, frameBorder, frameBorder);
        g.drawImage(img, x, y, 0); // top, left

        g.setClip(x, y + height - frameBorder, frameBorder, frameBorder);
        g.drawImage(img, x, y + height - 2 * frameBorder, 0); // bottom,left

        g.setClip(x + width - frameBorder, y, frameBorder, frameBorder);
        g.drawImage(img, x + width - 2 * frameBorder, y, 0); // top,right

        g.setClip(x + width - frameBorder, y + height - frameBorder, frameBorder, frameBorder);
        g.drawImage(img, x + width - 2 * frameBorder, y + height - 2 * frameBorder, 0); // bottom,right

        // draw sides

        g.setClip(x, y, width, height);

        int lineStart = y + frameBorder;
        int lineEnd = y + height - frameBorder;
        int middleY = y + height / 2;

        // The side columns and body fill are drawn only when the panel is taller than its two
        // corners.
        if (lineStart < lineEnd)
        {
            // backdrop
            g.setColor(0xE2E2E2);
            g.drawLine(x, lineStart, x, lineEnd);

            // gradients
            g.setColor(colorTopOnWhite);

            g.drawLine(x + 1, lineStart, x + 1, middleY);
            g.drawLine(x + width - 1, lineStart, x + width - 1, middleY);

            g.setColor(colorBottomOnRed);

            g.drawLine(x + 1, lineEnd, x + 1, middleY);
            g.drawLine(x + width - 1, lineEnd, x + width - 1, middleY);

            // bodies
            g.setColor(colorTop);
            g.fillRect(x + 2, lineStart, width - 3, middleY - lineStart);

            g.setColor(colorFrameOnWhite);
            g.fillRect(x + 2, middleY, width - 3, 2);

            g.setColor(colorBottom);
            g.fillRect(x + 2, middleY + 2, width - 3, lineEnd - middleY - 2);
        }

        lineStart = x + frameBorder;
        lineEnd = x + width - frameBorder;

        // The top and bottom strips between the corners are drawn only when the panel is wider
        // than its two corners.
        if (lineEnd > lineStart)
        {
            // horizontals: gradient & body
            g.setColor(colorTopOnWhite);
            g.drawLine(lineStart, y, lineEnd, y);
            g.setColor(colorTop);
            g.fillRect(lineStart, y + 1, lineEnd - lineStart, middleY - y - 1);
            g.setColor(colorFrameOnWhite);
            g.fillRect(lineStart, middleY, lineEnd - lineStart, 2);
            g.setColor(colorBottom);
            // The lower body stops 6 pixels above the bottom, leaving room for the five shadow
            // lines below it.
            g.fillRect(lineStart, middleY + 2, lineEnd - lineStart, y + height - middleY - 6);

            // drop shadow
            g.setColor(colorBottomOnWhite);
            g.drawLine(lineStart, y + height - 5, lineEnd, y + height - 5);
            g.setColor(colorBottomOnRed);
            g.drawLine(lineStart, y + height - 4, lineEnd, y + height - 4);

            g.setColor(0xADADAD);
            g.drawLine(lineStart, y + height - 3, lineEnd, y + height - 3);

            g.setColor(0xC2C2C2);
            g.drawLine(lineStart, y + height - 2, lineEnd, y + height - 2);

            g.setColor(0xE0E0E0);
            g.drawLine(lineStart, y + height - 1, lineEnd, y + height - 1);
        }

        g.setClip(0, 0, 800, 480);
    }

    /**
     * Tiles the empty bar from tiles 0 to 2 across width. When hasProgress holds and max and
     * progress are positive, it overlays a fill of width*progress/max from tiles 3 to 6. For
     * example, width 740, max 13 and progress 6 give a 341-pixel fill.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width,
        boolean hasProgress, int max, int progress)
    {
        // draw basic bar
        int segmentX;

        g.setClip(x, y, segmentWidth, segmentHeight);
        g.drawImage(segmentImage, x, y, 0); // top, left

        // Middle tiles stop before the last two tile slots, which receive the end pieces.
        for (segmentX = x + segmentWidth; segmentX < x + width - 2 * segmentWidth; segmentX += segmentWidth) {

            g.setClip(segmentX, y, segmentWidth, segmentHeight);
            g.drawImage(segmentImage, segmentX - segmentWidth, y, 0);
        }

        g.setClip(x + width - 2 * segmentWidth, y, segmentWidth, segmentHeight);
        g.drawImage(segmentImage, x + width - 3 * segmentWidth, y, 0);

        g.setClip(x + width - segmentWidth, y, segmentWidth, segmentHeight);
        g.drawImage(segmentImage, x + width - 3 * segmentWidth, y, 0);

        if (hasProgress && max > 0 && progress > 0) {

            int progressWidth = width * progress / max;

            // A fill within one tile of the end snaps to full width. A fill narrower than two
            // tiles is not drawn at all.
            if (width - progressWidth < segmentWidth)
                progressWidth = width;
            else if (progressWidth < 2 * segmentWidth)
                return;

            g.setClip(x, y, segmentWidth, segmentHeight);
            g.drawImage(segmentImage, x - 3 * segmentWidth, y, 0);

            for (segmentX = x + segmentWidth;
                    segmentX < x + progressWidth - segmentWidth; segmentX += segmentWidth)
            {

                g.setClip(segmentX, y, segmentWidth, segmentHeight);
                g.drawImage(segmentImage, segmentX - 4 * segmentWidth, y, 0);
            }

            g.setClip(x + progressWidth - segmentWidth, y, segmentWidth, segmentHeight);

            // A full bar closes with tile 6, and a partial one closes with tile 5.
            if (width == progressWidth)
                g.drawImage(segmentImage, x + progressWidth - 7 * segmentWidth, y, 0);
            else
                g.drawImage(segmentImage, x + progressWidth - 6 * segmentWidth, y, 0);
        }
    }

    /**
     * Repaints the whole screen for the current state: white background, then the state's content
     * (lists, detail page, progress bars or message text), then buttons and side arrows. All
     * positions come from fields set by changeState and showMessage.
     */
    public final void paintScreen(Graphics g) {

        //
        // Rewarding number input is shown by the text box
        //

        if (rewardEnabled && (state == 10))
            return;

        g.setColor(0xffffff);

        // Portrait state 6 fills the real display size, because the fixed 800x480 area no longer
        // matches the screen.
        if (state == 6) {

            g.setClip(0, 0, AppResources.display.displayWidth, AppResources.display.displayHeight);
            g.fillRect(0, 0, AppResources.display.displayWidth, AppResources.display.displayHeight);

        } else {

            g.setClip(0, 0, 800, 480);
            g.fillRect(0, 0, 800, 480);
        }

        // State 15 follows releaseResources, when images and texts are gone, so only the
        // background is drawn.
        if (state == 15)
            return;

        if (state == 1 || state == 2)
        {
            // reset clip

            g.setClip(0, 0, 800, 480);

            // While the pulse is on, arrows shift by an eighth of an arrow height.
            int pulseShift = scrollArrowHeight / 8;

            if (!pulseOn)
                pulseShift = 0;

            // up, down arrow

            if (scrollable && selectedRow < itemLines.length - 1) {

                // The down arrow shows while a row exists below the selection. The image is drawn
                // one height higher so the clip shows its lower half.
                g.setClip(800 / 2 - scrollArrowWidth / 2,
                        480 - 9 * scrollArrowHeight / 8 - pulseShift, scrollArrowWidth, scrollArrowHeight);
                g.drawImage(scrollArrowImage,
                    800 / 2 - scrollArrowWidth / 2,
                    480 - 9 * scrollArrowHeight / 8 - pulseShift - scrollArrowHeight,
                    0);
            }

            // The up arrow sits above the first list row whenever the selection is not at the top.
            if (scrollable && selectedRow > 0) {

                g.setClip(800 / 2 - scrollArrowWidth / 2,
                        viewTop - 9 * scrollArrowHeight / 8 - lineHeight / 2 + pulseShift,
                        scrollArrowWidth, scrollArrowHeight);

                g.drawImage(scrollArrowImage,
                    800 / 2 - scrollArrowWidth / 2,
                    viewTop - 9 * scrollArrowHeight / 8 - lineHeight / 2 + pulseShift,
                    0);
            }

            // reset clip

            g.setClip(0, 0, 800, 480);

            // header frame

            drawFrame(g,
                    sideMargin - 2 * margin,
                    listTop - margin,
                    800 - 2 * sideMargin + 2 * margin,
                    listHeight + 2 * margin,

                    0xAA2411,
                    0xFB6200,

                    0xCF3D00,
                    0xDC3A00,

                    0xBF2600,
                    0x560606,
                    frameImage
                    );

            // header text
            g.setColor(0xFCFCFC);

            // Header lines start at listTop and step by one line pitch, using the x values
            // computed in changeState.
            int lineY = listTop;

            for (int i = 0; i < descLines.length; ++i)
            {
                AppResources.display.drawText(g, currentFontId, 1,
                        descLines[i], // text
                        titleXs[i], // x
                        lineY, // y
                        Graphics.TOP,
                        0, 0, 800, 480);

                lineY += lineHeight + lineSpacing;
            }

            // items

            int rowTop = viewTop;

            // Rows are drawn from scrollTop while each fits completely above viewBottom, with
            // rowGap between rows.
            for (int i = scrollTop; i < itemHeights.length &&
                    rowTop + itemHeights[i] <= viewBottom; rowTop += itemHeights[i] + rowGap, ++i)
            {

                // Centres the label block in its row. For example, for a 60-pixel row with two
                // 20-pixel lines and spacing 5, the block is 45 high, so text starts 8 pixels
                // below the row top.
                rowY = rowTop + itemHeights[i] / 2 - (itemLines[i].length * (lineHeight + lineSpacing) - lineSpacing) / 2;

                g.setClip(0, 0, 800, 480);

                int labelMode;

                // The selected row gets the highlight frame and light text, drawn with label mode
                // 1.
                if (i == selectedRow) {

                    // draw frame
                    drawFrame(g,
                        sideMargin - 2 * margin,
                        rowTop - margin,
                        800 - 2 * sideMargin + 4 * margin,
                        itemHeights[i] + 2 * margin,

                        0x7A0A08,
                        0xAE1308,

                        0xB64F42,
                        0xA7341A,

                        0xBF2600,
                        0x6C0D0D,
                        selectedFrameImage
                        );

                    // text
                    g.setColor(0xFCFCFC);

                    // highlight mode
                    labelMode = 1;

                } else {

                    g.setColor(0x0);

                    // normal mode
                    labelMode = 0;
                }

                // label
                for (int k = 0; k < itemLines[i].length; ++k) {

                    // Labels are clipped to the list band, so partial rows never spill over the
                    // header or the buttons.
                    AppResources.display.drawText(g, currentFontId, (byte)labelMode,
                            itemLines[i][k], // text
                            itemLineX[i], // x
                            rowY, // y
                            0,
                            0, viewTop, 800, viewBottom - viewTop); // clip

                    rowY += lineHeight + lineSpacing;
                }

                // draw icon
                if (itemIcons != null && itemIcons[i] != null)
                {
                    // Icons are centred in a column maxIconWidth wide, clipped to the row.
                    g.setClip(itemTextX, rowTop, maxIconWidth, itemHeights[i]);
                    g.drawImage(itemIcons[i], // image
                            itemTextX + maxIconWidth / 2, // x
                            rowTop + itemHeights[i] / 2, // y
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }

        } else if (state == 3) {

            // Half a title line, used as padding around the popup, banner and text box.
            int half = titleLineHeight / 2;

            // image box
            if (itemImage == null) {

                // An empty bordered box is drawn when there is no image yet, including while a
                // download is pending.
                g.setClip(0, 0, 800, 480);
                g.setColor(0xFFFFFF);
                g.fillRect(imageBoxX + 2, imageBoxTop + 2, imageBoxWidth - 4, imageBoxHeight - 4);
                g.setColor(0xEDEDED);
                g.drawRect(imageBoxX + 1, imageBoxTop + 1, imageBoxWidth - 1, imageBoxHeight - 1);
                g.setColor(0xDDDDDD);
                g.drawLine(imageBoxX, imageBoxTop, imageBoxX, imageBoxTop + imageBoxHeight);
                g.drawLine(imageBoxX, imageBoxTop, imageBoxX + imageBoxWidth, imageBoxTop);
            }

            if (itemImage != null) {

                g.drawImage(itemImage, itemImageX, itemImageY, 0);

            } else if (awaitingImage) {

                // image download in progress
                int barWidth = 4 * imageBoxWidth / 5;
                // The download bar is four fifths of the box width and centred on x 400, using the
                // worker's progress values.
                drawProgressBar(g, 400 - barWidth / 2, imageBoxTop + imageBoxHeight / 2 - segmentHeight,
                        barWidth, hasProgress, renderThread.progressMax, renderThread.progress);

            } else
                g.drawImage(placeholderImage, itemImageX, itemImageY, 0);

            g.setClip(0, 0, 800, 480);

            // blinking popup
            if (hasPopup && blinkOn) {

                // The popup is a red rectangle padded by half of half a title line on each side,
                // behind centred light lines.
                g.setColor(0xFF0000);
                g.fillRect(400 - popupWidth / 2 - half / 2, popupY - half / 2,
                        popupWidth + half, popupHeight + half);

                int lineY = popupY;
                g.setColor(0xFCFCFC);

                for (int i = 0; i < popupLines.length; ++i) {

                    AppResources.display.drawText(g, titleFontId, 1, popupLines[i], popupXs[i],
                            lineY, 0, 0, popupY, 800, popupHeight);
                    lineY += titleLineHeight + lineSpacing;
                }
            }

            // rewarding banner
            if (rewardEnabled) {

                // The reward banner is drawn on every detail page while rewarding is on. Its frame
                // extends half a title line beyond the text.
                g.setClip(0, 0, 800, 480);

                drawFrame(g,
                        400 - bannerWidth / 2 - titleLineHeight / 2,
                        bannerY - titleLineHeight / 2,
                        bannerWidth + titleLineHeight,
                        bannerHeight + titleLineHeight,

                        0xAA2411,
                        0xFB6200,

                        0xCF3D00,
                        0xDC3A00,

                        0xBF2600,
                        0x560606,
                        frameImage
                        );

                g.setColor(0xFCFCFC);

                int lineY = bannerY;

                for (int i = 0; i < bannerLines.length; ++i) {

                    AppResources.display.drawText(g, titleFontId, 1, bannerLines[i], bannerXs[i],
                            lineY, 0, 0, 0, 800, 480);
                    lineY += titleLineHeight + lineSpacing;
                }
            }

            // text box corners
            g.setClip(textLeft - half, textTop - half, textBoxHalfWidth, textBoxHalfWidth);
            // textBoxImage corners work like the frame corners: quadrants textBoxHalfWidth square,
            // selected by clip.
            g.drawImage(textBoxImage, textLeft - half, textTop - half, 0);

            // The remaining three corners use the same quadrant offsets as drawFrame.
            g.setClip(textLeft - half, textBottom + half - textBoxHalfWidth, textBoxHalfWidth, textBoxHalfWidth);
            g.drawImage(textBoxImage, textLeft - half, textBottom + half - 2 * textBoxHalfWidth, 0);

            g.setClip(textLeft - half + textFrameWidth - textBoxHalfWidth, textTop - half,
                    textBoxHalfWidth, textBoxHalfWidth);
            g.drawImage(textBoxImage, textLeft - half + textFrameWidth - 2 * textBoxHalfWidth, textTop - half, 0);

            g.setClip(textLeft - half + textFrameWidth - textBoxHalfWidth, textBottom + half - textBoxHalfWidth,
                    textBoxHalfWidth, textBoxHalfWidth);
            g.drawImage(textBoxImage, textLeft - half + textFrameWidth - 2 * textBoxHalfWidth,
                    textBottom + half - 2 * textBoxHalfWidth, 0);

            // text box body
            g.setClip(0, 0, 800, 480);
            g.setColor(0xE4E4E4);
            // Two overlapping rectangles fill the box without covering the rounded corners.
            g.fillRect(textLeft - half + textBoxHalfWidth, textTop - half,
                    textFrameWidth - 2 * textBoxHalfWidth, textBottom - textTop + (half << 1));
            g.fillRect(textLeft - half, textTop - half + textBoxHalfWidth,
                    textFrameWidth, textBottom - textTop + (half << 1) - 2 * textBoxHalfWidth);

            // description
            g.setColor(0);

            int lineY = scrollY;

            // Lines are drawn while they end above textBottom, and those above scrollMax are
            // skipped. Title lines use their own centred x, and description lines are centred on x
            // 400.
            for (int i = 0; i < descLines.length && lineY + titleLineHeight <= textBottom;
                    lineY += titleLineHeight + lineSpacing, ++i)
            {
                if (lineY >= scrollMax) {

                    if (i < titleXs.length) {

                        // title lines are centered
                        AppResources.display.drawText(g, titleFontId, 0, descLines[i], titleXs[i],
                                lineY, Graphics.TOP, textLeft, textTop, textAreaWidth, textBottom - textTop);
                    } else
                        AppResources.display.drawText(g, titleFontId, 0, descLines[i], 400,
                                lineY, Graphics.HCENTER, 0, 0, 800, 480);
                }
            }

            // scroll cursors
            g.setClip(0, 0, 800, 480);
            g.setColor(0);

            // Cursors are filled triangles made of horizontal lines. While pulsing they move by a
            // third of their size.
            int shift = cursorSize / 3;

            if (!pulseOn)
                shift = 0;

            if (canScrollDown) {

                int cursorY = textBottom - cursorSize - shift;

                // In a very short text box the down cursor moves half a cursor lower so it does
                // not crowd the up cursor.
                if (textBottom - textTop <= 3 * cursorSize)
                    cursorY += cursorSize / 2;

                for (int i = 0; i <= cursorSize; ++i)
                    g.drawLine(cursorX - i, cursorY - i - shift, cursorX + i, cursorY - i - shift);

                g.drawLine(cursorX, cursorY - shift, cursorX - cursorSize / 2 - 1, cursorY - cursorSize - shift);
                g.drawLine(cursorX, cursorY - shift, cursorX + cursorSize / 2 + 1, cursorY - cursorSize - shift);
            }

            if (canScrollUp) {

                int cursorY = textTop + cursorSize / 2 + shift;

                for (int i = 0; i <= cursorSize; ++i)
                    g.drawLine(cursorX - i, cursorY + i + shift, cursorX + i, cursorY + i + shift);

                g.drawLine(cursorX, cursorY + shift, cursorX - cursorSize / 2 - 1, cursorY + cursorSize + shift);
                g.drawLine(cursorX, cursorY + shift, cursorX + cursorSize / 2 + 1, cursorY + cursorSize + shift);
            }

        } else if (state != 4 && state != 5 && state != 6 && state != 9 && state != 14 &&
                (!rewardEnabled || state != 12) &&
                (!rewardEnabled || state != 13) &&
                (!rewardEnabled || state != 11))
        {

            // State 0 shows the intro bar, and progress states 7 and 8 show the worker's bar
            // halfway up the usable area.
            if (state != 7 && state != 8) {

                if (state == 0) {

                    // Intro bar: introStep out of introStepCount.
                    drawProgressBar(g, 30, 240 - segmentHeight / 2, 740, true, introStepCount, introStep);

                } else if (rewardEnabled && state == 11) {

                    g.setColor(0);
                    AppResources.display.drawText(g, bodyFontId, 0, sendingText,
                            400 + 3 * dotWidth - shadowX, bottomY / 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER,
                            400 - sendingTextWidth / 2, bottomY / 2 - lineHeight / 2, sendingTextWidth, lineHeight);
                }

            } else
                drawProgressBar(g, 30, bottomY / 2 - segmentHeight / 2, 740, true,
                        renderThread.progressMax, renderThread.progress);

        } else {

            // message text
            g.setClip(0, 0, AppResources.display.displayWidth, AppResources.display.displayHeight);
            // Message states draw the lines laid out by showMessage. In state 11 the last line's x
            // moves by +2, +1, 0 and -1 dot widths as shadowX grows.
            g.setColor(0);

            int lineY = scrollY;

            for (int i = 0; i < descLines.length && lineY + lineHeight <= textBottom;
                    lineY += lineHeight + lineSpacing, ++i)
            {
                if (lineY >= scrollMax) {

                    if (state == 11 && i == descLines.length - 1) {

                        AppResources.display.drawText(g, bodyFontId, 0, descLines[i],
                                titleXs[i] + 2 * dotWidth - shadowX, lineY, Graphics.TOP, 0, textTop, 800, textBottom - textTop);
                    } else
                        AppResources.display.drawText(g, bodyFontId, 0, descLines[i],
                                titleXs[i], lineY, Graphics.TOP, 0, textTop, 800, textBottom - textTop);
                }
            }

            g.setClip(0, 0, AppResources.display.displayWidth, AppResources.display.displayHeight);

            // Message scroll arrows sit above textTop and at the bottom edge, pulsing like the
            // list arrows.
            int pulseShift = scrollArrowHeight / 8;

            if (!pulseOn)
                pulseShift = 0;

            if (canScrollUp) {

                g.setClip(400 - scrollArrowWidth / 2, textTop - 5 * scrollArrowHeight / 4 - lineHeight / 2 + pulseShift,
                        scrollArrowWidth, scrollArrowHeight);
                g.drawImage(scrollArrowImage, 400 - scrollArrowWidth / 2,
                        textTop - 5 * scrollArrowHeight / 4 - lineHeight / 2 + pulseShift, 0);
            }

            if (canScrollDown) {

                g.setClip(400 - scrollArrowWidth / 2, 480 - 5 * scrollArrowHeight / 4 - pulseShift,
                        scrollArrowWidth, scrollArrowHeight);
                g.drawImage(scrollArrowImage, 400 - scrollArrowWidth / 2,
                        480 - 5 * scrollArrowHeight / 4 - pulseShift - scrollArrowHeight, 0);
            }
        }

        //
        // Buttons
        //

        if (state != 6) {

            // The image drawn at the left edge sits over the zone that onPointerPressed maps to
            // action 1, and the right-hand one over action 2. The left image is hidden in
            // progress, sending and several message states, and the right one only during the
            // intro.
            g.setClip(0, 0, 800, 480);

            if (state != 7 && state != 8 && state != 5 && state != 11 &&
                    state != 12 && state != 14 && state != 0)
                g.drawImage(backImage, 0, 480, Graphics.BOTTOM | Graphics.LEFT);

            if (state != 0)
                g.drawImage(okImage, okX, 480, Graphics.BOTTOM | Graphics.LEFT);
        }

        //
        // Auxiliary arrows
        //

        if (state == 2 &&
                menuGroups.length > 1 ||

            state == 3 &&
                selectedItem == 0 && menuGroups.length > 1 ||

            state == 3 &&
                    selectedItem > 0 &&
                    menuGroups[selectedGroup].length > 2)
        {

            // Side arrows appear for a list with more than one group, for a group detail page with
            // more groups, and for an item detail page when its group has at least two items.
            int leftArrowX, rightArrowX;

            leftArrowX = arrowHalfWidth / 8;
            // The right arrow is placed an eighth of an arrow width from the right edge, mirroring
            // the left one.
            rightArrowX = 800 - 9 * arrowHalfWidth / 8;

            int pulseShift = arrowHalfWidth / 8;

            if (!pulseOn)
                pulseShift = 0;

            // arrows
            g.setClip(leftArrowX + pulseShift, arrowY, arrowHalfWidth, arrowHeight);
            g.drawImage(arrowImage, leftArrowX + pulseShift, arrowY, 0); // left

            g.setClip(rightArrowX - pulseShift, arrowY, arrowHalfWidth, arrowHeight);
            // The right arrow is the second half of the image, so it is drawn shifted left by one
            // half width.
            g.drawImage(arrowImage, rightArrowX - pulseShift - arrowHalfWidth, arrowY, 0); // right
        }
    } // of method

    /**
     * Passes every key except codes 1 and 2 to handleAction, so select and back are not taken from
     * this path.
     */
    public final void handleKey(int key)
    {
        if (key != 1 &&
                key != 2)
            handleAction(key);
    }

    /**
     * Moves the selection one row down and advances scrollTop until the selected row fits above
     * viewBottom, then refreshes the scroll flags. On the last row it does nothing.
     */
    private void scrollDown() {

        if (selectedRow == itemHeights.length - 1)
            return;

        selectedRow += 1;
        int rowTop;

        // get current offset

        rowTop = viewTop;
        // rowTop becomes the top y of the newly selected row, counted from the first visible row.
        for (int i = scrollTop; i < selectedRow; ++i)
            rowTop += itemHeights[i] + rowGap;

        // scroll

        if (rowTop + itemHeights[selectedRow] > viewBottom)
            if (scrollTop >= 0) {

                // Rows are dropped from the top until their heights cover the selected row's
                // height. For example, with a 50-pixel selection and top rows of 30 and 40, two
                // rows are dropped.
                for (int i = 0; i < itemHeights[selectedRow]; )
                    i += itemHeights[scrollTop++];
            }

        // Up is possible from any row below the first, and down until the last row.
        canScrollUp = scrollable && selectedRow > 0;
        canScrollDown = scrollable && selectedRow < itemHeights.length - 1;

        return;
    }

    /**
     * Steps to the next group, wrapping from the last to the first. A group whose rec[6] is "1"
     * opens as a detail page with selectedItem 0, and any other opens as a list with selectedItem
     * 1. With a single group already shown, only the direction flags change.
     */
    private void selectNextGroup() {

        movingForward = true;
        movingBackward = false;

        // edge cases
        if (menuGroups.length == 1 &&
                (state == 2 ||
                        state == 3))
            return;

        // action
        selectedRow = 0;

        // For example, with three groups index 2 wraps to 0, and the starting value -1 becomes 0.
        if (selectedGroup < menuGroups.length - 1)
            selectedGroup += 1;
        else
            selectedGroup = 0;

        if ("1".equals(((Object[])gameEntries.get(menuGroups[selectedGroup][0]))[6])) {

            selectedItem = 0;
            changeState((byte)3);

        } else {

            selectedItem = 1;
            changeState((byte)2);
        }
    }

    /**
     * Mirror of selectNextGroup, wrapping from the first group to the last.
     */
    private void selectPrevGroup() {

        movingBackward = true;
        movingForward = false;

        // edge cases
        if (menuGroups.length == 1 &&
                (state == 2 ||
                        state == 3))
            return;

        // action
        selectedRow = 0;

        if (selectedGroup > 0)
            selectedGroup -= 1;
        else
            selectedGroup = menuGroups.length - 1;

        if ("1".equals(((Object[])gameEntries.get(menuGroups[selectedGroup][0]))[6])) {

            selectedItem = 0;
            changeState((byte)3);

        } else {

            selectedItem = 1;
            changeState((byte)2);
        }
    }

    /**
     * Resolves the title and body fonts and derives line heights, margin, cursor size and dot
     * width. It then overlays texts in the current language onto records already in gameEntries.
     * Records not in the table are ignored, and ids, images and flags are not replaced.
     */
    private void reloadLayout() {

        // fetch fonts

        if (titleFontId == 0)
        {
                titleFontId = AppResources.display.findFont(new int[]{13, 5}, 7);
        }

        if (bodyFontId == 0)
        {
                bodyFontId = AppResources.display.findFont(new int[]{23, 16}, 11);
        }

        AppResources.display.setFont(new int[]{13, 5}, 7, titleFontId);
        AppResources.display.setFont(new int[]{23, 16}, 11, bodyFontId);

        titleLineHeight = AppResources.display.fontHeights[titleFontId];
        lineHeight = AppResources.display.fontHeights[bodyFontId];

        // For example, a 24-pixel body line gives margin 6, and an 8-pixel line gives 4.
        if (lineHeight > 10)
            margin = lineHeight / 4;
        else
            margin = lineHeight / 2;

        // Cursor triangles are one pixel less than half a title line. For example, a 20-pixel line
        // gives 9.
        cursorSize = (titleLineHeight / 2) - 1;

        dotWidth = AppResources.display.stringWidth(".", bodyFontId);

        //
        // Update contents
        //

        // Overwrite by the built-in table of the current language
        Object[] resourceTable = (Object[])AppResources.loadArray(1, "/gs_moregames.bin", AppResources.language);

        // Built-in translations replace only the title and the description.
        for (int i = 0; i < resourceTable.length; ++i)
        {
            Object[] rec = (Object[])resourceTable[i];
            Object[] entry;

            // only replace visual items
            if ((entry = (Object[])gameEntries.get(rec[0])) != null)
            {
                entry[1] = rec[1];
                entry[2] = rec[2];
            }
        }

        // Overwrite by the local table of the current language
        Object[] localResources =
            (Object[]) AppResources.loadArray(2, "/gs_moregames.bin", AppResources.language);

        // Local translations also replace rec[3]. It is kept only when both the popup text and the
        // description are non-empty, and it becomes null when it normalizes to empty.
        for (int i = 0; i < localResources.length; i++) {

            Object[] rec = (Object[])localResources[i];
            Object[] entry;

            if ((entry = (Object[])gameEntries.get(rec[0])) != null)
            {

                    // non-empty description requires non-empty popup
                    String popupMsg = (String)rec[3];
                    String description = (String)rec[2];

                    if (popupMsg != null && popupMsg.length() > 0 &&
                            description != null && description.length() > 0)
                    {
                        rec[3] = Game.normalize(popupMsg);

                        if ("".equals(rec[3]))
                            rec[3] = null;

                    } else {

                        rec[3] = null;
                    }

                    entry[1] = rec[1];
                    entry[2] = rec[2];
                    entry[3] = rec[3];
            }
        }
    }

    /**
     * Folds downloaded records into gameEntries and rebuilds menuGroups from the group order and
     * the sub-list strings. Local-only items are kept, and the open group stays selected when it
     * still exists. fullList and newList hold records, groups is a comma-separated id list, and
     * lists holds one string per group.
     */
    public final void mergeGameLists(Object[] fullList, Object[] newList, String groups, Object[] lists) {

        String selectedId = null;

        // save currently selected object (if any)
        if (selectedGroup >= 0)
        {
            try
            {
                // A stale index is tolerated: selectedId stays null and no selection is restored.
                selectedId = menuGroups[selectedGroup][0];
            }
            catch (Exception err)
            {}
        }

        //
        // Lookup and merge entries with same index
        //

        if (fullList != null)
        {
            // Records whose rec[7] is "1" on either side are never replaced. An empty rec[3]
            // inherits the stored value, and a downloaded byte[] image survives when the new
            // rec[5] is "".
            for (int i = 0; i < fullList.length; ++i)
            {
                Object[] rec = (Object[])fullList[i];
                Object[] storedRec = (Object[])gameEntries.get(rec[0]);

                // skip entries limited to local use
                if ("1".equals(rec[7]) ||
                        storedRec != null && "1".equals(storedRec[7]))
                {

                    continue;
                }

                if (storedRec != null && // exists
                        ((String)rec[3]).length() == 0)
                {

                    rec[3] = storedRec[3];
                }

                // cached image: keep already downloaded data
                if (storedRec != null && storedRec[5] instanceof byte[] && "".equals(rec[5]))
                    rec[5] = storedRec[5];

                // normalize empty url
                if ("".equals(rec[3]))
                    rec[3] = null;

                gameEntries.put(rec[0], rec);
            }
        }

        //
        // Overwrite by new information when present
        //

        if (newList != null)
        {
            // newList records replace stored ones outright, except local-only ones. An empty
            // rec[3] still inherits the stored value.
            for (int i = 0; i < newList.length; ++i)
            {
                Object[] rec = (Object[])newList[i];
                Object[] storedRec = (Object[])gameEntries.get(rec[0]);

                if (storedRec != null && "1".equals(storedRec[7]))
                    continue;

                if (storedRec != null && // exists
                        ((String)rec[3]).length() == 0)
                {
                    rec[3] = storedRec[3];
                }

                gameEntries.put(rec[0], rec);
            }
        }


        //
        // Reload index and flatten lists
        //

        Vector filteredGroups = AppResources.splitList(groups, ',');

        // filter not existing in table
        for (int i = 0; i < filteredGroups.size(); ) {

            if (!gameEntries.containsKey(filteredGroups.elementAt(i)))
                filteredGroups.removeElementAt(i);
            else
                i += 1;
        }

        // build list and index
        String[][] sortedGroups = new String[filteredGroups.size()][];

        // A group with rec[6] set to "1" again gets a one-element row.
        for (int i = 0; i < filteredGroups.size(); ++i)
        {
            String currGroupId = (String)filteredGroups.elementAt(i);

            // check if sub-items disabled
            if ("1".equals(((Object[])gameEntries.get(currGroupId))[6]))
            {
                sortedGroups[i] = new String[1];
                sortedGroups[i][0] = currGroupId;

                continue;
            }

            Vector subItems = new Vector();

            for (int k = 0; k < lists.length; ++k) {

                // "groupId,subId,subId..."
                String listEntry = (String)lists[k];

                // The text before the first comma names the group. Entries for other groups are
                // skipped.
                if (!currGroupId.equals(listEntry.substring(0, listEntry.indexOf(','))))
                    continue;

                // fetch sub-list
                String subList = listEntry.substring(listEntry.indexOf(',') + 1, listEntry.length());
                Vector recordIds = AppResources.splitList(subList, ',');

                for (int p = 0; p < recordIds.size(); p++)
                    if (gameEntries.containsKey(recordIds.elementAt(p)))
                        subItems.addElement(recordIds.elementAt(p));
            }

            // join with local-only items of the previous index

            for (int k = 0; k < menuGroups.length; k += 1) {

                // Local-only sub-items from the old index that the downloaded lists lack are
                // appended after the downloaded ones. For example, old {"g","a","L"} and download
                // "g,b" give {"g","b","L"} when L is local-only.
                if (!currGroupId.equals(menuGroups[k][0]))
                    continue;

                for (int p = 1; p < menuGroups[k].length; p += 1) {

                    if (subItems.contains(menuGroups[k][p]))
                        continue;

                    Object[] storedRec = (Object[])gameEntries.get(menuGroups[k][p]);
                    if (storedRec == null || !"1".equals(storedRec[7]))
                        continue;

                    subItems.addElement(menuGroups[k][p]);
                }
            }

            // append
            sortedGroups[i] = new String[subItems.size() + 1];
            sortedGroups[i][0] = currGroupId;
            for (int p = 0; p < subItems.size(); ++p)
                sortedGroups[i][p + 1] = (String)subItems.elementAt(p);
        }

        // join if possible

        menuGroups = sortedGroups;

        // The previously open group keeps its new index. When it is gone, group 0 is selected and
        // returnState matches the kind of view it needs.
        if (selectedId != null) {

            for (int i = 0; i < sortedGroups.length; ++i)
                if (selectedId.equals(sortedGroups[i][0])) {

                    selectedGroup = i;

                    returnState = 2;
                    return;
                }

            selectedGroup = 0;

            if ("1".equals(((Object[])gameEntries.get(menuGroups[selectedGroup][0]))[6]))

                returnState = 3;
            else
                returnState = 2;
        }
    }

    /**
     * Frees memory by dropping every cached item image except the focused one, then runs the
     * garbage collector and pauses half a second. Records whose rec[5] is an image name keep it,
     * so changeState(3) can load them again.
     */
    public final void clearCachedImages()
    {
        // clear cached images in order to be able to allocate data,
        // skip the item currently in focus
        Object focusedRec = gameEntries.get(
                menuGroups[selectedGroup][selectedItem]);

        Object[] storedRec;

        // Comparison is by record identity within the table. Records without an image are
        // unaffected, since null stays null.
        for (Enumeration e = gameEntries.elements(); e.hasMoreElements(); )
        {
                storedRec = (Object[]) e.nextElement();

                // image names are kept
                if (!storedRec.equals(focusedRec)) {

                    if (!(storedRec[5] instanceof String))
                        storedRec[5] = null;
                }
        }

        System.gc();

        try
        {
            Thread.sleep(500L);
        }
        catch (Exception err) {}
    }

    /**
     * Switches to newState and rebuilds what that state draws; any exception abandons the switch
     * silently. States 1 and 2 share the list layout, 3 builds the detail page, 7 and 8 repaint
     * first and then hand a request to the worker, 10 shows the text box, and the others go
     * through showMessage. State 3 may redirect to another state, so it assigns state itself.
     */
    public final void changeState(byte newState) {

    try
    {

        // Each layout starts with scrolling off and turns it on only when its text or rows
        // overflow.
        canScrollDown = false;
        canScrollUp = false;

        if (newState != 1 &&
                newState != 2)
        {

            if (newState == 7) {

                state = newState;
                // Painting immediately makes the progress screen visible before the worker starts
                // request 0.
                AppResources.display.repaint();
                AppResources.display.serviceRepaints();
                renderThread.requestAction((byte)0, null);

            } else if (newState == 8) {

                // Request 1 receives the focused record.
                Object[] rec = (Object[])gameEntries.get(menuGroups[selectedGroup][selectedItem]);
                state = newState;
                AppResources.display.repaint();
                AppResources.display.serviceRepaints();
                renderThread.requestAction((byte)1, rec);

            } else if (newState == 3) {

                lineSpacing = 2;
                awaitingImage = false;
                hasProgress = false;
                itemImage = null;
                System.gc();

                itemImageY = 10;
                imageBoxTop = 10;
                // The box is centred horizontally. For example, a 240-pixel box starts at x 280.
                imageBoxX = itemImageX = 400 - imageBoxWidth / 2;

                Object[] rec = (Object[])gameEntries.get(menuGroups[selectedGroup][selectedItem]);
                boolean localOnly = "1".equals(rec[7]);

                if (rec[3] != null && (!gsMode.toLowerCase().equals("static") ||
                        linkUrl != null && linkUrl.length() != 0))
                {
                    hasPopup = true;
                } else
                    hasPopup = false;

                itemImage = null;

                // load item image
                if (rec[5] != null) {

                    // rec[5] can be an image name (loaded from the jar), "" (to be downloaded),
                    // byte[] (downloaded data), an Image, or null.
                    if (rec[5] instanceof String) {

                        String imageName = (String)rec[5];

                        if (imageName.length() > 0) {

                            try {
                                // A name that fails to load becomes "" for download when the item
                                // is remote and the list is remote. Otherwise it becomes null,
                                // which shows the placeholder.
                                itemImage = Image.createImage("/" + rec[5]);
                            } catch (Exception err) {

                                // mark for download
                                if (!localOnly && useRemoteList)
                                    rec[5] = "";
                                else
                                    rec[5] = null;
                            }

                        } else if (localOnly || !useRemoteList)
                            rec[5] = null;

                    } else if (rec[5] instanceof byte[]) {

                        byte[] data = (byte[])rec[5];

                        try {
                            itemImage = Image.createImage(data, 0, data.length);
                        } catch (Exception err) {
                            rec[5] = null;
                        }
                    }
                }

                // An empty description can only be downloaded for remote items, so for local ones
                // it counts as none.
                if ("".equals(rec[2]) && (localOnly || !useRemoteList))
                    rec[2] = null;

                boolean showItem = false;

                // An item with neither description nor image goes to message state 4 when picked
                // directly but is shown while stepping, provided it has rec[3]. Without rec[3],
                // stepping skips it in the same direction and a direct pick returns to the list.
                if (rec[2] == null && itemImage == null) {

                    if (rec[3] != null) {

                        if (!movingForward && !movingBackward)
                            changeState((byte)4);
                        else
                            showItem = true;

                    } else if (movingForward)
                        selectNextGroup();
                    else if (movingBackward)
                        selectPrevGroup();
                    else
                        changeState((byte)2);

                } else if (!localOnly && "".equals(rec[2])) {

                    // description has to be downloaded
                    if (!noticeSeen) {

                        // An empty description on a remote item is fetched through state 8,
                        // preceded by the notice until noticeSeen is set.
                        pendingState = 8;
                        changeState((byte)9);
                    } else
                        changeState((byte)8);

                } else
                    showItem = true;

                if (!showItem)
                    return;

                if (placeholderImage == null)
                    placeholderImage = (Image)AppResources.getResource(32, true);

                if (itemImage == null) {

                    // No image means the placeholder. "" asks the worker for request 2 and shows
                    // the download bar until it arrives.
                    if (rec[5] == null)
                        itemImage = placeholderImage;
                    else if ("".equals(rec[5])) {

                        renderThread.requestAction((byte)2, rec);
                        awaitingImage = true;

                    } else
                        itemImage = (Image)rec[5];
                }

                if (itemImage != null) {

                    // The image is centred in the box, for example a 200x100 image in a 240x160
                    // box at y 10 starts at x 300 and y 40.
                    itemImageX = 400 - itemImage.getWidth() / 2;
                    itemImageY = imageBoxTop + imageBoxHeight / 2 - itemImage.getHeight() / 2;

                } else {

                    itemImageX = 400 - placeholderImage.getWidth() / 2;
                    itemImageY = imageBoxTop + imageBoxHeight / 2 - placeholderImage.getHeight() / 2;
                }

                int sideSpace = 3 * arrowHalfWidth / 2;
                int half = titleLineHeight / 2;

                textAreaWidth = 800 - (sideSpace << 1) - (half << 1);
                textFrameWidth = textAreaWidth + (half << 1);

                // Popup text comes from resource 19 and is wrapped once, then reused until
                // releaseResources.
                if (hasPopup && popupLines == null) {

                    String text = (String)AppResources.getResource(19, false);
                    popupLines = AppResources.display.wrapText(text, textAreaWidth, titleFontId);
                    popupXs = new int[popupLines.length];

                    int maxLineWidth = 0;

                    for (int i = 0; i < popupLines.length; ++i) {

                        int width = AppResources.display.stringWidth(popupLines[i], titleFontId);
                        popupXs[i] = 400 - width / 2;
                        maxLineWidth = maxLineWidth > width ? maxLineWidth : width;
                    }

                    popupWidth = maxLineWidth;
                }

                if (hasPopup)
                    popupHeight = popupLines.length * (titleLineHeight + lineSpacing) - lineSpacing;
                else
                    popupHeight = 0;

                if (rewardEnabled) {

                    // Banner text comes from resource 9, and the banner is never narrower than the
                    // text area.
                    if (bannerLines == null) {

                        String text = (String)AppResources.getResource(9, false);
                        bannerLines = AppResources.display.wrapText(text, 800 - 2 * titleLineHeight, titleFontId);
                        bannerXs = new int[bannerLines.length];

                        int maxLineWidth = 0;

                        for (int i = 0; i < bannerLines.length; ++i) {

                            int width = AppResources.display.stringWidth(bannerLines[i], titleFontId);
                            bannerXs[i] = 400 - width / 2;
                            maxLineWidth = maxLineWidth > width ? maxLineWidth : width;
                        }

                        bannerWidth = maxLineWidth < textAreaWidth ? textAreaWidth : maxLineWidth;
                    }

                    bannerHeight = bannerLines.length * (titleLineHeight + lineSpacing) - lineSpacing;
                }

                // The popup's bottom sits half its height above the image box bottom, and it is
                // never placed above the box top.
                popupY = imageBoxTop + imageBoxHeight - 3 * popupHeight / 2;

                if (popupY < imageBoxTop)
                    popupY = imageBoxTop;

                // Text starts one and a half title lines below the image box, and is pushed
                // further down by the banner when rewarding is on.
                textTop = imageBoxTop + imageBoxHeight + half * 3;
                arrowY = bottomY - arrowHeight;

                if (rewardEnabled) {

                    // The banner begins one title line below the image box.
                    bannerY = imageBoxTop + imageBoxHeight + (half << 1);
                    textTop += bannerHeight + (half << 1);

                    // move arrows above the banner when they would overlap
                    if (arrowY <= bannerY + bannerHeight + titleLineHeight / 2 &&
                            800 - (bannerWidth + titleLineHeight) < 5 * arrowHalfWidth / 2)
                        arrowY = bannerY - arrowHeight - titleLineHeight / 2;
                }

                // The text box ends half a title line above the bottom, but no lower than 470.
                if (10 < half)
                    textBottom = 480 - half;
                else
                    textBottom = 470;

                // Title and description are wrapped as one text, separated by a line break.
                String text = (String)rec[1];

                if (rec[2] != null)
                    text = text + "\n" + rec[2];

                textLeft = sideSpace + half;
                descLines = AppResources.display.wrapText(text, textAreaWidth, titleFontId);

                // Lines that fit: (height + spacing) / (line + spacing). For example, a 220-pixel
                // band with 20-pixel lines and 2 spacing gives 10.
                int visibleLines = (textBottom - textTop + lineSpacing) / (titleLineHeight + lineSpacing);
                canScrollUp = false;

                if (visibleLines < descLines.length) {

                    // reserve room for the scroll cursor
                    canScrollDown = true;
                    // Overflowing text is wrapped again to leave room for the cursor column at its
                    // right.
                    textAreaWidth -= 2 * cursorSize + 1;
                    descLines = AppResources.display.wrapText(text, textAreaWidth, titleFontId);
                    cursorX = textLeft + textAreaWidth + cursorSize + 1;

                } else
                    canScrollDown = false;

                // Only the title lines get centred x values. paintScreen centres the remaining
                // lines on x 400.
                String[] titleLines = AppResources.display.wrapText((String)rec[1], textAreaWidth, titleFontId);
                titleXs = new int[titleLines.length];

                for (int i = 0; i < titleLines.length; ++i)
                    titleXs[i] = textLeft + textAreaWidth / 2 -
                        AppResources.display.stringWidth(titleLines[i], titleFontId) / 2;

                // Centres the visible block vertically. With the 10-line example and textTop 250,
                // scrollMax is 251, and scrollMin is textBottom minus all lines times 22.
                scrollMax = textTop + (textBottom - textTop - titleLineHeight * visibleLines -
                        lineSpacing * (visibleLines - 1)) / 2;
                scrollY = scrollMax;
                scrollMin = textBottom - descLines.length * (titleLineHeight + lineSpacing);

                canScrollUp = false;
                blinkTick = 0;
                blinkOn = true;

                state = 3;

            } else if (newState == 5) {

                int schemeIndex;

                if ((schemeIndex = linkUrl.indexOf("http://")) != -1)
                    linkUrl = linkUrl.substring(schemeIndex + 7, linkUrl.length());

                showMessage(AppResources.getResource(3, false) + linkUrl +
                        AppResources.getResource(15, false), lineHeight / 3, 800, bottomY);

            } else if (newState == 6) {

                // The rotation message is laid out against the real display size, which is in
                // portrait at this point.
                showMessage((String)AppResources.getResource(21, false), lineHeight / 3,
                        AppResources.display.displayWidth, AppResources.display.displayHeight - 10);

            } else if (newState == 4) {

                showMessage((String)AppResources.getResource(4, false), lineHeight / 3, 800, bottomY);

            } else if (newState == 13) {

                // The prompt is the concatenation of resources 8, 20, rec[3] and 2, wrapped to 780
                // pixels.
                Object[] rec = (Object[])gameEntries.get(menuGroups[selectedGroup][selectedItem]);
                String prefix = (String)AppResources.getResource(8, false);
                String suffix = (String)AppResources.getResource(2, false);
                String keyword = (String)AppResources.getResource(20, false);
                String code = (String)rec[3];

                showMessage(prefix + keyword + code + suffix, lineHeight / 3, 780, bottomY);

            } else if (newState == 14) {

                showMessage((String)AppResources.getResource(12, false), lineHeight / 3, 800, bottomY);

            } else if (newState == 9) {

                showMessage((String)AppResources.getResource(25, false), lineHeight / 3, 800, bottomY);

            } else if (rewardEnabled && newState == 10) {

                if (numberInputBox == null) {

                    // The box allows up to 13 characters of phone-number input. Its OK and Back
                    // commands go to AppResources.display as listener.
                    numberInputBox = new TextBox("Enter number", "", 13, TextField.PHONENUMBER);
                    numberInputBox.addCommand(okCommand);
                    numberInputBox.addCommand(backCommand);
                    numberInputBox.setCommandListener(AppResources.display);
                }

                AppResources.display.show(numberInputBox);

            } else if (rewardEnabled && newState == 11) {

                // The message is keyword, a space and rec[3]. The number gets ":" plus resource 45
                // when that is non-empty. pendingAction stays 0 until setPendingAction reports the
                // outcome.
                if (sendingText == null) {

                    sendingText = (String)AppResources.getResource(18, false);
                    sendingTextWidth = AppResources.display.stringWidth(sendingText, bodyFontId);
                }

                showMessage(sendingText, lineHeight / 3, 800, bottomY);

                Object[] rec = (Object[])gameEntries.get(menuGroups[selectedGroup][selectedItem]);
                String code = (String)rec[3];
                String keyword = (String)AppResources.getResource(20, false);
                String message = keyword + " " + code;
                String number = numberInputBox.getString();
                String suffix;

                if ((suffix = (String)AppResources.getResource(45, true)) != null && !"".equals(suffix))
                    number = number + ":" + suffix;

                pendingAction = 0;

                // When the request cannot be started, the screen returns to returnState straight
                // away.
                if (!AppResources.display.runRequest(2,
                        new Object[]{new Integer(AppResources.display.requestId), number, message}, false))
                    changeState(returnState);

            } else if (rewardEnabled && newState == 12) {

                String message = null;

                // Outcome 1 or 2 selects the result text. Any other value returns without a
                // message.
                switch (pendingAction) {

                case 1:
                    message = (String)AppResources.getResource(22, false);
                    break;

                case 2:
                    message = (String)AppResources.getResource(24, false);
                    break;

                default:
                    break;
                }

                if (message != null)
                    showMessage(message, lineHeight / 3, 800, bottomY);
                else
                    requestState(returnState);
            }

        } else {

            if (newState == 1) {

                // The language list uses its own font, looked up once, and recomputes line height
                // and margin from it.
                if (altFontId == 0)
                        altFontId = AppResources.display.findFont(new int[]{42, 49}, 41);

                currentFontId = altFontId;

                // recalculate
                lineHeight = AppResources.display.fontHeights[altFontId];
                if (lineHeight > 10)
                    margin = lineHeight / 4;
                else
                    margin = lineHeight / 2;

            } else {

                currentFontId = bodyFontId;
            }

            arrowY = bottomY - arrowHeight;

            blinkOn = true;
            blinkTick = 0;

            // For example, a 20-pixel line gives listTop 20, line spacing 5 and row gap 15.
            listTop = 10 + (lineHeight / 2);
            lineSpacing = lineHeight / 4;
            rowGap = (3 * lineHeight) / 4;

            // Gap between the icon column and the labels, one line height.
            int itemReserve = lineHeight;

            String headerText;

            // collect current data

            if (newState == 1)
            {
                // The language list has no side arrows, so its margin is narrower plus one row
                // gap. Group lists keep one arrow width free on each side.
                sideMargin = (3 * arrowHalfWidth) / 4 + rowGap;
                headerText = (String)AppResources.getResource(30, true);

            } else {

                sideMargin = arrowHalfWidth;

                Object[] rec = (Object[])gameEntries.get(
                        menuGroups[selectedGroup][0]);

                headerText = (String)rec[1];
            }

            // header lines

            if (descLines != null)
            {
                for (int i = 0; i < descLines.length; ++i)
                    descLines[i] = null;

                descLines = null;
            }

            // Header lines are wrapped to the list width and centred on x 400.
            descLines = AppResources.display.wrapText(headerText,
                800 - 2 * sideMargin, bodyFontId);

            titleXs = new int[descLines.length];

            for (int i = 0; i < descLines.length; ++i)
                titleXs[i] = 800 / 2 - AppResources.display.stringWidth(
                    descLines[i], bodyFontId) / 2;

            listHeight = descLines.length * (lineHeight + lineSpacing) - lineSpacing;

            if (itemLines != null) {
                for (int i = 0; i < itemLines.length; ++i)
                    itemLines[i] = null;

                itemLines = null;
            }

            itemLineX = null;
            itemHeights = null;
            itemIcons = null;

            int maxWidth = 0;

            int itemCount;
            String[] itemDescriptions;

            // fetch item data
            if (newState == 1)
            {
                // language names, given as pairs of code and name

                Object[] languageNames = (Object[])AppResources.getResource(46, true);
                String languageCode = "en,fr,it,de,es,br,ru";
                String[] availableLanguages = AppResources.toArray(
                        AppResources.splitList(languageCode, ','));

                itemCount = availableLanguages.length;
                itemDescriptions = new String[itemCount];

                for (int i = 0; i < itemCount; ++i) {

                    int found = -1;

                    for (int k = 0; k < languageNames.length; ++k) {

                        if (((String)languageNames[k]).trim().equals(
                            availableLanguages[i].trim()))
                        {
                            found = k;
                            break;
                        }
                    }

                    // A name is the array element after its code. A missing code, or one in the
                    // last slot, falls back to the code itself.
                    if (found != -1 &&
                            found != languageNames.length - 1) {

                        itemDescriptions[i] = (String)languageNames[found + 1]; // native language
                    } else
                        itemDescriptions[i] = availableLanguages[i]; // language code
                }

            } else {

                // submenu

                itemCount = menuGroups[selectedGroup].length - 1;

                Object[] groupRec = (Object[])gameEntries.get(
                        menuGroups[selectedGroup][0]);

                if (AppResources.listContains(ownGameId, (String)groupRec[0])) {

                    hasExitItem = true;
                    itemCount += 1;

                } else
                    hasExitItem = false;

                if (groupRec[3] != null) {

                    itemCount += 1;
                    hasLinkItem = true;

                } else
                    hasLinkItem = false;

                itemDescriptions = new String[itemCount];

                int row = 0;

                // games

                for (int i = 0; i < menuGroups[selectedGroup].length - 1; ++i) {

                    itemDescriptions[i] = (String)((Object[])gameEntries.get(
                            menuGroups[selectedGroup][i + 1]))[1];

                    row++;
                }

                // exit
                if (hasExitItem)
                {
                    itemDescriptions[row] = (String)AppResources.getResource(6, false);
                    row++;
                }

                // link
                if (hasLinkItem)
                {
                    // The link row is labelled with the group's description.
                    itemDescriptions[row] = (String)groupRec[2];
                }
            }

            // build text

            itemHeights = new int[itemCount];
            itemLineX = new int[itemCount];
            itemLines = new String[itemCount][];
            itemIcons = new Image[itemCount];

            maxIconHeight = 0;
            maxIconWidth = 0;

            boolean hasIcons = false;

            int itemWidth = 800 - (2 * sideMargin);

            // Icons exist only in group lists. A rec[4] name is loaded once and replaced by the
            // Image in the record, and a failed load sets it to null.
            if (newState == 2) {

                Object[] rec;

                int iconRow = 0;

                for (int i = 0; i < menuGroups[selectedGroup].length - 1; ++i) {

                    rec = (Object[])gameEntries.get(
                            menuGroups[selectedGroup][i + 1]);

                    // load image

                    if (rec[4] instanceof String) {
                            try
                            {
                                    rec[4] = Image.createImage(
                                        "/" + rec[4]);
                            }
                            catch (Exception err)
                            {
                                    rec[4] = null;
                            }
                    }

                    if (rec[4] != null)
                    {
                            itemIcons[i] = (Image)rec[4];

                            maxIconWidth = (itemIcons[i].getWidth() > maxIconWidth) ?
                                itemIcons[i].getWidth() : maxIconWidth;

                            maxIconHeight = (itemIcons[i].getHeight() > maxIconHeight) ?
                                itemIcons[i].getHeight() : maxIconHeight;

                            hasIcons = true;
                    }
                    else
                            itemIcons[i] = null;

                    iconRow += 1;
                }

                // The exit row never has an icon. iconRow tracks the row index so the link icon lands
                // on the last row.
                if (hasExitItem) {

                    itemIcons[iconRow] = null;
                    iconRow += 1;
                }

                // The link row's icon comes from the group record itself.
                rec = (Object[])gameEntries.get(
                        menuGroups[selectedGroup][0]);

                // load link icon

                if (hasLinkItem && rec[4] != null && rec[4] instanceof String) {

                    try
                    {
                        rec[4] = Image.createImage("/" + rec[4]);
                    }
                    catch (Exception err)
                    {
                        rec[4] = null;
                    }
                }

                if (hasLinkItem && rec[4] != null)
                {
                    itemIcons[iconRow] = (Image)rec[4];

                    maxIconWidth = (itemIcons[iconRow].getWidth() > maxIconWidth) ?
                        itemIcons[iconRow].getWidth() : maxIconWidth;

                    maxIconHeight = (itemIcons[iconRow].getHeight() > maxIconHeight) ?
                        itemIcons[iconRow].getWidth() : maxIconHeight;

                    hasIcons = true;
                }
            }

            // With icons, labels wrap in the width left after the icon column and its gap.
            if (hasIcons) {

                itemWidth -= itemReserve + maxIconWidth; // shrink
            }

            int rowsHeight = 0;

            // build pages
            for (int i = 0; i < itemDescriptions.length; ++i)
            {

                // wrap
                itemLines[i] = AppResources.display.wrapText(
                    itemDescriptions[i], itemWidth, bodyFontId);

                // store dim

                int itemHeight = itemLines[i].length
                        * (lineHeight + lineSpacing) - lineSpacing;

                // Rows are at least as tall as the tallest icon, so icons never overlap
                // neighbouring rows.
                itemHeights[i] = (itemHeight > maxIconHeight) ? itemHeight : maxIconHeight;
                rowsHeight += itemHeights[i] + rowGap;

                if (newState == 1) {

                    for (int k = 0; k < itemLines[i].length; ++k)
                    {
                        int width = AppResources.display.stringWidth(
                                itemLines[i][k], altFontId);
                        maxWidth = (width > maxWidth) ? width : maxWidth;
                    }

                } else {

                    for (int k = 0; k < itemLines[i].length; ++k)
                    {
                        int width = AppResources.display.stringWidth(
                            itemLines[i][k], bodyFontId);

                        maxWidth = (width > maxWidth) ? width : maxWidth;
                    }
                }
            }

            // Total height of all rows without the trailing gap.
            int logicalHeight = rowsHeight - rowGap;

            if (hasIcons)
                maxWidth += itemReserve + maxIconWidth; // expand

            // span lines

            int textX = sideMargin + ((800 - (2 * sideMargin)) - maxWidth) / 2;
            itemTextX = textX;

            if (hasIcons)
            {
                itemTextX = textX;
                textX += maxIconWidth + itemReserve; // text right of icons
            }

            for (int i = 0; i < itemLineX.length; ++i)
                if (newState == 1) {

                    // Language labels are centred across the whole screen instead.
                    itemLineX[i] = (800 - maxWidth) / 2;
                } else
                    itemLineX[i] = textX;

            // The list begins one line below the header.
            viewTop = listTop + listHeight + lineHeight;

            if (newState == 2 &&
                    menuGroups.length > 1)
            {
                // With several groups the list stops above the side arrows, otherwise above the
                // buttons.
                viewBottom = arrowY - lineHeight / 2;

            } else
                viewBottom = bottomY - lineHeight / 2;

            // scrolling

            canScrollUp = false;
            // Scrolling is needed when the rows are taller than the band. Down starts enabled in
            // that case.
            canScrollDown = scrollable = logicalHeight > viewBottom - viewTop;

            if (scrollable)
            {

                // adjust by arrow
                viewTop += 3 * scrollArrowHeight / 2 - (lineHeight / 2);

                // A scrolling list leaves one and a half arrow heights above and below for the
                // scroll arrows.
                if (newState == 2 &&
                        menuGroups.length > 1)
                {
                    viewBottom = (arrowY < 480 - 3 * scrollArrowHeight / 2) ?
                        arrowY - lineHeight / 2 : 480 - 3 * scrollArrowHeight / 2 - lineHeight / 2;
                } else
                    viewBottom = (480 - bottomY > 3 * scrollArrowHeight / 2) ?
                        bottomY - (lineHeight / 2) : (480 - 3 * scrollArrowHeight / 2) - lineHeight;

            } else {

                // center
                // A list that fits is centred vertically and the view shrinks to it.
                viewTop += (viewBottom - viewTop - logicalHeight) / 2;
                viewBottom = viewTop + logicalHeight;
            }


            // restore selection

            if (selectedItem > 1)
            {

                // backup value
                int targetRow = (selectedItem - 1);

                // proceed to last scroll offset

                selectedRow = 0;
                scrollTop = 0;

                selectedItem = 1;

                // Returning with item k selected replays k - 1 scrollDown steps from the top, so
                // scrollTop ends where stepping would have left it. For example, item 4 gives
                // three steps and row 3.
                for (int i = 0; i < targetRow; ++i)
                    scrollDown();

            } else
            {
                // Item 0 or 1 starts at the top row.
                selectedRow = 0;
                scrollTop = 0;

                selectedItem = 0;
            }
        }

        // State 3 has already set state, or redirected elsewhere, inside its own branch.
        if (newState != 3)
            state = newState;

        return;
    }

    catch (Exception err)
    {
        // Any failure leaves the state and layout as far as they got.
        return;
    }
    }

    /**
     * Wraps message to maxWidth - 20 in the body font, centres each line within maxWidth, and uses
     * the band from y 10 down to bottom. Text that fits is centred vertically. Longer text starts
     * at the top, below a scroll arrow, and can be scrolled down to scrollMin.
     */
    private void showMessage(String message, int spacing, int maxWidth, int bottom)
    {
        textTop = 10;
        textBottom = bottom;

        lineSpacing = spacing;

        if (descLines != null) {
            for (int i = 0; i < descLines.length; ++i)
                descLines[i] = null;

            descLines = null;
        }

        descLines = AppResources.display.wrapText(message,
            maxWidth - 20, bodyFontId);

        titleXs = new int[descLines.length];

        textAreaWidth = 0;

        for (int i = 0; i < titleXs.length; ++i)
            titleXs[i] = maxWidth / 2 - AppResources.display.stringWidth(
                descLines[i], bodyFontId) / 2;

        // scrolling
        canScrollUp = false;

        // lines fitting on screen
        int visibleLines = (textBottom - textTop + spacing) /
            (lineHeight + spacing);

        if (visibleLines > descLines.length)
            visibleLines = descLines.length;

        canScrollDown = visibleLines < descLines.length;

        if (canScrollDown)
        {
            // adjust borders by arrows
            textTop += 3 * scrollArrowHeight / 2;
            // The band ends at the button strip when it leaves room for an arrow below. Otherwise
            // it ends one and a half arrow heights above the bottom.
            textBottom = (480 - bottomY > 3 * scrollArrowHeight / 2)
                ? bottomY : 480 - 3 * scrollArrowHeight / 2;

            scrollMax = textTop;

        } else
        {
            // center
            scrollMax = textTop + (textBottom - textTop -
                visibleLines * lineHeight - spacing * (visibleLines - 1)) / 2;
        }

        scrollY = scrollMax;
        // scrollMin places the last line's slot at textBottom.
        scrollMin = textBottom - descLines.length * (lineHeight + spacing);

        canScrollUp = false;
    }

    /**
     * The two commands are attached in the shown code only to the number text box. They are
     * ignored unless rewarding is on, and OK and Back become select and back.
     */
    public final void onCommand(Command command) {

        if (!rewardEnabled)
            return;

        if (command == okCommand) {
            handleAction(1);
            return;
        }

        if (command == backCommand)
            handleAction(2);
    }

    /**
     * Drags inside the text band, with a 5-pixel tolerance and between the side arrows, move the
     * text by the finger's travel. The result is clamped between scrollMin and scrollMax and the
     * scroll flags are updated.
     */
    protected final void onPointerDragged(int x, int y) {

        int border = 5;

        // main scrolling area

        if (y >= textTop - border && y <= textBottom + border &&
                x >= 2 * arrowHalfWidth && x <= 800 - 2 * arrowHalfWidth)
        {

            if (canScrollDown || canScrollUp) {

                // The offset is taken against touchY, the y of the press or the last drag.
                scrollY += touchY - y;
                touchY = y;

                // For example, a finger moving up 30 pixels raises scrollY by 30, toward
                // scrollMax.
                if (scrollY >= scrollMax)
                {
                    scrollY = scrollMax;
                    canScrollUp = false;

                } else
                    canScrollUp = true;

                if (scrollY <= scrollMin)
                {
                    scrollY = scrollMin;
                    canScrollDown = false;

                } else
                    canScrollDown = true;
            }
        }
    }

    /**
     * Maps a tap to an action by testing zones in order: buttons, side arrows, list rows, scroll
     * cursors or arrows, reward banner, popup, and message arrows. The first match acts.
     */
    protected final void onPointerPressed(int x, int y) {

        // Remembered as the starting point for following drags.
        touchY = y;

        // left button
        if (y >= bottomY && x <= buttonWidth && state != 6)
        {
            // Taps in state 6 skip both button zones, matching the hidden buttons in portrait.
            handleAction(1);
            return;
        }

        // right button
        if (y >= bottomY && x >= 800 - buttonWidth && state != 6)
        {
            handleAction(2);
            return;
        }

        // horizontal arrows

        if (state == 2 ||
                state == 3 &&
                y <= arrowY + 3 * arrowHeight / 2 &&
                y >= arrowY - arrowHeight / 2)
        {
            // Because && binds tighter than ||, in state 2 edge taps at any height count as
            // arrows. In state 3 they count only from half an arrow above arrowY to one and a half
            // arrow heights below it.
            if (x <= 3 * arrowHalfWidth / 2)
            {
                handleAction(4);
                return;
            }

            if (x >= 800 - 3 * arrowHalfWidth / 2)
            {
                handleAction(3);
                return;
            }
        }

        // select menu element

        if ((state == 2 || state == 1) && y >= viewTop && y <= viewBottom)
        {
            // get hit index

            int i = scrollTop;

            // Finds the first visible row whose band, widened by half a gap, contains y. Tapping
            // the selected row selects it. Another row is chosen through scrollDown from the row
            // above, so scrolling follows.
            for (int rowTop = viewTop; i < itemHeights.length &&
                    (y < rowTop - rowGap / 2 || y > rowTop + itemHeights[i] + rowGap / 2);
                    rowTop += itemHeights[i] + rowGap, ++i) {}

            if (i == selectedRow) {

                handleAction(1);
                return;
            }

            selectedRow = i - 1;
            scrollDown();
            return;
        }

        if (state == 3)
        {

            // body scrolling

            int cursorZoneX = textLeft + textAreaWidth + (titleLineHeight / 2);

            // The cursor hit boxes are wider and taller than the drawn triangles, extending
            // several cursor sizes around the top and bottom of the text box.
            if (y >= textTop - 2 * cursorSize && y <= textTop + 4 * cursorSize &&
                    x >= cursorZoneX - cursorSize && x <= cursorZoneX + 3 * cursorSize + 5)
            {
                handleAction(5);
                return;
            }

            if (y <= textBottom + 2 * cursorSize && y >= textBottom - 4 * cursorSize &&
                x >= cursorZoneX - cursorSize && x <= cursorZoneX + 3 * cursorSize + 5)
            {
                handleAction(6);
                return;
            }
        }

        else if (scrollable &&
                (state == 2 ||
                        state == 1))
        {
            // list scroll arrows

            int arrowX = 800 / 2 - scrollArrowWidth / 2;

            // List arrow zones span two arrow widths on each side of centre, above viewTop and
            // just below viewBottom.
            if (y <= this.viewTop - rowGap / 2 && x >= arrowX - 2 * scrollArrowWidth &&
                    x <= arrowX + 2 * scrollArrowWidth)
            {
                handleAction(5);
                return;
            }

            if (y <= viewBottom + 4 *
                scrollArrowHeight + rowGap / 2 && y >= viewBottom + rowGap / 2 &&
                    x >= arrowX - 2 * scrollArrowWidth && x <= arrowX + 2 * scrollArrowWidth)
            {
                handleAction(6);
                return;
            }
        }

        // rewarding banner

        if (rewardEnabled &&
                state == 3 &&
                x >= 800 / 2 - bannerWidth / 2 &&
                x <= 800 / 2 + bannerWidth / 2 &&

                y >= bannerY - 5 &&
                y <= bannerY + bannerHeight + 5)
        {
            // Tapping the banner starts the same reward prompt as the key.
            handleAction(Canvas.KEY_NUM0);
            return;
        }

        // popup
        if (state == 3 &&
                x >= 800 / 2 - popupWidth / 2 &&
                x <= 800 / 2 + popupWidth / 2 &&

                y >= popupY &&
                y <= popupY + popupHeight) {

            // Tapping the popup acts like select, which opens rec[3] when the popup is shown.
            handleAction(1);
            return;
        }

        // message up, down arrows

        if (state == 9 ||
                state == 4 ||
                state == 14 ||
                state == 12 ||
                state == 13)
        {
            // Message arrow zones match where paintScreen draws the arrows above textTop and at
            // the bottom edge.
            if (y <= textTop - lineHeight / 2 && y >= textTop - 3 * scrollArrowHeight / 2 - lineHeight / 2 &&
                    x >= 800 / 2 - scrollArrowWidth &&
                    x <= 800 / 2 + scrollArrowWidth)
            {
                handleAction(5);
                return;
            }

            if (y >= 480 - 3 * scrollArrowHeight / 2 &&
                    x >= 800 / 2 - scrollArrowWidth &&
                    x <= 800 / 2 + scrollArrowWidth)
            {
                handleAction(6);
                return;
            }
        }
    }

    public final boolean allowsBackKey() {

        return true;
    }

    /**
     * Records the outcome of the request started in state 11. tick moves on to the result page
     * once the value is positive, and changeState(12) shows text for 1 or 2.
     */
    public final void setPendingAction(int action) {

        pendingAction = action;
    }
}
