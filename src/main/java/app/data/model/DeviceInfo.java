/*
 * Implements Serializable, so it can be put in an Intent or Bundle extra, which LauncherActivity
 * hands on as screen arguments.
 */
package app.data.model;

import java.io.Serializable;

/**
 * The kind of device the add-device screen looks for: its type (1, 2 or 3 picks the controller),
 * names and picture.
 */
public class DeviceInfo implements Serializable {
    public int type;
    public String name;
    public String alias;
    public String iconUrl;
}
