/*
 * Lets the user pick a daily step target on a wheel of values from 2000 to 50000 in steps of 1000
 * and sends the chosen value to the device manager. onCreateView inflates the layout, runs
 * findViews and then setupViews. setupViews registers operationListener with the device manager
 * and schedules initWheel for 300 ms later. The header's confirm button shows a loading indicator
 * and calls setTargetStep. operationListener then dismisses the indicator and either shows a
 * failure toast or leaves the screen. The itemHeight field is shared: initWheel resizes it, and
 * each WheelItem reads it when it is built.
 */
package com.ixtetec.device.view.fragment;

import app.data.DeviceManagers;
import core.sdk.device.manager.DeviceManager;
import core.sdk.framework.util.DisplayUtil;
import framework.base.fragment.BaseFragment;
import framework.util.LoadingUtil;
import framework.util.ToastUtil;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtetec.device.R;
import com.ixtetec.framework.view.UIHead;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentTargetStep extends BaseFragment {

    public UIHead head;

    public WheelView<StepOption> wheelView;
    /**
     * Row height in dp, starting at 60. initWheel overwrites it to fit the wheel, and WheelItem
     * reads it at construction, so rows sized by it only match the wheel if initWheel has run
     * first.
     */
    public float itemHeight = 60f;

    /**
     * One wheel entry. value is the raw step count sent to the device, label is value formatted
     * for the default locale, and subtitle is the hint text shown under the number, possibly
     * empty.
     */
    public class StepOption {
        public String label;
        public String subtitle;
        public int value;

    }

    public TextView stepNumView;
    public TextView stepAvgView;

    /**
     * The loading indicator is dismissed whatever the outcome. Only result 0 closes the screen
     * through back(); any other value shows the failure toast and keeps the screen open so the
     * user can try again.
     */
    public final DeviceManager.ResultListener operationListener = new DeviceManager.ResultListener() {
        @Override
        public void onResult(int result, String msg) {
            LoadingUtil.dismiss();
            if (result != 0) {
                ToastUtil.show(activity, activity.getResources().getString(R.string.ixtetec_oper_fail));
                return;
            }

            FragmentTargetStep.this.back();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ixtetec_fragment_targetstep, null);
        findViews();
        setupViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // The listener is added in setupViews and must be removed here, since it calls back() and
        // reads activity after the view is gone.
        DeviceManagers.get(DeviceManager.class).removeListener(operationListener);

        super.onDestroyView();
    }

    public final void findViews() {
        head = rootView.findViewById(R.id.head);
        wheelView = rootView.findViewById(R.id.targetstep_step);
        stepNumView = rootView.findViewById(R.id.view_step_num);
        stepAvgView = rootView.findViewById(R.id.view_step_avg);
    }

    public final void setupViews() {
        head.setOnHeadClickListener(headListener);
        head.setTitle(activity.getResources().getString(R.string.ixtetec_targetstep_setting));
        head.setBackVisible(true);

        List<Integer> textIdList = new ArrayList<>();
        List<Integer> sortList = new ArrayList<>();

        // HeadClickListener acts only on buttonId 1, which is the value listed for this button in
        // sortList.
        textIdList.add(R.string.ixtetec_confirm);
        sortList.add(1);

        List<?> textList = head.addRightButtons(textIdList, sortList);
        // Only one button was added, so index 0 is the confirm button; it is recoloured only if
        // the returned entry is non-null.
        TextView textView = (TextView) textList.get(0);
        if (textView != null) {
            textView.setTextColor(activity.getResources().getColor(R.color.ixtetec_app_light));
        }

        stepAvgView.setText(getResources().getString(R.string.ixtetec_mid_step_target));

        // initWheel divides wheelView.getHeight(), which is 0 before layout. Running it 300 ms
        // later gives layout time to finish; until it runs, the wheel has no data.
        wheelView.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWheel();
            }
        }, 300);

        DeviceManagers.get(DeviceManager.class).addListener(operationListener, FragmentTargetStep.class.getName());
    }

    public final UIHead.OnHeadClickListener headListener = new HeadClickListener();
    private class HeadClickListener implements UIHead.OnHeadClickListener {
        @Override
        public void onHeadClick(int buttonId) {
            if (buttonId == 1) {
                // 设置
                StepOption option = wheelView.getSelectionItem();
                // A null selection, for example before initWheel has filled the wheel, sends
                // nothing and leaves the loading indicator hidden.
                if (option == null) {
                    return;
                }

                // The indicator stays up until operationListener receives a result.
                LoadingUtil.show(activity);
                DeviceManagers.get(DeviceManager.class).setTargetStep(option.value);

            }
        }
    }

    /**
     * Builds 49 options, from (50000 - 2000) / 1000 + 1. The option equal to the device's stored
     * target is preselected. If the stored target is 8000, index 6 is selected and that row shows
     * the last-time subtitle instead of its usual fixed hint. A target that is not on the 1000
     * grid, such as 2500, matches nothing and leaves index 0 (2000) selected.
     */
    public final void initWheel() {
        int step = DeviceManagers.get(DeviceManager.class).getSettings().targetStep;
        List<StepOption> stepArray = new ArrayList<>();

        int selectionIndex = 0;
        // Integer formatting with locale grouping, so 12000 shows as "12,000" under an English
        // locale.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.getDefault());

        for (int i = 2000; i <= 50000; i += 1000) {
            StepOption s = new StepOption();
            s.label = nf.format(i);
            s.value = i;

            // The stored-target match takes priority over the fixed subtitles in the switch below.
            if (i == step) {
                selectionIndex = stepArray.size();
                s.subtitle = activity.getResources().getString(R.string.ixtetec_sport_target_lasttime);

            } else {

                // Only these six values get a fixed hint; every other row gets an empty subtitle
                // rather than null.
                switch (s.value) {
                    case 3000:
                        s.subtitle = activity.getResources().getString(R.string.ixtetec_step_min);
                        break;

                    case 6000:
                        s.subtitle = activity.getResources().getString(R.string.ixtetec_min_num);
                        break;

                    case 8000:
                        s.subtitle = activity.getResources().getString(R.string.ixtetec_step_basketball_num);
                        break;

                    case 15000:
                        s.subtitle = activity.getResources().getString(R.string.ixtetec_step_football_num);
                        break;

                    case 30000:
                        s.subtitle = activity.getResources().getString(R.string.ixtetec_step_max);
                        break;

                    case 32000:
                        s.subtitle = activity.getResources().getString(R.string.ixtetec_sport_target_dis1);
                        break;

                    default:
                        s.subtitle = "";
                        break;
                }
            }

            stepArray.add(s);
        }


        // wheel height in dp
        int wheelHeight = DisplayUtil.pxToDp(wheelView.getHeight());
        // Example: a 400 dp wheel with 60 dp rows gives 6, cut to 5 below, and the row height
        // grows to 80 dp so the rows fill the wheel exactly. A wheel shorter than one row, or not
        // yet laid out, keeps one row of the default height.
        int item_num = Math.max(1, wheelHeight / (int) itemHeight);

        // item_num might be even, must be odd
        if (item_num % 2 == 0) {
            item_num -= 1;
        }

        // adjust item height
        itemHeight = Math.max(wheelHeight, itemHeight) / item_num;

        // wheel style
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = activity.getResources().getColor(R.color.ixtetec_app_light);
        style.textColor = activity.getResources().getColor(R.color.ixtetec_text_light);
        style.holoBorderColor = activity.getResources().getColor(R.color.ixtetec_transparent);
        style.holoBorderWidth = 0;
        // The centred row uses larger text (40) than the others (35).
        style.selectedTextSize = 40;

        style.backgroundColor = activity.getResources().getColor(R.color.ixtetec_transparent);
        style.textSize = 35;

        WheelAdapter adapter = new WheelAdapter(activity);
        wheelView.setWheelAdapter(adapter);
        wheelView.setSkin(WheelView.Skin.Holo);
        // setItemH and each WheelItem's layout height both take the adjusted itemHeight, so the
        // wheel's row spacing matches the row views.
        wheelView.setItemH((int) itemHeight);
        wheelView.setWheelData(stepArray);
        wheelView.setStyle(style);
        wheelView.setWheelSize(item_num);
        // Starts the wheel on the device's stored target, or on 2000 if none matched.
        wheelView.setSelection(selectionIndex);
        wheelView.setOnWheelItemSelectedListener(wheelSelectListener);

    }

    /**
     * This listener is the only place stepNumView gets text; it shows the label of the current
     * option and ignores null.
     */
    public final WheelView.OnWheelItemSelectedListener<StepOption> wheelSelectListener = new WheelView.OnWheelItemSelectedListener<StepOption>() {
        @Override
        public void onItemSelected(int position, StepOption option) {
            if (option == null) {
                return;
            }
            stepNumView.setText(option.label);
        }
    };

    /**
     * Rows come from getItem over the list passed to setWheelData. A recycled convertView is
     * reused as a WheelItem, and a new WheelItem is created only when none is supplied.
     */
    public class WheelAdapter extends BaseWheelAdapter<StepOption> {

        public final Context context;

        public WheelAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View bindView(int position, View convertView, ViewGroup parent) {
            WheelItem view = (WheelItem) convertView;
            if (view == null) {
                view = new WheelItem(context);
            }

            StepOption option = getItem(position);
            view.setNumText(option.label);
            view.setTitleText(option.subtitle);

            return view;
        }

    }

    /**
     * One wheel row holding the number, its subtitle and a pointer view. Its height is fixed at
     * construction from itemHeight, converted from dp to px.
     */
    public class WheelItem extends FrameLayout {
        public TextView numView;
        public TextView titleView;
        public View pointerView;

        public WheelItem(Context context) {
            super(context);
            initViews();
        }

        public final void initViews() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.ixtetec_ui_sport_target_item, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(itemHeight));
            this.addView(view, params);
            view.setBackgroundColor(activity.getResources().getColor(R.color.ixtetec_transparent));

            numView = view.findViewById(R.id.sport_target_item_num);
            titleView = view.findViewById(R.id.sport_target_item_title);
            pointerView = view.findViewById(R.id.view_pointer);
            pointerView.setBackgroundColor(activity.getResources().getColor(R.color.ixtetec_focus));
        }

        public final void setNumText(String text) {
            numView.setText(text);
        }

        public final void setTitleText(String text) {
            titleView.setText(text);
        }

    }
}
