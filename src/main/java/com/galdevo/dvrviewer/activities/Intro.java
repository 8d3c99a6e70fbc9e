/*
 * Shows a splash image that fades in over 1.5 seconds and, when the fade ends, opens the
 * connection list. It prefers a class named ConnectionListActivity in the running package and
 * falls back to the one beside this class. onCreate runs Initiator setup, onResume runs the
 * animation, and onPause finishes the splash.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galdevo.dvrviewer.Initiator;
import com.galdevo.dvrviewer.R;

public class Intro extends Activity {
	/**
	 * Simple class name joined to the runtime package name for the reflective lookup.
	 */
	private static final String nextActivity = "ConnectionListActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Initiator.init(getApplication());

		setContentView(R.layout.intro);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			ImageView imageView = (ImageView) findViewById(R.id.intro);
			imageView.setImageResource(R.drawable.intro);

			Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			ani.setDuration(1500);
			imageView.startAnimation(ani);

			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					Intent intent = new Intent();
					String packageName = getApplicationContext().getPackageName();

					// Prefer a package-specific list activity, fall back to the default one
					try {
						// When the app's package holds no such class, this throws and the catch
						// opens the bundled ConnectionListActivity instead.
						Class<?> cl = Class.forName(packageName+ "." + nextActivity);
						intent.setClass(Intro.this, cl);
						Intro.this.startActivity(intent);
					} catch (ClassNotFoundException e) {
						Log.i("Intro", "Class Not Found " + packageName+".ConnectionListActivity");
						intent.setClass(Intro.this, ConnectionListActivity.class);
						Intro.this.startActivity(intent);
					}
				}
			});
			
		}catch(Exception e) {
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause removes the splash once the next screen covers it, so Back does not
		// return to it.
		finish();
	}	
}
