package com.eg.ftbl.common.component.utils;

import com.alibaba.fastjson.JSON;

/**
 * Thin static wrappers over fastjson for parsing, validity checks and serializing; toJsonString
 * only delegates to toJson.
 */
public class JsonUtil {

    /**
     * 是否为JSON对象或JSON数组
     */
    public static boolean isJSONValid(String text) {
        try {
            Object json = JSON.parse(text);
            // Scalars such as 1 or a quoted string parse without error but still give false. Only
            // objects, which are Maps, and arrays, which are Lists, count. Null input also gives
            // false.
            return json instanceof java.util.Map || json instanceof java.util.List;
        } catch (Exception e) {
            return false;
        }
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJsonString(Object object) {
        return toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
