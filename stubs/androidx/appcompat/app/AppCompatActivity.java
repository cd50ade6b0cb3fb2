// Stand-in for AndroidX's androidx.appcompat.app.AppCompatActivity, which no registry here serves:
// the app calls nothing on it beyond what FragmentActivity and the platform Activity give.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Empty body, unlike AndroidX's class, which adds an AppCompat delegate and action bar.
 */
public class AppCompatActivity extends FragmentActivity {
}
