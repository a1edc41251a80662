/*
 * Runs a firmware update for one device through the XyaoledBle singleton. The constructor
 * registers the manager as XyaoledBle's device listener, and setSettings supplies the firmware and
 * packet size. startUpgrade then writes the firmware in slices on the caller's thread and reports
 * start, progress, finish or error to its f_2 callback. Connection states from XyaoledBle are
 * passed to the a_2 callback only when they match this device's address. close() drops that
 * callback and asks XyaoledBle to clear the listener.
 */
package m8;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.zalvarel.xyaoled.XyaoledBle;
import com.zalvarel.xyaoled.XyaoledGattManager;

import java.util.Arrays;

import u7.m_2;

/**
 * The OTA manager of one light. It is XyaoledBle's device listener from creation until close(), and
 * sends the firmware of its settings to the light through XyaoledBle.writeBytes.
 */
public class OtaManager implements DeviceListener {
    private final BluetoothDevice device;
    /**
     * Stays null until setSettings is called; startUpgrade treats null settings like missing
     * firmware and reports error code 2.
     */
    private n7.b_2 settings;
    private k7.a_2 connectionCallback;
    /**
     * True only while the write loop in startUpgrade runs. That loop is synchronous, so callers
     * see true only from inside the f_2 callbacks or from another thread.
     */
    private boolean upgrading;

    public OtaManager(Context context, BluetoothDevice device) {
        this.device = device;
        XyaoledBle.getInstance().setDeviceListener(this);
    }

    public void setSettings(n7.b_2 settings) {
        this.settings = settings;
    }

    /**
     * The light's connection state reaches callback as h(device, state), at once with 1 when it is
     * already connected.
     */
    public void setConnectionCallback(k7.a_2 callback) {
        connectionCallback = callback;
        // Reports an existing connection at once, so a caller that registers after the link came
        // up still gets state 1.
        if (isConnected()) {
            callback.h(device, 1);
        }
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    /**
     * Decides only on whether the device is connected. It answers with an empty m_2 when connected
     * and with error code 1 otherwise.
     */
    public void checkUpgradable(k7.c_2<m_2> callback) {
        if (isConnected()) {
            callback.b(new m_2());
        } else {
            callback.a(new o7.a_2(1, 0, "not connected"));
        }
    }

    /**
     * Sends the firmware in packets of the settings' packet size, reporting the percentage sent
     * after each.
     */
    public void startUpgrade(k7.f_2 callback) {
        byte[] firmware = settings == null ? null : settings.firmware();
        if (firmware == null || firmware.length == 0) {
            callback.a(new o7.a_2(2, 0, "no firmware"));
            return;
        }
        upgrading = true;
        callback.o();
        int sent = 0;
        while (sent < firmware.length) {
            // Example: 1200 bytes with packet size 500 give the slices 0–500, 500–1000 and
            // 1000–1200. The last slice is cut to the firmware's end.
            int end = Math.min(sent + settings.packetSize(), firmware.length);
            // Stops at the first slice XyaoledBle refuses; slices written before it stay written.
            // upgrading is reset before the error is reported, so the callback already sees the
            // upgrade as over.
            if (!XyaoledBle.getInstance().writeBytes(Arrays.copyOfRange(firmware, sent, end), device.getAddress())) {
                upgrading = false;
                callback.a(new o7.a_2(3, 0, "write refused"));
                return;
            }
            sent = end;
            // Float arithmetic keeps the fraction. In the example above, progress goes 41.67,
            // 83.33, then exactly 100.
            callback.i(0, sent * 100f / firmware.length);
        }
        upgrading = false;
        callback.d();
    }

    public void close() {
        connectionCallback = null;
        XyaoledBle.getInstance().clearDeviceListener();
    }

    private boolean isConnected() {
        // Returns false when XyaoledBle holds no manager for this address, as well as when it
        // holds one that is not connected.
        XyaoledGattManager manager = XyaoledBle.getInstance().findManager(device.getAddress());
        return manager != null && manager.isConnected();
    }

    @Override
    public void onConnectionState(BluetoothDevice device, int state) {
        // The listener receives events for every device, so they are filtered by address;
        // comparing addresses avoids depending on BluetoothDevice object identity.
        if (connectionCallback != null && device.getAddress().equals(this.device.getAddress())) {
            connectionCallback.h(device, state);
        }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, BluetoothGatt gatt, int mtu) {
    }

    @Override
    public void onDataReceived(BluetoothDevice device, byte[] value) {
    }
}
