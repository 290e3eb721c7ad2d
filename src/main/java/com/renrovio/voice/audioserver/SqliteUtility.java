package com.renrovio.voice.audioserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/*
 * 轻量级的SQLite操作工具
 */
public class SqliteUtility {
	private String dbpath="";
	private Connection conn=null;
	private Statement statement;
	/**
	 * A connection failure is printed and leaves conn null, after which executesql always
	 * returns false.
	 */
	public SqliteUtility(String sqlpath) {
		dbpath = sqlpath;
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + sqlpath);
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        }
	}
	private synchronized Statement getStatement() throws SQLException, ClassNotFoundException {
		if(conn == null) return null;
		if(conn.isClosed()) {
			try {
	            Class.forName("org.sqlite.JDBC");
	            conn = DriverManager.getConnection("jdbc:sqlite:" + dbpath);
	        } catch (Exception e) {
	        	
	        }
		}
		// A new Statement is made whenever the cached one was closed, as executesql does after
		// every use.
		if(null == statement || statement.isClosed()){
		   statement = conn.createStatement();
		}
			return statement;
	}
	
	// synchronized: every call shares the one cached Statement and closes it after use.
	public synchronized boolean executesql(String sql) {	
		try {
			Statement ment = getStatement();
			if(ment == null) return false;
			// true once the SQL ran, false when it failed.
			ment.execute(sql);
			ment.close();
			return true;
		}
		catch(Exception g) {
			return false;
		}
	}
	
	public void close() {
		try {
			if(conn != null) conn.close();
		}
		catch(Exception g) {}
	}
}
