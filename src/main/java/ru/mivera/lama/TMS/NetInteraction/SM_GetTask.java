/*
 * Refreshes one task from the server by its server id and reports the task's document number to
 * the listener on success. After the offline-mode and online-status checks, it reads the local
 * task row into a TaskObject. It then issues a SOAP call whose progress dialog the caller can
 * suppress. On a true result, the task returned by the server is written through DBHandler, and
 * only then is the listener told.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.TaskObject;
import ru.mivera.lama.TMS.R;

public class SM_GetTask {
    private SOAPInteraction.IGetTask iGetTask;
    public void setIGetTask(SOAPInteraction.IGetTask newIGetTask) {
        iGetTask = newIGetTask;
    }

    private final Context context;
    //constructor
    public SM_GetTask(Context _context){
        context = _context;
    }

    public void run(String id1C, boolean showProgress){
        if(Global.getPrefOfflineMode(context)){
            iGetTask.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iGetTask.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        // The local row is read before the call so that its document number is known when the
        // callback runs.
        Cursor taskCursor = DBHandler.getInstance(context).getTaskBy1CId(id1C);
        taskCursor.moveToNext();
        final TaskObject taskObj = TaskObject.fromCursor(taskCursor);
        taskCursor.close();
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);
        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageGetTask));
        //set show progress dialog
        soap.setShowProgress(showProgress);
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    DBHandler.getInstance(context).updateTaskBySoapObject((SoapObject) response.getProperty(context.getString(R.string.xmlTask)));
                    // The document number comes from the row as it was before this update, not
                    // from the server's response.
                    iGetTask.onSuccess(taskObj.getDocNum());
                }
                else{
                    iGetTask.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iGetTask.onFailure(exception);
            }
        });
        // The server id is the only argument, the same one used for the local lookup.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(id1C));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.GetTask, arrayList));
    }
}
