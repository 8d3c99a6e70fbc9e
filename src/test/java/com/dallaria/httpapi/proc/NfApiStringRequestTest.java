/*
 * Sends each kind of request through Volley to the recorder served by DvrHttpTestBase. It checks
 * both the replies and what the requests' static processors write into ITX. Covered cases: live
 * status, a wrong password ending at the error listener, a Digest answer built from the kept 401
 * headers, a PTZ POST, the time-zone reply turned into a MyTimeZoneManager, the constructor
 * without a scheme, and the info.js parser.
 */
package com.dallaria.httpapi.proc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dallaria.httpapi.NfApiModel;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;

import dvrstub.DvrHttpTestBase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens' HTTP requests through RequestManager and NfOkHttpStack against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfApiStringRequestTest extends DvrHttpTestBase {
	private final AtomicReference<String> reply = new AtomicReference<String>();

	@Test
	public void liveStatusOfTheRightUserFillsItx() throws Exception {
		// Marks video loss on index 2, the third channel, so ITX.actVloss should read 0,0,1,0.
		dvr.state.vloss[2] = '1';
		AtomicReference<Integer> result = new AtomicReference<Integer>();
		NfApiLiveStatusRequest r = new NfApiLiveStatusRequest(Request.Method.GET, "http", host(), dvr.httpPort(), s -> {
			Map<String, String> map = NfApiStringRequest.parseString(s);
			int ret = NfApiStringRequest.checkResponse(map);
			// Parsing, checking and procLiveStatus all run inside the listener, so ITX is filled
			// before result is set and the assertions can read it.
			NfApiLiveStatusRequest.procLiveStatus(map, ret);
			result.set(ret);
		}, errors);
		r.setUserNamePassword("admin", "1234");
		queue().add(r);

		assertEquals(NfApiStringRequest.SUCCESS_TO_CONNECT, (int) deliver(result));
		assertArrayEquals(new String[] { "0", "0", "1", "0" }, ITX.actVloss);
		// curr_gmttime must lie within 5 seconds of the recorder's clock.
		assertEquals(dvr.state.now(), ITX.curr_gmttime, 5);
	}

	@Test
	public void wrongPasswordIsRetriedWithDigestThenReachesTheErrorListener() throws Exception {
		NfApiLiveStatusRequest r = new NfApiLiveStatusRequest(Request.Method.GET, "http", host(), dvr.httpPort(), reply::set, errors);
		r.setUserNamePassword("admin", "0000");
		queue().add(r);

		// With the wrong password, the request fails with a 401 AuthFailureError after exactly one
		// retry, and the success listener never fires.
		VolleyError e = deliver(error);
		assertTrue(e instanceof AuthFailureError);
		assertEquals(401, e.networkResponse.statusCode);
		assertEquals(1, r.getRetryPolicy().getCurrentRetryCount());
		assertEquals(null, reply.get());

		// The kept challenge answered with the right password is a Digest the recorder accepts.
		error.set(null);
		NfApiLiveStatusRequest ok = new NfApiLiveStatusRequest(Request.Method.GET, "http", host(), dvr.httpPort(), reply::set, errors);
		ok.setUserNamePassword("admin", "1234");
		// Handing over the earlier 401 headers lets getHeaders already hold a Digest Authorization
		// before the request is queued.
		ok.setChallengeHeader(e.networkResponse.headers);
		assertTrue(ok.getHeaders().get("Authorization").startsWith("Digest "));
		queue().add(ok);
		assertTrue(deliver(reply).contains("login_group=ADMIN"));

		// A GET whose parameters go in the query string answers it for the URI it sends.
		Map<String, String> api = new HashMap<String, String>();
		api.put("api", "get_setup.userauthority");
		AtomicReference<NfApiModel> model = new AtomicReference<NfApiModel>();
		// A GET whose api parameter travels in the query string; the Digest answer must cover that
		// full URI for the JSON reply to parse into NfApiModel.
		NfApiJsonRequest<NfApiModel> get = new NfApiJsonRequest<NfApiModel>(Request.Method.GET, "http", host(), dvr.httpPort(),
				"/cgi-bin/webra_fcgi.fcgi", NfApiModel.class, null, api, model::set, errors);
		get.setUserNamePassword("admin", "1234");
		get.setChallengeHeader(e.networkResponse.headers);
		queue().add(get);
		assertEquals("0x00000000", deliver(model).return_code);
	}

	@Test
	public void ptzCommandReachesTheRecorder() throws Exception {
		NfApiPtzRequest r = new NfApiPtzRequest(Request.Method.POST, "http", host(), dvr.httpPort(), reply::set, errors);
		r.setUserNamePassword("admin", "1234");
		r.setPtz(1, NfApiPtzRequest.PTZ_CMD_TILT_UP, 3, 0, 0, 0);
		queue().add(r);

		assertEquals(NfApiStringRequest.SUCCESS_TO_CONNECT, NfApiStringRequest.checkResponse(NfApiStringRequest.parseString(deliver(reply))));
		// The recorder logs each PTZ command, and the six setPtz arguments must arrive as channel,
		// cmd and the param fields.
		assertEquals(Arrays.asList("channel=1 cmd=2 param1=3,0,0 param2=0 user=admin"), dvr.state.ptzCommands);
	}

	@Test
	public void timeZoneReplyBecomesTheTimeZoneManager() throws Exception {
		dvr.state.timeZoneIndex = 21; // GMT+09:00
		dvr.state.dst = true;
		NfApiTimezoneRequest r = new NfApiTimezoneRequest(Request.Method.GET, "http", host(), dvr.httpPort(), reply::set, errors);
		r.setUserNamePassword("user", "1111");
		queue().add(r);
		MyTimeZoneManager m = NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString(deliver(reply)));

		int year = Calendar.getInstance().get(Calendar.YEAR);
		Date jan = new GregorianCalendar(year, Calendar.JANUARY, 15).getTime();
		Date jul = new GregorianCalendar(year, Calendar.JULY, 15).getTime();
		// Mid-January and mid-July of the current year both carry the +9 h raw offset. Only July
		// is in daylight time, which shows that dst = true was honoured.
		assertEquals(9 * 3600000, m.getTimezone(jan.getTime()).getRawOffset());
		assertFalse(m.getTimezone(jan.getTime()).inDaylightTime(jan));
		assertTrue(m.getTimezone(jul.getTime()).inDaylightTime(jul));

		// A failed reply keeps the manager that ITX holds.
		ITX.mytzman = m;
		// procTimeZone falls back to ITX.mytzman on a failed reply, checked by identity with
		// assertSame.
		assertSame(m, NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString("return_code=0x00000004\r\n")));
	}

	@Test
	public void requestWithoutSchemeKeepsItsParameters() throws Exception {
		// The constructor without a scheme hands its parameters on.
		Map<String, String> api = new HashMap<String, String>();
		api.put("api", "get_setup.userauthority");
		NfApiStringRequest r = new NfApiStringRequest(Request.Method.POST, host(), dvr.httpPort(), "/cgi-bin/webra_fcgi.fcgi", api, reply::set, errors);
		r.setUserNamePassword("admin", "1234");
		queue().add(r);
		assertTrue(deliver(reply).contains("login_group=ADMIN"));

	}

	@Test
	public void infoJsLinesWithoutValueAreSkipped() {
		// Only the assignment line yields an entry, with its quotes and semicolon stripped; the
		// blank line and the // line have no value and are dropped.
		Map<String, String> map = NfApiInfoJsRequest.parseInfoJs("INFO_MODEL=\"NVS_0400\";\n\n// end\n");
		assertEquals("NVS_0400", map.get("INFO_MODEL"));
		assertEquals(1, map.size());
	}
}
