/*
 * An activity that shows one image so it can be viewed, cropped or painted over, and that passes
 * the result back to the open dialog that asked for it. onCreate reads intent extras to choose a
 * mode (crop, paint or plain view) and a source: a dialog held on the application object, a
 * drawable resource, an image file, or Base64 strings held on the icon set. It then wires the
 * buttons. In crop and view mode, pinch and drag gestures reach ScaleListener and PanListener
 * through onTouchEvent. They change the shared scale and translation of two stacked ImageViews,
 * and cropFromPanZoom turns that state into a square bitmap. In paint mode a PaintView overlay
 * records a path, and savePaint flattens it into paintExistingImage. A repeating timer and a local
 * broadcast receiver either stop the timer or close the activity when the application leaves the
 * expected state.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.table.Base64Codec;
import app.log.DateTimeHelper;
import app.log.RepeatTimer;
import app.ui.handlers.AppContextHolder;
import app.ui.handlers.DialogContext;
import app.ui.handlers.ScaleToMinImageRunnable;

import com.torrenia.mobility.trustedlocationaid.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Extends DialogContext, from which the restartPending flag and the activity reference used by
 * onCreate and onConfigurationChanged are inherited.
 */
public class LevActivityFrag_EditImage extends DialogContext {

    public static final int ZERO = 0;
    public Resources resources;
    public Context c;
    public LocalBroadcastManager mBroadcastManager;
    public DateTimeHelper log;
    public Lev_ThisApplication application;
    /**
     * Set whenever an EditMode extra is present, even when its value is neither "crop" nor
     * "paint". In that case the header shows the edit text with no icon.
     */
    public boolean hasEditMode = false;
    /**
     * In crop mode the crop button and crop-shape text are shown. In paint mode the paint layout
     * replaces the crop layout, and both gesture listeners return without acting.
     */
    public boolean isEditModeCrop = false;
    public boolean isEditModePaint = false;
    /**
     * Each of these six flags is set when its matching intent extra is present; the extra's value
     * is ignored. Source loading tests them in this order and takes the first flag that is set.
     * The done handler tests each flag on its own, so every flag that is set gets its own result
     * call.
     */
    public boolean IsEditTaskActionImage = false;
    public boolean IsEditMessageImage = false;
    public boolean IsEditMemberImage = false;
    public boolean IsEditGroupIconImage = false;
    public boolean IsEditGroupProfileImage = false;
    public boolean IsEditTaskInfoImage = false;
    public View editView;
    public LinearLayout editLayout;
    public RelativeLayout cropLayout;
    public RelativeLayout paintLayout;
    public RelativeLayout panLayout;
    public LinearLayout menuLayout;
    public LinearLayout paintCanvas;
    public PaintView paintView;
    public Button saveButton;
    public TextView headerText;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector panDetector;
    /**
     * The ImageView that receives the decoded source bitmap: paintImage in paint mode, cropImage
     * otherwise.
     */
    public ImageView activeImage;
    /**
     * The display width as a decimal string, persisted in preferences under "widthPixels". It
     * starts as "0", so the first run always writes it.
     */
    public String savedWidthPixels = "0";
    public TextView backText = null;
    public TextView pinchText = null;
    public TextView zoomLevelText = null;
    public TextView xyText = null;
    public TextView cropShapeText = null;
    public ImageView cropImage;
    public ImageView cropPaintImage;
    public ImageView paintImage;
    public ImageView cropDestImage = null;
    public ImageView cropDestPaint = null;
    public ImageView paintDestImage = null;
    public ImageView paintDestPaint = null;
    public ImageView paintExistingImage;
    public TextView expandText = null;
    public TextView collapseText = null;
    public TextView rotateText = null;
    public TextView cropText = null;
    public TextView clearText;
    public TextView paintText = null;
    public TextView doneText = null;
    /**
     * Set by scaleToMin to the bitmap's long side divided by its short side. ScaleListener clamps
     * scale between this value and maxScale, and cropFromPanZoom treats scale equal to minScale as
     * no zoom.
     */
    public float minScale = 1.0f;  // must start at initial Fit size
    public float maxScale = 10.0f; // pick some arbitrary overzoom_factor x fit size
    public float scale = 1.0f; // start at Original
    /**
     * First holds the source bitmap's pixel size. scaleToMin overwrites it with view-based fit
     * sizes, and the paint rotate handler resets it to the bitmap size. setPanOffset reads it for
     * pan limits and savePaint reads it for the final resize.
     */
    public float imageWidth = 40;
    public float imageHeight = 40;
    /**
     * Read from the decoded bitmap and only written to the log.
     */
    public int bitmapDensity = 1;

    /**
     * Created in onStart, or in onResume if it is missing, with a 59980 ms period that runs
     * refreshTick. Pause and stop call stopRefreshTimer, and onStop also drops the reference.
     */
    public RepeatTimer refreshTimer = null;

    /**
     * Registered with the local broadcast manager in onCreate for application.closeAction and
     * unregistered in onDestroy. Any failure, such as a null action, is logged rather than thrown.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String TAG = "LevActivityFrag_EditImage" + ".onReceive: " + "ActivityClose: " + "tmrRefresh watchdog: ";
            try {
                log.log(String.format(application.locale, "%s %s", TAG, intent.getAction()));
                if (intent.getAction().equals(application.closeAction)) {
                    log.log(String.format(application.locale, "%s finish()", TAG));
                    finish();
                }
            } catch (Exception e) {
                application.logException(TAG, e, null);
            }
        }
    };

    /**
     * A watchdog tick. It first stamps eventQueue.lastTmrRefreshMs as a heartbeat, then stops the
     * timer when the application is not in the state the editor runs in.
     */
    public Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            String TAG = "LevActivityFrag_EditImage" + ".tmrRefreshOnTick.run: ";
            // Written before the checks, so the heartbeat is recorded even when a later check
            // throws.
            application.eventQueue.lastTmrRefreshMs = log.nowUtcMillis();
            log.log(TAG + log.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));

            try {
                // The monitor-service state is only logged; it has no effect on whether the timer
                // stops.
                boolean isReceiverRunning = application.isServiceRunning(LevService_Monitor.class.getName());
                log.log(String.format(application.locale, "%s LevService_Monitor is%s active",
                        TAG, isReceiverRunning ? "" : " NOT"));

                boolean isThisActivityRunning = false;
                // All five parts must hold to keep ticking: a main activity exists, the event
                // queue is started, ready and running, and the application is either reset or not
                // yet initialized. If any part is false the timer stops. stopRefreshTimer keeps
                // the timer object, so the next onResume starts it again.
                if ((application.mainActivity != null) && (application.eventQueue.started) && (application.eventQueue.ready) &&
                        (application.eventQueue.running) && (application.isReset || !application.isInitialized)) {
                    isThisActivityRunning = true;
                }
                if (!isThisActivityRunning) {
                    stopRefreshTimer();
                }
            } catch (Exception e) {
                application.logException(TAG, e, null);
            }
        }
    };

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String TAG = "LevActivityFrag_EditImage" + ".onCreate: ";

        // Context, resources, application and logger all come from the shared application context
        // rather than from this activity.
        c = AppContextHolder.appContext;
        resources = c.getResources();
        application = (Lev_ThisApplication) c.getApplicationContext();
        log = application.dateTimeHelper;
        // PaintView instances are built with application.editImageFragment as their context, so
        // this must be set before the paint runnable or the rotate handler runs. onDestroy clears
        // it.
        application.editImageFragment = this;

        // Cleared before the orientation check so a stale value from the base class cannot skip
        // setup.
        restartPending = false;
        log.log(String.format(application.locale, "%s ActivityClose: tmrRefresh watchdog: registerReceiver ", TAG));
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Register ActivityClose broadcast messages
        IntentFilter filter = new IntentFilter();
        filter.addAction(application.closeAction);
        // Registered before the orientation early return below, so the unregister in onDestroy
        // always has a matching registration.
        mBroadcastManager.registerReceiver(closeReceiver, filter);

        log.log(String.format(application.locale, "%s LTA.metrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f", TAG, application.displayMetrics.density, application.displayMetrics.densityDpi, application.displayMetrics.widthPixels, application.displayMetrics.heightPixels, application.displayMetrics.scaledDensity));

        savedWidthPixels = application.prefs.getString("widthPixels", savedWidthPixels);
        // When setRequiredOrientation reports a pending restart, onCreate stops here before
        // setContentView. onStart and onResume then also return early without starting the timer.
        restartPending = application.setRequiredOrientation(TAG, activity);
        if (restartPending) return;
        restartPending = false;

        // Formatted with the application locale, the same way as the stored string, so the two
        // compare equal when the width is unchanged.
        String metrics_widthPixels = String.format(application.locale, "%d", application.displayMetrics.widthPixels);
        log.log(String.format(application.locale, "%s DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f", TAG, application.displayMetrics.density, application.displayMetrics.densityDpi, application.displayMetrics.widthPixels, application.displayMetrics.heightPixels, application.displayMetrics.scaledDensity));
        log.log(String.format(application.locale, "%s widthPixels=%s metrics_widthPixels=%s", TAG, savedWidthPixels, metrics_widthPixels));
        // The stored width is updated only when it differs; commit writes it synchronously before
        // layout continues.
        if (!savedWidthPixels.equals(metrics_widthPixels)) {
            log.log(String.format(application.locale, "%s widthPixels.equals(metrics_widthPixels) == false", TAG));
            savedWidthPixels = metrics_widthPixels;
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putString("widthPixels", savedWidthPixels);
            editor.commit();
        }

        Intent myIntent = getIntent(); // gets the previously created intent
        // Long.intValue keeps the low 32 bits, so a value such as 0xFF336699L becomes the ARGB int
        // 0xFF336699 used as the background colour.
        Long MyThemeColour = myIntent.getLongExtra("MyThemeColour", application.iconSet.defaultHue);
        String editMode = myIntent.getStringExtra("EditMode");
        if (editMode != null) {
            log.log(String.format(application.locale, "%s EditMode = %s", TAG, editMode));
            hasEditMode = true;
            // Only the exact strings "crop" and "paint" select a mode; both checks run, but one
            // string cannot match both.
            if (editMode.equals("crop")) {
                log.log(TAG + "IsEditModeCrop");
                isEditModeCrop = true;
            }
            if (editMode.equals("paint")) {
                log.log(TAG + "IsEditModePaint");
                isEditModePaint = true;
            }
        }

        // The layout must be inflated before any of the findViewById lookups that follow.
        setContentView(R.layout.activity_edit_image);
        editLayout = (LinearLayout) findViewById(R.id.llActivityEditImage);
        editView = editLayout;
        editLayout.setBackgroundColor(MyThemeColour.intValue());

        log.log(String.format(application.locale, "%s %s", TAG, "version 1.105 last modified 2018-05-11 15:54"));

        String EditTaskAction = myIntent.getStringExtra("EditTaskActionImage");
        // If the owning dialog on the application is null, endActivity only posts finish(), so the
        // rest of onCreate still runs. The later read of that dialog's bitmap then throws inside
        // the try block, and the image falls back to the cross bitmap.
        if (EditTaskAction != null) IsEditTaskActionImage = true;
        if (IsEditTaskActionImage) {
            log.log(TAG + "IsEditTaskActionImage");
            if ((application.taskDetailMenu == null)) {
                log.log(TAG + "IsEditTaskActionImage && (LTA.myDialog_TaskDetailMenu == null)");
                endActivity();
            }
        }
        String EditMessage = myIntent.getStringExtra("EditMessageImage");
        if (EditMessage != null) IsEditMessageImage = true;
        if (IsEditMessageImage) {
            log.log(TAG + "IsEditMessageImage");
            if ((application.newMessageDialog == null)) {
                log.log(TAG + "IsEditMessageImage && (LTA.myDialog_NewMessage == null)");
                endActivity();
            }
        }
        String EditMember = myIntent.getStringExtra("EditMemberImage");
        if (EditMember != null) IsEditMemberImage = true;
        if (IsEditMemberImage) {
            log.log(TAG + "IsEditMemberImage");
            if ((application.editMemberDialog == null)) {
                log.log(TAG + "IsEditMemberImage && (LTA.myDialog_EditMember == null)");
                endActivity();
            }
        }
        String EditGroupIcon = myIntent.getStringExtra("EditGroupIconImage");
        if (EditGroupIcon != null) IsEditGroupIconImage = true;
        if (IsEditGroupIconImage) {
            log.log(TAG + "IsEditGroupIconImage");
            // The group icon and group profile sources both depend on the same group dialog.
            if ((application.editGroupDialog == null)) {
                log.log(TAG + "IsEditGroupIconImage && (LTA.myDialog_EditGroup == null)");
                endActivity();
            }
        }
        String EditGroupProfile = myIntent.getStringExtra("EditGroupProfileImage");
        if (EditGroupProfile != null) IsEditGroupProfileImage = true;
        if (IsEditGroupProfileImage) {
            log.log(TAG + "IsEditGroupProfileImage");
            if ((application.editGroupDialog == null)) {
                log.log(TAG + "IsEditGroupProfileImage && (LTA.myDialog_EditGroup == null)");
                endActivity();
            }
        }
        String EditTaskInfo = myIntent.getStringExtra("EditTaskInfoImage");
        if (EditTaskInfo != null) IsEditTaskInfoImage = true;
        if (IsEditTaskInfoImage) {
            log.log(TAG + "IsEditTaskInfoImage");
            if ((application.editTaskDialog == null)) {
                log.log(TAG + "IsEditTaskInfoImage && (LTA.myDialog_EditTask == null)");
                endActivity();
            }
        }
        // Back leaves without passing any result to a dialog.
        backText = (TextView) findViewById(R.id.txtBack);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".txtBack.onClick: ";
                log.log(TAG);
                endActivity();
            }
        });

        cropLayout = (RelativeLayout) findViewById(R.id.rlEditImageCrop);
        paintLayout = (RelativeLayout) findViewById(R.id.rlEditImagePaint);
        panLayout = (RelativeLayout) findViewById(R.id.rlEditImagePan);
        pinchText = (TextView) findViewById(R.id.txtEditImagePinch);
        zoomLevelText = (TextView) findViewById(R.id.txtZoomLevel);
        // The zoom-level and coordinate readouts are hidden here and never shown again by this
        // class.
        zoomLevelText.setVisibility(View.GONE);
        xyText = (TextView) findViewById(R.id.txtXY);
        xyText.setVisibility(View.GONE);
        LinearLayout llEditImage = (LinearLayout) findViewById(R.id.llEditImage);
        menuLayout = (LinearLayout) findViewById(R.id.llEditImageMenu);
        application.applyTheme(this);

        // A wide screen stacks the menu vertically beside the image; a tall screen lays it out
        // horizontally.
        if (application.isWiderThanTall()) {
            menuLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        cropImage = (ImageView) findViewById(R.id.imgEditCropImage);
        cropPaintImage = (ImageView) findViewById(R.id.imgEditCropPaint);
        paintImage = (ImageView) findViewById(R.id.imgEditPaintImage);
        paintExistingImage = (ImageView) findViewById(R.id.imgEditPaintExistingPaint);
        // Exactly one of the two editing surfaces is visible, and activeImage points at that
        // surface's image view so the decoded bitmap lands there.
        if (isEditModePaint) {
            cropLayout.setVisibility(View.GONE);
            paintLayout.setVisibility(View.VISIBLE);
            panLayout.setVisibility(View.GONE);
            pinchText.setVisibility(View.GONE);
            cropImage.setVisibility(View.GONE);
            cropPaintImage.setVisibility(View.GONE);
            paintImage.setVisibility(View.VISIBLE);
            paintExistingImage.setVisibility(View.VISIBLE);
            activeImage = paintImage;
        } else {
            cropLayout.setVisibility(View.VISIBLE);
            paintLayout.setVisibility(View.GONE);
            panLayout.setVisibility(View.VISIBLE);
            pinchText.setVisibility(View.VISIBLE);
            paintImage.setVisibility(View.GONE);
            paintExistingImage.setVisibility(View.GONE);
            cropImage.setVisibility(View.VISIBLE);
            cropPaintImage.setVisibility(View.VISIBLE);
            activeImage = cropImage;
        }

        // Filled by the source-loading block below; paintBitmap stays null for sources that have
        // no paint layer.
        Bitmap decodedImage = null;
        Bitmap paintBitmap = null;

        // This is the detector we use to scale the view based on pinch zoom.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        // Instantiate the gesture detectors. The
        // first parameter is the context object.
        panDetector = new GestureDetector(this, new PanListener());

        headerText = (TextView) findViewById(R.id.txtheader);
        // The header shows the edit text with a crop or paint icon when a mode is given, and the
        // view text with a view icon otherwise.
        if (hasEditMode) {
            headerText.setText(resources.getString(R.string.btn_edit));
            if (isEditModeCrop) {
                application.setLeftDrawable(headerText, application.iconSet.cropIcon);
            }
            if (isEditModePaint) {
                application.setLeftDrawable(headerText, application.iconSet.paintIcon);
            }
        } else {
            headerText.setText(resources.getString(R.string.group_menu_view));
            application.setLeftDrawable(headerText, application.iconSet.viewIcon);
        }

        // Rotates both layers by 90 degrees clockwise. In paint mode it then rebuilds the
        // PaintView at the new fitted size, which discards any path not yet saved. In crop mode it
        // resets the zoom and hides the old crop preview.
        rotateText = (TextView) findViewById(R.id.txtRotateSrc);
        rotateText.setVisibility(View.VISIBLE);
        rotateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".txtRotateSrc.onClick: ";
                if (isEditModePaint) {
                    rotateBitmap(paintImage, 90);
                    rotateBitmap(paintExistingImage, 90);
                    log.log(String.format(application.locale, "%s DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f", TAG, application.displayMetrics.density, application.displayMetrics.densityDpi, application.displayMetrics.widthPixels, application.displayMetrics.heightPixels, application.displayMetrics.scaledDensity));
                    // These are the laid-out view sizes; the bitmap sizes are read separately just
                    // below.
                    float img_width = paintImage.getWidth();
                    float img_height = paintImage.getHeight();
                    log.log(String.format(application.locale, "%s imgEditPaintImage getWidth: %.2f, getHeight: %.2f", TAG, img_width, img_height));
                    Bitmap bm = ((BitmapDrawable) paintImage.getDrawable()).getBitmap();
                    imageWidth = bm.getWidth();
                    imageHeight = bm.getHeight();
                    // Fit to screen width first, then cap to the view height. For a 1000x750
                    // bitmap hwratio is 0.75, so a 1080-px width gives 810 px height. If the view
                    // is only 700 px tall, height becomes 700 and width 700/0.75 = 933.
                    float hwratio = imageHeight / imageWidth;
                    log.log(String.format(application.locale, "%s bm getWidth: %.2f, getHeight: %.2f, hwratio: %.2f", TAG, imageWidth, imageHeight, hwratio));
                    float vbm_width = application.displayMetrics.widthPixels;
                    float vbm_height = vbm_width * hwratio;
                    log.log(String.format(application.locale, "%s fit to width bm vbm_width: %.2f, vbm_height: %.2f", TAG, vbm_width, vbm_height));
                    if (vbm_height > img_height) {
                        vbm_height = img_height;
                        vbm_width = vbm_height / hwratio;
                        log.log(String.format(application.locale, "%s fit to img_height bm vbm_width: %.2f, vbm_height: %.2f", TAG, vbm_width, vbm_height));
                    }
                    paintView = new PaintView(application.editImageFragment, null);
                    // A translucent overlay colour is used when there is no existing paint layer,
                    // and a transparent background when there is one. Either colour is drawn into
                    // the saved paint bitmap by savePaint.
                    if (((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap() == null) {
                        paintView.setBackgroundColor(application.iconSet.blackOverlay22Color);
                    } else {
                        paintView.setBackgroundColor(application.iconSet.transparentColor);
                    }
                    // Stroke width becomes one sixty-fourth of the shorter fitted side.
                    paintView.setStrokeWidth((int) vbm_width, (int) vbm_height);
                    // The old PaintView is removed so only one overlay receives touches and is
                    // drawn by savePaint.
                    paintCanvas.removeAllViews();
                    paintCanvas.addView(paintView, (int) vbm_width, (int) vbm_height);
                } else {
                    rotateBitmap(cropImage, 90);
                    rotateBitmap(cropPaintImage, 90);
                    scaleToMin(cropImage);
                    scaleToMin(cropPaintImage);
                    // A rotation invalidates any earlier crop preview, so the preview and done
                    // button are hidden and the crop button comes back in crop mode.
                    doneText.setVisibility(View.GONE);
                    cropDestImage.setVisibility(View.GONE);
                    cropDestPaint.setVisibility(View.GONE);
                    cropText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Hidden in paint mode. Expand and collapse run the same reset and only swap which of the
        // two buttons is visible.
        expandText = (TextView) findViewById(R.id.txtExpand);
        expandText.setVisibility(isEditModePaint ? View.GONE : View.VISIBLE);
        expandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".txtExpand.onClick: ";
                // Rotating by 0 degrees still replaces each drawable with a copy made through
                // Bitmap.createBitmap. scaleToMin and the ScaleToMinImageRunnable posts are both
                // queued on editView for each layer.
                rotateBitmap(cropImage, 0);
                rotateBitmap(cropPaintImage, 0);
                scaleToMin(cropImage);
                scaleToMin(cropPaintImage);
                editView.post(new ScaleToMinImageRunnable(LevActivityFrag_EditImage.this, cropImage));
                editView.post(new ScaleToMinImageRunnable(LevActivityFrag_EditImage.this, cropPaintImage));
                doneText.setVisibility(View.GONE);
                cropDestImage.setVisibility(View.GONE);
                cropDestPaint.setVisibility(View.GONE);
                cropText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
                collapseText.setVisibility(View.VISIBLE);
                expandText.setVisibility(View.GONE);
            }
        });
        collapseText = (TextView) findViewById(R.id.txtCollapse);
        collapseText.setVisibility(View.GONE);
        collapseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".txtCollapse.onClick: ";
                rotateBitmap(cropImage, 0);
                rotateBitmap(cropPaintImage, 0);
                scaleToMin(cropImage);
                scaleToMin(cropPaintImage);
                doneText.setVisibility(View.GONE);
                cropDestImage.setVisibility(View.GONE);
                cropDestPaint.setVisibility(View.GONE);
                cropText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
                expandText.setVisibility(View.VISIBLE);
                collapseText.setVisibility(View.GONE);
            }
        });
        paintText = (TextView) findViewById(R.id.txtEditImagePaint);
        paintText.setVisibility(View.GONE);
        cropText = (TextView) findViewById(R.id.txtEditImageCrop);
        // The crop button appears only in crop mode and hides itself once a preview exists.
        cropText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
        // Crops both layers with the same shared scale and pan, so the image and its paint overlay
        // stay aligned in the preview. Group icon and member sources are wrapped by
        // drawableFromBitmap; the others are set directly.
        cropText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".txtEditImageCrop.onClick: ";
                cropDestImage.setVisibility(View.VISIBLE);
                cropDestPaint.setVisibility(View.VISIBLE);
                if (IsEditGroupIconImage || IsEditMemberImage) {
                    cropDestImage.setImageDrawable(application.iconSet.drawableFromBitmap(cropFromPanZoom(cropImage)));
                    cropDestPaint.setImageDrawable(application.iconSet.drawableFromBitmap(cropFromPanZoom(cropPaintImage)));
                } else {
                    cropDestImage.setImageBitmap(cropFromPanZoom(cropImage));
                    cropDestPaint.setImageBitmap(cropFromPanZoom(cropPaintImage));
                }
                doneText.setVisibility(View.VISIBLE);
                cropText.setVisibility(View.GONE);
            }
        });
        doneText = (TextView) findViewById(R.id.txtEditImageDone);
        // Initially shown only in paint mode. In crop mode it appears after a crop preview, and
        // PaintView also shows it on the first touch.
        doneText.setVisibility(isEditModePaint ? View.VISIBLE : View.GONE);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".txtEditImageDone.onClick: ";
                // In paint mode the current path is merged into paintExistingImage first, so the
                // bitmap read from it below includes the new strokes.
                if (isEditModePaint) {
                    paintCanvas.setDrawingCacheEnabled(true);
                    paintView.savePaint(paintCanvas);
                }
                // Each target gets two calls at 0 degrees: the image with false, then the paint
                // layer with true. In crop mode both layers are re-cropped from the current pan
                // and zoom rather than taken from the preview. With no dialog flag set, done only
                // saves the paint and the activity stays open.
                if (IsEditTaskActionImage) {
                    if (isEditModePaint) {
                        application.taskDetailMenu.bitmapRotate(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        application.taskDetailMenu.bitmapRotate(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    } else {
                        application.taskDetailMenu.bitmapRotate(cropFromPanZoom(cropImage), 0, false);
                        application.taskDetailMenu.bitmapRotate(cropFromPanZoom(cropPaintImage), 0, true);
                    }
                    log.log(TAG);
                    endActivity();
                }
                if (IsEditMessageImage) {
                    if (isEditModePaint) {
                        application.newMessageDialog.rotateBitmap(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        application.newMessageDialog.rotateBitmap(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    } else {
                        application.newMessageDialog.rotateBitmap(cropFromPanZoom(cropImage), 0, false);
                        application.newMessageDialog.rotateBitmap(cropFromPanZoom(cropPaintImage), 0, true);
                    }
                    log.log(TAG);
                    endActivity();
                }
                if (IsEditMemberImage) {
                    if (isEditModePaint) {
                        application.editMemberDialog.rotateBitmap(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        application.editMemberDialog.rotateBitmap(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    } else {
                        application.editMemberDialog.rotateBitmap(cropFromPanZoom(cropImage), 0, false);
                        application.editMemberDialog.rotateBitmap(cropFromPanZoom(cropPaintImage), 0, true);
                    }
                    log.log(TAG);
                    endActivity();
                }
                if (IsEditGroupIconImage) {
                    if (isEditModePaint) {
                        application.editGroupDialog.rotateGroupIcon(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        application.editGroupDialog.rotateGroupIcon(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    } else {
                        application.editGroupDialog.rotateGroupIcon(cropFromPanZoom(cropImage), 0, false);
                        application.editGroupDialog.rotateGroupIcon(cropFromPanZoom(cropPaintImage), 0, true);
                    }
                    log.log(TAG);
                    endActivity();
                }
                if (IsEditGroupProfileImage) {
                    if (isEditModePaint) {
                        application.editGroupDialog.rotateGroupProfile(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        application.editGroupDialog.rotateGroupProfile(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    } else {
                        application.editGroupDialog.rotateGroupProfile(cropFromPanZoom(cropImage), 0, false);
                        application.editGroupDialog.rotateGroupProfile(cropFromPanZoom(cropPaintImage), 0, true);
                    }
                    log.log(TAG);
                    endActivity();
                }
                if (IsEditTaskInfoImage) {
                    if (isEditModePaint) {
                        application.editTaskDialog.rotateTaskInfoImage(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        application.editTaskDialog.rotateTaskInfoImage(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    } else {
                        application.editTaskDialog.rotateTaskInfoImage(cropFromPanZoom(cropImage), 0, false);
                        application.editTaskDialog.rotateTaskInfoImage(cropFromPanZoom(cropPaintImage), 0, true);
                    }
                    log.log(TAG);
                    endActivity();
                }
            }
        });

        // The crop-shape label is shown only in crop mode.
        cropShapeText = (TextView) findViewById(R.id.txtEditCropShape);
        cropShapeText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
        cropDestImage = (ImageView) findViewById(R.id.imgEditCropDestImage);
        cropDestPaint = (ImageView) findViewById(R.id.imgEditCropDestPaint);
        paintDestImage = (ImageView) findViewById(R.id.imgEditPaintDestImage);
        paintDestPaint = (ImageView) findViewById(R.id.imgEditPaintDestPaint);
        // The crop previews stay hidden until the crop button is pressed. The paint destination
        // views are hidden here and not used again by this class.
        cropDestImage.setVisibility(View.GONE);
        cropDestPaint.setVisibility(View.GONE);
        paintDestImage.setVisibility(View.GONE);
        paintDestPaint.setVisibility(View.GONE);
        cropDestImage.setImageDrawable(application.iconSet.drawableFromResource(R.drawable.blank32));
        cropDestPaint.setImageDrawable(application.iconSet.drawableFromResource(R.drawable.blank32));
        // Tapping the preview re-crops from the current pan and zoom, and always wraps the result
        // through drawableFromBitmap whatever the target.
        cropDestImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = "LevActivityFrag_EditImage" + ".imgEditCropDestImage.setOnClickListener.onClick: ";
                cropDestImage.setImageDrawable(application.iconSet.drawableFromBitmap(cropFromPanZoom(cropImage)));
                cropDestPaint.setImageDrawable(application.iconSet.drawableFromBitmap(cropFromPanZoom(cropPaintImage)));
            }
        });

        paintCanvas = (LinearLayout) findViewById(R.id.llPaintCanvas);
        clearText = (TextView) findViewById(R.id.txtPaintClear);
        saveButton = (Button) findViewById(R.id.btnPaintSave);

        // The source is read in a try block, so any exception is logged and whatever was loaded so
        // far is kept. A null image then falls back to the cross bitmap below.
        try {
            if (IsEditTaskActionImage) {
                decodedImage = application.taskDetailMenu.photoBitmap;
                paintBitmap = application.taskDetailMenu.paintBitmap;
                log.log(String.format(application.locale, "%s IsEditTaskActionImage bmi is %s", TAG, (decodedImage == null ? "NULL" : "NOT NULL")));
                log.log(String.format(application.locale, "%s IsEditTaskActionImage bmp is %s", TAG, (paintBitmap == null ? "NULL" : "NOT NULL")));
            } else if (IsEditMessageImage) {
                decodedImage = application.newMessageDialog.photoBitmap;
                paintBitmap = application.newMessageDialog.paintBitmap;
                log.log(String.format(application.locale, "%s IsEditMessageImage bmi is %s", TAG, (decodedImage == null ? "NULL" : "NOT NULL")));
                log.log(String.format(application.locale, "%s IsEditMessageImage bmp is %s", TAG, (paintBitmap == null ? "NULL" : "NOT NULL")));
            } else if (IsEditMemberImage) {
                // Member and group icon sources have no paint layer, so paintBitmap stays null and
                // the paint surfaces show nothing.
                decodedImage = application.editMemberDialog.memberBitmap;
                log.log(String.format(application.locale, "%s IsEditMemberImage bmi is %s", TAG, (decodedImage == null ? "NULL" : "NOT NULL")));
                log.log(String.format(application.locale, "%s IsEditMemberImage bmp is %s", TAG, "NULL"));
            } else if (IsEditGroupIconImage) {
                decodedImage = application.editGroupDialog.iconBitmap;
                log.log(String.format(application.locale, "%s IsEditGroupIconImage bmi is %s", TAG, (decodedImage == null ? "NULL" : "NOT NULL")));
                log.log(String.format(application.locale, "%s IsEditGroupIconImage bmp is %s", TAG, "NULL"));
            } else if (IsEditGroupProfileImage) {
                decodedImage = application.editGroupDialog.profileBitmap;
                paintBitmap = application.editGroupDialog.profilePaint;
                log.log(String.format(application.locale, "%s IsEditGroupProfileImage bmi is %s", TAG, (decodedImage == null ? "NULL" : "NOT NULL")));
                log.log(String.format(application.locale, "%s IsEditGroupProfileImage bmp is %s", TAG, (paintBitmap == null ? "NULL" : "NOT NULL")));
            } else if (IsEditTaskInfoImage) {
                decodedImage = application.editTaskDialog.imageBitmap;
                paintBitmap = application.editTaskDialog.paintBitmap;
                log.log(String.format(application.locale, "%s IsEditTaskInfoImage bmi is %s", TAG, (decodedImage == null ? "NULL" : "NOT NULL")));
                log.log(String.format(application.locale, "%s IsEditTaskInfoImage bmp is %s", TAG, (paintBitmap == null ? "NULL" : "NOT NULL")));
            } else {
                // With no dialog flag set, the DrawableName extra is resolved as a drawable in the
                // application package. getIdentifier returns 0 when no such resource exists.
                int identifier = 0;
                String DrawableName = myIntent.getStringExtra("DrawableName");
                if (DrawableName == null) {
                    log.log(TAG + "DrawableName is null");
                } else {
                    log.log(String.format(application.locale, "%s DrawableName.length() = %d", TAG, DrawableName.length()));
                    if (DrawableName.length() > 0) {
                        identifier = resources.getIdentifier(DrawableName, "drawable", application.packageName);
                        if (identifier > 0) {
                            decodedImage = BitmapFactory.decodeResource(resources, identifier);
                        }
                    }
                }
                // The file path is tried only when no name was given or the name did not resolve.
                // A resolved name whose decode returns null does not fall through to the file.
                if ((DrawableName == null) || (identifier <= 0)) {
                    String ImageFileName = myIntent.getStringExtra("ImageFileName");
                    if (ImageFileName == null) {
                        log.log(TAG + "ImageFileName is null");
                    } else {
                        log.log(String.format(application.locale, "%s ImageFileName.length() = %d", TAG, ImageFileName.length()));
                        if (ImageFileName.length() > 0) {
                            int minreqw = 0;
                            int minreqh = 0;
                            // The requested decode size is 1352 px per side when connected and 372
                            // px when offline.
                            if (application.isConnected) {
                                minreqw = 1352;
                                minreqh = 1352;
                            } else {
                                minreqw = 372;
                                minreqh = 372;
                            }
                            decodedImage = application.iconSet.decodeSampledBitmapFromFile(ImageFileName, minreqw, minreqh, true);
                        }
                    }
                    // fall back to the Base64 image and paint strings only when no image file was given
                    if ((ImageFileName == null) || (ImageFileName.length() <= 0)) {
                        // The Base64 image comes from iconSet.tempLabel and the paint from
                        // iconSet.tempTag, with null treated as empty. The image decode passes
                        // blankBitmap as its last argument, while the paint decode passes null.
                        String ImageString64 = application.iconSet.tempLabel;
                        ImageString64 = (ImageString64 == null) ? "" : ImageString64;
                        log.log(String.format(application.locale, "%s ImageString64.length() = %d", TAG, ImageString64.length()));
                        if (ImageString64.length() > 0) {
                            int minreqw = 0;
                            int minreqh = 0;
                            if (application.isConnected) {
                                minreqw = 1352;
                                minreqh = 1352;
                            } else {
                                minreqw = 372;
                                minreqh = 372;
                            }
                            log.log(String.format(application.locale, "%s ImageString64 minreqw = %d, minreqh = %d", TAG, minreqw, minreqh));
                            decodedImage = application.iconSet.bitmapFromString(ImageString64, minreqw, minreqh, application.iconSet.blankBitmap);
                            log.log(String.format(application.locale, "%s ImageString64 bmi.getWidth() = %d, bmi.getHeight() = %d, bmi.getByteCount() = %d", TAG, decodedImage.getWidth(), decodedImage.getHeight(), decodedImage.getByteCount()));
                        }
                        String PaintString64 = application.iconSet.tempTag;
                        PaintString64 = (PaintString64 == null) ? "" : PaintString64;
                        log.log(String.format(application.locale, "%s PaintString64.length() = %d", TAG, PaintString64.length()));
                        if (PaintString64.length() > 0) {
                            int minreqw = 0;
                            int minreqh = 0;
                            if (application.isConnected) {
                                minreqw = 1352;
                                minreqh = 1352;
                            } else {
                                minreqw = 372;
                                minreqh = 372;
                            }
                            log.log(String.format(application.locale, "%s PaintString64 minreqw = %d, minreqh = %d", TAG, minreqw, minreqh));
                            Bitmap bmp = application.iconSet.bitmapFromString(PaintString64, minreqw, minreqh, null);
                            paintBitmap = bmp;
                            // The paint decode may yield null, so its size is logged only when a
                            // bitmap exists.
                            if (bmp != null) {
                                log.log(String.format(application.locale, "%s PaintString64 bmp.getWidth() = %d, bmp.getHeight() = %d, bmp.getByteCount() = %d", TAG, bmp.getWidth(), bmp.getHeight(), bmp.getByteCount()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            application.logException(TAG, e, null);
        }
        // After this the image is never null, so the size reads below do not need a check.
        if (decodedImage == null) {
            decodedImage = application.iconSet.crossBitmap;
        }
        activeImage.setImageBitmap(decodedImage);
        // These hold the bitmap size until scaleToMin overwrites them in crop and view mode.
        imageWidth = decodedImage.getWidth();
        imageHeight = decodedImage.getHeight();
        bitmapDensity = decodedImage.getDensity();

        if (isEditModePaint) {
            // The existing paint layer is shown over the image; it may be null, and the clear and
            // save handlers depend on that.
            paintExistingImage.setImageBitmap(paintBitmap);
            log.log(String.format(application.locale, "%s DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f", TAG, application.displayMetrics.density, application.displayMetrics.densityDpi, application.displayMetrics.widthPixels, application.displayMetrics.heightPixels, application.displayMetrics.scaledDensity));
            log.log(String.format(application.locale, "%s widthPixels=%s metrics_widthPixels=%s", TAG, savedWidthPixels, metrics_widthPixels));
            // Posted so paintImage has been laid out and getWidth and getHeight return real sizes
            // instead of 0.
            editView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        float img_width = paintImage.getWidth();
                        float img_height = paintImage.getHeight();
                        log.log(String.format(application.locale, "%s imgEditImagePaint getWidth: %.2f, getHeight: %.2f", TAG, img_width, img_height));
                        // This uses the same fit as the rotate handler. For a 750x1000 bitmap
                        // hwratio is 1.333, so a 1080-px width gives 1440 px height. If the view
                        // is 1200 px tall, height becomes 1200 and width 900.
                        float hwratio = imageHeight / imageWidth;
                        log.log(String.format(application.locale, "%s bm_width: %.2f, bm_height: %.2f, hwratio: %.2f, bm_density: %d", TAG, imageWidth, imageHeight, hwratio, bitmapDensity));
                        float vbm_width = application.displayMetrics.widthPixels;
                        float vbm_height = vbm_width * hwratio;
                        log.log(String.format(application.locale, "%s fit to width bm vbm_width: %.2f, vbm_height: %.2f", TAG, vbm_width, vbm_height));
                        if (vbm_height > img_height) {
                            vbm_height = img_height;
                            vbm_width = vbm_height / hwratio;
                            log.log(String.format(application.locale, "%s fit to img_height bm vbm_width: %.2f, vbm_height: %.2f", TAG, vbm_width, vbm_height));
                        }
                        // The overlay is sized to the fitted image area, so savePaint's canvas
                        // size matches the area where strokes were drawn.
                        paintView = new PaintView(application.editImageFragment, null);
                        if (((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap() == null) {
                            paintView.setBackgroundColor(application.iconSet.blackOverlay22Color);
                        } else {
                            paintView.setBackgroundColor(application.iconSet.transparentColor);
                        }
                        paintView.setStrokeWidth((int) vbm_width, (int) vbm_height);
                        paintCanvas.removeAllViews();
                        paintCanvas.addView(paintView, (int) vbm_width, (int) vbm_height);
                    } catch (Exception e) {
                        String errorMsg = TAG + "IsEditModePaint: ";
                        application.logException(errorMsg, e, null);
                    }
                }
            });

            // A first tap clears the unsaved path. A tap when the path is already empty removes
            // the existing paint bitmap, so two taps wipe both.
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String TAG = "LevActivityFrag_EditImage" + ".btnPaintClear.onClick: ";
                    if (paintView.isPaintEmpty()) {
                        log.log(TAG + "PaintView already clear, clearing imgEditPaintExistingPaint");
                        paintExistingImage.setImageBitmap(null);
                    } else {
                        log.log(TAG + "clearing PaintView");
                        // Resetting the path empties it, and invalidate redraws the view without
                        // the strokes.
                        paintView.path.reset();
                        paintView.invalidate();
                    }
                    log.log(String.format(application.locale, "%s mPaintView.isEmpty() = %s", TAG, paintView.isPaintEmpty() ? "TRUE" : "FALSE"));
                    log.log(String.format(application.locale, "%s DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f", TAG, application.displayMetrics.density, application.displayMetrics.densityDpi, application.displayMetrics.widthPixels, application.displayMetrics.heightPixels, application.displayMetrics.scaledDensity));
                    float img_width = paintImage.getWidth();
                    float img_height = paintImage.getHeight();
                    log.log(String.format(application.locale, "%s imgEditImagePaint getWidth(): %.2f, getHeight(): %.2f", TAG, img_width, img_height));
                }
            });

            // Merges the current strokes into paintExistingImage without leaving, so done later
            // passes the saved layer.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String TAG = "LevActivityFrag_EditImage" + ".btnPaintSave.onClick: ";
                    log.log(TAG + "PaintView Saved OK");
                    paintCanvas.setDrawingCacheEnabled(true);
                    paintView.savePaint(paintCanvas);
                }
            });
            // The paint controls and the done button are visible from the start in paint mode.
            paintCanvas.setVisibility(View.VISIBLE);
            clearText.setVisibility(View.VISIBLE);
            doneText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            // In crop and view mode the paint layer sits on cropPaintImage above the image. Both
            // layers are scaled to the minimum fit once laid out.
            cropPaintImage.setImageBitmap(paintBitmap);
            paintCanvas.setVisibility(View.GONE);
            clearText.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            scaleToMin(cropImage);
            scaleToMin(cropPaintImage);
        }
    }

    /**
     * Posted to editView so the view sizes are known. It sets minScale to the bitmap's long side
     * divided by its short side, applies that scale from a top-left pivot, and resets the pan to
     * (0,0) through setPanOffset. Called once per layer, it leaves the shared fields from
     * whichever call runs last. A layer with no bitmap returns early and leaves the other layer's
     * values in place.
     */
    public void scaleToMin(final ImageView activeImage) {
        final String TAG = "LevActivityFrag_EditImage" + ".scaleToMIN.run: ";
        editView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    float hwratio;
                    Bitmap bm = ((BitmapDrawable) (activeImage.getDrawable())).getBitmap();
                    // A null or recycled bitmap leaves the scale, sizes and translation unchanged.
                    // A drawable that is null or not a BitmapDrawable throws, and the exception is
                    // logged below.
                    if ((bm == null) || (bm.isRecycled())) return;
                    float bm_width = bm.getWidth();
                    float bm_height = bm.getHeight();
                    // For a 1600x1200 bitmap in a 1080x810 view, minScale is 1.333, imageWidth is
                    // 1080 and imageHeight is 810/1.333/1.333, about 455.6.
                    if (bm_width >= bm_height) {
                        hwratio = bm_width / bm_height;
                        minScale = hwratio;
                        imageWidth = activeImage.getWidth(); // use current width
                        imageHeight = activeImage.getHeight() / minScale / minScale; // use fit height
                    } else {
                        hwratio = bm_height / bm_width;
                        minScale = hwratio;
                        imageWidth = activeImage.getWidth() / minScale / minScale; // use fit width
                        imageHeight = activeImage.getHeight(); // use current height
                    }
                    scale = minScale;
                    // A top-left pivot makes the scaled image grow right and down, so translation
                    // alone decides which part is visible. setPanOffset and cropFromPanZoom both
                    // assume this.
                    activeImage.setPivotX(0f);
                    activeImage.setPivotY(0f);
                    activeImage.setScaleX(scale);
                    activeImage.setScaleY(scale);
                    setPanOffset(TAG, 0f, 0f, activeImage);
                } catch (Exception e) {
                    application.logException(TAG, e, null);
                }
            }
        });
    }


    /**
     * Replaces the view's bitmap with a rotated, filtered copy. A 90-degree turn swaps width and
     * height. A null or recycled bitmap leaves the view as it was, and exceptions are logged.
     */
    public void rotateBitmap(ImageView img, int degrees) {
        String TAG = String.format(application.locale, "%s.bitmapSrcRotate: ", "LevActivityFrag_EditImage");
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap bm = ((BitmapDrawable) img.getDrawable()).getBitmap();
            if ((bm != null) && !bm.isRecycled()) img.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
        } catch (Exception e) {
            application.logException(TAG, e, null);
        }
    }

    /**
     * Returns a square cut of the view's bitmap that matches the current zoom and pan. zoomRatio
     * is scale/minScale, and the square side is the bitmap's short side divided by it.
     * img_imgScale converts screen translation into bitmap pixels. It returns null for a missing
     * or recycled bitmap, and the uncropped source if anything throws.
     */
    public Bitmap cropFromPanZoom(ImageView img) {
        String TAG = String.format(application.locale, "%s.bitmapCropFromPanZoom: ", "LevActivityFrag_EditImage");
        Bitmap newBitmap = null;
        Bitmap srcBitmap = null;
        try {
            srcBitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
            if ((srcBitmap != null) && !srcBitmap.isRecycled()) {
                float imgx = img.getTranslationX();
                float imgy = img.getTranslationY();
                int w_width = srcBitmap.getWidth();
                int w_height = srcBitmap.getHeight();
                float zoomRatio = scale / minScale;
                float src_size = 0;
                int sq_size = 0;
                int tw_size = 0;
                // Example: a 1200x1600 portrait bitmap in a 600-px-wide view at twice minScale.
                // zoomRatio is 2, the square side is 600 and img_imgScale is 2/(1200/600) = 1. A
                // translation of (-300,-500) then crops from (300,500). Equal sides take the else
                // branch.
                if (w_height > w_width) {
                    src_size = w_width;
                    sq_size = (int) (src_size / zoomRatio);
                    tw_size = img.getWidth();
                } else {
                    src_size = w_height;
                    sq_size = (int) (src_size / zoomRatio);
                    tw_size = img.getHeight();
                }
                float img_imgScale = zoomRatio / (src_size / tw_size);
                int offsetx = (int) ((0f - imgx) / img_imgScale);
                int offsety = (int) ((0f - imgy) / img_imgScale);
                // The offsets are clamped so the square stays inside the bitmap. A negative offset
                // becomes 0, and an overrun is pulled back to the far edge.
                if (offsetx < 0) offsetx = 0;
                if (offsety < 0) offsety = 0;
                if (offsetx + sq_size > w_width) offsetx = w_width - sq_size;
                if (offsety + sq_size > w_height) offsety = w_height - sq_size;
                newBitmap = Bitmap.createBitmap(srcBitmap, offsetx, offsety, sq_size, sq_size);
            }
        } catch (Exception e) {
            application.logException(TAG, e, null);
            newBitmap = srcBitmap;
        }
        return newBitmap;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String TAG = "LevActivityFrag_EditImage" + ".onConfigurationChanged: ";
        log.log(TAG);
        // The stored result tells onStart and onResume whether to skip starting the timer.
        restartPending = application.setRequiredOrientation(TAG, activity);
    }

    /**
     * Unless a restart is pending, it stamps the heartbeat, stops any earlier timer and starts a
     * new 59980 ms timer, so only one timer object is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        String TAG = "LevActivityFrag_EditImage" + ".onStart: ";
        log.log(TAG);
        log.log(String.format("%s ActivityAbortStart = %s", TAG, restartPending ? "TRUE" : "FALSE"));
        if (restartPending) return;

        TAG = "LevActivityFrag_EditImage" + ".Restart_tmrRefresh: ";
        application.eventQueue.lastTmrRefreshMs = log.nowUtcMillis();
        log.log(TAG + log.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
        if (refreshTimer != null) refreshTimer.stop();
        refreshTimer = null;
        refreshTimer = new RepeatTimer(new Handler(), refreshTick, 59980);
        refreshTimer.start();
    }

    /**
     * Stops the timer but keeps the object, so onResume can start it again. It clears the
     * application's current activity only if that still points here, leaving any other activity
     * registered there in place.
     */
    @Override
    public void onPause() {
        super.onPause();
        String TAG = "LevActivityFrag_EditImage" + ".onPause: ";
        log.log(TAG);

        // kill the timer
        stopRefreshTimer();

        if (application.currentActivity == this) {
            application.currentActivity = null;
            application.rootView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String TAG = "LevActivityFrag_EditImage" + ".onResume: ";
        log.log(TAG);

        // This activity registers itself as current before the main-activity check, so onPause or
        // onStop later clears the registration.
        application.currentActivity = this;
        application.rootView = editView;

        // If the main activity is gone the editor closes, because the dialogs that would receive
        // its results belong to that activity.
        if (application.mainActivity == null) {
            log.log(String.format(application.locale, "%s app has closed while we have been viewing the edit image activity", TAG));
            finish();
            return;
        }

        log.log(String.format("%s ActivityAbortStart = %s", TAG, restartPending ? "TRUE" : "FALSE"));
        if (restartPending) return;

        TAG = "LevActivityFrag_EditImage" + ".Start_tmrRefresh: ";
        // A timer kept by onPause is started again; if the timer is missing, a fresh one is built
        // the same way as in onStart.
        if (refreshTimer != null) {
            application.eventQueue.lastTmrRefreshMs = log.nowUtcMillis();
            log.log(TAG + log.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
            refreshTimer.start();
        } else {
            TAG = "LevActivityFrag_EditImage" + ".Reset_tmrRefresh: ";
            application.eventQueue.lastTmrRefreshMs = log.nowUtcMillis();
            log.log(TAG + log.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
            if (refreshTimer != null) refreshTimer.stop();
            refreshTimer = null;
            refreshTimer = new RepeatTimer(new Handler(), refreshTick, 59980);
            refreshTimer.start();
        }
    }

    /**
     * Unregisters the close receiver that onCreate registered, and drops the application's
     * reference to this activity so it is not reached after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        String TAG = "LevActivityFrag_EditImage" + ".onDestroy: ";
        log.log(TAG);

        log.log(String.format(application.locale, "%s ActivityClose: tmrRefresh watchdog: unregisterReceiver ", TAG));
        mBroadcastManager.unregisterReceiver(closeReceiver);

        application.editImageFragment = null;

        try {
            if (application.mainActivity == null) {
                log.log(String.format(application.locale, "%s app has closed while we have been viewing the edit image activity", TAG));
            }
        } catch (Exception e) {
            application.logException(TAG, e, null);
        } finally {
            editLayout = null;
            editView = null;
            application.editImageFragment = null;
        }
    }

    /**
     * Stops the timer and drops it, so the next onStart builds a new one. It also clears the
     * current-activity registration, as onPause does.
     */
    @Override
    public void onStop() {
        super.onStop();
        String TAG = "LevActivityFrag_EditImage" + ".onStop: ";
        log.log(TAG);
        // kill the timer
        stopRefreshTimer();
        refreshTimer = null;

        if (application.currentActivity == this) {
            application.currentActivity = null;
            application.rootView = null;
        }
    }

    /**
     * An inner view that reads the outer activity's application, logger, doneText,
     * paintExistingImage and image sizes. Touches add to one Path that onDraw paints in yellow,
     * and savePaint flattens the path onto the existing paint bitmap.
     */
    public class PaintView extends View {

        public Paint paint = new Paint();
        public Path path = new Path();
        public float lastX;
        public float lastY;
        public float strokeWidth;
        public float halfStrokeWidth;

        /**
         * Sets the stroke to one sixty-fourth of the shorter side; a 1080x1440 area gives 16.875
         * px. Half of that width pads each invalidate rectangle so stroke edges are redrawn.
         */
        public void setStrokeWidth(int vbm_width, int vbm_height) {
            String TAG = String.format(application.locale, "%s.setStrokeWidth: ", "LevActivityFrag_EditImage");
            try {
                if (vbm_width < vbm_height) strokeWidth = vbm_width / 64f;
                else strokeWidth = vbm_height / 64f;
                halfStrokeWidth = strokeWidth / 2;
                paint.setStrokeWidth(strokeWidth);
            } catch (Exception e) {
                application.logException(TAG, e, null);
            }
        }

        /**
         * Reused for every move event to track the area between the previous point and the new
         * points.
         */
        public final RectF dirtyRect = new RectF();

        /**
         * The attribute set is ignored. The first stroke width comes from the full display size,
         * and the callers replace it with setStrokeWidth at the fitted size.
         */
        public PaintView(Context context, AttributeSet attrs) {
            super(context, null);
            paint.setAntiAlias(true);
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            setStrokeWidth(application.displayMetrics.widthPixels, application.displayMetrics.heightPixels);
        }

        /**
         * True before any touch and after the clear handler resets the path.
         */
        public boolean isPaintEmpty() {
            return this.path.isEmpty();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The whole path is drawn on every frame; the invalidate bounds only limit which
            // pixels are refreshed.
            canvas.drawPath(path, paint);
        }

        /**
         * Draws the given container, normally paintCanvas, onto the paint bitmap on top of any
         * earlier paint. It resizes the result to the image size, stores a Base64 PNG string as
         * paintExistingImage's tag and shows the merged bitmap.
         */
        @SuppressLint("WrongThread")
        public void savePaint(View v) {
            String TAG = String.format(application.locale, "%s.PaintView.save: ", "LevActivityFrag_EditImage");
            log.log(String.format(application.locale, "%s mPaintView.isEmpty() = %s", TAG, paintView.isPaintEmpty() ? "TRUE" : "FALSE"));
            // With nothing painted, the tag is cleared only when there is also no existing bitmap;
            // otherwise the previous tag and bitmap are kept.
            if (path.isEmpty()) { // nothing was painted
                if (((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap() == null) {
                    paintExistingImage.setTag(null);
                }
                return;
            }
            int vbm_width = v.getWidth();
            int vbm_height = v.getHeight();
            log.log(String.format(application.locale, "%s llPaintCanvas is v vbm_width: %d, vbm_height: %d", TAG, vbm_width, vbm_height));
            log.log(String.format(application.locale, "%s bm_width: %.2f, bm_height: %.2f", TAG, imageWidth, imageHeight));
            int pbm_width = 0;
            int pbm_height = 0;
            // Without an existing bitmap, a blank ARGB_8888 bitmap of the container size is made.
            // With one, its own size is used.
            Bitmap paintBitmap = ((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap();
            if (paintBitmap == null) {
                // the existing image doesn't have a bitmap
                // allocate an empty view-sized PaintBitmap
                pbm_width = vbm_width;
                pbm_height = vbm_height;
                paintBitmap = Bitmap.createBitmap(pbm_width, pbm_height, Bitmap.Config.ARGB_8888);
                log.log(String.format(application.locale, "%s createBitmap paintBitmap vbm_width: %d, vbm_height: %d", TAG, vbm_width, vbm_height));
            } else {
                // the existing image does have a bitmap
                // re-use its dimensions
                pbm_width = paintBitmap.getWidth();
                pbm_height = paintBitmap.getHeight();
                log.log(String.format(application.locale, "%s using paintBitmap from imgEditPaintExistingPaint width: %d, height: %d", TAG, pbm_width, pbm_height));
            }
            // if existing image width is different from view
            if (vbm_width != pbm_width) {
                // resize so they will match
                log.log(String.format(application.locale, "%s resizing paintBitmap from pbm wxh: %d x %d to vbm wxh: %d x %d", TAG, pbm_width, pbm_height, vbm_width, vbm_height));
                paintBitmap = application.iconSet.resizedBitmap(paintBitmap, vbm_width, vbm_height);
            }
            // paint onto the view-sized PaintBitmap
            Canvas canvas = new Canvas(paintBitmap);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // This draws the container and its PaintView child, including the PaintView
                // background colour, over whatever the bitmap already holds.
                v.draw(canvas);

                // make sure the painted image is the same size as the destination
                if ((int) imageWidth != vbm_width) {
                    log.log(String.format(application.locale, "%s resizing paintBitmap from vbm wxh: %d x %d to bm wxh: %d x %d", TAG, vbm_width, vbm_height, (int) imageWidth, (int) imageHeight));
                    paintBitmap = application.iconSet.resizedBitmap(paintBitmap, (int) imageWidth, (int) imageHeight);
                }

                // PNG is lossless, so the quality value has no effect. When compression fails, the
                // tag and bitmap stay unchanged.
                if (paintBitmap.compress(Bitmap.CompressFormat.PNG, 98, bytes)) {
                    log.log(String.format("%s paintBitmap.compress OK.", TAG));
                    bytes.flush();
                    byte[] paint_bytes = bytes.toByteArray();
                    log.log(String.format("%s paint_bytes.length() = %d", TAG, paint_bytes.length));
                    String paintString64 = Base64Codec.encode(paint_bytes);
                    log.log(String.format("%s jv.PaintString64.length() = %d", TAG, paintString64.length()));
                    paintExistingImage.setTag(paintString64);
                    paintExistingImage.setImageBitmap(paintBitmap);
                } else {
                    log.log(String.format("%s paintBitmap.compress FAILED.", TAG));
                }
            } catch (Exception e) {
                String errorMsg = String.format(application.locale, "%s", TAG);
                application.logException(errorMsg, e, null);
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so the IOException is ignored.
                try {
                    bytes.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * DOWN starts a new subpath at the touch point and shows the done button. MOVE and UP add
         * every batched historical point, then the current point, and redraw only the touched
         * area. Returning false for other actions leaves those events unhandled by this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            String TAG = String.format(application.locale, "%s.PaintView.onTouchEvent: ", "LevActivityFrag_EditImage");
            boolean handled = false;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
                lastY = event.getY();
                path.moveTo(lastX, lastY);
                doneText.setVisibility(View.VISIBLE);
                handled = true;
            } else if (action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                float eventX = event.getX();
                float eventY = event.getY();
                // Start tracking the dirty region.
                dirtyRect.left = Math.min(this.lastX, eventX);
                dirtyRect.right = Math.max(this.lastX, eventX);
                dirtyRect.top = Math.min(this.lastY, eventY);
                dirtyRect.bottom = Math.max(this.lastY, eventY);
                // Repeat for the historical points.
                for (int i = 0, n = event.getHistorySize(); i < n; i++) {
                    float historicalX = event.getHistoricalX(i);
                    float historicalY = event.getHistoricalY(i);
                    // Start by expanding the dirty region.
                    if (historicalX < dirtyRect.left)
                        dirtyRect.left = historicalX;
                    else if (historicalX > dirtyRect.right)
                        dirtyRect.right = historicalX;
                    if (historicalY < dirtyRect.top)
                        dirtyRect.top = historicalY;
                    else if (historicalY > dirtyRect.bottom)
                        dirtyRect.bottom = historicalY;
                    // Add each of the recorded points to the movement path.
                    path.lineTo(historicalX, historicalY);
                }
                // draw final event
                lastX = eventX;
                lastY = eventY;
                path.lineTo(lastX, lastY);
                // Extend the dirty rectangle to accommodate the stroke width.
                invalidate(
                        (int) (dirtyRect.left - halfStrokeWidth),
                        (int) (dirtyRect.top - halfStrokeWidth),
                        (int) (dirtyRect.right + halfStrokeWidth),
                        (int) (dirtyRect.bottom + halfStrokeWidth));
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Zooms both crop layers together and keeps their pan within limits. It does nothing in paint
     * mode.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            String TAG = "LevActivityFrag_EditImage" + ".ScaleListener.onScale: ";
            if (isEditModePaint) return true;
            float scaleFactor = detector.getScaleFactor();
            float previousScale = scale;
            scale *= scaleFactor;
            // The new scale is clamped between minScale and maxScale; an unchanged result skips
            // all view updates.
            scale = Math.max(minScale, Math.min(scale, maxScale));
            if (previousScale != scale) {
                // Shifts the translation by the offset of the view centre times the growth, so the
                // zoom stays around the middle. Example: width 1000 and translation -200 give an
                // offset of 700, and a factor of 1.1 moves the translation to -270.
                float offsetx = cropImage.getWidth() / 2f - cropImage.getTranslationX();
                float offsety = cropImage.getHeight() / 2f - cropImage.getTranslationY();
                cropImage.setScaleX(scale);
                cropImage.setScaleY(scale);
                cropPaintImage.setScaleX(scale);
                cropPaintImage.setScaleY(scale);
                float panx = cropImage.getTranslationX();
                float pany = cropImage.getTranslationY();
                panx -= (offsetx * (scaleFactor - 1f));
                pany -= (offsety * (scaleFactor - 1f));
                setPanOffset(TAG, panx, pany, cropImage);
                setPanOffset(TAG, panx, pany, cropPaintImage);
                // hide the crop preview after zooming
                pinchText.setVisibility(View.INVISIBLE);
                doneText.setVisibility(View.GONE);
                cropDestImage.setVisibility(View.GONE);
                cropDestPaint.setVisibility(View.GONE);
                cropText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
            }
            return true;
        }
    }

    /**
     * Drags both crop layers by the scroll distance. The distance is the previous point minus the
     * current one, so subtracting it moves the image with the finger. It does nothing in paint
     * mode.
     */
    public class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            String TAG = "LevActivityFrag_EditImage" + ".PanGestureListener.onScroll: ";
            if (isEditModePaint) return true;
            float panx = cropImage.getTranslationX();
            float pany = cropImage.getTranslationY();
            panx -= distanceX;
            pany -= distanceY;
            setPanOffset(TAG, panx, pany, cropImage);
            setPanOffset(TAG, panx, pany, cropPaintImage);
            // hide the crop preview after panning
            panLayout.setVisibility(View.GONE);
            doneText.setVisibility(View.GONE);
            cropDestImage.setVisibility(View.GONE);
            cropDestPaint.setVisibility(View.GONE);
            cropText.setVisibility(isEditModeCrop ? View.VISIBLE : View.GONE);
            return true;
        }
    }

    /**
     * Clamps a requested translation to lie between a lower bound and 0, then applies it to the
     * given view. With the top-left pivot, 0 keeps the image edge at the view edge, and the lower
     * bound depends on scale and the fit sizes from scaleToMin. The TAG argument is not used.
     */
    public void setPanOffset(String TAG, float newx, float newy, View activeImage) {
        // dont pan too far right or down
        if (newx > 0f) newx = 0f;
        if (newy > 0f) newy = 0f;
        float w = imageWidth;
        float h = imageHeight;
        float sx = scale;
        float vw = w * sx;
        float vh = sx * h;
        // limit how far the image may be panned left or up
        if (w < h) {
            float minx = (w * minScale - vw) * minScale;
            if (newx < minx) newx = minx;
            float miny = h - vh;
            if (newy < miny) newy = miny;
        } else {
            float minx = w - vw;
            if (newx < minx) newx = minx;
            float miny = (h * minScale - vh) * minScale;
            if (newy < miny) newy = miny;
        }
        activeImage.setTranslationX(newx);
        activeImage.setTranslationY(newy);
    }

    /**
     * Touches that no child view consumes go to both detectors, and the event is always reported
     * as handled. In paint mode the PaintView takes its own touches, and the listeners ignore the
     * rest.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        panDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String TAG = "LevActivityFrag_EditImage" + ".onKeyDown: ";
        // Only the first back press closes the editor, through endActivity; auto-repeated presses
        // are logged and passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int rptcnt = event.getRepeatCount();
            if (rptcnt == 0) {
                endActivity();
                return true;
            } else {
                log.log(String.format(application.locale, "%s KEYCODE_BACK, getRepeatCount()=%d", TAG, rptcnt));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts finish() to the view's message queue, so code calling this, including the rest of
     * onCreate, finishes first. editView must already be set.
     */
    public void endActivity() {
        editView.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Stamps the heartbeat and stops the timer but keeps the reference; onStop drops the
     * reference, while onPause keeps it for onResume.
     */
    public void stopRefreshTimer() {
        String TAG = "LevActivityFrag_EditImage" + ".Stop_tmrRefresh: ";
        application.eventQueue.lastTmrRefreshMs = log.nowUtcMillis();
        log.log(TAG + log.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

}
