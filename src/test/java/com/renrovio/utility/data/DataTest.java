/*
 * Runs the same checks against the MySQL and SQLite providers from DBHelper. Rows are inserted and
 * read through TestDb's direct JDBC, so execute, query, queryoneresult and queryhasdata are each
 * checked against data the providers did not write. It also checks that an unknown database type
 * gives null and that a druid.properties file sets the pool size. Finally, it checks that
 * SqliteUtility runs statements from several threads at once.
 */
package com.renrovio.utility.data;

import static org.junit.Assert.*;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.stat.DruidDataSourceStatManager;
import com.renrovio.utility.TestDb;
import com.renrovio.utility.enumclass.DBTypeEnum;
import com.renrovio.voice.audioserver.SqliteUtility;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void schema() throws Exception {
		// Reloads schema.sql so that the MySQL tables start fresh.
		TestDb.resetSchema();
	}

	/** The four calls, and a failing statement, against either provider. */
	private void fourCalls(IDBProvider db, String url) throws Exception {
		// "if not exists" followed by a delete lets a rerun reuse the table.
		assertTrue(db.execute("create table if not exists t_data (id int, name varchar(20))"));
		assertTrue(db.execute("delete from t_data"));
		// The inserts bypass the provider, so its read calls are checked against rows it did not
		// write.
		TestDb.run(url, "insert into t_data (id, name) values (?, ?)", 1, "甲");
		TestDb.run(url, "insert into t_data (id, name) values (?, ?)", 2, "乙");
		// The update is read back directly: 2 + 10 gives 12 for 乙.
		assertTrue(db.execute("update t_data set id = id + 10"));
		assertEquals(12, ((Number) TestDb.one(url, "select id from t_data where name = ?", "乙")).intValue());

		// Row maps are keyed by column label, so the alias "label" works as a key.
		List<Map<String, Object>> rows = db.query("select id, name as label from t_data order by id");
		assertEquals(2, rows.size());
		assertEquals("甲", rows.get(0).get("label"));
		assertEquals("乙", db.queryoneresult("select name from t_data where id > 11").get("name"));
		// No matching row gives an empty map, not null.
		assertTrue(db.queryoneresult("select name from t_data where id > 99").isEmpty());
		assertTrue(db.queryhasdata("select id from t_data"));
		assertFalse(db.queryhasdata("select id from t_data where id > 99"));
		// Both a query on missing names and text that is not SQL must surface as RuntimeException
		// from query and from execute.
		for (String bad : new String[] { "select nothing from nowhere", "no sql at all" }) {
			try {
				db.query(bad);
				fail(bad);
			} catch (RuntimeException expected) {
			}
			try {
				db.execute(bad);
				fail(bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void mysql() throws Exception {
		fourCalls(TestDb.mysql(), TestDb.MYSQL);
		// Sqlserver gets no provider here, so null comes back.
		assertNull(DBHelper.GetDBHelper(DBTypeEnum.Sqlserver, "127.0.0.1", 3306, "test", "root", ""));
	}

	@Test
	public void mysqlPoolSettingsFromFile() throws Exception {
		// The base path comes back URL-encoded; decoding turns escapes such as %20 into real
		// characters, so File can use the path.
		String classes = URLDecoder.decode(new DBHelper().getbasepath(), "UTF-8");
		File file = new File(new File(classes).getParentFile(), "config/properties/druid.properties");
		file.getParentFile().mkdirs();
		// maxActive=7 is the marker value searched for below.
		Files.write(file.toPath(), ("initialSize=1\nminIdle=1\nmaxActive=7\nmaxWait=5000\ntimeBetweenEvictionRunsMillis=60000\n"
				+ "minEvictableIdleTimeMillis=300000\nvalidationQuery=select 1\ntestWhileIdle=true\n"
				+ "maxPoolPreparedStatementPerConnectionSize=20\nslowSqlMillis=1000\nlogSlowSql=true\n").getBytes(StandardCharsets.UTF_8));
		try {
			IDBProvider db = TestDb.mysql();
			assertTrue(db.queryhasdata("select 1"));
			boolean found = false;
			// Any registered Druid pool with maxActive 7 shows the file was read.
			for (Object ds : DruidDataSourceStatManager.getDruidDataSourceInstances())
				found |= ((DruidDataSource) ds).getMaxActive() == 7;
			assertTrue(found);
		} finally {
			// Deletes the file so it does not remain for later runs.
			file.delete();
		}
	}

	@Test
	public void sqlite() throws Exception {
		String path = tmp.newFile("data.db").getPath();
		// The JDBC URL points at the same file the provider opened.
		fourCalls(DBHelper.GetSqliteDBHelper(path), "jdbc:sqlite:" + path);

		SqliteUtility utility = new SqliteUtility(path);
		assertTrue(utility.executesql("create table s (v int)"));
		assertTrue(utility.executesql("delete from s"));
		// A missing table returns false instead of throwing, unlike the provider's execute.
		assertFalse(utility.executesql("delete from missing"));
		// Calls from several threads at once: none closes the statement another is running.
		Thread[] threads = new Thread[4];
		// Counts failures across the threads without a lock.
		AtomicInteger failed = new AtomicInteger();
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 200; i++)
					if (!utility.executesql("insert into s values (1)"))
						failed.incrementAndGet();
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// 4 threads × 200 inserts: all 800 must succeed.
		assertEquals(0, failed.get());
		utility.close();
	}
}
