package com.dallaria.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvero.bigbrother.common.ITX;

/**
 * 영상 화면. 생성할 때 VideoDrawer 를 만들어 두고, 화면(surface)이 준비되면 그 크기를
 * ITX.newWidth/newHeight 에 두고 drawer 를 돌린다. 화면이 없어지면 drawer 를 멈춘다.
 */
public class VideoPlayView extends SurfaceView implements SurfaceHolder.Callback {
	private VideoDrawer drawer;
	private boolean drawStarted = false;

	public VideoPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawer = new VideoDrawer(context);
		getHolder().addCallback(this);
	}

	public VideoDrawer getDrawer() {
		return drawer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/** The drawer's thread starts once; later changes only hand it the holder again. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		ITX.newWidth = width;
		ITX.newHeight = height;
		drawer.setDisplay(holder);
		if (!drawStarted) {
			drawStarted = true;
			drawer.startDraw();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		drawer.setRunning(false);
	}
}
