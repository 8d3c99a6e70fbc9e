/*
 * Parses the fixed 12-byte RTP header at the start of a buffer into its fields.
 */
package com.dallaria.stream;

/**
 * 12바이트 RTP 헤더 (big-endian).
 */
public class RTPHeader {
	private int version;
	private boolean marker;
	private int payloadType;
	private int sequenceNum;
	private long timeStamp;
	private long ssrc;

	/**
	 * Reads bytes 0 to 11 only, so the buffer must hold at least 12 bytes; each byte is masked
	 * with 0xFF before shifting so its sign bit does not spread.
	 */
	public static RTPHeader getRTPHeader(byte[] buf) {
		RTPHeader h = new RTPHeader();
		h.version = (buf[0] & 0xC0) >> 6;
		h.marker = (buf[1] & 0x80) != 0;
		h.payloadType = buf[1] & 0x7F;
		h.sequenceNum = (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF);
		// Long arithmetic keeps the 32-bit values unsigned: bytes 80 00 00 01 give 2147483649, not
		// a negative int.
		h.timeStamp = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
		h.ssrc = ((buf[8] & 0xFFL) << 24) | ((buf[9] & 0xFF) << 16) | ((buf[10] & 0xFF) << 8) | (buf[11] & 0xFF);
		return h;
	}

	public boolean isMarker() {
		return marker;
	}

	public int getSequenceNum() {
		return sequenceNum;
	}

	@Override
	public String toString() {
		return "RTPHeader [version=" + version + ", marker=" + marker + ", payloadType=" + payloadType
				+ ", sequenceNum=" + sequenceNum + ", timeStamp=" + timeStamp + ", ssrc=" + ssrc + "]";
	}
}
