/**
 * Random numbers, fixed-point sine and cosine, and colour maths.
 *
 * <p>Angles: 8192 is a full turn. Sines and cosines are scaled so that 8192 is 1.0. Colour
 * shifts work in HSV: hue 0..1535 (256 per sixth of the circle: 0 red, 256 yellow, 512 green,
 * 768 cyan, 1024 blue, 1280 magenta), saturation and value 0..255.</p>
 */
public final class Random {
    /** 48-bit linear congruential generator, the multiplier and increment of java.util.Random. */
    private static long state = 0x2545F491L;

    /** Restarts the generator from the given bytes (resource 6). */
    public static void seed(byte[] data) {
        state = 0;
        for (int i = 0; i < data.length; i++) {
            state = state << 8 | data[i] & 255;
        }
        state = (state ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }

    /** The next number, 0..2^31-1. */
    public static int next() {
        state = state * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
        return (int) (state >>> 17);
    }

    /**
     * Sine of angle a. The quarter wave is the polynomial z(A - z^2(B - Cz^2)) with z = a / 2048,
     * A = pi/2, B = pi - 5/2, C = (pi - 3)/2: exact at 0 and at a quarter turn, within 6/8192
     * between.
     */
    public static int sin(int a) {
        a &= 8191;
        int sign = 1;
        if (a >= 4096) {
            a -= 4096;
            sign = -1;
        }
        if (a > 2048) {
            a = 4096 - a;
        }
        int z2 = a * a >> 11;
        return sign * (a * (12868 - (z2 * (5256 - (580 * z2 >> 11)) >> 11)) >> 11);
    }

    public static int cos(int a) {
        return sin(a + 2048);
    }

    /** ARGB pixel over laid on ARGB pixel under. */
    public static int blend(int over, int under) {
        int overAlpha = over >>> 24;
        int underAlpha = (under >>> 24) * (255 - overAlpha) / 255;
        int alpha = overAlpha + underAlpha;
        if (alpha == 0) {
            return 0;
        }
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            rgb |= ((over >> shift & 255) * overAlpha + (under >> shift & 255) * underAlpha) / alpha << shift;
        }
        return alpha << 24 | rgb;
    }

    /**
     * rgb with its hue turned by hue (1536 = full circle) and its saturation and value moved by
     * sat and val, each kept in 0..255. Returns 0xRRGGBB.
     */
    public static int blend(int rgb, int hue, int sat, int val) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        int max = Math.max(r, Math.max(g, b));
        int range = max - Math.min(r, Math.min(g, b));
        int h = 0;
        if (range > 0) {
            if (max == r) {
                h = (g - b) * 256 / range;
            } else if (max == g) {
                h = 512 + (b - r) * 256 / range;
            } else {
                h = 1024 + (r - g) * 256 / range;
            }
        }
        h = ((h + hue) % 1536 + 1536) % 1536;
        int s = Math.max(0, Math.min(255, (max == 0 ? 0 : range * 255 / max) + sat));
        int v = Math.max(0, Math.min(255, max + val));
        int f = h & 255;
        int p = v * (255 - s) / 255;
        int q = v * (255 - s * f / 255) / 255;
        int t = v * (255 - s * (255 - f) / 255) / 255;
        switch (h >> 8) {
            case 0:
                return v << 16 | t << 8 | p;
            case 1:
                return q << 16 | v << 8 | p;
            case 2:
                return p << 16 | v << 8 | t;
            case 3:
                return p << 16 | q << 8 | v;
            case 4:
                return t << 16 | p << 8 | v;
            default:
                return v << 16 | p << 8 | q;
        }
    }

    /**
     * Recolours an indexed PNG in place: every palette entry gets the shift of
     * blend(rgb, hue, sat, val), and the PLTE chunk's CRC is written anew.
     */
    public static void decode(byte[] png, int hue, int sat, int val) {
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        while (pos < png.length) {
            int length = (png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16 | (png[pos + 2] & 255) << 8 | png[pos + 3] & 255;
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int i = pos + 8; i < pos + 8 + length; i += 3) {
                    int rgb = blend((png[i] & 255) << 16 | (png[i + 1] & 255) << 8 | png[i + 2] & 255, hue, sat, val);
                    png[i] = (byte) (rgb >> 16);
                    png[i + 1] = (byte) (rgb >> 8);
                    png[i + 2] = (byte) rgb;
                }
                // The CRC covers the chunk type and data.
                int crc = -1;
                for (int i = pos + 4; i < pos + 8 + length; i++) {
                    crc ^= png[i] & 255;
                    for (int bit = 0; bit < 8; bit++) {
                        crc = crc >>> 1 ^ (crc & 1) * 0xEDB88320;
                    }
                }
                crc = ~crc;
                int end = pos + 8 + length;
                png[end] = (byte) (crc >> 24);
                png[end + 1] = (byte) (crc >> 16);
                png[end + 2] = (byte) (crc >> 8);
                png[end + 3] = (byte) crc;
                return;
            }
            pos += length + 12;
        }
    }
}
