/*
 * Request body for looking up a user's authorization by WeChat unionId and phone number. Both
 * values are fixed in the constructor, and the class has no setters.
 */
package com.eg.ftbl.framework.service.auth.adapter.dto;

import com.eg.ftbl.common.dto.BaseBusinessDto;

/**
 * 查询用户授权请求
 */
public class UserAuthDto extends BaseBusinessDto {
	private static final long serialVersionUID = 1L;
	private String unionId; // 微信unionId
	private String phone; // 手机号

	public UserAuthDto(String unionId, String phone) {
		this.unionId = unionId;
		this.phone = phone;
	}

	public String getUnionId() {
		return unionId;
	}

	public String getPhone() {
		return phone;
	}
}
