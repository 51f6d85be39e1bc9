package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.SmsManager;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.TabPageGroup;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Scanner;

public class Lev_ThisApplication extends ActionLog {

    public Lev_ThisApplication appInstance;
    public LevService_Monitor monitorService;

    public boolean isFirstRun = false;
    public boolean isPaused;
    public boolean busy = false;

    public long lastUpdateTime;

    public boolean alertsEnabled;
    public boolean notifyEnabled;
    public int stateCode;
    public int errorCount;
    public int errorRedColor;
    public LocatedDevice activeState;
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> activeGroups;
    public ImageHelper iconSet;

    public void setToggleDrawable(ToggleButton toggle) {
        Drawable[] d = toggle.getCompoundDrawables();
        // Only the left drawable is swapped to match the checked state; the top, right and bottom
        // drawables are kept. Call this after the checked state changes.
        toggle.setCompoundDrawablesWithIntrinsicBounds(toggle.isChecked() ? iconSet.radioChecked24 : iconSet.radioUnchecked24, d[1], d[2], d[3]);
    }

    public static final class SyncStatus {
        public static final String[] statusNames = new String[]{"Unknown", "Offline", "Online", "Error", "InSync"};

        public static String getStatusName(int statusCode) {
            // Codes 0 to 4 map to names. For example, 2 gives "Online". Any other code, negatives
            // included, gives an empty string.
            return (statusCode >= 0 && statusCode <= 4) ? statusNames[statusCode] : "";
        }
    }

    public class LocatedDevice extends ActionLog.DeviceInfo {
        public LocatedDevice() {
            super();
        }

        public Long startedAtMs;
        public Long endedAtMs;
        public Long arrivedAtMs;
        public Long departedAtMs;
        public LocalDatabase.MemberTable.MemberRow memberRecord;
        public boolean wasNewGroup = false;
        public boolean wasExistingGroup = false;
        public boolean isResolved = false;
        public LocInfo locInfo = new LocInfo();
        public LastPlaceEntryInfo lastPlaceEntry = new LastPlaceEntryInfo();
        public LastPlaceExitInfo lastPlaceExit = new LastPlaceExitInfo();
        public GotoPlaceInfo gotoPlaceInfo = new GotoPlaceInfo();

        @Override
        public void getMyDevice() {
            String thisFileName = "Lev_ThisApplication".concat(".LocatedDeviceClass.getMyDevice: ");
            super.getMyDevice();
            activeState.isTrusted = false;
            // isTrusted is cleared on every call, so it ends up true only when the current MAC
            // address exactly matches one of these eight values. The match is case-sensitive, and
            // a null macAddress throws.
            if (activeState.macAddress.equals("02:00:00:00:00:01")
                    || activeState.macAddress.equals("02:00:00:00:00:02")
                    || activeState.macAddress.equals("02:00:00:00:00:03")
                    || activeState.macAddress.equals("02:00:00:00:00:04")
                    || activeState.macAddress.equals("02:00:00:00:00:05")
                    || activeState.macAddress.equals("02:00:00:00:00:06")
                    || activeState.macAddress.equals("02:00:00:00:00:07")
                    || activeState.macAddress.equals("02:00:00:00:00:08")
                    ) {
                activeState.isTrusted = true;
            }
        }

        /**
         * This copies a stored member row into this object and returns this. Null text columns
         * become empty strings.
         */
        public LocatedDevice setFromRecord(TabPageGroup groupListHandler, LocalDatabase.MemberTable.MemberRow memberRecord) {
            String localFileName = String.format(appInstance.locale, "%s.setfromRC: ", "Lev_ThisApplication");
            try {
                // This runs first, so a null handler or record throws before any field of this
                // object is changed.
                appInstance.setMotionResourceStrings(this.motionIntervals, groupListHandler.getResources());

                this.memberRecord = memberRecord;
                int rowId = memberRecord.rowId;
                startedAtMs = memberRecord.startedAtMs;
                endedAtMs = memberRecord.endedAtMs;
                arrivedAtMs = memberRecord.arrivedAtMs;
                departedAtMs = memberRecord.departedAtMs;
                deviceName = memberRecord.deviceName == null ? "" : memberRecord.deviceName;
                label = memberRecord.label;
                alias = memberRecord.alias == null ? "" : memberRecord.alias;
                model = memberRecord.model == null ? "" : memberRecord.model;
                vendor = memberRecord.vendor == null ? "" : memberRecord.vendor;
                serial = memberRecord.serial == null ? "" : memberRecord.serial;
                kind = memberRecord.kind == null ? "" : memberRecord.kind;
                macAddress = memberRecord.macAddress;
                ownerName = memberRecord.ownerName;
                ownerId = memberRecord.ownerId;
                lastSeenMs = memberRecord.lastSeenMs;
                groupId = memberRecord.groupId;
                // A missing place id becomes 0 and a missing place name becomes empty. Label,
                // macAddress, owner fields and flags are copied as they are and may stay null.
                placeId = memberRecord.placeId == null ? Long.valueOf(0L) : memberRecord.placeId;
                placeName = memberRecord.placeName == null ? "" : memberRecord.placeName;
                flagA = memberRecord.flagA;
                flagB = memberRecord.flagB;
                flagC = memberRecord.flagC;
                // hasFlagA comes from flagD, not flagA: null or 0 gives false, and any other value
                // gives true.
                hasFlagA = memberRecord.flagD == null ? false : memberRecord.flagD != 0;
                // isPrivate is true when flagA is null or its lowest bit is clear. For example,
                // flagA 3 gives false and flagA 2 gives true.
                isPrivate = memberRecord.flagA == null ? true : (memberRecord.flagA & 1) == 0;
                extraNote = memberRecord.extraNote;
                String strData1 = "";
                String strData2 = "";
                // extra data holds one value per line; only the first six lines are used
                if (memberRecord.extraData != null) {
                    Scanner scanner = new Scanner(memberRecord.extraData);
                    try {
                        if (scanner.hasNextLine()) {
                            strData2 = scanner.nextLine();
                            startedAt = dateTimeHelper.parseDate2(strData2.trim(), "yyyy-MM-dd HH:mm:ss");
                            if (scanner.hasNextLine()) {
                                strData2 = scanner.nextLine();
                                dateTimeHelper.parseDoubleValue(strData2);
                                if (scanner.hasNextLine()) {
                                    strData1 = scanner.nextLine().trim();
                                    extraLine = strData1;
                                    hasExtra = true;
                                    if (scanner.hasNextLine()) {
                                        strData1 = scanner.nextLine().trim();
                                        // Long.parseLong throws on a blank or non-numeric line.
                                        // The catch below then clears hasExtra, even though
                                        // extraLine and startedAt were already set.
                                        valueA = Long.parseLong(strData1);
                                        if (scanner.hasNextLine()) {
                                            strData1 = scanner.nextLine().trim();
                                            valueB = Long.parseLong(strData1);
                                            if (scanner.hasNextLine()) {
                                                strData1 = scanner.nextLine().trim();
                                                valueC = Long.parseLong(strData1);
                                                if (scanner.hasNextLine()) {
                                                    strData1 = scanner.nextLine().trim();
                                                    if (scanner.hasNextLine()) {
                                                        strData1 = scanner.nextLine().trim();
                                                        if (scanner.hasNextLine()) {
                                                            strData1 = scanner.nextLine().trim();
                                                            if (scanner.hasNextLine()) {
                                                                strData1 = scanner.nextLine().trim();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Only hasExtra is reset here. Values read from earlier lines stay
                        // assigned.
                        appInstance.logError(localFileName, ex, null);
                        hasExtra = false;
                    }
                } else {
                    hasExtra = false;
                }

                // Each block is parsed from its own column. LastPlaceExitInfo and GotoPlaceInfo
                // catch their own errors and mark themselves invalid, so a bad column there does
                // not stop the blocks after it.
                mainLog.parseData(memberRecord.mainLogData);
                homeLog.parseData(memberRecord.homeLogData);
                locInfo.parseData(memberRecord.locInfoData);
                lastPlaceEntry.parseData(memberRecord.lastPlaceEntryData);
                lastPlaceExit.parseData(memberRecord.lastPlaceExitData);
                gotoPlaceInfo.parseData(memberRecord.gotoPlaceData);
                statusLog.parseData(memberRecord.statusLogData);

                isMyGroup = groupListHandler.isMyGroup(groupId);
                isGroupOwner = groupListHandler.myGroup.isOwner;

                // These flags are reset before the checks so a reused object never keeps flags
                // from an earlier record. An early return still records which branch was taken,
                // but leaves isResolved false.
                wasNewGroup = false;
                wasExistingGroup = false;
                isResolved = false;
                if (groupId != null) {
                    if (startedAtMs == null) {
                        wasNewGroup = true;
                        // A new group resolves only when ownership and membership disagree: an
                        // owner looking at a group that is not theirs, or a non-owner looking at
                        // their own group. Every other case returns with isResolved still false.
                        if (isGroupOwner ? isMyGroup : !isMyGroup) return this;
                    } else {
                        wasExistingGroup = true;
                        // An existing group (one with a start time) resolves only for a non-owner
                        // looking at their own group.
                        if (isGroupOwner || !isMyGroup) return this;
                    }
                } else if (!isGroupOwner) {
                    return this;
                }
                isResolved = true;
            } catch (Exception ex) {
                appInstance.logError(localFileName, ex, null);
            }
            return this;
        }

        /**
         * This is read from line-separated text in this order: UTC exit time, place id, label,
         * name, type, latitude, longitude, inner radius, outer radius.
         */
        public class LastPlaceExitInfo {
            public boolean isValid = false;
            public Timestamp exitTimestamp;
            public Long exitTimestampMs = (long) 0;
            public Long placeId;
            public String placeLabel;
            public String placeName;
            public String placeType;
            public Double latitude;
            public Double longitude;
            public Double innerRadius;
            public Double outerRadius;
            public String displayText = "";

            public boolean parseData(String rawData) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.LastPlaceExitInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");
                try {
                    // Null or empty input changes nothing, including isValid, so the previous
                    // state is kept.
                    if (rawData != null && rawData.length() > 0) {
                        Scanner scanner = new Scanner(rawData);
                        String strData;
                        if (scanner.hasNextLine()) {
                            strData = scanner.nextLine();
                            // An empty first line skips every field, but the entry is still marked
                            // valid below.
                            if (strData != null && strData.length() > 0) {
                                // The first line is parsed as UTC without trimming. The place id
                                // line below is trimmed.
                                exitTimestamp = dateTimeHelper.parseDateUtc(strData, "yyyy-MM-dd HH:mm:ss", "UTC");
                                exitTimestampMs = exitTimestamp.getTime();
                                if (scanner.hasNextLine()) {
                                    strData = scanner.nextLine().trim();
                                    // A non-numeric id throws, and the catch below marks the entry
                                    // invalid.
                                    placeId = Long.parseLong(strData);
                                    if (scanner.hasNextLine()) {
                                        placeLabel = scanner.nextLine();
                                        if (scanner.hasNextLine()) {
                                            placeName = scanner.nextLine();
                                            if (scanner.hasNextLine()) {
                                                placeType = scanner.nextLine();
                                                if (scanner.hasNextLine()) {
                                                    strData = scanner.nextLine();
                                                    latitude = dateTimeHelper.parseDoubleValue(strData);
                                                    if (scanner.hasNextLine()) {
                                                        strData = scanner.nextLine();
                                                        longitude = dateTimeHelper.parseDoubleValue(strData);
                                                        if (scanner.hasNextLine()) {
                                                            strData = scanner.nextLine();
                                                            innerRadius = dateTimeHelper.parseDoubleValue(strData);
                                                            if (scanner.hasNextLine()) {
                                                                strData = scanner.nextLine();
                                                                outerRadius = dateTimeHelper.parseDoubleValue(strData);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                        // This is reached for any non-empty text, even when it stops after the
                        // first line or the first line is empty. Fields beyond the last line
                        // present keep their earlier values.
                        isValid = true;
                    }
                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad Database Data";
                    isValid = false;
                }
                return isValid;
            }

            public String formatShort(boolean isFinished, boolean isVertical) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.LastPlaceExitInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    String text;
                    if (!isValid) {
                        text = "None\n";
                    } else {

                        // The time goes on its own line when the layout is vertical or the label
                        // is 12 characters or fewer. In horizontal layout a longer label shares
                        // its line with the time, separated by a space. A null placeLabel throws
                        // and ends in the catch below.
                        strBuilder.append(String.format(appInstance.locale, "%s", placeLabel)).append(isVertical || placeLabel.length() <= 12 ? "\n" : " ");
                        // A finished exit shows how long ago it happened. An unfinished one shows
                        // a clock time, using the time pattern for recent exits and the date
                        // pattern for older ones.
                        if (isFinished) {
                            if (isVertical)
                                text = String.format(appInstance.locale, "%s", dateTimeHelper.formatTimeAgo(exitTimestampMs));
                            else text = String.format(appInstance.locale, "%s", dateTimeHelper.formatAgoCompact(exitTimestampMs));
                        } else {
                            text = String.format(appInstance.locale, "%s", dateTimeHelper.formatRecentAt(new Timestamp(exitTimestampMs.longValue()), "?????", "HH:mm", "MMM dd"));
                        }
                    }
                    displayText = strBuilder.append(text).toString();
                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad lastPlaceExitInfo Data";
                    isValid = false;
                }
                return displayText;
            }

            @Override
            public String toString() {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.LastPlaceExitInfoClass.toString: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    String text;
                    // An invalid entry prints every label with an empty value, so the output
                    // always has the same layout.
                    if (!isValid) {
                        strBuilder.append("gotoTimestampUTC: \n");
                        strBuilder.append("PlaceID: \n");
                        strBuilder.append("PlaceLabel: \n");
                        strBuilder.append("PlaceName: \n");
                        strBuilder.append("PlaceType: \n");
                        strBuilder.append("Latitude: \n");
                        strBuilder.append("Longitude: \n");
                        strBuilder.append("InnerRadius: \n");
                        text = "OuterRadius: \n";
                    } else {
                        strBuilder.append(dateTimeHelper.formatUtcWith(exitTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        strBuilder.append(String.format(appInstance.locale, "PlaceID: %d\n", placeId));
                        strBuilder.append(String.format(appInstance.locale, "PlaceLabel: %s\n", placeLabel));
                        strBuilder.append(String.format(appInstance.locale, "PlaceName: %s\n", placeName));
                        strBuilder.append(String.format(appInstance.locale, "PlaceType: %s\n", placeType));
                        strBuilder.append(String.format(appInstance.locale, "Latitude: %.7f\n", latitude));
                        strBuilder.append(String.format(appInstance.locale, "Longitude: %.7f\n", longitude));
                        // Radii are truncated to whole metres, so 25.9 prints as 25m. A null
                        // radius throws and ends in the catch below.
                        strBuilder.append(String.format(appInstance.locale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        strBuilder.append(String.format(appInstance.locale, "OuterRadius: %dm\n", outerRadius.intValue()));
                        strBuilder.append(String.format(appInstance.locale, "gotoTimestampUTC_UTCms: %d\n", exitTimestampMs));
                        strBuilder.append("gotoTimestampUTC_UTCms: ").append(dateTimeHelper.formatUtc(exitTimestampMs.longValue(), "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        strBuilder.append("gotoTimestampUTC_UTCms: ").append(dateTimeHelper.formatMillis(exitTimestampMs.longValue(), "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        text = String.format(appInstance.locale, "IN: %s ago\n", (dateTimeHelper.formatElapsed(exitTimestampMs)));
                    }
                    displayText = strBuilder.append(text).toString();

                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad lastPlaceExitInfo Data";
                    isValid = false;
                }
                return displayText;
            }
        } // end LastPlaceExitInfo

        /**
         * The defaults describe a goto set now, to place 0 labelled "none", with the ETA equal to
         * the goto time.
         */
        public class GotoPlaceInfo {
            public boolean isValid = true;
            /**
             * now is read once, so the goto time and the ETA defaults all share the same instant.
             */
            public long nowMs = dateTimeHelper.nowUtcMillis();
            public Timestamp gotoTimestamp = new Timestamp(nowMs);
            public Long gotoTimestampMs = nowMs;
            public Long placeId = (long) 0;
            public String placeLabel = "none";
            public String freeText = "";
            public Timestamp etaTimestamp = gotoTimestamp;
            public Long etaTimestampMs = gotoTimestampMs;
            public String rawData;
            public String displayText = "";

            /**
             * This builds rawData in the line order parseData reads: goto time, place id, label,
             * free text, ETA time, ETA milliseconds.
             */
            public GotoPlaceInfo() {
                StringBuilder strBuilder = new StringBuilder();
                if (!isValid) {
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                } else {
                    strBuilder.append(dateTimeHelper.formatUtcWith(gotoTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                    strBuilder.append(placeId).append("\n");
                    strBuilder.append(placeLabel).append("\n");
                    strBuilder.append(freeText).append("\n");
                    if(etaTimestamp != null)
                    strBuilder.append(dateTimeHelper.formatDate2(etaTimestamp, "yyyy-MM-dd HH:mm:ss z","","UTC"));
                    strBuilder.append("\n");
                    if(etaTimestampMs != null)strBuilder.append(etaTimestampMs);
                }
                rawData = rawData = strBuilder.append("\n").toString();
            }

            public boolean parseData(String rawData) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.GotoPlaceInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");
                try {
                    if (rawData != null && rawData.length() > 0) {
                        Scanner scanner = new Scanner(rawData);
                        String strData;
                        // The ETA is cleared up front, so text without ETA lines leaves both ETA
                        // fields null. toStringShort then shows only the label.
                        etaTimestamp = null;
                        etaTimestampMs = null;
                        if (scanner.hasNextLine()) {
                            strData = scanner.nextLine();
                            // The literal text "null" counts as absent. In that case gotoTimestamp
                            // and the later fields keep their previous or default values.
                            if (strData != null && strData.length() > 0 && !strData.equals("null")) {
                                gotoTimestamp = dateTimeHelper.parseDateUtc(strData, "yyyy-MM-dd HH:mm:ss", "UTC");
                                gotoTimestampMs = gotoTimestamp.getTime();
                                if (scanner.hasNextLine()) {
                                    strData = scanner.nextLine().trim();
                                    if (strData != null && strData.length() > 0 && !strData.equals("null")) {
                                        placeId = Long.parseLong(strData);
                                        if (scanner.hasNextLine()) {
                                            placeLabel = scanner.nextLine();
                                            if (scanner.hasNextLine()) {
                                                freeText = scanner.nextLine();
                                                if (scanner.hasNextLine()) {
                                                    strData = scanner.nextLine();
                                                    if (strData.length() > 0 && !strData.equals("null")) {
                                                        etaTimestamp = dateTimeHelper.parseDateUtc(strData, "yyyy-MM-dd HH:mm:ss", "UTC");
                                                        if (scanner.hasNextLine()) {
                                                            strData = scanner.nextLine().trim();
                                                            if (strData.length() > 0 && !strData.equals("null")) {
                                                                // A bad ETA millisecond value only leaves
                                                                // etaTimestampMs null; the entry stays valid.
                                                                try {
                                                                    etaTimestampMs = Long.parseLong(strData);
                                                                } catch (Exception ex2) {
                                                                    etaTimestampMs = null;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // rawData keeps the input text only on success. On failure it is replaced
                        // by the marker text.
                        this.rawData = rawData;
                        isValid = true;
                    }
                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad Database Data";
                    this.rawData = "Bad Database Data";
                    isValid = false;
                }

                return isValid;
            }

            public boolean isStale() {
                long nowUTCms = dateTimeHelper.nowUtcMillis();
                // The entry is stale when its goto time is older than the HOURS_48_MS window
                // before now. For example, a goto set 49 hours ago is stale and one set 47 hours
                // ago is not. A null gotoTimestampMs throws on unboxing.
                return gotoTimestampMs < (nowUTCms - dateTimeHelper.HOURS_48_MS);
            }

            public String toStringShort(boolean isListItemForm, boolean isVertical, Resources resources) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.GotoPlaceInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    if (!isValid) {
                        strBuilder.append("None\n");
                    } else {
                        strBuilder.append(String.format(appInstance.locale, "%s", placeLabel)).append(isVertical || placeLabel.length() <= 12 ? "\n" : " ");
                        long nowUTCms = dateTimeHelper.nowUtcMillis();
                        // Without an ETA, only the label is shown.
                        if (etaTimestampMs != null) {
                            // An ETA equal to now counts as late. A future ETA shows the time
                            // remaining (now to ETA) in list form and the clock time otherwise. A
                            // past ETA shows the lateness (ETA to now) in list form, or the due
                            // clock time otherwise.
                            if (etaTimestampMs > nowUTCms) {
                                if (isListItemForm)
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_eta), dateTimeHelper.formatInterval(Long.valueOf(nowUTCms), etaTimestampMs)));
                                else
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_eta), dateTimeHelper.formatRecentAt(new Timestamp(etaTimestampMs),"?????", "HH:mm", "MMM dd")));
                            } else {
                                if (isListItemForm) {
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_late), dateTimeHelper.formatInterval(etaTimestampMs, Long.valueOf(nowUTCms))));
                                } else
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_due), dateTimeHelper.formatRecentAt(new Timestamp(etaTimestampMs),"?????", "HH:mm", "MMM dd")));
                            }
                        }
                    }
                    displayText = strBuilder.toString();

                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    // rawData also receives the error text here, so it no longer holds the parsed
                    // input.
                    rawData = displayText = resources.getString(R.string.goto_bad_goto);
                    isValid = false;
                }
                return displayText;
            }

            @Override
            public String toString() {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.GotoPlaceInfoClass.toString: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    if (!isValid) {
                        strBuilder.append("gotoTimestampUTC: \n");
                        strBuilder.append("PlaceID: \n");
                        strBuilder.append("PlaceLabel: \n");
                        strBuilder.append("FreeText: \n");
                        strBuilder.append("etaTimestampUTC: \n");
                        strBuilder.append("etaTimestampUTC_UTCms: \n");
                    } else {
                        strBuilder.append(dateTimeHelper.formatUtcWith(gotoTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        strBuilder.append(String.format(appInstance.locale, "PlaceID: %d\n", placeId));
                        strBuilder.append(String.format(appInstance.locale, "PlaceLabel: %s\n", placeLabel));
                        strBuilder.append(String.format(appInstance.locale, "FreeText: %s\n", freeText));

                        // The ETA label is always printed. The formatted time follows on its own
                        // line only when a timestamp is present.
                        if (etaTimestamp == null)
                            strBuilder.append("etaTimestampUTC: \n");
                        else {
                            strBuilder.append("etaTimestampUTC: \n");
                            strBuilder.append(dateTimeHelper.formatUtcWith(etaTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        }
                        if (etaTimestampMs != null)
                            strBuilder.append(String.format(appInstance.locale, "etaTimestampUTC_UTCms: %d\n", etaTimestampMs));
                        else
                            strBuilder.append("etaTimestampUTC_UTCms: \n");
                    }

                    displayText = strBuilder.toString();

                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad GotoPlaceInfo Data";
                    rawData = "Bad GotoPlaceInfo Data";
                    isValid = false;
                }
                return displayText;
            }
        } // end GotoPlaceInfo

    } // end LocatedDevice

    /**
     * Sends one text message when run. Any failure is logged and dropped, with no retry and no
     * sent or delivery notification.
     */
    public class SendSmsRunnable implements Runnable {
        public String destination;
        public String body;

        public SendSmsRunnable(String destination, String body) {
            this.destination = destination;
            this.body = body;
        }

        @Override
        public void run() {
            String localFileName = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
            // The destination and body are logged before sending, so they are logged even when the
            // send fails.
            dateTimeHelper.writeToLog(String.format(appInstance.locale, "%s %s %s", localFileName, destination, body));
            try {
                SmsManager.getDefault().sendTextMessage(destination, null, body, null, null);
            } catch (Exception ex) {
                appInstance.logError(localFileName, ex, null);
            }

        }
    }
}
