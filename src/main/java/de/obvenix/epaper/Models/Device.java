package de.obvenix.epaper.Models;

/**
 * A device registered for the user's account, as listed by the device manager.
 */
public class Device {
    public String deviceid;
    public String system;

    public Device() {
        deviceid = "";
        system = "";
    }
}
