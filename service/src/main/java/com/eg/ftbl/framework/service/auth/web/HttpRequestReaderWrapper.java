/*
 * Reads the whole request body into memory once, in the constructor. Each getInputStream or
 * getReader call then gets a fresh stream over that copy, so filters and the handler can each read
 * the body from its start.
 */
package com.eg.ftbl.framework.service.auth.web;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * <p>
 * Description: [缓存请求体，使其可被多次读取]
 * </p>
 *
 */
public class HttpRequestReaderWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public HttpRequestReaderWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // This drains the wrapped request's stream, so from here on the body can only be read
        // through this wrapper. A large body is held fully in memory.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        final ByteArrayInputStream input = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return input.read();
            }

            @Override
            public boolean isFinished() {
                // The available bytes reach zero once everything has been read, so an empty body
                // counts as finished from the start.
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // When the request has no encoding set, the bytes are decoded as UTF-8.
        String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    }
}
