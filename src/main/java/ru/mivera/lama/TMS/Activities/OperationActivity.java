/*
 * Shows one operation, loaded from the local database by the row id passed in the intent, and
 * lists its transport orders. On first open it moves a New operation to InWork and stamps the
 * actual start time. The done button, or onResume finding no undone orders, opens a confirmation
 * dialog. Confirming stamps the actual end time, writes an action log entry, and completes the
 * operation: offline by queuing a request log entry, online through a SOAP call. Outside offline
 * mode the operation is also refreshed from the server on create and from the menu, and each
 * refresh rebuilds the order list.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.TransportOrderAdapter;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Log;
import ru.mivera.lama.TMS.NetInteraction.SM_GetOperation;
import ru.mivera.lama.TMS.NetInteraction.SM_OperationDone;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.R;

public class OperationActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Loaded in onCreate; when no row matches it is a fresh OperationObject. Its id, task row id
     * and id1C feed every later query and request.
     */
    OperationObject curOperation;
    String docNum;
    /**
     * Read from the OPERATION_ID extra, and 0 when the extra is absent; the database updates in
     * this screen are keyed by it.
     */
    long operationRowId;

    Button btnDone;
    TextView tvAddress, tvOperationTime;
    RecyclerView rvTransportOrderList;

    TransportOrderAdapter transportOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        operationRowId = getIntent().getLongExtra(OPERATION_ID, 0);

        Cursor cursorOper = DBHandler.getInstance(getAppContext()).getOperationsByRowId(operationRowId);
        // An empty cursor gives a default object rather than null, so the code below never has to
        // null-check curOperation.
        curOperation = cursorOper.moveToFirst() ? OperationObject.fromCursor(cursorOper) : new OperationObject();
        cursorOper.close();

        // The task's docNum is kept only for the action log entry written on "done"; with no task
        // row it stays empty.
        Cursor cursorTask = DBHandler.getInstance(this).getTaskByRowId(curOperation.getTaskRowId());
        docNum = cursorTask.moveToNext() ? cursorTask.getString(cursorTask.getColumnIndexOrThrow("docNum")) : "";
        cursorTask.close();

        // Both the database row and the in-memory copy are updated, so later reads of curOperation
        // see InWork without reloading.
        if(curOperation.getStatus() == Global.OperationStatus.New){
            // Only the status argument is non-null in this call.
            DBHandler.getInstance(getAppContext()).updateOperation(operationRowId, null, null, null, Global.OperationStatus.InWork, null);
            curOperation.setStatus(Global.OperationStatus.InWork);
        }

        // The start is stamped only while it still equals the Global.dateNull sentinel, so
        // reopening the screen keeps the first start time.
        if(curOperation.getStartDTFact().getTime() == Global.dateNull.getTime()){
            DBHandler.getInstance(getAppContext()).updateOperation(operationRowId, new Date(), null, null, null, null);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);
        btnDone = findViewById(R.id.btnDone);
        tvAddress = findViewById(R.id.tvInfo);
        tvOperationTime = findViewById(R.id.tvOperationTime);

        rvTransportOrderList = findViewById(R.id.rvTransportOrderList);

        btnDone.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvTransportOrderList.setHasFixedSize(true);
        rvTransportOrderList.setLayoutManager(layoutManager);
        rvTransportOrderList.setNestedScrollingEnabled(false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        rvTransportOrderList.addItemDecoration(itemDecoration);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(Global.getOperationTypeRusName(curOperation.getType()));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackAction());

        tvAddress.setText(curOperation.getAddress());
        // The shown duration is planned end minus planned start, formatted through sdfTime22Colon;
        // it is not the actual elapsed time.
        tvOperationTime.setText(Global.sdfTime22Colon.format(Global.dateSubtracting(curOperation.getEndDTPlan(), curOperation.getStartDTPlan())));
        // Loading gets the "loaded" label; every other operation type gets "uploaded".
        btnDone.setText(getString(curOperation.getType() == Global.OperationType.Loading ? R.string.loaded : R.string.uploaded));

        // needToast is false here, so a successful refresh shows nothing, while a failure still
        // shows its error message.
        if(!Global.getPrefOfflineMode(this))
            getOperation(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnDone:{
                // needCheck is true, so the dialog warns when some transport orders are still not
                // done.
                askOperationDone(true);
                break;
            }
        }
    }

    /**
     * Builds a new adapter from the database on every call, keyed by the operation id rather than
     * the row id. Called from onResume and from both getOperation callbacks.
     */
    public void reloadTransportOrderList(){
        transportOrderAdapter = TransportOrderAdapter.getTransportOrderAdapter(this, DBHandler.getInstance(getAppContext()).getTransOrdersByPointAndOperationWithCurQty(curOperation.getId()));
        rvTransportOrderList.setAdapter(transportOrderAdapter);
    }
    @Override
    protected void onResume(){
        super.onResume();
        reloadTransportOrderList();
        // Runs on every resume, including the first. Once no undone order remains, the user is
        // prompted to finish without the extra check, so the standard message is shown.
        if(DBHandler.getInstance(getAppContext()).getListNotDoneTransOrdersByOperationRowId(operationRowId).isEmpty())
            askOperationDone(false);
    }

    @Override
    public void processBarcode(String barcode) { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.task_options_menu, menu);
        // The menu resource is shared, and the update item is switched on explicitly for this
        // screen.
        menu.findItem(R.id.itemUpdate).setVisible(true);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item){
        if(item.getItemId() == R.id.itemUpdate){
            askGetOperation();
        }
        // The superclass still gets the event, so items other than update are handled there.
        return super.onOptionsItemSelected(item);
    }

    /**
     * needCheck only chooses the dialog text. In both cases "yes" completes the operation.
     */
    public void askOperationDone(final boolean needCheck){
        boolean notAllEnded = false;

        if(needCheck){
            Cursor cursor = DBHandler.getInstance(getAppContext()).getNotDoneTransOrdersByOperationRowId(operationRowId);
            // One row is enough to know that some order is unfinished.
            if(cursor.moveToNext())
                notAllEnded = true;
            cursor.close();
        }

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:{
                    // The end time is written before operationDone runs, so it is recorded in both
                    // the offline and the online branch.
                    DBHandler.getInstance(getAppContext()).updateOperation(operationRowId, null, new Date(), null, null, null);
                    Log.addActionLog(this, getString(R.string.LogOperDoneClick), docNum, curOperation);
                    operationDone();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(notAllEnded ? R.string.notAllOperationDoneMessage : R.string.operationDoneMessage));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Offline, it queues an OperationDone request, marks the row Done and leaves. Online, it calls
     * SM_OperationDone and leaves the screen on success and on failure alike, so the user always
     * returns to the previous screen.
     */
    public void operationDone() {
        if(Global.getPrefOfflineMode(this)){
            // добавляем запрос в лог-запросов
            DBHandler.getInstance(this).addRequestLog(curOperation.getId(), Global.SOAPMethod.OperationDone);
            // The row id passed here is curOperation.getId(), not operationRowId; the true flag
            // and the Done status are what RequestLogActivity reverts when the queued request is
            // withdrawn.
            DBHandler.getInstance(this).updateOperation(curOperation.getId(), null, null, true, Global.OperationStatus.Done, "");
            showInfoMessage(getString(R.string.operationDoneLog), false);
            onBackAction();
        } else {
            SM_OperationDone operationDoneRequest = new SM_OperationDone(this);
            operationDoneRequest.setIOperationDone(new SOAPInteraction.IOperationDone() {
                @Override
                public void onSuccess() {
                    showInfoMessage(getString(R.string.operationDoneSuccess), false);
                    onBackAction();
                }

                @Override
                public void onFailure(Exception ex) {
                    // The message is flagged as an error, yet the screen is still closed.
                    showInfoMessage(getString(R.string.operationDoneError), true);
                    onBackAction();
                }
            });
            operationDoneRequest.run(curOperation.getId(), true);
        }
    }

    /**
     * Asks for confirmation before a manual refresh; "no" does nothing.
     */
    public void askGetOperation(){
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:{
                    getOperation(true);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.getOperationMessage));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * needToast controls only the success message. The order list is reloaded after both success
     * and failure.
     */
    public void getOperation(final boolean needToast){
        SM_GetOperation getOperationRequest = new SM_GetOperation(this);
        getOperationRequest.setIGetOperation(new SOAPInteraction.IGetOperation() {
                    @Override
                    public void onSuccess() {
                        if(needToast) showInfoMessage(getString(R.string.getOperationSuccess), false);
                        reloadTransportOrderList();
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // The exception message is put into the error text, so a failed call tells
                        // the user why.
                        showInfoMessage(String.format(getString(R.string.getOperationError), ex.getMessage()), true);
                        reloadTransportOrderList();
                    }
                });
        // The request is identified by the task row id and the operation's id1C.
        getOperationRequest.run(curOperation.getTaskRowId(), curOperation.getId1C());
    }

    @Override
    public void eventAdapterClick() {
        Intent intent = new Intent(OperationActivity.this, TransOrdersByPointActivity.class);
        intent.putExtra(ADDRESS, transportOrderAdapter.getTransportOrderObject().getAddress());
        intent.putExtra(OPERATION_ID, operationRowId);
        intent.putExtra(OPERATION_TYPE, curOperation.getType());
        intent.putExtra(OPERATION_ID1C, curOperation.getId1C());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
