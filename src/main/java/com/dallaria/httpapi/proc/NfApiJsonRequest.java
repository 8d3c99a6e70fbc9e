/*
 * Provides a Volley request that builds its URL once from scheme, host, port and path, adding the
 * params as a query string for GET. It parses "key=value" lines in the reply into a JsonObject and
 * then into clazz with Gson, and delivers the result to the listener. For authentication,
 * setUserNamePassword must be called before the request is queued: the first attempt sends a Basic
 * header. On a 401, AuthRetryPolicy stores the reply's headers as the challenge, so the retried
 * attempt's getHeaders answers it with a Digest header. checkResponse turns a model's return_code
 * into one of the status constants.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dallaria.httpapi.NfApiModel;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfApiJsonRequest<T> extends Request<T> {
    /**
     * Results of checkResponse; FAIL_TO_CONNECT also covers a null or unrecognised code.
     */
    public final static int SUCCESS_TO_CONNECT= 0;
    public final static int DEVICE_RESOURCE_FULL= 1;
    public final static int DEVICE_INTERNAL_ERR= 2;
    public final static int REQ_PARAMETER_ERR= 3;
    public final static int AUTHENTICATION_ERR= 4;
    public final static int FAIL_TO_CONNECT= 5;
    
	static final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);
    /**
     * Caller-supplied headers, merged after the auth header in getHeaders so they override an
     * entry with the same name.
     */
    protected final Map<String, String> headers;
    protected Map<String, String> params;
    protected Response.Listener<T> mListener;
    protected Class<T> clazz;
    protected String scheme = "http";
    protected String host;
    protected int port;
    protected String uripath;
    private UsernamePasswordCredentials mCredential;
    /**
     * Headers of the last 401 reply; once set, getHeaders switches from Basic to Digest.
     */
    private Map<String, String> mChallengeHeader;    
    
    
    public NfApiJsonRequest(int method,
                         String scheme, 
                         String host, 
                         int port,
                         String uripath,
    		             Class<T> clazz,
                         Map<String, String> headers,
                         Map<String, String> params,                              
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) throws MalformedURLException{
        // makeURL is static because it runs before super, so the URL and its query string are
        // fixed at construction and later changes to params do not reach it.
        super(method, makeURL(method, scheme, host, port,uripath, params), errorListener);
        this.uripath = uripath;
        this.mListener = listener;
        this.headers = headers;
        this.params = params;
        this.clazz = clazz;
        // An inner class, so the policy can store the 401 challenge on this very request; caching
        // is off, so each attempt goes to the device.
        setRetryPolicy(new AuthRetryPolicy());
        setShouldCache(false);  
    }

    
    private static String makeURL(int method,String httpScheme, String host, int port, String uripath, Map<String, String> params) throws MalformedURLException {

        URL url = new URL(httpScheme, host, port, uripath); 
        
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        
        // GET requests carry the params in the query string
        if (method == Request.Method.GET) {
            if (params != null) { 
                Set<Map.Entry<String,String>> entrySet = params.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                while(iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    System. out.printf("%s = %s%n", key, value);
                    builder.appendQueryParameter(key, value); 
                }
            }
        }
        return builder.toString();
	}
    
    /**
     * Works like the overload above, but starts from an existing URL and replaces its path with
     * urlpath, which is treated as already encoded.
     */
    private static String makeURL(int method, URL url, String urlpath, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        builder.encodedPath(urlpath);
        if(method == Request.Method.GET) {
            if (params != null) {   
                Set<Map.Entry<String,String>> entrySet = params.entrySet(); 
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                while(iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    System. out.printf("%s = %s%n", key, value);
                    builder.appendQueryParameter(key, value); 
                }
            }
        }
        
        return builder.toString();
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        
        Gson gson = new Gson();
        try {
            // On SDK 10 and below, the Date header is removed before parseCacheHeaders reads the
            // headers.
            if(Build.VERSION.SDK_INT <= 10) {
                response.headers.remove("Date");
            }
            // Decodes with the charset named in Content-Type, and Volley falls back to ISO-8859-1
            // when none is given.
            String str = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            
            JsonObject result = makeJSON(str);
            return Response.success(gson.fromJson(result, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
		// Any failure in decoding, splitting or Gson mapping ends up here, so the error listener
		// gets a ParseError.
		return Response.error(new ParseError());
    }
    
    // Turns "key=value" lines into a flat JSON object
    protected JsonObject makeJSON(String str) throws Exception {
    JsonObject json = new JsonObject();
    // Only CRLF separates lines, and split("=") keeps just the text between the first and second
    // "=". For example, "a=b=c" stores "b", while "a=" splits to ["a"] because trailing empties
    // are dropped, so the line is skipped.
    String[] strarray = str.split("\r\n");
    for (String s: strarray){
        String[] keyValue = s.split("=");
        if(keyValue.length  >1) {
        
            Integer i = Integer.getInteger(keyValue[1]);
            if(i != null) {
                json.addProperty(keyValue[0], i);
            } else {
                json.addProperty(keyValue[0], keyValue[1]);
            }
        }
    }

    return json;
    }
    
    @Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
        
    @Override
	public Map<String, String> getHeaders() throws AuthFailureError {
	    // The map is rebuilt on each call, and Volley asks for headers on every attempt, so a
	    // retry after a 401 picks up the stored challenge.
	    Map<String, String> newHeader = new HashMap<>(super.getHeaders());
        try {
        if(mCredential != null) {
            
            if(mChallengeHeader != null) {
                
                String www_auth = mChallengeHeader.get("WWW-Authenticate");
                String method;
                // Only GET or POST is named in the digest input, so any other method is signed as
                // POST.
                if(this.getMethod() == Request.Method.GET) {
                    method = "GET";
                } else {
                    method = "POST";
                } 
                // the digest covers the request URI as sent, query string included
                HttpRequest authHttpRequest = new BasicHttpRequest(method, new URL(getUrl()).getFile());
                // A challenge without "Digest", such as a Basic one, adds no auth header to the
                // retry.
                if(www_auth!=null && www_auth.contains("Digest")) {
                    DigestScheme ds = new DigestScheme();
                    ds.processChallenge(new BasicHeader("WWW-Authenticate", mChallengeHeader.get("WWW-Authenticate")));
                    Header auth = ds.authenticate(mCredential,authHttpRequest);
                    newHeader.put(auth.getName(), auth.getValue());
                }
                
            } else {
                // no challenge received yet: send basic authentication
                HttpRequest authHttpRequest = new BasicHttpRequest("Simple","/");
                BasicScheme bs = new BasicScheme();
                Header auth = bs.authenticate(mCredential,authHttpRequest);
                newHeader.put(auth.getName(), auth.getValue());
            }
        }
         
        if (headers != null) {
            newHeader.putAll(headers); 
        }
        } catch (AuthenticationException e) {
			e.printStackTrace();
		}catch (Throwable e) {
    
        }
        return newHeader;
    }
    
    @Override
	protected Map<String, String> getParams() throws AuthFailureError {
        return super.getParams();
	}
    
    /**
     * Compares the exact strings, so "0x00000004" gives AUTHENTICATION_ERR (4), while "0x4" or an
     * unlisted code gives FAIL_TO_CONNECT (5).
     */
    public static int checkResponse(NfApiModel response) {
    	int ret = FAIL_TO_CONNECT;
    	String code = response.return_code;
    	if (code != null) {
    		if(code.equals("0x00000000")) {
    			ret = SUCCESS_TO_CONNECT;
    		}
    		else if(code.equals("0x00000001")) {
    			ret = DEVICE_RESOURCE_FULL;
    		}
    		else if(code.equals("0x00000002")) {
    			ret = DEVICE_INTERNAL_ERR;
    		}
    		else if(code.equals("0x00000003")) {
    			ret = REQ_PARAMETER_ERR;
    		}
    		else if(code.equals("0x00000004")) {
    			ret = AUTHENTICATION_ERR;
    		}
    	}
        return ret;
	}
    
    @Override 
    protected VolleyError parseNetworkError(VolleyError volleyError) {
    	if(volleyError instanceof NoConnectionError) {
    
    	}
    	return super.parseNetworkError(volleyError);
	}
	
	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}
    
  
    /**
     * Without a credential, getHeaders adds no Authorization header at all, whatever challenge is
     * stored.
     */
    public void setUserNamePassword(String id, String pwd) {
        mCredential = new UsernamePasswordCredentials(id,pwd);
        
    }
    public void setChallengeHeader(Map<String, String> challenge) {
        mChallengeHeader = challenge;
    }
    
    // Keeps the authentication challenge of a 401 reply so the retry can answer it
    class AuthRetryPolicy extends DefaultRetryPolicy {

        public AuthRetryPolicy() {
            super();
        }

        /**
         * Keeps Volley's default timeout and sets only the retry count and backoff.
         */
        public AuthRetryPolicy(int maxNumRetries, float backoffMultiplier) {
            super(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,maxNumRetries, backoffMultiplier);
        }

        @Override
        public void retry(VolleyError volleyError) throws VolleyError {
            // Stores all headers of the 401 reply before super.retry counts the attempt.
            // super.retry throws once retries run out, and with Volley's defaults that leaves one
            // retry, which is the Digest attempt.
            if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                setChallengeHeader(volleyError.networkResponse.headers);
            }
            super.retry(volleyError);
        }
    }
        
    
}
