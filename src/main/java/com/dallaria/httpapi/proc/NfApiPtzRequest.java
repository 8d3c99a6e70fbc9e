/*
 * Sends one pan/tilt/zoom command for one channel to the device's set_live.live.ptz endpoint. The
 * command is one of the PTZ_CMD_ codes below. It travels with a channel number and two text
 * parameters as form fields, which getParams builds. Callers set these fields with setPtzParams or
 * setPtz before the request is sent, because Volley reads getParams when it builds the body. The
 * copy constructor builds a fresh request that carries another request's four PTZ fields.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiPtzRequest extends NfApiStringRequest {

    private static final String uripath		= "/cgi-bin/webra_fcgi.fcgi?api=set_live.live.ptz";
    /*	ptz_command
     * enum ptz_command {
     *  PTZ_CMD_PAN_LEFT = 0,	PTZ_CMD_PAN_RIGHT, PTZ_CMD_TILT_UP, PTZ_CMD_TILT_DOWN,
     *  PTZ_CMD_ZOOM_WIDE, PTZ_CMD_ZOOM_TELE,
     *  PTZ_CMD_PT_LEFT_UP, PTZ_CMD_PT_LEFT_DOWN,
     *  PTZ_CMD_PT_RIGHT_UP, PTZ_CMD_PT_RIGHT_DOWN,
     *  PTZ_CMD_IRIS_OPEN, PTZ_CMD_IRIS_CLOSE,
     *  PTZ_CMD_FOCUS_NEAR, PTZ_CMD_FOCUS_FAR,
     *  PTZ_CMD_STOP,
     *  PTZ_CMD_SET_PRESET, PTZ_CMD_CLEAR_PRESET, PTZ_CMD_GOTO_PRESET
     * };
     */
    public static final int PTZ_CMD_PAN_LEFT 	    = 0x0;
    /**
     * The codes run one by one from PAN_LEFT at 0 up to 0x11, in the order of the enum above, and
     * are sent as decimal text; for example, PTZ_CMD_STOP goes out as "14".
     */
    public static final int PTZ_CMD_PAN_RIGHT 	    = 0x1;
    public static final int PTZ_CMD_TILT_UP		    = 0x2;
    public static final int PTZ_CMD_TILT_DOWN	    = 0x3;
    public static final int PTZ_CMD_ZOOM_WIDE	    = 0x4;
    public static final int PTZ_CMD_ZOOM_TELE	    = 0x5;
    public static final int PTZ_CMD_PT_LEFT_UP	    = 0x6;
    public static final int PTZ_CMD_PT_LEFT_DOWN	= 0x7;
    public static final int PTZ_CMD_PT_RIGHT_UP	    = 0x8;
    public static final int PTZ_CMD_PT_RIGHT_DOWN	= 0x9;
    public static final int PTZ_CMD_IRIS_OPEN	    = 0xa;
    public static final int PTZ_CMD_IRIS_CLOSE	    = 0xb;
    public static final int PTZ_CMD_FOCUS_NEAR	    = 0xc;
    public static final int PTZ_CMD_FOCUS_FAR	    = 0xd;
    public static final int PTZ_CMD_STOP			= 0xe;
    public static final int PTZ_CMD_SET_PRESET	    = 0xf;
    public static final int PTZ_CMD_CLEAR_PRESET	= 0x10;
    public static final int PTZ_CMD_GOTO_PRESET	    = 0x11;


    // Input Parameters
    private int channel;
    private int cmd;
    private String param1;
    private String param2;

    public NfApiPtzRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
            Response.ErrorListener errorListener) throws MalformedURLException{
        super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
    }
    
    /**
     * Only channel, cmd, param1 and param2 are copied. URL, method and listeners come from the
     * arguments, and credentials and any challenge header start unset on the new request.
     */
    public NfApiPtzRequest(NfApiPtzRequest request, int method, String hscheme, String host, int port, Response.Listener<String> listener,
            Response.ErrorListener errorListener) throws MalformedURLException, AuthFailureError {
        super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
        setChannel(request.getChannel());
        setCmd(request.getCmd());
        setParam1(request.getParam1());
        setParam2(request.getParam2());
    }

    /**
     * Each call returns a new map, so requests never share their base params. The map repeats the
     * api selector from the query string as a form field.
     */
    private static Map<String, String> getDefaultParam() {
        Map<String, String> api_param = new HashMap<String, String>();

        api_param.put("api", "set_live.live.ptz");
        return api_param;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Works on a copy of params, so repeated calls leave the base map unchanged.
        Map<String, String> map = new HashMap<String, String>(params);

        map.put("channel", Integer.toString(channel));
        map.put("cmd", Integer.toString(cmd));
        map.put("param1", param1);
        map.put("param2", param2);

        // Base entries are applied last and win on a key clash; here the base holds only "api",
        // which the copy above already contains.
        if (super.getParams() != null) {
            map.putAll(super.getParams());
        }

        return map;
    }

    public void setPtzParams(int channel, int cmd, String param1, String param2) {
        setChannel(channel);
        setCmd(cmd);
        setParam1(param1);
        setParam2(param2);
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    /**
     * Packs speed, preset number and swing start into param1 as comma-separated text, and swing
     * end into param2. For example, speed 5, preset 2 and swing 1 to 3 give param1 "5,2,1" and
     * param2 "3".
     */
    public void setPtz(int channel, int cmd, int speed, int preset_no, int swing_from, int swing_to) {
        setChannel(channel);
        setCmd(cmd);
        setParam1(speed + "," + preset_no + "," + swing_from);
        setParam2(Integer.toString(swing_to));
    }
}
