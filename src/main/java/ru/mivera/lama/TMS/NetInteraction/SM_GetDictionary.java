/*
 * Requests one named dictionary from the server over SOAP and, when the server reports success,
 * stores the returned dictionary list in the local database before telling the listener. The
 * checks for offline mode and online status run first and end the call with onFailure without
 * contacting the server. Server-side errors and transport failures both reach the listener's
 * onFailure.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_GetDictionary {

    /**
     * Must be set before run, because every outcome, including the local refusals, is delivered
     * here.
     */
    private SOAPInteraction.IGetDictionary iGetDictionary;
    public void setIGetDictionary(SOAPInteraction.IGetDictionary newIGetDictionary) {
        iGetDictionary = newIGetDictionary;
    }

    private final Context context;
    //constructor
    public SM_GetDictionary(Context _context){
        context = _context;
    }

    public void run(String dictionary){
        if(Global.getPrefOfflineMode(context)){
            iGetDictionary.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iGetDictionary.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageGetDictionaries));
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    //fill dictionaries in database
                    DBHandler.getInstance(context).fillDictionaries((SoapObject)response.getProperty(context.getString(R.string.xmlDictionaryList)));
                    // The database is filled before onSuccess, so a listener that reads the
                    // dictionaries on success sees the new data.
                    iGetDictionary.onSuccess();
                }
                else{
                    iGetDictionary.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iGetDictionary.onFailure(exception);
            }
        });
        // The dictionary name is the single argument sent with GetDictionary.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(dictionary));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.GetDictionary, arrayList));
    }
}
