/*
 * Receives a live stream over one TCP connection that carries both RTSP replies and interleaved
 * frame packets, rebuilds whole frames and puts them on the decoder's input queue. A background
 * thread runs a state machine over the volatile state and event fields. The public play, pause and
 * stop calls only set an event, and the loop turns each event into RTSP requests through sendRTSP
 * and moves the state on. Between transitions, receiveRTSP reads one packet per call: it either
 * parses a server reply or adds a payload to totalFrame until a marker packet ends the frame,
 * which checkAddQueue may then drop. Progress and failures reach a single listener as numeric
 * message codes.
 */
package com.dallaria.stream;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;
import com.dallaria.decoder.ITXDecoder;
import com.dallaria.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamReceiver {
	final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private BufferedReader RTSPBufferedReader;
	private BufferedWriter RTSPBufferedWriter;
	private BufferedInputStream RTPInputStream;

	static final int MAX_BUF_LEN 	= 60;
	private int buf_len = 5;
	private int fps=30;
	private Socket RTSPSocket;
	private SocketChannel mRTSPSocketChannel;

	/**
	 * Each receiveRTSP read replaces these arrays: the 4-byte interleave header, the 12-byte
	 * packet header, the 24-byte codec header and the payload.
	 */
	private byte[] bufRTSP;
	private byte[] bufRTP;
	private byte[] bufVFrame;
	private byte[] bufPayload;

	/**
	 * Kept across packets, because continuation packets carry no codec header; the header parsed
	 * from a frame's first packet is the one queued with the whole frame.
	 */
	private ITXCodecHeader	mVFrameHeader;
	private RTPHeader		mRTPHeader;
	private RTSPHeader		mRTSPHeader;

	private ReceiverListener mListener;

	private ITXDecoder mDecoder;
	public boolean bIsEndThread;
	private Thread mThread = null;

 	private long st, et;
    private int mPFrameCnt;

    private int prevSeqNum=-1;
    /**
     * Sum of the payload lengths held in totalFrame. Zero means the next frame packet is the first
     * of a frame and starts with the 24-byte codec header.
     */
    int totalFrameSize = 0;
	/**
	 * One instance, made by obtainMessage and reused; every sendMessage overwrites its fields
	 * before calling the listener.
	 */
	ReceiverMessage mReceiverMessage = null;
    private String host;
    private int port;
    private int queueState = 0;
    private int mNumChannel;

	/**
	 * Per-channel arrays indexed by the codec header's channel id and sized once at construction.
	 * They hold the sequence number of the last type 1 or 5 frame, the frames counted since, its
	 * frame rate, and a flag set once such a frame has arrived.
	 */
	private int   []channelIFrameSeq;
	private int   []channelFrameGOPSeq;
	private int   []channelFPS;
	private int   []checkIFrame;
	private int   []checkMultiIFrame;

	private static final boolean USE_STREAM_DEBUG = false;

	/**
	 * Payload chunks of the frame being assembled, in arrival order; makeTotalFrame joins them.
	 */
	ArrayList<byte[]> totalFrame;

	/**
	 * Creates the message on first use and returns that same object on every later call.
	 */
	public ReceiverMessage obtainMessage()
	{
		if (mReceiverMessage  == null ) {
			mReceiverMessage = new ReceiverMessage();
		}
		return mReceiverMessage;
	}

	public StreamReceiver(String host, int port) {
		this.host = host;
		this.port = port;
		queueState = 0;
		// The channel count is read only here, so the arrays keep this size even if
		// ITX.infoDVRChannel changes later.
		this.mNumChannel = ITX.infoDVRChannel;
		channelIFrameSeq = new int[mNumChannel];
		channelFrameGOPSeq = new int[mNumChannel];
		channelFPS = new int[mNumChannel];
		checkIFrame = new int[mNumChannel];	
		checkMultiIFrame = new int[mNumChannel];	
		accountInit();
		totalFrame = new ArrayList<byte[]>();
		// ReceiverRunner replaces this with START when the thread begins; event stays NONE until
		// play or stop sets it.
		state = RECEIVER_STATE_INIT;
		event = RECEIVER_EVT_NONE;
	}

	/**
	 * request 된 채널에 대해 I-Frame을 체크하고 Frame Count와 FPS를 초기화함
	 */
	private void accountInit(){
		int ii;

		for(ii=0; ii<mNumChannel; ii++){
			channelIFrameSeq[ii] = 0;
			channelFrameGOPSeq[ii] = 0;
			channelFPS[ii] = 0;
			checkIFrame[ii] = 0;
		}
		for(ii=0; ii<mNumChannel; ii++){
			checkMultiIFrame[ii]=0;
		}
		// Clearing the queue also drops frames decoded from before a PLAY or PAUSE reply; the
		// constructor calls this while mDecoder is still null.
		if(mDecoder != null) 
			mDecoder.getInput_queue().clear();
	}

	/**
	 * Receiver의 메시지 클래스
	 *
	 */
	public class ReceiverMessage {
		public int code;
		public String str;
	}

	/**
	 * Receiver로 부터 메시지를 받기위한 Listener
	 *
	 */
	public interface ReceiverListener {
		public void msgReceived(ReceiverMessage msg);
	}
	
	public void setReceiverListener(ReceiverListener l) {
		// Holds only one listener; a new call replaces the previous one.
		mListener = l;
	}
	
	public void unregisterListener(ReceiverListener l) {
		// Clears the listener only if the same instance is passed, so a stale caller cannot remove
		// a newer listener.
		if (mListener == l) mListener = null;
	}

	private void socketInit(String host, int port) throws UnknownHostException, IOException {
		RTSPSocket 			= new Socket(host, port);
		// A 15 s read timeout; receiveRTSP treats SocketTimeoutException as a lost stream, stops
		// and reports code 3.
		RTSPSocket.setSoTimeout(15000);
		RTPInputStream  	= new BufferedInputStream(RTSPSocket.getInputStream());
		// The reader and RTPInputStream share one buffered stream; replies and frame bytes are
		// read from RTPInputStream in wire order.
		RTSPBufferedReader 	= new BufferedReader(new InputStreamReader(RTPInputStream));
		RTSPBufferedWriter 	= new BufferedWriter(new OutputStreamWriter(RTSPSocket.getOutputStream()));
	}

	/**
	 * Has no side effects; the START state uses it only to move to INIT.
	 */
	private int doInit() {
		return RECEIVER_STATE_INIT;
	}

	/**
	 * True only when SETUP is answered 200; the INIT state picks PREPARED or TEARDOWN from this
	 * result.
	 */
	private boolean prepareRTSP() {
		setRtspState(RTSP_STATE_PREPARE);
		return sendRTSP();
	}

	/**
	 * The result is not awaited here; receiveRTSP reads the 200 reply later and raises EVT_ONPLAY.
	 */
	private void playRTSP() {
		setRtspState(RTSP_STATE_PLAY);
		sendRTSP();
	}

	private void pauseRTSP() {
		setRtspState(RTSP_STATE_PAUSE);
		sendRTSP();
	}

	/**
	 * The TEARDOWN case sends TEARDOWN whatever request went before.
	 */
	private void teardownRTSP() {
		setRtspState(RTSP_STATE_TEARDOWN);
		sendRTSP();
	}

	/**
	 * Reads at most one interleaved unit per call. Any exception stops the receiver, except a
	 * non-IO one while PAUSE was the last command sent.
	 */
	private void receiveRTSP() {
		try {
			// Sleeping 200 ms keeps the loop from spinning while no decoder is set.
			if (mDecoder == null) {
				logger.error("Decoder is null");
				Thread.sleep(200);
			}else
			if (mDecoder != null && ((mDecoder.getInput_queue().remainingCapacity() == 0))) {
				// decoder queue is full; skip reading this round
			} else {

				// Every unit begins with a 4-byte header, which gives the delimiter, channel id
				// and payload length used below.
				bufRTSP = getInputStream(4);

				//RTSP Message 임.
				mRTSPHeader =  RTSPHeader.getRTSPHeader(bufRTSP);
				StreamDebug(mRTSPHeader.toString());

				boolean procFlag = false;

				// Only when the delimiter is not 0x24 and the channel id is nonzero is the data
				// taken as a text reply; ParseResponseMsg reads the rest of it from the same
				// stream.
				if(mRTSPHeader.getDelimiter() != (byte)0x24 && mRTSPHeader.getChannelId() != (byte)0x00 ) {
					logger.debug("WhatStream other command : " + mRTSPHeader.getDelimiter() + " : " + ITX.command);
					int statusCode = ParseResponseMsg.parse_server_response(RTPInputStream);
					// A 200 is read against the request last sent. PREPARE leads to PREPARED. PLAY
					// resets the counters, sends message 2 and raises ONPLAY, which PLAY_STARTED
					// turns into PLAY_LOOP. PAUSE clears the queue, sends message 1 and leads to
					// PAUSED.
					if ( statusCode == 200) {
						if ( rtspState == RTSP_STATE_PREPARE ) {
							setState(RECEIVER_STATE_PREPARED); 
						} else if ( rtspState == RTSP_STATE_PLAY ){
							accountInit();
							sendMessage(2, 0, null);
							setEvent(RECEIVER_EVT_ONPLAY);
						} else if (rtspState == RTSP_STATE_PAUSE) {
							mDecoder.getInput_queue().clear();
							sendMessage(1, 0, null);
							setState(RECEIVER_STATE_PAUSED); 
							accountInit();
						}
					} else {
						// A reply other than 200 to PAUSE still ends in PAUSED but reports code 2;
						// any other failed reply changes nothing here.
						if( rtspState == RTSP_STATE_PAUSE ) {
							mDecoder.getInput_queue().clear();
							sendMessage(2, 0, null);
							setState(RECEIVER_STATE_PAUSED); 
							accountInit();
						}
					}

					// A reply between packets discards any partly assembled frame.
					totalFrame.clear();
					totalFrameSize = 0;

				} else {
					
					// The 12-byte packet header gives the marker bit and the sequence number that
					// checkAddQueue uses.
					bufRTP =  getInputStream(12);
					mRTPHeader = RTPHeader.getRTPHeader(bufRTP);
					StreamDebug(mRTPHeader.toString());

					// A set marker ends the frame, so procFlag becomes true, which triggers
					// delivery and then the reset below.
					if(mRTPHeader.isMarker()) { 
						
						if(totalFrameSize==0) {
							bufVFrame = getInputStream(24);
								
							mVFrameHeader = ITXCodecHeader.getITXHeader(bufVFrame);								
								
							// The length covers the 12-byte packet header and the 24-byte codec
							// header, so 36 is subtracted; a length of 1436 gives 1400 payload
							// bytes.
							int payLoadLen	= mRTSPHeader.getPayloadLen() - 36; 
							bufPayload = getInputStream(payLoadLen);
							totalFrameSize += bufPayload.length;
													
							totalFrame.add(bufPayload);
							procFlag = true;

						} else   {
							StreamDebug(mVFrameHeader.toString());
							// Continuation packets have no codec header, so only the 12-byte
							// packet header is subtracted: 1436 gives 1424.
							bufPayload = getInputStream(mRTSPHeader.getPayloadLen() - 12);
							totalFrameSize += bufPayload.length;
							totalFrame.add(bufPayload);
							procFlag = true;
						}

					} else {
						
							//end/marker bit 0
						if(totalFrameSize==0) {
							// Same as the marker case, but the frame stays open, so more packets
							// follow.
							bufVFrame = getInputStream(24);
							
							mVFrameHeader = ITXCodecHeader.getITXHeader(bufVFrame);								
								
							int payLoadLen	= mRTSPHeader.getPayloadLen() - 36; 
							bufPayload = getInputStream(payLoadLen);
							totalFrameSize += bufPayload.length;

							totalFrame.add(bufPayload);
							procFlag = false;
						} else {
							bufPayload = getInputStream(mRTSPHeader.getPayloadLen() - 12);
							totalFrameSize += bufPayload.length;
							totalFrame.add(bufPayload);
							procFlag = false;
						}

					}
					
					// Only channel id 0 frames in PLAY_LOOP are delivered; in any other case the
					// finished frame is still assembled and then discarded by the reset below.
					if(procFlag && mRTSPHeader.getChannelId() == 0 && getState()==RECEIVER_STATE_PLAY_LOOP) {	
							Thread.sleep(0);

							// Joins the chunks in arrival order into one array of totalFrameSize
							// bytes.
							byte[] realFrame = makeTotalFrame(totalFrame, totalFrameSize);

							// When ITX.useSEED is set, the whole frame is decrypted with ITX.seed
							// before the filter and the queue.
							if(ITX.useSEED) {
								realFrame = ITX.seed.decrypt(realFrame, totalFrameSize);
							}

							// checkAddQueue filters on the codec header and the per-channel
							// counters, so dropped frames are never queued.
							if (checkAddQueue()) {
								ITXRTPData item = new ITXRTPData();
								item.setHeader(mVFrameHeader);
								item.setPayload(realFrame);
								item.setRtpHeader(mRTPHeader);
								StreamDebug("Frame Type="+mVFrameHeader.getFrameType());
								if(mDecoder != null) {
									// put waits while the queue is full, which holds the receiver
									// thread until the decoder takes items.
									mDecoder.getInput_queue().put(item);
									StreamDebug("queue size : " + mDecoder.getInput_queue().size() + "/"+mDecoder.getInput_queue().remainingCapacity() + " host type : "+ITX.modelType+" Frame type : "+mVFrameHeader.getFrameType());
								}
							}
					} else {
						logger.debug("WhatStream mRTSPHeader.getChannelId() = " + mRTSPHeader.getChannelId() + " procFlag=" + procFlag);
					}
					
					// Resets after every marker packet, whether the frame was queued or dropped,
					// so the next packet starts a new frame.
					if(procFlag){
						totalFrameSize=0;
						totalFrame.clear();
					}


				}
			}
		} catch(SocketTimeoutException ste) { 
			// stop runs on this thread, so it only sets the teardown event; the loop then sends
			// TEARDOWN and ends.
			logger.error("Socket Exception : " + ste.toString());
			ste.printStackTrace();
			stop();

			totalFrame.clear();
			totalFrameSize = 0;
			// Reason 1 is only logged by sendMessage; the listener sees code 3 and the text.
			sendMessage(3, 1, "Time out Exception");


		}catch(Exception e) {
			// While PAUSE is the last command sent, other exceptions than a failed read or write
			// are swallowed: no teardown and no message.
			if(!ITX.command.equals("PAUSE") || e instanceof IOException){
				stop();
				logger.error(this.getClass().getSimpleName() + " Exception : " + e.getMessage());
				e.printStackTrace();
				totalFrame.clear();
				totalFrameSize = 0;
				sendMessage(3, 0, "RTSP Connection lost");
			}
		}
	}

	private void StreamDebug(String string) {
		if(USE_STREAM_DEBUG) {
			logger.debug( "DebugStream :" + string);
		}
	}

	/**
	 * Sends the request(s) for the current rtspState. PREPARE runs OPTIONS, DESCRIBE and SETUP in
	 * that order and stops at the first non-200 reply, reporting code 3. Returns true only when
	 * SETUP is answered 200.
	 */
	public boolean sendRTSP() {
		
		switch(rtspState) {
			case RTSP_STATE_PREPARE:
				{
					ITX.command = "OPTIONS";
					SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
					int statusCode = ParseResponseMsg.parse_server_response(RTPInputStream);
					String resultMessage;
					if(statusCode != 200) {
						resultMessage = "Invalid Server Response";
						// A 506 reply gets its own text, and every other non-200 code gets the
						// generic one.
						if (statusCode == 506) {
							resultMessage = "Exceeded client maxinum connection";
						}
						sendMessage(3, 0, resultMessage);
						logger.error(resultMessage);
						break;
					}
					
					ITX.command = "DESCRIBE";
					SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
					statusCode = ParseResponseMsg.parse_server_response(RTPInputStream);
					// On 401, sets ITX.isRtspAuth and resends the same command once; a second
					// non-200 reply reaches the failure branch.
					if(statusCode == 401) {
						ITX.isRtspAuth = true;
						SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
						statusCode = ParseResponseMsg.parse_server_response(RTPInputStream);
					}
					if(statusCode != 200) {
						resultMessage = "Invalid Server Response";
						if (statusCode == 506) {
							resultMessage = "Exceeded client maxinum connection";
						}
						sendMessage(3, 0, resultMessage);
						logger.error(resultMessage);

						break;
					}
					
					ITX.command = "SETUP";
					SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
					statusCode = ParseResponseMsg.parse_server_response(RTPInputStream);
					if(statusCode == 401) {
						ITX.isRtspAuth = true;
						SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
						statusCode = ParseResponseMsg.parse_server_response(RTPInputStream);
					}
					if(statusCode != 200) {
						resultMessage = "Invalid Server Response";
						if (statusCode == 506) {
							resultMessage = "Exceeded client maxinum connection";
						}
						sendMessage(3, 0, resultMessage);
						logger.error(resultMessage);
					} else {
						return true;
					}
				}
				break;
			case RTSP_STATE_PLAY:
				// In the PLAY state, PLAY is sent only for EVT_PLAY and TEARDOWN for a pending
				// teardown; any other event sends nothing.
				if(event == RECEIVER_EVT_PLAY) {
					ITX.command = "PLAY";
					SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
				} else if(event == RECEIVER_EVT_TEARDOWN_SET) {
					ITX.command = "TEARDOWN";
					logger.debug("Send " + ITX.command);
					SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
				}
				break;
			case RTSP_STATE_PAUSE:
				ITX.command = "PAUSE";
				logger.debug("Send " + ITX.command);
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
				break;
			case RTSP_STATE_TEARDOWN:
				ITX.command = "TEARDOWN";
				logger.debug("Send " + ITX.command);
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Owns the socket for one session: it opens it, runs the state loop until END, then closes it.
	 */
	private class ReceiverRunner implements Runnable {
		@Override
		public void run() {
			boolean bRun = true;
			logger.info("Start Live Receiver...");
			
			try {
				socketInit(host, port);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(3, 0, "RTSP Connection lost");
				// With bRun false the loop is skipped; the close below still runs, and RTSPSocket
				// may still be null.
				bRun = false;
			}

			mPFrameCnt = 0;
			st = System.currentTimeMillis();
			
			queueState 	= 0;
			ITX.command	= "OPTIONS";
			// The event set by play before start is kept, so START moves on at once.
			state = RECEIVER_STATE_START;
			
			// Cases ending in continue never read the socket; cases ending in break fall through
			// to receiveRTSP, so stream data is read only from PREPARED through PLAY_LOOP and in
			// PAUSE.
			while (bRun) {
				try {
					switch (state) {
						case RECEIVER_STATE_START:
							if (event == RECEIVER_EVT_PREPARE || event == RECEIVER_EVT_PLAY) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								// START and INIT end with continue, so no socket read happens
								// before PREPARE succeeds.
								state = doInit();
							} else if (event == RECEIVER_EVT_TEARDOWN_SET) {
								setState(RECEIVER_STATE_TEARDOWN);
							}
							continue;
							
						case RECEIVER_STATE_INIT:
							if (event == RECEIVER_EVT_PREPARE || event == RECEIVER_EVT_PLAY) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								// A failed prepare goes to TEARDOWN without sending TEARDOWN;
								// sendRTSP has already reported code 3.
								setState(prepareRTSP() ? RECEIVER_STATE_PREPARED : RECEIVER_STATE_TEARDOWN);
							} else if (event == RECEIVER_EVT_TEARDOWN_SET) {
								setState(RECEIVER_STATE_TEARDOWN);
							}
							continue;
							
						case RECEIVER_STATE_PREPARED:
							if (event == RECEIVER_EVT_PLAY) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								playRTSP();
								setState(RECEIVER_STATE_PLAY_STARTED);
								// The break falls through to receiveRTSP, which reads the PLAY
								// reply and raises ONPLAY.
								break;
							} else if (event == RECEIVER_EVT_TEARDOWN_SET) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								teardownRTSP();
								setState(RECEIVER_STATE_TEARDOWN);
								break;
							}
							break;
							
						case RECEIVER_STATE_PLAY_STARTED:
							// Stays here, reading packets, until receiveRTSP sets ONPLAY after the
							// PLAY reply; frames are not queued before PLAY_LOOP.
							if (event == RECEIVER_EVT_PAUSE) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								pauseRTSP();
								setState(RECEIVER_STATE_PAUSE);
								break;
							} else if (event == RECEIVER_EVT_ONPLAY) {
								sendMessage(1, 5, null);
								logger.debug("STATE:{} EVENT:{}", state, event);
								setState(RECEIVER_STATE_PLAY_LOOP);
								break;
							} else if (event == RECEIVER_EVT_TEARDOWN_SET) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								teardownRTSP();
								setState(RECEIVER_STATE_TEARDOWN);
								break;
							}
							break;
							
						case RECEIVER_STATE_PLAY_LOOP:
							// A later play call while looping sends PAUSE; PAUSED then sees
							// EVT_PLAY and moves to PREPARED, which sends PLAY again.
							if (event == RECEIVER_EVT_PLAY) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								pauseRTSP();
								setState(RECEIVER_STATE_PAUSE);
								break;
							} else if (event == RECEIVER_EVT_PAUSE) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								pauseRTSP();
								setState(RECEIVER_STATE_PAUSE);
								break;
							} else if (event == RECEIVER_EVT_TEARDOWN_SET) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								teardownRTSP();
								setState(RECEIVER_STATE_TEARDOWN);
								break;
							}
							break;
							
						case RECEIVER_STATE_PAUSE:
							// Waits here, still reading, until the PAUSE reply makes receiveRTSP
							// set PAUSED.
							if (event == RECEIVER_EVT_TEARDOWN_SET) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								teardownRTSP();
								setState(RECEIVER_STATE_TEARDOWN);
							}
							break;

						// The continue stops all socket reads while paused; play moves on to
						// PREPARED, which sends PLAY.
						case RECEIVER_STATE_PAUSED:
							if (event == RECEIVER_EVT_PLAY) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								setState(RECEIVER_STATE_PREPARED);
							} else if (event == RECEIVER_EVT_TEARDOWN_SET) {
								logger.debug("STATE:{} EVENT:{}", state, event);
								teardownRTSP();
								setState(RECEIVER_STATE_TEARDOWN);
							}
							continue;
							
						// TEARDOWN was already sent by the state that chose this one, so this
						// state only moves to END.
						case RECEIVER_STATE_TEARDOWN:
							logger.debug("STATE:{} EVENT:{}", state, event);
							setState(RECEIVER_STATE_END);
							continue;

						case RECEIVER_STATE_END:
							// Reports code 1 with reason 6, ends the loop and lets the socket
							// close below.
							sendMessage(1, 6, null);
							bRun = false;
							continue;
					}

					receiveRTSP();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				if (RTSPSocket != null) RTSPSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logger.error("End Live Receiver...");
		}
	}
	
	/**
	 * Synchronized, so concurrent calls cannot start two threads; a new thread is made only when
	 * none is alive.
	 */
	public synchronized void start() {
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread(new ReceiverRunner());
			mThread.setName(this.getClass().getSimpleName());
			mThread.start();
		}
	}
	
	/**
	 * Requests teardown and waits up to 2 s for the receiver thread to finish; start can then
	 * create a new thread. On the receiver thread itself it only requests teardown.
	 */
	public void stop() {
		setEvent(RECEIVER_EVT_TEARDOWN_SET);
		try {
			if (mThread != null && mThread != Thread.currentThread()) {
				mThread.join(2000);
				mThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The event is set before the thread starts, so a new thread never sees the teardown of the
	 * session before.
	 */
	public void play() {
		setEvent(RECEIVER_EVT_PLAY);
		start();
	}

	/**
	 * Waits about 2 s for PAUSED; if the timeout passes, it returns anyway and ignores the false
	 * result.
	 */
	public void pause() {
		setEvent(RECEIVER_EVT_PAUSE);
		try {
			waitUntil(RECEIVER_STATE_PAUSED);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Polls the volatile state every 100 ms, at most 20 times: true as soon as it matches, false
	 * after about 2 s. A match is checked before the first sleep.
	 */
	public boolean waitUntil(int waitState) throws InterruptedException {
		int timeout = 20;
		while (true) {
			if (state == waitState) return true;
			Thread.sleep(100);
			timeout--;
			if (timeout == 0) return false;
		}
	}

	private ByteBuffer getInputStream2(int getSize) throws Exception {
		int nLen = 0, total_nLen = 0;
		byte[] temp;
		
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(getSize);
		bBuffer.order(ByteOrder.BIG_ENDIAN);
		
		do{
			temp = new byte[getSize];
			nLen = RTPInputStream.read(temp, 0, getSize-total_nLen);
			bBuffer.put(temp);
			total_nLen+=nLen;
		}while(total_nLen < getSize);

		return bBuffer;
	}

	/**
	 * Loops until getSize bytes are read, since one read may return fewer. A size of zero returns
	 * an empty array, and at end of stream it returns the array as filled so far.
	 */
	private byte[] getInputStream(int getSize) throws Exception {
		int nLen = 0, total_nLen = 0;
		byte[] temp;
		byte[] retByte;
		
		if(getSize < 0) {
			// A negative size comes from a header length under 12 or 36; the IOException reaches
			// receiveRTSP's handler, which stops the receiver.
			throw new IOException("Invalid payload length : " + getSize);
		}

		retByte = new byte[getSize];

		do{
			temp = new byte[getSize];
			nLen = RTPInputStream.read(temp, 0, getSize-total_nLen);
			
			if(nLen < 0) return retByte;
			
			System.arraycopy(temp, 0, retByte, total_nLen, nLen);
			total_nLen+=nLen;
		}while(total_nLen < getSize);

		return retByte;
	}

	/**
	 * Frame types 1 and 5 are always accepted and restart the channel's count; type 0 is kept or
	 * dropped by view count, resolution code and frame rate; other types are dropped.
	 */
	private boolean checkAddQueue() {

		boolean ret = false;
		int chId = mVFrameHeader.getChannelId();
		int GOPSeq = 0;

		// Rejects ids outside the arrays before any index is used.
		if (chId < 0 || chId >= mNumChannel) {
			return false;
		}

		if (mVFrameHeader.getFrameType() == 0 ||
			mVFrameHeader.getFrameType() == 1 ||
			mVFrameHeader.getFrameType() == 5) {
			if(mVFrameHeader.getFrameType() == 1 || mVFrameHeader.getFrameType() == 5) {
				ret = true;
				channelIFrameSeq[chId] = mRTPHeader.getSequenceNum();
				channelFrameGOPSeq[chId] = 0;
				channelFPS[chId] = mVFrameHeader.getFrameRate();
				if(checkIFrame[chId] == 0)
					checkIFrame[chId]++;
			}
			else{
				// A type 0 frame before any type 1 or 5 on its channel is dropped.
				if(checkIFrame[chId] == 0){
					ret = false;
				}else{
					channelFrameGOPSeq[chId]++;

					// With 4 or 16 views, every type 0 frame is dropped.
					if(ITX.current_view_cnt == 4 || ITX.current_view_cnt == 16){
						ret = false;
					}else{
						int resolution = ByteUtils.unsignedByte(mVFrameHeader.getResolution());
						switch(resolution) {
							case 0x02:
							case 0x12:
                                                if(ITX.pRef){
                                                        if(ITX.isSupportAdaptiveStream) {
                                                                ret = true;
                                                        }else{
                                                                ret = false;
                                                        }
                                                }else{
                                                        // At 30 fps with counts 1, 2, 3 and so on, this
                                                        // keeps counts 4, 8, 16, 20, 24, 28 and skips 12;
                                                        // from 8 to 15 fps only even counts pass.
                                                        if(channelFPS[chId] >= 16){ // 16, 20, 
                                                                if(channelFrameGOPSeq[chId] % 4 == 0 && channelFrameGOPSeq[chId] != 12){
                                                                        ret = true;
                                                                }else{
                                                                        ret = false;
                                                                }
                                                        }else if(channelFPS[chId] >= 8){ // 8, 12, 
                                                                if(channelFrameGOPSeq[chId] % 2 == 0)
                                                                        ret = true;
                                                                else
                                                                        ret = false;
                                                        }else{
                                                                ret = true;
                                                        }
                                                }
                                                break;

						case 0x01:
						case 0x11:
							if(ITX.pRef) {
								ret = true;
							}else{
								if(channelFPS[chId] >= 16){ // 16, 20, 
									if(channelFrameGOPSeq[chId] % 4 == 0 && channelFrameGOPSeq[chId] != 12){
										ret = true;
									}else{
										ret = false;
									}
								}else if(channelFPS[chId] >= 8){ // 8, 12, 
									ret = true;
								}else{
									ret = true;
								}
							}
							break;

						case 0x04:
						case 0x14:
						case 0x84:
						case 0x94:
							if(ITX.pRef){
								if(ITX.isSupportAdaptiveStream) {
									ret = true;
								}else{
									ret = false;
								}
							}else{
								// Above 16 fps only counts 6, 12 and 24 pass; from 9 to 16 fps
								// only count 2 passes.
								if(channelFPS[chId] > 16){ // 18, 20, 
									if(channelFrameGOPSeq[chId] == 6 || channelFrameGOPSeq[chId] == 12 || channelFrameGOPSeq[chId] == 24){
										ret = true;
									}else{
										ret = false;
									}
								}else if(channelFPS[chId] > 8){ // 10, 14, 
									if(channelFrameGOPSeq[chId] == 2)
										ret = true;
									else
										ret = false;
								}else if(channelFPS[chId] > 4){// 5, 6,
									if(channelFrameGOPSeq[chId] == 0)
										ret = true;
									else
										ret = false;
								}else{
									ret = true;	
								}
							}
							break;

						case 0x8e:
						case 0x8f:
							if(ITX.pRef){
								if(ITX.isSupportAdaptiveStream) {
									ret = true;
								}else{
									ret = false;
								}
							}else{
								ret = true;
							}
							break;

						default:
							ret = true;
							break;
						}
					}
				}

				// With pRef, the sequence distance must also equal the count: a start at 100
				// passes the third frame only if its number is 103.
				if (ITX.pRef) {
					GOPSeq = mRTPHeader.getSequenceNum() - channelIFrameSeq[chId];
					if(GOPSeq != channelFrameGOPSeq[chId]) {
						ret = false;
					}
				}
			}			
		}
		return ret;
	}

	/**
	 * Does nothing without a listener; bReason is only logged and never copied into the message.
	 */
	private void sendMessage(int nMsg, int bReason, String str) {
		if (mListener != null) {
			logger.debug("sendMessage {}/{}", nMsg, bReason);
			ReceiverMessage msg = obtainMessage();
			msg.code = nMsg;
			msg.str = str != null ? str : "";
			mListener.msgReceived(msg);
		}
	}

	/**
	 * size must equal the sum of the chunk lengths; receiveRTSP keeps totalFrameSize in step with
	 * each add.
	 */
	private byte[] makeTotalFrame(ArrayList<byte[]> list, int size) {
		byte[] retFrame = new byte[size];
		int totalPostion = 0;
		
		for(int i=0;i<list.size();i++) {
			byte[] rawData	= list.get(i);
			int rawDataLen	= rawData.length;
			
			System.arraycopy(rawData, 0, retFrame, totalPostion, rawDataLen);
			totalPostion +=	rawDataLen;
		}
		
		return retFrame;
	}
	
	public void setDecoder(ITXDecoder decoder) {
		this.mDecoder = decoder;
	}

	public BufferedReader getRTSPBufferedReader() {
		return RTSPBufferedReader;
	}

	public void setRTSPBufferedReader(BufferedReader rTSPBufferedReader) {
		RTSPBufferedReader = rTSPBufferedReader;
	}

	public BufferedWriter getRTSPBufferedWriter() {
		return RTSPBufferedWriter;
	}

	public void setRTSPBufferedWriter(BufferedWriter rTSPBufferedWriter) {
		RTSPBufferedWriter = rTSPBufferedWriter;
	}

	public BufferedInputStream getRTPInputStream() {
		return RTPInputStream;
	}

	public void setRTPInputStream(BufferedInputStream rTPInputStream) {
		RTPInputStream = rTPInputStream;
	}

	/* ----------------------------------------------------------------------------------------------
	 * Multiple Class 사용시의 Event Sync
	 ----------------------------------------------------------------------------------------------*/
	private static final int RECEIVER_STATE_INIT		= 1;
	private static final int RECEIVER_STATE_PREPARED	= 2;
	private static final int RECEIVER_STATE_PLAY_STARTED= 3;
	private static final int RECEIVER_STATE_PLAY_LOOP	= 4;
	private static final int RECEIVER_STATE_PAUSE		= 6;
	private static final int RECEIVER_STATE_PAUSED		= 7;
	private static final int RECEIVER_STATE_TEARDOWN	= 8;
	private static final int RECEIVER_STATE_START		= 0;
	private static final int RECEIVER_STATE_END			= 9;

	/**
	 * Records which request was last sent, so receiveRTSP can read a reply's status against it.
	 */
	private static final int RTSP_STATE_PREPARE	= 2;
	private static final int RTSP_STATE_PAUSE	= 6;
	private static final int RTSP_STATE_PLAY	= 4;
	private static final int RTSP_STATE_TEARDOWN= 8;

	private static final int RECEIVER_EVT_NONE			= 0;
	private static final int RECEIVER_EVT_PREPARE		= 1;
	private static final int RECEIVER_EVT_PREPARING		= 2;
	private static final int RECEIVER_EVT_PLAY			= 4;
	private static final int RECEIVER_EVT_PLAY_LOOP		= 5;
	private static final int RECEIVER_EVT_ONPREPARED	= 3;
	private static final int RECEIVER_EVT_ONPLAY		= 6;
	private static final int RECEIVER_EVT_PAUSE			= 7;
	private static final int RECEIVER_EVT_PAUSE_SET		= 8;
	private static final int RECEIVER_EVT_ONPAUSE		= 9;
	private static final int RECEIVER_EVT_TEARDOWN_SET	= 10;
	private static final int RECEIVER_EVT_TEARDOWN		= 11;

	/**
	 * Event is written by caller threads and read by the receiver thread; volatile plus the
	 * synchronized accessors make each write visible to the other thread.
	 */
	private volatile int state;
	private volatile int event;
	private int rtspState;

	public synchronized int getState() {
		return state;
	}
	public synchronized void setState(int state) {
		logger.debug("setState {}->{}", this.state, state);
		this.state = state;
	}

	public synchronized int getEvent() {
		return event;
	}
	/**
	 * Keeps only the latest event: a stop after pause, before the loop sees the pause, leaves only
	 * the teardown to handle.
	 */
	private synchronized void setEvent(int event) {
		logger.debug("setEvent {}->{}", this.event, event);
		this.event = event;
	}

	private synchronized void setRtspState(int rtspState) {
		logger.debug("setRtspState {}->{}", this.rtspState, rtspState);
		this.rtspState = rtspState;
	}
}
