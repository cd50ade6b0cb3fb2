/*
 * Checks that a bound network-error row shows the message it was given, shows the
 * ixtetec_net_error string when the message is empty, and runs its retry callback once for each
 * click of the retry button.
 */
package app.ui.neterror;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.ixtetec.device.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetErrorItemTest {

    /**
     * Counts calls of the retry callback that bound hands to every item; JUnit makes a new test
     * instance per test, so each test starts from zero.
     */
    private int retries;

    private NetErrorItem bound(String message) {
        NetErrorItem item = new NetErrorItem(message, () -> retries++);
        item.bind(item.createHolder(new FrameLayout(RuntimeEnvironment.getApplication())), 0);
        return item;
    }

    @Test
    public void rowShowsItsMessageAndRetries() {
        NetErrorItem item = bound("网络异常");
        assertEquals("网络异常", item.getBinding().tvText.getText().toString());
        item.getBinding().btnRetry.performClick();
        assertEquals(1, retries);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ixtetec_net_error),
                bound("").getBinding().tvText.getText().toString());
    }
}
