/*
 * Hosts the connection list layout. In a build whose R.string.full resource equals "lite", it
 * shows a dialog on creation that points the user to the full app. The dialog's OK button looks up
 * the running package in a static map from lite package names to full package names. If there is a
 * match, it opens the store page with a market: URI, falling back to the Play Store web URL. If
 * not, it shows a toast. The connect controller is fetched again on every resume.
 */
package com.galdevo.dvrviewer.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.dorvero.bigbrother.controllers.ConnectController;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.HashMap;
import java.util.Map;

public class ConnectionListActivity extends FragmentActivity {
	private static final int DVR_MAX = 64;
	
	private static final int ACTIVITY_ID_CONNECTION = 1 << 8;
	private Cursor c;
	private long selectedId;
	private Connection conn;
	private ConnectController connCtrl;
	
	int chkPause;
	ActivityManager am;

	/**
	 * Filled once by the static block at class load. Keys are the running app's package names and
	 * values are the package ids used in the store link.
	 */
	private static Map<String, String> packagePair = new HashMap<String, String>();
	
	private Intent intent = new Intent();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String version = getString(R.string.full);
		super.onCreate(savedInstanceState);
		// Only the exact string "lite" triggers the dialog. Any other value shows the list with no
		// prompt.
		if (version.equals("lite")) dialogForwardMarket();
		setContentView(R.layout.connection_list);
		
		/*chkPause flag 초기화*/
		chkPause = 0;
		am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The controller is re-fetched each time the activity returns to the foreground.
		connCtrl = ConnectController.getInstance(this);

	}

	@Override
	protected void onPause() {
		Log.d("chkpause", "   " + chkPause);
		if (chkPause == 0) {
		}
		super.onPause();
	}
	
	 @Override
	 public void onBackPressed() {
		 chkPause = 0;
		 super.onBackPressed();
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null for any package not in the map. The OK handler treats null as "no full version"
	 * and shows a toast.
	 */
	public static String getFullPackageName(String pkg)
	{
        return packagePair.get(pkg);
	}
	
	private void dialogForwardMarket()
	{
	    AlertDialog.Builder ab = new AlertDialog.Builder( this );
	    String template = getString(R.string.deprecated_market);
	    String replacement = getString(R.string.app_name);

	    // Every "{APP}" placeholder in the template is replaced with the app's display name.
	    String deprecated_message = template.replace("{APP}",replacement);

	    ab.setMessage( deprecated_message );
	    ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    @Override
	      public void onClick(DialogInterface dialog, int which) {
	    	
	    	String packageName = getApplicationContext().getPackageName();
	    	String fullPackageName = getFullPackageName(packageName);

	        // A lookup miss skips both store intents and goes straight to the toast.
	        if (fullPackageName != null){
	        try {
	          startActivity(new Intent(Intent.ACTION_VIEW, Uri
	              .parse("market://details?id=" + fullPackageName)));
	        } catch (ActivityNotFoundException anfe) {
	          startActivity(new Intent(
	              Intent.ACTION_VIEW,
	              Uri.parse("http://play.google.com/store/apps/details?id="
	                  + fullPackageName)));
	        }
	        }else{
	        	 Toast.makeText(getApplicationContext(), "Cannot find appropriate application",
	        			 Toast.LENGTH_LONG).show();
	        }
	      
	      }
	    });
	    // Cancel does nothing beyond the dialog's own dismissal.
	    ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    	}
	      });
	    ab.show();
	}
	
	static {
		// Several lite package names can map to one full package, as the first two entries do.
		packagePair.put("com.galdevo.smartviewer.alpha", "com.galdevo.smartviewer.full.activities");
		packagePair.put("com.galdevo.smartviewer.light.activities", "com.galdevo.smartviewer.full.activities");
		packagePair.put("com.cbc.smartviewer.light.activities", "com.cbc.smartviewer.full.activities");
		packagePair.put("com.ecctv.smartviewer.light.activities", "com.ecctv.smartviewer.full.activities");
		packagePair.put("com.honeywell.mobileview.lite.activities", "com.honeywell.mobileview.full.activities");
		packagePair.put("com.lorex.smartviewer.light.activities", "com.lorex.smartviewer.activities");
		packagePair.put("com.uriel.smartviewer.light.activities", "com.uriel.smartviewer.activities");
		packagePair.put("com.videcon.smartviewer.light.activities", "com.videcon.smartviewer.activities");
		packagePair.put("com.vitek.v1.smartviewer.light.activities", "com.vitek.v1.smartviewer.activities");
	}
}
