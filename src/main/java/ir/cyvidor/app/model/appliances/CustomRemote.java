/*
 * A remote of learned IR buttons; the protected constructor lets a subclass keep the same button
 * list under its own type key.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

public class CustomRemote extends Appliance {
    private List<IrButton> buttons = new ArrayList<>();

    public CustomRemote(String name) {
        this(name, CLASS_CUSTOM_REMOTE_KEY);
    }

    protected CustomRemote(String name, String applianceType) {
        super(name, applianceType);
    }

    public List<IrButton> getAllButtons() { return buttons; }
}
