/*
 * Starts an RTSP session over a plain TCP transport: run builds a DvrRtspClient, registers this
 * object as its listener and issues DESCRIBE for the URI in the dvrviewer.rtsp.uri system
 * property, or the built-in default when that is unset. The class implements both the RTSP and RTP
 * listener interfaces, but every callback body is empty, so responses, descriptors, packets and
 * errors are received and dropped.
 */
package com.dallaria.stream;

import com.dallaria.stream.net.PlainTCP;
import com.dallaria.stream.rtp.RtpClient;
import com.dallaria.stream.rtp.RtpClientListener;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;
import com.dallaria.stream.rtsp.client.DvrRtspClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LiveReceiverNew implements RtpClientListener, RtspClientListener {
    private static final String TARGET_URI = "rtsp://192.168.120.205:5554/live";
    /** The setting (system property) that names the recorder; TARGET_URI when it is not set. */
    public static final String TARGET_URI_PROPERTY = "dvrviewer.rtsp.uri";
    private List<String> resourceList;
    private int port;

    public void run() {
        DvrRtspClient client = new DvrRtspClient();
        // Transport and listener are set before describe so the request goes through PlainTCP and
        // its callbacks reach this object.
        client.setTransport(new PlainTCP());
        client.setClientListener(this);

        try {
            // A malformed URI or a failed request is only printed; run carries on and still
            // initialises the fields below.
            client.describe(new URI(System.getProperty(TARGET_URI_PROPERTY, TARGET_URI)));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        resourceList = Collections.synchronizedList(new LinkedList<String>());
        port = 0;
    }

    @Override
    public void RTPPacketReceived(RtpClient client, byte[] header, int headerLength, byte[] frame, int frameLength, Object transportHandle, int loss) {
    }

    @Override
    public void generalError(RtspClient client, Throwable t) {
    }

    @Override
    public void mediaDescriptor(RtspClient client, String descriptor) {
    }

    @Override
    public void requestFailed(RtspClient client, Request request, Throwable t) {
    }

    @Override
    public void response(RtspClient client, Request request, Response response) {
    }

    @Override
    public void generalError(RtpClient client, Throwable t) {
    }
}
