/*
 * Lets an activity start another activity and get its result through a callback instead of
 * overriding onActivityResult. launch builds a FragmentLauncher, which finds or adds one tagged
 * fragment with no view in the activity. requestResult stores the callback under a code derived
 * from its hash and starts the activity. onActivityResult then looks up that code, removes the
 * entry and calls back.
 */
package app.activityresult

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/** Headless, retained fragment that forwards activity results to the callback that started the request. */
class ActivityResultFragment : Fragment() {

    interface ResultCallback {
        fun onResult(resultCode: Int, data: Intent?)
    }

    @JvmField
    val callbacks = SparseArray<ResultCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is kept across configuration changes, so the callbacks map survives
        // rotation while a result is pending.
        retainInstance = true
    }

    fun requestResult(intent: Intent?, callback: ResultCallback) {
        // Request code derived from the callback itself, kept below 0xFFFF
        val requestCode = Math.abs(callback.hashCode() % 0xFFFF)
        callbacks.put(requestCode, callback)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val callback: ResultCallback? = callbacks[requestCode]
        // The entry is removed before calling back, so the map does not grow with finished
        // requests.
        callbacks.remove(requestCode)
        callback?.onResult(resultCode, data)
    }

    companion object {
        @JvmStatic
        fun launch(context: FragmentActivity, intent: Intent, callback: ResultCallback) {
            FragmentLauncher(context).start(intent, callback)
        }
    }

    class FragmentLauncher(activity: FragmentActivity) {

        @JvmField
        val fragment: ActivityResultFragment =
            findOrCreateFragment(activity) as ActivityResultFragment

        fun start(intent: Intent?, callback: ResultCallback?) {
            callback?.let { fragment.requestResult(intent,it) }
        }

        fun findOrCreateFragment(activity: FragmentActivity): Fragment {
            val fragmentManager: FragmentManager = activity.supportFragmentManager
            var fragment: Fragment? = findFragment(fragmentManager)
            if (fragment == null) {
                fragment = ActivityResultFragment()
                fragmentManager.beginTransaction().add(fragment, "on_act_result_event_dispatcher").commitAllowingStateLoss()
                // The add runs at once, so a later findFragmentByTag sees this fragment and does
                // not add a second one.
                fragmentManager.executePendingTransactions()
            }
            return fragment
        }

        fun findFragment(manager: FragmentManager): Fragment? =
            manager.findFragmentByTag("on_act_result_event_dispatcher")
    }
}
