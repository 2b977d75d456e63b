/*
 * Manages login tokens kept in Redis. A set keyed by front type and user UUID lists a user's
 * tokens, and each token has its own entry under "AUTH:sso_user_" plus the token. deleteUserToken
 * removes those entries and then the set. setUserToRedis replaces the entry of a token that
 * already exists with a new User.
 */
package com.eg.ftbl.framework.service.util;

import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.redis.RedisUtils;
import com.eg.ftbl.framework.service.util.exception.UserException;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserUtil {

	private static final Logger logger = LoggerFactory.getLogger(UserUtil.class);

	@Autowired
	private RedisUtils redisUtils;

    /**
     * 删除用户在Redis中的所有token及对应的登录信息
     */
    public boolean deleteUserToken(String frontType, String userUuid) {
        // Empty input returns false here, while setUserToRedis throws for the same case.
        if (StringUtils.isEmpty(frontType) || StringUtils.isEmpty(userUuid)) {
            logger.warn("deleteUserToken frontType or userUuid is empty! frontType:{}, userUuid:{}", frontType, userUuid);
            return false;
        }

        // For example, frontType "web" and userUuid "u1" give the set key "web:u1".
        String key = String.format("%s:%s", frontType, userUuid);
        Set<Object> tokens = redisUtils.membersForSetOrigin(key);

        // A null set skips every delete, yet the method still returns true.
        if(tokens != null) {
            for(Object o : tokens) {
                String token = (String)o;
				// Blank members are skipped, so a key made of the prefix alone is never deleted.
				if(StringUtils.isNotBlank(token)){
					redisUtils.delOrigin("AUTH:sso_user_" + token);
				}

            }
            // The set is removed only after the entries of all its tokens.
            redisUtils.delOrigin(key);
        }

        logger.info("deleteUserToken frontType:{}, userUuid:{}, userTokens:{}", frontType, userUuid, tokens);
        return true;
    }
    
    /**
     * 根据前端类型，用户的token, 将用户放置到Redis中
     */
    public void setUserToRedis(String frontType, String token, User user) {
        if (StringUtils.isEmpty(frontType) || StringUtils.isEmpty(token)) {
            logger.warn("setUserToRedis frontType or token is empty! frontType:{}", frontType);
            throw new UserException("framework.userutil.fronttypeOrtoken.null");
        }

        if (user == null) {
            logger.warn("setUserToRedis user is null!");
            throw new UserException("frontwork.userutil.user.null");
        }

        String key = "AUTH:sso_user_" + token;
        Object obj = redisUtils.getOrigin(key);
        // Only a token that already has an entry is updated. A missing entry throws instead of
        // creating a new login.
        if(obj == null){
        	throw new UserException("framework.userutil.usertoken.notexist");
        }else{
        	redisUtils.setOriginWithPreExpire(key, user);
		}
        logger.info("setUserToRedis frontType:{}, userUuid:{}, courtUuid:{}", frontType, user.getUuid(), user.getCourtUuid());
    }



}
