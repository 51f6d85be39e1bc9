package app.ui.handlers;

import android.graphics.Bitmap;

/**
 * A member photo of a story event, decoded once and kept by the group page
 * (GroupPage.getCachedRoundedMemberPhoto and getCachedRoundedObjectMemberPhoto).
 */
public class PhotoCacheItem {
    public Bitmap bitmap;

    public PhotoCacheItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
