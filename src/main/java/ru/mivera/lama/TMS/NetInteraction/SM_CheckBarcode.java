/*
 * Checks a scanned ship place barcode against a transport order through the CheckBarcode SOAP
 * method and returns the server's answer to an ICheckBarcode callback set before run. After the
 * offline and online-status guards, run looks up the order's id1C by local row id, then sends the
 * barcode and that id. A true result yields the scanned barcode, an optional type id and an
 * optional list of nested ship places. A false result or a transport error reaches onFailure.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.R;

public class SM_CheckBarcode {

    private SOAPInteraction.ICheckBarcode iCheckBarcode;

    private final Context context;

    public SM_CheckBarcode(Context _context) {
        context = _context;
    }

    public void setICheckBarcode(SOAPInteraction.ICheckBarcode _iCheckBarcode) {
        iCheckBarcode = _iCheckBarcode;
    }

    public void run(String _shipPlaceBarcode, long _transportOrderRowId) {
        if (Global.getPrefOfflineMode(context)) {
            iCheckBarcode.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        } else {
            if (!Global.getPrefOnlineStatus(context)) {
                iCheckBarcode.onFailure(new Exception(context.getString(R.string.offlineModeError)));
                return;
            }
        }

        // Get order 1C id
        Cursor cOrder = DBHandler.getInstance(context).getTransportOrderByRowId(_transportOrderRowId);
        // Precondition: the row id must exist locally, because the first row's id1C column is read
        // without checking what moveToNext returns.
        cOrder.moveToNext();
        String orderId1C = cOrder.getString(cOrder.getColumnIndexOrThrow("id1C"));
        // Only the string is kept, so the cursor is closed before the network call starts.
        cOrder.close();

        SOAPCall soapCall = new SOAPCall(context);
        soapCall.setDialogMessage(context.getString(R.string.loadMessageCheckBarcode));

        soapCall.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                boolean result = Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString());
                if (result) {

                    ArrayList<ShipPlaceObject> objectList = new ArrayList<>();
                    if (response.hasProperty(context.getString(R.string.xmlShipPlaceInsideList))) {
                        SoapObject so = (SoapObject) response.getProperty(context.getString(R.string.xmlShipPlaceInsideList));
                        // When the list is absent, the callback gets an empty list, never null.
                        objectList = Global.shipPlaceListSOAPToArrayList(so);
                    }

                    String shipPlaceTypeId1C = null;
                    if (response.hasProperty(context.getString(R.string.xmlShipPlaceTypeId))) {
                        // Stays null when the response has no type id.
                        shipPlaceTypeId1C = response.getProperty(context.getString(R.string.xmlShipPlaceTypeId)).toString();
                    }

                    // The barcode handed back is the one passed to run, not one read from the
                    // response.
                    iCheckBarcode.onSuccess(_shipPlaceBarcode, shipPlaceTypeId1C, objectList);
                } else {
                    String message = response.getProperty(context.getString(R.string.xmlErrorMessage)).toString();
                    Exception exception = new Exception(message);
                    iCheckBarcode.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                iCheckBarcode.onFailure(exception);
            }
        });
        soapCall.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.CheckBarcode, new ArrayList<>(Arrays.asList(_shipPlaceBarcode, orderId1C))));
    }
}
