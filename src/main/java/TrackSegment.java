/*
 * Keeps the track as an ordered static list of segments, each with a length, curve and rise plus
 * its own props and wall or shape pieces, and renders those pieces and a minimap of the whole
 * course. Segments are built with the constructor, registered with addSegment and filled through
 * addPiece, addProp and addSprite; addPiece shares one texture or shape record per resource id
 * across every segment through two static lists. preloadAll runs after building and before
 * drawing: it loads those resources through ResourceCache and turns them into the pixel arrays and
 * vertex lists that draw reads by record index. draw writes wall columns straight into
 * Game.framePixels, a buffer 128 pixels wide, and fills polygon shapes through Graphics.
 * buildMinimap reuses that buffer to rasterize the sampled path, and getMapPosition and
 * wrapDistance then convert distances using that path and the summed length.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackSegment implements Constants, Drawable {
    /**
     * Added to totalLength in addSegment; buildMinimap advances its sampling walk segment by
     * segment using it.
     */
    public final int length;
    /**
     * Turn rate used by buildMinimap; a value of 0 keeps that stretch of the path straight.
     */
    public final int curve;
    public final int rise;
    /**
     * Holds Hazard objects from addProp and int[][] sprite records from addSprite, so its elements
     * are of two kinds.
     */
    private Vector props;
    /**
     * Each element is an int[3]: the typeTable kind, the flag bits, and an index into imageRecords
     * or dataRecords depending on the kind's type.
     */
    private Vector pieces;
    public boolean hasBoost;
    public int leftColor;
    public int rightColor;
    public int shade;
    /**
     * One int[2][] per distinct wall resource id: row 0 is {resource id, width, height}, with
     * width and height filled by preloadAll, and row 1 receives the ARGB pixels.
     */
    private static Vector imageRecords;
    /**
     * One int[3][] per distinct shape resource id: row 0 is {resource id, frame count}, and rows 1
     * and 2 receive the vertex lists of up to two frames read by preloadAll.
     */
    private static Vector dataRecords;
    /**
     * -1 means no background image; preloadAll then queues nothing for this segment and getImage
     * returns null.
     */
    private int imageId = -1;
    /**
     * Set by setImage to the given offset plus 96; stays -1 until then.
     */
    public int imageY = -1;
    private static Vector segments;
    /**
     * Sum of every added segment's length; the period that positions wrap at in getMapPosition and
     * wrapDistance.
     */
    private static int totalLength = 0;
    // {0 = textured wall, resource id, height, overhang, texture repeats} or {1 = polygon shape, resource id}
    private static int[][] typeTable = {
        {1, 82},
        {1, 83},
        {0, 84, 512, 128, 1},
        {0, 85, 128, 64, 1},
        {0, 86, 512, 0, 1},
        {0, 87, 256, 128, 2},
        {0, 88, 128, 128, 2},
        {0, 89, 512, 128, 1},
        {0, 90, 256, 128, 2},
        {0, 91, 512, 0, 1},
        {0, 92, 512, 0, 2},
        {0, 93, 128, 0, 1},
        {1, 94},
        {1, 95},
        {0, 96, 512, 0, 1},
        {0, 98, 128, 64, 1},
        {0, 97, 512, 128, 1},
        {0, 93, 42, 0, 1}
    };
    /**
     * Minimap size in pixels without its border, set by buildMinimap so that the longer side is
     * 40.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Bounds of the sampled path, widened by 1024 each way in buildMinimap and reused by
     * getMapPosition.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Alternating x, y samples of the track, one every 512 length units, filled by buildMinimap.
     */
    private static int[] pathPoints;
    /**
     * Shared result array of getMapPosition, overwritten on every call.
     */
    private static int[] pathResult = new int[2];

    /**
     * Runs two independent passes, one for wall textures and one for shape data. Any exception
     * ends only the pass it occurs in, silently, so a failure while decoding images leaves later
     * image records without pixels but still lets the shape pass run.
     */
    public static void preloadAll() {
        try {
            ResourceCache.load();
            int count = imageRecords.size();
            while (count-- > 0) {
                int[][] record = (int[][]) imageRecords.elementAt(count);
                // Wall textures are queued with argument 1 and segment background images with 2;
                // both go out in the single load that follows.
                ResourceCache.queue(record[0][0], 1);
            }
            int segmentIndex = segments.size();
            while (segmentIndex-- > 0) {
                TrackSegment segment;
                if ((segment = (TrackSegment) segments.elementAt(segmentIndex)).imageId != -1) {
                    ResourceCache.queue(segment.imageId, 2);
                }
            }
            // Everything is requested before this load, and getBytes is read only after it.
            ResourceCache.load();
            int remaining = imageRecords.size();
            while (remaining-- > 0) {
                int[][] record;
                // Decodes the loaded bytes and copies every pixel into record[1] as ARGB ints,
                // row-major with a stride equal to the width, which is the layout draw indexes as
                // x + row * width.
                Image image = Image.createImage(ResourceCache.getBytes((record = (int[][]) imageRecords.elementAt(remaining))[0][0]), 0,
                        ResourceCache.getBytes(record[0][0]).length);
                int width = record[0][1] = image.getWidth();
                int height = record[0][2] = image.getHeight();
                record[1] = new int[width * height];
                image.getRGB(record[1], 0, width, 0, 0, width, height);
                // Only the texture bytes are released once their pixels are copied; background
                // images queued above are left for getImage to fetch from ResourceCache.
                ResourceCache.release(record[0][0], 3);
            }
        } catch (Exception ignored) {
        }

        try {
            ResourceCache.load();
            int count = dataRecords.size();
            while (count-- > 0) {
                int[][] record = (int[][]) dataRecords.elementAt(count);
                ResourceCache.queue(record[0][0], 1);
            }
            ResourceCache.load();
            int remaining = dataRecords.size();
            while (remaining-- > 0) {
                int[][] record = (int[][]) dataRecords.elementAt(remaining);
                // DataInputStream reads big-endian ints: a frame count, then for each frame a
                // vertex count followed by four ints per vertex.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(record[0][0])));
                record[0][1] = stream.readInt();
                for (int frame = 0; frame < record[0][1]; frame++) {
                    // Shifting by 2 multiplies the vertex count by the four ints per vertex, so 6
                    // vertices give a 24-int array; frame n goes to record row n + 1.
                    record[frame + 1] = new int[stream.readInt() << 2];
                    for (int value = 0; value < record[frame + 1].length; value++) {
                        record[frame + 1][value] = stream.readInt();
                    }
                }
                ResourceCache.release(record[0][0], 3);
                stream.close();
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Starts with no props or pieces, hasBoost false and both side colors set to the same default;
     * shade stays 0 until setShade.
     */
    public TrackSegment(int length, int curve, int rise) {
        this.length = length;
        this.curve = curve;
        this.rise = rise;
        this.props = new Vector();
        this.pieces = new Vector();
        this.hasBoost = false;
        this.rightColor = -12421888;
        this.leftColor = -12421888;
    }

    public final void setColors(int leftColor, int rightColor) {
        this.leftColor = leftColor;
        this.rightColor = rightColor;
    }

    public final void setShade(int shade) {
        this.shade = shade;
    }

    /**
     * Drops every static list and the path so the next addSegment begins a new track; mapWidth,
     * mapHeight and the bounds keep their old values until buildMinimap runs again.
     */
    public static void reset() {
        pathPoints = null;
        imageRecords = null;
        dataRecords = null;
        segments = null;
        totalLength = 0;
    }

    /**
     * Counts one more Game.loadSteps per segment and creates all three static lists on the first
     * call after reset, so addPiece, which uses the record lists, needs at least one addSegment
     * before it.
     */
    public static void addSegment(TrackSegment segment) {
        Game.loadSteps++;
        if (segments == null) {
            segments = new Vector();
            imageRecords = new Vector();
            dataRecords = new Vector();
        }

        totalLength += segment.length;
        segments.addElement(segment);
    }

    public static int getTotalLength() {
        return totalLength;
    }

    /**
     * Before the first addSegment, or after reset, segments is null and this and getSegment throw
     * NullPointerException.
     */
    public static int getSegmentCount() {
        return segments.size();
    }

    public static TrackSegment getSegment(int index) {
        return (TrackSegment) segments.elementAt(index);
    }

    public final void addProp(Hazard hazard) {
        this.props.addElement(hazard);
    }

    /**
     * Registers one wall or shape piece on this segment and resolves its resource to a shared
     * record index, so each distinct resource id is stored and loaded once however many pieces use
     * it.
     */
    public final void addPiece(int kind, int flags) {
        Vector pieces = this.pieces;
        int[] piece = new int[3];
        piece[0] = kind;
        piece[1] = flags;
        int recordIndex;
        lookup: {
            int[] typeInfo;
            // Type 0 rows of typeTable are textured walls kept in imageRecords; any other type
            // goes to dataRecords.
            if ((typeInfo = typeTable[kind])[0] == 0) {
                int resourceId = typeInfo[1];
                int size = imageRecords.size();
                // Searches from the newest record backwards; if none matches, appends a header
                // with width and height 0 for preloadAll to fill and uses the new last index.
                // Example: with records for ids 84 and 85, kind 3 (id 85) resolves to index 1 and
                // kind 4 (id 86) appends index 2.
                do {
                    if (size-- <= 0) {
                        int[][] record;
                        (record = new int[2][])[0] = new int[]{resourceId, 0, 0};
                        imageRecords.addElement(record);
                        recordIndex = imageRecords.size() - 1;
                        break lookup;
                    }
                } while (((int[][]) imageRecords.elementAt(size))[0][0] != resourceId);
                recordIndex = size;
            } else {
                int resourceId = typeInfo[1];
                int size = dataRecords.size();
                // Same search for shape records, whose new header starts with a frame count of 0.
                while (true) {
                    if (size-- <= 0) {
                        int[][] record;
                        (record = new int[3][])[0] = new int[]{resourceId, 0};
                        dataRecords.addElement(record);
                        recordIndex = dataRecords.size() - 1;
                        break;
                    }
                    if (((int[][]) dataRecords.elementAt(size))[0][0] == resourceId) {
                        recordIndex = size;
                        break;
                    }
                }
            }
        }
        piece[2] = recordIndex;
        pieces.addElement(piece);
        // Kinds 0, 4 and 12 mark the segment; addPiece only ever sets the flag to true.
        if (kind == 4 || kind == 0 || kind == 12) {
            this.hasBoost = true;
        }
    }

    /**
     * Stores the sprite as {image id from Scenery.imageIdFor, x, y, kind} plus the scenery's
     * parameter array, in the same props list that holds hazards.
     */
    public final void addSprite(int kind, Scenery scenery, int x, int y) {
        int spriteId = Scenery.imageIdFor(kind);
        int[][] sprite = {{spriteId, x, y, kind}, scenery.getParams()};
        this.props.addElement(sprite);
    }

    public final void setImage(int imageId, int offsetY) {
        this.imageId = imageId;
        this.imageY = offsetY + 96;
    }

    /**
     * The returned image comes from ResourceCache, which holds it only once preloadAll has queued
     * and loaded this id.
     */
    public final Image getImage() {
        if (this.imageId != -1) {
            return ResourceCache.getImage(this.imageId);
        }
        return null;
    }

    public final Vector getProps() {
        return this.props;
    }

    /**
     * Renders this segment's pieces between a near and a far cross-section of the road: nearX and
     * farX are the road centers on screen, nearY and farY the rows, and nearScale and farScale are
     * 10-bit fixed-point factors applied to every world offset and height. Pieces are drawn in the
     * order they were added, so later ones overwrite earlier ones.
     */
    public final void draw(Graphics graphics, int nearX, int nearY, int farX, int farY, int nearScale, int farScale,
            int light, boolean altFrame, int clipBottom, boolean fillUnder) {
        int startNear = nearX;
        int startFar = farX;
        for (int index = 0; index < this.pieces.size(); index++) {
            int[] piece;
            // The low two bits pick the side, 1 shifting left of center and 2 right; bit 2 mirrors
            // the texture.
            int side = (piece = (int[]) this.pieces.elementAt(index))[1] & 3;
            int mirrored = (piece[1] & 4) > 0 ? 1 : 0;
            int[] typeInfo;
            if ((typeInfo = typeTable[piece[0]])[0] == 0) {
                int[][] record = (int[][]) imageRecords.elementAt(piece[2]);
                int[] buffer = Game.framePixels;
                int offset;
                if (side == 1) {
                    // Textured walls sit 1280 world units left or right of the road center and
                    // sides 0 and 3 draw no wall; with nearScale 64 the left edge lands 80 pixels
                    // left of nearX.
                    offset = -1280;
                } else {
                    if (side != 2) {
                        continue;
                    }
                    offset = 1280;
                }
                int nearEdge = startNear + (offset * nearScale >> 10);
                int farEdge = startFar + (offset * farScale >> 10);
                // slicePainted holds four entries per screen row: slot 0 is checked for side 1 and
                // slot 1 for side 2. The row is clamped to 159. A wall is drawn only when its far
                // edge lies on the inner side of its near edge.
                if ((side == 1 ? GameScene.slicePainted[(nearY + 1 >= 160 ? 159 : nearY + 1) << 2]
                        : GameScene.slicePainted[((nearY + 1 >= 160 ? 159 : nearY + 1) << 2) + 1]) && (side != 1 || farEdge >= nearEdge)
                        && (side != 2 || farEdge <= nearEdge)) {
                    // Footprint width on screen and the wall's height at each end, scaled from the
                    // table height; example: height 512 at nearScale 128 is 64 rows.
                    int width = farEdge > nearEdge ? farEdge - nearEdge : nearEdge - farEdge;
                    int nearHeight = typeInfo[2] * nearScale >> 10;
                    int farHeight = typeInfo[2] * farScale >> 10;
                    // Skips walls wholly outside the 128 by 160 view, and walls that collapse to
                    // zero height or width.
                    if ((nearEdge >= 0 || farEdge >= 0) && (nearEdge <= 128 || farEdge <= 128) && (nearY >= 0 || farY >= 0)
                            && (nearY - nearHeight <= 160 || farY - farHeight <= 160) && nearHeight != 0 && width != 0) {
                        int[] pixels = record[1];
                        int textureWidth = record[0][1];
                        int textureHeight = record[0][2];
                        int repeats = typeInfo[4];
                        // top is the higher of the two wall tops on screen; later row values are
                        // measured from it.
                        int top = farY - farHeight;
                        if (nearY - nearHeight < top) {
                            top = nearY - nearHeight;
                        }
                        if ((nearY > farY ? nearY : farY) - top != 0) {
                            int span;
                            int bottomDelta;
                            int topDelta;
                            // Columns are filled from the end with the smaller x; these deltas are
                            // the change in bottom and top row across the span, turned below into
                            // 10-bit fixed-point steps per column.
                            if (nearEdge > farEdge) {
                                span = nearEdge - farEdge;
                                bottomDelta = nearY - farY;
                                topDelta = nearY - nearHeight - (farY - farHeight);
                            } else {
                                span = farEdge - nearEdge;
                                bottomDelta = farY - nearY;
                                topDelta = farY - farHeight - (nearY - nearHeight);
                            }
                            if (span != 0) {
                                // Example: bottomDelta 20 over span 40 gives bottomStep 512, so
                                // column 10 sits 5 rows lower than the starting end.
                                int bottomStep = (bottomDelta << 10) / span;
                                int topStep = (topDelta << 10) / span;
                                int farBottom = farY - top;
                                if (nearEdge > farEdge) {
                                    // Columns left of x 0 or at x 128 and beyond are cut off.
                                    // Example: farEdge -5, nearEdge 130, span 135 run columns 5
                                    // through 132, screen x 0 to 127.
                                    int first = farEdge < 0 ? -farEdge : 0;
                                    int last = nearEdge >= 128 ? span - (nearEdge - 128) : span;
                                    // Buffer index of row top at x farEdge with a row stride of
                                    // 128; writes stop once they reach row clipBottom.
                                    int base = (top << 7) + farEdge;
                                    int limit = clipBottom << 7;
                                    for (int column = first; column < last; column++) {
                                        int bottom = farBottom + (column * bottomStep >> 10);
                                        int columnTop = farY - farHeight + (column * topStep >> 10) - top;
                                        int height;
                                        if ((height = bottom - columnTop) != 0) {
                                            // Texture column is the column's share of the span
                                            // times width times repeats, wrapped to the width.
                                            // Example: width 32, repeats 2, span 40, column 10
                                            // gives 10 * 64 / 40 = 16.
                                            int textureX = (mirrored != 0 ? span - column - 1 : column) * textureWidth * repeats / span % textureWidth;
                                            // Source rows advance by textureHeight / height in
                                            // 10-bit fixed point; 64 texel rows over 32 screen
                                            // rows give 2048, every second texel row.
                                            int textureStep = (textureHeight << 10) / height;
                                            int step = 0;
                                            for (int pos = base + column + (columnTop << 7); step < height && pos < limit; pos += 128, step++) {
                                                buffer[pos] = pixels[textureX + (step * textureStep >> 10) * textureWidth];
                                            }
                                            // When the near top is lower on screen than the far
                                            // top, the top texel is also drawn sideways from the
                                            // column's top pixel toward larger x, for the table's
                                            // overhang-to-height share of the column height,
                                            // stopped at x 128. Example: height 512, overhang 128
                                            // and a 40-row column give 10 pixels.
                                            if (farEdge + column < 128 && nearY - nearHeight > farY - farHeight) {
                                                int pos = base + column + (columnTop << 7);
                                                int overhang = typeInfo[3] * height / typeInfo[2];
                                                if (farEdge + column + overhang > 128) {
                                                    overhang = 128 - farEdge - column;
                                                }
                                                for (; overhang-- > 0 && pos < limit; pos++) {
                                                    buffer[pos] = pixels[textureX];
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Same rasterization for walls whose near edge is left of the
                                    // far edge: columns count from nearEdge, and the unmirrored
                                    // texture column is reversed so in both branches texture
                                    // column 0 falls at the far end.
                                    int first = nearEdge < 0 ? -nearEdge : 0;
                                    int last = farEdge >= 128 ? span - (farEdge - 128) : span;
                                    int base = (top << 7) + nearEdge;
                                    int limit = clipBottom << 7;
                                    for (int column = first; column < last; column++) {
                                        int bottom = nearY + (column * bottomStep >> 10) - top;
                                        int columnTop = nearY - nearHeight + (column * topStep >> 10) - top;
                                        int height;
                                        if ((height = bottom - columnTop) != 0) {
                                            int textureX = (mirrored != 0 ? column : span - column - 1) * textureWidth * repeats / span % textureWidth;
                                            int textureStep = (textureHeight << 10) / height;
                                            int step = 0;
                                            for (int pos = base + column + (columnTop << 7); step < height && pos < limit; pos += 128, step++) {
                                                buffer[pos] = pixels[textureX + (step * textureStep >> 10) * textureWidth];
                                            }
                                            // Here the overhang runs toward smaller x and is cut
                                            // at x 0.
                                            if (nearEdge + column >= 0 && nearY - nearHeight > farY - farHeight) {
                                                int pos = base + column + (columnTop << 7);
                                                int overhang = typeInfo[3] * height / typeInfo[2];
                                                if (nearEdge + column - overhang < 0) {
                                                    overhang = nearEdge + column;
                                                }
                                                for (; overhang-- > 0 && pos < limit; pos--) {
                                                    buffer[pos] = pixels[textureX];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                int[][] record = (int[][]) dataRecords.elementAt(piece[2]);
                // Shapes with side 0 or 3 stay centered on the road; sides 1 and 2 shift by the
                // same 1280 units as walls.
                int offset = 0;
                if (side == 1) {
                    offset = -1280;
                } else if (side == 2) {
                    offset = 1280;
                }
                int nearEdge = startNear + (offset * nearScale >> 10);
                int farEdge = startFar + (offset * farScale >> 10);
                int pointX = 0;
                int pointY = 0;
                int previousX = 0;
                int previousY = 0;
                int pointIsNear = 0;
                int previousIsNear = 0;
                // Single-frame shapes always use row 1; two-frame shapes use row 1 when altFrame
                // is true and row 2 otherwise.
                int[] shape = record[0][1] == 1 ? record[1] : altFrame ? record[1] : record[2];
                // On side 1 every x offset is negated, mirroring the shape.
                int flip = side == 1 ? 1 : 0;
                int cursor = 0;
                // Each vertex: color, near/far flag, x, y; consecutive vertices form a triangle strip
                while (cursor < shape.length) {
                    int olderX = previousX;
                    previousX = pointX;
                    int olderY = previousY;
                    previousY = pointY;
                    int olderIsNear = previousIsNear;
                    previousIsNear = pointIsNear;
                    int color = shape[cursor++];
                    // A flag of 0 places the vertex on the near cross-section with nearScale; any
                    // other value places it on the far one with farScale.
                    if (shape[cursor++] == 0) {
                        if (flip != 0) {
                            pointX = nearEdge - (shape[cursor++] * nearScale >> 10);
                        } else {
                            pointX = nearEdge + (shape[cursor++] * nearScale >> 10);
                        }
                        pointY = nearY + (shape[cursor++] * nearScale >> 10);
                        pointIsNear = 1;
                    } else {
                        if (flip != 0) {
                            pointX = farEdge - (shape[cursor++] * farScale >> 10);
                        } else {
                            pointX = farEdge + (shape[cursor++] * farScale >> 10);
                        }
                        pointY = farY + (shape[cursor++] * farScale >> 10);
                        pointIsNear = 0;
                    }
                    // The first triangle comes once the third vertex is read, when cursor reaches
                    // 12; a triangle whose newest or oldest vertex equals the middle one is
                    // skipped. Example: vertices A, B, C, D draw ABC and then BCD.
                    if (pointX == previousX && pointY == previousY || olderX == previousX && olderY == previousY || cursor < 12) {
                        continue;
                    }
                    // Clipped to clipBottom only while filling; the full 128 by 160 clip is then
                    // restored.
                    graphics.setClip(0, 0, 128, clipBottom);
                    graphics.setColor(GameScene.clampColor(color, light));
                    graphics.fillTriangle(pointX, pointY, previousX, previousY, olderX, olderY);
                    // With fillUnder, an edge between two near vertices on the same row is also
                    // filled, in the same color, from the top of the screen down to that row.
                    if (fillUnder && pointIsNear != 0) {
                        if (previousIsNear != 0 && previousY == pointY) {
                            if (pointX < previousX) {
                                graphics.fillRect(pointX, 0, previousX - pointX, pointY);
                            } else {
                                graphics.fillRect(previousX, 0, pointX - previousX, pointY);
                            }
                        }
                        if (olderIsNear != 0 && olderY == pointY) {
                            if (pointX < olderX) {
                                graphics.fillRect(pointX, 0, olderX - pointX, pointY);
                            } else {
                                graphics.fillRect(olderX, 0, pointX - olderX, pointY);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 128, 160);
                }
            }
        }
    }

    /**
     * Walks the track in 512-unit steps from the given heading, storing each sample in pathPoints.
     * It then draws the path and a start line as a white alpha mask at twice the map size, halves
     * that into a (mapWidth + 8) by (mapHeight + 8) image and adds a shadow, using
     * Game.framePixels as scratch and overwriting its contents.
     */
    public static Image buildMinimap(int heading) {
        int distance = 0;
        // One x, y pair per started 512 units: totalLength 1300 gives 3 samples at distances 0,
        // 512 and 1024, so 6 ints.
        pathPoints = new int[(totalLength + 511) / 512 << 1];
        int x = 1024;
        int y = 1024;
        maxX = Integer.MIN_VALUE;
        minX = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        int pointCount = 0;
        TrackSegment segment;
        int segmentEnd = (segment = (TrackSegment) segments.firstElement()).length;
        int segmentStart = 0;
        int segmentIndex = 0;
        int angle = heading - 2048;
        while (distance < totalLength) {
            pathPoints[pointCount++] = x;
            pathPoints[pointCount++] = y;
            // Within a segment the heading turns in proportion to the distance into it; at each
            // segment end the whole turn is added to angle below. Example: curve 16 and 2048 units
            // in give (32 * 2048 >> 3) / 8192 = 1.
            int direction = angle + ((segment.curve << 11 >> 10) * (distance - segmentStart) >> 3) / 8192;
            // Java masks an int shift distance to its low five bits, so >> 1027 shifts by 3; each
            // 512-unit step moves x and y by cos and sin times 64.
            x += Random.cos(direction) << 9 >> 1027;
            y += Random.sin(direction) << 9 >> 1027;
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            distance += 512;
            // Moves on while the walk has passed the current segment's end, wrapping the index
            // back to the first segment after the last.
            for (; distance > segmentEnd; segmentEnd = segmentStart + segment.length) {
                if (segment.curve != 0) {
                    angle += ((segment.curve << 11 >> 10) * segment.length >> 3) / 8192;
                }
                segmentStart += segment.length;
                segment = getSegment(segmentIndex = (segmentIndex + 1) % segments.size());
            }
        }
        // Pads the bounds by 1024 so the path and brush stay off the image edge; the spans are
        // then counted in 2048-unit cells.
        maxX += 1024;
        minX -= 1024;
        maxY += 1024;
        minY -= 1024;
        int spanX = maxX - minX >> 11;
        int spanY = maxY - minY >> 11;
        // The longer span maps to 40 pixels and the other keeps the ratio. Example: spanX 20 and
        // spanY 10 give 40 by 20, so the image is 48 by 28.
        if (spanX > spanY) {
            mapWidth = 40;
            mapHeight = 40 * spanY / spanX;
        } else {
            mapHeight = 40;
            mapWidth = 40 * spanX / spanY;
        }
        int imageWidth = mapWidth + 8;
        int imageHeight = mapHeight + 8;
        int[] buffer = Game.framePixels;
        // The track is drawn at double resolution first, then averaged down
        int clearCount = imageWidth * imageHeight << 2;
        while (clearCount-- > 0) {
            buffer[clearCount] = 0;
        }
        // 3x3 white brush with alpha 255 at the center, 128 on the edges and 0 at the corners,
        // computed for one quadrant and mirrored to the other three.
        int[] brush = new int[9];
        for (int brushX = 0; brushX < 2; brushX++) {
            for (int brushY = 0; brushY < 2; brushY++) {
                int cell = brushY * 3 + brushX;
                int alpha;
                if ((alpha = 255 - ((1 - brushX) * (1 - brushX) + (1 - brushY) * (1 - brushY)) * 255 / 2) > 255) {
                    alpha = 255;
                }
                if (alpha > 192) {
                    alpha = 255;
                }
                int pixel = alpha << 24 | 0xffffff;
                brush[cell] = pixel;
                brush[cell + (1 - brushX << 1)] = pixel;
                brush[cell + (2 - (brushY << 1)) * 3] = pixel;
                brush[cell + (2 - (brushY << 1)) * 3 + (1 - brushX << 1)] = pixel;
            }
        }
        // Shifting by 10 bits gives twice as many cells as the 2048-unit spans, so scaling by
        // mapHeight / spanY lands on the doubled grid, and + 8 leaves a 4-pixel border after
        // halving. Drawing starts at the last sample and works back to the first.
        int lastRow = (pathPoints[--pointCount] - minY >> 10) * mapHeight / spanY + 8;
        int column = (pathPoints[--pointCount] - minX >> 10) * mapWidth / spanX + 8;
        int row = lastRow;
        while (pointCount > 0) {
            int targetRow = (pathPoints[--pointCount] - minY >> 10) * mapHeight / spanY + 8;
            int targetColumn = (pathPoints[--pointCount] - minX >> 10) * mapWidth / spanX + 8;
            // Steps one pixel at a time, diagonally when both distances match and otherwise along
            // the longer axis, stamping the brush at each new position.
            while (row != targetRow || column != targetColumn) {
                int deltaColumn = targetColumn - column;
                int deltaRow = targetRow - row;
                if ((deltaColumn < 0 ? -deltaColumn : deltaColumn) == (deltaRow < 0 ? -deltaRow : deltaRow)) {
                    if (deltaColumn < 0) {
                        column--;
                    } else if (deltaColumn > 0) {
                        column++;
                    }
                    if (deltaRow < 0) {
                        row--;
                    } else if (deltaRow > 0) {
                        row++;
                    }
                } else if ((deltaColumn < 0 ? -deltaColumn : deltaColumn) > (deltaRow < 0 ? -deltaRow : deltaRow)) {
                    if (deltaColumn < 0) {
                        column--;
                    } else {
                        column++;
                    }
                } else if (deltaRow < 0) {
                    row--;
                } else {
                    row++;
                }
                for (int brushRow = 0; brushRow < 3; brushRow++) {
                    int pos = (row + brushRow - 1) * (imageWidth << 1) + (column - 1);
                    for (int brushColumn = 0; brushColumn < 3; brushColumn++) {
                        // OR merges overlapping stamps instead of replacing pixels already drawn.
                        buffer[pos++] |= brush[brushRow * 3 + brushColumn];
                    }
                }
            }
        }
        // Start line across the track at its first point
        int startRow = (pathPoints[1] - minY >> 10) * mapHeight / spanY + 8;
        int startColumn = (pathPoints[0] - minX >> 10) * mapWidth / spanX + 8;
        int startAngle;
        // Start line stamps spread across the heading to both sides of the first sample, seven per
        // side at eighths of the full offset.
        int crossRow = Random.cos(startAngle = heading - 2048) * 7 >> 13;
        int crossColumn = Random.sin(startAngle) * 7 >> 13;
        for (int step = 1; step < 8; step++) {
            int offsetRow = crossRow * step >> 3;
            int offsetColumn = crossColumn * step >> 3;
            for (int brushRow = 0; brushRow < 3; brushRow++) {
                int pos = ((startRow + offsetRow + brushRow - 1) * imageWidth << 1) + (startColumn - offsetColumn - 1);
                for (int brushColumn = 0; brushColumn < 3; brushColumn++) {
                    buffer[pos++] |= brush[brushRow * 3 + brushColumn];
                }
            }
            for (int brushRow = 0; brushRow < 3; brushRow++) {
                int pos = ((startRow - offsetRow + brushRow - 1) * imageWidth << 1) + (startColumn + offsetColumn - 1);
                for (int brushColumn = 0; brushColumn < 3; brushColumn++) {
                    buffer[pos++] |= brush[brushRow * 3 + brushColumn];
                }
            }
        }
        // Each output pixel is white with the average alpha of a 2x2 block. Writing in place in
        // ascending order works because every source index is at least its target index, so no
        // block is overwritten before it is read.
        for (int mapRow = 0; mapRow < imageHeight; mapRow++) {
            for (int mapColumn = 0; mapColumn < imageWidth; mapColumn++) {
                int target = mapRow * imageWidth + mapColumn;
                int source = ((mapRow << 1) * imageWidth << 1) + (mapColumn << 1);
                buffer[target] = (buffer[source] >>> 24) + (buffer[source + 1] >>> 24) + (buffer[source + (imageWidth << 1)] >>> 24)
                        + (buffer[source + 1 + (imageWidth << 1)] >>> 24) >> 2 << 24 | 0xffffff;
            }
        }
        // Drop shadow offset by one pixel down and right
        int pixelCount = imageWidth * imageHeight;
        while (pixelCount-- > 0) {
            // ~0xbfbfbf keeps the alpha and only the 0x40 bit of each color channel, so white
            // becomes a dark gray copy combined one row down and one column right. Walking
            // backwards reads each source pixel before it receives its own shadow.
            buffer[pixelCount + (imageWidth + 1)] = Random.blend(buffer[pixelCount + (imageWidth + 1)], buffer[pixelCount] & ~0xbfbfbf);
        }
        return Image.createRGBImage(buffer, imageWidth, imageHeight, true);
    }

    /**
     * Converts a track distance to minimap pixel coordinates and needs buildMinimap to have run
     * first. Bounds in 1024-unit cells make the path span mapWidth by mapHeight, and + 4 matches
     * the image border. Example: totalLength 10240 and distance 11000 wrap to 760, sample 1, array
     * index 2.
     */
    public static int[] getMapPosition(int distance) {
        int spanX = maxX - minX >> 10;
        int spanY = maxY - minY >> 10;
        int index = distance % totalLength / 512 << 1;
        pathResult[0] = (pathPoints[index] - minX >> 10) * mapWidth / spanX + 4;
        pathResult[1] = (pathPoints[++index] - minY >> 10) * mapHeight / spanY + 4;
        return pathResult;
    }

    /**
     * Returns how far other lies ahead of position along the loop, taking the shorter way round so
     * the result stays within half of totalLength. Example: totalLength 1000, position 900 and
     * other 100 give 200; swapped they give -200.
     */
    public static int wrapDistance(int position, int other) {
        int delta;
        if ((delta = position % totalLength - other % totalLength) > 0) {
            if (delta > totalLength >> 1) {
                return totalLength - delta;
            }
            return -delta;
        }
        // Unary minus binds before the shift, so this compares against minus half the length.
        if (delta < -totalLength >> 1) {
            return -delta - totalLength;
        }
        return -delta;
    }
}
