/*
 * Reports a completed operation to the server and keeps the local operation row and an action log
 * entry in step with the outcome. run loads the operation by row id and then its parent task, and
 * creates a log entry for the request. Only after that does it check offline mode and online
 * status, so refused requests are logged too. Every exit writes a message into that same log
 * entry, whether it is a local refusal, a server error or a transport failure. The server's answer
 * also sets the operation's status to Done or Error.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Log;
import ru.mivera.lama.TMS.Objects.ActionLogObject;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.R;

public class SM_OperationDone {
    private SOAPInteraction.IOperationDone iOperationDone;
    public void setIOperationDone(SOAPInteraction.IOperationDone newIOperationDone) {
        iOperationDone = newIOperationDone;
    }

    private final Context context;
    //constructor
    public SM_OperationDone(Context _context){
        context = _context;
    }

    /**
     * Held in a field so the callbacks can update the log entry created at the start of run.
     */
    private ActionLogObject actionLogObject;
    public void run(final long _operationRowId, boolean showProgress){
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        // with no operation or task row the ids stay empty and the server answers the error
        Cursor cursor = DBHandler.getInstance(context).getOperationsByRowId(_operationRowId);
        final OperationObject operationObject = cursor.moveToNext() ? OperationObject.fromCursor(cursor) : new OperationObject();
        cursor.close();
        // The task is found through the operation's task row id, so this lookup depends on the
        // operation lookup before it.
        cursor = DBHandler.getInstance(context).getTaskByRowId(operationObject.getTaskRowId());
        boolean taskFound = cursor.moveToNext();
        String taskId1C = taskFound ? cursor.getString(cursor.getColumnIndexOrThrow("id1C")) : "";
        String taskDocNum = taskFound ? cursor.getString(cursor.getColumnIndexOrThrow("docNum")) : "";
        cursor.close();

        //add logging action
        actionLogObject = Log.addActionLog(context, context.getString(R.string.LogOperDoneRequest), taskDocNum, operationObject);

        //check offline mode
        if(Global.getPrefOfflineMode(context)){
            iOperationDone.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));

            // Each refusal stores in the log entry the same text the listener receives.
            Log.updActionLog(context, actionLogObject, context.getString(R.string.offlineModeLimits));

            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iOperationDone.onFailure(new Exception(context.getString(R.string.offlineModeError)));

            Log.updActionLog(context, actionLogObject, context.getString(R.string.offlineModeError));

            return;
        }

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageOperationDone));
        //set show progress dialog
        soap.setShowProgress(showProgress);
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    // The status becomes Done with an empty message, whereas the failure branches
                    // put the error text in that same argument.
                    DBHandler.getInstance(context).updateOperation(_operationRowId, null, null, true, Global.OperationStatus.Done, "");
                    iOperationDone.onSuccess();

                    // An empty string is written to the log entry when the server accepts the
                    // request.
                    Log.updActionLog(context, actionLogObject, "");
                }
                else{
                    // A rejection by the server marks the operation Error and keeps the server's
                    // message on the row, in the exception and in the log.
                    DBHandler.getInstance(context).updateOperation(_operationRowId, null, null, null, Global.OperationStatus.Error, response.getProperty(context.getString(R.string.xmlErrorMessage)).toString());
                    iOperationDone.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));

                    Log.updActionLog(context, actionLogObject, response.getProperty(context.getString(R.string.xmlErrorMessage)).toString());
                }

            }

            @Override
            public void onFailure(Exception exception) {
                // A transport failure also marks the operation Error, using the exception's
                // message.
                DBHandler.getInstance(context).updateOperation(_operationRowId, null, null, null, Global.OperationStatus.Error, exception.getMessage());
                iOperationDone.onFailure(exception);

                Log.updActionLog(context, actionLogObject, exception.getMessage());
            }
        });
        // The whole OperationObject is sent as the second argument, after the task's server id,
        // rather than only its identifier.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(taskId1C, operationObject));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.OperationDone, arrayList));
    }
}
