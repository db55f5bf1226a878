/*
 * Stand-in for the Zebra EMDK (a device library, not available here); see README.
 */
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }
}
