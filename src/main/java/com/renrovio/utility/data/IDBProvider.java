package com.renrovio.utility.data;

import java.util.List;
import java.util.Map;

/**
 * 数据库连接提供者接口
 */
public interface IDBProvider {
    /**
     * query and the others take complete SQL text; execute binds params to the SQL's ? marks,
     * in order.
     */
    List<Map<String, Object>> query(String sql);//查询并返回结果集
    Boolean execute(String sql, Object... params);//执行非查询语句
    Map<String, Object> queryoneresult(String sql);//查询单个结果
    Boolean queryhasdata(String sql);//查询指定数据是否存在
    void flushconnection();//刷新连接
    void close();//关闭连接池
}
