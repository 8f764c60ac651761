import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The more-games screen's worker: runs one request at a time, the screen's layout (action 4) or
 * a download from the catalogue server: the catalogue (0), a description (1), an item image (2).
 * The server's address is the server URL followed by its path; under it lie catalogue.txt (the
 * data file's form, the section of the screen's language), &lt;language&gt;/&lt;id&gt;.txt and
 * &lt;id&gt;.png. Each outcome goes to the screen's inputAction (0 done, 1 failed or stopped, 2
 * no description) and then inputState (the action).
 */
class RenderThread extends Thread {

    /** Action in progress, -1 when none. */
    public static int lastResult = -1;

    public MoreGamesScreen screen;
    public boolean running = true;
    /** Time left to the request in progress, in ms; the screen counts it down. */
    public int timeout;
    /** Set to stop the request in progress. */
    public boolean skipWait;
    public int progress;
    public int progressMax;

    private byte nextAction = -1;
    private Object[] nextRecord;
    private String serverUrl;
    private String serverPath;
    private String title;

    RenderThread(MoreGamesScreen screen) {
        this.screen = screen;
    }

    void setServerUrl(String url) {
        serverUrl = url;
    }

    void setServerPath(String path) {
        serverPath = path;
    }

    /** The game's release code, sent with the catalogue request. */
    void setTitle(String releaseCode) {
        title = releaseCode;
    }

    /** Asks for action on rec; a request not yet started is replaced. */
    synchronized void requestAction(byte action, Object[] rec) {
        nextAction = action;
        nextRecord = rec;
        notify();
    }

    /** Stops the thread, and the request in progress. */
    synchronized void shutdown() {
        running = false;
        skipWait = true;
        lastResult = -1;
        notify();
    }

    public void run() {
        while (true) {
            byte action;
            Object[] rec;
            MoreGamesScreen s;
            synchronized (this) {
                while (running && nextAction < 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                s = screen;
                if (!running || s == null) {
                    return;
                }
                action = nextAction;
                rec = nextRecord;
                nextAction = -1;
            }
            s.inputAction = -1;
            s.inputState = -1;
            skipWait = false;
            progress = 0;
            progressMax = 0;
            timeout = 20000;
            lastResult = action;
            byte outcome = 0;
            try {
                String base = serverUrl + serverPath + "/";
                switch (action) {
                    case 4:
                        s.layoutScreen();
                        break;
                    case 0: {
                        String text = new String(download(base + "catalogue.txt?title=" + title), "UTF-8");
                        Object[] lists = AppResources.readTable(text, 4, AppResources.language);
                        for (int i = 0; i < lists.length; i++) {
                            lists[i] = ((Object[]) lists[i])[0];
                        }
                        s.mergeGameLists(AppResources.readTable(text, 1, AppResources.language),
                                AppResources.readTable(text, 2, AppResources.language),
                                (String) ((Object[]) AppResources.readTable(text, 3, AppResources.language)[0])[0],
                                lists);
                        break;
                    }
                    case 1:
                        rec[2] = new String(download(base + AppResources.language + "/" + rec[0] + ".txt"), "UTF-8").trim();
                        if ("".equals(rec[2])) {
                            outcome = 2;
                        }
                        break;
                    case 2:
                        s.clearCachedImages();
                        s.hasProgress = true;
                        rec[5] = download(base + rec[0] + ".png");
                        break;
                }
            } catch (Exception e) {
                outcome = 1;
            }
            if (!running) {
                return;
            }
            lastResult = -1;
            s.inputAction = outcome;
            s.inputState = action;
            AppResources.display.repaint();
        }
    }

    /** The body of url, counted in progress of progressMax. */
    private byte[] download(String url) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(url);
            }
            progressMax = (int) c.getLength();
            in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (skipWait) {
                    throw new IOException(url);
                }
                bytes.write(buffer, 0, n);
                progress += n;
                AppResources.display.repaint();
            }
            return bytes.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            c.close();
        }
    }
}
