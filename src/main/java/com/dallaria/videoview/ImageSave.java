package com.dallaria.videoview;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvero.bigbrother.common.ITX;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 프레임을 JPEG 파일로 저장하고 MediaStore 에 등록한 뒤 리스너로 결과를 알림.
 */
public class ImageSave{

	static ImageSave me =null;
	private Context ctx;
	private BitmapData bmdata;
	private OnImageSaveListener listener;
	private int chId;
	
	public static ImageSave getInstance(){
		if (me ==null){
			me = new ImageSave();
		}
		return me;
	}

	private ImageSave() {
		
	}
	
	
	public void save(Context ctx, BitmapData bmdata, int chId, OnImageSaveListener imageSaveListener) {
		
		this.ctx = ctx;
		this.chId = chId;
		this.bmdata = bmdata;
		this.listener = imageSaveListener;
		
		Thread th = new Thread(ImageSaveThread, "ImageSave");
		th.run();
		
	}
	final Runnable ImageSaveThread = new Runnable() {
	    public void run() {
	    	
	    	OutputStream fOut = null;
			String strTitle = Long.toString(System.currentTimeMillis())+"_"+Integer.toString(chId)+".jpg";
			File image = null;
       
            try {
            	image = new File( ITX.getFilePath(), strTitle);
            	fOut = (OutputStream) new FileOutputStream(image);
            	bmdata.getBmp().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Images.Media.TITLE, "DvrImages");
                values.put(MediaStore.Images.Media.DISPLAY_NAME, strTitle);
                
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

                ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            } catch (FileNotFoundException e) {
            	if (listener != null) listener.onImageSaveProc(false, null);
            	return;
			} finally {
				if (fOut != null) {
					try {
						if (listener != null) listener.onImageSaveProc(true, strTitle);
						fOut.close();						
					} catch (IOException e) {
		            	if (listener !=null) listener.onImageSaveProc(false, null);
					}
						}
				}
	    	}	    

	};

	private void checkExternalMedia(){
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // readable media; the result is not used
	    }
	}

	public OnImageSaveListener getListener() {
		return listener;
	}

	public void setListener(OnImageSaveListener listener) {
		this.listener = listener;
	}	
	

}
