import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Cache of the game's resources, each a numeric id.
 *
 * <p>The bytes of id n are the file /res/n. Ids 352..564 are texts instead: they come from the
 * current language's file /lang/&lt;index&gt;.txt, one line "id=text" each. A request or release
 * carries a level: 1 = the raw bytes, 2 = the decoded form (an Image for a PNG, the String for a
 * text), 3 = both. A packed id (extra &lt;&lt; 16 | first) stands for the ids first..first+extra.
 * Requests and releases wait in one queue, in order, until load() carries them out.</p>
 *
 * <p>The loader threads, the sound thread and paint use the cache at once: load() runs one at a
 * time, and the tables and the queue are synchronized by themselves.</p>
 */
public final class ResourceCache {
    private static final int FIRST_TEXT = 352;
    private static final int LAST_TEXT = 564;
    /** Raw bytes by id. */
    private static Hashtable bytes;
    /** Image or String by id. */
    private static Hashtable decoded;
    /** Waiting requests and releases: {packed id, level, 1 for a release}. */
    private static Vector pending;
    /** Index of the language file that text loads read. */
    private static int language;

    public static void init() {
        bytes = new Hashtable();
        decoded = new Hashtable();
        pending = new Vector();
    }

    /**
     * Texts loaded after this call come from /lang/index.txt. Texts already loaded stay as they
     * are until they are loaded again.
     */
    public static void selectLanguage(int index) {
        language = index;
    }

    public static void queue(int id, int level) {
        pending.addElement(new int[]{id, level, 0});
    }

    public static void queueGroup(int group, int level) {
        queue(group, level);
    }

    public static void release(int id, int level) {
        pending.addElement(new int[]{id, level, 1});
    }

    public static void releaseGroup(int group, int level) {
        release(group, level);
    }

    /**
     * Carries out the queue in order. A requested id already held at that level is kept as it
     * is, except texts, which are read again in the current language. Level 2 on an id that is
     * not a PNG (a data file inside an image group) keeps nothing decoded. If a file is missing
     * the exception ends the call; the entries after it stay queued for the next call.
     */
    public static synchronized void load() throws Exception {
        Hashtable texts = new Hashtable();
        while (pending.size() > 0) {
            int[] entry = (int[]) pending.elementAt(0);
            pending.removeElementAt(0);
            int first = entry[0] & 0xFFFF;
            for (int id = first; id <= first + (entry[0] >>> 16); id++) {
                Integer key = new Integer(id);
                if (entry[2] == 1) {
                    if ((entry[1] & 1) != 0) {
                        bytes.remove(key);
                    }
                    if ((entry[1] & 2) != 0) {
                        decoded.remove(key);
                        texts.remove(key);
                    }
                } else if (id >= FIRST_TEXT && id <= LAST_TEXT) {
                    if ((entry[1] & 2) != 0) {
                        texts.put(key, key);
                    }
                } else {
                    byte[] data = (byte[]) bytes.get(key);
                    if (data == null && ((entry[1] & 1) != 0 || decoded.get(key) == null)) {
                        data = read("/res/" + id);
                        if ((entry[1] & 1) != 0) {
                            bytes.put(key, data);
                        }
                    }
                    // 0x89 is the first byte of the PNG signature.
                    if ((entry[1] & 2) != 0 && decoded.get(key) == null && data[0] == (byte) 0x89) {
                        decoded.put(key, Image.createImage(data, 0, data.length));
                    }
                }
            }
        }
        if (texts.size() > 0) {
            String all = new String(read("/lang/" + language + ".txt"), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int equals = all.indexOf('=', start);
                Integer key = new Integer(Integer.parseInt(all.substring(start, equals)));
                if (texts.containsKey(key)) {
                    decoded.put(key, all.substring(equals + 1, end));
                }
                start = end + 1;
            }
        }
    }

    /** The decoded image of id, or null if it is not loaded. */
    public static Image getImage(int id) {
        return (Image) decoded.get(new Integer(id));
    }

    /**
     * The cached bytes of id themselves (callers may change them in place), or null if they are
     * not loaded.
     */
    public static byte[] getBytes(int id) {
        return (byte[]) bytes.get(new Integer(id));
    }

    /** Text id in the language it was loaded in, or null if it is not loaded. */
    public static String getString(int id) {
        return (String) decoded.get(new Integer(id));
    }

    /**
     * Reads the bytes of id at once, outside the queue. level is what the cache keeps of them:
     * the only caller passes 0, nothing.
     */
    public static byte[] getData(int id, int level) throws IOException {
        return read("/res/" + id);
    }

    /**
     * Decodes image id at once, outside the queue. level is what the cache keeps of it: the only
     * caller passes 0, nothing.
     */
    public static Image loadResource(int id, int level) throws IOException {
        byte[] data = read("/res/" + id);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Whether the menus draw backdrop image 44 instead of their plain fill. No backdrop art ships
     * (44 is a blank placeholder, and a transparent backdrop would leave the previous screen
     * showing), so the plain fill is drawn.
     */
    public static boolean isBackdropEnabled() {
        return false;
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = ResourceCache.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
