package com.eg.ftbl.common.component.kafka;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description:默认kafka相关配置属性
 */
@ConfigurationProperties(prefix = "spring.kafka")
public class DefaultKafkaProperties extends BaseKafkaProperties {

}
