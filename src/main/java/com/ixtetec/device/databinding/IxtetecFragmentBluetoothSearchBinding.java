/*
 * Finds every view of the add-device screen's layout once, in the constructor, and keeps each in a
 * final field named after its id, so the screen needs no lookups of its own. A view missing from
 * the layout leaves its field null, since findViewById returns null.
 */
package com.ixtetec.device.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.ixtetec.device.R;
import com.ixtetec.framework.view.UIHead;

/**
 * Binding of layout ixtetec_fragment_bluetooth_search, in the data-binding generator's form: one field per view id.
 */
public final class IxtetecFragmentBluetoothSearchBinding extends ViewDataBinding {

    public final UIHead head;
    public final Button nextButton;
    public final ImageView searchImage;
    public final ImageView deviceImage;
    public final TextView titleText;
    /**
     * The six step rows are numbered alike across three groups: stepLayoutN holds stepTextN and
     * stepIconN for the same step.
     */
    public final LinearLayout stepLayout1;
    public final LinearLayout stepLayout2;
    public final LinearLayout stepLayout3;
    public final LinearLayout stepLayout4;
    public final LinearLayout stepLayout5;
    public final LinearLayout stepLayout6;
    public final TextView stepText1;
    public final TextView stepText2;
    public final TextView stepText3;
    public final TextView stepText4;
    public final TextView stepText5;
    public final TextView stepText6;
    public final ImageView stepIcon1;
    public final ImageView stepIcon2;
    public final ImageView stepIcon3;
    public final ImageView stepIcon4;
    public final ImageView stepIcon5;
    public final ImageView stepIcon6;
    public final LinearLayout deviceList;
    public final EditText nameEdit;

    public IxtetecFragmentBluetoothSearchBinding(View root) {
        // The superclass takes the root first; each lookup after it searches only the root's own
        // subtree by id.
        super(root);
        head = root.findViewById(R.id.head);
        nextButton = root.findViewById(R.id.next_button);
        searchImage = root.findViewById(R.id.search_image);
        deviceImage = root.findViewById(R.id.device_image);
        titleText = root.findViewById(R.id.title_text);
        stepLayout1 = root.findViewById(R.id.step_layout_1);
        stepLayout2 = root.findViewById(R.id.step_layout_2);
        stepLayout3 = root.findViewById(R.id.step_layout_3);
        stepLayout4 = root.findViewById(R.id.step_layout_4);
        stepLayout5 = root.findViewById(R.id.step_layout_5);
        stepLayout6 = root.findViewById(R.id.step_layout_6);
        stepText1 = root.findViewById(R.id.step_text_1);
        stepText2 = root.findViewById(R.id.step_text_2);
        stepText3 = root.findViewById(R.id.step_text_3);
        stepText4 = root.findViewById(R.id.step_text_4);
        stepText5 = root.findViewById(R.id.step_text_5);
        stepText6 = root.findViewById(R.id.step_text_6);
        stepIcon1 = root.findViewById(R.id.step_icon_1);
        stepIcon2 = root.findViewById(R.id.step_icon_2);
        stepIcon3 = root.findViewById(R.id.step_icon_3);
        stepIcon4 = root.findViewById(R.id.step_icon_4);
        stepIcon5 = root.findViewById(R.id.step_icon_5);
        stepIcon6 = root.findViewById(R.id.step_icon_6);
        deviceList = root.findViewById(R.id.device_list);
        nameEdit = root.findViewById(R.id.name_edit);
    }
}
