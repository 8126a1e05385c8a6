/*
 * A fan coil appliance with at most one output, which callers set once one is chosen.
 */
package ir.cyvidor.app.model.appliances;

public class FanCoil extends Appliance {
    private FanCoilInfo output;

    public FanCoil(String name) {
        super(name, CLASS_FAN_COIL_KEY);
    }

    /** Null until an output is chosen. */
    public FanCoilInfo getOutput() { return output; }

    public void setOutput(FanCoilInfo output) { this.output = output; }
}
