/*
 * Calls the static Pdc API in the order it needs: pdc_initialize, then proxy calls on a handle,
 * then pdc_finalize inside finally, so it is finalized even when an assertion fails. A well-formed
 * MAC must give handle 1, the loopback address and the ports named by the PDC_HTTP_PORT and
 * PDC_RTSP_PORT environment variables. A MAC one byte short must give E_PDC_INVALID_MAC, both as
 * the start result and as the library-wide last error.
 */
package com.torbezo.pdc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 15: the relay client's static calls on the stand-in libpdc (ports from PDC_HTTP_PORT and
 * PDC_RTSP_PORT, set for the test JVM in pom.xml).
 */
public class PdcTest {

	@Test
	public void proxyForMacReportsAddressPortsAndStops() {
		assertEquals(Pdc.E_PDC_NOERROR, Pdc.pdc_initialize());
		try {
			int handle = Pdc.pdc_proxy_start("00:1C:84:0A:12:3F");
			assertEquals(1, handle);
			assertEquals("127.0.0.1", Pdc.pdc_proxy_get_ip(handle));
			// Integer.parseInt throws NumberFormatException when an environment variable is unset,
			// so a missing variable fails the test here.
			assertEquals(Integer.parseInt(System.getenv("PDC_HTTP_PORT")), Pdc.pdc_proxy_get_http_port(handle));
			assertEquals(Integer.parseInt(System.getenv("PDC_RTSP_PORT")), Pdc.pdc_proxy_get_rtsp_port(handle));
			assertEquals(Pdc.ePPCT_DIRECT_LOCAL, Pdc.pdc_proxy_get_int(handle, Pdc.ePPIK_RTSP_CONNECTION_TYPE));
			assertEquals(Pdc.E_PDC_NOERROR, Pdc.pdc_proxy_get_last_error(handle));
			assertEquals(Pdc.E_PDC_NOERROR, Pdc.pdc_proxy_stop(handle));
			// The proxy state is still read after stop, so the handle must stay queryable until
			// pdc_finalize.
			assertEquals(Pdc.ePPS_STOP, Pdc.pdc_proxy_get_int(handle, Pdc.ePPIK_HTTP_PROXY_STATE));
		} finally {
			assertEquals(Pdc.E_PDC_NOERROR, Pdc.pdc_finalize());
		}
	}

	@Test
	public void malformedMacIsRefused() {
		assertEquals(Pdc.E_PDC_NOERROR, Pdc.pdc_initialize());
		try {
			assertEquals(Pdc.E_PDC_INVALID_MAC, Pdc.pdc_proxy_start("00:1C:84:0A:12"));
			assertEquals(Pdc.E_PDC_INVALID_MAC, Pdc.pdc_get_last_error());
		} finally {
			assertEquals(Pdc.E_PDC_NOERROR, Pdc.pdc_finalize());
		}
	}
}
