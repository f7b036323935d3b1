/*
 * Validates a device response frame and turns it into a BleErrorCode. parseResponse cuts the frame
 * using its length byte, checks its additive checksum and maps a short error frame to its code. It
 * dispatches status (0x21), GPS (0x32) and full status (0x41) frames to parsers that read fixed
 * byte offsets and return JSON strings carried in the result, and any other checked frame yields
 * ERR_OK.
 */
package com.cyvivan.sdk.utils;

import android.util.Log;

import com.cyvivan.sdk.ble.response.BleErrorCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses response packets from the device: checks the checksum and turns
 * status and GPS packets into JSON results.
 */
public class PacketParser {

    /**
     * Big-endian, as ByteBuffer's default order; needs four bytes from pos or it throws.
     */
    public static int readInt(byte[] packet, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.position(pos);
        return bb.getInt();
    }


    /**
     * Little-endian, unlike readInt and readShort, so GPS coordinates and the timestamp in the
     * same frame use different byte orders.
     */
    public static float readFloat(byte[] packet, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(pos);
        return bb.getFloat();
    }

    /**
     * The sum includes the checksum byte itself, so comparing it with twice the checksum means the
     * bytes before it must add up to the checksum modulo 256; {01,02,03} sums to 6, equal to 3+3,
     * and passes.
     */
    private boolean verifyChecksum(byte[] data) {
        if (data == null || data.length == 0) return false;

        byte checksum = data[data.length - 1];

        byte sum = 0;

        for (byte c : data) {
            sum += c;
        }
        return sum == (byte) (checksum + checksum);
    }

    /**
     * Layout: event at 2, big-endian status word at 3, signal at 7, big-endian voltage at 8, GPS
     * and BLE version bytes at 10 to 15, timestamp at 16, coordinates at 20 and 24, speed at 28,
     * course at 29, hdop at 31, satellites at 33, mileage at 34; parseResponse has already ensured
     * 36 bytes.
     */
    private String parseFullStatus(byte[] data) {
        byte event = data[2];
        int status = readInt(data, 3);
        float gsm = data[7];
        short voltage = readShort(data, 8);
        float gps_m = data[10];
        float gps_n = data[11];
        float gps_mv = data[12];
        float ble_m = data[13];
        float ble_n = data[14];
        float ble_mv = data[15];
        int timestamp = readInt(data, 16);
        // Coordinates are signed integers scaled by one million, so 116397428 becomes 116.397428.
        float longitude = readInt(data, 20) / 1000000f;
        float latitude = readInt(data, 24) / 1000000f;
        float speed = data[28];
        short course = readShort(data, 29);
        short hdop = readShort(data, 31);
        float satellite = data[33];
        short total = readShort(data, 34);

        // Each flag tests one bit of the status word; seatLock below is taken from bit 0x08 and
        // defend from bit 0x01.
        boolean acc = (status & 0x00000002) > 0;
        boolean wheelLocked = (status & 0x00000004) > 0;
        boolean defendStatus = (status & 0x00000008) > 0;
        boolean powerStatus = ((status & 0x00000010) > 0);
        boolean fastGpsStatus = (status & 0x00000020) > 0;
        boolean moving = (status & 0x00000040) > 0;
        boolean defend = (status & 0x00000001) > 0;
        boolean wheelSpin = (status & 0x00000080) > 0;
        boolean ecoMode = (status & 0x00000100) > 0;
        boolean sleepMode = (status & 0x00000200) > 0;
        boolean moveAlarmOn = (status & 0x00000400) > 0;
        boolean overSpeedOn = (status & 0x00000800) > 0;
        boolean gpsUnFixed = (status & 0x00001000) > 0;
        boolean gyroFixed = (status & 0x00002000) > 0;
        boolean fenceEnable = (status & 0x00004000) > 0;
        boolean outofServAera = (status & 0x00008000) > 0;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", event);
            jsonObject.put("gsm", gsm);
            jsonObject.put("voltage", voltage);
            jsonObject.put("GPSMajorVsn", gps_m);
            jsonObject.put("GPSManorVsn", gps_n);
            jsonObject.put("GPSMicroVsn", gps_mv);
            jsonObject.put("BLEMajorVsn", ble_m);
            jsonObject.put("BLEManorVsn", ble_n);
            jsonObject.put("BLEMicroVsn", ble_mv);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
            jsonObject.put("speed", speed);
            jsonObject.put("course", course);
            jsonObject.put("hdop", hdop);
            jsonObject.put("satellite", satellite);
            jsonObject.put("totalMiles", total);
            jsonObject.put("defend", defend);
            jsonObject.put("acc", acc);
            jsonObject.put("wheelLock", wheelLocked);
            jsonObject.put("seatLock", defendStatus);
            jsonObject.put("powerExist", powerStatus);
            jsonObject.put("fastGPS", fastGpsStatus);
            jsonObject.put("moving", moving);
            jsonObject.put("wheelSpin", wheelSpin);
            jsonObject.put("ecoMode", ecoMode);
            jsonObject.put("sleepMode", sleepMode);
            jsonObject.put("moveAlarmOn", moveAlarmOn);
            jsonObject.put("overSpeedOn", overSpeedOn);
            jsonObject.put("gpsUnFixed", gpsUnFixed);
            jsonObject.put("gyroFixed", gyroFixed);
            jsonObject.put("fenceEnable", fenceEnable);
            jsonObject.put("outofServAera", outofServAera);

            // A JSONException ends in null, which parseResponse still wraps as data.
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static short readShort(byte[] packet, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.position(pos);
        return bb.getShort();
    }


    /**
     * Layout: big-endian timestamp at 2, little-endian longitude and latitude floats at 6 and 10,
     * signed speed byte at 14, big-endian course at 15; needs 17 bytes.
     */
    private String parseGps(byte[] data) {
        Log.d("LXT", "gps：" + Arrays.toString(data));
        int timestamp = readInt(data, 2);
        float longitude = readFloat(data, 6);
        float latitude = readFloat(data, 10);
        float speed = data[14];
        float course = readShort(data, 15);

        Log.d("LXT", "timestamp：" + timestamp);
        Log.d("LXT", "longitude：" + longitude);
        Log.d("LXT", "latitude：" + latitude);
        Log.d("LXT", "speed：" + speed);
        Log.d("LXT", "course：" + course);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
            jsonObject.put("speed", speed);
            jsonObject.put("course", course);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Layout: event at 2, signal at 3, flag byte at 4, big-endian voltage int at 5 to 8; needs 9
     * bytes.
     */
    private String parseStatus(byte[] data) {
        Log.d("LXT", "status：" + Arrays.toString(data));
        byte event = data[2];
        byte gsm = data[3];
        byte stats = data[4];
        int voltageMv = readInt(data, 5);
        int defend = stats & 0x01;
        int acc = stats & 0x02;
        int seatLocked = stats & 0x08;
        int wheelLock = stats & 0x04;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gsm", gsm);
            jsonObject.put("defend", defend);
            // The masked bits are 0x04, 0x02 and 0x08, so each comparison turns a set bit into 1
            // and a clear one into 0; defend is already 0 or 1.
            jsonObject.put("wheelLock", wheelLock > 2 ? 1 : 0);
            jsonObject.put("acc", acc > 1 ? 1 : 0);
            jsonObject.put("seatLock", seatLocked > 3 ? 1 : 0);
            jsonObject.put("voltageMv", voltageMv);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public BleErrorCode parseResponse(byte[] data) {
        // A frame needs at least type, length and checksum bytes.
        if (data == null || data.length < 3)
            return BleErrorCode.ERR_RSP_CHECK_FAILED;

        byte type = data[0];
        byte length = data[1];

        // The length byte is signed, so values above 127 are rejected; the frame spans type,
        // length, that many body bytes and a trailing checksum, and any bytes after it are
        // ignored. With length 6 the frame is 9 bytes.
        if (length < 0 || length + 2 + 1 > data.length)
            return BleErrorCode.ERR_RSP_CHECK_FAILED;

        byte[] frame = Arrays.copyOfRange(data, 0, length + 2 + 1);

        if (!verifyChecksum(frame)) {
            return BleErrorCode.ERR_RSP_CHECK_FAILED;
        }

        // A four-byte frame with a nonzero body byte is treated as an error reply whatever its
        // type.
        if (frame.length == 4 && frame[2] != 0x00) {
            byte errorType = frame[2];
            return BleErrorCode.fromCode(errorType);
        }

        // Each type checks the minimum size its parser reads, so the fixed-offset reads cannot run
        // past the frame.
        if (frame[0] == 0x21) {
            if (frame.length < 9)
                return BleErrorCode.ERR_RSP_CHECK_FAILED;
            String result = parseStatus(frame);
            return BleErrorCode.withData(0, result);
        }

        if (frame[0] == 0x32) {
            if (frame.length < 17)
                return BleErrorCode.ERR_RSP_CHECK_FAILED;
            String result = parseGps(frame);
            return BleErrorCode.withData(0, result);
        }

        if (frame[0] == 0x41) {
            if (frame.length < 36)
                return BleErrorCode.ERR_RSP_CHECK_FAILED;
            String result = parseFullStatus(frame);
            return BleErrorCode.withData(0, result);
        }

        return BleErrorCode.ERR_OK;
    }
}
