/*
 * Unchecked exception that carries a fixed error code next to its message; no constructor takes a
 * cause.
 */
package com.eg.ftbl.common.exception;

/**
 * <p>
 * Description: [带错误码的通用异常]
 * </p>
 *
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public CommonException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
