/*
 * Static helpers that check or request runtime permissions, the location service and Bluetooth on
 * the activity from PenLibraryInit.getmActivity(). A false result usually means a request or
 * settings screen was just launched, and the caller has to wait for the activity's result
 * callback, identified by the request codes below. checkPermissionAndOpen chains the permission
 * step and then the location and Bluetooth step, stopping at the first one that returns false.
 */
package com.syvovik.huiban.penlibrary.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvovik.huiban.penlibrary.PenLibraryInit;

public class PermissionUtil {

    /**
     * 触发打开GPS权限
     */
    public static final int REQUEST_CODE_OPEN_GPS = 10011;
    /**
     * 触发获取LOCATION权限
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 10012;
    /**
     * 触发获取BLUETOOTH权限
     */
    public static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10013;
    /**
     * 触发打开蓝牙
     */
    public static final int REQUEST_OPEN_BT_CODE = 10014;

    /**
     * 触发开启LOCATION权限
     */
    public static final int REQUEST_CODE_PERMISSION_OPEN_LOCATION = 10015;

    /**
     * 检测权限
     */
    public static boolean checkPermissionAndOpen() {
        // Returns false right after firing a permission request, so openBlueAndGps only runs once
        // location permission is already granted.
        if (!openGpsPermission()) {
            return false;
        }
        return openBlueAndGps();
    }


    /**
     * 打开权限
     */
    public static boolean openGpsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only coarse location decides whether to ask, but all four permissions are requested
            // together under REQUEST_CODE_PERMISSION_OPEN_LOCATION. Below API 23 permissions are
            // granted at install, so this returns true.
            if (ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(PenLibraryInit.getmActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(PenLibraryInit.getmActivity(), "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_LONG).show();
                }
                ActivityCompat.requestPermissions(PenLibraryInit.getmActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.BLUETOOTH}, REQUEST_CODE_PERMISSION_OPEN_LOCATION);
                return false;
            }
        }
        return true;
    }


    /**
     * 打开设备和GPS
     */
    public static boolean openBlueAndGps() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(PenLibraryInit.getmActivity(), "检查设备是否支持蓝牙BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both settings screens can be launched in one call, location first and then
            // Bluetooth. The method then returns false so the caller waits.
            if (!isLocServiceEnable(PenLibraryInit.getmActivity()) || !adapter.isEnabled()) {
                if (!isLocServiceEnable(PenLibraryInit.getmActivity())) {
                    try {
                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        PenLibraryInit.getmActivity().startActivityForResult(locationIntent, REQUEST_CODE_OPEN_GPS);
                    } catch (Exception e) {
                        // If a settings screen cannot be launched, the method returns true and
                        // lets the caller carry on rather than block.
                        return true;
                    }
                }
                if (!adapter.isEnabled()) {
                    try {
                        Intent mIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        PenLibraryInit.getmActivity().startActivityForResult(mIntent, REQUEST_OPEN_BT_CODE);
                    } catch (Exception e) {
                        return true;
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * 检测设备GPS和蓝牙
     */
    public static boolean checkBlueAndGps() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(PenLibraryInit.getmActivity(), "检查设备是否支持蓝牙BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A read-only version of openBlueAndGps: it shows no settings screens and only reports
            // whether location and Bluetooth are both on. Below API 23 it returns true once an
            // adapter exists.
            return isLocServiceEnable(PenLibraryInit.getmActivity()) && adapter.isEnabled();
        }
        return true;
    }

    /**
     * 检测并申请权限
     *
     * @return 是否开启权限
     */
    public static boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike openGpsPermission, this requests when any of the four permissions is missing,
            // and it uses REQUEST_CODE_PERMISSION_LOCATION.
            if (!checkPermissionOpen()) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(PenLibraryInit.getmActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(PenLibraryInit.getmActivity(), "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_LONG).show();
                }
                ActivityCompat.requestPermissions(PenLibraryInit.getmActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.BLUETOOTH}, REQUEST_CODE_PERMISSION_LOCATION);
                return false;
            }
        }
        return true;
    }

    /**
     * 权限状态
     */
    public static boolean checkPermissionOpen() {
        // Returns false as soon as any one of the four permissions is not granted. It has no
        // API-level check of its own.
        if (ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    /**
     * 检测GPS是否打开
     */
    public static boolean isLocServiceEnable(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Location counts as on when either the GPS or the network provider is enabled. Any
            // exception, including a null LocationManager, falls through to true.
            if (!gps && !network) {
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

}
