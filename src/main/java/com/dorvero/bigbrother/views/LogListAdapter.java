/*
 * Turns a list of LogItem objects into list rows. It reuses a recycled row when one is given and
 * otherwise inflates the layout passed to the constructor, then fills four TextViews from the item
 * at that position.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvero.bigbrother.common.LogItem;
import com.galdevo.dvrviewer.R;

import java.util.List;

/**
 * Rows of the event-log list: number, channel, date and time, text.
 */
public class LogListAdapter extends ArrayAdapter<LogItem> {
	private final int resource;

	public LogListAdapter(Context context, int resource, List<LogItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row skips inflation; the layout must contain all four ids, or findViewById
		// returns null and setText throws.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		LogItem item = getItem(position);
		((TextView) row.findViewById(R.id.log_view_log_no)).setText(String.valueOf(item.getNo()));
		((TextView) row.findViewById(R.id.log_view_log_ch)).setText(item.getCh() == null ? "-" : item.getCh());
		((TextView) row.findViewById(R.id.log_view_log_datetime)).setText(item.getDateTime());
		((TextView) row.findViewById(R.id.log_view_log_data)).setText(item.getText());
		return row;
	}
}
