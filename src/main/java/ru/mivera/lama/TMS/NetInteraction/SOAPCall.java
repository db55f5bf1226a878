/*
 * Runs SOAP web-method calls against a server whose address, namespace, login, password and
 * timeout are read from the default shared preferences when the object is built. callWSMethod
 * wraps the request in a SOAPAsyncTask set up with the progress-dialog settings from the setters.
 * The task's doInBackground calls getData, which sends a SOAP 1.1 request over a basic-auth
 * transport and turns both thrown errors and server-reported failures into a SOAPCallResult.
 * onPostExecute then passes that result to the ISOAPMethodCall callback, so the callback must be
 * set before the call starts.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import ru.mivera.lama.TMS.R;

public class SOAPCall {

    private final Context context;

    /**
     * Read once in the constructor, so a later change in the preferences only affects SOAPCall
     * objects created after it; a missing key yields an empty string.
     */
    private final String serverAddress, serverNamespace, serverLogin, serverPassword;
    private final Integer serverTimeout;

    /**
     * Must be set before callWSMethod, because onPostExecute calls it without a null check.
     */
    private SOAPInteraction.ISOAPMethodCall iSOAPMethodCall;

    private boolean cancelable = false;
    private boolean showProgress = true;
    private String dialogMessage;

    //0. Конструктор класса
    public SOAPCall(Context context) {
        this.context = context;
        this.dialogMessage = context.getString(R.string.loadMessageDefault);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.serverAddress = preferences.getString(context.getString(R.string.prefKeyServerAddress), "");
        this.serverNamespace = preferences.getString(context.getString(R.string.prefKeyServerNamespace), "");
        this.serverLogin = preferences.getString(context.getString(R.string.prefKeyServerLogin), "");
        this.serverPassword = preferences.getString(context.getString(R.string.prefKeyServerPassword), "");
        // The stored value is taken as a whole number and multiplied by 1000, so "30" becomes
        // 30000; a non-numeric stored value makes parseInt throw from the constructor.
        this.serverTimeout = Integer.parseInt(preferences.getString(context.getString(R.string.prefKeyServerTimeout),
                context.getString(R.string.prefDefaultServerTimeout))) * 1000;
    }

    //1. Методы установки параметров для диалога ожидания
    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setISOAPMethodCall(SOAPInteraction.ISOAPMethodCall iSOAPMethodCall) {
        this.iSOAPMethodCall = iSOAPMethodCall;
    }

    //2. Метод для вызова веб-метода
    public void callWSMethod(SOAPInteraction.SOAPCallData soapCallData) {

        this.callTask(soapCallData);

    }

    //3. Выполнить загрузку данных
    private void callTask(SOAPInteraction.SOAPCallData soapCallData) {
        // A new task is created for every call, and the dialog settings are copied into it here,
        // so setters called after callWSMethod do not affect a task that has already started.
        SOAPAsyncTask soapAsyncTask = new SOAPAsyncTask(context);
        soapAsyncTask.setShowProgress(this.showProgress);
        soapAsyncTask.setProgressDialogMessage(this.dialogMessage);
        soapAsyncTask.setProgressDialogCancelable(this.cancelable);

        soapAsyncTask.execute(soapCallData);
    }

    //4. Запрос данных с сервера
    public SOAPInteraction.SOAPCallResult getData(SOAPInteraction.SOAPCallData soapCallData) {
        // Both fields start null; they stay that way only if no exception occurs and the server
        // reports no failure.
        SOAPInteraction.SOAPCallResult result = new SOAPInteraction.SOAPCallResult(null, null);

        SoapObject soapRequest = new SoapObject(serverNamespace, soapCallData.getMethodName());
        for (PropertyInfo pi : soapCallData.getPropertyInfoList()) {
            soapRequest.addProperty(pi);
        }

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);
        HttpTransportBasicAuthSE androidHttpTransport =
                new HttpTransportBasicAuthSE(serverAddress, serverTimeout, serverLogin, serverPassword);
        try {
            // The SOAP action is the server address and the method name joined by "#", e.g.
            // "<address>#LogIn".
            androidHttpTransport.call(String.format("%s#%s", serverAddress,
                    soapCallData.getMethodName()), soapEnvelope);

            SoapObject resultData = (SoapObject) soapEnvelope.getResponse();
            // A failure is reported only when both the result and error-message properties are
            // present and the result is not "true" in any letter case, e.g. "false" or "0"; if
            // either property is missing, the response counts as success.
            if (resultData.hasProperty(context.getString(R.string.xmlResult)) &&
                    resultData.hasProperty(context.getString(R.string.xmlErrorMessage)) &&
                    !Boolean.parseBoolean(resultData.getProperty(context.getString(R.string.xmlResult)).toString())) {
                result.setEx(new Exception(resultData.getProperty(context.getString(R.string.xmlErrorMessage)).toString()));
            }
            // The response is kept even when a server failure was recorded, but onPostExecute
            // looks only at the exception.
            result.setResponseData(resultData);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a response that cannot be cast to SoapObject, becomes the
            // result's exception while responseData stays null.
            result.setEx(e);
        }

        return result;
    }

    //5. Класс для асинхронной загрузки результатов
    public class SOAPAsyncTask extends AsyncTaskV2<SOAPInteraction.SOAPCallData, SOAPInteraction.SOAPCallResult> {
        public SOAPAsyncTask(Context context) {
            super(context);
        }

        @Override
        public SOAPInteraction.SOAPCallResult doInBackground(SOAPInteraction.SOAPCallData... request) {
            // Only the first argument is used, since callTask always passes exactly one
            // SOAPCallData.
            return getData(request[0]);
        }

        @Override
        public void onPostExecute(SOAPInteraction.SOAPCallResult soapCallResult) {
            super.onPostExecute(soapCallResult);
            // A non-null exception always leads to onFailure, even if response data is also
            // present.
            if (soapCallResult.getEx() == null) {
                iSOAPMethodCall.onSuccess(soapCallResult.getResponseData());
            } else {
                iSOAPMethodCall.onFailure(soapCallResult.getEx());
            }
        }

    }


}
