/*
 * Implements IDBProvider for a SQLite database file through a Druid connection pool. The
 * constructor sets only the driver and a jdbc:sqlite: URL built from the path, then fixes the pool
 * at 2 initial, 1 minimum idle and 10 maximum connections. Each call borrows a connection, runs
 * its SQL, turns rows into column-name maps and releases the statement, result set and connection
 * in finally. Failures are rethrown as RuntimeException with the message only.
 */
package com.renrovio.utility.data;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.filter.logging.Log4jFilter;
import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Druid-pooled provider over a SQLite file. execute prepares its SQL to bind params; the other
 * calls use plain Statements, so they run the SQL text exactly as given.
 */
public class SqliteDruid implements IDBProvider {
    /**
     * JDBC driver class name Druid loads; the SQLite driver must be on the classpath.
     */
    private String DRIVER="org.sqlite.JDBC";

    private  Logger logger = null;
    /**
     * One pool per instance, shared by every query method until close.
     */
    private DruidDataSource DS = null;
    public SqliteDruid(String dbpath){
        try{
            // A dbpath of /data/books.db gives jdbc:sqlite:/data/books.db; a relative path
            // resolves against the working directory.
            String connectURI = "jdbc:sqlite:"+dbpath;
            DS  = new DruidDataSource();
            DS.setDriverClassName(DRIVER);
            DS.setUrl(connectURI);
            boolean isfileconfigload = false;
            // isfileconfigload is false here, so these pool sizes are applied on every
            // construction.
            if (!isfileconfigload){
                DS.setInitialSize(2);
                DS.setMinIdle(1);
                DS.setMaxActive(10);
            }
        }catch(Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each numeric key must be present and numeric, or Integer.valueOf or Long.valueOf throws; a
     * missing boolean key reads as false.
     */
    private void ConfigDruidAndFilter(Properties properties){
        // Errors from setFilters are ignored, so a bad filters entry does not stop the rest of the
        // setup.
        try {
            DS.setFilters(properties.getProperty("filters"));
        }catch (Exception t) {
            //do nothing
        }
        DS.setInitialSize(Integer.valueOf(properties.getProperty("initialSize")));
        DS.setMinIdle(Integer.valueOf(properties.getProperty("minIdle")));
        DS.setMaxActive(Integer.valueOf(properties.getProperty("maxActive")));
        DS.setMaxWait(Long.valueOf(properties.getProperty("maxWait")));
        DS.setTimeBetweenEvictionRunsMillis(Long.valueOf(properties.getProperty("timeBetweenEvictionRunsMillis")));
        DS.setMinEvictableIdleTimeMillis(Long.valueOf(properties.getProperty("minEvictableIdleTimeMillis")));
        DS.setValidationQuery(properties.getProperty("validationQuery"));
        DS.setTestWhileIdle(Boolean.valueOf(properties.getProperty("testWhileIdle")));
        DS.setTestOnBorrow(Boolean.valueOf(properties.getProperty("testOnBorrow")));
        DS.setTestOnReturn(Boolean.valueOf(properties.getProperty("testOnReturn")));
        DS.setPoolPreparedStatements(Boolean.valueOf(properties.getProperty("poolPreparedStatements")));
        DS.setMaxPoolPreparedStatementPerConnectionSize(Integer.valueOf(properties.getProperty("maxPoolPreparedStatementPerConnectionSize")));
        // Two proxy filters are added: a StatFilter timing SQL against slowSqlMillis and a
        // Log4jFilter logging connections, result sets, data source events and executable SQL.
        List<Filter> filters = new ArrayList<>();
        //检测时间统计器
        StatFilter filter = new StatFilter();
        filter.setSlowSqlMillis(Long.valueOf(properties.getProperty("slowSqlMillis"))); //慢sql时间设置[如果sql的执行时间超过该值，即为慢sql]
        filter.setLogSlowSql(Boolean.valueOf(properties.getProperty("logSlowSql")));
        filters.add(filter);
        //sql日志输出到log4j
        Log4jFilter log4jFilter = new Log4jFilter();
        log4jFilter.setConnectionLogEnabled(true);
        log4jFilter.setStatementLogEnabled(false);
        log4jFilter.setResultSetLogEnabled(true);
        log4jFilter.setDataSourceLogEnabled(true);
        log4jFilter.setStatementExecutableSqlLogEnable(true);
        filters.add(log4jFilter);
        //注入filter到datasource
        DS.setProxyFilters(filters);
    }
    /**
     * Returns one HashMap per row, keyed by column name, and an empty list when nothing matches;
     * duplicate column names keep the later column's value.
     */
    public List<Map<String, Object>> query(String sql){
        List<Map<String, Object>> result = new ArrayList<>();
        Statement pStatement = null;
        ResultSet rs = null;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.createStatement();
            rs = pStatement.executeQuery(sql);
            if (rs!=null){
                ResultSetMetaData md = rs.getMetaData();
                int columnCount = md.getColumnCount();
                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>();
                    for (int i = 1; i <= columnCount; i++) {
                        data.put(md.getColumnName(i), rs.getObject(i));
                    }
                    result.add(data);
                }
            }
        }catch(Exception e){
            result = new ArrayList<>();
            throw new RuntimeException(e.getMessage());
        }catch(Throwable e){
            throw new RuntimeException(e.getMessage());
        }finally {
            // Runs whether or not the query threw; close errors are ignored so they cannot replace
            // the result or the original exception.
            try {
                if(pStatement!=null){
                    pStatement.close();
                }
                if (rs!=null) {
                    rs.close();
                }
                if (conn!=null) {
                    // Closing a pooled connection hands it back to the Druid pool.
                    conn.close();
                }
            }catch (Exception e){}
        }
        return result;
    }
    /**
     * Returns true once the statement ran, and failures throw.
     */
    public Boolean execute(String sql, Object... params){
        PreparedStatement pStatement = null;
        Boolean result = false;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.prepareStatement(sql);
            // params fill the ? markers by 1-based index, so params[0] binds to the first marker;
            // with no params the SQL runs as written.
            for (int i = 0; i < params.length; i++) {
                pStatement.setObject(i + 1, params[i]);
            }
            pStatement.execute();
            result = true;
        }catch(Exception e){
            result =false;
            throw new RuntimeException(e.getMessage());
        }catch(Throwable e){
            throw new RuntimeException(e.getMessage());
        }finally {
            try {
                if(pStatement!=null){
                    pStatement.close();
                }if (conn!=null) {
                    conn.close();
                }
            }catch (Exception e){}
        }
        return result;
    }

    /**
     * Returns the first row's columns as a map, or an empty map when there is no row; later rows
     * are not read.
     */
    public Map<String, Object> queryoneresult(String sql) {
        Map<String, Object> result = new HashMap<>();
        Statement pStatement = null;
        ResultSet rs = null;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.createStatement();
            rs = pStatement.executeQuery(sql);
            if (rs!=null){
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int columnCount = md.getColumnCount();
                    for (int i = 1; i <= columnCount; i++) {
                        result.put(md.getColumnName(i), rs.getObject(i));
                    }
                }
            }
        }catch(Exception e){
            result = new HashMap<>();
            throw new RuntimeException(e.getMessage());

        }catch(Throwable e){
            throw new RuntimeException(e.getMessage());
        } finally {
            try {
                if(pStatement!=null){
                    pStatement.close();
                }
                if (rs!=null) {
                    rs.close();
                }
                if (conn!=null) {
                    conn.close();
                }
            }catch (Exception e){}
        }
        return result;
    }
    /**
     * True when the query yields at least one row; only the first row is fetched.
     */
    public Boolean queryhasdata(String sql) {
        Boolean hasdata = false;
        Statement pStatement = null;
        ResultSet rs = null;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.createStatement();
            rs = pStatement.executeQuery(sql);
            if (rs!=null) {
                if (rs.next()) {
                    hasdata = true;
                }
            }
        }catch(Exception e){
            hasdata = false;
            throw new RuntimeException(e.getMessage());

        }catch(Throwable e){
            throw new RuntimeException(e.getMessage());
        } finally {
            try {
                if(pStatement!=null){
                    pStatement.close();
                }
                if (rs!=null) {
                    rs.close();
                }
                if (conn!=null) {
                    conn.close();
                }
            }catch (Exception e){}
        }
        return hasdata;
    }
    /**
     * Has no body, so calling it changes nothing.
     */
    public void flushconnection(){

    }

    /**
     * Shuts down the pool; later calls on this instance can no longer get connections.
     */
    public void close(){
        DS.close();
    }


}
