/*
 * Callback interface with one method per kind of event on a GATT link: an operation's result and
 * code, a reset with no device attached, a write's bytes and result, incoming data, and a notify
 * event's code.
 */
package com.zalvarel.xyaoled;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import no.nordicsemi.android.ble.data.Data;

/**
 * What XyaoledGattManager reports to XyaoledBle.
 */
public interface BleCallback {
    void onOperationResult(BluetoothDevice device, BluetoothGatt gatt, int result, int code);

    void onReset();

    void onWriteResult(BluetoothDevice device, byte[] bytes, int result);

    void onDataReceived(BluetoothDevice device, Data data);

    void onNotifyEvent(BluetoothDevice device, int code);
}
