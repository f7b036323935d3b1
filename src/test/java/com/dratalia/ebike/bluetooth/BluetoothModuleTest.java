/*
 * Drives the page's Weex "Bluetooth" module through AppRun.call on the launched page and reads
 * each answer from an AppRun.Callback, with Robolectric shadows standing in for the adapter, the
 * LE scanner and the peripheral's GATT server. A typical test enables the adapter, opens it with
 * permissions granted, then calls connect(), which must come before any GATT call because it
 * builds the service table, fires the connection and fills the chr field. Every helper that
 * injects an event runs AppRun.idle() afterwards, so work the module posts has run before the
 * assertions read the callbacks. setUp sets bindRealServices before launching the page, and
 * tearDown resets AppRun and clears the property again.
 */
package com.dratalia.ebike.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.weex.Module.bluetoothgatt.BluetoothLeService;
import com.dratalia.ebike.weex.Module.bluetoothgatt.GattAttributes;
import com.dratalia.ebike.weex.Module.bluetoothgatt.WXBluetoothModule;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The page's Bluetooth module from the app's start: the launch page calls it through the Weex
 * bridge, Robolectric's Bluetooth shadows are the radio and the peripheral, and
 * BluetoothLeService is bound for real (robolectric.bindRealServices: created, bound, unbound
 * and destroyed from the manifest as Android does for a local service).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothModuleTest.PlatformLeScan.class)
public class BluetoothModuleTest {
    /**
     * Robolectric 4.18.1's ShadowBluetoothAdapter.startLeScan only keeps the callback and drops
     * the service list; Android's own startLeScan runs here instead, over ShadowBluetoothLeScanner,
     * so the platform's service filter applies as on a phone.
     */
    @Implements(BluetoothAdapter.class)
    public static class PlatformLeScan extends ShadowBluetoothAdapter {
        /**
         * The adapter this shadow belongs to; the reflector needs it so the calls below run the
         * framework's own methods on it.
         */
        @RealObject
        BluetoothAdapter realAdapter;

        @Implementation
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            // Through the Platform interface the call runs BluetoothAdapter's own code rather than
            // this shadow's, so the scan is started on the LE scanner and shows up in
            // ShadowBluetoothLeScanner's active scans, which advertise() walks.
            return reflector(Platform.class, realAdapter).startLeScan(serviceUuids, callback);
        }

        @Implementation
        protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            // Stopping goes the same way, so the scan the platform started is the one that ends;
            // the discovery test relies on this when it expects no report after
            // stopBluetoothDevicesDiscovery.
            reflector(Platform.class, realAdapter).stopLeScan(callback);
        }
    }

    @ForType(BluetoothAdapter.class)
    interface Platform {
        @Direct
        boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback);

        @Direct
        void stopLeScan(BluetoothAdapter.LeScanCallback callback);
    }

    /**
     * Two peripherals, so connection tests can run the same steps twice and see that each answer
     * carries the right deviceId.
     */
    private static final String BIKE = "C8:FD:19:00:00:01";
    private static final String LAMP = "C8:FD:19:00:00:02";
    /**
     * SERVICE is the primary service holding CHAR (write and notify); HR_SERVICE is a secondary
     * service holding the heart-rate characteristic with its client configuration descriptor.
     */
    private static final UUID SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    /**
     * getBluetoothAdapterState's success string whenever the adapter is not open: before
     * openBluetoothAdapter succeeds and again after closeBluetoothAdapter.
     */
    private static final String NOT_OPEN = "{\"discovering\":false,\"available\":false,\"errMsg\":\"error occurred when initialized\"}";
    /**
     * A UUID the peripheral never offers, used for the not-found answers and once added as a
     * read-only characteristic.
     */
    private static final UUID UNKNOWN = UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb");

    private Application app;
    private WXMainPageActivity page;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    /**
     * Set by connect() and used by notificationsReachTheCallbackAsHex to push values, so it is
     * only valid after connect() has run in the same test.
     */
    private BluetoothGattCharacteristic chr;

    @Before
    public void setUp() {
        // Set before the page is launched, so any service bind that follows already sees it;
        // tearDown clears it so later test classes keep Robolectric's default.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        page = AppRun.launch();
        AppRun.answerPermissions(true); // the launch page's own location request
    }

    @After
    public void tearDown() {
        // Runs while the property is still set, then the property is cleared, so the next test
        // starts with both reset.
        AppRun.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The page's call with its callback last; returns the callback's last answer (null if none). */
    private Map<?, ?> call(String method, Object... args) {
        // The callback is always appended last, so call("closeBLEConnection", BIKE) sends [BIKE,
        // cb]. The result is cast to a map and is null when the module never answered, so tests
        // that expect silence pass their own Callback instead.
        AppRun.Callback cb = new AppRun.Callback();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = cb;
        AppRun.call(page, "Bluetooth", method, all);
        return (Map<?, ?>) cb.last();
    }

    /**
     * Sends openBluetoothAdapter and then answers the permission request it raises. It returns
     * null when the request is refused, and also when the adapter is off, because the answer then
     * waits for answerEnableRequest.
     */
    private Map<?, ?> open(boolean grant) {
        AppRun.Callback cb = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "openBluetoothAdapter", cb);
        AppRun.answerPermissions(grant);
        return (Map<?, ?>) cb.last();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Names the shadowed device so scan results and device lists report it.
        shadowOf(device).setName(name);
        return device;
    }

    /** The radio hears an advertisement: every active scan whose hardware filter matches gets it. */
    private void advertise(BluetoothDevice device, int rssi, byte[] record) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The platform parses the raw advertisement, as a phone would; rssi is passed through, and
        // a zero timestamp is enough here.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // A scan with no filters hears everything; otherwise at least one of its filters must
            // match, which is how the service-filtered discovery drops other devices.
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES, the type an ordinary
                // scan receives.
                scan.scanCallback().onScanResult(1, result);
            }
        }
        AppRun.idle();
    }

    /** The page connects; the peripheral's GATT server offers two services and accepts the link. */
    private BluetoothGatt connect(String address, AppRun.Callback created) {
        // The module must create its BluetoothGatt first; the one it just made is the last one the
        // device's shadow holds, which matters when the same address was connected earlier in the
        // test.
        AppRun.call(page, "Bluetooth", "createBLEConnection", address, created);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write plus notify, so the same characteristic serves both the write test and the
        // notification test.
        chr = new BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(chr);
        BluetoothGattService hr = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_SECONDARY);
        BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Only the heart-rate characteristic has the client configuration descriptor, so enabling
        // its notifications writes ENABLE_NOTIFICATION_VALUE to the peripheral.
        heartRate.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        hr.addCharacteristic(heartRate);
        // Services are registered before the connection is reported, so the service discovery that
        // follows the link finds both.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(hr);
        // Without this the shadow refuses setCharacteristicNotification for that characteristic.
        shadowOf(gatt).allowCharacteristicNotification(chr);
        shadowOf(gatt).allowCharacteristicNotification(heartRate);
        // Reports the link as up, which starts the module's connection and discovery callbacks;
        // idle lets them finish before the gatt is returned.
        shadowOf(gatt).notifyConnection(address);
        AppRun.idle();
        return gatt;
    }

    /** The peripheral notifies a value, delivered the way BluetoothGatt delivers it. */
    private void notifyValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set on the characteristic as well as passed, so the module sees the same
        // bytes whether it reads the argument or getValue().
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        AppRun.idle();
    }

    @Test
    public void isSupportBleFollowsTheBleFeature() {
        // The answer follows PackageManager's BLE feature flag each time it is asked, not a value
        // cached from the first call.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(true, call("isSupportBle").get("issupport"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(false, call("isSupportBle").get("issupport"));
    }

    @Test
    public void openBluetoothAdapterAsksToEnableWhenOffAndAnswersEnabledWhenOn() {
        assertNull(open(false)); // permissions refused: no answer, nothing opened
        assertEquals(NOT_OPEN, state());

        // The adapter is still off from the start, so granting permission leads to the system
        // enable prompt instead of an answer.
        AppRun.Callback cb = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "openBluetoothAdapter", cb);
        AppRun.answerPermissions(true);
        assertNull(cb.last()); // adapter off: the system's enable request, answered by the user
        answerEnableRequest(Activity.RESULT_CANCELED);
        assertEquals("{\"enable\": false, \"errMsg\":\"user canceled\"}", ((Map<?, ?>) cb.last()).get("fail"));
        // The same callback is reused; permissions were granted before, so none are asked again
        // and the enable prompt follows directly.
        AppRun.call(page, "Bluetooth", "openBluetoothAdapter", cb); // permissions are held now
        answerEnableRequest(Activity.RESULT_OK);
        assertEquals("{\"enable\": true}", ((Map<?, ?>) cb.last()).get("success"));

        // Once the adapter is on, openBluetoothAdapter answers at once, with no prompt.
        shadowOf(adapter).setEnabled(true);
        assertEquals("{\"enable\": true}", call("openBluetoothAdapter").get("success"));
    }

    /** The page asked the system to turn the adapter on; the user answers the prompt. */
    private void answerEnableRequest(int result) {
        // Takes the prompt the page started, checks that it is the enable request with the
        // module's request code, then delivers the user's answer through the page's activity
        // result.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1000, request.requestCode);
        shadowOf(page).receiveResult(request.intent, result, null);
        AppRun.idle();
    }

    @Test
    public void adapterStateChangesReachTheListener() {
        // The listener only reports once the adapter has been opened.
        shadowOf(adapter).setEnabled(true);
        open(true);
        AppRun.Callback changes = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "onBluetoothAdapterStateChange", changes);
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            // The shadow state and the broadcast carry the same value, so the reported
            // availability is consistent whichever of the two the module reads. The expected
            // answers are, in order, off then on, each with discovering false.
            shadowOf(adapter).setState(state); // the system turns the radio off, then on, and says so
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            AppRun.idle();
        }
        assertEquals(Arrays.asList(Map.of("available", false, "discovering", false), Map.of("available", true, "discovering", false)), changes.answers);
    }

    private String state() {
        return (String) call("getBluetoothAdapterState").get("success");
    }

    @Test
    public void getBluetoothAdapterStateReportsTheOpenedAdapter() {
        assertEquals(NOT_OPEN, state());
        shadowOf(adapter).setEnabled(true);
        open(true);
        assertEquals("{\"discovering\":false,\"available\":true,\"errMsg\":\"result:ok\"}", state());
        // Discovery and adapter state are reported separately: discovering comes from
        // startDiscovery, and the TURNING_OFF state alone turns available to false.
        adapter.startDiscovery();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("{\"discovering\":true,\"available\":false,\"errMsg\":\"result:ok\"}", state());
    }

    @Test
    public void discoveryReportsEachDeviceFoundUntilStopped() {
        // Before openBluetoothAdapter, discovery is refused.
        assertEquals("adapter not initialized", call("startBluetoothDevicesDiscovery", new JSONArray()).get("fail"));
        shadowOf(adapter).setEnabled(true);
        open(true);
        AppRun.Callback found = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "onBluetoothDeviceFound", found);
        BluetoothDevice bike = device(BIKE, "XC-bike");
        BluetoothDevice lamp = device(LAMP, "lamp");
        byte[] bikeRecord = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFE, 5, (byte) 0xFF, 0x5A, 0x01, (byte) 0xC8, 0x0F};
        byte[] lampRecord = {2, 0x01, 0x06, 3, 0x03, 0x0F, 0x18};

        // An empty service list means an unfiltered scan, so both advertisements below are
        // reported, each with name, rssi as a string and manufacturer data as lowercase hex, or
        // none for the lamp.
        assertEquals("true", call("startBluetoothDevicesDiscovery", new JSONArray()).get("success"));
        advertise(bike, -61, bikeRecord);
        advertise(lamp, -80, lampRecord);
        assertEquals(2, found.answers.size());
        Map<?, ?> first = (Map<?, ?>) found.answers.get(0);
        assertEquals(BIKE, first.get("deviceId"));
        assertEquals("XC-bike", first.get("name"));
        assertEquals("-61", first.get("rssi"));
        assertEquals("5a01c80f", first.get("manufacturerData"));
        Map<?, ?> second = (Map<?, ?>) found.answers.get(1);
        assertEquals(LAMP, second.get("deviceId"));
        assertNull(second.get("manufacturerData"));

        call("stopBluetoothDevicesDiscovery");
        // After the stop, no scan is active, so this advertisement reaches nobody and the count
        // stays at 2.
        advertise(bike, -60, bikeRecord);
        assertEquals(2, found.answers.size());

        // Filtered to SERVICE: only the bike's advertisement passes, so the count rises from 2 to
        // 3 and the last report is the one with rssi -59.
        assertEquals("true", call("startBluetoothDevicesDiscovery", new JSONArray(Arrays.asList(SERVICE.toString()))).get("success"));
        advertise(lamp, -80, lampRecord);
        advertise(bike, -59, bikeRecord);
        assertEquals(3, found.answers.size());
        assertEquals("-59", ((Map<?, ?>) found.last()).get("rssi"));
    }

    @Test
    public void createBLEConnectionConnectsAndReportsTheLinkState() {
        shadowOf(adapter).setEnabled(true);
        open(true);
        AppRun.Callback states = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "onBLEConnectionStateChange", states);
        for (String address : new String[]{BIKE, LAMP}) {
            // Cleared on each round so states.last() belongs to the current address;
            // closeBLEConnection at the end lets the next address connect fresh.
            states.answers.clear();
            AppRun.Callback created = new AppRun.Callback();
            BluetoothGatt gatt = connect(address, created);
            assertEquals("result:ok", ((Map<?, ?>) created.last()).get("success"));
            assertEquals(address, ((Map<?, ?>) created.last()).get("deviceId"));
            assertEquals(address, gatt.getDevice().getAddress());
            assertEquals("true", ((Map<?, ?>) states.last()).get("connected"));
            assertEquals(true, call("isBluetoothConnected").get("isConnected"));

            // A disconnect from the peripheral is reported with the address that dropped, and
            // isBluetoothConnected follows it.
            shadowOf(gatt).notifyDisconnection(address); // the peripheral drops the link
            AppRun.idle();
            assertEquals("false", ((Map<?, ?>) states.last()).get("connected"));
            assertEquals(address, ((Map<?, ?>) states.last()).get("deviceId"));
            assertEquals(false, call("isBluetoothConnected").get("isConnected"));
            call("closeBLEConnection", address);
        }
    }

    @Test
    public void servicesAndCharacteristicsComeFromTheConnectedPeripheral() {
        shadowOf(adapter).setEnabled(true);
        open(true);
        // Before any connection the answer nests the failure under "result".
        assertEquals("{fail=device not connect}", call("getBLEDeviceCharacteristics", SERVICE.toString()).get("result"));
        AppRun.Callback early = new AppRun.Callback();
        // Asked before the link exists, the request is held and answered once discovery completes;
        // the single answer checked below shows it is not repeated.
        AppRun.call(page, "Bluetooth", "getBLEDeviceServices", BIKE, early);
        assertNull(early.last()); // parked until discovery finishes
        connect(BIKE, new AppRun.Callback());
        // the peripheral's GATT table has no order here: compared as sets
        Set<String> services = new HashSet<>(Arrays.asList("{uuid:" + SERVICE + ",isPrimary:true}", "{uuid:" + HR_SERVICE + ",isPrimary:false}"));
        // isPrimary follows the service type, so the secondary heart-rate service reports false.
        assertEquals(services, new HashSet<>(JSON.parseArray((String) ((Map<?, ?>) early.last()).get("services"), String.class)));
        assertEquals(1, early.answers.size());
        assertEquals(services, new HashSet<>(JSON.parseArray((String) call("getBLEDeviceServices", BIKE).get("services"), String.class)));

        Map<?, ?> chars = call("getBLEDeviceCharacteristics", SERVICE.toString());
        assertEquals("{characteristics=[\"{uuid:" + CHAR + "}\"], errMsg=result:ok}", chars.get("result"));
        assertEquals(SERVICE.toString(), chars.get("serviceId"));
        assertEquals(BIKE, chars.get("deviceId"));
        assertEquals("{characteristics=[\"{uuid:" + GattAttributes.HEART_RATE_MEASUREMENT + "}\"], errMsg=result:ok}",
                call("getBLEDeviceCharacteristics", HR_SERVICE.toString()).get("result"));
        // An empty service id is refused before any lookup; an id the peripheral lacks gives the
        // not-found answer.
        assertEquals("{fail=service can't be null}", call("getBLEDeviceCharacteristics", "").get("result"));
        assertEquals("{fail=not found service}", call("getBLEDeviceCharacteristics", UNKNOWN.toString()).get("result"));
    }

    @Test
    public void notificationsReachTheCallbackAsHex() {
        shadowOf(adapter).setEnabled(true);
        open(true);
        BluetoothGatt gatt = connect(BIKE, new AppRun.Callback());
        AppRun.Callback values = new AppRun.Callback();
        AppRun.Callback listener = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "onBLECharacteristicValueChange", listener);
        String hr = GattAttributes.HEART_RATE_MEASUREMENT;
        // An unknown service fails first, then an unknown characteristic; neither writes anything
        // to the peripheral.
        AppRun.call(page, "Bluetooth", "notifyBLECharacteristicValueChange", BIKE, UNKNOWN.toString(), hr, true, values);
        assertEquals(Map.of("fail", "not found service"), values.last());
        AppRun.call(page, "Bluetooth", "notifyBLECharacteristicValueChange", BIKE, HR_SERVICE.toString(), UNKNOWN.toString(), true, values);
        assertEquals(Map.of("fail", "not found characteristic"), values.last());
        assertNull(shadowOf(gatt).getLatestWrittenBytes()); // nothing enabled at the peripheral
        // Enabling the heart-rate characteristic writes the enable value to its configuration
        // descriptor.
        AppRun.call(page, "Bluetooth", "notifyBLECharacteristicValueChange", BIKE, HR_SERVICE.toString(), hr, true, values);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        values.answers.clear();
        // This call's callback is kept for the stream: its first answer is the success, then one
        // answer for each notification, with the value as uppercase hex, for example {0x01, 0x41}
        // becomes "0141".
        AppRun.call(page, "Bluetooth", "notifyBLECharacteristicValueChange", BIKE, SERVICE.toString(), CHAR.toString(), true, values);
        notifyValue(gatt, chr, new byte[]{0x01, 0x41});
        notifyValue(gatt, chr, new byte[]{(byte) 0xA1, (byte) 0xB2, 0x0F, (byte) 0x80});
        assertEquals(3, values.answers.size());
        assertEquals(Map.of("success", "result:ok"), values.answers.get(0));
        assertEquals(BIKE, ((Map<?, ?>) values.answers.get(1)).get("deviceId"));
        assertEquals("0141", ((Map<?, ?>) values.answers.get(1)).get("value"));
        assertEquals("A1B20F80", ((Map<?, ?>) values.answers.get(2)).get("value"));
        // The listener registered through onBLECharacteristicValueChange gets the same value maps
        // but not the success.
        assertEquals(values.answers.subList(1, 3), listener.answers);
    }

    @Test
    public void writeSendsTheHexValueAsBytes() {
        shadowOf(adapter).setEnabled(true);
        open(true);
        BluetoothGatt gatt = connect(BIKE, new AppRun.Callback());
        // The hex string is parsed two characters per byte in either case: "A1B2" gives {0xA1,
        // 0xB2} and "0aff7f" gives {0x0A, 0xFF, 0x7F}.
        assertEquals("{errMsg=result:ok}", call("writeBLECharacteristicValue", BIKE, SERVICE.toString(), CHAR.toString(), "A1B2").get("success"));
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("{errMsg=result:ok}", call("writeBLECharacteristicValue", BIKE, SERVICE.toString(), CHAR.toString(), "0aff7f").get("success"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x7F}, shadowOf(gatt).getLatestWrittenBytes());

        assertEquals("not found service", call("writeBLECharacteristicValue", BIKE, UNKNOWN.toString(), CHAR.toString(), "00").get("fail"));
        assertEquals("not found characteristic", call("writeBLECharacteristicValue", BIKE, SERVICE.toString(), UNKNOWN.toString(), "00").get("fail"));
        // A read-only characteristic is added to the connected service so the write-property check
        // is reached.
        gatt.getService(SERVICE).addCharacteristic(new BluetoothGattCharacteristic(UNKNOWN, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        assertEquals("characteristic can't write", call("writeBLECharacteristicValue", BIKE, SERVICE.toString(), UNKNOWN.toString(), "01").get("fail"));
        // The refused writes leave the peripheral's last written bytes unchanged.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x7F}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void deviceListsComeFromTheBluetoothManager() {
        // With no devices, the list is an empty JSON array and the connected list still answers
        // result:ok.
        assertEquals("[]", call("getBluetoothDevices").get("result"));
        assertEquals("result:ok", call("getConnectedBluetoothDevices").get("errMsg"));
        ShadowBluetoothManager shadowManager = Shadow.extract(manager);
        // getBluetoothDevices lists every GATT device in the order added, whatever its state;
        // getConnectedBluetoothDevices keeps only the connected one.
        shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device(BIKE, "XC-bike"));
        shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device(LAMP, "lamp"));
        Map<?, ?> all = call("getBluetoothDevices");
        assertEquals("[\"{device:{name:XC-bike,deviceId:" + BIKE + "}}\",\"{device:{name:lamp,deviceId:" + LAMP + "}}\"]", all.get("result"));
        assertEquals("result:ok", all.get("errMsg"));
        assertEquals("[\"{device:{name:XC-bike,deviceId:" + BIKE + "}}\"]", call("getConnectedBluetoothDevices").get("result"));
    }

    @Test
    public void closeReleasesTheConnectionAndTheAdapter() {
        shadowOf(adapter).setEnabled(true);
        open(true);
        AppRun.Callback states = new AppRun.Callback();
        AppRun.call(page, "Bluetooth", "onBLEConnectionStateChange", states);
        BluetoothGatt gatt = connect(BIKE, new AppRun.Callback());
        // Closing disconnects (reported through the state listener), closes the gatt and unbinds
        // the service exactly once.
        Map<?, ?> closed = call("closeBLEConnection", BIKE);
        assertTrue(closed.get("result").toString().contains("success=result:ok"));
        assertTrue(closed.get("result").toString().contains("deviceId=" + BIKE));
        assertEquals("false", ((Map<?, ?>) states.last()).get("connected"));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // A second unbind would now throw, so the second close answering at all shows it does not
        // unbind again.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a connection not bound
        assertTrue(call("closeBLEConnection", BIKE).containsKey("result")); // closed twice: answered, nothing unbound

        // Closing the adapter takes the state back to NOT_OPEN.
        Map<?, ?> answer = call("closeBluetoothAdapter");
        assertEquals("success", answer.get("result"));
        assertEquals("0", answer.get("errorCode"));
        assertEquals(NOT_OPEN, state());
    }

    @Test
    public void connectingToAnotherAddressReleasesTheOldClient() {
        shadowOf(adapter).setEnabled(true);
        // Drives BluetoothLeService directly without the page: a connect to a new address closes
        // the previous client's gatt and keeps the new one open.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(BIKE));
        BluetoothGatt bike = shadowOf(adapter.getRemoteDevice(BIKE)).getBluetoothGatts().get(0);
        assertTrue(service.connect(LAMP));
        assertTrue(shadowOf(bike).isClosed());
        assertFalse(shadowOf(shadowOf(adapter.getRemoteDevice(LAMP)).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void advertisementParsingFindsTheFirstManufacturerRecord() {
        // flags, then manufacturer data: length 4 covers the type and three bytes, negative bytes unsigned
        assertEquals("ff0a80", WXBluetoothModule.parseFromBytes(new byte[]{2, 1, 6, 4, (byte) 0xFF, (byte) 0xFF, 0x0A, (byte) 0x80}, "x"));
        // The first record is itself of the 0xFF type with one data byte, giving "01"; the later
        // record is never reached.
        assertEquals("01", WXBluetoothModule.parseFromBytes(new byte[]{2, (byte) 0xFF, 1, 2, (byte) 0xFF, 2}, "x"));
        // a long record (length above 127) is skipped whole
        byte[] longName = new byte[136];
        // With length 130 the record covers indexes 0 to 130, so the next length is read at 131: 3
        // covers the type at 132 and the data 0x12, 0x34, giving "1234".
        longName[0] = (byte) 130;
        longName[1] = 0x09;
        longName[131] = 3;
        longName[132] = (byte) 0xFF;
        longName[133] = 0x12;
        longName[134] = 0x34;
        assertEquals("1234", WXBluetoothModule.parseFromBytes(longName, "x"));
        // null when no record has the 0xFF type, when a zero length ends the data before one is
        // reached, when a length runs past the array (5 with only two bytes after it) and for null
        // input.
        assertNull(WXBluetoothModule.parseFromBytes(new byte[]{2, 1, 6, 3, 3, 0x0F, 0x18}, "x"));
        assertNull(WXBluetoothModule.parseFromBytes(new byte[]{2, 1, 6, 0, 3, (byte) 0xFF, 1, 2}, "x"));
        assertNull(WXBluetoothModule.parseFromBytes(new byte[]{5, (byte) 0xFF, 1}, "x"));
        assertNull(WXBluetoothModule.parseFromBytes(null, "x"));
    }
}
