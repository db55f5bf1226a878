/*
 * Stand-in for the Zebra EMDK (a device library, not available here); see README.
 */
package com.symbol.emdk.barcode;

public class BarcodeManager {
    public enum DeviceIdentifier { DEFAULT }

    private final Scanner scanner = new Scanner();

    public Scanner getDevice(DeviceIdentifier identifier) {
        return scanner;
    }
}
