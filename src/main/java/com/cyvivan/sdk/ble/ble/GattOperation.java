package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT request with its parameters; all fields are final, and fields the type does not use
 * stay null or 0.
 */
public final class GattOperation {

    enum OperationType {
        CREATE_BOND,
		/**
         * 写特征
         */
        WRITE,
		/**
		 * 读特征
		 */
        READ,
		/**
		 * 写描述
		 */
        WRITE_DESCRIPTOR,
		/**
		 * 读描述
		 */
        READ_DESCRIPTOR,
        ENABLE_NOTIFICATIONS,
        ENABLE_INDICATIONS,
        DISABLE_NOTIFICATIONS,
        DISABLE_INDICATIONS,
        READ_BATTERY_LEVEL,
        ENABLE_BATTERY_LEVEL_NOTIFICATIONS,
        DISABLE_BATTERY_LEVEL_NOTIFICATIONS,
        ENABLE_SERVICE_CHANGED_INDICATIONS,
        REQUEST_MTU,
        REQUEST_CONNECTION_PRIORITY
    }

    final OperationType type;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGattDescriptor descriptor;
    final byte[] value;
    final int writeType;
    final int mtu;

    /**
     * For requests that carry no characteristic, descriptor, data or MTU, such as the battery and
     * service-changed operations.
     */
    private GattOperation(final OperationType type) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = null;
        this.value = null;
        this.writeType = 0;
        this.mtu = 0;
    }

    /**
     * Only this constructor sets mtu; every other one leaves it 0.
     */
    private GattOperation(final OperationType type, final int mtu) {
        this.type = type;
        this.characteristic = null;
        this.descriptor = null;
        this.value = null;
        this.writeType = 0;
        this.mtu = mtu;
    }

    private GattOperation(final OperationType type, final BluetoothGattCharacteristic characteristic) {
        this.type = type;
        this.characteristic = characteristic;
        this.descriptor = null;
        this.value = null;
        this.writeType = 0;
        this.mtu = 0;
    }

    private GattOperation(final OperationType type, final BluetoothGattCharacteristic characteristic, final int writeType, final byte[] value, final int valueOffset, final int valueLength) {
        this.type = type;
        this.characteristic = characteristic;
        this.descriptor = null;
        // The payload is copied here, so later changes to the caller's array do not alter this
        // operation.
        this.value = copyBytes(value, valueOffset, valueLength);
        this.writeType = writeType;
        this.mtu = 0;
    }

    /**
     * Reads the current Battery Level characteristic value via GATT.
     */
    public static GattOperation readBatteryLevel() {
        return new GattOperation(OperationType.READ_BATTERY_LEVEL);
    }

    /**
     * Negotiates GATT Maximum Transmission Unit (MTU), clamped to 23..517.
     */
    public static GattOperation requestMtu(int mtu) {
        // Out-of-range requests are clamped rather than rejected, e.g. 20 becomes 23 and 600
        // becomes 517.
        if (mtu < 23) mtu = 23;
        else if (mtu > 517) mtu = 517;
        return new GattOperation(OperationType.REQUEST_MTU, mtu);
    }

    /**
     * Enable notifications of a characteristic value.
     */
    public static GattOperation enableNotifications(final BluetoothGattCharacteristic characteristic) {
        return new GattOperation(OperationType.ENABLE_NOTIFICATIONS, characteristic);
    }

    /**
     * Write the data to the given characteristic, using its current write type.
     */
    public static GattOperation write(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The write type is read from the characteristic now, so changing it later does not affect
        // this operation. A null value gives a null payload.
        return new GattOperation(OperationType.WRITE, characteristic, characteristic.getWriteType(), value, 0, value != null ? value.length : 0);
    }

    /**
     * Copies bytes into new array
     *
     * @param value       source data
     * @param valueOffset start position to copy
     * @param valueLength length of bytes to copy
     * @return a copy of given length of given data, or null if input was null or value was out of bounds
     */
    private static byte[] copyBytes(byte[] value, int valueOffset, int valueLength) {
        // An offset equal to the array length is accepted and yields an empty array.
        if (value == null || valueOffset > value.length)
            return null;

        // The copy shrinks to what remains, e.g. 10 bytes at offset 4 with length 8 copies 6.
        final int length = Math.min(value.length - valueOffset, valueLength);

        final byte[] copy = new byte[length];
        System.arraycopy(value, valueOffset, copy, 0, length);
        return copy;
    }

    public static GattOperation enableBatteryNotifications() {
        return new GattOperation(OperationType.ENABLE_BATTERY_LEVEL_NOTIFICATIONS);
    }

    /**
     * Enable GATT Service Changed characteristic indications.
     */
    static GattOperation enableServiceChangedIndications() {
        return new GattOperation(OperationType.ENABLE_SERVICE_CHANGED_INDICATIONS);
    }
}
