package app.bluetooth.view;

import android.content.Context;

import app.bluetooth.device.HistoryRecord;

import java.util.Locale;

/**
 * Shows the raw temperature and humidity read by HistoryRecord (version 0x2a).
 */
public class HistoryView extends DeviceView {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private final HistoryRecord sensor;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public HistoryView(Context context, HistoryRecord device) {
        super(context, device);
        this.sensor = device;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    protected String readings() {
        return super.readings() + String.format(Locale.UK, "\nT %d\nH %d",
                this.sensor.temperature, this.sensor.humidity);
    }
    // </editor-fold>
}
