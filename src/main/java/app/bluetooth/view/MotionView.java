package app.bluetooth.view;

import android.content.Context;

import app.bluetooth.device.TempHumi23;

import java.util.Locale;

/**
 * Shows temperature, humidity and dew point of a BM_TH_23 device (version 0x17).
 */
public class MotionView extends DeviceView {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private final TempHumi23 sensor;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public MotionView(Context context, TempHumi23 device) {
        super(context, device);
        this.sensor = device;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected String readings() {
        return super.readings() + String.format(Locale.UK, "\nT %.1f%s\nH %.1f%%\nDP %.1f%s",
                this.sensor.currentTemperature, this.sensor.getTemperatureUnit(),
                this.sensor.currentHumidity,
                this.sensor.currentDewPoint, this.sensor.getTemperatureUnit());
    }
    // </editor-fold>
}
