/*
 * Wraps a private RedisTemplate that the constructor builds from the injected connection factory.
 * Keys are stored as plain strings and values as JSON that carries type information. The methods
 * read, write, list set members and delete by raw key.
 */
package com.eg.ftbl.common.component.redis;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis操作：key按原样保存，value保存为带类名的JSON
 */
@Component
public class RedisUtils {

    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisUtils(RedisConnectionFactory connectionFactory) {
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        // Needed because the template is created here rather than as a Spring bean, so nothing
        // else initializes it.
        redisTemplate.afterPropertiesSet();
    }

    public Object getOrigin(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    /**
     * 设置值，并保留key原有的过期时间
     */
    public void setOriginWithPreExpire(String key, Object value) {
        Long expire = redisTemplate.getExpire(key, TimeUnit.MILLISECONDS);
        // Redis reports -1 for a key with no expiry and -2 for a missing key, so both take the
        // plain set with no TTL. A key with 5000 ms left is rewritten with 5000 ms.
        if (expire != null && expire > 0) {
            redisTemplate.opsForValue().set(key, value, expire, TimeUnit.MILLISECONDS);
        } else {
            redisTemplate.opsForValue().set(key, value);
        }
    }

    public Set<Object> membersForSetOrigin(String key) {
        return redisTemplate.opsForSet().members(key);
    }

    public void delOrigin(String key) {
        redisTemplate.delete(key);
    }
}
