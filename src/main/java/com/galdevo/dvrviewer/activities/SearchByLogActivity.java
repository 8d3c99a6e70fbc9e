/*
 * Lets the user search a recorder's event log between a start and end date-time, filtered by four
 * event-type checkboxes, and open a listed event in playback. Each resume queues three setup
 * requests on a Volley queue. Each success listener stores its result, marks its key in
 * httpInitJobs as 1 and calls init, which does its work only once every key is 1; it then fills
 * cal1 and cal2 either from a saved search bundle or from today's midnight to now. A search builds
 * a request from the checkbox mask and both calendars, and its parsed response reaches the list
 * through mHandler on the main thread. Before each search the search state is copied into
 * instanceState, which is handed to playback with the chosen event and restored by init when the
 * starting intent carries it.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.views.LogListAdapter;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.NfApiSearchEventlogModel;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiSearchEventLogRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MySimpleTimeZone;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen for searching the DVR event log by period and event type.
 */
public class SearchByLogActivity extends Activity {
	final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private ListView mLogList;

	private ImageView btnLiveView, btnSearch;

	/**
	 * Each display is a tappable view that opens the matching picker dialog; its text is rewritten
	 * from cal1 (start) or cal2 (end) after every change.
	 */
	private TextView mDateDisplay1, mDateDisplay2, mTimeDisplay1, mTimeDisplay2;
	private CheckBox mAlarm, mMotion, mRecord, mEtc;
	/**
	 * Filled by initDateTime with the wall-clock fields of the reference time, shifted back by the
	 * DST savings when the recorder does not apply DST.
	 */
	private int nYear;
	private int nMonthOfYear;
	private int nDayOfMonth;
	private int nHourOfDay;
	private int nMinute;
	private int nSecond;

	/**
	 * Calendar for the reference time timeMill, built by mytzman in init; initDateTime reads its
	 * zone as a MySimpleTimeZone.
	 */
	private Calendar mCalendar;
	private MySimpleTimeZone mTimeZone;
	private boolean isAmongDST;

	private LogListAdapter logAdapter;
	private ArrayList<LogItem> logItemList = new ArrayList<LogItem>();
	/**
	 * 0 means onPause asks the ActivityManager to restart this app's package; each path that
	 * starts another activity from here sets it to 1 first, and onResume resets it to 0.
	 */
	int chkPause;
	
	Connection conn;
	ConnectController connCtrl;
	/**
	 * Reference time in milliseconds from the "selTime" extra; 0 is replaced in init by the
	 * recorder's current GMT time.
	 */
	long timeMill;

	ActivityManager am;

	/**
	 * Dialog ids and handler message codes share one int space: 0 to 3 are the pickers,
	 * IN_PROGRESS is the spinner, and the negative codes DISCONNECT, PERMISSION_DENIED and
	 * FAIL_GET_LOG are both message codes and dialog ids. So any new code must not collide with an
	 * existing dialog id.
	 */
	public static final int DATE1_DIALOG_ID = 0;
	public static final int DATE2_DIALOG_ID = 1;
	public static final int TIME1_DIALOG_ID = 2;
	public static final int TIME2_DIALOG_ID = 3;
	private static final int IN_PROGRESS = 4;

	private static final int DISCONNECT = -5;
	private static final int PERMISSION_DENIED = -4;
	private static final int FAIL_GET_LOG = -6;
	private static final int LOG_REPAINT = -9;
	/**
	 * Used only as a handler message code; it equals DATE1_DIALOG_ID but is never passed to
	 * showDialog.
	 */
	protected static final int INITIALIZE_OK = 0;
	protected static final int PROGRESS_GONE = -7;
	protected static final int PROGRESS_SHOW = -8;

	/**
	 * Snapshot of the checkboxes and both calendar instants, kept under fixed keys; init reads
	 * these same keys back, so the names must match on both sides.
	 */
	private Bundle instanceState;

	/**
	 * Start (cal1) and end (cal2) of the search period, changed in place by the pickers and by
	 * init.
	 */
	private Calendar cal1 = new GregorianCalendar();
	private Calendar cal2 = new GregorianCalendar();

	private MyTimeZoneManager mytzman;

	private NfApiSearchEventlogModel logModel;
	private NfApiSearchEventLogRequest logRequest;
	protected NfApiInfoJsRequest infoJsRequest;
	protected NfApiAuthRequest authRequest;
	protected NfApiTimezoneRequest tzRequest;
	protected RequestManager mRequestManager;
	protected RequestQueue mRequestQueue;
	protected URL url;

	/**
	 * Makes init run its setup once, even though each of the three success listeners calls it.
	 */
	private boolean isInit = false;
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
	// Initial HTTP jobs: 0 = pending, 1 = done
	protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on while this screen is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.log_view);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		conn = (Connection) b.getParcelable("conn");
		// Null when the caller passed no saved search; init then uses the default period.
		instanceState = b.getBundle("instanceState");
	}

	/**
	 * Rebuilds the views, the request queue and the setup requests on every resume, rereading the
	 * connection and reference time from the intent.
	 */
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		conn = (Connection) b.getParcelable("conn");
		timeMill = b.getLong("selTime");			

		// The custom HttpStack is set on the shared RequestManager before its queue is fetched, so
		// requests queued here go through that stack.
		RequestManager.init(getBaseContext());
		HttpStack httpstack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(httpstack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
		
		btnLiveView = (ImageView) findViewById(R.id.title_btn_liveview);
		btnSearch = (ImageView) findViewById(R.id.title_btn_search);

		btnLiveView.setOnClickListener(clickListener);
		btnSearch.setOnClickListener(clickListener);

		mDateDisplay1 = (TextView) findViewById(R.id.log_view_date1);
		mTimeDisplay1 = (TextView) findViewById(R.id.log_view_time1);
		mDateDisplay2 = (TextView) findViewById(R.id.log_view_date2);
		mTimeDisplay2 = (TextView) findViewById(R.id.log_view_time2);

		mDateDisplay1.setOnClickListener(clickListener);
		mDateDisplay2.setOnClickListener(clickListener);
		mTimeDisplay1.setOnClickListener(clickListener);
		mTimeDisplay2.setOnClickListener(clickListener);

		mAlarm = (CheckBox) findViewById(R.id.log_view_check_alarm);
		mMotion = (CheckBox) findViewById(R.id.log_view_check_motion);
		mRecord = (CheckBox) findViewById(R.id.log_view_check_record);
		mEtc = (CheckBox) findViewById(R.id.log_view_check_etc);

		mLogList = (ListView) findViewById(R.id.log_view_log_list);

		// The adapter wraps logItemList itself; the update methods clear and refill that list and
		// then call notifyDataSetChanged, so the list object must never be replaced.
		logAdapter = new LogListAdapter(this, R.layout.log_view_log_list,
				logItemList);
		mLogList.setAdapter(logAdapter);
		mLogList.setOnItemClickListener(itemClickListener);

		try {
			url = new URL("http", conn.getHost(), conn.getHttpPort(), "");
			infoJsRequest = new NfApiInfoJsRequest(0, "http", conn.getHost(), conn.getHttpPort(),
					infoJsListener, httpLiveErrorListener);
			infoJsRequest = new NfApiInfoJsRequest(0, "http", conn.getHost(), conn.getHttpPort(),
					infoJsListener, httpLiveErrorListener);
			infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			// Tagging with the activity lets onDestroy cancel these requests through
			// cancelAll(this).
			infoJsRequest.setTag(this);
			authRequest = new NfApiAuthRequest(0, "http", conn.getHost(), conn.getHttpPort(),
					authListener, httpLiveErrorListener);
			authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			authRequest.setTag(this);
			tzRequest = new NfApiTimezoneRequest(0, "http", conn.getHost(), conn.getHttpPort(),
					tzListener, httpLiveErrorListener);
			tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			tzRequest.setTag(this);
			// All three keys are entered as 0 before queuing. The first response marks only its
			// own key, so isPrepared stays false until the other two also reach 1.
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), 0);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), 0);
			mRequestQueue.add(infoJsRequest);
			mRequestQueue.add(authRequest);
			mRequestQueue.add(tzRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// Reset on each resume, so restart is skipped only when this visit itself starts another
		// screen.
		chkPause = 0;

		am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
		
		mytzman = ITX.mytzman;
	}

	/**
	 * Set up the search fields once all initial HTTP jobs have completed.
	 */
	private void init() {
		// Setup happens on the call in which the last pending job turns to 1; earlier calls only
		// log. A missing search authority posts the permission dialog, but the rest of the setup
		// still runs.
		if (!isInit && isPrepared()) {
			if (!checkUserAuthority()) {
				mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
			}
			if (timeMill == 0) {
				// curr_gmttime is in seconds, so it is scaled to milliseconds: 1,700,000,000
				// becomes 1,700,000,000,000.
				timeMill = ITX.curr_gmttime * 1000L;
			}
			logger.info("time stamp for unit time : " + timeMill);
			if (ITX.infoTimeZone != Integer.MIN_VALUE) {
				String dvrTimeZone = ITX.GMT_TIME[ITX.infoTimeZone];
				TimeZone.getTimeZone(dvrTimeZone);
			} else {
				TimeZone.getDefault();
			}
			mCalendar = mytzman.getCalendar(timeMill);
			isAmongDST = mytzman.isDateAmongDST(timeMill);
			initDateTime(timeMill);

			// Restore path: checkboxes and both instants come from the bundle, each calendar gets
			// the zone that mytzman reports for its own instant (so a period across a DST change
			// keeps correct offsets), and the search is rerun over http at once.
			if (instanceState != null) {
				mAlarm.setChecked(instanceState.getBoolean("mAlarmIsChecked"));
				mMotion.setChecked(instanceState.getBoolean("mMotionIsChecked"));
				mRecord.setChecked(instanceState.getBoolean("mContinuousIsChecked"));
				mEtc.setChecked(instanceState.getBoolean("mEtcIsChecked"));
				cal1.setTimeInMillis(instanceState.getLong("startTimeInMills"));
				cal1.setTimeZone(mytzman.getTimezone(instanceState.getLong("startTimeInMills")));
				cal2.setTimeInMillis(instanceState.getLong("endTimeInMills"));
				cal2.setTimeZone(mytzman.getTimezone(instanceState.getLong("endTimeInMills")));
				getLogData(false);
			} else {
				mAlarm.setChecked(false);
				mMotion.setChecked(false);
				mRecord.setChecked(false);
				mEtc.setChecked(false);

				// The zone is set before the hour, minute and second are cleared, so midnight is
				// taken in the recorder's zone; for a current time of 14:25:07 the period becomes
				// 00:00:00 to 14:25:07 of the same day.
				cal1.setTimeInMillis(ITX.curr_gmttime * 1000L);
				cal1.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));
				cal1.set(Calendar.HOUR_OF_DAY, 0);
				cal1.set(Calendar.MINUTE, 0);
				cal1.set(Calendar.SECOND, 0);

				cal2.setTimeInMillis(ITX.curr_gmttime * 1000L);
				cal2.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));
			}
			initDateTimeDisplay();
			isInit = true;
		} else {
			logger.info("not ready to init");
		}
	}

	/**
	 * Returns false at the first job whose value is not 1 and true only when every entry is 1; an
	 * empty map also yields true.
	 */
	private boolean isPrepared() {
		for (Map.Entry<String, Integer> job : httpInitJobs.entrySet()) {
			if (job.getValue() != 1) {
				logger.info("Job {} is not ready", job.getKey());
				return false;
			}
			if (job.getValue() != 1) {
				logger.info("Job {} error {}", job.getKey(), job.getValue());
				return false;
			}
			logger.info("Job {} complete", job.getKey());
		}
		logger.info("Job all Completed");
		return true;
	}

	private void initialize() {
	}

	@Override
	protected void onPause() {
		// Runs before super.onPause so the restart request is made while the activity is still
		// pausing.
		if (chkPause == 0) {
			am.restartPackage(getPackageName());
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels queued requests tagged with this activity, as set in onResume and getLogData, so
		// their listeners do not run after destruction.
		mRequestQueue.cancelAll(this);
		super.onDestroy();
	}

	private void initDateTimeDisplay() {
		// Dates show as year/month/day and times as hour:minute:second, zero-padded; Calendar
		// months start at 0, hence the +1, so month index 2 shows as "03".
		mDateDisplay1.setText(
				new StringBuilder()
				.append(cal1.get(Calendar.YEAR)).append("/")
				.append(pad(cal1.get(Calendar.MONTH) + 1)).append("/")
				.append(pad(cal1.get(Calendar.DAY_OF_MONTH))));

		mDateDisplay2.setText(
				new StringBuilder()
				.append(cal2.get(Calendar.YEAR)).append("/")
				.append(pad(cal2.get(Calendar.MONTH)+1)).append("/")
				.append(pad(cal2.get(Calendar.DAY_OF_MONTH))));

		mTimeDisplay1.setText(
				new StringBuilder()
				.append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(pad(cal1.get(Calendar.MINUTE))).append(":")
				.append(pad(cal1.get(Calendar.SECOND))));

		mTimeDisplay2.setText(
				new StringBuilder()
				.append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(pad(cal2.get(Calendar.MINUTE))).append(":")
				.append(pad(cal2.get(Calendar.SECOND))));
	}

	private boolean checkUserAuthority() {
		// Reads the flags loaded by authListener, so the answer only reflects the recorder once
		// the auth response has arrived.
		return nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY);
	}

	/**
	 * Created on the main thread and bound to its looper, so messages posted from background
	 * threads or listeners run on the UI thread, where dialogs and the list may be touched.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISCONNECT:
				showDialog(DISCONNECT);
				break;
			case PERMISSION_DENIED:
				showDialog(PERMISSION_DENIED);
				break;
			case FAIL_GET_LOG:
				showDialog(FAIL_GET_LOG);
				break;
			case INITIALIZE_OK:
				initialize();
				break;
			case PROGRESS_GONE:
				dismissDialog(IN_PROGRESS);
				break;
			case PROGRESS_SHOW:
				showDialog(IN_PROGRESS);
				break;
			case LOG_REPAINT:
				// The object is the map parsed from the search response by searchLogListener.
				updateLogDisplay2((Map<String, String>)msg.obj);
				break;
			}
		}
	};

	private Response.Listener<String> infoJsListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Stores the recorder information globally, then marks the job before calling init, so
			// the last response to arrive triggers setup.
			Map<String, String> map = NfApiInfoJsRequest.parseInfoJs(response);
			logger.info("{} SUCCESS {}", "InfoJs", map.get("return_code"));
			NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(map);
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), 1);
			init();
		}
	};

	private Response.Listener<String> authListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Map<String, String> map = NfApiStringRequest.parseString(response);
			logger.info("{} SUCCESS {}", "Auth", map.get("return_code"));
			// The checker is updated before init runs, so checkUserAuthority in init sees this
			// response.
			nfAuthChecker.update(map);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
			init();
		}
	};

	private Response.Listener<String> tzListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Map<String, String> map = NfApiStringRequest.parseString(response);
			logger.info("{} SUCCESS {}", "TZ", map.get("return_code"));
			// Replaces the shared time zone manager with the one built from the recorder's time
			// zone reply.
			ITX.mytzman = NfApiTimezoneRequest.procTimeZone(map);
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), 1);
			init();
		}
	};

	/**
	 * Shared by all three setup requests. The first failure while infoJsRequest is still http
	 * resends all three over https; since infoJsRequest is then https, later failures are only
	 * logged.
	 */
	protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (infoJsRequest.getUrl().startsWith("http:"))
				retryOnSSL();
			logger.warn("Http Error : {}", error.toString());
		}

		/**
		 * Resend the initial requests over HTTPS, once: the resent requests are no longer http.
		 */
		private void retryOnSSL() {
			try {
				// The https requests keep the connection's HTTP port; only the scheme changes.
				infoJsRequest = new NfApiInfoJsRequest(0, "https", conn.getHost(), conn.getHttpPort(),
						infoJsListener, httpLiveErrorListener);
				infoJsRequest = new NfApiInfoJsRequest(0, "https", conn.getHost(), conn.getHttpPort(),
						infoJsListener, httpLiveErrorListener);
				infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				infoJsRequest.setTag(this);
				authRequest = new NfApiAuthRequest(0, "https", conn.getHost(), conn.getHttpPort(),
						authListener, httpLiveErrorListener);
				authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				authRequest.setTag(this);
				tzRequest = new NfApiTimezoneRequest(0, "https", conn.getHost(), conn.getHttpPort(),
						tzListener, httpLiveErrorListener);
				tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				tzRequest.setTag(this);
				mRequestQueue.add(infoJsRequest);
				mRequestQueue.add(authRequest);
				mRequestQueue.add(tzRequest);
			} catch (MalformedURLException e) {
			}
		}
	};

	private Response.Listener<String> searchLogListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// The two messages are posted in order, so the spinner closes before the list is
			// redrawn.
			Map<String, String> map = NfApiStringRequest.parseString(response);
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
			mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, map));
		}
	};

	private Response.ErrorListener searchLogErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			logger.warn("Http Error : {}", error.toString());
			// Only a connection failure on an http search is retried over https. The retry's URL
			// is https, so its own failure takes the else branch and the user sees an error
			// instead of another retry.
			if (error instanceof NoConnectionError && logRequest.getUrl().startsWith("http:")) {
				retryOnSSL();
			} else {
				mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
				// A 401 reply is reported as missing permission; any other failure, including one
				// with no response at all, is reported as a failed log fetch.
				if (error.networkResponse != null && error.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED) {
					mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
				}
			}
		}

		private void retryOnSSL() {
			getLogData(true);
		}
	};

	/**
	 * Get log data searched in a specific period.
	 * @param useSSL whether to send the request over HTTPS.
	 */
	private void getLogData(boolean useSSL) {
		// Shows the spinner first; searchLogListener or searchLogErrorListener hides it again.
		mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));

		// A fresh bundle records the current search, so a later jump to playback carries the
		// latest checkboxes and period.
		instanceState = new Bundle();
		instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

		getUnixTimestamp(cal1);
		getUnixTimestamp(cal2);

		// The four checkboxes are folded into one event mask that the request sends with the start
		// and end calendars.
		long eventLogMask = NfApiSearchEventLogRequest.makeEventLogMask(mAlarm.isChecked(), mMotion.isChecked(),
				mRecord.isChecked(), mEtc.isChecked());
		try {
			logRequest = new NfApiSearchEventLogRequest(1, useSSL ? "https" : "http", conn.getHost(),
					conn.getHttpPort(), NfApiSearchEventLogRequest.makeParam(eventLogMask, cal1, cal2, true),
					searchLogListener, searchLogErrorListener);
			logRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			logRequest.setTag(this);
			mRequestQueue.add(logRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/** The zone the log times show in: the recorder's, or this phone's when the recorder gave none. */
	private static TimeZone logTimeZone() {
		// Integer.MIN_VALUE marks a recorder zone that is not known; otherwise the index selects a
		// zone ID from ITX.GMT_TIME. TimeZone.getTimeZone falls back to GMT for an ID it does not
		// recognise.
		return ITX.infoTimeZone != Integer.MIN_VALUE ? TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]) : TimeZone.getDefault();
	}

	/**
	 * Update log data on the Log Viewer Screen.
	 * @param logModel (NfApiSearchEventlogModel) searched Log Information.
	 */
	private void updateLogDisplay(NfApiSearchEventlogModel logModel) {
		// Search stays disabled while the list is rebuilt.
		btnSearch.setEnabled(false);

		instanceState = new Bundle();
		instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());
		
		// result_count must be a decimal string, or Integer.valueOf throws NumberFormatException;
		// the dates and logs lists must hold at least that many entries.
		int nResCnt = Integer.valueOf(logModel.result_count);
		TimeZone tz = logTimeZone();
		
		if(nResCnt == 0) {
			logItemList.clear();
			Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			logItemList.clear();
			
			for(int i=0, j=0 ; i<nResCnt; i++, j++)
			{
				// Dates are seconds that may carry a fraction: "1.5" becomes 1500 ms, and the cast
				// drops anything below one millisecond.
				double seconds = Double.parseDouble(logModel.dates.get(j));
				long milliseconds = (long) (seconds * 1000L);
				String logData = logModel.logs.get(j);
				// Items are numbered from 1 in reply order.
				LogItem logItem = new LogItem(i+1, milliseconds, 
						tz, logData);
				logItemList.add(logItem);
			}
		}
		
		logAdapter.notifyDataSetChanged();
		btnSearch.setEnabled(true);
	}
	
	private void updateLogDisplay2(Map<String, String> map) {
		btnSearch.setEnabled(false);

		instanceState = new Bundle();
		instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());
		
		// The reply is flat: result_count n, then keys date0 to date(n-1) and log0 to log(n-1). A
		// count of "2" reads date0, log0, date1 and log1 and yields items 1 and 2; a missing date
		// key makes Double.parseDouble throw.
		int nResCnt = Integer.valueOf(map.get("result_count"));
		TimeZone tz = logTimeZone();
		
		// With no results the list is still cleared and the adapter notified below, so old rows
		// disappear.
		if(nResCnt == 0) {
			logItemList.clear();
			Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
		}
		else {
			logItemList.clear();
			
			for(int i=0 ; i<nResCnt; i++)
			{
				double seconds = Double.parseDouble(map.get("date"+i));
				long milliseconds = (long) (seconds * 1000L);
				String logData = map.get("log"+i);
				LogItem logItem = null;
				try{
					// Log text arrives URL-encoded: "%20" and "+" both decode to a space.
					logItem = new LogItem(i+1,  milliseconds,
						tz, URLDecoder.decode(logData, "utf-8"));
				}catch (UnsupportedEncodingException e) {
					logItem = new LogItem(i+1,  milliseconds,
							tz, logData);
				}finally {
					logItemList.add(logItem);
				}
			}
		}
		
		logAdapter.notifyDataSetChanged();
		btnSearch.setEnabled(true);
	}
	
	/**
	 * Initialize the values of fields to the specified date time.
	 */
	private void initDateTime(long timeMills) {
		// Requires mCalendar to be set by the caller and its zone to be a MySimpleTimeZone; the
		// cast throws otherwise.
		nYear = mCalendar.get(Calendar.YEAR);
		mTimeZone = (MySimpleTimeZone) mCalendar.getTimeZone();

		// Fields are read as-is when the recorder applies DST or the zone has no DST savings.
		if (ITX.infoDst == 1 || mTimeZone.getDSTSavings() == 0)
		{
			nMonthOfYear = mCalendar.get(Calendar.MONTH);
			nDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
			nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
			nMinute = mCalendar.get(Calendar.MINUTE);
			nSecond = mCalendar.get(Calendar.SECOND);
		} 
		else // DST not applied: shift back by the DST savings
		{
			// With savings of 3,600,000 ms, a reference time of 10:30 is read as 09:30; mCalendar
			// is rebuilt from the unshifted time afterwards, so only the n fields carry the shift.
			mCalendar = mytzman.getCalendar(
					timeMills - (long) mTimeZone.getDSTSavings());

			nMonthOfYear = mCalendar.get(Calendar.MONTH);
			nDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
			nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
			nMinute = mCalendar.get(Calendar.MINUTE);
			nSecond = mCalendar.get(Calendar.SECOND);

			mCalendar = mytzman.getCalendar(timeMills);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.title_btn_liveview) {
				// Marked so that onPause skips the restart while live view opens; CLEAR_TOP reuses
				// a live view already in the back stack.
				chkPause = 1;
				Intent newActivity = new Intent();
				newActivity.setClass(getBaseContext(), LiveViewActivity.class);

				newActivity.putExtra("conn", conn);
				newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newActivity);
			}

			else if (v.getId() == R.id.title_btn_search) {
				// A manual search always starts over http; the error listener moves it to https if
				// needed.
				getLogData(false);
			}

			else if (v.getId() == R.id.log_view_date1) {
				// Shown through the managed dialog ids handled in onCreateDialog.
				showDialog(DATE1_DIALOG_ID);
			}

			else if (v.getId() == R.id.log_view_date2) {
				showDialog(DATE2_DIALOG_ID);
			}

			else if (v.getId() == R.id.log_view_time1) {
				showDialog(TIME1_DIALOG_ID);
			}

			else if (v.getId() == R.id.log_view_time2) {
				showDialog(TIME2_DIALOG_ID);
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only entries that carry a channel open playback; others ignore the tap.
			long milliseconds = logItemList.get(position).getMilliseconds();
			String strCh = logItemList.get(position).getCh();
			if (strCh != null) {

				// The calendar is set to GMT; the event instant is stored in seconds in
				// ITX.start_time and passed in milliseconds as selTime.
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(milliseconds);
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				ITX.start_time = getUnixTimestamp(cal);

				chkPause = 1;
				Intent newActivity = new Intent();
				newActivity.setClass(getBaseContext(), PlaybackActivity.class);

				newActivity.putExtra("conn", conn);
				newActivity.putExtra("selTime", cal.getTimeInMillis());
				// The channel text must be a decimal integer, or parseInt throws
				// NumberFormatException.
				newActivity.putExtra("chId", Integer.parseInt(strCh));
				newActivity.putExtra("back", 2);
				// The saved search travels with the event so the log screen can be restored with
				// the same period and filters.
				newActivity.putExtra("instanceState", instanceState);

				startActivity(newActivity);
			}
		}
	};

	/**
	 * Converts a calendar to whole seconds by integer division, dropping milliseconds:
	 * 1,700,000,000,999 ms gives 1,700,000,000. A null calendar gives 0.
	 */
	private long getUnixTimestamp(Calendar cal) {
		long nUnixTimestamp = 0;
		if (cal != null) {
			nUnixTimestamp = cal.getTimeInMillis() / 1000;
		}
		return nUnixTimestamp;
	}

	/**
	 * Update date display on the Text View.
	 * @param v (View) Text View for date/time display.
	 */
	private void updateDisplay(View v) {
		// Rewrites only the text view whose id matches v, in the same formats as
		// initDateTimeDisplay; any other view changes nothing.
		if (v.getId() == R.id.log_view_date1) {
			mDateDisplay1.setText(
					new StringBuilder()
					.append(cal1.get(Calendar.YEAR)).append("/")
					.append(pad(cal1.get(Calendar.MONTH) + 1)).append("/")
					.append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
		}

		else if (v.getId() == R.id.log_view_date2) {
			mDateDisplay2.setText(
					new StringBuilder()
					.append(cal2.get(Calendar.YEAR)).append("/")
					.append(pad(cal2.get(Calendar.MONTH) + 1)).append("/")
					.append(pad(cal2.get(Calendar.DAY_OF_MONTH))));
		}

		else if (v.getId() == R.id.log_view_time1) {
			mTimeDisplay1.setText(
					new StringBuilder()
					.append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":")
					.append(pad(cal1.get(Calendar.MINUTE))).append(":")
					.append(pad(cal1.get(Calendar.SECOND))));
		}

		else if (v.getId() == R.id.log_view_time2) {
			mTimeDisplay2.setText(
					new StringBuilder()
					.append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":")
					.append(pad(cal2.get(Calendar.MINUTE))).append(":")
					.append(pad(cal2.get(Calendar.SECOND))));
		}
	}

	/**
	 * Pad a digit string with a preceding '0' if it contains a single digit only.
	 * @param c digit string to be padded.
	 * @return padded string.
	 */
	private String pad(int c) {
		// Values below 10 get a leading zero, so 7 gives "07" and 12 stays "12"; calendar fields
		// passed here are never negative.
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Fetches the log through connCtrl off the main thread and shows the result when done.
	 */
	private class GetLogTask extends AsyncTask<Void, Void, Map<String, String>> {

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			// Safe from the background thread because mHandler delivers the message on the main
			// thread.
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));
			return connCtrl.requestLogData(conn, cal1, cal2, mAlarm, mMotion, mRecord, mEtc);
		}
		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			// Runs on the main thread: repaints from the result, hides the spinner, then posts a
			// repaint message with the same map.
			updateLogDisplay2(result);
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
			mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, result));
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	private class InitServerInfoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// A failure to fetch the recorder's current time is logged only; the authority check
			// still decides the outcome.
			if (!connCtrl.isSetCurrGMTTime(conn)) {
				logger.error("Fail to get the current time of DVR Server.");
			}
			return checkUserAuthority() ? Boolean.TRUE : Boolean.FALSE;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Setup proceeds only when the user holds search authority; otherwise the permission
			// dialog is shown.
			if (result) {
				mHandler.sendMessage(Message.obtain(mHandler, INITIALIZE_OK));
			} else {
				mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
			}
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity calls this only the first time each id is shown and reuses that dialog
		// afterwards, so the picker starting values come from cal1 and cal2 at that first call. An
		// unknown id returns null.
		switch (id) {
		case DISCONNECT:
			return displayAlertDialog(this, 
					"Connection lost", 
					"Unable to connect to the server at this time.\n" +
					"Please try again in a little while.");
		case PERMISSION_DENIED:
			return displayAlertDialog(this, 
					"No permission", 
					"User authority setting has been changed by administrator.");
		case FAIL_GET_LOG:
			return displayAlertDialog(this, 
					"Connection lost", 
					"Unable to connect to the server at this time.\n" +
					"Please try again in a little while.");
		case DATE1_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener1, cal1.get(Calendar.YEAR),
					cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
		case DATE2_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener2, cal2.get(Calendar.YEAR),
					cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));

		case TIME1_DIALOG_ID:
			// The last argument selects 12-hour display.
			return new TimePickerDialog(this, mTimeSetListener1, cal1.get(Calendar.HOUR_OF_DAY),
					cal1.get(Calendar.MINUTE), false);

		case TIME2_DIALOG_ID:
			return new TimePickerDialog(this, mTimeSetListener2, cal2.get(Calendar.HOUR_OF_DAY),
					cal2.get(Calendar.MINUTE), false);
			
		case IN_PROGRESS:
			// An indeterminate spinner that dims the screen behind it; it can be cancelled with
			// Back, and the response listeners also dismiss it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("Please wait while loading...");
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
			return dialog;
		}

		return null;
	}
	
	public Dialog displayAlertDialog(
			final Context context, 
			final String title, 
			final String msg) {
			
			// Shared by the three error dialogs. The dialog cannot be cancelled, so Ok is the only
			// way out.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
			alertbox.setIcon(R.drawable.alert_dialog_icon);
			alertbox.setTitle(title);
			alertbox.setMessage(msg);
			alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// Set before leaving so onPause skips the restart; without a login group
						// the user goes back to the connection list, otherwise to live view for
						// this connection.
						chkPause = 1;
						
						Intent newActivity = new Intent();
						if(ITX.loginGroup == null)
						{
							newActivity.setClass(getBaseContext(), ConnectionListActivity.class);
						}
						else
						{
							newActivity.setClass(getBaseContext(), LiveViewActivity.class);
							newActivity.putExtra("conn", conn);
						}
						newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newActivity);
					}
				});
			
			alertbox.setCancelable(false);
			return alertbox.create();
	}
	
	// Date Picker.
	private DatePickerDialog.OnDateSetListener mDateSetListener1 =
		new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                // Only the date fields change, and the time of day is kept. Calendar recomputes
                // lazily on the next get, so setting year, month and day in a row gives the chosen
                // date without an intermediate rollover.
                cal1.set(Calendar.YEAR, year);
                cal1.set(Calendar.MONTH, monthOfYear);
                cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateDisplay(mDateDisplay1);
            }
        };
        
    private DatePickerDialog.OnDateSetListener mDateSetListener2 =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                cal2.set(Calendar.YEAR, year);
                cal2.set(Calendar.MONTH, monthOfYear);
                cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateDisplay(mDateDisplay2);
            }
        };
        
    //  Time Picker.
    private TimePickerDialog.OnTimeSetListener mTimeSetListener1 =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal1.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal1.set(Calendar.MINUTE, minute);
                // Seconds are zeroed because the picker has none, so an end time picked as 14:25
                // searches up to 14:25:00.
                cal1.set(Calendar.SECOND, 0);

                updateDisplay(mTimeDisplay1);
            }
        };
        
        
    private TimePickerDialog.OnTimeSetListener mTimeSetListener2 =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal2.set(Calendar.MINUTE, minute);
                // As for the start time, the end time's seconds are reset to 0.
                cal2.set(Calendar.SECOND, 0);

                updateDisplay(mTimeDisplay2);
            }
        };
}
