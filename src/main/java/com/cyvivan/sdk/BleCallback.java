/*
 * Re-exports the nested ble.ble callback interface under the sdk package, adding nothing.
 */
package com.cyvivan.sdk;

public interface BleCallback extends com.cyvivan.sdk.ble.ble.BleCallback{
}
