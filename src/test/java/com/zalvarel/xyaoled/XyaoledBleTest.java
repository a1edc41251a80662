package com.zalvarel.xyaoled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XyaoledBleTest {
    private static final String MAC = "11:22:33:44:55:66";
    /**
     * Advertisement bytes that the scan test expects to get back verbatim as the uppercase hex
     * string in ble_scanRecord.
     */
    private static final byte[] RECORD = {0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x12, 0x34};

    /**
     * Kept in step with values: index i pairs the i-th event's name with its value.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private XyaoledBle ble;

    @Before
    public void setUp() {
        // Clears the package-visible singleton so that getInstance builds a fresh XyaoledBle and
        // no connection or listener carries over from an earlier test.
        XyaoledBle.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // The adapter is enabled before init and before any scan or connect call.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ble = XyaoledBle.getInstance();
        ble.init(app, (event, value) -> {
            names.add(event);
            values.add(value);
        });
    }

    /**
     * Returns the values of one event name in the order they arrived.
     */
    private List<Object> all(String event) {
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(event)) {
                found.add(values.get(i));
            }
        }
        return found;
    }

    /**
     * Returns whatever has arrived even if the count was not reached in five seconds, so the
     * assertion that follows is what fails.
     */
    private List<Object> await(String event, int count) throws InterruptedException {
        LightStandIn.runUntil(() -> all(event).size() >= count, 5000);
        return all(event);
    }

    /**
     * Each connectState event carries a map whose "connectState" key holds the integer code.
     */
    private List<Integer> connectStates() {
        List<Integer> states = new ArrayList<>();
        for (Object state : all("connectState")) {
            states.add((Integer) ((Map) state).get("connectState"));
        }
        return states;
    }

    private void clearEvents() {
        names.clear();
        values.clear();
    }

    /**
     * Clears events first, so connectStates afterwards starts with this connection's codes. It
     * waits for both 3 and 100 because the tests treat their order as not fixed.
     */
    private LightStandIn connectedLight(String address) throws InterruptedException {
        clearEvents();
        LightStandIn light = new LightStandIn("XYAOLED " + address, address);
        assertEquals(1, ble.connect(address));
        LightStandIn.runUntil(() -> connectStates().contains(3) && connectStates().contains(100), 5000);
        return light;
    }

    @Test
    public void scanReportsOnlyXyaoledLightsUntilStopped() {
        // With a zero timeout the test expects the scan to stay open until stopScan; otherwise no
        // device could be found after idle().
        assertEquals(1, ble.startScan(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Three names in mixed case: the assertions expect "Xyaoled-A" and "my xyaoled" to be kept
        // and "Other lamp" to be dropped, even though all three send the same record.
        new LightStandIn("Xyaoled-A", "AA:00:00:00:00:01").advertise(RECORD, -40);
        new LightStandIn("Other lamp", "AA:00:00:00:00:02").advertise(RECORD, -50);
        new LightStandIn("my xyaoled", "AA:00:00:00:00:03").advertise(RECORD, -60);
        shadowOf(Looper.getMainLooper()).idle();
        ble.stopScan();
        shadowOf(Looper.getMainLooper()).idle();

        // Status 17 marks the start of the scan and 18 marks the stop; exactly one of each is
        // expected.
        assertEquals(Arrays.asList(17, 18), all("statusCode"));
        List<Object> lists = all("deviceList");
        // Two deviceList events, one for each accepted light. The second already holds both, so
        // the reported list grows as lights are found.
        assertEquals(2, lists.size());
        List<Map> devices = (List<Map>) lists.get(1);
        assertEquals(2, devices.size());
        // The order of devices in the list is not assumed; the first light is found by its
        // address.
        Map first = devices.get(devices.get(0).get("ble_address").equals("AA:00:00:00:00:01") ? 0 : 1);
        assertEquals("Xyaoled-A", first.get("ble_name"));
        assertEquals("02010603FF1234", first.get("ble_scanRecord"));
        assertEquals(-40, first.get("ble_rssi"));
        for (Map device : devices) {
            assertFalse(device.get("ble_address").equals("AA:00:00:00:00:02"));
        }
    }

    @Test
    public void scanStopsAtItsTimeout() {
        ble.startScan(2000);
        // idleFor advances Robolectric's clock: at 1900 ms the 2000 ms timeout has not fired yet,
        // and after 200 more it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(Arrays.asList(17), all("statusCode"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(17, 18), all("statusCode"));
    }

    @Test
    public void connectReportsStatesMtuAndNotify() throws Exception {
        connectedLight(MAC);
        // Only the first two codes, 1 then 99, have a fixed order; the whole sequence is compared
        // as a set.
        assertEquals(Arrays.asList(1, 99), connectStates().subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList(1, 99, 3, 100)), new HashSet<>(connectStates()));
        Map mtu = (Map) all("setMTUSuccess").get(0);
        // The MTU event reports the requested value and the value granted, both 503, plus the
        // device address.
        assertEquals(503, mtu.get("setValue"));
        assertEquals(503, mtu.get("mtuValue"));
        assertEquals(MAC, mtu.get("deviceMac"));
        assertEquals(Arrays.asList(MAC), all("notifySuccess"));
        // A second connect to a device that is already connected returns 2 instead of 1.
        assertEquals(2, ble.connect(MAC));
    }

    @Test
    public void writesReachTheLight() throws Exception {
        LightStandIn light = connectedLight(MAC);
        // Mixed-case hex is accepted and returns 1, while writeBytes reports acceptance as true.
        assertEquals(1, ble.writeHexString("A1b2C3", MAC));
        assertTrue(ble.writeBytes(new byte[] {4, 5}, MAC));
        for (Object state : await("writeState", 2)) {
            assertEquals(MAC, ((Map) state).get("deviceMac"));
            assertEquals(100, ((Map) state).get("result"));
        }
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 4, 5}, light.received.toByteArray());
    }

    @Test
    public void notificationReachesTheListener() throws Exception {
        LightStandIn light = connectedLight(MAC);
        light.notify(new byte[] {0x01, (byte) 0xAB, 0x7F});
        Map received = (Map) await("receivedValue", 1).get(0);
        assertEquals(MAC, received.get("deviceMac"));
        // The notified bytes come back as uppercase hex under the key "bytes".
        assertEquals("01AB7F", received.get("bytes"));
    }

    @Test
    public void disconnectAndDisconnectAllEndTheConnections() throws Exception {
        connectedLight(MAC);
        assertEquals(1, ble.disconnect(MAC));
        LightStandIn.runUntil(() -> connectStates().contains(101), 5000);
        // Indexes 4 and 5 assume that exactly the four connect codes came before; disconnect is
        // then expected to add 102 followed by 101.
        assertEquals(Arrays.asList(102, 101), connectStates().subList(4, 6));

        connectedLight("11:22:33:44:55:77");
        clearEvents();
        ble.disconnectAll();
        LightStandIn.runUntil(() -> connectStates().contains(101), 5000);
        // Only the second light is still connected, so disconnectAll is expected to produce
        // exactly one 102 and one 101 after the cleared events.
        assertEquals(Arrays.asList(102, 101), connectStates());
        assertEquals(0, ble.writeHexString("01", "11:22:33:44:55:77"));
        assertFalse(ble.writeBytes(new byte[] {1}, MAC));
    }

    @Test
    public void otaSendsTheFirmwareInOrder() throws Exception {
        LightStandIn light = connectedLight(MAC);
        // A varying byte pattern, so a slice that is lost, repeated or reordered breaks the array
        // comparison at the end.
        byte[] firmware = new byte[1200];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        assertEquals(1, ble.startOta(MAC, firmware));
        Map init = (Map) await("otaInit", 1).get(0);
        assertEquals(MAC, init.get("deviceMac"));
        assertEquals(1, init.get("result"));

        // The first otaProgress event has result 1, the middle ones result 2 with strictly rising
        // percentages that end at 100, and the last one result 0.
        assertEquals(1, ble.startOtaProgress());
        List<Object> progress = await("otaProgress", 5);
        assertEquals(1, ((Map) progress.get(0)).get("result"));
        float last = 0;
        for (Object step : progress.subList(1, progress.size() - 1)) {
            assertEquals(2, ((Map) step).get("result"));
            float percent = (Float) ((Map) step).get("progress");
            assertTrue(percent > last);
            last = percent;
        }
        assertEquals(100f, last, 0f);
        assertEquals(0, ((Map) progress.get(progress.size() - 1)).get("result"));
        LightStandIn.runUntil(() -> light.received.size() >= firmware.length, 5000);
        assertArrayEquals(firmware, light.received.toByteArray());
        ble.release();
    }

    @Test
    public void otaReportsAnErrorWhenTheLightIsGone() throws Exception {
        connectedLight(MAC);
        ble.startOta(MAC, new byte[600]);
        await("otaInit", 1);
        // The update was prepared while connected, but the link is gone by the time
        // startOtaProgress runs; the call still returns 1 and the last event reports result 4.
        ble.disconnect(MAC);
        LightStandIn.runUntil(() -> connectStates().contains(101), 5000);
        assertEquals(1, ble.startOtaProgress());
        List<Object> progress = await("otaProgress", 2);
        assertEquals(4, ((Map) progress.get(progress.size() - 1)).get("result"));
    }

    @Test
    public void callsWithoutTheirPrerequisitesAreRefused() throws Exception {
        // Before any connection, every call that needs one returns 0 or false, as do connect and
        // disconnect with an empty address.
        assertEquals(0, ble.startOta(MAC, new byte[10]));
        assertEquals(0, ble.startOtaProgress());
        assertEquals(0, ble.connect(""));
        assertEquals(0, ble.disconnect(""));
        assertEquals(0, ble.disconnect(MAC));
        assertEquals(0, ble.writeHexString("0102", MAC));
        assertFalse(ble.writeBytes(new byte[] {1}, MAC));

        LightStandIn light = connectedLight(MAC);
        // While connected, empty, odd-length and non-hex strings are refused, and so is an empty
        // byte array.
        assertEquals(0, ble.writeHexString("", MAC));
        assertEquals(0, ble.writeHexString("ABC", MAC));
        assertEquals(0, ble.writeHexString("0G", MAC));
        assertFalse(ble.writeBytes(new byte[0], MAC));
        // The condition is never true, so this just runs the looper for 200 ms, giving any queued
        // write time to reach the light before the check below.
        LightStandIn.runUntil(() -> false, 200);
        assertEquals(0, light.received.size());
    }
}
