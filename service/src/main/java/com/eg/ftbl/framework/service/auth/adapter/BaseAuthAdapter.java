/*
 * Base for clients of an authentication service. Subclasses supply the context path and the user
 * lookups, and send their request bodies through post, which POSTs them as JSON and returns the
 * parsed ResponseDto of User. setServiceUrl replaces the configured address, and a token given to
 * setAuthorization is sent on every later post of the same instance.
 */
package com.eg.ftbl.framework.service.auth.adapter;

import com.eg.ftbl.common.component.auth.exception.AuthException;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.dto.ResponseDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * 认证服务适配器基类：以JSON向认证服务POST请求，返回其中的用户
 */
public abstract class BaseAuthAdapter {

	@Value("${auth.service-url:}")
	private String serviceUrl;

	@Value("${auth.find-user-auth-uri:/api/account/findUserAuth}")
	private String findUserAuthUri;

	private String authorization;

	private RestTemplate restTemplate = new RestTemplate();

	public abstract User findUser(String username, String password, String verifyCode) throws AuthException;

	public abstract User findUser(String username, String password) throws AuthException;

	public abstract User findUserAuth(String unionId, String phone, String token) throws AuthException;

	public abstract String getContextPath() throws AuthException;

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public void setAuthorization(String token) {
		this.authorization = token;
	}

	public String getFindUserAuthUri() {
		return findUserAuthUri;
	}

	protected ResponseDto<User> post(String uri, Object body) throws AuthException {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		// A blank or unset token sends no Authorization header.
		if (StringUtils.isNotBlank(authorization)) {
			headers.set(HttpHeaders.AUTHORIZATION, authorization);
		}
		String url = serviceUrl + getContextPath() + uri;
		try {
			return restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers),
					new ParameterizedTypeReference<ResponseDto<User>>() {
					}).getBody();
		} catch (Exception e) {
			// Any failure of the call becomes an AuthException that names the URL, such as a
			// refused connection, an error status or an empty serviceUrl that leaves no host.
			throw new AuthException("call auth service failed: " + url, e);
		}
	}
}
