/*
 * Stand-in for the casper datasets library (net.casper.data.model), which no registry here serves.
 * Rows with a cursor: before the first row until first() or next() moves it, after the last once next()
 * passes it. Values are read from the current row by column index (from 0). Serializable, as the gateway
 * sends it in an object stream.
 */
package net.casper.data.model;

import java.io.Serializable;
import java.util.Date;

public class CDataRowSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CDataRow[] rows;
	private int cursor = -1;

	public CDataRowSet(CDataRow[] rows) {
		this.rows = rows.clone();
	}

	public CDataRow[] getAllRows() {
		return rows.clone();
	}

	public int getNumberRows() {
		return rows.length;
	}

	public boolean first() {
		cursor = 0;
		return rows.length > 0;
	}

	public boolean next() throws CDataGridException {
		if (cursor >= rows.length)
			throw new CDataGridException("after the last row");
		cursor++;
		return cursor < rows.length;
	}

	public boolean isBeforeFirst() {
		return cursor < 0 && rows.length > 0;
	}

	public boolean isAfterLast() {
		return cursor >= rows.length;
	}

	public Object getObject(int index) throws CDataGridException {
		if (cursor < 0 || cursor >= rows.length)
			throw new CDataGridException("no current row");
		return rows[cursor].getValue(index);
	}

	public int getInt(int index) throws CDataGridException {
		return ((Number) getObject(index)).intValue();
	}

	public long getLong(int index) throws CDataGridException {
		return ((Number) getObject(index)).longValue();
	}

	public Date getDate(int index) throws CDataGridException {
		return (Date) getObject(index);
	}
}
