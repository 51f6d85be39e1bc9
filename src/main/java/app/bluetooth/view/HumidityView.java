package app.bluetooth.view;

import android.content.Context;

import app.bluetooth.device.TempHumiBasic;

import java.util.Locale;

/**
 * Shows the log interval and mode, the values TempHumiBasic (version 0x16) keeps.
 */
public class HumidityView extends DeviceView {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private final TempHumiBasic sensor;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public HumidityView(Context context, TempHumiBasic device) {
        super(context, device);
        this.sensor = device;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected String readings() {
        return super.readings() + String.format(Locale.UK, "\nLog interval %d s\nMode %d",
                this.sensor.logInterval, this.sensor.mode);
    }
    // </editor-fold>
}
