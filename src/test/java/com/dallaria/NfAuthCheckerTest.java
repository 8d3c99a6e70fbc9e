/*
 * Checks NfAuthChecker against userauthority replies. One test fetches the reply from the recorder
 * over HTTP; the other feeds hand-built maps through the checker helper. update also writes ITX
 * static fields, so each ITX assertion reflects the most recent checker call, and the call order
 * inside rules matters.
 */
package com.dallaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dorvero.bigbrother.common.ITX;

import dvrstub.DvrHttpTestBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Permission checks on the recorder's get_setup.userauthority reply. */
@RunWith(RobolectricTestRunner.class)
public class NfAuthCheckerTest extends DvrHttpTestBase {

	@Test
	public void limitedUserOfTheRecorderHasRemoteOnly() throws Exception {
		AtomicReference<String> reply = new AtomicReference<String>();
		NfApiAuthRequest r = new NfApiAuthRequest(Request.Method.GET, "http", host(), dvr.httpPort(), reply::set, errors);
		r.setUserNamePassword("user", "1111");
		queue().add(r);
		NfAuthChecker checker = new NfAuthChecker();
		// The raw key=value reply is parsed into a map before update. The recorder's "user"
		// account must grant remote access only, and must leave its name in ITX.loginUser and 1 in
		// ITX.remoteUsr.
		checker.update(NfApiStringRequest.parseString(deliver(reply)));

		assertTrue(checker.hasAuthority(NfAuthChecker.REMOTE_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthChecker.ARCHIVE_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY));
		assertEquals("user", ITX.loginUser);
		assertEquals(1, ITX.remoteUsr);
	}

	/**
	 * Builds a reply map from alternating key and value arguments, e.g. ("login_group", "2") gives
	 * {login_group=2}. An odd argument count throws on kv[i + 1].
	 */
	private static NfAuthChecker checker(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		NfAuthChecker c = new NfAuthChecker();
		c.update(map);
		return c;
	}

	@Test
	public void rules() {
		// The administrator group, by name or number, passes without flags.
		assertTrue(checker("login_group", "ADMIN").hasAuthority(NfAuthChecker.SETUP_AUTHORITY));
		assertTrue(checker("login_group", "2").hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
		// MANAGER reads the *man flags; only "1" grants, a missing flag denies.
		NfAuthChecker manager = checker("login_group", "MANAGER", "ptzman", "1", "ptzusr", "0", "searchman", "2");
		assertTrue(manager.hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
		assertFalse(manager.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY));
		assertFalse(manager.hasAuthority(NfAuthChecker.SETUP_AUTHORITY));
		// update mirrors the granted ptzman flag into ITX.ptzMan as 1.
		assertEquals(1, ITX.ptzMan);
		// No group denies; the next reply clears the earlier flags, and absent remote flags count
		// as granted in ITX.
		assertFalse(checker("ptzusr", "1").hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
		assertEquals(0, ITX.ptzMan);
		assertEquals(1, ITX.remoteMan);
		// An unknown group has no permission.
		assertFalse(checker("login_group", "GUEST").hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
	}
}
