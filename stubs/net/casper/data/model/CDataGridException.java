/*
 * Stand-in for the casper datasets library (net.casper.data.model), which no registry here serves.
 * Only the members that app.data.table.DataTable and DatabaseConnection call; written from those callers.
 */
package net.casper.data.model;

public class CDataGridException extends Exception {

	private static final long serialVersionUID = 1L;

	public CDataGridException(String message) {
		super(message);
	}
}
