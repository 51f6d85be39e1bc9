package com.torrenia.mobility.levmobility;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocaleHelper;

import javax.net.SocketFactory;

public class Lev_ThisApplication extends ActionLog {

    public int errorCount;
    public int clickCount;
    public boolean isPaused;
    public long terminalId;
    public long lastLocationConsentMs;
    public long lastLocationDenyMs;
    public int stateCode;
    public boolean isLostNetwork;
    public boolean isBlockedHttpsRequests;
    public boolean isLocationRequested;
    public Lev_ThisApplication appInstance;

    /**
     * Builds the display text of a story event row according to its event code.
     * Returns an empty string when the text cannot be built.
     */
    public String getReformedStoryEventText(LocalDatabase.StoryEventTable.StoryEventRow row) {
        // The tag is built with logLocale, so log prefixes do not change with the UI locale.
        // appInstance must be set before this is called.
        String tag = String.format(appInstance.logLocale,
                "%s.getReformedStoryEventText: ", "Lev_ThisApplication");
        // This runs before the try block, so a null row or row.code throws to the caller instead
        // of returning an empty string.
        int eventCode = row.code.intValue();
        // report events are formatted separately
        if (eventCode >= 200 && eventCode <= 299) {
            return getReformedStoryEventReportText(row);
        }
        Resources res = LocaleHelper.appContext.getResources();
        LocaleHelper.showConfigAndPrefLocale(tag);
        String text = "";
        try {
            switch (eventCode) {
                case 118: // low battery
                    // For battery events timeMs holds a percentage, not a time. When it is null,
                    // it is parsed from the text and written back into the row, so later calls
                    // skip the parse.
                    if (row.timeMs == null) {
                        row.timeMs = (long) parsePercentFromBatEventText(row.text);
                    }
                    // %2d pads to two places, so 5 prints as " 5%" and 85 as "85%".
                    return String.format("%s\n%s %2d%%", row.actorName,
                            res.getString(R.string.story_event_lowbattery), row.timeMs.intValue());
                case 119: // charging
                    if (row.timeMs == null) {
                        row.timeMs = (long) parsePercentFromBatEventText(row.text);
                    }
                    return String.format("%s\n%s %2d%%", row.actorName,
                            res.getString(R.string.story_event_charging), row.timeMs.intValue());
                case 129: // contact lost
                    // A null timeMs means contact was lost with no time known. Zero means there
                    // has never been contact. Any other value is the time of the last contact.
                    if (row.timeMs == null) {
                        return String.format("%s\n%s", row.actorName,
                                res.getString(R.string.story_event_contactlost));
                    } else if (row.timeMs == 0) {
                        return String.format("%s\n%s %s", row.actorName,
                                res.getString(R.string.story_event_lastcontact),
                                res.getString(R.string.story_event_never));
                    } else {
                        return String.format("%s\n%s %s", row.actorName,
                                res.getString(R.string.story_event_lastcontact),
                                timeFormatter.formatDateTime(row.timeMs, row.timezone, ""));
                    }
                case 130: // contact resumed
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_contactresumed));
                case 112: // face down
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_facedown));
                case 113: // not face down
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_notfacedown));
                case 114: // arrived
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_arrived), row.targetName);
                case 115: // departed
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_departed), row.targetName);
                case 116: // SOS on
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_sos), res.getString(R.string.story_event_on));
                case 117: // SOS off
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_sos), res.getString(R.string.story_event_off));
                case 126: // going to a place, with an optional arrival time
                    if (row.timeMs == null) {
                        return String.format("%s\n%s %s",
                                row.actorName, res.getString(R.string.story_event_goto), row.targetName);
                    }
                    long nowMs = timeFormatter.nowMs();
                    long eventTimeMs = row.timeMs;
                    long diff = eventTimeMs - nowMs;
                    String dateTimeString;
                    // More than 7 days ahead shows a weekday and date. More than 24 hours ahead
                    // shows a weekday and time. Anything nearer, including an arrival time already
                    // past (negative diff), shows only HH:mm. An arrival 3 days away gives the
                    // "EEE HH:mm" form.
                    if (diff > timeFormatter.daysInMs(7L)) {
                        dateTimeString = String.format("%s",
                                timeFormatter.format(eventTimeMs, "EEE dd MMM"));
                    } else if (diff > timeFormatter.hoursInMs(24L)) {
                        dateTimeString = String.format("%s",
                                timeFormatter.format(eventTimeMs, "EEE HH:mm"));
                    } else {
                        dateTimeString = String.format("%s",
                                timeFormatter.format(eventTimeMs, "HH:mm"));
                    }
                    return String.format("%s\n%s %s\n%s %s",
                            row.actorName, res.getString(R.string.story_event_goto), row.targetName,
                            res.getString(R.string.story_event_eta), dateTimeString);
                case 151: // first motion today
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_firstmotion_today));
                case 154: // activity report
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_activity_report));
                case 120: // status or emoji
                    // The wording depends on the current connection flag, not on anything stored
                    // in the row.
                    return String.format("%s\n%s", row.actorName, appInstance.isConnected ?
                            res.getString(R.string.story_event_status) : res.getString(R.string.story_event_emoji));
                case 121: // message
                    if (row.chatId != null) {
                        // A chat message with no recipient produces an empty string.
                        if (row.recipientId == null) {
                            return text;
                        }
                        // The message is addressed to this user. The recipient name is shown with
                        // @ when known.
                        if (row.recipientId.equals(row.myId)) {
                            if (row.recipientName != null) {
                                if (row.actorName == null) {
                                    return String.format("%s @%s\n%s",
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                } else {
                                    return String.format("%s %s %s @%s\n%s", row.actorName,
                                            res.getString(R.string.story_event_says),
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                }
                            } else {
                                return (row.actorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.actorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        } else {
                            if (row.senderName != null) {
                                return String.format("@%s %s\n%s", row.senderName,
                                        res.getString(R.string.story_event_says), row.text);
                            } else {
                                return (row.actorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.actorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        }
                    }
                    return (row.actorName == null) ? String.format("%s", row.text) :
                            String.format("%s %s\n%s", row.actorName,
                                    res.getString(R.string.story_event_says), row.text);
                case 191: // message, named by the author name
                    if (row.chatId != null) {
                        if (row.recipientId == null) {
                            return text;
                        }
                        if (row.recipientId.equals(row.myId)) {
                            if (row.recipientName != null) {
                                if (row.authorName == null) {
                                    return String.format("%s @%s\n%s",
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                } else {
                                    return String.format("%s %s %s @%s\n%s", row.authorName,
                                            res.getString(R.string.story_event_says),
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                }
                            } else {
                                return (row.authorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.authorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        } else {
                            if (row.senderName != null) {
                                return String.format("@%s %s\n%s", row.senderName,
                                        res.getString(R.string.story_event_says), row.text);
                            } else {
                                return (row.authorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.authorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        }
                    }
                    // Outside a chat this places the author name on its own line, without the
                    // "says" word that code 121 uses.
                    return (row.authorName == null) ? String.format("%s", row.text) :
                            String.format("%s\n%s", row.authorName, row.text);
                case 123:
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_openedthisapp));
                case 124:
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_closedthisapp));
                case 125:
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_stoppedthisapp));
                case 136: // created new group
                    return String.format("%s\n%s\n%s", row.actorName,
                            res.getString(R.string.story_event_creatednewgroup),
                            row.memberName);
                case 131: // member pending
                    return String.format("%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_userpending :
                                    R.string.story_event_memberpending));
                case 132: // member denied
                    return String.format("%s\n%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_userdenied :
                                    R.string.story_event_memberdenied), row.memberName);
                case 133: // member accepted
                    return String.format("%s\n%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_useraccepted :
                                    R.string.story_event_memberaccepted), row.memberName);
                case 135: // member auto accepted
                    return String.format("%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_userautoaccepted :
                                    R.string.story_event_memberautoaccepted));
                case 134: // member removed
                    // The removed member is named first. The remover is added only when actorName
                    // is set.
                    return (row.actorName == null) ? String.format("%s\n%s", row.memberName,
                            res.getString(R.string.story_event_memberremoved)) :
                            String.format("%s\n%s\n%s", row.memberName,
                                    res.getString(R.string.story_event_memberremovedby), row.actorName);
                case 137: // battery optimisation advice
                    // This overwrites row.text with the localized advice, so whatever text the row
                    // held before is lost.
                    row.text = res.getString(R.string.yesno_ignore_battery_optimisation_story_strong)
                            + "\n" + res.getString(R.string.yesno_ignore_battery_optimisation_strong);
                    return (row.actorName == null) ? String.format("%s", row.text) :
                            String.format("%s %s\n%s", row.actorName,
                                    res.getString(R.string.story_event_says), row.text);
                case 138: // group expiry updated
                    return String.format("%s\n%s", res.getString(R.string.story_event_updatedgroupexpiry),
                            timeFormatter.format(row.timeMs.longValue(), timeFormatter.pattern(row.timeMs)));
                case 152: // screen on, with minutes
                    if (row.timeMs != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(row.actorName);
                        builder.append(String.format("\n%s %s",
                                res.getString(R.string.story_event_screen), res.getString(R.string.story_event_on)));
                        // For screen events timeMs holds minutes. intValue() drops any part beyond
                        // the int range.
                        builder.append(String.format(" %d %s", Integer.valueOf(row.timeMs.intValue()),
                                res.getString(R.string.u_mins)));
                        return builder.toString();
                    }
                    // A screen event with no minutes yields an empty string, not the raw row text.
                    return text;
                case 153: // screen off, with minutes on
                    if (row.timeMs != null) {
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append(row.actorName);
                        builder2.append(String.format("\n%s %s",
                                res.getString(R.string.story_event_screen), res.getString(R.string.story_event_off)));
                        builder2.append(String.format(" (%s %d %s)",
                                res.getString(R.string.story_event_on), Integer.valueOf(row.timeMs.intValue()),
                                res.getString(R.string.u_mins)));
                        return builder2.toString();
                    }
                    return text;
                default:
                    // Unknown codes return the stored text unchanged, which may be null.
                    return row.text;
            }
        } catch (Exception e) {
            appInstance.logError(tag, e);
        }
        return text;
    }

    public int getMinScreenDimensionDp() {
        float minPx;
        DisplayMetrics metrics;
        if (this.appInstance.isLandscapeMode()) {
            metrics = this.appInstance.displayMetrics;
            minPx = (metrics.widthPixels > metrics.heightPixels)
                    ? metrics.widthPixels : metrics.heightPixels;
        } else {
            metrics = this.appInstance.displayMetrics;
            minPx = (metrics.widthPixels < metrics.heightPixels)
                    ? metrics.widthPixels : metrics.heightPixels;
        }
        // The pixel size is divided by scaledDensity. For example, 1080 px at a scaled density of
        // 3.0 gives 360.
        return (int) (minPx / metrics.scaledDensity);
    }

    /**
     * True when the last location consent is not newer than the last denial,
     * or when fine location permission is not granted.
     */
    public boolean isLocationPermissionDenied() {
        Lev_ThisApplication app = this.appInstance;
        // Equal timestamps count as denied, so the starting state with both at zero reads as
        // denied until a consent is stored. && binds tighter than ||, so the runtime permission is
        // checked only on API 23 and above. Below that, only the timestamps decide.
        return app.lastLocationConsentMs <= app.lastLocationDenyMs
                || Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(app.getApplicationContext(),
                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
    }

    public boolean isServiceRunning(String serviceClassName) {
        // "activity" is the value of Context.ACTIVITY_SERVICE. Integer.MAX_VALUE asks for every
        // running service so none is cut off. From API 26 the platform lists only this app's own
        // services.
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) getSystemService("activity"))
                .getRunningServices(Integer.MAX_VALUE)) {
            // The comparison is on the full class name, so a simple name never matches.
            if (serviceClassName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when SocketFactory.getDefault() throws, so callers must handle null.
     */
    public SocketFactory newSocketFactory() {
        String tag = "Lev_ThisApplication".concat(".newSocketFactory: ");
        SocketFactory factory = null;
        try {
            timeFormatter.log(tag);
            factory = SocketFactory.getDefault();
            timeFormatter.log(tag.concat("SocketFactory.getDefault() done"));
        } catch (Exception e) {
            e.printStackTrace();
            timeFormatter.log(String.format(appInstance.logLocale, "%s Exception: %s", tag, e.getMessage()));
        }
        return factory;
    }

    public void setViewBackground(View view, Drawable background) {
        // setBackground exists only from API 16 (JELLY_BEAN). Older devices need
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }
}
