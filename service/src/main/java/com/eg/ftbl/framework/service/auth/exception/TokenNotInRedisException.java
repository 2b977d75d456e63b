package com.eg.ftbl.framework.service.auth.exception;

/**
 * <p>
 * Description: [Token不在Redis中异常]
 * </p>
 *
 */
public class TokenNotInRedisException extends TokenAuthException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of TokenNotInRedisException.
     *
     * @param code
     * @param message
     */
    public TokenNotInRedisException(String code, String message) {
        super(code, message);
    }
}
