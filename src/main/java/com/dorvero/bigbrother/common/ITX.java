/*
 * Holds the state the whole app shares, as static fields that one part writes and others read.
 * HTTP replies fill the device information and the permissions. ParseResponseMsg stores the RTSP
 * session id and the Digest realm and nonce, and VideoPlayView stores the surface size. play_mode,
 * start_time, direction and speed carry the stream request that the screens choose. The frame
 * queue passes received RTP frames on to decoding, with one decoder handle for each channel.
 */
package com.dorvero.bigbrother.common;

import android.os.Environment;

import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.header.ITXRTPData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 앱 전체가 공유하는 상태: 접속한 기기의 정보, 사용자 권한, 스트림 제어 값.
 */
public class ITX {
	/** 기기가 보내는 시간대 번호(INFO_TIMEZONE) 순서의 시간대 이름. 12번이 GMT+00:00 이다. */
	public static final String[] GMT_TIME = { "GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:00",
			"GMT-08:00", "GMT-07:00", "GMT-06:00", "GMT-05:00", "GMT-04:00", "GMT-03:00", "GMT-02:00",
			"GMT-01:00", "GMT+00:00", "GMT+01:00", "GMT+02:00", "GMT+03:00", "GMT+04:00", "GMT+05:00",
			"GMT+06:00", "GMT+07:00", "GMT+08:00", "GMT+09:00", "GMT+10:00", "GMT+11:00", "GMT+12:00",
			"GMT+13:00", "GMT+14:00" };

	public static String PACKAGE_NAME;

	// 접속 사용자
	public static String userName;
	public static String userPass;
	public static String loginUser;
	public static String loginGroup;

	// 사용자 권한 (0/1)
	public static int archMan, archUsr;
	public static int ptzMan, ptzUsr;
	public static int remoteMan, remoteUsr;
	public static int setupMan, setupUsr;
	public static int searchMan, searchUsr;

	// info.js 의 기기 정보
	public static String infoModel;
	public static String modelName;
	public static String infoVendor;
	public static int infoDVRReady;
	public static int infoDVRStatus;
	/**
	 * Defaults to 16 channels. This value also sizes infoCovertCh, infoCamTitle and itxDecodIndex
	 * when the class loads, so changing it later does not resize those arrays.
	 */
	public static int infoDVRChannel = 16;
	public static int infoDisconnectReson;
	public static String infoLanguage;
	/**
	 * Integer.MIN_VALUE means that no time zone is known yet, the same value Validator.stringToInt
	 * returns for text that is not a number. A known value is a GMT_TIME index from 0 to 26.
	 */
	public static int infoTimeZone = Integer.MIN_VALUE;
	public static int infoDateFormat;
	public static int infoTimeFormat;
	public static int infoDst;
	public static String infoCamType;
	public static int infoRTSPPort;
	public static int[] infoCovertCh = new int[infoDVRChannel];
	public static String[] infoCamTitle = new String[infoDVRChannel];
	public static int infoCamTitleOn;
	public static int infoEventIconOn;
	public static int infoExistDisk;
	public static int modelType;
	public static boolean pRef;
	public static boolean isSupportAdaptiveStream;
	public static SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * NfApiTimezoneRequest.procTimeZone returns this value when a time zone reply is not a
	 * success.
	 */
	public static MyTimeZoneManager mytzman;

	// 라이브 상태 (get_live.live.status)
	public static String[] actVloss;
	public static long sysdbCamTitle;
	public static long sysdbCovert;
	public static long sysdbTzone;
	public static long curr_gmttime;

	// RTSP
	public static String command = "OPTIONS";
	public static int RTSPSeqNb;
	/**
	 * Holds the Session header value without the parameters after ';', as ParseResponseMsg stores
	 * it; "12345678;timeout=60" keeps "12345678".
	 */
	public static String RTSPid;
	/**
	 * realm and nonce come from the last WWW-Authenticate header that ParseResponseMsg read; a
	 * header that lacks one of them leaves its old value in place.
	 */
	public static String realm;
	public static String nonce;
	public static boolean isRtspAuth;
	/**
	 * 1 for live video and 2 for playback, as the screens set it.
	 */
	public static int play_mode;
	public static long start_time;
	public static int speed = 1;
	/** true 는 정방향 재생, false 는 역방향. */
	public static boolean direction = true;
	public static boolean useSEED = false;
	public static SeedCipher seed = new SeedCipher(new byte[16]);

	// 화면
	public static int current_view_channel = 1;
	public static int current_view_cnt = 1;
	public static int maxFrame;
	/**
	 * Surface size in pixels, which VideoPlayView.surfaceChanged writes each time the surface
	 * changes.
	 */
	public static int newWidth;
	public static int newHeight;
	public static boolean checkDisplayNosignal;
	public static boolean chkSave;
	public static boolean isFirst;

	// 스레드 제어
	public static boolean Receiver_run;
	public static boolean View_run;
	public static boolean PlaybackView_run;
	public static boolean endLiveViewThread;

	/** 수신한 RTP 프레임을 디코더로 넘기는 큐. */
	public static BlockingQueue<ITXRTPData> queue = new ArrayBlockingQueue<ITXRTPData>(160);
	/** 체널마다 하나의 디코더 핸들. */
	public static int[] itxDecodIndex = new int[infoDVRChannel];

	/**
	 * 스냅샷을 저장할 폴더(외부 저장소의 사진 폴더/DvrViewer). 없으면 만든다.
	 */
	public static String getFilePath() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DvrViewer");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
