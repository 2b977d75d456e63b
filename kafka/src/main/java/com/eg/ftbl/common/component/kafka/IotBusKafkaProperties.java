package com.eg.ftbl.common.component.kafka;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description:默认iotbus相关配置属性
 */
@ConfigurationProperties(prefix = "iotbus.kafka")
public class IotBusKafkaProperties extends BaseKafkaProperties {

}
