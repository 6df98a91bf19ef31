/*
 * Sets up a pilot settings screen with one or two PilotTableView tables and buttons that act on
 * them, and leaves loading and saving to the base class through the refresh and save actions. The
 * pilot count from UISettings decides whether the second table and its copy button appear. The
 * four control containers of each table in use are added to mContentViews. In ACX messaging style,
 * setupUI creates a shared CommonValues instance named pilot_measurement_types, gives each table
 * its bit masks and queries the instance once, and onResume registers it in
 * mCommunicatingElements. With the previous-amplifier setting on, two target views of the first
 * table feed a PreviousTargetView.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.intergration.CommonValues;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.commonViews.ValueView;
import com.selvonix.ace8android.view.fwdPathViews.PilotTableView;
import com.selvonix.ace8android.view.fwdPathViews.PreviousTargetView;

public class PilotSettingsFragment extends BaseFragment implements OnBackPressedExtra {

    private View root;
    private Button copySettingsButton;
    private Button setResButton;
    private Button setAllButton;
    private PilotTableView pilots1;
    /**
     * pilots2 stays null when the count is 1, which is why the level buttons check it.
     */
    private PilotTableView pilots2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_pilotsettings_2, container, false);
        setHasOptionsMenu(true);
        setupUI();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the instance looked up by this name already exists
        // from setupUI.
        if (UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACX) {
            mCommunicatingElements.add(CommonValues.getInstance("pilot_measurement_types"));
        }
    }

    private void setupUI() {

        copySettingsButton = (Button) root.findViewById(R.id.copy_settings_button);
        copySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the first table's settings onto the second. The button is hidden when the
                // count is 1, which is the case where pilots2 stays null.
                pilots2.setSettings(pilots1);
            }
        });

        setResButton = (Button) root.findViewById(R.id.set_res_levels_button);
        setResButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button and the set-all button below differ only in the flag, false here and
                // true there. Both act on every table in use.
                pilots1.setCurLevelAsTarget(false);
                if(pilots2 != null)
                    pilots2.setCurLevelAsTarget(false);
            }
        });

        setAllButton = (Button) root.findViewById(R.id.set_all_levels_button);
        setAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pilots1.setCurLevelAsTarget(true);
                if(pilots2 != null)
                    pilots2.setCurLevelAsTarget(true);
            }
        });

        // The first table is used for every pilot count.
        pilots1 = (PilotTableView)root.findViewById(R.id.pilot_table_1);
        mContentViews.add(((ViewGroup)pilots1.findViewById(R.id.control_container1)));
        mContentViews.add(((ViewGroup)pilots1.findViewById(R.id.control_container2)));
        mContentViews.add(((ViewGroup)pilots1.findViewById(R.id.control_container3)));
        mContentViews.add(((ViewGroup)pilots1.findViewById(R.id.control_container4)));

        // A count of 1 hides the second table, both titles and the copy button. Any other count
        // uses the second table.
        if((UISettings.getSettings().getPilotSettings().getCount()) == 1) {
            copySettingsButton.setVisibility(View.GONE);
            root.findViewById(R.id.pilot_table_2).setVisibility(View.GONE);
            root.findViewById(R.id.pilots_title_1).setVisibility(View.GONE);
            root.findViewById(R.id.pilots_title_2).setVisibility(View.GONE);
        } else {
            pilots2 = (PilotTableView)root.findViewById(R.id.pilot_table_2);
            mContentViews.add(((ViewGroup) pilots2.findViewById(R.id.control_container1)));
            mContentViews.add(((ViewGroup)pilots2.findViewById(R.id.control_container2)));
            mContentViews.add(((ViewGroup)pilots2.findViewById(R.id.control_container3)));
            mContentViews.add(((ViewGroup)pilots2.findViewById(R.id.control_container4)));
        }


        if (UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACX) {
            // With two pilots the masks are split: bits 1, 2 and 4 go to the first table, and 16,
            // 32 and 8 to the second, which also gets pilot 2 message names. With any other count,
            // the first table takes bits 1, 2, 4 and 8.
            if ((UISettings.getSettings().getPilotSettings().getCount()) == 2) {
                CommonValues.createInstace(getMainActivity(), "pilot_measurement_types");
                pilots1.setBits(new int[]{1, 2, 4}, "pilot_measurement_types");
                pilots2.setBits(new int[]{16, 32, 8}, "pilot_measurement_types");
                // Rows are frequency, value and target; each row lists high main, high reserve and
                // low main in that order.
                pilots2.setMessages(new String[][]{
                        {"high_main_pilot_2_freq", "high_reserve_pilot_2_freq", "low_main_pilot_2_freq"},
                        {"high_main_pilot_2_value", "high_reserve_pilot_2_value", "low_main_pilot_2_value"},
                        {"high_main_pilot_2_target", "high_reserve_pilot_2_target", "low_main_pilot_2_target"}
                });
                // The shared instance is queried once, after every table in use has its masks.
                CommonValues.getInstance("pilot_measurement_types").sendMessage();
            } else {
                CommonValues.createInstace(getMainActivity(), "pilot_measurement_types");
                pilots1.setBits(new int[]{1, 2, 4, 8}, "pilot_measurement_types");
                CommonValues.getInstance("pilot_measurement_types").sendMessage();
            }
        }

        // Only the first table's high main and low main targets are wired, to slots 0 and 1 of the
        // PreviousTargetView. The view is then shown and added to mContentViews.
        if (UISettings.getSettings().getPilotSettings().getPreviousAmplifier() == true) {
            PreviousTargetView ptv = (PreviousTargetView) root.findViewById(R.id.prev_amplifier_container);

            ValueView vv = (ValueView) pilots1.findViewById(R.id.high_main_target_view);
            vv.setValueReceivedListener(ptv, 0);
            vv = (ValueView) pilots1.findViewById(R.id.low_main_target_view);
            vv.setValueReceivedListener(ptv, 1);

            ptv.setVisibility(View.VISIBLE);
            mContentViews.add(ptv);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = true;
        switch (item.getItemId()) {
                case R.id.action_refresh:
                    // Refresh calls the base class's sendMessages(true), and save calls saveValues
                    // after the toast.
                    sendMessages(true);
                    break;
                case R.id.action_save:
                    Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                    saveValues();
                    break;
                default:
                    retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    public boolean OnBackPressExit() { return true; }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

}
