/*
 * Builds the iotbus Kafka stack from the "iotbus.kafka" properties when iotbus.kafka.enabled is
 * true. That stack is a template, producer and consumer factories, a listener container factory
 * and an AdminClient. At startup it publishes the iotbus routing map in a static field, which
 * IotBusKafkaSender reads on every routed send. No sender bean is created here.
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
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.support.ProducerListener;

/**
 * Description:IOTBUS kafka配置类
 */
@Configuration
@EnableConfigurationProperties(IotBusKafkaProperties.class)
@ConditionalOnExpression("${iotbus.kafka.enabled:false}")
public class IotBusKafkaAutoConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(IotBusKafkaAutoConfiguration.class);

	private final IotBusKafkaProperties iotbusKafkaProperties;

	public IotBusKafkaAutoConfiguration(IotBusKafkaProperties iotbusKafkaProperties) {
		this.iotbusKafkaProperties = iotbusKafkaProperties;
	}

	/**
	 * IOTBUS的路由配置
	 */
	public static Map<String, String> IOTBUS_ROUTING_MAP = new HashMap<>();

	/**
	 * 加载路由配置
	 */
	@PostConstruct
	public void initIotBusConfiguration() {
		// Swaps in a new map rather than filling the existing one.
		IOTBUS_ROUTING_MAP = iotbusKafkaProperties.buildRoutingMap();
	}

	/**
	 * kafka模板类
	 *
	 * @param iotBusKafkaProducerFactory
	 * @param kafkaProducerListener
	 * @return
	 */
	@Bean(name = "iotBusKafkaTemplate")
	public KafkaTemplate<?, ?> iotBusKafkaTemplate(@Qualifier("iotBusKafkaProducerFactory") ProducerFactory iotBusKafkaProducerFactory,
																									ProducerListener<Object, Object> kafkaProducerListener) {
		// The qualifier keeps this template on the iotbus producer factory when the default one is
		// also registered.
		KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(iotBusKafkaProducerFactory);
		kafkaTemplate.setProducerListener(kafkaProducerListener);
		kafkaTemplate.setDefaultTopic(iotbusKafkaProperties.getTemplate().getDefaultTopic());
		return kafkaTemplate;
	}

	/**
	 * 消费者创建工厂
	 */
	@Bean(name = "iotBusKafkaConsumerFactory")
	public ConsumerFactory iotBusKafkaConsumerFactory() {
		// Not @Primary, so unqualified ConsumerFactory injection never resolves to this bean when
		// the default factory is present.
		return new DefaultKafkaConsumerFactory(iotbusKafkaProperties.buildConsumerProperties());
	}

	/**
	 * 生产者创建工厂
	 */
	@Bean(name = "iotBusKafkaProducerFactory")
	public ProducerFactory iotBusKafkaProducerFactory() {
		return new DefaultKafkaProducerFactory(iotbusKafkaProperties.buildProducerProperties());
	}

	/**
	 * kafka监听工厂
	 */
	@Bean(name = "iotBusListenerContainerFactory")
	@ConditionalOnBean(name = "iotBusKafkaConsumerFactory")
	public ConcurrentKafkaListenerContainerFactory iotBusListenerContainerFactory(@Qualifier("iotBusKafkaConsumerFactory") ConsumerFactory iotBusKafkaConsumerFactory) {
		ConcurrentKafkaListenerContainerFactory container = new ConcurrentKafkaListenerContainerFactory();
		container.setConsumerFactory(iotBusKafkaConsumerFactory);
		//默认设置并发数
		container.setConcurrency(Runtime.getRuntime().availableProcessors());
		//每条记录处理后提交偏移量
		container.getContainerProperties().setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
		return container;
	}

	/**
	 * IOTBUS操作类
	 */
	@Bean(name = "iotBusAdminClient", destroyMethod = "close")
	public AdminClient iotBusAdminClient() {
		// Uses the producer properties so it reaches the iotbus brokers. Spring calls close on
		// shutdown.
		return AdminClient.create(iotbusKafkaProperties.buildProducerProperties());
	}

}
