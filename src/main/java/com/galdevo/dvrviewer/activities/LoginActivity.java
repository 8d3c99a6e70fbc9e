/*
 * Checks a DVR connection received in the launching intent under "conn" by sending an
 * authenticated live-status request through a Volley request queue, then returns the Connection to
 * the caller with RESULT_OK on success. onResume starts this once. If conn.isVaid() is true it
 * connects directly. If the user ID or password is empty it first asks for them in a login dialog,
 * whose Ok button rebuilds conn and connects. Otherwise it shows a toast and finishes. Replies
 * arrive on the listener fields, which parse the key-value response and either set http_goal's
 * "http_login" to 1 and return, or show a reason and finish. Every request is tagged "login" so
 * the error paths and onDestroy can cancel them together.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends Activity {
	final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Dialog ids passed to showDialog, dismissDialog and removeDialog, and matched in
	 * onCreateDialog's switch.
	 */
	private static final int CONNECTING_PROGRESS_DIALOG = 0;
	private static final int LOG_IN_DIALOG = 1;
    Connection conn;
    TimezoneController connTz;
    /**
     * Keeps onResume from starting a second connect attempt or login dialog when the activity
     * resumes again, for example after a dialog or another app has covered it.
     */
    private boolean bIsConnectStart;
    
    private RequestManager mRequestManager;
    private RequestQueue mRequestQueue;
    
    /**
     * Status of each step: 0 means pending, 1 means succeeded and -1 means failed. returnOK
     * finishes only when "http_login" is 1, and return_NOK acts only when it is -1.
     */
    private Map<String, Integer> http_goal = new HashMap<String, Integer>();
    
    /**
     * Activity create/resume/pause/destroy event
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The caller must put a Connection parcelable under "conn". If the intent has no extras,
		// getExtras() returns null and this line throws.
		this.conn = (Connection)this.getIntent().getExtras().getParcelable("conn");
		this.bIsConnectStart = false;
		initVars(this.conn);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!this.bIsConnectStart) {
			this.bIsConnectStart = true;
			// Any branch here that calls finish() without setResult leaves the caller with the
			// default RESULT_CANCELED.
			if (this.conn != null && this.conn.isVaid()) {
				this.connect(this.conn);
			} else {
				// The credentials prompt is used only when conn exists but its ID or password is
				// null or empty. A null conn, or one with credentials that still fails isVaid(),
				// falls through to the toast.
				if (this.conn != null && (this.conn.getUserId() == null || this.conn.getUserId().equals("") || this.conn.getUserPw() == null || this.conn.getUserPw().equals(""))) {
					showDialog(LOG_IN_DIALOG); // login
				} else {
					Toast.makeText(LoginActivity.this, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void initVars(Connection conn) {
		// Marks login and auth as pending (0) before any request is sent.
		http_goal.put("http_login", 0);
		http_goal.put("http_auth", 0);
	}
	
	private void connect(Connection conn) {
		// Shown before the request is queued. returnOK dismisses it on success, and cancelling it
		// by the user calls returnError.
		showDialog(CONNECTING_PROGRESS_DIALOG);	
		// connect also runs again from the login dialog's Ok button, so the manager, its HTTP
		// stack and the queue reference are set up again on each attempt.
		RequestManager.init(getBaseContext());
		HttpStack httpStack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(httpStack);
		this.mRequestManager = RequestManager.getInstance();
		this.mRequestQueue = this.mRequestManager.getRequestQueue();
		
		try {
			// The first attempt always uses plain "http". liveStatusErrorListener may queue a
			// second attempt over "https" to the same host and port.
			NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Method.GET, "http", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
			liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			// The "login" tag is what cancelAll in the error listeners and in onDestroy matches.
			liveStatusRequest.setTag("login");
			this.mRequestQueue.add(liveStatusRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
    private void connect(Connection conn, int resultChkConn) {
    	logger.debug("Try connect");
    	
        switch(resultChkConn) {
        case ConnectController.SUCCESS_TO_CONNECT:
        	if (conn.getRtspPort() <= 0) {
        		conn = new Connection(conn.getRowId(), conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw());
        	}
            returnOK();
            logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());
            break;
        case ConnectController.DEVICE_RESOURCE_FULL:
            Toast.makeText(LoginActivity.this,
            		"Fail to Connect.\nDevice Resource Full.",
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        case ConnectController.DEVICE_INTERNAL_ERR:
            Toast.makeText(LoginActivity.this,
            		"Fail to Connect.\nDevice Internal Error.",
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        case ConnectController.REQ_PARAMETER_ERR:
            Toast.makeText(LoginActivity.this,
            		"Fail to Connect.\nHTTP API Request Parameter Error.",
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        case ConnectController.AUTHENTICATION_ERR:
            Toast.makeText(LoginActivity.this,
            		"Fail to Connect.\nHTTP API Request Authentication Error.",
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        case ConnectController.FAIL_TO_CONNECT:
            Toast.makeText(LoginActivity.this,
            		"Fail to Connect.\n" +
            		NfApiStringRequest.getResponseMessage(resultChkConn),
                    Toast.LENGTH_SHORT).show();
            finish();
            break;
        }
    }
    
    /**
     * removeDialog discards the cached dialog, so a later showDialog builds a fresh one with the
     * current conn values. The result is sent only when "http_login" is 1. It carries this.conn,
     * which may be a Connection rebuilt by a listener or by the login dialog.
     */
    private void returnOK() {	
    	dismissDialog(CONNECTING_PROGRESS_DIALOG);
    	removeDialog(CONNECTING_PROGRESS_DIALOG);
    	if (this.http_goal.get("http_login") == 1) {
	        Intent intent = new Intent();
	        intent.putExtra("conn", conn);
	        this.setResult(RESULT_OK, intent);
	        finish();
    	}
    }
    /**
     * Does nothing unless "http_login" holds -1. In that case it hands off to returnError.
     */
    private void return_NOK() {
    	if (this.http_goal.get("http_login") == -1) {
	    	Intent intent = new Intent();
	    	returnError();
    	}
    }
    /**
     * Sends RESULT_CANCELED with an empty intent and finishes. The progress dialog's cancel
     * listener and the login dialog's back key both end here.
     */
    private void returnError() {
        Intent intent = new Intent();
        this.setResult(RESULT_CANCELED, intent);
        finish();
    }
    
    /**
     * for LiveStatus
     */
    private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
    	@Override
        public void onResponse(String response) {
            // The raw reply is split into key-value pairs. checkResponse turns them into one
            // result code, and the same map and code are handed to procLiveStatus before the
            // switch acts on the code.
            Map<String, String> keyValues = NfApiStringRequest.parseString(response);
            int resultChkConn = NfApiStringRequest.checkResponse(keyValues);
            NfApiLiveStatusRequest.procLiveStatus(keyValues, resultChkConn);
            
            switch(resultChkConn) {
            case NfApiStringRequest.SUCCESS_TO_CONNECT:
            	// When the RTSP port is zero or negative, conn is replaced by a Connection built
            	// through the seven-argument constructor from its own current values. The
            	// replacement is the one returnOK passes back.
            	if (conn.getRtspPort() <= 0) {
            		conn = new Connection(conn.getRowId(), conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw());
            	}
                // Must come before returnOK, which finishes only when "http_login" is already 1.
                http_goal.put("http_login", 1);
                returnOK();
                logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());
                break;
            // Each failure code shows its own reason and finishes without setResult, so the caller
            // receives RESULT_CANCELED.
            case NfApiStringRequest.DEVICE_RESOURCE_FULL:
                Toast.makeText(getBaseContext(),
                		"Fail to Connect.\nDevice Resource Full.",
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.DEVICE_INTERNAL_ERR:
                Toast.makeText(getBaseContext(),
                		"Fail to Connect.\nDevice Internal Error.",
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.REQ_PARAMETER_ERR:
                Toast.makeText(getBaseContext(),
                		"Fail to Connect.\nHTTP API Request Parameter Error.",
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.AUTHENTICATION_ERR:
                Toast.makeText(getBaseContext(),
                		"Fail to Connect.\nHTTP API Request Authentication Error.",
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.FAIL_TO_CONNECT:
                // The device's "return_msg" value is put in front of the text. If the reply has no
                // such key, Map.get returns null and the toast starts with "null".
                Toast.makeText(getBaseContext(),
                		keyValues.get("return_msg") + 
                		"Fail to Connect.\n" +
                		NfApiStringRequest.getResponseMessage(resultChkConn),
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            }
        }
    };
    
    private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {
    	@Override
        public void onErrorResponse(VolleyError error) {
    		// plain HTTP unreachable: retry once over HTTPS
    		if (error instanceof NoConnectionError && conn.getUseSSL() != Connection.USE_SSL.useSSL) {
        		// Setting useSSL before re-queueing limits the retry to one. A second
        		// NoConnectionError then fails the condition above and takes the else branch.
        		conn.setUseSSL(Connection.USE_SSL.useSSL);
        		try {
					// The retry reuses the same listeners and tag, so its success or failure goes
					// through the same code paths as the first request.
					NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Method.GET, "https", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
					liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					liveStatusRequest.setTag("login");
					mRequestQueue.add(liveStatusRequest);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
        	} else {
				http_goal.put("http_infojs", -1);
                Toast.makeText(getBaseContext(),
                		"Fail to Connect.\nCheck the connecting infomation.",
                        Toast.LENGTH_SHORT).show();
                // Drops any other request still queued under "login" so no late reply runs after
                // this activity finishes.
                mRequestManager.getRequestQueue().cancelAll("login");
    	    	return_NOK();
    	    	finish();
        	}
        }
    };
    
    /**
     * for InfoJs
     */
    private Response.Listener<String> infojsListener = new Response.Listener<String>() {
    	@Override
        public void onResponse(String response) {
            http_goal.put("http_infojs", 1);
            Map<String, String> keyValues = NfApiInfoJsRequest.parseInfoJs(response);
            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(keyValues);
            returnOK();
        }
    };
    private Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
    	@Override
        public void onErrorResponse(VolleyError error) {
			http_goal.put("http_infojs", -1);
            Toast.makeText(getBaseContext(),
            		"Fail to Connect.\nCheck the connecting infomation.",
                    Toast.LENGTH_SHORT).show();
            mRequestManager.getRequestQueue().cancelAll("login");
	    	return_NOK();
	    	finish();
        }
    };
        
	@Override
	protected void onDestroy() {
		// mRequestManager is set only inside connect, which never runs if the user cancels the
		// login dialog or conn fails the checks in onResume. The null check covers those exits.
		if (this.mRequestManager != null) {
			// Cancels pending tagged requests so their listeners do not touch a destroyed
			// activity.
			this.mRequestManager.getRequestQueue().cancelAll("login");
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // id SHOULD match EXACTLY with the id passed to showDialog(int id)
        switch (id) {
        case LOG_IN_DIALOG:
            // create LogIn Dialog
            LayoutInflater factory = LayoutInflater.from(LoginActivity.this);
            final View loginDialog = factory.inflate(R.layout.login_dialog, null);
        	final EditText inputId = (EditText)loginDialog.findViewById(R.id.input_id);
        	final EditText inputPw = (EditText)loginDialog.findViewById(R.id.input_password);
        	inputId.setText(this.conn.getUserId());
        	inputPw.setText(this.conn.getUserPw());
        	
        	dialog = new AlertDialog.Builder(this)
        	.setIcon(R.drawable.alert_dialog_icon)
        	.setTitle("Input ID & Password")
        	.setView(loginDialog)
        	.setMessage("Connect to " + this.conn.getDvrServerName() + "\n(http://" + this.conn.getHost() + ":" + this.conn.getHttpPort() + ")")
        	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// Keeps every field of the old conn except the ID and password, which are
        			// replaced by what was typed. connect is then called without checking isVaid()
        			// again.
        			conn = new Connection(conn.getRowId(), conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), inputId.getText().toString(), inputPw.getText().toString());
        			connect(conn);
        		}
        	})
        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			finish();
        		}
        	})
        	.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		@Override
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			if(keyCode==KeyEvent.KEYCODE_BACK){
        				// The back key gives the caller RESULT_CANCELED. Returning false lets the
        				// dialog still handle the key as usual.
        				returnError();
        			}
        			return false;
        		}
        	})
        	.create();
            break;
        case CONNECTING_PROGRESS_DIALOG:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	// Dims the login screen behind the spinner while the request is pending.
        	progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Connecting to " + this.conn.getDvrServerName() + ".\n(" + this.conn.getHost() + ":" + this.conn.getHttpPort() + ")\nPlease wait...");
			// Touching outside the spinner, like pressing back, cancels it. That runs the listener
			// below, which ends the activity with RESULT_CANCELED even if a request is still in
			// flight.
			progressDialog.setCanceledOnTouchOutside(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
               		returnError();
                }
            });
        	break;
        default:
            break;
        }
        return dialog;
    }
    
    /**************************************************************************
     * 
     * This section is not used
     * 
     **************************************************************************/
    
    private TimezoneController connCtrl = new TimezoneController();
    private int resultChkConn;
    
    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
        	resultChkConn = connCtrl.checkConnection(conn, ConnectController.REMOTE_AUTHORITY);
        	if (resultChkConn == ConnectController.SUCCESS_TO_CONNECT) {
	    		TimezoneController tzctrl = new TimezoneController();
	            MyTimeZoneManager mytzman = tzctrl.setTimeZone(conn);
	        	ITX.mytzman = mytzman;
	        	
        	} else {
        		returnError();
        	}
			return null;
        }

        protected void onCancelled() {
            logger.debug("Canceled");
             
            super.onCancelled();
        }

        protected void onPostExecute(Void unused) {
        	super.onPostExecute(unused);
            // NOTE: You can call UI Element here.
        	try {
                dismissDialog(CONNECTING_PROGRESS_DIALOG);
                removeDialog(CONNECTING_PROGRESS_DIALOG);
	        } catch (IllegalArgumentException iae) {
				logger.warn(iae.getMessage());
			}
        	
        	connect(conn, resultChkConn);
        }
         
        protected void onProgressUpdate(Void... unused) {
            super.onProgressUpdate(unused);
        }
    }

}
