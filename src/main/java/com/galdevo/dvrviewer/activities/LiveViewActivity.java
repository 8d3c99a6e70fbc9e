/*
 * Live video screen for a recorder, built in a full or a lite form chosen by the value of the
 * R.string.full resource, which picks both the layout and the controls that get wired. A single
 * click listener handles every control: channel buttons update the shared ITX fields (view count,
 * first channel, frame limit) and then call doPlay, while PTZ buttons fill in one reused
 * NfApiPtzRequest and add it to the request queue. If an http PTZ call fails with no connection,
 * it is rebuilt for https and queued once more. isPtzMode together with the base class's
 * showControlPanel decides which panel the menu key and showHideControls reveal. In the lite form
 * the PTZ views are never looked up, so those fields stay null.
 */
package com.galdevo.dvrviewer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.LiveController;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiPtzRequest;
import com.dallaria.stream.StreamReceiver;
import com.dallaria.videoview.OnImageSaveListener;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;

import java.net.MalformedURLException;

public class LiveViewActivity extends VideoPlayBaseActivity  
										   implements GestureDetector.OnGestureListener, StreamReceiver.ReceiverListener 
{

	protected final int playMode=1;
	View title;
	View btnBack;
	View btnCapture;
	ArrayAdapter<CharSequence> adapterSpnPositionStepItem;
	Spinner spnPositionStep;
	/**
	 * True while the PTZ panel is the active control panel. The PTZ button sets it; the back
	 * button and the NO_PTZ_AUTH dialog clear it; the menu toggle and showHideControls read it.
	 */
	private boolean isPtzMode = false;
	
	View liveViewPtzController;
	View liveViewController;
	View btn1ch;
	View btn4ch;
	View btn16ch;
	View btnPtz;
	
	View mDisconnect;
	
	View mLogview;
	View mSearch;
	View mSetup;

	//**************** Controller Button *****************//
	View ctrlUp;
	View ctrlLeft;
	View ctrlRight;
	View ctrlDown;
	
	View zoomIn;
	View zoomOut;
	
	View ctrlCenter;
	
	View focusNear;
	View focusFar;
	
	View focusAuto;
	View focusDefault;
	
	LiveController liveCtrl = new LiveController();
	
	/**
	 * Step size sent with every move, zoom and focus command. The spinner sets it to position + 1,
	 * so its first item gives 1.
	 */
	int positionStep = 1; //default position step
	/**
	 * One request object is reused for every PTZ command and is replaced by an https copy when a
	 * retry happens.
	 */
	NfApiPtzRequest ptzRequest;
	
	
	/**
	 * onCreate
	 * @param savedInstanceState
	 * @return void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the title bar and keeps the screen on while live video is showing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * onResume
	 * @return void
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// Rebuilt on every resume with the http scheme, the host and port from conn, and the
			// shared success and error listeners.
			ptzRequest = new NfApiPtzRequest(Request.Method.POST, "http", conn.getHost(), conn.getHttpPort(), ptzListener, ptzErrorListener);
			ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			
			// Volley tags let the queue match requests to this activity by tag.
			ptzRequest.setTag(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// hide auto / default focus buttons for non-IPX models
		try{
			// Runs only when the model string lacks "IPX". The try block logs any exception here
			// instead of letting resume fail.
			if(ITX.infoModel.indexOf("IPX") < 0)
			{	
				focusAuto.setVisibility(View.GONE);
				focusDefault.setVisibility(View.GONE);
			}
		}catch(Exception e)
		{
			Log.e("LIVEOVERLAY",e.toString());
		}
		
	}

	@Override
	protected boolean checkUserAuthority() {
		// Opening this screen requires the remote authority.
		return super.checkUserAuthority(NfAuthChecker.REMOTE_AUTHORITY);
	}

	/* (non-Javadoc)
	 * @see com.galdevo.dvrviewer.activities.VideoPlayBaseActivity#setLayout()
	 */
	@Override
	protected void setLayout() {
		// A value other than "full" or "lite" sets no content view, and the lookups below then
		// find no views.
		if (getString(R.string.full).equals("full")) {
			setContentView(R.layout.live_view_overlay_surface);
		} else if (getString(R.string.full).equals("lite")) {
			setContentView(R.layout.live_view_lite_overlay_surface);
		}
		// mVideoView and progressbar belong to the base class and are assigned here from whichever
		// layout was set.
		mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}

	/* (non-Javadoc)
	 * @see com.galdevo.dvrviewer.activities.VideoPlayBaseActivity#initControlItems()
	 */
	@Override
	protected void initControlItems() {
		if (getString(R.string.full).equals("full")) {
			liveViewController = findViewById(R.id.live_view_controller);
			btnPtz = findViewById(R.id.live_view_ptz);
			btnPtz.setOnClickListener(itemClickListener);
			btn1ch = findViewById(R.id.live_view_1ch);
			btn1ch.setOnClickListener(itemClickListener);
			btn4ch = findViewById(R.id.live_view_4ch);
			btn4ch.setOnClickListener(itemClickListener);
			// Multi-channel buttons are hidden when the recorder has too few channels. For
			// example, a 2-channel unit hides both the 4ch and the 16ch buttons.
			if (ITX.infoDVRChannel<4) {
				btn4ch.setVisibility(View.GONE);		
			}
			btn16ch = findViewById(R.id.live_view_16ch);
			btn16ch.setOnClickListener(itemClickListener);
			if (ITX.infoDVRChannel<16) {
				btn16ch.setVisibility(View.GONE);
			}
			mDisconnect = findViewById(R.id.live_view_disconnect);
			mDisconnect.setOnClickListener(itemClickListener);
			mLogview = findViewById(R.id.live_view_logview);
			mLogview.setOnClickListener(itemClickListener);
			mSearch = findViewById(R.id.live_view_search);
			mSearch.setOnClickListener(itemClickListener);
			mSetup = findViewById(R.id.live_view_setup);
			mSetup.setOnClickListener(itemClickListener);
			
			//// PTZ
			liveViewPtzController = findViewById(R.id.live_view_ptz_controller);
			btnBack = findViewById(R.id.title_btn_back);
			btnBack.setOnClickListener(itemClickListener);
			title = findViewById(R.id.title);			
			
			// live stream capture image
			btnCapture = findViewById(R.id.title_btn_capture);
			btnCapture.setOnClickListener(itemClickListener);

			ctrlUp = findViewById(R.id.controller_up);
			ctrlUp.setOnClickListener(itemClickListener);
			ctrlLeft = findViewById(R.id.controller_left);
			ctrlLeft.setOnClickListener(itemClickListener);
			// The center control is looked up but gets no click listener.
			ctrlCenter = findViewById(R.id.controller_center);
			ctrlRight = findViewById(R.id.controller_right);
			ctrlRight.setOnClickListener(itemClickListener);
			ctrlDown = findViewById(R.id.controller_down);
			ctrlDown.setOnClickListener(itemClickListener);
			zoomIn = findViewById(R.id.zoom_in);
			zoomIn.setOnClickListener(itemClickListener);
			zoomOut = findViewById(R.id.zoom_out);
			zoomOut.setOnClickListener(itemClickListener);
			focusFar = findViewById(R.id.focus_far);
			focusFar.setOnClickListener(itemClickListener);
			focusNear = findViewById(R.id.focus_near);
			focusNear.setOnClickListener(itemClickListener);
			
			// focus default / auto
			focusAuto = findViewById(R.id.focus_auto);
			focusAuto.setOnClickListener(itemClickListener);
			focusDefault = findViewById(R.id.focus_default);
			focusDefault.setOnClickListener(itemClickListener);
			
			
			// The spinner items come from a resource array, and a selection feeds positionStep
			// through itemSelectedListener.
			spnPositionStep = (Spinner) findViewById(R.id.ptz_spn_position_step);
			adapterSpnPositionStepItem = ArrayAdapter.createFromResource(this,
					R.array.ptz_position_step_item, R.layout.ptz_positionstep_spinner_textlayout);
			adapterSpnPositionStepItem
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnPositionStep.setAdapter(adapterSpnPositionStepItem);
			spnPositionStep.setOnItemSelectedListener(itemSelectedListener);
			
		} else if (getString(R.string.full).equals("lite")) {
			// The lite panel has only the 1ch, 4ch and disconnect buttons; no PTZ, search, log or
			// setup views are wired.
			liveViewController = findViewById(R.id.live_view_lite_controller);
			btn1ch = findViewById(R.id.live_view_1ch);
			btn1ch.setOnClickListener(itemClickListener);
			btn4ch = findViewById(R.id.live_view_4ch);
			btn4ch.setOnClickListener(itemClickListener);
			mDisconnect = findViewById(R.id.live_view_disconnect);
			mDisconnect.setOnClickListener(itemClickListener);
		}

	}

		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// While the progress bar shows, the menu key does nothing. Returning false keeps the
		// options menu from appearing, so the key only toggles panels.
		if (progressbar.isShown())
			return false;
		
		// toggle control panel visibility
		showControlPanel = !showControlPanel;
		if (showControlPanel) {
			if (isPtzMode){
				if (getString(R.string.full).equals("full")) {
					liveViewPtzController.setVisibility(View.VISIBLE);
				}
			}
			else {
				// The menu key opens the PTZ panel only in PTZ mode on the full layout; otherwise
				// it opens the channel panel.
				liveViewController.setVisibility(View.VISIBLE);
			}
		} else {
			// Control panel is invisible
			
			liveViewController.setVisibility(View.GONE);
			if (getString(R.string.full).equals("full")) {
				liveViewPtzController.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class gets the first chance to build the dialog; only when it returns null is
		// NO_PTZ_AUTH handled here.
		Dialog dlg = super.onCreateDialog(id);
		if (dlg == null) {
			switch (id) {
			case NO_PTZ_AUTH: // authority changed
				AlertDialog.Builder builder = new AlertDialog.Builder(LiveViewActivity.this);
				builder.setIcon(R.drawable.alert_dialog_icon);
				builder.setTitle("No permission");
				builder.setMessage("User authority setting has been changed by administrator.");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming leaves PTZ mode and brings back the channel panel.
						// setCancelable(false) makes the user go through this button.
						isPtzMode = false;
						liveViewPtzController.setVisibility(View.GONE);
						liveViewController.setVisibility(View.VISIBLE);
					}
				});	
				builder.setCancelable(false);
				dlg = builder.create();
				break;
			}
		}
		return dlg;
	}
	
	//*****************************************************************************************//
    // * Click Listener
    //*****************************************************************************************//
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Clicks are ignored while the stream is loading, that is, while the progress bar is
			// shown.
			if (progressbar.isShown())
				return;

			if (v.getId() == R.id.live_view_ptz) {				
				// PTZ control permission
				if(nfAuthChecker.hasAuthority(NfAuthChecker.PTZ_AUTHORITY))
				{
					isPtzMode = true;
					liveViewController.setVisibility(View.GONE);
					liveViewPtzController.setVisibility(View.VISIBLE);
					liveViewPtzController.setSelected(true);
				}
				else
				{
					// The no-permission toast is shown only if it is not already on screen, so
					// repeated taps don't queue up copies.
					if (!tNoPermission.getView().isShown()) {
						tNoPermission.show();
					}
				}
				
				
			} else if (v.getId() == R.id.live_view_1ch) {
				// The PTZ button is offered only in single-channel view.
				if(getString(R.string.full).equals("full")) btnPtz.setVisibility(View.VISIBLE);
				ITX.current_view_cnt = 1;
				// Rounds the channel down to the first channel of its group of four. Channel 7
				// gives (6/4)*4+1 = 5, and channel 4 gives 1. The frame limit is 15 for single
				// view, 3 for quad and 0 for 16-way.
				ITX.current_view_channel = (ITX.current_view_channel - 1 ) / 4 * 4 + 1;
				ITX.maxFrame = 15;
				doPlay();
			} else if (v.getId() == R.id.live_view_4ch) {
				if(getString(R.string.full).equals("full")) btnPtz.setVisibility(View.GONE);
				ITX.current_view_cnt = 4;
				ITX.current_view_channel = (ITX.current_view_channel - 1 ) / 4 * 4 + 1;
				ITX.maxFrame = 3;
				doPlay();
			} else if (v.getId() == R.id.live_view_16ch) {
				btnPtz.setVisibility(View.GONE);
				ITX.current_view_cnt = 16;
				// The 16-way view always starts at channel 1.
				ITX.current_view_channel = 1;
				ITX.maxFrame = 0;
				doPlay();
			} else if (v.getId() == R.id.live_view_disconnect) {
				// Disconnect goes through the normal back handling.
				LiveViewActivity.this.onBackPressed();
				return;
			} else if (v.getId() == R.id.live_view_logview) {	
				// search permission
				if(nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY))
				{
					// chkPause is set and the stream torn down before the search screen starts,
					// and conn is passed along so it can reach the same recorder.
					chkPause = 1;					
					doTearDown();					
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SearchByLogActivity.class); 
					intent.putExtra("conn", conn);
					startActivity(intent);
				}
				else
				{
					if (!tNoPermission.getView().isShown()) {
						tNoPermission.show();
					}
				}				
			}		
			else if (v.getId() == R.id.live_view_search) {    
				// search permission
				if(nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY))
				{
					chkPause = 1;					
					doTearDown();
					
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SearchByTimelineActivity.class); 
					intent.putExtra("conn", conn);
					startActivity(intent);
				}
				else
				{
					if (!tNoPermission.getView().isShown()) {
						tNoPermission.show();
					}
				}				
			} else if (v.getId() == R.id.live_view_setup) {
				// setup permission
				if(nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY))
				{
					chkPause = 1;									
					
					doTearDown();
					
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SetupActivity.class); 
					intent.putExtra("conn", conn);
					startActivity(intent);
				}
				else
				{
					if (!tNoPermission.getView().isShown()) {
						tNoPermission.show();
					}
				}				
			}
			//////// PTZ
			else if (v.getId() == R.id.title_btn_back) {
				isPtzMode = false;
				liveViewController.setVisibility(View.VISIBLE);
				liveViewPtzController.setVisibility(View.GONE);
				
			} else 					
			// live stream capture
			if (v.getId() == R.id.title_btn_capture) {

				// write file
				boolean result = mVideoView.getDrawer().imageSave(ITX.current_view_channel-1,getBaseContext(),imageSaveListener);
				
				if(!result)
					imageSaveListener.onImageSaveProc(result,null);
				
			} else if (v.getId() == R.id.controller_up) {
				// setPtz takes the zero-based channel and a command code. Left is 0, right 1, up
				// 2, down 3, zoom out 4, zoom in 5, focus near 12 and focus far 13. The same
				// request object is queued again on each click.
				ptzRequest.setPtz(ITX.current_view_channel-1, 2, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} else if (v.getId() == R.id.controller_left) {
				ptzRequest.setPtz(ITX.current_view_channel-1, 0, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} else if (v.getId() == R.id.controller_right) {
				ptzRequest.setPtz(ITX.current_view_channel-1, 1, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} else if (v.getId() == R.id.controller_down) {
				ptzRequest.setPtz(ITX.current_view_channel-1, 3, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} 
			else if (v.getId() == R.id.zoom_in) {
				ptzRequest.setPtz(ITX.current_view_channel-1, 5, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} else if (v.getId() == R.id.zoom_out) {
				ptzRequest.setPtz(ITX.current_view_channel-1, 4, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} else if (v.getId() == R.id.focus_far) {
				ptzRequest.setPtz(ITX.current_view_channel-1, 13, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			} else if(v.getId() == R.id.focus_near ){
				ptzRequest.setPtz(ITX.current_view_channel-1, 12, positionStep, 0, 0, 0);
				mRequestQueue.add(ptzRequest);
			}
			
			
			
			// auto / default focus
			else if (v.getId() == R.id.focus_auto) {
				
				// Auto and default focus both send code 15 with step 0 and differ only in the
				// fourth argument, 240 versus 241.
				ptzRequest.setPtz(ITX.current_view_channel-1, 15,0,240, 0, 0);
				mRequestQueue.add(ptzRequest);
				
			} else if (v.getId() == R.id.focus_default) {
			
				ptzRequest.setPtz(ITX.current_view_channel-1, 15,0,241, 0, 0);
				mRequestQueue.add(ptzRequest);
			}
			
		}
	};
	
	
 // EVENT LISTENER
 	private Response.Listener<String> ptzListener = new Response.Listener<String>() {
 		// Successful PTZ responses are ignored.
 		@Override
 		public void onResponse(String response) {
 		}
 	};

 	private Response.ErrorListener ptzErrorListener = new Response.ErrorListener() {
 		@Override
 		public void onErrorResponse(VolleyError error) {
 			// A retry is attempted first, then the failure is logged with the base class logger.
 			retryOnSSL(error);
 			logger.info("LOGGER FAIL");
 		}
 		// retry the PTZ request over https, once, when the http connection failed
 		private void retryOnSSL(VolleyError e) {
 			try {
 				// Only a NoConnectionError on an http URL triggers a retry. Once the request is
 				// https, its URL no longer starts with "http:", so there is at most one retry per
 				// request built in onResume.
 				if (e instanceof NoConnectionError && ptzRequest.getUrl().startsWith("http:")) {
 					// The old request is passed into the constructor, and its replacement is
 					// stored back in ptzRequest, so later clicks use https.
 					ptzRequest = new NfApiPtzRequest(ptzRequest, Request.Method.POST, "https",
 							conn.getHost(), conn.getHttpPort(), ptzListener, ptzErrorListener);
 					ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
 					
 					// Here this refers to the error listener instance, so the retried request
 					// carries a different tag than the one set in onResume.
 					ptzRequest.setTag(this);
 					mRequestQueue.add(ptzRequest);
 				}
 			} catch (MalformedURLException e1) {
 				e1.printStackTrace();
 			} catch (AuthFailureError e1) {
 				e1.printStackTrace();
 			}
 		}
 	};

	// live stream capture image
 	OnImageSaveListener imageSaveListener = new OnImageSaveListener()
 	{
 		// Set on each callback before the toast is shown.
 		String msgSave;
 		
		@Override
		public void onImageSaveProc(boolean isSave, Object obj) {
			 // On success obj is appended through string concatenation, so a null obj would print
			 // as "null".
			 if(isSave)
			    msgSave = "Snapshot Save Success as "+obj;
		    else
		    	msgSave = "Snapshot Save Fail";
			
			Toast.makeText(LiveViewActivity.this,msgSave,Toast.LENGTH_SHORT).show();
		}
 		
 	};
 	
	//**************************************************************	 
	//  Position Step list Event Listener
 	//**************************************************************	
 	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){
 		public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
 			// The spinner index is zero-based. For example, the third item (position 2) gives a
 			// step of 3.
 			positionStep = position + 1;   
 		}

 		// Keeps the previous step when nothing is selected.
 		public void onNothingSelected(AdapterView<?> parent){
		}
 	};
 	
 	@Override
 	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Long presses fall through to the default handling.
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	protected void showHideControls(boolean showing) {
		// On the full layout the panel follows isPtzMode. The PTZ button shows only outside PTZ
		// mode and only when a single channel is viewed.
		if (showing) {
			if(getString(R.string.full).equals("full"))
			{
				if (isPtzMode)
				{
					// The null check guards the PTZ views, which exist only on the full layout.
					if (liveViewPtzController != null) {
						liveViewPtzController.setVisibility(View.VISIBLE);
						btnPtz.setVisibility(View.GONE);
					}
					liveViewController.setVisibility(View.GONE);
				} else {
					if (liveViewPtzController != null) {
						liveViewPtzController.setVisibility(View.GONE);
						btnPtz.setVisibility(ITX.current_view_cnt == 1 ? View.VISIBLE : View.GONE);
					}
					liveViewController.setVisibility(View.VISIBLE);
				}
			}
			else liveViewController.setVisibility(View.VISIBLE);
		} else {
			// Hiding clears both panels and the PTZ button; on the lite layout only the channel
			// panel exists.
			if(getString(R.string.full).equals("full"))
			{
				liveViewPtzController.setVisibility(View.GONE);
				btnPtz.setVisibility(View.GONE);
			}
			liveViewController.setVisibility(View.GONE);
		}
	}
	
	

}
