/*
 * Wraps an AppCompat AlertDialog with the app's dialog theme and styling. The constructor derives
 * paddings and icon size from the display density, prepares a themed builder and inflates the
 * content view, but never creates dialog, which has to be assigned before show, setTitle, dismiss,
 * setIcon or applyStyle are used. applyStyle shows the dialog if needed, then restyles the
 * buttons, icon, title and panels by walking the view tree up from the positive button and again
 * from the title. Most methods catch and log their own exceptions.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class StyledAlertDialog {

    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    public Context context;
    public Lev_ThisApplication application;
    public DateTimeHelper logger;
    public TextView titleView;
    /**
     * Filled by show from the dialog's button slots; applyStyle starts its upward walk from
     * positiveButton.
     */
    public TextView positiveButton;
    public TextView negativeButton;
    public TextView neutralButton;
    /**
     * The panel fields are ancestors found by applyStyle; buttonPanelParent and topPanel are first
     * set from the button walk and later overwritten from the title walk.
     */
    public View rootPanel;
    public View outermostParent;
    public View frameParent;
    public View wrapperParentOuter;
    public View wrapperParent;
    public View parentPanel;
    public View buttonPanelParent;
    public View buttonPanel;
    public View customPanel;
    public View topPanel;
    public View titlePanelParent;
    public View titlePanel;
    public View contentFrame;
    public View outerPanel;

    public Resources resources;
    /**
     * Pixel sizes set in the constructor from density, e.g. at 2.0 innerPadding is 8, padding 16,
     * overlayPadding 4 and iconSize 96.
     */
    public int drawablePadding;
    public int innerPadding;
    public int padding;
    public int overlayPadding;

    public ImageView icon;
    public View contentView;
    public View rootView;
    /**
     * Set once show reaches it, so applyStyle shows the dialog at most once.
     */
    public boolean shown = false;
    public int iconSize;
    /**
     * Passed to TextView.setTextSize(float), which reads it as scaled pixels.
     */
    public float textSize;

    public StyledAlertDialog(Context contextl, int theContentView) {
        String THIS_PROC = "Lev_AlertDialog" + "NEW .Lev_AlertDialog: ";
        try {
            // The application context has to be a Lev_ThisApplication for the logger, density and
            // icon set used throughout.
            application = (Lev_ThisApplication) contextl.getApplicationContext();
            logger = application.dateTimeHelper;
            context = contextl;
            resources = context.getResources();
            innerPadding = (int) (4 * application.displayMetrics.density);
            padding = (int) (8 * application.displayMetrics.density);
            textSize = 14;
            drawablePadding = innerPadding;
            overlayPadding = (int) (2 * application.displayMetrics.density);
            application.iconSet.getClass();
            iconSize = (int) (48 * application.displayMetrics.density);
            // The builder is themed with R.style.LevDialog; nothing in this class calls create on
            // it.
            builder = new AlertDialog.Builder(context, R.style.LevDialog);
            // Inflated with no parent, so the content root's layout params take effect only once
            // it is attached.
            contentView = LayoutInflater.from(contextl).inflate(theContentView, null);
        } catch (Exception e) {
            application.logException(THIS_PROC, e, null);
        }
    }

    public void dismiss() {
        String THIS_PROC = "Lev_AlertDialog" + ".dismiss: ";

        try {
            dialog.dismiss();
        } catch (Exception e) {
            application.logException(THIS_PROC, e, null);
        }
    }

    public void close() {
        dismiss();
    }

    /**
     * padding here is in dp and hides the padding field, e.g. 4 at density 2.0 pads the icon 8 px
     * on each side; titleView and icon are found only by applyStyle, so this must come after it.
     */
    public void setIcon( Drawable icon, int padding ) {
        // With no icon the title is centred, with one it is aligned left.
        titleView.setGravity(( null == icon ) ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        int iconPadding = (int) (padding * application.displayMetrics.density);
        this.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        dialog.setIcon( icon );
    }

    public void setTitle(String title) {
        String THIS_PROC = "Lev_AlertDialog" + ".setTitle: ";

        try {
            dialog.setTitle(title);
        } catch (Exception e) {
            application.logException(THIS_PROC, e, null);
        }
    }

    public void show() {
        String THIS_PROC = "Lev_AlertDialog" + ".show: ";

        try {
            dialog.show();
            // shown is set before the button lookups, so even if they fail applyStyle will not
            // show the dialog again.
            shown = true;
            // AlertDialog creates its button views when shown, which is why they are fetched here
            // and not earlier.
            positiveButton = dialog.getButton( AlertDialog.BUTTON_POSITIVE);
            negativeButton = dialog.getButton( AlertDialog.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton( AlertDialog.BUTTON_NEUTRAL);
            rootView = positiveButton.getRootView();
        } catch (Exception e) {
            application.logException(THIS_PROC, e, null);
        }
    }

    /**
     * A null backgroundColour leaves the root view's background as it is.
     */
    public void applyStyle( Integer backgroundColour) {
        String THIS_PROC = "Lev_AlertDialog" + ".setLevAlertDialogStyle: ";

        // Shows first because the buttons and their ancestor panels exist only after show.
        if (!shown) {
            show();
        }
        try {
            positiveButton.setCompoundDrawablePadding(drawablePadding);
            negativeButton.setCompoundDrawablePadding(drawablePadding);
            neutralButton.setCompoundDrawablePadding(drawablePadding);

            // Walk up from the positive button through the dialog's enclosing panels.
            buttonPanelParent = (View) positiveButton.getParent();
            buttonPanel = buttonPanelParent;
            // Relies on the dialog layout's nesting depth; with fewer ancestors a cast or call on
            // the way up throws, and the catch skips all styling below.
            topPanel = (View) buttonPanelParent.getParent();
            parentPanel = (View) topPanel.getParent();
            outerPanel = parentPanel;
            outermostParent = (View) parentPanel.getParent();
            frameParent = (View) outermostParent.getParent();
            wrapperParent = (View) frameParent.getParent();
            wrapperParentOuter = (View) wrapperParent.getParent();
            rootPanel = (View) wrapperParentOuter.getParent();
            application.getClass();

            buttonPanel.setPadding(padding, padding, padding, padding);
            // setBackground exists from API 16, so older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                positiveButton.setBackground(application.iconSet.positiveButtonBackground);
                negativeButton.setBackground(application.iconSet.negativeButtonBackground);
                neutralButton.setBackground(application.iconSet.neutralButtonBackground);
            } else {
                positiveButton.setBackgroundDrawable(application.iconSet.positiveButtonBackground);
                negativeButton.setBackgroundDrawable(application.iconSet.negativeButtonBackground);
                neutralButton.setBackgroundDrawable(application.iconSet.neutralButtonBackground);
            }
            positiveButton.setAllCaps(false);
            negativeButton.setAllCaps(false);
            neutralButton.setAllCaps(false);
            positiveButton.setTextSize(textSize);
            negativeButton.setTextSize(textSize);
            neutralButton.setTextSize(textSize);
            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
            neutralButton.setTypeface(Typeface.DEFAULT_BOLD);
            // The cast assumes the button bar is a LinearLayout; the side margins space the
            // negative button from its neighbours, e.g. padding 16 px leaves 16 px on each side.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
            params.leftMargin = padding;
            params.rightMargin = padding;
            negativeButton.setLayoutParams(params);
            rootView = positiveButton.getRootView();

            application.getClass();
            if (null != backgroundColour) {
                rootView.setBackgroundColor(backgroundColour);
            }
            customPanel = rootView.findViewById(R.id.customPanel);
            application.getClass();
            icon = rootView.findViewById(android.R.id.icon);
            application.getClass();
            // The title is looked up by the AppCompat id first and by the platform id if that is
            // missing.
            titleView = rootView.findViewById(R.id.alertTitle);
            if (null == titleView) {
                application.getClass();
                titleView = rootView.findViewById(android.R.id.title);
            }
            if (Build.VERSION.SDK_INT >= 16) {
                application.getClass();
                icon.setBackground(application.iconSet.iconBackground);
            } else {
                application.getClass();
                icon.setBackgroundDrawable(application.iconSet.iconBackground);
            }
            // The icon is forced to a square of iconSize pixels on each side.
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
            icon.setLayoutParams(iconLp);

            titleView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            // The second walk starts from the title, so buttonPanelParent and titlePanel end up as
            // the title's parent and topPanel as its grandparent.
            titlePanelParent = (View) titleView.getParent();
            buttonPanelParent = titlePanelParent;
            titlePanel = titlePanelParent;
            contentFrame = (View) titlePanelParent.getParent();
            topPanel = contentFrame;
            application.getClass();
            titlePanel.setPadding(padding, padding, padding, padding);
            titleView.setGravity(Gravity.CENTER);

            application.getClass();
            // Both the custom panel and the outer panel get the same overlay colour, and the root
            // gets a border of overlayPadding on every side.
            customPanel.setBackgroundColor( resources.getColor(R.color.black_overlay11));
            outerPanel.setBackgroundColor( resources.getColor( R.color.black_overlay11));
            rootPanel.setPadding( overlayPadding, overlayPadding, overlayPadding, overlayPadding );
        } catch (Exception e) {
            // Failures here go to reportException, unlike the other methods, which use
            // logException.
            application.reportException(THIS_PROC, e);
        }
    }
}
