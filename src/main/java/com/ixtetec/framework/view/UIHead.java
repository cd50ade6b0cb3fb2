/*
 * Builds the head bar in code as a horizontal row of padded text views: back on the left, a title
 * that takes the leftover width, and right buttons appended in the order added. Clicks go to two
 * optional listeners held in fields: the head listener for back and menu, and the click listener
 * for a button's sort number. Each click reads the fields at that moment, so listeners can be set
 * or replaced at any time.
 */
package com.ixtetec.framework.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtetec.device.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's head bar: a back button, the title, and buttons on the right.
 */
public class UIHead extends LinearLayout {

    public interface OnHeadListener {
        void onBack();

        void onMenu(View view);
    }

    public interface OnHeadClickListener {
        void onHeadClick(int buttonId);
    }

    public final TextView backView;
    public final TextView titleView;
    private OnHeadListener headListener;
    private OnHeadClickListener headClickListener;

    public UIHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backView = addText(context.getString(R.string.ixtetec_back));
        titleView = addText(null);
        titleView.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 makes the title fill the space that back and the right buttons
        // leave, and centered gravity keeps its text in the middle of that space.
        titleView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // With no listener, back goes back in the activity.
        backView.setOnClickListener(v -> {
            // Without a head listener the fallback casts the context to Activity, so the bar must
            // then be built with an activity context.
            if (headListener != null) {
                headListener.onBack();
            } else {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    private TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        // Padding is 32 raw pixels and is not scaled by the screen density.
        view.setPadding(32, 32, 32, 32);
        addView(view);
        return view;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setBackVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the back view keeps its width and the title stays in the
        // same place.
        backView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setOnHeadListener(OnHeadListener listener) {
        headListener = listener;
    }

    public void setOnHeadClickListener(OnHeadClickListener listener) {
        headClickListener = listener;
    }

    /**
     * Adds a button on the right for each text id; a tap reports the sort number given with it to
     * the click listener, and the button to the head listener's onMenu.
     */
    public List<TextView> addRightButtons(List<Integer> textIds, List<Integer> sorts) {
        List<TextView> buttons = new ArrayList<>();
        for (int i = 0; i < textIds.size(); i++) {
            // sorts is read at the same index, so it must be at least as long as textIds; each
            // button's lambda captures its own sort.
            int sort = sorts.get(i);
            TextView button = addText(getContext().getString(textIds.get(i)));
            // When both listeners are set a tap calls both, the click listener first.
            button.setOnClickListener(v -> {
                if (headClickListener != null) {
                    headClickListener.onHeadClick(sort);
                }
                if (headListener != null) {
                    headListener.onMenu(v);
                }
            });
            buttons.add(button);
        }
        return buttons;
    }
}
