/*
 * Reads the "MemberInfo" request header as JSON and turns it into a MemberInfoDto, giving null
 * rather than throwing when the header is absent or cannot be parsed.
 */
package com.eg.ftbl.framework.bmext.util;

import com.alibaba.fastjson.JSON;
import com.eg.ftbl.framework.bmext.model.MemberInfoDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemberUtils {
	protected static final Logger logger = LoggerFactory.getLogger(MemberUtils.class);

	static public MemberInfoDto getMemberInfo(HttpServletRequest request) {
		MemberInfoDto memberInfoDto = null;
		try {
			String memberInfoJson = request.getHeader("MemberInfo");
			// A missing, empty or whitespace-only header skips parsing, so the result stays null.
			if (StringUtils.isNotBlank(memberInfoJson)) {
				memberInfoDto = JSON.parseObject(memberInfoJson, MemberInfoDto.class);
			}
		} catch (Exception e) {
			logger.error("cannot get member info from http request header({}), error: {}", "MemberInfo", e);
		}
		
		return memberInfoDto;
	}
}
