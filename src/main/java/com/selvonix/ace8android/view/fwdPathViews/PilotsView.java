/*
 * Builds the pilot table, a vertical block of up to four control rows, and shapes it from the
 * stored pilot settings. When the settings report a pilot count of 1, the second value column of
 * each row is hidden. The row titles are then rewritten, left-aligned and held to a fixed width.
 * Each row container is then shown or hidden by its own settings flag. Settings are read only
 * outside the layout editor preview.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ViewHelper;

public class PilotsView extends LinearLayout {

    private View root;
    private MainActivity mMainActivity;

    public PilotsView(Context context)
    {
        super(context);
        setup();
    }


    public PilotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup()
    {
        // The activity reference is kept only when the context is a MainActivity; otherwise it
        // stays null.
        if (getContext() instanceof MainActivity)
            mMainActivity = (MainActivity)getContext();

        root = View.inflate(getContext(), R.layout.view_pilots_table, this);
        setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        if (!isInEditMode()) {
            // For any other pilot count, the layout's own titles, gravity and second value columns
            // stay as inflated.
            if (UISettings.getSettings().getPilotSettings().getCount() == 1) {
                root.findViewById(R.id.high_main_valueview2).setVisibility(View.GONE);
                root.findViewById(R.id.high_reserve_valueview2).setVisibility(View.GONE);
                root.findViewById(R.id.low_main_valueview2).setVisibility(View.GONE);
                root.findViewById(R.id.low_reserve_valueview2).setVisibility(View.GONE);

                TextView highMainTitle  = root.findViewById(R.id.high_main_title);
                TextView highResTitle   = root.findViewById(R.id.high_res_title);
                TextView lowMainTitle   = root.findViewById(R.id.low_main_title);
                TextView lowResTitle    = root.findViewById(R.id.low_res_title);

                highMainTitle.setGravity(Gravity.LEFT);
                highResTitle.setGravity(Gravity.LEFT);
                lowMainTitle.setGravity(Gravity.LEFT);
                lowResTitle.setGravity(Gravity.LEFT);

                highMainTitle.setText("High main");
                highResTitle.setText("High reserve");
                lowMainTitle.setText("Low main");
                lowResTitle.setText("Low reserve");

                // The minimum and maximum are both set to the same 110 dp value, so all four
                // titles get one width and the single remaining value column lines up across the
                // rows.
                int width = ViewHelper.pixelsFromDP(getContext(), 110);
                highMainTitle.setMinWidth(width);
                highResTitle.setMinWidth(width);
                lowMainTitle.setMinWidth(width);
                lowResTitle.setMinWidth(width);
                highMainTitle.setMaxWidth(width);
                highResTitle.setMaxWidth(width);
                lowMainTitle.setMaxWidth(width);
                lowResTitle.setMaxWidth(width);
            }
        }
        if (!isInEditMode()) {
            // Each of the four flags controls one row container on its own, so any combination can
            // be visible, including none.
            root.findViewById(R.id.control_container1).setVisibility(UISettings.getSettings().getPilotSettings().getHighMain() ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.control_container2).setVisibility(UISettings.getSettings().getPilotSettings().getHighRes() ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.control_container3).setVisibility(UISettings.getSettings().getPilotSettings().getLowMain() ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.control_container4).setVisibility(UISettings.getSettings().getPilotSettings().getLowRes() ? View.VISIBLE : View.GONE);
        }

    }
}
