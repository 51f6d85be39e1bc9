/*
 * Zooms an edit-image view to three times its minimum scale and re-pans it. From the view's bitmap
 * it takes minScale as the long side over the short side and stores a fitted width and height on
 * the activity. It then applies minScale * 3 to both axes and passes a new offset to setPanOffset.
 */
package app.ui.handlers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;

public class ScaleToMinImageRunnable implements Runnable {
    public final LevActivityFrag_EditImage activity;
    public final ImageView imageView;

    public ScaleToMinImageRunnable(LevActivityFrag_EditImage editActivity, ImageView editImage) {
        this.activity = editActivity;
        this.imageView = editImage;
    }
    @Override
    public void run() {
        String tag = String.format(activity.application.locale, "%s.scaleToMINx3.run: ", "LevActivityFrag_EditImage");
        try {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            // A null or recycled bitmap skips all work. A drawable that is null or not a
            // BitmapDrawable throws and is logged by the catch below.
            if (bitmap != null && !bitmap.isRecycled()) {
                int W = bitmap.getWidth();
                int H = bitmap.getHeight();

                if (W >= H) {
                    // Example: a 400x200 bitmap gives minScale 2.0. In a 1000x800 view, imageWidth
                    // is 1000 and imageHeight is 800 / 2 / 2 = 200, and the scale set below is
                    // 6.0. A square bitmap takes this branch with minScale 1.
                    activity.minScale = ((float) W) / H;
                    activity.imageWidth = imageView.getWidth();
                    activity.imageHeight = (imageView.getHeight() / activity.minScale) / activity.minScale;
                } else {
                    activity.minScale = ((float) H) / W;
                    activity.imageWidth = (imageView.getWidth() / activity.minScale) / activity.minScale;
                    activity.imageHeight = imageView.getHeight();
                }

                activity.scale = activity.minScale * 3.0f;

                // centre the scaled image ...
                float dx = 2.0f * (imageView.getWidth() / 2.0f - imageView.getTranslationX());
                // With no translation and a 1000-wide view, dx is 2 * (500 - 0) = 1000, so the x
                // offset passed on is -1000.
                float dy = 2.0f * (imageView.getHeight() / 2.0f - imageView.getTranslationY());

                imageView.setScaleX(activity.scale);
                imageView.setScaleY(activity.scale);

                activity.setPanOffset(
                        tag,
                        imageView.getTranslationX() - dx,
                        imageView.getTranslationY() - dy,
                        imageView
                );
            }
        } catch (Exception x) {
            activity.application.logError(tag, x, null);
        }
    }
}
