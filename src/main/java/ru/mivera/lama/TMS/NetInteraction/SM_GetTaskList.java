/*
 * Downloads the task list that matches a filter string, loads it into the local database through
 * fillTasks, then notifies the listener. Requests are refused locally when offline mode is on or
 * online status is off, each with its own message, and offline mode takes priority. A false result
 * or a transport failure goes to onFailure, with the server's error text or the original
 * exception.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_GetTaskList {

    /**
     * Receives every outcome of run, so it must be set first.
     */
    private SOAPInteraction.IGetTaskList iGetTaskList;
    public void setIGetTaskList(SOAPInteraction.IGetTaskList newIGetTaskList) {
        iGetTaskList = newIGetTaskList;
    }

    private final Context context;
    //constructor
    public SM_GetTaskList(Context _context){
        context = _context;
    }

    public void run(String filter){
        if(Global.getPrefOfflineMode(context)){
            iGetTaskList.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iGetTaskList.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageGetTasks));
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    // The tasks are stored before onSuccess, so a listener that reloads from the
                    // database sees the new list.
                    DBHandler.getInstance(context).fillTasks((SoapObject)response.getProperty(context.getString(R.string.xmlTaskList)));
                    iGetTaskList.onSuccess();
                }
                else{
                    iGetTaskList.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iGetTaskList.onFailure(exception);
            }
        });
        // The filter is sent unchanged as the single argument.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(filter));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.GetTaskList, arrayList));
    }
}
