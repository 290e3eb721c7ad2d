/*
 * Stand-in, for the tests and for a run by hand, of the HTTPS services this machine cannot reach:
 * DingTalk's robot API (POST /robot/send), WeChat's message API (POST
 * /cgi-bin/message/custom/send and /cgi-bin/message/template/send) and the token service that
 * WxToken asks (GET /weixin/api/token/getwxtoken). One server written with the JDK's
 * com.sun.net.httpserver, on 127.0.0.1:443, serving the self-signed certificate of
 * stubs/standin.p12; stubs/hosts points the fixed host names at it. It keeps what it accepts in
 * `received` and prints every request.
 * Run by hand: java -cp ... standin.ApiStandin ROBOTTOKEN... WWYAPPID=WWYSECRET...
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStandin {
	private static ApiStandin single = null;

	/** Bodies of the requests it accepted, in order. */
	public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	/** The robot tokens it answers with errcode 0. */
	public final Set<String> robottokens = ConcurrentHashMap.newKeySet();
	/** The token service's wwyappid and secret pairs. */
	public final Map<String, String> wwysecrets = new ConcurrentHashMap<>();
	/** The WeChat tokens it issued, with the time in milliseconds at which each expires. */
	public final Map<String, Long> issued = new ConcurrentHashMap<>();

	/** The server on 127.0.0.1:443, started on the first call. */
	public static synchronized ApiStandin getInstance() throws Exception {
		if (single == null) {
			single = new ApiStandin();
			single.start();
		}
		return single;
	}

	private void start() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
			keystore.load(in, pass);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keystore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/robot/send", this::robot);
		server.createContext("/weixin/api/token/getwxtoken", this::token);
		server.createContext("/cgi-bin/message/", this::weixin);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private void robot(HttpExchange exchange) throws IOException {
		JSONObject body = body(exchange);
		if (body == null) {
			answer(exchange, 300001, "body is not JSON");
		} else if (!robottokens.contains(query(exchange).get("access_token"))) {
			answer(exchange, 300005, "token is not exist");
		} else {
			received.add(body);
			answer(exchange, 0, "ok");
		}
	}

	/** Signed with MD5("timestamp=...&wxappid=..." + secret), it answers a new two-hour token. */
	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		System.out.println("stand-in " + exchange.getRequestURI());
		String secret = wwysecrets.get(query.get("wwyappid"));
		JSONObject json = new JSONObject();
		if (secret == null || !md5("timestamp=" + query.get("timestamp") + "&wxappid=" + query.get("wxappid") + secret).equals(query.get("sign"))) {
			json.put("code", 1);
			json.put("message", "sign error");
		} else {
			String token = UUID.randomUUID().toString().replace("-", "");
			long expire = System.currentTimeMillis() + 2 * 3600 * 1000L;
			issued.put(token, expire);
			JSONObject data = new JSONObject();
			data.put("token", token);
			data.put("expiretime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expire)));
			json.put("code", 0);
			json.put("message", "ok");
			json.put("data", data);
		}
		send(exchange, json);
	}

	private void weixin(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject body = body(exchange);
		Long expire = issued.get(query(exchange).get("access_token"));
		if (!path.equals("/cgi-bin/message/custom/send") && !path.equals("/cgi-bin/message/template/send")) {
			answer(exchange, 48001, "api unauthorized");
		} else if (expire == null || expire < System.currentTimeMillis()) {
			answer(exchange, 40001, "invalid credential, access_token is invalid or not latest");
		} else if (body == null) {
			answer(exchange, 47001, "data format error");
		} else {
			received.add(body);
			answer(exchange, 0, "ok");
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request's JSON body, printed; null when it is no JSON object. */
	private static JSONObject body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
		}
		String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		System.out.println("stand-in " + exchange.getRequestURI() + " " + text);
		try {
			Object json = JSON.parse(text);
			return json instanceof JSONObject ? (JSONObject) json : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> map = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void answer(HttpExchange exchange, int errcode, String errmsg) throws IOException {
		JSONObject json = new JSONObject();
		json.put("errcode", errcode);
		json.put("errmsg", errmsg);
		send(exchange, json);
	}

	private static void send(HttpExchange exchange, JSONObject json) throws IOException {
		byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		ApiStandin standin = getInstance();
		for (String arg : args) {
			if (arg.contains("="))
				standin.wwysecrets.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else
				standin.robottokens.add(arg);
		}
		System.out.println("stand-in listening on https://127.0.0.1:443");
		Thread.currentThread().join();
	}
}
