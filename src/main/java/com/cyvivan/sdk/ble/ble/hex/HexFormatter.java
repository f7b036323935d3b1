/*
 * Renders GATT characteristic, descriptor or raw byte values as uppercase hex pairs joined by
 * dashes and prefixed with "(0x) ", for logging or display.
 */
package com.cyvivan.sdk.ble.ble.hex;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class HexFormatter {

    final protected static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String characteristicToHex(BluetoothGattCharacteristic characteristic) {
        return bytesToHex(characteristic.getValue());
    }

    public static String descriptorToHex(BluetoothGattDescriptor descriptor) {
        return bytesToHex(descriptor.getValue());
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Two digits per byte plus one dash between neighbours gives 3n-1 characters; for {0x0A,
        // 0xFF} the result is "(0x) 0A-FF".
        char[] hexChars = new char[bytes.length * 3 - 1];
        for (int i = 0; i < bytes.length; i++) {

            // Masking drops sign extension, so a negative byte still yields a value from 0 to 255
            // and valid nibble indexes.
            int v = bytes[i] & 0xFF;
            hexChars[i * 3] = HEX_CHARS[v >>> 4];
            hexChars[i * 3 + 1] = HEX_CHARS[v & 0x0F];
            if (i != (bytes.length - 1)) {
                hexChars[i * 3 + 2] = '-';
            }
        }
        return "(0x) " + new String(hexChars);
    }

}
