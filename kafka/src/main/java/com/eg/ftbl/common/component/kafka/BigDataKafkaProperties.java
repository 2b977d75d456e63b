package com.eg.ftbl.common.component.kafka;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description:kafka相关配置属性
 */
@ConfigurationProperties(prefix = "bigdata.kafka")
public class BigDataKafkaProperties extends BaseKafkaProperties {

}
