/*
 * Marks methods with monitoring thresholds that stay readable through reflection at runtime; any
 * value left unset reads as -1.
 */
package com.eg.ftbl.common.monitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CGI监控注解，未设置的项默认为 -1
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CGIMonitor {
    int totalMonitor() default -1;
    int successMonitor() default -1;
    int failMonitor() default -1;
    int overTimeMonitor() default -1;

    int overTime() default -1;
}
