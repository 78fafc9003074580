/*
 * STAND-IN for the handset's AMR player (a device). MicroEmulator's own Manager has no AMR
 * decoder: its createPlayer(stream, "audio/amr") gives null. On the test and run class paths
 * ahead of the microemulator jar, this Manager replaces it. Its player checks the AMR header,
 * counts the frames and plays them silently in real time, 20 ms a frame.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (!"audio/amr".equals(type)) {
            throw new MediaException("unsupported content type: " + type);
        }
        return new AmrPlayer(stream);
    }
}

class AmrPlayer implements Player, VolumeControl, Runnable {
    // AMR-NB frame sizes, mode byte included, by frame type (bits 3-6 of the mode byte)
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
    private final int frames;
    private int played;
    private int state = UNREALIZED;
    private Thread thread;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private int level = 100;
    private boolean muted;

    AmrPlayer(InputStream in) throws IOException, MediaException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            all.write(buf, 0, n);
        }
        byte[] data = all.toByteArray();
        if (data.length < 6 || !new String(data, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
            throw new MediaException("not an AMR stream");
        }
        int count = 0;
        for (int pos = 6; pos < data.length; count++) {
            pos += FRAME_SIZES[(data[pos] >> 3) & 0x0F];
            if (pos > data.length) {
                break;
            }
        }
        frames = count;
    }

    public void realize() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        state = Math.max(state, REALIZED);
    }

    public void prefetch() {
        realize();
        state = Math.max(state, PREFETCHED);
    }

    public synchronized void start() {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        send(PlayerListener.STARTED, getMediaTime());
        long begin = System.currentTimeMillis() - played * 20L;
        try {
            while (state == STARTED && played < frames) {
                Thread.sleep(Math.max(0, begin + (played + 1) * 20L - System.currentTimeMillis()));
                played++;
            }
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        send(PlayerListener.END_OF_MEDIA, getMediaTime());
    }

    public void stop() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
            thread.interrupt();
        }
        send(PlayerListener.STOPPED, getMediaTime());
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
            }
            state = CLOSED;
        }
        send(PlayerListener.CLOSED, null);
    }

    private void send(String event, Object data) {
        for (PlayerListener l : new Vector<PlayerListener>(listeners)) {
            l.playerUpdate(this, event, data);
        }
    }

    /**
     * This stub accepts any state and cuts the time to whole 20 ms frames within the clip, while
     * MMAPI throws IllegalStateException when the player is unrealized or closed.
     */
    public long setMediaTime(long micros) {
        played = (int) Math.min(frames, Math.max(0, micros / 20000));
        return getMediaTime();
    }

    public long getMediaTime() {
        return played * 20000L;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return frames * 20000L;
    }

    public String getContentType() {
        return "audio/amr";
    }

    /**
     * This stub ignores the count, so a clip plays once, while in MMAPI it sets how many times
     * playback repeats, with -1 looping until stopped.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
        listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VolumeControl") ? this : null;
    }

    /**
     * This stub only stores mute and level and keeps playback silent, sending no VOLUME_CHANGED
     * event, while MMAPI delivers one to listeners when either changes.
     */
    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        return level;
    }

    public int getLevel() {
        return level;
    }
}
