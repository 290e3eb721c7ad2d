/*
 * Checks RabbitUtility against a broker on the local default port, and RedisLock against a local
 * Redis. The Rabbit test binds a queue by pattern, publishes through the utility, and reads each
 * message back with polling gets. The Redis test covers acquiring, contention, the wait timeout,
 * unlocking only with the owner's token, and a change to the key in the middle of unlock.
 */
package com.renrovio.utility;

import static org.junit.Assert.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import com.renrovio.utility.cache.RedisLock;
import com.renrovio.utility.config.RabbitConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class ServicesTest {
	private static final String QUEUE = "renrovio.test.queue", EXCHANGE = "renrovio.test.exchange";

	/** The next message in the queue, waiting up to five seconds; null when none comes. */
	private static GetResponse next(Channel channel) throws Exception {
		// 50 tries at 100 ms set the five-second limit, and autoAck true removes each message as
		// it is read.
		for (int i = 0; i < 50; i++) {
			GetResponse response = channel.basicGet(QUEUE, true);
			if (response != null)
				return response;
			Thread.sleep(100);
		}
		return null;
	}

	private static long connections() {
		// Counts live client connection threads by name, to see whether a send left a connection
		// open.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AMQP Connection")).count();
	}

	@Test
	public void rabbitMessages() throws Exception {
		RabbitConfig config = new RabbitConfig();
		config.setHost("127.0.0.1");
		config.setPort("5672");
		config.setUsername("guest");
		config.setPassword("guest");
		RabbitUtility rabbit = RabbitUtility.getInstance().initconfig(config);
		try (Connection connection = rabbit.getConnectionFactory().newConnection()) {
			Channel channel = connection.createChannel();
			// Deleting first clears the messages and bindings left by an earlier run.
			channel.queueDelete(QUEUE);
			channel.exchangeDelete(EXCHANGE);
			rabbit.bindqueue(QUEUE, EXCHANGE, "task.*");
			// other.a does not match task.*, so the first message read must be "yes".
			channel.basicPublish(EXCHANGE, "other.a", null, "no".getBytes(StandardCharsets.UTF_8));
			channel.basicPublish(EXCHANGE, "task.a", null, "yes".getBytes(StandardCharsets.UTF_8));
			assertEquals("yes", new String(next(channel).getBody(), StandardCharsets.UTF_8));

			rabbit.sendcommonmessage(EXCHANGE, "task.b", "普通消息");
			GetResponse common = next(channel);
			assertEquals("普通消息", new String(common.getBody(), StandardCharsets.UTF_8));
			// A plain send carries no x-delay header.
			assertFalse(common.getProps().getHeaders().containsKey("x-delay"));

			// The delay "30" is in seconds, so the header holds 30000L milliseconds; retry count 2
			// is sent as retrycnt.
			rabbit.senddelaymessage("flag1", EXCHANGE, "task.c", "30", "延迟消息", 2);
			Map<String, Object> headers = next(channel).getProps().getHeaders();
			assertEquals(30000L, headers.get("x-delay"));
			assertEquals("flag1", headers.get("taskflag").toString());
			assertEquals(2, headers.get("retrycnt"));
			// A retry count of 0 leaves the retrycnt header out.
			rabbit.senddelaymessage("flag2", EXCHANGE, "task.c", "30", "延迟消息", 0);
			assertFalse(next(channel).getProps().getHeaders().containsKey("retrycnt"));

			// A delay that is not a number publishes nothing, so next() gives up after five
			// seconds and returns null.
			rabbit.senddelaymessage("flag3", EXCHANGE, "task.c", "soon", "延迟消息", 0);
			assertNull(next(channel));
			// Only this test's own connection is left open, after a failed publish too.
			TestDb.await(() -> connections() == 1);
			channel.queueDelete(QUEUE);
			channel.exchangeDelete(EXCHANGE);
		}
	}

	@Test
	public void redisLock() throws Exception {
		JedisPool pool = new JedisPool("127.0.0.1", 6379);
		RedisLock lock = new RedisLock(pool);
		try (Jedis jedis = pool.getResource()) {
			jedis.del("lock:job", "lock:quick");
			// A timeout under a second still holds the key, for that many milliseconds.
			assertNotNull(lock.lock("quick", 1000, 500));
			// The second argument is how long to wait and the third how long the key lives; 100 ms
			// is well short of the 500 ms hold, so the call fails.
			assertNull(lock.lock("quick", 100, 500));
			// pttl works in milliseconds, so it confirms the 500 ms expiry was set as given.
			assertTrue(jedis.pttl("lock:quick") > 0 && jedis.pttl("lock:quick") <= 500);
			String token = lock.lock("job", 1000, 5000);
			// The key is "lock:" plus the name, and its value is the returned token.
			assertEquals(token, jedis.get("lock:job"));
			// ttl is in whole seconds, so a 5000 ms hold reads as at most 5.
			assertTrue(jedis.ttl("lock:job") > 0 && jedis.ttl("lock:job") <= 5);

			long start = System.currentTimeMillis();
			// Because the lock is held, the call keeps trying for the full 300 ms wait before it
			// returns null.
			assertNull(lock.lock("job", 300, 5000));
			assertTrue(System.currentTimeMillis() - start >= 300);

			// Unlock compares the stored value with the token, so a wrong token leaves the key in
			// place.
			assertFalse(lock.unlock("job", "not-the-token"));
			assertEquals(token, jedis.get("lock:job"));
			assertTrue(lock.unlock("job", token));
			assertNull(jedis.get("lock:job"));

			// Another client takes the lock between unlock's read and its EXEC: the delete is dropped.
			JedisPool racing = new JedisPool("127.0.0.1", 6379) {
				public Jedis getResource() {
					return new Jedis("127.0.0.1", 6379) {
						public String get(String key) {
							String value = super.get(key);
							jedis.set(key, "another-owner");
							return value;
						}
					};
				}
			};
			token = lock.lock("job", 1000, 5000);
			// The read still returns the matching token, yet unlock reports false and the other
			// owner's value is left.
			assertFalse(new RedisLock(racing).unlock("job", token));
			assertEquals("another-owner", jedis.get("lock:job"));
			jedis.del("lock:job");
			racing.close();
		}
		pool.close();
	}
}
