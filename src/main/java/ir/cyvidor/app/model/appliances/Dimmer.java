package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Dimmer extends Appliance {
    private List<DimmerInfo> outputs = new ArrayList<>();

    public Dimmer(String name) {
        super(name, CLASS_DIMMER_KEY);
    }

    public List<DimmerInfo> getAllOutputs() { return outputs; }

    /** Forgets the values shown last: they are unknown until the device answers. */
    public void resetAllOutputValues() {
        for (DimmerInfo output : outputs) {
            output.setOutputValue(0);
            output.setOutputStatus(DimmerInfo.OutputStatus.UNKNOWN);
        }
    }
}
