/*
 * Shows an ingress value next to an editable offset, loads both with a named message and saves the
 * offset with a "<name>_save" message. sendMessage records the request's app id, and
 * messageReceived applies VALUE and OFFSET only from the reply with that id. It skips them while
 * the user is editing or has an unsaved change. Typed text is turned into integer hundredths by
 * setValue2. saveValue sends that value as a short when it differs from the last received offset,
 * and the reply is matched by saveAppId. Whether the edit widgets are enabled depends on three
 * things together: data validity, the caller's enable flag and the read-only state.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.ControlElementUserState;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngressOffsetAdjustmentView extends AbstractAdjustmentView implements ControlElementUserState {

	protected CustomEditText editText;

	protected TextView titleView;

	protected TextView offsetText;

	protected TextView editTextPostFix;

	/**
	 * Stays -1 until sendMessage creates a message. Replies with other ids never overwrite the
	 * shown values.
	 */
	private int messageAppId = -1;

	private static final Logger logger = LoggerFactory.getLogger(IngressOffsetAdjustmentView.class);
	/**
	 * Offsets are held as hundredths, so typing 1.5 gives 150.
	 */
	private static final int VALUE_TO_VISIBLE_MULTIPLIER = 100;

	private boolean onFocus;

	private boolean bottomLineVisible;

	private boolean topLineVisible;

	private View root;

	private LinearLayout editValueContainer;

	private LinearLayout iconValueContainer;

	private ImageView iconImageView;

	private TextView textView2;

	private TextView valueTextPostFix;

	/**
	 * Decides which side of the icon the edit container sits on. It is RIGHT for mirrored views.
	 */
	private ConnectionView.Align alignment;

	private View bottomLineView;

	private View topLineView;

	private String title;

	private boolean mirrorView;

	private boolean centerHorizontal;

	private boolean showPostFixOnIcon;

	private OnClickListener onImageClickListener;

	/**
	 * Stored by setEnabled and combined with dataValid and the read-only state before any widget
	 * is enabled.
	 */
	private boolean enabled;

	/**
	 * Set true only by an OFFSET reply; an error reply sets it false.
	 */
	private boolean dataValid;

	/**
	 * To track current state
	 */
	private boolean isControlElementReadOnly;

	/**
	 * To track if ui is not up-to-date
	 */
	private boolean internalIsControlElementReadOnly;

	/**
	 * Defaults must be set before readAttributeSet, which overrides only the attributes present in
	 * XML. setup then reads them.
	 */
	public IngressOffsetAdjustmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		alignment = ConnectionView.Align.LEFT;
		title = "";
		mirrorView = false;
		showPostFixOnIcon = true;
		centerHorizontal = true;
		onImageClickListener = null;
		enabled = true;
		internalIsControlElementReadOnly = isControlElementReadOnly = false;
		readAttributeSet(attrs);
		setup();
	}

	public IngressOffsetAdjustmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		alignment = ConnectionView.Align.LEFT;
		title = "";
		mirrorView = false;
		showPostFixOnIcon = true;
		centerHorizontal = true;
		onImageClickListener = null;
		enabled = true;
		internalIsControlElementReadOnly = isControlElementReadOnly = false;
		readAttributeSet(attrs);
		setup();
	}

	protected void readAttributeSet(AttributeSet attrs) {
		// Uses the SliderAdjustmentView styleable. Only indexes present in the XML are visited, so
		// any attribute not given keeps its constructor default.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SliderAdjustmentView);
		
		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int index = a.getIndex(i);
			switch (index)
			{
			case R.styleable.SliderAdjustmentView_bottomLineVisible:
				bottomLineVisible = a.getBoolean(index, false);
				break;
			case R.styleable.SliderAdjustmentView_onFocus:
				onFocus = a.getBoolean(index, false);
				break;
			case R.styleable.SliderAdjustmentView_imageSrc:
				imageSrc = a.getResourceId(index, 0);
				break;
			case R.styleable.SliderAdjustmentView_messageName:
				messageName = a.getString(index);
				break;
			case R.styleable.SliderAdjustmentView_postFix:
				postFix = a.getString(index);
				break;
			case R.styleable.SliderAdjustmentView_topLineVisible:
				topLineVisible = a.getBoolean(index, false);
				break;
			case R.styleable.SliderAdjustmentView_showPostFixOnIcon:
				showPostFixOnIcon = a.getBoolean(index, true);
				break;
			case R.styleable.SliderAdjustmentView_value:
				valueString = a.getString(index);
				break;
			case R.styleable.SliderAdjustmentView_title:
				title = a.getString(index);
				break;
			case R.styleable.SliderAdjustmentView_centerHorizontal:
				centerHorizontal = a.getBoolean(index, true);
				break;
			case R.styleable.SliderAdjustmentView_mirrorView:
				mirrorView = a.getBoolean(index, false);
				break;
			}
		}

		a.recycle();

	}

	private void setup() {
		// Because this view is passed as the root, the layout is attached to it, and the returned
		// root is this view.
		root =  View.inflate(getContext(), R.layout.view_ingress_offset_view, this);
		editValueContainer = (LinearLayout) root.findViewById(R.id.editValueContainer);
		iconValueContainer = (LinearLayout) root.findViewById(R.id.valueTextContainer);
		textView2 = (TextView) root.findViewById(R.id.valueText2);
		valueTextPostFix = (TextView) root.findViewById(R.id.valueTextPostFix);
		titleView = (TextView) root.findViewById(R.id.titleText);
		offsetText = (TextView) root.findViewById(R.id.offsetText);
		editText = (CustomEditText) root.findViewById(R.id.editText);
		editTextPostFix = (TextView) root.findViewById(R.id.editTextPostFix);
		iconImageView = (ImageView) root.findViewById(R.id.imageView);
		topLineView = root.findViewById(R.id.line_view_top);
		bottomLineView = root.findViewById(R.id.line_view_bottom);
		new InputMethodCloser(root, editText);
		setupViews();
	}


	private void setupViews() {
		// Starts disabled with change notification off. Only an OFFSET reply in messageReceived
		// enables editing.
		setInternalEnabled(false);
		saveValueChangedSupport.setEnabled(false);
		titleView.setVisibility(!title.isEmpty() ? View.VISIBLE : View.GONE);
		titleView.setText(title);
		editText.setOnImeBackListener(new OnImeBackListener() {
			@Override
			public void OnBack(CustomEditText v) {
				// valueChanging marks an edit in progress. While it is true, messageReceived does
				// not overwrite the field.
				valueChanging = false;
			}
		});

		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				valueChanging = true;
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				valueChanging = b;
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(EditorInfo.IME_ACTION_DONE == actionId) {
					try {
						// Non-numeric text throws NumberFormatException. The catch then restores
						// the last formatted valueString.
						Double doubleValue = Double.valueOf(v.getText().toString());
						// The value is rounded to the nearest hundredth, so 1.239 becomes 124. The later (short)
						// cast in saveValue wraps values outside the range of a short.
						int visiblePart = (int)Math.round(doubleValue * VALUE_TO_VISIBLE_MULTIPLIER);
						setValue2(visiblePart);
					}
					catch (NumberFormatException ignore) {
						editText.setText(valueString);
					}

					// The keyboard stays open when easy multi-editing is enabled.
					if (!Preferences.isEasyMultiEditingEnabled())
					{
						InputMethodCloser.closeInput(v);
					}
					// Returning true consumes DONE. Other actions return false so default handling
					// continues.
					return true;
				}
				return false;
			}
		});

		setPostFix(postFix);
		if (this.isInEditMode()) {
			editText.setText(valueString);
			textView2.setText(valueString);
		}
		
		// A null imageSrc hides the icon but keeps its space, 0 keeps the layout's image, and any
		// other id replaces the image.
		if(imageSrc == null){
			iconImageView.setVisibility(View.INVISIBLE);
		}else if(imageSrc == 0){
			// keep the image defined in the layout
		}else{
			iconImageView.setImageResource(imageSrc);
		}
		
		iconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onImageClickListener != null) {
					onImageClickListener.onClick(IngressOffsetAdjustmentView.this);
				}
			}
		});

		
		topLineView.setVisibility(topLineVisible ? View.VISIBLE : View.GONE);
		bottomLineView.setVisibility(bottomLineVisible ? View.VISIBLE : View.GONE);

		// Mirrored views place the edit container to the left of the icon.
		setAlignment(mirrorView ? ConnectionView.Align.RIGHT : ConnectionView.Align.LEFT);
		// Applies the XML focus and centering once; setFocus can change them later.
		setControlState(onFocus, centerHorizontal);
	}

	@Override
	public void sendMessage() {
		EMSMessage message = mMainActivity.createMessage(messageName);
		// If createMessage returns null, nothing is sent and messageAppId keeps its previous id.
		if (message != null) {
			messageAppId = message.getAppId();
			mMainActivity.sendMessage(message, this);
		}
	}

	@Override
	public void saveValue() {
		// Saves only a real edit. After OFFSET 150 is received, typing 1.5 gives value 150 and
		// nothing is sent.
		if (receivedValue != value) {
			Map<String, Object> valueObject = new HashMap<>();
			valueObject.put("data", (short) value);
			EMSMessage saveMessage = mMainActivity.createMessage(messageName + "_save", valueObject);
			saveAppId = saveMessage.getAppId();
			mMainActivity.sendMessage(saveMessage, this);
		}
	}

	@Override
	public void messageReceived(EMSMessage message) {
		// A successful reply to the save clears the pending-change flag. saveAppId is reset to -1 so a later
		// message is not taken as a save reply.
		if(saveAppId == message.getAppId()) {
			if (MessageHelper.isMessageOk(message)) {
				logger.debug("Saved value");
				valueChanged = false;
			}
			saveAppId = -1;
		}
		else {

			// Any non-OK reply that is not the save reply shows N/A, disables editing and clears
			// dataValid.
			if(MessageHelper.isMessageOk(message) == false){
				editText.setText("N/A");
				setInternalEnabled(false);
				return;
			}

			Map<String, Object> data = mMainActivity.parseMessage(message);
			if(data == null) return;

			if (valueChanging == false && valueChanged == false && messageAppId == message.getAppId()) {
				updateReadOnlyState();
				// Change notification is off while received values are written and comes back on
				// afterwards, around setValue2's fire(true).
				saveValueChangedSupport.setEnabled(false);
				Short valueShort = StringUtils.numberValueOf(data.get("VALUE"), Short.class);
				if (valueShort != null) {
					// VALUE only updates the display text. OFFSET also sets value, the edit text
					// and receivedValue.
					setValue(valueShort.shortValue());
				}
				Short offsetShort = StringUtils.numberValueOf(data.get("OFFSET"), Short.class);
				if (offsetShort != null) {
					setValue2(offsetShort.shortValue());
					// Set after setValue2 so that value equals receivedValue, and saveValue sends
					// nothing until the user edits.
					receivedValue = (offsetShort.shortValue());
					// A reply without OFFSET leaves the enabled state as it was.
					setInternalEnabled(true);
				}
				saveValueChangedSupport.setEnabled(true);
			}	
		}
	}

	private void setInternalEnabled(boolean isEnabled) {
		dataValid = isEnabled;
		// For example, a valid OFFSET while setEnabled(false) is in force still leaves the widgets
		// disabled.
		boolean enable = isEnabled && enabled && !isControlElementReadOnly;
		super.setEnabled(enable);
		editText.setEnabled(enable);
		editTextPostFix.setEnabled(enable);
	}

	/**
	 * Same as setInternalEnabled but reuses the last data validity. A read-only change therefore
	 * does not enable editing before any OFFSET has arrived.
	 */
	private void evaluateEnabled() {
		boolean enable = dataValid && enabled && !isControlElementReadOnly;
		super.setEnabled(enable);
		editText.setEnabled(enable);
		editTextPostFix.setEnabled(enable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only records the flag. It takes effect at the next setInternalEnabled or evaluateEnabled
		// call, such as the next OFFSET reply.
		this.enabled = enabled;
	}

	public void setFocus(boolean focus, boolean centerHorizontal) {
		this.onFocus = focus;
		setControlState(focus, centerHorizontal);
	}

	/**
	 * Centering takes priority: the icon is pinned to the right edge only when the alignment is
	 * RIGHT and centering is off.
	 */
	private void setControlState(boolean focus, boolean centerHorizontal) {
		boolean alignRight = alignment == ConnectionView.Align.RIGHT? true : false;
		int center = 0;
		int alignEnd = RelativeLayout.TRUE;
		if(centerHorizontal || !alignRight) {
			alignEnd = 0;
		}
		if(centerHorizontal) {
			center = RelativeLayout.TRUE;
		}
		// INVISIBLE rather than GONE keeps the container's space, so the icon does not shift when
		// focus changes.
		editValueContainer.setVisibility(focus ? View.VISIBLE : View.INVISIBLE);

		RelativeLayout.LayoutParams params;
		params = (RelativeLayout.LayoutParams)iconImageView.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, center);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, alignEnd);

		iconImageView.setLayoutParams(params);
	}

	public void setAlignment(ConnectionView.Align align) {
		alignment = align;
		boolean alignRight = alignment == ConnectionView.Align.RIGHT? true: false;
		RelativeLayout.LayoutParams params;
		int toLeft = 0;
		// With LEFT the container sits to the right of the icon, and with RIGHT to its left.
		// Passing 0 removes the other rule so the two never coexist.
		int toRight = iconImageView.getId();
		if(alignRight) {
			toLeft = iconImageView.getId();
			toRight = 0;
		}
		params = (RelativeLayout.LayoutParams)editValueContainer.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, toRight);
		params.addRule(RelativeLayout.LEFT_OF, toLeft);
		editValueContainer.setLayoutParams(params);
	}

	public void setPostFix(String postFix) {
		editTextPostFix.setText(postFix);
		// When showPostFixOnIcon is false, the icon-side postfix keeps the text from the layout.
		if(showPostFixOnIcon) {
			valueTextPostFix.setText(postFix);
		}
	}

	private void setValue(int valueToVisible) {
		// Formats the hundredths for the read-only VALUE text. Unlike setValue2 it leaves value,
		// valueString and change notification untouched.
		String valueString = StringTools.getFormattedString(Integer.valueOf(valueToVisible), StringTools.StringFormatting.HUNDRETH_ONE);
		textView2.setText(valueString);
	}
	
	private void setValue2(int value){
		this.value = value;
		// valueString is also what the edit text falls back to when parsing fails.
		valueString = StringTools.getFormattedString(Integer.valueOf(this.value), StringTools.StringFormatting.HUNDRETH_ONE);

		editText.setText(valueString);
		saveValueChangedSupport.fire(true);
	}

	public void setImageClickListener(OnClickListener listener)
	{
		onImageClickListener = listener;
	}

	@Override
	public void setControlElementReadOnlyState(boolean isReadOnly) {
		// The new state is applied at once only when no edit or unsaved change is pending.
		// Otherwise the next matching read reply applies it through updateReadOnlyState.
		isControlElementReadOnly = isReadOnly;
		if (!valueChanged && !valueChanging)
		{
			updateReadOnlyState();
			internalIsControlElementReadOnly = isControlElementReadOnly;
		}
	}

	@Override
	public boolean isControlElementReadOnly() {
		return isControlElementReadOnly;
	}

	private void updateReadOnlyState()
	{
		// only update when anything has changed
		if (isControlElementReadOnly != internalIsControlElementReadOnly)
		{
			evaluateEnabled();
			internalIsControlElementReadOnly = isControlElementReadOnly;
		}
	}

}
