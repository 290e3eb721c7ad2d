/*
 * Implements IDBProvider over a Druid connection pool to a MySQL database. The constructor builds
 * the JDBC URL and, when a druid.properties file exists under config/properties beside the code
 * location, configures log4j and the pool's sizes, validation and filters from it; otherwise it
 * uses small fixed pool sizes. Each query method borrows a connection, runs the SQL, copies rows
 * into maps keyed by column name and closes everything in finally, so results hold no live JDBC
 * objects. Failures surface as RuntimeException carrying only the original message.
 */
package com.renrovio.utility.data;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.filter.logging.Log4jFilter;
import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.renrovio.utility.FileUtility;
import com.renrovio.utility.StringUtility;

import java.io.File;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Druid连接池
 */
public class MySqlDruid implements IDBProvider {
    /**
     * JDBC driver class name Druid loads; the MySQL connector must be on the classpath for
     * connections to open.
     */
    private String DRIVER="com.mysql.jdbc.Driver";

    private  Logger logger = null;
    /**
     * One pool per instance, created in the constructor and shared by every query method until
     * close.
     */
    private DruidDataSource DS = null;
    public MySqlDruid(String basepath,String ip,Integer port,String database,String user,String password){
        try{
            String connectURI = "jdbc:mysql://"+ip+":"+port+"/"+database+"?useUnicode=true&characterEncoding=utf8&useOldAliasMetadataBehavior=true";
            DS  = new DruidDataSource();
            DS.setDriverClassName(DRIVER);
            DS.setUsername(user);
            DS.setPassword(password);
            DS.setUrl(connectURI);
            boolean isfileconfigload = false;

            if (!StringUtility.IsNullorEmpty(basepath)){
                // basepath comes from URL.getFile, where characters such as spaces are
                // percent-encoded, so it is decoded before use as a file path.
                basepath = URLDecoder.decode(basepath, "UTF-8");
                // The parent of the code location is used: /app/lib/app.jar gives /app/lib and so
                // the file /app/lib/config/properties/druid.properties.
                String filePath = new File(basepath).getParentFile().getAbsolutePath();
                filePath = filePath + "/config/properties/druid.properties";
                if (new File(filePath).exists()){
                    Properties properties = FileUtility.LoadPropertiesFromPath(filePath);
                    // A null or empty Properties skips file setup, leaving isfileconfigload false
                    // so the defaults below apply.
                    if (properties!=null&&properties.size()>0){
                        // log4j is configured from this same file, so the log4j keys and the pool
                        // keys live together in druid.properties.
                        PropertyConfigurator.configure(filePath);
                        logger = Logger.getLogger(MySqlDruid.class);
                        this.ConfigDruidAndFilter(properties);
                        isfileconfigload = true;
                    }
                }
            }
            // Defaults when no usable config file is found: 2 connections opened at start, at
            // least 1 kept idle, at most 10 in use.
            if (!isfileconfigload){
                DS.setInitialSize(2);
                DS.setMinIdle(1);
                DS.setMaxActive(10);
            }
        }catch(Exception e){
            // Any setup failure, including a bad config value, becomes a RuntimeException built
            // from the message alone, without the original cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each numeric key must be present and numeric, or Integer.valueOf or Long.valueOf throws and
     * the constructor rethrows it; a missing boolean key reads as false.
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
        // Two proxy filters are added: a StatFilter for slow-SQL timing and a Log4jFilter logging
        // connections, result sets, data source events and executable SQL, but not statement
        // events.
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
     * Returns one HashMap per row, keyed by column name, and an empty list when no rows match; if
     * two columns share a name, the later column's value wins.
     */
    public List<Map<String, Object>> query(String sql){
        List<Map<String, Object>> result = new ArrayList<>();
        PreparedStatement pStatement = null;
        ResultSet rs = null;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.prepareStatement(sql);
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
            // Runs whether or not the query threw; errors while closing are ignored so they cannot
            // replace the result or the original exception.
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
     * True once the statement ran, whether or not it produced a result set. Failures throw rather
     * than return false.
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
     * Returns the first row's columns as a map, or an empty map when there is no row; any further
     * rows are not read.
     */
    public Map<String, Object> queryoneresult(String sql) {
        Map<String, Object> result = new HashMap<>();
        PreparedStatement pStatement = null;
        ResultSet rs = null;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.prepareStatement(sql);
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
        PreparedStatement pStatement = null;
        ResultSet rs = null;
        DruidPooledConnection conn = null;
        try{
            conn = DS.getConnection();
            pStatement = conn.prepareStatement(sql);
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
