package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import app.log.ActionLog;
import app.ui.handlers.AppSettings;
import app.ui.handlers.DateFormatter;
import app.ui.handlers.DateFormatter.GroupTable.GroupRecord;
import app.ui.handlers.DateFormatter.StoryTable.StoryEvent;
import app.ui.handlers.LocaleHelper;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;

public class Lev_ThisApplication extends ActionLog {
  public boolean isFirstRun = false;
  public DateFormatter consentHelper;
  public Lev_ThisApplication appInstance;

  public AppSettings iconSet;

  public String activityAction;
  public boolean alertsEnabled;
  public boolean airplaneAware;
  public boolean batteryOptimised;
  public ArrayList<GroupRecord> activeGroups;
  public LevActivityFrag_Help helpFragment;
  public long lastUpdateTime;
  public boolean notifyEnabled;
  public int errorCount;

  public int notificationId;
  public Notification notification;

  public int ageGreenColor;


  public int stateCode;

  /**
   * Maps state codes 0-4 to their display names by array position.
   */
  public final static class SyncStatus {
    public final static String[] statusNames = new String[]{"Unknown", "Offline", "Online", "Error", "InSync"};

    /**
     * Returns an empty string for any code outside 0-4, so an index past the array is never read.
     */
    public static String getStatusName(int stateCode) {
      if (stateCode < 0 || stateCode > 4) return "";
      return statusNames[stateCode];
    }

  }

  /**
   * Rebuilds the notification for one group from its recent alert events and updates GR's new,
   * total and last-alert counters as it goes.
   */
  public void updateGroupNotification(GroupRecord GR) {
    String logTag = String.format(appInstance.locale, "%s.GetMyStoryNotificationsForGroup: ", "Lev_ThisApplication");
    Context context = LocaleHelper.appContext;
    Resources res = context.getResources();
    boolean fullyLocked = appInstance.lockMonitor.isScreenLocked();

    try {
      long endTimeMs = GR.endTimeMs;
      long nowMs = log.nowMs();
      // A group stays active up to and including its end time. Past that it is cleared and its
      // notification disabled.
      if (endTimeMs >= nowMs) {
        LocaleHelper.showConfigAndPrefLocale(logTag);

        GR.totalAlerts = appInstance.consentHelper.eventRepository.countEvents(GR.groupId).intValue();

        // Only alerts created since nowMs minus msFromHours(12) are selected. The descending order
        // puts the newest first, and "5" is passed to the query as its row cap.
        long nfromTimeMS = log.nowMs() - log.msFromHours(12L);

        StringBuilder sbTaskList = new StringBuilder();

        String selectNotifications = " (IsAlert <> 0)"
                + String.format(appInstance.locale, " AND (RegGroupID = %d)", GR.groupId)
                + String.format(appInstance.locale, " AND (CreateTimestamp_ms >= %d)", nfromTimeMS);

        log.write(String.format(appInstance.locale, "%s Select: %s", logTag, selectNotifications));

        Cursor cE = appInstance.consentHelper.eventRepository.query(selectNotifications, "CreateTimestamp_ms DESC", "5");

        // The cursor is positioned before the counts are read. The loop below reads the current
        // row and then advances, stopping at the last row or after nrows rows.
        cE.moveToFirst();
        int ncols = cE.getColumnCount();
        int nrows = cE.getCount();
        log.write(String.format(appInstance.locale, "%s StoryEvents: ncols=%d, nrows=%d", logTag, ncols, nrows));
        // Reset before counting so the total reflects only the rows read in this pass.
        GR.newAlerts = 0;

        if (nrows <= 0) {
          if (fullyLocked != GR.wasLocked) GR.wasLocked = fullyLocked;
          if (fullyLocked && !GR.wasLocked) {
            disableNotificationGroup(GR.groupId);
          }

        } else if (cE.moveToFirst()) {
          ActionLog base = appInstance;
          // Guarantees displayMetrics is non-null before its density is read.
          if (base.displayMetrics == null) {
            base.displayMetrics = new DisplayMetrics();
          }
          // Converts a 26-unit size by screen density, e.g. density 2.0 gives 52 pixels.
          int displayImageSize = (int) (appInstance.displayMetrics.density * 26.0F);
          RemoteViews mRemoteViews = new RemoteViews(packageName, R.layout.story_notification_container);

          LayoutInflater inflater = LayoutInflater.from(context);

          // The layout is inflated only to get its root view id, which setInt needs to colour the
          // background.
          View rootView = inflater.inflate(mRemoteViews.getLayoutId(), null);
          mRemoteViews.setInt(rootView.getId(), "setBackgroundColor", iconSet.colorIdFor(GR.colourKey).intValue());

          mRemoteViews.setViewVisibility(R.id.txtGroupTitle, View.GONE);
          mRemoteViews.setViewVisibility(R.id.txtGroupDetail, View.GONE);
          mRemoteViews.setTextViewText(R.id.txtGroupTitle, GR.title);
          mRemoteViews.removeAllViews(R.id.llStoryNotificationList);

          int[] TileIDs = new int[]{R.drawable.tile_map_green_48, R.drawable.tile_map_blue_48, R.drawable.tile_map_orange_48, R.drawable.tile_map_red_48};

          // Starts from the last notified id and rises to the highest id among unacknowledged
          // rows, so acknowledged events never advance it.
          long lastEventId = GR.lastNotifiedEventId;
          // Both caches are emptied on each rebuild, so the icons for this pass are fetched anew.
          iconSet.iconCache.clear();
          iconSet.photoCache.clear();
          String sReformed = null;

          for (int i = 0; i < nrows; i++) {
            StoryEvent event = appInstance.consentHelper.eventRepository.fromCursor(cE);
            // only events not yet acknowledged count as new alerts
            if (event.ackedAt == null) {
              GR.newAlerts++;
              if (lastEventId < event.id) {
                lastEventId = event.id;
              }
              if (GR.lastAlertTimeMs < event.createTimestampMs) {
                GR.lastAlertTimeMs = event.createTimestampMs;
              }
            }

            RemoteViews eventViews;
            // Acknowledged events use a separate row layout from unacknowledged ones.
            if (event.ackedAt == null) {
              eventViews = new RemoteViews(packageName, R.layout.story_notification);
            } else {
              eventViews = new RemoteViews(packageName, R.layout.story_notification_acked);
            }
            eventViews.setViewVisibility(R.id.llStoryEvent, View.VISIBLE);
            eventViews.setTextViewText(R.id.txtEventTime, String.format("%s", log.formatTime(event.createTimestampMs, "HH:mm\nEEE")));

            // From SDK 16 each row carries its own views. Below it, a plain text list is built,
            // and sReformed keeps only the first row read, which the descending order makes the
            // newest.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 16) {
              eventViews.setTextViewCompoundDrawables(R.id.txtEventTime, 0, 0, 0, 0);
            } else {
              if (sbTaskList.length() > 0) {
                sbTaskList.append("\n");
              }
              sbTaskList.append(log.formatTime(event.createTimestampMs.longValue(), "HH:mm EEE"));
              sbTaskList.append(" : ");
              sbTaskList.append(formatEventText(event));
              // On this older path every listed row, acknowledged or not, can move lastAlertTimeMs
              // forward.
              if (GR.lastAlertTimeMs < event.createTimestampMs) {
                GR.lastAlertTimeMs = event.createTimestampMs;
              }
              if (sReformed == null) {
                sReformed = String.format("%s : %s", log.formatTime(event.createTimestampMs.longValue(), "HH:mm EEE"), formatEventText(event));
              }
            }

            // In a linked group, a null source shows only the member image. A source other than
            // ownId shows the group image with the "from" arrow and no member image. A source
            // equal to ownId shows the group image, the "to" arrow and the member image.
            boolean showMemberImage;
            if (event.linkedGroupId != null) {
              Long sourceId = event.sourceId;
              if (sourceId == null) {
                showMemberImage = true;
              } else if (!sourceId.equals(event.ownId)) {
                eventViews.setImageViewBitmap(R.id.imgGroupImage, iconSet.getGroupBitmap(event, displayImageSize, R.drawable.blank24));
                eventViews.setViewVisibility(R.id.rlGroupImage, View.VISIBLE);
                eventViews.setViewVisibility(R.id.txtGroupArrowTo, View.GONE);
                eventViews.setViewVisibility(R.id.txtGroupArrowFrom, View.VISIBLE);
                showMemberImage = false;
              } else {
                eventViews.setImageViewBitmap(R.id.imgGroupImage, iconSet.getGroupBitmap(event, displayImageSize, R.drawable.blank24));
                eventViews.setViewVisibility(R.id.rlGroupImage, View.VISIBLE);
                eventViews.setViewVisibility(R.id.txtGroupArrowTo, View.VISIBLE);
                eventViews.setViewVisibility(R.id.txtGroupArrowFrom, View.GONE);
                showMemberImage = true;
              }
            } else {
              eventViews.setViewVisibility(R.id.rlGroupImage, View.GONE);
              eventViews.setViewVisibility(R.id.txtGroupArrowTo, View.GONE);
              eventViews.setViewVisibility(R.id.txtGroupArrowFrom, View.GONE);
              showMemberImage = true;
            }

            // Type 191 takes its icon from the target member. Other types use the member key, then
            // fall back to group32 for 200-299, the default event icon for 121, or user_32.
            if (showMemberImage) {
              if (event.memberPhoto == null) {
                String iconName;
                if (event.typeCode == 191L) {
                  if (event.targetMemberKey != null) {
                    iconName = appInstance.iconSet.iconNameFor(event.targetMemberKey);
                  } else {
                    iconName = "user_32";
                  }
                } else {
                  if (event.memberKey != null) {
                    iconName = appInstance.iconSet.iconNameFor(event.memberKey);
                  } else if (event.typeCode >= 200L && event.typeCode <= 299L) {
                    iconName = "group32";
                  } else if (event.typeCode.longValue() == 121L) {
                    iconName = appInstance.iconSet.defaultEventIcon;
                  } else {
                    iconName = "user_32";
                  }
                }
                eventViews.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
                eventViews.setImageViewBitmap(R.id.imgMember, iconSet.getMemberIcon(event, iconName).a());
                eventViews.setViewVisibility(R.id.imgMember, View.VISIBLE);
              } else {
                eventViews.setViewVisibility(R.id.imgMember, View.GONE);
                eventViews.setImageViewBitmap(R.id.imgMemberPhoto, iconSet.getMemberPhoto(event).a());
                eventViews.setViewVisibility(R.id.imgMemberPhoto, View.VISIBLE);
              }
            } else {
              eventViews.setViewVisibility(R.id.imgMember, View.GONE);
              eventViews.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
            }

            eventViews.setViewVisibility(R.id.txtEventType, View.GONE);
            // typeCode is unboxed here and at the type checks above, so a row with a null type
            // throws and the catch below ends the whole update.
            int typeCode = event.typeCode.intValue();
            if (typeCode == 121 || typeCode == 251 || typeCode == 191) {
              String content;
              // Type 251 carries its picture in extraContent, and types 121 and 191 carry it in
              // content.
              if (typeCode == 251) {
                content = event.extraContent;
              } else {
                content = event.content;
              }
              // long content holds an encoded picture
              if (content != null && content.length() > 100) {
                b.h.e.l.b_2 messageImage = iconSet.createDrawable(iconSet.decodeImage(content));
                eventViews.setViewVisibility(R.id.imgMessagePhoto, View.VISIBLE);
                eventViews.setImageViewBitmap(R.id.imgMessagePhoto, messageImage.a());
              } else {
                eventViews.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
              }
            } else {
              eventViews.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
            }

            eventViews.setTextViewText(R.id.txtEventText, formatEventText(event));

            if (sdk >= 16) {
              if (event.typeCode == null) {
                eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
              } else {
                int textDrawableId = getEventTextDrawableID(event);
                int code = event.typeCode.intValue();
                // type 120 shows an emoji tile, types 200-299 a task tile
                boolean showEmojiTile;
                boolean showTaskTile;
                if (code == 120) {
                  showEmojiTile = true;
                  showTaskTile = false;
                } else if (event.typeCode.intValue() >= 200 && event.typeCode.intValue() <= 299) {
                  showEmojiTile = false;
                  showTaskTile = true;
                } else {
                  showEmojiTile = false;
                  showTaskTile = false;
                }

                // The emoji tile and emoji are shown only when the event has a text drawable.
                // Otherwise both are hidden.
                if (showEmojiTile) {
                  if (textDrawableId > 0) {
                    eventViews.setImageViewBitmap(R.id.imgEmojiTile, BitmapFactory.decodeResource(res, appInstance.iconSet.getEmojiTileId(event.content)));
                    eventViews.setImageViewBitmap(R.id.imgEmoji, BitmapFactory.decodeResource(res, textDrawableId));
                  } else {
                    eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                  }
                  eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
                } else if (showTaskTile) {
                  log.write(String.format(appInstance.locale, "%s showTaskTile == true, getEventTextDrawableID = %d", logTag, textDrawableId));
                  if (textDrawableId > 0) {
                    eventViews.setImageViewBitmap(R.id.imgEventTextR, BitmapFactory.decodeResource(res, textDrawableId));
                  } else {
                    eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
                  }
                  // Task rows show the emoji tile only when the content maps to a positive emoji
                  // icon id.
                  int emojiIconId = iconSet.getDrawableEmojiIconID(event.content);
                  log.write(String.format(appInstance.locale, "%s showTaskTile == true, IH.getDrawableEmojiIconID(%s) = %d", logTag, event.content, emojiIconId));
                  if (emojiIconId <= 0) {
                    eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                  } else {
                    eventViews.setImageViewBitmap(R.id.imgEmojiTile, BitmapFactory.decodeResource(res, appInstance.iconSet.getEmojiTileId(event.content)));
                    eventViews.setImageViewBitmap(R.id.imgEmoji, BitmapFactory.decodeResource(res, emojiIconId));
                  }
                } else {
                  eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                  eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                  if (textDrawableId <= 0) {
                    eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
                  } else {
                    eventViews.setImageViewBitmap(R.id.imgEventTextR, BitmapFactory.decodeResource(res, textDrawableId));
                  }
                }
              }
            }

            if (event.placeId != null) {
              // Fills a default icon name on the event itself before the lookup.
              if (event.placeIcon == null) {
                event.placeIcon = "map_geofence_32";
              }
              if (sdk >= 16) {
                Long placeColour = event.placeColour;
                int tileIndex;
                if (placeColour != null) {
                  tileIndex = placeColour.intValue();
                } else {
                  tileIndex = 0;
                }
                // A null or out-of-range colour falls back to index 0, so TileIDs is never read
                // outside 0-3.
                if (tileIndex < 0) {
                  tileIndex = 0;
                }
                if (tileIndex >= 4) {
                  tileIndex = 0;
                }
                int tileId = TileIDs[tileIndex];
                int placeCode = event.typeCode.intValue();
                // Type 114 shows the colour tile on the left with one place icon. Types 115 and
                // 126 use the centre tile with the exit arrow on the right or on the left. Any
                // other type is laid out like 114.
                if (placeCode == 114) {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId <= 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColourL, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, placeIconId));
                  }
                } else if (placeCode == 115) {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId <= 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColour, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, placeIconId));
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceR, BitmapFactory.decodeResource(res, R.drawable.place_exit_right_24));
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceR, BitmapFactory.decodeResource(res, R.drawable.place_exit_right_24));
                  }
                } else if (placeCode == 126) {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId <= 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColour, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, R.drawable.place_exit_right_24));
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceR, BitmapFactory.decodeResource(res, placeIconId));
                  }
                } else {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId > 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColourL, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, placeIconId));
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  }
                }
              } else {
                eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
              }
            } else {
              eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
            }

            eventViews.setViewVisibility(R.id.txtEventExtraInfo, View.GONE);
            // event details stay hidden while the screen is locked
            if (!fullyLocked) {
              mRemoteViews.addView(R.id.llStoryNotificationList, eventViews);
            }
            if (!cE.moveToNext()) {
              break;
            }
          }

          // While locked, a single placeholder row replaces all event rows.
          if (fullyLocked) {
            mRemoteViews.addView(R.id.llStoryNotificationList, new RemoteViews(packageName, R.layout.story_notification_locked));
          }

          // Example: 2 new out of 7 total gives "2+ " with the plural string. The "+" appears only
          // when the total exceeds the new count, and the singular string is used only for exactly
          // one.
          mRemoteViews.setTextViewText(R.id.txtGroupDetail, String.format("%s %s, %s %s",
                  String.format("%d%s", GR.newAlerts, (GR.totalAlerts > GR.newAlerts ? "+" : "")),
                  (GR.newAlerts == 1 ? res.getString(R.string.notification_new_alert) : res.getString(R.string.notification_new_alerts)),
                  res.getString(R.string.notification_last_alert),
                  log.formatTimestamp(new Timestamp(GR.lastAlertTimeMs), "???")));

          // Only a newer unacknowledged event than the one last notified re-posts the
          // notification, so rebuilding the same rows never alerts twice. If nothing is new, the
          // only action is disabling the group when the screen has just become locked.
          if (GR.lastNotifiedEventId < lastEventId) {
            GR.lastNotifiedEventId = lastEventId;

            if (Build.VERSION.SDK_INT >= 16)
              setNotificationAllAlertsForGroup(GR, mRemoteViews);
            else if (sReformed != null) {
              showGroupNotification(GR, sReformed);
            }
          } else if (fullyLocked && !GR.wasLocked) {
            disableNotificationGroup(GR.groupId);
          }
        }
      } else {
        // An ended group shows no counts, whatever events remain.
        GR.totalAlerts = 0;
        GR.newAlerts = 0;
        disableNotificationGroup(GR.groupId);
      }
      // Records the lock state on every path that does not throw, so the next call can tell
      // whether the screen has just become locked.
      GR.wasLocked = fullyLocked;

    } catch (Exception e) {
      // Any failure is logged and swallowed. GR may then hold partly updated counts, and wasLocked
      // keeps its previous value.
      appInstance.logError(logTag, e);
    }
  }


  /**
   * Sends one text message to destination without sent or delivery callbacks. Failures are logged
   * and not rethrown, so the calling thread carries on.
   */
  public class SendSmsRunnable implements Runnable {
    public String destination;
    public String body;

    public SendSmsRunnable(String aDestination, String aText) {
      destination = aDestination;
      body = aText;
    }

    @Override
    public void run() {
      String logTag = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
      log.write(String.format(appInstance.locale, "%s %s %s", logTag, destination, body));
      try {
        SmsManager.getDefault().sendTextMessage(destination, null, body, null, null);
      } catch (Exception exception) {
        appInstance.logException(logTag, exception, null);
      }
    }
  }

}
