/*
 * Builds the device properties screen and fills it from device replies. When the view is created,
 * setup hides every section that the transponder type, the transmitter count or the set of
 * supported messages rules out. sendMessage requests either the common properties or the uptime,
 * plus the temperature log when it is supported, and stores the app id of each request.
 * messageReceived routes each reply by matching its app id against those stored ids. setup must
 * run before sendMessage because it sets supportTempLogMessage, which decides whether the
 * temperature log is requested.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.RpdType;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.ace8android.view.graphs.Histogram;
import com.selvonix.ace8android.view.propertiesViews.ModuleInfoView;
import com.selvonix.ace8android.view.propertiesViews.RpdModuleInfoView;
import com.selvonix.ace8android.view.propertiesViews.StationInfoView;
import com.selvonix.ace8android.view.propertiesViews.TransponderInfoView;
import com.selvonix.tsemp.message.EMSMessage;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesFragment extends BaseNavigationFragment implements CommunicatingElement {
    private static final String PROPERTIES_MESSAGE = "properties_common";
    private static final String TEMP_LOG_MESSAGE = "EMS_GET_TEMPERATURE_LOG";
    private static final String UPTIME_MESSAGE = "system_uptime";
    private static final Logger logger = LoggerFactory.getLogger(PropertiesFragment.class);

    /**
     * Each id starts at -1 and is overwritten in sendMessage when the matching request is created.
     * messageReceived compares incoming app ids against these values to pick a handler.
     */
    private int tempLogAppId = -1, uptimeAppId = -1, propAppId = -1;
    private PropertyTextView uptimeTextView;
    private StationInfoView stationView;
    private RpdModuleInfoView rpdView;
    private TransponderInfoView transponderView;
    private ModuleInfoView transmitterView1;
    private ModuleInfoView transmitterView2;
    private ModuleInfoView transmitterView3;
    private ModuleInfoView transmitterView4;
    private Histogram tempHistogram;
    /**
     * Set once in setup from testMessage. sendMessage reads it, so the temperature log is
     * requested only when the device supports it.
     */
    private boolean supportTempLogMessage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.fragment_properties, container, false);
        ViewHelper.setupFocusHack(scrollView);
        this.contentViews.add((ViewGroup) scrollView.findViewById(R.id.control_container));

        this.setup(scrollView);

        setHasOptionsMenu(true);

        return scrollView;
    }

    private void setup(View rootView) {
        this.uptimeTextView = (PropertyTextView) rootView.findViewById(R.id.uptime_property_view);
        this.rpdView = (RpdModuleInfoView) rootView.findViewById(R.id.rpd);
        this.stationView = (StationInfoView) rootView.findViewById(R.id.station_view);
        this.transponderView = (TransponderInfoView) rootView.findViewById(R.id.transponder_view);
        this.transmitterView1 = (ModuleInfoView) rootView.findViewById(R.id.transmitter_1);
        this.transmitterView2 = (ModuleInfoView) rootView.findViewById(R.id.transmitter_2);
        this.transmitterView3 = (ModuleInfoView) rootView.findViewById(R.id.transmitter_3);
        this.transmitterView4 = (ModuleInfoView) rootView.findViewById(R.id.transmitter_4);
        View device_name_layout = rootView.findViewById(R.id.device_name);
        View location_layout = rootView.findViewById(R.id.location);
        View coordinates_layout = rootView.findViewById(R.id.coordinates);
        View statisticsLayout = rootView.findViewById(R.id.statistics_title);
        PropertyTextView total_uptime = (PropertyTextView) rootView.findViewById(R.id.total_uptime);
        PropertyTextView reset_count = (PropertyTextView) rootView.findViewById(R.id.reset_count);
        View stationLayout = rootView.findViewById(R.id.station_title);
        View transponderLayout = rootView.findViewById(R.id.transponder_title);

        // Remove fields from every view based on transponder type.
        DeviceConfigurationDefinition.TransponderType type
                = UISettings.getSettings().getTypeInfo().getTransponderType();
        logger.debug("Invalidating properties for transponder type: {}", type);
        // TRANSPONDER_ONLY always shows the transponder's update button and hides the station and
        // location sections. Other values not listed here leave the views unchanged.
        switch (type) {
            case TRANSPONDER_ONLY:
                device_name_layout.setVisibility(View.GONE);
                location_layout.setVisibility(View.GONE);
                coordinates_layout.setVisibility(View.GONE);
                stationView.setVisibility(View.GONE);
                stationLayout.setVisibility(View.GONE);
                transponderView.setSwUpdateButtonVisibility(true);
                break;
            case EMBEDDED:
                // There is deliberately no break after hiding the transponder section, so EMBEDDED
                // falls through into the PLUG branch and gets the same update-button rule.
                transponderView.setVisibility(View.GONE);
                transponderLayout.setVisibility(View.GONE);
            case PLUG:
                // Set button visibility according to selected message style,
                // but only for plug and embedded transponders.
                if (UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.CXE)){
                    transponderView.setSwUpdateButtonVisibility(true);
                } else {
                    stationView.setSwUpdateButtonVisibility(true);
                }
                break;
        }

        TextView securitySectionHeader = (TextView) rootView.findViewById(R.id.security_section_header);
        PropertyTextView pinCode = (PropertyTextView) rootView.findViewById(R.id.pin_code);

        // The security header and PIN row are made visible only when the device supports the PIN
        // code's message.
        if(getMainActivity().testMessage(pinCode.getMessageName())) {
            securitySectionHeader.setVisibility(View.VISIBLE);
            pinCode.setVisibility(View.VISIBLE);
        }

        // Either of these replies carries DAYS and SECONDS for handleSystemUptimeParams. The row
        // is therefore hidden only when neither message is supported.
        if(!getMainActivity().testMessage(UPTIME_MESSAGE) &&
           !getMainActivity().testMessage(PROPERTIES_MESSAGE)) {
            this.uptimeTextView.setVisibility(View.GONE);
        }

        if(!getMainActivity().testMessage(total_uptime.getMessageName())) {
            total_uptime.setVisibility(View.GONE);
        }

        if(!getMainActivity().testMessage(reset_count.getMessageName())) {
            reset_count.setVisibility(View.GONE);
        }

        // This check must follow the three checks above. The statistics title is hidden only when
        // all three of its rows ended up GONE.
        if(this.uptimeTextView.getVisibility() == View.GONE &&
           total_uptime.getVisibility() == View.GONE &&
           reset_count.getVisibility() == View.GONE) {
            statisticsLayout.setVisibility(View.GONE);
        }

        // Each transmitter view is shown when the count exceeds its index. For example, a count of
        // 2 shows views 1 and 2 and hides views 3 and 4.
        Integer numberOfTxs = UISettings.getSettings().getTypeInfo().getNumberOfTransmitters();
        this.transmitterView1.setVisibility(numberOfTxs > 0 ? View.VISIBLE : View.GONE);
        this.transmitterView2.setVisibility(numberOfTxs > 1 ? View.VISIBLE : View.GONE);
        this.transmitterView3.setVisibility(numberOfTxs > 2 ? View.VISIBLE : View.GONE);
        this.transmitterView4.setVisibility(numberOfTxs > 3 ? View.VISIBLE : View.GONE);

        this.tempHistogram = (Histogram) rootView.findViewById(R.id.tempHistogram);
        View tempHistogramTitle = rootView.findViewById(R.id.tempHistogramTitle);
        this.supportTempLogMessage = getMainActivity().testMessage(TEMP_LOG_MESSAGE);
        if(!supportTempLogMessage) {
            tempHistogramTitle.setVisibility(View.GONE);
            this.tempHistogram.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The RPD section is hidden on every resume. handleRpdType makes it visible again once a
        // properties reply justifies it.
        this.rpdView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Listeners are detached from every info view before the superclass teardown runs.
        this.stationView.removeListeners();
        this.transponderView.removeListeners();
        this.transmitterView1.removeListeners();
        this.transmitterView2.removeListeners();
        this.transmitterView3.removeListeners();
        this.transmitterView4.removeListeners();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                Toast.makeText(this.getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null map leaves the uptime text unchanged. DAYS and SECONDS arrive as strings, and SECONDS
     * counts half-seconds, so it is doubled first. For example, DAYS "3" and SECONDS "2000" give
     * 4000 s, which becomes 1 h, 6 min and 40 s, shown as "3 d 01:06:40". Hours are not wrapped at
     * 24.
     */
    private void handleSystemUptimeParams(Map<String, Object> parameters) {
        if(parameters != null) {
            Integer days = Integer.valueOf((String)parameters.get("DAYS"));
            Integer halfSecs = Integer.valueOf((String)parameters.get("SECONDS"));
            Integer seconds = halfSecs * 2;
            Integer hours = seconds / 60 / 60;
            Integer minutes = ((seconds / 60) % 60);
            seconds = seconds % 60;
            this.uptimeTextView.setValue(String.format(Constants.LOCALE, "%d d %02d:%02d:%02d", days, hours, minutes, seconds));
        }
    }

    private void handleTempLogMessage(EMSMessage message) {
        byte[] payload = message.getPayload();
        // Only a payload of exactly 21 bytes whose first byte is 1 is accepted. Any other payload
        // leaves the histogram as it was.
        if(payload.length == 21 && payload[0] == 1) {

            // Wrapping bytes 1 to 20 gives ten 16-bit values, read big-endian because that is
            // ByteBuffer's default order.
            ShortBuffer sb = ByteBuffer.wrap(payload, 1, 20).asShortBuffer();
            LinkedHashMap<String, Integer> temps = new LinkedHashMap<String, Integer>();

            // The keys step by 10, giving "0", "10", up to "90". LinkedHashMap keeps them in that
            // insertion order for the histogram.
            Integer index = 0;
            while(sb.hasRemaining()) {
                // Masking with 0xFFFF reads each value as unsigned, so a raw short of -1 becomes
                // 65535 rather than a negative count.
                Integer value = sb.get() & 0xFFFF;
                temps.put(index.toString(), value);
                index += 10;
            }

            this.tempHistogram.setData(temps);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Replies that MessageHelper reports as not OK are dropped before any routing.
        if(!MessageHelper.isMessageOk(message)) {
            return;
        }

        // The properties reply carries both the uptime fields and RPD_TYPE, so both handlers run
        // on it. Because this is an else-if chain, only the first matching id is handled.
        if(message.getAppId() == this.propAppId) {
            // Both handlers check for a null map, so a reply that fails to parse changes nothing.
            Map<String, Object> parameters = getMainActivity().parseMessage(message);
            this.handleSystemUptimeParams(parameters);
            this.handleRpdType(parameters);
        }
        else if(message.getAppId() == this.uptimeAppId) {
            Map<String, Object> parameters = getMainActivity().parseMessage(message);
            this.handleSystemUptimeParams(parameters);
        }
        else if(message.getAppId() == this.tempLogAppId) {
            this.handleTempLogMessage(message);
        }
    }

    private void handleRpdType(Map<String, Object> parameters) {
        if(parameters != null) {
            // NONE is given as the default when RPD_TYPE is absent or cannot be converted.
            RpdType rpdType = ObjectConvertUtils.convertInstanceOfObject(parameters.get("RPD_TYPE"), RpdType.class, RpdType.NONE);
            Driver stationDriver = DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig());
            // These four station drivers show the RPD section even when the device reports no RPD
            // type.
            boolean addRpd = (ACDriver.AC9100_NEO.equals(stationDriver)
                    || ACDriver.DAN300.equals(stationDriver)
                    || ACDriver.DAN300_1x2.equals(stationDriver)
                    || ACDriver.AC9400.equals(stationDriver));
            boolean hasRpd = !RpdType.NONE.equals(rpdType);
            // For AC9100_NEO, the list result is replaced by the TX2 check. A neo station without
            // an AC6430 on TX2 therefore gets addRpd false.
            if (ACDriver.AC9100_NEO.equals(stationDriver)) {
                //AC9100 neo variant has to check TX2 too
                Driver tx2Driver = DriverHelper.TX2.getDriverEnum(getMainActivity().getSysConfig());
                boolean hasAC6430 = tx2Driver.equals(ACDriver.AC6430);
                addRpd = hasAC6430;
            }

            // The section is shown when either condition holds. For example, DAN300 with RPD type
            // NONE shows it. AC9100_NEO with a different TX2 driver and RPD type NONE hides it.
            this.rpdView.setVisibility(hasRpd || addRpd ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void sendMessage() {
        // The properties message is preferred because its reply already includes uptime. The
        // uptime message is only the fallback, so each call sets just one of propAppId and
        // uptimeAppId.
        if(this.getMainActivity().testMessage(PROPERTIES_MESSAGE)) {
            EMSMessage message = this.getMainActivity().createMessage(PROPERTIES_MESSAGE);
            if(message != null) {
                this.propAppId = message.getAppId();
                this.getMainActivity().sendMessage(message, this);
            }
        }
        else {
            // The fallback request is not checked with testMessage. A null from createMessage
            // simply means nothing is sent.
            EMSMessage message = this.getMainActivity().createMessage(UPTIME_MESSAGE);
            if(message != null) {
                this.uptimeAppId = message.getAppId();
                this.getMainActivity().sendMessage(message, this);
            }
        }

        // Whether to request the temperature log was decided in setup. When it is sent,
        // tempLogAppId is updated so the reply reaches handleTempLogMessage.
        if(this.supportTempLogMessage) {
            EMSMessage message = this.getMainActivity().createMessage(TEMP_LOG_MESSAGE);
            if(message != null) {
                this.tempLogAppId = message.getAppId();
                this.getMainActivity().sendMessage(message, this);
            }
        }
    }
}
