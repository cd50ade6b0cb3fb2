/*
 * Keeps the linked device's settings and a tag-keyed set of result listeners. setTargetStep
 * remembers the target in pendingTargetStep and sends it as four bytes; onTargetStepAnswer, called
 * with the device's answer or with a send error, stores the pending target on success and tells
 * every listener. Only one target can be pending, so a second call before the answer replaces the
 * value a success will store.
 */
package core.sdk.device.manager;

import ble.BleController;
import ble.BleService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The linked device's settings: sends a new step target to it and reports its answer.
 */
public class DeviceManager {

    public interface ResultListener {
        void onResult(int result, String msg);
    }

    public static class Settings {
        /** The step target the device took last; 0 while none is set. */
        public int targetStep;
    }

    /** One listener per tag: a later one under the same tag takes the place of the earlier. */
    private final Map<String, ResultListener> listeners = new LinkedHashMap<>();
    private final Settings settings = new Settings();
    private int pendingTargetStep;

    public Settings getSettings() {
        return settings;
    }

    public void addListener(ResultListener listener, String tag) {
        listeners.put(tag, listener);
    }

    public void removeListener(ResultListener listener) {
        // Removes only the first entry whose value equals the listener, whatever its tag.
        listeners.values().remove(listener);
    }

    /**
     * Sends the target to the linked device; its answer, or a send that fails, reaches the
     * listeners.
     */
    public void setTargetStep(int targetStep) {
        pendingTargetStep = targetStep;
        BleService.ResultCallback callback = errorCode -> {
            // A zero code means the send went out, so nothing is reported yet and the result waits
            // for onTargetStepAnswer.
            if (errorCode != 0) {
                onTargetStepAnswer(errorCode);
            }
        };
        BleController controller = BleController.getLinked();
        if (controller == null) {
            // With no linked device, listeners hear -1 and the stored target is left unchanged.
            callback.onResult(-1);
        } else {
            // ByteBuffer is big-endian by default: a target of 8000 is sent as 0x00 0x00 0x1F
            // 0x40.
            controller.send(BleService.CMD_TARGET_STEP, ByteBuffer.allocate(4).putInt(targetStep).array(), callback);
        }
    }

    /** The device's answer to the step target: 0 when it took the target. */
    public void onTargetStepAnswer(int result) {
        if (result == 0) {
            settings.targetStep = pendingTargetStep;
        }
        // Iterates over a copy, so a listener may add or remove listeners during the call.
        for (ResultListener listener : new ArrayList<>(listeners.values())) {
            // A result of 5 gives the message "step target not set: 5"; success gives an empty
            // message.
            listener.onResult(result, result == 0 ? "" : "step target not set: " + result);
        }
    }
}
