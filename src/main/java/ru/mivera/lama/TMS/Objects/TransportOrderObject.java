/*
 * Defines a mutable record for one transport order row, with plain getters and setters for each
 * field and two ways to build it: a full constructor or a no-argument one with defaults.
 * fromCursor fills a record from the current row of an Android database Cursor. Any column the
 * cursor lacks falls back to the same defaults the no-argument constructor uses, so partial query
 * projections still produce a complete object.
 */
package ru.mivera.lama.TMS.Objects;

import android.database.Cursor;

import ru.mivera.lama.TMS.Global.TransOrderStatus;

public class TransportOrderObject
{
	private long id;
	private long taskRowId;
	private long operationRowId;
	private String id1C;
	private String address;
	private String docNum;
	private int lineNum;
	/**
	 * shipPlaceQty and curShipPlaceQty are kept separately, and no setter relates them or checks
	 * their range.
	 */
	private int shipPlaceQty;
	private TransOrderStatus status;
	private int curShipPlaceQty;
	private boolean isTransit;
	private boolean mayBeEmpty;

	public TransportOrderObject(long id, long taskRowId, long operationRowId, String id1C, String address, String docNum,
			int lineNum, int shipPlaceQty, TransOrderStatus status, int curShipPlaceQty, boolean isTransit, boolean mayBeEmpty)
	{
		this.id = id;
		this.taskRowId = taskRowId;
		this.operationRowId = operationRowId;
		this.id1C = id1C;
		this.address = address;
		this.docNum = docNum;
		this.lineNum = lineNum;
		this.shipPlaceQty = shipPlaceQty;
		this.status = status;
		this.curShipPlaceQty = curShipPlaceQty;
		this.isTransit = isTransit;
		this.mayBeEmpty = mayBeEmpty;
	}

	/**
	 * Strings start as empty strings rather than null and the status starts as New, matching the
	 * fallbacks in fromCursor.
	 */
	public TransportOrderObject()
	{
		this.id = 0;
		this.taskRowId = 0;
		this.operationRowId = 0;
		this.id1C = "";
		this.address = "";
		this.docNum = "";
		this.lineNum = 0;
		this.shipPlaceQty = 0;
		this.status = TransOrderStatus.New;
		this.curShipPlaceQty = 0;
		this.isTransit = false;
		this.mayBeEmpty = false;
	}

	public long getId() { return id; }

	public void setId(long id) { this.id = id; }

	public long getTaskRowId() { return taskRowId; }

	public void setTaskRowId(long taskRowId) { this.taskRowId = taskRowId; }

	public long getOperationRowId() { return operationRowId; }

	public void setOperationRowId(long operationRowId) { this.operationRowId = operationRowId; }

	public String getId1C() { return id1C; }

	public void setId1C(String id1C) { this.id1C = id1C;	}

	public String getAddress() { return address; }

	public void setAddress(String address) { this.address = address; }

	public String getDocNum() { return docNum; }

	public void setDocNum(String docNum) { this.docNum = docNum; }

	public int getLineNum() { return lineNum; }

	public void setLineNum(int lineNum) { this.lineNum = lineNum; }

	public int getShipPlaceQty() { return shipPlaceQty; }

	public void setShipPlaceQty(int shipPlaceQty) { this.shipPlaceQty = shipPlaceQty; }

	public TransOrderStatus getStatus() { return status; }

	public void setStatus(TransOrderStatus status) { this.status = status; }

	public int getCurShipPlaceQty() { return curShipPlaceQty; }

	public void setCurShipPlaceQty(int curShipPlaceQty) { this.curShipPlaceQty = curShipPlaceQty; }

	public boolean getIsTransit() { return isTransit; }

	/**
	 * Neither boolean flag is checked against the other or against any other field.
	 */
	public void setIsTransit(boolean isTransit) {this.isTransit = isTransit; }

	public boolean getMayBeEmpty() { return mayBeEmpty; }

	public void setMayBeEmpty(boolean mayBeEmpty) {this.mayBeEmpty = mayBeEmpty; }

	/**
	 * Reads only the cursor's current row and never moves the cursor, so the caller must position
	 * it first.
	 */
	public static TransportOrderObject fromCursor(Cursor cursor)
	{
		// Each column is looked up by name, and a result of -1 means it is absent and its default
		// is used, so the OrThrow lookup that follows only runs for columns already found. The
		// status column holds the enum's ordinal, so a stored 0 maps to the first TransOrderStatus
		// constant; a value outside the enum's range throws ArrayIndexOutOfBoundsException. The
		// flags use short-circuit &&, so a missing column gives false, while any nonzero integer
		// such as 1 or -1 gives true.
		return new TransportOrderObject(
				cursor.getColumnIndex("_id") != -1 ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : 0,	//_id
				cursor.getColumnIndex("taskId") != -1 ? cursor.getLong(cursor.getColumnIndexOrThrow("taskId")) : 0,	//taskId
				cursor.getColumnIndex("operationId") != -1 ? cursor.getLong(cursor.getColumnIndexOrThrow("operationId")) : 0,	//operationId
				cursor.getColumnIndex("id1C") != -1 ? cursor.getString(cursor.getColumnIndexOrThrow("id1C")) : "", //id1C
				cursor.getColumnIndex("address") != -1 ? cursor.getString(cursor.getColumnIndexOrThrow("address")) : "",	//address
				cursor.getColumnIndex("docNum") != -1 ? cursor.getString(cursor.getColumnIndexOrThrow("docNum")) : "",	//docNum
				cursor.getColumnIndex("lineNum") != -1 ? cursor.getInt(cursor.getColumnIndexOrThrow("lineNum")) : 0,	//lineNum
				cursor.getColumnIndex("shipPlaceQty") != -1 ? cursor.getInt(cursor.getColumnIndexOrThrow("shipPlaceQty")) : 0,	//shipPlaceQty
				cursor.getColumnIndex("status") != -1 ? TransOrderStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow("status"))] : TransOrderStatus.New,	//status
				cursor.getColumnIndex("curShipPlaceQty") != -1 ? cursor.getInt(cursor.getColumnIndexOrThrow("curShipPlaceQty")) : 0,	//curShipPlaceQty
				cursor.getColumnIndex("isTransit") != -1 && cursor.getInt(cursor.getColumnIndexOrThrow("isTransit")) != 0, //isTransit
				cursor.getColumnIndex("mayBeEmpty") != -1 && cursor.getInt(cursor.getColumnIndexOrThrow("mayBeEmpty")) != 0	//mayBeEmpty
		);
	}
}
