/*
 * Plays back recorded DVR video for a chosen time and channel, with controls for direction, speed,
 * pause and channel layout. onResume reads the launch extras before the base class resumes, and
 * initRTSP creates a PlaybackReceiver and writes the starting playback state into the shared
 * static fields of ITX. Click handlers change ITX.direction, ITX.speed, ITX.current_view_cnt and
 * ITX.current_view_channel, then call doPause followed by doPlay so the new settings take effect.
 * doPlay also redraws the status icons from ITX. The back and live-view buttons tear down the
 * stream and open another activity, passing the connection along.
 */
package com.galdevo.dvrviewer.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.NfAuthChecker;
import com.dallaria.stream.PlaybackReceiver;
import com.dallaria.stream.StreamReceiver;
import com.dallaria.utils.MyTimeZoneManager;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;

public class PlaybackActivity extends VideoPlayBaseActivity implements
		GestureDetector.OnGestureListener, StreamReceiver.ReceiverListener {
	View playbackController;
	View titleBarController;
	View channelController;
	View title;
	/**
	 * Copied into ITX.play_mode by initRTSP.
	 */
	protected final int playMode = 2;
	View infoStaus;
	View infoSpeed;
	View ctrlBox;
	View btnBack;
	View btnLiveview;
	View ctrlFasterBackward;
	View ctrlPlayBackward;
	View ctrlPause;
	View ctrlPlayForkward;
	View ctrlFasterForward;
	View btn1ch;
	View btn4ch;
	View playbackStatusInfo;

	long selTime;
	/**
	 * Set to 1 just before doTearDown when leaving this screen.
	 */
	int chkPause;
	/**
	 * Exponent for fast playback, so ITX.speed becomes 2 to this power. It is 0 for normal play or
	 * pause and cycles through 1 to 6 for fast play.
	 */
	int speed;
	/**
	 * A value of 1 makes the back button return to SearchByTimelineActivity; any other value
	 * returns to SearchByLogActivity.
	 */
	int back;
	int chId;
	ActivityManager am;
	private MyTimeZoneManager mytzman;
	/**
	 * Flipped by the menu key and by taps on the video surface.
	 */
	private boolean showControlPanel = false;
	/**
	 * Bundle received from the search screen and handed back to it on the back button.
	 */
	private Bundle instanceState;
	
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// These extras are read before super.onResume so that chId, selTime and back are set
		// before the base class's resume logic runs.
		Bundle bundle = getIntent().getExtras();
		instanceState = bundle.getBundle("instanceState");
		selTime =bundle.getLong("selTime");
		chId = bundle.getInt("chId");
		back = bundle.getInt("back");
		int message = bundle.getInt("message");
		speed = 0;
		
		// Only -1 produces a toast; every other message value shows nothing.
		switch(message){
		case -1:
			Toast.makeText(PlaybackActivity.this, "DST Applied", Toast.LENGTH_SHORT).show();
			break;
		}
			
		super.onResume();
	}

	@Override
	protected boolean checkUserAuthority() {
		return super.checkUserAuthority(NfAuthChecker.SEARCH_AUTHORITY);
	}

	@Override
	protected void showHideControls(boolean isShow) {
		if (isShow) {
			ctrlBox.setVisibility(View.VISIBLE);
			playbackStatusInfo.setVisibility(View.VISIBLE);
			playbackController.setVisibility(View.VISIBLE);
		}else{
			playbackController.setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The flag flips on every call, but visibility is applied only when the progress bar is
		// hidden and one channel is shown. Returning false means no options menu is displayed.
		showControlPanel = !showControlPanel;
		if (!progressbar.isShown() && ITX.current_view_cnt == 1) {
			if (showControlPanel) {
				playbackController.setVisibility(View.VISIBLE);
			} else {
				playbackController.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	public void initRTSP() {
		super.initRTSP();

		// Created after super.initRTSP, which is expected to have set host and rtspPort.
		receiver = new PlaybackReceiver(host, rtspPort);

		// Starts each session forward at x1 in a single-channel view of chId, with the RTSP
		// sequence number reset to 0.
		ITX.play_mode = playMode;
		ITX.RTSPSeqNb = 0;
		ITX.direction = true;
		ITX.speed = 1;
		ITX.current_view_channel = chId;
		ITX.current_view_cnt = 1;
		ITX.checkDisplayNosignal = true;

	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.playback_overlay_surface);
		mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);
		mVideoView.getDrawer().setUseSync(true);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}

	@Override
	protected void initControlItems() {
		playbackController = findViewById(R.id.playback_controller);

		titleBarController = findViewById(R.id.title_bar);
		btnBack = findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(itemClickListener);

		title = findViewById(R.id.title);

		btnLiveview = findViewById(R.id.title_btn_liveview);
		btnLiveview.setOnClickListener(itemClickListener);

		channelController = findViewById(R.id.channel_controller);

		btn1ch = findViewById(R.id.live_view_1ch);
		btn1ch.setOnClickListener(itemClickListener);

		btn4ch = findViewById(R.id.live_view_4ch);
		btn4ch.setOnClickListener(itemClickListener);
		// The 4-channel layout button is hidden when the DVR reports fewer than 4 channels.
		if (ITX.infoDVRChannel < 4) {
			btn4ch.setVisibility(View.GONE);
		}

		ctrlBox = findViewById(R.id.playback_ctrl_box);

		ctrlFasterBackward = findViewById(R.id.playback_faster_backward);
		ctrlFasterBackward.setOnClickListener(itemClickListener);

		ctrlPlayBackward = findViewById(R.id.playback_play_backward);
		ctrlPlayBackward.setOnClickListener(itemClickListener);

		ctrlPause = findViewById(R.id.playback_pause);
		ctrlPause.setOnClickListener(itemClickListener);

		ctrlPlayForkward = findViewById(R.id.playback_play_forward);
		ctrlPlayForkward.setOnClickListener(itemClickListener);

		ctrlFasterForward = findViewById(R.id.playback_faster_forward);
		ctrlFasterForward.setOnClickListener(itemClickListener);

		playbackStatusInfo = findViewById(R.id.playback_stauts_info);

		infoStaus = findViewById(R.id.playback_status);
		infoSpeed = findViewById(R.id.speed_rate);
	}

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// controls are ignored while the progress bar is visible
			if (progressbar.isShown()) {
				return;
			}

			// A tap on the surface toggles the panel only in single-channel view.
			if (v.getId() == R.id.itxsurfaceview) {
				if (ITX.current_view_cnt != 1) {
					return;
				}

				showControlPanel = !showControlPanel;

				if (showControlPanel) {
					playbackController.setVisibility(View.VISIBLE);
				} else {
					playbackController.setVisibility(View.GONE);
				}
			} else if (v.getId() == R.id.title_btn_back) {
				chkPause = 1;
				// The stream is torn down before the next activity starts. CLEAR_TOP then returns
				// to an existing instance of the target if one is on the stack.
				doTearDown();

				Intent intent = new Intent();
				if(back==1){
					intent.setClass(getBaseContext(),
							SearchByTimelineActivity.class);
				}else{
					intent.setClass(getBaseContext(),
							SearchByLogActivity.class);
				}				
				// selTime and instanceState are sent back so the search screen can restore where
				// the user was.
				intent.putExtra("selTime", selTime);
				intent.putExtra("conn", conn);
				intent.putExtra("instanceState", instanceState);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (v.getId() == R.id.title_btn_liveview) {
				chkPause = 1;
				doTearDown();
				
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (v.getId() == R.id.live_view_1ch) {
				ctrlBox.setVisibility(View.VISIBLE);
				playbackStatusInfo.setVisibility(View.VISIBLE);
				ITX.current_view_cnt = 1;
				// Rounds down to the first channel of its block of four. For example, channel 6
				// gives (5/4)*4+1 = 5, and channel 4 gives (3/4)*4+1 = 1. The 1-channel view
				// therefore shows the block's first channel, not the current one.
				ITX.current_view_channel = (ITX.current_view_channel - 1) / 4
						* 4 + 1;
				ITX.maxFrame = 15;
				
				// Pausing and then playing again restarts the stream with the new layout.
				doPause();
				doPlay();
			} else if (v.getId() == R.id.live_view_4ch) {
				ctrlBox.setVisibility(View.GONE);
				playbackStatusInfo.setVisibility(View.GONE);
				ITX.current_view_cnt = 4;
				ITX.current_view_channel = (ITX.current_view_channel - 1) / 4
						* 4 + 1;
				ITX.maxFrame = 15;
				
				doPause();
				doPlay();
			} else if (v.getId() == R.id.live_view_16ch) {
				channelController.setVisibility(View.GONE);
				ctrlBox.setVisibility(View.GONE);
				playbackStatusInfo.setVisibility(View.GONE);
				ITX.current_view_cnt = 16;
				// The 16-channel layout always starts at channel 1 and hides the channel and
				// playback controls.
				ITX.current_view_channel = 1;
				ITX.maxFrame = 15;
				
				doPause();
				doPlay();
			} else if (v.getId() == R.id.playback_faster_backward) {
				// Each press raises the exponent, wrapping from 7 back to 1. If playback was going
				// forward, the direction flips and the exponent resets to 1, so the first press
				// always gives x2. Presses then give x4, x8 and so on up to x64, then wrap to x2.
				speed++;
				if (speed > 6) {
					speed = 1;
				}
				doPause();
				if (ITX.direction) {
					speed = 1;
					ITX.direction = false;
				}
				// playback rate is 2 to the power of speed
				int rate = 1;
				for (int i = 0; i < speed; i++) {
					rate *= 2;
				}
				ITX.speed = rate;
				doPlay();
			} else if (v.getId() == R.id.playback_play_backward) {
				// Normal reverse playback: the exponent goes to 0 and the rate to x1.
				speed = 0;
				doPause();
				if (ITX.direction) {
					ITX.direction = false;
				}
				ITX.speed = 1;
				doPlay();
			} else if (v.getId() == R.id.playback_pause) {
				// Skipped entirely when the receiver event is 7. Resetting speed to 0 means the
				// next fast press starts at x2.
				if (receiver.getEvent() != 7) {
					doPause();
					infoStaus
							.setBackgroundResource(R.drawable.playback_speed_pause);
					infoSpeed.setVisibility(View.INVISIBLE);
					speed = 0;
					ITX.speed = 1;
				}
			} else if (v.getId() == R.id.playback_play_forward) {
				speed = 0;
				doPause();
				if (!ITX.direction) {
					ITX.direction = true;
				}
				ITX.speed = 1;
				doPlay();
			} else if (v.getId() == R.id.playback_faster_forward) {
				// Mirrors the fast-backward branch. Switching from backward to forward resets the
				// exponent to 1, so the first press gives x2.
				speed++;
				if (speed > 6) {
					speed = 1;
				}
				doPause();
				if (!ITX.direction) {
					speed = 1;
					ITX.direction = true;
				}
				int rate = 1;
				for (int i = 0; i < speed; i++) {
					rate *= 2;
				}
				ITX.speed = rate;
				doPlay();
			}
		}
	};

	@Override
	public void doPlay() {
		// Icons are refreshed after super.doPlay, so they reflect the ITX state the stream was
		// started with.
		super.doPlay();
		setInfoStatus();
	}

	/**
	 * Direction chooses between the forward and backward icons, and a speed of 1 versus anything
	 * higher chooses between the plain and fast variants. The badge covers only powers of two from
	 * 2 to 64; any other speed leaves infoSpeed as it was.
	 */
	private void setInfoStatus() {
		if (ITX.direction) {
			if (ITX.speed == 1) {
				infoStaus
						.setBackgroundResource(R.drawable.playback_play_forward);
			} else {
				infoStaus
						.setBackgroundResource(R.drawable.playback_speed_faster_forward);
			}
		} else {
			if (ITX.speed == 1) {
				infoStaus
						.setBackgroundResource(R.drawable.playback_play_backward);
			} else {
				infoStaus
						.setBackgroundResource(R.drawable.playback_speed_faster_backward);
			}
		}

		switch (ITX.speed) {
		case 1:
			infoSpeed.setVisibility(View.INVISIBLE);
			break;
		case 2:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x2);
			break;
		case 4:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x4);
			break;
		case 8:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x8);
			break;
		case 16:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x16);
			break;
		case 32:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x32);
			break;
		case 64:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x64);
			break;
		default:
			break;
		}

	}

}
