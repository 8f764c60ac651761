import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene implements AudioControl
{
    public static int collisions;
    public static int score;
    public static int finishTimer;

    private static long lastFrameTime;
    private static int simulatedTime;
    public static int raceTime;
    public static int[] lapTimes = new int[3];
    public static int totalTime;
    private static Vector dialogQueue;

    private static Image minimap;
    private static int needle;
    private static int displayedSpeed;
    private static StringBuffer s = new StringBuffer(8);
    public static boolean touchZonesSet;
    public static PlayerCar player;
    private static RivalCar[] rivals;
    private static Vehicle[] vehicles;
    private static int[] startOffsets;

    public static int[] carTuning;

    public static int[][] rivalPresets =
            {{1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0},
                    {904, 7, 0},
                    {472, -8, -24},
                    {256, 0, 0},
                    {128, 0, 0},
                    {0, 0, 0},
                    {0, -232, -40}, {0, -224, -184},
                    {0, -240, 16}};
    private static int[] presetShift =
            {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};

    private static int cameraZ;
    private static int cameraX;
    public static int horizonShift;
    public static int horizonKick;
    public static int cameraHeight;
    public static int nearDistance;

    private static int skylineMarkId;
    private static int skylineId;
    private static int towSeg;

    public static int crestY;
    public static int crestZ;

    private static int[] depthTable;
    private static int[] stripBuffer;
    private static int[] mapPixels;
    private static int[] mapMask;
    private static int mapWidth;
    private static int mapHeight;

    public static int rank;

    private static Image roadTexture = null;
    private static Image image = null;
    private static int segmentIndex = 0;
    private static int segmentStart = 0;

    private static TrackSegment currentSegment;
    private static int segmentEnd;
    private static int skyScroll;

    private static Image createTintedImage(int j, int iV)
    {
        for(int h = j; h-- > 0;)
        {
            // Each pixel of the one-row strip is the base colour with nextRandom() % 28 added to
            // red and % 24 to green and blue. Display2.rgbBuffer must hold at least j ints.
            int intV = (iV >> 16) + MathUtil.nextRandom() % 28;
            int i = ((iV >> 8) & 0xFF) + MathUtil.nextRandom() % 24;
            int l = (iV & 0xFF) + MathUtil.nextRandom() % 24;
            Display2.rgbBuffer[h] = (intV << 16) | (i << 8) | l;
        }

        return Image.createRGBImage(Display2.rgbBuffer, j, 1, false);
    }

    public static void initTables()
    {
        carTuning = new int[Vehicle.models.length];
        stripBuffer = new int[170];
        // Index row + 240 covers the rows -239..240.
        depthTable = new int[481];
        initProjection(256);

        startOffsets = new int[4];
        // This gives -10920, -8190, 0 and 2730; the line below lifts slot 3 to 5460.
        for(int i = 4; i-- > 0; )
            startOffsets[i] = (i - 2) * 2730 + 5460 * ((i << 1) / 4 - 1);
        startOffsets[3] += 2730;
    }

    public static void startRace(int trackIndex, int carIndex, int startOffset, int level)
    {
        try
        {
            collisions = 0;
            score = 0;
            finishTimer = 0;

            Assets.loadPending();

            Display2.loadProgress++;
            // Each font sits in its own try, so one that fails to load leaves the others in place.
            // Its asset is released either way.
            try
            {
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
                DataInputStream iI = new DataInputStream(new ByteArrayInputStream(Assets.getData(0)));
                Font.small = Font.load(16, iI, -3, false, 0, 0xffffff);
                iI.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(0, 3);
            try
            {
                DataInputStream iI = new DataInputStream(new ByteArrayInputStream(Assets.getData(1)));
                Font.accent = Font.load(20, iI, -2, false, 0, 0xff0040);
                iI.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(1, 3);
            try
            {
                DataInputStream iI = new DataInputStream(new ByteArrayInputStream(Assets.getData(2)));
                Font.regular = Font.load(20, iI, -1, false, 0, 0xffffff);
                // A ByteArrayInputStream resets to its start, so the same font data is parsed
                // again in the highlight colour.
                iI.reset();
                Font.highlight = Font.load(20, iI, -1, false, 0, 0xff0040);
                iI.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(2, 3);
            try
            {
                DataInputStream iI = new DataInputStream(new ByteArrayInputStream(Assets.getData(3)));
                Font.gauge = Font.load(10, iI, 0, false, 0, 0xff2020);
                iI.close();
            }
            catch(Exception exception)
            {
            }
            Assets.release(3, 3);

            dialogQueue = new Vector();

            Display2.prepare();

            Display2.loadProgress++;

            Assets.requestGroup(655417, 2);
            Assets.loadPending();
            Display2.loadProgress++;

            PlayerCar.loadResources();

            Display2.loadProgress++;

            loadTrackSegments(Assets.getString(Display2.tracks[trackIndex][0]), Display2.tracks[trackIndex][2]);

            Display2.loadProgress++;

            Sprite2.init();
            Display2.loadProgress++;
            TrackSegment.init();
            Display2.loadProgress++;
            Decor.init();
            Display2.loadProgress++;

            rivals = new RivalCar[4];

            // Levels below 2 pick car models 9..14, level 2 picks 3..8, and level 3 and up pick
            // 0..2.
            int f2_min = 0, f2_max = 2;
            if(level < 2)
            {
                f2_min = 9;
                f2_max = 14;
            }
            else if(level < 3)
            {
                f2_min = 3;
                f2_max = 8;
            }

            int f2 = MathUtil.nextRandom() % rivalPresets.length;
            for(int i = 0, f1; i < 2; i++)
            {
                // The step is (11 << 1) / 4 = 5 through the 11 presets. presetShift then moves
                // indices 0, 1, 4 and 5 to 2, 3, 7 and 8, so the result stays inside rivalPresets.
                f2 = (f2 + (rivalPresets.length << 1) / 4) % rivalPresets.length;

                f2 += presetShift[f2];

                int carIdx = MathUtil.nextRandom() % (f2_max - f2_min + 1) + f2_min;

                rivals[i] = new RivalCar(carIdx, startOffset + startOffsets[i], f2);

                Display2.loadProgress++;
                // Rivals come in pairs sharing car and preset: 0 with 3, and 1 with 2. f1 = 3 - i
                // never equals i for i = 0 or 1.
                if((f1 = 3 - i) != i)
                    rivals[f1] = rivals[i].copyAt(startOffset + startOffsets[f1]);
                Display2.loadProgress++;
            }

            player = new PlayerCar(carIndex, carTuning[carIndex]);

            Display2.loadProgress++;

            vehicles = new Vehicle[rivals.length + 1];
            for(int i = rivals.length; i-- > 0; )
                vehicles[i] = rivals[i];
            vehicles[rivals.length] = player;

            // With cameraHeight 256: 256 * 160 / 240 = 170 and 163840 / 170 = 963, so the rows are
            // (963 + 481) << 1 = 2888 px wide. Render copies up to 803 columns from an offset
            // below a quarter of this width. Both images get the same width, because render reads
            // either one with roadTexture's size.
            final int curViewWidth = (163840 / (cameraHeight * 160 / 240));
            roadTexture = createTintedImage((curViewWidth + (curViewWidth >> 1)) << 1, 0x253030);
            image = createTintedImage((curViewWidth + (curViewWidth >> 1)) << 1, 0x121818);

            resetRace();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * The track file is all ints. It starts with the segment count. Each segment has length,
     * curve, slope, backdrop (-1 for none), backdrop y, and left, right and gate colours. Then
     * comes a point count with x,y pairs, a decor count with three ints and a Decor record each,
     * and a sprite count with seven ints each plus an eighth when the second is -1. The file ends
     * with the map image id and the skyline mark, skyline and tow ids.
     */
    private static void loadTrackSegments(String s, int aftName)
    {
        int mapRes = -1;
        try
        {
            DataInputStream iI = new DataInputStream(s.getClass().getResourceAsStream(s));
            int j = iI.readInt();
            for(; j-- > 0;)
            {
                int length = iI.readInt();
                int curve = iI.readInt();
                int slope = iI.readInt();
                int backdrop = iI.readInt();
                int backdropY = iI.readInt();
                int leftColor = iI.readInt();
                int rightColor = iI.readInt();
                int gateColor = iI.readInt();

                TrackSegment trackseg;
                TrackSegment.add(trackseg = new TrackSegment(length, curve, slope));
                if(backdrop != -1)
                    trackseg.setBackdrop(backdrop, backdropY);
                trackseg.setColors(leftColor, rightColor);

                trackseg.setGateColor(gateColor);

                for(int j4 = iI.readInt(); j4-- > 0;)
                    trackseg.addPoint(iI.readInt(), iI.readInt());

                for(int k4 = iI.readInt(); k4-- > 0;)
                {
                    int l4 = iI.readInt();
                    int l10 = iI.readInt();
                    int i16 = iI.readInt();
                    Decor obstacle = new Decor();
                    obstacle.read(iI);
                    trackseg.addDecor(l4, obstacle, l10, i16);
                }
                for(int j8 = iI.readInt(); j8-- > 0;)
                {
                    int i5 = iI.readInt();
                    int m10 = iI.readInt();
                    int j16 = iI.readInt();
                    int cw = iI.readInt();
                    int l16 = iI.readInt();
                    int i17 = iI.readInt();
                    int j12 = iI.readInt();
                    if(m10 == -1)
                    {
                        int m11 = 0;
                        int k13 = iI.readInt();
                        trackseg.addSprite(new Sprite2(i5, m10, j16, cw,
                                                       l16, i17, j12, k13));
                    }
                    else
                        trackseg.addSprite(new Sprite2(i5, m10, j16, cw,
                                                       l16, i17, j12));
                }
            }
            // mapRes stays -1 if reading stops before here. The mask at mapRes + 1 is read with
            // the map's width as stride, so both images must be the same size.
            mapRes = iI.readInt();

            skylineMarkId = iI.readInt();
            skylineId = iI.readInt();
            towSeg = iI.readInt();
            iI.close();
        }
        catch(Exception exception1)
        {
        }

        // Each stage has its own try, so a failure in one does not stop the ones after it.
        try
        {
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
            Assets.request(towSeg, 2);
            Assets.loadPending();
            Display2.loadProgress++;
        }
        catch(Exception exception)
        {
        }
        try
        {
            minimap = TrackSegment.getMinimap(aftName);
            Display2.loadProgress++;
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * This releases the skyline ids read from the track file, so it must run before another track
     * load overwrites them.
     */
    public static void releaseAssets()
    {
        roadTexture = null;
        image = null;
        dialogQueue = null;
        minimap = null;

        Assets.release(skylineMarkId, 3);
        Assets.release(skylineId, 3);
        Assets.release(towSeg, 3);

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

    public static void steerPlayer(int j2)
    {
        player.steer(j2);
    }

    public static void render(Graphics g)
    {
        final long curMillis = System.currentTimeMillis();
        int deltaT = (int)(curMillis - lastFrameTime);
        lastFrameTime = curMillis;

        // Pending event 0 ends the race at once. The player jumps to the end of lap 3, and each
        // lap gets an estimate from lap length and maxSpeed, shifted by nextRandom() % (base / 16)
        // - base / 32 and truncated to 10 ms.
        if(Display2.pendingEvents[0])
        {
            ((Vehicle)player).position = TrackSegment.lapLength() * 3;
            // This local score shadows the field and only holds the base lap estimate.
            int score = ((TrackSegment.lapLength() * 1000) / 60300);
            score = score * 1000 / ((player.maxSpeed << 1) * 9 / 10240 * 1000 / 60 / 60);

            lapTimes[0] = score + (MathUtil.nextRandom() % (score / 16) - score / 32);
            lapTimes[0] -= lapTimes[0] % 10;
            lapTimes[1] = score + (MathUtil.nextRandom() % (score / 16) - score / 32);
            lapTimes[1] -= lapTimes[1] % 10;
            lapTimes[2] = score + (MathUtil.nextRandom() % (score / 16) - score / 32);
            lapTimes[2] -= lapTimes[2] % 10;

            Display2.pendingEvents[0] = false;
        }

        // Simulate at most one second per frame, about 32 steps of 31 ms, so a stall does not turn
        // into a long catch-up burst.
        if(deltaT > 1000)
            deltaT = 1000;
        simulatedTime += deltaT;
        // Fixed 31 ms steps: raceTime trails simulatedTime and catches up in whole steps. Because
        // it moves by exactly 31, each countdown threshold test below is true on one step only.
        while(raceTime < simulatedTime)
        {
            // order vehicles by distance, leader first
            int l2 = vehicles.length;
            int l11, i17;
            // Swap sort on position, descending, so a car's index + 1 is its race position. Render
            // uses that for the rank and to draw the rivals far to near.
            for(; l2-- > 0;)
                for(l11 = l2; l11-- > 0;)
                    if(vehicles[l2].position > vehicles[l11].position)
                    {
                        Vehicle p1 = vehicles[l11];
                        vehicles[l11] = vehicles[l2];
                        vehicles[l2] = p1;
                    }

            player.update();

            for(i17 = 0; i17 < vehicles.length; i17++)
            {
                if(vehicles[i17] != player)
                {
                    RivalCar rival = (RivalCar)vehicles[i17];
                    Vehicle p2 = null;
                    // Each rival gets the vehicle directly ahead of it (null for the leader) as
                    // well as the player.
                    p2 = i17 > 0 ? vehicles[i17 - 1] : null;
                    rival.update(p2, player);
                }
            }
            // Only player contacts vibrate and count toward collisions; rival pairs are resolved
            // silently below.
            for(int k17 = 4; k17-- > 0;)
                if(resolveCollision(player, rivals[k17]))
                {
                    SoundManager.vibrate2(200);
                    collisions++;
                }

            for(int j17 = rivals.length; j17-- > 1;)
                for(int k11 = j17; k11-- > 0;)
                    resolveCollision(rivals[j17], rivals[k11]);

            // Pitch becomes a horizon shift clamped to -128..64 and eased in at a quarter per
            // step, as (3 * old + new) >> 2.
            l11 = player.pitch >> 8;
            if(l11 > 64)
                l11 = 64;
            if(l11 < -128)
                l11 = -128;
            horizonShift = horizonShift * 3 + l11 >> 2;

            // While a kick is active the shift snaps to the pitch. The kick decays by 7/8 per step
            // and always reaches 0, since x * 7 >> 3 < x for positive x (8, 7, 6, ..., 1, 0).
            if(horizonKick > 0)
                horizonShift = l11;
            horizonKick = horizonKick * 7 >> 3;
            // This is the lap index. A position between -lapLength and 0 also gives 0, because
            // integer division truncates toward zero, so lapTimes[0] can be negative during the
            // countdown.
            int j21 = ((Vehicle)player).position / TrackSegment.lapLength();

            if(j21 >= 0)
            {
                if(j21 < 3)
                {
                    // A lap time still at 0 means the lap was just entered, so the lap 2 and lap 3
                    // sounds play once each.
                    if(lapTimes[j21] == 0)
                    {
                        if(j21 == 1)
                        {
                            SoundManager.playSound(1, false);
                        }
                        else if(j21 == 2)
                        {
                            SoundManager.playSound(2, false);
                        }
                    }

                    // The lap time is the race clock truncated to 10 ms minus all earlier laps,
                    // rewritten every step until the lap ends. For example, raceTime 75438 with
                    // earlier laps of 36010 and 37200 gives 2220.
                    lapTimes[j21] = raceTime - raceTime % 10;
                    int k21 = j21;
                    for(; k21-- > 0;)
                        lapTimes[j21] -= lapTimes[k21];
                }
                else if(player.getState() != 3)
                {
                    // This branch runs on the first step past lap 3 only: state 3 keeps it from
                    // repeating, and later steps just advance finishTimer.
                    queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(189)}, raceTime, 3000);

                    player.setState(3);
                    rank = 0;
                    for(int l21 = vehicles.length; l21-- > 0;)
                        if(vehicles[l21] == player)
                        {
                            rank = l21;
                            break;
                        }

                    rank++;
                    if(rank == 1)
                        MenuScreen.initLargeStars();
                    totalTime = 0;
                    for(int i22 = 0; i22 < lapTimes.length; i22++)
                        totalTime += lapTimes[i22];

                    Display2.onRaceFinished();
                }
                else
                {
                    // finishTimer follows simulated time, and 3000 ms after the finish the race is
                    // left below.
                    finishTimer += 31;
                }
            }
            // The countdown runs from -8000, with cues at -6000, -4000 and -2000. At 0 every car
            // is set to state 2.
            if(raceTime < 0 && raceTime + 31 >= 0)
            {
                queueDialog(new Image[]{Assets.getImage(190), Assets.getImage(188)}, 0, 2000);

                SoundManager.playSound(6, false);
                SoundManager.enqueueSound(15, true);

                player.setState(2);
                for(int i22 = 4; i22-- > 0;)
                    rivals[i22].setState(2);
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

        if(finishTimer > 3000)
        {
            finishTimer = 0;
            Display2.leaveRace();
            return;
        }

        // The camera sits two near distances behind the player: 146 units at nearDistance 73.
        cameraZ = ((Vehicle)player).position - (nearDistance << 1);
        cameraX = player.lateral;

        // The projection is rebuilt every frame, so pitch and kick move the horizon: cameraHeight
        // = 256 - horizonShift - horizonKick.
        initProjection(256 - horizonShift - horizonKick);

        // Advance until the current segment contains the near plane, adding the sky scroll each
        // finished segment contributes. The index wraps modulo count for later laps.
        while(nearDistance + cameraZ > segmentEnd)
        {
            skyScroll -= ((currentSegment.curve * 800 >> 10) * currentSegment.length >> 3) / 8192;
            segmentStart += currentSegment.length;
            currentSegment = TrackSegment.get(segmentIndex = (segmentIndex + 1) % TrackSegment.count());
            segmentEnd = segmentStart + currentSegment.length;
        }

        int scroll = skyScroll - ((currentSegment.curve * 800 >> 10) * (nearDistance + cameraZ - segmentStart) >> 3) / 8192;

        int slopeX = 0;
        int offsetX = 0;
        // This is the road height under the near plane. Every strip subtracts it, so the camera
        // stays cameraHeight above the road it is on.
        int baseHeight = currentSegment.slope * (8192 - MathUtil.cos(4096 * (nearDistance + cameraZ - segmentStart) / currentSegment.length) >> 3) >> 11;
        int heightSum = 0;
        TrackSegment segment = currentSegment;
        int segIndex = segmentIndex;
        int segStart = segmentStart;
        int segEnd = segmentEnd;
        int lateralSum = 0;
        int stripStart = nearDistance;
        int stripIndex = (stripStart + cameraZ) / 512;
        int depth = (stripIndex + 1 << 9) - cameraZ;

        // each strip stores: depth, scale, x, screen x, y, screen y,
        // segment index, segment start, strip index, drift, min screen y
        int pos = 0;
        // Each strip is 11 ints: the fixed near strip plus at most eight more, 512 apart, while
        // depth stays below 4096. The first of those is always more than 73 ahead, so at most 99
        // of the 170 ints are used.
        int[] strips = stripBuffer;
        strips[pos++] = nearDistance;
        int scale = strips[pos++] = 163840 / nearDistance;
        int firstY = cameraHeight - ((segment.slope * (8192 - MathUtil.cos(4096 * (nearDistance + cameraZ - segStart) / segment.length)) >> 14) - baseHeight);
        int minY = 480;
        strips[pos++] = -cameraX;
        // The screen is 800x480, so projected offsets are added to the centre 400, 240.
        strips[pos++] = (-cameraX * scale >> 10) + 400;
        strips[pos++] = firstY;
        strips[pos++] = (firstY * scale >> 10) + 240;
        strips[pos++] = segIndex;
        strips[pos++] = segStart;
        strips[pos++] = stripIndex;
        strips[pos++] = 0;
        strips[pos++] = 480;

        int prevY = 480;
        crestY = 480;
        crestZ = 8192;
        while(depth < 4096)
        {
            // Step over every segment boundary before this strip. The passed segment's bend goes
            // into offsetX/slopeX and its full slope into heightSum, so the next segment continues
            // from where this one ended.
            for(; depth + cameraZ > segEnd && depth < 4096; segEnd = segStart + segment.length)
            {
                int d = segEnd - stripStart - cameraZ;
                offsetX += (segment.curve * (8192 - MathUtil.cos(d << 11 >> 13)) >> 13) + (d * slopeX >> 10);
                slopeX += (MathUtil.sin(d << 11 >> 13) >> 3) * segment.curve << 1 >> 13;
                stripStart = segEnd - cameraZ;
                heightSum += segment.slope;
                lateralSum -= ((segment.curve << 11 >> 10) * d >> 3) / 8192;
                segStart += segment.length;
                segment = TrackSegment.get(segIndex = (segIndex + 1) % TrackSegment.count());
            }
            int d = depth - stripStart;
            int roadX = offsetX + (segment.curve * (8192 - MathUtil.cos(d << 11 >> 13)) >> 13) + (d * slopeX >> 10);
            int roadY = cameraHeight - ((segment.slope * (8192 - MathUtil.cos(4096 * (depth + cameraZ - segStart) / segment.length)) >> 14) - baseHeight + heightSum);
            int drift = lateralSum - ((segment.curve << 11 >> 10) * d >> 3) / 8192;

            strips[pos++] = depth;
            // 163840 / depth is the projection scale in 1/1024 units: depth 160 gives 1024 (1:1),
            // 512 gives 320, and nearDistance 73 gives 2244. depth is always above 73 here, so the
            // division never sees zero.
            int stripScale = strips[pos++] = 163840 / depth;
            strips[pos++] = roadX - cameraX;
            strips[pos++] = ((roadX - cameraX) * stripScale >> 10) + 400;
            strips[pos++] = roadY;
            int screenY = strips[pos++] = (roadY * stripScale >> 10) + 240;
            // The crest is the first strip that projects lower than the one before it, where the
            // road beyond drops behind a rise. 8192 means "none yet", a depth the loop never
            // reaches.
            if(prevY < screenY && crestZ == 8192)
            {
                crestY = screenY;
                crestZ = depth;
            }
            // minY is the highest screen row reached so far. It is stored per strip and handed to
            // the draws for that strip.
            if(screenY < minY)
                minY = screenY;
            strips[pos++] = segIndex;
            strips[pos++] = segStart;
            strips[pos++] = stripIndex;
            strips[pos++] = drift;
            strips[pos++] = minY;
            stripIndex++;
            depth += 512;
            prevY = screenY;
        }

        int backdrop = currentSegment.backdrop;
        int backdropY = currentSegment.backdropY;
        // The sky is clipped 5 px below the highest road row so it meets the far road with no gap.
        int skyClip = minY + 5;

        int skyOffset;
        if(scroll < 0)
            skyOffset = scroll % 3200 + 3200;
        else
            skyOffset = scroll % 3200;

        g.setClip(0, 0, 800, 480);

        int bgX = skyOffset;
        boolean alternate = false;
        Image skylineImage = Assets.getImage(skylineId);
        Image towImage = Assets.getImage(towSeg);
        Image markImage = Assets.getImage(skylineMarkId);
        // Walk left until bgX is at or past 0, so the forward pass starts off-screen. The mark
        // image is drawn only where bgX lands exactly on skyOffset or skyOffset - 3200, so the
        // widths stepped here must line up with those positions.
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
        while(bgX < 800)
        {
            if(bgX != skyOffset && bgX != skyOffset - 3200)
            {
                g.drawImage(alternate ? skylineImage : towImage, bgX, 0, 20);
                bgX += alternate ? skylineImage.getWidth() : towImage.getWidth();
                alternate = !alternate;
                continue;
            }
            g.drawImage(markImage, bgX, 0, 20);
            bgX += markImage.getWidth();
        }

        if(backdrop != -1)
        {
            // The backdrop is still under the sky clip. Its first tile is pulled to x <= 0 so the
            // tiling covers the left edge.
            Image backdropImage = Assets.getImage(backdrop);
            int l6;
            if((l6 = skyOffset % backdropImage.getWidth()) > 0)
                l6 -= backdropImage.getWidth();
            for(; l6 < 800; l6 += backdropImage.getWidth())
                g.drawImage(backdropImage, l6, backdropY, 20);
        }

        // read back the farthest strip, then walk towards the camera
        pos -= 3;
        // pos ended just past the last strip (11 ints each). Stepping back 3, 2, 1, 2, 2, 1 picks
        // that strip's strip index, segment index, screen y, screen x, scale and depth, and leaves
        // pos at its first slot. The loop below then reads the next nearer strip with --pos.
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
        // Objects are scanned from the end of the segment's list as strips come nearer. The index
        // carries over between strips of one segment and is reset when the segment changes.
        int objectIndex = TrackSegment.get(segIndex).getObjects().size() - 1;

        g.setClip(0, 0, 800, 480);

        // The gate is drawn at most once: only if the farthest segment reached has a gate colour,
        // and then at the farthest strip whose segment has one.
        boolean gatePending = segment.gateColor != 0;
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
            int rowY = farScreenY;
            int bottom = nearScreenY;
            // Road rows are drawn only when the far edge is above the near one, so a strip hidden
            // behind a crest draws none. Width and centre are stepped per row in 1/1024 px.
            if(rowY < bottom)
            {
                int widthDelta = nearWidth - farWidth;
                int xDelta = nearScreenX - farScreenX;
                int rows = bottom - rowY;
                int roadWidth = farWidth << 10;
                int center = farScreenX << 10;
                int widthStep = (widthDelta << 10) / rows;
                int centerStep = (xDelta << 10) / rows;
                // Clipping after the steps are computed keeps the slope taken from the unclipped
                // rows.
                if(bottom > 480)
                    bottom = 480;
                while(rowY++ < bottom)
                {
                    int cx = center >> 10;
                    int left = cx - (roadWidth >> 11);
                    int width = roadWidth >> 10;
                    int right = left + width;
                    int line;
                    // Edge lines are width / 128 px thick, and at least 1.
                    if((line = roadWidth >> 17) == 0)
                        line = 1;

                    if(left > 0)
                    {
                        g.setColor(farSegment.leftColor);
                        g.fillRect(0, rowY, left, 1);

                        // A side colour of exactly -205450 also gets a 0x4040ff fill beyond one
                        // road width from the edge.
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

                    // A random source offset below a quarter of the texture width varies the
                    // surface per row. Up to 803 columns are copied, starting 3 px left of the
                    // edge.
                    int xRndTmp = MathUtil.nextRandom() % roadTexture.getWidth() / 4;
                    int xRndFrom = left;
                    int xRndW = width > 800 ? 800 : width;
                    if(xRndFrom < 0)
                    {
                        xRndW = right + 3;
                        xRndFrom = 0;
                    }
                    if(xRndW > 800)
                        xRndW = 803;
                    g.drawRegion(shaded ? image : roadTexture, xRndTmp, 0, xRndW, roadTexture.getHeight(), 0, xRndFrom - 3, rowY, 0);

                    g.setColor(0xffffff);
                    g.fillRect(left, rowY, line, 1);
                    g.fillRect(right - line, rowY, line, 1);

                    // Lane lines at a quarter width either side of centre appear only on odd
                    // strips, giving dashes 512 units long.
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

            if(gatePending && nearSegment.gateColor != 0)
            {
                g.setColor(nearSegment.gateColor);
                // The gate is 3 * scale wide and scale tall, using the far strip's scale, centred
                // on the near strip.
                g.fillRect(nearScreenX - farScale * 1536 / 1024, nearScreenY - farScale, farScale * 3072 / 1024 + 2, farScale + 2);
                g.setClip(0, 0, 800, 480);
                gatePending = false;
            }

            Vector s10;
            if((s10 = nearSegment.getObjects()) != null)
            {
                if(nearSegIndex != farSegIndex)
                    objectIndex = s10.size() - 1;

                // The scan stops at the first object nearer than this strip, leaving it for the
                // next one, which relies on objects being stored in order of offset.
                for(; objectIndex >= 0; objectIndex--)
                {
                    Object obstacle = s10.elementAt(objectIndex);
                    if(obstacle instanceof Sprite2)
                    {
                        Sprite2 s12;
                        int tmpZ = (s12 = (Sprite2)obstacle).offset + nearSegStart - cameraZ;
                        if(tmpZ >= nearZ && tmpZ < farZ)
                        {
                            if(s12.type == 0)
                                s12.draw(g, nearScale, nearScreenX, nearScreenY, nearMinY);
                            else if(s12.type == 1)
                                s12.draw(g, nearScale, nearScreenX, nearScreenY,
                                         farScale, farScreenX, farScreenY, nearMinY);
                        }
                        if(tmpZ < nearZ)
                            break;
                    }
                    else if(obstacle instanceof int[][])
                    {
                        int aobstacledata[][];
                        int so;
                        if((so = (aobstacledata = (int[][])obstacle)[0][1] + nearSegStart - cameraZ) >= nearZ && so < farZ)
                            Decor.draw(g, aobstacledata, nearX, nearY, nearZ, nearDrift);
                        if(so < nearZ)
                            break;
                    }
                }
            }
            // The last argument marks the nearest strip.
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

        // vehicles is sorted leader first, so rivals draw far to near and the player is drawn
        // last, on top.
        for(int n14 = 0; n14 < vehicles.length; n14++)
            if(vehicles[n14] != player)
                vehicles[n14].draw(g, cameraZ, -cameraX);

        player.draw(g, cameraZ, -cameraX);

        // position panel
        Image i19 = Assets.getImage(58);
        Image j19 = Assets.getImage(57);
        int k19 = i19.getWidth();
        int H = i19.getHeight();
        int posX = 400 - k19 / 3;

        g.drawImage(i19, posX, 6, 20);

        int nY = H + 6;
        int nH = nY + 24 + Font.dialog.height + Font.accent.height;
        // The panel background is tiled under a clip, so the last tile is cut to the panel height.
        g.setClip(0, nY, 800, nH - nY);
        int i5 = nY;
        for(; nY < nH; nY += j19.getHeight())
            g.drawImage(j19, posX, nY, 20);
        i5 += 4;

        g.setClip(0, 0, 800, 480);
        Font.regular.drawString(Assets.getString(426), posX + 8, i5, g);
        i5 += Font.regular.height + 4;
        int nR = posX + k19 - Font.small.charWidth * 3;
        int nNum = 0;

        for(int i10 = vehicles.length; i10-- > 0;)
            if(vehicles[i10] == player)
            {
                nNum = i10;
                break;
            }

        nNum++;
        // After the finish, the rank stored at the finish is shown instead of the live order.
        if(player.getState() == 3)
            nNum = rank;
        int total = vehicles.length;
        String s11_ = Integer.toString(nNum);
        Font.accent.drawString(s11_, nR - Font.accent.stringWidth(s11_), i5, g);
        s11_ = "/" + total;
        Font.small.drawString(s11_, nR, i5 + Font.accent.height - Font.small.height, g);
        i5 += Font.accent.height + 4;

        g.drawImage(i19, posX, i5, 20);

        // lap time panel
        nY = i5 + H;
        nH = nY + 12 + Font.regular.height + PlayerCar.digitImage.getHeight();
        g.setClip(0, nY, 800, nH - nY);
        i5 = nY;
        for(; nY < nH; nY += j19.getHeight())
            g.drawImage(j19, posX, nY, 20);
        i5 += 4;
        g.setClip(0, 0, 800, 480);

        Font.regular.drawString(Assets.getString(427), posX + 8, i5, g);
        i5 += Font.regular.height + 4;

        player.drawTime(g, posX, i5);

        g.drawImage(i19, posX, i5 + (PlayerCar.digitImage.getHeight() + 4), 20);

        g.drawImage(i19, posX, 6, 20);

        // lap list panel
        int pX = 800 - k19;
        nY = H + 6;
        nH = nY + 20 + Font.regular.height * 3 + Font.regular.height;
        g.setClip(0, nY, 800, nH - nY);
        i5 = nY;
        for(; nY < nH; nY += j19.getHeight())
            g.drawImage(j19, pX, nY, 20);
        i5 += 4;
        g.setClip(0, 0, 800, 480);

        Font.regular.drawString(Assets.getString(428), pX + 8, i5, g);
        i5 += Font.regular.height + 4;

        int bestTime = Integer.MAX_VALUE;
        int bestIdx = -1;
        // Only laps below cameraZ / lapLength (at most 3) compete for best, so the lap in progress
        // is never highlighted.
        int n25 = cameraZ / TrackSegment.lapLength();
        if(n25 > 3)
            n25 = 3;
        for(; n25-- > 0;)
            if(lapTimes[n25] > 0 && lapTimes[n25] < bestTime)
            {
                bestIdx = n25;
                bestTime = lapTimes[bestIdx];
            }

        for(n25 = 0; n25 < lapTimes.length; n25++)
        {
            if(s.capacity() > 0)
                s.delete(0, s.capacity());
            // lapTimes[0] can be negative during the countdown.
            int time = lapTimes[n25] < 0 ? 0 : lapTimes[n25];
            if(time != 0)
                formatTime(time);
            else
                s.append(Display2.emptyTimeText);

            Font tmpFont = n25 == bestIdx ? Font.highlight : Font.regular;
            tmpFont.drawString(s.toString(), 800 - tmpFont.charWidth * 7, i5, g);
            i5 += tmpFont.height + 4;
        }

        g.drawImage(i19, pX, i5, 20);
        int gaugeTop = i5 + H + 8;

        Image mapFrame = Assets.getImage(539);
        g.drawImage(mapFrame, 2, 2, 20);
        // Touch zones are registered only on the first frame after a reset or restartClock. The
        // layout follows the gear on that frame: pedals when gear < 1, otherwise three button
        // thirds plus the status zone.
        if(!touchZonesSet)
        {
            Display2.removeTouchZone(38);
            Display2.removeTouchZone(39);
            Display2.addTouchZone(0, 0, 200, 120, 38);
        }

        Image statusImg = Assets.getImage(544 + player.statusIcon);
        if(player.gear < 1)
        {
            Image pedalImg = Assets.getImage(540);
            int pedalY = 476 - pedalImg.getHeight() * 5 / 2;
            g.drawImage(pedalImg, 2 + pedalImg.getWidth(), pedalY, 20);
            g.drawImage(pedalImg, 798 - (pedalImg.getWidth() << 1), pedalY, 20);
            if(!touchZonesSet)
                Display2.addTouchBounds(0, pedalY - 2, 800, 480, 130);
        }
        else
        {
            Image leftImg = Assets.getImage(548);
            Image rightImg = Assets.getImage(549);
            Image centerImg = Assets.getImage(541);
            int buttonY = 480 - leftImg.getHeight() * 3 / 2 - 2;
            g.drawImage(leftImg, 2 + rightImg.getWidth(), buttonY, 20);
            g.drawImage(rightImg, 798 - (rightImg.getWidth() << 1), buttonY, 20);
            g.drawImage(centerImg, (800 - centerImg.getWidth()) / 2, 478 - centerImg.getHeight(), 20);
            if(!touchZonesSet)
            {
                Display2.addTouchBounds(0, buttonY - 2, 266, 480, 128);
                Display2.addTouchBounds(266, buttonY - 2, 533, 480, 131);
                Display2.addTouchBounds(533, buttonY - 2, 800, 480, 129);
                Display2.addTouchZone(533, gaugeTop, 266, statusImg.getHeight(), 132);
            }
        }
        g.drawImage(statusImg, 800 - statusImg.getWidth(), gaugeTop, 20);
        touchZonesSet = true;

        Image dmgImg = Assets.getImage(59);
        int m19 = 800 - dmgImg.getWidth() - statusImg.getWidth() * 3 / 4;
        int n19 = gaugeTop;

        g.drawImage(dmgImg, m19, n19, 20);

        g.setColor(0xffff80);
        // The needle eases toward rpm (capped at 1024) by a third per frame and never drops below
        // 102. Its angle runs from 3121 at 102 to 8192 at 1024, and the triangle is 36 px long
        // with a 3 px half base.
        int i = player.rpm > 1024 ? 1024 : player.rpm;
        if((needle = ((needle << 1) + i) / 3) < 102)
            needle = 102;
        int angle = (5632 * needle >> 10) + 2560;
        int xc = MathUtil.cos(angle) * 36 >> 13;
        int yc = MathUtil.sin(angle) * 36 >> 13;

        int xcOffs = m19 + 64;
        int ycOffs = n19 + 72;

        int xc2 = yc / 12;
        int yc2 = xc / 12;

        Font tmpFont = Font.gauge;

        // The readout rises toward speed * 2 by a quarter of the gap when the gap exceeds 4, and
        // snaps otherwise, including on any drop. It is shown as displayedSpeed >> 10.
        int velSign = (((Vehicle)player).speed << 1) - displayedSpeed;
        if(velSign > 4)
            displayedSpeed += velSign >> 2;
        else
            displayedSpeed = ((Vehicle)player).speed << 1;

        String velStr = Integer.toString(displayedSpeed >> 10);
        tmpFont.drawString(velStr, m19 + 85 - tmpFont.stringWidth(velStr), n19 + 6, g);

        tmpFont.drawString(player.gear == 0 ? "N" : Integer.toString(player.gear), m19 + 72, n19 + 91, g);

        g.fillTriangle(xcOffs + xc, ycOffs + yc, xcOffs - xc2 - yc2, ycOffs + yc2 - xc2, xcOffs + xc2 - yc2, ycOffs - yc2 - xc2);

        Image t = Assets.getImage(60);
        g.drawImage(t, xcOffs - t.getWidth() / 2, ycOffs - t.getHeight() / 2, 20);

        xcOffs = 2 + mapFrame.getWidth();
        ycOffs = 4;

        g.drawImage(minimap, xcOffs, ycOffs, 20);

        // The player is compared with the leader, or with second place when leading. Of the two,
        // the car further ahead blinks on raceTime bit 0x100, 256 ms on and off.
        Vehicle rivalCar = vehicles[0];
        if(vehicles[0] == player && vehicles.length > 1)
            rivalCar = vehicles[1];
        Image topMarker = Assets.getImage(61);
        Image bottomMarker = Assets.getImage(62);
        if(((Vehicle)player).position > rivalCar.position)
        {
            int aRivalPos[] = TrackSegment.minimapPoint(rivalCar.position);
            g.drawImage(topMarker, xcOffs + aRivalPos[0] - topMarker.getWidth() / 2, ycOffs + aRivalPos[1] - topMarker.getHeight() / 2, 20);

            if((raceTime & 0x100) > 0)
            {
                int aMyPos[] = TrackSegment.minimapPoint(((Vehicle)player).position);
                g.drawImage(bottomMarker, xcOffs + aMyPos[0] - bottomMarker.getWidth() / 2, ycOffs + aMyPos[1] - bottomMarker.getHeight() / 2, 20);
            }
        }
        else
        {
            int aMyPos[] = TrackSegment.minimapPoint(((Vehicle)player).position);
            g.drawImage(bottomMarker, xcOffs + aMyPos[0] - bottomMarker.getWidth() / 2, ycOffs + aMyPos[1] - bottomMarker.getHeight() / 2, 20);

            if((raceTime & 0x100) > 0)
            {
                int aC1Pos[] = TrackSegment.minimapPoint(rivalCar.position);
                g.drawImage(topMarker, xcOffs + aC1Pos[0] - topMarker.getWidth() / 2, ycOffs + aC1Pos[1] - topMarker.getHeight() / 2, 20);
            }
        }

        drawDialogs(g);
    }

    /**
     * The parameters are any two vehicles, since rival pairs use this too. Contact needs |dist| <=
     * 170 and overlapping left/right extents. Only rear-end and side impacts return true;
     * separation alone returns false.
     */
    private static boolean resolveCollision(Vehicle player, Vehicle opponent)
    {
        int dist = TrackSegment.delta(player.position, opponent.position);
        if(dist > 170 || dist < -170)
            return false;
        if(player.left > opponent.right || player.right < opponent.left)
            return false;

        if(dist > 0 && TrackSegment.delta(player.rear, opponent.front) >= 0)
        {
            // The first car loses 2/3 of the speed difference and the second gains half, so 900
            // against 600 becomes 700 and 750. The second car then moves 170 - dist further, for
            // example 50 at dist 120.
            int velDelta = player.speed - opponent.speed;
            player.speed -= (velDelta << 1) / 3;
            opponent.speed += velDelta / 2;

            opponent.position += (170 - dist);
            return true;
        }
        if(dist < 0 && TrackSegment.delta(opponent.rear, player.front) >= 0)
        {
            int velDelta = opponent.speed - player.speed;

            opponent.speed -= (velDelta << 1) / 3;
            player.speed += velDelta / 2;

            player.position += (dist + 170);
            return true;
        }

        // A side impact counts only if the overlap began this step, meaning the previous right
        // edge was not yet past the other's previous left.
        if(player.right > opponent.left && player.prevRight <= opponent.prevLeft)
        {
            int avgZ = (player.lateralSpeed + opponent.lateralSpeed) / 2;
            player.lateralSpeed = avgZ;
            opponent.lateralSpeed = avgZ;

            // Order matters here: the second line reads the sideForce just assigned on the first.
            player.sideForce = opponent.sideForce - (opponent.left - opponent.prevLeft) / 2;
            opponent.sideForce = player.sideForce + (player.right - player.prevRight) / 2;

            player.lateral -= player.right - opponent.left;
            opponent.lateral += player.right - opponent.left;

            player.sideHit(true, player.position < opponent.position);
            opponent.sideHit(false, opponent.position < player.position);

            return true;
        }

        if(opponent.right > player.left && opponent.prevRight <= player.prevLeft)
        {
            int avgZ = (player.lateralSpeed + opponent.lateralSpeed) / 2;
            player.lateralSpeed = avgZ;
            opponent.lateralSpeed = avgZ;

            opponent.sideForce = player.sideForce - (player.left - player.prevLeft) / 2;
            player.sideForce = opponent.sideForce + (opponent.right - opponent.prevRight) / 2;

            player.lateral += opponent.right - player.left;
            opponent.lateral -= opponent.right - player.left;

            player.sideHit(false, player.position < opponent.position);
            opponent.sideHit(true, opponent.position < player.position);

            return true;
        }

        // No edge crossed this step, so the cars are separated along whichever axis overlaps less.
        // latDiff holds |dist|.
        int latDiff = dist > 0 ? dist : -dist, latOver;
        if(player.lateral > opponent.lateral)
            latOver = player.lateral - opponent.lateral;
        else
            latOver = opponent.lateral - player.lateral;

        if(latDiff > latOver)
        {
            if(dist > 0)
                opponent.position += (170 - dist);
            else
                player.position += (dist + 170);

            return false;
        }

        // The two cars end up 198 apart laterally, 99 either side of their midpoint.
        int tmp = (player.lateral + opponent.lateral) / 2;
        if(player.lateral > opponent.lateral)
        {
            opponent.lateral = tmp - 99;
            player.lateral = tmp + 99;

            player.push(false, player.position < opponent.position);
            opponent.push(true, opponent.position < player.position);
        }
        else
        {
            player.lateral = tmp - 99;
            opponent.lateral = tmp + 99;

            player.push(true, player.position < opponent.position);
            opponent.push(false, opponent.position < player.position);
        }
        return false;
    }

    private static void initProjection(int ac_)
    {
        cameraHeight = ac_;
        // nearDistance is set back to 73 on every call, and the camera placement and the first
        // strip in render use it.
        nearDistance = 73;
        for(int k5 = 240; k5 > -240; k5--)
        {
            if(k5 <= 3)
            {
                // Rows up to 3 get 1024 * (5 - k), for example 2048 at k = 3 and 5120 at k = 0.
                // Rows below hold the depth step between row k and k + 1; with cameraHeight 256, k
                // = 4 gives 40960/4 - 40960/5 = 2048.
                depthTable[k5 + 240] = 1024 * (5 - k5);
            }
            else
            {
                depthTable[k5 + 240] = cameraHeight * 160 / k5 - cameraHeight * 160 / (k5 + 1);
            }
        }
    }

    /**
     * The format is mm'ss"cc in the shared buffer s; for example, 83450 gives 01'23"45. The same
     * buffer is returned and cleared on each call, so callers copy it before calling again.
     */
    public static StringBuffer formatTime(int mili)
    {
        // StringBuffer.delete clamps the end to the length, so this empties s.
        if(s.capacity() > 0)
            s.delete(0, s.capacity());
        int minutes = (mili / 60000);
        int k1 = minutes / 10;
        int tmpRet = minutes % 10;
        int seconds = ((mili % 60000) / 1000);
        int i2 = seconds / 10;
        int l1 = seconds % 10;
        int milisec = ((mili % 1000) / 10);
        int k2 = milisec / 10;
        int j2 = milisec % 10;
        s.append(k1);
        s.append(tmpRet);
        s.append('\'');
        s.append(i2);
        s.append(l1);
        s.append('"');
        s.append(k2);
        s.append(j2);
        return s;
    }

    /**
     * Resetting lastFrameTime keeps paused wall time from being simulated, and the touch zones are
     * registered again on the next frame.
     */
    public static void restartClock()
    {
        touchZonesSet = false;
        lastFrameTime = System.currentTimeMillis();
    }

    public static void resetRace()
    {
        collisions = 0;
        score = 0;
        finishTimer = 0;
        // Both clocks start 8 s before the go, which feeds the countdown in render.
        raceTime = -8000;
        lastFrameTime = System.currentTimeMillis();
        simulatedTime = -8000;
        player.reset();
        needle = 0;
        displayedSpeed = 0;
        player.setState(1);

        for(int h = 0; h < 4; h++)
        {
            // setStart gets 1024, 1536, 2048 and 2560, with -512 for even rivals and 512 for odd
            // ones.
            rivals[h].setStart((h + 2) * 512, (h & 1) > 0 ? 512
                    : -512);
            rivals[h].setState(1);
        }

        dialogQueue.removeAllElements();

        // A lap time of 0 means the lap has not been reached yet, and render uses that to play lap
        // sounds once.
        lapTimes[0] = lapTimes[1] = lapTimes[2] = 0;

        horizonShift = 0;

        touchZonesSet = false;

        segmentStart = 0;
        segmentIndex = 0;
        // The segment walk restarts at segment 0 and render advances it from here.
        currentSegment = TrackSegment.get(0);
        segmentEnd = segmentStart + currentSegment.length;
        skyScroll = 0;
    }

    /**
     * Each dialog adds two elements, the payload and {start, duration, 0}, and drawDialogs depends
     * on that pairing.
     */
    private static void queueDialog(Image a[], int i, int l)
    {
        dialogQueue.addElement(a);
        dialogQueue.addElement(new int[]{i, l, 0});
    }

    private static void drawDialogs(Graphics g)
    {
        for(; dialogQueue.size() > 0;)
        {
            Object queuedDialog = dialogQueue.elementAt(0);
            int[] iIda = (int[])dialogQueue.elementAt(1);
            // A dialog expires once start + duration is behind raceTime. Only the first live entry
            // is drawn, and its start is not checked, so it shows at once.
            if(iIda[0] + iIda[1] < raceTime)
            {
                dialogQueue.removeElementAt(0);
                dialogQueue.removeElementAt(0);
                continue;
            }
            if(queuedDialog instanceof String)
            {
                String s5 = (String)queuedDialog;
                Font k21;
                int i1 = 800 - (k21 = Font.dialog).stringWidth(s5) >> 1;
                k21.drawString(s5, i1, (480 - k21.height) >> 1, g);
                break;
            }
            if(queuedDialog instanceof Image)
            {
                Image image2 = (Image)queuedDialog;
                g.drawImage(image2, (800 - image2.getWidth()) / 2, (480 - image2.getHeight()) / 2, 20);
                break;
            }
            if(queuedDialog instanceof Image[])
            {
                Image[] aimage1 = (Image[])queuedDialog;
                for(int j2 = 0; j2 < aimage1.length; j2++)
                    g.drawImage(aimage1[j2], (800 - aimage1[j2].getWidth()) / 2, (480 - aimage1[j2].getHeight()) / 2, 20);

                break;
            }
            break;
        }
    }

    // vertical five-tap box blur over rows of the given width
    private static int[] blurPixels(int bpa[], int width)
    {
        // Neighbour indices wrap modulo the array length, so the top two rows mix with the bottom
        // two. The result is a new opaque array and bpa is not changed.
        int l2 = bpa.length;
        int abpa[] = new int[l2];
        for(int k2 = width; k2-- > 0;)
            for(int l10 = l2 + k2; (l10 -= width) >= 0;)
            {
                int l3 = bpa[l10] >> 16 & 0xff;
                int l16 = bpa[l10] >> 8 & 0xff;
                int l15 = bpa[l10] & 0xff;

                int k11 = (l10 - (width << 1) + l2) % l2;
                l3 += bpa[k11] >> 16 & 0xff;
                l16 += bpa[k11] >> 8 & 0xff;
                l15 += bpa[k11] & 0xff;

                int l11 = (l10 - width + l2) % l2;
                l3 += bpa[l11] >> 16 & 0xff;
                l16 += bpa[l11] >> 8 & 0xff;
                l15 += bpa[l11] & 0xff;

                int i12 = (l10 + width) % l2;
                l3 += bpa[i12] >> 16 & 0xff;
                l16 += bpa[i12] >> 8 & 0xff;
                l15 += bpa[i12] & 0xff;

                int j12 = (l10 + (width << 1)) % l2;
                l3 += bpa[j12] >> 16 & 0xff;
                l16 += bpa[j12] >> 8 & 0xff;
                l15 += bpa[j12] & 0xff;

                abpa[l10] = 0xff000000 | (l3 / 5 << 16) | (l16 / 5 << 8) | (l15 / 5);
            }

        return abpa;
    }
}
