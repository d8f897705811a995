package com.midera.tqlpencomm;

import android.os.Handler;
import android.util.Log;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLELogUtil;

public class PenCommAgent implements OnBLEReceiveDataListener,OnBLEWriteDataListener, OnBLEWriteDescriptorListener{

    private static TQLPenSignal pensignal;
    private double gAngleOffsetX;
    private double gAngleOffsetY;
    private int goxa;
    private int goxb;
    private int goya;
    private int goyb;
    /**是否有矫正*/
    private boolean IsStrokeCorrector;
    /** 笔画矫正 */
    private Check check;
    private byte mPenSensitivity;
    /**判断离线传输是否停止*/
    private Boolean bIsStopOffline;
    private double PENLEN_DISTANCE;
    private int ANGLEOFFSET;
    private double XDIST_PERUNIT ;
    private double YDIST_PERUNIT ;
    private int gCurAngle;
    private int gPAngle;
    private int gCurPageID;
    private int gCurBookID;
    private int gXYDataFormat;
    private Dot lastDot;
    private double lastDistence;
    private double distence;
    private boolean bIsContinueOffline;

    private Handler mDelayHandler;

    private Runnable mReqPenTypeTimeOutRunnable;
    private Runnable mSetPenDotTypeTimeOutRunnable;
    private Runnable mSetPenEnableLEDTimeOutRunnable;
    private Runnable mReqPenDataTypeTimeOutRunnable;
    private Runnable mReqPenEnableLEDTimeOutRunnable;
    private Runnable mReqPenDotTypeTimeOutRunnable;
    private Runnable mReqPenPressureTimeOutRunnable;
    private Runnable mSetPenLEDTimeOutRunnable;
    private Runnable mReqPenOffLineDataListTimeOutRunnable;
    private Runnable mStartPenOffLineTransferTimeOutRunnable;
    private Runnable mStopPenOffLineTransferTimeOutRunnable;
    private Runnable mDeleteOfflineDataTimeOutRunnable;
    private Runnable mPauseOfflineDataTransferTimeOutRunnable;
    private Runnable mContinueOfflineDataTransferTimeOutRunnable;

    private static boolean firstDot = false;//判断收的是否是第一个点
    /**
     * 读取客户id
     */
    private void ReqCustomerID() {
        BLELogUtil.d("PenCommAgent", "ReqCustomerID ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
    }

    private void ReqPenType() {
        BLELogUtil.d("PenCommAgent", "ReqPenType ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenTypeTimeOutRunnable, 1000 * 10);
    }

    private void writePenDotType(byte type) {
        BLELogUtil.d("PenCommAgent", "writePenDotType ..." + (int) type);
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mSetPenDotTypeTimeOutRunnable, 1000 * 10);
    }

    private void writePenEnableLED(Boolean type) {
        BLELogUtil.d("PenCommAgent", "writePenEnableLED ..." + type);
        byte[] cmdPack = new byte[3];
        cmdPack[0] = -18;
        cmdPack[1] = 1;
        if (type) {
            cmdPack[2] = 1;
        } else {
            cmdPack[2] = 0;
        }
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mSetPenEnableLEDTimeOutRunnable, 1000 * 10);
    }

    /**
     * 写触点参数
     */
    private void writePenPointPara() {
        BLELogUtil.d("PenCommAgent", "writePenPointPara ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
    }

    /**
     * 升级固件
     */
    private void writePenOTA() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
    }

    private void ReqPenDataType() {
        BLELogUtil.d("PenCommAgent", "ReqPenDataType ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenDataTypeTimeOutRunnable, 1000 * 10);
    }

    private void ReqPenEnableLED() {
        BLELogUtil.d("PenCommAgent", "ReqPenEnableLED ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenEnableLEDTimeOutRunnable, 1000 * 10);
    }

    private void ReqPenDotType() {
        BLELogUtil.d("PenCommAgent", "ReqPenDotType ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenDotTypeTimeOutRunnable, 1000 * 10);
    }

    /**
     * 设置客户ID
     */
    private void WriteCustomerID(int pageStart, int pageEnd) {
        BLELogUtil.d("PenCommAgent", "WriteCustomerID ..." + pageStart + "," + pageEnd);
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
    }

    /**
     * 读取笔OID3Format
     */
    private void ReqOID3Format() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
    }

    /**
     * 读取笔压感
     */
    private void ReqPenPressure() {
        BLELogUtil.d("PenCommAgent", "ReqPenPressure ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenPressureTimeOutRunnable, 1000 * 10);
    }

    /**
     * 写OID3format
     */
    private void WriteOID3Format(int ecoSys, int pageCount, int subCount) {
        BLELogUtil.d("PenCommAgent", "WriteOID3Format ..." + ecoSys + "," + pageCount + "," + subCount);
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
    }

    /**
     * 设置笔的各种灯光
     */
    private void WritePenLED(int lightType) {
        BLELogUtil.d("PenCommAgent", "" + lightType);
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mSetPenLEDTimeOutRunnable, 1000 * 10);
    }

    /**
     * 请求笔端离线数据
     */
    private void ReqPenOffLineDataList() {
        BLELogUtil.d("PenCommAgent", "ReqPenOffLineDataList ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenOffLineDataListTimeOutRunnable, 1000 * 10);
    }

    /*
     * 开始或停止传输离线数据
     */
    private void WritePenOffLineTransfer(boolean nStart) {
        BLELogUtil.d("PenCommAgent", "WritePenOffLineTransfer ..." + nStart);
        byte[] cmdPack;
        if (nStart) {
            bIsStopOffline = false;
            cmdPack = new byte[]{};
            sendCommand(cmdPack);
            mDelayHandler.postDelayed(mStartPenOffLineTransferTimeOutRunnable, 1000 * 10);
        } else {
            bIsStopOffline = true;
            cmdPack = new byte[]{};
            sendCommand(cmdPack);
            mDelayHandler.postDelayed(mStopPenOffLineTransferTimeOutRunnable, 1000 * 10);
        }
    }

    /**
     * 删除笔内的所有离线笔记数据
     */
    private void DeleteOfflineData() {
        BLELogUtil.d("PenCommAgent", "DeleteOfflineData ...");
        byte[] cmdPack = new byte[]{};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mDeleteOfflineDataTimeOutRunnable, 1000 * 10);
    }

    /**
     * 确认接收完毕
     */
    private void WritePenOffLineConfirm(boolean bEnd) {
        BLELogUtil.d("PenCommAgent", "WritePenOffLineConfirm ..." + bEnd);
        byte[] cmdPack;
        if (bEnd) {
            cmdPack = new byte[]{};
            sendCommand(cmdPack);
        } else {
            cmdPack = new byte[]{};
            sendCommand(cmdPack);
        }
    }

    private void WriteOfflineDataPauseOrContinue(boolean bWork) {
        BLELogUtil.d("PenCommAgent", "WriteOfflineDataPauseOrContinue ...");
        byte[] cmdPack = new byte[3];
        cmdPack[0] = (byte) 203;
        cmdPack[1] = 1;
        if (bWork) {
            cmdPack[2] = 1;
            bIsStopOffline = false;
            bIsContinueOffline = true;
            mDelayHandler.postDelayed(mContinueOfflineDataTransferTimeOutRunnable, 1000 * 10);
        } else {
            cmdPack[2] = 0;
            bIsStopOffline = true;
            mDelayHandler.postDelayed(mPauseOfflineDataTransferTimeOutRunnable, 1000 * 10);
        }
        sendCommand(cmdPack);
    }

    /*
     * 离线数据保存和取消保存
     */
    private void WritePenSaveOfflineData(boolean bSave) {
        BLELogUtil.d("PenCommAgent", "WritePenSaveOfflineData ..." + bSave);
        byte[] cmdPack;
        if (bSave) {
            cmdPack = new byte[]{};
            sendCommand(cmdPack);
        } else {
            cmdPack = new byte[]{};
            sendCommand(cmdPack);
        }
    }

    /**
     * USB开启或关闭
     */
    @Deprecated
    private void WriteUsbEnable(int status) {
        BLELogUtil.d("PenCommAgent", "WriteUsbEnable ...");
        byte[] cmdPack = new byte[0];
        if (status == 0) {
            cmdPack = new byte[]{};
        } else if (status == 1) {
            cmdPack = new byte[]{};
        } else if (status == 2) {
            cmdPack = new byte[]{};
        }
        sendCommand(cmdPack);
    }

    /**
     * 将字节转换为mac字符串
     */
    private String MacBytesToHexString(byte[] bytes, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        if (length >= bytes.length) {
            length = bytes.length;
        }
        for (int i = 0; i < length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }

            stringBuilder.append(hv);
            if (i < 5)
                stringBuilder.append(":");
        }

        return stringBuilder.toString();
    }

    //计算偏差
    private double AngleToOffsetX(int a) {
        a = ((int) (a + ANGLEOFFSET)) % 360;
        return ((double) (PENLEN_DISTANCE * Math.cos(a * Math.PI / 180))) / XDIST_PERUNIT;

    }

    //计算偏差
    private double AngleToOffsetY(int a) {
        a = ((int) (a + ANGLEOFFSET)) % 360;
        return ((double) (PENLEN_DISTANCE * Math.sin(a * Math.PI / 180)* -1)) / YDIST_PERUNIT;
    }

    /**计算两角度的差值*/
    private int AngleDifferent(int a, int b) {
        int diff = Math.abs(a - b);
        if (diff > 180)
            return 360 - diff;
        else
            return diff;
    }

    private int outputForce(int inputF) {
        int outputF = 0;
        switch (mPenSensitivity) {
            case 0:
                if (inputF <= 255) {
                    outputF = inputF * 4;
                } else {
                    outputF = 1023;
                }
                break;
            case 1:
                if (inputF <= 511) {
                    outputF = inputF * 2;
                } else {
                    outputF = 1023;
                }
                break;
            case 2:
                outputF = inputF;
                break;
            case 3:
                if (inputF != 0) {
                    outputF = inputF / 2;
                    if (outputF == 0) {
                        outputF = 1;
                    }
                } else {
                    outputF = 0;
                }
                break;
            case 4:
                if (inputF != 0) {
                    outputF = inputF / 4;
                    if (outputF == 0) {
                        outputF = 1;
                    }
                } else {
                    outputF = 0;
                }
                break;
            default:
                outputF = inputF;//default no zoom
                break;
        }
        return outputF;
    }

    /** 解析笔动dot */
    private void penStrokeDot(byte[] strokes, Boolean isOnline, Boolean IsStrokeCorrector) {
        Dot w_dotPenData = new Dot();
        w_dotPenData.SectionID = ((strokes[1] & 0xFF) * 256 + (strokes[3] & 0xFF)) / 1024;
        w_dotPenData.OwnerID = (strokes[2] & 0xFF);
        w_dotPenData.BookID = ((strokes[1] & 0xFF) * 256 + (strokes[3] & 0xFF)) % 1024;
        w_dotPenData.Counter = (strokes[0] & 0xFF);
        w_dotPenData.PageID = (strokes[4] & 0xFF);
        w_dotPenData.x = (strokes[5] & 0xFF) + (strokes[6] & 0xFF) * 256;
        w_dotPenData.fx = (strokes[7] & 0xFF) * 100 / 128;
        w_dotPenData.y = (strokes[8] & 0xFF) + (strokes[9] & 0xFF) * 256;
        w_dotPenData.fy = (strokes[10] & 0xFF) * 100 / 128;
        w_dotPenData.force = (strokes[12] & 0xFF) * 256 + (strokes[11] & 0xFF);
        int curAngle = (int) ((strokes[19] & 0xFF | (strokes[20] << 8) & 0xFF00));

        Log.i("PenCommAgent", "" + curAngle);

        w_dotPenData.angle = curAngle;
        if (w_dotPenData.PageID >= 0 && w_dotPenData.BookID >= 0) {
            if (gXYDataFormat == 0 || gXYDataFormat == 2) {
                int GBPageID = w_dotPenData.BookID * 256 + w_dotPenData.PageID;
                int id_col = GBPageID / 74;
                int id_row = GBPageID % 74;
                w_dotPenData.x = w_dotPenData.x + id_row * 221;
                w_dotPenData.y = w_dotPenData.y + id_col * 217;
                w_dotPenData.BookID = 0;
                w_dotPenData.PageID = 0;
                if (gXYDataFormat == 2) {
                    int gbidnew = w_dotPenData.x / 315;
                    w_dotPenData.x = w_dotPenData.x % 315;
                    gbidnew = gbidnew + (w_dotPenData.y / 309) * 52;
                    w_dotPenData.BookID = gbidnew / 256;
                    w_dotPenData.PageID = gbidnew % 256;
                    w_dotPenData.y = w_dotPenData.y % 309;
                }
            }
            w_dotPenData.timelong = ((long) (strokes[13] & 0xFF) + ((strokes[14] & 0xFF) << 8) + ((strokes[15] & 0xFF) << 16) + ((strokes[16] & 0xFF) << 24)) * 1000L + (strokes[17] & 0xFF) + ((strokes[18] & 0xFF) << 8);
            w_dotPenData.force = outputForce(w_dotPenData.force);
            if (!firstDot && (w_dotPenData.force > 0)) {
                gAngleOffsetX = AngleToOffsetX(curAngle);
                gAngleOffsetY = AngleToOffsetY(curAngle);
                gCurAngle = curAngle;
                gPAngle = curAngle;
            } else {
                int diff = AngleDifferent(curAngle,  gCurAngle);
                int Preschange = AngleDifferent(curAngle, gPAngle);
                if (diff > 45 && Preschange < 5) {
                    gAngleOffsetX = AngleToOffsetX(curAngle);
                    gAngleOffsetY = AngleToOffsetY(curAngle);
                    gCurAngle = curAngle;
                }
                if (Preschange < 10) {
                    gPAngle = curAngle;
                }
            }
            //笔角度差补偿
            goxa = (int) gAngleOffsetX;
            goxb = (int) ((gAngleOffsetX - (float) goxa) * 100);
            goya = (int) gAngleOffsetY;
            goyb = (int) ((gAngleOffsetY - (float) goya) * 100);
            w_dotPenData.x = w_dotPenData.x - goxa;
            w_dotPenData.fx = w_dotPenData.fx - goxb;
            if (w_dotPenData.fx < 0) {
                w_dotPenData.fx += 100;
                w_dotPenData.x--;
                if (w_dotPenData.x < 0)
                    w_dotPenData.x = 0;
            } else if (w_dotPenData.fx >= 100) {
                w_dotPenData.fx -= 100;
                w_dotPenData.x++;
            }
            w_dotPenData.y = w_dotPenData.y - goya;
            w_dotPenData.fy = w_dotPenData.fy - goyb;
            if (w_dotPenData.fy < 0) {
                w_dotPenData.fy += 100;
                w_dotPenData.y--;
                if (w_dotPenData.y < 0)
                    w_dotPenData.y = 0;
            } else if (w_dotPenData.fy >= 100) {
                w_dotPenData.fy -= 100;
                w_dotPenData.y++;
            }//笔角度差补偿
            sendDot(w_dotPenData, isOnline);
        }
    }

    private void sendDot(Dot w_dotPenData, boolean isOnline) {
        Dot tmpDot = w_dotPenData;
        Log.i("PenCommAgent", "=======draw dot=======down gCurBookID = " + gCurBookID +", gCurPageID = " + gCurPageID + ",firstDot==" + firstDot + ",counter==" + tmpDot.Counter);
        if (tmpDot.x < 0) {
            tmpDot.x = 0;
        }
        if (tmpDot.y < 0) {
            tmpDot.y = 0;
        }
        if (tmpDot.force > 0) {
            if (!firstDot) {
                firstDot = true;
                gCurBookID = tmpDot.BookID;
                gCurPageID = tmpDot.PageID;
                tmpDot.type = Dot.DotType.PEN_DOWN;
                lastDot = w_dotPenData;
                lastDistence = 1;
            } else {
                if (gCurPageID != tmpDot.PageID || gCurBookID != tmpDot.BookID) {
                    return;
                }
                gCurBookID = tmpDot.BookID;
                gCurPageID = tmpDot.PageID;
                tmpDot.type = Dot.DotType.PEN_MOVE;
                lastDistence = Math.max(Math.abs(tmpDot.x + tmpDot.fx / 100 - lastDot.x - lastDot.fx / 100), Math.abs(tmpDot.y + tmpDot.fy / 100 - lastDot.y - lastDot.fy / 100)) + 1;
                lastDot = tmpDot;
            }
        } else {
            if (firstDot) {
                distence = Math.max(Math.abs(tmpDot.x + tmpDot.fx / 100 - lastDot.x - lastDot.fx / 100), Math.abs(tmpDot.y + tmpDot.fy / 100 - lastDot.y - lastDot.fy / 100)) + 1;
                if (distence / lastDistence > 5 && lastDistence < 40) {
                    tmpDot.x = lastDot.x;
                    tmpDot.fx = lastDot.fx;
                    tmpDot.y = lastDot.y;
                    tmpDot.fy = lastDot.fy;
                }
                firstDot = false;
                tmpDot.type = Dot.DotType.PEN_UP;
                lastDot = tmpDot;
            }
        }
        if (tmpDot.type == null && tmpDot.force == 0)
            return;
        if (IsStrokeCorrector) {
            for (Dot dot : this.check.CheckDot(tmpDot)) {
                if (isOnline)
                    pensignal.onReceiveDot(dot);
                else
                    pensignal.onReceiveOfflineStrokes(dot);
            }
        } else {
            if (isOnline)
                pensignal.onReceiveDot(tmpDot);
            else
                pensignal.onReceiveOfflineStrokes(tmpDot);
        }
    }

}
