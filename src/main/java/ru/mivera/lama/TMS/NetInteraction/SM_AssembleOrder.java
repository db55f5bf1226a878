/*
 * Sends an assemble request for a set of ship places into a new ship place through the
 * AssembleOrder SOAP method and reports the outcome to an IAssembleOrder callback. run first
 * refuses in offline mode or when the online status flag is off, failing through the callback
 * without a network call. Otherwise a SOAPCall with a loading message carries the request, and its
 * listener turns the response into success or failure. setIAssembleOrder must be called before
 * run, since every path calls the callback.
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

public class SM_AssembleOrder {

    private SOAPInteraction.IAssembleOrder iAssembleOrder;

    private final Context context;

    public SM_AssembleOrder(Context _context) {
        context = _context;
    }

    public void setIAssembleOrder(SOAPInteraction.IAssembleOrder _iAssembleOrder) {
        iAssembleOrder = _iAssembleOrder;
    }

    public void run(ArrayList<ShipPlaceObject> _shipPlaces, String _newShipPlaceBarcode, String _newShipPlaceTypeId) {
        if (Global.getPrefOfflineMode(context)) {
            iAssembleOrder.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        } else {
            if (!Global.getPrefOnlineStatus(context)) {
                iAssembleOrder.onFailure(new Exception(context.getString(R.string.offlineModeError)));
                return;
            }
        }

        SOAPCall soapCall = new SOAPCall(context);
        soapCall.setDialogMessage(context.getString(R.string.loadMessageAssembleOrder));

        soapCall.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so "True"
                // succeeds while "1" or any other text goes to the error branch.
                boolean result = Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString());
                if (result) {
                    // Success echoes the new barcode the caller passed in; nothing else is read
                    // from the response.
                    iAssembleOrder.onSuccess(_newShipPlaceBarcode);
                } else {
                    String message = response.getProperty(context.getString(R.string.xmlErrorMessage)).toString();
                    Exception exception = new Exception(message);
                    iAssembleOrder.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                iAssembleOrder.onFailure(exception);
            }
        });
        // The server expects the arguments in this order: ship places, new barcode, new type. The
        // list is typed Serializable because its elements have different types.
        soapCall.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.AssembleOrder, new ArrayList<Serializable>(Arrays.asList(_shipPlaces, _newShipPlaceBarcode, _newShipPlaceTypeId))));
    }
}
