/*
 * Scans for, connects to and talks with BLE devices, and reports every result to one listener.
 * Events from each XyaoledGattManager and from the OtaManager are packed into Message objects and
 * posted to messageHandler. That handler switches on msg.what and passes a key string and a
 * payload to listener.c. Scanning keeps only devices whose name contains "xyaoled", stored in
 * scanResults by address. connect finds or creates one XyaoledGattManager per mac in gattManagers,
 * and write, disconnect and OTA calls reuse it. init must run first, because it stores the
 * Application and listener and builds scanSettings.
 */
package com.zalvarel.xyaoled;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import i9.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import k7.c_2;

import m8.DeviceListener;
import m8.HexCodec;
import m8.OtaManager;

import n7.b_2;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import u7.m_2;

/**
 * Implements ConnectionObserver for the connection states that each manager reports after
 * setConnectionObserver(this), and BleCallback for the MTU, notify, write and data results that
 * each manager passes through its callback.
 */
public class XyaoledBle implements ConnectionObserver, BleCallback {
    /**
     * Optional second receiver that every use checks for null. It gets raw bytes and the numeric
     * states 1, 3 and 0. setDeviceListener sets it, and clearDeviceListener and release clear it.
     */
    private DeviceListener deviceListener;
    private OtaManager otaManager;
    /**
     * Set in init and called by messageHandler and notifyScanResults with no null check, so init
     * must run before any scan, connection or OTA event is posted.
     */
    private j_2 listener;
    /**
     * Only the first non-null app is kept, so later init calls cannot replace it.
     */
    private Application application;
    public static XyaoledBle instance = null;
    /**
     * Overwritten by XyaoledGattManager.isRequiredServiceSupported, so it holds the GATT of
     * whichever manager most recently checked its services.
     */
    public BluetoothGatt gatt;
    public static XyaoledBle getInstance() {
        // Double-checked lock: the outer test skips locking once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null){
            synchronized (XyaoledBle.class) {
                if (instance == null) {
                    instance = new XyaoledBle();
                }
            }
        }
        return instance;
    }

    /**
     * True from startScan until stopScan or onScanFailed. stopScan only touches the scanner when
     * this is set, so calling it twice sends what 18 only once.
     */
    private boolean scanning = false;
    private ScanSettings scanSettings;

    // 保存设备
    private HashMap<String, ScanResult> scanResults = new HashMap<>();
    /**
     * Keyed by the exact mac string given to connect. disconnect and disconnectAll keep the entry,
     * so a later connect reuses the same manager.
     */
    private HashMap<String, XyaoledGattManager> gattManagers = new HashMap<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * stopScanTask runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Turns msg.what codes into listener keys. Codes with no case fall to default and are dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    listener.c("writeState", msg.obj);
                    //writeState
                    break;
                case 24:
                    listener.c("otaInit", msg.obj);
                    break;
                case 25:
                    listener.c("otaProgress", msg.obj);
                    break;
                case 6:
                    listener.c("receivedValue", msg.obj);
                    break;
                case 1: {
                    listener.c("connectState", msg.obj);
                    break;
                }
                // These codes forward only the number, without msg.obj. For example, what 21 from
                // an unsupported MTU request reaches the listener as statusCode 21 with no device
                // address.
                case 16:
                case 12:
                case 21:
                case 13:
                case 14:
                case 10:
                case 15:
                case 11:
                case 17: /**开始扫描 */
                case 18: /**停止扫描 */
                case 7:
                case 19: {
                    listener.c("statusCode", msg.what);
                    break;
                }
                // arg1 and arg2 both carry the result from onOperationResult, so an MTU success
                // gives setValue 503, mtuValue 503 and the address.
                case 20: { /** 设置MTU */
                        HashMap map = new HashMap();
                        map.put("setValue", msg.arg1);
                        map.put("mtuValue", msg.arg2);
                        map.put("deviceMac", msg.obj);
                        listener.c("setMTUSuccess", map);

                    break;
                }
                case 22: { /**通知成功 */
                    listener.c("notifySuccess", msg.obj);
                    break;
                }
                case 23: { /**通知失败 */
                    listener.c("notifyFailure", msg.obj);
                    break;
                }
                default:
                    break;
            }

        }
    };

    /**
     * Posted by startScan when a timeout is given. stopScan and onScanFailed remove it, so a
     * pending run cannot stop a scan started later.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Sends connectState 100 to the listener and state 1 to deviceListener. This is the only
     * callback here that gives deviceListener state 1.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Log.e("BleDebug", "====onDeviceReady:" + device.getAddress());
        // 已连接
         if(deviceListener != null) {
               deviceListener.onConnectionState(device, 1);
         }
        //通知连接状态
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("ble_name", device.getName());
        map.put("connectState", 100);
        msg.obj = map;

        messageHandler.sendMessage(msg);
    }

    /**
     * The reason is logged nowhere and not forwarded. The listener gets connectState 101 and
     * deviceListener gets 0.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device, int reason) {
        //断开连接
        Log.e("BleDebug", "====onDeviceDisconnected:" + device.getAddress());
        if (deviceListener != null) {
            deviceListener.onConnectionState(device, 0);
        }

        //通知连接状态
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("ble_name", device.getName());
        map.put("connectState", 101);
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /**
     * msg.what is the code itself, so code 20 reaches the setMTUSuccess case and code 21 the
     * statusCode case. Only code 20 also reaches deviceListener.onMtuChanged, with the result
     * passed as the MTU.
     */
    @Override
    public void onOperationResult(BluetoothDevice device,BluetoothGatt gatt, int result, int code) {
        // 通知结果
        Message msg = new Message();
        msg.what = code;
        msg.obj = device.getAddress();
        // Both arguments get the same result, because case 20 reads arg1 as setValue and arg2 as
        // mtuValue.
        msg.arg1 = msg.arg2 = result;
        messageHandler.sendMessage(msg);
        if (code == 20 && deviceListener != null){
             deviceListener.onMtuChanged(device, gatt, result);
        }
    }

    /**
     * XyaoledGattManager.onInitialized calls this, so finishing the setup queue posts no message
     * from here.
     */
    @Override
    public void onReset() {

    }

    /**
     * The written bytes are not forwarded; the listener gets only the address and the result,
     * which is 100 or 2 from XyaoledGattManager.sendData.
     */
    @Override
    public void onWriteResult(BluetoothDevice device, byte[] bytes, int result) {
        //发送结果
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("result", result);
        Message msg = new Message();
        msg.what = 4;
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(BluetoothDevice device,  Data data) {

        if (deviceListener != null) {
            // deviceListener gets the raw bytes, while the listener gets them converted by
            // HexCodec.toHex together with the sender's address.
            deviceListener.onDataReceived(device, data.getValue());
        }
        Log.e("BleDebug", "=NordicBle===onReceiveData=======");
        // Posted as what 6, which messageHandler forwards under receivedValue.
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("bytes", HexCodec.toHex(data.getValue()));
        Message msg = new Message();
        msg.what = 6;
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /** 监听蓝牙连接 */
    private void notifyConnected(BluetoothDevice device) {
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("connectState", 3);
        map.put("ble_name", device.getName());
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /**
     * Runs from the fail step of the connect request after its retries, and posts connectState 4.
     * The reason is not forwarded.
     */
    private void notifyDisconnected(BluetoothDevice device, int reason) {
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("connectState", 4);
        map.put("ble_name", device.getName());
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /**
     * Code 22 or 23 from the manager becomes notifySuccess or notifyFailure, with the address as
     * the payload.
     */
    @Override
    public  void onNotifyEvent(BluetoothDevice device, int code) {
        Message msg = new Message();
        msg.what = code;
        msg.obj = device.getAddress();
        messageHandler.sendMessage(msg);
    }

    /**
     * The listener gets connectState 2 and deviceListener gets 0.
     */
    @Override
    public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
       //连接失败
        if(deviceListener != null) {
            deviceListener.onConnectionState(device, 0);
        }

        //通知连接状态
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("connectState", 2);
        map.put("ble_name", device.getName());
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /**
     * The listener gets connectState 1 and deviceListener gets 3.
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // 正在连接
        if(deviceListener != null) {
             deviceListener.onConnectionState(device, 3);
        }
        //通知连接状态
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("ble_name",device.getName());
        map.put("connectState", 1);
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /**
     * deviceListener gets 0 here just as for disconnected, so only the listener can tell
     * disconnecting (102) from disconnected (101).
     */
    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        Log.e("BleDebug", "====onDeviceDisconnecting:" + device.getAddress());
        // 断开中
         if(deviceListener != null) {
               deviceListener.onConnectionState(device, 0);
         }

        //通知连接状态
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("ble_name",device.getName());
        map.put("connectState", 102);
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    /**
     * Posts connectState 99 to the listener only; deviceListener hears nothing until
     * onDeviceReady.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.e("BleDebug", "====onDeviceConnected:" + device.getAddress());
         //已连接,服务、特征未发现
        Message msg = new Message();
        msg.what = 1;
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("ble_name", device.getName());
        map.put("connectState", 99);
        msg.obj = map;
        messageHandler.sendMessage(msg);
    }

    public void init(Application app, j_2 listener) {
        if (application == null && app != null) {
            application = app;
        }
        this.listener = listener;
        // setLegacy(false) also delivers extended advertisements. A report delay of 0 sends each
        // result to onScanResult one at a time instead of in batches.
        scanSettings = new ScanSettings.Builder()
                .setLegacy(false).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(false).build();
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            String address = device.getAddress();
            // Advertisements with no name or address are dropped before the name filter.
            if (name == null || name.isEmpty() || address == null || address.isEmpty()) {
                return;
            }
            //过滤指定蓝牙的广播
            if (name.toLowerCase().contains("xyaoled")) {
                // Only the first result for each address is kept, so the RSSI and scan record sent
                // later come from that first sighting. The full list is sent again only when a new
                // address appears.
                if (scanResults.containsKey(address) == false) {
                    scanResults.put(address, result);
                    notifyScanResults();
                }
            }
        }

        // With a report delay of 0, results do not arrive here, and this method only calls super.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // Resets scanning and the timeout without calling the scanner, and posts the same what 18
        // that stopScan sends.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BleDebug", "====onScanFailed========");
            super.onScanFailed(errorCode);
            // 扫描失败
            handler.removeCallbacks(stopScanTask);
            scanning = false;
            Message msg = new Message();
            msg.what = 18;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * Needs the otaManager built by startOta. Returns 1 once the upgrade is requested and 0 if
     * there is no manager. Every callback below posts what 25 (otaProgress) with a result field: o
     * sends 1, i sends 2 with its type and progress, d sends 0, b sends 3, and a sends 4.
     */
    int startOtaProgress() {
        if (otaManager != null) {
            otaManager.startUpgrade(new k7.f_2() {
                @Override
                public void o() {
                    Log.e("BleDebug", "=otaManager  ===onStartOTA(==1===");
                    HashMap map = new HashMap();
                    map.put("result", 1);
                    map.put("type", 0);
                    map.put("progress", 0);
                    map.put("error", "");
                    map.put("errorCode", 0);
                    Message msg = new Message();
                    msg.what = 25;
                    msg.obj = map;
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void i(int type, float progress) {
                    HashMap map = new HashMap();
                    map.put("result", 2);
                    map.put("type", type);
                    map.put("progress", progress);
                    map.put("error", "");
                    map.put("errorCode", 0);
                    Message msg = new Message();
                    msg.what = 25;
                    msg.obj = map;
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void d() {
                    HashMap map = new HashMap();
                    map.put("result", 0);
                    map.put("type", 0);
                    map.put("progress", 0);
                    map.put("error", "");
                    map.put("errorCode", 0);
                    Message msg = new Message();
                    msg.what = 25;
                    msg.obj = map;
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void b() {
                    HashMap map = new HashMap();
                    map.put("result", 3);
                    map.put("type", 0);
                    map.put("progress", 0);
                    map.put("error", "");
                    map.put("errorCode", 0);
                    Message msg = new Message();
                    msg.what = 25;
                    msg.obj = map;
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void a(o7.a_2 error) {
                    // An error whose a() and c() are both 0 posts nothing.
                    if (error.a() != 0 || error.c() != 0) {
                        HashMap map = new HashMap();
                        map.put("result", 4);
                        map.put("type", 0);
                        map.put("progress", 0);
                        map.put("error", error.b());
                        map.put("errorCode", error.a());
                        Message msg = new Message();
                        msg.what = 25;
                        msg.obj = map;
                        messageHandler.sendMessage(msg);
                    }
                }

                @Override
                public void p(String address, boolean flag) {

                }
            });
            return 1;
        }
        return 0;
    }


    /**
     * Builds the OtaManager from the device field set by the latest connect call; mac is used only
     * to label the otaInit maps. Returns 0 if connect has never run. Any earlier manager is closed
     * first. The settings chain and data are handed to b_2 and OtaManager as given.
     */
    int startOta(String mac,  byte[] data) {

        if (otaManager != null) {
            otaManager.close();
            otaManager = null;
        }
        if(device != null) {
            otaManager = new OtaManager(application, device);
            b_2 settings = b_2.a();
            settings.p(0)
                    .r(true)
                    .l(500)
                    .q(5000)
                    .n(500)
                    .o(false)
                    .t(false);
            settings.m(data);
            otaManager.setSettings(settings);
            otaManager.setConnectionCallback(new k7.a_2() {
                @Override
                public void a(o7.a_2 error) {
                    super.a(error);
                }
                @Override
                public void h(BluetoothDevice device, int state) {
                    super.h(device, state);
                    // Only state 1 starts the check, and it is skipped while an upgrade is
                    // running, so a state-1 event during an upgrade sends no otaInit.
                    if (state == 1) {
                        if (otaManager.isUpgrading()) {
                            return;
                        }
                        otaManager.checkUpgradable(new c_2<m_2>() {
                            @Override
                            public void a(o7.a_2 error) {
                                // An error whose a() and c() are both 0 is reported as result 1,
                                // the same as b; any other error gives result 0.
                                if(error.a()==0 && error.c() ==0) {
                                    Log.e("BleDebug", "=otaManager  ===onError==1===");
                                    HashMap map = new HashMap();
                                    map.put("deviceMac", mac);
                                    map.put("result", 1);
                                    Message msg = new Message();
                                    msg.what = 24;
                                    msg.obj = map;
                                    messageHandler.sendMessage(msg);
                                }
                                else {
                                    Log.e("BleDebug", "=otaManager  ===onError=2===");
                                    HashMap map = new HashMap();
                                    map.put("deviceMac", mac);
                                    map.put("result", 0);
                                    Message msg = new Message();
                                    msg.what = 24;
                                    msg.obj = map;
                                    messageHandler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void b(m_2 answer) {
                                Log.e("BleDebug", "=otaManager  ===onSuccess==1===");
                                HashMap map = new HashMap();
                                map.put("deviceMac", mac);
                                map.put("result", 1);
                                Message msg = new Message();
                                msg.what = 24;
                                msg.obj = map;
                                messageHandler.sendMessage(msg);
                            }
                        });
                    }
                }
            });
            return 1;
        }
        return 0;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    /**
     * Calls stopScan first, which stops a running scan and drops its pending timeout, then clears
     * results so the list starts empty. Null filters scan every device, and scanCallback filters
     * by name. The timeout is in milliseconds: 10000 stops the scan 10 s later, and 0 or less
     * leaves it running until stopScan. Always returns 1.
     */
    public int startScan(int timeout) {
        stopScan();
        scanResults.clear();
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(null, scanSettings, scanCallback);
        scanning = true;

        //扫描开始
        Message msg = new Message();
        msg.what = 17;
        messageHandler.sendMessage(msg);
        //超时停止扫描
        if (timeout > 0) {
            handler.postDelayed(stopScanTask, timeout);
        }
        return 1;
    }

    public void stopScan() {
        Log.e("BleDebug", "====stopScan:dev========");
        handler.removeCallbacks(stopScanTask);
        if (scanning){
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            scanning = false;
            Message msg = new Message();
            msg.what = 18; // STATE_SCAN_STOPPED
            messageHandler.sendMessage(msg);
        }
    }

    public void clearDeviceListener()
    {
        this.deviceListener = null;
    }

 /**
  * The device resolved by the latest connect call, whatever its mac. startOta builds the
  * OtaManager from it.
  */
 private BluetoothDevice device;
    /**
     * Returns 0 for an empty mac, 2 when the existing manager's isConnected() is true, and 1 otherwise. The
     * outcome arrives later as connectState messages. One manager per mac string is kept and
     * reused.
     */
    public int connect(String mac) {
        if ( mac.isEmpty() ) {
           return 0;
        }
       XyaoledGattManager manager = findManager(mac);
        if (manager != null && manager.isConnected()) {
             return 2;
        }
        BluetoothDevice dev;
        if (manager == null) {
            // The new manager sends BleCallback results and connection states to this same object.
            manager = new XyaoledGattManager(application, this);
            manager.setConnectionObserver(this);
            gattManagers.put(mac, manager);
        }
        // The device is looked up in this order: the manager's getBluetoothDevice(), then this scan's results, then
        // the adapter. getRemoteDevice throws IllegalArgumentException for a malformed address.
        dev = manager.getBluetoothDevice();
        if(dev == null) {
            dev = findDevice(mac);
        }
        if(dev== null) {
            dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        }
        // Overwritten on every connect, so after connecting two devices it refers to the second.
        device = dev;
        // Up to 3 retries with a 15000 ms timeout. done posts connectState 3 and fail posts 4.
        manager.connect(dev).retry(3)
                .timeout(15000L).usePreferredPhy(7)
                .useAutoConnect(false)
                .done(device -> notifyConnected(device))
                .fail((device, reason) -> notifyDisconnected(device, reason))
                .enqueue();
        return 1;
    }

    /**
     * Returns 0 for an empty or unknown mac. Returns 1 once the request is queued, even if the
     * device is not connected. The manager stays in gattManagers.
     */
    public int disconnect(String mac) {
        if ( mac.isEmpty() ) {
            return  0;
        }
        XyaoledGattManager manager = findManager(mac);
        if (manager != null){
            manager.disconnect().enqueue();
           return 1;
        }
        return 0;
    }

    /**
     * A return of 1 only means the data went to sendData; the write outcome arrives later as what
     * 4 with result 100 or 2. Returns 0 when HexCodec.fromHex gives null, for empty input, or when there
     * is no manager or its isConnected() is false.
     */
    public int writeHexString(String value, String mac) {
        byte[] data = HexCodec.fromHex(value);
        if (data == null || value.length() == 0) {
            return 0;
        }
        // The mac must equal the string used in connect, because the lookup is an exact HashMap
        // key.
        XyaoledGattManager manager = findManager(mac);
        if (manager == null || manager.isConnected() == false) {
            return 0;
        }
        manager.sendData(data);
        return 1;
    }

    /**
     * Same checks as writeHexString, for bytes that are already raw, returning true where that
     * method returns 1.
     */
    public boolean writeBytes(byte[] value, String mac) {
        if (value == null || value.length == 0 ) {
            return false;
        }
        XyaoledGattManager manager = findManager(mac);
        if (manager == null || manager.isConnected() == false) {
            return false;
        }
        manager.sendData(value);
        return true;
    }

    /**
     * Only managers whose isConnected() is true are told to disconnect. Every manager stays in
     * gattManagers.
     */
    public void disconnectAll() {
        Iterator<XyaoledGattManager> iterator = gattManagers.values().iterator();
        while (iterator.hasNext()) {
            XyaoledGattManager manager = iterator.next();
            if (manager.isConnected()) {
                manager.disconnect().enqueue();
            }
        }
    }

    /**
     * Closes otaManager but keeps the reference; the next startOta closes it again before
     * replacing it.
     */
    void release() {
        deviceListener = null;
        if (otaManager != null) {
            otaManager.close();
        }
    }

    /**
     * Finds only devices kept during the current scan, since startScan clears scanResults. Returns
     * null otherwise.
     */
    BluetoothDevice findDevice(String mac) {
        BluetoothDevice device = null;
        if (scanResults.containsKey(mac)) {
            ScanResult scanResult = scanResults.get(mac);
            if (scanResult != null){
                device = scanResult.getDevice();
            }
        }
        return device;
    }
    /**
     * Returns null for a mac that connect has never seen.
     */
    public XyaoledGattManager findManager(String address) {
        if (gattManagers.containsKey(address)) {
            return gattManagers.get(address);
        }
        return null;
    }

    /**
     * Rebuilds the whole list on each call, in HashMap iteration order rather than discovery
     * order. The raw scan record goes out as text from HexCodec.toHex.
     */
    public void notifyScanResults() {
        ArrayList deviceList = new ArrayList();
        Iterator<ScanResult> iterator = scanResults.values().iterator();
        while(iterator.hasNext()) {
            ScanResult result = iterator.next();
            //设备名
            String deviceName = result.getDevice().getName();
            //设备的mac地址
            String deviceMac = result.getDevice().getAddress();
            //原始数据
            byte[] bytes = result.getScanRecord().getBytes();
            String hex = HexCodec.toHex(bytes);
            //rssi值
            int rssi = result.getRssi();
            //通知状态
            HashMap deviceMap = new HashMap();
            deviceMap.put("ble_name", deviceName);
            deviceMap.put("ble_address", deviceMac);
            deviceMap.put("ble_scanRecord", hex);
            deviceMap.put("ble_rssi", rssi);
            deviceList.add(deviceMap);
        }
         listener.c("deviceList", deviceList);
    }
}
