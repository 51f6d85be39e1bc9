package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's image and icon set, held on the app as iconSet: the fixed drawables the screens
 * use, icons looked up by name (member thumbnails, emojis, place icons), the colour keys of the
 * colour dialog, round member photos, and bitmaps to and from Base64 strings. Built in the
 * app's onCreate, after its resources and packageName are set.
 */
public class ImageHelper
{
    public static final String TAG = "ImageHelper";

    public Lev_ThisApplication app;
    public Resources resources;

    //---------------------------------------------------------------------------------
    // Colours: the keys of the colour dialog and their colour ints
    //---------------------------------------------------------------------------------
    public final String defaultColorKey = "blueberry";
    public final int defaultHue = 0xFF4F86F7;
    public final int greygrassColor = 0xFF8A9A7B;
    public final String defaultHueLabel = defaultColorKey;
    public final String defaultColorLabel = defaultColorKey;
    public final String defaultThemeName = defaultColorKey;
    public final String defaultGroupName = defaultColorKey;
    public final int defaultColour = defaultHue;
    public final int defaultColorID_int = defaultHue;
    public final int defaultThemeColour = defaultHue;

    // HSL offsets for the "hsl_N" colour keys, written back by the colour dialog
    public float hueOffset = 0f;
    public float saturationOffset = 0.6f;
    public float lightnessOffset = 0.45f;

    public Map<String, Integer> namedColours = new HashMap<String, Integer>();

    public int whiteColor;
    public int whiteEeColor = 0xFFEEEEEE;
    public int transparentColor;
    public int blackOverlay22Color = 0x22000000;
    public int onlineColour;
    public int offlineColour;

    //---------------------------------------------------------------------------------
    // Icon categories: tags stored in the "EmojiCategories" and "ThumbnailCategories" settings
    //---------------------------------------------------------------------------------
    public final String prefixOne = "E1;";
    public final String prefixTwo = "E2;";
    public final String prefixArt = "ART;";
    public final String prefixCare = "CARE;";
    public final String prefixBully = "BULLY;";
    public final String prefixActivity = "ACT;";
    public final String prefixCitizen = "CIT;";
    public final String prefixTask = "TASK;";
    public final String emojiPrefix = prefixOne + prefixTwo;
    public final String cat1Key = prefixOne;
    public final String cat2Key = prefixTwo;
    public final String cat3Key = prefixArt;
    public final String cat4Key = prefixCare;
    public final String cat5Key = prefixBully;
    public final String cat6Key = prefixTask;

    // the icon grid looks for these drawable name prefixes in the stored categories
    public final String memberIconPeople = "members_icons1_people_";
    public final String memberIconObject = "members_icons2_object_";
    public final String memberIconVehicle = "members_icons3_vehicle_";
    public final String memberIconUser = "user_";
    public final String memberIconPrefix = memberIconPeople + memberIconUser;

    public final String defaultEventIcon = "speech_bubble_32";

    // Drawable names by category, read from the drawables the app ships
    public List<String> cat1Emojis, cat2Emojis, cat3Emojis, cat4Emojis, cat5Emojis, cat6Emojis;
    public List<String> personEmojiNames, taskIconNames;
    public List<String> peopleIcons, objectIcons, vehicleIcons, userIcons, userIconNames;
    public String[] placeIconNames;

    //---------------------------------------------------------------------------------
    // Fixed drawables
    //---------------------------------------------------------------------------------
    public Drawable blank16Drawable, blank48Drawable;
    public Drawable rssi0Icon16, rssi1Icon16, rssi2Icon16, rssi3Icon16;
    public Drawable bat0pc16, bat5pc16, bat25pc16, bat50pc16, bat75pc16, bat95pc16, bat100pc16;
    // The same seven battery levels under the names the sensor views use
    public Drawable battery0Icon, battery10Icon, battery25Icon, battery50Icon, battery70Icon, battery90Icon, battery100Icon;
    public Drawable batteryEmptyIcon, batteryCriticalIcon, batteryVeryLowIcon, batteryLowIcon, batteryMidIcon, batteryHighIcon, batteryFullIcon;
    public Drawable batteryUnknownIcon;
    public Drawable bm13Icon, bm27Icon, deviceTypeIcon, defaultIcon, defaultDrawable;
    public Drawable[] batteryDrawables22, signalDrawables;
    // Story event icons of battery events: five levels draining, then five levels charging
    public int[] batteryEventIconIds = new int[10];
    public Drawable batteryHiddenIcon, motionHiddenIcon, networkHiddenIcon, screenHiddenIcon;
    public Drawable tileGreen, tileBlue, tileOrange, tileRed;
    public Drawable[] panelPlaceDrawablesAlt, tileDrawables, colourDrawables, placeColours;
    public Drawable[] iconDrawables;
    public Drawable checkboxChecked24, checkboxUnchecked24, radioChecked24, radioUnchecked24;
    public Drawable checkedIcon, uncheckedIcon, checkedDrawable, uncheckedDrawable;
    public Drawable positiveButtonBackground, negativeButtonBackground, neutralButtonBackground, iconBackground, panelNeutral;
    public Drawable leftRound32, closeIcon, confirmIcon, cancelIcon, cropIcon, paintIcon, viewIcon;
    public Drawable patients32, www32, contact32, user32, speechBubblePost32;
    public Drawable telephone22, phoneAndroid22, phone22, gotoPlaceOn, gotoPlaceOff;
    public Drawable share24, strikeShare24, heartEmpty24, strikeHeartEmpty24, whiteGpsFix24, strikeWhiteGpsFix24;
    public Drawable networkWireless24, strikeNetworkWireless24, mapGeofence24, strikeMapGeofence24;
    public Drawable appLogoff24, strikeAppLogoff24, bat24Charging060, strikeBat24Charging060;
    public Drawable smartphoneMov24, strikeSmartphoneMov24, screenOn24, strikeScreenOn24;
    public Drawable combilock24, strikeCombilock24, sos24, strikeSos24;
    // Privacy status backgrounds: one drawable for a set flag and one for a clear flag
    public Drawable flag1Set, flag2Set, flag4Set, flag8Set, flag16Set, flag32Set, flag64Set, flag128Set, flag256Set, flag512Set, flag1024Set;
    public Drawable flag1Clear, flag2Clear, flag4Clear, flag8Clear, flag16Clear, flag32Clear, flag64Clear, flag128Clear, flag256Clear, flag512Clear, flag1024Clear;

    public Bitmap blankBitmap;
    public Bitmap crossBitmap;

    // Member icon sizes in pixels, and their scale
    public int largeWidth, largeHeight, hugeWidth, hugeHeight;
    public float largeScale = 1.5f;
    public float hugeScale = 2f;

    // Rounded icons by name, and rounded photos by their Base64 string
    public Map<String, RoundedBitmapDrawable> iconCache = new HashMap<String, RoundedBitmapDrawable>();
    public Map<String, RoundedBitmapDrawable> photoCache = new HashMap<String, RoundedBitmapDrawable>();

    // Base64 image and paint layer handed to the image editor (LevActivityFrag_EditImage)
    public String tempLabel;
    public String tempTag;

    public ImageHelper(Lev_ThisApplication app)
    {
        final String TAG = ImageHelper.TAG + ".ImageHelper NEW: ";
        this.app = app;
        try
        {
            this.resources = app.getResources();

            namedColours.put("caramel", 0xFFC68E17);
            namedColours.put("cocoa", 0xFF7B3F00);
            namedColours.put("blackcurrant", 0xFF3E0F3E);
            namedColours.put("blueberry", defaultHue);
            namedColours.put("greygrass", greygrassColor);
            namedColours.put("olive", 0xFF808000);
            namedColours.put("peagreen", 0xFF8EAB12);
            namedColours.put("raspberry", 0xFFE30B5C);
            whiteColor = ContextCompat.getColor(app, R.color.white);
            transparentColor = ContextCompat.getColor(app, R.color.transparent);
            onlineColour = ContextCompat.getColor(app, R.color.age_green);
            offlineColour = ContextCompat.getColor(app, R.color.grey05);

            cat1Emojis = drawableNames("emoji_one_");
            cat2Emojis = drawableNames("emoji_two_");
            cat3Emojis = drawableNames("emoji_art_");
            cat4Emojis = drawableNames("emoji_care_");
            cat5Emojis = drawableNames("emoji_bully_");
            cat6Emojis = drawableNames("emoji_task_");
            personEmojiNames = cat1Emojis;
            taskIconNames = cat6Emojis;
            peopleIcons = drawableNames("people_");
            objectIcons = drawableNames("object_");
            vehicleIcons = drawableNames("vehicle_");
            userIcons = drawableNames("user_");
            userIconNames = userIcons;
            List<String> places = drawableNames("map_");
            placeIconNames = places.toArray(new String[places.size()]);

            blank16Drawable = drawable("blank16");
            blank48Drawable = drawable("blank48");
            rssi0Icon16 = drawable("rssi_0_16");
            rssi1Icon16 = drawable("rssi_1_16");
            rssi2Icon16 = drawable("rssi_2_16");
            rssi3Icon16 = drawable("rssi_3_16");
            battery0Icon = batteryEmptyIcon = bat0pc16 = drawable("bat_0pc_16");
            battery10Icon = batteryCriticalIcon = bat5pc16 = drawable("bat_5pc_16");
            battery25Icon = batteryVeryLowIcon = bat25pc16 = drawable("bat_25pc_16");
            battery50Icon = batteryLowIcon = bat50pc16 = drawable("bat_50pc_16");
            battery70Icon = batteryMidIcon = bat75pc16 = drawable("bat_75pc_16");
            battery90Icon = batteryHighIcon = bat95pc16 = drawable("bat_95pc_16");
            battery100Icon = batteryFullIcon = bat100pc16 = drawable("bat_100pc_16");
            batteryUnknownIcon = drawable("bat_unknown_16");
            bm13Icon = drawable("bm13_32");
            bm27Icon = drawable("bm27_32");
            deviceTypeIcon = drawable("bm23_32");
            defaultIcon = drawable("user_32");
            defaultDrawable = drawable("map_geofence_32");
            batteryDrawables22 = drawables("battery_%d_22", 7);
            signalDrawables = drawables("motion_%d_22", 9);
            for (int i = 0; i < batteryEventIconIds.length; i++)
                batteryEventIconIds[i] = drawableId(String.format(app.locale, "bat_event_%d_24", i));
            batteryHiddenIcon = drawable("battery_hidden_22");
            motionHiddenIcon = drawable("motion_hidden_22");
            networkHiddenIcon = drawable("network_hidden_22");
            screenHiddenIcon = drawable("screen_hidden_22");

            tileGreen = drawable(R.drawable.tile_map_green_48);
            tileBlue = drawable(R.drawable.tile_map_blue_48);
            tileOrange = drawable(R.drawable.tile_map_orange_48);
            tileRed = drawable(R.drawable.tile_map_red_48);
            // One table of place colour tiles, in the order of the place colour names
            panelPlaceDrawablesAlt = new Drawable[] { tileGreen, tileBlue, tileOrange, tileRed };
            tileDrawables = colourDrawables = placeColours = panelPlaceDrawablesAlt;
            iconDrawables = new Drawable[placeIconNames.length];
            for (int i = 0; i < placeIconNames.length; i++)
                iconDrawables[i] = placeIconDrawable(placeIconNames[i]);

            checkedIcon = checkboxChecked24 = drawable(R.drawable.checkbox_checked_24);
            uncheckedIcon = checkboxUnchecked24 = drawable(R.drawable.checkbox_unchecked_24);
            radioChecked24 = drawable("radio_checked_24");
            radioUnchecked24 = drawable("radio_unchecked_24");
            checkedDrawable = drawable("panel_checked");
            uncheckedDrawable = drawable("panel_unchecked");
            positiveButtonBackground = drawable("button_positive");
            negativeButtonBackground = drawable("button_negative");
            neutralButtonBackground = drawable("button_neutral");
            iconBackground = drawable("icon_background");
            panelNeutral = drawable("panel_neutral");
            leftRound32 = drawable("left_round_32");
            closeIcon = drawable("close_32");
            confirmIcon = drawable("confirm_32");
            cancelIcon = drawable("cancel_32");
            cropIcon = drawable("crop_32");
            paintIcon = drawable("paint_32");
            viewIcon = drawable("view_32");
            patients32 = drawable("patients_32");
            www32 = drawable("www_32");
            contact32 = drawable("contact_32");
            user32 = defaultIcon;
            speechBubblePost32 = drawable("speech_bubble_post_32");
            telephone22 = drawable("telephone_22");
            phoneAndroid22 = drawable("phone_android_22");
            phone22 = drawable("phone_22");
            gotoPlaceOn = drawable("goto_place_on");
            gotoPlaceOff = drawable("goto_place_off");

            share24 = drawable("share_24");
            strikeShare24 = drawable("strike_share_24");
            heartEmpty24 = drawable("heart_empty_24");
            strikeHeartEmpty24 = drawable("strike_heart_empty_24");
            whiteGpsFix24 = drawable("white_gps_fix_24");
            strikeWhiteGpsFix24 = drawable("strike_white_gps_fix_24");
            networkWireless24 = drawable("network_wireless_24");
            strikeNetworkWireless24 = drawable("strike_network_wireless_24");
            mapGeofence24 = drawable("map_geofence_24");
            strikeMapGeofence24 = drawable("strike_map_geofence_24");
            appLogoff24 = drawable("app_logoff_24");
            strikeAppLogoff24 = drawable("strike_app_logoff_24");
            bat24Charging060 = drawable("bat_24_charging_060");
            strikeBat24Charging060 = drawable("strike_bat_24_charging_060");
            smartphoneMov24 = drawable("smartphone_mov_24");
            strikeSmartphoneMov24 = drawable("strike_smartphone_mov_24");
            screenOn24 = drawable(R.drawable.screen_on_24);
            strikeScreenOn24 = drawable("strike_screen_on_24");
            combilock24 = drawable("combilock_24");
            strikeCombilock24 = drawable("strike_combilock_24");
            sos24 = drawable("sos_24");
            strikeSos24 = drawable("strike_sos_24");

            Drawable flagSet = drawable("panel_flag_set");
            Drawable flagClear = drawable("panel_flag_clear");
            flag1Set = flag2Set = flag4Set = flag8Set = flag16Set = flag32Set = flagSet;
            flag64Set = flag128Set = flag256Set = flag512Set = flag1024Set = flagSet;
            flag1Clear = flag2Clear = flag4Clear = flag8Clear = flag16Clear = flag32Clear = flagClear;
            flag64Clear = flag128Clear = flag256Clear = flag512Clear = flag1024Clear = flagClear;

            blankBitmap = BitmapFactory.decodeResource(resources, R.drawable.blank32);
            int crossId = drawableId("cross_64");
            crossBitmap = (crossId != 0) ? BitmapFactory.decodeResource(resources, crossId) : blankBitmap;

            float density = resources.getDisplayMetrics().density;
            largeWidth = largeHeight = (int) (48 * largeScale * density);
            hugeWidth = hugeHeight = (int) (48 * hugeScale * density);
        }
        catch (Exception ex)
        {
            app.logException(TAG, ex, null);
        }
    }

    //---------------------------------------------------------------------------------
    // Drawables by id and by name
    //---------------------------------------------------------------------------------

    /** The drawable resource with this name, or 0 when there is none. */
    public int drawableId(String name)
    {
        if (name == null || name.length() == 0)
            return 0;
        return resources.getIdentifier(name, "drawable", app.packageName);
    }

    public Drawable drawable(int resId)
    {
        if (resId == 0)
            return null;
        return ResourcesCompat.getDrawable(resources, resId, null);
    }

    /** The drawable with this name, or null when the app has none. */
    public Drawable drawable(String name)
    {
        return drawable(drawableId(name));
    }

    public Drawable[] drawables(String nameFormat, int count)
    {
        Drawable[] result = new Drawable[count];
        for (int i = 0; i < count; i++)
            result[i] = drawable(String.format(app.locale, nameFormat, i));
        return result;
    }

    /** The names of the app's drawables that start with prefix, in name order. */
    public List<String> drawableNames(String prefix)
    {
        List<String> names = new ArrayList<String>();
        for (Field field : R.drawable.class.getFields())
        {
            if (field.getName().startsWith(prefix))
                names.add(field.getName());
        }
        Collections.sort(names);
        return names;
    }

    public Drawable drawableFromResource(int resId)
    {
        return drawable(resId);
    }

    public Drawable drawableFromBitmap(Bitmap bitmap)
    {
        return new BitmapDrawable(resources, bitmap);
    }

    public void setViewBackground(View view, Drawable background)
    {
        view.setBackground(background);
    }

    public void applyPanelBackground(View view, Drawable background)
    {
        setViewBackground(view, background);
    }

    //---------------------------------------------------------------------------------
    // Colours
    //---------------------------------------------------------------------------------

    /**
     * The colour of a colour key with the given HSL offsets: a named colour as it is, or for
     * "hsl_N" the hue N plus hueOffset with the given saturation and lightness. Null for an
     * unknown key.
     */
    public Long colorIdWithOffset(String key, float hue, float saturation, float lightness)
    {
        if (key == null)
            return null;
        Integer named = namedColours.get(key);
        if (named != null)
            return Long.valueOf(named.intValue());
        if (key.startsWith("hsl_"))
        {
            try
            {
                float h = (Integer.parseInt(key.substring(4)) + hue) % 360f;
                return Long.valueOf(ColorUtils.HSLToColor(new float[] { h, saturation, lightness }));
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
        }
        return null;
    }

    /** The colour of a colour key with the stored HSL offsets, or null for an unknown key. */
    public Long colorIdFor(String key)
    {
        return colorIdWithOffset(key, hueOffset, saturationOffset, lightnessOffset);
    }

    /** The colour of a colour key, or the default colour for a null or unknown key. */
    public int colourOrDefault(String key)
    {
        Long colour = colorIdFor(key);
        return colour != null ? colour.intValue() : defaultHue;
    }

    public Long getColorIdFor(String key)
    {
        return colorIdFor(key);
    }

    public void saveHslOffsets(float hue, float saturation, float lightness)
    {
        hueOffset = hue;
        saturationOffset = saturation;
        lightnessOffset = lightness;
    }

    //---------------------------------------------------------------------------------
    // Member icons and photos
    //---------------------------------------------------------------------------------

    /** The letter icon for a label: "alphanum_a_32" for "Anna", else "alphanum_az09_32". */
    public String alphanumIconName(String label)
    {
        if (label != null)
        {
            String trimmed = label.trim();
            if (trimmed.length() > 0)
            {
                char c = Character.toLowerCase(trimmed.charAt(0));
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
                    return "alphanum_" + c + "_32";
            }
        }
        return "alphanum_az09_32";
    }

    /** The icon name of the member with this key (a Long or its string), or "user_32". */
    public String iconNameFor(Object memberKey)
    {
        try
        {
            if (memberKey != null && app.localDatabase != null)
            {
                Long key = (memberKey instanceof Long) ? (Long) memberKey : Long.valueOf(memberKey.toString());
                LocalDatabase.MemberTable.MemberRow member = app.localDatabase.memberTable.findMember(key);
                if (member != null)
                    return (member.iconName != null) ? member.iconName : alphanumIconName(member.label);
            }
        }
        catch (Exception ex)
        {
            app.logException(TAG + ".iconNameFor", ex, null);
        }
        return "user_32";
    }

    public String iconKeyForMember(Long memberId)
    {
        return iconNameFor(memberId);
    }

    public String iconKeyFor(String key)
    {
        return iconNameFor(key);
    }

    /**
     * The round icon drawn from the drawable named iconName, or from fallbackName when the app
     * has no such drawable, or blank32. Kept in iconCache by name.
     */
    public RoundedBitmapDrawable roundedThumbnail(String iconName, String fallbackName)
    {
        int id = drawableId(iconName);
        String name = iconName;
        if (id == 0)
        {
            id = drawableId(fallbackName);
            name = fallbackName;
        }
        if (id == 0)
        {
            id = R.drawable.blank32;
            name = "blank32";
        }
        RoundedBitmapDrawable icon = iconCache.get(name);
        if (icon == null)
        {
            icon = roundedBitmap(BitmapFactory.decodeResource(resources, id));
            iconCache.put(name, icon);
        }
        return icon;
    }

    public RoundedBitmapDrawable roundedThumbnailStoryEvent(String iconName, String fallbackName)
    {
        return roundedThumbnail(iconName, fallbackName);
    }

    public RoundedBitmapDrawable roundedIconFor(String iconName, String fallbackName)
    {
        return roundedThumbnail(iconName, fallbackName);
    }

    public RoundedBitmapDrawable iconDrawable(String iconName, String fallbackName)
    {
        return roundedThumbnail(iconName, fallbackName);
    }

    public RoundedBitmapDrawable iconDrawable(String iconName)
    {
        return roundedThumbnail(iconName, null);
    }

    /** The round icon as roundedThumbnail, drawn at width x height times scale. */
    public RoundedBitmapDrawable iconDrawableSized(String iconName, String fallbackName, int width, int height, float scale)
    {
        Bitmap bitmap = roundedThumbnail(iconName, fallbackName).getBitmap();
        return photoDrawableSized(bitmap, true, width, height, scale);
    }

    public RoundedBitmapDrawable defaultRoundedResource(int resId)
    {
        return roundedBitmap(BitmapFactory.decodeResource(resources, resId));
    }

    /** A round drawable of the bitmap, as member photos and icons are shown. */
    public RoundedBitmapDrawable roundedBitmap(Bitmap bitmap)
    {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        drawable.setCircular(true);
        drawable.setAntiAlias(true);
        return drawable;
    }

    public RoundedBitmapDrawable roundedBitmapHuge(Bitmap bitmap)
    {
        return photoDrawableSized(bitmap, true, hugeWidth, hugeHeight, 1f);
    }

    public RoundedBitmapDrawable roundedBitmapOrCircle(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    public RoundedBitmapDrawable roundedBitmapStoryEvent(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    public RoundedBitmapDrawable circleImage(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    public RoundedBitmapDrawable createDrawable(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    public RoundedBitmapDrawable photoDrawable(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    public RoundedBitmapDrawable webPhotoDrawable(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    public RoundedBitmapDrawable editPhotoDrawable(Bitmap bitmap)
    {
        return roundedBitmap(bitmap);
    }

    /** The bitmap scaled to width x height times scale, round when circular is set. */
    public RoundedBitmapDrawable photoDrawableSized(Bitmap bitmap, boolean circular, int width, int height, float scale)
    {
        Bitmap sized = bitmap;
        int w = (int) (width * scale);
        int h = (int) (height * scale);
        if (bitmap != null && w > 0 && h > 0)
            sized = Bitmap.createScaledBitmap(bitmap, w, h, true);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, sized);
        drawable.setCircular(circular);
        drawable.setAntiAlias(true);
        return drawable;
    }

    /** The icon of a member row: its photo when it has one, else its icon or letter icon. */
    public RoundedBitmapDrawable iconFromItem(LocalDatabase.MemberTable.MemberRow member)
    {
        return groupIcon(member.photo, member.label, member.iconName, "user_32");
    }

    /** The icon of a located device's member. */
    public RoundedBitmapDrawable iconFromData(Lev_ThisApplication.LocatedDevice device)
    {
        if (device == null || device.memberRecord == null)
            return roundedThumbnail("user_32", null);
        return iconFromItem(device.memberRecord);
    }

    /**
     * The icon of a task's actor or object, or of a group: the Base64 photo when there is one,
     * else the named icon, else the letter icon of the label, else defaultName.
     */
    public RoundedBitmapDrawable groupIcon(String photo, String label, String iconName, String defaultName)
    {
        if (photo != null && photo.length() > 0)
        {
            Bitmap bitmap = decodeBitmapFromString(photo);
            if (bitmap != null)
                return roundedBitmap(bitmap);
        }
        if (iconName != null)
            return roundedThumbnail(iconName, (label != null) ? alphanumIconName(label) : defaultName);
        return roundedThumbnail((label != null) ? alphanumIconName(label) : defaultName, defaultName);
    }

    public RoundedBitmapDrawable groupIconFromMember(LocalDatabase.TaskTemplateTable.TaskRecord task)
    {
        return groupIcon(task.actorMemberImage, task.actorMemberLabel, task.actorIcon, "user_32");
    }

    public RoundedBitmapDrawable groupIconFromGroup(LocalDatabase.TaskTemplateTable.TaskRecord task)
    {
        return groupIcon(task.objectMemberImage, task.objectMemberLabel, task.objectIcon, "group32");
    }

    /** The round member icon for a story event, kept in iconCache. */
    public RoundedBitmapDrawable getMemberIcon(LocalDatabase.StoryEventTable.StoryEventRow event, String iconName)
    {
        return roundedThumbnail(iconName, "user_32");
    }

    /** The round member photo of a story event, kept in photoCache by its Base64 string. */
    public RoundedBitmapDrawable getMemberPhoto(LocalDatabase.StoryEventTable.StoryEventRow event)
    {
        String photo = event.memberPhoto;
        RoundedBitmapDrawable drawable = (photo == null) ? null : photoCache.get(photo);
        if (drawable == null)
        {
            drawable = roundedBitmap(bitmapFromStringFullSize(photo, blankBitmap));
            if (photo != null)
                photoCache.put(photo, drawable);
        }
        return drawable;
    }

    /** The group image of a story event, size x size, from the group icon or defaultResId. */
    public Bitmap getGroupBitmap(LocalDatabase.StoryEventTable.StoryEventRow event, int size, int defaultResId)
    {
        int id = drawableId("group32");
        if (id == 0)
            id = defaultResId;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        if (bitmap == null || size <= 0)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /** The photo saved under this name in the app's files, or null. */
    public Bitmap loadPhoto(String photoName)
    {
        if (photoName == null)
            return null;
        File file = new File(app.getFilesDir(), photoName);
        if (!file.exists())
            return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public Bitmap loadPhotoScaled(String photoName, int reqWidth, int reqHeight, Bitmap defaultBitmap)
    {
        if (photoName == null)
            return defaultBitmap;
        File file = new File(app.getFilesDir(), photoName);
        if (!file.exists())
            return defaultBitmap;
        Bitmap bitmap = decodeSampledBitmapFromFile(file.getAbsolutePath(), reqWidth, reqHeight, false);
        return (bitmap != null) ? bitmap : defaultBitmap;
    }

    //---------------------------------------------------------------------------------
    // Emojis and place icons
    //---------------------------------------------------------------------------------

    /** The tile drawn behind an emoji: the drawable named emojiName + "_tile", else emoji_blank_48. */
    public int getEmojiTileId(String emojiName)
    {
        int id = (emojiName == null) ? 0 : drawableId(emojiName + "_tile");
        return (id != 0) ? id : R.drawable.emoji_blank_48;
    }

    /** The emoji drawable with this name, or defaultResId. */
    public int emojiIconId(String emojiName, int defaultResId)
    {
        int id = drawableId(emojiName);
        return (id != 0) ? id : defaultResId;
    }

    /** The emoji chosen by the member with this key, or defaultResId. */
    public int emojiIconId(Long memberKey, int defaultResId)
    {
        try
        {
            if (memberKey != null && app.localDatabase != null)
            {
                LocalDatabase.MemberTable.MemberRow member = app.localDatabase.memberTable.findMember(memberKey);
                if (member != null)
                    return emojiIconId(member.selectedEmojiName, defaultResId);
            }
        }
        catch (Exception ex)
        {
            app.logException(TAG + ".emojiIconId", ex, null);
        }
        return defaultResId;
    }

    public int getDrawableEmojiIconID(String emojiName)
    {
        return emojiIconId(emojiName, R.drawable.emoji_unknown_blue_pad_48);
    }

    public Drawable emojiTileIcon(String emojiName)
    {
        return drawable(getEmojiTileId(emojiName));
    }

    public Drawable emojiIconDrawable(String emojiName, int defaultResId)
    {
        return drawable(emojiIconId(emojiName, defaultResId));
    }

    public Drawable emojiUnknownDrawable(String emojiName)
    {
        return emojiIconDrawable(emojiName, R.drawable.emoji_unknown_blue_pad_48);
    }

    public Drawable emojiBlankDrawable(String emojiName)
    {
        return emojiIconDrawable(emojiName, R.drawable.emoji_blank_48);
    }

    public Drawable drawableFor(String emojiName)
    {
        return emojiTileIcon(emojiName);
    }

    public Drawable drawableFor(String emojiName, int defaultResId)
    {
        return emojiIconDrawable(emojiName, defaultResId);
    }

    public Drawable getTileDrawable(String emojiName)
    {
        return emojiTileIcon(emojiName);
    }

    public Drawable getDrawable(String emojiName, int defaultResId)
    {
        return emojiIconDrawable(emojiName, defaultResId);
    }

    public Drawable drawableSmall(String emojiName)
    {
        return emojiTileIcon(emojiName);
    }

    public Drawable drawableLarge(String emojiName)
    {
        return emojiUnknownDrawable(emojiName);
    }

    /** The place icon with this name, or map_geofence_32. */
    public int getPlaceIconId(String iconName)
    {
        int id = drawableId(iconName);
        return (id != 0) ? id : R.drawable.map_geofence_32;
    }

    public Drawable placeIconDrawable(String iconName)
    {
        return drawable(getPlaceIconId(iconName));
    }

    public Drawable getIcon(String iconName)
    {
        return placeIconDrawable(iconName);
    }

    //---------------------------------------------------------------------------------
    // Bitmaps, files and Base64
    //---------------------------------------------------------------------------------

    /** A PNG of the bitmap as a Base64 string (keeps the paint layer's transparency), or null. */
    public String bitmapToBase64(Bitmap bitmap)
    {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** A JPEG of the bitmap as a Base64 string, or null. */
    public String bitmapToBase64Jpg(Bitmap bitmap)
    {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public String encodeBitmap(Bitmap bitmap)
    {
        return bitmapToBase64(bitmap);
    }

    /** The bitmap in a Base64 string, or defaultBitmap when there is none or it does not decode. */
    public Bitmap bitmapFromStringFullSize(String base64, Bitmap defaultBitmap)
    {
        if (base64 == null || base64.length() == 0)
            return defaultBitmap;
        try
        {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return (bitmap != null) ? bitmap : defaultBitmap;
        }
        catch (Exception ex)
        {
            app.logException(TAG + ".bitmapFromStringFullSize", ex, null);
            return defaultBitmap;
        }
    }

    /**
     * The bitmap in a Base64 string, sampled down to about reqWidth x reqHeight, or
     * defaultBitmap when there is none or it does not decode.
     */
    public Bitmap bitmapFromString(String base64, int reqWidth, int reqHeight, Bitmap defaultBitmap)
    {
        if (base64 == null || base64.length() == 0)
            return defaultBitmap;
        try
        {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return (bitmap != null) ? bitmap : defaultBitmap;
        }
        catch (Exception ex)
        {
            app.logException(TAG + ".bitmapFromString", ex, null);
            return defaultBitmap;
        }
    }

    public Bitmap decodeBitmapFromString(String base64)
    {
        return bitmapFromStringFullSize(base64, null);
    }

    public Bitmap decodeImage(String base64)
    {
        return bitmapFromStringFullSize(base64, null);
    }

    /** The largest power of two that keeps the image at least reqWidth x reqHeight. */
    public int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return sample;
        while ((options.outWidth / (sample * 2)) >= reqWidth && (options.outHeight / (sample * 2)) >= reqHeight)
            sample *= 2;
        return sample;
    }

    /**
     * The image file sampled down to about reqWidth x reqHeight, turned upright by its EXIF
     * orientation when upright is set; null when it does not decode.
     */
    public Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight, boolean upright)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        if (bitmap == null || !upright)
            return bitmap;
        try
        {
            int orientation = new ExifInterface(fileName).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = (orientation == ExifInterface.ORIENTATION_ROTATE_90) ? 90
                    : (orientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180
                    : (orientation == ExifInterface.ORIENTATION_ROTATE_270) ? 270 : 0;
            if (degrees != 0)
                bitmap = rotatedBitmap(bitmap, degrees);
        }
        catch (Exception ex)
        {
            app.logException(TAG + ".decodeSampledBitmapFromFile", ex, null);
        }
        return bitmap;
    }

    public Bitmap rotatedBitmap(Bitmap bitmap, float degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Bitmap resizedBitmap(Bitmap bitmap, int width, int height)
    {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Turns the bitmap shown in the view a quarter turn, clockwise when clockwise is set. */
    public void rotateBitmapInView(ImageView view, boolean clockwise)
    {
        Drawable shown = view.getDrawable();
        if (!(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap() == null)
            return;
        view.setImageBitmap(rotatedBitmap(((BitmapDrawable) shown).getBitmap(), clockwise ? 90f : -90f));
    }

    public void rotateImage(ImageView view, boolean clockwise)
    {
        rotateBitmapInView(view, clockwise);
    }

    /**
     * A new file name for a camera picture of kind (e.g. "Member") for the row id, in the app's
     * pictures folder; null when there is no such folder.
     */
    public String makeImageFileName(Long id, String kind)
    {
        try
        {
            File dir = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            if (dir == null)
                return null;
            String name = String.format(app.locale, "%s_%d_%d.jpg", kind, (id == null) ? 0L : id.longValue(), System.currentTimeMillis());
            return new File(dir, name).getAbsolutePath();
        }
        catch (Exception ex)
        {
            app.logException(TAG + ".makeImageFileName", ex, null);
            return null;
        }
    }

    public String imageCaptureFileName(Long id, String kind)
    {
        return makeImageFileName(id, kind);
    }
}
