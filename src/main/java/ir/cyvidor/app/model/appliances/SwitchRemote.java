/*
 * An appliance of remote-controlled switches, each a SwitchRemoteInfo with its IR on/off pairs,
 * kept in insertion order.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class SwitchRemote extends Appliance {
    private List<SwitchRemoteInfo> switches = new ArrayList<>();

    public SwitchRemote(String name) {
        super(name, CLASS_SWITCH_REMOTE_KEY);
    }

    public List<SwitchRemoteInfo> getAllSwitches() { return switches; }
}
