/*
 * Lazily creates one shared thread pool for UDP work and shuts it down when Spring destroys the
 * bean. Pool sizes, idle timeout, queue capacity and shutdown behaviour come from properties that
 * have defaults. Callers get the pool through getExecutor. destroy delegates to shutdownExecutor,
 * which either lets queued tasks drain or interrupts them, then waits a bounded time for the pool
 * to terminate.
 */
package com.eg.ftbl.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UdpThreadPoolUtil implements DisposableBean {

    protected final Logger logger = LoggerFactory.getLogger(UdpThreadPoolUtil.class);

    @Value("${udp.thread.pool.corePoolSize:30}")
    private int corePoolSize;

    @Value("${udp.thread.pool.maximumPoolSize:50}")
    private int maximumPoolSize;

    /**
     * The pool reads this in milliseconds, so the default 200 ends idle threads above the core
     * size after 0.2 seconds.
     */
    @Value("${udp.thread.pool.keepAliveTime:200}")
    private long keepAliveTime;

    /**
     * With a bounded queue, the pool grows past corePoolSize only once the queue is full. With all
     * 50 threads busy and 50000 tasks queued, execute throws RejectedExecutionException under the
     * default abort policy.
     */
    @Value("${udp.thread.pool.workQueueSize:50000}")
    private int workQueueSize;

    //是否等待剩余作业执行完成
    @Value("${udp.thread.pool.waitForTasksToCompleteOnShutdown:false}")
    private boolean waitForTasksToCompleteOnShutdown;

    @Value("${udp.thread.pool.awaitTerminationSeconds:10}")
    private int awaitTerminationSeconds;


    /**
     * Volatile because shutdownExecutor reads it without taking the lock that getExecutor holds.
     */
    private volatile ThreadPoolExecutor threadPoolExecutor;

    private AtomicInteger threadNumber = new AtomicInteger(0);

    /**
     * Synchronized so that concurrent first calls create only one executor. The field is never
     * reset, so after shutdownExecutor this returns the shut-down pool.
     */
    public synchronized ThreadPoolExecutor getExecutor(){
        if ( null == threadPoolExecutor){
            threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(workQueueSize),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "udp_client-" + threadNumber.incrementAndGet());
                        // Daemon threads do not keep the JVM alive, so tasks still queued at exit
                        // may never run.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        }
        return threadPoolExecutor;
    }

    @Override
    public void destroy() throws Exception {
        shutdownExecutor();
    }

    public void shutdownExecutor() {
        if (logger.isInfoEnabled()) {
            logger.info("Shutting down ExecutorService ThreadPoolUtil");
        }
        if (threadPoolExecutor != null) {
            // shutdown lets running and queued tasks finish. shutdownNow interrupts running tasks
            // and drops queued ones.
            if (waitForTasksToCompleteOnShutdown) {
                threadPoolExecutor.shutdown();
            }
            else {
                threadPoolExecutor.shutdownNow();
            }
            awaitTerminationIfNecessary(threadPoolExecutor);
        }
    }

    private void awaitTerminationIfNecessary(ExecutorService executor) {
        // A value of zero or less skips waiting entirely.
        if (awaitTerminationSeconds > 0) {
            try {
                if (!executor.awaitTermination(awaitTerminationSeconds, TimeUnit.SECONDS)) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Timed out while waiting for executor ThreadPoolUtil");
                    }
                }
            }
            catch (InterruptedException ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Interrupted while waiting for executor ThreadPoolUtil to terminate");
                }
                // Restores the interrupt flag so the caller can still see that it was interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }
}
