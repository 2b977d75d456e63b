/*
 * Request body for logging in by username with a password or a verify code. The three values are
 * set once in the constructor and only read afterwards, and any of them may be null.
 */
package com.eg.ftbl.framework.service.auth.adapter.dto;

import com.eg.ftbl.common.dto.BaseBusinessDto;

/**
 * 账号密码或验证码登录请求
 */
public class UserLoginDto extends BaseBusinessDto {
	private static final long serialVersionUID = 1L;
	private String username; // 用户名
	private String password; // 密码
	private String verifyCode; // 验证码

	public UserLoginDto(String username, String password, String verifyCode) {
		this.username = username;
		this.password = password;
		this.verifyCode = verifyCode;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getVerifyCode() {
		return verifyCode;
	}
}
