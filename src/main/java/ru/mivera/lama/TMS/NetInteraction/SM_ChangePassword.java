/*
 * Changes the user's password through the ChangePassword SOAP method and reports to an
 * IChangePassword callback that must be set before run. Offline mode and a false online status
 * each fail at once through the callback without contacting the server. Otherwise a SOAPCall with
 * its own loading message sends the old and then the new password. The response's result flag
 * picks onSuccess, or onFailure carrying the server's error message.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_ChangePassword {

    private SOAPInteraction.IChangePassword iChangePassword;

    private final Context context;

    public SM_ChangePassword(Context _context) {
        context = _context;
    }

    public void setIChangePassword(SOAPInteraction.IChangePassword _iChangePassword) {
        iChangePassword = _iChangePassword;
    }

    public void run(String _oldPassword, String _newPassword) {
        // Offline mode is checked before the online flag, so with both set the caller gets the
        // offline-limits message.
        if (Global.getPrefOfflineMode(context)) {
            iChangePassword.onFailure(new Exception(context.getString(R.string.offlineModeLimits)));
            return;
        } else {
            if (!Global.getPrefOnlineStatus(context)) {
                iChangePassword.onFailure(new Exception(context.getString(R.string.offlineModeError)));
                return;
            }
        }

        SOAPCall soapCall = new SOAPCall(context);
        soapCall.setDialogMessage(context.getString(R.string.loadMessageChangePassword));

        soapCall.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                boolean result = Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString());
                if (result) {
                    // On success no response field other than the result flag is read.
                    iChangePassword.onSuccess();
                } else {
                    String message = response.getProperty(context.getString(R.string.xmlErrorMessage)).toString();
                    Exception exception = new Exception(message);
                    iChangePassword.onFailure(exception);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                iChangePassword.onFailure(exception);
            }
        });
        soapCall.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.ChangePassword, new ArrayList<>(Arrays.asList(_oldPassword, _newPassword))));
    }
}
