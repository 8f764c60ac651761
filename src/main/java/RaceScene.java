/*
 * Runs one race: startRace loads fonts, images and the track file, builds four rivals and the
 * player and then calls resetRace. render does the per-frame work. It first advances a fixed 31 ms
 * simulation (sorting cars, updating them, resolving collisions, timing laps, cueing the
 * countdown). It then projects road strips from the camera and paints the sky, backdrop, road
 * rows, track objects, cars, HUD panels, gauge, minimap and dialogs. All state lives in static
 * fields shared by these methods. initTables must run before startRace, since it sizes the tables
 * and sets the camera height that startRace divides by. releaseAssets drops what startRace loaded,
 * so render needs a fresh startRace after it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so only one race exists at a time and all methods read and
 * write the same state.
 */
public final class RaceScene implements AudioControl
{
    /**
     * Counts ticks in which resolveCollision returned true for the player against a rival;
     * startRace and resetRace set it back to zero.
     */
    public static int collisions;
    public static int score;
    /**
     * Grows by 31 on each tick after the player has finished; render leaves the race once it
     * passes 3000, which takes 97 ticks.
     */
    public static int finishTimer;

    /**
     * Wall-clock time of the previous render call, used to measure how much simulation time to run
     * next.
     */
    private static long lastFrameTime;
    /**
     * Wall-clock milliseconds fed to the simulation so far; starts at -8000 with raceTime, and
     * raceTime chases it in 31 ms steps.
     */
    private static int simulatedTime;
    /**
     * Simulation clock in ms; it is negative during the countdown and reaches zero at the start
     * signal.
     */
    public static int raceTime;
    /**
     * Time of each of the three laps in ms, rounded down to tens; zero means the lap has not been
     * reached yet.
     */
    public static int[] lapTimes = new int[3];
    /**
     * Sum of the three lap times, filled in when the player crosses the line after lap three.
     */
    public static int totalTime;
    /**
     * Holds pairs of entries: the content to show (String, Image or Image[]), then an int[]{start,
     * duration, 0}. queueDialog adds them and drawDialogs removes them, always two at a time.
     */
    private static Vector dialogQueue;

    private static Image minimap;
    /**
     * Smoothed rpm used for the gauge needle; render keeps it at 102 or more.
     */
    private static int needle;
    /**
     * Speed shown on the gauge, eased towards the player's speed << 1 and shown after >> 10.
     */
    private static int displayedSpeed;
    /**
     * Shared by formatTime and the lap list in render, so its contents only last until the next
     * call.
     */
    private static StringBuffer timeBuffer = new StringBuffer(8);
    /**
     * Once true, render stops registering touch zones; restartClock and resetRace clear it so the
     * next frame registers them again.
     */
    public static boolean touchZonesSet;
    public static PlayerCar player;
    private static RivalCar[] rivals;
    private static Vehicle[] vehicles;
    /**
     * Per-slot start offsets for the rivals. initTables makes them {-10920, -8190, 0, 5460}, and
     * startRace adds each to the race's start offset.
     */
    private static int[] startOffsets;

    /**
     * One tuning value per entry in Vehicle.models; startRace passes the chosen car's value to the
     * PlayerCar constructor.
     */
    public static int[] carTuning;

    /**
     * Eleven rows of three ints. startRace hands a row index, not the row, to each RivalCar.
     */
    public static int[][] rivalPresets =
            {{1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0},
                    {904, 7, 0},
                    {472, -8, -24},
                    {256, 0, 0},
                    {128, 0, 0},
                    {0, 0, 0},
                    {0, -232, -40}, {0, -224, -184},
                    {0, -240, 16}};
    /**
     * Added to a chosen preset index: indexes 0, 1, 4 and 5 move to 2, 3, 7 and 8, and the rest
     * stay put, so the result never leaves the range 0 to 10.
     */
    private static int[] presetShift =
            {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};

    /**
     * Track position of the camera, set each frame to the player's position minus twice
     * nearDistance, which is 146 behind.
     */
    private static int cameraZ;
    private static int cameraX;
    /**
     * Smoothed pitch offset subtracted from the base camera height of 256 when render calls
     * initProjection.
     */
    public static int horizonShift;
    /**
     * Also subtracted from the camera height. Each tick it is scaled by 7/8 (8 becomes 7, 6, 5 and
     * so on down to 0), and while it is above zero horizonShift jumps straight to its target.
     */
    public static int horizonKick;
    public static int cameraHeight;
    /**
     * Depth of the nearest road strip; initProjection always sets it to 73.
     */
    public static int nearDistance;

    private static int skylineMarkId;
    private static int skylineId;
    private static int towImageId;

    /**
     * Screen y and depth of the first strip that lies lower on screen than the one before it,
     * where the road falls away behind a rise; 480 and 8192 mean that no such strip was found this
     * frame.
     */
    public static int crestY;
    public static int crestZ;

    /**
     * 481 entries indexed by row + 240 for rows 240 down to -239, rebuilt by initProjection; index
     * 0 is never written.
     */
    private static int[] depthTable;
    /**
     * Per-frame strip records of 11 ints each. The near strip plus depths below 4096 in steps of
     * 512 give at most nine strips, so 99 of the 170 slots are used.
     */
    private static int[] stripBuffer;
    private static int[] mapPixels;
    private static int[] mapMask;
    private static int mapWidth;
    private static int mapHeight;

    public static int rank;

    /**
     * One-pixel-high noisy strips from createTintedImage, copied row by row under the road;
     * shadedTexture is used on segments marked shaded.
     */
    private static Image roadTexture = null;
    private static Image shadedTexture = null;
    private static int segmentIndex = 0;
    private static int segmentStart = 0;

    /**
     * currentSegment, segmentIndex, segmentStart and segmentEnd follow the segment that holds the
     * near plane. segmentStart keeps growing across laps, so it stays comparable with camera
     * positions.
     */
    private static TrackSegment currentSegment;
    private static int segmentEnd;
    /**
     * Sky offset accumulated from the curves of segments already passed; render adds the part for
     * the current segment.
     */
    private static int skyScroll;

    /**
     * Returns a width-by-1 image of noisy colour. With the bases used by startRace, 0x253030 and
     * 0x121818, no channel can exceed 0x47 after the noise, so colours never spill into the next
     * channel.
     */
    private static Image createTintedImage(int width, int baseColor)
    {
        for(int x = width; x-- > 0;)
        {
            // Each pixel of the one-row strip is the base colour with nextRandom() % 28 added to
            // red and % 24 to green and blue. Display2.rgbBuffer must hold at least width ints.
            int red = (baseColor >> 16) + MathUtil.nextRandom() % 28;
            int green = ((baseColor >> 8) & 0xFF) + MathUtil.nextRandom() % 24;
            int blue = (baseColor & 0xFF) + MathUtil.nextRandom() % 24;
            Display2.rgbBuffer[x] = (red << 16) | (green << 8) | blue;
        }

        // With processAlpha false the strip is opaque, whatever high bits the buffer holds.
        return Image.createRGBImage(Display2.rgbBuffer, width, 1, false);
    }

    /**
     * Must run before startRace: it sizes carTuning and the strip and depth tables, and through
     * initProjection it sets cameraHeight to 256, which startRace divides by.
     */
    public static void initTables()
    {
        carTuning = new int[Vehicle.models.length];
        stripBuffer = new int[170];
        depthTable = new int[481];
        initProjection(256);

        startOffsets = new int[4];
        // Worked values: i = 3 gives 2730 + 5460 * (6 / 4 - 1) = 2730; i = 2 gives 0; i = 1 gives
        // -2730 - 5460 = -8190; i = 0 gives -5460 - 5460 = -10920.
        for(int i = 4; i-- > 0; )
            startOffsets[i] = (i - 2) * 2730 + 5460 * ((i << 1) / 4 - 1);
        // Slot 3 ends at 5460, twice the other steps ahead of slot 2.
        startOffsets[3] += 2730;
    }

    /**
     * Loads everything a race needs in a fixed order and finishes with resetRace, which relies on
     * the rivals, player and dialogQueue made here. The outer catch is empty, so an exception at
     * any step silently skips every later step.
     */
    public static void startRace(int trackIndex, int carIndex, int startOffset, int level)
    {
        // Each font load has its own try block, so one bad font leaves the others and the rest of
        // the loading intact.
        try
        {
            collisions = 0;
            score = 0;
            finishTimer = 0;

            Assets.loadPending();

            Display2.loadProgress++;
            try
            {
                // Resources 0 to 3 are requested and loaded together, then parsed one by one and
                // released straight after their font is built.
                Assets.request(0, 1);
                Assets.request(1, 1);
                Assets.request(2, 1);
                Assets.request(3, 1);
                Assets.loadPending();
            }
            catch(Exception exception)
            {
            }
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(0)));
                Font.small = Font.load(16, in, -3, false, 0, 0xffffff);
                in.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(0, 3);
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(1)));
                Font.accent = Font.load(20, in, -2, false, 0, 0xff0040);
                in.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(1, 3);
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(2)));
                Font.regular = Font.load(20, in, -1, false, 0, 0xffffff);
                // ByteArrayInputStream starts with its mark at 0 and DataInputStream passes reset
                // through, so the same bytes are parsed a second time with a different colour.
                in.reset();
                Font.highlight = Font.load(20, in, -1, false, 0, 0xff0040);
                in.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(2, 3);
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(3)));
                Font.gauge = Font.load(10, in, 0, false, 0, 0xff2020);
                in.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(3, 3);

            // A fresh queue per race; drawDialogs and resetRace both need it to exist.
            dialogQueue = new Vector();

            Display2.prepare();

            Display2.loadProgress++;

            // The same group id is released in releaseAssets.
            Assets.requestGroup(655417, 2);
            Assets.loadPending();
            Display2.loadProgress++;

            PlayerCar.loadResources();

            Display2.loadProgress++;

            // Column 0 of the track entry names the track data resource and column 2 is the
            // minimap id.
            loadTrackSegments(Assets.getString(Display2.tracks[trackIndex][0]), Display2.tracks[trackIndex][2]);

            Display2.loadProgress++;

            Sprite2.init();
            Display2.loadProgress++;
            TrackSegment.init();
            Display2.loadProgress++;
            Decor.init();
            Display2.loadProgress++;

            rivals = new RivalCar[4];

            // Car models for rivals: level below 2 picks from 9 to 14, level 2 from 3 to 8, and
            // any higher level from 0 to 2.
            int minModel = 0, maxModel = 2;
            if(level < 2)
            {
                minModel = 9;
                maxModel = 14;
            }
            else if(level < 3)
            {
                minModel = 3;
                maxModel = 8;
            }

            // Only two presets are drawn; each is shared with a partner rival below.
            int preset = MathUtil.nextRandom() % rivalPresets.length;
            for(int i = 0, partner; i < 2; i++)
            {
                // (11 << 1) / 4 is 5, so the index moves 5 places each pass before the shift.
                // Starting at 0: 5, shifted to 8; then (8 + 5) % 11 = 2, which stays 2.
                preset = (preset + (rivalPresets.length << 1) / 4) % rivalPresets.length;

                preset += presetShift[preset];

                // Picks a model from minModel to maxModel inclusive.
                int carIdx = MathUtil.nextRandom() % (maxModel - minModel + 1) + minModel;

                rivals[i] = new RivalCar(carIdx, startOffset + startOffsets[i], preset);

                Display2.loadProgress++;
                // Rivals come in pairs sharing car and preset: 0 with 3, and 1 with 2. partner = 3 - i
                // never equals i for i = 0 or 1.
                if((partner = 3 - i) != i)
                    rivals[partner] = rivals[i].copyAt(startOffset + startOffsets[partner]);
                Display2.loadProgress++;
            }

            // carTuning must already be sized by initTables, or this throws and the catch ends
            // loading.
            player = new PlayerCar(carIndex, carTuning[carIndex]);

            Display2.loadProgress++;

            // The player is placed last, after the four rivals. render re-sorts this array by
            // position on every tick, so the indexes only mean something after a sort.
            vehicles = new Vehicle[rivals.length + 1];
            for(int i = rivals.length; i-- > 0; )
                vehicles[i] = rivals[i];
            vehicles[rivals.length] = player;

            // With cameraHeight 256: 256 * 160 / 240 = 170, and 163840 / 170 = 963. The strips
            // below are then (963 + 481) << 1 = 2888 pixels wide.
            final int curViewWidth = (163840 / (cameraHeight * 160 / 240));
            roadTexture = createTintedImage((curViewWidth + (curViewWidth >> 1)) << 1, 0x253030);
            shadedTexture = createTintedImage((curViewWidth + (curViewWidth >> 1)) << 1, 0x121818);

            // Sets the clocks, car states and segment cursor, so it must come after everything it
            // touches has been created.
            resetRace();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Reads the track file as big-endian ints: a segment count, then per segment eight header
     * ints, a point list, a decor list and a sprite list. After the segments come the map resource
     * id and three skyline image ids. Map, skyline and minimap loading each run in their own try
     * block, so they still run (with mapRes still -1) if the file fails.
     */
    private static void loadTrackSegments(String path, int minimapId)
    {
        int mapRes = -1;
        try
        {
            // path.getClass() is String.class, so the resource is looked up through that class.
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            int segmentCount = in.readInt();
            for(; segmentCount-- > 0;)
            {
                int length = in.readInt();
                int curve = in.readInt();
                int slope = in.readInt();
                int backdrop = in.readInt();
                int backdropY = in.readInt();
                int leftColor = in.readInt();
                int rightColor = in.readInt();
                int gateColor = in.readInt();

                TrackSegment segment;
                // Segments are added in file order.
                TrackSegment.add(segment = new TrackSegment(length, curve, slope));
                // A backdrop of -1 means the segment has none; render makes the same test before
                // drawing.
                if(backdrop != -1)
                    segment.setBackdrop(backdrop, backdropY);
                segment.setColors(leftColor, rightColor);

                segment.setGateColor(gateColor);

                for(int pointCount = in.readInt(); pointCount-- > 0;)
                    segment.addPoint(in.readInt(), in.readInt());

                for(int decorCount = in.readInt(); decorCount-- > 0;)
                {
                    int decorKind = in.readInt();
                    int decorX = in.readInt();
                    int decorY = in.readInt();
                    Decor decor = new Decor();
                    decor.read(in);
                    segment.addDecor(decorKind, decor, decorX, decorY);
                }
                for(int spriteCount = in.readInt(); spriteCount-- > 0;)
                {
                    int type = in.readInt();
                    int imageId = in.readInt();
                    int width = in.readInt();
                    int height = in.readInt();
                    int lateral = in.readInt();
                    int offset = in.readInt();
                    int elevation = in.readInt();
                    // Only sprites without an image carry the extra colour int, so reading it here
                    // is what keeps the stream aligned for the next record.
                    if(imageId == -1)
                    {
                        int m11 = 0;
                        int color = in.readInt();
                        segment.addSprite(new Sprite2(type, imageId, width, height,
                                                       lateral, offset, elevation, color));
                    }
                    else
                        segment.addSprite(new Sprite2(type, imageId, width, height,
                                                       lateral, offset, elevation));
                }
            }
            // These four ints follow the last segment, so every count above must match the data
            // for them to be read correctly.
            mapRes = in.readInt();

            skylineMarkId = in.readInt();
            skylineId = in.readInt();
            towImageId = in.readInt();
            in.close();
        }
        catch(Exception exception)
        {
        }

        try
        {
            // mapRes is the colour image and mapRes + 1 the mask. Both arrays take their size from
            // the first image.
            Assets.request(mapRes, 2);
            Assets.request(mapRes + 1, 2);
            Assets.loadPending();

            Display2.loadProgress++;
            mapWidth = Assets.getImage(mapRes).getWidth();
            mapHeight = Assets.getImage(mapRes).getHeight();
            mapPixels = new int[mapWidth * mapHeight];
            mapMask = new int[mapWidth * mapHeight];
            Assets.getImage(mapRes).getRGB(mapPixels, 0, mapWidth, 0, 0,
                                           mapWidth, mapHeight);
            Assets.release(mapRes, 3);
            Assets.getImage(mapRes + 1).getRGB(mapMask, 0, mapWidth, 0, 0,
                                               mapWidth, mapHeight);
            Assets.release(mapRes + 1, 3);

            Display2.loadProgress++;

            blurPixels(mapPixels, mapWidth);

            Display2.loadProgress++;
        }
        catch(Exception exception)
        {
        }

        try
        {
            Assets.request(skylineMarkId, 2);
            Assets.request(skylineId, 2);
            Assets.request(towImageId, 2);
            Assets.loadPending();
            Display2.loadProgress++;
        }
        catch(Exception exception)
        {
        }
        try
        {
            // Runs even if earlier blocks failed, since it only needs the id passed in.
            minimap = TrackSegment.getMinimap(minimapId);
            Display2.loadProgress++;
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Clears the references and asset groups taken by startRace, including the player, rivals and
     * fonts. render cannot run again until startRace rebuilds them.
     */
    public static void releaseAssets()
    {
        roadTexture = null;
        shadedTexture = null;
        dialogQueue = null;
        minimap = null;

        Assets.release(skylineMarkId, 3);
        Assets.release(skylineId, 3);
        Assets.release(towImageId, 3);

        mapPixels = null;

        Sprite2.release();
        Decor.release();
        TrackSegment.release();
        Font.small = null;
        Font.accent = null;
        Font.regular = null;
        Font.highlight = null;
        Font.gauge = null;

        player = null;
        vehicles = null;
        rivals = null;

        PlayerCar.bodyImages = null;
        PlayerCar.digitImage = null;
        PlayerCar.wheelImages = null;
        PlayerCar.shadowImages = null;
        PlayerCar.smokeImages = null;
        PlayerCar.sparkImages = null;
        PlayerCar.lightImages = null;
        PlayerCar.damageImages = null;
        PlayerCar.nitroImages = null;
        PlayerCar.dustImages = null;
        PlayerCar.tyreImages = null;
        PlayerCar.cockpitImages = null;
        try
        {
            Assets.releaseGroup(327865, 3);
            Assets.releaseGroup(655899, 3);
            Assets.releaseGroup(655417, 3);
            Assets.loadPending();
            Assets.loadPending();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Passes the steering input to the player; player must exist, so this is only valid between
     * startRace and releaseAssets.
     */
    public static void steerPlayer(int direction)
    {
        player.steer(direction);
    }

    /**
     * Called once per frame. The first half catches the simulation up to wall-clock time in 31 ms
     * ticks. The second half projects and draws the scene from the camera, using the strip records
     * it builds in stripBuffer.
     */
    public static void render(Graphics g)
    {
        final long curMillis = System.currentTimeMillis();
        // restartClock and resetRace reset lastFrameTime, so the first frame after a pause does
        // not see the paused time.
        int deltaT = (int)(curMillis - lastFrameTime);
        lastFrameTime = curMillis;

        // When this event is pending, the player is moved to the end of lap three, so this tick's
        // lap test takes the finish path. The lap times are filled with estimates derived from the
        // lap length and the car's maxSpeed.
        if(Display2.pendingEvents[0])
        {
            ((Vehicle)player).position = TrackSegment.lapLength() * 3;
            // The base lap estimate, in the ms of lapTimes.
            int lapEstimate = ((TrackSegment.lapLength() * 1000) / 60300);
            // Worked example with lapLength 603000 and maxSpeed 102400: the base is 10000; the
            // divisor is 204800 * 9 / 10240 = 180, then 180000 / 60 / 60 = 50; the estimate is
            // 10000 * 1000 / 50 = 200000.
            lapEstimate = lapEstimate * 1000 / ((player.maxSpeed << 1) * 9 / 10240 * 1000 / 60 / 60);

            // Adds a random amount below estimate / 16 and subtracts estimate / 32. For 200000 and
            // a non-negative random value, this gives 193750 to 206249.
            lapTimes[0] = lapEstimate + (MathUtil.nextRandom() % (lapEstimate / 16) - lapEstimate / 32);
            // Rounds down to tens, the same step as the real lap times and formatTime's
            // hundredths.
            lapTimes[0] -= lapTimes[0] % 10;
            lapTimes[1] = lapEstimate + (MathUtil.nextRandom() % (lapEstimate / 16) - lapEstimate / 32);
            lapTimes[1] -= lapTimes[1] % 10;
            lapTimes[2] = lapEstimate + (MathUtil.nextRandom() % (lapEstimate / 16) - lapEstimate / 32);
            lapTimes[2] -= lapTimes[2] % 10;

            Display2.pendingEvents[0] = false;
        }

        // Caps a long stall at one second of simulation, so at most about 33 ticks run in a frame.
        if(deltaT > 1000)
            deltaT = 1000;
        simulatedTime += deltaT;
        // Each pass is one 31 ms tick. Example: raceTime -8000 and simulatedTime -7900 run ticks
        // at -8000, -7969, -7938 and -7907, leaving raceTime at -7876.
        while(raceTime < simulatedTime)
        {
            // order vehicles by distance, leader first
            int i = vehicles.length;
            int j, k;
            // For each i from the end, every j before it is compared and swapped when i holds a
            // larger position, so slot i keeps the smallest of slots 0 to i. The array ends sorted
            // with the largest position first.
            for(; i-- > 0;)
                for(j = i; j-- > 0;)
                    if(vehicles[i].position > vehicles[j].position)
                    {
                        Vehicle swap = vehicles[j];
                        vehicles[j] = vehicles[i];
                        vehicles[i] = swap;
                    }

            // The player moves before the rivals, so each rival reacts to the player's new state.
            // Each rival also gets the car just ahead of it in sorted order, or null when it
            // leads.
            player.update();

            for(k = 0; k < vehicles.length; k++)
            {
                if(vehicles[k] != player)
                {
                    RivalCar rival = (RivalCar)vehicles[k];
                    Vehicle ahead = null;
                    ahead = k > 0 ? vehicles[k - 1] : null;
                    rival.update(ahead, player);
                }
            }
            // Only player contacts count as collisions and cause vibration. Rival pairs below are
            // each checked once, six pairs in all.
            for(int r = 4; r-- > 0;)
                if(resolveCollision(player, rivals[r]))
                {
                    SoundManager.vibrate2(200);
                    collisions++;
                }

            for(int first = rivals.length; first-- > 1;)
                for(int second = first; second-- > 0;)
                    resolveCollision(rivals[first], rivals[second]);

            // The pitch target is clamped to -128..64.
            j = player.pitch >> 8;
            if(j > 64)
                j = 64;
            if(j < -128)
                j = -128;
            // Shifts bind after the addition, so this is (3h + j) >> 2, a quarter of the way to
            // the target each tick: with j = 64 it goes 0, 16, 28, 37.
            horizonShift = horizonShift * 3 + j >> 2;

            // Must run before the decay line, so a kick of 1 still snaps once before it drops to
            // 0.
            if(horizonKick > 0)
                horizonShift = j;
            horizonKick = horizonKick * 7 >> 3;
            // Integer division truncates towards zero, so a position just behind the start line
            // still counts as lap 0. During the countdown lapTimes[0] then holds a negative time,
            // which the lap panel shows as empty.
            int lap = ((Vehicle)player).position / TrackSegment.lapLength();

            if(lap >= 0)
            {
                if(lap < 3)
                {
                    // A zero entry means this is the first tick in laps 1 or 2, so the lap cue
                    // plays once.
                    if(lapTimes[lap] == 0)
                    {
                        if(lap == 1)
                        {
                            SoundManager.playSound(1, false);
                        }
                        else if(lap == 2)
                        {
                            SoundManager.playSound(2, false);
                        }
                    }

                    // Rewritten every tick, so the current lap's entry acts as a running timer.
                    // Example: raceTime 125437 in lap 1 with lap 0 at 61230 gives 125430 - 61230 =
                    // 64200.
                    lapTimes[lap] = raceTime - raceTime % 10;
                    int prevLap = lap;
                    for(; prevLap-- > 0;)
                        lapTimes[lap] -= lapTimes[prevLap];
                }
                else if(player.getState() != 3)
                {
                    // State 3 marks the player as finished, so this branch runs once. The place
                    // comes from the player's index in the sorted array, plus one.
                    queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(189)}, raceTime, 3000);

                    player.setState(3);
                    rank = 0;
                    for(int place = vehicles.length; place-- > 0;)
                        if(vehicles[place] == player)
                        {
                            rank = place;
                            break;
                        }

                    rank++;
                    if(rank == 1)
                        MenuScreen.initLargeStars();
                    totalTime = 0;
                    for(int lapIdx = 0; lapIdx < lapTimes.length; lapIdx++)
                        totalTime += lapTimes[lapIdx];

                    Display2.onRaceFinished();
                }
                else
                {
                    finishTimer += 31;
                }
            }
            // raceTime moves in steps of 31, so each test is true on exactly one tick, the one
            // that crosses the mark. From -8000, the tick at -2 crosses zero, since -8000 + 258 *
            // 31 = -2.
            if(raceTime < 0 && raceTime + 31 >= 0)
            {
                queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(188)}, 0, 2000);

                SoundManager.playSound(6, false);
                SoundManager.enqueueSound(15, true);

                player.setState(2);
                for(int r = 4; r-- > 0;)
                    rivals[r].setState(2);
            }
            if(raceTime < -2000 && raceTime + 31 >= -2000)
            {
                queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(185)}, -2000, 1500);

                SoundManager.playSound(5, false);
            }
            if(raceTime < -4000 && raceTime + 31 >= -4000)
            {
                queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(186)}, -4000, 1500);

                SoundManager.playSound(4, false);
            }
            if(raceTime < -6000 && raceTime + 31 >= -6000)
            {
                queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(187)}, -6000, 1500);

                SoundManager.playSound(3, false);
            }
            raceTime += 31;
        }

        // After the finish the race closes here, before anything is drawn for the frame.
        if(finishTimer > 3000)
        {
            finishTimer = 0;
            Display2.leaveRace();
            return;
        }

        // The camera follows the player's lateral position exactly, and trails it by two near
        // distances.
        cameraZ = ((Vehicle)player).position - (nearDistance << 1);
        cameraX = player.lateral;

        // A positive shift or kick lowers the camera height for this frame's projection.
        initProjection(256 - horizonShift - horizonKick);

        // Moves the cursor past every segment whose end lies behind the near plane. Each passed
        // segment adds its whole curve-times-length share to skyScroll, and the index wraps
        // through the segment count.
        while(nearDistance + cameraZ > segmentEnd)
        {
            skyScroll -= ((currentSegment.curve * 800 >> 10) * currentSegment.length >> 3) / 8192;
            segmentStart += currentSegment.length;
            currentSegment = TrackSegment.get(segmentIndex = (segmentIndex + 1) % TrackSegment.count());
            segmentEnd = segmentStart + currentSegment.length;
        }

        // Adds the share of the current segment for the distance already travelled into it, in the
        // same units as skyScroll.
        int scroll = skyScroll - ((currentSegment.curve * 800 >> 10) * (nearDistance + cameraZ - segmentStart) >> 3) / 8192;

        int slopeX = 0;
        int offsetX = 0;
        // Shifts bind after subtraction, so this is roughly slope * (8192 - cos) >> 14, the road's
        // rise at the near plane. It is subtracted from every strip height, which keeps the near
        // strip level with cameraHeight.
        int baseHeight = currentSegment.slope * (8192 - MathUtil.cos(4096 * (nearDistance + cameraZ - segmentStart) / currentSegment.length) >> 3) >> 11;
        int heightSum = 0;
        TrackSegment segment = currentSegment;
        int segIndex = segmentIndex;
        int segStart = segmentStart;
        int segEnd = segmentEnd;
        int lateralSum = 0;
        int stripStart = nearDistance;
        // Strips are 512 units long, counted from the track origin. Example: cameraZ 10000 gives
        // strip 10073 / 512 = 19 and first depth 20 * 512 - 10000 = 240. depth is always above
        // nearDistance, so the divisions below never see zero.
        int stripIndex = (stripStart + cameraZ) / 512;
        int depth = (stripIndex + 1 << 9) - cameraZ;

        // each strip stores: depth, scale, x, screen x, y, screen y,
        // segment index, segment start, strip index, drift, min screen y
        int pos = 0;
        int[] strips = stripBuffer;
        // The near strip is written first, at depth nearDistance, with a drift of 0 and 480 as its
        // minimum y.
        strips[pos++] = nearDistance;
        // Projection: scale is 163840 / depth. Screen coordinates are value * scale >> 10 plus 400
        // for x or 240 for y, centring on an 800 by 480 screen; at depth 73 the scale is 2244.
        int scale = strips[pos++] = 163840 / nearDistance;
        int firstY = cameraHeight - ((segment.slope * (8192 - MathUtil.cos(4096 * (nearDistance + cameraZ - segStart) / segment.length)) >> 14) - baseHeight);
        int minY = 480;
        strips[pos++] = -cameraX;
        strips[pos++] = (-cameraX * scale >> 10) + 400;
        strips[pos++] = firstY;
        strips[pos++] = (firstY * scale >> 10) + 240;
        strips[pos++] = segIndex;
        strips[pos++] = segStart;
        strips[pos++] = stripIndex;
        strips[pos++] = 0;
        strips[pos++] = 480;

        // Sentinel values that tell later code no crest was found this frame.
        int prevY = 480;
        crestY = 480;
        crestZ = 8192;
        while(depth < 4096)
        {
            // Crosses every segment boundary before the next strip, stopping early if the strips
            // have run out. The update clause uses the new segStart and segment set in the body.
            for(; depth + cameraZ > segEnd && depth < 4096; segEnd = segStart + segment.length)
            {
                int d = segEnd - stripStart - cameraZ;
                // offsetX gains the full bend of the finished segment plus the straight run of the
                // heading built up so far. slopeX then gains that segment's heading change, so
                // later segments bend from the new direction.
                offsetX += (segment.curve * (8192 - MathUtil.cos(d << 11 >> 13)) >> 13) + (d * slopeX >> 10);
                slopeX += (MathUtil.sin(d << 11 >> 13) >> 3) * segment.curve << 1 >> 13;
                stripStart = segEnd - cameraZ;
                heightSum += segment.slope;
                lateralSum -= ((segment.curve << 11 >> 10) * d >> 3) / 8192;
                segStart += segment.length;
                segment = TrackSegment.get(segIndex = (segIndex + 1) % TrackSegment.count());
            }
            // d is the strip's distance past the start of the segment it lies in, measured from
            // the camera.
            int d = depth - stripStart;
            int roadX = offsetX + (segment.curve * (8192 - MathUtil.cos(d << 11 >> 13)) >> 13) + (d * slopeX >> 10);
            int roadY = cameraHeight - ((segment.slope * (8192 - MathUtil.cos(4096 * (depth + cameraZ - segStart) / segment.length)) >> 14) - baseHeight + heightSum);
            int drift = lateralSum - ((segment.curve << 11 >> 10) * d >> 3) / 8192;

            strips[pos++] = depth;
            int stripScale = strips[pos++] = 163840 / depth;
            strips[pos++] = roadX - cameraX;
            strips[pos++] = ((roadX - cameraX) * stripScale >> 10) + 400;
            strips[pos++] = roadY;
            int screenY = strips[pos++] = (roadY * stripScale >> 10) + 240;
            // Screen y grows downwards, so a strip drawn lower than the nearer one before it sits
            // behind a rise. Only the first such strip is kept.
            if(prevY < screenY && crestZ == 8192)
            {
                crestY = screenY;
                crestZ = depth;
            }
            // The running minimum is stored with each strip and passed on to the strip's draw
            // calls as nearMinY.
            if(screenY < minY)
                minY = screenY;
            strips[pos++] = segIndex;
            strips[pos++] = segStart;
            strips[pos++] = stripIndex;
            strips[pos++] = drift;
            strips[pos++] = minY;
            // The parity of stripIndex later picks the alternating stripes, so they stay fixed to
            // the track while the camera moves.
            stripIndex++;
            depth += 512;
            prevY = screenY;
        }

        int backdrop = currentSegment.backdrop;
        int backdropY = currentSegment.backdropY;
        // The sky is clipped just below the highest road row, so road drawn later covers the rest.
        int skyClip = minY + 5;

        int skyOffset;
        // Java's % keeps the sign, so negative scrolls are moved up by 3200. For example -100
        // gives 3100, and -3200 gives 3200.
        if(scroll < 0)
            skyOffset = scroll % 3200 + 3200;
        else
            skyOffset = scroll % 3200;

        g.setClip(0, 0, 800, 480);

        int bgX = skyOffset;
        boolean alternate = false;
        Image skylineImage = Assets.getImage(skylineId);
        Image towImage = Assets.getImage(towImageId);
        Image markImage = Assets.getImage(skylineMarkId);
        // Steps left from skyOffset to the first tile edge at or left of zero, alternating between
        // the two skyline images. A mark width is used instead when the edge is within half a mark
        // of zero.
        while(bgX > 0)
        {
            if(bgX <= markImage.getWidth() / 2)
            {
                bgX -= markImage.getWidth();
                continue;
            }
            bgX -= alternate ? skylineImage.getWidth() : towImage.getWidth();
            alternate = !alternate;
        }

        g.setClip(0, 0, 800, skyClip);
        // Places the mark image only where the walk lands exactly on skyOffset or skyOffset -
        // 3200; every other slot alternates between the two skyline images.
        while(bgX < 800)
        {
            if(bgX != skyOffset && bgX != skyOffset - 3200)
            {
                g.drawImage(alternate ? skylineImage : towImage, bgX, 0, Graphics.TOP | Graphics.LEFT);
                bgX += alternate ? skylineImage.getWidth() : towImage.getWidth();
                alternate = !alternate;
                continue;
            }
            g.drawImage(markImage, bgX, 0, Graphics.TOP | Graphics.LEFT);
            bgX += markImage.getWidth();
        }

        if(backdrop != -1)
        {
            Image backdropImage = Assets.getImage(backdrop);
            int tileX;
            // Starts the tiling at or left of zero. For example, skyOffset 1000 and width 300 give
            // 100, then -200, with tiles at -200, 100, 400 and 700.
            if((tileX = skyOffset % backdropImage.getWidth()) > 0)
                tileX -= backdropImage.getWidth();
            for(; tileX < 800; tileX += backdropImage.getWidth())
                g.drawImage(backdropImage, tileX, backdropY, Graphics.TOP | Graphics.LEFT);
        }

        // read back the farthest strip, then walk towards the camera
        pos -= 3;
        // Records are 11 ints, so pos - 3 is field 8 (strip index) of the last record. The
        // following steps read fields 6, 5, 3, 1 and 0, which leaves pos at the start of that
        // record.
        int farStrip = strips[pos];
        pos -= 2;
        int farSegIndex = strips[pos];
        pos--;
        int farScreenY = strips[pos];
        pos -= 2;
        int farScreenX = strips[pos];
        pos -= 2;
        int farScale = strips[pos];
        pos--;
        int farZ = strips[pos];
        // Objects of the farthest segment are scanned from the last one. The index then carries
        // over from strip to strip, so each object is visited once per frame.
        int objectIndex = TrackSegment.get(segIndex).getObjects().size() - 1;

        g.setClip(0, 0, 800, 480);

        // The gate is drawn at most once per frame, and only when the farthest segment has a gate
        // colour.
        boolean gatePending = segment.gateColor != 0;
        // Pairs each stored strip, read backwards, with the farther strip before it. Painting from
        // far to near lets nearer road, objects and segment art cover what lies behind them.
        while(pos > 0)
        {
            int nearMinY = strips[--pos];
            int nearDrift = strips[--pos];
            int nearStrip = strips[--pos];
            int nearSegStart = strips[--pos];
            int nearSegIndex = strips[--pos];
            int nearScreenY = strips[--pos];
            int nearY = strips[--pos];
            int nearScreenX = strips[--pos];
            int nearX = strips[--pos];
            int nearScale = strips[--pos];
            int nearZ = strips[--pos];

            TrackSegment nearSegment = TrackSegment.get(nearSegIndex);
            TrackSegment farSegment = TrackSegment.get(farSegIndex);
            boolean shaded = nearSegment.shaded;

            int nearWidth = nearScale << 1;
            int farWidth = farScale << 1;
            // A near strip that is not below the far one on screen is hidden by a crest, so it
            // gets no road rows.
            int rowY = farScreenY;
            int bottom = nearScreenY;
            if(rowY < bottom)
            {
                // Width and centre are stepped per row in 10-bit fixed point. Example: far width
                // 100, near width 300 over 50 rows gives 200 * 1024 / 50 = 4096, four pixels per
                // row.
                int widthDelta = nearWidth - farWidth;
                int xDelta = nearScreenX - farScreenX;
                int rows = bottom - rowY;
                int roadWidth = farWidth << 10;
                int center = farScreenX << 10;
                int widthStep = (widthDelta << 10) / rows;
                int centerStep = (xDelta << 10) / rows;
                // Rows stop at the bottom of the screen. rowY is incremented before use, so the
                // first filled row is the one below farScreenY.
                if(bottom > 480)
                    bottom = 480;
                while(rowY++ < bottom)
                {
                    int cx = center >> 10;
                    int left = cx - (roadWidth >> 11);
                    int width = roadWidth >> 10;
                    int right = left + width;
                    int line;
                    // roadWidth >> 17 is the width divided by 128, with at least one pixel for the
                    // edge and centre lines.
                    if((line = roadWidth >> 17) == 0)
                        line = 1;

                    // A verge colour equal to -205450 also gets a 0x4040ff band, starting one road
                    // width beyond the edge.
                    if(left > 0)
                    {
                        g.setColor(farSegment.leftColor);
                        g.fillRect(0, rowY, left, 1);

                        if(farSegment.leftColor == -205450)
                        {
                            g.setColor(0x4040ff);
                            if(left - width > 0)
                                g.fillRect(0, rowY, left - width, 1);
                        }
                    }

                    if(right < 800)
                    {
                        g.setColor(farSegment.rightColor);
                        g.fillRect(right, rowY, 800 - right, 1);

                        if(farSegment.rightColor == -205450)
                        {
                            g.setColor(0x4040ff);
                            if(right + width < 800)
                                g.fillRect(right + width, rowY, 800 - right - width, 1);
                        }
                    }

                    // Picks a random start in the first quarter of the texture. With the
                    // 2888-pixel strip the start stays below 723, so a copy of up to 803 pixels
                    // stays inside it.
                    int srcX = MathUtil.nextRandom() % roadTexture.getWidth() / 4;
                    int dstX = left;
                    int copyWidth = width > 800 ? 800 : width;
                    // A road whose left edge is off screen is copied from x 0 across right + 3
                    // pixels; the -3 in the draw call balances the extra three.
                    if(dstX < 0)
                    {
                        copyWidth = right + 3;
                        dstX = 0;
                    }
                    if(copyWidth > 800)
                        copyWidth = 803;
                    g.drawRegion(shaded ? shadedTexture : roadTexture, srcX, 0, copyWidth, roadTexture.getHeight(), 0, dstX - 3, rowY, 0);

                    // White edge lines run along both borders. The lane lines, a quarter width
                    // either side of centre (roadWidth >> 12), appear only on odd strips, which
                    // makes them dashed.
                    g.setColor(0xffffff);
                    g.fillRect(left, rowY, line, 1);
                    g.fillRect(right - line, rowY, line, 1);

                    if((farStrip & 1) > 0)
                    {
                        g.fillRect(cx - (roadWidth >> 12), rowY, line, 1);
                        g.fillRect(cx + (roadWidth >> 12) - line, rowY, line, 1);
                    }
                    g.setColor(0xffff80);
                    g.fillRect(cx - line - line, rowY, line, 1);
                    g.fillRect(cx + line, rowY, line, 1);

                    roadWidth += widthStep;
                    center += centerStep;
                }
            }

            // The gate is a filled block centred on the near strip, three far-scale units wide and
            // one unit tall, standing on the near row.
            if(gatePending && nearSegment.gateColor != 0)
            {
                g.setColor(nearSegment.gateColor);
                g.fillRect(nearScreenX - farScale * 1536 / 1024, nearScreenY - farScale, farScale * 3072 / 1024 + 2, farScale + 2);
                g.setClip(0, 0, 800, 480);
                gatePending = false;
            }

            Vector objects;
            if((objects = nearSegment.getObjects()) != null)
            {
                // A change of segment between the two strips restarts the scan at the end of this
                // segment's object list.
                if(nearSegIndex != farSegIndex)
                    objectIndex = objects.size() - 1;

                // Each object is drawn when its depth falls in [nearZ, farZ). The scan stops at
                // the first object nearer than this strip and leaves the index on it for the next
                // strip.
                for(; objectIndex >= 0; objectIndex--)
                {
                    Object obstacle = objects.elementAt(objectIndex);
                    if(obstacle instanceof Sprite2)
                    {
                        Sprite2 sprite;
                        // Object depth is its offset inside the segment, plus the segment start,
                        // minus the camera. Type 0 sprites use only the near strip; type 1 also
                        // gets the far strip.
                        int spriteZ = (sprite = (Sprite2)obstacle).offset + nearSegStart - cameraZ;
                        if(spriteZ >= nearZ && spriteZ < farZ)
                        {
                            if(sprite.type == 0)
                                sprite.draw(g, nearScale, nearScreenX, nearScreenY, nearMinY);
                            else if(sprite.type == 1)
                                sprite.draw(g, nearScale, nearScreenX, nearScreenY,
                                         farScale, farScreenX, farScreenY, nearMinY);
                        }
                        if(spriteZ < nearZ)
                            break;
                    }
                    else if(obstacle instanceof int[][])
                    {
                        int decor[][];
                        int decorZ;
                        // Decor entries keep their offset in decor[0][1].
                        if((decorZ = (decor = (int[][])obstacle)[0][1] + nearSegStart - cameraZ) >= nearZ && decorZ < farZ)
                            Decor.draw(g, decor, nearX, nearY, nearZ, nearDrift);
                        if(decorZ < nearZ)
                            break;
                    }
                }
            }
            // The last argument is true only for the nearest strip, once pos is back to 0.
            nearSegment.draw(g, nearScreenX, nearScreenY, farScreenX, farScreenY,
                             nearScale, farScale, (farStrip & 1) > 0,
                             nearMinY, pos == 0);

            farStrip = nearStrip;
            farSegIndex = nearSegIndex;
            farScreenY = nearScreenY;
            farScreenX = nearScreenX;
            farScale = nearScale;
            farZ = nearZ;
        }

        g.setClip(0, 0, 800, 480);

        // vehicles is sorted with the leader first, so cars farther ahead are drawn before nearer
        // ones. The player is drawn last, on top.
        for(int i = 0; i < vehicles.length; i++)
            if(vehicles[i] != player)
                vehicles[i].draw(g, cameraZ, -cameraX);

        player.draw(g, cameraZ, -cameraX);

        // position panel
        Image panelCap = Assets.getImage(58);
        // Panels are built from a cap image and repeated fill tiles. Clipping cuts the last fill
        // tile to the height needed for the text.
        Image panelFill = Assets.getImage(57);
        int panelWidth = panelCap.getWidth();
        int capHeight = panelCap.getHeight();
        // Both left panels start a third of their width to the left of screen centre.
        int posX = 400 - panelWidth / 3;

        g.drawImage(panelCap, posX, 6, Graphics.TOP | Graphics.LEFT);

        int fillY = capHeight + 6;
        // The fill height covers the title, the place digits and 24 pixels of padding.
        int fillEnd = fillY + 24 + Font.dialog.height + Font.accent.height;
        g.setClip(0, fillY, 800, fillEnd - fillY);
        int textY = fillY;
        for(; fillY < fillEnd; fillY += panelFill.getHeight())
            g.drawImage(panelFill, posX, fillY, Graphics.TOP | Graphics.LEFT);
        textY += 4;

        g.setClip(0, 0, 800, 480);
        Font.regular.drawString(Assets.getString(426), posX + 8, textY, g);
        textY += Font.regular.height + 4;
        // The place number is right-aligned against this column, and "/total" starts at it.
        int rankRight = posX + panelWidth - Font.small.charWidth * 3;
        int place = 0;

        // The live place is the player's index in the sorted array plus one; after the finish, the
        // stored rank is shown instead.
        for(int i = vehicles.length; i-- > 0;)
            if(vehicles[i] == player)
            {
                place = i;
                break;
            }

        place++;
        if(player.getState() == 3)
            place = rank;
        int total = vehicles.length;
        String text = Integer.toString(place);
        Font.accent.drawString(text, rankRight - Font.accent.stringWidth(text), textY, g);
        text = "/" + total;
        Font.small.drawString(text, rankRight, textY + Font.accent.height - Font.small.height, g);
        textY += Font.accent.height + 4;

        g.drawImage(panelCap, posX, textY, Graphics.TOP | Graphics.LEFT);

        // lap time panel
        fillY = textY + capHeight;
        // This fill height covers the title and one row of digit images.
        fillEnd = fillY + 12 + Font.regular.height + PlayerCar.digitImage.getHeight();
        g.setClip(0, fillY, 800, fillEnd - fillY);
        textY = fillY;
        for(; fillY < fillEnd; fillY += panelFill.getHeight())
            g.drawImage(panelFill, posX, fillY, Graphics.TOP | Graphics.LEFT);
        textY += 4;
        g.setClip(0, 0, 800, 480);

        Font.regular.drawString(Assets.getString(427), posX + 8, textY, g);
        textY += Font.regular.height + 4;

        player.drawTime(g, posX, textY);

        g.drawImage(panelCap, posX, textY + (PlayerCar.digitImage.getHeight() + 4), Graphics.TOP | Graphics.LEFT);

        g.drawImage(panelCap, posX, 6, Graphics.TOP | Graphics.LEFT);

        // lap list panel
        int lapPanelX = 800 - panelWidth;
        fillY = capHeight + 6;
        fillEnd = fillY + 20 + Font.regular.height * 3 + Font.regular.height;
        g.setClip(0, fillY, 800, fillEnd - fillY);
        textY = fillY;
        for(; fillY < fillEnd; fillY += panelFill.getHeight())
            g.drawImage(panelFill, lapPanelX, fillY, Graphics.TOP | Graphics.LEFT);
        textY += 4;
        g.setClip(0, 0, 800, 480);

        Font.regular.drawString(Assets.getString(428), lapPanelX + 8, textY, g);
        textY += Font.regular.height + 4;

        int bestTime = Integer.MAX_VALUE;
        int bestIdx = -1;
        // The best lap is looked for only among completed laps, taken from cameraZ and capped at
        // 3. In lap 2 only entries 1 and 0 are checked, so the running timer never counts as best.
        int lap = cameraZ / TrackSegment.lapLength();
        if(lap > 3)
            lap = 3;
        for(; lap-- > 0;)
            if(lapTimes[lap] > 0 && lapTimes[lap] < bestTime)
            {
                bestIdx = lap;
                bestTime = lapTimes[bestIdx];
            }

        for(lap = 0; lap < lapTimes.length; lap++)
        {
            // Emptied here because the empty-time path appends without calling formatTime.
            if(timeBuffer.capacity() > 0)
                timeBuffer.delete(0, timeBuffer.capacity());
            int time = lapTimes[lap] < 0 ? 0 : lapTimes[lap];
            if(time != 0)
                formatTime(time);
            else
                timeBuffer.append(Display2.emptyTimeText);

            Font lapFont = lap == bestIdx ? Font.highlight : Font.regular;
            // Right-aligned in a seven-character column at the screen edge; the best lap uses the
            // highlight font.
            lapFont.drawString(timeBuffer.toString(), 800 - lapFont.charWidth * 7, textY, g);
            textY += lapFont.height + 4;
        }

        g.drawImage(panelCap, lapPanelX, textY, Graphics.TOP | Graphics.LEFT);
        int gaugeTop = textY + capHeight + 8;

        Image mapFrame = Assets.getImage(539);
        g.drawImage(mapFrame, 2, 2, Graphics.TOP | Graphics.LEFT);
        // Touch zones are registered only on the first frame after a reset. The ids are passed as
        // given.
        if(!touchZonesSet)
        {
            Display2.removeTouchZone(38);
            Display2.removeTouchZone(39);
            Display2.addTouchZone(0, 0, 200, 120, 38);
        }

        Image statusImg = Assets.getImage(544 + player.statusIcon);
        // Below gear 1 the pedal layout is shown. Otherwise three button zones split the screen
        // width at 266 and 533, and a fourth covers the status icon.
        if(player.gear < 1)
        {
            Image pedalImg = Assets.getImage(540);
            int pedalY = 476 - pedalImg.getHeight() * 5 / 2;
            g.drawImage(pedalImg, 2 + pedalImg.getWidth(), pedalY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(pedalImg, 798 - (pedalImg.getWidth() << 1), pedalY, Graphics.TOP | Graphics.LEFT);
            if(!touchZonesSet)
                Display2.addTouchBounds(0, pedalY - 2, 800, 480, 130);
        }
        else
        {
            Image leftImg = Assets.getImage(548);
            Image rightImg = Assets.getImage(549);
            Image centerImg = Assets.getImage(541);
            int buttonY = 480 - leftImg.getHeight() * 3 / 2 - 2;
            g.drawImage(leftImg, 2 + rightImg.getWidth(), buttonY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightImg, 798 - (rightImg.getWidth() << 1), buttonY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(centerImg, (800 - centerImg.getWidth()) / 2, 478 - centerImg.getHeight(), Graphics.TOP | Graphics.LEFT);
            if(!touchZonesSet)
            {
                Display2.addTouchBounds(0, buttonY - 2, 266, 480, 128);
                Display2.addTouchBounds(266, buttonY - 2, 533, 480, 131);
                Display2.addTouchBounds(533, buttonY - 2, 800, 480, 129);
                Display2.addTouchZone(533, gaugeTop, 266, statusImg.getHeight(), 132);
            }
        }
        g.drawImage(statusImg, 800 - statusImg.getWidth(), gaugeTop, Graphics.TOP | Graphics.LEFT);
        // Set after the first frame, so later frames only draw.
        touchZonesSet = true;

        Image dmgImg = Assets.getImage(59);
        int gaugeX = 800 - dmgImg.getWidth() - statusImg.getWidth() * 3 / 4;
        int gaugeY = gaugeTop;

        g.drawImage(dmgImg, gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffff80);
        // The needle moves a third of the way to the capped rpm each frame, and never below 102.
        int rpm = player.rpm > 1024 ? 1024 : player.rpm;
        if((needle = ((needle << 1) + rpm) / 3) < 102)
            needle = 102;
        // Maps the needle to an angle: 102 gives 561 + 2560 = 3121, and 1024 gives 5632 + 2560 =
        // 8192.
        int angle = (5632 * needle >> 10) + 2560;
        // The shift by 13 divides by 8192, so the tip lies 36 pixels from the hub at (gaugeX + 64,
        // gaugeY + 72) when the sine or cosine is at 8192.
        int xc = MathUtil.cos(angle) * 36 >> 13;
        int yc = MathUtil.sin(angle) * 36 >> 13;

        int xcOffs = gaugeX + 64;
        int ycOffs = gaugeY + 72;

        // The base points sit a twelfth of the tip offset off the hub, crossways, which gives a
        // thin triangle.
        int xcSide = yc / 12;
        int ycSide = xc / 12;

        Font gaugeFont = Font.gauge;

        // Speeding up eases by a quarter of the gap per frame: from 0 towards 10240 it shows 2560,
        // then 4480. A gap of 4 or less, including any drop in speed, jumps straight to the new
        // value.
        int speedGap = (((Vehicle)player).speed << 1) - displayedSpeed;
        if(speedGap > 4)
            displayedSpeed += speedGap >> 2;
        else
            displayedSpeed = ((Vehicle)player).speed << 1;

        String velStr = Integer.toString(displayedSpeed >> 10);
        gaugeFont.drawString(velStr, gaugeX + 85 - gaugeFont.stringWidth(velStr), gaugeY + 6, g);

        // Gear 0 is shown as N.
        gaugeFont.drawString(player.gear == 0 ? "N" : Integer.toString(player.gear), gaugeX + 72, gaugeY + 91, g);

        g.fillTriangle(xcOffs + xc, ycOffs + yc, xcOffs - xcSide - ycSide, ycOffs + ycSide - xcSide, xcOffs + xcSide - ycSide, ycOffs - ycSide - xcSide);

        Image needleCap = Assets.getImage(60);
        g.drawImage(needleCap, xcOffs - needleCap.getWidth() / 2, ycOffs - needleCap.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        xcOffs = 2 + mapFrame.getWidth();
        ycOffs = 4;

        g.drawImage(minimap, xcOffs, ycOffs, Graphics.TOP | Graphics.LEFT);

        // The marker car is the leader, or the second car when the player leads.
        Vehicle rivalCar = vehicles[0];
        if(vehicles[0] == player && vehicles.length > 1)
            rivalCar = vehicles[1];
        Image topMarker = Assets.getImage(61);
        Image bottomMarker = Assets.getImage(62);
        // The car that is farther ahead blinks, shown whenever bit 0x100 of raceTime is set, about
        // every 256 ms. It is drawn second, so it sits on top of the other marker.
        if(((Vehicle)player).position > rivalCar.position)
        {
            int rivalPoint[] = TrackSegment.minimapPoint(rivalCar.position);
            g.drawImage(topMarker, xcOffs + rivalPoint[0] - topMarker.getWidth() / 2, ycOffs + rivalPoint[1] - topMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            if((raceTime & 0x100) > 0)
            {
                int playerPoint[] = TrackSegment.minimapPoint(((Vehicle)player).position);
                g.drawImage(bottomMarker, xcOffs + playerPoint[0] - bottomMarker.getWidth() / 2, ycOffs + playerPoint[1] - bottomMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            int playerPoint[] = TrackSegment.minimapPoint(((Vehicle)player).position);
            g.drawImage(bottomMarker, xcOffs + playerPoint[0] - bottomMarker.getWidth() / 2, ycOffs + playerPoint[1] - bottomMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            if((raceTime & 0x100) > 0)
            {
                int rivalPoint[] = TrackSegment.minimapPoint(rivalCar.position);
                g.drawImage(topMarker, xcOffs + rivalPoint[0] - topMarker.getWidth() / 2, ycOffs + rivalPoint[1] - topMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Dialogs are drawn last, over everything else.
        drawDialogs(g);
    }

    /**
     * Returns true only for a rear contact or a side edge that crossed during this step. The
     * fallback separations below return false, so they do not count as collisions.
     */
    private static boolean resolveCollision(Vehicle first, Vehicle second)
    {
        // 170 is the along-track length of a car. Farther apart or with no lateral overlap,
        // nothing happens.
        int dist = TrackSegment.delta(first.position, second.position);
        if(dist > 170 || dist < -170)
            return false;
        if(first.left > second.right || first.right < second.left)
            return false;

        // Rear contact, taken from the order of the cars' front and rear ends.
        if(dist > 0 && TrackSegment.delta(first.rear, second.front) >= 0)
        {
            int velDelta = first.speed - second.speed;
            // The car at the back loses two thirds of the speed difference and the other gains
            // half. With a difference of 30, that is 20 and 15.
            first.speed -= (velDelta << 1) / 3;
            second.speed += velDelta / 2;

            // Moves second on by the overlap: with dist 100 it moves 70, so the centres end 170
            // apart.
            second.position += (170 - dist);
            return true;
        }
        if(dist < 0 && TrackSegment.delta(second.rear, first.front) >= 0)
        {
            int velDelta = second.speed - first.speed;

            second.speed -= (velDelta << 1) / 3;
            first.speed += velDelta / 2;

            first.position += (dist + 170);
            return true;
        }

        // First's right edge has just crossed second's left edge, having been clear of it on the
        // previous step, so first came from the left.
        if(first.right > second.left && first.prevRight <= second.prevLeft)
        {
            int avgSpeed = (first.lateralSpeed + second.lateralSpeed) / 2;
            first.lateralSpeed = avgSpeed;
            second.lateralSpeed = avgSpeed;

            // Order matters: first's new force is computed first, and second's is then built from
            // first's new value.
            first.sideForce = second.sideForce - (second.left - second.prevLeft) / 2;
            second.sideForce = first.sideForce + (first.right - first.prevRight) / 2;

            first.lateral -= first.right - second.left;
            second.lateral += first.right - second.left;

            // The second argument tells each car whether it was behind the other.
            first.sideHit(true, first.position < second.position);
            second.sideHit(false, second.position < first.position);

            return true;
        }

        // The same handling as above, with second coming from the left.
        if(second.right > first.left && second.prevRight <= first.prevLeft)
        {
            int avgSpeed = (first.lateralSpeed + second.lateralSpeed) / 2;
            first.lateralSpeed = avgSpeed;
            second.lateralSpeed = avgSpeed;

            second.sideForce = first.sideForce - (first.left - first.prevLeft) / 2;
            first.sideForce = second.sideForce + (second.right - second.prevRight) / 2;

            first.lateral += second.right - first.left;
            second.lateral -= second.right - first.left;

            first.sideHit(false, first.position < second.position);
            second.sideHit(true, second.position < first.position);

            return true;
        }

        // No edge crossed this step, so the cars are separated along whichever axis overlaps less.
        // absDist holds |dist|.
        int absDist = dist > 0 ? dist : -dist, latDist;
        if(first.lateral > second.lateral)
            latDist = first.lateral - second.lateral;
        else
            latDist = second.lateral - first.lateral;

        if(absDist > latDist)
        {
            if(dist > 0)
                second.position += (170 - dist);
            else
                first.position += (dist + 170);

            return false;
        }

        // Sets the cars 198 apart laterally, either side of their midpoint. Lateral 50 and 10 give
        // a midpoint of 30, so they become 129 and -69.
        int mid = (first.lateral + second.lateral) / 2;
        if(first.lateral > second.lateral)
        {
            second.lateral = mid - 99;
            first.lateral = mid + 99;

            first.push(false, first.position < second.position);
            second.push(true, second.position < first.position);
        }
        else
        {
            first.lateral = mid - 99;
            second.lateral = mid + 99;

            first.push(true, first.position < second.position);
            second.push(false, second.position < first.position);
        }
        return false;
    }

    /**
     * Sets the camera height used by every projection in render and rebuilds depthTable for it.
     * render calls this each frame with 256 minus the horizon offsets.
     */
    private static void initProjection(int height)
    {
        cameraHeight = height;
        nearDistance = 73;
        for(int row = 240; row > -240; row--)
        {
            if(row <= 3)
            {
                // Rows up to 3 get 1024 * (5 - row), for example 2048 at row = 3 and 5120 at row = 0.
                // Rows below hold the depth step between row and row + 1; with cameraHeight 256, row
                // = 4 gives 40960/4 - 40960/5 = 2048.
                depthTable[row + 240] = 1024 * (5 - row);
            }
            else
            {
                // Rows above 3 store the difference in depth between this row and the next one
                // down.
                depthTable[row + 240] = cameraHeight * 160 / row - cameraHeight * 160 / (row + 1);
            }
        }
    }

    /**
     * The format is mm'ss"cc in the shared buffer timeBuffer; for example, 83450 gives 01'23"45. The same
     * buffer is returned and cleared on each call, so callers copy it before calling again.
     */
    public static StringBuffer formatTime(int millis)
    {
        // StringBuffer.delete clamps the end to the length, so this empties timeBuffer.
        if(timeBuffer.capacity() > 0)
            timeBuffer.delete(0, timeBuffer.capacity());
        // Minutes are not capped, so 100 minutes or more adds an extra digit: 6000000 ms gives
        // 100'00"00.
        int minutes = (millis / 60000);
        int minTens = minutes / 10;
        int minOnes = minutes % 10;
        int seconds = ((millis % 60000) / 1000);
        int secTens = seconds / 10;
        int secOnes = seconds % 10;
        int centis = ((millis % 1000) / 10);
        int centiTens = centis / 10;
        int centiOnes = centis % 10;
        timeBuffer.append(minTens);
        timeBuffer.append(minOnes);
        timeBuffer.append('\'');
        timeBuffer.append(secTens);
        timeBuffer.append(secOnes);
        timeBuffer.append('"');
        timeBuffer.append(centiTens);
        timeBuffer.append(centiOnes);
        return timeBuffer;
    }

    /**
     * Called after a pause, so the next frame's deltaT leaves out the paused time and touch zones
     * are registered again.
     */
    public static void restartClock()
    {
        touchZonesSet = false;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Needs the player, rivals and dialogQueue created by startRace. Both clocks start at -8000,
     * which gives an eight-second countdown with cues at -6000, -4000, -2000 and 0.
     */
    public static void resetRace()
    {
        collisions = 0;
        score = 0;
        finishTimer = 0;
        raceTime = -8000;
        lastFrameTime = System.currentTimeMillis();
        simulatedTime = -8000;
        player.reset();
        needle = 0;
        displayedSpeed = 0;
        player.setState(1);

        for(int i = 0; i < 4; i++)
        {
            // Slots 0 to 3 get 1024, 1536, 2048 and 2560 as the first value, with the second
            // alternating -512 and 512.
            rivals[i].setStart((i + 2) * 512, (i & 1) > 0 ? 512
                    : -512);
            rivals[i].setState(1);
        }

        // Dropping queued dialogs keeps old cues from showing over the new countdown.
        dialogQueue.removeAllElements();

        lapTimes[0] = lapTimes[1] = lapTimes[2] = 0;

        horizonShift = 0;

        touchZonesSet = false;

        // The segment cursor goes back to segment 0. render then steps it forward to the camera's
        // position on the next frame.
        segmentStart = 0;
        segmentIndex = 0;
        currentSegment = TrackSegment.get(0);
        segmentEnd = segmentStart + currentSegment.length;
        skyScroll = 0;
    }

    /**
     * Always adds two entries, the content then its timing, which is the pairing drawDialogs
     * reads.
     */
    private static void queueDialog(Image images[], int start, int duration)
    {
        dialogQueue.addElement(images);
        dialogQueue.addElement(new int[]{start, duration, 0});
    }

    /**
     * Only the head of the queue is drawn, so at most one dialog shows per frame. The start time
     * is used only to work out expiry, so a dialog shows from the moment it is queued.
     */
    private static void drawDialogs(Graphics g)
    {
        for(; dialogQueue.size() > 0;)
        {
            Object queuedDialog = dialogQueue.elementAt(0);
            int[] timing = (int[])dialogQueue.elementAt(1);
            // A pair expires once start + duration is behind raceTime. For example, the cue queued
            // at -6000 for 1500 ms is removed after -4500.
            if(timing[0] + timing[1] < raceTime)
            {
                dialogQueue.removeElementAt(0);
                dialogQueue.removeElementAt(0);
                continue;
            }
            // Text is centred on screen using Font.dialog.
            if(queuedDialog instanceof String)
            {
                String text = (String)queuedDialog;
                Font font;
                int x = 800 - (font = Font.dialog).stringWidth(text) >> 1;
                font.drawString(text, x, (480 - font.height) >> 1, g);
                break;
            }
            if(queuedDialog instanceof Image)
            {
                Image dialogImage = (Image)queuedDialog;
                g.drawImage(dialogImage, (800 - dialogImage.getWidth()) / 2, (480 - dialogImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Each image in the array is centred, and later images are drawn over earlier ones.
            if(queuedDialog instanceof Image[])
            {
                Image[] images = (Image[])queuedDialog;
                for(int i = 0; i < images.length; i++)
                    g.drawImage(images[i], (800 - images[i].getWidth()) / 2, (480 - images[i].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                break;
            }
            // Content of any other type draws nothing and stays queued until it expires.
            break;
        }
    }

    // vertical five-tap box blur over rows of the given width
    private static int[] blurPixels(int src[], int width)
    {
        // Neighbour indices wrap modulo the array length, so the top two rows mix with the bottom
        // two. The result is a new opaque array and src is not changed.
        int count = src.length;
        // Each output channel is the mean of five values in one column, truncated: 10, 20, 30, 40
        // and 50 give 150 / 5 = 30.
        int dst[] = new int[count];
        // For each column, idx starts at the last row (count - width + x) and steps up one row at
        // a time down to x, so every index is written once.
        for(int x = width; x-- > 0;)
            for(int idx = count + x; (idx -= width) >= 0;)
            {
                int r = src[idx] >> 16 & 0xff;
                int g = src[idx] >> 8 & 0xff;
                int b = src[idx] & 0xff;

                int up2 = (idx - (width << 1) + count) % count;
                r += src[up2] >> 16 & 0xff;
                g += src[up2] >> 8 & 0xff;
                b += src[up2] & 0xff;

                int up1 = (idx - width + count) % count;
                r += src[up1] >> 16 & 0xff;
                g += src[up1] >> 8 & 0xff;
                b += src[up1] & 0xff;

                int down1 = (idx + width) % count;
                r += src[down1] >> 16 & 0xff;
                g += src[down1] >> 8 & 0xff;
                b += src[down1] & 0xff;

                int down2 = (idx + (width << 1)) % count;
                r += src[down2] >> 16 & 0xff;
                g += src[down2] >> 8 & 0xff;
                b += src[down2] & 0xff;

                // Forcing the top byte to 0xff makes every output pixel fully opaque, whatever
                // alpha the source had.
                dst[idx] = 0xff000000 | (r / 5 << 16) | (g / 5 << 8) | (b / 5);
            }

        return dst;
    }
}
