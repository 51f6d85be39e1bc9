/*
 * Stand-in for the casper datasets library (net.casper.data.model), which no registry here serves.
 * A cache of rows under one column definition; getAll() gives them as a new row set.
 */
package net.casper.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CDataCacheContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CRowMetaData metaDefinition;
	private final List<CDataRow> data = new ArrayList<>();

	public CDataCacheContainer(String name, CRowMetaData metaDefinition) {
		this.metaDefinition = metaDefinition;
	}

	public CRowMetaData getMetaDefinition() {
		return metaDefinition;
	}

	public void addData(CDataRow[] rows) {
		data.addAll(Arrays.asList(rows));
	}

	public CDataRowSet getAll() {
		return new CDataRowSet(data.toArray(new CDataRow[0]));
	}
}
