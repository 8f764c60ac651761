import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Drawable {
    public static int hits;
    public static int misses;
    public static int penalties;
    private static long lastFrameTime;
    private static int elapsedTime;
    public static int scrollPos;
    public static int[] laneScores = new int[3];
    public static int totalScore;
    private static Vector messageQueue;
    private static Image banner;
    private static int displaySpeed;
    private static StringBuffer timeBuffer = new StringBuffer(8);
    public static Player player;
    private static Rival[] rivals;
    private static GameState[] sprites;
    private static int[] laneOffsets;
    public static int[] laneRanks;
    public static int[][] trackTable = {{1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0}, {904, 7, 0}, {472, -8, -24},
            {256, 0, 0}, {128, 0, 0}, {0, 0, 0}, {0, -232, -40}, {0, -224, -184}, {0, -240, 16}};
    private static int[] rankTable = {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};
    private static int cameraX;
    private static int cameraY;
    public static int steerSmooth;
    public static int shake;
    public static int horizonY;
    public static int viewX;
    private static int skyImageId;
    private static int hillImageId;
    private static int roadImageId;
    public static int tilt;
    public static int depth;
    private static int[] horizonTable;
    private static int[] visibleSlices;
    private static int[] sliceData;
    private static int[] leftLaneImage;
    private static int[] rightLaneImage;
    private static int[] centerLaneImage;
    private static int imageWidth;
    private static int imageHeight;
    public static boolean[] slicePainted;
    public static int playerIndex;


    public static void init() {
        laneRanks = new int[GameState.frameDataA.length];
        // Sizes: 640 is 160 rows * 4 flags; 645 is 129 records * 5; 136 is 17 side slices * 8; 129
        // horizon entries cover rows 64 to -64.
        slicePainted = new boolean[640];
        visibleSlices = new int[645];
        sliceData = new int[136];
        horizonTable = new int[129];
        // setHorizon writes into horizonTable, so it must be allocated first.
        setHorizon(256);
        laneOffsets = new int[6];
        int i = 6;
        while (i-- > 0) {
            // Gives -9100, -7280, -5460, 0, 1820, 3640 for i = 0..5; the adjustment below turns
            // the last one into 5460.
            laneOffsets[i] = (i - 3) * 1820 + 3640 * ((i << 1) / 6 - 1);
        }
        laneOffsets[5] += 1820;
    }

    public static void startRace(int trackIndex, int lane, int startPos, int difficulty) {
        // Any exception after this point silently skips the rest of the setup.
        try {
            hits = 0;
            misses = 0;
            penalties = 0;
            ResourceCache.load();
            Game.frameCounter++;
            try {
                ResourceCache.queue(0, 1);
                ResourceCache.queue(1, 1);
                ResourceCache.queue(2, 1);
                ResourceCache.queue(3, 1);
                ResourceCache.load();
            } catch (Exception ex) {
            }
            try {
                // Each font loads in its own try, so one failure leaves the others and the rest of
                // the setup running.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(0)));
                Font.smallFont = Font.load(6, stream, -3, false, -2, 16777215);
                stream.close();
            } catch (Exception ex) {
            }
            ResourceCache.release(0, 3);
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(1)));
                Font.digitFont = Font.load(8, stream, -2, false, -2, 16711744);
                stream.close();
            } catch (Exception ex) {
            }
            ResourceCache.release(1, 3);
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(2)));
                Font.textFont = Font.load(4, stream, -1, false, -1, 16777215);
                // reset rewinds to the start of the byte array, so the same glyph data loads again
                // with a different colour.
                stream.reset();
                Font.highlightFont = Font.load(4, stream, -1, false, -1, 16711744);
                stream.close();
            } catch (Exception ex) {
            }
            ResourceCache.release(2, 3);
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(3)));
                Font.alertFont = Font.load(10, stream, 0, false, 0, 16719904);
                // Same rewind as above: the same data loads a second time in another colour.
                stream.reset();
                Font.normalFont = Font.load(10, stream, 0, false, 0, 16777215);
                stream.close();
            } catch (Exception ex) {
            }
            ResourceCache.release(3, 3);
            messageQueue = new Vector();
            Game.buildPauseMenu();
            Game.frameCounter++;
            ResourceCache.queueGroup(589873, 2);
            ResourceCache.load();
            Game.frameCounter++;
            Player.loadAssets();
            Game.frameCounter++;
            loadTrack(ResourceCache.getString(Game.trackTable[trackIndex][0]), Game.trackTable[trackIndex][2]);
            Game.frameCounter++;
            Hazard.preloadAll();
            Game.frameCounter++;
            TrackSegment.preloadAll();
            Game.frameCounter++;
            Scenery.preloadAll();
            Game.frameCounter++;
            rivals = new Rival[6];
            int minSkill = 0;
            int maxSkill = 2;
            // Skill ranges: difficulty below 2 gives 9..17, difficulty 2 gives 3..8, and anything
            // higher 0..2.
            if (difficulty < 2) {
                minSkill = 9;
                maxSkill = 17;
            } else if (difficulty < 3) {
                minSkill = 3;
                maxSkill = 8;
            }
            // trackTable has 11 rows, so each rival steps the index by 22 / 6 = 3 and its mirror
            // by 11 / 6 = 1. rankTable adds at most 3, at index 4 or 5, so the index stays at or
            // below 8 until the next modulo.
            int tableIdx = Random.next() % trackTable.length;
            for (int i = 0; i < 3; i++) {
                tableIdx = (tableIdx + (trackTable.length << 1) / 6) % trackTable.length;
                tableIdx += rankTable[tableIdx];
                int skill = Random.next() % (maxSkill - minSkill + 1) + minSkill;
                rivals[i] = new Rival(skill, laneOffsets[i] + startPos, tableIdx);
                Game.frameCounter++;
                // Rivals are placed in pairs i and 5 - i, so three passes fill all six slots;
                // mirror never equals i here.
                int mirror = 5 - i;
                if (mirror != i) {
                    skill = Random.next() % (maxSkill - minSkill + 1) + minSkill;
                    tableIdx = (tableIdx + trackTable.length / 6) % trackTable.length;
                    tableIdx += rankTable[tableIdx];
                    rivals[mirror] = new Rival(skill, laneOffsets[mirror] + startPos, tableIdx);
                }
                Game.frameCounter++;
            }
            player = new Player(lane, laneRanks[lane]);
            Game.frameCounter++;
            sprites = new GameState[rivals.length + 1];
            int len = rivals.length;
            while (len-- > 0) {
                sprites[len] = rivals[len];
            }
            // The player stays the last sprite until the first sort in paint.
            sprites[rivals.length] = player;
            resetState();
        } catch (Exception ex) {
        }
    }

    private static void loadTrack(String trackData, int imageSet) {
        int baseImageId = -1;
        try {
            DataInputStream stream;
            // Track file layout: the segment count, then for each segment eight ints followed by a
            // piece list, a sprite list and a hazard list, each preceded by its count. The four
            // image ids come after all segments.
            int segCount = (stream = new DataInputStream(GameScene.class.getResourceAsStream(trackData))).readInt();
            while (segCount-- > 0) {
                int segLength = stream.readInt();
                int segCurve = stream.readInt();
                int segLane = stream.readInt();
                int imageId = stream.readInt();
                int imageFrame = stream.readInt();
                int fillColor = stream.readInt();
                int edgeColor = stream.readInt();
                int shade = stream.readInt();
                TrackSegment seg;
                TrackSegment.addSegment(seg = new TrackSegment(segLength, segCurve, segLane));
                if (imageId != -1) {
                    seg.setImage(imageId, imageFrame);
                }
                seg.setColors(fillColor, edgeColor);
                seg.setShade(shade);
                int pieceCount = stream.readInt();
                while (pieceCount-- > 0) {
                    seg.addPiece(stream.readInt(), stream.readInt());
                }
                int spriteCount = stream.readInt();
                while (spriteCount-- > 0) {
                    int spriteSlot = stream.readInt();
                    int spriteX = stream.readInt();
                    int spriteY = stream.readInt();
                    Scenery scenery;
                    (scenery = new Scenery()).read(stream);
                    seg.addSprite(spriteSlot, scenery, spriteX, spriteY);
                }
                int hazardCount = stream.readInt();
                while (hazardCount-- > 0) {
                    int hazKind = stream.readInt();
                    int hazLane = stream.readInt();
                    int hazW = stream.readInt();
                    int hazH = stream.readInt();
                    int hazX = stream.readInt();
                    int hazY = stream.readInt();
                    int hazFrame = stream.readInt();
                    int ex = 0;
                    // Only hazards with lane -1 carry the extra int; reading it for any other
                    // hazard would shift every later field.
                    if (hazLane == -1) {
                        ex = stream.readInt();
                        seg.addProp(new Hazard(hazKind, hazLane, hazW, hazH, hazX, hazY, hazFrame, ex));
                    } else {
                        seg.addProp(new Hazard(hazKind, hazLane, hazW, hazH, hazX, hazY, hazFrame));
                    }
                }
            }
            baseImageId = stream.readInt();
            skyImageId = stream.readInt();
            hillImageId = stream.readInt();
            roadImageId = stream.readInt();
            stream.close();
        } catch (Exception ex) {
        }
        // The second lane image is read using the first one's width and height, so both must be
        // the same size; getRGB throws if the region exceeds the image.
        try {
            ResourceCache.queue(baseImageId, 2);
            ResourceCache.queue(baseImageId + 1, 2);
            ResourceCache.load();
            Game.frameCounter++;
            imageWidth = ResourceCache.getImage(baseImageId).getWidth();
            imageHeight = ResourceCache.getImage(baseImageId).getHeight();
            leftLaneImage = new int[imageWidth * imageHeight];
            rightLaneImage = new int[imageWidth * imageHeight];
            ResourceCache.getImage(baseImageId).getRGB(leftLaneImage, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            ResourceCache.release(baseImageId, 3);
            ResourceCache.getImage(baseImageId + 1).getRGB(rightLaneImage, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            ResourceCache.release(baseImageId + 1, 3);
            Game.frameCounter++;
            // centerLaneImage is a blurred copy of leftLaneImage, used at higher speeds.
            centerLaneImage = blurLanes(leftLaneImage, imageWidth);
            Game.frameCounter++;
        } catch (Exception ex) {
        }
        try {
            ResourceCache.queue(skyImageId, 2);
            ResourceCache.queue(hillImageId, 2);
            ResourceCache.queue(roadImageId, 2);
            ResourceCache.load();
            Game.frameCounter++;
        } catch (Exception ex) {
        }
        try {
            banner = TrackSegment.buildMinimap(imageSet);
            Game.frameCounter++;
        } catch (Exception ex) {
        }
    }

    /**
     * Releases the three background images retained by loadTrack.
     */
    public static void restoreImages() {
        ResourceCache.release(skyImageId, 3);
        ResourceCache.release(hillImageId, 3);
        ResourceCache.release(roadImageId, 3);
    }

    public static void releaseResources() {
        messageQueue = null;
        banner = null;
        restoreImages();
        leftLaneImage = null;
        centerLaneImage = null;
        Hazard.reset();
        Scenery.reset();
        TrackSegment.reset();
        Font.smallFont = null;
        Font.digitFont = null;
        Font.textFont = null;
        Font.highlightFont = null;
        Font.alertFont = null;
        Font.normalFont = null;
        player = null;
        sprites = null;
        rivals = null;
        Player.frameImages = null;
        Player.speedBar = null;
        Player.cockpitImage = null;
        Player.wheelImage = null;
        Player.hoodImage = null;
        Player.mirrorImage = null;
        Player.nitroImage = null;
        Player.crashImage = null;
        Player.smokeImage = null;
        Player.sparkImage = null;
        Player.trailImage = null;
        Player.dashImage = null;
        try {
            ResourceCache.releaseGroup(327860, 3);
            ResourceCache.releaseGroup(589873, 3);
            ResourceCache.load();
            ResourceCache.load();
        } catch (Exception ex) {
        }
    }

    public static void steer(int steer) {
        player.setSteer(steer);
    }

    /**
     * Game hands every key code of the race screen here; the player's car takes them.
     */
    public static void handleKey(int key) {
        player.signal(key);
    }

    public static void paint(Graphics graphics) {
        long now;
        // Before the first frame, lastFrameTime is set by resetState or resetTimer.
        int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
        lastFrameTime = now;
        // Fills in the race. The player is placed three laps in, and each lap time becomes
        // baseSpeed plus or minus 1/32 of it, rounded down to 10 ms. The finish branch below then
        // runs and keeps these times. The divisor is 0 unless topSpeed is at least 2276, and the
        // modulo needs baseSpeed of at least 16.
        if (Game.cheatFlags[0]) {
            ((GameState) player).distance = TrackSegment.getTotalLength() * 3;
            int baseSpeed = TrackSegment.getTotalLength() * 1000 / 60300 * 1000 / (player.topSpeed * 2 * 9 / 10240 * 1000 / 60 / 60);
            laneScores[0] = baseSpeed + ((Random.next() % (baseSpeed / 16)) - baseSpeed / 32);
            laneScores[0] -= laneScores[0] % 10;
            laneScores[1] = baseSpeed + ((Random.next() % (baseSpeed / 16)) - baseSpeed / 32);
            laneScores[1] -= laneScores[1] % 10;
            laneScores[2] = baseSpeed + ((Random.next() % (baseSpeed / 16)) - baseSpeed / 32);
            laneScores[2] -= laneScores[2] % 10;
            Game.cheatFlags[0] = false;
        }
        // Caps a frame's catch-up at 1000 ms, at most 33 steps of 31 ms, so a long stall does not
        // replay its whole length.
        if (elapsed > 1000) {
            elapsed = 1000;
        }
        elapsedTime += elapsed;
        // Fixed 31 ms simulation steps until the race clock catches up
        while (scrollPos < elapsedTime) {
            // Sorts by distance, largest first: each pass leaves the smallest remaining value at
            // index n. Rival.update then receives the car directly ahead (null for the leader),
            // and index + 1 is the race position shown on the HUD.
            int n = sprites.length;
            while (n-- > 0) {
                int inner = n;
                while (inner-- > 0) {
                    if (sprites[n].distance > sprites[inner].distance) {
                        GameState tmp = sprites[inner];
                        sprites[inner] = sprites[n];
                        sprites[n] = tmp;
                    }
                }
            }
            player.update();
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx] != player) {
                    Rival rival = (Rival) sprites[idx];
                    Object obj = null;
                    rival.update(idx > 0 ? sprites[idx - 1] : null, player);
                }
            }
            int rivalIdx = 6;
            while (rivalIdx-- > 0) {
                // Only player contacts that collide reports as hits vibrate and count;
                // rival-to-rival contacts are resolved but not counted.
                if (collide(player, rivals[rivalIdx])) {
                    Sound.vibrate(200);
                    hits++;
                }
            }
            int outer = rivals.length;
            while (outer-- > 1) {
                int inner = outer;
                while (inner-- > 0) {
                    collide(rivals[outer], rivals[inner]);
                }
            }
            int targetSteer;
            // The target is clamped to -128..64. steerSmooth moves a quarter of the way each step,
            // (3s + t) >> 2 because + binds before >>; from 0 toward 64 it goes 16, then 28. While
            // shake is positive it snaps to the target.
            if ((targetSteer = player.steer >> 8) > 64) {
                targetSteer = 64;
            }
            if (targetSteer < -128) {
                targetSteer = -128;
            }
            steerSmooth = steerSmooth * 3 + targetSteer >> 2;
            if (shake > 0) {
                steerSmooth = targetSteer;
            }
            // Decays by 7/8 per step and reaches 0 from 1.
            shake = shake * 7 >> 3;
            int lap;
            // laneScores[lap] holds the current lap's running time: the race clock rounded down to
            // 10 ms, minus the earlier laps. A score of 0 marks a lap's first step, which plays
            // the lap sound for laps 1 and 2. During the countdown the clock is negative, so lap 0
            // can go negative; the HUD shows that as blank.
            if ((lap = ((GameState) player).distance / TrackSegment.getTotalLength()) >= 0) {
                if (lap < 3) {
                    if (laneScores[lap] == 0) {
                        if (lap == 1) {
                            Sound.play(1, false);
                        } else if (lap == 2) {
                            Sound.play(2, false);
                        }
                    }
                    laneScores[lap] = scrollPos - scrollPos % 10;
                    int back = lap;
                    while (back-- > 0) {
                        laneScores[lap] -= laneScores[back];
                    }
                } else if (player.getState() != 3) {
                    addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(184)}, scrollPos, 3000);
                    player.setState(3);
                    playerIndex = 0;
                    int n2 = sprites.length;
                    while (n2-- > 0) {
                        if (sprites[n2] == player) {
                            playerIndex = n2;
                            break;
                        }
                    }
                    if (++playerIndex == 1) {
                        MenuScreen.initStars();
                    }
                    totalScore = 0;
                    for (int lane = 0; lane < laneScores.length; lane++) {
                        totalScore += laneScores[lane];
                    }
                    Game.updateBestTime();
                } else {
                    penalties += 31;
                }
            }
            // Start countdown messages
            if (scrollPos < 0 && scrollPos + 31 >= 0) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(183)}, 0, 2000);
                Sound.play(6, false);
                Sound.playMusic(15, true);
                player.setState(2);
                int rv = 6;
                while (rv-- > 0) {
                    rivals[rv].setState(2);
                }
            }
            if (scrollPos < -2000 && scrollPos + 31 >= -2000) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(180)}, -2000, 1500);
                Sound.play(5, false);
            }
            if (scrollPos < -4000 && scrollPos + 31 >= -4000) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(181)}, -4000, 1500);
                Sound.play(4, false);
            }
            if (scrollPos < -6000 && scrollPos + 31 >= -6000) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(182)}, -6000, 1500);
                Sound.play(3, false);
            }
            scrollPos += 31;
        }
        if (penalties > 3000) {
            penalties = 0;
            Game.finishRace();
            return;
        }
        Graphics roadGfx = graphics;
        // The camera sits 2 * viewX = 256 units behind the player.
        cameraX = ((GameState) player).distance - (viewX << 1);
        cameraY = player.lateral;
        setHorizon(256 - steerSmooth - shake);
        int segIdx = 0;
        TrackSegment seg = TrackSegment.getSegment(0);
        int segStart = 0;
        int segEnd = 0 + seg.duration;
        int lateralAcc = 0;
        int prevY = 0;
        int accum = 0;
        int row = 64;
        int zPos;
        int lastZ = zPos = viewX;
        int curveOffset = 0;
        // Finds the segment under the near plane. curveOffset collects the bend of the skipped
        // segments to scroll the background.
        while (zPos + cameraX > segEnd) {
            curveOffset -= (((seg.curve << 7) >> 10) * seg.duration >> 3) / 8192;
            segStart += seg.duration;
            seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
            segEnd = segStart + seg.duration;
        }
        int rawOffset;
        int bgOffset;
        // bgOffset lands in 0..512 inclusive; rawOffset -700 gives -188 + 512 = 324.
        if ((rawOffset = curveOffset - (((seg.curve << 7) >> 10) * (zPos + cameraX - segStart) >> 3) / 8192) < 0) {
            bgOffset = (rawOffset % 512) + 512;
        } else {
            bgOffset = rawOffset % 512;
        }
        roadGfx.setClip(0, 0, 128, 160);
        int bgX = bgOffset;
        int flip = 0;
        Image hillImg = ResourceCache.getImage(hillImageId);
        Image roadImg = ResourceCache.getImage(roadImageId);
        Image skyImg = ResourceCache.getImage(skyImageId);
        while (bgX > 0) {
            if (bgX <= skyImg.getWidth() / 2) {
                bgX -= skyImg.getWidth();
                continue;
            }
            bgX -= flip != 0 ? hillImg.getWidth() : roadImg.getWidth();
            flip = flip == 0 ? 1 : 0;
        }
        while (bgX < 128) {
            // The sky image is drawn only at bgOffset and bgOffset - 512, with hill and road
            // images alternating between them.
            if (bgX == bgOffset || bgX == bgOffset - 512) {
                roadGfx.drawImage(skyImg, bgX, 0, 20);
                bgX += skyImg.getWidth();
                continue;
            }
            roadGfx.drawImage(flip != 0 ? hillImg : roadImg, bgX, 0, 20);
            bgX += flip != 0 ? hillImg.getWidth() : roadImg.getWidth();
            flip = flip == 0 ? 1 : 0;
        }
        if (seg.getImage() != null) {
            roadGfx.setClip(0, 0, 128, 160);
            Image segImg = seg.getImage();
            int imgX;
            if ((imgX = bgOffset % segImg.getWidth()) > 0) {
                imgX -= segImg.getWidth();
            }
            for (; imgX < 128; imgX += segImg.getWidth()) {
                roadGfx.drawImage(segImg, imgX, seg.imageFrame, 20);
            }
        }
        int horizonShift = seg.lane * ((8192 - Random.cos(4096 * (zPos + cameraX - segStart) / seg.duration)) >> 3) >> 11;
        int laneAcc = 0;
        int sliceIdx = 0;
        int clearIdx = visibleSlices.length;
        while (clearIdx-- > 0) {
            visibleSlices[clearIdx] = 0;
        }
        int step;
        if ((step = viewX / 42) < 1) {
            step = 1;
        }
        int maxEdge = Integer.MIN_VALUE;
        int minEdge = Integer.MAX_VALUE;
        int paintedEnd = 160;
        // Walk screen rows from the bottom up, searching the depth that projects onto each row
        while (zPos < 8192) {
            // Each record is five ints: depth, scale, projected horizontal offset, row and segment
            // index. The start row 64 is never recorded. Slots left at depth 0 are skipped by the
            // draw loop.
            if (visibleSlices[sliceIdx] == 0 && row < 64) {
                visibleSlices[sliceIdx++] = zPos;
                // 43008 is 42 * 1024, so scale is the projection factor 42 / z in 10-bit fixed
                // point. halfW = scale * 1280 >> 10 is the road half-width in pixels; z 128 gives
                // scale 336 and halfW 420.
                int scale = visibleSlices[sliceIdx++] = 43008 / zPos;
                int y = visibleSlices[sliceIdx++] = (-cameraY + prevY) * 42 / zPos;
                visibleSlices[sliceIdx++] = row;
                visibleSlices[sliceIdx++] = segIdx;
                depth = zPos;
                tilt = row + 96;
                y += 64;
                int halfW = scale * 1280 >> 10;
                int lo = y - halfW;
                int hi = y + halfW;
                if (maxEdge < lo) {
                    maxEdge = lo;
                }
                if (minEdge > hi) {
                    minEdge = hi;
                }
                // Four flags per screen row, at index (row + 96) * 4. They record whether the left
                // edge, right edge and centre lie within one pixel of the band shared by every
                // nearer row; maxEdge is the largest left edge so far and minEdge the smallest
                // right edge. Rows 32 to 159 use indices 128 to 638 of the 640 entries.
                int paintIdx = paintedEnd = row + 96 << 2;
                slicePainted[paintIdx++] = lo >= maxEdge - 1 && lo <= minEdge + 1;
                slicePainted[paintIdx++] = hi >= maxEdge - 1 && hi <= minEdge + 1;
                slicePainted[paintIdx] = y >= maxEdge - 1 && y <= minEdge + 1;
            }
            row--;
            int prevStep;
            if ((prevStep = horizonTable[row - 1 + 64] / step) < 1) {
                prevStep = 1;
            }
            step = horizonTable[row + 64];
            if (seg.lane > 0) {
                step /= prevStep;
            }
            if (step < 1) {
                step = 1;
            }
            int startZ;
            int candRow;
            // Steps deeper by the table step until the projected row is at or above the target
            // row, or until the draw distance of 8192 is reached.
            do {
                startZ = zPos;
                zPos += step;
                int dz2;
                // Crossing a segment end folds that segment's curve into accum and lateralAcc and
                // its lane value into laneAcc. segStart keeps growing past the lap length while
                // segIdx wraps, so depths stay continuous across the lap boundary.
                for (; zPos + cameraX > segEnd && zPos < 8192; segEnd = segStart + seg.duration) {
                    dz2 = segEnd - lastZ - cameraX;
                    accum += (seg.curve * (8192 - Random.cos(dz2 << 11 >> 13)) >> 13) + (dz2 * lateralAcc >> 10);
                    lateralAcc += (Random.sin(dz2 << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
                    lastZ = segEnd - cameraX;
                    laneAcc += seg.lane;
                    segStart += seg.duration;
                    seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
                }
            } while ((candRow = (horizonY - ((seg.lane * (8192 - Random.cos(4096 * (zPos + cameraX - segStart) / seg.duration)) >> 14) - horizonShift + laneAcc)) * 42 / zPos) > row && zPos < 8192);
            if (zPos >= 8192) {
                break;
            }
            // Bisect between the last two depths
            int hiZ = zPos;
            // startZ projects below the row and hiZ at or above it. The loop ends on an exact row,
            // a one-unit interval or the draw distance. The update clause sets the midpoint depth
            // and its row before the next test.
            for (; candRow != row && hiZ - startZ > 1 && zPos < 8192; zPos = (startZ + hiZ) / 2, candRow = (horizonY - ((seg.lane * (8192 - Random.cos(4096 * (zPos + cameraX - segStart) / seg.duration)) >> 14) - horizonShift + laneAcc)) * 42 / zPos) {
                if (candRow > row) {
                    startZ = zPos;
                } else {
                    hiZ = zPos;
                }
            }
            int dz3;
            // Same segment crossing as above, for the depth the search settled on. prevY then adds
            // the partial bend of the current segment up to zPos.
            for (; zPos + cameraX > segEnd && zPos < 8192; segEnd = segStart + seg.duration) {
                dz3 = segEnd - lastZ - cameraX;
                accum += (seg.curve * (8192 - Random.cos(dz3 << 11 >> 13)) >> 13) + (dz3 * lateralAcc >> 10);
                lateralAcc += (Random.sin(dz3 << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
                lastZ = segEnd - cameraX;
                laneAcc += seg.lane;
                segStart += seg.duration;
                seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
            }
            dz3 = zPos - lastZ;
            prevY = accum + (seg.curve * (8192 - Random.cos(dz3 << 11 >> 13)) >> 13) + (dz3 * lateralAcc >> 10);
        }
        // Entries below the last recorded row belong to rows no depth reached this frame, so they
        // are cleared. If no row was recorded, paintedEnd keeps its initial 160.
        while (paintedEnd-- > 0) {
            slicePainted[paintedEnd] = false;
        }
        Graphics roadGfx2 = roadGfx;
        int[] pixels = Game.framePixels;
        int startX = 0;
        int clipBottom = 159;
        int sIdx = visibleSlices.length - 1;
        // Records are read from the end, far rows first, and their fields come back in reverse of
        // the order they were stored.
        while (sIdx > 0) {
            int segI = visibleSlices[sIdx--];
            int tiltY = 96 + visibleSlices[sIdx--];
            int centerY = 64 + visibleSlices[sIdx--];
            int scale = visibleSlices[sIdx--];
            int sz = visibleSlices[sIdx--];
            TrackSegment sliceSeg = TrackSegment.getSegment(segI);
            if (sz != 0) {
                // clipBottom ends as the highest screen row written, so the drawRGB below copies
                // only the rows from there to the bottom.
                if (tiltY < clipBottom) {
                    clipBottom = tiltY;
                }
                // Game.framePixels is a 128-wide frame buffer: index = y * 128 + x.
                int cursor = tiltY << 7;
                int worldZ = cameraX + sz;
                int halfW = scale * 1280 >> 10;
                // The texture repeats every 2048 world units. With imageHeight 32, worldZ % 2048 =
                // 1024 selects row 16, at offset 16 * imageWidth.
                int texOffset = (((worldZ % TrackSegment.getTotalLength() % 2048 * imageHeight) >> 11) * imageWidth);
                int left = centerY - halfW;
                int right = centerY + halfW;
                if (left <= 128 && right >= 0) {
                    // skipL is the number of road pixels left of the screen; sampling starts that
                    // far into the texture so the visible part lines up.
                    int skipL = (left < 0 ? 0 : left) - left;
                    int spanW = (right > 128 ? 128 : right) - left;
                    // texStep is in 20.12 fixed point, sized so imageWidth texels span halfW
                    // pixels; the right half of the road walks the texture back, mirrored. With
                    // imageWidth 64 and halfW 32, texStep is 8192, two texels per pixel.
                    int texStep = 4096 * imageWidth / halfW;
                    int rowBase = cursor;
                    int rowMid = cursor + skipL + left;
                    int rowEnd = cursor + 128;
                    int edgeEnd;
                    if ((edgeEnd = rowMid - halfW / 8) < rowBase) {
                        edgeEnd = rowBase;
                    }
                    // Below half of topSpeed the sharp texture is used, otherwise the blurred copy
                    // from blurLanes. The first 1024 units of each lap always use the image loaded
                    // from baseImageId + 1.
                    int[] texture = ((GameState) player).speed < (player.topSpeed >> 1) ? leftLaneImage : centerLaneImage;
                    if (worldZ % TrackSegment.getTotalLength() < 1024) {
                        texture = rightLaneImage;
                    }
                    // With this colour only the halfW pixels next to the band are painted; the
                    // rest of the row keeps what the buffer already holds.
                    if (sliceSeg.fillColor == -205450) {
                        for (; cursor < edgeEnd; cursor++) {
                            if (cursor > edgeEnd - halfW) {
                                pixels[cursor] = sliceSeg.fillColor;
                            }
                        }
                    } else {
                        while (cursor < edgeEnd) {
                            pixels[cursor++] = sliceSeg.fillColor;
                        }
                    }
                    // A band halfW / 8 wide in a fixed colour sits on each side of the textured
                    // span.
                    while (cursor < rowMid) {
                        pixels[cursor++] = -10461088;
                    }
                    int texPos;
                    int spanLeft;
                    int texLimit;
                    if (sliceSeg.hasBoost) {
                        // Darkened texture, mirrored past its right edge
                        texPos = skipL * texStep;
                        spanLeft = spanW - skipL;
                        texLimit = imageWidth << 12;
                        while (spanLeft-- > 0 && texPos < texLimit) {
                            // Masking with 0xFEFEFE before the shift halves each channel without
                            // bits spilling into the channel below; alpha is forced opaque.
                            pixels[cursor++] = (texture[texOffset + (texPos >> 12)] & 0xFEFEFE) >> 1 | 0xFF000000;
                            texPos += texStep;
                        }
                        // Reflects an overshoot past the last texel so the mirrored walk resumes
                        // inside the row; with limit 262144, texPos 266240 becomes 258048.
                        if (texPos > texLimit) {
                            texPos = (texLimit << 1) - texPos;
                        }
                        while (true) {
                            texPos -= texStep;
                            if (spanLeft-- > 0 && texPos >= 0) {
                                pixels[cursor++] = (texture[texOffset + (texPos >> 12)] & 0xFEFEFE) >> 1 | 0xFF000000;
                            } else {
                                break;
                            }
                        }
                    } else {
                        texPos = skipL * texStep;
                        spanLeft = spanW - skipL;
                        texLimit = imageWidth << 12;
                        while (spanLeft > 0 && texPos < texLimit) {
                            pixels[cursor++] = texture[texOffset + (texPos >> 12)];
                            texPos += texStep;
                            spanLeft--;
                        }
                        if (texPos > texLimit) {
                            texPos = (texLimit << 1) - texPos;
                        }
                        for (int back = texPos - texStep; spanLeft > 0 && back >= 0; back -= texStep) {
                            pixels[cursor++] = texture[texOffset + (back >> 12)];
                            spanLeft--;
                        }
                    }
                    int fillEnd;
                    if ((fillEnd = cursor + halfW / 8) > rowEnd) {
                        fillEnd = rowEnd;
                    }
                    while (cursor < fillEnd) {
                        pixels[cursor++] = -10461088;
                    }
                    // Same rule as the left side: with this colour only halfW pixels past the band
                    // are painted.
                    if (sliceSeg.edgeColor == -205450) {
                        for (; cursor < rowEnd; ++cursor) {
                            if (cursor < fillEnd + halfW) {
                                pixels[cursor] = sliceSeg.edgeColor;
                            }
                        }
                    } else {
                        while (cursor < rowEnd) {
                            pixels[cursor++] = sliceSeg.edgeColor;
                        }
                    }
                } else {
                    // The road span is entirely off-screen, so the whole row gets one colour.
                    int i;
                    int rowLimit = cursor + 128;
                    for (i = cursor; i < rowLimit; i++) {
                        pixels[i] = -12421888;
                    }
                }
            }
        }
        Game.drawRGB(roadGfx2, pixels, clipBottom << 7, 128, 0, clipBottom, 128, 160 - clipBottom);
        Graphics sideGfx = roadGfx;
        int[] pixels2 = Game.framePixels;
        int segIdx2 = 0;
        TrackSegment seg2 = TrackSegment.getSegment(0);
        int segStart2 = 0;
        int segEnd2 = 0 + seg2.duration;
        int lateralAcc2 = 0;
        int zPos2 = viewX;
        // Side slices sit on world positions that are multiples of 512. With cameraX 1000 and
        // zPos2 128 the first is (1128 / 512 + 1) * 512 - 1000 = 536. At most 16 fit below 8192
        // after the start slice, and at eight ints each that fills the 136 entries of sliceData.
        int nextZ = ((zPos2 + cameraX) / 512 + 1 << 9) - cameraX;
        while (zPos2 + cameraX > segEnd2) {
            segStart2 += seg2.duration;
            seg2 = TrackSegment.getSegment(segIdx2 = (segIdx2 + 1) % TrackSegment.getSegmentCount());
            segEnd2 = segStart2 + seg2.duration;
        }
        int horizonShift2 = seg2.lane * ((8192 - Random.cos(4096 * (zPos2 + cameraX - segStart2) / seg2.duration)) >> 3) >> 11;
        int laneAcc2 = 0;
        int curveAcc2 = 0;
        int gIdx = 0;
        int accum2 = 0;
        // Eight values per slice: depth, scale, lateral, height, segment, segment start, width, row
        int[] sd0 = sliceData;
        gIdx++;
        sd0[0] = zPos2;
        int[] sd1 = sliceData;
        gIdx++;
        sd1[1] = 43008 / zPos2;
        int[] sd2 = sliceData;
        gIdx++;
        sd2[2] = -cameraY;
        int[] sd3 = sliceData;
        gIdx++;
        sd3[3] = horizonY - ((seg2.lane * (8192 - Random.cos(4096 * (zPos2 + cameraX - segStart2) / seg2.duration)) >> 14) - horizonShift2);
        int[] sd4 = sliceData;
        gIdx++;
        sd4[4] = segIdx2;
        int[] sd5 = sliceData;
        gIdx++;
        sd5[5] = segStart2;
        int[] sd6 = sliceData;
        gIdx++;
        sd6[6] = 0;
        int[] sd7 = sliceData;
        gIdx++;
        sd7[7] = 160;
        int prevRow = 64;
        while (nextZ < 8192) {
            while (nextZ + cameraX > segEnd2 && nextZ < 8192) {
                int dz = segEnd2 - zPos2 - cameraX;
                accum2 += (seg2.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * lateralAcc2 >> 10);
                lateralAcc2 += (Random.sin(dz << 11 >> 13) >> 3) * seg2.curve << 1 >> 13;
                zPos2 = segEnd2 - cameraX;
                laneAcc2 += seg2.lane;
                curveAcc2 -= (((seg2.curve << 11 >> 10) * dz >> 3) / 8192);
                segStart2 += seg2.duration;
                seg2 = TrackSegment.getSegment(segIdx2 = (segIdx2 + 1) % TrackSegment.getSegmentCount());
                segEnd2 = segStart2 + seg2.duration;
            }
            int dz4 = nextZ - zPos2;
            int accumNow = accum2 + (seg2.curve * (8192 - Random.cos(dz4 << 11 >> 13)) >> 13) + (dz4 * lateralAcc2 >> 10);
            int heightNow = horizonY - ((seg2.lane * (8192 - Random.cos(4096 * (nextZ + cameraX - segStart2) / seg2.duration)) >> 14) - horizonShift2 + laneAcc2);
            int curveNow = curveAcc2 - (((seg2.curve << 11 >> 10) * dz4 >> 3) / 8192);
            int slope = heightNow * 42 / nextZ;
            // The depth is stored negative when a nearer slice already reached a higher screen
            // row, which puts this slice behind a crest. prevRow is the highest row so far, and it
            // is stored plus 96 as this slice's clip bottom before being updated.
            sliceData[gIdx++] = prevRow >= slope ? nextZ : -nextZ;
            sliceData[gIdx++] = 43008 / nextZ;
            sliceData[gIdx++] = -cameraY + accumNow;
            sliceData[gIdx++] = heightNow;
            sliceData[gIdx++] = segIdx2;
            sliceData[gIdx++] = segStart2;
            sliceData[gIdx++] = curveNow;
            sliceData[gIdx++] = prevRow + 96;
            if (prevRow > slope) {
                prevRow = slope;
            }
            nextZ += 512;
        }
        // The road has already been blitted, so Game.framePixels is reused here. Zeroed, it is fully
        // transparent to the alpha-processing drawRGB below, and only pixels written during this
        // pass show.
        int clr2 = pixels2.length;
        while (clr2-- > 0) {
            pixels2[clr2] = 0;
        }
        int endIdx = gIdx;
        // Reading starts at the farthest slice, five entries from the end. prevTilt takes its
        // height plus 96, prevCenter its lateral offset plus 64, prevLat its scale and prevSlope
        // its signed depth.
        gIdx--;
        gIdx--;
        gIdx--;
        gIdx--;
        gIdx--;
        int prevTilt = 96 + sliceData[gIdx--];
        int prevCenter = 64 + sliceData[gIdx--];
        int prevLat = sliceData[gIdx--];
        int prevSlope = sliceData[gIdx--];
        int pendingShade = seg2.shade != 0 ? 1 : 0;
        // Far to near: hazards, flat scenery and the road sides
        while (gIdx > 0) {
            int clipY;
            if ((clipY = sliceData[gIdx--]) > 159) {
                clipY = 159;
            }
            // Fields are read in reverse order, so the names do not match what was stored: sc
            // holds the curve value, zq the segment start, latF the height, yF the lateral offset,
            // curveF the scale and signed the signed depth.
            int sc = sliceData[gIdx--];
            int zq = sliceData[gIdx--];
            TrackSegment segF = TrackSegment.getSegment(sliceData[gIdx--]);
            int latF = sliceData[gIdx--];
            int yF = sliceData[gIdx--];
            int curveF = sliceData[gIdx--];
            int signed;
            int absZ = (signed = sliceData[gIdx--]) < 0 ? -signed : signed;
            int tiltF = 96 + latF * 42 / absZ;
            int centerF = 64 + yF * 42 / absZ;
            int absPrev = prevSlope < 0 ? -prevSlope : prevSlope;
            int tiltP = 96 + prevTilt * 42 / absPrev;
            int centerP = 64 + prevCenter * 42 / absPrev;
            Vector props;
            if ((props = segF.getProps()) != null) {
                int spritePos;
                int propIdx = props.size();
                while (propIdx-- > 0) {
                    Object prop = props.elementAt(propIdx);
                    if (prop instanceof Hazard) {
                        Hazard hz;
                        // A prop is drawn when its view depth (offset plus segment start minus
                        // cameraX) lies between this slice and the farther slice handled just
                        // before it.
                        if ((spritePos = (hz = (Hazard) prop).offset + zq - cameraX) >= absZ && spritePos < absPrev) {
                            if (hz.kind == 0) {
                                hz.draw(curveF, centerF, tiltF, clipY);
                                continue;
                            }
                            if (hz.kind == 1) {
                                hz.draw(curveF, centerF, tiltF, prevLat, centerP, tiltP, clipY);
                            }
                        }
                        continue;
                    }
                    if (prop instanceof int[][]) {
                        int[][] sprite;
                        if ((spritePos = (sprite = (int[][]) prop)[0][1] + zq - cameraX) >= absZ && spritePos < absPrev && sprite[0][2] == 0) {
                            sideGfx.setClip(0, 0, 128, clipY);
                            Scenery.draw(sideGfx, sprite, yF, latF, absZ, sc);
                            sideGfx.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
            // The shade rectangle is drawn at most once per frame, and only when the segment at
            // the far end of the view has a non-zero shade. Its width is 2.5 times the farther
            // slice's scale, which is the full road width there.
            if (pendingShade != 0 && segF.shade != 0) {
                sideGfx.setClip(0, 0, 128, clipY + 1);
                sideGfx.setColor(segF.shade);
                sideGfx.fillRect(centerF - prevLat * 1280 / 1024, tiltF - prevLat, prevLat * 2560 / 1024, prevLat + 1);
                sideGfx.setClip(0, 0, 128, 160);
                pendingShade = 0;
            }
            boolean stripe = ((absZ + cameraX) / 512 & 1) != 0;
            if (gIdx > 0) {
                TrackSegment.getSegment(sliceData[gIdx - 3]);
            }
            // Only the nearest slice has a depth equal to viewX, because every later one is
            // strictly deeper; that comparison is the last argument.
            segF.draw(sideGfx, centerF, tiltF, centerP, tiltP, curveF, prevLat, gIdx * -4 / 6, stripe, clipY + 1, signed == viewX);
            prevLat = curveF;
            prevSlope = signed;
            prevTilt = latF;
            prevCenter = yF;
        }
        Game.drawRGB(sideGfx, pixels2, 0, 128, 0, 0, 128, 160);
        int rIdx = endIdx;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        // The raised pass starts again from the farthest slice; prevClip is that slice's signed
        // depth.
        int prevClip = sliceData[rIdx--];
        // Raised scenery is drawn after the road surface
        while (rIdx > 0) {
            // The names are shifted here too: latG holds the curve value, yG the segment start,
            // curveG the height and startG the lateral offset, and the scale is skipped.
            // Scenery.draw receives the same values as in the flat pass.
            int clipG = sliceData[rIdx--];
            int latG = sliceData[rIdx--];
            int yG = sliceData[rIdx--];
            TrackSegment segG = TrackSegment.getSegment(sliceData[rIdx--]);
            int curveG = sliceData[rIdx--];
            int startG = sliceData[rIdx--];
            rIdx--;
            int signedG;
            int absG = (signedG = sliceData[rIdx--]) < 0 ? -signedG : signedG;
            int absPrevG = prevClip < 0 ? -prevClip : prevClip;
            Vector props2;
            if ((props2 = segG.getProps()) != null) {
                int size2 = props2.size();
                int spritePos2;
                while (size2-- > 0) {
                    Object prop2 = props2.elementAt(size2);
                    if (prop2 instanceof int[][]) {
                        int[][] sprite2;
                        if ((spritePos2 = (sprite2 = (int[][]) prop2)[0][1] + yG - cameraX) >= absG && spritePos2 < absPrevG && sprite2[0][2] > 0) {
                            sideGfx.setClip(0, 0, 128, clipG);
                            Scenery.draw(sideGfx, sprite2, startG, curveG, absG, latG);
                            sideGfx.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
            prevClip = signedG;
        }
        // sprites is sorted leader first, so cars are drawn in that order and the player last, on
        // top.
        for (int si = 0; si < sprites.length; si++) {
            if (sprites[si] != player) {
                sprites[si].draw(roadGfx, cameraX, -cameraY);
            }
        }
        player.draw(roadGfx, cameraX, -cameraY);
        if (playerIndex == 1 && player.getState() == 3) {
            MenuScreen.drawCelebration(roadGfx);
        }
        Graphics hud = roadGfx;
        int unusedHud = 0;
        Image badge = ResourceCache.getImage(50);
        Image bar = ResourceCache.getImage(49);
        int badgeW = badge.getWidth();
        int badgeH = badge.getHeight();
        hud.drawImage(badge, 128 - badgeW, 2, 20);
        int y1 = 2 + badgeH;
        int yEnd1 = y1 + 6 + Font.title.height + Font.digitFont.height;
        hud.setClip(0, y1, 128, yEnd1 - y1);
        int yStart1 = y1;
        while (y1 < yEnd1) {
            hud.drawImage(bar, 128 - badgeW, y1, 20);
            y1 += bar.getHeight();
        }
        int titleY1 = yStart1 + 2;
        hud.setClip(0, 0, 128, 160);
        Font.textFont.draw(ResourceCache.getString(562), 128 - badgeW + 4, titleY1, hud);
        int rowY2 = titleY1 + Font.textFont.height + 2;
        int labelX = 128 - Font.smallFont.charWidth * 3;
        int position = 0;
        int n2b = sprites.length;
        while (n2b-- > 0) {
            if (sprites[n2b] == player) {
                position = n2b;
                break;
            }
        }
        // Position is the 1-based index in the distance-sorted sprites. After the finish, the
        // position fixed at that moment is shown.
        position++;
        if (player.getState() == 3) {
            position = playerIndex;
        }
        int total = sprites.length;
        String posStr = Integer.toString(position);
        Font.digitFont.draw(posStr, labelX - Font.digitFont.stringWidth(posStr), rowY2 + 3, hud);
        String totalStr = "/" + total;
        Font.smallFont.draw(totalStr, labelX, rowY2 + Font.digitFont.height - Font.smallFont.height + 3, hud);
        int rowY3 = rowY2 + Font.digitFont.height + 2;
        hud.drawImage(badge, 128 - badgeW, rowY3, 20);
        int yA = rowY3 + badgeH;
        int yEndA = yA + 10 + Font.textFont.height * 3 + Font.textFont.height;
        hud.setClip(0, yA, 128, yEndA - yA);
        int yStartA = yA;
        while (yA < yEndA) {
            hud.drawImage(bar, 128 - badgeW, yA, 20);
            yA += bar.getHeight();
        }
        int titleYA = yStartA + 2;
        hud.setClip(0, 0, 128, 160);
        Font.textFont.draw(ResourceCache.getString(450), 128 - badgeW + 4, titleYA, hud);
        int rowYA = titleYA + Font.textFont.height + 2;
        int bestTime = Integer.MAX_VALUE;
        int bestIdx = -1;
        int lapCount;
        // The best lap is chosen among the laps cameraX has completed, at most 3; times of 0 or
        // less are skipped.
        if ((lapCount = cameraX / TrackSegment.getTotalLength()) > 3) {
            lapCount = 3;
        }
        int lapIdx = lapCount;
        while (lapIdx-- > 0) {
            if (laneScores[lapIdx] > 0 && laneScores[lapIdx] < bestTime) {
                bestIdx = lapIdx;
                bestTime = laneScores[bestIdx];
            }
        }
        for (int rank = 0; rank < laneScores.length; rank++) {
            if (timeBuffer.capacity() > 0) {
                timeBuffer.delete(0, timeBuffer.capacity());
            }
            int timeVal;
            if ((timeVal = laneScores[rank] < 0 ? 0 : laneScores[rank]) != 0) {
                formatTime(timeVal);
            } else {
                timeBuffer.append(Game.blankText);
            }
            Font lt;
            (lt = rank == bestIdx ? Font.highlightFont : Font.textFont).draw(timeBuffer.toString(), 128 - lt.charWidth * 7, rowYA, hud);
            rowYA += lt.height + 2;
        }
        hud.drawImage(badge, 128 - badgeW, rowYA, 20);
        int yB = rowYA + badgeH;
        int yEndB = yB + 6 + Font.textFont.height + Player.speedBar.getHeight();
        hud.setClip(0, yB, 128, yEndB - yB);
        int yStartB = yB;
        while (yB < yEndB) {
            hud.drawImage(bar, 128 - badgeW, yB, 20);
            yB += bar.getHeight();
        }
        int titleYB = yStartB + 2;
        hud.setClip(0, 0, 128, 160);
        Font.textFont.draw(ResourceCache.getString(449), 128 - badgeW + 4, titleYB, hud);
        int rowYB = titleYB + Font.textFont.height + 2;
        player.drawHud(hud, rowYB);
        hud.drawImage(badge, 128 - badgeW, rowYB + Player.speedBar.getHeight() + 2, 20);
        Image lapImg;
        int lapW = (lapImg = ResourceCache.getImage(51)).getWidth();
        int lapH = lapImg.getHeight();
        hud.drawImage(lapImg, 128 - lapW, 160 - lapH - 3, 20);
        hud.setColor(16777088);
        Font lt = player.score / 100 >= 7 ? Font.alertFont : Font.normalFont;
        Object obj4 = null;
        lt.draw(Integer.toString(player.score / 100), 93, 136, hud);
        Font scoreFont = Font.alertFont;
        int speedDelta;
        // The shown speed rises by a quarter of the gap per frame while it trails by more than 4,
        // and otherwise snaps to speed * 2, so drops show at once. The digits show displaySpeed >>
        // 10.
        if ((speedDelta = (((GameState) player).speed << 1) - displaySpeed) > 4) {
            displaySpeed += speedDelta >> 2;
        } else {
            displaySpeed = ((GameState) player).speed << 1;
        }
        String speedStr = Integer.toString(displaySpeed >> 10);
        scoreFont.draw(speedStr, 128 - lapW + 35 - scoreFont.stringWidth(speedStr), 160 - lapH - 3 + 16, hud);
        scoreFont.draw(player.gear == 0 ? "N" : Integer.toString(player.gear), 128 - lapW + 51, 160 - lapH - 3 + 4, hud);
        hud.drawImage(banner, 2, 2, 20);
        // nearest is the leading car, or the second car when the player leads.
        GameState nearest = sprites[0];
        if (sprites[0] == player && sprites.length > 1) {
            nearest = sprites[1];
        }
        Image image6 = ResourceCache.getImage(52);
        Image image7 = ResourceCache.getImage(53);
        // The marker drawn second blinks
        if (((GameState) player).distance > nearest.distance) {
            int[] mapPos;
            mapPos = TrackSegment.getMapPosition(nearest.distance);
            hud.drawImage(image6, 2 + mapPos[0] - image6.getWidth() / 2, 2 + mapPos[1] - image6.getHeight() / 2, 20);
            // Bit 0x100 of the race clock toggles every 256 ms.
            if ((scrollPos & 0x100) > 0) {
                mapPos = TrackSegment.getMapPosition(((GameState) player).distance);
                hud.drawImage(image7, 2 + mapPos[0] - image7.getWidth() / 2, 2 + mapPos[1] - image7.getHeight() / 2, 20);
            }
        } else {
            int[] mapPos;
            mapPos = TrackSegment.getMapPosition(((GameState) player).distance);
            hud.drawImage(image7, 2 + mapPos[0] - image7.getWidth() / 2, 2 + mapPos[1] - image7.getHeight() / 2, 20);
            if ((scrollPos & 0x100) > 0) {
                mapPos = TrackSegment.getMapPosition(nearest.distance);
                hud.drawImage(image6, 2 + mapPos[0] - image6.getWidth() / 2, 2 + mapPos[1] - image6.getHeight() / 2, 20);
            }
        }
        Image image8 = ResourceCache.getImage(58);
        hud.drawImage(image8, 1, 159 - image8.getHeight(), 20);
        drawMessages(roadGfx);
    }

    /**
     * Resolves contact between two cars; returns true on a rear-end or side hit.
     */
    private static boolean collide(GameState first, GameState second) {
        // Only pairs within 256 units of wrapped distance and overlapping sideways interact.
        int gap;
        if ((gap = TrackSegment.wrapDistance(first.distance, second.distance)) <= 256 && gap >= -256) {
            if (first.leftEdge <= second.rightEdge && first.rightEdge >= second.leftEdge) {
                // Rear-end contact: first loses 2/3 of the speed difference and second gains half
                // of it, so 3000 and 1800 become 2200 and 2400. second is then moved forward by
                // 256 - gap.
                if (gap > 0 && TrackSegment.wrapDistance(first.frontEdge, second.rearEdge) >= 0) {
                    int lat = first.speed - second.speed;
                    first.speed -= (lat << 1) / 3;
                    second.speed += lat / 2;
                    second.distance += 256 - gap;
                    return true;
                }
                if (gap >= 0 || TrackSegment.wrapDistance(second.frontEdge, first.rearEdge) < 0) {
                    // A side hit counts only if first's right edge crossed second's left edge
                    // during this step. Swerves are averaged and both cars are pushed apart by the
                    // overlap.
                    if (first.rightEdge > second.leftEdge && first.prevRightEdge <= second.prevLeftEdge) {
                        int avgE = (first.swerve + second.swerve) / 2;
                        first.swerve = avgE;
                        second.swerve = avgE;
                        first.lateralSpeed = second.lateralSpeed - (second.leftEdge - second.prevLeftEdge) / 2;
                        second.lateralSpeed = first.lateralSpeed + (first.rightEdge - first.prevRightEdge) / 2;
                        first.lateral -= first.rightEdge - second.leftEdge;
                        second.lateral += first.rightEdge - second.leftEdge;
                        first.bounce(true, first.distance < second.distance);
                        second.bounce(false, second.distance < first.distance);
                        return true;
                    }
                    if (second.rightEdge > first.leftEdge && second.prevRightEdge <= first.prevLeftEdge) {
                        int avgE = (first.swerve + second.swerve) / 2;
                        first.swerve = avgE;
                        second.swerve = avgE;
                        second.lateralSpeed = first.lateralSpeed - (first.leftEdge - first.prevLeftEdge) / 2;
                        first.lateralSpeed = second.lateralSpeed + (second.rightEdge - second.prevRightEdge) / 2;
                        first.lateral += second.rightEdge - first.leftEdge;
                        second.lateral -= second.rightEdge - first.leftEdge;
                        first.bounce(false, first.distance < second.distance);
                        second.bounce(true, second.distance < first.distance);
                        return true;
                    }
                    // The cars already overlap without a crossing this step. They are separated
                    // along the axis with the larger distance: lengthwise to 256 units, or
                    // sideways to 149 either side of the midpoint, 298 apart. These cases return
                    // false, so they do not count as hits.
                    if ((gap > 0 ? gap : -gap) > (first.lateral > second.lateral ? first.lateral - second.lateral : second.lateral - first.lateral)) {
                        if (gap > 0) {
                            second.distance += 256 - gap;
                        } else {
                            first.distance += gap + 256;
                        }
                    } else {
                        int mid = (first.lateral + second.lateral) / 2;
                        if (first.lateral > second.lateral) {
                            second.lateral = mid - 149;
                            first.lateral = mid + 149;
                            first.bounceSide(false, first.distance < second.distance);
                            second.bounceSide(true, second.distance < first.distance);
                        } else {
                            first.lateral = mid - 149;
                            second.lateral = mid + 149;
                            first.bounceSide(true, first.distance < second.distance);
                            second.bounceSide(false, second.distance < first.distance);
                        }
                    }
                    return false;
                }
                // Mirror of the rear-end case, with second behind first.
                int lat = second.speed - first.speed;
                second.speed -= (lat << 1) / 3;
                first.speed += lat / 2;
                first.distance += gap + 256;
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setHorizon(int horizon) {
        horizonY = horizon;
        // viewX is set back to 128 on every call, and paint calls this every frame.
        viewX = 128;
        // Rows 64 down to -63 fill horizonTable[128] down to [1]. Rows at or below 3 get the fixed
        // step 1024 * (5 - row), because the depth difference would divide by zero at rows 0 and
        // -1. With horizonY 256, row 4 gives 10752 / 4 - 10752 / 5 = 2688 - 2150 = 538.
        for (int row = 64; row > -64; row--) {
            if (row <= 3) {
                horizonTable[row + 64] = 1024 * (5 - row);
            } else {
                horizonTable[row + 64] = horizonY * 42 / row - horizonY * 42 / (row + 1);
            }
        }
    }

    /**
     * Writes minutes'seconds"hundredths into the shared timeBuffer and returns it, so the next
     * call overwrites the result. 83450 gives 01'23"45; 100 minutes or more gives three minute
     * digits.
     */
    public static StringBuffer formatTime(int millis) {
        // delete caps its end at the current length, so this empties the buffer.
        if (timeBuffer.capacity() > 0) {
            timeBuffer.delete(0, timeBuffer.capacity());
        }
        int minutes;
        int minTens = (minutes = millis / 60000) / 10;
        int minOnes = minutes % 10;
        int secs;
        int secTens = (secs = (millis % 60000) / 1000) / 10;
        int secOnes = secs % 10;
        int cent;
        int centTens = (cent = (millis % 1000) / 10) / 10;
        int centOnes = cent % 10;
        timeBuffer.append(minTens);
        timeBuffer.append(minOnes);
        timeBuffer.append('\'');
        timeBuffer.append(secTens);
        timeBuffer.append(secOnes);
        timeBuffer.append('"');
        timeBuffer.append(centTens);
        timeBuffer.append(centOnes);
        return timeBuffer;
    }

    public static void resetTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Sets the race clock to -8000 ms, the start of the countdown. messageQueue, rivals and player
     * must already exist, as they do after startRace.
     */
    public static void resetState() {
        hits = 0;
        misses = 0;
        penalties = 0;
        scrollPos = -8000;
        lastFrameTime = System.currentTimeMillis();
        elapsedTime = -8000;
        player.reset();
        displaySpeed = 0;
        player.setState(1);
        for (int i = 0; i < 6; i++) {
            // The first argument runs 1024, 1536 and so on in steps of 512; the second is -640 for
            // even i and 640 for odd i.
            rivals[i].reset(512 * (i + 2), (i & 1) > 0 ? 640 : -640);
            rivals[i].setState(1);
        }
        messageQueue.removeAllElements();
        laneScores[2] = 0;
        laneScores[1] = 0;
        laneScores[0] = 0;
        steerSmooth = 0;
    }

    /**
     * Entries go in as pairs, content then timing, and drawMessages relies on that pairing.
     */
    private static void addMessage(Image[] images, int startTime, int duration) {
        messageQueue.addElement(images);
        messageQueue.addElement(new int[]{startTime, duration, 0});
    }

    private static void drawMessages(Graphics graphics) {
        // Entries are pairs: content, then {start, duration, unused}
        while (messageQueue.size() > 0) {
            // Expired pairs are dropped from the front. Only the first live entry is drawn each
            // frame, so later ones wait until it expires; content is centred on the 128 x 160
            // screen.
            Object msg = messageQueue.elementAt(0);
            int[] timing;
            if ((timing = (int[]) messageQueue.elementAt(1))[0] + timing[1] < scrollPos) {
                messageQueue.removeElementAt(0);
                messageQueue.removeElementAt(0);
                continue;
            }
            if (msg instanceof String) {
                String text = (String) msg;
                Font titleFont;
                int x = 128 - (titleFont = Font.title).stringWidth(text) >> 1;
                titleFont.draw(text, x, 160 - titleFont.height >> 1, graphics);
                return;
            }
            if (msg instanceof Image) {
                Image image = (Image) msg;
                graphics.drawImage(image, (128 - image.getWidth()) / 2, (160 - image.getHeight()) / 2, 20);
                return;
            }
            if (msg instanceof Image[]) {
                Image[] images = (Image[]) msg;
                for (int idx = 0; idx < images.length; idx++) {
                    graphics.drawImage(images[idx], (128 - images[idx].getWidth()) / 2, (160 - images[idx].getHeight()) / 2, 20);
                }
                return;
            }
            return;
        }
    }

    /**
     * Vertical five-tap box blur, wrapping around the image.
     */
    private static int[] blurLanes(int[] src, int width) {
        int len;
        int[] out = new int[len = src.length];
        int pass = width;
        // One column per pass, walking up from the bottom row. Neighbours two rows above and below
        // wrap around the array, so the top and bottom rows blend with each other. The output is
        // opaque.
        while (pass-- > 0) {
            int idx = len + pass;
            int rc;
            int gc;
            int bc;
            int rs;
            int gs;
            int bs;
            while ((idx -= width) >= 0) {
                rc = src[idx] >> 16 & 0xff;
                gc = src[idx] >> 8 & 0xff;
                bc = src[idx] & 0xff;
                int prevIdx = (idx - (width << 1) + len) % len;
                rs = rc + (src[prevIdx] >> 16 & 0xff);
                gs = gc + (src[prevIdx] >> 8 & 0xff);
                bs = bc + (src[prevIdx] & 0xff);
                int prev2Idx = (idx - width + len) % len;
                int r2 = rs + (src[prev2Idx] >> 16 & 0xff);
                int g2 = gs + (src[prev2Idx] >> 8 & 0xff);
                int b2 = bs + (src[prev2Idx] & 0xff);
                int nextIdx = (idx + width) % len;
                int r3 = r2 + (src[nextIdx] >> 16 & 0xff);
                int g3 = g2 + (src[nextIdx] >> 8 & 0xff);
                int b3 = b2 + (src[nextIdx] & 0xff);
                int next2Idx = (idx + (width << 1)) % len;
                int r4 = r3 + (src[next2Idx] >> 16 & 0xff);
                int g4 = g3 + (src[next2Idx] >> 8 & 0xff);
                int b4 = b3 + (src[next2Idx] & 0xff);
                // Red values 10, 20, 30, 40 and 50 average to 30.
                out[idx] = 0xFF000000 | ((r4 / 5) << 16) | ((g4 / 5) << 8) | (b4 / 5);
            }
        }
        return out;
    }

    /**
     * Adds delta to red and green and 3/4 of it to blue, each clamped to 0..255; the result has no
     * alpha bits. 0x808080 with delta 40 gives red and green 168 and blue 158.
     */
    public static int clampColor(int color, int delta) {
        int red;
        if ((red = (color >> 16 & 0xff) + delta) < 0) {
            red = 0;
        }
        if (red > 255) {
            red = 255;
        }
        int green;
        if ((green = (color >> 8 & 0xff) + delta) < 0) {
            green = 0;
        }
        if (green > 255) {
            green = 255;
        }
        int blue;
        if ((blue = (color & 0xff) + delta * 3 / 4) < 0) {
            blue = 0;
        }
        if (blue > 255) {
            blue = 255;
        }
        return red << 16 | green << 8 | blue;
    }

}
