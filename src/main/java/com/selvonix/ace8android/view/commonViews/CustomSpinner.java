/*
 * Extends the AppCompat spinner so that an extra selection listener is called on every
 * programmatic setSelection, even when the position stays the same. It also reports when the
 * dropdown opens and closes. performClick marks the spinner open, and the next regain of window
 * focus marks it closed, with each change sent once to the state listener. In the layout editor it
 * fills itself with a one-item adapter built from the preview layout and text read from XML
 * attributes.
 */
package com.selvonix.ace8android.view.commonViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.selvonix.ace8android.R;

/**
 * Custom spinner which fires selection events even when value remains the same,
 * reports open state changes and displays preview text in layout preview
 */
public class CustomSpinner extends AppCompatSpinner {

    /**
     * True from a click until the window regains focus.
     */
    private boolean isOpen = false;

    private OnStateChangedListener onStateChangedListener;
    /**
     * Extra listener set through setOnItemSelectedExListener, separate from the standard listener
     * of the superclass.
     */
    private AdapterView.OnItemSelectedListener listener;

    /**
     * Defaults used for the editor preview unless XML attributes override them.
     */
    private int spinnerPreviewLayout = android.R.layout.simple_spinner_item;
    private String spinnerPreviewText = "Preview";

    public CustomSpinner(Context context) {
        super(context);
        setup();
    }

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
        setup();
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    @TargetApi(21)
    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributeSet(attrs);
        setup();
    }

    /**
     * Reads the preview layout and text, and recycle releases the typed array once the loop is
     * done.
     */
    private void readAttributeSet(AttributeSet attrs){
        final TypedArray customSpinnerAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSpinner);
        final int indexCount = customSpinnerAttributes.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = customSpinnerAttributes.getIndex(i);
            switch (attr) {
                case 0: { // preview layout
                    spinnerPreviewLayout = customSpinnerAttributes.getResourceId(attr, android.R.layout.simple_spinner_item); // By default Android spinner item
                    break;
                }
                case 1: { // preview text
                    spinnerPreviewText = customSpinnerAttributes.getString(attr);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        customSpinnerAttributes.recycle();
    }

    private void setup(){
         // In the XML constructors this runs after the attributes are read, so the preview uses
         // them.
         onPreview();
    }

    /**
     * Build preview data which is shown in Android Studio preview trough focus on layout.xml
     */
    protected void onPreview() {
        // Runs only in the layout editor, so at runtime the caller supplies the adapter.
        if (isInEditMode()) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), spinnerPreviewLayout);
            adapter.add(spinnerPreviewText);
            setAdapter(adapter);
        }
    }

    @Override
    public void setSelection(int position, boolean animate){
        super.setSelection(position,animate);

        // Calls the listener after the superclass has moved the selection. A valid position passes
        // the selected view and id, and INVALID_POSITION passes null and id 0. Any other position,
        // such as 5 in a 3-item adapter, reports nothing.
        if(listener != null && getAdapter() != null){
            if (position >= 0 && position < getAdapter().getCount()) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            } else if (position == AdapterView.INVALID_POSITION) {
                listener.onItemSelected(this, null, AdapterView.INVALID_POSITION, 0);
            }
        }
    }

    @Override // Always triggers onItemSelected callback
    public void setSelection(int position) {
        super.setSelection(position);
        // Hands the notification to setSelectionEx with animate false, so the listener is called
        // on every call.
        setSelectionEx(position, false);
    }

    /**
     * Sets the selection and notifies the extended listener unless animate is true.
     */
    public void setSelectionEx(int position, boolean animate) {
        super.setSelection(position);
        // With animate true the selection still changes, but the listener is not called.
        if (!animate) { // Trigger only when animate is false
            if (listener != null && getAdapter() != null) {
                if (position >= 0 && position < getAdapter().getCount()) {
                    listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
                } else if (position == AdapterView.INVALID_POSITION) {
                    listener.onItemSelected(this, null, AdapterView.INVALID_POSITION, 0);
                }
            }
        }
    }

    public void setOnItemSelectedExListener(AdapterView.OnItemSelectedListener listener){
        this.listener = listener;
    }

    public void setOnStateListener(OnStateChangedListener listener) {
        this.onStateChangedListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining focus while open counts as the dropdown closing, and the flag keeps repeated
        // focus events from reporting twice.
        if(isOpen && hasWindowFocus) {
            isOpen = false;

            if(onStateChangedListener != null){
                onStateChangedListener.openStateChanged(false);
            }
        }
    }

    @Override
    public boolean performClick() {
        // Reports open only once, before the superclass shows the dropdown.
        if(!isOpen) {
            isOpen = true;

            if(onStateChangedListener != null){
                onStateChangedListener.openStateChanged(true);
            }
        }

        return super.performClick();
    }

    public interface OnStateChangedListener {

        void openStateChanged(boolean isOpen);
    }
}
