/*
 * Holds one shipping place: its barcode, group barcode, name, status, whether it was added, and
 * the task and transport order it belongs to. The no-argument constructor gives zero ids, empty
 * strings, status New and isAdded false; fromCursor builds the same from a database row, using
 * those defaults for absent columns.
 */
package ru.mivera.lama.TMS.Objects;

import android.database.Cursor;

import ru.mivera.lama.TMS.Global;

public class ShipPlaceObject {
    private long id;
    /**
     * Ids of the owning task and transport order rows; 0 when unknown.
     */
    private long taskId;
    private long transOrderId;
    private String dictId1C;
    private String barcode;
    /**
     * Read from an integer column, true only for values of 1 or more.
     */
    private boolean isAdded;
    private Global.ShipPlaceStatus status;
    /**
     * Read from the "name" column, not "shipPlaceName".
     */
    private String shipPlaceName;
    private String groupBarcode;

    /**
     * Stores each argument as given, with no null checks.
     */
    public ShipPlaceObject(long id, long taskId, long transOrderId, String dictId1C, String barcode, boolean isAdded, Global.ShipPlaceStatus status, String shipPlaceName, String groupBarcode) {
        this.id = id;
        this.taskId = taskId;
        this.transOrderId = transOrderId;
        this.dictId1C = dictId1C;
        this.barcode = barcode;
        this.isAdded = isAdded;
        this.status = status;
        this.shipPlaceName = shipPlaceName;
        this.groupBarcode = groupBarcode;
    }

    public ShipPlaceObject() {
        this.id = 0;
        this.taskId = 0;
        this.transOrderId = 0;
        this.dictId1C = "";
        this.barcode = "";
        this.isAdded = false;
        this.status = Global.ShipPlaceStatus.New;
        this.shipPlaceName = "";
        this.groupBarcode = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getTransOrderId() {
        return transOrderId;
    }

    public void setTransOrderId(long transOrderId) {
        this.transOrderId = transOrderId;
    }

    public String getDictId1C() {
        return dictId1C;
    }

    public void setDictId1C(String dictId1C) {
        this.dictId1C = dictId1C;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean getIsAdded() {
        return isAdded;
    }

    public void setIsAdded(boolean added) {
        isAdded = added;
    }

    public Global.ShipPlaceStatus getStatus() {
        return status;
    }

    public void setStatus(Global.ShipPlaceStatus status) {
        this.status = status;
    }

    public String getShipPlaceName() {
        return shipPlaceName;
    }

    public void setShipPlaceName(String shipPlaceName) {
        this.shipPlaceName = shipPlaceName;
    }

    public String getGroupBarcode() {
        return groupBarcode;
    }

    public void setGroupBarcode(String groupBarcode) {
        this.groupBarcode = groupBarcode;
    }

    /**
     * Arguments follow the constructor order. isAdded uses >= 1, so 1 or 5 give true while 0 and
     * -1 give false, unlike OperationObject's completed flag, which treats any nonzero value as
     * true. The status integer indexes ShipPlaceStatus.values(), so 0 gives the first constant and
     * a value past the end throws ArrayIndexOutOfBoundsException.
     */
    public static ShipPlaceObject fromCursor(Cursor c) {
        return new ShipPlaceObject(
            c.getColumnIndex("_id") != -1 ? c.getLong(c.getColumnIndexOrThrow("_id")) : 0,
            c.getColumnIndex("taskId") != -1 ? c.getLong(c.getColumnIndexOrThrow("taskId")) : 0,
            c.getColumnIndex("transOrderId") != -1 ? c.getLong(c.getColumnIndexOrThrow("transOrderId")) : 0,
            c.getColumnIndex("dictId1C") != -1 ? c.getString(c.getColumnIndexOrThrow("dictId1C")) : "",
            c.getColumnIndex("barcode") != -1 ? c.getString(c.getColumnIndexOrThrow("barcode")) : "",
            c.getColumnIndex("isAdded") != -1 ? c.getInt(c.getColumnIndexOrThrow("isAdded")) >= 1 : false,
            c.getColumnIndex("status") != -1 ? Global.ShipPlaceStatus.values()[c.getInt(c.getColumnIndexOrThrow("status"))] : Global.ShipPlaceStatus.New,
            c.getColumnIndex("name") != -1 ? c.getString(c.getColumnIndexOrThrow("name")) : "",
            c.getColumnIndex("groupBarcode") != -1 ? c.getString(c.getColumnIndexOrThrow("groupBarcode")) : ""
        );
    }
}
