/*
 * Binds BaseSender to the default Kafka beans and the default routing map. Each getter returns a
 * bean injected into a field, so these are only usable once Spring has wired the instance.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * Description: 默认kafka发送器
 */
public class DefaultKafkaSender extends BaseSender {

	/**
	 * Looked up by bean name, so it always gets the default template even when other KafkaTemplate
	 * beans exist.
	 */
	@Resource(name = "defaultKafkaTemplate")
	private KafkaTemplate defaultKafkaTemplate;

	/**
	 * Injected by type. When several producer factories exist, Spring falls back to the field name
	 * "kafkaProducerFactory" to choose one.
	 */
	@Autowired
	private ProducerFactory kafkaProducerFactory;

	@Autowired
	private ConsumerFactory kafkaConsumerFactory;

	@Autowired
	private KafkaListenerContainerFactory defaultListenerContainerFactory;

	@Override
	public KafkaTemplate getKafkaTemplate() {
		return defaultKafkaTemplate;
	}

	@Override
	public ProducerFactory getProducerFactory() {
		return kafkaProducerFactory;
	}

	@Override
	public ConsumerFactory getConsumerFactory() {
		return kafkaConsumerFactory;
	}

	@Override
	public KafkaListenerContainerFactory getKafkaListenerContainerFactory() {
		return defaultListenerContainerFactory;
	}

	@Override
	public Map<String, String> getRoutingMap() {
		// Read on every call, so the map replaced during startup is picked up.
		return DefaultKafkaAutoConfiguration.DEFAULT_ROUTING_MAP;
	}
}
