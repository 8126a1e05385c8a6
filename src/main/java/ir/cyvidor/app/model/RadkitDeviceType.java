/*
 * The kinds of device a RadkitDevice can be; UNKNOWN is that class's field default, and the names
 * are used as they stand.
 */
package ir.cyvidor.app.model;

public enum RadkitDeviceType {
    UNKNOWN,
    UniversalRemote,
    RelayBox01Channel,
    RelayBox02Channel,
    RelayBox03Channel,
    RelayBox04Channel,
    RelayBox06Channel,
    RelayBox12Channel,
    RelayBox12Channel_Black,
    RelayBox12Channel_Black_2,
    RelayBox12Channel_Black_3,
    RelayBox12Channel_GSM,
    RGB,
    Dimmer,
    Thermostat
}
