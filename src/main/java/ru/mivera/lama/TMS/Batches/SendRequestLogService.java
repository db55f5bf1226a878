/*
 * Job service that keeps delivering queued "done" requests from the request log to the server. Its
 * work call never returns. On each pass, if offline mode is off and the stored online status is
 * true, it reads the entries eligible for sending and sends task-done and operation-done reports
 * in an order that respects their dependencies. It then sleeps for a configured period. A send
 * deletes its log entry on success, or records the error and a raised attempt count on failure.
 */
package ru.mivera.lama.TMS.Batches;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_OperationDone;
import ru.mivera.lama.TMS.NetInteraction.SM_TaskDone;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.RequestLogObject;
import ru.mivera.lama.TMS.R;

public class SendRequestLogService extends JobIntentService {
    Context curCtx;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        curCtx = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * JobIntentService job id; it differs from the task-update service's id 2 so the two jobs stay
     * separate.
     */
    private static final int JOB_ID = 3;

    public static void enqueueWork (Context context, Intent intent) {
        enqueueWork(context, SendRequestLogService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // With no exit, one enqueued intent holds this job's worker for the life of the process,
        // and later intents queue behind it.
        while (true) {
            if (!Global.getPrefOfflineMode(curCtx)) {
                if (Global.getPrefOnlineStatus(curCtx)) {
                    int sendRequestAttemptsCount = Integer.parseInt(
                            sharedPreferences.getString(getString(R.string.prefKeySendRequestAttemptsCount), getString(R.string.prefDefaultSendRequestAttemptsCount)));

                    ArrayList<RequestLogObject> requestLogList = DBHandler.getInstance(curCtx).getRequestLogListToSend(sendRequestAttemptsCount);
                    for (RequestLogObject logObject : requestLogList) {
                        if (logObject.getType() == Global.SOAPMethod.TaskDone) {
                            // A task-done report waits while any operation entries for the same
                            // task row remain in the log, so a task is reported only after its
                            // operations.
                            if (!DBHandler.getInstance(curCtx).haveOperationsInLogByTaskRowId(logObject.getRowId())) {
                                taskDone(logObject.getId(), logObject.getRowId(), logObject.getAttempts());
                            }
                        }
                        else if (logObject.getType() == Global.SOAPMethod.OperationDone) {

                            Cursor operationCursor = DBHandler.getInstance(curCtx).getOperationsByRowId(logObject.getRowId());
                            // If no operation matches the row id, the entry is left in the log and
                            // looked at again on a later pass.
                            boolean operationFound = operationCursor.moveToNext();
                            OperationObject operationObject = operationFound ? OperationObject.fromCursor(operationCursor) : null;
                            operationCursor.close();
                            if (operationFound) {
                                // For an uploading operation that has a pair, the report is held
                                // until the pair is completed and the pair's own operation-done
                                // entry has left the log, so the pair reaches the server first.
                                if (operationObject.getType() == Global.OperationType.Uploading) {
                                    Cursor pairOperationCursor = DBHandler.getInstance(curCtx).getPairOperationByOperationIdAnd1CId(operationObject.getId(), operationObject.getId1C());

                                    boolean pairFound = pairOperationCursor.moveToNext();
                                    OperationObject pairOperationObject = pairFound ? OperationObject.fromCursor(pairOperationCursor) : null;
                                    pairOperationCursor.close();
                                    if (pairFound) {

                                        // если связанная операция выгрузки еще не отправлена
                                        if (!pairOperationObject.getCompleted()) {
                                            // continue skips to the next log entry; this one stays
                                            // queued for a later pass.
                                            continue;
                                        }
                                        if (DBHandler.getInstance(curCtx).haveRequestLogBySourceIdAndType(pairOperationObject.getId(), Global.SOAPMethod.OperationDone)) {
                                            continue;
                                        }

                                    }
                                }

                                operationDone(logObject.getId(), logObject.getRowId(), logObject.getAttempts());
                            }
                        }
                    }
                }
            }

            try {
                // The sleep runs even when offline or no entry was sent, so "60" means one pass
                // per minute.
                TimeUnit.SECONDS.sleep(Integer.parseInt(sharedPreferences.getString(getString(R.string.prefKeySendRequestsPeriod), getString(R.string.prefDefaultSendRequestsPeriod))));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one operation-done request for the row; the callbacks change the entry identified by
     * _logId. For example, a failing entry with 2 attempts is saved with 3 attempts and the
     * exception message.
     */
    public void operationDone(long _logId, long rowId, int _curAttempts) {
        SM_OperationDone operationDone = new SM_OperationDone(this);

        operationDone.setIOperationDone(new SOAPInteraction.IOperationDone() {
            @Override
            public void onSuccess() {
                DBHandler.getInstance(curCtx).deleteRequestLogByRowId(_logId);
            }

            @Override
            public void onFailure(Exception ex) {
                DBHandler.getInstance(curCtx).updateRequestLog(_logId, ex.getMessage(), _curAttempts + 1);
            }
        });

        operationDone.run(rowId, false);
    }

    /**
     * Same flow as operationDone but for task-done: success deletes the log entry by its log id,
     * and failure stores the message with the attempt count plus one.
     */
    public void taskDone(long _logId, long rowId, int _curAttempts) {
        SM_TaskDone taskDone = new SM_TaskDone(this);

        taskDone.setITaskDone(new SOAPInteraction.ITaskDone() {
            @Override
            public void onSuccess() {
                DBHandler.getInstance(curCtx).deleteRequestLogByRowId(_logId);
            }

            @Override
            public void onFailure(Exception ex) {
                DBHandler.getInstance(curCtx).updateRequestLog(_logId, ex.getMessage(), _curAttempts + 1);
            }
        });

        taskDone.run(rowId, false);
    }
}
