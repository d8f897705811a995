/*
 * Decodes pen packets into dot records: split reads byte 0 as a message type, updates coordinate,
 * page-address and time fields that persist between calls, and when a packet is judged valid packs
 * one 21-byte record and passes it to penStrokeDot. A 0xfe subtype 1 packet sets the base position
 * and page address, and a 0xfe subtype 2 packet starts a stroke with a time stamp. 0xfc packets
 * then give signed offsets from that base plus time steps, so they rely on the earlier 0xfe
 * packets. The method is synchronized because all of this state lives in shared fields.
 */
package com.midera.tqlpencomm;
import android.util.Log;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.util.BLEByteUtil;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pen Comm Agent
 */
public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

    /**
     * Taken from the high nibble of byte 1 in 0xfe subtype 1 packets; within split it is only
     * logged, and the record's colour byte comes from lpPenTipColor instead.
     */
    private int color;
    /**
     * Base integer X from the last 0xfe subtype 1 packet; 0xfc offsets are always applied to this
     * base, not added onto each other.
     */
    private int gAbsX;
    /**
     * Current integer X that goes into the record: the base itself after a 0xfe packet, or the
     * base plus or minus an offset after a 0xfc packet.
     */
    private int gAbsXM;
    private int gAbsY;
    private int gAbsYM;
    /**
     * Fraction of X in 1/128 units (0..127), added to the integer part as gAbsfx / 128.0f.
     */
    private int gAbsfx;
    /**
     * Fraction of Y in 1/128 units; a 0xfe subtype 1 packet fills only its top two bits, and
     * subtype 2 adds the low five.
     */
    private int gAbsfy;
    private int gBID;
    private float gMUpX;
    private float gMUpY;
    private int gOID;
    private int gPID;
    private int gSID;
    /**
     * gx1/gy1 hold the previous point and gx2/gy2 the latest one; the pen-up extrapolation uses
     * both pairs.
     */
    private float gx1;
    private float gx2;
    private float gx3;
    private int gxBID;
    private int gxOID;
    private int gxPID;
    private int gxSID;
    private float gy1;
    private float gy2;
    private float gy3;
    private int gyBID;
    private int gyOID;
    private int gyPID;
    private int gySID;
    private SimpleDateFormat format;
    /**
     * Set once a stroke has reported "Pen Up", so later zero-force 0x60 and 0xb0 packets do not
     * report it again; a pen-down packet clears it.
     */
    private boolean gbPenUpGot;
    /**
     * Counts zero-force points since pen down; the 0xb0 path extrapolates a pen-up point only when
     * this equals 2.
     */
    private int gPenUpPtNo;
    /**
     * Reused output buffer, rewritten for every emitted dot; indexes 0..20 are written, so it must
     * hold at least 21 bytes.
     */
    private byte[] g_CompressData;
    private long systemTime;
    private long lastUpTime;
    private boolean bOID4;
    private long firstTRCdiffTime;
    /**
     * Set from bit 0x08 of byte 2 in the 0xa0 packet forms; split itself does not read it.
     */
    boolean bIsInvalid;

    /**
     * Dot message analysis
     */
    private synchronized void split(byte[] lpData, boolean bCompat) {

        Log.i("PenCommAgent", "split: " + BLEByteUtil.bytesToHexString(lpData));

        boolean bValidate = false;
        short nForce = 0;
        short nPressure = 0;
        byte lpPenTipColor = 0;
        String status = "";
        // Any type other than 0xfe or 0xfc leaves bValidate false, so nothing is emitted; the
        // branches that are handled read up to lpData[9], so those packets need at least 10 bytes.
        int lpMessageType = lpData[0] & 0xff;
        if (lpMessageType == 0xfe) // Coordinates and System Time Information Message (System Time Offset + Absolute Coordinates)
        {
            int lpSubType = lpData[1] & 0x0f;
            if (lpSubType == 0x01) {
                color = (lpData[1] & 0xf0) >> 4;
                Log.i("PenCommAgent", "lpDcata[1]=" + (int) lpData[1] + ",color=" + color);
                if ((lpData[2] & 0xf0) == 0x60) {
                    bOID4 = false;
                    // X takes 14 bits: the low 6 bits of byte 4 shifted up, plus byte 5. For
                    // example, bytes 0x12 and 0x34 give 0x1234 = 4660.
                    gAbsX = ((lpData[4] & 0x3f) << 8) + (lpData[5] & 0xFF);
                    gAbsfx = (lpData[6] & 0xFE) >> 1;
                    // Y takes byte 8 shifted left by 6, plus the top 6 bits of byte 9; the low 2
                    // bits of byte 9 start the Y fraction.
                    gAbsY = ((lpData[8] & 0xff) << 6) + ((lpData[9] & 0xFC) >> 2);
                    gAbsfy = (lpData[9] & 0x03) << 5;

                    gAbsXM = gAbsX;
                    gAbsYM = gAbsY;
                    // A position packet alone is never emitted; it waits for the subtype 2 packet
                    // that carries force and time.
                    bValidate = false;
                } else if ((lpData[2] & 0xf0) == 0x40) {
                    bOID4 = false;
                    bValidate = true;
                } else if ((lpData[2] & 0xf0) == 0x80) {
                    bOID4 = true;
                    bValidate = true;
                } else if ((lpData[2] & 0xf0) == 0xa0) {
                    bOID4 = true;
                    if ((lpData[2] & 0x08) == 0x08) {
                        bIsInvalid = true;
                    } else {
                        bIsInvalid = false;
                    }

                    gxSID = (lpData[3] & 0x40) >> 6;
                    gySID = (lpData[6] & 0x01);

                    gxOID = (lpData[3] & 0x3C) >> 2;
                    gyOID = (lpData[7] & 0xF0) >> 4;

                    // Four-bit halves combine into 0..255. For example, gyOID 3 and gxOID 5 give
                    // 53.
                    gOID = gyOID * 16 + gxOID;
                    gSID = gySID * 2 + gxSID;

                    // The SID picks the bit layout: SID 0 to 2 use 5+5 bits of BID and a 9-bit
                    // coordinate, while SID 3 uses 2+2 bits of BID and a 12-bit coordinate.
                    if (gSID == 0 || gSID == 1 || gSID == 2) {
                        gxBID = ((lpData[3] & 0x03) << 3) + ((lpData[4] & 0xE0) >> 5);
                        gyBID = ((lpData[7] & 0x0F) << 1) + ((lpData[8] & 0x80) >> 7);
                        gxPID = (lpData[4] & 0x1E) >> 1;
                        gyPID = (lpData[8] & 0x78) >> 3;
                        gBID = gyBID * 32 + gxBID;
                        gPID = gyPID * 16 + gxPID;

                        gAbsX = ((lpData[4] & 0x01) << 8) + (lpData[5] & 0xFF);
                        gAbsY = ((lpData[8] & 0x07) << 6) + ((lpData[9] & 0xFC) >> 2);

                    } else if (gSID == 3) {
                        gxBID = (lpData[3] & 0x03);
                        gyBID = (lpData[7] & 0x0C) >> 2;
                        gxPID = (lpData[4] & 0xF0) >> 4;
                        gyPID = ((lpData[7] & 0x03) << 2) + ((lpData[8] & 0xC0) >> 6);
                        gBID = gyBID * 4 + gxBID;
                        gPID = gyPID * 16 + gxPID;

                        gAbsX = ((lpData[4] & 0x0f) << 8) + (lpData[5] & 0xFF);
                        gAbsY = ((lpData[8] & 0x3f) << 6) + ((lpData[9] & 0xFC) >> 2);
                    }
                    gAbsfx = (lpData[6] & 0xFE) >> 1;
                    gAbsfy = (lpData[9] & 0x03) << 5;

                    gAbsXM = gAbsX;
                    gAbsYM = gAbsY;
                    bValidate = false;
                } else {
                    bValidate = true;
                }
            } else if (lpSubType == 0x02) {
                // Adds bits 7..3 of byte 2 (0..31) to the two high bits set earlier, which
                // completes the 7-bit fraction. For example, 64 + (0x28 >> 3) = 69.
                gAbsfy += (lpData[2] & 0xF8) >> 3;
                nPressure = (short) (((lpData[2] & 0x07) << 6) + ((lpData[3] & 0xFC) >> 2));
                nForce = (short) (((lpData[3] & 0x03) << 8) + (lpData[4] & 0xFF));
                lpPenTipColor = lpData[5];
                gbPenUpGot = false;
                gPenUpPtNo = 0;

                // In compat mode the time is the local clock minus a fixed reference instant
                // parsed with format; if the parse fails, systemTime keeps the current clock
                // value.
                if (bCompat) {
                    try {
                        systemTime = System.currentTimeMillis();
                        Date date = format.parse("2010-01-01 00:00:00");
                        systemTime -= date.getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Bytes 6..9 form a little-endian 32-bit count of seconds. For example, 10 00
                    // 00 00 gives 16, which becomes 16000 ms plus firstTRCdiffTime.
                    systemTime = ((lpData[6] & 0xff) + ((lpData[7] << 8) & 0xff00) + ((lpData[8] << 16) & 0xff0000) + ((lpData[9] << 24) & 0xff000000));
                    systemTime = systemTime * 1000 + firstTRCdiffTime;
                    // Keeps a new stroke at least 8 ms after the last time seen from a 0xfc
                    // packet, so stroke times never go backwards.
                    if (systemTime <= lastUpTime) {
                        systemTime = lastUpTime + 8;
                    }
                }
                status = "Pen Down";
                bValidate = true;
            }
        } else if (lpMessageType == 0xfc) // System Time Offset + Coordinate Decremental Value Information Message
        {
            bValidate = true;
            // The cast keeps the sign, so 0xF0 steps time back by 16 ms and 0x10 forward by 16 ms.
            byte nDiffTime = (byte) (lpData[1] & 0xff);
            systemTime += nDiffTime;
            if (!bCompat) {
                // Records the latest stroke time, which the next pen-down packet is compared
                // against.
                lastUpTime = systemTime;
            }

            if ((lpData[2] & 0xf0) == 0x60) {
                bOID4 = false;
                // Bit 0x04 is the sign, and the magnitude is 8 bits: the low 2 bits of byte 2 and
                // the top 6 of byte 3. For example, byte 2 0x65 and byte 3 0x08 give 64 + 2 = 66,
                // so gAbsXM = gAbsX + 66.
                if ((lpData[2] & 0x04) == 0x04) {
                    gAbsXM = gAbsX + ((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2);
                } else if ((lpData[2] & 0x04) == 0x00) {
                    gAbsXM = gAbsX - (((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2));
                }

                gAbsfx = ((lpData[3] & 0x03) << 5) + ((lpData[4] & 0xF8) >> 3);
                if ((lpData[4] & 0x04) == 0x04) {
                    gAbsYM = gAbsY + ((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2);
                } else if ((lpData[4] & 0x04) == 0x00) {
                    gAbsYM = gAbsY - (((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2));
                }
                gAbsfy = ((lpData[5] & 0x03) << 5) + ((lpData[6] & 0xF8) >> 3);

                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));
                lpPenTipColor = lpData[9];

                // Only the first zero-force point is reported as "Pen Up"; later ones keep an
                // empty status, so no point field changes, though the record is still sent because
                // bValidate is already true.
                if (nForce == 0 && !gbPenUpGot) {
                    gbPenUpGot = true;
                    status = "Pen Up";
                } else if (nForce != 0) {
                    status = "Pen Move";
                }
            } else if ((lpData[2] & 0xf0) == 0x70) {
                bOID4 = false;
                lpPenTipColor = lpData[9];
                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));
            } else if ((lpData[2] & 0xf0) == 0x40) {
                bOID4 = false;
            } else if ((lpData[2] & 0xf0) == 0x80) {
                bOID4 = true;
            } else if ((lpData[2] & 0xf0) == 0xa0) {
                bOID4 = true;
                if ((lpData[2] & 0x08) == 0x08) {
                    bIsInvalid = true;
                } else {
                    bIsInvalid = false;
                }

                if ((lpData[2] & 0x04) == 0x04) {
                    gAbsXM = gAbsX + ((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2);
                } else if ((lpData[2] & 0x04) == 0x00) {
                    gAbsXM = gAbsX - (((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2));
                }
                gAbsfx = ((lpData[3] & 0x03) << 5) + ((lpData[4] & 0xF8) >> 3);
                if ((lpData[4] & 0x04) == 0x04) {
                    gAbsYM = gAbsY + ((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2);
                } else if ((lpData[4] & 0x04) == 0x00) {
                    gAbsYM = gAbsY - (((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2));
                }
                gAbsfy = ((lpData[5] & 0x03) << 5) + ((lpData[6] & 0xF8) >> 3);

                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));
                lpPenTipColor = lpData[9];

                Log.i("PenCommAgent", "-------1111 bValidate-------true=====Force=====" + nForce + ",gbPenUpGot=========" + gbPenUpGot);
                // Unlike the 0x60 form, every zero-force point here is reported as "Pen Up" and
                // counted in gPenUpPtNo.
                if (nForce == 0) {
                    gbPenUpGot = true;
                    status = "Pen Up";
                    gPenUpPtNo++;
                } else {
                    status = "Pen Move";
                }
            } else if ((lpData[2] & 0xf0) == 0xb0) {
                bOID4 = true;
                lpPenTipColor = lpData[9];
                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));

                Log.i("PenCommAgent", "-------2222 bValidate-------false=====Force=====" + nForce + ",gbPenUpGot=========" + gbPenUpGot);
                if (nForce == 0) {
                    // Outside the extrapolation case, 0xb0 packets are never emitted.
                    if (!gbPenUpGot && gPenUpPtNo == 2) {
                        gbPenUpGot = true;
                        status = "Pen Up";

                        // Extrapolate the pen-up point from the last two points
                        gMUpX = gx2 + gx2 - gx1;
                        gMUpY = gy2 + gy2 - gy1;
                        // The estimate is split into an integer part and hundredths, and the
                        // hundredths become 1/128 units. For example, gx1 10.5 and gx2 11.0 give
                        // 11.5, then 1150, so gAbsXM = 11 and gAbsfx = 50 * 128 / 100 = 64.
                        int nPenUpEstimateX = (int) (gMUpX * 100);
                        gAbsXM = nPenUpEstimateX / 100;
                        gAbsfx = (nPenUpEstimateX % 100) * 128 / 100;

                        int nPenUpEstimateY = (int) (gMUpY * 100);
                        gAbsYM = nPenUpEstimateY / 100;
                        gAbsfy = (nPenUpEstimateY % 100) * 128 / 100;
                        bValidate = true;
                    } else {
                        gPenUpPtNo++;
                        bValidate = false;
                    }
                } else {
                    bValidate = false;
                }
            }
        }
        Log.i("PenCommAgent", "-------bValidate-------" + bValidate + "=====Force=====" + nForce + ",bOID4=========" + bOID4);
        if (bValidate) {
            // Pen Down sets both the previous and latest points to the same spot, so the first
            // move has a valid previous point.
            switch (status) {
                case "Pen Down":
                    gx2 = gAbsXM + gAbsfx / 128.0f;
                    gy2 = gAbsYM + gAbsfy / 128.0f;
                    gx1 = gx2;
                    gy1 = gy2;
                    break;
                case "Pen Move":
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = gAbsXM + gAbsfx / 128.0f;
                    gy2 = gAbsYM + gAbsfy / 128.0f;
                    break;
                case "Pen Up":
                    Log.i("PenCommAgent", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
                    // A pen-up point of 0,0 leaves gx3/gy3 unchanged.
                    if (gAbsXM != 0 || gAbsYM != 0) {
                        gx3 = gAbsXM + gAbsfx / 128.0f;
                        gy3 = (float) gAbsYM + (float) gAbsfy / 128.0f;
                    }
                    break;
            }

            // systemTime is split into whole seconds and a 0..999 millisecond part, as long as it
            // is not negative.
            int penDownTimeMs = (int) (systemTime % 1000);
            long penDownTimeSecond = systemTime / 1000;

            // SID and BID are packed into one number and sent as a high byte and a low byte. For
            // example, SID 2 and BID 5 give 2053, so byte 1 is 8 and byte 3 is 5.
            int section = gSID * 1024 + gBID;
            g_CompressData[0] = lpPenTipColor;  // Pen tip color
            g_CompressData[1] = (byte) (section / 256);                // section&blockaddress
            g_CompressData[2] = (byte) (gOID);          // ownerID
            g_CompressData[3] = (byte) (section % 256);
            g_CompressData[4] = (byte) (gPID);        // Paper address
            // Coordinates, force and pressure are stored low byte first; force has 10 bits and
            // pressure 9 bits, so each fits in two bytes.
            g_CompressData[5] = (byte) (gAbsXM % 256);
            g_CompressData[6] = (byte) (gAbsXM / 256);                               //             X absolute
            g_CompressData[7] = (byte) gAbsfx;
            g_CompressData[8] = (byte) (gAbsYM % 256);                            //             Y absolute
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) (gAbsfy);

            g_CompressData[11] = (byte) (((nForce % 256)));                    //             Pen Pressure(Force)
            g_CompressData[12] = (byte) (nForce / 256);

            // The seconds are written as four little-endian bytes, so only the low 32 bits are
            // kept.
            g_CompressData[13] = (byte) (penDownTimeSecond % 256);         // Pen Down Time Second
            g_CompressData[14] = (byte) ((penDownTimeSecond / 256) % 256);
            g_CompressData[15] = (byte) ((penDownTimeSecond / 256 / 256) % 256);
            g_CompressData[16] = (byte) ((penDownTimeSecond / 256 / 256 / 256) % 256);

            g_CompressData[17] = (byte) (penDownTimeMs % 256);                // Pen Down Time Mili Second 0~999ms
            g_CompressData[18] = (byte) (penDownTimeMs / 256);
            g_CompressData[19] = (byte) (nPressure % 256);
            g_CompressData[20] = (byte) (nPressure / 256);
            Log.i("PenCommAgent", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
            // bOID4 is passed with the record, since it tells the 0x80/0xa0/0xb0 forms apart from
            // the others.
            this.penStrokeDot(g_CompressData, bCompat, bOID4);
        }
    }

}
