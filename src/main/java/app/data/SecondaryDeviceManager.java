/*
 * Answers whether the type-2 band is bound and linked by asking its protocol and controller
 * singletons. It also keeps the listeners that SecondaryBindProtocol tells of the band's
 * bind-state events.
 */
package app.data;

import ble.SecondaryBleController;
import ble.secondary.SecondaryBindProtocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type-2 device: its link, its binding, and the listeners that hear its bind states.
 */
public class SecondaryDeviceManager {

    public interface OnBindStateListener {
        void onConnectStateChanged(int state);
    }

    /** One listener per tag: a later one under the same tag takes the place of the earlier. */
    private final Map<String, OnBindStateListener> listeners = new LinkedHashMap<>();

    public void addListener(OnBindStateListener listener, String tag) {
        listeners.put(tag, listener);
    }

    /**
     * values().remove drops only the first tag holding this listener.
     */
    public void removeListener(OnBindStateListener listener) {
        listeners.values().remove(listener);
    }

    /**
     * Returns a copy, so listeners may come and go during the loop that notifies them.
     */
    public List<OnBindStateListener> getListeners() {
        return new ArrayList<>(listeners.values());
    }

    public boolean isBound() {
        return SecondaryBindProtocol.getInstance().isBound();
    }

    public boolean isConnected() {
        return SecondaryBleController.getInstance().isConnected();
    }
}
