/*
 * Declares one login operation that returns a String and may fail with AuthException.
 */
package com.eg.ftbl.framework.service.auth.adapter;

import com.eg.ftbl.common.component.auth.exception.AuthException;

public interface LoginAdapter {
	String login() throws AuthException;
}
