/*
 * Asks the server, through a SOAP call, to run GetATemporaryArrivingTime with no arguments, and
 * reports the outcome only through the listener passed to the setter. run refuses the request
 * locally when offline mode is on or online status is off. Otherwise it sets up a SOAPCall with a
 * progress message and a callback that turns the response's result flag into onSuccess or
 * onFailure. No local data is read or written.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_GetATemporaryArrivingTime {

    /**
     * Receives every outcome of run, including the local refusals, so it must be set before run is
     * called.
     */
    private SOAPInteraction.IGetATemporaryArrivingTime iGetATemporaryArrivingTime;
    public void setIGetATemporaryArrivingTime(SOAPInteraction.IGetATemporaryArrivingTime newIGetATemporaryArrivingTime) {
        iGetATemporaryArrivingTime = newIGetATemporaryArrivingTime;
    }

    private final Context context;
    //constructor
    public SM_GetATemporaryArrivingTime(Context _context){
        context = _context;
    }

    public void run(){
        // Offline mode is checked before online status, so when both apply the caller gets the
        // offlineModeLimits message.
        if(Global.getPrefOfflineMode(context)){
            iGetATemporaryArrivingTime.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iGetATemporaryArrivingTime.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageGetATemporaryArrivingTime));
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                // parseBoolean is true only for the text "true" in any letter case, so a result of
                // "1" or "yes" takes the failure branch with the server's error message.
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    iGetATemporaryArrivingTime.onSuccess();
                }
                else{
                    iGetATemporaryArrivingTime.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iGetATemporaryArrivingTime.onFailure(exception);
            }
        });
        // The list is empty because this method sends no arguments.
        ArrayList<Object> arrayList = new ArrayList<>();
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.GetATemporaryArrivingTime, arrayList));
    }
}
