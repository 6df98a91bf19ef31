/*
 * Shows the high and low previous-target fields with a "same target" checkbox that, when checked,
 * copies the separately received targets into both fields and locks them. ValueReceived uses index
 * 0 for the high target and 1 for the low target. The fields' own callbacks use -1 and only
 * trigger the readiness check. The checkbox is enabled, and its first state chosen, once both
 * fields and both targets hold values.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnValueReceivedListener;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.ace8android.view.commonViews.SimpleCheckboxView;

public class PreviousTargetView extends LinearLayout implements OnValueReceivedListener {

    private View root;
    private PropertyTextView mHighMainPrevTarget;
    private PropertyTextView mLowMainPrevTarget;
    private SimpleCheckboxView mSameTarget;

    private String mHighTarget;
    private String mLowTarget;

    public PreviousTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PreviousTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public void setup(){



        root = inflate(getContext(), R.layout.view_prev_target_view, this);
        setOrientation(LinearLayout.VERTICAL);

        mHighMainPrevTarget = root.findViewById(R.id.high_main_prev_target);
        mLowMainPrevTarget = root.findViewById(R.id.low_main_prev_target);
        mSameTarget = root.findViewById(R.id.same_target);
        // Kept disabled until initCheckBox runs, so it cannot be toggled before the targets are
        // known.
        mSameTarget.setEnabled(false);


        // Index -1 sends these fields' updates to the default branch, where they only trigger the
        // readiness check.
        mHighMainPrevTarget.setValueReceivedListener(this, -1);
        mLowMainPrevTarget.setValueReceivedListener(this, -1);

    }


    @Override
    public void ValueReceived(View v, String val, Integer valueIndex) {

        switch (valueIndex){
            case 0:
                mHighTarget = val;
                // While checked, each new target is pushed into its field after marking the field
                // as changing.
                if(mSameTarget.isChecked()){
                    mHighMainPrevTarget.setValueChanging(true);
                    mHighMainPrevTarget.updateValue(val);
                }
                break;
            case 1:
                mLowTarget = val;
                if(mSameTarget.isChecked()){
                    mLowMainPrevTarget.setValueChanging(true);
                    mLowMainPrevTarget.updateValue(val);
                }
                break;

            default:
                break;
        }
        // The isEnabled test makes initCheckBox run once, since it ends by enabling the checkbox.
        if(!mSameTarget.isEnabled() && mHighMainPrevTarget.getValue() != null && mLowMainPrevTarget.getValue() != null && mHighTarget != null && mLowTarget != null){
            initCheckBox();
        }
    }

    private void initCheckBox(){
        // Starts checked only if both fields already equal the received targets; both targets are
        // non-null here because of the caller's check.
        if(mLowTarget.equals(mLowMainPrevTarget.getValue()) && mHighTarget.equals(mHighMainPrevTarget.getValue())){
            mSameTarget.setChecked(true);
            mHighMainPrevTarget.setEnabled(false);
            mLowMainPrevTarget.setEnabled(false);
            mLowMainPrevTarget.setValueChanging(true);
            mHighMainPrevTarget.setValueChanging(true);

        }

        // The listener is attached after the initial setChecked, so that call does not trigger it.
        mSameTarget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHighMainPrevTarget.setEnabled(!isChecked);
                mLowMainPrevTarget.setEnabled(!isChecked);
                mHighMainPrevTarget.setValueChanging(isChecked);
                mLowMainPrevTarget.setValueChanging(isChecked);
                // Unchecking restores each field through resetValue and checking copies the
                // targets in; either way both fields are marked changed.
                if(!isChecked){
                    mHighMainPrevTarget.resetValue();
                    mLowMainPrevTarget.resetValue();
                }else{
                    mHighMainPrevTarget.updateValue(mHighTarget);
                    mLowMainPrevTarget.updateValue(mLowTarget);
                }
                mHighMainPrevTarget.setValueChanged(true);
                mLowMainPrevTarget.setValueChanged(true);
            }
        });
        mSameTarget.setEnabled(true);
    }
}
