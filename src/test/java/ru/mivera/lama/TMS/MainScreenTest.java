/*
 * Robolectric tests drive MainActivity through its buttons, options menu, back press and dialogs,
 * and check the results in the local database from db(), the request counter and users of the fake
 * server held in server, and the shown toasts. Each test first opens the screen with the inherited
 * startMain, which also brings the seeded route sheets and dictionaries. Actions that touch the
 * server are followed by await, because their results arrive later than the click. Several menu
 * actions are refused while a request log row is queued or offline mode is set, so tests add or
 * delete a log row, or switch the preference, before acting.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ru.mivera.lama.TMS.Activities.AssembleSPActivity;
import ru.mivera.lama.TMS.Activities.DisassembleSPActivity;
import ru.mivera.lama.TMS.Activities.MainActivity;
import ru.mivera.lama.TMS.Activities.TaskListActivity;
import ru.mivera.lama.TMS.Objects.OperationObject;

/** The main screen, its menu and the database upkeep. */
public class MainScreenTest extends AppTest {

    /**
     * Confirms whatever dialog the screen shows last, through the inherited yes(AlertDialog); the
     * logout, clear and recreate paths all ask before they act.
     */
    private static void yes() {
        yes(dialog());
    }

    @Test
    public void mainScreenLoadsRouteSheetsAndDictionariesOnResume() {
        // Opening the screen has already loaded tasks; with the seeded settings only route sheets
        // are wanted, so a query for disassembly tasks finds none.
        startMain();
        // Only the task types chosen in the settings come: the disassembly task stays on the server.
        assertEquals(0, count(db().getNotDoneTasks(Global.TaskType.DisassembleSP, "")));
        // The server's request counter before a second screen is built; an unchanged count
        // afterwards shows nothing was fetched again.
        int requests = server.requests;
        // Within the period a resume loads nothing again.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        toast();
        assertEquals(requests, server.requests);
    }

    /**
     * Collects the live threads whose names start with "Timer-", the default name java.util.Timer
     * gives its background thread, so timers started by the screen can be compared before and
     * after it lives.
     */
    private static java.util.Set<Thread> timerThreads() {
        java.util.Set<Thread> timers = new java.util.HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        return timers;
    }

    @Test
    public void closedMainScreenLeavesNoTimerRunning() {
        online();
        loggedInDriver();
        // Snapshot taken before the screen exists, so any timer thread not in it belongs to the
        // screen.
        java.util.Set<Thread> before = timerThreads();
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // At least one new timer thread must be running once the screen is set up; otherwise the
        // later check that they end would pass trivially.
        assertFalse(before.containsAll(timerThreads()));
        // Runs the full teardown order pause, stop, destroy; the timers are expected to stop
        // somewhere in this sequence, and their threads may take a moment to exit, hence the wait
        // below.
        main.pause().stop().destroy();
        // the log cleanup timer and the online indicator's timer end with the screen
        await(() -> before.containsAll(timerThreads()));
    }

    @Test
    public void menuLoadsTasksAndDictionariesOnDemand() {
        MainActivity main = startMain();
        // The load runs in the background, so the success toast is polled for instead of read at
        // once.
        shadowOf(main).clickMenuItem(R.id.itemGetTasks);
        await(() -> context.getString(R.string.tasksUpdated).equals(toast()));
        shadowOf(main).clickMenuItem(R.id.itemGetDictionaries);
        await(() -> context.getString(R.string.dictsUpdated).equals(toast()));
    }

    @Test
    public void buttonsOpenTheirScreensAndOfflineModeRefusesAssembly() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnRouteSheet).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
        // The task list screen learns which kind of task to show from the serializable extra
        // "taskType".
        assertEquals(Global.TaskType.RouteSheet, next.getSerializableExtra("taskType"));
        main.findViewById(R.id.btnAssembleShipPlaces).performClick();
        assertEquals(AssembleSPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnDisassembleShipPlaces).performClick();
        assertEquals(DisassembleSPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With offline mode on, both shipment screens refuse to open: no activity is started for
        // either click and the limits toast is shown.
        Global.setPrefOfflineMode(context, true);
        main.findViewById(R.id.btnAssembleShipPlaces).performClick();
        main.findViewById(R.id.btnDisassembleShipPlaces).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.offlineModeLimits), toast());
    }

    /**
     * Fills the three password fields of the dialog currently shown and presses its positive
     * button; the dialog is returned so a test can check whether it stayed open after a refusal.
     */
    private AlertDialog passwordDialog(MainActivity main, String old, String fresh, String repeat) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.etRepeatNewPassword)).setText(repeat);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void passwordIsChangedOnTheServer() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.itemChangePassword);
        // "1111" is the old password the fake server accepts for the logged-in user; the new one
        // is typed twice.
        AlertDialog dialog = passwordDialog(main, "1111", "5555", "5555");
        await(() -> !dialog.isShowing());
        assertEquals(context.getString(R.string.passwordHasBeenChanged), toast());
        // The first user of the fake server now holds the new password, so the change reached the
        // server and not only the device.
        assertEquals("5555", server.users.get(0).password);
    }

    @Test
    public void passwordDialogChecksItsFieldsAndStaysOpenOnRefusal() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.itemChangePassword);
        int requests = server.requests;
        // All three fields empty give one toast that joins the three alerts with line breaks, in
        // field order.
        AlertDialog dialog = passwordDialog(main, "", "", "");
        assertEquals(context.getString(R.string.enterOldPasswordAlert) + "\n" + context.getString(R.string.enterNewPasswordAlert)
                + "\n" + context.getString(R.string.repeatNewPassword), toast());
        passwordDialog(main, "1111", "5555", "6666");
        assertEquals(context.getString(R.string.newPasswordsNotMatch), toast());
        // Neither the empty fields nor the mismatched repeat sent anything to the server; these
        // checks are made on the device.
        assertEquals(requests, server.requests);

        // A wrong old password passes the local checks and goes to the server; its refusal text is
        // shown as a toast, and the first dialog, which this call reused, is still open.
        passwordDialog(main, "9999", "5555", "5555");
        await(() -> "Неверный старый пароль".equals(toast()));
        assertTrue(dialog.isShowing());

        // Offline, the menu item shows the limits toast instead of opening the dialog, so the last
        // dialog is the one dismissed here and not a new one.
        Global.setPrefOfflineMode(context, true);
        dialog.dismiss();
        shadowOf(main).clickMenuItem(R.id.itemChangePassword);
        assertEquals(context.getString(R.string.offlineModeLimits), toast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void backLogsOutAfterAskingUnlessRequestsAreQueued() {
        MainActivity main = startMain();
        // A queued request log row for task row 1 blocks changing the user, so the activity keeps
        // running.
        db().addRequestLog(1, Global.SOAPMethod.TaskDone);
        shadowOf(main).clickMenuItem(R.id.itemChangeUser);
        assertEquals(context.getString(R.string.requestLogNotEmpty), toast());
        assertFalse(main.isFinishing());

        db().deleteRequestLogByRowId(1);
        // With the log empty, back press asks before logging out, and confirming finishes the
        // screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(context.getString(R.string.askLogOut), shadowOf(dialog()).getMessage().toString());
        yes();
        assertTrue(main.isFinishing());
        // Logging out clears the stored user number and drops the route sheet tasks.
        assertEquals("", Global.getPreferenceAuthUserNum(context));
        assertEquals(0, count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")));
        // the dictionary stays for the next user
        assertEquals(3, count(db().getDictionaryByTypeForSpinner(Global.DictType.ShipPlace)));
    }

    @Test
    public void clearAndRecreateDatabaseAskFirstAndWaitForTheRequestLog() {
        MainActivity main = startMain();
        // An action log entry is added so the later recreate can be seen to wipe it.
        addActionLogRow();
        db().addRequestLog(1, Global.SOAPMethod.TaskDone);
        shadowOf(main).clickMenuItem(R.id.itemClearDB);
        assertEquals(context.getString(R.string.requestLogNotEmpty), toast());
        shadowOf(main).clickMenuItem(R.id.itemRecreateDB);
        assertEquals(context.getString(R.string.requestLogNotEmpty), toast());
        // Neither refused action touched the data: both seeded route sheets are still there.
        assertEquals(2, count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")));

        db().deleteRequestLogByRowId(1);
        // Clearing removes tasks and the ship place dictionary once confirmed.
        shadowOf(main).clickMenuItem(R.id.itemClearDB);
        yes();
        assertEquals(context.getString(R.string.clearDBDone), toast());
        assertEquals(0, count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")));
        assertEquals(0, count(db().getDictionaryByTypeForSpinner(Global.DictType.ShipPlace)));

        // Recreating wipes the action log too, which clearing is not shown to touch here.
        shadowOf(main).clickMenuItem(R.id.itemRecreateDB);
        yes();
        assertEquals(context.getString(R.string.recreateDBDone), toast());
        assertEquals(0, count(db().getFullActionLog()));
    }

    /** The entry that SM_OperationDone writes before it sends. */
    private void addActionLogRow() {
        // Reads the first operation of task row 1 in the order that the true flag of
        // getOperationsByTaskRowId gives.
        android.database.Cursor cursor = db().getOperationsByTaskRowId(1, true);
        cursor.moveToFirst();
        Log.addActionLog(context, context.getString(R.string.LogOperDoneRequest), "МЛ-000001", OperationObject.fromCursor(cursor));
    }

    @Test
    public void actionLogAndDatabaseAreSavedOnceStorageIsAllowed() throws Exception {
        // Saving the log first asks for write access to external storage; the test grants it in
        // the shadow application and then delivers the callback by hand, as the system would after
        // the user agrees.
        MainActivity main = startMain();
        addActionLogRow();
        shadowOf(main).clickMenuItem(R.id.itemSaveLog);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(Global.REQUEST_PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The toast ends with the saved file's path, so the path is cut out from where the
        // external storage directory path begins.
        String path = toast().substring(toast().indexOf(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(str(R.string.actionLogSave, path), toast());
        // The saved file is read as UTF-8 and must hold an Action element with the operation-done
        // text, document type and route sheet number written by addActionLogRow.
        String xml = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<Action Type=\"" + context.getString(R.string.LogOperDoneRequest) + "\" DocType=\"RouteSheet\" DocNum=\"МЛ-000001\""));

        // where a device keeps the app's database
        File databases = new File(Environment.getDataDirectory(), "data/" + context.getPackageName() + "/databases");
        // The parent of the device-style databases path must exist before a link can be made
        // inside it.
        databases.getParentFile().mkdirs();
        // Files.createSymbolicLink throws if the path already exists, so any earlier link is
        // removed first.
        Files.deleteIfExists(databases.toPath());
        // The device-style path is linked to the directory where the test's tms.db really lives,
        // so copying from the device location finds the database.
        Files.createSymbolicLink(databases.toPath(), context.getDatabasePath("tms.db").getParentFile().toPath());
        shadowOf(main).clickMenuItem(R.id.itemCopyDB);
        assertEquals(context.getString(R.string.databaseCopy), toast());
        // The copy lands as TMS_DataBase.db at the root of external storage and must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TMS_DataBase.db").length() > 0);
    }
}
