package com.dallaria.stream.rtp;

/**
 * RtpClient 가 받은 RTP 패킷과 오류를 받는다.
 */
public interface RtpClientListener {
	void RTPPacketReceived(RtpClient client, byte[] header, int headerLength, byte[] frame, int frameLength,
			Object transportHandle, int loss);

	void generalError(RtpClient client, Throwable t);
}
