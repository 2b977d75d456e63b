/*
 * Declares member info as a User subtype that adds no fields of its own, only a serialization
 * version.
 */
package com.eg.ftbl.framework.bmext.model;

import com.eg.ftbl.common.component.auth.model.User;

/**
 * 会员信息，来自请求头MemberInfo
 */
public class MemberInfoDto extends User {
	private static final long serialVersionUID = 1L;
}
