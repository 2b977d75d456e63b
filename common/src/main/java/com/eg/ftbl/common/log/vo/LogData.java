/*
 * Holds one log record as a plain serializable bean, filled through setters and read through
 * getters, with fastjson annotations shaping its JSON form. Only setDataBody does more than store
 * its argument: it caps the body's text length. The logType field defaults to 1, while MonitorData
 * sets the same field to 2.
 */
package com.eg.ftbl.common.log.vo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

public class LogData implements Serializable {
	private String traceId;
	 private String spanId;
	 private String srcIp;
	 private String dstIp;
	 

	 private String courtId;
	// 数据体
	private Object dataBody;
	private String code;


    private String customCode;

    /**
     * The getter and setter for logType sit above the field's declaration, which Java allows
     * because field order does not matter to methods.
     */
    public Integer getLogType() {
		return logType;
	}

	public void setLogType(Integer logType) {
		this.logType = logType;
	}

	/**
	 * fastjson writes createTime in this pattern, to the second and with no time zone, rather than
	 * as epoch milliseconds.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	 private Date createTime;
    // App/微信公众号/PC 等等
    private String terminalType;
    // App/微信公众号/PC 的版本号
    private String terminalVersion;
    // INFO/WARN/ERROR 等等
    private String logLevel;
    // 客户端UUID 或 MAC
    private String initiatorUuid;
	 // 服务名称
    private String serverName;
    // 请求地址，如http://203.0.113.1:10001
    private String reqUrl;
    // 前端来源
    private String frontType;
	 /**
	  * Every new record starts with 1 here; MonitorData and MonitorDataBuilder use 2 for the same
	  * field.
	  */
	 private Integer logType = 1;


	public String getSpanId() {
		return spanId;
	}

	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	 public String getCustomCode() {
		 return customCode;
	 }

	 public void setCustomCode(String customCode) {
		 this.customCode = customCode;
	 }

	public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
    /**
	 * @return the srcIp
	 */
	public String getSrcIp() {
		return srcIp;
	}

	/**
	 * @param srcIp the srcIp to set
	 */
	public void setSrcIp(String srcIp) {
		this.srcIp = srcIp;
	}

	/**
	 * @return the dstIp
	 */
	public String getDstIp() {
		return dstIp;
	}

	/**
	 * @param dstIp the dstIp to set
	 */
	public void setDstIp(String dstIp) {
		this.dstIp = dstIp;
	}

	/**
	 * @return the courtId
	 */
	public String getCourtId() {
		return courtId;
	}

	/**
	 * @param courtId the courtId to set
	 */
	public void setCourtId(String courtId) {
		this.courtId = courtId;
	}

	/**
	 * @return the dataBody
	 */
	public Object getDataBody() {
		return dataBody;
	}

	/**
	 * 超过20000字符时截断
	 * @param dataBody the dataBody to set
	 */
	public void setDataBody(Object dataBody) {
		// Both the length check and the cut use toString(), so any object is measured by its text
		// form. A body whose text is 25000 characters is replaced by a String of its first 20000,
		// and the original object and its type are lost. Null, and bodies of 20000 or fewer
		// characters, are stored unchanged.
		if(dataBody != null && dataBody.toString().length() > 20000){
			dataBody = dataBody.toString().substring(0,20000);
		}
		this.dataBody = dataBody;
	}

	 /**
	  * @return the code
	  */
	 public String getCode() {
		 return code;
	 }

	 /**
	  * @param code the code to set
	  */
	 public void setCode(String code) {
		 this.code = code;
	 }

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getTerminalVersion() { return terminalVersion; }

	public void setTerminalVersion(String terminalVersion) { this.terminalVersion = terminalVersion; }

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getInitiatorUuid() {
		return initiatorUuid;
	}

	public void setInitiatorUuid(String initiatorUuid) {
		this.initiatorUuid = initiatorUuid;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getReqUrl() {
		return reqUrl;
	}

	public void setReqUrl(String reqUrl) {
		this.reqUrl = reqUrl;
	}

	public String getFrontType() {
		return frontType;
	}

	public void setFrontType(String frontType) {
		this.frontType = frontType;
	}
}
