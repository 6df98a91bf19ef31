/*
 * Shows a device's analog properties, such as temperatures, voltages and levels with their alarm
 * limits, as a list. sendMessage requests the parameters through MainActivity, and messageReceived
 * passes function-based replies to the singleton AnalogPropertyParser. The parser cuts the payload
 * into fixed 23-byte records, has MainActivity decode each one into named fields, and groups them
 * in a type-then-set map. setAnalogPropertyMap flattens that map into AnalogPropertyDescription
 * rows for the inner adapter, switches between the list and the "no analog properties" text, and
 * has ListViewUtility stretch the ListView to the full height of its rows.
 */
package com.selvonix.ace8android.view.devViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.ByteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This is used to see analog properties of the device.
 * Note: messages to modules are only possible if MainActivity is present.
 */

public class AnalogPropertiesView extends LinearLayout implements CommunicatingElement {

    private static final Logger logger = LoggerFactory.getLogger(AnalogPropertiesView.class);

    /**
     * Created with the view and never replaced; setAnalogPropertyMap and setHasAnalogProperties
     * swap only its data.
     */
    private final AnalogPropertyAdapter mAdapter = new AnalogPropertyAdapter();

    /**
     * Null when the context is not a MainActivity; sendMessage then does nothing.
     */
    private MainActivity mMainActivity;

    private ListView mListView;
    private TextView mLinearLayout; // visible when no analog properties are present.
    /**
     * Read once in setup from the activity, and only outside the layout editor.
     */
    private String mDeviceIdentifier;
    /**
     * Set in setup and used by the adapter to inflate rows.
     */
    private LayoutInflater mInflater = null;

    /**
     * Last map passed to setAnalogPropertyMap; it may be null when the parser rejected a payload.
     */
    private AnalogPropertyParser.AnalogPropertyMap mAnalogPropertyMap;

    /**
     * Maps the id field of a property, as a decimal string, to the name shown in its row; an id
     * not in the table leaves the name empty.
     */
    private static final Map<String, String> ANALOG_PROPERTY_ENUM = new HashMap<>();

    static {

        ANALOG_PROPERTY_ENUM.put("1", "ANALOG_PROPERTY_TEMPERATURE");
        ANALOG_PROPERTY_ENUM.put("2", "ANALOG_PROPERTY_VOLTAGE_REMOTE_AC");
        ANALOG_PROPERTY_ENUM.put("3", "ANALOG_PROPERTY_VOLTAGE_24_V");
        ANALOG_PROPERTY_ENUM.put("4", "ANALOG_PROPERTY_VOLTAGE_12_V");
        ANALOG_PROPERTY_ENUM.put("5", "ANALOG_PROPERTY_OPTICAL_LEVEL");
        ANALOG_PROPERTY_ENUM.put("6", "ANALOG_PROPERTY_LASER_CURRENT");
        ANALOG_PROPERTY_ENUM.put("26", "ANALOG_PROPERTY_MODEM_RX_LEVEL");
        ANALOG_PROPERTY_ENUM.put("27", "ANALOG_PROPERTY_GAIN_LEVEL");
        ANALOG_PROPERTY_ENUM.put("28", "ANALOG_PROPERTY_SLOPE_LEVEL");

    }

    /**
     * Without attributes there is nothing to read, so only setup runs.
     */
    public AnalogPropertiesView(Context context) {
        super(context);
        setup();
    }

    public AnalogPropertiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeset(attrs);
        setup();
    }

    public AnalogPropertiesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeset(attrs);
        setup();
    }

    private void setup() {
        if (getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
        inflate(getContext(), R.layout.view_analog_properties, this);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        // Converts 10 dp to pixels for equal padding on all four sides.
        final int padding = ViewHelper.pixelsFromDP(getContext(), 10);
        setPadding(padding, padding, padding, padding);

        mInflater = LayoutInflater.from(getContext());

        View rootView = this.getRootView();

        mListView = (ListView) rootView.findViewById(R.id.analog_properties_list);
        mLinearLayout = (TextView) rootView.findViewById(R.id.no_analog_properties_text_view);

        // Starts with the list shown and the empty-state text hidden until a map arrives.
        mLinearLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(mAdapter);

        // In the layout editor there is no MainActivity to ask, so the identifier stays null.
        if (!this.isInEditMode()) {
            mDeviceIdentifier = mMainActivity.getDeviceIdentifier();
        }
    }

    private void readAttributeset(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnalogPropertiesView);

        final int attrCount = a.getIndexCount();

        // Iterate all attributes
        for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
            a.getIndex(attrIndex);
        }
        // Releases the TypedArray obtained from obtainStyledAttributes so the framework can reuse
        // it.
        a.recycle();
    }

    // Constructs analog property description list from AnalogPropertyMap
    private ArrayList<AnalogPropertyDescription> createAnalogPropertyDescriptionList() {
        // A null result means there is nothing to show, and setAnalogPropertyMap then switches to
        // the empty-state text.
        if (mAnalogPropertyMap == null) return null;

        if (!mAnalogPropertyMap.hasAnalogProperties()) return null;

        ArrayList<AnalogPropertyDescription> analogPropertyDescriptionArrayList = new ArrayList<>();

        // first level of data in the map (types)
        for (Map.Entry<Integer, LinkedHashMap<Integer, HashMap<String, String>>> firstLevelElement : mAnalogPropertyMap.analogPropertiesTypesSetMap.entrySet()){
            // second level of data in the map (type sets)
            for (Map.Entry<Integer, HashMap<String, String>> secondLevelElement : firstLevelElement.getValue().entrySet()){
                // dig out parsed data from the second level element
                AnalogPropertyDescription analogPropertyDescription = new AnalogPropertyDescription(
                        secondLevelElement.getValue().get("id"),
                        secondLevelElement.getValue().get("index"),
                        secondLevelElement.getValue().get("value"),
                        secondLevelElement.getValue().get("state"),
                        secondLevelElement.getValue().get("lo"),
                        secondLevelElement.getValue().get("lolo"),
                        secondLevelElement.getValue().get("hi"),
                        secondLevelElement.getValue().get("hihi"),
                        secondLevelElement.getValue().get("min"),
                        secondLevelElement.getValue().get("max"));
                // The text is set after construction because it is not a constructor argument;
                // every row gets the same string resource.
                analogPropertyDescription.analogPropertyText = getContext().getString(R.string.analog_property_undefined);
                analogPropertyDescriptionArrayList.add(analogPropertyDescription);
            }
        }
        return analogPropertyDescriptionArrayList;
    }

    public String getDeviceIdentifier() {
        return mDeviceIdentifier;
    }

    /**
     * Takes the parser's result, which may be null, and redraws the list from it.
     */
    public void setAnalogPropertyMap(AnalogPropertyParser.AnalogPropertyMap analogPropertyMap){

        mAnalogPropertyMap = analogPropertyMap;

        ArrayList<AnalogPropertyDescription> analogPropertyDescriptionArrayList = createAnalogPropertyDescriptionList();

        if (mAdapter != null && analogPropertyDescriptionArrayList != null ) {
            logger.debug("{} analog properties were fetched", analogPropertyDescriptionArrayList.size());
            mAdapter.setAnalogProperties(analogPropertyDescriptionArrayList);
            mAdapter.notifyDataSetChanged();
            // Visibility follows the adapter count; e.g. three parsed records give three rows and
            // the list shown.
            setHasAnalogProperties(mAdapter.getCount() > 0);
            // Runs after the adapter has the new rows, so the measured height matches them.
            ListViewUtility.setListViewHeightBasedOnChildren(mListView);
        } else {
            // this is visible when no analog properties descriptions are parsed (plausable list is empty)
            setHasAnalogProperties(false);
            logger.debug("Analog properties are not fetched");
        }
    }

    // Handles a received message; function based messages are parsed into the analog property map.
    public void messageReceived(EMSMessage emsMessage) {

        logger.debug("Analog properties message: {}", emsMessage);
        // Only function-based messages are parsed; any other type is just logged. A payload the
        // parser rejects yields null, which shows the empty-state text.
        if (MessageType.MESSAGE_TYPE_FUNC_BASED.equals(emsMessage.getMessageType())) {
            setAnalogPropertyMap(AnalogPropertyParser.getParser().parseAnalogPropertyMessage(mMainActivity, emsMessage.getPayload()));
        }

    }

    // sends the analog property parameters request to the device
    public void sendMessage() {
        if (mMainActivity != null) {
            // Passing this as receiver routes the reply to messageReceived.
            final EMSMessage emsMessage = mMainActivity.createMessage("get_analog_property_parameters");
            mMainActivity.sendMessage(emsMessage, this);
        }
    }

    /**
     * With false the adapter's rows are cleared as well, so stale rows are not kept behind the
     * hidden list.
     */
    private void setHasAnalogProperties(boolean hasAnalogProperties) {
        if (!hasAnalogProperties) {
            mAdapter.setAnalogProperties(null);
            mAdapter.notifyDataSetChanged();
            mLinearLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mLinearLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }


    // an adapter class for analog properties.
    class AnalogPropertyAdapter extends BaseAdapter {
        /**
         * Null means no rows, and getAbsoluteCount reports 0 for it.
         */
        private ArrayList<AnalogPropertyDescription> mAnalogProperties = null;

        public void setAnalogProperties(ArrayList<AnalogPropertyDescription> analogProperties) {
            mAnalogProperties = analogProperties;
        }

        private WarningLevel getWarningLevel(int pos) {
            return WarningLevel.OK;
        }

        @Override
        public int getCount() {
            return getAbsoluteCount();
        }


        public int getAbsoluteCount() {
            return mAnalogProperties == null ? 0 : mAnalogProperties.size();
        }

        @Override
        public Object getItem(int position) {
            return mAnalogProperties.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows have no stable key of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // New rows inflate the layout once and cache all child lookups in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.component_analog_property_row, parent, false);
                holder = new ViewHolder();
                holder.id = (TextView) convertView.findViewById(R.id.analog_parameter_id);
                holder.index = (TextView) convertView.findViewById(R.id.analog_parameter_index);
                holder.name = (TextView) convertView.findViewById(R.id.analog_parameter_name);
                holder.value_title = (TextView) convertView.findViewById(R.id.analog_parameter_value_title);
                holder.value = (TextView) convertView.findViewById(R.id.analog_parameter_value);
                holder.state_title = (TextView) convertView.findViewById(R.id.analog_parameter_state_title);
                holder.state = (TextView) convertView.findViewById(R.id.analog_parameter_state);
                holder.lo_title = (TextView) convertView.findViewById(R.id.analog_parameter_lo_title);
                holder.lo = (TextView) convertView.findViewById(R.id.analog_parameter_lo);
                holder.lolo_title = (TextView) convertView.findViewById(R.id.analog_parameter_lolo_title);
                holder.lolo = (TextView) convertView.findViewById(R.id.analog_parameter_lolo);
                holder.hi_title = (TextView) convertView.findViewById(R.id.analog_parameter_hi_title);
                holder.hi = (TextView) convertView.findViewById(R.id.analog_parameter_hi);
                holder.hihi_title = (TextView) convertView.findViewById(R.id.analog_parameter_hihi_title);
                holder.hihi = (TextView) convertView.findViewById(R.id.analog_parameter_hihi);
                holder.min_title = (TextView) convertView.findViewById(R.id.analog_parameter_min_title);
                holder.min = (TextView) convertView.findViewById(R.id.analog_parameter_min);
                holder.max_title = (TextView) convertView.findViewById(R.id.analog_parameter_max_title);
                holder.max = (TextView) convertView.findViewById(R.id.analog_parameter_max);
                holder.index_separator = (TextView) convertView.findViewById(R.id.analog_parameter_index_separator);
                convertView.setTag(holder);
                // Rows are not clickable and are disabled, so the list only displays values.
                convertView.setClickable(false);
                convertView.setEnabled(false);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AnalogPropertyDescription analogProperty = (AnalogPropertyDescription) getItem(position);

            holder.id.setText(analogProperty.analogPropertyId);
            holder.index.setText(analogProperty.analogPropertyIndex);
            holder.index_separator.setText(".");
            // The name is looked up by the id string, e.g. id "3" shows
            // ANALOG_PROPERTY_VOLTAGE_24_V.
            holder.name.setText(ANALOG_PROPERTY_ENUM.get(analogProperty.analogPropertyId));
            holder.value_title.setText("Value"); holder.value.setText(analogProperty.analogPropertyValue);
            holder.state_title.setText("Alarm");
            holder.state.setText(analogProperty.analogPropertyState);
            holder.lo_title.setText("LO"); holder.lo.setText(analogProperty.analogPropertyLo);
            holder.lolo_title.setText("LOLO"); holder.lolo.setText(analogProperty.analogPropertyLoLo);
            holder.hi_title.setText("HI"); holder.hi.setText(analogProperty.analogPropertyHi);
            holder.hihi_title.setText("HIHI"); holder.hihi.setText(analogProperty.analogPropertyHiHi);
            holder.min_title.setText("Min"); holder.min.setText(analogProperty.analogPropertyMin);
            holder.max_title.setText("Max"); holder.max.setText(analogProperty.analogPropertyMax);


            if (!AnalogPropertiesView.this.isInEditMode()) {
                holder.state.setText(analogProperty.analogPropertyState);
            }

            return convertView;
        }
    }


    static class ViewHolder {
        TextView id;
        TextView index;
        TextView index_separator;
        TextView name;
        TextView value_title;
        TextView value;
        TextView state_title;
        TextView state;
        TextView lo_title;
        TextView lo;
        TextView lolo_title;
        TextView lolo;
        TextView hi_title;
        TextView hi;
        TextView hihi_title;
        TextView hihi;
        TextView min_title;
        TextView min;
        TextView max_title;
        TextView max;
    }

    /**
     * One list row; every field holds the string decoded by MainActivity for that record, and a
     * key the decoder did not return stays null.
     */
    static class AnalogPropertyDescription {

        final String analogPropertyId;
        final String analogPropertyIndex;
        final String analogPropertyValue;
        String analogPropertyText;
        final String analogPropertyState;
        final String analogPropertyLo;
        final String analogPropertyLoLo;
        final String analogPropertyHi;
        final String analogPropertyHiHi;
        final String analogPropertyMin; // minimum value of analog property
        final String analogPropertyMax; // maximum value of analog property

        AnalogPropertyDescription(final String analogPropertyId, final String analogPropertyIndex, final String analogPropertyValue, final String analogPropertyState,
                                  final String analogPropertyLo, final String analogPropertyLoLo, final String analogPropertyHi, final String analogPropertyHiHi,
                                  final String analogPropertyMin, final String analogPropertyMax) {
            this.analogPropertyId = analogPropertyId;
            this.analogPropertyIndex = analogPropertyIndex;
            this.analogPropertyValue = analogPropertyValue;
            this.analogPropertyHi = analogPropertyHi;
            this.analogPropertyHiHi = analogPropertyHiHi;
            this.analogPropertyLo = analogPropertyLo;
            this.analogPropertyLoLo = analogPropertyLoLo;
            this.analogPropertyMin = analogPropertyMin;
            this.analogPropertyMax = analogPropertyMax;
            this.analogPropertyState = analogPropertyState;
        }

    }

    /**
     * Parses the analog property messages
     * */
    public static class AnalogPropertyParser {

        /**
         * Size of one property record; records follow the count at the start of the payload.
         */
        private final static int ANALOG_PROPERTY_FIELD_LENGTH = 23; // bytes
        /**
         * Payloads announcing more records than this are rejected.
         */
        private final static int MAX_ANALOG_PROPERTY_FIELDS_COUNT = 16;
        private static AnalogPropertyParser sInstance;

        /**
         * Creates the parser on first use and re-checks inside the lock so that only the first
         * caller to take it creates the instance.
         */
        public static AnalogPropertyParser getParser() {
            if (sInstance == null) {
                synchronized (AnalogPropertyParser.class) {
                    if (sInstance == null) {
                        sInstance = new AnalogPropertyParser();
                    }
                }
            }

            return sInstance;
        }



        // Parses analog property messages. The parameters are stored into data type AnalogPropertyMap.
        public AnalogPropertyMap parseAnalogPropertyMessage(final MainActivity mainActivity, final byte[] payload) {
            // Returns null for a rejected payload and otherwise a map that is empty only when the
            // count is 0.
            final int messageSize = payload.length;

            AnalogPropertyMap analogPropertyMap = new AnalogPropertyMap();

            // Get the count of analog properties
            final int analogPropertiesCount = ByteHelper.getWord(payload, 0);
            logger.debug("Analog properties count: {}", analogPropertiesCount);


            // return null if the count is negative, too large, or the fields do not fit into the message
            if ((analogPropertiesCount < 0)
                    || ((analogPropertiesCount * ANALOG_PROPERTY_FIELD_LENGTH) > (messageSize - 2))
                    || (analogPropertiesCount > MAX_ANALOG_PROPERTY_FIELDS_COUNT)
                    || ((analogPropertiesCount * ANALOG_PROPERTY_FIELD_LENGTH) > (messageSize - 2))) {

                return null;
            }


            int sizeOfAnal = 2;
            int templateCount = 0;

            // Each loop run parses one analog property field from the message; the type and set bytes at the
            // start of the field are used as keys into AnalogPropertyMap. The offset then jumps to the next field.
            while ((sizeOfAnal < messageSize) && (templateCount < analogPropertiesCount)) {

                // The template message serves only for its app id; the record's bytes are wrapped
                // in a function-based response with that id so that MainActivity decodes them into
                // named fields.
                EMSMessage msg = mainActivity.createMessage("analog_property_response_template");
                final EMSMessage.Factory emsMessageFactory = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED).withAppId(msg.getAppId());
                Map<String, Object> data = mainActivity.parseMessage(
                        emsMessageFactory.withPayload(Arrays.copyOfRange(payload, sizeOfAnal, sizeOfAnal + ANALOG_PROPERTY_FIELD_LENGTH)).withResponse(true).build());


                // Java bytes are signed, so a type or set byte of 128 or more becomes a negative
                // key.
                final int type = payload[(sizeOfAnal)];
                final int set = payload[(sizeOfAnal + 1)];


                // Creates the type group and then the set entry on first sight, so every type
                // present holds at least one set.
                if (!analogPropertyMap.analogPropertiesTypesSetMap.containsKey(type)) {
                    analogPropertyMap.analogPropertiesTypesSetMap.put(type, new LinkedHashMap<Integer, HashMap<String, String>>());
                }

                if (!analogPropertyMap.analogPropertiesTypesSetMap.get(type).containsKey(set)) {
                    analogPropertyMap.analogPropertiesTypesSetMap.get(type).put(set, new HashMap<String, String>());
                }

                // A later record with the same type and set writes into the same field map,
                // overwriting the earlier record's values, so it still yields one row.
                HashMap<String, String> analogProperty = analogPropertyMap.analogPropertiesTypesSetMap.get(type).get(set);

                analogProperty.put("id", (String) data.get("id"));
                analogProperty.put("index", (String) data.get("index"));
                analogProperty.put("state", (String) data.get("state"));
                analogProperty.put("value", (String) data.get("value"));
                analogProperty.put("hihi", (String) data.get("hihi"));
                analogProperty.put("hi", (String) data.get("hi"));
                analogProperty.put("lo", (String) data.get("lo"));
                analogProperty.put("lolo", (String) data.get("lolo"));
                analogProperty.put("deadband", (String) data.get("deadband"));
                analogProperty.put("min", (String) data.get("min"));
                analogProperty.put("max", (String) data.get("max"));

                // Moves to the next record and counts this one toward the announced total.
                sizeOfAnal += ANALOG_PROPERTY_FIELD_LENGTH;
                templateCount++;
            }

            return analogPropertyMap;
        }


        /**
         *
         * Data Structure:
         *
         * analogPropertiesTypesSetMap = [
         *      Type => [
         *          Type set => {
         *              id       : value,
         *              ...
         *              others   : value
         *          }
         *      ]
         * ]
         */
        public class AnalogPropertyMap {

            // this 3d map contains all the parameters of the device sorted by their types and sets
            public LinkedHashMap<Integer, LinkedHashMap<Integer, HashMap<String, String>>> analogPropertiesTypesSetMap = new LinkedHashMap<>();

            public boolean hasAnalogProperties() {
                return !analogPropertiesTypesSetMap.isEmpty();
            }
        }
    }

    // sets the ListView height to the summed height of its rows and dividers
    public static class ListViewUtility {
        /**
         * Measures every row, inflated fresh through getView with no recycled view, at most the
         * list's current width and with unlimited height, then sums the heights and adds one
         * divider between each pair; e.g. 3 rows of 50 px with 2 px dividers give 50 × 3 + 2 × 2 =
         * 154 px.
         */
        public static void setListViewHeightBasedOnChildren(ListView moduleOverView) {
            ListAdapter listAdapter = moduleOverView.getAdapter();
            // Without an adapter there are no rows to measure, so the height is left as it is.
            if (listAdapter == null) {
                return;
            }
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(moduleOverView.getWidth(), View.MeasureSpec.AT_MOST);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, null, moduleOverView);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = moduleOverView.getLayoutParams();
            params.height = totalHeight + (moduleOverView.getDividerHeight() * (listAdapter.getCount() - 1));
            // Applies the new height and asks for a new layout pass so it takes effect.
            moduleOverView.setLayoutParams(params);
            moduleOverView.requestLayout();
        }
    }


}
