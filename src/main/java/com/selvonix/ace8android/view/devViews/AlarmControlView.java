/*
 * Shows and edits a device's alarm detection flag and alarm on/off delays, and talks to the device
 * through the hosting MainActivity. sendMessage asks for the current settings, and messageReceived
 * writes them into the checkbox and text fields and keeps them as the last known values. saveValue
 * reads the controls and sends a save message only when no settings have arrived yet or some value
 * differs from them. messageReceived tells the save acknowledgement apart from a settings reply by
 * the app id kept from the last save.
 */
package com.selvonix.ace8android.view.devViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses the unchecked warning from the raw Map used in messageReceived; the listener,
 * value-changing and reset hooks of AdjustmentElement are empty here.
 */
@SuppressWarnings("unchecked")
public class AlarmControlView extends LinearLayout implements AdjustmentElement {
    private static final Logger logger = LoggerFactory.getLogger(AlarmControlView.class);
    /**
     * Null when the context is not a MainActivity; sendMessage and saveValue then return without
     * sending anything.
     */
    private MainActivity mMainActivity;
    private CheckBox alarmDetectionView;
    private EditText alarmOnDelayView, alarmOffDelayView;
    /**
     * Last values received from the device, null until the first reply; saveValue compares against
     * them and uses the delays as fallbacks when a field cannot be parsed.
     */
    private Integer mLastAlarmOnDelay;
    private Integer mLastAlarmOffDelay;
    private Integer mLastAlarmDetection;
    /**
     * App id of the most recent save request, so its acknowledgement is only logged and not read
     * as settings.
     */
    private Integer mSaveAppId;

    public AlarmControlView(Context context) {
        super(context);
        setup();
    }

    public AlarmControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AlarmControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Parses the delay fields with Constants.LOCALE, and messageReceived formats them with the
     * same format, so the two always agree.
     */
    static final NumberFormat nf = NumberFormat.getInstance(Constants.LOCALE);

    /**
     * Shared by every constructor: takes the activity from the context, inflates the layout into
     * this view and looks up the child controls.
     */
    private void setup() {
        if (getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
        inflate(getContext(), R.layout.view_alarm_control, this);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setupViews(this.getRootView());
    }

    private void setupViews(View rootView) {
        alarmDetectionView = (CheckBox) rootView.findViewById(R.id.alarm_detection_checkbox);
        alarmOnDelayView = (EditText) rootView.findViewById(R.id.alarm_on_delay_text);
        alarmOffDelayView = (EditText) rootView.findViewById(R.id.alarm_off_delay_text);
    }

    @Override
    public void sendMessage() {
        if (mMainActivity != null) {
            // Passing this as receiver routes the reply to messageReceived.
            EMSMessage emsMessage = mMainActivity.createMessage("get_fn_snmp_alarm_control");
            mMainActivity.sendMessage(emsMessage, this);
        }
    }

    @Override
    public void onValueChange() { }

    @Override
    public void saveValue() {
        Integer alarmDetection, alarmOnDelay, alarmOffDelay;
        if (mMainActivity == null) {
            return;
        }
        try {
            // Checked encodes as 2 and unchecked as 1, the same encoding messageReceived reads
            // back with == 2.
            alarmDetection = alarmDetectionView.isChecked() ? 2 : 1;
            // Text that does not parse falls back to the last received delay, or 100 if none has
            // been received yet.
            Double alarmOnDelayFloat = stringToInt(alarmOnDelayView.getText().toString(), mLastAlarmOnDelay);
            Double alarmOffDelayFloat = stringToInt(alarmOffDelayView.getText().toString(), mLastAlarmOffDelay);
            // Rounds half up and narrows the long result to int, e.g. "2.7" gives 3 and "2.4"
            // gives 2.
            alarmOnDelay = (int) Math.round(alarmOnDelayFloat);
            alarmOffDelay = (int) Math.round(alarmOffDelayFloat);
        } catch (Exception ignored) {
            Toast.makeText(getContext(), "Incorrect alarm on or of delay format", Toast.LENGTH_LONG).show();
            return;
        }

        // Sends when any baseline is still null or any value differs; e.g. a last on-delay of 5
        // and a field reading "5.4" round to the same 5, so with the other two values unchanged
        // nothing is sent.
        if (mLastAlarmOnDelay == null || !mLastAlarmOnDelay.equals(alarmOnDelay) ||
                mLastAlarmOffDelay == null || !mLastAlarmOffDelay.equals(alarmOffDelay) ||
                mLastAlarmDetection == null || !mLastAlarmDetection.equals(alarmDetection)) {
            Map<String, Object> msgPayload = new HashMap<>();
            msgPayload.put("alarm_detection", alarmDetection);
            msgPayload.put("alarm_on_delay", alarmOnDelay);
            msgPayload.put("alarm_off_delay", alarmOffDelay);

            // Needs mMainActivity, which is checked for null at the start of saveValue.
            EMSMessage emsMessage = mMainActivity.createMessage("get_fn_snmp_alarm_control_save", msgPayload);
            mSaveAppId = emsMessage.getAppId();
            mMainActivity.sendMessage(emsMessage, this);
        } else {
            logger.debug("Alarm controls unchanged, not saving!");
        }
    }

    @Override
    public void resetChanged() { }

    @Override
    public void setValueChanging(boolean valueChanging) { }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) { }

    /**
     * Despite the name, the result keeps any fraction.
     * nf.parse(...).doubleValue() keeps it, so "2.7" gives 2.7, and the Math.round in
     * saveValue rounds it to the nearest whole number.
     */
    private double stringToInt(String string, Integer defaultNo) {
        double doubleNo;
        try {
            // NumberFormat.parse reads the leading number and ignores trailing text, so "12s"
            // gives 12; it throws ParseException only when the text does not start with a number,
            // e.g. when it is empty.
            doubleNo = nf.parse(string).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            doubleNo = defaultNo == null ? 100.0 : defaultNo;
        }

        return doubleNo;
    }

    @Override
    public void messageReceived(EMSMessage emsMessage) {
        // A reply carrying the save's app id is the save acknowledgement, and only its status code
        // is logged.
        if (mSaveAppId != null && mSaveAppId.equals(emsMessage.getAppId())) {
            logger.debug("Saving alarm control: {}", MessageHelper.getStatusCode(emsMessage));
        } else {
            Map result = mMainActivity.parseMessage(emsMessage);

            // Each value is taken through toString and Integer.valueOf, so the reply must carry
            // all three keys as whole numbers.
            mLastAlarmDetection = Integer.valueOf(result.get("ALARM_DETECTION").toString());
            mLastAlarmOnDelay = Integer.valueOf(result.get("ALARM_ON_DELAY").toString());
            mLastAlarmOffDelay = Integer.valueOf(result.get("ALARM_OFF_DELAY").toString());

            alarmDetectionView.setChecked(mLastAlarmDetection == 2);
            // Formats with the same nf used for parsing, so the displayed text parses back to the
            // same number.
            alarmOnDelayView.setText(nf.format(mLastAlarmOnDelay));
            alarmOffDelayView.setText(nf.format(mLastAlarmOffDelay));
        }
    }
}
