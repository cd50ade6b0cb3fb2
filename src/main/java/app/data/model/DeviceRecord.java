/*
 * PrimaryDeviceManager.setLinkedDevice creates one per type, holding the name the band reported.
 */
package app.data.model;

/**
 * What is known of a linked device of one type.
 */
public class DeviceRecord {
    public String name;
}
