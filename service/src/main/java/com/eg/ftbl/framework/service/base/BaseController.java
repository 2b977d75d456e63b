/*
 * Base class for controllers that gives each subclass an injected I18nUtils, reachable through the
 * protected field or the getter.
 */
package com.eg.ftbl.framework.service.base;

import com.eg.ftbl.common.component.i18n.I18nUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 统一的父类 需要注入的 所有对象
 *
 */
public class BaseController {

    @Autowired
    protected I18nUtils i18nUtils;
    
    public I18nUtils getI18nUtils(){
    	return this.i18nUtils;
    }
}
