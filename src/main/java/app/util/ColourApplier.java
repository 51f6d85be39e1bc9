package app.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import app.log.DateTimeHelper;
import app.ui.handlers.StyledAlertDialog;

/**
 * Small helpers the dialogs share: colour a dialog, check and report empty fields, tag the
 * date adjust buttons with their step, and log a joined message.
 */
public class ColourApplier
{
    /**
     * Styles the dialog with the colour (a group colour kept as Long); null keeps the theme
     * background.
     */
    public static void apply(Long colour, StyledAlertDialog dialog)
    {
        dialog.applyStyle(colour == null ? null : colour.intValue());
    }

    public static void applyColour(Long colour, StyledAlertDialog dialog)      { apply(colour, dialog); }
    public static void applyGroupColour(Long colour, StyledAlertDialog dialog) { apply(colour, dialog); }
    public static void applyThemeColour(Long colour, StyledAlertDialog dialog) { apply(colour, dialog); }
    public static void applyBackground(Long colour, StyledAlertDialog dialog)  { apply(colour, dialog); }

    public static int textLength(EditText field)
    {
        return field.getText().toString().trim().length();
    }

    /**
     * Adds the string resId to message, after separator when message already holds one.
     */
    public static void appendResourceString(Resources resources, int resId, StringBuilder message, String separator)
    {
        if (message.length() > 0)
            message.append(separator);
        message.append(resources.getString(resId));
    }

    public static void appendString(Resources resources, int resId, StringBuilder message, String separator) { appendResourceString(resources, resId, message, separator); }
    public static void appendLine(Resources resources, int resId, StringBuilder message, String separator)   { appendResourceString(resources, resId, message, separator); }
    public static void appendError(Resources resources, int resId, StringBuilder message, String separator)  { appendResourceString(resources, resId, message, separator); }

    public static String appendMessage(String message, String text)
    {
        return message.concat(text);
    }

    public static String appendText(String message, String text) { return appendMessage(message, text); }

    /**
     * Tags a date adjust button with its step in ms, which the shared adjust listener adds to
     * the time shown.
     */
    public static void applyTimeStep(DateTimeHelper logger, long stepMs, View button)
    {
        button.setTag(Long.valueOf(stepMs));
    }

    public static void bindAdjustButton(DateTimeHelper logger, long stepMs, View button) { applyTimeStep(logger, stepMs, button); }
    public static void bindStep(DateTimeHelper logger, long stepMs, View button)         { applyTimeStep(logger, stepMs, button); }

    public static void logMessage(String tag, String text, String detail, DateTimeHelper logger)
    {
        logger.log(tag.concat(text).concat(detail));
    }
}
