/*
 * Holds the fixed values the pen communication code shares: USB vendor and product IDs, pen model
 * names with their numeric type codes, per-model number tables, Bluetooth LE service and
 * characteristic UUIDs, and the one-byte opcodes for requests sent to the pen and the
 * notifications it sends back. Every field is static and final, so the class keeps no state and
 * callers read the fields directly. Most requests pair with a notification whose opcode is one
 * higher, so a reply can be matched to its request by value.
 */
package com.midera.tqlpencomm;

import java.util.UUID;

public class Constants {
    /**
     * PRODUCT_ID and VENDOR_ID together identify the USB device, and both fit in 16 bits as USB
     * IDs do.
     */
    public static final int PRODUCT_ID = 0x7099;

    public static final int VENDOR_ID = 0x0C45;

    /**
     * Each NAME_ string pairs with the PEN_ code of the same suffix below, so a new model needs
     * both a name and a code.
     */
    public final static String NAME_T101 = "TQL-101";
    public final static String NAME_T101A = "TQL-101A";
    public final static String NAME_T111 = "TQL-111";
    public final static String NAME_T112 = "TQL-112";
    public final static String NAME_TQ01 = "TQL-Q01";
    public final static String NAME_WB_101 = "WB-101";
    public final static String NAME_PT14_WF101 = "PT14-WF101";
    public final static String NAME_PE14_M01 = "PE14-M01";
    public final static String NAME_130_T41A = "130-T41A";
    public final static String NAME_130_T31A = "130-T31A";
    public final static String NAME_130_T41 = "130-T41";
    public final static String NAME_130_T31 = "130-T31";

    public final static String NAME_YX201 = "YX-201";

    /**
     * The type codes are not declared in numeric order: T111 is 0x01, T101A is 0x03, and 0x05
     * belongs to PE14-M01 further down. Together they fill 0x00 to 0x0B with no gaps, and YX-201
     * stands apart at 0x10.
     */
    public final static int PEN_T101 = 0x00;
    public final static int PEN_T101A = 0x03;
    public final static int PEN_T111 = 0x01;
    public final static int PEN_T112 = 0x02;
    public final static int PEN_TQ01 = 0x04;
    public final static int PEN_WB_101 = 0x06;
    public final static int PEN_PT14_WF101 = 0x07;
    public final static int PEN_PE14_M01 = 0x05;
    public final static int PEN_130_T41A = 0x08;
    public final static int PEN_130_T31A = 0x09;
    public final static int PEN_130_T41 = 0x0A;
    public final static int PEN_130_T31 = 0x0B;

    public final static int PEN_YX201 = 0x10;

    /**
     * Models share values in pairs: 101 and 101A both use 3.3641, and 111 and 112 both use 2.9431.
     * Changing one field of a pair leaves its twin unchanged.
     */
    public final static double PENLEN_DISTANCE_101 = 3.3641;
    public final static double PENLEN_DISTANCE_101A = 3.3641;
    public final static double PENLEN_DISTANCE_111 = 2.9431;
    public final static double PENLEN_DISTANCE_112 = 2.9431;
    public final static double PENLEN_DISTANCE_PT14_T101 = 2.8;
    public final static double PENLEN_DISTANCE_M4 = 2.5;
    public final static double PENLEN_DISTANCE_201 = 2.5;

    /**
     * Only the 101 and 101A models use 17 here; every other offset in this group is 180.
     */
    public final static int ANGLEOFFSET_111 = 180;
    public final static int ANGLEOFFSET_112 = 180;
    public final static int ANGLEOFFSET_PT14_T101 = 180;
    public final static int ANGLEOFFSET_101A = 17;
    public final static int ANGLEOFFSET_101 = 17;
    public final static int ANGLEOFFSET_M4 = 180;
    public final static int ANGLEOFFSET_201 = 180;

    /**
     * X and Y use the same factor, so a count of 10 scales to 15.24 along either axis.
     */
    public final static double XDIST_PERUNIT = 1.524;
    public final static double YDIST_PERUNIT = 1.524;

    /**
     * 0x2902 within the standard Bluetooth base UUID is the Client Characteristic Configuration
     * Descriptor, which a client writes to turn notifications on for a characteristic. The STR_
     * copy must hold the same text as the UUID field.
     */
    public final static UUID DESCRIPTOR_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static String STR_DESCRIPTOR_CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    /* BLE服务以及特征*/
    public final static UUID STROKE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Each service has one characteristic for writing requests and one for notifications. For the
     * stroke and command services the notify characteristic has the lower number (fff1, f101).
     * Each STR_ field repeats the text of its UUID twin, so UUID.fromString on it equals the UUID
     * field.
     */
    public final static UUID STROKE_WRITE_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public final static UUID STROKE_NOTIFY_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static String STR_STROKE_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public final static String STR_STROKE_WRITE_CHAR_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public final static String STR_STROKE_NOTIFY_CHAR_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    public final static UUID COMMAND_SERVICE_UUID = UUID.fromString("0000f100-0000-1000-8000-00805f9b34fb");
    public final static UUID COMMAND_WRITE_CHAR_UUID = UUID.fromString("0000f102-0000-1000-8000-00805f9b34fb");
    public final static UUID COMMAND_NOTIFY_CHAR_UUID = UUID.fromString("0000f101-0000-1000-8000-00805f9b34fb");
    public final static String STR_COMMAND_SERVICE_UUID = "0000f100-0000-1000-8000-00805f9b34fb";
    public final static String STR_COMMAND_WRITE_CHAR_UUID = "0000f102-0000-1000-8000-00805f9b34fb";
    public final static String STR_COMMAND_NOTIFY_CHAR_UUID = "0000f101-0000-1000-8000-00805f9b34fb";

    /**
     * The offline service reverses that numbering: write is f201 and notify is f202, so copying
     * the stroke or command pattern here would swap the two.
     */
    public final static UUID OFFLINE_SERVICE_UUID = UUID.fromString("0000f200-0000-1000-8000-00805f9b34fb");
    public final static UUID OFFLINE_WRITE_CHAR_UUID = UUID.fromString("0000f201-0000-1000-8000-00805f9b34fb");
    public final static UUID OFFLINE_NOTIFY_CHAR_UUID = UUID.fromString("0000f202-0000-1000-8000-00805f9b34fb");
    public final static String STR_OFFLINE_SERVICE_UUID = "0000f200-0000-1000-8000-00805f9b34fb";
    public final static String STR_OFFLINE_WRITE_CHAR_UUID = "0000f201-0000-1000-8000-00805f9b34fb";
    public final static String STR_OFFLINE_NOTIFY_CHAR_UUID = "0000f202-0000-1000-8000-00805f9b34fb";

    /**
     * 0x49 and 0x4A are below 0x80 and fit a signed byte without a cast. The codes further down
     * lie above 0x7F and need (byte), which stores them as negative values.
     */
    public static final byte CMD_WRITE_USB = 0x49;
    public static final byte NOTIFY_CMD_WRITE_USB = 0x4A;

    //APP发送指令给笔端回调
    public static final byte NOTIFY_PEN_TYPE = (byte) 0xE5;// 笔类型回调
    /**
     * Because Java bytes are signed, (byte) 0xE9 holds -23. A received byte must be compared with
     * these byte fields, since a byte widened to int can never equal the int literal 0xE9, which
     * is 233.
     */
    public static final byte NOTIFY_WRITE_PEN_DATATYPE = (byte) 0xE9;// Pen读写ID回调
    public static final byte NOTIFY_READ_PEN_OID = (byte) 0xF9;
    public static final byte NOTIFY_READ_OIDFORMAT = (byte) 0xE1;// OID格式
    // APP发送指令给笔端
    public static final byte READ_PEN_TYPE = (byte) 0xE4;// 笔类型,App->Pen
    /**
     * Reading and writing the pen data type use separate pairs: 0xEA pairs with 0xEB, declared
     * further down, and 0xE8 pairs with 0xE9.
     */
    public static final byte READ_PEN_DATATYPE = (byte) 0xEA;// 读取Pen ID
    public static final byte READ_PEN_OID = (byte) 0xF8;

    /**
     * 0xE6 and 0xE7 sit inside the range of the OID format codes, whose 0xE0 to 0xE3 fields appear
     * further down and in a different order.
     */
    public static final byte READ_PEN_DOTTYPE = (byte) 0xE6;// 读取OID格式
    public static final byte NOTIFY_PEN_DOTTYPE = (byte) 0xE7;// OID格式回调

    public static final byte WRITE_PEN_DATATYPE = (byte) 0xE8;// 设置Pen ID格式命令

    /**
     * The MCU setting and erase mode pairs follow the plus-one step: 0x95 to 0x96, and 0x93 to
     * 0x94.
     */
    public static final byte SET_PEN_MCU_SETTING = (byte) 0x95;
    public static final byte NOTIFY_SET_PEN_MCU_SETTING = (byte) 0x96;
    public static final byte PEN_SET_APP_ERASE_MODE = (byte) 0x93;
    public static final byte NOTIFY_SET_PEN_ERASE_MODE = (byte) 0x94;
    /**
     * This pair breaks the usual step: the write is 0xF1 and its notification is 0xF0, one lower.
     */
    public static final byte WRITE_CHANGE_APPLED = (byte) 0xF1;
    public static final byte NOTIFY_WRITE_CHANGE_APPLED = (byte) 0xF0;
    public static final byte WRITE_OTA_PARA = (byte) 0xF4;
    public static final byte NOTIFY_WRITE_OTA_PARA = (byte) 0xF5;

    /**
     * Codes 0xF2 through 0xF7 form three write-and-reply pairs: pen-point parameters (0xF2, 0xF3),
     * OTA parameters (0xF4, 0xF5) and the MAC (0xF6, 0xF7).
     */
    public static final byte WRITE_PEN_MAC = (byte) 0xF6;
    public static final byte NOTIFY_WRITE_PEN_MAC = (byte) 0xF7;
    public static final byte NOTIFY_WRITE_PENPOINT_PARA = (byte) 0xF3;

    public static final byte WRITE_PENPOINT_PARA = (byte) 0xF2;
    public static final byte NOTIFY_WRITE_OIDFORMAT = (byte) 0xE3;// OID格式回调

    public static final byte WRITE_PENENABLE_LED = (byte) 0xEE;
    public static final byte NOTIFY_WRITE_PENENABLE_LED = (byte) 0xEF;

    public static final byte READ_PENENABLE_LED = (byte) 0xEC;
    public static final byte NOTIFY_PENENABLE_LED = (byte) 0xED;

    /**
     * Unlike the public codes around them, these four are protected, so only this package and
     * subclasses can reach them.
     */
    protected static final byte CMD_WRITE_PEN_SAVE_OFFLINE_DATA = (byte) 0x47;
    protected static final byte NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS = (byte) 0x48;

    protected static final byte WRITE_PENENABLE_BLE_DEBUG = (byte) 0xFA;
    protected static final byte NOTIFY_WRITE_PENENABLE_BLE_DEBUG = (byte) 0xFB;


    public static final byte CMD_READ_OIDFORMAT = (byte) 0xE0;
    public static final byte CMD_WRITE_OIDFORMAT = (byte) 0xE2;

    public static final byte CMD_WRITE_PEN_HEARTBEAT = (byte) 0x92;// 心跳包

    public static final byte CMD_READ_MCU_UINQUE_CODE = (byte) 0x90;
    public static final byte NOTIFY_READ_MCU_UINQUE_CODE = (byte) 0x91;

    /**
     * Auto-on mode and auto-off time each use four codes in one shape: read, the read's reply,
     * write, and the write's status reply. For auto-on these are 0xB8, 0xB9, 0xBA and 0xBB.
     */
    public static final byte CMD_READ_AUTOONMODE = (byte) 0xB8;
    public static final byte CMD_WRITE_AUTOONMODE = (byte) 0xBA;

    public static final byte NOTIFY_AUTOONMODE = (byte) 0xB9;
    public static final byte NOTIFY_AUTOONMODE_STATUS = (byte) 0xBB;

    public static final byte CMD_READ_AUTOOFFTIME = (byte) 0xB0;
    public static final byte CMD_WRITE_AUTOOFFTIME = (byte) 0xB2;
    public static final byte NOTIFY_AUTOOFFTIME = (byte) 0xB1;
    public static final byte NOTIFY_AUTOOFFTIME_STATUS = (byte) 0xB3;

    public static final byte CMD_WRITE_FACTORYRESET = (byte) 0xB4;
    public static final byte NOTIFY_FACTORYRESET_STATUS = (byte) 0xB5;

    /**
     * This is the reply to READ_PEN_DATATYPE (0xEA), declared here rather than beside its request.
     */
    public static final byte NOTIFY_READ_PEN_DATATYPE = (byte) 0xEB;// Pen datatype回调
    /**
     * Sensitivity uses the same four-code shape as auto-on: read 0xD0, reply 0xD1, write 0xD2,
     * status 0xD3.
     */
    public static final byte NOTIFY_SENSITIVITY = (byte) 0xD1;
    public static final byte CMD_READ_SENSITIVITY = (byte) 0xD0;
    public static final byte CMD_WRITE_SENSITIVITY = (byte) 0xD2;
    public static final byte NOTIFY_SENSITIVITY_STATUS = (byte) 0xD3;


    /**
     * LED settings repeat that shape one block higher, at 0xD4 to 0xD7.
     */
    public static final byte NOTIFY_LED = (byte) 0xD5;
    public static final byte CMD_READ_LED = (byte) 0xD4;
    public static final byte CMD_WRITE_LED = (byte) 0xD6;
    public static final byte NOTIFY_LED_STATUS = (byte) 0xD7;

    /**
     * Customer ID has a write pair (0xDE, 0xDF) and a read pair (0xDC, 0xDD).
     */
    public static final byte CMD_WRITE_CUSTOMERID = (byte) 0xDE;
    public static final byte NOTIFY_WRITE_CUSTOMERID = (byte) 0xDF;
    public static final byte CMD_CUSTOMER_ID = (byte) 0xDC;
    public static final byte NOTIFY_CUSTOMER_ID = (byte) 0xDD;

    public static final byte CMD_MCUFIRMWARE = (byte) 0xDA;
    public static final byte NOTIFY_MCUFIRMWARE = (byte) 0xDB;

    public static final byte CMD_READ_PRESSURE = (byte) 0xD8;
    public static final byte NOTIFY_PRESSURE_VALUE = (byte) 0xD9;

    public static final byte CMD_READ_USEDMEM = (byte) 0xB6;
    public static final byte NOTIFY_USEDMEM = (byte) 0xB7;

    /**
     * Offline transfer codes occupy 0xC0 to 0xCD. Info, upload, confirm and delete each get a
     * reply one higher. Stop (0xC4) and end (0xC5) are notifications with no request code of their
     * own.
     */
    public static final byte CMD_OFFLINE_DELET = (byte) 0xC8;
    public static final byte NOTIFY_OFFLINE_DELET_STATUS = (byte) 0xC9;

    public static final byte CMD_WRITE_OFFLINE_UPLOAD = (byte) 0xC2;
    public static final byte NOTIFY_OFFLINE_UPLOAD_STATUS = (byte) 0xC3;

    public static final byte CMD_OFFLINE_INFO = (byte) 0xC0;
    public static final byte NOTIFY_OFFLINE_INFO = (byte) 0xC1;

    /**
     * The 0xA0 to 0xAD block covers name, MAC, firmware, battery and time, each request followed
     * by a reply one higher.
     */
    public static final byte CMD_READ_FIRMWARE = (byte) 0xA6;
    public static final byte NOTIFY_FIRMWARE = (byte) 0xA7;

    public static final byte CMD_WRITE_NAME = (byte) 0xA2;
    public static final byte NOTIFY_NAME_STATUS = (byte) 0xA3;

    /**
     * Beep uses the four-code read/reply/write/status shape at 0xBC to 0xBF.
     */
    public static final byte CMD_READ_BEEP = (byte) 0xBC;
    public static final byte NOTIFY_BEEP = (byte) 0xBD;
    public static final byte CMD_WRITE_BEEP = (byte) 0xBE;
    public static final byte NOTIFY_BEEP_STATUS = (byte) 0xBF;

    public static final byte CMD_READ_NAME = (byte) 0xA0;
    public static final byte NOTIFY_NAME = (byte) 0xA1;

    public static final byte CMD_READ_BATTERY = (byte) 0xA8;
    public static final byte NOTIFY_BATTERY = (byte) 0xA9;

    public static final byte CMD_READ_TIME = (byte) 0xAA;
    public static final byte CMD_WRITE_TIME = (byte) 0xAC;
    public static final byte NOTIFY_TIME = (byte) 0xAB;
    public static final byte NOTIFY_TIME_STATUS = (byte) 0xAD;

    public static final byte CMD_READ_MAC = (byte) 0xA4;
    public static final byte NOTIFY_MAC = (byte) 0xA5;

    public static final byte CMD_OFFLINE_COMFIRM = (byte) 0xC6;
    public static final byte NOTIFY_OFFLINE_COMFIRM_STATUS = (byte) 0xC7;

    public static final byte NOTIFY_OFFLINE_STOP_STATUS = (byte) 0xC4;

    /**
     * No NOTIFY_ code in this class pairs with 0xCA.
     */
    public static final byte CMD_WRITE_OFFLINE_RAW_DATA_UPLOAD = (byte) 0xCA;
    /**
     * A single code serves both pause and continue, and the reply tells them apart: 0xCC for
     * pause, 0xCD for continue.
     */
    public static final byte CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE = (byte) 0xCB;

    public static final byte NOTIFY_OFFLINE_PAUSE_STATUS = (byte) 0xCC;
    public static final byte NOTIFY_OFFLINE_CONTINUE_STATUS = (byte) 0xCD;
    public static final byte NOTIFY_OFFLINE_END_STATUS = (byte) 0xC5;
}
