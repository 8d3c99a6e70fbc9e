/*
 * Base Volley request for the device's CGI API. It builds the URL from scheme, host, port and a
 * path, delivers the raw reply text to the listener, and adds an Authorization header when
 * credentials are set. Authentication spans several calls: the first attempt goes out with Basic
 * credentials, a 401 makes AuthRetryPolicy store the reply's headers as the challenge, and the
 * retry then computes a Digest header from that challenge. Static helpers turn key=value reply
 * text into a map and map the device's return_code string to the int codes below, and
 * getResponseMessage gives their text.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dallaria.httpapi.NfApiModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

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

public class NfApiStringRequest extends Request<String> {
	/**
	 * Package-private so that subclasses in this package, such as NfApiLiveStatusRequest, log
	 * through it.
	 */
	static final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);

	protected String scheme = "http";
	protected String host;
	protected int port;
	protected Response.Listener<String> mListener;
	protected Map<String, String> headers;
	/**
	 * Form fields returned by getParams; may be null, as NfApiLiveStatusRequest passes.
	 */
	protected Map<String, String> params;
	/**
	 * Path and query kept apart from the full URL, because getHeaders signs this string as the
	 * request URI when it computes Digest.
	 */
	protected String uripath;
	protected Uri uri;
	/**
	 * Set by setUserNamePassword; while it is null, no Authorization header is added.
	 */
	protected UsernamePasswordCredentials mCredential;
	/**
	 * Headers of the last 401 reply, stored by AuthRetryPolicy. While null, getHeaders uses Basic
	 * instead of Digest.
	 */
	protected Map<String, String> mChallengeHeader;

	// Public Error Code for API Wrapper
	public static final int SUCCESS_TO_CONNECT = 0;
	public static final int DEVICE_RESOURCE_FULL = 1;
	public static final int DEVICE_INTERNAL_ERR = 2;
	public static final int REQ_PARAMETER_ERR = 3;
	public static final int AUTHENTICATION_ERR = 4;
	/**
	 * Also the result of checkResponse when return_code is absent or is none of the known strings.
	 */
	public static final int FAIL_TO_CONNECT = 5;		// It implies http connection is failed.

	public NfApiStringRequest(int method, String host, int port, String uripath, Map<String,
			String> params, Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		// Defaults the scheme to plain http.
		this(method, "http", host, port, uripath, params, listener, errorListener);
	}
	
	public NfApiStringRequest(int method, String hscheme, String host, int port, String uripath, 
			Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) 
					throws MalformedURLException {
		super(method, makeURL(hscheme, host, port, uripath), errorListener);
		scheme = hscheme;
		mListener = listener;
		this.params = params;
		this.uripath = uripath;
		// The custom policy captures the Digest challenge between attempts; turning off caching
		// sends every status query and command to the device.
		setRetryPolicy(new AuthRetryPolicy());
		setShouldCache(false);

	}
	static String makeURL(String httpScheme, String host, int port, String uripath)
			throws MalformedURLException {
		URL url = new URL(httpScheme, host, port, uripath);
		return url.toExternalForm();
	}

	/**
	 * encodedPath replaces the whole path of url with urlpath, which is taken as already
	 * percent-encoded.
	 */
	static Uri makeURI(String url, String urlpath) { 
		Uri.Builder builtUri =	Uri.parse(url).buildUpon();
		builtUri.encodedPath(urlpath);
		return builtUri.build();
	}

	static String makeURL(URL url, String urlpath) {
		Uri.Builder builtUri = 
				Uri.parse(url.toString()).buildUpon();
		builtUri.encodedPath(urlpath);
		return builtUri.toString();

	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			if (Build.VERSION.SDK_INT <= 10) {
				response.headers.remove("Date");
			}
			// Decodes with the charset named in Content-Type, or Volley's default when none is
			// given; if that name is unsupported, it falls back to the platform default.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Starts from Volley's headers and adds auth. Headers from the headers field are merged
		// last, so they override an Authorization entry.
		Map<String, String> newHeader = new HashMap<String, String>(super.getHeaders());

		try {
			if (mCredential != null) { 
				if (mChallengeHeader != null) {
					String auth_str = mChallengeHeader.get("WWW-Authenticate");
					// Any method other than GET is signed as POST.
					String reqMethod = getMethod() == Method.GET ? "GET" : "POST";
					HttpRequest req;
					req = new BasicHttpRequest(reqMethod, uripath);
					if(auth_str != null ) {
						// Only a challenge that contains "Digest" yields a header; any other 401
						// challenge sends the retry without Authorization.
						if (auth_str.contains("Digest")) {
							DigestScheme auth;
							auth = new DigestScheme();
							auth.processChallenge(new BasicHeader("WWW-Authenticate", mChallengeHeader.get("WWW-Authenticate")));
							Header auth_token = auth.authenticate(mCredential, req);
							newHeader.put(auth_token.getName(), auth_token.getValue());
						}
					}
				} else {
					// Basic auth needs no request details, so a placeholder request is enough
					// here.
					HttpRequest req = new BasicHttpRequest("Simple", "/");
					BasicScheme auth = new BasicScheme();
					Header auth_token = auth.authenticate(mCredential, req);
					newHeader.put(auth_token.getName(), auth_token.getValue());
				}
			}

			if (headers != null) {
				newHeader.putAll(headers);
			}
		} catch (AuthenticationException e) {
			e.printStackTrace();
		} catch (Throwable t) {

		}

		return newHeader;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Returns the constructor's map as given, so it may be null.
		return params;
	}
	
	/**
	 * Matches return_code as an exact string. For example, "0x00000003" gives REQ_PARAMETER_ERR,
	 * while null or any other text gives FAIL_TO_CONNECT.
	 */
	public static int checkResponse(NfApiModel response) {
		String s;
		int ret = FAIL_TO_CONNECT;
		
		s = response.return_code;
		if (s != null) {
			if (s.equals("0x00000000")) {
				ret = SUCCESS_TO_CONNECT;
			} else if (s.equals("0x00000001")) {
				ret = DEVICE_RESOURCE_FULL;
			} else if (s.equals("0x00000002")) {
				ret = DEVICE_INTERNAL_ERR;
			} else if (s.equals("0x00000003")) {
				ret = REQ_PARAMETER_ERR;
			} else if (s.equals("0x00000004")) {
				ret = AUTHENTICATION_ERR;
			} 
		}
		
		return ret;
	}
	
	/**
	 * Any code outside 0 to 5 gives "HTTP Error".
	 */
	public static String getResponseMessage(int ret) {
		String s;
		
		if (ret == FAIL_TO_CONNECT) {
			s = "HTTP Failed";
		} else if (ret == SUCCESS_TO_CONNECT) {
			s = "HTTP API Request success.";
		} else if (ret == DEVICE_RESOURCE_FULL) {
			s = "Device Resource full.";
		} else if (ret == DEVICE_INTERNAL_ERR) {
			s = "Device internal error.";
		} else if (ret == REQ_PARAMETER_ERR) {
			s = "HTTP API Request Parameter error";
		} else if (ret == AUTHENTICATION_ERR) {
			s = "HTTP API Request Authetincation error.";
		} else {
			s = "HTTP Error";
		}
		
		return s;
	}

	/**
	 * Same mapping as the model version, but reads return_code from a map such as the one
	 * parseString returns.
	 */
	public static int checkResponse(Map<String, String> map) {
		String s = map.get("return_msg");
		int ret = FAIL_TO_CONNECT;
		
		s = map.get("return_code");
		if (s != null) {
			if (s.equals("0x00000000")) {
				ret = SUCCESS_TO_CONNECT;
			} else if (s.equals("0x00000001")) {
				ret = DEVICE_RESOURCE_FULL;
			} else if (s.equals("0x00000002")) {
				ret = DEVICE_INTERNAL_ERR;
			} else if (s.equals("0x00000003")) {
				ret = REQ_PARAMETER_ERR;
			} else if (s.equals("0x00000004")) {
				ret = AUTHENTICATION_ERR;
			} 
		}
		
		return ret;
	}
	
	/**
	 * Each line splits at its first '=' only, so "a=b=c" maps a to "b=c". Lines without '=' are
	 * dropped, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseString(String response) {
		Map<String, String> map = new HashMap<String, String>();
		String result;
		BufferedReader in = new BufferedReader(new StringReader(response));
		try {
			while((result = in.readLine()) != null) {
				result.substring(result.indexOf("=") + 1, result.length());
				int pos = result.indexOf("=");

				if (pos > -1) {
				String key = result.substring(0, pos);
				String value = result.substring(pos + 1);
				
					map.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return map;
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {

		logger.debug("parseNetworkError Error");
		return super.parseNetworkError(volleyError);
	}

	@Override
	public void deliverError(VolleyError error) {
		logger.debug("Deliver Error");
		super.deliverError(error);
	}
  
	public void setUserNamePassword(String userName, String password) {
		mCredential = new UsernamePasswordCredentials(userName, password); 
	}
	
	public void setChallengeHeader(Map<String, String> headers)
	{
		mChallengeHeader = headers;
	}
	
	/**
	 * An inner class so it can call setChallengeHeader on the request that owns it.
	 */
	class AuthRetryPolicy extends DefaultRetryPolicy {
		public AuthRetryPolicy() {
			super();
		}
		
		public AuthRetryPolicy(int maxNumRetries, float backoffMultiplier) {
			// Keeps Volley's default timeout and sets only the retry count and backoff.
			super(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, maxNumRetries, backoffMultiplier);
			
		}
		
		@Override
		public void retry(VolleyError error) throws VolleyError {
			// On a 401 the reply headers become the challenge before the base policy counts the
			// attempt. If retries remain, the next send calls getHeaders again and switches to
			// Digest; if none remain, super.retry throws and the request fails.
			if (error.networkResponse != null) {
				if (error.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED) {
					setChallengeHeader(error.networkResponse.headers);
				}
			}
			super.retry(error);
		}
		
	}
}
