/*
 * Supplies the log-service Kafka template, factories and listener container factory to BaseSender
 * through its overridden getters, each returning the bean injected into the matching field.
 * Injection only happens when the Spring container creates the instance; otherwise every getter
 * returns null. The routing map is always empty.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * 调用日志服务的Kafka消息发送者
 * 说明：继承消息发送者基类BaseSender
 */
public class LogServiceKafkaSender extends BaseSender {

    //调用日志服务Kafka中的template
    @Resource(name = "logServiceKafkaTemplate")
    private KafkaTemplate logServiceKafkaTemplate;
    //调用日志服务的生产者工厂
    @Autowired
    private ProducerFactory logServiceKafkaProducerFactory;
    //调用日志服务的消费者工厂
    @Autowired
    private ConsumerFactory logServiceKafkaConsumerFactory;
    //调用日志服务的Kafka监听容器工厂
    @Autowired
    private KafkaListenerContainerFactory logServiceListenerContainerFactory;

    /**
     * 重写父类获取KafkaTemplate的方法
     * 说明：返回日志服务的KafkaTemplate
     * @return 日志服务的KafkaTemplate
     */
    @Override
    public KafkaTemplate getKafkaTemplate() {
        // Injected by the bean name logServiceKafkaTemplate, this is the template built with the
        // log service's default topic and producer listener.
        return logServiceKafkaTemplate;
    }

    /**
     * 重写父类获取ProducerFactory的方法
     * 说明：返回日志服务的ProducerFactory
     * @return 日志服务的ProducerFactory
     */
    @Override
    public ProducerFactory getProducerFactory() {
        // Injected by type; if several ProducerFactory beans exist, Spring falls back to matching
        // the field name against bean names, which picks logServiceKafkaProducerFactory.
        return logServiceKafkaProducerFactory;
    }

    /**
     * 重写父类获取ConsumerFactory的方法
     * 说明：返回日志服务的ConsumerFactory
     * @return 日志服务的ConsumerFactory
     */
    @Override
    public ConsumerFactory getConsumerFactory() {
        return logServiceKafkaConsumerFactory;
    }

    /**
     * 重写父类获取KafkaListenerContainerFactory的方法
     * 说明：返回日志服务的KafkaListenerContainerFactory
     * @return 日志服务的KafkaListenerContainerFactory
     */
    @Override
    public KafkaListenerContainerFactory getKafkaListenerContainerFactory() {
        return logServiceListenerContainerFactory;
    }

    /**
     * 主题和分区的路由表
     * 说明：路由表，返回空
     * @return 返回空
     */
    @Override
    public Map<String, String> getRoutingMap() {
        // Each call returns a new empty map, so there are no topic-to-partition entries, and a
        // caller that modifies it does not affect later calls.
        return new HashMap<>();
    }
}
