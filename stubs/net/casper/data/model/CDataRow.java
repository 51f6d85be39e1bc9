/*
 * Stand-in for the casper datasets library (net.casper.data.model), which no registry here serves.
 * One row: its values in column order. Serializable, as the gateway sends rows in an object stream.
 */
package net.casper.data.model;

import java.io.Serializable;

public class CDataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public CDataRow(Object[] values) {
		this.values = values.clone();
	}

	public Object getValue(int index) {
		return values[index];
	}
}
