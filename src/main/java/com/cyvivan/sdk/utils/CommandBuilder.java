/*
 * Builds device commands from the payload plus up to two argument bytes, passed with a copy of the
 * stored key to BleUtil.buildCmd.
 */
package com.cyvivan.sdk.utils;

import java.util.Arrays;

public class CommandBuilder {

    private byte[] key;

    public CommandBuilder(byte[] key) {
        this.key = key;
    }

    private byte[] buildPacket(byte cmd, byte[] payLoad, byte[] key) {
        return BleUtil.buildCmd(cmd, payLoad, key);
    }

    public byte[] encode(byte cmd, byte[] data, byte... arg) {
        byte[] arrays = arg != null ? arg : new byte[0];
        // Argument bytes past the second are dropped; a null varargs array adds nothing.
        if (arg != null && arg.length > 2) {
            arrays = new byte[2];
            System.arraycopy(arg, 0, arrays, 0, 2);
        }
        byte[] desArgs = BytesUtil.concat(data, arrays);
        return buildPacket(cmd, desArgs, Arrays.copyOf(this.key, this.key.length));
    }
}
