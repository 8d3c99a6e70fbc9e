/*
 * Handles the device's live-status reply. The constructor builds a request for the fixed
 * live.status endpoint with no form fields. The static procLiveStatus takes the key/value map
 * parsed from a reply, plus its result code, and copies the values into static fields on ITX. On
 * success it sizes the per-channel arrays from the length of act_vloss, fills actVloss with one
 * character per channel, logs whether three sysdb counters differ from the cached ones, and stores
 * curr_gmttime. Any other result code only logs the failure fields.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.Map;

public class NfApiLiveStatusRequest extends NfApiStringRequest {

    private static String uripath		= "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status";

    /**
     * Params are null, so getParams returns null and the body carries no fields; the API selector
     * travels only in the query string of uripath.
     */
    public NfApiLiveStatusRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
            Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, hscheme, host, port, uripath, null, listener, errorListener);
    }

    public static void procLiveStatus(Map<String, String> map, int ret) {
        if (ret == NfApiStringRequest.SUCCESS_TO_CONNECT) {
            logger.debug("setLiveStatus : SUCCESS_TO_CONNECT");
            if(map.get("act_vloss") != null) {
                // The channel count is the character count of act_vloss; for example, "0101" gives
                // 4 channels with one flag each.
                ITX.infoDVRChannel = map.get("act_vloss").length();
                // Each array is reallocated only when it is missing or has the wrong length. A
                // change in channel count drops the old entries, while same-size arrays keep their
                // contents; infoCamTitle and infoCovertCh are only sized here, not filled.
                if (ITX.actVloss == null) {
                    ITX.actVloss = new String[ITX.infoDVRChannel];
                } else if(ITX.actVloss.length != ITX.infoDVRChannel) {
                    ITX.actVloss = new String[ITX.infoDVRChannel];
                }

                if (ITX.infoCamTitle == null) {
                    ITX.infoCamTitle = new String[ITX.infoDVRChannel];
                } else if(ITX.infoCamTitle.length != ITX.infoDVRChannel) {
                    ITX.infoCamTitle = new String[ITX.infoDVRChannel];
                }

                if (ITX.infoCovertCh == null) {
                    ITX.infoCovertCh = new int[ITX.infoDVRChannel];
                } else if(ITX.infoCovertCh.length != ITX.infoDVRChannel) {
                    ITX.infoCovertCh = new int[ITX.infoDVRChannel];
                }

                // Channel i takes the i-th character as a one-character string; with "0101",
                // channel 2 gets "0".
                for (int i = 0; i < ITX.infoDVRChannel; i++) {
                    logger.debug("ITX.actVloss : " + ITX.actVloss[i] + " --> " +
                            Character.toString(map.get("act_vloss").charAt(i)));
                    ITX.actVloss[i] = Character.toString(map.get("act_vloss").charAt(i));
                }
            } else {
                logger.debug("map.get(\"act_vloss\") == null");
            }

            if(map.get("sysdb_cam_title") == null) {
                logger.debug("map.get(\"sysdb_cam_title\") == null");
            } else if(ITX.sysdbCamTitle != Long.parseLong(map.get("sysdb_cam_title"))) {
                logger.debug("ITX.sysdbCamTitle : " + ITX.sysdbCamTitle + " --> " + 
                        Long.parseLong(map.get("sysdb_cam_title")));
            } else {
                logger.debug("ITX.sysdbCamTitle : Not changed.");
            }

            if(map.get("sysdb_covert") == null) {
                logger.debug("map.get(\"sysdb_covert\") == null");
            } else if(ITX.sysdbCovert != Long.parseLong(map.get("sysdb_covert"))) {
                logger.debug("ITX.sysdbCovert : " + ITX.sysdbCovert + " --> " + 
                        Long.parseLong(map.get("sysdb_covert")));
            } else {
                logger.debug("ITX.sysdbCovert : Not changed.");
            }

            if(map.get("sysdb_tzone") == null) {
                logger.debug("map.get(\"sysdb_tzone\") == null");
            } else if(ITX.sysdbTzone != Long.parseLong(map.get("sysdb_tzone"))) {
                logger.debug("ITX.sysdbTzone : " + ITX.sysdbTzone + " --> " + 
                        Long.parseLong(map.get("sysdb_tzone")));
            } else {
                logger.debug("ITX.sysdbTzone : Not changed.");
            }

            if(map.get("curr_gmttime") == null) {
                logger.debug("map.get(\"archman\") == null");
            } else {
                logger.debug( "ITX.curr_gmttime : " + ITX.curr_gmttime + " --> " + 
                        Long.parseLong(map.get("curr_gmttime")));
                // The parsed value replaces the cached time outright, with no comparison against
                // the old value.
                ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
            }

        } else {
            // Both fields may be absent from the map, in which case "null" is logged.
            logger.error("Fail to connect live.status : " + map.get("response_status_code"));
            logger.error("Fail to connect live.status : " + map.get("return_code"));
        }
    }
}
