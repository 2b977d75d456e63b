/*
 * Spring bean that receives the application Environment through the EnvironmentAware callback and
 * reads properties under the "config." prefix with relaxed name matching.
 */
package com.eg.ftbl.framework.service.util;

import org.springframework.boot.bind.RelaxedPropertyResolver;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class SpringEnvUtil implements EnvironmentAware {

    private static final String CONFIG_KEY_PREFIX = "config.";

    private Environment environment;

    /**
     * 获取 Properties
     */
    public String getProperty(String key) {
        // A new resolver is built on each call. It relies on the container having called
        // setEnvironment first, and a key such as "timeout" is looked up as "config.timeout".
        RelaxedPropertyResolver rResolver = new RelaxedPropertyResolver(getEnvironment(), CONFIG_KEY_PREFIX);
        return rResolver.getProperty(key);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }

}
