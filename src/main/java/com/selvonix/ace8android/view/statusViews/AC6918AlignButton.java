/*
 * Reads the measured pilot levels from the device after the user confirms, writes them back as the
 * pilot targets, then sets the adjustment mode to ALSC, or to ALC_OLC when the optical set-button
 * setting is on. The work is a chain of three request/reply messages: runNow sends the read, and
 * messageReceived matches each reply's app id against the stored ids, with each step sending the
 * next request. One 5-second timer and the button's enabled state guard the whole chain. The
 * button is disabled at the start and enabled again on completion, failure or timeout, and any
 * reply that arrives after a timeout is ignored.
 */
package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Toast;

import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.AdjustmentButton;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class AC6918AlignButton extends AdjustmentButton {
	
	/**
	 * App ids of the pending read, target write and mode write requests; -1 means no such request
	 * is outstanding.
	 */
	private int mReadAppId = -1;
	private int mWriteAppId = -1;
	private int mWriteAppId2 = -1;
	
	private boolean bTimeout = false;
	/**
	 * Runs 5000 ms with 1000 ms ticks that do nothing; onFinish sets bTimeout so messageReceived
	 * drops late replies.
	 */
	private CountDownTimer timeoutTimer = new CountDownTimer(5000, 1000) {
		public void onTick(long millisUntilFinished) {}

		public void onFinish() {
			bTimeout = true;
			Toast.makeText(mMainActivity.getBaseContext(), "Operation timeout", Toast.LENGTH_SHORT).show();
			AC6918AlignButton.this.setEnabled(true);
		}
	};
	
	/**
	 * One value per PilotField, indexed by ordinal; Read fills it and WriteTargets reads only the
	 * MEAS ranges.
	 */
	private String[] pilotFields = new String[PilotField.values().length];
	
	public AC6918AlignButton(Context context) {
		super(context);
		setup();
	}

	public AC6918AlignButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public AC6918AlignButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	protected void setup() {
		super.setup();
	}

	@Override
	public void saveValue() {
		ActionDialog dlg = new ActionDialog(getContext(),"Pilot levels and ALSC",
											"Set all pilot targets to measured and enable ALSC now?");
		dlg.setOnFinishedListener(new OnFinishedListener() {
			
			@Override
			public void OnOK(String value) {
				runNow();
			}
			
			@Override
			public void OnCancel() {}
		});
		dlg.show();
	}
	
	private void runNow(){
		EMSMessage mRead;
		mRead = mMainActivity.createMessage("pilot_meas_target");

		// When createMessage returns null nothing happens and the button stays enabled; otherwise
		// the write ids are cleared before the send so replies to an earlier run cannot match.
		if(mRead != null) {
			//reset timeout
			setEnabled(false);
			bTimeout = false;
			mWriteAppId = -1;
			mWriteAppId2 = -1;
			timeoutTimer.start();

			//remember message
			mReadAppId = mRead.getAppId();
			//send
			mMainActivity.sendMessage(mRead, this);
		}
	}
	
	@Override
	public void messageReceived(EMSMessage msg){
		// After a timeout, onFinish has already enabled the button, so clearing every id here ends
		// the chain.
		if(bTimeout){
			mReadAppId = -1;
			mWriteAppId = -1;
			mWriteAppId2 = -1;
			return;
		}
		
		if(msg.getAppId() == mReadAppId){			
			Read(msg);
		}
		else if(msg.getAppId() == mWriteAppId){
			if(MessageHelper.isMessageOk(msg)){
				//now at ALSC. Select adjustment mode
				String text = "Pilot targets set succesfully. Enabling " + (!UISettings.getSettings().getSetButtonSettings().getOptical() ? "ALSC" : "ALC") + "...";
				Toast.makeText(mMainActivity.getBaseContext(), text, Toast.LENGTH_SHORT).show();
				WriteAdjustmentMode();
			}else{
				String text = "Settings pilot targets failed";
				Toast.makeText(mMainActivity.getBaseContext(), text, Toast.LENGTH_SHORT).show();
				timeoutTimer.cancel();
				setEnabled(true);
			}
			mWriteAppId = -1;
		}
		else if(msg.getAppId() == mWriteAppId2){
			if(MessageHelper.isMessageOk(msg)){
				//pilot target and ALSC done
				String text = (!UISettings.getSettings().getSetButtonSettings().getOptical() ? "ALSC succefully enabled" : "ALC succefully enabled");
				Toast.makeText(mMainActivity.getBaseContext(), text, Toast.LENGTH_SHORT).show();
			}else{
				String text = (!UISettings.getSettings().getSetButtonSettings().getOptical() ? "Enabling ALSC failed" : "Enabling ALC failed");
				Toast.makeText(mMainActivity.getBaseContext(), text, Toast.LENGTH_SHORT).show();
			}
			timeoutTimer.cancel();
			setEnabled(true);
		}
	}
	
	/**
	 * Constant names double as keys in the parsed read reply and in the save message, and
	 * WriteTargets walks the MEAS constants by ordinal, so each group of four MEAS constants must
	 * stay contiguous and in this order.
	 */
	private enum PilotField {
		HIGH_MAIN_MEAS,
		HIGH_RES_MEAS,
		LOW_MAIN_MEAS,
		LOW_RES_MEAS,
		HIGH_MAIN_TARGET,
		HIGH_RES_TARGET,
		LOW_MAIN_TARGET,
		LOW_RES_TARGET,
		HIGH_MAIN_MEAS_2,
		HIGH_RES_MEAS_2,
		LOW_MAIN_MEAS_2,
		LOW_RES_MEAS_2,
		HIGH_MAIN_TARGET_2,
		HIGH_RES_TARGET_2,
		LOW_MAIN_TARGET_2,
		LOW_RES_TARGET_2;
		
		private static HashMap<String, PilotField> map = new HashMap<String, AC6918AlignButton.PilotField>();
		
		static {
			for (PilotField a : PilotField.values())
				map.put(a.toString(), a);
		}
		
		/**
		 * Returns the ordinal of the constant whose name equals field, or -1 when no constant
		 * matches.
		 */
		public int getIndex(String field){
			
			PilotField pf = map.get(field);
			if(pf != null){
				return pf.ordinal();
			}
			
			return -1;
		}
	}
	
	/**
	 * Every field is overwritten from the reply; fields absent from the reply become null, so no
	 * value from an earlier run is kept.
	 */
	private synchronized void Read(EMSMessage msg){
		// On a failed reply no write is sent and the button stays disabled until the timer
		// finishes.
		if(MessageHelper.isMessageOk(msg)){
			Map<String, Object> map = mMainActivity.parseMessage(msg);
			for(PilotField field : PilotField.values()){
				int index = field.ordinal();
				// Values in the parsed map must be Strings or this cast throws.
				String value = (String)map.get(field.toString());
				pilotFields[index] = value;
			}			
			WriteTargets();
		}
		
		mReadAppId = -1;
	}
	
	private synchronized void WriteTargets(){
		Map<String, Object> mtargets = new HashMap<String, Object>();
		
		// Copies each measured value under its TARGET name, e.g. HIGH_MAIN_MEAS becomes
		// HIGH_MAIN_TARGET and LOW_RES_MEAS_2 becomes LOW_RES_TARGET_2; missing values are left
		// out of the message.
		for(int i = PilotField.HIGH_MAIN_MEAS.ordinal(); i <= PilotField.LOW_RES_MEAS.ordinal(); ++i){
			String value = pilotFields[i];
			if(value != null){ //if null, could not find 
				mtargets.put(PilotField.values()[i].toString().replace("MEAS", "TARGET"), value);
			}
		}
		
		for(int i = PilotField.HIGH_MAIN_MEAS_2.ordinal(); i <= PilotField.LOW_RES_MEAS_2.ordinal(); ++i){
			String value = pilotFields[i];
			if(value != null){ //if null, could not find 
				mtargets.put(PilotField.values()[i].toString().replace("MEAS", "TARGET"), value);
			}
		}
		
		// A save is sent only if at least one measured value was found; otherwise the run ends
		// here.
		if(mtargets.size() > 0){
			EMSMessage mWrite = mMainActivity.createMessage("pilot_target_save", mtargets);
			mWriteAppId = mWrite.getAppId();
			mMainActivity.sendMessage(mWrite, this);
		}else{
			Toast.makeText(mMainActivity.getBaseContext(), "Could not find pilots. Pls try again.", Toast.LENGTH_SHORT).show();
			timeoutTimer.cancel();
			setEnabled(true);
		}
	}
	
	private synchronized void WriteAdjustmentMode(){
		Map<String, Object> data = new HashMap<String, Object>();
		// Optical setting false selects ALSC and true selects ALC_OLC; the reply is matched
		// through mWriteAppId2.
		if(UISettings.getSettings().getSetButtonSettings().getOptical() == false){
			data.put("data", AdjustmentMode.ALSC.enumerationValue());
		}else{
			data.put("data", AdjustmentMode.ALC_OLC.enumerationValue());
		}
		EMSMessage mWrite = mMainActivity.createMessage("fp_adjustment_mode_save", data);
		mWriteAppId2 = mWrite.getAppId();
		mMainActivity.sendMessage(mWrite, this);
	}

	@Override
	public void sendMessage() {
	}
}
