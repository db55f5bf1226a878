/*
 * Shows one route-sheet task and its operations. On creation it marks the task InWork in the local
 * database and reads the task row for the toolbar title and date. Each resume or checkbox toggle
 * rebuilds the operation list from the database. The update menu item asks for confirmation,
 * re-fetches the task through SM_GetTask and then reloads the list. The done button warns when
 * unfinished operations remain, then either logs the request locally (offline mode) or sends it
 * through SM_TaskDone, and leaves the screen in both cases.
 */
package ru.mivera.lama.TMS.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.OperationAdapter;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_GetTask;
import ru.mivera.lama.TMS.NetInteraction.SM_TaskDone;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.TaskObject;
import ru.mivera.lama.TMS.R;

public class RouteSheetActivity extends BaseActivity implements View.OnClickListener {
    TextView tvDocDate;
    Button btnDone;
    CheckBox cbShowCompleted;
    RecyclerView rvOperationList;

    Global.TaskType taskType;
    OperationAdapter operAdapter;
    TaskObject curTask;
    /**
     * Local database row id of the task, read from the intent and 0 when the extra is missing. It
     * keys every database query here and is also what SM_TaskDone receives.
     */
    long taskRowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_sheet);

        taskType = (Global.TaskType) getIntent().getSerializableExtra(TASK_TYPE);
        taskRowId = getIntent().getLongExtra(TASK_ROW_ID, 0);

        // Opening the screen is enough to mark the task InWork, and this happens before the row is
        // read back.
        DBHandler.getInstance(getAppContext()).setTaskStatus(taskRowId, Global.TaskStatus.InWork);
        Cursor c = DBHandler.getInstance(getAppContext()).getTaskByRowId(taskRowId);

        // When no row matches, for example with row id 0, an empty TaskObject is used so the later
        // getters still have an object. The cursor is closed on both paths.
        if (c.moveToFirst())
            curTask = TaskObject.fromCursor(c);
        else
            curTask = new TaskObject();
        c.close();

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);
        tvDocDate = findViewById(R.id.tvDocDate);
        cbShowCompleted = findViewById(R.id.cbShowCompleted);
        rvOperationList = findViewById(R.id.rvOperationList);
        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        //Инициализируем операции по задаче
        LinearLayoutManager lManager = new LinearLayoutManager(this);
        rvOperationList.setHasFixedSize(true);
        rvOperationList.setLayoutManager(lManager);
        rvOperationList.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, lManager.getOrientation());
        rvOperationList.addItemDecoration(dividerItemDecoration);

        setSupportActionBar(toolbar);
        // The toolbar title is the task's document number.
        Objects.requireNonNull(getSupportActionBar()).setTitle(curTask.getDocNum());
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackAction());

        tvDocDate.setText(Global.sdfDate224Dot.format(curTask.getDocDate()));
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btnDone)
            askTaskDone();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so it matches the database whenever the screen
        // returns to the foreground, for example after OperationActivity.
        reloadOperationList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_options_menu, menu);
        MenuItem itm = menu.findItem(R.id.itemUpdate);
        // Forces the update item visible, whatever its state in the inflated menu resource.
        itm.setVisible(true);
        return true;
    }

    @Override
    public void processBarcode(String barcode) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.itemUpdate) {
            askGetTask();
        }

        // The update item is not consumed here, so the base class decides the result in every
        // case.
        return super.onOptionsItemSelected(item);
    }

    public void askGetTask() {
        // Only the positive button triggers the fetch; "no" or dismissing the dialog does nothing.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    getTask();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.getRouteSheetMessage));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public void getTask() {
        SM_GetTask gt = new SM_GetTask(this);
        // Both callbacks reload the list, so the screen shows whatever the local database holds
        // after the attempt, whether or not it succeeded.
        gt.setIGetTask(new SOAPInteraction.IGetTask() {
            @Override
            public void onSuccess(String taskDocNum) {
                showInfoMessage(getString(R.string.getRouteSheetSuccess), false);
                reloadOperationList();
            }

            @Override
            public void onFailure(Exception e) {
                showInfoMessage(String.format(getString(R.string.getRouteSheetError), e.getMessage()), true);
                reloadOperationList();
            }
        });
        // The server request uses the task's getId1C value, not the local row id.
        gt.run(this.curTask.getId1C(), true);
    }

    public void askTaskDone() {
        Cursor cursor = DBHandler.getInstance(getAppContext()).getNotDoneOperationsByTaskRowId(taskRowId);
        // On a fresh cursor, moveToNext is true if at least one not-done row exists. So
        // allOperDone is true only when the query returns zero rows.
        boolean allOperDone = !cursor.moveToNext();
        cursor.close();

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    taskDone();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        // Unfinished operations change only the warning text; "yes" runs taskDone either way.
        builder.setMessage((allOperDone ? getString(R.string.routeSheetDoneMessage) : getString(R.string.routeSheetHaveNotDoneOperations)));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public void taskDone() {
        // In offline mode no network call is made: a TaskDone request is logged against the row id
        // and the task is marked Done locally.
        if (Global.getPrefOfflineMode(this)) {
            DBHandler.getInstance(this).addRequestLog(taskRowId, Global.SOAPMethod.TaskDone);
            DBHandler.getInstance(this).setTaskStatus(taskRowId, Global.TaskStatus.Done);
            showInfoMessage(getString(R.string.taskDoneLog), false);
            onBackAction();
        } else {
            SM_TaskDone td = new SM_TaskDone(this);
            // Both callbacks leave the screen, so after a failure the error is shown but the user
            // still returns to the previous screen.
            td.setITaskDone(new SOAPInteraction.ITaskDone() {
                @Override
                public void onSuccess() {
                    showInfoMessage(getString(R.string.taskDoneSuccess), false);
                    onBackAction();
                }

                @Override
                public void onFailure(Exception ex) {
                    showInfoMessage(String.format(getString(R.string.taskDoneError), ex.getMessage()), true);
                    onBackAction();
                }
            });
            td.run(taskRowId, true);
        }
    }

    /**
     * Rebuilds the list with the new checkbox state, because the query reads cbShowCompleted.
     */
    public void onShowCompleteClicked(View view) {
        reloadOperationList();
    }

    public void reloadOperationList() {
        // Each call creates a new adapter over a fresh cursor instead of updating the old one. The
        // checkbox decides whether completed operations are included.
        Cursor c = DBHandler.getInstance(getAppContext()).getOperationsByTaskRowId(taskRowId, cbShowCompleted.isChecked());
        operAdapter = OperationAdapter.getOperationAdapter(this, c);
        rvOperationList.setAdapter(operAdapter);
    }

    @Override
    public void eventAdapterLongClick() {
        // Completed operations cannot be reopened.
        if (operAdapter.getOperation().getCompleted()) {
            showInfoMessage(getString(R.string.errOperationIsDone), true);
            return;
        }

        // This check applies only online and only to Uploading operations. In offline mode they
        // open without checking whether the transport orders at the point are done.
        if (!Global.getPrefOfflineMode(this) &&
                (operAdapter.getOperation().getType() == Global.OperationType.Uploading)) {
            OperationObject operObj = operAdapter.getOperation();
            if (!DBHandler.getInstance(getAppContext()).isTransOrdersByPointAndOperationDone(operObj.getId(), operObj.getId1C(), operObj.getAddress())) {
                showInfoMessage(getString(R.string.errLoadOperationByPointNotDone), true);
                return;
            }
        }

        Intent intent = new Intent(this, OperationActivity.class);
        intent.putExtra(OPERATION_ID, operAdapter.getOperation().getId());
        // NEW_TASK is set on the intent before starting OperationActivity, which receives only the
        // operation id.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
