package com.dallaria.utils;

public class ByteUtils {
	public static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	/** 두 자리 16진수 문자열. */
	public static String toHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** little-endian 4바이트 정수. */
	public static int toLInt(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8 | (buf[offset + 2] & 0xFF) << 16
				| (buf[offset + 3] & 0xFF) << 24;
	}

	/** little-endian 4바이트 부호 없는 정수. */
	public static long toLLong(byte[] buf, int offset) {
		return toLInt(buf, offset) & 0xFFFFFFFFL;
	}
}
