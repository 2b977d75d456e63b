/*
 * Serializable holder of a user's UUID and court UUID, with plain getters and setters that accept
 * any value, including null.
 */
package com.eg.ftbl.common.component.auth.model;

import java.io.Serializable;

/**
 * 登录用户
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private String uuid; // 用户UUID
	private String courtUuid; // 法院UUID

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCourtUuid() {
		return courtUuid;
	}

	public void setCourtUuid(String courtUuid) {
		this.courtUuid = courtUuid;
	}
}
