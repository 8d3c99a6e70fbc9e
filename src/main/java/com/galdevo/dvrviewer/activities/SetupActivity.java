/*
 * Shows a DVR server's camera setup page in a WebView, logging in with the user id and password of
 * the Connection passed in the launching intent under the "conn" extra. onResume builds the page
 * URL, wires the two title buttons and starts a background Timer that keeps checking the user's
 * setup authority. An authentication failure goes to mHandler on the main thread, which shows a
 * managed dialog whose Ok button moves to another screen. The chkPause flag is shared between
 * those buttons and onPause: leaving through a button sets it to 1, and any other pause restarts
 * the app package.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SetupActivity extends Activity {
	
	private ImageView btnLiveView;
	private ImageView btnRefresh;
	ActivityManager am;
	/**
	 * Reset to 0 in each onResume and read in onPause, so every button that leaves the screen must
	 * set it before calling startActivity.
	 */
	int chkPause;
	
	private WebView mWebView;	//webview
	
	/**
	 * These negative ids serve both as Handler message codes and as showDialog ids, so one value
	 * names each dialog along the whole path.
	 */
	private static final int PERMISSION_DIALOG = -4;
	private static final int DISCONNECT_DIALOG = -5;
	/**
	 * Created once per activity; after cancel() in onPause this Timer accepts no new tasks.
	 */
	Timer timer = new Timer();
	
	ConnectController connCtrl;
	MyTimeZoneManager mytzman;
	Connection conn;
	public Context app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    app = this;
	    
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setContentView(R.layout.setup);
	    
	    // The launching intent must carry a "conn" extra; with no extras at all getExtras()
	    // returns null and this line throws.
	    conn = getIntent().getExtras().getParcelable("conn");
	    mytzman = ITX.mytzman;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		connCtrl = ConnectController.getInstance(this);
		// Polling starts before the views are looked up; the first check runs 500 ms later on the
		// Timer's own thread.
		checkUserAuthority();
		
		btnLiveView = ((ImageView) findViewById(R.id.title_btn_liveview));
		btnRefresh = ((ImageView)findViewById(R.id.title_btn_refresh));
		
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		chkPause = 0;
		
		btnLiveView.setOnClickListener(clickListener);
		btnRefresh.setOnClickListener(clickListener);
		
		String url;
		// Pattern.matches must match the whole string, so the leading and trailing .* make this a
		// test for "IPX" anywhere in the model name; such models open the camera title page, and
		// all others open the camera page.
		if (Pattern.matches(".*IPX.*", ITX.modelName)) {
			url = "http://" + conn.getHost()+":"+conn.getHttpPort() + "/html/setup_cam_title.htm?no_frame";
		} else {
			url = "http://" + conn.getHost()+":"+conn.getHttpPort() + "/html/setup_cam_cam.htm?no_frame";
		}
		String realm = "SmartView";
		
		mWebView = (WebView) findViewById(R.id.setup_webview);
		mWebView.setWebChromeClient(new SetupWebChromeClient());
		mWebView.setWebViewClient(new SetupWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Stores the credentials for this exact URL and realm; onReceivedHttpAuthRequest below
		// also answers challenges from the same host.
		mWebView.setHttpAuthUsernamePassword(url, realm, conn.getUserId(),conn.getUserPw());
	    mWebView.loadUrl(url);
	    
	    mWebView.getSettings().setBuiltInZoomControls(true);
	    mWebView.getSettings().setSupportZoom(true);
	}


	@Override
	protected void onPause() {
		// Stops further authority checks before the screen finishes.
		timer.cancel();
		if (chkPause == 0) {
			// Reached only when the pause did not come from one of this screen's own navigation
			// paths.
			am.restartPackage(getPackageName());
		}
		// Every pause ends the activity, so coming back to setup always goes through onCreate
		// again with a fresh intent.
		this.finish();
		super.onPause();
	}
	
	private void checkUserAuthority() {
    	//Polls the server every 10 seconds; if the user authority settings were changed
    	//by the administrator, stops polling and shows the permission dialog.
    	
    	TimerTask tTask = new TimerTask() {
    		int returnValue = 0;
    		
    		@Override
    		public void run() {
    			returnValue = connCtrl.checkConnection(conn, ConnectController.SETUP_AUTHORITY);
    			// Only AUTHENTICATION_ERR stops the timer; any other failure code is ignored, and
    			// the next check runs 10 s later.
    			if (returnValue != ConnectController.SUCCESS_TO_CONNECT) {
    				switch (returnValue) {
    				case ConnectController.AUTHENTICATION_ERR:
    					timer.cancel();
    					// run() executes on the Timer's thread, so the dialog is requested through
    					// mHandler, which was created on the main thread along with the activity.
    					mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DIALOG));
    					break;
    				default:
    					break;
    				}
    			}
    		}
    	};
    	
    	// The first check runs after 500 ms, then every 10000 ms until the timer is cancelled.
    	timer.schedule(tTask, 500, 10000);
    }
    
    private class SetupWebChromeClient extends WebChromeClient {
    	/**
    	 * Returning true tells WebView that the alert is handled here; the page's script stays
    	 * blocked until result.confirm() runs, which is why the dialog cannot be cancelled and
    	 * offers only OK.
    	 */
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		new AlertDialog.Builder(app)
	    		.setTitle("Setup")
	    		.setMessage(message)
	    		.setPositiveButton(android.R.string.ok,
	    				new AlertDialog.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					result.confirm();
		    				}
	    		})
	    		.setCancelable(false)
	    		.create()
	    		.show();
    		return true;
    	}
    }
    
    private class SetupWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		@Override
	    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm){
			// Credentials are sent only to the configured host, compared case-insensitively; a
			// challenge from any other host gets the default handling.
			if (host != null && conn.getHost() != null && host.equalsIgnoreCase(conn.getHost())) {
				handler.proceed(conn.getUserId(), conn.getUserPw());
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v.getId() == R.id.title_btn_liveview) {
				// Set before startActivity so that onPause, which the new activity triggers, skips
				// the package restart.
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(),LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else if(v.getId() == R.id.title_btn_refresh){
				// Reloads whatever page the WebView now shows, which is not necessarily the
				// starting URL.
				mWebView.reload();
			}
		}
	};
	    
	/**
	 * Created on the main thread as a field, so messages posted from the Timer thread are handled
	 * there; unknown codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DISCONNECT_DIALOG:
				showDialog(DISCONNECT_DIALOG);
				break;
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			default:
				break;
			}
		}
	};
    
    @Override
    protected Dialog onCreateDialog(int id) {
     Dialog dialog;
     switch(id) {
		case DISCONNECT_DIALOG:
		    dialog = displayAlertDialog(this, "Connection lost", 
		    		"Unable to connect to the server at this time.\nPlease try again in a little while.");
			break;
	    case PERMISSION_DIALOG:
	    	dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");	    		
	    	break;
		default:
		     dialog = null;
		     break;
     }
     return dialog;
    }
    
    /** Builds an alert whose Ok button leaves this screen for the connection list or the live view */
	public Dialog displayAlertDialog (Context context,  String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Marks the exit as deliberate before the next screen pauses this one; with no
				// loginGroup the user returns to the connection list, otherwise to live view for
				// this same connection.
				chkPause = 1;
				Intent intent = new Intent();
				if (ITX.loginGroup == null) {
					intent.setClass(getBaseContext(), ConnectionListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent.setClass(getBaseContext(),LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				startActivity(intent);
				finish();
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}
}
