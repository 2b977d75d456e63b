/*
 * Holds one Kafka cluster's settings as bindable properties and turns them into client config
 * maps. The producer and consumer maps both start from a common part: the bootstrap servers joined
 * by commas, an optional client id, and the shared extra properties. Spring Boot's Producer or
 * Consumer settings are then laid over that part, so they win on any clash.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;

/**
 * Description:各kafka集群配置属性的基类，生产者、消费者和模板的属性沿用Spring Boot的定义
 */
public class BaseKafkaProperties {

	/**
	 * Defaults to one broker on localhost. An empty list would produce an empty bootstrap string.
	 */
	private List<String> bootstrapServers = new ArrayList<>(Collections.singletonList("localhost:9092"));

	private String clientId;

	/**
	 * 生产者和消费者共用的其他kafka属性
	 */
	private Map<String, String> properties = new HashMap<>();

	/**
	 * 路由配置：路由键正则 -> 逗号分隔的主题
	 */
	private Map<String, String> routing = new HashMap<>();

	/**
	 * Final and created here, so binding fills these objects through their getters instead of
	 * replacing them.
	 */
	private final KafkaProperties.Consumer consumer = new KafkaProperties.Consumer();

	private final KafkaProperties.Producer producer = new KafkaProperties.Producer();

	private final KafkaProperties.Template template = new KafkaProperties.Template();

	public Map<String, Object> buildProducerProperties() {
		Map<String, Object> props = buildCommonProperties();
		props.putAll(producer.buildProperties());
		return props;
	}

	public Map<String, Object> buildConsumerProperties() {
		Map<String, Object> props = buildCommonProperties();
		props.putAll(consumer.buildProperties());
		return props;
	}

	public Map<String, String> buildRoutingMap() {
		// Returns a copy, so changing the result leaves the bound routing map untouched.
		return new HashMap<>(routing);
	}

	private Map<String, Object> buildCommonProperties() {
		Map<String, Object> props = new HashMap<>();
		props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, String.join(",", bootstrapServers));
		if (clientId != null) {
			props.put(CommonClientConfigs.CLIENT_ID_CONFIG, clientId);
		}
		// Added last, so an extra property with the same key overrides the two above; a
		// bootstrap.servers entry here replaces the joined list.
		props.putAll(properties);
		return props;
	}

	public List<String> getBootstrapServers() {
		return bootstrapServers;
	}

	public void setBootstrapServers(List<String> bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<String, String> getRouting() {
		return routing;
	}

	public KafkaProperties.Consumer getConsumer() {
		return consumer;
	}

	public KafkaProperties.Producer getProducer() {
		return producer;
	}

	public KafkaProperties.Template getTemplate() {
		return template;
	}
}
