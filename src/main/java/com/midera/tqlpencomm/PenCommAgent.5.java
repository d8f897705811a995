/*
 * Turns the pen's raw packets into stroke dots, drops stray "flying" samples, and sends each dot
 * it keeps to penStrokeDot as a 21-byte little-endian record. A 0xFE packet either sets an
 * absolute base position with its page ids (subtype 1) or starts a stroke (subtype 2). A 0xFC
 * packet carries a signed offset from that base, or a pen lift. Fields carry state from one call
 * to the next: the base coordinates, a window of up to four float points, a buffer for the first
 * dots of a stroke, and one held-back dot. Packets must arrive in stream order, with a base packet
 * before its offsets and a pen-down before its moves.
 */
package com.midera.tqlpencomm;

import android.util.Log;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener
{
	/**
	 * Static, so every instance shares it. Only the value 8 or 9 changes anything here: it alters
	 * zero-force handling in the 0xA0 offset branch.
	 */
	private static int mPenType = 16;
	/**
	 * Taken from the high nibble of byte 1 of a 0xFE subtype-1 packet.
	 */
	private int color;
	/**
	 * Integer base X set by the 0xFE base packet. 0xFC offsets are added to this base, not to the
	 * previous dot.
	 */
	private int gAbsX;
	/**
	 * Integer X of the current dot, equal to base plus offset. It is rewritten again when a pen-up
	 * point is moved back.
	 */
	private int gAbsXM;
	private int gAbsXT;
	private int gAbsY;
	private int gAbsYM;
	private int gAbsYT;
	/**
	 * Fraction of X in 1/128 units (0..127). The output record carries this raw value, while the
	 * unused Dot copy converts it to hundredths.
	 */
	private int gAbsfx;
	private int gAbsfy;
	private int gBID;
	private int gMCounter;
	private int gMCounterDiff;
	private int gMCurCounter;
	private int gMPrevCounter;
	/**
	 * Pen-up position chosen in float units before it is split back into integer and 1/128 parts.
	 */
	private float gMUpX;
	private float gMUpY;
	private int gOID;
	private int gPID;
	private int gPreAbsX;
	private int gPreAbsY;
	/**
	 * Last good position of a pen-down dot. It replaces any offset that comes out negative.
	 */
	private int gPreCX;
	private int gPreCY;
	private int gPreCfx;
	private int gPreCfy;
	/**
	 * Status string of the last record sent. The 0xA0 branch compares it to refuse forced moves
	 * after an up.
	 */
	private String gPreStatus;
	private int gPt3Angle;
	/**
	 * The held third dot, kept back while the next dot decides whether it was a stray. It is sent
	 * only once gbPt3Remain becomes true.
	 */
	private byte gPt3Counter;
	private int gPt3Force;
	private long gPt3TimeLong;
	private int gPt3X;
	private int gPt3Y;
	private int gPt3fx;
	private int gPt3fy;
	private int gSID;
	/**
	 * Number of valid points in gSPtX/gSPtY, from 1 to 4. Index 0 is the oldest point.
	 */
	private int gSPtCnt;
	private int gUCounter;
	/**
	 * Float positions of the previous (gx1) and current (gx2) accepted points, as integer +
	 * fraction/128. gx3 is the candidate point at pen-up.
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
	/**
	 * Used only to parse the fixed reference moment that TRC pen-down times are measured from.
	 */
	private SimpleDateFormat format;
	private boolean gbPenUpGot;
	private int gPenUpPtNo;
	/**
	 * Output buffer rewritten for every record at indices 0..20. It still holds the last record
	 * when a new pen-down arrives.
	 */
	private byte[] g_CompressData;
	private float[] gSPtX;
	private float[] gSPtY;
	private int[] gAngleDiff;
	private boolean gbPt3Remain;
	private int gThresholdAngle;
	private int gThresholdTimes;
	private int gThresholdDist;
	/**
	 * Index of the current dot within the stroke. 0 is the pen-down, and 1..3 are the dots held in
	 * gFirstDots.
	 */
	private int gPtPos;
	private boolean gbUpGot;
	private boolean gbDownGot;
	/**
	 * Set to 1 when the four-point check rejects a very long jump. The pen-up path clears it.
	 */
	private int gLongFlyState;
	/**
	 * Timestamp in milliseconds of the current packet. Pen-down sets it and each 0xFC packet adds
	 * its delta.
	 */
	private long systemTime;
	private long lastUpTime;
	/**
	 * Passed unchanged to penStrokeDot. It is true for the 0x80, 0xA0 and 0xB0 kinds of frame.
	 */
	private boolean bOID4;
	/**
	 * Holds the pen-down dot and up to three following dots until they have been checked.
	 * gbFirstDotsFly marks the ones that must not be sent.
	 */
	private Dot[] gFirstDots;
	private boolean[] gbFirstDotsFly;
	private int gFirstDotsCnt;
	/**
	 * 0 means still buffering, so nothing is sent; 1 means send the buffer now; 2 means the buffer
	 * has already gone out for this stroke.
	 */
	private int gFirstDotsCheckState;
	private boolean gbFirstDotsUp;
	private int gThresholdUpAngle;
	private float lastDownX;
	private float lastDownY;
	private boolean isNeedFiveCheck;
	private long firstTRCdiffTime;
	/**
	 * Cleared by each 0xA0 base packet, so that the first offset after it copies the base into
	 * gPreAbsX/gPreAbsY.
	 */
	private boolean gbAbsXYSet;


	/**
	 * Decodes one packet, updates the stroke state and sends zero or more records. isTRC selects a
	 * timestamp from the phone clock rather than from the packet's RTC field. Any early return
	 * drops the current packet without sending it.
	 */
	private void splitFiltration(byte[] outdata, Boolean isTRC)
	{
		// Every field is read and written here, so the instance lock keeps packets from
		// interleaving.
		synchronized (this)
		{
			Log.i("PenCommAgent", "splitFiltration: ");
			Boolean bValidate = false;
			byte dataCount = 0;
			short force = 0;
			short angle = 0;

			Dot tmpDot = new Dot();

			int datatype = outdata[0] & 0xFF;
			String retStr = "";
			if (datatype == 0xFC)
			{
				// Byte 1 of a 0xFC packet is a time delta added to the clock that pen-down
				// started.
				byte tmpSystemTime = (byte) (outdata[1] & 0xFF);
				systemTime += tmpSystemTime;
				if (!isTRC)
				{
					// Remembered so that the next RTC-timed pen-down can be pushed after this
					// packet's time.
					lastUpTime = systemTime;
				}
				// Offset frame. Bit 0x04 is the sign and the magnitude has 8 bits. Example:
				// byte2=0x65, byte3=0x08 gives sign + and magnitude (1<<6)+2=66, so gAbsXM =
				// gAbsX+66.
				if ((outdata[2] & 0xF0) == 0x60)
				{
					bOID4 = false;
					if ((outdata[2] & 0x04) == 0x04)
					{
						gAbsXM = gAbsX + ((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2);
					}
					else if ((outdata[2] & 0x04) == 0x00)
					{
						gAbsXM = gAbsX - (((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2));
					}

					// 7-bit fraction made of the low 2 bits of byte 3 and the top 5 bits of byte
					// 4.
					gAbsfx = ((outdata[3] & 0x03) << 5) + ((outdata[4] & 0xF8) >> 3);
					if ((outdata[4] & 0x04) == 0x04)
					{
						gAbsYM = gAbsY + ((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2);
					}
					else if ((outdata[4] & 0x04) == 0x00)
					{
						gAbsYM = gAbsY - (((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2));
					}

					gAbsfy = ((outdata[5] & 0x03) << 5) + ((outdata[6] & 0xF8) >> 3);
					// Angle has 9 bits (0..511) and force has 10 bits (0..1023), spread over bytes
					// 6-8.
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));

					dataCount = outdata[9];
					//Check if Pen is down
					if (force != 0)
					{
						bValidate = true;
						gPreCX = gAbsXM;
						gPreCY = gAbsYM;
						gPreCfx = gAbsfx;
						gPreCfy = gAbsfy;
						retStr = "Pen Move";
					}
					else
					{
						// Only the first zero-force packet after a down becomes a Pen Up. Later
						// ones leave bValidate false and are dropped.
						if (gbPenUpGot == false)
						{
							bValidate = true;
							gbPenUpGot = true;
							gPenUpPtNo = 3;
							retStr = "Pen Up";
						}
					}
				}
				else if ((outdata[2] & 0xF0) == 0x70)
				{
					bOID4 = false;
					dataCount = outdata[9];
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));
					// A 0x70 frame with pen pressure is dropped.
					if (force > 0)
					{
						bValidate = false;
					}
					else if (force == 0)
					{
						retStr = "Pen Up 000";
						if (gbPenUpGot == false)
						{
							bValidate = true;
							gbPenUpGot = true;
							gPenUpPtNo = 3;
							retStr = "Pen Up";
							gMUpX = (gx2 * ((float) 2) - gx1);
							gMUpY = (gy2 * ((float) 2) - gy1);
							int tx = (int) (gMUpX * 100);
							gAbsXM = tx / 100;
							gAbsfx = ((tx % 100) * 128 / 100);
							int ty = (int) (gMUpY * 100);
							gAbsYM = ty / 100;
							gAbsfy = ((ty % 100) * 128 / 100);

						}
					}
					else
					{
						bValidate = true;
					}
				}
				else if ((outdata[2] & 0xF0) == 0x40)
				{
					bOID4 = false;
					bValidate = true;
				}
				else if ((outdata[2] & 0xF0) == 0x80)
				{
					bOID4 = true;
					bValidate = true;
				}
				else if ((outdata[2] & 0xF0) == 0xA0)
				{
					bOID4 = true;
					if ((outdata[2] & 0x04) == 0x04)
					{
						gAbsXM = gAbsX + ((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2);
					}
					else if ((outdata[2] & 0x04) == 0x00)
					{
						gAbsXM = gAbsX - (((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2));
					}

					gAbsfx = ((outdata[3] & 0x03) << 5) + ((outdata[4] & 0xF8) >> 3);
					if ((outdata[4] & 0x04) == 0x04)
					{
						gAbsYM = gAbsY + ((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2);
					}
					else if ((outdata[4] & 0x04) == 0x00)
					{
						gAbsYM = gAbsY - (((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2));
					}

					gAbsfy = ((outdata[5] & 0x03) << 5) + ((outdata[6] & 0xF8) >> 3);
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));
					dataCount = outdata[9];
					if (!gbAbsXYSet)
					{
						gPreAbsX = gAbsX;
						gPreAbsY = gAbsY;
						gbAbsXYSet = true;
					}

					// After an up, pressured offsets are ignored until a pen-down packet sets the
					// status back to "Pen Down".
					if (gPreStatus == "Pen Up" && force > 0)
					{
						return;
					}

					// Offsets that arrive before any pen-down stay invalid and are dropped.
					bValidate = gbDownGot;

					if (force == 0)
					{
						if (gAbsXM < 0 || gAbsYM < 0)
						{
							gAbsXM = gPreCX;
							gAbsYM = gPreCY;
							gAbsfx = gPreCfx;
							gAbsfy = gPreCfy;
						}
						gbPenUpGot = true;
						gPenUpPtNo++;
						// For pen types 8 and 9, the first two zero-force samples become moves
						// with force 1. Later ones get no status, so this branch never produces
						// Pen Up for them.
						if (mPenType == 8 || mPenType == 9)
						{
							if (gPenUpPtNo == 1 || gPenUpPtNo == 2)
							{
								retStr = "Pen Move";
								force = 1;
							}
						}
						else
						{
							retStr = "Pen Up";
						}
					}
					else
					{

						if (gAbsXM < 0 || gAbsYM < 0)
						{
							gAbsXM = gPreCX;
							gAbsYM = gPreCY;
							gAbsfx = gPreCfx;
							gAbsfy = gPreCfy;
						}
						gPreCX = gAbsXM;
						gPreCY = gAbsYM;
						gPreCfx = gAbsfx;
						gPreCfy = gAbsfy;
						retStr = "Pen Move";
					}
				}
				else if ((outdata[2] & 0xF0) == 0xB0)
				{
					bOID4 = true;
					dataCount = outdata[9];
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));
					if (force > 0)
					{
						bValidate = false;
					}
					else
					{
						if (force == 0)
						{
							gbPenUpGot = true;
							gPenUpPtNo++;
							retStr = "Pen Up";
							gMUpX = gx2;
							gMUpY = gy2;
							int tx = (int) (gMUpX * 100);
							gAbsXM = tx / 100;
							gAbsfx = ((tx % 100) * 128 / 100);
							int ty = (int) (gMUpY * 100);
							gAbsYM = ty / 100;
							gAbsfy = ((ty % 100) * 128 / 100);
						}
						bValidate = true;
					}
				}
				else
				{
					bValidate = true;
				}
			}
			else if (datatype == 0xFE)
			{
				// The low nibble of byte 1 picks the subtype. Subtype 1 takes its colour from the
				// high nibble.
				int dataType = outdata[1] & 0x0F;
				switch (dataType)
				{
					case 0x01:
						color = ((outdata[1] & 0xF0) >> 4);
						// Base-only frame: 14-bit X from bytes 4-5 and 14-bit Y from bytes 8-9.
						// bValidate stays false, so no dot is sent.
						if ((outdata[2] & 0xF0) == 0x60)
						{
							bOID4 = false;
							gAbsX = ((outdata[4] & 0x3F) << 8) + (outdata[5] & 0xFF);
							gAbsfx = (outdata[6] & 0xFE) >> 1;
							gAbsY = ((outdata[8] & 0xFF) << 6) + ((outdata[9] & 0xFC) >> 2);
							gAbsfy = (outdata[9] & 0x03) << 5;
							gAbsXM = gAbsX;
							gAbsYM = gAbsY;
						}
						else if ((outdata[2] & 0xF0) == 0x40)
						{
							bOID4 = false;
							bValidate = true;
						}
						else if ((outdata[2] & 0xF0) == 0x80)
						{
							bOID4 = true;
							bValidate = true;
						}
						else if ((outdata[2] & 0xF0) == 0xA0)
						{
							bOID4 = true;
							// Raw 23-bit code fields, which are only stored. The ids and
							// coordinates below are cut from the same bytes.
							gAbsXT = ((outdata[3] & 0x7F) << 16) + ((outdata[4] & 0xFF) << 8) + (outdata[5] & 0xFF);
							gAbsYT = ((outdata[6] & 0x01) << 22) + ((outdata[7] & 0xFF) << 14) + ((outdata[8] & 0xFF) << 6)
									+ ((outdata[9] & 0xFC) >> 2);
							gxSID = (outdata[3] & 0x40) >> 6;
							gySID = outdata[6] & 0x01;
							gxOID = (outdata[3] & 0x3C) >> 2;
							gyOID = (outdata[7] & 0xF0) >> 4;
							// Example: gxOID=5 and gyOID=2 give gOID=37. gSID has 2 bits, one from
							// each axis, so it is 0..3.
							gOID = gyOID * 16 + gxOID;
							gSID = gySID * 2 + gxSID;
							Log.i("PenCommAgent", "split: gxSID=" + gxSID + ",gySID=" + gySID);
							Log.i("PenCommAgent", "split: gxOID=" + gxOID + ",gyOID=" + gyOID);
							Log.i("PenCommAgent", "split: gSID=" + gSID + ",gOID=" + gOID);

							// The number of book bits depends on section and owner; fewer book
							// bits leave more bits for coordinates. Sections 0-2 use 5+5 book bits
							// (0..1023) and 9-bit X/Y. Section 1 with owner ≥200 uses 3+3 book
							// bits and 11-bit X/Y. Section 3 uses 2+2 book bits and 12-bit X/Y.
							if (gSID == 0 || gSID == 1 || gSID == 2)
							{
								if (gSID == 1 && gOID >= 200)
								{
									gxBID = ((outdata[3] & 0x03) << 1) + ((outdata[4] & 0x80) >> 7);
									gyBID = ((outdata[7] & 0x0E) >> 1);
									gxPID = ((outdata[4] & 0x78) >> 3);
									gyPID = ((outdata[7] & 0x01) << 3) + ((outdata[8] & 0xE0) >> 5);
									gBID = gyBID * 8 + gxBID;
									gPID = gyPID * 16 + gxPID;
									gAbsX = ((outdata[4] & 0x07) << 8) + (outdata[5] & 0xFF);
									gAbsY = ((outdata[8] & 0x1F) << 6) + ((outdata[9] & 0xFC) >> 2);
								}
								else
								{
									gxBID = ((outdata[3] & 0x03) << 3) + ((outdata[4] & 0xE0) >> 5);
									gyBID = ((outdata[7] & 0x0F) << 1) + ((outdata[8] & 0x80) >> 7);
									gxPID = ((outdata[4] & 0x1E) >> 1);
									gyPID = ((outdata[8] & 0x78) >> 3);
									gBID = gyBID * 32 + gxBID;
									gPID = gyPID * 16 + gxPID;
									gAbsX = ((outdata[4] & 0x01) << 8) + (outdata[5] & 0xFF);
									gAbsY = ((outdata[8] & 0x07) << 6) + ((outdata[9] & 0xFC) >> 2);
								}
							}
							else if (gSID == 3)
							{
								gxBID = (outdata[3] & 0x03);
								gyBID = ((outdata[7] & 0x0C) >> 2);
								gxPID = ((outdata[4] & 0xF0) >> 4);
								gyPID = ((outdata[7] & 0x03) << 2) + ((outdata[8] & 0xC0) >> 6);
								gBID = gyBID * 4 + gxBID;
								gPID = gyPID * 16 + gxPID;
								gAbsX = ((outdata[4] & 0x0F) << 8) + (outdata[5] & 0xFF);
								gAbsY = ((outdata[8] & 0x3F) << 6) + ((outdata[9] & 0xFC) >> 2);
							}

							gAbsfx = (outdata[6] & 0xFE) >> 1;
							// Only the top 2 of Y's 7 fraction bits are in this frame. The
							// pen-down packet adds the low 5 bits.
							gAbsfy = (outdata[9] & 0x03) << 5;

							gAbsXM = gAbsX;
							gAbsYM = gAbsY;

							gbAbsXYSet = false;
						}
						else
						{
							bValidate = true;
						}
						break;
					case 0x02:
						// Completes the Y fraction that the base frame left partly filled.
						gAbsfy += (outdata[2] & 0xF8) >> 3;
						angle = (short) (((outdata[2] & 0x07) << 6) + ((outdata[3] & 0xFC) >> 2));
						force = (short) (((outdata[3] & 0x03) << 8) + (outdata[4] & 0xFF));
						dataCount = outdata[5];
						gPreStatus = "Pen Down";
						gbPenUpGot = false;
						gPenUpPtNo = 0;
						// Phone-clock time, in milliseconds since the reference moment parsed by
						// format. If parsing fails, the error is printed and the raw current time
						// stays in place.
						if (isTRC)
						{
							try
							{
								systemTime = System.currentTimeMillis();
								Date date = format.parse("2010-01-01 00:00:00");
								systemTime -= date.getTime();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// Little-endian 32-bit seconds from bytes 6-9, turned into
							// milliseconds and then offset. Example: bytes 10 00 00 00 give 16 s,
							// which is 16000 ms plus firstTRCdiffTime.
							systemTime = ((outdata[6] & 0x00FF) | ((outdata[7] << 8) & 0xFF00) | ((outdata[8] << 16) & 0xFF0000) | ((outdata[9] << 24) & 0xFF000000));
							systemTime *= 1000;
							systemTime += firstTRCdiffTime;
							Log.i("PenCommAgent", "111RTC time=" + systemTime + ",firstTRCdiffTime=" + firstTRCdiffTime);

							//避免笔尖快速时间错位
							if (systemTime <= lastUpTime && lastUpTime - systemTime < 1000)
							{
								// Example: lastUpTime=5000 and systemTime=4600 give 5008, so the
								// new stroke never starts before the previous packet.
								systemTime = lastUpTime + 8;
							}
						}
						retStr = "Pen Down";
						bValidate = true;
						break;
				}
			}

			Log.i("PenCommAgent", "-------bValidate-------" + bValidate + "=====Force=====" + force + ",bOID4=========" + bOID4);

			if (bValidate == true)
			{
				// Masked to 0..255, because dataCount is a signed byte.
				int counter = (dataCount & 0xFF);
				tmpDot.Counter = counter;
				tmpDot.SectionID = gSID;

				tmpDot.OwnerID = gOID;
				tmpDot.BookID = gBID;
				tmpDot.PageID = gPID;
				tmpDot.x = gAbsXM;
				tmpDot.fx = (gAbsfx * 100 / 128);
				tmpDot.y = gAbsYM;
				tmpDot.fy = (gAbsfy * 100 / 128);
				tmpDot.force = force;
				tmpDot.angle = angle;

				// Any other status, including an empty one, skips the filters. Such a packet is
				// sent only if the first dots have already been flushed.
				int filterType = -1;
				switch (retStr)
				{
					case "Pen Down":
						filterType = 0;
						break;
					case "Pen Move":
						filterType = 1;
						break;
					case "Pen Up":
						filterType = 2;
						break;
				}

				switch (filterType)
				{
					// Pen Down
					case 0:
						gPtPos = 0;
						gMPrevCounter = -1;
						gMCurCounter = counter;
						gMCounter = counter;

						// A second down arrives before any up while the base moved less than 127.
						// The last record still in the buffer is sent again with force 0 and the
						// next counter, which ends the unfinished stroke.
						if (gbDownGot && !gbUpGot)
						{
							if (Math.abs(gAbsX - gPreAbsX) < 127 &&
									Math.abs(gAbsY - gPreAbsY) < 127)
							{

								g_CompressData[11] = 0;
								g_CompressData[12] = 0;
								g_CompressData[0]++;
								if (g_CompressData[0] > 246)
									g_CompressData[0] = 0;
								penStrokeDot(g_CompressData, isTRC, bOID4);
							}
						}

						// Starts buffering a new stroke. State 0 makes the method return below, so
						// the pen-down dot itself is held back.
						gFirstDotsCnt = 0;
						gFirstDotsCheckState = 0;
						gbFirstDotsUp = false;
						for (int i = 0; i < 5; i++)
						{
							gbFirstDotsFly[i] = false;
						}

						gFirstDots[0].Counter = counter;
						gFirstDots[0].x = gAbsXM;
						gFirstDots[0].fx = gAbsfx;
						gFirstDots[0].y = gAbsYM;
						gFirstDots[0].fy = gAbsfy;
						gFirstDots[0].force = force;
						gFirstDots[0].angle = angle;
						gFirstDots[0].timelong = systemTime;
						gFirstDotsCnt++;
						gbDownGot = true;
						gbUpGot = false;
						// Example: gAbsXM=100 and gAbsfx=64 give 100.5.
						gx2 = (gAbsXM + gAbsfx / (float) 128);
						gy2 = (gAbsYM + gAbsfy / (float) 128);
						gx1 = gx2;
						gy1 = gy2;
						lastDownX = gx2;
						lastDownY = gy2;
						gSPtCnt = 1;
						gbPt3Remain = false;
						gSPtX[gSPtCnt - 1] = gx2;
						gSPtY[gSPtCnt - 1] = gy2;
						gPreStatus = "Pen Down";
						isNeedFiveCheck = false;
						break;
					// Pen Move
					case 1:
						gx1 = gx2;
						gy1 = gy2;
						gx2 = (gAbsXM + gAbsfx / (float) 128);
						gy2 = (gAbsYM + gAbsfy / (float) 128);
						// Step length from the previous accepted point. It is raised to a tiny
						// value when zero, so the ratios below never divide by zero.
						double dis = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
						gPtPos++;
						gMCounter = counter;
						gMPrevCounter = gMCurCounter;
						gMCurCounter = counter;
						if (gMCurCounter > gMPrevCounter)
						{
							gMCounterDiff = gMCurCounter - gMPrevCounter;
						}
						else
						{
							gMCounterDiff = gMCurCounter + 247 - gMPrevCounter;
						}
						gMCounterDiff = 1;
						if (dis == 0)
							dis = 0.000001;
						//## Judge for fast move
						if (dis > 3.2)
						{
							gThresholdAngle = 60;
						}
						else if (dis > 1.6)
						{
							gThresholdAngle = 45;
						}
						else
						{
							gThresholdAngle = 30;
						}


						// Decides which pair of first dots was stray. If the new point is nearer
						// window point 1 than the last point, dots 2-3 are flagged and the window
						// rewinds. Otherwise dots 0-1 are flagged and the later pair is kept.
						if (isNeedFiveCheck)
						{
							isNeedFiveCheck = false;
							float tempX = gSPtX[1];
							float tempY = gSPtY[1];
							double disTemp = Math.sqrt((gx2 - tempX) * (gx2 - tempX) + (gy2 - tempY) * (gy2 - tempY));
							if (dis > disTemp)
							{
								gbFirstDotsFly[2] = true;
								gbFirstDotsFly[3] = true;
								gSPtCnt = 3;
								gx1 = (gSPtX[0]);
								gy1 = (gSPtY[0]);
								gx2 = (gSPtX[1]);
								gy2 = (gSPtY[1]);
							}
							else
							{
								gbFirstDotsFly[0] = true;
								gbFirstDotsFly[1] = true;
								gSPtX[0] = gSPtX[2];
								gSPtY[0] = gSPtY[2];
								gSPtX[1] = gSPtX[3];
								gSPtY[1] = gSPtY[3];
								gSPtCnt = 3;
								gx1 = (gSPtX[0]);
								gy1 = (gSPtY[0]);
								gx2 = (gSPtX[1]);
								gy2 = (gSPtY[1]);
							}
						}
						gSPtCnt++;
						gSPtX[gSPtCnt - 1] = gx2;
						gSPtY[gSPtCnt - 1] = gy2;

						// Record the first points of the stroke
						if (gPtPos <= 3)
						{
							gFirstDots[gPtPos].Counter = counter;
							gFirstDots[gPtPos].x = gAbsXM;
							gFirstDots[gPtPos].fx = gAbsfx;
							gFirstDots[gPtPos].y = gAbsYM;
							gFirstDots[gPtPos].fy = gAbsfy;
							gFirstDots[gPtPos].force = force;
							gFirstDots[gPtPos].angle = angle;
							gFirstDots[gPtPos].timelong = systemTime;

							gFirstDotsCnt++;

							// Collect 4 fixed dots for first data points.
							if (gFirstDotsCnt == 4)
							{
								gbFirstDotsUp = false;
								gFirstDotsCheckState = 1;
								CheckFirstPtValidate_SplitData_4P();
								gbFirstDotsFly[3] = true;

								if (isNeedFiveCheck)
								{
									return;
								}
							}
							else
							{
								return;
							}
						}

						// Turn angle at window point 1, and the ratio of the new segment to the
						// previous one. Example: segments of 0.2 then 5.0 give diffRatio 25.
						gAngleDiff[0] = AngleDifferent(PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]), PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
						double diffDis1 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
						if (diffDis1 == 0)
						{
							diffDis1 = 0.000001;
						}
						double diffDis2 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
						double diffDis = diffDis2 / gMCounterDiff;

						if (diffDis == 0)
						{
							diffDis = 0.000001;
						}
						double diffRatio = (double) diffDis / diffDis1;
						// Delete extra flying points
						if ((gSPtCnt > 2 && gPtPos >= 3) && dis > 1.4 ||
								(gSPtCnt > 2 && gPtPos >= 3) && diffRatio > 1.4 && dis > 0.4 ||
								gSPtCnt == 4)
						{
							// Take care for first 3 dots
							if (gSPtCnt == 3)
							{
								// Extreme jump: the new point is discarded and the window slides.
								// gx1/gx2 are reset to kept points so the next step is measured
								// from them.
								if ((diffRatio > 60 && diffDis1 > 0.000001 && gAngleDiff[0] >= 20) ||
										(diffRatio > 2000000 && diffDis1 >= 0.000001))
								{

									gx1 = gSPtX[0];
									gy1 = gSPtY[0];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gSPtCnt = 2;
									return;
								}

								if ((diffRatio > 15 && diffDis1 > 0.1 && gAngleDiff[0] >= 150) ||
										(diffRatio > 30 && diffDis1 > 0.05 && gAngleDiff[0] >= 150))
								{

									gx1 = gSPtX[0];
									gy1 = gSPtY[0];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gSPtCnt = 2;
									return;
								}

								if ((diffRatio > 20 && diffDis1 > 0.1) ||
										(diffRatio > 40 && diffDis1 > 0.05))
								{
									gx1 = gSPtX[0];
									gy1 = gSPtY[0];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gSPtCnt = 2;
									return;
								}
								// Sharp turn: a large, long jump (or a zero step) is dropped.
								// Otherwise the dot is held as the third point for the next packet
								// to confirm.
								if (gAngleDiff[0] >= gThresholdAngle)
								{
									if (!(diffRatio * gMCounterDiff < gThresholdTimes) && !(diffDis < gThresholdDist) || diffDis == 0.000001)
									{
										gSPtCnt = 2;
										return;
									}
									gPt3Counter = dataCount;
									gPt3X = gAbsXM;
									gPt3fx = gAbsfx;
									gPt3Y = gAbsYM;
									gPt3fy = gAbsfy;
									gPt3Force = force;
									gPt3Angle = angle;
									gPt3TimeLong = systemTime;
									return;  // waiting for next dot or penup to output the 3rd dot.
								}

								// The jump is replaced by a straight-line guess. p0=(10,10) and
								// p1=(11,10) give (12,10), or p1 if the guess is negative. The
								// window becomes [p1, guess], and nothing is sent for this packet.
								if (!(diffRatio < gThresholdTimes) && !(diffDis < gThresholdDist))
								{
									//## Calculate one point that should be output
									gSPtCnt = 2;
									gSPtX[2] = gSPtX[1] * ((float) 2) - gSPtX[0];
									gSPtY[2] = gSPtY[1] * ((float) 2) - gSPtY[0];
									// Filter unexpected point which exceed the range
									if (gSPtX[2] < 0 || gSPtY[2] < 0)
									{
										gSPtX[2] = gSPtX[1];
										gSPtY[2] = gSPtY[1];
									}
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];

									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									return;
								}

								if (diffRatio > gThresholdTimes * 2 && diffDis1 > 0.3)
								{
									gSPtCnt = 2;
									gSPtX[2] = gSPtX[1] * ((float) 2) - gSPtX[0];
									gSPtY[2] = gSPtY[1] * ((float) 2) - gSPtY[0];
									if (gSPtX[2] < 0 || gSPtY[2] < 0)
									{
										gSPtX[2] = gSPtX[1];
										gSPtY[2] = gSPtY[1];
									}

									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									return;
								}

								//## Judge for the 3rd point that should be reserved because it is too fast.
								if ((diffRatio <= gThresholdTimes) && (diffRatio >= 3.0 && diffDis1 > 0.5) ||
										(diffRatio > gThresholdTimes))
								{
									gPt3Counter = dataCount;
									gPt3X = gAbsXM;
									gPt3fx = gAbsfx;
									gPt3Y = gAbsYM;
									gPt3fy = gAbsfy;
									gPt3Force = force;
									gPt3Angle = angle;
									gPt3TimeLong = systemTime;
									return;  // waiting for next dot or penup to output the 3rd dot.
								}

								// Cycle for next dot judge.
								gSPtX[0] = gSPtX[1];
								gSPtY[0] = gSPtY[1];
								gSPtX[1] = gSPtX[2];
								gSPtY[1] = gSPtY[2];
								gSPtCnt = 2;
							}

							// Take care for last 4 dots

							else if (gSPtCnt == 4)
							{
								double xyDist;
								xyDist = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
								if (xyDist == 0)
								{
									xyDist = 0.000001;
								}

								gAngleDiff[1] = AngleDifferent(PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]), PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
								double diffDis3 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
								if (diffDis3 == 0)
								{
									diffDis3 = 0.000001;
								}
								double diffDis4 = Math.sqrt((gSPtX[3] - gSPtX[2]) * (gSPtX[3] - gSPtX[2]) + (gSPtY[3] - gSPtY[2]) * (gSPtY[3] - gSPtY[2]));
								double diffDis2d = diffDis4 / gMCounterDiff;

								if (diffDis2d == 0)
								{
									diffDis2d = 0.000001;
								}
								double diffRatio3 = diffDis2d / diffDis3;
								// A long held segment followed by no movement: the new dot is
								// dropped and the window stays at three.
								if (diffDis3 / xyDist > 4 && diffDis3 > 0.5 && diffDis2d == 0.000001)
								{
									gSPtCnt = 3;
									return;
								}

								if ((diffRatio3 > 60 && diffDis3 > 0.000001 && gAngleDiff[1] >= 20) ||
										(diffRatio3 > 2000000 && diffDis3 >= 0.000001) ||
										(diffRatio3 > 12 && diffDis3 >= 0.1 && gAngleDiff[1] >= 60))
								{
									gSPtCnt = 3;
									gLongFlyState = 1;
									return;
								}
								else
								{
									gLongFlyState = 0;
								}

								if ((diffRatio3 > 15 && diffDis3 > 0.1 && gAngleDiff[1] >= 150) ||
										(diffRatio3 > 30 && diffDis3 > 0.05 && gAngleDiff[1] >= 150))
								{
									gSPtCnt = 3;
									return;
								}

								if ((diffRatio3 > 20 && diffDis3 > 0.1) ||
										(diffRatio3 > 40 && diffDis3 > 0.05))
								{
									//## Only set possible last 2 dots value.
									gSPtCnt = 3;
									return;
								}

								// Sharp turn at the held point. If no rejection fires, the held
								// point is swapped for an extrapolated one and discarded
								// (gbPt3Remain false), and the window becomes [guess, p3].
								if (gAngleDiff[1] >= gThresholdAngle)
								{
									double scaledRatio = diffRatio3 * gMCounterDiff;
									if (!(scaledRatio < gThresholdTimes) && !(diffDis2d < gThresholdDist))
									{
										gSPtCnt = 3;
										return;
									}

									if (scaledRatio > 3.0 && diffDis2d > 1.5)
									{
										//## Only set possible last 2 dots value.
										gSPtCnt = 3;
										return;
									}

									if (scaledRatio > gThresholdTimes * 2 && diffDis3 > 0.1)
									{
										//## Only set possible last 2 dots value.
										gSPtCnt = 3;
										return;
									}

									gbPt3Remain = false;
									gSPtX[2] = gSPtX[1] * ((float) 2) - gSPtX[0];
									gSPtY[2] = gSPtY[1] * ((float) 2) - gSPtY[0];
									if (gSPtX[2] < 0 || gSPtY[2] < 0)
									{
										gSPtX[2] = gSPtX[1];
										gSPtY[2] = gSPtY[1];
									}
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gSPtCnt = 2;
								}
								else
								{
									// Gentle turn: the held point is accepted and sent before the
									// current dot, and the window becomes [p2, p3].
									if (!(diffRatio3 < gThresholdTimes) && !(diffDis2d < gThresholdDist))
									{
										// Cycle for next dot judgment
										gSPtCnt = 3;
										return;
									}
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gbPt3Remain = true;
									gSPtCnt = 2;
								}
							}
						}
						else
						{
							// Continue recording the left points
							if (gSPtCnt == 3)
							{
								gSPtX[0] = gSPtX[1];
								gSPtY[0] = gSPtY[1];
								gSPtX[1] = gSPtX[2];
								gSPtY[1] = gSPtY[2];
								gSPtCnt = 2;
							}
						}
						break;

					// Pen Up
					case 2:
						gbDownGot = false;
						gPtPos++;
						// Up right after down: the down dot and this up are sent, with no
						// following dots to check.
						if (gPtPos == 1)
						{
							gbUpGot = true;
							gFirstDotsCheckState = 1;
							gbFirstDotsFly[2] = true;
							gbFirstDotsFly[3] = true;
						}
						else if (gPtPos <= 3)
						{
							gbUpGot = true;
							gFirstDots[gPtPos].Counter = counter;
							gFirstDots[gPtPos].x = gAbsXM;
							gFirstDots[gPtPos].fx = gAbsfx;
							gFirstDots[gPtPos].y = gAbsYM;
							gFirstDots[gPtPos].fy = gAbsfy;
							gFirstDots[gPtPos].force = force;
							gFirstDots[gPtPos].angle = angle;
							gFirstDots[gPtPos].timelong = systemTime;
							gFirstDotsCheckState = 1;
							gbFirstDotsUp = true;
							gFirstDotsCnt++;

							if (gFirstDotsCnt == 3)
							{
								CheckFirstPtValidate_SplitData();
							}
							else if (gFirstDotsCnt == 4)
							{
								CheckFirstPtValidate_SplitData_4P();
							}
							gbFirstDotsFly[3] = true;
						}
						else
						{
							gbUpGot = true;
							gUCounter = counter;
							// The candidate up point is compared with the last accepted point gx2.
							gx3 = (gAbsXM + gAbsfx / (float) 128);
							gy3 = (gAbsYM + gAbsfy / (float) 128);

							double NowDis = Math.sqrt((gx3 - gx2) * (gx3 - gx2) +
									(gy3 - gy2) * (gy3 - gy2));
							if (isNeedFiveCheck)
							{
								isNeedFiveCheck = false;
								float tempX = gSPtX[1];
								float tempY = gSPtY[1];

								double disTemp = Math.sqrt((gx2 - tempX) * (gx2 - tempX) + (gy2 - tempY) * (gy2 - tempY));
								if (NowDis > disTemp)
								{
									gbFirstDotsFly[2] = true;
									gbFirstDotsFly[3] = true;
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
								else
								{
									gbFirstDotsFly[0] = true;
									gbFirstDotsFly[1] = true;
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
							}
							// A held point is waiting and the up jumps more than 1.5. The turn
							// angle decides whether the held point is replaced by the up or kept
							// and sent.
							if ((gSPtCnt == 3) && (NowDis > 1.5))
							{
								gSPtX[3] = gx3;
								gSPtY[3] = gy3;
								gAngleDiff[1] = AngleDifferent(PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]), PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
								if (gAngleDiff[1] >= gThresholdAngle)
								{
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
									gbPt3Remain = false;
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
								}
								else
								{
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];

									gbPt3Remain = true;

								}
							}
							if ((gSPtCnt == 3) && (!gbPt3Remain) || (gLongFlyState == 1))
							{
								gLongFlyState = 0;
							}

							// Angle between the last segment and the direction to the up point,
							// plus the ratio of the up step to the last step.
							int PenFromAngle = PointsAngle(gx1, gy1, gx2, gy2);
							int PenToAngle = PointsAngle(gx1, gy1, gx3, gy3);

							int PenAngleBetween = AngleDifferent(PenFromAngle, PenToAngle);
							double VecLength1 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
							if (VecLength1 == 0)
							{
								VecLength1 = 0.000001;
							}
							double VecLength2 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
							if (VecLength2 == 0)
							{
								VecLength2 = 0.000001;
							}
							int diffTemp = 0;

							if (gUCounter > gMCounter)
							{
								diffTemp = gUCounter - gMCounter;
							}
							else
							{
								diffTemp = gUCounter + (247 - gMCounter);
							}

							double VecRatio = ((double) VecLength2 / 1) / VecLength1;
							// Both steps are zero, so the up is pinned to window point 1.
							if (VecLength1 == 0.000001 && VecLength2 == 0.000001)
							{
								gMUpX = (gSPtX[1]);
								gMUpY = (gSPtY[1]);
								int tx = (int) (gMUpX * 100);
								gAbsXM = tx / 100;
								gAbsfx = ((tx % 100) * 128 / 100);
								int ty = (int) (gMUpY * 100);
								gAbsYM = ty / 100;
								gAbsfy = ((ty % 100) * 128 / 100);
							}


							// An up step that is much longer than the last one and either fairly
							// straight or very long is treated as a fly. It is moved to one step
							// past gx2, or to gx2 when that would be negative.
							if ((VecRatio > 15 && PenAngleBetween < 30 && VecLength1 > 0.1 && VecLength2 > 1.5) ||
									(VecRatio > 6 && PenAngleBetween < gThresholdAngle && VecLength2 > 3.0) ||
									(VecRatio > 15 && VecLength1 > 0.1 && VecLength2 > 3.0) ||
									(VecRatio > 100 && VecLength1 > 0.01 && VecLength1 < 0.1 && VecLength2 > 3.0))
							{
								gMUpX = (gx2 * ((float) 2) - gx1);
								gMUpY = (gy2 * ((float) 2) - gy1);
								if (gMUpX < 0 || gMUpY < 0)
								{
									gMUpX = (gx2);
									gMUpY = (gy2);
								}
								int tx = (int) (gMUpX * 100);
								gAbsXM = tx / 100;
								gAbsfx = ((tx % 100) * 128 / 100);

								int ty = (int) (gMUpY * 100);
								gAbsYM = ty / 100;
								gAbsfy = ((ty % 100) * 128 / 100);
							}
							// Runs after the extrapolation, so a sharp, long up is always pinned
							// to gx2.
							if (PenAngleBetween >= gThresholdUpAngle && VecLength2 > 1.5)
							{
								gMUpX = (gx2);
								gMUpY = (gy2);
								int tx = (int) (gMUpX * 100);
								gAbsXM = tx / 100;
								gAbsfx = ((tx % 100) * 128 / 100);
								int ty = (int) (gMUpY * 100);
								gAbsYM = ty / 100;
								gAbsfy = ((ty % 100) * 128 / 100);
							}

							if (isNeedFiveCheck)
							{
								isNeedFiveCheck = false;

								float tempX = gSPtX[1];
								float tempY = gSPtY[1];
								double disTemp = Math.sqrt((gx2 - tempX) * (gx2 - tempX) + (gy2 - tempY) * (gy2 - tempY));
								if (NowDis > disTemp)
								{
									gbFirstDotsFly[2] = true;
									gbFirstDotsFly[3] = true;
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
								else
								{
									gbFirstDotsFly[0] = true;
									gbFirstDotsFly[1] = true;
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
							}
						}
						break;
				}
				// Still buffering the first dots: nothing is sent, including the pen-down.
				if (gFirstDotsCheckState == 0)
				{
					return;
				}
				// Output the first dots that are not marked as flying
				if (gFirstDotsCheckState == 1)
				{
					for (int i = 0; i < gFirstDotsCnt; i++)
					{
						if (gbFirstDotsFly[i] == false)
						{
							int timeLittleS = (int) (gFirstDots[i].timelong % 1000);
							long timeS = (gFirstDots[i].timelong / 1000);
							// Example: gSID=1 and gBID=5 give 1029, so byte 1=4 and byte 3=5.
							int sectionBlock = (gSID * 1024 + gBID);
							g_CompressData[0] = (byte) (gFirstDots[i].Counter & 0xFF);
							g_CompressData[1] = (byte) (sectionBlock / 256);
							g_CompressData[2] = (byte) (gOID);
							g_CompressData[3] = (byte) (sectionBlock % 256);
							g_CompressData[4] = (byte) (gPID);
							g_CompressData[5] = (byte) (gFirstDots[i].x % 256);
							g_CompressData[6] = (byte) (gFirstDots[i].x / 256);
							g_CompressData[7] = (byte) (gFirstDots[i].fx);
							g_CompressData[8] = (byte) (gFirstDots[i].y % 256);
							g_CompressData[9] = (byte) (gFirstDots[i].y / 256);
							g_CompressData[10] = (byte) (gFirstDots[i].fy);
							g_CompressData[11] = (byte) (gFirstDots[i].force % 256);
							g_CompressData[12] = (byte) (gFirstDots[i].force / 256);
							g_CompressData[13] = (byte) (timeS % 256);
							timeS /= 256;
							g_CompressData[14] = (byte) (timeS % 256);
							timeS /= 256;
							g_CompressData[15] = (byte) (timeS % 256);
							timeS /= 256;
							g_CompressData[16] = (byte) (timeS);
							g_CompressData[17] = (byte) (timeLittleS % 256);
							g_CompressData[18] = (byte) (timeLittleS / 256);
							g_CompressData[19] = (byte) (gFirstDots[i].angle % 256);
							g_CompressData[20] = (byte) (gFirstDots[i].angle / 256);
							gPreStatus = retStr;
							penStrokeDot(g_CompressData, isTRC, bOID4);
						}
					}
					// The buffer is flushed only once per stroke; pen-down resets the state to 0.
					gFirstDotsCheckState = 2;
				}

				// A held third point that was confirmed goes out as a move before the current dot.
				if (gbPt3Remain)
				{
					int timeLittleS = (int) (gPt3TimeLong % 1000);
					long timeS = (gPt3TimeLong / 1000);

					int sectionBlock = (gSID * 1024 + gBID);
					g_CompressData[0] = gPt3Counter;
					g_CompressData[1] = (byte) (sectionBlock / 256);
					g_CompressData[2] = (byte) (gOID);
					g_CompressData[3] = (byte) (sectionBlock % 256);
					g_CompressData[4] = (byte) (gPID);
					g_CompressData[5] = (byte) (gPt3X % 256);
					g_CompressData[6] = (byte) (gPt3X / 256);
					g_CompressData[7] = (byte) (gPt3fx);
					g_CompressData[8] = (byte) (gPt3Y % 256);
					g_CompressData[9] = (byte) (gPt3Y / 256);
					g_CompressData[10] = (byte) (gPt3fy);
					g_CompressData[11] = (byte) (gPt3Force % 256);
					g_CompressData[12] = (byte) (gPt3Force / 256);
					g_CompressData[13] = (byte) (timeS % 256);
					timeS /= 256;
					g_CompressData[14] = (byte) (timeS % 256);
					timeS /= 256;
					g_CompressData[15] = (byte) (timeS % 256);
					timeS /= 256;
					g_CompressData[16] = (byte) (timeS);
					g_CompressData[17] = (byte) (timeLittleS % 256);
					g_CompressData[18] = (byte) (timeLittleS / 256);
					g_CompressData[19] = (byte) (gPt3Angle % 256);
					g_CompressData[20] = (byte) (gPt3Angle / 256);

					gPreStatus = "Pen Move";
					penStrokeDot(g_CompressData, isTRC, bOID4);
					gbPt3Remain = false;
				}

				// Example: systemTime=123456789 gives milliseconds 789 (bytes 0x15,0x03) and
				// seconds 123456, which is bytes 0x40,0xE2,0x01,0x00.
				int timeLittleS = (int) (systemTime % 1000);
				long timeS = (systemTime / 1000);
				int sectionBlock = (gSID * 1024 + gBID);
				g_CompressData[0] = dataCount;
				g_CompressData[1] = (byte) (sectionBlock / 256);
				g_CompressData[2] = (byte) (gOID);
				g_CompressData[3] = (byte) (sectionBlock % 256);
				g_CompressData[4] = (byte) (gPID);
				g_CompressData[5] = (byte) (gAbsXM % 256);
				g_CompressData[6] = (byte) (gAbsXM / 256);
				g_CompressData[7] = (byte) (gAbsfx);
				g_CompressData[8] = (byte) (gAbsYM % 256);
				g_CompressData[9] = (byte) (gAbsYM / 256);
				g_CompressData[10] = (byte) (gAbsfy);
				g_CompressData[11] = (byte) (force % 256);
				g_CompressData[12] = (byte) (force / 256);
				g_CompressData[13] = (byte) (timeS % 256);
				timeS /= 256;
				g_CompressData[14] = (byte) (timeS % 256);
				timeS /= 256;
				g_CompressData[15] = (byte) (timeS % 256);
				timeS /= 256;
				g_CompressData[16] = (byte) (timeS);

				g_CompressData[17] = (byte) (timeLittleS % 256);
				g_CompressData[18] = (byte) (timeLittleS / 256);
				g_CompressData[19] = (byte) (angle % 256);
				g_CompressData[20] = (byte) (angle / 256);

				// The current dot's status is recorded before it is sent.
				gPreStatus = retStr;
				penStrokeDot(g_CompressData, isTRC, bOID4);
			}
		}
	}
}
