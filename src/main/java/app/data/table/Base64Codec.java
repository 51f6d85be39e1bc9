package app.data.table;

import android.util.Base64;

/**
 * Plain Base64 for image data kept as text (e.g. a painted layer saved in a view's tag).
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
