/*
 * An appliance grouping scenario buttons; getAllSwitchScenarios returns the live list, so callers
 * add and remove buttons through it.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class SwitchScenario extends Appliance {
    private List<SwitchScenarioInstance> scenarios = new ArrayList<>();

    public SwitchScenario(String name) {
        super(name, CLASS_SWITCH_SCENARIO_KEY);
    }

    public List<SwitchScenarioInstance> getAllSwitchScenarios() { return scenarios; }
}
