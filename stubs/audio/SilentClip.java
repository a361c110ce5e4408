/*
 * Stand-in for an audio device (see SilentMixerProvider): a Clip that takes its stream's frames on
 * open and plays them in silence, in real time: a timer ends each play after the frames' length
 * (and its loops), the position moves with the clock, and START and STOP line events reach its
 * listeners.
 */
package audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SilentClip implements Clip {
    private static final Timer TIMER = new Timer("silent clip", true);

    private final Line.Info info;
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private AudioFormat format;
    private int frames;
    private boolean open;
    private boolean running;
    // Stopped: the position. Running: the frame the play started from, when (nanoTime), the loops
    // it makes after its first pass (LOOP_CONTINUOUSLY: until stopped) and the task that ends it.
    private int position;
    private long started;
    private int loops;
    private TimerTask end;

    SilentClip(Line.Info info) {
        this.info = info;
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        open(stream.getFormat(), data.toByteArray(), 0, data.size());
    }

    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        synchronized (this) {
            if (open) {
                throw new IllegalStateException("the clip is open");
            }
            this.format = format;
            frames = bufferSize / format.getFrameSize();
            position = 0;
            open = true;
        }
        send(LineEvent.Type.OPEN);
    }

    public void start() {
        loop(0);
    }

    public void loop(int count) {
        boolean starting;
        synchronized (this) {
            if (!open) {
                return;
            }
            starting = !running;
            play(getFramePosition(), count);
        }
        if (starting) {
            send(LineEvent.Type.START);
        }
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            halt(getFramePosition());
        }
        send(LineEvent.Type.STOP);
    }

    public void close() {
        boolean stopping;
        synchronized (this) {
            if (!open) {
                return;
            }
            stopping = running;
            halt(getFramePosition());
            open = false;
        }
        if (stopping) {
            send(LineEvent.Type.STOP);
        }
        send(LineEvent.Type.CLOSE);
    }

    public void flush() {
        // A clip keeps its frames, and this one hands none ahead to a device: nothing is queued.
    }

    public synchronized void setFramePosition(int frame) {
        frame = Math.max(0, Math.min(frame, frames));
        if (running) {
            long played = frames == 0 ? 0 : (position + elapsed()) / frames;
            play(frame, loops == LOOP_CONTINUOUSLY ? loops : (int) Math.max(0, loops - played));
        } else {
            position = frame;
        }
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1000000));
    }

    public synchronized long getLongFramePosition() {
        if (!running) {
            return position;
        }
        long total = position + elapsed();
        if (loops != LOOP_CONTINUOUSLY && total >= (long) frames * (loops + 1)) {
            return frames;
        }
        return total < frames ? total : total % frames;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1000000 / format.getFrameRate());
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public int getFrameLength() {
        return open ? frames : AudioSystem.NOT_SPECIFIED;
    }

    public long getMicrosecondLength() {
        return open ? (long) (frames * 1000000L / format.getFrameRate()) : AudioSystem.NOT_SPECIFIED;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return open ? frames * format.getFrameSize() : 0;
    }

    public void addLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Line.Info getLineInfo() {
        return info;
    }

    /**
     * A Java Sound clip loops between these two frames; this stub ignores both arguments.
     */
    public void setLoopPoints(int start, int end) {
        // The loops run over the whole clip.
    }

    public void open() {
    }

    public void drain() {
    }

    public int available() {
        return 0;
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no control " + control);
    }

    // Plays from the frame, through the clip's end and then the loops over the whole clip.
    private void play(int from, int count) {
        halt(from);
        running = true;
        started = System.nanoTime();
        loops = count;
        if (count != LOOP_CONTINUOUSLY) {
            final TimerTask task = new TimerTask() {
                public void run() {
                    synchronized (SilentClip.this) {
                        if (end != this) {
                            return;
                        }
                        halt(frames);
                    }
                    send(LineEvent.Type.STOP);
                }
            };
            end = task;
            long length = (long) frames * (count + 1) - from;
            TIMER.schedule(task, (long) (length * 1000 / format.getFrameRate()));
        }
    }

    private void halt(int at) {
        if (end != null) {
            end.cancel();
            end = null;
        }
        running = false;
        position = at;
    }

    // The frames played since the play started.
    private long elapsed() {
        return (long) ((System.nanoTime() - started) * (double) format.getFrameRate() / 1000000000L);
    }

    private void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        LineListener[] each;
        synchronized (listeners) {
            each = listeners.toArray(new LineListener[listeners.size()]);
        }
        for (LineListener listener : each) {
            listener.update(event);
        }
    }
}
