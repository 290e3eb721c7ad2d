package com.renrovio.utility.weixin;

import static com.renrovio.utility.TestDb.MYSQL;
import static com.renrovio.utility.TestDb.await;
import static com.renrovio.utility.TestDb.one;
import static com.renrovio.utility.TestDb.run;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.renrovio.utility.DateUtility;
import com.renrovio.utility.LogUtility;
import com.renrovio.utility.TestDb;
import com.renrovio.utility.config.WxTokenConfig;
import com.renrovio.utility.data.IDBProvider;
import com.renrovio.utility.weixin.KefuMessage.KefuMessageType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ApiStandin;

public class WeixinTest {
	private static final LogUtility LOG = LogUtility.getInstance();
	private static final List<String> OPENIDS = Arrays.asList("o1", "o2");
	private static ApiStandin standin;
	private static IDBProvider db;
	private static WxToken wxtoken = WxToken.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		standin = ApiStandin.getInstance();
		// The token service signs answers only for pairs in wwysecrets; the ds_config_wwy row
		// below carries the same pair, and token() swaps that row's secret to see the sign error.
		standin.wwysecrets.put("wwy1", "s1");
		TestDb.resetSchema();
		db = TestDb.mysql();
		run(MYSQL, "insert into ds_config_wwy (wwyappid, wwysecret) values (?, ?)", "wwy1", "s1");
		// Rows with id 1 must exist because the tests read successusercnt and sendstatus by that
		// id; user 7 starts at quota 0 so one json send shows as 1.
		run(MYSQL, "insert into ds_weixin_kefumessage_task (id) values (?)", 1);
		run(MYSQL, "insert into ds_weixin_template_task (id) values (?)", 1);
		run(MYSQL, "insert into ds_user_quota (userid, usedquota) values (?, ?)", 7, 0);
		wxtoken.init(db, "https://localhost", LOG);
	}

	@Before
	public void empty() {
		// The received queue lives across tests, so leftover bodies would otherwise be counted by
		// received() in the next test.
		standin.received.clear();
	}

	private static void storeToken(String wxappid, String token, long expire) throws Exception {
		// Writes the token row directly, replacing any row with the same key; expire is in epoch
		// milliseconds.
		run(MYSQL, "replace into ds_weixin_token (wxappid, token, expiretime) values (?, ?, ?)", wxappid, token, new Timestamp(expire));
	}

	private static WxTokenConfig memory(String wxappid) {
		return (WxTokenConfig) wxtoken.map.get(wxappid);
	}

	private static List<JSONObject> received(int count) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Each body may take up to ten seconds to arrive; if fewer than count arrive, the test
			// fails instead of blocking.
			JSONObject body = standin.received.poll(10, TimeUnit.SECONDS);
			assertNotNull(body);
			list.add(body);
		}
		return list;
	}

	/** After a token-error answer, the token has expired ten minutes back, in memory and in the table. */
	private static void assertExpired(String wxappid) throws Exception {
		await(() -> "".equals(memory(wxappid).getToken()));
		long tenminutes = System.currentTimeMillis() - DateUtility.GetDateFromString(memory(wxappid).getExpiretime()).getTime();
		// The window of 590000 to 620000 ms is ten minutes back, with 10 s of slack one way and 20
		// s the other.
		assertTrue(tenminutes > 590000 && tenminutes < 620000);
		await(() -> ((Timestamp) one(MYSQL, "select expiretime from ds_weixin_token where wxappid = ?", wxappid)).getTime() < System.currentTimeMillis());
	}

	@Test
	public void token() throws Exception {
		// The server's issued map is shared with other tests, so only its growth from here is
		// checked.
		int issued = standin.issued.size();
		// appA's stored token is good for an hour, appC's expired a minute ago, and appB has no
		// row.
		storeToken("appA", "dbtoken", System.currentTimeMillis() + 3600000);
		storeToken("appC", "old", System.currentTimeMillis() - 60000);
		assertEquals("dbtoken", wxtoken.GetToken("appA"));
		assertEquals("dbtoken", memory("appA").getToken());

		String fresh = wxtoken.GetToken("appB");
		assertTrue(standin.issued.containsKey(fresh));
		assertEquals(fresh, memory("appB").getToken());
		// The second appB call is served from memory, so issued grows by exactly two, for appB and
		// appC; appA came from the table.
		assertEquals(fresh, wxtoken.GetToken("appB"));
		String renewed = wxtoken.GetToken("appC");
		assertTrue(standin.issued.containsKey(renewed));
		assertEquals(issued + 2, standin.issued.size());

		String expired = DateUtility.getBeforeTime(10);
		wxtoken.updatetoken("appA", "", expired);
		assertEquals(expired, memory("appA").getExpiretime());
		assertEquals(expired, DateUtility.GetStringFromDate((Timestamp) one(MYSQL, "select expiretime from ds_weixin_token where wxappid = ?", "appA")));
		// Once updatetoken has expired appA in memory and in the table, GetToken must fetch a new
		// token.
		String again = wxtoken.GetToken("appA");
		assertTrue(standin.issued.containsKey(again));

		// With a wrong secret the service answers a sign error and GetToken yields an empty
		// string; finally puts the secret back for the other tests.
		run(MYSQL, "update ds_config_wwy set wwysecret = ?", "wrong");
		try {
			assertEquals("", wxtoken.GetToken("appD"));
		} finally {
			run(MYSQL, "update ds_config_wwy set wwysecret = ?", "s1");
		}

		// Many threads at once: no entry of the token map is lost.
		Thread[] threads = new Thread[8];
		// 8 threads write 5000 distinct keys each, 40000 entries in all, so any put lost to a race
		// shows as a null below.
		for (int t = 0; t < threads.length; t++) {
			String prefix = "many" + t + "_";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++)
					wxtoken.updatetoken(prefix + i, "t", expired);
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		for (int t = 0; t < threads.length; t++)
			for (int i = 0; i < 5000; i++)
				assertNotNull(memory("many" + t + "_" + i));
	}

	@Test
	public void kefuMessages() throws Exception {
		String token = wxtoken.GetToken("appK");
		// Quotes and a newline in the text and the title check that they survive JSON encoding
		// intact.
		List<KefuMessage> list = new ArrayList<>(KefuMessage.gettextkefumessagelist(KefuMessageType.TEXT, OPENIDS, "你\"好\"\n"));
		list.addAll(KefuMessage.getimagekefumessagelist(KefuMessageType.IMAGE, OPENIDS, "media1"));
		list.addAll(KefuMessage.getnewskefumessagelist(KefuMessageType.NEWS, OPENIDS, "标\"题", "描述", "https://n/1", "https://n/1.png"));
		KefuMessage.sendkefumessagelist(db, "WeixinTest", LOG, "appK", token, list, "1");
		List<String> seen = new ArrayList<>();
		// Two open ids times three kinds give six bodies in any order, so each is flattened to one
		// line and matched with contains. Missing paths read as null, and bodies without news use
		// an empty object, so their news fields print as nullnullnullnull.
		for (JSONObject body : received(6)) {
			JSONObject news = body.containsKey("news") ? body.getJSONObject("news").getJSONArray("articles").getJSONObject(0) : new JSONObject();
			seen.add(body.getString("touser") + " " + body.getString("msgtype") + " " + JSONPath.eval(body, "$.text.content") + " "
					+ JSONPath.eval(body, "$.image.media_id") + " " + news.getString("title") + news.getString("description") + news.getString("url") + news.getString("picurl"));
		}
		assertTrue(seen.contains("o2 text 你\"好\"\n null nullnullnullnull"));
		assertTrue(seen.contains("o1 image null media1 nullnullnullnull"));
		assertTrue(seen.contains("o2 news null null 标\"题描述https://n/1https://n/1.png"));
		// successusercnt on task 1 counts delivered bodies: six here, seven after the single send.
		await(() -> ((Number) one(MYSQL, "select successusercnt from ds_weixin_kefumessage_task where id = ?", 1)).intValue() == 6);

		KefuMessage.sendkefumessage(db, "WeixinTest", LOG, "appK", token, list.get(0), "1");
		assertEquals("o1", received(1).get(0).getString("touser"));
		await(() -> ((Number) one(MYSQL, "select successusercnt from ds_weixin_kefumessage_task where id = ?", 1)).intValue() == 7);

		// userid 7 and replytype 2 feed the quota and the reply log; the apostrophe in the open id
		// checks that it is stored as given.
		KefuMessage.sendkefumessagejson(db, "WeixinTest", "appK", token, "{\"touser\":\"o1\",\"msgtype\":\"text\",\"text\":{\"content\":\"回复\"}}", "0", LOG, "7", "2", "o'1");
		assertEquals("回复", JSONPath.eval(received(1).get(0), "$.text.content"));
		await(() -> ((Number) one(MYSQL, "select usedquota from ds_user_quota where userid = ?", 7)).intValue() == 1);
		assertEquals("o'1", one(MYSQL, "select openid from ds_log_reply_user where userid = ? and replytype = ? and wxappid = ?", 7, 2, "appK"));

		// A valid row is written first, so the table check in assertExpired passes only if the
		// token error rewrites it.
		storeToken("appK", token, System.currentTimeMillis() + 3600000);
		KefuMessage.sendkefumessage(db, "WeixinTest", LOG, "appK", "not-issued", list.get(0), "1");
		assertExpired("appK");

		// With a null token nothing reaches the server: after a second the queue is still empty
		// and the count stays at seven.
		KefuMessage.sendkefumessagelist(db, "WeixinTest", LOG, "appK", null, list, "1");
		Thread.sleep(1000);
		assertTrue(standin.received.isEmpty());
		assertEquals(7, ((Number) one(MYSQL, "select successusercnt from ds_weixin_kefumessage_task where id = ?", 1)).intValue());
	}

	@Test
	public void templateMessages() throws Exception {
		String token = wxtoken.GetToken("appT");
		String data = "{\"first\":{\"value\":\"你好\"}}";
		List<TemplateMessage> list = TemplateMessage.inittemplatemessagelist(OPENIDS, "tpl1", "https://t/1", data);
		TemplateMessage.sendtemplatemessagelist(db, LOG, list, "appT", token, "1");
		List<String> seen = new ArrayList<>();
		for (JSONObject body : received(2))
			seen.add(body.getString("touser") + " " + body.getString("template_id") + " " + body.getString("url") + " " + body.getJSONObject("data"));
		assertTrue(seen.contains("o1 tpl1 https://t/1 " + data));
		assertTrue(seen.contains("o2 tpl1 https://t/1 " + data));
		// sendstatus is read without waiting, so it must already be 2 when sendtemplatemessagelist
		// returns; successusercnt is awaited instead.
		assertEquals(2, ((Number) one(MYSQL, "select sendstatus from ds_weixin_template_task where id = ?", 1)).intValue());
		await(() -> ((Number) one(MYSQL, "select successusercnt from ds_weixin_template_task where id = ?", 1)).intValue() == 2);

		TemplateMessage.sendtemplatemessage(db, LOG, list.get(1), "appT", token, "1");
		assertEquals("o2", received(1).get(0).getString("touser"));
		await(() -> ((Number) one(MYSQL, "select successusercnt from ds_weixin_template_task where id = ?", 1)).intValue() == 3);

		storeToken("appT", token, System.currentTimeMillis() + 3600000);
		// A token the server never issued gets errcode 40001, which must expire appT as in
		// kefuMessages.
		TemplateMessage.sendtemplatemessage(db, LOG, list.get(0), "appT", "not-issued", "1");
		assertExpired("appT");
	}
}
