/*
 * Pairs a frame's ITX codec header with a raw byte buffer. The constructor stores only the header,
 * so the buffer stays null until setBmp, and width and height are always read from the current
 * header.
 */
package com.dallaria.videoview;

import com.dallaria.stream.ITXCodecHeader;

public class BitmapArrayData {
	private ITXCodecHeader itxHeader;
	private byte[] bmp;
public BitmapArrayData(ITXCodecHeader itxHeader){
		
		int width =itxHeader.getWidth();
		int height=itxHeader.getHeight();
		
		this.itxHeader = itxHeader;		
	}

public ITXCodecHeader getItxHeader() {
	return itxHeader;
}

public void setItxHeader(ITXCodecHeader itxHeader) {
	this.itxHeader = itxHeader;
}

public int getWidth(){
	return itxHeader.getWidth();
}

public int getHeight(){
	return itxHeader.getHeight();
}

public byte[] getBmp() {
	return bmp;
}

public void setBmp(byte[] bmp) {
	this.bmp = bmp;
}


	
}
