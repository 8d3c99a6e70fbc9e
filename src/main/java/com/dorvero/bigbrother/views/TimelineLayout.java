package com.dorvero.bigbrother.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;

/**
 * The channel rows of the timeline search: a label and a status strip (mStatus[ch]) a channel,
 * each row a child of this layout.
 */
public class TimelineLayout extends LinearLayout {
	public static ImageView[] mStatus;

	public TimelineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mStatus = new ImageView[ITX.infoDVRChannel];
		for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(String.format("CH%02d", ch + 1));
			label.setTextColor(Color.WHITE);
			row.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			mStatus[ch] = new ImageView(context);
			mStatus[ch].setScaleType(ImageView.ScaleType.FIT_XY);
			row.addView(mStatus[ch], new LayoutParams(0, 24, 1));
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
