import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A track object read from the track file: a sign, a post or a banner over the road (kind 0), or a
 * patch lying on the road (kind 1). It draws itself into the 128-wide frame buffer Game.framePixels,
 * which GameScene clears before the side pass and blits with alpha after it.
 *
 * Sizes and positions are world units: the road is 1280 either side of its centre, and a scale of
 * 1024 draws one world unit as one pixel.
 */
public final class Hazard {
    // 0 stands upright at one side slice; 1 lies flat on the road between two side slices.
    public int kind;
    // Image drawn stretched over the object; -1 fills it with color instead.
    private int imageId;
    private int width;
    // Kind 0 only.
    private int height;
    // From the road centre to the object's centre, negative to the left.
    private int lateral;
    // Along the segment, from its start.
    public int offset;
    // Kind 0 only: the bottom edge's height above the road.
    private int elevation;
    // ARGB, alpha 0xFF; only read when imageId is -1.
    private int color;
    // {{width, height}, ARGB pixels} of imageId, filled in by preloadAll.
    private int[][] texture;
    // Every hazard made since the last reset.
    private static Vector hazards = new Vector();

    public Hazard(int kind, int imageId, int width, int height, int lateral, int offset, int elevation) {
        this(kind, imageId, width, height, lateral, offset, elevation, 0);
    }

    public Hazard(int kind, int imageId, int width, int height, int lateral, int offset, int elevation, int color) {
        this.kind = kind;
        this.imageId = imageId;
        this.width = width;
        this.height = height;
        this.lateral = lateral;
        this.offset = offset;
        this.elevation = elevation;
        this.color = color;
        hazards.addElement(this);
    }

    /**
     * Loads the pixels of every image the hazards name, each id once.
     */
    public static void preloadAll() {
        try {
            Hashtable textures = new Hashtable();
            int i = hazards.size();
            while (i-- > 0) {
                Hazard hazard = (Hazard) hazards.elementAt(i);
                Integer key = new Integer(hazard.imageId);
                if (hazard.imageId != -1 && !textures.containsKey(key)) {
                    textures.put(key, key);
                    ResourceCache.queue(hazard.imageId, 2);
                }
            }
            ResourceCache.load();
            i = hazards.size();
            while (i-- > 0) {
                Hazard hazard = (Hazard) hazards.elementAt(i);
                if (hazard.imageId != -1) {
                    Integer key = new Integer(hazard.imageId);
                    // The first hazard of an id copies the pixels out and releases the image.
                    if (textures.get(key) instanceof Integer) {
                        Image image = ResourceCache.getImage(hazard.imageId);
                        int w = image.getWidth();
                        int h = image.getHeight();
                        int[][] texture = {{w, h}, new int[w * h]};
                        image.getRGB(texture[1], 0, w, 0, 0, w, h);
                        textures.put(key, texture);
                        ResourceCache.release(hazard.imageId, 3);
                    }
                    hazard.texture = (int[][]) textures.get(key);
                }
            }
            ResourceCache.load();
        } catch (Exception ex) {
        }
    }

    public static void reset() {
        hazards.removeAllElements();
    }

    /**
     * Kind 0: a board width x height, its bottom elevation above the road at the slice whose road
     * centre is at (x, y). Rows from clipBottom down are left alone.
     */
    public void draw(int scale, int x, int y, int clipBottom) {
        int w = width * scale >> 10;
        int h = height * scale >> 10;
        int left = x + (lateral * scale >> 10) - (w >> 1);
        int bottom = y - (elevation * scale >> 10);
        int top = bottom - h;
        for (int row = top < 0 ? 0 : top; row < bottom && row < clipBottom; row++) {
            drawRow(row, left, w, row - top, h);
        }
    }

    /**
     * Kind 1: a patch width wide on the road, from the far slice's row down to the near slice's
     * row, its scale and centre taken proportionally between the two.
     */
    public void draw(int nearScale, int nearX, int nearY, int farScale, int farX, int farY, int clipBottom) {
        int rows = nearY - farY;
        for (int row = farY < 0 ? 0 : farY; row < nearY && row < clipBottom; row++) {
            int scale = farScale + (nearScale - farScale) * (row - farY) / rows;
            int w = width * scale >> 10;
            drawRow(row, farX + (nearX - farX) * (row - farY) / rows + (lateral * scale >> 10) - (w >> 1), w, row - farY, rows);
        }
    }

    /**
     * Writes screen row row of the object, w pixels from left, into the frame buffer: the colour,
     * or the texture row at step of steps down it stretched over w. Transparent texels keep what
     * the buffer holds.
     */
    private void drawRow(int row, int left, int w, int step, int steps) {
        for (int column = left < 0 ? 0 : left; column < left + w && column < 128; column++) {
            int pixel = color;
            if (texture != null) {
                pixel = texture[1][step * texture[0][1] / steps * texture[0][0] + (column - left) * texture[0][0] / w];
            }
            if (pixel >>> 24 != 0) {
                Game.framePixels[(row << 7) + column] = pixel;
            }
        }
    }
}
