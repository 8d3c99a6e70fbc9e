package com.dallaria.decoder;

/**
 * 코덱 라이브러리(libitxcodec)의 JNI 바인딩.
 */
public class ITXNative {
	static {
		System.loadLibrary("itxcodec");
	}

	/** Opens a decoder and returns its handle. */
	public static native int itxDecodeInit();

	public static native void itxDecodeDelete(int handle);

	/** Decodes one frame into RGB_565 bytes (width * height * 2); empty when it cannot decode. */
	public static native byte[] itxDecode(byte[] payload, int width, int height, byte frameType, int handle,
			int first, int modelType);
}
