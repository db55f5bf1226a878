/*
 * Exercises the screens that group scanned ship places under a new barcode and that take nested
 * places out of a group. Scans are fed in, and the server's ship place records are checked
 * afterwards. Assembling builds a list from scans, then a dialog takes the new barcode from the
 * next scan and a type from a spinner. Disassembling takes a group barcode and optionally lets the
 * user check off nested places. Only the checked places leave the group, and skipping the check
 * removes all of them.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import ru.mivera.lama.TMS.Activities.AssembleSPActivity;
import ru.mivera.lama.TMS.Activities.DisassembleSPActivity;

/** Assembling ship places into a new one, and taking one apart. */
public class ShipPlaceTest extends AppTest {

    @Before
    public void loadDictionaries() {
        startMain();
    }

    /**
     * A ListView creates child views only in layout, so it is measured with unspecified specs and
     * laid out in a 320×2000 box before its children are counted.
     */
    private static int shown(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.getChildCount();
    }


    // ---- assembling ----

    private AssembleSPActivity assembling() {
        Intent intent = new Intent(context, AssembleSPActivity.class).putExtra("taskType", Global.TaskType.AssembleSP);
        return Robolectric.buildActivity(AssembleSPActivity.class, intent).setup().get();
    }

    @Test
    public void scannedShipPlacesAreAssembledUnderANewBarcode() {
        AssembleSPActivity screen = assembling();
        ListView list = screen.findViewById(R.id.lvOldShipPlaceList);
        scanAndWait("BOX-0201");
        assertEquals(1, shown(list));
        assertEquals("Коробка", text(list.getChildAt(0), R.id.tvShipPlaceType));
        // A repeat of a listed barcode is refused with shipPlaceAlreadyAdded and not listed twice.
        scan("BOX-0201");
        assertEquals(context.getString(R.string.shipPlaceAlreadyAdded), toast());
        // A barcode the server does not know is refused and not listed; the list is 2 after
        // BAG-0203, not 3.
        scanAndWait("NOT-IN-1C");
        assertEquals(context.getString(R.string.shipPlaceNotFoundIn1C), toast());
        // With only one place listed, assembling is refused; the server also refuses fewer than
        // two parts.
        screen.findViewById(R.id.btnAssemble).performClick();
        assertEquals(context.getString(R.string.scanSPForAssambleFirst), toast());
        scanAndWait("BAG-0203");
        assertEquals(2, shown(list));

        screen.findViewById(R.id.btnAssemble).performClick();
        AlertDialog assemble = dialog();
        click(assemble, DialogInterface.BUTTON_POSITIVE);
        // Confirming with neither a barcode nor a type gives both messages in one toast, joined by
        // a newline.
        assertEquals(context.getString(R.string.shipPlaceBarcodeEmpty) + "\n" + context.getString(R.string.shipPlaceTypeEmpty), toast());
        scan("BOX-0201");    // while the dialog is open a scan is the new barcode
        ((Spinner) assemble.findViewById(R.id.spType)).setSelection(2);
        click(assemble, DialogInterface.BUTTON_POSITIVE);
        // BOX-0201 is already in the list, so it cannot be the new group's barcode.
        assertEquals(context.getString(R.string.shipPlaceListContainsGroupSP), toast());
        scan("PAL-0200");
        assertEquals("PAL-0200", ((EditText) assemble.findViewById(R.id.etBarcode)).getText().toString());
        // On success the server holds PAL-0200 with type SPT-PAL and its two parts in scan order,
        // and the screen closes.
        click(assemble, DialogInterface.BUTTON_POSITIVE);
        await(() -> str(R.string.newShipPlaceCreated, "PAL-0200").equals(toast()));
        assertTrue(screen.isFinishing());
        assertEquals("SPT-PAL", server.shipPlaces.get("PAL-0200").type);
        assertEquals("[BOX-0201, BAG-0203]", server.shipPlaces.get("PAL-0200").inside.toString());
    }

    @Test
    public void aListedShipPlaceIsRemovedByContextMenu() {
        AssembleSPActivity screen = assembling();
        ListView list = screen.findViewById(R.id.lvOldShipPlaceList);
        scanAndWait("BOX-0201");
        scanAndWait("BAG-0203");
        // Menu item id 1 acts as delete; its menu info is built to point at row 0, BOX-0201.
        screen.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        });
        assertEquals(context.getString(R.string.lineDeleted), toast());
        assertEquals(1, shown(list));
        assertEquals("BAG-0203", text(list.getChildAt(0), R.id.tvBarcode));
    }

    // ---- disassembling ----

    private DisassembleSPActivity disassembling() {
        Intent intent = new Intent(context, DisassembleSPActivity.class).putExtra("taskType", Global.TaskType.DisassembleSP);
        return Robolectric.buildActivity(DisassembleSPActivity.class, intent).setup().get();
    }

    private String field(DisassembleSPActivity screen) {
        return ((EditText) screen.findViewById(R.id.etBarcode)).getText().toString();
    }

    @Test
    public void checkedNestedShipPlacesAreTakenOutOfTheGroup() {
        DisassembleSPActivity screen = disassembling();
        // Disassembling with an empty barcode field is refused first.
        screen.findViewById(R.id.btnDisassemble).performClick();
        assertEquals(context.getString(R.string.scanSPBarcodeFirst), toast());
        scanAndWait("NOT-IN-1C");
        assertEquals(context.getString(R.string.shipPlaceNotFoundIn1C), toast());
        // BOX-0201 has nothing inside, so it is refused and the field is left empty.
        scanAndWait("BOX-0201");
        assertEquals(context.getString(R.string.shipPlaceCannotDisassemble), toast());
        assertEquals("", field(screen));
        scanAndWait("PAL-0100");
        assertEquals("PAL-0100", field(screen));

        screen.findViewById(R.id.btnDisassemble).performClick();
        AlertDialog ask = dialog();
        assertEquals(context.getString(R.string.askCheckingNests), shadowOf(ask).getMessage().toString());
        // Answering yes to checking nests opens a second dialog that lists the nested places of
        // PAL-0100, three of them.
        click(ask, DialogInterface.BUTTON_POSITIVE);
        AlertDialog nests = dialog();
        ListView list = nests.findViewById(R.id.lvItems);
        assertEquals(3, shown(list));
        // A listed nested barcode scanned here is checked off; an unlisted one gives
        // shipPlaceNotFound.
        scan("BOX-0101");
        scan("BOX-9999");
        assertEquals(str(R.string.shipPlaceNotFound, "BOX-9999"), toast());
        // A long click checks row 2 by hand; with BOX-0101 scanned as well, only BOX-0102 stays
        // inside after sending.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        click(nests, DialogInterface.BUTTON_POSITIVE);
        await(() -> str(R.string.shipPlaceIsDisassebled, "PAL-0100").equals(toast()));
        assertEquals("[BOX-0102]", server.shipPlaces.get("PAL-0100").inside.toString());
        // After success the barcode field is cleared for the next group.
        assertEquals("", field(screen));
    }

    @Test
    public void skippingTheCheckTakesAllNestedShipPlaces() {
        DisassembleSPActivity screen = disassembling();
        scanAndWait("PAL-0010");
        screen.findViewById(R.id.btnDisassemble).performClick();
        // Answering no to the check question sends every nested place, leaving PAL-0010 empty.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        await(() -> str(R.string.shipPlaceIsDisassebled, "PAL-0010").equals(toast()));
        assertEquals("[]", server.shipPlaces.get("PAL-0010").inside.toString());
    }
}
