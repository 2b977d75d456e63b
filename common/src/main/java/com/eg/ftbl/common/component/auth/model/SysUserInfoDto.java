/*
 * Subtype of User that adds no fields of its own.
 */
package com.eg.ftbl.common.component.auth.model;

/**
 * 系统用户信息，来自请求头UserInfo
 */
public class SysUserInfoDto extends User {
	private static final long serialVersionUID = 1L;
}
