/*
 * Registers the authentication filter and the access-log filter as servlet filters. Each filter is
 * wired with its service and gets its configured path exclusions as the init parameter it reads.
 */
package com.eg.ftbl.framework.service.core.config;

import com.eg.ftbl.framework.logwhitelist.LogWhiteListService;
import com.eg.ftbl.framework.service.auth.service.AuthenticationService;
import com.eg.ftbl.framework.service.auth.web.AccessLogFilter;
import com.eg.ftbl.framework.service.auth.web.AuthenticationFilter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 注册认证过滤器和访问日志过滤器：先认证，访问日志中才有登录用户
 */
@Configuration
public class FilterConfig {

    @Bean
    public FilterRegistrationBean authenticationFilter(AuthenticationService authenticationService,
            @Value("${auth.filter.exclusions:}") String exclusions) {
        AuthenticationFilter filter = new AuthenticationFilter();
        filter.setAuthenticationService(authenticationService);
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.addInitParameter("exclusions", exclusions);
        // The lower order runs first. At 1, this filter sets the request's user before the
        // access-log filter at 2 runs, so access-log records can carry that user.
        registration.setOrder(1);
        return registration;
    }

    @Bean
    public FilterRegistrationBean accessLogFilter(LogWhiteListService logWhiteListService,
            @Value("${spring.application.name}") String serverName,
            @Value("${logging.logtoELK:false}") boolean logtoELK,
            @Value("${accesslog.filter.exclusions:}") String exclusions) {
        AccessLogFilter filter = new AccessLogFilter();
        // spring.application.name has no default, so the context does not start without it.
        filter.setServerName(serverName);
        filter.setLogtoELK(logtoELK);
        filter.setLogWhiteListService(logWhiteListService);
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.addInitParameter(AccessLogFilter.PARAM_NAME_EXCLUSIONS, exclusions);
        registration.setOrder(2);
        return registration;
    }
}
