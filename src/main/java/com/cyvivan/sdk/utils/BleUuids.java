/*
 * Expands a Bluetooth short UUID onto the Base UUID, e.g. 0x180F into
 * 0000180f-0000-1000-8000-00805f9b34fb.
 */
package com.cyvivan.sdk.utils;

import java.util.UUID;

public class BleUuids {

    public static UUID uuidFromShort(long shortUuid) {
        return new UUID((shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

}
