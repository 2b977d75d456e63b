package com.eg.ftbl.framework.service.util;

/**
 * 路径匹配：完全相同、/prefix/* 前缀、*.suffix 后缀
 */
public class ServletPathMatcher {

    public boolean matches(String pattern, String uri) {
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            return uri.equals(prefix) || uri.startsWith(prefix + "/");
        }
        if (pattern.startsWith("*.")) {
            // substring(1) keeps the dot, so "*.js" tests for ".js".
            return uri.endsWith(pattern.substring(1));
        }
        return pattern.equals(uri);
    }
}
