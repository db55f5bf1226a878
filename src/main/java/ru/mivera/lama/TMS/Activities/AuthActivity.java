/*
 * Signs a user in and gets the device ready for scanning. onCreate detects the kind of barcode
 * scanner and stores its code in preferences, then queues the task update and request log
 * background jobs. When a user is already stored, it logs in again on its own. logIn either
 * handles offline mode, checks the typed phone and password, or calls SM_LogIn, and on success
 * opens MainActivity. The options menu offers settings, log saving, and clearing or recreating the
 * local database; the last two run only when the request log is empty.
 */
package ru.mivera.lama.TMS.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;

import java.util.Objects;

import ru.mivera.lama.TMS.Batches.SendRequestLogService;
import ru.mivera.lama.TMS.Batches.TaskUpdateService;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Log;
import ru.mivera.lama.TMS.NetInteraction.SM_LogIn;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.R;

/**
 * Scanner input is ignored on this screen; Enter in the password field stands in for the login
 * button.
 */
public class AuthActivity extends BaseActivity implements View.OnClickListener {

    private EditText etLogin, etPassword;
    private TextView tvScanDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);

        // When true, the local data is partly cleared below and the minimum version from the
        // intent is shown.
        boolean versionTooLow = getIntent().getBooleanExtra(Global.VERSION_TOO_LOW, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);

        etLogin = findViewById(R.id.etLogin);
        etPassword = findViewById(R.id.etPassword);
        tvScanDevice = findViewById(R.id.tvScanDevice);
        Button btnAuthAction = findViewById(R.id.btnAuthAction);

        btnAuthAction.setOnClickListener(this);
        etLogin.requestFocus();

        // With readAgain false, defaults from main_preferences are written only if they were never
        // set before, so the user's own changes survive.
        PreferenceManager.setDefaultValues(this, R.xml.main_preferences, false);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        // The scanner kind is stored as a code: 1 for Urovo laser, 3 for Atol E3, 4 for HWN6603, 2
        // when the EMDK manager reports success, 0 otherwise. The checks run in that order and the
        // first match wins.
        if(checkUrovoLaser()){
            prefsEditor.putString(getAppContext().getString(R.string.prefKeyScanDevice), "1");
        } else if(checkAtolE3Device()){
            prefsEditor.putString(getAppContext().getString(R.string.prefKeyScanDevice), "3");
        } else if(checkHWN6603Device()){
            prefsEditor.putString(getAppContext().getString(R.string.prefKeyScanDevice), "4");
        } else {
            try {
                emdkResults = EMDKManager.getEMDKManager(getApplicationContext(), this);
                prefsEditor.putString(getAppContext().getString(R.string.prefKeyScanDevice), (emdkResults.statusCode == EMDKResults.STATUS_CODE.SUCCESS ? "2" : "0"));
            } catch (Exception e) {
                // Any exception from the EMDK call also leaves the code at 0.
                prefsEditor.putString(getAppContext().getString(R.string.prefKeyScanDevice), "0");
            }
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // reads that follow already get the new code.
        prefsEditor.apply();

        getParameters();

        // Both background jobs are queued each time this screen is created.
        TaskUpdateService.enqueueWork(this, new Intent(this, TaskUpdateService.class));
        SendRequestLogService.enqueueWork(this, new Intent(this, SendRequestLogService.class));

        // Code 0 means no scanner was detected above; with no camera either there is no way to
        // scan, so the user is told and onBackAction is called.
        if(scanDevice.equals("0") && !Global.haveCamera(this)) {
            showInfoMessage(getAppContext().getString(R.string.scanDeviceNotFound), true);
            onBackAction();
        }

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.app_name));

        if ( versionTooLow ) {
            // full=false asks DBHandler for a partial clear, unlike the menu's clear, which passes
            // true.
            clearDB(false);
            String minAppVersion = getIntent().getStringExtra(Global.MIN_APP_VERSION);
            showInfoMessage(String.format(getString(R.string.versionTooLowNeedUpdate), minAppVersion), true);
        }

        // Both a stored user number and a stored name are needed before the stored login and
        // password are reused automatically.
        if (!Global.getPreferenceAuthUserNum(getAppContext()).equals("") && !Global.getPreferenceAuthUserName(getAppContext()).equals("")) {
            logIn(Global.getPreferenceAuthUserLogin(getAppContext()), Global.getPreferenceAuthUserPassword(getAppContext()), true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAuthAction) {
            // The typed login goes through formatPhoneNumber; an empty result is reported by logIn
            // as a bad format.
            logIn(Global.formatPhoneNumber(etLogin.getText().toString()), etPassword.getText().toString(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_options_menu, menu);

        menu.findItem(R.id.itemParams).setVisible(true);
        menu.findItem(R.id.itemClearDB).setVisible(true);
        menu.findItem(R.id.itemRecreateDB).setVisible(true);
        menu.findItem(R.id.itemSaveLog).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemParams:
                startActivity(new Intent(this, PrefActivity.class));
                break;
            case R.id.itemClearDB:
                askClearDB();
                break;
            case R.id.itemRecreateDB:
                askRecreateDB();
                break;
            case R.id.itemSaveLog:
                // The log is saved only when getSelfPermission returns true for external storage
                // writing, and the text saveActionLog returns is shown as it is.
                if(Global.getSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)){
                    showInfoMessage(Log.saveActionLog(this), true);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void processBarcode(String barcode) { }

    @Override
    public void pressEnterBtn(){
        // Enter acts as the login button only while the password field has focus; elsewhere it is
        // ignored.
        if((getCurrentFocus() != null) && (getCurrentFocus().getId() == R.id.etPassword)) {
            onClick(findViewById(R.id.btnAuthAction));
        }
    }

    /**
     * Clearing is refused while the request log still holds entries; otherwise a yes/no dialog
     * asks first.
     */
    public void askClearDB(){

        if(!DBHandler.getInstance(this).isRequestLogEmpty()) {
            showInfoMessage(getString(R.string.requestLogNotEmpty), true);
            return;
        }

        // One listener serves both buttons, and only the positive one acts.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                clearDB(true);
                showInfoMessage(getAppContext().getString(R.string.clearDBDone), false);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.askClearDB));
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.show();
    }
    public void clearDB(boolean full){
        DBHandler sqlHelper = DBHandler.getInstance(getAppContext());
        sqlHelper.clearDB(full);
    }

    /**
     * Same guard and confirmation as askClearDB, but the database is recreated instead.
     */
    public void askRecreateDB(){

        if(!DBHandler.getInstance(this).isRequestLogEmpty()) {
            showInfoMessage(getString(R.string.requestLogNotEmpty), true);
            return;
        }

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                recreateDB();
                showInfoMessage(getAppContext().getString(R.string.recreateDBDone), false);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.askRecreateDB));
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.show();
    }
    public void recreateDB(){
        DBHandler sqlHelper = DBHandler.getInstance(getAppContext());
        sqlHelper.recreateDB();
    }

    @Override
    protected void onResume() {
        // Also runs on returning from settings, so a changed scanner choice is shown, and the
        // password is cleared every time.
        super.onResume();

        tvScanDevice.setText(Global.getCurScanDeviceName(this));
        etPassword.setText("");
    }

    /**
     * auto is true only for the stored-credentials login from onCreate; it skips the field checks
     * and, in offline mode, lets the user in without the server.
     */
    void logIn(String login, String password, boolean auto){

        if(Global.getPrefOfflineMode(this)){
            if(auto){
                showInfoMessage(String.format(getString(R.string.welcomeUserName), Global.getPreferenceAuthUserName(getAppContext())), false);
                startMainActivity();
            }
            else showInfoMessage(getString(R.string.offlineModeLimits), true);
            return;
        }

        if(!auto){
            if(login.equals("")){
                showInfoMessage(getString(R.string.loginBadFormat), true);
                etLogin.requestFocus();
                return;
            }

            if(password.equals("")){
                showInfoMessage(getString(R.string.passwordEmpty), true);
                etPassword.requestFocus();
                return;
            }
        }

        SM_LogIn sm_logIn = new SM_LogIn(this);
        sm_logIn.setILogIn(new SOAPInteraction.ILogIn() {

            @Override
            public void onSuccess() {
                showInfoMessage(String.format(getString(R.string.welcomeUserName), Global.getPreferenceAuthUserName(getAppContext())), false);
                startMainActivity();
            }

            @Override
            public void onFailure(Exception e) {
                showInfoMessage(e.getMessage(), true);
                // After a failed automatic login, the login field is reset to just the phone
                // prefix so the number can be typed again.
                if(auto) etLogin.setText(getString(R.string.phonePrefix));
                etPassword.requestFocus();
            }

        });
        sm_logIn.run(login, password);
    }
    void startMainActivity(){
        Intent startMainActivity = new Intent(this, MainActivity.class);
        startMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startMainActivity);
    }
}
