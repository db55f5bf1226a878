/*
 * Tests the background work against the test server. runJob starts a job service's endless
 * onHandleWork loop on a daemon thread. stopJobs, run after each test, writes unreadable values
 * into the settings those loops read, so each loop stops at its next pass. queueRouteSheet
 * finishes the first route sheet offline, which leaves three queued requests in the log: the
 * loading, the unloading and then the task. Each test then waits, through AppTest.await and its
 * idling of the main looper, for the server, the database or the preferences to show the result.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.TMS.Activities.AuthActivity;
import ru.mivera.lama.TMS.Activities.MainActivity;
import ru.mivera.lama.TMS.Batches.LogCleanScheduler;
import ru.mivera.lama.TMS.Batches.OnlineCheckService;
import ru.mivera.lama.TMS.Batches.SendRequestLogService;
import ru.mivera.lama.TMS.Batches.TaskUpdateService;
import ru.mivera.lama.TMS.NetInteraction.SM_GetATemporaryArrivingTime;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.ActionLogObject;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.Objects.TaskObject;

/** The background services, the online indicator, log cleanup, arriving time. */
public class BackgroundTest extends AppTest {
    /**
     * Address of the loading point whose ship places queueRouteSheet marks done.
     */
    private static final String SHOP = "Магазин №5, Москва, ул. Ленина, 10";

    /** Runs a job service's endless work loop as the system would, on its own thread. */
    private void runJob(Class<?> service, int periodKey) throws Exception {
        // The period is written before the service is built, so the loop reads it from its first
        // pass.
        setting(periodKey, "1");
        // The raw Class cast satisfies buildService's bound on Service subclasses; create() runs
        // the service's onCreate before any work is done.
        Object instance = Robolectric.buildService((Class) service).create().get();
        // getDeclaredMethod finds onHandleWork only if the given class declares it itself;
        // setAccessible lets the test call it even though it is not public.
        Method work = service.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The loop never returns, so it gets its own thread; run on the test thread, it would
        // block the test forever.
        Thread thread = new Thread(() -> {
            try {
                work.invoke(instance, new Intent());
            } catch (Exception stopped) {
                // the loop ends on the unreadable settings that stopJobs leaves
            }
        });
        // As a daemon thread, a loop that is still running cannot keep the JVM alive after the
        // tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopJobs() {
        // Unreadable periods and attempts end the endless loops at their next pass.
        for (int key : new int[]{R.string.prefKeySendRequestsPeriod, R.string.prefKeySendRequestAttemptsCount,
                R.string.prefKeyCheckTaskUpdatesPeriod}) {
            setting(key, "stop");
        }
    }

    /** A route sheet finished offline: both operations and the task are queued. */
    private void queueRouteSheet() {
        // Loads both route sheets and the dictionaries as a logged-in, online driver.
        startMain();
        // Ship places are looked up by the row id of the loading operation together with the shop
        // address.
        long loading = operation("OP-0001-L").getId();
        Cursor places = db().getShipPlacesByPointAndOperation(loading, SHOP);
        while (places.moveToNext()) db().setShipPlaceStatus(ShipPlaceObject.fromCursor(places).getId(), Global.ShipPlaceStatus.Done);
        for (String id : new String[]{"OP-0001-L", "OP-0001-U"}) {
            // The loading is queued before the unloading, so the request log holds the rows in
            // that order, with the task's row added last.
            db().updateOperation(operation(id).getId(), new Date(), new Date(), true, Global.OperationStatus.Done, "");
            db().addRequestLog(operation(id).getId(), Global.SOAPMethod.OperationDone);
        }
        db().setTaskStatus(taskRow("T-0001"), Global.TaskStatus.Done);
        db().addRequestLog(taskRow("T-0001"), Global.SOAPMethod.TaskDone);
    }

    @Test
    public void queuedRequestsAreSentOnceOnline() throws Exception {
        queueRouteSheet();
        runJob(SendRequestLogService.class, R.string.prefKeySendRequestsPeriod);
        // The loop removes each row once it has been sent, so an empty log means all three
        // requests reached the server.
        await(() -> db().isRequestLogEmpty());
        // Operation 0 on the server is the loading: its second order was completed with BAG-0003
        // as its only ship place.
        assertTrue(server.task("T-0001").operations.get(0).completed);
        assertTrue(server.task("T-0001").operations.get(0).orders.get(1).completed);
        assertEquals("[BAG-0003]", server.task("T-0001").operations.get(0).orders.get(1).shipPlaces.toString());
        assertTrue(server.task("T-0001").operations.get(1).completed);
        assertTrue(server.task("T-0001").done);
    }

    @Test
    public void failedRequestsKeepTheirErrorUntilTheAttemptsRunOut() throws Exception {
        queueRouteSheet();
        // With two attempts allowed, the first row's counter is expected to stop at 2.
        setting(R.string.prefKeySendRequestAttemptsCount, "2");
        // With the task gone from the server, every request about it is refused, starting with the
        // loading.
        server.tasks.remove(server.task("T-0001"));
        runJob(SendRequestLogService.class, R.string.prefKeySendRequestsPeriod);
        // The test waits until the first row, the loading, has used both attempts.
        await(() -> {
            Cursor log = db().getFullRequestLog();
            log.moveToFirst();
            return log.getInt(log.getColumnIndexOrThrow("attempts")) == 2;
        });
        Cursor log = db().getFullRequestLog();
        log.moveToFirst();
        // The server's refusal text stays stored on the row.
        assertEquals("Задание не найдено", log.getString(log.getColumnIndexOrThrow("error")));
        // the unloading waits for its loading, the task for its operations
        log.moveToNext();
        assertEquals(0, log.getInt(log.getColumnIndexOrThrow("attempts")));
        log.moveToNext();
        assertEquals(0, log.getInt(log.getColumnIndexOrThrow("attempts")));
        // None of the three rows was removed, whether it failed or was never tried.
        assertEquals(3, db().getRequestLogCount());
    }

    @Test
    public void nothingIsSentInOfflineMode() throws Exception {
        queueRouteSheet();
        Global.setPrefOfflineMode(context, true);
        // The server's request counter is taken after the route sheet has loaded, so only requests
        // made by the job would raise it.
        int requests = server.requests;
        runJob(SendRequestLogService.class, R.string.prefKeySendRequestsPeriod);
        // A request that is never made cannot be awaited, so the test lets the loop run for a
        // fixed 1.5 s and then checks that nothing went out.
        Thread.sleep(1500);
        assertEquals(requests, server.requests);
        assertEquals(3, db().getRequestLogCount());
    }

    @Test
    public void updatedTasksAreFetchedAndNotified() throws Exception {
        startMain();
        // A higher version on the server makes the device's copy of T-0001 out of date.
        server.task("T-0001").version = 5;
        // The stored id 10 is the one the notification is expected to use, and the update resets
        // it to 0, as the last assertion checks.
        Global.setPrefTaskUpdateNotifId(context, 10);
        runJob(TaskUpdateService.class, R.string.prefKeyCheckTaskUpdatesPeriod);
        await(() -> {
            Cursor c = db().getTaskBy1CId("T-0001");
            c.moveToFirst();
            return TaskObject.fromCursor(c).getVersion() == 5;
        });
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posting is awaited separately because the notification can come after the task row is
        // updated.
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getNotification(10);
        assertEquals(Global.TASK_UPDATED_CHANNEL, notification.getChannelId());
        assertEquals(context.getString(R.string.taskUpdatedTitle), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        // The notification's expanded text holds the document number of the updated task.
        assertEquals("МЛ-000001", notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        assertEquals(0, Global.getPrefTaskUpdateNotifId(context));
    }

    @Test
    public void tooLowVersionSendsTheUserToTheLoginScreen() throws Exception {
        online();
        loggedInDriver();
        // A minimal version above the app's own version makes the job log the user out; the stored
        // user number becoming empty marks that.
        server.minimalVersion = "2.0.0";
        runJob(TaskUpdateService.class, R.string.prefKeyCheckTaskUpdatesPeriod);
        await(() -> "".equals(Global.getPreferenceAuthUserNum(context)));
        // The login screen is started from the application context, so it is read from the
        // application's shadow and not from an activity's.
        Intent login = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(Global.VERSION_TOO_LOW, false));
        assertEquals("2.0.0", login.getStringExtra(Global.MIN_APP_VERSION));
    }

    @Test
    public void onlineCheckFindsTheServerAndCountsTheRequestLog() {
        // A single queued row: the online check is expected to store 1 as the request log count.
        db().addRequestLog(1, Global.SOAPMethod.TaskDone);
        // startCommand(0, 1) passes flags 0 and start id 1, as the system would on a first start.
        Robolectric.buildService(OnlineCheckService.class).create().startCommand(0, 1);
        await(() -> Global.getPrefOnlineStatus(context) && Global.getPrefRequestLogCount(context) == 1);

        // With the server stopped, the same check must store offline.
        server.stop();
        Robolectric.buildService(OnlineCheckService.class).create().startCommand(0, 1);
        await(() -> !Global.getPrefOnlineStatus(context));

        // offline mode keeps the last status
        Global.setPrefOnlineStatus(context, true);
        Global.setPrefOfflineMode(context, true);
        Robolectric.buildService(OnlineCheckService.class).create().startCommand(0, 1);
        // Nothing is awaited here: after one idle of the main looper the status must still be the
        // true set just before.
        ShadowLooper.idleMainLooper();
        assertTrue(Global.getPrefOnlineStatus(context));
    }

    @Test
    public void indicatorShowsTheStatusAndLongPressTogglesOfflineMode() {
        MainActivity main = startMain();
        // The count is written straight into the preferences, and the indicator is expected to
        // show it as "2".
        Global.setPrefRequestLogCount(context, 2);
        TextView status = main.findViewById(R.id.tvOnline);
        TextView logCount = main.findViewById(R.id.tvRequestLogCount);
        await(() -> context.getString(R.string.online).equals(status.getText().toString()) && "2".equals(logCount.getText().toString()));
        Global.setPrefOnlineStatus(context, false);
        await(() -> context.getString(R.string.offline).equals(status.getText().toString()));

        // The long press on the indicator's container asks before switching offline mode, first to
        // enable it.
        main.findViewById(R.id.online).performLongClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.enableOfflineModeQ), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Global.getPrefOfflineMode(context));
        // In offline mode the status text shows offline mode and neither online nor offline.
        assertEquals(context.getString(R.string.offlineMode), status.getText().toString());

        // A second long press asks the opposite question, and confirming it switches offline mode
        // back off.
        main.findViewById(R.id.online).performLongClick();
        ShadowLooper.idleMainLooper();
        ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.disableOfflineModeQ), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Global.getPrefOfflineMode(context));
    }

    /**
     * Adds one action log row dated daysAgo days before now; the document number carries the day
     * count, e.g. "МЛ-40".
     */
    private void actionLog(int daysAgo) {
        ActionLogObject entry = new ActionLogObject();
        entry.setType("test");
        entry.setDocType("RouteSheet");
        entry.setDocNum("МЛ-" + daysAgo);
        entry.setParameter("");
        entry.setError("");
        // The 24L makes the product a long: in int arithmetic 40 days, 3,456,000,000 ms, would
        // overflow past 2,147,483,647, which happens from about 25 days on.
        entry.setDateTimeRequest(new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000));
        db().addActionLog(entry);
    }

    @Test
    public void oldActionLogRowsAreCleanedUp() {
        actionLog(40);
        actionLog(31);
        actionLog(29);
        actionLog(0);
        // The cleanup runs on the test thread; the rows 40 and 31 days old are expected to go and
        // the rows 29 and 0 days old to stay.
        new LogCleanScheduler(context).run();
        await(() -> count(db().getFullActionLog()) == 2);
    }

    @Test
    public void arrivingTimeCallReachesTheServer() {
        MainActivity main = startMain();
        // Single-element arrays let the anonymous listener record its result, since it can only
        // capture effectively final locals.
        boolean[] done = new boolean[1];
        String[] error = new String[1];
        SM_GetATemporaryArrivingTime call = new SM_GetATemporaryArrivingTime(main);
        call.setIGetATemporaryArrivingTime(new SOAPInteraction.IGetATemporaryArrivingTime() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
                error[0] = exception.getMessage();
            }
        });
        // The outcome is awaited rather than checked right after run returns, because the listener
        // may be called later.
        call.run();
        await(() -> done[0]);

        // A user the server does not know replaces the stored one, and the same call object is run
        // again, this time expecting the refusal.
        loggedIn("+70000000000", "0", "999999999", "Никто", Global.UserRole.Driver);
        call.run();
        await(() -> "Пользователь не найден".equals(error[0]));
    }
}
