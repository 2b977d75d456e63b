/*
 * Writes log and monitor records as JSON through this class's logger, choosing the log level from
 * the record so that logging configuration decides where each record goes.
 */
package com.eg.ftbl.common.log;

import com.alibaba.fastjson.JSON;
import com.eg.ftbl.common.log.vo.LogData;
import com.eg.ftbl.common.monitor.MonitorConstant;
import com.eg.ftbl.common.monitor.vo.MonitorData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackLogSender {

    protected final static Logger logger = LoggerFactory.getLogger(LogbackLogSender.class);

    public static void log(LogData logData){
        String data = JSON.toJSONString(logData);
        // The level is matched case-insensitively, and unknown levels fall back to info. A null
        // level throws NullPointerException.
        switch (logData.getLogLevel().toLowerCase()){
            case "trace":logger.trace(data);break;
            case "debug":logger.debug(data);break;
            case "info":logger.info(data);break;
            case "warn":logger.warn(data);break;
            case "error":logger.error(data);break;
            default:logger.info(data);
        }
    }

    public static void monitor(MonitorData monitorData){
        String data = JSON.toJSONString(monitorData);
        // Only IMPORT_MONITOR_LEVEL is logged as error. Every other monitor level is logged as
        // info.
        switch (monitorData.getMonitorLevel()){
            case MonitorConstant.IMPORT_MONITOR_LEVEL:logger.error(data);break;
            default:logger.info(data);
        }
    }
}
