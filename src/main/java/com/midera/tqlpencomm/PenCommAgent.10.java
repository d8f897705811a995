/*
 * Keeps a MAC whitelist and an offline table in a SQLite database the caller supplies, measures
 * angles between points or vectors, and replays dot packets from a text file of hex bytes.
 * readTestData reads the file's lines through BLEFileUtil and cuts each line into 10-byte packets.
 * It hands each packet to split with false. The shared SimpleDateFormat parses the fixed reference
 * time and also formats dot timestamps for the test log. The insert and delete methods close the
 * database they are given, so the caller must reopen it before using it again.
 */
package com.midera.tqlpencomm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.util.BLEFileUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PenCommAgent implements OnBLEReceiveDataListener,
        OnBLEWriteDataListener, OnBLEWriteDescriptorListener {
    private boolean IsSaveLog;                  // 是否保存dot数据到文件

    private SimpleDateFormat format;

    /**
     * Counts whole seconds from the reference time parsed by format up to now; if parsing fails,
     * the error is only logged and the count stays at zero.
     */
    private void updateOfflineTime() {
        long g_timer = 0;
        try {
            Date d1 = format.parse("2010-01-01 00:00:00");
            // 距 2010-01-01 00:00:00 的秒数
            g_timer = (System.currentTimeMillis() - d1.getTime()) / 1000;
        } catch (Exception e) {
            Log.e("PenCommAgent", "error:" + e.getMessage());
        }
    }
    /**
     * True selects the whiteList table of MAC strings and false the offline table; "if not exists"
     * makes repeat calls harmless, and a null db does nothing.
     */
    private  void createTable(SQLiteDatabase db,Boolean list){
        String sql = "create table if not exists whiteList (mac CHAR(20))";
        if (list == false) {
            sql = "create table if not exists offline (data CHAR(50))";
        }

        if (db != null) {
            db.execSQL(sql);
        }
    }

    private  Boolean bIsExists(SQLiteDatabase db, String mac){
        String tableName="whiteList";
        Cursor cursor=null;
        Boolean bRet=false;
        if (db!=null) {
            // Every row is read and compared in Java, so a match must be exact and case-sensitive,
            // and the cost grows with the table; a null db returns false before any query.
            cursor = db.query(tableName, null, null, null, null, null, null);
        }else return bRet;

        if (cursor!=null){
            while (cursor.moveToNext()){
                String name=cursor.getString(cursor.getColumnIndex("mac"));

                if (name!=null&&name.equals(mac)){
                    bRet=true;
                    break;
                }
            }
            cursor.close();
            cursor=null;
        }

        return bRet;
    }

    private  void insert(SQLiteDatabase db,String mac,Boolean list) {
        String tableName = "offline";
        if (list) {
            tableName = "whiteList";
        }
        // A row is written only when list is true, and then into whiteList; with false nothing is
        // stored.
        if (list){
            ContentValues cv = new ContentValues();
            cv.put("mac", mac);
            if (db != null) {
                db.insert(tableName, null, cv);
                // The database is closed right after the insert, so the caller cannot use the same
                // handle again.
                db.close();
            }
        }

    }
    /**
     * Clears all offline rows but keeps the table, then closes db; a null or already closed db is
     * left untouched.
     */
    public void deleteOfflineTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.execSQL("delete from offline");
            Log.e("PenCommAgent","delete from database----");
            db.close();
        }
    }

    /**
     * 获取线角度
     */
    private double GetAngleAMB(double x1, double y1, double x2, double y2, double x3, double y3) {

        // Both vectors start at the middle point (x2,y2); for example (1,0),(0,0),(0,1) gives a=1,
        // b=0, c=0, d=1, a dot product of 0 and 90 degrees.
        double a = x1 - x2;
        double b = y1 - y2;
        double c = x3 - x2;
        double d = y3 - y2;

        double j = a * c + b * d;
        double k = (Math.sqrt((a * a) + (b * b))) * (Math.sqrt(c * c + d * d));

        // The result lies between 0 and 180 degrees; if either end point equals the middle one, k
        // is 0 and the result is NaN.
        double l = Math.acos(j / k);

        return l * 180 / Math.PI;
    }

    /**
     * 获取坐标角度
     * ----------->x
     * --|  |  |
     * --|  |  |
     * y
     */
    private double getAngleAMB(double x1, double y1, double x2, double y2) {
        // Both pairs are treated as vectors from the origin; (1,0) and (1,1) give n=1, j=1,
        // k≈1.414 and about 45 degrees, and a zero-length vector gives NaN.
        double n = x1 * x2 + y1 * y2;
        double j = Math.sqrt((x1 * x1) + (y1 * y1));
        double k = Math.sqrt(x2 * x2 + y2 * y2);

        return Math.acos(n / (j * k)) * 180 / Math.PI;
    }

    public void readTestData(String path) {

        if (path == null || path.equals("")) {
            return;
        }

        IsSaveLog = false;
        // 读取测试数据
        List<String> list;
        // Blank or whitespace-only lines are skipped, and only IOException is caught, so a bad hex
        // token propagates out of this method.
        try {
            list = BLEFileUtil.readFileToList(path);
            if (list != null && list.size() > 0) {
                for (int i = 0, len = list.size(); i < len; i++) {
                    if (list.get(i) != null && !list.get(i).trim().equals("")) {
                        splitReadTestData(list.get(i));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // 解析10字节一组的Dot数据
    private void splitReadTestData(String hexStr) {
        String[] items = hexStr.split(" ");
        int length = items.length;
        int[] data = new int[length];
        byte[] bData = new byte[length];
        for (int i = 0; i < items.length; i++) {
            // Tokens must be hex bytes separated by single spaces; "ff" parses to 255 and narrows
            // to byte -1, and a non-hex token throws NumberFormatException.
            data[i] = Integer.parseInt(items[i], 16);
            bData[i] = (byte) (data[i]);
        }
        // A line is used only if its byte count is a multiple of 10: 20 tokens give two packets,
        // while 15 tokens are dropped entirely.
        if (length % 10 == 0) {
            int packageCount = length / 10;
            for (int i = 0; i < packageCount; i++) {
                byte[] dot = new byte[10];
                System.arraycopy(bData, 10 * i, dot, 0, 10);
                try {
                    // Each packet's exception is caught on its own, so later packets on the same
                    // line are still processed.
                    split(dot, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存Dots数据 -- 用于测试
     * 保存到 TQL/dot.txt
     */
    private void saveDotsToLog(Dot dot) {
        String datetime = "";
        try {
            Date d1 = format.parse("2010-01-01 00:00:00");
            // timelong is added as milliseconds after the reference time; if parsing fails,
            // datetime stays empty and the line is still written.
            Date d2 = new Date(d1.getTime() + dot.timelong);
            datetime = format.format(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each coordinate joins an integer part and hundredths, so x=12 with fx=34 is written as
        // 12.34.
        BLEFileUtil.writeTxtToFile("timer: " + datetime + " BookID: "
                        + dot.BookID + " PageID: " + dot.PageID
                        + " Counter: " + dot.Counter + "  pointX: "
                        + ((float) ((float) dot.fx / 100.0) + dot.x)
                        + "  pointY: "
                        + ((float) ((float) dot.fy / 100.0) + dot.y)
                        + "  force: " + dot.force + "  angle: " + dot.angle,
                "/mnt/sdcard/TQL/", "dot.txt");
    }

}
