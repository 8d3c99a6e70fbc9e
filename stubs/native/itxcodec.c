/*
 * Stand-in for the recorder vendor's video codec library (libitxcodec), which cannot be had here.
 * It implements the native methods of com.dallaria.decoder.ITXNative for the stand-in payload
 * format that the recorder stand-in (stubs/dvr/java, dvrstub.RtspServer) sends: a frame is raw
 * RGB_565 pixels, little-endian, width * height * 2 bytes. "Decoding" copies those pixels out.
 */
#include <jni.h>
#include <string.h>

#define MAX_HANDLES 256

static char opened[MAX_HANDLES];
static int next_handle = 1;

/* Opens a decoder; handles run 1..MAX_HANDLES-1 and are reused once deleted. */
JNIEXPORT jint JNICALL Java_com_dallaria_decoder_ITXNative_itxDecodeInit(JNIEnv *env, jclass cls)
{
	int i;
	for (i = 0; i < MAX_HANDLES - 1; i++) {
		int h = next_handle;
		next_handle = next_handle % (MAX_HANDLES - 1) + 1;
		if (!opened[h]) {
			opened[h] = 1;
			return h;
		}
	}
	return -1;
}

JNIEXPORT void JNICALL Java_com_dallaria_decoder_ITXNative_itxDecodeDelete(JNIEnv *env, jclass cls, jint handle)
{
	if (handle > 0 && handle < MAX_HANDLES)
		opened[handle] = 0;
}

/*
 * Returns the frame's RGB_565 pixels, or an empty array when the handle is not open, the size is
 * not positive or the payload is shorter than one picture.
 */
JNIEXPORT jbyteArray JNICALL Java_com_dallaria_decoder_ITXNative_itxDecode(JNIEnv *env, jclass cls,
		jbyteArray payload, jint width, jint height, jbyte frameType, jint handle, jint first, jint modelType)
{
	jsize need, have;
	jbyteArray out;

	if (payload == NULL || handle <= 0 || handle >= MAX_HANDLES || !opened[handle] || width <= 0 || height <= 0)
		return (*env)->NewByteArray(env, 0);
	need = width * height * 2;
	have = (*env)->GetArrayLength(env, payload);
	if (have < need)
		return (*env)->NewByteArray(env, 0);

	out = (*env)->NewByteArray(env, need);
	if (out != NULL) {
		jbyte *src = (*env)->GetByteArrayElements(env, payload, NULL);
		(*env)->SetByteArrayRegion(env, out, 0, need, src);
		(*env)->ReleaseByteArrayElements(env, payload, src, JNI_ABORT);
	}
	return out;
}
