/*
 * Stand-in for the Zebra EMDK (a device library, not available here); see README.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

/**
 * Always one ScanData, text only; the EMDK's also carries label type and timestamp.
 */
public class ScanDataCollection {
    public static class ScanData {
        private final String data;

        public ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData = new ArrayList<>();

    public ScanDataCollection(ScannerResults result, String barcode) {
        this.result = result;
        scanData.add(new ScanData(barcode));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
