/*
 * Base activity for live DVR viewing. On resume it reads a Connection from the intent, points the
 * shared RequestManager at an OkHttp-based stack, and queues four HTTP requests: info, auth,
 * timezone and live status. Each success listener marks its request done in httpInitJobs and calls
 * init(). Only once all four are done and the subclass's authority check passes does init() start
 * the RTSP receiver and hand the decoder's output to the video view. Buttons, flings and taps
 * change the shared ITX channel and view count, then call doPlay. Receiver and internal events go
 * through handler to toggle the progress bar or open dialogs. onPause stops the stream, decoder,
 * polling timer and this activity's pending requests.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.NfAuthChecker;
import com.dallaria.decoder.ITXDecoder;
import com.dallaria.httpapi.NfApiLiveStatusModel;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.LiveReceiver;
import com.dallaria.stream.StreamReceiver;
import com.dallaria.utils.MyTimeZoneManager;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the layout, the controls, the authority check and control visibility. This
 * class is the gesture listener for its own detector and receives stream messages through
 * msgReceived.
 */
public abstract class VideoPlayBaseActivity extends Activity implements
        android.view.GestureDetector.OnGestureListener, StreamReceiver.ReceiverListener {
    /**
     * Both request fields are taken from the RequestManager singleton in onResume, after its HTTP
     * stack has been replaced.
     */
    protected RequestQueue mRequestQueue;
    protected RequestManager mRequestManager;


    final Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * A cancelled java.util.Timer cannot schedule again, so onResume builds a new one each time
     * and onPause cancels it.
     */
    private Timer mTimer;

    /**
     * Delay in milliseconds (10 s) between one live-status response and the next poll.
     */
    protected static final long HTTP_POLL_INTERVAL = 10000;

    // Constants ==============================================================
    public static final int RTSP_DISCONNECT_DIALOG = -6;

    public static final int DISCONNECT_DIALOG = -5;

    public static final int PERMISSION_DIALOG = -4;

    public static final int NO_PTZ_AUTH = -3;

    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

    VideoPlayView mVideoView;

    ProgressBar progressbar;

    /**
     * Flipped by a confirmed single tap; it also gates the long-press info overlay in
     * onKeyLongPress.
     */
    protected boolean showControlPanel;


    Connection conn;

    protected Toast tNoPermission;

    private ActivityManager am;

    StreamReceiver receiver;

    /**
     * Written on receiver failures and by handler case 3.
     */
    String dialogTitle;

    /* Play mode */
    protected final int playMode = 1;

    protected GestureDetector gestureScanner;

    /**
     * Swipe limits: distances in raw touch pixels, and velocity in pixels per second as reported
     * by GestureDetector.
     */
    private static final int SWIPE_MIN_DISTANCE = 60;

    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private static final int SWIPE_MAX_OFF_PATH = 250;

    /**
     * Set to 1 whenever the stream is being left: on pause, on opening another screen, or on a
     * dialog's Ok.
     */
    int chkPause;

    /**
     * Becomes true only when dialog 3 is created. After that, handler case 3 no longer opens the
     * RTSP disconnect dialog.
     */
    boolean isShowDialog;

    MyTimeZoneManager mytzman;
    protected String host;

    protected int rtspPort;

    int stateFps = 0;

    private boolean toggleInfoDraw = false;

    private boolean isFirst  = true;

    private boolean isException;

    ITXDecoder decoder;

    /**
     * Reset on each resume and set by init() once playback is wired. The live-status poll task
     * waits for it.
     */
    private boolean isInit = false;

    // Methods ================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Called from onResume before initControlItems.
     */
    protected abstract void setLayout();

    protected abstract void initControlItems();
    /**
     * Checked by init() after all HTTP jobs finish; false leads to the permission dialog.
     */
    protected abstract boolean checkUserAuthority();
    protected abstract void showHideControls(boolean show);


    /**
     * Rebuilds the whole session on every resume: toast, HTTP stack, requests, ITX state and a
     * running decoder. Playback itself starts later, from init().
     */
    protected void onResume() {
        super.onResume();

        isInit = false;
        mTimer = new Timer();
        showControlPanel = false;
        tNoPermission = Toast.makeText(this, "No permission", Toast.LENGTH_SHORT);
        // From API 30 a text toast has no view, and the taps ask for its view: give it one.
        TextView noPermissionView = new TextView(this);
        noPermissionView.setText("No permission");
        tNoPermission.setView(noPermissionView);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The launching intent must carry a Connection parcelable under "conn"; host, ports and
        // credentials all come from it.
        conn = extras.getParcelable("conn");

        // The RequestManager is initialised first, then given the OkHttp stack, and only then is
        // the queue read from it.
        RequestManager.init(getBaseContext());

        HttpStack httpstack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(httpstack);

        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();

        // Trimmed credentials are stored in the shared ITX fields. The Connection values are
        // passed untrimmed to the request setters below.
        ITX.userName = conn.getUserId().trim();
        ITX.userPass = conn.getUserPw().trim();
        mytzman = ITX.mytzman;

        getString(R.string.full);


        setLayout();


        initControlItems();

        // Made Connection to DVR ==================================================================
        gestureScanner = new GestureDetector(this);
        gestureScanner.setOnDoubleTapListener(doubleTapListener);

        this.host = conn.getHost();
        this.rtspPort = conn.getRtspPort();
        try {
            // A MalformedURLException from this or any request constructor in the block finishes
            // the activity before any request is queued.
            url = new URL("http", conn.getHost(), conn.getHttpPort(), "");
            liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
            liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            // Each request is tagged with the activity so that mRequestQueue.cancelAll(this) in
            // onPause drops it.
            liveStatusRequest.setTag(this);

            infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), infoJsListener, httpLiveErrorListener);
            infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), infoJsListener, httpLiveErrorListener);
            infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            infoJsRequest.setTag(this);

            authRequest = new NfApiAuthRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), authListener, httpLiveErrorListener);
            authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            authRequest.setTag(this);

            tzRequest = new NfApiTimezoneRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), tzListener, httpLiveErrorListener);
            tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            tzRequest.setTag(this);

            // Every job starts at 0, and its listener sets it to 1. The keys are class simple
            // names, so an https replacement of the same class reports into the same entry.
            this.httpInitJobs.put(liveStatusRequest.getClass().getSimpleName(), 0);
            this.httpInitJobs.put(infoJsRequest.getClass().getSimpleName(), 0);
            this.httpInitJobs.put(authRequest.getClass().getSimpleName(), 0);
            this.httpInitJobs.put(tzRequest.getClass().getSimpleName(), 0);


            // The live status request is queued last. Its listener also calls init(), which waits
            // until all four entries are 1.
            mRequestQueue.add(infoJsRequest);
            mRequestQueue.add(authRequest);
            mRequestQueue.add(tzRequest);
            mRequestQueue.add(liveStatusRequest);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            finish();
        }

        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        chkPause = 0;
        isShowDialog = false;
        // Shared playback state starts as a single view of channel 1 with the OPTIONS command.
        ITX.command = "OPTIONS";
        ITX.current_view_channel = 1;
        ITX.current_view_cnt = 1;

        ITX.View_run = true;
        ITX.checkDisplayNosignal = true;


        // The decoder runs from resume onward; init() later attaches it to the receiver and its
        // output queue to the video view.
        decoder = new ITXDecoder();
        decoder.useDefaultQueue();
        decoder.startDecode();
    }

    /**
     * Handles the layout buttons. The view-count buttons change ITX state and replay the stream;
     * the search, log and setup buttons need an authority and otherwise show the no-permission
     * toast.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            if (v.getId() == R.id.live_view_1ch) {
                ITX.current_view_cnt = 1;
                // Snaps the channel to the first of its group of four, e.g. channel 7 gives
                // (6/4)*4+1 = 5.
                ITX.current_view_channel = (ITX.current_view_channel - 1) / 4
                        * 4 + 1;
                ITX.maxFrame = 15;
                doPlay();
            } else if (v.getId() == R.id.live_view_4ch) {
                ITX.current_view_cnt = 4;
                ITX.current_view_channel = (ITX.current_view_channel - 1) / 4
                        * 4 + 1;
                ITX.maxFrame = 3;
                doPlay();

            } else if (v.getId() == R.id.live_view_16ch) {
                ITX.current_view_cnt = 16;
                // The 16-channel layout always starts from channel 1.
                ITX.current_view_channel = 1;
                ITX.maxFrame = 0;
                doPlay();

            } else if (v.getId() == R.id.live_view_disconnect) {
                onBackPressed();
            } else if (v.getId() == R.id.live_view_logview) {
                // Before another screen opens, the stream is torn down and the Connection is
                // passed along in the same "conn" extra.
                if (nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
                    chkPause = 1;

                    doTearDown();
                    Intent intent = new Intent();
                    intent.setClass(VideoPlayBaseActivity.this.getBaseContext(),
                            SearchByLogActivity.class);
                    intent.putExtra("conn", conn);
                    startActivity(intent);

                } else {
                    // The toast is shown only if it is not already on screen, so repeated taps do
                    // not queue copies. getView() relies on the view set in onResume.
                    if (!tNoPermission.getView().isShown()) {
                        tNoPermission.show();
                    }
                }
            } else if (v.getId() == R.id.live_view_search) {

                if (nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
                    chkPause = 1;

                    doTearDown();
                    Intent intent = new Intent();
                    intent.setClass(VideoPlayBaseActivity.this.getBaseContext(),
                            SearchByTimelineActivity.class);
                    intent.putExtra("conn", conn);
                    startActivity(intent);

                } else {
                    if (!tNoPermission.getView().isShown()) {
                        tNoPermission.show();
                    }
                }

            } else if (v.getId() == R.id.live_view_setup) {
                if (nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY)) {
                    chkPause = 1;
                    doTearDown();
                    Intent intent = new Intent();
                    intent.setClass(VideoPlayBaseActivity.this.getBaseContext(),
                            SetupActivity.class);
                    intent.putExtra("conn", conn);
                    startActivity(intent);
                } else {
                    if (!tNoPermission.getView().isShown()) {
                        tNoPermission.show();
                    }
                }
            } else if (v.getId() == R.id.title_btn_back) {
            }
        } // end of onClick()
    };

    protected NfApiLiveStatusRequest liveStatusRequest;

    /**
     * Each response hides the progress bar if it is visible, applies the status, marks the job
     * done and schedules the next poll. The first response may also complete init().
     */
    private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            if (progressbar.isShown()) {
                // what = 1 makes handler hide the progress bar and re-enable the no-signal
                // display.
                Message msg1 = handler.obtainMessage();
                msg1.what = 1;
                msg1.arg2 = 0;
                msg1.obj = null;
                handler.sendMessage(msg1);
            }

            try {
                Map<String, String> result_map = NfApiStringRequest
                        .parseString(response);


                int resultChkConn = NfApiStringRequest
                        .checkResponse(result_map);

                NfApiLiveStatusRequest.procLiveStatus(result_map, resultChkConn);

                httpInitJobs.put(NfApiLiveStatusRequest.class.getSimpleName(), 1);
                // Poll the live status again once initialization has finished
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        while (!isInit) ;
                        mRequestQueue.add(liveStatusRequest);
                    }
                }, HTTP_POLL_INTERVAL);
                // Later responses skip init() because isInit is already set.
                if (!isInit) {
                    init();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    /**
     * Called after every HTTP success, and proceeds only once isPrepared() is true and isInit is
     * false. A failed authority check posts PERMISSION_DIALOG and leaves isInit false. Otherwise
     * it creates the receiver, starts play, and then attaches decoder, view queue and listener.
     */
    private void init() {
        if (!isInit && isPrepared()) {
            if (!checkUserAuthority()) {
                logger.error("Permission Error");
                Message msg = handler.obtainMessage();
                msg.what = VideoPlayBaseActivity.PERMISSION_DIALOG;
                msg.arg2 = 0;
                msg.obj = null;
                handler.sendMessage(msg);
            } else {
                initRTSP();
                doPlay();
                receiver.setDecoder(decoder);
                // mVideoView may be null here, for example after onPause cleared it; the view
                // queue is then left unset.
                if (mVideoView != null) {
                    mVideoView.getDrawer().setQueue(decoder.getOutput_queue_bmdata());
                }
                receiver.setReceiverListener(this);
                isInit = true;
            }
        } else {
            logger.info("not ready to init");
        }
    }

    protected URL url;
    /**
     * Job name to state: 0 pending, 1 done. It is filled in onResume before any request is queued.
     */
    protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();
    protected NfApiTimezoneRequest tzRequest;
    protected NfApiInfoJsRequest infoJsRequest;
    protected NfApiAuthRequest authRequest;
    protected NfApiLiveStatusModel nfApiLiveStatusModel = new NfApiLiveStatusModel();

    /**
     * Filled by authListener and consulted by the button handlers and checkUserAuthority(int).
     */
    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            retryOnSSL(error);
            logger.info("LOGGER FAIL");

        }

        // Only NoConnectionError of the http request triggers a retry over https on the same port;
        // other errors are just logged. Replacing the field also makes the timer poll use the https
        // request from then on.
        private void retryOnSSL(VolleyError error) {
            // The "http:" prefix check means a failure of the https replacement does not re-send
            // again.
            if (error instanceof NoConnectionError && liveStatusRequest.getUrl().startsWith("http:")) {

                try {
                    liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
                    liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    liveStatusRequest.setTag(VideoPlayBaseActivity.this);
                    mRequestQueue.add(liveStatusRequest);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    /**
     * Parses the info response, applies it to DVR settings, then marks its job and tries init().
     */
    private Response.Listener<String> infoJsListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            Map<String, String> result_map = NfApiInfoJsRequest.parseInfoJs(response);
            logger.info("{} SUCCESS {}", "InfoJs", result_map.get("return_code"));
            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(result_map);

            httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), 1);

            init();
        }
    };
    /**
     * The auth map updates nfAuthChecker before init(), so the subclass's authority check sees the
     * DVR's answer.
     */
    private Response.Listener<String> authListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            Map<String, String> result_map = NfApiStringRequest.parseString(response);
            logger.info("{} SUCCESS {}", "Auth", result_map.get("return_code"));

            nfAuthChecker.update(result_map);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
            init();

        }
    };
    /**
     * Replaces the shared ITX.mytzman with the zone built from the response before marking the
     * job.
     */
    private Response.Listener<String> tzListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {

            Map<String, String> result_map = NfApiStringRequest.parseString(response);
            logger.info("{} SUCCESS {}", "TZ", result_map.get("return_code"));
            ITX.mytzman = NfApiTimezoneRequest.procTimeZone(result_map);


            httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), 1);
            init();
        }
    };

    protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            retryOnSSL(error);
            logger.warn("Http Error : {}", error.toString());
        }

        // When any of the three http requests fails to connect, all three are re-sent over https,
        // once. The replacements have the same classes, so their listeners complete the same
        // httpInitJobs entries.
        private void retryOnSSL(VolleyError error) {
            // Only infoJsRequest's URL is checked. Once it is https, connection failures of any of
            // the three requests no longer trigger a re-send.
            if (error instanceof NoConnectionError && infoJsRequest.getUrl().startsWith("http:")) {
                try {
                    infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), infoJsListener, httpLiveErrorListener);
                    infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), infoJsListener, httpLiveErrorListener);
                    infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());

                    infoJsRequest.setTag(VideoPlayBaseActivity.this);

                    authRequest = new NfApiAuthRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), authListener, httpLiveErrorListener);
                    authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    authRequest.setTag(VideoPlayBaseActivity.this);

                    tzRequest = new NfApiTimezoneRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), tzListener, httpLiveErrorListener);
                    tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    tzRequest.setTag(VideoPlayBaseActivity.this);

                    mRequestQueue.add(infoJsRequest);
                    mRequestQueue.add(authRequest);
                    mRequestQueue.add(tzRequest);
                } catch (MalformedURLException e) {
                }
            }
        }
    };

    /**
     * Returns false at the first entry that is not 1, logging its name. HashMap order is
     * unspecified, so which pending job is logged can vary. Returns true when every entry is 1.
     */
    private boolean isPrepared() {
    	for(Map.Entry<String, Integer> job : httpInitJobs.entrySet()){
            if (job.getValue() != 1) {
                logger.info("Job {} is not ready", job.getKey());
                return false;
            }
            if (job.getValue() != 1) {
                logger.info("Job {} error {}", job.getKey(), job.getValue());
                return false;
            } else {
                logger.info("Job {} complete", job.getKey());
            }
        }
        logger.info("Job all Completed");
        return true;
    }


    /**
     * Stops the stream and receiver, drops the view reference, stops the decoder, and cancels the
     * timer and every request tagged with this activity. onResume rebuilds all of them.
     */
    protected void onPause() {
        doTearDown();
        chkPause = 1;

        mVideoView = null;

        if (receiver != null) {
            // The listener is removed before stop(), so messages from the stopping receiver no
            // longer reach handler.
            receiver.unregisterListener(this);
            receiver.stop();
        }

        if (chkPause == 0) {

        }
        super.onPause();
        decoder.setRunning(false);
        mTimer.cancel();
        mRequestQueue.cancelAll(this);
    }

    protected void onStop() {
        super.onStop();

    }

    protected void onDestroy() {
        super.onDestroy();

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch goes through the gesture detector, which calls onFling here and the tap
        // callbacks in doubleTapListener.
        return gestureScanner.onTouchEvent(e);
    }



    /**
     * Converts a size given in dp to pixels for the current display.
     */
    private int convertDpToPx(int size) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, getResources()
                        .getDisplayMetrics());
    }

    /**
     * Vertical drift over 250 px rejects the fling. A left swipe pages forward by the current view
     * count, and a right swipe pages back. Example with 16 channels in the 4-channel view: from
     * 13, left gives 17 > 16, so 1; from 1, right gives -3, so 16-4+1 = 13.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        ViewConfiguration.get(this);

        logger.debug("Delta X : {}-{}x{}-{} ({},{}x{})",
                e1.getX(), e2.getX(),
                e1.getY(), e2.getY(),
                SWIPE_MIN_DISTANCE,
                SWIPE_THRESHOLD_VELOCITY,
                SWIPE_MAX_OFF_PATH);

        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
            return false;
        } else if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            ITX.current_view_channel += ITX.current_view_cnt;
            if (ITX.current_view_channel > ITX.infoDVRChannel)
                ITX.current_view_channel = 1;

        } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            ITX.current_view_channel -= ITX.current_view_cnt;
            if (ITX.current_view_channel <= 0)
                ITX.current_view_channel = ITX.infoDVRChannel
                        - ITX.current_view_cnt + 1;

        }

        // Any fling not rejected, including one too short or slow to page, shows the progress bar
        // (code 2) and replays the current channel.
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.arg2 = 0;
        msg.obj = null;
        handler.sendMessage(msg);
        doPlay();

        return true;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    /**
     * Overload that lets subclasses test one authority flag against the DVR's auth reply.
     */
    protected boolean checkUserAuthority(int auth) {
        return nfAuthChecker.hasAuthority(auth);
    }

    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are ignored while the progress bar is visible, so the panel is not toggled
            // during loading.
            if (!progressbar.isShown()) {
                showControlPanel = !showControlPanel;
                showHideControls(showControlPanel);
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        // Maps the tap to a grid cell and switches to a single view of that channel. Example in
        // the 4-channel view with W=800, H=480 and a tap at (600, 300): ty=275, column (int)1.5=1,
        // row (int)1.14=1, so cell 3 and the channel becomes base+3. In the single view only
        // maxFrame changes.
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            final int W = mVideoView.getWidth();
            final int H = mVideoView.getHeight();

            // A fixed 25 px is subtracted from the tap's y before the row is computed.
            final int heightOfStatus = 25;
            float tx = e.getX();
            float ty = e.getY() - heightOfStatus;
            int cell = 0;

            ITX.maxFrame = 15;

            switch (ITX.current_view_cnt) {
                case 1:
                    break;
                case 4: {
                    cell = (int) (tx / W * 2.0f) + (int) (ty / H * 2.0f) * 2;
                    showHideControls(true);
                    ITX.current_view_channel = ITX.current_view_channel + cell;
                    ITX.current_view_cnt = 1;
                    doPlay();
                }
                break;
                case 16: {
                    cell = (int) (tx / W * 4.0f) + (int) (ty / H * 4.0f) * 4;

                    showHideControls(true);
                    ITX.current_view_channel = ITX.current_view_channel + cell;
                    ITX.current_view_cnt = 1;
                    doPlay();
                }
                break;
            }
            return true;
        }
    };

    /* Receiver */
    private void resetRTSP() {
        try {
            Log.e("resetRTSP", "resetRTSP");
            if (receiver != null) {
                receiver.stop();
            }
            ITX.queue.clear();
        } catch (Exception e) {
            e.printStackTrace();
            dialogTitle = "Disconnection DVR";
            showDialog(3);
            if (receiver != null)
                receiver.stop();
        }
    }

    /**
     * Creates a LiveReceiver for the RTSP host and port and clears the frame queue. On failure it
     * shows dialog 3, but still resets the ITX play fields below.
     */
    public void initRTSP() {
        try {
            receiver = new LiveReceiver(this.host, this.rtspPort);
            ITX.queue.clear();
        } catch (Exception e) {
            Log.e("initRTSP", "init RTSP Error");
            e.printStackTrace();
            dialogTitle = "Disconnection DVR";
            showDialog(3);
            if (receiver != null)
                receiver.stop();
        }
        ITX.play_mode = playMode;
        ITX.RTSPSeqNb = 0;

        ITX.chkSave = false;

        isException = false;
        isFirst = false;
    }

    private void checkVloss() {
    }

    /**
     * Starts RTSP play for the current channel unless the shared video-loss flags rule it out. In
     * that case the stream is torn down instead.
     */
    public void doPlay() {
        logger.debug("[Debug] doPlay...................");

        // Converts the 1-based current channel to an index into ITX.actVloss.
        int nSelectChannel = ITX.current_view_channel - 1;

        if (ITX.current_view_cnt == 1) {
            // With a single view, a "1" flag for the channel tears down and hides the progress bar
            // instead of playing.
            if (ITX.actVloss[nSelectChannel].equals("1")) {
                doTearDown();
                Message msg1 = handler.obtainMessage();
                msg1.what = 1;
                msg1.arg2 = 0;
                msg1.obj = null;
                handler.sendMessage(msg1);
                return;
            }
        } else {
            int noSignalCount = 0;

            // With several channels, only the four flags starting at nSelectChannel are checked,
            // in the 16-channel view too. If none of them is "0", the stream is torn down.
            for (int i = 0; i < 4; i++) {
                if (ITX.actVloss[i + nSelectChannel].equals("0")) {
                    noSignalCount++;
                }
            }

            if(noSignalCount == 0) {
                doTearDown();
                return;
            }
        }

        ITX.isRtspAuth = false;
        // RTSP auth is cleared and the sequence number set to 10 before play() is called.
        ITX.RTSPSeqNb = 10;
        logger.debug("receiver.state = " + receiver.getState());
        receiver.play();
    }

    public void doTearDown() {
        if (receiver != null) {
            receiver.stop();
        }
    }

    /**
     * Shows the progress bar, switches the shared command to PAUSE and pauses the receiver.
     */
    public void doPause() {
        progressbar.setVisibility(View.VISIBLE);
        ITX.command = "PAUSE";
        receiver.pause();
    }

    /**
     * Builds a non-cancelable alert for each known id. Id 3 also sets isShowDialog; any other id
     * returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case RTSP_DISCONNECT_DIALOG:
                dialog = displayAlertDialog(this, "RTSP Connection lost",
                        "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;

            case DISCONNECT_DIALOG:
                dialog = displayAlertDialog(this, "HTTP Connection lost",
                        "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;

            case PERMISSION_DIALOG:
                dialog = displayAlertDialog(this, "No permission",
                        "User authority setting has been changed by administrator.");
                break;


            case 3:
                isShowDialog = true;
                dialog = displayAlertDialog(this, "HTTP Connection lost",
                        "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;

            default:
                dialog = null;
                break;
        }

        return dialog;

    }

    /**
     * Every dialog built here has a single Ok button, which stops the receiver and flags and then
     * finishes the activity.
     */
    public Dialog displayAlertDialog(Context context, String title,
                                     String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                chkPause = 1;
                ITX.Receiver_run = false;
                ITX.View_run = false;
                if (receiver != null) {
                    receiver.stop(); // STOP
                }
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();

    }

    /**
     * Moves receiver events onto handler, which belongs to the activity's thread. arg1 stays 0, so
     * a receiver code 3 always takes the first branch of handler case 3.
     */
    @Override
    public void msgReceived(StreamReceiver.ReceiverMessage msg) {
        Message m = new Message();
        m.what = msg.code;
        m.obj = msg.str;
        handler.sendMessage(m);
    }

    /**
     * Codes: the negative dialog ids stop the flags and open their dialog, 1 hides the progress
     * bar, 2 shows it, and 3 carries an arg1 sub-code with the text in obj.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RTSP_DISCONNECT_DIALOG:

                    progressbar.setVisibility(View.GONE);
                    ITX.Receiver_run = false;
                    ITX.View_run = false;
                    showDialog(RTSP_DISCONNECT_DIALOG);
                    break;
                case DISCONNECT_DIALOG:
                    progressbar.setVisibility(View.GONE);
                    ITX.Receiver_run = false;
                    ITX.View_run = false;
                    showDialog(DISCONNECT_DIALOG);
                    break;

                case PERMISSION_DIALOG:
                    showDialog(PERMISSION_DIALOG);
                    break;

                case 1:
                    progressbar.setVisibility(View.GONE);
                    ITX.checkDisplayNosignal = true;
                    break;
                case 2:
                    progressbar.setVisibility(View.VISIBLE);
                    ITX.checkDisplayNosignal = false;
                    break;
                case 3:
                    if (progressbar.isShown()) progressbar.setVisibility(View.GONE);
                    // arg1 0 stops the receiver and playback flags and opens the RTSP dialog
                    // unless dialog 3 is already up. 1 pauses. Any other value only shows the text
                    // as a toast.
                    if (msg.arg1 == 0) {
                        ITX.Receiver_run = false;
                        ITX.PlaybackView_run = false;

                        dialogTitle = (String) msg.obj;
                        if (!isShowDialog)
                            showDialog(RTSP_DISCONNECT_DIALOG);
                    } else if (msg.arg1 == 1) {
                        ITX.Receiver_run = false;
                        ITX.PlaybackView_run = false;

                        dialogTitle = (String) msg.obj;
                        doPause();

                        progressbar.setVisibility(View.GONE);
                    } else if (msg.arg1 == 2) {
                        Toast.makeText(VideoPlayBaseActivity.this,
                                (String) msg.obj, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(VideoPlayBaseActivity.this,
                                (String) msg.obj, Toast.LENGTH_LONG).show();
                    }

                    break;
            } // end of switch
        }
    };

    /**
     * With the control panel shown, a long press on Back toggles the FPS and resolution overlay on
     * the video view. Otherwise the default handling applies.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = true;

        if (showControlPanel) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                toggleInfoDraw = !toggleInfoDraw;
                mVideoView.getDrawer().setbFpsDraw(toggleInfoDraw);
                mVideoView.getDrawer().setbResolutionDraw(toggleInfoDraw);
            } else {
                result = super.onKeyLongPress(keyCode, event);
            }
        } else {
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }
}
