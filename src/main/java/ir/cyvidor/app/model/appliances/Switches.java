/*
 * An appliance holding SwitchInfo entries, each with its own device serial, in a list that callers
 * change directly.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class Switches extends Appliance {
    private List<SwitchInfo> switches = new ArrayList<>();

    public Switches(String name) {
        super(name, CLASS_SWITCHES_KEY);
    }

    public List<SwitchInfo> getAllSwitches() { return switches; }
}
