/*
 * Looks up the row's text and retry button once, in the constructor, and keeps them as fields; a
 * view missing from the layout leaves its field null.
 */
package com.ixtetec.device.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.ixtetec.device.R;

/**
 * Binding of layout item_net_error, in the data-binding generator's form: one field per view id.
 */
public final class ItemNetErrorBinding extends ViewDataBinding {

    public final TextView tvText;
    public final Button btnRetry;

    public ItemNetErrorBinding(View root) {
        super(root);
        tvText = root.findViewById(R.id.tv_text);
        btnRetry = root.findViewById(R.id.btn_retry);
    }
}
