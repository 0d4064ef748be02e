/*
 * Stand-in for a sound card, for machines that have none (tests, CI): Java Sound finds this
 * provider through META-INF/services and gets one mixer whose output line takes audio at the
 * pace it would play and discards it, so MIDI players can be created and run.
 */
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {
  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {NullMixer.INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    return new NullMixer();
  }
}
