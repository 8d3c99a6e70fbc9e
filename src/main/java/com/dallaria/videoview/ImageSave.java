/*
 * Writes one frame's bitmap to a JPEG file on a background thread, adds a MediaStore image record,
 * and reports the outcome on the main thread. save stores its arguments in fields of one shared
 * instance and starts a thread whose Runnable reads whatever those fields hold when it runs. The
 * listener receives true and the file name on success, or false and null on failure.
 */
package com.dallaria.videoview;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
		th.start();
		
	}
	final Runnable ImageSaveThread = new Runnable() {
	    public void run() {
	    	
	    	OutputStream fOut = null;
			// The name is the current epoch milliseconds, an underscore and the channel, so
			// channel 3 gives a name ending in _3.jpg.
			String strTitle = Long.toString(System.currentTimeMillis())+"_"+Integer.toString(chId)+".jpg";
			File image = null;
			boolean isSave = false;
       
            try {
            	image = new File( ITX.getFilePath(), strTitle);
            	fOut = new FileOutputStream(image);
            	// Quality 100; this boolean becomes the reported success only once the MediaStore
            	// insert below has returned without throwing.
            	boolean compressed = bmdata.getBmp().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Images.Media.TITLE, "DvrImages");
                values.put(MediaStore.Images.Media.DISPLAY_NAME, strTitle);
                
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

                ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                isSave = compressed;

            } catch (FileNotFoundException e) {
            	// fOut is still null here, so the finally block does nothing and this is the only
            	// report.
            	report(false, null);
            	return;
			} finally {
				// Reporting waits until the stream is closed; if an unchecked exception escapes
				// the try, isSave is still false, so failure is reported before the exception
				// propagates.
				if (fOut != null) {
					try {
						fOut.close();
						report(isSave, isSave ? strTitle : null);
					} catch (IOException e) {
		            	report(false, null);
					}
						}
				}
	    	}	    

	};

	/** Hands the result to the listener on the main thread, where the screens show it. */
	private void report(final boolean isSave, final Object obj) {
		// Copying the listener keeps the one set at report time; with a null listener nothing is
		// posted.
		final OnImageSaveListener l = listener;
		if (l != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onImageSaveProc(isSave, obj);
			}
		});
	}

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
