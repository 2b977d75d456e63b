/*
 * Returns the local host's IP address as a string, or the loopback address if the lookup throws.
 */
package com.eg.ftbl.common.component.utils;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPUtils {

    private static final Logger logger = LoggerFactory.getLogger(IPUtils.class);

    /**
     * 获取本机IP
     */
    public static String getIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.warn("cannot get local ip", e);
            // The failure is only logged, so callers always get an address back.
            return "127.0.0.1";
        }
    }
}
