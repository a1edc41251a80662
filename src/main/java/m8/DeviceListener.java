/*
 * Per-device callbacks from XyaoledBle. OtaManager implements this interface and acts only on
 * connection state, and only for its own device's address.
 */
package m8;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * The device listener of XyaoledBle: connection state (1 ready, 3 connecting, 0 gone), a set MTU
 * and the raw bytes of a notification.
 */
public interface DeviceListener {
    void onConnectionState(BluetoothDevice device, int state);

    void onMtuChanged(BluetoothDevice device, BluetoothGatt gatt, int mtu);

    void onDataReceived(BluetoothDevice device, byte[] value);
}
