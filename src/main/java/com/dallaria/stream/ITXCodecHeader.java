/*
 * Decodes the fixed 24-byte header in front of each video payload, either from a byte array at
 * fixed offsets or by reading a ByteBuffer in sequence. Both factory methods fill the same fields
 * in the same order: channel, codec, a byte split into flags and a recording reason, version, a
 * 4-byte frame size, frame type, sub-second, a resolution code, frame rate and three 4-byte
 * counters. Each parser also looks the resolution code up in its own copy of a table that sets
 * width and height. The getters, printHeader and toString then expose the decoded values, and only
 * the byte-array path also keeps the raw 4-byte groups.
 */
package com.dallaria.stream;

import com.dallaria.utils.ByteUtils;

import java.nio.ByteBuffer;

public class ITXCodecHeader
{
    /**
     * Byte 0 of the header, kept as a signed byte, so ids above 127 read back as negative numbers.
     */
    private byte channelId;
    private byte codecType;
    /**
     * Low two bits of byte 2; the other six bits go to rec_reason.
     */
    private byte flags;
    /**
     * Upper six bits of byte 2, left in place rather than shifted down: byte 0x0D gives flags 1
     * and rec_reason 0x0C.
     */
    private byte rec_reason;
    private byte version;
    /**
     * Raw bytes 4 to 7; only the byte-array parser replaces this array, so after the ByteBuffer
     * parser it remains the initial array from this declaration.
     */
    private byte[] frame_Size = new byte[4];
    /**
     * Bytes 4 to 7 as an int, decoded by ByteUtils.toLInt in the byte-array path and by
     * ByteBuffer.getInt in the other.
     */
    private int frameSize;
    private byte frameType;
    private byte subSec;
    /**
     * Code from byte 10; both parsers derive width and height from it through the same table.
     */
    private byte resolution;
    private byte frameRate;
    private byte[] time_Stamp = new byte[4];
    private long timeStamp;
    private byte[] gt_buffer = new byte[4];
    private long gtBuffer;
    private byte[] reserved = new byte[4];
    private long reser;

    /**
     * Width and height stay 0 when the resolution code matches no case in the parser's table.
     */
    private int width;
    private int height;

    /**
     * Reads the header from offsets 0 to 23 of buf, so buf must hold at least 24 bytes or an
     * ArrayIndexOutOfBoundsException is thrown; any bytes after offset 23 are ignored.
     */
    public static ITXCodecHeader getITXHeader(byte[] buf)
    {
        // Each 4-byte group below is copied into a freshly allocated array, so the stored
        // frame_Size, time_Stamp, gt_buffer and reserved arrays never share storage.
        byte byte4[] = new byte[4];
        ITXCodecHeader header = new ITXCodecHeader();

        header.channelId   = buf[0];
        header.codecType   = buf[1];
        // Splits byte 2: mask 0x3 keeps bits 0 and 1, mask 0xFC keeps bits 2 to 7.
        header.flags       = (byte) (buf[2] & 0x3);
        header.rec_reason  = (byte) (buf[2] & 0xFC);
        header.version     = buf[3];

        System.arraycopy(buf, 4, byte4, 0, byte4.length);
        header.frame_Size = byte4;

        // The frame size comes from the copied group, so its byte order is whatever
        // ByteUtils.toLInt applies.
        header.frameSize = ByteUtils.toLInt(byte4, 0);

        header.frameType   = buf[8];
        header.subSec      = buf[9];
        header.resolution  = buf[10];

        // The code is read unsigned because codes above 127 exist: byte 0x8D is -115 as a Java
        // byte but 141 here, which selects 1920x1080. A code with no case leaves width and height
        // at 0.
        switch(ByteUtils.unsignedByte(buf[10]))
        {
            case 1:
                header.width = 352;
                header.height = 240;
                break;
            case 2:
                header.width = 704;
                header.height = 240;
                break;
            case 4:
                header.width = 704;
                header.height = 480;
                break;
            case 17:
                header.width = 352;
                header.height = 288;
                break;
            case 18:
                header.width = 704;
                header.height = 288;
                break;
            case 20:
                header.width = 704;
                header.height = 576;
                break;
            case 65:
                header.width = 480;
                header.height = 240;
                break;
            case 66:
                header.width = 960;
                header.height = 240;
                break;
            case 68:
                header.width = 960;
                header.height = 480;
                break;
            case 81:
                header.width = 480;
                header.height = 288;
                break;
            case 82:
                header.width = 960;
                header.height = 288;
                break;
            case 84:
                header.width = 960;
                header.height = 576;
                break;
            case 132:
                header.width = 704;
                header.height = 480;
                break;
            case 133:
                header.width = 640;
                header.height = 480;
                break;
            case 134:
                header.width = 720;
                header.height = 480;
                break;
            case 135:
                header.width = 720;
                header.height = 576;
                break;
            case 136:
                header.width = 800;
                header.height = 600;
                break;
            case 137:
                header.width = 1024;
                header.height = 768;
                break;
            case 138:
                header.width = 1280;
                header.height = 1024;
                break;
            case 139:
                header.width = 1600;
                header.height = 1200;
                break;
            case 140:
                header.width = 1280;
                header.height = 720;
                break;
            case 141:
                header.width = 1920;
                header.height = 1080;
                break;
            case 142: // 640x352 : PAL D1
                header.width = 640;
                header.height = 352;
                break;
            case 143: //640x360 : MEGA HD
                header.width = 640;
                header.height = 360;
                break;
            case 148: //704x576 : PAL D1
                header.width = 704;
                header.height = 576;
                break;
            case 160: //640x400 : WXGA
                header.width = 640;
                header.height = 400;
                break;
            case 161: //800x450 : HD+
                header.width = 800;
                header.height = 450;
                break;
            case 162: //1440x900 : WXGA+
                header.width = 1440;
                header.height = 900;
                break;
            case 163: //320x180 : QHD
                header.width = 320;
                header.height = 180;
                break;
            case 196: // 960x480 1/2D1
                header.width = 960;
                header.height = 480;
                break;
            case 212: // 960x576 1/2D1
                header.width = 960;
                header.height = 576;
                break;
        }

        header.frameRate   = buf[11];

        // A new array is needed here; refilling byte4 would make frame_Size alias the timestamp
        // bytes.
        byte4 = new byte[4];
        System.arraycopy(buf, 12, byte4, 0, byte4.length);
        header.time_Stamp = byte4;

        header.timeStamp = ByteUtils.toLLong(byte4, 0);

        byte4 = new byte[4];
        System.arraycopy(buf, 16, byte4, 0, byte4.length);
        header.gt_buffer = byte4;

        header.gtBuffer = ByteUtils.toLLong(byte4, 0);

        byte4 = new byte[4];
        System.arraycopy(buf, 20, byte4, 0, byte4.length);
        header.reserved = byte4;

        header.reser = ByteUtils.toLLong(byte4, 0);

        return header;
    }

    /**
     * Reads the same layout in sequence, consuming exactly 24 bytes from the buffer's current
     * position and throwing BufferUnderflowException if fewer remain. Multi-byte fields follow the
     * buffer's byte order, which is big-endian unless the caller changed it. The raw byte-array
     * fields are not filled here.
     */
    public static ITXCodecHeader getITXHeader(ByteBuffer buf)
    {
        ITXCodecHeader icodec = new ITXCodecHeader();

        byte nTemp = 0;

        icodec.channelId = buf.get();
        icodec.codecType = buf.get();
        // Byte 2 is read once and split into the two fields below, with the same masks as the
        // byte-array parser.
        nTemp = buf.get();
        icodec.flags = (byte) (nTemp & 0x3);
        icodec.rec_reason = (byte) (nTemp & 0xFC);
        icodec.version = buf.get();
        icodec.frameSize = buf.getInt();
        icodec.frameType = buf.get();
        icodec.subSec = buf.get();
        icodec.resolution = buf.get();
        // Same table as the byte-array parser; a new resolution code has to be added to both
        // switches to be decoded by both paths.
        switch(ByteUtils.unsignedByte(icodec.resolution))
        {
            case 1: // 352x240 : CIF
                icodec.width = 352;
                icodec.height = 240;
                break;
            case 2: // 704x240 : HD1D / 2Field
                icodec.width = 704;
                icodec.height = 240;
                break;
            case 4: // 704x480 : D1
                icodec.width = 704;
                icodec.height = 480;
                break;
            case 17: // 352x288 : CIF
                icodec.width = 352;
                icodec.height = 288;
                break;
            case 18: // 704x288 : HD1Halffield
                icodec.width = 704;
                icodec.height = 288;
                break;
            case 20: // 704x576 : D1
                icodec.width = 704;
                icodec.height = 576;
                break;
            case 65: // 480x240
                icodec.width = 480;
                icodec.height = 240;
                break;
            case 66: // 960x240
                icodec.width = 960;
                icodec.height = 240;
                break;
            case 68: // 960x480
                icodec.width = 960;
                icodec.height = 480;
                break;
            case 81: // 480x288
                icodec.width = 480;
                icodec.height = 288;
                break;
            case 82: // 960x288
                icodec.width = 960;
                icodec.height = 288;
                break;
            case 84: // 960x576
                icodec.width = 960;
                icodec.height = 576;
                break;
            case 132: // 704x480 : NTSC 4CIF
                icodec.width = 704;
                icodec.height = 480;
                break;
            case 133: // 640x480 : VGA
                icodec.width = 640;
                icodec.height = 480;
                break;
            case 134: // 720x480 : 960H
                icodec.width = 720;
                icodec.height = 480;
                break;
            case 135: // 720x576 : 960H
                icodec.width = 720;
                icodec.height = 576;
                break;
            case 136: // 800x600 : SVGA
                icodec.width = 800;
                icodec.height = 600;
                break;
            case 137: // 1024x768 : XGA
                icodec.width = 1024;
                icodec.height = 768;
                break;
            case 138: // 1280x1024 : SXGA
                icodec.width = 1280;
                icodec.height = 1024;
                break;
            case 139: // UXGA
                icodec.width = 1600;
                icodec.height = 1200;
                break;
            case 140: // 1280x720 : HD
                icodec.width = 1280;
                icodec.height = 720;
                break;
            case 141: // 1920x1080 : HD
                icodec.width = 1920;
                icodec.height = 1080;
                break;
            case 142: // 640x352 : PAL D1
                icodec.width = 640;
                icodec.height = 352;
                break;
            case 143: // 640x360 : MEGA HD
                icodec.width = 640;
                icodec.height = 360;
                break;
            case 148: // 704x576 : PAL D1
                icodec.width = 704;
                icodec.height = 576;
                break;
            case 160: // 640x400 : WXGA
                icodec.width = 640;
                icodec.height = 400;
                break;
            case 161: // 800x450 : HD+
                icodec.width = 800;
                icodec.height = 450;
                break;
            case 162: // 1440x900 : WXGA+
                icodec.width = 1440;
                icodec.height = 900;
                break;
            case 163: // 320x180 : QHD
                icodec.width = 320;
                icodec.height = 180;
                break;
            case 196: // 960x480 1/2D1
                icodec.width = 960;
                icodec.height = 480;
                break;
            case 212: // 960x576 1/2D1
                icodec.width = 960;
                icodec.height = 576;
                break;
        }
        icodec.frameRate = buf.get();

        // getInt is signed; masking with 0xFFFFFFFFL widens it as unsigned, so bytes FF FF FF FF
        // give 4294967295 rather than -1.
        icodec.timeStamp = buf.getInt() & 0xFFFFFFFFL;
        icodec.gtBuffer = buf.getInt() & 0xFFFFFFFFL;
        icodec.reser = buf.getInt() & 0xFFFFFFFFL;

        return icodec;
    }

    public byte getChannelId()
    {
        return channelId;
    }

    public byte getCodecType()
    {
        return codecType;
    }

    public byte getFlags()
    {
        return flags;
    }

    public byte getVersion()
    {
        return version;
    }

    /**
     * Returns the internal array itself, so a caller that changes it alters this header; the same
     * holds for the other byte-array getters.
     */
    public byte[] getFrame_Size()
    {
        return frame_Size;
    }

    public int getFrameSize()
    {
        return frameSize;
    }

    public byte getFrameType()
    {
        return frameType;
    }

    public byte getSubSec()
    {
        return subSec;
    }

    public byte getResolution()
    {
        return resolution;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public byte getFrameRate()
    {
        return frameRate;
    }

    public byte[] getTime_Stamp()
    {
        return time_Stamp;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public byte[] getGt_buffer()
    {
        return gt_buffer;
    }

    public byte[] getReserved()
    {
        return reserved;
    }

    /**
     * Changes only the long value shown by printHeader and toString; the raw gt_buffer bytes keep
     * what the parser stored, and setReser likewise leaves the reserved bytes alone.
     */
    public void setGtBuffer(long gtBuffer)
    {
        this.gtBuffer = gtBuffer;
    }

    public void setReser(long reser)
    {
        this.reser = reser;
    }

    /**
     * Prints the same labels as toString, except that the resolution code appears as a signed
     * decimal byte: code 141 shows as -115 here but as 0x8d in toString.
     */
    public void printHeader()
    {
        System.out.println("=============VFrame Header===============================");
        System.out.println("chanel Id :" + channelId);
        // Each label is a two-way choice: codec 0 is iCODEC and anything else NONE; flags 1 is "do
        // not Show" and every other value, including 0, 2 and 3, "start of recblock"; frame type 0
        // is P-frame and any other value, such as 5, I-frame.
        System.out.println("codec type :" + (codecType == 0 ? "iCODEC" : "NONE"));
        System.out.println("flags :" + (flags == 1 ? "do not Show" : "start of recblock"));
        System.out.println("header version : " + version);
        System.out.println("frame size : " + frameSize);
        System.out.println("fram type : " + (frameType == 0 ? "P-frame" : "I-frame"));
        System.out.println("subsec : " + subSec);
        System.out.println("resolution : " + resolution + " width : " + width + " height : " + height);
        System.out.println("frame rate : " + frameRate);
        System.out.println("timestame : " + timeStamp);
        System.out.println("gst_buffer : " + gtBuffer);
        System.out.println("reserved : " + reser);
        System.out.println("===========================================================");
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("=============VFrame Header===============================");
        sb.append("\n");
        sb.append("chanel Id :" + channelId);
        sb.append("\n");
        sb.append("codec type :" + (codecType == 0 ? "iCODEC" : "NONE"));
        sb.append("\n");
        sb.append("flags :" + (flags == 1 ? "do not Show" : "start of recblock"));
        sb.append("\n");
        sb.append("header version : " + version);
        sb.append("\n");
        sb.append("frame size : " + frameSize);
        sb.append("\n");
        sb.append("fram type : " + (frameType == 0 ? "P-frame" : "I-frame"));
        sb.append("\n");
        sb.append("subsec : " + subSec);
        sb.append("\n");
        sb.append("resolution : 0x" + Integer.toHexString(ByteUtils.unsignedByte(resolution)) +  " width : " + width + " height : " + height);
        sb.append("\n");
        sb.append("frame rate : " + frameRate);
        sb.append("\n");
        sb.append("timestame : " + timeStamp);
        sb.append("\n");
        sb.append("gst_buffer : " + gtBuffer);
        sb.append("\n");
        sb.append("reserved : " + reser);
        sb.append("\n");
        sb.append("===========================================================");
        sb.append("\n");

        return sb.toString();
    }
}
