/*
 * Asks the server, through the CheckTaskUpdates SOAP method with no arguments, which tasks
 * changed, and also enforces a minimal app version. run applies the offline and online-status
 * guards, then lets the caller decide whether the progress dialog appears. The response listener
 * checks the version first and only then the result flag, passing the task version list to
 * DBHandler to pick the tasks to update. The ICheckTaskUpdates callback must be set before run.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_CheckTaskUpdates {

    private SOAPInteraction.ICheckTaskUpdates iCheckTaskUpdates;

    private final Context context;

    public SM_CheckTaskUpdates(Context _context) {
        context = _context;
    }

    public void setICheckTaskUpdates(SOAPInteraction.ICheckTaskUpdates _iCheckTaskUpdates) {
        iCheckTaskUpdates = _iCheckTaskUpdates;
    }

    public void run(boolean _showProgress) {
        if (Global.getPrefOfflineMode(context)) {
            iCheckTaskUpdates.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        } else {
            if (!Global.getPrefOnlineStatus(context)) {
                iCheckTaskUpdates.onFailure(new Exception(context.getString(R.string.offlineModeError)));
                return;
            }
        }

        SOAPCall soapCall = new SOAPCall(context);
        soapCall.setDialogMessage(context.getString(R.string.loadMessageGetTasks));
        soapCall.setShowProgress(_showProgress);

        soapCall.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                // Read before the result flag and without a presence check, so every response,
                // including error ones, must carry the minimal version.
                String minimalVersion = response.getProperty(context.getString(R.string.xmlMinimalVersion)).toString();

                boolean isAppVersionRelevant = Global.checkAppVersion(context, minimalVersion);
                // An outdated app is stopped only when the local request log is empty. For
                // example, a minimal version newer than the installed one together with a
                // non-empty log still reaches the result branch below.
                if (!isAppVersionRelevant && DBHandler.getInstance(context).isRequestLogEmpty()) {
                    iCheckTaskUpdates.onCheckVersionFailure(minimalVersion);
                    return;
                }

                boolean result = Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString());
                if (result) {
                    SoapObject objectListInput = (SoapObject) response.getProperty(context.getString(R.string.xmlTaskVersionList));
                    iCheckTaskUpdates.onSuccess(DBHandler.getInstance(context).getTaskForUpdate(objectListInput));
                } else {
                    String message = response.getProperty(context.getString(R.string.xmlErrorMessage)).toString();
                    Exception exception = new Exception(message);
                    iCheckTaskUpdates.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                iCheckTaskUpdates.onFailure(exception);
            }
        });
        soapCall.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.CheckTaskUpdates, new ArrayList<>()));
    }
}
