/*
 * Reports the outcome of a disassemble request to an IDisassembleOrder callback. run refuses in
 * offline mode or when the online status flag is off. Otherwise it sends the barcode together with
 * only the ship places marked as added, and turns the response's result flag into onSuccess or
 * into onFailure carrying the server's error message. Transport errors from the SOAPCall are
 * passed on unchanged.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.R;

/**
 * Calls the DisassembleOrder SOAP method for one ship place. setIDisassembleOrder must be called
 * before run.
 */
public class SM_DisassembleOrder {

    private SOAPInteraction.IDisassembleOrder iDisassembleOrder;

    private final Context context;

    public SM_DisassembleOrder(Context _context) {
        context = _context;
    }

    public void setIDisassembleOrder(SOAPInteraction.IDisassembleOrder _iDisassembleOrder) {
        iDisassembleOrder = _iDisassembleOrder;
    }

    public void run(String _shipPlaceBarcode, ArrayList<ShipPlaceObject> _shipPlaceObjectsList) {
        // Filled only after the offline checks pass; the caller's list is read but not changed.
        ArrayList<ShipPlaceObject> objectsListSelected = new ArrayList<>();

        if (Global.getPrefOfflineMode(context)) {
            iDisassembleOrder.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        } else {
            if (!Global.getPrefOnlineStatus(context)) {
                iDisassembleOrder.onFailure(new Exception(context.getString(R.string.offlineModeError)));
                return;
            }
        }

        for (ShipPlaceObject spo : _shipPlaceObjectsList) {
            // Only entries whose getIsAdded is true are sent. For example, three places with one
            // marked give a one-element list, and with none marked an empty list is sent.
            if (spo.getIsAdded()) {
                objectsListSelected.add(spo);
            }
        }

        SOAPCall soapCall = new SOAPCall(context);
        soapCall.setDialogMessage(context.getString(R.string.loadMessageDisassembleOrder));

        soapCall.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                // Any result text other than "true", ignoring letter case, counts as failure, so a
                // failing response must carry the error message property.
                boolean result = Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString());
                if (result) {
                    iDisassembleOrder.onSuccess();
                } else {
                    String message = response.getProperty(context.getString(R.string.xmlErrorMessage)).toString();
                    Exception exception = new Exception(message);
                    iDisassembleOrder.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                iDisassembleOrder.onFailure(exception);
            }
        });
        // Argument order is fixed: barcode first, then the selected ship places.
        soapCall.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.DisassembleOrder, new ArrayList<Serializable>(Arrays.asList(_shipPlaceBarcode, objectsListSelected))));
    }
}
