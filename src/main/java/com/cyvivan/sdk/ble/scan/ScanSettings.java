/*
 * Wraps platform scan settings behind a builder that passes on the scan mode and, where supported,
 * the legacy flag.
 */
package com.cyvivan.sdk.ble.scan;

import android.os.Build;

/**
 * Platform scan settings, built through {@link Builder}.
 */
public class ScanSettings {
    /**
     * Package-private so BleScanner can pass it to the platform scanner.
     */
    final android.bluetooth.le.ScanSettings settings;

    private ScanSettings(android.bluetooth.le.ScanSettings settings) {
        this.settings = settings;
    }

    public static final class Builder {
        private final android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();

        /**
         * Only from API 26, where the platform has the setting; earlier scans are legacy anyway.
         */
        public Builder setLegacy(boolean legacy) {
            // On an older release the call does nothing rather than failing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setLegacy(legacy);
            return this;
        }

        public Builder setScanMode(int scanMode) {
            // The mode goes to the platform builder, which rejects unknown values with
            // IllegalArgumentException.
            builder.setScanMode(scanMode);
            return this;
        }

        /**
         * The platform has no such setting, so this is not handed on; the scan mode decides.
         */
        public Builder setLowPower(boolean lowPower) {
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(builder.build());
        }
    }
}
