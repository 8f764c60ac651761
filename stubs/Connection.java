import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the client of the game's online high-score service and for its server (outside
 * code and a game server that cannot be had). What the client keeps, the player name, is record
 * 1 of the record store "online-player". The server's table is the record store "online-scores"
 * on this phone: one record per submitted score (path as UTF, player name as UTF, time as int),
 * never deleted.
 *
 * login, the requests and submitScore work on a thread of their own and report the outcome
 * 500 ms later through Game.onRequestResult, as a server would: 1 done, 2 the score store could
 * not be opened, 3 reading or writing it failed. Game drops results that arrive before it shows
 * its waiting screen, which it does right after each call, so the answer must not come at once.
 * A closed session reports nothing more.
 */
public class Connection implements Runnable {
    private static final int LOGIN = 0;
    private static final int SCORES = 1;
    private static final int FRIENDS = 2;
    private static final int SUBMIT = 3;

    private boolean loggedIn;
    private boolean closed;
    private boolean busy;
    private ScoreEntry[] results;
    /**
     * The request the thread works on: its kind, its path pattern (or the path of the score to
     * send), its count and the score.
     */
    private int job;
    private String pattern;
    private int count;
    private int score;

    /** Results go to the static Game.onRequestResult, so the game itself is not kept. */
    public Connection(Game game) {
    }

    /** The stand-in needs only the record store, which every MIDP phone has. */
    public static boolean isSupported() {
        return true;
    }

    /** Opens the score store; reports 1, or 2 if it cannot be opened. */
    public synchronized void login() {
        start(LOGIN);
    }

    /** Ends the session: a request still on its way reports nothing. */
    public synchronized void close() {
        closed = true;
        loggedIn = false;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    /** The stored player name, 10 characters, space-padded; blank until one is set. */
    public synchronized String getPlayerName() {
        try {
            RecordStore rs = RecordStore.openRecordStore("online-player", true);
            String name = rs.getNumRecords() == 0 ? "          " : new String(rs.getRecord(1));
            rs.closeRecordStore();
            return name;
        } catch (RecordStoreException e) {
            return "          ";
        }
    }

    /** Stores the name (Game passes its 10 cells); later scores are sent under it. */
    public synchronized void setPlayerName(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore("online-player", true);
            byte[] bytes = name.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /** The player's code: made from the stored name, so one name always has one code. */
    public String getCode() {
        return Integer.toString(getPlayerName().trim().hashCode() & 0x7fffffff, 36);
    }

    /**
     * Asks for the best count scores whose path matches pathPattern ('%' matches any run of
     * characters, as in SQL LIKE), lowest time first, ranked from 1. A session not logged in
     * logs in first. The other arguments (Game always passes 1, "%" and 0 or 1) are not used.
     */
    public synchronized void requestScores(int board, String pathPattern, String namePattern, int mode, int count) {
        pattern = pathPattern;
        this.count = count;
        start(SCORES);
    }

    /**
     * Asks for the friends' scores on the paths matching pathPattern: the stand-in has no friend
     * lists, so friends are the other players of this phone, that is every score sent under a
     * name other than the current player name. All of them, lowest time first, ranked from 1.
     */
    public synchronized void requestFriendScores(String pathPattern, String group) {
        pattern = pathPattern;
        count = Integer.MAX_VALUE;
        start(FRIENDS);
    }

    /**
     * Sends the score under the stored player name. Returns 0 when it is sent (the outcome is
     * reported later). A session not logged in returns 1: the score is not sent, a login starts
     * instead, and Game sends the score again when that login reports success.
     */
    public synchronized int submitScore(int score, String path, String param) {
        if (!loggedIn) {
            start(LOGIN);
            return 1;
        }
        this.score = score;
        pattern = path;
        start(SUBMIT);
        return 0;
    }

    /** The list of the last request that reported success. */
    public synchronized ScoreEntry[] getResults() {
        return results;
    }

    /**
     * The progress reset: logs out and, with forgetPlayer, clears the stored player name. The
     * scores stay, as they would on a server.
     */
    public synchronized void reset(boolean forgetPlayer) {
        loggedIn = false;
        if (forgetPlayer) {
            setPlayerName("          ");
        }
    }

    private void start(int job) {
        this.job = job;
        busy = true;
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            if (closed) {
                return;
            }
            int result = work();
            busy = false;
            Game.onRequestResult(result);
        }
    }

    private int work() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("online-scores", true);
        } catch (RecordStoreException e) {
            return 2;
        }
        loggedIn = true;
        try {
            if (job == SUBMIT) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(pattern);
                out.writeUTF(getPlayerName());
                out.writeInt(score);
                out.close();
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else if (job != LOGIN) {
                String player = getPlayerName().trim();
                Vector list = new Vector();
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    String path = in.readUTF();
                    ScoreEntry entry = new ScoreEntry();
                    entry.name = in.readUTF();
                    entry.score = in.readInt();
                    if (like(path, 0, pattern, 0) && (job == SCORES || !entry.name.trim().equals(player))) {
                        // Equal times keep the order they were sent in.
                        int i = list.size();
                        while (i > 0 && ((ScoreEntry) list.elementAt(i - 1)).score > entry.score) {
                            i--;
                        }
                        list.insertElementAt(entry, i);
                    }
                }
                results = new ScoreEntry[Math.min(count, list.size())];
                for (int i = 0; i < results.length; i++) {
                    results[i] = (ScoreEntry) list.elementAt(i);
                    results[i].rank = i + 1;
                }
            }
            store.closeRecordStore();
            return 1;
        } catch (Exception e) {
            return 3;
        }
    }

    /** True when s from i on matches p from j on; '%' in p matches any run of characters. */
    private static boolean like(String s, int i, String p, int j) {
        if (j == p.length()) {
            return i == s.length();
        }
        if (p.charAt(j) == '%') {
            for (int k = i; k <= s.length(); k++) {
                if (like(s, k, p, j + 1)) {
                    return true;
                }
            }
            return false;
        }
        return i < s.length() && s.charAt(i) == p.charAt(j) && like(s, i + 1, p, j + 1);
    }
}
