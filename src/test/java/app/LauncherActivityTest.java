/*
 * Starts LauncherActivity under Robolectric with a DeviceInfo extra and checks the visible texts
 * of its first screen. The static start, intentFor and collectShownTexts helpers are shared by the
 * other tests, which open the same start through them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher activity with a type-1 DeviceData, as the README's start command runs
 * it. Prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Starts the launcher activity with the intent's extras, as a phone's launcher would. */
    public static LauncherActivity start(Intent intent) {
        // setup runs create, start and resume and makes the window visible; the idle after it runs
        // what those steps posted, such as a committed fragment transaction.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Intent intentFor(int type) {
        DeviceInfo info = new DeviceInfo();
        info.type = type;
        info.name = "手环";
        info.alias = "手环";
        // The DeviceInfo goes under the key "DeviceData"; the tests use types 1 and 2.
        return new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("DeviceData", info);
    }

    static void collectShownTexts(View view, List<String> texts) {
        // A view that is hidden or gone is skipped along with all its children, so only what the
        // user could see is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out; texts are gathered depth first in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectShownTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void startShowsTheAddDeviceScreensFirstStep() {
        LauncherActivity activity = start(intentFor(1));

        List<String> texts = new ArrayList<>();
        collectShownTexts(activity.findViewById(android.R.id.content), texts);
        System.out.println("The screen shows: " + texts);
        assertTrue(texts.contains("添加手环"));
        // The last text in tree order must be the next button's label.
        assertEquals("下一步", texts.get(texts.size() - 1));
    }
}
