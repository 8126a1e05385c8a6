/*
 * Thermostat picker for a humidity controller's outputs that changes only the type of the returned
 * selection.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;

import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.util.List;

/** Picks the humidity controller's output with its mode, set point and difference. */
public class SelectHumidityControlViewAdapter extends SelectThermostatViewAdapter {
    public static class ThermostatOutputBean extends SelectThermostatViewAdapter.ThermostatOutputBean {
        ThermostatOutputBean(ThermostatInfo info) {
            super(info);
        }
    }

    public SelectHumidityControlViewAdapter(Context context, List<ThermostatInfo> outputs) {
        super(context, outputs);
    }

    /**
     * Rewraps the same ThermostatInfo from the parent's result in this subclass's bean; null stays
     * null when nothing is chosen.
     */
    @Override
    public ThermostatOutputBean getSelectedOutput() {
        SelectThermostatViewAdapter.ThermostatOutputBean bean = super.getSelectedOutput();
        return bean == null ? null : new ThermostatOutputBean(bean.getThermostatOutputInfo());
    }
}
