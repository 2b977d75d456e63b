/*
 * Controller base that adds a ready-made ResponseDto built from code "00000", a null second
 * argument and an empty string.
 */
package com.eg.ftbl.framework.service.base.api;

import com.eg.ftbl.common.dto.ResponseDto;
import com.eg.ftbl.framework.service.base.BaseController;

public class BaseApiController  extends BaseController{

    public ResponseDto getDefaultResponseDto(){
        return new ResponseDto("00000", null, "");
    }
}
