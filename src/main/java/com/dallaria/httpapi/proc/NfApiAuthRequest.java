/*
 * Request for the user-authority setup page, with the reply handed as a string to the listener.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;

/**
 * get_setup.userauthority: the user's group and the permission flags of the groups.
 */
public class NfApiAuthRequest extends NfApiStringRequest {

    private static String uripath		= "/cgi-bin/webra_fcgi.fcgi?api=get_setup.userauthority";

    public NfApiAuthRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
            Response.ErrorListener errorListener) throws MalformedURLException {
        // Every instance asks for the same path; only the method, scheme, host and port vary.
        super(method, hscheme, host, port, uripath, null, listener, errorListener);
    }
}
