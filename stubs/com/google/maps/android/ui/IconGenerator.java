/*
 * Stand-in for com.google.maps.android.ui.IconGenerator (android-maps-utils). The served AAR's
 * IconGenerator needs that library's own layouts and styles; this one draws the text on a plain
 * bubble with a Canvas. Only the members the app calls.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class IconGenerator {
    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_WHITE = 2;
    public static final int STYLE_RED = 3;
    public static final int STYLE_BLUE = 4;
    public static final int STYLE_GREEN = 5;
    public static final int STYLE_PURPLE = 6;
    public static final int STYLE_ORANGE = 7;

    private final Context context;
    private int rotation;
    private int contentRotation;
    private int style = STYLE_DEFAULT;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public void setRotation(int degrees) {
        rotation = ((degrees + 360) % 360) / 90 * 90;
    }

    public void setContentRotation(int degrees) {
        contentRotation = ((degrees + 360) % 360) / 90 * 90;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public float getAnchorU() {
        return rotateAnchor(anchorU, anchorV);
    }

    public float getAnchorV() {
        return rotateAnchor(anchorV, anchorU);
    }

    /**
     * The text on a bubble of the style's colour, turned by the content rotation, and the whole
     * icon turned by the rotation.
     */
    public Bitmap makeIcon(CharSequence text) {
        String label = (text == null) ? "" : text.toString();
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size and padding are fixed multiples of the screen density here; the library takes
        // them from its own styles and layout.
        textPaint.setTextSize(14 * density);
        textPaint.setColor(style == STYLE_WHITE ? Color.BLACK : Color.WHITE);
        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        int pad = Math.round(8 * density);
        int contentWidth = Math.max(bounds.width(), 1) + 2 * pad;
        int contentHeight = Math.max(bounds.height(), 1) + 2 * pad;
        boolean contentTurned = (contentRotation % 180) != 0;
        int width = contentTurned ? contentHeight : contentWidth;
        int height = contentTurned ? contentWidth : contentHeight;
        boolean turned = (rotation % 180) != 0;
        Bitmap bitmap = Bitmap.createBitmap(turned ? height : width, turned ? width : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        canvas.translate((bitmap.getWidth() - width) / 2f, (bitmap.getHeight() - height) / 2f);
        Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubble.setColor(styleColour());
        // A plain filled rectangle stands for the bubble, where the library draws its own bubble
        // background from resources; the anchor stays at bottom centre either way.
        canvas.drawRect(0, 0, width, height, bubble);
        canvas.rotate(contentRotation, width / 2f, height / 2f);
        canvas.drawText(label, (width - bounds.width()) / 2f - bounds.left, (height + bounds.height()) / 2f - bounds.bottom, textPaint);
        return bitmap;
    }

    private int styleColour() {
        switch (style) {
            case STYLE_WHITE: return 0xffffffff;
            case STYLE_RED: return 0xffcc0000;
            case STYLE_BLUE: return 0xff0099cc;
            case STYLE_GREEN: return 0xff669900;
            case STYLE_PURPLE: return 0xff9933cc;
            case STYLE_ORANGE: return 0xffff8800;
            default: return 0xff444444;
        }
    }

    private float rotateAnchor(float u, float v) {
        switch (rotation) {
            case 90: return 1f - v;
            case 180: return 1f - u;
            case 270: return v;
            default: return u;
        }
    }
}
