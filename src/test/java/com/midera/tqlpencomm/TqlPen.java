package com.midera.tqlpencomm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Plays a TQL pen on Robolectric's Bluetooth: answers the GATT connection the code opened with
 * the pen's services, and hands the pen's bytes to the GATT callback the code registered.
 */
public class TqlPen {
    public static final String MAC = "C0:FF:EE:00:00:01";

    public final BluetoothGatt gatt;
    public final BluetoothGattCallback callback;
    private final BluetoothGattCharacteristic command, stroke, offline;

    /** Bluetooth on and its permissions granted, before the code scans or connects. */
    public static void powerOn(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** The pen advertises (its service in the record): the scans the code starts next find it. */
    public static void advertise(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x00, (byte) 0xF1});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac), record, -50, 0));
    }

    /** After connect(mac): the pen accepts the connection the code opened last. */
    public static TqlPen answer(String mac) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        return new TqlPen(gatts.get(gatts.size() - 1));
    }

    private TqlPen(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        callback = shadow.getGattCallback();
        command = service(shadow, Constants.COMMAND_SERVICE_UUID, Constants.COMMAND_NOTIFY_CHAR_UUID, Constants.COMMAND_WRITE_CHAR_UUID);
        stroke = service(shadow, Constants.STROKE_SERVICE_UUID, Constants.STROKE_NOTIFY_CHAR_UUID, Constants.STROKE_WRITE_CHAR_UUID);
        offline = service(shadow, Constants.OFFLINE_SERVICE_UUID, Constants.OFFLINE_NOTIFY_CHAR_UUID, Constants.OFFLINE_WRITE_CHAR_UUID);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static BluetoothGattCharacteristic service(ShadowBluetoothGatt shadow, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(Constants.DESCRIPTOR_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        return notify;
    }

    /** Stroke records (10 bytes each, hex) as the pen notifies them while writing. */
    public void stroke(String... records) {
        notify(stroke, records);
    }

    /** Stroke records sent from the pen's memory during an offline transfer. */
    public void offline(String... records) {
        notify(offline, records);
    }

    /** A reply to a command, e.g. "A9 02 50 01" for the battery. */
    public void reply(String packet) {
        notify(command, packet);
    }

    public void disconnect() {
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notify(BluetoothGattCharacteristic characteristic, String... packets) {
        for (String packet : packets) {
            String[] hex = packet.trim().split("\\s+");
            byte[] bytes = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            callback.onCharacteristicChanged(gatt, characteristic, bytes);
        }
    }
}
