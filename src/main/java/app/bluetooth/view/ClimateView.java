package app.bluetooth.view;

import android.content.Context;

import app.bluetooth.device.ClimateRecord;

import java.util.Locale;

/**
 * Shows the luminance read by ClimateRecord (version 0x20).
 */
public class ClimateView extends DeviceView {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private final ClimateRecord sensor;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public ClimateView(Context context, ClimateRecord device) {
        super(context, device);
        this.sensor = device;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected String readings() {
        return super.readings() + String.format(Locale.UK, "\nLuminance %d",
                this.sensor.luminance);
    }
    // </editor-fold>
}
