package com.dorvero.bigbrother.common;

public class Validator {
	public static boolean isBlankOrNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * 10진수 문자열을 정수로 바꾼다. 숫자가 아니면 Integer.MIN_VALUE(알 수 없음)를 돌려준다.
	 */
	public static int stringToInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * A port number typed by the user. More digits than an int holds give Integer.MAX_VALUE, so
	 * the value is reported as out of range.
	 */
	public static int stringToPort(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
