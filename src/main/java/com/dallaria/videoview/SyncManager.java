/*
 * Paces playback of one channel by returning how many milliseconds to wait before drawing a frame,
 * so frames appear at their recorded spacing scaled by playback speed. The caller sleeps for the
 * result and then resets sysLastTime, so the next delay is measured from when this frame was
 * shown.
 */
package com.dallaria.videoview;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.utils.ByteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncManager {
	private long sysLastTime;
	private long lastFrameTimeStamp;
	private int  lastFrameSubsec;

	private boolean isSyncFirst = true;

	final Logger logger = LoggerFactory.getLogger(getClass());

	public long getSyncTime(BitmapData bmdata) {
		
		long t = 0;
		
		long sysCurrentTime 	   = System.currentTimeMillis();
		// Whole seconds times 1000 plus the sub-second byte in 5 ms steps, e.g. 100 s with
		// sub-second 40 gives 100200 ms.
		long frameCurrentTimeStamp = bmdata.getItxHeader().getTimeStamp()*1000L;
		int  frameCurrentSubsec    = ByteUtils.unsignedByte(bmdata.getItxHeader().getSubSec()) *5;
	
		if (isSyncFirst) {
			t = 0;
			isSyncFirst = false;
		}else{
			
			long sysTimeElapsed   = sysCurrentTime - sysLastTime; 
			long frameTimeElapsed = (frameCurrentTimeStamp + frameCurrentSubsec) - (lastFrameTimeStamp + lastFrameSubsec );
			
			if (!ITX.direction) frameTimeElapsed *=-1;
			
			// e.g. a 3000 ms gap between frames waits at most 1000 ms.
			if (frameTimeElapsed > 1500) frameTimeElapsed = 1000; // 프레임 간격이 너무 크면 1초로 제한
			
			if (ITX.speed > 0 && ITX.speed !=1){
				frameTimeElapsed /= ITX.speed;
			}

			// Example: frames 100 ms apart with 30 ms of wall time already passed give 70; a
			// negative frame gap always yields 0.
			if ( sysTimeElapsed > frameTimeElapsed ) {
				t = 0;
			}else{
				t = frameTimeElapsed -sysTimeElapsed ;
			}
			
			
		}
		ITX.start_time = frameCurrentTimeStamp/1000;
		lastFrameTimeStamp = frameCurrentTimeStamp;
		lastFrameSubsec = frameCurrentSubsec;
		
		if (t <= 0) { 
			t = 0;
			sysLastTime = sysCurrentTime;
		}
		
		return t;
	}
	public long getSysLastTime() {
		return sysLastTime;
	}

	public void setSysLastTime(long sysLastTime) {
		this.sysLastTime = sysLastTime;
	}
	
}
