package com.dallaria.httpapi;

/**
 * 기기 HTTP API 응답의 공통 부분.
 */
public class NfApiModel {
	public String return_code;
}
