/*
 * Finds a USB pen by vendor and product id, asks for permission when needed, claims interface 0
 * and runs its traffic on worker threads of one cached pool. ReceiveDataRunnable keeps packets
 * whose first byte is 0xD0, 0xD1 or 0xD2 and queues them in queueOnLine, and OutputDataRunnable
 * hands them to the listener. Commands and heartbeats use either a bulk or a control transfer,
 * chosen by the penType that getEndpoints sets. A receiver registered in the constructor handles
 * attach, detach and permission broadcasts; stop ends the loops, and close also releases the
 * device. Set the listener before connecting, since results are reported only to it.
 */
package com.midera.tqlpencomm.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.midera.tqlpencomm.Constants;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * usb连接工具类
 * 耗时操作异步处理
 */
public class UsbController {
    private static final String TAG = "UsbController";
    private static UsbController instance = null;
    /**
     * These are the ids the pen must match, both in findUsbDevice and in the attach and detach
     * handling. setId and connectUsbDevice(int, int) replace the defaults taken from Constants.
     */
    private int vendorId = Constants.VENDOR_ID;
    private int productId = Constants.PRODUCT_ID;
    /**
     * Set by getEndpoints: "130-T41A" for an interface with several endpoints, "TQL-Q01" for a
     * single-endpoint one. SendCommandRunnable and HeartbeatRunnable choose their transfer method
     * by this value.
     */
    private String penType;
    private Context mContext;
    private UsbManager mUsbManager;

    private UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpointIn;
    private UsbEndpoint mUsbEndpointOut;
    private UsbCallbackListener mUsbCallbackListener;
    private boolean isRegister = false;
    private ThreadPoolExecutor mThreadPool;

    private ReceiveDataRunnable mReceiveDataRunnable;
    private OutputDataRunnable mOutputDataRunnable;
    private HeartbeatRunnable mHeartbeatRunnable;
    /**
     * Holds byte[] packets passed from the receive loop, which adds them, to the output loop,
     * which polls them. The concurrent queue lets these two pool threads share it without locks.
     */
    private ConcurrentLinkedQueue queueOnLine;

    public UsbController(Context context) {
        mContext = context;
        if (!isRegister) {
            // From Android 14 a receiver of the app's own permission broadcast must say it is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mUsbReceiver, makeUsbFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mUsbReceiver, makeUsbFilter());
            }
            isRegister = true;
        }
        if (null == mUsbManager) {
            Log.i("TAG", "mUsbManager == null");
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        if (queueOnLine == null) {
            Log.i("TAG", "queueOnLine == null");
            queueOnLine = new ConcurrentLinkedQueue();
        }
        if (mThreadPool == null) {
            // With no core threads and a SynchronousQueue, each submitted task runs at once on an
            // idle or a new thread and never waits behind the long-running loops. Idle threads end
            // after 3 seconds.
            mThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue());
        }
    }

    /**
     * The first call builds the controller with that call's context. Later calls return the same
     * object and do not use their context.
     */
    public static UsbController getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbController.class) {
                if (instance == null) {
                    instance = new UsbController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns this, so calls such as getInstance(ctx).setId(v, p).connectUsbDevice() can be
     * chained. The new ids also apply to the receiver's attach and detach checks.
     */
    public UsbController setId(int vendor, int product) {
        vendorId = vendor;
        productId = product;
        return this;
    }

    public void setUsbCallbackListener(UsbCallbackListener usbCallbackListener) {
        mUsbCallbackListener = usbCallbackListener;
    }


    public void connectUsbDevice() {
        connectUsbDevice(vendorId, productId);
    }

    /**
     * Returns at once; the transfer runs on a pool thread and its result is only logged. Each
     * command is its own task, so two commands sent back to back may run on different threads in
     * either order.
     */
    public void sendCommand(byte[] commands) {
        mThreadPool.execute(new SendCommandRunnable(commands));
    }

    /**
     * 广播过滤器
     */
    private IntentFilter makeUsbFilter() {
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(ACTION_USB_PERMISSION);
        return usbFilter;
    }

    /**
     * 查找设备
     */
    public UsbDevice findUsbDevice() {
        return findUsbDevice(vendorId, productId);
    }

    /**
     * 查找设备
     */
    public UsbDevice findUsbDevice(int vendorId, int productId) {
        // Returns null when there is no manager or no matching device. If several devices match,
        // the loop keeps the last one it sees.
        if (mUsbManager == null)
            return null;
        HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();
        UsbDevice penUsbDevice = null;
        for (UsbDevice device : mDeviceList.values()) {
            if (device != null && device.getVendorId() == vendorId && device.getProductId() == productId) {
                penUsbDevice = device;
            }
        }
        return penUsbDevice;
    }

    /**
     * 连接设备
     */
    public void connectUsbDevice(UsbDevice device) {

        // A null device is ignored with no callback. With permission it connects at once;
        // otherwise the answer from the system dialog arrives as an ACTION_USB_PERMISSION
        // broadcast, and mUsbReceiver then calls this method again.
        if (device != null) {
            if (mUsbManager.hasPermission(device)) {
                Log.i("TAG", "有权限");
                connect(device);
            } else {
                Log.i("TAG", "没权限");
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
                // Both the permission reply and the attach events reach mUsbReceiver, because
                // makeUsbFilter includes ACTION_USB_PERMISSION. The reply's extras are filled in by
                // the system, so the PendingIntent is mutable (and, being mutable, explicit).
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                mUsbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    /**
     * Action of the permission reply. The request intent is bound to this app's package, so the
     * reply goes to this app's receiver.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On attach of a device with the pen's vendor and product id, connectUsbDevice(UsbDevice)
            // connects or asks for permission; other devices are left alone.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && device.getVendorId() == vendorId && device.getProductId() == productId) {
                    connectUsbDevice(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || device.getVendorId() != vendorId || device.getProductId() != productId) {
                    return;  // not the pen
                }
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.disconnection();
                }
                // stop only ends the worker loops and empties the queue. The connection stays
                // claimed until close is called.
                stop();
            } else if (action.equals(ACTION_USB_PERMISSION)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A denied request and a missing extra both count as refusal, since the default is
                // false, and both are reported through connectionFailed.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        connectUsbDevice(device);
                    }
                } else {
                    if (mUsbCallbackListener != null){
                        mUsbCallbackListener.connectionFailed("usb device no permission");
                    }
                }

            }
        }
    };

    /**
     * 连接设备
     */
    public void connectUsbDevice(int vendor, int product) {
        // The ids are stored first, so they stay in effect for later broadcasts even when no
        // device is found. A missing device ends the call with no callback.
        setId(vendor, product);
        mUsbDevice = findUsbDevice(vendor, product);
        if (mUsbDevice != null) {
            if (mUsbManager.hasPermission(mUsbDevice)) {
                connect(mUsbDevice);
            } else {
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                mUsbManager.requestPermission(mUsbDevice, pendingIntent);
            }
        }
    }

    /**
     * Only interface 0 is used. Returns true only when the interface is claimed and an input
     * endpoint was found; only then do the receive loops start. A false result can still come
     * after connectionSuccess.
     */
    public boolean connect(UsbDevice device) {
        Log.i("TAG", "connectUsbDevices(UsbDevice device)");
        boolean result = false;
        boolean isConnected = false;
        if (mUsbManager == null || device == null) {
            Log.i("TAG", "mUsbManager == null || device == null");
            if (mUsbCallbackListener != null)
                mUsbCallbackListener.connectionFailed("usbManager == null || usbDevice == null");
            return false;
        } else {
            isConnected = true;
        }
        UsbInterface usbInterface = device.getInterface(0);
        mUsbInterface = usbInterface;
        // 设备接口不存在
        if (usbInterface == null) {
            Log.i("TAG", "mUsbInterface == null");
            isConnected = false;
            if (mUsbCallbackListener != null)
                mUsbCallbackListener.connectionFailed("usbInterface == null");
        }
        try {
            // 获取设备接口的通信通道
            UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(device);
            mUsbDeviceConnection = usbDeviceConnection;
            // The true argument forces the claim, detaching a kernel driver that holds the
            // interface. A null connection from openDevice fails here and ends in the catch block.
            boolean b = usbDeviceConnection.claimInterface(usbInterface, true);
            Log.i("TAG", "打开传输端点" + b);
            if (b) {
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionSuccess();
                }

                //输入/输出端点
                getEndpoints(usbInterface);
                if (mUsbEndpointIn == null) {
                    Log.i("TAG", "mUsbEndpointIn == null");
                    isConnected = false;
                    if (mUsbCallbackListener != null)
                        mUsbCallbackListener.connectionFailed("usbEndpointIn == null");
                } else {
                    // 打开接收数据线程
                    receiveData(usbDeviceConnection);
                }
                // result is set only on this path, so a failed claim or an exception leaves it
                // false.
                result = isConnected;
            } else {
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionFailed("claimInterface() is failed");
                }
            }
        } catch (Exception e) {
            if (mUsbCallbackListener != null)
                mUsbCallbackListener.connectionFailed(e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    // 接收数据
    private void receiveData(UsbDeviceConnection usbDeviceConnection) {
        // New runnables are made for each connection because a stopped runnable's loop has already
        // ended. The fields keep them so that stop can signal them.
        mReceiveDataRunnable = new ReceiveDataRunnable(usbDeviceConnection);
        mOutputDataRunnable = new OutputDataRunnable();

        mThreadPool.execute(mReceiveDataRunnable);
        mThreadPool.execute(mOutputDataRunnable);
    }

    /**
     * 接收数据线程
     */
    private class ReceiveDataRunnable implements Runnable {
        private UsbDeviceConnection mUsbDeviceConnection;
        private volatile Boolean stopMe;

        public ReceiveDataRunnable(UsbDeviceConnection usbDeviceConnection) {
            mUsbDeviceConnection = usbDeviceConnection;
            stopMe = true;
        }

        public void stopMe() {
            stopMe = false;
        }

        @Override
        public void run() {
            try {
                // Runs while stopMe is true. After stopMe() the loop ends only at its next check,
                // which can be as much as one 2000 ms transfer later.
                while (stopMe) {
                    Thread.sleep(1);
                    int nUSBBufferSize = mUsbEndpointIn.getMaxPacketSize();
                    // A new array for each read means arrays already queued are never overwritten
                    // by later reads.
                    final byte[] usbData = new byte[nUSBBufferSize];
                    // The returned length is not checked. On a timeout the buffer stays all zero,
                    // so its first byte is 0 and the filter below drops it.
                    mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, usbData, usbData.length, 2000);
                    // Masks the signed byte to the range 0..255. A first byte of (byte) 0xD1,
                    // which Java reads as -47, becomes 209, equal to 0xD1, so the packet is
                    // queued; any other first value is discarded.
                    int nRequestID = usbData[0] & 0xff;
                    if (nRequestID == 0xD0 || nRequestID == 0xD1 || nRequestID == 0xD2) {
                        queueOnLine.add(usbData);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 输出线程
     */
    private class OutputDataRunnable implements Runnable {
        private volatile Boolean stopMe;

        public OutputDataRunnable() {
            stopMe = true;
        }

        public void stopMe() {
            stopMe = false;
        }

        @Override
        public void run() {
            try {
                while (stopMe) {
                    Thread.sleep(5);
                    // Each wake-up drains every queued packet in arrival order, then sleeps 5 ms
                    // again. receiveData therefore runs on this pool thread, and a slow listener
                    // delays the packets behind it.
                    while (!queueOnLine.isEmpty()) {
                        byte[] data = (byte[]) queueOnLine.poll();
                        if (data != null) {
                            synchronized (data) {
                                if (data != null) {
                                    if (mUsbCallbackListener != null)
                                        mUsbCallbackListener.receiveData(data);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 获取输入/输出端点
     */
    private void getEndpoints(UsbInterface intf) {
        Log.i("TAG", "getEndpoints: " + intf.getEndpointCount());
        if (intf != null) {
            // More than one endpoint selects the "130-T41A" path. Every interrupt endpoint is
            // checked, and the last IN and OUT ones found become the input and output endpoints.
            int interfaceCount = intf.getEndpointCount();
            if (interfaceCount > 1) {
                penType = "130-T41A";
                for (int index = 0; index < interfaceCount; index++) {
                    UsbEndpoint ep = intf.getEndpoint(index);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            Log.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_IN");
                            mUsbEndpointIn = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            Log.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_OUT");
                            mUsbEndpointOut = ep;
                        }
                    }
                }
            } else {
                penType = "TQL-Q01";
                // For "TQL-Q01" only endpoint 0 is examined, and only as input. No output endpoint
                // is chosen; commands go out by control transfer instead.
                UsbEndpoint ep = intf.getEndpoint(0);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        Log.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_IN");
                        mUsbEndpointIn = ep;
                    }
                }
            }
        }
    }

    /**
     * 发送指令消息封装
     */
    private class SendCommandRunnable implements Runnable {
        private byte[] bytes;

        public SendCommandRunnable(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            // penType is null until getEndpoints has run, so a command sent before a successful
            // connect is dropped.
            if ("130-T41A".equals(penType)) {
                if (mUsbDeviceConnection == null || mUsbEndpointOut == null || bytes == null)
                    return;
                // A result of 0 or less counts as failure and is only logged; nothing reaches the
                // listener.
                int result = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, bytes, bytes.length, 0);
                Log.i("TAG", result <= 0 ? "发送指令失败" : "发送指令成功");
            } else if ("TQL-Q01".equals(penType)) {
                if (mUsbDeviceConnection == null || mUsbEndpointIn == null || bytes == null)
                    return;
                // Goes out on the control pipe with fixed request values. mUsbEndpointIn is
                // checked above but not used in the transfer.
                int result = mUsbDeviceConnection.controlTransfer(0x21, 9, 0x200, 0, bytes, bytes.length, 0);
                Log.i("TAG", result <= 0 ? "发送指令失败" : "发送指令成功");
            }
        }
    }


    /**
     * 心跳包点
     */
    public void startHeartbeat(byte[] bytes) {

        // The loop may start before connecting. While penType is unset, or the connection or
        // endpoint is missing, it just sleeps again, and it begins sending once connect has set
        // them up.
        mHeartbeatRunnable = new HeartbeatRunnable(bytes);
        mThreadPool.execute(mHeartbeatRunnable);

    }

    private class HeartbeatRunnable implements Runnable {

        private byte[] mBytes;
        private volatile Boolean stopMe;

        public HeartbeatRunnable(byte[] bytes) {
            mBytes = bytes;
            stopMe = true;
        }

        public void stopMe() {
            stopMe = false;
        }

        @Override
        public void run() {
            try {
                while (stopMe) {
                    // Sends once every 2000 ms, starting after the first wait. After stopMe() the
                    // loop ends within one sleep plus one transfer.
                    Thread.sleep(2000);
                    if ("TQL-Q01".equals(penType)) {
                        // continue skips only this round, so the heartbeat keeps waiting for a
                        // connection rather than ending.
                        if (mUsbDeviceConnection == null || mUsbEndpointIn == null || mBytes == null)
                            continue;
                        int result = mUsbDeviceConnection.controlTransfer(0x21, 9, 0x200, 0, mBytes, mBytes.length, 2000);
                        Log.i("TAG", result <= 0 ? "发送心跳失败" : "发送心跳成功");
                    } else if ("130-T41A".equals(penType)) {
                        if (mUsbDeviceConnection == null || mUsbEndpointOut == null || mBytes == null)
                            continue;
                        int result = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, mBytes, mBytes.length, 2000);
                        Log.i("TAG", result <= 0 ? "发送心跳失败" : "发送心跳成功");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 关闭 Usb 连接
     */
    public void stop() {
        Log.i(TAG, "close USB Connection");
        if (mReceiveDataRunnable != null)
            mReceiveDataRunnable.stopMe();
        if (mHeartbeatRunnable != null)
            mHeartbeatRunnable.stopMe();
        if (mOutputDataRunnable != null)
            mOutputDataRunnable.stopMe();
        // Clearing drops packets not yet given to receiveData. The device connection itself stays
        // open here.
        if (queueOnLine != null && !queueOnLine.isEmpty())
            queueOnLine.clear();

    }

    /**
     * 释放所有资源
     */
    public void close() {
        stop();
        // The release runs only when both the connection and the interface are set. stop runs
        // first, so the loops are told to end before the connection closes.
        if (mUsbDeviceConnection != null && mUsbInterface != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbInterface = null;
        }
        // Once the receiver is unregistered, this object no longer handles attach, detach or
        // permission broadcasts.
        if (isRegister) {
            mContext.unregisterReceiver(mUsbReceiver);
            isRegister = false;
        }
    }

    /**
     * Broadcast-driven callbacks come from the receiver's thread, the main thread by default.
     * receiveData always runs on the pool thread of OutputDataRunnable.
     */
    public interface UsbCallbackListener {

        void connectionSuccess();

        void connectionFailed(String content);

        void disconnection();

        void receiveData(byte[] data);
    }

}
