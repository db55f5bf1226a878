/*
 * Creates, at the app's database path, the tables of an older schema version with one task row and
 * marks the file with that version. The first db() call then opens the file through DBHandler,
 * which brings it to version 4. The tests check the version, that the old task row survived, and
 * that the columns added later now exist. A file marked 5 that has no ActionLog table must also
 * end at version 4 with that table present.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;

/** A database of an older app version is brought to dbVersion with its data kept. */
public class DatabaseUpgradeTest extends AppTest {

    /** The tables as the given version had them. */
    private File oldDatabase(int version) {
        File file = context.getDatabasePath(context.getString(R.string.dbName));
        // The databases directory may not exist yet in a fresh test environment, and
        // openOrCreateDatabase does not create it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Task(_id integer primary key autoincrement, id1C text, docNum text, docDate date, type integer, status integer, carNumber text"
                + (version >= 2 ? ", version integer" : "") + ")");
        old.execSQL("CREATE TABLE Operation(_id integer primary key autoincrement, taskId integer, id1C text, address text, type integer, startDTPlan date, "
                + "endDTPlan date, startDTFact date, endDTFact date, lineNum integer, completed integer, status integer, error text)");
        old.execSQL("CREATE TABLE TransportOrder(_id integer primary key autoincrement, taskId integer, operationId integer, id1C text, address text, "
                + "docNum text, lineNum integer, shipPlaceQty integer, status integer)");
        old.execSQL("CREATE TABLE ShipPlace(_id integer primary key autoincrement, taskId integer, transOrderId integer, dictId1C text, barcode text, isAdded integer, status integer)");
        old.execSQL("CREATE TABLE Dictionary(_id integer primary key autoincrement, name text, id1C text, type text, prop1 text)");
        // Only the version 5 file lacks ActionLog.
        if (version != 5) {
            old.execSQL("CREATE TABLE ActionLog(_id integer primary key autoincrement, type text, docType text, docNum text, parameter text, "
                    + "dataTimeRequest date, dataTimeResponse date, error text)");
        }
        // RequestLog exists from version 3 on.
        if (version >= 3) old.execSQL("CREATE TABLE RequestLog(_id integer primary key autoincrement, rowId integer, type text, error text, attempts integer)");
        old.execSQL("INSERT INTO Task(id1C, docNum, type, status) VALUES ('T-OLD', 'МЛ-OLD', 1, 1)");
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether to upgrade.
        old.setVersion(version);
        old.close();
        return file;
    }

    @Test
    public void olderDatabasesAreUpgradedWithTheirData() throws Exception {
        // Versions 1 to 3 run in turn; each pass closes and deletes the database, so the next one
        // starts from a fresh file.
        for (int version = 1; version <= 3; version++) {
            oldDatabase(version);
            // This first db() call opens the file and runs the upgrade.
            assertTrue(db().isRequestLogEmpty());
            assertEquals(4, db().getReadableDatabase().getVersion());
            Cursor task = db().getTaskBy1CId("T-OLD");
            assertTrue(task.moveToFirst());
            assertEquals("МЛ-OLD", task.getString(task.getColumnIndexOrThrow("docNum")));
            task.close();
            // the columns the later versions added
            db().getReadableDatabase().rawQuery("SELECT version FROM Task", null).close();
            db().getReadableDatabase().rawQuery("SELECT isTransit, mayBeEmpty FROM TransportOrder", null).close();
            db().getReadableDatabase().rawQuery("SELECT groupBarcode FROM ShipPlace", null).close();
            // Clearing the singleton makes the next getInstance open the newly written file
            // instead of the old handle.
            closeDb();
            assertTrue(context.deleteDatabase(context.getString(R.string.dbName)));
        }
    }

    @Test
    public void aNewerDatabaseWithoutTheActionLogGetsIt() throws Exception {
        oldDatabase(5);
        // Reading the full action log would fail if the table had not been created.
        assertEquals(0, count(db().getFullActionLog()));
        assertEquals(4, db().getReadableDatabase().getVersion());
    }
}
