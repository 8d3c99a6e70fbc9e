/*
 * Runs Volley requests through OkHttp and turns each OkHttp reply back into an Apache HttpResponse
 * that Volley can read. The constructor configures one shared client. performRequest clones that
 * client for each request and applies the request's timeout. It then copies the URL, headers,
 * method and body into an OkHttp request and executes it synchronously. Finally it copies the
 * status line, the body stream and the headers back. setMethodAndBody and body map Volley's method
 * codes and body bytes, and toProtocolVersion maps the protocol.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import com.dallaria.utils.CHttpUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Volley's HttpStack on OkHttp. Over https it accepts the device's own certificate with
 * CHttpUtil's trust-all set-up: every host name and every certificate chain pass.
 */
public class NfOkHttpStack implements HttpStack {
	private final OkHttpClient mClient;

	public NfOkHttpStack() {
		mClient = new OkHttpClient();
		mClient.setHostnameVerifier(CHttpUtil.DO_NOT_VERIFY);
		CHttpUtil.trustAllHosts();
		mClient.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		// Cloning keeps the per-request timeouts below from changing the shared client that other
		// requests start from.
		OkHttpClient client = mClient.clone();
		// Volley's single timeout is applied to connect, read and write alike, so a 2500 ms
		// timeout gives each phase 2500 ms.
		int timeoutMs = request.getTimeoutMs();
		client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

		com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
		builder.url(request.getUrl());
		// Request headers go in first, then additionalHeaders; header() replaces any earlier
		// value, so an additional header with the same name wins.
		for (Map.Entry<String, String> e : request.getHeaders().entrySet())
			builder.header(e.getKey(), e.getValue());
		for (Map.Entry<String, String> e : additionalHeaders.entrySet())
			builder.header(e.getKey(), e.getValue());
		setMethodAndBody(builder, request);

		Call call = client.newCall(builder.build());
		Response response = call.execute();

		BasicHttpResponse httpResponse = new BasicHttpResponse(
				new BasicStatusLine(toProtocolVersion(response.protocol()), response.code(), response.message()));
		ResponseBody body = response.body();
		BasicHttpEntity entity = new BasicHttpEntity();
		// The body is handed over as a stream and is not read here; contentLength() is -1 when the
		// reply gives no length.
		entity.setContent(body.byteStream());
		entity.setContentLength(body.contentLength());
		entity.setContentEncoding(response.header("Content-Encoding"));
		if (body.contentType() != null)
			entity.setContentType(body.contentType().toString());
		httpResponse.setEntity(entity);

		Headers headers = response.headers();
		for (int i = 0; i < headers.size(); i++)
			httpResponse.addHeader(headers.name(i), headers.value(i));
		return httpResponse;
	}

	@SuppressWarnings("deprecation")
	private static void setMethodAndBody(com.squareup.okhttp.Request.Builder builder, Request<?> request)
			throws AuthFailureError {
		switch (request.getMethod()) {
		// Old Volley method code: a POST when getPostBody returns bytes, otherwise a GET.
		case Request.Method.DEPRECATED_GET_OR_POST:
			byte[] postBody = request.getPostBody();
			if (postBody != null)
				builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
			else
				builder.get();
			break;
		case Request.Method.GET:
			builder.get();
			break;
		case Request.Method.DELETE:
			builder.delete();
			break;
		// POST, PUT and PATCH always carry a body; body() sends an empty array when the request
		// has none.
		case Request.Method.POST:
			builder.post(body(request));
			break;
		case Request.Method.PUT:
			builder.put(body(request));
			break;
		case Request.Method.HEAD:
			builder.head();
			break;
		case Request.Method.OPTIONS:
			// OPTIONS and TRACE carry no body, so null is passed.
			builder.method("OPTIONS", null);
			break;
		case Request.Method.TRACE:
			builder.method("TRACE", null);
			break;
		case Request.Method.PATCH:
			builder.patch(body(request));
			break;
		default:
			throw new IllegalStateException("Unknown method type.");
		}
	}

	private static RequestBody body(Request<?> request) throws AuthFailureError {
		byte[] body = request.getBody();
		return RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]);
	}

	private static ProtocolVersion toProtocolVersion(Protocol protocol) {
		switch (protocol) {
		case HTTP_1_0:
			return new ProtocolVersion("HTTP", 1, 0);
		case HTTP_1_1:
			return new ProtocolVersion("HTTP", 1, 1);
		// SPDY_3 is reported as SPDY 3.1 in the status line.
		case SPDY_3:
			return new ProtocolVersion("SPDY", 3, 1);
		case HTTP_2:
			return new ProtocolVersion("HTTP", 2, 0);
		}
		// Reached only for a Protocol constant that no case above lists.
		throw new IllegalStateException("Unknown protocol type.");
	}
}
