/*
 * Wraps a casper data row set together with a cursor over its rows. The constructors build a
 * CDataCacheContainer from column metadata and take the row array and metadata from it. moveFirst
 * and moveNext move the cursor. The getters then read a column of the current row, by index or by
 * name. Every read falls back to a caller-supplied or default value when the cursor is before the
 * first or after the last row, when the field is null, or when an exception occurs. Exceptions are
 * printed and not rethrown, so a failed constructor leaves fields null.
 */
package app.data.table;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.casper.data.model.CDataCacheContainer;
import net.casper.data.model.CDataGridException;
import net.casper.data.model.CDataRow;
import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

public class DataTable {

	public CDataRow[] rows;
	public CDataRowSet rowSet;
	public CDataCacheContainer cache;
	public CRowMetaData metaData;

	/**
	 * Rows come from dRs; the cache is used only to obtain metadata. The cursor is placed on the
	 * first row.
	 */
	public DataTable(CDataRowSet dRs, CRowMetaData dMetaData) {

		try {
			cache = new CDataCacheContainer(null, dMetaData);
			rowSet = dRs;
			rows = rowSet.getAllRows();
			metaData = cache.getMetaDefinition();
			rowSet.first();
		}

		catch (Exception e) {
			System.out.println("new L2DataTable(dCdrs, dMetaData) exception!");
			e.printStackTrace();
		}
	}

	/**
	 * No data is added to the cache, so the row set is whatever getAll returns for a fresh
	 * container. The cursor is not moved here.
	 */
	public DataTable(CRowMetaData dMetaData) {

		try {
			cache = new CDataCacheContainer(null, dMetaData);
			rowSet = cache.getAll();
			rows = rowSet.getAllRows();
			metaData = cache.getMetaDefinition();
		}

		catch (Exception e) {
			System.out.println("new L2DataTable(null) exception!");
			e.printStackTrace();
		}

	}

	/**
	 * Builds a new cache from toClone's metadata and adds toClone's rows array to it. The cursor
	 * starts on the first row.
	 */
	public DataTable(DataTable toClone) {

		List<CDataRow> debugRows = new ArrayList<>();

		try {
			cache = new CDataCacheContainer(null, toClone.metaData);
			cache.addData(toClone.rows);
			rowSet = cache.getAll();
			rows = rowSet.getAllRows();
			metaData = cache.getMetaDefinition();
			rowSet.first();
		} catch (Exception e) {
			System.out.println("new L2DataTable(clone) exception!");
			e.printStackTrace();
		}
	}

	public boolean moveFirst() {
		return rowSet.first();
	}

	/**
	 * Returns false both when no next row exists and when the row set throws.
	 */
	public boolean moveNext() {
		boolean retVal;
		try {
			retVal = rowSet.next();
		} catch (CDataGridException e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Date values use SimpleDateFormat, and an empty pattern becomes "yyyy-MM-dd HH:mm:ss". Other
	 * values use String.format, and an empty pattern becomes "%s". For example, 42 with "%05d"
	 * gives "00042". debugTag is returned when the cursor is off a row, the value is null, or
	 * anything throws.
	 */
	public String formatField(int dataIndex, String debugTag, String formatString) {
		String retVal = debugTag;
		try {
			if (!rowSet.isBeforeFirst() && !rowSet.isAfterLast()) {
				if (rowSet.getObject(dataIndex) instanceof Date) {
					if (formatString.isEmpty())
						formatString = "yyyy-MM-dd HH:mm:ss";
					retVal = rowSet.getObject(dataIndex) == null ? debugTag
							: new SimpleDateFormat(formatString).format(rowSet.getDate(dataIndex));
				} else {
					if (formatString.isEmpty())
						formatString = "%s";
					retVal = rowSet.getObject(dataIndex) == null ? debugTag
							: String.format(formatString, rowSet.getObject(dataIndex));
				}
			}
		} catch (Exception e) {
			System.out.println("getField(" + dataIndex + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns debugInt when the cursor is off a row, the field is null, or the read throws.
	 */
	public int getIntAt(int dataIndex, int debugInt) {
		int retVal = debugInt;
		try {
			if (!rowSet.isBeforeFirst() && !rowSet.isAfterLast())
				retVal = rowSet.getObject(dataIndex) == null ? debugInt : rowSet.getInt(dataIndex);
		} catch (Exception e) {
			System.out.println("getInt(" + dataIndex + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}

	public long getLongAt(int dataIndex, long debugLong) {
		long retVal = debugLong;
		try {
			if (!rowSet.isBeforeFirst() && !rowSet.isAfterLast())
				retVal = rowSet.getObject(dataIndex) == null ? debugLong : rowSet.getLong(dataIndex);
		} catch (Exception e) {
			System.out.println("getLong(" + dataIndex + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns -1 only if the metadata lookup throws.
	 */
	public int indexOfColumn(final String dataColumn) {
		int retVal = -1;
		try {
			retVal = metaData.getColumnIndex(dataColumn);
		} catch (Exception e) {
			System.out.println("indexForName exception! " + dataColumn);
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns 0 for an unknown column, a null field or an off-row cursor, so these cannot be told
	 * apart from a stored 0.
	 */
	public int getIntByName(String dataColumn) {
		int retVal = 0;
		try {
			int dataIndex = indexOfColumn(dataColumn);
			if (dataIndex > -1) {
				retVal = getIntAt(dataIndex, retVal);
			}
		} catch (Exception e) {
			System.out.println("getInt(" + dataColumn + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}

	public long getLongByName(String dataColumn) {
		long retVal = 0;
		try {
			int dataIndex = indexOfColumn(dataColumn);
			if (dataIndex > -1) {
				retVal = getLongAt(dataIndex, retVal);
			}
		} catch (Exception e) {
			System.out.println("getLong(" + dataColumn + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * An empty string is the fallback for the same cases as the numeric getters.
	 */
	public String getStringByName(String dataColumn) {
		String retVal = "";
		try {
			int dataIndex = indexOfColumn(dataColumn);
			if (dataIndex > -1) {
				retVal = formatField(dataIndex, retVal, "%s");
			}
		} catch (Exception e) {
			System.out.println("getField(" + dataColumn + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * True when the cursor is off a row or the value is null. If the read throws, the result is
	 * whatever was computed before the throw.
	 */
	public boolean isNullField(int dataIndex) {
		boolean retVal = false;
		try {
			retVal = rowSet.isBeforeFirst() || rowSet.isAfterLast();
			if (!retVal)
				retVal = rowSet.getObject(dataIndex) == null;
		} catch (Exception e) {
			System.out.println("isNullField(" + metaData.getColumnName(dataIndex) + ") exception!");
			e.printStackTrace();
		}
		return retVal;
	}
}
