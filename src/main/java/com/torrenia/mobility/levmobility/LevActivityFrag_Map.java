package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import app.ui.handlers.DialogContext;
import app.ui.handlers.EditPlaceDialog;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.MarkerVisibilityTask;
import app.ui.handlers.MapCenterTask;
import app.ui.handlers.MapSettingsDialog;
import app.ui.handlers.SearchPlaceDialog;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The map screen. In "MobilityGroup" mode it shows the selected group's members (their last
 * position from the local database) and places, as MapSettingsDialog's switches say, centred on the
 * group's home place; with "AddPlace" a tap on the map opens a new place there, with "ShowPlace" it
 * centres on the selected place. In "Route" mode it shows the one member (TMM_ID) where the local
 * database last has it. A tap on the info of a spot to add a place opens a new place there.
 */
public class LevActivityFrag_Map extends DialogContext implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnInfoWindowClickListener {
    public static final String TAG = "LevActivityFrag_Map";
    public static final float DEFAULT_ZOOM = 15f;
    /**
     * A member's fix this inaccurate or worse (the members section's poor band) shows only with
     * poor tracks on.
     */
    public static final double POOR_ACCURACY_M = 43.0;

    /**
     * What a marker shows: its place in the order drawn, and the place or member id.
     */
    public static class MarkerData {
        public int index;
        public Long id;

        public MarkerData(int index, Long id) {
            this.index = index;
            this.id = id;
        }
    }

    /**
     * A marker on the map and the circle drawn with it (the place radius, or the fix accuracy).
     */
    public static class MarkerEntry {
        public Marker marker;
        public Circle circle;
        public MarkerData data;

        public MarkerEntry(Marker marker, Circle circle, MarkerData data) {
            this.marker = marker;
            this.circle = circle;
            this.data = data;
        }
    }

    public Context context;
    public MapView mapView;
    public GoogleMap googleMap;
    public ToggleButton settingsButton;
    public ToggleButton searchButton;

    public String mapMode = "MobilityGroup";
    public boolean addPlace = false;
    public boolean showPlace = false;
    public String tmmId;
    public Long deviceId;
    public String deviceImsi;
    public String deviceImei;
    public String deviceName;

    public LatLng centerLatLng;
    public LatLng centerTarget;
    public LatLng mapCenter;
    public LatLng originalCenter;

    public MarkerEntry[] markers = new MarkerEntry[0];
    public MarkerData selected = null;
    public Marker openMarker = null;
    public List<MarkerEntry> mapOverlay = null;

    public boolean showMembersNone;
    public boolean showMembersIcon;
    public boolean showMembersName;
    public boolean showMembersBoth;
    public boolean showPlacesNone;
    public boolean showPlacesIcon;
    public boolean showPlacesName;
    public boolean showPlacesBoth;
    public boolean showPoorTracks;
    public boolean showGotoArrow;

    /**
     * Pixels for dp on the map's screen.
     */
    public static int dpToPx(LevActivityFrag_Map map, int dp) {
        return Math.round(dp * map.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = TAG + ".onCreate: ";
        try {
            context = this;
            app.mapFragment = this;
            readMapOptions();
            Intent intent = getIntent();
            if (intent.getStringExtra("MapMode") != null) {
                mapMode = intent.getStringExtra("MapMode");
            }
            addPlace = "AddPlace".equals(intent.getStringExtra("AddPlace"));
            showPlace = "ShowPlace".equals(intent.getStringExtra("ShowPlace"));
            tmmId = intent.getStringExtra("TMM_ID");
            Object levDeviceId = intent.getSerializableExtra("LevDeviceID");
            deviceId = (levDeviceId instanceof Long) ? (Long) levDeviceId : null;
            deviceImsi = intent.getStringExtra("DeviceIMSI");
            deviceImei = intent.getStringExtra("DeviceIMEI");
            deviceName = intent.getStringExtra("DeviceName");
            logger.log(String.format(app.locale, "%s MapMode = %s AddPlace = %b ShowPlace = %b TMM_ID = %s", tag, mapMode, addPlace, showPlace, tmmId));

            setContentView(R.layout.activity_map);
            settingsButton = findViewById(R.id.tbMapSettings);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsButton.setChecked(false);
                    new MapSettingsDialog(LevActivityFrag_Map.this);
                }
            });
            searchButton = findViewById(R.id.tbMapSearch);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchButton.setChecked(false);
                    searchPlace();
                }
            });
            mapView = findViewById(R.id.mapView);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        redrawMap();
        originalCenter = mapCenter;
    }

    /**
     * With AddPlace, a tap marks the spot and opens a new place there for the selected group.
     */
    @Override
    public void onMapClick(LatLng point) {
        String tag = TAG + ".onMapClick: ";
        try {
            if (!addPlace || app.mainActivity == null || app.mainActivity.selectedGroup == null) {
                return;
            }
            Address address = new Address(app.locale);
            address.setLatitude(point.latitude);
            address.setLongitude(point.longitude);
            address.setAddressLine(0, String.format(app.locale, "%.5f, %.5f", point.latitude, point.longitude));
            new Handler().post(new MapCenterTask(this, address, tag, getString(R.string.map_click_to_add_place_here)));
            newPlace(point, "");
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    /**
     * A tap on the info of a spot marked to add a place (a found address, or a tapped point) opens a
     * new place there, named by the spot's title.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String tag = TAG + ".onInfoWindowClick: ";
        try {
            if (marker.getSnippet() != null && app.mainActivity != null && app.mainActivity.selectedGroup != null) {
                newPlace(marker.getPosition(), marker.getTitle());
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    /**
     * Opens the place editor on a new place of the selected group at point, with the given name.
     */
    public void newPlace(LatLng point, String name) {
        LevActivity_Main.MobilityGroup group = app.mainActivity.selectedGroup;
        LocalDatabase.GroupPlacesTable.PlaceRow place = app.localDatabase.groupPlaces.new PlaceRow();
        place.groupId = group.groupId;
        place.regGroupId = group.groupId;
        place.label = "";
        place.name = name;
        place.type = "";
        place.latitude = point.latitude;
        place.longitude = point.longitude;
        place.midRadius = 150.0;
        place.radiusMin = 75.0;
        place.radiusMax = 225.0;
        new EditPlaceDialog(group, null, null, place, this);
    }

    /**
     * Opens the place search; the address picked there becomes the map centre, marked as the spot
     * to add a place.
     */
    public void searchPlace() {
        final String tag = TAG + ".searchPlace: ";
        final SearchPlaceDialog search = new SearchPlaceDialog();
        search.onPlaceSelected = new Runnable() {
            @Override
            public void run() {
                mapView.post(new MapCenterTask(LevActivityFrag_Map.this, search.selectedAddress, tag, search.query));
            }
        };
        search.showDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        app.mapFragment = this;
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
        if (app != null && app.mapFragment == this) {
            app.mapFragment = null;
        }
        super.onDestroy();
    }

    /**
     * The switches as MapSettingsDialog saved them; members and places show icon and name until
     * set otherwise.
     */
    public void readMapOptions() {
        SharedPreferences prefs = app.prefs;
        showMembersNone = prefs.getBoolean("showMapMembersNone", false);
        showMembersIcon = prefs.getBoolean("showMapMembersIcon", true);
        showMembersName = prefs.getBoolean("showMapMembersName", true);
        showMembersBoth = prefs.getBoolean("showMapMembersBoth", true);
        showPlacesNone = prefs.getBoolean("showMapPlacesNone", false);
        showPlacesIcon = prefs.getBoolean("showMapPlacesIcon", true);
        showPlacesName = prefs.getBoolean("showMapPlacesName", true);
        showPlacesBoth = prefs.getBoolean("showMapPlacesBoth", true);
        showPoorTracks = prefs.getBoolean("showPoorTracks", false);
        showGotoArrow = prefs.getBoolean("showGotoArrow", true);
    }

    /**
     * Draws the overlay again when it has been dropped (MapSettingsDialog drops it on Close).
     */
    public void refreshMapOverlay() {
        if (mapOverlay == null) {
            redrawMap();
        }
    }

    /**
     * Moves the camera to centerLatLng, keeping what is on the map.
     */
    public void refreshMap() {
        if (googleMap != null && centerLatLng != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, DEFAULT_ZOOM));
        }
    }

    /**
     * Clears the map, draws the members and places again and centres on mapCenter: the shown
     * place, the home place, the route's member or the first thing drawn, unless a caller has set
     * it. With the goto arrow on, a line runs from this device's fix to the group's goto place.
     */
    public void redrawMap() {
        String tag = TAG + ".redrawMap: ";
        if (googleMap == null) return;
        try {
            googleMap.clear();
            openMarker = null;
            List<MarkerEntry> overlay = new ArrayList<>();
            LatLng firstPoint = null;
            if (app.mainActivity != null && app.mainActivity.selectedGroup != null) {
                LevActivity_Main.MobilityGroup group = app.mainActivity.selectedGroup;
                boolean route = "Route".equals(mapMode);
                String[] groupArgs = { String.valueOf(group.groupId) };
                if (!showMembersNone) {
                    LocalDatabase.MemberTable members = app.localDatabase.memberTable;
                    Cursor rs = route ? members.query("RegGroupID = ? AND TMM_ID = ?", new String[] { groupArgs[0], tmmId }, null, null)
                            : members.query("RegGroupID = ?", groupArgs, null, null);
                    while (rs.moveToNext()) {
                        LocalDatabase.MemberTable.MemberRow row = members.rowFromCursor(rs);
                        Lev_ThisApplication.LocatedDevice device = app.new LocatedDevice();
                        if (row != null && row.locInfoData != null && device.locInfo.parseData(row.locInfoData)
                                && device.locInfo.latitude != null && device.locInfo.longitude != null) {
                            Double accuracy = device.locInfo.accuracy;
                            if (accuracy != null && accuracy >= POOR_ACCURACY_M && !showPoorTracks) {
                                continue;
                            }
                            addEntry(overlay, new LatLng(device.locInfo.latitude, device.locInfo.longitude), row.label, row.iconName,
                                    (accuracy == null) ? 0.0 : accuracy, showMembersIcon, showMembersName, row.tmmId);
                        }
                    }
                    rs.close();
                }
                LocalDatabase.GroupPlacesTable.PlaceRow shownPlace = null;
                if (showPlace && group.groupPage != null && group.groupPage.groupController != null
                        && group.groupPage.groupController.placesSection != null) {
                    shownPlace = group.groupPage.groupController.placesSection.selectedPlace;
                }
                LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow local = LevActivity_Main.findLocalRow(app.localDatabase, group.groupId);
                LatLng gotoPoint = null;
                if (!showPlacesNone && !route) {
                    LocalDatabase.GroupPlacesTable places = app.localDatabase.groupPlaces;
                    Cursor rs = places.query("RegGroupID = ? AND NOT PlaceDisabled", groupArgs, "PlaceLabel", null);
                    while (rs.moveToNext()) {
                        LocalDatabase.GroupPlacesTable.PlaceRow place = places.rowFromCursor(rs);
                        if (place != null && place.latitude != null && place.longitude != null) {
                            LatLng point = new LatLng(place.latitude, place.longitude);
                            addEntry(overlay, point, place.placeLabel, place.iconName,
                                    (place.midRadius == null) ? 0.0 : place.midRadius, showPlacesIcon, showPlacesName, place.placeId);
                            if (local != null && place.placeId.equals(local.mapHomePlaceId)) {
                                firstPoint = point;
                            }
                            if (local != null && place.placeId.equals(local.gotoPlaceId)) {
                                gotoPoint = point;
                            }
                        }
                    }
                    rs.close();
                }
                if (showGotoArrow && gotoPoint != null && app.secondaryCache != null && app.secondaryCache.latitude != null
                        && app.secondaryCache.longitude != null) {
                    googleMap.addPolyline(new PolylineOptions().add(new LatLng(app.secondaryCache.latitude, app.secondaryCache.longitude),
                            gotoPoint).color(0xffcc0000));
                }
                if (shownPlace != null && shownPlace.latitude != null && shownPlace.longitude != null) {
                    mapCenter = new LatLng(shownPlace.latitude, shownPlace.longitude);
                    selected = new MarkerData(0, shownPlace.placeId);
                }
            }
            if (firstPoint == null && !overlay.isEmpty()) {
                firstPoint = overlay.get(0).circle.getCenter();
            }
            if (mapCenter == null) {
                mapCenter = (firstPoint != null) ? firstPoint
                        : (app.secondaryCache != null && app.secondaryCache.latitude != null && app.secondaryCache.longitude != null)
                        ? new LatLng(app.secondaryCache.latitude, app.secondaryCache.longitude) : new LatLng(0.0, 0.0);
            }
            markers = overlay.toArray(new MarkerEntry[0]);
            mapOverlay = overlay;
            centerTarget = mapCenter;
            centerLatLng = mapCenter;
            refreshMap();
            // every marker shows, or only the selected place's while one is selected
            mapView.post(new MarkerVisibilityTask(this, markers.length, -1, markers.length, tag));
            logger.log(String.format(app.locale, "%s %d markers, centre %s", tag, markers.length, centerLatLng));
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    /**
     * One marker with its circle: the member's or place's own icon when icons are shown and it has
     * one, else its name on a label; the name as its title when names are shown.
     */
    public void addEntry(List<MarkerEntry> overlay, LatLng point, String label, String iconName, double radius, boolean icon, boolean name, Long id) {
        MarkerOptions options = new MarkerOptions().position(point).title(name ? label : null);
        if (icon && app.iconSet.drawableId(iconName) != 0) {
            options.icon(BitmapDescriptorFactory.fromBitmap(app.iconSet.iconDrawable(iconName).getBitmap()));
        } else if (name && label != null) {
            IconGenerator labels = new IconGenerator(context);
            options.icon(BitmapDescriptorFactory.fromBitmap(labels.makeIcon(label)));
            options.anchor(labels.getAnchorU(), labels.getAnchorV());
        }
        Marker marker = googleMap.addMarker(options);
        Circle circle = googleMap.addCircle(new CircleOptions().center(point).radius(radius).strokeColor(0xff0099cc).fillColor(0x220099cc));
        overlay.add(new MarkerEntry(marker, circle, new MarkerData(overlay.size(), id)));
    }
}
