/*
 * Checked exception for authentication failures, always built with both a message and the
 * underlying cause.
 */
package com.eg.ftbl.common.component.auth.exception;

/**
 * <p>
 * Description: [认证异常]
 * </p>
 *
 */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
