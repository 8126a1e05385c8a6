package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Thermostat extends Appliance {
    private List<ThermostatInfo> outputs = new ArrayList<>();

    public Thermostat(String name) {
        this(name, CLASS_THERMOSTAT_KEY);
    }

    protected Thermostat(String name, String applianceType) {
        super(name, applianceType);
    }

    public List<ThermostatInfo> getAllOutputs() { return outputs; }

    /** Forgets the readings shown last: they are unknown until the device answers. */
    public void resetAllOutputValues() {
        for (ThermostatInfo output : outputs) {
            output.setCurrentTemp(0);
            output.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
        }
    }

    /** Starts a scenario's choice from the default mode and temperatures. */
    public void resetAllOutputValuesForScenario() {
        for (ThermostatInfo output : outputs) {
            output.setOutputMode(ThermostatInfo.OutputMode.Heater);
            output.setSettTemp(ThermostatInfo.DEFAULT_SETT_TEMP);
            output.setDiffTemp(ThermostatInfo.DEFAULT_DIFF_TEMP);
        }
    }
}
