/*
 * Resolves the logged-in user of a request from the token in its Authorization header and puts
 * that user into SecurityContext for the rest of the request. A missing or unknown token is
 * reported by exception instead.
 */
package com.eg.ftbl.framework.service.auth.service;

import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.redis.RedisUtils;
import com.eg.ftbl.framework.service.auth.exception.TokenInvalidException;
import com.eg.ftbl.framework.service.auth.exception.TokenNotInRedisException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Description: [按请求头Authorization中的token，从Redis取出登录用户]
 * </p>
 *
 */
@Service
public class AuthenticationService {

    @Autowired
    private RedisUtils redisUtils;

    public void authenticateWithException(ServletRequest req, ServletResponse resp) {
        // The request must be an HttpServletRequest, because it is cast to read the header.
        String token = ((HttpServletRequest) req).getHeader("Authorization");
        if (StringUtils.isBlank(token)) {
            throw new TokenInvalidException("framework.auth.token.invalid", "token is empty");
        }
        // Example: token "abc" is looked up under key "AUTH:sso_user_abc". The stored value must
        // deserialize to a User, or the cast fails.
        User user = (User) redisUtils.getOrigin("AUTH:sso_user_" + token);
        if (user == null) {
            throw new TokenNotInRedisException("framework.auth.token.notinredis", "token not in redis: " + token);
        }
        SecurityContext.setUserPrincipal(user);
    }
}
