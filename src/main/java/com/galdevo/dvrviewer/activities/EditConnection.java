/*
 * Loads one stored DVR connection, chosen by the "_id" extra of the launching intent, into an edit
 * form and writes the edited values back through DBAdapter. onResume binds the views, fills them
 * from the database once via init, and wires the Save and Cancel buttons. Save copies the fields
 * into the activity's name, URL, port and credential fields and checks them in isValidated; only
 * then does it update the row and finish with RESULT_OK, while Cancel finishes with
 * RESULT_CANCELED. The adapter is opened and closed around each database use rather than held
 * open.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.Validator;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

public class EditConnection extends Activity {
	DBAdapter da = DBAdapter.getInstance(this);  
	private TextView mTitle;
	private EditText mDvrServerName;
	private EditText mUrl;
	private EditText mHttpPort;
	private EditText mRtspPort;
	private EditText mUserId;
	private EditText mUserPw;
	private CheckBox mSaveId;
	private CheckBox mSavePw;
	/**
	 * Row key from the intent's "_id" extra; both the fetch in init and the final update use it.
	 */
	private long mRowId;

	/**
	 * exDvrServerName holds the name as loaded and stays null until init finds the row, which the
	 * first-resume check relies on; isValidated uses it to let an unchanged name pass the
	 * duplicate test.
	 */
	private  String dvrServerName, 
	exDvrServerName, 
	url, 
	userId, userPw;
	private int httpPort, rtspPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.edit_connection);
	}

	@Override
	protected void onResume() {
		super.onResume();



		mTitle = (TextView) findViewById(R.id.menu_conn_title);
		mTitle.setText(R.string.menu_conn_edit);

		mRowId = getIntent().getExtras().getLong("_id");

		mDvrServerName = (EditText) findViewById(R.id.dvr_server_name);
		mUrl = (EditText) findViewById(R.id.url);
		mHttpPort = (EditText) findViewById(R.id.http_port);
		mRtspPort = (EditText) findViewById(R.id.rtsp_port);
		mUserId = (EditText) findViewById(R.id.user_id);
		mUserPw = (EditText) findViewById(R.id.user_pw);
		mSaveId = (CheckBox) findViewById(R.id.save_id);
		mSavePw = (CheckBox) findViewById(R.id.save_pw);
		Button btnSave = (Button) findViewById(R.id.save);
		Button btnCancel = (Button) findViewById(R.id.cancel);

		// The stored row is loaded on the first resume only, so edits made before a pause stay.
		// The adapter is opened only for that load and closed straight after, so no cursor
		// or connection stays open while the form is edited.
		if (exDvrServerName == null) {
			da.open();
			init(da);
			da.close();
		}

		// Save the edited connection
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				dvrServerName = mDvrServerName.getText().toString();
				url = mUrl.getText().toString();
				// An empty port field becomes Integer.MIN_VALUE, which the negative check in
				// isValidated rejects with an "Input ... Port" message.
				if ( mHttpPort.getText().toString().equals("") ) {
					httpPort = Integer.MIN_VALUE;
				}else{
					httpPort = Validator.stringToPort(mHttpPort.getText().toString());
				}
				if ( mRtspPort.getText().toString().equals("") ) {
					rtspPort = Integer.MIN_VALUE;
				}else{
					rtspPort = Validator.stringToPort(mRtspPort.getText().toString());
				}
				// Credentials are cleared first, so an unchecked Save box stores null rather than
				// the earlier value.
				userId = null;						
				userPw = null;

				if (mSaveId.isChecked()) {
					userId = mUserId.getText().toString();
				}
				if (mSavePw.isChecked()) {
					userPw = mUserPw.getText().toString();
				}

				if (isValidated(dvrServerName, url, httpPort, rtspPort, userId, userPw) ) {
					da.open();
					da.updateConnection(mRowId, 
							dvrServerName, 
							url, 
							httpPort, 
							rtspPort, 
							userId, 
							userPw);
					da.close();

					setResult(RESULT_OK);
					finish();
				}
			}
		});

		// cancel edit
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});	
	}

	private void init(DBAdapter da) {
		Cursor c = da.fetchConnection(mRowId);
		if ( c != null && c.getCount() > 0) {
			dvrServerName = c.getString(c.getColumnIndexOrThrow("dvr_server_name"));
			exDvrServerName = dvrServerName;
			url = c.getString(c.getColumnIndexOrThrow("url"));
			httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
			rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
			userId = c.getString(c.getColumnIndexOrThrow("user_id"));
			userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));

			if( !Validator.isBlankOrNull(dvrServerName) ){
				mDvrServerName.setText(dvrServerName);
			}
			if( !Validator.isBlankOrNull(url) ){
				mUrl.setText(url);
			}
			// A stored port of zero or less shows as an empty field, so 0 appears blank while 8080
			// appears as "8080".
			if (httpPort > 0 ) {
				mHttpPort.setText(String.valueOf(httpPort));
			}else{
				mHttpPort.setText(null);
			}
			if (rtspPort > 0 ) {
				mRtspPort.setText(String.valueOf(rtspPort));
			}else{
				mRtspPort.setText(null);
			}
			// A stored id or password ticks its Save box, so saving without changes keeps it.
			if( !Validator.isBlankOrNull(userId) ){
				mUserId.setText(userId);
				mSaveId.setChecked(true);
			}
			if( !Validator.isBlankOrNull(userPw) ){
				mUserPw.setText(userPw);
				mSavePw.setChecked(true);
			}
		}			
		c.close();
	}

	private boolean isValidated(String dvrServerName, String url,
			int httpPort, int rtspPort, String userId, String userPw) {
		boolean ret = true;
		da.open();
		// One lookup by name serves the duplicate test below, and the cursor is closed at the end
		// whichever branch runs.
		Cursor mCursor = da.fetchConnection(dvrServerName);				
		da.close();
		if (Validator.isBlankOrNull(dvrServerName)) {
			Toast.makeText(this, "Input DVR Server Name.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if(!dvrServerName.equals(exDvrServerName) 
				&& mCursor.getCount() != 0){
			Toast.makeText(this, "'" + dvrServerName + "' is already exist.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if (Validator.isBlankOrNull(url)) {
			Toast.makeText(this, "Input URL address.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if(httpPort < 0){
			Toast.makeText(this, "Input HTTP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(httpPort > 65535){
			Toast.makeText(this, httpPort + " is not available HTTP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if(rtspPort < 0){
			Toast.makeText(this, "Input RTSP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if(rtspPort > 65535){
			Toast.makeText(this, rtspPort + " is not available RTSP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if( !Validator.isBlankOrNull(userId)){
		} else if( Validator.isBlankOrNull(userPw)){
		}
		mCursor.close();
		return ret;
	}
}
