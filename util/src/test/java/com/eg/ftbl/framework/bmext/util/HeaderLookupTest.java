/*
 * Checks that MemberUtils and SysUserUtils each parse a JSON user from their own request header,
 * and give null when the header is absent or unparsable.
 */
package com.eg.ftbl.framework.bmext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.framework.bmext.model.MemberInfoDto;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class HeaderLookupTest {

	static final String USER = "{\"uuid\":\"u1\",\"courtUuid\":\"c1\"}";

	@Test
	public void memberAndSystemUserComeFromTheirHeaders() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("MemberInfo", USER);
		// Turning each '1' into '2' gives uuid u2 and courtUuid c2, so the distinct values show
		// that each lookup reads only its own header.
		request.addHeader("UserInfo", USER.replace('1', '2'));
		MemberInfoDto member = MemberUtils.getMemberInfo(request);
		User sysUser = SysUserUtils.getUserInfo(request);
		assertEquals("u1", member.getUuid());
		assertEquals("c1", member.getCourtUuid());
		assertEquals("u2", sysUser.getUuid());
		assertEquals("c2", sysUser.getCourtUuid());
	}

	@Test
	public void noHeaderOrOneThatIsNotJsonGivesNull() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertNull(MemberUtils.getMemberInfo(request));
		assertNull(SysUserUtils.getUserInfo(request));
		// Reuses the same request, now with non-JSON values; both lookups must return null rather
		// than throw.
		request.addHeader("MemberInfo", "not json");
		request.addHeader("UserInfo", "not json");
		assertNull(MemberUtils.getMemberInfo(request));
		assertNull(SysUserUtils.getUserInfo(request));
	}
}
