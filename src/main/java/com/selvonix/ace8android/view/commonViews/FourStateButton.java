/*
 * A checkbox that cycles through four states, None, FirstHalf, SecondHalf and Full, and exposes
 * the current one as a custom drawable state so a selector can draw each. toggle moves to the next
 * state and jumps over any half that the XML attributes mark as skipped. setState stores the
 * state, keeps the checked flag true for every state except None, and refreshes the drawable. The
 * standard checked listener is refused and outside calls to setChecked are ignored, so callers
 * only learn of state changes through OnStateChangedListener.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.selvonix.ace8android.R;

/**
 * Normal checkboxes do only have states: No, Yes.
 * <p/>
 * Extensions of android button allows to toggle it by clicking it if checkbox state handling is used:
 * No State -> FirstHalf -> SecondHalf -> Full -> No State and so on.
 */
public class FourStateButton extends AppCompatCheckBox {

    /**
     * Single-attribute state sets merged into the drawable state, one for each State.
     */
    private static final int[] STATE_NONE = {R.attr.state_none};
    private static final int[] STATE_FIRST_HALF =  {R.attr.state_firsthalf};
    private static final int[] STATE_SECOND_HALF =  {R.attr.state_secondhalf};
    private static final int[] STATE_FULL =  {R.attr.state_full};

    private OnStateChangedListener onStateChangedListener = null;

    private State currentState = State.None;
    /**
     * Both flags are read from XML. toggle jumps over a skipped half, while setState turns a
     * skipped half into None.
     */
    private boolean skipSecondHalf = false; // Allows to skip state
    private boolean skipFirstHalf = false; // Allows to skip state


    public FourStateButton( Context context ) {
        super( context );
        setup();
    }

    public FourStateButton( Context context, AttributeSet attrs ) {
        super( context, attrs );
        readAttributeSet(attrs);
        setup();
    }

    public FourStateButton( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        readAttributeSet(attrs);
        setup();
    }

    private void readAttributeSet(AttributeSet attrs){
        final TypedArray fourstatebutton = getContext().obtainStyledAttributes(attrs, R.styleable.FourStateButton );
        final int indexCount = fourstatebutton.getIndexCount();

        for (int i = 0; i < indexCount; i++) {
            int attr = fourstatebutton.getIndex(i);
            switch (attr) {
                case 0: { // current state
                    // State.getState indexes values() directly, so the stored integer must be 0 to
                    // 3.
                    currentState = State.getState(fourstatebutton.getInt(attr, State.None.ordinal()));
                    break;
                }
                case 1: { // skip first half
                    skipFirstHalf = fourstatebutton.getBoolean(attr, false);
                    break;
                }
                case 2: { // skip second half
                    skipSecondHalf = fourstatebutton.getBoolean(attr, false);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        fourstatebutton.recycle();
    }

    @Override
    public void toggle() {
        // For example, None with skipFirstHalf goes to SecondHalf, and with both flags set None
        // goes straight to Full.
        setState(getNextValidState(currentState));
    }

    /**
     * The recursion ends because at most two states are skipped, and None and Full are never
     * skipped.
     */
    private State getNextValidState(State state){
        State newState = State.getNextState(state);

        if(skipFirstHalf && newState == State.FirstHalf){
            newState = getNextValidState(newState);
        } else if(skipSecondHalf && newState == State.SecondHalf){
            newState = getNextValidState(newState);
        }

        return newState;
    }

    /**
     * Forces the sync even though the state equals its initial value, so the checked flag and the
     * drawable match the attributes read in the constructor. No listener is notified because the
     * state is unchanged.
     */
    private void setup() {
        // Sync UI with current state value
        setState(currentState, true);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot because each branch merges exactly one custom state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (State.FirstHalf.equals(currentState)) { // Inclusion of new state, need to define additional state
            mergeDrawableStates(drawableState, STATE_FIRST_HALF);
        } else if (State.SecondHalf.equals(currentState)) { // Inclusion of new state, need to define additional state
            mergeDrawableStates(drawableState, STATE_SECOND_HALF);
        } else if (State.Full.equals(currentState)) { // Inclusion of new state, need to define additional state
            mergeDrawableStates(drawableState, STATE_FULL);
        } else {
            mergeDrawableStates(drawableState, STATE_NONE);
        }

        return drawableState;
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Throws so callers use the four-state listener instead. super.setChecked inside setState
        // does not go through this method.
        throw new UnsupportedOperationException("OnCheckedChangeListener is not supported for FourStateButton, use setOnStateChangedListener instead");
    }

    public void setOnStateChangedListener(OnStateChangedListener listener){
        onStateChangedListener = listener;
    }

    /**
     * Ignored; the checked value is only changed through setState, which calls super.setChecked.
     */
    @Override
    public void setChecked(boolean checked) {

    }

    public State getState(){
        return currentState;
    }

    public void setState(State state) {
        setState(state, false);
    }

    private void setState(State state, boolean forceStateChange) {
        // A null state is treated as None.
        State newState = state != null? state : State.None;

        // A skipped half passed here becomes None rather than the next state, unlike in toggle.
        // The check reads the argument, so a null argument is not affected.
        if(skipFirstHalf && state == State.FirstHalf){
            newState = State.None;
        }

        if(skipSecondHalf && state == State.SecondHalf){
            newState = State.None;
        }

        boolean stateChanged = !newState.equals(currentState);

        // forceStateChange syncs the view without notifying when the state is unchanged, as in
        // setup.
        if (forceStateChange || stateChanged) {

            currentState = newState;
            boolean checked = !State.None.equals(newState);

            // super.setChecked is used because the class's own setChecked does nothing. When the
            // checked flag already matches, for example from FirstHalf to Full, only the drawable
            // state is refreshed so the selector picks up the new attribute.
            if (isChecked() != checked) {
                super.setChecked(checked);
            } else {
                refreshDrawableState();
            }

            if (stateChanged) {
                notifyStateChanged(currentState);
            }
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
        void onStateChanged(FourStateButton box, State state);

    }

    public enum State {

        None,
        FirstHalf,
        SecondHalf,
        Full;

        public static State getState(int stateOrdinal){
            // There is no bounds check, so an ordinal outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return values()[stateOrdinal];
        }

        public static State getNextState(State currentState){
            // Full wraps back to None, and every other state moves to the next ordinal, for
            // example FirstHalf (1) to SecondHalf (2).
            int nextOrdinal = currentState.equals(Full) ? None.ordinal() : (currentState.ordinal()+1);
            return values()[nextOrdinal];
        }

        public static State getState(boolean isFirstHalfChecked, boolean isSecondHalfChecked){
            // Both flags true gives Full, one flag alone gives that half, and neither gives None.
            return isFirstHalfChecked && isSecondHalfChecked ? Full : isFirstHalfChecked ? FirstHalf : isSecondHalfChecked ? SecondHalf : None;
        }
    }

}
