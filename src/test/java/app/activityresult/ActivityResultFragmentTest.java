/*
 * Checks that ActivityResultFragment routes activity results to the right callback. Two launches
 * share one fragment on the activity's platform fragment manager, results that arrive in reverse
 * order still reach their own callbacks, and each callback is used only once.
 */
package app.activityresult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.LauncherActivity;
import app.LauncherActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultFragmentTest {

    @Test
    public void eachResultReachesItsCallbackOnce() {
        LauncherActivity activity = LauncherActivityTest.start(LauncherActivityTest.intentFor(1));
        List<String> heard = new ArrayList<>();
        Intent pick = new Intent("pick");
        Intent take = new Intent("take");
        ActivityResultFragment.launch(activity, pick, (code, data) -> heard.add("pick " + code));
        ActivityResultFragment.launch(activity, take, (code, data) -> heard.add("take " + code));
        // Both launches must reuse one dispatcher fragment rather than adding one per launch.
        assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof ActivityResultFragment).count());

        // Results arrive in the opposite order to the launches: take first, then pick.
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // RESULT_OK is -1 and RESULT_CANCELED is 0, hence the expected strings.
        assertEquals(List.of("take -1", "pick 0"), heard);

        ActivityResultFragment fragment = (ActivityResultFragment) activity.getFragmentManager().findFragmentByTag("on_act_result_event_dispatcher");
        // A stray result with request code 1, after both were handled, must reach neither
        // callback.
        fragment.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(List.of("take -1", "pick 0"), heard);
    }
}
