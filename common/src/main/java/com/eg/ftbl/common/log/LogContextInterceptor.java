/*
 * Before any method annotated with LogContext runs, this restores trace context into the current
 * thread. In PARAMS mode it finds the argument whose parameter name equals the annotation value
 * and turns it into a map, from an AMQP message body, a JSON string, or a serialized object. It
 * then builds log data that uses the map's traceId and treats its spanId as the parent span. In
 * other modes it builds fresh data from whatever the thread already holds. The aspect is active
 * only when logging.logtoELK is true and the application is not named gateway-server.
 */
package com.eg.ftbl.common.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.eg.ftbl.common.component.utils.JsonUtil;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Aspect
@Component
@ConditionalOnExpression("${logging.logtoELK:false} && !'${spring.application.name}'.equals('gateway-server')")
public class LogContextInterceptor {

    private final static Logger logger = LoggerFactory.getLogger(LogContextInterceptor.class);

    @Pointcut("@annotation(LogContext)")
    public void baseLogPointcut() {
    }

    @Before("baseLogPointcut()")
    public void interceptor(final JoinPoint pjp) {
        logger.debug("LogContextInterceptor begin: ");
        if (null != pjp) {
            Object[] args = pjp.getArgs();
            MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
            Method method = methodSignature.getMethod();

            LogContext logContext = method.getAnnotation(LogContext.class);
            try {
                logger.debug("LogContextInterceptor propagation: " + logContext.propagation().name());
                if (logContext.propagation() == LogPropagation.PARAMS) {
                    String paramName = logContext.value();
                    logger.info("LogContextInterceptor paramName: " + paramName);
                    if (StringUtils.isNotBlank(paramName)) {
                        String[] params = methodSignature.getParameterNames();
                        for (int index = 0; index < params.length; index++) {
                            logger.debug("LogContextInterceptor parameter.getName(): " + params[index]);
                            Map dataMap;
                            // Every parameter with a matching name is processed, and dataMap is
                            // assigned only inside this branch.
                            if (paramName.equals(params[index])) {
                                Object arg = args[index];
                                if (arg instanceof Message) {
                                    Message msg = (Message) arg;
                                    // The message body is decoded as UTF-8 and must parse as a
                                    // JSON object.
                                    String data = new String(msg.getBody(), Charset.forName("UTF-8"));

                                    dataMap = JSON.parseObject(data, new TypeReference<Map<String, Object>>() {
                                    });
                                } else {
                                    // An argument whose toString is valid JSON is parsed directly.
                                    // Any other argument is serialized first, and
                                    // WriteMapNullValue keeps its null fields as keys. A null
                                    // argument throws, and the catch below handles it.
                                    boolean isJson = JsonUtil.isJSONValid(arg.toString());
                                    if (isJson) {
                                        dataMap = JSON.parseObject(arg.toString(), new TypeReference<Map<String, Object>>() {
                                        });
                                    } else {
                                        dataMap = JSON.parseObject(JSON.toJSONString(arg, SerializerFeature.WriteMapNullValue), new TypeReference<Map<String, Object>>() {
                                        });
                                    }
                                }

                                logger.debug("LogContextInterceptor traceId: " + JSON.toJSONString(dataMap));

                                // Example: the body {"traceId":"abc","spanId":"0.1"} gives trace
                                // abc with parent span 0.1. On a thread with no span counter yet,
                                // buildData then derives span 0.1.0.
                                Object traceId = dataMap.get("traceId");
                                LogDataBuilder logDataBuilder = LogDataBuilder.newBuilder().setTraceId(traceId == null ? null : traceId.toString());
                                if (dataMap.get("spanId") != null) {
                                    logDataBuilder.setParentSpanId(dataMap.get("spanId").toString());
                                }
                                logDataBuilder.buildwithInThreadLoad();
                            }

                        }
                    }
                } else {
                    // No parent span is given here, so buildData reuses the thread's current trace
                    // if there is one, or else starts a root span "0".
                    LogDataBuilder.newBuilder().buildwithInThreadLoad();
                }


            } catch (Exception e) {
                // Errors are logged at info and swallowed, so a parsing failure never stops the
                // annotated method from running.
                logger.info("exception: ", e);
            }
            logger.info("LogContextInterceptor end: ");
        }
    }
}
