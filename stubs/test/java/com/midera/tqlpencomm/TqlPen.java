/*
 * Stand-in for the TQL smart pen, a device, played on Robolectric's Bluetooth: it advertises its
 * service, accepts the GATT connection that the code opened last, acknowledges each write a
 * connection interval after the code's call (as the Bluetooth stack does), answers the commands it knows (battery,
 * pen type, offline list and transfer) and sends what it writes as the pen's 10-byte records to
 * the GATT callback that the code registered: strokes written now on the stroke characteristic,
 * strokes kept in its memory on the offline one when the code asks for them. It is a TQL-101A
 * (pen type 3), the model whose offline notes the code asks for after connecting.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TqlPen {
    public static final String MAC = "C0:FF:EE:00:00:01";
    /** The pen's clock counts seconds from 2010-01-01 (UTC). */
    private static final long EPOCH_2010 = 1262304000000L;
    /** Each dot is written with the pen held at 90 degrees and a force of 300. */
    private static final int ANGLE = 90, FORCE = 300;

    public final String mac;
    private final int battery;
    /** Strokes kept in the pen's memory, as records. */
    private final List<byte[]> memory = new ArrayList<>();
    /** The radio: acknowledges writes and sends answers in order, apart from the code's threads. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "tql-pen");
        thread.setDaemon(true);
        return thread;
    });
    public BluetoothGatt gatt;
    public BluetoothGattCallback callback;
    private BluetoothGattCharacteristic command, stroke, offline;
    private int counter;

    /** A pen with that address and battery level (percent). */
    public TqlPen(String mac, int battery) {
        this.mac = mac;
        this.battery = battery;
    }

    /** Bluetooth on and its permissions granted, before the code scans or connects. */
    public static void powerOn(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** The pen advertises (its service in the record): the scans the code starts next find it. */
    public TqlPen advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x00, (byte) 0xF1});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac), record, -50, 0));
        return this;
    }

    /**
     * The pen accepts the connection the code opened last to its address: the stack connects the
     * gatt, which reports it to the code's callback (and the code's own disconnect later on). A
     * gatt accepted before keeps the pen's services and radio.
     */
    public TqlPen accept() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        if (gatt != gatts.get(gatts.size() - 1)) {
            gatt = gatts.get(gatts.size() - 1);
            link(shadowOf(gatt));
        }
        gatt.connect();
        return this;
    }

    /** The pen's services, and its radio between the gatt and the code's callback. */
    private void link(ShadowBluetoothGatt shadow) {
        callback = shadow.getGattCallback();
        command = service(shadow, Constants.COMMAND_SERVICE_UUID, Constants.COMMAND_NOTIFY_CHAR_UUID, Constants.COMMAND_WRITE_CHAR_UUID);
        stroke = service(shadow, Constants.STROKE_SERVICE_UUID, Constants.STROKE_NOTIFY_CHAR_UUID, Constants.STROKE_WRITE_CHAR_UUID);
        offline = service(shadow, Constants.OFFLINE_SERVICE_UUID, Constants.OFFLINE_NOTIFY_CHAR_UUID, Constants.OFFLINE_WRITE_CHAR_UUID);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                callback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] written = characteristic.getValue().clone();
                radio.schedule(() -> {  // a write takes a connection interval
                    callback.onCharacteristicWrite(gatt, characteristic, status);
                    if (characteristic.getUuid().equals(Constants.COMMAND_WRITE_CHAR_UUID)) {
                        answer(written);
                    }
                }, 15, TimeUnit.MILLISECONDS);
            }
        });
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

    /** Answers a command frame [opcode, length, payload] as the pen does; others go unanswered. */
    private void answer(byte[] frame) {
        switch (frame[0] & 0xFF) {
            case 0xA8:  // battery: level, not charging
                send(command, bytes(0xA9, 2, battery, 0));
                break;
            case 0xE4:  // pen type
                send(command, bytes(0xE5, 1, 3));
                break;
            case 0xC0:  // size of the offline notes, in bytes
                int size = memory.size() * 10;
                send(command, bytes(0xC1, 4, size, size >> 8, size >> 16, size >> 24));
                break;
            case 0xC2:  // offline transfer: 1 starts it, then the notes and their end come
                if (frame[2] == 1) {
                    send(command, bytes(0xC3, 1, 0));
                    for (byte[] record : memory) {
                        send(offline, record);
                    }
                    send(command, bytes(0xC5, 1, 0));
                }
                break;
            default:
                break;
        }
    }

    /** The pen writes a stroke on PAGE (SECTION-OWNER-BOOK-PAGE) through points x,y (pen units). */
    public void stroke(String page, int... xy) {
        if (gatt == null) {
            throw new IllegalStateException("no connection: the pen accepts one first");
        }
        radio.execute(() -> records(page, xy).forEach(record -> send(stroke, record)));
    }

    /** A stroke kept in the pen's memory, sent when the code asks for its offline notes. */
    public void offline(String page, int... xy) {
        memory.addAll(records(page, xy));
    }

    /** Stroke records given as hex (10 bytes each), notified as the pen does while writing. */
    public void strokeRecords(String... hex) {
        radio.execute(() -> {
            for (String record : hex) {
                send(stroke, hex(record));
            }
        });
    }

    /** The pen's link goes down. */
    public void disconnect() {
        radio.execute(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /**
     * The records of a stroke: the page address with the first point, the pen down, a move for
     * each pen unit along the lines through the points, the pen up at the last. Moves are offsets
     * from the address's point; one more than 255 units away is sent with a new address.
     */
    private List<byte[]> records(String page, int[] xy) {
        String[] ids = page.split("-");
        int[] id = new int[4];
        for (int i = 0; i < 4; i++) {
            id[i] = Integer.parseInt(ids[i]);
        }
        List<byte[]> records = new ArrayList<>();
        int baseX = xy[0], baseY = xy[1], x = baseX, y = baseY;
        records.add(address(id, x, y));
        long seconds = (System.currentTimeMillis() - EPOCH_2010) / 1000;
        records.add(bytes(0xFE, 0x02, ANGLE >> 6, (ANGLE & 0x3F) << 2 | FORCE >> 8, FORCE, next(),
                (int) seconds, (int) (seconds >> 8), (int) (seconds >> 16), (int) (seconds >> 24)));
        for (int i = 2; i < xy.length; i += 2) {
            int steps = Math.max(1, Math.max(Math.abs(xy[i] - x), Math.abs(xy[i + 1] - y)));
            for (int s = 1; s <= steps; s++) {
                int px = x + Math.round((xy[i] - x) * s / (float) steps), py = y + Math.round((xy[i + 1] - y) * s / (float) steps);
                if (Math.abs(px - baseX) > 255 || Math.abs(py - baseY) > 255) {
                    baseX = px;
                    baseY = py;
                    records.add(address(id, px, py));
                }
                records.add(move(px - baseX, py - baseY, FORCE));
            }
            x = xy[i];
            y = xy[i + 1];
        }
        records.add(move(x - baseX, y - baseY, 0));
        return records;
    }

    /** The page address record (OID4 form) with point x,y: the bits of each id by its section. */
    private static byte[] address(int[] id, int x, int y) {
        int section = id[0], owner = id[1], book = id[2], page = id[3];
        int b3 = (section & 1) << 6 | (owner & 0xF) << 2, b7 = (owner >> 4) << 4, b4, b8;
        if (section == 3) {  // 2+2 book bits, 12-bit X and Y
            b3 |= book & 3;
            b4 = (page & 0xF) << 4 | x >> 8;
            b7 |= (book >> 2) << 2 | page >> 6;
            b8 = (page >> 4 & 3) << 6 | y >> 6;
        } else if (section == 1 && owner >= 200) {  // 3+3 book bits, 11-bit X and Y
            b3 |= (book & 7) >> 1;
            b4 = (book & 1) << 7 | (page & 0xF) << 3 | x >> 8;
            b7 |= (book >> 3) << 1 | page >> 7;
            b8 = (page >> 4 & 7) << 5 | y >> 6;
        } else {  // 5+5 book bits, 9-bit X and Y
            b3 |= (book & 0x1F) >> 3;
            b4 = (book & 7) << 5 | (page & 0xF) << 1 | x >> 8;
            b7 |= book >> 6;
            b8 = (book >> 5 & 1) << 7 | (page >> 4) << 3 | y >> 6;
        }
        return bytes(0xFE, 0x01, 0xA0, b3, b4, x, section >> 1, b7, b8, (y & 0x3F) << 2);
    }

    /** A move (force > 0) or the pen up (force 0), dx,dy from the address's point. */
    private byte[] move(int dx, int dy, int force) {
        int ax = Math.abs(dx), ay = Math.abs(dy);
        return bytes(0xFC, 0x08, 0xA0 | (dx >= 0 ? 4 : 0) | ax >> 6, (ax & 0x3F) << 2, (dy >= 0 ? 4 : 0) | ay >> 6, (ay & 0x3F) << 2,
                ANGLE >> 6, (ANGLE & 0x3F) << 2 | force >> 8, force, next());
    }

    /** The record counter, which wraps at 247 as the pen's does. */
    private int next() {
        counter = (counter + 1) % 247;
        return counter;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] hex(String packet) {
        String[] hex = packet.trim().split("\\s+");
        byte[] bytes = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return bytes;
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        callback.onCharacteristicChanged(gatt, characteristic, bytes);
    }
}
