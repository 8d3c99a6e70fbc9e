/*
 * Holds one received frame in three separately set parts: the ITX codec header, the RTP header and
 * the payload bytes. Tests build one field by field and put it on the decoder's input queue.
 */
package com.dorvero.bigbrother.header;

import com.dallaria.stream.ITXCodecHeader;
import com.dallaria.stream.RTPHeader;

/**
 * 수신한 한 프레임: ITX 코덱 헤더, RTP 헤더, 페이로드.
 */
public class ITXRTPData {
	private ITXCodecHeader header;
	private RTPHeader rtpHeader;
	private byte[] payload;

	public ITXCodecHeader getHeader() {
		return header;
	}

	public void setHeader(ITXCodecHeader header) {
		this.header = header;
	}

	public RTPHeader getRtpHeader() {
		return rtpHeader;
	}

	public void setRtpHeader(RTPHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
