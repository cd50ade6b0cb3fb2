/*
 * A plain record of one bound device: PrimaryDeviceManager.addBoundDevice fills it, and rename
 * changes it in place.
 */
package app.data.model;

/**
 * A device bound to this phone.
 */
public class BoundDevice {
    public String userId;
    public String deviceId;
    public String mac;
    public String nickname;
    public int status;
    public int battery = -1;
    public int rssi = -1;
    /**
     * These strings start empty rather than null, so readers can show them without a null check.
     */
    public String model = "";
    public String firmwareVersion = "";
    public String hardwareVersion = "";
    public String serialNumber = "";
    public String softwareVersion = "";
    public String manufacturer = "";
    public String protocolVersion = "";
    public boolean needsSync = true;
}
