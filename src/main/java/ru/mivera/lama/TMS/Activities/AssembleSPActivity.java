/*
 * Builds one new shipping place out of several scanned ones. A scan made while no dialog is open
 * is first checked against the local list, then on the server through SM_CheckShipPlace, and a
 * place that is found joins oldShipPlaceList, which reloadAdapter dedupes and shows. The assemble
 * button opens a dialog that needs at least two components and a non-empty ship-place dictionary;
 * while it is showing, taskDoneRequest sends scans into its barcode field instead. Confirming
 * checks the barcode and the chosen type, looks up the type's id1C and sends everything through
 * SM_AssembleOrder.
 */
package ru.mivera.lama.TMS.Activities;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.ShipPlaceArrayAdapter;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_AssembleOrder;
import ru.mivera.lama.TMS.NetInteraction.SM_CheckShipPlace;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.R;

/**
 * The component list is held only in memory; long-pressing a row offers to remove that single
 * entry.
 */
public class AssembleSPActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the one context-menu item, matched again in onContextItemSelected.
     */
    private static final int CM_DELLINE = 1;

    private ListView lvOldShipPlaceList;
    /**
     * Components scanned so far; reloadAdapter swaps in a new list on every call, so an old
     * reference to it goes stale.
     */
    ArrayList<ShipPlaceObject> oldShipPlaceList = new ArrayList<>();
    /**
     * Both views belong to the dialog's layout and are taken afresh each time showTaskDoneDialog
     * builds it, so they are null until the dialog has been opened once.
     */
    private Spinner spShipPlaceType;
    private EditText etNewBarcode;

    SimpleCursorAdapter shipPlaceTypeAdapter;

    /**
     * True only while the assemble dialog is showing; processBarcode reads it to decide where a
     * scan goes.
     */
    boolean taskDoneRequest = false;
    Global.TaskType taskType;
    AlertDialog taskDoneDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assemble_sp);

        // Task type comes from the intent and is used here only for the toolbar title.
        taskType = (Global.TaskType)getIntent().getSerializableExtra(TASK_TYPE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);

        lvOldShipPlaceList = findViewById(R.id.lvOldShipPlaceList);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(Global.getTaskTypeRusName(taskType));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnAssemble).setOnClickListener(this);

        lvOldShipPlaceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(lvOldShipPlaceList);

        toolbar.setNavigationOnClickListener(v -> onBackAction());

        // The first call shows the still empty list.
        reloadAdapter();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAssemble) showTaskDoneDialog();
    }

    /**
     * Fills the type spinner from the ship-place dictionary, behind a placeholder row whose _id is
     * 0, so that "nothing chosen" can be told by the id. It must run after spShipPlaceType has
     * been taken from the dialog's layout.
     */
    public void reloadItemIdSpinner() {
        DBHandler dbHandler = DBHandler.getInstance(getAppContext());
        Cursor currentCursor = dbHandler.getDictionaryByTypeForSpinner(Global.DictType.ShipPlace);
        // Заполнение адаптера для спиннера
        MatrixCursor spinnerMatrixCursor = new MatrixCursor(new String[] {"_id", "name"});
        spinnerMatrixCursor.addRow(new String[] {"0", "Не выбран"});
        Cursor newCursor = new MergeCursor(new Cursor[] {spinnerMatrixCursor, currentCursor});
        spinnerMatrixCursor.close();

        if(newCursor.getCount() > 0) {
            String[] from = new String[] {"name"};
            int[] to = new int[] {android.R.id.text1};

            shipPlaceTypeAdapter = new SimpleCursorAdapter(getAppContext(), R.layout.spinner_item, newCursor, from, to, 0);
            shipPlaceTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spShipPlaceType.setAdapter(shipPlaceTypeAdapter);
        }
    }

    public void showTaskDoneDialog() {

        // A second tap while the dialog is up does nothing, so only one dialog and one set of its
        // views exist at a time.
        if (taskDoneDialog != null && taskDoneDialog.isShowing()) return;

        // At least two components are required; with one or none the user is asked to scan first.
        if(oldShipPlaceList == null || oldShipPlaceList.size() <= 1) {
            showInfoMessage(getString(R.string.scanSPForAssambleFirst), true);
            return;
        }

        DBHandler dbHandler = DBHandler.getInstance(getAppContext());
        // With no dictionary entries no type could be chosen, so the dialog is not opened.
        if(dbHandler.isDictionaryEmpty(Global.DictType.ShipPlace)){
            showInfoMessage(getString(R.string.shipPlaceTypeDictIsEmptyAssemble), true);
            return;
        }

        // Both buttons start with no listener; Cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.assemble), null)
                .setNegativeButton(getString(R.string.cancel), null);

        builder.setTitle(getString(R.string.newShipPlace));

        View alertDialogView = getLayoutInflater().inflate(R.layout.alert_new_ship_place, null);
        builder.setView(alertDialogView);

        etNewBarcode = alertDialogView.findViewById(R.id.etBarcode);
        spShipPlaceType = alertDialogView.findViewById(R.id.spType);

        // The field is disabled so the barcode can only arrive from a scan, through
        // processBarcode.
        etNewBarcode.setEnabled(false);
        etNewBarcode.setHint(getString(R.string.scan));
        etNewBarcode.setHintTextColor(getResources().getColor(R.color.colorAccent));
        etNewBarcode.setTextColor(getResources().getColor(R.color.colorBlack));
        etNewBarcode.setTypeface(Typeface.DEFAULT_BOLD);

        reloadItemIdSpinner();

        taskDoneDialog = builder.create();

        // The positive button's handler is set only once the dialog is shown, replacing the click
        // handling AlertDialog installs, so a failed check leaves the dialog open instead of
        // closing it.
        taskDoneDialog.setOnShowListener(dialog -> {
            Button positiveButton = taskDoneDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {

                String errors = "";
                // The spinner returns the cursor _id of the chosen row, so the placeholder gives 0
                // and a dictionary row with _id 5 gives 5, which is looked up below.
                long selectedType = spShipPlaceType.getSelectedItemId();

                // The new place may not reuse a component's barcode; the comparison is exact and
                // case-sensitive, and the loop stops at the first match so the message is added
                // once.
                for (ShipPlaceObject sp : oldShipPlaceList) {
                    if (sp.getBarcode().equals(etNewBarcode.getText().toString())) {
                        errors += getString(R.string.shipPlaceListContainsGroupSP);
                        break;
                    }
                }

                if(etNewBarcode.getText().toString().equals("")) errors += getString(R.string.shipPlaceBarcodeEmpty);
                // Messages are collected so that one message reports every problem; a newline goes
                // before the type message only when something comes before it.
                if(selectedType == 0) errors += (errors.equals("") ? "" : "\n") + getString(R.string.shipPlaceTypeEmpty);
                if(!errors.equals("")) {
                    showInfoMessage(errors, true);
                    return;
                }

                // The spinner's row id is turned back into its dictionary record to get the id1C
                // passed on to assembleOrder.
                Cursor dictionaryCursor = DBHandler.getInstance(getAppContext()).getDictionaryByRowId(selectedType);
                // On a fresh cursor, moveToNext moves to its first row.
                dictionaryCursor.moveToNext();

                String newShipPlaceTypeId1C = dictionaryCursor.getString(dictionaryCursor.getColumnIndexOrThrow("id1C"));
                dictionaryCursor.close();
                assembleOrder(oldShipPlaceList, etNewBarcode.getText().toString(), newShipPlaceTypeId1C);

                // The dialog closes as soon as the request is started, and its dismiss listener
                // then clears taskDoneRequest.
                taskDoneDialog.dismiss();
            });
        });

        // Clearing the flag sends later scans back to the component list; the type list's cursor
        // is closed with the dialog.
        taskDoneDialog.setOnDismissListener(dialog -> {
            taskDoneRequest = false;
            shipPlaceTypeAdapter.changeCursor(null);
            taskDoneDialog.dismiss();
        });

        taskDoneDialog.show();
        // The flag is set only if the dialog really came up.
        if(taskDoneDialog.isShowing()) taskDoneRequest = true;
    }

    /**
     * Rebuilds the list view from oldShipPlaceList after every change to it.
     */
    public void reloadAdapter() {

        // Elements keep their order; an element with the same barcode ignoring case as an earlier
        // one is dropped.
        Map<String, ShipPlaceObject> byBarcode = new LinkedHashMap<>();
        for (ShipPlaceObject sp : oldShipPlaceList) byBarcode.putIfAbsent(sp.getBarcode().toLowerCase(Locale.ROOT), sp);
        // For barcodes [AB1, ab1, CD2] the list becomes [AB1, CD2]: the first two share the key
        // ab1, and putIfAbsent keeps the earlier one.
        oldShipPlaceList = new ArrayList<>(byBarcode.values());

        // A new adapter is bound on each call because the list object itself has just been
        // replaced.
        ShipPlaceArrayAdapter adapter = new ShipPlaceArrayAdapter(this, R.layout.item_ship_place, oldShipPlaceList, false, false);
        lvOldShipPlaceList.setAdapter(adapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_DELLINE, 0, R.string.remove);
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == CM_DELLINE && acmi != null) {
            // The cast to int selects remove(int index) rather than remove(Object); the menu
            // info's id is taken as the row's position in the list.
            oldShipPlaceList.remove((int) acmi.id);
            reloadAdapter();
            showInfoMessage(getString(R.string.lineDeleted), false);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Entry point for scanner input. While the dialog is open, the scan becomes the new place's
     * barcode and overwrites any earlier one. Otherwise a barcode that exactly matches a listed
     * component is refused before the server is asked.
     */
    public void processBarcode(String barcode){

        if(taskDoneRequest) etNewBarcode.setText(barcode);
        else {
            for (int i = 0; i < oldShipPlaceList.size(); i++) {
                if (Objects.equals(oldShipPlaceList.get(i).getBarcode(), barcode)) {
                    showInfoMessage(getString(R.string.shipPlaceAlreadyAdded), true);
                    return;
                }
            }

            checkShipPlace(barcode);
        }
    }

    /**
     * Asks the server about the barcode; the list changes only in onSuccess, and only when the
     * place was found in 1C.
     */
    public void checkShipPlace(String barcode){

        SM_CheckShipPlace sm_checkShipPlace = new SM_CheckShipPlace(this);
        sm_checkShipPlace.setICheckShipPlace(new SOAPInteraction.ICheckShipPlace() {

            @Override
            public void onSuccess(ShipPlaceObject shipPlace, ArrayList<ShipPlaceObject> shipPlaceInsideList, boolean canDisassemble, boolean notFound1C) {

                if(notFound1C) showInfoMessage(getString(R.string.shipPlaceNotFoundIn1C), true);
                else {
                    // Only the barcode and the dictionary id are copied into a fresh object for
                    // the list.
                    ShipPlaceObject shipPlaceObject = new ShipPlaceObject();
                    shipPlaceObject.setBarcode(shipPlace.getBarcode());
                    shipPlaceObject.setDictId1C(shipPlace.getDictId1C());

                    oldShipPlaceList.add(shipPlaceObject);
                    reloadAdapter();
                }
            }
            @Override
            public void onFailure(Exception e) {
                showInfoMessage(String.format(getString(R.string.errorWithMessage), e.getMessage()), true);
            }
        });

        sm_checkShipPlace.run(barcode, false);
    }

    /**
     * Sends the components, the new barcode and the type's id1C; both callbacks close the dialog,
     * whichever way the call ends.
     */
    public void assembleOrder(ArrayList<ShipPlaceObject> componentList, String shipPlaceBarcode, String shipPlaceType){

        SM_AssembleOrder sm_assembleOrder = new SM_AssembleOrder(this);
        sm_assembleOrder.setIAssembleOrder(new SOAPInteraction.IAssembleOrder() {

            @Override
            public void onSuccess(String newShipPlaceNumber) {
                taskDoneDialog.dismiss();
                // On success the screen is left, and the message shows the number the server
                // returned.
                onBackAction();
                showInfoMessage(String.format(getString(R.string.newShipPlaceCreated), newShipPlaceNumber), false);
            }
            @Override
            public void onFailure(Exception e) {
                taskDoneDialog.dismiss();
                showInfoMessage(String.format(getString(R.string.errorWithMessage), e.getMessage()), true);
            }
        });

        sm_assembleOrder.run(componentList, shipPlaceBarcode, shipPlaceType);
    }
}
