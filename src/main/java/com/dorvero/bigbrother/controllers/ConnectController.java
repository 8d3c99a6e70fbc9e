/*
 * Connects to a DVR over its HTTP API and caches what the device reports in static fields on ITX,
 * so the values stay in place between calls and across connections. checkConnection first calls
 * getLiveStatus, which uses LiveController to fill the user authority fields (falling back to
 * SetupController's user authority setup when the reply lacks them), the per-channel arrays and
 * the sysdb counters. It then tests the requested authority with hasAuthority and reloads
 * /info/info.js through isSetDVRInfo. Every reply map is classified by checkResponse, which also
 * leaves a readable text in responseMsg. setConnection loads a saved connection row through the
 * DBAdapter, and validateConnection checks its fields before use.
 */
package com.dorvero.bigbrother.controllers;

import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;

import com.dallaria.httpapi.proc.NfApiSearchEventLogRequest;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectController extends BaseController {
	final Logger logger = LoggerFactory.getLogger(getClass()); 			
	/**
	 * Private and non-final, so DEBUG messages reach the logger only when this flag is set to
	 * true.
	 */
	private static boolean USE_DEBUG = false;
	
	/**
	 * Result codes returned by checkConnection, checkResponse and getLiveStatus; 1 to 4 mirror the
	 * device return codes that checkResponse recognises, and 5 is also checkResponse's default for
	 * anything it cannot classify.
	 */
	public static final int SUCCESS_TO_CONNECT = 0;
	public static final int DEVICE_RESOURCE_FULL = 1;
	public static final int DEVICE_INTERNAL_ERR = 2;
	public static final int REQ_PARAMETER_ERR = 3;
	public static final int AUTHENTICATION_ERR = 4;
	public static final int FAIL_TO_CONNECT = 5;
	
	/**
	 * Authority kinds passed to checkConnection and hasAuthority; for manager and user groups, any
	 * other value makes hasAuthority return false.
	 */
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;
	
	
	/** Connection SQLite Helper **/
	DBAdapter da;
	
	/**
	 * Lazily created by getInstance; the constructor is public, so separate instances can still be
	 * made and each gets the same DBAdapter.getInstance(ctx).
	 */
	protected static ConnectController connectionController = null;
	
	private long rowId;
	/**
	 * Filled by setConnection from the last row it loaded; getRtspPort exposes rtspPort from that
	 * row, and it is 0 before any row has been loaded.
	 */
	private String dvrServerName;
	private String url;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	
	/**
	 * Overwritten by every checkResponse call, so it describes only the latest reply; it can be
	 * null when the return code is missing or unrecognised.
	 */
	private String responseMsg;
	
	public ConnectController(Context ctx){
		this.da = DBAdapter.getInstance(ctx);
	}
	
	/**
	 * ctx is used only on the first call; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static synchronized ConnectController getInstance(Context ctx){
		if(connectionController == null)
			connectionController = new ConnectController(ctx);
			
		return connectionController;
	}
	
	
	/**
	 * Runs in three stages and stops at the first failure: live status (returns its code, which
	 * can be 1 to 5), authority check (AUTHENTICATION_ERR), then the info.js reload
	 * (FAIL_TO_CONNECT). When getLiveStatus has already reloaded info.js because a sysdb counter
	 * changed, info.js is fetched a second time here.
	 */
	public synchronized int checkConnection(Connection conn, int userAuthToCheck){
		int returnValue;
		
		DEBUG("checkConnection : " + conn.getDvrServerName());
		
		returnValue = getLiveStatus(conn);
		if(returnValue == SUCCESS_TO_CONNECT){
			// hasAuthority reads the ITX authority fields that getLiveStatus has just written, so
			// it must run after that call.
			if(hasAuthority(userAuthToCheck)){
				DEBUG("isSetLiveStatus : true");
				
				if(isSetDVRInfo(conn)){				
					DEBUG("isSetDVRInfo : true");
					returnValue = SUCCESS_TO_CONNECT;
				}else{
					DEBUG("isSetDVRInfo : false");
					returnValue = FAIL_TO_CONNECT;
				}
			}else{		
				DEBUG("isSetLiveStatus : false");
				returnValue = AUTHENTICATION_ERR;		
			}			
		}else{		
			DEBUG("isSetLiveStatus : false");
		}		
		
		return returnValue;
	}

	private void DEBUG(String message){
		if(USE_DEBUG)
			logger.debug(message);
	}
	
    
    public int getRtspPort()
    {
    	return rtspPort;
    }
    
    public String getResponseMsg(){
    	return responseMsg;
    }
    
	/**
	 * Classifies a reply map by its keys. Example:
	 * {"response_status_code":"200","return_code":"0x00000004"} gives AUTHENTICATION_ERR.
	 * {"response_status_code":"401","response_status":"Unauthorized"} sets responseMsg to
	 * "Response Messages : 401 - Unauthorized" and returns FAIL_TO_CONNECT. A map without a status
	 * code copies return_msg, which may be null. The map itself must not be null.
	 */
	public int checkResponse(Map<String, String> map){
		int returnValue = FAIL_TO_CONNECT;
		String responseStatusCode;
		String responseStatus;
		String returnCode;
		String returnMsg;
		
		responseStatusCode = map.get("response_status_code");
	   	responseStatus = map.get("response_status");
	   	returnCode = map.get("return_code");
	   	returnMsg = map.get("return_msg");
				
		if(responseStatusCode == null){		
			responseMsg = returnMsg;
		}else{			
			// Only the exact string "200" counts as an HTTP success; for any other status the
			// return code is ignored.
			if(responseStatusCode.equals("200")){
				// A missing or unlisted return code keeps the default FAIL_TO_CONNECT and clears
				// responseMsg.
				if(returnCode == null){
					responseMsg = null;
				}else if(returnCode.equals("0x00000000")){
					responseMsg = "HTTP API Request success.";
					returnValue = SUCCESS_TO_CONNECT;
				}else if(returnCode.equals("0x00000001")){
					responseMsg = "Device Resource full.";
					returnValue = DEVICE_RESOURCE_FULL;
				}else if(returnCode.equals("0x00000002")){
					responseMsg = "Device internal error.";
					returnValue = DEVICE_INTERNAL_ERR;
				}else if(returnCode.equals("0x00000003")){
					responseMsg = "HTTP API Request Parameter error";
					returnValue = REQ_PARAMETER_ERR;
				}else if(returnCode.equals("0x00000004")){
					responseMsg = "HTTP API Request Authetincation error.";
					returnValue = AUTHENTICATION_ERR;	
				}else{
					responseMsg = null;
				}
			}else{
				responseMsg = "Response Messages : " + responseStatusCode + " - " + responseStatus;
			}		
		}
		
		return returnValue;		
	}
	
	/**
	 * Fetches /info/info.js through getResponse and copies each key into ITX. The flag starts true
	 * on a 200 reply, and any missing key turns it false. The method still carries on after a
	 * missing key, so every key that is present is written. It returns true only when all keys,
	 * including the per-channel ones, were found. A non-200 reply writes nothing to ITX.
	 */
	public boolean isSetDVRInfo(Connection conn){
		final String RESPONSE_ERROR_CODE = "response_status_code";
		final String INFO_MODEL = "INFO_MODEL"; 
		final String INFO_VENDOR = "INFO_VENDOR";
		final String INFO_DVRCHANNEL = "INFO_DVRCHANNEL";
		final String INFO_DVRREADY = "INFO_DVRREADY";
		final String INFO_DVRSTATUS = "INFO_DVRSTATUS";
		final String INFO_DISCONNECTRESON = "INFO_DISCONNECTRESON";
		final String INFO_LANGUAGE = "INFO_LANGUAGE";
		final String INFO_TIMEZONE = "INFO_TIMEZONE";
		final String INFO_DATEFORMAT = "INFO_DATEFORMAT";
		final String INFO_TIMEFORMAT = "INFO_TIMEFORMAT";
		final String INFO_DST = "INFO_DST";
		final String INFO_CAMTYPE = "INFO_CAMTYPE";
		final String INFO_RTSPPORT = "INFO_RTSPPORT";
		final String INFO_COVERTCH = "INFO_COVERTCH";
		final String INFO_CAMTITLE = "INFO_CAMTITLE";
		final String INFO_CAMTITLE_ON = "INFO_CAMTITLE_ON";
		final String INFO_EVENTICON_ON = "INFO_EVENTICON_ON";
		final String INFO_EXISTDISK = "INFO_EXISTDISK";
				
		DEBUG("===== setDVRInfo =====");
				
		Map<String, String> map;
		boolean isSetDVRInfo = false;
		String responseStatusCode;
		
		DEBUG("isInitConnection : setDVRInfo from info.js");
		
		map = getResponse(conn.getHost(), conn.getHttpPort(), "/info/info.js", conn.getUserId(), conn.getUserPw());
		// A missing status code becomes "" so the equals check below cannot throw and the reply
		// falls into the error branch.
		if(map.get(RESPONSE_ERROR_CODE) == null){
			responseStatusCode = "";
		}else{
			responseStatusCode = map.get(RESPONSE_ERROR_CODE);
		}
		
		if(responseStatusCode.equals("200")){
			isSetDVRInfo = true;
			// Reset on each successful fetch, so only a model that matches STM or IPX below turns
			// adaptive streaming on.
			ITX.isSupportAdaptiveStream = false;
			
			if(map.get(INFO_MODEL) != null){
				ITX.infoModel = map.get(INFO_MODEL);
				
				ITX.modelName = map.get(INFO_MODEL).toUpperCase();
				
				// Derive the model type from the model name
				if(Pattern.matches(".*STM.*",map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
					ITX.isSupportAdaptiveStream = true;
				}else if(Pattern.matches(".*IPX.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
					ITX.isSupportAdaptiveStream = true;
				}else if(Pattern.matches(".*HDI.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else if(Pattern.matches(".*HDS.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else if(Pattern.matches(".*HDY.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else if(Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D",map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else if(Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D",map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else if(Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else if(Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]",map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 0;
				}else if(Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]",map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 0;
				}else if(Pattern.matches(".*OTM.*",map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 2;
				}else if(Pattern.matches(".*SNF.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 2;
				}else if(Pattern.matches(".*UTM.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 1;
				}else if(Pattern.matches(".*NVS.*", map.get(INFO_MODEL).toUpperCase())){
					ITX.modelType = 3;
				}else{
					ITX.modelType = 3;
					logger.debug("map.get(\"INFO_MODEL\") == " + map.get(INFO_MODEL));
				}
			}else{
				logger.debug("map.get(\"INFO_MODEL\") == null");
				isSetDVRInfo = false;
			}
						
			// pRef is false for model types 0 and 1 and true for every other value.
			if(ITX.modelType == 0 || ITX.modelType == 1){
				ITX.pRef = false;
			}else{
				ITX.pRef = true;
			}
			
			if(map.get(INFO_VENDOR) != null){
				DEBUG("ITX.infoVendor : " + map.get(INFO_VENDOR));
				ITX.infoVendor = map.get(INFO_VENDOR);
			}else{
				DEBUG("map.get(\"INFO_VENDOR\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_DVRREADY) != null){
				DEBUG("ITX.infoDVRReady : " + map.get(INFO_DVRREADY));
				ITX.infoDVRReady = Validator.stringToInt(map.get(INFO_DVRREADY));
			}else{
				DEBUG("map.get(\"INFO_DVRREADY\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_DVRSTATUS) != null){
				DEBUG("ITX.infoDVRStatus : " + map.get(INFO_DVRSTATUS));
				ITX.infoDVRStatus = Validator.stringToInt(map.get(INFO_DVRSTATUS));
			}else{
				DEBUG("map.get(\"INFO_DVRSTATUS\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_DVRCHANNEL) != null){
				DEBUG("ITX.infoDVRChannel : " + map.get(INFO_DVRCHANNEL));
				ITX.infoDVRChannel = Validator.stringToInt(map.get(INFO_DVRCHANNEL));
			}else{
				DEBUG("map.get(\"INFO_DVRCHANNEL\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_DISCONNECTRESON) != null){
				DEBUG("ITX.infoDisconnectReson : " + map.get(INFO_DISCONNECTRESON));
				ITX.infoDisconnectReson = Validator.stringToInt(map.get(INFO_DISCONNECTRESON));
			}else{
				DEBUG("map.get(\"INFO_DISCONNECTRESON\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_LANGUAGE) != null){
				DEBUG("ITX.infoLanguage : " + map.get(INFO_LANGUAGE));
				ITX.infoLanguage = map.get(INFO_LANGUAGE);
			}else{
				DEBUG("map.get(\"INFO_LANGUAGE\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_TIMEZONE) != null){
				DEBUG("ITX.infoTimeZone : " + map.get(INFO_TIMEZONE));
				ITX.infoTimeZone = Validator.stringToInt(map.get(INFO_TIMEZONE));
			}else{
				DEBUG("map.get(\"INFO_TIMEZONE\") == null");
				isSetDVRInfo = false;
			}
			
			// Built from two codes. Example: date code 1 and time code 1 give "MM/dd/yyyy hh:mm:ss
			// a". An unknown date code falls back to yyyy/MM/dd and an unknown time code to the
			// 12-hour form.
			StringBuffer dateFormat = new StringBuffer();
			if(map.get(INFO_DATEFORMAT) != null){
				DEBUG("ITX.infoDateFormat : " + map.get(INFO_DATEFORMAT));
				ITX.infoDateFormat = Validator.stringToInt(map.get(INFO_DATEFORMAT));				
				switch(ITX.infoDateFormat){
					case 0 :
						dateFormat.append("yyyy/MM/dd");
						break;
					case 1 :
						dateFormat.append("MM/dd/yyyy");
						break;
					case 2 :
						dateFormat.append("dd/MM/yyyy");
						break;
					default:
						dateFormat.append("yyyy/MM/dd");
						break;						
				}
			}else{
				DEBUG("map.get(\"INFO_DATEFORMAT\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_TIMEFORMAT) != null){
				DEBUG("ITX.infoTimeFormat : " + map.get(INFO_TIMEFORMAT));
				ITX.infoTimeFormat = Validator.stringToInt(map.get(INFO_TIMEFORMAT));
				switch(ITX.infoTimeFormat){
					case 0 :
						dateFormat.append(" HH:mm:ss");
						break;
					case 1 :
						dateFormat.append(" hh:mm:ss a");
						break;
					default:
						dateFormat.append(" hh:mm:ss a");
						break;
				}
			}else{
				DEBUG("map.get(\"INFO_TIMEFORMAT\") == null");
				isSetDVRInfo = false;
			}
			// Tests the flag at this point, so only keys read so far matter. A later missing key
			// such as INFO_DST does not stop ITX.sf from being replaced, but a missing date or
			// time format leaves the previous formatter in place.
			if(isSetDVRInfo){
				ITX.sf = new SimpleDateFormat(dateFormat.toString());
			}
			
			if(map.get(INFO_DST) != null){
				DEBUG("ITX.infoDst : " + map.get(INFO_DST));
				ITX.infoDst = Validator.stringToInt(map.get(INFO_DST));
			}else{
				DEBUG("map.get(\"INFO_DST\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_CAMTYPE) != null){
				DEBUG("ITX.infoCamType : " + map.get(INFO_CAMTYPE));
				ITX.infoCamType = map.get(INFO_CAMTYPE);
			}else{
				DEBUG("map.get(\"INFO_CAMTYPE\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_RTSPPORT) != null){
				DEBUG("ITX.infoRTSPPort : " + map.get(INFO_RTSPPORT));
				ITX.infoRTSPPort = Validator.stringToInt(map.get(INFO_RTSPPORT));
			}else{
				DEBUG("map.get(\"INFO_RTSPPORT\") == null");
				isSetDVRInfo = false;
			}
						
			// Negative channel counts are clamped to 0 so the array allocation cannot throw.
			// Arrays of the right length are reused, so an entry whose key is missing keeps its
			// older value. The count can come from getLiveStatus's act_vloss when INFO_DVRCHANNEL
			// is absent.
			int channelCount = Math.max(ITX.infoDVRChannel, 0);
			if(ITX.infoCovertCh == null || ITX.infoCovertCh.length != channelCount){
				ITX.infoCovertCh = new int[channelCount];
			}
			if(ITX.infoCamTitle == null || ITX.infoCamTitle.length != channelCount){
				ITX.infoCamTitle = new String[channelCount];
			}
						
			for(int i=0; i<channelCount; i++){
				// Per-channel keys carry the index in brackets; with 4 channels the keys are
				// INFO_COVERTCH[0] to INFO_COVERTCH[3], and likewise for INFO_CAMTITLE.
				if(map.get(INFO_COVERTCH + "[" + i + "]") != null){
					DEBUG("ITX.infoCovertCh[" + i + "] : " + map.get(INFO_COVERTCH + "[" + i + "]"));
					ITX.infoCovertCh[i] = Validator.stringToInt(map.get(INFO_COVERTCH + "[" + i + "]"));
				}else{
					DEBUG("map.get(\"INFO_COVERTCH\") == null");
					isSetDVRInfo = false;
				}					
				
				if(map.get(INFO_CAMTITLE + "[" + i + "]") != null){
					DEBUG("ITX.infoCamTitle[" + i + "] : " + map.get(INFO_CAMTITLE + "[" + i + "]"));
					ITX.infoCamTitle[i] = map.get(INFO_CAMTITLE + "[" + i + "]");
				}else{
					DEBUG("map.get(\"INFO_CAMTITLE\") == null");
					isSetDVRInfo = false;
				}
			}
			
			if(map.get(INFO_CAMTITLE_ON) != null){
				DEBUG("ITX.infoCamTitleOn : " + map.get(INFO_CAMTITLE_ON));
				ITX.infoCamTitleOn = Validator.stringToInt(map.get(INFO_CAMTITLE_ON));
			}else{
				DEBUG("map.get(\"INFO_CAMTITLE_ON\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_EVENTICON_ON) != null){
				DEBUG("ITX.infoEventIconOn : " + map.get(INFO_EVENTICON_ON));
				ITX.infoEventIconOn = Validator.stringToInt(map.get(INFO_EVENTICON_ON));
			}else{
				DEBUG("map.get(\"INFO_EVENTICON_ON\") == null");
				isSetDVRInfo = false;
			}
			
			if(map.get(INFO_EXISTDISK) != null){
				DEBUG("ITX.infoExistDisk : " + map.get(INFO_EXISTDISK));
				ITX.infoExistDisk = Validator.stringToInt(map.get(INFO_EXISTDISK));
			}else{
				DEBUG("map.get(\"INFO_EXISTDISK\") == null");
				isSetDVRInfo = false;
			}
			
		}else{
			// On a non-200 reply the flag stays false and every ITX field keeps its previous
			// value.
			logger.error("Fail to connect info.js : " + responseStatusCode);
		}
		
		return isSetDVRInfo;
	}

	/**
	 * Fallback source for user authority when the live status reply lacks it. On success the setup
	 * reply's values are copied into ITX; on any other code all authority fields are cleared, so
	 * hasAuthority then denies everything. It returns checkResponse's code.
	 */
	public int checkPermission(Connection conn){
		DEBUG("===== checkPermission =====");
		DEBUG("check : User Authority");
		
		int returnValue;
		SetupController setupCtrl = new SetupController();
		
		Map<String, String> map;
		map = setupCtrl.getUserAuthoritySetup(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		returnValue = checkResponse(map);
		if(returnValue == SUCCESS_TO_CONNECT){
			setUserAuthority(map);
		}else{
			initUserAuthority();	
			DEBUG("fail to set permission values by setup.userauthority");
		}
		
		return returnValue;
	}
	
	/**
	 * Reads "macaddr" from the system setup reply, returning null for any result other than
	 * SUCCESS_TO_CONNECT.
	 */
	private String getMacAddress(Connection conn){
		String macAddress = null;
		SetupController setupCtrl = new SetupController();
		
		Map<String, String> map;
		map = setupCtrl.getSystemSetup(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		int returnValue = checkResponse(map);
		if(returnValue == SUCCESS_TO_CONNECT){
			macAddress = map.get("macaddr");
		}else{
			macAddress = null;
		}
		
		return macAddress;
	}
	
	/**
	 * Queries live status and uses the reply to fill ITX authority, channel count, video-loss
	 * flags and GMT time. It reloads info.js only when a sysdb counter differs from its cached
	 * value. A non-success reply returns checkResponse's code unchanged. Otherwise the result is
	 * SUCCESS_TO_CONNECT only if no required key was missing and any needed reload succeeded.
	 */
	private int getLiveStatus(Connection conn){
		
		final String LOGIN_USR = "login_usr";
		final String LOGIN_GROUP = "login_group";
		final String ARCHMAN = "archman";
		final String ARCHUSR = "archusr";
		final String PTZMAN = "ptzman";
		final String PTZUSR = "ptzusr";
		final String REMOTEMAN = "remoteman";
		final String REMOTEUSR = "remoteusr";
		final String SETUPMAN = "setupman";
		final String SETUPUSR = "setupusr";
		final String SEARCHMAN = "searchman";
		final String SEARCHUSR = "searchusr";
		
		DEBUG("===== setLiveStatus =====");
		
		int returnValue;
		
		
		LiveController liveCtrl = new LiveController();
		 
		Map<String, String> map;
                
		map = liveCtrl.liveStatus(
				conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		
		returnValue = checkResponse(map);
		if(returnValue == SUCCESS_TO_CONNECT){			
			boolean isConnected = true;
			
			DEBUG("setLiveStatus : SUCCESS_TO_CONNECT");
			// login_usr is not required here; setUserAuthority copies it when present. Every other
			// authority key must exist, or the separate user authority request below is used
			// instead.
			if(      map.get(LOGIN_GROUP) != null
				&&   map.get(ARCHMAN) != null
				&&   map.get(ARCHUSR) != null
				&&   map.get(PTZMAN) != null
				&&   map.get(PTZUSR) != null
				&&   map.get(REMOTEMAN) != null
				&&   map.get(REMOTEUSR) != null
				&&   map.get(SETUPMAN) != null
				&&   map.get(SETUPUSR) != null
				&&   map.get(SEARCHMAN) != null
				&&   map.get(SEARCHUSR) != null
			){
				setUserAuthority(map);
			}else{
				// checkPermission either sets all the authority fields or clears them, so
				// hasAuthority sees a consistent state either way.
				if(this.checkPermission(conn) == SUCCESS_TO_CONNECT){
					isConnected = true;
				}else{
					isConnected = false;
				}
			}
			
			// act_vloss holds one character per channel, and its length replaces
			// ITX.infoDVRChannel. Example: "0101" gives 4 channels and actVloss {"0","1","0","1"}.
			// A length change replaces the title and covert arrays with fresh ones, and
			// isSetDVRInfo refills them later.
			if(map.get("act_vloss") != null){
				ITX.infoDVRChannel = map.get("act_vloss").length();
				if(ITX.actVloss == null){
					ITX.actVloss = new String[ITX.infoDVRChannel];
				}else if(ITX.actVloss.length != ITX.infoDVRChannel){
					ITX.actVloss = new String[ITX.infoDVRChannel];
				}
				
				if(ITX.infoCamTitle == null){
					ITX.infoCamTitle = new String[ITX.infoDVRChannel];
				}else if(ITX.infoCamTitle.length != ITX.infoDVRChannel){
					ITX.infoCamTitle = new String[ITX.infoDVRChannel];
				}
				
				if(ITX.infoCovertCh == null){
					ITX.infoCovertCh = new int[ITX.infoDVRChannel];
				}else if(ITX.infoCovertCh.length != ITX.infoDVRChannel){
					ITX.infoCovertCh = new int[ITX.infoDVRChannel];
				}
								
				for(int i=0; i<ITX.infoDVRChannel; i++){
					DEBUG("ITX.actVloss : " + ITX.actVloss[i] + " --> " + Character.toString(map.get("act_vloss").charAt(i)));
					ITX.actVloss[i] = Character.toString(map.get("act_vloss").charAt(i));
				}
			}else{
				DEBUG("map.get(\"act_vloss\") == null");
				isConnected = false;
			}			
			
			// The three sysdb values act as change counters; a difference in any one triggers a
			// reload of info.js below.
			boolean needUpdateDVRInfo = false;
			if(map.get("sysdb_cam_title") == null){
				DEBUG("map.get(\"sysdb_cam_title\") == null");
				isConnected = false;
			}else{
				// Long.parseLong throws NumberFormatException for non-numeric text, and nothing
				// here catches it, so it reaches the caller of checkConnection.
				if(ITX.sysdbCamTitle != Long.parseLong(map.get("sysdb_cam_title"))){
					DEBUG("ITX.sysdbCamTitle : " + ITX.sysdbCamTitle + " --> " + Long.parseLong(map.get("sysdb_cam_title")));					
					needUpdateDVRInfo = true;
				}else{
					DEBUG("ITX.sysdbCamTitle : Not changed.");
				}
			}
			
			if(map.get("sysdb_covert") == null){
				DEBUG("map.get(\"sysdb_covert\") == null");
				isConnected = false;
			}else{
				if(ITX.sysdbCovert != Long.parseLong(map.get("sysdb_covert"))){
					DEBUG("ITX.sysdbCovert : " + ITX.sysdbCovert + " --> " + Long.parseLong(map.get("sysdb_covert")));
					needUpdateDVRInfo = true;
				}else{
					DEBUG("ITX.sysdbCovert : Not changed.");
				}

			}
			
			if(map.get("sysdb_tzone") == null){
				DEBUG("map.get(\"sysdb_tzone\") == null");
				isConnected = false;
			}else{
				if(ITX.sysdbTzone != Long.parseLong(map.get("sysdb_tzone"))){
					DEBUG("ITX.sysdbTzone : " + ITX.sysdbTzone + " --> " + Long.parseLong(map.get("sysdb_tzone")));
					needUpdateDVRInfo = true;
				}else{
					DEBUG("ITX.sysdbTzone : Not changed.");
				}
			}
			
			// curr_gmttime is copied whenever it is present, with no change detection.
			if(map.get("curr_gmttime") == null){
				DEBUG("map.get(\"archman\") == null");
				isConnected = false;
			}else{
				DEBUG("ITX.curr_gmttime : " + ITX.curr_gmttime + " --> " + Long.parseLong(map.get("curr_gmttime")));
				ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
			}			
			
			
			// New counter values are stored only after the reload succeeds. A failed reload keeps
			// the old values, so the next status call detects the difference again and retries.
			if(needUpdateDVRInfo){
				DEBUG("Try to Update DVR Info.");
				if(isSetDVRInfo(conn)){
					DEBUG("ITX.sysdbCamTitle : " + ITX.sysdbCamTitle + " --> " + Long.parseLong(map.get("sysdb_cam_title")));
					ITX.sysdbCamTitle = Long.parseLong(map.get("sysdb_cam_title"));
					DEBUG("ITX.sysdbCovert : " + ITX.sysdbCovert + " --> " + Long.parseLong(map.get("sysdb_covert")));
					ITX.sysdbCovert = Long.parseLong(map.get("sysdb_covert"));
					DEBUG("ITX.sysdbTzone : " + ITX.sysdbTzone + " --> " + Long.parseLong(map.get("sysdb_tzone")));
					ITX.sysdbTzone = Long.parseLong(map.get("sysdb_tzone"));
					DEBUG("Updated DVR Info.");
				}else{
					DEBUG("Fail to Update DVR Info.");
					isConnected = false;	
				}
			}else{
				DEBUG("No need to update DVR Info.");
			}
			
			if(isConnected)
				returnValue = SUCCESS_TO_CONNECT;
			else
				returnValue = FAIL_TO_CONNECT;

		}else{
			// Authority is cleared on failure so that a later hasAuthority call cannot pass on
			// values from an earlier session.
			logger.error("Fail to connect live.status : " + map.get("response_status_code"));
			logger.error("Fail to connect live.status : " + map.get("return_code"));
			
			initUserAuthority();
		}
		
		return returnValue;
	}	
	
	/**
	 * Clears the group and every flag to 0, which makes hasAuthority return false. loginUser keeps
	 * its value.
	 */
	private void initUserAuthority(){
		ITX.loginGroup = null;			
		ITX.archMan = 0;
		ITX.archUsr = 0;
		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;
		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;
		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		ITX.searchMan = 0;
		ITX.searchUsr = 0;		
	}
	
	/**
	 * Copies only the keys present in the map; absent keys leave earlier ITX values in place. The
	 * two exceptions are remoteusr and remoteman, which default to 1 when absent, so
	 * hasAuthority's group check still passes.
	 */
	private void setUserAuthority(Map<String, String> map){
		
		if(map.get("login_usr") != null){
			DEBUG("ITX.loginUser : " + map.get("login_usr"));
			ITX.loginUser = map.get("login_usr");
		}else{
			DEBUG("map.get(\"login_group\") == null");
			
		}
		
		if(map.get("login_group") != null){
			DEBUG("ITX.loginGroup : " + map.get("login_group"));
			ITX.loginGroup = map.get("login_group");
		}else{
			DEBUG("map.get(\"login_group\") == null");
			
		}
		
		if(map.get("archusr") != null){
			DEBUG("ITX.archUsr : " + map.get("archusr"));
			ITX.archUsr = Validator.stringToInt(map.get("archusr"));
		}else{
			DEBUG("map.get(\"archusr\") == null");
		}
		
		if(map.get("archman") != null){
			DEBUG("ITX.archMan : " + map.get("archman"));
			ITX.archMan = Validator.stringToInt( map.get("archman"));
		}else{
			DEBUG("map.get(\"archman\") == null");
		}	
		
		if(map.get("ptzusr") != null){
			DEBUG("ITX.ptzUsr : " + map.get("ptzusr"));
			ITX.ptzUsr = Validator.stringToInt( map.get("ptzusr"));
		}else{
			DEBUG("map.get(\"ptzusr\") == null");
		}
		
		if(map.get("ptzman") != null){
			DEBUG("ITX.ptzMan : " + map.get("ptzman"));
			ITX.ptzMan = Validator.stringToInt( map.get("ptzman"));
		}else{
			DEBUG("map.get(\"ptzman\") == null");
		}
		
		if(map.get("remoteusr") != null){
			DEBUG("ITX.remoteUsr : " + map.get("remoteusr"));
			ITX.remoteUsr = Validator.stringToInt( map.get("remoteusr"));
		}else{
			ITX.remoteUsr = 1;
			DEBUG("map.get(\"remoteusr\") == null");
		}
		
		if(map.get("remoteman") != null){
			DEBUG("ITX.remoteMan : " + map.get("remoteman"));
			ITX.remoteMan = Validator.stringToInt(  map.get("remoteman"));
		}else{
			ITX.remoteMan = 1;
			DEBUG("map.get(\"remoteman\") == null");
		}
		
		if(map.get("setupusr") != null){
			DEBUG("ITX.setupUsr : " + map.get("setupusr"));
			ITX.setupUsr = Validator.stringToInt( map.get("setupusr"));
		}else{
			DEBUG("map.get(\"setupusr\") == null");
		}
		
		if(map.get("setupman") != null){
			DEBUG("ITX.setupMan : " + map.get("setupman"));
			ITX.setupMan = Validator.stringToInt( map.get("setupman"));
		}else{
			DEBUG("map.get(\"setupman\") == null");
		}
		
		if(map.get("searchusr") != null){
			DEBUG("ITX.searchUsr : " + map.get("searchusr"));
			ITX.searchUsr = Validator.stringToInt( map.get("searchusr"));
		}else{
			DEBUG("map.get(\"searchusr\") == null");
		}
		
		if(map.get("searchman") != null){
			DEBUG("ITX.searchMan : " + map.get("searchman"));
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));
		}else{
			DEBUG("map.get(\"searchman\") == null");
		}
	}

	
	/**
	 * ADMIN or "2" gets every authority. MANAGER or "1" needs remoteMan == 1, and USER or "0"
	 * needs remoteUsr == 1; after that, remote access is granted and each other kind needs its own
	 * flag equal to 1. Example: group "1", remoteMan 1, ptzMan 0 allows REMOTE_AUTHORITY but
	 * denies PTZ_AUTHORITY. A null or other group, including a different letter case, is denied.
	 */
	public boolean hasAuthority(int userAuthToCheck){
		boolean returnValue = false;
		
		if(ITX.loginGroup == null){
			returnValue = false;
		}else if(   ITX.loginGroup.equals("ADMIN")
				 || ITX.loginGroup.equals("2")){
			returnValue =  true;
		}else if(   (ITX.loginGroup.equals("MANAGER") || ITX.loginGroup.equals("1")) 
				 && (ITX.remoteMan == 1)){
			/* Authentication Check for Manager */
			switch(userAuthToCheck){
			case REMOTE_AUTHORITY: returnValue = true; break;
			case ARCHIVE_AUTHORITY: if(ITX.archMan == 1){ returnValue = true; }else{ returnValue = false; } break;
			case PTZ_AUTHORITY: if(ITX.ptzMan == 1){ returnValue = true; }else{ returnValue = false; } break;
			case SEARCH_AUTHORITY: if(ITX.searchMan == 1){ returnValue = true; }else{ returnValue = false; } break;
			case SETUP_AUTHORITY: if(ITX.setupMan == 1){ returnValue = true; }else{ returnValue = false; } break;
			default: returnValue = false; break;
			}
		}else if(   (ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0"))
				 && (ITX.remoteUsr == 1) ){
			/* Authentication Check for User */
			switch(userAuthToCheck){
			case REMOTE_AUTHORITY: returnValue = true; break;
			case ARCHIVE_AUTHORITY: if(ITX.archUsr == 1){ returnValue = true; }else{ returnValue = false; } break;
			case PTZ_AUTHORITY: if(ITX.ptzUsr == 1){ returnValue = true; }else{ returnValue = false; } break;
			case SEARCH_AUTHORITY: if(ITX.searchUsr == 1){ returnValue = true; }else{ returnValue = false; } break;
			case SETUP_AUTHORITY: if(ITX.setupUsr == 1){ returnValue = true; }else{ returnValue = false; } break;
			default: returnValue = false; break;
			}
		}
		
		return returnValue;		
	}
	
	/**
	 * A lighter live status call that refreshes only ITX.curr_gmttime. It returns false when the
	 * reply is not a success or lacks the time, and leaves authority and channel data alone.
	 */
	public boolean isSetCurrGMTTime(Connection conn){
		boolean returnValue = false;
		LiveController liveCtrl = new LiveController();
				
		Map<String, String> map;
		map = liveCtrl.liveStatus(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		
		int errCode = checkResponse(map);
		if(errCode == SUCCESS_TO_CONNECT && map.get("curr_gmttime") != null){
			DEBUG("ITX.curr_gmttime : " + ITX.curr_gmttime);
			ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * Searches the device's event log from cal1 to cal2, newest first: alarm, motion and record
	 * as checked, and the other kinds (setup, S.M.A.R.T., system, video loss) with etc. The
	 * reply holds "result_count", then "date<i>" and "log<i>".
	 */
	public Map<String, String> requestLogData(Connection conn, Calendar cal1, Calendar cal2,
			CheckBox alarm, CheckBox motion, CheckBox record, CheckBox etc){
		long eventLogMask = NfApiSearchEventLogRequest.makeEventLogMask(alarm.isChecked(), motion.isChecked(),
				record.isChecked(), etc.isChecked());
		
		// Each parameter is URL-encoded as UTF-8 and joined with '&'; the '?' test keeps the first
		// pair from getting a leading '&'. Example: parameters a=1 and b=2 give
		// "/cgi-bin/webra_fcgi.fcgi?a=1&b=2".
		StringBuilder path = new StringBuilder("/cgi-bin/webra_fcgi.fcgi?");
		try{
			for(Map.Entry<String, String> e : NfApiSearchEventLogRequest.makeParam(eventLogMask, cal1, cal2, true).entrySet()){
				if(path.charAt(path.length() - 1) != '?')
					path.append('&');
				path.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}catch(UnsupportedEncodingException e){
			// Every Java platform must support UTF-8, so this checked exception is rethrown
			// unchecked instead of being declared.
			throw new IllegalStateException(e);
		}
		return getResponse(conn.getHost(), conn.getHttpPort(), path.toString(), conn.getUserId(), conn.getUserPw());
	}
	
	/**
	 * Loads one saved connection by row id and returns null when the cursor is null or empty. The
	 * column values are also kept in this object's fields, which getRtspPort reads. The adapter is
	 * closed on both paths, and the cursor only when it exists.
	 */
	public Connection setConnection(long rowId){		
		Cursor c;
		Connection conn;
		
		da.open();	
		c = da.fetchConnection(rowId);
		
		if(c == null || c.getCount() <= 0){
			conn = null;
		}else{
				
			dvrServerName = c.getString(
					c.getColumnIndexOrThrow("dvr_server_name"));
			url = c.getString(c.getColumnIndexOrThrow("url"));
			httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
			rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
			userId = c.getString(c.getColumnIndexOrThrow("user_id"));
			userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));
			
			conn = new Connection(rowId, dvrServerName, url, httpPort, rtspPort, userId, userPw);
		}
		
		da.close();
		if(c != null)
			c.close();
		
		return conn;
	}
	
	/**
	 * Rejects a null connection, empty or null name, host, user id or password, and a negative
	 * HTTP port. A port of 0 passes, and the RTSP port is not checked.
	 */
	public boolean validateConnection(Connection conn){
		boolean returnValue;
		
		if(conn == null){
			returnValue = false;
		}else if(conn.getDvrServerName() == null || conn.getDvrServerName().equals("")
				  || conn.getHost() == null || conn.getHost().equals("") || conn.getHttpPort() < 0
				  || conn.getUserId() == null || conn.getUserId().equals("")
				  || conn.getUserPw() == null || conn.getUserPw().equals("")){
			
			returnValue = false;
		}else{
			returnValue = true;
		}
		
		return returnValue;
	}
}
