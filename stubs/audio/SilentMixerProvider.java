/*
 * Stand-in for an audio device, for machines without a sound card: MicroEmulator's audio Player
 * opens a javax.sound.sampled Clip, which Java Sound takes from a mixer, and such a machine has
 * none. This provider (registered in META-INF/services) gives Java Sound one mixer, SilentMixer,
 * whose clips play in silence (SilentClip). Phones and machines with a sound card need none of it.
 */
package audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != MIXER.getMixerInfo()) {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return MIXER;
    }
}
