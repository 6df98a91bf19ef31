/*
 * Labelled single-value RIS field, configured from XML attributes, that is shown either as an
 * editable line (EDIT_ITEM) or as read-only text (LIST_ITEM). When a data message name is set,
 * sendMessage requests the value and remembers the request's app id, and only a reply with that id
 * updates the field. Edits, the Done key and programmatic value changes report through a
 * SaveValueChangedListener. An optional scan button hands this view and its hint to an
 * OnScanClickListener.
 */
package com.selvonix.ace8android.view.risViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.intergration.ValueChange;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.OnTextChangedListener;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RisFieldView extends LinearLayout implements CommunicatingElement, RisValue, ValueChange {

    private static final Logger logger = LoggerFactory.getLogger(RisFieldView.class);

	private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
	private String mTitleString = null;
	private String mValueString = null;
	private String mDisplayValueString = null;
	private String mFieldName = null;
	private String mMessageName = null;
	private String postFix = null;
	private String mScanHint = null;
	private int inputType = 0;
	/**
	 * EDIT_ITEM is kept when no displayType attribute is given, including with the single-argument
	 * constructor.
	 */
	private DisplayType displayType = DisplayType.EDIT_ITEM;
	private boolean mScan = false;
	
	private View root;
	/**
	 * App id of the last value request. It stays null until sendMessage succeeds and is used to
	 * ignore unrelated replies.
	 */
	private Integer valueAppId;
	private TextView mValueTextView;
	private CustomEditText mValueEditText;
	private TextView mTitleTextView;
	private Button mScanButton;
	
	private OnScanClickListener onScanClickListener;
	private MainActivity mMainActivity;
	
	public RisFieldView(Context context) {
		super(context);
		setup();
	}
	
	public RisFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributeset(attrs);
		setup();
	}

	public RisFieldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributeset(attrs);
		setup();
	}
	
	private void readAttributeset(AttributeSet attrs) {
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RisFieldView);
		
		int count = a.getIndexCount();
		
		for (int i = 0; i < count; i++) {
			
			int attribute = a.getIndex(i);
			
			switch (attribute) {
			case R.styleable.RisFieldView_rft_name:
				mTitleString = a.getString(attribute);
				break;
			
			case R.styleable.RisFieldView_field_name:
				mFieldName = a.getString(attribute);
				break;
				
			case R.styleable.RisFieldView_data_message:
				mMessageName = a.getString(attribute);
				break;
				
			case R.styleable.RisFieldView_postFieldText:
				postFix = a.getString(attribute);
				break;
				
			case R.styleable.RisFieldView_android_inputType:
				inputType = a.getInt(attribute, 0);
				break;
				
			case R.styleable.RisFieldView_scan:
				mScan = a.getBoolean(attribute, false);
				break;
				
			case R.styleable.RisFieldView_scanHint:
				mScanHint = a.getString(attribute);
				break;
				
			case R.styleable.RisFieldView_displayType:
				
				// The integer indexes the enum's declaration order, so 0 gives LIST_ITEM and 1
				// gives EDIT_ITEM. Any other number is outside the values array.
				int intValue = a.getInt(attribute, 0);
				DisplayType[] values = DisplayType.values();
				displayType = values[intValue];
				break;
			}
		}
		
		a.recycle();
		
	}
	
	private void setup() {

		// Without a MainActivity context, messaging is disabled: sendMessage and messageReceived
		// return early.
		if (getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
		
		root = View.inflate(getContext(), R.layout.view_ris_field_view, this);
		
		root.setBackgroundResource(R.color.default_property_bg);
		
		setWeightSum(3);
		setupViews(root);		
		setTitle(mTitleString);
		
	}

	private void setupViews(View view) {
		
		mTitleTextView = (TextView) view.findViewById(R.id.title_textview);
		mValueTextView = (TextView) view.findViewById(R.id.value_textview);
		mValueEditText = (CustomEditText) view.findViewById(R.id.value_edittext);
		
		mScanButton = (Button) view.findViewById(R.id.scanButton);
		
		// A zero input type leaves the edit text's own input type in place.
		if (inputType != 0) {
			mValueEditText.setInputType(inputType);
		}
		
		if (mScan) {
			mScanButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (onScanClickListener != null) {
						onScanClickListener.onScan(RisFieldView.this, mScanHint);
					}
					
				}
			});
		} else {
			mScanButton.setVisibility(View.GONE);
		}
		
		if (DisplayType.EDIT_ITEM.equals(displayType)) {
			// The postfix suffix is dropped in edit mode, so display strings carry a unit suffix
			// only in LIST_ITEM mode.
			postFix = null;
			
			mValueTextView.setVisibility(View.GONE);
			mValueEditText.setVisibility(View.VISIBLE);
			
			mValueEditText.setSingleLine();
			mValueEditText.showDoneKey();
			mValueEditText.setOnDoneListener(new OnDoneListener() {
				
				@Override
				public void onDone(EditText editText) {

					// Pressing Done always reports a change, even when the text is unchanged.
					saveValueChangedSupport.fire(true);
					
				}
			});
						
			mValueEditText.setOnTextChangedListener(new OnTextChangedListener() {
				
				@Override
				public void onTextChanged(TextView view, String oldText, String newText) {

					// A change is reported only when the new text differs from the stored value.
					// The stored value is then replaced, so repeating the same text reports false.
					saveValueChangedSupport.fire(!StringUtils.equals(mValueString, newText));
					
					mValueString = newText;
					
					if (mValueString != null && postFix != null) {
						mDisplayValueString = String.format("%s %s", mValueString, postFix);
					} else {
						mDisplayValueString = mValueString;
					}
					
				}
			});
			
			
			new InputMethodCloser(view, mValueEditText);
		} else {
			mValueEditText.setVisibility(View.GONE);
			mValueTextView.setVisibility(View.VISIBLE);
		}

	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);	
		mValueTextView.setEnabled(enabled);
		mValueEditText.setEnabled(enabled);
		mScanButton.setEnabled(enabled);
	}

	@Override
	public void messageReceived(EMSMessage msg) {
		
		if (!MessageHelper.isMessageOk(msg)) {
			return;
		}
		
		if (mMainActivity == null) return;
		
		Map<String, Object> tuples = mMainActivity.parseMessage(msg);
		
		if (tuples == null) return;
		
		// Replies to other requests are skipped. A matching reply's "value" entry is shown without
		// flagging a user change.
		if (valueAppId != null && valueAppId.equals(msg.getAppId())) {
			
			String value = tuples.get("value").toString();
			updateValue(value, true);
			
		}
		
	}

	@Override
	public void sendMessage() {
		
		if (mMainActivity == null) return;
		
		if (mMessageName == null) return;
		
		EMSMessage msg = mMainActivity.createMessage(mMessageName);
		
		if (msg != null) {
			// The id is stored before sending, so the reply can be matched whenever it arrives.
			valueAppId = msg.getAppId();
			mMainActivity.sendMessage(msg, this);
		}
		
	}
		
	private void setTitle(String value) {
		mTitleString = value;
		if (mTitleTextView != null) {
			mTitleTextView.setText(value);
		}
	}

	@Override
	public void setValue(Object value) {
		
		// A non-String or null value is ignored silently. Accepted values are reported as a user
		// change.
		if (value != null && value instanceof String) {
			updateValue((String) value, false);
		}
		
	}
	
	@Override
	public String getValue() {
		// Returns the raw value, without the display suffix.
		return mValueString;
	}
	
	@Override
	public void setValueIgnoringChange(Object value) {
		
		if (value != null && value instanceof String) {
			updateValue((String) value, true);
		}
		
	}

	@Override
	public String getFieldName() {
		return mFieldName;
	}
	
	@Override
	public void resetChanged() { }

	@Override
	public void setValueChanging(boolean changing) { }

	@Override
	public void onValueChange() { }
	
	public String getTitle() {
		return mTitleString;
	}

	public void setOnScanClickListener(OnScanClickListener onScanClickListener) {
		this.onScanClickListener = onScanClickListener;
	}
	
	/**
	 * Stores the raw value and builds the display form, for example "12" with postfix "dB" becomes
	 * "12 dB". It then writes that form to whichever view the display type shows. The change
	 * reported is the inverse of ignoreValueChanged.
	 */
	private void updateValue(String value, boolean ignoreValueChanged) {
		mValueString = value;
		
		if (mValueString != null && postFix != null) {
			mDisplayValueString = String.format("%s %s", mValueString, postFix);
		} else {
			mDisplayValueString = mValueString;
		}
		
		// The edit text is null only before setupViews has run, so an early value is stored
		// without touching the UI or firing a change.
		if (mValueEditText == null) return;
		
		TextView view;
		
		if (displayType == DisplayType.EDIT_ITEM) {
			view = mValueEditText;
		} else {
			view = mValueTextView;
		}
		
		view.setText(mDisplayValueString);
		view.postInvalidate();
		
		saveValueChangedSupport.fire(!ignoreValueChanged);
	
	}

	public interface OnScanClickListener {
		void onScan(View view, String scanHint);
	}
	
	public enum DisplayType {
		LIST_ITEM,
		EDIT_ITEM;
	}

	@Override
	public void setSaveValueChangedListener(SaveValueChangedListener listener) {
		this.saveValueChangedSupport.setListener(listener);
	}

}
