/*
 * Authenticates a user against the server and, on success, stores the user's details in
 * preferences as the last authenticated user. Unlike the other requests here, only online status
 * is checked up front, so a login is attempted even when offline mode is on. A successful response
 * must still pass two local checks, minimum application version and a known user role, before
 * anything is saved and onSuccess fires. Each failed check gives its own formatted message.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class SM_LogIn {
    private SOAPInteraction.ILogIn iLogIn;
    public void setILogIn(SOAPInteraction.ILogIn newILogIn) {
        iLogIn = newILogIn;
    }

    private final Context context;
    //constructor
    public SM_LogIn(Context _context){
        context = _context;
    }

    /**
     * Login and password are final because the callback saves them after the server replies.
     */
    public void run(final String _login, final String _password){
        if(!Global.getPrefOnlineStatus(context)){
            iLogIn.onFailure(new Exception(context.getString(R.string.offlineModeError)));
            return;
        }
        //creating SOAP call
        SOAPCall soap = new SOAPCall(context);

        //set message for dialog window
        soap.setDialogMessage(context.getString(R.string.loadMessageLogIn));
        //set callbacks
        soap.setISOAPMethodCall(new SOAPInteraction.ISOAPMethodCall() {
            @Override
            public void onSuccess(SoapObject response) {
                if(Boolean.parseBoolean(response.getProperty(context.getString(R.string.xmlResult)).toString())){
                    // Both values are read from the response before either check, so each failure
                    // message can include the value that failed.
                    final String minimalVersion = response.getProperty(context.getString(R.string.xmlMinimalVersion)).toString();
                    final String userRole = response.getProperty(context.getString(R.string.xmlUserRole)).toString();
                    //check application version
                    if(!Global.checkAppVersion(context, minimalVersion)){
                        // The version check comes first, so a client below the minimum version is
                        // rejected even when its role is also unknown; the minimal version is put
                        // into the message with String.format.
                        iLogIn.onFailure(new Exception(String.format(context.getString(R.string.versionTooLowNeedUpdate), minimalVersion)));
                    }
                    //check user role
                    else if(!Global.checkUserRole(userRole)){
                        // The received role text is put into the message shown to the user.
                        iLogIn.onFailure(new Exception(String.format(context.getString(R.string.userRoleNotFind), userRole)));
                    }
                    else{
                        //save last auth user to preferences
                        String userNum = response.getProperty(context.getString(R.string.xmlUserNum)).toString();
                        String userName = response.getProperty(context.getString(R.string.xmlUserName)).toString();
                        // The role text is read again and turned into the enum constant of the
                        // same name; valueOf matches names exactly, including letter case.
                        Global.UserRole newUserRole = Global.UserRole.valueOf(response.getProperty(context.getString(R.string.xmlUserRole)).toString());
                        // Preferences are written before onSuccess, so the listener can read the
                        // saved user.
                        Global.setPrefAuthUser(context, _login, userNum, userName, _password, newUserRole);

                        iLogIn.onSuccess();
                    }
                }
                else{
                    iLogIn.onFailure(new Exception(response.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
                }

            }

            @Override
            public void onFailure(Exception exception) {
                iLogIn.onFailure(exception);
            }
        });
        // The arguments are, in order, the login and then the password.
        ArrayList<Object> arrayList = new ArrayList<>(Arrays.asList(_login, _password));
        soap.callWSMethod(new SOAPInteraction.SOAPCallData(context, Global.SOAPMethod.LogIn, arrayList));
    }
}
