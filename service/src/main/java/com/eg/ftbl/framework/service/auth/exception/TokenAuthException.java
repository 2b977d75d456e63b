package com.eg.ftbl.framework.service.auth.exception;

import com.eg.ftbl.common.exception.CommonException;

/**
 * <p>
 * Description: [Token授权异常]
 * </p>
 *
 */
public class TokenAuthException extends CommonException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of TokenAuthException.
     *
     * @param code
     * @param message
     */
    public TokenAuthException(String code, String message) {
        super(code, message);
    }
}
