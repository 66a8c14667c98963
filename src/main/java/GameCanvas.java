/*
 * Hosts one scene on a full-screen canvas and drives it in fixed 33 ms steps, and also owns MIDI
 * playback and three small record stores. run sleeps 33 ms, requests a repaint and reschedules
 * itself with callSerially. paint then turns elapsed time into update steps, delivers queued key
 * events after each step and draws the scene centred in a 128 by 160 view. Key callbacks only
 * enqueue events, so scenes receive input on the paint path while the lock is held. Tracks come
 * from the /v.a resource: playTrack prepares a player, startPlayback starts it, and releasePlayer
 * frees it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static int viewWidth = 128;
    public static int viewHeight = 160;
    /**
     * paint holds this for the whole frame, so other code that changes the scene can lock it to
     * avoid running in the middle of a frame.
     */
    public static Object lock = new Object();
    public static Font font;
    /**
     * Milliseconds not yet used by 33 ms update steps; the remainder carries over between paints.
     */
    long accumulator = 0;
    private MIDlet midlet;
    public ImageSet scene;
    private Thread thread;
    private boolean running;
    /**
     * 32 slots of {type, key code}, where type 0 is pressed, 1 released and 2 repeated. queueHead
     * is the next slot to read and queueTail the next free slot.
     */
    private int[][] eventQueue;
    private int queueHead;
    private int queueTail;
    private byte[][] midiData;
    public boolean soundEnabled = true;
    private int currentTrack = -1;
    /**
     * When positive, paint restarts the current track every loopPeriod ms, and loopRemaining
     * counts down to that restart.
     */
    private long loopPeriod;
    private long loopRemaining;
    private Player player;

    public GameCanvas(MIDlet m) {
        super();
        setFullScreenMode(true);
        midlet = m;
        eventQueue = new int[32][2];
        queueHead = 0;
        queueTail = 0;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        scene = null;
        running = true;
        thread = new Thread(this);
        // The frame loop starts before the tracks are read.
        thread.start();

        try {
            // Resource layout: track count, then each track's length, then the track bytes
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/v.a"));
            // All track lengths are read first, so every buffer can be sized before the track
            // bytes follow. On an IOException, midiData stays null.
            byte[][] tracks = new byte[in.readByte()][];

            int i;
            for (i = 0; i < tracks.length; ++i) {
                tracks[i] = new byte[in.readInt()];
            }

            for (i = 0; i < tracks.length; ++i) {
                in.readFully(tracks[i]);
            }

            in.close();
            midiData = tracks;
        } catch (IOException e) {
        }

    }

    public final void run() {
        // Setting lastTime here makes paint measure time from the start of this run, which is
        // about the 33 ms sleep plus any delay.
        lastTime = System.currentTimeMillis();
        // Once running is false, run stops rescheduling itself and the frame loop ends.
        if (running) {
            try {
                Thread.sleep(33L);
                repaint();
                // Re-schedules itself on the display thread
                Display.getDisplay(midlet).callSerially(this);
            } catch (InterruptedException e) {
            }
        }
    }

    public final int getFontHeight() {
        return font.getHeight();
    }

    long now, lastTime;

    public final void paint(Graphics g) {
        synchronized (lock) {
            if (scene != null) {
                scene.runPendingAction();
            }

            // lastTime is zero only if paint runs before run has set it.
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            }

            now = System.currentTimeMillis();
            // Example: 70 ms elapsed gives two steps (70 to 37 to 4) and carries 4 ms forward.
            // Exactly 33 ms waits for the next paint, because the loop test is strictly greater.
            accumulator += now - lastTime;

            // Fixed 33 ms update steps
            while (accumulator > 33) {
                accumulator -= 33;
                if (scene != null) {
                    scene.update(33);

                    int[] key;
                    int code;
                    int action;
                    // Every event queued so far is delivered after each update step, mapped to its
                    // game action with getGameAction. The returned slot is read at once because
                    // enqueueKey may reuse it.
                    synchronized (eventQueue) {
                        do {
                            key = dequeueKey();
                            if (key != null) {
                                code = key[1];
                                action = getGameAction(code);
                                switch (key[0]) {
                                    case 0:
                                        scene.keyPressed(action, code);
                                        break;
                                    case 1:
                                        scene.keyReleased(action, code);
                                        break;
                                    case 2:
                                        scene.keyRepeated(action, code);
                                }
                            }
                        } while (key != null);
                    }
                }

                // startPlayback clears loopPeriod, so the saved period is restored afterwards to
                // keep the loop going.
                if (loopPeriod > 0L) {
                    loopRemaining -= 33L;
                    if (loopRemaining <= 0L) {
                        loopRemaining = loopPeriod;
                        startPlayback(false);
                        loopPeriod = loopRemaining;
                    }
                }

                // Reset after each step; the accumulator, not lastTime, decides how many steps
                // this paint runs.
                lastTime = System.currentTimeMillis();
            }

            if (scene != null) {
                g.setFont(font);
                // Centres the view: on a 176 by 208 screen the origin moves by (24, 24). Drawing
                // is clipped to 128 by 160, and the translation is undone afterwards.
                g.translate((getWidth() - viewWidth) / 2, (getHeight() - viewHeight) / 2);
                g.setClip(0, 0, viewWidth, viewHeight);
                scene.paint(g);
                g.translate(-(getWidth() - viewWidth) / 2, -(getHeight() - viewHeight) / 2);
            }

        }
    }

    /**
     * Also cancels any pending track loop so it does not carry over into the new scene.
     */
    public final void setScene(ImageSet s) {
        scene = s;
        resetLoop();
    }

    /**
     * Clearing running stops the next run from rescheduling before the MIDlet is destroyed.
     */
    public final void quit() {
        running = false;
        ((Idol) midlet).destroyApp(false);
    }

    public final void keyPressed(int code) {
        enqueueKey(0, code);
    }

    public final void keyReleased(int code) {
        enqueueKey(1, code);
    }

    public final void keyRepeated(int code) {
        enqueueKey(2, code);
    }

    // Ring buffer of 32 key events; new events are dropped when full
    public final void enqueueKey(int type, int code) {
        synchronized (eventQueue) {
            // One slot always stays empty so a full queue can be told from an empty one, which
            // means at most 31 events wait. With head at 0, a tail of 31 is full.
            if ((queueTail + 1) % 32 == queueHead) {
                return;
            }

            eventQueue[queueTail][0] = type;
            eventQueue[queueTail][1] = code;
            ++queueTail;
            if (queueTail == 32) {
                queueTail = 0;
            }

        }
    }

    public final int[] dequeueKey() {
        synchronized (eventQueue) {
            // Equal indexes mean the queue is empty.
            if (queueTail == queueHead) {
                return null;
            }

            int[] key = eventQueue[queueHead];
            ++queueHead;
            if (queueHead == 32) {
                queueHead = 0;
            }

            return key;
        }
    }

    /**
     * Only prepares the player; playback starts with startPlayback. Asking for the track already
     * loaded just stops it and keeps its prefetched player. If creating a player fails, player
     * stays null and currentTrack stays -1.
     */
    public final void playTrack(int track) {
        stopPlayer();
        if (currentTrack != track) {
            try {
                releasePlayer();
                player = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), "audio/midi");
                player.realize();
                player.prefetch();
                currentTrack = track;
            } catch (Exception e) {
            }
        }

    }

    /**
     * Resetting currentTrack to -1 makes the next playTrack build a new player, even for the same
     * track.
     */
    public final void releasePlayer() {
        stopPlayer();
        if (player != null) {
            try {
                player.deallocate();
                player.close();
            } catch (Exception e) {
            }

            player = null;
        }

        currentTrack = -1;
        loopPeriod = 0L;
        System.gc();
    }

    public final void stopPlayer() {
        if (player != null) {
            try {
                // Stop would throw on a closed player.
                if (player.getState() != Player.CLOSED) {
                    player.stop();
                }
            } catch (Exception e) {
            }
        }

    }

    public final void resetLoop() {
        loopPeriod = 0L;
        loopRemaining = 0L;
    }

    /**
     * repeat sets a loop count of -1, which MMAPI treats as endless; otherwise the track plays
     * once. With sound off nothing starts, but loopPeriod is still cleared, and any exception from
     * the player is swallowed.
     */
    public final void startPlayback(boolean repeat) {
        loopPeriod = 0L;
        if (!soundEnabled) {
            return;
        }
        try {
            if (repeat) {
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }

            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 of "s" holds one byte, which is 1 when sound is on. If there is no record, the
     * default of true stays.
     */
    public final void loadSoundSetting() {
        try {
            RecordStore rs;
            byte[] data;
            if ((rs = RecordStore.openRecordStore("s", true)).getNumRecords() > 0 && (data = rs.getRecord(1)) != null) {
                soundEnabled = data[0] == 1;
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public final void saveSoundSetting() {
        try {
            byte[] data = new byte[]{0};
            if (soundEnabled) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }

            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("s", true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Reads one int per GameScreen.keyCodes entry from record 1 of "k". A record that is too short
     * stops at the failing read, keeping the codes read so far and the defaults after them.
     */
    public final void loadKeyCodes() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("k", true)).getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    ByteArrayInputStream input = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(input);

                    for (int i = 0; i < GameScreen.keyCodes.length; ++i) {
                        GameScreen.keyCodes[i] = in.readInt();
                    }

                    in.close();
                    input.close();
                }
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public final void saveKeyCodes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);

            // Layout must match loadKeyCodes. For example, 8 key codes give a 32-byte record.
            for (int i = 0; i < GameScreen.keyCodes.length; ++i) {
                data.writeInt(GameScreen.keyCodes[i]);
            }

            data.close();
            out.close();
            byte[] buffer = out.toByteArray();

            RecordStore rs;
            // The first save adds record 1, and later saves overwrite it.
            if ((rs = RecordStore.openRecordStore("k", true)).getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }

            rs.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }

    }

    /**
     * getKeyName throws IllegalArgumentException for a code that is not a valid key, and that case
     * becomes "?".
     */
    public final String keyName(int code) {
        try {
            return getKeyName(code);
        } catch (IllegalArgumentException e) {
            return "?";
        }
    }
}
