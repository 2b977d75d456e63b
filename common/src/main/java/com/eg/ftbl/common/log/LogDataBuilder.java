/*
 * Assembles a LogData record for tracing. Each setter stores an optional value, and buildData
 * fills unset fields from the current thread's trace record, from defaults, or from generated
 * values. Builders are prototype-scoped Spring beans obtained through newBuilder, so each call
 * gets a fresh instance with appName and the key generator injected. The build variants differ
 * only in whether the result also becomes the thread's trace record and whether traceId goes into
 * MDC. Span ids are dotted paths: the root is "0", and derived spans append a per-thread counter
 * to a prefix.
 */
package com.eg.ftbl.common.log;

import com.eg.ftbl.common.component.utils.IPUtils;
import com.eg.ftbl.common.component.utils.SpringBeanFactory;
import com.eg.ftbl.common.keygen.DefaultKeyGenerator;
import com.eg.ftbl.common.log.vo.LogData;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.logging.LogLevel;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 日志数据构建器
 * </p>
 *
 */

@Component
@Scope("prototype")
public class LogDataBuilder {

    protected static final Logger logger = LoggerFactory.getLogger(LogDataBuilder.class);

    /**
     * 链路追踪id
     */
    private String traceId;

    /**
     * 当前节点的spanId,来源于traceId下
     */
    private String spanId;


    /**
     * 父节点的spanId
     */
    private String parentSpanId;

    /**
     * 源服务器ip
     */
    private String srcIp;
    /**
     * 目标服务器ip
     */
    private String dstIp;
    /**
     * 法院id
     */
    private String courtId;

    /**
     * 传输数据
     */
    private Object dataBody;
    /**
     * 错误码
     */
    private String code;
    /**
     * 自定义错误码
     */
    private String customCode;

    /**
     * 日志产生时间
     */
    private Date createTime;

    /**
     * 终端类型
     */
    private String terminalType;

    /**
     * 终端版本
     */
    private String terminalVersion;

    /**
     * 日志级别
     */
    private String logLevel;

    /**
     * 请求发起者uuid。当前登录用户id
     */
    private String initiatorUuid;

    /**
     * 服务名
     */
    private String serverName;


    /**
     * 请求地址
     */
    private String reqUrl;


    /**
     * 表示哪个前台发起的
     */
    private String frontType;

    /**
     * 日志数据类型
     */
    private Integer logType = 1;


    @Value("${spring.application.name}")
    private String appName;

    @Autowired
    private DefaultKeyGenerator defaultKeyGenerator;

    /**
     * Replaced by each buildData call, and the same object is returned to the caller.
     */
    private LogData logData;

    /**
     * Needs a running Spring context. Because of prototype scope, values set on one builder never
     * carry over to another.
     */
    public static LogDataBuilder newBuilder() {
        return SpringBeanFactory.getBean(LogDataBuilder.class);
    }


    public LogData build() {
        return buildData();
    }

    public LogData buildwitdhInMDC() {
        LogData logData = buildData();
        // If traceId is null, string concatenation stores the text "null" in MDC.
        MDC.put("traceId", logData.getTraceId() + "");
        return logData;
    }

    public LogData buildwithInThreadLoad() {
        LogData logData = buildData();
        // Replaces any existing thread record, so this one supplies the trace id and span prefix
        // for later builds on the thread.
        LogInheritableThreadLocal.traceThreadLocal.set(logData);
        MDC.put("traceId", logData.getTraceId() + "");
        return logData;
    }

    public LogData buildwithInThreadLoadIfNeed() {
        LogData logData = buildData();
        // Only the first record on a thread is stored. Later calls return new data without
        // changing the thread state or MDC.
        if (LogInheritableThreadLocal.traceThreadLocal.get() == null) {
            LogInheritableThreadLocal.traceThreadLocal.set(logData);
            MDC.put("traceId", logData.getTraceId() + "");
        }

        return logData;
    }

    private LogData buildData() {
        logData = new LogData();

        // Trace id precedence: an explicit value first, then the current thread's trace, then a
        // newly generated key.
        if (this.traceId == null) {
            LogData threadLogData = LogInheritableThreadLocal.traceThreadLocal.get();
            if (threadLogData != null) {
                logger.debug("threadLogData traceId:" + threadLogData.getTraceId());
                logData.setTraceId(threadLogData.getTraceId());
            } else {
                logData.setTraceId(defaultKeyGenerator.generateKey());
                logger.debug("threadLogData null traceId:" + logData.getTraceId());
            }
        } else {
            logData.setTraceId(traceId);
        }
        // Defaults to 1 unless setLogType is called. An explicit null is copied unchanged.
        logData.setLogType(logType);

        // An explicit spanId is used as is. Otherwise the span is derived below.
        if (StringUtils.isBlank(this.spanId)) {

            int increment = 0;
            String spanIdx = null;
            LogData threadLogData = LogInheritableThreadLocal.traceThreadLocal.get();

            //根节点的spanid为0
            if (this.parentSpanId == null && threadLogData == null) {
                // Root case: with no parent given and no thread trace, the span is "0", and the
                // counter starts at 0 if it is missing.
                logData.setSpanId("0");
                if (LogInheritableThreadLocal.spanIdThreadLocal.get() == null) {
                    LogInheritableThreadLocal.spanIdThreadLocal.set(new AtomicInteger(0));
                }

            } else {
                //非根节点，才计算
                if (LogInheritableThreadLocal.spanIdThreadLocal.get() == null) {
                    // The first derived span on a thread seeds the counter and uses increment 0.
                    // Later spans use 1, 2, and so on. Example: parent "0.1" gives "0.1.0", then
                    // "0.1.1".
                    LogInheritableThreadLocal.spanIdThreadLocal.set(new AtomicInteger(0));
                } else {
                    increment = LogInheritableThreadLocal.spanIdThreadLocal.get().incrementAndGet();
                }
                if (this.parentSpanId != null) {
                    spanIdx = this.parentSpanId + "." + increment;

                } else if (threadLogData != null) {
                    // With no explicit parent, the prefix is the thread span minus its last
                    // segment. Thread span "0.1.2" with increment 3 gives "0.1.3". A span with no
                    // dot, such as "0", gives just the increment, for example "1".
                    int index = threadLogData.getSpanId().lastIndexOf(".");
                    if (index > 0) {
                        spanIdx = threadLogData.getSpanId().substring(0, index) + "." + increment;
                    } else {
                        spanIdx = increment + "";
                    }
                }

                logData.setSpanId(spanIdx);
            }

        } else {
            logData.setSpanId(this.spanId);
        }

        // The local address from IPUtils is the default source.
        if (this.srcIp == null) {
            logData.setSrcIp(IPUtils.getIp());
        } else {
            logData.setSrcIp(this.srcIp);
        }

        if (this.createTime == null) {
            logData.setCreateTime(new Date());
        } else {
            logData.setCreateTime(this.createTime);
        }

        // The level defaults to INFO.
        if (this.logLevel == null) {
            logData.setLogLevel(LogLevel.INFO.name());
        } else {
            logData.setLogLevel(this.logLevel);
        }

        // Defaults to the spring.application.name value.
        if (this.serverName == null) {
            logData.setServerName(appName);
        } else {
            logData.setServerName(this.serverName);
        }

        // initiatorUuid and courtId are inherited from the thread record when unset. They stay
        // null when the thread has no record.
        if (this.initiatorUuid == null) {
            LogData threadLogData = LogInheritableThreadLocal.traceThreadLocal.get();
            if (threadLogData != null) {
                logData.setInitiatorUuid(threadLogData.getInitiatorUuid());
            }
        } else {
            logData.setInitiatorUuid(this.initiatorUuid);
        }

        if (this.courtId == null) {
            LogData threadLogData = LogInheritableThreadLocal.traceThreadLocal.get();
            if (threadLogData != null) {
                logData.setCourtId(threadLogData.getCourtId());
            }
        } else {
            logData.setCourtId(this.courtId);
        }


        // The remaining fields are copied only when set, with no fallback.
        if (this.terminalType != null) {
            logData.setTerminalType(this.terminalType);
        }

        if (this.dstIp != null) {
            logData.setDstIp(this.dstIp);
        }

        if (this.dataBody != null) {
            logData.setDataBody(this.dataBody);
        }

        if (this.code != null) {
            logData.setCode(this.code);
        }
        if (this.terminalVersion != null) {
            logData.setTerminalVersion(this.terminalVersion);
        }

        if (this.reqUrl != null) {
            logData.setReqUrl(this.reqUrl);
        }

        if (this.frontType != null) {
            logData.setFrontType(this.frontType);
        }

        if (this.customCode != null) {
            logData.setCustomCode(this.customCode);
        }

        return logData;
    }


    /**
     * Setters return this for chaining. Leaving a field null lets buildData apply its fallback
     * where one exists.
     */
    public LogDataBuilder setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public LogDataBuilder setSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }


    public LogDataBuilder setSrcIp(String srcIp) {
        this.srcIp = srcIp;
        return this;
    }

    public LogDataBuilder setDstIp(String dstIp) {
        this.dstIp = dstIp;
        return this;
    }

    public LogDataBuilder setCourtId(String courtId) {
        this.courtId = courtId;
        return this;
    }

    public LogDataBuilder setDataBody(Object dataBody) {
        this.dataBody = dataBody;
        return this;
    }

    public LogDataBuilder setCode(String code) {
        this.code = code;
        return this;
    }

    public LogDataBuilder setCustomCode(String customCode) {
        this.customCode = customCode;
        return this;
    }

    public LogDataBuilder setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public LogDataBuilder setTerminalType(String terminalType) {
        this.terminalType = terminalType;
        return this;
    }


    public LogDataBuilder setTerminalVersion(String terminalVersion) {
        this.terminalVersion = terminalVersion;
        return this;
    }

    public LogDataBuilder setLogLevel(String logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogDataBuilder setInitiatorUuid(String initiatorUuid) {
        this.initiatorUuid = initiatorUuid;
        return this;
    }

    public LogDataBuilder setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public LogDataBuilder setReqUrl(String reqUrl) {
        this.reqUrl = reqUrl;
        return this;
    }

    public LogDataBuilder setFrontType(String frontType) {
        this.frontType = frontType;
        return this;
    }


    /**
     * A parent span makes buildData derive the new span under it, even when the thread already has
     * a trace record.
     */
    public LogDataBuilder setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
        return this;
    }

    public LogDataBuilder setLogType(Integer logType) {
        this.logType = logType;
        return this;
    }
}
