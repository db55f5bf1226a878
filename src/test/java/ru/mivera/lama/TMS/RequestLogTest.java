/*
 * Robolectric tests of the request log screen, filled with what finishing route sheet T-0001
 * offline would queue: done requests for its loading and its unloading operations, then one for
 * the task. The queue order matters, because returning a line to work is refused while an earlier
 * dependent request is still queued. The screen is built after the rows are added; list() lays the
 * RecyclerView out each time so rows exist as child views, and line and returnInWork act on those
 * children by position.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.TMS.Activities.RequestLogActivity;
import ru.mivera.lama.TMS.Adapters.RequestLogAdapter;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.TaskObject;

/** The request log screen. */
public class RequestLogTest extends AppTest {
    /**
     * Row ids of the route sheet and its two operations, filled in before each test and used both
     * to queue requests and to read statuses back.
     */
    private long task, loading, unloading;
    private RequestLogActivity screen;

    @Before
    public void queueRouteSheet() {
        startMain();
        Cursor t = db().getTaskBy1CId("T-0001");
        t.moveToFirst();
        task = TaskObject.fromCursor(t).getId();
        Cursor ops = db().getOperationsByTaskRowId(task, true);
        // A new cursor sits before its first row, so the first moveToNext lands on the first
        // operation, the loading, and the second on the unloading.
        ops.moveToNext();
        loading = OperationObject.fromCursor(ops).getId();
        ops.moveToNext();
        unloading = OperationObject.fromCursor(ops).getId();
        // what finishing the route sheet offline leaves behind
        db().addRequestLog(loading, Global.SOAPMethod.OperationDone);
        db().addRequestLog(unloading, Global.SOAPMethod.OperationDone);
        db().addRequestLog(task, Global.SOAPMethod.TaskDone);
        // The screen is built only after the three rows exist, so it lists them on opening.
        screen = Robolectric.buildActivity(RequestLogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.rvRequestLog);
        // Robolectric does no layout pass by itself; measuring and laying the list out at 320 by
        // 470 creates the row views that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        return list;
    }

    private String line(int position, int view) {
        return ((TextView) list().getChildAt(position).findViewById(view)).getText().toString();
    }

    /** Long press on a line, then "return in work" from its context menu. */
    private void returnInWork(int position) {
        list().getChildAt(position).performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(1));
    }

    @Test
    public void queuedRequestsAreListedWithTheirSource() {
        // All three queued requests are listed in queue order; an operation's line shows its
        // position, operation type and point with the route sheet number, the task's only its
        // position and number.
        assertEquals(3, list().getChildCount());
        assertEquals("1. Погрузка, Склад, Москва, ул. Складская, 1 (МЛ-000001)", line(0, R.id.tvInfo));
        assertEquals("Завершить операцию", line(0, R.id.tvType));
        assertEquals("3. МЛ-000001", line(2, R.id.tvInfo));
        assertEquals("Завершить задание", line(2, R.id.tvType));
    }

    @Test
    public void reusedLineWhoseTaskIsGoneKeepsItsOwnEntryForTheMenu() {
        // The task row is deleted, so its operations' lines can no longer name their route sheet.
        db().getWritableDatabase().execSQL("DELETE FROM Task WHERE _id = ?", new Object[]{task});
        RecyclerView list = list();
        RequestLogAdapter adapter = (RequestLogAdapter) list.getAdapter();
        // the route sheet's line is reused for the loading, whose task is gone
        RequestLogAdapter.ViewHolder holder = (RequestLogAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(2));
        // The holder of the third line is rebound to the first position, the loading's request.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(context.getString(R.string.requestLogSourceNotFound), holder.tvInfo.getText().toString());
        holder.itemView.performLongClick();
        // The long press picks the request bound last, row id 1, not the one the holder first
        // showed.
        assertEquals(1, adapter.getRequestLogObject().getId());
    }

    @Test
    public void swipeRefreshesAndResetAttemptsStartsOver() throws Exception {
        // Request row 1 gets an error text and 5 attempts.
        db().updateRequestLog(1, "Нет связи", 5);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swpRequestLogCon);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test run the refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("5", line(0, R.id.tvAttempts));
        assertEquals("Нет связи", line(0, R.id.tvError));

        // Resetting sets the attempts back to 0 and says so by toast.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.itemResetAttempts);
        assertEquals(context.getString(R.string.attemptsReset), toast());
        assertEquals("0", line(0, R.id.tvAttempts));
    }

    @Test
    public void returnInWorkKeepsTheOrderOfPairsAndTasks() {
        // The unloading cannot go back to work while the loading's request is still queued.
        returnInWork(1);
        assertEquals(context.getString(R.string.deniedHaveLoadOperationInLog), toast());
        // The task cannot go back while requests for its operations are queued, and neither
        // refusal removed a line.
        returnInWork(2);
        assertEquals(context.getString(R.string.deniedTaskHaveOperationsInLog), toast());
        assertEquals(3, list().getChildCount());

        // The loading goes back to work and leaves the queue, so each later return at position 0
        // takes the next line, first the unloading, then the task.
        returnInWork(0);
        Cursor op = db().getOperationsByRowId(loading);
        op.moveToFirst();
        assertEquals(Global.OperationStatus.InWork, OperationObject.fromCursor(op).getStatus());
        returnInWork(0);
        returnInWork(0);
        // Once all three lines are returned the queue is empty and the task is back in work.
        assertEquals(0, list().getChildCount());
        Cursor t = db().getTaskByRowId(task);
        t.moveToFirst();
        assertEquals(Global.TaskStatus.InWork, TaskObject.fromCursor(t).getStatus());
    }
}
