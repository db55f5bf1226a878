/*
 * Holds one operation of a task: its address, type, status, line number, completion flag and
 * planned and actual start and end times. The no-argument constructor fills every field with an
 * empty or neutral value, and fromCursor reads one database row, where enums are stored as
 * ordinals, into the full constructor. The four times and the completed flag have private setters,
 * so outside the class they are set only through a constructor.
 */
package ru.mivera.lama.TMS.Objects;

import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

import ru.mivera.lama.TMS.Global;

public class OperationObject {
    /**
     * Local row id, 0 for an object not read from the database.
     */
    private long id;
    /**
     * Filled by fromCursor from the "taskId" column.
     */
    private long taskRowId;
    private String id1C;
    private String address;
    /**
     * Stored in the database as the ordinal of the enum constant.
     */
    private Global.OperationType type;
    private Date startDTPlan;
    private Date endDTPlan;
    private Date startDTFact;
    private Date endDTFact;
    private int lineNum;
    private boolean completed;
    private Global.OperationStatus status;
    private String error;

    /**
     * Stores every argument as given, with no null checks and no copying, so callers share the
     * passed Date instances with this object.
     */
    public OperationObject(long id, long taskRowId, String id1C, String address, Global.OperationType type, Date startDTPlan, Date endDTPlan, Date startDTFact, Date endDTFact, int lineNum, boolean completed, Global.OperationStatus status, String error) {
        this.id = id;
        this.taskRowId = taskRowId;
        this.id1C = id1C;
        this.address = address;
        this.type = type;
        this.startDTPlan = startDTPlan;
        this.endDTPlan = endDTPlan;
        this.startDTFact = startDTFact;
        this.endDTFact = endDTFact;
        this.lineNum = lineNum;
        this.completed = completed;
        this.status = status;
        this.error = error;
    }

    /**
     * Ids 0, strings empty, type None, status New, all four times dateNull and completed false, so
     * getters never return null on a new object.
     */
    public OperationObject() {
        this.id = 0;
        this.taskRowId = 0;
        this.id1C = "";
        this.address = "";
        this.type = Global.OperationType.None;
        this.startDTPlan = Global.dateNull;
        this.endDTPlan = Global.dateNull;
        this.startDTFact = Global.dateNull;
        this.endDTFact = Global.dateNull;
        this.lineNum = 0;
        this.completed = false;
        this.status = Global.OperationStatus.New;
        this.error = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskRowId() {
        return taskRowId;
    }

    public void setTaskRowId(long taskRowId) {
        this.taskRowId = taskRowId;
    }

    public String getId1C() {
        return id1C;
    }

    public void setId1C(String id1C) {
        this.id1C = id1C;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Global.OperationType getType() {
        return type;
    }

    public void setType(Global.OperationType type) {
        this.type = type;
    }

    public Date getStartDTPlan() {
        return startDTPlan;
    }

    private void setStartDTPlan(Date startDTPlan) {
        this.startDTPlan = startDTPlan;
    }

    public Date getEndDTPlan() {
        return endDTPlan;
    }

    private void setEndDTPlan(Date endDTPlan) {
        this.endDTPlan = endDTPlan;
    }

    public Date getStartDTFact() {
        return startDTFact;
    }

    private void setStartDTFact(Date startDTFact) {
        this.startDTFact = startDTFact;
    }

    public Date getEndDTFact() {
        return endDTFact;
    }

    private void setEndDTFact(Date endDTFact) {
        this.endDTFact = endDTFact;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public boolean getCompleted() {
        return completed;
    }

    private void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public Global.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(Global.OperationStatus status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Reads the row the cursor is on. Each of the four times is parsed on its own with
     * sdfDateTimeUTS. A ParseException or a NULL column leaves only that time at dateNull and does
     * not stop reading the rest.
     */
    public static OperationObject fromCursor(Cursor c) {
        // Each time starts at dateNull and is overwritten only when its column exists and its text
        // parses.
        Date startDTPlan = Global.dateNull;
        try {
            // The plan and fact times use sdfDateTimeUTS, a different formatter from the ones
            // TaskObject and ActionLogObject use, so the stored text must match that format.
            startDTPlan = c.getColumnIndex("startDTPlan") != -1 ? Global.sdfDateTimeUTS.parse(c.getString(c.getColumnIndexOrThrow("startDTPlan"))) : Global.dateNull;
        } catch (ParseException | NullPointerException ignored) {}
        Date endDTPlan  = Global.dateNull;
        try {
            endDTPlan = c.getColumnIndex("endDTPlan") != -1 ? Global.sdfDateTimeUTS.parse(c.getString(c.getColumnIndexOrThrow("endDTPlan"))) : Global.dateNull;
        } catch (ParseException | NullPointerException ignored) {}
        Date startDTFact  = Global.dateNull;
        try {
            startDTFact = c.getColumnIndex("startDTFact") != -1 ? Global.sdfDateTimeUTS.parse(c.getString(c.getColumnIndexOrThrow("startDTFact"))) : Global.dateNull;
        } catch (ParseException | NullPointerException ignored) {}
        Date endDTFact  = Global.dateNull;
        try {
            endDTFact = c.getColumnIndex("endDTFact") != -1 ? Global.sdfDateTimeUTS.parse(c.getString(c.getColumnIndexOrThrow("endDTFact"))) : Global.dateNull;
        } catch (ParseException | NullPointerException ignored) {}
        // Arguments follow the constructor's order; a missing column falls back to the no-argument
        // constructor's default. type and status are stored ordinals indexing values(), so 2 gives
        // the third constant and a value past the end throws ArrayIndexOutOfBoundsException, which
        // is not caught. completed is true for any nonzero integer, e.g. 1 or -1.
        return new OperationObject(
            c.getColumnIndex("_id") != -1 ? c.getLong(c.getColumnIndexOrThrow("_id")) : 0,
            c.getColumnIndex("taskId") != -1 ? c.getLong(c.getColumnIndexOrThrow("taskId")) : 0,
            c.getColumnIndex("id1C") != -1 ? c.getString(c.getColumnIndexOrThrow("id1C")) : "",
            c.getColumnIndex("address") !=-1 ? c.getString(c.getColumnIndexOrThrow("address")) : "",
            c.getColumnIndex("type") !=-1 ? Global.OperationType.values()[c.getInt(c.getColumnIndexOrThrow("type"))] : Global.OperationType.None,
            startDTPlan,
            endDTPlan,
            startDTFact,
            endDTFact,
            c.getColumnIndex("lineNum") != -1 ? c.getInt(c.getColumnIndexOrThrow("lineNum")) : 0,
            c.getColumnIndex("completed") != -1 ? c.getInt(c.getColumnIndexOrThrow("completed")) != 0 : false,
            c.getColumnIndex("status") != -1 ? Global.OperationStatus.values()[c.getInt(c.getColumnIndexOrThrow("status"))] : Global.OperationStatus.New,
            c.getColumnIndex("error") !=-1 ? c.getString(c.getColumnIndexOrThrow("error")) : ""
        );
    }
}
