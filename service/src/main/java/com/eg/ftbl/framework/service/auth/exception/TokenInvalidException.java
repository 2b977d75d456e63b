package com.eg.ftbl.framework.service.auth.exception;

/**
 * <p>
 * Description: [Token无效异常]
 * </p>
 *
 */
public class TokenInvalidException extends TokenAuthException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of TokenInvalidException.
     *
     * @param code
     * @param message
     */
    public TokenInvalidException(String code, String message) {
        super(code, message);
    }
}
