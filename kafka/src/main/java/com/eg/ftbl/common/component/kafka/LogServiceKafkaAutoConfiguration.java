/*
 * Creates the log-service Kafka beans only when the expression property log.kafka.enabled is true,
 * which defaults to false. The producer and consumer factories are built from maps produced by the
 * bound LogServiceKafkaProperties. The template wraps the producer factory, and the listener
 * container factory wraps the consumer factory. Every bean has an explicit name, so it can be
 * injected by qualifier alongside other Kafka beans of the same types, as the template and
 * container factory methods do.
 */
package com.eg.ftbl.common.component.kafka;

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
import org.springframework.kafka.support.ProducerListener;

/**
 * 日志服务的Kafka自动配置
 */
@Configuration
@EnableConfigurationProperties(LogServiceKafkaProperties.class)
@ConditionalOnExpression("${log.kafka.enabled:false}")
public class LogServiceKafkaAutoConfiguration {

    //日志类
    private static final Logger logger = LoggerFactory.getLogger(LogServiceKafkaAutoConfiguration.class);
    //日志服务的Kafka配置属性
    private final LogServiceKafkaProperties logServiceKafkaProperties;

    /**
     * 构造函数，赋值日志服务的Kafka配置属性
     * @param logServiceKafkaProperties 日志服务的Kafka配置属性
     */
    public LogServiceKafkaAutoConfiguration(LogServiceKafkaProperties logServiceKafkaProperties) {
        // The properties are bound under the log.kafka prefix through
        // EnableConfigurationProperties and read by each bean method below when its bean is
        // created.
        this.logServiceKafkaProperties = logServiceKafkaProperties;
    }

    /**
     * 日志服务的KafkaTemplate操作 Bean创建
     * @param logServiceKafkaProducerFactory 日志服务的Kafka生产者工厂
     * @param kafkaProducerListener KafkaTemplate的listener
     * @return 日志服务的KafkaTemplate操作 Bean
     */
    @Bean(name = "logServiceKafkaTemplate")
    public KafkaTemplate<?, ?> logServiceKafkaTemplate(@Qualifier("logServiceKafkaProducerFactory") ProducerFactory logServiceKafkaProducerFactory,
                                                       ProducerListener<Object, Object> kafkaProducerListener) {
        // The producer factory is selected by name, so sends use the settings built for the log
        // service rather than those of any other producer factory in the context.
        KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(
                logServiceKafkaProducerFactory
        );

        // The listener is injected by type, and the template calls it back on each send's success
        // or failure.
        kafkaTemplate.setProducerListener(kafkaProducerListener);
        // This is the topic used by the template's sendDefault methods, taken from the template
        // section of the bound properties.
        kafkaTemplate.setDefaultTopic(logServiceKafkaProperties.getTemplate().getDefaultTopic());
        return kafkaTemplate;
    }

    /**
     * 日志服务的Kafka消费者工厂 Bean创建
     * @return 日志服务的Kafka消费者工厂 Bean
     */
    @Bean(name = "logServiceKafkaConsumerFactory")
    public ConsumerFactory logServiceKafkaConsumerFactory() {
        return new DefaultKafkaConsumerFactory(logServiceKafkaProperties.buildConsumerProperties());
    }

    /**
     * 日志服务的Kafka生产者工厂 Bean创建
     * @return 日志服务的Kafka生产者工厂 Bean
     */
    @Bean(name = "logServiceKafkaProducerFactory")
    public ProducerFactory logServiceKafkaProducerFactory() {
        return new DefaultKafkaProducerFactory(logServiceKafkaProperties.buildProducerProperties());
    }

    /**
     * 日志服务的消息监听容器工厂 Bean创建
     * @param logServiceKafkaConsumerFactory 日志服务的Kafka消费者工厂
     * @return 日志服务的消息监听容器工厂 ConcurrentKafkaListenerContainerFactory Bean
     */
    @Bean(name = "logServiceListenerContainerFactory")
    @ConditionalOnBean(name = "logServiceKafkaConsumerFactory")
    public ConcurrentKafkaListenerContainerFactory logServiceListenerContainerFactory(@Qualifier("logServiceKafkaConsumerFactory") ConsumerFactory logServiceKafkaConsumerFactory) {
        ConcurrentKafkaListenerContainerFactory container = new ConcurrentKafkaListenerContainerFactory();
        container.setConsumerFactory(logServiceKafkaConsumerFactory);
        // One consumer thread runs per available processor, for example eight on an eight-core
        // host; Kafka gives each partition to at most one consumer of a group, so threads beyond
        // the topic's partition count receive nothing.
        container.setConcurrency(Runtime.getRuntime().availableProcessors());
        return container;
    }


}
