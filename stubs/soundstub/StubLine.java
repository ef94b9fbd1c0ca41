package soundstub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for a sound card's output line (see StubMixerProvider): takes 16-bit PCM at the
 * format's rate, with a buffer of half a second unless open names a size. Writes block while the
 * buffer is full, so the played position advances in real time while the line runs; stop halts
 * it. When the system property "soundstub.out" names a file, every written byte is appended to it.
 */
public class StubLine implements SourceDataLine {
	private final StubMixer mixer;
	/**
	 * The gain can be set but never scales the written samples, unlike a real line's master gain.
	 */
	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
	private AudioFormat format;
	private int bufferSize;
	private boolean open;
	private boolean running;
	private OutputStream out;
	/** Frames written, and frames played up to startNanos (the last start or stop). */
	private long written, played;
	private long startNanos;

	StubLine(StubMixer mixer) {
		this.mixer = mixer;
	}

	public void open() throws LineUnavailableException {
		open(new AudioFormat(44100f, 16, 2, true, false));
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, (int)(format.getFrameRate() / 2) * format.getFrameSize());
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (format.getSampleSizeInBits() != 16) throw new IllegalArgumentException("16-bit PCM only: " + format);
		synchronized (this) {
			if (open) return;
			this.format = format;
			this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
			written = played = 0;
			String path = System.getProperty("soundstub.out");
			if (path != null) {
				try {
					out = new FileOutputStream(path, true);
				} catch (IOException e) {
					throw new LineUnavailableException(e.toString());
				}
			}
			open = true;
		}
		synchronized (mixer) {
			mixer.openLines.add(this);
		}
	}

	public void close() {
		synchronized (this) {
			if (!open) return;
			played = playedNow();
			open = false;
			running = false;
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
			out = null;
			notifyAll();
		}
		synchronized (mixer) {
			mixer.openLines.remove(this);
		}
	}

	/** Frames played by now: the clock runs while started, but never past what was written. */
	private long playedNow() {
		if (!running) return played;
		long frames = played + (long)((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
		return Math.min(frames, written);
	}

	public int write(byte[] b, int off, int len) {
		int frameSize = format.getFrameSize();
		// A trailing partial frame is dropped silently, where SourceDataLine.write documents an
		// IllegalArgumentException.
		len -= len % frameSize;
		synchronized (this) {
			if (!open) return 0;
			if (running && playedNow() >= written) {
				// ran dry: the clock restarts from here
				played = written;
				startNanos = System.nanoTime();
			}
			if (out != null) {
				try {
					out.write(b, off, len);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			written += len / frameSize;
			while (open && (written - playedNow()) * frameSize > bufferSize) {
				try {
					wait(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return len;
	}

	public synchronized void start() {
		if (running) return;
		startNanos = System.nanoTime();
		running = true;
	}

	public synchronized void stop() {
		played = playedNow();
		running = false;
	}

	public synchronized void drain() {
		while (open && running && playedNow() < written) {
			try {
				wait(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void flush() {
		played = playedNow();
		written = played;
		startNanos = System.nanoTime();
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isActive() {
		return running && playedNow() < written;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public synchronized int available() {
		return bufferSize - (int)(written - playedNow()) * format.getFrameSize();
	}

	public int getFramePosition() {
		return (int)getLongFramePosition();
	}

	public synchronized long getLongFramePosition() {
		return open ? playedNow() : played;
	}

	public long getMicrosecondPosition() {
		return format == null ? 0 : (long)(getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return StubMixer.SOURCE_INFO;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public Control[] getControls() {
		return new Control[] { gain };
	}

	public boolean isControlSupported(Control.Type control) {
		return control == FloatControl.Type.MASTER_GAIN;
	}

	public Control getControl(Control.Type control) {
		if (control != FloatControl.Type.MASTER_GAIN) throw new IllegalArgumentException("not supported: " + control);
		return gain;
	}

	/**
	 * No START, STOP, OPEN or CLOSE events are ever sent, unlike a real line.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
