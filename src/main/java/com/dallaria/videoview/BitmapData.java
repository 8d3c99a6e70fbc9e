/*
 * Carries one decoded video frame: the constructor allocates an ARGB_8888 bitmap sized from the
 * ITX header, and the drawing and saving code read the bitmap and header back.
 */
package com.dallaria.videoview;

import android.graphics.Bitmap;

import com.dallaria.stream.ITXCodecHeader;
import com.dallaria.stream.RTPHeader;

public class BitmapData {

	
	/**
	 * Null until setRtpHeader is called; the constructor never fills it.
	 */
	private RTPHeader rtpHeader;
	private ITXCodecHeader itxHeader;
	private Bitmap bmp;
	
	
 public BitmapData(ITXCodecHeader itxHeader){
	
	int width =itxHeader.getWidth();
	int height=itxHeader.getHeight();
	
	bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	this.itxHeader = itxHeader;		
}
public ITXCodecHeader getItxHeader() {
	return itxHeader;
}
public void setItxHeader(ITXCodecHeader itxHeader) {
	this.itxHeader = itxHeader;
}
public Bitmap getBmp() {
	return bmp;
}
public void setBmp(Bitmap bmp) {
	this.bmp = bmp;
}
/**
 * Width and height come from the header, not the bitmap, so after setBmp or setItxHeader they can
 * differ from the stored bitmap's real size.
 */
public int getWidth(){
	return itxHeader.getWidth();
}
public int getHeight(){
	return itxHeader.getHeight();
}
public RTPHeader getRtpHeader() {
	return rtpHeader;
}
public void setRtpHeader(RTPHeader rtpHeader) {
	this.rtpHeader = rtpHeader;
}
	
}
