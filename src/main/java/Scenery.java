import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A roadside decoration. The object only reads its record from the track file; the segment keeps
 * it as {{imageId, offset, elevation, kind}, {lateral, width, height}} and the static draw paints
 * it. Elevation 0 stands on the ground and is drawn under the walls and hazards; above 0 the
 * image's bottom is raised that far (on top of a wall, say) and it is drawn over them.
 *
 * Sizes and positions are world units, as for Hazard: the road is 1280 either side of its centre.
 */
public final class Scenery {
    // Image ids by kind: 0 tree, 1 bush, 2 post, 3 house.
    private static int[] imageIds = {70, 71, 72, 73};
    // {{width, height}, ARGB pixels} per kind.
    private static int[][][] textures;
    // The clipped, scaled image; the clip is at most 128 x 160.
    private static int[] buffer;
    // {lateral (from the road centre, negative to the left), width, height}
    private int[] params = new int[3];

    /**
     * The record is three ints: lateral, width, height.
     */
    public void read(DataInputStream stream) throws IOException {
        params[0] = stream.readInt();
        params[1] = stream.readInt();
        params[2] = stream.readInt();
    }

    public int[] getParams() {
        return params;
    }

    public static int imageIdFor(int kind) {
        return imageIds[kind];
    }

    public static void preloadAll() {
        try {
            int kind = imageIds.length;
            while (kind-- > 0) {
                ResourceCache.queue(imageIds[kind], 2);
            }
            ResourceCache.load();
            textures = new int[imageIds.length][][];
            kind = imageIds.length;
            while (kind-- > 0) {
                Image image = ResourceCache.getImage(imageIds[kind]);
                int w = image.getWidth();
                int h = image.getHeight();
                textures[kind] = new int[][]{{w, h}, new int[w * h]};
                image.getRGB(textures[kind][1], 0, w, 0, 0, w, h);
                ResourceCache.release(imageIds[kind], 3);
            }
            ResourceCache.load();
            buffer = new int[128 * 160];
        } catch (Exception ex) {
        }
    }

    public static void reset() {
        textures = null;
        buffer = null;
    }

    /**
     * Draws the sprite at the side slice whose road centre lies lateral across and height below the
     * camera, depth ahead, projected as GameScene projects the road (42 / depth, centre 64, horizon
     * row 96). curve is the road's heading there, which the upright image does not need. The
     * image is stretched over width x height and cut to the clip the caller set.
     */
    public static void draw(Graphics g, int[][] sprite, int lateral, int height, int depth, int curve) {
        int[][] texture = textures[sprite[0][3]];
        int[] params = sprite[1];
        int w = params[1] * 42 / depth;
        int h = params[2] * 42 / depth;
        int left = 64 + (lateral + params[0]) * 42 / depth - (w >> 1);
        int top = 96 + (height - sprite[0][2]) * 42 / depth - h;
        int x0 = left > g.getClipX() ? left : g.getClipX();
        int y0 = top > g.getClipY() ? top : g.getClipY();
        int x1 = left + w < g.getClipX() + g.getClipWidth() ? left + w : g.getClipX() + g.getClipWidth();
        int y1 = top + h < g.getClipY() + g.getClipHeight() ? top + h : g.getClipY() + g.getClipHeight();
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        int i = 0;
        for (int row = y0; row < y1; row++) {
            int line = (row - top) * texture[0][1] / h * texture[0][0];
            for (int column = x0; column < x1; column++) {
                buffer[i++] = texture[1][line + (column - left) * texture[0][0] / w];
            }
        }
        g.drawImage(Image.createRGBImage(buffer, x1 - x0, y1 - y0, true), x0, y0, Graphics.TOP | Graphics.LEFT);
    }
}
