package ir.cyvidor.app.model.appliances;

/** A thermostat-type device in its power plant working mode: one output. */
public class PowerPlant extends Appliance {
    private PowerPlantInfo output;

    public PowerPlant(String name) {
        super(name, CLASS_POWER_PLANT_KEY);
    }

    /** Null until an output is chosen. */
    public PowerPlantInfo getOutput() { return output; }

    public void setOutput(PowerPlantInfo output) { this.output = output; }

    public void resetOutputValues() {
        if (output != null) output.resetValues();
    }
}
