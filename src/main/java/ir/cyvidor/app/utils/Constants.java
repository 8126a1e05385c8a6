package ir.cyvidor.app.utils;

public class Constants {
    /** The topic a device publishes its replies on. */
    public static String makeMqttAppTopic(String serial) {
        return "radkit/" + serial + "/app";
    }

    /** The topic a device reads its commands from. */
    public static String makeMqttSysTopic(String serial) {
        return "radkit/" + serial + "/sys";
    }

    /** True when bit number {@code bit} (0 is the lowest) of value is set. */
    public static boolean checkBit(short value, int bit) {
        return ((value >> bit) & 1) == 1;
    }
}
