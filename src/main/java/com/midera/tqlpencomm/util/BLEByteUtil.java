package com.midera.tqlpencomm.util;

/**
 * Byte helpers: hex dumps for the log, and recognising a pen by its advertisement.
 */
public class BLEByteUtil {
    /** 16-bit UUIDs of the pen's command, stroke and offline services. */
    private static final int[] PEN_SERVICES = {0xF100, 0xFFF0, 0xF200};

    /**
     * Hex dump with one space between bytes, e.g. {0xA9, 0x02} gives "A9 02".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * True when the advertisement (a list of [length, type, data] structures) lists one of the
     * pen's services among its 16-bit service UUIDs (types 0x02 and 0x03).
     */
    public static boolean isToneSmartPen(byte[] scanRecord) {
        if (scanRecord == null) {
            return false;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x02 || type == 0x03) {
                for (int j = i + 2; j + 1 <= i + len; j += 2) {
                    int uuid = (scanRecord[j] & 0xFF) | (scanRecord[j + 1] & 0xFF) << 8;
                    for (int service : PEN_SERVICES) {
                        if (uuid == service) {
                            return true;
                        }
                    }
                }
            }
            i += len + 1;
        }
        return false;
    }
}
