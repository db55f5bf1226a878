/*
 * Keeps a local SQLite copy of tasks received over SOAP, stored as a tree of tasks, operations,
 * transport orders and ship places, along with dictionaries, an action log and a queue of outgoing
 * requests. getInstance creates one shared helper and opens the writable database into a static
 * field. Most writes use that field, while reads open through getReadableDatabase. SOAP data
 * enters through fillTasks and updateTaskBySoapObject, which walk the tree, insert new rows and
 * reconcile existing ones by their server id1C strings. Status and type columns hold ordinals of
 * the Global enums, so queries compare against those ordinals. getInstance must run before any
 * method that uses the static database field.
 */
package ru.mivera.lama.TMS;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.Objects.ActionLogObject;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.RequestLogObject;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.Objects.TransportOrderObject;

/**
 * The constructor is private, so the only instance is the one built in getInstance and kept in
 * dbInstance.
 */
public class DBHandler extends SQLiteOpenHelper {
    /**
     * Application context kept statically; the SOAP-reading methods use it to look up property
     * names from string resources.
     */
    private static Context context;

    /**
     * dbInstance and sqlDB are assigned together on the first getInstance call; sqlDB is the
     * writable connection used by transactions, inserts, updates and deletes.
     */
    private static DBHandler dbInstance;
    private static SQLiteDatabase sqlDB;

    /**
     * Names given to the foreign key constraints in the CREATE TABLE statements below.
     */
    public static final String FK_TASK = "fk_Task";
    public static final String FK_OPERATION = "fk_Operation";
    public static final String FK_TRANSPORTORDER = "fk_TransportOrder";

    /**
     * Autoincrement primary key present in every table; the row ids passed between methods as
     * taskId, operationId or transOrderId are values of this column.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * RequestLog column holding the _id of the row a queued request is about; which table it
     * refers to depends on the entry's type.
     */
    public static final String COLUMN_ROWID = "rowId";
    /**
     * Identifier string taken from the SOAP data and used to match incoming items against stored
     * rows.
     */
    public static final String COLUMN_ID1C = "id1C";
    public static final String COLUMN_DOCNUM = "docNum";
    public static final String COLUMN_DOCTYPE = "docType";
    public static final String COLUMN_DOCDATE = "docDate";
    public static final String COLUMN_CARNUMBER = "carNumber";
    public static final String COLUMN_STARTDTPLAN = "startDTPlan";
    public static final String COLUMN_ENDDTPLAN = "endDTPlan";
    public static final String COLUMN_STARTDTFACT = "startDTFact";
    public static final String COLUMN_ENDDTFACT = "endDTFact";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_LINENUM = "lineNum";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_SHIPPLACEQTY = "shipPlaceQty";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ISTRANSIT = "isTransit";
    public static final String COLUMN_MAYBEEMPTY = "mayBeEmpty";
    public static final String COLUMN_ISADDED = "isAdded";
    public static final String COLUMN_BARCODE = "barcode";
    public static final String COLUMN_COMPLETED = "completed";
    public static final String COLUMN_ERROR = "error";
    public static final String COLUMN_PROP1 = "prop1";
    public static final String COLUMN_OPERATIONID = "operationId";
    public static final String COLUMN_TRANSORDERID = "transOrderId";
    public static final String COLUMN_DICTID1C = "dictId1C";
    public static final String COLUMN_TASKID = "taskId";
    public static final String COLUMN_VERSION = "version";
    /**
     * Not a table column; used only as the alias of computed counts in the aggregate queries and
     * read back by that name.
     */
    public static final String COLUMN_CURSHIPPLACEQTY = "curShipPlaceQty";
    public static final String COLUMN_NAME = "name";
    /**
     * The stored column names are the string values here, not the constant names, so raw SQL must
     * use the strings.
     */
    public static final String COLUMN_DATETIMEREQUEST = "dataTimeRequest";
    public static final String COLUMN_DATETIMERESPONSE = "dataTimeResponse";
    public static final String COLUMN_PARAMETER = "parameter";
    public static final String COLUMN_ATTEMPTS = "attempts";
    public static final String COLUMN_GROUPBARCODE = "groupBarcode";

    public static final String DB_TASK = "Task";
    /**
     * Task table; type and status hold enum ordinals, and version is compared by getTaskForUpdate
     * with the version the server sends.
     */
    private static final String DB_CREATE_TASK = "CREATE TABLE " + DB_TASK + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_ID1C + " text, " +
            COLUMN_DOCNUM + " text, " +
            COLUMN_DOCDATE + " date, " +
            COLUMN_TYPE + " integer, " +
            COLUMN_STATUS + " integer, " +
            COLUMN_CARNUMBER + " text, " +
            COLUMN_VERSION + " integer" +
            ")";
    /**
     * DROP removes the table itself and is used by recreateDB; the DELETE form below empties the
     * table and is used by clearDB.
     */
    private static final String DB_DROP_TASK = "DROP TABLE IF EXISTS " + DB_TASK;
    private static final String DB_DELETE_TASK = "DELETE FROM " + DB_TASK;
    private static final String DB_CREATEINDEX_TASK_ID1C = "CREATE INDEX taskId1CIdx ON " + DB_TASK + " (" + COLUMN_ID1C + ")";
    private static final String DB_CREATEINDEX_TASK_DOCNUM = "CREATE INDEX taskDocNumIdx ON " + DB_TASK + " (" + COLUMN_DOCNUM + ")";

    public static final String DB_OPERATION = "Operation";
    /**
     * Each operation points to its task through taskId; the constraint declares ON DELETE CASCADE
     * to Task.
     */
    private static final String DB_CREATE_OPERATION = "CREATE TABLE " + DB_OPERATION + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_TASKID + " integer, " +
            COLUMN_ID1C + " text, " +
            COLUMN_ADDRESS + " text, " +
            COLUMN_TYPE + " integer, " +
            COLUMN_STARTDTPLAN + " date, " +
            COLUMN_ENDDTPLAN + " date, " +
            COLUMN_STARTDTFACT + " date, " +
            COLUMN_ENDDTFACT + " date, " +
            COLUMN_LINENUM + " integer, " +
            COLUMN_COMPLETED + " integer, " +
            COLUMN_STATUS + " integer, " +
            COLUMN_ERROR + " text, " +
            "CONSTRAINT " + FK_TASK + " FOREIGN KEY (" + COLUMN_TASKID + ") REFERENCES " +
            DB_TASK + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
            ")";
    private static final String DB_DROP_OPERATION = "DROP TABLE IF EXISTS " + DB_OPERATION;
    private static final String DB_DELETE_OPERATION = "DELETE FROM " + DB_OPERATION;
    private static final String DB_CREATEINDEX_OPERATION_TASKID = "CREATE INDEX operationTaskIdIdx ON " + DB_OPERATION + " (" + COLUMN_TASKID + ")";
    private static final String DB_CREATEINDEX_OPERATION_ID1C = "CREATE INDEX operationId1CIdx ON " + DB_OPERATION + " (" + COLUMN_ID1C + ")";

    public static final String DB_TRANSPORTORDER = "TransportOrder";
    /**
     * Transport orders carry their task id as well as their operation id, so they can be filtered
     * by task without joining Operation.
     */
    private static final String DB_CREATE_TRANSPORTORDER = "CREATE TABLE " + DB_TRANSPORTORDER + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_TASKID + " integer, " +
            COLUMN_OPERATIONID + " integer, " +
            COLUMN_ID1C + " text, " +
            COLUMN_ADDRESS + " text, " +
            COLUMN_DOCNUM + " text, " +
            COLUMN_LINENUM + " integer, " +
            COLUMN_SHIPPLACEQTY + " integer, " +
            COLUMN_STATUS + " integer, " +
            COLUMN_ISTRANSIT + " integer, " +
            COLUMN_MAYBEEMPTY + " integer, " +
            "CONSTRAINT " + FK_OPERATION + " FOREIGN KEY (" + COLUMN_OPERATIONID + ") REFERENCES " +
            DB_OPERATION + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
            ")";
    private static final String DB_DROP_TRANSPORTORDER = "DROP TABLE IF EXISTS " + DB_TRANSPORTORDER;
    private static final String DB_DELETE_TRANSPORTORDER = "DELETE FROM " + DB_TRANSPORTORDER;
    private static final String DB_CREATEINDEX_TRANSORDER_TASKID = "CREATE INDEX transOrderTaskIdIdx ON " + DB_TRANSPORTORDER + " (" + COLUMN_TASKID + ")";
    private static final String DB_CREATEINDEX_TRANSORDER_OPERATIONID = "CREATE INDEX transOrderOperationIdIdx ON " + DB_TRANSPORTORDER + " (" + COLUMN_OPERATIONID + ")";

    public static final String DB_SHIPPLACE = "ShipPlace";
    /**
     * Ship places belong to a transport order; dictId1C matches Dictionary.id1C for the type name,
     * isAdded is a 0/1 flag, and groupBarcode starts empty.
     */
    private static final String DB_CREATE_SHIPPLACE = "CREATE TABLE " + DB_SHIPPLACE + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_TASKID + " integer, " +
            COLUMN_TRANSORDERID + " integer, " +
            COLUMN_DICTID1C + " text, " +
            COLUMN_BARCODE + " text, " +
            COLUMN_ISADDED + " integer, " +
            COLUMN_STATUS + " integer, " +
            COLUMN_GROUPBARCODE + " text, " +
            "CONSTRAINT " + FK_TRANSPORTORDER + " FOREIGN KEY (" + COLUMN_TRANSORDERID + ") REFERENCES " +
            DB_TRANSPORTORDER + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
            ")";
    private static final String DB_DROP_SHIPPLACE = "DROP TABLE IF EXISTS " + DB_SHIPPLACE;
    private static final String DB_DELETE_SHIPPLACE = "DELETE FROM " + DB_SHIPPLACE;
    private static final String DB_CREATEINDEX_SHIPPLACE_TASKID = "CREATE INDEX shipPlaceLineTaskIdIdx ON " + DB_SHIPPLACE + " (" + COLUMN_TASKID + ")";
    /**
     * Unique over the pair (transOrderId, barcode): one barcode may appear once per transport
     * order but may repeat in other orders. SQLiteDatabase.insert returns -1 on the resulting
     * constraint error instead of throwing, so a duplicate is skipped without aborting the
     * surrounding transaction.
     */
    private static final String DB_CREATEINDEX_SHIPPLACE_BARCODE = "CREATE UNIQUE INDEX shipPlaceLineBarcodeIdx ON " + DB_SHIPPLACE + " (" + COLUMN_TRANSORDERID + ", " + COLUMN_BARCODE + ")";

    public static final String DB_DICTIONARY = "Dictionary";
    /**
     * Dictionary type is stored as text (compared with enum names or toString), unlike the integer
     * ordinals in the task tables.
     */
    private static final String DB_CREATE_DICTIONARY = "CREATE TABLE " + DB_DICTIONARY + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_NAME + " text, " +
            COLUMN_ID1C + " text, " +
            COLUMN_TYPE + " text, " +
            COLUMN_PROP1 + " text" +
            ")";
    private static final String DB_DROP_DICTIONARY = "DROP TABLE IF EXISTS " + DB_DICTIONARY;
    private static final String DB_DELETE_DICTIONARY = "DELETE FROM " + DB_DICTIONARY;
    private static final String DB_CREATEINDEX_DICTIONARY_ID1C = "CREATE INDEX dictionaryId1CIdx ON " + DB_DICTIONARY + " (" + COLUMN_ID1C + ")";
    private static final String DB_CREATEINDEX_DICTIONARY_TYPE = "CREATE INDEX dictionaryTypeIdx ON " + DB_DICTIONARY + " (" + COLUMN_TYPE + ")";

    public static final String DB_ACTIONLOG = "ActionLog";
    /**
     * Request and response times are stored as text made by Global.sdfDate422DashTime;
     * cleanActionLogOldData compares these strings with <=.
     */
    private static final String DB_CREATE_ACTIONLOG = "CREATE TABLE " + DB_ACTIONLOG + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_TYPE + " text, " +
            COLUMN_DOCTYPE + " text, " +
            COLUMN_DOCNUM + " text, " +
            COLUMN_PARAMETER + " text, " +
            COLUMN_DATETIMEREQUEST + " date, " +
            COLUMN_DATETIMERESPONSE + " date, " +
            COLUMN_ERROR + " text" +
            ");";
    private static final String DB_DROP_ACTIONLOG = "DROP TABLE IF EXISTS " + DB_ACTIONLOG;
    private static final String DB_CREATEINDEX_ACTIONLOG_DTREQUEST = "CREATE INDEX actionLogDTRequestIdx ON " + DB_ACTIONLOG + " (" + COLUMN_DATETIMEREQUEST + ")";

    public static final String DB_REQUESTLOG = "RequestLog";
    /**
     * Queue of requests waiting to be sent: rowId and type identify the source, error holds the
     * last failure text and attempts counts tries.
     */
    private static final String DB_CREATE_REQUESTLOG = "CREATE TABLE " + DB_REQUESTLOG + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_ROWID + " integer, " +
            COLUMN_TYPE + " text, " +
            COLUMN_ERROR + " text, " +
            COLUMN_ATTEMPTS + " integer" +
            ")";
    /**
     * Neither ActionLog nor RequestLog has a DELETE-all constant, so clearDB leaves both logs in
     * place.
     */
    private static final String DB_DROP_REQUESTLOG = "DROP TABLE IF EXISTS " + DB_REQUESTLOG;


    /**
     * Lazily builds the helper under the class lock; the database name and version come from
     * resources, and only the first caller's context is used. Later calls return the same instance
     * whatever context they pass.
     */
    public static synchronized DBHandler getInstance(Context context) {
        if (dbInstance == null) {
            dbInstance = new DBHandler(context,
                    context.getResources().getString(R.string.dbName),
                    null,
                    context.getResources().getInteger(R.integer.dbVersion));
            // Opening the writable database here is what runs onCreate, onUpgrade or onDowngrade,
            // so the schema is current before any caller gets the instance.
            sqlDB = dbInstance.getWritableDatabase();
        }
        return dbInstance;
    }

    /**
     * Closes only the shared connection in sqlDB; dbInstance and sqlDB keep their references.
     */
    @Override
    public synchronized void close() {
        if (dbInstance != null) {
            sqlDB.close();
        }
    }

    private DBHandler(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        // Passing the application context means the static field does not hold on to an Activity.
        super(context.getApplicationContext(), dbName, factory, dbVersion);
        DBHandler.context = context.getApplicationContext();
    }

    /**
     * Runs when no database file exists yet: tables first, then the indexes that refer to them.
     */
    @Override
    public void onCreate(SQLiteDatabase sqlDB) {
        createTables(sqlDB);
        createIndexes(sqlDB);
    }

    /**
     * Changes the schema only when coming down from version 5, where it creates ActionLog and its
     * index; for any other oldVersion the schema is left as is. All steps run in one transaction
     * that commits only if no statement throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            switch (oldVersion) {
                case 5:
                    db.execSQL(DB_CREATE_ACTIONLOG);
                    db.execSQL(DB_CREATEINDEX_ACTIONLOG_DTREQUEST);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Example: oldVersion 1, newVersion 3. Case 1 adds version and raises oldVersion to 2, case 2
     * creates RequestLog and raises it to 3, and case 3 sees a difference of 0 and breaks. From 1
     * to 4, all three steps run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Steps fall through so that every migration after oldVersion is applied
            switch (oldVersion) {
                case 1: {
                    // This break leaves the whole switch, which stops the fall-through once
                    // oldVersion reaches newVersion.
                    if (newVersion - oldVersion == 0) break;
                    db.execSQL("ALTER TABLE Task ADD COLUMN version integer;");
                    oldVersion++;
                }
                case 2: {
                    if (newVersion - oldVersion == 0) break;
                    db.execSQL(DB_CREATE_REQUESTLOG);
                    oldVersion++;
                }
                case 3: {
                    if (newVersion - oldVersion == 0) break;
                    // These three columns are also in the CREATE statements, so databases made by
                    // onCreate already have them and never pass through this step.
                    db.execSQL("ALTER TABLE TransportOrder ADD COLUMN isTransit integer;");
                    db.execSQL("ALTER TABLE TransportOrder ADD COLUMN mayBeEmpty integer;");
                    db.execSQL("ALTER TABLE ShipPlace ADD COLUMN groupBarcode text;");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops and recreates every table, including Dictionary, ActionLog and RequestLog, so queued
     * requests and dictionaries are lost too; clearDB is the lighter option.
     */
    public void recreateDB() {
        deleteTables(sqlDB);
        createTables(sqlDB);
        createIndexes(sqlDB);
    }

    /**
     * Creates all seven tables in one transaction. When called from onCreate, this is nested
     * inside the transaction that SQLiteOpenHelper already holds.
     */
    public void createTables(SQLiteDatabase sqlDB) {
        sqlDB.beginTransaction();
        sqlDB.execSQL(DB_CREATE_TASK);
        sqlDB.execSQL(DB_CREATE_OPERATION);
        sqlDB.execSQL(DB_CREATE_TRANSPORTORDER);
        sqlDB.execSQL(DB_CREATE_SHIPPLACE);
        sqlDB.execSQL(DB_CREATE_DICTIONARY);
        sqlDB.execSQL(DB_CREATE_ACTIONLOG);
        sqlDB.execSQL(DB_CREATE_REQUESTLOG);
        sqlDB.setTransactionSuccessful();
        sqlDB.endTransaction();
    }

    /**
     * All indexes are plain except the ShipPlace (transOrderId, barcode) one, which is unique; the
     * rest speed up lookups by id1C, docNum, parent ids, dictionary type and request date.
     */
    public void createIndexes(SQLiteDatabase sqlDB) {
        sqlDB.beginTransaction();
        sqlDB.execSQL(DB_CREATEINDEX_TASK_ID1C);
        sqlDB.execSQL(DB_CREATEINDEX_TASK_DOCNUM);
        sqlDB.execSQL(DB_CREATEINDEX_OPERATION_TASKID);
        sqlDB.execSQL(DB_CREATEINDEX_OPERATION_ID1C);
        sqlDB.execSQL(DB_CREATEINDEX_TRANSORDER_TASKID);
        sqlDB.execSQL(DB_CREATEINDEX_TRANSORDER_OPERATIONID);
        sqlDB.execSQL(DB_CREATEINDEX_SHIPPLACE_TASKID);
        sqlDB.execSQL(DB_CREATEINDEX_SHIPPLACE_BARCODE);
        sqlDB.execSQL(DB_CREATEINDEX_DICTIONARY_ID1C);
        sqlDB.execSQL(DB_CREATEINDEX_DICTIONARY_TYPE);
        sqlDB.execSQL(DB_CREATEINDEX_ACTIONLOG_DTREQUEST);
        sqlDB.setTransactionSuccessful();
        sqlDB.endTransaction();
    }

    /**
     * Uses IF EXISTS, so it also works when some tables are missing.
     */
    public void deleteTables(SQLiteDatabase sqlDB) {
        sqlDB.beginTransaction();
        sqlDB.execSQL(DB_DROP_TASK);
        sqlDB.execSQL(DB_DROP_OPERATION);
        sqlDB.execSQL(DB_DROP_TRANSPORTORDER);
        sqlDB.execSQL(DB_DROP_SHIPPLACE);
        sqlDB.execSQL(DB_DROP_DICTIONARY);
        sqlDB.execSQL(DB_DROP_ACTIONLOG);
        sqlDB.execSQL(DB_DROP_REQUESTLOG);
        sqlDB.setTransactionSuccessful();
        sqlDB.endTransaction();
    }

    /**
     * Empties the four task tables directly, children included, in one transaction; Dictionary is
     * emptied only when isDeleteDict is true. ActionLog and RequestLog are never touched here.
     */
    public void clearDB(boolean isDeleteDict) {
        sqlDB.beginTransaction();
        sqlDB.execSQL(DB_DELETE_TASK);
        sqlDB.execSQL(DB_DELETE_OPERATION);
        sqlDB.execSQL(DB_DELETE_TRANSPORTORDER);
        sqlDB.execSQL(DB_DELETE_SHIPPLACE);
        if (isDeleteDict) sqlDB.execSQL(DB_DELETE_DICTIONARY);
        sqlDB.setTransactionSuccessful();
        sqlDB.endTransaction();
    }

    // Empty SOAP elements arrive as "anyType{}"
    public static String transValue(String value) {
        // Example: "anyType{}" becomes "" and "A-17" is returned unchanged; a null argument throws
        // NullPointerException from equals.
        return value.equals("anyType{}") ? "" : value;
    }

    /**
     * Inserts every task in the SOAP list whose id1C is not stored yet, with its full subtree;
     * tasks already present are skipped, and changes to them go through updateTaskBySoapObject.
     * The whole list is one transaction, so an SQLException leaves no partial import. Any other
     * exception, such as a number parse failure, propagates, and endTransaction in finally rolls
     * back.
     */
    public void fillTasks(SoapObject listTasks) {
        // One ContentValues is reused for every task and cleared before each fill, so no column
        // carries over from the previous task.
        ContentValues object = new ContentValues();
        try {
            sqlDB.beginTransaction();
            for (int i = 0; i < listTasks.getPropertyCount(); i++) {
                SoapObject itemTask = (SoapObject) listTasks.getProperty(i);
                String id1C = transValue(itemTask.getProperty(context.getString(R.string.xmlTaskID)).toString());
                Cursor task = getTaskBy1CId(id1C);
                // task is null only when getTaskBy1CId caught an SQLException; then the item is
                // skipped. moveToFirst false means the id1C is not stored yet.
                if (task != null && !task.moveToFirst()) {
                    object.clear();
                    object.put(COLUMN_ID1C, id1C);
                    object.put(COLUMN_DOCNUM, transValue(itemTask.getProperty(context.getString(R.string.xmlDocNum)).toString()));
                    object.put(COLUMN_DOCDATE, transValue(itemTask.getProperty(context.getString(R.string.xmlDocDate)).toString()));
                    object.put(COLUMN_TYPE, Global.string2TaskType(transValue(itemTask.getProperty(context.getString(R.string.xmlDocType)).toString())).ordinal());
                    // New tasks always start as New, whatever state the server reports.
                    object.put(COLUMN_STATUS, Global.TaskStatus.New.ordinal());
                    object.put(COLUMN_CARNUMBER, transValue(itemTask.getProperty(context.getString(R.string.xmlCarNumber)).toString()));
                    // version is parsed without transValue, so an empty "anyType{}" value throws
                    // NumberFormatException and ends the import.
                    object.put(COLUMN_VERSION, Integer.parseInt(itemTask.getProperty(context.getString(R.string.xmlVersion)).toString()));
                    // The returned row id becomes the taskId of every operation, transport order
                    // and ship place inserted below.
                    long taskId = sqlDB.insert(DBHandler.DB_TASK, null, object);

                    // Nested loops follow the SOAP tree: operations, then transport orders, then
                    // ship places. Each insert returns the row id that its children use as a
                    // parent key.
                    SoapObject listOperation = (SoapObject) itemTask.getProperty(context.getString(R.string.xmlOperationList));
                    for (int j = 0; j < listOperation.getPropertyCount(); j++) {
                        SoapObject itemOperation = (SoapObject) listOperation.getProperty(j);
                        long operationId = insertOperationBySoapObj(itemOperation, taskId);

                        SoapObject listTrOrders = (SoapObject) itemOperation.getProperty(context.getString(R.string.xmlTransportOrderList));
                        for (int k = 0; k < listTrOrders.getPropertyCount(); k++) {
                            SoapObject itemTrOrder = (SoapObject) listTrOrders.getProperty(k);
                            long transOrderId = insertTransOrderBySoapObj(itemTrOrder, taskId, operationId);

                            SoapObject listShipPlace = (SoapObject) itemTrOrder.getProperty(context.getString(R.string.xmlShipPlaceList));
                            for (int l = 0; l < listShipPlace.getPropertyCount(); l++) {
                                SoapObject itemShipPlace = (SoapObject) listShipPlace.getProperty(l);
                                insertShipPlaceBySoapObj(itemShipPlace, taskId, transOrderId);
                            }
                        }
                    }
                }
                // Closed whether or not the task was new, since the cursor was opened in both
                // cases.
                if (task != null) task.close();
            }
            // Reached only if no exception was thrown, so the commit covers every task in the
            // list.
            sqlDB.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Takes one task element, not a list. It finds the stored task by id1C and does nothing if it
     * is absent. It stores the new version, reconciles each operation through
     * updateOperationBySoapObj, and then deletes stored operations that are not Done and are
     * missing from the server's list. Example: stored not-done operations A, B, C and server
     * operations B, C, D; D is inserted, B and C are updated, and A is deleted.
     */
    public void updateTaskBySoapObject(SoapObject listTasks) {
        ContentValues object = new ContentValues();
        try {
            sqlDB.beginTransaction();
            String id1C = transValue(listTasks.getProperty(context.getString(R.string.xmlTaskID)).toString());
            Cursor curTask = getTaskBy1CId(id1C);
            // moveToNext on a fresh cursor moves to the first row, so this is true only when the
            // task exists.
            if (curTask.moveToNext()) {
                long taskId = curTask.getLong(curTask.getColumnIndexOrThrow(COLUMN_ID));

                // Snapshot taken before the loop, so operations inserted during this call are not
                // in it and cannot be deleted at the end.
                ArrayList<String> listNotDoneOperation = getListNotDoneOperationsByTaskRowId(taskId);

                ArrayList<String> listForDeleteOperation = new ArrayList<>();

                object.clear();
                object.put(COLUMN_VERSION, Integer.parseInt(listTasks.getProperty(context.getString(R.string.xmlVersion)).toString()));
                // The where clause is built with the numeric row id inline, so no bind arguments
                // are needed.
                sqlDB.update(DBHandler.DB_TASK, object, String.format("%s = %s", COLUMN_ID, taskId), null);

                SoapObject listOperation = (SoapObject) listTasks.getProperty(context.getString(R.string.xmlOperationList));
                for (int i = 0; i < listOperation.getPropertyCount(); i++) {
                    SoapObject itemOperation = (SoapObject) listOperation.getProperty(i);
                    // Collects the id1C of every operation the server still sends; these are
                    // removed from the deletion candidates below.
                    listForDeleteOperation.add(transValue(itemOperation.getProperty(context.getString(R.string.xmlOperationID)).toString()));

                    updateOperationBySoapObj(itemOperation, taskId);
                }

                // After removeAll, only the local not-done operations absent from the server
                // remain, and each of them is deleted by id1C.
                listNotDoneOperation.removeAll(listForDeleteOperation);
                for (String id1CForDel : listNotDoneOperation)
                    deleteOperationById1C(id1CForDel);
            }
            curTask.close();
            sqlDB.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Reconciles one operation by id1C. If it is stored and is Done or Error, it is left
     * unchanged; otherwise its plan times, line number and completed flag are updated and its
     * transport orders are reconciled. If it is not stored, it is inserted with its subtree. The
     * method opens its own transaction, which nests inside updateTaskBySoapObject's. If this inner
     * transaction ends without being marked successful, Android rolls back the whole outer
     * transaction as well.
     */
    public void updateOperationBySoapObj(SoapObject itemOperation, long taskId) {
        ContentValues object = new ContentValues();
        try {
            sqlDB.beginTransaction();
            String id1C = transValue(itemOperation.getProperty(context.getString(R.string.xmlOperationID)).toString());
            Cursor curOperation = getOperationsById1C(id1C);
            if (curOperation.moveToNext()) {
                long operationId = curOperation.getLong(curOperation.getColumnIndexOrThrow(COLUMN_ID));

                // Completed only when the text is exactly "true"; anything else, including
                // "anyType{}", counts as false.
                boolean completed = itemOperation.getProperty(context.getString(R.string.xmlCompleted)).toString().equals("true");

                // Type and status are rebuilt from stored ordinals; a value outside an enum's
                // range throws ArrayIndexOutOfBoundsException.
                Global.OperationType type = Global.OperationType.values()
                        [curOperation.getInt(curOperation.getColumnIndexOrThrow(COLUMN_TYPE))];

                Global.OperationStatus status = Global.OperationStatus.values()
                        [curOperation.getInt(curOperation.getColumnIndexOrThrow(COLUMN_STATUS))];

                // Marking success before returning keeps the outer transaction able to commit. The
                // cursor is closed here because the close at the end of the method is skipped.
                if ((status == Global.OperationStatus.Done) || (status == Global.OperationStatus.Error)) {
                    sqlDB.setTransactionSuccessful();
                    curOperation.close();
                    return;
                }

                // Id1Cs of this operation's transport orders that are not Done, taken before any
                // change, as candidates for deletion.
                ArrayList<String> listNotDoneTransOrder = getListNotDoneTransOrdersByOperationRowId(operationId);

                ArrayList<String> listForDeleteTransOrder = new ArrayList<>();

                object.clear();
                // Plan times are stored as received, without transValue, the same way
                // insertOperationBySoapObj stores them.
                object.put(COLUMN_STARTDTPLAN, itemOperation.getProperty(context.getString(R.string.xmlBeginDateTimePlan)).toString());
                object.put(COLUMN_ENDDTPLAN, itemOperation.getProperty(context.getString(R.string.xmlEndDateTimePlan)).toString());
                object.put(COLUMN_LINENUM, transValue(itemOperation.getProperty(context.getString(R.string.xmlLineNum)).toString()));
                object.put(COLUMN_COMPLETED, completed ? 1 : 0);
                // Status is only ever raised to Done here; a false completed leaves the stored
                // status unchanged.
                if (completed) object.put(COLUMN_STATUS, Global.OperationStatus.Done.ordinal());
                sqlDB.update(DB_OPERATION, object, String.format("%s = %s", COLUMN_ID, operationId), null);

                SoapObject listTransOrder = (SoapObject) itemOperation.getProperty(context.getString(R.string.xmlTransportOrderList));
                for (int i = 0; i < listTransOrder.getPropertyCount(); i++) {
                    SoapObject itemTransOrder = (SoapObject) listTransOrder.getProperty(i);
                    String transOrderId1C = transValue(itemTransOrder.getProperty(context.getString(R.string.xmlTransOrderId)).toString());

                    listForDeleteTransOrder.add(transOrderId1C);

                    // Looked up by id1C and operation type rather than by this operation's row id,
                    // so a transport order id1C stored under operations of different types
                    // resolves to the one under this operation's type.
                    Cursor curTrOrder = getTransportOrderById1C(transOrderId1C, type);
                    if (curTrOrder.moveToNext()) {
                        Global.TransOrderStatus trOrderStatus = Global.TransOrderStatus.values()
                                [curTrOrder.getInt(curTrOrder.getColumnIndexOrThrow(COLUMN_STATUS))];
                        // A Done transport order is left as it is, ship places included, and its
                        // id1C stays in listForDeleteTransOrder, so it is not deleted either.
                        if (trOrderStatus != Global.TransOrderStatus.Done) {
                            long transOrderId = curTrOrder.getLong(curOperation.getColumnIndexOrThrow(COLUMN_ID));

                            // Barcodes of Done ship places, and barcodes of ship places that are
                            // neither Done nor flagged isAdded, both taken before the ship places
                            // are changed.
                            ArrayList<String> listTaskDoneLine = getListTaskDoneShipPlaces(transOrderId);
                            ArrayList<String> listNotTaskDoneLine = getListNotTaskDoneShipPlaces(transOrderId);

                            ArrayList<String> listForDeleteLine = new ArrayList<>();

                            object.clear();
                            object.put(COLUMN_LINENUM, Integer.valueOf(itemTransOrder.getProperty(context.getString(R.string.xmlLineNum)).toString()));
                            object.put(COLUMN_SHIPPLACEQTY, Double.valueOf(itemTransOrder.getProperty(context.getString(R.string.xmlShipPlaceQty)).toString()));
                            // Status becomes Done only when the optional completed property is
                            // present and "true"; otherwise it is reset to New, replacing any
                            // other status stored for this not-Done order.
                            object.put(COLUMN_STATUS, (itemTransOrder.hasProperty(context.getString(R.string.xmlCompleted)) &&
                                    itemTransOrder.getProperty(context.getString(R.string.xmlCompleted)).toString().equals("true")) ?
                                    Global.TransOrderStatus.Done.ordinal() : Global.TransOrderStatus.New.ordinal());
                            sqlDB.update(DB_TRANSPORTORDER, object, String.format("%s = %s", COLUMN_ID, transOrderId), null);

                            SoapObject listLinesRoute = (SoapObject) itemTransOrder.getProperty(context.getString(R.string.xmlShipPlaceList));
                            for (int j = 0; j < listLinesRoute.getPropertyCount(); j++) {
                                SoapObject itemTR = (SoapObject) listLinesRoute.getProperty(j);
                                String barcode = transValue(itemTR.getProperty(context.getString(R.string.xmlBarCode)).toString());
                                listForDeleteLine.add(barcode);

                                // The barcode is matched by operation type across all transport
                                // orders of that type, not only this one; an existing match keeps
                                // its row, otherwise the barcode is inserted under this order.
                                Cursor curShipPlace = getShipPlaceByBarcodeAndOperationType(barcode, type);
                                if (curShipPlace.moveToNext()) {
                                    Global.ShipPlaceStatus shipPlaceStatus = Global.ShipPlaceStatus.values()
                                            [curShipPlace.getInt(curShipPlace.getColumnIndexOrThrow(COLUMN_STATUS))];
                                    // A matching ship place that is not Done gets isAdded cleared,
                                    // which returns it to the set that getNotTaskDoneShipPlaces
                                    // reports.
                                    if (shipPlaceStatus != Global.ShipPlaceStatus.Done) {
                                        long shipPlaceId = curShipPlace.getLong(curShipPlace.getColumnIndexOrThrow(COLUMN_ID));

                                        object.clear();
                                        object.put(COLUMN_ISADDED, 0);
                                        sqlDB.update(DB_SHIPPLACE, object, String.format("%s = %s", COLUMN_ID, shipPlaceId), null);
                                    }
                                } else {
                                    insertShipPlaceBySoapObj(itemTR, taskId, transOrderId);
                                }
                                curShipPlace.close();
                            }

                            // Deletes this order's not-Done, not-added ship places whose barcode
                            // the server no longer lists; rows with isAdded 1 are not in that list
                            // and survive.
                            listNotTaskDoneLine.removeAll(listForDeleteLine);
                            for (String barcodeForDel : listNotTaskDoneLine)
                                deleteShipPlaceByBarcode(barcodeForDel, transOrderId);

                            // Example: barcode X is Done locally but absent from the server list,
                            // so every ship place with barcode X under any transport order with
                            // this id1C is flagged isAdded 1.
                            for (String barcode : listTaskDoneLine) {
                                if (!listForDeleteLine.contains(barcode))
                                    setAddedShipPlaceInBothOperations(transOrderId1C, barcode);
                            }
                        }
                    } else {
                        // The transport order is not stored under this operation type, so it is
                        // inserted with all its ship places.
                        long newTrOrderId = insertTransOrderBySoapObj(itemTransOrder, taskId, operationId);

                        SoapObject listLinesRoute = (SoapObject) itemTransOrder.getProperty(context.getString(R.string.xmlShipPlaceList));
                        for (int j = 0; j < listLinesRoute.getPropertyCount(); j++) {
                            SoapObject itemTR = (SoapObject) listLinesRoute.getProperty(j);
                            insertShipPlaceBySoapObj(itemTR, taskId, newTrOrderId);
                        }
                    }
                    curTrOrder.close();
                }

                // Deletes not-Done transport orders of this operation that the server dropped; the
                // delete is matched by id1C and operation type.
                listNotDoneTransOrder.removeAll(listForDeleteTransOrder);
                for (String trOrderId1CForDel : listNotDoneTransOrder)
                    deleteTransportOrderById1C(trOrderId1CForDel, type);
            } else {
                // The operation is unknown locally, so the whole subtree is inserted, as fillTasks
                // does for a new task.
                long newOperationId = insertOperationBySoapObj(itemOperation, taskId);

                SoapObject listTrOrders = (SoapObject) itemOperation.getProperty(context.getString(R.string.xmlTransportOrderList));
                for (int k = 0; k < listTrOrders.getPropertyCount(); k++) {
                    SoapObject itemTrOrder = (SoapObject) listTrOrders.getProperty(k);
                    long newTrOrderId = insertTransOrderBySoapObj(itemTrOrder, taskId, newOperationId);

                    SoapObject listLinesRoute = (SoapObject) itemTrOrder.getProperty(context.getString(R.string.xmlShipPlaceList));
                    for (int j = 0; j < listLinesRoute.getPropertyCount(); j++) {
                        SoapObject itemTR = (SoapObject) listLinesRoute.getProperty(j);
                        insertShipPlaceBySoapObj(itemTR, taskId, newTrOrderId);
                    }
                }
            }
            curOperation.close();

            sqlDB.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Builds an operation row from SOAP data and returns the new row id, or -1 if the insert
     * fails. Status starts Done when completed is "true" and New otherwise.
     */
    public long insertOperationBySoapObj(SoapObject itemOperation, long taskId) {
        ContentValues object = new ContentValues();

        boolean completed = itemOperation.getProperty(context.getString(R.string.xmlCompleted)).toString().equals("true");
        // Both fact times start as Global.dateNull formatted by sdfDateTimeUTS, the same formatter
        // updateOperation uses for real times.
        String startDTFact = Global.sdfDateTimeUTS.format(Global.dateNull);

        object.clear();
        object.put(COLUMN_TASKID, taskId);
        object.put(COLUMN_ID1C, transValue(itemOperation.getProperty(context.getString(R.string.xmlOperationID)).toString()));
        object.put(COLUMN_ADDRESS, transValue(itemOperation.getProperty(context.getString(R.string.xmlAddress)).toString()));
        object.put(COLUMN_TYPE, Global.string2OperationType(transValue(itemOperation.getProperty(context.getString(R.string.xmlType)).toString())).ordinal());
        object.put(COLUMN_STARTDTPLAN, itemOperation.getProperty(context.getString(R.string.xmlBeginDateTimePlan)).toString());
        object.put(COLUMN_ENDDTPLAN, itemOperation.getProperty(context.getString(R.string.xmlEndDateTimePlan)).toString());
        object.put(COLUMN_STARTDTFACT, startDTFact);
        object.put(COLUMN_ENDDTFACT, startDTFact);
        // lineNum is inserted as text into an integer column. SQLite's integer affinity stores
        // numeric text such as "3" as the integer 3, so ORDER BY lineNum sorts numerically.
        object.put(COLUMN_LINENUM, transValue(itemOperation.getProperty(context.getString(R.string.xmlLineNum)).toString()));
        object.put(COLUMN_COMPLETED, completed ? 1 : 0);
        object.put(COLUMN_STATUS, completed ? Global.OperationStatus.Done.ordinal() : Global.OperationStatus.New.ordinal());
        object.put(COLUMN_ERROR, "");
        return sqlDB.insert(DBHandler.DB_OPERATION, null, object);
    }

    /**
     * Builds a transport order row and returns its row id, or -1 on failure. lineNum and
     * shipPlaceQty are parsed without transValue, so empty values throw NumberFormatException.
     */
    public long insertTransOrderBySoapObj(SoapObject itemTransOrder, long taskId, long operationId) {
        ContentValues object = new ContentValues();

        boolean isTransit = itemTransOrder.getProperty(context.getString(R.string.xmlIsTransit)).toString().equals("true");
        boolean mayBeEmpty = itemTransOrder.getProperty(context.getString(R.string.xmlMayBeEmpty)).toString().equals("true");

        object.clear();
        object.put(COLUMN_TASKID, taskId);
        object.put(COLUMN_OPERATIONID, operationId);
        object.put(COLUMN_ID1C, transValue(itemTransOrder.getProperty(context.getString(R.string.xmlTransOrderId)).toString()));
        object.put(COLUMN_ADDRESS, transValue(itemTransOrder.getProperty(context.getString(R.string.xmlAddress)).toString()));
        object.put(COLUMN_DOCNUM, transValue(itemTransOrder.getProperty(context.getString(R.string.xmlDocNum)).toString()));
        object.put(COLUMN_LINENUM, Integer.valueOf(itemTransOrder.getProperty(context.getString(R.string.xmlLineNum)).toString()));
        // shipPlaceQty is parsed as a Double; the integer column stores a whole value such as 3.0
        // as the integer 3.
        object.put(COLUMN_SHIPPLACEQTY, Double.valueOf(itemTransOrder.getProperty(context.getString(R.string.xmlShipPlaceQty)).toString()));
        object.put(COLUMN_ISTRANSIT, isTransit ? 1 : 0);
        object.put(COLUMN_MAYBEEMPTY, mayBeEmpty ? 1 : 0);
        // completed is optional here, checked with hasProperty, while operations read it
        // unconditionally.
        object.put(COLUMN_STATUS, (itemTransOrder.hasProperty(context.getString(R.string.xmlCompleted)) &&
                itemTransOrder.getProperty(context.getString(R.string.xmlCompleted)).toString().equals("true")) ?
                Global.TransOrderStatus.Done.ordinal() : Global.TransOrderStatus.New.ordinal());
        return sqlDB.insert(DBHandler.DB_TRANSPORTORDER, null, object);
    }

    /**
     * New ship places start New, with isAdded 0 and an empty group barcode. The insert result is
     * ignored, so a barcode already stored for this transport order is dropped by the unique
     * index.
     */
    public void insertShipPlaceBySoapObj(SoapObject itemShipPlace, long taskId, long transOrderId) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_TASKID, taskId);
        object.put(COLUMN_TRANSORDERID, transOrderId);
        object.put(COLUMN_DICTID1C, transValue(itemShipPlace.getProperty(context.getString(R.string.xmlShipPlaceTypeId)).toString()));

        object.put(COLUMN_ISADDED, 0);
        object.put(COLUMN_BARCODE, transValue(itemShipPlace.getProperty(context.getString(R.string.xmlBarCode)).toString()));
        object.put(COLUMN_STATUS, Global.ShipPlaceStatus.New.ordinal());
        object.put(COLUMN_GROUPBARCODE, "");
        sqlDB.insert(DBHandler.DB_SHIPPLACE, null, object);
    }

    /**
     * Inserts dictionary entries whose (id1C, type) pair is not stored yet; existing entries are
     * left unchanged even when the name differs. One transaction covers the whole list, with the
     * same SQLException handling as fillTasks.
     */
    public void fillDictionaries(SoapObject listDict) {
        ContentValues object = new ContentValues();
        try {
            sqlDB.beginTransaction();
            for (int i = 0; i < listDict.getPropertyCount(); i++) {
                SoapObject itemDict = (SoapObject) listDict.getProperty(i);
                String dictId1C = transValue(itemDict.getProperty(context.getString(R.string.xmlDictId)).toString());
                Cursor dictionary = getDictBy1CIdAndType(dictId1C, transValue(itemDict.getProperty(context.getString(R.string.xmlType)).toString()));
                if (!dictionary.moveToFirst()) {
                    object.clear();
                    object.put(COLUMN_ID1C, dictId1C);
                    object.put(COLUMN_TYPE, transValue(itemDict.getProperty(context.getString(R.string.xmlType)).toString()));
                    object.put(COLUMN_NAME, transValue(itemDict.getProperty(context.getString(R.string.xmlName)).toString()));
                    // prop1 is optional in the SOAP item; a missing property is stored as an empty
                    // string.
                    object.put(COLUMN_PROP1, itemDict.hasProperty(context.getString(R.string.xmlProp1)) ? transValue(itemDict.getProperty(context.getString(R.string.xmlProp1)).toString()) : "");
                    sqlDB.insert(DBHandler.DB_DICTIONARY, null, object);
                }
                dictionary.close();
            }
            sqlDB.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Returns an open cursor over tasks with this id1C, or null if the query threw SQLException;
     * callers check for null and close the cursor.
     */
    public Cursor getTaskBy1CId(String id1C) {
        Cursor cursor = null;
        try {
            String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ?", DB_TASK, COLUMN_ID1C);
            cursor = this.getReadableDatabase().rawQuery(sqlSelect, new String[]{id1C});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    public Cursor getDictBy1CIdAndType(String id1C, String type) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?", DB_DICTIONARY, COLUMN_ID1C, COLUMN_TYPE);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{id1C, type});
    }

    public Cursor getTaskByRowId(long taskId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ?", DB_TASK, COLUMN_ID);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(taskId)});
    }

    /**
     * Lists tasks of one type whose status is not Done, newest docDate first. A non-empty
     * searchString adds a LIKE on docNum or docDate. Example: "12" becomes "%12%" and matches
     * docNum "A-123"; % and _ typed by the user also act as wildcards. An empty string means no
     * filter, and null throws NullPointerException. Returns null if the query throws SQLException.
     */
    public Cursor getNotDoneTasks(Global.TaskType taskType, String searchString) {
        try {
            String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ? AND %s <> ?", DB_TASK, COLUMN_TYPE, COLUMN_STATUS);
            String[] selectionArgs = new String[]{String.valueOf(taskType.ordinal()),
                    String.valueOf(Global.TaskStatus.Done.ordinal())};
            if (!searchString.equals("")) {
                sqlSelect = String.format(" %s AND (%s LIKE ? OR %s LIKE ?)",
                        sqlSelect, COLUMN_DOCNUM, COLUMN_DOCDATE);
                String pattern = "%" + searchString + "%";
                // The first two arguments are kept and the pattern is bound twice, once per LIKE
                // placeholder.
                selectionArgs = new String[]{selectionArgs[0], selectionArgs[1], pattern, pattern};
            }
            sqlSelect = String.format("%s ORDER BY %s DESC", sqlSelect, COLUMN_DOCDATE);
            return this.getReadableDatabase().rawQuery(sqlSelect, selectionArgs);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sets one transport order's status to the given ordinal by row id.
     */
    public void setTransportOrderStatus(long transOrderRowId, Global.TransOrderStatus status) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_STATUS, status.ordinal());
        sqlDB.update(DB_TRANSPORTORDER, object, String.format("%s = %s", COLUMN_ID, transOrderRowId), null);
    }

    /**
     * Operations of a task ordered by lineNum; when isShowDone is false, Done ones are excluded by
     * an inlined ordinal, formatted with Locale.US so the digits stay ASCII.
     */
    public Cursor getOperationsByTaskRowId(long taskId, boolean isShowDone) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ? %s ORDER BY %s ASC",
                DB_OPERATION, COLUMN_TASKID, isShowDone ? "" :
                        String.format(Locale.US, "AND %s <> %d", COLUMN_STATUS, Global.OperationStatus.Done.ordinal()), COLUMN_LINENUM);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(taskId)});
    }

    public Cursor getOperationsByRowId(long rowId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ?", DB_OPERATION, COLUMN_ID);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(rowId)});
    }

    /**
     * Matches id1C across every task; callers take only the first row.
     */
    public Cursor getOperationsById1C(String operationId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ?", DB_OPERATION, COLUMN_ID1C);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{operationId});
    }

    /**
     * Deletes every operation row with this id1C, in any task.
     */
    public void deleteOperationById1C(String operationId) {
        String sqlDelete = String.format("DELETE FROM %s WHERE %s = ?", DB_OPERATION, COLUMN_ID1C);
        sqlDB.execSQL(sqlDelete, new String[]{operationId});
    }

    /**
     * Operations of the task whose status is anything but Done, Error included.
     */
    public Cursor getNotDoneOperationsByTaskRowId(long taskId) {
        String sqlSelect = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? AND %s <> %d", DB_OPERATION, COLUMN_TASKID, COLUMN_STATUS, Global.OperationStatus.Done.ordinal());
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(taskId)});
    }

    /**
     * Reads getNotDoneOperationsByTaskRowId into a list of id1C strings and closes the cursor; the
     * list is empty when none match.
     */
    public ArrayList<String> getListNotDoneOperationsByTaskRowId(long taskId) {
        ArrayList<String> listOperationId1C = new ArrayList<>();
        Cursor operations = getNotDoneOperationsByTaskRowId(taskId);
        while (operations.moveToNext()) {
            String operationId1C = operations.getString(operations.getColumnIndexOrThrow(DBHandler.COLUMN_ID1C));
            listOperationId1C.add(operationId1C);
        }
        operations.close();
        return listOperationId1C;
    }

    /**
     * Transport orders of one operation whose status is not Done.
     */
    public Cursor getNotDoneTransOrdersByOperationRowId(long operationId) {
        String sqlSelect = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? AND %s <> %d",
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, COLUMN_STATUS, Global.TransOrderStatus.Done.ordinal());
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationId)});
    }

    /**
     * id1C strings of getNotDoneTransOrdersByOperationRowId's rows, with the cursor closed before
     * returning.
     */
    public ArrayList<String> getListNotDoneTransOrdersByOperationRowId(long operationId) {
        ArrayList<String> listTrOrderId1C = new ArrayList<>();
        Cursor transOrders = getNotDoneTransOrdersByOperationRowId(operationId);
        while (transOrders.moveToNext()) {
            String trOrderId1C = transOrders.getString(transOrders.getColumnIndexOrThrow(DBHandler.COLUMN_ID1C));
            listTrOrderId1C.add(trOrderId1C);
        }
        transOrders.close();
        return listTrOrderId1C;
    }

    /**
     * Updates only the columns whose arguments are non-null, so callers can change a single field.
     * With every argument null the ContentValues is empty, and SQLiteDatabase.update rejects empty
     * values with IllegalArgumentException.
     */
    public void updateOperation(long operationId, Date startDTFact, Date endDTFact, Boolean completed,
                                Global.OperationStatus status, String error) {
        ContentValues object = new ContentValues();
        object.clear();
        if (startDTFact != null) {
            // Fact times use sdfDateTimeUTS, the same format insertOperationBySoapObj uses for the
            // initial Global.dateNull value.
            object.put(COLUMN_STARTDTFACT, Global.sdfDateTimeUTS.format(startDTFact));
        }
        if (endDTFact != null) {
            object.put(COLUMN_ENDDTFACT, Global.sdfDateTimeUTS.format(endDTFact));
        }
        if (completed != null) {
            object.put(COLUMN_COMPLETED, completed ? 1 : 0);
        }
        if (status != null) {
            object.put(COLUMN_STATUS, status.ordinal());
        }
        if (error != null) {
            object.put(COLUMN_ERROR, error);
        }
        sqlDB.update(DB_OPERATION, object, String.format("%s = %s", COLUMN_ID, operationId), null);
    }

    /**
     * All transport order columns plus curShipPlaceQty, the number of Done ship places, for one
     * operation, ordered by lineNum. The Done test sits in the join condition, so other ship
     * places do not join and COUNT of the NULL side gives 0. Example: 5 ship places, 2 Done, gives
     * 2.
     */
    public Cursor getTransportOrdersByOperationRowIdWithCurQty(long operationId) {
        String formatString = "SELECT %s.*, COUNT(%s.%s) AS %s FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s AND %s.%s = %d " +
                "WHERE %s.%s = ? GROUP BY %s.%s ORDER BY %s.%s ASC";
        String sqlSelect = String.format(Locale.US, formatString, DB_TRANSPORTORDER, DB_SHIPPLACE, COLUMN_ID, COLUMN_CURSHIPPLACEQTY,
                DB_TRANSPORTORDER, DB_SHIPPLACE, DB_SHIPPLACE, COLUMN_TRANSORDERID, DB_TRANSPORTORDER, COLUMN_ID, DB_SHIPPLACE, COLUMN_STATUS, Global.ShipPlaceStatus.Done.ordinal(),
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, DB_TRANSPORTORDER, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_LINENUM);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationId)});
    }

    /**
     * Returns one row per address (point) of the operation, ordered by lineNum. shipPlaceQty
     * becomes the larger of the ship place count and the planned quantity. Example: 4 ship places
     * against a planned 3 gives 4. curShipPlaceQty counts Done ship places. Bare
     * columns, including the planned shipPlaceQty in the CASE, come from a single row of each
     * address group. An address without ship places yields count 0 and sum 0.
     */
    public Cursor getTransOrdersByPointAndOperationWithCurQty(long operationId) {
        // Placeholders are filled strictly in the order of the argument list below, and the Done
        // ordinal is inlined with Locale.US. Because _id is a bare column, a caller needing every
        // transport order at an address should use getTransOrderRowIdList.
        String formatString = "SELECT %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, " +
                        "CASE WHEN COUNT(%s.%s) > %s.%s THEN COUNT(%s.%s) ELSE %s.%s END AS %s, " +
                        "SUM(CASE WHEN %s.%s = %d THEN 1 ELSE 0 END) AS %s " +
                        "FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = ? " +
                        "GROUP BY %s.%s ORDER BY %s.%s ASC";
        String sqlSelect = String.format(Locale.US, formatString, DB_TRANSPORTORDER, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_TASKID,
                DB_TRANSPORTORDER, COLUMN_ADDRESS, DB_TRANSPORTORDER, COLUMN_LINENUM, DB_TRANSPORTORDER, COLUMN_STATUS,
                DB_SHIPPLACE, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_SHIPPLACEQTY, DB_SHIPPLACE, COLUMN_ID,
                DB_TRANSPORTORDER, COLUMN_SHIPPLACEQTY, COLUMN_SHIPPLACEQTY, DB_SHIPPLACE, COLUMN_STATUS, Global.ShipPlaceStatus.Done.ordinal(), COLUMN_CURSHIPPLACEQTY,
                DB_TRANSPORTORDER, DB_SHIPPLACE, DB_SHIPPLACE, COLUMN_TRANSORDERID, DB_TRANSPORTORDER, COLUMN_ID,
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, DB_TRANSPORTORDER, COLUMN_ADDRESS, DB_TRANSPORTORDER, COLUMN_LINENUM);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationId)});
    }

    /**
     * Returns only _id, status, isTransit and mayBeEmpty of the operation's transport orders at
     * one address; callers read nothing else from it.
     */
    public Cursor getTransOrdersByPointAndOperation(long operationId, String address) {
        String sqlSelect = String.format("SELECT %s, %s, %s, %s FROM %s " +
                        "WHERE %s = ? AND %s = ?", COLUMN_ID, COLUMN_STATUS, COLUMN_ISTRANSIT, COLUMN_MAYBEEMPTY, DB_TRANSPORTORDER,
                COLUMN_OPERATIONID, COLUMN_ADDRESS);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationId), address});
    }

    /**
     * Given an operation, matched by both its row id and id1C, this finds its transport orders. It
     * then finds the other transport orders in the same task with the same docNum and returns the
     * Loading-type operations that own them. An operation whose orders share no docNum with a
     * Loading operation yields no rows. Several matching orders can yield the same operation more
     * than once; callers use the first row.
     */
    public Cursor getPairOperationByOperationIdAnd1CId(long currentOperationId, String operation1CId) {
        String formatString = "SELECT tab2.* FROM %s " +
                        "INNER JOIN %s ON %s.%s = %s.%s AND %s.%s = %s.%s " +
                        "INNER JOIN %s AS tab1 ON tab1.%s = %s.%s AND tab1.%s = %s.%s " +
                        "AND tab1.%s <> %s.%s " +
                        "INNER JOIN %s AS tab2 ON tab2.%s = tab1.%s AND tab2.%s = tab1.%s " +
                        "AND tab2.%s = %d " +
                        "WHERE %s.%s = ? AND %s.%s = ?";
        String sqlSelect = String.format(Locale.US, formatString, DB_OPERATION, DB_TRANSPORTORDER,
                DB_TRANSPORTORDER, COLUMN_TASKID, DB_OPERATION, COLUMN_TASKID, DB_TRANSPORTORDER, COLUMN_OPERATIONID,
                DB_OPERATION, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_TASKID,
                DB_TRANSPORTORDER, COLUMN_TASKID, COLUMN_DOCNUM, DB_TRANSPORTORDER, COLUMN_DOCNUM,
                COLUMN_ID, DB_TRANSPORTORDER, COLUMN_ID, DB_OPERATION, COLUMN_TASKID,
                COLUMN_TASKID, COLUMN_ID, COLUMN_OPERATIONID, COLUMN_TYPE, Global.OperationType.Loading.ordinal(),
                DB_OPERATION, COLUMN_ID, DB_OPERATION, COLUMN_ID1C);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(currentOperationId), operation1CId});
    }

    /**
     * Example: if no paired Loading operation is found, the result is false. If one is found and
     * it has orders at the address with one not Done, the result is false. If it has no orders at
     * the address at all, the result stays true, since result is set before the loop.
     */
    public boolean isTransOrdersByPointAndOperationDone(long currentOperationId, String operation1CId, String address) {
        boolean result = false;
        Cursor pairOperations = getPairOperationByOperationIdAnd1CId(currentOperationId, operation1CId);
        if (pairOperations.moveToNext()) {
            OperationObject pairOperation = OperationObject.fromCursor(pairOperations);
            Cursor transOrders = getTransOrdersByPointAndOperation(pairOperation.getId(), address);
            result = true;
            while (transOrders.moveToNext()) {
                TransportOrderObject pairTransOrder = TransportOrderObject.fromCursor(transOrders);
                if (pairTransOrder.getStatus() != Global.TransOrderStatus.Done) result = false;
            }
            transOrders.close();
        }
        pairOperations.close();
        return result;
    }

    /**
     * Row ids of every transport order of the operation at the address, in query order; the list
     * is empty when none match.
     */
    public ArrayList<Long> getTransOrderRowIdList(long operationRowId, String address) {
        ArrayList<Long> curListTrOrderId = new ArrayList<>();
        Cursor curTransportOrders = getTransOrdersByPointAndOperation(operationRowId, address);
        while (curTransportOrders.moveToNext()) {
            long transOrderId = curTransportOrders.getLong(curTransportOrders.getColumnIndexOrThrow(DBHandler.COLUMN_ID));
            curListTrOrderId.add(transOrderId);
        }
        curTransportOrders.close();
        return curListTrOrderId;
    }

    /**
     * True as soon as any transport order at the address has isTransit above 0. The cursor is
     * closed on both exits.
     */
    public boolean transOrderIsTransit(long operationRowId, String address) {
        Cursor curTransportOrders = getTransOrdersByPointAndOperation(operationRowId, address);
        while (curTransportOrders.moveToNext()) {
            int isTransit = curTransportOrders.getInt(curTransportOrders.getColumnIndexOrThrow(DBHandler.COLUMN_ISTRANSIT));
            if (isTransit > 0) {
                curTransportOrders.close();
                return true;
            }
        }
        curTransportOrders.close();
        return false;
    }

    /**
     * Same scan as transOrderIsTransit, but on mayBeEmpty.
     */
    public boolean transOrderMayBeEmpty(long operationRowId, String address) {
        Cursor curTransportOrders = getTransOrdersByPointAndOperation(operationRowId, address);
        while (curTransportOrders.moveToNext()) {
            int mayBeEmpty = curTransportOrders.getInt(curTransportOrders.getColumnIndexOrThrow(DBHandler.COLUMN_MAYBEEMPTY));
            if (mayBeEmpty > 0) {
                curTransportOrders.close();
                return true;
            }
        }
        curTransportOrders.close();
        return false;
    }

    /**
     * Whole transport order row by _id; empty cursor when the id is unknown.
     */
    public Cursor getTransportOrderByRowId(long transOrderRowId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ?", DB_TRANSPORTORDER, COLUMN_ID);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(transOrderRowId)});
    }

    /**
     * The type ordinal is bound as text. SQLite applies the integer column's affinity to that
     * operand in the comparison, so "1" matches 1.
     */
    public Cursor getTransportOrderById1C(String transOrderId1C, Global.OperationType operationType) {
        String formatString = "SELECT %s.* FROM %s INNER JOIN %s ON %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = ?";
        String sqlSelect = String.format(formatString, DB_TRANSPORTORDER,
                DB_TRANSPORTORDER, DB_OPERATION, DB_OPERATION, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_OPERATIONID,
                DB_TRANSPORTORDER, COLUMN_ID1C, DB_OPERATION, COLUMN_TYPE);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{transOrderId1C, String.valueOf(operationType.ordinal())});
    }

    /**
     * Deletes transport orders with this id1C whose operation has the given type, in any task.
     * Bind values follow the placeholder order: type first, then id1C.
     */
    public void deleteTransportOrderById1C(String transOrderId1C, Global.OperationType operationType) {
        String formatString = "DELETE FROM %s " +
                        "WHERE %s IN (SELECT %s FROM %s WHERE %s = ?) AND %s = ?";
        String sqlDelete = String.format(formatString, DB_TRANSPORTORDER, COLUMN_OPERATIONID,
                COLUMN_ID, DB_OPERATION, COLUMN_TYPE, COLUMN_ID1C);
        sqlDB.execSQL(sqlDelete, new String[]{String.valueOf(operationType.ordinal()), transOrderId1C});
    }

    /**
     * Sets a task's status ordinal by row id.
     */
    public void setTaskStatus(long taskId, Global.TaskStatus status) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_STATUS, status.ordinal());
        sqlDB.update(DB_TASK, object, String.format("%s = %s", COLUMN_ID, taskId), null);
    }

    /**
     * True returns only Done ship places, false returns all of them.
     */
    public Cursor getShipPlacesByTransOrderRowId(long transOrderRowId, boolean onlyDone) {
        String sqlSelect = String.format("SELECT %s.* FROM %s WHERE %s = ?",
                DB_SHIPPLACE, DB_SHIPPLACE, COLUMN_TRANSORDERID);
        if (onlyDone)
            sqlSelect += String.format(Locale.US, " AND %s = %d", COLUMN_STATUS, Global.ShipPlaceStatus.Done.ordinal());
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(transOrderRowId)});
    }

    /**
     * Builds one text line per dictionary name for the ship places at an address: done count,
     * total count and name. Example: names P and Q, with 1 of 3 and 2 of 2 Done, give "1 / 3 - P"
     * and "2 / 2 - Q" on separate lines. Ship places whose dictId1C has no dictionary row are left
     * out by the inner join. An address with nothing gives "".
     */
    public String getShipPlaceQtyByType(long operationRowId, String address) {
        String formatString = "SELECT %s.%s, SUM(CASE WHEN %s.%s = %d THEN 1 ELSE 0 END) AS %s, " +
                        "COUNT(%s.%s) AS %s " +
                        "FROM %s " +
                        "LEFT OUTER JOIN %s ON %s.%s = %s.%s " +
                        "INNER JOIN %s ON %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = ? " +
                        "GROUP BY %s.%s";
        String sqlSelect = String.format(Locale.US, formatString, DB_DICTIONARY, COLUMN_NAME, DB_SHIPPLACE, COLUMN_STATUS,
                Global.ShipPlaceStatus.Done.ordinal(), COLUMN_CURSHIPPLACEQTY,
                DB_SHIPPLACE, COLUMN_ID, COLUMN_SHIPPLACEQTY, DB_SHIPPLACE,
                DB_TRANSPORTORDER, DB_TRANSPORTORDER, COLUMN_ID, DB_SHIPPLACE, COLUMN_TRANSORDERID,
                DB_DICTIONARY, DB_DICTIONARY, COLUMN_ID1C, DB_SHIPPLACE, COLUMN_DICTID1C,
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, DB_TRANSPORTORDER, COLUMN_ADDRESS,
                DB_DICTIONARY, COLUMN_NAME);
        Cursor shipPlacesByType = this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationRowId), address});
        String resultString = "";
        while (shipPlacesByType.moveToNext()) {
            String typeName = shipPlacesByType.getString(shipPlacesByType.getColumnIndexOrThrow(DBHandler.COLUMN_NAME));
            int shipPlaceQty = shipPlacesByType.getInt(shipPlacesByType.getColumnIndexOrThrow(DBHandler.COLUMN_SHIPPLACEQTY));
            int curShipPlaceQty = shipPlacesByType.getInt(shipPlacesByType.getColumnIndexOrThrow(DBHandler.COLUMN_CURSHIPPLACEQTY));
            // The newline is prefixed only once the string is non-empty, so lines are separated
            // but not started with a newline.
            resultString += String.format(Locale.US, "%s%d / %d - %s",
                    resultString.equals("") ? "" : "\n", curShipPlaceQty, shipPlaceQty, typeName);
        }
        shipPlacesByType.close();
        return resultString;
    }

    /**
     * Ship place columns for an address plus a name column; the dictionary join is limited to the
     * ShipPlace dictionary type by enum name. A ship place with no matching entry gets the
     * dictNotFound resource text.
     */
    public Cursor getShipPlacesByPointAndOperation(long operationRowId, String address) {
        String formatString = "SELECT %s.*, CASE WHEN %s.%s ISNULL THEN '%s' ELSE %s.%s END AS %s " +
                        "FROM %s " +
                        "INNER JOIN %s ON %s.%s = %s.%s " +
                        "LEFT OUTER JOIN %s ON %s.%s = %s.%s AND %s.%s = '%s' " +
                        "WHERE %s.%s = ? AND %s.%s = ?";
        String sqlSelect = String.format(formatString, DB_SHIPPLACE, DB_DICTIONARY, COLUMN_NAME,
                context.getString(R.string.dictNotFound), DB_DICTIONARY, COLUMN_NAME, COLUMN_NAME,
                DB_SHIPPLACE,
                DB_TRANSPORTORDER, DB_TRANSPORTORDER, COLUMN_ID, DB_SHIPPLACE, COLUMN_TRANSORDERID,
                DB_DICTIONARY, DB_DICTIONARY, COLUMN_ID1C, DB_SHIPPLACE, COLUMN_DICTID1C,
                DB_DICTIONARY, COLUMN_TYPE, Global.DictType.ShipPlace.name(),
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, DB_TRANSPORTORDER, COLUMN_ADDRESS);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationRowId), address});
    }

    /**
     * Ship places of the order that are neither Done nor flagged isAdded; updateOperationBySoapObj
     * deletes from this set when the server omits a barcode.
     */
    public Cursor getNotTaskDoneShipPlaces(long transOrderRowId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ? " +
                "AND %s <> ? AND %s = 0", DB_SHIPPLACE, COLUMN_TRANSORDERID, COLUMN_STATUS, COLUMN_ISADDED);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(transOrderRowId),
                String.valueOf(Global.ShipPlaceStatus.Done.ordinal())});
    }

    /**
     * Not-Done ship places at an address across the operation's transport orders, whatever their
     * isAdded flag.
     */
    public Cursor getNotTaskDoneShipPlacesByPoint(long operationRowId, String address) {
        String formatString = "SELECT %s.* FROM %s " +
                        "INNER JOIN %s ON %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = ? " +
                        "AND %s.%s <> ? ";
        String sqlSelect = String.format(formatString, DB_SHIPPLACE,
                DB_SHIPPLACE, DB_TRANSPORTORDER, DB_TRANSPORTORDER, COLUMN_ID, DB_SHIPPLACE, COLUMN_TRANSORDERID,
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, DB_TRANSPORTORDER, COLUMN_ADDRESS,
                DB_SHIPPLACE, COLUMN_STATUS);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationRowId),
                address, String.valueOf(Global.ShipPlaceStatus.Done.ordinal())});
    }

    /**
     * Barcodes from getNotTaskDoneShipPlaces as a list, with the cursor closed.
     */
    public ArrayList<String> getListNotTaskDoneShipPlaces(long transOrderRowId) {
        ArrayList<String> curListBarCodes = new ArrayList<>();
        Cursor curShipPlaces = getNotTaskDoneShipPlaces(transOrderRowId);
        while (curShipPlaces.moveToNext()) {
            String barcode = curShipPlaces.getString(curShipPlaces.getColumnIndexOrThrow(DBHandler.COLUMN_BARCODE));
            curListBarCodes.add(barcode);
        }
        curShipPlaces.close();
        return curListBarCodes;
    }

    /**
     * Barcodes of the order's Done ship places as a list, with the cursor closed.
     */
    public ArrayList<String> getListTaskDoneShipPlaces(long transOrderRowId) {
        ArrayList<String> curListBarCodes = new ArrayList<>();
        Cursor curShipPlaces = getShipPlacesByTransOrderRowId(transOrderRowId, true);
        while (curShipPlaces.moveToNext()) {
            String barcode = curShipPlaces.getString(curShipPlaces.getColumnIndexOrThrow(DBHandler.COLUMN_BARCODE));
            curListBarCodes.add(barcode);
        }
        curShipPlaces.close();
        return curListBarCodes;
    }

    /**
     * Sets one ship place's status by row id.
     */
    public void setShipPlaceStatus(long rowId, Global.ShipPlaceStatus status) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_STATUS, status.ordinal());
        sqlDB.update(DB_SHIPPLACE, object, String.format(Locale.US, "%s = %d", COLUMN_ID, rowId), null);
    }

    /**
     * Flags isAdded 1 on the ship place with this barcode under every transport order sharing the
     * id1C, which covers the same order stored under more than one operation.
     */
    public void setAddedShipPlaceInBothOperations(String transOrderId1C, String barcode) {
        String formatString = "UPDATE %s SET %s = 1 " +
                        "WHERE %s IN (SELECT %s FROM %s WHERE %s = ?) " +
                        "AND %s = ?";
        String sqlUpdate = String.format(formatString, DB_SHIPPLACE, COLUMN_ISADDED,
                COLUMN_TRANSORDERID, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_ID1C,
                COLUMN_BARCODE);
        sqlDB.execSQL(sqlUpdate, new String[]{transOrderId1C, barcode});
    }

    /**
     * Matches on transport order id1C and barcode like setAddedShipPlaceInBothOperations. The bind
     * order groupBC, id1C, barcode follows the placeholders, not the parameter order.
     */
    public void addGroupBarcodeToSPInBothOper(String barcode, String transOrderId1C, String groupBC) {
        String formatString = "UPDATE %s SET %s = ? " +
                        "WHERE %s IN (SELECT %s FROM %s WHERE %s = ?) " +
                        "AND %s = ?";
        String sqlUpdate = String.format(formatString, DB_SHIPPLACE, COLUMN_GROUPBARCODE,
                COLUMN_TRANSORDERID, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_ID1C,
                COLUMN_BARCODE);
        sqlDB.execSQL(sqlUpdate, new String[]{groupBC, transOrderId1C, barcode});
    }

    /**
     * Reads the given order's id1C, then deletes the barcode under every transport order with that
     * id1C; the order row must exist for fromCursor to read it.
     */
    public void deleteShipPlaceInBothOperations(long transOrderRowId, String barcode) {
        Cursor trOrderCur = this.getTransportOrderByRowId(transOrderRowId);
        trOrderCur.moveToNext();
        TransportOrderObject transportOrder = TransportOrderObject.fromCursor(trOrderCur);
        trOrderCur.close();

        String formatString = "DELETE FROM %s " +
                        "WHERE %s IN (SELECT %s FROM %s WHERE %s = ?) " +
                        "AND %s = ?";
        String sqlDelete = String.format(formatString, DB_SHIPPLACE,
                COLUMN_TRANSORDERID, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_ID1C,
                COLUMN_BARCODE);
        sqlDB.execSQL(sqlDelete, new String[]{transportOrder.getId1C(), barcode});
    }

    /**
     * Deletes the barcode only under the one transport order given.
     */
    public void deleteShipPlaceByBarcode(String barcode, long transOrderRowId) {
        String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND %s = ?",
                DB_SHIPPLACE, COLUMN_BARCODE, COLUMN_TRANSORDERID);
        sqlDB.execSQL(sqlDelete, new String[]{barcode, String.valueOf(transOrderRowId)});
    }

    /**
     * Deletes one ship place by row id.
     */
    public void deleteShipPlaceByRowId(long rowId) {
        String sqlDelete = String.format("DELETE FROM %s WHERE %s = ?", DB_SHIPPLACE, COLUMN_ID);
        sqlDB.execSQL(sqlDelete, new String[]{String.valueOf(rowId)});
    }

    /**
     * The ship place with this barcode among the operation's transport orders at the address; the
     * unique index allows at most one row per transport order.
     */
    public Cursor getShipPlaceByPointAndOperation(long operationRowId, String address, String barcode) {
        String formatString = "SELECT %s.* FROM %s " +
                        "INNER JOIN %s ON %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = ? AND %s.%s = ?";
        String sqlSelect = String.format(formatString, DB_SHIPPLACE,
                DB_SHIPPLACE, DB_TRANSPORTORDER, DB_TRANSPORTORDER, COLUMN_ID, DB_SHIPPLACE, COLUMN_TRANSORDERID,
                DB_TRANSPORTORDER, COLUMN_OPERATIONID, DB_TRANSPORTORDER, COLUMN_ADDRESS,
                DB_SHIPPLACE, COLUMN_BARCODE);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(operationRowId), address, barcode});
    }

    /**
     * Ship place columns plus the owning transport order's docNum and address, matched by barcode
     * across every transport order whose operation has the given type. The type ordinal is bound
     * as text and converted by the column's affinity.
     */
    public Cursor getShipPlaceByBarcodeAndOperationType(String barcode, Global.OperationType operationType) {
        String formatString = "SELECT %s.*, %s.%s, %s.%s FROM %s " +
                        "INNER JOIN %s ON %s.%s = %s.%s " +
                        "INNER JOIN %s ON %s.%s = %s.%s " +
                        "WHERE %s.%s = ? AND %s.%s = ?";
        String sqlSelect = String.format(formatString, DB_SHIPPLACE,
                DB_TRANSPORTORDER, COLUMN_DOCNUM, DB_TRANSPORTORDER, COLUMN_ADDRESS,
                DB_SHIPPLACE, DB_TRANSPORTORDER, DB_TRANSPORTORDER, COLUMN_ID, DB_SHIPPLACE, COLUMN_TRANSORDERID,
                DB_OPERATION, DB_OPERATION, COLUMN_ID, DB_TRANSPORTORDER, COLUMN_OPERATIONID,
                DB_SHIPPLACE, COLUMN_BARCODE, DB_OPERATION, COLUMN_TYPE);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{barcode, String.valueOf(operationType.ordinal())});
    }

    /**
     * Returns _id and name, the columns a CursorAdapter-backed spinner needs. The stored type text
     * must equal dictType.toString().
     */
    public Cursor getDictionaryByTypeForSpinner(Global.DictType dictType) {
        String sqlSelect = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
                COLUMN_ID, COLUMN_NAME, DB_DICTIONARY, COLUMN_TYPE);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{dictType.toString()});
    }

    /**
     * True when the dictionary type has no rows.
     */
    public boolean isDictionaryEmpty(Global.DictType dictType) {
        Cursor c = getDictionaryByTypeForSpinner(dictType);
        boolean result = !c.moveToNext();
        c.close();
        return result;
    }

    public Cursor getDictionaryByRowId(long dictId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ?", DB_DICTIONARY, COLUMN_ID);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(dictId)});
    }

    /**
     * Transport orders with the given id1C other than the current row, which gives the same order
     * stored under another operation.
     */
    public Cursor getPairTransOrder(String transOrderId1C, long currTrOrderRowId) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ? AND %s <> ?",
                DB_TRANSPORTORDER, COLUMN_ID1C, COLUMN_ID);
        return this.getReadableDatabase().rawQuery(sqlSelect, new String[]{transOrderId1C, String.valueOf(currTrOrderRowId)});
    }

    /**
     * Inserts the scanned ship place as Done with isAdded 1 under its own transport order. It then
     * inserts a copy as New, also with isAdded 1, under the first other transport order with id1C
     * pairTransOrder1C. If no such order exists, only the first row is written.
     */
    public void addShipPlaceInBothOperations(ShipPlaceObject newShipPlace, String pairTransOrder1C) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_TASKID, newShipPlace.getTaskId());
        object.put(COLUMN_TRANSORDERID, newShipPlace.getTransOrderId());
        object.put(COLUMN_DICTID1C, newShipPlace.getDictId1C());
        object.put(COLUMN_ISADDED, 1);
        object.put(COLUMN_BARCODE, newShipPlace.getBarcode());
        object.put(COLUMN_STATUS, Global.ShipPlaceStatus.Done.ordinal());
        object.put(COLUMN_GROUPBARCODE, "");
        sqlDB.insert(DBHandler.DB_SHIPPLACE, null, object);
        Cursor pairTransOrderCursor = getPairTransOrder(pairTransOrder1C, newShipPlace.getTransOrderId());
        if (pairTransOrderCursor.moveToNext()) {
            long pairTransOrderRowId = pairTransOrderCursor.getLong(pairTransOrderCursor.getColumnIndexOrThrow(DBHandler.COLUMN_ID));
            object.clear();
            object.put(COLUMN_TASKID, newShipPlace.getTaskId());
            object.put(COLUMN_TRANSORDERID, pairTransOrderRowId);
            object.put(COLUMN_DICTID1C, newShipPlace.getDictId1C());
            object.put(COLUMN_ISADDED, 1);
            object.put(COLUMN_BARCODE, newShipPlace.getBarcode());
            object.put(COLUMN_STATUS, Global.ShipPlaceStatus.New.ordinal());
            object.put(COLUMN_GROUPBARCODE, "");
            sqlDB.insert(DBHandler.DB_SHIPPLACE, null, object);
        }
        pairTransOrderCursor.close();
    }

    /**
     * Returns the id1C of stored tasks for which the server sends a higher version. Example:
     * server 3 against stored 2 is listed, while equal versions are not. Tasks not stored locally
     * are never listed; fillTasks handles those.
     */
    public ArrayList<String> getTaskForUpdate(SoapObject listTasks) {
        ArrayList<String> taskList = new ArrayList<>();
        try {
            for (int i = 0; i < listTasks.getPropertyCount(); i++) {
                SoapObject itemTask = (SoapObject) listTasks.getProperty(i);
                String id1C = transValue(itemTask.getProperty(context.getString(R.string.xmlTaskID)).toString());
                int version = Integer.parseInt(itemTask.getProperty(context.getString(R.string.xmlVersion)).toString());
                Cursor task = getTaskBy1CId(id1C);
                if (task != null) {
                    if (task.moveToNext()) {
                        int correctVersion = task.getInt(task.getColumnIndexOrThrow(DBHandler.COLUMN_VERSION));
                        if (version > correctVersion) taskList.add(id1C);
                    }
                    task.close();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return taskList;
    }

    /**
     * Stores both times as text in the sdfDate422DashTime format and returns the new row id, or -1
     * on failure.
     */
    public long addActionLog(ActionLogObject actionLog) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_TYPE, actionLog.getType());
        object.put(COLUMN_DOCTYPE, actionLog.getDocType());
        object.put(COLUMN_DOCNUM, actionLog.getDocNum());
        object.put(COLUMN_PARAMETER, actionLog.getParameter());
        object.put(COLUMN_DATETIMEREQUEST, Global.sdfDate422DashTime.format(actionLog.getDateTimeRequest()));
        object.put(COLUMN_DATETIMERESPONSE, Global.sdfDate422DashTime.format(actionLog.getDateTimeResponse()));
        object.put(COLUMN_ERROR, actionLog.getError());
        return sqlDB.insert(DBHandler.DB_ACTIONLOG, null, object);
    }

    /**
     * Updates only the response time and error of the entry with the object's id.
     */
    public void updActionLog(ActionLogObject actionLog) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(DBHandler.COLUMN_DATETIMERESPONSE, Global.sdfDate422DashTime.format(actionLog.getDateTimeResponse()));
        object.put(DBHandler.COLUMN_ERROR, actionLog.getError());
        sqlDB.update(DBHandler.DB_ACTIONLOG, object, DBHandler.COLUMN_ID + " = " + actionLog.getId(), null);
    }

    /**
     * Deletes entries whose request time text is at or before maxDate's text; the string
     * comparison follows date order only if that format sorts the same way as the dates.
     */
    public void cleanActionLogOldData(Date maxDate) {
        sqlDB.delete(DBHandler.DB_ACTIONLOG,
                DBHandler.COLUMN_DATETIMEREQUEST + " <= '" + Global.sdfDate422DashTime.format(maxDate) + "'",
                null);
    }

    /**
     * Every ActionLog row, read through the shared writable connection.
     */
    public Cursor getFullActionLog() {
        String sqlSelect = String.format("SELECT * FROM %s", DB_ACTIONLOG);
        return sqlDB.rawQuery(sqlSelect, null);
    }

    /**
     * Queues a request for a source row id and SOAP method, with an empty error and zero attempts.
     */
    public void addRequestLog(long rowId, Global.SOAPMethod soapMethod) {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_ROWID, rowId);
        object.put(COLUMN_TYPE, soapMethod.toString());
        object.put(COLUMN_ERROR, "");
        object.put(COLUMN_ATTEMPTS, 0);
        sqlDB.insert(DBHandler.DB_REQUESTLOG, null, object);
    }

    public Cursor getFullRequestLog() {
        String sqlSelect = String.format("SELECT * FROM %s", DB_REQUESTLOG);
        return sqlDB.rawQuery(sqlSelect, null);
    }

    /**
     * Removes one queue entry by its own _id, not by the source rowId.
     */
    public void deleteRequestLogByRowId(long requestId) {
        String sqlDelete = String.format("DELETE FROM %s WHERE %s = ?", DBHandler.DB_REQUESTLOG, DBHandler.COLUMN_ID);
        sqlDB.execSQL(sqlDelete, new String[]{String.valueOf(requestId)});
    }

    /**
     * Sets attempts to 0 on every entry, so getRequestLogListToSend returns them all again.
     */
    public void resetAttemptsAllRequestLog() {
        ContentValues object = new ContentValues();
        object.clear();
        object.put(COLUMN_ATTEMPTS, 0);
        sqlDB.update(DBHandler.DB_REQUESTLOG, object, null, null);
    }

    /**
     * Null arguments leave their columns unchanged; with both null the values are empty and update
     * throws IllegalArgumentException.
     */
    public void updateRequestLog(long requestId, String error, Integer attempts) {
        ContentValues object = new ContentValues();
        object.clear();
        if (error != null) object.put(COLUMN_ERROR, error);
        if (attempts != null) object.put(COLUMN_ATTEMPTS, attempts);
        sqlDB.update(DBHandler.DB_REQUESTLOG, object, String.format("%s = %s", COLUMN_ID, requestId), null);
    }

    /**
     * numRequests acts as an attempt limit: entries with fewer attempts are returned, oldest _id
     * first. Example: a limit of 3 returns entries with 0, 1 or 2 attempts.
     */
    public ArrayList<RequestLogObject> getRequestLogListToSend(int numRequests) {
        ArrayList<RequestLogObject> requestLogList = new ArrayList<>();
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s < ? ORDER BY %s",
                DB_REQUESTLOG, COLUMN_ATTEMPTS, COLUMN_ID);
        Cursor requestLog = this.getReadableDatabase().rawQuery(sqlSelect, new String[]{String.valueOf(numRequests)});
        while (requestLog.moveToNext()) {
            RequestLogObject curRequest = RequestLogObject.fromCursor(requestLog);
            requestLogList.add(curRequest);
        }
        requestLog.close();
        return requestLogList;
    }

    /**
     * Matches the OperationDone entries' rowId against operation row ids of the task. A TaskDone
     * entry's rowId is a task row id, so it does not count.
     */
    public boolean haveOperationsInLogByTaskRowId(long taskRowId) {
        // Joins the task's operations with RequestLog on rowId = operation _id for entries of the
        // bound type; LIMIT 1 is enough because only existence is tested.
        String formatString = "SELECT %s.%s FROM %s " +
                        "INNER JOIN %s ON %s.%s = %s.%s AND %s.%s = ? " +
                        "WHERE %s.%s = ? LIMIT 1";
        String sqlSelect = String.format(formatString, DB_OPERATION, COLUMN_ID, DB_OPERATION, DB_REQUESTLOG,
                DB_REQUESTLOG, COLUMN_ROWID, DB_OPERATION, COLUMN_ID, DB_REQUESTLOG, COLUMN_TYPE,
                DB_OPERATION, COLUMN_TASKID);
        Cursor c = this.getReadableDatabase().rawQuery(sqlSelect, new String[]{Global.SOAPMethod.OperationDone.toString(), String.valueOf(taskRowId)});
        boolean result = c.moveToNext();
        c.close();
        return result;
    }

    /**
     * Queue entries for one source row and SOAP method, read through the shared writable
     * connection.
     */
    public Cursor getRequestLogBySourceIdAndType(long sourceId, Global.SOAPMethod soapMethod) {
        String sqlSelect = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?",
                DB_REQUESTLOG, COLUMN_ROWID, COLUMN_TYPE);
        return sqlDB.rawQuery(sqlSelect, new String[]{String.valueOf(sourceId), soapMethod.toString()});
    }

    /**
     * True when at least one entry exists for the source row and method.
     */
    public boolean haveRequestLogBySourceIdAndType(long sourceId, Global.SOAPMethod soapMethod) {
        Cursor c = getRequestLogBySourceIdAndType(sourceId, soapMethod);
        boolean result = c.moveToNext();
        c.close();
        return result;
    }

    /**
     * Reads at most one id, so the check does not depend on the log's size.
     */
    public boolean isRequestLogEmpty() {
        String sqlSelect = String.format("SELECT %s FROM %s LIMIT 1", COLUMN_ID, DB_REQUESTLOG);
        Cursor c = this.getReadableDatabase().rawQuery(sqlSelect, null);
        boolean result = !c.moveToNext();
        c.close();
        return result;
    }

    /**
     * The count is aliased as _id so it can be read through COLUMN_ID. COUNT always returns one
     * row, so an empty log gives 0.
     */
    public int getRequestLogCount() {
        String sqlSelect = String.format("SELECT COUNT(%s) AS %s FROM %s", COLUMN_ID, COLUMN_ID, DB_REQUESTLOG);
        Cursor c = this.getReadableDatabase().rawQuery(sqlSelect, null);
        int requestLogCount = 0;
        if (c.moveToNext())
            requestLogCount = c.getInt(c.getColumnIndexOrThrow(DBHandler.COLUMN_ID));
        c.close();
        return requestLogCount;
    }
}
