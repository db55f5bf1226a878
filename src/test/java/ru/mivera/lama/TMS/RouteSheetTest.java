/*
 * Drives the task list and route sheet screens through Robolectric, after startMain has run before
 * each test, and checks the results against both the local database and the server object. The
 * task list is built with a task type extra and tested for its rows, search filtering, refresh by
 * menu entry and by swipe, and opening a sheet. The route sheet for task T-0001 is tested for its
 * operations, which of them may be opened, an update from the server, and finishing the sheet
 * online and offline. Both activity helpers idle the main looper so that posted work has run
 * before any assertion.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.TMS.Activities.OperationActivity;
import ru.mivera.lama.TMS.Activities.RouteSheetActivity;
import ru.mivera.lama.TMS.Activities.TaskListActivity;
import standin.TmsServer;

/** Route sheets, their operations and the points of an operation. */
public class RouteSheetTest extends AppTest {

    @Before
    public void loadRouteSheets() {
        startMain();
    }

    /**
     * Gives the dialog's message as Robolectric's shadow recorded it, so a test can tell which
     * question the dialog asks.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    // ---- task list ----

    private TaskListActivity taskList(Global.TaskType type) {
        // The type travels as the taskType extra; with AssembleSP a row click is refused (see
        // onlyRouteSheetsOpen).
        Intent intent = new Intent(context, TaskListActivity.class).putExtra("taskType", type);
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        // setup() only runs the lifecycle, so the looper is idled to let work the activity posted
        // finish before rows are read.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private int lines(RecyclerView list) {
        // Asks line() for row 0 before counting; getChildCount then counts the row views the
        // RecyclerView holds as children.
        line(list, 0);
        return list.getChildCount();
    }

    @Test
    public void taskListShowsSearchesRefreshesAndOpensRouteSheets() throws Exception {
        TaskListActivity list = taskList(Global.TaskType.RouteSheet);
        RecyclerView rv = list.findViewById(R.id.rvTaskList);
        // Two route sheets are listed, with the later-dated МЛ-000002 first; its item text joins
        // the date and number, and its description carries the car.
        assertEquals(2, lines(rv));
        assertEquals("18.12.2026, МЛ-000002", text(line(rv, 0), R.id.tvItem));
        assertEquals("Авто: А123ВС77", text(line(rv, 0), R.id.tvDescription));

        // The search field is the action view of the toolbar's itemSearch entry; setQuery with
        // submit false tests filtering as the text changes.
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemSearch).getActionView();
        search.setQuery("000001", false);
        assertEquals(1, lines(rv));
        assertEquals("17.12.2026, МЛ-000001", text(line(rv, 0), R.id.tvItem));
        // A date typed as yyyy-MM-dd also matches, here 2026-12-18 for the sheet shown as
        // 18.12.2026.
        search.setQuery("2026-12-18", false);
        assertEquals("18.12.2026, МЛ-000002", text(line(rv, 0), R.id.tvItem));
        search.setQuery("", false);
        assertEquals(2, lines(rv));

        // refresh from the server by menu and by swipe
        db().clearDB(false);
        // The database was just emptied, so the two tasks can only come back from the server
        // through the itemUpdateTasks entry.
        shadowOf(list).clickMenuItem(R.id.itemUpdateTasks);
        // The refresh does not complete within the click, so the test waits until the database
        // again holds both unfinished route sheets.
        await(() -> count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")) == 2);
        db().clearDB(false);
        SwipeRefreshLayout swipe = list.findViewById(R.id.swpTaskListCon);
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no public
        // getter, so reflection fetches it to fire onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> count(db().getNotDoneTasks(Global.TaskType.RouteSheet, "")) == 2);
        assertEquals(2, lines(rv));

        // Row 1 is the earlier sheet МЛ-000001, which the intent check below ties to task T-0001.
        line(rv, 1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RouteSheetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(taskRow("T-0001"), next.getLongExtra("taskRowId", 0));
    }

    @Test
    public void onlyRouteSheetsOpen() {
        // Calls the adapter click handler directly; for a non-route-sheet type it shows only the
        // taskNotAllowed toast.
        taskList(Global.TaskType.AssembleSP).eventAdapterClick();
        assertEquals(context.getString(R.string.taskNotAllowed), toast());
    }

    // ---- route sheet ----

    private RouteSheetActivity routeSheet() {
        // Opens T-0001, the sheet dated 17.12.2026, by its local row id.
        Intent intent = new Intent(context, RouteSheetActivity.class)
                .putExtra("taskType", Global.TaskType.RouteSheet).putExtra("taskRowId", taskRow("T-0001"));
        RouteSheetActivity sheet = Robolectric.buildActivity(RouteSheetActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return sheet;
    }

    @Test
    public void routeSheetShowsItsOperationsAndOpensOne() {
        RouteSheetActivity sheet = routeSheet();
        // Merely opening the sheet moves the task to InWork.
        assertEquals(Global.TaskStatus.InWork, task("T-0001").getStatus());
        assertEquals("17.12.2026", text(sheet.getWindow().getDecorView(), R.id.tvDocDate));
        RecyclerView rv = sheet.findViewById(R.id.rvOperationList);
        assertEquals("Погрузка", text(line(rv, 0), R.id.tvStatus));
        assertEquals("01:30", text(line(rv, 0), R.id.tvTime));
        assertEquals("Склад, Москва, ул. Складская, 1", text(line(rv, 0), R.id.tvInfo));
        assertEquals("Разгрузка", text(line(rv, 1), R.id.tvStatus));

        // A long click, not a plain click, opens an operation and passes its local id as
        // operationId.
        line(rv, 0).performLongClick();
        Intent next = shadowOf(sheet).getNextStartedActivity();
        assertEquals(OperationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(operation("OP-0001-L").getId(), next.getLongExtra("operationId", 0));
    }

    @Test
    public void completedOperationsAndUnloadingsBeforeTheirLoadingDoNotOpen() {
        RouteSheetActivity sheet = routeSheet();
        RecyclerView rv = sheet.findViewById(R.id.rvOperationList);
        // Row 1 is the unloading; while its loading is not done it is refused with a toast, and
        // nothing starts.
        line(rv, 1).performLongClick();
        assertEquals(context.getString(R.string.errLoadOperationByPointNotDone), toast());
        assertNull(shadowOf(sheet).getNextStartedActivity());

        // Marks the loading Done straight in the database, without going through the server.
        db().updateOperation(operation("OP-0001-L").getId(), null, null, true, Global.OperationStatus.Done, "");
        // Done operations are hidden; ticking cbShowCompleted shows both, with the done loading at
        // row 0, and unticking leaves only the unloading.
        sheet.findViewById(R.id.cbShowCompleted).performClick();
        assertEquals(2, lines(rv));
        line(rv, 0).performLongClick();
        assertEquals(context.getString(R.string.errOperationIsDone), toast());
        sheet.findViewById(R.id.cbShowCompleted).performClick();
        assertEquals(1, lines(rv));

        // offline the unloading opens at once
        Global.setPrefOfflineMode(context, true);
        line(rv, 0).performLongClick();
        assertEquals(OperationActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routeSheetIsUpdatedFromTheServer() {
        TmsServer.Task serverTask = server.task("T-0001");
        TmsServer.Operation extra = new TmsServer.Operation();
        extra.id = "OP-0001-X";
        extra.type = "Uploading";
        extra.address = "Магазин №8, Москва, ул. Садовая, 2";
        extra.begin = "2026-12-17T12:00:00";
        extra.end = "2026-12-17T12:20:00";
        extra.line = "3";
        serverTask.operations.add(extra);
        serverTask.version++;

        RouteSheetActivity sheet = routeSheet();
        // itemUpdate first asks for confirmation, which yes(dialog()) answers.
        shadowOf(sheet).clickMenuItem(R.id.itemUpdate);
        yes(dialog());
        await(() -> context.getString(R.string.getRouteSheetSuccess).equals(toast()));
        RecyclerView rv = sheet.findViewById(R.id.rvOperationList);
        assertEquals(3, lines(rv));
        // The third row's 00:20 is the planned end minus begin: 12:20 − 12:00.
        assertEquals("00:20", text(line(rv, 2), R.id.tvTime));
        assertEquals(2, task("T-0001").getVersion());
    }

    @Test
    public void routeSheetIsFinishedOnlineOrQueuedOffline() {
        RouteSheetActivity sheet = routeSheet();
        // Finishing while operations are still open asks first, with
        // routeSheetHaveNotDoneOperations as the message.
        sheet.findViewById(R.id.btnDone).performClick();
        AlertDialog ask = dialog();
        assertEquals(context.getString(R.string.routeSheetHaveNotDoneOperations), message(ask));
        yes(ask);
        await(() -> context.getString(R.string.taskDoneSuccess).equals(toast()));
        // Online, the server records the task as done, the local status becomes Done and the
        // screen closes.
        assertTrue(server.task("T-0001").done);
        assertEquals(Global.TaskStatus.Done, task("T-0001").getStatus());
        assertTrue(sheet.isFinishing());

        Global.setPrefOfflineMode(context, true);
        Intent intent = new Intent(context, RouteSheetActivity.class).putExtra("taskRowId", taskRow("T-0002"));
        RouteSheetActivity second = Robolectric.buildActivity(RouteSheetActivity.class, intent).setup().get();
        second.findViewById(R.id.btnDone).performClick();
        yes(dialog());
        // Offline, nothing is sent: the taskDoneLog toast shows, the task is still Done locally,
        // and exactly one request is queued in the request log.
        assertEquals(context.getString(R.string.taskDoneLog), toast());
        assertEquals(Global.TaskStatus.Done, task("T-0002").getStatus());
        assertEquals(1, db().getRequestLogCount());
        assertTrue(second.isFinishing());
    }
}
