package app.bluetooth.view;

import android.content.Context;

import app.bluetooth.device.BmTemp13Data;

import java.util.Locale;

/**
 * Shows the current and low temperature of a BM_T_13 device (versions 0x0d and 0x71).
 */
public class ThermometerView extends DeviceView {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private final BmTemp13Data sensor;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public ThermometerView(Context context, BmTemp13Data device) {
        super(context, device);
        this.sensor = device;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected String readings() {
        return super.readings() + String.format(Locale.UK, "\nT %.1f%s\nLow T %.1f%s\nBattery %d%%",
                this.sensor.currTemperature, this.sensor.getTemperatureUnit(),
                this.sensor.lowTemperature, this.sensor.getTemperatureUnit(),
                this.sensor.batteryPercent);
    }
    // </editor-fold>
}
