/*
 * Shows a DVR server's recordings for one day as a row of slots per channel, lets the user pick a
 * date and time with dialogs or by touching the timeline, and opens live view or playback.
 * onResume reads the connection and start time from the intent, fills the shared date and time
 * fields, and starts an authority-check task and a timeline-search task. The search task fetches
 * and adjusts the slot string off the UI thread, stores it in strTimelineData and posts progress
 * and repaint messages to mHandler. drawTimelineBar measures the row views and paints them from
 * that string. The measured geometry is then what onTouchEvent uses to turn a touch x into a time
 * of day.
 */
package com.galdevo.dvrviewer.activities;

import android.annotation.SuppressLint;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.SearchController;
import com.dorvero.bigbrother.views.Timeline;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.dallaria.utils.MySimpleTimeZone;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchByTimelineActivity extends Activity {
    
	final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Connection passed in as the "conn" extra; used for every server call and forwarded to the
	 * live view and playback activities.
	 */
	private Connection conn;
	ConnectController connCtrl;
	
	/* View Component */
	private ImageView btnLiveview;
	private ImageView btnPlay;
	
	/* Datetime */
	private MySimpleTimeZone mTimeZone;
    private Calendar mCalendar;
	private boolean isAmongDST;
	/**
	 * Selected date and time shared by the pickers, touch handling, the text display and the
	 * timestamps sent to the server; nMonthOfYear is 0-based like Calendar.MONTH.
	 */
	private int nYear;
	private int nMonthOfYear;
	private int nDayOfMonth;
	private int nHourOfDay;
	private int nMinute;
	private int nSecond;
	private MyTimeZoneManager mytzman;
	
	/* Date & Time Picker */
    private TextView mDateDisplay;
    private TextView mTimeDisplay;
    /**
     * Dialog ids share one int space with the IN_PROGRESS and error codes passed to showDialog, so
     * all of them must stay distinct.
     */
    public static final int DATE_DIALOG_ID = 0;
    public static final int TIME_DIALOG_ID = 1;
    
    /* Timeline */
    private String strTimelineData;
	/**
	 * 144 slots per day: 86400 s / 144 = 600 s per slot, matching nResolution.
	 */
	private static int nCount = 144;
	private static int nResolution = 600;
	private ImageView mTimeMargin;
	private View mTimelineLayout;
	private View mTimelineBar;
	/**
	 * Stays 0 unless a title button launched another activity; onPause checks it to decide whether
	 * to restart the package.
	 */
	int chkPause;
	private int nTLStatusLeft;
	private int nTLStatusTop;
	private int nTLStatusRight;
	private int nTLStatusBottom;
	private int nTLStatusWidth;
	private int nTLStatusHeight;
	private int nTLLayoutLeft;
	private int nTLLayoutTop;
	private int nTLLayoutRight;
	private int nTLLayoutBottom;
	private int nTLLayoutWidth;
	private int nTLLayoutHeight;
	/**
	 * On-screen x range covered by the status rows, set in drawTimelineBar and used to clamp and
	 * convert touches.
	 */
	private int nTLScopeMinX;
	private int nTLScopeMinY;
	private int nTLScopeMaxX;
	private int nTLScopeMaxY;
	ActivityManager am;
	
	/* Return Code */
	protected static final int INITIALIZE_OK = 0;
	private static final int PERMISSION_DENIED = -4;
	private static final int DISCONNECT = -5;
	private static final int FAIL_GET_TIMELINE = -6;
	private static final int IN_PROGRESS = 2;
	protected static final int PROGRESS_GONE = -7;
	protected static final int PROGRESS_SHOW = -8;
	private static final int TIMELINE_REPAINT = -9;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.search_by_timeline);
    }
    
    @Override
	protected void onResume() 
	{
    	super.onResume();
    	/* Input Parameter */
		Bundle extras = getIntent().getExtras(); 
		// Runs on every resume, so coming back to this screen resets the selection to the
		// "selTime" extra and fetches again.
		conn = (Connection)extras.getParcelable("conn");
		
		connCtrl = ConnectController.getInstance(this);

    	/* Request Server Info */
    	new InitServerInfoTask().execute();
    	
		/* Title Buttons */
        btnLiveview = (ImageView)findViewById(R.id.title_btn_liveview);
        btnPlay = (ImageView)findViewById(R.id.title_btn_play);
        btnLiveview.setOnClickListener(clickListener);
        btnPlay.setOnClickListener(clickListener);
        
        /* Date & Time Picker */
        mDateDisplay = (TextView) findViewById(R.id.search_timeline_input_date);
        mTimeDisplay = (TextView) findViewById(R.id.search_timeline_input_time);
        mDateDisplay.setOnClickListener(clickListener);
        mTimeDisplay.setOnClickListener(clickListener);
        
        /* Initialize Variable */
        chkPause = 0;
        am = ((ActivityManager)getSystemService(ACTIVITY_SERVICE));
        
        /* Get Datetime */
    	mytzman =ITX.mytzman;
        // "selTime" is in milliseconds. A value of 0, which getLong also returns when the extra is
        // absent, falls back to ITX.curr_gmttime, which is in seconds and is therefore multiplied
        // by 1000.
        long timeMill = extras.getLong("selTime");
        if (timeMill == 0)
        	timeMill = ITX.curr_gmttime*1000L;
        logger.info("time stamp for unit time : " + timeMill);
        // mCalendar must be set before initDateTime, which reads its fields and time zone.
        mCalendar = mytzman.getCalendar(timeMill);
		isAmongDST = mytzman.isDateAmongDST(timeMill);
		initDateTime(timeMill);
		
    	/* Timeline Bar */
		mTimeMargin = (ImageView)findViewById(R.id.timeline_margin);
    	mTimelineBar = findViewById(R.id.timeline_bar);
		mTimelineLayout = findViewById(R.id.timeline_layout);
		
		// Needs mTimeZone and the date fields from initDateTime, because getTimelineData builds
		// the start timestamp from them.
		retrieveTimeLine();
		
	}
    
    @SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case INITIALIZE_OK:
    			initialize();
    			break;
    		case PERMISSION_DENIED:			
    			showDialog(PERMISSION_DENIED);
    			break;
    		case DISCONNECT:			
    			showDialog(DISCONNECT);
    			break;
    		case PROGRESS_SHOW:
    			showDialog(IN_PROGRESS);
    			break;
    		case PROGRESS_GONE:
    			// Depends on PROGRESS_SHOW having been handled first, because dismissDialog
    			// rejects an id that was never shown.
    			dismissDialog(IN_PROGRESS);
    			break;
    		case TIMELINE_REPAINT:
    			drawTimelineBar();
    			break;
    		}
    	}
    };
    
    private void initialize() 
    {

    }

    @Override
    protected void onPause() 
    {    	
    	// Only when the activity is left by a path other than the title buttons (chkPause still 0)
    	// is the app's package restarted through ActivityManager.
    	if (chkPause == 0) 
    	{
    		am.restartPackage(getPackageName());
    	}
    	
    	super.onPause();
    }
    
    @Override
    public void onBackPressed() 
    {
    	super.onBackPressed();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Paints one channel's row from its nCount slots. Each pixel column i reads slot
     * i*nCount/width; with a width of 288, column 100 reads slot 50. Pixel rows 2 to 8 are set
     * grey for '0' and to a blue gradient for any other character. The width comes from
     * drawTimelineBar. If there is no data, the row keeps the plain status image.
     */
    private Bitmap fillTimeLine(int channel)
    {    			
    	Bitmap statusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.search_timeline_status_0);
		Bitmap rowBitmap = Bitmap.createScaledBitmap(statusBitmap, nTLStatusWidth, 11, false);
    	
    	if (strTimelineData != null)
    	{
	    	// Channel c occupies characters c*144 up to (c+1)*144; channel 2 is characters 288 to
	    	// 431.
	    	String strRes = strTimelineData.substring(channel*nCount, (channel+1)*nCount);
			
			for(int i=0; i<nTLStatusWidth; i++) 
			{
				int slot = i * nCount / nTLStatusWidth;
				
				if (strRes.charAt(slot) == '0') { 			
					rowBitmap.setPixel(i, 2, 0xFF8A8D93);
					rowBitmap.setPixel(i, 3, 0xFF8A8D93);
					rowBitmap.setPixel(i, 4, 0xFF8A8D93);
					rowBitmap.setPixel(i, 5, 0xFF8A8D93);				
					rowBitmap.setPixel(i, 6, 0xFF8A8D93);
					rowBitmap.setPixel(i, 7, 0xFF8A8D93);
					rowBitmap.setPixel(i, 8, 0xFF8A8D93);
				}
				else {
					rowBitmap.setPixel(i, 2, 0xFF70E2FF);
					rowBitmap.setPixel(i, 3, 0xFF6CDFFC);
					rowBitmap.setPixel(i, 4, 0xFF5AD2F1);
					rowBitmap.setPixel(i, 5, 0xFF43C2E2);
					rowBitmap.setPixel(i, 6, 0xFF2AAFD1);
					rowBitmap.setPixel(i, 7, 0xFF139FC2);
					rowBitmap.setPixel(i, 8, 0xFF0293B8);
				}			    					
			}
    	}    	

		// The row is built 11 px tall and only stretched to the measured row height at the end.
		return Bitmap.createScaledBitmap(rowBitmap, nTLStatusWidth, nTLStatusHeight, false);
    }

    /**
     * showDialog calls this once per id and caches the result, so the pickers get fresh values in
     * onPrepareDialog rather than here.
     */
    @Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		
		switch(id) 
		{
			case PERMISSION_DENIED:			
				dialog = displayAlertDialog(this, 
											"No permission",
											"User authority setting has been changed by administrator.");
				break;
			case DISCONNECT:
				dialog = displayAlertDialog(this, 
											"Connection lost",
											"Unable to connect to the server at this time.\nPlease try again in a little while.");
				break;
			case FAIL_GET_TIMELINE:
				dialog = displayAlertDialog(this, 
											"Fail get time line",
											"Failed to retrieve data..\nPlease try again in a little while.");
				break;
			case IN_PROGRESS:				
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Please wait while loading...");
				progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);			
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				dialog = progressDialog;
				break;
			case DATE_DIALOG_ID:
	            dialog = new DatePickerDialog(this,
	            			mDateSetListener,
	            			nYear, nMonthOfYear, nDayOfMonth);
	            break;
	        case TIME_DIALOG_ID:
	        	dialog = new TimePickerDialog(this,
	                	mTimeSetListener, 
	                	nHourOfDay, nMinute, false);
	            break;
			default:
				dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Every alert built here ends the activity when Ok is pressed; it is not cancelable, so the
	 * back key cannot close it without finishing.
	 */
	public Dialog displayAlertDialog (Context context, String title, String txtMsg) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(txtMsg);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				finish();
			}
		});	
		
	  	builder.setCancelable(false);
	  	return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch (id)
		{
			case DATE_DIALOG_ID:
	            ((DatePickerDialog) dialog).updateDate(nYear, nMonthOfYear, nDayOfMonth);
	            break;
	        case TIME_DIALOG_ID:
	        	((TimePickerDialog) dialog).updateTime(nHourOfDay, nMinute);
	            break;
		}
	}
	
	/**
	 * The time zone is taken before any DST shift; year, month, day and time reflect the shifted
	 * instant.
	 */
	private void initDateTime(long timeMills)
	{
	    // get the current date from calendar object
	    this.nYear = this.mCalendar.get(Calendar.YEAR);
	    // Requires mytzman to return calendars whose zone is a MySimpleTimeZone; any other zone
	    // type makes this cast throw ClassCastException.
	    this.mTimeZone = (MySimpleTimeZone)this.mCalendar.getTimeZone();

	    // shift back by the DST savings when the DST setting is off and the time is in summer time
    	if (ITX.infoDst != 1 && mTimeZone.inDaylightTime(new Date(timeMills)))
    	{
    		// When the DST setting is off, the displayed fields of a summer time are taken one
    		// savings period earlier. With 3600000 ms of savings, 14:00 shows as 13:00.
    		mCalendar = this.mytzman.getCalendar(timeMills - this.mTimeZone.getDSTSavings());

    		this.nYear = this.mCalendar.get(Calendar.YEAR);
    		this.nMonthOfYear = this.mCalendar.get(Calendar.MONTH);
	    	this.nDayOfMonth = this.mCalendar.get(Calendar.DAY_OF_MONTH);	
	    	this.nHourOfDay = this.mCalendar.get(Calendar.HOUR_OF_DAY);
	    	this.nMinute = this.mCalendar.get(Calendar.MINUTE);
	    	this.nSecond = this.mCalendar.get(Calendar.SECOND);
	    	// restore the calendar, the shift is for display only
	    	mCalendar = this.mytzman.getCalendar(timeMills);
    	}
    	else
    	{
    		// nYear was already read before the branch, so only the remaining fields are taken
    		// here.
    		this.nMonthOfYear = this.mCalendar.get(Calendar.MONTH);
	    	this.nDayOfMonth = this.mCalendar.get(Calendar.DAY_OF_MONTH);	
	    	this.nHourOfDay = this.mCalendar.get(Calendar.HOUR_OF_DAY);
	    	this.nMinute = this.mCalendar.get(Calendar.MINUTE);
	    	this.nSecond = this.mCalendar.get(Calendar.SECOND);	
    	}	    	
		
	}
	
	/**
	 * Builds the given local fields in timeZone and converts them to whole seconds. Calendar.set
	 * leaves the millisecond field from getInstance, and dividing by 1000 drops it. If DST is off
	 * and the instant is in summer time, one savings period is added; with 3600000 ms of savings,
	 * a shown 13:00 is sent as the 14:00 instant (+3600 s).
	 */
	private long getUnixTimestamp(int year, int month, int day, int hour, int minute, int second, MySimpleTimeZone timeZone) 
	{
		Calendar cal = Calendar.getInstance(timeZone);
		cal.set(year, month, day, hour, minute, second);
		long nUnixTimestamp = cal.getTimeInMillis()/1000;

		// Adds the savings back when DST is off and the time is in summer time, undoing the display
		// shift in initDateTime so the server gets the real instant.
		if (ITX.infoDst == 0)
		{
			if (mTimeZone.inDaylightTime(cal.getTime()))
				nUnixTimestamp += mTimeZone.getDSTSavings()/1000;
		}
		
		logger.info("unix time : " + nUnixTimestamp);
		return nUnixTimestamp;
	}
	
	/**
	 * Corrects the slot string when the 24 h starting at starttimeInMills crosses a DST change.
	 * When the day starts in DST and ends outside it, each of the dstLen slots from the end-time
	 * slot is merged with the slot dstLen later: 'A' if both are recorded, 'B' if only the later
	 * one is, 'C' if only the earlier one is. Otherwise each channel's slots from the start-time
	 * slot are shifted right by dstLen, with '0' filling the gap. fillTimeLine draws A, B and C as
	 * recorded.
	 */
	private void applyDST(long starttimeInMills, Map<String, String> map)
	{
		String rtRes = map.get("RTRes");
		// A missing "RTRes" leaves the map as it is; the map itself must not be null.
		if (rtRes == null) return;
		StringBuffer sBuf = new StringBuffer(rtRes);
		
		// 86400000 / 144 = 600000 ms per slot; dividing a transition time by it gives a slot index
		// within the channel.
		int resol = 86400000/nCount;
		Calendar cal1 = mytzman.getCalendar(starttimeInMills);
		// Last millisecond of the day, so a day ending exactly at midnight is judged by its own
		// final instant.
		Calendar cal2 = mytzman.getCalendar((starttimeInMills + 86400000L) - 1);
		
		boolean inDST1 = mTimeZone.inDaylightTime(cal1.getTime());
		boolean inDST2 = mTimeZone.inDaylightTime(cal2.getTime());
		
		if (inDST1 != inDST2)
		{
			// number of 10-minute slots covered by the DST savings
			int dstLen = mTimeZone.getDSTSavings()/1000/60/10;
			if (inDST1)
			{			
				long endTime = mTimeZone.getDstEndTime();
				for (int ch=0;ch<ITX.infoDVRChannel;ch++)
				{
					int start = (int) (nCount*ch + endTime/resol);
					int end = start + dstLen;
					for (int pos=start;pos<end;pos++)
					{
						int posDST = pos+dstLen;
						int posMax = nCount*(ch+1);
						// Stops the merge at the channel's end, or where the partner slot would
						// fall past the channel or the whole string.
						if (posDST>=nCount*ITX.infoDVRChannel || posDST>=posMax || pos>=posMax) break;
						if (rtRes.charAt(pos)!='0' && rtRes.charAt(posDST)!='0') sBuf.setCharAt(pos, 'A');
						else if (rtRes.charAt(pos)=='0' && rtRes.charAt(posDST)!='0') sBuf.setCharAt(pos, 'B');
						else if (rtRes.charAt(pos)!='0' && rtRes.charAt(posDST)=='0') sBuf.setCharAt(pos, 'C');
					}
				}
			}
			else
			{
				long dstStartTime = mTimeZone.getDstStartTime();
				
				char emptyChars[] = new char[dstLen];
				Arrays.fill(emptyChars, '0');
				String emptySlots = new String(emptyChars);
				for (int ch=0;ch<ITX.infoDVRChannel;ch++)
				{
					int start = (int) (nCount*ch + dstStartTime/resol);
					int end = start + dstLen;
					int padStart = start;
					int padLen = nCount*(ch+1) - end;
					int whole_end = nCount*(ch+1);
					// Must be copied before the gap is zeroed. Example: transition slot 12 and
					// dstLen 6 on channel 0 give start 12, end 18 and padLen 126; characters 12 to
					// 137 move to 18 to 143, and the old last 6 slots are dropped.
					String movedSlots = sBuf.substring(padStart, padStart+padLen);
					sBuf.replace(start, end, emptySlots);
					sBuf.replace(end, whole_end, movedSlots);
				}
			}
			// The map is rewritten only when the day crosses a change; otherwise RTRes is left as
			// the server sent it.
			map.put("RTRes", sBuf.toString());
		}
	}
	
	private boolean checkUserAuthority()
	{
		// True only when the server check for SEARCH_AUTHORITY returns SUCCESS_TO_CONNECT; any
		// other code counts as no permission.
		int returnValue = connCtrl.checkConnection(conn, ConnectController.SEARCH_AUTHORITY); 
		if (returnValue != ConnectController.SUCCESS_TO_CONNECT)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Asks the server for 144 slots of 600 s from local midnight of the selected date, then
	 * DST-adjusts the result. The slot string is returned only when the return code is
	 * "0x00000000" and its length is channels*144 (576 for 4 channels); otherwise it returns null.
	 */
	private String getTimelineData() 
	{
		SearchController searchCtrl = new SearchController();
		long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
		
		Map<String, String> map = searchCtrl.searchTimeLine(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw(), nStartTime, nResolution, nCount, 1);
		
		// Runs before validation, so it also sees failed responses; it does nothing if RTRes is
		// absent.
		applyDST(nStartTime*1000, map);
		
		if (map.get("return_code") != null && 
			map.get("RTRes") != null && 
			map.get("return_code").equals("0x00000000") &&
			map.get("RTRes").length() == ITX.infoDVRChannel*nCount) 
		{			
			return map.get("RTRes");			
		}
		else 
		{			
			return null;
		}			
	}
	
	/**
	 * Fields are shown zero-padded, with the month shifted to 1-based; 9 h 5 min 0 s shows as
	 * "09:05:00".
	 */
	private void updateDisplay() 
	{
		this.mDateDisplay.setText(
	        new StringBuilder().append(nYear).append(".")
	            .append(pad(nMonthOfYear + 1)).append(".")
	            .append(pad(nDayOfMonth)));
		
		this.mTimeDisplay.setText(
	        new StringBuilder().append(pad(nHourOfDay)).append(":")
	        	.append(pad(nMinute)).append(":")
	        	.append(pad(nSecond)));
	}
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() 
	    {
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	        {
	            // Only the date changes; the chosen time of day is kept, and the new day is
	            // fetched.
	            nYear = year;
	            nMonthOfYear = monthOfYear;
	            nDayOfMonth = dayOfMonth;
	            retrieveTimeLine();
	        }
	    };
	    
	    // the callback received when the user "sets" the time in the dialog
		private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		    new TimePickerDialog.OnTimeSetListener() 
		    {
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		        {
		            nHourOfDay = hourOfDay;
		            nMinute = minute;
		            // The time picker has no seconds, so the seconds are reset.
		            nSecond = 0;
		            retrieveTimeLine();
		        }
		    };
	
	private void retrieveTimeLine() 
	{
		// The fetch is asynchronous, so the text below updates right away while the rows repaint
		// only when the task posts TIMELINE_REPAINT.
		new SearchTimelineTask().execute();
		updateDisplay();
	}
	
	/**
	 * Requires TimelineLayout.mStatus to hold laid-out row views, one per channel; the first row's
	 * grandparent is taken as the layout. The method records the touch scope, gives each row a
	 * Timeline foreground and a data bitmap background, and moves the marker to the selected time.
	 */
	private void drawTimelineBar()
	{
		View timelineStatus = TimelineLayout.mStatus[0];	
		View timelineLayout = (View) timelineStatus.getParent().getParent();
		
		nTLLayoutLeft = timelineLayout.getLeft();
		nTLLayoutHeight = timelineLayout.getHeight();
		
		nTLStatusLeft = timelineStatus.getLeft();
		nTLStatusWidth = timelineStatus.getWidth();
		nTLStatusHeight = timelineStatus.getHeight();
		
		nTLScopeMinX = nTLLayoutLeft + nTLStatusLeft;
		nTLScopeMaxX = nTLScopeMinX + nTLStatusWidth;
		nTLScopeMinY = nTLStatusTop;
		nTLScopeMaxY = nTLLayoutHeight;
	    	
    	mTimeMargin.setMinimumWidth(nTLScopeMinX);

    	Drawable timelineDrawable = new Timeline(nTLStatusWidth, nTLStatusHeight);
    	for (int i=0; i<ITX.infoDVRChannel; i++)
    	{
    		TimelineLayout.mStatus[i].setImageDrawable(timelineDrawable);
    		TimelineLayout.mStatus[i].setMinimumHeight(nTLStatusHeight);
    		Drawable background = new BitmapDrawable(fillTimeLine(i));
    		TimelineLayout.mStatus[i].setBackgroundDrawable(background);
    	}
    	
    	// The marker x comes from the minute of the day; with scope start 40, width 288 and 12:30
    	// (750 min): 40 + 288*750/1440 = 190.
    	int nNow = nTLScopeMinX + nTLStatusWidth*(nHourOfDay*60 + nMinute)/(24*60);
    	// The marker is placed 8 px left of the computed x, the same offset the touch handler
    	// uses.
    	mTimelineBar.setPadding(nNow-8, 0, -8, 0);
	}

    /* Utility functions */
    private String pad(int c) 
	{
		// Two-digit form for values 0 to 9; values of 10 or more are left as they are.
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
	
	/**
	 * Clamps x to the row scope, moves the marker and sets the selected time from x. For example,
	 * with width 288, x = scope start + 144 gives 720 min, so 12:00. Only the display changes; no
	 * fetch is made. It returns true to consume the touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
    	float x = event.getX();
		event.getY(); // y is not used
		switch(event.getAction()) 
		{
	    case MotionEvent.ACTION_DOWN: 
	    	{
	    		if (x<nTLScopeMinX) 
	    		{
	    			x = nTLScopeMinX;
	    		}
	    		else if (x>nTLScopeMaxX) 
	    		{
	    			x = nTLScopeMaxX;
	    		}

	            mTimelineBar.setPadding(((int)x-8), 0, -8, 0);
	            mTimelineBar.invalidate();
	            
	            // Capped at 1439 so the right edge maps to 23:59 instead of 24:00.
	            int nTotalMinute = Math.min((int)((x-nTLScopeMinX)*24*60/nTLStatusWidth), 24*60-1);
	            
            	nHourOfDay = nTotalMinute/60;
            	nMinute = nTotalMinute%60;
            	nSecond = 0;
            	
            	updateDisplay();
            	break;
            }
	    // Same handling as ACTION_DOWN, so dragging updates the time continuously.
	    case MotionEvent.ACTION_MOVE:
	        {
	    		if (x<nTLScopeMinX) 
	    		{
	    			x = nTLScopeMinX;
	    		}
	    		else if (x>nTLScopeMaxX) 
	    		{
	    			x = nTLScopeMaxX;
	    		}

	            mTimelineBar.setPadding(((int)x-8), 0, -8, 0);
	            mTimelineBar.invalidate();
	            
	            int nTotalMinute = Math.min((int)((x-nTLScopeMinX)*24*60/nTLStatusWidth), 24*60-1);
	            
            	nHourOfDay = nTotalMinute/60;
            	nMinute = nTotalMinute%60;
            	nSecond = 0;
            	
            	updateDisplay();
            	break;
	        }
		}
		return true;
	}
	
    View.OnClickListener clickListener = new View.OnClickListener() 
    {
	    public void onClick(View v) 
	    {
	    	if (v.getId() == R.id.title_btn_liveview)
	    	{
	    		// Marks the exit as intentional so onPause does not restart the package.
	    		chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
	    	}
	    	else if (v.getId() == R.id.title_btn_play)
	    	{	    		
	    		chkPause = 1;
	    		int message = 0;   		
				long dateStartTimeMillis;
				// get the up to date selection time
				dateStartTimeMillis = 1000*getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute, nSecond, mTimeZone);
				ITX.start_time = (dateStartTimeMillis)/1000;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				intent.putExtra("selTime", dateStartTimeMillis);
				intent.putExtra("chId", 1);
				intent.putExtra("back", 1);
				intent.putExtra("message", message);
				startActivity(intent);
	    	}
	    	else if (v.getId() == R.id.search_timeline_input_date)
	        {
	        	showDialog(DATE_DIALOG_ID);	        	
	        }
	        else if (v.getId() == R.id.search_timeline_input_time)
	        {
	        	showDialog(TIME_DIALOG_ID);
	        }	 
	    }
    };
    
    /**
     * Passes touches on mTimelineLayout to onTouchEvent; returning false leaves the event
     * unconsumed for the view itself.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() 
    {
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (v == mTimelineLayout) 
			{
				onTouchEvent(event);
			}
			
			return false;
		}    	
    };
    
	/**
	 * In the background it refreshes the server time, where failure is only logged, and checks
	 * search authority. On the UI thread it then posts INITIALIZE_OK, or PERMISSION_DENIED, which
	 * shows a dialog that ends the activity.
	 */
	private class InitServerInfoTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// get the current server time to have the correct date input in timeline
			boolean returnVal = connCtrl.isSetCurrGMTTime(conn);
			if (!returnVal)
			{
				logger.error("Fail to get the current time of DVR Server.");	
			}
			
			if (!checkUserAuthority())
			{
				return false;
			}			
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			if (result)
			{
				// got user and server info
				mHandler.sendMessage(Message.obtain(mHandler, INITIALIZE_OK));
			}
			else
			{
				// no permission
				mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));				
		}
		
		
	}

	/**
	 * Stores the fetched slot string (or null) in strTimelineData. It then posts PROGRESS_GONE
	 * followed by TIMELINE_REPAINT, so the rows are repainted even after a failed fetch and then
	 * show no recordings.
	 */
	private class SearchTimelineTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			// Posted from the worker thread; mHandler hands it to the UI thread to show the
			// dialog.
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));
			
			strTimelineData = getTimelineData();	          
			
			return strTimelineData;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));	
			mHandler.sendMessage(Message.obtain(mHandler, TIMELINE_REPAINT));
		}
	}
}
