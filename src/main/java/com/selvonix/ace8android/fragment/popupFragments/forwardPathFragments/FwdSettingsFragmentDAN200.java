/*
 * Shows the DAN200 forward-path settings layout as an adjustment screen that exchanges no data
 * with the device. The view is inflated and registered in contentViews. The refresh and save menu
 * actions call the inherited sendMessages and saveValues. Its own sendMessage, messageReceived and
 * saveValue overrides are empty, so this class itself builds, reads and writes no message.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.tsemp.message.EMSMessage;

public class FwdSettingsFragmentDAN200 extends BaseAdjustmentFragment implements OnBackPressedExtra{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view to container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_dan200, container, false);
        //Hack to focus changing
        ViewHelper.setupFocusHack(root);
        contentViews.add(root);

        // Without this, onOptionsItemSelected would never receive the refresh and save items
        // handled below.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

  

    //MENU

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                // The toast appears before saveValues runs, even though saveValue in this class
                // sends nothing.
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            default:
                // Items other than refresh and save go to the base class so its menu handling
                // still applies.
                return super.onOptionsItemSelected(item);
        }
    }

    //GET DATA
    @Override
    public void sendMessage() {

    }

    //GET DATA
    @Override
    public void messageReceived(EMSMessage message) {

    }

    //SET DATA
    @Override
    public void saveValue() {

    }


    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        // Constant true, with no dependence on screen state or unsaved edits.
        return true;
    }
}
