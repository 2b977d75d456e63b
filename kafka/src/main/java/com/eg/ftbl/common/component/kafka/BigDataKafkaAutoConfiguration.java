/*
 * Registers a producer-only Kafka setup, a KafkaTemplate and its producer factory, built from the
 * "bigdata.kafka" properties. It is active only when bigdata.kafka.enabled is true, and there is
 * no consumer or listener factory here.
 */
package com.eg.ftbl.common.component.kafka;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.ProducerListener;

/**
 * Description:bigData kafka配置类
 */
@Configuration
@EnableConfigurationProperties(BigDataKafkaProperties.class)
@ConditionalOnExpression("${bigdata.kafka.enabled:false}")
public class BigDataKafkaAutoConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(BigDataKafkaAutoConfiguration.class);

	private final BigDataKafkaProperties bigDataKafkaProperties;

	public BigDataKafkaAutoConfiguration(BigDataKafkaProperties bigDataKafkaProperties) {
		this.bigDataKafkaProperties = bigDataKafkaProperties;
	}


	/**
	 * kafka模板类
	 *
	 * @param bigDataKafkaProducerFactory
	 * @param kafkaProducerListener
	 * @return
	 */
	@Bean(name = "bigDataKafkaTemplate")
	public KafkaTemplate<?, ?> bigDataKafkaTemplate(@Qualifier("bigDataKafkaProducerFactory") ProducerFactory bigDataKafkaProducerFactory,
																									 ProducerListener<Object, Object> kafkaProducerListener) {
		// The template is tied to the qualified big-data producer factory, not to any other
		// ProducerFactory bean. A ProducerListener<Object, Object> bean must exist in the context
		// to be injected.
		KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(bigDataKafkaProducerFactory);
		kafkaTemplate.setProducerListener(kafkaProducerListener);
		// The default topic is used by template sends that name no topic.
		kafkaTemplate.setDefaultTopic(bigDataKafkaProperties.getTemplate().getDefaultTopic());
		return kafkaTemplate;
	}

	/**
	 * 生产者创建工厂
	 */
	@Bean(name = "bigDataKafkaProducerFactory")
	public ProducerFactory bigDataKafkaProducerFactory() {
		// Each call builds a new factory from the current properties. Spring calls it once for the
		// singleton bean.
		return new DefaultKafkaProducerFactory(bigDataKafkaProperties.buildProducerProperties());
	}

}
