/*
 * Stand-in for an audio device (see SilentMixerProvider): a mixer that hands out a new SilentClip
 * for each Clip asked of it, as many as are asked; it has no other lines and no controls.
 */
package audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

public class SilentMixer implements Mixer {
    private static final Line.Info CLIP = new Line.Info(Clip.class);
    private final Mixer.Info info = new Mixer.Info("Silent mixer", "stand-in", "Plays clips in silence", "1.0") {
    };

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public boolean isLineSupported(Line.Info wanted) {
        return CLIP.matches(wanted);
    }

    public Line getLine(Line.Info wanted) {
        if (!isLineSupported(wanted)) {
            throw new IllegalArgumentException("no line matching " + wanted);
        }
        return new SilentClip(CLIP);
    }

    public int getMaxLines(Line.Info wanted) {
        return isLineSupported(wanted) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {CLIP};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info wanted) {
        return isLineSupported(wanted) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info wanted) {
        return new Line.Info[0];
    }

    /**
     * A Java Sound mixer lists its open source lines here; this stub lists none, even while clips
     * it made are open.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * Always true, and open and close do nothing, whereas a Java Sound mixer reports closed before
     * open and after close.
     */
    public boolean isOpen() {
        return true;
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

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
