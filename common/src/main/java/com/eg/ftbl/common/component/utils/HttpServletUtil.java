package com.eg.ftbl.common.component.utils;

import com.eg.ftbl.common.dto.ResponseDto;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Static servlet helpers. They read the client IP and a coarse OS and browser from a request, and
 * write JSON error replies. The three populate methods share one private writer, which sets the
 * JSON content type and the status and then writes a ResponseDto holding only a code and a
 * message.
 */
public class HttpServletUtil {

    /**
     * 客户端IP，经代理时取X-Forwarded-For中的第一个
     */
    public static String getIpAddress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded) && !"unknown".equalsIgnoreCase(forwarded)) {
            // Only the first hop is kept: a header "a, b" yields "a". A blank header, or the
            // literal "unknown", falls back to the socket's remote address.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * 从User-Agent中解析操作系统和浏览器
     */
    public static UserAgent getOsAndBrowserInfo(String userAgent) {
        // The first match wins, so the order matters. Android agents also contain Linux, Edge
        // agents also contain Chrome, and Chrome agents also contain Safari, so the more specific
        // names are listed first.
        String os = find(userAgent, "Android", "iPhone", "iPad", "Windows", "Mac OS", "Linux");
        String browser = find(userAgent, "MicroMessenger", "Edg", "OPR", "Chrome", "Firefox", "Safari", "MSIE", "Trident");
        return new UserAgent(os, browser);
    }

    /**
     * Returns the first name that occurs anywhere in userAgent, or "Unknown" if none does.
     * userAgent must not be null, because contains is called on it.
     */
    private static String find(String userAgent, String... names) {
        for (String name : names) {
            if (userAgent.contains(name)) {
                return name;
            }
        }
        return "Unknown";
    }

    public static void initResponse(ServletResponse resp) {
        resp.setContentType("application/json;charset=UTF-8");
        resp.setCharacterEncoding("UTF-8");
    }

    public static void populateResponse401(ServletRequest req, ServletResponse resp) throws IOException {
        populateResponse(401, "framework.auth.token.invalid", "token无效，请重新登录！", resp);
    }

    public static void populateResponse499(ServletRequest req, ServletResponse resp) throws IOException {
        populateResponse(499, "framework.auth.token.notinredis", "登录已失效，请重新登录！", resp);
    }

    public static void populateResponse500(String code, String message, ServletRequest req, ServletResponse resp) throws IOException {
        populateResponse(500, code, message, resp);
    }

    private static void populateResponse(int status, String code, String message, ServletResponse resp) throws IOException {
        initResponse(resp);
        ((HttpServletResponse) resp).setStatus(status);
        // The status is set before the body is written, since a committed response ignores a later
        // status. The data field is always null here.
        resp.getWriter().write(JsonUtil.toJson(new ResponseDto<Object>(code, null, message)));
    }

    /**
     * Immutable pair of the OS and browser names that getOsAndBrowserInfo matched; each is
     * "Unknown" when nothing matched.
     */
    public static class UserAgent {
        private final String os;
        private final String browser;

        public UserAgent(String os, String browser) {
            this.os = os;
            this.browser = browser;
        }

        public String getOs() {
            return os;
        }

        public String getBrowser() {
            return browser;
        }
    }
}
