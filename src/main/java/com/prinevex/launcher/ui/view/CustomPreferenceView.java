/*
 * Builds one horizontal settings row from its layout attributes: the title text and whether the
 * switch is shown. The switch reports its state from a click listener rather than a checked-change
 * listener, so code that calls setChecked fires nothing. An owner can therefore restore a saved
 * value without causing a save. Rows without prefToggle still hold a switch; it is only hidden.
 */
package com.prinevex.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.prinevex.launcher.R;
import com.prinevex.launcher.util.DisplayUtils;

/**
 * One settings row: a title (layout attribute prefTitle) and, on toggle rows (prefToggle), a switch.
 * Only the user's flip of the switch reaches the listener; setChecked does not.
 */
public class CustomPreferenceView extends LinearLayout {
    private final Switch toggle;
    private OnPreferenceListener listener;

    public CustomPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp of padding on every side, converted with the system display density.
        int padding = DisplayUtils.dpToPx(16);
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(context).inflate(R.layout.custom_preference_view, this, true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferenceView);
        ((TextView) findViewById(R.id.custom_preference_title))
                .setText(a.getString(R.styleable.CustomPreferenceView_prefTitle));
        toggle = findViewById(R.id.custom_preference_switch);
        // The toggle attribute defaults to false, so a row that omits it shows only its title.
        toggle.setVisibility(a.getBoolean(R.styleable.CustomPreferenceView_prefToggle, false) ? VISIBLE : GONE);
        a.recycle();
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time this listener runs the switch has already toggled, so isChecked
                // returns the new state.
                if (listener != null) listener.onPreferenceChanged(CustomPreferenceView.this, toggle.isChecked());
            }
        });
    }

    public void setOnPreferenceListener(OnPreferenceListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return toggle.isChecked();
    }

    public void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    public interface OnPreferenceListener {
        void onPreferenceChanged(CustomPreferenceView view, boolean checked);
    }
}
