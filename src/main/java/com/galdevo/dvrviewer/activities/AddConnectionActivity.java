/*
 * Collects a new DVR connection from a form and stores it through DBAdapter. onResume binds the
 * form views and attaches the Save and Cancel listeners. Save reads the fields and turns empty
 * port text into Integer.MIN_VALUE. It keeps the ID and password only when their boxes are
 * checked, then runs isValidated. Only when that passes does it open the adapter, insert, close it
 * and finish with RESULT_OK. Cancel finishes with RESULT_CANCELED.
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
import android.widget.Toast;

import com.dorvero.bigbrother.common.Validator;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

public class AddConnectionActivity extends Activity {
	private EditText mDvrServerName;
	private EditText mUrl;
	private EditText mHttpPort;
	private EditText mRtspPort;
	private EditText mUserId;
	private EditText mUserPw;

	private CheckBox mSaveId;
	private CheckBox mSavePw;

	/**
	 * Initialised during construction, so getInstance receives the activity before onCreate has
	 * run.
	 */
	private DBAdapter da = DBAdapter.getInstance(this);
	/**
	 * These fields hold the values read on the latest Save click and are passed to isValidated and
	 * addConnection.
	 */
	private String dvrServerName;
	private String url;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.edit_connection);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views are looked up and listeners attached again on every resume, not once in onCreate.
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

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dvrServerName = mDvrServerName.getText().toString();
				url = mUrl.getText().toString();

				// An empty field becomes Integer.MIN_VALUE, which the negative check in
				// isValidated reports as a missing port ("Input HTTP Port.").
				if (mHttpPort.getText().toString().equals("")) {
					httpPort = Integer.MIN_VALUE;
				}
				else {
					// Whatever stringToPort returns is range-checked in isValidated, where only 0
					// to 65535 passes.
					httpPort = Validator.stringToPort(mHttpPort.getText().toString());
				}

				if (mRtspPort.getText().toString().equals("")) {
					rtspPort = Integer.MIN_VALUE;
				}
				else {
					rtspPort = Validator.stringToPort(mRtspPort.getText().toString());
				}

				// The typed ID is copied only when the box is checked; otherwise null is stored,
				// not a value from an earlier click.
				userId = null;
				userPw = null;

				if (mSaveId.isChecked()) {
					userId = mUserId.getText().toString();
				}

				if (mSavePw.isChecked()) {
					userPw = mUserPw.getText().toString();
				}

				if (isValidated(dvrServerName, url, httpPort, rtspPort,
						userId, userPw)) {
					// The adapter is opened just for this insert and closed right after, the same
					// pattern isValidated uses for its lookup.
					da.open();
					da.addConnection(dvrServerName, url, httpPort, rtspPort,
							userId, userPw);
					da.close();

					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

	}

	/**
	 * Checks run in a fixed order: name, duplicate name, URL, HTTP port, RTSP port. Only the first
	 * failure shows a toast and returns false. For example, an HTTP port of 70000 with a valid
	 * name and URL gives "70000 is not available HTTP Port." The RTSP port is then not examined.
	 */
	private boolean isValidated(String dvrServerName, String url,
			int httpPort, int rtspPort, String userId, String userPw) {
		boolean ret = true;

		da.open();
		// Looks up connections by name. A non-empty cursor means the name is already taken. The
		// lookup runs even when the name is blank.
		Cursor mCursor = da.fetchConnection(dvrServerName);
		da.close();

		if (Validator.isBlankOrNull(dvrServerName)) {
			Toast.makeText(AddConnectionActivity.this,
					"Input DVR Server Name.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (mCursor.getCount() > 0) {
			Toast.makeText(AddConnectionActivity.this,
					"'" + dvrServerName + "' is already exist.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (Validator.isBlankOrNull(url)) {
			Toast.makeText(AddConnectionActivity.this, "Input URL address.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (httpPort < 0) {
			Toast.makeText(AddConnectionActivity.this, "Input HTTP Port.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (httpPort > 65535) {
			Toast.makeText(AddConnectionActivity.this,
					httpPort + " is not available HTTP Port.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (rtspPort < 0) {
			Toast.makeText(AddConnectionActivity.this, "Input RTSP Port.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (rtspPort > 65535) {
			Toast.makeText(AddConnectionActivity.this,
					rtspPort + " is not available RTSP Port.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (Validator.isBlankOrNull(userId)) {
			// user ID is optional
		} else if (Validator.isBlankOrNull(userPw)) {
			// user password is optional
		}

		// The cursor is closed whichever branch ran, including the failing ones.
		mCursor.close();

		return ret;
	}
}
