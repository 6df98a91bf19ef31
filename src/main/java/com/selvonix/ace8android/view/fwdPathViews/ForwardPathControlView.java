/*
 * Compound LinearLayout for a forward signal path. It inflates a normal or mirrored layout, finds
 * its sliders, offset views, input-gain view and plugin chooser, and drives them as a group. The
 * constructor must read attributes before setup, since the mirror flag picks the layout and the
 * focus flag sets the sliders' first focus state. setupListeners is a separate call the owner
 * makes after construction. It hooks the sliders' edit texts so that a first focus calls
 * changeFocus, which flips the layout weight, pushes focus to the five sliders and tells an
 * optional listener. setAdjustmentMode decides which children are enabled, and the show methods
 * set which are visible.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.AdjustmentModeAC3x00;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.fwdPathViews.offsetViews.OffsetAdjustmentView;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public class ForwardPathControlView extends LinearLayout {

    private SliderAdjustmentView mInputLevelView;
    private FwdOePropertyTextView mOpticalPower;
    private SliderAdjustmentView mGainView;
    private SliderAdjustmentView mSlopeView;
    private OffsetAdjustmentView mGainOffsetView;
    private OffsetAdjustmentView mSlopeOffsetView;
    private SliderAdjustmentView mInputSlopeView;
    private SliderAdjustmentView mTotalGainView;
    private InputGainView mInputGainView;
    private PluginChooserView pluginChooserView;
    private View root;
    private OnChangeFocusExtraListener onFocusChangeExtraListener;

    /**
     * Starts from the second styleable attribute, and changeFocus flips it after that.
     */
    public boolean mOnFocus;
    private boolean mMirrorView;

    /**
     * Read only when a MANUAL mode is applied, where it decides whether the input-level slider is
     * enabled.
     */
    private boolean mEnableInputLevel = true;

    /**
     * readAttributeSet must come first, because setup reads mMirrorView and mOnFocus.
     */
    public ForwardPathControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //read attribute set.
        readAttributeSet(attrs);

        setup();
    }

    /**
     * Indexes 0 and 1 are the first two entries of the ForwardPathControlView styleable; a missing
     * attribute leaves its flag false.
     */
    private void readAttributeSet(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ForwardPathControlView);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    mMirrorView = a.getBoolean(attr, false);
                    break;

                case 1:
                    mOnFocus = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();
    }

    private void setup() {
        //create view
        if (!mMirrorView) {
            // Passing this as the root attaches the layout to this view, and inflate then returns
            // this, so root is this view itself.
            root = View.inflate(getContext(), R.layout.view_forwardpathcontrol, this);
        } else {
            root = View.inflate(getContext(), R.layout.view_forwardpathcontrol_mirrored, this);
        }

        this.setOrientation(VERTICAL);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setBackgroundResource(R.color.fragment_background);



        //find views
        mInputLevelView = (SliderAdjustmentView) this.root.findViewById(R.id.adjustment_optical_input);
        mOpticalPower = (FwdOePropertyTextView) this.root.findViewById(R.id.optical_power_view);
        mGainView = (SliderAdjustmentView) this.root.findViewById(R.id.adjustment_gain);
        mSlopeView = (SliderAdjustmentView) this.root.findViewById(R.id.adjustment_slope);

        mGainOffsetView = (OffsetAdjustmentView) this.root.findViewById(R.id.offset_gain);
        mSlopeOffsetView = (OffsetAdjustmentView) this.root.findViewById(R.id.offset_slope);

        pluginChooserView = (PluginChooserView) this.root.findViewById(R.id.pluginChooserView);

        mInputSlopeView = (SliderAdjustmentView) this.root.findViewById(R.id.input_slope);
        mInputGainView = (InputGainView) this.root.findViewById(R.id.input_gain);

        mTotalGainView = (SliderAdjustmentView) this.root.findViewById(R.id.total_gain);


        //setup what is showing and what is not
        setFocus(mOnFocus);

    }

    /**
     * Each listener does the same thing for its own slider. An enabled edit text gaining focus
     * while mOnFocus is false calls changeFocus, so from false it becomes true with weight 0.
     * Losing focus never calls it. The slider is marked as changing for exactly as long as its
     * edit text has focus.
     */
    public void setupListeners() {
        View.OnFocusChangeListener onFocusChangeListener1 = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isEnabled() && !mOnFocus && hasFocus) {
                    changeFocus();
                }
                mGainView.setValueChanging(hasFocus);
            }
        };
        View.OnFocusChangeListener onFocusChangeListener2 = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isEnabled() && !mOnFocus && hasFocus) {
                    changeFocus();
                }
                mSlopeView.setValueChanging(hasFocus);
            }
        };
        View.OnFocusChangeListener onFocusChangeListener3 = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isEnabled() && !mOnFocus && hasFocus) {
                    changeFocus();
                }
                mInputLevelView.setValueChanging(hasFocus);
            }
        };
        View.OnFocusChangeListener onFocusChangeListener4 = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isEnabled() && !mOnFocus && hasFocus) {
                    changeFocus();
                }
                mInputSlopeView.setValueChanging(hasFocus);
            }
        };
        View.OnFocusChangeListener onFocusChangeListener5 = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isEnabled() && !mOnFocus && hasFocus) {
                    changeFocus();
                }
                mTotalGainView.setValueChanging(hasFocus);
            }
        };
        // Each slider's child with id editText gets the listener, replacing any focus listener set
        // on it earlier.
        mGainView.findViewById(R.id.editText).setOnFocusChangeListener(onFocusChangeListener1);
        mSlopeView.findViewById(R.id.editText).setOnFocusChangeListener(onFocusChangeListener2);
        mInputLevelView.findViewById(R.id.editText).setOnFocusChangeListener(onFocusChangeListener3);
        mInputSlopeView.findViewById(R.id.editText).setOnFocusChangeListener(onFocusChangeListener4);
        mTotalGainView.findViewById(R.id.editText).setOnFocusChangeListener(onFocusChangeListener5);
    }

    public void changeFocus() {
        //expand view
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.getLayoutParams();
        // The flag flips first, so setFocus and the extra listener both see the new state. true
        // sets weight 0, false sets weight 1.
        mOnFocus = !mOnFocus;
        if (mOnFocus) {
            params.weight = 0;
        } else {
            params.weight = 1;
        }
        root.setLayoutParams(params);
        setFocus(mOnFocus);
        if (onFocusChangeExtraListener != null) {
            onFocusChangeExtraListener.onFocusChanged(this, mOnFocus);
        }
    }

    /**
     * The parameter shadows the field and is only passed on to the five sliders; the offset,
     * input-gain and plugin views are not touched.
     */
    public void setFocus(boolean mOnFocus) {
        mGainView.setFocus(mOnFocus);
        mSlopeView.setFocus(mOnFocus);
        mInputLevelView.setFocus(mOnFocus);
        mInputSlopeView.setFocus(mOnFocus);
        mTotalGainView.setFocus(mOnFocus);
    }

    /**
     * Picks the overload by runtime type; null or any other enum type matches neither branch and
     * changes nothing.
     */
    public void setAdjustmentMode(ValueIndexedEnum mode) {
        if (mode instanceof AdjustmentMode) {
            AdjustmentMode adjMode = (AdjustmentMode) mode;
            setAdjustmentMode(adjMode);
        } else if (mode instanceof AdjustmentModeAC3x00) {
            AdjustmentModeAC3x00 adjMode = (AdjustmentModeAC3x00) mode;
            setAdjustmentMode(adjMode);
        }
    }

    /**
     * Set adjustment mode
     */
    private void setAdjustmentMode(final AdjustmentMode adjustmentMode) {
        // The ordinal is passed through, and setStepRelatedAdjustmentMode turns it back into an
        // AdjustmentMode.
        setStepRelatedAdjustmentMode(adjustmentMode.ordinal());
        // With no default branch, any other constant changes only the step setting and leaves
        // every enable state as it was.
        switch (adjustmentMode) {
            case MANUAL:
                mInputLevelView.setEnabled(mEnableInputLevel);
                mGainView.setEnabled(true);
                mSlopeView.setEnabled(true);
                mInputSlopeView.setEnabled(true);
                mInputGainView.setEnabled(true);
                mTotalGainView.setEnabled(false);
                break;

            case OLC:
                mInputLevelView.setEnabled(false);
                mGainView.setEnabled(true);
                mSlopeView.setEnabled(true);
                mInputSlopeView.setEnabled(true);
                mInputGainView.setEnabled(false);
                mTotalGainView.setEnabled(true);
                break;

            case ALC_OLC:
                mInputLevelView.setEnabled(false);
                mGainView.setEnabled(false);
                mSlopeView.setEnabled(true);
                mInputSlopeView.setEnabled(true);
                mInputGainView.setEnabled(true, false);
                mTotalGainView.setEnabled(false);
                break;
        }
    }

    private void setAdjustmentMode(final AdjustmentModeAC3x00 adjustmentMode) {
        // The AC3x00 mode's ordinal is read as the AdjustmentMode at the same position for step
        // sizes.
        setStepRelatedAdjustmentMode(adjustmentMode.ordinal());
        switch (adjustmentMode) {
            case MANUAL:
                mInputLevelView.setEnabled(mEnableInputLevel);
                mGainView.setEnabled(true);
                mSlopeView.setEnabled(true);
                mInputSlopeView.setEnabled(true);
                mInputGainView.setEnabled(true);
                // In MANUAL, total gain is editable only under the ACE messaging style.
                if (UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACE) {
                    mTotalGainView.setEnabled(true);
                } else {
                    mTotalGainView.setEnabled(false);
                }
                break;

            case INT_MANUAL:
                mInputLevelView.setEnabled(false);
                mGainView.setEnabled(false);
                mSlopeView.setEnabled(true);
                mInputSlopeView.setEnabled(true);
                mInputGainView.setEnabled(false);
                mTotalGainView.setEnabled(true);
                break;

            case ALSC:
                mInputLevelView.setEnabled(false);
                mGainView.setEnabled(false);
                mSlopeView.setEnabled(false);
                mInputSlopeView.setEnabled(true);
                mInputGainView.setEnabled(true, false);
                mTotalGainView.setEnabled(false);
                break;
        }
    }

    /**
     * Set step related value to all SliderAdjustmentView
     */
    public void setStepRelatedAdjustmentMode(int value) {
        AdjustmentMode adjMode;
        // value must be below AdjustmentMode.values().length, or the array lookup throws
        // ArrayIndexOutOfBoundsException.
        adjMode = AdjustmentMode.values()[value];

        mGainView.setStepRelatedAdjustmentMode(adjMode);
        mSlopeView.setStepRelatedAdjustmentMode(adjMode);
        mInputLevelView.setStepRelatedAdjustmentMode(adjMode);
        mInputSlopeView.setStepRelatedAdjustmentMode(adjMode);
        mTotalGainView.setStepRelatedAdjustmentMode(adjMode);
    }


    public void showPluginChooser(boolean shouldShow) {
        // GONE, unlike INVISIBLE, also removes the view from layout, so the other children close
        // the gap.
        pluginChooserView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    public void showOptical(boolean shouldShow) {
        mInputLevelView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        mOpticalPower.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    public void showInput(boolean shouldShow) {
        mInputSlopeView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        mInputGainView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.stcInputImage).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    public void showTotal(boolean shouldShow) {
        // The path line is shown when the total-gain slider is hidden and hidden when it is shown.
        // The top margin of 16 is set on every call, even when hiding.
        root.findViewById(R.id.path_line_ex).setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        mTotalGainView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        mTotalGainView.setTopMargin(16);
    }

    public void showOffset(boolean shouldShow) {
        // Swaps the gain and slope sliders for their offset views, so only one of each pair is
        // visible.
        mGainView.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        mSlopeView.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        mGainOffsetView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        mSlopeOffsetView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

    }

    /**
     * Called at the end of changeFocus with the new mOnFocus value.
     */
    public interface OnChangeFocusExtraListener {
        void onFocusChanged(ForwardPathControlView view, boolean focus);
    }

    /**
     * Holds a single listener; a new call replaces the old one, and null stops the callbacks.
     */
    public void setOnFocusChangeExtraListener(OnChangeFocusExtraListener listener) {
        this.onFocusChangeExtraListener = listener;
    }

    public void setInputGainEnabled(boolean enable) {
        // Only stored here; it takes effect the next time a MANUAL mode is applied through
        // setAdjustmentMode.
        mEnableInputLevel = enable;
    }
}
