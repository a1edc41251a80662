/*
 * Runs one device's GATT link on the Nordic BleManager. isRequiredServiceSupported looks up the
 * write and notify characteristics in a fixed service. initialize then asks for an MTU of 503 and
 * enables notifications in one atomic queue. sendData writes to the write characteristic. Every
 * result goes to the BleCallback given at construction. The two characteristic fields are the
 * shared state: set during the service check, used by initialize and sendData, and cleared by
 * onServicesInvalidated.
 */
package com.zalvarel.xyaoled;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public class XyaoledGattManager extends BleManager  {
    private final BleCallback callback;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGatt gatt;
    @Override
    public int getMinLogPriority() {
        // VERBOSE lets the library pass every message at every priority to log.
        return Log.VERBOSE;
    }

    @Override
    public void log(int priority, String message) {
        Log.println(priority, "NordicBleManager", message);
    }

    /**
     * The library calls this after isRequiredServiceSupported has returned true, so both
     * characteristics are set. The atomic queue runs the MTU request and then the notification
     * enable, and other requests cannot interleave. Indications on the write characteristic go to
     * a handler that does nothing.
     */
    @Override
    protected void initialize() {
        setIndicationCallback(writeCharacteristic).with((device, data)-> ignoreNotify(device, data));
        beginAtomicRequestQueue()
                .add(requestMtu(503)
                        .with((device, mtu) -> onMtuChanged(device, mtu))
                        .done(device -> onMtuRequestSucceeded(device))
                        .fail((device, mtu) -> onMtuRequestUnsupported(device, mtu)))
                .add(enableNotifications(notifyCharacteristic)
                        .with((device, data) -> onNotifyEnabling(device, data))
                        .done(device -> onNotifySuccess(device))
                        .fail((device, status) -> onNotifyFailed(device, status)))
                .done(device -> onInitialized(device))
        .enqueue();
        // Each notification from the notify characteristic is passed straight to
        // callback.onDataReceived.
        setNotificationCallback(notifyCharacteristic).with(
                new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(BluetoothDevice device, Data data) {
                        callback.onDataReceived( device,   data);
                    }
                });
    }

    public void sendData(byte[] out) {
        // Results reach onWriteResult as 100 or 2, and the failure status is not passed on.
        writeCharacteristic(writeCharacteristic, out, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .done(device -> onWriteSuccess(out, device))
                .fail((device, status) -> onWriteFailed(out, device, status))
                .split()
                .enqueue();
    }

    @Override
    protected void onServicesInvalidated() {
        // Cleared so that isRequiredServiceSupported() must find both characteristics again on the next GATT.
        writeCharacteristic = null;
        notifyCharacteristic = null;
    }

    /**
     * Also copies the GATT into the shared XyaoledBle instance. If the service or either
     * characteristic is missing, this returns false and the library treats the device as
     * unsupported.
     */
    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        // 保存gatt,供内部使用
        this.gatt = gatt;
        XyaoledBle.getInstance().gatt = gatt;
        BluetoothGattService service = gatt.getService(UUID.fromString("0000AE00-0000-1000-8000-00805f9b34fb"));
        if (service != null) {
            writeCharacteristic = service.getCharacteristic(UUID.fromString("0000AE01-0000-1000-8000-00805f9b34fb"));
            notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000AE02-0000-1000-8000-00805f9b34fb"));
        }
        return writeCharacteristic != null && notifyCharacteristic != null;
    }

    private static void ignoreNotify(BluetoothDevice device, Data data) {
    }

    private void onMtuChanged(BluetoothDevice device, int mtu) {
        log(Log.INFO, device.getAddress() + " MTU set to " + mtu);
    }

    private void onMtuRequestSucceeded(BluetoothDevice device) {
        // Reports the requested 503 as code 20, not the value logged by onMtuChanged.
        callback.onOperationResult(device, this.gatt, 503, 20);
    }

    private void onMtuRequestUnsupported(BluetoothDevice device, int mtu) {
        log(Log.WARN, device.getAddress() + " Requested MTU not supported: " + mtu);
        // Code 21 reaches the listener as a bare statusCode, without the address.
        callback.onOperationResult(device, this.gatt, 503, 21);
    }

    private void onNotifyEnabling(BluetoothDevice device, Data data) {
         log(Log.INFO, device.getAddress() + " enable notify" );
    }

    private void onNotifySuccess(BluetoothDevice device) {
        // Code 22 becomes notifySuccess in XyaoledBle.
        callback.onNotifyEvent(device, 22);
    }

    private void onNotifyFailed(BluetoothDevice device, int status) {
        log(Log.WARN, device.getAddress() + " notify fail: " + status );
        // Code 23 becomes notifyFailure; the status is only logged.
        callback.onNotifyEvent(device, 23);
    }

    private void onInitialized(BluetoothDevice device) {
        log(Log.INFO, device.getAddress() + " initialized" );
        // Runs after both queued requests are done. XyaoledBle.onReset is empty.
        callback.onReset();
    }

    private void onWriteSuccess(byte[] data, BluetoothDevice device) {
      callback.onWriteResult(device, data,100);
    }

    private void onWriteFailed(byte[] data, BluetoothDevice device, int status) {
        callback.onWriteResult(device, data,2);
    }

    public XyaoledGattManager(Context context, BleCallback callback) {
        super(context);
        this.callback = callback;
    }
}
