/*
 * Shows a received reading and an editable offset for one named message, and sends edits back as a
 * save message. After the attributes are read, setup inflates either the normal or the mirror
 * layout and wires four listeners that keep the inherited valueChanging flag in step with the
 * user's editing. sendMessage asks for the current values. messageReceived puts the reading in the
 * text view and, when the user is idle and nothing is unsaved, puts the offset in the edit box.
 * saveValue sends the edited value only when it differs from the last received offset. The view is
 * enabled only while both an external flag and an internal flag are set: setEnabled sets the
 * external one, and the success of the last reply sets the internal one.
 */
package com.selvonix.ace8android.view.fwdPathViews.offsetViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffsetAdjustmentView extends AbstractAdjustmentView {

    private final static Logger logger = LoggerFactory.getLogger(OffsetAdjustmentView.class);
    /**
     * Values are kept as whole numbers in hundredths, so typed decimal text is multiplied by this
     * before it is stored.
     */
    private static final int VALUE_TO_VISIBLE_MULTIPLIER = 100;

    private boolean  mOnFocus;
    private boolean  mirrorView;
    private boolean  mTopLineVisible;
    private boolean  mBottomLineVisible;
    /**
     * Holds the app id of this view's last read request, so that replies to other requests are not
     * taken as value updates; it stays null until sendMessage has built a message.
     */
    private Integer  mMessageAppId;
    private View     root;
    private ImageView iconImageView;
    private View      topLineView, bottomLineView;

    protected TextView        textView;
    protected CustomEditText  editText;
    protected TextView        editTextPostFix;

    /**
     * Holds the internal flag, which follows whether the last reply was OK; externalEnabled holds
     * what callers passed to setEnabled.
     */
    private boolean enabled         = false;
    private boolean externalEnabled = false;

    /**
     * Attributes must be read before setup, because setup picks the layout from mirrorView and
     * then uses postFix, valueString and imageSrc.
     */
    public OffsetAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public OffsetAdjustmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    /**
     * Copies attributes from the SliderAdjustmentView styleable into inherited and local fields;
     * indexes not listed are ignored, and the TypedArray is recycled once the loop ends.
     */
    protected void readAttributeSet(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.SliderAdjustmentView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 9:
                    messageName = a.getString(attr);
                    break;
                case 14:
                    mOnFocus = a.getBoolean(attr, false);
                    break;
                case 15:
                    postFix = a.getString(attr);
                    break;
                case 0:
                    imageSrc = a.getResourceId(attr, 0);
                    break;
                case 25:
                    valueString = a.getString(attr);
                    break;
                case 18:
                    mBottomLineVisible = a.getBoolean(attr, false);
                    break;
                case 19:
                    mTopLineVisible = a.getBoolean(attr, false);
                    break;
                case 12:
                    mirrorView = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();
    }

    private void setup() {
        if( !mirrorView ) {
            root = View.inflate(getContext(), R.layout.view_offsetadjustmentview, this);
        }
        else {
            root = View.inflate(getContext(), R.layout.view_offsetadjustmentview_mirror, this);
        }
        textView = (TextView) root.findViewById(R.id.valueText);
        editText = (CustomEditText) root.findViewById(R.id.editText);
        editTextPostFix = (TextView) root.findViewById(R.id.editTextPostFix);
        iconImageView = (ImageView) root.findViewById(R.id.imageView);
        topLineView = root.findViewById(R.id.line_view_top);
        bottomLineView = root.findViewById(R.id.line_view_bottom);
        new InputMethodCloser(root, editText);
        // Change notifications stay off until the first received offset has been shown;
        // messageReceived turns them on after that.
        saveValueChangedSupport.setEnabled(false);
        setupViews();
    }

    private void setupViews() {
        editText.setOnImeBackListener(onImeBackListener);
        editText.setOnClickListener(onClickListener);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        editText.setOnEditorActionListener(onEditorActionListener);
        setPostFix(postFix);
        if( isInEditMode() ) {
            editText.setText(valueString);
            textView.setText(valueString);            
        }
        // A null imageSrc hides the icon but keeps its space; 0 leaves the layout's own image; any
        // other id replaces it.
        if(imageSrc == null) {
            iconImageView.setVisibility(View.INVISIBLE);
        }
        else if(imageSrc != 0) {
            iconImageView.setImageResource(imageSrc);
        }
        topLineView.setVisibility((mTopLineVisible)?(View.VISIBLE):(View.GONE));
        bottomLineView.setVisibility((mBottomLineVisible)?(View.VISIBLE):(View.GONE));
        // Both flags start false, so the view stays disabled until setEnabled(true) has been
        // called and an OK reply has arrived.
        setEnabled(false);
        setInternalEnabled(false);
    }

    /**
     * Closing the keyboard with Back ends editing, so incoming offsets can overwrite the field
     * again.
     */
    private final OnImeBackListener onImeBackListener = new OnImeBackListener() {
        @Override
        public void OnBack(CustomEditText customEditText) {
            valueChanging = false;
        }
    };

    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            valueChanging = true;
        }
    };

    private final OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            valueChanging = hasFocus;
        }
    };

    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ( EditorInfo.IME_ACTION_DONE == actionId ) {
                try {
                    // The typed number is parsed with the default locale's format and scaled by
                    // 100, so "1.25" (or "1,25") becomes 125; the result is rounded to the
                    // nearest hundredth.
                    Double d = NumberFormat.getInstance().parse(v.getText().toString()).doubleValue() * VALUE_TO_VISIBLE_MULTIPLIER;
                    // NumberFormat.parse reads a leading number and may ignore trailing text, so
                    // only text with no leading number reaches the catch below.
                    setOffsetValue((int) Math.round(d));
                }
                catch (ParseException e) {
                    // Not a valid number, reset value
                    editText.setText(valueString);
                }
                // Both paths consume the Done action; the keyboard stays open only when easy multi
                // editing is on.
                if( Preferences.isEasyMultiEditingEnabled() ) {
                    return true;
                }
                // Hide keyboard if easy multi editing is disabled
                InputMethodCloser.closeInput(v);
                return true;
            }
            return false;
        }
    };

    /**
     * Request value update for view
     */
    @Override
    public void sendMessage() {
        // Stores the app id so that messageReceived can tell the reply to this request apart from
        // other messages.
        EMSMessage msg = mMainActivity.createMessage(messageName);
        if( msg != null ) {
            mMessageAppId = msg.getAppId();
            mMainActivity.sendMessage(msg, this);
        }
    }
    
    @Override
    public void saveValue() {
        // Sends a save only when the edit differs from the last received offset; for example,
        // value 125 against a received 100 sends 125 as a short under "data" in the messageName +
        // "_save" message.
        if(receivedValue != value) {
            Map<String, Object> messageParams = new HashMap<>();
            messageParams.put("data", (short) value);
            EMSMessage msg = mMainActivity.createMessage(messageName + "_save", messageParams);
            saveAppId = msg.getAppId();
            mMainActivity.sendMessage(msg, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage msg) {
        // The save reply is checked first, before the activity and OK checks; clearing
        // valueChanged lets later reads overwrite the edit box again.
        if (saveAppId == msg.getAppId()) {
            logger.debug("Saved value");
            saveAppId = -1;
            valueChanged = false;
            return;
        }
        if(mMainActivity == null) {
            return;
        }
        // A failed reply changes the view only when it answers this view's own read request; then
        // the field shows N/A and the internal flag is cleared.
        if(!MessageHelper.isMessageOk(msg)) {
            if(mMessageAppId != null && mMessageAppId.equals(msg.getAppId())) {
                editText.setText("N/A");
                setInternalEnabled(false);
            }
            return;
        }
        // Any OK message sets the internal flag, including messages that do not match this view's
        // request.
        setInternalEnabled(true);
        Map<String, Object> results = mMainActivity.parseMessage(msg);
        if(results == null) {
            return;
        }
        if(mMessageAppId != null && mMessageAppId.equals(msg.getAppId())) {
            // OFFSET feeds the edit box and receivedValue, and VALUE feeds the read-only text;
            // nothing is updated unless both are present.
            Short servoXValue = StringUtils.numberValueOf(results.get("OFFSET"), Short.class);
            Short value = StringUtils.numberValueOf(results.get("VALUE"), Short.class);
            if( value != null && servoXValue != null ) {
                setValue(value);
                receivedValue = servoXValue;
                // The offset is shown only while the user is not editing and has no unsaved
                // change; firing is switched off around the update and switched back on
                // afterwards, which also enables notifications after the first reply.
                if( !valueChanging && !valueChanged ) {
                    // Do not fire value changed here
                    saveValueChangedSupport.setEnabled(false);
                    setOffsetValue(servoXValue);
                    saveValueChangedSupport.setEnabled(true);
                }
            }
        }
    }

    /**
     * Formats the hundredths value in the HUNDRETH_ONE style and adds a dB unit for the read-only
     * reading.
     */
    private void setValue(int value) {
        String formattedValueText = StringTools.getFormattedString(value, StringTools.StringFormatting.HUNDRETH_ONE);
        textView.setText( formattedValueText + " dB" );
    }

    /**
     * Refreshes valueString as well, because the parse-failure path in the editor listener
     * restores the field from it.
     */
    private void setOffsetValue(int offsetvalue) {
        value = offsetvalue;
        valueString = StringTools.getFormattedString(value, StringTools.StringFormatting.HUNDRETH_ONE);
        editText.setText(valueString);
        // fire value changed
        saveValueChangedSupport.fire(true);
    }

    public void setPostFix(String postFix) {
        editTextPostFix.setText( postFix );
    }

    /**
     * Combines the new internal flag with the external one; the edit box and postfix follow the
     * combined result.
     */
    private void setInternalEnabled(boolean enable) {
        enabled = enable;
        boolean newValue = externalEnabled && enabled;
        super.setEnabled(newValue);
        super.setEnabled(newValue);
        editText.setEnabled(newValue);
        editTextPostFix.setEnabled(newValue);
    }

    /**
     * Records the caller's request, but the view becomes enabled only if the internal flag is also
     * set; for example, setEnabled(true) before any OK reply leaves it disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        externalEnabled = enabled;
        boolean newValue = externalEnabled && this.enabled;
        super.setEnabled(newValue);
        editText.setEnabled(newValue);
        editTextPostFix.setEnabled(newValue);
    }

}
