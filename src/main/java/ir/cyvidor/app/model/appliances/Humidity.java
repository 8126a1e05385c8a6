package ir.cyvidor.app.model.appliances;

/** A thermostat-type device in its humidity working mode: one output. */
public class Humidity extends Thermostat {
    public Humidity(String name) {
        super(name, CLASS_HUMIDITY_KEY);
    }
}
