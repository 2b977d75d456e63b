/*
 * Defines int codes for monitor records: two levels for monitorLevel, and the rest as monitorType
 * values grouped in tens by the failing dependency, such as 1x for redis and 2x for SQL. Level
 * codes and type codes overlap in value, for example DEFAULT_MONITOR_LEVEL and RABBITMQ_FAIL are
 * both 1. A code therefore only has meaning together with the field it is stored in.
 */
package com.eg.ftbl.common.monitor;

public class MonitorConstant {
    /**
     * 重要告警等级
     */
    public static final int IMPORT_MONITOR_LEVEL = 0;

    /***默认告警等级***/
    public static final int DEFAULT_MONITOR_LEVEL = 1;
    /**
     * rabbitmq出错
     */
    public static final int RABBITMQ_FAIL = 1;
    public static final int RABBITMQ_EXE_FAIL = 2;
    /**
     * 10|string|调用redis出错
     */
    public static final int REDIS_FAIL = 10;
    public static final int REDIS_EXE_FAIL = 11;
    /**
     * 20|string|调用sql出错
     */
    public static final int SQL_FAIL = 20;
    /**
     * 21|string|sql超时
     */
    public static final int SQL_OVERTIME = 21;
    /**
     * 22|string|数据库出错
     */
    public static final int DB_ERROR = 22;
    /**
     * 30|string|CLIENT获取服务方法getServiceHost出错
     */
    public static final int CLIENT_GET_SERVICE_HOST_FAIL = 30;
    public static final int CLIENT_INIT_SSL_RESTTEMPLATE_FAIL = 31;
    public static final int CLIENT_INIT_RESTTEMPLATE_FAIL = 32;
    public static final int CLIENT_HTTPCLIENT_FAIL = 33;
    public static final int CLIENT_EXTERNALACCOUNTLOGIN_FAIL = 34;
    /**
     * 40 降级
     */
    public static final int CIRCUIT_FAIL = 40;

    /**
     * 获取moji响应出错
     */
    public static final int MOJI_RES_FAIL = 50;
    /**
     * moji请求出错
     */
    public static final int MOJI_REQ_FAIL = 51;

    public static final int SMG_FAIL = 60;

    public static final int JPUSH_CON_FAIL = 70;
    public static final int JPUSH_REQ_FAIL = 71;

    /**
     * JPUSH_FAIL takes the next value in the 70 group, after the connection and request codes.
     */
    public static final int JPUSH_FAIL = 72;
    /**
     * fastdfs 获取异常
     */
    public static final int FASTDFS_FAIL = 80;
}
