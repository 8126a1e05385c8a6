/*
 * Builds the byte commands for the devices: each method writes the shared header through start and
 * then its own fields, and the program methods finish through endProgram with time, days and
 * title. Every field goes through ByteArrayOutputStream.write(int), which keeps only the low eight
 * bits, so an int of 300 goes out as 44 and -1 as 0xFF. The methods are static and keep no state,
 * so each result depends only on its arguments.
 */
package ir.cyvidor.app.io;

import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Builds the commands sent to the devices: the first six bytes of the uid, a command code, then
 * the arguments. Program commands end with hour, minute, the days byte and the title in UTF-8.
 */
public class CommandFactory {
    /**
     * Header width for the uid; start pads or cuts every uid to this many bytes.
     */
    public static final int UID_LENGTH = 6;

    /**
     * Each code is the byte written right after the uid.
     */
    public static final byte CODE_REQUEST_STATUS = 0x01;
    public static final byte CODE_SWITCH_CONTROL = 0x03;
    public static final byte CODE_SWITCH_MOMENTARY = 0x04;
    public static final byte CODE_SWITCH_SCENARIO = 0x05;
    public static final byte CODE_DIMMER_CONTROL = 0x06;
    public static final byte CODE_THERMOSTAT_CONTROL = 0x07;
    public static final byte CODE_POWER_PLANT_CONTROL = 0x08;
    public static final byte CODE_GET_INPUT_STATUS = 0x0B;
    public static final byte CODE_PROGRAM_SWITCH = 0x10;
    public static final byte CODE_PROGRAM_THERMOSTAT = 0x11;
    public static final byte CODE_PROGRAM_FAN_COIL = 0x12;
    public static final byte CODE_PROGRAM_DIMMER = 0x13;
    public static final byte CODE_PROGRAM_RGB = 0x14;
    public static final byte CODE_PROGRAM_REMOTE = 0x15;

    /** Days byte bits, as Program reads them. */
    public static final int SATURDAY = 0x01, SUNDAY = 0x02, MONDAY = 0x04, TUESDAY = 0x08,
            WEDNESDAY = 0x10, THURSDAY = 0x20, FRIDAY = 0x40;

    /**
     * Writes the uid's UTF-8 bytes, cut to UID_LENGTH or padded with zeros ("AB12" gives 41 42 31
     * 32 00 00), then the code byte, so every command has a 7-byte header.
     */
    private static ByteArrayOutputStream start(String uid, byte code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] uidBytes = uid.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < UID_LENGTH; i++)
            out.write(i < uidBytes.length ? uidBytes[i] : 0);
        out.write(code);
        return out;
    }

    private static byte[] endProgram(ByteArrayOutputStream out, byte hour, byte minute, boolean saturday,
                                     boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
                                     boolean thursday, boolean friday, String title) {
        // Each true day sets its bit: saturday and monday give 0x01 | 0x04 = 0x05, and all seven
        // give 0x7F.
        int days = (saturday ? SATURDAY : 0) | (sunday ? SUNDAY : 0) | (monday ? MONDAY : 0)
                | (tuesday ? TUESDAY : 0) | (wednesday ? WEDNESDAY : 0) | (thursday ? THURSDAY : 0)
                | (friday ? FRIDAY : 0);
        out.write(hour);
        out.write(minute);
        out.write(days);
        // The title has no length or end marker, so it runs to the end of the command and has to
        // stay the last field.
        byte[] titleBytes = title.getBytes(StandardCharsets.UTF_8);
        out.write(titleBytes, 0, titleBytes.length);
        return out.toByteArray();
    }

    public static byte[] makeRequestStatus(String uid, byte argument) {
        // Header plus one argument byte: 8 bytes.
        ByteArrayOutputStream out = start(uid, CODE_REQUEST_STATUS);
        out.write(argument);
        return out.toByteArray();
    }

    public static byte[] makeGetDeviceInputStatus(String uid) {
        // Header only: 7 bytes.
        return start(uid, CODE_GET_INPUT_STATUS).toByteArray();
    }

    public static byte[] makeSwitchControl(String uid, byte switchNo, boolean on) {
        // Switch number, then 1 for on or 0 for off: 9 bytes.
        ByteArrayOutputStream out = start(uid, CODE_SWITCH_CONTROL);
        out.write(switchNo);
        out.write(on ? 1 : 0);
        return out.toByteArray();
    }

    /** Pushes a momentary switch; connectionMode tells the device how the app is linked. */
    public static byte[] makeSwitchControlMomentary(String uid, byte switchNo, byte connectionMode) {
        ByteArrayOutputStream out = start(uid, CODE_SWITCH_MOMENTARY);
        out.write(switchNo);
        out.write(connectionMode);
        return out.toByteArray();
    }

    /** The count of switches, then a switch number and state (1 on, 0 off) for each. */
    public static byte[] makeSwitchScenarioControl(String uid, List<SwitchInfo> switches) {
        // Two switches give 7 + 1 + 2 × 2 = 12 bytes.
        ByteArrayOutputStream out = start(uid, CODE_SWITCH_SCENARIO);
        out.write(switches.size());
        for (SwitchInfo s : switches) {
            out.write(s.getSwitchNo());
            // Any status other than ON writes 0.
            out.write(s.getSwitchStatus() == SwitchInfo.SwitchStatus.ON ? 1 : 0);
        }
        return out.toByteArray();
    }

    public static byte[] makeDimmerControl(String uid, byte outputNo, int value, boolean waitForResponse) {
        // value takes one byte, so 0 to 255 pass unchanged; the last byte is 1 when a response is
        // wanted.
        ByteArrayOutputStream out = start(uid, CODE_DIMMER_CONTROL);
        out.write(outputNo);
        out.write(value);
        out.write(waitForResponse ? 1 : 0);
        return out.toByteArray();
    }

    /** The mode goes by its ordinal. */
    public static byte[] makeThermostatControl(String uid, byte outputNo, ThermostatInfo.OutputMode mode,
                                               int settTemp, int diffTemp) {
        ByteArrayOutputStream out = start(uid, CODE_THERMOSTAT_CONTROL);
        out.write(outputNo);
        // Writing the ordinal ties the wire value to the enum's declaration order, so reordering
        // the constants changes what the device receives.
        out.write(mode.ordinal());
        out.write(settTemp);
        out.write(diffTemp);
        return out.toByteArray();
    }

    public static byte[] makePowerPlantControl(String uid, byte timeout, byte mode, int settTemp, int diffTemp) {
        // Unlike the thermostat command, the mode here is a raw byte and there is no output
        // number.
        ByteArrayOutputStream out = start(uid, CODE_POWER_PLANT_CONTROL);
        out.write(timeout);
        out.write(mode);
        out.write(settTemp);
        out.write(diffTemp);
        return out.toByteArray();
    }

    public static byte[] makeProgramSwitchControl(String uid, byte switchNo, boolean on, byte hour, byte minute,
                                                  boolean saturday, boolean sunday, boolean monday, boolean tuesday,
                                                  boolean wednesday, boolean thursday, boolean friday, String title) {
        // Total length: 7 header + 2 + 3 + the title's UTF-8 bytes, e.g. 17 with a 5-byte title.
        ByteArrayOutputStream out = start(uid, CODE_PROGRAM_SWITCH);
        out.write(switchNo);
        out.write(on ? 1 : 0);
        return endProgram(out, hour, minute, saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }

    public static byte[] makeProgramThermostatControl(String uid, byte outputNo, byte mode, byte settTemp, byte diffTemp,
                                                      byte hour, byte minute, boolean saturday, boolean sunday,
                                                      boolean monday, boolean tuesday, boolean wednesday,
                                                      boolean thursday, boolean friday, String title) {
        // Same layout as the fan coil program; only the code byte differs.
        return makeProgramTemperature(CODE_PROGRAM_THERMOSTAT, uid, outputNo, mode, settTemp, diffTemp, hour, minute,
                saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }

    public static byte[] makeProgramFanCoilControl(String uid, byte outputNo, byte mode, byte settTemp, byte diffTemp,
                                                   byte hour, byte minute, boolean saturday, boolean sunday,
                                                   boolean monday, boolean tuesday, boolean wednesday,
                                                   boolean thursday, boolean friday, String title) {
        return makeProgramTemperature(CODE_PROGRAM_FAN_COIL, uid, outputNo, mode, settTemp, diffTemp, hour, minute,
                saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }

    /** Thermostat and fan coil programs share their layout: output, mode, set point, difference. */
    private static byte[] makeProgramTemperature(byte code, String uid, byte outputNo, byte mode, byte settTemp,
                                                 byte diffTemp, byte hour, byte minute, boolean saturday,
                                                 boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
                                                 boolean thursday, boolean friday, String title) {
        // Layout: header, output, mode, set point, difference, then the program tail.
        ByteArrayOutputStream out = start(uid, code);
        out.write(outputNo);
        out.write(mode);
        out.write(settTemp);
        out.write(diffTemp);
        return endProgram(out, hour, minute, saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }

    /** fade and scenario are 100, or 110 plus the fade minutes on the channel that carries it. */
    public static byte[] makeProgramDimmerControl(String uid, byte outputNo, int intensity, int fade, int scenario,
                                                  byte hour, byte minute, boolean saturday, boolean sunday,
                                                  boolean monday, boolean tuesday, boolean wednesday,
                                                  boolean thursday, boolean friday, String title) {
        // intensity, fade and scenario each take one byte.
        ByteArrayOutputStream out = start(uid, CODE_PROGRAM_DIMMER);
        out.write(outputNo);
        out.write(intensity);
        out.write(fade);
        out.write(scenario);
        return endProgram(out, hour, minute, saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }

    public static byte[] makeProgramRgbControl(String uid, byte selectedOutput, int o1r, int o2g, int o3b,
                                               int o4r, int o5g, int o6b, int intensity1, int intensity2,
                                               byte hour, byte minute, boolean saturday, boolean sunday,
                                               boolean monday, boolean tuesday, boolean wednesday,
                                               boolean thursday, boolean friday, String title) {
        ByteArrayOutputStream out = start(uid, CODE_PROGRAM_RGB);
        out.write(selectedOutput);
        // Eight one-byte values follow the selected output in argument order: o1r to o6b, then
        // intensity1 and intensity2, making 7 + 1 + 8 + 3 bytes before the title.
        for (int value : new int[]{o1r, o2g, o3b, o4r, o5g, o6b, intensity1, intensity2})
            out.write(value);
        return endProgram(out, hour, minute, saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }

    /** The IR code's length, then the code. */
    public static byte[] makeProgramRemoteControl(String uid, byte[] irCode, byte hour, byte minute,
                                                  boolean saturday, boolean sunday, boolean monday, boolean tuesday,
                                                  boolean wednesday, boolean thursday, boolean friday, String title) {
        ByteArrayOutputStream out = start(uid, CODE_PROGRAM_REMOTE);
        // The length byte lets the device find where the code ends and the time fields begin.
        out.write(irCode.length);
        out.write(irCode, 0, irCode.length);
        return endProgram(out, hour, minute, saturday, sunday, monday, tuesday, wednesday, thursday, friday, title);
    }
}
