/*
 * Tells whether a URI is on the request list or the response list, each bound from a
 * comma-separated property that is empty by default.
 */
package com.eg.ftbl.framework.logwhitelist;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 访问日志白名单：名单中的URI不记录请求或响应数据
 */
@Service
public class LogWhiteListService {

    @Value("${logwhitelist.request:}")
    private String[] requestWhiteList;

    @Value("${logwhitelist.response:}")
    private String[] responseWhiteList;

    public boolean isInRequestWhiteList(String uri) {
        // Matching is exact and case-sensitive, so listing "/t/secret" does not cover
        // "/t/secret/1".
        return Arrays.asList(requestWhiteList).contains(uri);
    }

    public boolean isInResponseWhiteList(String uri) {
        return Arrays.asList(responseWhiteList).contains(uri);
    }
}
