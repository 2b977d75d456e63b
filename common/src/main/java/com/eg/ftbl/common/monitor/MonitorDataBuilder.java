/*
 * Assembles MonitorData alert records, taking trace ID, time, server name and host from the
 * current thread and Spring settings unless the caller supplied them. Callers get an instance from
 * newBuilder, chain the setters, each of which returns the same builder, and then call build. The
 * bean is prototype-scoped, so each newBuilder call inside Spring yields a fresh instance.
 */
package com.eg.ftbl.common.monitor;

import com.eg.ftbl.common.component.utils.IPUtils;
import com.eg.ftbl.common.component.utils.SpringBeanFactory;
import com.eg.ftbl.common.log.LogInheritableThreadLocal;
import com.eg.ftbl.common.log.vo.LogData;
import com.eg.ftbl.common.monitor.vo.MonitorData;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MonitorDataBuilder {
    /**
     * 跟踪ID
     */
    private String traceId;
    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 服务名称
     */
    private String serverName;
    /**
     * 告警类型
     */
    private int monitorType;

    private String monitorContent;
    private String hostName;
    /**
     * 告警等级
     */
    private int monitorLevel=MonitorConstant.DEFAULT_MONITOR_LEVEL;

    private MonitorData monitorData;
    @Value("${spring.application.name}")
    private String appName;
    @Value("${server.port}")
    private String appHost;
    /**
     * This flag is static, so every builder shares it and it reflects only the latest newBuilder
     * call; build reads it to decide whether to use appName and appHost.
     */
    private volatile static boolean hasSpringEnv=true;
    /**
     * 优先从Spring容器获取，失败时直接创建（此时不填充服务名和主机名）
     */
    public static MonitorDataBuilder newBuilder(){
        MonitorDataBuilder monitorDataBuilder;
       try {
           monitorDataBuilder = SpringBeanFactory.getBean(MonitorDataBuilder.class);
           hasSpringEnv = true;
       }catch (Exception e){
           // Any failure to get the bean falls back to plain construction, where the @Value fields
           // stay null and build skips them.
           hasSpringEnv = false;
           monitorDataBuilder = new MonitorDataBuilder();
       }
        return monitorDataBuilder;
    }
    /**
     * 使用 build(MonitorConstant.CLIENT_GET_SERVICE_HOST_FAIL,"内容");
     */
    public MonitorData build(int monitorType, String monitorContent) {
        this.monitorType = monitorType;
        this.monitorContent = monitorContent;
        return build();
    }

    public MonitorData build(){
        // Each call makes a new MonitorData, but the builder's fields persist, so a second build
        // on the same builder repeats the earlier settings.
        monitorData = new MonitorData();
        monitorData.setCreateTime(createTime == null ? new Date() : createTime);
        /**
         * 日志追踪ID
         */
        if(traceId==null) {
            LogData threadLogData = LogInheritableThreadLocal.traceThreadLocal.get();
            if (threadLogData != null) {
                monitorData.setTraceId(threadLogData.getTraceId());
            }
        }else{
            monitorData.setTraceId(traceId);
        }
        monitorData.setLogType(2);
        monitorData.setMonitorType(monitorType);
        // Blank or null content is not copied, so the record's content stays null.
        if(StringUtils.isNotBlank(monitorContent)){
            monitorData.setMonitorContent(monitorContent);
        }
        monitorData.setMonitorLevel(monitorLevel);
        /**
         * server_name和host_name
         */
        if(hasSpringEnv) {
            monitorData.setServerName(appName);
            // Joins the IP from IPUtils.getIp() with the server.port value, so port 8080 yields
            // that IP followed by :8080.
            monitorData.setHostName(IPUtils.getIp() + ":" + appHost);
        }
        // Values set on the builder are applied after the Spring defaults, so they override
        // appName and the computed host.
        if(serverName != null) {
            monitorData.setServerName(serverName);
        }
        if(hostName != null) {
            monitorData.setHostName(hostName);
        }
        return monitorData;
    }

    public MonitorDataBuilder setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public MonitorDataBuilder setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public MonitorDataBuilder setMonitorType(int monitorType) {
        this.monitorType = monitorType;
        return this;
    }

    public MonitorDataBuilder setMonitorContent(String monitorContent) {
        this.monitorContent = monitorContent;
        return this;
    }

    public MonitorDataBuilder setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public MonitorDataBuilder setMonitorLevel(int monitorLevel) {
        this.monitorLevel = monitorLevel;
        return this;
    }

    public MonitorDataBuilder setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }
}
