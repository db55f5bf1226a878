package ru.mivera.lama.TMS;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ru.mivera.lama.TMS.Activities.MainActivity;
import standin.TmsServer;

/**
 * Base of the app's tests: the 1C stand-in on this machine's port 80 (where OnlineCheckService
 * looks for it) and the settings a user enters to reach it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected TmsServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // error.ogg, as the media player here knows it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        server = new TmsServer(80, new File("stubs/server/tms-data.xml"));
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(context.getString(R.string.prefKeyServerAddress), "http://localhost/tms/ws");
        prefs.putString(context.getString(R.string.prefKeyServerNamespace), server.namespace);
        prefs.putString(context.getString(R.string.prefKeyServerLogin), server.serviceLogin);
        prefs.putString(context.getString(R.string.prefKeyServerPassword), server.servicePassword);
        prefs.apply();
        // as the login screen does at every start
        PreferenceManager.setDefaultValues(context, R.xml.main_preferences, false);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        closeDb();
    }

    /** The database helper is a process-wide singleton; each test gets a new database. */
    protected static void closeDb() throws Exception {
        Field instance = DBHandler.class.getDeclaredField("dbInstance");
        instance.setAccessible(true);
        DBHandler dbHandler = (DBHandler) instance.get(null);
        if (dbHandler != null) dbHandler.close();
        instance.set(null, null);
    }

    /** What the online check would have found. */
    protected void online() {
        Global.setPrefOnlineStatus(context, true);
    }

    /** The user as a login stores it. */
    protected void loggedIn(String login, String password, String num, String name, Global.UserRole role) {
        Global.setPrefAuthUser(context, login, num, name, password, role);
    }

    protected void loggedInDriver() {
        loggedIn("+79001112233", "1111", "000000001", "Иванов Иван", Global.UserRole.Driver);
    }

    /** A setting as the settings screen stores it. */
    protected void setting(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).apply();
    }

    protected String pref(int key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), "");
    }

    protected DBHandler db() {
        return DBHandler.getInstance(context);
    }

    protected int count(android.database.Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /** The main screen of a logged-in driver, once it has loaded the route sheets and dictionaries. */
    protected MainActivity startMain() {
        online();
        loggedInDriver();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")) == 2
                && count(db().getDictionaryByTypeForSpinner(Global.DictType.ShipPlace)) == 3);
        return main;
    }

    protected ru.mivera.lama.TMS.Objects.OperationObject operation(String id1C) {
        android.database.Cursor c = db().getOperationsById1C(id1C);
        c.moveToFirst();
        return ru.mivera.lama.TMS.Objects.OperationObject.fromCursor(c);
    }

    protected ru.mivera.lama.TMS.Objects.TaskObject task(String id1C) {
        android.database.Cursor c = db().getTaskBy1CId(id1C);
        c.moveToFirst();
        return ru.mivera.lama.TMS.Objects.TaskObject.fromCursor(c);
    }

    protected long taskRow(String id1C) {
        return task(id1C).getId();
    }

    /** The dialog on screen, once the main looper has shown it. */
    protected static android.app.AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void yes(android.app.AlertDialog dialog) {
        click(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** A barcode as the Urovo laser broadcasts it. */
    protected void scan(String barcode) {
        byte[] bytes = barcode.getBytes();
        context.sendBroadcast(new android.content.Intent("urovo.rcv.message").putExtra("barocode", bytes).putExtra("length", bytes.length));
        ShadowLooper.idleMainLooper();
    }

    /** A scan that the screen checks with the server: its progress dialog closes with the answer. */
    protected void scanAndWait(String barcode) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        int before = shown.size();
        scan(barcode);
        await(() -> shown.size() > before && !shown.get(before).isShowing());
    }

    /** Lays a list out as the screen would and gives its line views. */
    protected static android.view.View line(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.getChildAt(position);
    }

    protected static String text(android.view.View line, int id) {
        return ((android.widget.TextView) line.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (background calls post their results to it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    protected static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    protected String str(int id, Object... args) {
        return String.format(context.getString(id), args);
    }
}
