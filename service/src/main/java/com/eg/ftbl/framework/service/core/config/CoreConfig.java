/*
 * Spring configuration that turns on Hystrix, registers Feign clients found under the feign and
 * api package patterns, imports SwaggerConfig and scans all of com.eg.ftbl for components.
 */
package com.eg.ftbl.framework.service.core.config;

import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableHystrix
@EnableFeignClients(basePackages = { "com.eg.ftbl.**.feign.**", "com.eg.ftbl.**.api.**" })
@Import(value = { SwaggerConfig.class })
@ComponentScan(basePackages = { "com.eg.ftbl" })
public class CoreConfig {

}
