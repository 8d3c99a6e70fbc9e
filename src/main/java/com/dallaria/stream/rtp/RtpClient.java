package com.dallaria.stream.rtp;

/**
 * RTP 수신 클라이언트. 지금은 리스너에게 자신을 알리는 타입으로만 쓰인다.
 */
public class RtpClient {
}
