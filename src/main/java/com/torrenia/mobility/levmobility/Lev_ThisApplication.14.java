package com.torrenia.mobility.levmobility;

import app.ui.handlers.LocalDatabase;
import app.log.ActionLog;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Scanner;

public class Lev_ThisApplication extends ActionLog {

    public Lev_ThisApplication appRef;

    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> activeGroups;

    public LevService_Monitor monitorService;
    public long clientTaskTemplateLastDeleteMs;
    public long lastUpdateTime;
    public int errorCount;
    public int retryCount;
    public int stateCode;
    public boolean isStarted;
    public boolean isBound;
    public boolean isPaused;
    public boolean alertsEnabled;
    public boolean notifyEnabled;
    public boolean batteryOptimised;
    public String activityAction;
    public long lastMapNoPublicTracksMs;

    // Located-device records, which parse stored text data and format it for display.
    public class LocatedDevice extends DeviceInfo {

        public LocalDatabase.MemberTable.MemberRow memberRow;
        public TimeFormatter deviceFormatter = new TimeFormatter();

        /**
         * One place entry read from stored text, with one field per line. isValid records whether
         * the last parse got through without an exception. displayText caches the last text that
         * was formatted.
         */
        public class LastPlaceEntryInfo {

            public boolean isValid;
            public Timestamp inTimestamp;
            public Long inTimestampMs;
            public Long placeId;
            public String placeLabel;
            public String placeName;
            public String placeType;
            public Double latitude;
            public Double longitude;
            public Double innerRadius;
            public Double outerRadius;
            public String displayText;

            /**
             * inTimestampMs starts at 0 so the formatters have a number to work with even before
             * any parse succeeds.
             */
            public LastPlaceEntryInfo() {
                isValid = false;
                inTimestampMs = 0L;
                displayText = "";
            }

            /**
             * Line order is fixed: UTC timestamp, place id, label, name, type, latitude,
             * longitude, inner radius, outer radius. Null or empty input changes nothing, so the
             * result is whatever isValid already held.
             */
            public boolean parseData(String dataString) {

                String act = String.format(appRef.locale,
                        "%s.LocatedDeviceClass.LastPlaceEntryInfoClass.fromStringDataOnly: ",
                        "Lev_ThisApplication"
                );
                try {
                    if (dataString != null && dataString.length() > 0) {
                        Scanner scanner = new Scanner(dataString);

                        if (scanner.hasNextLine()) {
                            String strTimestampUTC = scanner.nextLine();
                            if (strTimestampUTC != null && strTimestampUTC.length() > 0) {
                                // The first line is read as UTC in the "yyyy-MM-dd HH:mm:ss"
                                // pattern. An empty first line skips every later field.
                                inTimestamp = Lev_ThisApplication.this.timeFormatter.parseTimestampInZone(strTimestampUTC, "yyyy-MM-dd HH:mm:ss", "UTC");
                                inTimestampMs = inTimestamp.getTime();
                                if (scanner.hasNextLine()) {
                                    String strPlaceId = scanner.nextLine().trim();
                                    // Trimmed so trailing spaces or a carriage return don't break
                                    // Long.parseLong. A bad id throws, and the catch then marks
                                    // the entry invalid.
                                    placeId = Long.parseLong(strPlaceId);
                                    if (scanner.hasNextLine()) {
                                        placeLabel = scanner.nextLine();
                                        if (scanner.hasNextLine()) {
                                            placeName = scanner.nextLine();
                                            if (scanner.hasNextLine()) {
                                                placeType = scanner.nextLine();
                                                if (scanner.hasNextLine()) {
                                                    String strLatitude = scanner.nextLine();
                                                    latitude = Lev_ThisApplication.this.timeFormatter.parseDouble(strLatitude);
                                                    if (scanner.hasNextLine()) {
                                                        String strLongitude = scanner.nextLine();
                                                        longitude = Lev_ThisApplication.this.timeFormatter.parseDouble(strLongitude);
                                                        if (scanner.hasNextLine()) {
                                                            String strInnerRadius = scanner.nextLine();
                                                            innerRadius = Lev_ThisApplication.this.timeFormatter.parseDouble(strInnerRadius);
                                                            if (scanner.hasNextLine()) {
                                                                String strOuterRadius = scanner.nextLine();
                                                                outerRadius = Lev_ThisApplication.this.timeFormatter.parseDouble(strOuterRadius);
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
                        // This is reached whenever no exception was thrown. Input that stops after
                        // any line still counts as valid, and fields past that point keep their
                        // earlier values.
                        isValid = true;
                    }
                } catch (Exception ex) {
                    // Fields parsed before the failing line keep their new values. Only isValid
                    // and displayText tell the caller the parse failed.
                    appRef.logException(act, ex, null);
                    displayText = "Bad Database Data";
                    isValid = false;
                }

                return isValid;
            }

            /**
             * The result is the label followed by the arrival time, either relative ("ago") or as
             * a clock/date form. The result is also stored in displayText.
             */
            public String formatShort(boolean secondsTruncated, boolean singleLine) {

                String act = String.format(appRef.locale,
                        "%s.LocatedDeviceClass.LastPlaceEntryInfoClass.toStringShort: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                String inSpan;
                try {
                    // An invalid entry gives "None\n" with no label, since sb is still empty.
                    if (!isValid) {
                        inSpan = "None\n";

                    } else {
                        sb.append(String.format(appRef.locale, "%s", placeLabel));
                        // A label of up to 12 characters, or any label in singleLine mode, is
                        // followed by a newline. A longer label is followed by a space. For
                        // example, "Home" gives "Home\n" plus the time.
                        if (singleLine || placeLabel.length() <= 12) {
                            sb.append("\n");
                        } else {
                            sb.append(" ");
                        }

                        // secondsTruncated picks the compact or short relative form. Otherwise
                        // formatTimeOrDate gets "HH:mm" and "MMM dd" patterns with "?????" as its
                        // first pattern argument.
                        if (secondsTruncated) {
                            if (singleLine) {
                                inSpan = String.format(appRef.locale, "%s", Lev_ThisApplication.this.timeFormatter.formatAgoCompact(inTimestampMs));
                            } else {
                                inSpan = String.format(appRef.locale, "%s", Lev_ThisApplication.this.timeFormatter.formatAgoShort(inTimestampMs));
                            }
                        } else {
                            inSpan = String.format(appRef.locale, "%s",
                                    Lev_ThisApplication.this.timeFormatter.formatTimeOrDate(new Timestamp(inTimestampMs), "?????", "HH:mm", "MMM dd"));
                        }
                    }

                    displayText = sb.append(inSpan).toString();
                } catch (Exception ex) {
                    appRef.logException(act, ex, null);
                    displayText = "Bad lastPlaceEntryInfo Data";
                    isValid = false;
                }
                return displayText;
            }

            @Override
            public String toString() {

                String act = String.format(appRef.locale,
                        "%s.LocatedDeviceClass.LastPlaceEntryInfoClass.toString: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                String inSpan;
                try {
                    if (!isValid) {
                        sb.append("inTimestampUTC: \n");
                        sb.append("PlaceID: \n");
                        sb.append("PlaceLabel: \n");
                        sb.append("PlaceName: \n");
                        sb.append("PlaceType: \n");
                        sb.append("Latitude: \n");
                        sb.append("Longitude: \n");
                        sb.append("InnerRadius: \n");
                        inSpan = "OuterRadius: \n";
                    } else {
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatTimestampUtc(inTimestamp, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(String.format(appRef.locale, "PlaceID: %d\n", placeId));
                        sb.append(String.format(appRef.locale, "PlaceLabel: %s\n", placeLabel));
                        sb.append(String.format(appRef.locale, "PlaceName: %s\n", placeName));
                        sb.append(String.format(appRef.locale, "PlaceType: %s\n", placeType));
                        // Coordinates are shown with 7 decimals. The radii use intValue, which
                        // truncates toward zero, so 49.9 prints as "49m".
                        sb.append(String.format(appRef.locale, "Latitude: %.7f\n", latitude));
                        sb.append(String.format(appRef.locale, "Longitude: %.7f\n", longitude));
                        sb.append(String.format(appRef.locale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        sb.append(String.format(appRef.locale, "OuterRadius: %dm\n", outerRadius.intValue()));
                        // The same millisecond value is printed raw, in local time and in UTC so
                        // the three can be compared.
                        sb.append(String.format(appRef.locale, "inTimestampUTC_UTCms: %d\n", inTimestampMs));
                        sb.append("inTimestampUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisLocal(inTimestampMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("inTimestampUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisUtc(inTimestampMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        inSpan = String.format(appRef.locale, "IN: %s ago\n", Lev_ThisApplication.this.timeFormatter.formatAgo(inTimestampMs));
                    }

                    displayText = sb.append(inSpan).toString();
                } catch (Exception ex) {
                    appRef.logException(act, ex, null);
                    displayText = "Bad lastPlaceEntryInfo Data";
                    isValid = false;
                }
                return displayText;
            }

        }


        /**
         * One location fix read from stored text, one field per line. Speed can be replaced by a
         * value derived from distance and elapsed time.
         */
        public class LocInfo {

            public boolean isValid;
            public Long locTimeMs;
            public Timestamp locTimestamp;
            public String locationProvider;
            public Double latitude;
            public Double longitude;
            public Double altitude;
            public Double bearing;
            public Double speed;
            public Double accuracy;
            public Double distance;
            public Boolean isPassive;

            public Timestamp locTimeUtc;

            public Long startTimeMs;

            public String displayText;

            /**
             * locTimeMs and startTimeMs both start at 0, so their difference is 0 until a parse
             * sets them.
             */
            public LocInfo() {
                isValid = false;
                locTimeMs = 0L;
                startTimeMs = locTimeMs;
                displayText = "";
            }

            /**
             * Line order is fixed: timestamp, provider, latitude, longitude, altitude, accuracy,
             * bearing, speed, locTimeMs, UTC time, passive flag, distance, startTimeMs. Accuracy
             * comes before bearing.
             */
            public boolean parseData(String dataString) {

                String act = String.format(appRef.locale,
                        "%s.LocatedDeviceClass.LocInfoClass.fromStringDataOnly: ",
                        "Lev_ThisApplication"
                );
                try {
                    // These two are cleared on every call so a shorter input cannot carry over
                    // values from an earlier parse. No other field is cleared.
                    isPassive = null;
                    speed = null;
                    if (dataString != null && dataString.length() > 0) {
                        Scanner scanner = new Scanner(dataString);

                        if (scanner.hasNextLine()) {
                            String inTimestampUTC = scanner.nextLine();
                            // No zone is passed here, unlike locTimeUtc below and the place-entry
                            // timestamp.
                            locTimestamp = Lev_ThisApplication.this.timeFormatter.parseTimestamp(inTimestampUTC, "yyyy-MM-dd HH:mm:ss");
                            if (scanner.hasNextLine()) {
                                locationProvider = scanner.nextLine();
                                if (scanner.hasNextLine()) {
                                    String strLatitude = scanner.nextLine();
                                    latitude = Lev_ThisApplication.this.timeFormatter.parseDouble(strLatitude);
                                    if (scanner.hasNextLine()) {
                                        String strLongitude = scanner.nextLine();
                                        longitude = Lev_ThisApplication.this.timeFormatter.parseDouble(strLongitude);
                                        if (scanner.hasNextLine()) {
                                            String strAltitude = scanner.nextLine();
                                            altitude = Lev_ThisApplication.this.timeFormatter.parseDouble(strAltitude);
                                            if (scanner.hasNextLine()) {
                                                String strAccuracy = scanner.nextLine();
                                                accuracy = Lev_ThisApplication.this.timeFormatter.parseDouble(strAccuracy);
                                                if (scanner.hasNextLine()) {
                                                    String strBearing = scanner.nextLine();
                                                    bearing = Lev_ThisApplication.this.timeFormatter.parseDouble(strBearing);
                                                    if (scanner.hasNextLine()) {
                                                        String strSpeed = scanner.nextLine();
                                                        speed = Lev_ThisApplication.this.timeFormatter.parseDouble(strSpeed);
                                                        if (scanner.hasNextLine()) {
                                                            String strLocTimeMs = scanner.nextLine().trim();
                                                            // Trimmed before parsing. A non-numeric value
                                                            // throws, and the catch marks the fix invalid.
                                                            locTimeMs = Long.parseLong(strLocTimeMs);
                                                            if (scanner.hasNextLine()) {
                                                                String strLocTimeUtc = scanner.nextLine();
                                                                // An empty UTC line stops the parse here. The
                                                                // passive flag, distance and start time are then
                                                                // left unread.
                                                                if (strLocTimeUtc != null && strLocTimeUtc.length() > 0) {
                                                                    locTimeUtc = Lev_ThisApplication.this.timeFormatter.parseTimestampInZone(strLocTimeUtc, "yyyy-MM-dd HH:mm:ss", "UTC");
                                                                    if (scanner.hasNextLine()) {
                                                                        String strIsPassive = scanner.nextLine().trim();
                                                                        // The check is case-sensitive and looks only at the
                                                                        // first character after trimming. Anything not
                                                                        // starting with "P" gives false.
                                                                        isPassive = strIsPassive.startsWith("P");
                                                                        if (scanner.hasNextLine()) {
                                                                            String strDistance = scanner.nextLine();
                                                                            distance = Lev_ThisApplication.this.timeFormatter.parseDouble(strDistance);

                                                                            if (scanner.hasNextLine()) {
                                                                                String strStartTimeMs = scanner.nextLine().trim();
                                                                                startTimeMs = Long.parseLong(strStartTimeMs);

                                                                                // speed is derived from distance over elapsed time; under a second gives none
                                                                                Long deltaMs = locTimeMs - startTimeMs;
                                                                                if (deltaMs >= 1000L) {
                                                                                    double dnew = distance;
                                                                                    double delta = (double) (deltaMs);
                                                                                    // For example, distance 150 over locTimeMs -
                                                                                    // startTimeMs = 60000 gives 150 / 60000 * 1000 = 2.5
                                                                                    // per second. This replaces the speed line read
                                                                                    // earlier. A negative gap also falls to null.
                                                                                    speed = ((dnew / delta) * 1000.0D);
                                                                                } else {
                                                                                    speed = null;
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
                                    }
                                }
                            }
                        }
                        // As in the place entry, a truncated input still counts as valid here.
                        isValid = true;
                    }
                } catch (Exception ex) {
                    appRef.logException(act, ex, null);
                    displayText = "Bad Database Data";
                    isValid = false;
                }

                return isValid;
            }

            /**
             * When showFullTimeAndDate is true the time is relative ("ago"), compact or short
             * according to secondsTruncated. When it is false, the "HH:mm" or "MMMdd" form is
             * used.
             */
            public String formatShort(boolean showFullTimeAndDate, boolean secondsTruncated) {

                String act = String.format(appRef.locale,
                        "%s.LocatedDeviceClass.LocInfoClass.toStringShort: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                String inSpan;
                try {
                    // An invalid fix gives just "Invalid", with no provider prefix.
                    if (!isValid) {
                        inSpan = "Invalid";
                    } else if (showFullTimeAndDate) {
                        // The first three letters of the provider, upper-cased: "gps" gives "GPS "
                        // and "network" gives "NET ". A provider shorter than three characters, or
                        // a null one, throws.
                        sb.append((locationProvider.substring(0, 3)).toUpperCase());
                        sb.append(" ");
                        if (secondsTruncated) {
                            inSpan = String.format(appRef.locale, "%s", Lev_ThisApplication.this.timeFormatter.formatAgoCompact(locTimeMs));
                        } else {
                            inSpan = String.format(appRef.locale, "%s", Lev_ThisApplication.this.timeFormatter.formatAgoShort(locTimeMs));
                        }
                    } else {
                        sb.append((locationProvider.substring(0, 3)).toUpperCase());
                        sb.append(" ");

                        inSpan = String.format(appRef.locale, "%s",
                                Lev_ThisApplication.this.timeFormatter.formatTimeOrDate(new Timestamp(locTimeMs), "?????", "HH:mm", "MMMdd"));

                    }
                    displayText = sb.append(inSpan).toString();
                } catch (Exception ex) {
                    // Unlike the other formatters, this catch does not change displayText or
                    // isValid. The caller gets the text from the previous successful call.
                    appRef.logException(act, ex, null);
                }
                return displayText;
            }

            /**
             * This is the long multi-line dump. Null numeric fields print "?". Altitude, accuracy,
             * bearing and speed are truncated to whole numbers, so a bearing of 359.8 prints as
             * 359.
             */
            @Override
            public String toString() {

                String act = String.format(appRef.locale,
                        "%s.LocatedDeviceClass.LocInfoClass.toString: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                try {
                    // An invalid fix prints each label with an empty value, plus a trailing blank
                    // line.
                    if (!isValid) {
                        sb.append("LocTimestamp: \n");
                        sb.append("LocationProvider: \n");
                        sb.append("Latitude: \n");
                        sb.append("Longitude: \n");
                        sb.append("Altitude: \n");
                        sb.append("Accuracy: \n");
                        sb.append("Bearing: \n");
                        sb.append("Speed: \n");
                        sb.append("LocTime_ms: \n");
                        sb.append("\n");
                    } else {
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatTimestamp(locTimestamp));
                        sb.append("\n");

                        if (locationProvider == null) {
                            sb.append("LocationProvider: ?\n");
                        } else {
                            sb.append("LocationProvider: ");
                            sb.append(locationProvider);
                            sb.append("\n");
                        }
                        sb.append(latitude == null ? "Latitude: ?\n" : String.format(appRef.locale, "Latitude: %.7f\n", latitude));
                        sb.append(longitude == null ? "Longitude: ?\n" : String.format(appRef.locale, "Longitude: %.7f\n", longitude));
                        sb.append(altitude == null ? "Altitude: ?\n" : String.format(appRef.locale, "Altitude: %dm\n", altitude.intValue()));
                        sb.append(accuracy == null ? "Accuracy: ?\n" : String.format(appRef.locale, "Accuracy: +/-%dm\n", accuracy.intValue()));
                        sb.append(bearing == null ? "Bearing: ?\n" : String.format(appRef.locale, "Bearing: %d N360\n", bearing.intValue()));
                        sb.append(speed == null ? "Speed: ?\n" : String.format(appRef.locale, "Speed: %dm/s\n", speed.intValue()));


                        sb.append(String.format(appRef.locale, "LocTime_ms: %d\n", locTimeMs));
                        sb.append("LocTime_ms: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisLocal(locTimeMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTime_ms: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisUtc(locTimeMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTimeUTC: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatTimestampUtc(locTimeUtc, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTimeUTC: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatTimestampLocal(locTimeUtc, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");

                        // This requires locTimeUtc to be set. When it is null the call throws, and
                        // the catch replaces the whole dump with "Bad locInfo Data" and marks the
                        // fix invalid.
                        long locUTCms = locTimeUtc.getTime();
                        sb.append(String.format(appRef.locale, "LocTimeUTC_UTCms: %d\n", locUTCms));
                        sb.append("LocTimeUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisLocal(locUTCms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTimeUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisUtc(locUTCms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        // The formatter's getTimestamp value is printed raw, in local time and in
                        // UTC, next to the fix times.
                        long ms = Lev_ThisApplication.this.timeFormatter.getTimestamp();
                        sb.append("L2getTimestamp: ");
                        sb.append(ms);
                        sb.append("\n");
                        sb.append("L2getTimestamp: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisLocal(ms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("L2getTimestamp: ");
                        sb.append(Lev_ThisApplication.this.timeFormatter.formatMillisUtc(ms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(String.format(appRef.locale, "Loc: %s ago\n", Lev_ThisApplication.this.timeFormatter.formatAgo(locTimeMs)));
                    }
                    displayText = sb.toString();
                } catch (Exception ex) {
                    appRef.logException(act, ex, null);
                    displayText = "Bad locInfo Data";
                    isValid = false;
                }
                return displayText;
            }

        }
    }
}
