/*
 * Empty serializable base type whose subclasses inherit only Serializable.
 */
package com.eg.ftbl.common.dto;

import java.io.Serializable;

/**
 * 业务DTO基类
 */
public class BaseBusinessDto implements Serializable {
	private static final long serialVersionUID = 1L;
}
