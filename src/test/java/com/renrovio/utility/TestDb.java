/*
 * Shared MySQL helpers for the tests: a provider built through DBHelper, a schema loader, and
 * plain JDBC calls that bind parameters by position. With them, tests can set up and read rows
 * without going through the code under test. await polls a condition for up to ten seconds.
 */
package com.renrovio.utility;

import com.renrovio.utility.data.DBHelper;
import com.renrovio.utility.data.IDBProvider;
import com.renrovio.utility.enumclass.DBTypeEnum;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Fixtures and checks for the tests, with their values as parameters. */
public class TestDb {
	/**
	 * characterEncoding=utf8 lets the Chinese test strings go in and come back unchanged; the
	 * helpers below log in as root with an empty password.
	 */
	public static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&characterEncoding=utf8";

	public static IDBProvider mysql() {
		return DBHelper.GetDBHelper(DBTypeEnum.Mysql, "127.0.0.1", 3306, "test", "root", "");
	}

	/** Drops the schema's tables and loads src/main/resources/schema.sql anew. */
	public static void resetSchema() throws Exception {
		String schema;
		try (InputStream in = TestDb.class.getResourceAsStream("/schema.sql"); Scanner s = new Scanner(in, "UTF-8")) {
			// \A matches only at the start of the input, so next() returns the whole file as one
			// token.
			schema = s.useDelimiter("\\A").next();
		}
		try (Connection c = DriverManager.getConnection(MYSQL, "root", ""); Statement st = c.createStatement()) {
			// Comments are removed first so a ";" inside one cannot split a statement; blank
			// pieces, such as the one after the last ";", are skipped.
			for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
				if (sql.trim().isEmpty())
					continue;
				// The sixth word is taken as the table name, which fits "create table if not
				// exists name ...", where words 0 to 4 are the fixed prefix.
				st.execute("drop table if exists " + sql.trim().split("\\s+")[5]);
				st.execute(sql);
			}
		}
	}

	public static void run(String url, String sql, Object... values) throws Exception {
		// Each call opens and closes its own connection, so calls share no state.
		try (Connection c = DriverManager.getConnection(url, "root", ""); PreparedStatement ps = prepare(c, sql, values)) {
			ps.execute();
		}
	}

	/** The first column of the first row, or null when there is no row. */
	public static Object one(String url, String sql, Object... values) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); PreparedStatement ps = prepare(c, sql, values);
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Waits up to ten seconds for the condition, checked every 100 ms. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// The deadline is checked only after a failed try, so the condition runs at least once
			// even if it is slow.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}
}
