/*
 * Runs RecordServer on port 18887 in a background thread and drives it over a WebSocket.
 * StandinSound's microphone loops the WAV file named by standin.mic, and its speaker appends to
 * speaker.raw. The tests run in name order on one server, sharing one reply queue and the values
 * in totaltime, length and saved. t2 records about three seconds of a 440 Hz tone, t3 cuts 495 ms
 * from it and t4 plays the rest; each checks the WAV header, the dub_volume rows in the SQLite
 * file or the speaker bytes against the tone. Later tests reset, record silence, send bad
 * messages, open a second connection and close the server.
 */
package com.renrovio.voice.audioserver;

import static com.renrovio.utility.TestDb.await;
import static org.junit.Assert.*;

import com.alibaba.druid.stat.DruidDataSourceStatManager;
import com.alibaba.fastjson.JSONObject;
import com.renrovio.utility.TestDb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** One server and one connection, driven in order: the microphone, once found, is kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replies from every connection, each parsed as JSON, in arrival order; t7 clears it after
	 * switching connections.
	 */
	private static final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
	/**
	 * One second of audio: 44100 little-endian 16-bit samples, 88200 bytes, filled in start().
	 */
	private static final byte[] LOUD = new byte[88200];
	private static String root, sqlite, speaker, loud, quiet;
	private static Thread server;
	private static WebSocket socket;
	/**
	 * totaltime is the recording's length in ms as the server reports it; length is the same in
	 * bytes at 88.2 bytes per ms, so 3000 ms gives 264600; saved is test.wav's size after t3,
	 * which t5 expects unchanged.
	 */
	private static int totaltime;
	private static long length, saved;

	@BeforeClass
	public static void start() throws Exception {
		root = tmp.getRoot().getPath() + File.separator;
		sqlite = "jdbc:sqlite:" + root + "dub.db";
		speaker = root + "speaker.raw";
		// Set before the server starts, so every speaker write lands in this file.
		System.setProperty("standin.speaker", speaker);
		for (int i = 0; i < 44100; i++) {
			// A 440 Hz sine at amplitude 10000, stored low byte first to match the little-endian
			// format.
			short v = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			LOUD[2 * i] = (byte) v;
			LOUD[2 * i + 1] = (byte) (v >> 8);
		}
		loud = wav("loud.wav", LOUD);
		// 88200 zero bytes, one second of silence, for the mute test.
		quiet = wav("quiet.wav", new byte[88200]);
		server = new Thread(() -> {
			try {
				// The arguments are the port, the folder and the database file; the sqlite URL
				// above reads the same file.
				RecordServer.main(new String[] { "18887", root, root + "dub.db" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.start();
		socket = connect();
	}

	/** A new connection to the server, whose replies go to the same queue. */
	private static WebSocket connect() throws Exception {
		WebSocket.Listener listener = new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				replies.add(JSONObject.parseObject(data.toString()));
				// Asks for the next message; without this call the client delivers no further text
				// after this one.
				ws.request(1);
				return null;
			}
		};
		// The server starts on its own thread, so connecting is retried every 100 ms, up to 100
		// times (about ten seconds), before the test fails.
		for (int i = 0;; i++) {
			try {
				return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:18887/"), listener).get();
			} catch (Exception notyet) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
		}
	}

	private static String wav(String name, byte[] pcm) throws Exception {
		File file = new File(root, name);
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100f, 16, 1, true, false), pcm.length / 2);
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
		return file.getPath();
	}

	/** Sends the message and waits for the reply with that action, skipping others; its code is put into data. */
	private static JSONObject act(String message, String action) throws Exception {
		// A null message only waits, for a later reply to an earlier send.
		if (message != null)
			socket.sendText(message, true).join();
		while (true) {
			JSONObject reply = replies.poll(15, TimeUnit.SECONDS);
			assertNotNull("no " + action, reply);
			// Replies with other actions are dropped; code and message sit at the top level and
			// are copied into data, so callers read one object.
			if (action.equals(reply.getJSONObject("data").getString("action"))) {
				reply.getJSONObject("data").put("code", reply.getIntValue("code"));
				reply.getJSONObject("data").put("message", reply.getString("message"));
				return reply.getJSONObject("data");
			}
		}
	}

	private static int record(int millis) throws Exception {
		// The start reply is not awaited; the sleep sets how long the microphone runs before stop.
		socket.sendText("{\"action\":\"start\"}", true).join();
		Thread.sleep(millis);
		return act("{\"action\":\"stop\"}", "recorddatafinish").getIntValue("totaltime");
	}

	private static int rows() throws Exception {
		return ((Number) TestDb.one(sqlite, "select count(*) from dub_volume")).intValue();
	}

	@Test
	public void t1StartWithNothingRecorded() throws Exception {
		// The server creates dub_volume by the time a connection succeeds.
		assertEquals("dub_volume", TestDb.one(sqlite, "select name from sqlite_master where name = ?", "dub_volume"));
		// No standin.mic is set yet, so the mixer offers no microphone and start answers nomic.
		act("{\"action\":\"start\"}", "nomic");
		JSONObject save = act("{\"action\":\"save\"}", "audiofilesave");
		assertEquals(1, save.getIntValue("code"));
		assertEquals("未开始配音或者录音失败", save.getString("message"));
		// Play with nothing recorded gives two playupdate replies; the second carries code 1.
		act("{\"action\":\"play\"}", "playupdate");
		assertEquals(1, act(null, "playupdate").getIntValue("code"));
		// With no microphone a reset still goes through, so the next error is the bad cut's.
		socket.sendText("{\"action\":\"reset\"}", true).join();
		assertTrue(act("{\"action\":\"cut\",\"starttime\":\"soon\"}", "onservererror").getString("servermessage").contains("soon"));
	}

	@Test
	public void t2RecordAndSave() throws Exception {
		// From here on the microphone loops LOUD.
		System.setProperty("standin.mic", loud);
		totaltime = record(3000);
		// The reported time may differ from the 3000 ms sleep by up to 300 ms of message and
		// thread delay.
		assertTrue(String.valueOf(totaltime), Math.abs(totaltime - 3000) <= 300);
		// There is one row per started 100 ms, so 3004 ms gives (3004 + 99) / 100 = 31 rows.
		assertEquals("totaltime " + totaltime, (totaltime + 99) / 100, rows());

		JSONObject save = act("{\"action\":\"save\"}", "audiofilesave");
		assertEquals(0, save.getIntValue("code"));
		assertEquals(new File(root + "test.wav").getAbsolutePath(), save.getString("filepath"));
		byte[] file = Files.readAllBytes(new File(root + "test.wav").toPath());
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
		assertEquals(file.length - 8, header.getInt(4));
		// Offsets in the 44-byte header: 22 is the channel count, 24 the sample rate, 34 the bits
		// per sample and 40 the data size.
		assertEquals(1, header.getShort(22));
		assertEquals(44100, header.getInt(24));
		assertEquals(16, header.getShort(34));
		// The saved data is one second shorter than the recording: 3000 ms gives 2000 * 882 / 10 =
		// 176400 bytes.
		assertEquals((totaltime - 1000) * 882 / 10, header.getInt(40));
		assertEquals(file.length - 44, header.getInt(40));
		// Bytes of the whole recording, updated by t3 and used by t4's playback checks.
		length = totaltime * 882L / 10;
		// The data begins half way into the looped second, at LOUD's byte 44100.
		assertArrayEquals(Arrays.copyOfRange(LOUD, 44100, 44200), Arrays.copyOfRange(file, 44, 144));
	}

	@Test
	public void t3CutAndSaveOffAWholeFrame() throws Exception {
		// 1005 ms is byte 88641: the cut drops bytes 88640 up to 132300, whole samples only.
		JSONObject cut = act("{\"action\":\"cut\",\"starttime\":\"1005\",\"endtime\":\"1500\"}", "recorddatacut");
		// The cut removes 1500 - 1005 = 495 ms.
		assertEquals(totaltime - 495, cut.getIntValue("totaltime"));
		totaltime -= 495;
		length -= 132300 - 88640;
		assertEquals((totaltime + 99) / 100, rows());

		assertEquals(0, act("{\"action\":\"save\"}", "audiofilesave").getIntValue("code"));
		byte[] file = Files.readAllBytes(new File(root + "test.wav").toPath());
		// Kept for t5, which checks that failed saves leave this file alone.
		saved = file.length;
		int data = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
		assertEquals(file.length - 44, data);
		// An even size holds only whole 16-bit samples.
		assertEquals(0, data % 2);
		// The saved data starts at byte 44100, so the cut is at 44540; the recording's byte 132300
		// follows it, which is byte 44100 of the looped second.
		assertArrayEquals(Arrays.copyOfRange(LOUD, 44100, 44200), Arrays.copyOfRange(file, 44 + 44540, 44 + 44640));
	}

	@Test
	public void t4Play() throws Exception {
		File out = new File(speaker);
		// Playing from 1005 ms starts at byte 88640, which after the cut is the old byte 132300,
		// or 132300 - 88200 = 44100 into the looped second; hence the LOUD slice checked below.
		JSONObject play = act("{\"action\":\"play\",\"starttime\":\"1005\"}", "playupdate");
		assertEquals(0, play.getIntValue("code"));
		assertEquals(totaltime, play.getIntValue("totaltime"));
		// The speaker file must reach exactly the bytes from 88640 to the end of the recording.
		await(() -> out.length() == length - 88640);
		Thread.sleep(300);
		assertArrayEquals(Arrays.copyOfRange(LOUD, 44100, 44200), Arrays.copyOfRange(Files.readAllBytes(out.toPath()), 0, 100));

		out.delete();
		act("{\"action\":\"play\",\"starttime\":\"0\"}", "playupdate");
		Thread.sleep(500);
		socket.sendText("{\"action\":\"playpause\"}", true).join();
		// Pause sends no reply; 300 ms lets the last write finish before the size is taken, and
		// the size must then hold for 500 ms.
		Thread.sleep(300);
		long paused = out.length();
		Thread.sleep(500);
		assertEquals(paused, out.length());
		// Half a second of play writes less than half the recording's bytes.
		assertTrue(paused > 0 && paused < totaltime * 882L / 10 / 2);

		// Played again at once after a pause: the paused playback stays stopped, the new one ends.
		out.delete();
		act("{\"action\":\"play\",\"starttime\":\"0\"}", "playupdate");
		Thread.sleep(500);
		socket.sendText("{\"action\":\"playpause\"}", true).join();
		act("{\"action\":\"play\",\"starttime\":\"0\"}", "playupdate");
		// The mixer registered by StandinSound lists only the speaker lines still open.
		Mixer mixer = AudioSystem.getMixer(Arrays.stream(AudioSystem.getMixerInfo()).filter(i -> i.getName().equals("Stand-in")).findFirst().get());
		// Done when the new playback has written the whole recording and every speaker line is
		// closed; staying under length + 88200 means less than one extra second was written.
		await(() -> out.length() >= length && mixer.getSourceLines().length == 0);
		assertTrue(out.length() < length + 88200);
	}

	@Test
	public void t5ResetShortAndSilent() throws Exception {
		socket.sendText("{\"action\":\"reset\"}", true).join();
		// Reset empties the rows, so the save after it has nothing to write and answers code 1.
		await(() -> rows() == 0);
		assertEquals(1, act("{\"action\":\"save\"}", "audiofilesave").getIntValue("code"));

		// Half a second is below the save limit, so save answers with the too-short message.
		assertTrue(record(500) <= 1000);
		assertEquals("您的配音时间太短，无法保存", act("{\"action\":\"save\"}", "audiofilesave").getString("message"));

		socket.sendText("{\"action\":\"reset\"}", true).join();
		System.setProperty("standin.mic", quiet);
		long start = System.currentTimeMillis();
		// With the silent file, recordmute comes only after about three seconds; the 2900 ms bound
		// allows for timer slack.
		act("{\"action\":\"start\"}", "recordmute");
		assertTrue(System.currentTimeMillis() - start >= 2900);
		act("{\"action\":\"stop\"}", "recorddatafinish");
		JSONObject save = act("{\"action\":\"save\"}", "audiofilesave");
		assertEquals(1, save.getIntValue("code"));
		assertEquals("recordmute", save.getString("message"));
		// Neither failed save rewrote test.wav, so its size is still t3's.
		assertEquals(saved, new File(root + "test.wav").length());
	}

	@Test
	public void t6MessagesItCannotHandle() throws Exception {
		// Text that is not JSON, JSON with no action, and a cut whose start time is "soon" each
		// get onservererror with code 1.
		for (String message : new String[] { "no json", "{\"noaction\":1}", "{\"action\":\"cut\",\"starttime\":\"soon\"}" })
			assertEquals(1, act(message, "onservererror").getIntValue("code"));
	}

	@Test
	public void t7SecondConnection() throws Exception {
		System.setProperty("standin.mic", loud);
		socket.sendText("{\"action\":\"start\"}", true).join();
		Thread.sleep(1000);
		// The pool count is taken while the first connection is still recording.
		int pools = DruidDataSourceStatManager.getDruidDataSourceInstances().size();
		// The new connection's recorder replaces the first: that one stops and its pool closes.
		socket = connect();
		// Waits for the handover, then drops replies from the first connection so that record()
		// sees only the new one's.
		Thread.sleep(500);
		replies.clear();
		int recorded = record(1000);
		assertTrue(String.valueOf(recorded), Math.abs(recorded - 1000) <= 300);
		// Only the new recording's rows remain, one per started 100 ms.
		assertEquals((recorded + 99) / 100, rows());
		assertEquals(pools, DruidDataSourceStatManager.getDruidDataSourceInstances().size());
	}

	@Test
	public void t9Close() throws Exception {
		socket.sendText("{\"action\":\"close\"}", true).join();
		// close must let RecordServer.main return, which ends the thread within ten seconds.
		server.join(10000);
		assertFalse(server.isAlive());
	}
}
