/*
 * Keeps the current User in a static ThreadLocal, so each thread sees only the user it set itself.
 * cleanContext removes the entry, so a reused thread reads null.
 */
package com.eg.ftbl.common.component.auth.web;

import com.eg.ftbl.common.component.auth.model.User;

/**
 * 当前请求线程的登录用户
 */
public class SecurityContext {

    private static final ThreadLocal<User> userHolder = new ThreadLocal<>();

    public static User getUserPrincipal() {
        return userHolder.get();
    }

    public static void setUserPrincipal(User user) {
        userHolder.set(user);
    }

    public static void cleanContext() {
        userHolder.remove();
    }
}
