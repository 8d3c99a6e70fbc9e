package com.dallaria.stream;

/**
 * 라이브 영상 수신기. 라이브 요청(ITX.play_mode 1)은 화면이 정한다.
 */
public class LiveReceiver extends StreamReceiver {
	public LiveReceiver(String host, int port) {
		super(host, port);
	}
}
