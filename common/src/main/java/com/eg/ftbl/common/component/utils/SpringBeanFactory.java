/*
 * Spring hands this component its context at startup, and the component stores it in a static
 * field. Static getBean calls can then reach beans from code that is not injected. Before that
 * happens the field is null and getBean throws.
 */
package com.eg.ftbl.common.component.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring容器，供非Spring管理的代码获取Bean
 */
@Component
public class SpringBeanFactory implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringBeanFactory.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
