/*
 * Builds the text of an RTSP request for the command held in the shared ITX state and sends it to
 * the server, through either a BufferedWriter or a SocketChannel. Both send methods first advance
 * the shared sequence counter, choose the live or playback path from ITX.play_mode, then add the
 * request line and headers. DESCRIBE and SETUP can add a Digest Authorization header built with
 * MD5_Hash from the ITX credentials and nonce. For PLAY, the query string comes from
 * getChannelMask and, in playback mode, from setPlaybackParam. Callers set ITX.command, and
 * ITX.RTSPid for session commands, before calling.
 */
package com.dallaria.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.utils.ByteUtils;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendRequestMsg {

	/**
	 * Only the BufferedWriter variant reports errors through this logger.
	 */
	static final Logger logger = LoggerFactory.getLogger(SendRequestMsg.class);

	/**
	 * Hashes the parts joined by ":" and returns lowercase hex, so {"a","b"} digests the bytes of
	 * "a:b". The bytes come from String.getBytes with the platform default charset. An empty array
	 * digests no input at all.
	 */
	public static String MD5_Hash(String s[]) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}
		// The separator goes before every part except the first, so n parts produce n-1 colons and
		// none trail the last part.
		for (int i = 0; i < s.length; i++) {
			if (i > 0)
				m.update(":".getBytes(), 0, 1);
			byte[] part = s[i].getBytes();
			m.update(part, 0, part.length);
		}
		// Signum 1 reads the digest as a positive number, so toString(16) gives no minus sign.
		// Leading zero bytes are lost, though: a digest starting with 0x0f gives only 31 digits,
		// and the loop below pads it back to 32.
		String hash = new BigInteger(1, m.digest()).toString(16);
		while (hash.length() < 32) {
			hash = "0" + hash;
		}
		return hash;
	}

	/**
	 * Returns 0 once the request has been written and flushed. Any exception, including a null
	 * ITX.command, is logged and turns into 2999. A command matching none of the branches sends an
	 * empty string.
	 */
	public static int send_RTSP_request(BufferedWriter RTSPBufferedWriter,
			String hostIp) {
		int ret = 0;
		StringBuffer sb = new StringBuffer();
		// The counter goes up before the request is built, so a failed or unmatched command still
		// uses up a sequence number. Every CSeq header below carries this incremented value.
		ITX.RTSPSeqNb++;
		int play_mode = ITX.play_mode;
		try {
			String mode;
			// Any play_mode other than 1 selects the playback path.
			if (play_mode == 1)
				mode = "live";
			else
				mode = "playback";
			if (ITX.command.equals("OPTIONS")) {
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ " " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			} else if (ITX.command.equals("DESCRIBE")) {
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ " " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Accept: application/sdp" + "\r\n");
				if (ITX.isRtspAuth) {
					// The Digest response is MD5(HA1:nonce:HA2), where HA1 =
					// MD5(user:realm:password) and HA2 = MD5(method:uri). The uri here is built
					// from the host and mode only.
					String[] elem = new String[3];
					elem[0] = ITX.userName;
					elem[1] = ITX.realm;
					elem[2] = ITX.userPass;
					String[] elem1 = new String[2];
					elem1[0] = "DESCRIBE";
					elem1[1] = "rtsp://" + hostIp + "/" + mode;
					String ha1 = MD5_Hash(elem);
					String ha2 = MD5_Hash(elem1);
					String[] elem2 = new String[3];
					elem2[0] = ha1;
					elem2[1] = ITX.nonce;
					elem2[2] = ha2;
					String response = MD5_Hash(elem2);
					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"" + "rtsp://" + hostIp + "/" + mode
							+ "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			} else if (ITX.command.equals("SETUP")) {
				// SETUP asks for track0 over interleaved TCP, so RTP (channel 0) and RTCP (channel
				// 1) come back on this same RTSP connection.
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ "/track0 " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				// for RTP/AVP/TCP
				sb.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play"
						+ "\r\n");
				if (ITX.isRtspAuth) {
					String[] elem = new String[3];
					elem[0] = ITX.userName;
					elem[1] = ITX.realm;
					elem[2] = ITX.userPass;
					String[] elem1 = new String[2];
					elem1[0] = "SETUP";
					elem1[1] = "rtsp://" + hostIp + "/" + mode;
					String ha1 = MD5_Hash(elem);
					String ha2 = MD5_Hash(elem1);
					String[] elem2 = new String[3];
					elem2[0] = ha1;
					elem2[1] = ITX.nonce;
					elem2[2] = ha2;
					String response = MD5_Hash(elem2);
					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"" + "rtsp://" + hostIp + "/" + mode
							+ "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			} else if (ITX.command.equals("PLAY")) {
				// Live PLAY sends only the channel mask. The playback branch also adds start time,
				// end time, direction and speed.
				if (ITX.play_mode == 1)
					sb.append(ITX.command
							+ " "
							+ "rtsp://"
							+ hostIp
							+ "/"
							+ mode
							+ "/?Live_video_channel_mask="
							+ getChannelMask()
							+ "&Live_audio_channel_mask=0x00000000&Live_stream_index=2&Iframe_only=0"
							+ " " + "RTSP/1.0" + "\r\n");
				else {
					// setPlaybackParam fills this array in place, in the order start, end,
					// direction, speed.
					final String pb[] = new String[4];
					setPlaybackParam(pb);
					Log.i(SendRequestMsg.class.getSimpleName(), "PLAYBACK : " + pb[0] + "  " + pb[1] + "  " + pb[2] + "  " + pb[3]);
					sb.append(ITX.command
							+ " "
							+ "rtsp://"
							+ hostIp
							+ "/"
							+ mode
							+ "?Pb_video_channel_mask="
							+ getChannelMask()
							+ "&Pb_audio_channel_mask=0x00000000&Live_stream_index=2&Iframe_only=0"
							+ "&Pb_start_time="
							+ pb[0]
							+ "&Pb_end_time="
							+ pb[1]
							+ "&Pb_direction="
							+ pb[2]
							+ "&Pb_speed="
							+ pb[3] + "/ " + "RTSP/1.0" + "\r\n");
				}
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session:" + ITX.RTSPid + "\r\n");
				// npt=0.000- asks for play from the start of the range with an open end.
				sb.append("Range: npt=0.000-" + "\r\n");
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			}
			else if (ITX.command.equals("TEARDOWN") || ITX.command.equals("PAUSE")) {
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ "/ " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			}
			else if (ITX.command.equals("GET_PARAMETER")) {
				// GET_PARAMETER sends empty time_zone and dst_onoff headers and no User-Agent.
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ " " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("time_zone: " + "\r\n");
				sb.append("dst_onoff: " + "\r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("\r\n");
			}
			Log.i(SendRequestMsg.class.getSimpleName(), "SEND : "
					+ sb.toString());
			// Without the flush the request could stay in the writer's buffer and the server would
			// never see it.
			RTSPBufferedWriter.write(sb.toString());
			RTSPBufferedWriter.flush();
		} catch (Exception ex) {
			ret = 2999;
			logger.error(ex.toString());
		}
		return ret;
	}

	
	/**
	 * Builds the same messages as the writer variant and sends their default-charset bytes with a
	 * single channel.write call. It returns 0, or 2999 if an exception is caught. Nothing is
	 * logged on failure.
	 */
	public static int send_RTSP_request(SocketChannel channel, String hostIp) {
		int ret = 0;
		StringBuffer sb = new StringBuffer();
		ITX.RTSPSeqNb++;
		int play_mode = ITX.play_mode;
		try {
			String mode;
			if (play_mode == 1)
				mode = "live";
			else
				mode = "playback";
			if (ITX.command.equals("OPTIONS")) {
				sb.append(ITX.command + " rtsp://" + hostIp + "/" + mode
						+ " " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			} else if (ITX.command.equals("DESCRIBE")) {
				sb.append(ITX.command + " rtsp://" + hostIp + "/" + mode
						+ " " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Accept: application/sdp" + "\r\n");
				if (ITX.isRtspAuth) {
					String[] elem = new String[3];
					elem[0] = ITX.userName;
					elem[1] = ITX.realm;
					elem[2] = ITX.userPass;
					String[] elem1 = new String[2];
					elem1[0] = "DESCRIBE";
					elem1[1] = "rtsp://" + hostIp + "/" + mode;
					String ha1 = MD5_Hash(elem);
					String ha2 = MD5_Hash(elem1);
					String[] elem2 = new String[3];
					elem2[0] = ha1;
					elem2[1] = ITX.nonce;
					elem2[2] = ha2;
					String response = MD5_Hash(elem2);
					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"" + "rtsp://" + hostIp + "/" + mode
							+ "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			} else if (ITX.command.equals("SETUP")) {
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ "/track0 " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				// for RTP/AVP/TCP
				sb.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play"
						+ "\r\n");
				if (ITX.isRtspAuth) {
					String[] elem = new String[3];
					elem[0] = ITX.userName;
					elem[1] = ITX.realm;
					elem[2] = ITX.userPass;
					String[] elem1 = new String[2];
					elem1[0] = "SETUP";
					elem1[1] = "rtsp://" + hostIp + "/" + mode;
					String ha1 = MD5_Hash(elem);
					String ha2 = MD5_Hash(elem1);
					String[] elem2 = new String[3];
					elem2[0] = ha1;
					elem2[1] = ITX.nonce;
					elem2[2] = ha2;
					String response = MD5_Hash(elem2);
					sb.append("Authorization: Digest username=\""
							+ ITX.userName + "\", ");
					sb.append("realm=\"" + ITX.realm + "\", ");
					sb.append("nonce=\"" + ITX.nonce + "\", ");
					sb.append("uri=\"" + "rtsp://" + hostIp + "/" + mode
							+ "\", ");
					sb.append("response=\"" + response + "\" ");
					sb.append("\r\n");
				}
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			} else if (ITX.command.equals("PLAY")) {
				if (ITX.play_mode == 1)
					sb.append(ITX.command
							+ " "
							+ "rtsp://"
							+ hostIp
							+ "/"
							+ mode
							+ "/?Live_video_channel_mask="
							+ getChannelMask()
							+ "&Live_audio_channel_mask=0x00000000&Live_stream_index=2&Iframe_only=0"
							+ " " + "RTSP/1.0" + "\r\n");
				else {
					final String pb[] = new String[4];
					setPlaybackParam(pb);
					Log.i(SendRequestMsg.class.getSimpleName(), "PLAYBACK : " + pb[0] + "  " + pb[1] + "  " + pb[2] + "  " + pb[3]);
					sb.append(ITX.command
							+ " "
							+ "rtsp://"
							+ hostIp
							+ "/"
							+ mode
							+ "?Pb_video_channel_mask="
							+ getChannelMask()
							+ "&Pb_audio_channel_mask=0x00000000&Live_stream_index=2&Iframe_only=0"
							+ "&Pb_start_time="
							+ pb[0]
							+ "&Pb_end_time="
							+ pb[1]
							+ "&Pb_direction="
							+ pb[2]
							+ "&Pb_speed="
							+ pb[3] + "/ " + "RTSP/1.0" + "\r\n");
				}
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session:" + ITX.RTSPid + "\r\n");
				sb.append("Range: npt=0.000-" + "\r\n");
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			}
			else if (ITX.command.equals("TEARDOWN") || ITX.command.equals("PAUSE")) {
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ "/ " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("User-Agent: Acme Viewer " + "\r\n");
				sb.append("\r\n");
			}
			else if (ITX.command.equals("GET_PARAMETER")) {
				sb.append(ITX.command + " " + "rtsp://" + hostIp + "/" + mode
						+ " " + "RTSP/1.0" + "\r\n");
				sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				sb.append("time_zone: " + "\r\n");
				sb.append("dst_onoff: " + "\r\n");
				sb.append("Session: " + ITX.RTSPid + "\r\n");
				sb.append("\r\n");
			}
			Log.i(SendRequestMsg.class.getSimpleName(), "SEND : " + sb.toString());
			ByteBuffer bb = ByteBuffer.wrap(sb.toString().getBytes());
			channel.write(bb);
		} catch (Exception ex) {
			ret = 2999;
			ex.getStackTrace();
		}
		return ret;
	}
	/*
	 * PlayBack or Live playing Mask
	 */
	private static String getChannelMask() {
		// Marks channel k (0-based) when current_view_channel-1 <= k <=
		// current_view_channel+current_view_cnt-2. That window covers current_view_cnt channels,
		// starting at the 1-based current_view_channel. The first loop covers k = 15-i = 8..15,
		// placed at bit k-8. The second covers k = 0..7, placed at bit k. For example, channel 1
		// with count 4 selects k = 0..3. The first byte is then 0, the second is 15, and the
		// result is "0x0000" followed by the hex of 0 and then of 15.
		String channel_mask = "0x0000";
		int maskByte = 0, i;
		for (i = 7; i >= 0; i--) {
			if (15 - i >= ITX.current_view_channel -1 && 15 - i <= ITX.current_view_channel
					+ ITX.current_view_cnt -2) {
				// Math.pow returns a double, but powers 2^0 through 2^7 convert to int exactly, so
				// the sum stays within 0..255.
				maskByte = maskByte + (int) Math.pow(2, 7 - i);
			}
		}
		// maskByte is at most 255, and the cast keeps exactly those 8 bits.
		channel_mask += ByteUtils.toHexString((byte) maskByte);
		// The reset is needed, or the second byte would pile its bits on top of the first.
		maskByte = 0;
		for (i = 15; i >= 8; i--) {
			if (15 - i >= ITX.current_view_channel - 1 && 15 - i <= ITX.current_view_channel
					+ ITX.current_view_cnt -2) {
				maskByte = maskByte + (int) Math.pow(2, 15 - i);
			}
		}
		// The second appended byte holds channels 0..7, so the lowest channels come last in the
		// mask string.
		channel_mask += ByteUtils.toHexString((byte) maskByte);
		return channel_mask;
	}

	/*
	 * PlayBack Parameter
	 */
	private static void setPlaybackParam(final String[] ret) {
		// Forward play puts start_time in the start slot with end 0. Backward play moves
		// start_time to the end slot and sets start to 0. Either way, all four slots are
		// overwritten.
		if (ITX.direction) {
			ret[0] = Long.toString(ITX.start_time);
			ret[1] = "0";
			ret[2] = "Forward";
		} else {
			ret[1] = Long.toString(ITX.start_time);
			ret[0] = "0";
			ret[2] = "Backward";
		}
		// The speed is sent as a plain decimal integer, such as "2" for ITX.speed = 2.
		ret[3] = Integer.toString(ITX.speed);
	}

}
