package com.dallaria.videoview;

/**
 * 스냅샷 저장 결과를 받는다. 성공하면 obj 는 저장한 파일 이름.
 */
public interface OnImageSaveListener {
	public void onImageSaveProc(boolean isSave, Object obj);
}
