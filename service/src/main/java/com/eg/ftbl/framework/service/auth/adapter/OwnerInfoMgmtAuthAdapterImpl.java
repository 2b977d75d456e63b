/*
 * Looks up users by posting request DTOs through the inherited post helper and returning the data
 * from the ResponseDto. The two-argument findUser calls the three-argument one with no verify
 * code. Before that post, a non-empty configured URL is passed to setServiceUrl. findUserAuth
 * skips that step and calls setAuthorization with the given token first.
 */
package com.eg.ftbl.framework.service.auth.adapter;

import com.eg.ftbl.common.component.auth.exception.AuthException;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.dto.ResponseDto;
import com.eg.ftbl.framework.service.auth.adapter.dto.UserAuthDto;
import com.eg.ftbl.framework.service.auth.adapter.dto.UserLoginDto;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class OwnerInfoMgmtAuthAdapterImpl extends BaseAuthAdapter{

	protected final Logger logger = LoggerFactory.getLogger(OwnerInfoMgmtAuthAdapterImpl.class);
	
	/**
	 * Path for the credential lookup, relative to the service URL; the
	 * login-by-password-or-verify-code endpoint is used when the property is unset.
	 */
	@Value("${auth.ownermgnt.service-uri:/api/account/loginByPasswordOrVerifycode}")
	private String authUri;
    /**
     * Empty by default; findUser then leaves the inherited service URL unchanged.
     */
    @Value("${config.auth.ownermgnt.url:}")
    private String ownermgntUrl;
    
	@Value("${spring.application.name}")
	private String appName;
	
	@Override
	public User findUser(String username, String password, String verifyCode) throws AuthException {
		UserLoginDto userDto = new UserLoginDto(username,password,verifyCode);
		if(!StringUtils.isEmpty(ownermgntUrl)){
			super.setServiceUrl(ownermgntUrl);
		}
		ResponseDto<User> res = post(authUri,userDto);
		User user = res.getData();
		// Only a non-null user is patched; a null data payload is returned as null.
		if(user != null && user.getCourtUuid() == null){
			//如果没有courtUuid，补上一个默认的
			user.setCourtUuid("00000000000000000000000000000000");
		}
		return user;
	}
	
	@Override
	public String getContextPath() {
		// Fixed value, independent of any configured property.
		return "/egc-ownerinfomgmtcomponent";
	}

	@Override
	public User findUser(String username, String password) throws AuthException {
		// A null verify code goes into UserLoginDto, so only username and password carry values.
		return findUser(username,password,null);
	}
	
	@Override
    public User findUserAuth(String unionId, String phone, String token) throws AuthException {
        UserAuthDto userAuthDto = new UserAuthDto(unionId,phone);
        // Sets the token before posting, and applies no URL override, unlike findUser.
        setAuthorization(token);
        ResponseDto<User> res = post(getFindUserAuthUri(),userAuthDto);
        return res.getData();
    }
}
