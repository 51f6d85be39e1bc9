package app.bluetooth.view;

import android.content.Context;

import app.bluetooth.device.Bm27ThpData;

import java.util.Locale;

/**
 * Shows temperature, humidity, dew point and pressure of a BM_THP_27 device (version 0x1b).
 */
public class LightView extends DeviceView {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private final Bm27ThpData sensor;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public LightView(Context context, Bm27ThpData device) {
        super(context, device);
        this.sensor = device;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected String readings() {
        return super.readings() + String.format(Locale.UK, "\nT %.1f%s\nH %.1f%%\nDP %.1f%s\nP %.1f hPa",
                this.sensor.currTemperature, this.sensor.getTemperatureUnit(),
                this.sensor.currHumidity,
                this.sensor.currDewPoint, this.sensor.getTemperatureUnit(),
                this.sensor.currPressure);
    }
    // </editor-fold>
}
