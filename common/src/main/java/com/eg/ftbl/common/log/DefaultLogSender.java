/*
 * Sends a log string over UDP on a pooled thread, to an address and port taken from properties. At
 * startup init stores the bean in a static field, so the static log method can reach the injected
 * pool. If log is called before init, the NullPointerException is caught and only printed.
 */
package com.eg.ftbl.common.log;

import com.eg.ftbl.common.LogUdpNettyClient;
import com.eg.ftbl.common.UdpThreadPoolUtil;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("springBeanFactory")
public class DefaultLogSender {

    protected final static Logger logger = LoggerFactory.getLogger(DefaultLogSender.class);

    /**
     * The empty default IP and port 0 are passed unchanged to the client.
     */
    @Value("${logging.logtoELK.logUdpIp:}")
    private String logUdpIp;
    @Value("${logging.logtoELK.logUdpPort:0}")
    private int logUdpPort;

    @Autowired
    private UdpThreadPoolUtil udpThreadPoolUtil;


    private static DefaultLogSender defaultLogSender;

    @PostConstruct
    public void init() {
        defaultLogSender = this;
        defaultLogSender.logUdpIp = this.logUdpIp;
        defaultLogSender.logUdpPort = this.logUdpPort;
        defaultLogSender.udpThreadPoolUtil = this.udpThreadPoolUtil;
    }

    public static void log(String logData) {
        // Each message is also written to the local debug log before the asynchronous send.
        logger.debug(logData);

        try {
            // Each task creates its own client. A rejection from a full queue is caught below and
            // only printed.
            defaultLogSender.udpThreadPoolUtil.getExecutor().execute(() -> {
                LogUdpNettyClient logUdpNettyClient = new LogUdpNettyClient();
                logUdpNettyClient.run(logData, defaultLogSender.logUdpIp, defaultLogSender.logUdpPort);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
