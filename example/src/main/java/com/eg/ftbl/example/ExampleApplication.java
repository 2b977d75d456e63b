/*
 * Boot entry point of the sample service: main starts the context, and the two @Bean methods
 * register the Kafka senders that ExampleController injects.
 */
package com.eg.ftbl.example;

import com.eg.ftbl.common.component.kafka.IotBusKafkaSender;
import com.eg.ftbl.common.component.kafka.LogServiceKafkaSender;
import com.eg.ftbl.framework.service.core.config.CoreConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/** A short service on the library: CoreConfig plus the two senders that a service declares itself. */
@SpringBootApplication
@Import(CoreConfig.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public IotBusKafkaSender iotBusKafkaSender() {
        return new IotBusKafkaSender();
    }

    @Bean
    public LogServiceKafkaSender logServiceKafkaSender() {
        return new LogServiceKafkaSender();
    }
}
