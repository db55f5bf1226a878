/*
 * Holds one queued request record: the row it refers to, which SOAP method it is, the last error
 * text and the attempt count. fromCursor fills one from a cursor row, keeping the defaults for
 * absent columns.
 */
package ru.mivera.lama.TMS.Objects;

import android.database.Cursor;

import ru.mivera.lama.TMS.Global;

public class RequestLogObject {
    private long id;
    private long rowId = 0;
    private Global.SOAPMethod type = Global.SOAPMethod.TaskDone;
    private String error = "";
    private int attempts = 0;

    public long getId() {
        return id;
    }

    /**
     * Takes a boxed Long that is unboxed into the long field, so passing null throws
     * NullPointerException.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public Global.SOAPMethod getType() {
        return type;
    }

    public void setType(Global.SOAPMethod type) {
        this.type = type;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public static RequestLogObject fromCursor(Cursor c) {
        RequestLogObject result = new RequestLogObject();
        result.setId(c.getColumnIndex("_id") != -1 ? c.getLong(c.getColumnIndexOrThrow("_id")) : 0L);
        result.setRowId(c.getColumnIndex("rowId") != -1 ? c.getLong(c.getColumnIndexOrThrow("rowId")) : 0L);
        // The type is stored as the constant's name, not its ordinal; valueOf throws
        // IllegalArgumentException for text that matches no constant.
        result.setType(c.getColumnIndex("type") != -1 ? Global.SOAPMethod.valueOf(c.getString(c.getColumnIndexOrThrow("type"))) : Global.SOAPMethod.TaskDone);
        result.setError(c.getColumnIndex("error") !=-1 ? c.getString(c.getColumnIndexOrThrow("error")) : "");
        result.setAttempts(c.getColumnIndex("attempts") != -1 ? c.getInt(c.getColumnIndexOrThrow("attempts")) : 0);
        return result;
    }
}
