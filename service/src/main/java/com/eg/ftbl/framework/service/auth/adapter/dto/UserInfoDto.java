/*
 * Carries an account UUID and a front-end user type, set through the two-argument constructor or
 * the setters and read through the getters, with no validation.
 */
package com.eg.ftbl.framework.service.auth.adapter.dto;

import com.eg.ftbl.common.dto.BaseBusinessDto;

/**
 * 账号基本信息
 */
public class UserInfoDto extends BaseBusinessDto {
	private static final long serialVersionUID = -1506480625908368276L;
	private String userUuid; // 账户UUID
	private String frontType; // 前端用户类型

	public UserInfoDto() {
	}

	/**
	 * Stores both values exactly as given; nulls are accepted.
	 */
	public UserInfoDto(String userUuid, String frontType) {
		this.userUuid = userUuid;
		this.frontType = frontType;
	}

	/**
	 * @return userUuid
	 */
	public String getUserUuid() {
		return userUuid;
	}

	/**
	 * @param userUuid
	 *            设置 userUuid
	 */
	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

	/**
	 * @return frontType
	 */
	public String getFrontType() {
		return frontType;
	}

	/**
	 * @param frontType
	 *            设置 frontType
	 */
	public void setFrontType(String frontType) {
		this.frontType = frontType;
	}

}
