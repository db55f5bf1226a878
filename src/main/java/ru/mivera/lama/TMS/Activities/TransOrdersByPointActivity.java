/*
 * Tracks the ship places at one point of an operation: it marks them scanned, adds new ones during
 * loading, and closes the point's transport orders. onCreate reads the point and operation from
 * the intent and sets every transport order at the point to InWork, and onResume then fills the
 * list. A scan reaches processBarcode, which tries a group barcode first, then a place already at
 * this point, and asks the server through checkBarcode only for Loading. The server reply or the
 * add dialog leads to postCheckBarcode, which writes the result to the database. Each change ends
 * in reloadShipPlaceList, and once no New place remains the user is offered transOrderDoneAsk.
 */
package ru.mivera.lama.TMS.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.ShipPlaceAdapter;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_CheckBarcode;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.Objects.TransportOrderObject;
import ru.mivera.lama.TMS.R;

/**
 * scanDevice, vgOnline, the intent key constants, showInfoMessage, getParameters and onBackAction
 * are not declared here, so they come from BaseActivity or its ancestors.
 */
public class TransOrdersByPointActivity extends BaseActivity implements View.OnClickListener {

    TextView tvInfo;
    RecyclerView rvShipPlaceList;

    String curPointAddress;
    long operationId;
    String operationId1C;
    /**
     * Sets the scan rules: Loading may add places through the server, while Uploading needs
     * checkLocation for non-admin users and accepts group barcodes for every matching place.
     */
    Global.OperationType operationType;
    boolean mayBeEmpty;
    /**
     * When true, postCheckBarcode always creates a new place, even if the server returned existing
     * places for the barcode.
     */
    boolean isTransit;
    /**
     * Holds the row ids of every transport order at this point. All of them go to InWork on open
     * and to Done on finish, and the first one is sent with the server check and owns any new
     * place.
     */
    ArrayList<Long> transOrderRowIdList = new ArrayList<>();

    Button btnScan,btnDone;

    /**
     * Kept as a field so the server callbacks can dismiss it, and so a second dialog is not opened
     * while one is showing.
     */
    AlertDialog addShipPlaceDialog;
    EditText etShipPlaceBarcode;
    Spinner spShipPlaceType;
    SimpleCursorAdapter shipPlaceTypeAdapter;

    ShipPlaceAdapter shipPlaceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_order_by_point);

        curPointAddress = getIntent().getStringExtra(ADDRESS);
        // Falls back to 0 when the extra is absent.
        operationId = getIntent().getLongExtra(OPERATION_ID, 0);
        operationId1C = getIntent().getStringExtra(OPERATION_ID1C);
        operationType = (Global.OperationType)getIntent().getSerializableExtra(OPERATION_TYPE);

        // These database reads key on operationId and curPointAddress, so the extras must be read
        // before them.
        isTransit = DBHandler.getInstance(getAppContext()).transOrderIsTransit(operationId, curPointAddress);
        mayBeEmpty = DBHandler.getInstance(getAppContext()).transOrderMayBeEmpty(operationId, curPointAddress);
        transOrderRowIdList = DBHandler.getInstance(getAppContext()).getTransOrderRowIdList(operationId, curPointAddress);
        // Opening the point puts each of its transport orders in work before anything is scanned.
        for (long rowId: transOrderRowIdList) {
            DBHandler.getInstance(getAppContext()).setTransportOrderStatus(rowId, Global.TransOrderStatus.InWork);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);
        tvInfo = findViewById(R.id.tvInfo);
        rvShipPlaceList = findViewById(R.id.rvShipPlaceList);
        btnScan = findViewById(R.id.btnScan);
        btnDone = findViewById(R.id.btnDone);
        btnScan.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvShipPlaceList.setHasFixedSize(true);
        rvShipPlaceList.setLayoutManager(llm);
        rvShipPlaceList.setNestedScrollingEnabled(false);//включаем плавную прокрутку

        //разделитель строк в списке
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, llm.getOrientation());
        rvShipPlaceList.addItemDecoration(dividerItemDecoration);

        // Runs before the scanDevice check below.
        getParameters();

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(curPointAddress);//рисуем Тайтл в виде адреса точки
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackAction());

        // The on-screen scan button shows only when scanDevice equals "0"; any other value hides
        // it.
        if (!scanDevice.equals("0")) {
            btnScan.setVisibility(View.GONE);
        } else {
            btnScan.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone) {
            transOrderDoneAsk();
        } else  if (v.getId() == R.id.btnScan) {
            scan();
        }
    }

    public void reloadGUI() {
        String labelText = DBHandler.getInstance(getAppContext()).getShipPlaceQtyByType(operationId, curPointAddress);
        // An empty label hides the view so it takes no space.
        tvInfo.setVisibility(!labelText.equals("") ? View.VISIBLE : View.GONE);
        tvInfo.setText(labelText);
    }

    /**
     * The status column holds an ordinal index into ShipPlaceStatus.values(). The loop stops at
     * the first New place, and with no places at all the flag stays true, so the dialog is shown.
     */
    public void checkAllShipPlacesDone() {
        boolean allShipPlacesDone = true;
        Cursor shipPlaceCursor = DBHandler.getInstance(getAppContext()).getShipPlacesByPointAndOperation(operationId, curPointAddress);
        while (shipPlaceCursor.moveToNext()) {
            if (Global.ShipPlaceStatus.values()[shipPlaceCursor.getInt(shipPlaceCursor.getColumnIndexOrThrow("status"))] == Global.ShipPlaceStatus.New) {
                allShipPlacesDone = false;
                break;
            }
        }
        shipPlaceCursor.close();
        if (allShipPlacesDone) {
            // transOrderDoneAsk finishes the point itself (message and leaving the screen), or asks
            // first and then finishes it.
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    transOrderDoneAsk();
                }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.attention));
            alert.setMessage(getString(R.string.allShipPlaceDoneMessage));
            alert.setPositiveButton(R.string.yes, listener);
            alert.setNegativeButton(R.string.no, listener);
            alert.show();
        }
    }

    @Override
    public void processBarcode(String barcode) {
        boolean needToCheckBarcode = true;

        // For Uploading, non-admin users are refused before any lookup whenever checkLocation
        // returns false.
        if (operationType == Global.OperationType.Uploading && Global.getPreferenceAuthUserRole(this) != Global.UserRole.Admin && !checkLocation()) {
            showInfoMessage(getAppContext().getString(R.string.notInUnloadingPoint), true);
            return;
        } else if (processGroupBarcode(barcode)) {
            return;
        }

        Cursor shipPlaceCursor = DBHandler.getInstance(getAppContext()).getShipPlaceByPointAndOperation(operationId, curPointAddress, barcode);

        // A place found at this point never goes to the server: New becomes Done, Done shows a
        // message, and other statuses only reload the list.
        if (shipPlaceCursor.moveToNext()) {
            needToCheckBarcode = false;
            ShipPlaceObject shipPlaceObject = ShipPlaceObject.fromCursor(shipPlaceCursor);

            if (shipPlaceObject.getStatus() == Global.ShipPlaceStatus.New) {
                shipPlaceDone(shipPlaceObject.getId(), true);
            } else if (shipPlaceObject.getStatus() == Global.ShipPlaceStatus.Done) {
                shipPlaceCursor.close();
                showInfoMessage(getString(R.string.scanShipPlaceAlreadyScan), true);
                return;
            }

            reloadShipPlaceList();
        }
        shipPlaceCursor.close();

        if  (!needToCheckBarcode) {
            return;
        }

        // A barcode unknown at this point goes to the server only in Loading; other operation
        // types reject it.
        if (operationType == Global.OperationType.Loading) {
            checkBarcode(barcode, false);
        } else {
            showInfoMessage(getString(R.string.newShipPlaceInUploadingNotAllow), true);
        }
    }

    /**
     * Returns true on any match so callers stop. In Loading the first match shows a message and
     * stops. In Uploading every place carrying that group barcode is marked Done without a
     * per-place check, and the all-done check then runs once after the loop.
     */
    public boolean processGroupBarcode(String barcode) {
        boolean result = false;

        Cursor shipPlaceCursor = DBHandler.getInstance(getAppContext()).getShipPlacesByPointAndOperation(operationId, curPointAddress);
        while (shipPlaceCursor.moveToNext()) {
            ShipPlaceObject shipPlaceObject = ShipPlaceObject.fromCursor(shipPlaceCursor);
            if (shipPlaceObject.getGroupBarcode().equals(barcode)) {
                result = true;

                if (operationType == Global.OperationType.Loading) {
                    showInfoMessage(getString(R.string.groupShipPlaceAlreadyScan), true);
                    break;
                } else if (operationType == Global.OperationType.Uploading) {
                    shipPlaceDone(shipPlaceObject.getId(), false);
                }
            }
        }
        shipPlaceCursor.close();

        if (result) {
            checkAllShipPlacesDone();
            reloadShipPlaceList();
        }

        return result;
    }

    /**
     * Batch callers pass false, so the all-done dialog is not raised once per place.
     */
    public void shipPlaceDone(long shipPlaceRowId, boolean needToCheckAllDone) {
        DBHandler.getInstance(getAppContext()).setShipPlaceStatus(shipPlaceRowId, Global.ShipPlaceStatus.Done);

        if (needToCheckAllDone) {
            checkAllShipPlacesDone();
        }
    }

    public void checkBarcode(String shipPlaceBarcode, boolean _needMessage) {
        // The reply's type is resolved through the local ShipPlace dictionary, so the request is
        // not sent while it is empty.
        if (DBHandler.getInstance(getAppContext()).isDictionaryEmpty(Global.DictType.ShipPlace)) {
            showInfoMessage(getString(R.string.shipPlaceTypeDictIsEmptyAdd), true);
            return;
        }

        SM_CheckBarcode checkBarcodeRequest = new SM_CheckBarcode(this);

        SOAPInteraction.ICheckBarcode checkBarcodeListener = new SOAPInteraction.ICheckBarcode() {
            @Override
            public void onSuccess(String barcode, String dictionary1C, ArrayList<ShipPlaceObject> shipPlaceObjectArrayList) {
                if (dictionary1C != null) {
                    Cursor dictCursor = DBHandler.getInstance(getAppContext()).getDictBy1CIdAndType(dictionary1C, Global.DictType.ShipPlace.name());
                    // A type id1C missing from the local dictionary gives row id 0, and
                    // postCheckBarcode then rejects it with the type-empty message.
                    long dictionaryRowId = dictCursor.moveToNext() ? dictCursor.getLong(dictCursor.getColumnIndexOrThrow("_id")) : 0;
                    dictCursor.close();
                    postCheckBarcode(barcode, dictionaryRowId, shipPlaceObjectArrayList);
                } else { //если сервак возвратит пустой тип, надо вывезти диалоговое окно, чтобы пользоватль сам указал какой тип
                    // An open dialog is dismissed first because showAddShipPlaceDialog returns
                    // early while one is showing. It reopens with needCheckBarcode false, so the
                    // spinner choice goes straight to postCheckBarcode.
                    if (addShipPlaceDialog != null && addShipPlaceDialog.isShowing()) {
                        addShipPlaceDialog.dismiss();
                        if (_needMessage) {
                            showInfoMessage(getString(R.string.shipPlaceTypeEmpty), true);
                        }
                    }
                    showAddShipPlaceDialog(barcode, false);
                }
            }
            @Override
            public void onFailure(Exception e) {
                if (addShipPlaceDialog != null && addShipPlaceDialog.isShowing()) {
                    addShipPlaceDialog.dismiss();
                }
                showInfoMessage(e.getMessage(), true);
            }
        };
        checkBarcodeRequest.setICheckBarcode(checkBarcodeListener);
        // The check is sent with the first transport order's row id.
        checkBarcodeRequest.run(shipPlaceBarcode, transOrderRowIdList.get(0));
    }

    public boolean checkLocation() {
        Cursor cursor = DBHandler.getInstance(getAppContext()).getPairOperationByOperationIdAnd1CId(operationId, operationId1C);
        cursor.moveToNext();
        OperationObject operationObject = OperationObject.fromCursor(cursor);
        cursor.close();
        // Returns true only when the actual end time plus five minutes (300000 ms) is earlier than
        // now. For example, an end at 10:00:00 and a current time of 10:04 gives 10:05 > 10:04,
        // which returns false, and an Uploading scan is refused.
        return operationObject.getEndDTFact().getTime() + (5 * 60 * 1000) < (new Date()).getTime();
    }

    public void showAddShipPlaceDialog(String barcode, boolean needCheckBarcode) {
        if (addShipPlaceDialog != null && addShipPlaceDialog.isShowing()) {
            return;
        }
        if (DBHandler.getInstance(getAppContext()).isDictionaryEmpty(Global.DictType.ShipPlace)) {
            showInfoMessage(getString(R.string.shipPlaceTypeDictIsEmptyAdd), true);
            return;
        }
        //проверяем есть ли ГМ в других текущих ТЗ на данной операции, если да, то выводим предупреждение о добавлени ГМ в ТЗ, который ранее не был загружен
        Cursor shipPlaceCursor = DBHandler.getInstance(getAppContext()).getShipPlaceByBarcodeAndOperationType(barcode, operationType);
        // A barcode found in another current transport order of this operation type gets a message
        // naming its document number and address, and no dialog opens.
        if (shipPlaceCursor.moveToNext()) {
            String docNum = shipPlaceCursor.getString(shipPlaceCursor.getColumnIndexOrThrow("docNum"));
            String address = shipPlaceCursor.getString(shipPlaceCursor.getColumnIndexOrThrow("address"));
            shipPlaceCursor.close();
            showInfoMessage(String.format(this.getString(R.string.shipPlaceFoundInOtherTransOrder), docNum, address), true);
            return;
        }
        shipPlaceCursor.close();
        // создаем билдер
        AlertDialog.Builder dialog = new AlertDialog.Builder(TransOrdersByPointActivity.this)
                .setPositiveButton(getString(R.string.add), null)
                .setNegativeButton(getString(R.string.cancel), null);
        dialog.setTitle(getString(R.string.newShipPlace));
        View dialogLayout = getLayoutInflater().inflate(R.layout.alert_new_ship_place, null);
        dialog.setView(dialogLayout);
        etShipPlaceBarcode = dialogLayout.findViewById(R.id.etBarcode);
        spShipPlaceType = dialogLayout.findViewById(R.id.spType);
        // The field is editable only when no barcode is passed (the menu path); a scanned or
        // server-returned barcode is locked.
        etShipPlaceBarcode.setEnabled(barcode.isEmpty());
        etShipPlaceBarcode.setText(barcode);
        // Must run after spShipPlaceType is found, because it sets the adapter on that spinner.
        reloadItemIdSpinner();

        addShipPlaceDialog = dialog.create();
        addShipPlaceDialog.setOnShowListener(shownDialog -> {
            Button b = addShipPlaceDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                // The click repeats processBarcode's order: group barcode, then a place at this
                // point, and only then a new place.
                if (processGroupBarcode(etShipPlaceBarcode.getText().toString())) {
                    return;
                }
                Cursor pointShipPlaceCursor = DBHandler.getInstance(getAppContext()).getShipPlaceByPointAndOperation(operationId, curPointAddress, etShipPlaceBarcode.getText().toString());
                if (pointShipPlaceCursor.moveToNext()) {
                    ShipPlaceObject shipPlaceObject = ShipPlaceObject.fromCursor(pointShipPlaceCursor);

                    pointShipPlaceCursor.close();
                    if (shipPlaceObject.getStatus() == Global.ShipPlaceStatus.Done) {
                        showInfoMessage(getString(R.string.scanShipPlaceAlreadyScan), true);
                        addShipPlaceDialog.dismiss();
                        return;
                    }
                    // a New place already at this point is marked as scanned, as a scan of it
                    // would do, and no new place is made
                    addShipPlaceDialog.dismiss();
                    shipPlaceDone(shipPlaceObject.getId(), true);
                    reloadShipPlaceList();
                    return;
                }
                pointShipPlaceCursor.close();

                // needCheckBarcode is false when the server already returned an empty type, so the
                // spinner decides. Id 0 is the placeholder row and counts as no type.
                if (!needCheckBarcode) {
                    long typeId = spShipPlaceType.getSelectedItemId();
                    if (typeId != 0) {
                        postCheckBarcode(etShipPlaceBarcode.getText().toString(), typeId, new ArrayList<>());
                    } else {
                        showInfoMessage(getString(R.string.shipPlaceTypeEmpty), true);
                    }
                } else {
                    // A barcode typed from the menu goes to the server, with the message flag on.
                    checkBarcode(etShipPlaceBarcode.getText().toString(), true);
                }
            });
        });
        addShipPlaceDialog.show();
    }

    public void postCheckBarcode(String barcode, long dictionaryRowId, ArrayList<ShipPlaceObject> shipPlaceObjectArrayList) {

        // Errors are gathered and joined by newlines. An empty barcode with type row id 0 gives
        // two lines in one message, and nothing is written.
        String errorString = "";
        if (barcode.equals("")) {
            errorString += errorString.equals("") ? "" : "\n";
            errorString += getString(R.string.shipPlaceBarcodeEmpty);
        }
        if (dictionaryRowId == 0) {
            errorString += errorString.equals("") ? "" : "\n";
            errorString += getString(R.string.shipPlaceTypeEmpty);
        }
        if (!errorString.equals("")) {
            showInfoMessage(errorString, true);
            return;
        }

        // A new place is made when the point is transit or the server returned no places;
        // otherwise the returned places are treated as the contents of a group.
        if (isTransit || shipPlaceObjectArrayList.size() == 0) {

            // Turns the type's local row id into the 1C id stored on the place.
            Cursor cursor = DBHandler.getInstance(getAppContext()).getDictionaryByRowId(dictionaryRowId);
            cursor.moveToNext();
            String typeId1C = cursor.getString(cursor.getColumnIndexOrThrow("id1C"));
            cursor.close();

            //получаем инфу по ТЗ, т.к. несколько ТЗ могут быть объединены в ГМ, принендлежность к какому ТЗ не важна, по этому берем id первого попавшегося ТЗ
            Cursor transOrderCursor = DBHandler.getInstance(getAppContext()).getTransportOrderByRowId(transOrderRowIdList.get(0));
            transOrderCursor.moveToNext();
            TransportOrderObject transOrderObject = TransportOrderObject.fromCursor(transOrderCursor);
            transOrderCursor.close();

            // добавляем новое ГМ
            ShipPlaceObject shipPlaceObject = new ShipPlaceObject();
            shipPlaceObject.setTaskId(transOrderObject.getTaskRowId());
            shipPlaceObject.setTransOrderId(transOrderObject.getId());
            shipPlaceObject.setBarcode(barcode);
            shipPlaceObject.setDictId1C(typeId1C);
            DBHandler.getInstance(getAppContext()).addShipPlaceInBothOperations(shipPlaceObject, transOrderObject.getId1C());
        } else {
            // Each returned place found at this point gets the scanned barcode as its group
            // barcode, using the id1C of its own transport order, and is marked Done. Returned
            // places not at this point are skipped.
            for (ShipPlaceObject shipPlaceObject : shipPlaceObjectArrayList) {
                Cursor shipPlaceCursor = DBHandler.getInstance(getAppContext()).getShipPlaceByPointAndOperation(operationId, curPointAddress, shipPlaceObject.getBarcode());
                if (shipPlaceCursor.moveToNext()) {
                    ShipPlaceObject pointShipPlaceObject = ShipPlaceObject.fromCursor(shipPlaceCursor);
                    //ищем первый позаимствованный ТЗ и из него берем id1C, чтобы добавить ШП в оба ТЗ
                    Cursor transCursor = DBHandler.getInstance(getAppContext()).getTransportOrderByRowId(pointShipPlaceObject.getTransOrderId());
                    if (transCursor.moveToNext()) {
                        String transOrderId1C = transCursor.getString(transCursor.getColumnIndexOrThrow("id1C"));
                        DBHandler.getInstance(getAppContext()).addGroupBarcodeToSPInBothOper(pointShipPlaceObject.getBarcode(), transOrderId1C, barcode);
                        shipPlaceDone(pointShipPlaceObject.getId(), true);
                    }
                    transCursor.close();
                }
                shipPlaceCursor.close();
            }
        }

        // The dialog closes only after a successful write; validation errors return earlier and
        // leave it open.
        if (addShipPlaceDialog != null && addShipPlaceDialog.isShowing()) {
            addShipPlaceDialog.dismiss();
        }

        reloadShipPlaceList();
    }

    public void reloadItemIdSpinner() {
        Cursor shipPlaceTypeCursor = DBHandler.getInstance(getAppContext()).getDictionaryByTypeForSpinner(Global.DictType.ShipPlace);
        // A placeholder row with _id 0 is put ahead of the dictionary rows. Choosing it makes
        // getSelectedItemId return 0, which the add dialog treats as no type. The "_id" column is
        // what CursorAdapter requires.
        MatrixCursor emptyItemCursor = new MatrixCursor(new String[] {"_id", "name"});
        emptyItemCursor.addRow(new String[] {"0","Не выбран"});
        Cursor[] cursors = {emptyItemCursor, shipPlaceTypeCursor};
        MergeCursor mergeCursor = new MergeCursor(cursors);
        emptyItemCursor.close();

        if (mergeCursor.getCount() > 0) {
            String[] adapterCols = new String[] {"name"};
            int[] adapterRowViews = new int[] {android.R.id.text1};
            shipPlaceTypeAdapter = new SimpleCursorAdapter(getAppContext(), R.layout.spinner_item, mergeCursor, adapterCols, adapterRowViews, 0);
            shipPlaceTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spShipPlaceType.setAdapter(shipPlaceTypeAdapter);
        }
    }

    public void reloadShipPlaceList() {
        Cursor cursor = DBHandler.getInstance(getAppContext()).getShipPlacesByPointAndOperation(operationId, curPointAddress);
        // Each reload builds a new adapter on a fresh cursor instead of updating the old one, then
        // refreshes the per-type label.
        shipPlaceAdapter = ShipPlaceAdapter.getShipPlaceAdapter(this, cursor);
        rvShipPlaceList.setAdapter(shipPlaceAdapter);

        reloadGUI();
    }

    public void transOrderDoneAsk() {
        // Any row here means the point still has places not done for the task, so the user must
        // confirm; otherwise the point finishes at once.
        Cursor cursor = DBHandler.getInstance(getAppContext()).getNotTaskDoneShipPlacesByPoint(operationId, curPointAddress);
        if (cursor.moveToNext()) {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    transOrderDone();
                }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.attention));
            alert.setMessage(getString(R.string.pointHaveNotAddedLines));
            alert.setPositiveButton(R.string.yes, listener);
            alert.setNegativeButton(R.string.no, listener);
            alert.show();
        } else {
            transOrderDone();
        }
    }

    public void transOrderDone() {
        // Every transport order at the point becomes Done before the screen closes.
        for (long transOrderRowId : transOrderRowIdList) {
            DBHandler.getInstance(getAppContext()).setTransportOrderStatus(transOrderRowId, Global.TransOrderStatus.Done);
        }
        showInfoMessage(getAppContext().getString(R.string.isDone), false);
        onBackAction();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate does not fill the list, so this gives the first fill and also refreshes it on
        // return to the screen.
        reloadShipPlaceList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_options_menu, menu);

        MenuItem miAddShipPlace = menu.findItem(R.id.itemAddShipPlace);
        // Adding places by hand is offered only for Loading.
        miAddShipPlace.setVisible(operationType == Global.OperationType.Loading);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.itemAddShipPlace) {
            // An empty barcode makes the field editable, and needCheckBarcode true lets the server
            // decide the type.
            showAddShipPlaceDialog("", true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) { //если нажали в контекстном меню пункт "Отметить выполненной" или "Отметить невыполненной"
            // New becomes Done. Done becomes New, except for a place added by hand during Loading,
            // which is deleted instead. Other statuses only reload the list.
            ShipPlaceObject shipPlaceObject = shipPlaceAdapter.getShipPlaceObject();
            if (shipPlaceObject.getStatus() == Global.ShipPlaceStatus.New) {
                shipPlaceDone(shipPlaceObject.getId(), true);
            } else if (shipPlaceObject.getStatus() == Global.ShipPlaceStatus.Done) {
                if (shipPlaceObject.getIsAdded() && operationType == Global.OperationType.Loading) {
                    DBHandler.getInstance(getAppContext()).deleteShipPlaceInBothOperations(shipPlaceObject.getTransOrderId(), shipPlaceObject.getBarcode());
                } else {
                    DBHandler.getInstance(getAppContext()).setShipPlaceStatus(shipPlaceObject.getId(), Global.ShipPlaceStatus.New);
                }
            }

            reloadShipPlaceList();
        }

        return super.onContextItemSelected(item);
    }


}
