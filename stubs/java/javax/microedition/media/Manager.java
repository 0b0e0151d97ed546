/*
 * Stand-in for the phone's audio player: MicroEmulator's Manager gives no player for the
 * shop's clips. It takes the place of MicroEmulator's class on the classpath. Its player reads
 * the whole clip, counts the media time while started and ends the clip at its length played
 * at BYTES_PER_SECOND, sending STARTED, STOPPED, END_OF_MEDIA and CLOSED to its listeners on a
 * thread of its own; its VolumeControl keeps the level. It makes no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {
    /** The rate the clips play at; the shop stand-in makes its clips at it. */
    public static final int BYTES_PER_SECOND = 2000;

    private Manager() {
    }

    /** Clips come as streams only, so no protocol is offered for any type. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException {
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            clip.write(buffer, 0, n);
        }
        return new ClipPlayer(type, clip.size() * 1000000L / BYTES_PER_SECOND);
    }

    private static final class ClipPlayer implements Player, VolumeControl {
        private final String type;
        private final long duration;
        private final Vector listeners = new Vector();
        private final Timer timer = new Timer();
        private int state = REALIZED;
        private long mediaTime;
        private long startedAt;
        private TimerTask end;
        private int level = 50;
        private boolean muted;

        ClipPlayer(String type, long duration) {
            this.type = type;
            this.duration = duration;
        }

        public synchronized void start() {
            if (state == STARTED || state == CLOSED) {
                return;
            }
            if (mediaTime >= duration) {
                mediaTime = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            end = new TimerTask() {
                public void run() {
                    synchronized (ClipPlayer.this) {
                        pause();
                        mediaTime = duration;
                        send(PlayerListener.END_OF_MEDIA, new Long(duration));
                    }
                }
            };
            timer.schedule(end, (duration - mediaTime) / 1000);
            send(PlayerListener.STARTED, new Long(mediaTime));
        }

        public synchronized void stop() {
            if (state == STARTED) {
                pause();
                send(PlayerListener.STOPPED, new Long(mediaTime));
            }
        }

        private void pause() {
            mediaTime = getMediaTime();
            end.cancel();
            state = PREFETCHED;
        }

        public synchronized void close() {
            if (state != CLOSED) {
                if (state == STARTED) {
                    pause();
                }
                state = CLOSED;
                send(PlayerListener.CLOSED, null);
            }
        }

        /** Events go to the listeners in order, on the player's own thread. */
        private void send(final String event, final Object data) {
            final Vector to = (Vector) listeners.clone();
            timer.schedule(new TimerTask() {
                public void run() {
                    for (int i = 0; i < to.size(); i++) {
                        ((PlayerListener) to.elementAt(i)).playerUpdate(ClipPlayer.this, event, data);
                    }
                    if (event == PlayerListener.CLOSED) {
                        timer.cancel();
                    }
                }
            }, 0);
        }

        public synchronized long getMediaTime() {
            long played = state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0;
            return Math.min(mediaTime + played, duration);
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return type;
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control getControl(String name) {
            return name.endsWith("VolumeControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public void realize() {
        }

        public void prefetch() {
        }

        public void deallocate() {
        }

        public long setMediaTime(long now) throws MediaException {
            throw new MediaException("seeking is not supported");
        }

        public void setLoopCount(int count) {
        }
    }
}
