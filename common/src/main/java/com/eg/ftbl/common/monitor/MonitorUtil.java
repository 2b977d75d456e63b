/*
 * Sends monitor records through the logger chosen by the logging.montiortoELK.type property, which
 * defaults to udp. At startup the bean stores itself in a static field, so the static monitor
 * method can read the injected type. Calling monitor before this bean is initialized fails on the
 * null reference.
 */
package com.eg.ftbl.common.monitor;

import com.alibaba.fastjson.JSON;
import com.eg.ftbl.common.log.DefaultLogSender;
import com.eg.ftbl.common.log.LogbackLogSender;
import com.eg.ftbl.common.monitor.vo.MonitorData;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("defaultLogSender")
public class MonitorUtil {
    /**
     * 日志发送类型
     * logback udp
     */
    @Value("${logging.montiortoELK.type:udp}")
    private String type;
    private static MonitorUtil monitorUtil;
    @PostConstruct
    public void init(){
        monitorUtil=this;
        monitorUtil.type = type;
    }

    /**
     * 按配置的类型发送告警数据
     * @param monitorData
     */
    public static void monitor(MonitorData monitorData) {
        switch (monitorUtil.type){
            case "logback":LogbackLogSender.monitor(monitorData);break;
            // udp and any unknown value fall through to default, which sends the record as a
            // fastjson JSON string.
            case "udp":
            default: DefaultLogSender.log(JSON.toJSONString(monitorData));
        }
    }
}
