/*
 * Checks the cursor-style reads of DataTable, built from Casper rows under a two-column header,
 * ReturnCode and ResultText. The table starts on its first row and moveNext steps forward. Reads
 * past the end, on an unknown column or on an empty table return fallbacks instead of throwing.
 */
package app.data.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.casper.data.model.CDataRow;
import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

import org.junit.Test;

/** A table as the gateway sends it: read by column name, row after row. */
public class DataTableTest {

	private static DataTable table(Object[]... rows) {
		CDataRow[] dataRows = new CDataRow[rows.length];
		for (int i = 0; i < rows.length; i++)
			dataRows[i] = new CDataRow(rows[i]);
		return new DataTable(new CDataRowSet(dataRows), new CRowMetaData(new String[] { "ReturnCode", "ResultText" }));
	}

	@Test
	public void readsEachRowByNameThenStopsAfterTheLast() {
		DataTable dt = table(new Object[] { 0, "ok" }, new Object[] { 7L, null });

		assertEquals(0, dt.getIntByName("ReturnCode"));
		// The name lookup ignores case: resulttext finds ResultText.
		assertEquals("ok", dt.getStringByName("resulttext"));
		assertTrue(dt.moveNext());
		assertEquals(7L, dt.getLongByName("ReturnCode"));
		assertTrue(dt.isNullField(1));
		// A null cell reads as an empty string by name.
		assertEquals("", dt.getStringByName("ResultText"));
		assertFalse(dt.moveNext());
		// past the last row every read gives its fallback
		assertEquals(0, dt.getIntByName("ReturnCode"));
		assertTrue(dt.isNullField(0));
	}

	@Test
	public void unknownColumnAndEmptyTableGiveFallbacks() {
		DataTable dt = table(new Object[] { 3, "x" });
		assertEquals(-1, dt.indexOfColumn("NoSuchColumn"));
		assertEquals("", dt.getStringByName("NoSuchColumn"));

		DataTable empty = new DataTable(new CRowMetaData(new String[] { "ReturnCode" }));
		assertEquals(0, empty.getIntByName("ReturnCode"));
		assertEquals(0, empty.rows.length);
	}

	@Test
	public void cloneHasItsOwnCursor() {
		DataTable dt = table(new Object[] { 1, "a" }, new Object[] { 2, "b" });
		dt.moveNext();
		// The copy starts again at the first row while the original stays on its second.
		DataTable copy = new DataTable(dt);
		assertEquals(1, copy.getIntByName("ReturnCode"));
		assertEquals(2, dt.getIntByName("ReturnCode"));
	}
}
