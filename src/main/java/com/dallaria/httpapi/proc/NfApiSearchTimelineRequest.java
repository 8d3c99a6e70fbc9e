/*
 * Requests a recording timeline from the device's search.timeline endpoint and turns its
 * plain-text reply into JSON for NfApiSearchTimelineModel. The caller sets start time, resolution,
 * count and the split flag with setParams before the request runs. getParams sends these values,
 * and makeJSON uses count again to cut the RTRes line into fixed-width pieces. makeJSON reads the
 * reply as CRLF-separated key=value lines and builds one JsonObject from them.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dallaria.httpapi.NfApiSearchTimelineModel;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NfApiSearchTimelineRequest extends NfApiJsonRequest<NfApiSearchTimelineModel> {
    private long start_time;
    private int resolution;
    private int count;
    private boolean split_channel;

    private static final String uripath		= "/cgi-bin/webra_fcgi.fcgi?api=search.timeline";

    public NfApiSearchTimelineRequest(int method, String scheme, String host, int port,
            Response.Listener<NfApiSearchTimelineModel> listener, Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, scheme, host, port, uripath, NfApiSearchTimelineModel.class, null, null, listener, errorListener);

        // All four fields start at zero, so count must be set above zero before a reply reaches
        // makeJSON.
        start_time = 0;
        resolution = 0;
        count = 0;
        split_channel = false;
    }

    @Override
    protected JsonObject makeJSON(String response) throws Exception {
        JsonObject jo = new JsonObject();

        // Lines split on CRLF only, so a reply that uses bare newlines arrives as one single line.
        String line_list[] = response.split("\r\n");

        for (String line : line_list) {
            // split("=") cuts at every '=', so a value is kept only up to its next '='. A line
            // such as "key=" yields one element and is skipped by the length check.
            String splits[] = line.split("=");

            if (splits.length > 1) {
                if (splits[0].equals("RTRes")) {
                    // The RTRes value must be a whole number of count-sized chunks, or the whole
                    // reply is rejected; a count of 0 makes this modulo throw ArithmeticException.
                    if ((splits[1].length() % count) != 0) {
                        throw new Exception("Invalid RTRes");
                    }

                    // RTRes is split into chunks of 'count' characters
                    int pos = 0;
                    List<JsonPrimitive> items = new ArrayList<JsonPrimitive>();
                    JsonArray rtres_array = new JsonArray();
                    // For example, count 4 and RTRes "00110100" give the array ["0011", "0100"].
                    while (pos < splits[1].length()) {
                        rtres_array.add(new JsonPrimitive(splits[1].substring(pos, pos + count)));
                        pos += count;
                    }
                    jo.add("RTRes",  rtres_array);
                } else {
                    Integer value = Integer.getInteger(splits[1]);
                    if (value != null) {
                        jo.addProperty(splits[0], value);
                    } else {
                        jo.addProperty(splits[0], splits[1]);
                    }
                }
            }
        }

        return jo;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The timeline fields go in first and the parent's params are added after them, so parent
        // entries win on a key clash.
        Map<String, String> map = new HashMap<String, String>();
        map.put("start_time", Long.toString(start_time));
        map.put("resolution", Integer.toString(resolution));
        map.put("count", Integer.toString(count));
        // The split flag is sent as "1" or "0".
        map.put("split_channel", split_channel ? "1" : "0");

        map.putAll(super.getParams());

        return map;
    }

    public void setParams(long start_time, int resolution, int count, boolean split_channel) {
        setStart_time(start_time);
        setResolution(resolution);
        setCount(count);
        setSplit_channel(split_channel);
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSplit_channel() {
        return split_channel;
    }

    public void setSplit_channel(boolean split_channel) {
        this.split_channel = split_channel;
    }

    public static String getUripath() {
        return uripath;
    }
}
