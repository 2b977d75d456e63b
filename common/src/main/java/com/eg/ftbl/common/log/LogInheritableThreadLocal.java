/*
 * Holds the per-thread trace record and span counter that LogDataBuilder reads and updates. These
 * are plain ThreadLocal values, so child threads do not see them. removeThreadLocal clears both
 * along with the MDC traceId.
 */
package com.eg.ftbl.common.log;

import com.eg.ftbl.common.log.vo.LogData;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;

public class LogInheritableThreadLocal {
    public static ThreadLocal<LogData> traceThreadLocal = new ThreadLocal<>();

    public static ThreadLocal<AtomicInteger> spanIdThreadLocal = new ThreadLocal<>();

    public static void removeThreadLocal(){
        traceThreadLocal.remove();
        spanIdThreadLocal.remove();
        MDC.remove("traceId");
    }
}
