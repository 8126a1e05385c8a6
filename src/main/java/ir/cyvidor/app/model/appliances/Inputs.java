/*
 * An appliance holding input switches as SwitchInfo entries, kept in insertion order in a list
 * that callers change directly.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Inputs extends Appliance {
    private List<SwitchInfo> switches = new ArrayList<>();

    public Inputs(String name) {
        super(name, CLASS_INPUTS_APPLIANCE_KEY);
    }

    public List<SwitchInfo> getAllSwitches() { return switches; }
}
