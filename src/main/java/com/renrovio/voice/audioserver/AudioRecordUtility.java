/*
 * Records microphone audio into an in-memory PCM byte buffer, keeps a volume curve in 100-ms steps
 * in both a map and the dub_volume table, and can cut, play back and save that buffer as a WAV
 * file. The microphone line, its reader thread and the playback thread are held in the AudioDevice
 * singleton. The callback, database handle, flags and timestamps are static, so every instance
 * shares them. startRecording spawns a reader that appends 0.1-second chunks and extends the curve
 * under the object's lock; stopRecording or resetrecording end it, and cutaudio rebuilds the curve
 * after trimming. play and playpause drive a separate thread that writes the buffer to a
 * SourceDataLine, and pcm2wav drops 500 ms from each end before writing; results reach the caller
 * through IAudioRecordCallback.
 */
package com.renrovio.voice.audioserver;

import com.renrovio.utility.MathUtility;
import com.renrovio.utility.data.DBHelper;
import com.renrovio.utility.data.IDBProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class AudioRecordUtility extends Thread {
	/**
	 * Each construction replaces the static callback, root path and database handle, so the latest
	 * instance's settings apply to all instances; the table is emptied so the volume curve starts
	 * fresh, and a failure there is only printed.
	 */
	public AudioRecordUtility(String rootpath, String dbpath,
			IAudioRecordCallback callback) {
		recordcallback = callback;
		AudioRecordUtility.rootpath = rootpath;
		AudioDevice.getInstance().setrootpath(rootpath);
		// The replaced recorder's pool is closed, so its connections and threads do not pile up.
		if (sqliteutility != null)
			sqliteutility.close();
		sqliteutility = DBHelper.GetSqliteDBHelper(dbpath);

		try {
			sqliteutility.execute("delete from dub_volume");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private String audioName = "test.wav";
	/**
	 * Raw PCM bytes of the current take in the device's format; each duration here is derived as
	 * length*1000/(sampleRate*frameSize) ms, e.g. 88200 bytes at 44100 Hz with 2-byte frames is
	 * 1000 ms.
	 */
	private byte[] recorddata = new byte[0];

	private static boolean isonrecording = false;

	private static boolean isplayaudio = false;

	/**
	 * Volume per 100-ms step, keyed by the step's start in ms; a key already present is never
	 * computed again.
	 */
	private SortedMap<Integer, Float> wavedata = new TreeMap<Integer, Float>();

	private static IAudioRecordCallback recordcallback = null;

	/**
	 * Epoch milliseconds; a stop time of 0 means no stop has been requested for the current take.
	 */
	private static Long laststartrecordtime = 0l;
	private static Long laststoprecordtime = 0l;

	private static IDBProvider sqliteutility = null;

	/**
	 * Steps whose dub_volume row was written, so each step is inserted at most once.
	 */
	private static List<Integer> inserteddata = new ArrayList<Integer>();

	private static String rootpath = "";

	public void run() {

	}

	/**
	 * The start time stamped here drives the reader's 500-ms silence window and its 3-second mute
	 * check.
	 */
	public void startRecording() {
		try {
			TargetDataLine mic = AudioDevice.getInstance().getmic();
			if (mic == null && recordcallback != null) {
				recordcallback.OnNoMic();
				return;
			}
			mic.start();
			// Clearing the stop time lets the reader's loop condition pass until the next stop.
			laststoprecordtime = 0l;
			laststartrecordtime = System.currentTimeMillis();
			isonrecording = true;

			Thread micthread = AudioDevice.getInstance().getmicthread();

			if (micthread == null) {
				micthread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean hassendrecordmute = false;
						Long nowtime = System.currentTimeMillis();
						try {
							// One read holds 0.1 s of audio: at 44100 Hz with 2-byte frames that
							// is 44100*2*0.1 = 8820 bytes.
							byte[] buf = new byte[MathUtility.float2int(AudioDevice
									.getInstance().getaudioformat()
									.getSampleRate()
									* AudioDevice.getInstance()
											.getaudioformat().getFrameSize()
									* 0.1)];
							int len = 0;
							// The loop ends when a read returns no bytes, or once a stop time is
							// set and the last chunk was taken more than 200 ms after it.
							while (((len = mic.read(buf, 0, buf.length)) > 0)
									&& (laststoprecordtime == 0l || (nowtime - laststoprecordtime) <= 200l)) {
								try {
									double avgvolume;
									// The buffer, map and table are changed under this object's lock, as
									// resetrecording and cutaudio change them.
									synchronized (AudioRecordUtility.this) {
										nowtime = System.currentTimeMillis();
										// 开始录音后的 500 毫秒内写入静音数据
										if (nowtime - laststartrecordtime <= 500l) {
											// The chunk is zeroed in place, so whatever the mic
											// caught in the first 500 ms is kept as silence of the
											// same length.
											for (int i = 0; i < buf.length; i++) {
												buf[i] = 0;
											}
											recorddata = byteMerger(recorddata, buf);

										} else {
											recorddata = byteMerger(recorddata, buf);
										}

										// Only steps not yet in wavedata are computed, so each
										// pass adds just the steps the new chunk completes.
										computewavedata();
										avgvolume = getavgvolume();
									}
									// Sent at most once per reader thread; since getaudiovolume
									// yields only 0, 5 or at least 30, a mean under 15 needs more
									// than half the steps to be near-silent.
									if (nowtime - laststartrecordtime >= 3000l
											&& hassendrecordmute == false
											&& avgvolume < 15.0
											&& recordcallback != null) {
										recordcallback.OnRecordMute();
										hassendrecordmute = true;
									}
								} catch (Exception e) {
									System.out.println(e.getMessage());
								}
							}
							// Writes the steps whose insert the stop's interrupt refused.
							synchronized (AudioRecordUtility.this) {
								computewavedata();
							}
						} catch (Exception e) {
							System.out.println(e.getMessage());
						}
						nowtime = System.currentTimeMillis();
						if (recordcallback != null) {
							double avgvolume = getavgvolume();
							// Repeated once the loop has ended, using the final curve, so a take
							// that stops soon after passing 3 s is still checked.
							if (nowtime - laststartrecordtime >= 3000l
									&& hassendrecordmute == false
									&& avgvolume < 15.0
									&& recordcallback != null) {
								recordcallback.OnRecordMute();
								hassendrecordmute = true;
							}

							// e.g. 264600 bytes at 44100 Hz with 2-byte frames gives 3000 ms.
							int totaltime = MathUtility
									.float2int((double) recorddata.length
											* 1000
											/ (AudioDevice
													.getInstance()
													.getaudioformat()
													.getSampleRate() * AudioDevice
													.getInstance()
													.getaudioformat()
													.getFrameSize()));
							recordcallback.OnAudioRecordFinish(0, "录音结束",
									totaltime);
						}
						System.out.print("停止录音了,stoptime:" + nowtime + ",点击停止时间"
								+ laststoprecordtime);
					}
				});
				// Stored in AudioDevice so stopRecording and resetrecording can reach and
				// interrupt it.
				AudioDevice.getInstance().setmicthread(micthread);
			}

			if (micthread != null) {
				micthread.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Unlike stopRecording, this waits for the reader to end and then discards the take, its curve
	 * and its table rows.
	 */
	public void resetrecording() throws InterruptedException {
		isonrecording = false;
		// With no microphone there is nothing to stop, and the reset goes on.
		TargetDataLine mic = AudioDevice.getInstance().getmic();
		if (mic != null)
			mic.stop();

		if (AudioDevice.getInstance().getmicthread() != null) {
			AudioDevice.getInstance().getmicthread().interrupt();
			// The thread ends first, so no read of the old recording lands in the emptied buffer.
			AudioDevice.getInstance().getmicthread().join();
			AudioDevice.getInstance().setmicthread(null);
		}

		laststoprecordtime = System.currentTimeMillis();

		synchronized (this) {
			recorddata = new byte[0];
			wavedata = new TreeMap<Integer, Float>();
			inserteddata = new ArrayList<Integer>();
			sqliteutility.execute("delete from dub_volume");
		}
	}

	/**
	 * The reader is interrupted without waiting for it, so it may still append the last chunks and
	 * send OnAudioRecordFinish after this returns; any failure here, a missing mic included, is
	 * swallowed.
	 */
	public void stopRecording() {
		try {
			isonrecording = false;
			AudioDevice.getInstance().getmic().stop();
			if (AudioDevice.getInstance().getmicthread() != null) {
				AudioDevice.getInstance().getmicthread().interrupt();
				AudioDevice.getInstance().setmicthread(null);
			}

			laststoprecordtime = System.currentTimeMillis();
		} catch (Exception e) {

		}

	}

	// 剪掉 fromtime 到 endtime 之间的音频
	public synchronized void cutaudio(int fromtime, int endtime) {
		// Milliseconds become byte counts as ms*sampleRate*frameSize/1000, e.g. 1000 ms at 44100
		// Hz with 2-byte frames is 88200 bytes; being synchronized, the cut waits for the reader's
		// current chunk.
		int fromcnt = MathUtility.float2int((double) fromtime
				* AudioDevice.getInstance().getaudioformat().getSampleRate()
				* AudioDevice.getInstance().getaudioformat().getFrameSize()
				/ 1000);

		int endcnt = MathUtility.float2int((double) endtime
				* AudioDevice.getInstance().getaudioformat().getSampleRate()
				* AudioDevice.getInstance().getaudioformat().getFrameSize()
				/ 1000);

		// Both ends fall on a whole frame, so the samples after the cut keep their byte order.
		fromcnt -= fromcnt % AudioDevice.getInstance().getaudioformat().getFrameSize();
		endcnt -= endcnt % AudioDevice.getInstance().getaudioformat().getFrameSize();
		// A negative start is clamped to 0 and an end past the buffer to its length.
		if (fromcnt <= 0)
			fromcnt = 0;
		if (endcnt >= recorddata.length)
			endcnt = recorddata.length;

		// The new length drops exactly the cut span: a 176400-byte take cut from 88200 to 132300
		// keeps 132300 bytes.
		byte[] result = new byte[(recorddata.length - (endcnt - fromcnt))];

		for (int i = 0; i < recorddata.length; i++) {
			if (i < fromcnt) {
				result[i] = recorddata[i];
			} else if (i >= endcnt) {
				// Bytes after the cut shift left by endcnt-fromcnt so they follow the kept prefix
				// directly.
				result[fromcnt + i - endcnt] = recorddata[i];
			}
		}

		recorddata = result;
		// The curve, the inserted list and the table are rebuilt from scratch, since every step
		// after the cut now covers different audio.
		wavedata = new TreeMap<Integer, Float>();
		inserteddata = new ArrayList<Integer>();
		sqliteutility.execute("delete from dub_volume");
		computewavedata();

		int totaltime = MathUtility
				.float2int((double) recorddata.length
						* 1000
						/ (AudioDevice.getInstance().getaudioformat()
								.getSampleRate() * AudioDevice.getInstance()
								.getaudioformat().getFrameSize()));
		try {
			if (recordcallback != null) {
				recordcallback.OnAudioRecordCut(0, "成功", totaltime);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Adds a step every 100 ms below the current duration: a 1050-ms buffer covers steps 0 to
	 * 1000, eleven in all. The reader and cutaudio both call this while holding the object's lock.
	 */
	private void computewavedata() {
		int totaltime = MathUtility
				.float2int((double) recorddata.length
						* 1000
						/ (AudioDevice.getInstance().getaudioformat()
								.getSampleRate() * AudioDevice.getInstance()
								.getaudioformat().getFrameSize()));
		for (int i = 0; i < totaltime; i += 100) {
			if (!wavedata.containsKey(i)) {
				Float v = getaudiovolume(i);

				if (!inserteddata.contains(i)) {
					boolean issuccess = sqliteutility
							.execute("insert into dub_volume(time,volume) values ("
									+ i + "," + String.valueOf(v) + ") ");
					if (issuccess) {
						inserteddata.add(i);
					}
				}
				// Stored only once its row is written: the insert throws while a stop
				// interrupts the recording thread, and the next call writes the step again.
				wavedata.put(i, v);
			}
		}
	}

	/**
	 * Measures a 1-ms window ending at time: for step 100 at 44100 Hz with 2-byte frames the
	 * window ends at byte 8820 and starts near 8732, about 44 samples.
	 */
	private Float getaudiovolume(int time) {
		try {
			int totaltime = MathUtility
					.float2int((double) recorddata.length
							* 1000
							/ (AudioDevice.getInstance()
									.getaudioformat().getSampleRate() * AudioDevice
									.getInstance().getaudioformat()
									.getFrameSize()));

			// Clamping to the duration keeps the window inside the buffer.
			if (time >= totaltime)
				time = totaltime;

			int fromtime = time - 1;
			if (fromtime <= 0)
				fromtime = 0;

			int fromcnt = MathUtility
					.float2int((double) fromtime
							* AudioDevice.getInstance().getaudioformat()
									.getSampleRate()
							* AudioDevice.getInstance().getaudioformat()
									.getFrameSize() / 1000);

			int endcnt = MathUtility
					.float2int((double) time
							* AudioDevice.getInstance().getaudioformat()
									.getSampleRate()
							* AudioDevice.getInstance().getaudioformat()
									.getFrameSize() / 1000);

			// Step 0 makes both ends 0, so it yields 0.
			if (fromcnt == 0 && endcnt == 0) {
				return 0f;
			}
			byte[] bytes = new byte[endcnt - fromcnt];
			System.arraycopy(recorddata, fromcnt, bytes, 0, endcnt - fromcnt);

			// The sum of squares of the window's 16-bit samples, not divided by their count, feeds
			// the decibel value.
			long v = 0;
			short[] tempbuffer = byteArray2ShortArray(bytes);
			for (int ii = 0; ii < tempbuffer.length; ii++) {
				v += tempbuffer[ii] * tempbuffer[ii];
			}

			double mean = v;
			// e.g. a sum of 1,000,000 gives 60 dB, scaled below to 45; a sum of 1000 gives 30,
			// scaled to 22 and then set to 5.
			double volume = 10 * Math.log10(mean);
			short realvolume = 0;
			try {
				// An all-zero window gives log10(0) = -Infinity, which the narrowing cast turns
				// into 0, so silence also ends as 5.
				realvolume = (short) volume;
			} catch (Exception e2) {
				realvolume = 0;
			}
			realvolume = (short) (realvolume * 0.75);
			// Anything under 30 after scaling becomes 5, so each returned value is 0, 5, or at
			// least 30.
			if (realvolume < 30) {
				realvolume = 5;
			}
			return Float.parseFloat(String.valueOf(realvolume));
		} catch (Exception e) {
			return 0f;
		}

	}

	/**
	 * Root-mean-square of signed byte values around their mean, rounded by adding 0.5 before
	 * truncation; an empty array throws ArithmeticException from the long division.
	 */
	private int calculateRMSLevel(byte[] audioData) {
		long lSum = 0;
		for (int i = 0; i < audioData.length; i++) {
			lSum = lSum + audioData[i];
		}

		double dAvg = lSum / audioData.length;
		double sumMeanSquare = 0;

		for (int j = 0; j < audioData.length; j++) {
			sumMeanSquare += Math.pow(audioData[j] - dAvg, 2d);

		}
		double averageMeanSquare = sumMeanSquare / audioData.length;
		return (int) (Math.pow(averageMeanSquare, 0.5d) + 0.5);
	}

	/**
	 * Bytes pair little-endian, so 0x34 then 0x12 becomes 0x1234; an odd trailing byte is dropped.
	 */
	public static short[] byteArray2ShortArray(byte[] data) {
		short[] retVal = new short[data.length / 2];
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);
		}
		return retVal;
	}

	/**
	 * Stops any recording first; OnAudioPlayUpdate with code 0 and the duration is sent before the
	 * thread starts, and failures inside the thread are reported with code 1 or only printed.
	 */
	public void play(int starttime) {
		try {
			if (isonrecording)
				stopRecording();

			final int totaltime = MathUtility
					.float2int((double) recorddata.length
							* 1000
							/ (AudioDevice.getInstance()
									.getaudioformat().getSampleRate() * AudioDevice
									.getInstance().getaudioformat()
									.getFrameSize()));

			Thread playthread = AudioDevice.getInstance().getplaythread();

			// A thread that has ended without clearing itself, as the early returns below do, is
			// replaced too: a Thread can be started only once.
			if (playthread == null || !playthread.isAlive()) {

				playthread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Checked inside the thread, so an empty take reports code 1 after the
						// code-0 notice already sent.
						if (recorddata == null || recorddata.length == 0) {
							if (recordcallback != null) {
								recordcallback.onAudioPlayUpdate(1, "还没有配音，无法播放", 0);
							}
							return;
						}
						int playstarttime = starttime;
						// The same 0.1-second size as a recorder read, used as the line's buffer
						// and as the largest single write.
						int buffersize = MathUtility.float2int(AudioDevice
								.getInstance().getaudioformat().getSampleRate()
								* AudioDevice.getInstance().getaudioformat()
										.getFrameSize()
								* 0.1);

						SourceDataLine auline = null;
						DataLine.Info info = new DataLine.Info(
								SourceDataLine.class, AudioDevice.getInstance()
										.getaudioformat(), buffersize);

						if (playstarttime >= totaltime) {
							if (recordcallback != null) {
								recordcallback.onAudioPlayUpdate(1, "指定的播放开始位置已经是音频的结束位置",
										0);
							}
							return;
						}

						// Negative starts play from the beginning.
						if (playstarttime <= 0)
							playstarttime = 0;

						try {
							auline = (SourceDataLine) AudioSystem.getLine(info);
							auline.open(AudioDevice.getInstance()
									.getaudioformat());
						} catch (LineUnavailableException e) {
							e.printStackTrace();
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						auline.start();

						int offset = 0;
						boolean hassendplayevent = false;

						// Start ms become a byte offset, rounded down to a frame so playback
						// begins on a whole sample: 250 ms at 44100 Hz with 2-byte frames is 22050
						// bytes.
						offset = MathUtility
								.float2int((double) playstarttime
										* AudioDevice.getInstance()
												.getaudioformat()
												.getSampleRate()
										* AudioDevice.getInstance()
												.getaudioformat()
												.getFrameSize() / 1000);
						offset -= offset % AudioDevice.getInstance()
								.getaudioformat().getFrameSize();
						int playtime = 0;
						try {
							// playpause clears isplayaudio and interrupts this thread; the interrupt
							// still stops it when a new play has set isplayaudio again.
							while (offset < recorddata.length && isplayaudio
									&& !Thread.currentThread().isInterrupted()) {
								// The last write is shorter when fewer than buffersize bytes
								// are left.
								offset += auline.write(recorddata, offset,
										Math.min(buffersize, recorddata.length - offset));
								if (recordcallback != null) {
									playtime = MathUtility
											.float2int((double) offset
													* 1000
													/ (AudioDevice
															.getInstance()
															.getaudioformat()
															.getSampleRate() * AudioDevice
															.getInstance()
															.getaudioformat()
															.getFrameSize()));

									if (hassendplayevent == false) {
										hassendplayevent = true;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// drain lets queued audio finish before the line stops and is closed;
						// clearing the stored thread lets the next play build a new one. A
						// paused thread leaves the flag and the stored thread to the next play.
						auline.drain();
						auline.stop();
						auline.close();

						Thread playthread = AudioDevice.getInstance()
								.getplaythread();
						// Only the thread still stored clears the flag and the stored reference;
						// one already replaced by playpause or a newer play leaves them alone.
						if (playthread == Thread.currentThread()) {
							isplayaudio = false;
							playthread.interrupt();
							AudioDevice.getInstance().setplaythread(null);
						}
					}
				});
				AudioDevice.getInstance().setplaythread(playthread);
			}

			if (playthread != null) {
				// Set before start so the new thread's loop condition holds from its first check.
				isplayaudio = true;
				if (recordcallback != null) {
					recordcallback.onAudioPlayUpdate(0, "成功", totaltime);
				}
				playthread.start();
			} else {
				if (recordcallback != null) {
					recordcallback.onAudioPlayUpdate(1, "播放线程为空，无法播放", 0);
				}
			}
		} catch (Exception e) {
			if (recordcallback != null) {
				recordcallback.onAudioPlayUpdate(1, "出错" + e.getMessage(), 0);
			}
		}
	}

	/**
	 * The playing thread notices the cleared flag or the interrupt after its current write, then
	 * drains and closes its own line.
	 */
	public void playpause() {
		if (isonrecording)
			stopRecording();
		isplayaudio = false;
		Thread playthread = AudioDevice.getInstance().getplaythread();
		if (playthread != null) {
			playthread.interrupt();
			AudioDevice.getInstance().setplaythread(null);
		}
	}

	/**
	 * Returns a new array holding bt1 then bt2; each recorder chunk therefore copies the whole
	 * take so far.
	 */
	public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
		byte[] bt3 = new byte[bt1.length + bt2.length];
		System.arraycopy(bt1, 0, bt3, 0, bt1.length);
		System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
		return bt3;
	}

	// 去掉开头和结尾各 500 毫秒的音频
	public byte[] removestartandend() {
		// Keeps the span from 500 ms to duration minus 500 ms: a 2000-ms take at 44100 Hz with
		// 2-byte frames keeps bytes 44100 to 132300, 88200 bytes. pcm2wav calls this only for
		// takes over 1000 ms, so the end lies after the start.
		int totaltime = MathUtility
				.float2int((double) recorddata.length
						* 1000
						/ (AudioDevice.getInstance().getaudioformat()
								.getSampleRate() * AudioDevice.getInstance()
								.getaudioformat().getFrameSize()));
		int fromtime = 500;
		int endtime = totaltime - 500;

		int fromcnt = MathUtility.float2int((double) fromtime
				* AudioDevice.getInstance().getaudioformat().getSampleRate()
				* AudioDevice.getInstance().getaudioformat().getFrameSize()
				/ 1000);

		int endcnt = MathUtility.float2int((double) endtime
				* AudioDevice.getInstance().getaudioformat().getSampleRate()
				* AudioDevice.getInstance().getaudioformat().getFrameSize()
				/ 1000);

		fromcnt -= fromcnt % AudioDevice.getInstance().getaudioformat().getFrameSize();
		endcnt -= endcnt % AudioDevice.getInstance().getaudioformat().getFrameSize();
		if (fromcnt <= 0)
			fromcnt = 0;
		if (endcnt >= recorddata.length)
			endcnt = recorddata.length;

		byte[] result = new byte[endcnt - fromcnt];

		for (int i = 0; i < recorddata.length; i++) {
			if (i >= fromcnt && i < endcnt) {
				result[i - fromcnt] = recorddata[i];
			}
		}
		return result;
	}

	/**
	 * Plain mean of the curve's values; an empty curve gives 0, which counts as mute in both
	 * callers.
	 */
	private double getavgvolume() {
		double avgvolume = 0;
		try {
			Iterator<Map.Entry<Integer, Float>> iter = null;
			int cnt = 0;
			if (wavedata != null && wavedata.size() > 0) {
				iter = wavedata.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, Float> volumeitem = iter.next();
					avgvolume += volumeitem.getValue();
					cnt += 1;
				}
				avgvolume = avgvolume / cnt;
			}
		} catch (Exception e) {

		}
		return avgvolume;
	}

	/**
	 * Writes the trimmed take to rootpath plus audioName, overwriting that file, and returns it
	 * only on success; an empty take, one of 1000 ms or less, or a mean volume under 15 is refused
	 * with code 1 and null.
	 */
	public File pcm2wav() {

		if (recorddata == null || recorddata.length == 0) {
			if (recordcallback != null) {
				recordcallback.OnAudioFileSaved(1, "未开始配音或者录音失败", "");
			}
			return null;
		}

		int totaltime = MathUtility
				.float2int((double) recorddata.length
						* 1000
						/ (AudioDevice.getInstance().getaudioformat()
								.getSampleRate() * AudioDevice.getInstance()
								.getaudioformat().getFrameSize()));

		// e.g. 88200 bytes at 44100 Hz with 2-byte frames is exactly 1000 ms and is refused.
		if (totaltime <= 1000) {
			if (recordcallback != null) {
				recordcallback.OnAudioFileSaved(1, "您的配音时间太短，无法保存", "");
			}
			return null;
		}

		FileOutputStream fos = null;
		try {
			File file = new File(rootpath + audioName);

			byte[] savedata = removestartandend();
			if (savedata == null || savedata.length == 0) {
				if (recordcallback != null) {
					recordcallback.OnAudioFileSaved(1, "未开始配音或者录音失败", "");
				}
				return null;
			}

			Double avgvolume = getavgvolume();

			if (avgvolume < 15.0) {
				if (recordcallback != null) {
					recordcallback.OnAudioFileSaved(1, "recordmute", "");
				}
				return null;
			}
			// The file is opened only once the checks pass, so a refused save keeps the last one.
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file.getPath());
			// 计算长度
			int PCMSize = savedata.length;
			// 填入参数，比特率等等。这里用的是16位单声道 44100 hz
			WaveHeader header = new WaveHeader();
			// 长度字段 = 内容的大小（PCMSize) + 头部字段的大小
			header.fileLength = PCMSize + 36;
			header.FmtHdrLeth = 16;
			header.BitsPerSample = 16;
			header.Channels = 1;
			header.FormatTag = 0x0001;
			header.SamplesPerSec = 44100;
			// Mono 16-bit gives BlockAlign 1*16/8 = 2 bytes per frame and AvgBytesPerSec 2*44100 =
			// 88200.
			header.BlockAlign = (short) (header.Channels * header.BitsPerSample / 8);
			header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
			header.DataHdrLeth = PCMSize;

			byte[] h = header.getHeader();

			assert h.length == 44; // WAV标准，头部应该是44字节

			// 先写入wav文件的头部，再写入PCM数据即可
			fos.write(h, 0, h.length);
			// 写入 PCM 数据
			fos.write(savedata, 0, savedata.length);

			// The finally block closes the stream again, which a closed FileOutputStream accepts
			// without error.
			fos.close(); // 关闭流
			if (file.exists()) {
				if (recordcallback != null) {
					recordcallback.OnAudioFileSaved(0, "保存成功",
							file.getAbsolutePath());
				}
				return file;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void closedb() {
	}
}
