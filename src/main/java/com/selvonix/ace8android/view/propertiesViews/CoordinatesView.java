/*
 * Edits a latitude/longitude pair as degree text and exchanges it with the device as integers in
 * units of 0.00001 degree. Replies are parsed by MainActivity, scaled and shown, unless the user
 * is editing or has an unsaved change. saveValue parses the fields back, scales them and sends a
 * save request; its app id is kept so that the reply only clears the changed flag. The last known
 * position, or a picker activity replying through a ResultReceiver, can also fill the fields,
 * followed by one change with a save event.
 */
package com.selvonix.ace8android.view.propertiesViews;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selvonix.ace8android.LocationSourceIntent;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View for setting/displaying location coordinates.
 */
public class CoordinatesView extends LinearLayout implements AdjustmentElement {
	/**
	 * One device unit is 0.00001 degree: 6012345 is shown as 60.12345, and saving divides by this
	 * value to get back 6012345.
	 */
	private static final double COORDINATE_MULTIPLIER = 0.00001;
	private static final Logger logger = LoggerFactory.getLogger(CoordinatesView.class);
	/**
	 * Five decimals match the multiplier's resolution, so shown text converts back to the same
	 * integer.
	 */
	private static DecimalFormat df = new DecimalFormat("#0.00000");
	private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
	/**
	 * True while a field has focus or was tapped; incoming values are ignored meanwhile so typing
	 * is not overwritten.
	 */
	protected boolean mValueChanging = false;
	/**
	 * Set by onValueChange and cleared by the save reply or resetChanged; incoming values are
	 * ignored while set.
	 */
	protected boolean mValueChanged = false;

	private ImageButton locationButton;
	private ImageButton selectLocationButton;
	private CustomEditText latitudeView;
	private CustomEditText longitudeView;

	private Integer mLastLatitude;
	private Integer mLastLongitude;

	/**
	 * App id of the latest save request, used to recognise its reply in messageReceived.
	 */
	private Integer mSaveAppId;
	/**
	 * Stays null when the context is not a MainActivity; sendMessage then sends nothing.
	 */
	private MainActivity mMainActivity;

    private final Handler handler = new Handler();
    /**
     * Receives the picker's result on the handler's thread and passes its "location" entry to
     * updateLocation, which fills the fields and fires a save.
     */
    private ResultReceiver resultReceiver = new ResultReceiver(handler) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) { // Handler for location data
          Location loc = (Location)resultData.get("location");
          updateLocation(loc);
      };
    };

	public CoordinatesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public CoordinatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public CoordinatesView(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		if(getContext() instanceof MainActivity) {
			mMainActivity = (MainActivity) getContext();
		}
		// Disable listener during view setup
		saveValueChangedSupport.setEnabled(false);

		inflate(getContext(), R.layout.view_coordinates, this);
		setBackgroundResource(R.color.default_property_bg);

		// In the layout editor no children are looked up and no listeners are wired.
		if (!isInEditMode()) {
			setupViews(getRootView());
		}

		// Enable listener
		saveValueChangedSupport.setEnabled(true);
	}

	private void setupViews(View rootView) {
		latitudeView = (CustomEditText) rootView.findViewById(R.id.latitude_text);
		longitudeView = (CustomEditText) rootView.findViewById(R.id.longitude_text);
		locationButton = (ImageButton) rootView.findViewById(R.id.mylocation_button);
		selectLocationButton = (ImageButton) rootView.findViewById(R.id.select_location_button);

		// Pressing Done in either field fires a change with a save event.
		OnDoneListener doneListener = new OnDoneListener() {

			@Override
			public void onDone(EditText et) {
				fireChange(true);
			}
		};

		OnClickListener focusListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mValueChanging = true;

			}
		};

		// Focus alone drives the changing flag; losing focus ends it without saving.
		OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					mValueChanging = true;
				} else {
					mValueChanging = false;
				}
			}
		};

		// Dismissing the keyboard with Back ends editing without firing a save.
		OnImeBackListener onBackListener = new OnImeBackListener() {

			@Override
			public void OnBack(CustomEditText editText) {
				mValueChanging = false;
			}
		};

		latitudeView.setOnClickListener(focusListener);
		latitudeView.setOnFocusChangeListener(onFocusChangeListener);
		latitudeView.setOnImeBackListener(onBackListener);
		latitudeView.setOnDoneListener(doneListener);
		latitudeView.showDoneKey();
		
		longitudeView.setOnClickListener(focusListener);
		longitudeView.setOnFocusChangeListener(onFocusChangeListener);
		longitudeView.setOnImeBackListener(onBackListener);
		longitudeView.setOnDoneListener(doneListener);
		longitudeView.showDoneKey();

       // Presses on the root outside both fields hide the keyboard and clear focus.
       new InputMethodCloser(rootView, latitudeView, longitudeView);
		
		rootView.findViewById(R.id.mylocation_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateCoordinates();
			}
		});
		
		rootView.findViewById(R.id.select_location_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens only when Google Play services report success; otherwise the
				// tap does nothing.
				int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
				if (errorCode == ConnectionResult.SUCCESS) {
					OnSelectLocation();
				}
			}
		});
	}

	
	private void OnSelectLocation() {
		LocationSourceIntent intent = null;
		try {
			// Set before launching and cleared only if launching throws. The current field values
			// are the picker's starting point, or null if they do not parse.
			mMainActivity.setImportantIntent(true);
            intent = new LocationSourceIntent(mMainActivity, resultReceiver, getLocation());
            mMainActivity.startActivityForResult(intent, 100);
		} catch (Exception e) {
			mMainActivity.setImportantIntent(false);
			logger.warn("Failed to start select location activity", e);
		}
	}

	@Override
	public void sendMessage() {
		if(mMainActivity != null) {
			EMSMessage message = mMainActivity.createMessage("get_fn_snmp_sys_coordinates");
			mMainActivity.sendMessage(message, this);
		}
	}

	@Override
	public void messageReceived(EMSMessage message) {
		// Check if correct message for this element
		if (mSaveAppId != null && mSaveAppId.equals(message.getAppId())) {
			logger.debug("Saving coordinates: {}", MessageHelper.getStatusCode(message));
			mValueChanged = false;
			return;
		} else if (!MessageHelper.isMessageOk(message)) {
			return;
		}

		// If the element is being adjusted then the message can be ignored
		if (mValueChanging || mValueChanged) {
			return;
		}

		// Disable listener during value change
		saveValueChangedSupport.setEnabled(false);

		try {
			Map values = mMainActivity.parseMessage(message);

			// A missing key throws NullPointerException and non-integer text throws
			// NumberFormatException. Both are caught and leave the fields as they were, though
			// mLastLatitude may already be updated.
			mLastLatitude = Integer.valueOf(values.get("LATITUDE").toString());
			mLastLongitude = Integer.valueOf(values.get("LONGITUDE").toString());
			// Scale received integer values to degrees before setting view
			Location location = new Location("ReceivedMessageProvider");
			location.setLatitude(COORDINATE_MULTIPLIER * mLastLatitude);
			location.setLongitude(COORDINATE_MULTIPLIER * mLastLongitude);
			setLocation(location);

		} catch (NumberFormatException e) {
			logger.error("Received number was not in correct format.");
		} catch (NullPointerException e) {
			logger.warn("Received value was null. Nothing to do.");
		}

		// Enable listener
		saveValueChangedSupport.setEnabled(true);
	}
	
    private void updateCoordinates() {
    	Location location = mMainActivity.getLocationHelper().getLastKnownLocation();
    	updateLocation(location);
    }

	public void emptyLocation() {
		latitudeView.setText("");
		longitudeView.setText("");
	}

	public void setLocation(Location location) {
		// A null location leaves both fields unchanged.
		if (location != null) {
			latitudeView.setText(df.format(location.getLatitude()));
			longitudeView.setText(df.format(location.getLongitude()));
		}
	}

	private void updateLocation(Location location) {
		// The two setText calls run with events suppressed, then exactly one change with a save
		// event is fired.
		saveValueChangedSupport.setEnabled(false);
		setLocation(location);
		saveValueChangedSupport.setEnabled(true);
    	fireChange(true);
	}

	@Override
	public void saveValue() {
		Integer saveLatitude;
		Integer saveLongitude;

		try {
			// Parses with the default locale; empty or non-numeric text throws ParseException.
			Double latitude = NumberFormat.getInstance().parse(latitudeView.getText().toString()).doubleValue();
			Double longitude = NumberFormat.getInstance().parse(longitudeView.getText().toString()).doubleValue();

			// Rounding removes floating error, for example 60.12345 / 0.00001 gives 6012345.
			saveLatitude = (int) Math.round(latitude / COORDINATE_MULTIPLIER);
			saveLongitude = (int) Math.round(longitude / COORDINATE_MULTIPLIER);
		} catch (ParseException e) {
			// Unparseable input drops the pending change without sending anything.
			resetChanged();
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("latitude", saveLatitude);
		params.put("longitude", saveLongitude);
		EMSMessage message = mMainActivity.createMessage("get_fn_snmp_sys_coordinates_save", params);
		// Recorded before sending so the reply can be matched in messageReceived.
		mSaveAppId = message.getAppId();

		mMainActivity.sendMessage(message, this);
	}

	@Override
	public void setSaveValueChangedListener(SaveValueChangedListener listener) {
		this.saveValueChangedSupport.setListener(listener);	
	}

	@Override
	public void onValueChange() {
		// An edit is complete but unsaved; incoming values are ignored until the save reply
		// arrives or resetChanged runs.
		mValueChanged = true;
		mValueChanging = false;
	}

	@Override
	public void setValueChanging(boolean value) {
		mValueChanging = value;
	}

	@Override
	public void resetChanged() {
		mValueChanged = false;
		mValueChanging = false;
	}
	
	protected void fireChange(boolean withSaveEvent) {
		saveValueChangedSupport.fire(withSaveEvent);
	}

	public Location getLocation() {
        Location location = new Location("CoordinatesView");
        try {
            // Like saveValue, this parses with the default locale, so decimal separators follow
            // the device settings.
            Double latitude = NumberFormat.getInstance().parse(latitudeView.getText().toString()).doubleValue();
            Double longitude = NumberFormat.getInstance().parse(longitudeView.getText().toString()).doubleValue();
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        catch (NumberFormatException | ParseException e) {
            location = null;
        }
        // Null when either field fails to parse.
        return location;
    }

	public Pair<String, String> getCoordinates() {
	    try {
            Double latitude = NumberFormat.getInstance().parse(latitudeView.getText().toString()).doubleValue();
            Double longitude = NumberFormat.getInstance().parse(longitudeView.getText().toString()).doubleValue();
            // Reformats both parsed values to five decimals, so "60.1" becomes "60.10000"; both
            // entries are null if either field fails.
            return new Pair<>(df.format(latitude), df.format(longitude));
        }
        catch (NumberFormatException | ParseException e) {
            return new Pair<>(null, null);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	// The fields and buttons are switched explicitly, because enabling the layout alone does
    	// not change its children.
    	longitudeView.setEnabled(enabled);
    	latitudeView.setEnabled(enabled);
    	selectLocationButton.setEnabled(enabled);
    	locationButton.setEnabled(enabled);
    }
}
