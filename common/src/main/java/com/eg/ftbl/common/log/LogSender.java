/*
 * Routes a LogData record by the logging.logtoELK.type property. "logback" writes it through the
 * local logger. Any other value, including the default udp, sends its JSON through
 * DefaultLogSender.
 */
package com.eg.ftbl.common.log;

import com.alibaba.fastjson.JSON;
import com.eg.ftbl.common.log.vo.LogData;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LogSender {

    @Value("${logging.logtoELK.type:udp}")
    private String type;


    private static LogSender logSender;

    @PostConstruct
    public void init() {
        logSender = this;
        logSender.type = this.type;
    }

    public static void log(LogData logData) {
        // Throws NullPointerException if called before init has stored the bean.
        switch (logSender.type){
            case "logback":
                LogbackLogSender.log(logData);
                break;

                default :
                    DefaultLogSender.log(JSON.toJSONString(logData));
        }
    }

}
