/*
 * Requests the device's "/info/info.js" resource and turns its text reply into the static settings
 * held in ITX. The caller passes the reply to parseInfoJs, which cuts each KEY="value"; line into
 * a map entry, and then hands that map to SetDVRInfoUsingInfoJs, which copies each known key into
 * an ITX field. Missing keys are logged and make the setter return false, but every key that is
 * present is still applied. The model string picks ITX.modelType and the adaptive-stream flag, and
 * the date and time keys build the shared ITX.sf formatter.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfApiInfoJsRequest extends NfApiStringRequest {
	static final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);
    /**
     * Static, so every instance asks for the same path on whatever scheme, host and port it is
     * given.
     */
    private static String uripath = "/info/info.js";
    protected Map<String, String> headers;
	public NfApiInfoJsRequest(
		int method,
        String scheme,
        String host, 
        int port,   
        Response.Listener<String> listener,
        Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, scheme, host, port, uripath, null, listener, errorListener);
    }
	
/**
 * Splits at the first "=", so the key is all text before it and later "=" signs stay in the value,
 * and a repeated key keeps its last value. Example: INFO_MODEL="ANF_1234D"; gives key INFO_MODEL
 * and value ANF_1234D. A line whose "=" is among its last three characters makes substring throw
 * StringIndexOutOfBoundsException, which is not caught here.
 */
public static Map<String,String> parseInfoJs(String response){
		Map<String,String> map = new HashMap<String,String>();
		BufferedReader in=new BufferedReader(new StringReader(response));
		String result="";
		try {
			// each line looks like KEY="value"; the quotes and trailing ";" are cut off; lines without "=" are skipped
			while( (result=in.readLine())!=null ){
				if (result.indexOf("=") < 0)
					continue;
				String subresult=result.substring(result.indexOf("=")+1,result.length());
				map.put(result.substring(0,result.indexOf("=")), result.substring(result.indexOf("=")+2,result.length()-2));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return map;
	}
	
	/**
	 * Checks each key on its own and keeps going after a miss, so one absent key only clears ret
	 * and leaves the remaining fields to be set.
	 */
	public static boolean SetDVRInfoUsingInfoJs(Map<String, String> map) {

		Logger logger = LoggerFactory.getLogger(NfApiInfoJsRequest.class);
		logger.debug("===== setDVRInfo =====");

		boolean ret = true;
		// Cleared first so that only an STM or IPX model turns adaptive streaming on during this
		// call.
		ITX.isSupportAdaptiveStream = false;

		if (map.get("INFO_MODEL") != null) {
			ITX.infoModel = map.get("INFO_MODEL");
			ITX.modelName = map.get("INFO_MODEL").toUpperCase();

			// Pattern.matches must match the whole upper-cased string, and the first matching
			// branch wins, so order matters. For example, "UTM_1234D" hits the UTM_nnnnD branch
			// and gets type 3, while "UTM_1234" reaches only the later .*UTM.* branch and gets
			// type 1.
			if (Pattern.matches(".*STM.*", map.get("INFO_MODEL").toUpperCase())
					|| Pattern.matches(".*IPX.*", map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
				ITX.isSupportAdaptiveStream = true;
			} else if (Pattern.matches(".*HDI.*",
					map.get("INFO_MODEL").toUpperCase())
					|| Pattern.matches(".*HDS.*",
							map.get("INFO_MODEL").toUpperCase())
					|| Pattern.matches(".*HDY.*",
							map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 0;
			} else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 0;
			} else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]TA",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 0;
			} else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]TA",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 0;
			} else if (Pattern.matches(".*OTM.*",
					map.get("INFO_MODEL").toUpperCase())
					|| Pattern.matches(".*SNF.*",
							map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 2;
			} else if (Pattern.matches(".*UTM.*",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 1;
			} else if (Pattern.matches(".*NVS.*",
					map.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			}
			else {
				// Any model that no pattern matches gets type 3, and its name is logged.
				ITX.modelType = 3;
				logger.debug("map.get(\"INFO_MODEL\") == "
						+ map.get("INFO_MODEL"));
			}
		} else {
			logger.debug("map.get(\"INFO_MODEL\") == null");
			ret = false;
		}
		// If INFO_MODEL was missing, this reads whatever modelType an earlier call or the default
		// left, because the block above did not change it.
		if(ITX.modelType == 0 || ITX.modelType == 1){
			ITX.pRef = false;
		}
		else{
			ITX.pRef = true;
		}

		if (map.get("INFO_VENDOR") != null) {
			logger.debug("ITX.infoVendor : " + map.get("INFO_VENDOR"));
			ITX.infoVendor = map.get("INFO_VENDOR");
		} else {
			logger.debug("map.get(\"INFO_VENDOR\") == null");
			ret = false;
		}

		if (map.get("INFO_DVRREADY") != null) {
			logger.debug("ITX.infoDVRReady : " + map.get("INFO_DVRREADY"));
			ITX.infoDVRReady = Validator.stringToInt(map.get("INFO_DVRREADY"));
		} else {
			logger.debug("map.get(\"INFO_DVRREADY\") == null");
			ret = false;
		}

		if (map.get("INFO_DVRSTATUS") != null) {
			logger.debug("ITX.infoDVRStatus : " + map.get("INFO_DVRSTATUS"));
			ITX.infoDVRStatus = Validator
					.stringToInt(map.get("INFO_DVRSTATUS"));
		} else {
			logger.debug("map.get(\"INFO_DVRSTATUS\") == null");
			ret = false;
		}

		if (map.get("INFO_DVRCHANNEL") != null) {
			logger.debug("ITX.infoDVRChannel : " + map.get("INFO_DVRCHANNEL"));
			ITX.infoDVRChannel = Validator.stringToInt(map
					.get("INFO_DVRCHANNEL"));
		} else {
			logger.debug("map.get(\"INFO_DVRCHANNEL\") == null");
			ret = false;
		}

		if (map.get("INFO_DISCONNECTRESON") != null) {
			logger.debug("ITX.infoDisconnectReson : "
					+ map.get("INFO_DISCONNECTRESON"));
			ITX.infoDisconnectReson = Validator.stringToInt(map
					.get("INFO_DISCONNECTRESON"));
		} else {
			logger.debug("map.get(\"INFO_DISCONNECTRESON\") == null");
			ret = false;
		}

		if (map.get("INFO_LANGUAGE") != null) {
			logger.debug("ITX.infoLanguage : " + map.get("INFO_LANGUAGE"));
			ITX.infoLanguage = map.get("INFO_LANGUAGE");
		} else {
			logger.debug("map.get(\"INFO_LANGUAGE\") == null");
			ret = false;
		}

		if (map.get("INFO_TIMEZONE") != null) {
			logger.debug("ITX.infoTimeZone : " + map.get("INFO_TIMEZONE"));
			ITX.infoTimeZone = Validator.stringToInt(map.get("INFO_TIMEZONE"));
		} else {
			logger.debug("map.get(\"INFO_TIMEZONE\") == null");
			ret = false;
		}

		// The date part comes first and the time part is appended to it. Example:
		// INFO_DATEFORMAT=1 and INFO_TIMEFORMAT=0 give "MM/dd/yyyy HH:mm:ss", and
		// INFO_TIMEFORMAT=1 gives "MM/dd/yyyy hh:mm:ss a".
		StringBuffer strSimpleDateFormat = new StringBuffer();
		if (map.get("INFO_DATEFORMAT") != null) {
			logger.debug("ITX.infoDateFormat : " + map.get("INFO_DATEFORMAT"));
			ITX.infoDateFormat = Validator.stringToInt(map
					.get("INFO_DATEFORMAT"));

			switch (ITX.infoDateFormat) {
			case 0: // YYYY/mm/dd
				strSimpleDateFormat.append("yyyy/MM/dd");
				break;
			case 1: // mm/dd/YYYY
				strSimpleDateFormat.append("MM/dd/yyyy");
				break;
			case 2: // dd/mm/YYYY
				strSimpleDateFormat.append("dd/MM/yyyy");
				break;
			default: // yyyy/mm/dd
				strSimpleDateFormat.append("yyyy/MM/dd");
				break;
			}
		} else {
			logger.debug("map.get(\"INFO_DATEFORMAT\") == null");
			ret = false;
		}

		if (map.get("INFO_TIMEFORMAT") != null) {
			logger.debug("ITX.infoTimeFormat : " + map.get("INFO_TIMEFORMAT"));
			ITX.infoTimeFormat = Validator.stringToInt(map
					.get("INFO_TIMEFORMAT"));

			switch (ITX.infoTimeFormat) {
			case 0:
				strSimpleDateFormat.append(" HH:mm:ss");
				break;
			case 1:
				strSimpleDateFormat.append(" hh:mm:ss a");
				break;
			default:
				strSimpleDateFormat.append(" hh:mm:ss a");
				break;
			}
		} else {
			logger.debug("map.get(\"INFO_TIMEFORMAT\") == null");
			ret = false;
		}

		// ret here covers every key checked so far, not just the two format keys. So a missing
		// INFO_VENDOR also keeps the old ITX.sf, and the guard stops a pattern that starts with
		// the time part alone.
		if (ret) {
			ITX.sf = new SimpleDateFormat(strSimpleDateFormat.toString());
		}

		if (map.get("INFO_DST") != null) {
			logger.debug("ITX.infoDst : " + map.get("INFO_DST"));
			ITX.infoDst = Validator.stringToInt(map.get("INFO_DST"));
		} else {
			logger.debug("map.get(\"INFO_DST\") == null");
			ret = false;
		}

		if (map.get("INFO_CAMTYPE") != null) {
			logger.debug("ITX.infoCamType : " + map.get("INFO_CAMTYPE"));
			ITX.infoCamType = map.get("INFO_CAMTYPE");
		} else {
			logger.debug("map.get(\"INFO_CAMTYPE\") == null");
			ret = false;
		}

		if (map.get("INFO_RTSPPORT") != null) {
			logger.debug("ITX.infoRTSPPort : " + map.get("INFO_RTSPPORT"));
			ITX.infoRTSPPort = Validator.stringToInt(map.get("INFO_RTSPPORT"));
		} else {
			logger.debug("map.get(\"INFO_RTSPPORT\") == null");
			ret = false;
		}

		// The loop is bounded by both array lengths as well as the reported count. For example,
		// INFO_DVRCHANNEL=16 with 8-slot arrays reads only keys [0] to [7], and a zero or negative
		// count skips the loop.
		int channelCount = Math.min(ITX.infoDVRChannel,
				Math.min(ITX.infoCovertCh.length, ITX.infoCamTitle.length));
		for (int i = 0; i < channelCount; i++) {
			// Keys are indexed by their text, for example "INFO_COVERTCH[0]".
			if (map.get("INFO_COVERTCH[" + i + "]") != null) {
				String infoCovertCh = map.get("INFO_COVERTCH[" + i + "]");
				logger.debug("ITX.infoCovertCh[" + i + "] : " + infoCovertCh);
				ITX.infoCovertCh[i] = Validator.stringToInt(infoCovertCh);
			} else {
				logger.debug("map.get(\"INFO_COVERTCH\") == null");
				ret = false;
			}

			if (map.get("INFO_CAMTITLE[" + i + "]") != null) {
				logger.debug("ITX.infoCamTitle[" + i + "] : "
						+ map.get("INFO_CAMTITLE[" + i + "]"));
				ITX.infoCamTitle[i] = map.get("INFO_CAMTITLE[" + i + "]");
			} else {
				logger.debug("map.get(\"INFO_CAMTITLE\") == null");
				ret = false;
			}
		}

		if (map.get("INFO_CAMTITLE_ON") != null) {
			logger.debug("ITX.infoCamTitleOn : " + map.get("INFO_CAMTITLE_ON"));
			ITX.infoCamTitleOn = Validator.stringToInt(map
					.get("INFO_CAMTITLE_ON"));
		} else {
			logger.debug("map.get(\"INFO_CAMTITLE_ON\") == null");
			ret = false;
		}

		if (map.get("INFO_EVENTICON_ON") != null) {
			logger.debug("ITX.infoEventIconOn : "
					+ map.get("INFO_EVENTICON_ON"));
			ITX.infoEventIconOn = Validator.stringToInt(map
					.get("INFO_EVENTICON_ON"));
		} else {
			logger.debug("map.get(\"INFO_EVENTICON_ON\") == null");
			ret = false;
		}

		if (map.get("INFO_EXISTDISK") != null) {
			logger.debug("ITX.infoExistDisk : " + map.get("INFO_EXISTDISK"));
			ITX.infoExistDisk = Validator.stringToInt(map
					.get("INFO_EXISTDISK"));
		} else {
			logger.debug("map.get(\"INFO_EXISTDISK\") == null");
			ret = false;
		}

		// True only when every expected key, including each per-channel key in range, was present.
		return ret;
	}
}
