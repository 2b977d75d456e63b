/*
 * Carries one alert record as a serializable bean that fastjson turns into JSON.
 * MonitorDataBuilder fills it and MonitorUtil.monitor sends it.
 */
package com.eg.ftbl.common.monitor.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.eg.ftbl.common.monitor.MonitorConstant;

import java.io.Serializable;
import java.util.Date;

public class MonitorData implements Serializable{
    private String traceId;
    /**
     * Serialized to the second in this pattern rather than as epoch milliseconds.
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /**
     * 2 marks a monitor record, against 1 in LogData; MonitorDataBuilder also sets it to 2
     * explicitly.
     */
    private int logType=2;
    /**
     * string|项目名称
     */
    private String serverName;
    /**
     * int|告警类型
     */
    private int monitorType;
    /**
     * string|告警消息
     */
    private String monitorContent;
    /**
     * string|项目服务器ip/port
     */
    private String hostName;
    /**
     * int|告警等级，默认1
     */
    private int monitorLevel= MonitorConstant.DEFAULT_MONITOR_LEVEL;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(int monitorType) {
        this.monitorType = monitorType;
    }

    public String getMonitorContent() {
        return monitorContent;
    }

    public void setMonitorContent(String monitorContent) {
        // Caps content at 20000 characters: a 30000-character message keeps its first 20000, while
        // null and shorter text are stored as given. MonitorDataBuilder only passes non-blank text
        // here.
        if(monitorContent != null && monitorContent.length() > 20000){
            monitorContent = monitorContent.substring(0, 20000);
        }
        this.monitorContent = monitorContent;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getMonitorLevel() {
        return monitorLevel;
    }

    public void setMonitorLevel(int monitorLevel) {
        this.monitorLevel = monitorLevel;
    }
}
