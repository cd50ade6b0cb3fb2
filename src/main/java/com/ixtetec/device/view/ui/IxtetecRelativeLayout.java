/*
 * Holds the references its subclasses need; the layout is created with the activity as its
 * context.
 */
package com.ixtetec.device.view.ui;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import framework.base.fragment.BaseFragment;

/**
 * Base of the app's composite views: the activity and fragment that host one, and the root of the
 * layout it inflates.
 */
public class IxtetecRelativeLayout extends RelativeLayout {

    public final FragmentActivity activity;
    public final BaseFragment host;
    /**
     * Left null here; subclasses set it after they inflate, as DialogConfirm does.
     */
    public View rootView;

    public IxtetecRelativeLayout(FragmentActivity activity, BaseFragment host) {
        super(activity);
        this.activity = activity;
        this.host = host;
    }
}
