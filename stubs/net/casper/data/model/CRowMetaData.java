/*
 * Stand-in for the casper datasets library (net.casper.data.model), which no registry here serves.
 * The column definition of a row set: column names, looked up by index (from 0) or by name (any case).
 * Serializable, as the gateway sends it in an object stream.
 */
package net.casper.data.model;

import java.io.Serializable;

public class CRowMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] columnNames;

	public CRowMetaData(String[] columnNames) {
		this.columnNames = columnNames.clone();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String[] getColumnNames() {
		return columnNames.clone();
	}

	public String getColumnName(int index) {
		return columnNames[index];
	}

	public int getColumnIndex(String name) throws CDataGridException {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(name))
				return i;
		}
		throw new CDataGridException("no column " + name);
	}
}
