package de.obvenix.epaper.Models;

/**
 * Push registration of this device: device type, the push token (data), the active flag and the
 * device name. All values are sent as text.
 */
public class DeviceModel {
    public String deviceType;
    public String data;
    public String active;
    public String devicename;

    public DeviceModel() {
        deviceType = "";
        data = "";
        active = "";
        devicename = "";
    }
}
