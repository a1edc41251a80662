/*
 * A runnable walkthrough rather than a check: it asserts nothing. It prints each call's return
 * value and every event the listener receives while driving the full sequence: scan with a name
 * filter, connect two lights, write to each, a notification, a refused hex string, an update of
 * the second light, release and both kinds of disconnect. The waits use runUntil with a condition
 * that is never true, so the looper runs for a fixed time and asynchronous events print between
 * the calls.
 */
package com.zalvarel.xyaoled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric with two light stand-ins and one other device:
 * mvn -q test -Dtest=XyaoledExample
 */
@RunWith(RobolectricTestRunner.class)
public class XyaoledExample {
    private static final String FIRST = "C0:FF:EE:00:00:01";
    private static final String SECOND = "C0:FF:EE:00:00:02";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        XyaoledBle ble = XyaoledBle.getInstance();
        ble.init(app, (event, value) -> System.out.println("event " + event + ": " + value));
        LightStandIn first = new LightStandIn("Xyaoled-Desk", FIRST);
        LightStandIn second = new LightStandIn("XYAOLED strip", SECOND);
        LightStandIn other = new LightStandIn("Heart rate band", "C0:FF:EE:00:00:03");
        // All three devices send the same bytes; the test suite shows that the device list is
        // filtered by name, so the heart rate band should be left out.
        byte[] record = {0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x59, 0x4C};

        System.out.println("startScan(10000) = " + ble.startScan(10000));
        LightStandIn.runUntil(() -> false, 100);
        first.advertise(record, -48);
        other.advertise(record, -70);
        second.advertise(record, -61);
        LightStandIn.runUntil(() -> false, 100);
        ble.stopScan();
        System.out.println("stopScan()");
        // Both connects are issued before any waiting; the 1500 ms run that follows lets both
        // connections finish.
        System.out.println("connect(" + FIRST + ") = " + ble.connect(FIRST));
        System.out.println("connect(" + SECOND + ") = " + ble.connect(SECOND));
        LightStandIn.runUntil(() -> false, 1500);
        System.out.println("writeHexString(\"A10203\") = " + ble.writeHexString("A10203", FIRST));
        System.out.println("writeBytes({1, 2}) = " + ble.writeBytes(new byte[] {1, 2}, SECOND));
        LightStandIn.runUntil(() -> false, 300);
        first.notify(new byte[] {0x55, 0x01, (byte) 0xFF});
        LightStandIn.runUntil(() -> false, 100);
        // Odd-length text that is not hex, so the call is expected to return 0 and write nothing.
        System.out.println("writeHexString(\"XYZ\") = " + ble.writeHexString("XYZ", FIRST));
        byte[] firmware = new byte[1200];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        System.out.println("startOta(" + SECOND + ", 1200 bytes) = " + ble.startOta(SECOND, firmware));
        LightStandIn.runUntil(() -> false, 100);
        System.out.println("startOtaProgress() = " + ble.startOtaProgress());
        LightStandIn.runUntil(() -> false, 500);
        ble.release();
        System.out.println("light " + SECOND + " received " + second.received.size() + " bytes");
        // Ends the first light's connection on its own; disconnectAll then closes whatever is
        // still connected, here the second light.
        System.out.println("disconnect(" + FIRST + ") = " + ble.disconnect(FIRST));
        LightStandIn.runUntil(() -> false, 300);
        ble.disconnectAll();
        System.out.println("disconnectAll()");
        LightStandIn.runUntil(() -> false, 300);
    }
}
