/*
 * Looks up one ship place by barcode through the CheckShipPlace SOAP method and reports it to an
 * ICheckShipPlace callback, which must be set before run. Past the offline and online-status
 * guards, a SOAPCall sends the barcode and the grouped flag. On a true result the listener builds
 * a ShipPlaceObject from the response, collects the ship places nested in it and reads the
 * disassemble and not-found flags, passing all four to onSuccess. A false result or a transport
 * error goes to onFailure.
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

public class SM_CheckShipPlace {

    private SOAPInteraction.ICheckShipPlace iCheckShipPlace;

    private final Context context;

    public SM_CheckShipPlace(Context _context) {
        context = _context;
    }

    public void setICheckShipPlace(SOAPInteraction.ICheckShipPlace _iCheckShipPlace) {
        iCheckShipPlace = _iCheckShipPlace;
    }

    public void run(String _shipPlaceBarcode, boolean _isGroupedShipPlace) {
        if (Global.getPrefOfflineMode(context)) {
            iCheckShipPlace.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        } else {
            if (!Global.getPrefOnlineStatus(context)) {
                iCheckShipPlace.onFailure(new Exception(context.getString(R.string.offlineModeError)));
                return;
            }
        }

        // The grouped flag is boxed to a Boolean when it joins the Serializable argument list sent
        // below.
        SOAPCall soapCall = new SOAPCall(context);
        soapCall.setDialogMessage(context.getString(R.string.loadMessageCheckShipPlace));

        soapCall.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                // Only the text "true", in any letter case, counts as success; anything else sends
                // the server's error message to onFailure.
                boolean result = Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString());
                if (result) {
                    // Built in every success case, so the callback never receives a null ship
                    // place.
                    ShipPlaceObject spo = new ShipPlaceObject();
                    // Missing fields fall back to what the caller knows: for example, a ShipPlace
                    // node without a barcode gets the scanned barcode.
                    if (response.hasProperty(context.getString(R.string.xmlShipPlace))) {
                        SoapObject so = (SoapObject) response.getProperty(context.getString(R.string.xmlShipPlace));
                        spo.setBarcode(
                                so.hasProperty(context.getString(R.string.xmlBarCode)) ?
                                    so.getProperty(context.getString(R.string.xmlBarCode)).toString() :
                                    _shipPlaceBarcode
                        );
                        // A node without a type id gets an empty string. When the whole node is
                        // absent, the type id is not set at all and keeps the object's own
                        // default.
                        spo.setDictId1C(
                                so.hasProperty(context.getString(R.string.xmlShipPlaceTypeId)) ?
                                so.getProperty(context.getString(R.string.xmlShipPlaceTypeId)).toString() :
                                ""
                        );
                    } else {
                        spo.setBarcode(_shipPlaceBarcode);
                    }

                    ArrayList<ShipPlaceObject> objectList = new ArrayList<>();
                    // Without an inside list, the callback gets an empty list, not null.
                    if (response.hasProperty(context.getString(R.string.xmlShipPlaceInsideList))) {
                        SoapObject so = (SoapObject) response.getProperty(context.getString(R.string.xmlShipPlaceInsideList));
                        objectList = Global.shipPlaceListSOAPToArrayList(so);
                    }

                    // The canDisassemble and notFoundIn1C fields are read without a presence
                    // check, so every successful response must carry both.
                    iCheckShipPlace.onSuccess(
                            spo,
                            objectList,
                            Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlCanDisassemble)).toString()),
                            Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlNotFoundIn1C)).toString())
                    );
                } else {
                    String message = response.getProperty(context.getString(R.string.xmlErrorMessage)).toString();
                    Exception exception = new Exception(message);
                    iCheckShipPlace.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                iCheckShipPlace.onFailure(exception);
            }
        });
        // Argument order is fixed: barcode first, then the grouped flag.
        soapCall.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.CheckShipPlace, new ArrayList<Serializable>(Arrays.asList(_shipPlaceBarcode, _isGroupedShipPlace))));
    }
}
