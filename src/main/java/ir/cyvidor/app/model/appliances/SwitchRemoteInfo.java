/*
 * A named remote switch whose IR pairs live in a mutable list that is returned directly to
 * callers.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class SwitchRemoteInfo {
    private String name;
    private List<IrPair> irPairs = new ArrayList<>();

    public SwitchRemoteInfo(String name) {
        this.name = name;
    }

    public List<IrPair> getIrPairs() { return irPairs; }
}
