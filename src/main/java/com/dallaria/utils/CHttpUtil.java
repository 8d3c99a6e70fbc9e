/*
 * Fetches a text page from a host with HTTP Basic credentials through one shared singleton.
 * DownloadHtml loops over attempts. The first try uses plain http with no Authorization header,
 * and a 401 leads to one retry that sends the header. A refused connection, a missing status code
 * or another IOException over http switches to https and tries again. The protocol choice and the
 * last status code and message live in fields of the singleton, so they carry over from one call
 * to the next until init() resets them.
 */
package com.dallaria.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CHttpUtil {
	/**
	 * Both timeouts are in milliseconds (15 seconds each) and apply to every attempt, so one
	 * DownloadHtml call that retries can take several times this long.
	 */
	static final int CONNECTION_TIMEOUT = 15*1000;
	static final int READ_TIMEOUT = 15*1000;
	final Logger logger = LoggerFactory.getLogger(getClass());
	public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	static final int RETRY = 3;
	private int retry_count = RETRY;

	/**
	 * Holds the status of the most recent response that arrived; an attempt that fails before a
	 * status is read leaves it unchanged.
	 */
	private int mLastResponseCode = 0;
	private String mLastResponseMessage;
	/**
	 * Once a failure over http sets this to true, every later download on the singleton starts
	 * with https until init() is called.
	 */
	private boolean useSSL = false;

	/**
	 * Reset to null at the start of each attempt so the finally block disconnects only the
	 * connection opened in that attempt; DownloadHtml is synchronized because this field and the
	 * status fields are shared.
	 */
	private HttpURLConnection conn = null;
	
	/**
	 * The holder class is initialized only on the first getInstance call, and JVM class
	 * initialization guarantees that exactly one instance is built.
	 */
	private static final class CHttpUtilHolder {
        private static final CHttpUtil cHttpUtil = new CHttpUtil();
    }
	
	public static CHttpUtil getInstance () {
		return CHttpUtilHolder.cHttpUtil;
    }
	
	private CHttpUtil() {
		init();
	}
	
	/**
	 * The constructor calls this, and callers can call it again to make the next download try
	 * plain http first.
	 */
	public void init() {
		useSSL = false;
		mLastResponseCode = 0;
		mLastResponseMessage = new String();
	}
  
    /**
     * Looks up the static Apache Commons Codec Base64.encodeBase64(byte[]) through reflection, so
     * the class compiles without that library; if the class, the method or the call fails, it
     * prints the stack trace and returns null.
     */
    private static String encodeBase64under8(byte[] binaryData) {  
    	String ret = null;
    	try {
    		Class<?> Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class<?>[] parameterTypes = new Class[1];
			parameterTypes[0] = byte[].class;
    		Method encodeBase64 = Base64.getMethod("encodeBase64", parameterTypes);
    		// invoke ignores the receiver argument because the method is static.
    		byte[] buf =  (byte[]) encodeBase64.invoke(Base64, new Object[] { binaryData });
    		ret = new String(buf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
    }  
	
    /**
     * Returns the body of a 200 response with each line ending in "\n", or null for every other
     * final outcome. Trace: http without credentials gets 401, so it retries with Authorization; a
     * refused http connection switches to https, which sends the credentials on its first try.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public synchronized String DownloadHtml(String addr, int port, String path, String username, String password) {
	    StringBuilder html = null;
	    boolean isTrying = false;
	    boolean challenged = false;
	    String encoding = null;
	    do {
	        isTrying = false;
	        conn = null;
	        URL url = null;
            try {
                if (!useSSL) {
                    logger.debug("Using http");
                    url = new URL("http", addr, port, path);
                    conn = (HttpURLConnection) url.openConnection();
                } else {
                    logger.debug("Using https");
                    url = new URL("https", addr, port, path);
                    trustAllHosts();
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    https.setHostnameVerifier(DO_NOT_VERIFY);
                    conn = https;
                }
                
                // For example, "user" and "pass" give "user:pass", which encodes to "dXNlcjpwYXNz"
                // and is sent as "Basic dXNlcjpwYXNz"; getBytes uses the platform default charset.
                String userPassword = username + ":" + password;
                // NO_WRAP keeps the encoded value on one line, because a line break inside a
                // header value would split the header.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
                	encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                } else {
                	encoding = encodeBase64under8(userPassword.getBytes());
                }

                if (conn != null) {
                    conn.setConnectTimeout(CONNECTION_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setUseCaches(false);
                    // over plain http the credentials go only after the device asks for them
                    if (useSSL || challenged)
                    	conn.setRequestProperty ("Authorization", "Basic " + encoding);

                    // getResponseCode sends the request, so every request property has to be set
                    // before this line.
                    mLastResponseCode = conn.getResponseCode();
                    mLastResponseMessage = conn.getResponseMessage();

                    if (mLastResponseCode == HttpURLConnection.HTTP_OK) {
                        html = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine strips the terminators, so every line, the last one
                            // included, ends with a single "\n" whether the server sent CRLF or
                            // LF.
                            html.append(line + "\n");
                        }
                        br.close();
                    } else if (mLastResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    	// Only one challenge retry is made: a second 401, or any 401 over https,
                    	// ends the loop and returns null, with 401 left in mLastResponseCode.
                    	if (!useSSL && !challenged) {
                    		challenged = true;
                    		isTrying = true;
                    	} else
                    	break;
                    } else if (mLastResponseCode == -1) { //응답결과코드가 이상한 기기가 있는지 체크
                    	// Thrown so that the ConnectException handler below treats a missing
                    	// status like a refused connection: it switches to https over http and
                    	// gives up over https.
                    	throw new ConnectException();
                    	
                    } else  {
                    	//알려지지 않은 다른 응답코드의 예외처리에 대해 추후 고려 필요
                    	break;
                    }
                }
            } catch(java.net.ConnectException ce) {
                 // ConnectException is a subclass of SocketException, so this handler must stay
                 // above the SocketException one.
                 if(useSSL == false) {
                     //혹시 http연결에 실패한 것은 아닌지 확인한다.
                     logger.info("Switching from http to https");
                     useSSL = true;
                     isTrying = true;
                 } else {
                	 logger.warn("Connection Error: " + url.toString());
                     html = null;
                     break;
                 }
            } catch(java.net.SocketTimeoutException ce) {
                 // Timeouts end the loop without switching protocols, unlike refused connections.
                 logger.warn("Connection Error: " + url.toString());
                 html = null;
                 break;
            } catch(java.net.SocketException se) {
                 logger.warn("Connection Error: " + url.toString());
                 html = null;
                 break;
            } catch (IOException ie) {
            	// Any other IOException follows the same rule as a refused connection: one switch
            	// from http to https, then give up.
            	if(useSSL == false) {
                    //혹시 http연결에 실패한 것은 아닌지 확인한다.
                    logger.info("Switching from http to https");
                    useSSL = true;
                    isTrying = true;
                } else {
               	 logger.warn("Connection Error: " + url.toString());
                    html = null;
                    break;
                }
            } finally {
                // This also runs when the loop is left by break, so each attempt's connection is
                // released before the next attempt or the return.
                if (conn != null) {
                	conn.disconnect();
                }
            }
        } while (isTrying);

        return (html != null) ? html.toString() : null;
	}

	/**
	 * Replaces the process-wide default socket factory of HttpsURLConnection, so it affects every
	 * HttpsURLConnection opened later in the process; DownloadHtml calls it before each https
	 * open.
	 */
	public static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reflects only the last response received; after a fallback, this is the https response, and
	 * it is 0 if none has arrived since init.
	 */
	public int getLastResponseCode() {
		return mLastResponseCode;
	}

	public String getLastResponseMessage() {
		return mLastResponseMessage;
	}
}
