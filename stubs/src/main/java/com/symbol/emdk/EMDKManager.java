/*
 * Stand-in for the Zebra EMDK (a device library, not available here): the manager opens at once
 * and hands its listener an idle barcode scanner; see README.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScannerException;

public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private final BarcodeManager barcodeManager = new BarcodeManager();

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        listener.onOpened(new EMDKManager());
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        return barcodeManager;
    }

    /** A released manager's scanner reads no more. */
    public void release() {
        try {
            barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT).disable();
        } catch (ScannerException ignored) {
        }
    }
}
