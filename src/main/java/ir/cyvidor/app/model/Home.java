package ir.cyvidor.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The home: its rooms with their appliances, its devices, and the scenarios the user kept.
 */
public class Home {
    private List<Room> rooms = new ArrayList<>();
    private List<RadkitDevice> devices = new ArrayList<>();
    private List<Scenario> scenarios = new ArrayList<>();

    public Room getRoom(int index) { return rooms.get(index); }

    public List<Room> getRooms() { return rooms; }

    public void addRoom(Room room) { rooms.add(room); }

    public List<RadkitDevice> getDevices() { return devices; }

    public void addDevice(RadkitDevice device) { devices.add(device); }

    /** Returns null when no device has that serial. */
    public RadkitDevice getDeviceBySerial(String serial) {
        if (serial == null) return null;
        for (RadkitDevice device : devices)
            if (serial.equals(device.getSerialNumber()))
                return device;
        return null;
    }

    public List<Scenario> getScenarios() { return scenarios; }

    /** A scenario as AddScenarioActivity returns it. */
    public static class Scenario {
        public String title;
        public String image;
        public String commandsJson;
        public int numExec;

        public Scenario(String title, String image, String commandsJson, int numExec) {
            this.title = title;
            this.image = image;
            this.commandsJson = commandsJson;
            this.numExec = numExec;
        }
    }
}
