/*
 * Opens PrefActivity and checks the summaries its preferences show and what happens on leaving
 * through the back dispatcher. A changed connection setting leads to a dialog on leaving. With no
 * queued requests, that dialog offers to clear the local data and log out. With a request in the
 * log, the change is reverted at once and only reported. A change to the timeout lets the screen
 * finish with no dialog.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.TMS.Activities.AuthActivity;
import ru.mivera.lama.TMS.Activities.PrefActivity;

/** The settings screen. */
public class SettingsTest extends AppTest {

    /**
     * Set by open(), so tests can press back on it and read the activities it starts.
     */
    private PrefActivity settings;

    private PreferenceFragmentCompat open() {
        settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The preferences are held by a PreferenceFragmentCompat in the prefData container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefData);
    }

    private CharSequence summary(PreferenceFragmentCompat fragment, int key) {
        return fragment.findPreference(context.getString(key)).getSummary();
    }

    private AlertDialog leave() {
        // Back goes through the OnBackPressedDispatcher; the looper is idled so the dialog shown
        // on back exists before getLatestAlertDialog is read.
        settings.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void everySettingShowsItsValue() {
        PreferenceFragmentCompat fragment = open();
        assertEquals("http://localhost/tms/ws", summary(fragment, R.string.prefKeyServerAddress));
        // The password summary is masked as *** rather than shown.
        assertEquals("***", summary(fragment, R.string.prefKeyServerPassword));
        assertEquals("Маршрутные листы", summary(fragment, R.string.prefKeyTaskTypes));
        assertEquals("Типы грузомест", summary(fragment, R.string.prefKeyDictTypes));
        assertEquals("Лазер Urovo", summary(fragment, R.string.prefKeyScanDevice));
        assertEquals("30", summary(fragment, R.string.prefKeyServerTimeout));

        ((EditTextPreference) fragment.findPreference(context.getString(R.string.prefKeyServerLogin))).setText("");
        assertEquals("Не заполнено", summary(fragment, R.string.prefKeyServerLogin));
    }

    @Test
    public void changedConnectionClearsDataAndLogsOutOnYes() {
        // startMain first fills the database, so the test can show that confirming clears it.
        startMain();
        PreferenceFragmentCompat fragment = open();
        ((EditTextPreference) fragment.findPreference(context.getString(R.string.prefKeyServerAddress))).setText("http://localhost/other");
        AlertDialog dialog = leave();
        assertEquals(context.getString(R.string.connectParamsChanged), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming sends the user to AuthActivity, erases the stored user number and the local
        // route sheets, and keeps the new address.
        assertEquals(AuthActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Global.getPreferenceAuthUserNum(context));
        assertEquals(0, count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")));
        assertEquals("http://localhost/other", pref(R.string.prefKeyServerAddress));
    }

    @Test
    public void changedConnectionIsRevertedWhileRequestsAreQueued() {
        // One queued TaskDone request is what makes the screen refuse the connection change.
        db().addRequestLog(1, Global.SOAPMethod.TaskDone);
        PreferenceFragmentCompat fragment = open();
        ((EditTextPreference) fragment.findPreference(context.getString(R.string.prefKeyServerNamespace))).setText("urn:other");
        AlertDialog dialog = leave();
        assertEquals(context.getString(R.string.prefChangesCanceledRequestLog), shadowOf(dialog).getMessage().toString());
        // The namespace is already back to the server's value while the dialog is still open,
        // before any button is pressed.
        assertEquals(server.namespace, pref(R.string.prefKeyServerNamespace));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void leavingWithoutConnectionChangesAsksNothing() {
        PreferenceFragmentCompat fragment = open();
        ((EditTextPreference) fragment.findPreference(context.getString(R.string.prefKeyServerTimeout))).setText("60");
        // The timeout is not treated as a connection setting, so back finishes the screen at once
        // without idling the looper.
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
