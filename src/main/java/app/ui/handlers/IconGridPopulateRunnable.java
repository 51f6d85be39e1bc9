/*
 * Fills the thumbnail dialog's icon grid from the app's icon lists. It clears the grid and finds
 * which of four categories the dialog's category string names. It counts the icons in those
 * categories to size the grid, then inflates one thumbnail per icon, in the order people, object,
 * vehicle and user. Any exception is logged under the given tag and not rethrown.
 */
package app.ui.handlers;

import android.view.LayoutInflater;

public class IconGridPopulateRunnable implements Runnable {
	public final ThumbnailGridDialog owner;
	public final String logTag;

	public IconGridPopulateRunnable(ThumbnailGridDialog r, String s) {
		owner=r;
		logTag= s;
	}

	@Override
	public void run() {
		try {
			// Clearing first means a repeated run replaces the thumbnails instead of appending
			// duplicates.
			owner.iconGrid.removeAllViewsInLayout();
			LayoutInflater inflater = LayoutInflater.from(owner.dialog.dialog.getContext());
			int categoryThumbnailCount = 0;
			int categoryCount = 0;
			// The initial values are never read, because each slot is overwritten from the
			// category string just below.
			boolean[] set = new boolean[]{false,false,false,true};
			set[0] = owner.thumbnailCategories.contains("members_icons1_people_");
			set[1] = owner.thumbnailCategories.contains("members_icons2_object_");
			set[2] = owner.thumbnailCategories.contains("members_icons3_vehicle_");
			set[3] = owner.thumbnailCategories.contains("user_");
			if  (set[0]){
				categoryCount++;
				categoryThumbnailCount+=owner.app.iconSet.peopleIcons.size();
			}
			if  (set[1]){
				categoryCount++;
				categoryThumbnailCount+=owner.app.iconSet.objectIcons.size();
			}
			if  (set[2]){
				categoryCount++;
				categoryThumbnailCount+=owner.app.iconSet.vehicleIcons.size();
			}
			if  (set[3]){
				categoryCount++;
				categoryThumbnailCount+=owner.app.iconSet.userIcons.size();
			}
			owner.helper.log(String.format(owner.app.locale, "%s CategoryCount=%d", logTag, categoryCount));
			owner.helper.log(String.format(owner.app.locale, "%s CategoryThumbnailCount=%d", logTag, categoryThumbnailCount));
			// Ceiling division by six. For example, 13 icons gives 13/6 = 2, and since 2*6 = 12 <
			// 13 it becomes 3. Exactly 12 icons stays at 2, and no icons gives 0.
			int gridColumns = categoryThumbnailCount / 6;
			if (gridColumns * 6 < categoryThumbnailCount) {
				gridColumns++;
			}
			owner.helper.log(String.format(owner.app.locale, "%s gridColumns=%d", logTag, gridColumns));
			owner.iconGrid.setColumnCount(gridColumns);
			// The categories are added in the same order and under the same flags that were used
			// for the count, so the column count matches the number of thumbnails added.
			if  (set[0]){
				for (String s: owner.app.iconSet.peopleIcons){
					owner.addThumbnail(s, inflater);
				}
			}
			if  (set[1]){
				for (String s: owner.app.iconSet.objectIcons){
					owner.addThumbnail(s, inflater);
				}
			}
			if  (set[2]){
				for (String s: owner.app.iconSet.vehicleIcons){
					owner.addThumbnail(s, inflater);
				}
			}
			if  (set[3]){
				for (String s: owner.app.iconSet.userIcons){
					owner.addThumbnail(s, inflater);
				}
			}
			owner.iconGrid.invalidate();
		} catch (Exception e) {
			owner.app.logError(logTag, e, null);
		}
	}
}
