import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

/**
 * The more-games screen's resources, language and display.
 *
 * <p>Its data file is UTF-8 text, one record a line: a line "[name]" starts a section ("common",
 * or a language code), and a line "table|field|field|..." is a record of that table; other lines
 * are comments. Table 0 holds texts and settings as "key|value" (several values make a list),
 * table 1 the built-in games, table 2 the local ones, table 3 images as "id|file name". The
 * catalogue server answers in the same form.</p>
 */
public final class AppResources {

    /** The host canvas the screen draws on. */
    public static HostCanvas display;
    /** Language code of the screen's texts; null until one is chosen. */
    public static String language;

    private static final String DATA = "/gs_moregames.bin";

    /**
     * The records of the given table and section of the file at path, as an Object[] of Object[] records of Strings;
     * empty when the section or the table is missing.
     */
    public static Object loadArray(int table, String path, String section) {
        try {
            return readTable(readText(AppResources.class.getResourceAsStream(path)), table, section);
        } catch (IOException e) {
            return new Object[0];
        }
    }

    /**
     * Image (table 3), list or text (table 0) by id. A text of the current language comes before
     * the common one unless common is asked; null when absent.
     */
    public static Object getResource(int id, boolean common) {
        String key = String.valueOf(id);
        Object[] rec = find(key, 3, "common");
        if (rec != null) {
            try {
                return Image.createImage("/" + rec[1]);
            } catch (IOException e) {
                return null;
            }
        }
        rec = common || language == null ? null : find(key, 0, language);
        if (rec == null) {
            rec = find(key, 0, "common");
        }
        if (rec == null) {
            return null;
        }
        if (rec.length == 2) {
            return rec[1];
        }
        Object[] list = new Object[rec.length - 1];
        System.arraycopy(rec, 1, list, 0, list.length);
        return list;
    }

    /**
     * The value named by key: an app property of that name, else the common text of that key;
     * null when neither exists.
     */
    public static String resolveText(Object key) {
        if (key == null) {
            return null;
        }
        String value = Game.getAppProperty((String) key);
        Object[] rec;
        if (value == null && (rec = find((String) key, 0, "common")) != null) {
            value = (String) rec[1];
        }
        return value;
    }

    /** The pieces of list between the separators, empty ones included. */
    public static Vector splitList(String list, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = list.indexOf(separator, start)) != -1) {
            pieces.addElement(list.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(list.substring(start));
        return pieces;
    }

    public static String[] toArray(Vector strings) {
        String[] array = new String[strings.size()];
        strings.copyInto(array);
        return array;
    }

    /** Whether the comma list holds id; false for no list. */
    public static boolean listContains(String list, String id) {
        return list != null && splitList(list, ',').contains(id);
    }

    /**
     * Asks the platform to open url; a refusal reaches the caller.
     */
    public static void openUrl(String url) throws ConnectionNotFoundException {
        App.instance.platformRequest(url);
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    static String readText(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /** The records of one table of one section of a text in the data file's form. */
    static Object[] readTable(String text, int table, String section) {
        Vector records = new Vector();
        Vector lines = splitList(text, '\n');
        String current = null;
        String prefix = table + "|";
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("[")) {
                current = line.substring(1, line.length() - 1);
            } else if (line.startsWith(prefix) && current != null && current.equals(section)) {
                Vector fields = splitList(line.substring(prefix.length()), '|');
                Object[] rec = new Object[fields.size()];
                fields.copyInto(rec);
                records.addElement(rec);
            }
        }
        Object[] array = new Object[records.size()];
        records.copyInto(array);
        return array;
    }

    private static Object[] find(String key, int table, String section) {
        Object[] records = (Object[]) loadArray(table, DATA, section);
        for (int i = 0; i < records.length; i++) {
            if (key.equals(((Object[]) records[i])[0])) {
                return (Object[]) records[i];
            }
        }
        return null;
    }
}
