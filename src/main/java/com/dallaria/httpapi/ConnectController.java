/*
 * Queries a recording device over HTTP and copies what it reports into static fields of ITX, which
 * other code reads. checkResponse turns a parsed reply map into one of the result-code constants
 * and stores a readable text in responseMsg for getResponseMsg. isSetCurrGMTTime runs a
 * live-status reply through checkResponse before storing the device clock. isSetDVRInfo fetches
 * /info/info.js through the inherited getResponse and fills model, format and per-channel fields.
 * hasAuthority decides from the login group and permission flags in ITX, which setUserAuthority
 * fills and initUserAuthority resets.
 */
package com.dallaria.httpapi;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.dorvero.bigbrother.controllers.BaseController;
import com.dorvero.bigbrother.controllers.LiveController;
import com.galdevo.dvrviewer.connection.Connection;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state this class writes, apart from responseMsg, lives in static ITX fields, so results are
 * shared by every instance and every caller.
 */
public class ConnectController extends BaseController {

	/**
	 * checkResponse returns these codes: 1 to 4 match device return codes 0x00000001 to
	 * 0x00000004, and 5 covers every other failure, including a missing or unknown code.
	 */
	public static final int SUCCESS_TO_CONNECT = 0;
	public static final int FAIL_TO_CONNECT = 5;
	public static final int DEVICE_RESOURCE_FULL = 1;
	public static final int DEVICE_INTERNAL_ERR = 2;
	public static final int REQ_PARAMETER_ERR = 3;
	public static final int AUTHENTICATION_ERR = 4;

	/**
	 * Values passed to hasAuthority; an unlisted value gives false unless the login group is an
	 * administrator.
	 */
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2; 
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;
	
	/**
	 * Overwritten by every checkResponse call, and may be left null, so read it right after the
	 * call whose outcome it should describe.
	 */
	private String responseMsg; // Response Message

	final Logger log = LoggerFactory.getLogger(this.getClass()); // debug string writer
	/**
	 * Static and false, so DEBUG logs nothing; the direct log.debug and log.error calls in this
	 * class log regardless of this flag.
	 */
	private static boolean USE_DEBUG = false;

	private void DEBUG(String str) {
		if(USE_DEBUG)
			log.debug(str);
	}
	
	public String getResponseMsg(){
		return this.responseMsg;
	}
	
	/**
	 * Check a Request Response from a NVS device. 
	 */
	public int checkResponse(Map<String, String> map) {
		int returnValue;		
		String responseStatusCode = map.get("response_status_code");
		String responseStatus = map.get("response_status");
		String returnCode = map.get("return_code");
		String returnMsg = map.get("return_msg");
		
		// No status code means no HTTP reply was read, so the text comes from return_msg, which
		// may also be null.
		if (responseStatusCode == null) {
			// cannot read requested url
			returnValue = FAIL_TO_CONNECT;
			this.responseMsg = returnMsg;
		}
		else if (responseStatusCode.equals("200")) {		
			if (returnCode == null) { 
				// FAIL_TO_CONNECT
				returnValue = FAIL_TO_CONNECT;
				this.responseMsg = null;
			}
			else if (returnCode.equals("0x00000000")) {
				// SUCCESS_TO_CONNECT						
				returnValue = SUCCESS_TO_CONNECT;
				this.responseMsg = "HTTP API Request success.";
			}
			else if (returnCode.equals("0x00000001")) {
				// DEVICE_RESOURCE_FULL
				returnValue = DEVICE_RESOURCE_FULL;
				this.responseMsg = "Device Resource full.";
			}
			else if(returnCode.equals("0x00000002")) {
				// DEVICE_INTERNAL_ERR
				returnValue = DEVICE_INTERNAL_ERR;
				this.responseMsg = "Device internal error.";
			}
			else if (returnCode.equals("0x00000003")) {
				// REQ_PARAMETER_ERR
				returnValue = REQ_PARAMETER_ERR;
				this.responseMsg = "HTTP API Request Parameter error";
			}
			else if (returnCode.equals("0x00000004")) {
				// AUTHENTICATION_ERR
				returnValue =  AUTHENTICATION_ERR;
				this.responseMsg = "HTTP API Request Authetincation error.";
			}
			else {
				returnValue = FAIL_TO_CONNECT;
				this.responseMsg = null;
			}			
		}
		else {	
			returnValue = FAIL_TO_CONNECT;
			this.responseMsg = "Response Messages : "+ responseStatusCode + " - " + responseStatus;
		}		
		return returnValue;
	}
	
	/**
	 * Reads information of a NVS Device.
	 * Information - Model name, Channel number etc..
	 */
	public boolean isSetDVRInfo(Connection conn) {
		DEBUG("===== setDVRInfo =====");
		DEBUG("isInitConnection : setDVRInfo from info.js");
		String url = "/info/info.js"; 		
		boolean success = true;	
		Map<String, String> map = getResponse(conn.getHost(), conn.getHttpPort(), url, conn.getUserId(), conn.getUserPw());

		String status = "";
		// A missing status code becomes the empty string, so the equals test below cannot throw
		// and goes to the failure branch.
		if (map.get("response_status_code") == null)
			status = "";
		else
			status = map.get("response_status_code");			
		if (status.equals("200")) {
			// Reset on each 200 reply so a flag left by an earlier device does not carry over;
			// only STM or IPX models set it again.
			ITX.isSupportAdaptiveStream = false;
			
			if (map.get("INFO_MODEL")!=null){	
				ITX.infoModel =  map.get("INFO_MODEL");
				ITX.modelName =  map.get("INFO_MODEL").toUpperCase();
				// Pattern.matches needs the whole string to match, so ".*X.*" means "contains X"
				// and the digit patterns must end the name. Branch order matters: "XX_UTM_1234D"
				// matches the UTM-with-D test and gets 3, while "XX_UTM_1234" fails every test
				// before ".*UTM.*" and gets 1. NVS models and unmatched names both end up as 3,
				// and only unmatched names are logged.
				if (Pattern.matches(".*STM.*", map.get("INFO_MODEL").toUpperCase())||
					Pattern.matches(".*IPX.*", map.get("INFO_MODEL").toUpperCase()))
				{
					ITX.modelType = 3;
					ITX.isSupportAdaptiveStream = true;
				}
				else if (Pattern.matches(".*HDI.*", map.get("INFO_MODEL").toUpperCase())	|| 
						 Pattern.matches(".*HDS.*", map.get("INFO_MODEL").toUpperCase())|| 
						 Pattern.matches(".*HDY.*", map.get("INFO_MODEL").toUpperCase()))
				{
					ITX.modelType = 3;
				} 
				else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 3;
				}
				else if (Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 3;
				} 
				else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 3;
				}
				else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 0;
				} 
				else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 0;
				} else if (Pattern.matches(".*OTM.*", map.get("INFO_MODEL").toUpperCase()) ||
						   Pattern.matches(".*SNF.*", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 2;
				} else if (Pattern.matches(".*UTM.*", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 1;
				} else if (Pattern.matches(".*NVS.*", map.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 3;
				} 
				else
				{
					ITX.modelType = 3;
					log.debug("map.get(\"INFO_MODEL\") == "+map.get("INFO_MODEL"));
				}
				
			}
			else{
				// Without INFO_MODEL, modelType keeps whatever value it already had, and the pRef
				// choice below uses that value.
				log.debug("map.get(\"INFO_MODEL\") == null");
				success = false;
			}
			
			// pRef is false for model types 0 and 1 and true for every other type.
			if(ITX.modelType == 0 || ITX.modelType == 1)
				ITX.pRef = false;
			else
				ITX.pRef = true;
				
			if (map.get("INFO_VENDOR")!=null){				
				DEBUG("ITX.infoVendor : "+map.get("INFO_VENDOR"));
				ITX.infoVendor =  map.get("INFO_VENDOR");				
			}
			else {
				DEBUG("map.get(\"INFO_VENDOR\") == null");
				success = false;
			}
			
			if (map.get("INFO_DVRREADY")!=null){
				DEBUG("ITX.infoDVRReady : "+map.get("INFO_DVRREADY"));
				ITX.infoDVRReady =  Validator.stringToInt(map.get("INFO_DVRREADY"));				
			}
			else {
				DEBUG("map.get(\"INFO_DVRREADY\") == null");
				success = false;
			}
			
			if (map.get("INFO_DVRSTATUS")!=null){				
				DEBUG("ITX.infoDVRStatus : "+map.get("INFO_DVRSTATUS"));
				ITX.infoDVRStatus =  Validator.stringToInt(map.get("INFO_DVRSTATUS"));				
			}
			else {
				DEBUG("map.get(\"INFO_DVRSTATUS\") == null");
				success = false;
			}
			
			if (map.get("INFO_DVRCHANNEL")!=null){
				DEBUG("ITX.infoDVRChannel : "+map.get("INFO_DVRCHANNEL"));
				ITX.infoDVRChannel = Validator.stringToInt(map.get("INFO_DVRCHANNEL"));
			}
			else{
				DEBUG("map.get(\"INFO_DVRCHANNEL\") == null");
				success = false;
			}
			
			if(map.get("INFO_DISCONNECTRESON")!=null) {
				DEBUG("ITX.infoDisconnectReson : "+map.get("INFO_DISCONNECTRESON"));
				ITX.infoDisconnectReson = Validator.stringToInt(map.get("INFO_DISCONNECTRESON"));				
			}
			else {
				DEBUG("map.get(\"INFO_DISCONNECTRESON\") == null");
				success = false;
			}
					
			if (map.get("INFO_LANGUAGE")!=null) {
				DEBUG("ITX.infoLanguage : "+map.get("INFO_LANGUAGE"));
				ITX.infoLanguage = map.get("INFO_LANGUAGE");				
			}
			else {
				DEBUG("map.get(\"INFO_LANGUAGE\") == null");
				success = false;
			}
			
			if (map.get("INFO_TIMEZONE")!=null) {
				DEBUG("ITX.infoTimeZone : "+map.get("INFO_TIMEZONE"));
				ITX.infoTimeZone =  Validator.stringToInt(map.get("INFO_TIMEZONE"));				
			}
			else {
				DEBUG("map.get(\"INFO_TIMEZONE\") == null");				
				success = false;
			}
			
			// The pattern is built as a date part followed by a time part. Example:
			// INFO_DATEFORMAT 1 and INFO_TIMEFORMAT 0 give "MM/dd/yyyy HH:mm:ss". Unknown date
			// values fall back to year first, and unknown time values fall back to the 12-hour
			// clock with an AM/PM marker.
			StringBuffer dateFormat = new StringBuffer();
			
			if(map.get("INFO_DATEFORMAT")!=null) {
				DEBUG("ITX.infoDateFormat : "+map.get("INFO_DATEFORMAT"));
				ITX.infoDateFormat = Validator.stringToInt(map.get("INFO_DATEFORMAT"));
				switch(ITX.infoDateFormat) {
				case 0: // yyyy/mm/dd
					dateFormat.append("yyyy/MM/dd");
					break;
				case 1: // mm/dd/yyyy
					dateFormat.append("MM/dd/yyyy");
					break;
				case 2: // dd/mm/yyyy
					dateFormat.append("dd/MM/yyyy");
					break;
				default:
					dateFormat.append("yyyy/MM/dd");
					break;
				}
			}
			else {
				DEBUG("map.get(\"INFO_DATEFORMAT\") == null");
				success = false;
			}
			
			if(map.get("INFO_TIMEFORMAT")!=null) {
				DEBUG("ITX.infoTimeFormat : "+map.get("INFO_TIMEFORMAT"));
				ITX.infoTimeFormat = Validator.stringToInt(map.get("INFO_TIMEFORMAT"));
				switch(ITX.infoTimeFormat) {
				case 0: // HH:mm:ss
					dateFormat.append(" HH:mm:ss");
					break;
				case 1: // hh:mm:ss a
					dateFormat.append(" hh:mm:ss a");
					break;	
				default:
					dateFormat.append(" hh:mm:ss a");
					break;
				}
			}
			else {
				DEBUG("map.get(\"INFO_TIMEFORMAT\") == null");
				success = false;
			}
			
			// The formatter is replaced only when no key checked so far was missing; this also
			// keeps a pattern with only one half, such as " hh:mm:ss a", from being used.
			// Otherwise the previous ITX.sf stays. Keys checked after this line do not affect it.
			if(success)
				ITX.sf = new SimpleDateFormat(dateFormat.toString());

			if (map.get("INFO_DST")!=null){							
				DEBUG("ITX.infoDst : "+map.get("INFO_DST"));
				ITX.infoDst = 	Validator.stringToInt(map.get("INFO_DST"));
			}
			else {
				DEBUG("map.get(\"INFO_DST\") == null");
				success = false;
			}
			
			if(map.get("INFO_CAMTYPE")!=null) {		
				DEBUG("ITX.infoCamType : "+map.get("INFO_CAMTYPE"));
				ITX.infoCamType = map.get("INFO_CAMTYPE");				
			}
			else {  
				DEBUG("map.get(\"INFO_CAMTYPE\") == null");
				success = false;
			}
			
			if (map.get("INFO_RTSPPORT")!=null){
				DEBUG("ITX.infoRTSPPort : "+map.get("INFO_RTSPPORT"));
				ITX.infoRTSPPort = Validator.stringToInt(map.get("INFO_RTSPPORT"));
			}
			else {
				DEBUG("map.get(\"INFO_RTSPPORT\") == null");
				success = false;
			}
			
			// The loop is capped by both array lengths, so a reported channel count larger than
			// the arrays cannot index past them. For example, 16 reported channels with 8-slot
			// arrays fill slots 0 to 7, and a zero or negative count skips the loop.
			int channelCount = Math.min(ITX.infoDVRChannel, Math.min(ITX.infoCovertCh.length, ITX.infoCamTitle.length));
			for(int i=0; i<channelCount; i++) {
				// Per-channel keys carry the index in brackets, such as "INFO_COVERTCH[0]" and
				// "INFO_CAMTITLE[0]".
				if(map.get("INFO_COVERTCH[" + i + "]")!=null) {
					DEBUG("ITX.infoCovertCh[" + i + "] : "+map.get("INFO_COVERTCH[" + i + "]"));
					ITX.infoCovertCh[i] = Validator.stringToInt(map.get("INFO_COVERTCH[" + i + "]"));				
				} 
				else {
					DEBUG("map.get(\"INFO_COVERTCH\") == null");
					success = false;
				}
				
				if(map.get("INFO_CAMTITLE[" + i + "]")!=null)  {
					DEBUG("ITX.infoCamTitle[" + i + "] : "+map.get("INFO_CAMTITLE[" + i + "]"));
					ITX.infoCamTitle[i] = map.get("INFO_CAMTITLE[" + i + "]");				
				}
				else {
					DEBUG("map.get(\"INFO_CAMTITLE\") == null");
					success = false;
				}			
			}
			
			if(map.get("INFO_CAMTITLE_ON")!=null) {
				DEBUG("ITX.infoCamTitleOn : "+map.get("INFO_CAMTITLE_ON"));
				ITX.infoCamTitleOn = Validator.stringToInt(map.get("INFO_CAMTITLE_ON"));
			}
			else {
				DEBUG("map.get(\"INFO_CAMTITLE_ON\") == null");
				success = false;
			}	
			
			if(map.get("INFO_EVENTICON_ON")!=null) {
				DEBUG("ITX.infoEventIconOn : "+map.get("INFO_EVENTICON_ON"));
				ITX.infoEventIconOn = Validator.stringToInt(map.get("INFO_EVENTICON_ON"));
			}
			else {
				DEBUG("map.get(\"INFO_EVENTICON_ON\") == null");
				success = false;
			}	
			
			if(map.get("INFO_EXISTDISK")!=null) {
				DEBUG("ITX.infoExistDisk : "+map.get("INFO_EXISTDISK"));
				ITX.infoExistDisk = Validator.stringToInt(map.get("INFO_EXISTDISK"));
			}
			else {
				DEBUG("map.get(\"INFO_EXISTDISK\") == null");
				success = false;
			}	
			
		} else {
			// On a missing or non-200 status, no ITX field is written and false is returned.
			log.error("Fail to connect info.js : " + status);
			success = false;
		}
		return success;
	}

	/**
	 * Initializes authority information for a user of a NVS Device
	 */
	private void initUserAuthority() {
		ITX.loginGroup = null;
		ITX.archMan = 0; // disabled
		ITX.archUsr = 0; // disabled
		ITX.ptzMan = 0; 	// disabled
		ITX.ptzUsr = 0;  	// disabled
		ITX.remoteMan = 0; // disabled
		ITX.remoteUsr = 0; // disabled
		ITX.setupMan = 0;	 // disabled
		ITX.setupUsr = 0;	 // disabled
		ITX.searchMan = 0; // disabled
		ITX.searchUsr = 0; // disabled
	}
	
	/**
	 * Updates authority information of the current user. 
	 */
	private void setUserAuthority(Map<String, String> map) {
		if(map.get("login_usr")!=null) {
			DEBUG("ITX.loginUser : "+map.get("login_usr"));
			ITX.loginUser = map.get("login_usr");
		}
		else {
			DEBUG("map.get(\"login_group\") == null");
		}
		
		if(map.get("login_group")!=null) {
			DEBUG("ITX.loginGroup : "+map.get("login_group"));
			ITX.loginGroup = map.get("login_group");
		}
		else {
			DEBUG("map.get(\"login_group\") == null");
		}
		
		if(map.get("archusr")!=null) {
			DEBUG("ITX.archUsr : "+map.get("archusr"));
			ITX.archUsr = Validator.stringToInt(map.get("archusr")); 
		}
		else {
			DEBUG("map.get(\"archusr\") == null");
		}
		
		if(map.get("archman")!=null) {
			DEBUG("ITX.archMan : "+map.get("archman"));
			ITX.archMan = Validator.stringToInt(map.get("archman")); 
		}
		else {
			DEBUG("map.get(\"archman\") == null");
		}
		
		if(map.get("ptzusr")!=null) {
			DEBUG("ITX.ptzUsr : "+map.get("ptzusr"));
			ITX.ptzUsr = Validator.stringToInt(map.get("ptzusr")); 
		}
		else {
			DEBUG("map.get(\"ptzusr\") == null");
		}
		
		if(map.get("ptzman")!=null) {
			DEBUG("ITX.ptzMan : "+map.get("ptzman"));
			ITX.ptzMan = Validator.stringToInt(map.get("ptzman")); 
		}
		else {
			DEBUG("map.get(\"ptzman\") == null");
		}
		
		if(map.get("remoteusr")!=null) {
			DEBUG("ITX.remoteUsr : "+map.get("remoteusr"));
			ITX.remoteUsr = Validator.stringToInt(map.get("remoteusr"));	
		}
		else {
			ITX.remoteUsr = 1;	// enabled when the response has no remoteusr
			DEBUG("map.get(\"remoteusr\") == null");
		}
		
		if(map.get("remoteman")!=null) {
			DEBUG("ITX.remoteMan : "+map.get("remoteman"));
			ITX.remoteMan = Validator.stringToInt(map.get("remoteman"));	
		} else {
			ITX.remoteMan = 1;	// enabled when the response has no remoteman
			DEBUG("map.get(\"remoteman\") == null");
		}
		
		if(map.get("setupusr")!=null) {
			DEBUG("ITX.setupUsr : "+map.get("setupusr"));
			ITX.setupUsr = Validator.stringToInt(map.get("setupusr"));	
		} else {
			DEBUG("map.get(\"setupusr\") == null");
		}
		
		if(map.get("setupman")!=null) {
			DEBUG("ITX.setupMan : "+map.get("setupman"));
			ITX.setupMan = Validator.stringToInt(map.get("setupman"));	
		} else {
			DEBUG("map.get(\"setupman\") == null");
		}
		
		if(map.get("searchusr")!=null) {
			DEBUG("ITX.searchUsr : "+map.get("searchusr"));
			ITX.searchUsr = Validator.stringToInt(map.get("searchusr"));	
		} else {
			DEBUG("map.get(\"searchusr\") == null");
		}
		
		if(map.get("searchman")!=null) {
			DEBUG("ITX.searchMan : "+map.get("searchman"));
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));
		}	
		else {
			DEBUG("map.get(\"searchman\") == null");
		}
	}

	/**
	 * Check authority information of a current user with his/her authority of NVS
	 */
	public boolean hasAuthority(int userAuthToCheck) {
		boolean returnValue;
		if (ITX.loginGroup == null) {
			returnValue = false;			
		} 
		else if (ITX.loginGroup.equals("ADMIN") || ITX.loginGroup.equals("2")) { // All authority is enabled to a Admin user
			// An administrator passes for any argument, including values outside the five
			// authority constants.
			returnValue = true;
		} 
		else if (ITX.loginGroup.equals("MANAGER") || ITX.loginGroup.equals("1")) {
			// If remote Management is disabled, then all authorities are disabled
			if(ITX.remoteMan == 1)
				switch (userAuthToCheck) {
					case REMOTE_AUTHORITY: 
						returnValue = true;
						break;
					case ARCHIVE_AUTHORITY:
						if (ITX.archMan == 1)  returnValue = true;
						else  returnValue = false;
						break;
					case PTZ_AUTHORITY:
						if (ITX.ptzMan == 1) returnValue = true;
						else returnValue = false;
						break;
					case SEARCH_AUTHORITY:
						if (ITX.searchMan == 1) returnValue = true;
						else returnValue = false;			        	
						break;
					case SETUP_AUTHORITY:
						if (ITX.setupMan == 1) returnValue = true;
						else returnValue = false;
						break;
					default:
						returnValue = false;	
						break;
				}
			else
				returnValue = false; // Remote management is disabled.
		} 
		else if (ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0")) {
			// If remote User is disabled, then all authorities are disabled
			if(ITX.remoteUsr == 1)
				switch (userAuthToCheck) {
					case REMOTE_AUTHORITY: 
						returnValue = true;
						break;
					case ARCHIVE_AUTHORITY:
						if (ITX.archUsr == 1)  returnValue = true;
						else  returnValue = false;
						break;
					case PTZ_AUTHORITY:
						if (ITX.ptzUsr == 1) returnValue = true;
						else returnValue = false;
						break;
					case SEARCH_AUTHORITY:
						if (ITX.searchUsr == 1) returnValue = true;
						else returnValue = false;			        	
						break;
					case SETUP_AUTHORITY:
						if (ITX.setupUsr == 1) returnValue = true;
						else returnValue = false;
						break;
					default:
						returnValue = false;
						break;
				}
			else
				returnValue = false; // Remote User is disabled.
		} else
			returnValue = false;

		return returnValue;
	}
	
	/**
	 * Reads the current GMT time from the NVS device
	 */
	public boolean isSetCurrGMTTime(Connection conn){
		boolean returnValue = false;
		// The status request goes through a new LiveController using this connection's host, port
		// and credentials.
		LiveController liveCtrl = new LiveController();
		  
		Map<String, String> map = liveCtrl.liveStatus(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		// This also overwrites responseMsg, so getResponseMsg afterwards describes the live-status
		// reply.
		int response = this.checkResponse(map);
		if(response == SUCCESS_TO_CONNECT) {
			if(map.get("curr_gmttime")!=null){
				DEBUG("ITX.curr_gmttime : "+ITX.curr_gmttime);
				// Long.parseLong throws NumberFormatException on a non-numeric value, and that
				// exception propagates out of this method. True is returned only when the reply
				// succeeded and carried curr_gmttime.
				ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
				returnValue = true;
			}
		}		
		return returnValue;
	}
}
