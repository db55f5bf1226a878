/*
 * Settings screen that hosts PrefFragment, which is built from main_preferences. onCreate keeps a
 * snapshot of the four server connection values, and going back compares the stored values against
 * it. If any of them changed while the request log still has entries, the old values are written
 * back and the user is told. If they changed and the log is empty, the user is asked whether to
 * wipe the local database and stored login and go to the auth screen. With no change, going back
 * works as usual. The fragment masks the password, restricts the period and count fields to
 * numbers, and keeps each summary in step with its stored value.
 */
package ru.mivera.lama.TMS.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.Objects;
import java.util.Set;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class PrefActivity extends BaseActivity{
    /**
     * Filled only in onBackAction, just before the comparison.
     */
    private String serverAddressNew, serverNamespaceNew, serverLoginNew, serverPasswordNew;
    /**
     * The snapshot taken in onCreate; missing keys become "", so checkChanges never compares
     * against null.
     */
    private String serverAddressOld, serverNamespaceOld, serverLoginOld, serverPasswordOld;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref);

        // Read before the fragment is attached, so every edit made on this screen counts as a
        // change.
        serverAddressOld = sharedPreferences.getString(getString(R.string.prefKeyServerAddress), "");
        serverNamespaceOld = sharedPreferences.getString(getString(R.string.prefKeyServerNamespace), "");
        serverLoginOld = sharedPreferences.getString(getString(R.string.prefKeyServerLogin), "");
        serverPasswordOld =  sharedPreferences.getString(getString(R.string.prefKeyServerPassword), "");

        toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.parameters));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(v -> onBackAction());

        getSupportFragmentManager().beginTransaction().replace(R.id.prefData, new PrefFragment()).commit();
    }

    @Override
    public void onBackAction(){
        // Re-read at exit, so they hold whatever the fragment has saved by now.
        serverAddressNew = sharedPreferences.getString(getString(R.string.prefKeyServerAddress), "");
        serverNamespaceNew = sharedPreferences.getString(getString(R.string.prefKeyServerNamespace), "");
        serverLoginNew = sharedPreferences.getString(getString(R.string.prefKeyServerLogin), "");
        serverPasswordNew = sharedPreferences.getString(getString(R.string.prefKeyServerPassword), "");

        if(checkChanges()) {
            // A non-empty request log blocks the change: the old values are restored first, and
            // then a dialog that cannot be dismissed is shown.
            if(!DBHandler.getInstance(this).isRequestLogEmpty()) {
                cancelChanges();
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The only button is OK, which closes the screen with the old settings
                            // back in place.
                            finish();
                            break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(PrefActivity.this);
                builder.setTitle(getString(R.string.operationCanceled));
                builder.setMessage(getString(R.string.prefChangesCanceledRequestLog));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, dialogClickListener);
                builder.show();
            }
            else {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // "Yes" wipes the data. "No" only closes the dialog, so the new values
                            // stay saved and the screen stays open.
                            clearDB();
                            break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(PrefActivity.this);
                builder.setTitle(getString(R.string.attention));
                builder.setMessage(getString(R.string.connectParamsChanged));
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.show();
            }
        }
        else super.onBackAction();
    }

    @Override
    public void processBarcode(String barcode) { }

    /**
     * True when at least one of the four values differs. For example, editing only the password
     * makes the last comparison true.
     */
    public boolean checkChanges(){
        return !serverAddressOld.equals(serverAddressNew) || !serverNamespaceOld.equals(serverNamespaceNew) || !serverLoginOld.equals(serverLoginNew) || !serverPasswordOld.equals(serverPasswordNew);
    }

    /**
     * Writes the snapshot back through the default shared preferences; apply saves asynchronously.
     */
    public void cancelChanges(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(getString(R.string.prefKeyServerAddress), serverAddressOld);
        editor.putString(getString(R.string.prefKeyServerNamespace), serverNamespaceOld);
        editor.putString(getString(R.string.prefKeyServerLogin), serverLoginOld);
        editor.putString(getString(R.string.prefKeyServerPassword), serverPasswordOld);
        editor.apply();
    }

    /**
     * Resets the stored user to empty fields with the Driver role, clears the database with the
     * true flag, and then opens the auth screen.
     */
    public void clearDB(){
        Global.setPrefAuthUser(this, "", "", "", "", Global.UserRole.Driver);
        DBHandler.getInstance(getAppContext()).clearDB(true);
        startAuthActivity();
    }

    public void startAuthActivity(){
        // The activity finishes before the auth screen starts, and CLEAR_TOP removes any
        // activities above an existing AuthActivity.
        finish();
        Intent intent = new Intent(PrefActivity.this, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Fragment that shows the preferences and reacts to every stored change by refreshing the
     * summary of the changed key.
     */
    public static class PrefFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState){
            // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so the preference
            // screen exists when the loop below runs.
            super.onCreate(savedInstanceState);

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // Only top-level preferences are scanned here, and each must have a key. The matched
            // keys are cast to EditTextPreference, so they must be declared as such in the XML.
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); ++i) {
                Preference preference = preferenceScreen.getPreference(i);

                if (preference.getKey().equals(getString(R.string.prefKeyServerPassword))) {
                    ((EditTextPreference) preference).setOnBindEditTextListener(editText ->
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                }
                else if(preference.getKey().equals(getString(R.string.prefKeyCheckOnlinePeriod))
                        || preference.getKey().equals(getString(R.string.prefKeyCheckTaskUpdatesPeriod))
                        || preference.getKey().equals(getString(R.string.prefKeyServerTimeout))
                        || preference.getKey().equals(getString(R.string.prefKeyWriteToLogPeriod))
                        || preference.getKey().equals(getString(R.string.prefKeySendRequestsPeriod))
                        || preference.getKey().equals(getString(R.string.prefKeySendRequestAttemptsCount))) {
                    ((EditTextPreference) preference).setOnBindEditTextListener(editText ->
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER));
                }
            }

            // Registered on the screen's shared preferences, so each later write calls
            // onSharedPreferenceChanged.
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.main_preferences, rootKey);
        }

        @Override
        public void onResume(){
            super.onResume();

            PreferenceScreen preferenceScreen = this.getPreferenceScreen();
            for(int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference preference = preferenceScreen.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                    for(int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
                        Preference singlePref = preferenceGroup.getPreference(j);
                        updatePreference(singlePref, singlePref.getKey());
                    }
                } else updatePreference(preference, preference.getKey());
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // isAdded guards against calls while the fragment is detached, when getString and
            // findPreference could not be used. A null result from findPreference is ignored in
            // updatePreference.
            if(isAdded()) updatePreference(findPreference(key), key);
        }

        /**
         * A list shows its selected entry. The task and dictionary type sets are joined through
         * getArrayParamString with a line break after each comma, so "a,b" becomes "a, \nb". Other
         * keys show their stored string.
         */
        private void updatePreference(Preference preference, String key) {
            if (preference == null) return;

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntry());
                return;
            }
            SharedPreferences sharedPrefs = this.getPreferenceManager().getSharedPreferences();
            if(sharedPrefs != null) {
                String text = "";
                if(Objects.equals(key, getString(R.string.prefKeyTaskTypes))){
                    Set<String> setArray = sharedPrefs.getStringSet(getString(R.string.prefKeyTaskTypes), null);
                    // A missing set shows the extractParamsFailed text instead of an empty
                    // summary.
                    if(setArray != null)
                        text = Global.getArrayParamString(setArray, true, Global.LoadDataType.Tasks).replace(",", ", \n");
                    else text = getString(R.string.extractParamsFailed);
                }
                else if(Objects.equals(key, getString(R.string.prefKeyDictTypes))){
                    Set<String> setArray = sharedPrefs.getStringSet(getString(R.string.prefKeyDictTypes), null);
                    if(setArray != null)
                        text = Global.getArrayParamString(setArray, true, Global.LoadDataType.Dictionaries).replace(",", ", \n");
                    else text = getString(R.string.extractParamsFailed);
                }
                else text = sharedPrefs.getString(key, "");

                // The password always goes through getPasswordView, even when empty. Any other
                // empty value shows the fixed "not filled" text.
                if(Objects.equals(key, getString(R.string.prefKeyServerPassword)))
                    preference.setSummary(Global.getPasswordView(text));
                else if (text.length() != 0)
                    preference.setSummary(text);
                else preference.setSummary("Не заполнено");
            }
        }
    }
}
