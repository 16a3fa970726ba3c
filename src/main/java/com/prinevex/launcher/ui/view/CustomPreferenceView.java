package com.prinevex.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.prinevex.launcher.R;

/**
 * One settings row: a title (layout attribute prefTitle) and, on toggle rows (prefToggle), a switch.
 * Only the user's flip of the switch reaches the listener; setChecked does not.
 */
public class CustomPreferenceView extends LinearLayout {
    private final TextView titleView;
    private Switch toggle;
    private OnPreferenceListener listener;

    public CustomPreferenceView(Context context) {
        this(context, null);
    }

    public CustomPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        setPadding(padding, padding, padding, padding);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferenceView);
        titleView = new TextView(context);
        titleView.setText(a.getString(R.styleable.CustomPreferenceView_prefTitle));
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (a.getBoolean(R.styleable.CustomPreferenceView_prefToggle, false)) {
            toggle = new Switch(context);
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPreferenceChanged(CustomPreferenceView.this, toggle.isChecked());
                }
            });
            addView(toggle);
        }
        a.recycle();
    }

    public void setOnPreferenceListener(OnPreferenceListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return toggle != null && toggle.isChecked();
    }

    public void setChecked(boolean checked) {
        if (toggle != null) toggle.setChecked(checked);
    }

    public interface OnPreferenceListener {
        void onPreferenceChanged(CustomPreferenceView view, boolean checked);
    }
}
