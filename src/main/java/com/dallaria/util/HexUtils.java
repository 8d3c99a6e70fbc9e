package com.dallaria.util;

import com.dallaria.utils.ByteUtils;

public class HexUtils {
	/** 앞의 count 바이트를 16진수로 (배열이 짧으면 그 길이까지). */
	public static String toHexString(byte[] data, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.min(count, data.length); i++) {
			sb.append(ByteUtils.toHexString(data[i]));
		}
		return sb.toString();
	}
}
