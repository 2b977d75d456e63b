/*
 * Binds BaseSender to the iotbus Kafka beans and the iotbus routing map. It needs
 * IotBusKafkaAutoConfiguration active to supply those beans, and being an IotBusKafkaSender makes
 * logData record the iotbus broker address as the destination.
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
 * Description: iotbus kafka发送器
 */
public class IotBusKafkaSender extends BaseSender {

  /**
   * Resolved by name, so it gets the iotbus template even when the default one is also present.
   */
  @Resource(name = "iotBusKafkaTemplate")
  private KafkaTemplate iotBusKafkaTemplate;

  /**
   * Typed injection. The field name matches the iotbus factory bean, which lets Spring choose it
   * among several candidates.
   */
  @Autowired
  private ProducerFactory iotBusKafkaProducerFactory;

  @Autowired
  private ConsumerFactory iotBusKafkaConsumerFactory;

  @Autowired
  private KafkaListenerContainerFactory iotBusListenerContainerFactory;

  @Override
  public KafkaTemplate getKafkaTemplate() {
    return iotBusKafkaTemplate;
  }

  @Override
  public ProducerFactory getProducerFactory() {
    return iotBusKafkaProducerFactory;
  }

  @Override
  public ConsumerFactory getConsumerFactory() {
    return iotBusKafkaConsumerFactory;
  }

  @Override
  public KafkaListenerContainerFactory getKafkaListenerContainerFactory() {
    return iotBusListenerContainerFactory;
  }

  @Override
  public Map<String, String> getRoutingMap() {
    // Read on each call, so the map set at startup is seen.
    return IotBusKafkaAutoConfiguration.IOTBUS_ROUTING_MAP;
  }
}
