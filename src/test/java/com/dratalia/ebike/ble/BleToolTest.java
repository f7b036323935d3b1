/*
 * Drives the page's bleTool module through the Weex bridge while Robolectric's Bluetooth shadows
 * play the bike. advertise feeds scan results to the app's running scans, accept hands the app a
 * connection whose service has a write and a notify characteristic, and reply pushes notifications
 * back. Every frame seen here is a type byte, a payload length, the payload and a one-byte
 * checksum. Each test starts from a freshly launched page with Bluetooth on and clears
 * process-wide state afterwards.
 */
package com.dratalia.ebike.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.cyvivan.sdk.BleApiClient;
import com.cyvivan.sdk.ble.model.BleResult;
import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The page's bleTool module against a bike played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleToolTest {
    /**
     * The bike's address read in reverse byte order is 112233445566, the last twelve characters of
     * IMEI; discovery reports the device under that reversed string.
     */
    private static final String BIKE = "66:55:44:33:22:11";
    private static final String IMEI = "ABC112233445566";

    private BluetoothAdapter adapter;
    private ActivityController<WXMainPageActivity> activity;
    private WXMainPageActivity page;
    /**
     * gatt and notify are replaced by every accept, so after a reconnect they refer to the newest
     * link, and reply and command use that link.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled before the page starts, so the module's first look at the adapter
        // finds it on; tests switch it off themselves where needed.
        shadowOf(adapter).setEnabled(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WXMainPageActivity.class);
        activity = AppRun.start(WXMainPageActivity.class, launcher);
        page = activity.get();
    }

    @After
    public void tearDown() {
        AppRun.reset();
    }

    /**
     * Expands a 16-bit id into the full base UUID; uuid(0x2902), for instance, gives the same
     * string as GattAttributes.CLIENT_CHARACTERISTIC_CONFIG.
     */
    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Each int is cut to its low byte, so values such as 0xF0 can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Sets the last byte to the sum of the bytes before it. */
    private static byte[] summed(byte[] frame) {
        // Summing signed bytes and keeping the low byte gives the same result as the unsigned sum
        // modulo 256. For 21 07 01 10 0F 00 00 0F A0 the unsigned sum is 0xF7. Counting A0 as -96
        // gives -9 instead, whose low byte is also 0xF7.
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private Object call(String method, Object... args) {
        return AppRun.call(page, "bleTool", method, args);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(AppRun.Callback cb) {
        return (Map<String, Object>) cb.await();
    }

    private static String result(AppRun.Callback cb) {
        return String.valueOf(answer(cb).get("result"));
    }

    /** One advertisement of the bike's service (with manufacturer data if given), heard by the scans running now, as the radio delivers it. */
    private static void advertise(BluetoothDevice device, int rssi, int serviceUuid, byte... maker) {
        // The record is one structure of length 3 and type 3 holding the 16-bit service id
        // little-endian, four bytes in all. When maker bytes are given, a structure of length
        // maker.length + 1 and type 0xFF carries them, adding two header bytes.
        ByteBuffer ad = ByteBuffer.allocate(maker.length > 0 ? 6 + maker.length : 4).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 3).put((byte) 3).putShort((short) serviceUuid);
        if (maker.length > 0) {
            ad.put((byte) (maker.length + 1)).put((byte) 0xFF).put(maker);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), rssi, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A scan with filters hears the advertisement only if one of its filters matches the
        // result. Advertising after stopScan, or for a service no filter accepts, therefore
        // reaches nobody.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /** The page asks to connect to imei; the bike at address advertises, accepts the link and offers its service. */
    private BluetoothDevice connect(String imei, String address, AppRun.Callback cb, byte... maker) {
        call("connectToIMEI", imei, cb);
        return accept(address, maker);
    }

    /** The bike at address advertises, accepts the link and offers its service. */
    private BluetoothDevice accept(String address, byte... maker) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The advertisement comes first because the app opens its gatt in response to it; before
        // that the device has no gatt to pick up.
        advertise(device, -60, 0x5841, maker);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest gatt is the one opened for this advertisement; older ones stay in the list
        // from earlier connections to the same device.
        gatt = gatts.get(gatts.size() - 1);
        // The service offers a write characteristic 0x5842 and a notify characteristic 0x5843
        // whose descriptor uuid(0x2902) the app writes to turn notifications on.
        BluetoothGattService service = new BluetoothGattService(uuid(0x5841), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0x5842),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(uuid(0x5843), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // The service is made discoverable and notification allowed before the connection is
        // reported, so whatever the app does on connecting finds both in place.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(address);
        // Idling runs the work the connection posted to the main looper before the caller goes on.
        AppRun.idle();
        return device;
    }

    /** The bike notifies reply on its notify characteristic. */
    private void reply(byte[] reply) {
        // The notification goes straight into the app's gatt callback on the calling thread, which
        // is how a test can inject replies from a thread of its own.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, reply);
    }

    /** The page sends a command; checks the frame written, lets the bike answer (null: never) and returns the page's answer. */
    private Map<String, Object> command(byte[] frame, byte[] reply, String method, Object... args) {
        AppRun.Callback cb = new AppRun.Callback();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        // The callback is appended as the last argument, after the command's own parameters.
        all[args.length] = cb;
        call(method, all);
        // The frame must already be written when call returns. getLatestWrittenBytes keeps only
        // the last write, so each command is checked right after it is sent.
        assertArrayEquals(method, frame, shadowOf(gatt).getLatestWrittenBytes());
        if (reply != null) {
            reply(reply);
        }
        Map<String, Object> answer = answer(cb);
        // Exactly one answer is allowed, so an extra answer already delivered, such as a fail
        // after a success, makes this check fail.
        assertEquals(method, 1, cb.answers.size());
        return answer;
    }

    @Test
    public void bluetoothStateFollowsTheAdapter() {
        AppRun.Callback on = new AppRun.Callback();
        call("getBluetoothState", on);
        // The state reflects the adapter at the moment of each call: on while it is enabled, off
        // once the shadow disables it.
        assertEquals("on", answer(on).get("state"));

        shadowOf(adapter).setEnabled(false);
        AppRun.Callback off = new AppRun.Callback();
        call("getBluetoothState", off);
        assertEquals("off", answer(off).get("state"));
    }

    @Test
    public void openBluetoothAdapterAsksTheSystemThenReportsReady() {
        AppRun.Callback already = new AppRun.Callback();
        call("openBluetoothAdapter", already);
        // Already enabled: the answer is open without waiting for the user.
        assertEquals("open", answer(already).get("state"));

        shadowOf(adapter).setEnabled(false);
        AppRun.Callback refused = new AppRun.Callback();
        call("openBluetoothAdapter", refused);
        // Disabled: the module asks the system, through the page activity with request code 20018,
        // to enable Bluetooth, and holds the callback until the activity result arrives; a
        // cancelled result answers close.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(20018, asked.requestCode);
        assertNull(refused.last());
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("close", answer(refused).get("state"));

        AppRun.Callback opened = new AppRun.Callback();
        call("openBluetoothAdapter", opened);
        asked = shadowOf(page).getNextStartedActivityForResult();
        // The adapter is switched on before RESULT_OK is delivered, so the module sees it enabled
        // when it handles the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("open", answer(opened).get("state"));

        // Across a connect, a disconnect and a second connect, the callback that got open receives
        // exactly one more answer, ready, while the cancelled one receives nothing more.
        connect(IMEI, BIKE, new AppRun.Callback());
        shadowOf(gatt).notifyDisconnection(BIKE);
        connect(IMEI, BIKE, new AppRun.Callback());
        assertEquals(2, opened.answers.size());
        assertEquals("ready", answer(opened).get("state"));
        assertEquals(1, refused.answers.size());
        // Calling openBluetoothAdapter again while linked leaves the connection up, as
        // isBLEConnected then shows.
        call("openBluetoothAdapter", new AppRun.Callback());
        AppRun.Callback connected = new AppRun.Callback();
        call("isBLEConnected", connected);
        assertEquals("success", result(connected));

        // Without Bluetooth support the answer is close at once, with no activity result
        // delivered.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AppRun.Callback absent = new AppRun.Callback();
        call("openBluetoothAdapter", absent);
        assertEquals("close", answer(absent).get("state"));
    }

    @Test
    public void discoveryReportsSmoothedRssiOfEachAdvertisement() {
        // The suffix home makes the module also fire each discovery answer as the global event
        // bluetoothRSSI_home; the test later requires the event to receive exactly what the
        // callback received.
        call("setBluetoothRSSI", "home");
        AppRun.Callback event = new AppRun.Callback();
        AppRun.call(page, "globalEvent", "addEventListener", "bluetoothRSSI_home", event);
        AppRun.Callback cb = new AppRun.Callback();
        call("startDiscoverToPeripherals", cb);
        BluetoothDevice bike = adapter.getRemoteDevice(BIKE);

        // Trace: the bike at -60 is reported as -60, and the device advertising another service is
        // never reported. The bike at -80 is smoothed to -63 from its earlier reading. Once
        // kalmanRemoveForKey drops that history, -80 is reported unchanged. A new device starts
        // fresh at -70, and after stopScan the -40 advertisement reaches no scan.
        advertise(bike, -60, 0x5841);
        advertise(adapter.getRemoteDevice("01:02:03:04:05:06"), -50, 0x180F);
        advertise(bike, -80, 0x5841);
        call("kalmanRemoveForKey", "112233445566");
        advertise(bike, -80, 0x5841);
        advertise(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -70, 0x5841);
        call("stopScan");
        advertise(bike, -40, 0x5841);

        assertEquals(cb.answers, event.answers);
        // deviceId is the address with its bytes reversed, so AA:BB:CC:DD:EE:FF is reported as
        // FFEEDDCCBBAA.
        assertEquals(Arrays.asList("112233445566:-60", "112233445566:-63", "112233445566:-80", "FFEEDDCCBBAA:-70"),
                cb.answers.stream().map(a -> {
                    Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) a).get("data");
                    assertEquals("success", ((Map<?, ?>) a).get("result"));
                    return data.get("deviceId") + ":" + data.get("rssi");
                }).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void connectToImeiFindsTheBikeAndEnablesItsNotifications() {
        AppRun.Callback none = new AppRun.Callback();
        call("isBLEConnected", none);
        // Before any connection the module reports fail.
        assertEquals("fail", result(none));

        AppRun.Callback cb = new AppRun.Callback();
        connect(IMEI, BIKE, cb);
        // The connect answers success only after the bike offers its service, and exactly once.
        assertEquals("success", result(cb));
        assertEquals(1, cb.answers.size());
        assertTrue(shadowOf(gatt).isConnected());
        // The last write of connection setup is ENABLE_NOTIFICATION_VALUE to the notify
        // characteristic's descriptor, which subscribes the app to the bike's replies.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        AppRun.Callback connected = new AppRun.Callback();
        call("isBLEConnected", connected);
        assertEquals("success", result(connected));
    }

    @Test
    public void scanConnectsOnlyTheBikeWhoseMacOrAdvertisedIdEndsTheImei() {
        // With IMEI 860123456789012 the last twelve characters are 123456789012. An advertised id
        // 12 34 56 78 90 13 ends in 013 and is ignored. A five-byte id 34 56 78 90 12 is ignored
        // too, although its hex ends the IMEI. The address 12:90:78:56:34:12 read backwards is
        // 123456789012, so that device gets a gatt.
        call("connectToIMEI", "860123456789012", new AppRun.Callback());
        BluetoothDevice byMac = adapter.getRemoteDevice("12:90:78:56:34:12");
        BluetoothDevice otherId = adapter.getRemoteDevice("01:02:03:04:05:06");
        advertise(otherId, -60, 0x5841, bytes(0x12, 0x34, 0x56, 0x78, 0x90, 0x13));
        advertise(otherId, -60, 0x5841, bytes(0x34, 0x56, 0x78, 0x90, 0x12));
        assertTrue(shadowOf(otherId).getBluetoothGatts().isEmpty());
        advertise(byMac, -60, 0x5841);
        assertEquals(1, shadowOf(byMac).getBluetoothGatts().size());

        AppRun.Callback cb = new AppRun.Callback();
        // A device whose address does not match is still connected when its six advertised bytes
        // 12 34 56 78 90 12 spell the IMEI's last twelve characters.
        connect("860123456789012", "0A:0B:0C:0D:0E:0F", cb, bytes(0x12, 0x34, 0x56, 0x78, 0x90, 0x12));
        assertEquals("success", result(cb));

        // only a 15-character IMEI names a MAC address
        call("connectToIMEI", "86012345678901", new AppRun.Callback());
        // Read backwards, this address is 012345678901, the last twelve characters of the
        // 14-character IMEI, yet no gatt is opened.
        BluetoothDevice shortImei = adapter.getRemoteDevice("01:89:67:45:23:01");
        advertise(shortImei, -60, 0x5841);
        assertTrue(shadowOf(shortImei).getBluetoothGatts().isEmpty());
    }

    @Test
    public void commandsAreFramedAndAnsweredByTheBike() {
        connect(IMEI, BIKE, new AppRun.Callback());
        // Checksums traced: lockOn sends 24+01+01 = 26. lockOff 5 sends 20 02 00 05 with 27.
        // setDefend true 300 sends 300 as 01 2C, and 20+02+01+2C = 4F. findCar sends 05 14, giving
        // 43. playSound 3 sends 28 01 03 2C. Replies with an empty payload, or with a single 00,
        // count as success.
        assertEquals("success", command(bytes(0x24, 0x01, 0x01, 0x26), bytes(0x24, 0x01, 0x00, 0x25), "lockOn").get("result"));
        assertEquals("success", command(bytes(0x20, 0x02, 0x00, 0x05, 0x27), bytes(0x20, 0x00, 0x20), "lockOff", 5).get("result"));
        assertEquals("success", command(bytes(0x20, 0x02, 0x01, 0x2C, 0x4F), bytes(0x20, 0x00, 0x20), "setDefend", true, 300).get("result"));
        assertEquals("success", command(bytes(0x20, 0x00, 0x20), bytes(0x20, 0x01, 0x00, 0x21), "openBatBox").get("result"));
        assertEquals("success", command(bytes(0x28, 0x02, 0x05, 0x14, 0x43), bytes(0x28, 0x00, 0x28), "findCar").get("result"));
        assertEquals("success", command(bytes(0x28, 0x01, 0x03, 0x2C), bytes(0x28, 0x00, 0x28), "playSound", "3").get("result"));
        // The status reply carries seven payload bytes after 21 07, and summed fills in its
        // checksum.
        byte[] status = summed(bytes(0x21, 0x07, 0x01, 0x10, 0x0F, 0x00, 0x00, 0x0F, 0xA0, 0));
        assertEquals("success", command(bytes(0x21, 0x00, 0x21), status, "getDeviceStatus").get("result"));

        // GPS reply layout: type 32 and payload length 15, then a big-endian timestamp, a
        // little-endian float longitude and latitude, a speed byte and a big-endian course short.
        // That makes 17 bytes plus the checksum, and the module answers every field as a string.
        ByteBuffer gps = ByteBuffer.allocate(18);
        gps.put((byte) 0x32).put((byte) 15).putInt(1700000000).order(ByteOrder.LITTLE_ENDIAN).putFloat(113.25f).putFloat(22.5f)
                .order(ByteOrder.BIG_ENDIAN).put((byte) 25).putShort((short) 270);
        Map<String, Object> gpsAnswer = command(bytes(0x32, 0x00, 0x32), summed(gps.array()), "getGpsInfo");
        assertEquals("success", gpsAnswer.get("result"));
        Map<?, ?> g = (Map<?, ?>) gpsAnswer.get("data");
        assertEquals(Arrays.asList("1700000000", "113.25", "22.5", "25", "270"), Arrays.asList(
                g.get("timestamp"), g.get("longitude"), g.get("latitude"), g.get("speed"), g.get("course")));

        // Info reply layout, all big-endian: type 41 and length 34, then an event byte, a
        // four-byte flag word, a gsm byte and a voltage short. Six bytes follow that the test
        // never checks, then timestamp, longitude and latitude ints scaled by one million, speed,
        // course, hdop, a satellite byte and a total-miles short. That is 36 bytes before the
        // checksum.
        ByteBuffer info = ByteBuffer.allocate(37);
        info.put((byte) 0x41).put((byte) 34).put((byte) 2).putInt(0x0000807F).put((byte) 28).putShort((short) 4012)
                .put(bytes(1, 2, 3, 4, 5, 6)).putInt(1700000000).putInt(113250000).putInt(22500000).put((byte) 25)
                .putShort((short) 270).putShort((short) 9).put((byte) 11).putShort((short) 1234);
        Map<String, Object> infoAnswer = command(bytes(0x41, 0x00, 0x41), summed(info.array()), "getDeviceInfo");
        assertEquals("success", infoAnswer.get("result"));
        Map<?, ?> d = (Map<?, ?>) infoAnswer.get("data");
        // gsm and satellite come back as doubles while the other counters are ints, so the
        // expected list mixes 28.0 and 11.0 with plain integers.
        assertEquals(Arrays.asList(2, 28.0, 4012, 1700000000, 270, 9, 11.0, 1234), Arrays.asList(d.get("event"), d.get("gsm"),
                d.get("voltage"), d.get("timestamp"), d.get("course"), d.get("hdop"), d.get("satellite"), d.get("totalMiles")));
        // 113250000 divided by one million gives 113.25, compared with a tolerance because the
        // answer is a double.
        assertEquals(113.25, (Double) d.get("longitude"), 1e-4);
        // The flag word 0x0000807F sets bits 0 to 6 and bit 15; for the ten flags in this order
        // the test expects seven trues, two falses and a final true.
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, false, false, true), Arrays.asList(d.get("defend"),
                d.get("acc"), d.get("wheelLock"), d.get("seatLock"), d.get("powerExist"), d.get("fastGPS"), d.get("moving"),
                d.get("wheelSpin"), d.get("ecoMode"), d.get("outofServAera")));
    }

    @Test
    public void frameChecksumIsTheSumOfTheBytesBeforeItModulo256() {
        connect(IMEI, BIKE, new AppRun.Callback());
        // 0x20 + 0x02 + 0xFF + 0xFF wraps to 0x20; the bike's reply 20 01 00 21 is a plain success
        assertEquals("success", command(bytes(0x20, 0x02, 0xFF, 0xFF, 0x20), bytes(0x20, 0x01, 0x00, 0x21), "setDefend", false, 65535).get("result"));
        // playSound 240 sends F0, and 28+01+F0 = 119, keeping 19. The reply 28 02 F0 F0 sums to
        // 20A, so 0A is its correct checksum, and the same reply ending in 0B fails.
        assertEquals("success", command(bytes(0x28, 0x01, 0xF0, 0x19), bytes(0x28, 0x02, 0xF0, 0xF0, 0x0A), "playSound", "240").get("result"));
        assertEquals("fail", command(bytes(0x28, 0x01, 0xF0, 0x19), bytes(0x28, 0x02, 0xF0, 0xF0, 0x0B), "playSound", "240").get("result"));
        // The reply's last byte should be 25, so a checksum mismatch alone makes an otherwise
        // successful reply fail.
        assertEquals("fail", command(bytes(0x24, 0x01, 0x01, 0x26), bytes(0x24, 0x01, 0x00, 0x24), "lockOn").get("result"));
    }

    @Test
    public void errorRepliesOtherTypesSilenceAndNoLinkAnswerFail() {
        // With no link, every command answers fail instead of waiting; the commands that take
        // parameters are checked the same way with their arguments.
        for (String method : new String[]{"lockOn", "openBatBox", "findCar", "getDeviceStatus", "getGpsInfo", "getDeviceInfo"}) {
            AppRun.Callback cb = new AppRun.Callback();
            call(method, cb);
            assertEquals(method, "fail", result(cb));
        }
        AppRun.Callback noClient = new AppRun.Callback();
        call("setDefend", true, 5, noClient);
        AppRun.Callback noClientSound = new AppRun.Callback();
        call("playSound", "3", noClientSound);
        AppRun.Callback noClientOff = new AppRun.Callback();
        call("lockOff", 5, noClientOff);
        assertEquals(Arrays.asList("fail", "fail", "fail"), Arrays.asList(result(noClient), result(noClientSound), result(noClientOff)));

        connect(IMEI, BIKE, new AppRun.Callback());
        // A well-formed reply whose status byte is 03 instead of 00 fails.
        assertEquals("fail", command(bytes(0x24, 0x01, 0x01, 0x26), bytes(0x24, 0x01, 0x03, 0x28), "lockOn").get("result"));
        // A reply whose type differs from the command sent is not taken as its answer, and the
        // command fails.
        assertEquals("fail", command(bytes(0x28, 0x02, 0x05, 0x14, 0x43), bytes(0x24, 0x01, 0x00, 0x25), "findCar").get("result"));
        // A short error reply 32 01 07 with a correct checksum fails, and the answer carries no
        // data key.
        Map<String, Object> gps = command(bytes(0x32, 0x00, 0x32), bytes(0x32, 0x01, 0x07, 0x3A), "getGpsInfo");
        assertEquals("fail", gps.get("result"));
        assertFalse(gps.containsKey("data"));
        // With no reply at all, the fail comes from a timeout: it must take at least 9.5 seconds,
        // yet still arrive within AppRun.waitFor's 15-second limit.
        long start = System.currentTimeMillis();
        assertEquals("fail", command(bytes(0x20, 0x00, 0x20), null, "openBatBox").get("result"));
        assertTrue(System.currentTimeMillis() - start >= 9500);
    }

    @Test
    public void eachReplyGoesToTheCommandItAnswersAndUnreadOnesNeverStallTheLink() throws InterruptedException {
        // The client is built directly on the page rather than through the module, so commands can
        // be sent back to back without waiting for answers.
        BleApiClient client = new BleApiClient.ConnectionBuilder(page).build();
        client.startScan(IMEI);
        accept(BIKE);
        byte[] status = summed(bytes(0x21, 0x07, 0x01, 0x10, 0x0F, 0x00, 0x00, 0x0F, 0xA0, 0));
        // a command sent without a callback still takes its own reply
        client.playSound(3, null);
        reply(bytes(0x28, 0x00, 0x28));
        AppRun.Callback after = new AppRun.Callback();
        client.getDeviceStatus(after::invoke);
        reply(status);
        assertEquals(0, ((BleResult) after.await()).code);

        // two commands in quick succession, answered in turn; readers on a pool mix them up only now and then
        for (int round = 0; round < 40; round++) {
            AppRun.Callback lock = new AppRun.Callback();
            AppRun.Callback state = new AppRun.Callback();
            client.setLockState(true, lock::invoke);
            // Both commands are sent before either reply is delivered, and each callback must
            // still end with code 0.
            client.getDeviceStatus(state::invoke);
            reply(bytes(0x24, 0x01, 0x00, 0x25));
            reply(status);
            assertEquals(Arrays.asList(0, 0), Arrays.asList(((BleResult) lock.await()).code, ((BleResult) state.await()).code));
        }

        // the bike notifies eleven times while no command waits, on the radio's own thread
        Thread radio = new Thread(() -> {
            for (int i = 0; i < 11; i++) {
                reply(bytes(0x28, 0x00, 0x28));
            }
        });
        radio.start();
        // join waits at most five seconds; a thread still alive after that means the unread
        // replies have blocked it.
        radio.join(5000);
        assertFalse(radio.isAlive());
        // The directly built client is released here, since no module call ever took hold of it.
        client.release(true);
    }

    @Test
    public void disconnectFiresTheTaggedEventAndFailsAWaitingConnect() {
        // The tag Main makes disconnects fire the global event bluetoothDisconnectMain.
        call("setDisconnectListener", "Main");
        AppRun.Callback event = new AppRun.Callback();
        AppRun.call(page, "globalEvent", "addEventListener", "bluetoothDisconnectMain", event);

        AppRun.Callback dropped = new AppRun.Callback();
        call("connectToIMEI", IMEI, dropped);
        BluetoothDevice bike = adapter.getRemoteDevice(BIKE);
        advertise(bike, -60, 0x5841);
        // This first gatt is connected without the service being offered, so the pending connect
        // stays unanswered; dropping the link answers fail and fires the event once.
        BluetoothGatt first = shadowOf(bike).getBluetoothGatts().get(0);
        shadowOf(first).notifyConnection(BIKE);
        assertNull(dropped.last());
        shadowOf(first).notifyDisconnection(BIKE);
        assertEquals("fail", result(dropped));
        assertEquals(1, event.answers.size());

        AppRun.Callback cb = new AppRun.Callback();
        connect(IMEI, BIKE, cb);
        assertEquals("success", result(cb));
        // After a completed connect, a disconnect fires the event again but adds no second answer
        // to the connect callback, and the link then reads as down.
        shadowOf(gatt).notifyDisconnection(BIKE);
        AppRun.idle();
        assertEquals(2, event.answers.size());
        assertEquals(1, cb.answers.size());
        AppRun.Callback connected = new AppRun.Callback();
        call("isBLEConnected", connected);
        assertEquals("fail", result(connected));
    }

    @Test
    public void disconnectReleaseAndPageDestroyEndTheLink() {
        connect(IMEI, BIKE, new AppRun.Callback());
        // disconnectBluetooth closes the link, and a later command answers fail.
        call("disconnectBluetooth");
        assertFalse(shadowOf(gatt).isConnected());
        AppRun.Callback afterDisconnect = new AppRun.Callback();
        call("lockOn", afterDisconnect);
        assertEquals("fail", result(afterDisconnect));

        connect(IMEI, BIKE, new AppRun.Callback());
        // bluetoothRelease also closes the link, and afterwards isBLEConnected reports fail as
        // well.
        call("bluetoothRelease");
        assertFalse(shadowOf(gatt).isConnected());
        AppRun.Callback afterRelease = new AppRun.Callback();
        call("getDeviceStatus", afterRelease);
        assertEquals("fail", result(afterRelease));
        AppRun.Callback released = new AppRun.Callback();
        call("isBLEConnected", released);
        assertEquals("fail", result(released));

        connect(IMEI, BIKE, new AppRun.Callback());
        // Destroying the page activity alone closes the gatt and leaves no scan running.
        activity.pause().stop().destroy();
        AppRun.idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
