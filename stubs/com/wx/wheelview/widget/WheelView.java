// Stand-in for the wheel view library's WheelView (com.wx.wheelview, not served by any registry
// here), written from the calls the screens make. A vertical list of rows itemH dp high, wheelSize
// rows tall: the row in the middle is the selection, and the wheel tells the listener each time it
// changes. A scroll snaps to the nearest row when the finger lifts.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

/**
 * Extends ScrollView and lays all rows into one LinearLayout, where the library's WheelView is a
 * ListView that recycles rows through its adapter.
 */
public class WheelView<T> extends ScrollView {

    /** Skins: Holo draws a line above and below the middle row. */
    public enum Skin {
        Holo
    }

    /** Style: the wheel's background, the colour of the Holo lines, and text colours and sizes, which rows drawn by the adapter don't use. */
    public static class WheelViewStyle {
        public int backgroundColor;
        public int holoBorderColor;
        public int holoBorderWidth;
        public int textColor;
        public int selectedTextColor;
        public int textSize;
        public int selectedTextSize;
    }

    /** Hears the new selection: its position and its row's data. */
    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    private final LinearLayout rows;
    private final Paint linePaint = new Paint();
    private BaseWheelAdapter<T> adapter;
    private Skin skin;
    private OnWheelItemSelectedListener<T> listener;
    private int itemH;
    private int wheelSize = 1;
    private int selection;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    public void setStyle(WheelViewStyle style) {
        setBackgroundColor(style.backgroundColor);
        linePaint.setColor(style.holoBorderColor);
    }

    /** Row height in dp. */
    public void setItemH(int itemH) {
        this.itemH = itemH;
    }

    public void setWheelData(List<T> data) {
        adapter.data = data;
        rows.removeAllViews();
        for (int position = 0; position < data.size(); position++) {
            rows.addView(adapter.bindView(position, null, rows), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight()));
        }
    }

    /** Rows shown at once; the padding lets the first and the last row reach the middle. */
    public void setWheelSize(int wheelSize) {
        // Accepts any size, even or odd, while the library's WheelView throws on an even wheel
        // size.
        this.wheelSize = wheelSize;
        rows.setPadding(0, wheelSize / 2 * rowHeight(), 0, wheelSize / 2 * rowHeight());
    }

    public void setSelection(int position) {
        select(position);
        scrollTo(0, position * rowHeight());
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectionItem() {
        return adapter == null || adapter.data.isEmpty() ? null : adapter.getItem(selection);
    }

    private int rowHeight() {
        return Math.round(itemH * getResources().getDisplayMetrics().density);
    }

    private void select(int position) {
        selection = position;
        if (listener != null) {
            listener.onItemSelected(position, getSelectionItem());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        super.onLayout(changed, l, t, r, bottom);
        // Before the first layout the rows had no height to scroll by.
        scrollTo(0, selection * rowHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (rowHeight() > 0 && adapter != null && !adapter.data.isEmpty()) {
            int position = Math.max(0, Math.min(adapter.data.size() - 1, Math.round(t / (float) rowHeight())));
            if (position != selection) {
                select(position);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            post(() -> smoothScrollTo(0, selection * rowHeight()));
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (skin == Skin.Holo) {
            float top = getScrollY() + wheelSize / 2 * rowHeight();
            canvas.drawLine(0, top, getWidth(), top, linePaint);
            canvas.drawLine(0, top + rowHeight(), getWidth(), top + rowHeight(), linePaint);
        }
    }
}
