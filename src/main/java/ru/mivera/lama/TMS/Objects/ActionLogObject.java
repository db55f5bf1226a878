/*
 * Holds one action-log record whose strings start empty and whose two timestamps start at
 * Global.dateNull, so an unfilled object still returns non-null text and dates. fromCursor builds
 * one from the current cursor row by column name, keeping the default for any column the cursor
 * lacks; the id has no default and stays null until set.
 */
package ru.mivera.lama.TMS.Objects;

import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

import ru.mivera.lama.TMS.Global;

public class ActionLogObject {
    /**
     * Boxed Long, null on a fresh object; fromCursor always sets it, to 0 when the cursor has no
     * "_id" column.
     */
    private Long id;
    private String type = "";
    private String docType = "";
    private String docNum = "";
    private String parameter = "";
    private Date dateTimeRequest = Global.dateNull;
    private Date dateTimeResponse = Global.dateNull;
    private String error = "";

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getDocNum() {
        return docNum;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Date getDateTimeRequest() {
        return dateTimeRequest;
    }

    public void setDateTimeRequest(Date dateTimeRequest) {
        this.dateTimeRequest = dateTimeRequest;
    }

    public Date getDateTimeResponse() {
        return dateTimeResponse;
    }

    public void setDateTimeResponse(Date dateTimeResponse) {
        this.dateTimeResponse = dateTimeResponse;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public static ActionLogObject fromCursor(Cursor c) {
        ActionLogObject result = new ActionLogObject();
        // getColumnIndex returns -1 for a missing column, so each read is guarded first and
        // getColumnIndexOrThrow cannot throw here.
        result.setId(c.getColumnIndex("_id") != -1 ? c.getLong(c.getColumnIndexOrThrow("_id")) : 0L);
        result.setType(c.getColumnIndex("type") != -1 ? c.getString(c.getColumnIndexOrThrow("type")) : "");
        result.setDocType(c.getColumnIndex("docType") != -1 ? c.getString(c.getColumnIndexOrThrow("docType")) : "");
        result.setDocNum(c.getColumnIndex("docNum") != -1 ? c.getString(c.getColumnIndexOrThrow("docNum")) : "");
        result.setParameter(c.getColumnIndex("parameter") != -1 ? c.getString(c.getColumnIndexOrThrow("parameter")) : "");
        try {
            // A null string, from a missing column or a NULL value, skips parsing and leaves the
            // default dateNull.
            String strDate1 = c.getColumnIndex("dataTimeRequest") != -1 ? c.getString(c.getColumnIndexOrThrow("dataTimeRequest")) : null;
            if (strDate1 != null) result.setDateTimeRequest(Global.sdfDate422DashTime.parse(strDate1));
            String strDate2 = c.getColumnIndex("dataTimeResponse") != -1 ? c.getString(c.getColumnIndexOrThrow("dataTimeResponse")) : null;
            if (strDate2 != null) result.setDateTimeResponse(Global.sdfDate422DashTime.parse(strDate2));
        } catch (ParseException e) {
            result.setDateTimeRequest(Global.dateNull);
            result.setDateTimeResponse(Global.dateNull);
        }
        // Read after the date block, so a date parse failure does not stop the error text being
        // read.
        result.setError(c.getColumnIndex("error") != -1 ? c.getString(c.getColumnIndexOrThrow("error")) : "");
        return result;
    }
}
