/*
 * Rebuilds the icon grid of a SelectPlaceIconDialog from the app's list of place icon names each
 * time it runs. Every name gets an inflated cell whose toggle shows that icon and carries the name
 * as its tag. Clicking a cell copies the icon and name onto the edit place dialog's toggle, then
 * calls the icon dialog's save handler. Any exception during the rebuild is logged under logTag.
 */
package app.ui.handlers;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedlocationaid.R;

public class PlaceIconGridFiller implements Runnable {

    public final SelectPlaceIconDialog iconDialog;
    public final String logTag;

    @Override
    public void run() {
        try {
            // Clearing first means a repeated run replaces the cells instead of adding a second
            // set.
            iconDialog.iconGrid.removeAllViewsInLayout();

            //region Populate GridLayout
            LayoutInflater inflater = LayoutInflater.from(iconDialog.dialog.dialog.getContext());
            //Data Load
            String[] placeIcons = iconDialog.app.iconSet.placeIconNames;
            int iconCount = placeIcons.length;
            if (iconCount > 0) {
                // The column count grows with the number of icons: 13 icons give 13 / 6 + 1 = 3
                // columns and 5 icons give 1. With no icons the count is left unchanged.
                iconDialog.iconGrid.setColumnCount((iconCount / 6) + 1);
            }
            for (int i = 0; i < iconCount; i++) {
                String iconName = iconDialog.app.iconSet.placeIconNames[i];
            //for each data item
                View gridCell = (LinearLayout) inflater.inflate(R.layout.list_item_placeicon, null);
                iconDialog.iconGrid.addView(gridCell);
            //the follow statements populate the gridCell
                ImageView imageView = (ImageView) gridCell.findViewById(R.id.imgPlaceIcon);
                // Only the toggle is shown in each cell; its icon is set as the toggle's left
                // compound drawable, not in the image view.
                imageView.setVisibility(View.GONE);
                ToggleButton toggleButton = ((ToggleButton) gridCell.findViewById(R.id.tbPlaceIcon));
                iconDialog.setLeftDrawable(toggleButton, iconDialog.app.iconSet.placeIconDrawable(iconName));
                toggleButton.setTag(iconName);
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View theView) {
                        ToggleButton clickedButton = (ToggleButton) theView;
                        String.format("%s.getLeftDrawable: ", "Dialog_SelectPlaceIconGrid");
                        // Index 0 of the compound drawables is the left one, which is the icon
                        // given to this button when its cell was built.
                        Drawable drawable = clickedButton.getCompoundDrawables()[0];
                        // The button is unchecked again so that a tapped icon does not stay
                        // highlighted. The choice is carried by name, so selectedIndex is cleared.
                        clickedButton.setChecked(false);
                        iconDialog.selectedIndex = null;
                        iconDialog.selectedName = (String) clickedButton.getTag();
                        iconDialog.setLeftDrawable(iconDialog.app.editPlaceDialog.placeIconToggle, drawable);
                        iconDialog.app.editPlaceDialog.placeIconToggle.setTag(iconDialog.selectedName);
                        iconDialog.onSaveClick();
                }
                });
                toggleButton.setVisibility(View.VISIBLE);
            }
            //endregion ***** Populate GridLayout *****
            iconDialog.iconGrid.setVisibility(View.VISIBLE);
            iconDialog.iconGrid.invalidate();
        } catch (Exception ex) {
            iconDialog.app.logException(logTag, ex, null);
        }
    }

    public PlaceIconGridFiller(SelectPlaceIconDialog iconDialog, String logTag) {
        super();
        this.iconDialog = iconDialog;
        this.logTag = logTag;
    }
}
