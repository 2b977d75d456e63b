/*
 * Exception for a user operation, whose code also serves as its message.
 */
package com.eg.ftbl.framework.service.util.exception;

import com.eg.ftbl.common.exception.CommonException;

/**
 * <p>
 * Description: [用户操作异常]
 * </p>
 *
 */
public class UserException extends CommonException {

    private static final long serialVersionUID = 1L;

    public UserException(String code) {
        super(code, code);
    }
}
