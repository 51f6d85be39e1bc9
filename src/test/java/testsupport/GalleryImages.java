package testsupport;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

/** The phone's gallery: one picture, whose file path every query answers. */
public class GalleryImages extends QueryOnlyProvider {

	static String path;

	/** Writes a width x height JPEG to file and puts it in the gallery. */
	public static void put(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		path = file.getPath();
		Robolectric.setupContentProvider(GalleryImages.class, MediaStore.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
		rows.addRow(new Object[]{path});
		return rows;
	}
}
