/*
 * Runs a thread that reads an interleaved RTSP/RTP stream, reassembles video frames and offers
 * selected ones to the shared ITX.queue. Each pass reads a 4-byte RTSP header; RTP packets add a
 * 12-byte RTP header, the first fragment of a frame also a 24-byte ITXCodecHeader, and fragments
 * collect in totalFrame until one with the RTP marker bit ends the frame. Finished channel-0
 * frames during PLAY are joined, optionally decrypted and filtered by checkAddQueue's per-channel
 * counters. Other packets are parsed as RTSP responses, and events reach the UI as Handler
 * messages 1, 2 and 3.
 */
package com.dallaria.stream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;
import com.dallaria.util.HexUtils;
import com.dallaria.utils.ByteUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

public class LiveReciever2 extends Thread
{
    private InputStream is;
    private RTSPHeader rtspHeader;
    private RTPHeader rtpHeader;
    private ITXCodecHeader itxHeader;
    /**
     * Set false when run starts and true once the loop has exited, so other threads can poll it to
     * learn the receiver has stopped.
     */
    public boolean bIsEndThread;
    private Handler mHandler;

    private int queueState;

    private byte[] RTSP, RTP, vFrame, frame;

    private int pFrameCnt;

    /**
     * Per-channel position within the current GOP, counted over P-frames and wrapped at the
     * channel's recorded frame rate; indexed by the header's channel id.
     */
    private int[] channelFrameGOPSeq = new int[ITX.infoDVRChannel];
    /**
     * Frame rate taken from the first I-frame seen on each channel; stays 0 until then.
     */
    private int[] channelFPS = new int[ITX.infoDVRChannel];
    /**
     * Non-zero once a channel has delivered an I-frame; P-frames are only queued after that.
     */
    private int[] checkIFrame = new int[ITX.infoDVRChannel];
    private int[] checkMultiIFrame = new int[4];

    private ITXRTPData item;

    private long st, et;

    private static final boolean DEBUG = false;

    private void debug(String tag, String str) {
        if (DEBUG)
            Log.e(tag, str);
    }


    /**
     * Allocates the fixed-size header buffers and resets the counters, which also clears the
     * shared ITX.queue, so creating a receiver discards any frames already queued.
     */
    public LiveReciever2(InputStream bais, Handler handler) {
        this.is = bais;
        queueState = 0;
        RTSP = new byte[4];
        RTP = new byte[12];
        vFrame = new byte[24];
        this.mHandler = handler;
        accountInit();
    }

    public void run() {
        Log.e(getClass().getSimpleName(), "Start Live Receiver...");
        pFrameCnt = 0;
        st = System.currentTimeMillis();
        queueState = 0;
        int totalSize = 0;

        byte[] realFrame;
        ArrayList<byte[]> totalFrame = new ArrayList<byte[]>();

        bIsEndThread = false;
        // Loops while the shared ITX.Receiver_run is set; a 200 reply to TEARDOWN clears it from
        // inside the loop.
        while (ITX.Receiver_run) {
            try {
                // When the queue is full nothing is read: the bytes stay in the stream and the
                // thread retries about every 33 ms, so a stalled consumer also stalls reading.
                if (ITX.queue.remainingCapacity() == 0) { // queue size full
                    Thread.sleep(33);
                    Log.d("RTSP Receiver", "Queue Full, Skip");
                    continue;
                }
                RTSP = getInputStream(4);

                rtspHeader = RTSPHeader.getRTSPHeader(RTSP);

                // 36 is ASCII '$', the start byte of an interleaved binary packet; if either test
                // holds, the packet is read as RTP.
                if (rtspHeader.getDelimiter() == 36
                        || rtspHeader.getChannelId() == 0) {
                    RTP = getInputStream(12);
                    rtpHeader = RTPHeader.getRTPHeader(RTP);
                    // procFlag marks the packet that ends a frame; only then is the buffered frame
                    // handed on and the buffers reset.
                    boolean procFlag = false;
                    if (rtpHeader.isMarker()) { // ****이게 여러번 들어오는문제 일시
                        // 적 ..
                        if (totalSize == 0) {
                            // On the first fragment the payload length covers the 12 RTP header
                            // bytes already read plus this 24-byte codec header, hence minus 36: a
                            // payload length of 1400 leaves 1364 frame bytes.
                            vFrame = getInputStream(24);
                            itxHeader = ITXCodecHeader.getITXHeader(vFrame);

                            frame = getInputStream(rtspHeader.getPayloadLen() - 36);

                            totalSize += frame.length;
                            totalFrame.add(frame);
                        } else {
                            // Later fragments carry no codec header, so only the 12 RTP header
                            // bytes are subtracted, and itxHeader keeps the values from the first
                            // fragment.
                            frame = getInputStream(rtspHeader.getPayloadLen() - 12);
                            totalSize += frame.length;
                            totalFrame.add(frame);
                        }
                        procFlag = true;
                    } else {

                        if (totalSize == 0) {
                            vFrame = getInputStream(24);
                            itxHeader = ITXCodecHeader.getITXHeader(vFrame);

                            frame = getInputStream(rtspHeader.getPayloadLen() - 36);
                            totalSize += frame.length;
                            totalFrame.add(frame);
                        } else {
                            frame = getInputStream(rtspHeader.getPayloadLen() - 12);
                            totalSize += frame.length;
                            totalFrame.add(frame);
                        }
                    }
                    // add rtp queue

                    if (rtspHeader.getChannelId() == 0 && ITX.command.equals("PLAY") && procFlag) {

                        Thread.sleep(0);

                        // Only a completed frame on channel 0 while the command is PLAY gets here;
                        // frames finished on other channels or in other states are discarded by
                        // the buffer reset below.
                        realFrame = makeTotalFrame(totalFrame, totalSize);

                        debug("LiveReceiver", "128-bit 1: " + HexUtils.toHexString(realFrame, 16));

                        if (ITX.useSEED) { // 로컬 접속시 && SEED 사용, SRTP 직접접속시

                            // Decryption runs on the joined frame, so fragments are never
                            // decrypted one by one.
                            realFrame = ITX.seed.decrypt(realFrame, totalSize);
                        }

                        if (checkAddQueue()) { // add queue. skip i frame backup
                            // frame
                            item = new ITXRTPData();
                            item.setHeader(itxHeader);
                            item.setPayload(realFrame);
                            item.setRtpHeader(rtpHeader);
                            // Message 1 is sent every time an item goes into an empty queue, not
                            // only for the very first frame.
                            if (ITX.queue.size() == 0) { // add first item
                                // ->play start
                                sendMessage(1, 0, null);
                            }

                            ITX.queue.offer(item);
                            Log.i(this.getClass().getSimpleName(), "queue size : " + ITX.queue.size() + " host type : " + ITX.modelType + " Frame type : " + itxHeader.getFrameType());
                        }
                    } // end packet queue add
                    // Buffers are reset only after a marker packet, so unmarked fragments keep
                    // accumulating across loop passes.
                    if (procFlag) {
                        totalSize = 0;
                        totalFrame.clear();
                    }

                } else {// end rtp packet
                    // not an RTP packet: read the RTSP response
                    Log.e(this.getClass().getSimpleName(), "other command : " + rtspHeader.getDelimiter());
                    int statusCode = ParseResponseMsg.parse_server_response(is);
                    // Only a 200 status triggers the command-specific handling; any other status
                    // just drops the partial frame below.
                    if (statusCode == 200) {
                        // A confirmed TEARDOWN ends the loop after this pass and resets counters
                        // and queue; PAUSE only empties the queue; any other command resets and
                        // sends message 2 when play_mode is 1.
                        if (ITX.command.equals("TEARDOWN")) {
                            ITX.Receiver_run = false;
                            accountInit();
                        } else if (ITX.command.equals("PAUSE")) {
                            ITX.queue.clear();
                        } else {
                            if (ITX.play_mode == 1) {
                                accountInit();
                                sendMessage(2,0, null);
                            }
                        }
                    }
                    // Any partly assembled frame is discarded here, so the next RTP packet starts
                    // a new frame with its own codec header.
                    totalFrame.clear();
                    totalSize = 0;
                }

            } catch (SocketTimeoutException e)
            {
                // A read timeout drops the partial frame, reports message 3 with arg1 1 and keeps
                // looping.
                Log.e(this.getClass().getSimpleName(), "Socket Exception : " + e.getMessage());
                e.printStackTrace();
                totalFrame.clear();
                totalSize = 0;
                sendMessage(3, 1, "Time out Exception");
            } catch (Exception e) {
                // While paused, errors that are not IOExceptions are swallowed and the loop goes
                // on; I/O errors, including EOF and the negative-length check in getInputStream,
                // end the thread with message 3 and arg1 0.
                if (ITX.command.equals("PAUSE") && !(e instanceof IOException)) {
                    totalFrame.clear();
                    totalSize = 0;
                    continue;
                }
                Log.e(this.getClass().getSimpleName(), "Exception : " + e.getMessage());
                e.printStackTrace();
                totalFrame.clear();
                sendMessage(3, 0, "RTSP Connection lost");
                break;
            }

        }// end while
        bIsEndThread = true;
        Log.e(this.getClass().getSimpleName(), "End Live Receiver...");
    }


    /**
     * Zeroes every channel's GOP, FPS and I-frame counters and empties ITX.queue, so P-frames are
     * rejected again until each channel sends a new I-frame.
     */
    private void accountInit() {
        for (int i = 0; i < ITX.infoDVRChannel; i++) {
            channelFrameGOPSeq[i] = 0;
            channelFPS[i] = 0;
            checkIFrame[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            checkMultiIFrame[i] = 0;
        }
        ITX.queue.clear();
    }


    /**
     * Blocks until exactly getSize bytes are read, looping because one read may return fewer; a
     * size of 0 returns an empty array after a zero-length read, a negative size throws
     * IOException and end of stream throws EOFException.
     */
    private byte[] getInputStream(int getSize) throws Exception {
        if (getSize < 0) {
            throw new IOException("invalid payload length : " + getSize);
        }
        byte[] byteTmp;
        byte[] retByte = new byte[getSize];

        int nLen = 0;
        int total_nLen = 0;
        do {
            byteTmp = new byte[getSize];
            // Each read asks only for the bytes still missing, so the copy at total_nLen never
            // runs past the end of retByte.
            nLen = is.read(byteTmp, 0, getSize - total_nLen);
            if (nLen < 0) {
                throw new EOFException("end of stream");
            }
            System.arraycopy(byteTmp, 0, retByte, total_nLen, nLen);
            total_nLen += nLen;
        } while (total_nLen < getSize);

        return retByte;
    }


    // buffering off code one
    private boolean checkAddQueue() {
        // Decides whether the frame described by itxHeader is queued and advances the channel's
        // GOP counter for P-frames. Frame types 1 and 5 are always accepted; type 0 is thinned by
        // resolution and recorded FPS; any other type is rejected without touching the counters.
        boolean ret = false;
        int channelId = itxHeader.getChannelId();
        // Rejects channel ids outside the counter arrays; getChannelId returns a signed byte, so
        // ids above 127 arrive negative and fail the first test.
        if (channelId < 0 || channelId >= checkIFrame.length
                || channelId >= channelFPS.length
                || channelId >= channelFrameGOPSeq.length) {
            return false;
        }
        if (itxHeader.getFrameType() == 0 || itxHeader.getFrameType() == 1
                || itxHeader.getFrameType() == 5) {
            if (itxHeader.getFrameType() == 1
                    || itxHeader.getFrameType() == 5) {
                ret = true;
                // Only the first I-frame per channel fixes its FPS and starts its counter; later
                // I-frames leave the GOP position unchanged.
                if (checkIFrame[itxHeader.getChannelId()] == 0) {
                    channelFPS[itxHeader.getChannelId()] = itxHeader
                            .getFrameRate();
                    checkIFrame[itxHeader.getChannelId()]++;
                    channelFrameGOPSeq[itxHeader.getChannelId()] = 0;
                }
            } else {
                // P-frames are dropped in 4- and 16-view layouts and before the channel's first
                // I-frame.
                if (checkIFrame[itxHeader.getChannelId()] != 0
                        && ITX.current_view_cnt != 4
                        && ITX.current_view_cnt != 16) {

                    int resolution = ByteUtils.unsignedByte(itxHeader
                            .getResolution());
                    // Resolution codes with no case here leave ret false.
                    switch (resolution) {
                        case 142: // 640x352 : PAL D1(25FPS/s)
                            ret = true;
                            break;
                        case 1: // 352x240 : DVR161 or 352x288 PAL : CIF(388
                            // 0x01)
                        case 17:
                            // At 16 fps or more, CIF keeps even positions except 8 and 14: with
                            // FPS 30, positions 0, 2, 4, 6, 10, 12, 16 and so on are kept and 8
                            // and 14 dropped; below 16 fps every P-frame is kept.
                            if (channelFPS[itxHeader.getChannelId()] >= 16) {
                                if ((channelFrameGOPSeq[itxHeader.getChannelId()] % 2) == 0
                                        && !(channelFrameGOPSeq[itxHeader
                                        .getChannelId()] == (16 - 2))
                                        && !(channelFrameGOPSeq[itxHeader
                                        .getChannelId()] == (16 - 8))) {
                                    ret = true;
                                } else {
                                    ret = false;
                                }
                            } else {
                                ret = true;
                            }
                            break;
                        case 2:// 704x240 : HD1D / 2Field
                        case 18: // 704x288 : HD1Halffield(388 0x12)
                            // Half-D1 sizes keep every fourth position except 12 at 16 fps or
                            // more, every second position from 8 to 15 fps, and all below 8 fps:
                            // at 10 fps positions 0, 2, 4, 6, 8 and 10 are kept.
                            if (channelFPS[itxHeader.getChannelId()] >= 16) {
                                if ((channelFrameGOPSeq[itxHeader.getChannelId()] % 4) == 0
                                        && !(channelFrameGOPSeq[itxHeader
                                        .getChannelId()] == (16 - 4))) {
                                    ret = true;

                                } else {
                                    ret = false;
                                }
                            } else if (channelFPS[itxHeader.getChannelId()] >= 8) {
                                if ((channelFrameGOPSeq[itxHeader.getChannelId()] % 2) == 0) {
                                    ret = true;

                                } else {
                                    ret = false;
                                }
                            } else {
                                ret = true;
                            }
                            break;
                        case 4: // 704x480 : NTSC D1(30FPS/S)
                        case 20: // 704x576 : D1 (25 특정FPS/S)(388 0x14)
                        case 132: // 704x480 : NTSC(388 0x84)
                        case 148: // 704x576 : PAL D1(25FPS/s)(388 0x94)

                            if (channelFPS[itxHeader.getChannelId()] > 16) {// 체널이 30fps일경우 0,6,12,24,
                                if (!(channelFrameGOPSeq[itxHeader
                                        .getChannelId()] == 6)
                                        && !(channelFrameGOPSeq[itxHeader
                                        .getChannelId()] == 12)
                                        && !(channelFrameGOPSeq[itxHeader
                                        .getChannelId()] == 24)) {
                                    ret = false;
                                } else {
                                    ret = false;
                                }
                            } else {
                                if (channelFPS[itxHeader.getChannelId()] > 8) {// 체널이
                                    // 25fps일경우1,9,17,
                                    if (!(channelFrameGOPSeq[itxHeader
                                            .getChannelId()] == 2)) {
                                        ret = false;
                                    } else {
                                        ret = false;
                                    }
                                } else {
                                    if (channelFPS[itxHeader.getChannelId()] > 4) {// 체널이
                                        // 15fps일경우1,5,9,
                                        if (!(channelFrameGOPSeq[itxHeader
                                                .getChannelId()] == 0)) {
                                            ret = false;
                                        } else {
                                            ret = false;
                                        }
                                    } else {
                                        ret = false;// 체널이5fps어이면skip
                                    }
                                }
                            }

                            break;
                    }
                } else
                    ret = false;

                // Runs for accepted and rejected P-frames alike; the counter wraps to 0 once it
                // passes the recorded FPS, so with FPS 15 it cycles 0 to 15, and before any
                // I-frame (FPS 0) it stays at 0.
                channelFrameGOPSeq[itxHeader.getChannelId()]++;
                if (channelFrameGOPSeq[itxHeader.getChannelId()] > channelFPS[itxHeader
                        .getChannelId()])
                    channelFrameGOPSeq[itxHeader.getChannelId()] = 0;
            }
        }
        return ret;
    }

    /**
     * msg.what carries the event type and arg1 the detail code; a null text is replaced by an
     * empty string, so the Handler never receives a null obj.
     */
    private void sendMessage(int msgType, int code, String str) {
        Log.d("LiveViewOverlay", "[Debug] sendMessage 1");
        Message msg = mHandler.obtainMessage();
        msg.what = msgType;
        msg.arg1 = code;
        msg.obj = (str == null) ? "" : str;
        mHandler.sendMessage(msg);
    }

    /**
     * Copies the fragments in arrival order into one array; totalFrameSize must equal the sum of
     * their lengths, which run keeps true by adding each fragment's length as it stores it.
     */
    private byte[] makeTotalFrame(ArrayList<byte[]> frameList, int totalFrameSize) {
        byte[] retFrame = new byte[totalFrameSize];
        int rawSize;
        int totalPosition = 0;
        for (Iterator<byte[]> iterator = frameList.iterator(); iterator.hasNext(); ) {
            byte[] rawData = iterator.next();
            rawSize = rawData.length;
            System.arraycopy(rawData, 0, retFrame, totalPosition, rawSize);
            totalPosition += rawSize;
        }
        return retFrame;
    }
}
