/*
 * Lists the queued SOAP requests from the request log and reloads them on resume and on swipe. The
 * context action withdraws an entry. For OperationDone it sets the operation back to InWork and
 * deletes the entry, unless the operation is an unloading whose paired loading still has its own
 * done request queued. For TaskDone it sets the task back to InWork, unless that task still has
 * operations in the log. The options menu resets the attempt counters of all entries.
 */
package ru.mivera.lama.TMS.Activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.RequestLogAdapter;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.RequestLogObject;
import ru.mivera.lama.TMS.R;

public class RequestLogActivity extends BaseActivity{
    private RecyclerView rvRequestLog;
    private SwipeRefreshLayout swpRequestLogCon;
    /**
     * Replaced on every reload; it supplies the entry chosen through the context menu.
     */
    RequestLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);

        rvRequestLog = findViewById(R.id.rvRequestLog);
        swpRequestLogCon = findViewById(R.id.swpRequestLogCon);
        swpRequestLogCon.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // The reload runs synchronously, so the spinner can be cleared right after it.
        swpRequestLogCon.setOnRefreshListener(() -> {
            reloadRequestLog();
            swpRequestLogCon.setRefreshing(false);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvRequestLog.setHasFixedSize(true);
        rvRequestLog.setLayoutManager(layoutManager);
        rvRequestLog.setNestedScrollingEnabled(false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        rvRequestLog.addItemDecoration(itemDecoration);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.requestLog));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackAction());
    }

    @Override
    protected void onResume(){
        super.onResume();
        reloadRequestLog();
    }

    @Override
    public void processBarcode(String barcode) { }

    /**
     * A null cursor leaves the previous adapter and list in place.
     */
    public void reloadRequestLog(){
        Cursor cursor = DBHandler.getInstance(getAppContext()).getFullRequestLog();
        if(cursor != null){
            adapter = new RequestLogAdapter(this, cursor);
            rvRequestLog.setAdapter(adapter);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Item id 1 is the only context action handled here.
        if (item.getItemId() == 1) {
            RequestLogObject requestLogObject = adapter.getRequestLogObject();

            // For these entries getRowId is the operation's row id, while getId is the id of the
            // log entry itself.
            if(requestLogObject.getType() == Global.SOAPMethod.OperationDone) {
                Cursor cursorOper = DBHandler.getInstance(RequestLogActivity.this).getOperationsByRowId(requestLogObject.getRowId());
                boolean operFound = cursorOper.moveToNext();
                OperationObject curOperation = operFound ? OperationObject.fromCursor(cursorOper) : null;
                cursorOper.close();
                // If the operation row no longer exists, nothing changes and the entry stays in
                // the log.
                if(operFound){
                    // если разгрузка
                    if(curOperation.getType() == Global.OperationType.Uploading){
                        // проверяем есть ли запись в логе на операцию, которая в паре с текущей, по идентификатору из 1С
                        Cursor cursorOperPair = DBHandler.getInstance(RequestLogActivity.this).getPairOperationByOperationIdAnd1CId(curOperation.getId(), curOperation.getId1C());
                        if(cursorOperPair.moveToNext()){
                            OperationObject pairOperation = OperationObject.fromCursor(cursorOperPair);
                            if (DBHandler.getInstance(RequestLogActivity.this).haveRequestLogBySourceIdAndType(pairOperation.getId(), Global.SOAPMethod.OperationDone)) {
                                // Closed here because the early return skips the close below.
                                cursorOperPair.close();
                                showInfoMessage(getString(R.string.deniedHaveLoadOperationInLog), true);
                                return super.onContextItemSelected(item);
                            }
                        }
                        cursorOperPair.close();
                    }
                    // The false flag, InWork status and empty string undo what the offline
                    // operationDone wrote (true, Done, ""). Only after that is the entry removed.
                    DBHandler.getInstance(RequestLogActivity.this).updateOperation(requestLogObject.getRowId(), null, null, false, Global.OperationStatus.InWork, "");
                    DBHandler.getInstance(RequestLogActivity.this).deleteRequestLogByRowId(requestLogObject.getId());
                }
            }
            else if(requestLogObject.getType() == Global.SOAPMethod.TaskDone) {
                // A task cannot be reverted while any of its operations still has a queued
                // request.
                if (DBHandler.getInstance(this).haveOperationsInLogByTaskRowId(requestLogObject.getRowId())) {
                    showInfoMessage(getString(R.string.deniedTaskHaveOperationsInLog), true);
                    return super.onContextItemSelected(item);
                }
                DBHandler.getInstance(RequestLogActivity.this).setTaskStatus(requestLogObject.getRowId(), Global.TaskStatus.InWork);
                DBHandler.getInstance(RequestLogActivity.this).deleteRequestLogByRowId(requestLogObject.getId());
            }
            // Reached after a withdrawal attempt of either type that did not return early, so the
            // list shows the current log.
            reloadRequestLog();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.request_log_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemResetAttempts) {
            // Applies to every entry; the list is then reloaded so the new counters show.
            DBHandler.getInstance(this).resetAttemptsAllRequestLog();
            showInfoMessage(getString(R.string.attemptsReset), false);
            reloadRequestLog();
        }
        return super.onOptionsItemSelected(item);
    }
}
