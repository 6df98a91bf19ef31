/*
 * Extends the AppCompat edit text with an optional length limit, a done action and a change
 * listener that receives the text from before and after each edit. Enter keys that the superclass
 * does not handle before the input method, and the done key once showDoneKey has been called, both
 * lead to onDone. onDone notifies the done listener and then closes the input unless easy
 * multi-editing is enabled in Preferences. An unhandled back key closes the input directly. The
 * text watcher records the old text in beforeTextChanged and compares it in afterTextChanged, so
 * the listener fires only when the string really differs.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;

/**
 * EditText workaround class to get notified of input keyboard action events.
 */

public class CustomEditText extends AppCompatEditText {
    /**
     * Shared empty filter array, used to clear any length limit.
     */
    private static final InputFilter[] NO_FILTERS = new InputFilter[0];
    private OnTextChangedListener textChangedListener;
    /**
     * Stays -1 while no limit is set, and getMaxLength returns it unchanged.
     */
    private int mMaxCharacters = -1;
    /**
     * Text captured by the watcher before each change and compared after it.
     */
    private String oldText;
    private OnImeBackListener mOnImeBackListener = null;
    private OnDoneListener onDoneListener;


    public CustomEditText(Context context, AttributeSet attrs) {
        // Delegates with the theme attribute R.attr.customEditTextStyle as the default style.
        this(context, attrs, R.attr.customEditTextStyle);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomEditText(Context context) {
        this(context, null);
    }


    /**
     * A positive value replaces all filters with a single length filter, so 10 caps input at 10
     * characters. Zero or a negative value removes every filter, including any set elsewhere, and
     * resets the limit to -1.
     */
    public void setMaxLength(int maxCharacters) {
        if (maxCharacters > 0) {
            mMaxCharacters = maxCharacters;
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxCharacters)});
        } else {
            mMaxCharacters = -1;
            setFilters(NO_FILTERS);
        }
    }

    public int getMaxLength() {
        return mMaxCharacters;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The superclass handles the key first, and enter and back are only taken over when it did
        // not.
        boolean handledKey = super.onKeyPreIme(keyCode, event);
        if (!handledKey) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Both down and up events are consumed, but only the up event triggers onDone, so
                // one press reports once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onDone();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Closes the keyboard here and consumes back, so the default back handling does
                // not run for this event.
                InputMethodCloser.closeInput(this);
                return true;
            }
        }
        return handledKey;
    }

    public void setOnImeBackListener(OnImeBackListener listener) {
        mOnImeBackListener = listener;
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        textChangedListener = listener;
        if (textChangedListener != null) {
            // Removing first keeps a second non-null listener from registering the watcher twice
            // and firing each change twice.
            removeTextChangedListener(textWatcher);
            addTextChangedListener(textWatcher);
        } else {
            removeTextChangedListener(textWatcher);
        }
    }

    public void setOnDoneListener(OnDoneListener listener) {
        onDoneListener = listener;
    }

    /**
     * Allows to show "Done" key to perform quick close of keyboard
     */
    public void showDoneKey() {
        // Sets the done action and an editor action listener, replacing any listener set before.
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    onDone();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The listener is told first, and the keyboard is then closed unless easy multi-editing is on,
     * in which case it stays open.
     */
    private void onDone() {
        if (onDoneListener != null) {
            onDoneListener.onDone(this);
        }
        if(!Preferences.isEasyMultiEditingEnabled()){
            InputMethodCloser.closeInput(this);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot taken before the edit, which afterTextChanged compares against.
            oldText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newText = s.toString();
            // Skips edits that leave the string unchanged, for example replacing "a" with "a".
            if (!oldText.equals(newText)) {
                textChangedListener.onTextChanged(CustomEditText.this, oldText, newText);
            }
        }
    };




}
