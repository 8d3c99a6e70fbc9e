/*
 * Decodes live video frames on its own thread: RTP items are taken from the input queue, filtered
 * by frame type, channel, sequence and resolution, decoded by a native per-channel decoder, and
 * placed on the output queue as RGB_565 bitmaps. Set the queues with the setters or
 * useDefaultQueue, then call startDecode. setRunning(false) ends the loop. After the loop ends,
 * the native decoder handles are deleted and ITX.endLiveViewThread is set. Every per-channel array
 * is sized from ITX.infoDVRChannel when the decoder is constructed.
 */
package com.dallaria.decoder;

import android.graphics.Bitmap;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;
import com.dallaria.videoview.BitmapData;
import com.dallaria.videoview.VideoDrawer;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITXDecoder implements Runnable {
	final Logger logger = LoggerFactory.getLogger(this.getClass());
    static final String name = "ITXDecoder";
	private VideoDrawer drawer = null;
	private volatile boolean isRunning = true;
	private BlockingQueue<byte[]> output_queue_bytearray = null;
	private BlockingQueue<BitmapData> output_queue_bmdata = null;
	private BlockingQueue<ITXRTPData> input_queue = null;
	private byte[] rgbData;

	/**
	 * Set per channel when a type 0 frame arrives out of sequence. While it is set, that channel's
	 * type 0 frames are dropped until a type 1 or 5 frame clears it.
	 */
	private boolean[] skipToIframe = new boolean[ITX.infoDVRChannel];

	private byte[] payload;
	private ITXRTPData item;
	
	/**
	 * One holder per channel, replaced only when the frame size changes, so the same object is put
	 * on the output queue again and again.
	 */
	private BitmapData[] bmdata = new BitmapData[ITX.infoDVRChannel];
	private int[] chIdArr = new int[ITX.infoDVRChannel];
	private byte[] chResolution = new byte[ITX.infoDVRChannel];
	/**
	 * Last accepted sequence number per channel; -1 means no frame has been accepted yet.
	 */
	private int[] prevFrameSeqNumber = new int[ITX.infoDVRChannel];
	private byte frameType;
	private int chId;
	private int width;
	private int height;
	
	ByteBuffer[] codecInputBuffers;
	ByteBuffer[] codecOutputBuffers;
	Thread thread;


	/**
	 * Creates one native decoder handle per channel, stored in ITX.itxDecodIndex at the channel's
	 * index. The thread is created here but not started.
	 */
	public ITXDecoder() {

		for(int i=0; i<ITX.infoDVRChannel; i++) {
			prevFrameSeqNumber[i] = -1;
			ITX.itxDecodIndex[i] = ITXNative.itxDecodeInit();
		}
		thread = new Thread(this, ITXDecoder.name);
	}

	public ITXDecoder(VideoDrawer drawer) {
		this();
		setDrawer(drawer);
	}

	private void delItxDecodeIndex() {
		for(int i=0; i<ITX.infoDVRChannel; i++) {
			ITXNative.itxDecodeDelete(ITX.itxDecodIndex[i]);
		}
	}

	public void setDrawer(VideoDrawer drawer) {
		this.drawer = drawer;
	}

	public void startDecode() {
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		thread.start();
	}

	@Override
	public void run() {
		logger.error("Start Live View...");
		System.currentTimeMillis();

		boolean chkFirst = true;

		ITX.endLiveViewThread = false;
		while (isRunning) {

			ITX.chkSave = false;
			try {
				// Waits one second before the first poll only.
				if(chkFirst){
					Thread.sleep(1000);
					chkFirst = false;
				}
				if(input_queue != null) {
					input_queue.size();
					// poll does not wait, so an empty queue sends the loop straight back to the
					// top.
					item = input_queue.poll();
				}
			}
			catch (InterruptedException e) {
				item = null;
			}
			if (item == null) {
				continue;
			}
			else {
				frameType = item.getHeader().getFrameType();
				chId = item.getHeader().getChannelId();
				// 프레임 종류 1, 0, 5 만 디코딩한다
				if (frameType != 1 && frameType != 0 && frameType != 5) {
					item = null;
					continue;
				}
				if (chId < 0 || chId >= prevFrameSeqNumber.length) {
					logger.error("Invalid channel id : " + chId);
					item = null;
					continue;
				}
				// 이전 패킷과 시퀀스 번호 연결 확인
				//--------------------------------------------------------------
				if(frameType == 0){
					if(skipToIframe[chId] == true) {
						continue;
					}

					// Checked only when ITX.pRef is set. For example, if the previous number was
					// 41 and 43 arrives, 43 != 42, so the channel skips type 0 frames until the
					// next type 1 or 5 frame.
					if( ITX.pRef && item.getRtpHeader().getSequenceNum() != prevFrameSeqNumber[chId]+1 ) {
						logger.info( String.format( "Skip to I frame[%d] : %d <- %d", chId, item.getRtpHeader().getSequenceNum(), prevFrameSeqNumber[chId] ) );
						skipToIframe[chId] = true;
						continue;
					}

				}
				else {
					skipToIframe[chId] = false;
				}
				//--------------------------------------------------------------
				prevFrameSeqNumber[chId] = item.getRtpHeader().getSequenceNum();

				// 헤더에서 해상도를 가져온다
				width = item.getHeader().getWidth();
				height = item.getHeader().getHeight();
				if (width <= 0 || height <= 0) {
					logger.error("Invalid resolution : " + width + "x" + height);
					item = null;
					continue;
				}
				// Gives the native decoder its own copy of the payload bytes.
				payload = item.getPayload().clone();

				if(bmdata[chId] == null || bmdata[chId].getWidth() != width || bmdata[chId].getHeight() != height ) {
					logger.info("Create Bitmap data");
					bmdata[chId] = new BitmapData(item.getHeader());
				}
				bmdata[chId].setRtpHeader(item.getRtpHeader());
				bmdata[chId].setItxHeader(item.getHeader());
				
				if(frameType == 5)
				{
					frameType = 1;
				}

				// The flag value 1 goes only to the first decode across all channels, because
				// ITX.isFirst is then cleared.
				if (ITX.isFirst) {
					rgbData = ITXNative.itxDecode(payload, width, height, frameType, ITX.itxDecodIndex[chId], 1,ITX.modelType);
					ITX.isFirst=false;
				}else {
					rgbData = ITXNative.itxDecode(payload, width, height, frameType, ITX.itxDecodIndex[chId], 0,ITX.modelType);
				}

				try {
					
					if (rgbData.length > 0)
					{
						ByteBuffer buf = ByteBuffer.wrap(rgbData);
						// RGB_565 uses two bytes per pixel, so copyPixelsFromBuffer needs at least
						// width*height*2 bytes; for example, 352x240 needs 168,960.
						Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						bmp.copyPixelsFromBuffer(buf);

						bmdata[chId].setBmp(bmp);
						// put blocks while the output queue is full (32 entries by default), which
						// stalls decoding for every channel.
						output_queue_bmdata.put(bmdata[chId]);
						rgbData = null;
					}
					else {
						// Nothing is queued for this frame, but its sequence number has already
						// been recorded.
						logger.error("Decode Fail");
					}
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
				if(item.getHeader().getFrameType() != 5)
				{
					// Stores chId+1 so that 0 marks a channel with no recorded frame; type 5
					// frames update neither array.
					chIdArr[chId] = chId+1;
					chResolution[chId] = item.getHeader().getResolution();
				}
			}
		}

		delItxDecodeIndex();

		ITX.endLiveViewThread = true;
		logger.info("End ITX Decoder...");
	}

	/**
	 * The field is volatile, so the decoder thread sees the change; the loop checks it once per
	 * pass.
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public BlockingQueue<byte[]> getOutput_queue_bytearray() {
		return output_queue_bytearray;
	}

	public void setOutput_queue_bytearray(BlockingQueue<byte[]> output_queue_bytearray) {
		this.output_queue_bytearray = output_queue_bytearray;
	}

	public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
		return output_queue_bmdata;
	}

	public void setOutput_queue_bmdata(BlockingQueue<BitmapData> output_queue_bmdata) {
		this.output_queue_bmdata = output_queue_bmdata;
	}

	public BlockingQueue<ITXRTPData> getInput_queue() {
		return input_queue;
	}

	public void setInput_queue(BlockingQueue<ITXRTPData> input_queue) {
		this.input_queue = input_queue;
	}

	/**
	 * Sets an input queue of 160 and a bitmap output queue of 32; the byte-array queue stays
	 * unset.
	 */
	public void useDefaultQueue() {
		this.setInput_queue(new ArrayBlockingQueue<ITXRTPData>(160));
		this.setOutput_queue_bmdata(new ArrayBlockingQueue<BitmapData>(32));
	}
}
