/*
 * Fetches one operation of a task from the server and writes it into the local database under that
 * task's row. run first refuses locally when offline mode is on or online status is off. It then
 * looks up the task's server id from the local row id, because the caller passes the row id while
 * the request carries the server id. The callback updates the operation row before notifying the
 * listener, and otherwise reports the server's error text or the transport exception.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_GetOperation {
    private SOAPInteraction.IGetOperation iGetOperation;
    public void setIGetOperation(SOAPInteraction.IGetOperation newIGetOperation) {
        iGetOperation = newIGetOperation;
    }

    private final Context context;
    //constructor
    public SM_GetOperation(Context _context){
        context = _context;
    }

    /**
     * _taskRowId is final because the callback uses it later to attach the returned operation to
     * the same task row.
     */
    public void run(final long _taskRowId, String operationId1C){
        if(Global.getPrefOfflineMode(context)){
            iGetOperation.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iGetOperation.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        // with no task row the server is asked with an empty task id and answers the error
        Cursor taskCursor = DBHandler.getInstance(context).getTaskByRowId(_taskRowId);
        // Only the first row of the cursor is read, and the cursor is closed right away instead of
        // staying open while the request runs.
        String taskId1C = taskCursor.moveToNext() ? taskCursor.getString(taskCursor.getColumnIndexOrThrow("id1C")) : "";
        taskCursor.close();

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageGetOperation));
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    // The update happens before onSuccess, so the listener sees the refreshed
                    // operation.
                    DBHandler.getInstance(context).updateOperationBySoapObj((SoapObject) response.getProperty(context.getString(R.string.xmlOperation)), _taskRowId);
                    iGetOperation.onSuccess();
                }
                else{
                    iGetOperation.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iGetOperation.onFailure(exception);
            }
        });
        // The arguments are, in order, the task's server id and then the operation id as passed
        // in.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(taskId1C, operationId1C));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.GetOperation, arrayList));
    }
}
