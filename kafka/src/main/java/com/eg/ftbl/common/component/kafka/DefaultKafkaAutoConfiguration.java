/*
 * Builds the default Kafka stack from the "spring.kafka" properties when spring.kafka.enabled is
 * true. That stack is a template, producer and consumer factories, a listener container factory,
 * an AdminClient and the kafkaSenderUtil sender. At startup it also publishes the routing map in a
 * static field, which DefaultKafkaSender reads on every routed send. The producer and consumer
 * factories are named beans that the template, listener factory and sender pick up by name.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.admin.AdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.support.ProducerListener;

/**
 * Description:defaultKafka配置类
 */
@Configuration
@EnableConfigurationProperties(DefaultKafkaProperties.class)
@ConditionalOnExpression("${spring.kafka.enabled:false}")
public class DefaultKafkaAutoConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(DefaultKafkaAutoConfiguration.class);

	private final DefaultKafkaProperties defaultKafkaProperties;

	public DefaultKafkaAutoConfiguration(DefaultKafkaProperties defaultKafkaProperties) {
		this.defaultKafkaProperties = defaultKafkaProperties;
	}

	/**
	 * 默认路由配置
	 */
	public static Map<String, String> DEFAULT_ROUTING_MAP = new HashMap<>();

	/**
	 * 加载路由配置
	 */
	@PostConstruct
	public void initDefaultConfiguration() {
		// Replaces the whole map rather than filling the existing one. Any reference taken earlier
		// keeps the old, empty map.
		DEFAULT_ROUTING_MAP = defaultKafkaProperties.buildRoutingMap();
	}

	/**
	 * kafka模板类
	 *
	 * @param defaultKafkaProducerFactory
	 * @param kafkaProducerListener
	 * @return
	 */
	@Bean(name = "defaultKafkaTemplate")
	public KafkaTemplate<?, ?> defaultKafkaTemplate(@Qualifier("kafkaProducerFactory") ProducerFactory defaultKafkaProducerFactory,
																									ProducerListener<Object, Object> kafkaProducerListener) {
		// Bound to the "kafkaProducerFactory" bean by qualifier, which keeps it off the iotbus or
		// big-data producer factories when those are also defined.
		KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(defaultKafkaProducerFactory);
		kafkaTemplate.setProducerListener(kafkaProducerListener);
		kafkaTemplate.setDefaultTopic(defaultKafkaProperties.getTemplate().getDefaultTopic());
		return kafkaTemplate;
	}

	/**
	 * 消费者创建工厂
	 */
	@Bean(name = "kafkaConsumerFactory")
	@Primary
	public ConsumerFactory defaultKafkaConsumerFactory() {
		return new DefaultKafkaConsumerFactory(defaultKafkaProperties.buildConsumerProperties());
	}

	/**
	 * 生产者创建工厂
	 */
	@Bean(name = "kafkaProducerFactory")
	public ProducerFactory defaultKafkaProducerFactory() {
		return new DefaultKafkaProducerFactory(defaultKafkaProperties.buildProducerProperties());
	}

	/**
	 * kafka监听工厂
	 */
	@Bean(name = "defaultListenerContainerFactory")
	@ConditionalOnBean(name = "kafkaConsumerFactory")
	public ConcurrentKafkaListenerContainerFactory defaultKafkaListenerContainerFactory(@Qualifier("kafkaConsumerFactory") ConsumerFactory kafkaConsumerFactory) {
		ConcurrentKafkaListenerContainerFactory container = new ConcurrentKafkaListenerContainerFactory();
		container.setConsumerFactory(kafkaConsumerFactory);
		//默认设置并发数
		container.setConcurrency(Runtime.getRuntime().availableProcessors());
		//每条记录处理后提交偏移量
		container.getContainerProperties().setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
		return container;
	}

	/**
	 * 默认操作类
	 */
	@Bean(name = "defaultAdminClient", destroyMethod = "close")
	public AdminClient defaultAdminClient() {
		// Created from the producer properties, so it connects to the same brokers as the
		// producer. Spring closes it on shutdown.
		return AdminClient.create(defaultKafkaProperties.buildProducerProperties());
	}

	@Bean(name = "kafkaSenderUtil")
	public KafkaSenderUtil kafkaSenderUtil() {
		// The only sender bean created here. Its template, factories and listener factory are
		// injected by Spring after construction.
		return new KafkaSenderUtil();
	}

}
