/*
 * Turns the JSON text in the "UserInfo" request header into a SysUserInfoDto, returning null when
 * the header is blank or unparsable.
 */
package com.eg.ftbl.framework.bmext.util;

import com.alibaba.fastjson.JSON;
import com.eg.ftbl.common.component.auth.model.SysUserInfoDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysUserUtils {
	protected static final Logger logger = LoggerFactory.getLogger(SysUserUtils.class);

	static public SysUserInfoDto getUserInfo(HttpServletRequest request) {
		SysUserInfoDto userInfoDto = null;
		try {
			String userInfoJson = request.getHeader("UserInfo");
			if (StringUtils.isNotBlank(userInfoJson)) {
				userInfoDto = JSON.parseObject(userInfoJson, SysUserInfoDto.class);
			}
		} catch (Exception e) {
			logger.error("cannot get user info from http request header({}), error: {}", "UserInfo", e);
		}
		
		return userInfoDto;
	}
}
