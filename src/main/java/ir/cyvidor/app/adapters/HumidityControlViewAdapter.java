package ir.cyvidor.app.adapters;

import android.content.Context;

import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.util.List;

/** The one output of a humidity controller, shown and changed as a thermostat output. */
public class HumidityControlViewAdapter extends ThermostatControlViewAdapter {
    public interface ThermostatManipulationListener extends ThermostatControlViewAdapter.ThermostatManipulationListener {
    }

    public HumidityControlViewAdapter(Context context, List<ThermostatInfo> outputs, ThermostatManipulationListener listener) {
        super(context, outputs, listener);
    }

    public void clearOutputs() {
        mOutputs.clear();
        notifyDataSetChanged();
    }
}
