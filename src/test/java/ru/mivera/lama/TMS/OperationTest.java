/*
 * Robolectric tests work through a route sheet's operation screen and the screen for one of its
 * points, where ship places are scanned. The seeded route sheet T-0001 has a loading operation
 * OP-0001-L and an unloading operation OP-0001-U that share ship places at the point in SHOP, so
 * many tests check a barcode in both operations. Before each test startMain loads the route
 * sheets; open and point then build a screen from an intent that carries the operation's row id,
 * found by its 1C id, and run the main looper so the screen's queued work is done. Scans go
 * through the inherited scan and scanAndWait helpers, and results are checked in the local
 * database, on the fake server and in the toasts and dialogs shown.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.TMS.Activities.OperationActivity;
import ru.mivera.lama.TMS.Activities.TransOrdersByPointActivity;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.Objects.TransportOrderObject;

/** An operation of a route sheet and the scanning of ship places at its points. */
public class OperationTest extends AppTest {
    /**
     * The point address used both in the intents and in the database lookups; the point screen and
     * the ship place queries filter by it, so it has to match the address the seeded transport
     * orders carry.
     */
    private static final String SHOP = "Магазин №5, Москва, ул. Ленина, 10";

    /**
     * Runs before every test so the route sheets and dictionaries are already in the local
     * database.
     */
    @Before
    public void loadRouteSheets() {
        startMain();
    }

    /**
     * The screen finds its operation by the row id in "operationId"; idling the main looper
     * afterwards runs work the screen posted while starting, such as its list and any opening
     * dialog.
     */
    private OperationActivity open(String id1C) {
        Intent intent = new Intent(context, OperationActivity.class).putExtra("operationId", operation(id1C).getId());
        OperationActivity screen = Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void operationIsWorkedAndSentWithItsShipPlaces() {
        int requests = server.requests;
        OperationActivity screen = open("OP-0001-L");
        await(() -> server.requests > requests);   // refreshed from the server on opening
        OperationObject loading = operation("OP-0001-L");
        // Opening a new operation puts it in work and stamps its actual start time, so it no
        // longer holds the null date marker.
        assertEquals(Global.OperationStatus.InWork, loading.getStatus());
        assertNotEquals(Global.dateNull.getTime(), loading.getStartDTFact().getTime());
        // The seeded operation is expected to show 01:30 in the time field.
        assertEquals("01:30", text(screen.getWindow().getDecorView(), R.id.tvOperationTime));
        RecyclerView points = screen.findViewById(R.id.rvTransportOrderList);
        assertEquals(SHOP, text(line(points, 0), R.id.tvInfo));
        // Progress reads done / total for the point: none of its three ship places is done yet.
        assertEquals("0 / 3", text(line(points, 0), R.id.tvProgress));

        // Tapping a point opens the point screen, which gets the point address and the operation
        // type as extras.
        line(points, 0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransOrdersByPointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SHOP, next.getStringExtra("address"));
        assertEquals(Global.OperationType.Loading, next.getSerializableExtra("operationType"));

        // two of three places loaded
        Cursor places = db().getShipPlacesByPointAndOperation(loading.getId(), SHOP);
        // Only the first two places are marked done, straight in the database; the third stays new
        // so finishing the operation has to ask first.
        places.moveToFirst();
        db().setShipPlaceStatus(ShipPlaceObject.fromCursor(places).getId(), Global.ShipPlaceStatus.Done);
        places.moveToNext();
        db().setShipPlaceStatus(ShipPlaceObject.fromCursor(places).getId(), Global.ShipPlaceStatus.Done);

        // Finishing with a place left asks with the not-all-done message; once confirmed, the
        // operation is sent, the success toast appears and the screen closes.
        screen.findViewById(R.id.btnDone).performClick();
        AlertDialog ask = dialog();
        assertEquals(context.getString(R.string.notAllOperationDoneMessage), shadowOf(ask).getMessage().toString());
        yes(ask);
        await(() -> context.getString(R.string.operationDoneSuccess).equals(toast()));
        assertTrue(screen.isFinishing());
        assertEquals(Global.OperationStatus.Done, operation("OP-0001-L").getStatus());
        // the server got the scanned places of each transport order; one with none is left out
        // unless it may be empty
        assertTrue(server.task("T-0001").operations.get(0).completed);
        // The first transport order reached the server with exactly the two barcodes marked done
        // above.
        assertEquals("[BOX-0001, BOX-0002]", server.task("T-0001").operations.get(0).orders.get(0).shipPlaces.toString());
        assertFalse(server.task("T-0001").operations.get(0).orders.get(1).completed);
        assertTrue(server.task("T-0001").operations.get(0).orders.get(2).completed);
        // Working and sending the operation left two entries in the action log.
        assertEquals(2, count(db().getFullActionLog()));
    }

    @Test
    public void operationIsQueuedOfflineAndRefreshedOnRequest() {
        OperationActivity screen = open("OP-0001-L");
        // Refreshing from the menu asks first and then reports success by toast.
        shadowOf(screen).clickMenuItem(R.id.itemUpdate);
        yes(dialog());
        await(() -> context.getString(R.string.getOperationSuccess).equals(toast()));

        // Offline, finishing still marks the operation done locally but queues one request log row
        // instead of sending, and says so by toast.
        Global.setPrefOfflineMode(context, true);
        screen.findViewById(R.id.btnDone).performClick();
        yes(dialog());
        assertEquals(context.getString(R.string.operationDoneLog), toast());
        assertEquals(Global.OperationStatus.Done, operation("OP-0001-L").getStatus());
        assertEquals(1, db().getRequestLogCount());
    }

    @Test
    public void operationGoneFromTheDatabaseOpensEmptyAndTheServerSaysSo() {
        // Row id 999 is not in the database; the screen still opens and asks the server, which
        // answers with an error.
        Intent intent = new Intent(context, OperationActivity.class).putExtra("operationId", 999L);
        OperationActivity screen = Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
        // Only the start of the formatted error message is compared, so the detail that follows it
        // does not matter.
        await(() -> toast() != null && toast().startsWith(str(R.string.getOperationError, "")));
        // With no operation found, the info field stays empty.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.tvInfo));
    }

    @Test
    public void operationWithNoFactTimesIsStampedOnOpening() {
        // Both actual times are set to NULL directly in SQL, as an operation that was never opened
        // would have them.
        db().getWritableDatabase().execSQL("UPDATE Operation SET startDTFact = NULL, endDTFact = NULL WHERE id1C = ?", new Object[]{"OP-0001-L"});
        open("OP-0001-L");
        assertNotEquals(Global.dateNull.getTime(), operation("OP-0001-L").getStartDTFact().getTime());
        // Opening stamps only the start; the end keeps the null date marker until the operation is
        // finished.
        assertEquals(Global.dateNull.getTime(), operation("OP-0001-L").getEndDTFact().getTime());
    }

    @Test
    public void operationWithAllPointsDoneAsksToFinish() {
        long id = operation("OP-0001-L").getId();
        // Every transport order of the operation at this point is marked done before the screen
        // opens.
        for (long order : db().getTransOrderRowIdList(id, SHOP)) db().setTransportOrderStatus(order, Global.TransOrderStatus.Done);
        open("OP-0001-L");
        // Opening an operation whose points are all done asks at once whether to finish it.
        assertEquals(context.getString(R.string.operationDoneMessage), shadowOf(dialog()).getMessage().toString());
    }

    // ---- a point ----

    private TransOrdersByPointActivity point(String operationId1C, Global.OperationType type) {
        // The point screen gets the address, the operation's row id, its type and its 1C id; the
        // type decides whether loading or unloading rules apply.
        Intent intent = new Intent(context, TransOrdersByPointActivity.class).putExtra("address", SHOP)
                .putExtra("operationId", operation(operationId1C).getId()).putExtra("operationType", type)
                .putExtra("operationId1C", operationId1C);
        TransOrdersByPointActivity screen = Robolectric.buildActivity(TransOrdersByPointActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Returns null when the operation has no place with that barcode at the point, so a test can
     * check that a place was removed.
     */
    private ShipPlaceObject place(String operationId1C, String barcode) {
        Cursor c = db().getShipPlaceByPointAndOperation(operation(operationId1C).getId(), SHOP, barcode);
        return c.moveToFirst() ? ShipPlaceObject.fromCursor(c) : null;
    }

    @Test
    public void scannedShipPlacesAreMarkedAndCounted() {
        TransOrdersByPointActivity screen = point("OP-0001-L", Global.OperationType.Loading);
        // Opening a point puts its first transport order in work.
        Cursor orders = db().getTransportOrderByRowId(db().getTransOrderRowIdList(operation("OP-0001-L").getId(), SHOP).get(0));
        orders.moveToFirst();
        assertEquals(Global.TransOrderStatus.InWork, TransportOrderObject.fromCursor(orders).getStatus());
        RecyclerView list = screen.findViewById(R.id.rvShipPlaceList);
        assertEquals("BOX-0001", text(line(list, 0), R.id.tvBarcode));
        assertEquals("Коробка", text(line(list, 0), R.id.tvShipPlaceType));
        // The summary has one line per ship place type, done / total - type: two boxes and one
        // bag, none done yet.
        assertEquals("0 / 2 - Коробка\n0 / 1 - Мешок", text(screen.getWindow().getDecorView(), R.id.tvInfo));

        scan("BOX-0001");
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-L", "BOX-0001").getStatus());
        // Scanning a box marks it done and raises only the box line to 1 / 2.
        assertEquals("1 / 2 - Коробка\n0 / 1 - Мешок", text(screen.getWindow().getDecorView(), R.id.tvInfo));
        scan("BOX-0001");
        // A second scan of the same barcode changes nothing and only says it was already scanned.
        assertEquals(context.getString(R.string.scanShipPlaceAlreadyScan), toast());

        // finishing with places left asks first
        screen.findViewById(R.id.btnDone).performClick();
        AlertDialog ask = dialog();
        assertEquals(context.getString(R.string.pointHaveNotAddedLines), shadowOf(ask).getMessage().toString());
        // Scanning the last two places completes the point and brings up the all-done question.
        scan("BOX-0002");
        scan("BAG-0003");
        AlertDialog allDone = dialog();
        assertEquals(context.getString(R.string.allShipPlaceDoneMessage), shadowOf(allDone).getMessage().toString());
        // Toast count before confirming, so the test can prove that exactly one message follows.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        yes(allDone);
        assertTrue(screen.isFinishing());
        // the point is finished once: one message, no further question
        assertEquals(toasts + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.isDone), toast());
        // No second dialog followed the confirmation: the last dialog shown is still the all-done
        // one.
        assertEquals(allDone, dialog());
        // No transport order of the loading operation is left undone.
        assertEquals("[]", db().getListNotDoneTransOrdersByOperationRowId(operation("OP-0001-L").getId()).toString());
    }

    @Test
    public void unknownBarcodeWhileLoadingIsAddedOrGroupedAsTheServerSays() {
        TransOrdersByPointActivity screen = point("OP-0001-L", Global.OperationType.Loading);
        // known to 1C with its type: added at once, in both operations
        scanAndWait("BOX-0201");
        // The barcode is added to both operations, done in the loading being worked and new in the
        // unloading.
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-L", "BOX-0201").getStatus());
        assertEquals(Global.ShipPlaceStatus.New, place("OP-0001-U", "BOX-0201").getStatus());

        // new to 1C: the user picks the type
        scanAndWait("NEW-0001");
        AlertDialog add = dialog();
        ((Spinner) add.findViewById(R.id.spType)).setSelection(3);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new place is added to the unloading operation too, with the chosen type.
        assertEquals("SPT-BAG", place("OP-0001-U", "NEW-0001").getDictId1C());

        // a group of places at this point
        scanAndWait("PAL-0010");
        // Scanning a group barcode writes it onto its member places in both operations and marks
        // the members done in the loading.
        assertEquals("PAL-0010", place("OP-0001-L", "BOX-0001").getGroupBarcode());
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-L", "BOX-0002").getStatus());
        assertEquals("PAL-0010", place("OP-0001-U", "BOX-0002").getGroupBarcode());
        // Scanning the group again only reports that it was already scanned.
        scan("PAL-0010");
        assertEquals(context.getString(R.string.groupShipPlaceAlreadyScan), toast());
    }

    @Test
    public void addingByHandABarcodeThatIsAtThePointMarksIt() {
        TransOrdersByPointActivity screen = point("OP-0001-L", Global.OperationType.Loading);
        shadowOf(screen).clickMenuItem(R.id.itemAddShipPlace);
        AlertDialog add = dialog();
        ((android.widget.EditText) add.findViewById(R.id.etBarcode)).setText("BOX-0002");
        // Request count before adding, to show that a barcode already at the point is handled
        // without the server.
        int requests = server.requests;
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-L", "BOX-0002").getStatus());
        assertFalse(add.isShowing());
        assertEquals(requests, server.requests);
        // The place is marked, not added a second time: exactly one row has that barcode at the
        // point.
        assertEquals(1, count(db().getShipPlaceByPointAndOperation(operation("OP-0001-L").getId(), SHOP, "BOX-0002")));
    }

    @Test
    public void unloadingTakesGroupsWaitsForTheLoadingAndAddsNothing() {
        long loading = operation("OP-0001-L").getId();
        // Both boxes are grouped under PAL-0010 in both operations, as a loading scan of the group
        // would leave them.
        db().addGroupBarcodeToSPInBothOper("BOX-0001", "TO-0101", "PAL-0010");
        db().addGroupBarcodeToSPInBothOper("BOX-0002", "TO-0101", "PAL-0010");
        // The loading counts as done with its end time set to now.
        db().updateOperation(loading, null, new Date(), true, Global.OperationStatus.Done, "");

        TransOrdersByPointActivity screen = point("OP-0001-U", Global.OperationType.Uploading);
        scan("PAL-0010");
        // Right after the loading ends, the unloading refuses the group and its places stay new.
        assertEquals(context.getString(R.string.notInUnloadingPoint), toast());
        assertEquals(Global.ShipPlaceStatus.New, place("OP-0001-U", "BOX-0001").getStatus());

        // Moving the loading's end six minutes back (6 * 60 * 1000 = 360000 ms) makes the same
        // scan accepted, so the refusal depends on the time since the loading ended.
        db().updateOperation(loading, null, new Date(System.currentTimeMillis() - 6 * 60 * 1000), null, null, null);
        scan("PAL-0010");
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-U", "BOX-0001").getStatus());
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-U", "BOX-0002").getStatus());
        // Unloading never adds places: an unknown barcode is refused with its own message.
        scan("NEW-0002");
        assertEquals(context.getString(R.string.newShipPlaceInUploadingNotAllow), toast());
    }

    /**
     * Walks the rows shown until line returns null; if no row shows the barcode, the test fails
     * with an error that names it.
     */
    private static android.view.View lineOf(RecyclerView list, String barcode) {
        for (int i = 0; line(list, i) != null; i++) {
            if (text(line(list, i), R.id.tvBarcode).equals(barcode)) return line(list, i);
        }
        throw new AssertionError(barcode + " is not listed");
    }

    @Test
    public void contextMenuAddsForAdminsRemovesAddedAndReturnsScanned() {
        // The context menu's add entry is shown here for a user with the admin role, so the test
        // logs one in first.
        loggedIn("+79004445566", "2222", "000000002", "Петров Пётр", Global.UserRole.Admin);
        TransOrdersByPointActivity screen = point("OP-0001-L", Global.OperationType.Loading);
        RecyclerView list = screen.findViewById(R.id.rvShipPlaceList);
        // A long press selects the line, then context item 1 acts on it: the first time it marks
        // the new place done.
        lineOf(list, "BOX-0001").performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(Global.ShipPlaceStatus.Done, place("OP-0001-L", "BOX-0001").getStatus());
        // The same item on a done place returns it to new.
        lineOf(list, "BOX-0001").performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(Global.ShipPlaceStatus.New, place("OP-0001-L", "BOX-0001").getStatus());

        // On a place that was added by a scan, the same item removes it from both operations.
        scanAndWait("BOX-0201");
        lineOf(list, "BOX-0201").performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(null, place("OP-0001-L", "BOX-0201"));
        assertEquals(null, place("OP-0001-U", "BOX-0201"));
    }
}
