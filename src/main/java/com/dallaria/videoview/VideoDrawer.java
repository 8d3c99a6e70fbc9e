/*
 * Renders a grid of live channel frames onto a SurfaceHolder on its own thread. The thread takes
 * frames from the queue, optionally sleeps per channel through a SyncManager, and keeps the newest
 * frame per channel. It then composes the grid with titles, timestamps and optional resolution and
 * FPS text into an offscreen bitmap and copies that to the surface. setDisplay and setQueue must
 * be called before startDraw, which can start the thread only once, and setRunning(false) ends the
 * loop.
 */
package com.dallaria.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.stream.ITXCodecHeader;
import com.dallaria.utils.ByteUtils;
import com.galdevo.dvrviewer.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDrawer implements Runnable {

	/**
	 * Bit flags for drawText: TOP and BOTTOM pick the vertical edge, and RIGHT takes effect only
	 * when LEFT is not set.
	 */
	private static final int ALIGN_TOP = (1<<1);
	private static final int ALIGN_BOTTOM = (1<<0);
	private static final int ALIGN_LEFT = (1<<2);
	private static final int ALIGN_RIGHT = (1<<3);
	private static final int MIN_BUFFER = 3;
	
	private Bitmap noSignalBitmap;

	final Logger logger = LoggerFactory.getLogger(getClass());

	private int curCh =0;

	/**
	 * Latest frame per channel index, kept so tiles still redraw when no new frame arrives;
	 * cleared on video loss.
	 */
	private BitmapData[] bmdataBuf = null;
	
	private Bitmap frame;
	private Canvas canvas;
	
	private BlockingQueue<BitmapData> queue;
	private SurfaceHolder mHolder;
	private Context mContext;
	private Thread thread;
	private volatile boolean isRunning = true;
	
	private Paint p_chId;
	private Paint p_time;
	private boolean bFpsDraw = false;
	private boolean bResolutionDraw = false;
	
	private int displayCnt = 1;

	private String [] timeStamp;
	private boolean useSync;
	SyncManager syncM[]; 
	static final String name = VideoDrawer.class.getSimpleName(); 
	static final boolean USE_DEBUG = false;
	Calendar cal ;
	private FpsTracker[] fpsTracker;
	
	public VideoDrawer(Context ctx){
		this( ctx, false);
	}
	
	public VideoDrawer(Context ctx, boolean useSync){
		
		this.useSync = useSync;
		// Every per-channel array is sized from ITX.infoDVRChannel here, so channel ids must stay
		// below that count.
		bmdataBuf = new BitmapData[ITX.infoDVRChannel];
		fpsTracker = new FpsTracker[ITX.infoDVRChannel];
		timeStamp = new String[ITX.infoDVRChannel];
		syncM = new SyncManager[ITX.infoDVRChannel];
		for (int i =0;i<ITX.infoDVRChannel ;i++ ) {
			fpsTracker[i] = new FpsTracker();
			syncM[i] = new SyncManager();
		}
		this.mContext = ctx;
		if (mContext!=null) noSignalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.black_screen_no_signal);

		thread = new Thread(this, name);

	}
	
	private void DEBUG(String tag, String msg){
		if (USE_DEBUG) logger.debug(tag + msg);	
	}

	
	public void run() {
		
		int ch = ITX.current_view_channel-1;
		
		initScreen();

		while (isRunning ) {
		
			Canvas canvas = null;
			try {			
				// The 33 ms timeout keeps the screen redrawing about 30 times a second with no
				// input; on timeout bmdata becomes null and only buffered frames are drawn.
				bmdata = queue.poll(33, TimeUnit.MILLISECONDS);
		
				if (bmdata!=null) {

					int ich = bmdata.getItxHeader().getChannelId();

					if (useSync && ich >= 0 && ich < syncM.length) {
						long t = syncM[ich].getSyncTime(bmdata);
						// getSyncTime never returns a negative value, so this branch always sleeps
						// and then restarts that channel's clock.
						if (t>=0){
							Thread.sleep(t);
							syncM[ich].setSysLastTime( 
									System.currentTimeMillis());					
						} else {
							logger.warn(" t{} < 0  ",t);
						}
					}
					
				}	
				// This local canvas belongs to the surface; makeScreen draws on the field canvas
				// backed by frame, and doDraw copies frame over in one bitmap draw.
				canvas = mHolder.lockCanvas();
				synchronized (mHolder) {					

					if (canvas != null){
						makeScreen(bmdata);	
						doDraw(canvas, frame);
					}

				}
			} catch (Exception e) {
				// Any failure is logged and the loop goes on; the surface is posted in finally
				// only when it was locked.
				logger.error("draw failed", e);
			} finally{ 
				if (canvas!=null) {
					mHolder.unlockCanvasAndPost(canvas);
				}
				
			}	

		} // while
	
	}

	private int convertDpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}

	private void initScreen() {
		// The offscreen frame is created once at the ITX output size and is not resized later.
		if (frame == null)	frame = Bitmap.createBitmap(ITX.newWidth, ITX.newHeight, Bitmap.Config.ARGB_8888); 
		canvas = new Canvas(frame);
		p_chId = new Paint();
		p_time = new Paint();
		p_chId.setTextAlign(Paint.Align.LEFT);
		
	}
	private BitmapData bmdata = null;
	private void makeScreen(BitmapData bmdata) {
		
		canvas.drawColor(Color.BLACK);
		int iScreenCnt = ITX.current_view_cnt;

		// A 4-way view uses 10 dp text and a 2x2 grid, 16-way a 4x4 grid, any other count a single
		// tile with 16 dp text.
		if (iScreenCnt == 4) {
			p_chId.setTextSize(convertDpToPx (10));
			p_time.setTextSize(convertDpToPx (10));
		} else {
			p_chId.setTextSize(convertDpToPx (16));
			p_time.setTextSize(convertDpToPx (16));
		}

		switch (iScreenCnt) {
		default:
			displayCnt = 1;
			break;
		case 4:
			displayCnt = 2;
			break;
		case 16:
			displayCnt = 4;
			break;
		}
		
		
		// Tiles take consecutive channels row by row from here, e.g. a 4-way view starting at
		// channel 5 shows indices 4 to 7, each 640x360 on a 1280x720 output.
		int dispCh = ITX.current_view_channel-1; // 현재 보여지는 창의 첫번째 체널.
		
		int disx = ITX.newWidth / displayCnt;
		int disy = ITX.newHeight / displayCnt;

		// 보유하고 있을 필요가 없음. 체널에 따라 최신것만 가지고 있으면 됨.
		if (bmdata!= null){		
			int ich = bmdata.getItxHeader().getChannelId();
			if (ich >= 0 && ich < bmdataBuf.length) {
				bmdataBuf[ich] = bmdata;
			}
		}
		
		
		for (int j = 0; j < displayCnt; j++) { // 
		
			int disy1 = disy * j;
			
			for (int k = 0; k < displayCnt; k++) { //
				
				int disx1 = disx * k;


				// A tile gets no video when no login group is set, when a group other than ADMIN
				// or 2 (case-insensitive) views a channel flagged covert, or on video loss, which
				// also drops the buffered frame.
				boolean noDraw = false; 
				// 그리지 않는 경우 판단.
				if (ITX.loginGroup==null) {
					noDraw = true;
				} else if (!ITX.loginGroup.toUpperCase().equals("ADMIN") && !ITX.loginGroup.toUpperCase().equals("2")
						&& ITX.infoCovertCh[dispCh] == 1) { // 관리자가 아니고 비공개 체널인 경우
					noDraw = true;
				} else if (ITX.actVloss[dispCh].equals("1")) {// 신호 없음
					bmdataBuf[dispCh] = null;
					noDraw = true;
				} 

				if (!noDraw && 
						(bmdataBuf[dispCh] != null)) //노사인 처리 
				{

					

					int w = bmdataBuf[dispCh].getWidth();
					int h = bmdataBuf[dispCh].getHeight();

					int resolution = 
							ByteUtils.unsignedByte(bmdataBuf[dispCh].getItxHeader().getResolution());
					// Codes 4, 0x14 and 0x86 take only the top half of the bitmap's rows as
					// source, e.g. height 480 becomes 240; all other codes keep the full height.
					switch (resolution) {
					case 0x0000:
						break;
					case 0x0001:
					case 0x0002:
					case 0x0003:
						break;					
					case 0x0004:
					case 0x0014:
					case 0x0086:
						h/=2;
						break;          
					}


					int w2 = ITX.newWidth / displayCnt;
					int h2 = ITX.newHeight / displayCnt;
					Rect src = new Rect(0, 0, w, h);
					Rect dst = new Rect(disx1, disy1, disx1 +w2, disy1+h2);

					canvas.drawBitmap(bmdataBuf[dispCh].getBmp(), src, dst, null);

					drawText(p_chId, ITX.infoCamTitle[dispCh], disx1+3, disy1+2, ALIGN_TOP|ALIGN_LEFT);

					ITXCodecHeader header = bmdataBuf[dispCh].getItxHeader();
					long frameCurrentSubsec = ByteUtils.unsignedByte(header.getSubSec()) *5;
					long frameCurrentTimeStamp = header.getTimeStamp()*1000L+frameCurrentSubsec;

					cal = ITX.mytzman.getCalendar(frameCurrentTimeStamp);
					
					boolean isDst = cal.getTimeZone().inDaylightTime(cal.getTime());
					// When ITX.infoDst is 0 and the time falls in daylight time, the calendar
					// moves back by the zone's DST offset.
					if (ITX.infoDst == 0) 
					if (isDst) { 
						long tempTime = frameCurrentTimeStamp - cal.getTimeZone().getDSTSavings();
						cal.add(Calendar.MILLISECOND, cal.getTimeZone().getDSTSavings() * -1); // 서머타임 적용분을 되돌림
					}
					ITX.sf.setTimeZone(cal.getTimeZone());
					timeStamp[dispCh] = ITX.sf.format(cal.getTime());

					
					// The date line appears only in the single-tile view, at the tile's
					// bottom-left.
					if (ITX.current_view_cnt == 1) {
			drawText(p_time, "DATE : "+timeStamp[dispCh], disx1 + 3, disy1 +  (ITX.newHeight/displayCnt), ALIGN_BOTTOM|ALIGN_LEFT);
					}

					if (bResolutionDraw) {
						String str = String.format(
								Locale.ENGLISH,
								"%dx%d",				
								w, h);

						drawText(p_chId, str, disx1 + w2, disy1 + h2 , ALIGN_BOTTOM|ALIGN_RIGHT);
					}
					
					if (bFpsDraw) {
					
					String strFps;
					// Counts only a frame that arrived in this pass for this tile, so the rate
					// follows arrivals rather than redraws.
					if (bmdata!=null && bmdata.getItxHeader().getChannelId() == dispCh) fpsTracker[dispCh].touchFps();
					strFps = String.format(Locale.ENGLISH,"%.2f", fpsTracker[dispCh].getFps());
					drawText(p_chId, strFps, disx1 + w2, disy1 + h2-40, ALIGN_BOTTOM|ALIGN_RIGHT);
					}					


				} else {
					
					// A tile without a frame shows the no-signal image only on video loss, but its
					// camera title whenever this flag is set.
					if (ITX.checkDisplayNosignal){
						
						int w = noSignalBitmap.getWidth();
						int h = noSignalBitmap.getHeight();
						Rect src = new Rect(0, 0, w, h);
					Rect dst = new Rect(disx1, disy1, disx1 + ITX.newWidth / displayCnt,
							disy1 + ITX.newHeight / displayCnt);	
					 
						if (ITX.actVloss[dispCh].equals("1") ) { 
						canvas.drawBitmap(noSignalBitmap, src, dst, null);
						}					
					
					drawText(p_chId, ITX.infoCamTitle[dispCh], disx1+ 3, disy1+ 2,ALIGN_TOP|ALIGN_LEFT);
					}
				}
				
				dispCh++;
			} 
		}
		canvas.save();
		canvas.restore();
		
	}

	private void drawText(Paint p, String string, int x, int y, int align) {
		Rect bounds = new Rect();
		p.getTextBounds(string, 0, string.length(), bounds);
		// Example of right alignment: text 50 px wide at x=640 starts at 589.
		if ((0 == (align&ALIGN_LEFT)) &&
		(0 != (align & ALIGN_RIGHT ))){    // right align
			x = x -  bounds.width()-1; // 폰트 마진? 

		}
		// TOP wins when both vertical flags are set; it moves y down by the text height, while
		// BOTTOM moves it up.
		if (0 != (align & ALIGN_TOP )) {
			y = y + bounds.height();
		}
		else if ((0 != (align  & ALIGN_BOTTOM ))
				){
			y =  y -bounds.height();
		}
		// A black copy one pixel down and right forms a shadow under the white text.
		p.setColor(Color.BLACK);
		canvas.drawText(string,x+1, y+1, p);
		p.setColor(Color.WHITE);
		canvas.drawText(string,x, y, p);	
		
	}

	private void doDraw(Canvas canvas, Bitmap frame) {
		canvas.drawBitmap(frame, 0.0f, 0.0f, null);
		canvas.save();
	}

	public void setDisplay(SurfaceHolder mHolder) {
		this.mHolder = mHolder;
	}

	public void setContext(Context ctx) {
		this.mContext = ctx;
	}

	public int getCurCh() {
		return curCh;
	}

	public void setCurCh(int curCh) {
		this.curCh = curCh;
	}
	
	public void startDraw() {
			thread.start();
	}
	

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void setQueue(BlockingQueue<BitmapData> queue) {
		this.queue = queue;
	}

	public void setbFpsDraw(boolean bFpsDraw) {
		this.bFpsDraw = bFpsDraw;
	}
	
	public void setbResolutionDraw(boolean bResolutionDraw) {
		this.bResolutionDraw = bResolutionDraw;
	}
	
	/**
	 * 체널의 마지막 프레임을 이미지로 저장.
	 */
	public boolean imageSave( int chId, Context ctx, OnImageSaveListener imageSaveListener) {
		
		boolean ret = false;
		
		// true only means a save started from the channel's last buffered frame; the result
		// arrives through the listener. chId must be a valid index into the channel arrays.
		if (bmdataBuf[chId] != null) {
				ImageSave.getInstance().save(ctx, bmdataBuf[chId], chId, imageSaveListener);
			ret = true;
		}
		return ret;
	}



	public boolean isUseSync() {
		return useSync;
	}
	
	public void setUseSync (boolean sync) {
		this.useSync = sync;
	}

	
}
