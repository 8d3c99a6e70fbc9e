/*
 * Plain stand-in for libpdc, the native peer-to-peer relay client behind com.torbezo.pdc.Pdc.
 * It implements Pdc's native methods with in-memory state and opens no connection: a proxy started
 * for a well-formed MAC reports this machine (127.0.0.1) as a direct local connection, with the
 * HTTP and RTSP ports given by the environment settings PDC_HTTP_PORT and PDC_RTSP_PORT.
 * Codes and keys are the constants of Pdc.java. Not the real library.
 */
#include <jni.h>
#include <ctype.h>
#include <stdlib.h>
#include <string.h>

/* error codes */
#define E_PDC_NOERROR 0
#define E_PDC_INVALID_HANDLE -1
#define E_PDC_INVALID_MAC -2
#define E_PDC_INVALID_OPTION_KEY -3
#define E_PDC_INVALID_ARGS -4
#define E_PDC_CONNECT_FAIL -5
#define E_PDC_WRONG_STATE -7
#define E_PDC_OUT_OF_HANDLE -8

/* proxy int keys */
#define ePPIK_HTTP_PORT 0x00
#define ePPIK_HTTP_CONNECTION_TYPE 0x01
#define ePPIK_HTTP_PROXY_STATE 0x02
#define ePPIK_HTTP_LAST_ERROR 0x03
#define ePPIK_RTSP_PORT 0x04
#define ePPIK_RTSP_CONNECTION_TYPE 0x05
#define ePPIK_RTSP_PROXY_STATE 0x06
#define ePPIK_RTSP_LAST_ERROR 0x07

/* proxy states */
#define ePPS_START 2
#define ePPS_STOP 3

#define ePPCT_DIRECT_LOCAL 1

/* proxy string keys */
#define ePPSK_IP 0x00
#define ePPSK_MAC 0x01

/* library keys */
#define ePSK_VERSION 0
#define ePSK_LOG_FILE 1
#define ePIK_LOG_LEVEL 0x00
#define ePIK_LOG_OUTPUT 0x01

#define PDC_VERSION "pdc stand-in 1.0"
#define MAX_PROXIES 16

struct proxy {
	int used;
	char mac[18];
	int state;
	int http_port;
	int rtsp_port;
	int last_error;
};

static int initialized;
static int last_error;
static int log_level;
static int log_output;
static char log_file[1024];
static struct proxy proxies[MAX_PROXIES]; /* handle = index + 1 */

/* 12 hex digits, either bare or in pairs split by one ':' or '-' used throughout. */
static int valid_mac(const char *mac)
{
	size_t len = strlen(mac);
	size_t i;
	char sep;

	if (len == 12) {
		for (i = 0; i < 12; i++)
			if (!isxdigit((unsigned char) mac[i]))
				return 0;
		return 1;
	}
	if (len != 17)
		return 0;
	sep = mac[2];
	if (sep != ':' && sep != '-')
		return 0;
	for (i = 0; i < 17; i++) {
		if (i % 3 == 2) {
			if (mac[i] != sep)
				return 0;
		} else if (!isxdigit((unsigned char) mac[i])) {
			return 0;
		}
	}
	return 1;
}

/* A port from the environment, or 0 when it is missing or not a port number. */
static int env_port(const char *name)
{
	const char *value = getenv(name);
	char *end;
	long port;

	if (value == NULL || *value == '\0')
		return 0;
	port = strtol(value, &end, 10);
	if (*end != '\0' || port < 1 || port > 65535)
		return 0;
	return (int) port;
}

static struct proxy *find_proxy(jint handle)
{
	if (handle < 1 || handle > MAX_PROXIES || !proxies[handle - 1].used)
		return NULL;
	return &proxies[handle - 1];
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcInitialize(JNIEnv *env, jclass cls)
{
	if (initialized)
		return last_error = E_PDC_WRONG_STATE;
	initialized = 1;
	return last_error = E_PDC_NOERROR;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcFinalize(JNIEnv *env, jclass cls)
{
	if (!initialized)
		return last_error = E_PDC_WRONG_STATE;
	memset(proxies, 0, sizeof(proxies));
	initialized = 0;
	return last_error = E_PDC_NOERROR;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcGetInt(JNIEnv *env, jclass cls, jint key)
{
	switch (key) {
	case ePIK_LOG_LEVEL:
		last_error = E_PDC_NOERROR;
		return log_level;
	case ePIK_LOG_OUTPUT:
		last_error = E_PDC_NOERROR;
		return log_output;
	}
	return last_error = E_PDC_INVALID_OPTION_KEY;
}

JNIEXPORT void JNICALL Java_com_torbezo_pdc_Pdc_nativePdcSetInt(JNIEnv *env, jclass cls, jint key,
		jint value)
{
	switch (key) {
	case ePIK_LOG_LEVEL:
		log_level = value;
		last_error = E_PDC_NOERROR;
		return;
	case ePIK_LOG_OUTPUT:
		log_output = value;
		last_error = E_PDC_NOERROR;
		return;
	}
	last_error = E_PDC_INVALID_OPTION_KEY;
}

JNIEXPORT jstring JNICALL Java_com_torbezo_pdc_Pdc_nativePdcGetString(JNIEnv *env, jclass cls,
		jint key)
{
	switch (key) {
	case ePSK_VERSION:
		last_error = E_PDC_NOERROR;
		return (*env)->NewStringUTF(env, PDC_VERSION);
	case ePSK_LOG_FILE:
		last_error = E_PDC_NOERROR;
		return log_file[0] ? (*env)->NewStringUTF(env, log_file) : NULL;
	}
	last_error = E_PDC_INVALID_OPTION_KEY;
	return NULL;
}

JNIEXPORT void JNICALL Java_com_torbezo_pdc_Pdc_nativePdcSetString(JNIEnv *env, jclass cls,
		jint key, jstring value)
{
	const char *path;

	if (key != ePSK_LOG_FILE) {
		last_error = E_PDC_INVALID_OPTION_KEY;
		return;
	}
	if (value == NULL) {
		last_error = E_PDC_INVALID_ARGS;
		return;
	}
	path = (*env)->GetStringUTFChars(env, value, NULL);
	if (strlen(path) >= sizeof(log_file)) {
		last_error = E_PDC_INVALID_ARGS;
	} else {
		strcpy(log_file, path);
		last_error = E_PDC_NOERROR;
	}
	(*env)->ReleaseStringUTFChars(env, value, path);
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcGetLastError(JNIEnv *env, jclass cls)
{
	return last_error;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyStart(JNIEnv *env, jclass cls,
		jstring mac)
{
	const char *text;
	int ok, i;
	struct proxy *p;

	if (!initialized)
		return last_error = E_PDC_WRONG_STATE;
	if (mac == NULL)
		return last_error = E_PDC_INVALID_MAC;
	text = (*env)->GetStringUTFChars(env, mac, NULL);
	ok = valid_mac(text);
	for (i = 0; ok && i < MAX_PROXIES && proxies[i].used; i++)
		;
	if (ok && i < MAX_PROXIES) {
		p = &proxies[i];
		memset(p, 0, sizeof(*p));
		strcpy(p->mac, text);
	}
	(*env)->ReleaseStringUTFChars(env, mac, text);
	if (!ok)
		return last_error = E_PDC_INVALID_MAC;
	if (i == MAX_PROXIES)
		return last_error = E_PDC_OUT_OF_HANDLE;
	p->http_port = env_port("PDC_HTTP_PORT");
	p->rtsp_port = env_port("PDC_RTSP_PORT");
	if (p->http_port == 0 || p->rtsp_port == 0)
		return last_error = E_PDC_CONNECT_FAIL;
	p->used = 1;
	p->state = ePPS_START;
	p->last_error = E_PDC_NOERROR;
	last_error = E_PDC_NOERROR;
	return i + 1;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetInt(JNIEnv *env, jclass cls,
		jint handle, jint key)
{
	struct proxy *p = find_proxy(handle);

	if (p == NULL)
		return E_PDC_INVALID_HANDLE;
	p->last_error = E_PDC_NOERROR;
	switch (key) {
	case ePPIK_HTTP_PORT:
		return p->http_port;
	case ePPIK_RTSP_PORT:
		return p->rtsp_port;
	case ePPIK_HTTP_CONNECTION_TYPE:
	case ePPIK_RTSP_CONNECTION_TYPE:
		return ePPCT_DIRECT_LOCAL;
	case ePPIK_HTTP_PROXY_STATE:
	case ePPIK_RTSP_PROXY_STATE:
		return p->state;
	case ePPIK_HTTP_LAST_ERROR:
	case ePPIK_RTSP_LAST_ERROR:
		return E_PDC_NOERROR;
	}
	return p->last_error = E_PDC_INVALID_OPTION_KEY;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetHttpPort(JNIEnv *env, jclass cls,
		jint handle)
{
	return Java_com_torbezo_pdc_Pdc_nativePdcProxyGetInt(env, cls, handle, ePPIK_HTTP_PORT);
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetRtspPort(JNIEnv *env, jclass cls,
		jint handle)
{
	return Java_com_torbezo_pdc_Pdc_nativePdcProxyGetInt(env, cls, handle, ePPIK_RTSP_PORT);
}

JNIEXPORT jstring JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetString(JNIEnv *env, jclass cls,
		jint handle, jint key)
{
	struct proxy *p = find_proxy(handle);

	if (p == NULL)
		return NULL;
	p->last_error = E_PDC_NOERROR;
	switch (key) {
	case ePPSK_IP:
		return (*env)->NewStringUTF(env, "127.0.0.1");
	case ePPSK_MAC:
		return (*env)->NewStringUTF(env, p->mac);
	}
	p->last_error = E_PDC_INVALID_OPTION_KEY;
	return NULL;
}

JNIEXPORT jstring JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetIp(JNIEnv *env, jclass cls,
		jint handle)
{
	return Java_com_torbezo_pdc_Pdc_nativePdcProxyGetString(env, cls, handle, ePPSK_IP);
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetLastError(JNIEnv *env, jclass cls,
		jint handle)
{
	struct proxy *p = find_proxy(handle);

	return p == NULL ? E_PDC_INVALID_HANDLE : p->last_error;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyStop(JNIEnv *env, jclass cls,
		jint handle)
{
	struct proxy *p = find_proxy(handle);

	if (p == NULL)
		return E_PDC_INVALID_HANDLE;
	if (p->state != ePPS_START)
		return p->last_error = E_PDC_WRONG_STATE;
	p->state = ePPS_STOP;
	return p->last_error = E_PDC_NOERROR;
}
