/*
 * Runs the disassembly of a ship place. A scanned barcode is checked with the server through
 * SM_CheckShipPlace. On success its barcode goes into etBarcode and its nested ship places into
 * shipPlaceInsideList. The disassemble button then offers two paths: skip the check, which marks
 * every nested place as added, or open a dialog where scans and long clicks set each place's added
 * flag. Either path ends in SM_DisassembleOrder, which receives the barcode from etBarcode and the
 * list with its flags. The text of etBarcode is the state "a ship place is loaded", and all steps
 * share shipPlaceInsideList.
 */
package ru.mivera.lama.TMS.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.ShipPlaceArrayAdapter;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_CheckShipPlace;
import ru.mivera.lama.TMS.NetInteraction.SM_DisassembleOrder;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.R;

public class DisassembleSPActivity extends BaseActivity implements  View.OnClickListener {

    /**
     * Assigned only when the nests dialog is built, so reloadShipPlaceAdapter must not run before
     * checkNestsOfShipPlaceDialog has run once.
     */
    private ListView lvShipPlace;

    /**
     * Nested ship places of the loaded ship place, replaced by every check; each entry's added
     * flag travels with the disassemble request.
     */
    ArrayList<ShipPlaceObject> shipPlaceInsideList = new ArrayList<>();
    /**
     * Kept so that processBarcode can tell whether a scan should mark a nested place or load a new
     * ship place.
     */
    AlertDialog checkNestsOfShipPlaceDialog;
    ArrayAdapter<ShipPlaceObject> shipPlaceInsideAdapter;
    Global.TaskType taskType;
    private EditText etBarcode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disassemble_sp);

        // Used here only to build the toolbar title.
        taskType = (Global.TaskType) getIntent().getSerializableExtra(TASK_TYPE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);
        etBarcode = findViewById(R.id.etBarcode);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(Global.getTaskTypeRusName(taskType));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnDisassemble).setOnClickListener(this);
        toolbar.setNavigationOnClickListener(v-> onBackAction());
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnDisassemble) {
            selectDisassembleType();
        }
    }

    @Override
    public void processBarcode(String barcode) {
        // While the nests dialog is open, the scan is matched against each nested barcode. The
        // first match is marked added and the list is redrawn. If nothing matches, a message with
        // the scanned barcode appears and no flag changes.
        if (checkNestsOfShipPlaceDialog != null && checkNestsOfShipPlaceDialog.isShowing()) {
            for (int i = 0; i < shipPlaceInsideList.size(); i++) {
                ShipPlaceObject shipPlace =  shipPlaceInsideList.get(i);
                if (shipPlace.getBarcode().equals(barcode)) {
                    shipPlace.setIsAdded(true);
                    reloadShipPlaceAdapter();
                    return;
                }
            }
            showInfoMessage(String.format(getString(R.string.shipPlaceNotFound), barcode), true);
        } else {
            // A rescan of the barcode already shown is ignored, so the loaded list is not reset.
            // Any other barcode starts a new check, sent as a grouped ship place.
            if(!etBarcode.getText().toString().equals(barcode)) {
                checkShipPlace(barcode, true);
            }
        }
    }

    public void selectDisassembleType() {

        // Only a successful check fills the field, and a rejection or a finished disassembly
        // clears it, so an empty field means there is nothing to disassemble.
        if (etBarcode.getText().toString().equals("")) {
            showInfoMessage(getString(R.string.scanSPBarcodeFirst), true);
            return;
        }

        DialogInterface.OnClickListener listener = (dialog, which) -> {

            // Positive lets the user confirm nests one by one. Negative treats every nested place
            // as present and disassembles at once.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                checkNestsOfShipPlaceDialog();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                allShipPlaceAdded();
                disassembleOrder(etBarcode.getText().toString());
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.askCheckingNests));
        builder.setPositiveButton(R.string.checkNestedProcess, listener);
        builder.setNegativeButton(R.string.notCheckNestedDone, listener);
        builder.show();
    }

    public void allShipPlaceAdded() {

        for (int i = 0; i < shipPlaceInsideList.size(); i++) {
            ShipPlaceObject shipPlace = shipPlaceInsideList.get(i);
            shipPlace.setIsAdded(true);
        }
    }

    public void reloadShipPlaceAdapter() {

        // A fresh adapter is built over the same list each time, so changed added flags show up in
        // the rows.
        shipPlaceInsideAdapter = new ShipPlaceArrayAdapter(this,
                R.layout.item_ship_place,
                shipPlaceInsideList,
                true,
                true
        );
        lvShipPlace.setAdapter(shipPlaceInsideAdapter);
    }

    public void checkNestsOfShipPlaceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.checkingNests));            //Устанавливаем заголовок окна

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_with_list_view, null);       //Устанавливаем макет окна

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(getString(R.string.checkingNestsMessage));

        lvShipPlace = view.findViewById(R.id.lvItems);                   //Получаем ссылку на созданный в разметке ListView
        reloadShipPlaceAdapter();
        builder.setView(view);

        // A long click flips the added flag, so a place can be marked or unmarked without scanning
        // and a wrong scan can be undone.
        lvShipPlace.setOnItemLongClickListener((parent, itemView, position, id) -> {               // Long-клик на элементе списка

            ShipPlaceObject shipPlace = shipPlaceInsideList.get(position);
            shipPlace.setIsAdded(!shipPlace.getIsAdded());
            reloadShipPlaceAdapter();

            return true;
        });

        builder.setPositiveButton(getString(R.string.disassemble), (dialog, id) -> disassembleOrder(etBarcode.getText().toString()));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> checkNestsOfShipPlaceDialog.dismiss());

        // The dialog is not cancelable, so it closes only through Disassemble or Cancel.
        builder.setCancelable(false);

        checkNestsOfShipPlaceDialog = builder.show();
    }

    public void checkShipPlace(String _barcode, final boolean _isGroupedShipPlace) {

        // The list is emptied before the request, so a rejected ship place leaves no nested places
        // from the previous one behind.
        shipPlaceInsideList = new ArrayList<>();
        SM_CheckShipPlace request = new SM_CheckShipPlace(this);
        request.setICheckShipPlace(new SOAPInteraction.ICheckShipPlace() {
            @Override
            public void onSuccess(ShipPlaceObject shipPlace, ArrayList<ShipPlaceObject> shipPlaceInsideList, boolean canDisassemble, boolean shipPlaceNotFound1C) {

                // "Not found" is checked before "cannot disassemble". Both clear the field, so the
                // disassemble button stays blocked until a valid scan.
                if (shipPlaceNotFound1C) {
                    etBarcode.setText("");
                    showInfoMessage(getString(R.string.shipPlaceNotFoundIn1C), true);
                    return;
                }

                if (!canDisassemble) {
                    etBarcode.setText("");
                    showInfoMessage(getString(R.string.shipPlaceCannotDisassemble), true);
                    return;
                }
                // Replaces the emptied list with the server's nested places only once the ship
                // place is accepted.
                DisassembleSPActivity.this.shipPlaceInsideList = shipPlaceInsideList;
                etBarcode.setText(shipPlace.getBarcode());
            }

            @Override
            public void onFailure(Exception exception) {
                showInfoMessage(String.format(getString(R.string.errorWithMessage), exception.getMessage()), true);
            }
        });

        request.run(_barcode, _isGroupedShipPlace);
    }

    public void disassembleOrder(final String _shipPlaceBarcode) {

        SM_DisassembleOrder request = new SM_DisassembleOrder(this);
        request.setIDisassembleOrder(new SOAPInteraction.IDisassembleOrder() {
            @Override
            public void onSuccess() {
                // Clearing the field ends the cycle, so the next scan loads a new ship place.
                etBarcode.setText("");
                showInfoMessage(String.format(getString(R.string.shipPlaceIsDisassebled), _shipPlaceBarcode), false);
            }

            @Override
            public void onFailure(Exception exception) {
                showInfoMessage(String.format(getString(R.string.errorWithMessage), exception.getMessage()), true);
            }
        });

        // Sends the current list. After the skip path all flags are true; after the dialog they
        // are as the user left them.
        request.run(_shipPlaceBarcode, shipPlaceInsideList);

    }
}
