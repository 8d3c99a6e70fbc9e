/*
 * Seeds the connection database, runs Intro under Robolectric until it starts its next activity,
 * and builds ConnectionListActivity from that intent. It prints the screen title and rows and
 * writes the decor view as a PNG. It asserts nothing, so trouble shows only as an exception.
 */
package com.galdevo.dvrviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdevo.dvrviewer.activities.ConnectionListActivity;
import com.galdevo.dvrviewer.activities.Intro;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start example: the phone's part. It stores the recorder stand-in started beside it
 * (-Ddvr.http, -Ddvr.rtsp), launches Intro, lets the fade end, follows it into the connection list,
 * prints what the screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		// The ports come from the dvr.http and dvr.rtsp system properties, falling back to 8080
		// and 8554 when unset.
		db.addConnection("DVR stand-in", "127.0.0.1", Integer.getInteger("dvr.http", 8080), Integer.getInteger("dvr.rtsp", 8554), "admin", "1234");
		db.close();

		Activity intro = Robolectric.buildActivity(Intro.class).setup().get();
		// Advances the main looper by two seconds so Intro's delayed work runs and it starts the
		// next activity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		System.out.println("Intro opened " + next.getComponent().getShortClassName());

		// Building the list from Intro's own intent runs it with whatever extras Intro passed.
		Activity list = Robolectric.buildActivity(ConnectionListActivity.class, next).setup().get();
		ListAdapter rows = ((ListView) list.findViewById(R.id.connListFragment)).getAdapter();
		System.out.println("Screen: " + list.getTitle() + ", " + rows.getCount() + " recorder(s):");
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row view is cast to TextView, so the adapter's rows must be plain text views.
			System.out.println("  " + ((android.widget.TextView) rows.getView(i, null, null)).getText());
		}

		View screen = list.getWindow().getDecorView();
		// The decor view's size after setup sizes the bitmap; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream doesn't create the
		// target directory.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
