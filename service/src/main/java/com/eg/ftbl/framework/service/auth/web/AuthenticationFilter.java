/*
 * Servlet filter that authenticates each request through AuthenticationService unless the first
 * segment of its URI is in the configured exclusion list. The security context is cleared at the
 * start of every request. Excluded paths go straight to the chain, while others first have the
 * response initialised, then pass authenticateWithException and continue down the chain. Failures
 * become error responses instead of propagating: TokenInvalidException gives 401,
 * TokenNotInRedisException 499, any other CommonException a 500 with its own code and message, and
 * anything else a 500 with a fixed code.
 */
package com.eg.ftbl.framework.service.auth.web;

import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.utils.JsonUtil;
import com.eg.ftbl.common.exception.CommonException;
import com.eg.ftbl.framework.service.auth.exception.TokenInvalidException;
import com.eg.ftbl.framework.service.auth.exception.TokenNotInRedisException;
import com.eg.ftbl.framework.service.auth.service.AuthenticationService;
import com.eg.ftbl.common.component.utils.HttpServletUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description: [认证拦截器]
 * </p>
 *
 */
public class AuthenticationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);

    private AuthenticationService authenticationService;

    /**
     * Matched exactly against the lower-cased first URI segment including its leading slash, so
     * entries must take the form "/login".
     */
    private List<String> exclusions = new ArrayList<String>();

    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    /**
     * Must be set before any non-excluded request arrives, since doFilter calls it without a null
     * check.
     */
    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public void destroy() {
        logger.info("destroy");
    }

    @Override
    public void doFilter(ServletRequest req,
                         ServletResponse resp,
                         FilterChain chain)
    throws IOException, ServletException {
        try {
            // Cleared first so that no user left from an earlier request on this thread is
            // visible, even on excluded paths.
            SecurityContext.cleanContext();
            HttpServletRequest request = (HttpServletRequest) req;
            String fileURL = request.getRequestURI();
            // Keeps only the first segment: "/Login/check" has its next slash at 6 and becomes
            // "/login", while "/health" has no further slash and is kept whole.
            int slashIndex = fileURL.indexOf("/", 1);
            int firstSegmentEnd = slashIndex > 0 ? slashIndex : fileURL.length();
            fileURL = fileURL.substring(0, firstSegmentEnd).toLowerCase();

            logger.debug("exclusions:{}, exclusions json: {}, fileUrl:{}", exclusions, JsonUtil.toJsonString(exclusions), fileURL);
            if (exclusions.contains(fileURL)) {
				logger.debug("in exclusions, fileUrl:{}", fileURL);
                chain.doFilter(request, resp);
                return;
            }

            HttpServletUtil.initResponse(resp);

            logger.debug("in AuthenticationFilter, start to auchenticate token");
            // Throws on failure, so the chain only runs for requests that authenticate.
            authenticationService.authenticateWithException(req, resp);

            chain.doFilter(req, resp);
        } catch (TokenInvalidException e) {
            // The token exceptions extend CommonException through TokenAuthException, so they must
            // be caught before it; exceptions thrown further down the chain also end up in these
            // handlers.
            logger.error(e.getMessage(), e);
            HttpServletUtil.populateResponse401(req, resp);
        } catch (TokenNotInRedisException e) {
            logger.error(e.getMessage(), e);
            HttpServletUtil.populateResponse499(req, resp);
        } catch (CommonException e) {
            logger.error(e.getMessage(), e);
            HttpServletUtil.populateResponse500(e.getCode(), e.getMessage(), req, resp);
        } catch (Exception e) {
            // Any other exception becomes a 500 with a fixed code and message, hiding its details
            // from the client.
            logger.error(e.getMessage(), e);
            HttpServletUtil.populateResponse500(
                    "framework.auth.login.internal.error",
                    "系统错误，请联系管理员！",
                    req,
                    resp);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("init");
        String exclusions = filterConfig.getInitParameter("exclusions");
        if (StringUtils.isNotBlank(exclusions)) {
            // Trims and lower-cases the whole value before splitting on commas, e.g. " /Login ,
            // /Health" gives "/login" and "/health".
            this.exclusions.addAll(Lists.newArrayList(exclusions.trim().toLowerCase().split("\\s*,\\s*")));
        }
    }
}
