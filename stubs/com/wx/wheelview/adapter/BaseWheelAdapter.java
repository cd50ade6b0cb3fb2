// Stand-in for the wheel view library's row adapter (com.wx.wheelview, not served by any registry
// here): the wheel's data, and one row view per position.
package com.wx.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWheelAdapter<T> {

    /** The wheel's rows, set by WheelView.setWheelData. */
    public List<T> data = new ArrayList<>();

    public T getItem(int position) {
        return data.get(position);
    }

    /** Returns the view of the row at position, reusing convertView when it is not null. */
    public abstract View bindView(int position, View convertView, ViewGroup parent);
}
