package com.dallaria.videoview;

/**
 * 체널마다 그려진 프레임 수로 초당 프레임 수를 잰다. 1초가 지날 때마다 새로 계산한다.
 */
public class FpsTracker {
	private long startTime = 0;
	private int count = 0;
	private float fps = 0;

	/** Counts one drawn frame. */
	public void touchFps() {
		long now = System.currentTimeMillis();
		if (startTime == 0) {
			startTime = now;
		}
		count++;
		long elapsed = now - startTime;
		if (elapsed >= 1000) {
			fps = count * 1000f / elapsed;
			count = 0;
			startTime = now;
		}
	}

	public float getFps() {
		return fps;
	}
}
