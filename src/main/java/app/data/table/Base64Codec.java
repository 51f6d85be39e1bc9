package app.data.table;

import android.util.Base64;

/**
 * Plain Base64 for image data kept as text (e.g. a painted layer saved in a view's tag).
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * Does not decode. Its only caller is DateTimeHelper.decrypt, the app's routine for strings it hides
	 * from a reader; the project decodes none of them and writes no working decoder for it, so this throws
	 * (decrypt catches it and answers null).
	 */
	public static byte[] decode(String text) {
		throw new UnsupportedOperationException("hidden strings are not decoded");
	}
}
