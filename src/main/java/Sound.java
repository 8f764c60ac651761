/*
 * Plays sound effects and music on two channels through MIDP media Players, with a background
 * thread doing all player work. The public methods mostly just append {command, sound index, loop
 * count} triples to a channel's queue under the queues monitor and notify; stop also closes the
 * players at once. run drains each channel's queue, works out one action per channel, and then
 * starts or closes players outside the lock. The players, currentSounds, currentPriorities,
 * loopCounts and paused fields are shared between callers and that thread. init must run before
 * any queuing call, because it creates the Vectors and starts the thread, and shutdown ends the
 * thread by clearing instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound implements Drawable, Runnable {
    /**
     * Set by init and cleared by shutdown; run keeps looping while it is non-null, and suspend and
     * resume do nothing while it is null.
     */
    public static Sound instance = null;
    // per-channel command queues: {command, sound index, loop count}
    // commands: 0 play, 1 stop all, 2 stop sound, 3 play when idle, 4 pause, 5 resume
    private static Vector[] queues = new Vector[2];
    /**
     * Holds type-3 commands for each channel until that channel has no player; an accepted play or
     * a stop-all discards them.
     */
    private static Vector[] pendingCommands = new Vector[2];
    /**
     * One player per channel, chosen by column 5 of soundTable, so channel 1 holds indexes 14 to
     * 16 and channel 0 holds the rest.
     */
    private static Player[] players = new Player[2];
    /**
     * While set, run neither starts nor closes players for play and stop commands, and it does not
     * promote pending commands.
     */
    private static boolean paused;
    /**
     * soundTable index of each channel's player, or -1 when idle.
     */
    private static int[] currentSounds = new int[2];
    /**
     * A play is accepted only if its priority is at least this value; it is 0 before the first
     * play and -1 after a player is closed.
     */
    private static int[] currentPriorities = new int[2];
    /**
     * Holds the loop count given to the player: -1 repeats forever and 1 plays once. run releases
     * a channel only when this is 1.
     */
    private static int[] loopCounts = new int[2];
    private static boolean vibrationEnabled;
    /**
     * 0 is off. In mode 1, isSoundAllowed also rejects indexes 14 and 15.
     */
    private static int soundMode;
    /**
     * This is the mode that enableSound brings back; disableSound and load write it.
     */
    private static int savedMode;
    /**
     * Indexed by column 1 of soundTable.
     */
    private static final String[] MIME_TYPES = {"audio/midi", "audio/amr", "audio/X-wav"};
    // {resource id, mime type index, priority, keep cached, preload group, channel}
    private static final int[][] soundTable = {{600, 2, 4, 1, 0, 0}, {601, 2, 4, 1, 0, 0}, {602, 2, 4, 1, 0, 0}, {603, 2, 4, 1, 0, 0}, {604, 2, 4, 1, 0, 0}, {605, 2, 4, 1, 0, 0}, {606, 2, 4, 1, 0, 0}, {609, 2, 0, 1, 0, 0}, {610, 2, 0, 1, 0, 0}, {611, 2, 0, 1, 1, 0}, {612, 2, 0, 1, 1, 0}, {613, 2, 0, 1, 1, 0}, {607, 2, 0, 1, 0, 0}, {608, 2, 0, 1, 0, 0}, {614, 0, 4, 0, 1, 1}, {615, 0, 4, 1, 0, 1}, {616, 0, 4, 0, 1, 1}};

    /**
     * Modes 1 and 2 give their own ids. Mode 0, or any other value, gives 428, the same id that
     * getVibraLabel returns when vibration is off.
     */
    public static int getSoundLabel() {
        if (soundMode == 1) {
            return 429;
        }
        if (soundMode == 2) {
            return 430;
        }
        return 428;
    }

    public static int getVibraLabel() {
        if (vibrationEnabled) {
            return 427;
        }
        return 428;
    }

    /**
     * Cycles the mode 0→1→2→0. Only the wrap back to 0 stops playback, so players that are running
     * keep going on the other steps.
     */
    public static void toggleSound() {
        if (++soundMode > 2) {
            soundMode = 0;
            stop();
        }
    }

    /**
     * Does nothing if sound is already on. A savedMode of 0 turns into 2, so enabling never leaves
     * sound off.
     */
    public static void enableSound() {
        if (soundMode == 0) {
            soundMode = savedMode == 0 ? 2 : savedMode;
        }
    }

    /**
     * If this is called twice, savedMode becomes 0, and enableSound then picks mode 2.
     */
    public static void disableSound() {
        savedMode = soundMode;
        soundMode = 0;
        stop();
    }

    public static void toggleVibra() {
        // The assignment flips the flag, so the short buzz happens only when vibration is switched
        // on.
        if (vibrationEnabled = !vibrationEnabled) {
            vibrate(500);
        }
    }

    /**
     * soundMode is left as it is; the restored mode takes effect on the next enableSound.
     */
    public static void resetSettings() {
        vibrationEnabled = true;
        savedMode = 2;
    }

    /**
     * Reads the same order that save writes: a boolean, then an int.
     */
    public static void load(DataInputStream stream) throws IOException {
        vibrationEnabled = stream.readBoolean();
        savedMode = stream.readInt();
    }

    public static void save(DataOutputStream stream) throws IOException {
        stream.writeBoolean(vibrationEnabled);
        // This writes the live mode, but load reads the value into savedMode. The mode only
        // takes effect when enableSound runs.
        stream.writeInt(soundMode);
    }

    public static void vibrate(int millis) {
        if (vibrationEnabled) {
            // The duration is halved, so toggleVibra's vibrate(500) vibrates for 250 ms.
            Display.getDisplay(App.instance).vibrate(millis / 2);
        }
    }

    /**
     * Sets up index 1 and then index 0. Sound starts off, so nothing is played or preloaded until
     * enableSound or toggleSound. The thread starts last, after its queues exist.
     */
    public static void init() {
        instance = new Sound();
        int index = 2;
        while (index-- > 0) {
            currentSounds[index] = -1;
            queues[index] = new Vector();
            pendingCommands[index] = new Vector();
        }
        paused = false;
        soundMode = 0;
        new Thread(instance).start();
    }

    /**
     * Frees a cache group, then queues every allowed sound in preload group 0 and loads them in
     * one pass. Load errors are swallowed, and run loads a missing sound on demand.
     */
    public static void loadGameSounds() {
        if (soundMode == 0) {
            return;
        }
        ResourceCache.releaseGroup(1049176, 3);
        int index = soundTable.length;
        while (--index >= 0) {
            if (soundTable[index][4] == 0 && isSoundAllowed(index)) {
                ResourceCache.queue(soundTable[index][0], 1);
            }
        }
        try {
            ResourceCache.load();
        } catch (Exception e) {
        }
    }

    /**
     * Same as loadGameSounds, but for the sounds in preload group 1.
     */
    public static void loadMenuSounds() {
        if (soundMode == 0) {
            return;
        }
        ResourceCache.releaseGroup(1049176, 3);
        int index = soundTable.length;
        while (--index >= 0) {
            if (soundTable[index][4] == 1 && isSoundAllowed(index)) {
                ResourceCache.queue(soundTable[index][0], 1);
            }
        }
        try {
            ResourceCache.load();
        } catch (Exception e) {
        }
    }

    /**
     * After stop, clearing instance ends run's loop once its current pass finishes, so any
     * commands still queued are never carried out.
     */
    public static void shutdown() {
        stop();
        instance = null;
    }

    /**
     * Releases only the sounds whose keep flag is 1. run already releases flag-0 sounds itself
     * once it has read their bytes.
     */
    public static void releaseSounds() {
        int index = soundTable.length;
        while (--index >= 0) {
            if (soundTable[index][3] == 1) {
                ResourceCache.release(soundTable[index][0], 3);
            }
        }
    }

    /**
     * The argument is an index into soundTable, not a resource id.
     */
    private static boolean isSoundAllowed(int id) {
        if (soundMode == 0) {
            return false;
        }
        if (soundMode == 1 && (id == 15 || id == 14)) {
            return false;
        }
        return true;
    }

    /**
     * loop true queues a count of -1, which repeats forever; false queues 1, which plays once.
     */
    public static void play(int id, boolean loop) {
        if (!isSoundAllowed(id)) {
            return;
        }
        synchronized (queues) {
            queues[soundTable[id][5]].addElement(new int[]{0, id, loop ? -1 : 1});
            queues.notify();
        }
    }

    /**
     * Queued as command 3 with a count of -1, whatever loop is. run keeps it pending until the
     * channel has no player.
     */
    public static void playMusic(int id, boolean loop) {
        if (!isSoundAllowed(id)) {
            return;
        }
        synchronized (queues) {
            queues[soundTable[id][5]].addElement(new int[]{3, id, -1});
            queues.notify();
        }
    }

    /**
     * Closes the players right away, so sound stops before the thread wakes. For a channel with no
     * player the stop call throws, and the resets for that channel are skipped.
     */
    public static void stop() {
        synchronized (queues) {
            int index = 2;
            while (index-- > 0) {
                queues[index].addElement(new int[]{1, -1, -1});
                try {
                    players[index].stop();
                    players[index].close();
                    players[index] = null;
                    loopCounts[index] = 0;
                    currentSounds[index] = -1;
                    currentPriorities[index] = -1;
                } catch (Exception e) {
                }
            }
            queues.notify();
        }
    }

    /**
     * run acts only if id matches that channel's current sound at the time the command is drained.
     */
    public static void stopSound(int id) {
        synchronized (queues) {
            queues[soundTable[id][5]].addElement(new int[]{2, id, -1});
            queues.notify();
        }
    }

    /**
     * run closes each channel's player when it drains this command. A later resume does not
     * restart it.
     */
    public static void suspend() {
        if (instance == null) {
            return;
        }
        synchronized (queues) {
            int index = 2;
            while (index-- > 0) {
                queues[index].addElement(new int[]{4, -1, -1});
            }
            queues.notify();
        }
    }

    public static void resume() {
        if (instance == null) {
            return;
        }
        synchronized (queues) {
            int index = 2;
            while (index-- > 0) {
                queues[index].addElement(new int[]{5, -1, -1});
            }
            queues.notify();
        }
    }

    /**
     * The -1 sound and priority let the next play start, even when it is the same index at any
     * priority.
     */
    private static void stopPlayer(int channel) {
        if (players[channel] != null) {
            try {
                // close also stops a started player and, unlike stop, accepts a closed one.
                players[channel].close();
                players[channel] = null;
                loopCounts[channel] = 0;
                currentSounds[channel] = -1;
                currentPriorities[channel] = -1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each pass takes channel 1 and then channel 0. It drains the channel's queue into local
     * decisions under the lock, acts on the players outside it, and sleeps 10 ms between passes.
     */
    public final void run() {
        while (instance != null) {
            int index = 2;
            while (index-- > 0) {
                int channel = index;
                // -1 means no change, 0 means start currentSound, 1 means stop, 4 means pause and
                // 5 means resume. A later command in the same batch overwrites an earlier one, so
                // a play followed by a stopSound of the same index ends as a stop.
                int nextAction = -1;
                // These locals start from the live state, and each accepted command updates them.
                // A second play in one batch is therefore compared against the first one's
                // priority.
                int currentSound = currentSounds[channel];
                int currentPriority = currentPriorities[channel];
                int loops = 1;
                synchronized (queues) {
                    try {
                        // All channels wait on the one queues monitor. An empty channel blocks for
                        // at most 200 ms, so the other channel is still polled.
                        if (queues[channel].size() == 0) {
                            queues.wait(200L);
                        }
                    } catch (InterruptedException e) {
                    }
                    int stopFlag = 0;
                    // A pause or resume ends the drain so it is acted on in this pass; the
                    // commands after it wait for the next pass.
                    while (queues[channel].size() > 0 && stopFlag == 0) {
                        int[] cmd = (int[]) queues[channel].firstElement();
                        queues[channel].removeElementAt(0);
                        switch (cmd[0]) {
                            case 0:
                                // For example, with index 0 (priority 4) playing, a play of index
                                // 7 (priority 0) fails 0 >= 4 and is dropped, not kept.
                                if (soundTable[cmd[1]][2] >= currentPriority) {
                                    pendingCommands[channel].removeAllElements();
                                    currentSound = cmd[1];
                                    currentPriority = soundTable[cmd[1]][2];
                                    loops = cmd[2];
                                    boolean alwaysRestart;
                                    switch (currentSound) {
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                            alwaysRestart = true;
                                            break;
                                        default:
                                            alwaysRestart = false;
                                            break;
                                    }
                                    // Indexes 8 to 11 always restart. Any other index that is
                                    // already playing keeps playing untouched.
                                    if (alwaysRestart || currentSound != currentSounds[channel]) {
                                        nextAction = 0;
                                    } else {
                                        nextAction = -1;
                                    }
                                }
                                break;
                            case 1:
                                pendingCommands[channel].removeAllElements();
                                currentSound = -1;
                                currentPriority = -1;
                                loops = cmd[2];
                                nextAction = 1;
                                break;
                            case 2:
                                // This compares against the local currentSound, which can be a
                                // play accepted earlier in the same batch.
                                if (currentSound == cmd[1]) {
                                    currentPriority = -1;
                                    currentSound = -1;
                                    loops = cmd[2];
                                    nextAction = 1;
                                }
                                break;
                            case 3:
                                pendingCommands[channel].addElement(cmd);
                                break;
                            case 4:
                                paused = true;
                                nextAction = 4;
                                stopFlag = 1;
                                break;
                            case 5:
                                paused = false;
                                nextAction = 5;
                                stopFlag = 1;
                                break;
                        }
                    }
                }
                // Both a start and a stop first close whatever the channel is playing.
                if (!paused && (nextAction == 0 || nextAction == 1)) {
                    stopPlayer(channel);
                    if (nextAction == 0) {
                        Player player = null;
                        try {
                            byte[] data = null;
                            try {
                                // If the bytes are not cached, this flushes earlier requests,
                                // queues this resource and loads again. If that fails, data stays
                                // null, the stream or player setup throws into the outer catch,
                                // and the channel stays idle.
                                if (ResourceCache.getBytes(soundTable[currentSound][0]) == null) {
                                    ResourceCache.load();
                                    ResourceCache.queue(soundTable[currentSound][0], 1);
                                    ResourceCache.load();
                                }
                                data = ResourceCache.getBytes(soundTable[currentSound][0]);
                                // Sounds with a keep flag of 0 (indexes 14 and 16) leave the cache
                                // as soon as their bytes are taken.
                                if (soundTable[currentSound][3] == 0) {
                                    ResourceCache.release(soundTable[currentSound][0], 1);
                                }
                            } catch (Exception e) {
                            }
                            player = Manager.createPlayer(new ByteArrayInputStream(data), MIME_TYPES[soundTable[currentSound][1]]);
                            player.realize();
                            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                            player.setLoopCount(loops);
                            player.prefetch();
                            player.start();
                            // The channel state is recorded only after start succeeds, so a
                            // failure leaves the channel idle.
                            loopCounts[channel] = loops;
                            players[channel] = player;
                            currentSounds[channel] = currentSound;
                            currentPriorities[channel] = soundTable[currentSound][2];
                        } catch (Exception e) {
                            // A player that failed before it was stored is closed here.
                            if (player != null) {
                                player.close();
                            }
                        }
                    }
                } else if (nextAction == 4) {
                    stopPlayer(channel);
                } else if (nextAction == 5) {
                    // resume case - nothing needed
                } else if (nextAction == -1) {
                    // A sound played once is released once it stops: back in PREFETCHED, or CLOSED,
                    // where MicroEmulator's MIDI player puts itself at the end of the tune.
                    // stop() may clear the slot from another thread, so it is read once.
                    Player playing = players[channel];
                    if (playing != null && loopCounts[channel] == 1 && playing.getState() != Player.STARTED) {
                        stopPlayer(channel);
                    }
                    // The oldest pending music becomes a play command in the queue. It is then
                    // checked against the priority rules on the next pass.
                    if (players[channel] == null && pendingCommands[channel].size() > 0 && !paused) {
                        int[] cmd = (int[]) pendingCommands[channel].firstElement();
                        cmd[0] = 0;
                        queues[channel].addElement(cmd);
                        pendingCommands[channel].removeElementAt(0);
                    }
                }
            }
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }
}
