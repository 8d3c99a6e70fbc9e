package com.dallaria.stream;

/**
 * 녹화 영상 재생 수신기. 재생 요청(ITX.play_mode 2, 시작 시각, 방향, 속도)은 화면이 정한다.
 */
public class PlaybackReceiver extends StreamReceiver {
	public PlaybackReceiver(String host, int port) {
		super(host, port);
	}
}
