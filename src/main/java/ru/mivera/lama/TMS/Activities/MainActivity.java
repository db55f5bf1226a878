/*
 * Serves as the main menu screen after login. It opens the route sheet, assemble and disassemble
 * screens, passing each its task type; the assemble and disassemble screens are refused in offline
 * mode. On each resume, tasks and dictionaries are requested from the server once their configured
 * periods have passed since the last stored update. An hourly timer runs log cleanup, and the
 * options menu triggers manual loads, database maintenance, exports, password change and logout.
 * Logout, clearing the database and recreating it are all refused while the request log still
 * holds entries.
 */
package ru.mivera.lama.TMS.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;

import ru.mivera.lama.TMS.Batches.LogCleanScheduler;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Log;
import ru.mivera.lama.TMS.NetInteraction.SM_ChangePassword;
import ru.mivera.lama.TMS.NetInteraction.SM_GetDictionary;
import ru.mivera.lama.TMS.NetInteraction.SM_GetTaskList;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.R;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept as a field so the change request's success callback can close the dialog that started
     * it.
     */
    private AlertDialog changePasswordDialog;
    // таймер очистки лога, отменяется при уничтожении экрана
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The scheduler is started with no delay and a period of 3,600,000 ms, which is one hour,
        // and it stops when the timer is cancelled in onDestroy.
        LogCleanScheduler logCleanScheduler = new LogCleanScheduler(this);
        timer = new Timer();

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);
        TextView tvAuthUser = findViewById(R.id.tvAuthUser);

        timer.schedule(logCleanScheduler, 0, 3600000);                           // Каждый час на удаление лога

        setSupportActionBar(toolbar);
        // The title reads as the screen name followed by the app version in parentheses.
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format("%s (%s)", getString(R.string.mainActivity), getString(R.string.app_version)));

        findViewById(R.id.btnRouteSheet).setOnClickListener(this);
        findViewById(R.id.btnAssembleShipPlaces).setOnClickListener(this);
        findViewById(R.id.btnDisassembleShipPlaces).setOnClickListener(this);

        tvAuthUser.setText(Global.getPreferenceAuthUserName(getAppContext()));
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnRouteSheet) {
            Intent intent = new Intent(this, TaskListActivity.class);
            intent.putExtra(TASK_TYPE, Global.TaskType.RouteSheet);
            startActivity(intent);
        }
        else if (v.getId() == R.id.btnAssembleShipPlaces) {
            // Assembly and disassembly need the server, so offline mode shows a limit message
            // instead of opening them. The route sheet has no such check.
            if (Global.getPrefOfflineMode(this)) {
                showInfoMessage(getString(R.string.offlineModeLimits), true);
                return;
            }
            Intent intent = new Intent(this, AssembleSPActivity.class);
            intent.putExtra(TASK_TYPE, Global.TaskType.AssembleSP);
            startActivity(intent);
        } else if (v.getId() == R.id.btnDisassembleShipPlaces) {
            if (Global.getPrefOfflineMode(this)) {
                showInfoMessage(getString(R.string.offlineModeLimits), true);
                return;
            }
            Intent intent = new Intent(this, DisassembleSPActivity.class);
            intent.putExtra(TASK_TYPE, Global.TaskType.DisassembleSP);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stored timestamp is updated before the request starts, so a failed automatic load is
        // not retried on every resume. It is retried only after another full period. For example,
        // with a period of 600000 ms and a last update at 1,000,000, a resume at 1,500,000 skips
        // the load and one at 1,600,000 runs it.
        if (new Date().getTime() >= Global.getPrefLastTasksUpdate(getAppContext()) + getResources().getInteger(R.integer.updateTasksPeriod)){
            Global.setPrefLastTasksUpdate(getAppContext(), new Date().getTime());
            getTasksByType(true);
        }

        if (new Date().getTime() >= Global.getPrefLastDictUpdate(getAppContext()) + getResources().getInteger(R.integer.updateDictsPeriod)){
            Global.setPrefLastDictUpdate(getAppContext(), new Date().getTime());
            getDictionariesByType(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onBackAction(){
        askLogOut();
    }

    /**
     * The selected task types come from a string-set preference, are joined by
     * Global.getArrayParamString, and are sent as an empty string when the preference was never
     * set.
     */
    void getTasksByType(final boolean auto){

        Set<String> prefStringSet = sharedPreferences.getStringSet(getString(R.string.prefKeyTaskTypes), null);
        String taskTypes = prefStringSet != null
                ? Global.getArrayParamString(prefStringSet, false, Global.LoadDataType.Tasks)
                : "";
        getTasks(taskTypes, auto);
    }

    void getTasks(String _taskTypes, final boolean _auto) {

        SM_GetTaskList getTasksOperation = new SM_GetTaskList(this);
        getTasksOperation.setIGetTaskList(new SOAPInteraction.IGetTaskList() {
            @Override
            public void onSuccess() {
                // Automatic loads succeed silently, and only manual ones confirm.
                if (!_auto)
                    showInfoMessage(getString(R.string.tasksUpdated), false);
            }

            @Override
            public void onFailure(Exception exception) {
                // A manual load in offline mode always reports the error. Otherwise the error is
                // shown only while the stored online status is false, with the second argument
                // true for manual loads and false for automatic ones. While that status is true
                // and the first branch does not apply, the failure is not shown.
                if (!_auto && Global.getPrefOfflineMode(getAppContext()))
                    showInfoMessage(exception.getMessage(), true);
                else if (!Global.getPrefOnlineStatus(getAppContext()))
                    showInfoMessage(exception.getMessage(), !_auto);
            }
        });
        getTasksOperation.run(_taskTypes);
    }

    void getDictionariesByType(final boolean auto) {

        // Works like getTasksByType, but reads the dictionary-type preference and passes the
        // Dictionaries load type.
        Set<String> prefStringSet = sharedPreferences.getStringSet(getString(R.string.prefKeyDictTypes), null);
        String dictTypes = prefStringSet != null
                ? Global.getArrayParamString(prefStringSet, false, Global.LoadDataType.Dictionaries)
                : "";
        getDictionaries(dictTypes, auto);
    }

    void getDictionaries(String _dictTypes, final boolean _auto) {
        
        SM_GetDictionary request = new SM_GetDictionary(this);
        request.setIGetDictionary(new SOAPInteraction.IGetDictionary() {
            @Override
            public void onSuccess() {
                if (!_auto)
                    showInfoMessage(getString(R.string.dictsUpdated), false);
            }

            @Override
            public void onFailure(Exception exception) {
                // Uses the same reporting rules as task loading: a manual offline failure is
                // always shown, and other failures are shown only while the stored status is not
                // online.
                if (!_auto && Global.getPrefOfflineMode(getAppContext()))
                    showInfoMessage(exception.getMessage(), true);
                else if (!Global.getPrefOnlineStatus(getAppContext()))
                    showInfoMessage(exception.getMessage(), !_auto);
            }
        });
        request.run(_dictTypes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)      // Создание меню
    {
        getMenuInflater().inflate(R.menu.main_options_menu, menu);

        menu.findItem(R.id.itemParams).setVisible(true);
        menu.findItem(R.id.itemGetTasks).setVisible(true);
        menu.findItem(R.id.itemGetDictionaries).setVisible(true);
        menu.findItem(R.id.itemRequestLog).setVisible(true);
        menu.findItem(R.id.itemClearDB).setVisible(true);
        menu.findItem(R.id.itemRecreateDB).setVisible(true);
        menu.findItem(R.id.itemCopyDB).setVisible(true);
        menu.findItem(R.id.itemSaveLog).setVisible(true);
        menu.findItem(R.id.itemChangePassword).setVisible(true);
        menu.findItem(R.id.itemChangeUser).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Each case handles its item here, and super.onOptionsItemSelected still runs afterwards
        // for every item.
        switch (item.getItemId()){
            case R.id.itemParams:
                Intent intent = new Intent(this, PrefActivity.class);
                startActivity(intent);
                break;

            case R.id.itemGetTasks:
                getTasksByType(false);
                break;

            case R.id.itemGetDictionaries:
                getDictionariesByType(false);
                break;

            case R.id.itemRequestLog:
                Intent intentRequestLog = new Intent(this, RequestLogActivity.class);
                startActivity(intentRequestLog);
                break;

            case R.id.itemClearDB:
                askClearDB();
                break;

            case R.id.itemRecreateDB:
                askRecreateDB();
                break;

            case R.id.itemCopyDB:
                // The item id is recorded in itemCaller before the permission check. The export
                // runs here only when getSelfPermission returns true, and its result text is shown
                // as a message.
                itemCaller = item.getItemId();
                if (Global.getSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                    showInfoMessage(Global.exportDB(getString(R.string.dbName), this), true);
                }
                break;

            case R.id.itemSaveLog:
                itemCaller = item.getItemId();
                if (Global.getSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                    showInfoMessage(Log.saveActionLog(this), true);
                }
                break;

            case R.id.itemChangePassword:
                changePasswordDialog();
                break;

            case R.id.itemChangeUser:
                // Changing the user goes through the same confirmation and request-log check as
                // the back action.
                onBackAction();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void processBarcode(String barcode) {

    }

    public void changePasswordDialog() {

        if (Global.getPrefOfflineMode(this)) {
            showInfoMessage(getString(R.string.offlineModeLimits), true);
            return;
        }

        // Both buttons get null listeners here. The positive button's real listener is attached
        // once the dialog is shown, which stops the dialog from closing on its own when the input
        // is invalid.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.change), null)
                .setNegativeButton(getString(R.string.cancel), null);
        builder.setTitle(getString(R.string.changePassword2));

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.alert_change_password, null);
        builder.setView(view);

        final EditText etOldPassword = view.findViewById(R.id.etOldPassword);
        final EditText etNewPassword = view.findViewById(R.id.etNewPassword);
        final EditText etRepeatNewPassword = view.findViewById(R.id.etRepeatNewPassword);

        changePasswordDialog = builder.create();

        // getButton returns the button only after the dialog has been shown, so the listener is
        // attached inside onShowListener.
        changePasswordDialog.setOnShowListener(dialog -> {
            Button btnChange = changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnChange.setOnClickListener(v -> {
                String oldPassword = etOldPassword.getText().toString();
                String newPassword = etNewPassword.getText().toString();
                String repeatNewPassword = etRepeatNewPassword.getText().toString();
                String error = "";

                // Every failed rule is collected, each joined by a newline. For example, an empty
                // old password with "a" as the new one and an empty repeat gives three lines:
                // enter old password, repeat new password, and passwords do not match. The
                // mismatch rule also fires when only one of the two new fields is empty.
                if (oldPassword.equals("")) {
                    error += getString(R.string.enterOldPasswordAlert);
                }

                if (newPassword.equals("")) {
                    error +=  (error.equals("") ? "" : "\n") + getString(R.string.enterNewPasswordAlert);
                }

                if (repeatNewPassword.equals("")) {
                    error +=  (error.equals("") ? "" : "\n") + getString(R.string.repeatNewPassword);
                }

                if (!newPassword.equals(repeatNewPassword)) {
                    error +=  (error.equals("") ? "" : "\n") + getString(R.string.newPasswordsNotMatch);
                }

                if (!error.equals("")){
                    showInfoMessage(error, true);
                } else {
                    // The dialog stays open during the request and closes only in the success
                    // callback, so a rejected old password can be corrected in place.
                    changePassword(oldPassword, newPassword);
                }
            });
        });
        changePasswordDialog.show();

    }
    /**
     * A server failure shows its message and leaves the dialog open for another try.
     */
    void changePassword(String _oldPassword, String _newPassword) {
        SM_ChangePassword request = new SM_ChangePassword(this);
        request.setIChangePassword(new SOAPInteraction.IChangePassword() {
            @Override
            public void onSuccess() {
                showInfoMessage(getString(R.string.passwordHasBeenChanged), false);
                changePasswordDialog.dismiss();
            }

            @Override
            public void onFailure(Exception exception) {
                showInfoMessage(exception.getMessage(), true);
            }
        });
        request.run(_oldPassword, _newPassword);
    }

    public void askLogOut() {

        // Logging out clears local data, so it is refused while the request log still has entries.
        if (!DBHandler.getInstance(this).isRequestLogEmpty()) {
            showInfoMessage(getString(R.string.requestLogNotEmpty), true);
            return;
        }

        DialogInterface.OnClickListener listener = (dialog, which) -> {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button acts; the negative one just closes the prompt.
                logOut();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.askLogOut));
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.show();
    }

    public void logOut() {
        // Blanks every stored value of the authorized user and resets the role to Driver.
        Global.setPrefAuthUser(getAppContext(), "", "", "", "", Global.UserRole.Driver);
        // Logout passes false for full, while the menu's clear action passes true.
        clearDB(false);
        // Calls the base class's back action directly, because this class's own onBackAction would
        // open the logout prompt again.
        super.onBackAction();
    }

    public void askClearDB() {

        // Uses the same request-log guard as logout before any destructive action.
        if (!DBHandler.getInstance(this).isRequestLogEmpty()) {
            showInfoMessage(getString(R.string.requestLogNotEmpty), true);
            return;
        }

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

    /**
     * Goes through the shared DBHandler instance with the application context.
     */
    public void clearDB(boolean full) {
        DBHandler.getInstance(getAppContext()).clearDB(full);
    }

    public void askRecreateDB() {

        // Recreating the database has the same guard, so entries still in the request log block
        // it.
        if (!DBHandler.getInstance(this).isRequestLogEmpty()) {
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

    public void recreateDB() {
        DBHandler.getInstance(getAppContext()).recreateDB();
    }


}
