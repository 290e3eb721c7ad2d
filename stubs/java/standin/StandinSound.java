/*
 * Stand-in sound device, for the tests and the audio server's start command on a machine with no
 * sound card: a Java Sound mixer (registered in META-INF/services) with
 * - a microphone (TargetDataLine), offered only while the system property standin.mic names a WAV
 *   file of 44100 Hz, 16-bit, mono; each start() reads that file anew and loops it, and read()
 *   hands its bytes out at the real rate (88,200 a second) while the line is started;
 * - a speaker (SourceDataLine): write() appends the bytes, at the real rate, to the file named by
 *   the system property standin.speaker when it is set; the mixer's getSourceLines() lists the
 *   speakers still open, as a sound card's mixer does.
 * On the test classpath and the start command's classpath only, never in the main jar.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandinSound extends MixerProvider {
	static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 1, true, false);
	static final int BYTES_PER_SECOND = 88200;
	private static final Mixer.Info INFO = new Mixer.Info("Stand-in", "standin", "WAV file microphone and file speaker", "1") {
	};
	private static final StandinMixer MIXER = new StandinMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException("not the stand-in mixer");
	}

	/** Only what a line and the mixer share that does anything: the open flag and its info. */
	abstract static class BaseLine implements Line {
		private final Line.Info info;
		volatile boolean open;

		BaseLine(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class StandinMixer extends BaseLine implements Mixer {
		private static final Line.Info MIC = new DataLine.Info(TargetDataLine.class, FORMAT);
		private static final Line.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMAT);

		StandinMixer() {
			super(new Line.Info(Mixer.class));
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { SPEAKER };
		}

		public Line.Info[] getTargetLineInfo() {
			String mic = System.getProperty("standin.mic");
			return mic != null && new File(mic).isFile() ? new Line.Info[] { MIC } : new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return SPEAKER.matches(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return MIC.matches(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return getSourceLineInfo(info).length + getTargetLineInfo(info).length > 0;
		}

		private final List<Line> speakers = new CopyOnWriteArrayList<>();

		public Line getLine(Line.Info info) {
			if (getTargetLineInfo(info).length > 0)
				return new StandinLine(MIC);
			if (getSourceLineInfo(info).length > 0) {
				Line speaker = new StandinLine(SPEAKER);
				speakers.add(speaker);
				return speaker;
			}
			throw new IllegalArgumentException("not supported: " + info);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return speakers.stream().filter(Line::isOpen).toArray(Line[]::new);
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
	}

	/** The microphone or the speaker: both count their bytes against a clock started by start(). */
	static class StandinLine extends BaseLine implements TargetDataLine, SourceDataLine {
		private volatile boolean running;
		private long started;
		private long bytes;
		private byte[] wav = new byte[2];

		StandinLine(Line.Info info) {
			super(info);
		}

		public void open(AudioFormat format, int bufferSize) {
			open(format);
		}

		public void open(AudioFormat format) {
			if (!format.matches(FORMAT))
				throw new IllegalArgumentException("only " + FORMAT);
			open();
		}

		public synchronized void start() {
			if (getLineInfo().getLineClass() == TargetDataLine.class) {
				try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(System.getProperty("standin.mic")))) {
					wav = in.readAllBytes();
				} catch (Exception e) {
					throw new IllegalStateException("standin.mic: " + e.getMessage(), e);
				}
			}
			started = System.nanoTime();
			bytes = 0;
			running = true;
		}

		public void stop() {
			running = false;
		}

		/** Bytes the real rate allows since start(), less those already handed on. */
		private synchronized long due() {
			return (System.nanoTime() - started) / 1000 * BYTES_PER_SECOND / 1000000 - bytes;
		}

		public int read(byte[] b, int off, int len) {
			check(b, off, len);
			int n = 0;
			while (n < len && running && !Thread.currentThread().isInterrupted()) {
				int take = (int) Math.min(len - n, due()) & ~1;
				synchronized (this) {
					for (int i = 0; i < take; i++)
						b[off + n + i] = wav[(int) ((bytes + i) % wav.length)];
					bytes += take;
				}
				n += take;
				if (n < len && !pause())
					break;
			}
			return n;
		}

		public int write(byte[] b, int off, int len) {
			check(b, off, len);
			String speaker = System.getProperty("standin.speaker");
			if (speaker != null) {
				try (OutputStream out = new FileOutputStream(speaker, true)) {
					out.write(b, off, len);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			synchronized (this) {
				bytes += len;
			}
			// As a sound card's line does, a write waits until its bytes are played, interrupt or not.
			boolean interrupted = Thread.interrupted();
			while (due() < 0) {
				if (!pause())
					interrupted = Thread.interrupted();
			}
			if (interrupted)
				Thread.currentThread().interrupt();
			return len;
		}

		private static void check(byte[] b, int off, int len) {
			if (len % 2 != 0)
				throw new IllegalArgumentException("not a whole number of frames: " + len);
			if (off < 0 || len < 0 || off + len > b.length)
				throw new ArrayIndexOutOfBoundsException("offset " + off + " and length " + len + " past " + b.length);
		}

		/** Waits two milliseconds; false when the thread was interrupted. */
		private static boolean pause() {
			try {
				Thread.sleep(2);
				return true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		/** Every write waits until its bytes have been played, so nothing is left to drain. */
		public void drain() {
		}

		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return FORMAT;
		}

		public int getBufferSize() {
			return BYTES_PER_SECOND / 10;
		}

		public int available() {
			return (int) Math.max(0, Math.min(getBufferSize(), due()));
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public synchronized long getLongFramePosition() {
			return bytes / 2;
		}

		public long getMicrosecondPosition() {
			return getLongFramePosition() * 1000000 / 44100;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
