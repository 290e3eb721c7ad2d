/*
 * Keeps one process-wide holder for audio capture: a fixed recording format, a microphone line
 * opened on first request, and two thread slots, one for recording and one for playback, that
 * callers set and read. getInstance creates the holder on its first call. getmic opens the line
 * once and then hands back that same line on each later call.
 */
package com.renrovio.voice.audioserver;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * 录音设备：44100 Hz、16 位、单声道、有符号、小端的麦克风，以及录音和播放线程
 */
public class AudioDevice {
	private static AudioDevice single = null;

	public static synchronized AudioDevice getInstance() {
		if (single == null)
			single = new AudioDevice();
		return single;
	}

	/**
	 * 44100 samples per second × 2 bytes × 1 channel comes to 88200 bytes for each second of
	 * captured audio.
	 */
	private final AudioFormat audioformat = new AudioFormat(44100f, 16, 1, true, false);
	private TargetDataLine mic = null;
	private Thread micthread = null;
	private Thread playthread = null;
	private String rootpath = "";

	public AudioFormat getaudioformat() {
		return audioformat;
	}

	// 第一次取到的麦克风打开后保留；没有可用的麦克风时返回 null
	public synchronized TargetDataLine getmic() {
		// If opening fails, mic stays null, so the next call tries again.
		if (mic == null) {
			try {
				TargetDataLine line = (TargetDataLine) AudioSystem
						.getLine(new DataLine.Info(TargetDataLine.class, audioformat));
				// The line is opened with the same format it was requested with, but it is not
				// started here.
				line.open(audioformat);
				mic = line;
			} catch (Exception e) {
				System.out.println("没有可用的mic " + e.getMessage());
			}
		}
		return mic;
	}

	public Thread getmicthread() {
		return micthread;
	}

	public void setmicthread(Thread micthread) {
		this.micthread = micthread;
	}

	public Thread getplaythread() {
		return playthread;
	}

	public void setplaythread(Thread playthread) {
		this.playthread = playthread;
	}

	public void setrootpath(String rootpath) {
		this.rootpath = rootpath;
	}
}
