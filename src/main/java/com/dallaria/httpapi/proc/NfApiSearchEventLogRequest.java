/*
 * Builds event-log search requests for the device's search.eventlog endpoint. Callers first fold
 * the wanted event kinds into a bit mask with makeEventLogMask. They then turn the mask, the time
 * range and the sort order into a form-field map with makeParam. That map goes to the constructor,
 * which passes it on unchanged as the request's params.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NfApiSearchEventLogRequest extends NfApiStringRequest {

    /**
     * Each flag is a single bit, so flags combine with | and are tested with &.
     */
    public static final int EVENT_LOG_MASK_ALARM		= 0x1;
    public static final int EVENT_LOG_MASK_MOTION		= 0x2;
    public static final int EVENT_LOG_MASK_RECORD	= 0x4;
    public static final int EVENT_LOG_MASK_SETUP		= 0x8;
    public static final int EVENT_LOG_MASK_SMART		= 0x10;
    public static final int EVENT_LOG_MASK_SYSTEM	= 0x20;
    public static final int EVENT_LOG_MASK_VLOSS		= 0x40;

    private static final String uripath		= "/cgi-bin/webra_fcgi.fcgi?api=search.eventlog";
    
    public NfApiSearchEventLogRequest(int method, String hscheme, String host, int port, Map<String, String> param,
            Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {

        super(method, hscheme, host, port, uripath, param, listener, errorListener);
    }

    /**
     * Returns whole seconds since the Unix epoch; integer division drops the milliseconds, and a
     * null calendar gives 0.
     */
    private static long getUnixTimestamp(Calendar cal) {
        long nUnixTimestamp = 0;

        if (cal != null) {
            nUnixTimestamp = cal.getTimeInMillis() / 1000L;
        }

        return nUnixTimestamp;
    }

    /** The mask of the kinds checked: etc stands for setup, S.M.A.R.T., system and video loss. */
    public static long makeEventLogMask(boolean alarm, boolean motion, boolean record, boolean etc) {
        // For example, alarm plus record gives 0x1 | 0x4 = 5, and etc alone gives 0x8 + 0x10 +
        // 0x20 + 0x40 = 0x78.
        long eventLogMask = 0;
        if (alarm) {
            eventLogMask |= EVENT_LOG_MASK_ALARM;
        }
        if (motion) {
            eventLogMask |= EVENT_LOG_MASK_MOTION;
        }
        if (record) {
            eventLogMask |= EVENT_LOG_MASK_RECORD;
        }
        if (etc) {
            eventLogMask |= EVENT_LOG_MASK_SETUP | EVENT_LOG_MASK_SMART | EVENT_LOG_MASK_SYSTEM | EVENT_LOG_MASK_VLOSS;
        }
        return eventLogMask;
    }

    public static Map<String, String> makeParam(long eventLogMask, Calendar start_time, Calendar end_time, boolean isSortDesc) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("api", "search.eventlog");
        // Every kind gets a field, "1" when its bit is set and "0" otherwise, so the device always
        // receives all seven flags; mask 5 sends only the alarm and record fields as "1".
        if ((eventLogMask & EVENT_LOG_MASK_ALARM) != 0) {
            map.put("alarmvent", "1");
        } else {
            map.put("alarmvent", "0");
        }
        if ((eventLogMask & EVENT_LOG_MASK_MOTION) != 0) {
            map.put("motionevent", "1");
        } else {
            map.put("motionevent", "0");
        }
        if ((eventLogMask & EVENT_LOG_MASK_RECORD) != 0) {
            map.put("recordevent", "1");
        } else {
            map.put("recordevent", "0");
        }
        if ((eventLogMask & EVENT_LOG_MASK_SETUP) != 0) {
            map.put("setupevent", "1");
        } else {
            map.put("setupevent", "0");
        }
        if ((eventLogMask & EVENT_LOG_MASK_SMART) != 0) {
            map.put("smartevent", "1");
        } else {
            map.put("smartevent", "0");
        }
        if ((eventLogMask & EVENT_LOG_MASK_SYSTEM) != 0) {
            map.put("systemevent", "1");
        } else {
            map.put("systemevent", "0");
        }
        if ((eventLogMask & EVENT_LOG_MASK_VLOSS) != 0) {
            map.put("vlossevent", "1");
        } else {
            map.put("vlossevent", "0");
        }

        long sec = getUnixTimestamp(start_time);
        // The millisecond fields are always sent as 0, because getUnixTimestamp already drops the
        // sub-second part.
        int msec = 0;
        map.put("start_time", Long.toString(sec));
        map.put("start_time_msec", Integer.toString(msec));

        sec = getUnixTimestamp(end_time);
        msec = 0;
        map.put("end_time", Long.toString(sec));
        map.put("end_time_msec", Integer.toString(msec));

        // "1" requests descending order and "0" ascending.
        map.put("logsort", isSortDesc ? "1" : "0");

        return map;
    }

}
