/*
 * Holds one task header: its document number and date, type, status, car number and version. The
 * no-argument constructor fills neutral defaults, and fromCursor reads a database row where type
 * and status are stored as enum ordinals and the date as text.
 */
package ru.mivera.lama.TMS.Objects;

import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

import ru.mivera.lama.TMS.Global;

public class TaskObject {
    private long id;
    private String id1C;
    private String docNum;
    /**
     * Parsed from text with sdfDate422Dash; dateNull when absent or unparsable.
     */
    private Date docDate;
    private Global.TaskType type;
    private Global.TaskStatus status;
    private String carNumber;
    /**
     * Read as an integer, 0 when the column is absent.
     */
    private int version;

    /**
     * Stores every argument as given, with no null checks.
     */
    public TaskObject(long id, String id1C, String docNum, Date docDate, Global.TaskType type, Global.TaskStatus status, String carNumber, int version) {
        this.id = id;
        this.id1C = id1C;
        this.docNum = docNum;
        this.docDate = docDate;
        this.type = type;
        this.status = status;
        this.carNumber = carNumber;
        this.version = version;
    }

    public TaskObject() {
        this.id = 0;
        this.id1C = "";
        this.docNum = "";
        this.docDate = Global.dateNull;
        this.type = Global.TaskType.None;
        this.status = Global.TaskStatus.New;
        this.carNumber = "";
        this.version = 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getId1C() {
        return id1C;
    }

    public void setId1C(String id1C) {
        this.id1C = id1C;
    }

    public String getDocNum() {
        return docNum;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public Date getDocDate() {
        return docDate;
    }

    /**
     * Private, so outside the class the date is set only through a constructor.
     */
    private void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public Global.TaskType getType() {
        return type;
    }

    public void setType(Global.TaskType type) {
        this.type = type;
    }

    public Global.TaskStatus getStatus() {
        return status;
    }

    public void setStatus(Global.TaskStatus status) {
        this.status = status;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public static TaskObject fromCursor(Cursor c) {
        // Starts at dateNull and keeps it when the column is missing or its text fails to parse;
        // only ParseException is caught here.
        Date docDate = Global.dateNull;
        try {
            docDate = c.getColumnIndex("docDate") != -1 ? Global.sdfDate422Dash.parse(c.getString(c.getColumnIndexOrThrow("docDate"))) : Global.dateNull;
        } catch (ParseException ignored) {}
        // Arguments follow the constructor's order. The type and status integers index values(),
        // so 0 gives each enum's first constant; a value past the end throws
        // ArrayIndexOutOfBoundsException, which fromCursor does not catch.
        return new TaskObject(
            c.getColumnIndex("_id") != -1 ? c.getLong(c.getColumnIndexOrThrow("_id")) : 0,
            c.getColumnIndex("id1C") != -1 ? c.getString(c.getColumnIndexOrThrow("id1C")) : "",
            c.getColumnIndex("docNum") != -1 ? c.getString(c.getColumnIndexOrThrow("docNum")) : "",
            docDate,
            c.getColumnIndex("type") != -1 ? Global.TaskType.values()[c.getInt(c.getColumnIndexOrThrow("type"))] : Global.TaskType.None,
            c.getColumnIndex("status") != -1 ? Global.TaskStatus.values()[c.getInt(c.getColumnIndexOrThrow("status"))] : Global.TaskStatus.New,
            c.getColumnIndex("carNumber") != -1 ? c.getString(c.getColumnIndexOrThrow("carNumber")) : "",
            c.getColumnIndex("version") != -1 ? c.getInt(c.getColumnIndexOrThrow("version")) : 0
        );
    }
}
