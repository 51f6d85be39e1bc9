/*
 * Stand-in for the app's server gateway (not part of the app): reads the parameter string that
 * the app's server client (app.ui.handlers.DbOperations) builds with DatabaseConnection.toSqlLiteral:
 * SQL literals joined by ", " -- numbers, 'quoted text' with '' for a quote, null, TRUE and FALSE.
 */
package standin.gateway;

import java.util.ArrayList;
import java.util.List;

public final class SqlParams {

	private SqlParams() {
	}

	/**
	 * The values in order: String, Long, Double, Boolean or null.
	 */
	public static List<Object> parse(String text) {
		List<Object> values = new ArrayList<>();
		if (text == null)
			return values;
		int i = 0;
		int n = text.length();
		while (i < n) {
			while (i < n && text.charAt(i) == ' ')
				i++;
			if (i >= n)
				break;
			if (text.charAt(i) == '\'') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < n) {
					char c = text.charAt(i);
					if (c == '\'') {
						if (i + 1 < n && text.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(c);
					i++;
				}
				values.add(sb.toString());
				i = skipSeparator(text, i);
			} else {
				int end = text.indexOf(", ", i);
				if (end < 0)
					end = n;
				values.add(literal(text.substring(i, end).trim()));
				i = end;
				i = skipSeparator(text, i);
			}
		}
		return values;
	}

	private static int skipSeparator(String text, int i) {
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		if (i < text.length() && text.charAt(i) == ',')
			i++;
		return i;
	}

	private static Object literal(String token) {
		if (token.isEmpty() || token.equalsIgnoreCase("null"))
			return null;
		if (token.equalsIgnoreCase("TRUE"))
			return Boolean.TRUE;
		if (token.equalsIgnoreCase("FALSE"))
			return Boolean.FALSE;
		try {
			return Long.valueOf(token);
		} catch (NumberFormatException e) {
			// not a whole number
		}
		try {
			// a comma-decimal locale writes 1,5
			return Double.valueOf(token.replace(',', '.'));
		} catch (NumberFormatException e) {
			return token;
		}
	}
}
