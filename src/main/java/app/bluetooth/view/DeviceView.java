package app.bluetooth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import app.bluetooth.device.BlueMaestroDevice;

import java.util.Locale;

/**
 * Draws the latest readings of one sensor, one line each. DeviceRegistry makes one per address
 * through the (Context, device class) constructor of the view class listed for the device version.
 * The lines are read from the device at each draw, so a new advertisement shows after invalidate().
 */
public class DeviceView extends View {

    // <editor-fold defaultstate="collapsed" desc="Members">
    protected final BlueMaestroDevice device;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public DeviceView(Context context, BlueMaestroDevice device) {
        super(context);
        this.device = device;
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    /**
     * The text drawn, lines separated by "\n". Subclasses add their readings after these.
     */
    protected String readings() {
        return String.format(Locale.UK, "%s\n%s\n%d dBm", this.device.address, this.device.name, this.device.rssi);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String[] lines = readings().split("\n");
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, this.paint.measureText(line));
        }
        int height = (int) Math.ceil(lines.length * this.paint.getFontSpacing());
        setMeasuredDimension(resolveSize((int) Math.ceil(width) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() - this.paint.ascent();
        for (String line : readings().split("\n")) {
            canvas.drawText(line, getPaddingLeft(), y, this.paint);
            y += this.paint.getFontSpacing();
        }
    }

    // </editor-fold>
}
