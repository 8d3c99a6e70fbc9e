/*
 * Static Java layer over a native proxy library. Loading the class loads the native libraries, and
 * each public method forwards its arguments unchanged to the native method of the matching name.
 * pdc_proxy_start turns a MAC string into an int handle, which the pdc_proxy_* getters and
 * pdc_proxy_stop take. The int constants are the status codes, keys and enumerated values these
 * calls pass or return.
 */
package com.torbezo.pdc;

public class Pdc {

	private final String TAG = "PDC_JAVA";

	public static final int E_PDC_NOERROR = 0;
	public static final int E_PDC_UNEXPECTED = -100;
	public static final int E_PDC_INVALID_HANDLE = -1; // handle 값이 0임
	public static final int E_PDC_INVALID_MAC = -2; // mac 주소가 이상함
	public static final int E_PDC_INVALID_OPTION_KEY = -3; // option 키값이
															// 이상함
	public static final int E_PDC_INVALID_ARGS = -4; // option 밸류값이 이상함
	public static final int E_PDC_CONNECT_FAIL = -5; //!< 연결을 수립하지 못함
	public static final int E_PDC_P2P_SOCKET_ERROR = -6; //!< SocketError is
															//!< present.
	public static final int E_PDC_WRONG_STATE = -7;
	public static final int E_PDC_OUT_OF_HANDLE = -8; //!< 할당받을 resource가 없음
	public static final int E_PDC_OUT_OF_MEMORY = -9; // memory allocation 과정에서
														// 메모리가 없어서 실패함
	public static final int E_PDC_PROXY_SOCKET_BIND_FAIL = -10; // 포트 할당을
																// 실패함.
	public static final int E_PDC_PROXY_GET_NVR_INFO_FAIL = -11; // 장비의 정보를
																	// 가져올수
																	// 없음.

	public static final int ePPIK_HTTP_PORT = 0x00;
	/**
	 * Keys 0x00 to 0x03 cover the HTTP side; the RTSP keys follow, starting at 0x04.
	 */
	public static final int ePPIK_HTTP_CONNECTION_TYPE = 0x01;
	public static final int ePPIK_HTTP_PROXY_STATE = 0x02;
	public static final int ePPIK_HTTP_LAST_ERROR = 0x03;

	public static final int ePPIK_RTSP_PORT = 0x04;
	public static final int ePPIK_RTSP_CONNECTION_TYPE = 0x05;
	public static final int ePPIK_RTSP_PROXY_STATE = 0x06;
	/* proxy status */
	public static final int ePPS_INIT = 0;
	public static final int ePPS_OPEN = 1;
	public static final int ePPS_START = 2;
	public static final int ePPS_STOP = 3;
	public static final int ePPS_CLOSE = 4;

	public static final int ePSK_VERSION = 0; //!< to get a version string
	public static final int ePSK_LOG_FILE = 1; //!< to set the log file
												// path

	public static final int ePIK_LOG_LEVEL = 0x00;
	/**
	 * ePIK keys share values with ePSK keys, so which getter or setter receives a key decides its
	 * meaning.
	 */
	public static final int ePIK_LOG_OUTPUT = 0x01;

	/**
	 * Continues the ePPIK key series after ePPIK_RTSP_PROXY_STATE (0x06), so the proxy int keys
	 * run from 0x00 to 0x07 with no gaps.
	 */
	public static final int ePPIK_RTSP_LAST_ERROR = 0x07;

	/* PDC PROXY CONNECTION TYPES */
	public static final int ePPCT_UNDEFINED = 0;
	public static final int ePPCT_DIRECT_LOCAL = 1;
	public static final int ePPCT_DIRECT_REMOTE = 2;
	public static final int ePPCT_P2P_RELAY = 3;
	public static final int ePPCT_P2P_UDT = 4;
	/**
	 * The only negative connection type; the others run from 0 to 4.
	 */
	public static final int ePPCT_ERROR = -1;

	/* PDC PROXY PROPERTY STRING KEYS */
	public static final int ePPSK_IP = 0x00;
	public static final int ePPSK_MAC = 0x01;

	/* PDC PROXY KEY TYPES */
	public static final int ePST_HTTP = 0;
	/**
	 * ePST values reuse 0 and 1, so they are told apart from other keys only by the call they are
	 * passed to.
	 */
	public static final int ePST_RTSP = 1;

	static {
		// pdc loads last, after the libraries listed before it. If any load fails,
		// UnsatisfiedLinkError aborts class initialization, and every later use of Pdc fails.
		System.loadLibrary("curl");
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("jsoncpp");
		System.loadLibrary("p2pconn");
		System.loadLibrary("pdc");
	}

	/**
	 * Returns the native status code, with E_PDC_NOERROR (0) meaning success.
	 */
	public static int pdc_initialize() {
		return nativePdcInitialize();
	}

	public static int pdc_get_int(int key) {
		return nativePdcGetInt(key);
	}

	/**
	 * Returns nothing, so a failed set can only be seen through a getter such as
	 * pdc_get_last_error.
	 */
	public static void pdc_set_int(int key, int value) {
		nativePdcSetInt(key, value);
	}

	public static String pdc_get_string(int key) {
		return nativePdcGetString(key);
	}

	public static void pdc_set_string(int key, String value) {
		nativePdcSetString(key, value);
	}

	public static int pdc_get_last_error() {
		return nativePdcGetLastError();
	}

	/**
	 * The returned int is the handle that every pdc_proxy_* call and pdc_proxy_stop take.
	 */
	public static int pdc_proxy_start(String mac) {
		return nativePdcProxyStart(mac);
	}

	public static int pdc_proxy_get_int(int handle, int key) {
		return nativePdcProxyGetInt(handle, key);
	}

	/**
	 * Calls a separate native entry from pdc_proxy_get_int, which reaches the same kind of value
	 * through the ePPIK_HTTP_PORT key.
	 */
	public static int pdc_proxy_get_http_port(int handle) {
		return nativePdcProxyGetHttpPort(handle);
	}

	public static int pdc_proxy_get_rtsp_port(int handle) {
		return nativePdcProxyGetRtspPort(handle);
	}

	public static String pdc_proxy_get_string(int handle, int key) {
		return nativePdcProxyGetString(handle, key);
	}

	public static String pdc_proxy_get_ip(int handle) {
		return nativePdcProxyGetIp(handle);
	}

	/**
	 * Error state for one handle; pdc_get_last_error takes no handle.
	 */
	public static int pdc_proxy_get_last_error(int handle) {
		return nativePdcProxyGetLastError(handle);
	}

	/**
	 * After this call, pass the handle only to calls that return status codes.
	 */
	public static int pdc_proxy_stop(int handle) {
		return nativePdcProxyStop(handle);
	}

	public static int pdc_finalize() {
		return nativePdcFinalize();
	}

	/**
	 * Under standard JNI name lookup, each native resolves to a C symbol built from the package,
	 * class and method name. Renaming any of these breaks the binding at call time.
	 */
	private static native int nativePdcFinalize();

	private static native int nativePdcGetInt(int key);

	private static native int nativePdcGetLastError();

	private static native String nativePdcGetString(int key);

	private static native int nativePdcInitialize();

	private static native int nativePdcProxyGetHttpPort(int handle);

	private static native int nativePdcProxyGetInt(int handle, int key);

	private static native String nativePdcProxyGetIp(int handle);

	private static native int nativePdcProxyGetLastError(int handle);

	private static native int nativePdcProxyGetRtspPort(int handle);

	private static native String nativePdcProxyGetString(int handle, int key);

	private static native int nativePdcProxyStart(String mac);

	private static native int nativePdcProxyStop(int handle);

	private static native void nativePdcSetInt(int key, int value);

	private static native void nativePdcSetString(int key, String value);
}
