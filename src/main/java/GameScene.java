/*
 * Runs one race. startRace loads the fonts, the track file, the road textures and the background
 * images, then builds six rivals and the player into one cars array. paint moves the simulation
 * forward in fixed 31 ms steps until the race clock catches up with wall-clock time, then draws
 * the frame in layers: background strips, textured road scanlines into Game.framePixels, road
 * sides and scenery, cars, the HUD and queued messages. All state lives in static fields shared
 * between calls. init must run before startRace, startRace before paint, and releaseResources
 * drops what a race loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Drawable {
    /**
     * Counts simulation steps in which collide reported contact between the player and a rival;
     * startRace and resetState zero it.
     */
    public static int hits;
    /**
     * Set to zero by startRace and resetState; nothing in this class increments it.
     */
    public static int misses;
    /**
     * Milliseconds counted after the player finishes, 31 per step. Once it passes 3000, paint
     * calls Game.finishRace and returns without drawing, which is about 97 steps after the finish.
     */
    public static int finishTimer;
    /**
     * Wall-clock time of the previous paint. resetTimer and resetState set it to now, so a pause
     * between frames is not fed into the simulation.
     */
    private static long lastFrameTime;
    /**
     * Wall time accumulated by paint. Like raceClock it starts at -8000, so the two stay
     * comparable and the simulation steps until raceClock is no longer behind it.
     */
    private static int elapsedTime;
    /**
     * Simulated race time in milliseconds, advanced only in steps of 31. It is negative during the
     * countdown, crosses 0 at the start signal, and drives lap times, message expiry and marker
     * blinking.
     */
    public static int raceClock;
    /**
     * Each entry holds that lap's own duration, not a running total. Entries at 0 or below are
     * shown blank and are ignored when the best lap is picked.
     */
    public static int[] lapTimes = new int[3];
    /**
     * Sum of the three lap times, computed once at the finish before Game.updateBestTime is
     * called.
     */
    public static int totalTime;
    /**
     * Flat list of pairs, content first and then an int[] of start time and duration. drawMessages
     * shows and expires only the head pair.
     */
    private static Vector messageQueue;
    private static Image minimap;
    /**
     * Speed shown on the gauge, in the units of player.speed shifted left by one. It eases toward
     * its target so the digits do not jump; the digits are this value shifted right by 10.
     */
    private static int displaySpeed;
    /**
     * Shared output buffer for formatTime and for the lap rows of the HUD. Every use empties it
     * first, so a returned reference is only valid until the next call.
     */
    private static StringBuffer timeBuffer = new StringBuffer(8);
    public static Player player;
    private static Rival[] rivals;
    /**
     * Holds the six rivals plus the player. It is re-sorted by distance on every simulation step,
     * leader first, and that order drives rival updates, draw order and the position readout.
     */
    private static GameState[] cars;
    /**
     * Six offsets, one per rival slot, that startRace adds to the handicap argument when it builds
     * each rival.
     */
    private static int[] handicapOffsets;
    /**
     * One entry per GameState.frameDataA entry. init allocates it zero-filled, and startRace
     * passes the entry for the chosen car to the Player constructor.
     */
    public static int[] carPaintRows;
    /**
     * Eleven rows of three values each. startRace hands each rival a row index into this table.
     */
    public static int[][] paintTable = {{1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0}, {904, 7, 0}, {472, -8, -24},
            {256, 0, 0}, {128, 0, 0}, {0, 0, 0}, {0, -232, -40}, {0, -224, -184}, {0, -240, 16}};
    /**
     * Extra amount added to a paint row index after it is stepped, one entry per paintTable row,
     * so some rows are jumped over.
     */
    private static int[] paintRowSkips = {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};
    /**
     * World distance of the camera, set on each frame to the player's distance minus 2 *
     * nearDepth. All depths used while drawing are measured from it.
     */
    private static int cameraDistance;
    /**
     * Player's lateral position, copied at the start of each frame's drawing. Road and scenery are
     * shifted by its negation.
     */
    private static int cameraLateral;
    /**
     * Smoothed view pitch. paint subtracts it from 256, together with shake, to place the horizon.
     */
    public static int pitchSmooth;
    /**
     * Decays to 7/8 of its value on each step. While it is positive, pitch smoothing is bypassed
     * and the horizon jumps straight to the target.
     */
    public static int shake;
    /**
     * Screen-space horizon term used in every row projection. setHorizon sets it on each frame.
     */
    public static int horizonY;
    /**
     * Depth of the nearest road slice drawn. setHorizon resets it to 128, and the camera sits
     * twice this far behind the player.
     */
    public static int nearDepth;
    /**
     * Ids of the three background images, read from the end of the track file. The paint loop
     * tiles them, and restoreImages releases them.
     */
    private static int skyImageId;
    private static int hillImageId;
    private static int roadImageId;
    /**
     * Screen row, already offset by 96, of the farthest road scanline recorded in the latest
     * frame.
     */
    public static int lastRoadRow;
    /**
     * Depth of the farthest road scanline recorded in the latest frame.
     */
    public static int lastRoadDepth;
    /**
     * Indexed by row + 64 for relative rows -64..64. Each entry is the depth step that the road
     * search in paint uses for that row.
     */
    private static int[] horizonTable;
    /**
     * Road scanline records of five ints each: depth, scale, centre offset, relative row and
     * segment index. 645 = 129 * 5. A zero depth marks an unused record that the drawing pass
     * skips.
     */
    private static int[] visibleSlices;
    /**
     * Side and scenery slice records of eight ints each. 136 entries hold 17 records: the near
     * slice plus up to 16 at 512-unit steps.
     */
    private static int[] sliceData;
    /**
     * Full-resolution pixels of the image at baseImageId, row-major with textureWidth ints per
     * row.
     */
    private static int[] roadTexture;
    /**
     * Pixels of the image at baseImageId + 1. It is read with the first image's width and height,
     * and is drawn over the first 1024 units of each lap.
     */
    private static int[] startTexture;
    /**
     * Vertically blurred copy of roadTexture from blurTexture. It is drawn once the player reaches
     * half of topSpeed.
     */
    private static int[] blurredTexture;
    private static int textureWidth;
    private static int textureHeight;
    /**
     * Four slots per screen row at index y * 4. The first three record whether the road's left
     * edge, right edge and centre at that row lie within the narrowest extent of the nearer rows,
     * plus or minus one pixel. The fourth slot is never written here.
     */
    public static boolean[] slicePainted;
    /**
     * Finishing position, counted from 1, fixed at the moment the player completes the third lap.
     * While the player is in the finished state, the HUD shows this value instead of the live
     * order.
     */
    public static int playerIndex;


    /**
     * Allocates the per-frame buffers and the rival offsets. It must run before startRace, because
     * setHorizon and the rendering loops index these arrays directly.
     */
    public static void init() {
        carPaintRows = new int[GameState.frameDataA.length];
        slicePainted = new boolean[640];
        visibleSlices = new int[645];
        sliceData = new int[136];
        horizonTable = new int[129];
        // Needs horizonTable, which is allocated on the line above; it also sets nearDepth to 128.
        setHorizon(256);
        handicapOffsets = new int[6];
        // The loop runs for i = 5 down to 0.
        int i = 6;
        while (i-- > 0) {
            // Gives the slot offsets -9100, -7280, -5460, 0, 1820 and 3640 for i = 0..5. For i = 2
            // the value is (2 - 3) * 1820 + 3640 * (4 / 6 - 1) = -1820 - 3640 = -5460.
            handicapOffsets[i] = (i - 3) * 1820 + 3640 * ((i << 1) / 6 - 1);
        }
        // Raises the last slot from 3640 to 5460.
        handicapOffsets[5] += 1820;
    }

    /**
     * Loads every asset for a race in a fixed order and bumps Game.loadSteps after each stage. A
     * failure in any unguarded stage jumps to the outer catch, which leaves the race partly built
     * with resetState never called.
     */
    public static void startRace(int trackIndex, int car, int handicap, int difficulty) {
        try {
            hits = 0;
            misses = 0;
            finishTimer = 0;
            // Processes whatever was queued before this race, before the four font resources are
            // queued.
            ResourceCache.load();
            Game.loadSteps++;
            try {
                ResourceCache.queue(0, 1);
                ResourceCache.queue(1, 1);
                ResourceCache.queue(2, 1);
                ResourceCache.queue(3, 1);
                ResourceCache.load();
            } catch (Exception ex) {
            }
            try {
                // Each font block parses one cached byte resource and then releases it, so the raw
                // bytes are not kept once the glyphs are built.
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
                // ByteArrayInputStream rewinds to position 0 on reset when no mark was set, so the
                // same glyph data is parsed a second time with a different last argument.
                stream.reset();
                Font.highlightFont = Font.load(4, stream, -1, false, -1, 16711744);
                stream.close();
            } catch (Exception ex) {
            }
            ResourceCache.release(2, 3);
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(3)));
                Font.alertFont = Font.load(10, stream, 0, false, 0, 16719904);
                // Same rewind as above: one resource yields both the alert font and the normal
                // font.
                stream.reset();
                Font.normalFont = Font.load(10, stream, 0, false, 0, 16777215);
                stream.close();
            } catch (Exception ex) {
            }
            ResourceCache.release(3, 3);
            // Must exist before resetState, which clears it, and before paint queues the countdown
            // messages.
            messageQueue = new Vector();
            Game.buildPauseMenu();
            Game.loadSteps++;
            ResourceCache.queueGroup(589873, 2);
            ResourceCache.load();
            Game.loadSteps++;
            Player.loadAssets();
            Game.loadSteps++;
            // Passes the track resource name and the heading that buildMinimap uses; the track
            // must be loaded before any TrackSegment lookups in paint.
            loadTrack(ResourceCache.getString(Game.trackTable[trackIndex][0]), Game.trackTable[trackIndex][2]);
            Game.loadSteps++;
            Hazard.preloadAll();
            Game.loadSteps++;
            TrackSegment.preloadAll();
            Game.loadSteps++;
            Scenery.preloadAll();
            Game.loadSteps++;
            // Six rivals. resetState, the collision loops and the countdown loop all index exactly
            // six.
            rivals = new Rival[6];
            int minCar = 0;
            int maxCar = 2;
            // Car ranges: difficulty below 2 gives 9..17, difficulty 2 gives 3..8, and anything
            // higher 0..2.
            if (difficulty < 2) {
                minCar = 9;
                maxCar = 17;
            } else if (difficulty < 3) {
                minCar = 3;
                maxCar = 8;
            }
            // paintTable has 11 rows, so each rival steps the index by 22 / 6 = 3 and its mirror
            // by 11 / 6 = 1. paintRowSkips adds at most 3, at index 4 or 5, so the index stays at or
            // below 8 until the next modulo.
            int paintRow = Random.next() % paintTable.length;
            // Worked trace with a starting index of 5: rival 0 gets row 8 and rival 5 gets row 9;
            // rival 1 gets (9 + 3) % 11 = 1 plus skip 2, giving 3, and rival 4 gets 4 plus skip 3,
            // giving 7; rival 2 gets 10 and rival 3 gets 0 plus skip 2, giving 2.
            for (int i = 0; i < 3; i++) {
                paintRow = (paintRow + (paintTable.length << 1) / 6) % paintTable.length;
                paintRow += paintRowSkips[paintRow];
                // Picks a car number in minCar..maxCar by taking the random value modulo the size
                // of the range.
                int rivalCar = Random.next() % (maxCar - minCar + 1) + minCar;
                rivals[i] = new Rival(rivalCar, handicapOffsets[i] + handicap, paintRow);
                Game.loadSteps++;
                // Pairs slots 0 with 5, 1 with 4 and 2 with 3, so the three passes fill all six
                // rival slots. Each rival gets its own handicap offset.
                int mirror = 5 - i;
                if (mirror != i) {
                    rivalCar = Random.next() % (maxCar - minCar + 1) + minCar;
                    paintRow = (paintRow + paintTable.length / 6) % paintTable.length;
                    paintRow += paintRowSkips[paintRow];
                    rivals[mirror] = new Rival(rivalCar, handicapOffsets[mirror] + handicap, paintRow);
                }
                Game.loadSteps++;
            }
            player = new Player(car, carPaintRows[car]);
            Game.loadSteps++;
            // One slot more than the rivals, for the player.
            cars = new GameState[rivals.length + 1];
            int len = rivals.length;
            while (len-- > 0) {
                cars[len] = rivals[len];
            }
            // The player stays the last car until the first sort in paint.
            cars[rivals.length] = player;
            // Puts the clock at -8000 and places every car on the grid. It needs player, rivals
            // and messageQueue, all built above.
            resetState();
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the binary track file with big-endian ints. The file holds a segment count, then one
     * record per segment with its pieces, scenery and hazards, then four image ids. After that it
     * copies the road textures, loads the background images and builds the minimap. Each stage has
     * its own try, so a failed stage does not stop the later ones; baseImageId stays -1 if the
     * parse fails.
     */
    private static void loadTrack(String trackData, int heading) {
        int baseImageId = -1;
        try {
            DataInputStream stream;
            int segCount = (stream = new DataInputStream(GameScene.class.getResourceAsStream(trackData))).readInt();
            while (segCount-- > 0) {
                // Eight ints head each segment: length, curve, lane, image id, image y offset,
                // left colour, right colour and shade.
                int segLength = stream.readInt();
                int segCurve = stream.readInt();
                int segLane = stream.readInt();
                int imageId = stream.readInt();
                int imageOffsetY = stream.readInt();
                int leftColor = stream.readInt();
                int rightColor = stream.readInt();
                int shade = stream.readInt();
                TrackSegment seg;
                TrackSegment.addSegment(seg = new TrackSegment(segLength, segCurve, segLane));
                // An image id of -1 means the segment has no overlay image.
                if (imageId != -1) {
                    seg.setImage(imageId, imageOffsetY);
                }
                seg.setColors(leftColor, rightColor);
                seg.setShade(shade);
                // Each piece is a pair of ints passed straight to addPiece.
                int pieceCount = stream.readInt();
                while (pieceCount-- > 0) {
                    seg.addPiece(stream.readInt(), stream.readInt());
                }
                // Each sprite has slot, x and y, followed by data that Scenery.read consumes from
                // the same stream, so the stream position depends on that reader.
                int spriteCount = stream.readInt();
                while (spriteCount-- > 0) {
                    int spriteSlot = stream.readInt();
                    int spriteX = stream.readInt();
                    int spriteY = stream.readInt();
                    Scenery scenery;
                    (scenery = new Scenery()).read(stream);
                    seg.addSprite(spriteSlot, scenery, spriteX, spriteY);
                }
                // Each hazard has seven ints. A lane of -1 adds an eighth int, which selects the
                // constructor with the extra argument.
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
                    if (hazLane == -1) {
                        ex = stream.readInt();
                        seg.addProp(new Hazard(hazKind, hazLane, hazW, hazH, hazX, hazY, hazFrame, ex));
                    } else {
                        seg.addProp(new Hazard(hazKind, hazLane, hazW, hazH, hazX, hazY, hazFrame));
                    }
                }
            }
            // The four image ids follow the last segment, so they can only be read once every
            // segment record has been consumed.
            baseImageId = stream.readInt();
            skyImageId = stream.readInt();
            hillImageId = stream.readInt();
            roadImageId = stream.readInt();
            stream.close();
        } catch (Exception ex) {
        }
        // The start texture is read using the first one's width and height, so both must be
        // the same size; getRGB throws if the region exceeds the image.
        try {
            // The two textures are consecutive image ids, queued together and loaded in one call.
            ResourceCache.queue(baseImageId, 2);
            ResourceCache.queue(baseImageId + 1, 2);
            ResourceCache.load();
            Game.loadSteps++;
            // Both arrays are sized from the first image.
            textureWidth = ResourceCache.getImage(baseImageId).getWidth();
            textureHeight = ResourceCache.getImage(baseImageId).getHeight();
            roadTexture = new int[textureWidth * textureHeight];
            startTexture = new int[textureWidth * textureHeight];
            ResourceCache.getImage(baseImageId).getRGB(roadTexture, 0, textureWidth, 0, 0, textureWidth, textureHeight);
            // Releases each image once its pixels are copied into the int arrays, since only the
            // arrays are used while drawing.
            ResourceCache.release(baseImageId, 3);
            ResourceCache.getImage(baseImageId + 1).getRGB(startTexture, 0, textureWidth, 0, 0, textureWidth, textureHeight);
            ResourceCache.release(baseImageId + 1, 3);
            Game.loadSteps++;
            // blurredTexture is a blurred copy of roadTexture, used at higher speeds.
            blurredTexture = blurTexture(roadTexture, textureWidth);
            Game.loadSteps++;
        } catch (Exception ex) {
        }
        try {
            ResourceCache.queue(skyImageId, 2);
            ResourceCache.queue(hillImageId, 2);
            ResourceCache.queue(roadImageId, 2);
            ResourceCache.load();
            Game.loadSteps++;
        } catch (Exception ex) {
        }
        try {
            // Must follow the segment parse, because the minimap is built from the segments
            // already added.
            minimap = TrackSegment.buildMinimap(heading);
            Game.loadSteps++;
        } catch (Exception ex) {
        }
    }

    /**
     * Releases the three background images; releaseResources calls it as part of tearing a race
     * down.
     */
    public static void restoreImages() {
        ResourceCache.release(skyImageId, 3);
        ResourceCache.release(hillImageId, 3);
        ResourceCache.release(roadImageId, 3);
    }

    /**
     * Drops the race's references: messages, minimap, backgrounds, textures, track data, fonts,
     * cars and player images. It then releases two cache groups. Calling paint afterwards would
     * hit these nulls, so startRace must run again first.
     */
    public static void releaseResources() {
        messageQueue = null;
        minimap = null;
        restoreImages();
        roadTexture = null;
        blurredTexture = null;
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
        cars = null;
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

    /**
     * Forwards to the player, which is null before startRace and after releaseResources.
     */
    public static void steer(int steer) {
        player.setSteer(steer);
    }

    /**
     * Game hands every key code of the race screen here; the player's car takes them.
     */
    public static void handleKey(int key) {
        player.signal(key);
    }

    /**
     * Runs one frame. First it advances the fixed-step simulation: sorting, updates, collisions,
     * pitch, laps and countdown. Then it draws background, road, sides, scenery, cars, HUD and
     * messages, in that order, because later layers paint over earlier ones.
     */
    public static void paint(Graphics graphics) {
        long now;
        // Milliseconds of wall time since the previous paint.
        int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
        lastFrameTime = now;
        // When flag 0 of Game.cheatFlags is set, the player's distance is put at three full laps,
        // which the lap logic below treats as a finish. Three lap times are made up around an
        // estimate from track length and topSpeed, and the flag is cleared so this runs once.
        if (Game.cheatFlags[0]) {
            player.distance = TrackSegment.getTotalLength() * 3;
            int baseSpeed = TrackSegment.getTotalLength() * 1000 / 60300 * 1000 / (player.topSpeed * 2 * 9 / 10240 * 1000 / 60 / 60);
            lapTimes[0] = baseSpeed + ((Random.next() % (baseSpeed / 16)) - baseSpeed / 32);
            // Rounds down to 10 ms, the same as the normal lap timing: 61237 becomes 61230.
            lapTimes[0] -= lapTimes[0] % 10;
            lapTimes[1] = baseSpeed + ((Random.next() % (baseSpeed / 16)) - baseSpeed / 32);
            lapTimes[1] -= lapTimes[1] % 10;
            lapTimes[2] = baseSpeed + ((Random.next() % (baseSpeed / 16)) - baseSpeed / 32);
            lapTimes[2] -= lapTimes[2] % 10;
            Game.cheatFlags[0] = false;
        }
        // Caps one frame's catch-up at a second of simulation. With elapsed = 1000, the step loop
        // below runs about 33 times, because 1000 / 31 rounds up to 33.
        if (elapsed > 1000) {
            elapsed = 1000;
        }
        elapsedTime += elapsed;
        // Fixed 31 ms simulation steps until the race clock catches up
        while (raceClock < elapsedTime) {
            // For each n from the back, every earlier car is compared with it and swapped if
            // cars[n] is farther along. That leaves the least distance in slot n, so the array
            // ends ordered leader first. Seven cars take 21 comparisons.
            int n = cars.length;
            while (n-- > 0) {
                int inner = n;
                while (inner-- > 0) {
                    if (cars[n].distance > cars[inner].distance) {
                        GameState tmp = cars[inner];
                        cars[inner] = cars[n];
                        cars[n] = tmp;
                    }
                }
            }
            // The player moves before the rivals, so each rival sees the player's new position in
            // the same step.
            player.update();
            for (int idx = 0; idx < cars.length; idx++) {
                if (cars[idx] != player) {
                    Rival rival = (Rival) cars[idx];
                    // Each rival gets the car directly ahead of it in the sorted order, or null
                    // when it leads, plus the player.
                    rival.update(idx > 0 ? cars[idx - 1] : null, player);
                }
            }
            // Player against each of the six rivals. Every reported contact vibrates for 200 ms
            // and counts a hit.
            int rivalIdx = 6;
            while (rivalIdx-- > 0) {
                if (collide(player, rivals[rivalIdx])) {
                    Sound.vibrate(200);
                    hits++;
                }
            }
            // outer runs 5..1 and inner runs below outer, so each of the 15 rival pairs is
            // resolved once per step. Results are ignored for rival-only contacts.
            int outer = rivals.length;
            while (outer-- > 1) {
                int inner = outer;
                while (inner-- > 0) {
                    collide(rivals[outer], rivals[inner]);
                }
            }
            int targetPitch;
            // The target is clamped to -128..64. pitchSmooth moves a quarter of the way each step,
            // (3s + t) >> 2 because + binds before >>; from 0 toward 64 it goes 16, then 28. While
            // shake is positive it snaps to the target.
            if ((targetPitch = player.pitch >> 8) > 64) {
                targetPitch = 64;
            }
            if (targetPitch < -128) {
                targetPitch = -128;
            }
            pitchSmooth = pitchSmooth * 3 + targetPitch >> 2;
            if (shake > 0) {
                pitchSmooth = targetPitch;
            }
            // Integer decay: 7 goes to 6, 5, 4, 3, 2, 1 and then 0, because 1 * 7 >> 3 is 0, so
            // shake always settles at zero.
            shake = shake * 7 >> 3;
            // The lap is completed distance divided by lap length. With a track 10000 long,
            // distance 23500 gives lap 2.
            int lap;
            // lapTimes[lap] holds the current lap's running time: the race clock rounded down to
            // 10 ms, minus the earlier laps. A time of 0 marks a lap's first step, which plays
            // the lap sound for laps 1 and 2. During the countdown the clock is negative, so lap 0
            // can go negative; the HUD shows that as blank.
            if ((lap = player.distance / TrackSegment.getTotalLength()) >= 0) {
                if (lap < 3) {
                    if (lapTimes[lap] == 0) {
                        if (lap == 1) {
                            Sound.play(1, false);
                        } else if (lap == 2) {
                            Sound.play(2, false);
                        }
                    }
                    // Example: with the clock at 95237 on lap 1 and lapTimes[0] = 45000,
                    // lapTimes[1] becomes 95230 - 45000 = 50230.
                    lapTimes[lap] = raceClock - raceClock % 10;
                    int back = lap;
                    while (back-- > 0) {
                        lapTimes[lap] -= lapTimes[back];
                    }
                } else if (player.getState() != 3) {
                    addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(184)}, raceClock, 3000);
                    player.setState(3);
                    // Finds the player's slot in the sorted cars and stores it counted from 1. A
                    // winner triggers MenuScreen.initStars.
                    playerIndex = 0;
                    int slot = cars.length;
                    while (slot-- > 0) {
                        if (cars[slot] == player) {
                            playerIndex = slot;
                            break;
                        }
                    }
                    if (++playerIndex == 1) {
                        MenuScreen.initStars();
                    }
                    totalTime = 0;
                    // Sums the three lap durations into the race total before the best time is
                    // updated.
                    for (int lapNo = 0; lapNo < lapTimes.length; lapNo++) {
                        totalTime += lapTimes[lapNo];
                    }
                    Game.updateBestTime();
                } else {
                    finishTimer += 31;
                }
            }
            // Start countdown messages
            if (raceClock < 0 && raceClock + 31 >= 0) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(183)}, 0, 2000);
                Sound.play(6, false);
                Sound.playMusic(15, true);
                player.setState(2);
                int rivalSlot = 6;
                while (rivalSlot-- > 0) {
                    rivals[rivalSlot].setState(2);
                }
            }
            // Queued with start time -2000 and duration 1500, so drawMessages drops it once the
            // clock passes -500.
            if (raceClock < -2000 && raceClock + 31 >= -2000) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(180)}, -2000, 1500);
                Sound.play(5, false);
            }
            if (raceClock < -4000 && raceClock + 31 >= -4000) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(181)}, -4000, 1500);
                Sound.play(4, false);
            }
            if (raceClock < -6000 && raceClock + 31 >= -6000) {
                addMessage(new Image[]{ResourceCache.getImage(185), ResourceCache.getImage(182)}, -6000, 1500);
                Sound.play(3, false);
            }
            raceClock += 31;
        }
        // Ends the race before drawing anything, so the frame is not drawn over the next screen.
        if (finishTimer > 3000) {
            finishTimer = 0;
            Game.finishRace();
            return;
        }
        Graphics roadGfx = graphics;
        // The camera sits 2 * nearDepth = 256 units behind the player.
        cameraDistance = player.distance - (nearDepth << 1);
        cameraLateral = player.lateral;
        // Pitch and shake lift or lower the horizon, which rebuilds the row step table on each
        // frame.
        setHorizon(256 - pitchSmooth - shake);
        // Walks from segment 0 to the segment containing the near plane. Each whole segment passed
        // adds its scaled curve to curveOffset, the horizontal scroll of the background.
        int segIdx = 0;
        TrackSegment seg = TrackSegment.getSegment(0);
        int segStart = 0;
        int segEnd = 0 + seg.length;
        int lateralAcc = 0;
        int roadShift = 0;
        int accum = 0;
        int row = 64;
        int zPos;
        int lastZ = zPos = nearDepth;
        int curveOffset = 0;
        while (zPos + cameraDistance > segEnd) {
            curveOffset -= (((seg.curve << 7) >> 10) * seg.length >> 3) / 8192;
            segStart += seg.length;
            seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
            segEnd = segStart + seg.length;
        }
        int rawOffset;
        int bgOffset;
        // Adds the part of the current segment already covered and wraps into 0..511. Example: a
        // raw offset of -700 gives -700 % 512 = -188, plus 512, which is 324.
        if ((rawOffset = curveOffset - (((seg.curve << 7) >> 10) * (zPos + cameraDistance - segStart) >> 3) / 8192) < 0) {
            bgOffset = (rawOffset % 512) + 512;
        } else {
            bgOffset = rawOffset % 512;
        }
        // The screen is 128 by 160 pixels throughout this method.
        roadGfx.setClip(0, 0, 128, 160);
        int bgX = bgOffset;
        int flip = 0;
        Image hillImg = ResourceCache.getImage(hillImageId);
        Image roadImg = ResourceCache.getImage(roadImageId);
        Image skyImg = ResourceCache.getImage(skyImageId);
        // Steps bgX back past the left edge by tile widths, alternating the two images by id. When
        // bgX is within half a sky width, one sky width is taken instead.
        while (bgX > 0) {
            if (bgX <= skyImg.getWidth() / 2) {
                bgX -= skyImg.getWidth();
                continue;
            }
            bgX -= flip != 0 ? hillImg.getWidth() : roadImg.getWidth();
            flip = flip == 0 ? 1 : 0;
        }
        // Draws tiles left to right until the screen width is covered. The sky image goes exactly
        // at bgOffset or bgOffset - 512, so it repeats every 512 offset units; every other
        // position alternates the two other images.
        while (bgX < 128) {
            if (bgX == bgOffset || bgX == bgOffset - 512) {
                roadGfx.drawImage(skyImg, bgX, 0, Graphics.TOP | Graphics.LEFT);
                bgX += skyImg.getWidth();
                continue;
            }
            roadGfx.drawImage(flip != 0 ? hillImg : roadImg, bgX, 0, Graphics.TOP | Graphics.LEFT);
            bgX += flip != 0 ? hillImg.getWidth() : roadImg.getWidth();
            flip = flip == 0 ? 1 : 0;
        }
        // Tiles the segment's own overlay image across the screen at its stored y, aligned to the
        // same scroll offset.
        if (seg.getImage() != null) {
            roadGfx.setClip(0, 0, 128, 160);
            Image segImg = seg.getImage();
            int imgX;
            // Places the first tile at or left of x = 0. With bgOffset 300 and width 64, 300 % 64
            // = 44, so the first tile is at -20, then 44 and 108.
            if ((imgX = bgOffset % segImg.getWidth()) > 0) {
                imgX -= segImg.getWidth();
            }
            for (; imgX < 128; imgX += segImg.getWidth()) {
                roadGfx.drawImage(segImg, imgX, seg.imageY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Height already climbed inside the near segment. Later heights subtract it, so hills are
        // measured from the camera's own point on the current segment.
        int horizonShift = seg.rise * ((8192 - Random.cos(4096 * (zPos + cameraDistance - segStart) / seg.length)) >> 3) >> 11;
        int riseAcc = 0;
        int sliceIdx = 0;
        // Clears every record to zero, so slots this frame does not reach are skipped by the
        // scanline pass.
        int clearIdx = visibleSlices.length;
        while (clearIdx-- > 0) {
            visibleSlices[clearIdx] = 0;
        }
        int step;
        // Initial depth step: 128 / 42 = 3.
        if ((step = nearDepth / 42) < 1) {
            step = 1;
        }
        // maxEdge keeps the largest left edge and minEdge the smallest right edge among rows
        // recorded so far, the nearer ones, for the slicePainted tests.
        int maxEdge = Integer.MIN_VALUE;
        int minEdge = Integer.MAX_VALUE;
        int paintedEnd = 160;
        // Walk screen rows from the bottom up, searching the depth that projects onto each row
        while (zPos < 8192) {
            // The relative row starts at 64, one below the screen bottom, so nothing is recorded
            // until the first decrement.
            if (visibleSlices[sliceIdx] == 0 && row < 64) {
                visibleSlices[sliceIdx++] = zPos;
                // 43008 = 42 * 1024, so scale is the projection factor in 1/1024 units: 336 at
                // depth 128 and 42 at depth 1024.
                int scale = visibleSlices[sliceIdx++] = 43008 / zPos;
                int centerX = visibleSlices[sliceIdx++] = (-cameraLateral + roadShift) * 42 / zPos;
                visibleSlices[sliceIdx++] = row;
                visibleSlices[sliceIdx++] = segIdx;
                lastRoadDepth = zPos;
                // Relative rows become screen rows by adding 96: row 63 is y = 159.
                lastRoadRow = row + 96;
                centerX += 64;
                // The road's half width is 1280 world units projected: 420 pixels at depth 128 and
                // 52 at depth 1024.
                int halfW = scale * 1280 >> 10;
                int lo = centerX - halfW;
                int hi = centerX + halfW;
                if (maxEdge < lo) {
                    maxEdge = lo;
                }
                if (minEdge > hi) {
                    minEdge = hi;
                }
                // + binds before <<, so the index is (row + 96) * 4, the first of that screen
                // row's slots.
                int paintIdx = paintedEnd = row + 96 << 2;
                slicePainted[paintIdx++] = lo >= maxEdge - 1 && lo <= minEdge + 1;
                slicePainted[paintIdx++] = hi >= maxEdge - 1 && hi <= minEdge + 1;
                slicePainted[paintIdx] = centerX >= maxEdge - 1 && centerX <= minEdge + 1;
            }
            row--;
            int prevStep;
            // Base step for the new row comes from horizonTable. On a rising segment it is divided
            // by prevStep, shrinking it. Both values are held at 1 or more so the division and the
            // march below cannot stall at zero.
            if ((prevStep = horizonTable[row - 1 + 64] / step) < 1) {
                prevStep = 1;
            }
            step = horizonTable[row + 64];
            if (seg.rise > 0) {
                step /= prevStep;
            }
            if (step < 1) {
                step = 1;
            }
            int startZ;
            int candRow;
            // Marches depth forward in whole steps until the road at that depth projects at or
            // above the target row, or the far limit 8192 is reached. candRow is (horizonY minus
            // hill height, relative to the camera's start) * 42 / depth.
            do {
                startZ = zPos;
                zPos += step;
                int dz;
                // Crossing a segment end folds that segment's curve into accum and lateralAcc and
                // its rise into riseAcc. segStart keeps growing past the lap length while
                // segIdx wraps, so depths stay continuous across the lap boundary.
                for (; zPos + cameraDistance > segEnd && zPos < 8192; segEnd = segStart + seg.length) {
                    dz = segEnd - lastZ - cameraDistance;
                    accum += (seg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * lateralAcc >> 10);
                    lateralAcc += (Random.sin(dz << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
                    lastZ = segEnd - cameraDistance;
                    riseAcc += seg.rise;
                    segStart += seg.length;
                    seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
                }
            } while ((candRow = (horizonY - ((seg.rise * (8192 - Random.cos(4096 * (zPos + cameraDistance - segStart) / seg.length)) >> 14) - horizonShift + riseAcc)) * 42 / zPos) > row && zPos < 8192);
            // Past the far plane, no further rows are recorded.
            if (zPos >= 8192) {
                break;
            }
            // Bisect between the last two depths
            int hiZ = zPos;
            // Halves the interval between startZ, still projecting below the row, and hiZ, at or
            // above it. It stops when the row matches exactly or the interval is one unit.
            for (; candRow != row && hiZ - startZ > 1 && zPos < 8192; zPos = (startZ + hiZ) / 2, candRow = (horizonY - ((seg.rise * (8192 - Random.cos(4096 * (zPos + cameraDistance - segStart) / seg.length)) >> 14) - horizonShift + riseAcc)) * 42 / zPos) {
                if (candRow > row) {
                    startZ = zPos;
                } else {
                    hiZ = zPos;
                }
            }
            int dz;
            // Same segment crossing as above, for the depth the search settled on. roadShift then adds
            // the partial bend of the current segment up to zPos.
            for (; zPos + cameraDistance > segEnd && zPos < 8192; segEnd = segStart + seg.length) {
                dz = segEnd - lastZ - cameraDistance;
                accum += (seg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * lateralAcc >> 10);
                lateralAcc += (Random.sin(dz << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
                lastZ = segEnd - cameraDistance;
                riseAcc += seg.rise;
                segStart += seg.length;
                seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
            }
            // Bend within the current segment from its start to the chosen depth, added to the
            // accumulated bend of earlier segments.
            dz = zPos - lastZ;
            roadShift = accum + (seg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * lateralAcc >> 10);
        }
        // Clears the slots before the farthest recorded row's index, so rows above the road read
        // false. When nothing was recorded, only the first 160 slots are cleared.
        while (paintedEnd-- > 0) {
            slicePainted[paintedEnd] = false;
        }
        // Frame buffer shared with the side pass below. The road is written and blitted before
        // that pass clears it.
        int[] pixels = Game.framePixels;
        int clipBottom = 159;
        // Reads records from the end, five ints each in reverse field order. The tail records are
        // all zero and skipped, so recorded rows are drawn farthest first.
        int recordIdx = visibleSlices.length - 1;
        while (recordIdx > 0) {
            int recordSeg = visibleSlices[recordIdx--];
            int rowY = 96 + visibleSlices[recordIdx--];
            int centerX = 64 + visibleSlices[recordIdx--];
            int scale = visibleSlices[recordIdx--];
            int sliceZ = visibleSlices[recordIdx--];
            TrackSegment sliceSeg = TrackSegment.getSegment(recordSeg);
            if (sliceZ != 0) {
                // clipBottom ends as the topmost road row, and the blit below copies only from
                // there down.
                if (rowY < clipBottom) {
                    clipBottom = rowY;
                }
                // Game.framePixels is a 128-wide frame buffer: index = y * 128 + x.
                int cursor = rowY << 7;
                int worldZ = cameraDistance + sliceZ;
                int halfW = scale * 1280 >> 10;
                // The texture repeats every 2048 world units. With textureHeight 32, worldZ % 2048 =
                // 1024 selects row 16, at offset 16 * textureWidth.
                int texOffset = (((worldZ % TrackSegment.getTotalLength() % 2048 * textureHeight) >> 11) * textureWidth);
                int left = centerX - halfW;
                int right = centerX + halfW;
                // The row is drawn in order: outer colour, shoulder band, textured road, shoulder
                // band, outer colour. A road span entirely off screen fills the row with one flat
                // colour.
                if (left <= 128 && right >= 0) {
                    // Pixels of road hidden left of x = 0: with left = -10, skipL is 10, and the
                    // texture walk starts 10 steps in.
                    int skipL = (left < 0 ? 0 : left) - left;
                    int spanW = (right > 128 ? 128 : right) - left;
                    // texStep is in 20.12 fixed point, sized so textureWidth texels span halfW
                    // pixels; the right half of the road walks the texture back, mirrored. With
                    // textureWidth 64 and halfW 32, texStep is 8192, two texels per pixel.
                    int texStep = 4096 * textureWidth / halfW;
                    int rowBase = cursor;
                    // rowMid is where the visible road starts. A shoulder band halfW / 8 pixels
                    // wide sits left of it, clamped to the row start.
                    int rowMid = cursor + skipL + left;
                    int rowEnd = cursor + 128;
                    int edgeEnd;
                    if ((edgeEnd = rowMid - halfW / 8) < rowBase) {
                        edgeEnd = rowBase;
                    }
                    // Below half of topSpeed the sharp texture is used, otherwise the blurred copy
                    // from blurTexture. The first 1024 units of each lap always use the image loaded
                    // from baseImageId + 1.
                    int[] texture = player.speed < (player.topSpeed >> 1) ? roadTexture : blurredTexture;
                    if (worldZ % TrackSegment.getTotalLength() < 1024) {
                        texture = startTexture;
                    }
                    // For this one left colour, only the halfW pixels nearest the shoulder are
                    // written. Farther pixels keep whatever the buffer held.
                    if (sliceSeg.leftColor == -205450) {
                        for (; cursor < edgeEnd; cursor++) {
                            if (cursor > edgeEnd - halfW) {
                                pixels[cursor] = sliceSeg.leftColor;
                            }
                        }
                    } else {
                        while (cursor < edgeEnd) {
                            pixels[cursor++] = sliceSeg.leftColor;
                        }
                    }
                    while (cursor < rowMid) {
                        pixels[cursor++] = -10461088;
                    }
                    int texPos;
                    int spanLeft;
                    int texLimit;
                    // Darkened variant: & 0xFEFEFE drops alpha and each channel's low bit before
                    // >> 1, so no bit spills into the next channel. 0xFF808080 becomes 0x404040,
                    // with opaque alpha added back.
                    if (sliceSeg.hasBoost) {
                        // Darkened texture, mirrored past its right edge
                        texPos = skipL * texStep;
                        spanLeft = spanW - skipL;
                        texLimit = textureWidth << 12;
                        while (spanLeft-- > 0 && texPos < texLimit) {
                            pixels[cursor++] = (texture[texOffset + (texPos >> 12)] & 0xFEFEFE) >> 1 | 0xFF000000;
                            texPos += texStep;
                        }
                        // Reflects an overshoot about the texture edge. With texLimit 262144 (64
                        // << 12), texPos 266240 becomes 258048, and the first step back then lands
                        // inside the texture.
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
                        texLimit = textureWidth << 12;
                        // Same mirrored walk without darkening. Each pixel reads row texOffset at
                        // column texPos >> 12.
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
                    // Right shoulder band, halfW / 8 pixels wide, clamped to the row end.
                    if ((fillEnd = cursor + halfW / 8) > rowEnd) {
                        fillEnd = rowEnd;
                    }
                    while (cursor < fillEnd) {
                        pixels[cursor++] = -10461088;
                    }
                    // Same rule as the left side: for this colour, only the halfW pixels past the
                    // shoulder are written.
                    if (sliceSeg.rightColor == -205450) {
                        for (; cursor < rowEnd; ++cursor) {
                            if (cursor < fillEnd + halfW) {
                                pixels[cursor] = sliceSeg.rightColor;
                            }
                        }
                    } else {
                        while (cursor < rowEnd) {
                            pixels[cursor++] = sliceSeg.rightColor;
                        }
                    }
                } else {
                    int i;
                    int rowLimit = cursor + 128;
                    for (i = cursor; i < rowLimit; i++) {
                        pixels[i] = -12421888;
                    }
                }
            }
        }
        // Copies rows clipBottom..159, starting at offset clipBottom * 128 in the buffer.
        Game.drawRGB(roadGfx, pixels, clipBottom << 7, 128, 0, clipBottom, 128, 160 - clipBottom);
        Graphics sideGfx = roadGfx;
        int[] sidePixels = Game.framePixels;
        // Second walk for road sides and scenery. It uses fixed 512-unit depth slices instead of
        // one per screen row, with its own copies of the segment and curve accumulators.
        int sideSegIdx = 0;
        TrackSegment sideSeg = TrackSegment.getSegment(0);
        int sideSegStart = 0;
        int sideSegEnd = 0 + sideSeg.length;
        int sideLateralAcc = 0;
        int sideLastZ = nearDepth;
        // Side slices sit on world positions that are multiples of 512. With cameraDistance 1000 and
        // sideLastZ 128 the first is (1128 / 512 + 1) * 512 - 1000 = 536. At most 16 fit below 8192
        // after the start slice, and at eight ints each that fills the 136 entries of sliceData.
        int nextZ = ((sideLastZ + cameraDistance) / 512 + 1 << 9) - cameraDistance;
        // Advances to the segment containing the near plane, as the road walk did.
        while (sideLastZ + cameraDistance > sideSegEnd) {
            sideSegStart += sideSeg.length;
            sideSeg = TrackSegment.getSegment(sideSegIdx = (sideSegIdx + 1) % TrackSegment.getSegmentCount());
            sideSegEnd = sideSegStart + sideSeg.length;
        }
        // Same role as horizonShift: heights are taken relative to the camera's point on its
        // segment.
        int sideHorizonShift = sideSeg.rise * ((8192 - Random.cos(4096 * (sideLastZ + cameraDistance - sideSegStart) / sideSeg.length)) >> 3) >> 11;
        int sideRiseAcc = 0;
        int sideCurveAcc = 0;
        int dataIdx = 0;
        int sideAccum = 0;
        // Eight values per slice: depth, scale, lateral, height, segment, segment start, curve, row
        dataIdx++;
        sliceData[0] = sideLastZ;
        dataIdx++;
        sliceData[1] = 43008 / sideLastZ;
        dataIdx++;
        sliceData[2] = -cameraLateral;
        dataIdx++;
        sliceData[3] = horizonY - ((sideSeg.rise * (8192 - Random.cos(4096 * (sideLastZ + cameraDistance - sideSegStart) / sideSeg.length)) >> 14) - sideHorizonShift);
        dataIdx++;
        sliceData[4] = sideSegIdx;
        dataIdx++;
        sliceData[5] = sideSegStart;
        dataIdx++;
        sliceData[6] = 0;
        dataIdx++;
        sliceData[7] = 160;
        int prevRow = 64;
        // Each pass records one slice, then moves 512 units farther, until the far limit.
        while (nextZ < 8192) {
            while (nextZ + cameraDistance > sideSegEnd && nextZ < 8192) {
                int dz = sideSegEnd - sideLastZ - cameraDistance;
                sideAccum += (sideSeg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * sideLateralAcc >> 10);
                sideLateralAcc += (Random.sin(dz << 11 >> 13) >> 3) * sideSeg.curve << 1 >> 13;
                sideLastZ = sideSegEnd - cameraDistance;
                sideRiseAcc += sideSeg.rise;
                // Separate curve term passed to Scenery.draw. Each segment crossed adds its scaled
                // bend.
                sideCurveAcc -= (((sideSeg.curve << 11 >> 10) * dz >> 3) / 8192);
                sideSegStart += sideSeg.length;
                sideSeg = TrackSegment.getSegment(sideSegIdx = (sideSegIdx + 1) % TrackSegment.getSegmentCount());
                sideSegEnd = sideSegStart + sideSeg.length;
            }
            int dz = nextZ - sideLastZ;
            int accumNow = sideAccum + (sideSeg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * sideLateralAcc >> 10);
            int heightNow = horizonY - ((sideSeg.rise * (8192 - Random.cos(4096 * (nextZ + cameraDistance - sideSegStart) / sideSeg.length)) >> 14) - sideHorizonShift + sideRiseAcc);
            int curveNow = sideCurveAcc - (((sideSeg.curve << 11 >> 10) * dz >> 3) / 8192);
            // Projected relative row of this slice.
            int rowNow = heightNow * 42 / nextZ;
            // prevRow tracks the highest relative row reached so far. A slice at or above it gets
            // a positive depth, one below it (behind a crest) a negative depth. Readers use the
            // absolute value.
            sliceData[dataIdx++] = prevRow >= rowNow ? nextZ : -nextZ;
            sliceData[dataIdx++] = 43008 / nextZ;
            sliceData[dataIdx++] = -cameraLateral + accumNow;
            sliceData[dataIdx++] = heightNow;
            sliceData[dataIdx++] = sideSegIdx;
            sliceData[dataIdx++] = sideSegStart;
            sliceData[dataIdx++] = curveNow;
            // Screen row of the highest road point nearer than this slice, used later as the
            // slice's clip bottom so scenery is cut where the road hides it.
            sliceData[dataIdx++] = prevRow + 96;
            if (prevRow > rowNow) {
                prevRow = rowNow;
            }
            nextZ += 512;
        }
        // The road has already been blitted, so Game.framePixels is reused here. Zeroed, it is fully
        // transparent to the alpha-processing drawRGB below, and only pixels written during this
        // pass show.
        int clearCount = sidePixels.length;
        while (clearCount-- > 0) {
            sidePixels[clearCount] = 0;
        }
        // Index just past the last stored value, kept for the raised-scenery pass.
        int endIdx = dataIdx;
        // Reading starts at the farthest slice, five entries from the end. prevHeight takes its
        // height plus 96, prevLateral its lateral offset plus 64, prevScale its scale and prevSigned
        // its signed depth.
        dataIdx--;
        dataIdx--;
        dataIdx--;
        dataIdx--;
        dataIdx--;
        int prevHeight = 96 + sliceData[dataIdx--];
        int prevLateral = 64 + sliceData[dataIdx--];
        int prevScale = sliceData[dataIdx--];
        int prevSigned = sliceData[dataIdx--];
        // Taken from sideSeg, which after the walk is the farthest slice's segment.
        int pendingShade = sideSeg.shade != 0 ? 1 : 0;
        // Far to near: hazards, flat scenery and the road sides
        while (dataIdx > 0) {
            int clipY;
            // Clip row, clamped to the screen.
            if ((clipY = sliceData[dataIdx--]) > 159) {
                clipY = 159;
            }
            // Fields are read in reverse of the order they were stored; signed is the signed
            // depth.
            int curveF = sliceData[dataIdx--];
            int segStartF = sliceData[dataIdx--];
            TrackSegment segF = TrackSegment.getSegment(sliceData[dataIdx--]);
            int heightF = sliceData[dataIdx--];
            int lateralF = sliceData[dataIdx--];
            int scaleF = sliceData[dataIdx--];
            int signed;
            int absZ = (signed = sliceData[dataIdx--]) < 0 ? -signed : signed;
            // Projects this slice and the farther one to screen row and centre x. Hazards and side
            // strips span the band between them.
            int rowF = 96 + heightF * 42 / absZ;
            int centerF = 64 + lateralF * 42 / absZ;
            int absPrev = prevSigned < 0 ? -prevSigned : prevSigned;
            int rowP = 96 + prevHeight * 42 / absPrev;
            int centerP = 64 + prevLateral * 42 / absPrev;
            Vector props;
            if ((props = segF.getProps()) != null) {
                int spritePos;
                int propIdx = props.size();
                while (propIdx-- > 0) {
                    Object prop = props.elementAt(propIdx);
                    if (prop instanceof Hazard) {
                        Hazard hz;
                        // A prop is drawn when its view depth (offset plus segment start minus
                        // cameraDistance) lies between this slice and the farther slice handled just
                        // before it.
                        if ((spritePos = (hz = (Hazard) prop).offset + segStartF - cameraDistance) >= absZ && spritePos < absPrev) {
                            // Kind 0 hazards are drawn from this slice alone, kind 1 from both
                            // slices. Other kinds are not drawn here.
                            if (hz.kind == 0) {
                                hz.draw(scaleF, centerF, rowF, clipY);
                                continue;
                            }
                            if (hz.kind == 1) {
                                hz.draw(scaleF, centerF, rowF, prevScale, centerP, rowP, clipY);
                            }
                        }
                        continue;
                    }
                    if (prop instanceof int[][]) {
                        int[][] sprite;
                        // Sprite header: [0][1] is its offset in the segment, and [0][2] == 0
                        // selects this flat pass. Sprites with [0][2] > 0 wait for the raised
                        // pass.
                        if ((spritePos = (sprite = (int[][]) prop)[0][1] + segStartF - cameraDistance) >= absZ && spritePos < absPrev && sprite[0][2] == 0) {
                            sideGfx.setClip(0, 0, 128, clipY);
                            Scenery.draw(sideGfx, sprite, lateralF, heightF, absZ, curveF);
                            sideGfx.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
            // Runs at most once per frame, at the first slice whose segment has a shade, and only
            // when the farthest segment had one. It fills a rect 2.5 scales wide and scale + 1
            // tall, clipped to the slice row.
            if (pendingShade != 0 && segF.shade != 0) {
                sideGfx.setClip(0, 0, 128, clipY + 1);
                sideGfx.setColor(segF.shade);
                sideGfx.fillRect(centerF - prevScale * 1280 / 1024, rowF - prevScale, prevScale * 2560 / 1024, prevScale + 1);
                sideGfx.setClip(0, 0, 128, 160);
                pendingShade = 0;
            }
            // Alternates every 512 world units: the parity of the absolute slice position divided
            // by 512.
            boolean stripe = ((absZ + cameraDistance) / 512 & 1) != 0;
            if (dataIdx > 0) {
                TrackSegment.getSegment(sliceData[dataIdx - 3]);
            }
            // Only the nearest slice has a depth equal to nearDepth, because every later one is
            // strictly deeper; that comparison is the last argument.
            segF.draw(sideGfx, centerF, rowF, centerP, rowP, scaleF, prevScale, dataIdx * -4 / 6, stripe, clipY + 1, signed == nearDepth);
            // This slice becomes the farther neighbour of the next, nearer slice.
            prevScale = scaleF;
            prevSigned = signed;
            prevHeight = heightF;
            prevLateral = lateralF;
        }
        // Blits the whole buffer. Zero pixels leave the road frame underneath.
        Game.drawRGB(sideGfx, sidePixels, 0, 128, 0, 0, 128, 160);
        // Steps back eight ints to the farthest record's depth entry.
        int rIdx = endIdx;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        rIdx--;
        // The raised pass starts again from the farthest slice; prevSignedG is that slice's signed
        // depth.
        int prevSignedG = sliceData[rIdx--];
        // Raised scenery is drawn after the road surface
        while (rIdx > 0) {
            // Fields are read in reverse order here too, and the scale is skipped. Scenery.draw
            // receives the same values as in the flat pass.
            int clipG = sliceData[rIdx--];
            int curveG = sliceData[rIdx--];
            int segStartG = sliceData[rIdx--];
            TrackSegment segG = TrackSegment.getSegment(sliceData[rIdx--]);
            int heightG = sliceData[rIdx--];
            int lateralG = sliceData[rIdx--];
            rIdx--;
            int signedG;
            int absG = (signedG = sliceData[rIdx--]) < 0 ? -signedG : signedG;
            int absPrevG = prevSignedG < 0 ? -prevSignedG : prevSignedG;
            Vector propsG;
            if ((propsG = segG.getProps()) != null) {
                int propIdxG = propsG.size();
                int spritePosG;
                while (propIdxG-- > 0) {
                    Object propG = propsG.elementAt(propIdxG);
                    if (propG instanceof int[][]) {
                        int[][] spriteG;
                        if ((spritePosG = (spriteG = (int[][]) propG)[0][1] + segStartG - cameraDistance) >= absG && spritePosG < absPrevG && spriteG[0][2] > 0) {
                            sideGfx.setClip(0, 0, 128, clipG);
                            Scenery.draw(sideGfx, spriteG, lateralG, heightG, absG, curveG);
                            sideGfx.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
            prevSignedG = signedG;
        }
        // cars is sorted leader first, so they are drawn in that order and the player last, on
        // top.
        for (int si = 0; si < cars.length; si++) {
            if (cars[si] != player) {
                cars[si].draw(roadGfx, cameraDistance, -cameraLateral);
            }
        }
        // Drawn after every rival, so the player's car is never covered by one.
        player.draw(roadGfx, cameraDistance, -cameraLateral);
        // Overlay shown only while the player is finished in first place.
        if (playerIndex == 1 && player.getState() == 3) {
            MenuScreen.drawCelebration(roadGfx);
        }
        // Right-hand HUD column with three panels: position, laps and time. Each panel is a badge
        // image followed by the bar image tiled down to the panel's height.
        Graphics hud = roadGfx;
        Image badge = ResourceCache.getImage(50);
        Image bar = ResourceCache.getImage(49);
        int badgeW = badge.getWidth();
        int badgeH = badge.getHeight();
        hud.drawImage(badge, 128 - badgeW, 2, Graphics.TOP | Graphics.LEFT);
        int posBarY = 2 + badgeH;
        int posBarEnd = posBarY + 6 + Font.title.height + Font.digitFont.height;
        hud.setClip(0, posBarY, 128, posBarEnd - posBarY);
        int posBoxTop = posBarY;
        // The clip cuts the last bar tile at posBarEnd, so the panel has exact height even when it
        // is not a whole number of tiles.
        while (posBarY < posBarEnd) {
            hud.drawImage(bar, 128 - badgeW, posBarY, Graphics.TOP | Graphics.LEFT);
            posBarY += bar.getHeight();
        }
        int posTitleY = posBoxTop + 2;
        hud.setClip(0, 0, 128, 160);
        Font.textFont.draw(ResourceCache.getString(562), 128 - badgeW + 4, posTitleY, hud);
        int posRowY = posTitleY + Font.textFont.height + 2;
        // The digits end three small-font character widths from the right edge, and the "/total"
        // text starts there.
        int labelX = 128 - Font.smallFont.charWidth * 3;
        int position = 0;
        int slot = cars.length;
        while (slot-- > 0) {
            if (cars[slot] == player) {
                position = slot;
                break;
            }
        }
        // Position is the 1-based index in the distance-sorted cars. After the finish, the
        // position fixed at that moment is shown.
        position++;
        if (player.getState() == 3) {
            position = playerIndex;
        }
        int total = cars.length;
        String posStr = Integer.toString(position);
        Font.digitFont.draw(posStr, labelX - Font.digitFont.stringWidth(posStr), posRowY + 3, hud);
        String totalStr = "/" + total;
        Font.smallFont.draw(totalStr, labelX, posRowY + Font.digitFont.height - Font.smallFont.height + 3, hud);
        int lapsBadgeY = posRowY + Font.digitFont.height + 2;
        hud.drawImage(badge, 128 - badgeW, lapsBadgeY, Graphics.TOP | Graphics.LEFT);
        int lapsBarY = lapsBadgeY + badgeH;
        // Room for three lap rows plus a title, each one text line, with 10 pixels of spacing.
        int lapsBarEnd = lapsBarY + 10 + Font.textFont.height * 3 + Font.textFont.height;
        hud.setClip(0, lapsBarY, 128, lapsBarEnd - lapsBarY);
        int lapsBoxTop = lapsBarY;
        while (lapsBarY < lapsBarEnd) {
            hud.drawImage(bar, 128 - badgeW, lapsBarY, Graphics.TOP | Graphics.LEFT);
            lapsBarY += bar.getHeight();
        }
        int lapsTitleY = lapsBoxTop + 2;
        hud.setClip(0, 0, 128, 160);
        Font.textFont.draw(ResourceCache.getString(450), 128 - badgeW + 4, lapsTitleY, hud);
        int lapsRowY = lapsTitleY + Font.textFont.height + 2;
        int bestTime = Integer.MAX_VALUE;
        int bestIdx = -1;
        int lapCount;
        // The best lap is chosen among the laps cameraDistance has completed, at most 3; times of 0 or
        // less are skipped.
        if ((lapCount = cameraDistance / TrackSegment.getTotalLength()) > 3) {
            lapCount = 3;
        }
        int lapIdx = lapCount;
        while (lapIdx-- > 0) {
            if (lapTimes[lapIdx] > 0 && lapTimes[lapIdx] < bestTime) {
                bestIdx = lapIdx;
                bestTime = lapTimes[bestIdx];
            }
        }
        for (int lapNo = 0; lapNo < lapTimes.length; lapNo++) {
            if (timeBuffer.capacity() > 0) {
                // StringBuffer.delete clamps the end to the current length, so deleting up to
                // capacity empties the buffer.
                timeBuffer.delete(0, timeBuffer.capacity());
            }
            int timeVal;
            // Negative countdown times and unstarted laps (0) show Game.blankText. Others are
            // formatted into timeBuffer by formatTime.
            if ((timeVal = lapTimes[lapNo] < 0 ? 0 : lapTimes[lapNo]) != 0) {
                formatTime(timeVal);
            } else {
                timeBuffer.append(Game.blankText);
            }
            Font timeFont;
            (timeFont = lapNo == bestIdx ? Font.highlightFont : Font.textFont).draw(timeBuffer.toString(), 128 - timeFont.charWidth * 7, lapsRowY, hud);
            lapsRowY += timeFont.height + 2;
        }
        hud.drawImage(badge, 128 - badgeW, lapsRowY, Graphics.TOP | Graphics.LEFT);
        int timeBarY = lapsRowY + badgeH;
        // The time panel is tall enough for its title plus the player's speed bar image, which
        // drawHud fills.
        int timeBarEnd = timeBarY + 6 + Font.textFont.height + Player.speedBar.getHeight();
        hud.setClip(0, timeBarY, 128, timeBarEnd - timeBarY);
        int timeBoxTop = timeBarY;
        while (timeBarY < timeBarEnd) {
            hud.drawImage(bar, 128 - badgeW, timeBarY, Graphics.TOP | Graphics.LEFT);
            timeBarY += bar.getHeight();
        }
        int timeTitleY = timeBoxTop + 2;
        hud.setClip(0, 0, 128, 160);
        Font.textFont.draw(ResourceCache.getString(449), 128 - badgeW + 4, timeTitleY, hud);
        int timeRowY = timeTitleY + Font.textFont.height + 2;
        player.drawHud(hud, timeRowY);
        hud.drawImage(badge, 128 - badgeW, timeRowY + Player.speedBar.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        Image gaugeImg;
        int gaugeW = (gaugeImg = ResourceCache.getImage(51)).getWidth();
        int gaugeH = gaugeImg.getHeight();
        // Gauge in the bottom-right corner, 3 pixels above the screen bottom. Speed and gear are
        // placed at fixed offsets inside it.
        hud.drawImage(gaugeImg, 128 - gaugeW, 160 - gaugeH - 3, Graphics.TOP | Graphics.LEFT);
        hud.setColor(16777088);
        // Rpm is shown in hundreds, switching to alertFont at 700 and above.
        Font rpmFont = player.rpm / 100 >= 7 ? Font.alertFont : Font.normalFont;
        rpmFont.draw(Integer.toString(player.rpm / 100), 93, 136, hud);
        Font speedFont = Font.alertFont;
        int speedDelta;
        // Rises by a quarter of the gap while the target is more than 4 above, and otherwise snaps
        // to it, which includes every decrease. From 1000 toward 2000 it goes 1250, then 1437.
        if ((speedDelta = (player.speed << 1) - displaySpeed) > 4) {
            displaySpeed += speedDelta >> 2;
        } else {
            displaySpeed = player.speed << 1;
        }
        String speedStr = Integer.toString(displaySpeed >> 10);
        speedFont.draw(speedStr, 128 - gaugeW + 35 - speedFont.stringWidth(speedStr), 160 - gaugeH - 3 + 16, hud);
        // Gear 0 is shown as N.
        speedFont.draw(player.gear == 0 ? "N" : Integer.toString(player.gear), 128 - gaugeW + 51, 160 - gaugeH - 3 + 4, hud);
        hud.drawImage(minimap, 2, 2, Graphics.TOP | Graphics.LEFT);
        // The leader, or the second car when the player leads, is the one rival marked on the
        // minimap.
        GameState nearest = cars[0];
        if (cars[0] == player && cars.length > 1) {
            nearest = cars[1];
        }
        Image rivalMarker = ResourceCache.getImage(52);
        Image playerMarker = ResourceCache.getImage(53);
        // The marker drawn second blinks
        if (player.distance > nearest.distance) {
            int[] mapPos;
            mapPos = TrackSegment.getMapPosition(nearest.distance);
            hud.drawImage(rivalMarker, 2 + mapPos[0] - rivalMarker.getWidth() / 2, 2 + mapPos[1] - rivalMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            if ((raceClock & 0x100) > 0) {
                mapPos = TrackSegment.getMapPosition(player.distance);
                hud.drawImage(playerMarker, 2 + mapPos[0] - playerMarker.getWidth() / 2, 2 + mapPos[1] - playerMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int[] mapPos;
            mapPos = TrackSegment.getMapPosition(player.distance);
            hud.drawImage(playerMarker, 2 + mapPos[0] - playerMarker.getWidth() / 2, 2 + mapPos[1] - playerMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            if ((raceClock & 0x100) > 0) {
                mapPos = TrackSegment.getMapPosition(nearest.distance);
                hud.drawImage(rivalMarker, 2 + mapPos[0] - rivalMarker.getWidth() / 2, 2 + mapPos[1] - rivalMarker.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        Image cornerImg = ResourceCache.getImage(58);
        hud.drawImage(cornerImg, 1, 159 - cornerImg.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Messages are drawn last, over the HUD.
        drawMessages(roadGfx);
    }

    /**
     * Resolves contact between two cars; returns true on a rear-end or side hit.
     */
    private static boolean collide(GameState first, GameState second) {
        int gap;
        // Only cars within 256 units along the track, measured with lap wrap by
        // TrackSegment.wrapDistance, can touch.
        if ((gap = TrackSegment.wrapDistance(first.distance, second.distance)) <= 256 && gap >= -256) {
            // Lateral spans must overlap too.
            if (first.leftEdge <= second.rightEdge && first.rightEdge >= second.leftEdge) {
                if (gap > 0 && TrackSegment.wrapDistance(first.frontEdge, second.rearEdge) >= 0) {
                    // Rear-end contact with gap > 0: first loses 2/3 of the speed difference and
                    // second gains half of it. With a difference of 300, first drops 200 and
                    // second gains 150, and second is pushed to a 256-unit spacing.
                    int speedDiff = first.speed - second.speed;
                    first.speed -= (speedDiff << 1) / 3;
                    second.speed += speedDiff / 2;
                    second.distance += 256 - gap;
                    return true;
                }
                if (gap >= 0 || TrackSegment.wrapDistance(second.frontEdge, first.rearEdge) < 0) {
                    // first's right edge crossed second's left edge during this step. The swerves
                    // are averaged, lateral speeds are handed across, and both cars are pushed
                    // apart by the overlap.
                    if (first.rightEdge > second.leftEdge && first.prevRightEdge <= second.prevLeftEdge) {
                        int avgSwerve = (first.swerve + second.swerve) / 2;
                        first.swerve = avgSwerve;
                        second.swerve = avgSwerve;
                        first.lateralSpeed = second.lateralSpeed - (second.leftEdge - second.prevLeftEdge) / 2;
                        second.lateralSpeed = first.lateralSpeed + (first.rightEdge - first.prevRightEdge) / 2;
                        first.lateral -= first.rightEdge - second.leftEdge;
                        second.lateral += first.rightEdge - second.leftEdge;
                        first.bounce(true, first.distance < second.distance);
                        second.bounce(false, second.distance < first.distance);
                        return true;
                    }
                    // Mirror case: second's right edge crossed first's left edge during this step.
                    if (second.rightEdge > first.leftEdge && second.prevRightEdge <= first.prevLeftEdge) {
                        int avgSwerve = (first.swerve + second.swerve) / 2;
                        first.swerve = avgSwerve;
                        second.swerve = avgSwerve;
                        second.lateralSpeed = first.lateralSpeed - (first.leftEdge - first.prevLeftEdge) / 2;
                        first.lateralSpeed = second.lateralSpeed + (second.rightEdge - second.prevRightEdge) / 2;
                        first.lateral += second.rightEdge - first.leftEdge;
                        second.lateral -= second.rightEdge - first.leftEdge;
                        first.bounce(false, first.distance < second.distance);
                        second.bounce(true, second.distance < first.distance);
                        return true;
                    }
                    // No edge crossing: if the along-track gap exceeds the lateral separation, the
                    // cars are separated along the track. Otherwise they are placed 298 apart
                    // around their lateral midpoint. These separations return false and do not
                    // count as hits.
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
                // Remaining case, gap < 0 with second's front reaching first's rear: the same
                // speed exchange with the roles swapped, and first is moved forward.
                int speedDiff = second.speed - first.speed;
                second.speed -= (speedDiff << 1) / 3;
                first.speed += speedDiff / 2;
                first.distance += gap + 256;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * For rows 4..64 each entry is the depth gap between adjacent rows: with horizonY 256, depth
     * 10752 / 64 = 168 at row 64 and 10752 / 65 = 165 at row 65, so the entry is 3. Rows 3 and
     * above use 1024 * (5 - row), which is 2048 at row 3.
     */
    private static void setHorizon(int horizon) {
        horizonY = horizon;
        // nearDepth is set back to 128 on every call, and paint calls this every frame.
        nearDepth = 128;
        for (int row = 64; row > -64; row--) {
            if (row <= 3) {
                horizonTable[row + 64] = 1024 * (5 - row);
            } else {
                horizonTable[row + 64] = horizonY * 42 / row - horizonY * 42 / (row + 1);
            }
        }
    }

    /**
     * Writes MM'SS"CC into the shared timeBuffer and returns it. 83456 ms gives minutes 1, seconds
     * 23 and hundredths 45, so 01'23"45. 100 minutes or more adds a digit.
     */
    public static StringBuffer formatTime(int millis) {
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

    /**
     * Call before paint resumes after a pause, so the paused time is not simulated.
     */
    public static void resetTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Puts the race back on the grid: the clock at -8000 for the four countdown marks, the player
     * and rivals in state 1, lap times and messages cleared. It needs player, rivals and
     * messageQueue already built.
     */
    public static void resetState() {
        hits = 0;
        misses = 0;
        finishTimer = 0;
        raceClock = -8000;
        lastFrameTime = System.currentTimeMillis();
        elapsedTime = -8000;
        player.reset();
        displaySpeed = 0;
        player.setState(1);
        for (int i = 0; i < 6; i++) {
            // Rivals start 1024..3584 units ahead in steps of 512, with even slots at lateral -640
            // and odd slots at +640.
            rivals[i].reset(512 * (i + 2), (i & 1) > 0 ? 640 : -640);
            rivals[i].setState(1);
        }
        messageQueue.removeAllElements();
        lapTimes[2] = 0;
        lapTimes[1] = 0;
        lapTimes[0] = 0;
        pitchSmooth = 0;
    }

    /**
     * Adds two queue entries per message. The third timing int is always 0 and is never read.
     */
    private static void addMessage(Image[] images, int startTime, int duration) {
        messageQueue.addElement(images);
        messageQueue.addElement(new int[]{startTime, duration, 0});
    }

    /**
     * Removes expired pairs from the head, where expired means start + duration < raceClock. It
     * then draws only the head message centred and returns, so later messages wait until the head
     * expires. An unrecognised content type stops drawing without being removed.
     */
    private static void drawMessages(Graphics graphics) {
        // Entries are pairs: content, then {start, duration, unused}
        while (messageQueue.size() > 0) {
            Object msg = messageQueue.elementAt(0);
            int[] timing;
            if ((timing = (int[]) messageQueue.elementAt(1))[0] + timing[1] < raceClock) {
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
                graphics.drawImage(image, (128 - image.getWidth()) / 2, (160 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (msg instanceof Image[]) {
                Image[] images = (Image[]) msg;
                for (int idx = 0; idx < images.length; idx++) {
                    graphics.drawImage(images[idx], (128 - images[idx].getWidth()) / 2, (160 - images[idx].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            return;
        }
    }

    /**
     * Vertical five-tap box blur, wrapping around the image.
     */
    private static int[] blurTexture(int[] src, int width) {
        int len;
        int[] out = new int[len = src.length];
        int column = width;
        while (column-- > 0) {
            int idx = len + column;
            int red;
            int green;
            int blue;
            int redSum2;
            int greenSum2;
            int blueSum2;
            // Walks the column from the bottom row to the top, one width at a time.
            while ((idx -= width) >= 0) {
                red = src[idx] >> 16 & 0xff;
                green = src[idx] >> 8 & 0xff;
                blue = src[idx] & 0xff;
                int twoAboveIdx = (idx - (width << 1) + len) % len;
                redSum2 = red + (src[twoAboveIdx] >> 16 & 0xff);
                greenSum2 = green + (src[twoAboveIdx] >> 8 & 0xff);
                blueSum2 = blue + (src[twoAboveIdx] & 0xff);
                int aboveIdx = (idx - width + len) % len;
                int redSum3 = redSum2 + (src[aboveIdx] >> 16 & 0xff);
                int greenSum3 = greenSum2 + (src[aboveIdx] >> 8 & 0xff);
                int blueSum3 = blueSum2 + (src[aboveIdx] & 0xff);
                int belowIdx = (idx + width) % len;
                int redSum4 = redSum3 + (src[belowIdx] >> 16 & 0xff);
                int greenSum4 = greenSum3 + (src[belowIdx] >> 8 & 0xff);
                int blueSum4 = blueSum3 + (src[belowIdx] & 0xff);
                int twoBelowIdx = (idx + (width << 1)) % len;
                int redSum5 = redSum4 + (src[twoBelowIdx] >> 16 & 0xff);
                int greenSum5 = greenSum4 + (src[twoBelowIdx] >> 8 & 0xff);
                int blueSum5 = blueSum4 + (src[twoBelowIdx] & 0xff);
                out[idx] = 0xFF000000 | ((redSum5 / 5) << 16) | ((greenSum5 / 5) << 8) | (blueSum5 / 5);
            }
        }
        return out;
    }

    /**
     * Adds delta to red and green and 3/4 of delta to blue, each clamped to 0..255, and returns
     * RGB with no alpha bits. 0x808080 with delta 100 gives red 228, green 228 and blue 203. With
     * delta -200, every channel drops to 0.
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
