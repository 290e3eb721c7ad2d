/*
 * Tests MailUtility, NotifyUtility and the robot-message builders against a local GreenMail SMTPS
 * server, the ApiStandin that records posted robot bodies, and the MySQL test schema. Class setup
 * starts the mail server, registers one robot token, reloads the schema, and inserts two events
 * and three users, each user subscribed to both events. Before each test the mailboxes and the
 * received queue are emptied. Results are compared as sorted "subject recipient" strings.
 */
package com.renrovio.utility;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renrovio.utility.config.Log4jConfig;
import com.renrovio.utility.config.MailConfig;
import com.renrovio.utility.data.IDBProvider;
import com.renrovio.utility.dingtalk.DingTalkActionCardBtn;
import com.renrovio.utility.dingtalk.DingTalkFeedCard;
import com.renrovio.utility.dingtalk.DingTalkMessage;
import com.renrovio.utility.dingtalk.DingTalkMessage.DingTalkMessageType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ApiStandin;

public class MailTest {
	/**
	 * This is the SMTP login user, and also the From address that sendMail checks.
	 */
	private static final String USER = "robot@renrovio.test";
	private static GreenMail greenmail;
	private static ApiStandin standin;
	private static IDBProvider db;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void servers() throws Exception {
		// Port 3465 matches the smtpport set in config(); under SMTPS the client must use TLS from
		// the first byte.
		greenmail = new GreenMail(new ServerSetup(3465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		// The password set here is the one config passes in the passing cases; config("wrong",
		// ...) is refused.
		greenmail.setUser(USER, USER, "secret");
		greenmail.start();
		standin = ApiStandin.getInstance();
		// Registers the token that the ROBOT event row and robot() both use.
		standin.robottokens.add("robot-token");
		TestDb.resetSchema();
		db = TestDb.mysql();
		String url = TestDb.MYSQL;
		// Event 1 has the robot off, and event 2 has it on with the registered token; the tests
		// look events up by id and by eventcode.
		String event = "insert into ds_config_systemevent (id, eventcode, eventdescription, opendingtalkrobot, dingtalkrobottoken) values (?, ?, ?, ?, ?)";
		TestDb.run(url, event, 1, "E1", "事件描述", "0", "");
		TestDb.run(url, event, 2, "ROBOT", "机器人事件", "1", "robot-token");
		// User 2's email is empty, so each group send to an event yields mail for users 1 and 3
		// only.
		for (Object[] user : new Object[][] { { 1, "a@renrovio.test" }, { 2, "" }, { 3, "c@renrovio.test" } }) {
			// user is an Object[], so it spreads into the varargs and fills both placeholders.
			TestDb.run(url, "insert into ds_user_info (id, email) values (?, ?)", user);
			for (int eventid = 1; eventid <= 2; eventid++)
				TestDb.run(url, "insert into ds_user_notify (eventid, userid) values (?, ?)", eventid, user[0]);
		}
	}

	@AfterClass
	public static void stop() {
		greenmail.stop();
	}

	@Before
	public void empty() throws Exception {
		// Clearing here makes every mail and robot count start from zero in each test.
		greenmail.purgeEmailFromAllMailboxes();
		standin.received.clear();
	}

	private static MailConfig config(String pass, boolean ccsendmail) {
		MailConfig config = new MailConfig();
		config.setSmtpserver("127.0.0.1");
		config.setSmtpport("3465");
		config.setMailuser(USER);
		config.setMailpass(pass);
		config.setCcsendmail(ccsendmail);
		return config;
	}

	/** Subject and TO of each mail received, sorted. */
	private static List<String> received(int count) throws Exception {
		// Fails unless at least count mails arrive within five seconds; every mail received is
		// listed, including any extras.
		assertTrue(greenmail.waitForIncomingEmail(5000, count));
		List<String> list = new ArrayList<>();
		for (MimeMessage message : greenmail.getReceivedMessages())
			list.add(message.getSubject() + " " + message.getHeader("To", ","));
		// Sorting removes any dependence on delivery order, so the result can be compared with a
		// fixed list.
		Collections.sort(list);
		return list;
	}

	@Test
	public void sendMail() throws Exception {
		MailUtility mail = MailUtility.getInstance();
		mail.init(config("secret", false));
		assertTrue(mail.SendMail("a@renrovio.test", "标题", "<b>你好</b>"));
		// Index 0 is read without waiting, so this needs delivery to be finished by the time
		// SendMail returns.
		MimeMessage message = greenmail.getReceivedMessages()[0];
		assertEquals("标题", message.getSubject());
		assertEquals(USER, ((javax.mail.internet.InternetAddress) message.getFrom()[0]).getAddress());
		assertTrue(message.getContentType().startsWith("text/html"));
		assertEquals("<b>你好</b>", message.getContent());

		// With ccsendmail on, the total rises from one to three, so this call delivered two
		// messages.
		assertTrue(mail.SendMail(config("secret", true), "b@renrovio.test", "抄送", "c"));
		assertEquals(3, received(3).size());

		// two.txt stays empty and is still attached.
		File one = tmp.newFile("one.txt"), two = tmp.newFile("two.txt");
		Files.write(one.toPath(), "一".getBytes(StandardCharsets.UTF_8));
		List<String> files = Arrays.asList(one.getPath(), two.getPath());
		// This overload uses the config given to init; the next call passes its own config. Both
		// attach the two files.
		assertTrue(mail.SendMail("c@renrovio.test", "附件", "<p>c</p>", files));
		assertTrue(mail.SendMail(config("secret", false), "c@renrovio.test", "附件", "<p>c</p>", files));
		received(5);
		int withfiles = 0;
		for (MimeMessage each : greenmail.getReceivedMessages()) {
			if (each.getContent() instanceof Multipart) {
				Multipart parts = (Multipart) each.getContent();
				// Three parts: the two files plus the body, with two.txt last.
				assertEquals(3, parts.getCount());
				assertEquals("two.txt", parts.getBodyPart(2).getFileName());
				withfiles++;
			}
		}
		// Only the two mails with attachments are multipart; the three earlier mails are not.
		assertEquals(2, withfiles);

		// A refused login and an unparsable address both come back as false, not as exceptions.
		assertFalse(mail.SendMail(config("wrong", false), "a@renrovio.test", "拒绝", "c"));
		assertFalse(mail.SendMail("not an address", "坏地址", "c"));
	}

	@Test
	public void groupMail() throws Exception {
		// Lookup by event id 1. The subject is empty, so the expected subject is the event
		// description "事件描述".
		assertTrue(MailUtility.SendGroupsMail(db, config("secret", false), "", "c", 1));
		// Lookup by eventcode. The subject given here is kept as it is.
		MailUtility.SendGroupsMail(db, config("secret", false), "按代码", "c", "E1");
		// An unknown code sends nothing, so only four mails are expected in all.
		MailUtility.SendGroupsMail(db, config("secret", false), "无", "c", "NOPE");
		// The pause gives any late mail time to land, so that received(4) would list it and the
		// comparison would fail.
		Thread.sleep(500);
		assertEquals(Arrays.asList("事件描述 a@renrovio.test", "事件描述 c@renrovio.test", "按代码 a@renrovio.test",
				"按代码 c@renrovio.test"), received(4));
	}

	/**
	 * Sends one message to the registered token and returns the body ApiStandin recorded, failing
	 * after ten seconds without one.
	 */
	private static JSONObject robot(DingTalkMessage message) throws Exception {
		DingTalkMessage.senddingtalkmessage(LogUtility.getInstance(), "robot-token", message);
		JSONObject body = standin.received.poll(10, TimeUnit.SECONDS);
		assertNotNull(body);
		return body;
	}

	@Test
	public void dingTalkMessages() throws Exception {
		// The quotes and the newline must survive JSON encoding, and the mobile list must land in
		// at.atMobiles.
		JSONObject text = robot(DingTalkMessage.gettextdingtalkmessage(DingTalkMessageType.TEXT, "你\"好\"\n", Arrays.asList("13800000000"), false));
		assertEquals("你\"好\"\n", text.getJSONObject("text").getString("content"));
		assertEquals("13800000000", text.getJSONObject("at").getJSONArray("atMobiles").getString(0));

		// The link body uses the key messageUrl, while the feed-card links below use messageURL.
		JSONObject link = robot(DingTalkMessage.getlinkdingtalkmessage(DingTalkMessageType.LINK, "正文", "标题", "https://p/1.png", "https://m/1"));
		assertEquals("https://m/1", link.getJSONObject("link").getString("messageUrl"));

		// A null mobile list with isAtAll set still writes at.isAtAll as true.
		JSONObject markdown = robot(DingTalkMessage.getmarkdowndingtalkmessage(DingTalkMessageType.MARKDOWN, "标题", "# \"正文\"\n", null, true));
		assertEquals("# \"正文\"\n", markdown.getJSONObject("markdown").getString("text"));
		assertTrue(markdown.getJSONObject("at").getBoolean("isAtAll"));

		// In this card form, the button URL appears as actionCard.singleURL.
		JSONObject single = robot(DingTalkMessage.getallactioncarddingtalkmessage(DingTalkMessageType.ALLACTIONCARD, "标题", "正文", "0", "1", "阅读", "https://s/1"));
		assertEquals("https://s/1", single.getJSONObject("actionCard").getString("singleURL"));

		DingTalkActionCardBtn btn = new DingTalkActionCardBtn();
		btn.setTitle("同意");
		btn.setActionURL("https://b/1");
		// The button list is written with DingTalkActionCardBtn's property names, so actionURL
		// keeps its casing.
		JSONObject own = robot(DingTalkMessage.getownactioncarddingtalkmessage(DingTalkMessageType.OWNACTIONCARD, "标题", "正文", "0", "0", Arrays.asList(btn)));
		assertEquals("https://b/1", own.getJSONObject("actionCard").getJSONArray("btns").getJSONObject(0).getString("actionURL"));

		DingTalkFeedCard card = new DingTalkFeedCard();
		card.setTitle("卡片");
		card.setMessageURL("https://f/1");
		card.setPicURL("https://f/1.png");
		JSONObject feed = robot(DingTalkMessage.getfeedcarddingtalkmessage(DingTalkMessageType.FEEDCARD, Arrays.asList(card)));
		JSONObject feedlink = feed.getJSONObject("feedCard").getJSONArray("links").getJSONObject(0);
		// msgtype is the camel-case feedCard here.
		assertEquals("feedCard", feed.getString("msgtype"));
		assertEquals("https://f/1.png", feedlink.getString("picURL"));
		assertEquals("https://f/1", feedlink.getString("messageURL"));
	}

	@Test
	public void groupNotify() throws Exception {
		// The trailing separator is needed because the log file is found at folder + file name.
		String folder = tmp.newFolder().getPath() + File.separator;
		LogUtility log = LogUtility.getInstance().initconfig(new Log4jConfig().setWritelog(true).setLogfold(folder));
		// ROBOT has the robot on, so one call both posts text and mails users 1 and 3; "<br><br>"
		// arrives in the robot text as one newline.
		NotifyUtility.SendGroupNotify(db, config("secret", false), "ROBOT", "一<br><br>二", log);
		assertEquals("一\n二", standin.received.poll(10, TimeUnit.SECONDS).getJSONObject("text").getString("content"));
		assertEquals(Arrays.asList("机器人事件 a@renrovio.test", "机器人事件 c@renrovio.test"), received(2));

		greenmail.purgeEmailFromAllMailboxes();
		// E1 has the robot off, so only the two mails are expected.
		NotifyUtility.SendGroupNotify(db, config("secret", false), "E1", "c", log);
		assertEquals(2, received(2).size());
		NotifyUtility.SendGroupNotify(db, config("secret", false), "NOPE", "c", log);
		// The pause lets any late post or mail from the unknown code arrive before the null check
		// and the count check.
		Thread.sleep(1000);
		assertNull(standin.received.poll());
		assertEquals(2, greenmail.getReceivedMessages().length);
		// The unknown code leaves "获取发送消息类型为空" in NotifyUtility日志.log in the configured folder.
		String text = new String(Files.readAllBytes(new File(folder + "NotifyUtility日志.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("获取发送消息类型为空"));
		// Resets the shared LogUtility so that later tests don't write into this temporary folder.
		log.initconfig(null);
	}
}
