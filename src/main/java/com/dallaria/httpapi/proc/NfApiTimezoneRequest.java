package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * get_setup.timezone: the device's time zone and its summer time for each year.
 */
public class NfApiTimezoneRequest extends NfApiStringRequest {

    private static String uripath		= "/cgi-bin/webra_fcgi.fcgi?api=get_setup.timezone";

    public NfApiTimezoneRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
            Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, hscheme, host, port, uripath, null, listener, errorListener);
    }

    /**
     * The time zones of a successful reply (parsed by parseString); otherwise the manager that
     * ITX already holds.
     */
    public static MyTimeZoneManager procTimeZone(Map<String, String> map) {
        if (checkResponse(map) == SUCCESS_TO_CONNECT) {
            return new MyTimeZoneManager(map);
        }
        logger.error("Fail to get time zone : " + map.get("return_code"));
        return ITX.mytzman;
    }
}
