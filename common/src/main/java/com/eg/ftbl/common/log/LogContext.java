package com.eg.ftbl.common.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义切面
 * 注意，此注解仅用于传递上下文，不会写入日志数据库。只用于分布式系统的日志追踪
 */

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface LogContext {
    /**
     * 切面要匹配的参数key。目前支持params模式，对于mq消息接收者此参数为被监听的参数名
     * @return
     */
    String value() default "";

    /**
     * 传播类型，{@link LogPropagation}
     * @return
     */
    LogPropagation propagation() default LogPropagation.PARAMS;
}
