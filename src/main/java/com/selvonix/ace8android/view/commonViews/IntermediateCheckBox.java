/*
 * A checkbox with a third, unknown state, shown through a custom drawable state that is set when
 * the state is Unknown and negated otherwise. Every change goes through setState, which also
 * drives the plain checked flag so that only Checked is checked. setChecked maps to Checked or
 * Unchecked, and toggle cycles Unknown, Unchecked, Checked and back. Each real change, and each
 * forced sync in setup, is reported through OnStateChangedListener instead of the standard checked
 * listener, which is refused.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.selvonix.ace8android.R;

/**
 * Intermediate checkbox is checkbox with 3 states which allows to show
 * it the data is in unknown, checked or unchecked state.
 * <p>It supports toggle and defines new state list item.
 */
public class IntermediateCheckBox extends AppCompatCheckBox {

    private static final int[] STATE_UNKNOWN = {R.attr.state_unknown};
    /**
     * This uses the negated attribute of STATE_UNKNOWN, so the branches of onCreateDrawableState
     * merge opposite states.
     */
    private static final int[] STATE_NOT_UNKNOWN =  {-R.attr.state_unknown};

    private OnStateChangedListener onStateChangedListener = null;

    private State currentState = State.Unknown;
    /**
     * Mirrors whether currentState is Unknown, and is the value the drawable state reads.
     */
    private boolean unknown = true;

    public IntermediateCheckBox( Context context ) {
        super( context );
        setup();
    }

    public IntermediateCheckBox( Context context, AttributeSet attrs ) {
        super( context, attrs );
        readAttributeSet(attrs);
        setup();
    }

    public IntermediateCheckBox( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        readAttributeSet(attrs);
        setup();
    }

    private void readAttributeSet(AttributeSet attrs){
        final TypedArray checkbox = getContext().obtainStyledAttributes(attrs, R.styleable.IntermediateCheckBox );
        final int indexCount = checkbox.getIndexCount();

        for (int i = 0; i < indexCount; i++) {
            int attr = checkbox.getIndex(i);
            switch (attr) {
                case 0: { // current state
                    // Falls back to the Unchecked ordinal when the attribute has no integer. The
                    // value must be 0 to 2 because getState indexes values() directly.
                    currentState = State.getState(checkbox.getInt(attr, State.Unchecked.ordinal()));
                    break;
                }
                default: {
                    break;
                }
            }
        }

        checkbox.recycle();
    }

    @Override
    public void toggle() {
        setState(State.getNextState(currentState));
    }


    private void setup() {
        // An explicit non-Unknown state from XML wins. Otherwise a checked flag already set during
        // superclass construction becomes Checked.
        if(currentState != State.Unknown) {
            setState(currentState, true);
        } else {
            if(isChecked()){
                setState(State.Checked, true);
            } else {
                // Sync UI with current state value
                setState(currentState, true);
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the single merged state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        return unknown ?
                mergeDrawableStates(drawableState, STATE_UNKNOWN)
                : mergeDrawableStates(drawableState, STATE_NOT_UNKNOWN);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        throw new UnsupportedOperationException("OnCheckedChangeListener is not supported for IntermediateCheckBox, use setOnStateChangedListener instead");
    }

    public void setOnStateChangedListener(OnStateChangedListener listener){
        onStateChangedListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Routes checked changes into the three-state model, so isChecked always agrees with
        // currentState.
        setState(checked ? State.Checked : State.Unchecked);
    }

    public State getState(){
        return currentState;
    }

    public boolean isUnknown(){
        return unknown;
    }

    public void setState(State state) {
        setState(state, false);
    }

    private void setState(State state, boolean forceStateChange) {
        if(state == null){
            state = State.Unknown;
        }

        // forceStateChange resyncs and notifies even when the state is unchanged, so forced calls
        // here always reach the listener.
        if(forceStateChange || !state.equals(currentState)){
            unknown = State.Unknown.equals(state);
            currentState = state;
            // Only Checked sets the plain flag. Unknown and Unchecked both leave it false, so
            // isUnknown is what tells them apart.
            super.setChecked(State.Checked.equals(currentState));
            notifyStateChanged(currentState);
        }
    }

    private void notifyStateChanged(State state){
        if(onStateChangedListener != null){
            onStateChangedListener.onStateChanged(this, state);
        }
    }

    public static interface OnStateChangedListener {

        /**
         * Called when checkbox state is changed
         *
         * @param box current chack box state object
         * @param state new state which is set
         */
        void onStateChanged(IntermediateCheckBox box, State state);
    }

    public enum State {

        Unknown,
        Unchecked,
        Checked;

        public static State getState(int stateOrdinal){
            return values()[stateOrdinal];
        }

        public static State getNextState(State currentState){
            // Checked wraps back to Unknown, so Unchecked (1) goes to Checked (2) and then to
            // Unknown (0).
            int nextOrdinal = currentState.equals(Checked) ? Unknown.ordinal() : (currentState.ordinal()+1);
            return values()[nextOrdinal];
        }
    }
}
