/*
 * Builds IDBProvider instances: a pooled MySQL provider from host, port, database and credentials,
 * or a SQLite provider from a file path.
 */
package com.renrovio.utility.data;

import com.renrovio.utility.enumclass.DBTypeEnum;

/**
 * 数据库连接帮助类
 */
public class DBHelper {
    /**
     * Returns null for any dbtype other than Mysql, since the switch has no other case.
     */
    public static IDBProvider GetDBHelper(DBTypeEnum dbtype,String ip,Integer port,String database,String user,String pass){
        IDBProvider client = null;
        DBHelper helper = new DBHelper();
        switch (dbtype){
            case Mysql:
                client = new MySqlDruid(helper.getbasepath(),ip, port,database,user,pass);
                break;
        }
        return client;
    }
    /**
     * URL-encoded path of the jar or class directory this class was loaded from; MySqlDruid
     * decodes it and looks for its config folder beside it.
     */
    public String getbasepath(){
        return getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
    }
    public static IDBProvider GetSqliteDBHelper(String dbpath){
        return new SqliteDruid(dbpath);
    }
}
