package com.eg.ftbl.common.component.i18n;

import org.springframework.stereotype.Component;

/**
 * 国际化工具，注入到各Controller
 */
@Component
public class I18nUtils {
}
