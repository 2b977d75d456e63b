/*
 * Binds settings under the log.kafka prefix onto the inherited Kafka settings plus one flag.
 */
package com.eg.ftbl.common.component.kafka;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 日志的Kafka配置属性类
 */
@ConfigurationProperties(prefix = "log.kafka")
public class LogServiceKafkaProperties extends BaseKafkaProperties {

    /**
     * Bound from log.kafka.log-enable; it stays false when the property is absent.
     */
    private boolean logEnable = false;

    public boolean getLogEnable() {
        return logEnable;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

}
