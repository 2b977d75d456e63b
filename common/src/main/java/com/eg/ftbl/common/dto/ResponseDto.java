/*
 * Generic serializable envelope holding a code, a data payload and a message. It can be created
 * empty and filled through setters, or filled at once through the three-argument constructor.
 */
package com.eg.ftbl.common.dto;

import java.io.Serializable;

/**
 * 统一响应
 */
public class ResponseDto<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code; // 响应码
	private T data; // 响应数据
	private String message; // 响应消息

	/**
	 * The no-argument constructor lets reflective JSON mappers create an instance before setting
	 * its fields.
	 */
	public ResponseDto() {
	}

	public ResponseDto(String code, T data, String message) {
		this.code = code;
		this.data = data;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
