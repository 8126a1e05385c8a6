/*
 * Pairs a switch with the on or off state a scenario should set it to; both values come from the
 * constructor and can be replaced through the setters, with no checks on either.
 */
package ir.cyvidor.app.model.scenario;

import ir.cyvidor.app.model.appliances.SwitchInfo;

/**
 * this class handles commanding switches containing in a scenario
 */

public class ScenarioCommandSwitch {
    private SwitchInfo switchInfo;
    private boolean switchStatus; // on/off

    public ScenarioCommandSwitch(SwitchInfo switchInfo, boolean switchStatus) {
        this.switchInfo = switchInfo;
        this.switchStatus = switchStatus;
    }

    public SwitchInfo getSwitchInfo() {
        return switchInfo;
    }

    public void setSwitchInfo(SwitchInfo switchInfo) {
        this.switchInfo = switchInfo;
    }

    public boolean getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(boolean switchStatus) {
        this.switchStatus = switchStatus;
    }
}
