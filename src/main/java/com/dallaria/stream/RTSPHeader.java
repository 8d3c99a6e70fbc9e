/*
 * Splits the four bytes at the start of each interleaved frame into a delimiter, a channel and a
 * payload length.
 */
package com.dallaria.stream;

import com.dallaria.utils.ByteUtils;

/**
 * RTSP interleave 헤더 4바이트: '$', 채널, 16비트 big-endian 길이.
 * 텍스트 응답이 오면 앞의 4바이트("RTSP")가 그대로 담긴다.
 */
public class RTSPHeader {
	private byte delimiter;
	private byte channelId;
	private int payloadLen;

	public static RTSPHeader getRTSPHeader(byte[] buf) {
		RTSPHeader h = new RTSPHeader();
		h.delimiter = buf[0];
		h.channelId = buf[1];
		// The length is big-endian and unsigned: bytes 0x01 0x2C give 300, and the range is 0 to
		// 65535.
		h.payloadLen = ByteUtils.unsignedByte(buf[2]) << 8 | ByteUtils.unsignedByte(buf[3]);
		return h;
	}

	/**
	 * Any value other than '$' means the four bytes began a text reply.
	 */
	public byte getDelimiter() {
		return delimiter;
	}

	public byte getChannelId() {
		return channelId;
	}

	public int getPayloadLen() {
		return payloadLen;
	}

	@Override
	public String toString() {
		return "RTSPHeader [delimiter=" + ByteUtils.toHexString(delimiter) + ", channelId=" + channelId
				+ ", payloadLen=" + payloadLen + "]";
	}
}
