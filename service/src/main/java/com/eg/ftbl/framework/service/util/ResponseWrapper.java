/*
 * Captures the response body written by later filters and the handler into an in-memory buffer
 * instead of the wrapped response. This covers both the output stream and the writer, and
 * getResponseData hands out the bytes.
 */
package com.eg.ftbl.framework.service.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存下游写出的响应内容
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private PrintWriter writer;

    private final ServletOutputStream outputStream = new ServletOutputStream() {
        @Override
        public void write(int b) {
            buffer.write(b);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    };

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The writer is created once and encodes with the response's character encoding as it
            // stands at that moment.
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        }
        return writer;
    }

    /**
     * This only pushes the writer's buffered characters into the byte buffer; the wrapped response
     * is not flushed.
     */
    @Override
    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }

    public byte[] getResponseData() {
        // Flushing first is required, because text written through the writer may still sit in it
        // and would be missing from the bytes.
        flushBuffer();
        return buffer.toByteArray();
    }
}
