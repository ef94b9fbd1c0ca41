package soundstub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound card: a Java Sound MixerProvider (registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) offering one mixer, StubMixer, whose
 * lines play 16-bit PCM in real time to nowhere, or append it to the file named by the system
 * property "soundstub.out".
 */
public class StubMixerProvider extends MixerProvider {
	static final StubMixer MIXER = new StubMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { StubMixer.INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(StubMixer.INFO)) return MIXER;
		throw new IllegalArgumentException("no such mixer: " + info);
	}
}
