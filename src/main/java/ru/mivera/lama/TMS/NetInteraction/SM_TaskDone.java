/*
 * Tells the server that a task is finished and, when the server confirms, sets the local task
 * status to Done. After the offline-mode and online-status checks, the task's server id and type
 * are read from its local row and sent as the call's arguments. A false result leaves the local
 * status unchanged and passes the server's error text to the listener. A transport failure passes
 * its exception instead.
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

public class SM_TaskDone {
    private SOAPInteraction.ITaskDone iTaskDone;
    public void setITaskDone(SOAPInteraction.ITaskDone newITaskDone) {
        iTaskDone = newITaskDone;
    }

    private final Context context;
    //constructor
    public SM_TaskDone(Context _context){
        context = _context;
    }

    public void run(final long _taskRowId, boolean showProgress){
        if(Global.getPrefOfflineMode(context)){
            iTaskDone.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        }
        if(!Global.getPrefOnlineStatus(context)){
            iTaskDone.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        // The row is read before the call because the server needs the id and type, while the
        // callback needs only the row id.
        Cursor taskCursor = DBHandler.getInstance(context).getTaskByRowId(_taskRowId);
        taskCursor.moveToNext();
        String taskId1C = taskCursor.getString(taskCursor.getColumnIndexOrThrow("id1C"));
        String taskType = taskCursor.getString(taskCursor.getColumnIndexOrThrow("type"));
        taskCursor.close();

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageTaskDone));
        //set show progress dialog
        soap.setShowProgress(showProgress);
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    // The status changes only on a true result, and it changes before onSuccess so
                    // the listener sees it.
                    DBHandler.getInstance(context).setTaskStatus(_taskRowId, Global.TaskStatus.Done);
                    iTaskDone.onSuccess();
                }
                else{
                    iTaskDone.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iTaskDone.onFailure(exception);
            }
        });
        // The arguments are, in order, the task's server id and then its type.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(taskId1C, taskType));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.TaskDone, arrayList));
    }
}
