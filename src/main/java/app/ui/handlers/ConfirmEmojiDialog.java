/*
 * Shows a styled confirmation dialog with a title, an emoji image, up to two optional text lines
 * and positive, negative and neutral buttons, each tied to an optional callback. The constructor
 * resolves the application, its logger and the host activity, picks the tint colour, and calls
 * showDialog, logging any exception it throws. showDialog builds the dialog through
 * StyledAlertDialog, wires the three buttons and shows it. It then fills the content views and
 * applies the colour; a null text line is hidden.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class ConfirmEmojiDialog {
public ConfirmEmojiDialog(String title, String iconEmoji, String content1, String content2, String positiveLabel, String negativeLabel, String neutralLabel, final Runnable onPositive, final Runnable onNegative, final Runnable onNeutral, AppCompatActivity hostActivity) {
    super();

    String logTag = "Dialog_ConfirmEmoji" + ".NEW: ";
    context = AppContextHolder.appContext;
    context.getResources();

    app = (Lev_ThisApplication) context.getApplicationContext();
    logger = app.dateTimeHelper;
    activity = hostActivity;

    // With a null host the constructor only logs and returns: no colour is set and no dialog is
    // shown.
    if (hostActivity == null) {
        logger.log(String.format("%s Parent activity is null", logTag));
    } else {
        // getColor gives an ARGB int; it is widened to long for the Long field and narrowed back
        // with (int)(long) in showDialog, which keeps the same 32 bits.
        color = (long) ContextCompat.getColor(context, R.color.window_background_light);
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            // The group page colour replaces the default only when the host is the main activity
            // and a selected group has a page; the refresh timer restarts whenever a main activity
            // exists.
            if (app.mainActivity == hostActivity) {
                if (app.mainActivity.selectedGroup != null) {
                    parentScreen = app.mainActivity.selectedGroup.groupPage;
                    if (parentScreen != null) {
                        color = parentScreen.groupColour;
                    }
                }
            }
        }

        try {
            String version = "version 1.98 last modified 18-04-12 18:42";

            logger.log(String.format("%s %s", logTag, version));
            showDialog(title,
                    iconEmoji,
                    content1, content2,
                    positiveLabel,
                    negativeLabel,
                    neutralLabel,
                    onPositive,
                    onNegative,
                    onNeutral);
        } catch (Exception ex) {
            // Any exception from showDialog is logged here, so the constructor itself does not
            // throw.
            app.logException(logTag, ex, null);
        }
    }
}
public Lev_ThisApplication app;
public Context context;
public DateTimeHelper logger;
public Long color;
public AppCompatActivity activity;
public GroupPage parentScreen;
public StyledAlertDialog dialog;
public View yesNoCancelView;
public LinearLayout yesNoCancelLayout;
public TextView contentText1;
public TextView contentText2;
public ProgressBar progressBar;
public TextView errorText;

/**
 * Expects activity and color to be set by the constructor, because the (int)(long) cast unboxes
 * color and throws if it is null. The button listeners read progressBar and yesNoCancelView. These
 * are assigned after the dialog is first shown, so before any button can be pressed.
 */
public void showDialog(String title, String iconEmoji, String content1, String content2, final String positiveLabel, final String negativeLabel, final String neutralLabel, final Runnable onPositive, final Runnable onNegative, final Runnable onNeutral) {

    String tag = "Dialog_ConfirmEmoji".concat(".showDialog: ").concat(title).concat(" ");

    context = AppContextHolder.appContext;
    context.getResources();

    dialog = new StyledAlertDialog(activity, R.layout.dialog_confirm_emoji);
    final View contentView = dialog.contentView;
    AlertDialog.Builder builder = dialog.builder;
    builder.setTitle(title);
    builder.setView(contentView);

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (onPositive != null) {
                app.logAction(tag, "action onPositive " + (positiveLabel == null ? "" : positiveLabel), ActionLog.CATEGORY_ACTION);
                ConfirmEmojiDialog.this.dialog.positiveButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                yesNoCancelView.invalidate();
                // The callback is posted to run 500 ms later on the UI thread through the content
                // layout, so the dismiss below runs before it.
                yesNoCancelView.postDelayed(onPositive, 500);
            }
            // Each listener dismisses the dialog whether or not its callback is null.
            dialog.dismiss();
        }
    };
    // button texts and listeners are set directly on the alert parameters
    AlertDialog.Builder params = builder;
    params.setPositiveButton(positiveLabel, positiveListener);

    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (onNegative != null) {
                app.logAction(tag, "action onNegative " + (negativeLabel == null ? "" : negativeLabel), ActionLog.CATEGORY_ACTION);
                onNegative.run();
            }
            dialog.dismiss();
        }
    };
    params.setNegativeButton(negativeLabel, negativeListener);

    DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (onNeutral != null) {
                app.logAction(tag, "action onNeutral " + (neutralLabel == null ? "" : neutralLabel), ActionLog.CATEGORY_ACTION);
                onNeutral.run();
            }
            dialog.dismiss();
        }
    };
    params.setNeutralButton(neutralLabel, neutralListener);

    // The created dialog is stored in the wrapper before showing. The views are looked up on
    // contentView, which the wrapper inflated before the builder used it.
    dialog.dialog = builder.create();
    dialog.show();

    yesNoCancelLayout = contentView.findViewById(R.id.llYesNoCancel);
    yesNoCancelView = yesNoCancelLayout;
    dialog.applyStyle((int) (long) color);

    contentText1 = contentView.findViewById(R.id.txtContent1);
    if (content1 != null) {
        contentText1.setText(content1);
        contentText1.setVisibility(View.VISIBLE);
    } else {
        contentText1.setVisibility(View.GONE);
    }
    contentText2 = contentView.findViewById(R.id.txtContent2);
    if (content2 != null) {
        contentText2.setText(content2);
        contentText2.setVisibility(View.VISIBLE);
    } else {
        contentText2.setVisibility(View.GONE);
    }

    errorText = contentView.findViewById(R.id.txtError);
    errorText.setVisibility(View.GONE);
    progressBar = contentView.findViewById(R.id.progressBar);
    progressBar.setVisibility(View.GONE);

    ImageView back = contentView.findViewById(R.id.imgEmojiTile);
    ImageView emoji = contentView.findViewById(R.id.imgEmoji);

    // Both images use the same emoji key; only the foreground call also passes
    // emoji_unknown_blue_pad_48.
    back.setImageDrawable(app.iconSet.drawableFor(iconEmoji));
    emoji.setImageDrawable(app.iconSet.drawableFor(iconEmoji, R.drawable.emoji_unknown_blue_pad_48));

    // The dialog is shown a second time once texts, visibility and images are filled in.
    dialog.show();

}
}
