/*
 * Draws 25 gray vertical lines across the drawable's fixed width, one at each hour from 0 to 24.
 * Lines at hours 0, 6, 12, 18 and 24 span the full height; the rest cover only the lower half.
 */
package com.dorvero.bigbrother.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Hour marks laid over a channel's recording bar: a line every hour, a longer one every six.
 */
public class Timeline extends Drawable {
	private final int width;
	private final int height;
	private final Paint paint = new Paint();

	public Timeline(int width, int height) {
		this.width = width;
		this.height = height;
		paint.setColor(Color.GRAY);
	}

	@Override
	public void draw(Canvas canvas) {
		for (int hour = 0; hour <= 24; hour++) {
			// The float cast comes before the division, so x is not truncated: width 100 puts hour
			// 1 at 99/24 = 4.125. The last line lands on width - 1, inside the bounds.
			float x = (float) (width - 1) * hour / 24;
			canvas.drawLine(x, hour % 6 == 0 ? 0 : height / 2, x, height, paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
