/*
 * A named room holding its appliances in insertion order; getAppliance indexes that list and
 * throws IndexOutOfBoundsException for an index outside it.
 */
package ir.cyvidor.app.model;

import ir.cyvidor.app.model.appliances.Appliance;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private String name;
    private List<Appliance> appliances = new ArrayList<>();

    public Room(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Appliance getAppliance(int index) { return appliances.get(index); }

    public List<Appliance> getAppliances() { return appliances; }

    public void addAppliance(Appliance appliance) { appliances.add(appliance); }
}
